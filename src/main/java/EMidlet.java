/*
 * MIDlet entry point: the constructor builds a PuzzleCanvas and makes it the current screen at
 * once, so startApp stays empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EMidlet extends MIDlet {
    private Display display = null;

    private PuzzleCanvas screen;

    public EMidlet() {
		display = Display.getDisplay(this);

		screen = new PuzzleCanvas(this);

		display.setCurrent(screen);
    }

    protected void destroyApp(boolean unconditional) {
		System.out.println("destroy app---------------");
		// Tells the platform the MIDlet has ended.
		notifyDestroyed();
    }

    protected void pauseApp() {
		System.out.println("pause application");
    }

    protected void startApp() {
    }


}
