/*
 * Checks single fight rules on a canvas built by Game.fight and stepped with Game.tick, so
 * outcomes are counted in ticks rather than waited for. Tests mix keyPressed calls, which take
 * effect at once, with direct writes to fields such as boxes, power and positions. They then call
 * one update method, such as checkCollisions, updateScroll or chooseAiAction, so that a single
 * rule is tested alone. Each Game.fight call makes a new canvas, and every canvas shares the
 * MIDlet that Game.start launches once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The rules a fight rests on, stepped tick by tick on a canvas made as EvilMIDlet makes it. */
public class FightRulesTest {

	@Test
	public void medusaDoesNotJumpAndDiagonalJumpsDrift() throws Exception {
		// Fighter 2 in Practice: holding '2' for two ticks must leave playerAction at 0, whereas
		// fighter 1's diagonal key below reaches action 1.
		GameCanvas c = Game.fight(Game.PRACTICE, 2, 0);
		c.keyPressed('2');
		Game.tick(c, 2);
		c.keyReleased('2');
		assertEquals("Medusa stays on the ground", 0, c.playerAction);
		GameCanvas w = Game.fight(Game.PRACTICE, 1, 0);
		w.keyPressed('3');
		Game.tick(w, 1);
		w.keyReleased('3');
		assertEquals(1, w.playerAction);
		assertTrue(w.jumpingRight);
		Game.tickUntil(w, () -> w.playerAction == 0, 20);
		assertEquals(119, w.playerY);
		// Landing must leave the base x past 15 + 7 * 5 = 50.
		assertTrue("a diagonal jump drifts forward", w.playerBaseX > 15 + 7 * 5);
	}

	@Test
	public void attackKeyChainsThreeAttacksWhileTheyConnect() throws Exception {
		GameCanvas c = Game.fight(Game.PRACTICE, 0, 3);
		c.keyPressed('6');
		// Walks right until the base x values are 22 or less apart, so that the attacks which
		// follow reach the body.
		Game.tickUntil(c, () -> c.enemyBaseX - c.playerBaseX <= 22, 40);
		c.keyReleased('6');
		int[] chain = new int[3];
		for (int i = 0; i < 3; i++) {
			// keyPressed starts an action at once, so reading playerAction right after it shows
			// which link of the chain began; each press first waits for the previous action to
			// end.
			Game.tickUntil(c, () -> c.playerAction == 0, 20);
			c.keyPressed('5');
			chain[i] = c.playerAction;
			Game.tickUntil(c, () -> c.playerAction == 0, 20);
		}
		assertEquals("[2, 3, 4]", java.util.Arrays.toString(chain));
		assertEquals("practice takes no hit points", 100, c.enemyHp);
		// Six idle ticks after the third attack are enough for the next '5' to begin at action 2
		// again.
		Game.tick(c, 6);
		c.keyPressed('5');
		assertEquals("the chain restarts once its window has passed", 2, c.playerAction);
	}

	@Test
	public void skillsNeedTheirPowerLevelAndCostIt() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 4, 0);
		// Read from the rows: '7' needs and costs 10 power (10 to 0), '8' and '9' cost 20 (20 to
		// 0, 25 to 5), and '0' needs 30 power plus hit points of 30 or less, so 31 is refused.
		int[][] cases = { // power, hp, key, action started (0: refused), power left
				{ 9, 100, '7', 0, 9 }, { 10, 100, '7', 5, 0 }, { 19, 100, '8', 0, 19 }, { 20, 100, '8', 6, 0 },
				{ 25, 100, '9', 7, 5 }, { 30, 31, '0', 0, 30 }, { 30, 30, '0', 8, 0 } };
		for (int[] k : cases) {
			c.playerAction = 0;
			c.playerPower = k[0];
			c.playerHp = k[1];
			c.updatePlayerAction();
			c.playerAction = 0;
			c.keyPressed(k[2]);
			assertEquals("key " + (char) k[2] + " with power " + k[0], k[3], c.playerAction);
			assertEquals(k[4], c.playerPower);
		}
	}

	/** Puts the player's attack box onto the enemy's body and runs the collision check. */
	static void strike(GameCanvas c, int damage) {
		c.playerAction = 2;
		c.playerHitLanded = false;
		c.playerHitType = 0;
		c.playerDamage = damage;
		// Attack x 60 to 75 against body x 70 to 90 overlaps by 5 pixels, and y 90 to 100 lies
		// inside 88 to 119.
		c.playerAttackLeft = 60;
		c.playerAttackRight = 75;
		c.playerAttackTop = 90;
		c.playerAttackBottom = 100;
		c.enemyBodyLeft = 70;
		c.enemyBodyRight = 90;
		c.enemyBodyTop = 88;
		c.enemyBodyBottom = 119;
		c.checkCollisions();
	}

	@Test
	public void aHitTakesItsDamageGivesTheVictimPowerAndCountsHits() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 0, 1);
		c.enemyAction = 0;
		strike(c, 6);
		assertEquals(94, c.enemyHp);
		assertEquals(11, c.enemyAction);
		// Crediting the hit raises the victim's power to 3 and the player's hit count to 1.
		c.registerHit(c.playerChar);
		assertEquals(3, c.enemyPower);
		assertEquals(1, c.playerHits);
		strike(c, 6);
		c.registerHit(c.playerChar);
		assertEquals(2, c.playerHits);
		// Right edge 70 meets body left 70 with no overlap, so hit points stay at 88, that is, 100
		// minus two hits of 6.
		c.playerAttackRight = 70;
		c.playerHitLanded = false;
		c.checkCollisions();
		assertEquals("boxes that only touch do not hit", 88, c.enemyHp);
		c = Game.fight(Game.PRACTICE, 0, 1);
		strike(c, 6);
		assertEquals(11, c.enemyAction);
		assertEquals(100, c.enemyHp);
	}

	@Test
	public void guardAbsorbsUpToTheLimitThenIsDisabled() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 0, 1);
		// With enemy action 10, each strike costs no hit points and, after updateEnemyHit, adds to
		// enemyGuardCount; five strikes reach 5.
		for (int i = 0; i < 5; i++) {
			c.enemyAction = 10;
			strike(c, 6);
			assertEquals(100, c.enemyHp);
			c.updateEnemyHit();
		}
		assertEquals(5, c.enemyGuardCount);
		// The sixth strike on guard gets through for 6 and leaves both the guard counter and the
		// disabled timer at 0.
		c.enemyAction = 10;
		strike(c, 6);
		assertEquals(94, c.enemyHp);
		assertEquals(0, c.enemyDisabledTimer);
		assertEquals(0, c.enemyGuardCount);
	}

	@Test
	public void fightersFaceEachOtherAndTheCameraFollowsWithinItsBounds() throws Exception {
		GameCanvas c = Game.fight(Game.PRACTICE, 0, 1);
		c.playerBaseX = 100;
		c.enemyBaseX = 140;
		c.updateFacing();
		c.updateScroll();
		assertTrue(c.playerFacingRight);
		assertFalse(c.enemyFacingRight);
		assertEquals(56, c.scrollX);
		c.playerBaseX = 150;
		c.updateFacing();
		assertFalse(c.playerFacingRight);
		assertTrue(c.enemyFacingRight);
		c.playerBaseX = 230;
		c.enemyBaseX = 250;
		c.updateScroll();
		assertEquals("clamped", 128, c.scrollX);
		c.enemyBaseX = 300;
		c.playerBaseX = 280;
		c.updateScroll();
		assertEquals("not followed past the stage", 128, c.scrollX);
		// overlapping bodies are pushed half the overlap each way
		c.playerBaseX = 60;
		c.enemyBaseX = 70;
		c.scrollX = 0;
		c.playerBodyLeft = 50;
		c.playerBodyRight = 70;
		c.enemyBodyLeft = 60;
		c.enemyBodyRight = 80;
		c.playerBodyTop = c.enemyBodyTop = 88;
		c.playerBodyBottom = c.enemyBodyBottom = 119;
		c.updateScroll();
		assertEquals(55, c.playerBaseX);
		assertEquals(75, c.enemyBaseX);
	}

	@Test
	public void theTimerRunsOnlyInStoryAndQuickPlay() throws Exception {
		GameCanvas c = Game.fight(Game.LIMIT, 0, 0);
		Game.tick(c, 30);
		assertEquals(60, c.timeLeft);
		c = Game.fight(Game.QUICK_PLAY, 0, 1);
		// Ten Quick Play ticks keep 60; the eleventh takes it to 59.
		Game.tick(c, 10);
		assertEquals("a second is eleven ticks", 60, c.timeLeft);
		Game.tick(c, 1);
		assertEquals(59, c.timeLeft);
	}

	@Test
	public void theAiChoosesByDistanceLevelAndDifficulty() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 0, 1);
		c.playerBaseX = 50;
		c.enemyBaseX = 70;
		c.enemyFacingRight = false;
		c.enemyLevel = 0;
		c.aiAggression = 2;
		// Level 0 and aggression 2, with the enemy facing left 20 pixels from the player: rolls up
		// to 25 attack (action 2), 26 to 51 walk back (right), 52 to 72 give action 1, and 73 does
		// nothing. Each row sits on a band edge.
		int[][] close = { // roll, enemy action, walks forward, walks back
				{ 25, 2, 0, 0 }, { 26, 0, 0, 1 }, { 51, 0, 0, 1 }, { 52, 1, 0, 0 }, { 72, 1, 0, 0 }, { 73, 0, 0, 0 } };
		for (int[] k : close) {
			c.enemyAction = 0;
			c.enemyCombo = 0;
			c.stopEnemyWalk();
			c.chooseAiAction(k[0]);
			assertEquals("roll " + k[0], k[1], c.enemyAction);
			assertEquals("roll " + k[0], k[2] == 1, c.enemyMovingLeft);
			assertEquals("roll " + k[0], k[3] == 1, c.enemyMovingRight);
		}
		c.aiAggression = 0;
		c.enemyAction = 0;
		c.chooseAiAction(20);
		assertEquals("a lower difficulty narrows the attack band", 0, c.enemyAction);
		// far away with a power level: the projectile skill costs 10
		c.enemyBaseX = 200;
		c.aiAggression = 2;
		c.enemyLevel = 1;
		c.enemyPower = 14;
		c.enemyAction = 0;
		c.chooseAiAction(40);
		assertEquals(5, c.enemyAction);
		assertEquals(4, c.enemyPower);
		c.enemyLevel = 0;
		c.enemyAction = 0;
		c.startEnemySkill1();
		assertEquals("no skill without its level", 0, c.enemyAction);
	}

	static boolean playing(GameCanvas c, int track) {
		return c.soundID == track && c.mPlayer[track] != null && c.mPlayer[track].getState() == Player.STARTED;
	}

	@Test
	public void theFinishingMovePlaysTrackOne() throws Exception {
		GameCanvas c = Game.fight(Game.QUICK_PLAY, 0, 2);
		Game.tick(c, 1);
		assertTrue(playing(c, 4));
		// One win already, plus enemy hit points at 0, makes this the match's last round, so the
		// finisher input comes up.
		c.playerWins = 1;
		c.enemyHp = 0;
		Game.tickUntil(c, () -> c.showFinisherInput, 60);
		for (int i = 0; i < 5; i++) {
			c.keyPressed('0' + c.finisherDigits[i]);
		}
		Game.tickUntil(c, () -> playing(c, 1), 60);
		assertEquals(null, c.mPlayer[4]);
	}
}
