import javax.microedition.lcdui.Graphics;

/**
 * Charge that arms in action 2. It starts a fuse (12) when a state 1 or 2 unit comes within 8192,
 * then explodes (9) within 4096 or after 2000 of elapsed time, and finally hides (10).
 */
public final class BlastSprite extends Unit {
    public BlastSprite(final GameScreen level) {
        super(level);
        this.setHitBox(-4, -4, 8, 8);
    }

    @Override
    public final void moveTo(final int dx, final int dy) {
        // Ignores the direction.
        this.setAction(4);
    }

    @Override
    public final void setAction(final int newAction) {
        // There is no guard against repeating the current action. Each call reruns its effects, so
        // updateLogic's loops stop at their first match.
        super.action = newAction;
        if (newAction == 9) {
            ((GameWorld)super.level).resources.playMusic(20);
            super.sprite.play(16530, true, false);
            // Chebyshev distance makes the blast area a square: 48 pixels across each half for
            // state 34, 40 pixels otherwise.
            final int radius = (super.state == 34) ? 12288 : 10240;
            for (int i = 0; i < super.level.units.length; ++i) {
                final Unit unit;
                // Every slot of level.units must be non-null. Listed states take 16 damage; states
                // 15 and 34 are set off in a chain.
                if ((unit = super.level.units[i]).action != 10 && unit.action != 9 && (unit.state == 1 || unit.state == 2 || unit.state == 3 || unit.state == 4 || unit.state == 5 || unit.state == 24 || unit.state == 6 || unit.state == 25 || unit.state == 20 || unit.state == 36 || unit.state == 37 || unit.state == 38 || unit.state == 29 || unit.state == 18) && Unit.chebyshevDistance(super.posX, super.posY, unit.posX, unit.posY) < radius) {
                    unit.onTileHit(unit.posX, unit.posY, 16, super.state);
                }
                if (unit.action != 10 && unit.action != 9 && (unit.state == 15 || unit.state == 34) && Unit.chebyshevDistance(super.posX, super.posY, unit.posX, unit.posY) < radius) {
                    unit.setAction(9);
                }
            }
            if (super.state == 34) {
                // Clear the tile under the blast and the one to its left.
                final int tileX = (super.posX >> 8) / GameScreen2.mapInfo[1];
                final int tileY = (super.posY >> 8) / GameScreen2.mapInfo[2];
                super.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 1;
                super.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX - 1] = 1;
            }
        }
        else if (newAction == 12) {
            if (super.state == 20) {
                ((GameWorld)super.level).resources.playMusic(23);
                super.sprite.play(19194, true, true);
            }
            else {
                super.sprite.play(21132, true, true);
            }
            super.timer = 0;
        }
        else if (newAction == 10) {
            super.visible = false;
            super.level.needsRedraw = true;
        }
    }

    @Override
    public final void updateLogic(final int elapsed) {
        if (super.action == 2) {
            super.timer += elapsed;
            for (int i = 0; i < super.level.units.length; ++i) {
                final Unit unit;
                // State 34 never starts its fuse by proximity; only a hit in action 2 starts it.
                if (((unit = super.level.units[i]).state == 1 || unit.state == 2) && Unit.chebyshevDistance(super.posX, super.posY, unit.posX, unit.posY) < 8192 && super.state != 34) {
                    this.setAction(12);
                    return;
                }
            }
        }
        else if (super.action == 12) {
            super.timer += elapsed;
            for (int j = 0; j < super.level.units.length; ++j) {
                final Unit other;
                if (((other = super.level.units[j]).state == 1 || other.state == 2) && Unit.chebyshevDistance(super.posX, super.posY, other.posX, other.posY) < 4096) {
                    this.setAction(9);
                    return;
                }
            }
            if (super.timer > 2000) {
                this.setAction(9);
            }
        }
        else if (super.action == 9 && !super.sprite.playing) {
            this.setAction(10);
        }
    }

    @Override
    public final void onTileHit(final int x, final int y, final int amount, final int sourceType) {
        // A state-34 charge that is hit while armed starts its fuse instead of exploding at once.
        if (super.state == 34 && super.action == 2) {
            this.setAction(12);
            return;
        }
        if (super.action == 9 || super.action == 10) {
            return;
        }
        this.setAction(9);
    }

    @Override
    public final void render(final Graphics graphics, final GameScreen2 gameScreen2) {
        if (super.visible) {
            super.render(graphics, gameScreen2);
            if (super.action == 9) {
                graphics.setColor(0xFFFFFFFF);
                // The ring is 32 pixels in radius for state 20 and 48 otherwise. The 22 offset
                // matches the unit drawing.
                if (super.state == 20) {
                    graphics.drawArc((super.posX >> 8) - (super.level.cameraX2 >> 8) - 32, 22 + (super.posY >> 8) - (super.level.cameraY2 >> 8) - 32, 64, 64, 0, 360);
                }
                else {
                    graphics.drawArc((super.posX >> 8) - (super.level.cameraX2 >> 8) - 48, 22 + (super.posY >> 8) - (super.level.cameraY2 >> 8) - 48, 96, 96, 0, 360);
                }
            }
        }
    }
}
