/**
 * Runs a small wandering creature. After random idle pauses it hops right, left or up-right. When
 * its random step budget runs out, or when the player or partner comes close, it flees (action
 * 110) until a 10000 timer ends, then disappears (action 10). A hit plays a short death animation,
 * sends nearby state-18 units fleeing, and then hides it. updateLogic checks proximity first and
 * then runs each action block in turn, so a change made by one block is handled by the next one in
 * the same frame.
 */
public final class WanderingSprite extends Unit {
    /**
     * Counts the hops left before fleeing; reset sets it to 2 to 5, since abs(nextInt() % 4) is 0
     * to 3.
     */
    private int steps;

    public WanderingSprite(final GameScreen level) {
        super(level);
    }

    public final void reset(final int newState, final int x, final int y, final int z) {
        super.reset(newState, x, y, z);
        this.steps = Math.abs(this.level.random.nextInt() % 4) + 2;
        this.setHitBox(-4, -8, 8, 8);
    }

    public final void moveTo(final int dx, final int dy) {
        --this.steps;
        if (this.steps < 0) {
            this.setAction(110);
            return;
        }
        // dx and dy become destX/destY as multiples of 2048 position units (8 pixels after >> 8),
        // and the tile there is tested before moving.
        this.destX = dx * 2048;
        this.destY = dy * 2048;
        // A tile value of exactly 8 refuses the hop: the step is refunded and the unit goes back
        // to idling.
        if (this.level.collisionMap[this.level.tileIndex(this.destX >> 8, this.destY >> 8)] == 8) {
            ++this.steps;
            this.destX = this.posX;
            this.destY = this.posY;
            this.setAction(2);
            return;
        }
        this.velX = dx * 2;
        this.velY = dy * 2;
        if (dx > 0) {
            this.sprite.play(19510, true, true);
        } else {
            this.sprite.play(19852, true, true);
        }
        this.setAction(4);
    }

    @Override
    public final void setAction(final int newAction) {
        // Repeating the current action does nothing, so timers and animations restart only on a
        // real change.
        if (this.action == newAction) {
            return;
        }
        this.action = newAction;
        if (newAction == 2) {
            this.velX = 0;
            this.velY = 0;
            final int nextInt = this.level.random.nextInt();
            // An idle pause lasts 3800 to 4999, and the parity of the same random value picks the
            // animation.
            this.timer = Math.abs(nextInt % 1200) + 3800;
            if (Math.abs(nextInt % 2) == 0) {
                this.sprite.play(20194, true, true);
                return;
            }
            this.sprite.play(20216, true, true);
        } else if (newAction == 4) {
            this.timer = 1000;
        } else if (newAction == 110) {
            this.timer = 10000;
            if (Math.abs(this.level.random.nextInt() % 2) == 0) {
                // Flees horizontally at speed 20 with a vertical drift from -9 to 9.
                this.velX = -20;
                this.velY = this.level.random.nextInt() % 10;
                this.sprite.play(19478, true, true);
                return;
            }
            this.velX = 20;
            this.velY = this.level.random.nextInt() % 10;
            this.sprite.play(19446, true, true);
        } else if (newAction == 9 || newAction == 100) {
            this.velX = 0;
            this.velY = 0;
            this.posZ = 0;
            this.timer = 300;
            this.sprite.play(19402, true, false);
            // Each state-18 unit within 16384 that is not already hit or gone is sent fleeing.
            for (int i = 0; i < this.level.units.length; ++i) {
                final Unit unit;
                if ((unit = this.level.units[i]).state == 18 && Unit.withinRadius(this.posX, this.posY, unit.posX, unit.posY, 16384) && unit.action != 9 && unit.action != 10) {
                    unit.setAction(110);
                }
            }
        } else if (newAction == 10) {
            this.visible = false;
        }
    }

    @Override
    public final void updateLogic(final int elapsed) {
        final Unit unit = this.level.units[this.level.playerIndex];
        // These proximity checks run before the action-specific logic every frame, except for a
        // unit already hit or gone. The partner is noticed from twice as far away while in state 39.
        if (this.action != 9 && this.action != 10 && Unit.withinRadius(this.posX, this.posY, unit.posX, unit.posY, 12288)) {
            this.setAction(110);
        }
        final Unit partner = this.level.units[this.level.partnerIndex];
        if (this.action != 9 && this.action != 10 && ((partner.state == 39 && Unit.withinRadius(this.posX, this.posY, partner.posX, partner.posY, 24576)) || Unit.withinRadius(this.posX, this.posY, partner.posX, partner.posY, 12288))) {
            this.setAction(110);
        }
        if (this.action == 10) {
            return;
        }
        if (this.action == 4) {
            this.timer -= elapsed;
            // A hop ends within 4096 of its destination or after the 1000 set on entry, whichever
            // comes first.
            if (Unit.withinRadius(this.posX, this.posY, this.destX, this.destY, 4096) || this.timer < 0) {
                this.setAction(2);
            }
        }
        if (this.action == 2) {
            this.timer -= elapsed;
            if (this.timer < 0) {
                final int nextInt = this.level.random.nextInt();
                // abs(nextInt % 3) gives 0, 1 or 2, which picks right, left or up-right.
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
        if (this.action == 110) {
            // While fleeing, posZ is set each frame to posY plus 12800.
            this.posZ = this.posY + 12800;
            this.timer -= elapsed;
            if (this.timer < 0) {
                this.setAction(10);
            }
        }
        if (this.action == 9) {
            this.timer -= elapsed;
            if (this.timer < 0) {
                this.setAction(10);
            }
        }
    }

    @Override
    public final void onHit(final int x, final int y, final int amount, final int sourceType) {
        if (this.action == 10 || this.action == 9) {
            return;
        }
        this.setAction(9);
    }
}
