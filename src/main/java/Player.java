/*
 * Holds the player character's whole state in static fields and moves it one frame at a time.
 * Input methods such as walkLeft, walkRight, pressUp, pressDown, jump and interact change speeds,
 * actionPhase and the targeted Level actor. update then applies gravity, advances the current
 * sprite and reacts to animation flags. It also runs the branch for the current actionPhase:
 * normal movement, cannon loading and flight, ladder climbing or rope sliding. applyMovement steps
 * the position pixel by pixel through moveWithCollision, which queries Level's tile and actor
 * collision. setState picks the SpriteAnim for each state, and render draws it along with the rope
 * and hint text.
 */
import javax.microedition.lcdui.Graphics;

public final class Player
{
	/**
	 * Bits combined in jumpFlags. LEFT and RIGHT choose which walk speed takes jumpCounter's
	 * integer part. UP and DOWN adjust riseSpeed once by half of jumpCounter and are then cleared.
	 * The cannon launch stores the cannon's state (0, 1 or 2) here, which lines up with these
	 * bits.
	 */
	private static final byte JUMPFLAG_LEFT = 1;
	private static final byte JUMPFLAG_RIGHT = 2;
	private static final byte JUMPFLAG_UP = 4;
	private static final byte JUMPFLAG_DOWN = 8;

    public Player()
    {
    }


    /**
     * posX and posY are the committed position, with posY at the feet because collision boxes
     * extend upward from it. anchorX and anchorY are the probe point that moveWithCollision tests;
     * applyMovement copies pos into anchor and then advances the anchor.
     */
    public static int posX = 0;
	public static int posY = 0;
	public static int anchorX = 0;
	public static int anchorY = 0;

	/**
	 * Counts downward pixels moved while airborne. Above 81 it switches to STATE_LONG_FALL, and
	 * landing in that state costs a life. A ground jump starts it two tiles negative.
	 */
	public static int runDistance = 0;

	public static boolean facingRight = true;

	/**
	 * Ladder direction applied as posY += 4 * moveDir, so 1 moves down, -1 moves up and 0 holds
	 * still.
	 */
	public static byte moveDir;
	public static int walkLeftSpeed;
	public static int walkRightSpeed;
	/**
	 * Fixed-point vertical speeds. Each frame the net vertical move in whole pixels is
	 * FixedMath.toInt(fallSpeed - riseSpeed), so a positive result means downward.
	 */
	public static long riseSpeed;
	public static long fallSpeed;
	/**
	 * Horizontal jump momentum, in fixed point during normal movement. During cannon flight it
	 * holds whole pixels and is converted back with toFixed when the flight phase ends.
	 */
	public static int jumpCounter;

	public static boolean onGround;
	/**
	 * gripping rides a type 20-22 actor and pinned stands on a type 1 actor. Both follow the actor
	 * at targetIndex inside update.
	 */
	public static boolean gripping;
	public static boolean pinned;
	public static byte blinkPhase;
	public static byte jumpFlags;
	/**
	 * Gate for setState. loseLife clears it right after choosing the hurt state, so later setState
	 * calls leave the hurt animation alone until some path sets it true again.
	 */
	public static boolean stateChangeAllowed;
	public static int state;

	public static SpriteAnim sprite;

	/**
	 * Set to 30 on a life loss and decremented in update. It stops at 1, and nothing in this class
	 * moves it below 1 except reset. Every handler that requires hurtTimer == 0 stays inactive
	 * until then.
	 */
	public static int hurtTimer = 0;

	private static final int STATE_IDLE = 1;
	private static final int STATE_JUMP = 4;
	private static final int STATE_ENEMY_HIT = 6;
	private static final int STATE_LONG_FALL = 5;
	private static final int STATE_WALK = 3;
	private static final int STATE_FALL_HURT = 7;
	private static final int STATE_SPIKES_HIT = 8;
	private static final int STATE_TIME_UP = 9;
	private static final int STATE_TURN = 10;
	private static final int STATE_DOOR_ENTER = 11;
	private static final int STATE_DOOR_EXIT = 12;
	private static final int STATE_KNEEL = 13;
	private static final int STATE_CANNON_FLIGHT = 14;
	private static final int STATE_CLIMB = 15;
	private static final int STATE_CLIMB_PAUSE = 16;
	private static final int STATE_LADDER_TOP = 17;

	/**
	 * Each state in setState picks one of these instances. idleRight and idleLeft serve both
	 * STATE_IDLE and STATE_WALK, which differ only by setting or clearing flag bit 4.
	 */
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

	/**
	 * Selects which branch update runs and how each input method responds.
	 */
	public static int actionPhase;
	public static boolean spriteVisible = true;

	private static final int ACTION_NORMAL = 0;
	private static final int ACTION_DOOR = 1;
	private static final int ACTION_CANNON = 2;
	private static final int ACTION_CANNON_FLIGHT = 3;
	private static final int ACTION_LADDER = 4;
	private static final int ACTION_LADDER_TOP_OUT = 5;
	private static final int ACTION_LADDER_TOP_IN = 6;
	private static final int ACTION_ROPE_SLIDE = 7;

	/**
	 * While nonzero, a rejected downward step decrements it instead of landing. The type-4 bounce
	 * sets it to Y_COLLIDE, so one collision is skipped.
	 */
	public static byte bounceCounter = 0;

	/**
	 * Both are indexes into Level.actors, with -1 meaning none. targetIndex is the actor being
	 * touched or used. carriedIndex is the door destination during door travel, or the cannon
	 * during cannon flight.
	 */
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
	
	/**
	 * Respawns at Level.startX and Level.startY with motion, timers and riding flags cleared. It
	 * must run before update, which dereferences sprite, and sprite starts null.
	 * stateChangeAllowed is set true first so the idle animation can be chosen even after loseLife
	 * locked the state. It returns true on every path.
	 */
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
		walkLeftSpeed = 0;
		walkRightSpeed = 0;
		riseSpeed = 0L;
		fallSpeed = 0L;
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
		setCombo(COMBO_AT_CANNON, true);
		return true;
	}

	/**
	 * Selects a hint sequence. comboIds holds up to three text ids shown in order, and -1 ends the
	 * sequence early.
	 */
	private static final int COMBO_AT_CANNON = 0;
	private static final int COMBO_POWDER = 1;
	private static final int COMBO_PUSH = 2;
	private static final int COMBO_FIRE = 3;

	/**
	 * comboTimer is the number of frames left for the current hint text. Setting it to -1 silences
	 * hints, because update only starts a hint at 0 and render only draws above 0. idleTimer
	 * counts frames near a cannon before the first hint appears.
	 */
	private static byte comboIndex = 0;
	private static int[] comboIds = { -1, -1, -1 };
	private static int comboTimer = 0;
	private static int idleTimer = 0;

	/**
	 * Loads the id list and restarts the sequence. With fullReset the hint appears after 26
	 * frames, since idleTimer must exceed 25. Without it, idleTimer starts at 25 and the hint
	 * shows on the next frame.
	 */
	private static void setCombo(int comboId, boolean fullReset)
	{
		switch (comboId)
		{
		case COMBO_AT_CANNON:
			comboIds[0] = 34;
			comboIds[1] = -1;
			comboIds[2] = -1;
			break;
		case COMBO_POWDER:
			comboIds[0] = 35;
			comboIds[1] = 36;
			comboIds[2] = 40;
			break;
		case COMBO_PUSH:
			comboIds[0] = 37;
			comboIds[1] = 38;
			comboIds[2] = 40;
			break;
		case COMBO_FIRE:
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

	/**
	 * Advances the player by one frame. The blinkPhase argument is stored for render's
	 * boost-overlay blinking. Returns 1 only on the frame hurtTimer counts down to 1, and 0
	 * otherwise.
	 */
	public static int update(byte blinkPhase)
	{
        Player.blinkPhase = blinkPhase;

		// While airborne, riseSpeed drops by FIXED_TWO each frame and then moves one whole unit up
		// or down depending on the parity of its integer part. Once it is at or below FIXED_TWO it
		// is zeroed and fallSpeed grows by twice FIXED_TWO per frame.
		if (!onGround) {
			if (riseSpeed > Level.FIXED_TWO) {
				riseSpeed = FixedMath.subtract(riseSpeed, Level.FIXED_TWO);
				if ((FixedMath.toInt(riseSpeed) & 0x01) == 0) {
					riseSpeed = FixedMath.add(riseSpeed, FixedMath.toFixed(1));
				} else {
					riseSpeed = FixedMath.subtract(riseSpeed, FixedMath.toFixed(1));
				}
			} else {
				riseSpeed = 0L;
				fallSpeed = FixedMath.add(fallSpeed, Level.FIXED_TWO << 1);
			}
		}

		// The boost overlay advances only on even timer values, so it animates at half the frame
		// rate while counting down.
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

		// Flag bit 8 of the sprite just advanced triggers the follow-up for the current state. For
		// door entry, the player and camera move to the destination door, the level cache is
		// rebuilt, and the exit animation starts.
		if ((sprite.flags & 8) != 0) {
			if (state == STATE_DOOR_ENTER
					&& isTargetOfType(carriedIndex, 3)) {
				posX = Level.actors[carriedIndex].posX;
				posY = Level.actors[carriedIndex].curY - 2;
				anchorX = posX;
				anchorY = posY;
				Level.cameraX = posX;
				Level.cameraY = posY;
				Level.rebuildCache();
				setState(STATE_DOOR_EXIT);
			} else if (state == STATE_DOOR_EXIT) {
				actionPhase = ACTION_NORMAL;
				stopMoving();
			} else if (state == STATE_TURN) {
				setState(STATE_WALK);
			} else if (state == STATE_KNEEL) {
                sprite.flags |= 4;
			} else if (state == STATE_FALL_HURT
					|| state == STATE_SPIKES_HIT || state == STATE_TIME_UP) {
                sprite.flags |= 4;
                sprite.rewind();
			} else if (state == STATE_ENEMY_HIT)
				spriteVisible = false;
		}

		// Hints appear only while targetIndex is a type-5 actor, which is what interact treats as
		// a cannon, and only when no hint is active. After 26 frames the current comboIds entry
		// shows for 75 frames. render then moves on to later entries.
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
			// Dropping below the map costs a life with the same penalties as loseLife, but the
			// state is not changed. The hurtTimer guard keeps this from firing again on every
			// frame below the map.
			if ((posY > Level.mapHeight)
					&& (hurtTimer == 0)) {
				hurtTimer = 30;
				blinkTimer = 30;
				jumpCounter = 0;
				walkLeftSpeed = 0;
				walkRightSpeed = 0;
				onGround = false;
				bounceCounter = 0;
				lives--;
			}
			if (gripping || pinned) {
				// A gripped actor in a nonzero state carries the player by its velocity. In state
				// 0 the player snaps to the actor's curY.
				if (gripping) {
					if (Level.actors[targetIndex].state != 0) {
						posX += Level.actors[targetIndex].velX;
						posY += Level.actors[targetIndex].velY;
					} else
						posY = Level.actors[targetIndex].curY;
				}
				// For a pinned actor, state 2 sinks the player at half the actor's velocity. If
				// the player's top passes below the map, the player is hidden and the actor is
				// switched to state 4 with velY -3. A flipped actor holds the player at its curY.
				// States 3 and 4 carry the player at half and full velocity.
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
			// Jump momentum: the flagged side's walk speed is set from jumpCounter's integer part.
			// jumpCounter then shrinks by FixedMath.divide(1L, 5L) per frame. The flags clear on
			// the first frame it is no longer positive.
			if (jumpFlags != 0) {
				if ((jumpFlags & JUMPFLAG_LEFT) != 0) {
					walkLeftSpeed = FixedMath.toInt((long) jumpCounter);
					walkRightSpeed = 0;
				} else if ((jumpFlags & JUMPFLAG_RIGHT) != 0) {
					walkLeftSpeed = 0;
					walkRightSpeed = FixedMath.toInt((long) jumpCounter);
				}
				if ((jumpFlags & JUMPFLAG_UP) != 0) {
					riseSpeed += jumpCounter >> 1;
					jumpFlags &= ~JUMPFLAG_UP;
				} else if ((jumpFlags & JUMPFLAG_DOWN) != 0) {
					riseSpeed -= jumpCounter >> 1;
					jumpFlags &= ~JUMPFLAG_DOWN;
				}
				if (jumpCounter > 0)
					jumpCounter = (int)(jumpCounter - FixedMath.divide(1L, 5L));
				else
					jumpFlags = 0;
			}
			applyMovement();
		} else if (actionPhase == ACTION_CANNON) {
			if (state == STATE_TIME_UP) {
				Level.actors[targetIndex].value = 0;
				Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
				Level.actors[targetIndex].sprite.reset();
				Level.actors[targetIndex].flipped = false;
			}
			int cannonStage = Level.actors[targetIndex].value >> 8;
			int powder = Level.actors[targetIndex].value & 0xFF;
			if (cannonStage == 1) {
				if ((Level.actors[targetIndex].sprite.flags & 8) != 0)
					Level.actors[targetIndex].value = (short)(0x200 | powder);
			} else if (cannonStage == 5) {
				if ((Level.actors[targetIndex].sprite.flags & 8) != 0) {
					Level.actors[targetIndex].value = 0;
					Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
					Level.actors[targetIndex].sprite.reset();
					Level.actors[targetIndex].flipped = false;
					actionPhase = ACTION_NORMAL;
					spriteVisible = true;
					setCombo(COMBO_AT_CANNON, true);
				}
			} else if (cannonStage == 4
					&& (Level.actors[targetIndex].sprites[1].flags & 8) != 0) {
				// Reach in tiles is 2 * powder + 2. The cannon's frame picks the direction: frames
				// 0 and 2 shoot straight up, frame 1 shoots left and frame 3 shoots right.
				// Diagonals scale reach by 10/14, so with powder 5 the reach of 12 becomes 120 /
				// 14 = 8.
				int reach = (powder << 1) + 2;
				int halfWidth = Level.actors[targetIndex].sprite.getBoundsX() >> 1;
				switch (Level.actors[targetIndex].sprite.frameIndex) {
				case 0:
				case 2:
					Level.actors[targetIndex].state = 0;
					posX = Level.actors[targetIndex].posX;
					break;
				case 1:
					Level.actors[targetIndex].state = 1;
					posX = Level.actors[targetIndex].posX - halfWidth;
					reach = (reach * 10) / 14;
					if (facingRight) {
						facingRight = false;
					}
					break;
				case 3:
					Level.actors[targetIndex].state = 2;
					posX = Level.actors[targetIndex].posX + halfWidth;
					reach = reach * 10 / 14;
					if (!facingRight) {
						facingRight = true;
					}
					break;
				}
				// Solves v * (v + |g|) = 2 * |g| * distance for v, with g = -FIXED_TWO. This gives
				// a start speed whose per-frame drop of FIXED_TWO sums to roughly the target
				// height. The loop is Newton's integer square root of the discriminant, starting
				// at the value itself. lastRoot keeps the last value before the estimate stops
				// decreasing.
				long gravity = -Level.FIXED_TWO;
				long distance = FixedMath.toFixed((reach + 2) * TileSet.tileDataSize);
				long discriminant = gravity * gravity - ((distance * gravity) << 3);
				long lastRoot = 0L;
				long root = discriminant;
				// integer square root (Newton's method)
				if (discriminant > 0L) {
					do {
						lastRoot = root;
						root = (discriminant / root + root) >> 1;
					} while (lastRoot > root);
				}
				riseSpeed = gravity + lastRoot;
				riseSpeed >>= 1;
				fallSpeed = 0L;
				// A straight shot has no sideways speed. For a diagonal, riseSpeed / gravity is a
				// raw long division, so 1 minus it is roughly the number of rising frames plus
				// one. distance divided by that count gives whole pixels per frame.
				switch (Level.actors[targetIndex].state) {
				case 0:
					jumpCounter = 0;
					break;
				case 1:
				case 2:
					jumpCounter = FixedMath.toInt(distance / (1L - riseSpeed / gravity));
					break;
				}
				// Switches to flight: the player is lifted by the cannon's height and the cannon
				// is reset to value 1 and kept in carriedIndex. The direction (0, 1 or 2) goes
				// into jumpFlags, where 1 and 2 match JUMPFLAG_LEFT and JUMPFLAG_RIGHT.
				setState(STATE_CANNON_FLIGHT);
				posY -= Level.actors[targetIndex].sprite.getBoundsY();
				Level.actors[targetIndex].value = 1;
				Level.actors[targetIndex].flipped = false;
				carriedIndex = targetIndex;
				jumpFlags = Level.actors[targetIndex].state;
				targetIndex = -1;
				onGround = false;
				actionPhase = ACTION_CANNON_FLIGHT;
				spriteVisible = true;
				setCombo(COMBO_AT_CANNON, true);
			}
		} else if (actionPhase == ACTION_CANNON_FLIGHT) {
			switch (jumpFlags) {
			case 1:
				walkLeftSpeed = jumpCounter;
				walkRightSpeed = 0;
				break;
			case 2:
				walkLeftSpeed = 0;
				walkRightSpeed = jumpCounter;
				break;
			}
			if (riseSpeed <= 0L) {
				Level.actors[carriedIndex].sprite = Level.actors[carriedIndex].sprites[0];
				Level.actors[carriedIndex].sprite.reset();
				carriedIndex = -1;
				actionPhase = ACTION_NORMAL;
				jumpCounter = (int)FixedMath.toFixed(jumpCounter);
			}
			applyMovement();
		} else if (actionPhase == ACTION_LADDER) {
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
					riseSpeed = 0L;
					fallSpeed = Level.FIXED_TWO;
					onGround = true;
					stopMoving();
				}
			} else if (state == STATE_TIME_UP
					&& sprite.frameIndex == 2) {
				actionPhase = ACTION_NORMAL;
				fallSpeed = Level.FIXED_TWO;
			}
		} else if (actionPhase == ACTION_LADDER_TOP_IN) {
			if (moveDir == -1) {
				actionPhase = ACTION_LADDER_TOP_OUT;
				setState(STATE_LADDER_TOP);
			} else if (moveDir == 1) {
                int h = SpriteBank.getSpriteHeight(193);
                Level.shakeY = -h;
				Level.shakeStepY = 0;
                posY = Level.actors[targetIndex].curY + h;
				actionPhase = ACTION_LADDER;
			}
		} else if (actionPhase == ACTION_LADDER_TOP_OUT) {
			if (moveDir == -1) {
				moveDir = 0;
				actionPhase = ACTION_NORMAL;
				stopMoving();
			} else if (moveDir == 1) {
				actionPhase = ACTION_LADDER_TOP_IN;
				setState(STATE_LADDER_TOP);
			}
		} else if (actionPhase == ACTION_ROPE_SLIDE) {
			int heldRopeHeight = SpriteBank.getSpriteHeight(179);
			int ropeEndHeight = SpriteBank.getSpriteHeight(209);
			int ropeHalfWidth = (SpriteBank.getSpriteWidth(167) >> 1) - 1;
			int ropeMargin = (SpriteBank.getSpriteWidth(201) >> 1) - 2;
			if ((posY - heldRopeHeight) < Level.actors[targetIndex].value
					+ ropeEndHeight) {
				posY += 9;
				if (posY > Level.actors[targetIndex].value
						+ ropeEndHeight + heldRopeHeight) {
					posY = Level.actors[targetIndex].value + ropeEndHeight
							+ heldRopeHeight;
				}
				if (((posY - heldRopeHeight) > Level.actors[targetIndex].curY)
						&& ((posY - heldRopeHeight) < Level.actors[targetIndex].value)) {
					if (Level.actors[targetIndex].extra < Level.actors[targetIndex].posX) {
						posX -= 9;
						if (posX < Level.actors[targetIndex].extra + ropeMargin
								- ropeHalfWidth) {
							posX = Level.actors[targetIndex].extra + ropeMargin
									- ropeHalfWidth;
						}
					} else if (Level.actors[targetIndex].extra > Level.actors[targetIndex].posX) {
						posX += 9;
						if (posX > Level.actors[targetIndex].extra - ropeMargin
								+ ropeHalfWidth) {
							posX = Level.actors[targetIndex].extra - ropeMargin
									+ ropeHalfWidth;
						}
					}
				}
			} else {
				if (Level.actors[targetIndex].extra < Level.actors[targetIndex].posX) {
					posX = Level.actors[targetIndex].extra + ropeMargin
							- ropeHalfWidth;
				} else if (Level.actors[targetIndex].extra > Level.actors[targetIndex].posX) {
					posX = Level.actors[targetIndex].extra - ropeMargin
							+ ropeHalfWidth;
				} else {
					posX = Level.actors[targetIndex].extra;
				}
				onGround = false;
				riseSpeed = 0L;
				fallSpeed = Level.FIXED_TWO;
				spriteVisible = true;
				actionPhase = ACTION_NORMAL;
			}
		}
		// Because of the else-if, blinking starts only after hurtTimer has reached 1. During a
		// cannon stage other than 0, a rope slide or a door transition, spriteVisible is not
		// toggled, and blinkTimer still counts down. Otherwise the sprite toggles on every second
		// frame and ends visible.
		if (hurtTimer > 1) {
			hurtTimer--;
			if (hurtTimer == 1) {
				return 1;
			}
		} else if (blinkTimer > 0) {
			boolean animActive = false;
			if ((actionPhase == ACTION_CANNON && Level.actors[targetIndex].value >> 8 != 0)
					|| actionPhase == ACTION_ROPE_SLIDE
					|| actionPhase == ACTION_DOOR) {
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

	/**
	 * Returns false for -1 or any index outside Level.actors, so callers can test targetIndex
	 * without checking for -1 first.
	 */
	private static boolean isTargetOfType(int index, int type) {
		boolean inRange = (index > -1) && (index < Level.actors.length);
		if (inRange) {
			if (Level.actors[index].type == type) {
				return true;
			}
		}
		return false;
	}

	private static final int BONUS_SCORE_SMALL = 50;
	private static final int BONUS_SCORE_MEDIUM = 100;
	private static final int BONUS_SCORE_LARGE = 150;

	/**
	 * Any call clears the shield. Indexes 0, 1 and 2 add 50, 100 and 150 points, and any other
	 * index adds nothing.
	 */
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

	/**
	 * Reacts to contact with an actor, but only during normal movement or cannon flight, and only
	 * with no target or a type-0 target. Returns 2 when the player attaches or bounces, 1 on a
	 * spike hit and 0 otherwise. Types 0, 3, 5 and 23 fall through and become the new target.
	 */
	public static int tryInteract(int actorIndex, boolean strongBlow) {
		if ((actionPhase == ACTION_NORMAL || actionPhase == ACTION_CANNON_FLIGHT)
				&& (targetIndex == -1 || isTargetOfType(targetIndex, 0))) {
			switch (Level.actors[actorIndex].type) {
			case 0:
			case 3:
			case 5:
				break;
			case 1:
				// Landing on a type 1 actor requires not rising. The player stands at curY,
				// lowered by half the actor's velY unless the actor is in state 0 or 4. The actor
				// is then put into state 1.
				if (!pinned && riseSpeed == 0L) {
					targetIndex = actorIndex;
					pinned = true;
					onGround = true;
					jumpFlags = 0;
					fallSpeed = 0L;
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
				// Bounce pad. Each strong contact advances the pad's animation and holds the
				// player on its top. When the pad sprite shows bit 8, the player is launched with
				// a ground jump. The 2 tiles added to runDistance cancel jump's subtraction, and
				// runDistance / 9 is added to riseSpeed. With runDistance 81 and key 129 held,
				// that is toFixed(12) plus toFixed(9). Without the key, 3 less is added and at
				// least 12 whole units are kept.
				if (hurtTimer != 0 || !strongBlow)
					return 0;
                Level.actors[actorIndex].sprite.advance();
				posY = Level.actors[actorIndex].curY
						- Level.actors[actorIndex].sprite.getBoundsY();
				anchorY = posY;
				bounceCounter = Y_COLLIDE;
				if ((Level.actors[actorIndex].sprite.flags & 8) != 0) {
					if (state == STATE_LONG_FALL) {
						runDistance = 0;
					}
					stateChangeAllowed = true;
					setState(STATE_JUMP);
					sprite.seekFrame(0);
					onGround = true;
					jumpFlags = 0;
					jump(false, false);
					runDistance += TileSet.tileDataSize << 1;
					if (GameScreen.isHeld(129)) {
						riseSpeed += FixedMath.toFixed(runDistance / 9);
					} else {
						riseSpeed += FixedMath.toFixed(runDistance / 9 - 3);
						if (FixedMath.toInt(riseSpeed) < 12) {
							riseSpeed = FixedMath.toFixed(12);
						}
					}
					runDistance = 0;
					Level.actors[actorIndex].sprite.reset();
				}
				return 2;
			case 6: {
				boolean onSpikes = false;
				// A spike hit needs a flipped actor and a player that is not rising. The player
				// must either be at base fall speed within 3 pixels of the actor's curY, or
				// falling faster than base speed.
				if (riseSpeed == 0L) {
					if ((fallSpeed == Level.FIXED_TWO)
							&& (Level.actors[actorIndex].curY
									- posY < 3))
						onSpikes = true;
					else if (fallSpeed > Level.FIXED_TWO)
						onSpikes = true;
				}
				if ((onSpikes) && (Level.actors[actorIndex].flipped)) {
					loseLife(8);
					posY = Level.actors[actorIndex].curY;
					anchorY = posY;
					return 1;
				}
				return 0;
			}
			case 9:
				// A flipped actor is a pickup and clearing flipped consumes it. Value -1 gives a
				// shield only without an active shield or boost. Value -2 adds 200 boost frames
				// when unshielded. Value 0 adds a life up to 3 and is consumed even at the cap. A
				// positive value adds that many points.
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
				// Gripping a type 20-22 actor requires not rising. It stops the fall and places
				// the player at the actor's curY, offset by velY while the actor is moving.
				if (!gripping && riseSpeed == 0L) {
					targetIndex = actorIndex;
					gripping = true;
					onGround = true;
					jumpFlags = 0;
					fallSpeed = 0L;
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
				actionPhase = ACTION_ROPE_SLIDE;
				posX = Level.actors[actorIndex].posX;
				posY = Level.actors[actorIndex].curY;
				walkRightSpeed = 0;
				walkLeftSpeed = 0;
				break;
			default:
				return 0;
			}
			targetIndex = actorIndex;
		}
		return 0;
	}

	/**
	 * Tests a box 10 pixels wide, from anchorY minus the sprite's height down to anchorY. Any tile
	 * result other than the constant -252645136 shifts anchorY and posY by a nonzero amount.
	 * Returns true only when that result is 0 or less and actor collision returned neither 1 nor
	 * 2. Callers treat true as the step being accepted.
	 */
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

	/**
	 * Moves one pixel per loop step on each axis, interleaving x then y, for max(|horizontal|,
	 * |vertical|) steps. With walk speed 6 and a net vertical of 2, there are six steps and y
	 * moves during the first two. A rejected step reverts that axis's anchor and stops only that
	 * axis.
	 */
	private static void applyMovement() {
		int px;
		int py;
		if ((walkLeftSpeed > 0)
				|| (walkRightSpeed > 0)
				|| (riseSpeed > 0L)
				|| (fallSpeed > 0L)) {
			px = walkRightSpeed - walkLeftSpeed;
			py = 0;
			if (px != 0)
				py = px > 0 ? 1 : -1;
			int vx = FixedMath.toInt(
					FixedMath.subtract(fallSpeed, riseSpeed));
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
			// This flag is passed to moveWithCollision as allowExtra, and only while moving down,
			// unhurt, with runDistance below 81.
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
							setState(STATE_LONG_FALL);
						}
					} else {
						// A rejected vertical step first uses up bounceCounter. Otherwise an
						// airborne player drops to base fall speed. A downward hit lands:
						// horizontal motion stops unless key 2572 is held, a jump becomes a walk,
						// and a long fall costs a life.
						if (bounceCounter == 0) {
							if (!onGround) {
								fallSpeed = Level.FIXED_TWO;
								riseSpeed = 0L;
								if ((vy > 0)) {
									if (!GameScreen.isHeld(2572))
										bMoveX = false;
								}
							}
							if (vy > 0) {
								bCollision = false;
								onGround = true;
								jumpFlags = 0;
								if (state == STATE_JUMP) {
									stateChangeAllowed = true;
									setState(STATE_WALK);
								} else if (state == STATE_LONG_FALL){
									loseLife(STATE_FALL_HURT);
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
			// A drop of more than 6 pixels that has not become a long fall shows the jump
			// animation at frame 1.
			if ((bCollision) && (runDistance > 6) && (bounceCounter == 0)
					&& (hurtTimer == 0) && (state != STATE_LONG_FALL)) {
				stateChangeAllowed = true;
				setState(STATE_JUMP);
				sprite.seekFrame(1);
			}
		}
	}

	/**
	 * Does nothing while already hurt. The state is forced through and then locked, so later
	 * setState calls leave the hurt animation alone. Both timers start at 30 and all motion is
	 * zeroed. For STATE_TIME_UP, spriteVisible keeps its current value.
	 */
	public static void loseLife(int newState) {
		if (hurtTimer == 0) {
			stateChangeAllowed = true;
			setState(newState);
			stateChangeAllowed = false;
			if (state != STATE_TIME_UP) {
				spriteVisible = true;
			}
			hurtTimer = 30;
			blinkTimer = 30;
			fallSpeed = 0L;
			riseSpeed = 0L;
			walkLeftSpeed = 0;
			walkRightSpeed = 0;
			bounceCounter = 0;
			lives -= 1;
		}
	}

	/**
	 * On a ladder this only pauses the climb. Normal movement drops to idle only when grounded and
	 * unhurt.
	 */
	public static void stopMoving() {
		if (actionPhase == ACTION_NORMAL) {
			walkLeftSpeed = 0;
			walkRightSpeed = 0;
			if ((onGround) && (hurtTimer == 0))
				setState(STATE_IDLE);
		} else if (actionPhase == ACTION_LADDER) {
			moveDir = 0;
			setState(STATE_CLIMB_PAUSE);
		}
	}

	private static final int PIN_SPEED_Y = 6;
	private static final int PIN_SPEED_X = 6;

	/**
	 * During normal movement this is ignored while hurt, turning or long-falling, and it cancels
	 * jump momentum. On the ground it walks at 6 pixels per frame, turning first if facing right.
	 * In a jump, each call brakes rightward speed by one. At zero the player turns left at 3, and
	 * state is set to 0 so setState reruns STATE_JUMP with the left-facing animation.
	 */
	public static void walkLeft() {
		if (actionPhase == ACTION_NORMAL) {
			if ((hurtTimer != 0) || (state == STATE_TURN) || (state == STATE_LONG_FALL))
				return;
			if (jumpFlags != 0) {
				jumpFlags = 0;
			}
			if (onGround) {
				walkLeftSpeed = PIN_SPEED_X;
				walkRightSpeed = 0;
				if (facingRight) {
					facingRight = false;
					setState(STATE_TURN);
				} else
					setState(STATE_WALK);
			} else if (state == STATE_JUMP) {
				if (!facingRight)
					walkLeftSpeed = 9;
				else {
					if (walkRightSpeed > 0) {
						walkRightSpeed -= 1;
					}
					if (walkRightSpeed == 0) {
						walkLeftSpeed = 3;
						facingRight = false;
						state = 0;
						setState(STATE_JUMP);
					}
				}
			}
		} else if (actionPhase == ACTION_CANNON) {
			int cannonStage = Level.actors[targetIndex].value >> 8;
			if (cannonStage == 2) {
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
		} else if (actionPhase == ACTION_LADDER){
			riseSpeed = 0L;
			fallSpeed = Level.FIXED_TWO;
			onGround = true;
			jumpFlags = 0;
			moveDir = 0;
			actionPhase = ACTION_NORMAL;
			walkLeft();
		}
	}

	public static void walkRight() {
		if (actionPhase == ACTION_NORMAL) {
			if ((hurtTimer != 0) || (state == STATE_TURN) || (state == STATE_LONG_FALL))
				return;
			if (jumpFlags != 0) {
				jumpFlags = 0;
			}
			if (onGround) {
				walkLeftSpeed = 0;
				walkRightSpeed = PIN_SPEED_Y;
				if (!facingRight) {
					facingRight = true;
					setState(STATE_TURN);
				} else
					setState(STATE_WALK);
			} else if (state == STATE_JUMP) {
				if (facingRight)
					walkRightSpeed = 9;
				else {
					if (walkLeftSpeed > 0) {
						walkLeftSpeed -= 1;
					}
					if (walkLeftSpeed == 0) {
						walkRightSpeed = 3;
						facingRight = true;
						state = 0;
						setState(STATE_JUMP);
					}
				}
			}
		} else if (actionPhase == ACTION_CANNON) {
			int cannonStage = Level.actors[targetIndex].value >> 8;
			if (cannonStage == 2) {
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
		} else if (actionPhase == ACTION_LADDER) {
			riseSpeed = 0L;
			fallSpeed = Level.FIXED_TWO;
			onGround = true;
			jumpFlags = 0;
			moveDir = 0;
			actionPhase = ACTION_NORMAL;
			walkRight();
		}
	}

	/**
	 * During normal movement near a ladder's upper part, this snaps x to the ladder and records
	 * the offset in Level.shakeX. At or above the top it enters through TOP_OUT with moveDir 1.
	 * That then takes two frames to become ACTION_LADDER.
	 */
	public static void pressDown() {
		if (actionPhase == ACTION_NORMAL) {
			if (hurtTimer == 0) {
				if (isTargetOfType(targetIndex, 0)
						&& posY < Level.actors[targetIndex].value - 1) {
					actionPhase = ACTION_LADDER;
					runDistance = 0;
					if (posX != Level.actors[targetIndex].posX) {
						Level.shakeX = posX
								- Level.actors[targetIndex].posX;
						Level.shakeStepX = 0;
						posX = Level.actors[targetIndex].posX;
					}
					if (posY <= Level.actors[targetIndex].curY) {
						moveDir = 1;
						actionPhase = ACTION_LADDER_TOP_OUT;
					} else
						setState(STATE_CLIMB);
				} else
					stopMoving();
			}
		} else if (actionPhase == ACTION_CANNON) {
			int cannonStage = Level.actors[targetIndex].value >> 8;
			int powder = Level.actors[targetIndex].value & 0xFF;
			// Any stage below 4 is aborted to stage 5. At stage 0, bits 8 and 4 are set directly,
			// so update's stage-5 check returns to normal on the next frame. Setting comboTimer to
			// -1 silences hints.
			if (cannonStage < 4) {
				Level.actors[targetIndex].value = (short)(0x500 | powder);
				Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[2];
				if (cannonStage > 0) {
                    Level.actors[targetIndex].sprite.flags |= 2;
					Level.actors[targetIndex].sprite.reset();
				} else {
                    Level.actors[targetIndex].sprite.flags |= 8;
                    Level.actors[targetIndex].sprite.flags |= 4;
				}
			}
			comboTimer = -1;
		} else if (actionPhase == ACTION_LADDER) {
			moveDir = 1;
			setState(STATE_CLIMB);
		}
	}

	/**
	 * During normal movement this starts climbing if a ladder is targeted below its top, otherwise
	 * it jumps. posY is corrected by the height difference between the old and new animations.
	 */
	public static void pressUp() {
		int powder;
		if (actionPhase == ACTION_NORMAL) {
			if (hurtTimer == 0) {
				if (isTargetOfType(targetIndex, 0)
						&& posY > Level.actors[targetIndex].curY) {
					actionPhase = ACTION_LADDER;
					runDistance = 0;
					if (posX != Level.actors[targetIndex].posX) {
						Level.shakeX = posX
								- Level.actors[targetIndex].posX;
						Level.shakeStepX = 0;
						posX = Level.actors[targetIndex].posX;
					}
					int sh = sprite.getBoundsY();
					setState(STATE_CLIMB);
					posY -= FixedMath.abs(sh
							- sprite.getBoundsY());
				} else
					jump(false, false);
			}
		} else if (actionPhase == ACTION_CANNON) {
			int cannonStage = Level.actors[targetIndex].value >> 8;
			powder = Level.actors[targetIndex].value
					& 0xFF;
			// Only stage 0 advances to stage 1. Hiding the player and switching to push hints
			// happen at any stage.
			if (cannonStage == 0) {
				Level.actors[targetIndex].value = (short)(0x100 | powder);
				Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[2];
                Level.actors[targetIndex].sprite.flags &= ~6;
				Level.actors[targetIndex].sprite.reset();
			}
			spriteVisible = false;
			setCombo(COMBO_PUSH, true);
		} else if (actionPhase == ACTION_LADDER) {
			moveDir = -1;
			int h = SpriteBank.getSpriteHeight(193);
			// Within sprite 193's height of the ladder top, this enters TOP_IN two pixels above
			// the top and records the jump in Level.shakeY.
			if (posY <= Level.actors[targetIndex].curY + h) {
				Level.shakeY = posY - Level.actors[targetIndex].curY + 2;
				Level.shakeStepY = 0;
				posY = Level.actors[targetIndex].curY - 2;
				actionPhase = ACTION_LADDER_TOP_IN;
				riseSpeed = 0L;
				fallSpeed = Level.FIXED_TWO;
				onGround = true;
			} else
				setState(STATE_CLIMB);
		}
	}

	/**
	 * A ground jump rises at toFixed(12) and starts runDistance two tiles lower, so the long-fall
	 * threshold needs that much more descent. In the air, pressing forward sets momentum to
	 * toFixed(9). Pressing backward first cancels any momentum, and a second press reverses at
	 * toFixed(6).
	 */
	public static void jump(boolean left, boolean right) {
		if (actionPhase == ACTION_NORMAL) {
			if ((hurtTimer == 0) && (state != STATE_LONG_FALL)) {
				if (onGround) {
					onGround = false;
					riseSpeed = FixedMath.toFixed(12);
					fallSpeed = 0L;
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
					setState(STATE_JUMP);
				} else if (facingRight) {
					if (left) {
						if (jumpCounter > 0) {
							jumpCounter = 0;
						} else {
							jumpCounter = (int)FixedMath.toFixed(6);
							jumpFlags = JUMPFLAG_LEFT;
							facingRight = false;
							state = 0;
							setState(STATE_JUMP);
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
							setState(STATE_JUMP);
						}
					}
				}
			}
		} else if (actionPhase == ACTION_LADDER) {
			moveDir = 0;
			actionPhase = ACTION_NORMAL;
			jump(left, right);
		}
	}

	public static void interact() {
		int hit;
		// Doors need an unhurt player and a destination from Level.nextActorIndex that is also
		// type 3. The move itself happens in update once the entry animation sets bit 8.
		if (hurtTimer == 0)
			if (isTargetOfType(targetIndex, 3)) {
				carriedIndex = Level.nextActorIndex(Level.actors[targetIndex].value >> 8);
				if ((state != STATE_DOOR_ENTER)
						&& (state != STATE_DOOR_EXIT)
						&& (isTargetOfType(carriedIndex, 3))) {
					stopMoving();
					posX = Level.actors[targetIndex].posX;
					posY = Level.actors[targetIndex].curY;
					anchorX = posX;
					anchorY = posY;
					actionPhase = ACTION_DOOR;
					spriteVisible = true;
					stateChangeAllowed = true;
					setState(STATE_DOOR_ENTER);
				}
			} else if (isTargetOfType(targetIndex, 5)) {
				if (actionPhase == ACTION_NORMAL) {
					actionPhase = ACTION_CANNON;
					Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
					Level.actors[targetIndex].sprite.reset();
					Level.actors[targetIndex].flipped = true;
					Level.actors[targetIndex].value = 1;
					setState(STATE_KNEEL);
					setCombo(COMBO_POWDER, true);
				} else if (actionPhase == ACTION_CANNON) {
					// During powder loading each press adds one, wrapping from 6 back to 1: 0x005
					// becomes 0x006, which is then cleared to 0x001. Clearing kneel bit 4 lets the
					// kneel animation continue until update sets it again.
					int cannonStage = Level.actors[targetIndex].value >> 8;
					int powder = Level.actors[targetIndex].value & 0xFF;
					if (cannonStage == 0) {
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
					if (cannonStage == 2) {
						Level.actors[targetIndex].value = (short)(0x300 | powder);
						Level.actors[targetIndex].sprite = Level.actors[targetIndex].sprites[0];
						Level.actors[targetIndex].sprite.reset();
						setCombo(COMBO_FIRE, true);
					} else if (cannonStage == 3) {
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
						hit = Level.checkPathCollision(x - PIN_SPEED_X,
								y - swingAnim.getHeight(), x + PIN_SPEED_X, y, true,
								bRight, false, false);
						if (hit != -252645136) {
							Level.actors[targetIndex].value = (short)(0x400 | powder);
                            Level.actors[targetIndex].sprites[1].flags &= ~4;
							Level.actors[targetIndex].sprites[1].reset();
                            Level.actors[targetIndex].sprite.flags &= ~4;
							comboTimer = -1;
						}
					}
				}
			}
	}

	/**
	 * x and y are subtracted from world positions to get screen positions. Shield and boost
	 * overlays go to paintChildrenFirst. In the last 30 boost frames the boost overlay is dropped
	 * on even blinkPhase values.
	 */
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
		} else if (actionPhase == ACTION_ROPE_SLIDE) {
			int ropeEndHeight = SpriteBank.getSpriteHeight(209);
			int heldRopeHeight = SpriteBank.getSpriteHeight(179);
			int heldRopeWidth = SpriteBank.getSpriteWidth(179);
			int ropeHalfWidth = (SpriteBank.getSpriteWidth(167) >> 1) - 1;
			int ropeMargin = (SpriteBank.getSpriteWidth(201) >> 1) - 2;
			int ropeVisibleHeight;
			if ((ropeVisibleHeight = heldRopeHeight - (posY - Level.actors[targetIndex].curY + ropeEndHeight)) > 0){
				int ropeScreenX = Level.actors[targetIndex].posX;
                if(Level.actors[targetIndex].extra < ropeScreenX) {
                    ropeScreenX = ropeScreenX + ropeHalfWidth - ropeMargin;
                } else if(Level.actors[targetIndex].extra > ropeScreenX) {
                    ropeScreenX = ropeScreenX - ropeHalfWidth + ropeMargin;
                }
				SpriteBank.drawSpriteFrame(g, ropeScreenX - x, posY
						- heldRopeHeight - y, heldRopeWidth, ropeVisibleHeight, 179,
						17);
			}
			int ropePullableHeight;
			if ((ropePullableHeight = posY - Level.actors[targetIndex].value - ropeEndHeight) > 0) {
				if (ropePullableHeight > heldRopeHeight) {
					ropePullableHeight = heldRopeHeight;
				}
				int ropeCenterX;
				if ((ropeCenterX = Level.actors[targetIndex].extra) < Level.actors[targetIndex].posX) {
					ropeCenterX = ropeCenterX - ropeHalfWidth + ropeMargin;
				} else if(ropeCenterX > Level.actors[targetIndex].posX) {
					ropeCenterX = ropeCenterX + ropeHalfWidth - ropeMargin;
				}
				int ropeTargetX = ropeCenterX - x - (heldRopeWidth >> 1);
				int ropeTargetY = Level.actors[targetIndex].value
						+ ropeEndHeight - y;
				FrameInfo frameInfo = SpriteBank.sprites[179];
				if (GameScreen.clipTo(g, ropeTargetX, ropeTargetY, heldRopeWidth,
						ropePullableHeight, false)) {
					g.drawImage(SpriteBank.images[frameInfo.imageIndex],
							ropeTargetX - frameInfo.offsetX, ropeTargetY
									- frameInfo.offsetY - frameInfo.height
									+ ropePullableHeight, 20);
				}
			}
		}
		// Hint timing advances per render call, not per update. When a hint expires, the next
		// non-negative id shows for another 75 frames. Otherwise the sequence restarts at index 0
		// and waits for the idle delay again.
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

	/**
	 * Ignored unless stateChangeAllowed is true, and also when newState equals the current state.
	 * Callers that need to restart the same state set state to 0 first. Some branches reset or
	 * resume the animation and others only set or clear flag bits.
	 */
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
			case STATE_WALK:
				if (facingRight)
                    sprite = idleRight;
                else
                    sprite = idleLeft;
                sprite.flags &= ~4;
				break;
			case STATE_JUMP:
				if (facingRight)
                    sprite = runRight;
                else
                    sprite = runLeft;
                sprite.seekFrame(0);
                sprite.flags |= 4;
				break;
			case STATE_LONG_FALL:
                sprite = deathAnim;
				break;
			case STATE_ENEMY_HIT:
				sprite = slideAnim;
				sprite.reset();
				break;
			case STATE_FALL_HURT:
				sprite = hitAnim;
				sprite.reset();
				break;
			case STATE_SPIKES_HIT:
				sprite = fallAnim;
				sprite.reset();
				break;
			case STATE_TIME_UP:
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
			case STATE_DOOR_ENTER:
				sprite = wallAnim;
                sprite.flags &= ~2;
				sprite.reset();
				break;
			case STATE_DOOR_EXIT:
				sprite = wallAnim;
                sprite.flags |= 2;
				sprite.reset();
				break;
			case STATE_KNEEL:
				if (facingRight)
					sprite = kneelRight;
				else
					sprite = kneelLeft;
				sprite.reset();
                sprite.flags |= 4;
				break;
			case STATE_CANNON_FLIGHT:
				sprite = swingAnim;
				sprite.resume();
				break;
			case STATE_CLIMB:
				sprite = hangAnim;
				sprite.resume();
				break;
			case STATE_CLIMB_PAUSE:
				sprite = hangAnim;
                sprite.flags |= 4;
				break;
			case STATE_LADDER_TOP:
				sprite = victoryAnim;
				sprite.resume();
				return;
			}
		}
	}
}
