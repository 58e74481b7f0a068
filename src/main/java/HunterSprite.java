/*
 * Drives a guard unit through a state machine keyed on action: waiting at a waypoint (2), walking
 * a path step by step (4), alerted (66), chasing (65), attacking (12), backing off (67) and dying
 * (9, then 10). Each frame updateLogic handles the current action and calls setAction, which sets
 * velocity, facing, timer and animation for the new one. updateLogic never adds velocity to
 * position; it only snaps the unit onto targetX/targetY when a step overshoots. When
 * findTargetIndex sees the player or partner, the level alarm is raised. Guards near a raised
 * alarm walk to its spot and go back to savedX/savedY once it clears.
 */
import javax.microedition.lcdui.Graphics;

public final class HunterSprite extends Unit {
    /**
     * Holds the slot in level.units of the unit last found by findTargetIndex, or -1 when none is
     * in view.
     */
    public int spottedIndex;
    /**
     * True while this guard responds to an alarm; it is set only once on entering the alarm
     * radius, so savedX/savedY keep the position from before the alarm.
     */
    public boolean attached;
    public int savedX;
    public int savedY;
    public boolean hasFired;
    /**
     * Last position that passed the tile check in updateLogic, used to step back off a forbidden
     * tile.
     */
    public int lastX;
    public int lastY;
    /**
     * Index of the current waypoint triple; it is advanced before use, so from 0 the first
     * waypoint visited is triple 1.
     */
    public int pathIndex;
    /**
     * Flat triples: offsets 0 and 1 are read as x and y and shifted left 8 into position units;
     * the third value of each triple is not read here.
     */
    public int[] waypoints;

    public HunterSprite(final GameScreen level) {
        super(level);
    }

    @Override
    public final void reset(final int type, final int x, final int y, final int z) {
        super.reset(type, x, y, z);
        // passMask 5 makes the tile check in updateLogic accept only bits 0 and 2.
        this.passMask = 5;
        this.setAction(2);
        this.attached = false;
        this.setHitBox(-12, -16, 24, 16);
    }

    @Override
    public final void moveTo(final int x, final int y) {
    }

    @Override
    public final void setAction(int newAction) {
        // Once dying, every later call is ignored, so the move to action 10 is made by direct
        // assignment in updateLogic.
        if (this.action == 9) {
            return;
        }
        this.action = newAction;
        dispatch: {
            if (newAction == 2) {
                this.blocked = false;
                this.velX = 0;
                this.velY = 0;
                if (this.facing == 2) {
                    this.sprite.play(1936, false, true);
                } else {
                    this.sprite.play(2050, false, true);
                }
                // With waypoints, each entry to action 2 waits 2000 and aims at the next triple,
                // wrapping round: 9 entries give 3 waypoints, so pathIndex 3 becomes 0. Any
                // exception, such as one from a short array, drops the list, and from then on the
                // guard stays where it is.
                if (this.waypoints != null) {
                    try {
                        this.timer = 2000;
                        ++this.pathIndex;
                        if (this.pathIndex >= this.waypoints.length / 3) {
                            this.pathIndex = 0;
                        }
                        this.destX = this.waypoints[this.pathIndex * 3] << 8;
                        this.destY = this.waypoints[this.pathIndex * 3 + 1] << 8;
                        return;
                    } catch (Exception ex) {
                        this.waypoints = null;
                        return;
                    }
                }
            } else if (newAction == 64) {
                // Each axis moves at a fixed speed toward targetX/targetY. An axis already level
                // with its target gets the negative speed, and updateLogic's overshoot check then
                // snaps it back onto the target.
                if (this.posX < this.targetX) {
                    this.velX = 2;
                    this.facing = 2;
                } else {
                    this.velX = -2;
                    this.facing = 8;
                }
                if (this.posY < this.targetY) {
                    this.velY = 2;
                } else {
                    this.velY = -2;
                }
                if (this.facing == 2) {
                    this.sprite.play(1936, false, true);
                    return;
                }
                this.sprite.play(2050, false, true);
                return;
            } else if (newAction == 65) {
                // The chase speed is 14 per axis, twice the speed of action 4 and seven times that
                // of action 64.
                if (this.posX < this.targetX) {
                    this.velX = 14;
                    this.facing = 2;
                } else {
                    this.velX = -14;
                    this.facing = 8;
                }
                if (this.posY < this.targetY) {
                    this.velY = 14;
                } else {
                    this.velY = -14;
                }
                if (this.facing == 2) {
                    this.sprite.play(2164, true, true);
                    return;
                }
                this.sprite.play(2230, true, true);
                return;
            } else if (newAction == 67) {
                // Movement matches action 65 but also clears blocked; updateLogic enters this
                // action to back away after an attack.
                this.blocked = false;
                if (this.posX < this.targetX) {
                    this.velX = 14;
                    this.facing = 2;
                } else {
                    this.velX = -14;
                    this.facing = 8;
                }
                if (this.posY < this.targetY) {
                    this.velY = 14;
                } else {
                    this.velY = -14;
                }
                if (this.facing == 2) {
                    this.sprite.play(2164, true, true);
                    return;
                }
                this.sprite.play(2230, true, true);
                return;
            } else if (newAction == 4) {
                if (this.posX < this.targetX) {
                    this.velX = 7;
                    this.facing = 2;
                } else {
                    this.velX = -7;
                    this.facing = 8;
                }
                if (this.posY < this.targetY) {
                    this.velY = 7;
                } else {
                    this.velY = -7;
                }
                if (this.facing == 2) {
                    this.sprite.play(2296, true, true);
                    return;
                }
                this.sprite.play(2362, true, true);
                return;
            } else if (newAction == 66) {
                this.blocked = false;
                // The guard stops and turns toward the spotted unit; updateLogic starts the chase
                // only once this 2000 timer has run out.
                if (this.spottedIndex >= 0) {
                    this.faceToward(this.level.units[this.spottedIndex].posX, this.level.units[this.spottedIndex].posY);
                }
                this.velX = 0;
                this.velY = 0;
                this.timer = 2000;
                this.level.resources.playMusic(17);
                if (this.facing == 2) {
                    this.sprite.play(1616, true, true);
                    return;
                }
                this.sprite.play(1650, true, true);
                return;
            } else if (newAction == 9 || newAction == 100) {
                // Death also sets posZ to 0 and gives updateLogic 500 before it switches to action
                // 10.
                this.velX = 0;
                this.velY = 0;
                this.posZ = 0;
                this.timer = 500;
                if (this.facing == 2) {
                    this.sprite.play(1684, true, false);
                    return;
                }
                this.sprite.play(1810, true, false);
                return;
            } else {
                // Actions without a branch, such as 11, only change the action value.
                if (newAction != 12) {
                    break dispatch;
                }
                this.hasFired = false;
                // Facing follows the current horizontal velocity, not the target, so a unit with
                // velX 0 faces left (8). hasFired is cleared so that the attack lands only once.
                if (this.velX > 0) {
                    this.velX = 10;
                    this.facing = 2;
                } else {
                    this.velX = -10;
                    this.facing = 8;
                }
                if (this.posY < this.targetY) {
                    this.velY = 10;
                } else {
                    this.velY = -10;
                }
                this.timer = 2000;
                this.level.resources.playMusic(17);
                if (this.facing == 2) {
                    this.sprite.play(1292, true, false);
                    return;
                }
                this.sprite.play(1454, true, false);
                return;
            }
        }
    }

    @Override
    public final void updateLogic(final int elapsed) {
        if (this.action == 10) {
            return;
        }
        // While level.alarmOn holds and this unit is within 50176 of (level.alarmX,
        // level.alarmY), it saves its position once and heads there. When alarmOn clears, it
        // paths back.
        if (this.level.alarmOn && Unit.withinRadius(this.posX, this.posY, this.level.alarmX, this.level.alarmY, 50176) && !this.attached) {
            this.attached = true;
            this.savedX = this.posX;
            this.savedY = this.posY;
            this.startPathTo(this.level.alarmX, this.level.alarmY);
        }
        if (!this.level.alarmOn && this.attached) {
            this.attached = false;
            this.startPathTo(this.savedX, this.savedY);
        }
        // Step back to the last position when standing on a tile this unit may not enter.
        if ((this.level.collisionMap[this.level.tileIndex(this.posX >> 8, this.posY >> 8)] & (~this.passMask | 0x40 | 0x10)) != 0x0) {
            this.posX = this.lastX;
            this.posY = this.lastY;
            // Setting target and destination to the restored position stops any further walking
            // before action 2 restarts the wait.
            this.targetX = this.posX;
            this.targetY = this.posY;
            this.destX = this.posX;
            this.destY = this.posY;
            this.setAction(2);
            return;
        }
        // lastX/lastY move only after the tile check has passed, so they hold the last accepted
        // position.
        this.lastX = this.posX;
        this.lastY = this.posY;
        if (this.action == 4) {
            this.spottedIndex = this.findTargetIndex();
            if (this.spottedIndex >= 0) {
                this.setAction(66);
                // The alarm is raised at the spotted unit's position, not the guard's.
                this.level.raiseAlarm(this.level.units[this.spottedIndex].posX, this.level.units[this.spottedIndex].posY);
                return;
            }
            // Overshoot snap: a step that crosses targetX or targetY is pulled back onto it and
            // that axis stops.
            if ((this.velX < 0 && this.posX < this.targetX) || (this.velX > 0 && this.posX > this.targetX)) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if ((this.velY < 0 && this.posY < this.targetY) || (this.velY > 0 && this.posY > this.targetY)) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            // Nothing more happens until both axes sit on the current step target. chooseNextStep
            // then continues toward destX/destY, and reaching the destination returns the guard to
            // action 2.
            if (this.posX != this.targetX || this.posY != this.targetY) {
                return;
            }
            if (this.posX != this.destX || this.posY != this.destY) {
                this.chooseNextStep();
                return;
            }
            this.setAction(2);
            return;
        }
        else if (this.action == 65) {
            // The guard has caught up when its hit box overlaps a 16-pixel square centred on the
            // target.
            if (this.spottedIndex >= 0 && this.overlaps((this.level.units[this.spottedIndex].posX >> 8) - 8, (this.level.units[this.spottedIndex].posY >> 8) - 8, 16, 16)) {
                this.setAction(12);
            }
            if ((this.velX < 0 && this.posX < this.targetX) || (this.velX > 0 && this.posX > this.targetX)) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if ((this.velY < 0 && this.posY < this.targetY) || (this.velY > 0 && this.posY > this.targetY)) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            if (this.posX != this.targetX || this.posY != this.targetY) {
                return;
            }
            // On reaching a step target during a chase, a new path starts toward the target's
            // current position.
            if (this.spottedIndex >= 0) {
                this.startPathTo(this.level.units[this.spottedIndex].posX, this.level.units[this.spottedIndex].posY);
                return;
            }
            this.setAction(2);
            return;
        }
        else if (this.action == 67) {
            this.timer -= elapsed;
            if ((this.velX < 0 && this.posX < this.targetX) || (this.velX > 0 && this.posX > this.targetX)) {
                this.velX = 0;
                this.posX = this.targetX;
            }
            if ((this.velY < 0 && this.posY < this.targetY) || (this.velY > 0 && this.posY > this.targetY)) {
                this.posY = this.targetY;
                this.velY = 0;
            }
            if (this.posX != this.targetX || this.posY != this.targetY) {
                return;
            }
            // Backing off ends at the destination, or when the 2000 set at the end of the attack
            // runs out. With a remembered target the guard paths to it again and goes back to
            // action 66.
            if ((this.posX == this.destX && this.posY == this.destY) || this.timer < 0) {
                if (this.spottedIndex >= 0) {
                    this.startPathTo(this.level.units[this.spottedIndex].posX, this.level.units[this.spottedIndex].posY);
                    this.setAction(66);
                    return;
                }
                this.setAction(2);
                return;
            }
            this.startPathTo(this.destX, this.destY);
            return;
        }
        else if (this.action == 2) {
            this.spottedIndex = this.findTargetIndex();
            if (this.spottedIndex >= 0) {
                this.setAction(66);
                this.level.raiseAlarm(this.level.units[this.spottedIndex].posX, this.level.units[this.spottedIndex].posY);
                return;
            }
            this.timer -= elapsed;
            if (this.timer < 0) {
                // When the wait runs out at the destination, re-entering action 2 picks the next
                // waypoint; otherwise the guard paths to destX/destY. A guard responding to an
                // alarm then switches to chasing.
                if (this.posX == this.destX && this.posY == this.destY) {
                    this.setAction(2);
                }
                else {
                    this.startPathTo(this.destX, this.destY);
                }
                if (!this.attached) {
                    return;
                }
                this.setAction(65);
                return;
            }
        }
        else if (this.action == 64) {
            this.timer -= elapsed;
            if (this.timer < 0) {
                this.setAction(2);
                return;
            }
        }
        else if (this.action == 66) {
            this.timer -= elapsed;
            this.spottedIndex = this.findTargetIndex();
            // A target must be in view when the 2000 alert wait has run out; while none is, the
            // guard stays in action 66.
            if (this.spottedIndex >= 0 && this.timer < 0) {
                this.startPathTo(this.level.units[this.spottedIndex].posX, this.level.units[this.spottedIndex].posY);
                if (this.spottedIndex >= 0 && this.overlaps((this.level.units[this.spottedIndex].posX >> 8) - 8, (this.level.units[this.spottedIndex].posY >> 8) - 8, 16, 16)) {
                    this.setAction(12);
                    return;
                }
                this.setAction(65);
                return;
            }
        }
        else if (this.action == 9) {
            this.timer -= elapsed;
            if (this.timer < 0) {
                this.level.resources.playMusic(21);
                // This is a direct assignment because setAction ignores every call once the action
                // is 9.
                this.action = 10;
                return;
            }
        }
        else if (this.action == 12) {
            this.timer -= elapsed;
            if (!this.hasFired) {
                // spottedIndex must be a valid slot here. The target is hit once per attack, with
                // amount 1.
                this.level.units[this.spottedIndex].onHit(this.posX, this.posY, 1, this.state);
                this.hasFired = true;
            }
            if (!this.sprite.playing) {
                // nextInt() % 2 is -1, 0 or 1, so each axis moves by -16384, 0 or 16384 (up to 64
                // pixels) for the backing-off path.
                this.startPathTo(this.posX + this.level.random.nextInt() % 2 * 16384, this.posY + this.level.random.nextInt() % 2 * 16384);
                this.timer = 2000;
                this.setAction(67);
                return;
            }
        }
        else if (this.action == 11) {
            this.timer -= elapsed;
            if (this.timer < 0) {
                // Action 11 has no setAction branch, so this only sets the same action again; the
                // timer is not refreshed.
                this.setAction(11);
            }
        }
    }

    /**
     * The player is checked before the partner, so the player wins when both are in view; a
     * candidate also needs a non-zero action and must be visible.
     */
    private int findTargetIndex() {
        final TroopUnit player = (TroopUnit)this.level.units[this.level.playerIndex];
        if (player.action != 0 && this.isTargetReachable(player) && player.visible) {
            return this.level.playerIndex;
        }
        final TroopUnit partner = (TroopUnit)this.level.units[this.level.partnerIndex];
        if (partner.action != 0 && this.isTargetReachable(partner) && partner.visible) {
            return this.level.partnerIndex;
        }
        return -1;
    }

    private boolean isTargetReachable(final Unit unit) {
        // A unit counts only if its hit box overlaps the 128-pixel square centred on this guard
        // (64 pixels each way) and level.hasClearPathBetween accepts the pair.
        if (unit.overlaps((this.posX >> 8) - 64, (this.posY >> 8) - 64, 128, 128) && this.level.hasClearPathBetween(this, unit)) {
            return true;
        }
        return false;
    }

    @Override
    public final void onHit(final int x, final int y, final int amount, final int sourceType) {
        if (this.action == 9 || this.action == 10) {
            return;
        }
        this.level.showMessageChars(this.level.resources.getTextChars(200), 4);
        this.setAction(9);
        // Slots 0 and 1 and null slots are skipped. Each matching unit within 24576 adds one
        // level.raiseAlarm at this unit's own position.
        for (int i = 2; i < this.level.units.length; ++i) {
            if (this.level.units[i] != null) {
                final Unit unit = this.level.units[i];
                if (unit.action != 10 && unit.action != 9 && (unit.state == 3 || unit.state == 4 || unit.state == 24 || unit.state == 6 || unit.state == 29) && Unit.withinRadius(this.posX, this.posY, unit.posX, unit.posY, 24576)) {
                    this.level.raiseAlarm(this.posX, this.posY);
                }
            }
        }
    }

    @Override
    public final void render(final Graphics graphics, final GameScreen2 gameScreen2) {
        if (this.visible) {
            if (this.action != 10) {
                // Drawn before super.render so the sprite paints over it, two pixels above the
                // feet line.
                gameScreen2.drawAnimation(30264, 0, (this.posX >> 8) - (this.level.cameraX >> 8), 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 2);
            }
            super.render(graphics, gameScreen2);
            // After super.render, the rectangle in screenX, screenWidth and screenHeight is grown
            // by 2 on each side and by 10 in height.
            this.screenX -= 2;
            this.screenWidth += 4;
            this.screenHeight += 10;
        }
    }
}
