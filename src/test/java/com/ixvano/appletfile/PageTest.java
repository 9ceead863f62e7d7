/*
 * Opens pages with the applet through Pages and checks how it works with the page: a form
 * submitted through the browser's submit command, language files accepted only when their
 * Signature fits, the evaluation marks, the sandbox and an unreachable server. What the applet
 * writes into the page reaches System.out, so tests that look for document.write swap System.out
 * for a buffer and restore it in finally. Browser.sandbox is a static switch, which close resets
 * after each test.
 */
package com.ixvano.appletfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Browser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Jobs 6, 8, 9 and 10: the page's form, language files, the sandbox and the evaluation marking. */
public class PageTest {
    private final Pages pages;

    public PageTest() throws Exception {
        pages = new Pages();
    }

    @After
    public void close() {
        pages.close();
        // Resetting it keeps a sandbox test from leaking into the next one.
        Browser.sandbox(false);
    }

    @Test
    public void submitSendsTheFormAndWritesTheReplyIntoThePage() throws Exception {
        File listed = pages.write("listed.txt", "from the list");
        File chosen = pages.write("chosen.txt", "from the form");
        // The form holds a text field, a checked and an unchecked checkbox, a single and a
        // multiple select, and a file input.
        FileUpload applet = pages.serve(Pages.param("file1", listed.getPath()) + Pages.param("noConfirm", "true"),
                "<form action=\"upload\"><input type=\"text\" name=\"comment\" value=\"Hello\">"
                + "<input type=\"checkbox\" name=\"yes\" value=\"on\" checked><input type=\"checkbox\" name=\"no\" value=\"on\">"
                + "<select name=\"one\"><option value=\"a\">A</option><option value=\"b\" selected>B</option></select>"
                + "<select name=\"many\" multiple><option value=\"x\" selected>X</option><option value=\"y\">Y</option>"
                + "<option value=\"z\" selected>Z</option></select>"
                + "<input type=\"file\" name=\"doc\" value=\"" + chosen.getPath() + "\"></form>");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes each write land in the buffer at once, which the waitFor below polls.
        System.setOut(new PrintStream(page, true));
        try {
            assertEquals(Boolean.FALSE, pages.browser.command("submit"));
            Pages.press(Pages.window(UploadOptions.class), "Upload");
            Pages.waitFor("reply in the page", () -> page.toString().contains("document.write("));
        } finally {
            System.setOut(out);
        }

        assertEquals("Hello", new String(Pages.bytes(pages.upload("comment"))));
        assertEquals("on", new String(Pages.bytes(pages.upload("yes"))));
        assertFalse(pages.upload("no").exists());
        assertEquals("b", new String(Pages.bytes(pages.upload("one"))));
        assertEquals("x", new String(Pages.bytes(pages.upload("many"))));
        // The second value of the multiple select is saved as many.2.
        assertEquals("z", new String(Pages.bytes(pages.upload("many.2"))));
        assertArrayEquals(Pages.bytes(chosen), Pages.bytes(pages.upload("FILE1")));
        // The form's file input is sent as FILE1 and the listed file follows as FILE2.
        assertArrayEquals(Pages.bytes(listed), Pages.bytes(pages.upload("FILE2")));
        // The site's reply is written into the page inside document.write quotes.
        assertTrue(page.toString().contains("document.write('" + pages.site.lastReply + "')"));
        assertEquals(pages.site.lastReply, applet.getUploadResponse());
    }

    /** A language file with the keys that loadLanguageFile signs, and AddLabel. */
    private void language(String name, String upload, String signedUpload) throws Exception {
        String[][] keys = {{"ConfirmDownloadMessage", "Telecharger?"}, {"ConfirmUploadMessage", "Envoyer vers %1?"},
                {"OkayLabel", "OK"}, {"CancelLabel", "Annuler"}, {"UploadLabel", signedUpload}, {"YesLabel", "Oui"},
                {"NoLabel", "Non"}, {"SaveAllLabel", "Tout"}, {"SaveAllToLabel", "Tout vers"},
                {"SaveAsLabel", "Sous"}, {"YesToAllLabel", "Oui a tout"}};
        Checksum checksum = new Checksum();
        checksum.reset();
        // With ISO-8859-1 each character is one byte, so the string length is the byte count.
        checksum.update(name.getBytes("ISO-8859-1"), 0, name.length());
        String text = "AddLabel=Ajouter...\n";
        for (String[] key : keys) {
            checksum.update(key[1].getBytes("ISO-8859-1"), 0, key[1].length());
            text += key[0] + "=" + (key[0].equals("UploadLabel") ? upload : key[1]) + "\n";
        }
        pages.write("lang" + name + ".props", text + "Signature=" + checksum.digest() + "\n");
    }

    @Test
    public void signedLanguageFileAppliesAndTamperedOneDoesNot() throws Exception {
        // fr is signed over the text it holds; de is signed over Hochladen while it holds
        // Hochladen!, so its signature does not fit.
        language("fr", "Envoyer", "Envoyer");
        language("de", "Hochladen!", "Hochladen");
        FileUpload applet = pages.open(Pages.param("language", "fr"), "");
        assertNotNull(Pages.button(applet, "Ajouter..."));
        pages.browser.close();

        applet = pages.open(Pages.param("language", "de"), "");
        assertNotNull(Pages.button(applet, "Add..."));
        // With the signature not fitting, the whole file is ignored, AddLabel included, and the
        // English labels remain.
        assertNull(Pages.button(applet, "Ajouter..."));
    }

    @Test
    public void evaluationCopyIsMarked() throws Exception {
        File one = pages.write("one.txt", "one");
        FileUpload applet = pages.serve(Pages.param("file1", one.getPath()), "");
        assertTrue(applet.getBrowseTitle().endsWith(" (For evaluation only)"));
        assertEquals("Upload Progress (For evaluation only)",
                ((ProgressDialog) Pages.field(applet, "progressDialog")).getTitle());

        applet.upload("upload", null, null);
        UploadOptions confirm = (UploadOptions) Pages.window(UploadOptions.class);
        // The licence line is a button that opens a page in the same window while the confirmation
        // stays open.
        Pages.press(confirm, "Licensed for evaluation purposes only. See http://www.vendor.example for details.");
        assertEquals("showDocument http://www.vendor.example/appletfile/ _self", pages.browser.shownDocuments.get(0));
        assertTrue(confirm.isShowing());
        Pages.press(confirm, "Cancel");
        Pages.waitFor("confirmation closed", () -> !confirm.isShowing());
        // Cancel sends nothing to the site.
        assertNull(pages.site.lastReply);
    }

    @Test
    public void sandboxGoesToAlternateUrlOrReportsNoPermission() throws Exception {
        Browser.sandbox(true);
        // Under the sandbox the alternateurl, taken relative to the page, is shown in the page's
        // own window.
        pages.open(Pages.param("alternateurl", "plain.html"), "");
        assertEquals("showDocument " + new File(pages.folder, "plain.html").toURI().toURL() + " _self",
                pages.browser.shownDocuments.get(0));
        pages.browser.close();

        pages.open("", "");
        // Without alternateurl the applet reports missing permissions in a message window.
        MessageDialog error = (MessageDialog) Pages.window(MessageDialog.class);
        assertTrue(Pages.text(error).contains("File transfer is not possible due to insufficient permissions"));
        Pages.press(error, "OK");
        pages.browser.applet.destroy();
    }

    @Test
    public void untypedFileFieldCountsWhenEmpty() throws Exception {
        File chosen = pages.write("chosen.txt", "from the form");
        FileUpload applet = pages.serve("", "<form action=\"upload\"><input name=\"FILE1\" value=\"\">"
                + "<input name=\"FILE2\" value=\"" + chosen.getPath() + "\"></form>");
        Map<String, Object> form = pages.browser.form();
        for (Object element : (List<?>) form.get("elements"))
            ((Map<?, ?>) element).remove("type");

        applet.submit(null, form, true);
        Pages.waitFor("upload", () -> pages.site.lastReply != null);
        // The file named by the second field arrives as FILE1.
        assertArrayEquals(Pages.bytes(chosen), Pages.bytes(pages.upload("FILE1")));
    }

    @Test
    public void submitToServerThatIsDownLeavesThePage() throws Exception {
        pages.serve("", "<form action=\"upload\"><input type=\"text\" name=\"comment\" value=\"Hello\"></form>");
        // Stopping the site first makes the connection fail.
        pages.site.stop();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(page, true));
        try {
            pages.browser.command("submit");
            MessageDialog error = (MessageDialog) Pages.window(MessageDialog.class);
            assertTrue(Pages.text(error).contains("Error connecting to server."));
            Pages.press(error, "OK");
        } finally {
            System.setOut(out);
        }
        // After the failed connection nothing is written into the page.
        assertFalse(page.toString().contains("document.write("));
    }
}
