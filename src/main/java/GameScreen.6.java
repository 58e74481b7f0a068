import java.util.Random;

public final class GameScreen extends GameWorld {

    /**
     * Play area height: the screen height less a 22 px band at the top and 26 px at the bottom.
     */
    public static final int viewHeight =
            GameScreen2.screenHeight - 22 - 26;

    public Random random = new Random();
    public int timeLimit = 10000;

    public int kind;
    public int stage;

    /**
     * All seven low bits are set, so every part is redrawn on the first pass.
     */
    public byte dirtyFlags = (byte)0x7F;

    public Unit[] units;
    public int[] costTable2;

    public int playerIndex = 0;
    public int partnerIndex = 1;
    public int targetIndex = -1;

    public boolean finished;
    public boolean aiming;
    public boolean needsRedraw;

    public int cameraX2;
    public int cameraY2;
    public int cameraY3;
    public int cameraWidth;
    public int cameraHeight;

    public int phase;

    public int posX;
    public int posY;
    public int shakeTimer;
    public int aimOffsetX;
    public int aimOffsetY;

    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int boostTimer;
    public int actionMode;
    public int effectCount;

    public int damageDealt;
    public int bonusCount;

    private int state;
    private int cooldown2;
    private int offsetX;
    private int cursorX2;
    private int cursorY2;
    private int fireCooldown;
    public int bossPhase;
    public int bossTimer;
    public int bossHits;
    public int mode;

    private int frame;
    private int animDelay;
    private int cameraOffsetX;
    private int cameraTargetX;
    private int cameraTargetY;

    public byte[] collisionMap;
    public int[] effects;
    public int[] bounceTable;
    public int[] inventory = new int[0];

    private Sprite animator;
    private String currentLabel;

    public int[] stageConfig = {1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10};

    private boolean canReachTarget(Unit unit) {
        if (unit.state != 3 && unit.state != 4 && unit.state != 24) return false;

        TroopUnit player = (TroopUnit)units[playerIndex];
        if (!player.onRoad) return false;

        // Positions are fixed point with 8 fractional bits: >> 8 gives pixels and >> 12 gives
        // 16-pixel cells. The unit counts only if the tile under it, or 12 px left of, above or
        // below it, is type 4.
        int col = (unit.posX >> 8) - 12;
        int row = (unit.posY >> 8);
        if (collisionMap[tileIndex(col, row)] != 4 &&
                collisionMap[tileIndex(unit.posX >> 8, unit.posY >> 8)] != 4 &&
                collisionMap[tileIndex(unit.posX >> 8, (unit.posY >> 8) - 12)] != 4 &&
                collisionMap[tileIndex(unit.posX >> 8, (unit.posY >> 8) + 12)] != 4) return false;

        int enemyCol = (player.posX >> 12) - 1;
        int centerCol = player.posX >> 12;
        int nextCol = (player.posX >> 12) + 1;

        int unitCol = unit.posX >> 12;
        int unitRow = unit.posY >> 12;

        int enemyCenterRow = player.posY >> 12;

        boolean reachable = false;
        int j = 0;
        boolean stepDown = false;

        // j is the exclusive end of the walk, so rows +0..+4 (or -0..-4) from the player's row are
        // scanned toward the unit.
        if (unit.posY > player.posY) {
            j = 5;
            stepDown = true;
        } else {
            j = -5;
            stepDown = false;
        }

        // Walk along the road tiles from the player towards the unit, looking for an adjacent tile
        for (int i = 0; i != j; i = stepDown ? (i+1) : (i-1)) {
            // The walk ends at the first non-type-4 tile in the player's column and keeps whatever
            // adjacency was found so far. Cell columns are shifted << 4 back to pixels for
            // tileIndex.
            if (collisionMap[tileIndex(centerCol << 4, (enemyCenterRow + i) << 4)] != 4) return reachable;

            if (centerCol == unitCol && unitRow == (enemyCenterRow + i + 1)) reachable = true;
            if (centerCol == unitCol && unitRow == (enemyCenterRow + i - 1)) reachable = true;
            if (centerCol + 1 == unitCol && unitRow == (enemyCenterRow + i)) reachable = true;
            // A side column is checked only where it is type 4 too.
            if (collisionMap[tileIndex(enemyCol << 4, (enemyCenterRow + i) << 4)] == 4) {
                if (enemyCol == unitCol && unitRow == (enemyCenterRow + i + 1)) reachable = true;
                if (enemyCol == unitCol && unitRow == (enemyCenterRow + i - 1)) reachable = true;
                if (enemyCol + 1 == unitCol && unitRow == (enemyCenterRow + i)) reachable = true;
            }

            if (collisionMap[tileIndex(nextCol << 4, (enemyCenterRow + i) << 4)] == 4) {
                if (nextCol == unitCol && unitRow == (enemyCenterRow + i + 1)) reachable = true;
                if (nextCol == unitCol && unitRow == (enemyCenterRow + i - 1)) reachable = true;
                if (nextCol + 1 == unitCol && unitRow == (enemyCenterRow + i)) reachable = true;
            }
        }

        return reachable;
    }

    private void updateCamera(int dt) {
        animator.update(dt);

        if (((TroopUnit)units[playerIndex]).docked) {
            // This uses dt before the 10 ms minimum below is applied.
            cursorX2 += units[partnerIndex].spareCounter * dt;
        }

        // From here on, each call is treated as lasting at least 10 ms.
        if (dt < 10) dt = 10;

        int targetEntity = -1;
        // fireCooldown is the cursor's horizontal speed and offsetX its vertical speed, in units
        // per ms. While a target is under the cursor and both speeds are zero, the cursor homes in
        // on it at 4 units/ms horizontally and 3 vertically. It is clamped so it never overshoots.
        if (actionMode == 2 && !aiming && (targetEntity = findTargetEntity()) >= 0
                && state == 1) {

            if (units[targetEntity].state == 18) {
                cursorX2 = cursorX2 + fireCooldown * dt;
            } else {
                if (fireCooldown < 0) {
                    cursorX2 = cursorX2 - 12 * dt;
                } else if (fireCooldown > 0) {
                    cursorX2 = cursorX2 + 12 * dt;
                } else if (units[targetEntity].state != 15 &&
                        units[targetEntity].state != 34) {
                    if (units[targetEntity].state != 20) {
                        if (cursorX2 > units[targetEntity].posX) {
                            cursorX2 = cursorX2 - 4 * dt;
                            if (cursorX2 < units[targetEntity].posX) {
                                cursorX2 = units[targetEntity].posX;
                            }
                        } else if (cursorX2 < units[targetEntity].posX) {
                            cursorX2 = cursorX2 + 4 * dt;
                            if (cursorX2 > units[targetEntity].posX) {
                                cursorX2 = units[targetEntity].posX;
                            }
                        }
                    }
                }
            }

        } else {
            cursorX2 = cursorX2 + fireCooldown * dt;
        }

        int unitPosX = units[playerIndex].posX;

        boolean created = false;
        if (created = GameScreen2.created) {
            if (aiming) {
                // While aiming, the cursor may be at most 2*(screenWidth-56) px from the player,
                // since << 9 is pixels times two.
                int maxOffset = (GameScreen2.screenWidth - 56) << 9;
                if (cursorX2 > unitPosX + maxOffset) {
                    cursorX2 = unitPosX + maxOffset;
                }
                if (cursorX2 < unitPosX - maxOffset) {
                    cursorX2 = unitPosX - maxOffset;
                }
            } else {
                // Otherwise the cursor stays inside the visible view, 16 px (4096) from its left
                // edge and 16 px from its right edge.
                if (cursorX2 - cameraX2 > ((GameScreen2.screenWidth - 16) << 8)) {
                    cursorX2 = cameraX2 + ((GameScreen2.screenWidth - 16) << 8);
                }
                if (cursorX2 - cameraX2 < 4096) {
                    cursorX2 = cameraX2 + 4096;
                }
            }
        }

        // In state 4 the camera target is frozen. Otherwise it centres on the span covering the
        // cursor, player and partner. screenWidth << 7 is half the screen width in fixed point,
        // e.g. 176 px gives 22528.
        if (state != 4) {
            int minX = cursorX2;
            int maxX = cursorX2;
            if (units[playerIndex].posX < minX) minX = units[playerIndex].posX;
            if (units[partnerIndex].posX < minX) minX = units[partnerIndex].posX;
            if (units[playerIndex].posX > maxX) maxX = units[playerIndex].posX;
            if (units[partnerIndex].posX > maxX) maxX = units[partnerIndex].posX;
            cameraTargetX = ((maxX + minX) >> 1) -
                    (GameScreen2.screenWidth << 7);
        }

        // cameraWidth and phase are the largest and smallest camera X, so the cursor stays 16 px
        // inside the world edges.
        if (cursorX2 > cameraWidth + (GameScreen2.screenWidth << 8) - 4096 && created) {
            cursorX2 = cameraWidth + (GameScreen2.screenWidth << 8) - 4096;
        }
        if (cursorX2 < phase + 4096 && created) {
            cursorX2 = phase + 4096;
        }

        if (actionMode == 2 && !aiming &&
                (targetEntity = findTargetEntity()) > 0
                && state == 1) {

            if (units[targetEntity].state == 18) {
                cursorY2 = cursorY2 + offsetX * dt;
            } else {
                if (offsetX < 0) {
                    cursorY2 = cursorY2 - 12 * dt;
                } else if (offsetX > 0) {
                    cursorY2 = cursorY2 + 12 * dt;
                } else if (units[targetEntity].state != 15 &&
                        units[targetEntity].state != 34) {
                    if (units[targetEntity].state != 20) {

                        int targetY = units[targetEntity].posY
                                + (units[targetEntity].hitTop << 8)
                                + (units[targetEntity].hitBottom << 7);
                        if (cursorY2 > targetY) {
                            cursorY2 = cursorY2 - 3 * dt;
                            if (cursorY2 < targetY) {
                                cursorY2 = targetY;
                            }
                        } else if (cursorY2 < targetY) {
                            cursorY2 = cursorY2 + 3 * dt;
                            if (cursorY2 > targetY) {
                                cursorY2 = targetY;
                            }
                        }
                    }
                }
            }

        } else {
            cursorY2 = cursorY2 + offsetX * dt;
        }

        int unitPosY = units[playerIndex].posY;
        if (created) {
            if (aiming) {
                int maxOffset = (viewHeight) << 9;
                if (cursorY2 > unitPosY + maxOffset) {
                    cursorY2 = unitPosY + maxOffset;
                }
                if (cursorY2 < unitPosY - maxOffset) {
                    cursorY2 = unitPosY - maxOffset;
                }
            } else {
                if (cursorY2 - cameraY2 > ((viewHeight - 16) << 8)) {
                    cursorY2 = cameraY2 + ((viewHeight - 16) << 8);
                }
                if (cursorY2 - cameraY2 < 4096) {
                    cursorY2 = cameraY2 + 4096;
                }
            }
        }

        if (state != 4) {
            int minY = cursorY2;
            int maxY = cursorY2;
            if (units[playerIndex].posY < minY) minY = units[playerIndex].posY;
            if (units[partnerIndex].posY < minY) minY = units[partnerIndex].posY;
            if (units[playerIndex].posY > maxY) maxY = units[playerIndex].posY;
            if (units[partnerIndex].posY > maxY) maxY = units[partnerIndex].posY;
            cameraTargetY = ((maxY + minY) >> 1) -
                    (viewHeight << 7);
        }

        // Reaching the world's top or bottom edge also stops vertical cursor motion.
        if (cursorY2 > cameraHeight + (viewHeight << 8) - 4096 && created) {
            cursorY2 = cameraHeight + (viewHeight << 8) - 4096;
            offsetX = 0;
        }
        if (cursorY2 < cameraY3 + 4096 && created) {
            cursorY2 = cameraY3 + 4096;
            offsetX = 0;
        }

        needsRedraw = true;

        if (aiming) {
            // Aiming wobble: the offsets drift by bossPhase and bossTimer per ms and turn back at
            // ±1536 (6 px). A random 0 or 1 each call nudges the speed toward the centre, capped
            // at ±5. Math.abs(nextInt()) % 2 is never negative, because Integer.MIN_VALUE % 2 is
            // 0.
            aimOffsetX = aimOffsetX + bossPhase * dt;
            if (aimOffsetX > 1536) bossPhase = -2;
            if (aimOffsetX < -1536) bossPhase = 2;
            aimOffsetY = aimOffsetY + bossTimer * dt;
            if (aimOffsetY > 1536) bossTimer = -2;
            if (aimOffsetY < -1536) bossTimer = 2;

            if (aimOffsetX > 0) {
                bossPhase = bossPhase - Math.abs(random.nextInt()) % 2;
                if (bossPhase < -5) bossPhase = -5;
            } else {
                bossPhase = bossPhase + Math.abs(random.nextInt()) % 2;
                if (bossPhase > 5) bossPhase = 5;
            }

            if (aimOffsetY > 0) {
                bossTimer = bossTimer - Math.abs(random.nextInt()) % 2;
                if (bossTimer < -5) bossTimer = -5;
            } else {
                bossTimer = bossTimer + Math.abs(random.nextInt()) % 2;
                if (bossTimer > 5) bossTimer = 5;
            }

        } else {
            if (((TroopUnit)units[playerIndex]).docked) {
                if (animator.currentAnim != 624) {
                    animator.setSequence(1248, true, true);
                }
            } else {
                if (units[playerIndex].action == 2) {
                    units[playerIndex].faceToward(cursorX2, cursorY2);
                }
                if (units[partnerIndex].action == 2 &&
                        ((TroopUnit)units[partnerIndex]).orderState != 6 &&
                        ((TroopUnit)units[partnerIndex]).orderState != 8) {
                    units[partnerIndex].faceToward(cursorX2, cursorY2);
                }

                int seqId = 1104;
                int tileType = 0;

                if (state == 18) {
                    seqId = 16780;
                }

                // When the cursor is over a tile that shares no bit with the player's passMask, or
                // that has bit 64 set, sequence 1092 is shown.
                if (((tileType = collisionMap[tileIndex(
                        cursorX2 >> 8, cursorY2 >> 8)])
                        & units[playerIndex].passMask) == 0) {
                    seqId = 1092;
                } else if ((tileType & 64) != 0) {
                    seqId = 1092;
                }

                int entity = -1;
                // Each branch changes actionMode only on a transition, so damageDealt and
                // bonusCount reset once per change, not every frame.
                if ((entity = findEntityAtPlayer()) >= 0) {

                    Unit entityUnit = units[entity];
                    if (findTargetEntity() == entity) {

                        if (hasClearPathBetween(units[entity],
                                units[playerIndex])) {
                            // Sequence choice: 942 when the line between the units is blocked, and
                            // 1070 when the target is reachable and within 64 px (16384).
                            // Otherwise it is 1248.
                            if (canReachTarget(entityUnit)) {
                                if (Unit.withinRadius(
                                        units[playerIndex].posX,
                                        units[playerIndex].posY,
                                        entityUnit.posX,
                                        entityUnit.posY, 16384)) {
                                    seqId = 1070;
                                } else {
                                    seqId = 1248;
                                }
                            } else {
                                seqId = 1248;
                            }
                        } else {
                            seqId = 942;
                        }

                        if (actionMode != 2) {
                            actionMode = 2;
                            damageDealt = 0;
                            bonusCount = 1;
                        }

                    } else if ((entityUnit.state == 11 &&
                            inventory[stage * 9 + 2] == 0)
                            || entityUnit.state == 27) {

                        // inventory is read as 9 ints per stage; slot 2 of the current stage must
                        // be 0 for a state-11 unit to take this branch.
                        if (entityUnit.state == 27) {
                            seqId = 1226;
                        } else if (mode == 2) {
                            seqId = 1204;
                        } else {
                            seqId = 1160;
                        }

                        if (entityUnit.barValue > 0) {
                            seqId = 1092;
                        }

                        if (actionMode != 6) {
                            actionMode = 6;
                            damageDealt = 0;
                            bonusCount = 0;
                        }

                    } else if (entityUnit.state == 10 ||
                            entityUnit.state == 28 ||
                            entityUnit.state == 41 ||
                            entityUnit.state == 45) {

                        if (entityUnit.barValue > 0) {
                            seqId = 1092;
                        } else {
                            seqId = 1226;
                        }

                        if (actionMode != 3) {
                            offsetX = 0;
                            fireCooldown = 0;
                            // Entering modes 3, 4, 5, 7 and 8 stops the cursor and snaps it 20 px
                            // (5120) above the entity; mode 8 uses 32 px (8192).
                            cooldown2 = 150;
                            cursorX2 = entityUnit.posX;
                            cursorY2 = entityUnit.posY - 5120;
                            actionMode = 3;
                            damageDealt = 0;
                            bonusCount = 0;
                        }

                    } else if (entityUnit.state == 9) {

                        if (entityUnit.barValue > 0 ||
                                entityUnit.targetUnitIndex >= 0) {
                            seqId = 1092;
                        } else {
                            seqId = 1126;
                        }

                        if (actionMode != 4) {
                            offsetX = 0;
                            fireCooldown = 0;
                            cooldown2 = 150;
                            cursorX2 = entityUnit.posX;
                            cursorY2 = entityUnit.posY - 5120;
                            actionMode = 4;
                            damageDealt = 0;
                            bonusCount = 1;
                        }

                    } else if (entityUnit.state == 16 ||
                            entityUnit.state == 26 ||
                            entityUnit.state == 42 ||
                            entityUnit.state == 43 ||
                            entityUnit.state == 44 ||
                            entityUnit.state == 66) {

                        seqId = 1204;

                        if (entityUnit.barValue > 0) {
                            seqId = 1092;
                        }

                        if (actionMode != 5) {
                            offsetX = 0;
                            fireCooldown = 0;
                            cooldown2 = 150;
                            cursorX2 = units[entity].posX;
                            cursorY2 = units[entity].posY - 5120;
                            actionMode = 5;
                            damageDealt = 0;
                            bonusCount = 0;
                        }

                    } else if (entityUnit.state == 32 &&
                            units[entity].action == 100) {

                        seqId = 1182;

                        if (actionMode != 7) {
                            offsetX = 0;
                            fireCooldown = 0;
                            cooldown2 = 150;
                            cursorX2 = units[entity].posX;
                            cursorY2 = units[entity].posY - 5120;
                            actionMode = 7;
                            damageDealt = 0;
                            bonusCount = 0;
                        }

                    } else if (entityUnit.state == 46 &&
                            entityUnit.action != 11 &&
                            entityUnit.action != 9 &&
                            entityUnit.action != 12 &&
                            entityUnit.action != 10) {

                        seqId = 986;

                        if (actionMode != 8) {
                            offsetX = 0;
                            fireCooldown = 0;
                            cooldown2 = 150;
                            cursorX2 = units[entity].posX;
                            cursorY2 = units[entity].posY - 8192;
                            actionMode = 8;
                            damageDealt = 0;
                            bonusCount = 0;
                        }

                    } else if (entityUnit.state == 47 || entityUnit.state == 48) {

                        seqId = 964;

                        if (actionMode != 9) {
                            actionMode = 9;
                            damageDealt = 0;
                            bonusCount = 0;
                        }
                    }

                } else if ((collisionMap[tileIndex(
                        cursorX2 >> 8, cursorY2 >> 8)] & 32) != 0) {

                    seqId = 964;

                    if (actionMode != 9) {
                        actionMode = 9;
                        damageDealt = 0;
                        bonusCount = 0;
                    }

                } else if (actionMode != 1) {
                    actionMode = 1;
                    damageDealt = 0;
                    bonusCount = 3;
                }

                // currentAnim holds half the id passed to setSequence (1248 and 624 above).
                // Comparing with seqId >> 1 avoids restarting the same animation every frame.
                if (animator.currentAnim != seqId >> 1) {
                    animator.setSequence(seqId, true, true);
                }
            }
        }

        // A nonzero speed grows in magnitude by 8 per call, up to 72, and zero stays zero. The
        // growth is per call, not per ms.
        if (offsetX < 0) {
            offsetX = offsetX - 8;
            if (offsetX < -72) {
                offsetX = -72;
            }
        } else if (offsetX > 0) {
            offsetX = offsetX + 8;
            if (offsetX > 72) {
                offsetX = 72;
            }
        }

        if (fireCooldown < 0) {
            fireCooldown = fireCooldown - 8;
            if (fireCooldown < -72) {
                fireCooldown = -72;
            }
        } else if (fireCooldown > 0) {
            fireCooldown = fireCooldown + 8;
            if (fireCooldown > 72) {
                fireCooldown = 72;
            }
        }

        // Camera target limits: X within [phase, cameraWidth], Y within [cameraY3, cameraHeight].
        if (cameraTargetY > cameraHeight) {
            cameraTargetY = cameraHeight;
        }
        if (cameraTargetY < cameraY3) {
            cameraTargetY = cameraY3;
        }
        if (cameraTargetX > cameraWidth) {
            cameraTargetX = cameraWidth;
        }
        if (cameraTargetX < phase) {
            cameraTargetX = phase;
        }

        int diffY = cameraTargetY - cameraY2;
        int diffX = cameraTargetX - cameraX2;

        // The camera eases toward its target by one hundredth of the remaining distance per call.
        // cameraOffsetX holds the vertical step and animDelay the horizontal one. Example: a
        // target 25600 units (100 px) away gives a step of 256 (1 px). Integer division truncates,
        // so a gap under 100 units yields 0 and the camera stops just short.
        cameraOffsetX = diffY / 100;
        animDelay = diffX / 100;
    }


    public final void hit(int param1, int param2) {
        // With the player docked, a hit still records posX, posY, shakeTimer and finished. It
        // plays no music, raises no counters and sets no redraw flags.
        if (!((TroopUnit)units[playerIndex]).docked) {
            if (!finished) {
                super.resources.playMusic(6);
            }
            // The counters rise only while posX <= 0. posX is set to 8000 after this check, so a
            // further hit counts only once posX has come back down to zero or below. Music plays
            // only while finished is still false.
            if (posX <= 0) {
                bossHits++;
                kind++;
            }
            // 127 sets all seven flag bits, as the initial 0x7F does.
            dirtyFlags |= 127;
        }
        posX = 8000;
        finished = true;
        posY = param1;
        shakeTimer = param2;
    }

    public final void setDrawRect(int left, int top,
                                  int right, int bottom) {
        // Converts world fixed point to screen pixels relative to the camera. The 22 px offset
        // matches the top band taken out of viewHeight.
        boxLeft = (left >> 8) - (cameraX2 >> 8);
        boxTop =  22 + (top >> 8) - (cameraY2 >> 8);
        boxRight = (right >> 8) - (cameraX2 >> 8);
        boxBottom =  22 + (bottom >> 8) - (cameraY2 >> 8);
        boostTimer = 100;
    }

    public final void addParticle(int x, int y, int type) {
        // effects holds x, y and type per entry, with 20 entries at most, so it needs at least 60
        // ints. Further particles are dropped.
        if (effectCount >= 20) return;

        effects[effectCount * 3] = x;
        effects[effectCount * 3 + 1] = y;
        effects[effectCount * 3 + 2] = type;
        effectCount++;
    }

    public final void showMessage(String text, int priority) {
        // Lower priority values win. A new message is refused only while one is still showing
        // (frame > 0) with a smaller value, and an equal value replaces it. Once frame is not
        // positive, any message is accepted.
        if (priority > timeLimit && frame > 0) return;
        timeLimit = priority;
        currentLabel = text;
        frame = 5000;
        dirtyFlags = (byte)(dirtyFlags | 64);
    }

    public final void showMessageChars(char[] chars, int priority) {
        showMessage(new String(chars), priority);
    }

    // Converts a pixel position to an index into the tile map, clamped to the map bounds.
    public final int tileIndex(int x, int y) {
        // Negative coordinates clamp to 0 and large ones to the last column or row; a non-positive
        // tile size maps to 0. tileW and tileH are reused to hold the column and row. Example with
        // 16 px tiles and 40 columns: (40, 20) gives column 2, row 1, index 42.
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        int tileW = GameScreen2.mapInfo[1];
        int tileH = GameScreen2.mapInfo[2];
        int mapCols = GameScreen2.mapInfo[3];
        int mapRows = GameScreen2.mapInfo[4];

        if (tileW <= 0) {
            tileW = 0;
        } else if ((tileW = x / tileW) > mapCols - 1) {
            tileW = mapCols - 1;
        }
        if (tileH <= 0) {
            tileH = 0;
        } else if ((tileH = y / tileH) > mapRows - 1) {
            tileH = mapRows - 1;
        }

        return tileW + tileH * mapCols;
    }

    private int findEntityAtPlayer() {
        int best = -1;

        // When not aiming, the 2x2 px probe sits exactly on the cursor.
        if (!aiming) {
            aimOffsetX = 0;
            aimOffsetY = 0;
        }

        // Picks the overlapping unit with the largest posZ*16 + posY, excluding the player, the
        // partner and state 35. Ties keep the lower index.
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].state == 35) continue;
            if (!units[i].overlaps(
                    (cursorX2 + aimOffsetX) >> 8,
                    (cursorY2 + aimOffsetY) >> 8, 2, 2)) continue;
            if (units[i].action == 10) continue;
            if (units[i].action == 9) continue;
            if (i == playerIndex || i == partnerIndex) continue;

            if (best == -1) {
                best = i;
            } else if ((units[i].posZ << 4) + units[i].posY
                    > (units[best].posZ << 4) + units[best].posY) {
                best = i;
            }
        }

        return best;
    }

    private int findTargetEntity() {
        int best = -1;

        if (!aiming) {
            aimOffsetX = 0;
            aimOffsetY = 0;
        }

        // Works like findEntityAtPlayer, but accepts only the listed states and does not exclude
        // the player or partner.
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].action == 9) continue;
            if (units[i].action == 10) continue;

            boolean isTarget =
                    units[i].state == 3 ||
                            units[i].state == 24 ||
                            units[i].state == 5 ||
                            units[i].state == 4 ||
                            (units[i].state == 6 && units[i].action != 2) ||
                            units[i].state == 25 ||
                            units[i].state == 29 ||
                            units[i].state == 20 ||
                            units[i].state == 18 ||
                            units[i].state == 15 ||
                            units[i].state == 34 ||
                            units[i].state == 36 ||
                            units[i].state == 37 ||
                            units[i].state == 38;

            if (!isTarget) continue;

            if (!units[i].overlaps(
                    (cursorX2 + aimOffsetX) >> 8,
                    (cursorY2 + aimOffsetY) >> 8, 2, 2)) continue;
            if (units[i].action == 10) continue;
            if (units[i].action == 9) continue;

            if (best == -1) {
                best = i;
            } else if ((units[i].posZ << 4) + units[i].posY
                    > (units[best].posZ << 4) + units[best].posY) {
                best = i;
            }
        }

        return best;
    }

    private int findTriggerAt(int row, int col) {
        // bounceTable rows are 6 ints: the result, then bounds checking row against [1]..[3] and
        // col against [2]..[4] inclusive, then a flag at [5] that must be 0. The first match wins,
        // and a trailing partial row is ignored.
        for (int i = 0; i < bounceTable.length / 6; i++) {
            if (row < bounceTable[i * 6 + 1]) continue;
            if (row > bounceTable[i * 6 + 3]) continue;
            if (col < bounceTable[i * 6 + 2]) continue;
            if (col > bounceTable[i * 6 + 4]) continue;
            if (bounceTable[i * 6 + 5] != 0) continue;
            return bounceTable[i * 6];
        }

        return -1;
    }

    // Walks a line between the two points tile by tile; false if any tile on the way has a bit of mask set.
    public final boolean hasClearPath(int x1, int y1, int x2, int y2,
                                      int mask) {
        // Inputs are pixels, and the walk steps in 16 px cells. It starts at the second point and
        // moves toward the first, testing each cell after a step. The first point's cell is
        // tested, the second's is not, and points in the same cell return true.
        int startCol = x1 >> 4;
        int startRow = y1 >> 4;
        int endCol = x2 >> 4;
        int endRow = y2 >> 4;

        int startY = startRow - endRow;
        int colDiff = startCol - endCol;
        int rowStep = 1;
        int colStep = 1;

        if (startY < 0) { startY = -startY; rowStep = -1; }
        if (colDiff < 0) { colDiff = -colDiff; colStep = -1; }

        int twiceRowDiff = startY << 1;
        int twiceColDiff = colDiff << 1;

        // Steps along the axis with the larger difference; on a tie the row loop is used.
        if (twiceColDiff > startY << 1) {
            int v = twiceRowDiff - (twiceColDiff >> 1);
            while (endCol != startCol) {
                if (v >= 0) {
                    endRow = endRow + rowStep;
                    v = v - twiceColDiff;
                }
                endCol = endCol + colStep;
                v = v + twiceRowDiff;

                if ((collisionMap[tileIndex(endCol << 4, endRow << 4)] & mask) != 0) return false;
            }

        } else {
            int v = twiceColDiff - (twiceRowDiff >> 1);
            while (endRow != startRow) {
                if (v >= 0) {
                    endCol = endCol + colStep;
                    v = v - twiceRowDiff;
                }
                endRow = endRow + rowStep;
                v = v + twiceColDiff;

                if ((collisionMap[tileIndex(endCol << 4, endRow << 4)] & mask) != 0) return false;
            }
        }

        return true;
    }

    public final boolean hasClearPathBetween(Unit unit1, Unit unit2) {
        // Mask 72 leaves out bit 2 of the usual 74 when either unit is in state 5.
        if (unit1.state == 5 || unit2.state == 5) {
            return hasClearPath(unit1.posX >> 8, unit1.posY >> 8,
                    unit2.posX >> 8, unit2.posY >> 8, 72);
        }
        return hasClearPath(unit1.posX >> 8, unit1.posY >> 8,
                unit2.posX >> 8, unit2.posY >> 8, 74);
    }


    private void updateEffects(int dt) {
        // Units are updated from the last index to the first, skipping null and state-0 slots.
        for (int i = units.length - 1; i >= 0; i--) {
            if (units[i] == null) continue;
            if (units[i].state == 0) continue;

            units[i].update(dt);
        }
    }
}
