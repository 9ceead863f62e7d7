package com.ixvano.appletfile;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;

/* ========================================================================= *
-- Class  SegmentedBar (heavyweight)
-- Desc   A column header bar of selectable, resizable segments.
-- Base   Canvas
-- Props  Font, SegmentCount
-- ======================================================================== */
class SegmentedBar extends Canvas {
   private int[] alignments;                 // Array of alignments
   private String[] labels;                  // Array of labels
   private ListPanel panel;                  // Reference to Panel
   private boolean armed = false;            // Flag: Armed
   private int hotIndex = -1;                // Index: Pressed segment
   private boolean highlighted = false;      // Flag: Highlight flag

   private boolean dividing = false;         // Flag: Seg sizing
   private int dividerIndex = -1;            // Index: Dragged Seg
   private int dragX = -1;                   // Pos: X of Dragged Seg
   private Graphics panelGraphics = null;    // List-format Graphic
   private Graphics barGraphics = null;      // Canvas Graphic

   private int segmentCount;                 // Num: Segments
   private float[] proportions;              // Array: seg widths 2 seg
   private Rectangle areaRect;               // Rect: List bounds
   public Rectangle[] segments;              // Array: of Rect per seg
   private Rectangle barBounds;              // Rect: Canvas bounds
   private FontMetrics metrics;              // Font: Uses in list fmt

   public Frame frame;                       // Ref: to Frame (4 cursor)
   private int savedCursor;                  // Saves|Restores cursor
   private boolean cursorChanged = false;    // Flag: Custom cursor

/* -------------------------------------------------------------------------
-- Method    mouseMove (PUB Value Event)
-- Desc      Checks for special cursor
   ---------------------------------------------------------------------- */
public boolean mouseMove(Event e, int x, int y) {
   if (dividerAt(x, y) != -1) {
      if (!cursorChanged) {                  // Change cursor
         cursorChanged = true;               // Set Flag: Cursor chged
         // The cursor in use is saved once, on first entering a divider zone, so moving between
         // dividers does not overwrite it with the resize cursor.
         savedCursor = frame.getCursorType(); // save cursor
         frame.setCursor(Frame.E_RESIZE_CURSOR); // set resize cursor
      }
      return true;                           // OK event handled
   } else {
      if (cursorChanged) {
         cursorChanged = false;              // Set Flag: Cursor not chged
         frame.setCursor(savedCursor);       // Restore cursor
      }
   }
   return super.mouseMove(e, x, y);           // Let super class do it
}


/* -------------------------------------------------------------------------
-- Method    mouseExit (PUB Value Event)
-- Desc      Restores the cursor on leaving, unless a divider is dragged.
   ---------------------------------------------------------------------- */
public boolean mouseExit(Event e, int x, int y) {
   // While a divider is being dragged the pointer may leave the bar; the resize cursor stays until
   // mouseUp restores it.
   if (!dividing) {                           // Not Dragging a Segment
      if (cursorChanged) {
         cursorChanged = false;              // Set Flag: curs not changed
         frame.setCursor(savedCursor);       // Restore cursor
         return true;                        // Event was ok
      }
   }
   return super.mouseExit(e, x, y);
}

/* -------------------------------------------------------------------------
-- Method    (MOD Protected Void) moveDivider
-- Desc      Resizes the two segments beside the dragged divider to x.
   ---------------------------------------------------------------------- */
protected void moveDivider(int which, int x){
// -- Checks ---
   if (x < segments[dividerIndex].x+1) {                // Left of segment
      // One pixel past the left segment's start is the floor, so the left segment cannot reach
      // zero or negative width.
      x = segments[dividerIndex].x+1;
   } else if (x > segments[dividerIndex+1].x + segments[dividerIndex+1].width - 2) {
      // Clamped two pixels short of the right neighbour's far edge, so the right segment keeps a
      // width of at least one pixel.
      x = segments[dividerIndex+1].x + segments[dividerIndex+1].width - 2;
   }
// -- Shift Bounds ---
   int w = x - segments[dividerIndex].x;                // New L|R (Horiz)
   // Proportions are stored as fractions of the bar width, so a later reshape scales both columns
   // with the bar; only the two segments beside the divider change and their sum stays about the
   // same.
   proportions[dividerIndex] = (float)w/(float)barBounds.width;
   // The right neighbour keeps its far edge fixed: its new width is its old right edge minus x.
   w = segments[dividerIndex+1].x - x+segments[dividerIndex+1].width;
   proportions[dividerIndex+1] = (float)w/(float)barBounds.width;
   layoutSegments();                      // Realigns segs in bar
   repaint();                             // Draw segment bar
   panel.list.repaint();                  // Draw list
}

/* -------------------------------------------------------------------------
-- Method    mouseDrag (Event)
-- Desc      Tracks the highlight while armed, or the drag line while sizing.
   ---------------------------------------------------------------------- */
public boolean mouseDrag(Event e, int x, int y) {
   if (armed) {
      int i = segmentAt(x, y);
      if (i == hotIndex) {
         if (!highlighted) {
            highlighted = true;
            repaint();
         }
      } else if (highlighted) {
         highlighted = false;
         repaint();
      }
   } else if (dividing) {
      updateDragLine(x);
   }
   return true;
}

/* -------------------------------------------------------------------------
-- Method    (MOD Void Protected) updateDragLine
-- Desc      Redraws the XOR drag line, kept within the two adjacent segments.
   ---------------------------------------------------------------------- */
protected void updateDragLine(int x) {
// -- Define Bounds of Segment --
   int left = segments[dividerIndex].x + 1;
   int right = segments[dividerIndex + 1].x + segments[dividerIndex + 1].width - 1;
   // The drag line is drawn in XOR mode, so drawing over the previous position again erases it;
   // dragX of -1 means nothing is on screen yet.
   if (dragX != -1) {
      panelGraphics.drawLine(dragX, 0, dragX, panel.list.size().height);
      barGraphics.drawLine(dragX, 0, dragX, size().height);
   }
   if ((x > left) && (x < right)) {
      panelGraphics.drawLine(x, 0, x, panel.list.size().height);
      barGraphics.drawLine(x, 0, x, size().height);
      dragX = x;
   } else if (x <= left) {
      panelGraphics.drawLine(left, 0, left, panel.list.size().height);
      barGraphics.drawLine(left, 0, left, size().height);
      dragX = left;
   } else if (x >= right) {
      panelGraphics.drawLine(right, 0, right, panel.list.size().height);
      barGraphics.drawLine(right, 0, right, size().height);
      dragX = right;
   }
}

/* -------------------------------------------------------------------------
-- Method    SegmentedBar
-- Desc      Defines segmented bar.
   ---------------------------------------------------------------------- */
SegmentedBar(ListPanel panel, String[] labels, int[] alignments) {
   super();
   this.panel = panel;
   this.labels = labels;
   this.alignments = alignments;

   segmentCount = labels.length;
   proportions = new float[segmentCount];
   segments = new Rectangle[segmentCount];
   areaRect = new Rectangle();
   barBounds = new Rectangle();
   for (int i = 0; i < segmentCount; i++) {
      proportions[i] = (float)(1.0 / segmentCount);
      segments[i] = new Rectangle();
   }
   setBackground(Color.lightGray);
   setForeground(Color.black);
}

/* -------------------------------------------------------------------------
-- Method    addNotify (PUB Void)  -- peer::event -- layout
-- Desc      Sets the font metrics, lays out segments, finds the parent frame.
   ---------------------------------------------------------------------- */
public void addNotify() {
   super.addNotify();
   metrics = getFontMetrics(getFont());
   layoutSegments();
   // Walks up the parents until a Frame is found; the frame is needed to change the cursor. The
   // loop has no other exit, so the bar must sit inside a Frame.
   for (Component co = getParent(); true; co = co.getParent()) {
      if (co instanceof Frame) {       // Find parent frame
         frame = (Frame)co;            // Save ref of frame
         return;
      }
   }
}

/* -------------------------------------------------------------------------
-- Method    paint (Q-Graphic Event)
-- Desc      Paints the segment bar - based on segment's drawSegment
   ---------------------------------------------------------------------- */
public void paint(Graphics g) {
   for (int i = 0; i < segmentCount; i++)
      drawSegment(g, i);
}

/* -------------------------------------------------------------------------
-- Method    (MOD Value PUB) Event: mouseUp
-- Desc      Selects the pressed segment or finishes resizing a divider.
   ---------------------------------------------------------------------- */
public boolean mouseUp(Event e, int x, int y) {
   int i = segmentAt(x, y);
   // A click counts only if the release lands on the same segment that was pressed; releasing
   // elsewhere cancels it.
   if (armed && (i == hotIndex)) {
      panel.toggleSort(i);
   } else if (dividing) {
      moveDivider(dividerIndex, x);    // Move segments
      // Redraws the last XOR line to erase it before the graphics are dropped; dragX is then reset
      // so no stale line is erased later.
      panelGraphics.drawLine(dragX, 0, dragX, panel.list.size().height);
      barGraphics.drawLine(dragX, 0, dragX, size().height);
      panelGraphics.dispose();
      barGraphics.dispose();
      dragX  = -1;
      // The resize cursor is restored here even when the pointer has left the bar, because
      // mouseExit leaves it in place while dividing.
      cursorChanged = false;
      frame.setCursor(savedCursor);
   }
   // All press and drag state is cleared on every release, whichever branch ran.
   highlighted = false;
   armed = false;
   hotIndex = -1;
   dividerIndex = -1;
   dividing = false;
   repaint();
   return true;
}

/* -------------------------------------------------------------------------
-- Method    (MOD Protected Void) drawLabel
-- Desc      Draws a label, truncated to the width and aligned per segment.
   ---------------------------------------------------------------------- */
protected void
drawLabel(String label, Graphics g, FontMetrics metrics, int dx, int dy,
   int w, int i) {
      int pw = metrics.stringWidth(label);
   if (pw >= w) {
      // Drops characters from the end until the text fits, then turns the last three into "..." so
      // the cut shows; labels of three characters or fewer are only cut.
      while (pw > w) {
         label = label.substring(0, label.length() - 1);
         pw = metrics.stringWidth(label);
      }
      if (label.length() > 3) {
         label = label.substring(0, label.length() - 3) + "...";
      }
   }
   switch (alignments[i]) {
      case 0:                          // Left
         g.drawString(label, dx, dy);
         break;
      case 1:                          // Center
         // Centering uses the measured width; e.g. w 100 and pw 40 shifts the text by 30 pixels.
         dx += (w - pw) / 2;
         g.drawString(label, dx, dy);
         break;
      case 2:                          // Right
         // Right alignment leaves a 4 pixel gap before the segment edge.
         dx += w - pw - 4;
         g.drawString(label, dx, dy);
         break;
   }
   return;
}

/* -------------------------------------------------------------------------
-- Method    minimumSize (PUB Dimension)
-- Desc      Gets smallest possible size for segmented bar. Note, if the 1st
             label is blank, then the bar is only one pixel high.
   ---------------------------------------------------------------------- */
public Dimension minimumSize() {
   // Before the peer exists there are no font metrics, so a fixed fallback size is returned.
   if (metrics == null)
      return new Dimension(40, 20);
   // Width allows about 20 average characters per segment; e.g. a charWidth of 7 and 3 segments
   // gives 420 pixels.
   int w = metrics.charWidth('a') * 20 * segmentCount;
   int h = metrics.getHeight() + 5;
   if (labels[0].equals(""))
      return new Dimension(w, 1);
   return new Dimension(w, h);
}

/* -------------------------------------------------------------------------
-- Method    (PUB Integer) segmentAt
-- Desc      Determine the segment index of the segment clicked.
   ---------------------------------------------------------------------- */
public int segmentAt(int x, int y) {
   if (!inside(x, y))
      return -1;
   for (int k = 0; k < segmentCount; k++) {
      if (segments[k].inside(x, y))
         return k;
   }
   return -1;
}

/* -------------------------------------------------------------------------
-- Method    setFont (* Font)
-- Desc      Resets the font - then using new font, resets FontMetrics.
   ---------------------------------------------------------------------- */
public void setFont(Font font) {
   super.setFont(font);
   metrics = getFontMetrics(getFont());
   layoutSegments();
}

/* -------------------------------------------------------------------------
-- Method    setSegmentCount (* Void)
-- Desc      Wipes all segments and calculates new count. Does NOT pass new
             labels, alignments - this was done at class instantiation.
   ---------------------------------------------------------------------- */
public void setSegmentCount(int newCount) {
   // Only the existing arrays are reused, so newCount must not be larger than the number of labels
   // given at construction.
   segmentCount = newCount;
   for (int i = 0; i < segmentCount; i++) {
      proportions[i] = (float)(1.0 / segmentCount);
      segments[i] = new Rectangle();
   }
   layoutSegments();
   repaint();
}

/* -------------------------------------------------------------------------
-- Method    mouseDown (Event)
-- Desc      Starts a divider drag, or arms the pressed segment.
   ---------------------------------------------------------------------- */
public boolean mouseDown(Event e, int x, int y) {
   // Dividers are tested before segments, so a press within 3 pixels of an edge starts a resize
   // instead of selecting the segment.
   int i = dividerAt(x, y);
   if (i != -1) {
      dividerIndex = i;
      dividing = true;

      // XOR mode with the background colour lets the same drawLine both show and erase the moving
      // line on the list and on the bar.
      panelGraphics = panel.list.getGraphics();
      panelGraphics.setColor(panel.list.getForeground());
      panelGraphics.setXORMode(panel.list.getBackground());

      barGraphics = getGraphics();
      barGraphics.setColor(getForeground());
      barGraphics.setXORMode(getBackground());

      panelGraphics.drawLine(x, 0, x, panel.list.size().height);
      barGraphics.drawLine(x, 0, x, size().height);
      dragX = x;
      repaint();
      return true;
   }
   i = segmentAt(x, y);
   if (i != -1) {
      hotIndex = i;
      highlighted = true;
      armed = true;
      repaint();
      return true;
   }
   return true;
}

/* -------------------------------------------------------------------------
-- Method    preferredSize (PUB Dimension)
-- Desc      Just calls the "minimumSize" method.
   ---------------------------------------------------------------------- */
public Dimension preferredSize() {
   return minimumSize();
}

/* -------------------------------------------------------------------------
-- Method    layoutSegments (PRIV *Void)
-- Desc      Calculates segments just for the bar.
   ---------------------------------------------------------------------- */
private void layoutSegments(){
   // Nothing is laid out until the bar has a real size; addNotify, setFont and reshape call this
   // again later.
   if ((segmentCount <= 0) || (size().height <= 0) || (size().width <= 0))
      return;
   barBounds.x = 0;
   barBounds.y = 0;
   // Width and height are reduced by one so the right and bottom borders drawn at x + w and y + h
   // stay inside the canvas.
   barBounds.width = size().width - 1;
   barBounds.height = size().height - 1;
   int i = barBounds.x;
   for (int j = 0; j < segmentCount; j++) {
      segments[j].x = i;
      segments[j].y = barBounds.y;
      segments[j].width = (int)(barBounds.width*proportions[j]);
      segments[j].height = barBounds.height;
      // Each segment starts one pixel after the previous one ends, leaving room for the border
      // line.
      i += segments[j].width + 1;
      // If rounding and the gaps push the last segment past the bar, it is cut to end at the right
      // edge.
      if ((j == segmentCount - 1) && (i > barBounds.width))
         segments[j].width = barBounds.width - segments[j].x;
   }
}

/* -------------------------------------------------------------------------
-- Method    (MOD Void Private) drawSegment
-- Desc      Draws segmented bar - Changes the reversed color if pressed.
   ---------------------------------------------------------------------- */
private void drawSegment(Graphics g, int i){
   int x = segments[i].x;
   int y = segments[i].y;
   int w = segments[i].width;
   int h = segments[i].height;
   int borderOffset = 1;
   Color color1;
   Color color2;
   // The pressed segment gets swapped border colours and a label shifted one pixel, so it looks
   // pushed in.
   if (i != hotIndex) {
      color1 = Color.white;
      color2 = Color.black;
   } else {
      color1 = Color.black;
      color2 = Color.white;
   }
   g.setColor(color1);
   for (int j = 0; j < borderOffset; j++) {
      g.drawLine(x + j, y + j, x + w - j, y + j);
      g.drawLine(x + j, y + j, x + j, y + h - j);
   }
   g.setColor(color2);
   for (int k = 0; k < borderOffset; k++) {
      g.drawLine(x + w - k, y + h - k, x + w - k, y + k);
      g.drawLine(x + w - k, y + h - k, x + k, y + h - k);
   }
   String str = labels[i];
   int pw = segments[i].width;
   int dx = x + 2;
   // Places the baseline so the text sits roughly centred vertically: half the height plus half
   // the ascent.
   int dy = y + h/2 + metrics.getAscent() / 2;
   if (i == hotIndex) {
      dx++;
      dy++;
   }
   g.setColor(getForeground());
   drawLabel(str, g, metrics, dx, dy, pw, i);
}

/* -------------------------------------------------------------------------
-- Method    dividerAt (Q-Mod Protected int)
-- Desc      Determine the segment whose right edge is under the cursor.
   ---------------------------------------------------------------------- */
protected int dividerAt(int x, int y) {
   if (!inside(x, y))            // Click in bounds
      return -1;
int i = 0, dx;
   // The last segment is skipped because its right edge is the end of the bar and has no neighbour
   // to resize.
   while (i < (segmentCount - 1)){
   dx = segments[i].x + segments[i].width - x;
      // A divider catches the pointer within 2 pixels either side of a segment's right edge.
      if (Math.abs(dx) < 3)
         return i;
      i++;
   }
   return -1;
}

/* -------------------------------------------------------------------------
-- Method    reshape (Public Value)
-- Desc      Calls super class and re-lays out the segments.
   ---------------------------------------------------------------------- */
public synchronized void reshape(int x, int y, int width, int height) {
   super.reshape(x, y, width, height);
   // Segment rectangles are in pixels, so they are recomputed from the stored proportions whenever
   // the bar's size changes.
   layoutSegments();
}

/* ========================================================================= */
} /* == END Class SegmentedBar (java.awt.* peer) == ======================== */
