import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	final byte idleState;
	final byte keyRight2;
	final byte jumpState;
	final byte attackState;
	final byte facingNorth;
	final byte keyFire;
	final byte dirLeft2;
	final byte castState;
	final byte attackA;
	final byte attackSlot;
	byte[][][] grid;
	byte actionId;
	byte actionPhase;
	byte holdCounter;
	byte gameMode;
	byte nextStateB;
	int cameraX2;
	int cameraY;
	int cameraX;
	int barBaseX;
	int enemyHitTimer;
	int lastPlayerX;
	int playerX;
	int enemyHoldTimer;
	boolean drawFrontFirst;
	int[][] counters;
	int gold;
	int attackTimer;
	byte activePlayer;
	byte stageIndex;
	int leftSpriteIndex;
	int hudTick;
	int frameCounter;
	int enemyHealth;
	int enemyCount;
	int battleTick;
	int leftComboMeter;
	int aiLevel;
	int enemyCombo;
	boolean facesRightOne;
	boolean dialogActive;
	int comboStep;
	int enemyStamina;
	boolean finishedPrimary;
	boolean enemyChecked;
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
	int attackPhase;
	int hitLeftOne;
	int hitTopOne;
	int hitRightOne;
	int hitBottomOne;
	int enemyLeftEdge;
	int enemyRightEdge;
	int enemyHitLeft;
	int enemyHitRight;
	int attackPower;
	int defensePower;
	int critChance;
	int bottomBound;
	int fadeLevel;
	int fadeTimer;
	int missRightTwo;
	int missBottomTwo;
	byte introStep;
	byte endingStep;
	int effectTick;
	int counterHits;
	int enemyDelay;
	int playerDelay;
	boolean attackReady;
	boolean collidedTwo;
	boolean boss;
	int keyCode;
	Image arrowImage;
	Random random;
	int boardX;
	int menuIndex;
	byte[][][] damageTable;
	int aiAggression;
	int aiThreshold;
	int boardY;

	// Weighted choice of the next action: each threshold band grows with aiAggression.
	void chooseAction(int roll) {
		if (canAct(activePlayer)) {
			if (boss) {
				// The assignment restarts aiThreshold for this chain. Each later branch adds its
				// own band width to it.
				if (roll < (aiThreshold = aiAggression * 4 + 18)) {
					if (stageIndex != 2) {
						startDefend(0);
					} else {
						setLeftGuard();
					}
				} else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
					if (stageIndex != 2) {
						startDefend(1);
					} else {
						setLeftGuard();
					}
				} else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
					setLeftGuard();
				} else if (roll < (aiThreshold += aiAggression + 2)) {
					setRightGuard();
				} else {
					clearGuards();
				}
			} else if (nextStateB == 3) {
				if (roll < (aiThreshold = aiAggression * 4 + 18)) {
					startAttack();
				} else if (roll < (aiThreshold += aiAggression * 3 + 11)) {
					setLeftGuard();
				} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
					startDefend(1);
				} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
					startDefend(2);
				} else if (roll < (aiThreshold += aiAggression + 2)) {
					chooseAiAction();
				} else {
					clearGuards();
				}
			} else if (roll < (aiThreshold = aiAggression * 5 + 30)) {
				setLeftGuard();
			} else if (roll < (aiThreshold += aiAggression + 2)) {
				startDefend(1);
			} else if (roll < (aiThreshold += aiAggression + 2)) {
				startDefend(0);
			} else if (roll < (aiThreshold += aiAggression + 2)) {
				startDefend(2);
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				startAttack();
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				chooseAiAction();
			} else {
				clearGuards();
			}
		} else if ((facesRightOne && attackActive)
				|| (!facesRightOne && active && Math.abs(barBaseX
						- playerX) < 35)) {
			if (roll < (aiThreshold = aiAggression * 6 + 32)) {
				if (aiLevel > 2) {
					if (stageIndex == 0 || stageIndex == 2) {
						startDodge();
					} else if (stageIndex != 4) {
						startGuard();
					}
				} else {
					setLeftGuard();
				}
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				setRightGuard();
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				setLeftGuard();
			} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
				startAttack();
			} else {
				clearGuards();
			}
		} else if (roll < (aiThreshold = aiAggression * 3 + 11)) {
			startAttack();
		} else if (roll < (aiThreshold += aiAggression * 4 + 18)) {
			chooseAiAction();
		} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
			setLeftGuard();
		} else if (roll < (aiThreshold += aiAggression * 2 + 4)) {
			setRightGuard();
		} else if (roll < (aiThreshold += aiAggression + 2)) {
			startDefend(1);
		} else if (roll < (aiThreshold += aiAggression + 2)) {
			startDefend(2);
		} else if (roll < (aiThreshold += aiAggression + 2)) {
			startDefend(0);
		} else {
			clearGuards();
		}
	}

	void startAttack() {
		enemyFrame = 0;
		enemyCombo++;
		// Only stamina 0, 1 and 2 pick an attack phase. Any other value leaves actionPhase
		// unchanged, although the frame is still reset and the combo still rises.
		switch (enemyStamina) {
		case 0:
			actionPhase = 2;
			break;
		case 1:
			actionPhase = 3;
			break;
		case 2:
			actionPhase = 4;
			break;
		}
	}

	void chooseAiAction() {
		// Taking the remainder before Math.abs keeps the roll within 0..99 even for negative
		// nextInt values.
		int abs = Math.abs(random.nextInt() % 100);
		// startSpecial also needs aiLevel > 2 and enemyCount < 30. This branch can therefore end
		// with no state changed.
		if (enemyCount <= 30 && aiLevel >= 2) {
			startSpecial();
		} else if (aiLevel >= 2) {
			if (abs < 33) {
				startGuard();
			} else if (abs < 66) {
				startDodge();
			} else {
				startRetreat();
			}
		} else if (aiLevel == 2) {
			if (abs < 50) {
				startDodge();
			} else {
				startRetreat();
			}
		} else {
			startRetreat();
		}
	}

	void startRetreat() {
		if (aiLevel > 0) {
			actionPhase = 5;
			enemyCombo -= 10;
			enemyFrame = 0;
		}
	}

	void startDodge() {
		if (aiLevel > 1) {
			actionPhase = 6;
			enemyCombo -= 20;
			enemyFrame = 0;
		}
	}

	void startGuard() {
		if (aiLevel > 1) {
			actionPhase = 7;
			enemyCombo -= 20;
			enemyFrame = 0;
		}
	}

	void startSpecial() {
		if (aiLevel > 2 && enemyCount < 30) {
			actionPhase = 8;
			enemyCombo -= 30;
			enemyFrame = 0;
		}
	}

	void setRightGuard() {
		if (dialogActive) {
			canSelect = true;
		} else {
			canAttack = true;
		}
	}

	/**
	 * When dialogActive is set, the two flags swap roles. setLeftGuard and setRightGuard always
	 * set opposite flags.
	 */
	void setLeftGuard() {
		if (dialogActive) {
			canAttack = true;
		} else {
			canSelect = true;
		}
	}

	void clearGuards() {
		canAttack = false;
		canSelect = false;
	}

	void startDefend(int side) {
		actionPhase = 1;
		enemyFrame = 0;
		frameCounter = 16;
		collidedTwo = false;
		// Side 0 only restarts the move and sets no flag. Sides 1 and 2 set opposite flags,
		// swapped by dialogActive in the same way as the guard setters.
		switch (side) {
		case 0:
			break;
		case 1:
			if (dialogActive) {
				blockActive = true;
			} else {
				enemyHitDodge = true;
			}
			break;
		case 2:
			if (dialogActive) {
				enemyHitDodge = true;
			} else {
				blockActive = true;
			}
			break;
		}
	}

	/**
	 * For the active player this reads actionId and menuCursorX, and for the other side
	 * actionPhase and enemyFrame. The same rules apply to both.
	 */
	boolean canAct(byte who) {
		if (activePlayer == who) {
			// && binds tighter than ||, so the menuCursorX < 5 test applies only to actionId 1.
			// Action 1 blocks acting for its first five frames, while 0, 10, 11 and 13 always
			// block.
			if (actionId == 0 || actionId == 11 || actionId == 10
					|| actionId == 13 || actionId == 1 && menuCursorX < 5) {
				return false;
			}
		} else if (actionPhase == 0 || actionPhase == 11 || actionPhase == 10
				|| actionPhase == 13 || actionPhase == 1 && enemyFrame < 5) {
			return false;
		}
		return true;
	}

	void applyDamage(byte who, int amount) {
		// In gameMode 1 no damage is applied. Otherwise each total drops only while the matching
		// state is 11.
		if (gameMode != 1) {
			if (activePlayer == who && actionPhase == 11) {
				enemyCount -= amount;
			}
			if (stageIndex == who && actionId == 11) {
				enemyHealth -= amount;
			}
		}
	}

	void updatePlayerAction() {
		finishedPrimary = false;
		// An idle side that can act is promoted to state 10. The next check drops it back to idle
		// as soon as it can no longer act. Both run before dispatch, so the switch never runs
		// state 10 for a side that cannot act.
		if ((facesRightOne && attackActive || !facesRightOne && active)
				&& canAct(stageIndex) && actionId == 0) {
			actionId = 10;
		}
		if (actionId == 10 && !canAct(stageIndex)) {
			actionId = 0;
		}
		switch (actionId) {
		case 0:
			performIdle(activePlayer);
			break;
		case 1:
			performMove(activePlayer);
			break;
		case 2:
			performAttackA(activePlayer);
			break;
		case 3:
			performCast(activePlayer);
			break;
		case 4:
			tick(activePlayer);
			break;
		case 5:
			stepAnimation(activePlayer);
			break;
		case 6:
			handleEvent(activePlayer);
			break;
		case 7:
			updateScene(activePlayer);
			break;
		case 8:
			updateEntity(activePlayer);
			break;
		case 9:
			// A negative menuCursorX works as a countdown. It climbs by one per update, and
			// drawing starts only once it reaches zero.
			if (menuCursorX >= 0) {
				drawFrame(activePlayer);
			} else {
				menuCursorX++;
			}
			break;
		case 10:
			resetScene(activePlayer);
			break;
		case 11:
			gold = 0;
			break;
		}
		if (canAct(activePlayer)) {
			drawFrontFirst = false;
		}
		// comboStep, set by setStunFrames, survives only while introStep is below 4. resetIdle
		// restarts that window.
		if (introStep < 4) {
			introStep++;
		} else {
			comboStep = 0;
		}
		setDamageBoxFromTable(activePlayer);
		if (!finishedPrimary) {
			cameraX = barBaseX;
		}
		// The cap keeps battleTick within 0..5, provided the meter is not negative.
		if (leftComboMeter > 50) {
			leftComboMeter = 50;
		}
		battleTick = leftComboMeter / 10;
		// effectTick counts 0..30, and the next update resets it and adds one to the meter. That
		// is one point per 31 updates while holdCounter is 1.
		if (holdCounter == 1) {
			if (effectTick < 30) {
				effectTick++;
			} else {
				effectTick = 0;
				leftComboMeter++;
			}
		}
	}

	void updateEnemyAction() {
		enemyChecked = false;
		if ((dialogActive && canAttack || !dialogActive && canSelect)
				&& canAct(activePlayer) && actionPhase == 0) {
			actionPhase = 10;
		}
		if (actionPhase == 10 && !canAct(activePlayer)) {
			actionPhase = 0;
		}
		switch (actionPhase) {
		case 0:
			setIndex(stageIndex, 0);
			performIdle(stageIndex);
			break;
		case 1:
			performMove(stageIndex);
			break;
		case 2:
			performAttackA(stageIndex);
			break;
		case 3:
			performCast(stageIndex);
			break;
		case 4:
			tick(stageIndex);
			break;
		case 5:
			stepAnimation(stageIndex);
			break;
		case 6:
			handleEvent(stageIndex);
			break;
		case 7:
			updateScene(stageIndex);
			break;
		case 8:
			updateEntity(stageIndex);
			break;
		case 9:
			if (enemyFrame >= 0) {
				drawFrame(stageIndex);
			} else {
				enemyFrame++;
			}
			break;
		case 10:
			resetScene(stageIndex);
			break;
		case 11:
			attackTimer = 0;
			break;
		}
		if (canAct(stageIndex)) {
			drawFrontFirst = true;
		}
		if (endingStep < 4) {
			endingStep++;
		} else {
			enemyStamina = 0;
		}
		setDamageBoxFromTable(stageIndex);
		if (!enemyChecked) {
			lastPlayerX = playerX;
		}
		if (enemyCombo > 50) {
			enemyCombo = 50;
		}
		// enemyCombo is capped at 50 just above, so aiLevel stays at most 5. The start methods
		// charge 10, 20 or 30 and are gated on aiLevel 1, 2 or 3, so each cost fits within the
		// combo that aiLevel was last computed from.
		aiLevel = enemyCombo / 10;
		if (holdCounter == 1) {
			if (counterHits < 30) {
				counterHits++;
			} else {
				counterHits = 0;
				enemyCombo++;
			}
		}
	}

	void resetPlayerState() {
		actionId = 1;
		attackReady = false;
		menuCursorX = 0;
		hudTick = 16;
	}

	boolean isGuarding(byte who) {
		if (activePlayer == who) {
			return attackActive;
		}
		return canAttack;
	}

	boolean isAttacking(byte who) {
		if (activePlayer == who) {
			return active;
		}
		return canSelect;
	}

	void setFreshHp(byte who) {
		if (activePlayer == who) {
			// Both sides use the same 119-update timer.
			enemyHitTimer = 119;
		} else {
			enemyHoldTimer = 119;
		}
	}

	void moveToFrame(byte who, int frame) {
		setTarget(who, (int) damageTable[who][frame][0],
				(int) damageTable[who][frame][1]);
		markFinished(who);
	}

	void resetTimer(byte who) {
		if (who == activePlayer) {
			playerDelay = 0;
		} else {
			enemyDelay = 0;
		}
	}

	void performIdle(byte who) {
		updateFacing();
		setIndex(who, 0);
		clearHitBox(who);
		clearActed(who);
		resetTimer(who);
		switch (who) {
		case 0:
			// Guarding moves the fighter by -4 and attacking by +4. Each branch alternates the
			// walk phase between two values. Fighter 2 cycles through three phases, and its
			// direction depends on the flag that is set.
			if (isGuarding((byte) 0) || isAttacking((byte) 0)) {
				if (isGuarding((byte) 0)) {
					shiftPosition((byte) 0, -4);
				} else if (isAttacking((byte) 0)) {
					shiftPosition((byte) 0, 4);
				}
				if (getPhase((byte) 0) == 0) {
					setPhase((byte) 0, 1);
				} else {
					setPhase((byte) 0, 0);
				}
			} else if (attackPhase == 0) {
				if (getPhase((byte) 0) == 0) {
					setPhase((byte) 0, 1);
				} else {
					setPhase((byte) 0, 0);
				}
			}
			break;
		case 1:
			if (isGuarding((byte) 1)) {
				shiftPosition((byte) 1, -4);
				if (getPhase((byte) 1) == 0) {
					setPhase((byte) 1, 2);
				} else {
					setPhase((byte) 1, 0);
				}
			} else if (isAttacking((byte) 1)) {
				shiftPosition((byte) 1, 4);
				if (getPhase((byte) 1) == 0) {
					setPhase((byte) 1, 2);
				} else {
					setPhase((byte) 1, 0);
				}
			} else if (attackPhase == 0) {
				if (getPhase((byte) 1) == 0) {
					setPhase((byte) 1, 1);
				} else {
					setPhase((byte) 1, 0);
				}
			}
			break;
		case 2:
			if (isGuarding((byte) 2)) {
				shiftPosition((byte) 2, -4);
				if (getPhase((byte) 2) == 0) {
					setPhase((byte) 2, 2);
				} else if (getPhase((byte) 2) == 2) {
					setPhase((byte) 2, 1);
				} else {
					setPhase((byte) 2, 0);
				}
			} else if (isAttacking((byte) 2)) {
				shiftPosition((byte) 2, 4);
				if (getPhase((byte) 2) == 0) {
					setPhase((byte) 2, 1);
				} else if (getPhase((byte) 2) == 1) {
					setPhase((byte) 2, 2);
				} else {
					setPhase((byte) 2, 0);
				}
			} else if (attackPhase == 0) {
				if (getPhase((byte) 2) == 0) {
					setPhase((byte) 2, 1);
				} else {
					setPhase((byte) 2, 0);
				}
			}
			break;
		case 3:
			if (isGuarding((byte) 3)) {
				shiftPosition((byte) 3, -4);
				if (getPhase((byte) 3) == 0) {
					setPhase((byte) 3, 2);
				} else {
					setPhase((byte) 3, 0);
				}
			} else if (isAttacking((byte) 3)) {
				shiftPosition((byte) 3, 4);
				if (getPhase((byte) 3) == 0) {
					setPhase((byte) 3, 2);
				} else {
					setPhase((byte) 3, 0);
				}
			} else if (attackPhase == 0) {
				if (getPhase((byte) 3) == 0) {
					setPhase((byte) 3, 1);
				} else {
					setPhase((byte) 3, 0);
				}
			}
			break;
		case 4:
			if (isGuarding((byte) 4)) {
				shiftPosition((byte) 4, -4);
				if (getPhase((byte) 4) == 0) {
					setPhase((byte) 4, 2);
				} else {
					setPhase((byte) 4, 0);
				}
			} else if (isAttacking((byte) 4)) {
				shiftPosition((byte) 4, 4);
				if (getPhase((byte) 4) == 0) {
					setPhase((byte) 4, 2);
				} else {
					setPhase((byte) 4, 0);
				}
			} else if (attackPhase == 0) {
				if (getPhase((byte) 4) == 0) {
					setPhase((byte) 4, 1);
				} else {
					setPhase((byte) 4, 0);
				}
			}
			break;
		}
		// moveToFrame indexes damageTable[who] by the phase. Phases 0..2 therefore need entries
		// with at least two values each.
		if (getPhase(who) < 3) {
			moveToFrame(who, getPhase(who));
		}
		setFreshHp(who);
	}

	void applyHitbox(byte who, int amount) {
		if (activePlayer == who) {
			if (canEndTurn) {
				shiftPosition(who, -amount);
			}
			if (canMove) {
				shiftPosition(who, amount);
			}
		} else {
			if (enemyHitDodge) {
				shiftPosition(who, -amount);
			}
			if (blockActive) {
				shiftPosition(who, amount);
			}
		}
	}

	void clearHitFlags(byte who) {
		if (activePlayer == who) {
			canEndTurn = false;
			canMove = false;
		} else {
			enemyHitDodge = false;
			blockActive = false;
		}
	}

	boolean canDodge(byte who) {
		updateFacing();
		if (activePlayer == who) {
			return attackReady;
		}
		return collidedTwo;
	}

	void clearActed(byte who) {
		if (activePlayer == who) {
			attackReady = false;
		} else {
			collidedTwo = false;
		}
	}

	void addHp(byte who, int amount) {
		if (activePlayer == who) {
			leftComboMeter += amount;
		} else {
			enemyCombo += amount;
		}
	}

	/**
	 * The offset is added when getFlag is true and subtracted otherwise. One offset therefore
	 * serves both facings.
	 */
	int computeHitX(byte who, int offset) {
		return getFlag(who) ? getPos(who) + offset : getPos(who) - offset;
	}

	int computeBoxX(byte who, int offset) {
		return getFlag(who) ? getTarget(who) + offset : getTarget(who) - offset;
	}

	void performMove(byte who) {
		// Three points are granted once per move, on the update where the timer reads 5.
		if (getTimer(who) == 5) {
			addHp(who, 3);
		}
		switch (who) {
		case 0:
			applyHitbox((byte) 0, 7);
			setAttackFrames((byte) 0, 0, 11, 6, 0, 18, -28, 0);
			break;
		case 1:
			applyHitbox((byte) 1, 7);
			setAttackFrames((byte) 1, 2, 8, 8, -3, 18, -25, 0);
			break;
		case 2:
			setAxisState((byte) 2, (byte) 0);
			break;
		case 3:
			applyHitbox((byte) 3, 7);
			if (getTimer((byte) 3) < 9) {
				addVelocity((byte) 3, -getOffset((byte) 3));
				addOffset((byte) 3, -4);
				incTimer((byte) 3);
				if (getTimer((byte) 3) < 5) {
					setPhase((byte) 3, 2);
				} else {
					setPhase((byte) 3, 7);
					setMove((byte) 3, (byte) 0, 6);
					if (getTimer((byte) 3) % 2 == 0) {
						setSlots((byte) 3, 0, 14, computeHitX((byte) 3, 15),
								getVelocityOffset((byte) 3, 5));
						setBoundingBox((byte) 3, 0, -8, 8, -9, 9);
					} else {
						setSlots((byte) 3, 0, 16, computeHitX((byte) 3, 18),
								getVelocityOffset((byte) 3, -10));
						setBoundingBox((byte) 3, 0, -10, 10, -9, 9);
					}
				}
			} else {
				finishHit((byte) 3);
				clearHitFlags((byte) 3);
			}
			break;
		case 4:
			applyHitbox((byte) 4, 7);
			setAttackFrames((byte) 4, 2, 3, 8, -5, 22, -23, 0);
			break;
		}
	}

	void setAttackFrames(byte who, int early, int late, int step, int hx,
			int hy, int hw, int hh) {
		if (getTimer(who) < 9) {
			addVelocity(who, -getOffset(who));
			addOffset(who, -4);
			incTimer(who);
			// The test comes after incTimer, so it sees the advanced timer. The early phase holds
			// until the timer reaches 5, and the hitbox appears only in the late phase.
			if (getTimer(who) < 5) {
				setPhase(who, early);
			} else {
				setPhase(who, late);
				setMove(who, (byte) 0, step);
				setHitBox(who, hx, hy, hw, hh);
			}
		} else {
			finishHit(who);
			clearHitFlags(who);
		}
	}

	/**
	 * This is the midpoint of the overlap between two spans, using the larger left edge and the
	 * smaller right edge. For spans 0..30 and 10..40 it gives 10 + 20/2 = 20. When the spans do
	 * not overlap, the result still lies between the two edges.
	 */
	int centerX(byte who) {
		int lo;
		int hi;
		if (activePlayer == who) {
			if (facesRightOne) {
				lo = hitLeftOne > fadeLevel ? hitLeftOne : fadeLevel;
				hi = hitTopOne < fadeTimer ? hitTopOne : fadeTimer;
			} else {
				lo = fadeLevel > hitLeftOne ? fadeLevel : hitLeftOne;
				hi = fadeTimer < hitTopOne ? fadeTimer : hitTopOne;
			}
		} else if (dialogActive) {
			lo = enemyLeftEdge > attackPower ? enemyLeftEdge : attackPower;
			hi = enemyRightEdge < defensePower ? enemyRightEdge : defensePower;
		} else {
			lo = attackPower > enemyLeftEdge ? attackPower : enemyLeftEdge;
			hi = defensePower < enemyRightEdge ? defensePower : enemyRightEdge;
		}
		return lo + (hi - lo) / 2;
	}

	int centerY(byte who) {
		int lo;
		int hi;
		if (activePlayer == who) {
			lo = missRightTwo > hitRightOne ? missRightTwo : hitRightOne;
			hi = hitBottomOne < missBottomTwo ? hitBottomOne : missBottomTwo;
		} else {
			lo = critChance > enemyHitLeft ? critChance : enemyHitLeft;
			hi = enemyHitRight < bottomBound ? enemyHitRight : bottomBound;
		}
		return lo + (hi - lo) / 2;
	}

	int positionFor(byte who, int offset) {
		if (activePlayer == who) {
			if (dialogActive) {
				return playerX - offset;
			}
			return playerX + offset;
		}
		if (facesRightOne) {
			return barBaseX - offset;
		}
		return barBaseX + offset;
	}

	int leftHitEdge(byte who) {
		if (activePlayer == who) {
			return missRightTwo;
		}
		return critChance;
	}

	/**
	 * The active player's stun goes to comboStep, and the other side's goes to enemyStamina.
	 * startAttack later reads enemyStamina.
	 */
	void setStunFrames(byte who, int step) {
		if (activePlayer == who) {
			comboStep = step;
		} else {
			enemyStamina = step;
		}
	}

	void resetIdle(byte who) {
		if (activePlayer == who) {
			introStep = 0;
		} else {
			endingStep = 0;
		}
	}

	void finishHit(byte who) {
		setIndex(who, 0);
		clearActed(who);
		clearHitBox(who);
		setPhase(who, 1);
		setAxisState(who, (byte) 0);
	}

	void performAttackA(byte who) {
		// One point is added only on the first update of the attack.
		if (getTimer(who) == 0) {
			addHp(who, 1);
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

	void setAttackTiming(byte who, int phase, int offX, int moveStep, int hx,
			int hy, int hw, int hh, int travel, int stun) {
		if (getTimer(who) < 2) {
			// Phase, target, movement and hitbox are set up only on the first update. The dodge
			// test runs on both updates under 2.
			if (getTimer(who) == 0) {
				setPhase(who, phase);
				setTarget(who, offX, -offX);
				setMove(who, (byte) 0, moveStep);
				setHitBox(who, hx, hy, hw, hh);
			}
			if (canDodge(who)) {
				setStunFrames(who, stun);
				resetTimer2(who);
			}
			markFinished(who);
			incTimer(who);
		} else {
			movePosition(who, travel, -travel);
			finishHit(who);
		}
	}

	void performCast(byte who) {
		if (getTimer(who) == 0) {
			// A cast adds two points on its first update.
			addHp(who, 2);
		}
		switch (who) {
		case 0:
			// Unlike setAttackTiming, this sets up target, counter, movement and hitbox on every
			// update while the timer is under 2. It also always steps by 6 when it ends.
			if (getTimer((byte) 0) < 2) {
				setTarget((byte) 0, 16, -16);
				setupCounter();
				setMove((byte) 0, (byte) 0, 4);
				setHitBox((byte) 0, -7, 42, -30, -15);
				if (canDodge((byte) 0)) {
					setStunFrames((byte) 0, 2);
					resetTimer2((byte) 0);
				}
				markFinished((byte) 0);
				incTimer((byte) 0);
			} else {
				movePosition((byte) 0, 6, -6);
				finishHit((byte) 0);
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

	void setupCounter() {
		setSlots((byte) 0, 0, 8, computeBoxX((byte) 0, 19),
				getVelocityOffset((byte) 0, -33));
		setPhase((byte) 0, 15);
	}
}
