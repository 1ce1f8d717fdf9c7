/*
 * Runs a two-fighter arcade game on a MIDP Canvas. A game thread started by startThread repeats
 * updateState and a blocking repaint about every 100 ms. paint draws the screen chosen by
 * gameState, and keyPressed sends each key to the handler for that same state. Both fighters live
 * in paired player and enemy fields, and nearly every fight method takes a fighter id and picks
 * the side by comparing it with playerChar, so the two ids must differ for the whole fight. Images
 * are cut from one packed resource whose bytes are shifted back on load, and MIDI tracks load
 * lazily into five players. The shot and effect arrays are allocated only when the intro animation
 * ends, so the fight code depends on the intro having run first.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * keyPressed, keyReleased and hideNotify run on the platform's event thread, while updateState and
 * paint run on gameThread. Both change the same fields directly, so a key handler can switch
 * gameState or a fighter's action between two steps of one tick.
 */
public class GameCanvas extends Canvas implements Runnable {

		final byte sceneMenu = 0;
		final byte sceneSelect = 1;
		final byte sceneOver = 2;
		final byte sceneBattle = 3;
		final byte sceneHelp = 10;
		final byte sceneResult = 5;
		final byte sceneDefeat = 6;
		final byte sceneFight = 7;
		final byte sceneCredit = 8;
		final byte sceneInput = 9;
		final byte sceneStory2 = 14;
		final byte Characterground = 20;
		final byte sceneIntro1 = 15;
		final byte sceneIntro2 = 21;
		final byte gotoLeft = 0;
		final byte stay = 1;
		final byte gotoRight = 2;
		final byte selectNothing = 3;
		final byte gotoUp = 0;
		final byte gotoDown = 1;
		final byte longPress = 2;
		final byte moveUp = 3;
		final byte moveRight = 4;
		final byte moveDown = 0;
		final byte moveLeft = 1;
		final byte gotoTopLeft = 2;
		final byte gotoTopRight = 3;
		final byte gotoBottomLeft = 4;
		final byte gotoBottomRight = 5;
		final byte gotoTop = 6;
		final byte gotoBottom = 7;
		final byte goto90Degree = 8;
		final byte goto270degree = 9;
		final byte selectFire = 10;
		final byte gotoLeft2 = 11;
		final byte goSelect = 13;
		final byte groundSand = 2;
		final byte groundGrass = 1;
		final byte gotoRight2 = 0;
		final byte groundBridge = 3;
		final byte ground = 4;
		final byte groundWeakTeam = 0;
		final byte fight_系偷袭 = 1;
		final byte fight_系强攻 = 4;
		final byte fight_系慢怼 = 2;
		final byte fight_系稳如狗 = 3;
		final byte COMM_WAR_WEAPON = 0;
		final byte COMM_WAR_THROW = 1;
		final byte COMM_WAR_MAGIC = 2;
		final byte COMM_ARMY = 3;
		final byte COMM_AID = 4;

		/**
		 * One slot for each soundID 0..4. playMusic fills a slot on demand from the resource
		 * "/<id>.rbx", and stopMusic closes it and sets it back to null, so a track is loaded
		 * again each time it is played after a stop.
		 */
		Player mPlayer[] = new Player[5];
		/**
		 * Per fighter, {x, y, w, h} crop rectangles in that fighter's sheet (packed images 0..4).
		 * The row number is the frame index stored in playerFrame, enemyFrame and column 0 of the
		 * shot arrays, so frame n draws row n. The five fighters have 16, 16, 19, 20 and 17 rows.
		 * Every value is a byte, so coordinates must stay at or below 127.
		 */
		byte spriteRects[][][] = {
		{{0,0,33,32}, {33,0,36,34},{69,0,26,32}, {95,0,30,38},{0,33,23,36},{23,33,34,28},{78,105,45,10},{92,38,33,14},{92,52,13,16},{105,52,15,8},{105,59,14,8},{0,69,39,46},{39,74,39,26},{78,74,40,31},{39,100,16,14}, {57,33,35,41}},
		{{0,0,28,34}, {28,0,27,33},{55,0,25,34}, {80,0,47,40},{30,34,26,33},{0,34,30,34},{83,76,45,12},  {90,40,38,36},{0,68,29,41},{29,68,54,30},{56,40,34,17},{83,88,23,23},{108,88,23,23},{0,109,35,18},{35,98,35,29},{70,111,44,16}},  	 	{{0,0,32,37}, {32,0,30,36},{62,0,32,36}, {0,37,29,24},{94,0,34,37},{98,37,30,37},{80,74,48,11},  {82,37,16,11},{82,48,7,6},{89,48,9,7},{82,55,13,11},{29,36,34,23},{0,61,41,34},{41,67,31,15},{63,36,19,31}, {0,95,43,32},{43,89,56,39},{99,85,29,11},{99,96,10,7}},
		{{0,0,18,31}, {18,0,19,31},{37,0,21,32}, {58,0,54,34},{112,0,16,36},{68,34,26,28},{0,65,50,8},  {46,34,22,29},{0,31,27,34},{94,36,22,31},{116,36,12,34},{27,34,19,29},{0,73,49,8},{50,63,40,27},{90,69,15,17},{107,73,21,7},{109,80,19,17},{0,90,55,34},{55,90,19,35},{74,97,42,17}}, 	 	{{0,0,27,39}, {27,0,27,40},{54,0,27,41}, {81,0,45,23},{43,76,22,38},{0,39,30,38},{0,114,48,14}, {60,41,24,18},{65,64,35,22},{100,64,21,8},{0,77,43,28},{84,23,39,41},{65,86,29,13}, {0,105,34,9},{30,40,30,36},{65,99,31,29},{100,72,25,46}}};
		/**
		 * Filled by loadFightImages with ten {dx, dy} rows. Rows 0..4 place the player's portrait
		 * by playerChar and rows 5..9 the enemy's by enemyChar + 5. It is null outside a fight, so
		 * drawPortraits must not run then.
		 */
		byte portraitOffsets[][];
		/**
		 * Stage layouts indexed [stage][piece][placement] = {x, y}, where the stage is enemyChar.
		 * drawStagePieces draws bgImages[piece] at every placement, so each stage must have as
		 * many piece groups as loadBgImage cuts for it: 10, 4, 4, 7 and 4.
		 */
		byte bgLayout[][][][] = { {
		{{98,20},{91,42},{-12,18},{-12,40},{121,42}},
		{{70,44}},
		{{82,20},{82,30}},
		{{15,20}},
		{{18,44}},
		{{51,43}},
		{{2,26}},
		{{51,63},{111,33}},
		{{14,53},{3,80},{89,57}}, 
		{{0,88},{32,88},{64,88},{96,88}}},
		{
		{{41,25}}, 
		{{2,15},{19,21},{82,16},{96,18},{104,21}},
		{{0,97},{49,97},{95,97}},
		{{-4,86},{59,86},{89,86},{124,86}}},	    
		{
		{{19,8},{80,9},{-2,16},{42,40},{72,32}},  
		{{0,81},{32,81},{64,81},{96,81}},            
		{{30,66},{74,65}},
		{{0,57},{85,58}}},	
		{
		{{51,0},{51,19},{51,44}},
		{{12,0},{97,0}},
		{{1,4},{11,36},{40,12},{93,7},{107,30}},	
		{{23,0},{23,21},{23,42},{77,-5},{77,16},{77,37}},
		{{1,68},{96,68}},
		{{0,80},{27,102},{77,83}},
		{{16,63},{70,58}}},
		{
		{{4,6},{62,18},{48,38}},
		{{28,24},{33,-5},{98,2}},
		{{2,39},{85,38}},
		{{2,77},{47,77},{67,80},{103,76}}}};

		final int max = 100;
		final int screenWidth = 160;
		final int screenHeight = 128;
		final int maxEnergy = 100;
		final int gaugeHeight = 10;
		final int gaugeTop = 15;
		/**
		 * Feet line shared by both fighters. Sprites are drawn with a bottom anchor at their y,
		 * and jumps, reactions and idle all snap y back to this value.
		 */
		final int groundY = 119;

		/**
		 * Raw key codes compared directly with keyPressed arguments. Several names share one
		 * value: keySoftLeft, keyMenu and keyConfirm are all -6, and keySoftRight, keyExit,
		 * keyBack and keyCancel are all -7, so a test on one name also matches the others.
		 */
		final byte keySoftLeft = -6;
		final byte keySoftRight = -7;
		final byte keyFire = -5;
		final byte keyUp = -1;
		final byte keyDown = -2;
		final byte keyLeft = -3;
		final byte keyRight = -4;
		final byte keyMenu = -6;
		final byte keyExit = -7;
		final byte keyBack = -7;
		final byte keyConfirm = -6;
		final byte keyCancel = -7;

		/**
		 * Screen selector read by paint and keyPressed. paint maps 0 to the intro, 1 to the title
		 * menu, 2 to the fight, 3 to help, 5 to fighter select, 6 to versus, 7 to game over, 8 to
		 * the scrolling story, 9 to the lose screen, 10 to about, 14 to the in-game menu, 15 to
		 * coming soon, 20 to pause and 21 to loading. Any other value draws only the black
		 * background.
		 */
		byte gameState;
		/**
		 * Action code of the player's fighter, run by updatePlayerAction: 0 idle or walking, 1
		 * jump, 2 to 4 the three-hit chain, 5 to 7 skills, 8 super, 9 finisher, 10 guard, 11 being
		 * hit, 13 held by the opponent's finisher, and 127 parked while the opponent's super runs.
		 * enemyAction uses the same codes.
		 */
		byte playerAction;
		byte enemyAction;
		/**
		 * Sub-state of the fight screen, read by updateFight: 0 round intro text, 1 fighting, 2
		 * after a second round win (finisher input or enemy finisher), 4 round end. The value -127
		 * matches no case, so only the per-tick action updates run, which is how a finisher plays
		 * out.
		 */
		byte fightPhase;
		/**
		 * Set by the title menu: item 0 gives 3, item 1 gives 0, item 2 gives 1 and item 3 gives
		 * 2. Mode 0 goes through four opponents with story text, mode 1 runs no AI and never
		 * lowers the enemy's health, mode 2 carries health across single-round fights, and only
		 * modes 0 and 3 run the clock.
		 */
		byte gameMode;
		/**
		 * Reaction the player plays while in action 11, taken from the attacker's hit type.
		 * updateReaction treats 0 as a short flinch, 1 and 2 as knock-up arcs of different
		 * strength, 3 as standing held in place and 4 as the knock-out bounce. Supers also write
		 * 127 and -127, for which updateReaction has no case.
		 */
		byte playerReaction;
		byte enemyReaction;
		/**
		 * Camera offset in world pixels, where screen x = world x - scrollX. updateScroll centres
		 * it between the fighters and clamps it to -128..128, which keeps the three-screen stage
		 * (-128..256) in view.
		 */
		int scrollX;
		int scrollY;
		/**
		 * Drawn x of the player, which may lead or trail playerBaseX for a pose.
		 * updatePlayerAction copies playerBaseX into it at the end of each tick unless holdSpriteX
		 * set playerSpriteXHeld during that tick.
		 */
		int playerSpriteX;
		/**
		 * Logical x used for hit boxes, body boxes, facing, pushes and the camera.
		 */
		int playerBaseX;
		int playerY;
		int enemySpriteX;
		int enemyBaseX;
		int enemyY;
		/**
		 * Draw order for the fight: when true the enemy is drawn after the player and so appears
		 * in front. Each side's action update sets it toward itself while that side is mid-move.
		 */
		boolean enemyOnTop;
		/**
		 * Rows of {frame, world x, y} for extra sprites drawn from the player's images. Only the
		 * first playerShotCount rows are drawn or shifted. The array is allocated as 20 rows of 3
		 * at the end of the intro.
		 */
		int[][] playerShots;
		int[][] enemyShots;
		/**
		 * Rows of {effect frame, screen x, y, mirrored flag}. drawHud draws the first
		 * hitEffectCount rows and advances each frame until it reaches 4, after which the row
		 * stays in the array but is skipped.
		 */
		int[][] hitEffects;
		int playerShotCount;
		int enemyShotCount;
		int hitEffectCount;
		/**
		 * Fighter id 0..4 chosen on the select screen. Besides indexing sprites, it decides which
		 * field pair every id-taking accessor uses: an id equal to playerChar always means the
		 * player's side.
		 */
		byte playerChar;
		byte enemyChar;
		/**
		 * Index into playerImages and into the updateBodyBox table for the player's fighter.
		 */
		int playerFrame;
		int enemyFrame;
		byte playerHitType;
		byte enemyHitType;
		/**
		 * Vertical speed used by jumps and reactions. Jump code subtracts it from y and then
		 * lowers it by 4, while updateAirborne adds it to y and raises it by 4, so its sign means
		 * opposite things on the two paths.
		 */
		int playerVelocityY;
		int enemyVelocityY;
		/**
		 * Health 0..100. resetRoundState restores 100, mode 2 adds 20 between opponents, and the
		 * life bar draws hp / 2 pixels.
		 */
		int playerHp;
		int enemyHp;
		/**
		 * Power level, recomputed every tick as playerPower / 10 and so 0..5. Key 7 needs level 1,
		 * keys 8 and 9 need level 2, and key 0 needs level 3.
		 */
		int playerLevel;
		int playerPower;
		int enemyLevel;
		int enemyPower;
		boolean playerFacingRight;
		boolean enemyFacingRight;
		/**
		 * Which chain attack key 5 starts next: 0, 1 or 2 give actions 2, 3 or 4. A landed chain
		 * hit raises it and restarts playerComboWindow, and updatePlayerAction sets it back to 0
		 * once the window runs out.
		 */
		int playerCombo;
		int enemyCombo;
		/**
		 * Set by holdSpriteX when a pose places the sprite away from the base this tick; cleared
		 * at the start of each updatePlayerAction.
		 */
		boolean playerSpriteXHeld;
		boolean enemySpriteXHeld;
		/**
		 * Walk flags. The player's are set by handleInput from the held key and cleared by
		 * keyReleased. The enemy's are set by the AI walk methods and cleared by stopEnemyWalk.
		 */
		boolean movingRight;
		boolean movingLeft;
		boolean enemyMovingRight;
		boolean enemyMovingLeft;
		/**
		 * Diagonal jump drift flags, read by applyJumpDrift and cleared when the jump ends.
		 */
		boolean jumpingRight;
		boolean jumpingLeft;
		boolean enemyJumpingRight;
		boolean enemyJumpingLeft;
		/**
		 * Tick counter of the current action or reaction, and each perform method keys its events
		 * to it. A negative value set before a finisher delays it, because case 9 of
		 * updatePlayerAction counts it up to 0 first.
		 */
		int playerTimer;
		int enemyTimer;
		/**
		 * Cycles 0, 1, 2 once per fight tick. The idle breathing frame changes only when it is 0,
		 * so every third tick.
		 */
		int animCounter;
		/**
		 * World-space attack rectangle of the player's current move. clearAttackBox moves every
		 * edge to -300, a zero-size box far from where the fighters stand.
		 */
		int playerAttackLeft;
		int playerAttackRight;
		int playerAttackTop;
		int playerAttackBottom;
		int enemyAttackLeft;
		int enemyAttackRight;
		int enemyAttackTop;
		int enemyAttackBottom;
		/**
		 * World-space body rectangle, rebuilt every tick by updateBodyBox from the current frame.
		 */
		int playerBodyLeft;
		int playerBodyRight;
		int playerBodyTop;
		int playerBodyBottom;
		int enemyBodyLeft;
		int enemyBodyRight;
		int enemyBodyTop;
		int enemyBodyBottom;
		/**
		 * Ticks since the player's last landed chain hit. It counts up while below 4, and at 4
		 * playerCombo drops to 0.
		 */
		byte playerComboWindow;
		byte enemyComboWindow;
		/**
		 * Toggled on every HUD draw, so a life bar below 30 alternates between two colours.
		 */
		boolean hpBlink;
		boolean playerPowerBlink;
		boolean enemyPowerBlink;
		/**
		 * Counts ticks toward the next free power point, giving one point every 31 ticks of
		 * fightPhase 1.
		 */
		int playerPowerTicks;
		int enemyPowerTicks;
		/**
		 * Hits the player has landed while the enemy stayed in action 11. It is shown as "N Hits"
		 * from 2 up and cleared by resetOpponentHits when the enemy returns to idle.
		 */
		int playerHits;
		int enemyHits;
		/**
		 * True once the player's current move has connected or been guarded, so checkCollisions
		 * counts one contact per move. endMove, idle and a new jump clear it, and some multi-hit
		 * moves clear it themselves between hits.
		 */
		boolean playerHitLanded;
		boolean enemyHitLanded;
		/**
		 * While set, shiftFighter leaves the player's shots in place and a hit on the player keeps
		 * its shot count, so the move's projectiles keep flying.
		 */
		boolean playerSuperActive;
		boolean enemySuperActive;
		/**
		 * Damage and hit type the player's next connect applies, set by setAttack at the start of
		 * each move.
		 */
		int playerDamage;
		int enemyDamage;
		/**
		 * Screen coordinates of the hit spark. hitEffectVisible draws the burst for one HUD pass
		 * and clears itself.
		 */
		int hitEffectX;
		int hitEffectY;
		boolean hitEffectVisible;
		/**
		 * 0 draws a filled oval, 1 its outline, and 2 or more nothing. Guarded hits reset it to 0
		 * and resetRoundState sets it to 3.
		 */
		int hitEffectFrame;
		/**
		 * Hits guarded in a row. A connect while the count is above 4 breaks the guard, zeroes
		 * playerDisabledTimer and resets the count.
		 */
		int playerGuardCount;
		int enemyGuardCount;
		/**
		 * Below 8 the HUD shows "Disabled!" and counts it up, so the text lasts eight frames after
		 * a guard break. resetRoundState sets 10 to hide it.
		 */
		int playerDisabledTimer;
		int enemyDisabledTimer;
		/**
		 * Skill ring: drawn filled on the first background pass, as an outline on the second, then
		 * cleared.
		 */
		boolean flashRing;
		/**
		 * Super flash: four circles shrinking by 16 pixels each, drawn by drawHud and then cleared
		 * together with screenFill.
		 */
		boolean flashBurst;
		int flashStep;
		int flashX;
		int flashY;
		/**
		 * Ticks that state 8 scrolls before endStoryText runs: 345 for the opening story and 265
		 * for the ending.
		 */
		int storyLength;
		/**
		 * Set when an attack box reaches the player's body, and consumed once by updatePlayerHit
		 * to place the spark and push.
		 */
		boolean playerHitPending = false;
		boolean enemyHitPending = false;
		/**
		 * handleFightKey records the last key and marks it held. handleInput repeats walking or
		 * jumping from it every fight tick until keyReleased clears keyHeld.
		 */
		boolean keyHeld;
		int lastKey;
		String characterNames[] = { "Vampire", "Werewolf", "Medusa", "Mummy", "Mad Scientist" };
		/**
		 * Lines built by wrapText; only the first lineCount entries are valid.
		 */
		public String textLines[];
		int lineCount;
		/**
		 * Per-fighter frames cut from that fighter's sheet by spriteRects; null while no fighter
		 * is loaded.
		 */
		Image[] playerImages;
		Image[] enemyImages;
		/**
		 * Four hit-effect frames from sheet 5, indexed by column 0 of hitEffects.
		 */
		Image[] effectImages;
		/**
		 * One portrait per fighter for the select screen. It exists only from loading (state 21)
		 * until a fight starts or the title returns.
		 */
		Image[] selectImages;
		/**
		 * Background pieces of the current stage, indexed like the second level of bgLayout.
		 */
		Image[] bgImages;
		Image titleImage;
		Image arrowImage;
		Image logoImage;
		/**
		 * Tick counter of the current screen or fight phase. setState and resetRoundState zero it,
		 * but several paths assign gameState directly and keep the old count.
		 */
		int phaseTimer;
		Thread gameThread;
		EvilMIDlet mainClass;
		/**
		 * Seeded from the clock. nextInt() % n gives -(n-1)..n-1, so callers wrap it in Math.abs
		 * to get 0..n-1.
		 */
		Random random = new Random(System.currentTimeMillis());
		/**
		 * Round clock starting at 60. updateTimer lowers it once every 11 ticks in modes 0 and 3.
		 */
		int timeLeft;
		int timeTicks;
		/**
		 * Position in opponents[] in mode 0. In mode 2 it also counts the opponents beaten, which
		 * the game over screen prints.
		 */
		int opponentIndex;
		int playerWins;
		int enemyWins;
		/**
		 * Text drawn centred at y 80 while showMessage is true.
		 */
		String statusText;
		/**
		 * Shared input of drawWrappedText and wrapText. Screens that draw wrapped text overwrite
		 * it on each paint, so it holds whatever was drawn last.
		 */
		String gameMessage;
		boolean screenFill;
		int fillColor;
		boolean showMessage;
		boolean showFinisherInput;
		/**
		 * Five digits rolled at tick 20 of the finisher window; finisherIndex counts how many the
		 * player has matched in order.
		 */
		int finisherDigits[] = new int[5];
		int finisherIndex = 0;
		/**
		 * Four distinct opponent ids, none equal to playerChar, filled by pickRandomOpponents.
		 */
		int opponents[] = new int[4];
		/**
		 * Cursor shared by several screens: 0..9 on the title menu, the fighter 0..4 on the select
		 * screen and 0..3 in the in-game menu. Each handler wraps it to its own range.
		 */
		int gameMenuIndex;
		/**
		 * Opponent cursor on the select screen, or -1 when no opponent is being picked.
		 */
		int opponentSelect;
		/**
		 * True after the first confirm in modes 1 and 3, when the keys move opponentSelect instead
		 * of gameMenuIndex.
		 */
		boolean choosingOpponent;
		/**
		 * Sound switch toggled from both menus; updateState stops every track while it is false.
		 */
		boolean musicOn = true;
		int helpPage;
		int titleColor = 0xc33d00, textColor = 0xdd1100, dimColor = 0x770000, opponentColor = 0x8811cc;
		/**
		 * Small system font used for all text; wrap widths are measured with it.
		 */
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		/**
		 * Opponent action saved when a super begins, restored on the super's tick 3 or by the 127
		 * check at the end of updateFight.
		 */
		byte savedPlayerAction = -127;
		byte savedEnemyAction = -127;
		int charWidth = font.stringWidth("\u4e00");
		/**
		 * drawWrappedText advances lineSpacing + 1, so 11 pixels per line.
		 */
		int lineSpacing = 10;
		byte[] frameData;
		/**
		 * Per fighter and idle or walk frame 0..2, the two sprite offsets setSpriteX applies: the
		 * first when facing right, the second when facing left. For fighter 0 frame 1, the sprite
		 * sits on the base when facing right and 1 pixel right of it when facing left.
		 */
		byte[][][] walkFrameOffsets = {
			{ { 0, 0 }, { 0, 1 }, { 0, 0 } },
			{ { 0, 0 }, { -1, 0 }, { 0, 0 } },
			{ { 0, 0 }, { 0, 0 }, { 0, 0 } },
			{ { 0, 0 }, { -1, 0 }, { 0, 0 } },
			{ { 0, 0 }, { 0, 0 }, { 0, 0 } },
		};
		int toneFrequencies[] = { 880, 740, 1109 };
		/**
		 * Scales every AI threshold. It is opponentIndex (0..3) in mode 0, so later opponents act
		 * more often, and 2 in the other modes.
		 */
		int aiAggression;
		/**
		 * Running sum of the bands while a chooser walks its chain of branches.
		 */
		int aiThreshold;
		int boardY;
		/**
		 * Track most recently requested, -1 before the first request; playMusic stops the previous
		 * track when this changes.
		 */
		byte soundID = -1;
		/**
		 * keyPressed ignores every key while this is false. It drops during fighter loading and
		 * returns when the select screen first paints.
		 */
		boolean inputReady = true;

	  /**
	   * The fighters' ids, in the order of characterNames. These values are used both as switch
	   * labels and as the fighter argument, so they must stay distinct.
	   */
	  final static byte
    
       VAMPIRE = 0,
       WEREWOLF = 1,
       MEDUSA = 2,
       MUMMY = 3,
       MAD_SCIENTIST = 4;

	/**
	 * Starts on the intro animation. Nothing runs until startThread is called, and the shot arrays
	 * stay null until the intro ends.
	 */
	GameCanvas(EvilMIDlet evilMIDlet) {
		mainClass = evilMIDlet;
		setState((byte) 0);
	}

	// Reads a slice of the packed resource file, shifting every byte back by start_offset.
	protected byte[] loadResourceBytes(int start_offset, int begindex, int buffersize) {
		InputStream isbig = null;
		try {
			byte[] b = new byte[buffersize];
			// The whole pack is one resource, so each call opens it again and skips to the slice;
			// later slices cost more skipping.
			isbig = getClass().getResourceAsStream("/b");
			// skip() may pass fewer bytes than asked; skipBytes repeats it until begindex or the end.
			new DataInputStream(isbig).skipBytes(begindex);
			for (int k = 0; k < buffersize; k++) {
				// Each stored byte is lowered by start_offset and wraps in the byte cast. With
				// offset 5, a stored 10 becomes 5 and a stored 2 becomes -3.
				b[k] = (byte) (isbig.read() - start_offset);
			}
			isbig.close();
			collectGarbage();
			return b;
		} catch (Exception ex) {
			// Any I/O failure closes the stream and yields null instead of a partial buffer.
			if (isbig != null) {
				try {
					isbig.close();
				} catch (Exception e) {}
			}
			return null;
		}
	}

	Player loadPlayer(String path) {
		Player player = null;
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(path);

			// The MIDI player is built on the resource stream, and prefetch acquires it so a later
			// start() can begin quickly.
			player = Manager.createPlayer(is, "audio/midi");
			player.prefetch();

			is.close();
			is = null;
			collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
			// Without a player nothing else reads the stream. A player whose prefetch failed keeps
			// it, since start() prefetches again.
			if (player == null && is != null) {
				try {
					is.close();
				} catch (Exception ex) {}
			}
		}

		// This is null when the resource could not be opened or no player was made from it.
		return player;
	}

	/**
	 * Called every tick on the title, select and fight screens, so it must cost little when the
	 * track is already running. A Player already started ignores start(), which keeps the track
	 * going. A different earlier track is closed first, and soundID is recorded even while music
	 * is off.
	 */
	void playMusic(byte soundID) {
		if (this.soundID != soundID && this.soundID != -1) {
			stopMusic(this.soundID);
		}
		this.soundID = soundID;
		if (musicOn) {
			if (mPlayer[soundID] == null) {
				mPlayer[soundID] = loadPlayer("/" + soundID + ".rbx");
			}
			try {
				// If loadPlayer returned null this throws, and the slot stays null, so the next
				// call tries to load the track again.
				mPlayer[soundID].start();
			} catch (Exception ex) {
				System.out.println("Play error");
			}
		}
	}

	void stopMusic(byte soundID) {
		// Closing releases the device, and the slot is nulled so playMusic reloads the track next
		// time. If stop() throws, close and the null assignment are skipped.
		if (mPlayer[soundID] != null) {
			try {

				mPlayer[soundID].stop();
				mPlayer[soundID].close();
				mPlayer[soundID] = null;
			} catch (Exception ex) {
				System.out.println("Stop error");
			}
		}
	}

	void stopAllMusic() {
		// Covers every slot of mPlayer. this.soundID keeps its value, so a later playMusic of the
		// same id does not call stopMusic.
		for ( byte i = 0; i < 5; i++) {
			stopMusic(i);
		}
	}

	void setState(byte s) {
		gameState = s;
		// Every state change through here resets phaseTimer. Code that assigns gameState directly
		// keeps the current value.
		phaseTimer = 0;
	}

	// Images are stored back to back in the packed file; the offset is the sum of the preceding lengths.
	Image loadPackedImage(int index) {
		int length[] = { 3211, 3693, 3751, 3626, 4057, 412, 915, 2747, 1401, 1276, 1409, 892, 998, 244 };
		int offset = 0;
		for (int i = 0; i < index; i++) {
			// Each image starts where the previous ones end. For example, loadPackedImage(2) starts
			// at 3211 + 3693 = 6904 and reads 3751 bytes. index must be 0..13.
			offset += length[i];
		}

		try {
			// The pack stores each byte shifted by 5. If loadResourceBytes returns null,
			// createImage throws and this method returns null.
			return Image.createImage(loadResourceBytes(5, offset, length[index]), 0, length[index]);
		} catch (Exception e) {
			System.out.println("create Image faile");
		}
		return null;
	}

	void releaseLogoImage() {
		// The intro and about screens load the logo again on demand when this field is null.
		logoImage = null;
		collectGarbage();
	}

	void showTitleMenu() {
		// Packed image 7 is the title picture and 13 the arrow strip used by drawLeftArrow and
		// drawRightArrow. Both load again on every return to the title.
		titleImage = loadPackedImage(7);
		arrowImage = loadPackedImage(13);

		gameMenuIndex = 0;
		// setState zeroes phaseTimer. When this runs from the intro's last frame, the intro then
		// adds one more, so the title starts with phaseTimer 1.
		setState((byte) 1);
	}

	void releaseTitleImage() {
		titleImage = null;
		collectGarbage();
	}

	void loadFightImages() {
		loadEffectImages();

		// Rows 0..4 are the player's portrait offsets by playerChar and rows 5..9 the enemy's by
		// enemyChar + 5, as drawPortraits reads them.
		portraitOffsets = new byte[][] { { -10, 3 }, { -10, 0 }, { -7, -3 }, { -3, 0 }, { -7, 0 }, { -8, 3 },
				{ -3, 0 }, { -10, -3 }, { 1, 0 }, { -5, 0 } };
	}

	void unloadFightImages() {
		// Dropping enemyImages also makes handleHelpKey return to the title instead of the in-game
		// menu.
		portraitOffsets = null;
		effectImages = null;
		playerImages = null;
		enemyImages = null;
		collectGarbage();
	}

	/**
	 * Crops a region, clamping width and height so the rectangle ends at the source's edge. For
	 * example, x 108 with w 23 on a 128-pixel-wide sheet gives w 20. An x past the edge leaves a
	 * negative width, which createImage rejects with an exception.
	 */
	Image cutImage(Image src, int x, int y, int w, int h, int transform) {
		if (x + w > src.getWidth())
			w = src.getWidth() - x;
		if (y + h > src.getHeight())
			h = src.getHeight() - y;
		Image image = Image.createImage(src, x, y, w, h, transform);
		return image;
	}

	/**
	 * Runs on loading tick 1. Each sheet is loaded, cropped to its spriteRects row 1 and dropped
	 * before the next, so only one full sheet is held at a time.
	 */
	void loadSelectImages() {
		selectImages = new Image[5];

		for (int fighter = 0; fighter < 5; ++fighter) {
			Image tmp = loadPackedImage(fighter);
			// Each select image is cut from the fighter's sheet using its sprite rectangle 1. For
			// example, fighter 0 yields 36x34 pixels at (33,0).
			selectImages[fighter] = cutImage(tmp, spriteRects[fighter][1][0], spriteRects[fighter][1][1], spriteRects[fighter][1][2], spriteRects[fighter][1][3], 0);
			tmp = null;
			collectGarbage();
		}

		collectGarbage();
		gameMenuIndex = 0;
		choosingOpponent = false;
		opponentSelect = -1;
		// The select screen does not draw the title picture, and a return to the title loads it
		// again.
		releaseTitleImage();
	}

	void unloadSelectImages() {
		selectImages = null;
		collectGarbage();
	}

	public void setMessage( byte index) {
		// One taunt per fighter id, so index must be 0..4. The versus screen shows the enemy's
		// taunt and then the player's.
		String[] infos = { "Hey Baby, wanna a kiss with me?", "Wow--! I will tear you up right now!", "You will turn into a beautiful stone carving.", "Oh-- !", "My hands will grind you into meat sauce!" };
		gameMessage = infos[index];
		infos = null;
	}

	// Maps number keys and arrow keys to game actions.
	int convertKey(int key) {
		switch (key) {
		case Canvas.KEY_NUM5:
		case keyFire:
			return Canvas.FIRE;
		case Canvas.KEY_NUM4:
		case keyLeft:
			return Canvas.LEFT;
		case Canvas.KEY_NUM6:
		case keyRight:
			return Canvas.RIGHT;
		case Canvas.KEY_NUM2:
		case keyUp:
			return Canvas.UP;
		case Canvas.KEY_NUM8:
		case keyDown:
			return Canvas.DOWN;
		default:
			;
		}
		// Codes with no mapping, such as the soft keys, come back unchanged, so callers test those
		// against the raw constants.
		return key;
	}

	/**
	 * Title menu keys: Left and Right step through the ten items, and Fire or the left soft key
	 * activates the highlighted one.
	 */
	void handleMainMenuKey(int key) {
		// Soft-left activates the highlighted item, while a key accepted by isRightSoftKey ends the
		// MIDlet at once.
		if (key == keySoftLeft)
			activateTitleMenuItem();
		else if (isRightSoftKey(key))
			mainClass.notifyDestroyed();
		else {
			// Items 6 and 7 are the sound off/on entries; only the one matching the current setting is visited.
			switch (convertKey(key)) {
			case Canvas.LEFT:
				if (gameMenuIndex == 8 && musicOn) {
					gameMenuIndex -= 2;
				} else if (gameMenuIndex == 7 && !musicOn) {
					gameMenuIndex -= 2;
				} else {
					gameMenuIndex--;
				}
				break;
			case Canvas.RIGHT:
				if (gameMenuIndex == 5 && !musicOn) {
					gameMenuIndex += 2;
				} else if (gameMenuIndex == 6 && musicOn) {
					gameMenuIndex += 2;
				} else {
					gameMenuIndex++;
				}
				break;
			case Canvas.FIRE:
				activateTitleMenuItem();
				break;
			default:
				;
			}
		}
		// Wraps into 0..9 after any change, so LEFT from 0 lands on 9 and RIGHT from 9 on 0.
		// Adding 10 first keeps -1 from staying negative under %.
		gameMenuIndex = (gameMenuIndex + 10) % 10;
	}

	void activateTitleMenuItem() {
		// Items 0 to 3 set gameMode and enter loading (21) by direct assignment, so phaseTimer
		// keeps whatever the title left in it.
		switch (gameMenuIndex) {
		case 0:
			gameState = 21;
			opponentSelect = -1;
			gameMode = 3;
			break;
		case 1:
			gameState = 21;
			gameMode = 0;
			break;
		case 2:
			gameState = 21;
			opponentSelect = -1;
			gameMode = 1;
			break;
		case 3:
			gameState = 21;
			gameMode = 2;
			break;
		case 4:
			openHelp();
			break;
		case 5:
			setState((byte) 10);
			break;
		case 6:
			// Toggling also moves the cursor to the paired entry, so it now shows the label for
			// the opposite choice: pressing Sound Off (6) leaves the cursor on Sound On (7).
			musicOn = false;
			gameMenuIndex++;
			break;
		case 7:
			musicOn = true;
			gameMenuIndex--;
			break;
		case 8:
			setState((byte) 15);
			break;
		case 9:
			mainClass.notifyDestroyed();
			break;
		default:
			;
		}
	}

	/**
	 * Select screen keys. What a confirm does depends on gameMode: modes 0 and 2 start at once,
	 * while modes 1 and 3 first lock the player's fighter and then pick an opponent.
	 */
	void handleFighterSelectKey(int key) {
		// Up and Down move the fighter cursor, or the opponent cursor once choosingOpponent is
		// set.
		if (convertKey(key) == Canvas.UP) {
			if (!choosingOpponent) {
				gameMenuIndex--;
			} else {
				opponentSelect--;
				// the opponent may not be the character already chosen
				if ((opponentSelect + 5) % 5 == gameMenuIndex) {
					opponentSelect--;
				}
			}
		} else if (convertKey(key) == Canvas.DOWN) {
			if (!choosingOpponent) {
				gameMenuIndex++;
			} else {
				opponentSelect++;
				// The skip works on the wrapped value. With gameMenuIndex 0 and opponentSelect 4,
				// Down gives 5, which wraps to 0 and so moves on to 6, shown as 1 after the wrap
				// below.
				if ((opponentSelect + 5) % 5 == gameMenuIndex) {
					opponentSelect++;
				}
			}
		} else if (convertKey(key) == Canvas.FIRE || key == keySoftLeft) {
			switch (gameMode) {
			case 0:
				// Story mode: the select portraits are dropped first, then the player sheet, the
				// opponent list and the first enemy are set before startRound loads the enemy
				// sheet and stage from enemyChar.
				unloadSelectImages();
				opponentIndex = 0;
				playerChar = (byte) gameMenuIndex;
				loadPlayerImages();
				pickRandomOpponents();
				enemyChar = (byte) opponents[opponentIndex];
				gameMessage = "Devil world: A place parallel to the human world, where the strongest, most wicked and fiercest devils live together. They choose the most powerful devil to rule its world by 'the death fight', the final winner will be the king of the devils and the new ruler of its world. Unprecedented intensive death struggle fighting for the hegemony is performing right here, right now!";
				storyLength = 345;
				setState((byte) 8);
				// wrapText scans gameMessage, which was just set, and fills textLines for
				// drawStoryText.
				wrapText(gameMessage, 124);
				// startRound runs after setState(8), and its resetRoundState zeroes phaseTimer
				// again, so the story still starts scrolling from 0.
				startRound();
				break;
			case 1:
				// The first confirm fixes the player's fighter and loads its sheet, then moves
				// picking to the opponent, starting one step after the player.
				if (!choosingOpponent) {
					playerChar = (byte) gameMenuIndex;
					loadPlayerImages();
					choosingOpponent = true;
					opponentSelect = (gameMenuIndex + 1) % 5;
					break;
				}
				opponentIndex = 0;
				unloadSelectImages();
				choosingOpponent = false;
				enemyChar = (byte) opponentSelect;
				// Practice starts straight on the fight screen with fightPhase 1, skipping both
				// the versus screen and the round intro text.
				startRound();
				// In this mode both sides start with 50 power, and fightPhase begins at 1.
				playerPower = 50;
				enemyPower = 50;
				statusText = "";
				fightPhase = 1;
				gameState = 2;
				break;
			case 2:
				opponentIndex = 0;
				unloadSelectImages();
				playerChar = (byte) gameMenuIndex;
				loadPlayerImages();
				pickRandomOpponents();
				// Mode 2 draws its first opponent at random from the four picked, not by
				// opponentIndex.
				enemyChar = (byte) opponents[Math.abs(random.nextInt() % 4)];
				setState((byte) 6);
				startRound();
				break;
			case 3:
				if (!choosingOpponent) {
					playerChar = (byte) gameMenuIndex;
					choosingOpponent = true;
					opponentSelect = (gameMenuIndex + 1) % 5;
					break;
				}
				opponentIndex = 0;
				unloadSelectImages();
				// Mode 3 loads the player sheet only after the opponent is confirmed, while mode 1
				// loads it on the first confirm.
				loadPlayerImages();
				choosingOpponent = false;
				enemyChar = (byte) opponentSelect;
				setState((byte) 6);
				startRound();
				statusText = "";
				break;
			default:
				;
			}
			// Any confirm zeroes phaseTimer, including the first confirm that only switches to
			// opponent picking.
			phaseTimer = 0;
		}
		// Wraps both cursors into 0..4; adding 5 keeps a step below 0 from going negative.
		gameMenuIndex = (gameMenuIndex + 5) % 5;
		if (choosingOpponent) {
			opponentSelect = (opponentSelect + 5) % 5;
		}
		// The right soft key leaves the select screen from either step and reloads the title.
		if (isRightSoftKey(key)) {
			unloadSelectImages();
			showTitleMenu();
		}
	}

	// Breaks gameMessage into lines no wider than maxWidth; '|' forces a new line.
	void wrapText(String text, int maxWidth) {
		// Room for 100 lines. The loop scans gameMessage, so callers set it first. Any exception,
		// such as a 101st line, ends wrapping with lineCount at the lines stored so far.
		textLines = new String[100];
		String line = "";
		String word = "";
		int lineWidth = 0;
		int lastBreak = 0;
		int lineIndex = 0;
		try {
			for (int pos = 0; pos < gameMessage.length(); pos++) {
				char ch = gameMessage.charAt(pos);
				// A space commits the pending word to the line and records its position as the
				// point to restart from.
				if (ch == ' ') {
					line = line + word + " ";
					lineWidth += font.stringWidth(word + " ");
					lastBreak = pos;
					word = "";
				} else if (ch == '|') {
					line = line + word + " ";
					textLines[lineIndex] = line;
					line = "";
					lastBreak = pos;
					word = "";
					lineIndex++;
					lineWidth = 0;
				} else if (pos == gameMessage.length() - 1) {
					// The final character always ends the text, so the last line is stored without
					// a width check.
					word = word + ch;
					line = line + word;
					textLines[lineIndex] = line;
					lineIndex++;
				} else if (lineWidth + font.stringWidth(word + " ") >= maxWidth) {
					// The pending word plus a space would reach maxWidth, so the line so far is
					// stored and scanning resumes after the last space, which puts the word at the
					// start of the new line.
					textLines[lineIndex] = line;
					line = "";
					lineIndex++;
					lineWidth = 0;
					// restart the word that did not fit on the next line
					pos = lastBreak;
					word = "";
				} else {
					word = word + ch;
				}
			}
		} catch (Exception e) {}
		lineCount = lineIndex;
	}

	void openHelp() {
		// Help opens from the title or from the in-game menu, and handleHelpKey uses enemyImages
		// to tell which one to return to.
		helpPage = 0;
		gameState = 3;
	}

	void handleHelpKey(int key) {
		switch (convertKey(key)) {
		case Canvas.UP:
			if (helpPage > 0) {
				helpPage--;
			}
			break;
		case Canvas.DOWN:
			// Pages 0..4 match the five branches of drawHelpScreen.
			if (helpPage < 4) {
				helpPage++;
			}
			break;
		default:
			;
		}
		if (isRightSoftKey(key)) {
			// Confirm returns to state 1 when enemyImages is null, and to state 14 otherwise.
			if (enemyImages == null) {
				gameState = 1;
			} else {
				gameState = 14;
			}
		}
	}

	/**
	 * Lose screen: the left soft key replays against the same opponent from zero wins, and the
	 * right soft key quits to the title.
	 */
	void handleLoseKey(int key) {
		if (key == keySoftLeft) {
			// Wins and power are zeroed before resetRoundState runs, and then play re-enters state 6.
			playerWins = 0;
			enemyWins = 0;
			playerPower = 0;
			enemyPower = 0;
			resetRoundState();
			// resetRoundState has already zeroed phaseTimer, so the versus screen starts from its
			// beginning.
			gameState = 6;
		}
		if (isRightSoftKey(key)) {
			unloadFightImages();
			showTitleMenu();
		}
	}


   void handleMenuKey(int keyCode) {
      // Four-item in-game menu; the cursor wraps into 0..3 after any key.
      if (convertKey(keyCode) == Canvas.DOWN) gameMenuIndex++;
      if (convertKey(keyCode) == Canvas.UP) gameMenuIndex--;
      if (keyCode == keySoftLeft || convertKey(keyCode) == Canvas.FIRE) activateMenuItem();
      gameMenuIndex = (gameMenuIndex + 4) % 4;
   }

   void activateMenuItem() {
      switch (gameMenuIndex) {
         case 0:
            // Resumes the fight where it stopped; nothing is reset.
            gameState = 2;
            break;
         case 1:
            // enemyImages is loaded during a fight, so leaving help returns here to state 14.
            openHelp();
            break;
         case 2:
            musicOn = !musicOn;
            break;
         case 3:
            // Quitting drops the fight images before the title loads.
            unloadFightImages();
            showTitleMenu();
            break;
         default:
            break;
      }
   }

   void pickRandomOpponents() {
      int n = 0;
      int i;
      // Fills opponents[0..3] with four distinct indices from 0..4, none equal to
      // playerChar. The loop ends only when four such values have been drawn, and opponents
      // needs at least four slots.
      while (n < 4) {
         i = Math.abs(random.nextInt() % 5);
         if (i != playerChar) {
            int a;
            for (a = 0; a < n; a++) {
               if (i == opponents[a]) {
                  // Marks a duplicate: the loop then ends with a above n, so the a == n test below
                  // fails and i is rejected.
                  a = 5;
               }
            }
            if (a == n) {
               opponents[n] = i;
               n++;
            }
         }
      }
   }

   void startRound() {
      if (gameMode == 0) {
         // In mode 0 the AI grows more aggressive with each opponent, from 0 to 3; other modes use
         // 2.
         aiAggression = opponentIndex;
      } else {
         aiAggression = 2;
      }
      // The stage comes from enemyChar, so enemyChar must be set before this call.
      loadFightImages();
      loadEnemyImages();
      loadBgImage();
      // Wins and power restart for each new opponent, while health is left to resetRoundState.
      playerWins = 0;
      enemyWins = 0;
      playerPower = 0;
      enemyPower = 0;
      resetRoundState();
   }

   void resetRoundState() {
      // Per-round reset, run for every round of a match as well as at its start.
      playerFacingRight = true;
      enemyFacingRight = false;
      movingRight = false;
      movingLeft = false;
      enemyMovingRight = false;
      enemyMovingLeft = false;
      jumpingRight = false;
      jumpingLeft = false;
      enemyJumpingRight = false;
      enemyJumpingLeft = false;
      // The fighters start 98 pixels apart, facing each other, with the camera at 0.
      playerBaseX = 15;
      playerSpriteX = playerBaseX;
      playerY = groundY;
      enemyBaseX = 113;
      enemySpriteX = enemyBaseX;
      enemyY = groundY;
      scrollX = 0;
      scrollY = 0;
      // A value of 3 keeps the hit oval hidden, and disabled timers of 10 keep "Disabled!" hidden,
      // since each shows only below its limit.
      hitEffectFrame = 3;
      playerDisabledTimer = 10;
      enemyDisabledTimer = 10;
      playerGuardCount = 0;
      enemyGuardCount = 0;
      timeLeft = 60;
      playerAction = 0;
      enemyAction = 0;
      playerFrame = 0;
      enemyFrame = 0;
      playerTimer = 0;
      enemyTimer = 0;
      playerPowerTicks = 0;
      enemyPowerTicks = 0;
      // Parks all four boxes far off the stage so that no stale box can collide on the first tick.
      clearAttackBox(playerChar);
      clearAttackBox(enemyChar);
      clearBodyBox(playerChar);
      clearBodyBox(enemyChar);
      // This reduces to gameMode != 2 || opponentIndex == 0. In mode 2, health carries over between
      // rounds and is only topped up by advanceRound.
      if (gameMode != 2 || (gameMode == 2 && opponentIndex == 0)) {
         playerHp = 100;
      }
      enemyHp = 100;
      playerHits = 0;
      enemyHits = 0;
      timeTicks = 0;
      enemyShotCount = 0;
      playerShotCount = 0;
      hitEffectCount = 0;
      screenFill = false;
      flashRing = false;
      flashBurst = false;
      // phaseTimer and fightPhase at 0 restart the round intro text in updateFight.
      hitEffectVisible = false;
      phaseTimer = 0;
      fightPhase = 0;
   }

   void checkRoundEnd() {
      // Only modes 0 and 3 resolve a match here; for modes 1 and 2 this method changes nothing.
      if (gameMode == 0) {
         if (playerWins == 2) {
            advanceRound();
         } else if (enemyWins == 2) {
            // A story mode loss goes to the lose screen, whose keys retry or quit.
            gameState = 9;
         } else {
            resetRoundState();
         }
      } else if (gameMode == 3) {
         // Quick play: once a match is decided, the fight images are dropped and loading (21)
         // leads back to fighter select.
         if (playerWins != 2 && enemyWins != 2) {
            resetRoundState();
         } else {
            unloadFightImages();
            phaseTimer = 0;
            gameState = 21;
         }
      }
   }

   void advanceRound() {
      switch (gameMode) {
         case 0:
            // Story mode moves on to the next of the four opponents until all four are beaten.
            if (opponentIndex < 3) {
               // The old enemy sheet is dropped before startRound loads the new one.
               releaseEnemyImages();
               opponentIndex++;
               // opponentIndex is at most 3 after the increment, which stays inside the four entries
               // filled by pickRandomOpponents.
               enemyChar = (byte) opponents[opponentIndex];
               startRound();
               setState((byte) 6);
            } else {
               gameMessage = new StringBuffer().append(
                  "The most powerful one in the Devil world comes... It is you, ").
                  append(characterNames[playerChar]).append(
                  "! You have finished all the opponents and become the new ruler").
                  append(" of the Devil world.  All devils submit under your supreme reign! ").
                  append(
                  "But, not for ever...").toString();
               // State 8 counts phaseTimer up to this value before endStoryText runs.
               // drawStoryText moves text up one pixel per tick (y = 124 - phaseTimer).
               storyLength = 265;
               wrapText(gameMessage, 124);
               setState((byte) 8);
            }
            break;
         case 2:
            releaseEnemyImages();
            opponentIndex++;
            // Picks any of the four chosen opponents at random, so repeats are possible.
            // opponents must already be filled.
            enemyChar = (byte) opponents[Math.abs(random.nextInt() % 4)];
            // Mode 2 heals 20 between opponents, capped at 100: 90 becomes 100 and 50 becomes 70.
            playerHp += 20;
            if (playerHp > 100) {
               playerHp = 100;
            }
            // startRound keeps playerHp here, because resetRoundState restores it in mode 2 only
            // while opponentIndex is 0.
            startRound();
            setState((byte) 6);
            break;
         default:
            break;
      }
   }

   void releaseEnemyImages() {
      enemyImages = null;
      collectGarbage();
   }

   void updateState() {
      // Per-tick logic by screen. Screens not listed here change only on keys.
      switch (gameState) {
         case 2:
            updateFight();
            break;
         case 6:
            // The versus screen stays for 40 ticks, about 4 seconds, then the fight begins with
            // its round intro.
            if (phaseTimer < 40) {
               phaseTimer++;
            } else {
               setState((byte) 2);
               fightPhase = 0;
            }
            break;
         case 7:
            // The game over screen stays for 30 ticks, then the title returns.
            if (phaseTimer < 30) {
               phaseTimer++;
            } else {
               unloadFightImages();
               showTitleMenu();
            }
            break;
         case 8:
            // The story text scrolls one pixel per tick until storyLength.
            if (phaseTimer < storyLength) {
               phaseTimer++;
            } else {
               endStoryText();
            }
            break;
         case 21:
            // Crop images load once, on the tick where phaseTimer is 1. The loading text is shown
            // on the tick before.
            if (phaseTimer == 1) {
               inputReady = false;
               loadSelectImages();
            }
            if (phaseTimer < 5) {
               phaseTimer++;
            } else {
               setState((byte) 5);
            }
            break;
         default:
            break;
      }

      // Per the in-game menu labels, musicOn is the sound switch toggled by menu item 2.
      // During the fight (state 2) the current music is left as it is.
      if (musicOn) {
         if (gameState == 1) {
            playMusic((byte) 0);
         } else if (gameState == 5) {
            playMusic((byte) 2);
         } else if (gameState != 2) {
            stopAllMusic();
         }
      } else {
         stopAllMusic();
      }

   }

   void endStoryText() {
      // opponentIndex 3 means the ending text was shown, so the coming soon screen follows.
      // Otherwise the opening story leads into the first versus screen.
      if (opponentIndex == 3) {
         unloadFightImages();
         setState((byte) 15);
      } else {
         setState((byte) 6);
      }
   }

   // draws the image mirrored horizontally (transform 2)
   void drawMirrored(Graphics graphics, boolean directionRight, Image image, int x, int y, int anchor) {
      // Transform 2 mirrors the image, and the anchor applies to the mirrored result, so x and y
      // mark the same reference point as in drawImage.
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
   }

   protected void paint(Graphics graphics) {

      // Passed to the drawing methods as their direction flag.
      boolean gp = true;
      graphics.setFont(font);
      // Every frame starts from a black screen, so each state draws only its own content.
      fillBackground(graphics);
      switch (gameState) {
         case 0:
            drawIntroAnimation(graphics, gp);
            break;
         case 1:
            drawTitleMenu(graphics);
            break;
         case 2:
            drawFightScene(graphics, gp);
            break;
         case 3:
            drawHelpScreen(graphics);
            break;
         case 5:
            drawFighterSelect(graphics);
            break;
         case 6:
            drawVersusScreen(graphics, gp);
            break;
         case 7:
            drawGameOverScreen(graphics);
            break;
         case 8:
            drawStoryText(graphics);
            break;
         case 9:
            drawLoseScreen(graphics);
            break;
         case 10:
            drawAboutScreen(graphics);
            break;
         case 14:
            drawInGameMenu(graphics);
            break;
         case 15:
            drawComingSoonScreen(graphics);
            break;
         case 20:
            drawPauseScreen(graphics);
            break;
         case 21:
            drawLoadingScreen(graphics);
            break;
         default:
            break;
      }

   }

   void fillBackground(Graphics graphics) {
      graphics.setColor(0);
      // The drawing code throughout assumes a screen 128 pixels wide and 160 tall.
      graphics.fillRect(0, 0, 128, 160);
   }

   /**
    * Intro played by paint itself: pieces of the logo appear one by one, then bars close in from
    * both sides, and on the last frame the title menu takes over.
    */
   void drawIntroAnimation(Graphics graphics, boolean gp) {
      // Logo image define
      int[][] sp = {
         {0, 15, 85, 13, 16, 0},
         {92, 0, 16, 14, 16, 0},
         {0, 0, 89, 15, 14, 0},
         {0, 28, 118, 10, 0, 70}};
      // Each row of sp is {source x, source y, width, height, x offset, y offset} of a logo piece.
      // A piece is drawn by clipping to its size at (5 + x offset, 56 + y offset) and shifting the
      // image so the source corner lands there.
      int x0 = 5;
      int y0 = 56;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      // The logo loads on the first intro frame and stays until the intro's last frame releases
      // it.
      if (null == logoImage) {
         logoImage = loadPackedImage(6);
      }
      for (int i = 0; i < sp.length; i++) {
         if (i == 1) {
            if (phaseTimer > 18 && phaseTimer < 33) {
               // Slides right 5 px per tick while phaseTimer is 19..32; at 20 the offset is 16 +
               // 10 = 26. Outside that window the row is pushed to -500, off screen.
               sp[i][4] += (phaseTimer - 18) * 5;
            } else {
               sp[i][4] = -500;
            }
         } else if (i == 3) {


               // Row 3 drops in: for phaseTimer 41..44 its y offset is 25 + 3 * (47 -
               // phaseTimer)^2, so 133 at 41 and 52 at 44, then 25 from 45 on. Before 41 it is
               // -500, off screen.
               if (phaseTimer >= 45) sp[i][5] =
                     25;
               else if (phaseTimer > 40 && phaseTimer < 47) sp[i][5] = 25 +
                     (7 - (phaseTimer - 40)) * (7 - (phaseTimer - 40)) * 3;
               else sp[i][5] = -500;

         }
         // The clip limits drawing to the piece's rectangle, so only that part of the logo sheet
         // shows.
         graphics.setClip(x0 + sp[i][4], y0 + sp[i][5], sp[i][2], sp[i][3]);
         graphics.drawImage(logoImage, x0 - sp[i][0] + sp[i][4], y0 - sp[i][1] +
                            sp[i][5], 20);
         if (i == 0) {
            // Row 0 is fully covered with black for phaseTimer 0..4.
            if (phaseTimer < 5) {
               graphics.fillRect(x0 + sp[i][4], y0 + sp[i][5], sp[i][2],
                                 sp[i][3]);
            } else if (phaseTimer >= 5 && phaseTimer < 13) {
               // Shrinks the black cover symmetrically by 1 px from the top and bottom per tick
               // for phaseTimer 5..12. At 12 the height is 13 - 14 = -1, so nothing is filled.
               graphics.fillRect(x0 + sp[i][4], y0 + sp[i][5] + (phaseTimer - 5),
                                 sp[i][2], sp[i][3] - (phaseTimer - 5) * 2);
            }
         } else if (i == 12) {
            if (phaseTimer < 15) {
               graphics.setColor(00 + 0x110000 * (15 - phaseTimer));
               graphics.fillRect(0, 0, 128, 160);
            }
         } else if (i == 3) {
            graphics.setClip(0, 0, 128, 160);

               if (phaseTimer > 60 && phaseTimer < 69) {
                  // Closing bars grow from both edges: each is 128*k/16 wide for k = phaseTimer -
                  // 60. At k = 8 each is 64, meeting in the middle.
                  graphics.fillRect(0, 0, 128 * (phaseTimer - 60) / (2 * 8), 160);
                  graphics.fillRect(128 - 128 * (phaseTimer - 60) / (2 * 8), 0, 128 * (phaseTimer - 60) / (2 * 8), 160);
               } else if (phaseTimer == 69) {
                  graphics.fillRect(0, 0, 128 * (phaseTimer - 60) / (2 * 8), 160);
                  graphics.fillRect(128 - 128 * (phaseTimer - 60) / (2 * 8), 0, 128 * (phaseTimer - 60) / (2 * 8), 160);
                  // At phaseTimer 69 the bars cover the whole screen (72 px each). The intro
                  // images are released and the stage arrays allocated before showTitleMenu runs.
                  releaseLogoImage();
                  playerShots = new int[20][3];
                  enemyShots = new int[20][3];
                  hitEffects = new int[20][4];
                  showTitleMenu();
               }

         }
      }
      // The intro advances here in paint, since updateState has no case for state 0. On the last
      // frame this runs after showTitleMenu, so the title starts with phaseTimer 1.
      phaseTimer++;
   }

   void drawLeftArrow(Graphics graphics) {
      // Clips to the bottom-left 10x15 corner and shifts the arrow strip left by 10, so its second
      // 10-pixel column shows. The clip is left set, so callers draw arrows last.
      graphics.setClip(0, 145, 10, 15);
      graphics.drawImage(arrowImage, -10, 145, 20);
   }

   void drawRightArrow(Graphics graphics) {
      // Shows the strip's first 10-pixel column in the bottom-right corner.
      graphics.setClip(128 - 10, 145, 10, 15);
      graphics.drawImage(arrowImage, 128 - 10, 145, 20);
   }

   void drawTitleMenu(Graphics graphics) {
      graphics.drawImage(titleImage, 0, 16, 20);
      String[] labels = {
         "Quick Play", "Story Mode", "Practice Mode", "Limit Mode", "Help",
         "About", "Sound Off", "Sound On", "Coming Soon", "Exit"};
      // Anchor 33 is HCENTER | BOTTOM, so the label's bottom centre sits at (64, 148).
      drawColoredText(graphics, titleColor, labels[gameMenuIndex], 64, 148, 33);
      int sy = 153;
      // Five lines fanning from one point on each side draw small arrow heads either side of the
      // label, in the label's colour.
      for (int n = -2; n < 3; n++) {
         graphics.drawLine(111 - 94, sy - 10, 111 - 89, sy + n - 10);
         graphics.drawLine(111, sy - 10, 106, sy + n - 10);
      }
      drawLeftArrow(graphics);
      drawRightArrow(graphics);
   }

   void drawFighterSelect(Graphics graphics) {
      int j;
      // The cursor's name uses textColor and the others dimColor. The picked opponent uses
      // opponentColor, which wins when both cursors are on one name.
      for (j = 0; j < 5; j++) {
         if (j == gameMenuIndex) {
            graphics.setColor(textColor);
         } else {
            graphics.setColor(dimColor);
         }
         if (choosingOpponent && j == opponentSelect) {
            graphics.setColor(opponentColor);
         }
         // Rows sit 20 px apart starting at y = 41. characterNames needs at least five entries.
         graphics.drawString(characterNames[j], 64 + 20, 25 + j * 20 + 160 - 144, 33);
      }
      drawShadow(graphics, 30, 93);
      // selectImages must be loaded (state 21) before this screen paints.
      graphics.drawImage(selectImages[gameMenuIndex], 30, 160 - 70, 33);
      drawLeftArrow(graphics);
      drawRightArrow(graphics);
      // Keys are enabled again once the select screen has been drawn after loading.
      inputReady = true;
   }

   void drawBox(Graphics graphics, int x, int y, int w, int h) {
      //Draw outbox
      graphics.setColor(0x880000);
      // Three nested fills leave a 3-pixel outer band, a 3-pixel inner band and a black centre of
      // w - 6 by h - 6.
      graphics.fillRect(x - 3, y - 3, w + 6, h + 6);
      //Draw inbox
      graphics.setColor(0x440000);
      graphics.fillRect(x, y, w, h);
      //Draw dark
      graphics.setColor(0x000);
      graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
   }

   void drawShadow(Graphics graphics, int x, int y) {
      graphics.setColor(0X440000);
      // A 40x6 ellipse centred on (x, y), used as a floor shadow.
      graphics.fillArc(x - 20, y - 3, 40, 6, 0, 360);
   }

   void drawHelpScreen(Graphics graphics) {
      String label = null;
      // Page 0 has no heading; pages 1..4 draw a heading and wrapped text under it.
      if (helpPage == 0) {
         gameMessage =
            "Here come lots of powerful monsters like Vampire, Werewolf, Scientific Freak, Medusa, and Mummy, each with 4 combos and a deadly finish skill. You could find more excellent VS mode and magnificent graphics in this Nightfall new fighting game!";
         drawWrappedText(graphics, 1, 12, 126, 98, 0xdd1100);
      } else if (helpPage == 1) {
         label = "Control";
         gameMessage =
            "1,2,3: skip attack (Medusa cannot skip)|4,6: move left/right|5: ordinary attack|0: super killing skill (start when the life is less than 1/3, consumed and at 3-level energy)";
      } else if (helpPage == 2) {
         label = "Control";
         gameMessage =
            "7: killing skill 1(consume 1-level energy)|8: killing skill 2(consume 2-level energy)|9: killing skill 3(consume 2-level energy)";
      } else if (helpPage == 3) {
         label = "System Introduction";
         gameMessage =
            "Three Combo Attack: Pressing key continuously after hitting the opponent creates a continuous attack.|Destroy Defense: Continuously attacking the opponent destroys its defending ability.";

      } else {
         label = "System Introduction";
         gameMessage =
            "Chase in the Air: attacks the opponent after force him to the air with fight.|Termination Skill: finish the opponent by entering the hint numbers within a limited time after win the fight.";
      }
      if (helpPage > 0) {
         drawColoredText(graphics, textColor, label, 64, 30 - 17, 17);
         drawWrappedText(graphics, 1, 24 + 2, 126, 166 - 2 - 34, textColor);
      }
      // The two fans of lines draw a small marker at the bottom centre in the current colour.
      for (int n = -5; n < 4; n++) {
         graphics.drawLine(60 + n, 153, 60, 165 - 6);
         graphics.drawLine(68, 153, 68 + n, 165 - 6);
      }
      drawRightArrow(graphics);
   }

   void drawAboutScreen(Graphics graphics) {
      String version = "1.0";
      String title = "The Evil One";
      int interval = 12;
      int[] desclogo = {0, 15, 85, 13};

      // y0 = 80 - 6 - 8 = 66, so the three text lines above the logo end at 38, 52 and 66, 14
      // pixels apart.
      int y0 = 80 - desclogo[3] / 2 - 8;
      if (null == logoImage) {
         logoImage = loadPackedImage(6);
      }
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      //Draw text description
      graphics.setColor(0xffff00);
      graphics.drawString(title, 64, y0 - 2 * (interval + 2), 1 | 32);
      graphics.drawString(new StringBuffer().append("Version: ").append(version).
                          toString(), 64, y0 - 1 * (interval + 2), 1 | 32);
      graphics.drawString("www.nightfall.example", 64, y0 - 0 * (interval + 2),
                          1 | 32);
      //Draw logo image            
      graphics.setClip(64 - desclogo[2] / 2, 80 - desclogo[3] / 2 + 4,
                       desclogo[2], desclogo[3]);
      // With the clip set to the 85x13 piece at (22, 78), the sheet is shifted so source (0, 15)
      // lands there, the same piece as row 0 of the intro's table.
      graphics.drawImage(logoImage,
                         64 - desclogo[2] / 2 - desclogo[0], 80 -
                         desclogo[3] / 2 - desclogo[1] + 4, 4 | 16);
      graphics.setClip(0, 0, 128, 160);
      //Draw text copyright
      graphics.drawString("Copyright Nightfall", 64, 80 + desclogo[3] / 2 + 16 + 0 *
                          (interval + 2), 1 | 16);
      graphics.drawString("Ltd 2005", 64, 80 + desclogo[3] / 2 + 16 + 1 *
                          (interval + 2), 1 | 16);
      graphics.drawString("All Rights Reserved", 64, 80 + desclogo[3] / 2 + 16 + 2 *
                          (interval + 2), 1 | 16);
   }

   void drawVersusScreen(Graphics graphics, boolean directionRight) {
      // For the first 20 ticks both fighters stand with their taunts: the enemy's taunt is drawn
      // at the bottom left and the player's at the top.
      if (phaseTimer < (2 * 10)) {
         drawShadow(graphics, 25, 63);
         graphics.drawImage(playerImages[0], 25, 60, 33);
         drawShadow(graphics, 103, 80 + 36);
         drawMirrored(graphics, directionRight, enemyImages[0], 103, 80, 17);
         // setMessage replaces gameMessage before each drawWrappedText, so the two taunts are
         // drawn one after the other from the same buffer.
         setMessage(enemyChar);
         drawWrappedText(graphics, 2, 107, 84, 46, textColor);
         setMessage(playerChar);
         drawWrappedText(graphics, 42, 7, 84, 46, textColor);
      } else if (phaseTimer < 30) {
         // phaseTimer is 20..29 here, so the divisor is 10..1 and never zero. The left head moves
         // from -15 + 4 = -11 to -15 + 47 = 32, the x of the settled pose below.
         graphics.drawImage(playerImages[1], -15 + 47 / (30 - phaseTimer), 80, 3);
         drawMirrored(graphics, directionRight, enemyImages[1],
                         143 - 47 / (30 - phaseTimer), 80, 3);
      } else {
         drawShadow(graphics, 32, 99);
         graphics.drawImage(playerImages[1], 32, 80, 3);
         drawShadow(graphics, 96, 99);
         drawMirrored(graphics, directionRight, enemyImages[1], 96, 80, 3);
         // shake the "VS" text for the first few frames
         int dx = 0;
         // The text shakes for phaseTimer 30..34, alternating one pixel left and right.
         if (phaseTimer < 35) {
            if (phaseTimer % 2 == 0) {
               dx = -1;
            } else {
               dx = 1;
            }
         }
         drawColoredText(graphics, 0xffffff, "VS", 64 + dx, 80, 33);
      }
   }

   void drawGameOverScreen(Graphics graphics) {
      // opponentIndex is the count of opponents beaten in mode 2, the only mode that reaches this
      // screen.
      graphics.drawImage(playerImages[0], 64, 66, 33);
      drawColoredText(graphics, textColor,
                      new StringBuffer().append(opponentIndex).append(" enemies down!").
                      toString(), 64, 90, 33);
      graphics.drawString("Restart with", 64, 105, 33);
      graphics.drawString("more passion!", 64, 120, 33);
   }

   void drawColoredText(Graphics graphics, int color, String message, int x,
                        int y, int anchor) {
      graphics.setColor(color);
      graphics.drawString(message, x, y, anchor);
   }

   // word-wraps gameMessage into the given width; '|' forces a line break
   void drawWrappedText(Graphics graphics, int x, int y, int w, int h,
                        int color) {
      graphics.setColor(color);
      String str = "";
      int indX = 0;
      int lastBreak = 0;
      int lineIndex = 0;
      // Any exception ends drawing silently; a null gameMessage draws nothing.
      try {
         // Words are drawn one at a time, with x advancing by the word's width plus a space. A
         // word that would reach w starts a new line and scanning resumes after the last space.
         // Lines are 11 pixels apart, so with y 26 the third line is drawn at 48.
         for (int n = 0; n < gameMessage.length(); n++) {
            char ch = gameMessage.charAt(n);
            if (ch == ' ' || n == gameMessage.length() - 1) {
               if (n == gameMessage.length() - 1) {
                  str =
                     new StringBuffer().append(str).append(ch).toString();
               }
               graphics.drawString(str, x + indX,
                                   y + lineIndex * (lineSpacing + 1),
                                   20);
               int wid =
                  font.stringWidth(new StringBuffer().append(str).append(" ").
                                   toString());
               indX += wid;
               lastBreak = n;
               str = "";
            } else if (ch == '|') {
               graphics.drawString(str, x + indX,
                                   y + lineIndex * (lineSpacing + 1),
                                   20);
               lastBreak = n;
               str = "";
               lineIndex++;
               indX = 0;
            } else if (indX +
                       font.stringWidth(new StringBuffer().append(str).append(
                  " ").toString()) >=
                       w) {
               str = "";
               lineIndex++;
               indX = 0;
               n = lastBreak;
            } else {
               str = new StringBuffer().append(str).append(ch).toString();
            }
         }
      } catch (Exception e) {
      }
   }

   void drawStoryText(Graphics graphics) {
      // The clip hides text outside y 26..133, so lines appear from the bottom and vanish at the
      // top.
      graphics.setClip(0, 26, 128, 108);
      graphics.setColor(textColor);
      for (int n = 0; n < lineCount; n++) {
         // Line n is drawn at 124 - phaseTimer + n * font height. At phaseTimer 100 the first line
         // sits at 24, just above the clip, and each next line one font height lower.
         graphics.drawString(textLines[n], 64, 124 - phaseTimer + n *
                             font.getHeight(),
                             17);
      }
      drawRightArrow(graphics);
   }

   void drawLoseScreen(Graphics graphics) {
      drawShadow(graphics, 64, 60);
      // Frame 6 of the player's sheet is shown above the text.
      graphics.drawImage(playerImages[6], 64, 60 + 16, 33);
      drawColoredText(graphics, textColor, "You Lose,", 64, 90, 33);
      graphics.drawString("continue?", 64, 110, 33);
      drawLeftArrow(graphics);
      drawRightArrow(graphics);
   }

   void drawLoadingScreen(Graphics graphics) {
      drawColoredText(graphics, textColor, "Loading...", 64, 80, 33);
   }

   void drawInGameMenu(Graphics graphics) {
      int x0 = 34;
      // Items sit at y 56, 76, 96 and 116 inside the box. The Sound label names the action the
      // item performs now.
      drawBox(graphics, x0, 40, 61, 81);
      for (int n = 0; n < 4; n++) {
         if (n == gameMenuIndex) {
            graphics.setColor(textColor);
         } else {
            graphics.setColor(dimColor);
         }
         String msg;
         if (n == 0) {
            msg = "Continue";
         } else if (n == 1) {
            msg = "Help";
         } else if (n == 2) {
            if (musicOn) {
               msg = "Sound Off";
            } else {
               msg = "Sound On";
            }
         } else {
            msg = "Menu";
         }
         graphics.drawString(msg, 64, 40 + 16 + n * 20, 33);
      }
      drawLeftArrow(graphics);
   }

   void drawPauseScreen(Graphics graphics) {
      drawBox(graphics, 44, 65, 42, 21);
      drawColoredText(graphics, textColor, "Pause", 64, 80, 33);
      drawRightArrow(graphics);

   }

   void drawComingSoonScreen(Graphics graphics) {
      gameMessage =
         "The Nightfall newly released masterpiece, Sword Spirit, gathered the most famous national renowned heroes in history. They will demonstrate their dashing appearance right on your mobile. Don't miss it!";
      // Rewritten on every paint, which overwrites gameMessage.
      drawWrappedText(graphics, 3, 10, 128 - 6, 160 - 10, textColor);

      drawRightArrow(graphics);
   }

   void drawFightScene(Graphics graphics, boolean directionRight) {
      // Background first, then shadows, then the fighters in enemyOnTop order, with the HUD on
      // top.
      drawBackgroundFlat(graphics, directionRight);
      // A fighter moved down past 128, as some finishers do, gets no shadow.
      if (playerY < 128) {
         drawShadow(graphics, playerSpriteX - scrollX, 122);
      }
      if (enemyY < 128) {
         drawShadow(graphics, enemySpriteX - scrollX, 122);
      }
      if (enemyOnTop) {
         drawPlayer(graphics, directionRight);
         drawEnemy(graphics, directionRight);
      } else {
         drawEnemy(graphics, directionRight);
         drawPlayer(graphics, directionRight);
      }
      drawHud(graphics, directionRight);
   }

   void loadPlayerImages() {
      // The old frames are released before the new sheet loads, so both sets are not held at once.
      playerImages = null;
      collectGarbage();
      playerImages = new Image[20];

      Image spriteSheet = loadPackedImage(playerChar);
      // spriteRects[playerChar] rows are {x, y, w, h} crop rectangles. There may be at most 20, the
      // size of playerImages.
      for (int i = 0; i < spriteRects[playerChar].length; i++) {
         playerImages[i] = cutImage(spriteSheet, spriteRects[playerChar][i][0],
                                      spriteRects[playerChar][i][1],
                                      spriteRects[playerChar][i][2],
                                      spriteRects[playerChar][i][3],
                                      0);
      }
      spriteSheet = null;
      collectGarbage();
   }

   void loadEnemyImages() {
      enemyImages = null;
      collectGarbage();
      enemyImages = new Image[20];

      Image spriteSheet = loadPackedImage(enemyChar);
      // Same rule as the player: spriteRects[enemyChar] may hold at most 20 rows.
      for (int i = 0; i < spriteRects[enemyChar].length; i++) {
         enemyImages[i] = cutImage(spriteSheet, spriteRects[enemyChar][i][0],
                                      spriteRects[enemyChar][i][1],
                                      spriteRects[enemyChar][i][2],
                                      spriteRects[enemyChar][i][3],
                                      0);
      }
      spriteSheet = null;
      collectGarbage();
   }


/*
 * Game loop, input handling, and drawing of the fight screen.
 */
    /**
     * Cut the hit-effect frames out of sheet 5.
     */
    void loadEffectImages() {
        // {x, y, w, h} inside sheet 5
        byte[][] spriteInfo = {{0, 16, 11, 9}, {0, 0, 25, 16}, {25, 0, 31, 23}, {11, 16, 10, 16}};
        // Packed image 5 holds the hit-effect frames; drawHud draws frame k while column 0 of an
        // effect row is below 4.
        Image image = loadPackedImage(5);
        effectImages = null;
        effectImages = new Image[4];
        for (int i = 0; i < spriteInfo.length; i++) {
            effectImages[i] = cutImage(image, spriteInfo[i][0], spriteInfo[i][1], spriteInfo[i][2], spriteInfo[i][3], 0);
        }
        image = null;
        collectGarbage();
    }

    /**
     * Cut the background pieces of the current stage out of its sheet (8 + stage).
     */
    void loadBgImage() {
        // {x, y, w, h} of every piece, per stage
        byte[][][] spriteInfo = {{{0, 36, 30, 22}, {62, 43, 28, 11}, {61, 19, 16, 24}, {32, 0, 16, 24}, {32, 24, 28, 11},
                {32, 36, 22, 20}, {68, 0, 11, 19}, {79, 0, 11, 18}, {48, 0, 20, 19}, {0, 0, 32, 36}},
                {{0, 29, 40, 47}, {49, 0, 21, 73}, {0, 0, 49, 17}, {0, 17, 37, 12}},
                {{0, 0, 44, 43}, {44, 0, 32, 48}, {76, 24, 24, 17}, {76, 0, 36, 24}},
                {{111, 0, 20, 25}, {80, 9, 16, 14}, {105, 0, 6, 25}, {0, 0, 16, 21}, {80, 0, 25, 9}, {43, 0, 37, 25},
                {16, 0, 27, 25}}, {{68, 0, 30, 28}, {42, 0, 26, 25}, {0, 0, 42, 45}, {42, 25, 25, 18}}};
        // The stage follows enemyChar, so each opponent brings its own stage; sheets 8..12 hold
        // the five stages.
        int lng = spriteInfo[enemyChar].length;
        bgImages = null;
        collectGarbage();
        bgImages = new Image[lng];
        Image image = loadPackedImage(enemyChar + 8);
        for (int i = 0; i < lng; i++) {
            bgImages[i] = cutImage(image, spriteInfo[enemyChar][i][0], spriteInfo[enemyChar][i][1], spriteInfo[enemyChar][i][2], spriteInfo[enemyChar][i][3], 0);
        }
        image = null;
    }

    void collectGarbage() {
        // A collection hint and a yield, called after every load and once per game tick.
        System.gc();
        Thread.yield();
    }

    /**
     * Draw every placed background piece of the current stage, shifted by (x, y).
     */
    void drawStagePieces(Graphics g, int x, int y) {
        for (int i = 0; i < bgLayout[enemyChar].length; i++) {
            for (int j = 0; j < bgLayout[enemyChar][i].length; j++) {
                // Placements are stage coordinates, and +16 moves them below the 16-pixel black
                // band at the top. Anchor 20 is TOP | LEFT.
                g.drawImage(bgImages[i], x + bgLayout[enemyChar][i][j][0], y + bgLayout[enemyChar][i][j][1] + 16, 20);
            }
        }
    }

    /**
     * Draw the stage background: colour bands, the tiled pieces, the black
     * borders, the screen fill and the flash ring.
     *
     * @param g The graphics context where to perform the draw.
     * @param start Not read here; paint passes true.
     */
    void drawBackgroundFlat(Graphics g, boolean start) {
        // Solid colour bands per stage, drawn before the pieces.
        switch (enemyChar) {
            case 0:
                g.setColor(6254155);
                g.fillRect(0, 0, 128, 4);
                g.setColor(4937004);
                g.fillRect(0, 4, 128, 5);
                g.setColor(2900238);
                g.fillRect(0, 9, 128, 6);
                g.setColor(1581568);
                g.fillRect(0, 15, 128, 8);
                g.setColor(0);
                g.fillRect(0, 23, 128, 30);
                g.setColor(2241297);
                g.fillRect(0, 53, 128, 38);
                g.setColor(0);
                g.fillRect(0, 91, 128, 69);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 128, 115);
                g.setColor(1118481);
                g.fillRect(0, 115, 128, 5);
                g.setColor(1579032);
                g.fillRect(0, 120, 128, 40);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 128, 118);
                g.setColor(4197897);
                g.fillRect(0, 118, 128, 42);
                break;
            case 3:
                g.setColor(8943428);
                g.fillRect(0, 0, 128, 61);
                g.drawLine(0, 63, 128, 63);
                g.drawLine(0, 64, 128, 64);
                g.fillRect(0, 67, 128, 4);
                g.setColor(6898470);
                g.drawLine(0, 62, 128, 62);
                g.drawLine(0, 65, 128, 65);
                g.drawLine(0, 66, 128, 66);
                g.setColor(3877143);
                g.drawLine(0, 61, 128, 61);
                g.drawLine(0, 69, 128, 69);
                g.setColor(3482648);
                g.fillRect(0, 70, 128, 90);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 128, 87);
                g.setColor(2106138);
                g.fillRect(0, 87, 128, 73);
                break;
            default:
                break;
        }
        // The piece set is drawn three times, 128 pixels apart, so the stage spans -128..256, the
        // range that scrollX is clamped to keep in view.
        drawStagePieces(g, -128 - scrollX, -scrollY);
        drawStagePieces(g, -scrollX, -scrollY);
        drawStagePieces(g, 128 - scrollX, -scrollY);
        g.setColor(0);
        // Black bands over the top 16 and bottom 16 pixels keep the HUD areas clear of scenery.
        g.fillRect(0, 0, 128, 16);
        g.fillRect(0, 144, 128, 16);
        // The full-screen fill covers the stage but not the fighters and HUD, which are drawn
        // after it.
        if (screenFill) {
            g.setColor(fillColor);
            g.fillRect(0, 0, 128, 160);
        }
        if (flashRing) {
            g.setColor(16777215);
            if (flashStep == 0) {
                g.fillArc(flashX - 24, flashY - 24, 48, 48, 0, 360);
                flashStep++;
            } else {
                g.drawArc(flashX - 24, flashY - 24, 48, 48, 0, 360);
                flashRing = false;
            }
        }
    }

    /**
     * Fill the whole screen with the given colour on the next frames.
     */
    void setScreenFill(int color) {
        screenFill = true;
        this.fillColor = color;
    }

    /**
     * Draw the effects and the HUD: life bars, power gauges, round marks,
     * hit counters, timer, messages and the finisher input.
     */
    void drawHud(Graphics g, boolean start) {
        // Reads fighter 4's timer when the player is fighter 4 and enemyTimer otherwise; at 27 the
        // burst and the screen fill are cleared.
        if (getActionTimer(MAD_SCIENTIST) == 27) {
            hitEffectVisible = false;
            screenFill = false;
        }
        // The burst lines draw once and then clear both flags, so the fill that registerHit sets
        // lasts one frame.
        if (hitEffectVisible) {
            g.setColor(16775388);
            g.drawLine(hitEffectX + 10, hitEffectY - 21, hitEffectX - 10, hitEffectY + 21);
            g.drawLine(hitEffectX - 3, hitEffectY - 14, hitEffectX + 3, hitEffectY + 14);
            g.drawLine(hitEffectX - 15, hitEffectY, hitEffectX + 15, hitEffectY);
            for (int i = 0; i < 5; i++) {
                g.drawLine(hitEffectX + 15 + i, hitEffectY + 15 - i, hitEffectX - 16 - i, hitEffectY - 16 + i);
            }
            for (int i = 0; i < 3; i++) {
                g.drawLine(hitEffectX - 7 - i, hitEffectY + 7 - i, hitEffectX + 8 + i, hitEffectY - 9 + i);
            }
            g.fillArc(hitEffectX - 3, hitEffectY - 3, 7, 7, 0, 360);
            hitEffectVisible = false;
            screenFill = false;
        }
        // Filled oval on the first frame, outline on the second, then nothing until hitEffectFrame is
        // reset.
        if (hitEffectFrame < 2) {
            g.setColor(-521212178);
            if (hitEffectFrame == 0) {
                g.fillArc(hitEffectX - 10, hitEffectY - 10, 27, 19, 0, 360);
            } else {
                g.drawArc(hitEffectX - 10, hitEffectY - 10, 27, 19, 0, 360);
            }
            hitEffectFrame++;
        }
        // hit effects: {frame, x, y, flipped}
        for (int i = 0; i < hitEffectCount; i++) {
            // Frames past the fourth stop drawing. The row is not removed; the next addEffect
            // resets hitEffectCount.
            if (hitEffects[i][0] < 4) {
                if (hitEffects[i][3] == 0) {
                    g.drawImage(effectImages[hitEffects[i][0]], hitEffects[i][1], hitEffects[i][2], 36);
                } else {
                    drawMirrored(g, start, effectImages[hitEffects[i][0]], hitEffects[i][1], hitEffects[i][2], 40);
                }
                hitEffects[i][0]++;
            }
        }
        if (flashBurst) {
            // Circle k (0..3) is inset by 8k with a side of 48 - 16k: 48, 32, 16 and 0 pixels. The
            // fifth pass clears the flash and the fill.
            if (flashStep < 4) {
                g.setColor(16777215);
                if (flashStep == 0) {
                    g.fillArc(flashX - 24 + 8 * flashStep, flashY - 24 + 8 * flashStep, 48 - 16 * flashStep, 48 - 16 * flashStep, 0, 360);
                } else {
                    g.drawArc(flashX - 24 + 8 * flashStep, flashY - 24 + 8 * flashStep, 48 - 16 * flashStep, 48 - 16 * flashStep, 0, 360);
                }
                flashStep++;
            } else {
                flashStep = 0;
                flashBurst = false;
                screenFill = false;
            }
        }
        // life bars
        g.setColor(16751001);
        g.drawRoundRect(0, 10, 51, 5, 3, 3);
        g.drawRoundRect(76, 10, 51, 5, 3, 3);
        g.setColor(16711680);
        if (playerHp < 30 && hpBlink) {
            g.setColor(16774799);
        }
        // Bars are hp / 2 wide inside a 51-pixel frame, so hp 64 draws 32 pixels. The enemy's bar
        // grows from the right, so those 32 pixels start at x 95.
        g.fillRect(1, 11, playerHp / 2, 4);
        g.setColor(16711680);
        if (enemyHp < 30 && hpBlink) {
            g.setColor(16774799);
        }
        g.fillRect(128 - enemyHp / 2 - 1, 11, enemyHp / 2, 4);
        hpBlink = !hpBlink;
        // power gauges
        g.setColor(7196662);
        g.drawRoundRect(10, 153, 41, 4, 3, 3);
        g.drawRoundRect(76, 153, 41, 4, 3, 3);
        g.drawArc(0, 148, 10, 12, 0, 360);
        g.drawArc(117, 148, 10, 12, 0, 360);
        g.drawString(String.valueOf(playerLevel), 6, 160, 33);
        g.drawString(String.valueOf(enemyLevel), 123, 160, 33);
        // Below 50 the bar shows progress within the current level at 4 pixels per point: power 37
        // shows level 3 and a 28-pixel bar. At 50 the bar is full and blinks.
        if (playerPower < 50) {
            g.setColor(12533503);
            g.fillRect(11, 154, playerPower % 10 * 4, 3);
        } else {
            if (playerPowerBlink) {
                g.setColor(15629033);
            } else {
                g.setColor(12533503);
            }
            playerPowerBlink = !playerPowerBlink;
            g.fillRect(11, 154, 40, 3);
        }
        if (enemyPower < 50) {
            g.setColor(12533503);
            // Right-aligned: a bar of width w starts at 117 - w and ends at 117.
            g.fillRect(128 - enemyPower % 10 * 4 - 11, 154, enemyPower % 10 * 4, 3);
        } else {
            if (enemyPowerBlink) {
                g.setColor(15629033);
            } else {
                g.setColor(12533503);
            }
            enemyPowerBlink = !enemyPowerBlink;
            g.fillRect(77, 154, 40, 3);
        }
        // round wins
        if (playerWins > 0) {
            // One mark per round won, up to two per side.
            drawColoredText(g, 16711680, "v", 45, 10, 33);
        }
        if (playerWins > 1) {
            drawColoredText(g, 16711680, "v", 37, 10, 33);
        }
        if (enemyWins > 0) {
            drawColoredText(g, 16711680, "v", 83, 10, 33);
        }
        if (enemyWins > 1) {
            drawColoredText(g, 16711680, "v", 91, 10, 33);
        }
        // Counters show from 2 hits up; anchor 20 is TOP | LEFT and 24 is TOP | RIGHT.
        if (playerHits > 1) {
            drawColoredText(g, 16775885, playerHits + " Hits", 0, 40, 20);
        }
        if (enemyHits > 1) {
            drawColoredText(g, 16775885, enemyHits + " Hits", 128, 40, 24);
        }
        if (playerDisabledTimer < 8) {
            drawColoredText(g, 16775885, "Disabled!", 3, 30, 20);
            playerDisabledTimer++;
        }
        if (enemyDisabledTimer < 8) {
            drawColoredText(g, 16775885, "Disabled!", 125, 30, 24);
            enemyDisabledTimer++;
        }
        // the timer is only shown in modes 0 and 3
        if (gameMode != 0 && gameMode != 3) {
            drawColoredText(g, 16711680, "- -", 64, 15, 33);
        } else {
            drawColoredText(g, 16711680, String.valueOf(timeLeft), 64, 15, 33);
        }
        if (showMessage) {
            g.drawString(statusText, 64, 80, 33);
        }
        if (showFinisherInput) {
            // The five digits sit at x 44, 54, 64, 74 and 84, and matched ones switch colour.
            for (int i = 0; i < 5; i++) {
                if (i < finisherIndex) {
                    g.setColor(52462);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(String.valueOf(finisherDigits[i]), 64 + (i - 2) * 10, 60, 33);
            }
            g.setColor(16777215);
            g.drawRoundRect(34, 70, 60, 7, 6, 6);
            g.setColor(52462);
            // The countdown bar shrinks 3 pixels per tick of the 20..39 window: 60 at tick 20 and
            // 3 at tick 39.
            g.fillRoundRect(35, 71, 60 - (phaseTimer - 20) * 3, 6, 4, 4);
        }
        drawPortraits(g, start);
    }

    /**
     * Draw the two fighter portraits in the top corners.
     */
    void drawPortraits(Graphics g, boolean start) {
        // Each portrait is frame 0 clipped to a 15x10 corner, and the offset picks which part
        // shows.
        g.setClip(0, 0, 15, 10);
        g.drawImage(playerImages[0], portraitOffsets[playerChar][0], portraitOffsets[playerChar][1], 20);
        g.setClip(113, 0, 15, 10);
        // The enemy portrait row is enemyChar + 5; the enemy is identified by enemyChar here and in
        // addHits.
        drawMirrored(g, start, enemyImages[0], 113 + portraitOffsets[enemyChar + 5][0], portraitOffsets[enemyChar + 5][1], 20);
    }

    /**
     * Draw the player and the player's shots.
     */
    void drawPlayer(Graphics g, boolean start) {
        if (playerFacingRight) {
            // Anchor 33 puts the sprite's bottom centre at (x, y), so y is the feet. Shots use
            // anchor 3 and are centred on their point.
            g.drawImage(playerImages[playerFrame], playerSpriteX - scrollX, playerY, 33);
            for (int i = 0; i < playerShotCount; i++) {
                g.drawImage(playerImages[playerShots[i][0]], playerShots[i][1] - scrollX, playerShots[i][2], 3);
            }
            return;
        }
        drawMirrored(g, start, playerImages[playerFrame], playerSpriteX - scrollX, playerY, 33);
        for (int i = 0; i < playerShotCount; i++) {
            drawMirrored(g, start, playerImages[playerShots[i][0]], playerShots[i][1] - scrollX, playerShots[i][2], 3);
        }
    }

    /**
     * Draw the enemy and the enemy's shots.
     */
    void drawEnemy(Graphics g, boolean start) {
        if (enemyFacingRight) {
            g.drawImage(enemyImages[enemyFrame], enemySpriteX - scrollX, enemyY, 33);
            for (int i = 0; i < enemyShotCount; i++) {
                g.drawImage(enemyImages[enemyShots[i][0]], enemyShots[i][1] - scrollX, enemyShots[i][2], 3);
            }
            return;
        }
        drawMirrored(g, start, enemyImages[enemyFrame], enemySpriteX - scrollX, enemyY, 33);
        for (int i = 0; i < enemyShotCount; i++) {
            drawMirrored(g, start, enemyImages[enemyShots[i][0]], enemyShots[i][1] - scrollX, enemyShots[i][2], 3);
        }
    }

    /**
     * Main loop: one tick and one repaint about every 100 ms.
     */
    public void run() {
        while (true) {
            // Fixed 100 ms step: work that takes 30 ms is followed by a 70 ms sleep, and work over
            // 100 ms gets no sleep. The loop never ends.
            long t0 = System.currentTimeMillis();
            updateState();
            repaint();
            // serviceRepaints waits for paint, so a tick's drawing finishes before the next update
            // begins.
            serviceRepaints();
            collectGarbage();
            long t1 = System.currentTimeMillis();
            if (t1 - t0 < 100L) {
                try {
                    Thread.sleep(100L + t0 - t1);
                } catch (Exception ex) {
                }
            }
        }
    }

    boolean isRightSoftKey(int key) {
        // Only keySoftRight, -7, counts.
        if (key != keySoftRight) {
            return false;
        }
        return true;
    }

    public void keyPressed(int key) {
        // All keys are dropped while inputReady is false.
        if (inputReady) {
            switch (gameState) {
                case 1:
                    handleMainMenuKey(key);
                    break;
                case 2:
                    // Fight keys act only while fighting (phase 1) or, in phase 2, during the
                    // digit window of ticks 20..39.
                    if (fightPhase == 1) {
                        handleFightKey(key);
                    } else if (fightPhase == 2 && phaseTimer >= 20 && phaseTimer < 40) {
                        handleFinisherKey(key);
                    }
                    // The soft keys open the in-game menu or pause in any fight phase, leaving
                    // phaseTimer and the fight state as they are.
                    if (key == keySoftLeft) {
                        gameMenuIndex = 0;
                        gameState = 14;
                    }
                    if (key == keySoftRight) {
                        gameState = 20;
                    }
                    break;
                case 3:
                    handleHelpKey(key);
                    break;
                case 5:
                    handleFighterSelectKey(key);
                    break;
                case 8:
                    if (isRightSoftKey(key)) {
                        endStoryText();
                    }
                    break;
                case 9:
                    handleLoseKey(key);
                    break;
                case 10:
                    if (isRightSoftKey(key)) {
                        gameState = 1;
                    }
                    break;
                case 14:
                    handleMenuKey(key);
                    break;
                case 15:
                    if (isRightSoftKey(key)) {
                        showTitleMenu();
                    }
                    break;
                case 20:
                    if (isRightSoftKey(key)) {
                        gameState = 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Start a player attack from a number key; special moves cost power.
     */
    void handleFightKey(int key) {
        // Every key in a fight is remembered for handleInput, including keys that start no attack
        // here.
        updateFacing();
        keyHeld = true;
        this.lastKey = key;
        switch (key) {
            case Canvas.KEY_NUM0:
                // && binds first, so outside mode 1 the super needs level 3 or more and health at
                // most 30, while mode 1 needs neither and charges nothing.
                if (playerAction == 0 && (playerLevel > 2 && playerHp <= 30 || gameMode == 1)) {
                    resetPlayerAction();
                    playerAction = 8;
                    if (gameMode != 1) {
                        playerPower -= 30;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
                // Key 5 starts the chain attack for the current combo step and adds 1 power.
                if (playerAction == 0) {
                    resetPlayerAction();
                    playerPower++;
                    switch (playerCombo) {
                        case 0:
                            playerAction = 2;
                            break;
                        case 1:
                            playerAction = 3;
                            break;
                        case 2:
                            playerAction = 4;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Skill costs follow the level gates: level 1 for a cost of 10, level 2 for 20. Power
            // 20 is level 2, so key 8 is allowed and leaves 0.
            case Canvas.KEY_NUM7:
                if (playerAction == 0 && playerLevel > 0) {
                    resetPlayerAction();
                    playerAction = 5;
                    if (gameMode != 1) {
                        playerPower -= 10;
                    }
                }
                break;
            case Canvas.KEY_NUM8:
                if (playerAction == 0 && playerLevel > 1) {
                    resetPlayerAction();
                    playerAction = 6;
                    if (gameMode != 1) {
                        playerPower -= 20;
                    }
                }
                break;
            case Canvas.KEY_NUM9:
                if (playerAction == 0 && playerLevel > 1) {
                    resetPlayerAction();
                    playerAction = 7;
                    if (gameMode != 1) {
                        playerPower -= 20;
                    }
                }
                break;
            default:
                break;
        }
    }

    void resetPlayerAction() {
        // Every attack start snaps the player to the ground and restarts the move timer, even in
        // the middle of a jump.
        playerY = groundY;
        playerTimer = 0;
        playerHitLanded = false;
    }

    /**
     * Check a digit of the finisher input; five right digits finish the enemy.
     */
    void handleFinisherKey(int key) {
        // Key codes 48..57 become digits 0..9. Any wrong digit sends the player back to the first
        // digit of the finisher, not just one step back.
        if (!checkFinisherDigit(key - Canvas.KEY_NUM0)) {
            finisherIndex = 0;
        }
        // After the fifth correct digit, fightPhase leaves 2. keyPressed then stops calling this
        // method, so finisherIndex never reaches 5 inside checkFinisherDigit, which would index past
        // finisherDigits.
        if (finisherIndex == 5) {
            showFinisherInput = false;
            playerAction = 9;
            fightPhase = -127;
            playerTimer = 0;
        }
    }

    /**
     * Roll five random digits for the finisher input.
     */
    void generateFinisherDigits() {
        finisherIndex = 0;
        for (int i = 0; i < 5; i++) {
            // Each digit is 0..9.
            finisherDigits[i] = Math.abs(random.nextInt() % 10);
        }
    }

    boolean checkFinisherDigit(int digit) {
        // Checks the digit at finisherIndex and advances on a match; callers keep finisherIndex
        // below 5.
        if (digit == finisherDigits[finisherIndex]) {
            finisherIndex++;
            return true;
        }
        return false;
    }

    void endRound() {
        // Round end: phase 4 flashes and decides the winner. The enemy stops walking here.
        fightPhase = 4;
        stopEnemyWalk();
        phaseTimer = 0;
    }

    int getActionTimer(byte fighter) {
        // Any id other than playerChar reads the enemy's timer.
        if (playerChar == fighter) {
            return playerTimer;
        }
        return enemyTimer;
    }

    void incActionTimer(byte fighter) {
        if (playerChar == fighter) {
            playerTimer++;
        } else {
            enemyTimer++;
        }
    }

    void setActionTimer(byte fighter, int value) {
        if (playerChar == fighter) {
            this.playerTimer = value;
        } else {
            enemyTimer = value;
        }
    }

    protected void keyReleased(int key) {
        // Any key release stops the player walking, even if another key is still down.
        keyHeld = false;
        movingLeft = false;
        movingRight = false;
    }

    /**
     * One tick of the fight: round intro, fighting, finisher input and
     * round end, then the per-frame updates.
     */
    void updateFight() {
        switch (fightPhase) {
            case 0:
                // Tick 0 of the round intro starts the intro track.
                if (phaseTimer == 0) {
                    playMusic((byte) 3);
                }
                showMessage = true;
                // Ticks 0..9 show the round label, 10..19 show "Fight!", and tick 20 starts play.
                // The round number counts wins only, so a draw repeats the same label.
                if (phaseTimer < 10) {
                    if (gameMode == 2) {
                        statusText = "Ready!";
                    } else if (playerWins + enemyWins + 1 == 1) {
                        statusText = "Round 1";
                    } else if (playerWins + enemyWins + 1 == 2) {
                        statusText = "Round 2";
                    } else if (playerWins + enemyWins + 1 == 3) {
                        statusText = "Round 3";
                    }
                } else if (phaseTimer < 20) {
                    statusText = "Fight!";
                } else {
                    statusText = "";
                    fightPhase = 1;
                    showMessage = false;
                }
                phaseTimer++;
                break;
            case 1:
                // Track 4 plays throughout the fight; with sound off every track is stopped each
                // tick.
                if (musicOn) {
                    playMusic((byte) 4);
                } else {
                    stopAllMusic();
                }
                handleInput();
                if (gameMode == 0 || gameMode == 3) {
                    updateTimer();
                }
                if (gameMode != 1) {
                    updateAi();
                }
                // A knock-out ends the round first, and health is then clamped at 0 for the HUD
                // and the comparison.
                if (playerHp <= 0 || enemyHp <= 0) {
                    endRound();
                }
                if (playerHp < 0) {
                    playerHp = 0;
                }
                if (enemyHp < 0) {
                    enemyHp = 0;
                }
                break;
            case 2:
                if (playerWins == 2) {
                    // Finisher timeline: tick 0 shows "Kill It!", tick 20 rolls and shows the
                    // digits, and 40 ends the input window. Ticks 40..59 show "Input failed!" and
                    // 60 moves on. A correct input sets fightPhase to -127, so this branch stops
                    // running.
                    if (phaseTimer < 40 && playerAction != 9) {
                        if (phaseTimer == 0) {
                            statusText = "Kill It!";
                            showMessage = true;
                            enemyAction = 0;
                            stopEnemyWalk();
                        }
                        if (phaseTimer == 20) {
                            generateFinisherDigits();
                            showMessage = false;
                            showFinisherInput = true;
                        }
                        phaseTimer++;
                    } else if (phaseTimer < 60) {
                        enemyAction = 13;
                        enemyFrame = 6;
                        showFinisherInput = false;
                        statusText = "Input failed!";
                        showMessage = true;
                        phaseTimer++;
                    } else {
                        showFinisherInput = false;
                        showMessage = false;
                        checkRoundEnd();
                    }
                }
                // The enemy's second win starts its finisher with timer -10, a 10-tick delay, and
                // -127 takes the fight out of the phase switch.
                if (enemyWins == 2) {
                    enemyAction = 9;
                    playerAction = 0;
                    fightPhase = -127;
                    enemyTimer = -10;
                }
                break;
            case 4:
                // Ticks 0..14 flash the fill for 3 ticks in every 6, only when the clock still had
                // time, so a time-out ends without flashing.
                if (phaseTimer < 15) {
                    if (timeLeft > 0) {
                        if (phaseTimer % 6 < 3) {
                            setScreenFill(16777215);
                        } else {
                            screenFill = false;
                        }
                    }
                    phaseTimer++;
                    break;
                }
                if (phaseTimer < 25) {
                    if (phaseTimer == 15) {
                        screenFill = false;
                        showMessage = true;
                        // Tick 15 gives the round to the side with more health. Equal health is a
                        // draw and adds no win.
                        if (enemyHp < playerHp) {
                            playerWins++;
                            statusText = "You Win!";
                        } else if (playerHp < enemyHp) {
                            enemyWins++;
                            statusText = "You Lose!";
                        } else {
                            statusText = "Draw!";
                        }
                    }
                    phaseTimer++;
                    break;
                }
                showMessage = false;
                if (playerWins != 2 && enemyWins != 2) {
                    // Mode 2 plays single rounds: strictly higher health wins the next opponent,
                    // and a draw or loss ends the run on the game over screen.
                    if (gameMode == 2) {
                        if (playerHp > enemyHp) {
                            advanceRound();
                        } else {
                            setState((byte) 7);
                        }
                    } else {
                        checkRoundEnd();
                    }
                } else {
                    // A second win moves to phase 2, the finisher.
                    fightPhase = 2;
                }
                phaseTimer = 0;
                break;
            default:
                break;
        }
        // The per-tick updates below run in every phase, including intros, round ends and
        // finishers.
        if (animCounter < 2) {
            animCounter++;
        } else {
            animCounter = 0;
        }
        // Order matters: actions set this tick's boxes, the hit handlers consume last tick's
        // contacts, scrolling resolves overlap, and checkCollisions then looks for new contacts.
        updatePlayerAction();
        updateEnemyAction();
        updatePlayerHit();
        updateEnemyHit();
        updateScroll();
        checkCollisions();
        // A side parked at 127 gets its saved action back once the opponent is no longer in its
        // super. If both sides are parked, the player is put into action 8.
        if (playerAction == 127 && enemyAction != 8) {
            playerAction = savedPlayerAction;
        }
        if (enemyAction == 127 && playerAction != 8) {
            enemyAction = savedEnemyAction;
        }
        if (playerAction == 127 && enemyAction == 127) {
            playerAction = 8;
        }
    }

    /**
     * Add hits to the combo counter of the fighter that is hitting.
     */
    void addHits(byte fighter, int count) {
        // A hit counts only while the defender is in action 11, so the counter measures unbroken
        // combos.
        if (playerChar == fighter && enemyAction == 11) {
            playerHits += count;
        }
        if (enemyChar == fighter && playerAction == 11) {
            enemyHits += count;
        }
    }

    /**
     * Tests each side's attack box against the other's body once per move, and turns a contact
     * into damage, a reaction and action 11, or into a guarded contact.
     */
    void checkCollisions() {
        // A side thrown into reaction 2 loses its body box, so it cannot be struck again while it
        // flies.
        if (playerReaction == 2 && playerAction == 11) {
            clearBodyBox(playerChar);
        }
        if (enemyReaction == 2 && enemyAction == 11) {
            clearBodyBox(enemyChar);
        }
        // Player's attack reaches the enemy's body
        if (boxesOverlap(playerAttackLeft, playerAttackRight, playerAttackTop, playerAttackBottom,
                enemyBodyLeft, enemyBodyRight, enemyBodyTop, enemyBodyBottom) && !playerHitLanded) {
            playerHitLanded = true;
            enemyHitPending = true;
            // The hit goes through when the enemy is not guarding, when the player's hit type is 3
            // outside a super, or when more than four hits have been guarded, which breaks the
            // guard. Otherwise only the pending flag is set, and updateEnemyHit plays the guard
            // push.
            if (enemyAction != 10 || playerHitType == 3 && playerAction != 8 || enemyGuardCount > 4) {
                if (enemyGuardCount > 4) {
                    enemyDisabledTimer = 0;
                }
                // Damage is skipped in mode 1 and while the enemy's own hit type is 3.
                if (gameMode != 1 && enemyHitType != 3) {
                    enemyHp -= playerDamage;
                }
                // A second hit on an enemy already flying from reaction 1 turns it into reaction
                // 2. Otherwise the reaction is the hit type, except that a type-0 hit on a jumping
                // enemy, or on fighter 4 in action 6, becomes 2 and knocks it down.
                if (enemyReaction == 1 && enemyAction == 11 && playerHitType != 3) {
                    enemyReaction = 2;
                } else if (enemyAction != 1 && (enemyChar != MAD_SCIENTIST || enemyAction != 6) || playerHitType != 0) {
                    enemyReaction = playerHitType;
                } else {
                    enemyReaction = 2;
                }
                // During a super the shot count is left alone, so its shots keep flying
                // through the hit.
                if (!enemySuperActive) {
                    enemyShotCount = 0;
                }
                enemyAction = 11;
                enemyTimer = 0;
                enemyGuardCount = 0;
            }
        }
        // Enemy's attack reaches the player's body
        if (boxesOverlap(enemyAttackLeft, enemyAttackRight, enemyAttackTop, enemyAttackBottom,
                playerBodyLeft, playerBodyRight, playerBodyTop, playerBodyBottom) && !enemyHitLanded) {
            enemyHitLanded = true;
            playerHitPending = true;
            // The same rules for the enemy's attack on the player, with damage skipped only while
            // the player's reaction is 3.
            if (playerAction != 10 || enemyHitType == 3 && enemyAction != 8 || playerGuardCount > 4) {
                if (playerGuardCount > 4) {
                    playerDisabledTimer = 0;
                }
                if (playerReaction != 3) {
                    playerHp -= enemyDamage;
                }
                // Here a type-1 hit on a player already in action 11 becomes reaction 2; the rest
                // follows the enemy-side rules.
                if (playerAction == 11 && enemyHitType == 1 && enemyHitType != 3) {
                    playerReaction = 2;
                } else if (playerAction != 1 && (playerChar != MAD_SCIENTIST || playerAction != 6) || enemyHitType != 0) {
                    playerReaction = enemyHitType;
                } else {
                    playerReaction = 2;
                }
                if (!playerSuperActive) {
                    playerShotCount = 0;
                }
                playerAction = 11;
                playerTimer = 0;
                playerGuardCount = 0;
            }
        }
    }

    void updateEnemyHit() {
        // Guard contact: the spark goes 8 pixels in front of the guarding side's sprite, 18 pixels
        // above its feet, then the guard is pushed back and counted. Reaction 3 blocks this unless
        // the player is in a super.
        if (enemyAction == 10 && enemyHitPending && (enemyReaction != 3 || playerAction == 8)) {
            hitEffectFrame = 0;
            updateFacing();
            if (enemyFacingRight) {
                hitEffectX = getSpriteX(enemyChar) + 8 - scrollX;
            } else {
                hitEffectX = getSpriteX(enemyChar) - 8 - scrollX;
            }
            hitEffectY = getY(enemyChar) - 18;
            enemyHitPending = false;
            pushBack(enemyChar);
            enemyGuardCount++;
        }
        if (enemyAction == 11 && playerAction != 9) {
            if (enemyHitPending && enemyReaction != 3) {
                enemyHitPending = false;
                showHit(playerChar);
                // hitEffectX is screen-relative. Adding scrollX back gives the world x that
                // addEffect expects.
                addEffect(0, 0, hitEffectX + scrollX, enemyBodyTop, enemyFacingRight);
                showClashEffect();
            }
            if (enemyHp <= 0) {
                enemyReaction = 4;
            }
            updateReaction(enemyChar);
        }
    }

    void updatePlayerHit() {
        if (playerAction == 10 && playerHitPending && (playerReaction != 3 || enemyAction == 8)) {
            hitEffectFrame = 0;
            updateFacing();
            if (playerFacingRight) {
                hitEffectX = getSpriteX(playerChar) + 8 - scrollX;
            } else {
                hitEffectX = getSpriteX(playerChar) - 8 - scrollX;
            }
            hitEffectY = getY(playerChar) - 18;
            playerHitPending = false;
            pushBack(playerChar);
            playerGuardCount++;
        }
        if (playerAction == 11 && enemyAction != 9) {
            if (playerHitPending && playerReaction != 3) {
                playerHitPending = false;
                showHit(enemyChar);
                addEffect(0, 0, hitEffectX + scrollX, playerBodyTop, playerFacingRight);
                showClashEffect();
            }
            if (playerHp <= 0) {
                playerReaction = 4;
            }
            updateReaction(playerChar);
        }
    }

    // When both fighters are hurt at once, the effect is placed between them
    void showClashEffect() {
        // The effect is placed at the midpoint between the fighters, 25 px above it. For example,
        // x 100 and 140 give 120 minus scrollX. Setting hitEffectCount to 0 hides the single effect
        // slot meanwhile.
        if (playerAction == 11 && enemyAction == 11) {
            hitEffectCount = 0;
            hitEffectVisible = true;
            hitEffectX = (playerBaseX < enemyBaseX ? playerBaseX : enemyBaseX) + Math.abs(playerBaseX - enemyBaseX) / 2 - scrollX;
            hitEffectY = (playerY < enemyY ? playerY : enemyY) + Math.abs(playerY - enemyY) / 2 - 25;
        }
    }

    void pushBack(byte b) {
        // When b is at a stage limit (-118 or 246) with its back to that limit, and neither
        // fighter has a super running, b cannot be pushed further. Its opponent is pushed back 8 px
        // instead.
        // Otherwise b is knocked back, unless the opponent is in reaction 3.
        if ((getBaseX(b) <= -118 && isFacingRight(b) || getBaseX(b) >= 246 && !isFacingRight(b))
                && !playerSuperActive && !enemySuperActive) {
            if (isFacingRight(opponentOf(b))) {
                shiftFighter(opponentOf(b), -8);
            } else {
                shiftFighter(opponentOf(b), 8);
            }
        } else if (getReaction(opponentOf(b)) != 3) {
            moveBaseX(b, -8, 8);
        }
    }

    void syncReaction(byte b) {
        // Only while the opponent is mid-move does b's reaction take the opponent's hit type.
        if (isMidMove(opponentOf(b))) {
            if (playerChar == b) {
                playerReaction = enemyHitType;
            } else {
                enemyReaction = playerHitType;
            }
        }
    }

    void setY(byte b, int y) {
        if (b == playerChar) {
            this.playerY = y;
        } else {
            enemyY = y;
        }
    }

    void updateReaction(byte b) {
        if (playerChar == b) {
            playerShotCount = 0;
        } else {
            enemyShotCount = 0;
        }
        switch (getReaction(b)) {
            case 0:
                if (getActionTimer(b) < 4) {
                    if (getActionTimer(b) == 0) {
                        setFrame(b, 5);
                        pushBack(b);
                        clearAttackBox(b);
                    }
                    incActionTimer(b);
                    break;
                }
                syncReaction(b);
                setAction(b, (byte) 0);
                resetOpponentHits(b);
                setFrame(b, 0);
                moveToFrame(b, 0);
                break;
            case 1:
                if (!updateAirborne(b, -16, 2)) {
                    if (getActionTimer(b) == 1) {
                        incActionTimer(b);
                    } else if (getActionTimer(b) == 2) {
                        setY(b, 115);
                        incActionTimer(b);
                    } else if (getActionTimer(b) == 3) {
                        setY(b, groundY);
                        syncReaction(b);
                        setAction(b, (byte) 0);
                        resetOpponentHits(b);
                    }
                }
                clearAttackBox(b);
                break;
            case 2:
                if (!updateAirborne(b, -12, 6)) {
                    if (getActionTimer(b) == 2) {
                        setY(b, 115);
                    } else if (getActionTimer(b) == 3) {
                        setY(b, groundY);
                        syncReaction(b);
                        setAction(b, (byte) 0);
                        resetOpponentHits(b);
                    }
                    incActionTimer(b);
                }
                clearAttackBox(b);
                break;
            case 3:
                if (playerChar == WEREWOLF && playerAction == 7 || enemyChar == WEREWOLF && enemyAction == 7) {
                    setFrame(b, 6);
                } else {
                    setFrame(b, 5);
                }
                if (b == playerChar) {
                    playerFacingRight = !enemyFacingRight;
                } else {
                    enemyFacingRight = !playerFacingRight;
                }
                if (b == playerChar) {
                    playerY = groundY;
                } else {
                    enemyY = groundY;
                }
                // A fighter recovering by reaction 3 returns to idle only while the opponent is
                // not mid-move.
                if (playerChar == b && !isMidMove(enemyChar)) {
                    playerAction = 0;
                    resetOpponentHits(b);
                }
                if (enemyChar == b && !isMidMove(playerChar)) {
                    enemyAction = 0;
                    resetOpponentHits(b);
                }
                clearAttackBox(b);
                break;
            case 4:
                if (!updateAirborne(b, -16, 6)) {
                    if (getActionTimer(b) == 2) {
                        setY(b, 111);
                    } else if (getActionTimer(b) == 3) {
                        setY(b, groundY);
                    } else if (getActionTimer(b) == 4) {
                        setY(b, 114);
                    } else if (getActionTimer(b) == 5) {
                        setY(b, groundY);
                        resetOpponentHits(b);
                    }
                    incActionTimer(b);
                }
                clearAttackBox(b);
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    byte getReaction(byte b) {
        if (playerChar == b) {
            return playerReaction;
        }
        return enemyReaction;
    }

    void setAttack(byte b, byte hitType, int damage) {
        if (playerChar == b) {
            this.playerDamage = damage;
            this.playerHitType = hitType;
        } else {
            enemyDamage = damage;
            enemyHitType = hitType;
        }
    }

    // Moves a fighter through the air; returns false once it lands
    boolean updateAirborne(byte b, int velocity, int push) {
        if (getActionTimer(b) == 0) {
            setVelocityY(b, velocity);
            addY(b, -4);
            setActionTimer(b, 1);
        }
        if (getVelocityY(b) < 0) {
            setFrame(b, 5);
        } else {
            setFrame(b, 6);
        }
        addY(b, getVelocityY(b));
        addVelocityY(b, 4);
        if (getY(b) >= groundY) {
            setY(b, groundY);
            return false;
        }
        moveBaseX(b, -push, push);
        return true;
    }

    void setAttackBox(byte b, int left, int right, int top, int bottom) {
        if (playerChar == b) {
            if (isFacingRight(b)) {
                playerAttackLeft = playerBaseX + left;
                playerAttackRight = playerBaseX + right;
            } else {
                playerAttackLeft = playerBaseX - right;
                playerAttackRight = playerBaseX - left;
            }
            playerAttackTop = playerY + top;
            playerAttackBottom = playerY + bottom;
        } else {
            if (isFacingRight(b)) {
                enemyAttackLeft = enemyBaseX + left;
                enemyAttackRight = enemyBaseX + right;
            } else {
                enemyAttackLeft = enemyBaseX - right;
                enemyAttackRight = enemyBaseX - left;
            }
            enemyAttackTop = enemyY + top;
            enemyAttackBottom = enemyY + bottom;
        }
    }

    // An anchor of -1 takes the coordinates as they are
    void setAttackBoxAt(byte b, int anchor, int left, int right, int top, int bottom) {
        if (anchor == -1) {
            if (playerChar == b) {
                if (playerFacingRight) {
                    this.playerAttackLeft = left;
                    this.playerAttackRight = right;
                } else {
                    this.playerAttackLeft = right;
                    this.playerAttackRight = left;
                }
                playerAttackTop = top;
                playerAttackBottom = bottom;
            } else {
                if (enemyFacingRight) {
                    enemyAttackLeft = left;
                    enemyAttackRight = right;
                } else {
                    enemyAttackLeft = right;
                    enemyAttackRight = left;
                }
                enemyAttackTop = top;
                enemyAttackBottom = bottom;
            }
        } else if (playerChar == b) {
            if (playerFacingRight) {
                this.playerAttackLeft = getShotValue(b, anchor, 1) + left;
                this.playerAttackRight = getShotValue(b, anchor, 1) + right;
            } else {
                this.playerAttackLeft = getShotValue(b, anchor, 1) - right;
                this.playerAttackRight = getShotValue(b, anchor, 1) - left;
            }
            playerAttackTop = getShotValue(b, anchor, 2) + top;
            playerAttackBottom = getShotValue(b, anchor, 2) + bottom;
        } else {
            if (enemyFacingRight) {
                enemyAttackLeft = getShotValue(b, anchor, 1) + left;
                enemyAttackRight = getShotValue(b, anchor, 1) + right;
            } else {
                enemyAttackLeft = getShotValue(b, anchor, 1) - right;
                enemyAttackRight = getShotValue(b, anchor, 1) - left;
            }
            enemyAttackTop = getShotValue(b, anchor, 2) + top;
            enemyAttackBottom = getShotValue(b, anchor, 2) + bottom;
        }
    }

    void clearAttackBox(byte b) {
        if (playerChar == b) {
            playerAttackLeft = -300;
            playerAttackRight = -300;
            playerAttackTop = -300;
            playerAttackBottom = -300;
        } else {
            enemyAttackLeft = 300;
            enemyAttackRight = 300;
            enemyAttackTop = 300;
            enemyAttackBottom = 300;
        }
    }

    void setBodyBox(byte b, int left, int right, int top, int bottom) {
        if (playerChar == b) {
            if (isFacingRight(b)) {
                playerBodyLeft = playerBaseX + left;
                playerBodyRight = playerBaseX + right;
            } else {
                playerBodyLeft = playerBaseX - right;
                playerBodyRight = playerBaseX - left;
            }
            playerBodyTop = playerY + top;
            playerBodyBottom = playerY + bottom;
        } else {
            if (isFacingRight(b)) {
                enemyBodyLeft = enemyBaseX + left;
                enemyBodyRight = enemyBaseX + right;
            } else {
                enemyBodyLeft = enemyBaseX - right;
                enemyBodyRight = enemyBaseX - left;
            }
            enemyBodyTop = enemyY + top;
            enemyBodyBottom = enemyY + bottom;
        }
    }

    void clearBodyBox(byte b) {
        if (playerChar == b) {
            playerBodyLeft = -300;
            playerBodyRight = -300;
            playerBodyTop = 300;
            playerBodyBottom = 300;
        } else {
            enemyBodyLeft = 300;
            enemyBodyRight = 300;
            enemyBodyTop = -300;
            enemyBodyBottom = -300;
        }
    }

    // Body box per character and frame: left, right, top, bottom
    void updateBodyBox(byte b) {
        byte[][][] bodyBoxes = {{{-10, 10, -31, -5}, {-10, 10, -31, -5}, {-3, 12, -31, -5}, {0, 14, -36, 0}, {-10, 10, -32, 0},
                {-10, 10, -24, 0}, {-22, 22, -10, 0}, new byte[0], new byte[0], new byte[0], new byte[0],
                {0, 13, -44, -5}, {-20, 0, -25, 0}, {-10, 10, -32, 0}, new byte[0], {-10, 0, -31, 0}},
                {{-10, 10, -30, -5}, {-10, 10, -30, -5}, {-10, 10, -30, -5}, {-20, 0, -30, 0}, {-10, 10, -30, 0},
                {-13, 5, -30, 0}, {-22, 22, -12, 0}, {-13, 5, -30, 0}, {-12, 12, -38, -8}, {-14, 0, -30, 0},
                new byte[0], new byte[0], new byte[0], {-15, 15, -20, 0}, {-15, 15, -15, 0}},
                {{-10, 10, -30, -5}, {-10, 10, -30, -5}, {-10, 10, -30, 0}, {0, 14, -24, 0}, {-10, 10, -34, 0},
                {-13, 10, -33, 0}, {-24, 24, -11, 0}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                {0, 15, -33, 0}, new byte[0], new byte[0], {0, 10, -30, 0}, {-20, 0, -30, 0}},
                {{-6, 9, -31, -5}, {-6, 9, -31, -5}, {-6, 9, -31, -5}, {-10, 5, -30, 0}, {-6, 8, -32, 0},
                {-12, 7, -28, 0}, {-25, 25, -8, 0}, {-9, 9, -28, -5}, {-10, 10, -30, 0}, {-10, 11, -28, 0}, new byte[0],
                {-9, 9, -28, 0}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {-20, 0, -30, 0}},
                {{-10, 10, -33, -5}, {-10, 10, -33, -5}, {-10, 10, -33, -5}, {-10, 23, -23, -5}, {-10, 10, -36, 0},
                {-5, 10, -35, 0}, {-24, 24, -14, 0}, new byte[0], {-17, 17, -22, 0}, new byte[0], {-5, 15, -25, 0},
                {-5, 10, -36, 0}, new byte[0], new byte[0], {-5, 14, -35, 0}, new byte[0], {-10, 10, -38, 0}}};
        setBodyBox(b, bodyBoxes[b][getFrame(b)][0], bodyBoxes[b][getFrame(b)][1], bodyBoxes[b][getFrame(b)][2],
                bodyBoxes[b][getFrame(b)][3]);
    }

    void setSuperActive(byte b, boolean active) {
        if (playerChar == b) {
            this.playerSuperActive = active;
        } else {
            enemySuperActive = active;
        }
    }

    boolean boxesOverlap(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
        if (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2) {
            return true;
        }
        return false;
    }

    void updateFacing() {
        if (playerAction == 0 || playerAction == 11) {
            if (playerBaseX > enemyBaseX) {
                playerFacingRight = false;
            } else {
                playerFacingRight = true;
            }
        }
        if (enemyAction == 0 || playerAction == 11) {
            if (enemyBaseX > playerBaseX) {
                enemyFacingRight = false;
            } else {
                enemyFacingRight = true;
            }
        }
    }

    void handleInput() {
        updateFacing();
        // KEY_NUM1 and KEY_NUM3 are the diagonal jumps. All moves start only from state 0, and
        // fighter id 2 never jumps.
        if (keyHeld) {
            switch (lastKey) {
                case keyRight:
                case Canvas.KEY_NUM6:
                    if (playerAction == 0) {
                        movingRight = true;
                    }
                    break;
                case keyLeft:
                case Canvas.KEY_NUM4:
                    if (playerAction == 0) {
                        movingLeft = true;
                    }
                    break;
                case keyUp:
                case Canvas.KEY_NUM2:
                    if (playerChar != MEDUSA && playerAction == 0) {
                        startPlayerJump();
                    }
                    break;
                case Canvas.KEY_NUM1:
                    if (playerChar != MEDUSA && playerAction == 0) {
                        startPlayerJump();
                        jumpingLeft = true;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (playerChar != MEDUSA && playerAction == 0) {
                        startPlayerJump();
                        jumpingRight = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    void updateTimer() {
        if (fightPhase == 1) {
            // timeTicks runs 0..10, so timeLeft drops by one every 11 calls, and only while
            // fightPhase is 1.
            if (timeTicks < 10) {
                timeTicks++;
            } else {
                timeLeft--;
                timeTicks = 0;
            }
        }
        if (timeLeft <= 0) {
            stopEnemyWalk();
            movingRight = false;
            movingLeft = false;
            timeLeft = 0;
            // At zero time the action stops and the time is clamped to 0. The time-up message and
            // round end happen only if neither fighter is mid-move (isMidMove is false for both).
            if (!isMidMove(playerChar) && !isMidMove(enemyChar)) {
                statusText = "Time's Up";
                showMessage = true;
                endRound();
            }
        }
    }

    void showHitAt(byte b, int x, int y) {
        hitEffectX = x - scrollX;
        this.hitEffectY = y;
        registerHit(b);
    }

    void showHit(byte b) {
        hitEffectX = centerX(b) - scrollX;
        hitEffectY = centerY(b);
        registerHit(b);
    }

    void registerHit(byte b) {
        addHits(b, 1);
        hitEffectVisible = true;
        setScreenFill(16711680);
        if (enemyAction == 11) {
            if (playerAction == 8 && playerChar != MUMMY) {
                enemyPower += 2;
            } else {
                enemyPower += playerDamage / 2;
            }
        }
        if (playerAction == 11) {
            if (enemyAction == 8 && enemyChar != MUMMY) {
                playerPower += 2;
            } else {
                playerPower += enemyDamage / 2;
            }
        }
    }

    void addEffect(int slot, int type, int x, int y, boolean facingRight) {
        // hitEffectCount becomes slot + 1, so writing slot 0 leaves exactly one active effect. x is
        // stored relative to the camera, which is why callers pass world coordinates.
        hitEffectCount = slot + 1;
        hitEffects[slot][0] = type;
        hitEffects[slot][1] = x - scrollX;
        hitEffects[slot][2] = y;
        if (facingRight) {
            hitEffects[slot][3] = 0;
        } else {
            hitEffects[slot][3] = 1;
        }
    }

    void showSuperFlash(int x, int y) {
        flashBurst = true;
        setScreenFill(0);
        flashStep = 0;
        flashX = x - scrollX;
        flashY = y - 15;
    }

    void showSkillFlash(int x, int y) {
        flashRing = true;
        flashStep = 0;
        flashX = x - scrollX;
        flashY = y - 15;
    }

    void updateAi() {
        if (enemyAction == 0) {
            enemyHitLanded = false;
            int roll = Math.abs(random.nextInt() % 100);
            if (playerAction == 0) {
                chooseAiAction(roll);
            } else {
                chooseAction(roll);
            }
            resetComboWindow(enemyChar);
        }
    }

    // Picks the enemy's next move from a roll of 0..99, weighted by distance and level
    void chooseAiAction(int roll) {
        if (Math.abs(playerBaseX - enemyBaseX) < 35) {
            if (enemyLevel < 1) {
                // Thresholds add up, so each branch gets the width of its own band of the 0..99
                // roll. At aiAggression 2 with no super stock: attack below 26, walk back below 52,
                // jump 2 below 65, jump 0 below 73, otherwise stop. This close band totals 12 *
                // aiAggression + 49, which reaches 100 at aiAggression 5 and leaves stop unreachable.
                if (roll < (aiThreshold = aiAggression * 4 + 18)) {
                    startEnemyAttack();
                } else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
                    walkEnemyBack();
                } else if (roll < (aiThreshold += aiAggression * 2 + 9)) {
                    startEnemyJump(2);
                } else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
                    startEnemyJump(0);
                } else {
                    stopEnemyWalk();
                }
            } else if (roll < (aiThreshold = aiAggression * 4 + 18)) {
                startEnemyAttack();
            } else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
                chooseAiSkill();
            } else {
                stopEnemyWalk();
            }
        } else if (Math.abs(playerBaseX - enemyBaseX) < 90) {
            if (enemyLevel < 1) {
                if (roll < (aiThreshold = aiAggression * 3 + 11)) {
                    startEnemyJump(1);
                } else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
                    walkEnemyBack();
                } else if (roll < (aiThreshold += aiAggression * 3 + 11)) {
                    startEnemyAttack();
                } else {
                    stopEnemyWalk();
                }
            } else if (roll < (aiThreshold = aiAggression * 5 + 25)) {
                walkEnemyForward();
            } else if (roll < (aiThreshold += aiAggression * 5 + 25)) {
                chooseAiSkill();
            } else if (roll < (aiThreshold += aiAggression + 2)) {
                startEnemyJump(2);
            } else if (roll < (aiThreshold += aiAggression + 2)) {
                walkEnemyBack();
            } else {
                stopEnemyWalk();
            }
        } else if (enemyLevel < 1) {
            if (roll < (aiThreshold = aiAggression * 4 + 18)) {
                walkEnemyForward();
            } else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
                startEnemyAttack();
            } else if (roll < (aiThreshold += aiAggression * 2 + 9)) {
                walkEnemyBack();
            } else if (roll < (aiThreshold += aiAggression * 2 + 9)) {
                startEnemyJump(1);
            } else {
                stopEnemyWalk();
            }
        } else if (roll < (aiThreshold = aiAggression * 5 + 25)) {
            walkEnemyForward();
        } else if (roll < (aiThreshold += aiAggression * 5 + 25)) {
            startEnemySkill1();
        } else if (roll < (aiThreshold += aiAggression + 2)) {
            startEnemyJump(1);
        } else {
            stopEnemyWalk();
        }
    }

	// Weighted choice of the next action: each threshold band grows with aiAggression.
	void chooseAction(int roll) {
		if (isMidMove(playerChar)) {
			if (playerSuperActive) {
				if (roll < (aiThreshold = aiAggression * 4 + 18)) {
					if (enemyChar != MEDUSA) {
						startEnemyJump(0);
					} else {
						walkEnemyBack();
					}
				} else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
					if (enemyChar != MEDUSA) {
						startEnemyJump(1);
					} else {
						walkEnemyBack();
					}
				} else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
					walkEnemyBack();
				} else if (roll < (aiThreshold += aiAggression + 2)) {
					walkEnemyForward();
				} else {
					stopEnemyWalk();
				}
			} else if (enemyReaction == 3) {
				if (roll < (aiThreshold = aiAggression * 4 + 18)) {
					startEnemyAttack();
				} else if (roll < (aiThreshold += aiAggression * 3 + 11)) {
					walkEnemyBack();
				} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
					startEnemyJump(1);
				} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
					startEnemyJump(2);
				} else if (roll < (aiThreshold += aiAggression + 2)) {
					chooseAiSkill();
				} else {
					stopEnemyWalk();
				}
			} else if (roll < (aiThreshold = aiAggression * 5 + 30)) {
				walkEnemyBack();
			} else if (roll < (aiThreshold += aiAggression + 2)) {
				startEnemyJump(1);
			} else if (roll < (aiThreshold += aiAggression + 2)) {
				startEnemyJump(0);
			} else if (roll < (aiThreshold += aiAggression + 2)) {
				startEnemyJump(2);
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				startEnemyAttack();
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				chooseAiSkill();
			} else {
				stopEnemyWalk();
			}
		} else if ((playerFacingRight && movingLeft)
				|| (!playerFacingRight && movingRight && Math.abs(playerBaseX
						- enemyBaseX) < 35)) {
			if (roll < (aiThreshold = aiAggression * 6 + 32)) {
				if (enemyLevel > 2) {
					if (enemyChar == VAMPIRE || enemyChar == MEDUSA) {
						startEnemySkill2();
					} else if (enemyChar != MAD_SCIENTIST) {
						startEnemySkill3();
					}
				} else {
					walkEnemyBack();
				}
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				walkEnemyForward();
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				walkEnemyBack();
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				startEnemyAttack();
			} else {
				stopEnemyWalk();
			}
		} else if (roll < (aiThreshold = aiAggression * 3 + 11)) {
			startEnemyAttack();
		} else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
			chooseAiSkill();
		} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
			walkEnemyBack();
		} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
			walkEnemyForward();
		} else if (roll < (aiThreshold += aiAggression + 2)) {
			startEnemyJump(1);
		} else if (roll < (aiThreshold += aiAggression + 2)) {
			startEnemyJump(2);
		} else if (roll < (aiThreshold += aiAggression + 2)) {
			startEnemyJump(0);
		} else {
			stopEnemyWalk();
		}
	}

	void startEnemyAttack() {
		enemyTimer = 0;
		enemyPower++;
		// Only combo steps 0, 1 and 2 pick an attack. Any other value leaves enemyAction
		// unchanged, although the timer is still reset and the power still rises.
		switch (enemyCombo) {
		case 0:
			enemyAction = 2;
			break;
		case 1:
			enemyAction = 3;
			break;
		case 2:
			enemyAction = 4;
			break;
		}
	}

	void chooseAiSkill() {
		int roll = Math.abs(random.nextInt() % 100);
		// startEnemySuper also needs enemyLevel > 2 and enemyHp < 30. This branch can therefore end
		// with no state changed.
		if (enemyHp <= 30 && enemyLevel >= 2) {
			startEnemySuper();
		} else if (enemyLevel >= 2) {
			if (roll < 33) {
				startEnemySkill3();
			} else if (roll < 66) {
				startEnemySkill2();
			} else {
				startEnemySkill1();
			}
		} else if (enemyLevel == 2) {
			if (roll < 50) {
				startEnemySkill2();
			} else {
				startEnemySkill1();
			}
		} else {
			startEnemySkill1();
		}
	}

	void startEnemySkill1() {
		if (enemyLevel > 0) {
			enemyAction = 5;
			enemyPower -= 10;
			enemyTimer = 0;
		}
	}

	void startEnemySkill2() {
		if (enemyLevel > 1) {
			enemyAction = 6;
			enemyPower -= 20;
			enemyTimer = 0;
		}
	}

	void startEnemySkill3() {
		if (enemyLevel > 1) {
			enemyAction = 7;
			enemyPower -= 20;
			enemyTimer = 0;
		}
	}

	void startEnemySuper() {
		if (enemyLevel > 2 && enemyHp < 30) {
			enemyAction = 8;
			enemyPower -= 30;
			enemyTimer = 0;
		}
	}

	void walkEnemyForward() {
		if (enemyFacingRight) {
			enemyMovingRight = true;
		} else {
			enemyMovingLeft = true;
		}
	}

	/**
	 * When enemyFacingRight is set, the two flags swap roles. walkEnemyBack and walkEnemyForward always
	 * set opposite flags.
	 */
	void walkEnemyBack() {
		if (enemyFacingRight) {
			enemyMovingLeft = true;
		} else {
			enemyMovingRight = true;
		}
	}

	void stopEnemyWalk() {
		enemyMovingLeft = false;
		enemyMovingRight = false;
	}

	void startEnemyJump(int side) {
		enemyAction = 1;
		enemyTimer = 0;
		enemyVelocityY = 16;
		enemyHitLanded = false;
		// Side 0 only restarts the move and sets no flag. Sides 1 and 2 set opposite flags,
		// swapped by enemyFacingRight in the same way as the guard setters.
		switch (side) {
		case 0:
			break;
		case 1:
			if (enemyFacingRight) {
				enemyJumpingRight = true;
			} else {
				enemyJumpingLeft = true;
			}
			break;
		case 2:
			if (enemyFacingRight) {
				enemyJumpingLeft = true;
			} else {
				enemyJumpingRight = true;
			}
			break;
		}
	}

	/**
	 * For the active player this reads playerAction and playerTimer, and for the other side
	 * enemyAction and enemyTimer. The same rules apply to both.
	 */
	boolean isMidMove(byte who) {
		if (playerChar == who) {
			// && binds tighter than ||, so the playerTimer < 5 test applies only to playerAction 1.
			// Action 1 counts as a move only after its first five frames, while 0, 10, 11 and 13
			// never count.
			if (playerAction == 0 || playerAction == 11 || playerAction == 10
					|| playerAction == 13 || playerAction == 1 && playerTimer < 5) {
				return false;
			}
		} else if (enemyAction == 0 || enemyAction == 11 || enemyAction == 10
				|| enemyAction == 13 || enemyAction == 1 && enemyTimer < 5) {
			return false;
		}
		return true;
	}

	void applyDamage(byte who, int amount) {
		if (gameMode != 1) {
			if (playerChar == who && enemyAction == 11) {
				enemyHp -= amount;
			}
			if (enemyChar == who && playerAction == 11) {
				playerHp -= amount;
			}
		}
	}

	void updatePlayerAction() {
		playerSpriteXHeld = false;
		// An idle side walking away from an opponent that is mid-move is promoted to state 10,
		// the guard. The next check drops it back to idle as soon as the opponent is no longer
		// mid-move. Both run before dispatch, so the switch never runs state 10 otherwise.
		if ((playerFacingRight && movingLeft || !playerFacingRight && movingRight)
				&& isMidMove(enemyChar) && playerAction == 0) {
			playerAction = 10;
		}
		if (playerAction == 10 && !isMidMove(enemyChar)) {
			playerAction = 0;
		}
		switch (playerAction) {
		case 0:
			performIdle(playerChar);
			break;
		case 1:
			performJump(playerChar);
			break;
		case 2:
			performAttack1(playerChar);
			break;
		case 3:
			performAttack2(playerChar);
			break;
		case 4:
			performAttack3(playerChar);
			break;
		case 5:
			performSkill1(playerChar);
			break;
		case 6:
			performSkill2(playerChar);
			break;
		case 7:
			performSkill3(playerChar);
			break;
		case 8:
			performSuper(playerChar);
			break;
		case 9:
			// A negative playerTimer works as a countdown. It climbs by one per update, and
			// drawing starts only once it reaches zero.
			if (playerTimer >= 0) {
				performFinisher(playerChar);
			} else {
				playerTimer++;
			}
			break;
		case 10:
			performGuard(playerChar);
			break;
		case 11:
			playerShotCount = 0;
			break;
		}
		if (isMidMove(playerChar)) {
			enemyOnTop = false;
		}
		// playerCombo, set by setComboStep, survives only while playerComboWindow is below 4. resetComboWindow
		// restarts that window.
		if (playerComboWindow < 4) {
			playerComboWindow++;
		} else {
			playerCombo = 0;
		}
		updateBodyBox(playerChar);
		if (!playerSpriteXHeld) {
			playerSpriteX = playerBaseX;
		}
		// The cap keeps playerLevel within 0..5, provided the meter is not negative.
		if (playerPower > 50) {
			playerPower = 50;
		}
		playerLevel = playerPower / 10;
		// playerPowerTicks counts 0..30, and the next update resets it and adds one to the meter. That
		// is one point per 31 updates while fightPhase is 1.
		if (fightPhase == 1) {
			if (playerPowerTicks < 30) {
				playerPowerTicks++;
			} else {
				playerPowerTicks = 0;
				playerPower++;
			}
		}
	}

	void updateEnemyAction() {
		enemySpriteXHeld = false;
		if ((enemyFacingRight && enemyMovingLeft || !enemyFacingRight && enemyMovingRight)
				&& isMidMove(playerChar) && enemyAction == 0) {
			enemyAction = 10;
		}
		if (enemyAction == 10 && !isMidMove(playerChar)) {
			enemyAction = 0;
		}
		switch (enemyAction) {
		case 0:
			setShotCount(enemyChar, 0);
			performIdle(enemyChar);
			break;
		case 1:
			performJump(enemyChar);
			break;
		case 2:
			performAttack1(enemyChar);
			break;
		case 3:
			performAttack2(enemyChar);
			break;
		case 4:
			performAttack3(enemyChar);
			break;
		case 5:
			performSkill1(enemyChar);
			break;
		case 6:
			performSkill2(enemyChar);
			break;
		case 7:
			performSkill3(enemyChar);
			break;
		case 8:
			performSuper(enemyChar);
			break;
		case 9:
			if (enemyTimer >= 0) {
				performFinisher(enemyChar);
			} else {
				enemyTimer++;
			}
			break;
		case 10:
			performGuard(enemyChar);
			break;
		case 11:
			enemyShotCount = 0;
			break;
		}
		if (isMidMove(enemyChar)) {
			enemyOnTop = true;
		}
		if (enemyComboWindow < 4) {
			enemyComboWindow++;
		} else {
			enemyCombo = 0;
		}
		updateBodyBox(enemyChar);
		if (!enemySpriteXHeld) {
			enemySpriteX = enemyBaseX;
		}
		if (enemyPower > 50) {
			enemyPower = 50;
		}
		// enemyPower is capped at 50 just above, so enemyLevel stays at most 5. The start methods
		// charge 10, 20 or 30 and are gated on enemyLevel 1, 2 or 3, so each cost fits within the
		// power that enemyLevel was last computed from.
		enemyLevel = enemyPower / 10;
		if (fightPhase == 1) {
			if (enemyPowerTicks < 30) {
				enemyPowerTicks++;
			} else {
				enemyPowerTicks = 0;
				enemyPower++;
			}
		}
	}

	void startPlayerJump() {
		playerAction = 1;
		playerHitLanded = false;
		playerTimer = 0;
		playerVelocityY = 16;
	}

	boolean isMovingLeft(byte who) {
		if (playerChar == who) {
			return movingLeft;
		}
		return enemyMovingLeft;
	}

	boolean isMovingRight(byte who) {
		if (playerChar == who) {
			return movingRight;
		}
		return enemyMovingRight;
	}

	void putOnGround(byte who) {
		if (playerChar == who) {
			// Both sides stand on the same ground line.
			playerY = groundY;
		} else {
			enemyY = groundY;
		}
	}

	void moveToFrame(byte who, int frame) {
		setSpriteX(who, walkFrameOffsets[who][frame][0],
				walkFrameOffsets[who][frame][1]);
		holdSpriteX(who);
	}

	void resetOpponentHits(byte who) {
		if (who == playerChar) {
			enemyHits = 0;
		} else {
			playerHits = 0;
		}
	}

	void performIdle(byte who) {
		updateFacing();
		setShotCount(who, 0);
		clearAttackBox(who);
		clearHitLanded(who);
		resetOpponentHits(who);
		switch (who) {
		case 0:
			// Moving left moves the fighter by -4 and moving right by +4. Each branch alternates the
			// walk phase between two values. Fighter 2 cycles through three phases, and its
			// direction depends on the flag that is set.
			if (isMovingLeft((byte) 0) || isMovingRight((byte) 0)) {
				if (isMovingLeft((byte) 0)) {
					addBaseX((byte) 0, -4);
				} else if (isMovingRight((byte) 0)) {
					addBaseX((byte) 0, 4);
				}
				if (getFrame((byte) 0) == 0) {
					setFrame((byte) 0, 1);
				} else {
					setFrame((byte) 0, 0);
				}
			} else if (animCounter == 0) {
				if (getFrame((byte) 0) == 0) {
					setFrame((byte) 0, 1);
				} else {
					setFrame((byte) 0, 0);
				}
			}
			break;
		case 1:
			if (isMovingLeft((byte) 1)) {
				addBaseX((byte) 1, -4);
				if (getFrame((byte) 1) == 0) {
					setFrame((byte) 1, 2);
				} else {
					setFrame((byte) 1, 0);
				}
			} else if (isMovingRight((byte) 1)) {
				addBaseX((byte) 1, 4);
				if (getFrame((byte) 1) == 0) {
					setFrame((byte) 1, 2);
				} else {
					setFrame((byte) 1, 0);
				}
			} else if (animCounter == 0) {
				if (getFrame((byte) 1) == 0) {
					setFrame((byte) 1, 1);
				} else {
					setFrame((byte) 1, 0);
				}
			}
			break;
		case 2:
			if (isMovingLeft((byte) 2)) {
				addBaseX((byte) 2, -4);
				if (getFrame((byte) 2) == 0) {
					setFrame((byte) 2, 2);
				} else if (getFrame((byte) 2) == 2) {
					setFrame((byte) 2, 1);
				} else {
					setFrame((byte) 2, 0);
				}
			} else if (isMovingRight((byte) 2)) {
				addBaseX((byte) 2, 4);
				if (getFrame((byte) 2) == 0) {
					setFrame((byte) 2, 1);
				} else if (getFrame((byte) 2) == 1) {
					setFrame((byte) 2, 2);
				} else {
					setFrame((byte) 2, 0);
				}
			} else if (animCounter == 0) {
				if (getFrame((byte) 2) == 0) {
					setFrame((byte) 2, 1);
				} else {
					setFrame((byte) 2, 0);
				}
			}
			break;
		case 3:
			if (isMovingLeft((byte) 3)) {
				addBaseX((byte) 3, -4);
				if (getFrame((byte) 3) == 0) {
					setFrame((byte) 3, 2);
				} else {
					setFrame((byte) 3, 0);
				}
			} else if (isMovingRight((byte) 3)) {
				addBaseX((byte) 3, 4);
				if (getFrame((byte) 3) == 0) {
					setFrame((byte) 3, 2);
				} else {
					setFrame((byte) 3, 0);
				}
			} else if (animCounter == 0) {
				if (getFrame((byte) 3) == 0) {
					setFrame((byte) 3, 1);
				} else {
					setFrame((byte) 3, 0);
				}
			}
			break;
		case 4:
			if (isMovingLeft((byte) 4)) {
				addBaseX((byte) 4, -4);
				if (getFrame((byte) 4) == 0) {
					setFrame((byte) 4, 2);
				} else {
					setFrame((byte) 4, 0);
				}
			} else if (isMovingRight((byte) 4)) {
				addBaseX((byte) 4, 4);
				if (getFrame((byte) 4) == 0) {
					setFrame((byte) 4, 2);
				} else {
					setFrame((byte) 4, 0);
				}
			} else if (animCounter == 0) {
				if (getFrame((byte) 4) == 0) {
					setFrame((byte) 4, 1);
				} else {
					setFrame((byte) 4, 0);
				}
			}
			break;
		}
		// moveToFrame indexes walkFrameOffsets[who] by the phase. Phases 0..2 therefore need entries
		// with at least two values each.
		if (getFrame(who) < 3) {
			moveToFrame(who, getFrame(who));
		}
		putOnGround(who);
	}

	void applyJumpDrift(byte who, int amount) {
		if (playerChar == who) {
			if (jumpingLeft) {
				addBaseX(who, -amount);
			}
			if (jumpingRight) {
				addBaseX(who, amount);
			}
		} else {
			if (enemyJumpingLeft) {
				addBaseX(who, -amount);
			}
			if (enemyJumpingRight) {
				addBaseX(who, amount);
			}
		}
	}

	void clearJumpDrift(byte who) {
		if (playerChar == who) {
			jumpingLeft = false;
			jumpingRight = false;
		} else {
			enemyJumpingLeft = false;
			enemyJumpingRight = false;
		}
	}

	boolean hasHitLanded(byte who) {
		updateFacing();
		if (playerChar == who) {
			return playerHitLanded;
		}
		return enemyHitLanded;
	}

	void clearHitLanded(byte who) {
		if (playerChar == who) {
			playerHitLanded = false;
		} else {
			enemyHitLanded = false;
		}
	}

	void addPower(byte who, int amount) {
		if (playerChar == who) {
			playerPower += amount;
		} else {
			enemyPower += amount;
		}
	}

	/**
	 * The offset is added when isFacingRight is true and subtracted otherwise. One offset therefore
	 * serves both facings.
	 */
	int baseXAhead(byte who, int offset) {
		return isFacingRight(who) ? getBaseX(who) + offset : getBaseX(who) - offset;
	}

	int spriteXAhead(byte who, int offset) {
		return isFacingRight(who) ? getSpriteX(who) + offset : getSpriteX(who) - offset;
	}

	void performJump(byte who) {
		if (getActionTimer(who) == 5) {
			addPower(who, 3);
		}
		switch (who) {
		case 0:
			applyJumpDrift((byte) 0, 7);
			setAttackFrames((byte) 0, 0, 11, 6, 0, 18, -28, 0);
			break;
		case 1:
			applyJumpDrift((byte) 1, 7);
			setAttackFrames((byte) 1, 2, 8, 8, -3, 18, -25, 0);
			break;
		case 2:
			setAction((byte) 2, (byte) 0);
			break;
		case 3:
			applyJumpDrift((byte) 3, 7);
			if (getActionTimer((byte) 3) < 9) {
				addY((byte) 3, -getVelocityY((byte) 3));
				addVelocityY((byte) 3, -4);
				incActionTimer((byte) 3);
				if (getActionTimer((byte) 3) < 5) {
					setFrame((byte) 3, 2);
				} else {
					setFrame((byte) 3, 7);
					setAttack((byte) 3, (byte) 0, 6);
					if (getActionTimer((byte) 3) % 2 == 0) {
						addShot((byte) 3, 0, 14, baseXAhead((byte) 3, 15),
								getYPlus((byte) 3, 5));
						setAttackBoxAt((byte) 3, 0, -8, 8, -9, 9);
					} else {
						addShot((byte) 3, 0, 16, baseXAhead((byte) 3, 18),
								getYPlus((byte) 3, -10));
						setAttackBoxAt((byte) 3, 0, -10, 10, -9, 9);
					}
				}
			} else {
				endMove((byte) 3);
				clearJumpDrift((byte) 3);
			}
			break;
		case 4:
			applyJumpDrift((byte) 4, 7);
			setAttackFrames((byte) 4, 2, 3, 8, -5, 22, -23, 0);
			break;
		}
	}

	void setAttackFrames(byte who, int early, int late, int damage, int left,
			int right, int top, int bottom) {
		if (getActionTimer(who) < 9) {
			addY(who, -getVelocityY(who));
			addVelocityY(who, -4);
			incActionTimer(who);
			// The test comes after incActionTimer, so it sees the advanced timer. The early phase holds
			// until the timer reaches 5, and the hitbox appears only in the late phase.
			if (getActionTimer(who) < 5) {
				setFrame(who, early);
			} else {
				setFrame(who, late);
				setAttack(who, (byte) 0, damage);
				setAttackBox(who, left, right, top, bottom);
			}
		} else {
			endMove(who);
			clearJumpDrift(who);
		}
	}

	int centerX(byte who) {
		int lo;
		int hi;
		if (playerChar == who) {
			if (playerFacingRight) {
				lo = playerAttackLeft > enemyBodyLeft ? playerAttackLeft : enemyBodyLeft;
				hi = playerAttackRight < enemyBodyRight ? playerAttackRight : enemyBodyRight;
			} else {
				lo = enemyBodyLeft > playerAttackLeft ? enemyBodyLeft : playerAttackLeft;
				hi = enemyBodyRight < playerAttackRight ? enemyBodyRight : playerAttackRight;
			}
		} else if (enemyFacingRight) {
			lo = enemyAttackLeft > playerBodyLeft ? enemyAttackLeft : playerBodyLeft;
			hi = enemyAttackRight < playerBodyRight ? enemyAttackRight : playerBodyRight;
		} else {
			lo = playerBodyLeft > enemyAttackLeft ? playerBodyLeft : enemyAttackLeft;
			hi = playerBodyRight < enemyAttackRight ? playerBodyRight : enemyAttackRight;
		}
		return lo + (hi - lo) / 2;
	}

	int centerY(byte who) {
		int lo;
		int hi;
		if (playerChar == who) {
			lo = enemyBodyTop > playerAttackTop ? enemyBodyTop : playerAttackTop;
			hi = playerAttackBottom < enemyBodyBottom ? playerAttackBottom : enemyBodyBottom;
		} else {
			lo = playerBodyTop > enemyAttackTop ? playerBodyTop : enemyAttackTop;
			hi = enemyAttackBottom < playerBodyBottom ? enemyAttackBottom : playerBodyBottom;
		}
		return lo + (hi - lo) / 2;
	}

	int behindOpponent(byte who, int offset) {
		if (playerChar == who) {
			if (enemyFacingRight) {
				return enemyBaseX - offset;
			}
			return enemyBaseX + offset;
		}
		if (playerFacingRight) {
			return playerBaseX - offset;
		}
		return playerBaseX + offset;
	}

	int leftHitEdge(byte who) {
		if (playerChar == who) {
			return enemyBodyTop;
		}
		return playerBodyTop;
	}

	/**
	 * The player's combo step goes to playerCombo, and the other side's goes to enemyCombo.
	 * startEnemyAttack later reads enemyCombo.
	 */
	void setComboStep(byte who, int step) {
		if (playerChar == who) {
			playerCombo = step;
		} else {
			enemyCombo = step;
		}
	}

	void resetComboWindow(byte who) {
		if (playerChar == who) {
			playerComboWindow = 0;
		} else {
			enemyComboWindow = 0;
		}
	}

	void endMove(byte who) {
		setShotCount(who, 0);
		clearHitLanded(who);
		clearAttackBox(who);
		setFrame(who, 1);
		setAction(who, (byte) 0);
	}

	void performAttack1(byte who) {
		if (getActionTimer(who) == 0) {
			addPower(who, 1);
		}
		switch (who) {
		case 0:
			setAttackTiming((byte) 0, 13, 13, 2, 13, 28, -30, -18, 0, 1);
			break;
		case 1:
			setAttackTiming((byte) 1, 3, 9, 4, 9, 29, -35, -15, 0, 1);
			break;
		case 2:
			setAttackTiming((byte) 2, 15, 11, 2, 5, 32, -30, -15, 0, 1);
			break;
		case 3:
			setAttackTiming((byte) 3, 3, 7, 2, 17, 32, -32, -16, 0, 1);
			break;
		case 4:
			setAttackTiming((byte) 4, 10, 11, 4, 10, 34, -25, -10, 0, 1);
			break;
		}
	}

	void setAttackTiming(byte who, int frame, int offX, int damage, int left,
			int right, int top, int bottom, int travel, int comboStep) {
		if (getActionTimer(who) < 2) {
			// Frame, sprite x, damage and hitbox are set up only on the first update. The
			// landed-hit test runs on both updates under 2.
			if (getActionTimer(who) == 0) {
				setFrame(who, frame);
				setSpriteX(who, offX, -offX);
				setAttack(who, (byte) 0, damage);
				setAttackBox(who, left, right, top, bottom);
			}
			if (hasHitLanded(who)) {
				setComboStep(who, comboStep);
				restartComboWindow(who);
			}
			holdSpriteX(who);
			incActionTimer(who);
		} else {
			moveBaseX(who, travel, -travel);
			endMove(who);
		}
	}

	void performAttack2(byte who) {
		if (getActionTimer(who) == 0) {
			addPower(who, 2);
		}
		switch (who) {
		case 0:
			// Unlike setAttackTiming, this sets up sprite x, shot, damage and hitbox on every
			// update while the timer is under 2. It also always steps by 6 when it ends.
			if (getActionTimer((byte) 0) < 2) {
				setSpriteX((byte) 0, 16, -16);
				addVampireShot();
				setAttack((byte) 0, (byte) 0, 4);
				setAttackBox((byte) 0, -7, 42, -30, -15);
				if (hasHitLanded((byte) 0)) {
					setComboStep((byte) 0, 2);
					restartComboWindow((byte) 0);
				}
				holdSpriteX((byte) 0);
				incActionTimer((byte) 0);
			} else {
				moveBaseX((byte) 0, 6, -6);
				endMove((byte) 0);
			}
			break;
		case 1:
			setAttackTiming((byte) 1, 9, 16, 4, 20, 40, -30, -15, 6, 2);
			break;
		case 2:
			setAttackTiming((byte) 2, 16, 13, 4, 21, 45, -30, -15, 6, 2);
			break;
		case 3:
			setAttackTiming((byte) 3, 17, 13, 4, 23, 38, -30, -15, 6, 2);
			break;
		case 4:
			setAttackTiming((byte) 4, 10, 18, 6, 23, 41, -25, -10, 6, 2);
			break;
		}
	}

	void addVampireShot() {
		addShot((byte) 0, 0, 8, spriteXAhead((byte) 0, 19),
				getYPlus((byte) 0, -33));
		setFrame((byte) 0, 15);
	}

/**
 * Each of performAttack3, performSkill1, performSkill2 and performSkill3 plays one frame of a timed
 * sequence for the given fighter. It reads that fighter's timer, acts on the frames that matter,
 * then either advances the timer or ends the sequence with endMove. Calling the same method on
 * successive frames walks the whole sequence.
 */
    	void performAttack3(byte who){
    		
    		
    		
    		// This runs on frame 0 for every fighter, before the fighter's own code.
    		if(getActionTimer(who)==0)
    			addPower(who, 5);

    		switch(who)
    		{
    			
    			
               case VAMPIRE:
            	   // Frames 0 to 3 run the sequence, and endMove runs once the timer reaches 4.
            	   if(getActionTimer(VAMPIRE)<4)
            	   {	
            		   
            		   if(getActionTimer(VAMPIRE)==0){
            			   setFrame(VAMPIRE,4);
            			   
            		   }else if(getActionTimer(VAMPIRE) == 2)
            		   {
            			   setAttack(VAMPIRE,(byte) 1,6);
            			   
            			   
            			   setFrame(VAMPIRE,15);
                           moveBaseX(VAMPIRE,20, -20);
            			   
            			   addShot(VAMPIRE,0, 8,spriteXAhead(VAMPIRE,40), getYPlus(VAMPIRE,-33));

            			   setAttackBox(VAMPIRE,-7, 26, -30,-15);
        				    // Once the hit has landed, the combo step is cleared and this side's
        				    // combo window restarts.
        				    if(hasHitLanded(VAMPIRE)){
        				      setComboStep(VAMPIRE,0);
                              restartComboWindow(VAMPIRE);
                           }
            		   }
            		  incActionTimer(VAMPIRE);
            	   }
            	   else
            		   endMove(VAMPIRE);
            	   break;
            	   
            	
               case WEREWOLF:
            	  

            	   if(getActionTimer(WEREWOLF)<4)
            	   {
            		   if(getActionTimer(WEREWOLF)==0)
            		   {
            			   setFrame(WEREWOLF,4);
            			   setSpriteX(WEREWOLF,-3, 3);
            		   }
            		   
            		   // holdSpriteX runs only on frames 0 and 1 here, while MAD_SCIENTIST calls it on
            		   // every frame.
            		   if(getActionTimer(WEREWOLF) < 2)
            		   {
            			   holdSpriteX(WEREWOLF);
            		   }
            		   else if(getActionTimer(WEREWOLF) == 2)
            		   {
            			   setAttack(WEREWOLF,(byte) 1,6);
            			   setFrame(WEREWOLF,7);
                           
                           
                           moveBaseX(WEREWOLF,25, -25);

            			   setAttackBox(WEREWOLF,   -15,18,
            					              -30, 0);
            			   if(hasHitLanded(WEREWOLF)){
            			      
            				  
            				 setComboStep(WEREWOLF,0);
                             restartComboWindow(WEREWOLF);

            			   } 
            		   }
            		   incActionTimer(WEREWOLF);
            	   }
            	   else
            		   endMove(WEREWOLF);
            	   break;
            	
               case MEDUSA:


            	   if(getActionTimer(MEDUSA)<4)
            	   {
            		   if(getActionTimer(MEDUSA)==0)
            		   {
            			   setFrame(MEDUSA,5);
            			   setSpriteX(MEDUSA,-3, 4);
            		   }
            		   if(getActionTimer(MEDUSA)<2)
            		   {
            			   holdSpriteX(MEDUSA);
                       }
            		   else if(getActionTimer(MEDUSA) == 2){
            			   setAttack(MEDUSA,(byte) 1,6);
            				
            			   // MEDUSA uses baseXAhead for its slot x, where VAMPIRE and MUMMY
            			   // use spriteXAhead.
            			   addMedusaShot();
            			  
            			   setAttackBoxAt(MEDUSA,0, -16, 16, -8, 8);
            			   
            			   if(hasHitLanded(MEDUSA)){
            				   
                               setComboStep(MEDUSA, 0);
                              
                               restartComboWindow(MEDUSA);

            			   }
            		   }
            			   incActionTimer(MEDUSA);
            	   }
            	   else
            		   endMove(MEDUSA);
            	   break;
            	   
               case MUMMY:


            	   if(getActionTimer(MUMMY)<4)
            	   {
            		   if(getActionTimer(MUMMY)==0)
            		   {
            			   setFrame(MUMMY,9);
            			   setSpriteX(MUMMY,3,-3);
            		   }
            		    if(getActionTimer(MUMMY)<2)
            		   {
            			   holdSpriteX(MUMMY);
                       }
            		   else if(getActionTimer(MUMMY)==2)
            		   {
            			   setAttack(MUMMY,(byte) 1,8);
            			   setFrame(MUMMY,8);
            			   addShot(MUMMY,   
            			            0,13, spriteXAhead(MUMMY,25), getYPlus(MUMMY,-19));
                           setAttackBoxAt(MUMMY, 0, -20, 20, -14, 14);
            			   if(hasHitLanded(MUMMY)){
            				    
            				    setComboStep(MUMMY, 0);
            				    restartComboWindow(MUMMY);

            			   }
            		   }
            			   incActionTimer(MUMMY);
            	   }
            	   else
            		   endMove(MUMMY);
            	   break;
            	   
               case MAD_SCIENTIST:
            	   if(getActionTimer(MAD_SCIENTIST)<4)
            	   {
            		   if(getActionTimer(MAD_SCIENTIST)==0)
            		   {
            			   setFrame(MAD_SCIENTIST,11);
            			   setSpriteX(MAD_SCIENTIST,-5,5);
            		   }
            		   else if(getActionTimer(MAD_SCIENTIST)==2){
            			   setAttack(MAD_SCIENTIST,(byte) 1,8);
            			   addMadScientistShot();
            		   }
            			   holdSpriteX(MAD_SCIENTIST);
            			   incActionTimer(MAD_SCIENTIST);
            	   }
            	   else
            		   endMove(MAD_SCIENTIST);
            	   break;
    		}
    	}

    	
    	
    	/**
    	 * playerComboWindow belongs to the active player and enemyComboWindow to the other side.
    	 */
    	void restartComboWindow(byte who){
            if(playerChar == who)
                playerComboWindow = 0;
            else
                enemyComboWindow = 0;
        }

    	void addMedusaShot(){
    		 setFrame(MEDUSA,3);
			  moveBaseX(MEDUSA,15, -15);
			  
			  addShot(MEDUSA,   0, 13, baseXAhead(MEDUSA,26),
			    		                      getYPlus(MEDUSA,-26));
    	}
    	void addMadScientistShot(){
    		addShot(MAD_SCIENTIST,0,15, spriteXAhead(MAD_SCIENTIST,43), getYPlus(MAD_SCIENTIST,-15));
    		setFrame(MAD_SCIENTIST, 8);
			setSpriteX(MAD_SCIENTIST,20,-20);
			setAttackBoxAt(MAD_SCIENTIST,0, -37, 17, -20, 20);
    	}
    	void resetPosition(){
    		 setShotCount(MAD_SCIENTIST,0);
			 setFrame(MAD_SCIENTIST,1);
			 moveBaseX(MAD_SCIENTIST,15, -15);
    	}
    	
    	
    	void performSkill1(byte who){
    		
            // showSkillFlash runs once on frame 0 from the sprite x and y, before the switch.
            // performSkill2 and performSkill3 do the same.
            if(getActionTimer(who)==0){
            	showSkillFlash(getSpriteX(who), getY(who));
            }
			
            
    		switch (who){
    		  
    		   
    		       case VAMPIRE:
    				  
    				  if(getActionTimer(VAMPIRE)<10){
    					 if(getActionTimer(VAMPIRE)==0){
    						 setAttack(VAMPIRE,(byte) 0,8);
    						 
    						 
    						 setSuperActive(VAMPIRE,true);
    						 setShotCount(VAMPIRE,1);
                             setFrame(VAMPIRE,3);
    						
                             setShotValue(VAMPIRE, 0 , 2 ,getYPlus(VAMPIRE,-23));
                             setShotValue(VAMPIRE, 0 , 1 ,baseXAhead(VAMPIRE,20));

    					 }else
    						 applyDirectional(VAMPIRE,0, 1, 9);
    					 
    					 if(getActionTimer(VAMPIRE)%2==0){
                          setShotValue(VAMPIRE, 0 , 0, 9);
                          addToShotValue(VAMPIRE, 0, 2, -4);
    					 }else{
    						
                             setShotValue(VAMPIRE, 0 , 0,   10);
                             addToShotValue(VAMPIRE, 0, 2, 4);
    					 }
    				
                         
                        setAttackBoxAt(VAMPIRE,0, -4, 4, -6, 6);

                              if(hasHitLanded(VAMPIRE)){
                               setShotCount(VAMPIRE,0);
                                 clearAttackBox(VAMPIRE);
                                    setActionTimer(VAMPIRE,13);
    					         }

    					 incActionTimer(VAMPIRE);
    					 
    				  }else{
                            setSuperActive(VAMPIRE,false);
    				    	endMove(VAMPIRE);
    				    }
    				  
    				 break;
    				 
    		       case WEREWOLF:
    				
    				  if(getActionTimer(WEREWOLF)<7){
    					 if(getActionTimer(WEREWOLF)==0){
    						 
    						
    						
    						 setAttack(WEREWOLF,(byte) 0,9);
    						 setSuperActive(WEREWOLF,true);
    						 setShotCount(WEREWOLF,1);
    						 setFrame(WEREWOLF,4);
							 setSpriteX(WEREWOLF,-3,3);
							 
                        
                        
                        
                        

                        setShotValue(WEREWOLF, 0, 2, getYPlus(WEREWOLF,-8));
                        setShotValue(WEREWOLF, 0,1, baseXAhead(WEREWOLF,30));

                    
                    
    					 }else
    						 applyDirectional(WEREWOLF,0, 1, 12);


    					 if(getActionTimer(WEREWOLF)%2==0){
    			
                          setShotValue(WEREWOLF, 0 , 0, 10);
    					 }else{
    						
                             setShotValue(WEREWOLF, 0 , 0, 15);
    					 }
    					

                        setAttackBoxAt(WEREWOLF,0, -20, 20, -9, 9);
                        
                        // Unlike the frames-0-and-1 rule in performAttack3, holdSpriteX runs on every frame
                        // here.
                        holdSpriteX(WEREWOLF);
                        

                              if(hasHitLanded(WEREWOLF)){
                               
                                 clearAttackBox(WEREWOLF);
    					         }
                           

                       incActionTimer(WEREWOLF);
    				  }
					else  
						endMove(WEREWOLF);
    				
    				 
    				 break;
    				 
    				 
    		       case MEDUSA:
    				  if(getActionTimer(MEDUSA)<7){
    					 if(getActionTimer(MEDUSA)<3){
    						if(getActionTimer(MEDUSA)==0){
        						 setAttack(MEDUSA,(byte) 2,13);

        						 setFrame(MEDUSA,5);
        						 setSpriteX(MEDUSA,-3,4);

        					 }
    						 holdSpriteX(MEDUSA);
    					 }
    					 else{
    						 setFrame(MEDUSA,3);
    						 moveBaseX(MEDUSA,10,-10);

    						 addShot(MEDUSA,   0, 11, baseXAhead(MEDUSA,27),
    						                                   getYPlus(MEDUSA,-29));
    	
    						 
    						 setAttackBoxAt(MEDUSA,0, -17, 17, -12, 12);
    					 }
    					 incActionTimer(MEDUSA);
    				  }
					 else{
							endMove(MEDUSA);
                        }
    				  
    				 break;
    		
    				 
    		       case MUMMY:
    				  if(getActionTimer(MUMMY)<7){
    					 if(getActionTimer(MUMMY)==0){
    						 
    						 
    						 setFrame(MUMMY,8);
    						 moveBaseX(MUMMY, 1,  -1);
    					  
						 }else{
							   if(getActionTimer(MUMMY)==1){
								 setAttack(MUMMY,(byte) 2,8);
								

        						 setFrame(MUMMY,11); 
        						 setShotCount(MUMMY,1);
        						 
        						 setShotValue(MUMMY,   0, 1, baseXAhead(MUMMY,30));
        						 setShotValue(MUMMY,   0, 2, getYPlus(MUMMY,-22));
								  
							   }
							   
							   if(getActionTimer(MUMMY)%2==0){
        						 setShotValue(MUMMY,   0, 0, 12);
        						 setAttackBoxAt(MUMMY, 0, -25, 25, -4, 4);
							 }
    						 else{
                                 setShotValue(MUMMY, 0, 0, 13);
                                 
        						 setAttackBoxAt(MUMMY, 0, -20, 20, -14, 14);
    							
    						 }
                                 if(hasHitLanded(MUMMY)){
    							    
                       
                                         clearAttackBox(MUMMY);
    						     }
    						
    						
    					 }
    					 
    					 incActionTimer(MUMMY);
    				  }
					 else
							endMove(MUMMY);
    				  
    				 break;
    		       case MAD_SCIENTIST:
    				  if(getActionTimer(MAD_SCIENTIST)<7){
    					 if(getActionTimer(MAD_SCIENTIST)==0){
    						 
    						 setAttack(MAD_SCIENTIST,(byte) 0,8);
    						 setSuperActive(MAD_SCIENTIST,true);
    						 
    						 setFrame(MAD_SCIENTIST,14);
    						 setSpriteX(MAD_SCIENTIST,-2,2);

                             addShot(MAD_SCIENTIST,   0, 13, baseXAhead( MAD_SCIENTIST,3),
                                 
                                                                   getYPlus(MAD_SCIENTIST, -25));
                                                                   
                            addShot(MAD_SCIENTIST,   1, 12, baseXAhead( MAD_SCIENTIST,30),
                                            
                                    getYPlus(MAD_SCIENTIST, -25) );

    					 }else
    						 applyDirectional(MAD_SCIENTIST, 1, 1, 12);
                        
                    setAttackBoxAt(MAD_SCIENTIST, 1, -15, 15, -7, 7);
                    
                    
                         if(hasHitLanded(MAD_SCIENTIST)){
                            setShotCount(MAD_SCIENTIST, 1);
                            clearAttackBox(MAD_SCIENTIST);
    					 }
					
    					 holdSpriteX(MAD_SCIENTIST);
    					 incActionTimer(MAD_SCIENTIST);
    				  }
					 else
							endMove(MAD_SCIENTIST);
    				  
    				  break;	
    				 
    			 
    		}
    		
    	}
    	
    	
    	
    	void performSkill2(byte who){
    		
    		if(getActionTimer(who)==0){
                showSkillFlash(getSpriteX(who), getY(who));
            }
    		switch(who)
    		{
    		
    		       case VAMPIRE:
    			      
    			      if(getActionTimer(VAMPIRE)==0)
    			      {
    				     setFrame(VAMPIRE,5);
    				     
    				     incActionTimer(VAMPIRE);
                      
    			      }
    				  else if(getActionTimer(VAMPIRE)<5){

    					  if(getActionTimer(VAMPIRE)==1){
    						  
    						  setAttack(VAMPIRE,(byte) 3,0);
    						  

						      setFrame(VAMPIRE,12);
    					  
						      addY(VAMPIRE, -3);
    					  }
    					  moveBaseX(VAMPIRE,10,-10);
    					  addShot(VAMPIRE, 0,7,baseXAhead(VAMPIRE,-15),getYPlus(VAMPIRE,-15));
    					  
    					  setAttackBox(VAMPIRE, 0, 13, -26,0);
                          incActionTimer(VAMPIRE);
                          
    					  if(hasHitLanded(VAMPIRE)){
                              
    						  setActionTimer(VAMPIRE, 6);
                           setShotCount(VAMPIRE,0);
                              setFrame(VAMPIRE,2);
                              moveBaseX(VAMPIRE, getBaseX(opponentOf(VAMPIRE))-getBaseX(VAMPIRE)-3,getBaseX(opponentOf(VAMPIRE))-getBaseX(VAMPIRE)+3);
                              addEffect(0, 0, baseXAhead(VAMPIRE,8),getY(VAMPIRE)-31, !isFacingRight(VAMPIRE));

                                         
    					  }
    					  
    					   // Without a landed hit the increment above leaves the timer at 5 after frame
    					   // 4, and this jump to 15 makes the damage block below run in the same
    					   // call. After a landed hit the timer was set to 6 instead, so it counts from
    					   // 6 to 15 over nine more calls before damage applies.
    					   if(getActionTimer(VAMPIRE)==5) 
    						  setActionTimer(VAMPIRE,15);
                       }
                       else if(getActionTimer(VAMPIRE)<15)
                           incActionTimer(VAMPIRE);
                       if(getActionTimer(VAMPIRE)==15)
                       {
                           applyDamage(VAMPIRE, 14);
                           
                           // This cancels the -3 added on frame 1. Every run passes through frame
                           // 1, so the net y change from this sequence is zero.
                           addY(VAMPIRE, 3);
                           endMove(VAMPIRE);
                           
                           setOpponentReaction(VAMPIRE,(byte) 2);
                       } 
                       
                        
    				  
    				 break;
    				 
               case WEREWOLF:
            	if(getActionTimer(WEREWOLF)<5)
                       {
                        // setAttack is called again on every frame from 0 to 4, not only on frame 0.
                        setAttack(WEREWOLF,(byte) 2,16);
                        if(getActionTimer(WEREWOLF)==0) 
                            setFrame(WEREWOLF,5);
                        else if(getActionTimer(WEREWOLF)==1)
                             {
                            setFrame(WEREWOLF,7);
                            setShotCount(WEREWOLF,1);
                             }
                             
                       
                       
                       if(getActionTimer(WEREWOLF)%2==0){
        
                            setShotValue(WEREWOLF,0,0, 11);
                            setShotValue(WEREWOLF, 0, 2, getYPlus(WEREWOLF,-22) );
                       }else{
                    
                                setShotValue(WEREWOLF,0,0, 12);
                                setShotValue(WEREWOLF, 0, 2, getYPlus(WEREWOLF,-10));
                       }
                       
                       
                        
                                setShotValue(WEREWOLF,0, 1, baseXAhead(WEREWOLF,32));
                                setAttackBoxAt(WEREWOLF,0, -12, 12, -12, 12);
                                moveBaseX(WEREWOLF,10, -10);
                       
                       
                                    
                         
                          incActionTimer(WEREWOLF);
                       }else 
                            endMove(WEREWOLF);
            	 break;
    	 case MEDUSA:
                       // This runs for 14 frames: windup on 0 to 2, the hit box on 3, the landed-hit
                       // decision on 4, and a second shot on 9.
                       if(getActionTimer(MEDUSA)<14){
                            if(getActionTimer(MEDUSA)<3){if(getActionTimer(MEDUSA)==0){
                                                   setFrame(MEDUSA,5);
                                                   setSpriteX(MEDUSA,-3,4);
            							    
                                                   
                                                   }
                                                   holdSpriteX(MEDUSA);
                            }
                           else if(getActionTimer(MEDUSA)==3){
                                setFrame(MEDUSA,12);
                                setAttack(MEDUSA,(byte) 3,0);
                                
                                setAttackBox(MEDUSA,0, 30, -30,0);
					    }else if(getActionTimer(MEDUSA)==4){
                        if(hasHitLanded(MEDUSA)){
                                moveBaseX(MEDUSA, getBaseX(opponentOf(MEDUSA))-getBaseX(MEDUSA)-14, getBaseX(opponentOf(MEDUSA))-getBaseX(MEDUSA)+14);

                                setAttackBox(MEDUSA,0, -12, -30,0);
                                
								// The shot's x is 18 on one side of the sprite x or the other,
								// chosen by the flag, and the shot is given the opposite flag.
								addEffect(0, 0,isFacingRight(MEDUSA)?getSpriteX(MEDUSA)+18:getSpriteX(MEDUSA)-18, getY(MEDUSA)-29, !isFacingRight(MEDUSA));					
                        }else {
                            // When hasHitLanded is false at frame 4, the timer jumps to 15 and the
                            // increment below makes it 16. That is past the 14-frame limit, so the
                            // next call goes straight to damage and the frame-9 shot never fires.
                            setActionTimer(MEDUSA,15);
                             clearAttackBox(MEDUSA);
                             moveBaseX(MEDUSA, 20, -20);
                        }
                            
					    }else if(getActionTimer(MEDUSA)==9){
						addEffect(1, 0, spriteXAhead(MEDUSA,15), getY(MEDUSA)-28, !isFacingRight(MEDUSA));
					   }
                       incActionTimer(MEDUSA);
                       }else{
                         applyDamage(MEDUSA, 19);
                        endMove(MEDUSA);
                        
                        
                        setOpponentReaction(MEDUSA,(byte) 2);
                       }
            	 break;
            case MUMMY:
                    if(getActionTimer(MUMMY)<8){
                        
                         if(getActionTimer(MUMMY)==0){
                             setAttack(MUMMY,(byte) 2,14);
                            setFrame(MUMMY,9);
                        	 setSpriteX(MUMMY,4,-4);

                         }else if(getActionTimer(MUMMY)<3){
						 holdSpriteX(MUMMY);
					 }else if(getActionTimer(MUMMY)<5){

                             setFrame(MUMMY,8); 
                             
                             addShot(MUMMY,0, 15, baseXAhead(MUMMY,23), getYPlus(MUMMY,-21));

                             setAttackBoxAt(MUMMY, 0, -12, 12, -4, 4);
					 }else{
                           
                           addShot(MUMMY,0, 19, baseXAhead(MUMMY,28), getYPlus(MUMMY,-25));

                           setAttackBoxAt(MUMMY, 0, -21, 21, -9, 9);
					 }
					 incActionTimer(MUMMY);
            	 }
            	 else{
            		 endMove(MUMMY);
            	 }
            	 break;
    		   case MAD_SCIENTIST:
    		       if(getActionTimer(MAD_SCIENTIST)<7){
    				  if(getActionTimer(MAD_SCIENTIST)!=0)
    				  {
    					 if(getActionTimer(MAD_SCIENTIST)==1)
    					 {
    					 setFrame(MAD_SCIENTIST,16);
    					 // Fields are split by side: the active player uses playerVelocityY, as in
    					 // restartComboWindow and selectValue, and the other side uses enemyVelocityY.
    					 if(playerChar==MAD_SCIENTIST)
                             playerVelocityY = -14;
    					 else
    						 enemyVelocityY = -14;
    					 }else 
						  {
                            
    					 moveBaseX( MAD_SCIENTIST, 3, -3);
    				  
    					 if(getVelocityY(MAD_SCIENTIST) < 0){
	 
    						clearAttackBox(MAD_SCIENTIST);
    					    
                        }
                    else{
                        setAttack(MAD_SCIENTIST,(byte) 2,16);
    					setAttackBox(MAD_SCIENTIST, 0, 16, -46,0);
    					   }
    					
					    addY(MAD_SCIENTIST, getVelocityY(MAD_SCIENTIST));
    					addVelocityY(MAD_SCIENTIST, 7);
                      
    				  }
    				  }
  					  incActionTimer(MAD_SCIENTIST);
    				  
    			  }
    			  else
				  endMove(MAD_SCIENTIST);
    			  break;
    		
    		}
    	}
        
        
        
        
           /**
            * The value is added when isFacingRight is true and subtracted otherwise. For example, a
            * value of 9 with the flag false subtracts 9.
            */
           void applyDirectional(byte who, int i, int fIndex, int value) {
           	if(isFacingRight(who))
                   addToShotValue(who, i, fIndex, value);
        	else
                   addToShotValue(who, i, fIndex, -value);    
        }

        
    	void performSkill3(byte who){
    		

            if(getActionTimer(who)==0){
                showSkillFlash(getSpriteX(who), getY(who));
            }
    		
    		
    		switch(who){
    		case VAMPIRE:
    			if(getActionTimer(VAMPIRE)<7){
    				if(getActionTimer(VAMPIRE)==0)
    				{
    				   setSuperActive(VAMPIRE,true);
    				   setAttack(VAMPIRE,(byte) 2,25);
    				   setFrame(VAMPIRE,4);
    				   addShot(VAMPIRE, 0, 14, baseXAhead(VAMPIRE,13),
    			                                         getYPlus(VAMPIRE,-25)); 
    				  
    				}else
    				{
    					moveBaseX(VAMPIRE,-5, 5);
    					applyDirectional(VAMPIRE,0,1,2);
    				} 
    				setAttackBoxAt(VAMPIRE,0, -8, 8, -7, 7);
    				incActionTimer(VAMPIRE);
    			}
    			else
    			{
    				setSuperActive(VAMPIRE,false);
    				endMove(VAMPIRE);
    			}
    			break;
    			
    		   case WEREWOLF:
    			  // This follows the same timeline as VAMPIRE in performSkill2, but the jump target
    			  // is 20 instead of 15.
    			  if(this.getActionTimer(WEREWOLF)==0){
    	 			 setFrame(WEREWOLF,5);
    	
    				  incActionTimer(WEREWOLF);
    			  }else if(this.getActionTimer(WEREWOLF)<5)
    			  {
                       if(getActionTimer(WEREWOLF)==1){
    					 setAttack(WEREWOLF,(byte) 3,0);
			   		     setFrame(WEREWOLF,13); 
						 }
    					 moveBaseX(WEREWOLF,5,-5);
    					 setAttackBox(WEREWOLF,-15,15,-20,0);
    					 
    					 incActionTimer(WEREWOLF);
    					 
                        
                       if(hasHitLanded(WEREWOLF)){
                                 
                                setActionTimer(WEREWOLF,6);
                                setShotCount(WEREWOLF,0);
                                setFrame(WEREWOLF,2);

								moveBaseX(WEREWOLF, getBaseX(opponentOf(WEREWOLF))-getBaseX(WEREWOLF)-3,getBaseX(opponentOf(WEREWOLF))-getBaseX(WEREWOLF)+3);
								
							}
    					// Without a landed hit the timer is 5 here and jumps straight to 20, so the
    					// damage below runs this call and none of the four shots fire. After a
    					// landed hit the timer is 6, so calls at 6 through 19 play out and shots fire
    					// at 7, 10, 13 and 16.
    					if(getActionTimer(WEREWOLF)==5) 
   						  setActionTimer(WEREWOLF,20);
						}else if(getActionTimer(WEREWOLF)<20)	{
                                
                                if(getActionTimer(WEREWOLF)%4 < 2)
                                    setFrame(WEREWOLF,13);
                                else
                                    setFrame(WEREWOLF,14);
                               if(getActionTimer(WEREWOLF) == 7){
						            
								addEffect(0, 0, baseXAhead(WEREWOLF, -3),101,!isFacingRight(WEREWOLF));
                            }
                            if(getActionTimer(WEREWOLF) == 10){
						            
								addEffect(0, 0, baseXAhead(WEREWOLF, -1),102,isFacingRight(WEREWOLF));
                            }
                            if(getActionTimer(WEREWOLF) == 13){
						            
								addEffect(0, 0, baseXAhead(WEREWOLF, -2),100,!isFacingRight(WEREWOLF));
                            }

                            if(getActionTimer(WEREWOLF) == 16){
						            
    								addEffect(0, 0, baseXAhead(WEREWOLF, 5),101,isFacingRight(WEREWOLF));
    					  }
                                incActionTimer(WEREWOLF);
                      }
    					if(getActionTimer(WEREWOLF) ==20){
    						applyDamage(WEREWOLF, 25);
    						endMove(WEREWOLF);
    						
							setOpponentReaction(WEREWOLF,(byte) 2);
    					} 
    			  
    			  break;
    			  
    			   case MEDUSA:
            			if(getActionTimer(MEDUSA)<7){
                            if(getActionTimer(MEDUSA)==0){
					             
							        setAttack(MEDUSA, (byte) 2, 20);
                                    setFrame(MEDUSA, 0);
                                    
									addShot(MEDUSA, 0, 18, baseXAhead(MEDUSA,-1), getYPlus(MEDUSA,-28));
					             						
				           }else {

						    setAttackBoxAt(MEDUSA, -1, getBaseX(opponentOf(MEDUSA)), getBaseX(opponentOf(MEDUSA)),
							getY(opponentOf(MEDUSA))-35, getY(opponentOf(MEDUSA))-30);

                            if(hasHitLanded(MEDUSA)){
                                hitEffectCount = 0;
                            }
				
                            setShotValue(MEDUSA, 0, 0, 10);
                            
						
				           }incActionTimer(MEDUSA);
                       
            			}else{
							endMove(MEDUSA);
							
                        }
    				  
    				  break;
    				  
    			   case MUMMY:
    				  if(getActionTimer(MUMMY)<12){
                             if(playerChar==MUMMY)
					   	    	  enemyOnTop = true;
					         else
    				 	    	  enemyOnTop = false;
						if(getActionTimer(MUMMY)==0){
							setAttack(MUMMY,(byte) 3,0);
							setFrame(MUMMY,8);
							setSpriteX(MUMMY,1,-1);
                                addShot(MUMMY, 0, 10, baseXAhead(MUMMY,37), getYPlus(MUMMY,-15));
                                addShot(MUMMY, 1, 18, baseXAhead(MUMMY,20), getYPlus(MUMMY,-15));
						
						}else if(getActionTimer(MUMMY)==4)
						   {
							  setAttackBox(MUMMY,0, 34, -30,0);
						}else if(getActionTimer(MUMMY)==5){
							  setFrame(MUMMY,9);
        						setSpriteX(MUMMY,4,-4);
											                                         			                             
						addShot(MUMMY,0, 4, baseXAhead(MUMMY,22), getYPlus(MUMMY,-15));
							
                            
                            if(hasHitLanded(MUMMY)){
							              // This +400 on the other side's velocity is reversed by
							              // the -400 at the end only if hasHitLanded is true again
							              // then. Both checks must agree for that velocity to
							              // return to its earlier value. Status 127 set here is
							              // replaced by 2 at the end.
							              addY(opponentOf(MUMMY), 400);
										  setOpponentReaction(MUMMY,(byte) 127);
										  
										
					        }
							clearAttackBox(MUMMY);
						}
						holdSpriteX(MUMMY);
    					 incActionTimer(MUMMY);
    				  }
					 else{
                               if(hasHitLanded(MUMMY)){
							    addY(opponentOf(MUMMY), -400);
								setOpponentReaction(MUMMY,(byte) 2);
								
								applyDamage(MUMMY, 25);
						
					       }
							endMove(MUMMY);
						}
    				  
    				  break;
    				 
    			   case MAD_SCIENTIST:
					   	
					    
					  if(getActionTimer(MAD_SCIENTIST)<8){
					    
					    if(getActionTimer(MAD_SCIENTIST)==0){
             
							    
            	   		        setAttack(MAD_SCIENTIST, (byte) 2, 15);
            	   		        setSuperActive(MAD_SCIENTIST, true);


            	   		        startShotRow();
                                
            	   	    }else if(getActionTimer(MAD_SCIENTIST)==3)
            	   		{
            	   			fillShotRow();
            	   		}
            	   		else if(getActionTimer(MAD_SCIENTIST)>3)
            	   		{
                                setAttackBox(MAD_SCIENTIST, 0, Math.abs(getBaseX(opponentOf(MAD_SCIENTIST))-getBaseX(MAD_SCIENTIST)), -36, -14);
            	   		}
					    
					    
					    holdSpriteX(MAD_SCIENTIST);
    					 incActionTimer(MAD_SCIENTIST);
					 
					 
    				  }
					 else{
                            
							clearShotRow();
							endMove(MAD_SCIENTIST);
                        }
    				 
    				  break;	
    		
    		}
    	}
        
        /**
         * This sets the same phase, target and slot 0 values as frame 0 of MAD_SCIENTIST in
         * performSkill1.
         */
        void startShotRow(){
            setFrame(MAD_SCIENTIST, 14);
            setSpriteX(MAD_SCIENTIST,-2,2);
            addShot(MAD_SCIENTIST,   0, 13, baseXAhead( MAD_SCIENTIST,3),
                                                                   
                                                                   getYPlus(MAD_SCIENTIST, -25));
        }
        void fillShotRow(){
            addShot(MAD_SCIENTIST,   1, 7, baseXAhead( MAD_SCIENTIST,30),
                                            
                            getYPlus(MAD_SCIENTIST, -25) );
		    for(int i=2; i<7; i++)
    	    {
        	    addShot(MAD_SCIENTIST,   i, 9, baseXAhead( MAD_SCIENTIST,10+i*21),
                                           
                                                              getYPlus(MAD_SCIENTIST, -25));
            }
        }
        /**
         * This runs when MAD_SCIENTIST's performSkill3 sequence ends.
         */
        void clearShotRow(){
            setFrame(MAD_SCIENTIST, 1);
            setShotCount(MAD_SCIENTIST, 0);
        }

        
        
        /**
         * The active player gets enemyAction and the other side gets playerAction.
         */
        byte selectValue(byte who){
        	if(playerChar == who)
        		return enemyAction;
        	else
        		return playerAction;
        }
    

/**
 * Drives each fighter's super as a frame script keyed by its own timer. Each script has an approach,
 * a guard check, a hit sequence and a closing branch that does not advance the timer.
 */
    // Saves the opponent's action, which the super hands back on its frame 3.
    void saveOpponentAction(byte who) {
        if (playerChar == who) {
            savedEnemyAction = enemyAction;
        } else {
            savedPlayerAction = playerAction;
        }
    }

    /**
     * Reads back what saveOpponentAction stored for the same fighter. Both calls must see the same
     * playerChar, or the other field is read.
     */
    byte getSavedOpponentAction(byte who) {
        if (playerChar == who) {
            return savedEnemyAction;
        }
        return savedPlayerAction;
    }

    void beginSuper(byte who, int frame) {
        saveOpponentAction(who);
        // The other side is parked at 127 here and stays so through frames 1 and 2, which only
        // count. Frame 3 hands back the value saveOpponentAction saved, so saveOpponentAction
        // must run before this line.
        setAction(opponentOf(who), (byte) 127);
        setFrame(who, frame);
        showSuperFlash(getSpriteX(who), getY(who));
    }

    // 按帧计数推进各实体的动作序列
    void performSuper(byte who) {
        switch (who) {
            case 0:
                if (getActionTimer((byte) 0) < 10) {
                    if (getActionTimer((byte) 0) == 0) {
                        beginSuper((byte) 0, 0);
                    } else if (getActionTimer((byte) 0) >= 3) {
                        if (getActionTimer((byte) 0) == 3) {
                            setAction(opponentOf((byte) 0), getSavedOpponentAction((byte) 0));
                        } else if (getActionTimer((byte) 0) == 4) {
                            setAttack((byte) 0, (byte) 3, 0);
                            setFrame((byte) 0, 12);
                            addY((byte) 0, -3);
                        } else {
                            moveBaseX((byte) 0, 15, -15);
                            addShot((byte) 0, 0, 7, baseXAhead((byte) 0, -15), getYPlus((byte) 0, -15));
                            setAttackBox((byte) 0, -10, 21, -26, 0);
                            if (hasHitLanded((byte) 0)) {
                                if (getFrame(opponentOf((byte) 0)) != 4) {
                                    // Each branch ends with incActionTimer, so setting 9 makes the next
                                    // frame 10, the start of the combo. Setting 34 makes it 35,
                                    // which lands in the closing branch without running the combo.
                                    setActionTimer((byte) 0, 9);
                                    setShotCount((byte) 0, 0);
                                    moveBaseX((byte) 0, getBaseX(opponentOf((byte) 0)) - getBaseX((byte) 0) - 15,
                                            getBaseX(opponentOf((byte) 0)) - getBaseX((byte) 0) + 15);
                                } else {
                                    setActionTimer((byte) 0, 34);
                                    clearAttackBox((byte) 0);
                                }
                            } else if (getActionTimer((byte) 0) == 9) {
                                setActionTimer((byte) 0, 34);
                                clearAttackBox((byte) 0);
                            }
                        }
                    }
                    incActionTimer((byte) 0);
                } else if (getActionTimer((byte) 0) < 34) {
                    if (getActionTimer((byte) 0) == 10) {
                        addY((byte) 0, 3);
                        setFrame((byte) 0, 13);
                        setAttackBox((byte) 0, 0, 27, -37, -15);
                        showHit((byte) 0);
                    } else if (getActionTimer((byte) 0) == 11) {
                        setFrame((byte) 0, 1);
                    } else if (getActionTimer((byte) 0) == 12) {
                        addVampireShot();
                        setAttackBox((byte) 0, 0, 20, -30, -15);
                        showHit((byte) 0);
                    } else if (getActionTimer((byte) 0) == 13) {
                        setShotCount((byte) 0, 0);
                        setFrame((byte) 0, 1);
                    } else if (getActionTimer((byte) 0) == 14) {
                        setFrame((byte) 0, 13);
                        setAttackBox((byte) 0, 0, 26, -20, -15);
                        showHit((byte) 0);
                    } else if (getActionTimer((byte) 0) == 15) {
                        setFrame((byte) 0, 1);
                    } else if (getActionTimer((byte) 0) == 16) {
                        addVampireShot();
                        setAttackBox((byte) 0, 0, 18, -42, -15);
                        showHit((byte) 0);
                    } else if (getActionTimer((byte) 0) == 17) {
                        setShotCount((byte) 0, 0);
                        setFrame((byte) 0, 1);
                    } else if (getActionTimer((byte) 0) == 18) {
                        final int[] spriteIds = {5, 6, 9, 12, 16, 23, 26, 33, 37, 40, 45, 52, 59, 61, 67, 74, 81, 87, 94, 110};
                        final int[] valuesA = {60, 20, 44, 58, 30, 10, 56, 18, 62, 40, 60, 12, 37, 23, 41, 60, 13, 60, 23, 8};
                        setFrame((byte) 0, 3);
                        setShotCount((byte) 0, 20);
                        for (int i = 0; i < 20; i++) {
                            setShotValue((byte) 0, i, 2, getYPlus((byte) 0, -valuesA[i]));
                            // X mirrors across a 128-wide span by facing. Entry 5 with scrollX at
                            // 0 lands at 5 one way and at 123 the other.
                            setShotValue((byte) 0, i, 1, isFacingRight((byte) 0) ? spriteIds[i] + scrollX : (128 - spriteIds[i]) + scrollX);
                            if (i % 2 == 0) {
                                setShotValue((byte) 0, i, 0, 10);
                            } else {
                                setShotValue((byte) 0, i, 0, 9);
                            }
                        }
                        setOpponentReaction((byte) 0, (byte) -127);
                    } else {
                        // 奇偶帧交替切换各槽位的帧
                        for (int i = 0; i < 20; i++) {
                            if (getActionTimer((byte) 0) % 2 == 0) {
                                if (i % 2 == 0) {
                                    setShotValue((byte) 0, i, 0, 9);
                                } else {
                                    setShotValue((byte) 0, i, 0, 10);
                                }
                            } else if (i % 2 == 0) {
                                setShotValue((byte) 0, i, 0, 10);
                            } else {
                                setShotValue((byte) 0, i, 0, 9);
                            }
                            applyDirectional((byte) 0, i, 1, 6);
                        }

                        if (getActionTimer((byte) 0) % 2 == 0) {
                            setAttackBox((byte) 0, 0, 27, -(getActionTimer((byte) 0) - 18) * 2 - 38, -15);
                            showHit((byte) 0);
                            addEffect(4, 0, hitEffectX + scrollX, hitEffectY - 8, !isFacingRight((byte) 0));
                        }
                    }

                    if (getActionTimer((byte) 0) > 18) {
                        addY(opponentOf((byte) 0), -1);
                    }
                    incActionTimer((byte) 0);
                } else {
                    if (getY((byte) 0) != groundY) {
                        addY((byte) 0, 3);
                    }
                    applyDamage((byte) 0, 30);
                    endMove((byte) 0);
                    setOpponentReaction((byte) 0, (byte) 2);
                }
                break;

            case 1:
                if (getActionTimer((byte) 1) < 10) {
                    if (getActionTimer((byte) 1) == 0) {
                        beginSuper((byte) 1, 4);
                    } else if (getActionTimer((byte) 1) >= 3) {
                        if (getActionTimer((byte) 1) == 3) {
                            setAction(opponentOf((byte) 1), getSavedOpponentAction((byte) 1));
                        } else if (getActionTimer((byte) 1) == 4) {
                            setAttack((byte) 1, (byte) 3, 0);
                        } else {
                            setFrame((byte) 1, 7);
                            moveBaseX((byte) 1, 15, -15);
                            setAttackBox((byte) 1, -15, 23, -30, 0);
                            if (hasHitLanded((byte) 1)) {
                                if (getFrame(opponentOf((byte) 1)) != 4) {
                                    setActionTimer((byte) 1, 9);
                                    moveBaseX((byte) 1, getBaseX(opponentOf((byte) 1)) - getBaseX((byte) 1) - 25,
                                            getBaseX(opponentOf((byte) 1)) - getBaseX((byte) 1) + 25);
                                } else {
                                    setActionTimer((byte) 1, 34);
                                    clearAttackBox((byte) 1);
                                }
                            } else if (getActionTimer((byte) 1) == 9) {
                                setActionTimer((byte) 1, 34);
                                clearAttackBox((byte) 1);
                            }
                        }
                    }
                    incActionTimer((byte) 1);
                } else if (getActionTimer((byte) 1) < 34) {
                    setAttackBox((byte) 1, 0, 30, -35, -15);
                    if (getActionTimer((byte) 1) == 10) {
                        setFrame((byte) 1, 3);
                        showHit((byte) 1);
                    } else if (getActionTimer((byte) 1) == 11) {
                        setFrame((byte) 1, 1);
                    } else if (getActionTimer((byte) 1) == 12) {
                        setFrame((byte) 1, 9);
                        showHit((byte) 1);
                    } else if (getActionTimer((byte) 1) == 13) {
                        setFrame((byte) 1, 1);
                    } else if (getActionTimer((byte) 1) == 14) {
                        setFrame((byte) 1, 3);
                        showHit((byte) 1);
                    } else if (getActionTimer((byte) 1) == 15) {
                        setFrame((byte) 1, 1);
                    } else if (getActionTimer((byte) 1) == 16) {
                        setFrame((byte) 1, 9);
                        showHit((byte) 1);
                    } else if (getActionTimer((byte) 1) == 17) {
                        setFrame((byte) 1, 1);
                    } else if (getActionTimer((byte) 1) == 18) {
                        setFrame((byte) 1, 3);
                        setShotCount((byte) 1, 10);
                        final int[] spriteIds = {15, 5, 60, 43, 22, 72, -6, -12, -23, 79};
                        final int[] valuesA = {0, -5, -10, -8, -15, -9, 0, -8, -4, -1};
                        for (int i = 0; i < 10; i++) {
                            setShotValue((byte) 1, i, 2, getYPlus((byte) 1, valuesA[i]));
                            setShotValue((byte) 1, i, 1, isFacingRight((byte) 1) ? spriteIds[i] + scrollX : (128 - spriteIds[i]) + scrollX);
                            if (i % 2 == 0) {
                                setShotValue((byte) 1, i, 0, 15);
                            } else {
                                setShotValue((byte) 1, i, 0, 10);
                            }
                        }
                    } else {
                        for (int i = 0; i < 10; i++) {
                            if (getActionTimer((byte) 1) % 2 == 0) {
                                if (i % 2 == 0) {
                                    setShotValue((byte) 1, i, 0, 10);
                                } else {
                                    setShotValue((byte) 1, i, 0, 15);
                                }
                            } else if (i % 2 == 0) {
                                setShotValue((byte) 1, i, 0, 15);
                            } else {
                                setShotValue((byte) 1, i, 0, 10);
                            }
                            applyDirectional((byte) 1, i, 1, 8);
                        }

                        if (getActionTimer((byte) 1) % 2 == 0) {
                            showHit((byte) 1);
                        }
                    }
                    incActionTimer((byte) 1);
                } else {
                    endMove((byte) 1);
                    setOpponentReaction((byte) 1, (byte) 2);
                    applyDamage((byte) 1, 30);
                }
                break;

            case 2:
                if (getActionTimer((byte) 2) < 10) {
                    if (getActionTimer((byte) 2) == 0) {
                        beginSuper((byte) 2, 5);
                    } else if (getActionTimer((byte) 2) >= 3) {
                        if (getActionTimer((byte) 2) == 3) {
                            setAction(opponentOf((byte) 2), getSavedOpponentAction((byte) 2));
                        } else if (getActionTimer((byte) 2) == 4) {
                            setAttack((byte) 2, (byte) 3, 0);
                            setFrame((byte) 2, 12);
                        } else {
                            moveBaseX((byte) 2, 12, -12);
                            setAttackBox((byte) 2, 0, 30, -30, 0);
                            if (hasHitLanded((byte) 2)) {
                                if (getFrame(opponentOf((byte) 2)) != 4) {
                                    setActionTimer((byte) 2, 9);
                                    moveBaseX((byte) 2, getBaseX(opponentOf((byte) 2)) - getBaseX((byte) 2) - 15,
                                            getBaseX(opponentOf((byte) 2)) - getBaseX((byte) 2) + 15);
                                } else {
                                    setActionTimer((byte) 2, 35);
                                    clearAttackBox((byte) 2);
                                }
                            } else if (getActionTimer((byte) 2) == 9) {
                                setActionTimer((byte) 2, 35);
                                clearAttackBox((byte) 2);
                            }
                        }
                    }
                    incActionTimer((byte) 2);
                } else if (getActionTimer((byte) 2) < 30) {
                    setAttackBox((byte) 2, 0, 21, -35, -15);
                    if (getActionTimer((byte) 2) == 10) {
                        setFrame((byte) 2, 15);
                        showHit((byte) 2);
                    } else if (getActionTimer((byte) 2) == 11) {
                        setFrame((byte) 2, 1);
                    } else if (getActionTimer((byte) 2) == 12) {
                        setFrame((byte) 2, 16);
                        showHit((byte) 2);
                    } else if (getActionTimer((byte) 2) == 13) {
                        setFrame((byte) 2, 1);
                    } else if (getActionTimer((byte) 2) == 14) {
                        setFrame((byte) 2, 15);
                        showHit((byte) 2);
                    } else if (getActionTimer((byte) 2) == 15) {
                        setFrame((byte) 2, 1);
                    } else if (getActionTimer((byte) 2) == 16) {
                        setFrame((byte) 2, 16);
                        showHit((byte) 2);
                    } else if (getActionTimer((byte) 2) == 17) {
                        setFrame((byte) 2, 1);
                    } else if (getActionTimer((byte) 2) == 18) {
                        setFrame((byte) 2, 5);
                        setSpriteX((byte) 2, -3, 4);
                        holdSpriteX((byte) 2);
                    } else if (getActionTimer((byte) 2) == 19) {
                        addMedusaShot();
                    } else if (getActionTimer((byte) 2) == 20) {
                        addY(opponentOf((byte) 2), -20);
                        moveBaseX(opponentOf((byte) 2), -15, 15);
                        setOpponentReaction((byte) 2, (byte) 127);
                    } else if (getActionTimer((byte) 2) == 21) {
                        setShotCount((byte) 2, 0);
                        setFrame((byte) 2, 1);
                        hitEffectCount = 0;
                    } else if (getActionTimer((byte) 2) == 22) {
                        setFrame((byte) 2, 0);
                        addShot((byte) 2, 1, 10, isFacingRight((byte) 2) ? getBaseX((byte) 2) - 1 : getBaseX((byte) 2), getYPlus((byte) 2, -28));
                        addShot((byte) 2, 0, 14, getBaseX(opponentOf((byte) 2)), getY(opponentOf((byte) 2)) - 15);
                        // The 420 added here is removed in the closing branch only when hasHitLanded
                        // holds there.
                        addY(opponentOf((byte) 2), 420);
                    } else if (getActionTimer((byte) 2) == 23) {
                        setShotCount((byte) 2, 1);
                    }
                    incActionTimer((byte) 2);
                } else {
                    endMove((byte) 2);
                    if (hasHitLanded((byte) 2)) {
                        addY(opponentOf((byte) 2), -420);
                    }
                    applyDamage((byte) 2, 30);
                    setOpponentReaction((byte) 2, (byte) 2);
                }
                break;

            case 3:
                if (getActionTimer((byte) 3) < 28) {
                    if (getActionTimer((byte) 3) == 0) {
                        setAttack((byte) 3, (byte) 2, 30);
                        beginSuper((byte) 3, 8);
                        setSpriteX((byte) 3, 1, -1);
                    } else if (getActionTimer((byte) 3) >= 3) {
                        if (getActionTimer((byte) 3) == 3) {
                            setAction(opponentOf((byte) 3), getSavedOpponentAction((byte) 3));
                        } else if (getActionTimer((byte) 3) == 4) {
                            setFrame((byte) 3, 9);
                        } else if (getActionTimer((byte) 3) < 8) {
                            placeMummyShots(3, 5, 1);
                        } else if (getActionTimer((byte) 3) < 11) {
                            placeMummyShots(25, 8, 2);
                        } else if (getActionTimer((byte) 3) < 14) {
                            placeMummyShots(47, 11, 2);
                        } else if (getActionTimer((byte) 3) < 17) {
                            placeMummyShots(69, 14, 2);
                        } else if (getActionTimer((byte) 3) < 20) {
                            placeMummyShots(91, 17, 2);
                        } else if (getActionTimer((byte) 3) < 23) {
                            placeMummyShots(113, 20, 2);
                        } else if (getActionTimer((byte) 3) < 26) {
                            placeMummyShots(135, 23, 2);
                        }
                    }
                    holdSpriteX((byte) 3);
                    incActionTimer((byte) 3);
                } else {
                    endMove((byte) 3);
                }
                break;

            case 4:
                if (getActionTimer((byte) 4) < 8) {
                    if (getActionTimer((byte) 4) == 0) {
                        setAttack((byte) 4, (byte) 3, 0);
                        beginSuper((byte) 4, 11);
                        setSpriteX((byte) 4, -5, 5);
                    } else if (getActionTimer((byte) 4) >= 3) {
                        if (getActionTimer((byte) 4) == 3) {
                            setAction(opponentOf((byte) 4), getSavedOpponentAction((byte) 4));
                        } else if (getActionTimer((byte) 4) != 4) {
                            if (getActionTimer((byte) 4) == 5) {
                                addMadScientistShot();
                            }

                            if (hasHitLanded((byte) 4)) {
                                if (getFrame(opponentOf((byte) 4)) != 4) {
                                    showHit((byte) 4);
                                    setActionTimer((byte) 4, 7);
                                    moveBaseX((byte) 4, getBaseX(opponentOf((byte) 4)) - getBaseX((byte) 4) - 25, getBaseX(opponentOf((byte) 4)) - getBaseX((byte) 4) + 25);
                                    setShotCount((byte) 4, 0);
                                } else {
                                    setActionTimer((byte) 4, 41);
                                    clearAttackBox((byte) 4);
                                }
                            } else if (getActionTimer((byte) 4) == 7) {
                                setActionTimer((byte) 4, 41);
                                clearAttackBox((byte) 4);
                            }
                        }
                    }
                    holdSpriteX((byte) 4);
                    incActionTimer((byte) 4);
                } else if (getActionTimer((byte) 4) < 34) {
                    setAttackBox((byte) 4, 0, 21, -35, -15);
                    if (getActionTimer((byte) 4) == 8) {
                        setFrame((byte) 4, 1);
                    } else if (getActionTimer((byte) 4) == 10) {
                        setFrame((byte) 4, 10);
                        showHit((byte) 4);
                    } else if (getActionTimer((byte) 4) == 12) {
                        setFrame((byte) 4, 1);
                    } else if (getActionTimer((byte) 4) == 14) {
                        setFrame((byte) 4, 10);
                        showHit((byte) 4);
                    } else if (getActionTimer((byte) 4) == 16) {
                        setFrame((byte) 4, 1);
                    } else if (getActionTimer((byte) 4) == 18) {
                        setFrame((byte) 4, 16);
                        setSpriteX((byte) 4, 10, -10);
                        holdSpriteX((byte) 4);
                        showHit((byte) 4);
                    } else if (getActionTimer((byte) 4) < 20) {
                        holdSpriteX((byte) 4);
                    } else if (getActionTimer((byte) 4) == 22) {
                        setFrame((byte) 4, 1);
                    } else if (getActionTimer((byte) 4) == 24) {
                        setAttackBox((byte) 4, 0, 21, -35, -15);
                        showHit((byte) 4);
                        setFrame((byte) 4, 14);
                        setSpriteX((byte) 4, -2, 2);
                        addShot((byte) 4, 0, 13, baseXAhead((byte) 4, 3), getYPlus((byte) 4, -25));
                        addShot((byte) 4, 1, 12, baseXAhead((byte) 4, 24), getYPlus((byte) 4, -25));
                        holdSpriteX((byte) 4);
                    } else if (getActionTimer((byte) 4) == 25) {
                        final int[] valuesA = {30, 31, 31, 32, 33, 34, 35, 36, 36};
                        final int[] valuesB = {0, -2, 2, -4, 1, 5, -6, -1, 7};
                        for (int i = 1; i < 10; i++) {
                            addShot((byte) 4, i, 12, baseXAhead((byte) 4, valuesA[i - 1]), 94 + valuesB[i - 1]);
                        }
                        holdSpriteX((byte) 4);
                    } else if (getActionTimer((byte) 4) == 26) {
                        final int[] spriteIds = {0, -2, 6, -5, 3, 11, -6, 0, 9};
                        for (int i = 1; i < 10; i++) {
                            setShotValue((byte) 4, i, 2, 94 + spriteIds[i - 1]);
                            applyDirectional((byte) 4, i, 1, 6);
                        }
                        addHits((byte) 4, 2);
                        setOpponentReaction((byte) 4, (byte) 2);
                        applyDamage((byte) 4, 35);
                        // hitEffectVisible is cleared on frame 26 and again on every later frame that
                        // reaches the last branch.
                        hitEffectVisible = false;
                        holdSpriteX((byte) 4);
                    } else {
                        hitEffectVisible = false;
                        for (int i = 1; i < 10; i++) {
                            applyDirectional((byte) 4, i, 1, 6);
                        }
                        holdSpriteX((byte) 4);
                    }

                    incActionTimer((byte) 4);
                } else {
                    clearShotRow();
                    endMove((byte) 4);
                }
                break;
        }

        // While hitEffectVisible holds, each entity's update adds 1 HP per frame, whatever its timer.
        if (hitEffectVisible) {
            addPower(who, 1);
        }
    }

    // One step of the Mummy's super: offset is the x offset, startFrame the step's first frame and
    // shotCount the number of shots.
    void placeMummyShots(int offset, int startFrame, int shotCount) {
        if (getActionTimer((byte) 3) == startFrame) {
            addShot((byte) 3, 0, 4, baseXAhead((byte) 3, offset), 5);
            addShot((byte) 3, 1, 4, baseXAhead((byte) 3, offset - 22), 95);
            setShotCount((byte) 3, shotCount);
        } else if (getActionTimer((byte) 3) == startFrame + 1) {
            if (shotCount == 2) {
                addShot((byte) 3, 1, 18, baseXAhead((byte) 3, offset - 31), 101);
                addShot((byte) 3, 2, 10, baseXAhead((byte) 3, offset - 14), 102);
            }
            addToShotValue((byte) 3, 0, 2, 40);
        } else if (getActionTimer((byte) 3) == startFrame + 2) {
            setShotValue((byte) 3, 1, 1, baseXAhead((byte) 3, offset - 34));
            setShotValue((byte) 3, 1, 2, 101);
            setShotValue((byte) 3, 2, 1, baseXAhead((byte) 3, offset - 11));
            setShotValue((byte) 3, 2, 2, 102);
            addToShotValue((byte) 3, 0, 2, 40);
            // Clears playerHitLanded when the Mummy is the player and enemyHitLanded otherwise,
            // once per row, on its last frame.
            if (playerChar == MUMMY) {
                playerHitLanded = false;
            } else {
                enemyHitLanded = false;
            }
        }
        setAttackBoxAt((byte) 3, 0, -15, 15, -55, 30);
    }


/**
 * The five fighters' finishers as scripted timelines, and the moves that shift each side.
 */
    /**
     * Runs one tick of the finisher of fighter who (0 to 4); any other value does nothing. Each
     * finisher reads its timer, fires the events keyed to that value, then calls incActionTimer, so an
     * event runs only on the tick its key matches. Every limit equals the playMusic tick plus 35.
     * For example, fighter 0 plays music at 36 and ends at 71, leaving 34 quiet ticks (37 to 70)
     * before its state returns to 0 and checkRoundEnd runs. Keep that gap when moving an event or
     * a limit.
     */
    void performFinisher(byte who) {
        switch (who) {
            case 0:
                if (getActionTimer((byte) 0) < 71) {
                    int startX[] = {15, 43, 60, 36, 22, 11, 10, 48, 30, 5, 72, 50, 30, 27, 44, 13, 6, 15, 23, 33};
                    int startY[] = {80, 71, 60, 47, 42, 20, 30, 24, 15, 42, 74, 65, 30, 28, 12, 17, 49, 26, 51, 33};
                    int centre = getSpriteX(opponentOf((byte) 0));
                    int endX[] = {-9, 5, -4, 0, 9, -6, 1, -4, 3, 8, -7, 3, -2, -9, 8, 0, 6, -2, -4, 7};
                    int endY[] = {35, 33, 34, 32, 30, 27, 25, 23, 20, 19, 18, 16, 14, 13, 11, 8, 6, 4, 2, 0};
                    if (getActionTimer((byte) 0) == 0) {
                        setFrame((byte) 0, 3);
                        setFrame(opponentOf((byte) 0), 5);
                        setAction(opponentOf((byte) 0), (byte) 13);
                    } else if (getActionTimer((byte) 0) < 5) {
                        addY((byte) 0, -3);
                    } else if (getActionTimer((byte) 0) == 5) {
                        setShotCount((byte) 0, 20);
                        for (int w = 0; w < 20; w++) {
                            setShotValue((byte) 0, w, 2, groundY - startY[w]);
                            setShotValue((byte) 0, w, 1, isFacingRight((byte) 0) ? (centre) - startX[w] : (centre) + startX[w]);
                            if (w % 2 == 0) {
                                setShotValue((byte) 0, w, 0, 10);
                            } else {
                                setShotValue((byte) 0, w, 0, 9);
                            }
                        }
                    } else if (getActionTimer((byte) 0) < 28) {
                        for (int w = 0; w < 20; w++) {
                            if ((getActionTimer((byte) 0)) % 2 == 0) {
                                if (w % 2 == 0) {
                                    setShotValue((byte) 0, w, 0, 9);
                                } else {
                                    setShotValue((byte) 0, w, 0, 10);
                                }
                            } else if (w % 2 == 0) {
                                setShotValue((byte) 0, w, 0, 10);
                            } else {
                                setShotValue((byte) 0, w, 0, 9);
                            }
                            if (getActionTimer((byte) 0) < 12) {
                                applyDirectional((byte) 0, w, 1, (0 + startX[w] - endX[w]) / (12 - 7));
                                addToShotValue((byte) 0, w, 2, (0 + startY[w] - endY[w]) / (12 - 7));
                            }
                        }

                        if (getActionTimer((byte) 0) == 12) {
                            // Within each finisher, the first addEffect argument counts up from
                            // 0 with no repeats: 0 to 14 here and in finisher 1, 0 to 16 in
                            // finisher 3, 0 to 12 in finisher 4.
                            addEffect(0, 0, behindOpponent((byte) 0, -8), 89, !(isFacingRight((byte) 0)));
                            for (int j = 0; j < 20; j++) {
                                // The mirroring here is the reverse of tick 5: with the flag set,
                                // endX is added here, while startX was subtracted there.
                                setShotValue((byte) 0, j, 1, isFacingRight((byte) 0) ? (centre) + endX[j] : (centre) - endX[j]);
                                setShotValue((byte) 0, j, 2, groundY - endY[j]);
                            }
                        } else if (getActionTimer((byte) 0) == 13) {
                            addEffect(1, 0, behindOpponent((byte) 0, -10), 99, !(isFacingRight((byte) 0)));

                            addEffect(2, 0, behindOpponent((byte) 0, 5), 84, (isFacingRight((byte) 0)));

                        } else if (getActionTimer((byte) 0) == 15) {
                            addEffect(3, 0, behindOpponent((byte) 0, -6), 109, !(isFacingRight((byte) 0)));

                            addEffect(4, 0, behindOpponent((byte) 0, 9), 102, (isFacingRight((byte) 0)));

                        } else if (getActionTimer((byte) 0) == 16) {
                            addEffect(5, 0, behindOpponent((byte) 0, -9), 114, !(isFacingRight((byte) 0)));
                        } else if (getActionTimer((byte) 0) == 17) {
                            addEffect(6, 0, behindOpponent((byte) 0, 9), 96, (isFacingRight((byte) 0)));
                        } else if (getActionTimer((byte) 0) == 19) {
                            addEffect(7, 0, behindOpponent((byte) 0, -6), 109, !(isFacingRight((byte) 0)));
                            addEffect(8, 0, behindOpponent((byte) 0, 9), 102, (isFacingRight((byte) 0)));
                            addEffect(9, 0, behindOpponent((byte) 0, 0), 101, !(isFacingRight((byte) 0)));
                        } else if (getActionTimer((byte) 0) == 21) {
                            addEffect(10, 0, behindOpponent((byte) 0, -9), 105, !(isFacingRight((byte) 0)));
                        } else if (getActionTimer((byte) 0) == 23) {
                            addEffect(11, 0, behindOpponent((byte) 0, 7), 109, (isFacingRight((byte) 0)));
                            addEffect(12, 0, behindOpponent((byte) 0, -18), 111, !(isFacingRight((byte) 0)));

                        } else if (getActionTimer((byte) 0) == 24) {
                            addEffect(13, 0, behindOpponent((byte) 0, 12), 93, (isFacingRight((byte) 0)));
                            addEffect(14, 0, behindOpponent((byte) 0, -6), 107, !(isFacingRight((byte) 0)));
                        }

                    } else if (getActionTimer((byte) 0) == 28) {
                        setShotCount((byte) 0, 0);
                        addY(opponentOf((byte) 0), 300);
                    } else if (getActionTimer((byte) 0) == 29) {
                        setShotCount((byte) 0, 20);
                    } else if (getActionTimer((byte) 0) == 31) {
                        setShotCount((byte) 0, 0);
                    } else if (getActionTimer((byte) 0) == 32) {
                        setShotCount((byte) 0, 20);
                    } else if (getActionTimer((byte) 0) == 34) {
                        setShotCount((byte) 0, 0);
                    } else if (getActionTimer((byte) 0) == 35) {
                        setShotCount((byte) 0, 20);
                    } else if (getActionTimer((byte) 0) == 36) {
                        setShotCount((byte) 0, 0);
                        playMusic((byte) 1);
                    }
                    incActionTimer((byte) 0);
                } else {
                    setAction((byte) 0, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 1:
                if (getActionTimer((byte) 1) < 63) {
                    if (getActionTimer((byte) 1) == 0) {
                        int startX[] = {23, 5, 2, -23, -33, -45, -48, -59, -70, -75, -81, -96, -90, -110, -120, -125, -128, -140, -145, -152};
                        int startY[] = {-5, -9, -7, -4, 0, -2, -8, -5, -7, -10, -1, -5, -2, -8, -6, -7, 0, -4, -3, -8};
                        setFrame((byte) 1, 4);
                        setFrame(opponentOf((byte) 1), 5);
                        setAction(opponentOf((byte) 1), (byte) 13);
                        setShotCount((byte) 1, 20);
                        for (int j = 0; j < 20; j++) {
                            setShotValue((byte) 1, j, 2, 0 + groundY + startY[j]);

                            // 128 mirrors the start offset. For startX[0] = 23, the result is
                            // scrollX + 23 with the flag set and scrollX + 105 without it.
                            setShotValue((byte) 1, j, 1, isFacingRight((byte) 1) ? (0 + scrollX + startX[j]) : (0 + scrollX + 128 - startX[j]));
                            if (j % 2 == 0) {
                                setShotValue((byte) 1, j, 0, 10);
                            } else {
                                setShotValue((byte) 1, j, 0, 15);
                            }
                        }

                    } else if (getActionTimer((byte) 1) < 28) {
                        if (getActionTimer((byte) 1) == 10) {
                            setFrame(opponentOf((byte) 1), 6);
                            moveBaseX(opponentOf((byte) 1), -6, 6);
                            addY(opponentOf((byte) 1), -20);
                        } else if (getActionTimer((byte) 1) == 11) {
                            moveBaseX(opponentOf((byte) 1), -6, 6);
                            addY(opponentOf((byte) 1), 6);
                        } else if (getActionTimer((byte) 1) == 12) {
                            moveBaseX(opponentOf((byte) 1), -6, 6);
                            addY(opponentOf((byte) 1), 6 + 12);

                        } else if (getActionTimer((byte) 1) == 13) {

                            addEffect(0, 0, behindOpponent((byte) 1, -5), 109, (isFacingRight((byte) 1)));

                        } else if (getActionTimer((byte) 1) == 15) {
                            addEffect(1, 0, behindOpponent((byte) 1, -10), 110, (isFacingRight((byte) 1)));


                            addEffect(2, 0, behindOpponent((byte) 1, -15), 112, !(isFacingRight((byte) 1)));

                        } else if (getActionTimer((byte) 1) == 16) {
                            addEffect(3, 0, behindOpponent((byte) 1, -14), 110, !(isFacingRight((byte) 1)));

                            addEffect(4, 0, behindOpponent((byte) 1, -19), 111, (isFacingRight((byte) 1)));


                        } else if (getActionTimer((byte) 1) == 18) {

                            addEffect(5, 0, behindOpponent((byte) 1, -2), 115, (isFacingRight((byte) 1)));


                            addEffect(6, 0, behindOpponent((byte) 1, -10), 110, !(isFacingRight((byte) 1)));


                            addEffect(7, 0, behindOpponent((byte) 1, -15), 112, (isFacingRight((byte) 1)));
                        } else if (getActionTimer((byte) 1) == 20) {

                            addEffect(8, 0, behindOpponent((byte) 1, -13), 113, (isFacingRight((byte) 1)));

                            addEffect(9, 0, behindOpponent((byte) 1, -23), 109, !(isFacingRight((byte) 1)));


                        } else if (getActionTimer((byte) 1) == 21) {

                            addEffect(10, 0, behindOpponent((byte) 1, 6), 110, !(isFacingRight((byte) 1)));

                            addEffect(11, 0, behindOpponent((byte) 1, -2), 112, (isFacingRight((byte) 1)));


                        } else if (getActionTimer((byte) 1) == 24) {

                            addEffect(12, 0, behindOpponent((byte) 1, -19), 113, !(isFacingRight((byte) 1)));


                            addEffect(13, 0, behindOpponent((byte) 1, 3), 114, (isFacingRight((byte) 1)));


                            addEffect(14, 0, behindOpponent((byte) 1, -10), 109, !(isFacingRight((byte) 1)));


                        }
                        for (int w = 0; w < 20; w++) {
                            if ((getActionTimer((byte) 1)) % 2 == 0) {
                                if (w % 2 == 0) {
                                    setShotValue((byte) 1, w, 0, 15);
                                } else {
                                    setShotValue((byte) 1, w, 0, 10);
                                }
                            } else if (w % 2 == 0) {
                                setShotValue((byte) 1, w, 0, 10);
                            } else {
                                setShotValue((byte) 1, w, 0, 15);
                            }
                            applyDirectional((byte) 1, w, 1, 10);
                        }




                    } else if (getActionTimer((byte) 1) == 28) {
                        setShotCount((byte) 1, 0);
                        addY(opponentOf((byte) 1), 300);
                        playMusic((byte) 1);
                    }
                    incActionTimer((byte) 1);
                } else {
                    setAction((byte) 1, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 2:
                if (getActionTimer((byte) 2) < 53) {
                    if (getActionTimer((byte) 2) == 0) {
                        setFrame((byte) 2, 0);
                        setFrame(opponentOf((byte) 2), 5);
                        setAction(opponentOf((byte) 2), (byte) 13);
                        addShot((byte) 2, 0, 18, isFacingRight((byte) 2) ? getBaseX((byte) 2) - 1 : getBaseX((byte) 2), getYPlus((byte) 2, -28));
                    } else if (getActionTimer((byte) 2) == 1) {
                        setShotValue((byte) 2, 0, 0, 10);
                        setScreenFill(16777215);
                    } else if (getActionTimer((byte) 2) == 2) {
                        screenFill = !true;
                        setShotValue((byte) 2, 0, 0, 18);
                    } else if (getActionTimer((byte) 2) == 3) {
                        setAction(opponentOf((byte) 2), (byte) 13);
                        addShot((byte) 2, 0, 14, getSpriteX(opponentOf((byte) 2)), 103);
                        addY(opponentOf((byte) 2), 500 - 200);
                    } else if (getActionTimer((byte) 2) >= 15) {
                        if (getActionTimer((byte) 2) == 15) {
                            // 19 slots cover slot 0 plus the 18 that placeMedusaShots places.
                            setShotCount((byte) 2, 19);
                            // Slot 0 must be rewritten before placeMedusaShots runs, because placeMedusaShots
                            // places slots 1 to 18 relative to field 1 of slot 0.
                            addShot((byte) 2, 0, 7, getSpriteX(opponentOf((byte) 2)), 113);
                            int firstX[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            int firstY[] = {-26, -20, -24, -20, -17, -14, -4, -11, -9};
                            int secondX[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int secondY[] = {-20, -14, -17, -10, -4, -14, -7, -9, -12, -4};
                            placeMedusaShots(firstX, firstY, secondX, secondY);
                        } else if (getActionTimer((byte) 2) == 16) {
                            int firstX[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            int firstY[] = {-20, -16, -19, -15, -12, -10, -4, -7, -6};
                            int secondX[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int secondY[] = {-15, -9, -13, -7, -4, -12, -7, -9, -8, -4};
                            placeMedusaShots(firstX, firstY, secondX, secondY);
                        } else if (getActionTimer((byte) 2) == 17) {
                            int firstX[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            int firstY[] = {-14, -10, -12, -11, -9, -6, -4, -7, -6};
                            int secondX[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int secondY[] = {-14, -11, -7, -8, -4, -6, -7, -9, -5, -4};
                            placeMedusaShots(firstX, firstY, secondX, secondY);
                        } else if (getActionTimer((byte) 2) == 18) {
                            int firstX[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            int firstY[] = {-2, -1, -2, -2, -6, -4, -3, -4, -5};
                            int secondX[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int secondY[] = {-9, -2, -6, -2, -4, -3, -1, -4, -3, -4};
                            placeMedusaShots(firstX, firstY, secondX, secondY);
                            playMusic((byte) 1);
                        }
                    }
                    incActionTimer((byte) 2);
                } else {
                    setAction((byte) 2, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 3:
                if (getActionTimer((byte) 3) < 74) {
                    // This is recomputed on every tick while finisher 3 runs.
                    if (playerChar == MUMMY) {
                        enemyOnTop = true;
                    } else {
                        enemyOnTop = false;
                    }
                    if (getActionTimer((byte) 3) == 0) {
                        setFrame((byte) 3, 8);
                        setFrame(opponentOf((byte) 3), 5);
                        setAction(opponentOf((byte) 3), (byte) 13);
                        addShot((byte) 3, 0, 10, isFacingRight((byte) 3) ? getBaseX(opponentOf((byte) 3)) + 10 : getBaseX(opponentOf((byte) 3)) - 10, 101);
                        addShot((byte) 3, 1, 18, isFacingRight((byte) 3) ? getBaseX(opponentOf((byte) 3)) - 7 : getBaseX(opponentOf((byte) 3)) + 7, 102);
                    } else if (getActionTimer((byte) 3) >= 6) {

                        if (getActionTimer((byte) 3) == 6) {
                            setFrame((byte) 3, 9);
                            setAction(opponentOf((byte) 3), (byte) 13);
                            addY(opponentOf((byte) 3), 400);
                            addShot((byte) 3, 0, 4, getBaseX(opponentOf((byte) 3)), 102);
                        } else if (getActionTimer((byte) 3) < 14) {
                            addToShotValue((byte) 3, 0, 2, -4);
                        } else if (getActionTimer((byte) 3) == 14) {
                            addEffect(0, 0, behindOpponent((byte) 3, -9), 70, !(isFacingRight((byte) 3)));


                            addEffect(1, 0, behindOpponent((byte) 3, 9), 72, (isFacingRight((byte) 3)));


                        } else if (getActionTimer((byte) 3) == 16) {

                            addEffect(2, 0, behindOpponent((byte) 3, -10), 77, !(isFacingRight((byte) 3)));


                            addEffect(3, 0, behindOpponent((byte) 3, 8), 75, (isFacingRight((byte) 3)));

                        } else if (getActionTimer((byte) 3) == 18) {

                            addEffect(4, 0, behindOpponent((byte) 3, -9), 73, !(isFacingRight((byte) 3)));

                        } else if (getActionTimer((byte) 3) == 19) {

                            addEffect(5, 0, behindOpponent((byte) 3, -7), 82, !(isFacingRight((byte) 3)));

                            addEffect(6, 0, behindOpponent((byte) 3, 10), 83, (isFacingRight((byte) 3)));

                        } else if (getActionTimer((byte) 3) == 21) {
                            addEffect(7, 0, behindOpponent((byte) 3, -9), 90, !(isFacingRight((byte) 3)));

                            addEffect(8, 0, behindOpponent((byte) 3, 8), 71, (isFacingRight((byte) 3)));


                        } else if (getActionTimer((byte) 3) == 23) {
                            addEffect(9, 0, behindOpponent((byte) 3, 10), 93, (isFacingRight((byte) 3)));

                        } else if (getActionTimer((byte) 3) == 25) {
                            addEffect(10, 0, behindOpponent((byte) 3, -10), 93, !(isFacingRight((byte) 3)));

                            addEffect(11, 0, behindOpponent((byte) 3, 8), 90, (isFacingRight((byte) 3)));

                            addEffect(12, 0, behindOpponent((byte) 3, -9), 70, !(isFacingRight((byte) 3)));

                        } else if (getActionTimer((byte) 3) == 27) {
                            addEffect(13, 0, behindOpponent((byte) 3, -9), 80, !(isFacingRight((byte) 3)));


                            addEffect(14, 0, behindOpponent((byte) 3, 10), 67, (isFacingRight((byte) 3)));

                        } else if (getActionTimer((byte) 3) == 28) {
                            addEffect(15, 0, behindOpponent((byte) 3, -9), 92, !(isFacingRight((byte) 3)));

                            addEffect(16, 0, behindOpponent((byte) 3, 8), 80, (isFacingRight((byte) 3)));

                        } else if (getActionTimer((byte) 3) == 30) {
                            setShotCount((byte) 3, 0);
                        } else if (getActionTimer((byte) 3) == 31) {
                            setShotCount((byte) 3, 1);
                        } else if (getActionTimer((byte) 3) == 34) {
                            setShotCount((byte) 3, 0);
                        } else if (getActionTimer((byte) 3) == 35) {
                            setShotCount((byte) 3, 1);
                        } else if (getActionTimer((byte) 3) == 37) {
                            setShotCount((byte) 3, 0);
                        } else if (getActionTimer((byte) 3) == 38) {
                            setShotCount((byte) 3, 1);
                        } else if (getActionTimer((byte) 3) == 39) {
                            setShotCount((byte) 3, 0);
                            playMusic((byte) 1);
                        }


                    }
                    incActionTimer((byte) 3);
                } else {
                    setAction((byte) 3, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 4:

                if (getActionTimer((byte) 4) < 65) {
                    setAction(opponentOf((byte) 4), (byte) 13);
                    if (getActionTimer((byte) 4) == 0) {
                        setFrame((byte) 4, 11);
                        setFrame(opponentOf((byte) 4), 5);
                        setSpriteX((byte) 4, -5, 5);
                    } else if (getActionTimer((byte) 4) == 3) {
                        addMadScientistShot();
                        // The +5 here and the -5 on tick 4 cancel; keep them paired or scrollY
                        // drifts.
                        scrollY += 5;
                        addY(opponentOf((byte) 4), -30);
                    } else if (getActionTimer((byte) 4) == 4) {
                        scrollY -= (0 + 5) - 0;
                        setFrame(opponentOf((byte) 4), 6);
                    } else if (getActionTimer((byte) 4) == 5) {
                        startShotRow();
                        addY(opponentOf((byte) 4), 0 + (0 + 5));
                    } else if (getActionTimer((byte) 4) == 6) {
                        addY(opponentOf((byte) 4), 0 + (0 + 5));
                    } else if (getActionTimer((byte) 4) == 7) {
                        addY(opponentOf((byte) 4), 500 - 200);

                        fillShotRow();

                        addEffect(0, 0, behindOpponent((byte) 4, -3), 89, !(isFacingRight((byte) 4)));


                        addEffect(1, 0, behindOpponent((byte) 4, 2), 84, !(isFacingRight((byte) 4)));


                        addEffect(2, 0, behindOpponent((byte) 4, -5), 93, !(isFacingRight((byte) 4)));


                        addEffect(3, 0, behindOpponent((byte) 4, 6), 87, (isFacingRight((byte) 4)));


                    } else if (getActionTimer((byte) 4) == 12) {
                        setShotCount((byte) 4, 1);
                    } else if (getActionTimer((byte) 4) == 13) {
                        fillShotRow();
                        if (isFacingRight((byte) 4)) {

                            // With the flag set, shots sit near scrollX + 128; otherwise they sit
                            // near scrollX. Ticks 19 and 25 make the same choice inline.
                            addEffect(4, 0, (0 + scrollX + 128 - 2), 87, !(isFacingRight((byte) 4)));

                            addEffect(5, 0, (0 + scrollX + 128 + 4), 90, !(isFacingRight((byte) 4)));

                            addEffect(6, 0, (0 + scrollX + 128), 85, !(isFacingRight((byte) 4)));

                        } else {

                            addEffect(4, 0, (0 + scrollX + 2), 87, !(isFacingRight((byte) 4)));

                            addEffect(5, 0, (0 + scrollX - 4), 90, !(isFacingRight((byte) 4)));

                            addEffect(6, 0, (0 + scrollX), 85, !(isFacingRight((byte) 4)));

                        }
                    } else if (getActionTimer((byte) 4) == 18) {
                        setShotCount((byte) 4, 1);
                    } else if (getActionTimer((byte) 4) == 19) {
                        fillShotRow();

                        addEffect(7, 0, (0 + scrollX + ((isFacingRight((byte) 4)) ? 128 - 3 : 3)), 90, !(isFacingRight((byte) 4)));

                        addEffect(8, 0, (0 + scrollX + ((isFacingRight((byte) 4)) ? 128 + 2 : -2)), 88, !(isFacingRight((byte) 4)));

                        addEffect(9, 0, (0 + scrollX + ((isFacingRight((byte) 4)) ? 128 : 0)), 92, !(isFacingRight((byte) 4)));


                    } else if (getActionTimer((byte) 4) == 24) {
                        setShotCount((byte) 4, 1);
                    } else if (getActionTimer((byte) 4) == 25) {
                        fillShotRow();


                        addEffect(10, 0, (0 + scrollX + ((isFacingRight((byte) 4)) ? (128 - 1) : 1)), 86, !(isFacingRight((byte) 4)));


                        addEffect(11, 0, (0 + scrollX + ((isFacingRight((byte) 4)) ? 128 + 3 : -3)), 90, !(isFacingRight((byte) 4)));


                        addEffect(12, 0, (0 + scrollX + ((isFacingRight((byte) 4)) ? 128 : 0)), 88, !(isFacingRight((byte) 4)));


                    } else if (getActionTimer((byte) 4) == 30) {
                        setShotCount((byte) 4, 1);
                        playMusic((byte) 1);
                    }
                    holdSpriteX((byte) 4);
                    incActionTimer((byte) 4);
                } else {
                    setAction((byte) 4, (byte) 0);
                    checkRoundEnd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills slots 1 to 8 with value 8 from the first 8 entries of firstX and firstY, and slots 9
     * to 18 with value 9 from all 10 entries of secondX and secondY. Y offsets are relative to
     * groundY. Shorter arrays throw ArrayIndexOutOfBoundsException.
     */
    void placeMedusaShots(int firstX[], int firstY[], int secondX[], int secondY[]) {
        for (int j = 1; j < 9; j++) {
            addShot((byte) 2, j, 8, getShotValue((byte) 2, 0, 1) + firstX[j - 1], groundY + firstY[j - 1]);
        }

        for (int j = 9; j < 19; j++) {
            addShot((byte) 2, j, 9, getShotValue((byte) 2, 0, 1) + secondX[j - 9], groundY + secondY[j - 9]);
        }
    }

    void performGuard(byte who) {
        setFrame(who, 4);
    }

    /**
     * Moves one side by dx, where negative values move left. When player matches playerChar,
     * this shifts playerBaseX, playerSpriteX and the first playerShotCount rows of playerShots. Otherwise it shifts
     * enemyBaseX, enemySpriteX and the first enemyShotCount rows of enemyShots. playerShotCount and enemyShotCount
     * act as row counts here: zero shifts no rows, and a count above the array's row count throws
     * ArrayIndexOutOfBoundsException. Each row needs at least two columns.
     */
    void shiftFighter(byte player, int dx) {
        if (playerChar == player) {
            playerBaseX += dx;
            playerSpriteX += dx;
            // Entries are shifted too unless the flag is set.
            if (!playerSuperActive) {
                for (int j = 0; j < playerShotCount; j++) {
                    playerShots[j][1] += dx;
                }
                return;
            }

        } else {
            enemyBaseX += dx;
            enemySpriteX += dx;
            if (!enemySuperActive) {
                for (int j = 0; j < enemyShotCount; j++) {
                    enemyShots[j][1] += dx;
                }
            }
        }
    }

/**
 * Two fighters are held in paired fields; the per-player accessors below choose a field by whether
 * the given id equals playerChar, so any other id selects the second fighter's field.
 */
    // Pushes overlapping fighters apart, then recentres the camera between them.
    void updateScroll() {
        this.keepInView();
        if (this.playerFrame != 6 && this.enemyFrame != 6 && this.playerReaction != 3 && this.enemyReaction != 3) {
            if (this.boxesOverlap(this.playerBodyLeft, this.playerBodyRight, this.playerBodyTop, this.playerBodyBottom, this.enemyBodyLeft, this.enemyBodyRight, this.enemyBodyTop, this.enemyBodyBottom)) {
                if (this.playerBaseX <= this.enemyBaseX) {
                    if (this.playerBaseX - (this.playerBodyRight - this.enemyBodyLeft) / 2 < -118) {
                        this.shiftFighter(this.enemyChar, this.playerBodyRight - this.enemyBodyLeft);
                    } else if (this.enemyBaseX + (this.playerBodyRight - this.enemyBodyLeft) / 2 > 246) {
                        this.shiftFighter(this.playerChar, -this.playerBodyRight + this.enemyBodyLeft);
                    } else {
                        this.shiftFighter(this.playerChar, -(this.playerBodyRight - this.enemyBodyLeft) / 2);
                        this.shiftFighter(this.enemyChar, (this.playerBodyRight - this.enemyBodyLeft) / 2);
                    }
                } else if (this.enemyBaseX - (this.enemyBodyRight - this.playerBodyLeft) / 2 < -118) {
                    this.shiftFighter(this.playerChar, this.enemyBodyRight - this.playerBodyLeft);
                } else if (this.playerBaseX + (this.enemyBodyRight - this.playerBodyLeft) / 2 > 246) {
                    this.shiftFighter(this.enemyChar, -(this.enemyBodyRight - this.playerBodyLeft));
                } else {
                    this.shiftFighter(this.enemyChar, -(this.enemyBodyRight - this.playerBodyLeft) / 2);
                    this.shiftFighter(this.playerChar, (this.enemyBodyRight - this.playerBodyLeft) / 2);
                }
            }
        }
        if (this.playerFrame < 3) {
            this.moveToFrame(this.playerChar, this.playerFrame);
        }
        if (this.enemyFrame < 3) {
            this.moveToFrame(this.enemyChar, this.enemyFrame);
        }
        if (this.playerBaseX > -128 && this.playerBaseX < 256 && this.enemyBaseX > -128 && this.enemyBaseX < 256) {
            this.scrollX = (this.playerBaseX + this.enemyBaseX) / 2 - 64;
        }
        if (this.scrollX < -128) {
            this.scrollX = -128;
        } else if (this.scrollX > 128) {
            this.scrollX = 128;
        }
    }

    // Keeps both fighters within the visible area around the camera.
    void keepInView() {
        if (this.enemyBaseX > this.scrollX + 118 && (this.scrollX >= 128 || this.enemyBaseX - this.playerBaseX >= 108)) {
            this.shiftFighter(this.enemyChar, -(this.enemyBaseX - (this.scrollX + 118)));
            this.enemySpriteX = this.enemyBaseX;
        }
        if (this.playerBaseX < this.scrollX + 10 && (this.scrollX <= -128 || this.enemyBaseX - this.playerBaseX >= 108)) {
            this.shiftFighter(this.playerChar, this.scrollX + 10 - this.playerBaseX);
            this.playerSpriteX = this.playerBaseX;
        }
        if (this.enemyBaseX < this.scrollX + 10 && (this.scrollX <= -128 || this.playerBaseX - this.enemyBaseX >= 108)) {
            this.shiftFighter(this.enemyChar, this.scrollX + 10 - this.enemyBaseX);
            this.enemySpriteX = this.enemyBaseX;
        }
        if (this.playerBaseX > this.scrollX + 118 && (this.scrollX >= 128 || this.playerBaseX - this.enemyBaseX >= 108)) {
            this.shiftFighter(this.playerChar, -(this.playerBaseX - (this.scrollX + 118)));
            this.playerSpriteX = this.playerBaseX;
        }
    }

    boolean isFacingRight(byte player) {
        return this.playerChar == player ? this.playerFacingRight : this.enemyFacingRight;
    }

    void setFrame(byte player, int value) {
        if (this.playerChar == player) {
            this.playerFrame = value;
        } else {
            this.enemyFrame = value;
        }
    }

    int getFrame(byte player) {
        return this.playerChar == player ? this.playerFrame : this.enemyFrame;
    }

    void moveBaseX(byte player, int dx, int dy) {
        if (this.playerChar == player) {
            if (this.playerFacingRight) {
                this.playerBaseX += dx;
            } else {
                this.playerBaseX += dy;
            }
        } else if (this.enemyFacingRight) {
            this.enemyBaseX += dx;
        } else {
            this.enemyBaseX += dy;
        }
    }

    void addSpriteX(byte player, int dx, int dy) {
        if (this.playerChar == player) {
            if (this.playerFacingRight) {
                this.playerSpriteX += dx;
            } else {
                this.playerSpriteX += dy;
            }
        } else if (this.enemyFacingRight) {
            this.enemySpriteX += dx;
        } else {
            this.enemySpriteX += dy;
        }
    }

    void addBaseX(byte player, int amount) {
        if (this.playerChar == player) {
            this.playerBaseX += amount;
        } else {
            this.enemyBaseX += amount;
        }
    }

    /**
     * The sprite x is set relative to the base x, using dx or dy chosen by facing.
     */
    void setSpriteX(byte player, int dx, int dy) {
        if (this.playerChar == player) {
            if (this.playerFacingRight) {
                this.playerSpriteX = this.playerBaseX + dx;
            } else {
                this.playerSpriteX = this.playerBaseX + dy;
            }
        } else if (this.enemyFacingRight) {
            this.enemySpriteX = this.enemyBaseX + dx;
        } else {
            this.enemySpriteX = this.enemyBaseX + dy;
        }
    }

    int getBaseX(byte player) {
        return this.playerChar == player ? this.playerBaseX : this.enemyBaseX;
    }

    int getSpriteX(byte player) {
        return this.playerChar == player ? this.playerSpriteX : this.enemySpriteX;
    }

    void setAction(byte player, byte state) {
        if (this.playerChar == player) {
            this.playerAction = state;
        } else {
            this.enemyAction = state;
        }
    }

    void addY(byte player, int amount) {
        if (this.playerChar == player) {
            this.playerY += amount;
        } else {
            this.enemyY += amount;
        }
    }

    int getY(byte player) {
        return this.playerChar == player ? this.playerY : this.enemyY;
    }

    int getYPlus(byte player, int offset) {
        return this.playerChar == player ? this.playerY + offset : this.enemyY + offset;
    }

    /**
     * The player's count (playerShotCount or enemyShotCount) becomes slot + 1 before the three columns of that
     * slot are filled.
     */
    void addShot(byte player, int slot, int value0, int value1, int value2) {
        this.setShotCount(player, slot + 1);
        this.setShotValue(player, slot, 0, value0);
        this.setShotValue(player, slot, 1, value1);
        this.setShotValue(player, slot, 2, value2);
    }

    void setShotValue(byte player, int slot, int column, int value) {
        if (this.playerChar == player) {
            this.playerShots[slot][column] = value;
        } else {
            this.enemyShots[slot][column] = value;
        }
    }

    void addToShotValue(byte player, int slot, int column, int amount) {
        if (this.playerChar == player) {
            this.playerShots[slot][column] += amount;
        } else {
            this.enemyShots[slot][column] += amount;
        }
    }

    void setShotCount(byte player, int value) {
        if (this.playerChar == player) {
            this.playerShotCount = value;
        } else {
            this.enemyShotCount = value;
        }
    }

    int getShotValue(byte player, int slot, int column) {
        if (this.playerChar == player) {
            return this.playerShots[slot][column];
        }
        return this.enemyShots[slot][column];
    }

    void holdSpriteX(byte player) {
        if (this.playerChar == player) {
            this.playerSpriteXHeld = true;
        } else {
            this.enemySpriteXHeld = true;
        }
    }

    /**
     * Returns enemyChar for the active id and playerChar for any other id.
     */
    byte opponentOf(byte player) {
        return this.playerChar == player ? this.enemyChar : this.playerChar;
    }

    int getVelocityY(byte player) {
        return this.playerChar == player ? this.playerVelocityY : this.enemyVelocityY;
    }

    void addVelocityY(byte player, int amount) {
        if (this.playerChar == player) {
            this.playerVelocityY += amount;
        } else {
            this.enemyVelocityY += amount;
        }
    }

    void setVelocityY(byte player, int value) {
        if (this.playerChar == player) {
            this.playerVelocityY = value;
        } else {
            this.enemyVelocityY = value;
        }
    }

    /**
     * The active id writes enemyReaction and the other writes playerReaction, the reverse of the field
     * order.
     */
    void setOpponentReaction(byte player, byte value) {
        if (this.playerChar == player) {
            this.enemyReaction = value;
        } else {
            this.playerReaction = value;
        }
    }

    /**
     * Canvas calls this when it leaves the screen. Only state 2 is switched, to state 20, with
     * gameMenuIndex reset to 0.
     */
    public void hideNotify() {
        if (this.gameState == 2) {
            this.gameMenuIndex = 0;
            this.gameState = 20;
        }
    }

    void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
}
