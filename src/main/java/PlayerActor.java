/**
 * A walker bound to the horizontal range minX..maxX that patrols, chases the Player when near,
 * moves away from a shielded or boosted Player, and on contact either calls Player.loseLife or is
 * defeated and adds 1 through Player.addScore. update runs a state machine over states 0, 1, 2, 3
 * and 5 that mainly picks moveDirection. advance then turns that direction and the current
 * animation kind into motion and frames, and checkHit resolves contact. Movement eases in and out
 * over four speedTable steps, and each easing changes offset, which narrows the bounds used in
 * edge checks. All decisions read the static Player fields directly.
 */
public final class PlayerActor extends GameObject {
   /**
    * Patrol bounds: the search boxes are clamped to them, and the Player must overlap them to be
    * noticed.
    */
   short minX;
   short maxX;
   /**
    * 0 and 1 move toward lower and higher x; 4 and 5 bring the walker to rest and switch it to the
    * kind 4 or kind 5 animation.
    */
   public byte moveDirection;
   /**
    * Signed full speed, set to -5 or +5 in fixed point when acceleration starts; each step's
    * velocity is this value times a speedTable factor.
    */
   private long knockback;
   /**
    * Added to fixedX on every advance. It keeps its last value between steps, so the walker
    * continues at full speed after accelerating and stays still after decelerating.
    */
   private long velocity = 0L;
   /**
    * The position in fixed point; posX is converted from it on each advance.
    */
   private long fixedX;
   /**
    * Fixed-point amount that pulls both bounds inward in the edge checks; it grows during
    * acceleration and shrinks during deceleration.
    */
   private long offset;
   private long[] speedTable;
   private boolean stepping;
   /**
    * stepIndex runs 0 to 3 while accelerating (stepDirection 1) and 3 down to 0 while decelerating
    * (-1); stepping ends when it reaches 4 or 0.
    */
   private byte stepIndex;
   private byte stepDirection;
   /**
    * Countdown of updates used by state 1.
    */
   private int stateTimer;

   public PlayerActor(short x, short y, short minX, short maxX) {
      super(x, y);
      this.fixedX = FixedMath.toFixed(x);
      this.offset = 0L;
      this.minX = minX;
      this.maxX = maxX;

      int i;
      long ratio;
      long inverse;
      // Precompute the eased speed factors used while stepping through a knockback.
      for(this.speedTable = new long[4], i = 0; i <= 3; ++i) {
         ratio = FixedMath.divide(FixedMath.toFixed(i), FixedMath.toFixed(3));
         inverse = FixedMath.toFixed(1) - ratio;
         this.speedTable[i] = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(2), FixedMath.multiply(FixedMath.toFixed(3), FixedMath.multiply(inverse, ratio))) + FixedMath.multiply(FixedMath.toFixed(3), FixedMath.multiply(ratio, ratio)), FixedMath.toFixed(3));
      }

      this.stepping = false;
      this.stepIndex = 0;
      // One animation per ConfigTable.walkerAnims entry; setState2 picks among indices 0 to 5.
      this.frames = new SpriteAnim[ConfigTable.walkerAnims.length];

      for(i = 0; i < this.frames.length; ++i) {
         this.frames[i] = new SpriteAnim(ConfigTable.walkerAnims[i]);
      }

      // -1 matches no kind, so the equality guard in setState2 lets the first call through and
      // sets the initial frame.
      this.kind = -1;
      this.setState2((byte)0);
      this.setState((byte)1);
   }

   public final void update() {
      if (this.active) {
         switch(this.state) {
         // State 0, patrol: the retreat check (range 3 while the Player is shielded or boosted)
         // comes first, then the chase check, then the turn at the bound the walker faces.
         case 0:
            if (this.collidesWith((byte)3) && (Player.shielded || Player.boostTimer > 0)) {
               this.setState((byte)3);
            } else if (this.collidesWith((byte)2)) {
               this.setState((byte)2);
            } else {
               // Edges use half the frame width, checked against bounds pulled inward by offset:
               // kind 0 checks its left edge against minX, and kind 1 its right edge against maxX.
               int halfWidth = this.currentFrame.getBoundsX() >> 1;
               if (this.kind == 0 && this.posX - halfWidth <= this.minX + FixedMath.toShort(this.offset) || this.kind == 1 && this.posX + halfWidth >= this.maxX - FixedMath.toShort(this.offset)) {
                  this.setState((byte)1);
               }
            }
            break;
         case 1: {
            if (this.collidesWith((byte)3) && (Player.shielded || Player.boostTimer > 0)) {
               this.setState((byte)3);
            } else if (this.collidesWith((byte)2)) {
               this.setState((byte)2);
            } else if (--this.stateTimer == 0) {
               this.setState((byte)0);
               if (this.kind == 4) {
                  this.setMoveRight();
               } else if (this.kind == 5) {
                  this.setMoveLeft();
               }
            }
            break;
         }
         case 2:
            if (this.collidesWith((byte)3) && (Player.shielded || Player.boostTimer > 0)) {
               this.setState((byte)3);
            } else if (this.collidesWith((byte)2)) {
               // Chase: follows the Player's x while the Player stays within range 2, pausing in
               // state 1 at a bound; an equal x leaves the direction unchanged.
               int halfWidth = this.currentFrame.getBoundsX() >> 1;
               if (this.kind == 0 && this.posX - halfWidth <= this.minX + FixedMath.toShort(this.offset) || this.kind == 1 && this.posX + halfWidth >= this.maxX - FixedMath.toShort(this.offset)) {
                  this.setState((byte)1);
               } else if (Player.posX < this.posX) {
                  this.setMoveLeft();
               } else if (Player.posX > this.posX) {
                  this.setMoveRight();
               }
            } else {
               this.setState((byte)0);
            }
            break;
         case 3:
            if (this.collidesWith((byte)3) && (Player.shielded || Player.boostTimer > 0)) {
               // Retreat: with the Player to the left the walker moves right, or takes direction 4
               // once its right edge reaches the bound; kind 4 is never sent right here. The other
               // side mirrors this with direction 5 and kind 5.
               int halfWidth = this.currentFrame.getBoundsX() >> 1;
               if (Player.posX < this.posX) {
                  if (this.posX + halfWidth >= this.maxX - FixedMath.toShort(this.offset)) {
                     this.setBackOffLeft();
                  } else if (this.kind != 4) {
                     this.setMoveRight();
                  }
               } else if (Player.posX > this.posX) {
                  if (this.posX - halfWidth <= this.minX + FixedMath.toShort(this.offset)) {
                     this.setBackOffRight();
                  } else if (this.kind != 5) {
                     this.setMoveLeft();
                  }
               }
            } else if (this.collidesWith((byte)2)) {
               this.setState((byte)2);
            } else {
               this.setState((byte)0);
            }
         }

         // Motion and the contact check run on every active update, after any state change.
         this.advance();
         this.checkHit();
      }
   }

   /**
    * Applies one update of motion. While stepping, velocity is knockback times the current factor,
    * and offset moves by 5 times that factor in the step direction; a full acceleration over 0,
    * 5/9, 8/9 and 1 adds about 12.2 to offset, and a deceleration takes the same amount back. The
    * direction then decides, per animation kind, whether to accelerate, decelerate, or change kind
    * once velocity is 0.
    */
   private void advance() {
      if (this.stepping) {
         // A decelerating index is decremented before use so it runs 3, 2, 1, 0, and an
         // accelerating one is incremented after use so it runs 0 to 3.
         if (this.stepDirection == -1) {
            this.stepIndex += this.stepDirection;
         }

         this.velocity = FixedMath.multiply(this.knockback, this.speedTable[this.stepIndex]);
         this.offset += FixedMath.multiply(FixedMath.toFixed(5), this.speedTable[this.stepIndex]) * this.stepDirection;
         if (this.stepDirection == 1) {
            this.stepIndex += this.stepDirection;
         }

         // The last factor used is 1 when accelerating and 0 when decelerating, so the walker ends
         // at full speed or at rest.
         if (this.stepIndex == 0 || this.stepIndex == 4) {
            this.stepping = false;
         }
      }

      this.fixedX += this.velocity;
      if (this.moveDirection == 0) {
         if (this.kind == 0) {
            // Kind 0 moving toward lower x and at rest shifts 8 units left and accelerates to -5.
            if (this.velocity == 0L) {
               this.fixedX -= FixedMath.toFixed(8);
               this.knockback = -FixedMath.toFixed(5);
               this.startStepForward();
            }
         } else if (this.kind != 1 && this.kind != 3 && this.kind != 5) {
            if (this.kind == 4) {
               this.setState2((byte)0);
            }
         } else if (!this.stepping && this.velocity == 0L) {
            this.fixedX -= FixedMath.toFixed(8);
            this.setState2((byte)2);
         } else {
            this.startStepBackward();
         }
      } else if (this.moveDirection == 1) {
         // The mirror case toward higher x: kind 1 accelerates to +5; kinds 0, 2 and 4 decelerate
         // and then play kind 3, which ends in kind 1; kind 5 switches straight to kind 1.
         if (this.kind == 1) {
            if (this.velocity == 0L) {
               this.fixedX += FixedMath.toFixed(8);
               this.knockback = FixedMath.toFixed(5);
               this.startStepForward();
            }
         } else if (this.kind != 0 && this.kind != 2 && this.kind != 4) {
            if (this.kind == 5) {
               this.setState2((byte)1);
            }
         } else if (!this.stepping && this.velocity == 0L) {
            this.fixedX += FixedMath.toFixed(8);
            this.setState2((byte)3);
         } else {
            this.startStepBackward();
         }
      } else if (this.moveDirection == 4) {
         // Direction 4 only brings the walker to rest: kind 0 then shows kind 4, while kinds 1 and
         // 5 first play the kind 2 transition.
         if (this.kind == 0) {
            if (!this.stepping && this.velocity == 0L) {
               this.setState2((byte)4);
            } else {
               this.startStepBackward();
            }
         } else if (this.kind == 1 || this.kind == 5) {
            if (!this.stepping && this.velocity == 0L) {
               this.setState2((byte)2);
            } else {
               this.startStepBackward();
            }
         }
      } else if (this.moveDirection == 5) {
         // Direction 5 mirrors direction 4: kinds 0 and 4 play the kind 3 transition, and kind 1
         // shows kind 5 once at rest.
         if (this.kind != 1) {
            if (this.kind == 0 || this.kind == 4) {
               if (!this.stepping && this.velocity == 0L) {
                  this.setState2((byte)3);
               } else {
                  this.startStepBackward();
               }
            }
         } else if (!this.stepping && this.velocity == 0L) {
            this.setState2((byte)5);
         } else {
            this.startStepBackward();
         }
      }

      // posX follows the fixed-point position, so every position change above takes effect here.
      this.posX = FixedMath.toShort(this.fixedX);
      this.currentFrame.advance();
      // Flag 8 marks the end of the current animation.
      if ((this.currentFrame.flags & 8) == 8) {
         // At the end of an animation, the kind 2 and 3 transitions settle into kinds 0 and 1,
         // kind 6 deactivates the walker, and kinds 4 and 5 rewind with flag 4 set.
         if (this.kind == 2) {
            this.setState2((byte)0);
         } else if (this.kind == 3) {
            this.setState2((byte)1);
         } else if (this.kind == 6) {
            this.active = false;
         } else if (this.kind == 4 || this.kind == 5) {
            this.currentFrame.flags |= 4;
            this.currentFrame.rewind();
         }
      }

   }

   /**
    * Starts accelerating from factor 0, or reverses an ongoing deceleration from its current step
    * without restarting it.
    */
   private void startStepForward() {
      this.stepDirection = 1;
      if (!this.stepping) {
         this.stepIndex = 0;
         this.stepping = true;
      }

   }

   /**
    * Called on every advance while the walker must slow down, so the guard keeps repeated calls
    * from restarting at step 4; an ongoing acceleration is turned around at its current step.
    */
   private void startStepBackward() {
      this.stepDirection = -1;
      if (!this.stepping) {
         this.stepIndex = 4;
         this.stepping = true;
      }

   }

   /**
    * The guard keeps a repeated call from resetting the running animation. Kinds 2 and 3 share
    * frames[5] and differ only in bit 2 of its flags, which is set for kind 2 and cleared for kind
    * 3.
    */
   private void setState2(byte kind) {
      if (this.kind != kind) {
         this.kind = kind;
         switch(this.kind) {
         case 0:
            this.currentFrame = this.frames[0];
            this.currentFrame.reset();
            return;
         case 1:
            this.currentFrame = this.frames[1];
            this.currentFrame.reset();
            return;
         case 2:
            this.currentFrame = this.frames[5];
            this.currentFrame.flags |= 2;
            this.currentFrame.reset();
            return;
         case 3:
            this.currentFrame = this.frames[5];
            this.currentFrame.flags &= -3;
            this.currentFrame.reset();
            return;
         case 4:
            this.currentFrame = this.frames[2];
            this.currentFrame.reset();
            return;
         case 5:
            this.currentFrame = this.frames[3];
            this.currentFrame.reset();
            return;
         case 6:
            this.currentFrame = this.frames[4];
            this.currentFrame.reset();
         default:
            return;
         }
      }
   }

   private void setMoveLeft() {
      if (this.moveDirection != 0) {
         this.moveDirection = 0;
      }

   }

   private void setMoveRight() {
      if (this.moveDirection != 1) {
         this.moveDirection = 1;
      }

   }

   private void setBackOffLeft() {
      if (this.moveDirection != 4) {
         this.moveDirection = 4;
      }

   }

   private void setBackOffRight() {
      if (this.moveDirection != 5) {
         this.moveDirection = 5;
      }

   }

   public final void onStateLeave(byte state) {
   }

   public final void onStateEnter(byte state) {
      switch(state) {
      // With kind or direction 4, the walker goes right when its left edge is at the bound and
      // left otherwise; with kind or direction 5, it goes left at the right bound and right
      // otherwise. Other kinds keep their direction.
      case 0: {
         this.stateTimer = 0;
         int halfWidth = this.currentFrame.getBoundsX() >> 1;
         if (this.kind != 4 && this.moveDirection != 4) {
            if (this.kind != 5 && this.moveDirection != 5) {
               break;
            }

            if (this.posX + halfWidth >= this.maxX - FixedMath.toShort(this.offset)) {
               this.setMoveLeft();
               return;
            }

            this.setMoveRight();
            return;
         }

         if (this.posX - halfWidth <= this.minX + FixedMath.toShort(this.offset)) {
            this.setMoveRight();
            return;
         }

         this.setMoveLeft();
         return;
      }
      // The pause lasts 30 updates. Kinds 0 and 2 come to rest with direction 4 and kinds 1 and 3
      // with direction 5, while other kinds keep their direction.
      case 1:
         this.stateTimer = 30;
         if (this.kind == 2 || this.kind == 0) {
            this.setBackOffLeft();
            return;
         }

         if (this.kind != 3 && this.kind != 1) {
            return;
         }

         this.setBackOffRight();
         return;
      case 2:
      case 3:
         return;
      // Defeat: knockback is cleared and the kind 6 animation plays; its end deactivates the
      // walker in advance.
      case 5:
         this.knockback = 0L;
         this.setState2((byte)6);
         break;
      default:
         return;
      }

   }

   // Range 2 checks for the player on the same floor nearby, range 3 a wider area overlapping the sprite vertically.
   private boolean collidesWith(byte range) {
      // Any other range gives reach 0 and never reports a hit.
      int reach;
      switch(range) {
      case 2:
         reach = 70;
         break;
      case 3:
         reach = 110;
         break;
      default:
         reach = 0;
      }

      // The search box spans reach units on each side of posX, clamped to the bounds; posX 100
      // with minX 60 and range 2 gives a left edge of 60 rather than 30.
      int left = this.posX - reach;
      if (left < this.minX) {
         left = this.minX;
      }

      int top = this.posY - this.currentFrame.getBoundsY();
      int right = this.posX + reach;
      if (right > this.maxX) {
         right = this.maxX;
      }

      int bottom = this.posY;
      // The Player counts as its bounds width centred on posX and one unit tall above posY.
      int playerLeft = Player.posX - (Player.sprite.getBoundsX() >> 1);
      int playerTop = Player.posY - 1;
      int playerRight = Player.posX + (Player.sprite.getBoundsX() >> 1);
      int playerY = Player.posY;
      boolean hit = false;
      switch(range) {
      case 2:
         // Both ranges ignore a Player that is hurt, blinking or in an action (actionPhase not 0).
         // Range 2 also needs the Player to overlap the bounds and the walker's posY to lie
         // between the Player's posY and posY + 2.
         if (Player.hurtTimer == 0 && Player.blinkTimer == 0 && Player.actionPhase == 0 && this.minX < playerRight && playerLeft < this.maxX && playerLeft < right && playerRight > left && this.posY >= playerY && this.posY <= playerY + 2) {
            hit = true;
         }
         break;
      case 3:
         if (Player.hurtTimer == 0 && Player.blinkTimer == 0 && Player.actionPhase == 0 && playerLeft < right && playerRight > left && playerTop < bottom && playerY > top) {
            hit = true;
         }
      }

      return hit;
   }

   /**
    * Contact uses the walker's half frame width and the same floor test as range 2, and it also
    * needs the Player on the ground. A shielded or boosted Player defeats the walker (state 5) and
    * gains 1 through Player.addScore. Otherwise Player.loseLife(6) is called and the walker enters
    * state 1. The check is skipped in state 5, so a defeated walker cannot hurt the Player.
    */
   private void checkHit() {
      if (this.state != 5) {
         int left = this.posX - (this.currentFrame.getBoundsX() >> 1);
         int right = this.posX + (this.currentFrame.getBoundsX() >> 1);
         int playerLeft = Player.posX - (Player.sprite.getBoundsX() >> 1);
         int playerRight = Player.posX + (Player.sprite.getBoundsX() >> 1);
         int playerY = Player.posY;
         boolean inRange = Player.hurtTimer == 0 && Player.blinkTimer == 0 && this.minX < playerRight && playerLeft < this.maxX;
         if (inRange && Player.onGround && Player.actionPhase == 0 && playerLeft < right && playerRight > left && this.posY >= playerY && this.posY <= playerY + 2) {
            if (Player.shielded || Player.boostTimer > 0) {
               this.setState((byte)5);
               Player.addScore((byte)1);
               return;
            }

            Player.loseLife(6);
            this.setState((byte)1);
         }

      }
   }
}
