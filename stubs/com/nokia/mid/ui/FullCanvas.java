package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas (the phone's own classes are not served by any
 * registry): a MIDP 2 Canvas in full-screen mode, so the soft keys reach keyPressed (-6, -7).
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, this does not refuse addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
