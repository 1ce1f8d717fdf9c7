import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper. start() runs EvilMIDlet in MicroEmulator's headless host, once per test JVM, and the
 * tests wait on its own game thread. fresh() makes a second canvas the way EvilMIDlet does and steps
 * it with tick(), the two calls of the game loop's body, for the rules that need exact ticks.
 */
class Game {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** The title menu's items for the four modes. */
	static final int QUICK_PLAY = 0, STORY = 1, PRACTICE = 2, LIMIT = 3;

	static MIDlet midlet;
	static Display display;
	static GameCanvas canvas;
	static Graphics graphics;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "EvilMIDlet" });
			until(() -> MIDletBridge.getCurrentMIDlet() instanceof EvilMIDlet
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 10000);
			midlet = MIDletBridge.getCurrentMIDlet();
			display = Display.getDisplay(midlet);
			canvas = (GameCanvas) display.getCurrent();
			graphics = Image.createImage(128, 160).getGraphics();
		}
		return canvas;
	}

	/** The running game at its title menu, with the cursor on item 0. */
	static GameCanvas atTitle() throws Exception {
		GameCanvas c = start();
		until(() -> c.gameState == 1, 20000);
		return c;
	}

	/** Brings the running game back to its title menu from wherever a test left it, with the cursor on item 0. */
	static GameCanvas toTitle() throws Exception {
		GameCanvas c = start();
		until(() -> c.gameState != 0, 20000);
		long end = System.currentTimeMillis() + 20000;
		while (c.gameState != 1 && System.currentTimeMillis() < end) {
			switch (c.gameState) {
			case 2:
				press(c, LEFT_SOFT);
				break;
			case 14:
				press(c, UP);
				if (c.gameMenuIndex == 3) {
					press(c, FIRE);
				}
				break;
			case 3: case 5: case 8: case 9: case 10: case 15: case 20:
				press(c, RIGHT_SOFT);
				break;
			default:
				Thread.sleep(100);
			}
		}
		if (c.gameState != 1) {
			throw new AssertionError("stuck in state " + c.gameState);
		}
		while (c.gameMenuIndex != 0) {
			press(c, LEFT);
		}
		return c;
	}

	/** Presses and releases a key the way the host delivers it, and waits until the canvas has handled it. */
	static void press(GameCanvas c, int key) throws Exception {
		DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		keys.keyPressed(key);
		keys.keyReleased(key);
		handled();
	}

	/** Waits until the host's event thread has handled the key events sent before. */
	static void handled() throws Exception {
		CountDownLatch handled = new CountDownLatch(1);
		display.callSerially(handled::countDown);
		handled.await(5, TimeUnit.SECONDS);
	}

	/** Takes main menu item n (0-9) from the title. */
	static void menuItem(GameCanvas c, int n) throws Exception {
		while (c.gameMenuIndex != n) {
			press(c, RIGHT);
		}
		press(c, FIRE);
	}

	/** On the select screen: moves to fighter n and takes it. */
	static void pick(GameCanvas c, int n) throws Exception {
		until(() -> c.gameState == 5 && c.inputReady, 5000);
		while (c.choosingOpponent ? c.opponentSelect != n : c.gameMenuIndex != n) {
			press(c, DOWN);
		}
		press(c, FIRE);
	}

	/** On the running game, from the title: takes menu item mode and both fighters, then waits for the fighting phase. */
	static void startFight(GameCanvas c, int item, int player, int opponent) throws Exception {
		menuItem(c, item);
		pick(c, player);
		pick(c, opponent);
		until(() -> c.gameState == 2 && c.fightPhase == 1, 10000);
	}

	/** Ends the running round at once by the fighters' hit points, as a knock-out does. */
	static void knockOut(GameCanvas c, boolean playerWins) throws Exception {
		until(() -> c.gameState == 2 && c.fightPhase == 1, 15000);
		until(() -> {
			if (c.fightPhase == 1) {
				if (playerWins) {
					c.enemyHp = 0;
				} else {
					c.playerHp = 0;
				}
			}
			return c.fightPhase != 1;
		}, 5000);
	}

	/** A canvas made as EvilMIDlet makes it, stepped by hand through its intro to the title. */
	static GameCanvas fresh() throws Exception {
		start();
		return fresh(new GameCanvas((EvilMIDlet) midlet));
	}

	/** Steps a canvas made after start() through its intro to the title. */
	static GameCanvas fresh(GameCanvas c) {
		tick(c, 70);
		return c;
	}

	/** n ticks of the game loop: one update and one paint each. */
	static void tick(GameCanvas c, int n) {
		for (int i = 0; i < n; i++) {
			c.updateState();
			c.paint(graphics);
		}
	}

	/** Ticks until the condition holds, at most n ticks. */
	static void tickUntil(GameCanvas c, Callable<Boolean> condition, int n) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			if (i == n) {
				throw new AssertionError("not reached in " + n + " ticks");
			}
			tick(c, 1);
		}
	}

	/** From the title of a fresh canvas: takes menu item mode and the fighters, then ticks to the fighting phase. */
	static GameCanvas fight(int item, int player, int opponent) throws Exception {
		return fight(fresh(), item, player, opponent);
	}

	/** The same from the title of the canvas given. */
	static GameCanvas fight(GameCanvas c, int item, int player, int opponent) throws Exception {
		for (int i = 0; i < item; i++) {
			c.keyPressed(RIGHT);
		}
		c.keyPressed(FIRE);
		tickUntil(c, () -> c.gameState == 5, 10);
		for (int i = 0; i < player; i++) {
			c.keyPressed(DOWN);
		}
		c.keyPressed(FIRE);
		if (c.choosingOpponent) {
			while (c.opponentSelect != opponent) {
				c.keyPressed(DOWN);
			}
			c.keyPressed(FIRE);
		}
		tickUntil(c, () -> c.gameState == 2 && c.fightPhase == 1, 500);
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
