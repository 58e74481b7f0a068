/**
 * Unit that makes a few random short moves, then runs off and disappears. It also runs off when
 * the player or partner comes near, or when hit.
 */
public final class WanderingSprite extends Unit {
    private int steps;

    public WanderingSprite(final GameScreen level) {
        super(level);
    }

    public final void reset(final int newState, final int x, final int y, final int z) {
        super.reset(newState, x, y, z);
        // Move budget of 2 to 5: abs(nextInt % 4) is 0..3, plus 2.
        this.steps = Math.abs(super.level.random.nextInt() % 4) + 2;
        this.setHitBox(-4, -8, 8, 8);
    }

    public final void moveTo(final int dx, final int dy) {
        // Once the budget is spent, the unit leaves with action 110 instead of moving.
        --this.steps;
        if (this.steps < 0) {
            this.setAction(110);
            return;
        }
        super.destX = dx * 2048;
        super.destY = dy * 2048;
        // A destination cell of value 8 blocks the move. The step is given back and the unit idles
        // in place.
        if (super.level.collisionMap[super.level.tileIndex(super.destX >> 8, super.destY >> 8)] == 8) {
            ++this.steps;
            super.destX = super.posX;
            super.destY = super.posY;
            this.setAction(2);
            return;
        }
        super.velX = dx * 2;
        super.velY = dy * 2;
        if (dx > 0) {
            super.sprite.play(19510, true, true);
        } else {
            super.sprite.play(19852, true, true);
        }
        this.setAction(4);
    }

    @Override
    public final void setAction(final int newAction) {
        // Repeating the current action is ignored. updateLogic calls setAction(110) every frame
        // while someone is near, and this guard keeps that from restarting the flee timer.
        if (super.action == newAction) {
            return;
        }
        super.action = newAction;
        if (newAction == 2) {
            super.velX = 0;
            super.velY = 0;
            final int nextInt = super.level.random.nextInt();
            // Idle time is 3800..4999: abs(n % 1200) is 0..1199. The same random value also picks
            // the sound.
            super.timer = Math.abs(nextInt % 1200) + 3800;
            if (Math.abs(nextInt % 2) == 0) {
                super.sprite.play(20194, true, true);
                return;
            }
            super.sprite.play(20216, true, true);
        } else if (newAction == 4) {
            super.timer = 1000;
        } else if (newAction == 110) {
            super.timer = 10000;
            if (Math.abs(super.level.random.nextInt() % 2) == 0) {
                super.velX = -20;
                // nextInt() % 10 ranges from -9 to 9, so the flight drifts up or down.
                super.velY = super.level.random.nextInt() % 10;
                super.sprite.play(19478, true, true);
                return;
            }
            super.velX = 20;
            super.velY = super.level.random.nextInt() % 10;
            super.sprite.play(19446, true, true);
        } else if (newAction == 9 || newAction == 100) {
            super.velX = 0;
            super.velY = 0;
            super.posZ = 0;
            super.timer = 300;
            super.sprite.play(19402, true, false);
            // Every slot of level.units must be non-null here. Nearby state-18 units that are not
            // already hit or gone also run off.
            for (int i = 0; i < super.level.units.length; ++i) {
                final Unit unit;
                if ((unit = super.level.units[i]).state == 18 && Unit.withinRadius(super.posX, super.posY, unit.posX, unit.posY, 16384) && unit.action != 9 && unit.action != 10) {
                    unit.setAction(110);
                }
            }
        } else if (newAction == 10) {
            super.visible = false;
        }
    }

    @Override
    public final void updateLogic(final int elapsed) {
        final Unit unit = super.level.units[super.level.playerIndex];
        // These proximity checks run before the action-specific logic every frame, except for a
        // unit already hit or gone. The partner is noticed from twice as far away while in state 39.
        if (super.action != 9 && super.action != 10 && Unit.withinRadius(super.posX, super.posY, unit.posX, unit.posY, 12288)) {
            this.setAction(110);
        }
        final Unit partner = super.level.units[super.level.partnerIndex];
        if (super.action != 9 && super.action != 10 && ((partner.state == 39 && Unit.withinRadius(super.posX, super.posY, partner.posX, partner.posY, 24576)) || Unit.withinRadius(super.posX, super.posY, partner.posX, partner.posY, 12288))) {
            this.setAction(110);
        }
        if (super.action == 10) {
            return;
        }
        if (super.action == 4) {
            super.timer -= elapsed;
            // A walk ends within 4096 of the destination, or after 1000 of elapsed time, whichever
            // comes first.
            if (Unit.withinRadius(super.posX, super.posY, super.destX, super.destY, 4096) || super.timer < 0) {
                this.setAction(2);
            }
        }
        if (super.action == 2) {
            super.timer -= elapsed;
            if (super.timer < 0) {
                final int nextInt = super.level.random.nextInt();
                // Choices 0, 1 and 2 move right, left and up-right.
                final int choice = Math.abs(nextInt % 3);
                if (choice == 0) {
                    this.moveTo(1, 0);
                } else if (choice == 1) {
                    this.moveTo(-1, 0);
                } else {
                    this.moveTo(1, -1);
                }
            }
        }
        if (super.action == 110) {
            super.posZ = super.posY + 12800;
            super.timer -= elapsed;
            if (super.timer < 0) {
                this.setAction(10);
            }
        }
        if (super.action == 9) {
            super.timer -= elapsed;
            if (super.timer < 0) {
                this.setAction(10);
            }
        }
    }

    @Override
    public final void onTileHit(final int x, final int y, final int amount, final int sourceType) {
        // A unit already hit or gone ignores further hits.
        if (super.action == 10 || super.action == 9) {
            return;
        }
        this.setAction(9);
    }
}
