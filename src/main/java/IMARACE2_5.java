import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one RaceCanvas, shows it and runs its loop on a thread of its own.
 */
public class IMARACE2_5 extends MIDlet {
    static IMARACE2_5 instance;
    RaceCanvas canvas;

    public IMARACE2_5() {
        instance = this;
    }

    protected void startApp() {
        // a later start after a pause only shows the canvas again
        if (canvas == null) {
            canvas = new RaceCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        RaceCanvas.exitGame();
        notifyDestroyed();
    }
}
