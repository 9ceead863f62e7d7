package com.ixvano.appletfile;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;

/**
 * A dialog that displays a list of files and allows a user to interactively add or remove
 * files from the list.  It may either be used with a container object, or by itself as a 
 * top-level window.
 */

public class FileListDialog extends Frame {

	/**
	 * Either this frame, when used as a top-level window, or the upload object the list is laid
	 * into; several steps only run when container == this.
	 */
	private Container container;
	private FileUpload upload;

	/**
	 * Read from the "noadd" and "noremove" parameters in init; a disabled button is never added to
	 * the container.
	 */
	private boolean
		addDisabled = false,
		removeDisabled = false;

	private Messages strings;
	private AppletFileDialog fileChooser = null;
	private Thread thread = null;

	/**
	 * Set by every list change and cleared only by consumeChanged, so each batch of edits is
	 * reported once.
	 */
	private boolean changed = false;
	/**
	 * True when the platform separator is a backslash; incoming paths have the other slash
	 * replaced with the platform one.
	 */
	private boolean backslashSeparator;
	private boolean netscape;

	private DialogButton
		okButton,
		addButton,
		removeButton;
	private ListPanel fileList;

	/**
	 * Adds a file to the dialog list.
	 */

	protected boolean addFile(String path) {
		// Asserted before addFileEntry checks the file on disk.
		PolicyEngine.assertPermission(PermissionID.SYSTEM);
		// Example: on Windows "C:/a/b.txt" becomes "C:\a\b.txt"; elsewhere "a\b" becomes "a/b".
		if (!backslashSeparator)
			path = path.replace('\\', File.separatorChar);
		else
			path = path.replace('/', File.separatorChar);
		if (addFileEntry(path)) {
			// The list is re-sorted on column 0 only after an entry was actually added.
			fileList.sortWithoutDuplicates(0);
			changed = true;
			return true;
		}
		else
			return false;
	}

	/**
	 * Adds files from the given directory (optionally, including subdirectories from
	 * the same directory) to the file list.
	 */

	protected int addFilesFromDirectory(String directory, String filter, boolean includeSubdirectories) {
		PolicyEngine.assertPermission(PermissionID.SYSTEM);
		if (!backslashSeparator)
			directory = directory.replace('\\', File.separatorChar);
		else
			directory = directory.replace('/', File.separatorChar);
		// A trailing separator is forced so dirPath can strip exactly one character. For example,
		// "C:\docs" gives directory "C:\docs\" and dirPath "C:\docs".
		if (!directory.endsWith(File.separator))
			directory += File.separator;
		File file = new File(directory);
		String dirPath = directory.substring(0, directory.length() - 1);
		if (!file.isDirectory())
			file = new File(dirPath);
		// A filter without "*" is both start and end, so it matches that name alone.
		String filterStart = filter.substring(0, (filter + "*").indexOf("*")).toUpperCase();
		// Only the first and last "*" count. "report*.txt" gives start "REPORT" and end ".TXT",
		// and "a*b*c" gives "A" and "C".
		String filterEnd = filter.substring(filter.lastIndexOf("*") + 1).toUpperCase();
		if (file.isDirectory()) {
			String[] files = listFiles(dirPath, filterStart, filterEnd, includeSubdirectories);
			for (int i = 0; i < files.length; i++) {
				addFileEntry(files[i]);
			}
			// The count returned is the number of matching paths found, including any that
			// addFileEntry turned down.
			if (files.length > 0) {
				fileList.sortWithoutDuplicates(0);
				changed = true;
			}
			return files.length;
		}
		return 0;
	}

	/**
	 * Returns the file size of a file at a given index.
	 */

	protected long getFileSize(int index) {
		// The index is 1-based; 0 or anything past the count gives -1. Label 1 holds the size as
		// decimal text.
		if (index > 0 && index <= fileList.getCount())
			return Long.parseLong(fileList.getItem(index - 1).getLabel(1));
		else
			return -1;
	}

	/**
	 * Returns an array of filenames starting with a given substring, ending with
	 * a given substring if optionally including files in subdirectories.
	 */

	protected String[] listFiles(String path, String filterStart, String filterEnd, boolean includeSubdirectories) {
		String[] list = (new File(path)).list();
		// A path that can't be listed (unreadable, or not a folder) adds no files.
		if (list == null)
			return new String[0];
		// Sized for this folder's entries; each subfolder's results grow it by their own length,
		// so the copies below never overrun it.
		String[] fileList = new String[list.length];
		int fileCount = 0;
		for (int i = 0; i < list.length; i++) {
			File f = new File(path + File.separator + list[i]);
			if (f.isFile()) {
				// Both sides are upper-cased, so the filter ignores case.
				String name = f.getName().toUpperCase();
				if (name.startsWith(filterStart) && name.endsWith(filterEnd))
					fileList[fileCount++] = f.getPath();
			}
			else if (includeSubdirectories) {
				String[] subList = listFiles(path + File.separator + list[i], filterStart, filterEnd, includeSubdirectories);
				String[] tempList = new String[subList.length + fileList.length];
				System.arraycopy(fileList, 0, tempList, 0, fileCount);
				System.arraycopy(subList, 0, tempList, fileCount, subList.length);
				fileCount += subList.length;
				fileList = tempList;
			}
		}
		// Trimmed to the filled part so callers get no null slots.
		String[] trimmedList = new String[fileCount];
		if (fileCount > 0)
			System.arraycopy(fileList, 0, trimmedList, 0, fileCount);
		return trimmedList;
	}

	/**
	 * Returns the number of entries in the file the list.
	 */

	protected int getFileCount() {
		return fileList.getCount();
	}

	/**
	 * Returns whether the contents of the list box have changed.
	 */

	protected boolean consumeChanged() {
		if (changed) {
			changed = false;
			return true;
		}
		return false;
	}

	/**
	 * Constructs a new FileListDialog in the given container using the given messages,
	 * initializing the file list with fileNames, and using the given AppletFileDialog for
	 * requests to add files.
	 */

	public FileListDialog(FileUpload upload, Messages strings, String[] fileNames, AppletFileDialog fileChooser) {

		// Embedded use: components are laid into the FileUpload object, and this frame keeps its
		// default size.
		init(upload, strings, upload, fileNames, fileChooser);

	}
	
	/**
	 * Constructs a new FileListDialog using the given FileUpload object, Messages object,
	 * initial file list, AppletFileDialog, and Frame title.
	 */
	
	public FileListDialog(FileUpload upload, Messages strings, String[] fileNames, AppletFileDialog fileChooser, String title) {
	
		super(title);

		// Top-level use: components go into this frame, which also gets the OK button, a 400x200
		// size and a grey background.
		init(upload, strings, this, fileNames, fileChooser);

	}

	/**
	 * Brings up the AppletFileDialog for the purpose of selecting a file.
	 */

	protected void showFileChooser() {
		// Filters and icons are handed over on every open. The chooser's answer comes back later
		// as a SAVE_FILE event.
		fileChooser.setFilters(upload.filters);
		fileChooser.setIcons(upload.icons);
		fileChooser.openFor(this, upload.getDirectory(), upload.getFileMask(), upload.getBooleanParameter("selectFolders", false));
		fileChooser.show();
	}

	/**
	 * Adds an entry to the file list.
	 */

	private boolean addFileEntry(String filePath) {
		File file = new File(filePath);
		// Only existing regular files are listed; folders and missing paths return false and leave
		// changed untouched.
		if (file.exists() && file.isFile()) {
			String[] labels = new String[3];
			labels[0] = filePath;
			// Labels are 0 = path, 1 = size in bytes as text (parsed by getFileSize), 2 = file
			// time.
			labels[1] = "" + file.length();
			labels[2] = "" + upload.getFileTime(file);
			Image icon;
			// The text after the last dot, trimmed and lower-cased: "C:\a\Report.PDF" gives "pdf".
			// An extension with no icon entry gets defaultIcon.
			String extension = filePath.substring(filePath.lastIndexOf(".") + 1).trim().toLowerCase();
			if ((icon = (Image)upload.icons.get(extension)) == null)
				icon = strings.defaultIcon;
			fileList.addItem(new ListItem(labels, icon));
			changed = true;
			return true;
		}
		return false;
	}

	/**
	 * Removes all files from the file list.
	 */

	protected void clearFiles() {
		// changed is only set when there was something to remove.
		if (fileList.getCount() > 0) {
			fileList.clear();
			changed = true;
		}
	}

	/**
	 * Removes the currently selected files from the file list.
	 */

	protected void removeSelected() {
		int[] selectedIndices = fileList.getSelectedIndices();
		if (selectedIndices.length > 0) {
			fileList.removeItems(selectedIndices);
			changed = true;
		}
	}

	/**
	 * Shows the dialog window.
	 */

	public void show() {

		// Preserve the panel's size

		Dimension d = size();

		// Show the panel

		super.show();

		// Restore the panel's size

		if (container == this)
			resize(d);

	}

	/**
	 * Returns all of the filenames in the file list.
	 */

	protected String[] getFileNames() {
		// 0-based and in list order, unlike the 1-based getFileName.
		String[] fileNames = new String[fileList.getCount()];
		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = fileList.getItem(i).getLabel(0);
		}
		return fileNames;
	}

	/**
	 * Constructs the components in the given container using the given messages,
	 * initializing the file list with fileNames.
	 */

	private boolean init(FileUpload upload, Messages messages, Container container, String[] fileNames, AppletFileDialog fileChooser) {

		// Assigned constants

		backslashSeparator = (File.separator.equals("\\"));

		netscape = System.getProperty("java.vendor").startsWith("Netscape");

		this.upload = upload;
		this.strings = messages;
		this.container = container;
		container.addNotify();
		this.fileChooser = fileChooser;

		// Check the HTML parameters 

		addDisabled = upload.getBooleanParameter("noadd", false);
		removeDisabled = upload.getBooleanParameter("noremove", false);
		
		// Initialize the container

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		container.setLayout(layout);

		// Construct the button panel

		addButton = new DialogButton(strings.iconAdd, strings.getString("AddLabel"));
		removeButton = new DialogButton(strings.iconRemove, strings.getString("RemoveLabel"));

		// If the main layout, resize it

		if (container == this) {
		
			// Resize the window to the preferred size
	
			resize(400, 200);
			
			// Set the background
	
			setBackground(Color.lightGray);
			
		}
		
		// Otherwise, set the font
		
		else {
			
			setFont(container.getFont());
			
		}

		// Create the file list

		String[] headers = {"", "", ""};
		int[] alignments = new int[headers.length];
		fileList = new ListPanel(headers, alignments, strings.iconFolder);
		fileList.setColumnCount(1);

		// Add the components to the container

		// list
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(4, 4, 4, 4);
		// The list spans every row and all columns but the last. The buttons then stack one per
		// row in the last column.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		container.add(fileList);
		layout.setConstraints(fileList, c);

		// buttons
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		if (!addDisabled) {
			container.add(addButton);
			layout.setConstraints(addButton, c);
		}
		if (!removeDisabled) {
			container.add(removeButton);
			layout.setConstraints(removeButton, c);
		}
		if (container == this) {
			okButton = new DialogButton(strings.iconOkay, strings.getString("OkayLabel"));
			container.add(okButton);
			layout.setConstraints(okButton, c);
		}

		// Initialize the file list

		ListItem[] items = new ListItem[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			String[] labels = new String[headers.length];
			File file = new File(fileNames[i]);
			labels[0] = fileNames[i];
			labels[1] = "" + file.length();
			labels[2] = "" + upload.getFileTime(file);
			items[i] = new ListItem(labels, strings.defaultIcon);
		}
		fileList.setItems(items);
		
		// Set the look and feel of the file list
	
		fileList.setBackground(Color.white);
		fileList.setForeground(Color.black);

		// Set all buttons to the same size

		Dimension smallSize = removeButton.minimumSize();
		Dimension largeSize = addButton.minimumSize();

		if (largeSize.width > smallSize.width)
			smallSize.width = largeSize.width;
		if (largeSize.height > smallSize.height)
			smallSize.height = largeSize.height;
		removeButton.resize(smallSize);
		addButton.resize(smallSize);

		if (container == this) {
			largeSize = okButton.minimumSize();
			okButton.resize(smallSize);
		}

		return true;
	}

	/**
	 * Performs event handling for this object.
	 */

	public boolean handleEvent(Event e) {
		switch(e.id) {
		case Event.WINDOW_DESTROY:
			hide();	
			return true;
		case Event.LIST_SELECT:
			return true;
		case Event.LIST_DESELECT:
			return true;
		case Event.ACTION_EVENT:
			if (e.target == okButton)
				hide();
			else if (e.target == addButton) {
				showFileChooser();
			}
			else if (e.target == removeButton)
				removeSelected();
			return true;
		// The chooser's directory is remembered even when it was cancelled.
		case Event.SAVE_FILE:
			// Posted when the file chooser is closed
			upload.setDirectory(fileChooser.getSelectedFile());
			// Compared with the same Messages label the OK button shows, so a language override
			// must keep them equal.
			if (fileChooser.getResult().equals(strings.getString("OkayLabel"))) {
				PolicyEngine.assertPermission(PermissionID.SYSTEM);
				String[] selectedFiles = fileChooser.getSelectedFiles();
				for (int i = 0; i < selectedFiles.length; i++)
					addFileEntry(selectedFiles[i]);
				fileList.sortWithoutDuplicates(0);
				// changed is set when anything was selected, even if addFileEntry turned every
				// file down.
				if (selectedFiles.length > 0)
					changed = true;
				fileChooser.setCursor(Frame.DEFAULT_CURSOR);
			}
			fileChooser.hide();
			return true;
		default:
			return super.handleEvent(e);
		}
	}
	
	/**
	 * Returns the filename of the item at a given index.
	 */
	
	protected String getFileName(int index) {
		// The index is 1-based; outside 1..count gives null.
		if (index > 0 && index <= fileList.getCount())
			return fileList.getItem(index - 1).getLabel(0);
		else
			return null;
	}

	/**
	 * Removes an entry from the file list.
	 */
	
	protected void removeFile(int index) {
		// The index is 1-based; an out-of-range index is ignored and changed is not set.
		if (index > 0 && index <= fileList.getCount()) {
			fileList.removeItem(index - 1);
			changed = true;
		}
	}

}
