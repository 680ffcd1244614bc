// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out the DirectGraphics
// view of a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
