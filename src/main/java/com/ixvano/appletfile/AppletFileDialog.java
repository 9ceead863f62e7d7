package com.ixvano.appletfile;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This <CODE>Frame</CODE> object is in fact a customizable file selection dialog, working with both applets and
 * applications.
 * 
 */
public class AppletFileDialog extends Frame {

   // Current directory path.
   private String		 currentDir			 = "";
   // Array of file name filter (prefixes, suffixes).
   private Vector		 filterPrefixes		 = new Vector();
   private Vector		 filterSuffixes		 = new Vector();
   // Set to true if the '*.*' filter is available.
   private boolean		 acceptAllFiles		 = false;
   // Tells if the Details view is currently on or not.
   private boolean		 showDetails		 = false;
   // The array of icons associated to the file extensions.
   private Hashtable	 iconsByExtension	 = new Hashtable();
   // The result button (Okay or Cancel)
   private volatile String result			 = null;
   // The various dialog buttons.
   private DialogButton	 okButton;
   private DialogButton	 cancelButton;
   private Button		 setLabelButton;
   private DialogButton	 upButton;
   private DialogButton	 listViewButton;
   private DialogButton	 detailsViewButton;
   // The 'look in' textfield.
   private TextField	 pathField;
   // The 'look in' label.
   private Label		 lookInLabel;
   // The file list.
   private ListPanel	 fileTable;
   // The file type selector
   private Choice		 filterChoice;
   // The 'file names' textfield.
   private TextField	 fileNameField;
   // The 'file of type' label.
   private Label		 filesOfTypeLabel;
   // The 'file name' label.
   private Label		 fileNamesLabel;
   // The panel containing the file type selector.
   private Panel		 filterPanel;
   // True on MacOS, false otherwise.
   private boolean		 isMacOs;
   // True on Windows, false otherwise.
   private boolean		 isWindows;
   // True with Netscape only.
   private boolean		 isNetscape;
   // Application resources.
   private Messages		 resources;
   // The component which started the dialog (which will be warned on its completion).
   private Component	 requester	   = null;
   // If true, only allow one file to be selected.
   private boolean		 singleSelect;
   // If true, expands the selected directories.
   private boolean		 expandDirectories;

   /**
    * Parses the current filter expression, using known tokens.
    * 
    * @param filter					specifies the current filter expression.
    */
   private void parseFilter (String filter) {
      String	   filterString;

      // Both vectors are rebuilt from scratch, so a new filter fully replaces the old one instead
      // of adding to it.
      filterPrefixes.removeAllElements();
      filterSuffixes.removeAllElements();
      acceptAllFiles = false;
      // Only the text from the first "(" on is tokenized, so the filter must contain a "(". For
      // example, "Text files (*.txt, *.htm)" gives the tokens "*.txt" and "*.htm".
      StringTokenizer st = new StringTokenizer(filter.substring(filter.indexOf("(")), "(, )");
      while (st.hasMoreTokens()) {
	 filterString = st.nextToken();
	 // The prefix is the text before the first "*" and the suffix is the text after the last "*",
	 // both upper-cased. "*.txt" gives the prefix "" and the suffix ".TXT", and "a*b" gives "A" and
	 // "B". A token without "*" is both, so it matches that name alone.
	 filterPrefixes.addElement(filterString.substring(0, (filterString + "*").indexOf("*")).toUpperCase());
	 filterSuffixes.addElement(filterString.substring(filterString.lastIndexOf("*") + 1).toUpperCase());
	 // "*.*" switches on accept-all, so matchesFilter no longer looks at the prefix/suffix pairs.
	 if (filterString.equals("*.*")) {
	    acceptAllFiles = true;
	 }
      }
   }

   /**
    * Recursively lists the files under the given directory that match the current filter.
    * 
    * @param directory				specifies the directory in which to look for files.
    */
   public String[] listFiles (String directory) {
      File		dirObj;
      File		fileObj;
      String[]	fileNames;

      dirObj = new File(directory);
      // A null list means the path is not a readable directory, and null is passed up so the
      // caller can skip it.
      fileNames = dirObj.list();
      if (fileNames == null) {
	 return null;
      }
      String[] returnedArray = new String[fileNames.length];

      int idx = 0;
      // Plain files are kept only if they match the current filter. Everything else is treated as
      // a directory and searched recursively.
      for (int i = 0; i < fileNames.length; i++) {
	 fileObj = new File(directory + File.separator + fileNames[i]);
	 if (fileObj.isFile()) {
	    if (matchesFilter(fileNames[i])) {
	       returnedArray[idx++] = fileObj.getPath();
	    }
	 } else {
	    String[] subfileNames;
	    subfileNames = listFiles(directory + File.separator + fileNames[i]);
	    if (subfileNames != null) {
	       // The new array holds the sub-results plus the full old capacity, so the remaining
	       // entries of this directory still fit after the copy.
	       String[] temp = new String[subfileNames.length + returnedArray.length];
	       System.arraycopy(returnedArray, 0, temp, 0, idx);
	       System.arraycopy(subfileNames, 0, temp, idx, subfileNames.length);
	       idx += subfileNames.length;
	       returnedArray = temp;
	    }
	 }
      }

      // Trims the result to the number of paths actually found. An empty directory gives a
      // zero-length array, not null.
      String[] returnArray = new String[idx];
      if (idx > 0)
	 System.arraycopy(returnedArray, 0, returnArray, 0, idx);
      return returnArray;
   }

   /**
    * Updates the contents of the file list according to the current directory and the current filter. Returns
    * false if the current directory does not exist.
    */
   private boolean refreshFileList () {
      File		dirObj;
      File		fileObj;
      String[]	fileNames;
      ListItem[]	items;

      try {
	 // Asks the browser security engine for system access before the file system is touched.
	 PolicyEngine.assertPermission(PermissionID.SYSTEM);
	 setCursor(Frame.WAIT_CURSOR);
	 if (fileTable.getCount() > 0) {
	    fileTable.clear();
	 }
	 String[] rootNames = { "A:", "C:", "D:", "E:", "F:", "G:", "H:", "I:", "J:", "K:", "L:", "M:", "N:", "O:",
			 "P:", "Q:", "R:", "S:", "T:", "U:", "V:", "W:", "X:", "Y:", "Z:" };
	 // On Windows an empty current directory stands for the drive list. The drive letters are
	 // listed instead of a directory.
	 if (currentDir.equals("") && isWindows) {
	    pathField.setText(resources.getString("MyComputerLabel"));
	    fileNames = rootNames;
	 } else {
	    // The platform-specific pattern is tried first. A missing directory makes the method
	    // return false, and setDirectory then restores the previous directory.
	    dirObj = new File(toDirectoryPattern(currentDir));
	    if (!dirObj.exists()) {
	       return false;
	    }
	    pathField.setText(currentDir + File.separator);
	    fileNames = dirObj.list();

	    // On Windows, falls back to listing the plain directory path
	    if (isWindows && fileNames == null) {
	       dirObj = new File(currentDir);
	       fileNames = dirObj.list();
	    }
	 }
	 if (fileNames == null) {
	    System.out.println("null file list");
	 }
	 // The array is sized for every name. Entries that are filtered out leave gaps, and the array
	 // is trimmed after the loop.
	 items = new ListItem[fileNames.length];
	 int idx = 0;
	 for (int i = 0; i < fileNames.length; i++) {
	    String[] subItems;

	    if (showDetails) {
	       subItems = new String[3];
	    } else {
	       subItems = new String[1];
	    }

	    // Loads the file object
	    if (currentDir.equals("")) {
	       if (isWindows) {
		  if (i == 0) {
		     fileObj = new File("c:");
		  } else {
		     fileObj = new File(fileNames[i]);
		  }
	       } else {
		  fileObj = new File(File.separator, fileNames[i]);
	       }
	    } else {
	       fileObj = new File(toDirectoryPattern(currentDir), fileNames[i]);
	    }

	    if (fileNames == null) {
	       System.out.println("null fileObj returned for " + fileNames[i]);
	    }

	    // Loads the modification date/time in the list.
	    if (showDetails) {
	       DateFormat df = DateFormat.getDateTimeInstance();
	       df.setTimeZone(TimeZone.getDefault());
	       Date mydate;
	       long myDateTime = fileObj.lastModified();

	       if (isMacOs) {
		  // Mac OS time stamps are shifted by a fixed offset
		  myDateTime += 2212136900000L;
		  mydate = new Date(myDateTime);
		  // Outside daylight saving, one more hour is added after the fixed offset.
		  if (!TimeZone.getDefault().inDaylightTime(mydate)) {
		     mydate = new Date(myDateTime + 3600000);
		  }
		  if (mydate == null) {
		     System.out.println("null date returned for " + fileObj.getName());
		  }
		  subItems[2] = df.format(mydate);
	       } else {
		  // A zero time stamp is shown as an empty cell.
		  if (myDateTime != 0) {
		     mydate = new Date(myDateTime);
		     Date now = new Date();
		     TimeZone tz = TimeZone.getDefault();
		     // Shifts the time by one hour when the daylight-saving state of the file date differs
		     // from that of the current date.
		     if (tz.inDaylightTime(now)) {
			myDateTime += 3600000;
		     }
		     if (tz.inDaylightTime(mydate)) {
			myDateTime -= 3600000;
		     }
		     subItems[2] = new Date(myDateTime).toLocaleString();
		  } else
		     subItems[2] = "";
	       }
	    }

	    // If the current item will be displayed, then we go on; otherwise we don't.
	    if (fileObj.exists() && ((currentDir.equals("") && isWindows) || fileObj.isDirectory())) {
	       subItems[0] = fileNames[i];
	       if (showDetails)
		  subItems[1] = "";
	       // The icon marks the entry type. iconDelete marks a drive root and iconFolder marks a
	       // directory. The selection and event code compares icons by identity to tell the types
	       // apart, so these assignments must stay consistent with that code.
	       if (currentDir.equals("") && isWindows) {
		  if (showDetails)
		     subItems[2] = "";
		  items[idx++] = new ListItem(subItems, resources.iconDelete);
	       } else {
		  items[idx++] = new ListItem(subItems, resources.iconFolder);
	       }
	    } else if (fileObj.exists() && matchesFilter(fileNames[i])) {
	       subItems[0] = fileNames[i];
	       // Computes the file size (in KBytes)
	       if (showDetails) {
		  // Rounds up to whole kilobytes: 0 bytes gives 0KB, 1 to 1024 bytes give 1KB, and 1025
		  // bytes give 2KB.
		  long fileSize = fileObj.length() + 1023;
		  subItems[1] = "         " + (fileSize / 1024) + "KB";
		  // The size is left-padded and cut to its last 10 characters so that it lines up to the
		  // right in the column.
		  subItems[1] = subItems[1].substring(subItems[1].length() - 10);
	       }
	       // Search for an icon suitable for the current file extension
	       String extension = fileNames[i].substring(fileNames[i].lastIndexOf(".") + 1).trim().toLowerCase();
	       Image tempIcon = (Image) iconsByExtension.get(extension);
	       if (tempIcon == null) {
		  tempIcon = resources.defaultIcon;
	       }
	       items[idx++] = new ListItem(subItems, tempIcon);
	    }
	 }

	 // Keeps only the entries that were filled in.
	 ListItem[] finalItems = new ListItem[idx];
	 System.arraycopy(items, 0, finalItems, 0, idx);
	 fileTable.setItems(finalItems);

	 // Adjusts the number of columns
	 if (showDetails)
	    fileTable.setColumnCount(3);
	 else
	    fileTable.setColumnCount(1);
	 setCursor(Frame.DEFAULT_CURSOR);
	 fileTable.toggleSort(0);
	 // The name field follows the selection unless the dialog picks a single file without
	 // expanding directories.
	 if (!singleSelect || expandDirectories) {
	    updateFileNameField();
	 }

	 System.gc();
	 return true;

      } catch (Exception exc) {
	 System.out.println(exc.toString());
	 System.out.println("currentDir = " + currentDir);
      }

      // After an exception the method returns false, so setDirectory falls back to the previous
      // directory.
      return false;
   }

   /**
    * Notify the requester that the file dialog has completed, returning the selected item(s).
    */
   private synchronized void notifyRequester () {
      setCursor(Frame.WAIT_CURSOR);
      if (requester != null) {
	 // The requester gets a SAVE_FILE event. It then reads the outcome through getResult and the
	 // selection getters.
	 Event commandEvent = new Event(requester, Event.SAVE_FILE, null);
	 requester.deliverEvent(commandEvent);
      }
      // Wakes threads waiting on this dialog, such as the timed waits in show and hide.
      notifyAll();
   }

   /**
    * Allow the application to define its own filters in the file dialog. Example:
    * <P>
    * <BR>
    * <CODE>
    * Vector v = new Vector();
    * <BR>
    * v.addElement("Text files (*.txt)");
    * <BR>
    * v.addElement("Image files (*.gif)");
    * <BR>
    * fileDialog.setFilters(v);
    * </CODE>
    * 
    * @param filters				specifies the set of filters.
    */
   public void setFilters (Vector filters) {
      Enumeration e;

      // A new Choice replaces the old one inside filterPanel. The event handler compares against
      // the filterChoice field, so it always refers to this new widget.
      filterChoice = new Choice();
      filterPanel.removeAll();
      filterPanel.add("Center", filterChoice);
      e = filters.elements();
      while (e.hasMoreElements()) {
	 filterChoice.addItem((String) e.nextElement());
      }

      // Ensures the list is not empty.
      if (filterChoice.countItems() == 0) {
	 filterChoice.addItem(resources.getString("AllFilesLabel") + " (*.*)");
      }

      // The first filter becomes the active one.
      parseFilter(filterChoice.getItem(0));
   }

   /**
    * Constructs the file dialog.
    * 
    * @param title					specifies the title of the dialog.
    * @param localeStrings			specifies the localized strings and icons used by the dialog.
    * @param singleSel				set to true if only one file should be selected.
    * @param expDir					if true, includes the files inside the selected folders.
    */
   public AppletFileDialog (String title, Messages localeStrings, boolean singleSel, boolean expDir) {
      super(title);
      singleSelect = singleSel;
      expandDirectories = expDir;

      // Determines the specifics of the current platform
      isMacOs = System.getProperty("os.name").startsWith("Mac OS");
      isNetscape = System.getProperty("java.vendor").startsWith("Netscape");
      // Windows is detected from the backslash path separator.
      isWindows = File.separator.equals("\\");

      resources = localeStrings;
      // Loads the application icon and changes the dialog title.
      setIconImage(localeStrings.iconUpload);
      setTitle(title);

      GridBagLayout gbLayout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      setLayout(gbLayout);
      // Creates the native peer before layout, so component sizes can be measured later in the
      // constructor.
      addNotify();

      // Defines the constraints for all the top widgets (label, textfield, 3 buttons).
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(4, 4, 4, 4);
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;

      lookInLabel = new Label(localeStrings.getString("LookInLabel") + ":", Label.LEFT);
      add(lookInLabel);
      lookInLabel.setBackground(Color.lightGray);
      gbLayout.setConstraints(lookInLabel, constraints);

      // Constraints for the path textfield.
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      pathField = new TextField();
      add(pathField);
      gbLayout.setConstraints(pathField, constraints);

      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      upButton = new DialogButton(localeStrings.iconYes);
      add(upButton);
      gbLayout.setConstraints(upButton, constraints);
      listViewButton = new DialogButton(localeStrings.iconUpload);
      add(listViewButton);
      gbLayout.setConstraints(listViewButton, constraints);
      listViewButton.setRaised(false);

      detailsViewButton = new DialogButton(localeStrings.iconInfo);
      add(detailsViewButton);
      gbLayout.setConstraints(detailsViewButton, constraints);
      setLabelButton = new Button(localeStrings.getString("SetLabel"));
      add(setLabelButton);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      gbLayout.setConstraints(setLabelButton, constraints);

      // Creates the table containing one column.
      String[] labels = { localeStrings.getString("NameLabel"), localeStrings.getString("SizeLabel"),
		      localeStrings.getString("ModifiedLabel") };

      int[] alignments = new int[3];
      alignments[1] = 2;
      fileTable = new ListPanel(labels, alignments, localeStrings.iconFolder);
      fileTable.setColumnCount(1);
      if (singleSelect) {
	 fileTable.setMultiSelect(false);
      }
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      add(fileTable);
      gbLayout.setConstraints(fileTable, constraints);

      // Create the 'file names', 'file type' textfields, and the Okay and Cancel buttons.
      constraints.gridheight = GridBagConstraints.RELATIVE;
      constraints.gridwidth = 1;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      fileNamesLabel = new Label(localeStrings.getString("FileNamesLabel") + ":", Label.LEFT);
      add(fileNamesLabel);
      fileNamesLabel.setBackground(Color.lightGray);
      gbLayout.setConstraints(fileNamesLabel, constraints);

      // Constraints for the 'file names' textfield
      fileNameField = new TextField("");
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      // REMAINDER - 1 is used as a gridwidth value as it stands.
      constraints.gridwidth = GridBagConstraints.REMAINDER - 1;
      add(fileNameField);
      gbLayout.setConstraints(fileNameField, constraints);

      // Constraints for the Okay button
      okButton = new DialogButton(localeStrings.iconOkay, localeStrings.getString("OkayLabel"));
      constraints.gridheight = 1;
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(okButton);
      gbLayout.setConstraints(okButton, constraints);

      // Constraints for the 'file type' choice widget
      constraints.gridheight = GridBagConstraints.REMAINDER;
      constraints.gridwidth = 1;
      filesOfTypeLabel = new Label(localeStrings.getString("FilesOfTypeLabel") + ":", Label.LEFT);
      add(filesOfTypeLabel);
      filesOfTypeLabel.setBackground(Color.lightGray);
      gbLayout.setConstraints(filesOfTypeLabel, constraints);
      filterChoice = new Choice();
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridwidth = GridBagConstraints.REMAINDER - 1;
      filterPanel = new Panel();
      filterPanel.setLayout(new BorderLayout(0, 0));
      filterPanel.add("Center", filterChoice);
      add(filterPanel);
      gbLayout.setConstraints(filterPanel, constraints);

      filterChoice.addItem(resources.getString("AllFilesLabel") + " (*.*)");
      filterChoice.setBackground(Color.white);
      // Starts with an "all files" filter so that matchesFilter always has a state before any
      // listing.
      parseFilter(filterChoice.getItem(0));

      // Constraints for the Cancel button
      cancelButton = new DialogButton(localeStrings.iconCancel, localeStrings.getString("CancelLabel"));
      constraints.weightx = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(cancelButton);
      gbLayout.setConstraints(cancelButton, constraints);

      setBackground(Color.lightGray);
      fileTable.setBackground(Color.white);

      if (localeStrings.defaultIcon != null) {
	 // Blocks until the icon is loaded. Errors are ignored, and the dialog goes on without
	 // waiting.
	 MediaTracker tracker = new MediaTracker(this);
	 try {
	    tracker.addImage(localeStrings.defaultIcon, 0);
	    tracker.waitForAll();
	 } catch (Exception exc) {
	 }
      }

      if (localeStrings.iconFolder != null) {
	 MediaTracker tracker = new MediaTracker(this);
	 try {
	    tracker.addImage(localeStrings.iconFolder, 0);
	    tracker.waitForAll();
	 } catch (Exception exc) {
	 }
      }

      // Computes the best fit for the buttons
      Dimension cancelButtonSize = cancelButton.minimumSize();
      Dimension okButtonSize = okButton.minimumSize();
      if (okButtonSize.width > cancelButtonSize.width) {
	 cancelButtonSize.width = okButtonSize.width;
      }
      if (okButtonSize.height > cancelButtonSize.height) {
	 cancelButtonSize.height = okButtonSize.height;
      }
      cancelButton.resize(cancelButtonSize);
      okButton.resize(cancelButtonSize);
      resize(400, 322);
   }

   /**
    * Changes the <I>currently</I> selected directory in the dialog. The directory char is adjusted to fit the
    * current platform, then the files contained inside the directory are listed.
    * 
    * @param newDir					specifies the target directory.
    */
   public void setDirectory (String newDir) {
      String oldDir = currentDir;

      if (!isWindows) {
	 // Both slash styles are accepted, and each is converted to the local separator.
	 newDir = newDir.replace('\\', File.separatorChar);
      } else {
	 newDir = newDir.replace('/', File.separatorChar);
      }
      // A trailing separator is stripped because the code that builds paths always adds its own
      // separator.
      if (newDir.endsWith(File.separator)) {
	 newDir = newDir.substring(0, newDir.length() - 1);
      }
      currentDir = newDir;
      // If the new directory does not exist, the previous one is restored and listed again.
      if (!refreshFileList()) {
	 currentDir = oldDir;
	 refreshFileList();
      }
   }

   /**
    * Returns the unique item selected by the user.
    * 
    * @return						the absolute path of the file
    */
   public String getSelectedFile () {
      // An entry's path is returned only when a single item is selected, directories are expanded,
      // and that item is a directory or a drive. Otherwise the current directory is returned.
      if (singleSelect && expandDirectories) {
	 ListItem[] tempItems = fileTable.getSelectedItems();
	 if (tempItems.length == 1) {
	    if (tempItems[0].getIcon() == resources.iconFolder) {
	       return currentDir + File.separator + tempItems[0].getLabel(0);
	    } else if (tempItems[0].getIcon() == resources.iconDelete) {
	       // Drive labels such as "C:" are already full paths.
	       return tempItems[0].getLabel(0);
	    }
	 }
      }
      return currentDir;
   }

   /**
    * Hide the dialog while restoring its original mouse appearance.
    */
   synchronized public void hide () {
      setCursor(Frame.DEFAULT_CURSOR);
      super.hide();
      try {
	 // Waits up to 200 ms, or less if notifyRequester calls notifyAll first.
	 wait(200);
      } catch (Exception exc) {
      }
   }

   /**
    * Customize the file icons displayed in the dialog.
    * 
    * @param icons					table of icons (the key is the file suffix)
    */
   public void setIcons (Hashtable icons) {
      // The table is stored as given, not copied. Keys must be lower-case extensions without the
      // dot, since the lookup in refreshFileList uses that form.
      iconsByExtension = icons;
   }

   /**
    * Updates the contents of the 'file names' textfield with the currently selected item(s).
    */
   private void updateFileNameField () {
      ListItem[] items = fileTable.getSelectedItems();
      String itemName = "";
      String separator = "";

      for (int i = 0; i < items.length; i++) {
	 if ((items[i].getIcon() == resources.iconFolder) || (items[i].getIcon() == resources.iconDelete)) {
	    if (expandDirectories) {
	       // Directories appear in brackets, and only when they are going to be expanded.
	       itemName = itemName + separator + "[" + items[i].getLabel(0) + "]";
	       separator = ",";
	    }
	 } else {
	    itemName = itemName + separator + items[i].getLabel(0);
	    separator = ",";
	 }
      }
      // An empty selection does not erase a wildcard pattern the user has typed.
      if ((itemName.length() > 0) || ((!singleSelect || expandDirectories) && (fileNameField.getText().indexOf("*") == -1))) {
	 fileNameField.setText(itemName);
      }
   }

   /**
    * Sets the dialog's title, marking it when running as an evaluation copy.
    * 
    * @param title					specifies the base dialog title
    */

   public void setTitle (String title) {
      if (resources.evaluation) {
	 super.setTitle(title + " (For evaluation only)");
      } else {
	 super.setTitle(title);
      }
   }

   /**
    * Returns the most suitable directory pattern for listing the files, according to the current platform.
    * 
    * @param basePath				specifies the corresponding absolute path
    */
   public String toDirectoryPattern (String basePath) {
      if (isMacOs) {
	 return basePath + File.separator;
      }
      // On Mac OS the pattern ends with the separator, and elsewhere with separator plus ".".
      return basePath + File.separator + ".";
   }

   /**
    * Shows the dialog box and brings it to the front.
    */
   synchronized public void show () {
      super.show();
      try {
	 wait(200);
      } catch (Exception exc) {
      }
      toFront();
   }

   /**
    * Returns the result code normally associated to a Cancel or Ok operation (with the localized label in the
    * selected language).
    */
   public String getResult () {
      return result;
   }

   /**
    * Returns true if the specified file matches the current filter.
    * 
    * @param fileName				specifies the file to process
    */
   private boolean matchesFilter (String fileName) {
      if (acceptAllFiles) {
	 return true;
      } else {
	 int filterCount = filterSuffixes.size();
	 for (int i = 0; i < filterCount; i++) {
	    // The prefix and suffix must both match, ignoring case. With the filter "*.txt",
	    // "Readme.TXT" matches.
	    if ((fileName.toUpperCase().startsWith((String) filterPrefixes.elementAt(i)))
			    && (fileName.toUpperCase().endsWith((String) filterSuffixes.elementAt(i)))) {
	       return true;
	    }
	 }
      }
      return false;
   }

   /**
    * Returns the selected items.
    * 
    * @return						a list of absolute paths
    */
   public String[] getSelectedFiles () {
      ListItem[] tempItems;
      tempItems = fileTable.getSelectedItems();
      String[] filesArray = new String[tempItems.length];
      int fileIdx = 0;

      for (int i = 0; i < tempItems.length; i++) {
	 if ((tempItems[i].getIcon() == resources.iconFolder) || (tempItems[i].getIcon() == resources.iconDelete)) {
	    if (expandDirectories) {
	       String[] tempArray;
	       // At the root, the label is used alone as the path, for example a drive.
	       if (currentDir.length() == 0) {
		  tempArray = listFiles(tempItems[i].getLabel(0));
	       } else {
		  tempArray = listFiles(currentDir + File.separator + tempItems[i].getLabel(0));
	       }
	       if (tempArray != null && tempArray.length > 0) {
		  // The same growth scheme as in listFiles keeps enough capacity for the remaining
		  // selected items.
		  String[] temp = new String[tempArray.length + filesArray.length];
		  System.arraycopy(filesArray, 0, temp, 0, fileIdx);
		  System.arraycopy(tempArray, 0, temp, fileIdx, tempArray.length);
		  fileIdx += tempArray.length;
		  filesArray = temp;
	       }
	    }
	 } else {
	    filesArray[fileIdx++] = currentDir + File.separator + tempItems[i].getLabel(0);
	 }
      }

      String[] returnArray = new String[fileIdx];
      if (fileIdx > 0)
	 System.arraycopy(filesArray, 0, returnArray, 0, fileIdx);
      return returnArray;
   }

   /**
    * Prepares the file dialog for a requester. When the user completes the selection, the requester receives a
    * <CODE>SAVE_FILE</CODE> event whose target is the requester; the outcome is then available through
    * <CODE>getResult()</CODE>, <CODE>getSelectedFile()</CODE> and <CODE>getSelectedFiles()</CODE>.
    * 
    * @param req					The component which launched the file dialog
    * @param defaultDir				Specifies the directory in which the search shall begin
    * @param pattern					Specifies the default search pattern to be used
    * @param expDir					if true, includes the files inside the selected folders
    */
   public void openFor (Component req, String defaultDir, String pattern, boolean expDir) {
      requester = req;
      expandDirectories = expDir;

      // Resets the filter to show all the files.
      parseFilter(filterChoice.getItem(0));
      if (pattern.indexOf("*") != -1) {
	 // A bare pattern such as "*.txt" is wrapped with "(" so that parseFilter can tokenize it.
	 parseFilter("(" + pattern);
      }
      if (pattern.length() > 0) {
	 fileNameField.setText(pattern);
      }
      setDirectory(defaultDir);
   }

   /**
    * For details related to Java 1.0 UI events, please refer to the Java documentation.
    * 
    * @param event
    */
   public boolean handleEvent (Event event) {
      switch (event.id) {

	 case Event.WINDOW_DESTROY: {
	    result = resources.getString("CancelLabel");
	    notifyRequester();
	    return true;
	 }

	 case Event.LIST_SELECT: {
	    if (event.target == fileTable) {
	       Integer arg = (Integer) event.arg;
	       ListItem tempItem;
	       tempItem = fileTable.getItem(arg.intValue());
	       updateFileNameField();
	    }
	    break;
	 }

	 case Event.LIST_DESELECT: {
	    if (event.target == fileTable) {
	       Integer arg = (Integer) event.arg;
	       ListItem tempItem;
	       tempItem = fileTable.getItem(arg.intValue());
	       if (!(tempItem.getIcon() == resources.iconFolder || tempItem.getIcon() == resources.iconDelete)) {
		  updateFileNameField();
	       }
	    }
	    return true;
	 }

	 case Event.ACTION_EVENT: {
	    if (event.target == okButton) {
	       // A "*" in the name field makes Okay act as an apply-filter command, and the dialog
	       // stays open.
	       if (fileNameField.getText().indexOf("*") == -1) {
		  // In single-select mode, an empty selection beeps instead of completing the dialog.
		  if (singleSelect && !(getSelectedFile().length() > 0)) {
		     Toolkit.getDefaultToolkit().beep();
		  } else {
		     result = (String) event.arg;
		     notifyRequester();
		  }
	       } else {
		  parseFilter("(" + fileNameField.getText());
		  refreshFileList();
	       }
	    } else if (event.target == detailsViewButton) {
	       showDetails = true;
	       detailsViewButton.setRaised(false);
	       listViewButton.setRaised(true);
	       refreshFileList();
	       repaint();
	    } else if (event.target == listViewButton) {
	       showDetails = false;
	       detailsViewButton.setRaised(true);
	       listViewButton.setRaised(false);
	       refreshFileList();
	       repaint();
	    } else if (event.target == cancelButton) {
	       result = (String) event.arg;
	       notifyRequester();
	    } else if (event.target == upButton) {
	       // With no separator left, the dialog goes up to the root or drive listing.
	       int pos = currentDir.lastIndexOf(File.separator);
	       if (pos != -1) {
		  setDirectory(currentDir.substring(0, pos));
	       } else {
		  setDirectory("");
	       }
	    } else if ((event.target == pathField) || (event.target == setLabelButton)) {
	       setDirectory(pathField.getText());
	    } else if (event.target == fileTable) {
	       Integer arg = (Integer) event.arg;
	       ListItem tempItem;
	       tempItem = fileTable.getItem(arg.intValue());
	       if (tempItem.getIcon() == resources.iconFolder || tempItem.getIcon() == resources.iconDelete) {
		  // Drive labels already hold the drive prefix, so no separator is inserted after the
		  // root.
		  if (currentDir.equals("") && isWindows) {
		     setDirectory(currentDir + tempItem.getLabel(0));
		  } else {
		     setDirectory(currentDir + File.separator + tempItem.getLabel(0));
		  }
	       } else {
		  // Activating a file completes the dialog as if Okay had been pressed.
		  result = resources.getString("OkayLabel");
		  notifyRequester();
	       }
	    } else if (event.target == filterChoice) {
	       // Changes the current filter.
	       parseFilter(filterChoice.getSelectedItem());
	       refreshFileList();
	    } else if (event.target == fileNameField) {
	       String newFilter = fileNameField.getText();
	       if (newFilter.indexOf("*") != -1) {
		  // A typed wildcard becomes the active filter. The field is then selected so the pattern
		  // is easy to replace.
		  parseFilter("(" + newFilter);
		  refreshFileList();
		  fileNameField.selectAll();
	       }
	    }
	    return true;
	 }

	 default:
	    break;
      }
      return super.handleEvent(event);
   }
}
