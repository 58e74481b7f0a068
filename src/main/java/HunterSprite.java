import javax.microedition.lcdui.Graphics;

/**
 * Guard that patrols waypoints and spots the player or partner. It alerts, charges, attacks once,
 * retreats, and re-pursues while a target is still in sight.
 */
public final class HunterSprite extends Unit {
    public int targetIndex3;
    public boolean attached;
    public int savedX;
    public int savedY;
    public boolean hasFired;
    public int lastX;
    public int lastY;
    public int pathIndex;
    /**
     * Stored as triples; only the first two values of each triple are read, as pixel x and y.
     */
    public int[] waypoints;

    public HunterSprite(final GameScreen level) {
        super(level);
    }

    @Override
    public final void reset(final int x, final int y, final int type, final int facing) {
        super.reset(x, y, type, facing);
        super.passMask = 5;
        this.setAction(2);
        this.attached = false;
        this.setHitBox(-12, -16, 24, 16);
    }

    @Override
    public final void moveTo(final int dx, final int dy) {
    }

    @Override
    public final void setAction(int newAction) {
        // Once action 9 is set, every later change is ignored. updateLogic therefore writes action
        // 10 directly.
        if (super.action == 9) {
            return;
        }
        super.action = newAction;
        dispatch: {
            if (newAction == 2) {
                super.blocked = false;
                super.velX = 0;
                super.velY = 0;
                if (super.facing == 2) {
                    super.sprite.play(1936, false, true);
                } else {
                    super.sprite.play(2050, false, true);
                }
                // Advances to the next waypoint, wrapping to 0 after the last complete triple. For
                // example, length 9 gives indices 0, 1, 2. Any exception while reading drops the
                // waypoints, and the unit then idles in place.
                if (this.waypoints != null) {
                    try {
                        super.timer = 2000;
                        ++this.pathIndex;
                        if (this.pathIndex >= this.waypoints.length / 3) {
                            this.pathIndex = 0;
                        }
                        super.destX = this.waypoints[this.pathIndex * 3] << 8;
                        super.destY = this.waypoints[this.pathIndex * 3 + 1] << 8;
                        return;
                    } catch (Exception ex) {
                        this.waypoints = null;
                        return;
                    }
                }
            } else if (newAction == 64) {
                // Each axis moves toward the target. An equal coordinate counts as "not less" and
                // gets the negative velocity; the overshoot snap in updateLogic then settles it.
                // Speeds are 2 here, 14 for 65 and 67, 7 for 4, and 10 for 12.
                if (super.posX < super.targetX) {
                    super.velX = 2;
                    super.facing = 2;
                } else {
                    super.velX = -2;
                    super.facing = 8;
                }
                if (super.posY < super.targetY) {
                    super.velY = 2;
                } else {
                    super.velY = -2;
                }
                if (super.facing == 2) {
                    super.sprite.play(1936, false, true);
                    return;
                }
                super.sprite.play(2050, false, true);
                return;
            } else if (newAction == 65) {
                if (super.posX < super.targetX) {
                    super.velX = 14;
                    super.facing = 2;
                } else {
                    super.velX = -14;
                    super.facing = 8;
                }
                if (super.posY < super.targetY) {
                    super.velY = 14;
                } else {
                    super.velY = -14;
                }
                if (super.facing == 2) {
                    super.sprite.play(2164, true, true);
                    return;
                }
                super.sprite.play(2230, true, true);
                return;
            } else if (newAction == 67) {
                super.blocked = false;
                if (super.posX < super.targetX) {
                    super.velX = 14;
                    super.facing = 2;
                } else {
                    super.velX = -14;
                    super.facing = 8;
                }
                if (super.posY < super.targetY) {
                    super.velY = 14;
                } else {
                    super.velY = -14;
                }
                if (super.facing == 2) {
                    super.sprite.play(2164, true, true);
                    return;
                }
                super.sprite.play(2230, true, true);
                return;
            } else if (newAction == 4) {
                if (super.posX < super.targetX) {
                    super.velX = 7;
                    super.facing = 2;
                } else {
                    super.velX = -7;
                    super.facing = 8;
                }
                if (super.posY < super.targetY) {
                    super.velY = 7;
                } else {
                    super.velY = -7;
                }
                if (super.facing == 2) {
                    super.sprite.play(2296, true, true);
                    return;
                }
                super.sprite.play(2362, true, true);
                return;
            } else if (newAction == 66) {
                super.blocked = false;
                // Alert: turns to face the target and stands still for 2000 before pursuing.
                if (this.targetIndex3 >= 0) {
                    this.faceToward(super.level.units[this.targetIndex3].posX, super.level.units[this.targetIndex3].posY);
                }
                super.velX = 0;
                super.velY = 0;
                super.timer = 2000;
                ((GameWorld)super.level).resources.playMusic(17);
                if (super.facing == 2) {
                    super.sprite.play(1616, true, true);
                    return;
                }
                super.sprite.play(1650, true, true);
                return;
            } else if (newAction == 9 || newAction == 100) {
                super.velX = 0;
                super.velY = 0;
                super.posZ = 0;
                super.timer = 500;
                if (super.facing == 2) {
                    super.sprite.play(1684, true, false);
                    return;
                }
                super.sprite.play(1810, true, false);
                return;
            } else {
                if (newAction != 12) {
                    break dispatch;
                }
                this.hasFired = false;
                // The attack keeps the current horizontal direction rather than aiming at the
                // target. A zero velX counts as leftward.
                if (super.velX > 0) {
                    super.velX = 10;
                    super.facing = 2;
                } else {
                    super.velX = -10;
                    super.facing = 8;
                }
                if (super.posY < super.targetY) {
                    super.velY = 10;
                } else {
                    super.velY = -10;
                }
                super.timer = 2000;
                ((GameWorld)super.level).resources.playMusic(17);
                if (super.facing == 2) {
                    super.sprite.play(1292, true, false);
                    return;
                }
                super.sprite.play(1454, true, false);
                return;
            }
        }
    }

    @Override
    public final void updateLogic(final int elapsed) {
        if (super.action == 10) {
            return;
        }
        // While level.finished holds and this unit is within 50176 of (level.posY,
        // level.shakeTimer), it saves its position once and heads there. When finished clears, it
        // paths back.
        if (super.level.finished && Unit.withinRadius(super.posX, super.posY, super.level.posY, super.level.shakeTimer, 50176) && !this.attached) {
            this.attached = true;
            this.savedX = super.posX;
            this.savedY = super.posY;
            this.startPathTo(super.level.posY, super.level.shakeTimer);
        }
        if (!super.level.finished && this.attached) {
            this.attached = false;
            this.startPathTo(this.savedX, this.savedY);
        }
        // Step back to the last position when standing on a tile this unit may not enter.
        if ((super.level.collisionMap[super.level.tileIndex(super.posX >> 8, super.posY >> 8)] & (~super.passMask | 0x40 | 0x10)) != 0x0) {
            super.posX = this.lastX;
            super.posY = this.lastY;
            super.targetX = super.posX;
            super.targetY = super.posY;
            super.destX = super.posX;
            super.destY = super.posY;
            this.setAction(2);
            return;
        }
        // Only positions on allowed tiles are saved, so stepping back always returns to one.
        this.lastX = super.posX;
        this.lastY = super.posY;
        if (super.action == 4) {
            this.targetIndex3 = this.findTargetIndex();
            if (this.targetIndex3 >= 0) {
                this.setAction(66);
                super.level.hit(super.level.units[this.targetIndex3].posX, super.level.units[this.targetIndex3].posY);
                return;
            }
            // Snaps to the tile target when a step overshoots it. The unit then takes the next
            // tile until destX/destY is reached.
            if ((super.velX < 0 && super.posX < super.targetX) || (super.velX > 0 && super.posX > super.targetX)) {
                super.velX = 0;
                super.posX = super.targetX;
            }
            if ((super.velY < 0 && super.posY < super.targetY) || (super.velY > 0 && super.posY > super.targetY)) {
                super.posY = super.targetY;
                super.velY = 0;
            }
            if (super.posX != super.targetX || super.posY != super.targetY) {
                return;
            }
            if (super.posX != super.destX || super.posY != super.destY) {
                this.chooseNextStep();
                return;
            }
            this.setAction(2);
            return;
        }
        else if (super.action == 65) {
            // Reaching the 16x16 pixel box around the target starts the attack.
            if (this.targetIndex3 >= 0 && this.overlaps((super.level.units[this.targetIndex3].posX >> 8) - 8, (super.level.units[this.targetIndex3].posY >> 8) - 8, 16, 16)) {
                this.setAction(12);
            }
            if ((super.velX < 0 && super.posX < super.targetX) || (super.velX > 0 && super.posX > super.targetX)) {
                super.velX = 0;
                super.posX = super.targetX;
            }
            if ((super.velY < 0 && super.posY < super.targetY) || (super.velY > 0 && super.posY > super.targetY)) {
                super.posY = super.targetY;
                super.velY = 0;
            }
            if (super.posX != super.targetX || super.posY != super.targetY) {
                return;
            }
            if (this.targetIndex3 >= 0) {
                this.startPathTo(super.level.units[this.targetIndex3].posX, super.level.units[this.targetIndex3].posY);
                return;
            }
            this.setAction(2);
            return;
        }
        else if (super.action == 67) {
            super.timer -= elapsed;
            if ((super.velX < 0 && super.posX < super.targetX) || (super.velX > 0 && super.posX > super.targetX)) {
                super.velX = 0;
                super.posX = super.targetX;
            }
            if ((super.velY < 0 && super.posY < super.targetY) || (super.velY > 0 && super.posY > super.targetY)) {
                super.posY = super.targetY;
                super.velY = 0;
            }
            if (super.posX != super.targetX || super.posY != super.targetY) {
                return;
            }
            // The retreat ends at its destination or when the timer runs out. The unit then
            // re-alerts on a live target or idles.
            if ((super.posX == super.destX && super.posY == super.destY) || super.timer < 0) {
                if (this.targetIndex3 >= 0) {
                    this.startPathTo(super.level.units[this.targetIndex3].posX, super.level.units[this.targetIndex3].posY);
                    this.setAction(66);
                    return;
                }
                this.setAction(2);
                return;
            }
            this.startPathTo(super.destX, super.destY);
            return;
        }
        else if (super.action == 2) {
            this.targetIndex3 = this.findTargetIndex();
            if (this.targetIndex3 >= 0) {
                this.setAction(66);
                super.level.hit(super.level.units[this.targetIndex3].posX, super.level.units[this.targetIndex3].posY);
                return;
            }
            super.timer -= elapsed;
            if (super.timer < 0) {
                if (super.posX == super.destX && super.posY == super.destY) {
                    this.setAction(2);
                }
                else {
                    this.startPathTo(super.destX, super.destY);
                }
                if (!this.attached) {
                    return;
                }
                // While attached, the idle step is immediately replaced by a charge.
                this.setAction(65);
                return;
            }
        }
        else if (super.action == 64) {
            super.timer -= elapsed;
            if (super.timer < 0) {
                this.setAction(2);
                return;
            }
        }
        else if (super.action == 66) {
            super.timer -= elapsed;
            this.targetIndex3 = this.findTargetIndex();
            if (this.targetIndex3 >= 0 && super.timer < 0) {
                this.startPathTo(super.level.units[this.targetIndex3].posX, super.level.units[this.targetIndex3].posY);
                if (this.targetIndex3 >= 0 && this.overlaps((super.level.units[this.targetIndex3].posX >> 8) - 8, (super.level.units[this.targetIndex3].posY >> 8) - 8, 16, 16)) {
                    this.setAction(12);
                    return;
                }
                this.setAction(65);
                return;
            }
        }
        else if (super.action == 9) {
            super.timer -= elapsed;
            if (super.timer < 0) {
                ((GameWorld)super.level).resources.playMusic(21);
                // Set directly because setAction ignores every change while action is 9.
                super.action = 10;
                return;
            }
        }
        else if (super.action == 12) {
            super.timer -= elapsed;
            if (!this.hasFired) {
                // targetIndex3 must be a valid slot here. The target is hit once per attack, with
                // amount 1.
                super.level.units[this.targetIndex3].onTileHit(super.posX, super.posY, 1, super.state);
                this.hasFired = true;
            }
            if (!super.sprite.playing) {
                // nextInt() % 2 is -1, 0 or 1, so each axis retreats by -64, 0 or +64 pixels.
                this.startPathTo(super.posX + super.level.random.nextInt() % 2 * 16384, super.posY + super.level.random.nextInt() % 2 * 16384);
                super.timer = 2000;
                this.setAction(67);
                return;
            }
        }
        else if (super.action == 11) {
            super.timer -= elapsed;
            if (super.timer < 0) {
                this.setAction(11);
            }
        }
    }

    /**
     * The player takes priority over the partner. Targets with action 0 or not visible are
     * ignored. Both slots must hold TroopUnit, or the cast throws.
     */
    private int findTargetIndex() {
        final TroopUnit player = (TroopUnit)super.level.units[super.level.playerIndex];
        if (player.action != 0 && this.isTargetReachable(player) && player.visible) {
            return super.level.playerIndex;
        }
        final TroopUnit partner = (TroopUnit)super.level.units[super.level.partnerIndex];
        if (partner.action != 0 && this.isTargetReachable(partner) && partner.visible) {
            return super.level.partnerIndex;
        }
        return -1;
    }

    private boolean isTargetReachable(final Unit unit) {
        // The search box is 128x128 pixels centred on this unit, i.e. 64 pixels each way, and a
        // clear path is also required.
        if (unit.overlaps((super.posX >> 8) - 64, (super.posY >> 8) - 64, 128, 128) && super.level.hasClearPathBetween(this, unit)) {
            return true;
        }
        return false;
    }

    @Override
    public final void onTileHit(final int x, final int y, final int amount, final int sourceType) {
        if (super.action == 9 || super.action == 10) {
            return;
        }
        super.level.showMessageChars(((GameWorld)super.level).resources.getTextChars(200), 4);
        this.setAction(9);
        // Slots 0 and 1 and null slots are skipped. Each matching unit within 24576 adds one
        // level.hit at this unit's own position.
        for (int i = 2; i < super.level.units.length; ++i) {
            if (super.level.units[i] != null) {
                final Unit unit = super.level.units[i];
                if (unit.action != 10 && unit.action != 9 && (unit.state == 3 || unit.state == 4 || unit.state == 24 || unit.state == 6 || unit.state == 29) && Unit.withinRadius(super.posX, super.posY, unit.posX, unit.posY, 24576)) {
                    super.level.hit(super.posX, super.posY);
                }
            }
        }
    }

    @Override
    public final void render(final Graphics graphics, final GameScreen2 gameScreen2) {
        if (super.visible) {
            if (super.action != 10) {
                gameScreen2.drawAnimation(30264, 0, (super.posX >> 8) - (super.level.cameraX2 >> 8), 22 + (super.posY >> 8) - (super.level.cameraY2 >> 8) - 2);
            }
            super.render(graphics, gameScreen2);
            super.screenX -= 2;
            super.screenWidth += 4;
            super.screenHeight += 10;
        }
    }
}
