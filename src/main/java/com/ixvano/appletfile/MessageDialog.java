/*
 * Shows a blocking message window: the message is split on newlines into one label per line, an
 * optional image goes on the left, and a button row goes at the bottom. Calling show blocks the
 * caller until a button press or a window close runs closeDialog, whose notifyAll ends the wait;
 * getResult then gives the pressed button's event arg, or stays empty after a window close.
 */
package com.ixvano.appletfile;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.util.StringTokenizer;

//--------------------------------------------------------------------
// MessageDialog class
//--------------------------------------------------------------------
public class MessageDialog extends Frame {
	/**
	 * Stays empty unless a button is pressed.
	 */
	private String  result = "";
	
	/**
	 * Synchronized so notifyAll can wake the thread waiting in show.
	 */
	private synchronized void closeDialog() {
		toBack();
		dispose();
		notifyAll();
	}
	
	public MessageDialog(String title, Image anImage, String message, String[] buttons) {
		super(title);
		// Each non-empty line becomes a label, and the grid has one row per line.
		StringTokenizer tokenizer = new StringTokenizer(message, "\n");
		int aCount = tokenizer.countTokens();
		setBackground(Color.lightGray);
		setForeground(Color.black);
		Panel labelContainer = new Panel();
		Panel buttonContainer = new Panel();
		Panel imageContainer = new Panel();
		labelContainer.setLayout(new GridLayout(aCount, 1));
		while( tokenizer.hasMoreTokens() )
			labelContainer.add(new Label(tokenizer.nextToken()));
		for (int i = 0; i < buttons.length; i += 1)
			buttonContainer.add(new DialogButton(null, buttons[i]));
		if (anImage != null) {
			imageContainer.add(new ImagePanel(anImage));
			add("West", imageContainer);
		}
		add("Center", labelContainer);
		add("South", buttonContainer);
		pack();
		resize(preferredSize());
	}
	/**
	 * The short wait gives the window time to go away before the caller continues.
	 */
	public synchronized void hide() {
		super.hide();
		try { wait(200); } catch (Exception e) { }
	}
	public boolean isResizable() { return false; }
	/**
	 * Holds the lock only while not waiting, since wait releases it; this lets handleEvent call
	 * closeDialog while show is blocked.
	 */
	public synchronized void show() {
		int saveCur = getCursorType();
		setCursor(Cursor.DEFAULT_CURSOR);
		super.show();
		try { wait(200); } catch (Exception e) { }
		toFront();
		// Waits while the dialog shows, so a press during the short wait is not missed. An
		// interrupt ends the wait early, and the result may then still be empty.
		try { while (isShowing()) wait(); } catch (InterruptedException ex) { }
		setCursor(saveCur);
	}
	public String getResult() {
		return result;
	}
	public boolean handleEvent(Event anEvent) {
		switch (anEvent.id) {
			case Event.WINDOW_DESTROY :
				closeDialog();
				return true;
			case Event.ACTION_EVENT:
				if (anEvent.target instanceof DialogButton) {
					// The button's action arg is taken as a String and becomes the result.
					result = (String) anEvent.arg;
					closeDialog();
				}
				return true;
			default:
				return super.handleEvent(anEvent);
		}
	}
}
