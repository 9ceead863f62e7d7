/*
 * A multi-column list canvas that keeps its rows in an array, draws the ones in the scrolled
 * window, and tracks selection and keyboard focus. The items array is the single source of rows:
 * every add, remove, sort or replace rebuilds it and then calls updateScrollbar,
 * updateVisibleItems and repaint so the scrollbar range, the drawn window and the screen agree.
 * Column positions come from the shared header's segments, and sort keys come from the panel's
 * back image. Mouse and key handlers change selectedItems and focusItem, then report changes to
 * the owning panel as LIST_SELECT, LIST_DESELECT or ACTION_EVENT events carrying the row index.
 * Layout values such as rowHeight exist only after addNotify or setFont has run updateMetrics.
 */
package com.ixvano.appletfile;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

class ItemList extends Canvas {
    /**
     * Every row in display order, held as ListItem objects in an Object array that is replaced
     * rather than resized.
     */
    private Object[] items;
    /**
     * The rows from firstRow onward that fit the canvas height, rebuilt by updateVisibleItems;
     * paint and itemAt walk this list, not items.
     */
    private Vector visibleItems;
    /**
     * Selected rows in the order they were selected, matched by equals, so getSelectedIndices
     * reports them in that order.
     */
    private Vector selectedItems;
    
    private ListItem focusItem;
    private ListItem lastItem;
    
    private int columnCount;
    /**
     * Row index where a shift-extended range starts; -1 means no anchor, and any unshifted click
     * or key move resets it to -1.
     */
    private int rangeAnchor;
	private SegmentedBar header;
	private ListPanel panel;
	private Scrollbar scrollbar;
	private FontMetrics metrics;

	/**
	 * Index of the topmost drawn row, kept in step with the scrollbar value.
	 */
	private int firstRow;
    
	private int iconWidth = 16;
	private int iconHeight = 16;
	/**
	 * Distance from a row's top to the text baseline, set by updateMetrics.
	 */
	private int textOffset;
	private int iconGap = 5;
	private int rowSpacing = 1;
	/**
	 * Pixel height of one row including rowSpacing; every row-to-pixel conversion divides or
	 * multiplies by it.
	 */
	private int rowHeight;
    
	private Color selectionColor = new Color(0, 0, 128);
	private Color selectionTextColor = Color.white;
    
	/**
	 * Becomes true in addNotify; setItems and sortByColumn skip layout work until then, because
	 * addNotify does it once the font metrics exist.
	 */
	private boolean notified = false;
	private boolean multiSelect = true;
    
	/**
	 * Back buffer the size of the canvas; paint creates it lazily and reshape replaces it at the
	 * new size.
	 */
	private Image offscreen;
	
    /**
     * Tells the panel a row was deselected by posting a LIST_DESELECT event whose target is the
     * panel and whose arg is the row index.
     */
    void fireDeselected(int index) {
        Integer i = new Integer(index);
        Event evt = new Event(panel, Event.LIST_DESELECT, i);
        deliverEvent(evt);
    }
    private ListItem getFocusItem() {
        return focusItem;
    }
    public int getCount() {
        return items.length;
    }
    /**
     * Adds the row at anIndex to the selection and moves focus to it; a row that is already
     * selected is left alone and focus does not move.
     */
    public void addToSelection(int anIndex) {
        Object i = items[anIndex];
        if ( !selectedItems.contains(i) ) {
            selectedItems.addElement(i);
            focusItem = (ListItem)i;
            repaint();
        }
    }
    /**
     * Linear search by equals, returning -1 for null or for an object no longer in items.
     */
    private int indexOf( ListItem i ) {
		if(i==null) return -1;
        for( int j=0;j<items.length;j++ )
            if( i.equals(items[j]) )
                return j;
        return -1;
    }
    /**
     * Draws straight over the canvas without AWT's default clear, since paint fills the whole back
     * buffer anyway; this avoids flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }
    public void clearSelection() {
        selectedItems.removeAllElements();
        repaint();
    }
    /**
     * Called by the panel with the scrollbar value; it changes only the drawn window, not the
     * selection or focus.
     */
    public void setFirstRow( int i ) {
        firstRow = i;
        updateVisibleItems();
        repaint();
    }
    /**
     * Each selected row is mapped back to its current position, so indices follow the latest sort
     * or removal; a row not found yields -1.
     */
    public int[] getSelectedIndices() {
        int[] indexes = new int[selectedItems.size()];
        for( int j=0;j<selectedItems.size();j++)
            indexes[j] = indexOf( (ListItem)selectedItems.elementAt(j));
        return indexes;
    }
    public Dimension preferredSize() {
        if (metrics == null)
            return new Dimension(100, 100);
            
        // Allows twenty 'a' widths per column and ten lines, e.g. 7-pixel characters with 3
        // columns give 420 pixels wide.
        int w = metrics.charWidth('a') * 20 * columnCount;
        int h = metrics.getHeight() * 10;
        return new Dimension(w, h);
    }
    public void setMultiSelect( boolean flag ) {
        multiSelect = flag;
    }
    private void updateScrollbar() {
        int     maxAllowed;
        int     visibleLines;
        if( metrics == null || scrollbar == null )
            return;
        // Number of whole rows that fit, e.g. 170 pixels at 17 per row gives 10; this is also the
        // page size.
        visibleLines = size().height / rowHeight;
		maxAllowed = getCount();
        // When every row fits, the range collapses to 0 so the thumb cannot move.
        if( maxAllowed < visibleLines )
            maxAllowed = 0;
        scrollbar.setLineIncrement( 1 );
        if( visibleLines < 1 )
            visibleLines = 1;
        scrollbar.setPageIncrement( visibleLines );
        scrollbar.setValues( firstRow, visibleLines, 0, maxAllowed );
        // Showing or hiding the scrollbar changes the width available to the list, so the
        // grandparent (in ListPanel, the panel holding the scrollbar) is laid out again; hiding
        // also scrolls back to row 0.
        if( getCount() <= visibleLines && scrollbar.isVisible() ) {
            scrollbar.hide();
            firstRow = 0;
            updateVisibleItems();
            getParent().invalidate();
            getParent().getParent().validate();
        } else {
            if( (getCount() > visibleLines) && !scrollbar.isVisible() ) {
                scrollbar.show();
                getParent().invalidate();
                getParent().getParent().validate();
            }
        }
    }
    /**
     * Indices must be distinct and within range. Removed rows are first set to null in place, so
     * the positions of later indices stay valid while the loop runs.
     */
    public void removeItems( int[] indexes ) {
        int i;
        for( i=0;i<indexes.length;i++ ) {
            selectedItems.removeElement(items[indexes[i]]);
            if( lastItem == items[indexes[i]] )
                lastItem = null;
            items[indexes[i]] = null;
        }
        // Compacts the surviving rows in their original order into an array shorter by the number
        // of indices.
        Object[] newitems = new Object[items.length-indexes.length];
        int p = 0;
        for( i=0;i<items.length;i++ ) {
            if( items[i] != null )
                newitems[p++] = items[i];
        }
        items = newitems;
        updateScrollbar();
        updateVisibleItems();
        repaint();
    }
    public boolean keyDown(Event evt, int key) {
        int     pos = getFocusIndex();

        // Navigation keys move the focus from its current index; PGUP and PGDN step by the
        // scrollbar's page increment, which updateScrollbar sets to the number of visible rows.
        if (evt.id == Event.KEY_ACTION) {
            switch (key) {
            case Event.HOME:
                moveFocus(evt, pos, 0);
                break;
            case Event.END:
                moveFocus(evt, pos, getCount() - 1);
                break;
            case Event.PGUP:
                moveFocus(evt, pos, pos - scrollbar.getPageIncrement());
                break;
            case Event.PGDN:
                moveFocus(evt, pos, pos + scrollbar.getPageIncrement());
                break;
            case Event.UP:
                moveFocus(evt, pos, pos - 1);
                break;
            case Event.DOWN:
                moveFocus(evt, pos, pos + 1);
                break;
            default:
                break;
            }
        } else if (multiSelect && evt.id == Event.KEY_PRESS && key == 1) {
            // Ctrl+A selects all items
            for( int i=0;i<getCount();i++ )
                addToSelection(i);
            fireSelected(pos);   
            repaint();
        }
        // The key is still passed on, so containers also see it.
        return super.keyDown(evt, key);
    }
    /**
     * The window of drawn rows and the scrollbar depend on height, so both are recomputed. An
     * existing back buffer is replaced at the new size; before the first paint there is none, and
     * paint creates it.
     */
    public synchronized void reshape(int x, int y, int w, int h) {
        super.reshape(x, y, w, h);
        updateVisibleItems();
        updateScrollbar();
        if (offscreen != null && w > 0 && h > 0) {
            offscreen.flush();
            offscreen = createImage(w, h);
        }
    }
    /**
     * Draws one row at top y: an optional icon at the left, a selection fill, then one label per
     * header segment clipped to that segment's width.
     */
    private void drawItem(Graphics g, ListItem aListItem, int y) {
        Image image = aListItem.getIcon();
        int x = 1;
        if (image != null) {
            // The icon is drawn only when the first column is wider than the icon, but the text
            // shifts past it either way.
            if (header.segments[0].width > (iconWidth + 1))
                    g.drawImage(image, x, y, iconWidth, iconHeight, this);
            x += iconWidth + iconGap;
        }
        // From here on, y is the text baseline rather than the row top.
        y += textOffset;
        String[] strings = aListItem.getLabels();
        if (strings.length <= 0)
            return;

            boolean multicolor = false;
            Color old = g.getColor();
            boolean selected = selectedItems.contains(aListItem);
            if (selected) {
								g.setColor(selectionColor);
								// With an icon the highlight starts at iconWidth, so the icon area
								// keeps the background colour.
								if (image != null)
			            g.fillRect(iconWidth, y - textOffset, size().width - iconWidth - 1, rowHeight - 1);
			          else
			            g.fillRect(0, y - textOffset, size().width - 1, rowHeight - 1);
								g.setColor(selectionTextColor);
            }
            
            for (int j = 0; j < strings.length; j++) {
                // Only the first column is shifted by the icon offset and narrowed by it; x is
                // reset to 0 after the first label, so later columns start at their segment's x.
                int ofs = header.segments[j].x + x;
                int maxX = header.segments[j].width - x;
                if (maxX > 0)
                    header.drawLabel(strings[j], g, metrics, ofs, y, maxX, j);
                x = 0;
            }
            g.setColor(old);
        }

        public ListItem getItem( int anIndex ) {
            return (ListItem)items[anIndex];
        }
        /**
         * Only the column count is taken from aColList; metrics, row height and the scrollbar
         * state are set later by addNotify.
         */
        ItemList(ListPanel aPanel, String aColList[], Scrollbar aScroller, SegmentedBar aHeader) {
            super();
            panel = aPanel;
            columnCount = aColList.length;
            scrollbar = aScroller;
            header = aHeader;
            items = new Object[0];
            visibleItems = new Vector();
            selectedItems = new Vector();
            firstRow = 0;
        }
        /**
         * The first point where font metrics can be read, so row geometry, the visible window and
         * the scrollbar are computed here in that order.
         */
        public void addNotify() {
            super.addNotify();
            notified = true;
            metrics = getFontMetrics(getFont());
            updateMetrics();
            updateVisibleItems();
            updateScrollbar();
        }
        /**
         * Double buffered: rows from visibleItems are drawn top-down into the back buffer at
         * rowHeight steps, and the buffer is then copied to the screen in one call.
         */
        public void paint(Graphics graphics) {
            Enumeration en;
            if (offscreen == null) {
                offscreen = createImage(size().width, size().height);
            }
            Graphics g = offscreen.getGraphics();
            g.setColor(getBackground());
            g.fillRect(0, 0, size().width, size().height);
            g.setColor(getForeground());
            g.setFont(getFont());
            int y = 0;
            ListItem item;
            en = visibleItems.elements();
            while (en.hasMoreElements()) {
                item = ((ListItem) en.nextElement());
                drawItem(g, item, y);
                y += rowHeight;
            }
            g.dispose();
            graphics.drawImage(offscreen, 0, 0, this);
        }
        /**
         * Derives icon size, row height and baseline offset from the current font. Icons are at
         * least 16 pixels square and grow to the font height when the font is taller.
         */
        private void updateMetrics() {
            Font f = getFont();
            if (f == null)
                return;
            metrics = getFontMetrics(f);
            if (metrics == null)
                return;
            iconWidth = 16;
            iconHeight = 16;
            int height = metrics.getHeight();
            int ascent = metrics.getAscent();
            // For example, font height 12 with ascent 10 gives rowHeight 16+1 = 17; font height 20
            // gives rowHeight 21 and 20x20 icons.
            rowHeight = (height < iconHeight ? iconHeight : height) + rowSpacing;
            if (height > iconHeight) {
                iconHeight = height;
                iconWidth = height;
            }
            // A taller icon centres the text: with icon 16, height 12 and ascent 10, the offset is
            // (16-12)/2+10 = 12.
            if (iconHeight > height) {
                textOffset = ((iconHeight - height) / 2) + ascent;
            } else
                textOffset = ascent;
        }
        /**
         * Tells the panel a row was selected by posting a LIST_SELECT event whose target is the
         * panel and whose arg is the row index.
         */
        void fireSelected(int index) {
            Integer i = new Integer(index);
            Event evt = new Event(panel, Event.LIST_SELECT, i);
            deliverEvent(evt);
        }
        /**
         * Comb-sorts items in place by column col using isOutOfOrder as the comparison, then, if
         * dupes is set, drops adjacent rows whose label in that column matches the last row kept.
         */
        protected void sortByColumn(int col, boolean ascending, boolean dupes) {
            int j, i = items.length, lim = i;
            if (i < 2)
                    return;
            // The wait cursor is set on the header's frame while the sort runs and reset at the
            // end.
            header.frame.setCursor(Frame.WAIT_CURSOR);
            // comb sort: shrink the gap by 1.3 on each pass
            do {
                // Each pass shrinks the gap by 1.3, e.g. 20 rows give gaps 15, 11, 8, 6, 4, 3, 2,
                // then 1 until a pass swaps nothing.
                lim = (int) (lim / 1.3);
                switch (lim) {
                    case 0 : lim = 1; break;
                    // Gaps of 9 or 10 are raised to 11, and a gap of 0 is clamped to 1.
                    case 9 : case 10 : lim = 11; break;
                }  
                boolean switched = false; 
                for (i = 0, j = lim; j < items.length; i++, j++) {
                    if (isOutOfOrder(i, j, col, ascending)) { 
                        switched = true; 
                        Object temp = items[i]; 
                        items[i] = items[j]; 
                        items[j] = temp;
                    }
                }  
                // The loop stops only after a gap-1 pass with no swaps, which means the array is
                // fully ordered.
                if (!switched && (lim <= 1)) {
                    break;
                }
            } while (true);

            // drop adjacent items with the same value in the sorted column
            if (dupes) {
                // Compacts in place: with column values A, A, B, kept stays 0 for the second A,
                // then becomes 1 and takes B, leaving 2 rows.
                int kept = 0;
                for (int next = 1; next < items.length; next += 1) {
                    ListItem nextItem = (ListItem) items[next];
                    ListItem keptItem = (ListItem) items[kept];
                    String[] nextLabels = nextItem.getLabels();
                    String[] keptLabels = keptItem.getLabels();
                    if (!nextLabels[col].equals(keptLabels[col])) {
                        kept += 1;
                        items[kept] = items[next];
                    }
                }
                Object[] keptItems = new Object[kept + 1];
                for (int index = 0; index < keptItems.length; index += 1) {
                    keptItems[index] = items[index];
                }
                items = keptItems;
            }
            // Before addNotify there are no metrics, so layout updates wait until then.
            if (notified) {
                updateScrollbar();
                updateVisibleItems();
                repaint();
            }
            header.frame.setCursor(Frame.DEFAULT_CURSOR);
        }
        public Dimension minimumSize() {
            return new Dimension(100, 100);
        }
        public void setFont(Font font) {
            super.setFont(font);
            updateMetrics();
            updateVisibleItems();
            updateScrollbar();
            invalidate();
            getParent().validate();
        }
        /**
         * Maps a point to a drawn row by stacking rows from the top at rowHeight each; a point
         * below the last drawn row returns null.
         */
        private ListItem itemAt(int x, int y) {
            int i = 0;
            ListItem item = null;
            Enumeration en = visibleItems.elements();
            while (en.hasMoreElements()) {
                item = (ListItem) en.nextElement();
                int left = 0;
                int right = size().width;
                int top = i * rowHeight;
                int bottom = ((i + 1)*rowHeight) - 1;
                // Height is rowHeight-1 and Rectangle.inside excludes the far edge, so the last
                // pixel line of each row matches no row.
                Rectangle rec = new Rectangle(left, top, right - left, bottom - top);
                if (rec.inside(x, y))
                    return item;
                i += 1;
            }
            return null;
        }
        /**
         * Rebuilds the array without the row at index and removes that row from the selection;
         * index must be in range.
         */
        public void removeItem( int index ) {
            Object[] copyItems = new Object[items.length - 1];
            for (int i = 0; i < index; i += 1)
                    copyItems[i] = items[i];
            for (int i = index + 1; i < items.length; i += 1)
                    copyItems[i - 1] = items[i];
            selectedItems.removeElement(items[index]);
						if( lastItem == items[index] )
							lastItem = null;
            items = copyItems;
            updateScrollbar();
            updateVisibleItems();
            repaint();
        }
       /**
        * Stores the caller's array itself, so later sorts reorder that same array. Selection is
        * not cleared here.
        */
       public void setItems(ListItem[] newItems) {
            items = newItems;
            if (notified) {
                updateScrollbar();
                updateVisibleItems();
                repaint();
            }
        }
        /**
         * Grows the array by one on every call, appending the row at the end.
         */
        public void addItem(ListItem item) {
            Object[] copyItems;
            copyItems = new Object[items.length + 1];
            System.arraycopy(items, 0, copyItems, 0, items.length);
            copyItems[items.length] = item;
            items = copyItems;
            updateScrollbar();
            updateVisibleItems();
            repaint();
        }
        /**
         * Builds a string key for each of the two rows and reports whether they are in the wrong
         * order for the given direction. Equal keys are never out of order, so equal rows are not
         * swapped.
         */
        private boolean isOutOfOrder(int a, int b, int c, boolean forward) {
            String v1 = "";
            String v2 = "";
            
            Image		back = panel.getBackImage();
            
            ListItem itemA = (ListItem) items[a];
            ListItem itemB = (ListItem) items[b];
            // Rows whose icon is the panel's back image get prefix "0" and the rest "1", so they
            // sort first when ascending and last when descending, whatever the column.
            if (itemA.getIcon() == back) {
                v1 = v1 + "0";
            } else {
                v1 = v1 + "1";
            }
            if (itemB.getIcon() == back) {
                v2 = v2 + "0";
            } else {
                v2 = v2 + "1";
            }

            String[] strA = itemA.getLabels();
            String[] strB = itemB.getLabels();
            
            // Labels are uppercased, so text comparison ignores case.
            String first = strA[c].toUpperCase();
            String second = strB[c].toUpperCase();

			DateFormat myFormat = DateFormat.getDateTimeInstance();
			myFormat.setTimeZone(TimeZone.getDefault());

            // Column 2 is parsed as a date and time in the default time zone and compared by its
            // millisecond value; an empty label counts as 0.
            if (c == 2) {
                try {
                    if (first.equals(""))
                        first = "                   0";
                    else
										first = "                   " + myFormat.parse(first).getTime();
                        // This line runs whichever branch was taken. The value is padded with 19
                        // spaces and the last 20 characters are kept, so numbers are
                        // right-aligned, e.g. 0 becomes 19 spaces and "0", and text order then
                        // follows numeric order. The first column is appended to break ties.
                        v1 = v1 + (first.substring(first.length() -20)) + strA[0].toUpperCase();
                    if (second.equals(""))
                        second = "                   0";
                    else
                        second = "                   " + myFormat.parse(second).getTime();
                        v2 = v2 + (second.substring(second.length() -20)) + strB[0].toUpperCase();
                } catch (Exception ex) { 
                            System.out.println("sort error: " + ex.toString());
                }
            } else {
                              // Other columns compare the uppercased label as plain text.
                              v1 = v1 + first;
                v2 = v2 + second;
                if (c != 0) {							// if not sorted on the first column, add it to the criterion
                    v1 = v1 + strA[0].toUpperCase();
                    v2 = v2 + strB[0].toUpperCase();
                }
            }
            // Ascending swaps only when the first key is strictly greater; descending only when it
            // is strictly smaller.
            if( forward ) {
                if( v1.compareTo(v2) <= 0 )
                    return( false );
            } else {
                if( v1.compareTo(v2) >= 0 )
                    return( false );
            }
            return( true );
        }
        /**
         * Returns -1 when nothing has focus, which keyDown passes on to moveFocus as the old
         * index.
         */
        private int getFocusIndex() {
            return indexOf(focusItem);
        }
        /**
         * The column count affects only preferredSize, but the metrics, visible rows and scrollbar
         * are refreshed too and the parent is laid out again.
         */
        public void setColumnCount( int i ) {
            columnCount = i;
            updateMetrics();
            updateVisibleItems();
            updateScrollbar();
            invalidate();
            getParent().validate();
        }
        /**
         * Without Ctrl or Meta (or when only single selection is allowed) the selection is cleared
         * first. Shift fixes a range anchor at the previously focused row if none is set, and any
         * unshifted click drops it.
         */
        public boolean mouseDown(Event evt, int x, int y) {
            if( !multiSelect || (evt.modifiers & (Event.CTRL_MASK | Event.META_MASK)) == 0 ) {
                selectedItems.removeAllElements();
            }
            ListItem lastFocus = focusItem;
            focusItem = null;
            if ( multiSelect && (evt.modifiers & Event.SHIFT_MASK) != 0) {
								// multi-select 
								if (rangeAnchor == -1)				// no range anchor yet
								rangeAnchor = indexOf(lastFocus);			// choose range anchor
            } else {
            	rangeAnchor = -1;
            }
            ListItem clickedItem = itemAt(x, y);
            if( clickedItem != null ) {
                focusItem = clickedItem;
                // An even click count of 2 or more on the row that already had focus counts as
                // activation: the row is selected and an ACTION_EVENT with its index goes to the
                // panel instead of a select event.
                if( (evt.clickCount >= 2) && ((evt.clickCount % 2) == 0) && (lastFocus == clickedItem) ) {
                    selectedItems.addElement(clickedItem);
                    Integer i = new Integer(indexOf(clickedItem));
                    Event evt2 = new Event(panel, Event.ACTION_EVENT, i);
                    deliverEvent(evt2);
                } else {
                    int     index = indexOf(clickedItem);
                    // A row that is still selected here (possible with Ctrl or Meta) is toggled
                    // off and reported as deselected.
                    if (selectedItems.contains(clickedItem)) {
                        selectedItems.removeElement(clickedItem);           
                        fireDeselected(index);                         
                    } else {                                                                                      
											// Selects from the anchor towards the clicked row,
											// stopping before it, e.g. anchor 2 and click 5 adds
											// rows 2, 3 and 4; the clicked row is then added and
											// reported.
											if (rangeAnchor != -1) {
												for (int itr = rangeAnchor; itr != index;
                         itr += (rangeAnchor <= index ? 1 : -1)) {
                            addToSelection(itr);              
                        }
											}                                                                                         
                        selectedItems.addElement(clickedItem);                        
                        fireSelected(index);
                    }

                }
                repaint();
            }
            return super.mouseDown(evt, x, y);
        }
        /**
         * Keyboard counterpart of a click. It replaces the selection with the target row, or with
         * the range from the anchor when Shift is held, focuses the target and scrolls it into
         * view.
         */
        private void moveFocus(Event evt, int oldIndex, int newIndex) {
            int     i, dir;

            // Keyboard moves never add to the previous selection; only the shift range is kept.
            clearSelection();
            if ( multiSelect && (evt.modifiers & Event.SHIFT_MASK) != 0 ) {
								// multi-select 
								if (rangeAnchor == -1)				// no range anchor yet
									rangeAnchor = oldIndex;			// choose range anchor
            } else
								rangeAnchor = -1;

            // The target is clamped to 0..count-1; on an empty list there is nothing to move to.
            if (getCount() == 0)
                return;
            if (newIndex <= 0) {
                newIndex = 0;
            } else if (newIndex >= getCount() - 1) {
                newIndex = getCount() - 1;
            }
            // Selects from the anchor up to but not including the target; the target itself is
            // added next and so takes the focus.
            if (rangeAnchor != -1) {
              for (i = rangeAnchor; i != newIndex; i += (rangeAnchor <= newIndex ? 1 : -1)) {
                  addToSelection(i);              
              }          
            }
            addToSelection(newIndex);
            if (!visibleItems.contains(getFocusItem()) ) {
                // If the new focus is off screen: a step of one row down scrolls by one row, e.g.
                // from 9 to 10 with rows 0-9 shown gives firstRow 1; other jumps put the target at
                // the top, and a target past the scrollbar maximum plus one page scrolls to the
                // maximum.
                if( (scrollbar.getMaximum()+(size().height/rowHeight)) < newIndex )
                    firstRow = scrollbar.getMaximum();
                else
                if( (oldIndex != -1) && (oldIndex == newIndex-1) )
                    firstRow++;
                else
                    firstRow = newIndex;
                scrollbar.setValue( firstRow );
                updateVisibleItems();
            }

            repaint();

            // No select event is sent when the focus did not move, e.g. pressing Up on row 0.
            if( oldIndex != newIndex )
            	fireSelected(newIndex);
        }
        /**
         * Empties rows, the drawn window and the selection, then updates the scrollbar, which
         * hides itself with no rows.
         */
        public void clear() {
            items = new Object[0];
            visibleItems.removeAllElements();
            selectedItems.removeAllElements();
            lastItem = null;
            updateScrollbar();
            updateVisibleItems();
            repaint();
        }
        /**
         * Fills visibleItems with rows from firstRow while they fit, e.g. firstRow 5, 10 rows of
         * space and 12 items draw rows 5 to 11. Nothing happens before metrics exist.
         */
        private void updateVisibleItems()
        {
            if (metrics == null)
                return;
            visibleItems.removeAllElements();
            int total = getCount();
            int visibleCount = (size().height / rowHeight);
            int index = firstRow;
            while( (index < total) && (index < firstRow+visibleCount) ) {
                visibleItems.addElement(items[index]);
                index++;
            }           
        }

    /**
     * Copies the selected rows out in selection order; the array is new, but the rows are the same
     * objects.
     */
    public ListItem[] getSelectedItems() {
        ListItem[] selected = new ListItem[selectedItems.size()];
        selectedItems.copyInto(selected);
        return selected;
    }
}
