import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The start, its parameter checks and the real logo check.
class LicenceTest {

    @TempDir
    Path dir;

    private static void assertRefused(AppletHost host, String message) throws Exception {
        Hosted.errorScreen(host, message);
        assertFalse(Hosted.threadAlive("panThread") || Hosted.threadAlive("statusThread"), "no thread started");
    }

    @Test
    void exampleStartsAtItsSizeAndTheBlankLogoIsRefused() throws Exception {
        AppletHost host = new AppletHost(new File("example/index.html").getAbsoluteFile().toURI().toURL());
        try {
            assertEquals(new Dimension(512, 386), host.applet.getSize());
            assertRefused(host, "Invalid logo image or logo key.");
        } finally {
            host.close();
        }
        Hosted.panorama(dir.resolve("p.jpg"));
        host = Hosted.open(dir, 256, 128, "panImage", "p.jpg", "logoKey", "3c0a5f12d4e6b789");
        try {
            assertRefused(host, "Invalid logo image or logo key.");
        } finally {
            host.close();
        }
    }

    @Test
    void viewSizeErrors() throws Exception {
        String[][] cases = {
            {"viewWidth", "100", "View width must be a multiple of 16."},
            {"viewHeight", "100", "View height must be a multiple of 16."},
            {"viewX", "16", "View size cannot be greater than applet size."},
        };
        for (String[] c : cases) {
            AppletHost host = Hosted.open(dir, 256, 128, c[0], c[1]);
            try {
                assertRefused(host, c[2]);
            } finally {
                host.close();
            }
        }
    }
}
