/*
 * Builds a modal-style confirmation window that lists file names, shows a message naming the host
 * and offers Upload and Cancel buttons. show blocks the calling thread until a button press or
 * window close calls dismiss, which hides the frame and wakes the waiter. The pressed button's
 * label becomes the choice, which starts as the Cancel label so a closed window reads as cancel.
 */
package com.ixvano.appletfile;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class UploadOptions extends Frame {
  private DialogButton evaluationButton;
  private Checkbox confirmCheckbox;
  private List fileList;
  private Applet applet;
  private String choice;
  private Messages settings;

  /**
   * Synchronized because notifyAll needs this monitor; it wakes show, which loops while the window
   * is showing.
   */
  private synchronized void dismiss() {
    this.hide();
    notifyAll();
  }

  public UploadOptions(FileUpload applet) {
    super(applet.getResources().getString("ConfirmUploadTitle"));

    settings = applet.getResources();
    setBackground(Color.lightGray);
    setForeground(Color.black);
    this.setIconImage(settings.iconUpload);

    // Eight visible rows, with multiple selection enabled.
    fileList = new List(8, true);
    fileList.setBackground(Color.white);
    this.applet = applet;

    boolean noConfirm;
    String hostName = applet.getDocumentBase().getHost();
    int hostPort = applet.getDocumentBase().getPort();
    // Adds the port unless it is absent (-1) or 80; e.g. port 8080 gives "host:8080".
    if (hostPort != -1 && hostPort != 80)
      hostName += ":" + hostPort;

    Container Message = new Panel();
    Container Buttons = new Panel();
    Container ImageTop = new Panel();
    Container FileList = new Panel();
    Container North = new Panel();
    Container South = new Panel();
    Container Center = new Panel();

    // get parms
    noConfirm = applet.getBooleanParameter("noConfirm", false);

    // Build
    StringTokenizer tk = new StringTokenizer(settings.formatString("ConfirmUploadMessage", hostName), "\n");
    int tkCount = tk.countTokens();

    // With noConfirm set, one extra grid row holds the checkbox.
    Message.setLayout(new GridLayout(noConfirm ? tkCount + 1 : tkCount, 1));
    while (tk.hasMoreTokens())
      Message.add(new Label(tk.nextToken()));

    confirmCheckbox = new Checkbox(settings.getString("ConfirmLabel"));
    if (noConfirm) {
      confirmCheckbox.resize(confirmCheckbox.minimumSize());
      Message.add(confirmCheckbox);
    }

    Center.setLayout(new BorderLayout());
    Center.add("North", new Label(settings.getString("FileNamesLabel")));
    FileList.setLayout(new GridLayout(1, 1));
    FileList.add(fileList);
    Center.add("South", FileList);

    Buttons.add(new DialogButton(settings.iconUpload, settings.getString("UploadLabel")));
    Buttons.add(new DialogButton(settings.iconFile, settings.getString("CancelLabel")));
    // A second row holds the evaluation notice when it is shown.
    South.setLayout(new GridLayout(settings.evaluation ? 2 : 1, 1));
    South.add(Buttons);
    if (settings.evaluation) {
      evaluationButton = new DialogButton(null, "Licensed for evaluation purposes only. See http://www.vendor.example for details.");
      // Drawn sunken, so it looks like a link rather than a button.
      evaluationButton.setRaised(false);
      evaluationButton.setForeground(Color.blue);
      South.add(evaluationButton);
    }

    // Put Everything in a Panel
    if (settings.iconInfo != null) {
      ImageTop.add(new ImagePanel(settings.iconInfo));
      North.add(ImageTop);
    }
    North.add(Message);
    this.add("North", North);
    this.add("Center", Center);
    this.add("South", South);
    pack();
    this.resize(this.minimumSize());
    // The default choice, kept when the window is closed instead of a button being pressed.
    choice = settings.getString("CancelLabel");
  }

  public boolean isConfirmed() {
    // The checkbox is only in the window when noConfirm is set; otherwise its state stays at its
    // initial value.
    return confirmCheckbox.getState();
  }

  /** add a fileEntry to file list */
  public void addFileName(String newFile) {
    fileList.addItem(newFile);
  }

  /** this is a dialog: no-resize */
  public boolean isResizable() {
    return false;
  }

  /** we can use the call synchronously */
  public synchronized void show() {
    super.show();
    try {
      // Short wait gives the window time to appear before toFront; then it waits while the window
      // shows, until dismiss(). An interrupt returns early with whatever choice is set.
      this.wait(200);
    } catch (Exception ex) {
    }
    // Brings the frame to the front after the short wait.
    this.toFront();

    try {
      // wait releases the monitor so dismiss can run on the event thread; the loop rechecks
      // visibility after each wakeup.
      while (this.isShowing())
        this.wait();
    } catch (InterruptedException ex) {
    }
  }

  /** return choice selected */
  public String getChoice() {
    return choice;
  }

  /** remove all items from list */
  public void clearFileNames() {
    fileList.clear();
  }

  public boolean handleEvent(Event e) {
    switch (e.id) {
      case Event.ACTION_EVENT: {
        if (e.target == evaluationButton) { // evaluation link
          try {
            applet.getAppletContext().showDocument(new URL("http://www.vendor.example/appletfile/"));
          } catch (MalformedURLException ex) {
          }
        } else if (e.target instanceof DialogButton) { // one of the two button choices
          // The argument is the label sent by DialogButton, so callers compare getChoice against
          // the Upload and Cancel labels.
          choice = (String) e.arg;
          dismiss();
        }
        return true;
      }
      case Event.WINDOW_DESTROY: {
        // Leaves the choice unchanged, which is the Cancel label unless a button was pressed
        // first.
        dismiss();
        return true;
      }
      default:
        return super.handleEvent(e);
    }
  }
}
