/*
 * Builds the list widget from a column header, an item canvas and a vertical scrollbar nested in
 * border layouts, and draws a bevelled border around them. Most public calls pass straight to the
 * ItemList, and the synchronized ones do so holding this panel's lock. The panel owns the sort
 * state and the scroll mapping: scrollbar events set the list's first row, and every event passing
 * through is retargeted to this panel.
 */
package com.ixvano.appletfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Scrollbar;

/*
 * ListPanel : 
 * 
 * ----------------------------
 * |   header - SegmentedBar  |
 * |-------------------------|-|
 * |                         |s|
 * |        ItemList         |c|
 * |                         |r|
 * ---------------------------
 * ---------------------------
 * 
 * where
 *   SegmentedBar - draws & manages segment headers at top of list
 *   ItemList extends Canvas  - draws & manages listed items
 */

public class ListPanel extends Panel {
	
	public ItemList list;

	private SegmentedBar header;
	private Scrollbar scrollbar;
	/**
	 * Column sorted ascending last, or -1; it decides whether the next toggleSort goes ascending
	 * or descending.
	 */
	private int sortColumn = -1;
	
    private Image       backImage;

    /**
     * Children are repainted too, since they draw in the inherited colours.
     */
    public synchronized void setBackground( Color c ) {
        super.setBackground(c);
        repaint();
        list.repaint();
        header.repaint();
    }

	public ListItem getItem(int index) {
		return list.getItem(index);
	}
	
	/**
	 * The scrollbar sits East of an inner panel with the header North and the list Center, so
	 * header and list share a width and the scrollbar spans both.
	 */
	public ListPanel(String[] aColList, int[] aAlignList, Image bImage) {
        backImage = bImage;
        scrollbar = new Scrollbar(Scrollbar.VERTICAL);
        header = new SegmentedBar(this, aColList, aAlignList);
        list = new ItemList(this, aColList, scrollbar, header);
		Panel container = new Panel();
		container.setLayout(new BorderLayout(0,0));
		container.add("East", scrollbar);
		
		Panel container2 = new Panel();
		container2.setLayout(new BorderLayout(0,0));
		container2.add("North", header);
		container2.add("Center", list);
		container.add("Center", container2);
		
		setLayout(new BorderLayout(0,0));
		add("Center", container);
	}
	/**
	 * Draws a sunken two-pixel bevel: dark lines on the top and left edges, light lines on the
	 * bottom and right.
	 */
	public void paint(Graphics graphics) {
		int maxX = size().width-1;
		int maxY = size().height-1;
		
		graphics.setColor(Color.black);
		graphics.drawLine(0, 0, maxX, 0);
		graphics.drawLine(0, 0, 0, maxY);
		
		graphics.setColor(Color.gray);
		graphics.drawLine(1, 1, 1, maxY-1);
		
		graphics.setColor(Color.lightGray);
		graphics.drawLine(1,maxY-1, maxX-1,maxY-1);
		graphics.drawLine(maxX-1,maxY-1, maxX-1,1);
		
		graphics.setColor(Color.white);
		graphics.drawLine(0,maxY, maxX,maxY);
		graphics.drawLine(maxX,maxY, maxX, 0);
	}
	public int getCount() {
		return list.getCount();
	}
	/**
	 * Clicking one column repeatedly alternates directions: the first click sorts ascending, the
	 * second descending and resets the state, so a third click sorts ascending again.
	 */
	public void toggleSort(int anIndex) {
		if (sortColumn == anIndex) {
			list.sortByColumn(anIndex, false, false);
			sortColumn = -1;
		} else {
			list.sortByColumn(anIndex, true, false);
			sortColumn = anIndex;
		}
	}
	public synchronized void setFont(Font font) {
		super.setFont(font);
		list.setFont(font);
		header.setFont(font);
		list.invalidate();
		header.invalidate();
		invalidate();
		getParent().validate();
		repaint();
	}
	public synchronized void removeItem(int anIndex) {
		list.removeItem(anIndex);
	}
	/**
	 * A new row set is unsorted, so the remembered sort column is cleared.
	 */
	public synchronized void setItems(ListItem[] anArray) {
		sortColumn = -1;
		list.setItems(anArray);
	}
	public synchronized void addItem(ListItem anItem) {
		list.addItem(anItem);
	}
    public void setColumnCount(int aCount) {
        header.setSegmentCount(aCount);
        list.setColumnCount(aCount);
    }
    public Image getBackImage() {
        return backImage;
    }
	public synchronized int[] getSelectedIndices() {
		return list.getSelectedIndices();
	}
    public synchronized void clear() {
        list.clear();
    }
    /**
     * Records the column as sorted ascending, so a following toggleSort on it sorts descending.
     */
    public void sortWithoutDuplicates(int column) {
		list.sortByColumn(column, true, true);
		sortColumn = column;
    }
	public synchronized void setMultiSelect(boolean aFlag) {
		list.setMultiSelect(aFlag);
	}
    /**
     * Leaves room inside the bevel drawn by paint.
     */
    public Insets insets() {
        return new Insets(1, 2, 2, 2);
    }
    /**
     * Every scroll action copies the scrollbar's value into the list's first row.
     */
    public boolean handleEvent(Event evt) {
		if ((evt.target == scrollbar) && (
			evt.id == Event.SCROLL_ABSOLUTE ||
			evt.id == Event.SCROLL_PAGE_DOWN ||
			evt.id == Event.SCROLL_PAGE_UP ||
			evt.id == Event.SCROLL_LINE_DOWN ||
			evt.id == Event.SCROLL_LINE_UP)) {
			list.setFirstRow(scrollbar.getValue());
		}
		// Retargeting makes outer handlers see events from the list, header or scrollbar as coming
		// from this panel.
		if (evt.target != this) {
			evt.target = this;
		}
        return super.handleEvent(evt);
    }
    public synchronized void setForeground( Color cForeground ) {
        super.setForeground(cForeground);
        repaint();
        list.repaint();
        header.repaint();
    }
	public synchronized ListItem[] getSelectedItems() {
		return list.getSelectedItems();
	}
	public synchronized void removeItems(int[] anArray) {
		list.removeItems(anArray);
	}
}
