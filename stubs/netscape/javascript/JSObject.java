package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for LiveConnect's JSObject: the window of the page that holds an applet. A script that
 * the applet runs in the page is printed on standard output, so that it can be seen.
 */
public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println(script);
        // Unlike LiveConnect, gives no result.
        return null;
    }
}
