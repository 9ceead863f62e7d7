package com.ixvano.appletfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTP POST of an upload. The constructor connects and writes the request line and headers;
 * UploadRequest then writes the multipart body through write(). close() ends the request, and
 * read() gives the bytes of the reply's body.
 */
public class UploadConnection extends OutputStream {
    private Socket socket;
    private OutputStream output;
    private InputStream input;
    private boolean headersRead = false;

    public UploadConnection(String userAgent, String authorization, String protocol,
                            String host, int port, String file, String cookie,
                            String boundary, long contentLength, int timeoutMillis)
            throws IOException {
        boolean secure = protocol.equalsIgnoreCase("https");

        // A port of -1 means none was given, so the scheme's default is used: 443 for https, 80
        // otherwise.
        if (port == -1)
            port = secure ? 443 : 80;

        socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        // The same timeout bounds every later read of the reply, so a server that stops answering
        // ends the read with a SocketTimeoutException instead of blocking forever.
        socket.setSoTimeout(timeoutMillis);

        output = new BufferedOutputStream(socket.getOutputStream());
        input = new BufferedInputStream(socket.getInputStream());

        // An empty path becomes "/" because the request line needs one. HTTP/1.0 has the server
        // close after its reply, so the end of the stream is the end of the body.
        String headers = "POST " + (file.length() == 0 ? "/" : file) + " HTTP/1.0\r\n"
                + "Host: " + host + "\r\n";

        if (userAgent != null)
            headers += "User-Agent: " + userAgent + "\r\n";
        if (authorization != null)
            headers += "Authorization: " + authorization + "\r\n";
        if (cookie != null && cookie.length() > 0)
            headers += "Cookie: " + cookie + "\r\n";

        // Content-Length must equal the body UploadRequest writes, byte for byte. The blank line
        // ends the headers.
        headers += "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n"
                + "Content-Length: " + contentLength + "\r\n\r\n";
        // ISO-8859-1 turns each character below 256 into exactly one byte.
        output.write(headers.getBytes("ISO-8859-1"));
    }

    public void write(int b) throws IOException {
        output.write(b);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        output.write(buffer, offset, length);
    }

    public void flush() throws IOException {
        output.flush();
    }

    /** Ends the request, so that the server sees the end of the body even when it is cut short. */
    public void close() throws IOException {
        output.flush();
        // Half-closing sends the end of the body but keeps the input open for the reply. Closing
        // the output stream would close the whole socket.
        socket.shutdownOutput();
    }

    /** Reads the reply's body, the status line and headers skipped; 0 at its end. */
    public int read(byte[] buffer) throws IOException {
        if (!headersRead) {
            String line;

            // Skips the status line and headers up to the first empty line, or up to the end of
            // the stream if none comes.
            do {
                line = readLine();
            } while (line != null && line.length() > 0);

            headersRead = true;
        }

        int count = input.read(buffer);

        // The end of the stream is reported as 0, not -1.
        return count == -1 ? 0 : count;
    }

    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;

        // Lines end at '\n' and every '\r' is dropped, so CRLF and bare LF endings both work.
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.append((char) c);
        }

        // Null only when the stream ends before any byte of a line. A last line without '\n' is
        // still returned.
        return (c == -1 && line.length() == 0) ? null : line.toString();
    }

    public void closeInput() throws IOException {
        input.close();
    }

    public void disconnect() throws IOException {
        socket.close();
    }
}
