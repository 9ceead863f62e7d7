package com.ixvano.appletfile;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.io.File;

/**
 * A progress dialog window that displays progress and can be canceled by the user.
 */

public class ProgressDialog extends Frame implements Runnable {

	private Applet applet;

	private long totalBytes;
	private long lastProgress;

	/**
	 * Volatile because the event thread sets it while another thread reads it through isCancelled.
	 */
	private volatile boolean cancelled = false;
	private Messages messages;
	private long lastUpdate = 0;
	/**
	 * Set to -2 by cancel and to 100 by setComplete.
	 */
	private int percent = 0;
	private Thread thread = null;

	private DialogButton cancelButton;
	private Label
		messageLabel,
		progressLabel,
		bytesLabel,
		countLabel;
	private ProgressBar progressBar;

	/**
	 * Sets the message of the dialog.
	 */

	protected void setPathMessage(String formatStringName, String filePath) {
		Graphics g = getGraphics();
		FontMetrics fm = g.getFontMetrics();
		g.dispose();
		// Roughly how many '0'-wide characters fit the label. For example, 300 px / 6 px minus 16
		// for "UploadingMessage" gives 34.
		int maxLength = messageLabel.size().width / fm.charWidth('0') - formatStringName.length();
		// A path without a separator has no folders to leave out.
		if (filePath.length() > maxLength && filePath.indexOf(File.separatorChar) != -1) {
			// The search starts at 1 so a leading separator is not taken as the first folder.
			int firstSeparator = filePath.indexOf(File.separatorChar, 1);
			int lastSeparator = filePath.lastIndexOf(File.separatorChar);
			if (firstSeparator == lastSeparator)
				firstSeparator = 0;
			// "C:\a\b\c\f.txt" becomes "C:\...\f.txt". With a single separator, "C:\f.txt" becomes
			// "C...\f.txt".
			filePath = filePath.substring(0, firstSeparator + 1) + "..." + filePath.substring(lastSeparator);
		}
		messageLabel.setText(messages.formatString(formatStringName, filePath));
	}

	/**
	 * Constructs a new ProgressDialog object using the given applet, title, and number of total bytes
	 * to transfer as parameters.
	 */

	public ProgressDialog(Applet applet, String title, long totalBytes, Messages messages) {
		super(title);

		this.totalBytes = totalBytes;
		this.applet = applet;
		this.messages = messages;

		// Set the dialog size

		resize(400, 180);
		if (messages.evaluation)
			setTitle(title + " (For evaluation only)");;

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(layout);
		addNotify();

		// Add the components to the dialog

		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(4, 4, 4, 4);

		// messageLabel
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		messageLabel = new Label("Initializing...", Label.LEFT);
		add(messageLabel);
		messageLabel.setBackground(Color.lightGray);
		layout.setConstraints(messageLabel, c);

		// progressLabel
		progressLabel = new Label(messages.getString("ProgressLabel"), Label.LEFT);
		add(progressLabel);
		progressLabel.setBackground(Color.lightGray);
		layout.setConstraints(progressLabel, c);

		// indicator
		progressBar = new ProgressBar();
		add(progressBar);
		layout.setConstraints(progressBar, c);

		// bytesLabel
		c.weightx = 1.0;
		c.gridwidth = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		bytesLabel = new Label(messages.getString("BytesXferedLabel") + ":", Label.LEFT);
		add(bytesLabel);
		bytesLabel.setBackground(Color.lightGray);
		layout.setConstraints(bytesLabel, c);

		// countLabel
		c.weightx = 2.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.HORIZONTAL;
		countLabel = new Label("", Label.LEFT);
		add(countLabel);
		countLabel.setBackground(Color.lightGray);
		layout.setConstraints(countLabel, c);

		// cancelButton
		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		cancelButton = new DialogButton(messages.iconFile, messages.getString("CancelLabel"));
		add(cancelButton);
		layout.setConstraints(cancelButton, c);

		setBackground(Color.lightGray);

		// Fills the labels once; a zero or negative total leaves them blank.
		setProgress(0);

	}

	/**
	 * Returns whether the transfer has been canceled.
	 */

	protected boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Hides the dialog and stops the animation thread.
	 */

	public synchronized void hide() {
		stopThread();
		// Wakes run() and any show or hide still inside its 200 ms wait.
		notifyAll();
		setCursor(Frame.DEFAULT_CURSOR);
		super.hide();
		try { wait(200); } catch (Exception e) {};
	}

	/**
	 * Returns the current transfer percentage.
	 */

	protected int getPercent() {
		return percent;
	}

	/**
	 * Updates the displayed progress, at most every 200 ms unless the percentage grows.
	 */

	protected void updateProgress(int percent, long bytesTransferred) {
		long now = System.currentTimeMillis();
		// A drop in percent within 200 ms of the last redraw is not shown.
		if (now - lastUpdate > 200 || percent > this.percent) {
			lastUpdate = now;
			this.percent = percent;
			bytesLabel.setText(messages.getString("BytesXferedLabel") + ":");
			// Above 10000 bytes the count is shown in whole K, for example 25600 of 102400 as "25K
			// of 100K". A total of 0 or 1, the value reset sets, shows nothing.
			if (totalBytes > 10000)
				countLabel.setText(messages.formatString("PartOfMessage", "" + (bytesTransferred / 1024) + "K", "" + (totalBytes / 1024) + "K"));
			else
				if (totalBytes > 1)
					countLabel.setText(messages.formatString("PartOfMessage", "" + bytesTransferred, "" + totalBytes));
				else
					countLabel.setText("");
			progressBar.setPosition(percent);
		}
	}

	/**
	 * Returns whether the dialog is resizable.
	 */

	public boolean isResizable() {
		return false;
	}

	/**
	 * Returns the displayed message.
	 */

	protected String getMessage() {
		return messageLabel.getText();
	}

	/**
	 * Sets the message.
	 */

	protected void setMessage(String message) {
		messageLabel.setText(message);
	}

	/**
	 * Sets the main icon..
	 */

	public void setIconImage(Image icon) {
		MediaTracker tracker = new MediaTracker(this);
		try {
			tracker.addImage(icon, 0);
			tracker.waitForAll();
		}
		catch (Exception e) {
		}
		super.setIconImage(icon);
	}

	/**
	 * Sets the cancelled flag to false and resets the progress.
	 */

	protected void reset() {
		cancelled = false;
		setTotal(1);
		updateProgress(0, 0);
		// Assigned after updateProgress, which can skip inside the 200 ms window, so percent ends
		// at 0 either way.
		percent = 0;
		stopThread();
	}

	/**
	 * Starts the thread.
	 */

	protected void start() {
		// Only one blinking thread runs; further calls do nothing until stopThread clears it.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Sets the total number of bytes transferred so far.
	 */

	protected void setProgress(long bytesTransferred) {
		if (totalBytes > 0) {
			// The double division avoids integer truncation to 0, for example 512 of 2048 gives
			// 25.
			updateProgress((int)(bytesTransferred / (double)totalBytes * 100), bytesTransferred);
		}
		else {
			countLabel.setText("");
			bytesLabel.setText("");
		}
		lastProgress = bytesTransferred;
	}

	/**
	 * Stops the thread.
	 */

	protected synchronized void stopThread() {
		if (thread != null) {
			thread.stop();
			thread = null;
			try { wait(200); } catch (Exception e) {};
			// The blink can stop on white, so the bar colour is set back.
			progressBar.setBarColor(new Color(0, 0, 128));
		}
	}

	/**
	 * Runs the thread.
	 */

	public synchronized void run() {
		int phase = 0;
		while (true) {
			phase++;
			// phase cycles 0..10 at 100 ms steps: 6 white steps, then 5 dark blue.
			if (phase > 10)
				phase = 0;
			if (phase <= 5)
				progressBar.setBarColor(Color.white);
			else
				progressBar.setBarColor(new Color(0, 0, 128));
			// wait releases the monitor, so stopThread, hide and show can get in between steps.
			try { wait(100); } catch (Exception e) {};
		}
	}

	/**
	 * Handles events in the dialog.
	 */

	public boolean handleEvent(Event e) {
		switch(e.id) {
		case Event.WINDOW_DESTROY:
			hide();
			return true;
		case Event.ACTION_EVENT:
			// Every action event counts as a cancel, since the cancel button is the only button.
			setMessage(messages.getString("CancelMessage"));
			cancel();
			return true;
		default:
			return super.handleEvent(e);
		}
	}

	/**
	 * Disposes of the dialog.
	 */

	public void dispose() {
		// The monitor is let go before super.dispose(), which runs hide() on the event thread.
		synchronized (this) {
			stopThread();
			notifyAll();
		}
		setCursor(Frame.DEFAULT_CURSOR);
		super.dispose();
	}

	/**
	 * Labels the transfer as complete.
	 */

	protected void setComplete() {
		percent = 100;
	}

	/**
	 * Shows the dialog.
	 */

	public synchronized void show() {
		// Every show starts with the flag cleared.
		cancelled = false;
		setCursor(Frame.WAIT_CURSOR);
		super.show();
		try { wait(200); } catch (Exception e) {};
		toFront();
	}

	/**
	 * Sets the total number of bytes to transfer.
	 */

	protected void setTotal(long bytesTotal) {
		totalBytes = bytesTotal;
	}

	/**
	 * Cancels the transfer.
	 */

	protected void cancel() {
		// Only flags the transfer; the dialog stays open.
		cancelled = true;
		percent = -2;
	}

}
