/*
 * Holds one row's column labels and optional icon; labels are indexed by column and returned as
 * the same array, not a copy.
 */
package com.ixvano.appletfile;

import java.awt.Image;

//--------------------------------------------------------------------
// ListItem
//--------------------------------------------------------------------
public class ListItem {
    String[]    labels;
    Image       icon;
    
    public String getLabel( int index ) {
        return( labels[index] );
    }
    
	public ListItem(String[] newLabels, Image newIcon) {
        labels = newLabels;
        icon = newIcon;
	}
	public Image getIcon() {
		return icon;
	}
    public String[] getLabels() {
        return labels;
    }
}
