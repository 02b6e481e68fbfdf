/**
 * Enemy that patrols hanging under a run of tiles.
 * <p>
 * This actor patrols between two X bounds, walks towards the player when the
 * player is within range below it, drops down when the player is predicted to
 * pass beneath it, and hurts the player on contact unless the player is
 * shielded or boosted.
 */
public final class PlayerActor2 extends GameObject {

    /** Left patrol bound world X. */
    short leftLimit;

    /** Right patrol bound world X. */
    short rightLimit;

    /** Horizontal velocity, positive for right, negative for left. */
    private byte velocity;

    /** Vertical acceleration used during fall state. */
    private byte acceleration;

    /** World Y coordinate of the ground surface below this actor. */
    private short groundY;

    /** Half the animation bounding box width, used for edge detection offset. */
    private short halfWidth;


    /**
     * Constructs the enemy at the given position with patrol bounds.
     * Creates one animation per configured sequence id and enters the
     * patrol state.
     *
     * @param x          initial world X coordinate
     * @param y          initial world Y coordinate
     * @param leftLimit  left patrol boundary X
     * @param rightLimit right patrol boundary X
     */
    public PlayerActor2(short x, short y, short leftLimit, short rightLimit) {
        super(x, y);
        this.leftLimit = leftLimit;
        this.rightLimit = rightLimit;
        // Indices here are fixed by the state code: 0 walk left, 1 walk right, 2 drop start, 3
        // falling, 4 for state 1, 5 for state 5.
        this.frames = new SpriteAnim[ConfigTable.dropperAnims.length];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = new SpriteAnim(ConfigTable.dropperAnims[i]);
        }
        this.currentFrame = this.frames[0];
        // With kind -1, whichever of moveLeft or moveRight runs first passes its direction check
        // and sets up the walk animation.
        this.kind = -1;
        setState((byte) 0);
    }

    public final void update() {
        if (active) {
            updateFrame();
            switch (state) {
                case 0: {
                    // Direction flips when the half-width-aligned X reaches the bound the actor is
                    // walking toward.
                    if (kind == 0 && posX + halfWidth <= leftLimit) {
                        moveRight();
                    } else if (kind == 1 && posX + halfWidth >= rightLimit) {
                        moveLeft();
                    }
                    if (isPlayerBelow()) {
                        setState((byte) 2);
                    }
                    break;
                }
                case 2: {
                    if (isPlayerBelow()) {
                        // At equal X, neither branch runs and the current velocity is kept.
                        if (isTargetReachable()) {
                            setState((byte) 4);
                        } else if (Player.posX < posX) {
                            moveLeft();
                        } else if (Player.posX > posX) {
                            moveRight();
                        }
                    } else {
                        setState((byte) 0);
                    }
                    break;
                }
                case 4: {
                    // An exact comparison works because updateFrame clamps posY to groundY while
                    // falling.
                    if (posY == groundY) {
                        setState((byte) 1);
                    }
                    break;
                }
            }
            checkCollision();
        }
    }

    /**
     * Advances the current animation frame and triggers state-specific logic.
     * Applies fall acceleration and ground clamping in fall state, otherwise
     * looks up the ground below. Recomputes the half-width from the current
     * frame. On animation end (flag {@code 0x08}):
     * <ul>
     *   <li>State 0/2: moves by the current velocity while walking</li>
     *   <li>State 1: deactivates</li>
     *   <li>State 4: when sequence 55 ends, sets the fall acceleration to 10
     *       and switches to animation 3</li>
     *   <li>State 5: deactivates</li>
     * </ul>
     */
    private void updateFrame() {
        switch (state) {
            case 4: {
                // Acceleration stays 0 from state-4 entry until sequence 55 ends, so the actor
                // hangs in place during that animation and then falls 10 units per tick.
                posY += acceleration;
                if (posY > groundY) {
                    posY = groundY;
                }
                break;
            }
            default: {
                // groundY is refreshed only outside the fall, so a fall lands on the floor found
                // before the drop began.
                groundY = Level.findFloorBelow(posX, posY);
                break;
            }
        }
        currentFrame.advance();
        // This is recomputed every tick because both part 0's offsetX and the frame width change
        // from frame to frame.
        halfWidth = (short) (currentFrame.valueAt(0, (byte) 1) + (currentFrame.getBoundsX() >> 1));
        if ((currentFrame.flags & 0x08) == 0x08) {
            switch (state) {
                case 0:
                case 2: {
                    if (kind == 0 || kind == 1) {
                        // The end flag stays set for every tick of the first frame after a wrap,
                        // so the actor moves 12 units on each of those ticks.
                        posX += velocity;
                    }
                    break;
                }
                case 1: {
                    active = false;
                    break;
                }
                case 4: {
                    if (currentFrame.sequence == 55) {
                        acceleration = (byte)10;
                        // As in moveLeft, moveRight and state-4 entry, posX is shifted by
                        // halfWidth whenever the animation is swapped.
                        posX += halfWidth;
                        currentFrame = frames[3];
                        currentFrame.reset();
                    }
                    break;
                }
                case 5: {
                    active = false;
                    break;
                }
            }
        }
    }

    /**
     * Starts walking left: sets velocity to -12, forces position shift by
     * halfWidth, and switches to walk-left animation sequence if not already
     * walking left.
     */
    private void moveLeft() {
        // Only a change of direction resets the animation and shifts posX, so calling this every
        // tick does not restart the walk.
        this.velocity = (byte)(-12);
        if (this.kind != 0) {
            this.posX += halfWidth;
            this.currentFrame = this.frames[0];
            this.currentFrame.reset();
            this.kind = 0;
        }
    }

    /**
     * Starts walking right: sets velocity to 12, forces position shift by
     * halfWidth, and switches to walk-right animation sequence if not already
     * walking right.
     */
    private void moveRight() {
        this.velocity = (byte)12;
        if (this.kind != 1) {
            this.posX += halfWidth;
            this.currentFrame = this.frames[1];
            this.currentFrame.reset();
            this.kind = 1;
        }
    }

    /**
     * Resets velocity when leaving patrol state (state 0).
     */
    @Override
    public final void onStateLeave(byte fromState) {
        switch (this.state) {
            case 0: {
                this.velocity = 0;
                break;
            }
        }
    }

    /**
     * Sets up animations when entering a new state.
     * <ul>
     *   <li>State 0: chooses initial patrol direction based on shorter
     *       distance to either boundary</li>
     *   <li>State 1: switches to animation 4</li>
     *   <li>State 4: zeros velocity and acceleration, switches to fall</li>
     *   <li>State 5: zeros velocity and acceleration, switches to animation 5
     *       and sets kind to 6</li>
     * </ul>
     */
    @Override
    public final void onStateEnter(byte newState) {
        switch (this.state) {
            case 0: {
                this.acceleration = 0;
                // The actor heads away from the nearer bound, and a tie walks left. With bounds 0
                // and 100 and posX 60, 60 >= 40, so it walks left.
                if (this.posX - leftLimit >= rightLimit - this.posX) {
                    moveLeft();
                } else {
                    moveRight();
                }
                break;
            }
            case 1: {
                this.currentFrame = this.frames[4];
                break;
            }
            case 2: {
            	break;
            }
            case 4: {
                // Zero velocity stops horizontal drift, and zero acceleration holds the fall until
                // sequence 55 ends.
                acceleration = velocity = 0;
                posX += halfWidth;
                currentFrame = frames[2];
                break;
            }
            case 5: {
                velocity = acceleration = 0;
                this.currentFrame = this.frames[5];
                // Kind 6 matches neither walk direction, so the walk movement in updateFrame skips
                // this actor.
                this.kind = 6;
                break;
            }
        }
    }

    /**
     * Checks whether the player is within reach of this actor.
     * The player is in reach when:
     * <ol>
     *   <li>The player's X is within the patrol bounds</li>
     *   <li>The player's feet are within 100 units below this actor</li>
     *   <li>The player is not hurt</li>
     *   <li>The player's action phase is zero</li>
     *   <li>The ground below this actor is at or below the player's feet</li>
     *   <li>This actor is not above the camera's visible area</li>
     * </ol>
     *
     * @return {@code true} if the player is within reach
     */
    private boolean isPlayerBelow() {
        int playerWorldX = Player.posX;
        // This is Player.posY minus the sprite height, the same edge checkCollision uses as
        // playerTop.
        int playerFeetY = Player.posY - Player.sprite.getBoundsY();
        int cameraBottom = 0;
        // The view is centred on the player and clamped to the map. For example, with height 320,
        // map 1000 and player Y 900, the top becomes 999 - 320 = 679.
        int cameraTop = Player.posY - (GameScreen.screenHeight >> 1);
        if (cameraTop < 0) {
            cameraTop = 0;
        } else if ((cameraBottom = cameraTop + GameScreen.screenHeight) >= Level.mapHeight) {
            cameraBottom = Level.mapHeight - 1;
            cameraTop = cameraBottom - GameScreen.screenHeight;
        }
        // The player must be between the patrol bounds and no more than 100 units below posY.
        if (leftLimit <= playerWorldX && playerWorldX <= rightLimit && posY <= playerFeetY && playerFeetY <= posY + 100) {
            if (Player.hurtTimer == 0 && Player.actionPhase == 0 && groundY >= playerFeetY && posY >= cameraTop) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if this actor's half-width-aligned X lies within the player's
     * width centered on the given X coordinate.
     *
     * @param checkX X coordinate to test
     * @return {@code true} if this actor is within the player's
     *         horizontal extent around {@code checkX}
     */
    private boolean isInReach(int checkX) {
        // These locals shadow the patrol-bound fields and hold the player's horizontal extent
        // around checkX.
        int leftLimit = checkX - (Player.sprite.getBoundsX() >> 1);
        int rightLimit = checkX + (Player.sprite.getBoundsX() >> 1);
        int left = posX + (halfWidth);
        if (left <= rightLimit && left >= leftLimit) {
            return true;
        }
        return false;
    }

    /**
     * Predicts whether the player will be below this actor when it drops.
     * Calculates the number of steps from this actor's Y to the player's
     * middle, then tests horizontal reach at the player's predicted X.
     *
     * @return {@code true} if the player is predicted to be within reach
     */
    private boolean isTargetReachable() {
        // Falling covers 10 units per tick. With player Y 200, height 40 and actor Y 100, the drop
        // takes (180 - 100) / 10 + 1 = 9 steps.
        int steps = (((Player.posY - (Player.sprite.getBoundsY() >> 1)) - posY) / 10) + 1;
        int predictedX = Player.posX + (steps * (Player.walkRightSpeed - Player.walkLeftSpeed));
        return isInReach(predictedX);
    }

    /**
     * Checks AABB collision between this actor and the player.
     * On hit:
     * <ul>
     *   <li>Shielded or boosted: switches to state 5 and calls
     *       {@code Player.addScore((byte) 2)}</li>
     *   <li>Otherwise: triggers {@code Player.loseLife(6)} and deactivates</li>
     * </ul>
     */
    private void checkCollision() {
        if (state != 5) {
            // The box is centred on posX with posY as its bottom edge, and the player's box is
            // built the same way.
            int left = posX - (currentFrame.getBoundsX() >> 1);
            int top = posY - currentFrame.getBoundsY();
            int right = posX + (currentFrame.getBoundsX() >> 1);
            short bottom = posY;
            int playerLeft = Player.posX - (Player.sprite.getBoundsX() >> 1);
            int playerTop = Player.posY - Player.sprite.getBoundsY();
            int playerRight = Player.posX + (Player.sprite.getBoundsX() >> 1);
            int playerBottom = Player.posY;
            // Strict comparisons mean boxes that only touch edges do not hit, and there is no hit
            // while hurtTimer or blinkTimer is nonzero.
            boolean isCollid = (Player.hurtTimer == 0 && Player.blinkTimer == 0
                    && playerLeft < right && playerRight > left
                    && playerTop < bottom && playerBottom > top);
            boolean isHurt = (isCollid && Player.actionPhase == 0);
            if (isHurt) {
                if (Player.shielded || Player.boostTimer > 0) {
                    // State 5 skips further collision checks and deactivates the actor when its
                    // animation ends.
                    setState((byte) 5);
                    Player.addScore((byte) 2);
                } else {
                    Player.loseLife(6);
                    active = false;
                }
            }
        }
    }
}
