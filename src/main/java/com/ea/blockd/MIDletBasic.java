package com.ea.blockd;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts (MIDlet-1 in the descriptor): it creates the canvas and its thread on
 * the first startApp and passes pauses and the end of the app on to it.
 */
public final class MIDletBasic extends MIDlet {

    static MIDletBasic instance;

    /**
     * The more-games link, from the descriptor's MIDlet-Info-URL.
     */
    static boolean linkEnabled;

    static String linkUrl;

    private BlockCanvas canvas;

    public MIDletBasic() {
        instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            linkUrl = getAppProperty("MIDlet-Info-URL");
            linkEnabled = linkUrl != null;
            this.canvas = new BlockCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            this.canvas.paused = false;
        }
    }

    protected void pauseApp() {
        this.canvas.paused = true;
        this.canvas.resumeRequested = true;
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.saveOnExit();
    }
}
