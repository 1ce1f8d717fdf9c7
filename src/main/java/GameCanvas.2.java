import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   final byte key0;
   final byte key1;
   final byte key2;
   final byte key3;
   final byte key4;
   final byte key5;
   final byte key6;
   final byte key7;
   final byte key8;
   byte[][][] grid;
   final byte keyFire;
   final byte keyLeft;
   final byte keyRight;
   final byte keyLeft2;
   final byte keyRight2;
   byte gameState;
   byte actionId;
   byte actionPhase;
   byte holdCounter;
   byte gameMode;
   int cameraX2;
   int cameraY;
   int cameraX;
   int barBaseX;
   int enemyHitTimer;
   int lastPlayerX;
   int restX;
   int enemyHoldTimer;
   boolean drawFrontFirst;
   int[][] gridPrimary;
   int[][] gridSecondary;
   int[][] counters;
   int gold;
   int attackTimer;
   int counter;
   byte activePlayer;
   byte stageIndex;
   int leftSpriteIndex;
   int damageTotal;
   int frameCounter;
   int enemyHealth;
   int enemyCount;
   int leftComboMeter;
   int enemyCombo;
   boolean inputDisabled;
   boolean dialogActive;
   boolean active;
   boolean attackActive;
   boolean canSelect;
   boolean canAttack;
   boolean canMove;
   boolean canEndTurn;
   boolean blockActive;
   boolean enemyHitDodge;
   int menuCursorX;
   int enemyFrame;
   int effectTick;
   int counterHits;
   int enemyDelay;
   int playerDelay;
   int frameCounter2;
   boolean comboLocked;
   int flashStage;
   int rageLevel;
   int maxIndex;
   int energyMax;
   int energyCap;
   boolean isFullscreen;
   boolean aiEnabled;
   int burstX;
   int burstY;
   int elapsedTime;
   //items about names of monster
   String[] classNames;
   String[] creditLines;
   int creditLineCount;
   Image[] headImages;
   Image[] bgImages;
   Image[] cropImages;
   Image titleImage;
   Image arrowImage;
   Image fontImage;
   int backdropId;
   Random random;
   int countdownValue;
   int extraLives;
   int roundIndex;
   int boardX;
   int matchResult;
   String currentMessage;
   boolean isTyping;
   int[] menuLocks;
   int[] opponentOrder;
   int menuIndex2;
   int menuTargetIndex;
   boolean highlightActive;
   boolean lastWinnerRight;
   int bossStage;
   int colorRed;
   int colorGreen;
   int colorBlue;
   int colorWhite;
   Font font;
   int lineHeight;
   int aiAggression;
   int boardY;
   byte idleCounter;
   boolean firstRun;

   void handleMenuKey(int keyCode) {
      if (mapKey(keyCode) == 6) menuIndex2++;
      if (mapKey(keyCode) == 1) menuIndex2--;
      if (keyCode == -6 || mapKey(keyCode) == 8) activateMenuItem();
      // Wraps -1 to 3 and 4 to 0. This is enough because a single call moves the index by at most
      // one step.
      menuIndex2 = (menuIndex2 + 4) % 4;
   }

   void activateMenuItem() {
      switch (menuIndex2) {
         case 0:
            gameState = 2;
            break;
         case 1:
            resetMenu();
            break;
         case 2:
            lastWinnerRight = !lastWinnerRight;
            break;
         case 3:
            releaseMapData();
            initStage();
            break;
         default:
            break;
      }
   }

   void pickRandomOpponents() {
      int n = 0;
      int i;
      // Fills opponentOrder[0..3] with four distinct indices from 0..4, none equal to
      // activePlayer. The loop ends only when four such values have been drawn, and opponentOrder
      // needs at least four slots.
      while (n < 4) {
         // The remainder is taken before Math.abs, so the value is always 0..4;
         // Math.abs(Integer.MIN_VALUE) alone would stay negative.
         i = Math.abs(random.nextInt() % 5);
         if (i != activePlayer) {
            int a;
            for (a = 0; a < n; a++) {
               if (i == opponentOrder[a]) {
                  // Setting a to 5 stops the scan. The loop then leaves a at 6, which can never
                  // equal n (at most 3), so the duplicate is rejected.
                  a = 5;
               }
            }
            if (a == n) {
               opponentOrder[n] = i;
               n++;
            }
         }
      }
      i = 0;
   }

   void startRound() {
      if (gameMode == 0) {
         // In mode 0 the AI level equals the round number; the other modes use a fixed 2.
         aiAggression = roundIndex;
      } else {
         aiAggression = 2;
      }
      initMapData();
      loadEnemyImages();
      loadStageImages();
      boardX = 0;
      matchResult = 0;
      leftComboMeter = 0;
      enemyCombo = 0;
      resetRoundState();
   }

   void resetRoundState() {
      inputDisabled = true;
      dialogActive = false;
      active = false;
      attackActive = false;
      canSelect = false;
      canAttack = false;
      canMove = false;
      canEndTurn = false;
      blockActive = false;
      enemyHitDodge = false;
      barBaseX = 15;
      cameraX = barBaseX;
      enemyHitTimer = 128 - 9;
      restX = 113;
      lastPlayerX = restX;
      enemyHoldTimer = 128 - 9;
      cameraX2 = 0;
      cameraY = 0;
      flashStage = 3;
      energyMax = 10;
      energyCap = 10;
      rageLevel = 0;
      maxIndex = 0;
      countdownValue = 60;
      actionId = 0;
      actionPhase = 0;
      leftSpriteIndex = 0;
      damageTotal = 0;
      menuCursorX = 0;
      enemyFrame = 0;
      effectTick = 0;
      counterHits = 0;
      clearHitBox(activePlayer);
      clearHitBox(stageIndex);
      clearDamageBox(activePlayer);
      clearDamageBox(stageIndex);
      // This reduces to gameMode != 2 || roundIndex == 0. In mode 2, health carries over between
      // rounds and is only topped up by advanceRound.
      if (gameMode != 2 || (gameMode == 2 && roundIndex == 0)) {
         enemyHealth = 100;
      }
      enemyCount = 100;
      enemyDelay = 0;
      playerDelay = 0;
      extraLives = 0;
      attackTimer = 0;
      gold = 0;
      counter = 0;
      isTyping = false;
      isFullscreen = false;
      aiEnabled = false;
      comboLocked = false;
      backdropId = 0;
      holdCounter = 0;
   }

   void checkRoundEnd() {
      if (gameMode == 0) {
         if (boardX == 2) {
            advanceRound();
         } else if (matchResult == 2) {
            gameState = 9;
         } else {
            resetRoundState();
         }
      } else if (gameMode == 3) {
         // Mode 3 ends on either outcome and returns to the loading state; otherwise the round
         // restarts. Modes other than 0 and 3 do nothing here.
         if (boardX != 2 && matchResult != 2) {
            resetRoundState();
         } else {
            releaseMapData();
            backdropId = 0;
            gameState = 21;
         }
      }
   }

   void advanceRound() {
      switch (gameMode) {
         case 0:
            if (roundIndex < 3) {
               // The old enemy images are dropped before startRound loads the next opponent's
               // sheet. This keeps the two sets from being held at once.
               releaseEnemyImages();
               roundIndex++;
               // roundIndex is at most 3 after the increment, which stays inside the four entries
               // filled by pickRandomOpponents.
               stageIndex = (byte) opponentOrder[roundIndex];
               startRound();
               setState((byte) 6);
            } else {
               currentMessage = new StringBuffer().append(
                  "The most powerful one in the Devil world comes... It is you, ").
                  append(classNames[activePlayer]).append(
                  "! You have finished all the opponents and become the new ruler").
                  append(" of the Devil world.  All devils submit under your supreme reign! ").
                  append(
                  "But, not for ever...").toString();
               // State 8 counts backdropId up to this value before handleRoundClear runs.
               // drawCredits moves text up one pixel per tick (y = 124 - backdropId).
               elapsedTime = 265;
               wrapText(currentMessage, 124);
               setState((byte) 8);
            }
            break;
         case 2:
            releaseEnemyImages();
            roundIndex++;
            // Picks any of the four chosen opponents at random, so repeats are possible.
            // opponentOrder must already be filled.
            stageIndex = (byte) opponentOrder[Math.abs(random.nextInt() % 4)];
            // Mode 2 restores 20 health per round, capped at 100.
            enemyHealth += 20;
            if (enemyHealth > 100) {
               enemyHealth = 100;
            }
            startRound();
            setState((byte) 6);
            break;
         default:
            break;
      }
   }

   void releaseEnemyImages() {
      bgImages = null;
      collectGarbage();
   }

   void updateState() {
      switch (gameState) {
         case 2:
            updateRound();
            break;
         case 6:
            // The versus screen lasts 40 ticks. drawVersusScreen switches layout at 20 and 30
            // within that count.
            if (backdropId < 40) {
               backdropId++;
            } else {
               setState((byte) 2);
               holdCounter = 0;
            }
            break;
         case 7:
            if (backdropId < 30) {
               backdropId++;
            } else {
               releaseMapData();
               initStage();
            }
            break;
         case 8:
            if (backdropId < elapsedTime) {
               backdropId++;
            } else {
               handleRoundClear();
            }
            break;
         case 21:
            // Crop images load once, on the tick where backdropId is 1. The loading text is shown
            // on the tick before.
            if (backdropId == 1) {
               firstRun = false;
               loadCropImages();
            }
            if (backdropId < 5) {
               backdropId++;
            } else {
               setState((byte) 5);
            }
            break;
         default:
            break;
      }

      // Per the in-game menu labels, lastWinnerRight is the sound switch toggled by menu item 2.
      // During the fight (state 2) the current music is left as it is.
      if (lastWinnerRight) {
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

   void handleRoundClear() {
      // After the last round (index 3) the story screen follows; otherwise the versus screen.
      if (roundIndex == 3) {
         releaseMapData();
         setState((byte) 15);
      } else {
         setState((byte) 6);
      }
   }

   // draws the image mirrored horizontally (transform 2)
   void drawImageRegion(Graphics graphics, boolean directionRight, Image image, int x, int y, int anchor) {
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
   }

   protected void paint(Graphics graphics) {

      boolean gp = true;
      graphics.setFont(font);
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
            drawCredits(graphics);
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
            drawStoryScreen(graphics);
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
      // Covers the full 128x160 screen before each state draws.
      graphics.fillRect(0, 0, 128, 160);
   }

   void drawIntroAnimation(Graphics graphics, boolean gp) {
      // Logo image define
      int[][] sp = {
         {0, 15, 85, 13, 16, 0},
         {92, 0, 16, 14, 16, 0},
         {0, 0, 89, 15, 14, 0},
         {0, 28, 118, 10, 0, 70}};
      int x0 = 5;
      int y0 = 56;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      if (null == fontImage) {
         fontImage = loadImage(6);
      }
      for (int i = 0; i < sp.length; i++) {
         if (i == 1) {
            if (backdropId > 18 && backdropId < 33) {
               // Slides right 5 px per tick while backdropId is 19..32; at 20 the offset is 16 +
               // 10 = 26. Outside that window the row is pushed to -500, off screen.
               sp[i][4] += (backdropId - 18) * 5;
            } else {
               sp[i][4] = -500;
            }
         } else if (i == 3) {


               // The >= 45 test comes first, so the quadratic drop only runs for 41..44: at 41 the
               // offset is 25 + 6*6*3 = 133, at 44 it is 25 + 3*3*3 = 52.
               if (backdropId >= 45) sp[i][5] =
                     25;
               else if (backdropId > 40 && backdropId < 47) sp[i][5] = 25 +
                     (7 - (backdropId - 40)) * (7 - (backdropId - 40)) * 3;
               else sp[i][5] = -500;

         }
         graphics.setClip(x0 + sp[i][4], y0 + sp[i][5], sp[i][2], sp[i][3]);
         graphics.drawImage(fontImage, x0 - sp[i][0] + sp[i][4], y0 - sp[i][1] +
                            sp[i][5], 20);
         if (i == 0) {
            if (backdropId < 5) {
               graphics.fillRect(x0 + sp[i][4], y0 + sp[i][5], sp[i][2],
                                 sp[i][3]);
            } else if (backdropId >= 5 && backdropId < 13) {
               // Shrinks the black cover symmetrically by 1 px from the top and bottom per tick
               // for backdropId 5..12. At 12 the height is 13 - 14 = -1, so nothing is filled.
               graphics.fillRect(x0 + sp[i][4], y0 + sp[i][5] + (backdropId - 5),
                                 sp[i][2], sp[i][3] - (backdropId - 5) * 2);
            }
         } else if (i == 12) {
            if (backdropId < 15) {
               graphics.setColor(00 + 0x110000 * (15 - backdropId));
               graphics.fillRect(0, 0, 128, 160);
            }
         } else if (i == 3) {
            // The clip must be reset here, or the closing bars would be cut to the last logo
            // rectangle.
            graphics.setClip(0, 0, 128, 160);

               if (backdropId > 60 && backdropId < 69) {
                  // Closing bars grow from both edges: each is 128*k/16 wide for k = backdropId -
                  // 60. At k = 8 each is 64, meeting in the middle.
                  graphics.fillRect(0, 0, 128 * (backdropId - 60) / (2 * 8), 160);
                  graphics.fillRect(128 - 128 * (backdropId - 60) / (2 * 8), 0, 128 * (backdropId - 60) / (2 * 8), 160);
               } else if (backdropId == 69) {
                  graphics.fillRect(0, 0, 128 * (backdropId - 60) / (2 * 8), 160);
                  graphics.fillRect(128 - 128 * (backdropId - 60) / (2 * 8), 0, 128 * (backdropId - 60) / (2 * 8), 160);
                  // At backdropId 69 the bars cover the whole screen (72 px each). The intro
                  // images are released and the stage arrays allocated before initStage runs.
                  releaseImages();
                  gridPrimary = new int[20][3];
                  gridSecondary = new int[20][3];
                  counters = new int[20][4];
                  initStage();
               }

         }
      }
      backdropId++;
   }

   void drawLeftArrow(Graphics graphics) {
      graphics.setClip(0, 145, 10, 15);
      graphics.drawImage(arrowImage, -10, 145, 20);
   }

   void drawRightArrow(Graphics graphics) {
      graphics.setClip(128 - 10, 145, 10, 15);
      graphics.drawImage(arrowImage, 128 - 10, 145, 20);
   }

   void drawTitleMenu(Graphics graphics) {
      graphics.drawImage(titleImage, 0, 16, 20);
      String[] labels = {
         "Quick Play", "Story Mode", "Practice Mode", "Limit Mode", "Help",
         "About", "Sound Off", "Sound On", "Coming Soon", "Exit"};
      drawColoredText(graphics, colorRed, labels[menuIndex2], 64, 148, 33);
      int sy = 153;
      for (int n = -2; n < 3; n++) {
         graphics.drawLine(111 - 94, sy - 10, 111 - 89, sy + n - 10);
         graphics.drawLine(111, sy - 10, 106, sy + n - 10);
      }
      drawLeftArrow(graphics);
      drawRightArrow(graphics);
      Object img = null;
   }

   void drawFighterSelect(Graphics graphics) {
      int j;
      for (j = 0; j < 5; j++) {
         if (j == menuIndex2) {
            graphics.setColor(colorGreen);
         } else {
            graphics.setColor(colorBlue);
         }
         if (highlightActive && j == menuTargetIndex) {
            graphics.setColor(colorWhite);
         }
         // Rows sit 20 px apart starting at y = 41. classNames needs at least five entries.
         graphics.drawString(classNames[j], 64 + 20, 25 + j * 20 + 160 - 144, 33);
      }
      drawShadow(graphics, 30, 93);
      // cropImages must be loaded (state 21) before this screen paints.
      graphics.drawImage(cropImages[menuIndex2], 30, 160 - 70, 33);
      drawLeftArrow(graphics);
      drawRightArrow(graphics);
      // This is set on every paint; state 21 clears it before loading crop images.
      firstRun = true;
   }

   void drawBox(Graphics graphics, int x, int y, int w, int h) {
      //Draw outbox
      graphics.setColor(0x880000);
      // Three nested fills leave a 3 px light band and a 3 px dark band around a black interior. w
      // and h must exceed 6 for the interior to show.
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
      // A flat 40x6 ellipse centred on (x, y).
      graphics.fillArc(x - 20, y - 3, 40, 6, 0, 360);
   }

   void drawHelpScreen(Graphics graphics) {
      String label = null;
      if (bossStage == 0) {
         // The intro page has no heading. On the other pages, '|' in the message forces a line
         // break.
         currentMessage =
            "Here come lots of powerful monsters like Vampire, Werewolf, Scientific Freak, Medusa, and Mummy, each with 4 combos and a deadly finish skill. You could find more excellent VS mode and magnificent graphics in this Nightfall new fighting game!";
         drawWrappedText(graphics, 1, 12, 126, 98, 0xdd1100);
      } else if (bossStage == 1) {
         label = "Control";
         currentMessage =
            "1,2,3: skip attack (Medusa cannot skip)|4,6: move left/right|5: ordinary attack|0: super killing skill (start when the life is less than 1/3, consumed and at 3-level energy)";
      } else if (bossStage == 2) {
         label = "Control";
         currentMessage =
            "7: killing skill 1(consume 1-level energy)|8: killing skill 2(consume 2-level energy)|9: killing skill 3(consume 2-level energy)";
      } else if (bossStage == 3) {
         label = "System Introduction";
         currentMessage =
            "Three Combo Attack: Pressing key continuously after hitting the opponent creates a continuous attack.|Destroy Defense: Continuously attacking the opponent destroys its defending ability.";

      } else {
         label = "System Introduction";
         currentMessage =
            "Chase in the Air: attacks the opponent after force him to the air with fight.|Termination Skill: finish the opponent by entering the hint numbers within a limited time after win the fight.";
      }
      if (bossStage > 0) {
         drawColoredText(graphics, colorGreen, label, 64, 30 - 17, 17);
         drawWrappedText(graphics, 1, 24 + 2, 126, 166 - 2 - 34, colorGreen);
      }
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

      // With a logo height of 13 this gives y0 = 80 - 6 - 8 = 66. The three text lines, anchored
      // HCENTER|BOTTOM, end at 38, 52 and 66.
      int y0 = 80 - desclogo[3] / 2 - 8;
      if (null == fontImage) {
         fontImage = loadImage(6);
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
      graphics.drawImage(fontImage,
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
      if (backdropId < (2 * 10)) {
         drawShadow(graphics, 25, 63);
         graphics.drawImage(headImages[0], 25, 60, 33);
         drawShadow(graphics, 103, 80 + 36);
         drawImageRegion(graphics, directionRight, bgImages[0], 103, 80, 17);
         setMessage(stageIndex);
         drawWrappedText(graphics, 2, 107, 84, 46, colorGreen);
         setMessage(activePlayer);
         drawWrappedText(graphics, 42, 7, 84, 46, colorGreen);
      } else if (backdropId < 30) {
         // backdropId is 20..29 here, so the divisor is 10..1 and never zero. The left head moves
         // from -15 + 4 = -11 to -15 + 47 = 32, the x of the settled pose below.
         graphics.drawImage(headImages[1], -15 + 47 / (30 - backdropId), 80, 3);
         drawImageRegion(graphics, directionRight, bgImages[1],
                         143 - 47 / (30 - backdropId), 80, 3);
      } else {
         drawShadow(graphics, 32, 99);
         graphics.drawImage(headImages[1], 32, 80, 3);
         drawShadow(graphics, 96, 99);
         drawImageRegion(graphics, directionRight, bgImages[1], 96, 80, 3);
         // shake the "VS" text for the first few frames
         int dx = 0;
         // The text shakes for backdropId 30..34, alternating one pixel left and right.
         if (backdropId < 35) {
            if (backdropId % 2 == 0) {
               dx = -1;
            } else {
               dx = 1;
            }
         }
         drawColoredText(graphics, 0xffffff, "VS", 64 + dx, 80, 33);
      }
   }

   void drawGameOverScreen(Graphics graphics) {
      graphics.drawImage(headImages[0], 64, 66, 33);
      drawColoredText(graphics, colorGreen,
                      new StringBuffer().append(roundIndex).append(" enemies down!").
                      toString(), 64, 90, 33);
      graphics.drawString("Restart with", 64, 105, 33);
      graphics.drawString("more passion!", 64, 120, 33);
   }

   void drawColoredText(Graphics graphics, int color, String message, int x,
                        int y, int anchor) {
      graphics.setColor(color);
      graphics.drawString(message, x, y, anchor);
   }

   // word-wraps currentMessage into the given width; '|' forces a line break
   void drawWrappedText(Graphics graphics, int x, int y, int w, int h,
                        int color) {
      graphics.setColor(color);
      String str = "";
      int indX = 0;
      int ltep = 0;
      int order = 0;
      // Any exception ends drawing silently; a null currentMessage draws nothing.
      try {
         for (int n = 0; n < currentMessage.length(); n++) {
            char ch = currentMessage.charAt(n);
            // A word is drawn only when its space or the final character is reached. The pen then
            // advances by the word's width plus one space.
            if (ch == ' ' || n == currentMessage.length() - 1) {
               if (n == currentMessage.length() - 1) {
                  str =
                     new StringBuffer().append(str).append(ch).toString();
               }
               graphics.drawString(str, x + indX,
                                   y + order * (lineHeight + 1),
                                   20);
               int wid =
                  font.stringWidth(new StringBuffer().append(str).append(" ").
                                   toString());
               indX += wid;
               ltep = n;
               str = "";
            } else if (ch == '|') {
               graphics.drawString(str, x + indX,
                                   y + order * (lineHeight + 1),
                                   20);
               ltep = n;
               str = "";
               order++;
               indX = 0;
            } else if (indX +
                       font.stringWidth(new StringBuffer().append(str).append(
                  " ").toString()) >=
                       w) {
               str = "";
               order++;
               indX = 0;
               // Rewinds to the last drawn word boundary. The loop's n++ then re-reads the partial
               // word from its first character on the new line.
               n = ltep;
            } else {
               str = new StringBuffer().append(str).append(ch).toString();
            }
         }
      } catch (Exception e) {
      }
   }

   void drawCredits(Graphics graphics) {
      graphics.setClip(0, 26, 128, 108);
      graphics.setColor(colorGreen);
      for (int n = 0; n < creditLineCount; n++) {
         // Lines are spaced by the font height and scroll up one pixel per tick. The clip limits
         // them to y 26..134.
         graphics.drawString(creditLines[n], 64, 124 - backdropId + n *
                             font.getHeight(),
                             17);
      }
      drawRightArrow(graphics);
   }

   void drawLoseScreen(Graphics graphics) {
      drawShadow(graphics, 64, 60);
      graphics.drawImage(headImages[6], 64, 60 + 16, 33);
      drawColoredText(graphics, colorGreen, "You Lose,", 64, 90, 33);
      graphics.drawString("continue?", 64, 110, 33);
      drawLeftArrow(graphics);
      drawRightArrow(graphics);
   }

   void drawLoadingScreen(Graphics graphics) {
      drawColoredText(graphics, colorGreen, "Loading...", 64, 80, 33);
   }

   void drawInGameMenu(Graphics graphics) {
      int x0 = 34;
      drawBox(graphics, x0, 40, 61, 81);
      for (int n = 0; n < 4; n++) {
         if (n == menuIndex2) {
            graphics.setColor(colorGreen);
         } else {
            graphics.setColor(colorBlue);
         }
         String msg;
         if (n == 0) {
            msg = "Continue";
         } else if (n == 1) {
            msg = "Help";
         } else if (n == 2) {
            if (lastWinnerRight) {
               msg = "Sound Off";
            } else {
               msg = "Sound On";
            }
         } else {
            msg = "Menu";
         }
         graphics.drawString(msg, 64, 40 + 16 + n * 20, 33);
      }
      Object img = null;
      drawLeftArrow(graphics);
   }

   void drawPauseScreen(Graphics graphics) {
      drawBox(graphics, 44, 65, 42, 21);
      drawColoredText(graphics, colorGreen, "Pause", 64, 80, 33);
      drawRightArrow(graphics);

   }

   void drawStoryScreen(Graphics graphics) {
      currentMessage =
         "The Nightfall newly released masterpiece, Sword Spirit, gathered the most famous national renowned heroes in history. They will demonstrate their dashing appearance right on your mobile. Don't miss it!";
      drawWrappedText(graphics, 3, 10, 128 - 6, 160 - 10, colorGreen);

      drawRightArrow(graphics);
   }

   void drawFightScene(Graphics graphics, boolean directionRight) {
      drawBackground(graphics, directionRight);
      // A shadow is drawn only while the value is below 128, the screen width.
      if (enemyHitTimer < 128) {
         drawShadow(graphics, cameraX - cameraX2, 122);
      }
      if (enemyHoldTimer < 128) {
         drawShadow(graphics, lastPlayerX - cameraX2, 122);
      }
      // Whichever group is drawn second appears on top.
      if (drawFrontFirst) {
         drawFighterHeads(graphics, directionRight);
         drawFighterBodies(graphics, directionRight);
      } else {
         drawFighterBodies(graphics, directionRight);
         drawFighterHeads(graphics, directionRight);
      }
      drawHud(graphics, directionRight);
   }

   void loadPlayerImages() {
      // The old array is dropped and garbage collected before the new sheet loads, lowering peak
      // memory. The sheet itself is released after cropping, so only the crops stay.
      headImages = null;
      collectGarbage();
      headImages = new Image[20];

      Image spriteSheet = loadImage(activePlayer);
      // grid[activePlayer] rows are {x, y, w, h} crop rectangles. There may be at most 20, the
      // size of headImages.
      for (int i = 0; i < grid[activePlayer].length; i++) {
         headImages[i] = cropImage(spriteSheet, grid[activePlayer][i][0],
                                      grid[activePlayer][i][1],
                                      grid[activePlayer][i][2],
                                      grid[activePlayer][i][3],
                                      0);
      }
      spriteSheet = null;
      collectGarbage();
   }

   void loadEnemyImages() {
      bgImages = null;
      collectGarbage();
      bgImages = new Image[20];

      Image spriteSheet = loadImage(stageIndex);
      // Same rule as the player: grid[stageIndex] may hold at most 20 rows.
      for (int i = 0; i < grid[stageIndex].length; i++) {
         bgImages[i] = cropImage(spriteSheet, grid[stageIndex][i][0],
                                      grid[stageIndex][i][1],
                                      grid[stageIndex][i][2],
                                      grid[stageIndex][i][3],
                                      0);
      }
      spriteSheet = null;
      collectGarbage();
   }

}
