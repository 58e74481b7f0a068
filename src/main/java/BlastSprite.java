/*
 * Runs an explosive unit through arming, detonation and removal. updateLogic watches level.units
 * for a unit in state 1 or 2. Within 8192 the blast arms (action 12), and it detonates (action 9)
 * when such a unit is within 4096 or 2000 after arming. setAction carries out each step:
 * detonation damages or sets off nearby units, and once the animation stops the blast hides as
 * action 10. onHit lets a hit skip the wait, and render adds a ring outline while the blast is
 * detonating.
 */
import javax.microedition.lcdui.Graphics;

public final class BlastSprite extends Unit {
    public BlastSprite(final GameScreen level) {
        super(level);
        this.setHitBox(-4, -4, 8, 8);
    }

    @Override
    public final void moveTo(final int x, final int y) {
        // Ignores the target point.
        this.setAction(4);
    }

    @Override
    public final void setAction(final int newAction) {
        // There is no guard against repeating the current action. Each call reruns its effects, so
        // updateLogic's loops stop at their first match.
        this.action = newAction;
        if (newAction == 9) {
            this.level.resources.playMusic(20);
            this.sprite.play(16530, true, false);
            // The radius is in position units; after >> 8 it is 48 for state 34 and 40 otherwise.
            final int radius = (this.state == 34) ? 12288 : 10240;
            for (int i = 0; i < this.level.units.length; ++i) {
                final Unit unit;
                // Units in the listed states take 16 damage, with this blast's state passed as the
                // source type; units already at action 9 or 10 are left alone.
                if ((unit = this.level.units[i]).action != 10 && unit.action != 9 && (unit.state == 1 || unit.state == 2 || unit.state == 3 || unit.state == 4 || unit.state == 5 || unit.state == 24 || unit.state == 6 || unit.state == 25 || unit.state == 20 || unit.state == 36 || unit.state == 37 || unit.state == 38 || unit.state == 29 || unit.state == 18) && Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) < radius) {
                    unit.onHit(unit.posX, unit.posY, 16, this.state);
                }
                // Units in state 15 or 34 are not damaged but set to action 9, which for another
                // blast starts its own detonation.
                if (unit.action != 10 && unit.action != 9 && (unit.state == 15 || unit.state == 34) && Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) < radius) {
                    unit.setAction(9);
                }
            }
            if (this.state == 34) {
                // Clear the tile under the blast and the one to its left.
                final int tileX = (this.posX >> 8) / GameScreen2.mapInfo[1];
                final int tileY = (this.posY >> 8) / GameScreen2.mapInfo[2];
                this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 1;
                this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX - 1] = 1;
            }
        }
        else if (newAction == 12) {
            if (this.state == 20) {
                this.level.resources.playMusic(23);
                this.sprite.play(19194, true, true);
            }
            else {
                this.sprite.play(21132, true, true);
            }
            // Resetting the timer makes updateLogic's 2000 fuse count from the moment of arming.
            this.timer = 0;
        }
        else if (newAction == 10) {
            this.visible = false;
            this.level.needsRedraw = true;
        }
    }

    @Override
    public final void updateLogic(final int elapsed) {
        if (this.action == 2) {
            this.timer += elapsed;
            for (int i = 0; i < this.level.units.length; ++i) {
                final Unit unit;
                // A blast in state 34 never arms by proximity here, only through onHit.
                if (((unit = this.level.units[i]).state == 1 || unit.state == 2) && Unit.chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) < 8192 && this.state != 34) {
                    this.setAction(12);
                    return;
                }
            }
        }
        else if (this.action == 12) {
            this.timer += elapsed;
            for (int j = 0; j < this.level.units.length; ++j) {
                final Unit other;
                if (((other = this.level.units[j]).state == 1 || other.state == 2) && Unit.chebyshevDistance(this.posX, this.posY, other.posX, other.posY) < 4096) {
                    this.setAction(9);
                    return;
                }
            }
            // The blast goes off 2000 after arming even when no unit comes near.
            if (this.timer > 2000) {
                this.setAction(9);
            }
        }
        else if (this.action == 9 && !this.sprite.playing) {
            // It hides only after the non-looping detonation animation has finished.
            this.setAction(10);
        }
    }

    @Override
    public final void onHit(final int x, final int y, final int amount, final int sourceType) {
        // A state-34 blast still waiting in action 2 is armed by a hit instead of exploding at
        // once.
        if (this.state == 34 && this.action == 2) {
            this.setAction(12);
            return;
        }
        if (this.action == 9 || this.action == 10) {
            return;
        }
        this.setAction(9);
    }

    @Override
    public final void render(final Graphics graphics, final GameScreen2 gameScreen2) {
        if (this.visible) {
            super.render(graphics, gameScreen2);
            if (this.action == 9) {
                graphics.setColor(0xFFFFFFFF);
                // The ring is centred on the blast: state 20 draws a 64-pixel circle offset by 32,
                // other states a 96-pixel one offset by 48.
                if (this.state == 20) {
                    graphics.drawArc((this.posX >> 8) - (this.level.cameraX >> 8) - 32, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 32, 64, 64, 0, 360);
                }
                else {
                    graphics.drawArc((this.posX >> 8) - (this.level.cameraX >> 8) - 48, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 48, 96, 96, 0, 360);
                }
            }
        }
    }
}
