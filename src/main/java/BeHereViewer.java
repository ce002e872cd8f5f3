import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;

// BeHereViewer.java is the main applet
//      - views a cylindrical panorama through a perspective viewport
//      - shows a logo with a load progress display while the panorama loads;
//        the logo is checked against a key
//      - optionally shows a thumbnail strip of the whole panorama below the view

public class BeHereViewer extends Applet
    implements Runnable, ImageConsumer {

    // status bar messages for this applet
    private static final String[] copyrightLines = {
        "Applet Copyright(c) 1998-2001 Example Panorama Corp. All Rights Reserved.",
        "Applet Protected by US Patent# 5,796,426. Other patents pending.",
        "Applet Version 4.1m."
    };
    /**
     * Index of the message shown now; mouseExit shows it again.
     */
    private int statusIndex = 0;
    private Thread statusThread = null;             // thread cycling the status messages

    private Frame frame;
    private Thread hqThread = null;
    private Thread panThread = null;                // thread for panLoop()
    private float panSpeed;
    private float tiltSpeed;
    private int zoomDirection;                      // in/out
    private Point dragPoint = new Point(-1, -1);    // -1 = not dragging
    private Rectangle viewRect = new Rectangle();   // position and size of the view
    /**
     * panLoop lowers this towards 0 when the frame rate drops and raises it up to 20.
     */
    private int hqLevel = 20;                       // 0 = no bilinear rendering
    private boolean redrawNeeded = true;            // start a high quality render
    private boolean sharpenEnabled = true;          // user specified sharpening
    private int gridCols;                        // # of polygon across in view
    private int gridRows;                        // # of polygon down in view
    private int gridCount;                       // (gridCols+1)*(gridRows+1)
    /**
     * 8.8 fixed point texel columns, not wrapped.
     */
    private int[] meshU;                            // longitude texel position for mesh
    private int[] meshV;                            // latitude texel position for mesh

    private float elevUp = (float)(45.*Math.PI/180); //45 deg in rad
    private float elevDown = -(float)(45.*Math.PI/180); //45 deg in rad
    private float elevRange;                           // = elevUp - elevDown
    private float panoRadius = 0;
    private float yScale;
    private float invYScale;
    private float halfViewWidth;
    private float halfViewHeight;
    /**
     * Row of zero elevation in 8.8 fixed point.
     */
    private int yOffset;
    /**
     * panoWidth and panoHeight in 8.8 fixed point, used for wrapping u.
     */
    private int wrapWidth;
    private int wrapHeight;
    private float yaw;
    private float pitch;
    private float zoom;
    private float minZoom;
    private float maxZoom;

    private Graphics appletGraphics;                // the applet's own graphics
    private Image frameImage;                       // image backed by screenPixels
    private MemoryImageSource pixelSource;
    private Dimension appletSize;
    private int[] screenPixels;                     // array for window pixels

    private int viewOffset;                      // where in screenPixels to start
    private int panOffset;                       //    where to render panimage
    private int panoWidth, panoHeight;           // the image dimensions (not constrained)
    private int[] panoPixels;                       // its pixels
    private ImageProducer imageProducer;            // its producer
    private Image pendingImage;                     // temp ref while loading
    private String imageName;                       // change to named pano while running

    private static final DirectColorModel colorModel =
            new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff, 0);

    private Image backgroundImage;

    // related to logo key checking
    private Image logoImage;

    // related to load progress display
    private Image loadBuffer;
    /**
     * -1 once the panorama is shown. 0 after a load starts, until paintLoading records the start
     * time.
     */
    private long loadStartTime;
    /**
     * The logo is held only for this minus one second; after the first load it is set to 0.
     */
    private long minLoadTime = 2250;            //duration of logo display in msec
    private int loadPercent;
    private Rectangle progressRect = new Rectangle();
    private final static Font loadingFont = new Font("TimesRoman", Font.ITALIC, 14);

    private String errorMessage = null;
    private boolean showPanView = false;
    private int separatorSize = 2;              // height of gap between view and panimage
    /**
     * Default is opaque black; a parsed parameter gives 0x00rrggbb.
     */
    private int separatorColor = 0xff000000;
    private Rectangle separatorRect = new Rectangle();
    /**
     * The last drawn outline, restored from panPixels before the next one is drawn.
     */
    private Rectangle dirtyRect = new Rectangle();
    private Rectangle panViewRect = new Rectangle();
    private Rectangle panRect = new Rectangle();
    /**
     * Degrees of yaw per pan strip column; elevPerPixel is radians per strip row.
     */
    private float degPerPixel;
    private float elevPerPixel;
    private double srcRowStep;
    /**
     * Source column for each pan strip column, freed once loading completes.
     */
    private int[] columnMap;
    private int panPixelCount;
    private int[] panPixels;
    private Image panImage;

    private float pendingYaw, pendingPitch;
    private Rectangle dragOffset = null;
    private boolean hasPendingView = false;
    private boolean panDragging = false;


    // pan view sampling while loading
    float srcRowPos;
    /**
     * srcRowPos and panPixelIndex track the strip sampling while pixels arrive; setDimensions
     * resets them.
     */
    int panPixelIndex;

    private static int[] cubicTable = null;         // interpolation coefficients


    /**
    * default applet info method returns version and copyright info
    */
    public String getAppletInfo() {
        String info = "";
        for (int i = 0; i < copyrightLines.length; i++) {
            info = info + copyrightLines[i] + " ";
        }
        return info;
    }

    /**
    * init() initializes applet variables and sizes
    * etc. from applet parameters.
    */
    public void init() {
        appletGraphics = getGraphics();
        Component p;
        // Walks up to the enclosing Frame, whose cursor changes over the view and while dragging.
        for (p = this; (p != null) && (!(p instanceof Frame)); p = p.getParent()) {
            /* null statement */
        }
        frame = (Frame) p;

        // read viewRect parameters
        try {                   // to get viewWidth
            viewRect.width = (Math.abs(Integer.parseInt(getParameter("viewWidth"))));
        } catch (Exception e) {
            /* recycle */
        }

        // A missing, unparsable or zero viewWidth falls back to the applet width. Negative values
        // are made positive.
        if (viewRect.width == 0) {                // if not set, use applet size
            viewRect.width = size().width;
        }

        try {                           // to get viewHeight
            viewRect.height = (Math.abs(Integer.parseInt(getParameter("viewHeight"))));
        } catch (Exception e) {
            /* recycle */
        }

        if (viewRect.height == 0) {               // if not set, use applet size
            viewRect.height = size().height;
        }

        halfViewWidth = viewRect.width/2;
        halfViewHeight = viewRect.height/2;

        // viewport position
        try {                           // to get viewx
            viewRect.x = (Math.abs(Integer.parseInt(getParameter("viewX"))));
        } catch (Exception e) {
            /* recycle */
        }

        try {                           // to get viewy
            viewRect.y = (Math.abs(Integer.parseInt(getParameter("viewY"))));
        } catch (Exception e) {
            /* recycle */
        }

        // is view width as required
        if (viewRect.width % 16 != 0) {
            // Mesh cells are 16x16 pixels, and computeMesh fills exactly gridCount vertices only
            // when both view dimensions are multiples of 16.
            errorMessage = "View width must be a multiple of 16.";
            return;
        }

        // is view height ok
        if (viewRect.height % 16 != 0) {
            errorMessage = "View height must be a multiple of 16.";
            return;
        }

        // is view position on screen
        if (viewRect.x + viewRect.width > size().width ||
            viewRect.y + viewRect.height > size().height) {
                errorMessage = "View size cannot be greater than applet size.";
                return;
        }

        // define some additional viewport properties
        appletSize = size();

        screenPixels = new int[appletSize.width * appletSize.height];

        pixelSource = new MemoryImageSource(appletSize.width, appletSize.height, colorModel, screenPixels, 0, appletSize.width);
        // With an animated source and full buffer updates, each newPixels() in renderFrame
        // refreshes all of frameImage.
        pixelSource.setAnimated(true);
        pixelSource.setFullBufferUpdates(true);
        frameImage = createImage(pixelSource);

        try {                           // to get showPanView
            showPanView = (getParameter("showPanView").equals("true"));
        } catch (Exception e) {
            /* recycle */
        }

        try {                           // to get separatorSize
            separatorSize = Math.abs(
                Integer.parseInt(getParameter("pvSeparatorSize")));
        } catch (Exception e) {
                /* recycle */
        }

        try {                           // to get separatorColor
            // Expects "#rrggbb". The first character is dropped before parsing as hex.
            separatorColor = Integer.parseInt(
                getParameter("pvSeparatorColor").substring(1), 16);
        } catch (Exception e) {
                /* recycle */
        }

        // precompute some stuff for the view panel
        viewOffset = (viewRect.y) * appletSize.width + viewRect.x;
        // panOffset is the first pixel of the pan strip, below the view and the separator rows.
        panOffset = viewOffset + (viewRect.height * appletSize.width)
            + (separatorSize * appletSize.width);
        // some caching for polygon points
        gridCols = viewRect.width / 16;
        gridRows = viewRect.height / 16;
        gridCount = (gridCols + 1) * (gridRows + 1);
        meshU = new int[gridCount];
        meshV = new int[gridCount];

        // logo GIF
        MediaTracker mt = new MediaTracker(this);
        try {
            String logo = getParameter("logoImage");
            if (logo == null) {
                logo = "behere_logo.gif";
            }
            logoImage = myGetImage(logo);
            mt.addImage(logoImage, 0);
        } catch (Exception e) {
            errorMessage = "Could not load required logoImage.";
            return;
        }

        long testKey;
        try {
            // The key is parsed as hex; a missing or unparsable value uses the built-in key.
            testKey = Long.valueOf(getParameter("logoKey"), 16).longValue();
        } catch (Exception e) {
            testKey = 4324001972844179365L;
        }

        try {
            // checkLogo needs the logo's pixels and size, so init blocks until the logo is loaded.
            mt.waitForAll();
        } catch (InterruptedException e) {
            /* recycle */
        }

        if (!checkLogo(logoImage, testKey)) {
            errorMessage = "Invalid logo image or logo key.";
            logoImage.flush();
            logoImage = null;
            return;
        }
        // end of logo stuff

        loadBuffer = createImage(size().width, size().height);

        try {                           // to load a background if there
            String bg = getParameter("backgroundImage");
            if (bg != null) {
                backgroundImage = myGetImage(bg);
                prepareImage(backgroundImage, null);
            }
        } catch (Exception e) {
            errorMessage = "Background image, " + getParameter("backgroundImage")
                + ", not found.";
            return;
        }

        try {                           // to get autoSpin
            // autoSpin becomes panSpeed in degrees per frame; e.g. 2 gives 0.05 before
            // frameFactor.
            panSpeed = 0.025F * Float.valueOf(
                getParameter("autoSpin")).floatValue();
        } catch (Exception e) {
            /* recycle - no autospin */
        }

        // HQ update?
        try {                           // for hqThread
            if (getParameter("enableHQ").equals("false")) {
                hqLevel = 0;
            }
        } catch (Exception e) {
            /* recycle */
        }

        // Sharpening?
        try {                           // for param
            if (getParameter("enableSharpen").equals("false")) {
                sharpenEnabled = false;
            }
        } catch (Exception e) {
            /* recycle */
        }

        // Elevation Up (highest angle of elevation, looking up)
        try {
            elevUp = Float.valueOf(getParameter("elevUp")).floatValue();
            // Values above 1 are taken as degrees and converted to radians (30 becomes about
            // 0.524). Smaller values are taken as radians.
            if (elevUp > 1.)
                elevUp *= 0.017453292F;
        } catch (Exception e) {
            /* recycle */
        }

        // Elevation Down (lowest angle of elevation, looking down)
        try {
            elevDown = Float.valueOf(getParameter("elevDn")).floatValue();
            // Same rule for the lower limit: values below -1 are taken as degrees.
            if (elevDown < -1.)
                elevDown *= 0.017453292F;
        } catch (Exception e) {
            /* recycle */
        }

        // elevRange must be positive, since yScale divides by it.
        elevRange = elevUp - elevDown;
    }


    ////////////////////////////////////////////////////////////////////////
    // applet methods
    // call sequence: init(), { start(), stop(),.. }, destroy()

    /**
    * starts the pan and status threads
    * if init() reported an error nothing is started
    */
    public void start() {
        if (errorMessage != null) {
            return; // return if init() created error mesg
        }
        if (panThread == null) {
            // create the pan thread
            panThread = new Thread(this, "panThread");
            panThread.start();
        }
        if (statusThread == null) {
            statusThread = new Thread(this, "statusThread");
            statusThread.start();
        }
    }


    /**
    * stops active threads
    * We free up space a bit in this method.
    */
    public void stop() {
        stopHqThread();
        // Clearing panThread ends panLoop; notifyChange wakes it if it is waiting.
        panThread = null;
        notifyChange();
        statusThread = null;
        // Detaches from a load still under way, whose pixels would otherwise arrive after the
        // buffers are gone; start() loads the image again.
        if (imageProducer != null) {
            imageProducer.removeConsumer(this);
        }
        panoPixels = null;
        imageProducer = null;
        if (pendingImage != null) {
            pendingImage.flush();
        }
        pendingImage = null;
        panPixels = null;
        if (panImage != null) {
            panImage.flush();
        }
        panImage = null;
        collectGarbage();
    }


    /**
    * releases images, graphics and buffers
    */
    public void destroy() {
        if (frameImage != null) {
            frameImage.flush();
        }
        if (logoImage != null) {
            logoImage.flush();
        }
        if (loadBuffer != null) {
            loadBuffer.flush();
        }
        if (appletGraphics != null) {
            appletGraphics.dispose();
        }
        meshU = null;
        meshV = null;
        screenPixels = null;
        pixelSource = null;
        frameImage = null;
        logoImage = null;
        loadBuffer = null;
        appletGraphics = null;
        collectGarbage();
    }


    /////////////////////////////////////////////////////////////////////////
    //
    // handle mouseEvents here
    //
    /**
    * called when the mouse enters the applet
    */
    public boolean mouseEnter(Event evt, int x, int y) {
        requestFocus();  // bring up keyboard focus
        return true;
    }


    /**
    * called when the mouse leaves the applet
    */
    public boolean mouseExit(Event evt, int x, int y) {
        showStatus(copyrightLines[statusIndex]);
        return true;
    }


    /**
    * called when the mouse moves with no button down
    * once loaded and not dragging, sets the cursor shape
    */
    public boolean mouseMove(Event evt, int x, int y) {
        // The cursor changes only after loading and while no view drag is in progress.
        if (loadStartTime == -1 && dragPoint.x == -1) {
            if (!viewRect.inside(x, y) && !panRect.inside(x,y)) {
                frame.setCursor(Frame.DEFAULT_CURSOR);
            } else {
                frame.setCursor(Frame.HAND_CURSOR);
            }
        }
        return true;
    }


    /**
    * called at start of mouse dragging
    * the Frame nature supports changeable cursor
    */
    public boolean mouseDown(Event evt, int x, int y) {
        // Input is ignored until the panorama is shown.
        if (loadStartTime != -1) {
            return true;
        }

        if (panRect.inside(x, y)) {
            // A press inside the outline keeps its offset from the outline centre, so dragging
            // moves the outline without a jump.
            if (panViewRect.inside(x - panRect.x, y - panRect.y)) {
                dragOffset = new Rectangle();
                dragOffset.x = x - panRect.x - panViewRect.x - panViewRect.width/2;
                dragOffset.y = y - panRect.y - panViewRect.y - panViewRect.height/2;

            } else if (panViewRect.inside(x + panRect.width - panRect.x, y - panRect.y)) {
                // The outline may wrap past the right edge; shifting x by the strip width tests
                // its wrapped part.
                dragOffset = new Rectangle();
                dragOffset.x = x + panRect.width - panRect.x - panViewRect.x - panViewRect.width/2;
                dragOffset.y = y - panRect.y - panViewRect.y - panViewRect.height/2;

            } else {    // centre the view at mouse position
                dragOffset = null;
                // Otherwise the view centres on the pressed point. The column gives yaw, and the
                // distance from the strip's middle row gives pitch.
                pendingYaw = degPerPixel*(x - panRect.x);
                pendingPitch = -elevPerPixel*(y - panRect.y - panRect.height/2);
                hasPendingView = true;
            }
            panDragging = true;

        } else if (viewRect.inside(x, y)) {
            dragPoint.move(x, y);
            frame.setCursor(Frame.MOVE_CURSOR);
        }
        notifyChange();
        return true;
    }


    /**
    * called mouse moving with button down
    */
    public boolean mouseDrag(Event evt, int x, int y) {
        if (loadStartTime != -1) {
            return true;
        }
        if (dragPoint.x != -1) {
            // Speed grows with the square of the drag distance and keeps its sign; e.g. 50 pixels
            // right gives 0.25 degrees per frame.
            panSpeed = 0.01F*(x - dragPoint.x);
            // Screen y grows downwards, so dragging up tilts up.
            tiltSpeed = 0.01F*(dragPoint.y - y);
            panSpeed = panSpeed < 0.0F ? -(panSpeed*panSpeed) : panSpeed*panSpeed;
            tiltSpeed = tiltSpeed < 0.0F ? -(tiltSpeed*tiltSpeed) : tiltSpeed*tiltSpeed;
        } else if (x > panRect.x && x < panRect.x + panRect.width) {
            if (dragOffset != null) {
                x -= dragOffset.x;
                y -= dragOffset.y;
            }
            pendingYaw = degPerPixel*(x - panRect.x);
            pendingPitch = -elevPerPixel*(y - panRect.y - panRect.height/2);
            hasPendingView = true;
        }
        notifyChange();
        return true;
    }


    /**
    * called when mouse is released
    * stops panning and asks for a high quality redraw
    */
    public boolean mouseUp(Event evt, int x, int y) {
        if (loadStartTime != -1) {
            return true;
        }
        if (dragPoint.x != -1 || panDragging) {
            panDragging = false;
            tiltSpeed = panSpeed = 0.0F;
            // Motion has stopped, so this asks for a high quality render, next to the speeds: a pan
            // thread that saw them at 0 without it would render fast and wait with no redraw.
            redrawNeeded = true;
            dragPoint.move(-1, -1);
            // Resets the cursor now that dragPoint no longer marks a drag.
            mouseMove(evt, x, y);
            notifyChange();
        }
        return true;
    }


    /**
    * Handle keyboard events: arrows pan, +/a zoom in, -/z zoom out
    */
    public boolean keyDown(Event evt, int key) {
        switch (evt.key) {
        case Event.UP:
            // Speeds are in degrees per frame; keyUp clears them.
            tiltSpeed = 0.5F;
            break;
        case Event.DOWN:
            tiltSpeed = -0.5F;
            break;
        case Event.LEFT:
            panSpeed = -0.5F;
            break;
        case Event.RIGHT:
            panSpeed = 0.5F;
            break;
        case '-':
        case 'z':
        case 'Z':
            zoomDirection = -1;
            break;
        case '+':
        case 'a':
        case 'A':
            zoomDirection = 1;
            break;
        }
        notifyChange();
        return true;
    }


    /**
    * Handle keyboard events: stop the motion started in keyDown()
    */
    public boolean keyUp(Event evt, int key) {
        switch (evt.key) {
        case Event.UP:
        case Event.DOWN:
            tiltSpeed = 0.0F;
            break;
        case Event.LEFT:
        case Event.RIGHT:
            panSpeed = 0.0F;
            break;
        case '-':
        case 'z':
        case 'Z':
            zoomDirection = 0;
            break;
        case '+':
        case 'a':
        case 'A':
            zoomDirection = 0;
            break;
        }
        redrawNeeded = true;
        notifyChange();
        return true;
    }


    /**
    * loads an image from the class resources, falling back to
    * the document base
    */
    public Image myGetImage(String theImageName) {
        try {
            URL u = getClass().getResource(theImageName);
            if (u == null) {
                throw new Exception();
            }
            Image im = getImage(u);
            if (im == null) {
                throw new Exception();
            }
            return im;
        } catch (Exception e) {
            try {
                // The second attempt reads the resource bytes directly. The last falls back to the
                // document base.
                InputStream is = getClass().getResourceAsStream(theImageName);
                if (is == null) {
                    throw new Exception();
                }

                byte[] bytes = new byte[8192];
                byte[] allBytes = new byte[is.available()];
                int i = is.read(allBytes);
                int count;
                // A chunk holds at most 8192 bytes, so growing by 8192 always makes room for it.
                while ((count = is.read(bytes)) != -1) {
                    if (i + count > allBytes.length) {
                        byte[] allBytesBig = new byte[allBytes.length + 8192];
                        System.arraycopy(allBytes, 0, allBytesBig, 0, i);
                        allBytes = allBytesBig;
                    }
                    System.arraycopy(bytes, 0, allBytes, i, count);
                    i += count;
                }
                Image im = Toolkit.getDefaultToolkit().createImage(allBytes);
                is.close();
                return im;
            } catch (Exception ee) {
                return getImage(getDocumentBase(), theImageName);
            }
        }
    }


    /*
     * This method allows for loading a new panorama on the fly
     * without changing the view angle.
     */
    public boolean loadNewImage(String theImageName) {
        return loadNewImage(theImageName, false);
    }

    public synchronized boolean loadNewImage(String theImageName, boolean force) {
        // Only one load runs at a time. force skips the name check; run uses it for the first load
        // after setting imageName.
        if (pendingImage == null && (force || !imageName.equals(theImageName))) {
            // 0 switches paint to the loading screen. paintLoading records the start time on its
            // first draw.
            loadStartTime = 0;
            loadPercent = 0;
            paint(appletGraphics);
            // Clearing panoPixels makes setDimensions allocate buffers for the incoming image.
            panoPixels = null;
            panPixels = null;
            collectGarbage();
            pendingImage = myGetImage(theImageName);
            if (pendingImage != null) {
                imageName = theImageName;
                imageProducer = pendingImage.getSource();
                imageProducer.startProduction(this);
                return true;
            }
            // -1 makes paintLoading show FAILED.
            loadPercent = -1;
            return false;
        }
        return false;
    }

    /** starts moving the view in the given direction
    */
    public void moveView(String direction) {
        moveView(direction, 1.0F);
    }


    public void moveView(String direction, float factor) {
        if (direction.equals("left")) {
            panSpeed = (float)(-factor * 0.5);
        } else if (direction.equals("right")) {
            panSpeed = (float)(factor * 0.5);
        } else if (direction.equals("up")) {
            tiltSpeed = (float)(factor * 0.5);
        } else if (direction.equals("down")) {
            tiltSpeed = (float)(-factor * 0.5);
        } else if (direction.equals("in")) {
            zoomDirection = 1;
        } else if (direction.equals("out")) {
            zoomDirection = -1;
        }
        notifyChange();
    }


    public void stopView() {
        stopView(null);
    }


    public void stopView(String direction) {
        if (direction == null) {
            zoomDirection = 0;
            panSpeed = tiltSpeed = 0;
        } else if (direction.equals("left") || direction.equals("right")) {
            panSpeed = 0.f;
        } else if (direction.equals("up") || direction.equals("down")) {
            tiltSpeed = 0.f;
        } else if (direction.equals("in") || direction.equals("out") || direction.equals("zoom")) {
            zoomDirection = 0;
        } else if (direction.equals("pan")) {
            panSpeed = tiltSpeed = 0.f;
        } else {
            // An unknown direction stops all motion.
            zoomDirection = 0;
            panSpeed = tiltSpeed = 0;
        }
        redrawNeeded = true;
        notifyChange();
    }

    /*
     * Checks whether the logo image matches the key.
     * The key's nibbles are swapped and the result inverted; the high
     * 32 bits give the checksum, the low 32 bits seed a random generator
     * and their low 16 bits the number of samples (at least 256).
     * Randomly chosen RGB pixel values are summed and compared.
     */
    private boolean checkLogo(Image im, long rgbkey) {
        int w = im.getWidth(null);
        int h = im.getHeight(null);
        // Needs the loaded image's size; init waits on the MediaTracker before calling this.
        int nPixels = w * h;
        PixelGrabber grabber = new PixelGrabber(im, 0, 0, w, h, true);
        try {
            if (!grabber.grabPixels()) {
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        int[] pix = (int[])grabber.getPixels();

        int checksum;
        int seed;
        try {
            // swap the nibbles of the lower seven bytes
            long key1 = ((rgbkey & 0x00F0F0F0F0F0F0F0L) >> 4)
                |       ((rgbkey & 0x000F0F0F0F0F0F0FL) << 4)
                |       (rgbkey & 0xFF00000000000000L);
            // Flips every bit except the sign bit.
            key1 = 0x7FFFFFFFFFFFFFFFL ^ key1;
            checksum = (int)((key1 & 0xFFFFFFFF00000000L)>>32);
            seed = (int)(key1 & 0x00000000FFFFFFFFL);
        } catch (NumberFormatException e) {
            return false;
        }

        // number of pixels to sample
        int nLoops = seed & 0x0000FFFF;
        if (nLoops < 256) {
            nLoops = 256;
        }

        // The same seed always yields the same sample positions, so an image and key always give
        // the same result.
        Random generator = new Random(seed);
        int p;
        int piSum = 0;
        while (nLoops != 0) {
            // % keeps the sign of nextInt(), so negating a negative result gives an index in [0,
            // pix.length).
            p = (generator.nextInt() % pix.length);
            if (p < 0) {
                p = -p;
            }
            // Only the 24 RGB bits are added. The int sum may wrap around, and the comparison uses
            // the wrapped value with its sign bit cleared.
            piSum += (pix[p] & 0x00FFFFFF);
            nLoops--;
        }
        piSum &= 0x7FFFFFFF;

        pix = null;
        grabber = null;
        collectGarbage();
        if (piSum != checksum) {
            return false;   // test piSum
        }
        return true;
    }


    /**  main thread routine
    * shared by the pan, hq and status threads
    */
    public void run() {
        if (Thread.currentThread() == panThread) {
            // copies the backgroundImage into the screen pixels
            if (backgroundImage != null) {
                // Waits only if the background is not already complete (init called prepareImage).
                if ((checkImage(backgroundImage, null) & ImageObserver.ALLBITS) == 0) {

                    MediaTracker tracker = new MediaTracker(this);
                    tracker.addImage(backgroundImage, 0);
                    try {
                        tracker.waitForAll();
                    } catch (InterruptedException e) {
                        /* recycle */
                    }
                }
                int w = backgroundImage.getWidth(null);
                int h = backgroundImage.getHeight(null);
                PixelGrabber grabber = new PixelGrabber(backgroundImage, 0, 0, w, h, true);
                try {
                    if (!grabber.grabPixels()) {
                        errorMessage = "Could not grab background image pixels.";
                        backgroundImage = null;
                        return;
                    }
                } catch (Exception e) {
                    errorMessage = "Could not grab background image pixels.";
                    backgroundImage = null;
                    return;
                }
                int ww = w > appletSize.width ? appletSize.width : w;
                int hh = h > appletSize.height ? appletSize.height : h;
                int[] pix = (int[])grabber.getPixels();
                // Rows are copied one at a time when the widths differ, clipped to the applet
                // size.
                if (w != appletSize.width) {
                    for (int i = 0; i < hh; i++) {
                        System.arraycopy(pix, i * w, screenPixels, i * appletSize.width, ww);
                    }
                } else {
                    System.arraycopy(pix, 0, screenPixels, 0, w * hh);
                }

                // Draws separatorSize rows directly above the pan strip.
                if (showPanView && separatorColor != -1) {
                    for (int i = -separatorSize; i < 0; i++) {
                        int p = i * appletSize.width;
                        for (int j = 0; j < viewRect.width; j++) {
                            screenPixels[panOffset + p + j] = separatorColor;
                        }
                    }
                }

                pix = null;
                grabber = null;
                // imageComplete waits for this to become null before drawing the pan strip, so the
                // background copy cannot overwrite it.
                backgroundImage = null;
                collectGarbage();
                notifyChange();
            }
            // read in the default image specified in the PANIMAGE param. Loading starts after the
            // background copy, which imageComplete waits for on the fetcher that the copy needs.
            if (imageName == null) {
                // imageName is null only on the first start; later starts load the same name again.
                imageName = getParameter("panImage");
                if (imageName == null) {
                    errorMessage = "Missing required PANIMAGE parameter";
                    paint(appletGraphics);
                    return;
                }
            }
            loadNewImage(imageName, true);

            // wait until the panorama has been loaded, looking under the lock so that a notify
            // between the look and the wait is not lost
            synchronized (this) {
                while (loadStartTime != -1 && Thread.currentThread() == panThread) {
                    // Motion starts only after imageComplete sets loadStartTime to -1, or stop()
                    // ends it.
                    waitForChange();
                }
            }
            panLoop();
        } else if (Thread.currentThread() == hqThread) {
            // high quality render of the current view
            try {
                renderFrame(true);
            } catch (Exception e) {
                /* recycle */
            }
            // Painted under the applet's lock too: a thread stopped inside paint would keep the
            // AWT's own lock for ever.
            synchronized (this) {
                paint(appletGraphics);
            }
            collectGarbage();
            // Clearing hqThread lets startHqThread launch the next one.
            hqThread = null;
        } else if (Thread.currentThread() == statusThread) {

            // cycle the status messages, 3 seconds each
            for (;;) {
                for (statusIndex = 0; statusIndex < copyrightLines.length; statusIndex++) {
                    showStatus(copyrightLines[statusIndex]);
                    try {
                        for (int j = 0; j < 3; j++) {
                            Thread.sleep(1000);
                            // stop() clears statusThread. Checking each second ends this loop
                            // within about a second.
                            if (Thread.currentThread() != statusThread) {
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        /* recycle */
                    }
                }
            }
        }
    }   // end of run()


    // renders while the view moves, adjusting speed and quality to the frame rate
    private void panLoop() {
        long frameCount = 0;
        long lastFrameCount = 5;
        long msecBase = 0;
        long msecDiff;
        long msecSleep = 0;
        float newFPS;
        float frameFactor = 1.0F;
        float targetFPS = 0.0F;
        float minFPS = 15.0F;
        // get targetFPS if available
        try {
            targetFPS = Float.valueOf(getParameter("targetFPS")).floatValue();
            if (targetFPS < minFPS) {
                minFPS = targetFPS;
            }
        } catch (Exception e) {
            /* recycle */
        }

        // use targetFPS to init msecSleep
        if (targetFPS != 0.0F) {
            // Initial sleep per frame; e.g. targetFPS 30 gives 30 ms. It is adjusted below.
            msecSleep = (long)(900.0F / targetFPS);
        }

        {
            int nLoops = 0;
            long endTime = System.currentTimeMillis() + 1000;   // loop for a second
            // A second of fast renders measures the machine. Fewer than 30 bilinear frames turns
            // bilinear rendering off.
            while (System.currentTimeMillis() < endTime) {
                try {
                    renderFrame(false);
                } catch (Exception e) {
                    /* recycle */
                }
                nLoops++;
            }
            if (nLoops < 30) {
                // too slow for bilinear rendering
                hqLevel = 0;
            }
        }

        while (Thread.currentThread() == panThread) {
            if (msecBase == 0) {
                msecBase = System.currentTimeMillis();
                frameCount = 0;
            }

            boolean rerenderNeeded = (panSpeed != 0.0F || tiltSpeed != 0.0F ||
                zoomDirection != 0 || hasPendingView);

            if (rerenderNeeded) {

                // The high quality render starts only after motion stops.
                redrawNeeded = false;
                // drop any high quality render in progress
                stopHqThread();

                // A position picked in the pan strip replaces yaw and pitch, and adjustView then
                // clamps them.
                if (hasPendingView) {
                    hasPendingView = false;
                    yaw = pendingYaw;
                    pitch = pendingPitch;
                    adjustView(0.0F, 0.0F, 0.0F);
                } else {
                    // frameFactor scales pan and tilt so the angular speed per second stays about
                    // what it is at 30 fps.
                    if (!adjustView(frameFactor*panSpeed, frameFactor*tiltSpeed,
                        zoomDirection)) {
                        // The view hit a limit. This stops the motion frames and renders once in
                        // high quality.
                        rerenderNeeded = false;
                        redrawNeeded = true;
                    }
                }
            }

            // The HQ thread renders and paints this frame, so no fast render is done here.
            if (redrawNeeded) {
                startHqThread();
            } else {
                try {
                    renderFrame(false);     // no smoothing
                } catch (Exception e) {
                    /* recycle */
                }
                paint(appletGraphics); // copy to frame
            }

            // decide whether to adjust the framerate
            if (rerenderNeeded) {
                // Post-increment: the first measurement comes after 6 frames, later ones after
                // about a second's worth of frames.
                if (frameCount++ == lastFrameCount) {
                    msecDiff = System.currentTimeMillis() - msecBase;
                    // E.g. 6 frames in 200 ms give 30 fps and frameFactor 1.0; 15 fps gives 2.0.
                    newFPS = 1000.0F * ((float)frameCount / msecDiff);
                    frameFactor = 30.0F/newFPS;
                    msecBase = 0;
                    // Sleep is nudged by 1 ms per measurement when the rate leaves 75%..125% of
                    // the target.
                    if (targetFPS != 0.0F) {
                        if (newFPS > 1.25F * targetFPS) {
                            msecSleep++;
                        } else if (newFPS < 0.75F * targetFPS && msecSleep > 0) {
                            msecSleep--;
                        }
                    }
                    lastFrameCount = (long) newFPS;
                    // lower or raise the quality level based on FPS.
                    if (newFPS < minFPS) {
                        // Below minFPS, quality drops one step and the next measurement comes
                        // after a quarter of the frames. Once hqLevel reaches 0 it never rises
                        // again.
                        if (hqLevel > 0) {
                            hqLevel--;
                            lastFrameCount = ((long) newFPS) / 4;
                        }
                    } else if (hqLevel > 0 && hqLevel < 20) {
                        hqLevel++;
                    }
                }

                if (msecSleep != 0) {
                    try {
                        Thread.sleep(msecSleep);
                    } catch (Exception e) {
                        /* recycle */
                    }
                } else {
                    Thread.yield();
                }
            } else {
                // Nothing moves. Timing restarts with the next motion, and the thread sleeps until
                // notifyChange.
                msecBase = 0;
                // Looks again under the lock: an event that set a speed or stopped the thread
                // during this frame has already notified, and would not wake the wait.
                synchronized (this) {
                    if (panSpeed == 0.0F && tiltSpeed == 0.0F && zoomDirection == 0 && !hasPendingView
                        && Thread.currentThread() == panThread) {
                        waitForChange();
                    }
                }
            }
        }
    }


    // synchronization methods

    /**
    * waits until notifyChange() is called
    */
    private synchronized void waitForChange() {
        try {
            // Any notifyChange wakes every waiter, so callers loop on their own condition.
            wait();
        } catch (InterruptedException e) {
            /* recycle */
        }
    }


    /**
    * wakes all waiting threads
    */
    private synchronized void notifyChange() {
        notifyAll();
    }


    /**
    * frees a bit of memory
    */
    private synchronized void collectGarbage() {
        System.gc();
        System.runFinalization();
        System.gc();
    }


    /**
    * launch high quality render thread
    * just returns if it is running
    */
    private synchronized void startHqThread() {
        if (hqThread == null) {
            hqThread = new Thread(this, "hqThread");
            // Lowest priority, so the pan and event threads keep running.
            hqThread.setPriority(Thread.MIN_PRIORITY);
            hqThread.start();
        }
    }


    /**
    * stop high quality render thread
    */
    private synchronized void stopHqThread() {
        // This, renderFrame and the high quality paint share the applet's lock, so a running
        // high quality frame is finished and painted before its thread is stopped.
        if (hqThread != null) {
            hqThread.stop();
            hqThread = null;
        }
    }


    /**
    * no background clearing, just paint()
    */
    public void update(Graphics g) {
        // Skips the default background clear, which would flash between frames.
        paint(g);
    }


    /**
    * paints the error, the load progress or the rendered frame
    */
    public void paint(Graphics g) {
        // An error takes precedence; a loadStartTime of -1 means the panorama is shown.
        if (errorMessage != null) {
            paintError(g);
        } else if (loadStartTime != -1) {
            paintLoading(g);
        } else {
            g.drawImage(frameImage, 0, 0, null);
        }
    }


    private void paintError(Graphics g) {
        final Font paintFont = new Font("Helvetica", Font.BOLD, 14);
        FontMetrics paintMetrics = g.getFontMetrics(paintFont);
        g.setColor(Color.red);
        g.fillRect(0, 0, size().width, size().height);

        g.setColor(Color.black);
        g.setFont(paintFont);
        String msg1 = "Applet Error!";
        int centerX = size().width/2;
        int centerY = size().height/2;
        g.drawString(msg1, centerX - paintMetrics.stringWidth(msg1)/2,
            centerY - paintMetrics.getHeight());
        g.drawString(errorMessage, centerX - paintMetrics.stringWidth(errorMessage)/2,
                centerY + paintMetrics.getHeight());
    }


    private void paintLoading(Graphics g) {
        if (loadBuffer == null) {
            return;
        }
        Graphics page = loadBuffer.getGraphics();
        page.setColor(Color.white);
        page.fillRect(0, 0, size().width, size().height);
        int logoX = (size().width - logoImage.getWidth(null))>>1;
        int logoY = (size().height - logoImage.getHeight(null))>>1;
        page.drawImage(logoImage, logoX, logoY, null);
        FontMetrics fontMetrics = g.getFontMetrics(loadingFont);
        String leader = "Loading image...";
        page.setColor(Color.black);
        page.setFont(loadingFont);
        // The leader and the percentage are centred together, reserving the width of "00%".
        progressRect.width = fontMetrics.stringWidth("00%");
        progressRect.height = fontMetrics.getHeight();
        int textX = (size().width - fontMetrics.stringWidth(leader) - progressRect.width)>>1;
        progressRect.y = logoY + logoImage.getHeight(null) + fontMetrics.getHeight();
        page.drawString(leader, textX, progressRect.y);
        progressRect.x = textX + fontMetrics.stringWidth(leader);
        String spercent;
        if (loadPercent == -1) {
            page.setColor(Color.red);
            spercent = "FAILED";
        } else {
            spercent = loadPercent + "%";
        }
        page.drawString(spercent, progressRect.x, progressRect.y);
        page.drawString(" ", progressRect.x + fontMetrics.stringWidth(spercent), progressRect.y);
        page.setColor(Color.black);
        page.drawRect(0, 0, size().width - 1, size().height - 1);
        g.drawImage(loadBuffer, 0, 0, null);
        page.dispose();
        // The first draw after loadNewImage records when loading began.
        if (loadStartTime == 0) {
            loadStartTime = System.currentTimeMillis();
        }

    }

    ////////////////////////////////////////////////////////////////////////////////
    // pan view outline: restore from panPixels (true) or draw in red (false)
    ////////////////////////////////////////////////////////////////////////////////
    private void copyPanRow(boolean panOnly, int startX, int startY, int count) {
        int loc = panOffset + startY*appletSize.width + startX;
        if (panOnly) {
            // panPixels uses the strip width as its row stride; screenPixels uses the applet
            // width.
            int ploc = startY*panRect.width + startX;
            for (int i = 0; i < count; i++) {
                screenPixels[loc + i] = panPixels[ploc + i];
            }
        } else {
            for (int i = 0; i < count; i++) {
                screenPixels[loc + i] = 0xFFFF0000;
            }
        }
    }

    private void copyPanColumn(boolean panOnly, int startX, int startY, int count) {
        int loc = panOffset + startY*appletSize.width + startX;
        if (panOnly) {
            int ploc = startY*panRect.width + startX;
            for (int i = 0; i < count; i++) {
                screenPixels[loc] = panPixels[ploc];
                loc += appletSize.width;
                ploc += panRect.width;
            }
        } else {
            for (int i = 0; i < count; i++) {
                screenPixels[loc] = 0xFFFF0000;
                loc += appletSize.width;
            }
        }
    }

    private void updatePanView(boolean panOnly, Rectangle r) {
        if (r.x + r.width >= panRect.width - 1) {
            // the outline wraps around the right edge
            int wLeft = (panRect.width - 1) - r.x;
            // wLeft runs to the last strip column, and wRight continues from column 0.
            int wRight = r.width - wLeft;
            int bottom = r.y + r.height;
            copyPanRow(panOnly, r.x, r.y, wLeft);
            copyPanColumn(panOnly, r.x, r.y, r.height);
            copyPanRow(panOnly, r.x, bottom, wLeft);
            copyPanRow(panOnly, 0, r.y, wRight);
            copyPanColumn(panOnly, wRight, r.y, r.height);
            copyPanRow(panOnly, 0, bottom, wRight);
        } else {
            copyPanRow(panOnly, r.x, r.y, r.width);
            copyPanRow(panOnly, r.x, r.y+r.height, r.width);
            copyPanColumn(panOnly, r.x, r.y, r.height);
            copyPanColumn(panOnly, r.x+r.width, r.y, r.height);
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // ImageConsumer methods
    ////////////////////////////////////////////////////////////////////////////

    /**
    * ImageConsumer setDimensions: allocates the panorama buffer, lays out
    * the pan view and sets up the projection constants
    */
    public void setDimensions(int width, int height) {
        srcRowPos = 0.0F;
        panPixelIndex = 0;
        // Only the first call per load allocates; loadNewImage clears panoPixels beforehand.
        if (panoPixels == null) {
            panoWidth = width;
            panoHeight = height;
            panoPixels = new int[panoWidth * panoHeight];
            if (showPanView) {
                panRect.x = viewRect.x;
                panRect.y = viewRect.y + viewRect.height + separatorSize;
                panRect.width = viewRect.width;
                // The strip keeps the panorama's aspect ratio; e.g. view width 640 and a 2048x512
                // panorama give 160 rows.
                panRect.height = (int)(viewRect.width * ((double)panoHeight / panoWidth));
                if (appletSize.height < viewRect.height + separatorSize + panRect.height) {
                    errorMessage = "Applet height is too small. Set height >= "
                        + (viewRect.height + separatorSize + panRect.height);
                }
                separatorRect.x = panRect.x;
                separatorRect.y = panRect.y - separatorSize;
                separatorRect.width = panRect.width;
                separatorRect.height = separatorSize;
                degPerPixel = 360.0F / panRect.width;
                elevPerPixel = (elevUp - elevDown) / panRect.height;
                srcRowStep = (double)panoHeight / panRect.height;
                // source column for each pan view column
                columnMap = new int[panRect.width + 1];
                // E.g. 2048/640 is 3.2 texels per column. The extra entry absorbs one more step
                // caused by float rounding.
                double colStep = (double)panoWidth / panRect.width;
                int n = 0;
                for (float col = 0.0F; col < panoWidth; col = (float)(col + colStep)) {
                    columnMap[n++] = (int)col;
                }
                panPixelCount = panRect.width * panRect.height;
                panPixels = new int[panPixelCount];
                panImage = createImage(new MemoryImageSource(panRect.width, panRect.height,
                    colorModel, panPixels, 0, panRect.width));
            }
            // The panorama spans 360 degrees, so its width is the cylinder's circumference and the
            // radius is width/2π texels.
            panoRadius = (float)(panoWidth / (2*Math.PI));
            // Rows per radian of elevation.
            yScale = panoHeight / elevRange;
            invYScale = 1.0F / yScale;
            wrapWidth = panoWidth << 8;
            wrapHeight = panoHeight << 8;
            // Zero elevation lies elevUp/elevRange of the way down; e.g. equal up and down limits
            // put it at half the height.
            yOffset = (int)(panoHeight * (elevUp / elevRange)) << 8;
        }
    }


    /**
    * currently nothing is done with this
    */
    public void setHints(int hintFlags) {
        /* no op */
    }


    /**
    * currently nothing is done with this
    */
    public void setProperties(Hashtable props) {
        /* no op */
    }


    /**
    * currently nothing is done with this
    */
    public void setColorModel(ColorModel model) {
        /* no op */
    }


    /**
    * ImageConsumer setPixels - 8bit version
    * not supported
    */
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        errorMessage = "Image loading format unsupported.";
    }


    /**
    * ImageConsumer setPixels - 24bit version.
    */
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        // Offset in panoPixels of the delivered block's first pixel.
        int o = y * panoWidth + x;
        // compare scansize to the width
        if (w != scansize) { // copy row by row
            for (int rows = h; rows != 0; rows--) {
                System.arraycopy(pixels, off, panoPixels, o, w);
                off += scansize;
                o += panoWidth;
            }
        } else {
            System.arraycopy(pixels, off, panoPixels, o, w*h);
        }

        // sample the rows that fall on the pan view rows
        if (showPanView && panPixelIndex < panPixelCount) {
            for (int i = 0; i < h; i++) {
                // A row is copied to the strip when its index equals the integer part of
                // srcRowPos, which then advances by srcRowStep. srcRowPos only grows, so rows must
                // arrive top to bottom.
                if (y + i == (int) srcRowPos) {
                    int kIn = i*scansize;
                    int kOut = panPixelIndex;
                    for (int j = 0; j < panRect.width; j++) {
                        panPixels[kOut++] = pixels[kIn + columnMap[j]];
                    }
                    srcRowPos += srcRowStep;
                    panPixelIndex += panRect.width;
                }
            }
        }

        // E.g. rows up to 256 of a 512-row panorama give 50%. Repaints happen only when the
        // percentage grows.
        int percent = (int)(100.0 * (y + h)/panoHeight);
        if (percent > loadPercent) {
            loadPercent = percent;
            paint(appletGraphics);
        }
    }


    /**
    * the panorama image is complete (or failed)
    */
    public void imageComplete(int status) {
        // Detaches, so this producer delivers nothing more here.
        imageProducer.removeConsumer(this);
        // stop() detaches and clears pendingImage; a call already under way then reports the load
        // as failed.
        if (pendingImage == null) {
            loadPercent = -1;
            notifyChange();
            return;
        }
        switch (status) {
        case ImageConsumer.IMAGEERROR:
        case ImageConsumer.IMAGEABORTED:
            loadPercent = -1;
            paint(appletGraphics);
            if (pendingImage != null) {
                panoPixels = null;
                panPixels = null;
                pendingImage.flush();
                pendingImage = null;
                collectGarbage();
            }
            notifyChange();
            return;
        default: {
            loadPercent = 100;
            paint(appletGraphics);
            if (minLoadTime != 0) {
                long elapsed = System.currentTimeMillis() - loadStartTime;
                // Holds the logo until minLoadTime minus one second after loading began; e.g. 2250
                // ms with 500 ms elapsed sleeps 750 ms.
                long sleep = minLoadTime - elapsed - 1000;
                if (sleep > 10) {
                    try { Thread.sleep(sleep); } catch (InterruptedException e) { /* whatever */ }
                }
                // Only the first load waits.
                minLoadTime = 0;
            }
            pendingImage.flush();
            pendingImage = null;
            columnMap = null;
            collectGarbage();

            // copy out the pan image if pan view in use
            if (showPanView) {
                // The pan thread clears backgroundImage after copying it. Waiting keeps that copy
                // from overwriting the strip.
                while (backgroundImage != null) {
                    waitForChange();
                }
                if (panRect.width != appletSize.width) {
                    for (int i = 0; i < panRect.height; i++) {
                        System.arraycopy(panPixels, i * panRect.width, screenPixels, panOffset + i * appletSize.width, panRect.width);
                    }
                } else {
                    System.arraycopy(panPixels, 0, screenPixels, panOffset, panRect.width*panRect.height);
                }
                // The strip was just redrawn, so there is no old outline to restore.
                dirtyRect.setSize(0, 0);
            }
            // The view limits must be set before loadStartTime of -1 lets the pan thread render.
            applyInitialView();
            loadStartTime = -1;
            notifyChange();
            return;
            }
        }
    }


    private void applyInitialView() {
        // initial view angle: "pitch,yaw,zoom", for the first load only (zoom is 0 until then)
        String initView = null;
        try {
            initView = getParameter("initialView");
        } catch (Exception e) { }

        if (zoom != 0) {
            // later loads keep the view angle, clamped below to the new image's limits
        } else if (initView != null && !initView.equals("")) {
            int i = initView.indexOf(',', 0);
            float p = Float.valueOf(initView.substring(0, i)).floatValue();
            int j = initView.indexOf(',', i+1);
            float y = Float.valueOf(initView.substring(i+1, j)).floatValue();
            float z = Float.valueOf(initView.substring(j+1)).floatValue();
            pitch = 0.017453292F * p;
            yaw = y;
            // Zoom is scaled by 348/panoHeight; e.g. panoHeight 696 turns 1.0 into 0.5.
            zoom = z*(348.0F/panoHeight);
        } else {
            yaw = 180.0F;
            pitch = 0.0F;
            zoom = 348.0F/panoHeight;
        }

        // the view must fit between elevUp and elevDown
        float angleScale = yScale/panoRadius;
        // Angle from the pitch to the nearer elevation limit, less one row. fitZoom is the zoom at
        // which half the view height spans it, so the view stays within the limits.
        float edgeAngle = (Math.min(elevUp - pitch, pitch - elevDown) - invYScale)/angleScale;
        float fitZoom = (float)(angleScale*halfViewHeight*Math.cos(edgeAngle)
            / (Math.sin(edgeAngle)*panoRadius));
        if (zoom < fitZoom) {
            zoom = fitZoom;
        }

        // minZoom lets half the view height span half the elevation range less three rows, the
        // widest view that fits.
        float halfAngle = elevRange/2.0F - 3.0F*invYScale;
        minZoom = halfViewHeight*(float)Math.cos(halfAngle)/((float)Math.sin(halfAngle)*panoRadius);

        try {
            float paramMinZoom = Float.valueOf(getParameter("minZoom")).floatValue();
            // The minZoom parameter can only raise the computed minimum.
            minZoom = paramMinZoom > minZoom ? paramMinZoom : minZoom;
        } catch (Exception e) { }

        try {
            maxZoom = Float.valueOf(getParameter("maxZoom")).floatValue();
        } catch (Exception e) {
            maxZoom = 2.0F;
        }

        // maxZoom is applied before minZoom, so minZoom wins if the two conflict.
        if (zoom > maxZoom) {
            zoom = maxZoom;
        }
        if (zoom < minZoom) {
            zoom = minZoom;
        }

        // Applies the pitch limits for the final zoom.
        adjustView(0F, 0F, 0F);
    }


    // compute texel positions every 16 pixels of the view,
    // which are linearly interpolated by renderFrame()
    private void computeMesh() {
        // offset (from global origin) of the tangent panel
        float oX  = panoRadius*zoom;
        // Pitch is negated so that a positive pitch (looking up) moves towards smaller rows, the
        // top of the panorama.
        float cosP = (float)Math.cos(-pitch);
        float sinP = (float)Math.sin(-pitch);
        float oY = oX*sinP;
        oX *= cosP;

        // Converts yaw in degrees to a texel column in 8.8 fixed point; e.g. panoWidth 2048 and
        // yaw 90 give 512*256.
        float uu = panoWidth * (yaw/360) * 256;

        int gridp = 0;
        // With view sizes that are multiples of 16, these loops visit exactly gridRows+1 rows of
        // gridCols+1 points, filling gridCount entries.
        for (float sY1 = -halfViewHeight; sY1 <= halfViewHeight; sY1 +=16)
        {
            // Rotates screen row sY1 by pitch: rX is the forward distance of the ray and rY its
            // height.
            float rX = oX - sY1*sinP;
            float rY = oY + sY1*cosP;
            float rr2 = rX*rX + rY*rY;
            for (float sX1 = -halfViewWidth; sX1 <= halfViewWidth; sX1 +=16)
            {
                // The horizontal angle times panoRadius is the arc length in texels around the
                // cylinder. It is not wrapped, so values may be negative or reach past wrapWidth.
                meshU[gridp] = (int) (uu + (panoRadius*(float)Math.atan2(sX1, rX)*256));
                // The ray's elevation comes from asin. yScale turns radians into rows, and yOffset
                // places zero elevation, so elevUp maps to row 0.
                meshV[gridp] = yOffset + (int)(yScale*(float)Math.asin(rY /
                    Math.sqrt(rr2 + sX1*sX1)) * 256)  ;
                gridp++;
            }
        }

        if (showPanView) {
            // Scales texel positions to pan strip pixels.
            float mx = (float)(panRect.width - 1)/panoWidth;
            float my = (float)(panRect.height - 1)/panoHeight;
            Rectangle r = panViewRect;
            // Vertices near the middle of the first and last mesh rows give the outline's top and
            // bottom; the first and last vertices give its left and right.
            int n = gridCols>>1;
            r.x = (int)((meshU[0]>>8)*mx);
            r.y = (int)((meshV[n - 1]>>8)*my);
            r.width = (int)((meshU[gridCount - 1]>>8)*mx) - r.x + 1;
            r.height = (int)((meshV[gridCount - n - 1]>>8)*my) - r.y + 1;
            // An outline left of column 0 wraps to the right end of the strip.
            if (r.x < 0) {
                r.translate(panRect.width, 0);
            }
        }
    }


    /**
    * applies the changes to yaw, pitch and zoom within the limits
    * returns whether the view changed
    */
    private boolean adjustView(float dYaw, float dPitch, float dZoom) {
        // Before setDimensions there is no projection. Reporting a change keeps panLoop treating
        // the motion as active.
        if (panoRadius == 0) {
            return true;
        }

        float y = yaw + dYaw;
        // Yaw is kept in degrees but pitch in radians, so the tilt step is converted here.
        float p = pitch + dPitch*0.017453292F;    // degrees
        // Each step changes zoom by 1% of its current value; e.g. zoom 1.0 with dZoom 1 becomes
        // 1.01. panLoop does not scale dZoom by frameFactor.
        float z = zoom + dZoom*(zoom*1.01F - zoom);

        // Keeps yaw in [0, 360).
        while (y >= 360) {
            y -= 360.0F;
        }
        while (y < 0) {
            y += 360.0F;
        }

        if (z < minZoom) {
            z = minZoom;
        }
        if (z > maxZoom) {
            z = maxZoom;
        }
        // Half the vertical field of view in radians at this zoom.
        float yAtan = (float)Math.atan2(halfViewHeight, panoRadius*z);
        // Keeps the top and bottom edges of the view at least three panorama rows (3*invYScale
        // radians) inside elevUp and elevDown.
        float maxpitch = elevUp - yAtan - 3.0F*invYScale;
        float minpitch = elevDown + yAtan + 3.0F*invYScale;
        // When the view is taller than the elevation range allows, pitch is fixed at the middle of
        // the range.
        if (yAtan >= elevRange/2) {
            p = 0.5F*(elevUp + elevDown);
        } else if (p >= maxpitch) {
            p = maxpitch;
        } else if (p <= minpitch) {
            p = minpitch;
        }

        boolean changed = false;
        // When clamping leaves the values unchanged, this returns false. panLoop uses that to stop
        // and request a high quality render.
        if (y != yaw || p != pitch || z != zoom) {
            yaw = y;
            pitch = p;
            zoom = z;
            changed = true;
        }
        return changed;
    }

    // cubic convolution weights (a = -0.5) for 256 sub-pixel positions,
    // four 11 bit fixed point weights each
    private int[] buildCubicTable() {
        int[] table = new int[1024];
        double p = -0.5;
        double alpha = 0.0;
        int n = 0;
        int i = 0;
        // At alpha 0.5 the weights are -128, 1152, 1152, -128, summing to 2048. At alpha 0 they
        // are 0, 2048, 0, 0.
        while (n < 256) {
            double alpha2 = alpha*alpha;
            double alphaCubed = alpha2*alpha;
            double a3 = p + 2.0;
            double a2 = -(p + 3.0);
            double a1 = -a3;
            double a4 = 2.0*p + 3.0;
            table[i++] = (int) (p*(alphaCubed - 2.0*alpha2 + alpha) * 2048.0);
            table[i++] = (int) ((a3*alphaCubed + a2*alpha2 + 1.0) * 2048.0);
            table[i++] = (int) ((a1*alphaCubed + a4*alpha2 - p*alpha) * 2048.0);
            table[i++] = (int) (p*(alpha2 - alphaCubed) * 2048.0);
            n++;
            // Steps alpha by 1/256, so entries 4n..4n+3 hold the weights for a fraction of n/256.
            alpha += 0.00390625;
        }
        return table;
    }


    /***************************************************************************
     * Renders the view into screenPixels: the mesh cells of 16x16 pixels are
     * filled by interpolating the texel positions at their corners.
     * smooth: bicubic, else bilinear while hqLevel > 0, else nearest.
     *************************************************************************/
    private synchronized void renderFrame(boolean smooth) {
        // Nothing is drawn until a panorama is loaded and applyInitialView has set a zoom.
        if (loadStartTime != -1 || panoPixels == null || zoom == 0) {
            return;
        }
        // The cubic table is built on the first smooth render and kept in a static field.
        if (smooth && cubicTable == null) {
            cubicTable = buildCubicTable();
        }

        computeMesh();
        int rowStart = viewOffset;
        int c0 = 0;                 // top left vertex of the cell
        int r0 = gridCols + 1;      // bottom left vertex of the cell

        for (int j = gridRows; j != 0; j--)
        {
            int cellStart = rowStart;
            for (int i = gridCols; i != 0; i--)
            {
                // corners of the polygon grid cell
                int u00 = meshU[c0];
                int u10 = meshU[c0 + 1];
                int u01 = meshU[r0];
                int u11 = meshU[r0 + 1];
                int v00 = meshV[c0];
                int v10 = meshV[c0 + 1];
                int v01 = meshV[r0];
                int v11 = meshV[r0 + 1];

                // Corner differences divided by 16 give the per-row step down the left (du0, dv0)
                // and right (du1, dv1) edges of the 16x16 cell. The shift truncates.
                int dv0  = (v01 - v00)>>4;
                int du0  = (u01 - u00)>>4;
                int dv1 = (v11 - v10)>>4;
                int du1 = (u11 - u10)>>4;
                int o0 = cellStart;
                if (smooth) {
                    for (int y = 16; y != 0; y--)
                    {
                        // Per-pixel step along this row, recomputed each row from the two edge
                        // positions.
                        int dv = (v10 - v00)>>4;
                        int du = (u10 - u00)>>4;
                        // Shifts the sample position back by half a texel (128 of 256 in 8.8 fixed
                        // point).
                        int u = u00 - 128;
                        int v = v00 - 128;
                        int cellRowEnd = o0 + 16;
                        for (int x = o0; x != cellRowEnd; x++)
                        {
                            // One correction per pixel brings u back into [0, wrapWidth) only
                            // while u lies less than one panorama width outside it.
                            if (u >= wrapWidth) {
                                u -= wrapWidth;
                            } else if (u < 0) {
                                u += wrapWidth;
                            }
                            // The 8-bit fraction times 4 indexes the four weights for that
                            // sub-texel position in cubicTable.
                            int uP1 = (u & 0x000000FF)<<2;
                            int vP1 = (v & 0x000000FF)<<2;
                            // The 4x4 neighbourhood starts one texel left of and above the sample,
                            // matching the kernel taps at -1, 0, +1 and +2. Only u is wrapped, so
                            // v must stay away from the first and last rows.
                            int k = ((v>>8)-1)*panoWidth + ((u>>8)-1);
                            int wu0 = cubicTable[uP1];
                            int wu1 = cubicTable[uP1 + 1];
                            int wu2 = cubicTable[uP1 + 2];
                            int wu3 = cubicTable[uP1 + 3];
                            int r = 0;
                            int g = 0;
                            int b = 0;
                            for (int ly = 0; ly < 4; ly++) {
                                int wv = cubicTable[vP1 + ly];
                                r += (((panoPixels[k] >> 16)&0xFF)*wu0 + ((panoPixels[k + 1] >> 16)&0xFF)*wu1 +
                                    ((panoPixels[k + 2] >> 16)&0xFF)*wu2 + ((panoPixels[k + 3] >> 16)&0xFF)*wu3)*wv;
                                g += (((panoPixels[k] >> 8)&0xFF)*wu0 + ((panoPixels[k + 1] >> 8)&0xFF)*wu1 +
                                    ((panoPixels[k + 2] >> 8)&0xFF)*wu2 + ((panoPixels[k + 3] >> 8)&0xFF)*wu3)*wv;
                                b += ((panoPixels[k]&0xFF)*wu0 + (panoPixels[k + 1]&0xFF)*wu1 +
                                    (panoPixels[k + 2]&0xFF)*wu2 + (panoPixels[k + 3]&0xFF)*wu3)*wv;
                                k += panoWidth;
                            }
                            // Every weight is scaled by 2048 (2^11), so a column weight times a
                            // row weight is scaled by 2^22.
                            r >>= 22;
                            g >>= 22;
                            b >>= 22;
                            // The negative lobes of the kernel can push values below 0 or above
                            // 255, hence the clamps.
                            if (r > 255) {
                                r = 255;
                            }
                            if (r < 0) {
                                r = 0;
                            }
                            if (g > 255) {
                                g = 255;
                            }
                            if (g < 0) {
                                g = 0;
                            }
                            if (b > 255) {
                                b = 255;
                            }
                            if (b < 0) {
                                b = 0;
                            }
                            screenPixels[x] = (r<<16 | g<<8 | b);
                            u += du;
                            v += dv;
                        }
                        o0 += appletSize.width;
                        u00 += du0;
                        v00 += dv0;
                        u10 += du1;
                        v10 += dv1;
                    }
                } else if (hqLevel > 0) {

                    for (int y = 16; y != 0; y--)
                    {
                        int dv = (v10 - v00)>>4;
                        int du = (u10 - u00)>>4;
                        int u = u00 - 128;
                        int v = v00 - 128;
                        int cellRowEnd = o0 + 16;
                        for (int x = o0; x != cellRowEnd; x++) {

                            if (u >= wrapWidth) {
                                u -= wrapWidth;
                            } else if (u < 0) {
                                u += wrapWidth;
                            }
                            // Bilinear uses only the top 4 bits of each fraction. The four weights
                            // always sum to 256; e.g. uu=4, vv=8 give 96+32+96+32.
                            int uu = (u & 0x000000FF)>>4;   // 4 bit fraction
                            int vv = (v & 0x000000FF)>>4;   // 4 bit fraction
                            int k = (v>>8)*panoWidth + (u>>8);
                            int k0 = k + panoWidth;
                            int w00 = (16 - vv)*(16 - uu);
                            int w10 = (16 - vv)*uu;
                            int w01 = vv*(16 - uu);
                            int w11 = vv*uu;
                            // Red and blue are weighted together in one int. Each weighted sum is
                            // at most 255*256, so the two stay in separate 16-bit halves. After
                            // >>8 the mask drops the fraction bits and any sign extension from
                            // red. Green is done the same way on its own.
                            screenPixels[x] = ((((panoPixels[k] & 0x00FF00FF)*w00 + (panoPixels[k + 1] & 0x00FF00FF)*w10
                                + (panoPixels[k0] & 0x00FF00FF)*w01 + (panoPixels[k0 + 1] & 0x00FF00FF)*w11)>>8)&0x00FF00FF)
                                | ((((panoPixels[k] & 0x0000FF00)*w00 + (panoPixels[k + 1] & 0x0000FF00)*w10
                                + (panoPixels[k0] & 0x0000FF00)*w01 + (panoPixels[k0 + 1] & 0x0000FF00)*w11)>>8)&0x0000FF00);
                            u += du;
                            v += dv;
                        }
                        o0 += appletSize.width;
                        u00 += du0;
                        v00 += dv0;
                        u10 += du1;
                        v10 += dv1;
                    }

                } else {
                    // no wrapping needed if all corners lie inside the panorama
                    if (u11 < wrapWidth && u00 >= 0 && u01 < wrapWidth && u10 >= 0 &&
                        u10 < wrapWidth && u01 >= 0 && u00 < wrapWidth && u11 >= 0) {

                        // Positions interpolated between the four corners stay within their range,
                        // so this loop can skip the per-pixel wrap test.
                        for (int y = 16; y != 0; y--) {
                            int dv = (v10 - v00)>>4;
                            int du = (u10 - u00)>>4;
                            int u = u00;
                            int v = v00;
                            int cellRowEnd = o0 + 16;
                            for (int x = o0; x != cellRowEnd; x++) {
                                screenPixels[x] = panoPixels[(v>>8)*panoWidth + (u>>8)];
                                u += du;
                                v += dv;
                            }
                            o0 += appletSize.width;
                            u00 += du0;
                            v00 += dv0;
                            u10 += du1;
                            v10 += dv1;
                        }
                    } else {

                        for (int y = 16; y != 0; y--) {
                            int dv = (v10 - v00)>>4;
                            int du = (u10 - u00)>>4;
                            int u = u00;
                            int v = v00;
                            int cellRowEnd = o0 + 16;
                            for (int x = o0; x != cellRowEnd; x++) {
                                if (u >= wrapWidth) {
                                    u -= wrapWidth;
                                } else if (u < 0) {
                                    u += wrapWidth;
                                }
                                screenPixels[x] = panoPixels[(v>>8)*panoWidth + (u>>8)];
                                u += du;
                                v += dv;
                            }
                            o0 += appletSize.width;
                            u00 += du0;
                            v00 += dv0;
                            u10 += du1;
                            v10 += dv1;
                        }
                    }
                }
                // A mesh row holds gridCols+1 vertices, so after the last cell both indices step
                // once more to reach the next row's first vertex.
                c0++;
                r0++;
                cellStart += 16;
            }
            c0++;
            r0++;
            // Advances 16 screen rows to the next row of cells.
            rowStart += appletSize.width<<4;
        }

        // Restores the strip under the previous outline, draws the new one in red, then remembers
        // it for the next frame.
        if (showPanView) {
            if (!dirtyRect.isEmpty()) {
                updatePanView(true, dirtyRect);
            }
            updatePanView(false, panViewRect);
            dirtyRect.setBounds(panViewRect);
        }

        if (smooth && sharpenEnabled) {
            applySharpen();
        }

        // Full buffer updates are on, so this sends the whole screenPixels array to frameImage;
        // paint() then draws it.
        pixelSource.newPixels();
    }


    // sharpens the view with a 3x3 kernel, using three rolling rows of
    // fixed point accumulators per colour channel
    private void applySharpen() {
        // Three rows of accumulators per channel are used round-robin: row above, current row and
        // row below. Each value is scaled by 2^14.
        int[] hyr = new int[3*viewRect.width];
        int[] hyg = new int[3*viewRect.width];
        int[] hyb = new int[3*viewRect.width];

        int dstRow = viewOffset;        // where the sharpened pixels go
        int row0 = 0;
        int row1 = viewRect.width;
        int row2 = viewRect.width<<1;

        //run first row
        int k = viewOffset;
        int p0 = row0;
        int p1 = row1;
        int tmpInt = screenPixels[k];
        int red = (tmpInt>>16)&255;
        int green = (tmpInt>> 8)&255;
        int blue = tmpInt&255;
        // The first pixel has no neighbour above or to the left, so its centre weight is 6 (98304
        // = 6*16384). The rest of the first row lacks only the row above and uses 7 (114688 =
        // 7*16384).
        hyr[p0] = red*98304;
        hyg[p0] = green*98304;
        hyb[p0] = blue*98304;
        hyr[p0+1] = -(red<<14);
        hyg[p0+1] = -(green<<14);
        hyb[p0+1] = -(blue<<14);
        hyr[p1] = -(red<<14);
        hyg[p1] = -(green<<14);
        hyb[p1] = -(blue<<14);
        hyr[p1+1] = 0;
        hyg[p1+1] = 0;
        hyb[p1+1] = 0;

        p0++;
        p1++;
        k++;
        for (int i = viewRect.width-2; i !=0 ; i--)
        {
            tmpInt = screenPixels[k];
            red = (tmpInt>>16)&255;
            green = (tmpInt>> 8)&255;
            blue = tmpInt&255;
            hyr[p0-1] -= (red<<14);
            hyg[p0-1] -= (green<<14);
            hyb[p0-1] -= (blue<<14);
            hyr[p0] +=  (red*114688);
            hyg[p0] +=  (green*114688);
            hyb[p0] +=  (blue*114688);
            hyr[p0+1] -= (red<<14);
            hyg[p0+1] -= (green<<14);
            hyb[p0+1] -= (blue<<14);
            hyr[p1] -= (red<<14);
            hyg[p1] -= (green<<14);
            hyb[p1] -= (blue<<14);
            k++;
            p0++;
            p1++;
        }

        int srcRow = viewOffset + appletSize.width;
        for (int j = viewRect.height-2; j != 0; j--) {
            p0 = row0;
            p1 = row1;
            int p2 = row2;
            int src = srcRow;
            int dst = dstRow;
            tmpInt = screenPixels[src];
            red = (tmpInt>>16)&255;
            green = (tmpInt>> 8)&255;
            blue = tmpInt&255;
            hyr[p0] -= (red<<14);
            hyg[p0] -= (green<<14);
            hyb[p0] -= (blue<<14);

            hyr[p1] += (red*114688);
            hyg[p1] += (green*114688);
            hyb[p1] += (blue*114688);
            hyr[p1+1] -= (red<<14);
            hyg[p1+1] -= (green<<14);
            hyb[p1+1] -= (blue<<14);

            // The row below starts fresh here, overwriting values left from two rows back.
            hyr[p2] = -(red<<14);
            hyg[p2] = -(green<<14);
            hyb[p2] = -(blue<<14);
            hyr[p2+1] = 0;
            hyg[p2+1] = 0;
            hyb[p2+1] = 0;

            p0++;
            p1++;
            p2++;
            src++;
            for (int i = viewRect.width-2; i !=0 ; i--)
            {
                tmpInt = screenPixels[src];
                red = (tmpInt>>16)&255;
                green = (tmpInt>> 8)&255;
                blue = tmpInt&255;

                hyr[p0] -= (red<<14);
                hyg[p0] -= (green<<14);
                hyb[p0] -= (blue<<14);

                hyr[p1-1] -= (red<<14);
                hyg[p1-1] -= (green<<14);
                hyb[p1-1] -= (blue<<14);

                // The centre weight is 8 (1<<17 = 8*16384). Each of the four edge neighbours gets
                // -16384 in its own accumulator.
                hyr[p1] += (red<<17);
                hyg[p1] += (green<<17);
                hyb[p1] += (blue<<17);

                hyr[p1+1] -= (red<<14);
                hyg[p1+1] -= (green<<14);
                hyb[p1+1] -= (blue<<14);

                hyr[p2] -= (red<<14);
                hyg[p2] -= (green<<14);
                hyb[p2] -= (blue<<14);

                // Clears the next accumulator in the row below before it starts receiving
                // contributions.
                hyr[p2+1] = 0;
                hyg[p2+1] = 0;
                hyb[p2+1] = 0;

                // The accumulator one column left in the row above has now received all four
                // neighbours. >>16 divides by 4*16384, so 8 minus four 1s gives unit gain and a
                // flat area is unchanged.
                int outR = hyr[p0-1]>>16;
                int outG = hyg[p0-1]>>16;
                int outB = hyb[p0-1]>>16;

                if (outR>255)
                {
                    outR=255;
                }
                if (outR<0)
                {
                    outR=0;
                }
                if (outG>255)
                {
                    outG=255;
                }
                if (outG<0)
                {
                    outG=0;
                }
                if (outB>255)
                {
                    outB=255;
                }
                if (outB<0)
                {
                    outB=0;
                }

                // Output lags the input by one row, so writing over the row above never overwrites
                // a pixel still to be read.
                screenPixels[dst++] = (outR<<16 | outG<<8 | outB);

                p0++;
                p1++;
                p2++;
                src++;
            }

            srcRow += appletSize.width;
            dstRow += appletSize.width;
            // Rotates the rows so the finished row's storage becomes the new row below.
            int tmp = row0;
            row0 = row1;
            row1 = row2;
            row2 = tmp;
        }
    }
}
