import javax.microedition.lcdui.Graphics;

/**
 * Positions and height are fixed point with 8 fractional bits; >> 8 gives pixels.
 */
public final class Cannon extends Unit {

    public int arcTime;
    public int arcLength;
    /**
     * Square of half the arc length; with arcStep it sets the peak height.
     */
    public int arcRadiusSq;
    public int arcStep;
    /**
     * Lift above the ground in 8-bit fixed point; it raises the sprite and the hit box.
     */
    public int height;
    public int smokeTimer;

    /**
     * Constructor for Cannon
     */
    public Cannon(GameScreen level) {
        super(level);
    }

    /**
     * Initialize the cannon unit.
     */
    public final void reset(int newState, int x, int y, int z) {
        super.reset(newState, x, y, z);
        // Speed along the dominant axis, used by moveTo.
        moveSpeed = 25; // speed, used for attacking speed
        // attacking at constant speed but lobbing is parabolic
        if (newState == 13) {
            setArc(100, 1000);
        }
        if (newState == 129) {
            moveSpeed = 15;
        }
    }

    /**
     * Paint cannon. 
     */
    public final void render(Graphics g, GameScreen2 di) {
        if (!visible) {
            return;
        }

        // draw cloud of dust when starting a drop
        if (action == 4) {
            di.drawAnimation(30264, 0, (posX >> 8) - (level.cameraX >> 8), (posY >> 8) - (level.cameraY >> 8) + 22);
        }

        // draw the sprite 
        sprite.paint((posX >> 8) - (level.cameraX >> 8), (posY >> 8) - (level.cameraY >> 8) + 22 - (height >> 8), di);
        // The screen box is stretched by the lift so it covers the raised sprite.
        screenX = (posX >> 8) - (level.cameraX >> 8) + sprite.minX;
        screenY = (posY >> 8) - (level.cameraY >> 8) + 22 + sprite.minY - (height >> 8);
        screenWidth = Math.abs(sprite.maxX - sprite.minX);
        screenHeight = Math.abs(sprite.maxY - sprite.minY + (height >> 8));

        // draw target circle at location dropped
        if (action == 11) {
            g.setColor(0xffffff);
            g.drawArc((posX >> 8) - (level.cameraX >> 8) - 32, 22 + (posY >> 8) - (level.cameraY >> 8) - 32, 64, 64, 0, 360);
            g.drawArc((posX >> 8) - (level.cameraX >> 8) - 32 - 16, 22 + (posY >> 8) - (level.cameraY >> 8) - 32 - 16, 64 + 32, 64 + 32, 0, 360);
        }
    }

    /**
     * Setup the cannon ball arc
     */
    public final void setArc(int rise, int length) {
        arcTime = 0;
        // Peak is about 25 + rise pixels, e.g. setArc(100, 1000) gives 250000 / 2500 = 100, so
        // the peak is 125.
        arcRadiusSq = ((length >> 1) * (length >> 1));
        arcStep = arcRadiusSq / (rise);
        arcLength = length;
    }

    /**
     * Return height for arc
     */
    public final int computeHeight() {
        // Parabola centred on the midpoint of the arc: y is 25 at both ends and drops below 0
        // after, where it is clamped. An arc too short for a step (arcStep 0) stays on the ground.
        int x = arcTime - (arcLength >> 1);
        int y = arcStep == 0 ? 0 : 25 + ((arcRadiusSq - x * x) / arcStep);
        if (y < 0) {
            return 0;
        }
        // Returned in the same 8-bit fixed point as positions.
        return (y << 8);
    }

    /**
     * Command the cannon to travel to a new world location
     */
    public final void moveTo(int destX, int destY) {
        this.destX = destX;
        this.destY = destY;
        // The per-direction nudge to posX is applied before dx is computed, so it changes the
        // travel line.
        if (state == 129) {
            smokeTimer = 100;
            facing = directionTo(this.destX, this.destY);
            if (facing == 0x01) {
                height = 40 << 8;
                posX += 3 << 8;
                sprite.play(56, true, true);
            } else if (facing == 0x02) {
                height = 24 << 8;
                posX += 15 << 8;
                sprite.play(22, true, true);
            } else if (facing == 0x04) {
                height = 21 << 8;
                posX -= 3 << 8;
                sprite.play(158, true, true);
            } else if (facing == 0x08) {
                height = 29 << 8;
                posX -= 14 << 8;
                sprite.play(260, true, true);
            } else if (facing == 0x03) {
                height = 35 << 8;
                posX += 14 << 8;
                sprite.play(90, true, true);
            } else if (facing == 0x06) {
                height = 20 << 8;
                posX += 5 << 8;
                sprite.play(192, true, true);
            } else if (facing == 0x0c) {
                height = 25 << 8;
                posX -= 13 << 8;
                sprite.play(226, true, true);
            } else if (facing == 0x09) {
                height = 38 << 8;
                posX -= 6 << 8;
                sprite.play(124, true, true);
            }
        }
        //  figure out vel for straight line, 
        //  and now instead of velX an velY, set total line speed, moveSpeed, 
        //  an line will adjust
        int dy = this.destY - posY;
        int dx = this.destX - posX;
        // The longer axis gets the full speed and the shorter one is scaled by the ratio, e.g.
        // dx=300, dy=100, speed 25 gives velX=25, velY=8 after truncation.
        if (Math.abs(dy) > Math.abs(dx)) {
            velY = moveSpeed;
            if (dy < 0) {
                velY = -velY;
            }
            velX = velY * dx / dy;
        } else {
            velX = moveSpeed;
            if (dx < 0) {
                velX = -velX;
            }
            velY = dx == 0 ? 0 : velX * dy / dx;
        }

        // if throwing smoke, set the arc
        if (state == 13) {
            int travelTime = 0;
            int arcSpan = 0;
            // The arc spans 75% of the travel time, so height is 0 for the remainder.
            // setArc(15, arcSpan) peaks near 40 pixels.
            if (Math.abs(velX) > Math.abs(velY)) {
                travelTime = Math.abs(dx / velX);
            } else {
                travelTime = Math.abs(dy / velY);
            }
            arcSpan = travelTime * 75 / 100;
            setArc(15, arcSpan);
        }
        action = 4;
    }

    /**
     * Set the action for the cannon.
     * Landing stops movement and damages the units around the drop point.
     */
    public final void setAction(int action) {
        this.action = action;
        if (action == 11) {
            GameScreen2.vibrate();
            velX = 0;
            velY = 0;

            // units within the explosion area are affected
            for (int counter = 0; counter < level.units.length; counter++) {
                Unit u = level.units[counter];
                if ((state == 13) || (state == 129)) {
                    // troops on ground are hit as long they are not under shelter
                    if (((u.state == 1) || (u.state == 2) || (u.state == 32)) && withinRadius(posX, posY, u.posX, u.posY, 32 << 8) && (!((TroopUnit) u).inCover || level.hasClearPath(u.posX >> 8, u.posY >> 8, posX >> 8, posY >> 8, 88))) {
                        u.onHit(posX, posY, 12, state);
                    }
                    // units hit depending on distance from the explosion
                    if (((u.action != 10) && (u.action != 9)) && ((u.state == 3) || (u.state == 4) || (u.state == 6) || (u.state == 24) || (u.state == 25))) {
                        // units within inner tight circle are hit hardest and always turn toward explosion
                        if (withinRadius(posX, posY, u.posX, u.posY, 32 << 8)) {
                            u.faceToward(posX, posY);
                            u.onHit(posX, posY, 12, state);
                        } else if (withinRadius(posX, posY, u.posX, u.posY, 48 << 8)) {
                            u.onHit(posX, posY, 6, state);
                            level.raiseAlarm(posX, posY);
                        } else if (withinRadius(posX, posY, u.posX, u.posY, 128 << 8)) {
                            level.raiseAlarm(posX, posY);
                        }
                    }
                    // direct hits
                    if (((u.action != 10) && (u.action != 9)) && ((u.state == 15) || (u.state == 34)) && (chebyshevDistance(posX, posY, u.posX, u.posY) < 48 << 8)) {
                        u.setAction(9);
                    }
                    // structures hit as long as in near area
                    if (((u.state == 20) || (u.state == 29) || (u.state == 18)) && (withinRadius(posX, posY, u.posX, u.posY, 48 << 8))) {
                        u.onHit(posX, posY, 12, state);
                    }
                } else if ((state == 21) && (u.action != 10) && (u.action != 9) && (u.state == 3) && withinRadius(posX, posY, u.posX, u.posY, 48 << 8)) {
                    u.moveTo(posX, posY);
                }
            }
            if ((state == 13) || (state == 129)) {
                level.resources.playMusic(20);
                sprite.play(16530, true, false);
            }
        }
    }

    /**
     * Animate the cannon.
     * When dropping, an arc and a spinning animation is done.
     * When dropped, the dropped animation is continued until finished.
     */
    public final void updateLogic(int dt) {
        // After the landing animation ends, state becomes 0, so the unit no longer matches any
        // blast state.
        if (action == 11) {
            if (!sprite.playing) {
                facing = -1; // blank moving direction so we can pick new orders
                state = 0;
                level.needsRedraw = true;
            } // end of if sprite isnt playing
            return;
        } else if (action == 4) {
            // raise the arc time, 
            if (state == 13) {
                arcTime += dt;
                height = computeHeight();
            }

            // move along while the player unit is docked
            if (((TroopUnit) level.units[level.playerIndex]).docked) {
                // posX and destX move by the same 12*dt units, so the remaining distance is
                // unchanged while docked.
                posX += 3 * dt << 2;
                destX += 3 * dt << 2;
            }

            // increment the dropping animation time
            timer += dt;

            // now the state specific section
            if (state == 129) {
                smokeTimer -= dt;
                if (smokeTimer < 0) {
                    smokeTimer = 100;
                    level.addSprite(128, posX >> 8, (posY >> 8) - (height >> 8), posY >> 8);
                }
                // Arrival counts within 8 pixels; timer is raised to at least 4500.
                if (withinRadius(posX, posY, destX, destY, 8 << 8)) {
                    velX = 0;
                    velY = 0;
                    setAction(11);
                    if (timer < 1500 * 3) {
                        timer = 1500 * 3;
                    }
                }

                // landing on a blocking unit stops the cannon there, once
                for (int counter = 0; counter < level.units.length && action == 4; counter++) {
                    if (level.units[counter].overlapsSigned(posX >> 8, posY >> 8, 2, 2) && ((level.units[counter].action != 10) && (level.units[counter].action != 9)) && ((level.units[counter].state == 47) || (level.units[counter].state == 48))) {
                        // Undo this tick's movement so the cannon stops at the blocker.
                        posX -= velX * dt;
                        posY -= velY * dt;
                        setAction(11);
                    }
                }
            } else if (withinRadius(posX, posY, destX, destY, 8 << 8)) {
                velX = 0;
                velY = 0;
                // Height is zeroed so the landed sprite sits on the ground.
                height = 0;
                setAction(11);
            }
        }   // end of if dropping
    }
}
