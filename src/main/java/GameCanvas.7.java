import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Drives each entity's move as a frame script keyed by its own timer. Each script has an approach,
 * a guard check, a hit sequence and a closing branch that does not advance the timer.
 */
public class GameCanvas extends Canvas implements Runnable {

    final byte idleState;
    final byte attackState;
    final byte dirUp2;
    final byte keyFire;
    final byte attackA;
    final byte attackSlot;
    final byte defenseSlot;

    byte actionId;
    byte actionPhase;
    int cameraX2;
    int[][] counters;
    int counter;
    byte activePlayer;
    int leftSpriteIndex;
    int enemyHealth;
    boolean active;
    boolean attackReady;
    boolean collidedTwo;
    int animSpeed;
    int animLoops;
    boolean comboLocked;
    Random random;
    int boardX;
    byte currentValue;
    byte currentPending;
    int boardY;
    byte idleCounter;

    // 当前活跃实体记录动作阶段，其他实体记录动作ID
    void applyState(byte entity) {
        if (activePlayer == entity) {
            currentPending = actionPhase;
        } else {
            currentValue = actionId;
        }
    }

    /**
     * Reads back what applyState stored for the same entity: the phase when it is the active
     * player, the action ID otherwise. Both calls must see the same activePlayer, or the other
     * field is read.
     */
    byte getState(byte entity) {
        if (activePlayer == entity) {
            return currentPending;
        }
        return currentValue;
    }

    void reloadEntity(byte entity, int phase) {
        applyState(entity);
        // The other side is parked at 127 here and stays so through frames 1 and 2, which only
        // count. Frame 3 hands back the value applyState saved, so applyState must run before this
        // line.
        setAxisState(getOtherAxis(entity), (byte) 127);
        setPhase(entity, phase);
        showTextB(getBasePos(entity), getVelocity(entity));
    }

    // 按帧计数推进各实体的动作序列
    void updateEntity(byte entity) {
        switch (entity) {
            case 0:
                if (getTimer((byte) 0) < 10) {
                    if (getTimer((byte) 0) == 0) {
                        reloadEntity((byte) 0, 0);
                    } else if (getTimer((byte) 0) >= 3) {
                        if (getTimer((byte) 0) == 3) {
                            setAxisState(getOtherAxis((byte) 0), getState((byte) 0));
                        } else if (getTimer((byte) 0) == 4) {
                            setMove((byte) 0, (byte) 3, 0);
                            setPhase((byte) 0, 12);
                            // This -3 is given back at frame 10. When the guard check jumps
                            // straight to 34, frame 10 never runs.
                            addVelocity((byte) 0, -3);
                        } else {
                            movePosition((byte) 0, 15, -15);
                            setSlots((byte) 0, 0, 7, computeHitX((byte) 0, -15), getVelocityOffset((byte) 0, -15));
                            setHitBox((byte) 0, -10, 21, -26, 0);
                            if (isGuarding((byte) 0)) {
                                if (getPhase(getOtherAxis((byte) 0)) != 4) {
                                    // Each branch ends with incTimer, so setting 9 makes the next
                                    // frame 10, the start of the combo. Setting 34 makes it 35,
                                    // which lands in the closing branch without running the combo.
                                    setTimer((byte) 0, 9);
                                    setIndex((byte) 0, 0);
                                    // Same bounds call as above, but relative to the gap between
                                    // the two sides. With the other at 100 and this one at 60, the
                                    // bounds are 25 and 55.
                                    movePosition((byte) 0, getPos(getOtherAxis((byte) 0)) - getPos((byte) 0) - 15,
                                            getPos(getOtherAxis((byte) 0)) - getPos((byte) 0) + 15);
                                } else {
                                    setTimer((byte) 0, 34);
                                    clearHitBox((byte) 0);
                                }
                            } else if (getTimer((byte) 0) == 9) {
                                setTimer((byte) 0, 34);
                                clearHitBox((byte) 0);
                            }
                        }
                    }
                    incTimer((byte) 0);
                } else if (getTimer((byte) 0) < 34) {
                    if (getTimer((byte) 0) == 10) {
                        addVelocity((byte) 0, 3);
                        setPhase((byte) 0, 13);
                        setHitBox((byte) 0, 0, 27, -37, -15);
                        launchShot((byte) 0);
                    } else if (getTimer((byte) 0) == 11) {
                        setPhase((byte) 0, 1);
                    } else if (getTimer((byte) 0) == 12) {
                        setupCounter();
                        setHitBox((byte) 0, 0, 20, -30, -15);
                        launchShot((byte) 0);
                    } else if (getTimer((byte) 0) == 13) {
                        setIndex((byte) 0, 0);
                        setPhase((byte) 0, 1);
                    } else if (getTimer((byte) 0) == 14) {
                        setPhase((byte) 0, 13);
                        setHitBox((byte) 0, 0, 26, -20, -15);
                        launchShot((byte) 0);
                    } else if (getTimer((byte) 0) == 15) {
                        setPhase((byte) 0, 1);
                    } else if (getTimer((byte) 0) == 16) {
                        setupCounter();
                        setHitBox((byte) 0, 0, 18, -42, -15);
                        launchShot((byte) 0);
                    } else if (getTimer((byte) 0) == 17) {
                        setIndex((byte) 0, 0);
                        setPhase((byte) 0, 1);
                    } else if (getTimer((byte) 0) == 18) {
                        // The twenty slots are set once here. Later frames only swap their sprite
                        // frame and shift them with applyDirectional.
                        final int[] spriteIds = {5, 6, 9, 12, 16, 23, 26, 33, 37, 40, 45, 52, 59, 61, 67, 74, 81, 87, 94, 110};
                        final int[] valuesA = {60, 20, 44, 58, 30, 10, 56, 18, 62, 40, 60, 12, 37, 23, 41, 60, 13, 60, 23, 8};
                        setPhase((byte) 0, 3);
                        setIndex((byte) 0, 20);
                        for (int i = 0; i < 20; i++) {
                            setSlot((byte) 0, i, 2, getVelocityOffset((byte) 0, -valuesA[i]));
                            // X mirrors across a 128-wide span by facing. Entry 5 with cameraX2 at
                            // 0 lands at 5 one way and at 123 the other.
                            setSlot((byte) 0, i, 1, getFlag((byte) 0) ? spriteIds[i] + cameraX2 : (128 - spriteIds[i]) + cameraX2);
                            if (i % 2 == 0) {
                                setSlot((byte) 0, i, 0, 10);
                            } else {
                                setSlot((byte) 0, i, 0, 9);
                            }
                        }
                        setStatus((byte) 0, (byte) -127);
                    } else {
                        // 奇偶帧交替切换各槽位的帧
                        for (int i = 0; i < 20; i++) {
                            if (getTimer((byte) 0) % 2 == 0) {
                                if (i % 2 == 0) {
                                    setSlot((byte) 0, i, 0, 9);
                                } else {
                                    setSlot((byte) 0, i, 0, 10);
                                }
                            } else if (i % 2 == 0) {
                                setSlot((byte) 0, i, 0, 10);
                            } else {
                                setSlot((byte) 0, i, 0, 9);
                            }
                            applyDirectional((byte) 0, i, 1, 6);
                        }

                        if (getTimer((byte) 0) % 2 == 0) {
                            // The hit box rises with the frame: frame 20 gives -42 and frame 32
                            // gives -66. It moves 4 per shot, since only even frames fire.
                            setHitBox((byte) 0, 0, 27, -(getTimer((byte) 0) - 18) * 2 - 38, -15);
                            launchShot((byte) 0);
                            recordShot(4, 0, animSpeed + cameraX2, animLoops - 8, !getFlag((byte) 0));
                        }
                    }

                    if (getTimer((byte) 0) > 18) {
                        // Runs on frames 19 to 33, so the other side's velocity drops by 15 over
                        // the combo.
                        addVelocity(getOtherAxis((byte) 0), -1);
                    }
                    incTimer((byte) 0);
                } else {
                    // Adds 3 unless the velocity reads 119, whether the combo ran or the guard
                    // check exited early.
                    if (getVelocity((byte) 0) != 119) {
                        addVelocity((byte) 0, 3);
                    }
                    applyDamage((byte) 0, 30);
                    finishHit((byte) 0);
                    setStatus((byte) 0, (byte) 2);
                }
                break;

            case 1:
                if (getTimer((byte) 1) < 10) {
                    if (getTimer((byte) 1) == 0) {
                        reloadEntity((byte) 1, 4);
                    } else if (getTimer((byte) 1) >= 3) {
                        if (getTimer((byte) 1) == 3) {
                            setAxisState(getOtherAxis((byte) 1), getState((byte) 1));
                        } else if (getTimer((byte) 1) == 4) {
                            setMove((byte) 1, (byte) 3, 0);
                        } else {
                            setPhase((byte) 1, 7);
                            movePosition((byte) 1, 15, -15);
                            setHitBox((byte) 1, -15, 23, -30, 0);
                            if (isGuarding((byte) 1)) {
                                if (getPhase(getOtherAxis((byte) 1)) != 4) {
                                    setTimer((byte) 1, 9);
                                    movePosition((byte) 1, getPos(getOtherAxis((byte) 1)) - getPos((byte) 1) - 25,
                                            getPos(getOtherAxis((byte) 1)) - getPos((byte) 1) + 25);
                                } else {
                                    setTimer((byte) 1, 34);
                                    clearHitBox((byte) 1);
                                }
                            } else if (getTimer((byte) 1) == 9) {
                                setTimer((byte) 1, 34);
                                clearHitBox((byte) 1);
                            }
                        }
                    }
                    incTimer((byte) 1);
                } else if (getTimer((byte) 1) < 34) {
                    setHitBox((byte) 1, 0, 30, -35, -15);
                    if (getTimer((byte) 1) == 10) {
                        setPhase((byte) 1, 3);
                        launchShot((byte) 1);
                    } else if (getTimer((byte) 1) == 11) {
                        setPhase((byte) 1, 1);
                    } else if (getTimer((byte) 1) == 12) {
                        setPhase((byte) 1, 9);
                        launchShot((byte) 1);
                    } else if (getTimer((byte) 1) == 13) {
                        setPhase((byte) 1, 1);
                    } else if (getTimer((byte) 1) == 14) {
                        setPhase((byte) 1, 3);
                        launchShot((byte) 1);
                    } else if (getTimer((byte) 1) == 15) {
                        setPhase((byte) 1, 1);
                    } else if (getTimer((byte) 1) == 16) {
                        setPhase((byte) 1, 9);
                        launchShot((byte) 1);
                    } else if (getTimer((byte) 1) == 17) {
                        setPhase((byte) 1, 1);
                    } else if (getTimer((byte) 1) == 18) {
                        setPhase((byte) 1, 3);
                        setIndex((byte) 1, 10);
                        final int[] spriteIds = {15, 5, 60, 43, 22, 72, -6, -12, -23, 79};
                        final int[] valuesA = {0, -5, -10, -8, -15, -9, 0, -8, -4, -1};
                        for (int i = 0; i < 10; i++) {
                            setSlot((byte) 1, i, 2, getVelocityOffset((byte) 1, valuesA[i]));
                            setSlot((byte) 1, i, 1, getFlag((byte) 1) ? spriteIds[i] + cameraX2 : (128 - spriteIds[i]) + cameraX2);
                            if (i % 2 == 0) {
                                setSlot((byte) 1, i, 0, 15);
                            } else {
                                setSlot((byte) 1, i, 0, 10);
                            }
                        }
                    } else {
                        for (int i = 0; i < 10; i++) {
                            if (getTimer((byte) 1) % 2 == 0) {
                                if (i % 2 == 0) {
                                    setSlot((byte) 1, i, 0, 10);
                                } else {
                                    setSlot((byte) 1, i, 0, 15);
                                }
                            } else if (i % 2 == 0) {
                                setSlot((byte) 1, i, 0, 15);
                            } else {
                                setSlot((byte) 1, i, 0, 10);
                            }
                            applyDirectional((byte) 1, i, 1, 8);
                        }

                        if (getTimer((byte) 1) % 2 == 0) {
                            launchShot((byte) 1);
                        }
                    }
                    incTimer((byte) 1);
                } else {
                    finishHit((byte) 1);
                    setStatus((byte) 1, (byte) 2);
                    applyDamage((byte) 1, 30);
                }
                break;

            case 2:
                if (getTimer((byte) 2) < 10) {
                    if (getTimer((byte) 2) == 0) {
                        reloadEntity((byte) 2, 5);
                    } else if (getTimer((byte) 2) >= 3) {
                        if (getTimer((byte) 2) == 3) {
                            setAxisState(getOtherAxis((byte) 2), getState((byte) 2));
                        } else if (getTimer((byte) 2) == 4) {
                            setMove((byte) 2, (byte) 3, 0);
                            setPhase((byte) 2, 12);
                        } else {
                            movePosition((byte) 2, 12, -12);
                            setHitBox((byte) 2, 0, 30, -30, 0);
                            if (isGuarding((byte) 2)) {
                                if (getPhase(getOtherAxis((byte) 2)) != 4) {
                                    setTimer((byte) 2, 9);
                                    movePosition((byte) 2, getPos(getOtherAxis((byte) 2)) - getPos((byte) 2) - 15,
                                            getPos(getOtherAxis((byte) 2)) - getPos((byte) 2) + 15);
                                } else {
                                    // Jumps past this case's combo end of 30 to 35. The combo here
                                    // covers frames 10 to 29, fewer than the other entities.
                                    setTimer((byte) 2, 35);
                                    clearHitBox((byte) 2);
                                }
                            } else if (getTimer((byte) 2) == 9) {
                                setTimer((byte) 2, 35);
                                clearHitBox((byte) 2);
                            }
                        }
                    }
                    incTimer((byte) 2);
                } else if (getTimer((byte) 2) < 30) {
                    setHitBox((byte) 2, 0, 21, -35, -15);
                    if (getTimer((byte) 2) == 10) {
                        setPhase((byte) 2, 15);
                        launchShot((byte) 2);
                    } else if (getTimer((byte) 2) == 11) {
                        setPhase((byte) 2, 1);
                    } else if (getTimer((byte) 2) == 12) {
                        setPhase((byte) 2, 16);
                        launchShot((byte) 2);
                    } else if (getTimer((byte) 2) == 13) {
                        setPhase((byte) 2, 1);
                    } else if (getTimer((byte) 2) == 14) {
                        setPhase((byte) 2, 15);
                        launchShot((byte) 2);
                    } else if (getTimer((byte) 2) == 15) {
                        setPhase((byte) 2, 1);
                    } else if (getTimer((byte) 2) == 16) {
                        setPhase((byte) 2, 16);
                        launchShot((byte) 2);
                    } else if (getTimer((byte) 2) == 17) {
                        setPhase((byte) 2, 1);
                    } else if (getTimer((byte) 2) == 18) {
                        setPhase((byte) 2, 5);
                        setTarget((byte) 2, -3, 4);
                        markFinished((byte) 2);
                    } else if (getTimer((byte) 2) == 19) {
                        initLayout();
                    } else if (getTimer((byte) 2) == 20) {
                        addVelocity(getOtherAxis((byte) 2), -20);
                        movePosition(getOtherAxis((byte) 2), -15, 15);
                        setStatus((byte) 2, (byte) 127);
                    } else if (getTimer((byte) 2) == 21) {
                        setIndex((byte) 2, 0);
                        setPhase((byte) 2, 1);
                        counter = 0;
                    } else if (getTimer((byte) 2) == 22) {
                        setPhase((byte) 2, 0);
                        setSlots((byte) 2, 1, 10, getFlag((byte) 2) ? getPos((byte) 2) - 1 : getPos((byte) 2), getVelocityOffset((byte) 2, -28));
                        setSlots((byte) 2, 0, 14, getPos(getOtherAxis((byte) 2)), getVelocity(getOtherAxis((byte) 2)) - 15);
                        // The 420 added here is removed in the closing branch only when isGuarding
                        // holds there.
                        addVelocity(getOtherAxis((byte) 2), 420);
                    } else if (getTimer((byte) 2) == 23) {
                        setIndex((byte) 2, 1);
                    }
                    incTimer((byte) 2);
                } else {
                    finishHit((byte) 2);
                    if (isGuarding((byte) 2)) {
                        addVelocity(getOtherAxis((byte) 2), -420);
                    }
                    applyDamage((byte) 2, 30);
                    setStatus((byte) 2, (byte) 2);
                }
                break;

            case 3:
                // Frames 5 to 25 lay out seven rows of three frames each, starting at 5, 8, …, 23,
                // with offsets stepping by 22 from 3 to 135. Frames 26 and 27 only mark finished,
                // and the closing branch never advances the timer.
                if (getTimer((byte) 3) < 28) {
                    if (getTimer((byte) 3) == 0) {
                        setMove((byte) 3, (byte) 2, 30);
                        reloadEntity((byte) 3, 8);
                        setTarget((byte) 3, 1, -1);
                    } else if (getTimer((byte) 3) >= 3) {
                        if (getTimer((byte) 3) == 3) {
                            setAxisState(getOtherAxis((byte) 3), getState((byte) 3));
                        } else if (getTimer((byte) 3) == 4) {
                            setPhase((byte) 3, 9);
                        } else if (getTimer((byte) 3) < 8) {
                            // Only the first row uses index 1, so its second frame skips the extra
                            // slots. Its third frame still writes fields of slots 1 and 2.
                            layoutRow(3, 5, 1);
                        } else if (getTimer((byte) 3) < 11) {
                            layoutRow(25, 8, 2);
                        } else if (getTimer((byte) 3) < 14) {
                            layoutRow(47, 11, 2);
                        } else if (getTimer((byte) 3) < 17) {
                            layoutRow(69, 14, 2);
                        } else if (getTimer((byte) 3) < 20) {
                            layoutRow(91, 17, 2);
                        } else if (getTimer((byte) 3) < 23) {
                            layoutRow(113, 20, 2);
                        } else if (getTimer((byte) 3) < 26) {
                            layoutRow(135, 23, 2);
                        }
                    }
                    markFinished((byte) 3);
                    incTimer((byte) 3);
                } else {
                    finishHit((byte) 3);
                }
                break;

            case 4:
                if (getTimer((byte) 4) < 8) {
                    if (getTimer((byte) 4) == 0) {
                        setMove((byte) 4, (byte) 3, 0);
                        reloadEntity((byte) 4, 11);
                        setTarget((byte) 4, -5, 5);
                    } else if (getTimer((byte) 4) >= 3) {
                        if (getTimer((byte) 4) == 3) {
                            setAxisState(getOtherAxis((byte) 4), getState((byte) 4));
                        } else if (getTimer((byte) 4) != 4) {
                            if (getTimer((byte) 4) == 5) {
                                spawnPieces();
                            }

                            if (isGuarding((byte) 4)) {
                                if (getPhase(getOtherAxis((byte) 4)) != 4) {
                                    launchShot((byte) 4);
                                    setTimer((byte) 4, 7);
                                    movePosition((byte) 4, getPos(getOtherAxis((byte) 4)) - getPos((byte) 4) - 25, getPos(getOtherAxis((byte) 4)) - getPos((byte) 4) + 25);
                                    setIndex((byte) 4, 0);
                                } else {
                                    // Jumps to 41, so the next frame is 42. That is past the combo
                                    // end of 34 and goes straight to the closing branch.
                                    setTimer((byte) 4, 41);
                                    clearHitBox((byte) 4);
                                }
                            } else if (getTimer((byte) 4) == 7) {
                                setTimer((byte) 4, 41);
                                clearHitBox((byte) 4);
                            }
                        }
                    }
                    markFinished((byte) 4);
                    incTimer((byte) 4);
                } else if (getTimer((byte) 4) < 34) {
                    setHitBox((byte) 4, 0, 21, -35, -15);
                    if (getTimer((byte) 4) == 8) {
                        setPhase((byte) 4, 1);
                    } else if (getTimer((byte) 4) == 10) {
                        setPhase((byte) 4, 10);
                        launchShot((byte) 4);
                    } else if (getTimer((byte) 4) == 12) {
                        setPhase((byte) 4, 1);
                    } else if (getTimer((byte) 4) == 14) {
                        setPhase((byte) 4, 10);
                        launchShot((byte) 4);
                    } else if (getTimer((byte) 4) == 16) {
                        setPhase((byte) 4, 1);
                    } else if (getTimer((byte) 4) == 18) {
                        setPhase((byte) 4, 16);
                        setTarget((byte) 4, 10, -10);
                        markFinished((byte) 4);
                        launchShot((byte) 4);
                    } else if (getTimer((byte) 4) < 20) {
                        markFinished((byte) 4);
                    } else if (getTimer((byte) 4) == 22) {
                        setPhase((byte) 4, 1);
                    } else if (getTimer((byte) 4) == 24) {
                        setHitBox((byte) 4, 0, 21, -35, -15);
                        launchShot((byte) 4);
                        setPhase((byte) 4, 14);
                        setTarget((byte) 4, -2, 2);
                        setSlots((byte) 4, 0, 13, computeHitX((byte) 4, 3), getVelocityOffset((byte) 4, -25));
                        setSlots((byte) 4, 1, 12, computeHitX((byte) 4, 24), getVelocityOffset((byte) 4, -25));
                        markFinished((byte) 4);
                    } else if (getTimer((byte) 4) == 25) {
                        final int[] valuesA = {30, 31, 31, 32, 33, 34, 35, 36, 36};
                        final int[] valuesB = {0, -2, 2, -4, 1, 5, -6, -1, 7};
                        // Slots 1 to 9 are filled, so entries are read at i - 1. Slot 0 keeps the
                        // values from frame 24, while slot 1 from frame 24 is overwritten.
                        for (int i = 1; i < 10; i++) {
                            setSlots((byte) 4, i, 12, computeHitX((byte) 4, valuesA[i - 1]), 94 + valuesB[i - 1]);
                        }
                        markFinished((byte) 4);
                    } else if (getTimer((byte) 4) == 26) {
                        final int[] spriteIds = {0, -2, 6, -5, 3, 11, -6, 0, 9};
                        for (int i = 1; i < 10; i++) {
                            setSlot((byte) 4, i, 2, 94 + spriteIds[i - 1]);
                            applyDirectional((byte) 4, i, 1, 6);
                        }
                        setMode((byte) 4, 2);
                        setStatus((byte) 4, (byte) 2);
                        applyDamage((byte) 4, 35);
                        // comboLocked is cleared on frame 26 and again on every later frame that
                        // reaches the last branch.
                        comboLocked = false;
                        markFinished((byte) 4);
                    } else {
                        comboLocked = false;
                        for (int i = 1; i < 10; i++) {
                            applyDirectional((byte) 4, i, 1, 6);
                        }
                        markFinished((byte) 4);
                    }

                    incTimer((byte) 4);
                } else {
                    resetCursor();
                    finishHit((byte) 4);
                }
                break;
        }

        // While comboLocked holds, each entity's update adds 1 HP per frame, whatever its timer.
        if (comboLocked) {
            addHp(entity, 1);
        }
    }

    // 实体 3 的分段布局：offset 为横向偏移，row 为起始帧，index 为槽位数量
    void layoutRow(int offset, int row, int index) {
        if (getTimer((byte) 3) == row) {
            setSlots((byte) 3, 0, 4, computeHitX((byte) 3, offset), 5);
            // Slot 1 starts 22 left of slot 0, which is where the previous row's slot 0 sat,
            // because row offsets step by 22 (25 - 22 = 3).
            setSlots((byte) 3, 1, 4, computeHitX((byte) 3, offset - 22), 95);
            setIndex((byte) 3, index);
        } else if (getTimer((byte) 3) == row + 1) {
            if (index == 2) {
                setSlots((byte) 3, 1, 18, computeHitX((byte) 3, offset - 31), 101);
                setSlots((byte) 3, 2, 10, computeHitX((byte) 3, offset - 14), 102);
            }
            addSlot((byte) 3, 0, 2, 40);
        } else if (getTimer((byte) 3) == row + 2) {
            setSlot((byte) 3, 1, 1, computeHitX((byte) 3, offset - 34));
            setSlot((byte) 3, 1, 2, 101);
            setSlot((byte) 3, 2, 1, computeHitX((byte) 3, offset - 11));
            setSlot((byte) 3, 2, 2, 102);
            addSlot((byte) 3, 0, 2, 40);
            // Clears attackReady when entity 3 is the active player and collidedTwo otherwise,
            // once per row, on its last frame.
            if (activePlayer == 3) {
                attackReady = false;
            } else {
                collidedTwo = false;
            }
        }
        // Runs on every call, including frames that match none of the row's three frames.
        setBoundingBox((byte) 3, 0, -15, 15, -55, 30);
    }

}
