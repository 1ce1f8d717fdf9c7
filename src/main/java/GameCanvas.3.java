import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * GameCanvas.java
 *
 * Game loop, input handling, and drawing of the fight screen.
 */
public class GameCanvas extends Canvas implements Runnable {

    // === Constants ===
    final byte stateTitle;
    final byte stateMenu;
    final byte stateFight;
    final byte stateSelect;
    final byte stateOptions;
    final byte stateStory;
    final byte stateResult;
    final byte stateHelp;
    final byte statePause;
    final byte stateQuit;

    // === Look-up tables ===
    byte[][][] frameData;
    byte[][] portraitOffsets;
    byte[][][][] bgLayout;
    final byte characterCount;
    final byte stageCount;

    // === Engine State ===
    byte gameState;
    byte playerAction;
    byte enemyAction;
    byte fightPhase;
    byte gameMode;
    int scrollX;
    int scrollY;
    int playerX;
    int playerY;
    int enemyX;
    int enemyVelY;
    int enemyY;
    int[][] playerShots;
    int[][] enemyShots;
    int[][] hitEffects;
    int playerShotCount;
    int enemyShotCount;
    int hitEffectCount;
    byte playerChar;
    byte stage;
    int playerFrame;
    int enemyFrame;
    int playerVelX;
    int playerHp;
    int enemyHp;
    int playerLevel;
    int playerPower;
    int enemyLevel;
    int enemyPower;
    boolean playerUnflipped;
    boolean enemyUnflipped;
    int attackVariant;
    boolean keyLeftHeld;
    boolean keyRightHeld;
    int playerTimer;
    int enemyTimer;
    int animCounter;
    boolean hpBlink;
    boolean playerPowerBlink;
    boolean enemyPowerBlink;
    int hitPause;
    int playerHits;
    int enemyHits;
    boolean playerHitLanded;
    boolean enemyHitLanded;
    int sparkX;
    int sparkY;
    boolean showLightning;
    int sparkStep;
    int playerDisabledTimer;
    int enemyDisabledTimer;
    boolean flashRing;
    boolean flashBurst;
    int flashStep;
    int flashX;
    int flashY;

    // === Input state ===
    boolean keyDown;
    int lastKey;

    // === Images ===
    Image[] playerImages;
    Image[] enemyImages;
    Image[] effectImages;
    Image[] extraImages;
    Image[] bgImages;

    // === Round / HUD state ===
    int phaseTimer;
    Random random;
    int timeLeft;
    int playerWins;
    int enemyWins;
    String message;
    String subMessage;
    boolean screenFill;
    int fillColor;
    boolean showMessage;
    boolean showCombo;
    int[] comboKeys;
    int comboIndex;
    int[] records;
    int menuCursor;
    boolean musicOn;
    byte savedPlayerAction;
    byte savedEnemyAction;
    int frameCount;
    byte selectedItem;
    boolean inputReady;

    /**
     * Cut the hit-effect frames out of sheet 5.
     */
    void loadMenuImages() {
        // {x, y, w, h} inside sheet 5
        byte[][] spriteInfo = {{0, 16, 11, 9}, {0, 0, 25, 16}, {25, 0, 31, 23}, {11, 16, 10, 16}};
        Image image = loadImage(5);
        effectImages = null;
        effectImages = new Image[4];
        for (int i = 0; i < spriteInfo.length; i++) {
            effectImages[i] = cropImage(image, spriteInfo[i][0], spriteInfo[i][1], spriteInfo[i][2], spriteInfo[i][3], 0);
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
        // stage must be 0..4, the number of piece lists here.
        int lng = spriteInfo[stage].length;
        // The old pieces are dropped and collected before the new sheet loads, so both sets are
        // never held at once.
        bgImages = null;
        collectGarbage();
        bgImages = new Image[lng];
        Image image = loadImage(stage + 8);
        for (int i = 0; i < lng; i++) {
            bgImages[i] = cropImage(image, spriteInfo[stage][i][0], spriteInfo[stage][i][1], spriteInfo[stage][i][2], spriteInfo[stage][i][3], 0);
        }
        image = null;
    }

    void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Draw every placed background piece of the current stage, shifted by (x, y).
     */
    void drawSprites(Graphics g, int x, int y) {
        // bgImages[i] is the piece for layout row i, so a stage's layout may not have more rows
        // than loadBgImage cuts pieces.
        for (int i = 0; i < bgLayout[stage].length; i++) {
            for (int j = 0; j < bgLayout[stage][i].length; j++) {
                // Layout y is relative to the play area, which starts below the 16 px top border.
                g.drawImage(bgImages[i], x + bgLayout[stage][i][j][0], y + bgLayout[stage][i][j][1] + 16, 20);
            }
        }
    }

    /**
     * Draw the stage background: colour bands, the tiled pieces, the black
     * borders, the screen fill and the flash ring.
     *
     * @param g The graphics context where to perform the draw.
     * @param start Indicate if this is the first run.
     */
    void drawBackgroundFlat(Graphics g, boolean start) {
        switch (stage) {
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
        // The layout is drawn three times, 128 px apart, so it repeats one screen to either side
        // of the scroll position.
        drawSprites(g, -128 - scrollX, -scrollY);
        drawSprites(g, -scrollX, -scrollY);
        drawSprites(g, 128 - scrollX, -scrollY);
        // The borders are painted after the pieces so no piece shows in the HUD strips.
        g.setColor(0);
        g.fillRect(0, 0, 128, 16);
        g.fillRect(0, 144, 128, 16);
        if (screenFill) {
            g.setColor(fillColor);
            g.fillRect(0, 0, 128, 160);
        }
        if (flashRing) {
            g.setColor(16777215);
            // Filled on the first frame and outlined on the second. flashStep is shared with
            // flashBurst in drawHud.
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
     * hit counters, timer, messages and the combo input.
     */
    void drawHud(Graphics g, boolean start) {
        // Whichever fighter has id 4 ends the lightning and screen fill when its action timer hits
        // 27.
        if (getActionTimer((byte) 4) == 27) {
            showLightning = false;
            screenFill = false;
        }
        if (showLightning) {
            g.setColor(16775388);
            g.drawLine(sparkX + 10, sparkY - 21, sparkX - 10, sparkY + 21);
            g.drawLine(sparkX - 3, sparkY - 14, sparkX + 3, sparkY + 14);
            g.drawLine(sparkX - 15, sparkY, sparkX + 15, sparkY);
            for (int i = 0; i < 5; i++) {
                g.drawLine(sparkX + 15 + i, sparkY + 15 - i, sparkX - 16 - i, sparkY - 16 + i);
            }
            for (int i = 0; i < 3; i++) {
                g.drawLine(sparkX - 7 - i, sparkY + 7 - i, sparkX + 8 + i, sparkY - 9 + i);
            }
            g.fillArc(sparkX - 3, sparkY - 3, 7, 7, 0, 360);
            showLightning = false;
            screenFill = false;
        }
        // Filled oval on the first frame, outline on the second, then nothing until sparkStep is
        // reset.
        if (sparkStep < 2) {
            // setColor ignores the top byte of the int, so only the low 24 bits give the colour.
            g.setColor(-521212178);
            if (sparkStep == 0) {
                g.fillArc(sparkX - 10, sparkY - 10, 27, 19, 0, 360);
            } else {
                g.drawArc(sparkX - 10, sparkY - 10, 27, 19, 0, 360);
            }
            sparkStep++;
        }
        // hit effects: {frame, x, y, flipped}
        for (int i = 0; i < hitEffectCount; i++) {
            // Effects advance one frame per draw. After frame 4 they stay in the array but are
            // skipped; hitEffectCount is not reduced here.
            if (hitEffects[i][0] < 4) {
                if (hitEffects[i][3] == 0) {
                    g.drawImage(effectImages[hitEffects[i][0]], hitEffects[i][1], hitEffects[i][2], 36);
                } else {
                    // Mirrored effects anchor on the right edge (40) where plain ones anchor on
                    // the left (36).
                    drawFlipped(g, start, effectImages[hitEffects[i][0]], hitEffects[i][1], hitEffects[i][2], 40);
                }
                hitEffects[i][0]++;
            }
        }
        if (flashBurst) {
            if (flashStep < 4) {
                g.setColor(16777215);
                if (flashStep == 0) {
                    // Offsets of 8 * step keep the ring centred on (flashX, flashY) while its
                    // diameter shrinks 48, 32, 16, 0 over steps 0..3.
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
        // hpBlink flips on every drawn frame, so a bar under 30 hp alternates colour each frame.
        if (playerHp < 30 && hpBlink) {
            g.setColor(16774799);
        }
        // Width is hp / 2: 100 hp fills 50 px, inside the 51 px frame.
        g.fillRect(1, 11, playerHp / 2, 4);
        g.setColor(16711680);
        if (enemyHp < 30 && hpBlink) {
            g.setColor(16774799);
        }
        // The enemy bar is right-aligned and grows leftward: 100 hp gives x = 128 - 50 - 1 = 77.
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
        if (playerPower < 50) {
            g.setColor(12533503);
            // Only power within the current ten is shown: 37 power draws 7 * 4 = 28 px. From 50 up
            // the gauge is full and blinks.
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
            // Right-aligned so the bar always ends at x = 117; 37 power gives width 28 at x = 89.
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
            // Win marks have two slots per side, since a match ends at two wins.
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
            g.drawString(message, 64, 80, 33);
        }
        if (showCombo) {
            for (int i = 0; i < 5; i++) {
                if (i < comboIndex) {
                    g.setColor(52462);
                } else {
                    g.setColor(16777215);
                }
                // The five digits are centred on x = 64, 10 px apart: 44, 54, 64, 74, 84.
                g.drawString(String.valueOf(comboKeys[i]), 64 + (i - 2) * 10, 60, 33);
            }
            g.setColor(16777215);
            g.drawRoundRect(34, 70, 60, 7, 6, 6);
            g.setColor(52462);
            // The bar shrinks 3 px per tick across the input window: 60 px at phaseTimer 20, 30 px
            // at 30 and 0 px at 40.
            g.fillRoundRect(35, 71, 60 - (phaseTimer - 20) * 3, 6, 4, 4);
        }
        drawPortraits(g, start);
    }

    /**
     * Draw the two fighter portraits in the top corners.
     */
    void drawPortraits(Graphics g, boolean start) {
        // Each portrait is clipped to a 15x10 corner window. The clip stays set to the right
        // corner after this, so later drawing with g must set its own clip.
        g.setClip(0, 0, 15, 10);
        g.drawImage(playerImages[0], portraitOffsets[playerChar][0], portraitOffsets[playerChar][1], 20);
        g.setClip(113, 0, 15, 10);
        // The enemy portrait row is stage + 5; the enemy is identified by stage here and in
        // addHits.
        drawFlipped(g, start, enemyImages[0], 113 + portraitOffsets[stage + 5][0], portraitOffsets[stage + 5][1], 20);
    }

    /**
     * Draw the player and the player's shots.
     */
    void drawPlayer(Graphics g, boolean start) {
        if (playerUnflipped) {
            g.drawImage(playerImages[playerFrame], playerX - scrollX, playerY, 33);
            for (int i = 0; i < playerShotCount; i++) {
                g.drawImage(playerImages[playerShots[i][0]], playerShots[i][1] - scrollX, playerShots[i][2], 3);
            }
            return;
        }
        drawFlipped(g, start, playerImages[playerFrame], playerX - scrollX, playerY, 33);
        for (int i = 0; i < playerShotCount; i++) {
            drawFlipped(g, start, playerImages[playerShots[i][0]], playerShots[i][1] - scrollX, playerShots[i][2], 3);
        }
    }

    /**
     * Draw the enemy and the enemy's shots.
     */
    void drawEnemy(Graphics g, boolean start) {
        if (enemyUnflipped) {
            g.drawImage(enemyImages[enemyFrame], enemyX - scrollX, enemyY, 33);
            for (int i = 0; i < enemyShotCount; i++) {
                g.drawImage(enemyImages[enemyShots[i][0]], enemyShots[i][1] - scrollX, enemyShots[i][2], 3);
            }
            return;
        }
        drawFlipped(g, start, enemyImages[enemyFrame], enemyX - scrollX, enemyY, 33);
        for (int i = 0; i < enemyShotCount; i++) {
            drawFlipped(g, start, enemyImages[enemyShots[i][0]], enemyShots[i][1] - scrollX, enemyShots[i][2], 3);
        }
    }

    /**
     * Main loop: one tick and one repaint about every 100 ms.
     */
    public void run() {
        while (true) {
            long t0 = System.currentTimeMillis();
            beat();
            repaint();
            serviceRepaints();
            // The collector is asked to run every tick, between painting and sleeping, so its
            // pause counts toward the 100 ms budget.
            collectGarbage();
            long t1 = System.currentTimeMillis();
            // Pads each tick to about 100 ms: a tick that took 30 ms sleeps 70 ms. A tick of 100
            // ms or more runs the next one at once with no catch-up, so the game slows down
            // instead of skipping ticks.
            if (t1 - t0 < 100L) {
                try {
                    Thread.sleep(100L + t0 - t1);
                } catch (Exception ex) {
                }
            }
        }
    }

    boolean isRightSoftKey(int key) {
        // Only key code -7 counts.
        if (key != -7 && key != -7) {
            return false;
        }
        return true;
    }

    public void keyPressed(int key) {
        if (inputReady) {
            switch (gameState) {
                case 1:
                    menuKeyPressed(key);
                    break;
                case 2:
                    if (fightPhase == 1) {
                        handleFightKey(key);
                    } else if (fightPhase == 2 && phaseTimer >= 20 && phaseTimer < 40) {
                        handleComboKey(key);
                    }
                    // In a fight, -6 opens state 14 with the cursor at the top and -7 opens state
                    // 20. In state 20, -7 returns to the fight.
                    if (key == -6) {
                        menuCursor = 0;
                        gameState = 14;
                    }
                    if (key == -7) {
                        gameState = 20;
                    }
                    break;
                case 3:
                    selectKeyPressed(key);
                    break;
                case 5:
                    optionKeyPressed(key);
                    break;
                case 8:
                    if (isRightSoftKey(key)) {
                        continueStory();
                    }
                    break;
                case 9:
                    resultKeyPressed(key);
                    break;
                case 10:
                    if (isRightSoftKey(key)) {
                        gameState = 1;
                    }
                    break;
                case 14:
                    pauseKeyPressed(key);
                    break;
                case 15:
                    if (isRightSoftKey(key)) {
                        leaveGame();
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
        // This runs for every key in phase 1, including the soft keys, before keyPressed checks
        // for -6 and -7.
        resetPlayerMove();
        keyDown = true;
        this.lastKey = key;
        switch (key) {
            case 48:
                // Key 0 needs an idle fighter plus level above 2 and 30 hp or less; mode 1 allows
                // it at any time. Costs are 30 power here, 10 for key 7 and 20 for keys 8 and 9,
                // and nothing in mode 1. Key 5 adds one power.
                if (playerAction == 0 && (playerLevel > 2 && playerHp <= 30 || gameMode == 1)) {
                    resetPlayerAction();
                    playerAction = 8;
                    if (gameMode != 1) {
                        playerPower -= 30;
                    }
                }
                break;
            case 53:
                if (playerAction == 0) {
                    resetPlayerAction();
                    playerPower++;
                    switch (attackVariant) {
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
            case 55:
                if (playerAction == 0 && playerLevel > 0) {
                    resetPlayerAction();
                    playerAction = 5;
                    if (gameMode != 1) {
                        playerPower -= 10;
                    }
                }
                break;
            case 56:
                if (playerAction == 0 && playerLevel > 1) {
                    resetPlayerAction();
                    playerAction = 6;
                    if (gameMode != 1) {
                        playerPower -= 20;
                    }
                }
                break;
            case 57:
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

    /**
     * Snaps the player back to y = 119 and restarts the action timer.
     */
    void resetPlayerAction() {
        playerY = 119;
        playerTimer = 0;
        playerHitLanded = false;
    }

    /**
     * Check a digit of the finishing combo; five right digits finish the enemy.
     */
    void handleComboKey(int key) {
        // Key codes 48..57 become digits 0..9. Any wrong digit sends the player back to the first
        // digit of the combo, not just one step back.
        if (!checkComboDigit(key - 48)) {
            comboIndex = 0;
        }
        // After the fifth correct digit, fightPhase leaves 2. keyPressed then stops calling this
        // method, so comboIndex never reaches 5 inside checkComboDigit, which would index past
        // comboKeys.
        if (comboIndex == 5) {
            showCombo = false;
            playerAction = 9;
            fightPhase = -127;
            playerTimer = 0;
        }
    }

    /**
     * Roll five random digits for the finishing combo.
     */
    void generateCombo() {
        comboIndex = 0;
        for (int i = 0; i < 5; i++) {
            // nextInt() % 10 can be negative in Java; abs folds it into 0..9.
            comboKeys[i] = Math.abs(random.nextInt() % 10);
        }
    }

    boolean checkComboDigit(int digit) {
        if (digit == comboKeys[comboIndex]) {
            comboIndex++;
            return true;
        }
        return false;
    }

    void endRound() {
        fightPhase = 4;
        resetFighters();
        phaseTimer = 0;
    }

    /**
     * Any id other than playerChar reads the enemy timer. If both fighters share an id, the
     * player's timer is used.
     */
    int getActionTimer(byte fighter) {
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

    /**
     * Any release clears every held flag, not just the key that was let go.
     */
    protected void keyReleased(int key) {
        keyDown = false;
        keyRightHeld = false;
        keyLeftHeld = false;
    }

    /**
     * One tick of the fight: round intro, fighting, finishing combo and
     * round end, then the per-frame updates.
     */
    void updateFight() {
        // fightPhase -127, set once a finisher starts, matches no case here; only the per-tick
        // updates after the switch run.
        switch (fightPhase) {
            case 0:
                if (phaseTimer == 0) {
                    playSound((byte) 3);
                }
                showMessage = true;
                if (phaseTimer < 10) {
                    if (gameMode == 2) {
                        message = "Ready!";
                    } else if (playerWins + enemyWins + 1 == 1) {
                        message = "Round 1";
                    } else if (playerWins + enemyWins + 1 == 2) {
                        message = "Round 2";
                    } else if (playerWins + enemyWins + 1 == 3) {
                        message = "Round 3";
                    }
                } else if (phaseTimer < 20) {
                    message = "Fight!";
                } else {
                    message = "";
                    fightPhase = 1;
                    showMessage = false;
                }
                phaseTimer++;
                break;
            case 1:
                if (musicOn) {
                    playSound((byte) 4);
                } else {
                    stopSound();
                }
                handleHeldKeys();
                if (gameMode == 0 || gameMode == 3) {
                    countDown();
                }
                if (gameMode != 1) {
                    runEnemyAi();
                }
                // endRound runs before the clamps below. The clamps keep the life bars from
                // getting a negative width.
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
                    // combo, and 40 ends the input window. Ticks 40..59 show "Input failed!" and
                    // 60 moves on. A correct combo sets fightPhase to -127, so this branch stops
                    // running.
                    if (phaseTimer < 40 && playerAction != 9) {
                        if (phaseTimer == 0) {
                            message = "Kill It!";
                            showMessage = true;
                            enemyAction = 0;
                            resetFighters();
                        }
                        if (phaseTimer == 20) {
                            generateCombo();
                            showMessage = false;
                            showCombo = true;
                        }
                        phaseTimer++;
                    } else if (phaseTimer < 60) {
                        enemyAction = 13;
                        enemyFrame = 6;
                        showCombo = false;
                        message = "Input failed!";
                        showMessage = true;
                        phaseTimer++;
                    } else {
                        showCombo = false;
                        showMessage = false;
                        nextRound();
                    }
                }
                if (enemyWins == 2) {
                    enemyAction = 9;
                    playerAction = 0;
                    fightPhase = -127;
                    // Starting the enemy timer at -10 gives ten extra counted ticks before the
                    // finisher timer reaches 0.
                    enemyTimer = -10;
                }
                break;
            case 4:
                // For ticks 0..14 the screen flashes white 3 ticks on and 3 off, but only while
                // timeLeft is above 0.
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
                        // The round goes to whoever has more hp left. Equal hp is a draw and adds
                        // no win, so the next intro repeats the same round number.
                        if (enemyHp < playerHp) {
                            playerWins++;
                            message = "You Win!";
                        } else if (playerHp < enemyHp) {
                            enemyWins++;
                            message = "You Lose!";
                        } else {
                            message = "Draw!";
                        }
                    }
                    phaseTimer++;
                    break;
                }
                showMessage = false;
                if (playerWins != 2 && enemyWins != 2) {
                    // In mode 2 each opponent is a single round: winning moves to the next
                    // opponent, while losing or a draw changes to state 7.
                    if (gameMode == 2) {
                        if (playerHp > enemyHp) {
                            nextOpponent();
                        } else {
                            changeState((byte) 7);
                        }
                    } else {
                        nextRound();
                    }
                } else {
                    fightPhase = 2;
                }
                phaseTimer = 0;
                break;
            default:
                break;
        }
        // animCounter cycles 0, 1, 2.
        if (animCounter < 2) {
            animCounter++;
        } else {
            animCounter = 0;
        }
        updatePlayer();
        updateEnemy();
        updatePlayerShots();
        updateEnemyShots();
        updateCamera();
        checkHits();
        // Action 127 is a hold: each side gets its saved action back once the other side is not in
        // action 8. The both-127 check must come after the restores, and it gives the player
        // action 8.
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
        // Hits count only while the opposing fighter is in action 11.
        if (playerChar == fighter && enemyAction == 11) {
            playerHits += count;
        }
        if (stage == fighter && playerAction == 11) {
            enemyHits += count;
        }
    }
}
