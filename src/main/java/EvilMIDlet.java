import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class that the host loads: it creates the game canvas once and shows it. */
public class EvilMIDlet extends MIDlet {

	GameCanvas gameCanvas;

	protected void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.startThread();
		} else {
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
