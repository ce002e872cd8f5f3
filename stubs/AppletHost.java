// AppletHost.java stands in for the web browser's applet runtime, which can't be had here
//      - reads the page's <applet> and <param> tags and opens the applet in a Frame
//      - calls init(), start(), stop() and destroy() as browsers did
//      - prints showStatus messages on standard output in place of the status bar
//      - each line on standard input, "name arg...", calls the applet's public method
//        of that name, as the page's script did
// usage: java -cp target/classes AppletHost example/index.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost extends Frame implements AppletStub, AppletContext {

    private static final Pattern TAG = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    public final Applet applet;
    private final URL page;
    private final Map<String, String> parameters = new HashMap<>();   // names in lower case
    private boolean active = false;

    /**
    * opens the page's applet: the host is shown, the applet inited, made visible and started
    */
    public AppletHost(URL page) throws Exception {
        super(page.toString());
        this.page = page;
        String html = new String(Files.readAllBytes(Paths.get(page.toURI())), StandardCharsets.UTF_8);
        Map<String, String> tag = null;
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            Map<String, String> attributes = attributes(m.group(2));
            if (m.group(1).equalsIgnoreCase("applet")) {
                tag = attributes;
            } else if (attributes.containsKey("name")) {
                parameters.put(attributes.get("name").toLowerCase(), attributes.get("value"));
            }
        }
        if (tag == null) {
            throw new IllegalArgumentException("no <applet> tag in " + page);
        }
        int width = Integer.parseInt(tag.get("width"));
        int height = Integer.parseInt(tag.get("height"));
        applet = (Applet) Class.forName(tag.get("code").replaceAll("\\.class$", ""))
            .getDeclaredConstructor().newInstance();
        applet.setStub(this);

        setLayout(null);
        setResizable(false);
        applet.setVisible(false);
        add(applet);
        addNotify();
        Insets in = getInsets();
        setSize(width + in.left + in.right, height + in.top + in.bottom);
        applet.setBounds(in.left, in.top, width, height);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
            public void windowIconified(WindowEvent e) {
                stopApplet();
            }
            public void windowDeiconified(WindowEvent e) {
                startApplet();
            }
        });
        setVisible(true);
        applet.init();
        applet.setVisible(true);
        startApplet();
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attributes.put(m.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    public void startApplet() {
        active = true;
        applet.start();
    }

    public void stopApplet() {
        active = false;
        applet.stop();
    }

    /**
    * the browser leaves the page: stop(), destroy() and the window goes
    */
    public void close() {
        stopApplet();
        applet.destroy();
        dispose();
    }

    /**
    * the page script's call: "name arg..." calls the public method of that name and
    * number of arguments; words become String or float parameters
    */
    public Object call(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        for (Method method : applet.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(words[0]) && types.length == words.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == float.class ? (Object) Float.valueOf(words[i + 1]) : words[i + 1];
                }
                return method.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException(line);
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost(new File(args[0]).getAbsoluteFile().toURI().toURL());
        host.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                Object result = host.call(line);
                if (result != null) {
                    System.out.println(result);
                }
            } catch (Exception e) {
                System.err.println(line + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        try {
            return new URL(page, ".");
        } catch (Exception e) {
            return page;
        }
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
