/*
 * Models one moving map unit: a position in fixed point with 8 fractional bits, a velocity, a
 * sprite, a hit box, and numbered states whose behaviour lives in updateLogic, onHit, setAction
 * and render. reset prepares a unit. update advances animation, movement and per-state logic by a
 * time delta, and render paints the unit relative to the level camera. Movement either heads
 * straight at a point (state 13 in moveTo) or uses one of two tile searches. startPathTo and
 * chooseNextStep take one greedy step at a time through pickNeighbor, avoiding the last 8 tiles
 * left. computePath runs A* in a 17x17 tile window, and followPath walks the result through
 * popPath. Several states rewrite the level's shared collisionMap, which both searches read
 * through passMask.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {
    /**
     * Animation player. render paints it only while hasSequence is set, and several state branches
     * wait for its playing flag to turn false.
     */
    public Sprite sprite;
    /**
     * Owning screen; it supplies the camera, collisionMap, the units array, the player and partner
     * indices, and tileIndex.
     */
    public GameScreen level;
    /**
     * Hit box offset from the pixel position, and the box size, as read by overlaps; reset sets
     * all four to -1.
     */
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitBoxWidth;
    public int hitBoxHeight;
    /**
     * Position in fixed point with 8 fractional bits: reset stores pixel 10 as 2560, and every
     * pixel use shifts right by 8. posZ is stored the same way but is not read in this class.
     */
    public int posX;
    public int posY;
    public int posZ;
    /**
     * Fixed-point velocity, added once per unit of delta in update, so velX 5 with delta 51 moves
     * 255/256 of a pixel.
     */
    public int velX;
    public int velY;
    public int screenX;			// derived screen position
    public int screenY;
    public int screenWidth;		// derived screen width
    public int screenHeight;	// derived screen height
    /**
     * Current waypoint in fixed point, set by chooseNextStep and followPath to a tile's top-left
     * pixel plus 8 pixels (2048).
     */
    public int targetX;
    public int targetY;
    /**
     * Final goal in fixed point. reset and the two path starters set it, and chooseNextStep snaps
     * it onto the waypoint once the two lie within 8 pixels.
     */
    public int destX;
    public int destY;
    /**
     * Ring of the last 8 tile indices left by pickNeighbor, written at recentIndex and wrapped at
     * 8. The greedy step refuses these tiles, so it does not bounce back and forth.
     */
    public int[] recentTiles;
    public int recentIndex;
    /**
     * Running sum of greedy step costs (8 straight, 11 diagonal), added to every neighbour score;
     * startPathTo clears it.
     */
    public int pathCost;
    /**
     * Bits a collisionMap cell must share with this mask to be walkable in both searches. reset
     * sets 0, which makes every cell impassable until a caller sets it.
     */
    public int passMask;
    public int barValue;		// while > 0 a green bar is drawn 48 pixels above the unit
    public int barMax;			// maximum value of bar
    /**
     * Tile coordinates of the A* start and goal, set by computePath.
     */
    public int startTileX;
    public int startTileY;
    public int goalTileX;
    public int goalTileY;
    /**
     * Map tile that is local (0,0) of the 17x17 search window; every grid below is indexed by tile
     * minus this origin.
     */
    public int originX;
    public int originY;
    /**
     * A* open and closed sets, held as map tile indices (x + y * map width) with their counts.
     * These and the grids are not allocated in this class, so they must exist before computePath
     * runs.
     */
    public int[] openList;
    public int openCount;
    public int[] closedList;
    public int closedCount;
    /**
     * 17x17 grids indexed by local x, then local y. parentGrid holds the parent as local x + local
     * y * map width, or -1. costGrid holds the cost so far, heuristicGrid the estimate and
     * totalCostGrid their sum.
     */
    public int[][] parentGrid;
    public int[][] costGrid;
    public int[][] totalCostGrid;
    public int[][] heuristicGrid;
    /**
     * Stack of map tile indices pushed from the goal back toward the start, so popPath reads them
     * start-first.
     */
    public int[] pathTiles;
    public int pathLength;
    /**
     * Behaviour selector, checked by number in updateLogic, onHit, setAction and render; finished
     * units drop to 0.
     */
    public int state;
    /**
     * Counts up by delta in state 40, and down in states 15 and 46.
     */
    public int timer;
    public int facing;
    /**
     * Sub-state within a state. Action 10 makes directionTo return -1 and stops onHit's state
     * 47/48 handling.
     */
    public int action;
    /**
     * Read by states 40 and 41: state 40 spawns only while it is positive and then zeroes it, and
     * state 41 decrements its target's count.
     */
    public int hitCount;
    public int moveSpeed;
    /**
     * update does nothing while active is false, and render paints the sprite only while visible
     * is true.
     */
    public boolean active;
    public boolean visible;
    public boolean blocked;
    /**
     * -1 from construction; state 46 sets it back to -1 when its blast ends.
     */
    public int spawnIndex;
    /**
     * Index into level.units, or -1. States 41 and 45 dereference it without a check, so it must
     * be set before they reach action 10.
     */
    public int targetUnitIndex;
    /**
     * Two target slots filled by queueTarget and cleared by cancelTarget; -1 means empty.
     */
    public int queuedTargetA;
    public int queuedTargetB;
    /**
     * The eight direction codes: up 1, right 2, down 4, left 8, and each diagonal as the sum of
     * its two (up-right 3, down-right 6, down-left 12, up-left 9), listed clockwise from up.
     */
    public static final int[] dirCodes;

    /**
     * Starts in state 0 with its own sprite and an 8-slot recentTiles ring. active and visible
     * start false, so reset must run before the unit takes part.
     */
    public Unit(GameScreen level) {
        this.spawnIndex = -1;
        this.level = level;
        this.state = 0;
        this.sprite = new Sprite();
        this.recentTiles = new int[8];
    }

    /**
     * Puts the unit into newState at pixel (x, y, z) with zero velocity and its destination on
     * itself. Hit box, bar, target and queued targets are all switched off with -1.
     */
    public void reset(final int newState, final int x, final int y, final int z) {
        this.state = newState;
        this.timer = 0;
        this.hitOffsetX = -1;
        this.hitOffsetY = -1;
        this.hitBoxWidth = -1;
        this.hitBoxHeight = -1;
        this.barValue = -1;
        this.barMax = -1;
        this.targetUnitIndex = -1;
        this.posX = x << 8;
        this.posY = y << 8;
        this.posZ = z << 8;
        this.screenY = (this.screenX = 0);
        this.destX = this.posX;
        this.destY = this.posY;
        this.facing = 1;
        this.action = 0;
        this.velY = (this.velX = 0);
        this.active = true;
        this.blocked = false;
        this.visible = true;
        // Seeds the ring with the current tile and moves recentIndex to 1, so the first greedy
        // step avoids that tile; the other seven slots keep whatever they held before.
        this.recentTiles[this.recentIndex = 0] = this.level.tileIndex(x, y);
        ++this.recentIndex;
        this.passMask = 0;
        this.queuedTargetB = (this.queuedTargetA = -1);
        // All units share GameScreen2's animation table.
        this.sprite.data = GameScreen2.animSequences;
        // State 15 starts in action 2 rather than 0.
        if (this.state == 15) {
            this.action = 2;
        }
    }

    /**
     * Fills slot A if it is empty; otherwise writes B, replacing any earlier B target.
     */
    public final void queueTarget(final int target) {
        if (this.queuedTargetA < 0) {
            this.queuedTargetA = target;
        } else {
            queuedTargetB = target;
        }
    }

    /**
     * Clears only the first slot holding target, checking A before B.
     */
    public final void cancelTarget(final int target) {
        if (this.queuedTargetA == target) {
            this.queuedTargetA = -1;
        } else if (this.queuedTargetB == target) {
            this.queuedTargetB = -1;
        }
    }

    /**
     * Paints the sprite relative to the camera with a 22-pixel vertical offset and records its
     * screen bounds. It also draws the countdown bar, and outlines the blast for state 46 in
     * action 12.
     */
    public void render(Graphics graphics, GameScreen2 midp) {
        if (this.visible && this.sprite.hasSequence) {
            this.sprite.paint((this.posX >> 8) - (this.level.cameraX >> 8), 22 + (this.posY >> 8) - (this.level.cameraY >> 8), midp);
            // Screen bounds are the painted origin plus the sprite's minimum extents, with width
            // and height taken as max minus min.
            this.screenX = (this.posX >> 8) - (this.level.cameraX >> 8) + this.sprite.minX;
            this.screenY = 22 + (this.posY >> 8) - (this.level.cameraY >> 8) + this.sprite.minY;
            this.screenWidth = Math.abs(this.sprite.maxX - this.sprite.minX);
            this.screenHeight = Math.abs(this.sprite.maxY - this.sprite.minY);
            // While the bar runs, the recorded bounds switch to the 48-pixel band above the
            // position and keep the earlier width.
            if (this.barValue > 0) {
                this.screenY = 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 48;
                this.screenHeight = 48;
                graphics.setColor(-10066330);
                // The bar is 28x6 pixels, centred horizontally and 46 pixels above the position.
                // Its fill is barValue * 28 / barMax, so 150 of 300 fills 14 pixels; barMax must
                // be nonzero whenever barValue is positive.
                graphics.fillRect((this.posX >> 8) - (this.level.cameraX >> 8) - 14, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 46, 28, 6);
                graphics.setColor(-16711936);
                graphics.fillRect((this.posX >> 8) - (this.level.cameraX >> 8) - 14, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 46, this.barValue * 28 / this.barMax, 6);
                graphics.setColor(-1);
                graphics.drawRect((this.posX >> 8) - (this.level.cameraX >> 8) - 14, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 46, 28, 6);
            }
        }
        // The circle is 96 pixels across and centred on the position, matching the 48-pixel damage
        // radius used in updateLogic.
        if (this.state == 46) {
            if (this.action == 12) {
                graphics.setColor(-1);
                graphics.drawArc((this.posX >> 8) - (this.level.cameraX >> 8) - 48, 22 + (this.posY >> 8) - (this.level.cameraY >> 8) - 48, 96, 96, 0, 360);
            }
        }
    }

    /**
     * One tick advances the animation, adds velocity, runs down the bar, then runs the per-state
     * logic; inactive units are frozen entirely.
     */
    public final void update(int delta) {
        if (this.active) {
            if (this.sprite.hasSequence) {
                this.sprite.advance(delta);
            }
            this.posX += this.velX * delta;
            this.posY += this.velY * delta;
            // barValue can drop below zero here, which render treats as no bar.
            if (this.barValue > 0) {
                this.barValue -= delta;
            }
            this.updateLogic(delta);
        }
    }

    /**
     * Stores the action. Only state 15 reacts: action 9 starts a 300-unit countdown and opens the
     * surrounding tiles, and action 10 hides the unit.
     */
    public void setAction(int newAction) {
        this.action = newAction;
        if (this.state == 15) {
            if (newAction == 9) {
                this.timer = 300;
                this.sprite.play(19324, true, false);
                // The unit's own tile is forced to 1, and each of the eight neighbours holding
                // exactly 32 becomes 1. Neighbours are indexed without range checks, so the tile
                // needs a full ring of map tiles around it.
                int tileX = (this.posX >> 8) / GameScreen2.mapInfo[1];
                int tileY = (this.posY >> 8) / GameScreen2.mapInfo[2];
                this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 1;
                if (this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] == 32) {
                    this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                }
                if (this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] == 32) {
                    this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 1;
                }
                if (this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] == 32) {
                    this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                }
                if (this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX - 1] == 32) {
                    this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                }
                if (this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX + 1] == 32) {
                    this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                }
                if (this.level.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX - 1] == 32) {
                    this.level.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                }
                if (this.level.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX] == 32) {
                    this.level.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX] = 1;
                }
                if (this.level.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX + 1] == 32) {
                    this.level.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                }
            } else if (newAction == 10) {
                // Reached 300 time units after action 9 through updateLogic's countdown. render
                // skips the hidden unit, but update still runs it.
                this.visible = false;
                this.level.needsRedraw = true;
            }
        }
    }

    /**
     * Converts a fixed-point point to tile coordinates, dividing both axes by mapInfo[1], and
     * tests it against an inclusive tile rectangle. The corners may come in either order: left 5
     * and right 3 are swapped to 3..5.
     */
    public static final boolean isInTileRect(int x, int y, int left, int top, int right, int bottom) {
        final int tileX = (x >> 8) / GameScreen2.mapInfo[1];
        final int tileY = (y >> 8) / GameScreen2.mapInfo[1];
        if (left > right) {
            final int swap = left;
            left = right;
            right = swap;
        }
        if (top > bottom) {
            final int swap = top;
            top = bottom;
            bottom = swap;
        }
        if (tileX >= left && tileX <= right && tileY >= top && tileY <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Per-state behaviour, run once per active tick. The state blocks are separate ifs rather than
     * an else chain, so a state change in one block is seen by the blocks after it in the same
     * call.
     */
    public void updateLogic(final int delta) {
        // Waits for the one-shot animation to end, then drops to state 0 and flags the stage as
        // cleared.
        if (this.state == 133 && !this.sprite.playing) {
            this.state = 0;
            this.level.needsRedraw = true;
            this.targetUnitIndex = -1;
            this.level.stageCleared = true;
        }
        // Both player and partner must be over 16 pixels (4096) away on the larger axis. A target
        // with hitCount under 2 is then decremented, and this unit plays its animation and moves
        // to action 2, which ends this check.
        if (this.state == 41 && this.action == 10 && chebyshevDistance(this.posX, this.posY, this.level.units[this.level.playerIndex].posX, this.level.units[this.level.playerIndex].posY) > 4096) {
            if (chebyshevDistance(this.posX, this.posY, this.level.units[this.level.partnerIndex].posX, this.level.units[this.level.partnerIndex].posY) > 4096) {
                if (this.level.units[this.targetUnitIndex].hitCount < 2) {
                    this.level.units[this.targetUnitIndex].hitCount--;
                    this.sprite.play(21566, true, true);
                    this.action = 2;
                }
            }
        }
        if (this.state == 45) {
            if (this.action == 10) {
                // Target's tile, with both axes divided by mapInfo[1].
                final int tileX = (this.level.units[this.targetUnitIndex].posX >> 8) / GameScreen2.mapInfo[1];
                final int tileY = (this.level.units[this.targetUnitIndex].posY >> 8) / GameScreen2.mapInfo[1];
                if (chebyshevDistance(this.posX, this.posY, this.level.units[this.level.playerIndex].posX, this.level.units[this.level.playerIndex].posY) > 4096) {
                    if (chebyshevDistance(this.posX, this.posY, this.level.units[this.level.partnerIndex].posX, this.level.units[this.level.partnerIndex].posY) > 4096) {
                        // Besides the 16-pixel distance, neither player nor partner may stand in
                        // the two tiles directly above the target (columns tileX-1 and tileX, row
                        // tileY-1). Those same two cells are then set to 64.
                        if (!isInTileRect(this.level.units[this.level.playerIndex].posX, this.level.units[this.level.playerIndex].posY, tileX - 1, tileY - 1, tileX, tileY - 1)) {
                            if (!isInTileRect(this.level.units[this.level.partnerIndex].posX, this.level.units[this.level.partnerIndex].posY, tileX - 1, tileY - 1, tileX, tileY - 1)) {
                                this.sprite.play(21566, true, true);
                                this.level.units[this.targetUnitIndex].sprite.play(20424, true, true);
                                this.level.units[this.targetUnitIndex].action = 2;
                                this.action = 2;
                                this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 64;
                                this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 64;
                            }
                        }
                    }
                }
            }
        }
        // The timer counts up every tick in this state, setting the spacing between spawns.
        if (this.state == 40) {
            this.timer += delta;
            if (this.level.alarmOn) {
                if (this.targetUnitIndex < 0) {
                    // A spawn needs more than 500 time units since the last one, a positive
                    // hitCount, and the alarm point within 128 pixels (32768). Two units appear 8
                    // pixels to either side and 4 below, each pathing to the player. Only the
                    // second index is kept in targetUnitIndex.
                    if (this.timer > 500 && this.hitCount > 0 && chebyshevDistance(this.posX, this.posY, this.level.alarmX, this.level.alarmY) < 32768) {
                        this.timer = 0;
                        this.targetUnitIndex = this.level.addSprite(4, (this.posX >> 8) - 8, (this.posY >> 8) + 4, (this.posY >> 8) + 4);
                        this.level.units[this.targetUnitIndex].startPathTo(this.level.units[this.level.playerIndex].posX, this.level.units[this.level.playerIndex].posY);
                        this.targetUnitIndex = this.level.addSprite(4, (this.posX >> 8) + 8, (this.posY >> 8) + 4, (this.posY >> 8) + 4);
                        this.level.units[this.targetUnitIndex].startPathTo(this.level.units[this.level.playerIndex].posX, this.level.units[this.level.playerIndex].posY);
                        this.hitCount = 0;
                        this.state = 0;
                    }
                }
            }
            // A tracked spawn that reaches action 10 is forgotten. This also runs on the call that
            // spawned, after state has already become 0.
            if (this.targetUnitIndex > -1 && this.level.units[this.targetUnitIndex].action == 10) {
                this.targetUnitIndex = -1;
            }
        }
        // Countdown started by setAction(9); once it falls below zero the unit hides through
        // setAction(10).
        if (this.state == 15 && this.action == 9) {
            this.timer -= delta;
            if (this.timer < 0) {
                this.setAction(10);
            }
        }
        // These states only play an animation, then fall to state 0 when it stops.
        if ((this.state == 128 || this.state == 131 || this.state == 132) && !this.sprite.playing) {
            this.state = 0;
            this.level.needsRedraw = true;
        }
        // Actions 11 and 4 act as a fuse. When the timer runs out, the unit plays music and its
        // blast animation, rises 24 pixels (6144) and enters action 12. It then applies the blast
        // to every unit, itself included, though its own state matches none of the tests. All
        // distances are measured from the raised position.
        if (this.state == 46) {
            if (this.action == 11 || this.action == 4) {
                this.timer -= delta;
                if (this.timer < 0) {
                    this.level.resources.playMusic(16);
                    this.sprite.play(16530, true, false);
                    this.posY -= 6144;
                    this.action = 12;
                    for (int i = 0; i < this.level.units.length; ++i) {
                        final Unit unit = this.level.units[i];
                        // Units in states 1 and 2 within 48 pixels take 4 damage.
                        if (unit.state == 1 || unit.state == 2) {
                            if (Unit.withinRadius(this.posX, this.posY, unit.posX, unit.posY, 12288)) {
                                unit.onHit(this.posX, this.posY, 4, 13);
                            }
                        }
                        if (unit.action != 10) {
                            if (unit.action != 9) {
                                // Units in states 3, 4, 6 or 24 that are not in action 9 or 10
                                // turn toward the blast. Within 48 pixels they take 15 damage,
                                // within 64 pixels 5 damage plus level.raiseAlarm, and within 128 pixels
                                // only level.raiseAlarm. The checks run nearest first, so each unit gets
                                // one outcome.
                                if (unit.state == 3 || unit.state == 4 || unit.state == 6 || unit.state == 24) {
                                    unit.faceToward(this.posX, this.posY);
                                    if (Unit.withinRadius(this.posX, this.posY, unit.posX, unit.posY, 12288)) {
                                        unit.onHit(this.posX, this.posY, 15, this.state);
                                    } else if (Unit.withinRadius(this.posX, this.posY, unit.posX, unit.posY, 16384)) {
                                        unit.onHit(this.posX, this.posY, 5, this.state);
                                        this.level.raiseAlarm(this.posX, this.posY);
                                    } else if (Unit.withinRadius(this.posX, this.posY, unit.posX, unit.posY, 32768)) {
                                        this.level.raiseAlarm(this.posX, this.posY);
                                    }
                                }
                            }
                        }
                        // A state 9 unit within 32 pixels (8192) on the larger axis has the 2x2
                        // cells above-left of its tile (rows tileY-2 and tileY-1, columns tileX-1
                        // and tileX) set to 4. It then switches to action 10, so later blasts find
                        // it the same way but redo the same writes.
                        if (unit.state == 9) {
                            if (chebyshevDistance(this.posX, this.posY, unit.posX, unit.posY) < 8192) {
                                final int tileX = (unit.posX >> 8) / GameScreen2.mapInfo[1];
                                final int tileY = (unit.posY >> 8) / GameScreen2.mapInfo[1];
                                this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 4;
                                this.level.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 4;
                                this.level.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX] = 4;
                                this.level.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 1] = 4;
                                unit.sprite.play(20576, true, true);
                                unit.action = 10;
                                unit.state = 9;
                            }
                        }
                    }
                }
            }
            // After the blast animation ends, the unit returns to state 0 and drops spawnIndex.
            if (this.action == 12) {
                if (!this.sprite.playing) {
                    this.spawnIndex = -1;
                    this.state = 0;
                    this.level.needsRedraw = true;
                }
                return;
            }
        }
    }

    /**
     * Reacts by state, and other states ignore hits here. State 15 starts its action 9 fuse unless
     * it is already in action 9 or 10. States 47 and 48 advance one frame per hit from sourceState
     * 129 and open passages on the last frame.
     */
    public void onHit(final int hitX, final int hitY, final int damage, final int sourceState) {
        if (this.state == 15) {
            if (this.action != 9) {
                if (this.action != 10) {
                    this.setAction(9);
                }
            }
        }
        if (this.state == 47 || this.state == 48) {
            if (sourceState == 129) {
                if (this.action != 10) {
                    this.sprite.nextFrame();
                    if (this.sprite.frameIndex + 1 >= this.sprite.frameCount) {
                        final int tileX = (this.posX >> 8) / GameScreen2.mapInfo[1];
                        final int tileY = (this.posY >> 8) / GameScreen2.mapInfo[2];
                        // State 48 scans columns tileX-1..tileX+1 and rows tileY-1..tileY+3,
                        // turning 32 into 1, then forces its own tile and the two below it to 1.
                        // State 47 scans the transposed 5x3 area and forces its tile and the two
                        // to its right.
                        if (this.state == 48) {
                            for (int i = tileX - 1; i < tileX + 2; ++i) {
                                for (int j = tileY - 1; j < tileY + 4; ++j) {
                                    if (this.level.collisionMap[j * GameScreen2.mapInfo[3] + i] == 32) {
                                        this.level.collisionMap[j * GameScreen2.mapInfo[3] + i] = 1;
                                    }
                                }
                            }
                            this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 1;
                            this.level.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX] = 1;
                            this.level.collisionMap[(tileY + 2) * GameScreen2.mapInfo[3] + tileX] = 1;
                        } else {
                            for (int k = tileX - 1; k < tileX + 4; ++k) {
                                for (int l = tileY - 1; l < tileY + 2; ++l) {
                                    if (this.level.collisionMap[l * GameScreen2.mapInfo[3] + k] == 32) {
                                        this.level.collisionMap[l * GameScreen2.mapInfo[3] + k] = 1;
                                    }
                                }
                            }
                            this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 1;
                            this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                            this.level.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                        }
                        // Action 10 makes every later hit skip this block.
                        this.action = 10;
                    }
                }
            }
        }
    }

    /**
     * Does nothing in this class. faceToward and pickNeighbor still pass their direction codes
     * here, and facing keeps the value reset gave it.
     */
    public void setFacing(int direction) {
    }

    /**
     * In state 13 the unit flies straight at a fixed-point point at constant speed; every other
     * state walks there with the greedy tile stepper.
     */
    public void moveTo(final int x, final int y) {
        if (this.state == 13) {
            this.destX = x;
            this.destY = y;
            // Subtraction binds tighter than >>, so these are pixel offsets. The longer axis moves
            // at 5 fixed-point units per time unit, and the other is scaled to keep the heading:
            // dx 100, dy -40 gives velX 5 and velY -2 after truncation. A point under a pixel away
            // leaves velY 0.
            final int dy = this.destY - this.posY >> 8;
            final int dx = this.destX - this.posX >> 8;
            if (Math.abs(dy) > Math.abs(dx)) {
                this.velY = 5;
                if (dy < 0) {
                    this.velY = -this.velY;
                }
                this.velX = this.velY * dx / dy;
            } else {
                this.velX = 5;
                if (dx < 0) {
                    this.velX = -this.velX;
                }
                this.velY = dx == 0 ? 0 : this.velX * dy / dx;
            }
        } else {
            startPathTo(x, y);
        }
    }

    /**
     * A code of -1 (action 10, or a target on an axis through the unit) leaves facing unchanged.
     */
    public final void faceToward(final int x, final int y) {
        final int direction = this.directionTo(x, y);
        if (direction > 0) {
            this.setFacing(direction);
        }
    }

    public final void setHitBox(final int hitOffsetX, final int hitOffsetY, final int hitBoxWidth, final int hitBoxHeight) {
        this.hitOffsetX = hitOffsetX;
        this.hitOffsetY = hitOffsetY;
        this.hitBoxWidth = hitBoxWidth;
        this.hitBoxHeight = hitBoxHeight;
    }

    /**
     * Builds the other unit's box in pixels and tests it against this unit's box. Both boxes must
     * have been set, since reset leaves them at -1.
     */
    public final boolean collidesWith(final Unit other) {
        return this.overlaps((other.posX >> 8) + other.hitOffsetX, (other.posY >> 8) + other.hitOffsetY, other.hitBoxWidth, other.hitBoxHeight);
    }

    public final boolean overlaps(final int x, final int y, final int width, final int height) {
        // hitBoxWidth and hitBoxHeight act as the width and height of this unit's box, whose top-left
        // corner is the pixel position plus hitOffsetX/Y. Boxes that only touch count as
        // overlapping.
        if (x - ((this.posX >> 8) + this.hitOffsetX) < -width) {
            return false;
        }
        // Example: this box spans x 100..110 (width 10). x 110 touches and passes, while x 111
        // gives 11 > 10 and fails; the left test likewise accepts x + width equal to 100.
        if (x - ((this.posX >> 8) + this.hitOffsetX) > this.hitBoxWidth) {
            return false;
        }
        if (y - ((this.posY >> 8) + this.hitOffsetY) < -height) {
            return false;
        }
        if (y - ((this.posY >> 8) + this.hitOffsetY) > this.hitBoxHeight) {
            return false;
        }
        return true;
    }

    // a negative width extends the box to the left of x
    public final boolean overlapsSigned(int x, final int y, int width, final int height) {
        if (width < 0) {
            width *= -1;
            x -= width;
        }
        if (x - ((this.posX >> 8) + this.hitOffsetX) < -width) {
            return false;
        }
        if (x - ((this.posX >> 8) + this.hitOffsetX) > this.hitBoxWidth) {
            return false;
        }
        if (y - ((this.posY >> 8) + this.hitOffsetY) < -height) {
            return false;
        }
        if (y - ((this.posY >> 8) + this.hitOffsetY) > this.hitBoxHeight) {
            return false;
        }
        return true;
    }

    /**
     * Returns the direction code toward a fixed-point point. In each quadrant, an offset more than
     * twice the other picks the straight code; otherwise the diagonal is chosen. dx -100, dy -30
     * gives left (8), and dx -100, dy -80 gives up-left (9). A zero offset on either axis, or
     * action 10, gives -1.
     */
    public final int directionTo(final int x, final int y) {
        if (this.action == 10) {
            return -1;
        }
        final int dy = y - this.posY;
        final int dx;
        if ((dx = x - this.posX) < 0 && dy < 0) {
            if (2 * dy > dx) {
                return 8;
            }
            if (2 * dx > dy) {
                return 1;
            }
            return 9;
        } else {
            if (dx > 0 && dy < 0) {
                if (-(2 * dy) < dx) {
                    return 2;
                }
                if (2 * dx < -dy) {
                    return 1;
                }
                return 3;
            } else {
                if (dx > 0 && dy > 0) {
                    if (2 * dy < dx) {
                        return 2;
                    }
                    if (2 * dx < dy) {
                        return 4;
                    }
                    return 6;
                } else if (dx < 0 && dy > 0) {
                    if (2 * dy < -dx) {
                        return 8;
                    }
                    if (-(2 * dx) < dy) {
                        return 4;
                    }
                    return 12;
                }
            }
        }
        return -1;
    }

    /**
     * Snaps the goal to its tile's corner plus 8 pixels (+ binds before <<): with mapInfo[1] 16
     * and x at pixel 37, destX becomes 40 << 8. It clears the visited ring and pathCost, then
     * takes the first greedy step. The call does nothing if the unit is already exactly at (x, y).
     */
    public final void startPathTo(int x, int y) {
        if (this.posX != x || this.posY != y) {
            this.destX = (x >> 8) / GameScreen2.mapInfo[1] * GameScreen2.mapInfo[1] + 8 << 8;
            this.destY = (y >> 8) / GameScreen2.mapInfo[2] * GameScreen2.mapInfo[2] + 8 << 8;
            this.recentIndex = 0;
            this.pathCost = 0;
            for (int i = 0; i < this.recentTiles.length; ++i) {
                this.recentTiles[i] = -1;
            }
            this.chooseNextStep();
        }
    }

    /**
     * Takes one greedy step, with the chosen tile's top-left plus 8 pixels as the waypoint. If
     * pickNeighbor finds no qualifying neighbour it returns tile 0, so the waypoint becomes the
     * map's first tile.
     */
    public final void chooseNextStep() {
        final int[] pixels = tileToPixels(this.pickNeighbor(this.posX, this.posY, this.destX, this.destY));
        this.targetX = (pixels[0] << 8) + 2048;
        this.targetY = (pixels[1] << 8) + 2048;
        // Within 8 pixels of the goal, the goal collapses onto the waypoint, so destination and
        // waypoint coincide for the last step.
        if (chebyshevDistance(this.targetX >> 8, this.targetY >> 8, this.destX >> 8, this.destY >> 8) <= 8) {
            this.destX = this.targetX;
            this.destY = this.targetY;
        }
        // Actions 65 and 67 are kept, and any other becomes 4. In this class setAction acts only
        // for state 15 with action 9 or 10, so here it mostly just stores the value.
        if (this.action == 65) {
            this.setAction(65);
        } else if (this.action == 67) {
            this.setAction(67);
        } else {
            this.setAction(4);
        }
    }

    /**
     * Advances to the next A* tile. When popPath returns the -1 sentinel, the waypoint becomes the
     * goal itself.
     */
    public final void followPath() {
        final int[] pixels = this.popPath();
        this.targetX = (pixels[0] << 8) + 2048;
        this.targetY = (pixels[1] << 8) + 2048;
        if (pixels[0] == -1) {
            this.targetX = this.destX;
            this.targetY = this.destY;
        }
        this.setAction(4);
    }

    /**
     * Inverse of the row-major tile index. With map width 20 and 16x16 tiles, tile 45 is column 5,
     * row 2, so its top-left corner is pixel (80, 32).
     */
    public static final int[] tileToPixels(final int tile) {
        final int tileWidth = GameScreen2.mapInfo[1];
        final int tileHeight = GameScreen2.mapInfo[2];
        final int mapWidth = GameScreen2.mapInfo[3];
        final int[] pixels = new int[2];
        pixels[0] = tile % mapWidth * tileWidth;
        pixels[1] = tile / mapWidth * tileHeight;
        return pixels;
    }

    // greedy step to the passable, not recently visited neighbour closest to the target
    public final int pickNeighbor(final int fromX, final int fromY, final int toX, final int toY) {
        // Current tile from the pixel position; neighbour indices are this value plus or minus the
        // map width and 1.
        final int tileIndex = this.level.tileIndex(fromX >> 8, fromY >> 8);
        final int mapWidth = GameScreen2.mapInfo[3];
        int bestTile = 0;
        int stepCost = 0;
        // Scores start above any expected value. A neighbour must beat the best strictly, so on
        // ties the earlier one in scan order wins: up-left, up, up-right, left, right, down-left,
        // down, down-right.
        int bestScore = 131072;
        int direction = 0;
        final int upLeft;
        if ((upLeft = tileIndex - mapWidth - 1) >= 0 && upLeft < this.level.collisionMap.length && (this.level.collisionMap[upLeft] & this.passMask) != 0x0 && this.notRecentlyUsed(upLeft)) {
            final int[] pixels;
            // Score is pathCost plus the step cost (11 diagonal, 8 straight) plus the Chebyshev
            // pixel distance from the neighbour's tile corner plus 8 to the target. A straight
            // step wins over a diagonal at equal distance.
            final int score = this.pathCost + 11 + chebyshevDistance((pixels = tileToPixels(upLeft))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = upLeft;
                bestScore = score;
                stepCost = 11;
                direction = 9;
            }
        }
        final int up;
        if ((up = tileIndex - mapWidth) >= 0 && up < this.level.collisionMap.length && (this.level.collisionMap[up] & this.passMask) != 0x0 && this.notRecentlyUsed(up)) {
            final int[] pixels;
            final int score = this.pathCost + 8 + chebyshevDistance((pixels = tileToPixels(up))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = up;
                bestScore = score;
                stepCost = 8;
                direction = 1;
            }
        }
        final int upRight;
        if ((upRight = tileIndex - mapWidth + 1) >= 0 && upRight < this.level.collisionMap.length && (this.level.collisionMap[upRight] & this.passMask) != 0x0 && this.notRecentlyUsed(upRight)) {
            final int[] pixels;
            final int score = this.pathCost + 11 + chebyshevDistance((pixels = tileToPixels(upRight))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = upRight;
                bestScore = score;
                stepCost = 11;
                direction = 3;
            }
        }
        final int left;
        if ((left = tileIndex - 1) >= 0 && left < this.level.collisionMap.length && (this.level.collisionMap[left] & this.passMask) != 0x0 && this.notRecentlyUsed(left)) {
            final int[] pixels;
            final int score = this.pathCost + 8 + chebyshevDistance((pixels = tileToPixels(left))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = left;
                bestScore = score;
                stepCost = 8;
                direction = 8;
            }
        }
        final int right;
        if ((right = tileIndex + 1) >= 0 && right < this.level.collisionMap.length && (this.level.collisionMap[right] & this.passMask) != 0x0 && this.notRecentlyUsed(right)) {
            final int[] pixels;
            final int score = this.pathCost + 8 + chebyshevDistance((pixels = tileToPixels(right))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = right;
                bestScore = score;
                stepCost = 8;
                direction = 2;
            }
        }
        final int downLeft;
        if ((downLeft = tileIndex + mapWidth - 1) >= 0 && downLeft < this.level.collisionMap.length && (this.level.collisionMap[downLeft] & this.passMask) != 0x0 && this.notRecentlyUsed(downLeft)) {
            final int[] pixels;
            final int score = this.pathCost + 11 + chebyshevDistance((pixels = tileToPixels(downLeft))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = downLeft;
                bestScore = score;
                stepCost = 11;
                direction = 12;
            }
        }
        final int down;
        if ((down = tileIndex + mapWidth) >= 0 && down < this.level.collisionMap.length && (this.level.collisionMap[down] & this.passMask) != 0x0 && this.notRecentlyUsed(down)) {
            final int[] pixels;
            final int score = this.pathCost + 8 + chebyshevDistance((pixels = tileToPixels(down))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = down;
                bestScore = score;
                stepCost = 8;
                direction = 4;
            }
        }
        final int downRight;
        if ((downRight = tileIndex + mapWidth + 1) >= 0 && downRight < this.level.collisionMap.length && (this.level.collisionMap[downRight] & this.passMask) != 0x0 && this.notRecentlyUsed(downRight)) {
            final int[] pixels;
            final int score = this.pathCost + 11 + chebyshevDistance((pixels = tileToPixels(downRight))[0] + 8, pixels[1] + 8, toX >> 8, toY >> 8);
            if (bestScore > score) {
                bestTile = downRight;
                bestScore = score;
                stepCost = 11;
                direction = 6;
            }
        }
        // The tile being left joins the ring, overwriting the oldest entry after 8 steps. pathCost
        // grows by the chosen step cost, or by 0 when nothing qualified.
        this.recentTiles[this.recentIndex++] = tileIndex;
        if (this.recentIndex >= 8) {
            this.recentIndex = 0;
        }
        this.pathCost += stepCost;
        if (direction > 0) {
            this.setFacing(direction);
        }
        return bestTile;
    }

    /**
     * Linear scan of the 8 ring slots; slots holding -1 never match a real tile.
     */
    public final boolean notRecentlyUsed(final int tile) {
        for (int i = 0; i < this.recentTiles.length; ++i) {
            if (tile == this.recentTiles[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Larger of the two axis distances, in whatever units the arguments use: (0,0) to (3,-7) gives
     * 7.
     */
    public static final int chebyshevDistance(final int x1, final int y1, final int x2, final int y2) {
        final int dx = Math.abs(x1 - x2);
        final int dy = Math.abs(y1 - y2);
        if (dx > dy) {
            return dx;
        }
        return dy;
    }

    /**
     * Radius and offsets are both shifted right by 9 (units of 2 pixels) before squaring, keeping
     * the squares in int range; truncation can accept a point slightly outside. Example: radius
     * 12288 gives 24, squared 576. Offsets of 40 and 20 pixels give 20 and 10, and 400 + 100 =
     * 500, which is inside.
     */
    public static final boolean withinRadius(final int x1, final int y1, final int x2, final int y2, final int radius) {
        final int scaledRadius = radius >> 9;
        final int radiusSquared = scaledRadius * scaledRadius;
        final int dx = Math.abs(x1 - x2) >> 9;
        final int dy = Math.abs(y1 - y2) >> 9;
        if (dx * dx + dy * dy <= radiusSquared) {
            return true;
        }
        return false;
    }

    /**
     * Appends a tile to the open list unless it is already there. The boolean tells computePath
     * whether this is a first visit that needs full scoring.
     */
    public final boolean addOpen(final int tileX, final int tileY) {
        final int tile = tileX + tileY * GameScreen2.mapInfo[3];
        for (int i = 0; i < this.openCount; ++i) {
            if (this.openList[i] == tile) {
                return false;
            }
        }
        this.openList[this.openCount] = tile;
        ++this.openCount;
        return true;
    }

    /**
     * Copies the entry to the closed list and shifts the rest left. This keeps open-list order, so
     * findBestOpen's first-wins ties stay stable.
     */
    public final void moveToClosed(final int index) {
        this.closedList[this.closedCount] = this.openList[index];
        ++this.closedCount;
        for (int i = index; i < this.openCount - 1; ++i) {
            this.openList[i] = this.openList[i + 1];
        }
        --this.openCount;
    }

    /**
     * Records the parent as window-local coordinates packed with the map width as stride; tiles
     * outside the 17x17 window are ignored.
     */
    public final void setParent(final int tileX, final int tileY, final int parentX, final int parentY) {
        final int mapWidth = GameScreen2.mapInfo[3];
        final int localX = tileX - this.originX;
        final int localY = tileY - this.originY;
        if (localX >= 0 && localY >= 0 && localX < 17 && localY < 17) {
            this.parentGrid[localX][localY] = parentX - this.originX + (parentY - this.originY) * mapWidth;
        }
    }

    /**
     * Cost so far is the parent's cost plus 10 for a straight step or 14 for a diagonal. An unset
     * parent (-1) decodes to x -1 and is skipped.
     */
    public final void updateCost(final int tileX, final int tileY) {
        final int mapWidth = GameScreen2.mapInfo[3];
        final int localX = tileX - this.originX;
        final int localY = tileY - this.originY;
        if (localX >= 0 && localY >= 0 && localX < 17 && localY < 17) {
            final int parentX = this.parentGrid[localX][localY] % mapWidth;
            final int parentY = this.parentGrid[localX][localY] / mapWidth;
            if (parentX >= 0 && parentY >= 0 && parentX < 17 && parentY < 17) {
                final int parentCost = this.costGrid[parentX][parentY];
                if (parentX - localX == 0 || parentY - localY == 0) {
                    this.costGrid[localX][localY] = parentCost + 10;
                } else {
                    this.costGrid[localX][localY] = parentCost + 14;
                }
            }
        }
    }

    /**
     * True only when both tiles lie in the window and reaching the tile through this parent costs
     * strictly less than its stored cost; equal costs keep the old parent.
     */
    public final boolean isBetterPath(final int tileX, final int tileY, final int parentX, final int parentY) {
        final int localX = tileX - this.originX;
        final int localY = tileY - this.originY;
        final int localParentX = parentX - this.originX;
        final int localParentY = parentY - this.originY;
        if (localX < 0 || localY < 0 || localX >= 17 || localY >= 17) {
            return false;
        }
        if (localParentX < 0 || localParentY < 0 || localParentX >= 17 || localParentY >= 17) {
            return false;
        }
        final int currentCost = this.costGrid[localX][localY];
        final int parentCost = this.costGrid[localParentX][localParentY];
        int newCost;
        if (localParentX - localX == 0 || localParentY - localY == 0) {
            newCost = parentCost + 10;
        } else {
            newCost = parentCost + 14;
        }
        if (newCost < currentCost) {
            return true;
        }
        return false;
    }

    /**
     * The estimate is 10 per tile of Manhattan distance to the goal, plus 1000 if the tile has
     * flag 0x40 or 0x10. A tile 3 across and 4 down from the goal scores 70, or 1070 when flagged.
     * Tiles outside the window are skipped.
     */
    public final void setHeuristic(final int tileX, final int tileY) {
        int dx = this.goalTileX - tileX;
        int dy = this.goalTileY - tileY;
        int penalty = 0;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int localX = tileX - this.originX;
        final int localY = tileY - this.originY;
        if (localX < 0 || localY < 0 || localX >= 17 || localY >= 17) {
            return;
        }
        // tileIndex takes pixel coordinates, so the tile coordinates are shifted left by 4 before
        // the call.
        final byte tileFlags = this.level.collisionMap[this.level.tileIndex(tileX << 4, tileY << 4)];
        if ((tileFlags & 0x40) != 0x0) {
            penalty = 1000;
        }
        if ((tileFlags & 0x10) != 0x0) {
            penalty = 1000;
        }
        this.heuristicGrid[localX][localY] = dx * 10 + dy * 10 + penalty;
    }

    /**
     * Total is heuristic plus cost for window tiles; computePath recomputes it whenever the cost
     * changes.
     */
    public final void setTotalCost(final int tileX, final int tileY) {
        final int localX = tileX - this.originX;
        final int localY = tileY - this.originY;
        if (localX >= 0 && localY >= 0 && localX < 17 && localY < 17) {
            this.totalCostGrid[localX][localY] = this.heuristicGrid[localX][localY] + this.costGrid[localX][localY];
        }
    }

    /**
     * Returns the openList index of the entry with the lowest total, the first one on ties. It
     * returns -1 when the list is empty or no entry in the window totals under 100000.
     */
    public final int findBestOpen() {
        int best = -1;
        final int mapWidth = GameScreen2.mapInfo[3];
        int bestCost = 100000;
        for (int i = 0; i < this.openCount; ++i) {
            final int localX = this.openList[i] % mapWidth - this.originX;
            final int localY = this.openList[i] / mapWidth - this.originY;
            if (localX >= 0 && localY >= 0 && localX < 17 && localY < 17 && bestCost > this.totalCostGrid[localX][localY]) {
                bestCost = this.totalCostGrid[localX][localY];
                best = i;
            }
        }
        return best;
    }

    /**
     * A tile is unusable if it lies off the map or outside the search window, shares no bit with
     * passMask, or is already closed.
     */
    public final boolean isBlocked(final int tileX, final int tileY) {
        final int mapWidth = GameScreen2.mapInfo[3];
        final int mapHeight = GameScreen2.mapInfo[4];
        final int tile = tileX + tileY * mapWidth;
        if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight || tileX < this.originX || tileY < this.originY || tileX >= 17 + this.originX || tileY >= 17 + this.originY) {
            return true;
        }
        if ((this.level.collisionMap[this.level.tileIndex(tileX << 4, tileY << 4)] & this.passMask) == 0x0) {
            return true;
        }
        for (int i = 0; i < this.closedCount; ++i) {
            if (tile == this.closedList[i]) {
                return true;
            }
        }
        return false;
    }

    // true if a diagonal step would squeeze past a blocked orthogonal neighbour
    public final boolean cutsCorner(final int tileX, final int tileY, final int fromX, final int fromY) {
        final int mapWidth = GameScreen2.mapInfo[3];
        final int mapHeight = GameScreen2.mapInfo[4];
        if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
            return false;
        }
        final int dx = tileX - fromX;
        final int dy = tileY - fromY;
        if (dx != 0) {
            if (dy != 0) {
                if ((this.level.collisionMap[this.level.tileIndex(fromX + dx << 4, fromY << 4)] & this.passMask) == 0x0) {
                }
                else if ((this.level.collisionMap[this.level.tileIndex(fromX << 4, fromY + dy << 4)] & this.passMask) == 0x0) {
                }
                else if ((this.level.collisionMap[this.level.tileIndex(fromX + dx << 4, fromY << 4)] & 0x10) != 0x0) {
                }
                else if ((this.level.collisionMap[this.level.tileIndex(fromX << 4, fromY + dy << 4)] & 0x10) != 0x0) {
                }
                else if ((this.level.collisionMap[this.level.tileIndex(fromX + dx << 4, fromY << 4)] & 0x40) == 0x0) {
                    if ((this.level.collisionMap[this.level.tileIndex(fromX << 4, fromY + dy << 4)] & 0x40) == 0x0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Empties both lists and the path stack and resets the grids; -1 in parentGrid marks a tile
     * with no parent, which stops the backtrack loop.
     */
    public final void clearPathData() {
        for (int i = 0; i < this.closedCount; ++i) {
            this.closedList[i] = 0;
        }
        this.closedCount = 0;
        for (int j = 0; j < this.openCount; ++j) {
            this.openList[j] = 0;
        }
        this.openCount = 0;
        this.pathLength = 0;
        for (int k = 0; k < 17; ++k) {
            for (int l = 0; l < 17; ++l) {
                this.parentGrid[k][l] = -1;
                this.costGrid[k][l] = 0;
                this.totalCostGrid[k][l] = 0;
                this.heuristicGrid[k][l] = 0;
            }
        }
    }

    public final int[] popPath() {
        final int tileWidth = GameScreen2.mapInfo[1];
        final int tileHeight = GameScreen2.mapInfo[2];
        final int mapWidth = GameScreen2.mapInfo[3];
        final int[] pixels = new int[2];
        // Decrementing before reading skips the last pushed entry, which is the start tile the
        // unit already stands on. With 3 entries the pops read index 1, then index 0, then return
        // -1, and followPath then heads for destX/destY, the goal itself.
        --this.pathLength;
        if (this.pathLength < 1) {
            pixels[0] = -1;
            this.pathLength = 0;
            return pixels;
        }
        pixels[0] = this.pathTiles[this.pathLength - 1] % mapWidth * tileWidth;
        pixels[1] = this.pathTiles[this.pathLength - 1] / mapWidth * tileHeight;
        return pixels;
    }

    /**
     * Each push is the parent of the previous tile, so the stack ends with the start tile on top.
     */
    public final void pushPath(final int tile) {
        this.pathTiles[this.pathLength] = tile;
        ++this.pathLength;
    }

    // A* search on a 17x17 window centred between the unit and the target
    public final void computePath(final int x, final int y) {
        final int mapWidth = GameScreen2.mapInfo[3];
        this.clearPathData();
        // Start and goal tiles come from pixels shifted right by 4, while destX/destY snap using
        // mapInfo[1] and mapInfo[2] as in startPathTo.
        this.startTileX = this.posX >> 8 >> 4;
        this.startTileY = this.posY >> 8 >> 4;
        this.destX = (x >> 8) / GameScreen2.mapInfo[1] * GameScreen2.mapInfo[1] + 8 << 8;
        this.destY = (y >> 8) / GameScreen2.mapInfo[2] * GameScreen2.mapInfo[2] + 8 << 8;
        this.goalTileX = (x >> 8) >> 4;
        this.goalTileY = (y >> 8) >> 4;
        // The window origin is the midpoint minus 8. Start (10,4) and goal (20,12) give origin
        // (7,0) and a window of tiles 7..23 by 0..16. Start and goal both fit only when they are
        // at most 16 tiles apart on each axis.
        this.originX = (this.startTileX + this.goalTileX) / 2 - 8;
        this.originY = (this.startTileY + this.goalTileY) / 2 - 8;
        this.addOpen(this.startTileX, this.startTileY);
        boolean found = false;
        int best;
        // Each round expands the open tile with the lowest total over its 3x3 block, itself
        // included, and then closes it. The loop ends once the goal has been examined as a
        // neighbour or the open list offers nothing.
        while (!found && (best = this.findBestOpen()) != -1) {
            final int currentX = this.openList[best] % mapWidth;
            final int currentY = this.openList[best] / mapWidth;
            for (int nextX = currentX - 1; nextX <= currentX + 1; ++nextX) {
                for (int nextY = currentY - 1; nextY <= currentY + 1; ++nextY) {
                    // New tiles get a parent, cost, heuristic and total. Tiles already open only
                    // take a cheaper parent and cost, and keep their heuristic.
                    if (!this.cutsCorner(nextX, nextY, currentX, currentY)) {
                        if (!this.isBlocked(nextX, nextY)) {
                            if (this.addOpen(nextX, nextY)) {
                                this.setParent(nextX, nextY, currentX, currentY);
                                this.updateCost(nextX, nextY);
                                this.setHeuristic(nextX, nextY);
                                this.setTotalCost(nextX, nextY);
                            } else if (this.isBetterPath(nextX, nextY, currentX, currentY)) {
                                this.setParent(nextX, nextY, currentX, currentY);
                                this.updateCost(nextX, nextY);
                                this.setTotalCost(nextX, nextY);
                            }
                        }
                        // found is set when the goal is examined here, even if it was blocked and
                        // never opened; the backtrack below then finds no parent and no path.
                        if (nextX == this.goalTileX) {
                            if (nextY == this.goalTileY) {
                                found = true;
                            }
                        }
                    }
                }
            }
            this.moveToClosed(best);
        }
        // Walks back from the goal along parents, pushing each parent's map index. It stops at the
        // start, on leaving the window, at a -1 parent, or when a step makes no progress. The goal
        // itself is not pushed; followPath reaches it through the sentinel.
        int prevX = -1;
        int prevY = -1;
        int localX = this.goalTileX - this.originX;
        int localY = this.goalTileY - this.originY;
        int parent;
        while (localX >= 0 && localY >= 0 && localX < 17 && localY < 17 && (localX != this.startTileX - this.originX || localY != this.startTileY - this.originY) && (prevX != localX || prevY != localY)
                && (parent = this.parentGrid[localX][localY]) != -1) {
            prevX = localX;
            prevY = localY;
            localX = parent % mapWidth;
            localY = parent / mapWidth;
            this.pushPath(localX + this.originX + (localY + this.originY) * mapWidth);
        }
        // With no path, the unit stands in action 2.
        if (this.pathLength > 0) {
            this.followPath();
        } else {
            this.setAction(2);
        }
    }

    static {
        dirCodes = new int[]{1, 3, 2, 6, 4, 12, 8, 9};
    }
}
