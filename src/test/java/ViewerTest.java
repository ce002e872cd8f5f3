import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The viewer behind the logo check: a 256x128 view of a 1024x256 panorama, whose green
// mark stands at yaw 180 and blue mark at yaw 90; with showPanView the strip is 64 rows high.
class ViewerTest {

    @TempDir
    Path dir;

    private AppletHost host;

    @BeforeAll
    static void behindTheCheck() {
        Hosted.passLogoCheck();
    }

    @AfterEach
    void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
    * hosts p.jpg in a 256x194 applet with a 256x128 view at its top left, and waits for the view
    */
    private void show(String... params) throws Exception {
        open(256, 194, params);
        Hosted.until("the view", () -> Hosted.shown(host));
    }

    private void open(int width, int height, String... params) throws Exception {
        close();
        Hosted.panorama(dir.resolve("p.jpg"));
        String[] all = new String[params.length + 6];
        System.arraycopy(new String[] {"panImage", "p.jpg", "viewWidth", "256", "viewHeight", "128"}, 0, all, 0, 6);
        System.arraycopy(params, 0, all, 6, params.length);
        host = Hosted.open(dir, width, height, all);
    }

    private float view(String name) {
        return Hosted.view(host, name);
    }

    private int centre() {
        return Hosted.shot(host).getRGB(128, 64);
    }

    /**
    * how far the grey above the black overshoots, in view column 200: bicubic rendering
    * overshoots by about 8, sharpening by about 16 more; fast renders never overshoot
    */
    private int overshoot() {
        BufferedImage shot = Hosted.shot(host);
        int max = 0;
        for (int y = 0; y < 128; y++) {
            max = Math.max(max, ((shot.getRGB(200, y) >> 16) & 255) - 0x80);
        }
        return max;
    }

    /**
    * how many view pixels are none of the panorama's colours
    */
    private int blended() {
        BufferedImage shot = Hosted.shot(host);
        int n = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 256; x++) {
                int rgb = shot.getRGB(x, y);
                if (!Hosted.near(rgb, Hosted.GREY) && !Hosted.near(rgb, Hosted.BLACK)
                    && !Hosted.near(rgb, Hosted.GREEN) && !Hosted.near(rgb, Hosted.BLUE)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
    * how many different yaws the frames show in a second, once the spin has begun (panLoop
    * first times the machine for a second)
    */
    private int framesInASecond() throws Exception {
        float yaw = view("yaw");
        Hosted.until("the spin", () -> view("yaw") != yaw);
        Set<Float> yaws = new HashSet<>();
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(1)) {
            yaws.add(view("yaw"));
        }
        return yaws.size();
    }

    /**
    * the value once it has stopped changing
    */
    private float settled(String name) throws Exception {
        float before = Float.NaN;
        for (int i = 0; i < 50 && view(name) != before; i++) {
            before = view(name);
            Thread.sleep(100);
        }
        return view(name);
    }

    private void assertStill(String name) throws Exception {
        float before = view(name);
        Thread.sleep(200);
        assertEquals(before, view(name), name + " still");
    }

    // loading

    @Test
    void loadingShowsTheCentredLogoAndHoldsItAtFullPercent() throws Exception {
        Hosted.solid(dir.resolve("logo.png"), 40, 20, Hosted.BLUE);
        long start = System.currentTimeMillis();
        open(256, 194, "logoImage", "logo.png");
        Hosted.until("100%", () -> (Integer) Hosted.field(host.applet, "loadPercent") == 100);
        assertFalse(Hosted.shown(host), "held at 100%");
        Hosted.until("the logo centred over Loading image...100%", () -> {
            BufferedImage shot = Hosted.shot(host);
            return Hosted.count(shot, new Rectangle(108, 87, 40, 20), Hosted.BLUE) > 700
                && Hosted.count(shot, new Rectangle(0, 107, 256, 40), 0x000000) > 50;
        });
        Hosted.until("the view", () -> Hosted.shown(host));
        assertTrue(System.currentTimeMillis() - start >= 1200, "held for minLoadTime less a second");
        Hosted.until("the default view, yaw 180", () -> Hosted.near(centre(), Hosted.GREEN));
    }

    @Test
    void failedLoadShowsFailedInRed() throws Exception {
        open(256, 194, "panImage", "nothere.jpg");
        Hosted.until("the failure", () -> (Integer) Hosted.field(host.applet, "loadPercent") == -1);
        Hosted.until("FAILED in red", () -> Hosted.count(Hosted.shot(host), new Rectangle(0, 97, 256, 97), 0xFF0000) > 20);
        Thread pan = (Thread) Hosted.field(host.applet, "panThread");
        host.stopApplet();
        Hosted.until("stop() to end the waiting pan thread", () -> !pan.isAlive());
    }

    @Test
    void loadErrorScreens() throws Exception {
        Hosted.panorama(dir.resolve("p.gif"), "gif", BufferedImage.TYPE_INT_RGB);
        open(256, 194, "panImage", "p.gif");
        Hosted.errorScreen(host, "Image loading format unsupported.");
        open(256, 160, "showPanView", "true");
        Hosted.errorScreen(host, "Applet height is too small. Set height >= 194");
        close();
        host = Hosted.open(dir, 256, 128);
        Hosted.errorScreen(host, "Missing required PANIMAGE parameter");
    }

    // the view

    @Test
    void initialViewIsCentredAndStillViewIsSharpened() throws Exception {
        show("initialView", "0,90,1");
        assertEquals(90F, view("yaw"));
        assertEquals(0F, view("pitch"));
        assertEquals(348F / 256, view("zoom"));
        Hosted.until("the blue mark centred", () -> Hosted.near(centre(), Hosted.BLUE));
        Hosted.until("the sharpened high quality render", () -> overshoot() > 12);
    }

    @Test
    void fastRenderIsBilinearUnlessEnableHQIsFalse() throws Exception {
        show("autoSpin", "40");
        framesInASecond();
        assertTrue(blended() > 50, "bilinear while moving");
        show("autoSpin", "40", "enableHQ", "false");
        framesInASecond();
        assertEquals(0, blended(), "nearest while moving");
    }

    @Test
    void targetFpsPacesTheFrames() throws Exception {
        show("autoSpin", "40", "targetFPS", "10");
        int frames = framesInASecond();
        assertTrue(frames >= 5 && frames <= 20, frames + " frames");
    }

    @Test
    void zoomAndPitchStopAtTheirLimits() throws Exception {
        show("minZoom", "1.2", "maxZoom", "1.6", "elevUp", "40", "elevDn", "-40");
        float radius = 1024 / (2 * (float) Math.PI);
        host.call("moveView in");
        Hosted.until("maxZoom", () -> view("zoom") == 1.6F);
        host.call("moveView out");
        Hosted.until("minZoom", () -> view("zoom") == 1.2F);
        host.call("stopView zoom");
        float halfView = (float) Math.atan2(64, radius * 1.2F);
        host.call("moveView up");
        Hosted.until("the top edge near elevUp", () -> view("pitch") + halfView > Math.toRadians(38));
        assertTrue(settled("pitch") + halfView <= Math.toRadians(40), "the top edge within elevUp");
        host.call("moveView down");
        Hosted.until("the bottom edge near elevDn", () -> view("pitch") - halfView < -Math.toRadians(38));
        assertTrue(settled("pitch") - halfView >= -Math.toRadians(40), "the bottom edge within elevDn");
    }

    // dragging in the view

    @Test
    void dragPansAndTiltsUntilReleased() throws Exception {
        show();
        Frame frame = host;
        Hosted.mouse(host, MouseEvent.MOUSE_ENTERED, 128, 64);
        Hosted.until("keyboard focus", () -> host.applet.isFocusOwner());
        Hosted.mouse(host, MouseEvent.MOUSE_MOVED, 128, 64);
        assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());
        Hosted.mouse(host, MouseEvent.MOUSE_PRESSED, 128, 64);
        assertEquals(Cursor.MOVE_CURSOR, frame.getCursor().getType());
        float yaw = view("yaw");
        Hosted.mouse(host, MouseEvent.MOUSE_DRAGGED, 178, 34);
        assertEquals(0.25F, view("panSpeed"), 1e-6, "square of 50 pixels");
        assertEquals(0.09F, view("tiltSpeed"), 1e-6, "square of 30 pixels");
        Hosted.until("pan right and tilt up", () -> view("yaw") > yaw + 5 && view("pitch") > 0);
        Hosted.mouse(host, MouseEvent.MOUSE_RELEASED, 178, 34);
        assertStill("yaw");
        assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());
        Hosted.until("the high quality render", () -> overshoot() > 4);
    }

    // keys

    @Test
    void keysPanTiltAndZoomUntilReleased() throws Exception {
        show();
        Object[][] keys = {
            {KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, "yaw", 1},
            {KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, "yaw", -1},
            {KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, "pitch", 1},
            {KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, "pitch", -1},
            {KeyEvent.VK_A, 'a', "zoom", 1},
            {KeyEvent.VK_Z, 'z', "zoom", -1},
        };
        for (Object[] k : keys) {
            String name = (String) k[2];
            float before = view(name);
            int sign = (Integer) k[3];
            Hosted.key(host, KeyEvent.KEY_PRESSED, (Integer) k[0], (Character) k[1]);
            Hosted.until(name + " moving", () -> view(name) != before);
            // the change taken round the circle, as yaw wraps
            assertTrue(((view(name) - before + 540) % 360 - 180) * sign > 0, k[0] + " moves " + name + " by " + sign);
            Hosted.key(host, KeyEvent.KEY_RELEASED, (Integer) k[0], (Character) k[1]);
            assertStill(name);
        }
    }

    // autoSpin

    @Test
    void autoSpinTurnsUntilAnArrowKey() throws Exception {
        show("autoSpin", "40");
        assertEquals(1F, view("panSpeed"), "0.025*40 degrees a frame");
        assertTrue(framesInASecond() > 40, "unpaced frames");
        Hosted.key(host, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        Hosted.key(host, KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        assertStill("yaw");
    }

    // the pan strip

    @Test
    void panStripShowsThePanoramaAndTheViewOutline() throws Exception {
        // the applet is wider than the strip, so an outline that fails to wrap shows past its end
        open(288, 194, "showPanView", "true");
        Hosted.until("the view", () -> Hosted.shown(host));
        Hosted.until("the outline round yaw 180", () -> red(100, 160) > 50 && red(0, 96) + red(160, 288) == 0);
        BufferedImage shot = Hosted.shot(host);
        assertTrue(Hosted.count(shot, new Rectangle(126, 130, 5, 64), Hosted.GREEN) > 100, "green mark");
        assertTrue(Hosted.count(shot, new Rectangle(62, 130, 5, 64), Hosted.BLUE) > 100, "blue mark");
        Hosted.mouse(host, MouseEvent.MOUSE_PRESSED, 64, 162);
        Hosted.mouse(host, MouseEvent.MOUSE_RELEASED, 64, 162);
        Hosted.until("a click centres yaw 90", () -> view("yaw") == 90F);
        Hosted.mouse(host, MouseEvent.MOUSE_PRESSED, 70, 162);
        Hosted.mouse(host, MouseEvent.MOUSE_DRAGGED, 102, 162);
        Hosted.mouse(host, MouseEvent.MOUSE_RELEASED, 102, 162);
        Hosted.until("the outline dragged to yaw 135", () -> Math.abs(view("yaw") - 135) < 3);
        Hosted.mouse(host, MouseEvent.MOUSE_PRESSED, 250, 162);
        Hosted.mouse(host, MouseEvent.MOUSE_RELEASED, 250, 162);
        Hosted.until("the outline wrapping round the right edge", () -> red(0, 20) > 10 && red(236, 256) > 10);
        assertEquals(0, red(256, 288), "nothing past the strip");
    }

    /**
    * red outline pixels in the strip between the columns
    */
    private int red(int from, int to) {
        return Hosted.count(Hosted.shot(host), new Rectangle(from, 130, to - from, 64), 0xFF0000);
    }

    // the status bar

    @Test
    void statusBarCyclesTheCopyrightLines() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            open(256, 194);
            long start = System.currentTimeMillis();
            String[] lines = (String[]) Hosted.field(host.applet, "copyrightLines");
            Hosted.until("the first line", () -> out.toString().contains(lines[0]));
            Hosted.until("the second line", () -> out.toString().contains(lines[1]));
            long shown = System.currentTimeMillis() - start;
            assertTrue(shown > 2500 && shown < 4000, "3 seconds each: " + shown);
            Hosted.mouse(host, MouseEvent.MOUSE_EXITED, 300, 64);
            Hosted.until("the second line again", () -> out.toString().split(lines[1], -1).length == 3);
            String info = (String) host.call("getAppletInfo");
            assertTrue(info.contains(lines[0]) && info.contains(lines[1]) && info.contains(lines[2]));
        } finally {
            System.setOut(stdout);
        }
    }

    // page script calls

    @Test
    void moveViewAndStopViewWords() throws Exception {
        show();
        host.call("moveView right");
        Hosted.until("the pan", () -> view("yaw") != 180F);
        assertTrue(view("yaw") > 180, "pan right");
        host.call("moveView up 2");
        assertEquals(1F, view("tiltSpeed"), "factor 2");
        // word, then whether pan, tilt and zoom stop
        Object[][] words = {
            {"left", true, false, false},
            {"down", false, true, false},
            {"out", false, false, true},
            {"pan", true, true, false},
            {"spin", true, true, true},
            {null, true, true, true},
        };
        for (Object[] w : words) {
            host.call("moveView right");
            host.call("moveView up");
            host.call("moveView in");
            host.call(w[0] == null ? "stopView" : "stopView " + w[0]);
            assertEquals(w[1], view("panSpeed") == 0, w[0] + " stops pan");
            assertEquals(w[2], view("tiltSpeed") == 0, w[0] + " stops tilt");
            assertEquals(w[3], (Integer) Hosted.field(host.applet, "zoomDirection") == 0, w[0] + " stops zoom");
        }
    }

    @Test
    void loadNewImageKeepsTheViewAngle() throws Exception {
        show("initialView", "0,100,1");
        host.call("moveView right");
        Hosted.until("pan right", () -> view("yaw") > 110);
        host.call("stopView");
        float yaw = view("yaw");
        Hosted.panorama(dir.resolve("q.jpg"));
        assertEquals(true, host.call("loadNewImage q.jpg"));
        assertEquals(false, host.call("loadNewImage p.jpg"), "while a load runs");
        Hosted.until("the new panorama", () -> Hosted.shown(host));
        assertEquals(yaw, view("yaw"));
        assertEquals(false, host.call("loadNewImage q.jpg"), "the name already shown");
    }

    // the lifecycle

    private Thread[] threads() {
        return new Thread[] {(Thread) Hosted.field(host.applet, "panThread"), (Thread) Hosted.field(host.applet, "statusThread")};
    }

    @Test
    void stopFreesTheViewAndStartLoadsItAgain() throws Exception {
        show();
        float yaw = view("yaw");
        Thread[] threads = threads();
        host.stopApplet();
        Hosted.until("the threads to end", () -> !threads[0].isAlive() && !threads[1].isAlive());
        assertEquals(null, Hosted.field(host.applet, "panoPixels"));
        host.startApplet();
        Hosted.until("the panorama again", () -> Hosted.field(host.applet, "panoPixels") != null && Hosted.shown(host));
        assertEquals(yaw, view("yaw"), "the view where it was");
        Hosted.until("the green mark", () -> Hosted.near(centre(), Hosted.GREEN));
        host.call("moveView right");
        Hosted.until("the view to move", () -> Hosted.near(centre(), Hosted.GREY));
        Thread[] again = threads();
        EventQueue.invokeAndWait(() -> host.dispatchEvent(new WindowEvent(host, WindowEvent.WINDOW_CLOSING)));
        Hosted.until("the threads to end", () -> !again[0].isAlive() && !again[1].isAlive());
        assertEquals(null, Hosted.field(host.applet, "screenPixels"), "destroy frees the rest");
        assertFalse(host.isDisplayable(), "the window closed");
        host = null;
    }

    @Test
    void stopWhileThePanoramaArrivesAndStartLoadsIt() throws Exception {
        Hosted.panorama(dir.resolve("p.jpg"));
        byte[] jpeg = Files.readAllBytes(dir.resolve("p.jpg"));
        // The first request gets half the panorama, and the rest two seconds later: a stop in
        // between waits in the JDK's close for the next bytes, as it would on a slow network.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            boolean first = requests.getAndIncrement() == 0;
            x.sendResponseHeaders(200, jpeg.length);
            x.getResponseBody().write(jpeg, 0, first ? jpeg.length / 2 : jpeg.length);
            x.getResponseBody().flush();
            if (first) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                x.getResponseBody().write(jpeg, jpeg.length / 2, jpeg.length - jpeg.length / 2);
            }
            x.close();
        });
        server.start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        try {
            String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/p.jpg";
            host = Hosted.open(dir, 256, 194, "panImage", url, "viewWidth", "256", "viewHeight", "128");
            Hosted.until("half the panorama", () -> (Integer) Hosted.field(host.applet, "loadPercent") > 0);
            // the image fetcher prints what the viewer throws at it
            System.setErr(new PrintStream(err, true));
            host.stopApplet();
            host.startApplet();
            Hosted.until("the panorama", () -> Hosted.shown(host));
            Hosted.until("the green mark", () -> Hosted.near(centre(), Hosted.GREEN));
            assertEquals("", err.toString(), "nothing thrown at the image fetcher");
        } finally {
            System.setErr(stderr);
            server.stop(0);
        }
    }
}
