/*
 * Calls the applet's public list methods as a page script would, on a list preloaded from two file
 * params, and checks numbering, sizes, dates, the changed flag, pattern adds and clearing.
 */
package com.ixvano.appletfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Job 3: the page keeps the applet's file list through its public methods. */
public class FileListTest {
    private final Pages pages;

    public FileListTest() throws Exception {
        pages = new Pages();
    }

    @After
    public void close() {
        pages.close();
    }

    @Test
    public void thePageKeepsTheList() throws Exception {
        File one = pages.write("files/one.txt", "first");
        File two = pages.write("files/two.dat", "second file");
        pages.write("files/sub/three.txt", "third");
        FileUpload applet = pages.open(Pages.param("file1", one.getPath()) + Pages.param("file2", two.getPath()), "");

        assertEquals(2, applet.getFileCount());
        assertEquals(one.getPath(), applet.getFile(1));
        // 11 is the byte length of the text second file.
        assertEquals(11L, applet.getFileSize(2));
        assertEquals(applet.formatDate(two), applet.getFileDate(2));
        assertNull(applet.getFile(3));
        // Preloading from params does not count as a change.
        assertFalse(applet.hasChanged());

        applet.removeFile(1);
        assertEquals(two.getPath(), applet.getFile(1));
        assertTrue(applet.hasChanged());
        // Reading the flag clears it: true after the removal, false on the next call.
        assertFalse(applet.hasChanged());

        // A link to a file that does not exist, which the recursive scan has to pass over.
        Files.createSymbolicLink(new File(pages.folder, "files/gone").toPath(), new File(pages.folder, "missing").toPath());
        assertEquals(2, applet.addFiles(one.getParent(), "*.txt", true));
        assertEquals(3, applet.getFileCount());
        // two.dat is already listed, so although the call reports 1 the count stays 3, as checked
        // below.
        assertEquals(1, applet.addFiles(one.getParent(), "two.dat", false));
        assertEquals(one.getParent(), applet.getDirectory());
        assertFalse(applet.addFile(new File(pages.folder, "missing.txt").getPath()));
        assertEquals(3, applet.getFileCount());

        applet.clearFiles();
        assertEquals(0, applet.getFileCount());
    }
}
