/*
 * Plays the fighter select screen and each mode on the running game, from the title that @Before
 * restores. The tests wait in wall-clock time for the screens and rounds that the game thread
 * advances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The fighter select screen and the four game modes, played on the running game. */
public class ModesTest {

	GameCanvas c;

	@Before
	public void title() throws Exception {
		c = Game.toTitle();
	}

	@Test
	public void fighterSelectChoosesAmongFiveAndSkipsTheChosenOne() throws Exception {
		Game.menuItem(c, 0);
		Game.until(() -> c.gameState == 5 && c.inputReady, 5000);
		// Up from 0 wraps to 4. After fighter 1 is picked, the opponent cursor opens at 2, and up
		// from 2 goes to 0 because 1 is taken.
		Game.press(c, Game.UP);
		assertEquals(4, c.gameMenuIndex);
		Game.press(c, Game.DOWN);
		Game.press(c, Game.DOWN);
		assertEquals(1, c.gameMenuIndex);
		Game.press(c, Game.FIRE);
		assertTrue(c.choosingOpponent);
		assertEquals(2, c.opponentSelect);
		Game.press(c, Game.UP);
		assertEquals("the chosen fighter is skipped", 0, c.opponentSelect);
		Game.press(c, Game.DOWN);
		assertEquals(2, c.opponentSelect);
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(1, c.gameState);
	}

	@Test
	public void quickPlayRunsRoundsToTwoWinsThenTheFinisherThenSelect() throws Exception {
		Game.menuItem(c, 0);
		Game.pick(c, 0);
		Game.pick(c, 3);
		// After both picks the game is in state 6 with fighter 3 as the enemy, before the round
		// messages appear.
		assertEquals(6, c.gameState);
		assertEquals(3, c.enemyChar);
		Game.until(() -> c.gameState == 2 && c.showMessage && "Round 1".equals(c.statusText), 6000);
		Game.until(() -> "Fight!".equals(c.statusText), 3000);
		Game.knockOut(c, true);
		Game.until(() -> "Round 2".equals(c.statusText), 5000);
		assertEquals(1, c.playerWins);
		Game.knockOut(c, true);
		Game.until(() -> c.fightPhase == 2 && "Kill It!".equals(c.statusText), 5000);
		Game.until(() -> c.showFinisherInput, 4000);
		// no digit typed: the window closes
		Game.until(() -> "Input failed!".equals(c.statusText), 4000);
		Game.until(() -> c.gameState == 5, 6000);
	}

	@Test
	public void storyModeFightsTheDrawnOpponentsInOrder() throws Exception {
		Game.menuItem(c, 1);
		Game.pick(c, 2);
		assertEquals(8, c.gameState);
		// Story shows state 8 first; right soft moves on to the first drawn opponent with
		// aiAggression 0.
		Game.press(c, Game.RIGHT_SOFT);
		assertEquals(6, c.gameState);
		assertEquals(c.opponents[0], c.enemyChar);
		assertEquals(0, c.aiAggression);
		Game.knockOut(c, true);
		Game.knockOut(c, true);
		Game.until(() -> c.showFinisherInput, 8000);
		// Typing the digits from finisherIndex starts action 9; the next opponent follows with
		// aggression raised to 1.
		for (int i = 0; i < 5; i++) {
			Game.press(c, '0' + c.finisherDigits[c.finisherIndex]);
		}
		assertEquals(9, c.playerAction);
		Game.until(() -> c.gameState == 6, 12000);
		assertEquals(1, c.opponentIndex);
		assertEquals(c.opponents[1], c.enemyChar);
		assertEquals(1, c.aiAggression);
	}

	@Test
	public void practiceStartsAtOnceWithAPassiveOpponentAndFreeSkills() throws Exception {
		Game.menuItem(c, 2);
		Game.pick(c, 4);
		Game.pick(c, 0);
		assertEquals(2, c.gameState);
		assertEquals(1, c.fightPhase);
		assertEquals(50, c.playerPower);
		// For 1.5 s the opponent neither acts nor walks and the clock stays at 60; once
		// playerLevel is 5, '9' starts skill 7 without lowering power from 50.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			assertEquals(0, c.enemyAction);
			assertFalse(c.enemyMovingLeft || c.enemyMovingRight);
			Thread.sleep(10);
		}
		assertEquals(60, c.timeLeft);
		Game.until(() -> c.playerLevel == 5, 3000);
		Game.press(c, '9');
		assertEquals(7, c.playerAction);
		assertEquals(50, c.playerPower);
	}

	@Test
	public void limitModeWinMovesToAnotherOpponentWithHitPointsBack() throws Exception {
		Game.menuItem(c, 3);
		Game.pick(c, 1);
		assertEquals(6, c.gameState);
		Game.until(() -> c.gameState == 2 && "Ready!".equals(c.statusText), 6000);
		Game.until(() -> c.fightPhase == 1, 4000);
		// Hit points set to 50 before a won round come back as at most 70, and the win count
		// resets for the next opponent.
		c.playerHp = 50;
		Game.knockOut(c, true);
		Game.until(() -> c.gameState == 6, 6000);
		assertEquals(1, c.opponentIndex);
		assertTrue("carried over, not refilled", c.playerHp <= 70);
		assertEquals(0, c.playerWins);
	}
}
