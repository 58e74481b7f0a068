import javax.microedition.lcdui.Graphics;

/**
 * A unit whose behaviour is picked by state. State 1 uses updateActive, state 2 updateMelee, state
 * 39 rides as a vehicle, and the rest use updateSimple. Positions carry 8 fractional bits, so >> 8
 * gives pixels: 8192 is 32 pixels.
 */
public final class TroopUnit extends Unit
{
  public int targetId;
  public int orderX;
  public int orderY;
  public int carried;
  public int attackPower;
  public int idleDelay;
  public int dodgeChance;
  public int commandType;
  /**
   * 0 means no order. moveToUnit sets 2 and moveTo2 sets 4. With 6, 7 or 8 set, going idle turns
   * into action 110.
   */
  public int orderState;
  public int savedOrder;
  public boolean docked;
  public int destX2;
  public int destY2;
  public boolean onRoad;
  public boolean inCover;
  public boolean autoAttack;
  public int effectTimer;
  public int targetUnit;
  public int pendingTarget;

  public TroopUnit(GameScreen gameState) { super(gameState); }

  /**
   * Type 39 skips the pathfinding buffers and the infantry setup entirely.
   */
  public final void reset(int type, int x, int y, int facing) {
    super.reset(type, x, y, facing);
    super.state = type;
    if (type == 39) {
      super.spareCounter = 10;
      super.hitCount = 120;
      super.action = 4;
      return;
    }
    // The open and closed lists hold 289 entries, one per cell of the 17 x 17 search grids below.
    super.openList = new int[289];
    super.openCount = 0;
    super.closedList = new int[289];
    super.closedCount = 0;
    super.parentGrid = new int[17][17];
    super.costGrid = new int[17][17];
    super.totalCostGrid = new int[17][17];
    super.heuristicGrid = new int[17][17];
    super.pathTiles = new int[72];
    super.pathLength = 0;
    super.passMask = 117;
    this.setAction(2);
    super.setHitBox(-9, -32, 18, 32);
    this.attackPower = 3;
    this.idleDelay = 1000;
    this.dodgeChance = 5;
    this.carried = 0;
    this.targetId = -1;
    this.orderX = -1;
    this.orderY = -1;
    this.docked = false;
    if (type == 32) {
      super.spareCounter = 9;
      super.hitCount = 60;
    } else {
      super.spareCounter = 13;
      super.hitCount = 120;
    }
    this.orderState = 0;
    this.savedOrder = 0;
    this.targetUnit = -1;
    this.pendingTarget = -1;
    // onRoad starts from the spawn tile, where a collision value of 4 counts as road.
    this.onRoad = super.level.collisionMap[super.level.tileIndex(super.posX >> 8, super.posY >> 8)] == '\004';
    this.onPathStep(4);
  }

  /**
   * Applies an action and its side effects, then refreshes the animation. Several branches call
   * back into this method, and each such call changes orderState first so it cannot loop.
   */
  public final void setAction(int action) {
    // A repeated 110 is dropped. Re-entering would reset the target's barValue and barMax and
    // restart the work.
    if ((super.action == action) && (super.action == 110)) {
      return;
    }
    if (super.state == 39) {
      this.updateVehicle(action);
      return;
    }
    // Once action is 10, or 9 for anything but the step to 10, every later request is ignored
    // here. The whole rest of the method, including the closing onPathStep and dirtyFlags update,
    // is skipped for it.
    if ((super.action == 10) || ((super.action == 9) && (action != 10))) {
      return;
    }
    super.visible = true;
    super.blocked = false;
    super.action = action;
    if ((this.docked) && (super.action == 4)) {
      super.action = 2;
    }
    if ((action == 4) && (!this.docked)) {
      byte tile = super.level.collisionMap[super.level.tileIndex(super.targetX >> 8, super.targetY >> 8)];
      // The tile blocks on any bit outside passMask, and always on bits 0x40 and 0x10. This holds
      // even though passMask 117 contains both of those bits.
      if ((tile & (~super.passMask | 0x40 | 0x10)) != 0) {
        super.targetX = super.posX;
        super.targetY = super.posY;
        super.destX = super.posX;
        super.destY = super.posY;
        this.setAction(2);
        return;
      }
      this.inCover = false;
      // Facing bits: 1 for decreasing Y, 2 for increasing X, 4 for increasing Y, 8 for decreasing
      // X. A diagonal combines two bits, e.g. 6 = 4|2.
      super.facing = 0;
      if (super.posX < super.targetX) {
        super.velX = super.spareCounter;
        super.facing |= 2;
      }
      else if (super.posX > super.targetX) {
        super.velX = (-super.spareCounter);
        super.facing |= 8;
      } else {
        super.velX = 0;
      }
      if (super.posY < super.targetY) {
        super.velY = super.spareCounter;
        super.facing |= 4;
      }
      else if (super.posY > super.targetY) {
        super.velY = (-super.spareCounter);
        super.facing |= 1;
      } else {
        super.velY = 0;
      }
    } else if (action == 9) {
      this.inCover = false;
      this.onRoad = false;
      super.level.targetIndex = -1;
      super.posZ = -100;
      super.level.centerCamera();
      super.level.resources.playMusic(8);
      super.level.needsRedraw = true;
      GameScreen2.vibrate2();
      super.velX = 0;
      super.velY = 0;
      super.timer = 3000;
    } else if (action == 6) {
      if (super.state == 1)
        super.level.resetLeftFlash = true;
      else if (super.state == 2) {
        super.level.isLocked = true;
      }
      super.velX = 0;
      super.velY = 0;
      super.timer = 200;
    } else if (action == 2) {
      // Going idle in the middle of order 6, 7 or 8 starts the work instead, so arrival at the
      // order point begins action 110.
      if ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7))
      {
        this.setAction(110);
        return;
      }
      if ((this.orderState == 1) || (this.orderState == 3)) {
        super.level.showMessageChars(super.level.resources.getTextChars(190), 2);
        this.orderState = 5;
      }
      if (this.inCover) {
        super.timer = 700;
      }
      super.velX = 0;
      super.velY = 0;
    } else if (action == 110) {
      // A target whose barValue is already positive is not restarted; the order is dropped.
      if ((this.targetId > 0) && (super.level.units[this.targetId].barValue > 0)) {
        super.level.showMessageChars(super.level.resources.getTextChars(221), 2);
        this.targetId = -1;
        this.orderState = 0;
        // targetId and orderState must be cleared before setAction(2). With orderState still 6, 7
        // or 8, action 2 would send the unit straight back to 110.
        this.setAction(2);
        return;
      }
      if ((this.orderState == 6) || (this.orderState == 7))
      {
        // The work needs the unit within 8192 (32 pixels) of the order point on either axis.
        if (chebyshevDistance(super.posX, super.posY, this.orderX, this.orderY) > 8192)
        {
          this.orderX = -1;
          this.orderY = -1;
          super.level.showMessageChars(super.level.resources.getTextChars(206), 2);
          this.orderState = 5;
          this.setAction(2);
          return;
        } else {
          if (this.orderState == 6) {
            super.level.resources.playMusic(5);
            if ((this.commandType == 110) || (this.commandType == 210)) {
              // barValue starts equal to barMax. Work completes once barValue reaches 0; the
              // update methods check for that.
              super.level.units[this.targetId].barValue = 1500;
              super.level.units[this.targetId].barMax = 1500;
              super.level.showMessageChars(super.level.resources.getTextChars(197), 2);
            }
            else if (this.commandType == 130) {
              // A target with a linked unit (targetUnitIndex >= 0) cancels the order.
              if (super.level.units[this.targetId].targetUnitIndex >= 0) {
                this.orderState = 0;
                this.setAction(2);
                return;
              }
              super.level.units[this.targetId].barValue = 3000;
              super.level.units[this.targetId].barMax = 3000;
              super.level.showMessageChars(super.level.resources.getTextChars(201), 2);
            }
            else if (this.commandType == 140) {
              if (super.level.units[this.targetId].targetUnitIndex >= 0) {
                this.orderState = 0;
                this.setAction(2);
                return;
              }
              super.level.units[this.targetId].barValue = 800;
              super.level.units[this.targetId].barMax = 800;
              super.level.showMessageChars(super.level.resources.getTextChars(202), 2);
            }
            else if (this.commandType == 160) {
              super.level.units[this.targetId].barValue = 500;
              super.level.units[this.targetId].barMax = 500;
              super.level.showMessageChars(super.level.resources.getTextChars(203), 2);
            }
            else if (this.commandType == 170) {
              super.level.units[this.targetId].barValue = 4000;
              super.level.units[this.targetId].barMax = 4000;
              super.level.showMessageChars(super.level.resources.getTextChars(204), 2);
            }
          }
          else {
            super.level.units[this.targetId].barValue = 1000;
            super.level.units[this.targetId].barMax = 1000;
            super.level.showMessageChars(super.level.resources.getTextChars(205), 2);
            super.level.resources.playMusic(22);
            ((Unit)super.level.units[this.targetId]).sprite.play(20274, true, false);
            // The unit stays hidden until the work completes or is cancelled. The completion paths
            // set visible back to true.
            super.visible = false;
          }
        }
      }
      if (this.orderState == 8) {
        if (chebyshevDistance(super.posX, super.posY, this.orderX, this.orderY) > 8192)
        {
          this.orderX = -1;
          this.orderY = -1;
          super.level.showMessageChars(super.level.resources.getTextChars(206), 2);
          this.orderState = 5;
          this.setAction(2);
          return;
        } else {
          super.level.resources.playMusic(5);
          if (super.level.mode == 2) {
            super.level.units[this.targetId].barValue = 4000;
            super.level.units[this.targetId].barMax = 4000;
          } else {
            super.level.units[this.targetId].barValue = 4000;
            super.level.units[this.targetId].barMax = 4000;
          }
          super.level.showMessageChars(super.level.resources.getTextChars(198), 2);
        }
      }
      if (this.inCover) {
        super.timer = 700;
      }
      super.velX = 0;
      super.velY = 0;
    } else if (action == 11) {
      this.onRoad = false;
      this.inCover = false;
      super.blocked = true;
      super.velX = 0;
      super.velY = 0;
      super.timer = 300;
      if (this.orderState == 2)
      {
        Unit unit = super.level.units[this.pendingTarget];
        // 42496 is 166 pixels, the same cutoff findNearestTarget uses.
        if ((super.level.hasClearPathBetween(this, unit)) && (withinRadius(super.posX, super.posY, unit.posX, unit.posY, 42496)))
        {
          super.level.resources.playMusic(19);
          this.targetUnit = this.pendingTarget;
          this.faceToward(unit.posX, unit.posY);
        } else {
          this.setAction(2);
        }
      } else {
        this.targetUnit = this.findNearestTarget();
        if (this.targetUnit < 0) {
          this.setAction(2);
        } else {
          super.level.resources.playMusic(19);
          Unit unit = super.level.units[this.targetUnit];
          this.faceToward(unit.posX, unit.posY);
        }
      }
    } else if (action == 12) {
      this.onRoad = false;
      super.blocked = false;
      super.timer = this.idleDelay;
    } else if (action == 13) {
      this.onRoad = true;
      super.blocked = true;
      super.velX = 0;
      super.velY = 0;
      if (this.pendingTarget < 0) {
        this.setAction(2);
      } else if (Math.abs(super.level.units[this.pendingTarget].posX - super.posX) > Math.abs(super.level.units[this.pendingTarget].posY - super.posY))
      {
        if (super.level.units[this.pendingTarget].posX < super.posX)
          super.sprite.play(31880, true, false);
        else
          super.sprite.play(31346, true, false);
      }
      else if (super.level.units[this.pendingTarget].posY < super.posY)
        super.sprite.play(31524, true, false);
      else if (super.level.units[this.pendingTarget].posY > super.posY)
        super.sprite.play(31702, true, false);
      else
        super.sprite.play(31346, true, false);
    }
    else if (action == 0) {
      super.velX = 0;
      super.velY = 0;
    }
    else if (action == 14) {
      this.targetUnit = this.findNearestTarget();
      // Units in state 29 are never ordered.
      if ((this.targetUnit >= 0) && (super.level.units[this.targetUnit].state != 29))
      {
        super.level.showMessageChars(super.level.resources.getTextChars(207), 2);
        ((Soldier)super.level.units[this.targetUnit]).order(super.posX, super.posY, super.state);
        super.timer = 500;
        this.faceToward(super.level.units[this.targetUnit].posX, super.level.units[this.targetUnit].posY);
      }
      else {
        this.setAction(2);
      }
    }
    // Reached only by branches that did not return early. State 1 marks dirty bit 1 and every
    // other state bit 2.
    this.onPathStep(super.facing);
    if (super.state == 1)
      super.level.dirtyFlags |= 1;
    else
      super.level.dirtyFlags |= 2;
  }

  public final void updateVehicle(int action)
  {
    // Keeps a docked player pinned at (-6, -32) pixels from the vehicle.
    if (((TroopUnit)super.level.units[super.level.playerIndex]).docked) {
      super.level.units[super.level.playerIndex].posX = (super.posX - 1536);
      super.level.units[super.level.playerIndex].posY = (super.posY - 8192);
      super.level.units[super.level.playerIndex].posZ = (super.posY + super.posZ + 1);
    }
    if (action == 4) {
      super.action = action;
      super.velX = super.spareCounter;
    }
  }

  /**
   * Per-frame update. The tile checks come first so an illegal step is undone before any state
   * logic runs.
   */
  public final void updateLogic(int dt)
  {
    if ((super.state != 39) && (!this.docked)) {
      byte tile = super.level.collisionMap[super.level.tileIndex(super.posX >> 8, super.posY >> 8)];
      if ((tile & (~super.passMask | 0x40 | 0x10)) != 0) {
        // This backs out the vel*dt step already applied this frame, so the unit stays on the last
        // tile it was allowed on. Target and destination then collapse onto that point so the walk
        // ends there.
        super.posX -= super.velX * dt;
        super.posY -= super.velY * dt;
        super.targetX = super.posX;
        super.targetY = super.posY;
        super.destX = super.posX;
        super.destY = super.posY;
        this.setAction(2);
        super.level.showMessageChars(super.level.resources.getTextChars(208), 2);
        return;
      }
      // Under orderState 11 the unit may only stand on tiles with bit 0x4. Stepping off one is
      // undone the same way as a blocked tile.
      if ((this.orderState == 11) && ((tile & 0x4) == 0)) {
        super.posX -= super.velX * dt;
        super.posY -= super.velY * dt;
        super.destX = super.posX;
        super.destY = super.posY;
        super.targetX = super.posX;
        super.targetY = super.posY;
        super.level.showMessageChars(super.level.resources.getTextChars(209), 2);
        this.setAction(2);
        return;
      }
    }
    if (super.state == 39) {
      this.followVehicle(dt);
      return;
    }
    if (((super.action == 9) || (super.action == 10)) && (!this.docked)) {
      // -25600 is -100 << 8. It is reapplied every frame while action is 9 or 10.
      super.posZ = -25600;
    }
    if ((this.onRoad) && (super.level.collisionMap[super.level.tileIndex(super.posX >> 8, super.posY >> 8)] != '\004')) {
      this.onRoad = false;
      this.onPathStep(super.facing);
      super.level.dirtyFlags |= 16;
    }
    if ((!this.onRoad) && (super.action != 11) && (super.action != 12) && (super.level.collisionMap[super.level.tileIndex(super.posX >> 8, super.posY >> 8)] == '\004'))
    {
      this.onRoad = true;
      this.onPathStep(super.facing);
      super.level.dirtyFlags |= 16;
    }
    // Leaving a tile with value 32 drops cover and clears the order.
    if ((this.inCover) && (super.level.collisionMap[super.level.tileIndex(super.posX >> 8, super.posY >> 8)] != 32))
    {
      this.inCover = false;
      this.orderState = 0;
      this.onPathStep(super.facing);
    }
    // Cover is taken only while idle or in action 12. A non-zero order becomes 5.
    if ((!this.inCover) && ((super.action == 2) || (super.action == 12)) && ((this.orderState == 0) || (this.orderState == 5) || (this.orderState == 1) || (super.state == 1)) && (super.level.collisionMap[super.level.tileIndex(super.posX >> 8, super.posY >> 8)] == 32))
    {
      if (this.orderState != 0) {
        this.orderState = 5;
      }
      this.inCover = true;
      this.onPathStep(super.facing);
    }
    if (super.action == 0) {
      // Movement is at fixed speed and can pass the target. Snap onto the target and clear that
      // axis's facing bits (~0xa for X, ~5 for Y).
      if (((super.velX < 0) && (super.posX < super.targetX)) || ((super.velX > 0) && (super.posX > super.targetX)))
      {
        super.velX = 0;
        super.facing &= ~0xa;
        this.onPathStep(super.facing);
        super.posX = super.targetX;
      }
      if (((super.velY < 0) && (super.posY < super.targetY)) || ((super.velY > 0) && (super.posY > super.targetY)))
      {
        super.posY = super.targetY;
        super.facing &= ~5;
        this.onPathStep(super.facing);
        super.velY = 0;
      }
      return;
    }
    if (super.action == 9) {
      super.timer -= dt;
      // setAction(9) starts the timer at 3000 ms.
      if (super.timer <= 0) {
        this.setAction(10);
        super.level.changeState(8);
      }
      return;
    }
    if (super.state == 1) {
      this.updateActive(dt);
      return;
    }
    if (super.state == 2) {
      this.updateMelee(dt);
      return;
    }
    this.updateSimple(dt);
  }

  public final void updateActive(int dt) {
    if (super.action == 4) {
      if (((super.velX < 0) && (super.posX < super.targetX)) || ((super.velX > 0) && (super.posX > super.targetX)))
      {
        super.velX = 0;
        super.posX = super.targetX;
      }
      if (((super.velY < 0) && (super.posY < super.targetY)) || ((super.velY > 0) && (super.posY > super.targetY)))
      {
        super.posY = super.targetY;
        super.velY = 0;
      }
      // Both the current position and the destination must be over 51200 (200 pixels) from the
      // order point. A unit still walking back toward that point keeps going.
      if ((super.level.rangeLimit > 0) && (this.orderState != 0) && (this.orderState != 5)
              && (chebyshevDistance(super.posX, super.posY, this.orderX, this.orderY) > 51200)
              && (chebyshevDistance(super.destX, super.destY, this.orderX, this.orderY) > 51200))
      {
        super.level.showMessageChars(super.level.resources.getTextChars(210), 2);
        this.setAction(2);
        return;
      }
      if ((this.orderState == 6) && (chebyshevDistance(super.posX, super.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      if ((this.orderState == 8) && (chebyshevDistance(super.posX, super.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      if (this.orderState == 2) {
        if ((super.level.units[this.pendingTarget] == null) || (super.level.units[this.pendingTarget].action == 10) || (super.level.units[this.pendingTarget].action == 9))
        {
          this.orderState = 0;
          super.level.dirtyFlags |= 2;
          this.setAction(2);
          super.level.showMessageChars(super.level.resources.getTextChars(191), 4);
        }
        if (this.findNearestTarget() == this.pendingTarget)
          this.setAction(11);
      }
      if (this.orderState == 11) {
        if ((super.level.units[this.pendingTarget] == null) || (super.level.units[this.pendingTarget].action == 10) || (super.level.units[this.pendingTarget].action == 9))
        {
          this.orderState = 0;
          super.level.dirtyFlags |= 2;
          this.setAction(2);
          super.level.showMessageChars(super.level.resources.getTextChars(191), 4);
        }
        if ((super.level.units[this.pendingTarget] != null) && (withinRadius(super.posX, super.posY, super.level.units[this.pendingTarget].posX, super.level.units[this.pendingTarget].posY, 4096)))
        {
          this.orderState = 0;
          this.setAction(13);
        }
      }
      // A waypoint was reached but not the destination, so stepBack is called to continue.
      if ((super.posX == super.targetX) && (super.posY == super.targetY)) {
        if ((super.posX == super.destX) && (super.posY == super.destY)) {
          if (this.orderState == 7)
            this.setAction(110);
          else
            this.setAction(2);
        } else {
          this.stepBack();
        }
      }
    }
    if ((super.action == 110) && ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7)))
    {
      if (this.targetId < 0) {
        this.orderState = 0;
        this.setAction(2);
      }
      else if (super.level.units[this.targetId].barValue <= 0) {
        super.level.showMessageChars(super.level.resources.getTextChars(193), 2);
        this.orderState = 0;
        this.setAction(2);
        super.visible = true;
        // orderState is cleared and setAction(2) runs before handleCommand. Otherwise action 2
        // would see order 6, 7 or 8 still set and re-enter 110.
        super.level.handleCommand(this.commandType, this.targetId);
      }
    }
    if (super.action == 2) {
      if (this.orderState == 11) {
        if ((super.level.units[this.pendingTarget] == null) || (super.level.units[this.pendingTarget].action == 10) || (super.level.units[this.pendingTarget].action == 9))
        {
          this.orderState = 0;
          super.level.dirtyFlags |= 2;
          this.setAction(2);
          super.level.showMessageChars(super.level.resources.getTextChars(191), 4);
        }
        if ((super.level.units[this.pendingTarget] != null) && (withinRadius(super.posX, super.posY, super.level.units[this.pendingTarget].posX, super.level.units[this.pendingTarget].posY, 4096)))
        {
          this.orderState = 0;
          this.setAction(13);
        }
      }
      if (this.inCover) {
        super.timer -= dt;
        if (super.timer < 0)
          this.setAction(14);
      }
    }
    if (super.action == 14) {
      super.timer -= dt;
      if (super.timer < 0)
        this.setAction(2);
    }
    // Attack chain: 11 runs for 300 ms, then 12 waits idleDelay (1000 ms from reset), then the
    // unit goes idle.
    if (super.action == 11) {
      super.timer -= dt;
      if (super.timer < 0)
        this.setAction(12);
    }
    if (super.action == 12) {
      super.timer -= dt;
      if (super.timer < 0) {
        this.orderState = 0;
        this.setAction(2);
      }
    }
    if (super.action == 13) {
      // Once past the first frame the captured unit is hidden and set to action 10. When the animation
      // ends it is dropped at this unit's position.
      if (super.sprite.frameIndex > 0) {
        Unit unit = super.level.units[this.pendingTarget];
        unit.action = 10;
        unit.visible = false;
        unit.sprite.play(30276, true, false);
      }
      if (!super.sprite.playing) {
        super.level.units[this.pendingTarget].posX = super.posX;
        super.level.units[this.pendingTarget].posY = super.posY;
        super.level.units[this.pendingTarget].velX = 0;
        super.level.units[this.pendingTarget].velY = 0;
        ((Unit)super.level.units[this.pendingTarget]).visible = true;
        // The inventory keeps 9 entries per stage. Stage 2 reads entries 20 and 21.
        if (super.level.inventory[super.level.stage * 9 + 2] == 1) {
          super.level.ammo += 1;
          if (super.level.ammo >= super.level.inventory[super.level.stage * 9 + 3])
          {
            super.level.hasTopBlock = true;
          }
        }
        ++super.level.bossPhase2;
        super.level.bossTargetX += 1;
        this.setAction(2);
      }
    }
    if (super.action == 6) {
      super.timer -= dt;
      this.effectTimer -= dt;
      if (this.effectTimer < 0) {
        this.effectTimer = 400;
        // nextInt() can be negative, so % 16 yields -15..15. The effect lands up to 15 pixels
        // either side of the unit.
        int tx = (super.posX >> 8) + super.level.random.nextInt() % 16;
        int ty = (super.posY >> 8) + super.level.random.nextInt() % 16;
        super.level.addSprite(132, tx, ty, ty);
      }
      if (!super.sprite.playing) {
        super.blocked = false;
        // Resume walking after the hit animation if the destination is still ahead. In mode 3 only
        // an X difference counts.
        if ((super.destX != super.posX) || ((super.destY != super.posY) && (super.level.mode != 3))) {
          this.setAction(4);
          return;
        }
        this.setAction(2);
      }
    }
  }

  /**
   * Companion logic. It follows the unit at playerIndex and joins its fights.
   */
  public final void updateMelee(int dt) {
    TroopUnit troopUnit = (TroopUnit)super.level.units[super.level.playerIndex];
    if ((this.findNearestTarget() > 0) && (super.action != 11)) {
      super.level.showMessageChars(super.level.resources.getTextChars(192), 5);
      if (((this.orderState == 3) || (this.autoAttack)) && (super.action != 12))
        this.setAction(11);
    }
    // Joins in when the player attacks (with autoAttack or assistMode) or is being hit (action 6),
    // but only without a standing order.
    if ((((troopUnit.action == 11) && ((this.autoAttack) || (super.level.assistMode))) || (troopUnit.action == 6)) && (super.action != 11) && (super.action != 12) && ((this.orderState == 0) || (this.orderState == 5)))
    {
      this.setAction(11);
    }
    if ((this.orderState == 2) && (this.savedOrder == 0) && (troopUnit.action != 11))
    {
      this.orderState = this.savedOrder;
      this.setAction(2);
    }
    if (super.action == 4) {
      if (((super.velX < 0) && (super.posX < super.targetX)) || ((super.velX > 0) && (super.posX > super.targetX)))
      {
        super.velX = 0;
        super.posX = super.targetX;
      }
      if (((super.velY < 0) && (super.posY < super.targetY)) || ((super.velY > 0) && (super.posY > super.targetY)))
      {
        super.velY = 0;
        super.posY = super.targetY;
      }
      if ((this.orderState == 6) && (chebyshevDistance(super.posX, super.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      if ((this.orderState == 8) && (chebyshevDistance(super.posX, super.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      // Stops within 6144 (24 pixels) of the player. Idle only repaths beyond 7168 (28 pixels),
      // and the 4-pixel gap keeps it from toggling.
      if ((this.orderState == 0) && (chebyshevDistance(super.posX, super.posY, troopUnit.posX, troopUnit.posY) <= 6144))
        this.setAction(2);
      if (this.orderState == 2) {
        Unit unit;
        if (((unit = super.level.units[this.pendingTarget]) == null) || (unit.action == 10) || (unit.action == 9)) {
          this.orderState = this.savedOrder;
          super.level.dirtyFlags |= 2;
          this.setAction(2);
          super.level.showMessageChars(super.level.resources.getTextChars(191), 4);
        }
        else if ((super.level.hasClearPathBetween(this, unit)) && (withinRadius(super.posX, super.posY, unit.posX, unit.posY, 42496)))
        {
          this.setAction(11);
        }
      }
      if ((this.orderState == 4) && (withinRadius(super.posX, super.posY, super.destX, super.destY, 24576))) {
        // The test reads the value before decrementing it. A value of 1 spawns sprite 13 and
        // leaves 0. A value of 0 refuses, and the -1 it leaves is put back to 0.
        if (super.level.bombsUsed-- > 0) {
          int index = super.level.addSprite(13, super.posX >> 8, super.posY >> 8, super.posY >> 8);
          super.level.units[index].moveTo(this.destX2, this.destY2);
        } else {
          super.level.bombsUsed = 0;
          super.level.showMessageChars(super.level.resources.getTextChars(211), 3);
        }
        super.level.dirtyFlags |= 2;
        super.destX = super.posX;
        super.destY = super.posY;
        this.setAction(2);
        this.orderState = this.savedOrder;
        this.savedOrder = 0;
      }
      if ((super.posX == super.targetX) && (super.posY == super.targetY)) {
        if ((super.posX == super.destX) && (super.posY == super.destY))
        {
          if ((this.orderState == 1) || (this.orderState == 3))
          {
            super.level.showMessageChars(super.level.resources.getTextChars(190), 2);
            this.orderState = 5;
          }

          if (this.orderState == 7)
            this.setAction(110);
          else
            this.setAction(2);
        }
        else {
          this.stepBack();
        }
      }
    }
    if ((super.action == 110) && ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7)) && (super.level.units[this.targetId].barValue <= 0))
    {
      super.level.showMessageChars(super.level.resources.getTextChars(193), 2);
      this.orderState = 0;
      this.setAction(2);
      super.visible = true;
      super.level.handleCommand(this.commandType, this.targetId);
    }
    if (super.action == 2) {
      if ((this.orderState == 0) && (chebyshevDistance(super.posX, super.posY, troopUnit.posX, troopUnit.posY) > 7168))
      {
        this.computePath(troopUnit.posX, troopUnit.posY);
      }
      // An order-5 hold is abandoned once the player is over 49152 (192 pixels) away.
      if ((this.orderState == 5) && (chebyshevDistance(super.posX, super.posY, troopUnit.posX, troopUnit.posY) > 49152))
      {
        super.level.showMessageChars(super.level.resources.getTextChars(193), 2);
        this.orderState = 0;
        this.computePath(troopUnit.posX, troopUnit.posY);
      }
      if (this.orderState == 2) {
        if ((super.level.units[this.pendingTarget] != null) && (super.level.units[this.pendingTarget].action != 10) && (super.level.units[this.pendingTarget].action != 9))
        {
          this.computePath(super.level.units[this.pendingTarget].posX,
                  super.level.units[this.pendingTarget].posY);
        } else {
          super.level.showMessageChars(super.level.resources.getTextChars(191), 3);
          this.orderState = this.savedOrder;
          super.level.dirtyFlags |= 2;
        }
      }
      if (this.inCover) {
        super.timer -= dt;
        if (super.timer < 0)
          this.setAction(14);
      }
    }
    if (super.action == 6) {
      super.timer -= dt;
      this.effectTimer -= dt;
      if (this.effectTimer < 0) {
        this.effectTimer = 400;
        int tx = (super.posX >> 8) + super.level.random.nextInt() % 16;
        int ty = (super.posY >> 8) + super.level.random.nextInt() % 16;
        super.level.addSprite(132, tx, ty, ty);
      }
      if (!super.sprite.playing) {
        super.blocked = false;
        if ((super.destX == super.posX) && (super.destY == super.posY)) {
          if ((this.orderState != 6) && (this.orderState != 8) && (this.orderState != 7) && (this.orderState != 0))
          {
            this.orderState = 5;
            this.savedOrder = 0;
            this.setAction(11);
          } else {
            this.setAction(2);
          }
        } else {
          this.setAction(4);
        }
      }
    }
    if (super.action == 11) {
      this.effectTimer -= dt;
      // The effect shows only when a clear path exists from the target to this unit.
      if ((this.effectTimer < 0) && (super.level.hasClearPathBetween(super.level.units[this.targetUnit], this))) {
        this.effectTimer = 400;
        int tx = (super.level.units[this.targetUnit].posX >> 8) + super.level.random.nextInt() % 16;
        int ty = (super.level.units[this.targetUnit].posY >> 8) + super.level.random.nextInt() % 16;
        super.level.addSprite(132, tx, ty, ty);
      }
      super.timer -= dt;
      if (super.timer < 0) {
        super.blocked = false;
        // A hit needs Math.abs(nextInt()) % 100 above dodgeChance. With dodgeChance 5, the results
        // 0..5 miss, about 6 in 100. Math.abs(Integer.MIN_VALUE) stays negative, so that value
        // also misses.
        if ((super.level.hasClearPathBetween(this, super.level.units[this.targetUnit])) && (Math.abs(super.level.random.nextInt()) % 100 > this.dodgeChance))
        {
          super.level.units[this.targetUnit].onTileHit(super.level.units[this.targetUnit].posX, super.level.units[this.targetUnit].posY, this.attackPower, super.state);
        }
        this.setAction(12);
      }
    }
    if (super.action == 12) {
      this.effectTimer -= dt;
      if ((this.effectTimer < 0) && (super.level.hasClearPathBetween(super.level.units[this.targetUnit], this))) {
        this.effectTimer = 400;
        int tx = (super.level.units[this.targetUnit].posX >> 8) + super.level.random.nextInt() % 16;
        int ty = (super.level.units[this.targetUnit].posY >> 8) + super.level.random.nextInt() % 16;
        super.level.addSprite(132, tx, ty, ty);
      }
      super.timer -= dt;
      if (super.timer < 0) {
        // Orders 3 and 5 keep attacking while a target is found. Once none is left, 3 resumes
        // walking and 5 reverts to savedOrder.
        if ((this.orderState != 3) && (this.orderState != 5))
        {
          if (this.orderState == 2) {
            if ((super.level.units[this.pendingTarget] != null) && (super.level.units[this.pendingTarget].action != 10) && (super.level.units[this.pendingTarget].action != 9) && (super.level.hasClearPathBetween(this, super.level.units[this.pendingTarget])) && (withinRadius(super.posX, super.posY, super.level.units[this.pendingTarget].posX, super.level.units[this.pendingTarget].posY, 42496)))
            {
              this.setAction(11);
            }
            else this.setAction(2);
          }
          else this.setAction(2);
        }
        else if (this.findNearestTarget() > 0) {
          this.setAction(11);
        }
        else if (this.orderState == 3) {
          this.setAction(4);
        }
        else {
          this.orderState = this.savedOrder;
          this.setAction(2);
        }
      }
    }
    if (super.action == 14) {
      super.timer -= dt;
      if (super.timer < 0)
        this.setAction(2);
    }
    // Mode 2, stage 2 skips the off-screen checks.
    if ((super.level.mode == 2) && (super.level.stage == 2)) {
      return;
    }
    // Position relative to the visible screen area
    int distX = super.posX - super.level.cameraX2;
    int distY = super.posY - super.level.cameraY2;
    // Off-screen relative to the camera. For orders 1, 3 and 5 the companion gives up and returns.
    // For other non-zero orders the player is halted once too far apart.
    if ((distX > GameScreen2.screenWidth << 8) || (distX < 0) || (distY > GameScreen.viewHeight << 8) || (distY < 0))
    {
      if ((this.orderState != 1) && (this.orderState != 3) && (this.orderState != 5))
      {
        if (this.orderState != 0) {
          int dx = super.posX - troopUnit.posX;
          int dy = super.posY - troopUnit.posY;
          // Subtraction binds tighter than <<, so this is (screenWidth - 16) << 8. The limit is
          // screen width less 16 pixels, in position units.
          if ((dx > GameScreen2.screenWidth - 16 << 8) || (dx < -(GameScreen2.screenWidth - 16 << 8)) || (dy > GameScreen.viewHeight - 16 << 8) || (dy < -(GameScreen.viewHeight - 16 << 8)))
          {
            troopUnit.setAction(2);
          }
        }
      }
      else {
        super.level.showMessageChars(super.level.resources.getTextChars(193), 2);
        this.orderState = 0;
        this.computePath(troopUnit.posX, troopUnit.posY);
      }
    }
  }

  /**
   * Follows the player: stops within 4096 (16 pixels), repaths beyond 6144 (24 pixels).
   */
  public final void updateSimple(int dt) {
    TroopUnit troopUnit = (TroopUnit)super.level.units[super.level.playerIndex];
    if (super.action == 4) {
      if (((super.velX < 0) && (super.posX < super.targetX)) || ((super.velX > 0) && (super.posX > super.targetX)))
      {
        super.velX = 0;
        super.posX = super.targetX;
      }
      if (((super.velY < 0) && (super.posY < super.targetY)) || ((super.velY > 0) && (super.posY > super.targetY)))
      {
        super.velY = 0;
        super.posY = super.targetY;
      }
      if ((this.orderState == 0) && (chebyshevDistance(super.posX, super.posY, troopUnit.posX, troopUnit.posY) <= 4096))
        this.setAction(2);
      if ((super.posX == super.targetX) && (super.posY == super.targetY)) {
        if ((super.posX == super.destX) && (super.posY == super.destY))
          this.setAction(2);
        else
          this.stepBack();
      }
    }
    if ((super.action == 2) && (chebyshevDistance(super.posX, super.posY, troopUnit.posX, troopUnit.posY) > 6144)) {
      this.computePath(troopUnit.posX, troopUnit.posY);
    }
    if (super.action == 6) {
      super.timer -= dt;
      this.effectTimer -= dt;
      if (this.effectTimer < 0) {
        this.effectTimer = 400;
        int tx = (super.posX >> 8) + super.level.random.nextInt() % 16;
        int ty = (super.posY >> 8) + super.level.random.nextInt() % 16;
        super.level.addSprite(132, tx, ty, ty);
      }
      if (!super.sprite.playing) {
        super.blocked = false;
        this.setAction(2);
      }
    }
  }

  public final void followVehicle(int dt)
  {
    super.level.units[super.level.playerIndex].posX = (super.posX - 1536);
    super.level.units[super.level.playerIndex].posY = (super.posY - 8192);
    // Unlike updateVehicle, posZ here is offset by a constant 512 rather than by posY.
    super.level.units[super.level.playerIndex].posZ = (512 + super.posZ + 1);

    if (super.level.units[super.level.playerIndex].hitCount <= 0)
      super.velX = 0;
  }

  public final void render(
          Graphics g,
          GameScreen2 canvas)
  {
    if (super.visible) {
      if (super.state != 39) {
        canvas.drawAnimation(30264, 0, (super.posX >> 8) - (super.level.cameraX2 >> 8), 22 + (super.posY >> 8) - (super.level.cameraY2 >> 8));
      }

      super.render(g, canvas);
      // The box is widened after super.render sets it: 2 pixels each side and 10 pixels taller.
      super.screenX -= 2;
      super.screenWidth += 4;
      super.screenHeight += 10;
      if ((super.action == 6) && (super.state == 32)) {
        super.screenY = (22 + (super.posY >> 8) - (super.level.cameraY2 >> 8) - 38);
        super.screenHeight = 38;

        g
                .setColor(-10066330);
        g.fillRect((super.posX >> 8) - (super.level.cameraX2 >> 8) - 7, 22 + (super.posY >> 8) - (super.level.cameraY2 >> 8) - 38, 14, 4);

        g
                .setColor(-16711936);
        // The bar is 14 pixels wide at hitCount 60, the starting value for type 32. At 30 it is 7
        // pixels.
        g.fillRect((super.posX >> 8) - (super.level.cameraX2 >> 8) - 7, 22 + (super.posY >> 8) - (super.level.cameraY2 >> 8) - 38, super.hitCount * 14 / 60, 4);

        g
                .setColor(-1);
        g.drawRect((super.posX >> 8) - (super.level.cameraX2 >> 8) - 7, 22 + (super.posY >> 8) - (super.level.cameraY2 >> 8) - 38, 14, 4);
      }
    }
  }

  public final void moveToUnit(int unitId)
  {
    this.orderState = 2;
    this.pendingTarget = unitId;
    this.computePath(super.level.units[unitId].posX, super.level.units[unitId].posY);
  }

  /**
   * Throws at once if within 24576 (96 pixels). Otherwise it paths there and keeps the point in
   * destX2/destY2 for the throw on arrival. An order of 5 is kept in savedOrder.
   */
  public final void moveTo2(int x, int y) {
    if (this.orderState == 5)
      this.savedOrder = 5;
    else {
      this.savedOrder = 0;
    }
    this.orderState = 4;
    if (withinRadius(super.posX, super.posY, x, y, 24576)) {
      // Same post-decrement rule as in updateMelee: only a positive count spawns the sprite, and a
      // failed try is clamped back to 0.
      if (super.level.bombsUsed-- > 0) {
        int index = super.level.addSprite(13, super.posX >> 8, super.posY >> 8, super.posY >> 8);
        super.level.units[index].moveTo(x, y);
      }
      else {
        super.level.bombsUsed = 0;
        super.level.showMessageChars(super.level.resources.getTextChars(211), 3);
      }
      super.level.dirtyFlags |= 2;
      super.destX = super.posX;
      super.destY = super.posY;
      this.setAction(2);
      this.orderState = this.savedOrder;
      this.savedOrder = 0;
      return;
    }
    this.computePath(x, y);
    this.destX2 = x;
    this.destY2 = y;
  }

  // Index of the closest visible enemy in range, or -1
  private int findNearestTarget()
  {
    int closest = -1;
    int maxDist = 42496;
    // Indices 0 and 1 are never considered.
    for (int i = 2; i < super.level.units.length; i++) {
      Unit unit;
      // Candidates must be under 42496 by X+Y distance. The closest among them is then chosen by
      // chebyshevDistance.
      if (((unit = super.level.units[i]) != null)
              && ((unit.state == 3) || (unit.state == 24) || (unit.state == 4) || ((unit.state == 6) && (unit.action != 2)) || (unit.state == 25))
              && (unit.action != 10) && (unit.action != 9) && (super.level.hasClearPathBetween(this, unit))
              && (maxDist > Math.abs(super.posX - unit.posX) + Math.abs(super.posY - unit.posY))) {
        // A later unit replaces the current pick only when strictly closer, so ties keep the lower
        // index.
        if (closest == -1) {
          closest = i;
        } else if (chebyshevDistance(unit.posX, unit.posY, super.posX, super.posY) < chebyshevDistance(
                super.level.units[closest].posX, super.level.units[closest].posY, super.posX, super.posY))
        {
          closest = i;
        }
      }
    }

    return closest;
  }

  public final void onTileHit(int x, int y, int damage, int type)
  {
    // Any hit cancels work orders 6, 7 and 8.
    if ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7))
    {
      this.orderState = 0;
    }
    // While blocked, only hit types 20, 34, 13 and 129 get through.
    if ((super.blocked) && (type != 20) && (type != 34) && (type != 13) && (type != 129))
      return;
    if ((super.action == 9) || (super.action == 10)) {
      return;
    }
    // Releases a captured unit so it is not left hidden and frozen.
    if (super.action == 13) {
      super.level.units[this.pendingTarget].posX = super.posX;
      super.level.units[this.pendingTarget].posY = super.posY;
      super.level.units[this.pendingTarget].velX = 0;
      super.level.units[this.pendingTarget].velY = 0;
      ((Unit)super.level.units[this.pendingTarget]).visible = true;
      super.level.bossTargetX += 1;
    }
    this.faceToward(x, y);
    super.level.dirtyFlags |= 3;
    // With GameScreen2.reset set, no damage is taken, but the reaction still plays.
    if (!GameScreen2.reset)
    {
      if (this.inCover)
      {
        // Damage is doubled in cover and multiplied by 5 out of it. With attackPower 3 that is 6
        // or 15, so 120 hitCount lasts 8 uncovered hits.
        super.hitCount -= damage * 2;
        if (type == 25)
        {
          this.carried += damage * 2;
        }
      } else {
        super.hitCount -= damage * 5;
        if (type == 25)
        {
          this.carried += damage * 5;
        }
      }
      if (this.targetId >= 0)
      {
        if ((super.level.units[this.targetId].action != 10) && ((super.level.units[this.targetId].state == 16) || (super.level.units[this.targetId].state == 26) || (super.level.units[this.targetId].state == 42) || (super.level.units[this.targetId].state == 43) || (super.level.units[this.targetId].state == 44)))
        {
          ((Unit)super.level.units[this.targetId]).sprite.play(20262, true, false);
        }

        // Interrupted work marks the target's bar as -1.
        super.level.units[this.targetId].barValue = -1;
        super.level.units[this.targetId].barMax = -1;
        this.targetId = -1;
      }
    }
    if (super.hitCount <= 0) {
      this.setAction(9);
      super.hitCount = 0;
    } else if (((super.state != 32) || (super.action != 100)) && (this.orderState != 4)) {
      this.setAction(6);
    }
    if (super.state == 1) {
      GameScreen2.vibrate2();
      return;
    }
    super.level.showMessageChars(super.level.resources.getTextChars(194), 1);
  }

  public final void onPathStep(int direction)
  {
    super.facing = direction;
    // The default frame is the sprite's current sequence << 1. Any state, action and
    // direction not matched below keeps the current animation.
    int frame = super.sprite.sequence << 1;
    if (super.action == 10)
      return;
    if (super.state == 32) {
      if (this.inCover) {
        frame = 17436;
      }
      else if (super.action == 100) {
        frame = 17346;
      }
      else if (super.action == 2) {
        frame = 17526;
      }
      else if (direction == 1) {
        frame = 17860;
      }
      else if (direction == 2) {
        frame = 17682;
      }
      else if (direction == 4) {
        frame = 18250;
      }
      else if (direction == 8) {
        frame = 18784;
      }
      else if (direction == 3) {
        frame = 17990;
      }
      else if (direction == 6) {
        frame = 18428;
      }
      else if (direction == 12) {
        frame = 18606;
      }
      else if (direction == 9)
        frame = 18120;
    }
    else if (super.state == 1) {
      if (this.inCover) {
        if ((super.action != 11) && (super.action != 14)) {
          if (direction == 1)
            frame = 26124;
          else if (direction == 2)
            frame = 26106;
          else if (direction == 4)
            frame = 26178;
          else if (direction == 8)
            frame = 26232;
          else if (direction == 3)
            frame = 26142;
          else if (direction == 6)
            frame = 26196;
          else if (direction == 12)
            frame = 26214;
          else if (direction == 9)
            frame = 26160;
        }
        else
        {
          if (direction == 1)
            frame = 25616;
          else if (direction == 2)
            frame = 25546;
          else if (direction == 4)
            frame = 25826;
          else if (direction == 8)
            frame = 26036;
          else if (direction == 3)
            frame = 25686;
          else if (direction == 6)
            frame = 25896;
          else if (direction == 12)
            frame = 25966;
          else if (direction == 9) {
            frame = 25756;
          }
        }

      }
      else if (super.action == 2) {
        if (direction == 1)
          frame = 25420;
        else if (direction == 2)
          frame = 25402;
        else if (direction == 4)
          frame = 25474;
        else if (direction == 8)
          frame = 25528;
        else if (direction == 3)
          frame = 25438;
        else if (direction == 6)
          frame = 25492;
        else if (direction == 12)
          frame = 25510;
        else if (direction == 9)
          frame = 25456;
      }
      else if (super.action == 4) {
        if (direction == 1)
          frame = 26380;
        else if (direction == 2)
          frame = 26250;
        else if (direction == 4)
          frame = 26770;
        else if (direction == 8)
          frame = 27160;
        else if (direction == 3)
          frame = 26510;
        else if (direction == 6)
          frame = 26900;
        else if (direction == 12)
          frame = 27030;
        else if (direction == 9)
          frame = 26640;
      }
      else if (super.action == 6) {
        if (direction == 1)
          frame = 24492;
        else if (direction == 2)
          frame = 24362;
        else if (direction == 4)
          frame = 24882;
        else if (direction == 8)
          frame = 25272;
        else if (direction == 3)
          frame = 24622;
        else if (direction == 6)
          frame = 25012;
        else if (direction == 12)
          frame = 25142;
        else if (direction == 9)
          frame = 24752;
      }
      else if (super.action == 11) {
        if (direction == 1)
          frame = 25616;
        else if (direction == 2)
          frame = 25546;
        else if (direction == 4)
          frame = 25826;
        else if (direction == 8)
          frame = 26036;
        else if (direction == 3)
          frame = 25686;
        else if (direction == 6)
          frame = 25896;
        else if (direction == 12)
          frame = 25966;
        else if (direction == 9)
          frame = 25756;
      }
    }
    else if (super.state == 2) {
      if (this.inCover) {
        if ((super.action != 11) && (super.action != 14)) {
          if (direction == 1)
            frame = 29086;
          else if (direction == 2)
            frame = 29068;
          else if (direction == 4)
            frame = 29140;
          else if (direction == 8)
            frame = 29194;
          else if (direction == 3)
            frame = 29104;
          else if (direction == 6)
            frame = 29158;
          else if (direction == 12)
            frame = 29176;
          else if (direction == 9)
            frame = 29122;
        }
        else
        {
          if (direction == 1)
            frame = 28578;
          else if (direction == 2)
            frame = 28508;
          else if (direction == 4)
            frame = 28788;
          else if (direction == 8)
            frame = 28998;
          else if (direction == 3)
            frame = 28648;
          else if (direction == 6)
            frame = 28858;
          else if (direction == 12)
            frame = 28928;
          else if (direction == 9) {
            frame = 28718;
          }
        }

      }
      else if (super.action == 2) {
        if (direction == 1)
          frame = 28382;
        else if (direction == 2)
          frame = 28364;
        else if (direction == 4)
          frame = 28436;
        else if (direction == 8)
          frame = 28490;
        else if (direction == 3)
          frame = 28400;
        else if (direction == 6)
          frame = 28454;
        else if (direction == 12)
          frame = 28472;
        else if (direction == 9)
          frame = 28418;
      }
      else if (super.action == 4) {
        if (direction == 1)
          frame = 29342;
        else if (direction == 2)
          frame = 29212;
        else if (direction == 4)
          frame = 29732;
        else if (direction == 8)
          frame = 30122;
        else if (direction == 3)
          frame = 29472;
        else if (direction == 6)
          frame = 29862;
        else if (direction == 12)
          frame = 29992;
        else if (direction == 9)
          frame = 29602;
      }
      else if (super.action == 6) {
        if (direction == 1)
          frame = 27454;
        else if (direction == 2)
          frame = 27324;
        else if (direction == 4)
          frame = 27844;
        else if (direction == 8)
          frame = 28234;
        else if (direction == 3)
          frame = 27584;
        else if (direction == 6)
          frame = 27974;
        else if (direction == 12)
          frame = 28104;
        else if (direction == 9)
          frame = 27714;
      }
      else if ((super.action == 11) || (super.action == 14)) {
        if (direction == 1)
          frame = 28578;
        else if (direction == 2)
          frame = 28508;
        else if (direction == 4)
          frame = 28788;
        else if (direction == 8)
          frame = 28998;
        else if (direction == 3)
          frame = 28648;
        else if (direction == 6)
          frame = 28858;
        else if (direction == 12)
          frame = 28928;
        else if (direction == 9)
          frame = 28718;
      }
    }
    // Blocks later in this method override earlier ones. The order of precedence is action 9, then
    // road frames, then state 39, then action 110 with a live target.
    if (super.action == 9)
    {
      if (this.docked)
        frame = 23274;
      else if (direction == 1)
        frame = 23410;
      else if (direction == 2)
        frame = 23274;
      else if (direction == 4)
        frame = 23818;
      else if (direction == 8)
        frame = 24226;
      else if (direction == 3)
        frame = 23546;
      else if (direction == 6)
        frame = 23954;
      else if (direction == 12)
        frame = 24090;
      else if (direction == 9) {
        frame = 23682;
      }
    }
    if ((this.onRoad) && (super.action != 11)) {
      if (super.action == 4) {
        if (direction == 1)
          frame = 32316;
        else if (direction == 2)
          frame = 32186;
        else if (direction == 4)
          frame = 32706;
        else if (direction == 8)
          frame = 33096;
        else if (direction == 3)
          frame = 32446;
        else if (direction == 6)
          frame = 32836;
        else if (direction == 12)
          frame = 32966;
        else if (direction == 9) {
          frame = 32576;
        }
      }
      if (super.action == 2) {
        if (direction == 1)
          frame = 32060;
        else if (direction == 2)
          frame = 32042;
        else if (direction == 4)
          frame = 32114;
        else if (direction == 8)
          frame = 32168;
        else if (direction == 3)
          frame = 32078;
        else if (direction == 6)
          frame = 32132;
        else if (direction == 12)
          frame = 32150;
        else if (direction == 9) {
          frame = 32096;
        }
      }
      if (super.state == 32) {
        if (super.action == 4) {
          if (direction == 1)
            frame = 30436;
          else if (direction == 2)
            frame = 30306;
          else if (direction == 4)
            frame = 30826;
          else if (direction == 8)
            frame = 31216;
          else if (direction == 3)
            frame = 30566;
          else if (direction == 6)
            frame = 30956;
          else if (direction == 12)
            frame = 31086;
          else if (direction == 9) {
            frame = 30696;
          }
        }
        if (super.action == 2) {
          frame = 30288;
        }
      }
    }
    if (super.state == 39) {
      frame = 34592;
    }

    // Overrides everything while working on a target with barValue above 0.
    if ((this.targetId >= 0) && (super.level.units[this.targetId].barValue > 0) && (super.action == 110))
    {
      if (super.state == 1)
        frame = 23240;
      else {
        frame = 27290;
      }
    }

    if (super.action == 11) {
      super.sprite.play(frame, false, true);
      return;
    }
    if (super.action == 9) {
      super.sprite.play(frame, false, false);
      return;
    }
    if (super.action == 6) {
      super.sprite.play(frame, true, false);
      return;
    }
    // Action 13 keeps the directional animation that setAction(13) already chose. Setting a frame
    // here would replace it.
    if (super.action == 13) {
      return;
    }
    super.sprite.play(frame, false, true);
  }
}
