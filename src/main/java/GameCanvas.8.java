import javax.microedition.lcdui.Canvas;

/**
 * A canvas that steps five scripted scene timelines and shifts each side's layer positions.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * These final fields have no initializer here, so every constructor must assign each of them
     * exactly once.
     */
    final byte idleState;
    final byte attackState;
    final byte dirUp2;
    final byte keyFire;
    final byte castState;
    final byte attackSlot;
    int cameraX2, cameraY, cameraX;
    int barBaseX, lastPlayerX, playerX;
    boolean drawFrontFirst;
    int[][] gridPrimary, gridSecondary;
    int gold, attackTimer;
    byte activePlayer;
    int enemyHealth, enemyCount;
    boolean active;
    int effectTick;
    boolean collidedTwo, boss, hasKey;
    int boardX;
    boolean isTyping;

    /**
     * Runs one tick of the timeline for scene frame (0 to 4); any other value does nothing. Each
     * scene reads its timer, fires the events keyed to that value, then calls incTimer, so an
     * event runs only on the tick its key matches. Every limit equals the playMusic tick plus 35.
     * For example, scene 0 plays music at 36 and ends at 71, leaving 34 quiet ticks (37 to 70)
     * before its state returns to 0 and checkRoundEnd runs. Keep that gap when moving an event or
     * a limit.
     */
    void drawFrame(byte frame) {
        switch (frame) {
            case 0:
                if (getTimer((byte) 0) < 71) {
                    int localx[] = {15, 43, 60, 36, 22, 11, 10, 48, 30, 5, 72, 50, 30, 27, 44, 13, 6, 15, 23, 33};
                    int y[] = {80, 71, 60, 47, 42, 20, 30, 24, 15, 42, 74, 65, 30, 28, 12, 17, 49, 26, 51, 33};
                    int centre = getTarget(getOtherAxis((byte) 0));
                    int speedy[] = {-9, 5, -4, 0, 9, -6, 1, -4, 3, 8, -7, 3, -2, -9, 8, 0, 6, -2, -4, 7};
                    int speedx[] = {35, 33, 34, 32, 30, 27, 25, 23, 20, 19, 18, 16, 14, 13, 11, 8, 6, 4, 2, 0};
                    if (getTimer((byte) 0) == 0) {
                        setPhase((byte) 0, 3);
                        setPhase(getOtherAxis((byte) 0), 5);
                        // (byte) '\r' is 13, the same state the other scenes pass as a plain 13.
                        setAxisState(getOtherAxis((byte) 0), (byte) '\r');
                    } else if (getTimer((byte) 0) < 5) {
                        addVelocity((byte) 0, -3);
                    } else if (getTimer((byte) 0) == 5) {
                        setIndex((byte) 0, 20);
                        for (int w = 0; w < 20; w++) {
                            setSlot((byte) 0, w, 2, (int) (119 - y[w]));
                            setSlot((byte) 0, w, 1, (int) (getFlag((byte) 0) ? (centre) - localx[w] : (centre) + localx[w]));
                            if (w % 2 == 0) {
                                setSlot((byte) 0, w, 0, 10);
                            } else {
                                setSlot((byte) 0, w, 0, 9);
                            }
                        }
                    } else if (getTimer((byte) 0) < 28) {
                        for (int w = 0; w < 20; w++) {
                            // Field 0 swaps between 9 and 10 on timer parity, so neighbouring
                            // slots always hold different values.
                            if ((getTimer((byte) 0)) % 2 == 0) {
                                if (w % 2 == 0) {
                                    setSlot((byte) 0, w, 0, 9);
                                } else {
                                    setSlot((byte) 0, w, 0, 10);
                                }
                            } else if (w % 2 == 0) {
                                setSlot((byte) 0, w, 0, 10);
                            } else {
                                setSlot((byte) 0, w, 0, 9);
                            }
                            if (getTimer((byte) 0) < 12) {
                                // Ticks 6 to 11 step each slot by a fifth of the gap between two
                                // offset tables, truncated toward zero. For slot 0 that is (15 -
                                // -9) / 5 = 4 on field 1 and (80 - 35) / 5 = 9 on field 2. Six
                                // truncated steps do not land exactly, so tick 12 snaps every slot
                                // to its end place.
                                applyDirectional((byte) 0, w, 1, (int) ((0 + localx[w] - speedy[w]) / (12 - 7)));
                                addSlot((byte) 0, w, 2, (int) ((0 + y[w] - speedx[w]) / (12 - 7)));
                            }
                        }

                        if (getTimer((byte) 0) == 12) {
                            // Within each scene, the first recordShot argument counts up from 0
                            // with no repeats: 0 to 14 here and in scene 1, 0 to 16 in scene 3, 0
                            // to 12 in scene 4.
                            recordShot(0, 0, positionFor((byte) 0, -8), 89, !(getFlag((byte) 0)));
                            for (int j = 0; j < 20; j++) {
                                // The mirroring here is the reverse of tick 5: with the flag set,
                                // speedy is added here, while localx was subtracted there.
                                setSlot((byte) 0, j, 1, (int) (getFlag((byte) 0) ? (centre) + speedy[j] : (centre) - speedy[j]));
                                setSlot((byte) 0, j, 2, (int) (119 - speedx[j]));
                            }
                        } else if (getTimer((byte) 0) == 13) {
                            recordShot(1, 0, positionFor((byte) 0, -10), 99, !(getFlag((byte) 0)));

                            recordShot(2, 0, positionFor((byte) 0, 5), 84, (getFlag((byte) 0)));

                        } else if (getTimer((byte) 0) == 15) {
                            recordShot(3, 0, positionFor((byte) 0, -6), 109, !(getFlag((byte) 0)));

                            recordShot(4, 0, positionFor((byte) 0, 9), 102, (getFlag((byte) 0)));

                        } else if (getTimer((byte) 0) == 16) {
                            recordShot(5, 0, positionFor((byte) 0, -9), 114, !(getFlag((byte) 0)));
                        } else if (getTimer((byte) 0) == 17) {
                            recordShot(6, 0, positionFor((byte) 0, 9), 96, (getFlag((byte) 0)));
                        } else if (getTimer((byte) 0) == 19) {
                            recordShot(7, 0, positionFor((byte) 0, -6), 109, !(getFlag((byte) 0)));
                            recordShot(8, 0, positionFor((byte) 0, 9), 102, (getFlag((byte) 0)));
                            recordShot(9, 0, positionFor((byte) 0, 0), 101, !(getFlag((byte) 0)));
                        } else if (getTimer((byte) 0) == 21) {
                            recordShot(10, 0, positionFor((byte) 0, -9), 105, !(getFlag((byte) 0)));
                        } else if (getTimer((byte) 0) == 23) {
                            recordShot(11, 0, positionFor((byte) 0, 7), 109, (getFlag((byte) 0)));
                            recordShot(12, 0, positionFor((byte) 0, -18), 111, !(getFlag((byte) 0)));

                        } else if (getTimer((byte) 0) == 24) {
                            recordShot(13, 0, positionFor((byte) 0, 12), 93, (getFlag((byte) 0)));
                            recordShot(14, 0, positionFor((byte) 0, -6), 107, !(getFlag((byte) 0)));
                        }

                    } else if (getTimer((byte) 0) == 28) {
                        // Ticks 28 to 36 toggle the slot count between 0 and 20 three times,
                        // ending at 0.
                        setIndex((byte) 0, 0);
                        addVelocity(getOtherAxis((byte) 0), 300);
                    } else if (getTimer((byte) 0) == 29) {
                        setIndex((byte) 0, 20);
                    } else if (getTimer((byte) 0) == 31) {
                        setIndex((byte) 0, 0);
                    } else if (getTimer((byte) 0) == 32) {
                        setIndex((byte) 0, 20);
                    } else if (getTimer((byte) 0) == 34) {
                        setIndex((byte) 0, 0);
                    } else if (getTimer((byte) 0) == 35) {
                        setIndex((byte) 0, 20);
                    } else if (getTimer((byte) 0) == 36) {
                        setIndex((byte) 0, 0);
                        playMusic((byte) 1);
                    }
                    incTimer((byte) 0);
                } else {
                    setAxisState((byte) 0, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 1:
                if (getTimer((byte) 1) < 63) {
                    if (getTimer((byte) 1) == 0) {
                        int startx[] = {23, 5, 2, -23, -33, -45, -48, -59, -70, -75, -81, -96, -90, -110, -120, -125, -128, -140, -145, -152};
                        int speedx[] = {-5, -9, -7, -4, 0, -2, -8, -5, -7, -10, -1, -5, -2, -8, -6, -7, 0, -4, -3, -8};
                        setPhase((byte) 1, 4);
                        setPhase(getOtherAxis((byte) 1), 5);
                        setAxisState(getOtherAxis((byte) 1), (byte) '\r');
                        setIndex((byte) 1, 20);
                        getVelocity(getOtherAxis((byte) 1));
                        getTarget(getOtherAxis((byte) 1));
                        for (int j = 0; j < 20; j++) {
                            setSlot((byte) 1, j, 2, (int) (0 + 119 + speedx[j]));

                            // 128 mirrors the start offset. For startx[0] = 23, the result is
                            // cameraX2 + 23 with the flag set and cameraX2 + 105 without it.
                            setSlot((byte) 1, j, 1, (int) (getFlag((byte) 1) ? (0 + cameraX2 + startx[j]) : (0 + cameraX2 + 128 - startx[j])));
                            if (j % 2 == 0) {
                                setSlot((byte) 1, j, 0, 10);
                            } else {
                                setSlot((byte) 1, j, 0, 15);
                            }
                        }

                    } else if (getTimer((byte) 1) < 28) {
                        if (getTimer((byte) 1) == 10) {
                            setPhase(getOtherAxis((byte) 1), 6);
                            // Velocity changes at ticks 10 to 12 are -20, +6 and +18, a net +4
                            // before tick 28 adds 300.
                            movePosition(getOtherAxis((byte) 1), -6, 6);
                            addVelocity(getOtherAxis((byte) 1), -20);
                        } else if (getTimer((byte) 1) == 11) {
                            movePosition(getOtherAxis((byte) 1), -6, 6);
                            addVelocity(getOtherAxis((byte) 1), 6);
                        } else if (getTimer((byte) 1) == 12) {
                            movePosition(getOtherAxis((byte) 1), -6, 6);
                            addVelocity(getOtherAxis((byte) 1), 6 + 12);

                        } else if (getTimer((byte) 1) == 13) {

                            recordShot(0, 0, positionFor((byte) 1, -5), 109, (getFlag((byte) 1)));

                        } else if (getTimer((byte) 1) == 15) {
                            recordShot(1, 0, positionFor((byte) 1, -10), 110, (getFlag((byte) 1)));


                            recordShot(2, 0, positionFor((byte) 1, -15), 112, !(getFlag((byte) 1)));

                        } else if (getTimer((byte) 1) == 16) {
                            recordShot(3, 0, positionFor((byte) 1, -14), 110, !(getFlag((byte) 1)));

                            recordShot(4, 0, positionFor((byte) 1, -19), 111, (getFlag((byte) 1)));


                        } else if (getTimer((byte) 1) == 18) {

                            recordShot(5, 0, positionFor((byte) 1, -2), 115, (getFlag((byte) 1)));


                            recordShot(6, 0, positionFor((byte) 1, -10), 110, !(getFlag((byte) 1)));


                            recordShot(7, 0, positionFor((byte) 1, -15), 112, (getFlag((byte) 1)));
                        } else if (getTimer((byte) 1) == 20) {

                            recordShot(8, 0, positionFor((byte) 1, -13), 113, (getFlag((byte) 1)));

                            recordShot(9, 0, positionFor((byte) 1, -23), 109, !(getFlag((byte) 1)));


                        } else if (getTimer((byte) 1) == 21) {

                            recordShot(10, 0, positionFor((byte) 1, 6), 110, !(getFlag((byte) 1)));

                            recordShot(11, 0, positionFor((byte) 1, -2), 112, (getFlag((byte) 1)));


                        } else if (getTimer((byte) 1) == 24) {

                            recordShot(12, 0, positionFor((byte) 1, -19), 113, !(getFlag((byte) 1)));


                            recordShot(13, 0, positionFor((byte) 1, 3), 114, (getFlag((byte) 1)));


                            recordShot(14, 0, positionFor((byte) 1, -10), 109, !(getFlag((byte) 1)));


                        }
                        for (int w = 0; w < 20; w++) {
                            if ((getTimer((byte) 1)) % 2 == 0) {
                                if (w % 2 == 0) {
                                    setSlot((byte) 1, w, 0, 15);
                                } else {
                                    setSlot((byte) 1, w, 0, 10);
                                }
                            } else if (w % 2 == 0) {
                                setSlot((byte) 1, w, 0, 10);
                            } else {
                                setSlot((byte) 1, w, 0, 15);
                            }
                            // On every tick from 1 to 27, each slot moves by 10 and swaps between
                            // 10 and 15.
                            applyDirectional((byte) 1, w, 1, 10);
                        }




                    } else if (getTimer((byte) 1) == 28) {
                        setIndex((byte) 1, 0);
                        addVelocity(getOtherAxis((byte) 1), 300);
                        playMusic((byte) 1);
                    }
                    incTimer((byte) 1);
                } else {
                    setAxisState((byte) 1, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 2:
                if (getTimer((byte) 2) < 53) {
                    if (getTimer((byte) 2) == 0) {
                        setPhase((byte) 2, 0);
                        setPhase(getOtherAxis((byte) 2), 5);
                        setAxisState(getOtherAxis((byte) 2), (byte) '\r');
                        setSlots((byte) 2, 0, 18, (int) (getFlag((byte) 2) ? getPos((byte) 2) - 1 : getPos((byte) 2)), (int) (getVelocityOffset((byte) 2, -28)));
                    } else if (getTimer((byte) 2) == 1) {
                        setSlot((byte) 2, 0, 0, 10);
                        // 16777215 is 0xFFFFFF, white in 24-bit RGB.
                        flashScreen(16777215);
                    } else if (getTimer((byte) 2) == 2) {
                        isTyping = !true;
                        setSlot((byte) 2, 0, 0, 18);
                    } else if (getTimer((byte) 2) == 3) {
                        setAxisState(getOtherAxis((byte) 2), (byte) '\r');
                        setSlots((byte) 2, 0, 14, (int) (getTarget(getOtherAxis((byte) 2))), (int) (103));
                        addVelocity(getOtherAxis((byte) 2), 500 - 200);
                    } else if (getTimer((byte) 2) >= 15) {
                        if (getTimer((byte) 2) == 15) {
                            // 19 slots cover slot 0 plus the 18 that drawWave places.
                            setIndex((byte) 2, 19);
                            // Slot 0 must be rewritten before drawWave runs, because drawWave
                            // places slots 1 to 18 relative to field 1 of slot 0.
                            setSlots((byte) 2, 0, 7, (int) (getTarget(getOtherAxis((byte) 2))), (int) (113));
                            int localx[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            int y[] = {-26, -20, -24, -20, -17, -14, -4, -11, -9};
                            int girx[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int giry[] = {-20, -14, -17, -10, -4, -14, -7, -9, -12, -4};
                            drawWave(localx, y, girx, giry);
                        } else if (getTimer((byte) 2) == 16) {
                            int localx[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            // The y offsets shrink tick by tick (slot 1 goes -26, -20, -14, -2
                            // over ticks 15 to 18), pulling the shape down toward 119.
                            int y[] = {-20, -16, -19, -15, -12, -10, -4, -7, -6};
                            int girx[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int giry[] = {-15, -9, -13, -7, -4, -12, -7, -9, -8, -4};
                            drawWave(localx, y, girx, giry);
                        } else if (getTimer((byte) 2) == 17) {
                            int localx[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            int y[] = {-14, -10, -12, -11, -9, -6, -4, -7, -6};
                            int girx[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int giry[] = {-14, -11, -7, -8, -4, -6, -7, -9, -5, -4};
                            drawWave(localx, y, girx, giry);
                        } else if (getTimer((byte) 2) == 18) {
                            int localx[] = {0, -3, 4, -8, 2, -10, -1, 7, -7};
                            int y[] = {-2, -1, -2, -2, -6, -4, -3, -4, -5};
                            int girx[] = {-4, -6, -8, 2, -5, 7, 4, -1, 0, 9};
                            int giry[] = {-9, -2, -6, -2, -4, -3, -1, -4, -3, -4};
                            drawWave(localx, y, girx, giry);
                            playMusic((byte) 1);
                        }
                    }
                    incTimer((byte) 2);
                } else {
                    setAxisState((byte) 2, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 3:
                if (getTimer((byte) 3) < 74) {
                    // This is recomputed on every tick while scene 3 runs.
                    if (activePlayer == 3) {
                        drawFrontFirst = true;
                    } else {
                        drawFrontFirst = false;
                    }
                    if (getTimer((byte) 3) == 0) {
                        setPhase((byte) 3, 8);
                        setPhase(getOtherAxis((byte) 3), 5);
                        setAxisState(getOtherAxis((byte) 3), (byte) '\r');
                        setSlots((byte) 3, 0, 10, (int) (getFlag((byte) 3) ? getPos(getOtherAxis((byte) 3)) + 10 : getPos(getOtherAxis((byte) 3)) - 10), (int) (101));
                        setSlots((byte) 3, 1, 18, (int) (getFlag((byte) 3) ? getPos(getOtherAxis((byte) 3)) - 7 : getPos(getOtherAxis((byte) 3)) + 7), (int) (102));
                    } else if (getTimer((byte) 3) >= 6) {

                        if (getTimer((byte) 3) == 6) {
                            setPhase((byte) 3, 9);
                            setAxisState(getOtherAxis((byte) 3), (byte) 13);
                            addVelocity(getOtherAxis((byte) 3), 400);
                            setSlots((byte) 3, 0, 4, (int) (getPos(getOtherAxis((byte) 3))), (int) (102));
                        } else if (getTimer((byte) 3) < 14) {
                            // Ticks 7 to 13 apply -4 seven times, taking field 2 of slot 0 from
                            // 102 to 74.
                            addSlot((byte) 3, 0, 2, (int) (-4));
                        } else if (getTimer((byte) 3) == 14) {
                            recordShot(0, 0, positionFor((byte) 3, -9), 70, !(getFlag((byte) 3)));


                            recordShot(1, 0, positionFor((byte) 3, 9), 72, (getFlag((byte) 3)));


                        } else if (getTimer((byte) 3) == 16) {

                            recordShot(2, 0, positionFor((byte) 3, -10), 77, !(getFlag((byte) 3)));


                            recordShot(3, 0, positionFor((byte) 3, 8), 75, (getFlag((byte) 3)));

                        } else if (getTimer((byte) 3) == 18) {

                            recordShot(4, 0, positionFor((byte) 3, -9), 73, !(getFlag((byte) 3)));

                        } else if (getTimer((byte) 3) == 19) {

                            recordShot(5, 0, positionFor((byte) 3, -7), 82, !(getFlag((byte) 3)));

                            recordShot(6, 0, positionFor((byte) 3, 10), 83, (getFlag((byte) 3)));

                        } else if (getTimer((byte) 3) == 21) {
                            recordShot(7, 0, positionFor((byte) 3, -9), 90, !(getFlag((byte) 3)));

                            recordShot(8, 0, positionFor((byte) 3, 8), 71, (getFlag((byte) 3)));


                        } else if (getTimer((byte) 3) == 23) {
                            recordShot(9, 0, positionFor((byte) 3, 10), 93, (getFlag((byte) 3)));

                        } else if (getTimer((byte) 3) == 25) {
                            recordShot(10, 0, positionFor((byte) 3, -10), 93, !(getFlag((byte) 3)));

                            recordShot(11, 0, positionFor((byte) 3, 8), 90, (getFlag((byte) 3)));

                            recordShot(12, 0, positionFor((byte) 3, -9), 70, !(getFlag((byte) 3)));

                        } else if (getTimer((byte) 3) == 27) {
                            recordShot(13, 0, positionFor((byte) 3, -9), 80, !(getFlag((byte) 3)));


                            recordShot(14, 0, positionFor((byte) 3, 10), 67, (getFlag((byte) 3)));

                        } else if (getTimer((byte) 3) == 28) {
                            recordShot(15, 0, positionFor((byte) 3, -9), 92, !(getFlag((byte) 3)));

                            recordShot(16, 0, positionFor((byte) 3, 8), 80, (getFlag((byte) 3)));

                        } else if (getTimer((byte) 3) == 30) {
                            // Ticks 30 to 39 toggle the count between 0 and 1, so only slot 0
                            // blinks.
                            setIndex((byte) 3, 0);
                        } else if (getTimer((byte) 3) == 31) {
                            setIndex((byte) 3, 1);
                        } else if (getTimer((byte) 3) == 34) {
                            setIndex((byte) 3, 0);
                        } else if (getTimer((byte) 3) == 35) {
                            setIndex((byte) 3, 1);
                        } else if (getTimer((byte) 3) == 37) {
                            setIndex((byte) 3, 0);
                        } else if (getTimer((byte) 3) == 38) {
                            setIndex((byte) 3, 1);
                        } else if (getTimer((byte) 3) == 39) {
                            setIndex((byte) 3, 0);
                            playMusic((byte) 1);
                        }


                    }
                    incTimer((byte) 3);
                } else {
                    setAxisState((byte) 3, (byte) 0);
                    checkRoundEnd();
                }
                break;
            case 4:

                if (getTimer((byte) 4) < 65) {
                    // This forces the other side's state to 13 on every tick, not only at tick 0.
                    setAxisState(getOtherAxis((byte) 4), (byte) 13);
                    if (getTimer((byte) 4) == 0) {
                        setPhase((byte) 4, 11);
                        setPhase(getOtherAxis((byte) 4), 5);
                        setTarget((byte) 4, -5, 5);
                    } else if (getTimer((byte) 4) == 3) {
                        spawnPieces();
                        // The +5 here and the -5 on tick 4 cancel; keep them paired or cameraY
                        // drifts.
                        cameraY += 5;
                        // Velocity changes at ticks 3, 5, 6 and 7 are -30, +5, +5 and +300, a net
                        // +280.
                        addVelocity(getOtherAxis((byte) 4), -30);
                    } else if (getTimer((byte) 4) == 4) {
                        cameraY -= (0 + 5) - 0;
                        setPhase(getOtherAxis((byte) 4), 6);
                    } else if (getTimer((byte) 4) == 5) {
                        prepareLayer();
                        addVelocity(getOtherAxis((byte) 4), 0 + (0 + 5));
                    } else if (getTimer((byte) 4) == 6) {
                        addVelocity(getOtherAxis((byte) 4), 0 + (0 + 5));
                    } else if (getTimer((byte) 4) == 7) {
                        addVelocity(getOtherAxis((byte) 4), 500 - 200);

                        fillRow();

                        recordShot(0, 0, positionFor((byte) 4, -3), 89, !(getFlag((byte) 4)));


                        recordShot(1, 0, positionFor((byte) 4, 2), 84, !(getFlag((byte) 4)));


                        recordShot(2, 0, positionFor((byte) 4, -5), 93, !(getFlag((byte) 4)));


                        recordShot(3, 0, positionFor((byte) 4, 6), 87, (getFlag((byte) 4)));


                    } else if (getTimer((byte) 4) == 12) {
                        setIndex((byte) 4, 1);
                    } else if (getTimer((byte) 4) == 13) {
                        fillRow();
                        if (getFlag((byte) 4)) {

                            // With the flag set, shots sit near cameraX2 + 128; otherwise they sit
                            // near cameraX2. Ticks 19 and 25 make the same choice inline.
                            recordShot(4, 0, (0 + cameraX2 + 128 - 2), 87, !(getFlag((byte) 4)));

                            recordShot(5, 0, (0 + cameraX2 + 128 + 4), 90, !(getFlag((byte) 4)));

                            recordShot(6, 0, (0 + cameraX2 + 128), 85, !(getFlag((byte) 4)));

                        } else {

                            recordShot(4, 0, (0 + cameraX2 + 2), 87, !(getFlag((byte) 4)));

                            recordShot(5, 0, (0 + cameraX2 - 4), 90, !(getFlag((byte) 4)));

                            recordShot(6, 0, (0 + cameraX2), 85, !(getFlag((byte) 4)));

                        }
                    } else if (getTimer((byte) 4) == 18) {
                        setIndex((byte) 4, 1);
                    } else if (getTimer((byte) 4) == 19) {
                        fillRow();

                        recordShot(7, 0, (0 + cameraX2 + ((getFlag((byte) 4)) ? 128 - 3 : 3)), 90, !(getFlag((byte) 4)));

                        recordShot(8, 0, (0 + cameraX2 + ((getFlag((byte) 4)) ? 128 + 2 : -2)), 88, !(getFlag((byte) 4)));

                        recordShot(9, 0, (0 + cameraX2 + ((getFlag((byte) 4)) ? 128 : 0)), 92, !(getFlag((byte) 4)));


                    } else if (getTimer((byte) 4) == 24) {
                        setIndex((byte) 4, 1);
                    } else if (getTimer((byte) 4) == 25) {
                        fillRow();


                        recordShot(10, 0, (0 + cameraX2 + ((getFlag((byte) 4)) ? (128 - 1) : 1)), 86, !(getFlag((byte) 4)));


                        recordShot(11, 0, (0 + cameraX2 + ((getFlag((byte) 4)) ? 128 + 3 : -3)), 90, !(getFlag((byte) 4)));


                        recordShot(12, 0, (0 + cameraX2 + ((getFlag((byte) 4)) ? 128 : 0)), 88, !(getFlag((byte) 4)));


                    } else if (getTimer((byte) 4) == 30) {
                        setIndex((byte) 4, 1);
                        playMusic((byte) 1);
                    }
                    // This is called on every tick inside the limit, before the timer advances.
                    markFinished((byte) 4);
                    incTimer((byte) 4);
                } else {
                    setAxisState((byte) 4, (byte) 0);
                    checkRoundEnd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills slots 1 to 8 with value 8 from the first 8 entries of localx and y, and slots 9 to 18
     * with value 9 from all 10 entries of girx and giry. Y offsets are relative to 119. Shorter
     * arrays throw ArrayIndexOutOfBoundsException.
     */
    void drawWave(int localx[], int y[], int girx[], int giry[]) {
        for (int j = 1; j < 9; j++) {
            setSlots((byte) 2, j, 8, (int) (getSlot((byte) 2, 0, 1) + localx[j - 1]), (int) (119 + y[j - 1]));
        }

        for (int j = 9; j < 19; j++) {
            setSlots((byte) 2, j, 9, (int) (getSlot((byte) 2, 0, 1) + girx[j - 9]), (int) (119 + giry[j - 9]));
        }
    }

    void resetScene(byte scene) {
        setPhase(scene, 4);
    }

    /**
     * Moves one side by dx, where negative values move left. When player matches activePlayer,
     * this shifts barBaseX, cameraX and the first gold rows of gridPrimary. Otherwise it shifts
     * playerX, lastPlayerX and the first attackTimer rows of gridSecondary. gold and attackTimer
     * act as row counts here: zero shifts no rows, and a count above the grid's row count throws
     * ArrayIndexOutOfBoundsException. Each row needs at least two columns.
     */
    void shiftLayer(byte player, int dx) {
        if (activePlayer == player) {
            barBaseX += dx;
            cameraX += dx;
            // Entries are shifted too unless the flag is set.
            if (!boss) {
                for (int j = 0; j < gold; j++) {
                    gridPrimary[j][1] += dx;
                }
                return;
            }

        } else {
            playerX += dx;
            lastPlayerX += dx;
            if (!hasKey) {
                for (int j = 0; j < attackTimer; j++) {
                    gridSecondary[j][1] += dx;
                }
            }
        }
    }
}
