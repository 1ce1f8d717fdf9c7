import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts EvilMIDlet in MicroEmulator's headless host, once per test JVM, and waits on the game's own ticks. */
class Game {

	static MIDlet midlet;
	static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "EvilMIDlet" });
			until(() -> MIDletBridge.getCurrentMIDlet() instanceof EvilMIDlet
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 10000);
			midlet = MIDletBridge.getCurrentMIDlet();
			canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	/** Starts the game and waits until the intro has given way to the title menu. */
	static GameCanvas atTitle() throws Exception {
		GameCanvas c = start();
		until(() -> c.gameState == 1, 20000);
		return c;
	}

	static void until(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(10);
		}
	}
}
