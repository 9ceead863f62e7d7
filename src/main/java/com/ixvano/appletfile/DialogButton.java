/*
 * Draws a clickable AWT button that shows an optional image and an optional text label, centered
 * together, inside a beveled border. Mouse events switch a pressed flag that picks between a
 * raised and a sunken bevel, and a release inside the button sends an ACTION_EVENT whose argument
 * is the label. A size, worked out once from the loaded image and the font, serves as both the
 * minimum and the preferred size.
 */
package com.ixvano.appletfile;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/** a button label */
class DialogButton extends Canvas {
  private Image image;
  private String label;
  /**
   * Set on mouse down and cleared on enter, exit and release, so the action fires only for a press
   * that stays on the button.
   */
  private boolean pressed = false;
  private boolean selected = false;
  /**
   * When false, the button is always drawn sunken, whatever the mouse does.
   */
  private boolean raised = true;

  /**
   * Computed lazily by minimumSize; stays null until then, which also controls whether resize
   * overwrites it.
   */
  private Dimension cachedMinimumSize;

  DialogButton(Image imgLabel, String sText) {
    this.image = imgLabel;
    this.label = sText;

    cachedMinimumSize = null;

    setBackground(Color.lightGray);

    if (imgLabel != null) {
      // Blocks until the image is loaded, so getWidth and getHeight return real sizes in paint and
      // minimumSize; any failure or interrupt is ignored.
      MediaTracker mt = new MediaTracker(this);
      try {
        mt.addImage(imgLabel, 0);
        mt.waitForAll();
      } catch (Exception ex) {
      }
    }
    // Set in the constructor because minimumSize measures the label with getFont.
    this.setFont(new Font("Sans Serif", Font.PLAIN, 12));
  }

  DialogButton(Image imgLabel) {
    this(imgLabel, "");
  }

  public void paint(Graphics g) {
    Dimension d = size();
    FontMetrics fm = g.getFontMetrics();
    int iWidth = 0;
    int iHeight = 0;
    if (image != null) {
      iWidth = image.getWidth(this);
      iHeight = image.getHeight(this);
    }
    int totalwidth;
    int totalheight = iHeight;
    if (label.length() > 0) {
      // The 8 pixels leave a gap between image and text; e.g. a 16-pixel image with a 40-pixel
      // label gives 64, so in a 100-pixel-wide button imagex is 18 and textx is 38.
      totalwidth = iWidth + fm.stringWidth(label) + 8;
    } else {
      totalwidth = iWidth;
    }
    int imagex = (d.width - totalwidth) / 2;
    int imagey = (d.height - totalheight) / 2;

    int textx = imagex + iWidth + 4;
    // Vertically centers the text baseline: half the spare height plus the font height, minus the
    // descent.
    int texty = (d.height + fm.getHeight()) / 2 - fm.getMaxDescent();

    g.setColor(getBackground());
    g.fillRect(1, 1, d.width - 2, d.height - 2);

    // Sunken look: dark edges top-left and light edges bottom-right, with the content shifted 2
    // pixels down and right so it looks pushed in.
    if (pressed || !raised) {
      g.setColor(Color.black);
      g.drawLine(0, 0, d.width - 1, 0);
      g.drawLine(0, 0, 0, d.height - 1);
      g.setColor(Color.gray);
      g.drawLine(1, 1, d.width - 2, 1);
      g.drawLine(1, 1, 1, d.height - 2);
      g.setColor(Color.lightGray);
      g.drawLine(1, d.height - 2, d.width - 2, d.height - 2);
      g.drawLine(d.width - 2, d.height - 2, d.width - 2, 1);
      g.setColor(Color.white);
      g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
      g.drawLine(d.width - 1, d.height - 1, d.width - 1, 0);

      // Keeps the content inside the 2-pixel bevel.
      g.clipRect(2, 2, d.width - 4, d.height - 4);
      if (image != null) {
        if (label.length() > 0) {
          // With a label, the image sits at the left edge instead of being centered.
          g.drawImage(image, 6, imagey + 2, this);
        } else {
          g.drawImage(image, imagex + 2, imagey + 2, this);
        }
      }
      if (label.length() > 0) {
        g.setColor(getForeground());
        g.drawString(label, textx + 2, texty + 2);
      }
    } else {
      g.setColor(Color.white);
      g.drawLine(0, 0, d.width - 1, 0);
      g.drawLine(0, 0, 0, d.height - 1);
      g.setColor(Color.gray);
      g.drawLine(1, d.height - 2, d.width - 2, d.height - 2);
      g.drawLine(d.width - 2, d.height - 2, d.width - 2, 1);
      g.setColor(Color.black);
      g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
      g.drawLine(d.width - 1, d.height - 1, d.width - 1, 0);

      g.clipRect(2, 2, d.width - 4, d.height - 4);
      if (image != null) {
        if (label.length() > 0) {
          g.drawImage(image, 4, imagey, this);
        } else {
          g.drawImage(image, imagex, imagey, this);
        }
      }
      if (label.length() > 0) {
        g.setColor(getForeground());
        g.drawString(label, textx, texty);
      }
    }
  }

  /**
   * Width is image width plus 4 plus the label padded with an "X" on each side; height is the
   * larger of image height plus 4 and font height plus 6. E.g. a 16x16 image, a 40-pixel label,
   * 8-pixel X and 15-pixel font give 76 by 21.
   */
  public Dimension minimumSize() {
    if (cachedMinimumSize == null) {
      cachedMinimumSize = new Dimension(0, 0);
      if (image != null) {
        cachedMinimumSize.width = image.getWidth(this) + 4;
        cachedMinimumSize.height = image.getHeight(this) + 4;
      }
      if (label.length() > 0) {
        FontMetrics fm = getFontMetrics(getFont());

        cachedMinimumSize.width += fm.stringWidth("X" + label + "X");
        if (fm.getHeight() + 6 > cachedMinimumSize.height) {
          cachedMinimumSize.height = fm.getHeight() + 6;
        }
      }
      // Sizes the component now; resize stores the same Dimension back into the cache.
      resize(cachedMinimumSize);
    }
    return cachedMinimumSize;
  }

  public void resize(Dimension d) {
    // Once the size is cached, any later resize replaces it, so minimumSize and preferredSize then
    // report the new size.
    if (cachedMinimumSize != null) {
      cachedMinimumSize = d;
    }
    super.resize(d);
  }

  public void update(Graphics g) {
    // paint fills its own interior, so the default background clear is skipped.
    this.paint(g);
  }

  public void setRaised(boolean b) {
    raised = b;
    pressed = false;
    // getGraphics is null before the component is displayable, and then only the flags change.
    Graphics g = this.getGraphics();
    if (g != null) {
      this.paint(g);
      g.dispose();
    }
  }

  public Dimension preferredSize() {
    return minimumSize();
  }

  public boolean handleEvent(Event evt) {
    switch (evt.id) {
      case Event.MOUSE_ENTER:
        pressed = false;
        return true;
      case Event.MOUSE_EXIT:
        if (pressed) {
          pressed = false;
          this.repaint();
        }
        return true;
      case Event.MOUSE_DOWN:
        pressed = true;
        this.repaint();
        return true;
      case Event.MOUSE_UP:
        if (pressed) {
          pressed = false;
          Graphics g = this.getGraphics();
          // Paints at once so the raised state shows before the action is delivered, which may
          // block the event handler.
          paint(g);
          g.dispose();
          // UploadOptions reads this label from the event argument as the chosen button.
          deliverEvent(new Event(this, Event.ACTION_EVENT, label));
        }
        return true;
      default:
        return super.handleEvent(evt);
    }
  }

}
