import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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

		Player mPlayer[] = new Player[5];
		byte guyx[][][] = {
		{{0,0,33,32}, {33,0,36,34},{69,0,26,32}, {95,0,30,38},{0,33,23,36},{23,33,34,28},{78,105,45,10},{92,38,33,14},{92,52,13,16},{105,52,15,8},{105,59,14,8},{0,69,39,46},{39,74,39,26},{78,74,40,31},{39,100,16,14}, {57,33,35,41}},
		{{0,0,28,34}, {28,0,27,33},{55,0,25,34}, {80,0,47,40},{30,34,26,33},{0,34,30,34},{83,76,45,12},  {90,40,38,36},{0,68,29,41},{29,68,54,30},{56,40,34,17},{83,88,23,23},{108,88,23,23},{0,109,35,18},{35,98,35,29},{70,111,44,16}},  	 	{{0,0,32,37}, {32,0,30,36},{62,0,32,36}, {0,37,29,24},{94,0,34,37},{98,37,30,37},{80,74,48,11},  {82,37,16,11},{82,48,7,6},{89,48,9,7},{82,55,13,11},{29,36,34,23},{0,61,41,34},{41,67,31,15},{63,36,19,31}, {0,95,43,32},{43,89,56,39},{99,85,29,11},{99,96,10,7}},
		{{0,0,18,31}, {18,0,19,31},{37,0,21,32}, {58,0,54,34},{112,0,16,36},{68,34,26,28},{0,65,50,8},  {46,34,22,29},{0,31,27,34},{94,36,22,31},{116,36,12,34},{27,34,19,29},{0,73,49,8},{50,63,40,27},{90,69,15,17},{107,73,21,7},{109,80,19,17},{0,90,55,34},{55,90,19,35},{74,97,42,17}}, 	 	{{0,0,27,39}, {27,0,27,40},{54,0,27,41}, {81,0,45,23},{43,76,22,38},{0,39,30,38},{0,114,48,14}, {60,41,24,18},{65,64,35,22},{100,64,21,8},{0,77,43,28},{84,23,39,41},{65,86,29,13}, {0,105,34,9},{30,40,30,36},{65,99,31,29},{100,72,25,46}}};
		byte frameOffsets[][];
		byte attackxy[][][][] = { {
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
		final int groundY = 119;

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

		byte gameState;
		byte prevState;
		byte roundNumber;
		byte turnOwner;
		byte gameMode;
		byte winner;
		byte attackType;
		int tick;
		int stepCount;
		int playerX;
		int playerY;
		int enemyX;
		int enemyY;
		int effectX;
		int effectY;
		boolean paused;
		int[][] playerParts;
		int[][] enemyParts;
		int[][] effectParts;
		int shakeX;
		int shakeY;
		int shakeTime;
		byte playerChar;
		byte enemyChar;
		int playerFrame;
		int enemyFrame;
		byte playerAction;
		byte enemyAction;
		int playerPower;
		int enemyPower;
		int playerDamage;
		int enemyDamage;
		int damageTimer;
		int playerHp;
		int playerHpShown;
		int enemyHp;
		boolean playerHit;
		boolean enemyHit;
		int playerCombo;
		int enemyCombo;
		boolean playerAttacking;
		boolean enemyAttacking;
		boolean playerDefending;
		boolean enemyDefending;
		boolean playerJumping;
		boolean enemyJumping;
		boolean showEffect;
		boolean flashOn;
		boolean roundOver;
		boolean gameOver;
		int attackTimer;
		int attackStep;
		int specialTimer;
		int aiTimer;
		int aiAction;
		int hitX;
		int hitY;
		int sparkX;
		int sparkY;
		int dustX;
		int dustY;
		int shadowX;
		int shadowY;
		int projectileX;
		int projectileY;
		int enemyProjectileX;
		int enemyProjectileY;
		int textX;
		int textY;
		byte playerDir;
		byte enemyDir;
		boolean playerProjectileActive;
		boolean enemyProjectileActive;
		boolean timeUp;
		int roundTime;
		int roundTimer;
		int countdown;
		int messageTimer;
		boolean keyLeftHeld;
		boolean keyRightHeld;
		boolean keyUpHeld;
		boolean keyDownHeld;
		int frameCount;
		int blinkTimer;
		int introTimer;
		int introStep;
		boolean introDone;
		int bonusScore;
		int totalScore;
		int highScore;
		int scrollX;
		int scrollY;
		boolean vibrate;
		boolean slowMotion;
		int textScroll;
		int textLine;
		int textTimer;
		int storyLength;
		boolean isLoading = false;
		boolean loadFailed = false;
		boolean exitRequested;
		int loadProgress;
		String characterNames[] = { "Vampire", "Werewolf", "Medusa", "Mummy", "Mad Scientist" };
		public String textLines[];
		int lineCount;
		Image[] headImages;
		Image[] bgImages;
		Image[] hudImages;
		Image[] background;
		Image[] effectImages;
		Image titleScreen;
		Image fontImage;
		Image cachedImage;
		int backdrop_id;
		Thread mainThread;
		EvilMIDlet mainClass;
		Random rand = new Random(System.currentTimeMillis());
		int frameTime;
		int lastTime;
		int opponentIndex;
		int playerWins;
		int enemyWins;
		String statusText;
		String gameMessage;
		boolean running;
		int sleepTime;
		boolean repaintNeeded;
		boolean keyLocked;
		int ranking[] = new int[5];
		int rankCount = 0;
		int opponents[] = new int[4];
		int gameMenuIndex;
		int opponentSelect;
		boolean choosingOpponent;
		boolean setSound = true;
		int subMenuIndex;
		int colorb = 0xc33d00, colorc = 0xdd1100, colorg = 0x770000, colorr = 0x8811cc;
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		byte pressedKey = -127;
		byte releasedKey = -127;
		int charWidth = font.stringWidth("\u4e00");
		int lineSpacing = 10;
		byte[] frameData;
		byte[][][] weaponAttributes = {
			{ { 0, 0 }, { 0, 1 }, { 0, 0 } },
			{ { 0, 0 }, { -1, 0 }, { 0, 0 } },
			{ { 0, 0 }, { 0, 0 }, { 0, 0 } },
			{ { 0, 0 }, { -1, 0 }, { 0, 0 } },
			{ { 0, 0 }, { 0, 0 }, { 0, 0 } },
		};
		int toneFrequencies[] = { 880, 740, 1109 };
		int toneIndex;
		int toneTimer;
		int volume;
		byte soundID = -1;
		boolean firstFrame = true;

	GameCanvas(EvilMIDlet evilMIDlet) {
		mainClass = evilMIDlet;
		setState((byte) 0);
	}

	// Reads a slice of the packed resource file, shifting every byte back by start_offset.
	protected byte[] loadResourceBytes(int start_offset, int begindex, int buffersize) {
		try {
			byte[] b = new byte[buffersize];
			InputStream isbig = getClass().getResourceAsStream("/b");
			isbig.skip(begindex);
			for (int k = 0; k < buffersize; k++) {
				// read() returns 0..255; after the subtraction the cast keeps only the low 8 bits.
				// For example, a stored 3 with offset 5 gives -2.
				b[k] = (byte) (isbig.read() - start_offset);
			}
			isbig.close();
			collectGarbage();
			return b;
		} catch (Exception ex) {
			// Any I/O failure yields null instead of a partial buffer.
			return null;
		}
	}

	Player loadPlayer(String path) {
		Player player = null;
		try {
			InputStream is = getClass().getResourceAsStream(path);

			player = Manager.createPlayer(is, "audio/midi");
			player.prefetch();

			is.close();
			is = null;
			collectGarbage();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This is null when the resource could not be opened or prefetched.
		return player;
	}

	void playMusic(byte soundID) {
		// The current track is stopped only when a different one was playing. Asking for the same
		// ID restarts it without reloading.
		if (this.soundID != soundID && this.soundID != -1) {
			stopMusic(this.soundID);
		}
		// The ID is recorded even when sound is off, so the next change of track still stops the
		// right slot.
		this.soundID = soundID;
		if (setSound) {
			// Players are cached per ID, so soundID must be 0..4. If loading failed, the slot
			// stays null and start() throws into the catch below.
			if (mPlayer[soundID] == null) {
				mPlayer[soundID] = loadPlayer("/" + soundID + ".rbx");
			}
			try {
				mPlayer[soundID].start();
			} catch (Exception ex) {
				System.out.println("Play error");
			}
		}
	}

	void stopMusic(byte soundID) {
		if (mPlayer[soundID] != null) {
			try {

				mPlayer[soundID].stop();
				mPlayer[soundID].close();
				// Closed players are dropped, so the next playMusic for this ID builds a new one.
				mPlayer[soundID] = null;
			} catch (Exception ex) {
				System.out.println("Stop error");
			}
		}
	}

	void stopAllMusic() {
		// The bound matches the five slots of mPlayer.
		for ( byte i = 0; i < 5; i++) {
			stopMusic(i);
		}
	}

	void setState(byte s) {
		gameState = s;
		// Every state change through here resets backdrop_id. Code that assigns gameState directly
		// keeps the current value.
		backdrop_id = 0;
	}

	// Images are stored back to back in the packed file; the offset is the sum of the preceding lengths.
	Image createimage2(int Offset) {
		int length[] = { 3211, 3693, 3751, 3626, 4057, 412, 915, 2747, 1401, 1276, 1409, 892, 998, 244 };
		int allofSetAndLength = 0;
		for (int i = 0; i < Offset; i++) {
			// Each image starts where the previous ones end. For example, createimage2(2) starts
			// at 3211 + 3693 = 6904 and reads 3751 bytes. Offset must be 0..13.
			allofSetAndLength += length[i];
		}

		try {
			// A null from loadResourceBytes makes createImage throw, so any load failure ends in a
			// null return here.
			return Image.createImage(loadResourceBytes(5, allofSetAndLength, length[Offset]), 0, length[Offset]);
		} catch (Exception e) {
			System.out.println("create Image faile");
		}
		return null;
	}

	void releaseImage() {
		cachedImage = null;
		collectGarbage();
	}

	void Auto_ready_everyNode() {
		titleScreen = createimage2(7);
		fontImage = createimage2(13);

		gameMenuIndex = 0;
		setState((byte) 1);
	}

	void loading2() {
		titleScreen = null;
		collectGarbage();
	}

	void loadImageMap() {
		createGodImgs();

		frameOffsets = new byte[][] { { -10, 3 }, { -10, 0 }, { -7, -3 }, { -3, 0 }, { -7, 0 }, { -8, 3 },
				{ -3, 0 }, { -10, -3 }, { 1, 0 }, { -5, 0 } };
	}

	void unloadMapImages() {
		frameOffsets = null;
		hudImages = null;
		headImages = null;
		bgImages = null;
		collectGarbage();
	}

	Image cutImage(Image src, int x, int y, int w, int h, int transform) {
		// Only the width and height are clamped so the region ends inside src; x and y are used as
		// given.
		if (x + w > src.getWidth())
			w = src.getWidth() - x;
		if (y + h > src.getHeight())
			h = src.getHeight() - y;
		Image image = Image.createImage(src, x, y, w, h, transform);
		return image;
	}

	void loadRuntimeResouces() {
		background = new Image[5];

		for (int mapIdx = 0; mapIdx < 5; ++mapIdx) {
			Image tmp = createimage2(mapIdx);
			// Each backdrop is cut from its sheet using rectangle 1 of that map's guyx row. For
			// example, map 0 yields 36x34 pixels at (33,0).
			background[mapIdx] = cutImage(tmp, guyx[mapIdx][1][0], guyx[mapIdx][1][1], guyx[mapIdx][1][2], guyx[mapIdx][1][3], 0);
			// The full sheet is released before the next one is loaded, so only one is held at a
			// time.
			tmp = null;
			collectGarbage();
		}

		collectGarbage();
		gameMenuIndex = 0;
		choosingOpponent = false;
		opponentSelect = -1;
		loading2();
	}

	void unloadRuntimeResouces() {
		background = null;
		collectGarbage();
	}

	public void setMessage( byte index) {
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
		// Keys not listed come back unchanged, so callers can still compare raw codes such as
		// keySoftLeft.
		return key;
	}

	void handleMainMenuKey(int key) {
		// Soft-left activates the highlighted item, while a key accepted by isConfirmKey ends the
		// MIDlet at once.
		if (key == keySoftLeft)
			keyManagePressed();
		else if (isConfirmKey(key))
			mainClass.notifyDestroyed();
		else {
			// Items 6 and 7 are the sound off/on entries; only the one matching the current setting is visited.
			switch (convertKey(key)) {
			case Canvas.LEFT:
				if (gameMenuIndex == 8 && setSound) {
					gameMenuIndex -= 2;
				} else if (gameMenuIndex == 7 && !setSound) {
					gameMenuIndex -= 2;
				} else {
					gameMenuIndex--;
				}
				break;
			case Canvas.RIGHT:
				if (gameMenuIndex == 5 && !setSound) {
					gameMenuIndex += 2;
				} else if (gameMenuIndex == 6 && setSound) {
					gameMenuIndex += 2;
				} else {
					gameMenuIndex++;
				}
				break;
			case Canvas.FIRE:
				keyManagePressed();
				break;
			default:
				;
			}
		}
		// This wraps the index into 0..9, so LEFT on item 0 lands on 9 and RIGHT on 9 lands on 0.
		gameMenuIndex = (gameMenuIndex + 10) % 10;
	}

	void keyManagePressed() {
		switch (gameMenuIndex) {
		// Items 0..3 all go to state 21 and differ only in gameMode. Items 0 and 2 also clear any
		// earlier opponent choice.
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
			openSubMenu();
			break;
		case 5:
			setState((byte) 10);
			break;
		case 6:
			setSound = false;
			// The cursor moves onto the matching sound-on entry so it stays on the toggle that is
			// now visible. Case 7 does the reverse.
			gameMenuIndex++;
			break;
		case 7:
			setSound = true;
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

	void handleWorldMapKey(int key) {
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
				if ((opponentSelect + 5) % 5 == gameMenuIndex) {
					opponentSelect++;
				}
			}
		} else if (convertKey(key) == Canvas.FIRE || key == keySoftLeft) {
			switch (gameMode) {
			case 0:
				unloadRuntimeResouces();
				opponentIndex = 0;
				playerChar = (byte) gameMenuIndex;
				loadPlayerCharacter();
				prepareOpponents();
				enemyChar = (byte) opponents[opponentIndex];
				// gameMessage must be set before wrapText, which reads that field.
				gameMessage = "Devil world: A place parallel to the human world, where the strongest, most wicked and fiercest devils live together. They choose the most powerful devil to rule its world by 'the death fight', the final winner will be the king of the devils and the new ruler of its world. Unprecedented intensive death struggle fighting for the hegemony is performing right here, right now!";
				storyLength = 345;
				setState((byte) 8);
				wrapText(gameMessage, 124);
				loadOpponent();
				break;
			case 1:
				if (!choosingOpponent) {
					playerChar = (byte) gameMenuIndex;
					loadPlayerCharacter();
					choosingOpponent = true;
					// The first proposed opponent is the character after the player's, wrapping
					// from 4 to 0.
					opponentSelect = (gameMenuIndex + 1) % 5;
					break;
				}
				opponentIndex = 0;
				unloadRuntimeResouces();
				choosingOpponent = false;
				enemyChar = (byte) opponentSelect;
				gameState = 2;
				loadOpponent();
				// In this mode both sides start with 50 HP, and turnOwner begins at 1.
				playerHp = 50;
				enemyHp = 50;
				statusText = "";
				turnOwner = 1;
				break;
			case 2:
				opponentIndex = 0;
				unloadRuntimeResouces();
				playerChar = (byte) gameMenuIndex;
				loadPlayerCharacter();
				prepareOpponents();
				// The remainder of nextInt() by 4 lies in -3..3, so its absolute value is always a
				// valid index 0..3 into opponents.
				enemyChar = (byte) opponents[Math.abs(rand.nextInt() % 4)];
				setState((byte) 6);
				loadOpponent();
				break;
			case 3:
				if (!choosingOpponent) {
					playerChar = (byte) gameMenuIndex;
					choosingOpponent = true;
					opponentSelect = (gameMenuIndex + 1) % 5;
					break;
				}
				opponentIndex = 0;
				unloadRuntimeResouces();
				loadPlayerCharacter();
				choosingOpponent = false;
				enemyChar = (byte) opponentSelect;
				setState((byte) 6);
				loadOpponent();
				statusText = "";
				break;
			default:
				;
			}
			backdrop_id = 0;
		}
		// Both cursors wrap into 0..4 here, after any move or selection, so -1 becomes 4 and 5
		// becomes 0.
		gameMenuIndex = (gameMenuIndex + 5) % 5;
		if (choosingOpponent) {
			opponentSelect = (opponentSelect + 5) % 5;
		}
		if (isConfirmKey(key)) {
			unloadRuntimeResouces();
			Auto_ready_everyNode();
		}
	}

	// Breaks gameMessage into lines no wider than maxWidth; '|' forces a new line.
	void wrapText(String text, int maxWidth) {
		textLines = new String[100];
		font.getHeight();
		String line = "";
		String word = "";
		int lineWidth = 0;
		int lastBreak = 0;
		int lineIndex = 0;
		try {
			// The loop reads the gameMessage field, not the text parameter, so callers assign
			// gameMessage before calling. At most 100 lines fit; an overflow throws into the empty
			// catch, and lineCount keeps the lines counted so far.
			for (int pos = 0; pos < gameMessage.length(); pos++) {
				char ch = gameMessage.charAt(pos);
				if (ch == ' ') {
					line = line + word + " ";
					lineWidth += font.stringWidth(word + " ");
					lastBreak = pos;
					word = "";
				} else if (ch == '|') {
					line = line + word + " ";
					lastBreak = pos;
					word = "";
					lineIndex++;
					lineWidth = 0;
				} else if (pos == gameMessage.length() - 1) {
					word = word + ch;
					line = line + word;
					textLines[lineIndex] = line;
					lineIndex++;
				} else if (lineWidth + font.stringWidth(word + " ") >= maxWidth) {
					if (pos == gameMessage.length() - 1) {}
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

	void openSubMenu() {
		subMenuIndex = 0;
		gameState = 3;
	}

	void handleSubMenuKey(int key) {
		switch (convertKey(key)) {
		case Canvas.UP:
			// The sub-menu index is clamped to 0..4 rather than wrapped.
			if (subMenuIndex > 0) {
				subMenuIndex--;
			}
			break;
		case Canvas.DOWN:
			if (subMenuIndex < 4) {
				subMenuIndex++;
			}
			break;
		default:
			;
		}
		if (isConfirmKey(key)) {
			// Confirm returns to state 1 when bgImages is null, and to state 14 otherwise.
			if (bgImages == null) {
				gameState = 1;
			} else {
				gameState = 14;
			}
		}
	}

	void handleBackKey(int key) {
		if (key == keySoftLeft) {
			// Wins and HP are zeroed before resetBattle runs, and then play re-enters state 6.
			playerWins = 0;
			enemyWins = 0;
			playerHp = 0;
			enemyHp = 0;
			resetBattle();
			gameState = 6;
		}
		if (isConfirmKey(key)) {
			unloadMapImages();
			Auto_ready_everyNode();
		}
	}

}
