/*
 * Runs one friendly unit as a state machine of numbered actions, with every change of action going
 * through setAction. setAction applies the change's side effects, then calls setFacing to pick and
 * play an animation frame, and finally marks level.dirtyFlags. updateLogic runs once per tick: it
 * checks the tile under the unit, updates the road and cover flags, and then hands off to
 * updatePlayer, updatePartner or updateSimple according to state. Those methods count timers down
 * and request the next action. moveToUnit and throwAt set orderState and a path. onHit applies
 * damage and starts action 6 or 9. reset must run first, because it allocates the path buffers and
 * sets the starting action and stats.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A unit whose behaviour is picked by state. State 1 uses updatePlayer, state 2 updatePartner, state
 * 39 rides as a vehicle, and the rest use updateSimple. Positions carry 8 fractional bits, so >> 8
 * gives pixels: 8192 is 32 pixels.
 */
public final class TroopUnit extends Unit
{
  /**
   * Index into level.units of the unit whose barValue this unit fills for orders 6, 7 and 8. -1
   * means none. onHit resets that unit's bar to -1 and clears this field.
   */
  public int targetId;
  /**
   * Order point in fixed-point units. The update methods start action 110 when the unit comes
   * within 2048 of it (8 pixels). Both coordinates are reset to -1 when the order is dropped for
   * being too far.
   */
  public int orderX;
  public int orderY;
  /**
   * Total damage taken from hits of type 25, scaled like hitCount. It grows by damage×2 in cover
   * and by damage×5 elsewhere.
   */
  public int carried;
  /**
   * Damage that updatePartner passes to the target's onHit when a shot lands. reset sets it to 3.
   */
  public int attackPower;
  /**
   * Length of action 12, the pause after a shot. It is loaded into timer when action 12 starts
   * (1000 after reset).
   */
  public int idleDelay;
  /**
   * Percent threshold for a miss. A shot lands only when abs(random)%100 is greater than this
   * value, so 5 lets rolls 6..99 hit, which is 94 rolls out of 100.
   */
  public int dodgeChance;
  /**
   * Picks the bar size that action 110 gives the target under order 6. When the bar empties, it is
   * passed to level.handleCommand.
   */
  public int commandType;
  /**
   * 0 means no order. moveToUnit sets 2 and throwAt sets 4. With 6, 7 or 8 set, going idle turns
   * into action 110.
   */
  public int orderState;
  /**
   * Order to return to after a temporary order 2 or 4. throwAt keeps 5 here and stores 0 for any
   * other order.
   */
  public int savedOrder;
  /**
   * While true, a request for action 4 becomes action 2 and the tile checks in updateLogic are
   * skipped. The vehicle code reads the player's copy of this flag.
   */
  public boolean docked;
  /**
   * Point a deferred throw aims at. throwAt stores it and updatePartner reads it when the partner
   * arrives.
   */
  public int throwX;
  public int throwY;
  /**
   * True while the tile under the unit has collision value 4. It switches setFacing to the road
   * animations, except during action 11.
   */
  public boolean onRoad;
  /**
   * True while the tile under the unit has collision value 32. Hits then cost damage×2 instead of
   * damage×5, and idle units move on to action 14 once their timer runs out.
   */
  public boolean inCover;
  /**
   * When set, the partner starts firing on its own whenever it sees an enemy, and also joins in
   * whenever the player fires.
   */
  public boolean autoAttack;
  /**
   * Spacing for the effect sprites spawned during actions 6, 11 and 12. It is reloaded with 400
   * each time a sprite is added.
   */
  public int effectTimer;
  /**
   * Unit chosen for actions 11, 12 and 14, or -1. It is picked by findNearestTarget, or taken from
   * pendingTarget under order 2.
   */
  public int targetUnit;
  /**
   * Unit named by moveToUnit. Orders 2 and 11 and action 13 use it as the unit to chase or
   * capture.
   */
  public int pendingTarget;

  public TroopUnit(GameScreen gameState) { super(gameState); }

  /**
   * Type 39 returns early with only speed, hit count and action 4 set, so it gets no path buffers,
   * hit box or order fields. Every other type gets its search grids, default stats and an idle
   * action.
   */
  public final void reset(int type, int x, int y, int z) {
    super.reset(type, x, y, z);
    this.state = type;
    if (type == 39) {
      this.moveSpeed = 10;
      this.hitCount = 120;
      this.action = 4;
      return;
    }
    // 289 is 17×17, so the open and closed lists can each hold every cell of the 17×17 search
    // grids.
    this.openList = new int[289];
    this.openCount = 0;
    this.closedList = new int[289];
    this.closedCount = 0;
    this.parentGrid = new int[17][17];
    this.costGrid = new int[17][17];
    this.totalCostGrid = new int[17][17];
    this.heuristicGrid = new int[17][17];
    this.pathTiles = new int[72];
    this.pathLength = 0;
    // Tile bits this unit may stand on. A tile is refused when it has any bit outside 117, or bit
    // 0x40, or bit 0x10. Worked through, that leaves bits 0x01, 0x04 and 0x20, so road tiles (4)
    // and cover tiles (32) pass and 0x10 or 0x40 tiles do not.
    this.passMask = 117;
    this.setAction(2);
    // Hit box 18 wide and 32 tall, reaching up from the position and centred on it in x.
    this.setHitBox(-9, -32, 18, 32);
    this.attackPower = 3;
    this.idleDelay = 1000;
    this.dodgeChance = 5;
    this.carried = 0;
    this.targetId = -1;
    this.orderX = -1;
    this.orderY = -1;
    this.docked = false;
    // Type 32 moves more slowly and has 60 hit points. render draws that type's health bar as a
    // fraction of 60.
    if (type == 32) {
      this.moveSpeed = 9;
      this.hitCount = 60;
    } else {
      this.moveSpeed = 13;
      this.hitCount = 120;
    }
    this.orderState = 0;
    this.savedOrder = 0;
    this.targetUnit = -1;
    this.pendingTarget = -1;
    // onRoad is read from the starting tile so that setFacing(4) below picks the road or plain
    // animation set.
    this.onRoad = this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)] == 4;
    this.setFacing(4);
  }

  /**
   * Central switch for actions. It applies the side effects of the new action and may redirect to
   * another action by calling itself. The plain paths end with setFacing and a dirty flag. A
   * branch that redirects returns at once, because the nested call has already done both.
   */
  public final void setAction(int action) {
    // Asking for 110 again while already in 110 is ignored, so the bar setup and messages do not
    // run a second time.
    if ((this.action == action) && (this.action == 110)) {
      return;
    }
    // State 39 bypasses everything below. updateVehicle accepts only action 4.
    if (this.state == 39) {
      this.updateVehicle(action);
      return;
    }
    // Once action is 10, or 9 for anything but the step to 10, every later request is ignored
    // here. The whole rest of the method, including the closing setFacing and dirtyFlags update,
    // is skipped for it.
    if ((this.action == 10) || ((this.action == 9) && (action != 10))) {
      return;
    }
    // Every accepted change makes the unit visible and unblocks it. Actions 11 and 13 set blocked
    // again, so onHit ignores most hits while they run.
    this.visible = true;
    this.blocked = false;
    this.action = action;
    if ((this.docked) && (this.action == 4)) {
      this.action = 2;
    }
    // The target tile is tested with the same mask as updateLogic. If it is refused, target and
    // destination collapse onto the current position and the unit goes idle instead of walking.
    if ((action == 4) && (!this.docked)) {
      byte tile = this.level.collisionMap[this.level.tileIndex(this.targetX >> 8, this.targetY >> 8)];
      if ((tile & (~this.passMask | 0x40 | 0x10)) != 0) {
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.destX = this.posX;
        this.destY = this.posY;
        this.setAction(2);
        return;
      }
      this.inCover = false;
      // Facing bits: 1 when y decreases, 2 when x increases, 4 when y increases, 8 when x
      // decreases. Diagonals are sums, such as 6 for +x and +y. Each moving axis gets the full
      // moveSpeed. For example, a target to the lower right with speed 13 gives velX = 13, velY =
      // 13 and facing 6.
      this.facing = 0;
      if (this.posX < this.targetX) {
        this.velX = this.moveSpeed;
        this.facing |= 2;
      }
      else if (this.posX > this.targetX) {
        this.velX = (-this.moveSpeed);
        this.facing |= 8;
      } else {
        this.velX = 0;
      }
      if (this.posY < this.targetY) {
        this.velY = this.moveSpeed;
        this.facing |= 4;
      }
      else if (this.posY > this.targetY) {
        this.velY = (-this.moveSpeed);
        this.facing |= 1;
      } else {
        this.velY = 0;
      }
    } else if (action == 9) {
      this.inCover = false;
      this.onRoad = false;
      this.level.escortIndex = -1;
      this.posZ = -100;
      this.level.centerCamera();
      this.level.resources.playMusic(8);
      this.level.needsRedraw = true;
      GameScreen2.vibrate();
      this.velX = 0;
      this.velY = 0;
      this.timer = 3000;
    } else if (action == 6) {
      if (this.state == 1)
        this.level.resetLeftFlash = true;
      else if (this.state == 2) {
        this.level.resetRightFlash = true;
      }
      this.velX = 0;
      this.velY = 0;
      this.timer = 200;
    } else if (action == 2) {
      // Idle with an order of 6, 7 or 8 means the order point has been reached, so the unit starts
      // working on it instead of standing still.
      if ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7))
      {
        this.setAction(110);
        return;
      }
      // Orders 1 and 3 end in holding (5) once idle, after showing a message.
      if ((this.orderState == 1) || (this.orderState == 3)) {
        this.level.showMessageChars(this.level.resources.getTextChars(190), 2);
        this.orderState = 5;
      }
      // In cover, the idle timer is 700. When it runs out, updatePlayer or updatePartner moves on
      // to action 14.
      if (this.inCover) {
        this.timer = 700;
      }
      this.velX = 0;
      this.velY = 0;
    } else if (action == 110) {
      // A target whose bar is already above zero is being worked on. The order is cancelled and
      // the unit goes idle. orderState is cleared first, so the setAction(2) call does not
      // redirect back into 110.
      if ((this.targetId > 0) && (this.level.units[this.targetId].barValue > 0)) {
        this.level.showMessageChars(this.level.resources.getTextChars(221), 2);
        this.targetId = -1;
        this.orderState = 0;
        this.setAction(2);
        return;
      }
      if ((this.orderState == 6) || (this.orderState == 7))
      {
        // Orders 6 and 7 must be started within chebyshevDistance 8192 of the order point (32
        // pixels). Otherwise the point is cleared and the unit falls back to holding.
        if (chebyshevDistance(this.posX, this.posY, this.orderX, this.orderY) > 8192)
        {
          this.orderX = -1;
          this.orderY = -1;
          this.level.showMessageChars(this.level.resources.getTextChars(206), 2);
          this.orderState = 5;
          this.setAction(2);
          return;
        } else {
          if (this.orderState == 6) {
            this.level.resources.playMusic(5);
            // Order 6 sizes the target's bar by commandType: 110 and 210 give 1500, 130 gives
            // 3000, 140 gives 800, 160 gives 500 and 170 gives 4000. Any other value leaves the
            // bar untouched.
            if ((this.commandType == 110) || (this.commandType == 210)) {
              this.level.units[this.targetId].barValue = 1500;
              this.level.units[this.targetId].barMax = 1500;
              this.level.showMessageChars(this.level.resources.getTextChars(197), 2);
            }
            else if (this.commandType == 130) {
              // A target with a linked unit (targetUnitIndex >= 0) cancels the order.
              if (this.level.units[this.targetId].targetUnitIndex >= 0) {
                this.orderState = 0;
                this.setAction(2);
                return;
              }
              this.level.units[this.targetId].barValue = 3000;
              this.level.units[this.targetId].barMax = 3000;
              this.level.showMessageChars(this.level.resources.getTextChars(201), 2);
            }
            else if (this.commandType == 140) {
              if (this.level.units[this.targetId].targetUnitIndex >= 0) {
                this.orderState = 0;
                this.setAction(2);
                return;
              }
              this.level.units[this.targetId].barValue = 800;
              this.level.units[this.targetId].barMax = 800;
              this.level.showMessageChars(this.level.resources.getTextChars(202), 2);
            }
            else if (this.commandType == 160) {
              this.level.units[this.targetId].barValue = 500;
              this.level.units[this.targetId].barMax = 500;
              this.level.showMessageChars(this.level.resources.getTextChars(203), 2);
            }
            else if (this.commandType == 170) {
              this.level.units[this.targetId].barValue = 4000;
              this.level.units[this.targetId].barMax = 4000;
              this.level.showMessageChars(this.level.resources.getTextChars(204), 2);
            }
          }
          else {
            // Order 7 gives a 1000 bar and hides this unit. updatePlayer makes it visible again
            // when the bar is used up.
            this.level.units[this.targetId].barValue = 1000;
            this.level.units[this.targetId].barMax = 1000;
            this.level.showMessageChars(this.level.resources.getTextChars(205), 2);
            this.level.resources.playMusic(22);
            this.level.units[this.targetId].sprite.play(20274, true, false);
            this.visible = false;
          }
        }
      }
      // Order 8 uses the same 32-pixel distance check and then sets a 4000 bar.
      if (this.orderState == 8) {
        if (chebyshevDistance(this.posX, this.posY, this.orderX, this.orderY) > 8192)
        {
          this.orderX = -1;
          this.orderY = -1;
          this.level.showMessageChars(this.level.resources.getTextChars(206), 2);
          this.orderState = 5;
          this.setAction(2);
          return;
        } else {
          this.level.resources.playMusic(5);
          if (this.level.missionIndex == 2) {
            this.level.units[this.targetId].barValue = 4000;
            this.level.units[this.targetId].barMax = 4000;
          } else {
            this.level.units[this.targetId].barValue = 4000;
            this.level.units[this.targetId].barMax = 4000;
          }
          this.level.showMessageChars(this.level.resources.getTextChars(198), 2);
        }
      }
      if (this.inCover) {
        this.timer = 700;
      }
      this.velX = 0;
      this.velY = 0;
    } else if (action == 11) {
      this.onRoad = false;
      this.inCover = false;
      this.blocked = true;
      this.velX = 0;
      this.velY = 0;
      this.timer = 300;
      if (this.orderState == 2)
      {
        Unit unit = this.level.units[this.pendingTarget];
        if ((this.level.hasClearPathBetween(this, unit)) && (withinRadius(this.posX, this.posY, unit.posX, unit.posY, 42496)))
        {
          this.level.resources.playMusic(19);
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
          this.level.resources.playMusic(19);
          Unit unit = this.level.units[this.targetUnit];
          this.faceToward(unit.posX, unit.posY);
        }
      }
    } else if (action == 12) {
      this.onRoad = false;
      this.blocked = false;
      this.timer = this.idleDelay;
    } else if (action == 13) {
      this.onRoad = true;
      this.blocked = true;
      this.velX = 0;
      this.velY = 0;
      if (this.pendingTarget < 0) {
        this.setAction(2);
      } else if (Math.abs(this.level.units[this.pendingTarget].posX - this.posX) > Math.abs(this.level.units[this.pendingTarget].posY - this.posY))
      {
        if (this.level.units[this.pendingTarget].posX < this.posX)
          this.sprite.play(31880, true, false);
        else
          this.sprite.play(31346, true, false);
      }
      else if (this.level.units[this.pendingTarget].posY < this.posY)
        this.sprite.play(31524, true, false);
      else if (this.level.units[this.pendingTarget].posY > this.posY)
        this.sprite.play(31702, true, false);
      else
        this.sprite.play(31346, true, false);
    }
    else if (action == 0) {
      this.velX = 0;
      this.velY = 0;
    }
    else if (action == 14) {
      this.targetUnit = this.findNearestTarget();
      if ((this.targetUnit >= 0) && (this.level.units[this.targetUnit].state != 29))
      {
        this.level.showMessageChars(this.level.resources.getTextChars(207), 2);
        ((Soldier)this.level.units[this.targetUnit]).order(this.posX, this.posY, this.state);
        this.timer = 500;
        this.faceToward(this.level.units[this.targetUnit].posX, this.level.units[this.targetUnit].posY);
      }
      else {
        this.setAction(2);
      }
    }
    // Refreshes the animation for the new action. Then the unit sets dirty bit 1 for state 1, or
    // bit 2 for any other state.
    this.setFacing(this.facing);
    if (this.state == 1)
      this.level.dirtyFlags |= 1;
    else
      this.level.dirtyFlags |= 2;
  }

  /**
   * Vehicle handling. While the player is docked, the player is pinned 1536 left and 8192 above
   * the vehicle (6 and 32 pixels). The vehicle accepts only action 4, which moves it along +x at
   * moveSpeed. Other requests are dropped.
   */
  public final void updateVehicle(int action)
  {
    if (((TroopUnit)this.level.units[this.level.playerIndex]).docked) {
      this.level.units[this.level.playerIndex].posX = (this.posX - 1536);
      this.level.units[this.level.playerIndex].posY = (this.posY - 8192);
      this.level.units[this.level.playerIndex].posZ = (this.posY + this.posZ + 1);
    }
    if (action == 4) {
      this.action = action;
      this.velX = this.moveSpeed;
    }
  }

  /**
   * Tile checks come first. A refused tile undoes this tick's step by subtracting velocity×dt,
   * stops the unit there and shows a message. Under order 11 the unit must stay on tiles with bit
   * 4. For example, stepping onto tile value 0 under order 11 backs the step out and cancels the
   * move.
   */
  public final void updateLogic(int dt)
  {
    if ((this.state != 39) && (!this.docked)) {
      byte tile = this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)];
      if ((tile & (~this.passMask | 0x40 | 0x10)) != 0) {
        this.posX -= this.velX * dt;
        this.posY -= this.velY * dt;
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.destX = this.posX;
        this.destY = this.posY;
        this.setAction(2);
        this.level.showMessageChars(this.level.resources.getTextChars(208), 2);
        return;
      }
      if ((this.orderState == 11) && ((tile & 0x4) == 0)) {
        this.posX -= this.velX * dt;
        this.posY -= this.velY * dt;
        this.destX = this.posX;
        this.destY = this.posY;
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.level.showMessageChars(this.level.resources.getTextChars(209), 2);
        this.setAction(2);
        return;
      }
    }
    if (this.state == 39) {
      this.followVehicle(dt);
      return;
    }
    // While dying (9 or 10) and not docked, posZ is forced to -25600 on every tick, which replaces
    // the -100 set when action 9 began.
    if (((this.action == 9) || (this.action == 10)) && (!this.docked)) {
      this.posZ = -25600;
    }
    // Leaving a road tile clears onRoad. The frame is refreshed and dirty bit 16 is raised.
    if ((this.onRoad) && (this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)] != 4)) {
      this.onRoad = false;
      this.setFacing(this.facing);
      this.level.dirtyFlags |= 16;
    }
    // Entering a road tile sets onRoad, except during actions 11 and 12, so the shooting animation
    // is not replaced.
    if ((!this.onRoad) && (this.action != 11) && (this.action != 12) && (this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)] == 4))
    {
      this.onRoad = true;
      this.setFacing(this.facing);
      this.level.dirtyFlags |= 16;
    }
    // Leaving a cover tile drops cover and clears any order.
    if ((this.inCover) && (this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)] != 32))
    {
      this.inCover = false;
      this.orderState = 0;
      this.setFacing(this.facing);
    }
    // Cover is taken only while idle or pausing. For partners the order must also be 0, 1 or 5.
    // Any nonzero order becomes holding (5).
    if ((!this.inCover) && ((this.action == 2) || (this.action == 12)) && ((this.orderState == 0) || (this.orderState == 5) || (this.orderState == 1) || (this.state == 1)) && (this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)] == 32))
    {
      if (this.orderState != 0) {
        this.orderState = 5;
      }
      this.inCover = true;
      this.setFacing(this.facing);
    }
    // Action 0 only stops each axis when it overshoots, snaps that axis onto the target, and
    // clears its facing bits (~0xa drops bits 2 and 8, ~5 drops bits 1 and 4). The per-state
    // update is skipped.
    if (this.action == 0) {
      if (((this.velX < 0) && (this.posX < this.targetX)) || ((this.velX > 0) && (this.posX > this.targetX)))
      {
        this.velX = 0;
        this.facing &= ~0xa;
        this.setFacing(this.facing);
        this.posX = this.targetX;
      }
      if (((this.velY < 0) && (this.posY < this.targetY)) || ((this.velY > 0) && (this.posY > this.targetY)))
      {
        this.posY = this.targetY;
        this.facing &= ~5;
        this.setFacing(this.facing);
        this.velY = 0;
      }
      return;
    }
    // Defeat countdown, as set up by setAction(9). The per-state update never runs during it.
    if (this.action == 9) {
      this.timer -= dt;
      if (this.timer <= 0) {
        this.setAction(10);
        this.level.changeState(8);
      }
      return;
    }
    if (this.state == 1) {
      this.updatePlayer(dt);
      return;
    }
    if (this.state == 2) {
      this.updatePartner(dt);
      return;
    }
    this.updateSimple(dt);
  }

  /**
   * Per-tick logic for state 1. It checks arrival, orders and timed actions in a fixed order. Each
   * check reads the action as the previous check left it.
   */
  public final void updatePlayer(int dt) {
    if (this.action == 4) {
      // Overshoot on an axis snaps that axis to the waypoint, so the exact equality test further
      // down can succeed.
      if (((this.velX < 0) && (this.posX < this.targetX)) || ((this.velX > 0) && (this.posX > this.targetX)))
      {
        this.velX = 0;
        this.posX = this.targetX;
      }
      if (((this.velY < 0) && (this.posY < this.targetY)) || ((this.velY > 0) && (this.posY > this.targetY)))
      {
        this.posY = this.targetY;
        this.velY = 0;
      }
      // With level.rangeLimit above zero, an active order is dropped when both the current
      // position and the path's end are more than 51200 (200 pixels) from the order point.
      if ((this.level.rangeLimit > 0) && (this.orderState != 0) && (this.orderState != 5)
              && (chebyshevDistance(this.posX, this.posY, this.orderX, this.orderY) > 51200)
              && (chebyshevDistance(this.destX, this.destY, this.orderX, this.orderY) > 51200))
      {
        this.level.showMessageChars(this.level.resources.getTextChars(210), 2);
        this.setAction(2);
        return;
      }
      // Orders 6 and 8 end the walk within 2048 (8 pixels) of the order point and start action
      // 110.
      if ((this.orderState == 6) && (chebyshevDistance(this.posX, this.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      if ((this.orderState == 8) && (chebyshevDistance(this.posX, this.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      // Chasing pendingTarget. If the target is gone or dying, the order is dropped with a
      // message. If the target is the nearest visible enemy, the unit opens fire.
      if (this.orderState == 2) {
        if ((this.level.units[this.pendingTarget] == null) || (this.level.units[this.pendingTarget].action == 10) || (this.level.units[this.pendingTarget].action == 9))
        {
          this.orderState = 0;
          this.level.dirtyFlags |= 2;
          this.setAction(2);
          this.level.showMessageChars(this.level.resources.getTextChars(191), 4);
        }
        if (this.findNearestTarget() == this.pendingTarget)
          this.setAction(11);
      }
      // Order 11 closes in on pendingTarget. Within radius 4096 (16 pixels), the unit starts
      // capturing it with action 13.
      if (this.orderState == 11) {
        if ((this.level.units[this.pendingTarget] == null) || (this.level.units[this.pendingTarget].action == 10) || (this.level.units[this.pendingTarget].action == 9))
        {
          this.orderState = 0;
          this.level.dirtyFlags |= 2;
          this.setAction(2);
          this.level.showMessageChars(this.level.resources.getTextChars(191), 4);
        }
        if ((this.level.units[this.pendingTarget] != null) && (withinRadius(this.posX, this.posY, this.level.units[this.pendingTarget].posX, this.level.units[this.pendingTarget].posY, 4096)))
        {
          this.orderState = 0;
          this.setAction(13);
        }
      }
      // A waypoint was reached but not the destination, so followPath is called to continue.
      if ((this.posX == this.targetX) && (this.posY == this.targetY)) {
        // Order 7 has no distance check while walking, so it begins action 110 only at the very
        // end of the path.
        if ((this.posX == this.destX) && (this.posY == this.destY)) {
          if (this.orderState == 7)
            this.setAction(110);
          else
            this.setAction(2);
        } else {
          this.followPath();
        }
      }
    }
    // Waiting in 110 for the target's bar to reach zero or below. orderState is cleared before
    // setAction(2), which stops the redirect to 110. Then visibility is restored and
    // level.handleCommand runs the command.
    if ((this.action == 110) && ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7)))
    {
      if (this.targetId < 0) {
        this.orderState = 0;
        this.setAction(2);
      }
      else if (this.level.units[this.targetId].barValue <= 0) {
        this.level.showMessageChars(this.level.resources.getTextChars(193), 2);
        this.orderState = 0;
        this.setAction(2);
        this.visible = true;
        this.level.handleCommand(this.commandType, this.targetId);
      }
    }
    if (this.action == 2) {
      // Order 11 is also checked while idle, so a target that walks up to an idle unit is still
      // captured.
      if (this.orderState == 11) {
        if ((this.level.units[this.pendingTarget] == null) || (this.level.units[this.pendingTarget].action == 10) || (this.level.units[this.pendingTarget].action == 9))
        {
          this.orderState = 0;
          this.level.dirtyFlags |= 2;
          this.setAction(2);
          this.level.showMessageChars(this.level.resources.getTextChars(191), 4);
        }
        if ((this.level.units[this.pendingTarget] != null) && (withinRadius(this.posX, this.posY, this.level.units[this.pendingTarget].posX, this.level.units[this.pendingTarget].posY, 4096)))
        {
          this.orderState = 0;
          this.setAction(13);
        }
      }
      if (this.inCover) {
        this.timer -= dt;
        if (this.timer < 0)
          this.setAction(14);
      }
    }
    // Action 14 lasts the 500 set in setAction, then the unit goes idle.
    if (this.action == 14) {
      this.timer -= dt;
      if (this.timer < 0)
        this.setAction(2);
    }
    if (this.action == 11) {
      this.timer -= dt;
      if (this.timer < 0)
        this.setAction(12);
    }
    // When the pause after a shot ends, the player's order is cleared as well.
    if (this.action == 12) {
      this.timer -= dt;
      if (this.timer < 0) {
        this.orderState = 0;
        this.setAction(2);
      }
    }
    if (this.action == 13) {
      // Once past the first frame the captured unit is hidden and set to action 10. When the animation
      // ends it is dropped at this unit's position.
      if (this.sprite.frameIndex > 0) {
        Unit unit = this.level.units[this.pendingTarget];
        unit.action = 10;
        unit.visible = false;
        unit.sprite.play(30276, true, false);
      }
      // When the capture animation ends, the captured unit is placed on this unit, stopped and
      // shown again. Both the kill counter and the silent takedown counter go up.
      if (!this.sprite.playing) {
        this.level.units[this.pendingTarget].posX = this.posX;
        this.level.units[this.pendingTarget].posY = this.posY;
        this.level.units[this.pendingTarget].velX = 0;
        this.level.units[this.pendingTarget].velY = 0;
        this.level.units[this.pendingTarget].visible = true;
        // missionRows keeps 9 entries per stage. Stage 2 reads entries 20 and 21.
        if (this.level.missionRows[this.level.stage * 9 + 2] == 1) {
          // Stage 1 reads entries 11 and 12. If entry 11 is 1 and entry 12 is 3, the third capture
          // sets objectiveDone.
          this.level.objectiveProgress += 1;
          if (this.level.objectiveProgress >= this.level.missionRows[this.level.stage * 9 + 3])
          {
            this.level.objectiveDone = true;
          }
        }
        ++this.level.killCount;
        this.level.silentTakedowns += 1;
        this.setAction(2);
      }
    }
    if (this.action == 6) {
      this.timer -= dt;
      this.effectTimer -= dt;
      if (this.effectTimer < 0) {
        this.effectTimer = 400;
        // Java's % keeps the sign of nextInt(), so each offset falls in -15..15 pixels around the
        // unit.
        int tx = (this.posX >> 8) + this.level.random.nextInt() % 16;
        int ty = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, tx, ty, ty);
      }
      // When the hit animation ends, the unit resumes walking if its destination has not been
      // reached, and otherwise goes idle.
      if (!this.sprite.playing) {
        this.blocked = false;
        if ((this.destX != this.posX) || ((this.destY != this.posY) && (this.level.missionIndex != 3))) {
          this.setAction(4);
          return;
        }
        this.setAction(2);
      }
    }
  }

  /**
   * Per-tick logic for state 2, which follows the player held in troopUnit. It reacts to enemies
   * and to the player's firing, carries out its own orders, and handles leaving the screen.
   */
  public final void updatePartner(int dt) {
    TroopUnit troopUnit = (TroopUnit)this.level.units[this.level.playerIndex];
    // Announces an enemy in view. Under order 3 or autoAttack it fires, unless it is still in its
    // pause after a shot.
    if ((this.findNearestTarget() > 0) && (this.action != 11)) {
      this.level.showMessageChars(this.level.resources.getTextChars(192), 5);
      if (((this.orderState == 3) || (this.autoAttack)) && (this.action != 12))
        this.setAction(11);
    }
    // With no active order (0 or 5), the partner fires when the player is hit. It also fires when
    // the player is shooting, if autoAttack or level.assistMode is set.
    if ((((troopUnit.action == 11) && ((this.autoAttack) || (this.level.assistMode))) || (troopUnit.action == 6)) && (this.action != 11) && (this.action != 12) && ((this.orderState == 0) || (this.orderState == 5)))
    {
      this.setAction(11);
    }
    if ((this.orderState == 2) && (this.savedOrder == 0) && (troopUnit.action != 11))
    {
      this.orderState = this.savedOrder;
      this.setAction(2);
    }
    if (this.action == 4) {
      if (((this.velX < 0) && (this.posX < this.targetX)) || ((this.velX > 0) && (this.posX > this.targetX)))
      {
        this.velX = 0;
        this.posX = this.targetX;
      }
      if (((this.velY < 0) && (this.posY < this.targetY)) || ((this.velY > 0) && (this.posY > this.targetY)))
      {
        this.velY = 0;
        this.posY = this.targetY;
      }
      if ((this.orderState == 6) && (chebyshevDistance(this.posX, this.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      if ((this.orderState == 8) && (chebyshevDistance(this.posX, this.posY, this.orderX, this.orderY) <= 2048)) {
        this.setAction(110);
        return;
      }
      // Following with no order stops within 6144 (24 pixels) of the player.
      if ((this.orderState == 0) && (chebyshevDistance(this.posX, this.posY, troopUnit.posX, troopUnit.posY) <= 6144))
        this.setAction(2);
      // Under order 2, if the target is gone or dying, the saved order is restored. If it is in
      // sight within 166 pixels, the partner fires.
      if (this.orderState == 2) {
        Unit unit;
        if (((unit = this.level.units[this.pendingTarget]) == null) || (unit.action == 10) || (unit.action == 9)) {
          this.orderState = this.savedOrder;
          this.level.dirtyFlags |= 2;
          this.setAction(2);
          this.level.showMessageChars(this.level.resources.getTextChars(191), 4);
        }
        else if ((this.level.hasClearPathBetween(this, unit)) && (withinRadius(this.posX, this.posY, unit.posX, unit.posY, 42496)))
        {
          this.setAction(11);
        }
      }
      // A deferred throw happens within 24576 (96 pixels) of the path's end. Only this method
      // checks order 4, so a deferred throw completes only for state 2.
      if ((this.orderState == 4) && (withinRadius(this.posX, this.posY, this.destX, this.destY, 24576))) {
        // Post-decrement: with 1 grenade left the test sees 1, throws, and leaves 0. With 0 left
        // the test fails, and the resulting -1 is put back to 0.
        if (this.level.grenadesLeft-- > 0) {
          int index = this.level.addSprite(13, this.posX >> 8, this.posY >> 8, this.posY >> 8);
          // The spawned unit starts at this unit's pixel position and is sent to the stored throw
          // point.
          this.level.units[index].moveTo(this.throwX, this.throwY);
        } else {
          this.level.grenadesLeft = 0;
          this.level.showMessageChars(this.level.resources.getTextChars(211), 3);
        }
        this.level.dirtyFlags |= 2;
        this.destX = this.posX;
        this.destY = this.posY;
        this.setAction(2);
        // setAction(2) runs while orderState is still 4, so the idle branch cannot redirect into
        // 110. Only after that is the saved order restored.
        this.orderState = this.savedOrder;
        this.savedOrder = 0;
      }
      if ((this.posX == this.targetX) && (this.posY == this.targetY)) {
        if ((this.posX == this.destX) && (this.posY == this.destY))
        {
          if ((this.orderState == 1) || (this.orderState == 3))
          {
            this.level.showMessageChars(this.level.resources.getTextChars(190), 2);
            this.orderState = 5;
          }

          if (this.orderState == 7)
            this.setAction(110);
          else
            this.setAction(2);
        }
        else {
          this.followPath();
        }
      }
    }
    // Same completion as in updatePlayer. orderState is cleared before going idle so that action 2
    // does not bounce back into 110.
    if ((this.action == 110) && ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7)) && (this.level.units[this.targetId].barValue <= 0))
    {
      this.level.showMessageChars(this.level.resources.getTextChars(193), 2);
      this.orderState = 0;
      this.setAction(2);
      this.visible = true;
      this.level.handleCommand(this.commandType, this.targetId);
    }
    if (this.action == 2) {
      // Following starts again only beyond 7168 (28 pixels), while walking stops at 24 pixels. The
      // 4-pixel gap keeps the partner from starting and stopping on every tick.
      if ((this.orderState == 0) && (chebyshevDistance(this.posX, this.posY, troopUnit.posX, troopUnit.posY) > 7168))
      {
        this.computePath(troopUnit.posX, troopUnit.posY);
      }
      // Holding (5) is abandoned beyond 49152 (192 pixels) from the player, and the partner paths
      // back.
      if ((this.orderState == 5) && (chebyshevDistance(this.posX, this.posY, troopUnit.posX, troopUnit.posY) > 49152))
      {
        this.level.showMessageChars(this.level.resources.getTextChars(193), 2);
        this.orderState = 0;
        this.computePath(troopUnit.posX, troopUnit.posY);
      }
      // Under order 2, the partner paths again to the target's current position on every idle
      // tick, until the target is gone or dying.
      if (this.orderState == 2) {
        if ((this.level.units[this.pendingTarget] != null) && (this.level.units[this.pendingTarget].action != 10) && (this.level.units[this.pendingTarget].action != 9))
        {
          this.computePath(this.level.units[this.pendingTarget].posX,
                  this.level.units[this.pendingTarget].posY);
        } else {
          this.level.showMessageChars(this.level.resources.getTextChars(191), 3);
          this.orderState = this.savedOrder;
          this.level.dirtyFlags |= 2;
        }
      }
      if (this.inCover) {
        this.timer -= dt;
        if (this.timer < 0)
          this.setAction(14);
      }
    }
    if (this.action == 6) {
      this.timer -= dt;
      this.effectTimer -= dt;
      if (this.effectTimer < 0) {
        this.effectTimer = 400;
        int tx = (this.posX >> 8) + this.level.random.nextInt() % 16;
        int ty = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, tx, ty, ty);
      }
      if (!this.sprite.playing) {
        this.blocked = false;
        // At the destination, a hit during an ordinary order switches the partner to holding and
        // makes it fire back. Orders 0, 6, 7 and 8 just go idle.
        if ((this.destX == this.posX) && (this.destY == this.posY)) {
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
    // Effect sprites appear at the target every 400 while the target has a clear path to this
    // unit. When the 300 timer ends, the dodge roll decides whether onHit reaches the target, with
    // this unit's state as the hit type. targetUnit was chosen when action 11 began.
    if (this.action == 11) {
      this.effectTimer -= dt;
      if ((this.effectTimer < 0) && (this.level.hasClearPathBetween(this.level.units[this.targetUnit], this))) {
        this.effectTimer = 400;
        int tx = (this.level.units[this.targetUnit].posX >> 8) + this.level.random.nextInt() % 16;
        int ty = (this.level.units[this.targetUnit].posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, tx, ty, ty);
      }
      this.timer -= dt;
      if (this.timer < 0) {
        this.blocked = false;
        if ((this.level.hasClearPathBetween(this, this.level.units[this.targetUnit])) && (Math.abs(this.level.random.nextInt()) % 100 > this.dodgeChance))
        {
          this.level.units[this.targetUnit].onHit(this.level.units[this.targetUnit].posX, this.level.units[this.targetUnit].posY, this.attackPower, this.state);
        }
        this.setAction(12);
      }
    }
    if (this.action == 12) {
      this.effectTimer -= dt;
      if ((this.effectTimer < 0) && (this.level.hasClearPathBetween(this.level.units[this.targetUnit], this))) {
        this.effectTimer = 400;
        int tx = (this.level.units[this.targetUnit].posX >> 8) + this.level.random.nextInt() % 16;
        int ty = (this.level.units[this.targetUnit].posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, tx, ty, ty);
      }
      this.timer -= dt;
      if (this.timer < 0) {
        // After the pause, orders other than 3 and 5 go idle, except order 2, which fires again at
        // a live target in sight and range. Orders 3 and 5 fire again while any enemy is found.
        // Otherwise order 3 resumes walking and order 5 restores the saved order.
        if ((this.orderState != 3) && (this.orderState != 5))
        {
          if (this.orderState == 2) {
            if ((this.level.units[this.pendingTarget] != null) && (this.level.units[this.pendingTarget].action != 10) && (this.level.units[this.pendingTarget].action != 9) && (this.level.hasClearPathBetween(this, this.level.units[this.pendingTarget])) && (withinRadius(this.posX, this.posY, this.level.units[this.pendingTarget].posX, this.level.units[this.pendingTarget].posY, 42496)))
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
    if (this.action == 14) {
      this.timer -= dt;
      if (this.timer < 0)
        this.setAction(2);
    }
    // In mission 2, stage 2, the partner skips the off-screen checks below.
    if ((this.level.missionIndex == 2) && (this.level.stage == 2)) {
      return;
    }
    // Position relative to the visible screen area
    int distX = this.posX - this.level.cameraX;
    int distY = this.posY - this.level.cameraY;
    // Screen sizes are shifted by 8 into fixed point before they are compared with the
    // camera-relative position.
    if ((distX > GameScreen2.screenWidth << 8) || (distX < 0) || (distY > GameScreen.viewHeight << 8) || (distY < 0))
    {
      // Off screen with an active order other than 1, 3 or 5: if the partner is also more than the
      // screen size minus 16 pixels from the player on either axis, the player's walk is stopped.
      // For a width of 176, the x limit is (176-16)<<8 = 40960. The shift applies after the
      // subtraction.
      if ((this.orderState != 1) && (this.orderState != 3) && (this.orderState != 5))
      {
        if (this.orderState != 0) {
          int dx = this.posX - troopUnit.posX;
          int dy = this.posY - troopUnit.posY;
          if ((dx > GameScreen2.screenWidth - 16 << 8) || (dx < -(GameScreen2.screenWidth - 16 << 8)) || (dy > GameScreen.viewHeight - 16 << 8) || (dy < -(GameScreen.viewHeight - 16 << 8)))
          {
            troopUnit.setAction(2);
          }
        }
      }
      else {
        // Off screen while under order 1, 3 or 5, the partner gives up and paths back to the
        // player. With order 0 nothing happens.
        this.level.showMessageChars(this.level.resources.getTextChars(193), 2);
        this.orderState = 0;
        this.computePath(troopUnit.posX, troopUnit.posY);
      }
    }
  }

  /**
   * Per-tick logic for every other state except 39. The unit trails the player, with no orders and
   * no shooting.
   */
  public final void updateSimple(int dt) {
    TroopUnit troopUnit = (TroopUnit)this.level.units[this.level.playerIndex];
    if (this.action == 4) {
      if (((this.velX < 0) && (this.posX < this.targetX)) || ((this.velX > 0) && (this.posX > this.targetX)))
      {
        this.velX = 0;
        this.posX = this.targetX;
      }
      if (((this.velY < 0) && (this.posY < this.targetY)) || ((this.velY > 0) && (this.posY > this.targetY)))
      {
        this.velY = 0;
        this.posY = this.targetY;
      }
      // With no order, the unit stops within 4096 (16 pixels) of the player. When idle beyond 6144
      // (24 pixels) it paths again.
      if ((this.orderState == 0) && (chebyshevDistance(this.posX, this.posY, troopUnit.posX, troopUnit.posY) <= 4096))
        this.setAction(2);
      if ((this.posX == this.targetX) && (this.posY == this.targetY)) {
        if ((this.posX == this.destX) && (this.posY == this.destY))
          this.setAction(2);
        else
          this.followPath();
      }
    }
    if ((this.action == 2) && (chebyshevDistance(this.posX, this.posY, troopUnit.posX, troopUnit.posY) > 6144)) {
      this.computePath(troopUnit.posX, troopUnit.posY);
    }
    if (this.action == 6) {
      this.timer -= dt;
      this.effectTimer -= dt;
      if (this.effectTimer < 0) {
        this.effectTimer = 400;
        int tx = (this.posX >> 8) + this.level.random.nextInt() % 16;
        int ty = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, tx, ty, ty);
      }
      if (!this.sprite.playing) {
        this.blocked = false;
        this.setAction(2);
      }
    }
  }

  /**
   * Runs each tick for state 39. The player is kept 6 pixels left and 32 pixels above the vehicle,
   * with posZ tied to the vehicle's posZ. The vehicle stops in x when the player's hitCount
   * reaches zero or below.
   */
  public final void followVehicle(int dt)
  {
    this.level.units[this.level.playerIndex].posX = (this.posX - 1536);
    this.level.units[this.level.playerIndex].posY = (this.posY - 8192);
    this.level.units[this.level.playerIndex].posZ = (512 + this.posZ + 1);

    if (this.level.units[this.level.playerIndex].hitCount <= 0)
      this.velX = 0;
  }

  /**
   * Draws animation 30264 22 pixels below the unit's screen position (skipped for state 39), then
   * the base sprite. Afterwards it enlarges the screen rectangle that Unit.render set: it starts 2
   * pixels further left and is 4 wider and 10 taller.
   */
  public final void render(
          Graphics g,
          GameScreen2 canvas)
  {
    if (this.visible) {
      if (this.state != 39) {
        canvas.drawAnimation(30264, 0, (this.posX >> 8) - (this.level.cameraX >> 8), 22 + (this.posY >> 8) - (this.level.cameraY >> 8));
      }

      super.render(g, canvas);
      this.screenX -= 2;
      this.screenWidth += 4;
      this.screenHeight += 10;
      // For type 32 in a hit reaction, the rectangle is reset to 38 pixels above the feet, and a
      // 14×4 bar is drawn there. The fill is hitCount×14/60, and 60 is this type's full hit count.
      // For example, 30 hit points fill 7 pixels.
      if ((this.action == 6) && (this.state == 32)) {
        this.screenY = (22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38);
        this.screenHeight = 38;

        g
                .setColor(-10066330);
        g.fillRect((this.posX >> 8) - (this.level.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38, 14, 4);

        g
                .setColor(-16711936);
        g.fillRect((this.posX >> 8) - (this.level.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38, this.hitCount * 14 / 60, 4);

        g
                .setColor(-1);
        g.drawRect((this.posX >> 8) - (this.level.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38, 14, 4);
      }
    }
  }

  /**
   * Order 2 paths to where the target is now. updatePartner keeps pathing again while the unit is
   * idle.
   */
  public final void moveToUnit(int unitId)
  {
    this.orderState = 2;
    this.pendingTarget = unitId;
    this.computePath(this.level.units[unitId].posX, this.level.units[unitId].posY);
  }

  /**
   * Throws at once if within 24576 (96 pixels). Otherwise it paths there and keeps the point in
   * throwX/throwY for the throw on arrival. An order of 5 is kept in savedOrder.
   */
  public final void throwAt(int x, int y) {
    // An immediate throw restores the saved order at once. A deferred throw relies on
    // updatePartner to restore it on arrival.
    if (this.orderState == 5)
      this.savedOrder = 5;
    else {
      this.savedOrder = 0;
    }
    this.orderState = 4;
    if (withinRadius(this.posX, this.posY, x, y, 24576)) {
      // Same post-decrement rule as in updatePartner: only a positive count spawns the sprite, and a
      // failed try is clamped back to 0.
      if (this.level.grenadesLeft-- > 0) {
        int index = this.level.addSprite(13, this.posX >> 8, this.posY >> 8, this.posY >> 8);
        this.level.units[index].moveTo(x, y);
      }
      else {
        this.level.grenadesLeft = 0;
        this.level.showMessageChars(this.level.resources.getTextChars(211), 3);
      }
      this.level.dirtyFlags |= 2;
      this.destX = this.posX;
      this.destY = this.posY;
      this.setAction(2);
      this.orderState = this.savedOrder;
      this.savedOrder = 0;
      return;
    }
    // The path is computed toward the throw point. updatePartner throws when near the path's end
    // and aims at throwX/throwY.
    this.computePath(x, y);
    this.throwX = x;
    this.throwY = y;
  }

  // Index of the closest visible enemy in range, or -1
  private int findNearestTarget()
  {
    // Scans for the closest enemy the unit can see.
    int closest = -1;
    // The range test uses |dx|+|dy| < 42496 (166 pixels). Candidates inside that range are then
    // ranked with chebyshevDistance.
    int maxDist = 42496;
    // The scan starts at slot 2, so slots 0 and 1 are never returned.
    for (int i = 2; i < this.level.units.length; i++) {
      Unit unit;
      // Enemy states are 3, 4, 24 and 25, plus state 6 unless its action is 2. Units in action 9
      // or 10 and units without a clear path are skipped.
      if (((unit = this.level.units[i]) != null)
              && ((unit.state == 3) || (unit.state == 24) || (unit.state == 4) || ((unit.state == 6) && (unit.action != 2)) || (unit.state == 25))
              && (unit.action != 10) && (unit.action != 9) && (this.level.hasClearPathBetween(this, unit))
              && (maxDist > Math.abs(this.posX - unit.posX) + Math.abs(this.posY - unit.posY))) {
        // The comparison is strict, so equal distances keep the lower index.
        if (closest == -1) {
          closest = i;
        } else if (chebyshevDistance(unit.posX, unit.posY, this.posX, this.posY) < chebyshevDistance(
                this.level.units[closest].posX, this.level.units[closest].posY, this.posX, this.posY))
        {
          closest = i;
        }
      }
    }

    return closest;
  }

  /**
   * Any hit cancels orders 6, 7 and 8, even one that the blocked check below then ignores.
   */
  public final void onHit(int x, int y, int damage, int type)
  {
    if ((this.orderState == 6) || (this.orderState == 8) || (this.orderState == 7))
    {
      this.orderState = 0;
    }
    // While blocked (actions 11 and 13), only hit types 20, 34, 13 and 129 get through.
    if ((this.blocked) && (type != 20) && (type != 34) && (type != 13) && (type != 129))
      return;
    if ((this.action == 9) || (this.action == 10)) {
      return;
    }
    // A capture that is interrupted drops the captured unit at this unit's position and shows it
    // again.
    if (this.action == 13) {
      this.level.units[this.pendingTarget].posX = this.posX;
      this.level.units[this.pendingTarget].posY = this.posY;
      this.level.units[this.pendingTarget].velX = 0;
      this.level.units[this.pendingTarget].velY = 0;
      this.level.units[this.pendingTarget].visible = true;
      this.level.silentTakedowns += 1;
    }
    this.faceToward(x, y);
    this.level.dirtyFlags |= 3;
    // With GameScreen2.noDamage set, no damage is taken, but the reaction still plays.
    if (!GameScreen2.noDamage)
    {
      if (this.inCover)
      {
        // Cover cuts damage from ×5 to ×2. With damage 3 and 120 hit points, that is 20 hits in
        // cover instead of 8 in the open.
        this.hitCount -= damage * 2;
        if (type == 25)
        {
          this.carried += damage * 2;
        }
      } else {
        this.hitCount -= damage * 5;
        if (type == 25)
        {
          this.carried += damage * 5;
        }
      }
      // Taking damage interrupts command work. The target's bar is set to -1, and targets of
      // states 16, 26, 42, 43 and 44 that are not in action 10 play an animation.
      if (this.targetId >= 0)
      {
        if ((this.level.units[this.targetId].action != 10) && ((this.level.units[this.targetId].state == 16) || (this.level.units[this.targetId].state == 26) || (this.level.units[this.targetId].state == 42) || (this.level.units[this.targetId].state == 43) || (this.level.units[this.targetId].state == 44)))
        {
          this.level.units[this.targetId].sprite.play(20262, true, false);
        }

        this.level.units[this.targetId].barValue = -1;
        this.level.units[this.targetId].barMax = -1;
        this.targetId = -1;
      }
    }
    // Zero or fewer hit points starts defeat and clamps the count to 0. Otherwise a hit reaction
    // plays, except for type 32 in action 100, or while a throw order is pending.
    if (this.hitCount <= 0) {
      this.setAction(9);
      this.hitCount = 0;
    } else if (((this.state != 32) || (this.action != 100)) && (this.orderState != 4)) {
      this.setAction(6);
    }
    // The player vibrates the device. Every other unit shows a message instead.
    if (this.state == 1) {
      GameScreen2.vibrate();
      return;
    }
    this.level.showMessageChars(this.level.resources.getTextChars(194), 1);
  }

  /**
   * Picks a frame in layers, where each later match overrides an earlier one: the tables for the
   * state, then defeat, then road, then state 39, then action 110. Directions 1, 2, 4 and 8 and
   * the diagonals 3, 6, 12 and 9 have entries. Any other direction, such as 0 after action 0
   * clears the facing bits, keeps the default frame.
   */
  public final void setFacing(int direction)
  {
    this.facing = direction;
    // The default frame is the sprite's current sequence << 1. Any state, action and
    // direction not matched below keeps the current animation.
    int frame = this.sprite.sequence << 1;
    // During action 10 the facing is still stored, but the animation is left as it is.
    if (this.action == 10)
      return;
    // For type 32, cover, action 100 and idle each use a single frame for every direction. Any
    // other action uses the direction table.
    if (this.state == 32) {
      if (this.inCover) {
        frame = 17436;
      }
      else if (this.action == 100) {
        frame = 17346;
      }
      else if (this.action == 2) {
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
    else if (this.state == 1) {
      // For the player in cover, actions 11 and 14 use the shooting table and any other action
      // uses the crouch table. Out of cover, action 14 has no table and keeps the current
      // animation.
      if (this.inCover) {
        if ((this.action != 11) && (this.action != 14)) {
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
      else if (this.action == 2) {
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
      else if (this.action == 4) {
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
      else if (this.action == 6) {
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
      else if (this.action == 11) {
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
    else if (this.state == 2) {
      // The partner tables mirror the player's, except that action 14 out of cover shares the
      // shooting table.
      if (this.inCover) {
        if ((this.action != 11) && (this.action != 14)) {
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
      else if (this.action == 2) {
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
      else if (this.action == 4) {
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
      else if (this.action == 6) {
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
      else if ((this.action == 11) || (this.action == 14)) {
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
    // Defeat frames apply to every state. A docked unit always gets the same frame as direction 2.
    if (this.action == 9)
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
    // Road frames override the state tables for walking and idle, but not while shooting.
    if ((this.onRoad) && (this.action != 11)) {
      if (this.action == 4) {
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
      if (this.action == 2) {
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
      // Type 32 on a road gets its own walking set and a single idle frame.
      if (this.state == 32) {
        if (this.action == 4) {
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
        if (this.action == 2) {
          frame = 30288;
        }
      }
    }
    if (this.state == 39) {
      frame = 34592;
    }

    // While working on a target whose bar is above zero, state 1 shows one frame and every other
    // state another. This overrides all the choices above.
    if ((this.targetId >= 0) && (this.level.units[this.targetId].barValue > 0) && (this.action == 110))
    {
      if (this.state == 1)
        frame = 23240;
      else {
        frame = 27290;
      }
    }

    // The three play calls differ only in their two flags. Action 13 is skipped because
    // setAction(13) has already started its own animation.
    if (this.action == 11) {
      this.sprite.play(frame, false, true);
      return;
    }
    if (this.action == 9) {
      this.sprite.play(frame, false, false);
      return;
    }
    if (this.action == 6) {
      this.sprite.play(frame, true, false);
      return;
    }
    if (this.action == 13) {
      return;
    }
    this.sprite.play(frame, false, true);
  }
}
