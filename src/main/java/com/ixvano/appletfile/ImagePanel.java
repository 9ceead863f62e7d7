/*
 * Displays an image, waited for until loaded and sized to its own pixel dimensions. paint centers
 * it in the panel, or pins it at the left and places text beside it when text is set.
 */
package com.ixvano.appletfile;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/** An image displayed above the dialog message. */
class ImagePanel extends Canvas {
  private Image image = null;
  private String text = null;

  ImagePanel(Image img) {
    this.image = img;

    // Load image
    if (img != null) {
      MediaTracker mt = new MediaTracker(this);
      try {
        mt.addImage(img, 0);
        // Waiting here makes the width and height used by resize and paint valid; load errors are
        // ignored.
        mt.waitForAll();
      } catch (Exception ex) {
      }
      // Sizes the canvas to exactly the image, so layouts give it that many pixels.
      this.resize(img.getWidth(this), img.getHeight(this));
    }
  }

  public void paint(Graphics g) {
    // Draw the image
    Dimension d = size();
    FontMetrics fm = g.getFontMetrics();
    int iWidth = 0;
    int iHeight = 0;
    // Baseline that centers one line of text vertically.
    int texty = (d.height + fm.getHeight()) / 2 - fm.getMaxDescent();
    int textx;
    if (image != null) {
      iWidth = image.getWidth(this);
      iHeight = image.getHeight(this);
    }

    int totalwidth;
    int totalheight = iHeight;

    if (text != null) {
      totalwidth = iWidth + fm.stringWidth(text) + 8;
    } else {
      totalwidth = iWidth;
    }
    int imagex = (d.width - totalwidth) / 2;
    int imagey = (d.height - totalheight) / 2;
    textx = imagex + iWidth + 4;

    if (image != null) {
      // With text, the image moves to x 4 so the text follows it.
      if (text != null)
        g.drawImage(image, 4, imagey, this);
      else
        g.drawImage(image, imagex, imagey, this);
    }

    // Add text
    if (text != null) {
      g.setColor(Color.black);
      g.drawString(text, textx, texty);
    }
  }

  /** paint directly, without clearing the background first */
  public void update(Graphics g) {
    this.paint(g);
  }
}
