/*
 * Uploads from a page that a local WebSite serves out of the test folder, pressing the applet's
 * windows as a user would, then checks the parts the site saved under uploads and the headers and
 * lengths it recorded. Each test waits for a visible sign of the end, a finish page or the site's
 * reply, before checking. sentAll compares the bytes received with the Content-Length the request
 * declared, so it fails when the precomputed length and the written body differ.
 */
package com.ixvano.appletfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;

/** Jobs 4 and 5: upload() from the page to the web site stand-in, with its windows. */
public class UploadTest {
    private final Pages pages;

    public UploadTest() throws Exception {
        pages = new Pages();
    }

    @After
    public void close() {
        pages.close();
    }

    private boolean sentAll() {
        // For example a Content-Length header of 5120 with 5120 body bytes received gives true,
        // and 5000 received gives false.
        return String.valueOf(pages.site.lastBodyLength).equals(pages.site.lastHeaders.getFirst("Content-Length"));
    }

    @Test
    public void uploadSendsFieldsFilesAndChecksums() throws Exception {
        File one = pages.write("files/one.txt", "first file");
        File two = pages.write("files/two.txt", "second file, longer");
        FileUpload applet = pages.serve(Pages.param("file1", one.getPath()) + Pages.param("file2", two.getPath())
                + Pages.param("includeMD5", "true") + Pages.param("finishurl", "done.html"), "");
        // addElement adds a form field of its own, sent as a part named title.
        applet.addElement("title", "Holiday");

        // The agent and cookie arguments become the User-Agent and Cookie headers checked below.
        applet.upload("upload", "TestAgent/1.0", "sid=7");
        Pages.press(Pages.window(UploadOptions.class), "Upload");
        Pages.waitFor("finish page", () -> pages.browser.shownDocuments.size() > 0);

        assertEquals("Holiday", new String(Pages.bytes(pages.upload("title"))));
        assertArrayEquals(Pages.bytes(one), Pages.bytes(pages.upload("FILE1")));
        assertArrayEquals(Pages.bytes(two), Pages.bytes(pages.upload("FILE2")));
        assertTrue(pages.upload("FILE_DIR").exists());
        // The expected MD5_2 value: the MD5 of the second file as 32 upper-case hex digits,
        // zero-padded by %032X.
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Pages.bytes(two))));
        assertEquals(md5, new String(Pages.bytes(pages.upload("MD5_2"))));
        assertEquals("sid=7", pages.site.lastHeaders.getFirst("Cookie"));
        assertEquals("TestAgent/1.0", pages.site.lastHeaders.getFirst("User-Agent"));
        assertTrue(sentAll());
        assertEquals(pages.site.lastReply, applet.getUploadResponse());
        // The finish URL is resolved against the site, gets a STATUS query holding the URL-encoded
        // reply, and opens in the same window.
        assertEquals("showDocument http://127.0.0.1:" + pages.site.getPort() + "/done.html?STATUS="
                + URLEncoder.encode(pages.site.lastReply, "UTF-8") + " _self", pages.browser.shownDocuments.get(0));
        assertEquals(2, applet.getUploadCount());
        assertEquals(100, applet.getUploadProgress());
    }

    /**
     * With directory set to the files folder, autoZip sends one zip whose entry names are relative
     * to it, one.txt and sub/two.txt with the platform's separator; no MD5 part goes with it
     * although includeMD5 is set.
     */
    private void zipUpload(String params) throws Exception {
        File one = pages.write("files/one.txt", "first file");
        File two = pages.write("files/sub/two.txt", "second file");
        FileUpload applet = pages.serve(Pages.param("autoZip", "true") + Pages.param("includeMD5", "true")
                + Pages.param("includeDate", "true") + Pages.param("directory", one.getParent()) + params, "");
        applet.addFile(one.getPath());
        applet.addFile(two.getPath());

        applet.upload("upload", null, null);
        Pages.press(Pages.window(UploadOptions.class), "Upload");
        Pages.waitFor("upload", () -> pages.site.lastReply != null);

        assertTrue(sentAll());
        assertFalse(pages.upload("MD5_1").exists());
        // Only numbered parts match FILE[0-9]+, so names such as FILE_DIR do not count.
        assertEquals(1, new File(pages.folder, "uploads").list((dir, name) -> name.matches("FILE[0-9]+")).length);
        Map<String, String> entries = new HashMap<String, String>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Pages.bytes(pages.upload("FILE1"))));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            entries.put(entry.getName(), new String(zip.readAllBytes()));
        assertEquals("first file", entries.get("one.txt"));
        assertEquals("second file", entries.get("sub" + File.separator + "two.txt"));
        assertTrue(applet.getAutoZip());
    }

    @Test
    public void zipSentAsCounted() throws Exception {
        zipUpload("");
    }

    @Test
    public void zipInTempFileSentAsCountedAndRemoved() throws Exception {
        // Counts the entries starting with aftmp in the parent of the working directory before the
        // upload, and waits until the count is back to that number afterwards.
        File home = new File(System.getProperty("user.dir")).getParentFile();
        int before = home.list((dir, name) -> name.startsWith("aftmp")).length;
        zipUpload(Pages.param("autoZipToTempFile", "true"));
        Pages.waitFor("temp folder removed", () -> home.list((dir, name) -> name.startsWith("aftmp")).length == before);
    }

    @Test
    public void relativeLongNameOnRuntimeVersionWithoutDots() throws Exception {
        // A relative name in the working directory, longer than one line of the progress window.
        File named = new File("a-file-name-longer-than-the-progress-window-line-can-hold.txt");
        Files.write(named.toPath(), "relative".getBytes());
        String version = System.getProperty("java.version");
        // A version with no dots, restored in finally so later tests see the real one.
        System.setProperty("java.version", "17");
        try {
            FileUpload applet = pages.serve("", "");
            assertTrue(applet.addFile(named.getPath()));
            applet.upload("upload", null, null);
            Pages.press(Pages.window(UploadOptions.class), "Upload");
            Pages.waitFor("upload", () -> pages.site.lastReply != null);
            assertEquals("relative", new String(Pages.bytes(pages.upload("FILE1"))));
        } finally {
            System.setProperty("java.version", version);
            named.delete();
        }
    }

    @Test
    public void cancelInProgressWindowEndsTheUpload() throws Exception {
        File big = new File(pages.folder, "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 2048L keeps the product in long: 2048 * 1024 * 1024 = 2,147,483,648 bytes, one more
            // than Integer.MAX_VALUE.
            file.setLength(2048L * 1024 * 1024);
        }
        FileUpload applet = pages.serve(Pages.param("file1", big.getPath()) + Pages.param("finishurl", "done.html"), "");

        applet.upload("upload", null, null);
        Pages.press(Pages.window(UploadOptions.class), "Upload");
        // Waiting for some progress makes the cancel come while the body is being sent.
        Pages.waitFor("progress", () -> applet.getUploadProgress() > 0);
        long start = System.currentTimeMillis();
        Pages.press(Pages.window(ProgressDialog.class), "Cancel");
        Pages.waitFor("finish page", () -> pages.browser.shownDocuments.size() > 0);

        // The cancel must take effect within ten seconds.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("showDocument http://127.0.0.1:" + pages.site.getPort() + "/done.html?STATUS=CANCELED _self",
                pages.browser.shownDocuments.get(0));
        // A cancel still sends a FILE_CANCELED part of 1, less than the whole file reaches the
        // site, and no error window opens.
        assertEquals("1", new String(Pages.bytes(pages.upload("FILE_CANCELED"))));
        assertTrue(pages.site.lastBodyLength < big.length());
        assertNull(Pages.showing(MessageDialog.class));
    }

    @Test
    public void fileOverErrorLimitIsNotSent() throws Exception {
        File one = pages.write("one.txt", "more than ten bytes");
        // errorLimit is 10 bytes and the file holds 19.
        FileUpload applet = pages.serve(Pages.param("file1", one.getPath()) + Pages.param("errorLimit", "10"), "");

        applet.upload("upload", null, null);
        MessageDialog error = (MessageDialog) Pages.window(MessageDialog.class);
        assertTrue(Pages.text(error).contains("This file is too large to be uploaded. Please select a file smaller than 10 bytes."));
        Pages.press(error, "OK");
        Pages.waitFor("error window closed", () -> Pages.showing(MessageDialog.class) == null);

        // After the error no confirmation opens and nothing reaches the site.
        assertNull(Pages.showing(UploadOptions.class));
        assertNull(pages.site.lastReply);

        // a file within the limit goes, also when its confirmation is answered as soon as it shows
        applet.clearFiles();
        // The text ten bytes. is exactly 10 bytes, equal to the limit, and is sent.
        applet.addFile(pages.write("two.txt", "ten bytes.").getPath());
        applet.upload("upload", null, null);
        // shown rather than window, so Upload is pressed without the half-second pause.
        Pages.press(Pages.shown(UploadOptions.class), "Upload");
        Pages.waitFor("upload", () -> pages.site.lastReply != null);
    }
}
