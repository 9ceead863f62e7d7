package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stand-in for a web browser with its Java plug-in. It loads a page, runs the page's first
 * applet in a frame (parameters, document and code base, init() and start()), and takes typed
 * commands on standard input in place of the page's script:
 * "NAME ARG..." calls the applet's public method of that name, and "submit" hands it the page's
 * first form the way Internet Explorer's COM bridge did (see the com.ms.com stand-ins).
 * Usage: Browser [--sandbox] page-url-or-file
 */
public class Browser implements AppletStub, AppletContext {
    private final URL documentBase;
    private final URL codeBase;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Document page;
    private final Frame frame;
    public final Applet applet;
    /** Each document shown, as printed: "showDocument url target". */
    public final Vector<String> shownDocuments = new Vector<String>();

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--sandbox"))
            sandbox(true);
        Browser browser = open(args[args.length - 1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (line.trim().length() > 0)
                    System.out.println(browser.command(line));
            } catch (Exception ex) {
                System.out.println(ex.getCause() != null ? ex.getCause() : ex);
            }
        }
        browser.close();
        System.exit(0);
    }

    /**
     * With on, the browser's sandbox: reading the root folder is refused, as it was for an applet
     * that the user did not trust. With off, no security manager.
     */
    public static void sandbox(boolean on) {
        System.setSecurityManager(!on ? null : new SecurityManager() {
            public void checkPermission(java.security.Permission permission) {
                if (permission instanceof java.io.FilePermission && permission.getName().equals(File.separator))
                    throw new SecurityException("the sandbox refuses to read " + File.separator);
            }
        });
    }

    /** Opens the page (an http: URL or a file path) and starts its first applet. */
    public static Browser open(String page) throws Exception {
        return new Browser(page.startsWith("http:") ? new URL(page) : new File(page).toURI().toURL());
    }

    private Browser(URL url) throws Exception {
        documentBase = url;
        try (InputStream in = url.openStream()) {
            page = Jsoup.parse(in, null, url.toString());
        }
        Element tag = page.selectFirst("applet");
        codeBase = new URL(url, tag.hasAttr("codebase") ? tag.attr("codebase") : ".");
        for (Element param : tag.select("param"))
            parameters.put(param.attr("name").toLowerCase(), param.attr("value"));

        applet = (Applet) Class.forName(tag.attr("code").replaceFirst("\\.class$", ""))
                .getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(page.title());
        frame.add("Center", applet);
        frame.addNotify();
        frame.setSize(Integer.parseInt(tag.attr("width")) + frame.getInsets().left + frame.getInsets().right,
                Integer.parseInt(tag.attr("height")) + frame.getInsets().top + frame.getInsets().bottom);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
        applet.init();
        applet.start();
        frame.setVisible(true);
        frame.validate();
    }

    /** Runs one typed command and gives what the call returned. */
    public Object command(String line) throws Exception {
        List<String> words = new ArrayList<String>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find())
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        String name = words.remove(0);
        if (name.equals("submit"))
            return applet.getClass().getMethod("submit", Object.class, Object.class, boolean.class)
                    .invoke(applet, null, form(), true);

        for (Method method : applet.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != words.size())
                continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words.get(i);
                args[i] = types[i] == int.class ? Integer.valueOf(word)
                        : types[i] == long.class ? Long.valueOf(word)
                        : types[i] == boolean.class ? Boolean.valueOf(word) : (Object) word;
            }
            Object result = method.invoke(applet, args);
            return method.getReturnType() == void.class ? "(done)" : result;
        }
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments");
    }

    /** The page's first form as the property bags that the Dispatch stand-in reads. */
    public Map<String, Object> form() throws Exception {
        Element tag = page.selectFirst("form");
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("action", new URL(documentBase, tag.attr("action")).toString());
        form.put("document", Collections.singletonMap("cookie", ""));
        List<Object> elements = new ArrayList<Object>();
        for (Element field : tag.select("input, select, textarea")) {
            Map<String, Object> element = new HashMap<String, Object>();
            String type = field.tagName().equals("input") ? field.attr("type").toLowerCase() : field.tagName();
            element.put("name", field.attr("name"));
            element.put("value", field.tagName().equals("textarea") ? field.wholeText() : field.attr("value"));
            if (type.equals("checkbox") || type.equals("radio"))
                element.put("checked", Boolean.valueOf(field.hasAttr("checked")));
            if (type.equals("select")) {
                type = field.hasAttr("multiple") ? "select-multiple" : "select-one";
                List<Object> options = new ArrayList<Object>();
                for (Element option : field.select("option")) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("value", option.hasAttr("value") ? option.attr("value") : option.text());
                    item.put("text", option.text());
                    item.put("selected", Boolean.valueOf(option.hasAttr("selected")));
                    options.add(item);
                }
                // A single select with nothing marked selects its first option.
                if (type.equals("select-one") && field.select("option[selected]").isEmpty() && !options.isEmpty())
                    ((Map<String, Object>) options.get(0)).put("selected", Boolean.TRUE);
                element.put("options", options);
            }
            element.put("type", type.length() == 0 ? "text" : type);
            elements.add(element);
        }
        form.put("elements", elements);
        return form;
    }

    /** Leaves the page: stop(), destroy(), and the frame closes. */
    public void close() {
        try {
            applet.stop();
            applet.destroy();
        } catch (RuntimeException ex) {
            // as the plug-in did, an applet's failure to stop is reported and the page closes
            ex.printStackTrace();
        }
        frame.dispose();
    }

    // AppletStub

    public boolean isActive() {
        // Always true here, while a plug-in gives false before start() and after stop().
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Ignored here, while a plug-in resizes the applet's area.
     */
    public void appletResize(int width, int height) {
    }

    // AppletContext

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    /**
     * Only recorded and printed here; no page is loaded.
     */
    public void showDocument(URL url, String target) {
        String line = "showDocument " + url + " " + target;
        shownDocuments.addElement(line);
        System.out.println(line);
    }

    public AudioClip getAudioClip(URL url) {
        // Always null here, while a plug-in loads the clip.
        return null;
    }

    public Applet getApplet(String name) {
        // Any name gives the one applet here, while a plug-in gives null for a name not on the
        // page.
        return applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    /**
     * Ignored here, while a browser shows the text in its status bar.
     */
    public void showStatus(String status) {
    }

    /**
     * Streams are not kept here: getStream gives null and there are no keys, unlike a plug-in.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyIterator();
    }
}
