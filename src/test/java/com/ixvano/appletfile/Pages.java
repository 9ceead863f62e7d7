package com.ixvano.appletfile;

import host.Browser;
import host.WebSite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** A page in a folder of its own, opened by the browser stand-in as a person's browser would. */
class Pages {
    final File folder;
    WebSite site;
    Browser browser;

    Pages() throws IOException {
        folder = Files.createTempDirectory("appletfile").toFile();
    }

    File write(String name, String text) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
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

    void close() {
        if (browser != null)
            browser.close();
        if (site != null)
            site.stop();
    }
}
