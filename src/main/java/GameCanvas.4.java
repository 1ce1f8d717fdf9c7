import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    final byte dirLeft;
    final byte dirRight;
    final byte dirUp;
    final byte dirDown;
    final byte idleState;
    final byte moveState;
    final byte chargeState;
    final byte jumpState;
    byte[][][] grid;
    final byte frameLimit;
    byte playerState;
    byte enemyState;
    byte roundPhase;
    byte battleMode;
    byte playerReaction;
    byte enemyReaction;
    int cameraX;
    int cameraY;
    int playerX;
    int playerY;
    int enemyX;
    int enemyY;
    // Effect slots: type, x, y, facing (0 = right, 1 = left)
    int[][] effects;
    int playerActionTimer;
    int enemyActionTimer;
    int effectCount;
    byte playerId;
    byte enemyId;
    int stageIndex;
    byte playerHitType;
    byte enemyHitType;
    int playerHp;
    int enemyHp;
    int enemyPower;
    int enemySuperStock;
    int playerPower;
    boolean playerFacingRight;
    boolean enemyFacingRight;
    boolean movingRight;
    boolean movingLeft;
    boolean jumpingRight;
    boolean jumpingLeft;
    int playerHurtTimer;
    int enemyHurtTimer;
    // Attack boxes
    int playerAttackLeft;
    int playerAttackRight;
    int playerAttackTop;
    int playerAttackBottom;
    int enemyAttackLeft;
    int enemyAttackRight;
    int enemyAttackTop;
    int enemyAttackBottom;
    // Body boxes
    int playerBodyLeft;
    int playerBodyRight;
    int playerBodyTop;
    int playerBodyBottom;
    int enemyBodyLeft;
    int enemyBodyRight;
    int enemyBodyTop;
    int enemyBodyBottom;
    boolean enemyStruck;
    boolean playerStruck;
    boolean playerSuperActive;
    boolean enemySuperActive;
    int playerDamage;
    int enemyDamage;
    int hitEffectX;
    int hitEffectY;
    boolean hitEffectVisible;
    int hitEffectFrame;
    int playerGuardCount;
    int enemyGuardCount;
    int playerGuardTimer;
    int enemyGuardTimer;
    boolean sparkVisible;
    boolean hitSparkVisible;
    int sparkFrame;
    int sparkX;
    int sparkY;
    boolean playerHitPending;
    boolean enemyHitPending;
    boolean keyHeld;
    int keyCode;
    Image cachedImage;
    int imageIndex;
    Random random;
    int timeLeft;
    int timeTicks;
    String message;
    boolean messageVisible;
    int score;
    int aiLevel;
    int aiThreshold;
    int frameCount;

    void checkCollisions() {
        // A fighter in reaction 2 and state 11 loses its body box, so it cannot be hit again
        // during that reaction.
        if (playerReaction == 2 && playerState == 11) {
            clearBodyBox(playerId);
        }
        if (enemyReaction == 2 && enemyState == 11) {
            clearBodyBox(enemyId);
        }
        if (boxesOverlap(playerAttackLeft, playerAttackRight, playerAttackTop, playerAttackBottom,
                enemyAttackLeft, enemyAttackRight, enemyAttackTop, enemyAttackBottom)) {}
        // Player's attack reaches the enemy's body
        if (boxesOverlap(playerAttackLeft, playerAttackRight, playerAttackTop, playerAttackBottom,
                enemyBodyLeft, enemyBodyRight, enemyBodyTop, enemyBodyBottom) && !enemyStruck) {
            enemyStruck = true;
            enemyHitPending = true;
            // A hit lands unless the enemy is in state 10. A hit type 3 from an attacker outside
            // state 8 gets through anyway, and so does any hit once more than four hits have been
            // absorbed in a row. enemyHitPending is set even when the hit is absorbed, so
            // updateEnemyHit can run the blocked path.
            if (enemyState != 10 || playerHitType == 3 && playerState != 8 || enemyGuardCount > 4) {
                if (enemyGuardCount > 4) {
                    enemyGuardTimer = 0;
                }
                // In battle mode 1, or while the enemy's own hit type is 3, the hit still applies
                // its reaction but takes no HP.
                if (battleMode != 1 && enemyHitType != 3) {
                    enemyHp -= playerDamage;
                }
                if (enemyReaction == 1 && enemyState == 11 && playerHitType != 3) {
                    enemyReaction = 2;
                } else if (enemyState != 1 && (enemyId != 4 || enemyState != 6) || playerHitType != 0) {
                    enemyReaction = playerHitType;
                } else {
                    enemyReaction = 2;
                }
                // During a super the action timer is left alone, so the super keeps running
                // through the hit.
                if (!enemySuperActive) {
                    enemyActionTimer = 0;
                }
                enemyState = 11;
                enemyHurtTimer = 0;
                enemyGuardCount = 0;
            }
        }
        // Enemy's attack reaches the player's body
        if (boxesOverlap(enemyAttackLeft, enemyAttackRight, enemyAttackTop, enemyAttackBottom,
                playerBodyLeft, playerBodyRight, playerBodyTop, playerBodyBottom) && !playerStruck) {
            playerStruck = true;
            playerHitPending = true;
            // This mirrors the enemy case. State 10 absorbs the hit, except for an enemy hit type
            // 3 outside state 8 or after more than four absorbed hits in a row.
            if (playerState != 10 || enemyHitType == 3 && enemyState != 8 || playerGuardCount > 4) {
                if (playerGuardCount > 4) {
                    playerGuardTimer = 0;
                }
                if (playerReaction != 3) {
                    playerHp -= enemyDamage;
                }
                if (playerState == 11 && enemyHitType == 1 && enemyHitType != 3) {
                    playerReaction = 2;
                } else if (playerState != 1 && (playerId != 4 || playerState != 6) || enemyHitType != 0) {
                    playerReaction = enemyHitType;
                } else {
                    playerReaction = 2;
                }
                if (!playerSuperActive) {
                    playerActionTimer = 0;
                }
                playerState = 11;
                playerHurtTimer = 0;
                playerGuardCount = 0;
            }
        }
    }

    void updateEnemyHit() {
        if (enemyState == 10 && enemyHitPending && (enemyReaction != 3 || playerState == 8)) {
            // Blocked path: the effect sits 8 px ahead of the enemy on its facing side and 18 px
            // above its position. The block also counts toward the guard limit checked in
            // checkCollisions.
            hitEffectFrame = 0;
            updateFacing();
            if (enemyFacingRight) {
                hitEffectX = getX(enemyId) + 8 - cameraX;
            } else {
                hitEffectX = getX(enemyId) - 8 - cameraX;
            }
            hitEffectY = getY(enemyId) - 18;
            enemyHitPending = false;
            pushOpponent(enemyId);
            enemyGuardCount++;
        }
        // While the player is in state 9, the enemy's hurt update is skipped entirely.
        if (enemyState == 11 && playerState != 9) {
            if (enemyHitPending && enemyReaction != 3) {
                enemyHitPending = false;
                showHit(playerId);
                // hitEffectX is screen-relative. Adding cameraX back gives the world x that
                // addEffect expects.
                addEffect(0, 0, hitEffectX + cameraX, enemyBodyTop, enemyFacingRight);
                showClashEffect();
            }
            // Reaching zero HP switches the reaction to the defeat sequence before it is stepped.
            if (enemyHp <= 0) {
                enemyReaction = 4;
            }
            updateReaction(enemyId);
        }
    }

    void updatePlayerHit() {
        if (playerState == 10 && playerHitPending && (playerReaction != 3 || enemyState == 8)) {
            hitEffectFrame = 0;
            updateFacing();
            if (playerFacingRight) {
                hitEffectX = getX(playerId) + 8 - cameraX;
            } else {
                hitEffectX = getX(playerId) - 8 - cameraX;
            }
            hitEffectY = getY(playerId) - 18;
            playerHitPending = false;
            pushOpponent(playerId);
            playerGuardCount++;
        }
        if (playerState == 11 && enemyState != 9) {
            if (playerHitPending && playerReaction != 3) {
                playerHitPending = false;
                showHit(enemyId);
                addEffect(0, 0, hitEffectX + cameraX, playerBodyTop, playerFacingRight);
                showClashEffect();
            }
            if (playerHp <= 0) {
                playerReaction = 4;
            }
            updateReaction(playerId);
        }
    }

    // When both fighters are hurt at once, the effect is placed between them
    void showClashEffect() {
        // The effect is placed at the midpoint between the fighters, 25 px above it. For example,
        // x 100 and 140 give 120 minus cameraX. Setting effectCount to 0 hides the single effect
        // slot meanwhile.
        if (playerState == 11 && enemyState == 11) {
            effectCount = 0;
            hitEffectVisible = true;
            hitEffectX = (playerX < enemyX ? playerX : enemyX) + Math.abs(playerX - enemyX) / 2 - cameraX;
            hitEffectY = (playerY < enemyY ? playerY : enemyY) + Math.abs(playerY - enemyY) / 2 - 25;
        }
    }

    void pushOpponent(byte b) {
        // When b is at a stage limit (-118 or 246) with its back to that limit, and neither
        // fighter has a super running, b cannot be pushed further. A spark is shown instead.
        // Otherwise b is knocked back, unless the opponent is in reaction 3.
        if ((getPos(b) <= -118 && isFacingRight(b) || getPos(b) >= 246 && !isFacingRight(b))
                && !playerSuperActive && !enemySuperActive) {
            if (isFacingRight(opponentOf(b))) {
                showSpark(opponentOf(b), -8);
            } else {
                showSpark(opponentOf(b), 8);
            }
        } else if (getReaction(opponentOf(b)) != 3) {
            knockBack(b, -8, 8);
        }
    }

    void syncReaction(byte b) {
        // Only once the opponent is defeated does b's reaction take the opponent's hit type.
        if (isDefeated(opponentOf(b))) {
            if (playerId == b) {
                playerReaction = enemyHitType;
            } else {
                enemyReaction = playerHitType;
            }
        }
    }

    void setY(byte b, int y) {
        if (b == playerId) {
            this.playerY = y;
        } else {
            enemyY = y;
        }
    }

    void updateReaction(byte b) {
        if (playerId == b) {
            playerActionTimer = 0;
        } else {
            enemyActionTimer = 0;
        }
        // Reaction 0 is a four-tick stagger. Reactions 1 and 2 are launches with different height
        // and push, followed by a bounce to 115 and back to 119. Reaction 3 snaps the fighter to
        // the ground at once. Reaction 4 is the defeat bounce.
        switch (getReaction(b)) {
            case 0:
                if (getHurtTimer(b) < 4) {
                    // Only the first stagger tick sets the frame, pushes the fighter back and
                    // removes its attack box. Later ticks just count up to 4.
                    if (getHurtTimer(b) == 0) {
                        setFrame(b, 5);
                        pushOpponent(b);
                        clearAttackBox(b);
                    }
                    advanceHurtTimer(b);
                    break;
                }
                syncReaction(b);
                setState(b, (byte) 0);
                resetHurtTimer(b);
                setFrame(b, 0);
                setAnimStep(b, 0);
                break;
            case 1:
                if (!updateAirborne(b, -16, 2)) {
                    if (getHurtTimer(b) == 1) {
                        advanceHurtTimer(b);
                    } else if (getHurtTimer(b) == 2) {
                        setY(b, 115);
                        advanceHurtTimer(b);
                    } else if (getHurtTimer(b) == 3) {
                        setY(b, 119);
                        syncReaction(b);
                        setState(b, (byte) 0);
                        resetHurtTimer(b);
                    }
                }
                clearAttackBox(b);
                break;
            case 2:
                if (!updateAirborne(b, -12, 6)) {
                    // Here the timer advances after the checks, so each value from 2 upward is
                    // seen once before the next call.
                    if (getHurtTimer(b) == 2) {
                        setY(b, 115);
                    } else if (getHurtTimer(b) == 3) {
                        setY(b, 119);
                        syncReaction(b);
                        setState(b, (byte) 0);
                        resetHurtTimer(b);
                    }
                    advanceHurtTimer(b);
                }
                clearAttackBox(b);
                break;
            case 3:
                // The frame depends on whether fighter id 1 is in state 7 on either side, not only
                // on b.
                if (playerId == 1 && playerState == 7 || enemyId == 1 && enemyState == 7) {
                    setFrame(b, 6);
                } else {
                    setFrame(b, 5);
                }
                if (b == playerId) {
                    playerFacingRight = !enemyFacingRight;
                } else {
                    enemyFacingRight = !playerFacingRight;
                }
                if (b == playerId) {
                    playerY = 119;
                } else {
                    enemyY = 119;
                }
                // A fighter recovering by reaction 3 returns to idle only while the opponent is
                // not defeated.
                if (playerId == b && !isDefeated(enemyId)) {
                    playerState = 0;
                    resetHurtTimer(b);
                }
                if (enemyId == b && !isDefeated(playerId)) {
                    enemyState = 0;
                    resetHurtTimer(b);
                }
                clearAttackBox(b);
                break;
            case 4:
                if (!updateAirborne(b, -16, 6)) {
                    if (getHurtTimer(b) == 2) {
                        setY(b, 111);
                    } else if (getHurtTimer(b) == 3) {
                        setY(b, 119);
                    } else if (getHurtTimer(b) == 4) {
                        setY(b, 114);
                    } else if (getHurtTimer(b) == 5) {
                        setY(b, 119);
                        resetHurtTimer(b);
                    }
                    advanceHurtTimer(b);
                }
                clearAttackBox(b);
                // The defeat bounce also stalls the calling thread for 100 ms on every call.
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
        if (playerId == b) {
            return playerReaction;
        }
        return enemyReaction;
    }

    void setAttack(byte b, byte hitType, int damage) {
        if (playerId == b) {
            this.playerDamage = damage;
            this.playerHitType = hitType;
        } else {
            enemyDamage = damage;
            enemyHitType = hitType;
        }
    }

    // Moves a fighter through the air; returns false once it lands
    boolean updateAirborne(byte b, int velocity, int push) {
        if (getHurtTimer(b) == 0) {
            setVelocityY(b, velocity);
            moveY(b, -4);
            setHurtTimer(b, 1);
        }
        if (getVelocityY(b) < 0) {
            setFrame(b, 5);
        } else {
            setFrame(b, 6);
        }
        moveY(b, getVelocityY(b));
        addVelocityY(b, 4);
        // y 119 is the ground line. Landing clamps to it and returns false so the caller can play
        // its landing steps.
        if (getY(b) >= 119) {
            setY(b, 119);
            return false;
        }
        knockBack(b, -push, push);
        return true;
    }

    void setAttackBox(byte b, int left, int right, int top, int bottom) {
        if (playerId == b) {
            // Facing left mirrors the offsets around x and keeps left at or below right. With x =
            // 100, left 5 and right 20, facing right gives 105..120 and facing left gives 80..95.
            if (isFacingRight(b)) {
                playerAttackLeft = playerX + left;
                playerAttackRight = playerX + right;
            } else {
                playerAttackLeft = playerX - right;
                playerAttackRight = playerX - left;
            }
            playerAttackTop = playerY + top;
            playerAttackBottom = playerY + bottom;
        } else {
            if (isFacingRight(b)) {
                enemyAttackLeft = enemyX + left;
                enemyAttackRight = enemyX + right;
            } else {
                enemyAttackLeft = enemyX - right;
                enemyAttackRight = enemyX - left;
            }
            enemyAttackTop = enemyY + top;
            enemyAttackBottom = enemyY + bottom;
        }
    }

    // An anchor of -1 takes the coordinates as they are
    void setAttackBoxAt(byte b, int anchor, int left, int right, int top, int bottom) {
        // With anchor -1 the x values are used as given. Facing left only swaps them, so they are
        // not mirrored around any point.
        if (anchor == -1) {
            if (playerId == b) {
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
        } else if (playerId == b) {
            if (playerFacingRight) {
                this.playerAttackLeft = getAnchor(b, anchor, 1) + left;
                this.playerAttackRight = getAnchor(b, anchor, 1) + right;
            } else {
                this.playerAttackLeft = getAnchor(b, anchor, 1) - right;
                this.playerAttackRight = getAnchor(b, anchor, 1) - left;
            }
            playerAttackTop = getAnchor(b, anchor, 2) + top;
            playerAttackBottom = getAnchor(b, anchor, 2) + bottom;
        } else {
            if (enemyFacingRight) {
                enemyAttackLeft = getAnchor(b, anchor, 1) + left;
                enemyAttackRight = getAnchor(b, anchor, 1) + right;
            } else {
                enemyAttackLeft = getAnchor(b, anchor, 1) - right;
                enemyAttackRight = getAnchor(b, anchor, 1) - left;
            }
            enemyAttackTop = getAnchor(b, anchor, 2) + top;
            enemyAttackBottom = getAnchor(b, anchor, 2) + bottom;
        }
    }

    void clearAttackBox(byte b) {
        if (playerId == b) {
            // Cleared boxes are parked far off the stage at opposite corners: player boxes at
            // -300, enemy boxes at +300. A cleared player box and a cleared enemy box therefore
            // never overlap each other.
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
        if (playerId == b) {
            if (isFacingRight(b)) {
                playerBodyLeft = playerX + left;
                playerBodyRight = playerX + right;
            } else {
                playerBodyLeft = playerX - right;
                playerBodyRight = playerX - left;
            }
            playerBodyTop = playerY + top;
            playerBodyBottom = playerY + bottom;
        } else {
            if (isFacingRight(b)) {
                enemyBodyLeft = enemyX + left;
                enemyBodyRight = enemyX + right;
            } else {
                enemyBodyLeft = enemyX - right;
                enemyBodyRight = enemyX - left;
            }
            enemyBodyTop = enemyY + top;
            enemyBodyBottom = enemyY + bottom;
        }
    }

    void clearBodyBox(byte b) {
        if (playerId == b) {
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
        // Rows are indexed by fighter id, then by frame, as left, right, top, bottom offsets from
        // the fighter's position. An empty row means that frame has no body box, so b must be 0 to
        // 4 and the current frame must have a non-empty row, or the [0] lookup throws
        // ArrayIndexOutOfBoundsException.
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
        if (playerId == b) {
            this.playerSuperActive = active;
        } else {
            enemySuperActive = active;
        }
    }

    boolean boxesOverlap(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
        // The comparisons are strict, so boxes that only touch along an edge do not overlap. For
        // example, 0..10 and 10..20 do not count as a hit.
        if (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2) {
            return true;
        }
        return false;
    }

    void updateFacing() {
        if (playerState == 0 || playerState == 11) {
            if (playerX > enemyX) {
                playerFacingRight = false;
            } else {
                playerFacingRight = true;
            }
        }
        if (enemyState == 0 || playerState == 11) {
            if (enemyX > playerX) {
                enemyFacingRight = false;
            } else {
                enemyFacingRight = true;
            }
        }
    }

    void handleInput() {
        updateFacing();
        // 52 and 54 are Canvas.KEY_NUM4 and KEY_NUM6. 50 is KEY_NUM2, and 49 and 51 are KEY_NUM1
        // and KEY_NUM3 for diagonal jumps. All moves start only from state 0, and fighter id 2
        // never jumps.
        if (keyHeld) {
            switch (keyCode) {
                case -4:
                case 54:
                    if (playerState == 0) {
                        movingRight = true;
                    }
                    break;
                case -3:
                case 52:
                    if (playerState == 0) {
                        movingLeft = true;
                    }
                    break;
                case -1:
                case 50:
                    if (playerId != 2 && playerState == 0) {
                        startJump();
                    }
                    break;
                case 49:
                    if (playerId != 2 && playerState == 0) {
                        startJump();
                        jumpingLeft = true;
                    }
                    break;
                case 51:
                    if (playerId != 2 && playerState == 0) {
                        startJump();
                        jumpingRight = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    void updateTimer() {
        if (roundPhase == 1) {
            // timeTicks runs 0..10, so timeLeft drops by one every 11 calls, and only while
            // roundPhase is 1.
            if (timeTicks < 10) {
                timeTicks++;
            } else {
                timeLeft--;
                timeTicks = 0;
            }
        }
        if (timeLeft <= 0) {
            stopAction();
            movingRight = false;
            movingLeft = false;
            timeLeft = 0;
            // At zero time the action stops and the time is clamped to 0. The time-up message and
            // round end happen only if neither fighter is already defeated.
            if (!isDefeated(playerId) && !isDefeated(enemyId)) {
                message = "Time's Up";
                messageVisible = true;
                endRound();
            }
        }
    }

    void showHitAt(byte b, int x, int y) {
        hitEffectX = x - cameraX;
        this.hitEffectY = y;
        registerHit(b);
    }

    void showHit(byte b) {
        hitEffectX = getHitX(b) - cameraX;
        hitEffectY = getHitY(b);
        registerHit(b);
    }

    void registerHit(byte b) {
        addHitCount(b, 1);
        hitEffectVisible = true;
        // 16711680 is 0xFF0000.
        flashScreen(16711680);
        if (enemyState == 11) {
            // A hit landed from state 8 gives a flat 2 power, except for fighter id 3. Other hits
            // give half the damage, rounded down by integer division, so 5 damage gives 2.
            if (playerState == 8 && playerId != 3) {
                playerPower += 2;
            } else {
                playerPower += playerDamage / 2;
            }
        }
        if (playerState == 11) {
            if (enemyState == 8 && enemyId != 3) {
                enemyPower += 2;
            } else {
                enemyPower += enemyDamage / 2;
            }
        }
    }

    void addEffect(int slot, int type, int x, int y, boolean facingRight) {
        // effectCount becomes slot + 1, so writing slot 0 leaves exactly one active effect. x is
        // stored relative to the camera, which is why callers pass world coordinates.
        effectCount = slot + 1;
        effects[slot][0] = type;
        effects[slot][1] = x - cameraX;
        effects[slot][2] = y;
        if (facingRight) {
            effects[slot][3] = 0;
        } else {
            effects[slot][3] = 1;
        }
    }

    void showHitSpark(int x, int y) {
        hitSparkVisible = true;
        flashScreen(0);
        sparkFrame = 0;
        sparkX = x - cameraX;
        sparkY = y - 15;
    }

    void showSpark(int x, int y) {
        sparkVisible = true;
        sparkFrame = 0;
        sparkX = x - cameraX;
        sparkY = y - 15;
    }

    void updateAi() {
        if (enemyState == 0) {
            // Clearing this lets the enemy's next attack land on the player again.
            playerStruck = false;
            // Java's % keeps the sign of nextInt(), so abs is needed to get 0..99.
            int roll = Math.abs(random.nextInt() % 100);
            if (playerState == 0) {
                chooseAiAction(roll);
            } else {
                chooseCounterAction(roll);
            }
            beginAction(enemyId);
        }
    }

    // Picks the enemy's next move from a roll of 0..99, weighted by distance and level
    void chooseAiAction(int roll) {
        if (Math.abs(playerX - enemyX) < 35) {
            if (enemySuperStock < 1) {
                // Thresholds add up, so each branch gets the width of its own band of the 0..99
                // roll. At aiLevel 2 with no super stock: strike below 26, guard below 52, special
                // 2 below 65, special 0 below 73, otherwise stop. This close band totals 12 *
                // aiLevel + 49, which reaches 100 at aiLevel 5 and leaves stop unreachable.
                if (roll < (aiThreshold = aiLevel * 4 + 18)) {
                    aiStrike();
                } else if (roll < (aiThreshold += aiLevel * 4 + 18)) {
                    aiGuard();
                } else if (roll < (aiThreshold += aiLevel * 2 + 9)) {
                    aiSpecial(2);
                } else if (roll < (aiThreshold += aiLevel * 2 + 4)) {
                    aiSpecial(0);
                } else {
                    stopAction();
                }
            } else if (roll < (aiThreshold = aiLevel * 4 + 18)) {
                aiStrike();
            } else if (roll < (aiThreshold += aiLevel * 4 + 18)) {
                aiSuper();
            } else {
                stopAction();
            }
        } else if (Math.abs(playerX - enemyX) < 90) {
            if (enemySuperStock < 1) {
                if (roll < (aiThreshold = aiLevel * 3 + 11)) {
                    aiSpecial(1);
                } else if (roll < (aiThreshold += aiLevel * 4 + 18)) {
                    aiGuard();
                } else if (roll < (aiThreshold += aiLevel * 3 + 11)) {
                    aiStrike();
                } else {
                    stopAction();
                }
            } else if (roll < (aiThreshold = aiLevel * 5 + 25)) {
                aiAdvance();
            } else if (roll < (aiThreshold += aiLevel * 5 + 25)) {
                aiSuper();
            } else if (roll < (aiThreshold += aiLevel + 2)) {
                aiSpecial(2);
            } else if (roll < (aiThreshold += aiLevel + 2)) {
                aiGuard();
            } else {
                stopAction();
            }
        } else if (enemySuperStock < 1) {
            if (roll < (aiThreshold = aiLevel * 4 + 18)) {
                aiAdvance();
            } else if (roll < (aiThreshold += aiLevel * 4 + 18)) {
                aiStrike();
            } else if (roll < (aiThreshold += aiLevel * 2 + 9)) {
                aiGuard();
            } else if (roll < (aiThreshold += aiLevel * 2 + 9)) {
                aiSpecial(1);
            } else {
                stopAction();
            }
        } else if (roll < (aiThreshold = aiLevel * 5 + 25)) {
            aiAdvance();
        } else if (roll < (aiThreshold += aiLevel * 5 + 25)) {
            aiRangedSuper();
        } else if (roll < (aiThreshold += aiLevel + 2)) {
            aiSpecial(1);
        } else {
            stopAction();
        }
    }
}
