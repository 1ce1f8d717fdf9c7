/*
 * Exercises the running game through the host's own key delivery, so the checks wait in wall-clock
 * time with Game.until while the game thread advances. @Before returns the game to the title with
 * the cursor on item 0, and each test sets out from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** A fight played on the running game: moves, hits, the timer, the opponent's AI and the music. */
public class FightTest {

	GameCanvas c;

	@Before
	public void title() throws Exception {
		c = Game.toTitle();
	}

	@Test
	public void keysWalkJumpAttackAndUseSkills() throws Exception {
		Game.startFight(c, 2, 0, 1);
		DisplayAccess keys = MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess();
		int x = c.playerBaseX;
		keys.keyPressed('6');
		Game.until(() -> c.playerBaseX >= x + 12, 3000);
		keys.keyReleased('6');
		// handled() lets the release reach the canvas before the resting x is read; 300 ms later
		// that x must be unchanged.
		Game.handled();
		int stopped = c.playerBaseX;
		Thread.sleep(300);
		assertEquals("release stops walking", stopped, c.playerBaseX);
		// a jump starts on the game's tick while the key is held
		keys.keyPressed('2');
		Game.until(() -> c.playerAction == 1 && c.playerY < 110, 2000);
		keys.keyReleased('2');
		Game.until(() -> c.playerAction == 0 && c.playerY == 119, 3000);
		// Game.press waits for the event thread, so the action a key begins can be read at once;
		// each move is awaited to its end before the next.
		Game.press(c, '5');
		assertEquals(2, c.playerAction);
		Game.until(() -> c.playerAction == 0, 3000);
		Game.press(c, '8');
		assertEquals(6, c.playerAction);
		Game.until(() -> c.playerAction == 0, 5000);
		Game.press(c, '0');
		assertEquals(8, c.playerAction);
		Game.until(() -> c.playerAction == 0, 8000);
	}

	@Test
	public void theOpponentActsHitsTakeHitPointsAndTheTimerRuns() throws Exception {
		Game.startFight(c, 0, 3, 4);
		int time = c.timeLeft;
		// Allows up to 30 s for the opponent's AI to land a hit, by which time the clock must have
		// moved.
		Game.until(() -> c.playerHp < 100, 30000);
		assertTrue(c.timeLeft < time);
	}

	boolean playing(int track) {
		return c.soundID == track && c.mPlayer[track] != null && c.mPlayer[track].getState() == Player.STARTED;
	}

	boolean silent() {
		for (Player p : c.mPlayer) {
			if (p != null && p.getState() == Player.STARTED) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void eachScreenPlaysItsTrackAndSoundOffSilencesThem() throws Exception {
		Game.until(() -> playing(0), 3000);
		Game.menuItem(c, 0);
		Game.until(() -> playing(2) && c.mPlayer[0] == null, 5000);
		Game.pick(c, 1);
		Game.pick(c, 2);
		Game.until(this::silent, 3000);
		Game.until(() -> playing(3), 6000);
		Game.until(() -> playing(4) && c.mPlayer[3] == null, 4000);
		// In the fight menu: down twice to the sound item, fire turns it off, then up twice and
		// fire continue the fight, now silent.
		Game.press(c, Game.LEFT_SOFT);
		Game.press(c, Game.DOWN);
		Game.press(c, Game.DOWN);
		Game.press(c, Game.FIRE);
		Game.press(c, Game.UP);
		Game.press(c, Game.UP);
		Game.press(c, Game.FIRE);
		assertEquals(2, c.gameState);
		Thread.sleep(500);
		assertTrue(silent());
		Game.press(c, Game.LEFT_SOFT);
		Game.press(c, Game.UP);
		Game.press(c, Game.FIRE);
		Thread.sleep(500);
		assertTrue("no title music with the sound off", silent());
		Game.menuItem(c, 7);
		Game.until(() -> playing(0), 3000);
	}
}
