import javax.microedition.lcdui.Graphics;

public final class Player
{
	private static final byte JUMPFLAG_LEFT = 1;
	private static final byte JUMPFLAG_RIGHT = 2;
	private static final byte JUMPFLAG_BOOSTRIGHT = 4;
	private static final byte JUMPFLAG_BOOSTLEFT = 8;

    public Player()
    {
    }


    public static int posX = 0;
	public static int posY = 0;
	public static int anchorX = 0;
	public static int anchorY = 0;

	public static int runDistance = 0;

	public static boolean facingRight = true;

	public static byte moveDir;
	public static int speedX;
	public static int speedY;
	public static long velocityX;
	public static long accelerationX;
	public static int jumpCounter;

	public static boolean onGround;
	public static boolean gripping;
	public static boolean pinned;
	public static byte blinkPhase;
	public static byte jumpFlags;
	public static boolean stateChangeAllowed;
	public static int state;

	public static SpriteAnim sprite;

	public static int hurtTimer = 0;

	private static final int STATE_IDLE = 1;
	private static final int STATE_RUN = 4;
	private static final int STATE_TURN_AROUND = 6;
	private static final int STATE_DYING = 5;
	private static final int STATE_DEAD = 3;
	private static final int STATE_HURT = 7;
	private static final int STATE_FALLING = 8;
	private static final int STATE_LANDING = 9;
	private static final int STATE_TURN = 10;
	private static final int STATE_ON_WALL = 11;
	private static final int STATE_WALLJUMP = 12;
	private static final int STATE_GIVE_UP = 13;
	private static final int STATE_SHOCKED = 14;
	private static final int STATE_HANGING = 15;
	private static final int STATE_SWING = 16;
	private static final int STATE_VICTORY = 17;

	public static SpriteAnim idleLeft = new SpriteAnim(0);
	public static SpriteAnim idleRight = new SpriteAnim(1);
	public static SpriteAnim runRight = new SpriteAnim(3);
	public static SpriteAnim runLeft = new SpriteAnim(2);
	public static SpriteAnim deathAnim = new SpriteAnim(33);
	public static SpriteAnim slideAnim = new SpriteAnim(11);
	public static SpriteAnim hitAnim = new SpriteAnim(10);
	public static SpriteAnim fallAnim = new SpriteAnim(8);
	public static SpriteAnim landAnim = new SpriteAnim(9);
	public static SpriteAnim turnAnim = new SpriteAnim(6);
	public static SpriteAnim kneelRight = new SpriteAnim(34);
	public static SpriteAnim kneelLeft = new SpriteAnim(35);
	public static SpriteAnim swingAnim = new SpriteAnim(49);
	public static SpriteAnim wallAnim = new SpriteAnim(7);
	public static SpriteAnim shieldAnim = new SpriteAnim(28);
	public static SpriteAnim boostLeftAnim = new SpriteAnim(29);
	public static SpriteAnim boostRightAnim = new SpriteAnim(30);
	public static SpriteAnim hangAnim = new SpriteAnim(4);
	public static SpriteAnim victoryAnim = new SpriteAnim(48);

	public static int levelIndex = 0;
	public static int unlockedLevel = 0;

	public static int actionPhase;
	public static boolean spriteVisible = true;

	private static final int ACTION_NORMAL = 0;
	private static final int ACTION_DIG = 1;
	private static final int ACTION_RELEASE_ANIM = 2;
	private static final int ACTION_SWINGING = 3;
	private static final int ACTION_PIN_MOVE = 4;
	private static final int ACTION_GATE_UP = 5;
	private static final int ACTION_GATE_STOP = 6;
	private static final int ACTION_CLIMB_ROPE = 7;

	public static byte bounceCounter = 0;

	public static int targetIndex;
	public static int carriedIndex;

	public static int lives = 0;
	public static int score = 0;
	public static boolean shielded = false;
	public static int boostTimer = 0;
	public static int blinkTimer = 0;
	public static boolean timeRunningOut = false;
	public static boolean levelDone = false;

	public static void resetStats()
	{
		lives = 3;
		score = 0;
		blinkTimer = 0;
	}
	
	public static boolean reset() {
		spriteVisible = true;
		actionPhase = ACTION_NORMAL;
		blinkPhase = 0;
		posX = Level.startX;
		posY = Level.startY;
		anchorX = posX;
		anchorY = posY;
		shielded = false;
		boostTimer = 0;
		speedX = 0;
		speedY = 0;
		velocityX = 0L;
		accelerationX = 0L;
		onGround = false;
		gripping = false;
		pinned = false;
		jumpFlags = 0;
		runDistance = 0;
		hurtTimer = 0;
		stateChangeAllowed = true;
		setState(STATE_IDLE);
		targetIndex = -1;
		carriedIndex = -1;
		timeRunningOut = false;
		setCombo(COMBO_NONE, true);
		return true;
	}

	private static final int COMBO_NONE = 0;
	private static final int COMBO_OPEN_CRATE = 1;
	private static final int COMBO_OPEN_DOOR = 2;
	private static final int COMBO_GRAB = 3;

	private static byte comboIndex = 0;
	private static int[] comboIds = { -1, -1, -1 };
	private static int comboTimer = 0;
	private static int idleTimer = 0;

	private static void setCombo(int comboId, boolean fullReset)
	{
		switch (comboId)
		{
		case COMBO_NONE:
			comboIds[0] = 34;
			comboIds[1] = -1;
			comboIds[2] = -1;
			break;
		case COMBO_OPEN_CRATE:
			comboIds[0] = 35;
			comboIds[1] = 36;
			comboIds[2] = 40;
			break;
		case COMBO_OPEN_DOOR:
			comboIds[0] = 37;
			comboIds[1] = 38;
			comboIds[2] = 40;
			break;
		case COMBO_GRAB:
			comboIds[0] = 39;
			comboIds[1] = 40;
			comboIds[2] = -1;
			break;
		default:
			break;
		}

		comboIndex = 0;
		comboTimer = 0;
		if(fullReset){
			idleTimer = 0;
		}else{
			idleTimer = 25;
		}
	}

	private static final int IDLE_TEXT_DELAY = 25;

	public static int update(byte blinkPhase)
	{
        Player.blinkPhase = blinkPhase;

		if (!onGround) {
			if (velocityX > Level.FIXED_TWO) {
				velocityX = FixedMath.subtract(velocityX, Level.FIXED_TWO);
				if ((FixedMath.toInt(velocityX) & 0x01) == 0) {
					velocityX = FixedMath.add(velocityX, FixedMath.toFixed(1));
				} else {
					velocityX = FixedMath.subtract(velocityX, FixedMath.toFixed(1));
				}
			} else {
				velocityX = 0L;
				accelerationX = FixedMath.add(accelerationX, Level.FIXED_TWO << 1);
			}
		}

		if (boostTimer > 0) {
			if ((0x1 & boostTimer) == 0) {
				if (facingRight) {
                    boostRightAnim.advance();
				} else
                    boostLeftAnim.advance();
			}
			boostTimer--;
		}

        sprite.advance();

		if ((sprite.flags & 8) != 0) {
			if (state == STATE_ON_WALL
					&& isTargetOfType(carriedIndex, 3)) {
				posX = Level.actors[carriedIndex].posX;
				posY = Level.actors[carriedIndex].curY - 2;
				anchorX = posX;
				anchorY = posY;
				Level.cameraX = posX;
				Level.cameraY = posY;
				Level.rebuildCache();
				setState(STATE_WALLJUMP);
			} else if (state == STATE_WALLJUMP) {
				actionPhase = ACTION_NORMAL;
				stopMoving();
			} else if (state == STATE_TURN) {
				setState(STATE_DEAD);
			} else if (state == STATE_GIVE_UP) {
                sprite.flags |= 4;
			} else if (state == STATE_HURT
					|| state == STATE_FALLING || state == STATE_LANDING) {
                sprite.flags |= 4;
                sprite.rewind();
			} else if (state == STATE_TURN_AROUND)
				spriteVisible = false;
		}

		if (isTargetOfType(targetIndex, 5) && comboTimer == 0) {
			idleTimer++;
			if (idleTimer > IDLE_TEXT_DELAY) {
				idleTimer = 0;
				comboTimer = 75;
				MenuScreen.loadText(comboIds[comboIndex], false);
			}
		} else {
			if (idleTimer != 0) {
				idleTimer = 0;
			}
		}

		if (actionPhase == ACTION_NORMAL) {
			if ((posY > Level.mapHeight)
					&& (hurtTimer == 0)) {
				hurtTimer = 30;
				blinkTimer = 30;
				jumpCounter = 0;
				speedX = 0;
				speedY = 0;
				onGround = false;
				bounceCounter = 0;
				lives--;
			}
			if (gripping || pinned) {
				if (gripping) {
					if (Level.actors[targetIndex].state != 0) {
						posX += Level.actors[targetIndex].velX;
						posY += Level.actors[targetIndex].velY;
					} else
						posY = Level.actors[targetIndex].curY;
				}
				if (pinned) {
					if (Level.actors[targetIndex].state == 2) {
						posY += Level.actors[targetIndex].velY / 2;
						if (posY - sprite.getBoundsY() > Level.mapHeight) {
							spriteVisible = false;
							Level.actors[targetIndex].velY = -3;
							Level.actors[targetIndex].state = 4;
                            Level.actors[targetIndex].sprite.advance();
							Level.actors[targetIndex].flipped = false;
						}
					} else if (Level.actors[targetIndex].flipped)
						posY = Level.actors[targetIndex].curY;
					else {
						if (Level.actors[targetIndex].state == 3) {
							posY += Level.actors[targetIndex].velY / 2;
						} else if (Level.actors[targetIndex].state == 4) {
							posY += Level.actors[targetIndex].velY;
						}
					}
				}
			} else
				targetIndex = -1;
			if (jumpFlags != 0) {
				if ((jumpFlags & JUMPFLAG_LEFT) != 0) {
					speedX = FixedMath.toInt((long) jumpCounter);
					speedY = 0;
				} else if ((jumpFlags & JUMPFLAG_RIGHT) != 0) {
					speedX = 0;
					speedY = FixedMath.toInt((long) jumpCounter);
				}
				if ((jumpFlags & JUMPFLAG_BOOSTRIGHT) != 0) {
					velocityX += jumpCounter >> 1;
					jumpFlags &= ~JUMPFLAG_BOOSTRIGHT;
				} else if ((jumpFlags & JUMPFLAG_BOOSTLEFT) != 0) {
					velocityX -= jumpCounter >> 1;
					jumpFlags &= ~JUMPFLAG_BOOSTLEFT;
				}
				if (jumpCounter > 0)
					jumpCounter = (int)(jumpCounter - FixedMath.divide(1L, 5L));
				else
					jumpFlags = 0;
			}
			applyMovement();
		} else if (actionPhase == ACTION_RELEASE_ANIM) {
			if (state == STATE_LANDING) {
				Level.actors[targetIndex].value = 0;
				Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
				Level.actors[targetIndex].sprite.reset();
				Level.actors[targetIndex].flipped = false;
			}
			int cwUnchangedIdx = Level.actors[targetIndex].value >> 8;
			int cwCountValue = Level.actors[targetIndex].value & 0xFF;
			if (cwUnchangedIdx == 1) {
				if ((Level.actors[targetIndex].sprite.flags & 8) != 0)
					Level.actors[targetIndex].value = (short)(0x200 | cwCountValue);
			} else if (cwUnchangedIdx == 5) {
				if ((Level.actors[targetIndex].sprite.flags & 8) != 0) {
					Level.actors[targetIndex].value = 0;
					Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
					Level.actors[targetIndex].sprite.reset();
					Level.actors[targetIndex].flipped = false;
					actionPhase = ACTION_NORMAL;
					spriteVisible = true;
					setCombo(COMBO_NONE, true);
				}
			} else if (cwUnchangedIdx == 4
					&& (Level.actors[targetIndex].sprites[1].flags & 8) != 0) {
				int cwTotalCount = (cwCountValue << 1) + 2;
				int cwHalfWidth = Level.actors[targetIndex].sprite.getBoundsX() >> 1;
				switch (Level.actors[targetIndex].sprite.frameIndex) {
				case 0:
				case 2:
					Level.actors[targetIndex].state = 0;
					posX = Level.actors[targetIndex].posX;
					break;
				case 1:
					Level.actors[targetIndex].state = 1;
					posX = Level.actors[targetIndex].posX - cwHalfWidth;
					cwTotalCount = (cwTotalCount * 10) / 14;
					if (facingRight) {
						facingRight = false;
					}
					break;
				case 3:
					Level.actors[targetIndex].state = 2;
					posX = Level.actors[targetIndex].posX + cwHalfWidth;
					cwTotalCount = cwTotalCount * 10 / 14;
					if (!facingRight) {
						facingRight = true;
					}
					break;
				}
				long cwVelNeg = -Level.FIXED_TWO;
				long cwJumpTime = FixedMath.toFixed((cwTotalCount + 2) * TileSet.tileDataSize);
				long cwGravity = cwVelNeg * cwVelNeg - ((cwJumpTime * cwVelNeg) << 3);
				long cwJumpVel = 0L;
				long cwDiscVal = cwGravity;
				// integer square root (Newton's method)
				if (cwGravity > 0L) {
					do {
						cwJumpVel = cwDiscVal;
						cwDiscVal = (cwGravity / cwDiscVal + cwDiscVal) >> 1;
					} while (cwJumpVel > cwDiscVal);
				}
				velocityX = cwVelNeg + cwJumpVel;
				velocityX >>= 1;
				accelerationX = 0L;
				switch (Level.actors[targetIndex].state) {
				case 0:
					jumpCounter = 0;
					break;
				case 1:
				case 2:
					jumpCounter = FixedMath.toInt(cwJumpTime / (1L - velocityX / cwVelNeg));
					break;
				}
				setState(STATE_SHOCKED);
				posY -= Level.actors[targetIndex].sprite.getBoundsY();
				Level.actors[targetIndex].value = 1;
				Level.actors[targetIndex].flipped = false;
				carriedIndex = targetIndex;
				jumpFlags = Level.actors[targetIndex].state;
				targetIndex = -1;
				onGround = false;
				actionPhase = ACTION_SWINGING;
				spriteVisible = true;
				setCombo(COMBO_NONE, true);
			}
		} else if (actionPhase == ACTION_SWINGING) {
			switch (jumpFlags) {
			case 1:
				speedX = jumpCounter;
				speedY = 0;
				break;
			case 2:
				speedX = 0;
				speedY = jumpCounter;
				break;
			}
			if (velocityX <= 0L) {
				Level.actors[carriedIndex].sprite = Level.actors[carriedIndex].sprites[0];
				Level.actors[carriedIndex].sprite.reset();
				carriedIndex = -1;
				actionPhase = ACTION_NORMAL;
				jumpCounter = (int)FixedMath.toFixed(jumpCounter);
			}
			applyMovement();
		} else if (actionPhase == ACTION_PIN_MOVE) {
			if (hurtTimer == 0) {
				if (!onGround)
					onGround = true;
				if (jumpFlags != 0)
					jumpFlags = 0;
				posY += 4 * moveDir;
				if (moveDir == 1
						&& posY > Level.actors[targetIndex].value - 1) {
					posY = Level.actors[targetIndex].value - 1;
					moveDir = 0;
					actionPhase = ACTION_NORMAL;
					velocityX = 0L;
					accelerationX = Level.FIXED_TWO;
					onGround = true;
					stopMoving();
				}
			} else if (state == STATE_LANDING
					&& sprite.frameIndex == 2) {
				actionPhase = ACTION_NORMAL;
				accelerationX = Level.FIXED_TWO;
			}
		} else if (actionPhase == ACTION_GATE_STOP) {
			if (moveDir == -1) {
				actionPhase = ACTION_GATE_UP;
				setState(STATE_VICTORY);
			} else if (moveDir == 1) {
                int h = SpriteBank.getSpriteHeight(193);
                Level.shakeY = -h;
				Level.shakeStepY = 0;
                posY = Level.actors[targetIndex].curY + h;
				actionPhase = ACTION_PIN_MOVE;
			}
		} else if (actionPhase == ACTION_GATE_UP) {
			if (moveDir == -1) {
				moveDir = 0;
				actionPhase = ACTION_NORMAL;
				stopMoving();
			} else if (moveDir == 1) {
				actionPhase = ACTION_GATE_STOP;
				setState(STATE_VICTORY);
			}
		} else if (actionPhase == ACTION_CLIMB_ROPE) {
			int cRopeHalfHeight = SpriteBank.getSpriteHeight(179);
			int cMaxRopeLength = SpriteBank.getSpriteHeight(209);
			int cRopeHalfWidth = (SpriteBank.getSpriteWidth(167) >> 1) - 1;
			int ropeMargin = (SpriteBank.getSpriteWidth(201) >> 1) - 2;
			if ((posY - cRopeHalfHeight) < Level.actors[targetIndex].value
					+ cMaxRopeLength) {
				posY += 9;
				if (posY > Level.actors[targetIndex].value
						+ cMaxRopeLength + cRopeHalfHeight) {
					posY = Level.actors[targetIndex].value + cMaxRopeLength
							+ cRopeHalfHeight;
				}
				if (((posY - cRopeHalfHeight) > Level.actors[targetIndex].curY)
						&& ((posY - cRopeHalfHeight) < Level.actors[targetIndex].value)) {
					if (Level.actors[targetIndex].extra < Level.actors[targetIndex].posX) {
						posX -= 9;
						if (posX < Level.actors[targetIndex].extra + ropeMargin
								- cRopeHalfWidth) {
							posX = Level.actors[targetIndex].extra + ropeMargin
									- cRopeHalfWidth;
						}
					} else if (Level.actors[targetIndex].extra > Level.actors[targetIndex].posX) {
						posX += 9;
						if (posX > Level.actors[targetIndex].extra - ropeMargin
								+ cRopeHalfWidth) {
							posX = Level.actors[targetIndex].extra - ropeMargin
									+ cRopeHalfWidth;
						}
					}
				}
			} else {
				if (Level.actors[targetIndex].extra < Level.actors[targetIndex].posX) {
					posX = Level.actors[targetIndex].extra + ropeMargin
							- cRopeHalfWidth;
				} else if (Level.actors[targetIndex].extra > Level.actors[targetIndex].posX) {
					posX = Level.actors[targetIndex].extra - ropeMargin
							+ cRopeHalfWidth;
				} else {
					posX = Level.actors[targetIndex].extra;
				}
				onGround = false;
				velocityX = 0L;
				accelerationX = Level.FIXED_TWO;
				spriteVisible = true;
				actionPhase = ACTION_NORMAL;
			}
		}
		if (hurtTimer > 1) {
			hurtTimer--;
			if (hurtTimer == 1) {
				return 1;
			}
		} else if (blinkTimer > 0) {
			boolean animActive = false;
			if ((actionPhase == ACTION_RELEASE_ANIM && Level.actors[targetIndex].value >> 8 != 0)
					|| actionPhase == ACTION_CLIMB_ROPE
					|| actionPhase == ACTION_DIG) {
				animActive = true;
			}
			if (!animActive) {
				if ((blinkTimer & 0x1) == 0)
					spriteVisible = !spriteVisible;
				if (blinkTimer == 1)
					spriteVisible = true;
			}
			blinkTimer--;
		}
		return 0;
	}

	private static boolean isTargetOfType(int index, int rEnemyX1) {
		boolean rEnemyY1 = (index > -1) && (index < Level.actors.length);
		if (rEnemyY1) {
			if (Level.actors[index].type == rEnemyX1) {
				return true;
			}
		}
		return false;
	}

	private static final int BONUS_SCORE_SMALL = 50;
	private static final int BONUS_SCORE_MEDIUM = 100;
	private static final int BONUS_SCORE_LARGE = 150;

	public static void addScore(byte score_index) {
		if (shielded) {
			shielded = false;
		}
		switch (score_index) {
		case 0:
			score += BONUS_SCORE_SMALL;
			break;
		case 1:
			score += BONUS_SCORE_MEDIUM;
			break;
		case 2:
			score += BONUS_SCORE_LARGE;
		}
	}

	public static int tryInteract(int actorIndex, boolean strongBlow) {
		if ((actionPhase == ACTION_NORMAL || actionPhase == ACTION_SWINGING)
				&& (targetIndex == -1 || isTargetOfType(targetIndex, 0))) {
			switch (Level.actors[actorIndex].type) {
			case 0:
			case 3:
			case 5:
				break;
			case 1:
				if (!pinned && velocityX == 0L) {
					targetIndex = actorIndex;
					pinned = true;
					onGround = true;
					jumpFlags = 0;
					accelerationX = 0L;
					if ((Level.actors[targetIndex].state != 4)
							&& (Level.actors[targetIndex].state != 0))
						posY = (Level.actors[targetIndex].curY + Level.actors[targetIndex].velY / 2);
					else {
						posY = Level.actors[targetIndex].curY;
					}
					Level.actors[targetIndex].state = 1;
					return 2;
				}
				return 0;
			case 4:
				if (hurtTimer != 0 || !strongBlow)
					return 0;
                Level.actors[actorIndex].sprite.advance();
				posY = Level.actors[actorIndex].curY
						- Level.actors[actorIndex].sprite.getBoundsY();
				anchorY = posY;
				bounceCounter = Y_COLLIDE;
				if ((Level.actors[actorIndex].sprite.flags & 8) != 0) {
					if (state == STATE_DYING) {
						runDistance = 0;
					}
					stateChangeAllowed = true;
					setState(STATE_RUN);
					sprite.seekFrame(0);
					onGround = true;
					jumpFlags = 0;
					steer(false, false);
					runDistance += TileSet.tileDataSize << 1;
					if (GameScreen.isHeld(129)) {
						velocityX += FixedMath.toFixed(runDistance / 9);
					} else {
						velocityX += FixedMath.toFixed(runDistance / 9 - 3);
						if (FixedMath.toInt(velocityX) < 12) {
							velocityX = FixedMath.toFixed(12);
						}
					}
					runDistance = 0;
					Level.actors[actorIndex].sprite.reset();
				}
				return 2;
			case 6: {
				boolean cEnemyX4 = false;
				if (velocityX == 0L) {
					if ((accelerationX == Level.FIXED_TWO)
							&& (Level.actors[actorIndex].curY
									- posY < 3))
						cEnemyX4 = true;
					else if (accelerationX > Level.FIXED_TWO)
						cEnemyX4 = true;
				}
				if ((cEnemyX4) && (Level.actors[actorIndex].flipped)) {
					loseLife(8);
					posY = Level.actors[actorIndex].curY;
					anchorY = posY;
					return 1;
				}
				return 0;
			}
			case 9:
				if (Level.actors[actorIndex].flipped) {
					if ((Level.actors[actorIndex].value == -1)
							&& (!shielded) && (boostTimer == 0)) {
						shielded = true;
						Level.actors[actorIndex].flipped = false;
					}
					if ((Level.actors[actorIndex].value == -2)
							&& (!shielded)) {
						boostTimer += 200;
						Level.actors[actorIndex].flipped = false;
					}
					if (Level.actors[actorIndex].value == 0) {
						if (lives < 3)
							lives += 1;
						Level.actors[actorIndex].flipped = false;
					}
					if (Level.actors[actorIndex].value > 0) {
						Level.actors[actorIndex].flipped = false;
						score += Level.actors[actorIndex].value;
						return 0;
					}
				}
				return 0;
			case 20:
			case 21:
			case 22:
				if (!gripping && velocityX == 0L) {
					targetIndex = actorIndex;
					gripping = true;
					onGround = true;
					jumpFlags = 0;
					accelerationX = 0L;
					if (Level.actors[targetIndex].state != 0)
						posY = Level.actors[targetIndex].curY
								+ Level.actors[targetIndex].velY;
					else
						posY = Level.actors[targetIndex].curY;
					return 2;
				}
				return 0;
			case 23:
				spriteVisible = false;
				actionPhase = ACTION_CLIMB_ROPE;
				posX = Level.actors[actorIndex].posX;
				posY = Level.actors[actorIndex].curY;
				speedY = 0;
				speedX = 0;
				break;
			default:
				return 0;
			}
			targetIndex = actorIndex;
		}
		return 0;
	}

	private static boolean moveWithCollision(boolean verticalOnly,
			boolean lookBehind, boolean lookUpAt, boolean allowExtra) {
		int boundsY = sprite.getBoundsY();
		int leftX = anchorX - 5;
		int topY = anchorY - boundsY;
		int rightX = anchorX + 5;
		boolean blocked = false;
		int hit;
		if ((hit = Level.checkPathCollision(leftX, topY, rightX, anchorY, verticalOnly,
				lookBehind, lookUpAt, allowExtra)) != -252645136) {
			if (hit != 0) {
				anchorY += hit;
				posY = anchorY;
			}
			blocked = hit <= 0;
		}
		int hitFlag;
		if ((hitFlag = Level.handleActorCollision(leftX, topY, rightX, anchorY,
				verticalOnly, lookBehind, lookUpAt)) == 2) {
			blocked = false;
		}
		if (hitFlag == 1) {
			blocked = false;
		}
		return blocked;
	}

	private static final int Y_COLLIDE = 1;

	private static void applyMovement() {
		int px;
		int py;
		if ((speedX > 0)
				|| (speedY > 0)
				|| (velocityX > 0L)
				|| (accelerationX > 0L)) {
			px = speedY - speedX;
			py = 0;
			if (px != 0)
				py = px > 0 ? 1 : -1;
			int vx = FixedMath.toInt(
					FixedMath.subtract(accelerationX, velocityX));
			int vy = 0;
			if (vx != 0)
				vy = vx > 0 ? 1 : -1;
			int rpx = px > 0 ? px : -px;
			int rpy = vx > 0 ? vx : -vx;
			int totalSteps = rpx > rpy ? rpx : rpy;
			anchorX = posX;
			anchorY = posY;
			boolean bMoveX = py != 0;
			boolean bMoveY = vy != 0;
			boolean bCollision = false;
			boolean bSpecial = (vy > 0) && (hurtTimer == 0) && (runDistance < 81);
			boolean bLookAhead = py > 0;
			boolean bLookBehind = vy > 0;
			for (int step = 0; (bMoveX || bMoveY) && (step < totalSteps); step++) {
				if (bMoveX) {
					anchorX += py;
					bMoveX = --rpx > 0;
					if (moveWithCollision(false, bLookAhead, false, false)) {
						posX = anchorX;
					} else {
						anchorX = posX;
						bMoveX = false;
					}
				}
				if (bMoveY) {
					anchorY += vy;
					bMoveY = --rpy > 0;
					if (moveWithCollision(true, false, bLookBehind, bSpecial)) {
						if ((onGround) && (!gripping)) {
							onGround = false;
						}
						bCollision = vy > 0;
						if (bCollision) {
							runDistance += vy;
						}
						posY = anchorY;
						if ((runDistance > 81)
								&& (bounceCounter == 0)
								&& (hurtTimer == 0)) {
							stateChangeAllowed = true;
							setState(STATE_DYING);
						}
					} else {
						if (bounceCounter == 0) {
							if (!onGround) {
								accelerationX = Level.FIXED_TWO;
								velocityX = 0L;
								if ((vy > 0)) {
									if (!GameScreen.isHeld(2572))
										bMoveX = false;
								}
							}
							if (vy > 0) {
								bCollision = false;
								onGround = true;
								jumpFlags = 0;
								if (state == STATE_RUN) {
									stateChangeAllowed = true;
									setState(STATE_DEAD);
								} else if (state == STATE_DYING){
									loseLife(STATE_HURT);
								}

								runDistance = 0;
							}
						} else {
							bounceCounter = (byte)(bounceCounter - Y_COLLIDE);
						}
						bMoveY = false;
						anchorY = posY;
					}
				}
			}
			if ((bCollision) && (runDistance > 6) && (bounceCounter == 0)
					&& (hurtTimer == 0) && (state != STATE_DYING)) {
				stateChangeAllowed = true;
				setState(STATE_RUN);
				sprite.seekFrame(1);
			}
		}
	}

	public static void loseLife(int newState) {
		if (hurtTimer == 0) {
			stateChangeAllowed = true;
			setState(newState);
			stateChangeAllowed = false;
			if (state != STATE_LANDING) {
				spriteVisible = true;
			}
			hurtTimer = 30;
			blinkTimer = 30;
			accelerationX = 0L;
			velocityX = 0L;
			speedX = 0;
			speedY = 0;
			bounceCounter = 0;
			lives -= 1;
		}
	}

	public static void stopMoving() {
		if (actionPhase == ACTION_NORMAL) {
			speedX = 0;
			speedY = 0;
			if ((onGround) && (hurtTimer == 0))
				setState(STATE_IDLE);
		} else if (actionPhase == ACTION_PIN_MOVE) {
			moveDir = 0;
			setState(STATE_SWING);
		}
	}

	private static final int PIN_SPEED_Y = 6;
	private static final int PIN_SPEED_X = 6;

	public static void pressUp() {
		if (actionPhase == ACTION_NORMAL) {
			if ((hurtTimer != 0) || (state == STATE_TURN) || (state == STATE_DYING))
				return;
			if (jumpFlags != 0) {
				jumpFlags = 0;
			}
			if (onGround) {
				speedX = PIN_SPEED_X;
				speedY = 0;
				if (facingRight) {
					facingRight = false;
					setState(STATE_TURN);
				} else
					setState(STATE_DEAD);
			} else if (state == STATE_RUN) {
				if (!facingRight)
					speedX = 9;
				else {
					if (speedY > 0) {
						speedY -= 1;
					}
					if (speedY == 0) {
						speedX = 3;
						facingRight = false;
						state = 0;
						setState(STATE_RUN);
					}
				}
			}
		} else if (actionPhase == ACTION_RELEASE_ANIM) {
			int cwUnchangedIdx = Level.actors[targetIndex].value >> 8;
			if (cwUnchangedIdx == 2) {
				anchorY = Level.actors[targetIndex].curY;
				if (moveWithCollision(false, false, false, false)) {
					++anchorY;
					posX -= PIN_SPEED_X;
					Level.actors[targetIndex].posX -= PIN_SPEED_X;
					anchorX = Level.actors[targetIndex].posX
							- (Level.actors[targetIndex].sprite.getBoundsX() >> 1);
					if (moveWithCollision(true, false, true, true)) {
						posX += PIN_SPEED_X;
						Level.actors[targetIndex].posX += PIN_SPEED_X;
					}
				}
				comboIndex = 0;
				idleTimer = 0;
				comboTimer = 0;
			}
		} else if (actionPhase == ACTION_PIN_MOVE){
			velocityX = 0L;
			accelerationX = Level.FIXED_TWO;
			onGround = true;
			jumpFlags = 0;
			moveDir = 0;
			actionPhase = ACTION_NORMAL;
			pressUp();
		}
	}

	public static void pressDown() {
		if (actionPhase == ACTION_NORMAL) {
			if ((hurtTimer != 0) || (state == STATE_TURN) || (state == STATE_DYING))
				return;
			if (jumpFlags != 0) {
				jumpFlags = 0;
			}
			if (onGround) {
				speedX = 0;
				speedY = PIN_SPEED_Y;
				if (!facingRight) {
					facingRight = true;
					setState(STATE_TURN);
				} else
					setState(STATE_DEAD);
			} else if (state == STATE_RUN) {
				if (facingRight)
					speedY = 9;
				else {
					if (speedX > 0) {
						speedX -= 1;
					}
					if (speedX == 0) {
						speedY = 3;
						facingRight = true;
						state = 0;
						setState(STATE_RUN);
					}
				}
			}
		} else if (actionPhase == ACTION_RELEASE_ANIM) {
			int cwUnchangedIdx = Level.actors[targetIndex].value >> 8;
			if (cwUnchangedIdx == 2) {
				anchorY = Level.actors[targetIndex].curY;
				if (moveWithCollision(false, true, false, false)) {
					++anchorY;
					posX += PIN_SPEED_X;
					Level.actors[targetIndex].posX += PIN_SPEED_X;
					anchorX = Level.actors[targetIndex].posX
							+ (Level.actors[targetIndex].sprite.getBoundsX() >> 1);
					if (moveWithCollision(true, false, true, true)) {
						posX -= PIN_SPEED_X;
						Level.actors[targetIndex].posX -= PIN_SPEED_X;
					}
				}
				comboIndex = 0;
				idleTimer = 0;
				comboTimer = 0;
			}
		} else if (actionPhase == ACTION_PIN_MOVE) {
			velocityX = 0L;
			accelerationX = Level.FIXED_TWO;
			onGround = true;
			jumpFlags = 0;
			moveDir = 0;
			actionPhase = ACTION_NORMAL;
			pressDown();
		}
	}

	public static void attack() {
		if (actionPhase == ACTION_NORMAL) {
			if (hurtTimer == 0) {
				if (isTargetOfType(targetIndex, 0)
						&& posY < Level.actors[targetIndex].value - 1) {
					actionPhase = ACTION_PIN_MOVE;
					runDistance = 0;
					if (posX != Level.actors[targetIndex].posX) {
						Level.shakeX = posX
								- Level.actors[targetIndex].posX;
						Level.shakeStepX = 0;
						posX = Level.actors[targetIndex].posX;
					}
					if (posY <= Level.actors[targetIndex].curY) {
						moveDir = 1;
						actionPhase = ACTION_GATE_UP;
					} else
						setState(STATE_HANGING);
				} else
					stopMoving();
			}
		} else if (actionPhase == ACTION_RELEASE_ANIM) {
			int cwUnchangedIdx = Level.actors[targetIndex].value >> 8;
			int cwCountValue = Level.actors[targetIndex].value & 0xFF;
			if (cwUnchangedIdx < 4) {
				Level.actors[targetIndex].value = (short)(0x500 | cwCountValue);
				Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[2];
				if (cwUnchangedIdx > 0) {
                    Level.actors[targetIndex].sprite.flags |= 2;
					Level.actors[targetIndex].sprite.reset();
				} else {
                    Level.actors[targetIndex].sprite.flags |= 8;
                    Level.actors[targetIndex].sprite.flags |= 4;
				}
			}
			comboTimer = -1;
		} else if (actionPhase == ACTION_PIN_MOVE) {
			moveDir = 1;
			setState(STATE_HANGING);
		}
	}

	public static void grab() {
		int iPinMove;
		if (actionPhase == ACTION_NORMAL) {
			if (hurtTimer == 0) {
				if (isTargetOfType(targetIndex, 0)
						&& posY > Level.actors[targetIndex].curY) {
					actionPhase = ACTION_PIN_MOVE;
					runDistance = 0;
					if (posX != Level.actors[targetIndex].posX) {
						Level.shakeX = posX
								- Level.actors[targetIndex].posX;
						Level.shakeStepX = 0;
						posX = Level.actors[targetIndex].posX;
					}
					int sh = sprite.getBoundsY();
					setState(STATE_HANGING);
					posY -= FixedMath.abs(sh
							- sprite.getBoundsY());
				} else
					steer(false, false);
			}
		} else if (actionPhase == ACTION_RELEASE_ANIM) {
			int cwUnchangedIdx = Level.actors[targetIndex].value >> 8;
			iPinMove = Level.actors[targetIndex].value
					& 0xFF;
			if (cwUnchangedIdx == 0) {
				Level.actors[targetIndex].value = (short)(0x100 | iPinMove);
				Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[2];
                Level.actors[targetIndex].sprite.flags &= ~6;
				Level.actors[targetIndex].sprite.reset();
			}
			spriteVisible = false;
			setCombo(COMBO_OPEN_DOOR, true);
		} else if (actionPhase == ACTION_PIN_MOVE) {
			moveDir = -1;
			int h = SpriteBank.getSpriteHeight(193);
			if (posY <= Level.actors[targetIndex].curY + h) {
				Level.shakeY = posY - Level.actors[targetIndex].curY + 2;
				Level.shakeStepY = 0;
				posY = Level.actors[targetIndex].curY - 2;
				actionPhase = ACTION_GATE_STOP;
				velocityX = 0L;
				accelerationX = Level.FIXED_TWO;
				onGround = true;
			} else
				setState(STATE_HANGING);
		}
	}

	public static void steer(boolean left, boolean right) {
		if (actionPhase == ACTION_NORMAL) {
			if ((hurtTimer == 0) && (state != STATE_DYING)) {
				if (onGround) {
					onGround = false;
					velocityX = FixedMath.toFixed(12);
					accelerationX = 0L;
					stateChangeAllowed = true;
					runDistance -= TileSet.tileDataSize << 1;
					if (left) {
						jumpCounter = (int)FixedMath.subtract(
								FixedMath.toFixed(6),
								FixedMath.divide(2L, 3L));
						jumpFlags = JUMPFLAG_LEFT;
						facingRight = false;
					}
					if (right) {
						jumpCounter = (int)FixedMath.subtract(
								FixedMath.toFixed(6),
								FixedMath.divide(2L, 3L));
						jumpFlags = JUMPFLAG_RIGHT;
						facingRight = true;
					}
					setState(STATE_RUN);
				} else if (facingRight) {
					if (left) {
						if (jumpCounter > 0) {
							jumpCounter = 0;
						} else {
							jumpCounter = (int)FixedMath.toFixed(6);
							jumpFlags = JUMPFLAG_LEFT;
							facingRight = false;
							state = 0;
							setState(STATE_RUN);
						}
					}
					if (right) {
						jumpCounter = (int)FixedMath.toFixed(9);
						jumpFlags = JUMPFLAG_RIGHT;

					}
				} else {
					if (left) {
						jumpCounter = (int)FixedMath.toFixed(9);
						jumpFlags = JUMPFLAG_LEFT;
					}
					if (right) {
						if (jumpCounter > 0) {
							jumpCounter = 0;
						} else {
							jumpCounter = (int)FixedMath.toFixed(6);
							jumpFlags = JUMPFLAG_RIGHT;
							facingRight = true;
							state = 0;
							setState(STATE_RUN);
						}
					}
				}
			}
		} else if (actionPhase == ACTION_PIN_MOVE) {
			moveDir = 0;
			actionPhase = ACTION_NORMAL;
			steer(left, right);
		}
	}

	public static void interact() {
		int iRandomByte;
		if (hurtTimer == 0)
			if (isTargetOfType(targetIndex, 3)) {
				carriedIndex = Level.nextActorIndex(Level.actors[targetIndex].value >> 8);
				if ((state != STATE_ON_WALL)
						&& (state != STATE_WALLJUMP)
						&& (isTargetOfType(carriedIndex, 3))) {
					stopMoving();
					posX = Level.actors[targetIndex].posX;
					posY = Level.actors[targetIndex].curY;
					anchorX = posX;
					anchorY = posY;
					actionPhase = ACTION_DIG;
					spriteVisible = true;
					stateChangeAllowed = true;
					setState(STATE_ON_WALL);
				}
			} else if (isTargetOfType(targetIndex, 5)) {
				if (actionPhase == ACTION_NORMAL) {
					actionPhase = ACTION_RELEASE_ANIM;
					Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
					Level.actors[targetIndex].sprite.reset();
					Level.actors[targetIndex].flipped = true;
					Level.actors[targetIndex].value = 1;
					setState(STATE_GIVE_UP);
					setCombo(COMBO_OPEN_CRATE, true);
				} else if (actionPhase == ACTION_RELEASE_ANIM) {
					int cwUnchangedIdx = Level.actors[targetIndex].value >> 8;
					int cwCountValue = Level.actors[targetIndex].value & 0xFF;
					if (cwUnchangedIdx == 0) {
						++Level.actors[targetIndex].value;
						if ((Level.actors[targetIndex].value & 0x00FF) > 5) {
							Level.actors[targetIndex].value &= 0xFF00;
							++Level.actors[targetIndex].value;
						}
                        sprite.flags &= ~4;
						comboIndex = 0;
						idleTimer = 0;
						comboTimer = 0;
						return;
					}
					if (cwUnchangedIdx == 2) {
						Level.actors[targetIndex].value = (short)(0x300 | cwCountValue);
						Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
						Level.actors[targetIndex].sprite.reset();
						setCombo(COMBO_GRAB, true);
					} else if (cwUnchangedIdx == 3) {
						int half_w = Level.actors[targetIndex].sprite.getBoundsX() >> 1;
						int x = Level.actors[targetIndex].posX;
						int y = posY
								- Level.actors[targetIndex].sprite.getBoundsY();
						boolean bRight = false;
						switch (Level.actors[targetIndex].sprite.frameIndex) {
						case 1:
							x -= half_w;
							bRight = false;
							break;
						case 3:
							x += half_w;
							bRight = true;
							break;
						}
						iRandomByte = Level.checkPathCollision(x - PIN_SPEED_X,
								y - swingAnim.getHeight(), x + PIN_SPEED_X, y, true,
								bRight, false, false);
						if (iRandomByte != -252645136) {
							Level.actors[targetIndex].value = (short)(0x400 | cwCountValue);
                            Level.actors[targetIndex].sprites[1].flags &= ~4;
							Level.actors[targetIndex].sprites[1].reset();
                            Level.actors[targetIndex].sprite.flags &= ~4;
							comboTimer = -1;
						}
					}
				}
			}
	}

	public static void render(Graphics g, int x, int y) {
		if (spriteVisible) {
			if (sprite != null) {
				SpriteAnim child1 = null;
				SpriteAnim child2 = null;
				if (shielded) {
					child2 = shieldAnim;
				}
				if (boostTimer > 0) {
					child1 = facingRight ? boostRightAnim : boostLeftAnim;
					if ((boostTimer <= 30) && ((blinkPhase & 1) == 0)) {
						child1 = null;
					}
				}
				if ((child1 == null) && (child2 == null)) {
					sprite.paint(g, posX - x, posY + 1 - y);
				} else
					sprite.paintChildrenFirst(g, posX - x, posY + 1 - y, child1,
							child2);
			}
		} else if (actionPhase == ACTION_CLIMB_ROPE) {
			int cPlayerHalfHeight = SpriteBank.getSpriteHeight(209);
			int cRopeHalfHeight = SpriteBank.getSpriteHeight(179);
			int cRopeWidth = SpriteBank.getSpriteWidth(179);
			int cRopeHalfWidth = (SpriteBank.getSpriteWidth(167) >> 1) - 1;
			int ropeMargin = (SpriteBank.getSpriteWidth(201) >> 1) - 2;
			int ropeVisibleHeight;
			if ((ropeVisibleHeight = cRopeHalfHeight - (posY - Level.actors[targetIndex].curY + cPlayerHalfHeight)) > 0){
				int ropeScreenX = Level.actors[targetIndex].posX;
                if(Level.actors[targetIndex].extra < ropeScreenX) {
                    ropeScreenX = ropeScreenX + cRopeHalfWidth - ropeMargin;
                } else if(Level.actors[targetIndex].extra > ropeScreenX) {
                    ropeScreenX = ropeScreenX - cRopeHalfWidth + ropeMargin;
                }
				SpriteBank.drawSpriteFrame(g, ropeScreenX - x, posY
						- cRopeHalfHeight - y, cRopeWidth, ropeVisibleHeight, 179,
						17);
			}
			int ropePullableHeight;
			if ((ropePullableHeight = posY - Level.actors[targetIndex].value - cPlayerHalfHeight) > 0) {
				if (ropePullableHeight > cRopeHalfHeight) {
					ropePullableHeight = cRopeHalfHeight;
				}
				int ropeCenterX;
				if ((ropeCenterX = Level.actors[targetIndex].extra) < Level.actors[targetIndex].posX) {
					ropeCenterX = ropeCenterX - cRopeHalfWidth + ropeMargin;
				} else if(ropeCenterX > Level.actors[targetIndex].posX) {
					ropeCenterX = ropeCenterX + cRopeHalfWidth - ropeMargin;
				}
				int ropeTargetX = ropeCenterX - x - (cRopeWidth >> 1);
				int ropeTargetY = Level.actors[targetIndex].value
						+ cPlayerHalfHeight - y;
				FrameInfo fInfo = SpriteBank.sprites[179];
				if (GameScreen.clipTo(g, ropeTargetX, ropeTargetY, cRopeWidth,
						ropePullableHeight, false)) {
					g.drawImage(SpriteBank.images[fInfo.imageIndex],
							ropeTargetX - fInfo.offsetX, ropeTargetY
									- fInfo.offsetY - fInfo.height
									+ ropePullableHeight, 20);
				}
			}
		}
		if (comboTimer > 0) {
			if (comboTimer == 1) {
				if ((comboIndex + 1 < comboIds.length)
						&& (comboIds[(comboIndex + 1)] != -1)) {
					comboIndex += 1;
					MenuScreen.loadText(comboIds[comboIndex], false);
					comboTimer = 75;
				} else {
					comboIndex = 0;
					idleTimer = 0;
				}
			}
			MenuScreen.drawTextLines(g, GameScreen.screenWidth >> 1, 30, 17);
			comboTimer -= 1;
		}
	}

	public static void setState(int newState)
	{
		if (stateChangeAllowed)
		{
			if (state == newState)
			{
				return;
			}

			state = newState;

			switch (state) {
			case STATE_IDLE:
				if (facingRight)
					sprite = idleRight;
				else
                    sprite = idleLeft;
                sprite.seekFrame(0);
                sprite.flags |= 4;
				break;
			case STATE_DEAD:
				if (facingRight)
                    sprite = idleRight;
                else
                    sprite = idleLeft;
                sprite.flags &= ~4;
				break;
			case STATE_RUN:
				if (facingRight)
                    sprite = runRight;
                else
                    sprite = runLeft;
                sprite.seekFrame(0);
                sprite.flags |= 4;
				break;
			case STATE_DYING:
                sprite = deathAnim;
				break;
			case STATE_TURN_AROUND:
				sprite = slideAnim;
				sprite.reset();
				break;
			case STATE_HURT:
				sprite = hitAnim;
				sprite.reset();
				break;
			case STATE_FALLING:
				sprite = fallAnim;
				sprite.reset();
				break;
			case STATE_LANDING:
				sprite = landAnim;
				sprite.reset();
				break;
			case STATE_TURN:
				sprite = turnAnim;
				if (!facingRight) {
                    sprite.flags |= 2;
                } else
                    sprite.flags &= ~2;
                sprite.reset();
				break;
			case STATE_ON_WALL:
				sprite = wallAnim;
                sprite.flags &= ~2;
				sprite.reset();
				break;
			case STATE_WALLJUMP:
				sprite = wallAnim;
                sprite.flags |= 2;
				sprite.reset();
				break;
			case STATE_GIVE_UP:
				if (facingRight)
					sprite = kneelRight;
				else
					sprite = kneelLeft;
				sprite.reset();
                sprite.flags |= 4;
				break;
			case STATE_SHOCKED:
				sprite = swingAnim;
				sprite.resume();
				break;
			case STATE_HANGING:
				sprite = hangAnim;
				sprite.resume();
				break;
			case STATE_SWING:
				sprite = hangAnim;
                sprite.flags |= 4;
				break;
			case STATE_VICTORY:
				sprite = victoryAnim;
				sprite.resume();
				return;
			}
		}
	}
}
