/*
 * Implements a browser applet that collects local files and form fields and posts them to a server
 * as one multipart request. Page scripts call the public methods. upload, submit, selectAdd and
 * setError only queue string events, which the single thread started in init drains in run, so
 * dialogs and network work happen on that thread. submit reads an HTML form through COM dispatch
 * into the parallel name and value vectors and the upload file list. processUpload then validates
 * the files, asks for confirmation, measures the request in a dry run, opens the connection,
 * writes the request and reads the reply. The reply either rewrites the page or goes to the finish
 * URL as STATUS. Most public methods do nothing or return a sentinel until init has set
 * initialized.
 */
package com.ixvano.appletfile;

import com.ms.com.ComLib;
import com.ms.com.Dispatch;
import com.ms.com.Variant;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Runnable so the applet instance is also the body of the event thread started in init; its
 * monitor guards the event queue, and the wait calls in run, waitForReady and waitForIdle release
 * it while they block.
 */
public class FileUpload extends Applet implements Runnable {

    // Limits
    private boolean permitted = false;
    /**
     * Byte sizes from the errorLimit and warningLimit parameters: a file larger than errorLimit
     * stops the upload, one larger than warningLimit asks first, and 0 turns either check off.
     */
    private int errorLimit = 0;
    private int warningLimit = 0;

    // Platform flags
    private boolean isMacOs;
    private boolean isNetscape;

    // State flags
    private volatile boolean initialized = false;
    /**
     * Set by destroy; waitForReady and run return when they see it, and upload, submit and select
     * refuse to start new work.
     */
    private volatile boolean destroyed = false;
    /**
     * True while the event thread handles an event; entry points that would start new work check
     * it, and destroy waits for it to clear.
     */
    private volatile boolean busy = false;

    // Event queue
    private Vector eventQueue;

    // Configuration
    private boolean noFileList = false;
    /**
     * From the noProgress parameter; when set, the progress dialog is still updated and asked for
     * cancel state but never shown.
     */
    private boolean noProgress;
    private boolean noOptionText = false;
    private int minFiles = 0;
    private int maxFiles = 0;
    private boolean includeDate;
    private boolean includeMD5;
    private boolean autoZip;
    /**
     * True when the page gave no file1 parameter; isConfirmRemembered then treats the confirmation
     * as already remembered.
     */
    private boolean noFileParam;

    // File data
    protected String directory;
    private String fileMask = "";
    /**
     * Patterns from filter1, filter2 and so on, read in order until the first missing number.
     */
    protected Vector filters;
    /**
     * Paths posted by postFiles; upload and submit start a new vector, then processUpload appends
     * the list window's files.
     */
    protected Vector uploadFiles;

    // Dialogs
    private FileListDialog fileList = null;
    private UploadOptions uploadOptions = null;
    private ProgressDialog progressDialog = null;
    private AppletFileDialog browseDialog = null;
    private Messages resources;

    // Upload parameters
    private URL alternateUrl = null;
    /**
     * Target of the post, resolved against the document base; set by upload or from the form's
     * action in submit.
     */
    private String actionUrl;
    /**
     * Page shown after an upload; processUpload reloads it from the finishurl parameter each time,
     * and readResponse may append STATUS to it or clear it.
     */
    private String finishUrl = null;
    private String userAgent = null;
    private String cookie = null;
    /**
     * Request length found by the dry run of postFiles and handed to UploadConnection; after the
     * real pass it holds the bytes actually written.
     */
    private long bytesSent;
    /**
     * True when the upload came from upload() rather than submit(); only a submit's reply may
     * replace the page in readResponse.
     */
    private boolean fromUpload = false;
    private String uploadResponse;
    /**
     * Prefix naming the current stage; processUpload appends a caught exception's text to it to
     * build the message shown to the user.
     */
    private String statusMessage = "";

    // Upload tracking
    public int hasLoaded = 1;
    private int uploadCount = 0;
    /**
     * Seconds, from the timeOut parameter with 100 as default; multiplied by 1000 when passed to
     * the connection.
     */
    protected int timeOut;

    // MSIE submit state
    private Object form;
    /**
     * COM objects for the submitted form and its document, kept until processUpload releases them;
     * upload() sets form to null.
     */
    private Object document;

    // Cached fields for upload
    private Vector fieldNames;
    /**
     * Parallel to fieldNames: entry i of each forms one field of the request, so adding and
     * clearing always touch both.
     */
    private Vector fieldValues;

    // Temporary state
    protected File tempFile;
    private String tempText = null;
    private int tempIndex = -1;
    /**
     * Text for the next error event; setError stores it and run shows it through reportError.
     */
    private String errorMessage = "";

    // Icons by file extension
    protected Hashtable icons;

    // Settings
    private Properties settings;
    /**
     * Reads an integer applet parameter, returning defaultVal when it is absent or not a number;
     * for example timeOut set to abc gives 100 in init.
     */
    protected int getIntParameter(String paramName, int defaultVal) {
        String valStr = getParameter(paramName);

        try {
            if (valStr == null)
                return defaultVal;
            else
                return Integer.parseInt(valStr);
        }
        catch (Exception ex) {
            return defaultVal;
        }
    }

    /**
     * Empties both field vectors together so they stay the same length.
     */
    public synchronized void clearElements() {
        fieldNames.removeAllElements();
        fieldValues.removeAllElements();
    }

    public boolean hasInitialized() {
        return initialized;
    }

    /**
     * Shows and starts the progress window, then builds an UploadConnection to the action URL. The
     * request length must be known before connecting, so postFiles first runs in calculate-only
     * mode to set bytesSent. Returns null if that dry run or the user cancels; a malformed URL or
     * a connection failure throws.
     */
    private Object openConnection(Object form, String boundary)
            throws Exception {
        // Prepare connection. Show progress dialog and enable cancel button.
        Object connection = null;
        int port;

        progressDialog.setIconImage(resources.iconUpload);
        if (!noProgress)
            progressDialog.show();

        progressDialog.setProgress(0L);
        progressDialog.start();

        // Set before each risky step so processUpload can prefix a caught exception with the URL
        // and the stage, here a bad action URL.
        statusMessage = getUploadUrl() + "\n" + resources.getString(
                "BadActionError") + "\n";

        // Parse URL. If badly formed, throw exception
        URL url = new URL(getDocumentBase(), actionUrl);
        String protocol = url.getProtocol();

        // getPort gives -1 when the URL names no port; that value goes to UploadConnection as it
        // is.
        port = url.getPort();

        // Dry run to compute the request length
        if (postFiles(null, boundary, true) == false)
            return null;

        // From here a failure is reported as a connection error rather than a bad action.
        statusMessage = getUploadUrl() + "\n" + resources.getString("ConnectError") + "\n";

        progressDialog.setMessage(
                resources.formatString("ConnectingMessage", url.getHost()));

        // timeOut is in seconds, so the default 100 becomes 100000 milliseconds here.
        connection = new UploadConnection(userAgent,
                getParameter("authorization"), protocol, url.getHost(), port, url.getFile(), cookie,
                boundary, bytesSent, timeOut * 1000);

        // Checked again because the user may cancel while the connection is being made.
        if (progressDialog.isCancelled())
            return null;
        else
            return connection;
    }

    /**
     * Writes the fields and files through an UploadRequest. Called twice per upload: first with
     * calculateOnly and no connection, where the request only counts bytes, then with the open
     * connection. Returns false if the progress dialog reports cancel at the end; bytesSent takes
     * the request's byte count either way.
     */
    private boolean postFiles(Object connection, String boundary,
                              boolean calculateOnly)
            throws Exception {
        // Builds the multipart request from the fields and upload files.
        // connection is the connection to write to
        // boundary is the boundary string to use
        // With calculateOnly set, only the request length is computed.
        int fileNumber = 0;
        // Result is not used
        getObjectProperty(form, "elements");
        int fieldNumber;
        File file;
        UploadRequest request = null;
        long totalBytes = 0;
        int fileCount = 0;
        Enumeration files;

        // First, compute the bytes to upload.
        files = uploadFiles.elements();
        // Sums the sizes of every listed file, readable or not; two files of 300 and 700 bytes
        // give a total of 1000.
        while (files.hasMoreElements()) {
            file = new File((String) files.nextElement());
            totalBytes += file.length();
            fileCount++;
        }

        // Now set up the progress indicator
        if (!calculateOnly) {
            // One more than the byte sum, so the total is at least 1 even with no files; the
            // example above gives 1001.
            progressDialog.setTotal(totalBytes + 1);
            progressDialog.stopThread();
        }

        statusMessage = getUploadUrl() + "\n" + resources.getString("RequestError") + "\n";

        // The two constructors differ in the connection; without one the request has nowhere to
        // send and only counts what it would write.
        if (calculateOnly)
            request = new UploadRequest(this, resources, progressDialog, boundary);
        else {
            UploadConnection myConn = (UploadConnection) connection;
            request = new UploadRequest(this, resources, progressDialog, boundary, myConn, connection);
        }

        // Add the metadata first
        for (fieldNumber = 0; fieldNumber < fieldNames.size(); fieldNumber++) {
            // Fields go first, in the order they were collected, so the server reads all metadata
            // before any file data.
            request.writeFormField((String) fieldNames.elementAt(fieldNumber),
                    (String) fieldValues.elementAt(fieldNumber));
        }

        // Add the files. Open each file and copy the bytes.
        if (fileCount > 0) {
            // Sent only when there is at least one file; it carries the current directory string,
            // which may be empty.
            request.writeFormField("FILE_DIR", directory);

            files = uploadFiles.elements();
            // Stops between files once the user cancels; the trailer below is still written.
            while (files.hasMoreElements() && !progressDialog.isCancelled()) {
                file = new File((String) files.nextElement());
                // Missing or unreadable files are skipped without error, and fileNumber counts
                // only files written, so their indexes stay consecutive.
                if (file.exists() && file.canRead()) {
                    request.writeFile(file, fileNumber, progressDialog);
                    fileNumber++;
                }
                // Counts every listed file in the real pass, including skipped ones; the dry run
                // leaves uploadCount untouched.
                if (!calculateOnly)
                    uploadCount++;
            }
        }

        // Write the trailer and close.
        request.finish();

        // After the dry run this is the full request length that openConnection passes on.
        bytesSent = request.getBytesWritten();
        if (progressDialog.isCancelled()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolves the name against the code base and asks the applet context for the image, returning
     * null only when building the URL or the call throws; the image data may arrive later.
     */
    private Image loadImage(String imageName) {
        // This function loads an image from the applet's code base.

        Image image = null;

        // Try codebase
        try {
            URL url = new URL(getCodeBase(), imageName);

            image = getAppletContext().getImage(url);
        } catch (Exception ex) {
            System.out.println("Failed loading image " + imageName);
        }

        return image;
    }

    /**
     * Only in nofilelist mode does the list live in its own window, so only then is there
     * something to show.
     */
    public synchronized void select() {
        if (noFileList && initialized && !destroyed && !busy) {
            fileList.show();
        }
    }

    private void reportError() {
        showError(errorMessage);
    }

    /**
     * Polls every 100 ms because nothing notifies when initialized changes; wait releases the
     * monitor so other synchronized methods can run meanwhile. It also returns on destroy, so the
     * event thread can still exit after an init that ended early.
     */
    private synchronized void waitForReady() {
        while (!initialized && !destroyed) {
            try {
                wait(100L);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Appends to both vectors together so names and values stay paired; a repeated name is kept as
     * a separate field.
     */
    public synchronized void addElement(String name, String value) {
        fieldNames.addElement(name);
        fieldValues.addElement(value);
    }

    private void showAddDialog() {
        fileList.showFileChooser();
    }

    /**
     * Builds an HTTP-style date from getFileTime: toGMTString may give a one-digit day, which is
     * padded, and the weekday from getDay goes in front, so a string starting "5 " becomes "Tue,
     * 05 ...". A time of 0 gives an empty string.
     */
    protected String formatDate(File file) {
        String dateStr = "";
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

        long l = getFileTime(file);

        if (l != 0) {
            Date date = new Date(l);

            dateStr = date.toGMTString();

            if (dateStr.substring(1, 2).equals(" "))
                dateStr = "0" + dateStr;

            dateStr = days[date.getDay()] + ", " + dateStr;
        }

        return dateStr;
    }

    /**
     * Reads a COM property through Dispatch; null on any failure lets callers tell a missing
     * property from false, which submit uses both as a loop end and when deciding what to include.
     */
    private Boolean getBooleanProperty(Object element, String propName) {
        try {
            Variant value = Dispatch.get(element, propName);
            return new Boolean(value.toBoolean());
        }
        catch (Exception ex) {
            return null;
        }
    }

    public String getAppletInfo() {
        return "Name: AppletFile 3.0.0 FileUpload\n"
                + "Author: Example Vendor\n"
                + "Copyright 1998-2002 Sample Software Ltd. All Rights Reserved.\n";
    }

    /**
     * Returns the property as a COM object, or null when the dispatch call fails.
     */
    private Object getObjectProperty(Object element, String propName) {
        try {
            return Dispatch.get(element, propName).toObject();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null until init completes; afterwards the progress dialog's current message.
     */
    public String getUploadStatus() {
        if (initialized)
            return progressDialog.getMessage();
        else
            return null;
    }

    public int gethasLoaded() {
        return hasLoaded;
    }

    /**
     * Does nothing when the progress dialog was never made or was disposed; otherwise the running
     * upload sees the cancel flag between files and after connecting.
     */
    public void cancel() {
        // This function cancels the upload, if one is
        // in progress.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Starts an upload of the list window's files without a form: stores target, agent and cookie,
     * resets progress and queues an upload event. Ignored while busy, after destroy or without
     * file permission; fromUpload keeps readResponse from replacing the page.
     */
    public synchronized void upload(String url, String agent,
                                    String cookie) {
        if (!destroyed && !busy && permitted) {
            actionUrl = url;
            userAgent = agent;
            this.cookie = cookie;
            progressDialog.reset();
            form = null;
            uploadFiles = new Vector();
            fromUpload = true;
            eventQueue.addElement("upload");
            notifyAll();
        }
    }

    /**
     * Beeps, shows the message with OK and Cancel buttons, and returns true only when the chosen
     * label equals the Cancel label, so any other result means carry on.
     */
    private boolean askRetry(String message) {
        // This function pops a window with okay and cancel
        // buttons. It returns true if the user chose cancel.
        String[] buttons = new String[2];
        buttons[0] = resources.getString("OkayLabel");
        buttons[1] = resources.getString("CancelLabel");
        MessageDialog questionDialog = new MessageDialog(
                resources.getString("UploadErrorTitle"),
                resources.iconSaveAll,
                message,
                buttons);
        Toolkit.getDefaultToolkit().beep();
        questionDialog.show();
        return questionDialog.getResult().equals(
                resources.getString("CancelLabel"));
    }

    /**
     * Creates the Messages object on first use; init calls it before anything that formats an
     * error or loads icons.
     */
    protected Messages getResources() {
        if (resources == null) {
            resources = new Messages(this);
        }
        return resources;
    }

    /**
     * Used when the user declines the confirmation; the dialog's cancel flag and message then
     * match a cancel from the progress window.
     */
    private void abortUpload() {
        // User has decided to abort operation. Update the progress
        // dialog.
        progressDialog.cancel();
        progressDialog.setMessage(resources.getString("CancelLabel"));
    }

    public String getDirectory() {
        if (initialized)
            return directory;
        else
            return null;
    }

    public void setDirectory(String dir) {
        if (initialized)
            directory = dir;
    }

    /**
     * Queues exit so run returns, waits for any event in progress, then disposes the windows and
     * drops references. Events already in the queue come before exit, since run takes them from
     * the front.
     */
    public synchronized void destroy() {
        System.out.println("destroy called");

        // eventQueue is null only if destroy runs before init created it.
        if (eventQueue != null) {
            eventQueue.addElement("exit");
            notifyAll();
        }

        // Waiting here keeps the windows alive while processUpload may still be using them.
        waitForIdle();
        // Cleared before disposal so public methods that check initialized stop reaching into the
        // windows.
        initialized = false;
        destroyed = true;

        // An init that ended early on an error made no windows.
        if (browseDialog != null)
            browseDialog.dispose();
        browseDialog = null;
        if (fileList != null)
            fileList.dispose();
        fileList = null;
        if (uploadOptions != null)
            uploadOptions.dispose();
        uploadOptions = null;
        if (progressDialog != null)
            progressDialog.dispose();
        progressDialog = null;
        resources = null;
        directory = null;
        fileMask = null;
        uploadFiles = null;
        alternateUrl = null;
        userAgent = null;

        System.gc();
    }

    /**
     * Looks up FileUpload plus the document's host in the saved settings. Any stored value other
     * than false counts as remembered; with no value or false it counts only when the page gave no
     * file1 parameter.
     */
    private boolean isConfirmRemembered() {
        String remember = settings.getProperty("FileUpload." +
                getDocumentBase().getHost());

        if (remember == null || remember.equals("false")) {
            if (noFileParam)
                return true;

            return false;
        }

        return true;
    }

    /**
     * Accepts true or false in any letter case; any other text, such as yes, or a missing
     * parameter gives defaultVal.
     */
    protected boolean getBooleanParameter(String paramName, boolean defaultVal) {
        String param;

        param = getParameter(paramName);

        if (param != null) {
            if (param.toLowerCase().equals("true"))
                return true;
            else if (param.toLowerCase().equals("false"))
                return false;
        }

        return defaultVal;
    }

    /**
     * Records the choice for this host and rewrites appletfile.props in the parent of user.dir,
     * the same file init reads. Write failures are ignored, so the choice then lasts only in this
     * session's Properties.
     */
    private void storeConfirmSetting(boolean confirm) {
        settings.put("FileUpload." + getDocumentBase().getHost(),
                ((confirm) ? "true" : "false"));

        try {
            File home = new File(System.getProperty("user.dir"));
            File propFile = new File(home.getParent(), "appletfile.props");

            FileOutputStream output = new FileOutputStream(propFile);
            try {
                settings.save(output, "AppletFile Properties");
            } finally {
                output.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns false before init; afterwards whatever the list window returns for the name.
     */
    public synchronized boolean addFile(String name) {
        if (initialized) {
            return fileList.addFile(name);
        } else
            return false;
    }

    /**
     * Errors are shown by the event thread rather than by the caller, which lets init report a
     * problem before its windows exist. Only one message is stored, so two calls before the thread
     * runs show the second message twice.
     */
    private synchronized void setError(String message) {
        errorMessage = message;
        eventQueue.addElement("error");
        notifyAll();
    }

    /**
     * Resolves the parameter against the document base; a malformed value queues an error naming
     * alternateUrl and falls back to defaultValue, as a missing one does.
     */
    private URL getUrlParameter(String paramName, URL defaultValue) {
        String urlStr;

        urlStr = getParameter(paramName);

        if (urlStr != null) {
            try {
                return new URL(getDocumentBase(), urlStr);
            } catch (MalformedURLException ex) {
                setError(resources.formatString("BadParameterError",
                        "alternateUrl") + "\n" + ex.toString());
            }
        }

        return defaultValue;
    }

    /**
     * Polls every 100 ms until run clears busy; wait releases the monitor that run needs to take
     * its next event.
     */
    private synchronized void waitForIdle() {
        while (busy) {
            try {
                wait(100L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Null is ignored; a release failure is shown to the user rather than thrown.
     */
    private void releaseCom(Object object) {
        if (object == null)
            return;

        try {
            ComLib.release(object);
        } catch (Exception ex) {
            showError(ex.toString());
        }
    }

    public boolean getAutoZip() {
        return autoZip;
    }

    /**
     * Like the other setters here, ignored until init completes.
     */
    public void setAutoZip(boolean param) {
        if (initialized) {
            autoZip = param;
        }
    }

    /**
     * Event loop of the thread started in init. Each event is taken from the front of the queue:
     * error shows its dialog, exit ends the thread, and other events wait for init, then run with
     * busy set and system permission asserted.
     */
    public synchronized void run() {
        String event;

        for (; ;) {
            // Wait for an event
            if (eventQueue.size() == 0) {
                // Woken by notifyAll from the methods that queue events; an interrupt just falls
                // through to the dispatch.
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // Dispatch event
            event = (String) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);

            // After an error dialog the loop still reaches the ready wait below, but nothing
            // further is done for that event.
            if (event.equals("error")) {
                // Error
                reportError();
            }
            else if (event.equals("exit")) {
                // Exit
                return;
            }

            // Wait for initialization; exit if destroyed
            waitForReady();

            // destroy can end the ready wait; stop here rather than touch disposed windows.
            if (destroyed)
                return;

            // Mark busy
            busy = true;

            // Do it
            PolicyEngine.assertPermission(PermissionID.SYSTEM);

            if (event.equals("upload"))
                processUpload();
            else if (event.equals("add"))
                showAddDialog();

            // Mark not busy
            busy = false;
        }
    }

    /**
     * Reads the parameters, checks file permission, loads icons and colour, builds the dialogs,
     * loads saved settings and finally sets initialized. On a permission or colour error it
     * returns early with initialized false, and the queued error is shown by the event thread.
     */
    public void init() {
        // Initialize and validate
        String par;
        String filenames[];

        System.out.print(getAppletInfo());

        // Mark platform as Mac OS or Netscape
        isMacOs = System.getProperty("os.name").startsWith("Mac OS");
        // These two flags select the date corrections in getFileTime.
        isNetscape = System.getProperty("java.vendor").startsWith("Netscape");

        // Initialize event queue
        eventQueue = new Vector();

        // Start event queue thread
        new Thread(this).start();

        // Get resources
        getResources();
        // Writes icon fields into the resources object, so getResources above must run first.
        loadResources();

        // Detect error and warning limits
        errorLimit = getIntParameter("errorLimit", 0);
        warningLimit = getIntParameter("warningLimit", 0);

        // Detect flags
        noFileList = getBooleanParameter("nofilelist", false);
        includeDate = getBooleanParameter("includeDate", false);
        includeMD5 = getBooleanParameter("includeMD5", false);
        autoZip = getBooleanParameter("autoZip", false);

        noProgress = getBooleanParameter("noProgress", false);
        // Read after getResources because a malformed value formats its error through resources.
        alternateUrl = getUrlParameter("alternateurl", null);
        noOptionText = getBooleanParameter("noOptionText", false);
        timeOut = getIntParameter("timeOut", 100);

        // Get minimum and maximum file counts
        maxFiles = getIntParameter("maxfiles", 0);
        minFiles = getIntParameter("minfiles", 0);

        // A positive maximum caps the minimum: minfiles 5 with maxfiles 3 gives 3. A maximum of 0
        // means no limit, so the minimum is left alone.
        if (minFiles > maxFiles && maxFiles > 0)
            minFiles = maxFiles;

        // Get file mask and filters.
        par = getParameter("filemask");

        if (par != null) {
            fileMask = par;
        }

        filters = new Vector();
        int count = 0;

        // Numbering stops at the first missing filterN, so a gap hides every later filter.
        while (getParameter("filter" + (count + 1)) != null) {
            filters.addElement(getParameter("filter" + (count + 1)));
            count++;
        }

        int numFiles = 0;

        // Count the number of files specified.
        while (getParameter("file" + (numFiles + 1)) != null) {
            // Only counts here; the array is sized from the count and filled in the next loop.
            numFiles++;
        }

        // Read in file specifications. If not using Windows,
        // convert backslashes to the local separator.
        filenames = new String[numFiles];

        for (int i = 0; i < numFiles; i++) {
            filenames[i] = getParameter("file" + (i + 1));

            // Where the separator is not a backslash, backslashes become that separator; with a
            // slash, a\b.txt becomes a/b.txt.
            if (File.separatorChar != '\\')
                filenames[i] = filenames[i].replace('\\', File.separatorChar);
        }

        // Request system permission.
        try {
            // A failure to assert is ignored; the read check below decides.
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
        }
        catch (Exception ex) {
        }

        // Check file system access.
        try {
            // Reading the root throws a security exception when file access is denied, leaving
            // permitted false; the boolean result of canRead is not used.
            new File(File.separator).canRead();
            permitted = true;
        }

        catch (Exception ex) {
        }

        // Without permission, report an error or go to the alternate URL.
        if (permitted == false) {
            // Without an alternate page the error is queued and init stops with initialized false.
            if (alternateUrl == null) {
                setError(resources.getString("NoPermissionError"));
                return;
            }

            // Otherwise the browser is sent to the alternate page, and init stops the same way.
            getAppletContext().showDocument(alternateUrl, "_self");
            return;
        }

        // Parse icons.
        icons = new Hashtable();

        int iconNumber = 0;
        MediaTracker tracker = new MediaTracker(this);

        // Each iconN value is an image path followed by a bracketed list of extensions, such as
        // icons/doc.gif (DOC, txt).
        while (getParameter("icon" + (iconNumber + 1)) != null) {
            Image image;
            String iconLine = getParameter("icon" + (iconNumber + 1));

            // Incremented before use, so MediaTracker ids start at 1.
            iconNumber++;

            try {
                // The path is the text before the opening bracket, trimmed; a value with no
                // bracket makes substring throw, and that icon is skipped.
                image = getAppletContext().getImage(new URL(getDocumentBase(),
                        iconLine.substring(0, iconLine.indexOf("(")).trim()));
                tracker.addImage(image, iconNumber);
            }
            catch (Exception e) {
                System.out.println(e.toString());
                continue;
            }

            StringTokenizer st;

            // Splits on brackets, commas and spaces, so the example maps doc and txt to its image;
            // extensions are lower-cased, and a later icon replaces an earlier one for the same
            // extension.
            st = new StringTokenizer(iconLine.substring(iconLine.
                    indexOf("(")),
                    "(, )");
            while (st.hasMoreTokens()) {
                String ext = st.nextToken().toLowerCase();

                icons.put(ext, image);
            }
        }

        // Blocks until every tracked icon has loaded or failed, so the images are complete before
        // the dialogs are built.
        if (iconNumber > 0) {
            try {
                tracker.waitForAll();
            }
            catch (Exception ex) {
            }
        }

        // Get colors.
        par = getParameter("bgColor");

        if (par != null) {
            // Only #RRGGBB is accepted: exactly seven characters starting with #. The six hex
            // digits give the RGB value, so #FF0000 is red, while #12345G fails parsing and ends
            // init like a wrong length.
            if (par.length() != 7 || !par.startsWith("#")) {
                setError(resources.formatString("BadParameterError", "bgColor"));
                return;
            }
            else {
                try {
                    setBackground(new Color(Integer.valueOf(par.substring(1),
                            16).intValue()));
                }
                catch (NumberFormatException ex) {
                    setError(resources.formatString("BadParameterError", "bgColor"));
                    return;
                }
            }
        }

        // Check default directory.
        String dirName = getParameter("directory");
        // A directory parameter is used only when it names an existing path; a missing, empty or
        // nonexistent one gives an empty directory.
        if (dirName != null) {
            if (dirName.length() != 0) {
                File dir = new File(dirName);

                if (dir.exists()) {
                    directory = dirName;
                }
                else {
                    directory = "";

                }
            }
            else
                directory = "";
        }
        else
            directory = "";

        // Clear applet display.
        this.removeAll();

        // Create browse dialog.
        if (browseDialog == null) {
            String title = getParameter("browseTitle");

            if (title == null || title.length() == 0) {
                title = resources.getString("BrowseTitle");
            }

            browseDialog = new AppletFileDialog(title, resources, false,
                    getBooleanParameter("selectFolders", false));
        }

        // Create file list; with noFileList, it gets its own title.
        if (!noFileList) {
            // Normally the list is shown inside the applet; with nofilelist the applet is shrunk
            // to 1 by 1 and the list gets its own titled window, which select shows.
            fileList = new FileListDialog(this, resources, filenames,
                    browseDialog);
        } else {
            this.resize(1, 1);
            String title = getParameter("fileListTitle");

            if (title == null || title.length() == 0) {
                title = resources.getString("FileListTitle");
            }

            fileList = new FileListDialog(this, resources, filenames,
                    browseDialog, title);
        }

        uploadOptions = new UploadOptions(this);

        // Recorded so isConfirmRemembered can skip the confirmation when the page names no file1.
        if (getParameter("file1") != null) {
            noFileParam = false;
        }
        else
            noFileParam = true;

        // Create progress dialog.
        progressDialog = new ProgressDialog(this,
                resources.getString("UploadProgressTitle"), 0L, getResources());

        // Open properties file for reading
        settings = new Properties();

        // Settings live in appletfile.props in the parent of user.dir; a missing or unreadable
        // file leaves them empty.
        try {
            File home = new File(System.getProperty("user.dir"));
            File propFile = new File(home.getParent(), "appletfile.props");

            FileInputStream input = new FileInputStream(propFile);
            try {
                settings.load(input);
            } finally {
                input.close();
            }
        } catch (Exception ex) {
        }

        // Set up value lists
        fieldNames = new Vector();
        fieldValues = new Vector();

        // Get finish parameter
        finishUrl = getParameter("finishurl");

        // Applet initialized; set flag
        initialized = true;
    }

    /**
     * Once the list window exists, every AWT event goes to it and its result is returned; before
     * that the default handling applies.
     */
    public boolean handleEvent(Event e) {
        if (fileList != null) {
            return fileList.handleEvent(e);
        }
        return super.handleEvent(e);
    }

    public int getUploadCount() {
        return uploadCount;
    }

    /**
     * Beeps and shows a one-button dialog titled with the upload error title.
     */
    private void showError(String message) {
        String[] buttons = new String[1];
        buttons[0] = resources.getString("OkayLabel");
        MessageDialog errorDialog = new MessageDialog(
                resources.getString("UploadErrorTitle"),
                resources.iconSaveAll,
                message,
                buttons);
        Toolkit.getDefaultToolkit().beep();
        errorDialog.show();
    }

    /**
     * Returns the file's last-modified time in milliseconds, corrected for the platform; 0 means
     * the time is unknown and is passed back unchanged.
     */
    protected long getFileTime(File file) {
        try {
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
        } catch (Exception ex) {
        }

        long l = file.lastModified();

        if (l != 0) {
            // On Mac OS a fixed offset is added, then one more hour when the result falls outside
            // daylight saving time in the default zone.
            if (isMacOs) {
                // Mac OS: shift by a fixed offset, and add an hour
                // outside daylight saving time.
                l += 2212136900000L;
                Date date = new Date(l);

                if (!(TimeZone.getDefault().inDaylightTime(date)))
                    l += 3600000L;
            } else if (isNetscape) {
                // Compensate for daylight saving time at the file
                // date versus at the current date.
                if (TimeZone.getDefault().inDaylightTime(new Date(l)))
                    l += 3600000L;
                // The two steps cancel when both dates share the same daylight state; a summer
                // file time read in winter gains an hour, a winter one read in summer loses an
                // hour.
                if (TimeZone.getDefault().inDaylightTime(new Date()))
                    l -= 3600000L;
            }
        }

        return l;
    }

    /**
     * Action URL resolved against the document base, or null when it is malformed; used in the
     * error prefixes.
     */
    protected String getUploadUrl() {
        String urlStr = null;

        try {
            URL url = new URL(getDocumentBase(), actionUrl);
            urlStr = url.toString();

        } catch (MalformedURLException ex) {
            // Do nothing.
        }

        return urlStr;
    }

    public void stop() {
        System.out.println("stop called");
    }

    /**
     * Returns the number of files the list window added, or -1 before init; the directory is
     * remembered only when at least one file was found.
     */
    public synchronized int addFiles(String dirName, String fileMask,
                                     boolean subDirs) {
        int numFiles;

        if (initialized) {
            numFiles = fileList.addFilesFromDirectory(dirName, fileMask,
                    subDirs);

            if (numFiles > 0)
                setDirectory(dirName);

            return numFiles;
        }

        return -1;
    }

    /**
     * -1 before init; otherwise the size reported by the list window for that index.
     */
    public long getFileSize(int index) {
        if (initialized)
            return fileList.getFileSize(index);
        else
            return -1L;
    }

    public String getFileMask() {
        if (initialized)
            return fileMask;
        else
            return null;
    }

    public void setFileMask(String mask) {
        if (initialized) {
            fileMask = mask;
        }
    }

    /**
     * Null before init or when the list has no file at that index; otherwise the file's date as
     * formatDate builds it.
     */
    public synchronized String getFileDate(int index) {
        String dateStr;
        String filename;

        if (initialized) {
            filename = fileList.getFileName(index);

            if (filename != null) {
                dateStr = formatDate(new File(filename));
            }
            else
                dateStr = null;

            return dateStr;
        }

        return null;
    }

    public void start() {
        System.out.println("start called");
    }

    /**
     * Ignored before init; the title goes straight to the browse dialog.
     */
    public void setBrowseTitle(String title) {
        if (initialized) {
            browseDialog.setTitle(title);
        }
    }

    public String getBrowseTitle() {
        if (initialized) {
            return browseDialog.getTitle();
        }

        return null;
    }

    /**
     * Loads each icon from the code base into the shared Messages object; a failed load only
     * leaves that icon null.
     */
    private void loadResources() {

        resources.iconOkay = loadImage("okay.gif");
        resources.iconFile = loadImage("cancel.gif");
        resources.iconAdd = loadImage("add.gif");
        resources.iconRemove = loadImage("remove.gif");
        resources.iconYes = loadImage("back.gif");
        resources.iconSaveAll = loadImage("excl.gif");
        resources.iconUpload = loadImage("upload.gif");
        resources.defaultIcon = loadImage("file.gif");
        resources.iconFolder = loadImage("folder.gif");
        resources.iconDelete = loadImage("drive.gif");
        resources.iconWarning = loadImage("details.gif");
        resources.iconList = loadImage("list.gif");
        resources.iconInfo = loadImage("question.gif");
    }

    /**
     * Reads an HTML form through COM dispatch and queues its upload. File fields add to
     * uploadFiles; other named elements become name and value pairs, and select lists contribute
     * their chosen options. Runs only when called from script while idle; it returns false in
     * every case, and the upload happens later on the event thread.
     */
    public synchronized boolean submit(Object caller, Object form, boolean calledByJS) {
        int index;
        Object element;
        Object nestedElement;
        Object elements;
        Object options;
        String name;
        String value;
        String type;
        Boolean include;
        int fileNum = 1;
        int textareaNum = 1;

        // Checked before anything else; under Apple's Java the error is queued and the form is not
        // read.
        if (System.getProperty("java.vendor").startsWith("Apple")) {
            setError("The submit method is not supported under MacOS. Use the upload method instead.");
            return false;
        }

        if ((calledByJS) && !destroyed && !busy) {
            try {
                // A missing http.agent makes equals throw, which is caught and leaves userAgent
                // null; the bare value Java is replaced with a fixed browser string.
                userAgent = System.getProperty("http.agent");
                if (userAgent.equals("Java"))
                    userAgent = "Mozilla/4.0 (compatible; MSIE 5.0; Win32)";
            }
            catch (Exception ex) {
            }

            // A fresh count for this submit; postFiles adds to it during the real pass.
            uploadCount = 0;
            // Marks this as a form submit so readResponse may write the server reply into the
            // page.
            fromUpload = false;
            progressDialog.reset();

            if (permitted == false) {
                showError(resources.getString("NoPermissionError"));
            } else {
                this.form = form;

                // The document is kept so processUpload can release it after the upload; the
                // cookie read from it goes with the request.
                this.document = getObjectProperty(this.form, "document");
                this.cookie = getStringProperty(this.document, "cookie");

                // Start new lists of upload files and fields.
                uploadFiles = new Vector();
                clearElements();

                // Get the action URL
                actionUrl = getStringProperty(this.form, "action");

                // Get the list of form elements
                index = 0;
                // Elements are fetched by index until item fails or an element has no readable
                // name, which ends the walk.
                elements = getObjectProperty(this.form, "elements");
                element = getItem(elements, index);

                while (element != null && (name = getStringProperty(element,
                        "name")) != null) {
                    value = getStringProperty(element, "value");
                    type = getStringProperty(element, "type");
                    options = getObjectProperty(element, "options");

                    // fileNum is the next expected FILEn name: a typeless element named FILE1
                    // holding a path becomes an upload file, and the next one matched is FILE2. A
                    // file input holding a path is added the same way and also advances fileNum.
                    if (type == null && name.equals("FILE" + fileNum)
                            && value != null && value.length() > 0) {
                        // Upload file from a field without a type.
                        uploadFiles.addElement(value);
                        fileNum++;
                        index++;
                        releaseCom(element);
                        element = getItem(elements, index);
                        continue;
                    } else if (type != null && type.equals("file")
                            && value != null && value.length() > 0) {
                        // Upload file from a file field.
                        uploadFiles.addElement(value);
                        fileNum++;
                        index++;
                        releaseCom(element);
                        element = getItem(elements, index);
                        continue;
                    } else if ((value == null && options == null)
                            || (type == null && !name.equals("FILE" + fileNum))
                            || (type != null && (type.equals("undefined") || type.equals("file")))) {
                        // Skip items with neither value nor options, items
                        // without type but the next FILEn, and "undefined"
                        // and "file" items.
                        index++;
                        releaseCom(element);
                        element = getItem(elements, index);
                        continue;
                    } else if (type == null
                            && name.equals("FILE" + fileNum)) {
                        // Empty file field without a type.
                        index++;
                        fileNum++;
                        releaseCom(element);
                        element = getItem(elements, index);
                        continue;
                    }

                    if (name != null && !name.equals("")) {
                        // Checkboxes and radio buttons count only when checked.
                        if (type != null && !type.equals("checkbox")
                                && !type.equals("radio"))
                            include = new Boolean(true);
                        else
                            include = getBooleanProperty(element, "checked");

                        // A null from the checked read counts as included below. Options are
                        // dropped unless the element is typeless or a select list, so only those
                        // take the pick-list path.
                        if (type != null && !type.equals("select-one")
                                && !type.equals("select-multiple"))
                            options = null;
                    } else {
                        // Has no name. Only an element without type is
                        // included, as a numbered text area.
                        options = null;

                        if (type == null) {
                            name = "TEXTAREA" + textareaNum;
                            textareaNum++;
                            include = new Boolean(true);
                        } else {
                            include = new Boolean(false);
                        }
                    }

                    if (options != null) {
                        // We have options, therefore it's a pick list.
                        int myIndex;

                        if (type == null) {
                            // Single selection. If value available, use it; otherwise grab
                            // text.
                            myIndex = getIntProperty(element, "selectedIndex");
                            nestedElement = getItem(options, myIndex);
                            value = getStringProperty(nestedElement, "value");

                            if (value == null || value.length() == 0)
                                value = getStringProperty(nestedElement, "text");

                            fieldNames.addElement(name);
                            fieldValues.addElement(value);
                        } else {
                            // Multiple selection
                            myIndex = 0;
                            // Typed lists, single or multiple, come here and walk every option
                            // until item or selected fails, adding one field per selected option.
                            // With noOptionText set, an empty value is sent as it is instead of
                            // the option text.
                            nestedElement = getItem(options, myIndex);
                            Boolean selected;

                            while (nestedElement != null &&
                                    (selected = getBooleanProperty(
                                            nestedElement, "selected"))
                                            != null) {
                                if (selected.booleanValue()) {
                                    value = getStringProperty(nestedElement,
                                            "value");

                                    if ((value == null || value.length() == 0)
                                            && !noOptionText) {
                                        value = getStringProperty(nestedElement,
                                                "text");
                                    }

                                    fieldNames.addElement(name);
                                    fieldValues.addElement(value);
                                }

                                myIndex++;
                                releaseCom(nestedElement);
                                nestedElement = getItem(options, myIndex);
                            }
                        }

                        // Each COM object is released once it is no longer needed, here and in the
                        // loops.
                        releaseCom(options);
                        nestedElement = null;
                    } else {
                        // include is null only when the checked read failed; such elements are
                        // still sent.
                        if (include == null || include.booleanValue()) {
                            fieldNames.addElement(name);
                            fieldValues.addElement(value);
                        }
                    }

                    index++;
                    releaseCom(element);
                    element = getItem(elements, index);
                }

                releaseCom(elements);
                elements = null;
                element = null;

                // Upload now
                eventQueue.addElement("upload");
                // The event thread takes this event and runs processUpload with the collected
                // form, files and fields.
                notifyAll();
            }
        }

        return false;
    }

    public String getFile(int index) {
        if (initialized) {
            return fileList.getFileName(index);
        } else
            return null;
    }

    public int getFileCount() {
        if (initialized)
            return fileList.getFileCount();
        else
            return -1;
    }

    public boolean hasChanged() {
        if (initialized)
            return fileList.consumeChanged();
        else
            return false;
    }

    /**
     * Runs on the event thread for each upload event. It checks file counts and each file's
     * existence and size, appends the list window's files to uploadFiles and asks for
     * confirmation, then connects, posts and reads the reply. The first error message is kept;
     * once the post has been tried, cleanup and the finish page always follow.
     */
    private void processUpload() {
        File file;
        String[] filenames;
        Object connection = null;
        String boundary;
        String errorMsg = null;

        // Each upload starts from the finishurl parameter, before its STATUS is added.
        finishUrl = getParameter("finishurl");

        // Get list of files.
        filenames = fileList.getFileNames();

        // Check file counts and sizes, then ask to confirm the upload.
        if (maxFiles > 0 && filenames.length > maxFiles) {
            // More files than maxfiles, or fewer than minfiles, stops before anything is sent; a
            // limit of 0 turns that check off.
            reportUploadError(resources.formatString("MaxFileError",
                    "" + maxFiles));
            return;
        } else if (minFiles > 0 && filenames.length < minFiles) {
            reportUploadError(resources.formatString("MinFileError",
                    "" + minFiles));
            return;
        } else {
            // The options window lists exactly the files that pass the checks in this loop.
            uploadOptions.clearFileNames();

            for (int i = 0; i < filenames.length; i++) {
                file = new File(filenames[i]);

                // Checks run in order: missing file, size over errorLimit, then size over
                // warningLimit, where the user may stop. With errorLimit 1000 a 1500-byte file
                // ends the upload; with only warningLimit 1000 it asks first.
                if (!file.exists()) {
                    reportUploadError(resources.formatString("FileMissingError",
                            file.getPath()));
                    return;
                } else if (errorLimit > 0 && file.length() > errorLimit) {
                    reportUploadError(resources.formatString("FileLimitError",
                            file.getPath(), "" + errorLimit));
                    return;
                } else if (warningLimit > 0 && file.length() > warningLimit) {
                    if (askLargeFileContinue(resources.formatString("FileLimitMessage",
                            file.getPath(), "" + warningLimit))) {
                        return;
                    }
                }

                uploadOptions.addFileName(filenames[i]);

                // Appended after any files submit already placed in uploadFiles.
                uploadFiles.addElement(filenames[i]);

            }

            // The window is skipped only when the noConfirm parameter is true and the choice is
            // remembered for this host; a changed checkbox state is saved back to
            // appletfile.props.
            if (filenames.length > 0) {
                boolean noConfirm = getBooleanParameter("noConfirm", false);
                boolean isConfirmed = isConfirmRemembered();

                if (!isConfirmed || !noConfirm) {
                    uploadOptions.show();

                    if (uploadOptions.isConfirmed() != isConfirmed) {
                        storeConfirmSetting(uploadOptions.isConfirmed());
                    }

                    if (uploadOptions.getChoice().equals(resources.getString("CancelLabel"))) {
                        abortUpload();
                        return;
                    }
                }
            }
        }

        // The boundary ends in the current time in milliseconds, so it changes between uploads.
        boundary = "----------------------------" + System.currentTimeMillis();

        // Try to open the connection. If we are unsuccessful, display an error.
        try {
            // openConnection returns null on cancel, which skips the real post.
            connection = openConnection(form, boundary);

            if (connection != null) {
                postFiles(connection, boundary, false);
            }
        }
        catch (Exception ex) {
            // statusMessage still names the stage that failed, so the error says where it
            // happened.
            errorMsg = statusMessage + ex.toString();
            ex.printStackTrace();
        }

        // Determine if stream was posted successfully.
        try {
            // Run even after a failed post so a cancel can still mark finishUrl; an error here is
            // kept only if none came before.
            readResponse(connection, form);
        }
        catch (Exception ex) {
            if (errorMsg == null)
                errorMsg = statusMessage + ex.toString();

            ex.printStackTrace();
        }


        // Clean up the connection
        progressDialog.hide();

        if (connection != null) {
            try {
                ((UploadConnection) connection).disconnect();
            }
            catch (Exception ex) {
            }
        }

        // An error updates the progress dialog and shows a dialog; otherwise the progress dialog
        // is marked complete.
        if (errorMsg != null) {
            reportUploadError(errorMsg);
        }
        else
            progressDialog.setComplete();

        // The COM references from submit are released after every attempt; after upload() they are
        // null and ignored.
        releaseCom(form);
        form = null;
        releaseCom(document);
        document = null;

        URL docurl;

        // Take finish action
        if (finishUrl != null) {
            // finishUrl may have gained a STATUS query or been cleared by readResponse; a
            // malformed value is reported instead of shown.
            try {
                docurl = new URL(getDocumentBase(), finishUrl);
                getAppletContext().showDocument(docurl, "_self");

            } catch (MalformedURLException ex) {
                showError(resources.formatString("BadParameterError",
                        "finishUrl")
                        + "\n" + ex.toString());
            }
        }
    }

    /**
     * Escapes text for a quoted JavaScript string: tab, newline and carriage return become
     * two-character escapes, and backslash and both quote marks get a leading backslash by falling
     * through into default. No character grows beyond two, hence the doubled buffer. For example
     * it's becomes it\'s.
     */
    private String escapeForJs(String text) {
        char[] dest = new char[text.length() * 2];
        int i, j;

        for (j = 0, i = 0; i < text.length(); i++) {
            switch (text.charAt(i)) {
                case '\t':
                    dest[j++] = '\\';
                    dest[j++] = 't';
                    break;
                case '\n':
                    dest[j++] = '\\';
                    dest[j++] = 'n';
                    break;
                case '\r':
                    dest[j++] = '\\';
                    dest[j++] = 'r';
                    break;
                case '\\':
                case '\'':
                case '"':
                    dest[j++] = '\\';
                default:
                    dest[j++] = text.charAt(i);
            }
        }

        return new String(dest, 0, j);
    }

    /**
     * The dialog's cancel flag and message are set before the error is shown, so scripts reading
     * the upload status see the cause.
     */
    private void reportUploadError(String errorMsg) {
        // This function updates the progress dialog to explain a cause
        // of error and shows an error message.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.setMessage(errorMsg);
        }

        showError(errorMsg);
    }

    /**
     * Queues the add event so the file chooser opens on the event thread; ignored before init,
     * after destroy or while busy.
     */
    public synchronized void selectAdd() {
        if (initialized && !destroyed && !busy) {
            eventQueue.addElement("add");
            notifyAll();
        }
    }

    /**
     * String form of a COM property, or null when the read fails.
     */
    private String getStringProperty(Object element, String propName) {

        try {
            Variant value = Dispatch.get(element, propName);
            return value.toString();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Integer COM property, or -1 when the read fails.
     */
    private int getIntProperty(Object element, String propName) {
        try {
            Variant value = Dispatch.get(element, propName);
            return value.toInt();
        }
        catch (Exception ex) {
            return -1;
        }
    }

    public void clearFiles() {
        if (initialized)
            fileList.clearFiles();
    }

    /**
     * Ends the request, reads the reply into a string and decides what follows. On cancel
     * finishUrl gets STATUS=CANCELED and nothing is thrown. On a read failure finishUrl is cleared
     * and the exception is rethrown after the checks. Otherwise the reply is kept for
     * getUploadResponse and either rewrites the page or is appended to finishUrl.
     */
    private synchronized void readResponse(Object connection, Object form)
            throws Exception {
        byte[] buffer = new byte[4096];
        int countBytes = -1;
        String serverResponse = "";
        statusMessage = resources.getString("ResponseError")
                + "\n";
        Exception ex = null;

        // close ends the request side; the reply is then read from the same connection.
        try {
            ((UploadConnection) connection).close();

            // We need to read contents until count == 0
            do {
                // Reading continues until read returns 0; each chunk is decoded with the
                // platform's default charset and appended.
                countBytes = ((UploadConnection) connection).read(buffer);
                serverResponse += new String(buffer, 0, countBytes);
            }
            while (countBytes != 0);

            ((UploadConnection) connection).closeInput();
        }
        catch (Exception ex1) {
            ex = ex1;
        }

        if (progressDialog.isCancelled()) {
            // A question mark is added when the URL has no query yet, otherwise an ampersand:
            // done.html becomes done.html?STATUS=CANCELED, and done.html?a=1 gets
            // &STATUS=CANCELED.
            if (finishUrl != null)
                if (finishUrl.indexOf("?") != -1)
                    finishUrl += "&STATUS=CANCELED";
                else
                    finishUrl += "?STATUS=CANCELED";
            return;
        } else if (ex != null) {
            // No reply was read: the page stays, and no finish page follows the error.
            finishUrl = null;
        } else {
            progressDialog.hide();

            uploadResponse = serverResponse;
            String trimmedResponse = serverResponse.trim();

            // For a form submit the reply replaces the page when there is no finish page, or when
            // the trimmed reply is longer than 40 characters or contains a less-than sign, as HTML
            // would. finishUrl is then cleared so processUpload stays on the written page. Uploads
            // started by upload() never rewrite the page.
            if (!fromUpload && (finishUrl == null || trimmedResponse.length() > 40
                    || trimmedResponse.indexOf("<") != -1)) {
                JSObject jsobject = JSObject.getWindow(this);
                jsobject.eval("document.close(); document.open(); document.write('" +
                        escapeForJs(serverResponse) +
                        "'); document.close();");
                finishUrl = null;
            } else if (finishUrl != null) {
                // A short reply is passed on URL-encoded: a reply of OK with finishurl done.html
                // leads to done.html?STATUS=OK.
                if (finishUrl.indexOf("?") != -1)
                    finishUrl += "&STATUS=" + URLEncoder.encode(trimmedResponse);
                else
                    finishUrl += "?STATUS=" + URLEncoder.encode(trimmedResponse);
            }
        }

        if (ex != null)
            throw ex;
    }

    public String getUploadResponse() {
        return uploadResponse;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int val) {
        timeOut = val;
    }

    /**
     * Calls the COM item method with the index as its one argument; null on failure, which is how
     * the element and option loops find their end.
     */
    private Object getItem(Object object, int index) {
        Object oa[] = new Object[1];
        oa[0] = new Variant(index);

        try {
            // Invoke "item" as a method
            Variant value = Dispatch.invoke(object, "item",
                    1, oa, null);
            return value.toObject();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Also marks the progress dialog cancelled and shows the warning there, so the state matches a
     * cancel from the progress window.
     */
    private boolean askLargeFileContinue(String message) {
        // This function handles a condition of too large a file
        // being uploaded by popping a warning message. If cancelled
        // or not desired, true is returned. If upload is to continue,
        // this function returns false.
        if (askRetry(message)) {
            progressDialog.cancel();
            progressDialog.setMessage(message);
            return true;
        }

        return false;
    }

    /**
     * -1 before init; otherwise the percentage from the progress dialog.
     */
    public int getUploadProgress() {
        if (initialized)
            return progressDialog.getPercent();
        else
            return -1;
    }

    /**
     * Removes the list window's selected entries; ignored before init.
     */
    public void selectRemove() {
        if (initialized) {
            fileList.removeSelected();
        }
    }

    public boolean getIncludeDate() {
        return includeDate;
    }

    public void setIncludeDate(boolean includeDate) {
        if (initialized) {
            this.includeDate = includeDate;
        }
    }

    public boolean getIncludeMD5() {
        return includeMD5;
    }

    public void setIncludeMD5(boolean includeMD5) {
        if (initialized) {
            this.includeMD5 = includeMD5;
        }
    }

    public void removeFile(int index) {
        if (initialized) {
            fileList.removeFile(index);
        }
    }
}
