/*
 * Walks the title menu and the screens reached from it or from a fight. Game.press makes sure each
 * key is handled before the state is read. @Before returns the game to the title at item 0, and
 * the tests read gameState, gameMenuIndex and musicOn after each press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The title menu and the screens reached from it or from a fight, played on the running game. */
public class MenuTest {

	GameCanvas c;

	@Before
	public void title() throws Exception {
		c = Game.toTitle();
	}

	int[] walk(int key, int steps) throws Exception {
		int[] seen = new int[steps];
		for (int i = 0; i < steps; i++) {
			Game.press(c, key);
			seen[i] = c.gameMenuIndex;
		}
		return seen;
	}

	@Test
	public void leftAndRightWalkTheTenItemsShowingOneSoundItem() throws Exception {
		assertTrue(c.musicOn);
		// With sound on, right from 0 skips 7 and wraps 9 to 0; left from 0 wraps to 9 and again
		// skips 7.
		assertEquals("[1, 2, 3, 4, 5, 6, 8, 9, 0]", java.util.Arrays.toString(walk(Game.RIGHT, 9)));
		assertEquals("[9, 8, 6, 5]", java.util.Arrays.toString(walk(Game.LEFT, 4)));
	}

	@Test
	public void soundItemsFlipTheSwitchAndTheMusic() throws Exception {
		Game.until(() -> c.mPlayer[0] != null && c.mPlayer[0].getState() == Player.STARTED, 3000);
		// Item 6 turns the music off, moves the cursor to 7 and releases the title player.
		Game.menuItem(c, 6);
		assertFalse(c.musicOn);
		assertEquals(7, c.gameMenuIndex);
		Game.until(() -> c.mPlayer[0] == null, 3000);
		// with the sound off, item 7 is shown and item 6 is skipped both ways
		assertEquals("[8, 7, 5, 7]", java.util.Arrays.toString(new int[] { step(Game.RIGHT), step(Game.LEFT), step(Game.LEFT), step(Game.RIGHT) }));
		Game.press(c, Game.LEFT_SOFT);
		assertTrue(c.musicOn);
		assertEquals(6, c.gameMenuIndex);
		Game.until(() -> c.mPlayer[0] != null && c.mPlayer[0].getState() == Player.STARTED, 3000);
	}

	int step(int key) throws Exception {
		Game.press(c, key);
		return c.gameMenuIndex;
	}

	@Test
	public void helpHasFivePagesClampedAtBothEnds() throws Exception {
		Game.menuItem(c, 4);
		assertEquals(3, c.gameState);
		// Up on page 0 stays there; six downs stop at page 4.
		Game.press(c, Game.UP);
		assertEquals(0, c.helpPage);
		for (int i = 0; i < 6; i++) {
			Game.press(c, Game.DOWN);
		}
		assertEquals(4, c.helpPage);
		Game.press(c, Game.UP);
		assertEquals(3, c.helpPage);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(1, c.gameState);
	}

	@Test
	public void aboutAndComingSoonGoBackToTheTitle() throws Exception {
		Game.menuItem(c, 5);
		assertEquals(10, c.gameState);
		// Fire does nothing on the about screen, state 10; the right soft key goes back.
		Game.press(c, Game.FIRE);
		assertEquals(10, c.gameState);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(1, c.gameState);
		Game.menuItem(c, 8);
		assertEquals(15, c.gameState);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(1, c.gameState);
	}

	@Test
	public void inGameMenuContinuesHelpsSwitchesSoundAndLeaves() throws Exception {
		Game.startFight(c, 2, 0, 1);
		// Left soft opens state 14 at item 0, which fire continues. Item 1 is help, and after help
		// the next down reaches item 2, where left soft flips the sound.
		Game.press(c, Game.LEFT_SOFT);
		assertEquals(14, c.gameState);
		assertEquals(0, c.gameMenuIndex);
		Game.press(c, Game.FIRE);
		assertEquals(2, c.gameState);
		Game.press(c, Game.LEFT_SOFT);
		Game.press(c, Game.DOWN);
		Game.press(c, Game.FIRE);
		assertEquals(3, c.gameState);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(14, c.gameState);
		Game.press(c, Game.DOWN);
		Game.press(c, Game.LEFT_SOFT);
		assertFalse(c.musicOn);
		Game.press(c, Game.LEFT_SOFT);
		assertTrue(c.musicOn);
		// up from the top wraps to the last item, Menu
		Game.press(c, Game.UP);
		Game.press(c, Game.UP);
		Game.press(c, Game.UP);
		assertEquals(3, c.gameMenuIndex);
		Game.press(c, Game.FIRE);
		assertEquals(1, c.gameState);
		Game.menuItem(c, 4);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals("help from the title goes back to the title", 1, c.gameState);
	}

	@Test
	public void pauseFromTheSoftKeyOrWhenHiddenAndBack() throws Exception {
		Game.startFight(c, 2, 0, 1);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(20, c.gameState);
		// Fire is ignored while paused. Showing another screen pauses the fight by itself, and the
		// right soft key resumes once the canvas is shown again.
		Game.press(c, Game.FIRE);
		assertEquals(20, c.gameState);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(2, c.gameState);
		Game.display.setCurrent(new Form("call"));
		Game.until(() -> c.gameState == 20, 3000);
		Game.display.setCurrent(c);
		Game.until(() -> c.isShown(), 3000);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(2, c.gameState);
	}

	@Test
	public void limitModeLostRoundShowsEnemiesDownThenTheTitle() throws Exception {
		// Limit mode takes one pick; a lost first round shows state 7 with opponentIndex 0, then
		// the title.
		Game.menuItem(c, 3);
		Game.pick(c, 3);
		Game.knockOut(c, false);
		Game.until(() -> c.gameState == 7, 10000);
		assertEquals(0, c.opponentIndex);
		Game.until(() -> c.gameState == 1, 6000);
	}

	@Test
	public void loseScreenFightsTheSameOpponentAgain() throws Exception {
		Game.menuItem(c, 1);
		Game.pick(c, 2);
		// Right soft skips the story screen; two lost rounds reach state 9, where left soft
		// restarts against the same opponent with enemyWins cleared.
		Game.press(c, Game.RIGHT_SOFT);
		Game.knockOut(c, false);
		Game.knockOut(c, false);
		Game.until(() -> c.gameState == 9, 20000);
		byte enemy = c.enemyChar;
		Game.press(c, Game.LEFT_SOFT);
		assertEquals(6, c.gameState);
		assertEquals(enemy, c.enemyChar);
		assertEquals(0, c.enemyWins);
		Game.until(() -> c.gameState == 2, 6000);
	}
}
