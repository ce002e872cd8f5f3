import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The background, behind the logo check, in a JVM of its own: a load with a backgroundImage once
// waited for ever when its image fetcher, the only one then, was the one the background's pixels
// needed.
class BackgroundTest {

    @TempDir
    Path dir;

    @Test
    void backgroundFillsAroundTheViewAndTheGapTakesTheSeparatorColour() throws Exception {
        Hosted.passLogoCheck();
        Hosted.panorama(dir.resolve("p.jpg"));
        Hosted.solid(dir.resolve("bg.jpg"), 288, 226, 0xC000C0);
        AppletHost host = Hosted.open(dir, 288, 226, "panImage", "p.jpg", "viewWidth", "256", "viewHeight", "128",
            "viewX", "16", "viewY", "16", "showPanView", "true", "backgroundImage", "bg.jpg",
            "pvSeparatorSize", "4", "pvSeparatorColor", "#ffff00");
        try {
            Hosted.until("the view", () -> Hosted.shown(host));
            Hosted.until("the green mark", () -> Hosted.near(Hosted.shot(host).getRGB(144, 80), Hosted.GREEN));
            BufferedImage shot = Hosted.shot(host);
            assertTrue(Hosted.near(shot.getRGB(4, 4), 0xC000C0) && Hosted.near(shot.getRGB(280, 220), 0xC000C0), "background");
            assertEquals(4 * 256, Hosted.count(shot, new Rectangle(16, 144, 256, 4), 0xFFFF00), "separator");
        } finally {
            host.close();
        }
    }
}
