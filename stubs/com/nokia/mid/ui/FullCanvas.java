// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that takes the
// whole screen (176 x 208 on the phone this game was made for). The soft keys arrive as the key codes
// MicroEmulator sends for them: left -6, right -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
