/*
 * Runs the enemy units of a level as a state machine keyed on two integers: state picks the kind
 * of unit and its update routine, and action picks what it is doing now. setAction is the single
 * entry into an action; it sets velocities, timers, aim points and side effects such as spawned
 * sprites, music, kill counts and alarms, then refreshes the sprite through setFacing. Each tick,
 * updateLogic dispatches on state to an update routine that counts timer, attackCooldown and
 * patience in milliseconds and calls setAction when a phase ends or a foe appears. findTarget and
 * canAttack pick a foe among the player, partner and escort slots, onHit applies incoming damage,
 * and render draws the unit with its status icon or health bar. Positions are fixed-point with
 * eight fraction bits, so 256 units make one pixel.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Unit kinds by state: 3 and 4 run updateInfantry, 24 updateCavalry, 5 updateRanged, 6
 * updateCatapult, 35 updateBoss, and 36 to 38 updateSupport. Any other state, including the 0 that
 * some falls set, matches none of these routines and only renders and takes hits.
 */
public final class Soldier extends Unit
{
  /**
   * Two uses by kind. For state 6 it is the firing lane 0 to 4 that picks a start offset, a shell
   * speed and the firing animation. For state 5 it counts aiming rounds: 0 or below means a fresh
   * aim point is drawn, and updateRanged raises it each round the aim stays close. Action 2 sets
   * it to -1.
   */
  public int lane;
  /**
   * Direction, +1 or -1, in which a state 6 unit sweeps lane when it has no target; it turns at
   * lane 4 and resets to +1 when lane drops below 0.
   */
  public int laneStep;
  /**
   * Toggled on each state 5 idle turn so the unit looks to facing 6 and facing 12 by turns, with
   * facing 4 in between.
   */
  public boolean alternate;
  /**
   * Fixed-point aim point, x here and y in aimY.
   */
  public int aimX;
  /**
   * Fixed-point, like aimX. For state 5, setAction(11) never lets it be smaller than the unit's
   * own posY.
   */
  public int aimY;
  /**
   * Full health. reset copies it into hitCount, and render divides by it to size the health bar,
   * so it must stay above zero.
   */
  public int maxHealth;
  /**
   * Milliseconds until the next effect sprite or shell test. Each routine reloads it with its own
   * period, such as 400, 500, 300 or 100.
   */
  public int attackCooldown;
  /**
   * Signed value whose meaning depends on state. States 24 and 38 set it to 10000 on attack and
   * count it down; while it is still zero or above, state 24 sidesteps with action 67 and state 38
   * holds fire. State 6 uses it as the number of extra volleys left in action 14. reset sets it to
   * -1.
   */
  public int patience;
  /**
   * Milliseconds until updateLogic clears blocked again. It is set together with blocked when an
   * attack wind-up starts.
   */
  public int alertTimer;
  /**
   * Milliseconds for which render shows the health bar. onHit sets it to 2000.
   */
  public int healthBarTimer;
  /**
   * Milliseconds for which render may show the alert icon while the unit is in action 11.
   * setAction(11) sets it to 1000, and infantry and cavalry set it again when they start to
   * retreat.
   */
  public int alarmTimer;
  /**
   * Patrol route read as triples. Only the first two entries of each triple are used, as x and y
   * in pixels. Each idle start moves to the next triple and wraps to the first, and any exception
   * while reading drops the route by setting it to null.
   */
  public int[] waypoints;
  /**
   * Index of the current triple, not of an array element; the x element is at waypointIndex * 3.
   */
  public int waypointIndex;
  /**
   * Fixed-point reach used by canAttack. reset sets it to 96 px for states 3, 4, 36 and 37, 48 px
   * for state 6, 160 px for states 24 and 38, and twice (screenWidth - 88) px for state 5.
   */
  public int sightRange;
  /**
   * True while an infantry or cavalry unit heads for the alarm point. It raises walking speed by
   * 7/4, makes canAttack look in every direction, and shows the retreat icon.
   */
  public boolean retreating;
  /**
   * Fixed-point spot to walk back to once the level alarm clears. Action 6 also stores it here
   * before advancing on a foe.
   */
  public int savedX;
  public int savedY;
  /**
   * Fixed-point origin of the current catapult shell. Shell positions are computed from it and
   * from the elapsed flight time.
   */
  public int startX;
  public int startY;
  /**
   * Shell speed in fixed-point units per millisecond, applied as start + timer * velocity.
   * velocityY is 25 on every path that sets it, so after 1000 ms a shell is about 97 px below its
   * start.
   */
  public int velocityX;
  public int velocityY;
  /**
   * Slot in level.units of the unit being attacked or chased, or -1 for none. Many branches index
   * level.units with it directly, so setAction(11) for most states, setAction(12) for states 3, 4
   * and 24, and action 14 of state 6 expect it to hold a valid slot.
   */
  public int foeIndex;
  /**
   * Offset subtracted from a boss's position to place this unit on it. updateBoss also derives
   * this unit's posZ from attachOffsetY.
   */
  public int attachOffsetX;
  public int attachOffsetY;

  public Soldier(GameScreen gameScreen)
  {
    super(gameScreen);
  }

  /**
   * Reconfigures the unit for a new kind after Unit.reset. It sets health, sight range and hit box
   * by state, then the first action and facing. Example: state 24 gets 90 health and 160 px sight,
   * and starts idle in action 2 facing 4.
   */
  public final void reset(int newState, int x, int y, int z)
  {
    super.reset(newState, x, y, z);
    // -1 means no countdown is running; updateCavalry and updateSupport only count patience down
    // while it is zero or above.
    this.patience = -1;
    this.maxHealth = 50;

    if (this.state != 36 && this.state != 37)
      this.setHitBox(-9, -32, 18, 32);
    else
    {
      this.maxHealth = 25;
      this.setHitBox(-12, -32, 24, 32);
    }

    // moveSpeed is the walking speed per axis used by setAction.
    this.moveSpeed = 5;
    this.waypointIndex = 0;
    this.alternate = true;

    if (this.state != 3 && this.state != 4 && this.state != 37 && this.state != 36)
    {
      if (this.state == 5)
      {
        this.maxHealth = 75;
        this.setHitBox(-9, -16, 18, 16);
        // Subtraction binds tighter than the shift, so this is (screenWidth - 88) << 9. For a 240
        // px wide screen, 152 << 9 = 77824, which is 304 px.
        this.sightRange = GameScreen2.screenWidth - 88 << 9;
      }
      else if (this.state == 6)
      {
        this.sightRange = 12288;
        // The catapult's idle sweep starts moving toward higher lanes.
        this.laneStep = 1;
      }
      else if (this.state == 24 || this.state == 38)
      {
        this.sightRange = 40960;
        this.maxHealth = 90;
      }
    }
    else
      this.sightRange = 24576;

    // hitCount is the remaining health that onHit lowers; it starts full.
    this.hitCount = this.maxHealth;
    this.foeIndex = -1;

    // The first action sets velocities and the sprite. The boss starts moving right at speed 16 in
    // action 4, the catapult starts aiming in action 11, and all other kinds idle in action 2.
    if (this.state == 35)
    {
      this.setHitBox(-52, -45, 103, 52);
      this.setAction(4);
    }
    else if (this.state == 6)
    {
      this.setHitBox(-9, -32, 18, 32);
      this.setAction(11);
    }
    else
    {
      this.setHitBox(-9, -32, 18, 32);
      this.setAction(2);
    }

    // setAction already refreshed the sprite using the old facing; this call sets facing 4 and
    // picks the sequence again.
    this.setFacing(4);

    // For the catapult, this sequence replaces the one setFacing just started.
    if (this.state == 6)
      this.sprite.play(35210, true, false);

    this.retreating = false;
    // passMask is ANDed with collisionMap tiles. A tile that shares no bit with it counts as
    // blocked for this unit's movement and sidesteps.
    this.passMask = 37;
  }

  /**
   * Enters an action and sets up everything it needs; almost every path ends in setFacing so the
   * sprite matches the new action. Two guards refuse a change, and the catapult sweep can return
   * early after chaining into action 12. Because this method also raises alarms, spawns sprites
   * and changes other units, calling it again with the same action repeats those effects.
   * updateRanged relies on this, calling setAction(2) again to turn the unit each second.
   */
  public final void setAction(int action)
  {
    // A falling unit in action 9 can only move on to action 10, so nothing interrupts a fall once
    // it has begun. updateLogic makes that step when the sprite stops playing.
    if (this.action == 9 && action != 10)
      return;

    // An idle catapult ignores actions 9 and 10, so it cannot be knocked down while in action 2.
    if (this.state == 6 && this.action == 2 && (action == 9 || action == 10))
      return;

    // Stored first so that recursive calls and the final setFacing see the new action.
    this.action = action;

    // Walking for infantry and cavalry: each axis gets plus or minus moveSpeed toward the step
    // target, and timer is set to 1000.
    if (action == 4 && (this.state == 3 || this.state == 4 || this.state == 24))
    {
      // Each axis moves at moveSpeed toward targetX and targetY, so diagonal steps are as fast
      // on each axis as straight ones.
      if (this.posX < this.targetX)
        this.velX = this.moveSpeed;
      else
        this.velX = -this.moveSpeed;

      if (this.posY < this.targetY)
        this.velY = this.moveSpeed;
      else
        this.velY = -this.moveSpeed;

      // Retreating units run at 7/4 speed. Integer division truncates toward zero, so 5 * 7 / 4 =
      // 8 and -5 * 7 / 4 = -8, which keeps both directions equal.
      if (this.retreating)
      {
        this.velY = this.velY * 7 / 4;
        this.velX = this.velX * 7 / 4;
      }

      this.timer = 1000;
    }
    else if (action == 4 && this.state == 35)
    {
      // The boss ignores targetX and targetY and moves only to the right; updateBoss then varies
      // velX to keep pace with the partner.
      this.velY = 0;
      this.velX = 16;
    }
    else
    {
      int unitSlot;
      int deltaX;
      int deltaY;
      int stepX;
      int stepY;

      if (action == 2)
      {
        // lane -1 makes the next ranged attack draw a new aim point.
        this.lane = -1;
        this.timer = 1000;

        if (this.state == 5)
        {
          // Ranged units turn on every idle start. From facing 4 they go to 6 or 12 by turns, and
          // from 6 or 12 back to 4. Starting at facing 4, this gives 4, 6, 4, 12, 4, 6.
          if (this.facing != 6 && this.facing != 12)
          {
            if (this.alternate)
            {
              this.facing = 6;
              this.alternate = false;
            }
            else
            {
              this.facing = 12;
              this.alternate = true;
            }
          }
          else
            this.facing = 4;
        }
        else if (this.state == 6)
        {
          // The catapult spawns a kind 3 sprite 24 px above itself and turns it toward the player.
          unitSlot = this.level.addSprite(3, this.posX >> 8, (this.posY >> 8) - 24, this.posZ >> 8);
          this.level.units[unitSlot].faceToward(this.level.units[this.level.playerIndex].posX, this.level.units[this.level.playerIndex].posY);
        }

        // Idle stops all motion before the route, if there is one, picks the next destination.
        this.velX = 0;
        this.velY = 0;

        if (this.waypoints != null)
        {
          try
          {
            // With a route, idle lasts 2500 ms instead of 1000 before updateInfantry or
            // updateCavalry hand the new destination to startPathTo.
            this.timer = 2500;
            this.waypointIndex += 1;

            // Wrap example: a 9-entry array holds 3 triples, so index 3 goes back to 0.
            if (this.waypointIndex >= this.waypoints.length / 3)
              this.waypointIndex = 0;

            // Waypoint entries are pixels; the shift by 8 turns them into fixed-point
            // destinations.
            this.destX = this.waypoints[this.waypointIndex * 3] << 8;
            this.destY = this.waypoints[this.waypointIndex * 3 + 1] << 8;
          }
          catch (Exception ex)
          {
            this.waypoints = null;
          }
        }
      }
      else if (action == 6)
      {
        // Action 6 is the hit reaction that onHit starts. The unit faces the attacker when it is
        // known and freezes for 2000 ms while the update routine spawns effect sprites.
        if (this.foeIndex >= 0)
          this.faceToward(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);

        this.velX = 0;
        this.velY = 0;
        this.timer = 2000;
      }
      else if (action == 0)
      {
        // Action 0 only stops the unit; it sets no timer.
        this.velX = 0;
        this.velY = 0;
      }
      else if (action == 9)
      {
        // Boss falls play a different music track and do not add to killCount.
        if (this.state == 35)
          this.level.resources.playMusic(20);
        else
        {
          this.level.resources.playMusic(7);
          // killCount counts every non-boss fall entered through action 9. Action 100 does not
          // pass through here.
          this.level.killCount += 1;
        }

        this.velX = 0;
        this.velY = 0;
        // timer 0 means no countdown runs during the fall; updateLogic moves the unit to action 10
        // once the sprite stops playing.
        this.timer = 0;

        // Units of states 3, 4 and 24 within 128 px with a clear line are sent toward the fallen
        // unit, and level.raiseAlarm() is called once per unit.
        for (unitSlot = 0; unitSlot < this.level.units.length; unitSlot++)
        {
          if (this.level.units[unitSlot] != null && this.level.units[unitSlot].action != 10 && this.level.units[unitSlot].action != 9 && (this.level.units[unitSlot].state == 3 || this.level.units[unitSlot].state == 4 || this.level.units[unitSlot].state == 24) && Unit.chebyshevDistance(this.posX, this.posY, this.level.units[unitSlot].posX, this.level.units[unitSlot].posY) < 32768 && this.level.hasClearPathBetween(this, this.level.units[unitSlot]))
          {
            this.level.units[unitSlot].startPathTo(this.posX, this.posY);
            this.level.raiseAlarm(this.posX, this.posY);
          }
        }

        // The boss keeps this 10000 ms through action 10, where updateBoss counts it down and then
        // sets state 0.
        if (this.state == 35)
          this.timer = 10000;
      }
      else if (action == 10)
      {
        // The listed kinds keep their posZ; all others drop to posZ -25600, which is -100 px.
        if (this.state != 35 && this.state != 36 && this.state != 37 && this.state != 38 && this.state != 6)
          this.posZ = -25600;

        // Each stage owns nine slots of missionRows, so stage 2 reads slots 20 and 21. Slot 2 decides
        // which falls raise objectiveProgress, and slot 3 is the count that sets objectiveDone.
        if (this.level.missionRows[this.level.stage * 9 + 2] == 3 && this.state == 5)
        {
          this.level.objectiveProgress += 1;

          if (this.level.objectiveProgress >= this.level.missionRows[this.level.stage * 9 + 3])
            this.level.objectiveDone = true;
        }

        if (this.level.missionRows[this.level.stage * 9 + 2] == 1)
        {
          this.level.objectiveProgress += 1;

          if (this.level.objectiveProgress >= this.level.missionRows[this.level.stage * 9 + 3])
            this.level.objectiveDone = true;
        }

        // Support kinds call cancelTarget on the unit in targetUnitIndex, passing what
        // findSpawnedUnit returns for this spawnIndex. They are then set to state 0, which leaves
        // them outside every update routine.
        if (this.state == 36 || this.state == 38 || this.state == 37)
        {
          if (this.targetUnitIndex >= 0)
            this.level.units[this.targetUnitIndex].cancelTarget(this.level.findSpawnedUnit(this.spawnIndex));

          this.state = 0;
        }

        if (this.state == 35)
          this.timer = 10000;
      }
      else
      {
        if (action == 100)
        {
          this.level.resources.playMusic(7);
          this.velX = 0;
          this.velY = 0;
          this.timer = 0;

          for (unitSlot = 0; unitSlot < this.level.units.length; unitSlot++)
          {
            // The cast to Soldier expects every unit of states 3, 4, 24 and 6 in level.units to be
            // a Soldier.
            if (this.level.units[unitSlot] != null && this.level.units[unitSlot].action != 10 && this.level.units[unitSlot].action != 9 && (this.level.units[unitSlot].state == 3 || this.level.units[unitSlot].state == 4 || this.level.units[unitSlot].state == 24 || this.level.units[unitSlot].state == 6) && ((Soldier)this.level.units[unitSlot]).canAttack(this))
              this.level.raiseAlarm(this.posX, this.posY);
          }

          // Action 100 plays its music and calls level.raiseAlarm() once per unit that could attack this one,
          // then sets action 9 directly. The action 9 branch is skipped: no killCount increment
          // and no recruiting of nearby units.
          this.action = 9;
        }
        else if (action == 11)
        {
          // Requires foeIndex to hold a valid slot. State 6 is exempt because it finds its own
          // target below.
          if (this.state != 6)
            this.faceToward(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);

          if (this.state == 5)
          {
            // A new scatter aim is drawn only when lane is 0 or below; re-entering action 11 with
            // lane above 0 keeps tracking the current aim. The Java remainder keeps the sign of
            // nextInt(), so the offsets span -23 to 23 px on x and -15 to 15 px on y.
            if (this.lane <= 0)
            {
              this.aimX = this.level.units[this.foeIndex].posX + (this.level.random.nextInt() % 24 << 8);
              this.aimY = this.level.units[this.foeIndex].posY + (this.level.random.nextInt() % 16 << 8);

              // The aim point may not lie above the unit, which matches the firing strip that
              // canAttack checks below it.
              if (this.aimY < this.posY)
                this.aimY = this.posY;

              this.lane = 0;
            }

            // updateRanged checks the aim at the end of each 1000 ms round.
            this.timer = 1000;
          }
          else if (this.state == 6)
          {
            this.foeIndex = this.findTarget();

            // A foe in range gets a direct shot aimed at its position; with no foe, the catapult
            // sweeps its lanes.
            if (this.foeIndex >= 0)
            {
              this.startX = this.posX;
              this.startY = this.posY;
              // Pixel differences from the shot start to the foe. deltaY is the divisor of the
              // speed ratio below.
              deltaY = this.level.units[this.foeIndex].posY - this.posY >> 8;
              deltaX = this.level.units[this.foeIndex].posX - this.posX >> 8;
              this.velocityY = 25;
              // The horizontal speed keeps the shell on the line to the target: pixel gaps dx 32
              // and dy 64 give 25 * 32 / 64 = 12, which selects lane 3.
              this.velocityX = this.velocityY * deltaX / deltaY;

              // velocityX picks one of five lanes: below -16 is 0, -16..-6 is 1, -5..5 is 2, 6..16
              // is 3, above 16 is 4. The lane selects the firing animation in setFacing.
              if (this.velocityX < -16)
                this.lane = 0;
              else if (this.velocityX < -5)
                this.lane = 1;
              else if (this.velocityX > 16)
                this.lane = 4;
              else if (this.velocityX > 5)
                this.lane = 3;
              else
                this.lane = 2;
            }
            else
            {
              this.foeIndex = -1;
              // Sweep example: lane 2 with step +1 goes 3, then 4 (where step turns to -1), then
              // 3, 2, 1, 0. The next call gives -1, which resets lane to 0 with step +1 and stops
              // the sweep in action 12.
              this.lane += this.laneStep;

              if (this.lane >= 4)
              {
                this.lane = 4;
                this.laneStep = -1;
              }
              else if (this.lane < 0)
              {
                this.lane = 0;
                this.laneStep = 1;
                this.setAction(12);
                // setAction(12) has already refreshed the sprite, so returning skips the rest of
                // this call, including alarmTimer, the velocity reset and a second setFacing.
                return;
              }

              // Sweep shots use fixed lanes. They start 16 px or 8 px left or right of the unit,
              // or centred on it, always 8 px above, with velocityX -25, -10, 0, 10 or 25.
              this.velocityY = 25;

              if (this.lane <= 0)
              {
                this.startX = this.posX - 4096;
                this.startY = this.posY - 2048;
                this.velocityX = -25;
              }
              else if (this.lane == 1)
              {
                this.startX = this.posX - 2048;
                this.startY = this.posY - 2048;
                this.velocityX = -10;
              }
              else if (this.lane == 2)
              {
                this.startX = this.posX;
                this.startY = this.posY - 2048;
                this.velocityX = 0;
              }
              else if (this.lane == 3)
              {
                this.startX = this.posX + 2048;
                this.startY = this.posY - 2048;
                this.velocityX = 10;
              }
              else if (this.lane >= 4)
              {
                this.startX = this.posX + 4096;
                this.startY = this.posY - 2048;
                this.velocityX = 25;
              }
            }

            // updateCatapult counts timer up from 0 as the shell's flight time.
            this.timer = 0;
          }
          else if (this.state == 24)
          {
            // Cavalry aim once, at where the foe stands now. After the 3000 ms wind-up, action 110
            // sends a kind 129 sprite to aimX and aimY, and patience 10000 holds back the next
            // direct attack.
            this.patience = 10000;
            this.blocked = true;
            this.alertTimer = 1000;
            this.timer = 3000;
            this.aimX = this.level.units[this.foeIndex].posX;
            this.aimY = this.level.units[this.foeIndex].posY;
          }
          else if (this.state == 38)
          {
            // State 38 aims at the player's slot, not at foeIndex.
            this.patience = 10000;
            this.timer = 2000;
            this.aimX = this.level.units[this.level.playerIndex].posX;
            this.aimY = this.level.units[this.level.playerIndex].posY;
          }
          else
          {
            // The remaining kinds (3, 4, 36, 37) strike after a short 300 ms wind-up, and their
            // block lasts the same 300 ms.
            this.level.resources.playMusic(9);
            this.timer = 300;
            this.blocked = true;
            this.alertTimer = 300;
          }

          // Drives the alert icon in render for the next 1000 ms.
          this.alarmTimer = 1000;
          this.velX = 0;
          this.velY = 0;
        }
        else if (action == 12)
        {
          // Action 12 closes an attack: it is the strike for most kinds, the shot for state 5, and
          // the dodge for cavalry.
          this.blocked = false;

          // Infantry also set their destination to the foe's spot, so updateInfantry walks them
          // there if nothing else is in sight. Cavalry keep their destination and compute a dodge
          // below.
          if (this.state == 3 || this.state == 4 || this.state == 24)
          {
            this.faceToward(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);

            if (this.state != 24)
            {
              this.destX = this.level.units[this.foeIndex].posX;
              this.destY = this.level.units[this.foeIndex].posY;
            }
          }

          if (this.state == 5)
          {
            // The ranged shot only draws: a line from 5 px above the unit to the aim point, and a
            // kind 128 sprite at the aim. Any damage was already applied by updateRanged before it
            // called this.
            this.level.resources.playMusic(10);
            this.level.setShotLine(this.posX, this.posY - 1280, this.aimX, this.aimY);
            this.level.addSprite(128, this.aimX >> 8, this.aimY >> 8, this.aimY >> 8);
            this.timer = 1500;
          }
          else if (this.state == 6)
            this.timer = 3000;
          else if (this.state == 24)
          {
            // The candidate step lies about 48 px along the smaller axis, tested against passMask
            // at posX + stepX, posY - stepY. Failing that, the halved step is tried with its
            // components swapped; if that also fails the unit idles.
            deltaX = this.aimX - this.posX;
            deltaY = this.aimY - this.posY;

            // Step sideways, perpendicular to the line towards the target
            if (Math.abs(deltaY) > Math.abs(deltaX))
            {
              // The ratio term uses raw fixed-point units, at most 48 (under one pixel). Example:
              // dx 0 and dy 20480 give stepY 0 and stepX 12288, a pure 48 px sideways step.
              stepY = deltaX * 48 / deltaY;
              stepX = 12288;
            }
            else
            {
              stepX = deltaX == 0 ? 0 : deltaY * 48 / deltaX;
              stepY = 12288;
            }

            if (this.level.random.nextInt() % 1 < 0 && (this.level.collisionMap[this.level.tileIndex(this.posX - stepX >> 8, this.posY + stepY >> 8)] & this.passMask) != 0)
            {
              this.targetX = this.posX - stepX;
              this.targetY = this.posY + stepY;
              this.destX = this.targetX;
              this.destY = this.targetY;

              // moveSpeed 5 gives 5 * 3 / 2 = 7. The negative form is -(15) / 2 = -7, so both
              // directions move at the same speed.
              if (this.posX < this.targetX)
                this.velX = this.moveSpeed * 3 / 2;
              else
                this.velX = -(this.moveSpeed * 3) / 2;

              if (this.posY < this.targetY)
                this.velY = this.moveSpeed * 3 / 2;
              else
                this.velY = -(this.moveSpeed * 3) / 2;

              this.faceToward(this.destX, this.destY);
            }
            else if ((this.level.collisionMap[this.level.tileIndex(this.posX + stepX >> 8, this.posY - stepY >> 8)] & this.passMask) != 0)
            {
              // Second candidate: the opposite sideways step, tested on its own tile.
              this.targetX = this.posX + stepX;
              this.targetY = this.posY - stepY;
              this.destX = this.targetX;
              this.destY = this.targetY;

              if (this.posX < this.targetX)
                this.velX = this.moveSpeed * 3 / 2;
              else
                this.velX = -(this.moveSpeed * 3) / 2;

              if (this.posY < this.targetY)
                this.velY = this.moveSpeed * 3 / 2;
              else
                this.velY = -(this.moveSpeed * 3) / 2;

              this.faceToward(this.destX, this.destY);
            }
            else
            {
              // Halving gives a 24 px step; swapping the components moves the third candidate
              // mostly along the other axis.
              stepX >>= 1;
              stepY >>= 1;

              if ((this.level.collisionMap[this.level.tileIndex(this.posX - stepY >> 8, this.posY - stepX >> 8)] & this.passMask) != 0)
              {
                this.targetX = this.posX - stepY;
                this.targetY = this.posY - stepX;
                this.destX = this.targetX;
                this.destY = this.targetY;

                if (this.posX < this.targetX)
                  this.velX = this.moveSpeed * 3 / 2;
                else
                  this.velX = -(this.moveSpeed * 3) / 2;

                if (this.posY < this.targetY)
                  this.velY = this.moveSpeed * 3 / 2;
                else
                  this.velY = -(this.moveSpeed * 3) / 2;

                this.faceToward(this.destX, this.destY);
              }
              else
                this.setAction(2);
            }
          }
          else if (this.state == 38)
          {
            // State 38 launches a kind 129 sprite from its own position toward the player's
            // position, saved when action 11 began.
            unitSlot = this.level.addSprite(129, this.posX >> 8, this.posY >> 8, this.posY >> 8);
            this.level.units[unitSlot].moveTo(this.aimX, this.aimY);
            this.timer = 1500;
          }
          else
          {
            // Direct strike for the other kinds; the cast needs foeIndex to hold a TroopUnit. A
            // foe in cover is hit only if hasClearPath with mask 88 also holds between the two
            // units.
            TroopUnit targetTroop = (TroopUnit)this.level.units[this.foeIndex];

            if (this.level.hasClearPathBetween(targetTroop, this) && (!targetTroop.inCover || this.level.hasClearPath(targetTroop.posX >> 8, targetTroop.posY >> 8, this.posX >> 8, this.posY >> 8, 88)))
              targetTroop.onHit(this.posX, this.posY, 2, this.state);

            // 1500 ms pass before updateInfantry looks for a target again.
            this.timer = 1500;
          }
        }
        else if (action == 110)
        {
          // Cavalry throw: the kind 129 sprite heads to aimX and aimY, and updateCavalry waits for
          // this unit's sprite to finish before starting the dodge in action 12.
          unitSlot = this.level.addSprite(129, this.posX >> 8, this.posY >> 8, this.posY >> 8);
          this.level.units[unitSlot].moveTo(this.aimX, this.aimY);
        }
        else if (action == 67)
        {
          // A 16 px sidestep, the short form of the cavalry dodge, used after attacks and hits.
          // With no foe there is nothing to step away from, so the unit idles.
          if (this.foeIndex >= 0)
          {
            deltaX = this.level.units[this.foeIndex].posX - this.posX;
            deltaY = this.level.units[this.foeIndex].posY - this.posY;
            int shortStepX;
            int shortStepY;

            if (Math.abs(deltaY) > Math.abs(deltaX))
            {
              // Example: dx 4096 and dy 8192 give shortStepY = 4096 * 16 / 8192 = 8 raw units and
              // shortStepX 4096, a step of 16 px across.
              shortStepY = deltaX * 16 / deltaY;
              shortStepX = 4096;
            }
            else
            {
              shortStepX = deltaX == 0 ? 0 : deltaY * 16 / deltaX;
              shortStepY = 4096;
            }

            if (this.level.random.nextInt() % 1 < 0 && (this.level.collisionMap[this.level.tileIndex(this.posX - shortStepX >> 8, this.posY + shortStepY >> 8)] & this.passMask) != 0)
            {
              this.targetX = this.posX - shortStepX;
              this.targetY = this.posY + shortStepY;
              this.destX = this.targetX;
              this.destY = this.targetY;

              if (this.posX < this.targetX)
                this.velX = this.moveSpeed * 3 / 2;
              else
                this.velX = -(this.moveSpeed * 3) / 2;

              if (this.posY < this.targetY)
                this.velY = this.moveSpeed * 3 / 2;
              else
                this.velY = -(this.moveSpeed * 3) / 2;

              this.faceToward(this.destX, this.destY);
            }
            else if ((this.level.collisionMap[this.level.tileIndex(this.posX + shortStepX >> 8, this.posY - shortStepY >> 8)] & this.passMask) != 0)
            {
              this.targetX = this.posX + shortStepX;
              this.targetY = this.posY - shortStepY;
              this.destX = this.targetX;
              this.destY = this.targetY;

              if (this.posX < this.targetX)
                this.velX = this.moveSpeed * 3 / 2;
              else
                this.velX = -(this.moveSpeed * 3) / 2;

              if (this.posY < this.targetY)
                this.velY = this.moveSpeed * 3 / 2;
              else
                this.velY = -(this.moveSpeed * 3) / 2;

              this.faceToward(this.destX, this.destY);
            }
            else if ((this.level.collisionMap[this.level.tileIndex(this.posX - shortStepY >> 8, this.posY - shortStepX >> 8)] & this.passMask) != 0)
            {
              // The third candidate swaps the components, as the cavalry dodge does, but keeps the
              // full 16 px length.
              this.targetX = this.posX - shortStepY;
              this.targetY = this.posY - shortStepX;
              this.destX = this.targetX;
              this.destY = this.targetY;

              if (this.posX < this.targetX)
                this.velX = this.moveSpeed * 3 / 2;
              else
                this.velX = -(this.moveSpeed * 3) / 2;

              if (this.posY < this.targetY)
                this.velY = this.moveSpeed * 3 / 2;
              else
                this.velY = -(this.moveSpeed * 3) / 2;

              this.faceToward(this.destX, this.destY);
            }
            else
              this.setAction(2);

            // This runs after every branch, so the unit ends facing the foe. When a step was
            // taken, setFacing plays it backwards, because action 67 sets sprite.reverse; after
            // the idle fallback the action is already 2.
            this.faceToward(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
          }
          else
            this.setAction(2);
        }
        else if (action == 14)
        {
          // Action 14 answers an order() call. The catapult fires a direct volley at foeIndex,
          // which order() sets from its mode, and patience 0 means no extra volleys yet.
          if (this.state == 6)
          {
            this.startX = this.posX;
            this.startY = this.posY;
            deltaY = this.level.units[this.foeIndex].posY - this.startY >> 8;
            deltaX = this.level.units[this.foeIndex].posX - this.startX >> 8;
            this.velocityY = 25;
            this.velocityX = this.velocityY * deltaX / deltaY;

            if (this.velocityX < -16)
              this.lane = 0;
            else if (this.velocityX < -5)
              this.lane = 1;
            else if (this.velocityX > 16)
              this.lane = 4;
            else if (this.velocityX > 5)
              this.lane = 3;
            else
              this.lane = 2;

            this.timer = 0;
            this.patience = 0;
          }
          else
          {
            // The other kinds stop and face the ordered point.
            this.velX = 0;
            this.velY = 0;
            this.faceToward(this.aimX, this.aimY);

            if (this.state == 5)
            {
              // Ranged units become hidden and blocked; updateRanged shows them again when the
              // 5000 ms timer ends.
              this.visible = false;
              this.blocked = true;
            }
            else
            {
              // Infantry pass the order on to infantry within 32 px that have a clear path. Those
              // units' fields are written directly instead of through setAction, so they skip its
              // side effects and keep their current sprite until something else calls setFacing.
              for (unitSlot = 0; unitSlot < this.level.units.length; unitSlot++)
              {
                if (this.level.units[unitSlot] != null && this.level.units[unitSlot].action != 10 && this.level.units[unitSlot].action != 9 && (this.level.units[unitSlot].state == 3 || this.level.units[unitSlot].state == 4) && Unit.chebyshevDistance(this.posX, this.posY, this.level.units[unitSlot].posX, this.level.units[unitSlot].posY) < 8192 && this.level.hasClearPathBetween(this, this.level.units[unitSlot]))
                {
                  this.level.units[unitSlot].velX = 0;
                  this.level.units[unitSlot].velY = 0;
                  this.level.units[unitSlot].faceToward(this.aimX, this.aimY);
                  this.level.units[unitSlot].action = 14;
                  this.level.units[unitSlot].timer = 3000;
                }
              }
            }

            this.timer = 5000;
          }
        }
      }
    }

    // Refreshes the sprite for the new action with the current facing.
    this.setFacing(this.facing);
  }

  /**
   * Per-tick entry, with elapsed time in milliseconds. It expires the block and health-bar timers,
   * then runs the state's routine only while the unit stands on a tile that shares a bit with
   * passMask; boss and ranged units skip that test. After the routine, a finished fall moves to
   * action 10, and a finished action 10 animation deactivates the unit.
   */
  public final void updateLogic(int elapsed)
  {
    if (this.alertTimer > 0)
    {
      this.alertTimer -= elapsed;

      if (this.alertTimer <= 0)
        this.blocked = false;
    }

    if (this.healthBarTimer > 0)
      this.healthBarTimer -= elapsed;

    if (this.state == 35 || this.state == 5 || (this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)] & this.passMask) != 0)
    {
      if (this.state == 3 || this.state == 4)
        this.updateInfantry(elapsed);
      else if (this.state == 24)
        this.updateCavalry(elapsed);
      else if (this.state == 5)
        this.updateRanged(elapsed);
      else if (this.state == 6)
        this.updateCatapult(elapsed);
      else if (this.state == 35)
        this.updateBoss(elapsed);
      else if (this.state == 36 || this.state == 37 || this.state == 38)
        this.updateSupport(elapsed);

      if (this.action == 9 && !this.sprite.playing)
        this.setAction(10);

      // The unit stays active only while its action 10 animation plays. The boss stays active, so
      // updateBoss can count down its timer.
      if (this.action == 10 && this.state != 35)
        this.active = this.sprite.playing;
    }
    else
    {
      // Standing on an impassable tile: undo the last step and stop
      this.posX -= this.velX * elapsed;
      // Subtracting velX * elapsed takes back one tick of movement at the current velocity. The
      // destination is then pinned to the current spot, so the idle routine does not path away
      // again.
      this.posY -= this.velY * elapsed;
      this.destX = this.posX;
      this.destY = this.posY;
      this.setAction(2);
    }
  }

  /**
   * Tick for states 3 and 4. The action blocks below are separate if statements in a fixed order,
   * so a change made in one block can be handled by a later block in the same tick. For example,
   * action 11 ending in setAction(12) also runs its first action 12 countdown at once. Blocks that
   * find a new foe return right after raising the alarm.
   */
  public final void updateInfantry(int elapsed)
  {
    if (this.alarmTimer > 0)
      this.alarmTimer -= elapsed;

    // When the level's alarmOn flag is set, a unit within 128 px of the point (level alarmX,
    // alarmY) with a clear path retreats to it. It remembers where it stood so it can return
    // when the flag clears.
    if (this.level.alarmOn && Unit.chebyshevDistance(this.posX, this.posY, this.level.alarmX, this.level.alarmY) < 32768 && this.level.hasClearPath(this.posX >> 8, this.posY >> 8, this.level.alarmX >> 8, this.level.alarmY >> 8, ~this.passMask) && !this.retreating)
    {
      this.retreating = true;
      this.alarmTimer = 1000;
      this.savedX = this.posX;
      this.savedY = this.posY;
      // Unlike updateCavalry, infantry answer only alarms they can reach along a clear path,
      // tested with the inverse of passMask.
      this.startPathTo(this.level.alarmX, this.level.alarmY);
    }

    if (!this.level.alarmOn && this.retreating)
    {
      this.retreating = false;
      // Walks back to the stored spot once the level alarm is off.
      this.startPathTo(this.savedX, this.savedY);
    }

    int addX;

    if (this.action == 4)
    {
      // findTarget has no side effects here, so running it again gives the same slot that passed
      // the test.
      if (this.findTarget() >= 0)
      {
        this.foeIndex = this.findTarget();
        this.setAction(11);
        this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
        return;
      }

      // Overshoot clamp: a move that passes targetX snaps to it and stops that axis. Example: posX
      // 2000 moving left at velX -5 toward 1990 is set to 1990 once it drops below it.
      if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX)
      {
        this.velX = 0;
        this.posX = this.targetX;
      }

      if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY)
      {
        this.posY = this.targetY;
        this.velY = 0;
      }

      // A retreating unit within 48 px of the point, with nothing in sight, stops. foeIndex
      // takes the negative result, clearing the chase.
      if (this.retreating && Unit.chebyshevDistance(this.posX, this.posY, this.level.alarmX, this.level.alarmY) < 12288 && this.findTarget() < 0)
      {
        this.foeIndex = this.findTarget();
        this.setAction(2);
      }

      // At the step target, the route ends if this is also destX and destY; otherwise
      // chooseNextStep picks the next step.
      if (this.posX == this.targetX && this.posY == this.targetY)
      {
        if (this.posX == this.destX && this.posY == this.destY)
        {
          this.foeIndex = this.findTarget();
          this.setAction(2);
        }
        else
          this.chooseNextStep();
      }
    }

    if (this.action == 67)
    {
      if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX)
      {
        this.velX = 0;
        this.posX = this.targetX;
      }

      if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY)
      {
        this.posY = this.targetY;
        this.velY = 0;
      }

      // A finished sidestep returns the unit to idle.
      if (this.posX == this.targetX && this.posY == this.targetY)
        this.setAction(2);
    }

    if (this.action == 2)
    {
      this.timer -= elapsed;

      // addX is reused here to hold the findTarget result.
      if ((addX = this.findTarget()) >= 0)
      {
        this.foeIndex = addX;
        this.setAction(11);
        this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
        return;
      }

      // A foe that is remembered but not in sight, such as one set by onHit for source 1 or 2, is
      // chased by restarting the path toward it every tick.
      if (this.foeIndex >= 0)
      {
        this.faceToward(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
        this.startPathTo(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
      }

      // After the first countdown, the check repeats every 100 ms. At its destination the unit
      // idles again, which moves on to the next waypoint if there is a route; otherwise it paths
      // to the destination. Retreating units wait for the alarm to clear instead.
      if (this.timer < 0)
      {
        this.timer = 100;

        if (!this.retreating)
        {
          if (this.posX == this.destX && this.posY == this.destY)
            this.setAction(2);
          else
            this.startPathTo(this.destX, this.destY);
        }
      }
    }

    if (this.action == 11)
    {
      this.attackCooldown -= elapsed;

      // Every 400 ms, with a clear line, a kind 132 effect appears within 15 px of the foe, while
      // timer runs down the wind-up set by setAction(11).
      if (this.attackCooldown < 0 && this.level.hasClearPathBetween(this.level.units[this.foeIndex], this))
      {
        this.attackCooldown = 400;
        int effectX = (this.level.units[this.foeIndex].posX >> 8) + this.level.random.nextInt() % 16;
        int effectY = (this.level.units[this.foeIndex].posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, effectX, effectY, effectY);
      }

      this.timer -= elapsed;

      // End of the wind-up; the strike in setAction(12) applies the damage.
      if (this.timer < 0)
      {
        this.blocked = false;
        this.setAction(12);
      }
    }

    if (this.action == 12)
    {
      this.faceToward(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
      this.timer -= elapsed;

      // After the 1500 ms recovery, a foe in sight leads to a sidestep; otherwise the unit walks
      // back to its destination.
      if (this.timer < 0)
      {
        if (this.findTarget() >= 0)
        {
          this.foeIndex = this.findTarget();
          this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
          this.setAction(67);
        }
        else
          this.startPathTo(this.destX, this.destY);
      }
    }

    if (this.action == 6)
    {
      this.timer -= elapsed;
      this.attackCooldown -= elapsed;

      if (this.attackCooldown < 0)
      {
        this.attackCooldown = 400;
        addX = (this.posX >> 8) + this.level.random.nextInt() % 16;
        int addY = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, addX, addY, addY);
      }

      // Once the hit animation ends, a known attacker is approached.
      if (!this.sprite.playing)
      {
        this.blocked = false;

        if (this.foeIndex >= 0)
        {
          for (addX = 0; addX < this.level.units.length; addX++)
          {
            // level.raiseAlarm() is called for each nearby ally within 32 px that has a different spawnIndex.
            if (this.level.units[addX] != null && this.level.units[addX].action != 10 && this.level.units[addX].action != 9 && (this.level.units[addX].state == 3 || this.level.units[addX].state == 4 || this.level.units[addX].state == 24) && this.level.units[addX].spawnIndex != this.spawnIndex && Unit.chebyshevDistance(this.posX, this.posY, this.level.units[addX].posX, this.level.units[addX].posY) < 8192)
              this.level.raiseAlarm(this.posX, this.posY);
          }

          // The unit advances halfway toward the attacker along the larger axis and scales the
          // other axis to match. Example: diffX 8192 and diffY 2048 give addTargetX 4096 and
          // addTargetY 4096 * 2048 / 8192 = 1024, which is the midpoint.
          int diffY = this.level.units[this.foeIndex].posY - this.posY;
          int diffX = this.level.units[this.foeIndex].posX - this.posX;
          int addTargetY;
          int addTargetX;

          if (Math.abs(diffY) > Math.abs(diffX))
          {
            addTargetY = diffY >> 1;
            addTargetX = addTargetY * diffX / diffY;
          }
          else
          {
            addTargetX = diffX >> 1;
            addTargetY = addTargetX * diffY / diffX;
          }

          // The start point is stored so the unit can return to it.
          this.savedX = this.posX;
          this.savedY = this.posY;
          this.startPathTo(this.posX + addTargetX, this.posY + addTargetY);
        }
        else
        {
          // An unknown attacker makes the unit mark itself retreating, which widens canAttack to
          // every direction, before it searches again.
          this.retreating = true;
          this.foeIndex = this.findTarget();

          if (this.foeIndex >= 0)
          {
            this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
            this.setAction(11);
          }
          else
            this.setAction(2);
        }
      }
    }

    if (this.action == 14)
    {
      this.timer -= elapsed;
      // While ordered, the unit looks for a foe every tick. A foe with a clear line under mask 88
      // takes a direct hit of damage 2 at once; either way the unit sidesteps, at the latest when
      // timer ends.
      this.foeIndex = this.findTarget();

      if (this.foeIndex >= 0 && this.level.hasClearPath(this.level.units[this.foeIndex].posX >> 8, this.level.units[this.foeIndex].posY >> 8, this.posX >> 8, this.posY >> 8, 88))
      {
        this.level.units[this.foeIndex].onHit(this.posX, this.posY, 2, this.state);
        this.setAction(67);
      }
      else
      {
        if (this.timer < 0)
          this.setAction(67);
      }
    }
  }

  /**
   * Tick for state 24, built like updateInfantry but with a ranged attack: a wind-up in action 11,
   * a throw in action 110, a dodge in action 12, then idle. patience, set by setAction(11),
   * decides whether a newly seen foe is attacked at once or sidestepped first.
   */
  public final void updateCavalry(int elapsed)
  {
    if (this.patience >= 0)
      this.patience -= elapsed;

    if (this.alarmTimer > 0)
      this.alarmTimer -= elapsed;

    // Cavalry answer any alarm within 128 px without checking the path.
    if (this.level.alarmOn && Unit.chebyshevDistance(this.posX, this.posY, this.level.alarmX, this.level.alarmY) < 32768 && !this.retreating)
    {
      this.retreating = true;
      this.alarmTimer = 1000;
      this.savedX = this.posX;
      this.savedY = this.posY;
      this.startPathTo(this.level.alarmX, this.level.alarmY);
    }

    if (!this.level.alarmOn && this.retreating)
    {
      this.retreating = false;
      this.startPathTo(this.savedX, this.savedY);
    }

    if (this.action == 4)
    {
      // Cavalry rescan on every walking tick and drop a lost foe at once.
      this.foeIndex = this.findTarget();

      if (this.foeIndex >= 0)
      {
        // If patience is still running, the last attack was less than 10000 ms ago, so the unit
        // sidesteps with action 67 instead of attacking.
        if (this.patience < 0)
          this.setAction(11);
        else
          this.setAction(67);

        this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
        return;
      }

      if (this.retreating && !this.level.alarmOn)
      {
        this.retreating = false;
        this.startPathTo(this.savedX, this.savedY);
      }

      if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX)
      {
        this.velX = 0;
        this.posX = this.targetX;
      }

      if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY)
      {
        this.posY = this.targetY;
        this.velY = 0;
      }

      if (this.posX == this.targetX && this.posY == this.targetY)
      {
        if (this.posX == this.destX && this.posY == this.destY)
          this.setAction(2);
        else
          this.chooseNextStep();
      }
    }

    if (this.action == 67)
    {
      if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX)
      {
        this.velX = 0;
        this.posX = this.targetX;
      }

      if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY)
      {
        this.posY = this.targetY;
        this.velY = 0;
      }

      // Cavalry attack at the end of a sidestep without checking patience again.
      if (this.posX == this.targetX && this.posY == this.targetY)
        this.setAction(11);
    }

    if (this.action == 2)
    {
      this.timer -= elapsed;
      // foeIndex is overwritten on every idle tick, so a foe that leaves sight is forgotten at
      // once.
      this.foeIndex = this.findTarget();

      if (this.foeIndex >= 0)
      {
        if (this.patience < 0)
          this.setAction(11);
        else
          this.setAction(67);

        this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
        return;
      }

      if (this.timer < 0)
      {
        this.timer = 100;

        if (this.posX == this.destX && this.posY == this.destY)
          this.setAction(2);
        else
          this.startPathTo(this.destX, this.destY);
      }
    }

    if (this.action == 11)
    {
      this.timer -= elapsed;

      // After the 3000 ms wind-up, the throw starts.
      if (this.timer < 0)
      {
        this.blocked = false;
        this.setAction(110);
      }
    }

    // The dodge in action 12 starts only after the throw animation finishes.
    if (this.action == 110 && !this.sprite.playing)
      this.setAction(12);

    if (this.action == 12)
    {
      if (this.velX < 0 && this.posX < this.targetX || this.velX > 0 && this.posX > this.targetX)
      {
        this.velX = 0;
        this.posX = this.targetX;
      }

      if (this.velY < 0 && this.posY < this.targetY || this.velY > 0 && this.posY > this.targetY)
      {
        this.posY = this.targetY;
        this.velY = 0;
      }

      // Dodge done: the unit faces the aim point, raises the alarm for any foe still in sight, and
      // idles.
      if (this.posX == this.targetX && this.posY == this.targetY)
      {
        this.faceToward(this.aimX, this.aimY);
        this.foeIndex = this.findTarget();

        if (this.foeIndex >= 0)
          this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);

        this.setAction(2);
      }
    }

    if (this.action == 6)
    {
      this.timer -= elapsed;
      this.attackCooldown -= elapsed;

      if (this.attackCooldown < 0)
      {
        this.attackCooldown = 400;
        int addX = (this.posX >> 8) + this.level.random.nextInt() % 16;
        int addY = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, addX, addY, addY);
      }

      if (!this.sprite.playing)
      {
        // When the hit animation ends, every infantry or cavalry unit within 128 px with a clear
        // line walks to this unit, and the alarm is raised at this spot once for each of them.
        for (int i = 0; i < this.level.units.length; i++)
        {
          if (this.level.units[i] != null && this.level.units[i].action != 10 && this.level.units[i].action != 9 && (this.level.units[i].state == 3 || this.level.units[i].state == 4 || this.level.units[i].state == 24) && Unit.chebyshevDistance(this.posX, this.posY, this.level.units[i].posX, this.level.units[i].posY) < 32768 && this.level.hasClearPathBetween(this, this.level.units[i]))
          {
            this.level.units[i].startPathTo(this.posX, this.posY);
            this.level.raiseAlarm(this.posX, this.posY);
          }
        }

        if (this.foeIndex >= 0)
        {
          this.faceToward(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);

          // The attacker is answered with a new wind-up if it is attackable and off the road;
          // otherwise the unit dodges, using the old aim point.
          if (this.canAttack(this.level.units[this.foeIndex]) && !((TroopUnit)this.level.units[this.foeIndex]).onRoad)
            this.setAction(11);
          else
            this.setAction(12);
        }
        else
          this.setAction(2);
      }
    }
  }

  /**
   * Tick for state 5. The unit idles while turning between facings, and on seeing a foe it walks
   * an aim point toward it in 1000 ms rounds. A shot fires only in a round after the first, when
   * the foe's box covers the aim pixel. The round count kept in lane ends the attempt at 8.
   */
  public final void updateRanged(int elapsed)
  {
    int hitRange;

    // Each time the 1000 ms timer runs out, setAction(2) is called again, which turns the unit to
    // its next facing.
    if (this.action == 2)
    {
      this.timer -= elapsed;
      this.foeIndex = this.findTarget();

      if (this.foeIndex >= 0)
        this.setAction(11);

      if (this.timer < 0)
        this.setAction(2);
    }
    else
    {
      TroopUnit targetTroop;

      if (this.action == 11)
      {
        // The aim moves toward the foe at 5 raw units per millisecond on each axis and stops at
        // the foe's coordinate. Example: elapsed 50 moves it 250 units, just under one pixel.
        targetTroop = (TroopUnit)this.level.units[this.foeIndex];

        if (targetTroop.posX > this.aimX)
        {
          this.aimX += 5 * elapsed;

          if (targetTroop.posX < this.aimX)
            this.aimX = targetTroop.posX;
        }

        if (targetTroop.posX < this.aimX)
        {
          this.aimX -= 5 * elapsed;

          if (targetTroop.posX > this.aimX)
            this.aimX = targetTroop.posX;
        }

        if (targetTroop.posY > this.aimY)
        {
          this.aimY += 5 * elapsed;

          if (targetTroop.posY < this.aimY)
            this.aimY = targetTroop.posY;

          // An aim point above the unit ends the attempt, and the unit idles.
          if (this.aimY < this.posY)
            this.setAction(2);
        }

        if (targetTroop.posY < this.aimY)
        {
          this.aimY -= 5 * elapsed;

          if (targetTroop.posY > this.aimY)
            this.aimY = targetTroop.posY;

          if (this.aimY < this.posY)
            this.setAction(2);
        }

        this.timer -= elapsed;

        if (this.timer < 0)
        {
          // Hit test, from the second round on, only if the foe's box covers the aim pixel. A
          // visible foe takes damage 7 if it is out of cover or has a clear line under mask 16.
          // Either way, setAction(12) draws the shot.
          if (this.lane > 0 && this.level.units[this.foeIndex].overlaps(this.aimX >> 8, this.aimY >> 8, 1, 1))
          {
            targetTroop = (TroopUnit)this.level.units[this.foeIndex];

            if ((!targetTroop.inCover || this.level.hasClearPath(targetTroop.posX >> 8, targetTroop.posY >> 8, this.posX >> 8, this.posY >> 8, 16)) && targetTroop.visible)
              targetTroop.onHit(this.posX, this.posY, 7, this.state);

            this.setAction(12);
            return;
          }

          // Tolerance for another round: 48 px when the foe is attackable, visible and off the
          // road, otherwise 16 px.
          if (this.canAttack(targetTroop) && !targetTroop.onRoad && targetTroop.visible)
            hitRange = 12288;
          else
            hitRange = 4096;

          if (Unit.chebyshevDistance(this.aimX, this.aimY, targetTroop.posX, targetTroop.posY) < hitRange)
          {
            // Rounds are counted from 0: lanes 1 to 7 retry and lane 8 gives up, so an attempt
            // lasts at most 8 rounds.
            ++this.lane;

            if (this.lane < 8)
              this.setAction(11);
            else
              this.setAction(12);
          }
          else
            this.setAction(12);
        }
      }
      else if (this.action == 12)
      {
        this.timer -= elapsed;

        // After the shot, 1500 ms pass before the unit idles.
        if (this.timer < 0)
          this.setAction(2);
      }
      else if (this.action == 6)
      {
        this.attackCooldown -= elapsed;

        if (this.attackCooldown < 0)
        {
          this.attackCooldown = 400;
          int effectX = (this.posX >> 8) + this.level.random.nextInt() % 16;
          int effectY = (this.posY >> 8) + this.level.random.nextInt() % 16;
          this.level.addSprite(132, effectX, effectY, effectY);
        }

        this.timer -= elapsed;

        // The hit reaction ends with its animation.
        if (!this.sprite.playing)
          this.setAction(2);
      }
      else if (this.action == 14)
      {
        this.timer -= elapsed;

        // Leaves the hidden, blocked state that action 14 set.
        if (this.timer < 0)
        {
          this.visible = true;
          this.blocked = false;
          this.setAction(2);
        }
      }
    }
  }

  /**
   * Tick for state 6. It simulates one shell at a time at start plus timer times velocity, testing
   * it every 100 ms from 200 ms of flight onward for walls, tiles and units. Action 11 is the
   * normal firing loop, action 14 an ordered volley, and action 12 a 3000 ms pause. Nothing in
   * this method moves the catapult out of action 2.
   */
  public final void updateCatapult(int elapsed)
  {
    int pointX;
    int pointY;
    int hitIndex;

    if (this.action == 2)
      return;
    
    // A new target less than 32 px below the catapult, or anywhere above it, triggers a direct
    // shot. This happens only if the catapult has no foe yet and is neither in an ordered volley
    // nor pausing.
    if (this.foeIndex < 0 && (hitIndex = this.findTarget()) >= 0 && this.level.units[hitIndex].posY - this.posY < 8192 && this.action != 14 && this.action != 12)
      this.setAction(11);

    if (this.action == 11)
    {
      this.attackCooldown -= elapsed;

      if (this.attackCooldown < 0 && this.timer > 200)
      {
        this.attackCooldown = 100;
        // Shell point in pixels. Example: velocityX 10, velocityY 25 and timer 400 give offsets of
        // 4000 and 10000 raw units, about 15 px across and 39 px down.
        pointX = this.startX + this.timer * this.velocityX >> 8;
        pointY = this.startY + this.timer * this.velocityY >> 8;

        // The shell point is tested only while hasClearPath from the shell start holds with mask
        // ~(passMask | 0x10) and the tile under the point shares a bit with passMask. Otherwise
        // this check does nothing.
        if (this.level.hasClearPath(this.startX >> 8, this.startY >> 8, pointX, pointY, ~(this.passMask | 0x10)) && (this.level.collisionMap[this.level.tileIndex(pointX, pointY)] & this.passMask) != 0)
        {
          hitIndex = -1;

          // A shell lands on someone when their box overlaps the 4x4 px square around the shell
          // point. Candidates are checked in order: player, partner, then the level's escortIndex
          // if it is above 0.
          if (this.level.units[this.level.playerIndex].overlaps(pointX - 2, pointY - 2, 4, 4))
            hitIndex = this.level.playerIndex;
          else if (this.level.units[this.level.partnerIndex].overlaps(pointX - 2, pointY - 2, 4, 4))
            hitIndex = this.level.partnerIndex;
          else if (this.level.escortIndex > 0 && this.level.units[this.level.escortIndex].overlaps(pointX - 2, pointY - 2, 4, 4))
            hitIndex = this.level.escortIndex;

          if (hitIndex < 0)
          {
            this.level.addSprite(128, pointX - 3, pointY - 3, pointY);
            this.level.addSprite(128, pointX + 3, pointY + 3, pointY);
            this.level.addSprite(132, pointX, pointY, pointY);
          }
          else
          {
            // A hit troop in cover is spared, with the same explosion drawn as for a miss, unless
            // a clear line under mask 88 joins it and the catapult.
            TroopUnit hitTroop = (TroopUnit)this.level.units[hitIndex];

            if (hitTroop.inCover && !this.level.hasClearPath(hitTroop.posX >> 8, hitTroop.posY >> 8, this.posX >> 8, this.posY >> 8, 88))
            {
              this.level.addSprite(128, pointX - 3, pointY - 3, pointY);
              this.level.addSprite(128, pointX + 3, pointY + 3, pointY);
              this.level.addSprite(132, pointX, pointY, pointY);
            }
            else
            {
              // A hit deals damage 5 and restarts action 11, which aims again and resets timer to
              // 0. lane is then moved back one sweep step.
              hitTroop.onHit(this.posX, this.posY, 5, this.state);
              this.setAction(11);
              this.lane -= this.laneStep;
            }
          }
        }
      }

      this.timer += elapsed;

      // After 1000 ms of flight the shell is spent. The catapult goes idle if the player stands
      // above it, within 96 px and off the road; otherwise it fires again.
      if (this.timer > 1000)
      {
        TroopUnit playerTroop = (TroopUnit)this.level.units[this.level.playerIndex];

        if (playerTroop.posY < this.posY && Unit.chebyshevDistance(playerTroop.posX, playerTroop.posY, this.posX, this.posY) < 24576 && !playerTroop.onRoad)
          this.setAction(2);
        else
        {
          playerTroop = (TroopUnit)this.level.units[this.level.playerIndex];

          if (playerTroop.posY < this.posY && Unit.chebyshevDistance(playerTroop.posX, playerTroop.posY, this.posX, this.posY) < 24576 && !playerTroop.onRoad)
            this.setAction(2);
          else
            this.setAction(11);
        }
      }
    }
    else if (this.action == 12)
    {
      // Pause before firing again.
      this.timer -= elapsed;

      if (this.timer < 0)
        this.setAction(11);
    }
    else if (this.action == 6)
    {
      this.attackCooldown -= elapsed;

      if (this.attackCooldown < 0)
      {
        this.attackCooldown = 400;
        pointX = (this.posX >> 8) + this.level.random.nextInt() % 16;
        pointY = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, pointX, pointY, pointY);
      }

      this.timer -= elapsed;

      // After a hit reaction, the catapult resumes firing.
      if (!this.sprite.playing)
        this.setAction(11);
    }
    else if (this.action == 14)
    {
      this.attackCooldown -= elapsed;

      // Ordered volleys test the shell only between 200 and 1000 ms of flight, and they measure
      // the line from the catapult's position rather than from the shell start.
      if (this.attackCooldown < 0 && this.timer > 200 && this.timer < 1000)
      {
        this.attackCooldown = 100;
        pointX = this.startX + this.timer * this.velocityX >> 8;
        pointY = this.startY + this.timer * this.velocityY >> 8;

        if (this.level.hasClearPath(this.posX >> 8, this.posY >> 8, pointX, pointY, ~(this.passMask | 0x10)))
        {
          hitIndex = -1;

          if (this.level.units[this.level.playerIndex].overlaps(pointX - 2, pointY - 2, 4, 4))
            hitIndex = this.level.playerIndex;
          else if (this.level.units[this.level.partnerIndex].overlaps(pointX - 2, pointY - 2, 4, 4))
            hitIndex = this.level.partnerIndex;
          else if (this.level.escortIndex > 0 && this.level.units[this.level.escortIndex].overlaps(pointX - 2, pointY - 2, 4, 4))
            hitIndex = this.level.escortIndex;

          if (hitIndex < 0)
          {
            this.level.addSprite(128, pointX - 3, pointY - 3, pointY);
            this.level.addSprite(128, pointX + 3, pointY + 3, pointY);
            this.level.addSprite(132, pointX, pointY, pointY);
          }
          else
          {
            TroopUnit hitTroop = (TroopUnit)this.level.units[hitIndex];

            if (hitTroop.inCover && !this.level.hasClearPath(hitTroop.posX >> 8, hitTroop.posY >> 8, this.posX >> 8, this.posY >> 8, 88))
            {
              this.level.addSprite(128, pointX - 3, pointY - 3, pointY);
              this.level.addSprite(128, pointX + 3, pointY + 3, pointY);
              this.level.addSprite(132, pointX, pointY, pointY);
            }
            else
            {
              hitTroop.onHit(this.posX, this.posY, 5, this.state);
              this.setAction(11);
              this.lane -= this.laneStep;
            }
          }
        }
      }

      this.timer += elapsed;

      // At 1200 ms, one volley is used up: patience below 0 pauses in action 12, otherwise another
      // volley starts. With no extra order() calls patience goes from 0 to -1, so one order gives
      // a single volley.
      if (this.timer > 1200)
      {
        --this.patience;

        if (this.patience < 0)
          this.setAction(12);
        else
          this.setAction(14);
      }
    }
  }

  /**
   * Tick for state 35. While moving, it ties its speed to the partner's x, carries the units in
   * queuedTargetA and queuedTargetB along, and falls once it carries neither or meets another
   * boss. After the fall it waits out timer and then sets state 0.
   */
  public final void updateBoss(int elapsed)
  {
    Unit partner = this.level.units[this.level.partnerIndex];

    if (this.action == 4)
    {
      // Speed rules, in order: +3 when the partner is over 48 px ahead, +1 when over 8 px ahead,
      // -1 when the boss is over 16 px ahead, then a clamp to 7..14, and a fixed 3 when the boss
      // leads by over 128 px. Example: with the partner 60 px ahead, a speed of 10 becomes 14, and
      // a speed of 14 also stays at 14.
      if (partner.posX - this.posX > 12288)
        this.velX += 3;

      if (partner.posX - this.posX > 2048)
        ++this.velX;

      if (this.posX - partner.posX > 4096)
        --this.velX;

      if (this.velX <= 7)
        this.velX = 7;

      if (this.velX > 14)
        this.velX = 14;

      if (this.posX - partner.posX > 32768)
        this.velX = 3;

      if (this.queuedTargetA >= 0)
      {
        // Carried units sit at the boss position minus their attach offset, with posZ set to the
        // boss's posZ plus 1 plus attachOffsetY >> 4. Example: attachOffsetY 2048 adds 1 + 128.
        this.level.units[this.queuedTargetA].posX = this.posX - ((Soldier)this.level.units[this.queuedTargetA]).attachOffsetX;
        this.level.units[this.queuedTargetA].posY = this.posY - ((Soldier)this.level.units[this.queuedTargetA]).attachOffsetY;
        this.level.units[this.queuedTargetA].posZ = this.posZ + 1 + (((Soldier)this.level.units[this.queuedTargetA]).attachOffsetY >> 4);
      }

      if (this.queuedTargetB >= 0)
      {
        this.level.units[this.queuedTargetB].posX = this.posX - ((Soldier)this.level.units[this.queuedTargetB]).attachOffsetX;
        this.level.units[this.queuedTargetB].posY = this.posY - ((Soldier)this.level.units[this.queuedTargetB]).attachOffsetY;
        this.level.units[this.queuedTargetB].posZ = this.posZ + 1 + (((Soldier)this.level.units[this.queuedTargetB]).attachOffsetY >> 4);
      }

      // The boss falls once neither attached slot is set, or when it touches another state 35 unit
      // with a different spawnIndex.
      if (this.queuedTargetA < 0 && this.queuedTargetB < 0)
        this.setAction(9);

      for (int index = 0; index < this.level.units.length; index++)
      {
        if (this.level.units[index] != null && this.level.units[index].action != 10 && this.level.units[index].action != 9 && this.level.units[index].state == 35 && this.level.units[index].spawnIndex != this.spawnIndex && this.collidesWith(this.level.units[index]))
          this.setAction(9);
      }
    }

    if (this.action == 10)
    {
      this.timer -= elapsed;

      // Ending the 10000 ms wait set by setAction takes the boss out of the update dispatch.
      if (this.timer < 0)
        this.state = 0;
    }
  }

  /**
   * Tick for states 36 to 38. These units stay in place, face the partner (state 38) or the player
   * (the others), and act from idle once the idle timer has run out. State 37 attacks whenever it
   * sees a foe, state 38 only after its patience has expired, and state 36 only raises the alarm.
   */
  public final void updateSupport(int elapsed)
  {
    // patience counts down only while it is zero or above, so the -1 from reset stays as it is.
    if ((this.action != 9 || this.action != 10) && this.patience >= 0)
      this.patience -= elapsed;

    int addY;

    if (this.action == 2)
    {
      this.timer -= elapsed;

      if (this.state == 38)
        this.faceToward(this.level.units[this.level.partnerIndex].posX, this.level.units[this.level.partnerIndex].posY);
      else
        this.faceToward(this.level.units[this.level.playerIndex].posX, this.level.units[this.level.playerIndex].posY);

      if (this.timer < 0)
      {
        this.foeIndex = this.findTarget();

        if (this.foeIndex >= 0)
        {
          if (this.state == 38 && this.patience < 0 || this.state == 37)
            this.setAction(11);

          this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);
          return;
        }
      }
    }

    if (this.action == 11)
    {
      this.attackCooldown -= elapsed;

      // Wind-up effects appear every 500 ms within 31 px of the foe, while there is a clear line.
      if (this.attackCooldown < 0 && this.level.hasClearPathBetween(this.level.units[this.foeIndex], this))
      {
        this.attackCooldown = 500;
        int addX = (this.level.units[this.foeIndex].posX >> 8) + this.level.random.nextInt() % 32;
        addY = (this.level.units[this.foeIndex].posY >> 8) + this.level.random.nextInt() % 32;
        this.level.addSprite(132, addX, addY, addY);
      }

      this.timer -= elapsed;

      // After the wind-up, a random roll picks the follow-up. nextInt() % 20 lies in -19..19;
      // values 6 to 19 lead to action 12, and the rest lead back to idle.
      if (this.timer < 0)
      {
        this.blocked = false;

        if (this.level.random.nextInt() % 20 > 5)
          this.setAction(12);
        else
          this.setAction(2);
      }
    }

    if (this.action == 12)
    {
      this.attackCooldown -= elapsed;

      // Action 12 effects come every 300 ms. The attack itself happened in setAction(12): a kind
      // 129 sprite for state 38, and a direct strike for states 36 and 37.
      if (this.attackCooldown < 0 && this.level.hasClearPathBetween(this.level.units[this.foeIndex], this))
      {
        this.attackCooldown = 300;
        int addX = (this.level.units[this.foeIndex].posX >> 8) + this.level.random.nextInt() % 16;
        addY = (this.level.units[this.foeIndex].posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, addX, addY, addY);
      }

      this.timer -= elapsed;

      if (this.timer < 0)
      {
        this.foeIndex = this.findTarget();

        if (this.foeIndex >= 0)
          this.level.raiseAlarm(this.level.units[this.foeIndex].posX, this.level.units[this.foeIndex].posY);

        this.setAction(2);
      }
    }

    if (this.action == 6)
    {
      this.timer -= elapsed;

      if (!this.sprite.playing)
      {
        // Slots from 2 up are scanned. Each attacker that canAttack this unit raises the alarm
        // here once, and the cast expects those slots to hold Soldiers.
        for (addY = 2; addY < this.level.units.length; addY++)
        {
          if (this.level.units[addY] != null && this.level.units[addY].action != 10 && this.level.units[addY].action != 9 && (this.level.units[addY].state == 3 || this.level.units[addY].state == 4 || this.level.units[addY].state == 24 || this.level.units[addY].state == 6) && ((Soldier)this.level.units[addY]).canAttack(this))
            this.level.raiseAlarm(this.posX, this.posY);
        }

        this.setAction(2);
      }
    }
  }

  /**
   * Draws a base animation under most kinds, then the sprite through Unit.render, then one status
   * element: the health bar or an icon. Afterwards the screen rectangle fields are enlarged to
   * cover the extras.
   */
  public final void render(Graphics gfx, GameScreen2 gameScreen)
  {
    if (this.visible)
    {
      // Drawn at the unit's pixel y plus 22, the same base line used for the icons and the health
      // bar.
      if (this.action != 10 && this.action != 9 && this.state != 35 && this.state != 37 && this.state != 36 && this.state != 6)
        gameScreen.drawAnimation(30264, 0, (this.posX >> 8) - (this.level.cameraX >> 8), 22 + (this.posY >> 8) - (this.level.cameraY >> 8));

      super.render(gfx, gameScreen);

      if (this.action != 10 && this.action != 9)
      {
        // Later checks override earlier ones: the alarm icon, then the retreat icon, then
        // the alert icon, and the health bar hides all of them.
        int iconSequence = -1;

        // An alarmTime above 9000 selects the alarm icon.
        if (this.level.alarmOn && this.level.alarmTime > 9000)
          iconSequence = 30252;

        if (this.retreating)
          iconSequence = 16518;

        if (this.action == 11 && this.alarmTimer > 0 && this.state != 6)
          iconSequence = 16506;

        if (this.healthBarTimer > 0)
        {
          // Health bar above the unit
          this.screenY = 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38;
          this.screenHeight = 38;
          gfx.setColor(-10066330);
          gfx.fillRect((this.posX >> 8) - (this.level.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38, 14, 4);
          gfx.setColor(-16711936);
          // The fill width scales with health: 25 of 50 gives 25 * 14 / 50 = 7 px of the 14 px
          // bar.
          gfx.fillRect((this.posX >> 8) - (this.level.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38, this.hitCount * 14 / this.maxHealth, 4);
          gfx.setColor(-1);
          gfx.drawRect((this.posX >> 8) - (this.level.cameraX >> 8) - 7, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 38, 14, 4);
          iconSequence = -1;
        }

        // Ranged and cavalry units mark their aim point with a particle on every rendered frame of
        // action 11.
        if (this.action == 11 && this.state == 5)
          this.level.addParticle(this.aimX, this.aimY, this.state);

        if (this.action == 11 && this.state == 24)
          this.level.addParticle(this.aimX, this.aimY, this.state);

        if (iconSequence >= 0)
        {
          gameScreen.drawAnimation(iconSequence, 0, (this.posX >> 8) - (this.level.cameraX >> 8), 22 + (this.posY >> 8) - (this.level.cameraY >> 8));
          // With an icon, the screen rectangle grows to reach 70 px above the base line.
          this.screenHeight = 70;
          this.screenY = 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 70;
        }
      }

      // Adds 2 px on each side and 10 px of height to whichever rectangle is in place.
      this.screenX -= 2;
      this.screenWidth += 4;
      this.screenHeight += 10;
    }
  }

  /**
   * Returns the slot of the nearest attackable foe, or -1. Candidates are the level's escortIndex
   * (only above 0 and in state 32), the player and the partner (only in state 2). Each must be
   * visible, off the road, not in action 0 and pass canAttack, and all three slots must hold
   * TroopUnit instances. Ties keep the earlier candidate.
   */
  private int findTarget()
  {
    int best = -1;
    TroopUnit unit;

    if (this.level.escortIndex > 0 && this.level.units[this.level.escortIndex].state == 32 && (unit = (TroopUnit)this.level.units[this.level.escortIndex]).action != 0 && this.canAttack(unit) && !unit.onRoad && unit.visible)
      best = this.level.escortIndex;

    // Example: with the escort 60 px away and the player 40 px away by chebyshevDistance, the
    // player replaces the escort; at equal distance the escort stays.
    if ((unit = (TroopUnit)this.level.units[this.level.playerIndex]).action != 0 && this.canAttack(unit) && !unit.onRoad && unit.visible)
      if (best < 0)
        best = this.level.playerIndex;
      else if (Unit.chebyshevDistance(unit.posX, unit.posY, this.posX, this.posY) < Unit.chebyshevDistance(this.level.units[best].posX, this.level.units[best].posY, this.posX, this.posY))
        best = this.level.playerIndex;

    if ((unit = (TroopUnit)this.level.units[this.level.partnerIndex]).state == 2 && unit.action != 0 && this.canAttack(unit) && !unit.onRoad && unit.visible)
      if (best < 0)
        best = this.level.partnerIndex;
      else if (Unit.chebyshevDistance(unit.posX, unit.posY, this.posX, this.posY) < Unit.chebyshevDistance(this.level.units[best].posX, this.level.units[best].posY, this.posX, this.posY))
        best = this.level.partnerIndex;

    return best;
  }

  /**
   * Decides whether this unit sees or reaches the given unit, using a zone that depends on state.
   * A null unit is never attackable.
   */
  private boolean canAttack(Unit unit)
  {
    if (unit == null)
      return false;
    else
    {
      // direction is the code from directionTo that the cone test compares with Unit.dirCodes.
      // Retreating units and states 36 to 38 skip the cone and see in every direction up to
      // sightRange, given a clear line.
      int direction = this.directionTo(unit.posX, unit.posY);

      if (this.state == 5)
      {
        // Ranged units watch a 64 px wide strip that starts 16 px below them and reaches down
        // sightRange minus 16 px. Facing 6 puts the strip to the left, facing 12 to the right, and
        // any other facing centres it. Example: with 304 px sight, the strip is 288 px tall.
        if (this.facing == 6)
          return unit.overlaps((this.posX >> 8) - 64, (this.posY >> 8) + 16, 64, (this.sightRange >> 8) - 16);
        else if (this.facing == 12)
          return unit.overlaps(this.posX >> 8, (this.posY >> 8) + 16, 64, (this.sightRange >> 8) - 16);
        else
          return unit.overlaps((this.posX >> 8) - 32, (this.posY >> 8) + 16, 64, (this.sightRange >> 8) - 16);
      }
      else if (this.state == 6)
      {
        // The catapult zone is 96 px wide, centred on the unit, and reaches down sightRange (48
        // px). It also needs a clear line and a foe off the road.
        if (unit.overlaps((this.posX >> 8) - 48, this.posY >> 8, 96, this.sightRange >> 8) && this.level.hasClearPathBetween(this, unit) && !((TroopUnit)unit).onRoad)
          return true;
        else
          return false;
      }
      else if (!this.retreating && this.state != 36 && this.state != 37 && this.state != 38)
      {
        // Anything within 24 px is seen regardless of facing and walls.
        if (Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) < 6144)
          return true;
        else
        {
          int index;

          // Position of the current facing in the direction table
          for (index = 0; index < 8 && Unit.dirCodes[index] != this.facing; index++);

          // Cone test: straight ahead a foe is seen up to sightRange, in the two neighbouring
          // entries of Unit.dirCodes up to half of that, and not at all otherwise. A clear line is
          // also required, and indexes 0 and 7 wrap to the other end. Example: with 96 px sight, a
          // foe 60 px away in a neighbouring direction is not seen.
          if (index == 0)
            return (direction != Unit.dirCodes[0] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange) && (direction != Unit.dirCodes[7] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange >> 1) && (direction != Unit.dirCodes[1] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange >> 1) || !this.level.hasClearPathBetween(this, unit) ? false : true;
          else if (index == 7)
            return (direction != Unit.dirCodes[index] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange) && (direction != Unit.dirCodes[index - 1] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange >> 1) && (direction != Unit.dirCodes[0] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange >> 1) || !this.level.hasClearPathBetween(this, unit) ? false : true;
          else
            return (direction != Unit.dirCodes[index] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange) && (direction != Unit.dirCodes[index - 1] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange >> 1) && (direction != Unit.dirCodes[index + 1] || Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) >= this.sightRange >> 1) || !this.level.hasClearPathBetween(this, unit) ? false : true;
        }
      }
      else
        return this.level.hasClearPathBetween(this, unit) && Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) < this.sightRange ? true : false;
    }
  }

  /**
   * Applies a hit of the given damage from a source at hitX, hitY, whose kind is sourceState. The
   * boss ignores hits. Ranged units lose twice the damage; other kinds lose ten times it when
   * standing, or three times while walking or sidestepping. Health at or below 0 starts the fall,
   * and a survivor starts the hit reaction.
   */
  public final void onHit(int hitX, int hitY, int damage, int sourceState)
  {
    if (this.state != 35)
    {
      if (this.state == 6)
      {
        // Catapult immunities: while idle; against hits from below except sources 13 and 34;
        // against source 1 or 2 while the player or partner stands below it; and against source
        // 129, the kind number that setAction passes to addSprite for cavalry and state 38.
        if (this.action == 2)
          return;

        if (hitY > this.posY && sourceState != 13 && sourceState != 34)
          return;

        if (sourceState == 1 && this.level.units[this.level.playerIndex].posY > this.posY)
          return;

        if (sourceState == 2 && this.level.units[this.level.partnerIndex].posY > this.posY)
          return;

        if (sourceState == 129)
          return;
      }

      if (this.state == 24 && sourceState == 129)
        return;

      if (this.state == 5)
      {
        // Ranged units die outright on negative damage, or when nextInt() % 10 comes out as 9, the
        // only value above 8.
        if (damage < 0 || this.level.random.nextInt() % 10 > 8)
        {
          this.hitCount = -1;
          this.setAction(9);
          return;
        }

        this.healthBarTimer = 2000;
        int effectX = (this.posX >> 8) + this.level.random.nextInt() % 16;
        int effectY = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, effectX, effectY, effectY);
        effectX = (this.posX >> 8) + this.level.random.nextInt() % 16;
        effectY = (this.posY >> 8) + this.level.random.nextInt() % 16;
        this.level.addSprite(132, effectX, effectY, effectY);
        // Example: 75 health and damage 7 leave 75 - 14 = 61.
        this.hitCount -= damage << 1;

        if (this.hitCount <= 0)
        {
          this.level.showMessageChars(this.level.resources.getTextChars(200), 4);
          this.setAction(9);
        }

        return;
      }

      this.healthBarTimer = 2000;

      // A hit whose source is 5632 to 12800 (22 to 50 px) away vertically either kills outright or
      // does nothing. It kills only when the source is also within 1536 (6 px) horizontally;
      // otherwise only healthBarTimer is set.
      if (Math.abs(this.posY - hitY) > 5632 && Math.abs(this.posY - hitY) < 12800)
      {
        if (Math.abs(hitX - this.posX) < 1536)
        {
          this.hitCount = -1;
          ++this.level.oneShotKills;
          this.level.showMessageChars(this.level.resources.getTextChars(199), 3);
          this.setAction(9);
          return;
        }
      }
      else
      {
        // Example: 50 health and damage 2 leave 30 when standing, or 44 while in action 4 or 67;
        // damage 5 while standing empties it.
        if (this.action != 4 && this.action != 67)
          this.hitCount -= damage * 10;
        else
          this.hitCount -= damage * 3;

        if (this.hitCount <= 0)
        {
          this.level.showMessageChars(this.level.resources.getTextChars(200), 4);
          this.setAction(9);
          return;
        }

        // Source 1 makes the player the foe and source 2 the partner, which idle infantry then
        // chase.
        if (sourceState == 1)
          this.foeIndex = this.level.playerIndex;
        else if (sourceState == 2)
          this.foeIndex = this.level.partnerIndex;

        if (this.state == 35)
        {
          this.velX -= 3;
          return;
        }

        // A unit already in its hit reaction only loses health. Otherwise two effect sprites
        // appear within 15 px, and the reaction starts.
        if (this.action != 6)
        {
          int effectX = (this.posX >> 8) + this.level.random.nextInt() % 16;
          int effectY = (this.posY >> 8) + this.level.random.nextInt() % 16;
          this.level.addSprite(132, effectX, effectY, effectY);
          effectX = (this.posX >> 8) + this.level.random.nextInt() % 16;
          effectY = (this.posY >> 8) + this.level.random.nextInt() % 16;
          this.level.addSprite(132, effectX, effectY, effectY);
          this.setAction(6);
        }
      }
    }
  }

  /**
   * Directs the unit at point x, y. Mode 1 makes the player the foe and mode 2 the partner; any
   * other mode keeps foeIndex. Cavalry only turn toward the point. The first call starts action
   * 14; later calls during action 14 add a volley for the catapult, or, for other kinds, push
   * nearby infantry into a sidestep and add 1000 ms to this unit's timer.
   */
  public final void order(int x, int y, int mode)
  {
    if (this.state == 24)
      this.faceToward(x, y);
    else
    {
      // Action 14 faces this point when it starts.
      this.aimY = y;
      this.aimX = x;

      if (mode == 2)
        this.foeIndex = this.level.partnerIndex;
      else if (mode == 1)
        this.foeIndex = this.level.playerIndex;

      if (this.action == 14)
      {
        if (this.state == 6)
        {
          // Each extra order adds one volley, which updateCatapult counts down at 1200 ms of each
          // volley.
          ++this.patience;
          return;
        }

        for (int index = 0; index < this.level.units.length; index++)
        {
          // Infantry within 32 px are switched to a sidestep through setAction, unlike the direct
          // field writes in setAction(14).
          if (this.level.units[index] != null && this.level.units[index].action != 10 && this.level.units[index].action != 9 && (this.level.units[index].state == 3 || this.level.units[index].state == 4) && Unit.chebyshevDistance(this.posX, this.posY, this.level.units[index].posX, this.level.units[index].posY) < 8192)
            this.level.units[index].setAction(67);
        }

        // Lengthens the current action 14 by 1000 ms.
        this.timer += 1000;
      }
      else
        this.setAction(14);
    }
  }

  /**
   * Stores facing, picks the sprite sequence from state, action and facing, and starts it. Facing
   * is one of the eight codes 1, 2, 4, 8 and the ORed pairs 3, 6, 12, 9. A combination with no
   * table entry keeps the current sequence, read as sprite.sequence << 1. The later overrides for
   * falling support units and for the boss win over the tables.
   */
  public final void setFacing(int facing)
  {
    this.facing = facing;
    int sequence = this.sprite.sequence << 1;

    // Catapult: actions 11 and 14 choose by lane, while action 12, falls, and every other action
    // each have one fixed sequence.
    if (this.state == 6)
    {
      if (this.action != 11 && this.action != 14)
      {
        if (this.action == 12)
          sequence = 34950;
        else if (this.action != 10 && this.action != 9)
          sequence = 34920;
        else
          sequence = 34834;
      }
      else if (this.lane <= 0)
        sequence = 36126;
      else if (this.lane == 1)
        sequence = 36032;
      else if (this.lane == 2)
        sequence = 35738;
      else if (this.lane == 3)
        sequence = 35938;
      else if (this.lane >= 4)
        sequence = 35844;
    }
    else
    {
      // Ranged units use one sequence for both actions 9 and 10; only actions 2, 11 and 12 look at
      // facing.
      if (this.state == 5)
      {
        if (this.action != 12 && this.action != 11)
        {
          if (this.action != 2 && this.action != 11)
          {
            if (this.action == 9 || this.action == 10)
              sequence = 33258;
          }
          else if (facing == 6)
            sequence = 33520;
          else if (facing == 12)
            sequence = 33532;
          else
            sequence = 33508;
        }
        else if (facing == 6)
          sequence = 33578;
        else if (facing == 12)
          sequence = 33612;
        else
          sequence = 33544;
      }
      else if (this.state == 4)
      {
        // State 4 tables, by action: idle, strike (12), hit reaction (6), wind-up (11 and 14),
        // fall (9 and 10), and walking or sidestep (4 and 67).
        if (this.action == 2)
        {
          if (facing == 1)
            sequence = 8986;
          else if (facing == 2)
            sequence = 8920;
          else if (facing == 4)
            sequence = 9184;
          else if (facing == 8)
            sequence = 9382;
          else if (facing == 3)
            sequence = 9052;
          else if (facing == 6)
            sequence = 9250;
          else if (facing == 12)
            sequence = 9316;
          else if (facing == 9)
            sequence = 9118;
        }
        else if (this.action == 12)
        {
          if (facing == 1)
            sequence = 8234;
          else if (facing == 2)
            sequence = 8216;
          else if (facing == 4)
            sequence = 8288;
          else if (facing == 8)
            sequence = 8342;
          else if (facing == 3)
            sequence = 8252;
          else if (facing == 6)
            sequence = 8306;
          else if (facing == 12)
            sequence = 8324;
          else if (facing == 9)
            sequence = 8270;
        }
        else if (this.action != 4 && this.action != 67)
        {
          if (this.action == 6)
          {
            if (facing == 1)
              sequence = 7306;
            else if (facing == 2)
              sequence = 7176;
            else if (facing == 4)
              sequence = 7696;
            else if (facing == 8)
              sequence = 8086;
            else if (facing == 3)
              sequence = 7436;
            else if (facing == 6)
              sequence = 7826;
            else if (facing == 12)
              sequence = 7956;
            else if (facing == 9)
              sequence = 7566;
          }
          else if (this.action != 11 && this.action != 14)
          {
            if (this.action == 10 || this.action == 9)
            {
              if (facing == 1)
                sequence = 2790;
              else if (facing == 2)
                sequence = 2428;
              else if (facing == 4)
                sequence = 3152;
              else if (facing == 8)
                sequence = 3486;
              else if (facing == 3)
                sequence = 2790;
              else if (facing == 6)
                sequence = 3152;
              else if (facing == 12)
                sequence = 3486;
              else if (facing == 9)
                sequence = 2790;
            }
          }
          else if (facing == 1)
            sequence = 8430;
          else if (facing == 2)
            sequence = 8360;
          else if (facing == 4)
            sequence = 8640;
          else if (facing == 8)
            sequence = 8850;
          else if (facing == 3)
            sequence = 8500;
          else if (facing == 6)
            sequence = 8710;
          else if (facing == 12)
            sequence = 8780;
          else if (facing == 9)
            sequence = 8570;
        }
        else if (facing == 1)
          sequence = 9578;
        else if (facing == 2)
          sequence = 9448;
        else if (facing == 4)
          sequence = 9968;
        else if (facing == 8)
          sequence = 10358;
        else if (facing == 3)
          sequence = 9708;
        else if (facing == 6)
          sequence = 10098;
        else if (facing == 12)
          sequence = 10228;
        else if (facing == 9)
          sequence = 9838;
      }
      else if (this.state != 24 && this.state != 38)
      {
        // Every state other than 4, 5, 6, 24 and 38 uses this set, with the same action groups as
        // the state 4 tables.
        if (this.action == 2)
        {
          if (facing == 1)
            sequence = 5674;
          else if (facing == 2)
            sequence = 5608;
          else if (facing == 4)
            sequence = 5872;
          else if (facing == 8)
            sequence = 6070;
          else if (facing == 3)
            sequence = 5740;
          else if (facing == 6)
            sequence = 5938;
          else if (facing == 12)
            sequence = 6004;
          else if (facing == 9)
            sequence = 5806;
        }
        else if (this.action == 12)
        {
          if (facing == 1)
            sequence = 4922;
          else if (facing == 2)
            sequence = 4904;
          else if (facing == 4)
            sequence = 4976;
          else if (facing == 8)
            sequence = 5030;
          else if (facing == 3)
            sequence = 4940;
          else if (facing == 6)
            sequence = 4994;
          else if (facing == 12)
            sequence = 5012;
          else if (facing == 9)
            sequence = 4958;
        }
        else if (this.action != 4 && this.action != 67)
        {
          if (this.action == 6)
          {
            if (facing == 1)
              sequence = 3994;
            else if (facing == 2)
              sequence = 3864;
            else if (facing == 4)
              sequence = 4384;
            else if (facing == 8)
              sequence = 4774;
            else if (facing == 3)
              sequence = 4124;
            else if (facing == 6)
              sequence = 4514;
            else if (facing == 12)
              sequence = 4644;
            else if (facing == 9)
              sequence = 4254;
          }
          else if (this.action != 11 && this.action != 14)
          {
            if (this.action == 10 || this.action == 9)
            {
              if (facing == 1)
                sequence = 2790;
              else if (facing == 2)
                sequence = 2428;
              else if (facing == 4)
                sequence = 3152;
              else if (facing == 8)
                sequence = 3486;
              else if (facing == 3)
                sequence = 2790;
              else if (facing == 6)
                sequence = 3152;
              else if (facing == 12)
                sequence = 3486;
              else if (facing == 9)
                sequence = 2790;
            }
          }
          else if (facing == 1)
            sequence = 5118;
          else if (facing == 2)
            sequence = 5048;
          else if (facing == 4)
            sequence = 5328;
          else if (facing == 8)
            sequence = 5538;
          else if (facing == 3)
            sequence = 5188;
          else if (facing == 6)
            sequence = 5398;
          else if (facing == 12)
            sequence = 5468;
          else if (facing == 9)
            sequence = 5258;
        }
        else if (facing == 1)
          sequence = 6266;
        else if (facing == 2)
          sequence = 6136;
        else if (facing == 4)
          sequence = 6656;
        else if (facing == 8)
          sequence = 7046;
        else if (facing == 3)
          sequence = 6396;
        else if (facing == 6)
          sequence = 6786;
        else if (facing == 12)
          sequence = 6916;
        else if (facing == 9)
          sequence = 6526;
      }
      else if (this.action != 2 && this.action != 11)
      {
        // States 24 and 38: idle and wind-up share one table. Walking, sidestep and the cavalry
        // dodge share another, and the hit reaction, the throw (110) and falls each have their
        // own.
        if (this.action != 4 && this.action != 67 && (this.action != 12 || this.state != 24))
        {
          if (this.action == 6)
          {
            if (facing == 1)
              sequence = 10618;
            else if (facing == 2)
              sequence = 10488;
            else if (facing == 4)
              sequence = 11008;
            else if (facing == 8)
              sequence = 11398;
            else if (facing == 3)
              sequence = 10748;
            else if (facing == 6)
              sequence = 11138;
            else if (facing == 12)
              sequence = 11268;
            else if (facing == 9)
              sequence = 10878;
          }
          else if (this.action != 110 && (this.action != 11 || this.state != 38))
          {
            if (this.action == 10 || this.action == 9)
            {
              if (facing == 1)
                sequence = 2790;
              else if (facing == 2)
                sequence = 2428;
              else if (facing == 4)
                sequence = 3152;
              else if (facing == 8)
                sequence = 3486;
              else if (facing == 3)
                sequence = 2790;
              else if (facing == 6)
                sequence = 3152;
              else if (facing == 12)
                sequence = 3486;
              else if (facing == 9)
                sequence = 2790;
            }
          }
          else if (facing == 1)
            sequence = 11792;
          else if (facing == 2)
            sequence = 11672;
          else if (facing == 4)
            sequence = 12152;
          else if (facing == 8)
            sequence = 12512;
          else if (facing == 3)
            sequence = 11912;
          else if (facing == 6)
            sequence = 12272;
          else if (facing == 12)
            sequence = 12392;
          else if (facing == 9)
            sequence = 12032;
        }
        else if (facing == 1)
          sequence = 12762;
        else if (facing == 2)
          sequence = 12632;
        else if (facing == 4)
          sequence = 13152;
        else if (facing == 8)
          sequence = 13542;
        else if (facing == 3)
          sequence = 12892;
        else if (facing == 6)
          sequence = 13282;
        else if (facing == 12)
          sequence = 13412;
        else if (facing == 9)
          sequence = 13022;
      }
      else if (facing == 1)
        sequence = 11546;
      else if (facing == 2)
        sequence = 11528;
      else if (facing == 4)
        sequence = 11600;
      else if (facing == 8)
        sequence = 11654;
      else if (facing == 3)
        sequence = 11564;
      else if (facing == 6)
        sequence = 11618;
      else if (facing == 12)
        sequence = 11636;
      else if (facing == 9)
        sequence = 11582;
    }

    // A sidestep plays backwards, and only action 67 sets sprite.reverse.
    this.sprite.reverse = this.action == 67;

    if ((this.state == 36 || this.state == 37 || this.state == 38) && (this.action == 10 || this.action == 9))
      sequence = 3486;

    if (this.state == 35)
    {
      if (this.action == 2)
        sequence = 33758;
      else if (this.action == 4)
        sequence = 34592;
      else if (this.action == 9)
        sequence = 33858;
      else if (this.action == 10)
        sequence = 33758;
    }

    // Actions 9, 10 and 110, and every action of state 5 except 6, start with (false, false).
    // Action 6 starts with (true, false), and the rest with (false, true). The routines that wait
    // on sprite.playing to leave actions 6, 9, 10 and 110 run on the sprite started here.
    if (this.action == 6)
      this.sprite.play(sequence, true, false);
    else if (this.action == 110)
      this.sprite.play(sequence, false, false);
    else if (this.action != 10 && this.action != 9 && this.state != 5)
      this.sprite.play(sequence, false, true);
    else
      this.sprite.play(sequence, false, false);
  }
}
