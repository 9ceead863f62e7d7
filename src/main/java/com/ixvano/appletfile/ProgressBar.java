/*
 * A fixed-size progress bar that draws into a 400x20 back buffer and copies the buffer on each
 * paint. Each 5 units of position fill one of twenty blocks across the width; the block being
 * filled is drawn in barColor and the finished blocks in dark blue.
 */
package com.ixvano.appletfile;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

class ProgressBar extends Canvas {
    /**
     * Starts at -1 so the first setPosition call always redraws.
     */
    private int position = -1;
    
    Color           barColor = new Color( 0, 0, 128 );
    Image            buffer;

    public ProgressBar() {
        resize( 400, 20 );
    }
    
    public synchronized void paint(Graphics g) {
        g.drawImage( buffer, 0, 0, this );
    }

    public synchronized void setPosition( int i ) {
        if( position != i ) {
            position = i;
            drawBuffer();
            repaint();
        }
    }

    public synchronized void setBarColor( Color v ) {
        barColor = v;
        drawBuffer();
        repaint();
    }
    
    /**
     * Redraws the whole bar on each call. For example, position 12 fills blocks 0 and 1 in dark
     * blue, then block 2 in barColor.
     */
    private void drawBuffer() {
        int i;
        if( buffer == null )
            buffer = createImage( 400,20 );
        Graphics g = buffer.getGraphics();
        Rectangle r = bounds();
        
        g.setColor( Color.white );
        g.fill3DRect( 0, 0, r.width, r.height, false );
        g.setColor( Color.black );
        g.draw3DRect( 0, 0, r.width, r.height, false );
        
        g.setColor( new Color( 0, 0, 128 ) );
        // Stops once i+5 reaches position, leaving i on the block drawn next in barColor.
        for( i=0;i+5<position;i+=5 )
            g.fillRect( 2+((i/5)*(r.width/20)), 2, (r.width/20)-2, r.height-4 );
        g.setColor( barColor );
        g.fillRect( 2+((i/5)*(r.width/20)), 2, (r.width/20)-2, r.height-4 );
        g.dispose();
    }
}
