/*
 * Drives the applet's file chooser with AWT events on the event queue, after Pages writes a folder
 * with one.txt, two.dat and sub/three.txt and opens a page on it. Each test calls openChooser
 * first, because it sets dir, applet and chooser, which names, click, act and lookIn then read
 * through Pages.field by the chooser's private field names.
 */
package com.ixvano.appletfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.TextField;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 and 2: Add... opens the file chooser, whose choices join the list. */
public class ChooserTest {
    private final Pages pages;
    private File dir;
    private FileUpload applet;
    private AppletFileDialog chooser;

    public ChooserTest() throws Exception {
        pages = new Pages();
    }

    @After
    public void close() {
        pages.close();
    }

    /** A page whose directory holds one.txt, two.dat and sub/three.txt, and its chooser opened by Add.... */
    private void openChooser() throws Exception {
        dir = pages.write("files/one.txt", "1").getParentFile();
        pages.write("files/two.dat", "2");
        pages.write("files/sub/three.txt", "3");
        // The directory param is where the chooser starts, as the first assertion of
        // addedFileJoinsTheList shows.
        applet = pages.open(Pages.param("directory", dir.getPath()), "");
        Pages.press(applet, "Add...");
        chooser = (AppletFileDialog) Pages.window(AppletFileDialog.class);
    }

    private String[] names() throws Exception {
        ItemList list = ((ListPanel) Pages.field(chooser, "fileTable")).list;
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.getItem(i).getLabel(0);
        return names;
    }

    /** Clicks the chooser's row of that name, as often as given. */
    private void click(String name, int clicks) throws Exception {
        ItemList list = ((ListPanel) Pages.field(chooser, "fileTable")).list;
        // Aims two pixels below the top of the row: for the row at index 1 with a row height of
        // 16, y is 1 * 16 + 2 = 18. The name has to be listed, since indexOf gives -1 otherwise.
        int y = Arrays.asList(names()).indexOf(name) * (Integer) Pages.field(list, "rowHeight") + 2;
        for (int click = 1; click <= clicks; click++) {
            Event event = new Event(list, System.currentTimeMillis(), Event.MOUSE_DOWN, 5, y, 0, 0);
            // The count rises with each event, so with two clicks the second reads as a
            // double-click, which opens a folder.
            event.clickCount = click;
            // invokeAndWait returns only after the list has handled the event on the AWT thread,
            // so the next assertion sees the result.
            EventQueue.invokeAndWait(() -> list.handleEvent(event));
        }
    }

    private void act(Object target) throws Exception {
        // Posts an action event to a component, as pressing it would; used for the up and set
        // buttons, which are reached by field rather than by label.
        EventQueue.invokeAndWait(() -> ((java.awt.Component) target).postEvent(new Event(target, Event.ACTION_EVENT, null)));
    }

    private String lookIn() throws Exception {
        return ((TextField) Pages.field(chooser, "pathField")).getText();
    }

    @Test
    public void addedFileJoinsTheList() throws Exception {
        openChooser();
        assertEquals(dir.getPath() + File.separator, lookIn());
        // The folder comes before the files, which follow in name order.
        assertEquals(Arrays.asList("sub", "one.txt", "two.dat"), Arrays.asList(names()));

        click("one.txt", 1);
        Pages.press(chooser, "OK");

        assertFalse(chooser.isShowing());
        assertEquals(1, applet.getFileCount());
        assertEquals(new File(dir, "one.txt").getPath(), applet.getFile(1));
    }

    @Test
    public void filtersMatchPrefixAndSuffixAndListFilesGoesIntoSubfolders() throws Exception {
        openChooser();
        pages.write("files/sub/abb", "4");
        pages.write("files/sub/a.txt.bak", "5");
        Vector<String> filters = new Vector<String>();
        // Patterns sit in the parentheses, split by commas: *.TXT matches one.txt and
        // sub/three.txt despite the case, a*b matches sub/abb, while a.txt.bak and two.dat match
        // neither.
        filters.addElement("Some (*.TXT, a*b)");
        chooser.setFilters(filters);
        String[] found = chooser.listFiles(dir.getPath());
        Arrays.sort(found);
        assertEquals(Arrays.asList(new File(dir, "one.txt").getPath(), new File(dir, "sub/abb").getPath(),
                new File(dir, "sub/three.txt").getPath()), Arrays.asList(found));

        filters.setElementAt("All Files (*.*)", 0);
        chooser.setFilters(filters);
        // *.* takes all five files, abb too although it has no dot.
        assertEquals(5, chooser.listFiles(dir.getPath()).length);

        ((TextField) Pages.field(chooser, "fileNameField")).setText("*.dat");
        Pages.press(chooser, "OK");
        // A pattern typed as the name filters the listing instead of closing the chooser, and the
        // folder sub stays listed.
        assertTrue(chooser.isShowing());
        assertEquals(Arrays.asList("sub", "two.dat"), Arrays.asList(names()));
    }

    @Test
    public void typedNameBesidePatternAndArrowKeyOnEmptyFolder() throws Exception {
        openChooser();
        ((TextField) Pages.field(chooser, "fileNameField")).setText("*.dat one.txt");
        Pages.press(chooser, "OK");
        assertEquals(Arrays.asList("sub", "one.txt", "two.dat"), Arrays.asList(names()));

        click("sub", 2);
        // The typed names stay in force in the opened folder, where three.txt matches neither, so
        // no rows are left.
        assertEquals(0, names().length);
        ItemList list = ((ListPanel) Pages.field(chooser, "fileTable")).list;
        Event down = new Event(list, System.currentTimeMillis(), Event.KEY_ACTION, 0, 0, Event.DOWN, 0);
        EventQueue.invokeAndWait(() -> list.handleEvent(down));
        assertEquals(0, list.getSelectedItems().length);
    }

    @Test
    public void foldersOpenAndUpAndSetMoveBetweenThem() throws Exception {
        openChooser();
        click("sub", 2);
        assertEquals(new File(dir, "sub").getPath() + File.separator, lookIn());
        assertEquals(Arrays.asList("three.txt"), Arrays.asList(names()));

        act(Pages.field(chooser, "upButton"));
        assertEquals(dir.getPath() + File.separator, lookIn());

        ((TextField) Pages.field(chooser, "pathField")).setText(new File(dir, "missing").getPath());
        // Set with a folder that does not exist leaves the current folder in place.
        act(Pages.field(chooser, "setLabelButton"));
        assertEquals(dir.getPath() + File.separator, lookIn());
        ((TextField) Pages.field(chooser, "pathField")).setText(new File(dir, "sub").getPath());
        // Set with an existing folder moves there, adding the separator the typed path lacked.
        act(Pages.field(chooser, "setLabelButton"));
        assertEquals(new File(dir, "sub").getPath() + File.separator, lookIn());
    }
}
