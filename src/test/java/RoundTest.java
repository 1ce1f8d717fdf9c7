/*
 * Checks how rounds end, how matches are won and how modes move on, using a canvas from Game.fight
 * stepped tick by tick. roundEnd and limitWin write hit points straight into the canvas. They hold
 * those values across the ticks where a move under way could still change them, so the verdict
 * follows the values set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that rounds, matches and modes rest on, stepped tick by tick on a canvas made as EvilMIDlet makes it. */
public class RoundTest {

	@Test
	public void opponentsAreFourDistinctFightersOtherThanThePlayer() throws Exception {
		GameCanvas c = Game.fresh();
		for (byte player = 0; player < 5; player++) {
			// Twenty draws for each of the five players: each of the four opponents must differ
			// from the player and from the others.
			for (int draw = 0; draw < 20; draw++) {
				c.playerChar = player;
				c.pickRandomOpponents();
				boolean[] seen = new boolean[5];
				for (int i = 0; i < 4; i++) {
					int o = c.opponents[i];
					assertNotEquals(player, o);
					assertFalse("repeated " + o, seen[o]);
					seen[o] = true;
				}
			}
		}
	}

	/** Ends the fighting phase with these hit points and ticks to the round's verdict. */
	static String roundEnd(GameCanvas c, int playerHp, int enemyHp) throws Exception {
		Game.tickUntil(c, () -> c.gameState == 2 && c.fightPhase == 1, 100);
		c.playerHp = playerHp;
		c.enemyHp = enemyHp;
		// One tick with these values moves fightPhase to 4.
		Game.tick(c, 1);
		assertEquals(4, c.fightPhase);
		// a move already under way may still land; the verdict reads the hit points as set here
		Game.tickUntil(c, () -> c.phaseTimer == 15, 20);
		c.playerHp = playerHp;
		c.enemyHp = enemyHp;
		// The tick after phaseTimer reaches 15 puts the verdict in statusText.
		Game.tick(c, 1);
		assertTrue(c.showMessage);
		return c.statusText;
	}

	@Test
	public void roundsGoToTheSideWithMoreHitPointsAndTwoWinsEndTheMatch() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 0, 1);
		assertEquals("You Win!", roundEnd(c, 40, 0));
		assertEquals(1, c.playerWins);
		Game.tickUntil(c, () -> c.fightPhase == 0 && c.showMessage, 20);
		assertEquals("Round 2", c.statusText);
		assertEquals(100, c.playerHp);
		assertEquals("Draw!", roundEnd(c, 0, 0));
		Game.tickUntil(c, () -> c.fightPhase == 0 && c.showMessage, 20);
		assertEquals("a draw adds no win", "Round 2", c.statusText);
		assertEquals("You Lose!", roundEnd(c, 0, 10));
		assertEquals(1, c.enemyWins);
		Game.tickUntil(c, () -> c.fightPhase == 0 && c.showMessage, 20);
		assertEquals("Round 3", c.statusText);
		// Hit points below zero count as a loss, so 5 against -3 wins, and this second win moves
		// the fight to phase 2.
		assertEquals("You Win!", roundEnd(c, 5, -3));
		Game.tickUntil(c, () -> c.fightPhase != 4, 20);
		assertEquals(2, c.fightPhase);
	}

	@Test
	public void timeRunningOutEndsTheRoundWithTimesUp() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 2, 3);
		// With 1 second left, the clock reaches 0 within 60 ticks and the round ends on time.
		c.timeLeft = 1;
		Game.tickUntil(c, () -> c.fightPhase == 4, 60);
		assertEquals(0, c.timeLeft);
		assertEquals("Time's Up", c.statusText);
		Game.tick(c, 3);
		assertFalse("no white flash after time up", c.screenFill);
	}

	@Test
	public void finisherRightDigitsStartTheFinishingMoveAndWrongOnesRestart() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 1, 4);
		c.playerWins = 1;
		roundEnd(c, 100, 0);
		Game.tickUntil(c, () -> c.fightPhase == 2 && c.showMessage, 30);
		assertEquals("Kill It!", c.statusText);
		Game.tickUntil(c, () -> c.showFinisherInput, 30);
		// Two right digits advance finisherIndex to 2; a wrong third digit, the expected one plus
		// 1 mod 10, sends it back to 0.
		c.keyPressed('0' + c.finisherDigits[0]);
		c.keyPressed('0' + c.finisherDigits[1]);
		assertEquals(2, c.finisherIndex);
		c.keyPressed('0' + (c.finisherDigits[2] + 1) % 10);
		assertEquals("a wrong digit restarts the input", 0, c.finisherIndex);
		for (int i = 0; i < 5; i++) {
			c.keyPressed('0' + c.finisherDigits[i]);
		}
		assertFalse(c.showFinisherInput);
		assertEquals(9, c.playerAction);
		Game.tickUntil(c, () -> c.enemyAction == 13, 20);
		// The finishing move brings the enemy to action 13 and then state 21 within 150 ticks.
		Game.tickUntil(c, () -> c.gameState == 21, 150);
	}

	@Test
	public void enemysSecondWinPlaysItsFinishingMoveThenTheLoseScreen() throws Exception {
		GameCanvas c = Game.fight(Game.STORY, 0, 0);
		c.enemyWins = 1;
		roundEnd(c, 0, 100);
		// An enemy's second win starts its finishing move, action 9, with no input shown; the
		// player then reaches action 13, and state 9 follows.
		Game.tickUntil(c, () -> c.enemyAction == 9, 30);
		assertFalse(c.showFinisherInput);
		Game.tickUntil(c, () -> c.playerAction == 13, 30);
		Game.tickUntil(c, () -> c.gameState == 9, 150);
		c.keyPressed(Game.RIGHT_SOFT);
		assertEquals(1, c.gameState);
	}

	@Test
	public void storyWinsFourMatchesThenTheEndingTextTheClosingScreenAndTheTitle() throws Exception {
		GameCanvas c = Game.fight(Game.STORY, 3, 0);
		// The drawn order is copied so that each match can be checked against it, and aggression
		// equals the match number, 0 to 3.
		int[] order = c.opponents.clone();
		for (int opponent = 0; opponent < 4; opponent++) {
			assertEquals(order[opponent], c.enemyChar);
			assertEquals(opponent, c.aiAggression);
			c.playerWins = 1;
			roundEnd(c, 100, 0);
			Game.tickUntil(c, () -> c.fightPhase == 2 && c.phaseTimer > 40, 70);
			Game.tickUntil(c, () -> c.gameState != 2, 40);
			if (opponent < 3) {
				assertEquals(6, c.gameState);
				Game.tickUntil(c, () -> c.gameState == 2 && c.fightPhase == 1, 70);
			}
		}
		assertEquals(8, c.gameState);
		assertTrue(c.textLines[0].length() > 0);
		// After the fourth match, state 8 shows the ending text and moves on to state 15 within
		// 300 ticks.
		Game.tickUntil(c, () -> c.gameState == 15, 300);
		c.keyPressed(Game.RIGHT_SOFT);
		assertEquals(1, c.gameState);
	}

	/** Wins a Limit Mode round with these hit points, held up to the tick that moves on to the next opponent. */
	static void limitWin(GameCanvas c, int playerHp) throws Exception {
		roundEnd(c, playerHp, 0);
		// The tick at phaseTimer 25 moves to the next opponent, so hit points are set again just
		// before it.
		Game.tickUntil(c, () -> c.phaseTimer == 25, 10);
		c.playerHp = playerHp;
		Game.tick(c, 1);
		assertEquals(6, c.gameState);
	}

	@Test
	public void limitModeGivesTwentyHitPointsBackUpToAHundred() throws Exception {
		GameCanvas c = Game.fight(Game.LIMIT, 4, 0);
		// 50 plus 20 gives 70, while 85 plus 20 stops at 100.
		limitWin(c, 50);
		assertEquals(70, c.playerHp);
		assertEquals(1, c.opponentIndex);
		// The next opponent is not fighter 4, the player.
		assertNotEquals(4, c.enemyChar);
		Game.tickUntil(c, () -> c.gameState == 2 && c.fightPhase == 1, 70);
		limitWin(c, 85);
		assertEquals(100, c.playerHp);
		Game.tickUntil(c, () -> c.gameState == 2 && c.fightPhase == 1, 70);
		assertEquals("a drawn round ends the run", "Draw!", roundEnd(c, 0, 0));
		Game.tickUntil(c, () -> c.gameState == 7, 30);
	}

	@Test
	public void aTickWhilePracticeLoadsItsFightersFindsNoFightYet() throws Exception {
		Game.start();
		GameCanvas c = Game.fresh(new GameCanvas((EvilMIDlet) Game.midlet) {
			void loadEnemyImages() {
				// the game thread updates while the key handler loads the new opponent
				updateState();
				super.loadEnemyImages();
			}
		});
		Game.fight(c, Game.QUICK_PLAY, 3, 4);
		// fighter 4 mid-attack in frame 10, a frame that fighter 1 has no body box for
		c.enemyFrame = 10;
		c.keyPressed(Game.LEFT_SOFT);
		c.keyPressed(Game.UP);
		c.keyPressed(Game.FIRE);
		assertEquals(1, c.gameState);
		// Leaving the fight through the menu and starting Practice against fighter 1 must reset
		// enemyFrame to 0, and the final tick must then run without error.
		Game.fight(c, Game.PRACTICE, 0, 1);
		assertEquals(0, c.enemyFrame);
		Game.tick(c, 1);
	}
}
