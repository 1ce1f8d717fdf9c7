import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Two fighters are held in paired fields; the per-player accessors below choose a field by whether
 * the given id equals activePlayer, so any other id selects the second fighter's field.
 */
public class GameCanvas extends Canvas implements Runnable {
    final byte dirUp2;
    final byte keyFire;
    final byte dirLeft2;
    final byte dirRight2;
    final byte attackSlot;
    byte[][][] grid;
    byte gameState;
    byte actionId;
    byte actionPhase;
    byte nextStateA;
    byte nextStateB;
    int cameraX2;
    int cameraX;
    int barBaseX;
    int enemyHitTimer;
    int lastPlayerX;
    int barBaseY;
    int enemyHoldTimer;
    int[][] gridPrimary;
    int[][] gridSecondary;
    int[][] counters;
    int gold;
    int attackTimer;
    byte activePlayer;
    byte stageIndex;
    int leftSpriteIndex;
    int damageTotal;
    int hudTick;
    int frameCounter;
    boolean facesRightOne;
    boolean dialogActive;
    boolean finishedPrimary;
    boolean enemyChecked;
    boolean active;
    int attackPower;
    int defensePower;
    int critChance;
    int bottomBound;
    int fadeLevel;
    int fadeTimer;
    int missRightTwo;
    int missBottomTwo;
    boolean collidedTwo;
    Image[] cropImages;
    Thread gameThread;
    int boardX;
    int menuIndex2;

    // Pushes overlapping fighters apart, then recentres the camera between them.
    void updateScroll() {
        this.keepInView();
        // No separation while either fighter is in phase 6 or either status is 3.
        if (this.leftSpriteIndex != 6 && this.damageTotal != 6 && this.nextStateA != 3 && this.nextStateB != 3) {
            if (this.rectsOverlap(this.attackPower, this.defensePower, this.critChance, this.bottomBound, this.fadeLevel, this.fadeTimer, this.missRightTwo, this.missBottomTwo)) {
                // The active fighter is on the left. The overlap is its right edge minus the
                // other's left edge, and each fighter is pushed half of it apart. For example, an
                // overlap of 10 moves each by 5. An odd overlap leaves 1 pixel after integer
                // division.
                if (this.barBaseX <= this.barBaseY) {
                    // If the left fighter would pass -118, the right fighter takes the whole push
                    // instead.
                    if (this.barBaseX - (this.defensePower - this.fadeLevel) / 2 < -118) {
                        this.shiftLayer(this.stageIndex, this.defensePower - this.fadeLevel);
                    } else if (this.barBaseY + (this.defensePower - this.fadeLevel) / 2 > 246) {
                        this.shiftLayer(this.activePlayer, -this.defensePower + this.fadeLevel);
                    } else {
                        this.shiftLayer(this.activePlayer, -(this.defensePower - this.fadeLevel) / 2);
                        this.shiftLayer(this.stageIndex, (this.defensePower - this.fadeLevel) / 2);
                    }
                } else if (this.barBaseY - (this.fadeTimer - this.attackPower) / 2 < -118) {
                    this.shiftLayer(this.activePlayer, this.fadeTimer - this.attackPower);
                } else if (this.barBaseX + (this.fadeTimer - this.attackPower) / 2 > 246) {
                    this.shiftLayer(this.stageIndex, -(this.fadeTimer - this.attackPower));
                } else {
                    this.shiftLayer(this.stageIndex, -(this.fadeTimer - this.attackPower) / 2);
                    this.shiftLayer(this.activePlayer, (this.fadeTimer - this.attackPower) / 2);
                }
            }
        }
        if (this.leftSpriteIndex < 3) {
            this.moveToFrame(this.activePlayer, this.leftSpriteIndex);
        }
        if (this.damageTotal < 3) {
            this.moveToFrame(this.stageIndex, this.damageTotal);
        }
        // The camera follows the midpoint only while both positions lie inside (-128, 256). For
        // positions 100 and 140 it becomes 120 - 64 = 56.
        if (this.barBaseX > -128 && this.barBaseX < 256 && this.barBaseY > -128 && this.barBaseY < 256) {
            this.cameraX2 = (this.barBaseX + this.barBaseY) / 2 - 64;
        }
        // The camera is always clamped to [-128, 128].
        if (this.cameraX2 < -128) {
            this.cameraX2 = -128;
        } else if (this.cameraX2 > 128) {
            this.cameraX2 = 128;
        }
    }

    // Keeps both fighters within the visible area around the camera.
    void keepInView() {
        if (this.barBaseY > this.cameraX2 + 118 && (this.cameraX2 >= 128 || this.barBaseY - this.barBaseX >= 108)) {
            this.shiftLayer(this.stageIndex, -(this.barBaseY - (this.cameraX2 + 118)));
            this.lastPlayerX = this.barBaseY;
        }
        if (this.barBaseX < this.cameraX2 + 10 && (this.cameraX2 <= -128 || this.barBaseY - this.barBaseX >= 108)) {
            this.shiftLayer(this.activePlayer, this.cameraX2 + 10 - this.barBaseX);
            this.cameraX = this.barBaseX;
        }
        if (this.barBaseY < this.cameraX2 + 10 && (this.cameraX2 <= -128 || this.barBaseX - this.barBaseY >= 108)) {
            this.shiftLayer(this.stageIndex, this.cameraX2 + 10 - this.barBaseY);
            this.lastPlayerX = this.barBaseY;
        }
        if (this.barBaseX > this.cameraX2 + 118 && (this.cameraX2 >= 128 || this.barBaseX - this.barBaseY >= 108)) {
            this.shiftLayer(this.activePlayer, -(this.barBaseX - (this.cameraX2 + 118)));
            this.cameraX = this.barBaseX;
        }
    }

    boolean getFlag(byte player) {
        return this.activePlayer == player ? this.facesRightOne : this.dialogActive;
    }

    void setPhase(byte player, int value) {
        if (this.activePlayer == player) {
            this.leftSpriteIndex = value;
        } else {
            this.damageTotal = value;
        }
    }

    int getPhase(byte player) {
        return this.activePlayer == player ? this.leftSpriteIndex : this.damageTotal;
    }

    /**
     * The facing flag picks which delta applies: dx when it is true, dy otherwise.
     */
    void movePosition(byte player, int dx, int dy) {
        if (this.activePlayer == player) {
            if (this.facesRightOne) {
                this.barBaseX += dx;
            } else {
                this.barBaseX += dy;
            }
        } else if (this.dialogActive) {
            this.barBaseY += dx;
        } else {
            this.barBaseY += dy;
        }
    }

    void addTarget(byte player, int dx, int dy) {
        if (this.activePlayer == player) {
            if (this.facesRightOne) {
                this.cameraX += dx;
            } else {
                this.cameraX += dy;
            }
        } else if (this.dialogActive) {
            this.lastPlayerX += dx;
        } else {
            this.lastPlayerX += dy;
        }
    }

    void shiftPosition(byte player, int amount) {
        if (this.activePlayer == player) {
            this.barBaseX += amount;
        } else {
            this.barBaseY += amount;
        }
    }

    /**
     * The target is set relative to the current position, using dx or dy chosen by facing.
     */
    void setTarget(byte player, int dx, int dy) {
        if (this.activePlayer == player) {
            if (this.facesRightOne) {
                this.cameraX = this.barBaseX + dx;
            } else {
                this.cameraX = this.barBaseX + dy;
            }
        } else if (this.dialogActive) {
            this.lastPlayerX = this.barBaseY + dx;
        } else {
            this.lastPlayerX = this.barBaseY + dy;
        }
    }

    int getPos(byte player) {
        return this.activePlayer == player ? this.barBaseX : this.barBaseY;
    }

    int getTarget(byte player) {
        return this.activePlayer == player ? this.cameraX : this.lastPlayerX;
    }

    void setAxisState(byte player, byte state) {
        if (this.activePlayer == player) {
            this.actionId = state;
        } else {
            this.actionPhase = state;
        }
    }

    void addVelocity(byte player, int amount) {
        if (this.activePlayer == player) {
            this.enemyHitTimer += amount;
        } else {
            this.enemyHoldTimer += amount;
        }
    }

    int getVelocity(byte player) {
        return this.activePlayer == player ? this.enemyHitTimer : this.enemyHoldTimer;
    }

    int getVelocityOffset(byte player, int offset) {
        return this.activePlayer == player ? this.enemyHitTimer + offset : this.enemyHoldTimer + offset;
    }

    /**
     * The player's count (gold or attackTimer) becomes slot + 1 before the three columns of that
     * slot are filled.
     */
    void addSlot(byte player, int slot, int value0, int value1, int value2) {
        this.setIndex(player, slot + 1);
        this.setSlot(player, slot, 0, value0);
        this.setSlot(player, slot, 1, value1);
        this.setSlot(player, slot, 2, value2);
    }

    void setSlot(byte player, int slot, int column, int value) {
        if (this.activePlayer == player) {
            this.gridPrimary[slot][column] = value;
        } else {
            this.gridSecondary[slot][column] = value;
        }
    }

    void setSlots(byte player, int slot, int column, int amount) {
        if (this.activePlayer == player) {
            this.gridPrimary[slot][column] += amount;
        } else {
            this.gridSecondary[slot][column] += amount;
        }
    }

    void setIndex(byte player, int value) {
        if (this.activePlayer == player) {
            this.gold = value;
        } else {
            this.attackTimer = value;
        }
    }

    int getSlot(byte player, int slot, int column) {
        if (this.activePlayer == player) {
            return this.gridPrimary[slot][column];
        }
        return this.gridSecondary[slot][column];
    }

    void markFinished(byte player) {
        if (this.activePlayer == player) {
            this.finishedPrimary = true;
        } else {
            this.enemyChecked = true;
        }
    }

    /**
     * Returns stageIndex for the active id and activePlayer for any other id.
     */
    byte getOtherAxis(byte player) {
        return this.activePlayer == player ? this.stageIndex : this.activePlayer;
    }

    int getOffset(byte player) {
        return this.activePlayer == player ? this.hudTick : this.frameCounter;
    }

    void addOffset(byte player, int amount) {
        if (this.activePlayer == player) {
            this.hudTick += amount;
        } else {
            this.frameCounter += amount;
        }
    }

    void setOffset(byte player, int value) {
        if (this.activePlayer == player) {
            this.hudTick = value;
        } else {
            this.frameCounter = value;
        }
    }

    /**
     * The active id writes nextStateB and the other writes nextStateA, the reverse of the field
     * order.
     */
    void setStatus(byte player, byte value) {
        if (this.activePlayer == player) {
            this.nextStateB = value;
        } else {
            this.nextStateA = value;
        }
    }

    /**
     * Canvas calls this when it leaves the screen. Only state 2 is switched, to state 20, with
     * menuIndex2 reset to 0.
     */
    public void hideNotify() {
        if (this.gameState == 2) {
            this.menuIndex2 = 0;
            this.gameState = 20;
        }
    }

    /**
     * Each call starts a new thread on run(), and the field keeps only the latest one.
     */
    void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
}
