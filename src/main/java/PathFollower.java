/**
 * Drives an airborne object that patrols a list of packed waypoints. It chases the player when
 * close, flees when the player is shielded or boosting, and follows walls back toward a waypoint
 * when none lies on a clear path. Each update runs the branch for the current state code, which
 * sets velocity through steerTo (aim at a point, optionally eased over six steps) or moveDirection
 * (axis-aligned at full speed). applyVelocity then integrates the fixed-point position, rebuilds
 * the bottom-centred box and advances the animation, and tryInteract settles contact with the
 * player. The box fields only change in applyVelocity, so range, tile and zone checks inside one
 * update see the previous box (all zero before the first call). Bits 1, 2, 4 and 8 mean up, down,
 * left and right in every direction mask here.
 */
public final class PathFollower extends GameObject {
    /**
     * Each entry packs x in the high 16 bits and y in the low 16 (see xOf/yOf). The array must
     * hold at least one entry: with none, advanceWaypoint drives the index to -1 and the array
     * read throws. Indices are bytes, so the code assumes fewer than 128 entries.
     */
    private int[] waypoints;
    /**
     * Field initializers run after super(x, y), so fixedX/fixedY start from the position the base
     * constructor stored. In this class posX/posY are only ever written from these fixed-point
     * values. prevVel and delta hold the start velocity and the change that an eased transition
     * spreads over six steps.
     */
    private long fixedX = FixedMath.toFixed(this.posX), fixedY = FixedMath.toFixed(this.posY), speed = FixedMath.toFixed(3), velX, velY, prevVelX = 0L, prevVelY, deltaX, deltaY;
    private long[] stepScales;
    /**
     * stepping is true while applyVelocity blends velocity from prevVel toward prevVel + delta.
     * pendingMove asks for one unsmoothed re-aim at targetX/targetY once that blend ends.
     */
    private boolean stepping, pendingMove;
    /**
     * Runs 0 to 5 while blending; reaching 6 ends the blend.
     */
    private byte stepIndex;
    /**
     * left/top/right/bottom form a box centred horizontally on posX with posY as its bottom edge.
     * targetX/targetY is the point being steered at. width/height are taken once from the first
     * animation's bounds.
     */
    private short left, top, right, bottom, targetX, targetY, width, height;
    /**
     * blockedMask holds the direction bit of the last moveDirection call (0 after a stop or a
     * reset). ignoreMask holds directions the evade logic has ruled out, and lastBlock holds a
     * direction to resume. In search, turnTimer holds a direction bit, not a count. idleTimer
     * counts idle updates.
     */
    private byte waypointIndex, waypointStep, blockedMask, ignoreMask, lastBlock, turnTimer, idleTimer;

    /**
     * The waypoints array is kept by reference, not copied, so later changes to it affect the
     * route.
     */
    public PathFollower(short x, short y, int[] waypoints) {
        super(x, y);
        this.velX = 0L;
        this.prevVelY = 0L;
        this.velY = 0L;
        this.waypoints = waypoints;
        this.stepScales = new long[6];
        // ease-out weights (2t - t^2) for the six smoothing steps
        for (int i = 0; i < 6; ++i) {
            // t steps through 0, 0.2, 0.4, 0.6, 0.8 and 1, so the weights come out as 0, 0.36,
            // 0.64, 0.84, 0.96 and 1 before rounding. Because the last weight is 1, the blend ends
            // on the new velocity up to fixed-point rounding.
            long t = FixedMath.divide(FixedMath.toFixed(i), FixedMath.toFixed(5));
            long inv = FixedMath.toFixed(1) - t;
            // The expression is (2*5*(1-t)*t + 5*t*t)/5; the factor 5 cancels and leaves 2t(1-t) +
            // t^2.
            this.stepScales[i] = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(2), FixedMath.multiply(FixedMath.toFixed(5), FixedMath.multiply(inv, t))) + FixedMath.multiply(FixedMath.toFixed(5), FixedMath.multiply(t, t)), FixedMath.toFixed(5));
        }
        this.stepping = false;
        this.pendingMove = false;
        this.stepIndex = 0;
        // One SpriteAnim per sequence in ConfigTable.flyerAnims. The code indexes frames 0 to 5,
        // so that table needs at least six entries.
        this.frames = new SpriteAnim[ConfigTable.flyerAnims.length];
        for (int i = 0; i < this.frames.length; ++i) this.frames[i] = new SpriteAnim(ConfigTable.flyerAnims[i]);
        this.currentFrame = this.frames[0];
        // Not refreshed when the animation later changes, so the box keeps frame 0's size.
        this.width = (short)this.currentFrame.getBoundsX();
        this.height = (short)this.currentFrame.getBoundsY();
        // kind 0 selects the sequence set made of frames 0 and 2, which faceLeft treats as already
        // facing left.
        this.ignoreMask = this.blockedMask = this.kind = 0;
        this.waypointIndex = 0;
        this.waypointStep = 1;
        // Starting at index 0 with step +1, this makes waypoint 1 the first target, or waypoint 0
        // when there is only one.
        this.advanceWaypoint();
        this.setState((byte)0);
    }

    /**
     * The state branch may change the state or the velocity; movement and contact are then applied
     * even when the state changed during this call.
     */
    public final void update() {
        if(!this.active)
            return;
        switch(this.state) {
            case 0: // patrol
                // Every live state tests the same two rules in this order. The 90 box contains the
                // 50 box and the path test is the same, so a shielded or boosting player within 50
                // still triggers evade before aggro.
                if(this.canReach((short)90) && (Player.shielded || Player.boostTimer > 0))
                    this.setState((byte)3);
                else if(this.canReach((short)50))
                    this.setState((byte)2);
                else {
                    // Arrival is judged against the waypoint at waypointIndex, which
                    // advanceWaypoint keeps in step with targetX/targetY.
                    short wx = xOf(this.waypoints[this.waypointIndex]), wy = yOf(this.waypoints[this.waypointIndex]);
                    // Speed in whole units (3 in patrol). It sets how generous the arrival window
                    // is.
                    short reach = FixedMath.toShort(this.speed);
                    // The object's 3x3 box around posX/posY is tested against a box reach+1 on
                    // each side of the waypoint. With speed 3 the object counts as arrived within
                    // about 5 units on each axis, which is wider than a step of at most 3 per
                    // axis.
                    if(overlaps(this.posX - 1, this.posY - 1, this.posX + 1, this.posY + 1, wx - reach - 1, wy - reach - 1, wx + reach + 1, wy + reach + 1)) {
                        this.advanceWaypoint();
                        // Eases from the old heading to the new one over six updates, then re-aims
                        // once directly through pendingMove.
                        this.steerTo(this.targetX, this.targetY, true);
                    }
                }
                break;
            case 1: // idle
                if(this.canReach((short)90) && (Player.shielded || Player.boostTimer > 0))
                    this.setState((byte)3);
                else if(this.canReach((short)50))
                    this.setState((byte)2);
                else if(++this.idleTimer >= 20)
                    this.setState((byte)0);
                break;
            case 2: // aggro
                if(this.canReach((short)90) && (Player.shielded || Player.boostTimer > 0))
                    this.setState((byte)3);
                else if(this.canReach((short)50)) {
                    // posY is the player's bottom, so subtracting half the sprite height aims at
                    // the player's mid-height.
                    short px = (short)Player.posX, py = (short)(Player.posY - (Player.sprite.getBoundsY() >> 1));
                    // Re-aims only when no blend is running and the aim point has moved. With
                    // smooth=false the new velocity applies at once, so tracking the player never
                    // stacks easing passes.
                    if(!this.stepping && (this.targetX != px || this.targetY != py)) {
                        this.targetX = px;
                        this.targetY = py;
                        this.steerTo(px, py, false);
                    }
                }
                else
                    this.setState((byte)1);
                break;
            case 3: // evade
                if(this.canReach((short)90) && (Player.shielded || Player.boostTimer > 0)) {
                    // -13 clears bits 4 and 8, so sideways player motion re-allows fleeing left
                    // and right.
                    if(Player.walkLeftSpeed > 0 || Player.walkRightSpeed > 0)
                        this.ignoreMask = (byte)(this.ignoreMask & -13);
                    // -4 clears bits 1 and 2, so vertical player motion faster than
                    // Level.FIXED_TWO re-allows fleeing up and down.
                    if(Player.riseSpeed > 0L || Player.fallSpeed > Level.FIXED_TWO)
                        this.ignoreMask = (byte)(this.ignoreMask & -4);
                    // walls has bit 4/8/1/2 set when a solid tile lies just left, right, above or
                    // below this box.
                    byte walls = this.tileMask();
                    // The zone groups tested below are 168 = 8|32|128 (player on the left), 336 =
                    // 16|64|256 (right), 98 = 2|32|64 (above) and 388 = 4|128|256 (below).
                    int nearPlayer = this.obstacleMask();
                    // Stopped: flee left when this object is left of the player or the right side
                    // was the last blocker, otherwise flee right, otherwise hold. A side is only
                    // taken when ignoreMask allows it, it was not the last blocked side and the
                    // player is not on it.
                    if(this.blockedMask == 0) {
                        if((this.posX < Player.posX || this.lastBlock == 8) && this.isClear((byte)4) && this.lastBlock != 4 && (nearPlayer & 168) == 0)
                            this.moveDirection((byte)4);
                        else if(this.isClear((byte)8) && this.lastBlock != 8 && (nearPlayer & 336) == 0)
                            this.moveDirection((byte)8);
                        else
                            this.moveDirection((byte)0);
                    }
                    else if((this.blockedMask & 4) == 4) {
                        // The player is on the side being fled toward: rule out left and reverse.
                        if((nearPlayer & 168) != 0) {
                            this.addIgnoreFlags((byte)4);
                            this.moveDirection((byte)8);
                        }
                        else if((walls & 4) == 4) {
                            this.lastBlock = 4;
                            this.addIgnoreFlags((byte)4);
                            if(this.posY >= Player.posY && this.isClear((byte)2)) {
                                if(this.isClear((byte)2))
                                    this.moveDirection((byte)2);
                                else
                                    this.moveDirection((byte)0);
                            }
                            else
                                this.moveDirection((byte)1);
                        }
                    }
                    else if((this.blockedMask & 8) == 8) {
                        // Mirror of the left case for rightward travel, using the right-side zone
                        // group.
                        if((nearPlayer & 336) != 0) {
                            this.addIgnoreFlags((byte)8);
                            this.moveDirection((byte)4);
                        }
                        else if((walls & 8) == 8) {
                            this.lastBlock = 8;
                            this.addIgnoreFlags((byte)8);
                            if(this.posY >= Player.posY && this.isClear((byte)2)) {
                                if(this.isClear((byte)2))
                                    this.moveDirection((byte)2);
                                else
                                    this.moveDirection((byte)0);
                            }
                            else
                                this.moveDirection((byte)1);
                        }
                    }
                    else if((this.blockedMask & 1) == 1) {
                        // Heading up into the player: rule out up and reverse.
                        if((nearPlayer & 98) != 0) {
                            this.addIgnoreFlags((byte)1);
                            this.moveDirection((byte)2);
                        }
                        else if(this.lastBlock == 4 && (walls & 4) == 0) {
                            this.moveDirection((byte)4);
                            this.lastBlock = 0;
                        }
                        else if(this.lastBlock != 8 || (walls & 8) != 0) {
                            if((walls & 1) == 1) {
                                this.addIgnoreFlags((byte)1);
                                if(this.isClear((byte)2))
                                    this.moveDirection((byte)2);
                                else
                                    this.moveDirection((byte)0);
                            }
                        }
                        else {
                            this.moveDirection((byte)8);
                            this.lastBlock = 0;
                        }
                    }
                    else if((this.blockedMask & 2) == 2) {
                        // Heading down mirrors heading up, using the below group 388 and escaping
                        // upward.
                        if((nearPlayer & 388) != 0) {
                            this.addIgnoreFlags((byte)2);
                            this.moveDirection((byte)1);
                        }
                        else if(this.lastBlock == 4 && (walls & 4) == 0) {
                            this.moveDirection((byte)4);
                            this.lastBlock = 0;
                        }
                        else if(this.lastBlock != 8 || (walls & 8) != 0) {
                            if((walls & 2) == 2) {
                                this.addIgnoreFlags((byte)2);
                                if(this.isClear((byte)1))
                                    this.moveDirection((byte)1);
                                else
                                    this.moveDirection((byte)0);
                            }
                        }
                        else {
                            this.moveDirection((byte)8);
                            this.lastBlock = 0;
                        }
                    }
                }
                else if(this.canReach((short)50))
                    this.setState((byte)2);
                else
                    this.setState((byte)1);
                break;
            case 6: // search
                if(this.canReach((short)90) && (Player.shielded || Player.boostTimer > 0))
                    this.setState((byte)3);
                else if(this.canReach((short)50))
                    this.setState((byte)2);
                else {
                    // First choice is any waypoint on a clear path from here. The lowest index
                    // wins and patrol resumes toward it.
                    boolean found = false;
                    for(byte i = 0; i < this.waypoints.length; ++i) {
                        if(Level.isPathClear(this.posX, this.posY, xOf(this.waypoints[i]), yOf(this.waypoints[i]))) {
                            found = true;
                            this.waypointIndex = i;
                            this.targetX = xOf(this.waypoints[this.waypointIndex]);
                            this.targetY = yOf(this.waypoints[this.waypointIndex]);
                            this.steerTo(this.targetX, this.targetY, true);
                            this.setState((byte)0);
                            break;
                        }
                    }
                    if(!found) {
                        // No waypoint on a clear path: follow walls toward the current waypoint,
                        // moving along one axis at a time.
                        byte walls = this.tileMask();
                        // From a stop, vertical gaps are closed first (up, then down), then
                        // leftward. Right is the fallback whenever its side is free, even if the
                        // waypoint is not to the right.
                        if(this.blockedMask == 0) {
                            if(this.posY > yOf(this.waypoints[this.waypointIndex]) && (walls & 1) == 0)
                                this.moveDirection((byte)1);
                            else if(this.posY < yOf(this.waypoints[this.waypointIndex]) && (walls & 2) == 0)
                                this.moveDirection((byte)2);
                            else if(this.posX > xOf(this.waypoints[this.waypointIndex]) && (walls & 4) == 0)
                                this.moveDirection((byte)4);
                            else if((walls & 8) == 0)
                                this.moveDirection((byte)8);
                            else
                                this.moveDirection((byte)0);
                        }
                        else if((this.blockedMask & 4) == 4) {
                            // turnTimer holds the reverse of the heading before the last turn. If
                            // a wall now lies on that side, it becomes lastBlock and turnTimer
                            // clears, so the object turns into that side as soon as the wall ends
                            // and traces the wall's outline.
                            if(this.turnTimer == 1 && (walls & 1) == 1) {
                                this.turnTimer = 0;
                                this.lastBlock = 1;
                            }
                            if(this.turnTimer == 2 && (walls & 2) == 2) {
                                this.turnTimer = 0;
                                this.lastBlock = 2;
                            }
                            // Turn into the remembered side once it opens. 8 is the reverse of the
                            // current left heading, kept for the next check.
                            if(this.lastBlock == 1 && (walls & 1) == 0) {
                                this.moveDirection((byte)1);
                                this.turnTimer = 8;
                            }
                            else if(this.lastBlock == 2 && (walls & 2) == 0) {
                                this.moveDirection((byte)2);
                                this.turnTimer = 8;
                            }
                            else if((walls & 4) == 4) {
                                this.addIgnoreFlags((byte)4);
                                this.lastBlock = 4;
                                if((this.posY > yOf(this.waypoints[this.waypointIndex]) || (walls & 2) == 2) && (walls & 1) == 0)
                                    this.moveDirection((byte)1);
                                else if((walls & 2) == 0)
                                    this.moveDirection((byte)2);
                                else
                                    this.moveDirection((byte)0);
                            }
                        }
                        else if((this.blockedMask & 8) == 8) {
                            // Mirror of the left case; the reverse heading stored here is 4.
                            if(this.turnTimer == 1 && (walls & 1) == 1) {
                                this.turnTimer = 0;
                                this.lastBlock = 1;
                            }
                            if(this.turnTimer == 2 && (walls & 2) == 2) {
                                this.turnTimer = 0;
                                this.lastBlock = 2;
                            }
                            if(this.lastBlock == 1 && (walls & 1) == 0) {
                                this.moveDirection((byte)1);
                                this.turnTimer = 4;
                            }
                            else if(this.lastBlock == 2 && (walls & 2) == 0) {
                                this.moveDirection((byte)2);
                                this.turnTimer = 4;
                            }
                            else if((walls & 8) == 8) {
                                this.addIgnoreFlags((byte)8);
                                this.lastBlock = 8;
                                if((this.posY > yOf(this.waypoints[this.waypointIndex]) || (walls & 2) == 2) && (walls & 1) == 0)
                                    this.moveDirection((byte)1);
                                else if((walls & 2) == 0)
                                    this.moveDirection((byte)2);
                                else
                                    this.moveDirection((byte)0);
                            }
                        }
                        else if((this.blockedMask & 1) == 1) {
                            // Heading up: the remembered sides are left and right, and turning
                            // stores 2, the reverse of up.
                            if(this.turnTimer == 4 && (walls & 4) == 4) {
                                this.turnTimer = 0;
                                this.lastBlock = 4;
                            }
                            if(this.turnTimer == 8 && (walls & 8) == 8) {
                                this.turnTimer = 0;
                                this.lastBlock = 8;
                            }
                            if(this.lastBlock == 4 && (walls & 4) == 0) {
                                this.moveDirection((byte)4);
                                this.turnTimer = 2;
                            }
                            else if(this.lastBlock == 8 && (walls & 8) == 0) {
                                this.moveDirection((byte)8);
                                this.turnTimer = 2;
                            }
                            else if((walls & 1) == 1) {
                                this.addIgnoreFlags((byte)1);
                                this.lastBlock = 1;
                                // Horizontal choice: left when the waypoint is to the left or the
                                // right is walled (and left is free), else right, else stop.
                                if((this.posX > xOf(this.waypoints[this.waypointIndex]) || (walls & 8) == 8) && (walls & 4) == 0)
                                    this.moveDirection((byte)4);
                                else if((walls & 8) == 0)
                                    this.moveDirection((byte)8);
                                else
                                    this.moveDirection((byte)0);
                            }
                        }
                        else if((this.blockedMask & 2) == 2) {
                            // Heading down mirrors heading up and stores 1 when turning.
                            if(this.turnTimer == 4 && (walls & 4) == 4) {
                                this.turnTimer = 0;
                                this.lastBlock = 4;
                            }
                            if(this.turnTimer == 8 && (walls & 8) == 8) {
                                this.turnTimer = 0;
                                this.lastBlock = 8;
                            }
                            if(this.lastBlock == 4 && (walls & 4) == 0) {
                                this.moveDirection((byte)4);
                                this.turnTimer = 1;
                            }
                            else if(this.lastBlock == 8 && (walls & 8) == 0) {
                                this.moveDirection((byte)8);
                                this.turnTimer = 1;
                            }
                            else if((walls & 2) == 2) {
                                this.addIgnoreFlags((byte)2);
                                this.lastBlock = 2;
                                if((this.posX > xOf(this.waypoints[this.waypointIndex]) || (walls & 8) == 8) && (walls & 4) == 0)
                                    this.moveDirection((byte)4);
                                else if((walls & 8) == 0)
                                    this.moveDirection((byte)8);
                                else
                                    this.moveDirection((byte)0);
                            }
                        }
                    }
                }
                break;
        }
        // Runs after every branch, including one that has just changed state.
        this.applyVelocity();
        this.tryInteract();
    }

    private void applyVelocity() {
        if(!this.active)
            return;
        if(this.stepping) {
            // Example with prevVelX 0 and deltaX 3.0: over six calls velX reads 0, 1.08, 1.92,
            // 2.52, 2.88 and 3.0. The first call keeps the old velocity because weight 0 is 0.
            this.velX = this.prevVelX + FixedMath.multiply(this.deltaX, this.stepScales[this.stepIndex]);
            this.velY = this.prevVelY + FixedMath.multiply(this.deltaY, this.stepScales[this.stepIndex]);
            // After weight index 5 the blend stops. A pending smooth steer then re-aims from the
            // current position without easing, which removes drift gathered while the heading
            // curved.
            if(++this.stepIndex == 6) {
                this.stepping = false;
                if(this.pendingMove) {
                    this.pendingMove = false;
                    this.steerTo(this.targetX, this.targetY, false);
                }
            }
        }
        // Position accumulates in fixed point so fractional velocity is kept; posX/posY are
        // whole-unit copies from FixedMath.toShort.
        this.fixedX += this.velX;
        this.fixedY += this.velY;
        this.posX = FixedMath.toShort(this.fixedX);
        this.posY = FixedMath.toShort(this.fixedY);
        // width >> 1 drops an odd unit: width 15 gives left = posX-7 and right = posX+7.
        this.left = (short)(this.posX - (this.width >> 1));
        this.top = (short)(this.posY - this.height);
        this.right = (short)(this.posX + (this.width >> 1));
        this.bottom = this.posY;
        this.currentFrame.advance();
        // When the animation sets flag bit 8, a dying object deactivates. A turn animation (kind 2
        // or 3) hands over to the matching facing set: frames 2/3 in state 2, frames 0/1 in any
        // other state.
        if((this.currentFrame.flags & 8) != 0) {
            if(this.state == 5)
                this.active = false;
            else if(this.state == 2) {
                if(this.kind == 2)
                    this.setChaseFrame((byte)2);
                else if(this.kind == 3)
                    this.setIdleFrame((byte)3);
            }
            else if(this.kind == 2)
                this.setChaseFrame((byte)0);
            else if(this.kind == 3)
                this.setIdleFrame((byte)1);
        }
    }

    /**
     * Walks the waypoints back and forth. With 4 entries, starting from index 0, the targets run
     * 1, 2, 3, 2, 1, 0, 1, because stepping past an end reflects to the neighbour and flips
     * waypointStep.
     */
    private void advanceWaypoint() {
        this.waypointIndex += this.waypointStep;
        if(this.waypointIndex < 0) {
            this.waypointIndex = 1;
            // With a single waypoint the reflected index is out of range, so it falls back to 0
            // and that one point stays the target.
            if(this.waypointIndex >= this.waypoints.length)
                this.waypointIndex = 0;
            this.waypointStep = 1;
        }
        else if(this.waypointIndex > this.waypoints.length - 1) {
            this.waypointIndex = (byte)(this.waypoints.length - 2);
            // Same fallback at the upper end: with one entry, length-2 is -1, so the index becomes
            // 0.
            if(this.waypointIndex < 0)
                this.waypointIndex = (byte)(this.waypoints.length - 1);
            this.waypointStep = -1;
        }
        // The patrol arrival test relies on targetX/targetY following the new index here.
        this.targetX = xOf(this.waypoints[this.waypointIndex]);
        this.targetY = yOf(this.waypoints[this.waypointIndex]);
    }

    /**
     * Leaving evade or search drops the direction masks, so the next state starts with every side
     * allowed. Leaving search also forgets its remembered turn.
     */
    public final void onStateLeave(byte state) {
        switch(state) {
            case 0: // patrol
                break;
            case 2: // aggro
                break;
            case 3: // evade
                this.ignoreMask = 0;
                this.blockedMask = 0;
                break;
            case 6: // search
                this.ignoreMask = 0;
                this.blockedMask = 0;
                this.turnTimer = 0;
                this.lastBlock = 0;
                break;
        }
    }

    public final void onStateEnter(byte state) {
        switch(state) {
            case 0: // patrol
                // Comparing the sequence avoids restarting an animation that is already playing.
                // Kinds 2 and 3 (mid-turn) keep the current animation.
                if(this.kind == 0 && this.currentFrame.sequence != ConfigTable.flyerAnims[0]) {
                    this.currentFrame = this.frames[0];
                    this.currentFrame.reset();
                }
                else if(this.kind == 1 && this.currentFrame.sequence != ConfigTable.flyerAnims[1]) {
                    this.currentFrame = this.frames[1];
                    this.currentFrame.reset();
                }
                // Patrol and search move at 3 units per update, aggro and evade at 4.
                this.speed = FixedMath.toFixed(3);
                boolean reachable = false, escaped = false;
                // With a protected player, take the lowest-index waypoint that is on a clear path,
                // is not watched by the nearby player, and whose approach corridor misses the
                // player's box.
                if(Player.shielded || Player.boostTimer > 0) {
                    for(byte i = 0; i < this.waypoints.length; ++i) {
                        short wx = xOf(this.waypoints[i]), wy = yOf(this.waypoints[i]);
                        if(Level.isPathClear(this.posX, this.posY, wx, wy)) {
                            reachable = true;
                            short boxLeft = (short)(wx - (this.width >> 1)), boxTop = (short)(wy - this.height), boxRight = (short)(wx + (this.width >> 1)), boxBottom = wy;
                            short pLeft = (short)(Player.posX - (Player.sprite.getBoundsX() >> 1)), pTop = (short)(Player.posY - Player.sprite.getBoundsY());
                            short pRight = (short)(Player.posX + (short)(Player.sprite.getBoundsX() >> 1)), pBottom = (short)Player.posY;
                            // Skip the waypoint if the player's box overlaps this object's box
                            // placed at the waypoint and grown by 90, and the player has a clear
                            // path to it.
                            if(overlaps(pLeft, pTop, pRight, pBottom, boxLeft - 90, boxTop - 90, boxRight + 90, boxBottom + 90) && Level.isPathClear(wx, wy, Player.posX, Player.posY))
                                continue;
                            // would the path to this waypoint sweep through the player?
                            boolean crosses = false;
                            // The player's quadrant picks which corridor edges to test. Player
                            // above-left tests the lines from this box's top-right and bottom-left
                            // corners to the same corners at the waypoint, against the player's
                            // bottom and right edges, the two edges facing this object.
                            if(Player.posX <= this.posX && Player.posY < this.posY)
                                crosses = segmentsCross(this.right, this.top, boxRight, boxTop, pLeft, pBottom, pRight, pBottom) || segmentsCross(this.right, this.top, boxRight, boxTop, pRight, pTop, pRight, pBottom) || segmentsCross(this.left, this.bottom, boxLeft, boxBottom, pLeft, pBottom, pRight, pBottom) || segmentsCross(this.left, this.bottom, boxLeft, boxBottom, pRight, pTop, pRight, pBottom);
                            else if(Player.posX >= this.posX && Player.posY < this.posY)
                                crosses = segmentsCross(this.left, this.top, boxLeft, boxTop, pLeft, pTop, pLeft, pBottom) || segmentsCross(this.left, this.top, boxLeft, boxTop, pLeft, pBottom, pRight, pBottom) || segmentsCross(this.right, this.bottom, boxRight, boxBottom, pLeft, pTop, pLeft, pBottom) || segmentsCross(this.right, this.bottom, boxRight, boxBottom, pLeft, pBottom, pRight, pBottom);
                            else if(Player.posX < this.posX && Player.posY >= this.posY)
                                crosses = segmentsCross(this.left, this.top, boxLeft, boxTop, pLeft, pTop, pRight, pTop) || segmentsCross(this.left, this.top, boxLeft, boxTop, pRight, pTop, pRight, pBottom) || segmentsCross(this.right, this.bottom, boxRight, boxBottom, pLeft, pTop, pRight, pTop) || segmentsCross(this.right, this.bottom, boxRight, boxBottom, pRight, pTop, pRight, pBottom);
                            else if(Player.posX > this.posX && Player.posY >= this.posY)
                                crosses = segmentsCross(this.right, this.top, boxRight, boxTop, pLeft, pTop, pRight, pTop) || segmentsCross(this.right, this.top, boxRight, boxTop, pLeft, pTop, pLeft, pBottom) || segmentsCross(this.left, this.bottom, boxLeft, boxBottom, pLeft, pTop, pRight, pTop) || segmentsCross(this.left, this.bottom, boxLeft, boxBottom, pLeft, pTop, pLeft, pBottom);
                            // The first waypoint passing both tests becomes the target and is
                            // steered to smoothly.
                            if(!crosses) {
                                escaped = true;
                                this.waypointIndex = i;
                                this.targetX = xOf(this.waypoints[this.waypointIndex]);
                                this.targetY = yOf(this.waypoints[this.waypointIndex]);
                                this.steerTo(this.targetX, this.targetY, true);
                                break;
                            }
                        }
                    }
                    // No safe waypoint: stop in idle.
                    if(!escaped)
                        this.setState((byte)1);
                }
                else if(!Level.isPathClear(this.posX, this.posY, xOf(this.waypoints[this.waypointIndex]), yOf(this.waypoints[this.waypointIndex]))) {
                    for(byte i = 0; i < this.waypoints.length; ++i) {
                        if(Level.isPathClear(this.posX, this.posY, xOf(this.waypoints[i]), yOf(this.waypoints[i]))) {
                            reachable = true;
                            this.waypointIndex = i;
                            this.targetX = xOf(this.waypoints[this.waypointIndex]);
                            this.targetY = yOf(this.waypoints[this.waypointIndex]);
                            this.steerTo(this.targetX, this.targetY, true);
                            break;
                        }
                    }
                }
                else
                {
                    reachable = true;
                    this.targetX = xOf(this.waypoints[this.waypointIndex]);
                    this.targetY = yOf(this.waypoints[this.waypointIndex]);
                    this.steerTo(this.targetX, this.targetY, true);
                }
                // No waypoint on a clear path from here: fall back to the wall-following search
                // state.
                if(!reachable)
                    this.setState((byte)6);
                break;
            case 1: // idle
                // Idle starts its 20-update countdown from zero and stops moving.
                this.idleTimer = 0;
                this.moveDirection((byte)0);
                if(this.kind == 0 && this.currentFrame.sequence != ConfigTable.flyerAnims[0]) {
                    this.currentFrame = this.frames[0];
                    this.currentFrame.reset();
                }
                else if(this.kind == 1 && this.currentFrame.sequence != ConfigTable.flyerAnims[1]) {
                    this.currentFrame = this.frames[1];
                    this.currentFrame.reset();
                }
                break;
            case 2: // aggro
                this.ignoreMask = 0;
                this.blockedMask = 0;
                // Eases toward the player's mid-height; the aggro update then re-aims without
                // easing as the player moves.
                this.steerTo((short)Player.posX, (short)(Player.posY - (Player.sprite.getBoundsY() >> 1)), true);
                if(this.kind == 0 && this.currentFrame.sequence != ConfigTable.flyerAnims[2]) {
                    this.currentFrame = this.frames[2];
                    this.currentFrame.reset();
                }
                else if(this.kind == 1 && this.currentFrame.sequence != ConfigTable.flyerAnims[3]) {
                    this.currentFrame = this.frames[3];
                    this.currentFrame.reset();
                }
                this.speed = FixedMath.toFixed(4);
                break;
            case 3: // evade
                this.ignoreMask = 0;
                this.blockedMask = 0;
                this.lastBlock = 0;
                if(this.kind == 0 && this.currentFrame.sequence != ConfigTable.flyerAnims[2]) {
                    this.currentFrame = this.frames[2];
                    this.currentFrame.reset();
                }
                else if(this.kind == 1 && this.currentFrame.sequence != ConfigTable.flyerAnims[3]) {
                    this.currentFrame = this.frames[3];
                    this.currentFrame.reset();
                }
                this.speed = FixedMath.toFixed(4);
                break;
            case 5: // dying
                // kind 6 lies outside 0 to 3, so the animation hand-over in applyVelocity only
                // reacts by deactivating once flag bit 8 appears in state 5.
                this.moveDirection((byte)0);
                this.currentFrame = this.frames[4];
                this.kind = 6;
                break;
            case 6: // search
                this.ignoreMask = 0;
                this.blockedMask = 0;
                this.turnTimer = 0;
                this.lastBlock = 0;
                if(this.kind == 0 && this.currentFrame.sequence != ConfigTable.flyerAnims[0]) {
                    this.currentFrame = this.frames[0];
                    this.currentFrame.reset();
                }
                else if(this.kind == 1 && this.currentFrame.sequence != ConfigTable.flyerAnims[1]) {
                    this.currentFrame = this.frames[1];
                    this.currentFrame.reset();
                }
                this.speed = FixedMath.toFixed(3);
                break;
        }
    }

    // integer square root by Newton iteration, shifted into fixed point
    private static long sqrtFixed(long n) {
        long root = n;
        // Zero and negative inputs return 0, which steerTo reads as already being on the target.
        if (n <= 0L) {
            return 0L;
        }
        // Seeds the guess by magnitude: 16383 when any bit from 24 up is set, 1023 for a highest
        // bit from 16 to 23, 63 for bits 8 to 15, 7 for 5 to 255, else n itself. A closer start
        // cuts the number of iterations.
        long guess = (n & ~0xffffL) > 0L ? (n & ~0xffffffL) > 0L ? 16383L : 1023L : (n & 0xff00L) > 0L ? 63L : n > 4L ? 7L : n;
        while (true) {
            long sum = n / guess + guess;
            // Rounds the Newton average up, and the loop ends when the guess stops shrinking. For
            // n = 16 from seed 7 the guesses go 5, 4, 4 and the loop ends with root 4.
            guess = (sum >> 1) + (sum & 1L);
            if (root <= guess) {
                break;
            }
            root = guess;
        }
        // Rounding up can settle one above the floor root when n = r(r-1). For n = 12 the loop
        // ends at 4; 12/4 = 3 with no remainder, so the root drops to 3, the floor of 3.46.
        if (n / root == root - 1L && n % root == 0L) {
            --root;
        }
        // A square root halves the fraction bits, so for input with 16 fraction bits the root has
        // 8, and this shift brings it back to 16.
        return root << 8;
    }

    /**
     * Sets velocity to speed along the straight line to (x, y) and faces that way; with smooth
     * set, applyVelocity eases the change in.
     */
    private void steerTo(short x, short y, boolean smooth) {
        long dx = FixedMath.toFixed(x) - this.fixedX, dy = FixedMath.toFixed(y) - this.fixedY, dist;
        // When dist is 0 the object is already on the target: velocity and blend state stay as
        // they are, and no divide by zero occurs.
        if((dist = sqrtFixed(FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy))) > 0L) {
            this.prevVelX = this.velX;
            this.prevVelY = this.velY;
            // Dividing each axis by dist keeps the diagonal speed equal to speed: dx 3 and dy 4
            // give dist 5 and velocities 0.6 and 0.8 times speed.
            long unit = FixedMath.divide(dx, dist);
            this.velX = FixedMath.multiply(this.speed, unit);
            unit = FixedMath.divide(dy, dist);
            this.velY = FixedMath.multiply(this.speed, unit);
            // delta is what the blend adds across its six weights. It is stored even without
            // smoothing but only read while stepping.
            this.deltaX = this.velX - this.prevVelX;
            this.deltaY = this.velY - this.prevVelY;
            if(smooth) {
                this.stepping = true;
                this.pendingMove = true;
                this.stepIndex = 0;
            }
        }
        // Facing only changes when x differs from posX, so a purely vertical steer keeps the
        // current facing.
        if(x < this.posX)
            this.faceLeft();
        else if(x > this.posX)
            this.faceRight();
    }

    /**
     * Gives full-speed axis velocity for the first of bits 1 (up), 2 (down), 4 (left), 8 (right)
     * found in dir, or zero when none is set, and records the chosen bit through setBlockMask.
     */
    private void moveDirection(byte dir) {
        this.prevVelX = this.velX;
        this.prevVelY = this.velY;
        if((dir & 1) == 1) {
            this.velX = 0;
            // Negative y is up, matching top = posY - height.
            this.velY = -this.speed;
            this.setBlockMask((byte)1);
        }
        else if((dir & 2) == 2) {
            this.velX = 0;
            this.velY = this.speed;
            this.setBlockMask((byte)2);
        }
        else if((dir & 4) == 4) {
            this.velX = -this.speed;
            this.velY = 0;
            this.faceLeft();
            this.setBlockMask((byte)4);
        }
        else if((dir & 8) == 8) {
            this.velX = this.speed;
            this.velY = 0;
            this.faceRight();
            this.setBlockMask((byte)8);
        }
        else if((dir & 0) == 0) {
            this.velX = 0;
            this.velY = 0;
            this.setBlockMask((byte)0);
        }
        // blockedMask now holds just the chosen bit, so this test passes only when dir carries
        // more than one direction bit. Every call in this class passes a single bit or zero, which
        // takes the else branch.
        if((this.blockedMask & dir) != dir) {
            this.deltaX = this.velX - this.prevVelX;
            this.deltaY = this.velY - this.prevVelY;
            this.stepping = true;
            this.pendingMove = false;
            this.stepIndex = 0;
        }
        else // a fixed direction or a stop ends a smoothed steer still in progress
            this.stepping = false;
    }

    /**
     * kind 0 is the value faceLeft treats as already facing left.
     */
    private void setChaseFrame(byte index) {
        this.currentFrame = this.frames[index];
        this.currentFrame.reset();
        this.kind = 0;
    }

    /**
     * kind 1 is the value faceRight treats as already facing right.
     */
    private void setIdleFrame(byte index) {
        this.currentFrame = this.frames[index];
        this.currentFrame.reset();
        this.kind = 1;
    }

    /**
     * Returns when already facing left (kind 0) or mid left turn (kind 2). Otherwise it plays the
     * turn animation frames[5] with flag bit 2 set, and applyVelocity swaps in the left set when
     * flag bit 8 appears.
     */
    private void faceLeft() {
        if(this.kind == 0 || this.kind == 2)
            return;
        this.currentFrame = this.frames[5];
        this.currentFrame.flags |= 2;
        this.currentFrame.reset();
        this.kind = 2;
    }

    /**
     * Mirror of faceLeft: it clears flag bit 2 on frames[5] and marks kind 3.
     */
    private void faceRight() {
        if(this.kind == 1 || this.kind == 3)
            return;
        this.currentFrame = this.frames[5];
        this.currentFrame.flags &= ~2;
        this.currentFrame.reset();
        this.kind = 3;
    }

    /**
     * x is read as a signed short from the high 16 bits: 0x00640032 gives x 100, and a high half
     * of 0xFFFF reads as -1.
     */
    private static short xOf(int i) { return (short)(((i >> 16) & 0xFFFF)); }
    /**
     * y comes from the low 16 bits as a signed short: 0x00640032 gives y 50.
     */
    private static short yOf(int i) { return (short)((i & 0xFFFF)); }
    /**
     * Cross-product sign test: A and B must lie strictly on opposite sides of line CD, and C and D
     * on opposite sides of AB. Touching or collinear segments give a zero product and return
     * false.
     */
    private static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        return ((long)((dx - cx) * (ay - cy) - (dy - cy) * (ax - cx)) * ((dx - cx) * (by - cy) - (dy - cy) * (bx - cx)) < 0L) && ((long)((bx - ax) * (cy - ay) - (by - ay) * (cx - ax)) * ((bx - ax) * (dy - ay) - (by - ay) * (dx - ax)) < 0L);
    }

    /**
     * True when the player is in a hittable phase (not hurt, not blinking, actionPhase 0, 4, 5 or
     * 6). The player's widened box must also overlap this box grown by range on every side, with
     * Level.isPathClear holding between the nearest facing points of the two boxes.
     */
    private boolean canReach(short range) {
        // player bounds, widened by an active shield or boost
        int minX = Player.posX - (Player.sprite.getBoundsX() >> 1), minY = Player.posY - Player.sprite.getBoundsY();
        int maxX = Player.posX + (Player.sprite.getBoundsX() >> 1), maxY = Player.posY;
        if(Player.shielded) {
            // A shield adds half its width on the facing side. A boost extends the right edge by
            // the boost animation's width plus its frame value, or moves the left edge by the left
            // animation's value.
            if(Player.facingRight)
                maxX += Player.shieldAnim.getBoundsX() >> 1;
            else
                minX -= Player.shieldAnim.getBoundsX() >> 1;
        }
        if(Player.boostTimer > 0) {
            if(Player.facingRight)
                maxX += Player.boostRightAnim.getBoundsX() + Player.boostRightAnim.valueAt(0, (byte)1);
            else
                minX += Player.boostLeftAnim.valueAt(0, (byte)1) - 1;
        }
        int originX = (minX + maxX) >> 1, originY = (minY + maxY) >> 1;
        // Nearest x on this box to the player's centre, or this box's centre when the player's
        // centre lies within its span. For a box 100..120, a player centre of 60 gives 100 and one
        // of 110 gives 110.
        int targetX = originX < this.left ? this.left : (originX > this.right ? this.right : ((this.left + this.right) >> 1));
        int targetY = originY < this.top ? this.top : (originY > this.bottom ? this.bottom : ((this.top + this.bottom) >> 1));
        int boundsX = (this.left + this.right) >> 1, boundsY = (this.top + this.bottom) >> 1;
        // Matching point on the player's box: for a player box 50..70 and this centre at 110 it is
        // 70.
        int sourceX = boundsX < minX ? minX : (boundsX > maxX ? maxX : ((minX + maxX) >> 1));
        int sourceY = boundsY < minY ? minY : (boundsY > maxY ? maxY : ((minY + maxY) >> 1));
        return Player.hurtTimer == 0 && Player.blinkTimer == 0 && (Player.actionPhase == 0 || Player.actionPhase == 4 || Player.actionPhase == 5 || Player.actionPhase == 6) && overlaps(minX, minY, maxX, maxY, this.left - range, this.top - range, this.right + range, this.bottom + range) && Level.isPathClear(sourceX, sourceY, targetX, targetY);
    }

    /**
     * Sorts the player's widened box into zones around this object, starting 5 units off the box
     * and reaching 30 further. The side band is split at the centre into 8 (left) and 16 (right),
     * the vertical band into 2 (up) and 4 (down). The corners are 32 top-left, 64 top-right, 128
     * bottom-left and 256 bottom-right.
     */
    private int obstacleMask() {
        int mask = 0;
        // player bounds, widened by an active shield or boost
        int minX = Player.posX - (Player.sprite.getBoundsX() >> 1), minY = Player.posY - Player.sprite.getBoundsY();
        int maxX = Player.posX + (Player.sprite.getBoundsX() >> 1), maxY = Player.posY;
        if(Player.shielded) {
            if(Player.facingRight)
                maxX += Player.shieldAnim.getBoundsX() >> 1;
            else
                minX -= Player.shieldAnim.getBoundsX() >> 1;
        }
        if(Player.boostTimer > 0) {
            if(Player.facingRight)
                maxX += Player.boostRightAnim.getBoundsX() + Player.boostRightAnim.valueAt(0, (byte)1);
            else
                minX += Player.boostLeftAnim.valueAt(0, (byte)1) - 1;
        }
        int outerLeft = this.left - 30 - 5, innerTop = this.top - 5;
        int outerRight = this.right + 30 + 5, innerBottom = this.bottom + 5;
        // else-if: a player across both halves sets only 8. Likewise 2 wins over 4, and only the
        // first matching corner is set.
        if(overlaps(outerLeft, innerTop, (outerLeft + outerRight) >> 1, innerBottom, minX, minY, maxX, maxY))
            mask |= 8;
        else if(overlaps((outerLeft + outerRight) >> 1, innerTop, outerRight, innerBottom, minX, minY, maxX, maxY))
            mask |= 16;
        int innerLeft = this.left - 5, outerTop = this.top - 30 - 5;
        int innerRight = this.right + 5, outerBottom = this.bottom + 30 + 5;
        if(overlaps(innerLeft, outerTop, innerRight, (outerTop + outerBottom) >> 1, minX, minY, maxX, maxY))
            mask |= 2;
        else if(overlaps(innerLeft, (outerTop + outerBottom) >> 1, innerRight, outerBottom, minX, minY, maxX, maxY))
            mask |= 4;
        if(overlaps((this.left - 30 - 5), (this.top - 30 - 5), (this.left - 5), (this.top - 5), minX, minY, maxX, maxY))
            mask |= 32;
        else if(overlaps((this.right + 5), (this.top - 30 - 5), (this.right + 30 + 5), (this.top - 5), minX, minY, maxX, maxY))
            mask |= 64;
        else if(overlaps((this.left - 30 - 5), (this.bottom + 5), (this.left - 5), (this.bottom + 30 + 5), minX, minY, maxX, maxY))
            mask |= 128;
        else if(overlaps((this.right + 5), (this.bottom + 5), (this.right + 30 + 5), (this.bottom + 30 + 5), minX, minY, maxX, maxY))
            mask |= 256;
        return mask;
    }

    /**
     * Probes half a tile beyond each edge for solid tiles and returns 4 for left, 8 right, 1
     * above, 2 below. A tile is solid when its kind has bit 1 set and bit 2 clear.
     */
    private byte tileMask() {
        byte tile;
        byte mask = 0;
        // horizontal checks
        int leftX = this.left - (TileSet.tileDataSize >> 1);
        int leftY = this.top;
        int rightX = this.right + (TileSet.tileDataSize >> 1);
        int rightY = this.bottom;
        // Level.tiles is indexed [column][row]; probe columns and rows come from integer division
        // by the tile size.
        int lTx = leftX / TileSet.tileDataSize, lTy = leftY / TileSet.tileDataSize;
        int rTx = rightX / TileSet.tileDataSize, rTy = rightY / TileSet.tileDataSize;
        // If the probe span leaves the grid, both horizontal probes are skipped and report no
        // wall.
        if(lTx > -1 && lTy > -1 && rTx < Level.tiles.length && rTy < Level.tiles[0].length) {
            // Scans each row the box spans, top row to bottom row, in the left probe column; the
            // first solid tile sets the bit.
            for(int x = lTy; x <= rTy; ++x) {
                tile = Level.tiles[lTx][x];
                if((TileSet.tiles[tile].kind & 1) != 0 && (TileSet.tiles[tile].kind & 2) == 0) {
                    // mask is still 0 at this point, so plain assignment matches or-ing in 4.
                    mask = 4;
                    break;
                }
            }
            for(int x = lTy; x <= rTy; ++x) {
                tile = Level.tiles[rTx][x];
                if((TileSet.tiles[tile].kind & 1) != 0 && (TileSet.tiles[tile].kind & 2) == 0) {
                    mask = (byte)(mask | 8);
                    break;
                }
            }
        }
        // vertical checks
        leftX = this.left;
        leftY = this.top - (TileSet.tileDataSize >> 1);
        rightX = this.right;
        rightY = this.bottom + (TileSet.tileDataSize >> 1);
        lTx = leftX / TileSet.tileDataSize;
        lTy = leftY / TileSet.tileDataSize;
        rTx = rightX / TileSet.tileDataSize;
        rTy = rightY / TileSet.tileDataSize;
        // Vertical probes scan each column the box spans, in the row above and the row below.
        if(lTx > -1 && lTy > -1 && rTx < Level.tiles.length && rTy < Level.tiles[0].length) {
            for(int x = lTx; x <= rTx; ++x) {
                tile = Level.tiles[x][lTy];
                if((TileSet.tiles[tile].kind & 1) != 0 && (TileSet.tiles[tile].kind & 2) == 0) {
                    mask = (byte)(mask | 1);
                    break;
                }
            }
            for(int x = lTx; x <= rTx; ++x) {
                tile = Level.tiles[x][rTy];
                if((TileSet.tiles[tile].kind & 1) != 0 && (TileSet.tiles[tile].kind & 2) == 0) {
                    mask = (byte)(mask | 2);
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Horizontal travel clears ignore bits 1 and 2 (-4 = ~3); vertical travel clears 4 and 8 (-13
     * = ~12); a zero mask clears nothing.
     */
    private void setBlockMask(byte mask) {
        this.blockedMask = mask;
        if((blockedMask & 4) == 4 || (blockedMask & 8) == 8)
            this.ignoreMask = (byte)(this.ignoreMask & -4);
        else if((blockedMask & 1) == 1 || (blockedMask & 2) == 2)
            this.ignoreMask = (byte)(this.ignoreMask & -13);
    }

    /**
     * Ruled-out bits accumulate until setBlockMask, the evade player-motion checks or a state hook
     * clears them.
     */
    private void addIgnoreFlags(byte flags) { this.ignoreMask = (byte)(this.ignoreMask | flags); }
    /**
     * True only when none of the given bits is ruled out.
     */
    private boolean isClear(byte flags) { return ((this.ignoreMask & flags) == 0); }

    private void tryInteract() {
        // A dying object no longer touches the player.
        if(this.state == 5)
            return;
        // Trims a quarter of the width from each side: width 16 gives left+4 to right-4, so only
        // central overlap counts.
        int hitLeft = this.left + (this.width >> 2), hitTop = this.top;
        int hitRight = this.right - (this.width >> 2), hitBottom = this.bottom;
        int minX = Player.posX - (Player.sprite.getBoundsX() >> 1), minY = Player.posY - Player.sprite.getBoundsY();
        int maxX = Player.posX + (Player.sprite.getBoundsX() >> 1), maxY = Player.posY;
        // Strict comparisons mean boxes that only touch do not count; the player must be in the
        // same hittable phases canReach uses.
        if(Player.hurtTimer == 0 && Player.blinkTimer == 0 && minX < hitRight && maxX > hitLeft && minY < hitBottom && maxY > hitTop && (Player.actionPhase == 0 || Player.actionPhase == 4 || Player.actionPhase == 5 || Player.actionPhase == 6)) {
            // A protected player destroys this object and scores through Player.addScore.
            // Otherwise Player.loseLife is called and this object returns to patrol, which
            // re-plans its route.
            if(Player.shielded || Player.boostTimer > 0) {
                this.setState((byte)5);
                Player.addScore((byte)0);
            }
            else {
                Player.loseLife(6);
                this.setState((byte)0);
            }
        }
    }
}
