import java.util.Random;

public final class GameScreen extends GameWorld {

    public int stage;
    public int mode;
    public int frameHeight;
    public boolean needsRedraw;
    public int mapHeight;
    public int frameWidth;
    public int cursor;
    public int phase;
    public int partnerIndex = 1;
    /**
     * A negative targetIndex means no target unit is required when completing the checkpoint.
     */
    public int targetIndex = -1;
    /**
     * Slots may be null, so loops over units must skip empty entries.
     */
    public Unit[] units;
    public byte[] collisionMap;

    public final void triggerCheckpoint(int index) {
        // Element 5 of each 6-int group in bounceTable is the done flag for that trigger; once it
        // is 1, later calls do nothing.
        if (bounceTable[index * 6 + 5] == 1) {
            return;
        }
        // The stage's own checkpoint index is read from inventory in groups of 9 ints, for example
        // stage 2 reads inventory[19]; inventory must already hold that many values, since its
        // initial empty array would throw here.
        if (index == inventory[stage * 9 + 1]) {
            if (hasTopBlock) {
                if (targetIndex >= 0) {
                    // Positions drop their low 8 bits before lookup, so a posX of 4096 is looked
                    // up as 16.
                    if (findTriggerAt(units[targetIndex].posX >> 8, units[targetIndex].posY >> 8) == index) {
                        bounceTable[index * 6 + 5] = 1;

                        checkpointReached = true;
                        return;
                    }
                    // The flag stays clear on this path, so the checkpoint can be tried again
                    // later.
                    showMessageChars(super.resources.getTextChars(212), 1);
                    return;
                }
                // With no target unit, hasTopBlock alone completes the checkpoint.
                bounceTable[index * 6 + 5] = 1;

                checkpointReached = true;
                return;
            } else {
                // The flag stays clear here as well, so reaching the checkpoint again repeats the
                // message.
                showMessageChars(super.resources.getTextChars(213), 1);
            }
        } else {
            // Rows of levelTable are 4 ints: mode, trigger index, cursor value and an action kind.
            // Every matching row is handled, even after an earlier row in this loop has set the
            // done flag.
            for (int i = 0; i < levelTable.length / 4; i++) {
                if (levelTable[i * 4] == mode && levelTable[i * 4 + 1] == index) {
                    // Kind 0 only acts while subtitles are on; when they are off, nothing is set
                    // and the trigger stays live.
                    if (levelTable[i * 4 + 3] == 0 && GameEngine.subtitlesOn) {
                        bounceTable[index * 6 + 5] = 1;
                        cursor = levelTable[i * 4 + 2];
                        // Only the listed mode and index pairs change state; other matches set the
                        // flag and cursor without a state change, and mode 2 never changes state
                        // here.
                        if (mode == 0) {
                            if (index == 0) {
                                changeState(17);
                            } else if (index == 2) {
                                changeState(17);
                            } else if (index == 4) {
                                changeState(17);
                            } else if (index == 5) {
                                changeState(17);
                            } else if (index == 7) {
                                changeState(17);
                            } else if (index == 8) {
                                changeState(17);
                            }
                        }
                        if (mode == 1) {
                            if (index == 0) {
                                changeState(17);
                            } else if (index == 1) {
                                changeState(17);
                            } else if (index == 3) {
                                changeState(17);
                            }
                        }
                        if (mode == 3) {
                            if (index == 3) {
                                changeState(17);
                            } else if (index == 2) {
                                changeState(17);
                            } else if (index == 8) {
                                changeState(17);
                            }
                        }
                        if (mode == 4) {
                            if (index == 0) {
                                changeState(17);
                            } else if (index == 1) {
                                changeState(17);
                            }
                        }
                    } else if (levelTable[i * 4 + 3] == 2) {
                        // Kind 2 sets action 2 on every existing unit of kind 35; null slots are
                        // skipped.
                        bounceTable[index * 6 + 5] = 1;
                        for (int j = 0; j < units.length; j++) {
                            if (units[j] != null && units[j].kind == 35) {
                                units[j].setAction(2);
                            }
                        }
                    }
                }
            }
        }
    }

    public Random random = new Random();
    public int count;
    public int cameraX2;
    public boolean autoPlay;
    public int posY;
    public int posX;
    public int kind;
    public boolean hasTopBlock;
    public int[] stageConfig = {1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10};
    /**
     * This starts empty and must be replaced before triggerCheckpoint reads it.
     */
    public int[] inventory = new int[0];
    public boolean checkpointReached;
    /**
     * This table holds 6 ints per trigger index, and element 5 is the done flag.
     */
    public int[] bounceTable;

    // Creates an entity of the given type in a free slot and marks the tiles it occupies;
    // returns the slot, or a negative value when no slot is free or the type is unknown.
    public final int addSprite(int type, int x, int y, int z) {
        int slot;
        // The negative result of findFreeSlot is returned unchanged, so callers get the same code.
        if ((slot = this.findFreeSlot()) < 0) {
            return slot;
        } else {
            if (type == 1 || type == 2) {
                this.units[slot] = new TroopUnit(this);
                this.units[slot].reset(type, x, y, z);
                this.units[slot].onPathStep(8);
                return slot;
            }

            if (type == 39) {
                this.units[slot] = new TroopUnit(this);
                this.units[slot].reset(type, x, y, z);
                this.units[slot].onPathStep(2);
                this.units[slot].setAction(4);
                return slot;
            }

            if (type == 32) {
                this.units[slot] = new TroopUnit(this);
                this.units[slot].reset(32, x, y, z);
                this.units[slot].onPathStep(8);
                return slot;
            }

            // All types in this list are built as Soldier in the final else branch.
            if (type != 3 && type != 4 && type != 59 && type != 60 && type != 61 && type != 5 && type != 6 && type != 24 && type != 62 && type != 63 && type != 64 && type != 35 && type != 36 && type != 37 && type != 38) {
                if (type == 25) {
                    this.units[slot] = new Pickup(this);
                    this.units[slot].reset(25, x, y, z);
                    return slot;
                } else if (type == 29) {
                    this.units[slot] = new HunterSprite(this);
                    this.units[slot].reset(29, x, y, z);
                    return slot;
                } else {
                    int tileX;
                    int tileY;
                    if (type == 7) {
                        // Rounds to the nearest multiple of 16, because + binds tighter than >>: x
                        // = 23 gives 31 >> 4 = 1, so 16; x = 24 gives 32.
                        x = (x + 8 >> 4) << 4;
                        y = (y + 8 >> 4) << 4;
                        this.units[slot] = new Unit(this);
                        this.units[slot].reset(7, x, y, z);
                        this.units[slot].setHitBox(-8, -16, 16, 16);
                        this.units[slot].sprite.setAnimation(21970, true, true);
                        // collisionMap is row-major with mapInfo[3] cells per row. The two cells
                        // written are in the row above the snapped point, at its column and the
                        // one to the left, so the point must be at least one tile from the top and
                        // left edges.
                        tileX = x / GameEngine.mapInfo[1];
                        tileY = y / GameEngine.mapInfo[2];
                        this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX - 1] = 16;
                        this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX] = 16;
                        return slot;
                    } else if (type == 15) {
                        // Snaps down to a multiple of 16 and then adds 8, for example 23 becomes
                        // 24, and only the cell containing that point is marked.
                        x = (x >> 4 << 4) + 8;
                        y = (y >> 4 << 4) + 8;
                        this.units[slot] = new Unit(this);
                        this.units[slot].reset(15, x, y, z);
                        this.units[slot].setHitBox(-8, -16, 16, 16);
                        this.units[slot].sprite.setAnimation(19312, true, true);
                        tileX = x / GameEngine.mapInfo[1];
                        tileY = y / GameEngine.mapInfo[2];
                        this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX] = 16;
                        return slot;
                    } else if (type == 14) {
                        this.units[slot] = new Unit(this);
                        // Types 14 and 23 ignore the z argument and always use -25600.
                        this.units[slot].reset(14, x, y, -25600);
                        this.units[slot].setHitBox(-8, -16, 16, 16);
                        this.units[slot].sprite.setAnimation(21408, true, true);
                        return slot;
                    } else {
                        // The collision cells are written before the unit is created. Only type 9
                        // sets a hit box here.
                        if (type == 8 || type == 9 || type == 58) {
                            x = (x + 8 >> 4) << 4;
                            y = (y + 8 >> 4) << 4;
                            tileX = x / GameEngine.mapInfo[1];
                            tileY = y / GameEngine.mapInfo[2];
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX] = 64;
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX - 1] = 64;
                            this.units[slot] = new Unit(this);
                            this.units[slot].reset(type, x, y, z);
                            if (type == 9) {
                                this.units[slot].sprite.setAnimation(20546, true, true);
                                this.units[slot].setHitBox(-16, -40, 32, 40);
                            } else if (type == 58) {
                                this.units[slot].sprite.setAnimation(20606, true, true);
                            } else {
                                this.units[slot].sprite.setAnimation(20424, true, true);
                            }

                            return slot;
                        }

                        if (type == 10 || type == 28 || type == 41 || type == 45) {
                            this.units[slot] = new Unit(this);
                            this.units[slot].reset(type, x, y, z);
                            this.units[slot].sprite.setAnimation(21566, true, true);
                            this.units[slot].setHitBox(-7, -33, 14, 33);
                            return slot;
                        }

                        if (type == 11 || type == 27) {
                            x = (x + 8 >> 4) << 4;
                            y = (y + 8 >> 4) << 4;
                            tileX = x / GameEngine.mapInfo[1];
                            tileY = y / GameEngine.mapInfo[2];
                            // Marks a block 6 columns wide, tileX-3 to tileX+2, and 3 rows tall,
                            // tileY-3 to tileY-1. The point needs 3 tiles of room on the left and
                            // top and 2 on the right.
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX - 3] = 8;
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX - 2] = 8;
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX - 1] = 8;
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX] = 8;
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX + 1] = 8;
                            this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX + 2] = 8;
                            this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX - 3] = 8;
                            this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX - 2] = 8;
                            this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX - 1] = 8;
                            this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX] = 8;
                            this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX + 1] = 8;
                            this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX + 2] = 8;
                            this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX - 3] = 8;
                            this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX - 2] = 8;
                            this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX - 1] = 8;
                            this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX] = 8;
                            this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX + 1] = 8;
                            this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX + 2] = 8;
                            this.units[slot] = new Unit(this);
                            this.units[slot].reset(type, x, y, z);
                            this.units[slot].setHitBox(-50, -58, 103, 58);
                            // The animation depends on the current mode, with mode 4 using a
                            // different one.
                            if (this.mode == 4) {
                                this.units[slot].sprite.setAnimation(34224, true, false);
                            } else {
                                this.units[slot].sprite.setAnimation(33758, true, false);
                            }

                            return slot;
                        } else if (type == 12) {
                            // Type 12 gets the same -1 as an unknown type, and no unit is stored
                            // in the slot.
                            return -1;
                        } else if (type != 13 && type != 129) {
                            if (type == 16 || type == 26 || type == 42 || type == 43 || type == 44 || type == 66) {
                                x = (x + 8 >> 4) << 4;
                                y = (y + 8 >> 4) << 4;
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(type, x, y, z);
                                this.units[slot].setHitBox(-12, -37, 24, 37);
                                this.units[slot].sprite.setAnimation(20262, true, false);
                                return slot;
                            } else if (type == 18) {
                                this.units[slot] = new WanderingSprite(this);
                                this.units[slot].reset(18, x, y, z);
                                this.units[slot].sprite.setAnimation(19510, true, true);
                                this.units[slot].setAction(2);
                                return slot;
                            } else if (type == 22) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(22, x, y, z);
                                this.units[slot].sprite.setAnimation(21270, true, true);
                                return slot;
                            } else if (type == 23) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(23, x, y, -25600);
                                this.units[slot].sprite.setAnimation(21622, true, true);
                                return slot;
                            } else if (type == 19) {
                                // Unlike the other snaps this one floors, so 23 becomes 16, and it
                                // marks the unit's own row rather than the row above.
                                x = x >> 4 << 4;
                                y = y >> 4 << 4;
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(19, x, y, z);
                                this.units[slot].sprite.setAnimation(22332, true, true);
                                tileX = x / GameEngine.mapInfo[1];
                                tileY = y / GameEngine.mapInfo[2];
                                this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX] = 64;
                                return slot;
                            } else if (type == 17) {
                                x = (x + 8 >> 4) << 4;
                                y = (y + 8 >> 4) << 4;
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(17, x, y, z);
                                this.units[slot].sprite.setAnimation(20286, true, true);
                                this.units[slot].setHitBox(-16, -48, 48, 48);
                                tileX = x / GameEngine.mapInfo[1];
                                tileY = y / GameEngine.mapInfo[2];
                                // Marks 3 by 3 cells, from column tileX-1 to tileX+1 and from row
                                // tileY-3 to tileY-1.
                                this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX] = 64;
                                this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX + 1] = 64;
                                this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX] = 64;
                                this.collisionMap[(tileY - 2) * GameEngine.mapInfo[3] + tileX + 1] = 64;
                                this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX] = 64;
                                this.collisionMap[(tileY - 3) * GameEngine.mapInfo[3] + tileX + 1] = 64;
                                return slot;
                            } else if (type == 57 || type == 65) {
                                this.units[slot] = new Unit(this);
                                // Type 65 is stored as type 57 with z lowered by 1000, so
                                // afterwards the two can only be told apart by visibility, which
                                // is true only for 57.
                                this.units[slot].reset(57, x, y, z - 1000);
                                this.units[slot].sprite.setAnimation(0, true, true);
                                this.units[slot].visible = type == 57;
                                return slot;
                            } else if (type == 56) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(56, x, y, z);
                                this.units[slot].sprite.setAnimation(21018, true, false);
                                this.units[slot].sprite.animating = false;
                                // nextInt() % 4 lies in -3..3 because Java's remainder keeps the
                                // sign, so Math.abs gives a start frame of 0..3; for example -7 %
                                // 4 is -3, which becomes frame 3.
                                this.units[slot].sprite.currentFrame = Math.abs(this.random.nextInt() % 4);
                                return slot;
                            } else if (type == 30) {
                                this.units[slot] = new Unit(this);
                                // Types 30, 31, 54 and 55 ignore the z argument and always use
                                // 256000.
                                this.units[slot].reset(30, x, y, 256000);
                                this.units[slot].sprite.setAnimation(21512, true, true);
                                return slot;
                            } else if (type == 31) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(31, x, y, 256000);
                                this.units[slot].sprite.setAnimation(21420, true, true);
                                return slot;
                            } else if (type == 54) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(54, x, y, 256000);
                                this.units[slot].sprite.setAnimation(22356, true, true);
                                return slot;
                            } else if (type == 55) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(55, x, y, 256000);
                                this.units[slot].sprite.setAnimation(22822, true, true);
                                return slot;
                            } else if (type == 128) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(128, x, y, z);
                                this.units[slot].sprite.setAnimation(33226, true, false);
                                return slot;
                            } else if (type == 133) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(133, x, y, z);
                                this.units[slot].sprite.setAnimation(33226, true, false);
                                return slot;
                            } else if (type == 132) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(132, x, y, z);
                                this.units[slot].sprite.setAnimation(20976, true, false);
                                return slot;
                            } else if (type == 46) {
                                this.units[slot] = new Unit(this);
                                // Type 46 raises z by 50 and assigns action directly instead of
                                // calling setAction.
                                this.units[slot].reset(46, x, y, z + 50);
                                this.units[slot].action = 2;
                                this.units[slot].sprite.setAnimation(326, true, true);
                                this.units[slot].setHitBox(-8, -40, 16, 16);
                                this.units[slot].timer = 3000;
                                return slot;
                            } else if (type == 130) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(130, x, y, z);
                                this.units[slot].sprite.setAnimation(326, true, true);
                                return slot;
                            } else if (type == 40) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(40, x, y, z);
                                this.units[slot].hitCount = 4;
                                return slot;
                            } else if (type != 20 && type != 34) {
                                if (type == 47 || type == 48) {
                                    x = (x + 8 >> 4) << 4;
                                    y = (y + 8 >> 4) << 4;
                                    this.units[slot] = new Unit(this);
                                    this.units[slot].reset(type, x, y, z);
                                    tileX = x / GameEngine.mapInfo[1];
                                    tileY = y / GameEngine.mapInfo[2];
                                    int col;
                                    int row;
                                    if (type == 48) {
                                        // The vertical form covers columns tileX-1 to tileX+1 and
                                        // rows tileY-1 to tileY+3, and the horizontal form below
                                        // swaps those extents; neither checks the map edges.
                                        for (col = tileX - 1; col < tileX + 2; ++col) {
                                            for (row = tileY - 1; row < tileY + 4; ++row) {
                                                int cell = row * GameEngine.mapInfo[3] + col;
                                                // Cells already marked 16 or 8 by other placements
                                                // are kept, but any other value, 64 included, is
                                                // overwritten with 32.
                                                if (this.collisionMap[cell] != 16 && this.collisionMap[cell] != 8) {
                                                    this.collisionMap[cell] = 32;
                                                }
                                            }
                                        }

                                        // These 16 writes come after the loop so they override its
                                        // 32 marks on the tiles the unit itself occupies; moving
                                        // them earlier would let the loop's condition preserve
                                        // them as 16 anyway, but reversing the value order would
                                        // not.
                                        this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX] = 16;
                                        this.collisionMap[(tileY + 1) * GameEngine.mapInfo[3] + tileX] = 16;
                                        this.collisionMap[(tileY + 2) * GameEngine.mapInfo[3] + tileX] = 16;
                                        this.units[slot].sprite.setAnimation(20250, true, false);
                                        this.units[slot].setHitBox(0, 0, 16, 48);
                                    } else {
                                        for (col = tileX - 1; col < tileX + 4; ++col) {
                                            for (row = tileY - 1; row < tileY + 2; ++row) {
                                                int cell = row * GameEngine.mapInfo[3] + col;
                                                if (this.collisionMap[cell] != 16 && this.collisionMap[cell] != 8) {
                                                    this.collisionMap[cell] = 32;
                                                }
                                            }
                                        }

                                        this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX] = 16;
                                        this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX + 1] = 16;
                                        this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX + 2] = 16;
                                        this.units[slot].sprite.setAnimation(20238, true, false);
                                        this.units[slot].setHitBox(0, 0, 48, 16);
                                    }

                                    // The animation is stopped, so the first frame is held.
                                    this.units[slot].sprite.animating = false;
                                    return slot;
                                } else {
                                    // Any type not matched above returns -1 with nothing stored.
                                    return -1;
                                }
                            } else {
                                this.units[slot] = new BlastSprite(this);
                                if (type == 20) {
                                    this.units[slot].reset(20, x, y, z);
                                    this.units[slot].sprite.setAnimation(19162, true, true);
                                    this.units[slot].setHitBox(-4, -4, 8, 8);
                                } else {
                                    // Type 34 is centred in its tile like type 15 and marks that
                                    // single cell.
                                    x = (x >> 4 << 4) + 8;
                                    y = (y >> 4 << 4) + 8;
                                    this.units[slot].reset(34, x, y, z);
                                    this.units[slot].sprite.setAnimation(21120, true, true);
                                    this.units[slot].setHitBox(-8, -24, 16, 24);
                                    tileX = x / GameEngine.mapInfo[1];
                                    tileY = y / GameEngine.mapInfo[2];
                                    this.collisionMap[tileY * GameEngine.mapInfo[3] + tileX] = 16;
                                }

                                // Both blast types get action 2 after reset.
                                this.units[slot].setAction(2);
                                return slot;
                            }
                        } else {
                            this.units[slot] = new Cannon(this);
                            this.units[slot].reset(type, x, y, z);
                            this.units[slot].sprite.setAnimation(20722, true, true);
                            return slot;
                        }
                    }
                }
            } else {
                // Among the Soldier types only type 6 marks collision cells, using the same two
                // cells as type 7.
                if (type == 6) {
                    x = (x + 8 >> 4) << 4;
                    y = (y + 8 >> 4) << 4;
                    int tileX = x / GameEngine.mapInfo[1];
                    int tileY = y / GameEngine.mapInfo[2];
                    this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX - 1] = 16;
                    this.collisionMap[(tileY - 1) * GameEngine.mapInfo[3] + tileX] = 16;
                }

                // The type is remapped only after the type 6 check above and before reset, so the
                // stored unit reports 4 or 24, never 59 to 64.
                if (type == 59 || type == 60 || type == 61) {
                    type = 4;
                }

                if (type == 62 || type == 63 || type == 64) {
                    type = 24;
                }

                this.units[slot] = new Soldier(this);
                this.units[slot].reset(type, x, y, z);
                return slot;
            }
        }
    }
}
