package com.ixvano.appletfile;

import host.Browser;
import host.WebSite;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** A page in a folder of its own, opened by the browser stand-in as a person's browser would. */
class Pages {
    final File folder;
    WebSite site;
    Browser browser;

    Pages() throws IOException {
        // Each test gets a fresh folder, deleted with everything in it by close().
        folder = Files.createTempDirectory("appletfile").toFile();
    }

    File write(String name, String text) throws IOException {
        File file = new File(folder, name);
        // Makes any subfolders in the name, such as files/sub.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // One byte per character, so file sizes equal text lengths, as FileListTest's 11 bytes
            // expect.
            out.write(text.getBytes("ISO-8859-1"));
        }
        return file;
    }

    /** Writes page.html with the params and the extra HTML, and opens it from disk. */
    FileUpload open(String params, String html) throws Exception {
        write("page.html", page(params, html));
        browser = Browser.open(new File(folder, "page.html").getPath());
        return (FileUpload) browser.applet;
    }

    /** Serves the folder through the web site stand-in and opens page.html from it. */
    FileUpload serve(String params, String html) throws Exception {
        write("page.html", page(params, html));
        // Port 0 has the system pick a free port. Uploaded fields are saved under uploads.
        site = WebSite.start(0, folder, new File(folder, "uploads"));
        browser = Browser.open("http://127.0.0.1:" + site.getPort() + "/page.html");
        return (FileUpload) browser.applet;
    }

    private static String page(String params, String html) {
        return "<html><body><applet code=\"com.ixvano.appletfile.FileUpload.class\" width=\"400\" height=\"160\">"
                + params + "</applet>" + html + "</body></html>";
    }

    static String param(String name, String value) {
        return "<param name=\"" + name + "\" value=\"" + value + "\">";
    }

    /** Waits up to twenty seconds for the condition. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 tries at 100 ms is twenty seconds. The condition is checked once more after the
        // loop, so a last-moment change still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        if (!condition.getAsBoolean())
            throw new AssertionError("no " + what);
    }

    static Frame showing(Class<?> type) {
        for (Frame frame : Frame.getFrames()) {
            if (type.isInstance(frame) && frame.isShowing())
                return frame;
        }
        return null;
    }

    /** The window of that class once it shows, and a moment later, as a person sees it. */
    static Frame window(Class<?> type) throws InterruptedException {
        shown(type);
        // The half-second pause lets the window finish laying out before its buttons are looked
        // up.
        Thread.sleep(500);
        return showing(type);
    }

    /** The window of that class as soon as it shows, for a click that comes at once. */
    static Frame shown(Class<?> type) throws InterruptedException {
        waitFor(type.getSimpleName() + " window", () -> showing(type) != null);
        return showing(type);
    }

    /** Clicks the window's button with that label: mouse down and up, which fire its action event. */
    static void press(Container window, String label) throws Exception {
        DialogButton button = button(window, label);
        // Runs on the event thread and waits, so the button's action has run when press returns.
        EventQueue.invokeAndWait(() -> {
            // The button acts on the mouse going down and then up, so both events are sent.
            button.handleEvent(new Event(button, Event.MOUSE_DOWN, null));
            button.handleEvent(new Event(button, Event.MOUSE_UP, null));
        });
    }

    /** The value of an object's private field, as a test reads a window's parts. */
    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only in the object's own class. A field declared in a superclass
        // throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static DialogButton button(Container container, String label) throws Exception {
        for (Component c : container.getComponents()) {
            if (c instanceof DialogButton && label.equals(field(c, "label")))
                return (DialogButton) c;
            // Searches nested containers depth first and returns the first match.
            if (c instanceof Container && button((Container) c, label) != null)
                return button((Container) c, label);
        }
        return null;
    }

    /** The text of the window's labels, a line each. */
    static String text(Container container) {
        String text = "";
        for (Component c : container.getComponents()) {
            if (c instanceof Label)
                text += ((Label) c).getText() + "\n";
            else if (c instanceof Container)
                text += text((Container) c);
        }
        return text;
    }

    File upload(String name) {
        // Without a served site, uploads are looked for in the folder itself.
        return new File(site == null ? folder : new File(folder, "uploads"), name);
    }

    void close() {
        // The browser closes first, then the site stops, and only then is the folder deleted.
        if (browser != null)
            browser.close();
        if (site != null)
            site.stop();
        delete(folder);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        file.delete();
    }
}
