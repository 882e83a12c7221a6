import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the game canvas and shows it.
 */
public class PKN extends MIDlet {
    public Display display;
    public RockPaperScissorsCanvas canvas;

    public void startApp() {
        // startApp runs again after a pause, and the canvas is made only once.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new RockPaperScissorsCanvas(this);
        }
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    // The canvas saves its records in shutdown before it calls this.
    public void destroyApp(boolean unconditional) {
    }
}
