import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.matcher.ElementMatchers;

// Test helper: hosts the viewer through AppletHost with a page and a panorama written into a
// temporary folder, and reads what reaches the screen.
class Hosted {

    static final int GREEN = 0x00C000;      // mark at yaw 180, panorama columns 504..519
    static final int BLUE = 0x0000C0;       // mark at yaw 90, panorama columns 248..263
    static final int GREY = 0x808080;       // above row 160
    static final int BLACK = 0x000000;      // from row 160 down

    /**
    * Behind the check: checkLogo answers true for this test JVM only.
    */
    static void passLogoCheck() {
        ByteBuddyAgent.install();
        new ByteBuddy().redefine(BeHereViewer.class)
            .method(ElementMatchers.named("checkLogo")).intercept(FixedValue.value(true))
            .make().load(BeHereViewer.class.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
    }

    /**
    * writes a page of the given size and parameters (name, value, ...) and hosts it
    */
    static AppletHost open(Path dir, int width, int height, String... params) throws Exception {
        StringBuilder page = new StringBuilder("<applet code=\"BeHereViewer.class\" width=\""
            + width + "\" height=\"" + height + "\">\n");
        for (int i = 0; i < params.length; i += 2) {
            page.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
        }
        Path file = dir.resolve("page.html");
        Files.writeString(file, page.append("</applet>\n"));
        return new AppletHost(file.toUri().toURL());
    }

    /**
    * a 1024x256 RGB JPEG (or another ImageIO format and type), grey over black with the two marks
    */
    static void panorama(Path file, String format, int type) throws Exception {
        BufferedImage image = new BufferedImage(1024, 256, type);
        Graphics g = image.getGraphics();
        g.setColor(new Color(GREY));
        g.fillRect(0, 0, 1024, 256);
        g.setColor(new Color(BLACK));
        g.fillRect(0, 160, 1024, 96);
        g.setColor(new Color(GREEN));
        g.fillRect(504, 0, 16, 256);
        g.setColor(new Color(BLUE));
        g.fillRect(248, 0, 16, 256);
        g.dispose();
        ImageIO.write(image, format, file.toFile());
    }

    static void solid(Path file, int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, file.toString().endsWith("png") ? "png" : "jpg", file.toFile());
    }

    static void panorama(Path file) throws Exception {
        panorama(file, "jpg", BufferedImage.TYPE_INT_RGB);
    }

    /**
    * what the screen shows of the applet
    */
    static BufferedImage shot(AppletHost host) {
        try {
            return new Robot().createScreenCapture(new Rectangle(host.applet.getLocationOnScreen(), host.applet.getSize()));
        } catch (AWTException e) {
            throw new RuntimeException(e);
        }
    }

    /**
    * waits for the red "Applet Error!" screen with the message in black
    */
    static void errorScreen(AppletHost host, String message) throws Exception {
        until(message, () -> message.equals(field(host.applet, "errorMessage")));
        Rectangle all = new Rectangle(host.applet.getSize());
        until("the red screen", () -> count(shot(host), all, 0xFF0000) > all.width * all.height * 9 / 10);
        until("black text", () -> count(shot(host), all, 0x000000) > 50);
    }

    /**
    * whether two colours differ by at most 40 in each channel
    */
    static boolean near(int rgb, int expected) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((rgb >> shift) & 255) - ((expected >> shift) & 255)) > 40) {
                return false;
            }
        }
        return true;
    }

    static int count(BufferedImage image, Rectangle r, int rgb) {
        int n = 0;
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                if (near(image.getRGB(x, y), rgb)) {
                    n++;
                }
            }
        }
        return n;
    }

    static void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
    * the viewer's private state, read as the tests need it
    */
    static Object field(Object viewer, String name) {
        try {
            Field f = BeHereViewer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(viewer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static float view(AppletHost host, String name) {
        return (Float) field(host.applet, name);
    }

    static boolean shown(AppletHost host) {
        return (Long) field(host.applet, "loadStartTime") == -1;
    }

    static boolean threadAlive(String name) {
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.getName().equals(name) && t.isAlive());
    }

    /**
    * delivers an event to the applet on the event thread, as the host's window does
    */
    static void post(AppletHost host, AWTEvent event) throws Exception {
        EventQueue.invokeAndWait(() -> host.applet.dispatchEvent(event));
    }

    static void mouse(AppletHost host, int id, int x, int y) throws Exception {
        post(host, new MouseEvent(host.applet, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    static void key(AppletHost host, int id, int code, char c) throws Exception {
        post(host, new KeyEvent(host.applet, id, System.currentTimeMillis(), 0, code, c));
    }
}
