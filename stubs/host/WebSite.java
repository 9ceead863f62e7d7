package host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the web site that embeds the applet: an HTTP server on 127.0.0.1 only. GET serves
 * the files of a site folder (the page, the applet's images and language files); POST takes a
 * multipart/form-data upload, saves the body of each part as uploadFolder/&lt;part name&gt; (a
 * repeated name as name.2, name.3, ...) and answers with one short line made from what it saved.
 * Usage: WebSite port siteFolder uploadFolder
 */
public class WebSite {
    private final HttpServer server;
    private final File site;
    private final File uploads;

    /** The headers of the last POST, the bytes of its body that arrived, and the reply. */
    public volatile Headers lastHeaders;
    public volatile int lastBodyLength;
    public volatile String lastReply;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    }

    /** Starts the site on the port (0: a free one). */
    public static WebSite start(int port, File site, File uploads) throws IOException {
        return new WebSite(port, site, uploads);
    }

    private WebSite(int port, File site, File uploads) throws IOException {
        this.site = site;
        this.uploads = uploads;
        uploads.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("WebSite on http://127.0.0.1:" + getPort() + "/ serving " + site);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST"))
                post(exchange);
            else
                get(exchange);
        } finally {
            exchange.close();
        }
    }

    private void get(HttpExchange exchange) throws IOException {
        File file = new File(site, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    private void post(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange.getRequestBody());
        Headers headers = exchange.getRequestHeaders();
        String type = headers.getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        int parts = 0;
        long bytes = 0;
        Set<String> saved = new HashSet<String>();

        // Each part follows a delimiter line; its headers end at an empty line, its body at CRLF
        // and the next delimiter (or at the end of a body that was cut short).
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int at = indexOf(body, delimiter, 0);
        while (at != -1 && !startsWith(body, at + delimiter.length, "--")) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), at);
            if (headersEnd == -1)
                break;
            String partHeaders = new String(body, at, headersEnd - at, "ISO-8859-1");
            int next = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), headersEnd + 4);
            int end = next == -1 ? body.length : next;
            String name = partHeaders.replaceFirst("(?s).*; name=\"([^\"]*)\".*", "$1");
            String fileName = new File(name).getName();
            for (int n = 2; !saved.add(fileName); n++)
                fileName = new File(name).getName() + "." + n;
            try (OutputStream out = new FileOutputStream(new File(uploads, fileName))) {
                out.write(body, headersEnd + 4, end - headersEnd - 4);
            }
            parts++;
            bytes += end - headersEnd - 4;
            at = next == -1 ? -1 : next + 2;
        }

        String reply = parts + " parts, " + bytes + " bytes";
        lastHeaders = headers;
        lastBodyLength = body.length;
        lastReply = reply;
        System.out.println("POST " + exchange.getRequestURI() + ": " + body.length + " of "
                + headers.getFirst("Content-Length") + " bytes, Cookie: " + headers.getFirst("Cookie")
                + ", User-Agent: " + headers.getFirst("User-Agent") + " -> " + reply);
        byte[] data = reply.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    /** The body as far as it arrived: a cancelled upload ends before its Content-Length. */
    private static byte[] readBody(InputStream in) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1)
                body.write(buffer, 0, count);
        } catch (IOException ex) {
            System.out.println("POST body cut short: " + ex);
        }
        return body.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (startsWith(data, i, pattern))
                return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int at, byte[] pattern) {
        if (at < 0 || at + pattern.length > data.length)
            return false;
        for (int j = 0; j < pattern.length; j++) {
            if (data[at + j] != pattern[j])
                return false;
        }
        return true;
    }

    private static boolean startsWith(byte[] data, int at, String text) {
        return startsWith(data, at, text.getBytes());
    }
}
