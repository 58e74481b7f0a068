import javax.microedition.lcdui.Graphics;

/**
 * Enemy unit that patrols waypoints and attacks nearby player units.
 */
public final class Pickup extends Unit {

    /**
     * Waypoints
     */
    public int[] waypoints;
    /**
     * Index of the current waypoint; waypoints are stored as triples, and only the first two
     * values of each are read here.
     */
    public int waypointIndex;
    /**
     * Index in level.units of the unit being tracked, -1 when none.
     */
    public int candidateIndex;
    /**
     * Index in level.units of the unit being attacked, -1 when none; actions 11 and 12 index it.
     */
    public int chosenIndex;
    /**
     * Time left before the unit can be hit again.
     */
    public int cooldown;

    /**
     * Constructor
     */
    public Pickup(GameScreen level) {
        super(level);
    }

    /**
     * Initialize the unit at a specific place
     */
    public final void reset(int newState, int x, int y, int z) {
        super.reset(newState, x, y, z);
        this.setFacing(4);
        setHitBox(-9, -32, 18, 32);

        // intialize queue lists for pathfinding
        this.openList = new int[289];
        openCount = 0;
        this.closedList = new int[289];
        closedCount = 0;
        parentGrid = new int[17][17];
        costGrid = new int[17][17];
        totalCostGrid = new int[17][17];
        heuristicGrid = new int[17][17];
        pathTiles = new int[72];
        pathLength = 0;
        passMask = 37;
        setAction(2);
        // Full health; the health bar divides by 80.
        hitCount = 80;
        moveSpeed = 14;
        candidateIndex = -1;
        chosenIndex = -1;
        // Negative means not cooling down.
        cooldown = -1;
    }

    /**
     * Set the unit's action
     */
    public final void setAction(int newAction) {
        // these actions cannot be interrupted
        if ((action == 9) && (newAction != 10)) {
            return;
        }
        if (action == 10) {
            return;
        }

        action = newAction;

        // these actions all suspend motion
        if ((action == 2) || (action == 9)) {
            velX = 0;
            velY = 0;
            candidateIndex = -1;
            chosenIndex = -1;
        }

        if (action == 11) {
            // chosenIndex must already hold a valid unit; units of state 34 get a 1500 wind-up,
            // others 500.
            if (level.units[chosenIndex].state == 34) {
                timer = 500 * 3;
            } else {
                timer = 500;
            }
        }

        if (action == 12) {
            // hit the chosen unit
            Unit u = level.units[chosenIndex];
            // State 34 units are always hit; troops are hit only when neither on a road nor in
            // cover.
            if (u.state == 34) {
                level.units[chosenIndex].onHit(posX, posY, 1, state);
            } else if (!((TroopUnit) u).onRoad && !((TroopUnit) u).inCover) {
                level.units[chosenIndex].onHit(posX, posY, 1, state);
            }
        }

        // moving action, time to calculate new speed and direction here
        if (newAction == 4) {
            // Each axis moves at the full moveSpeed, so diagonal steps cover more ground;
            // the facing is built anew from one bit per moving axis.
            facing = 0;
            if (posX < targetX) {
                velX = moveSpeed;
                facing |= 0x02;
            } else if (posX > targetX) {
                velX = -moveSpeed;
                facing |= 0x08;
            } else {
                velX = 0;
            }
            if (posY < targetY) {
                velY = moveSpeed;
                facing |= 0x04;
            } else if (posY > targetY) {
                velY = -moveSpeed;
                facing |= 0x01;
            } else {
                velY = 0;
            }
        }

        // find next waypoint to goto
        if ((action == 67) && (waypoints != null)) {
            // Any exception while setting up the next leg turns patrolling off by clearing
            // waypoints.
            try {
                // delay a bit at this waypoint
                timer = 500 * 5;
                waypointIndex++;
                // Wraps to the first waypoint after the last triple.
                if (waypointIndex >= waypoints.length / 3) {
                    waypointIndex = 0;
                }
                destX = waypoints[waypointIndex * 3] << 8;
                destY = waypoints[(waypointIndex * 3) + 1] << 8;
                // determine the path to the destination, 
                // and set our direction
                computePath(destX, destY);
                faceToward(destX, destY);
            } catch (Exception e) {
                waypoints = null;
            }
        }

        if (newAction == 6) {
            velY = 0;
            velX = 0;
        }
        // timer for dead action
        if (newAction == 10) {
            timer = 500 * 6;
        }
        // setup the animation
        setFacing(facing);
    }

    /**
     * Update the game logic for this unit
     */
    public final void updateLogic(int dt) {
        // cant be hit again until enough time has passed
        if (cooldown >= 0) {
            // When the cooldown runs out, blocked is cleared so onHit accepts hits again.
            cooldown -= dt;
            if (cooldown < 0) {
                blocked = false;
            }
        }

        if (action == 2) {
            // The player is preferred over the partner; a unit on a road counts as unseen.
            if (candidateIndex < 0) {
                // look for a new candidate to attack
                if ((!(level.hasClearPathBetween(level.units[level.playerIndex], this))) || (((TroopUnit) level.units[level.playerIndex]).onRoad)) { // cannot see me
                    if ((!(level.hasClearPathBetween(level.units[level.partnerIndex], this))) || (((TroopUnit) level.units[level.partnerIndex]).onRoad)) {
                        candidateIndex = -1;
                    } else {
                        candidateIndex = level.partnerIndex;
                    }
                } else {
                    candidateIndex = level.playerIndex;
                }
            } // end of if candidate is null, find valid candidate
            // else if currently targeting someone, check if i can still see them, 
            // and if that unit is still valid to attack here
            else {
                TroopUnit candidate = (TroopUnit) level.units[candidateIndex];
                // Targets are tracked up to 240 pixels and hit directly within 140 when visible.
                if (chebyshevDistance(posX, posY, candidate.posX, candidate.posY) < 240 << 8) {
                    faceToward(candidate.posX, candidate.posY);
                    if (((level.hasClearPathBetween(candidate, this))) && ((candidate.onRoad) == false) && (chebyshevDistance(posX, posY, candidate.posX, candidate.posY) < 140 << 8)) {
                        candidate.onHit(posX, posY, 1, state);
                        chosenIndex = candidateIndex;
                        setAction(11);
                    } else {
                        // Otherwise every live state-34 unit within 64 pixels of the candidate is
                        // hit, and chosenIndex keeps the last one.
                        for (int i = 0; i < level.units.length; i++) {
                            if (level.units[i] == null) {
                                continue;
                            }
                            Unit u = level.units[i];
                            if (((u.action == 10) || (u.action == 9)) || ((u.state != 34))) {
                                continue;
                            }
                            if (chebyshevDistance(candidate.posX, candidate.posY, u.posX, u.posY) < 64 << 8) {
                                chosenIndex = i;
                                u.onHit(posX, posY, 1, state);
                                setAction(11);
                            }
                        }
                    } // end of if valid target
                } // end of if candidate is within range
                else {
                    candidateIndex = -1;
                }
            } // end of target exists, look for new target
            // attack the player is near
            Unit player = level.units[level.playerIndex];
            // Close attack on the player only when in the facing direction and 24 to 48 pixels
            // away; the partner check runs after, so it wins if both match.
            if (((directionTo(player.posX, player.posY) == facing)) && (chebyshevDistance(posX, posY, player.posX, player.posY) < 48 << 8) && (chebyshevDistance(posX, posY, player.posX, player.posY) > 24 << 8)) {
                chosenIndex = level.playerIndex;
                setAction(11);
            }
            // attack the partner if near
            Unit partner = level.units[level.partnerIndex];
            if (((directionTo(partner.posX, partner.posY) == facing)) && (chebyshevDistance(posX, posY, partner.posX, partner.posY) < 48 << 8) && (chebyshevDistance(posX, posY, partner.posX, partner.posY) > 24 << 8)) {
                chosenIndex = level.partnerIndex;
                setAction(11);
            }
        } // end of pickup is stopped             
        else if (action == 11) {
            // Wind-up delay before the damage step.
            timer -= dt;
            if (timer < 0) // deal damage to the unit after awaiting
            {
                setAction(12);
            }
        }
        else if (action == 12) {
            // done dealing damage, back to stopped
            if (sprite.playing == false) {
                setAction(2);
            }
        }
        else if (action == 6) {
            if (sprite.playing == false) {
                // After the hit reaction animation finishes, patrolling resumes; return skips the
                // rest of the update.
                setAction(67);
            }
            return;
        }
        else if (action == 4) {
            // stop moving at the targetX
            if (((velX < 0) && (posX < targetX)) || ((velX > 0) && (posX > targetX))) {
                velX = 0;
                posX = targetX;
            }
            if (((velY < 0) && (posY < targetY)) || ((velY > 0) && (posY > targetY))) {
                posY = targetY;
                velY = 0;
            }
            // continue moving this direction
            if ((posX == targetX) && (posY == targetY)) {
                // at destination, stop
                if ((posX == destX) && (posY == destY)) {
                    setAction(2);

                } else// need to keep moving onward to destination
                {
                    // Reached an intermediate path tile but not the destination, so continue along
                    // the path.
                    followPath();
                }
            }
        } // end of action is moving to destination
        else if (action == 9) {
            // do nothing when fading
            velX = 0;
            velY = 0;
            if (sprite.playing == false) {
                setAction(10);
            }
        } // end of action is fading
        else if (action == 10) {
            // do nothing when fading
            velX = 0;
            velY = 0;
            timer -= dt;
            if (timer < 0) {
                // Once the dead timer runs out, level.stageCleared is set on every later update.
                level.stageCleared = true;
            }
        }
    }

    /**
     * Animate this unit in the world
     */
    public final void render(Graphics g, GameScreen2 di) {
        if (visible == false) {
            return;
        }
        // No shadow while fading or dead, or in states 35 to 37.
        if ((action != 10) && (action != 9) && (state != 35) && (state != 37) && (state != 36)) {
            // draw a shadow
            di.drawAnimation(30264, 0, (posX >> 8) - (level.cameraX >> 8), 22 + (posY >> 8) - (level.cameraY >> 8));
        }

        // draw the unit on top of the shadow, under the highlight
        super.render(g, di);

        // if actually attacking this unit now, then draw a red mark on it
        if ((action == 11) || (action == 12)) {
            g.setColor(0xff0000);
            // Relies on chosenIndex being valid whenever the action is 11 or 12.
            Unit u = level.units[chosenIndex];

            // draw a circle around the target
            g.drawArc((u.posX >> 8) - (level.cameraX >> 8) - 8, (u.posY >> 8) - (level.cameraY >> 8) - 8, 16, 16, 0, 360);

            // draw the red cross on the target
            g.fillRect((u.posX >> 8) - (level.cameraX >> 8) - 8, (u.posY >> 8) - (level.cameraY >> 8), 16, 1);
            g.fillRect((u.posX >> 8) - (level.cameraX >> 8), (u.posY >> 8) - (level.cameraY >> 8) - 8, 1, 16);
        }

        // draw the healthbar
        if (cooldown > 0) {
            if ((action != 9) && (action != 10)) {
                // Screen bounds are stretched up to include the bar.
                screenY = 22 + (posY >> 8) - (level.cameraY >> 8) - 38;
                screenHeight = 38;
                g.setColor(0x666666); // gray
                g.fillRect((posX >> 8) - (level.cameraX >> 8) - 10, 22 + (posY >> 8) - (level.cameraY >> 8) - 38, 20, 4);
                g.setColor(0x00ff00); // green
                g.fillRect((posX >> 8) - (level.cameraX >> 8) - 10, 22 + (posY >> 8) - (level.cameraY >> 8) - 38, (hitCount * 20) / 80, 4);
                g.setColor(0xffffff); // white
                g.drawRect((posX >> 8) - (level.cameraX >> 8) - 10, 22 + (posY >> 8) - (level.cameraY >> 8) - 38, 20, 4);
            }
        }
    }//end of paint

    /**
     * Process bullets hitting pickup
     */
    public final void onHit(int x, int y, int factor, int sourceState) {
        // While blocked, further hits are ignored until updateLogic ends the cooldown.
        if (blocked == true) {
            return;
        }// already hit, need a 1 sec cool down

        // take damage
        blocked = true;
        cooldown = 1000;
        // Damage is factor * 4, e.g. 12 costs 48, so two such hits from 80 kill; reaching exactly
        // 0 still survives.
        hitCount -= (factor << 2);
        if (hitCount < 0)
        {
            setAction(9);
            return;
        }
        // remember who hit us
        if (sourceState == 1) {
            chosenIndex = level.playerIndex;
        } else if (sourceState == 2) {
            chosenIndex = level.partnerIndex;
        }
        // interrupt unless moving
        if ((action != 4) && (action != 67)) {
            setAction(6);
        }
    }

    /**
     * Sets the facing and plays the animation sequence matching the
     * current action and direction.
     */
    public final void setFacing(int facing) {
        this.facing = facing;
        // Defaults to the current sequence, doubled back into the id form that play() halves.
        int sequence = sprite.sequence << 1;

        if (action == 2) {
            if (facing == 0x01) {
                sequence = 14730;
            } else if (facing == 0x02) {
                sequence = 14712;
            } else if (facing == 0x04) {
                sequence = 14784;
            } else if (facing == 0x08) {
                sequence = 14838;
            } else if (facing == 0x03) {
                sequence = 14748;
            } else if (facing == 0x06) {
                sequence = 14802;
            } else if (facing == 0x0c) {
                sequence = 14820;
            } else if (facing == 0x09) {
                sequence = 14766;
            }
        } else if (action == 11) {
            if (facing == 0x01) {
                sequence = 14730;
            } else if (facing == 0x02) {
                sequence = 14712;
            } else if (facing == 0x04) {
                sequence = 14784;
            } else if (facing == 0x08) {
                sequence = 14838;
            } else if (facing == 0x03) {
                sequence = 14748;
            } else if (facing == 0x06) {
                sequence = 14802;
            } else if (facing == 0x0c) {
                sequence = 14820;
            } else if (facing == 0x09) {
                sequence = 14766;
            }
        } else if ((action == 4) || (action == 67)) {
            if (facing == 0x01) {
                sequence = 15596;
            } else if (facing == 0x02) {
                sequence = 15466;
            } else if (facing == 0x04) {
                sequence = 15986;
            } else if (facing == 0x08) {
                sequence = 16376;
            } else if (facing == 0x03) {
                sequence = 15726;
            } else if (facing == 0x06) {
                sequence = 16116;
            } else if (facing == 0x0c) {
                sequence = 16246;
            } else if (facing == 0x09) {
                sequence = 15856;
            }
        } else if (action == 6) {
            if (facing == 0x01) {
                sequence = 13802;
            } else if (facing == 0x02) {
                sequence = 13672;
            } else if (facing == 0x04) {
                sequence = 14192;
            } else if (facing == 0x08) {
                sequence = 14582;
            } else if (facing == 0x03) {
                sequence = 13932;
            } else if (facing == 0x06) {
                sequence = 14322;
            } else if (facing == 0x0c) {
                sequence = 14452;
            } else if (facing == 0x09) {
                sequence = 14062;
            }
        } else if (action == 12) {
            if (facing == 0x01) {
                sequence = 14930;
            } else if (facing == 0x02) {
                sequence = 14856;
            } else if (facing == 0x04) {
                sequence = 15152;
            } else if (facing == 0x08) {
                sequence = 15374;
            } else if (facing == 0x03) {
                sequence = 15004;
            } else if (facing == 0x06) {
                sequence = 15226;
            } else if (facing == 0x0c) {
                sequence = 15300;
            } else if (facing == 0x09) {
                sequence = 15078;
            }
        } else if ((action == 10) || (action == 9)) {
            sequence = 15448;
        }

        // one shot animations pauses on last frame
        if ((action == 6) || (action == 12)) {
            sprite.play(sequence, true, false);
        } else if ((action == 10) || (action == 9))
        {
            sprite.play(sequence, false, false);
        } else {
            sprite.play(sequence, false, true);
        }
    }
}
