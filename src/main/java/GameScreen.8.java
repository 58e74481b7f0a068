import java.util.Random;

public final class GameScreen extends GameWorld {
    public Random random = new Random();
    public Unit[] units;
    public int[] spawnTable;
    public int playerIndex = 0;
    public int partnerIndex = 1;
    public int targetIndex = -1;
    private int cooldown2;
    public int health;
    public int cameraY2;
    public int mapHeight;
    public int phase;
    public int tickCount;
    public int originX;
    public int originY;
    private int cursorX2;
    private int cursorY2;
    public boolean needsRedraw;
    public boolean paused;
    public int pointerX;
    public int pointerY;
    public int alertTimer;
    public boolean aiming;
    public int aimOffsetY;
    public int activeIndex;
    public int actionMode;
    public int actionTimer;
    private long lastTick = 0L;
    public int timeLimit = 10000;
    public int kind;
    public byte[] collisionMap;
    public int stage;
    public int delay;
    public int bonus;
    public int[] inventory = new int[0];
    public int[] defaultActions = {0, 2, -1, -1, -1, -1, -1, -1, 2, 1, 99, -1, -1, -1, -1, -1, -1, 1, 2, 4, -1, -1, -1, -1, -1, -1,
            2, 3, 99, -1, -1, -1, -1, -1, -1, 8, 4, 99, -1, -1, -1, -1, -1, -1, 2};

    // Resolves the cursor action for the player's unit: aimed shots, targeting, interaction or movement.
    private void controlPlayer() {
        TroopUnit troop;
        // The player's troop ignores cursor orders while its action is 6, 9, 0 or 13; cooldown2 is
        // reset to 300 only when an order is processed.
        if ((troop = (TroopUnit) units[playerIndex]).action != 6 && troop.action != 9 && troop.action != 0 && troop.action != 13) {
            cooldown2 = 300;
            if (aiming) {
                if (delay > 0) {
                    int freeIndex;
                    if ((freeIndex = findTargetEntity()) > 0) {
                        if (hasClearPathBetween(units[freeIndex], troop) && units[freeIndex].state != 1 && units[freeIndex].state != 2) {
                            delay--;
                            super.resources.playSound(10);
                            aimOffsetY -= 4096;
                            units[freeIndex].onTileHit(cursorX2, cursorY2, 10, 1);
                            troop.setAction(2);
                            // hit() is called once for each qualifying unit within Chebyshev
                            // distance 8192, so several nearby units give several hits at the
                            // troop's position.
                            for (int k = 0; k < units.length; k++) {
                                Unit other;
                                if (units[k] != null && (other = units[k]).action != 10 && other.action != 9
                                        && (other.state == 3 || other.state == 4 || other.state == 6 || other.state == 24 || other.state == 29)
                                        && Unit.chebyshevDistance(troop.posX, troop.posY, other.posX, other.posY) < 8192) {
                                    hit(troop.posX, troop.posY);
                                }
                            }
                        } else if (units[freeIndex].state == 5) {
                            delay--;
                            super.resources.playSound(10);
                            aimOffsetY -= 4096;
                            units[freeIndex].onTileHit(cursorX2, cursorY2, -1, 1);
                            troop.setAction(2);
                            for (int k = 0; k < units.length; k++) {
                                Unit other;
                                if (units[k] != null && (other = units[k]).action != 10 && other.action != 9
                                        && (other.state == 3 || other.state == 4 || other.state == 6 || other.state == 24 || other.state == 29)
                                        && Unit.chebyshevDistance(troop.posX, troop.posY, other.posX, other.posY) < 8192) {
                                    hit(troop.posX, troop.posY);
                                }
                            }
                        }
                    } else if (hasClearPath(troop.posX >> 8, troop.posY >> 8, cursorX2 >> 8, cursorY2 + aimOffsetY >> 8, 74)) {
                        delay--;
                        super.resources.playSound(10);
                        aimOffsetY -= 4096;
                    }
                }
                // This runs even when delay is 0. When the aimed point is within 5632 (22 after >>
                // 8) of cameraY2, one 4096 step is given back, so the aim cannot climb past that
                // margin.
                if (cursorY2 + aimOffsetY - cameraY2 < 5632) {
                    aimOffsetY += 4096;
                }
                return;
            }
            // Pointing again at the unit already targeted leaves the current order untouched.
            if (findEntityAtPlayer() == troop.targetId && troop.targetId != -1) {
                return;
            }
            int nearIndex;
            // The > 0 test means a unit at index 0 is never picked here.
            if ((nearIndex = findEntityAtPlayer()) > 0) {
                if (findTargetEntity() > 0) {
                    // Switching targets first releases the old one. Listed states get animation
                    // 20262, its timers become -1 and the troop's order is cleared.
                    if (troop.targetId >= 0) {
                        if (units[troop.targetId].action != 10 && (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 || units[troop.targetId].state == 42
                                || units[troop.targetId].state == 43 || units[troop.targetId].state == 44 || units[troop.targetId].state == 66)) {
                            ((Unit) units[troop.targetId]).sprite.setAnimation(20262, true, false);
                        }
                        units[troop.targetId].actionTimer = -1;
                        units[troop.targetId].timeLimit = -1;
                        troop.orderState = 0;
                        troop.targetId = -1;
                    }
                    // Without a clear path the troop walks to the unit and keeps it as
                    // pendingTarget with orderState 2.
                    if (!hasClearPathBetween(units[nearIndex], troop)) {
                        troop.orderState = 2;
                        troop.pendingTarget = nearIndex;
                        troop.moveTo(units[nearIndex].posX, units[nearIndex].posY);
                        return;
                    }
                    if (!canReachTarget(units[nearIndex])) {
                        if (troop.action != 11 && troop.action != 12) {
                            troop.pendingTarget = nearIndex;
                            troop.orderState = 2;
                            troop.setAction(11);
                            troop.setTarget(units[nearIndex].posX, units[nearIndex].posY);
                            units[nearIndex].onTileHit(cursorX2, cursorY2, troop.attackPower, 1);
                        }
                        // The % result keeps the sign of nextInt(), so with dodgeChance 4 the x
                        // jitter is one of -192, -128, … 192. The y shift is always upward by
                        // dodgeChance << 6, here 256. A dodgeChance of 0 throws
                        // ArithmeticException.
                        cursorX2 += random.nextInt() % troop.dodgeChance << 6;
                        cursorY2 -= troop.dodgeChance << 6;
                        return;
                    }
                    if (Unit.withinRadius(units[playerIndex].posX, units[playerIndex].posY, units[nearIndex].posX, units[nearIndex].posY, 16384)) {
                        troop.orderState = 11;
                        troop.pendingTarget = nearIndex;
                        int offsetX = 0;
                        int offsetY = 0;
                        if (units[nearIndex].posX > troop.posX) {
                            // When the target is to the right, the troop stops 3072 short on the
                            // left. Otherwise it moves to the target's own x.
                            offsetX = -3072;
                        }
                        troop.moveTo(units[nearIndex].posX + offsetX, units[nearIndex].posY + 0);
                        return;
                    }
                    // The 11/12 check keeps an ongoing attack from being restarted on every call.
                    if (troop.action != 11 && troop.action != 12) {
                        troop.pendingTarget = nearIndex;
                        troop.orderState = 2;
                        troop.setAction(11);
                        troop.setTarget(units[nearIndex].posX, units[nearIndex].posY);
                        units[nearIndex].onTileHit(cursorX2, cursorY2, troop.attackPower, 1);
                        // An idle partner (state 2, orderState 0) has its saved order cleared and
                        // joins the same target.
                        if (units[partnerIndex].state == 2 && ((TroopUnit) units[partnerIndex]).orderState == 0) {
                            ((TroopUnit) units[partnerIndex]).savedOrder = 0;
                            ((TroopUnit) units[partnerIndex]).moveToUnit(nearIndex);
                            return;
                        }
                    }
                } else {
                    // This parses as (state 11 and the stage's slot is 0) or state 27. The
                    // inventory holds 9 entries per stage, so stage 2 reads index 20.
                    if (units[nearIndex].state == 11 && inventory[stage * 9 + 2] == 0 || units[nearIndex].state == 27) {
                        activeIndex = playerIndex;
                        actionMode = 6;
                        changeState(4);
                        return;
                    }
                    if (units[nearIndex].state == 10 || units[nearIndex].state == 41 || units[nearIndex].state == 45 || units[nearIndex].state == 28) {
                        activeIndex = playerIndex;
                        actionMode = 3;
                        changeState(4);
                        return;
                    }
                    if (units[nearIndex].state == 9 && units[nearIndex].delay2 < 0) {
                        activeIndex = playerIndex;
                        actionMode = 4;
                        changeState(4);
                        return;
                    }
                    if (units[nearIndex].state == 16 || units[nearIndex].state == 26 || units[nearIndex].state == 42 || units[nearIndex].state == 43 || units[nearIndex].state == 44
                            || units[nearIndex].state == 66) {
                        activeIndex = playerIndex;
                        actionMode = 5;
                        changeState(4);
                        return;
                    }
                    if (units[nearIndex].state == 32 && units[nearIndex].action == 100) {
                        activeIndex = playerIndex;
                        actionMode = 7;
                        changeState(4);
                        return;
                    }
                    if (units[nearIndex].state == 46 && units[nearIndex].action != 11 && units[nearIndex].action != 9 && units[nearIndex].action != 12 && units[nearIndex].action != 10) {
                        activeIndex = playerIndex;
                        actionMode = 8;
                        changeState(4);
                        return;
                    }
                    if (units[nearIndex].state == 47 || units[nearIndex].state == 48) {
                        activeIndex = playerIndex;
                        actionMode = 9;
                        changeState(4);
                        return;
                    }
                }
            } else if (!((TroopUnit) units[playerIndex]).docked && (collisionMap[tileIndex(cursorX2 >> 8, cursorY2 >> 8)] & troop.passMask) != 0) {
                if (troop.targetId >= 0) {
                    if (units[troop.targetId].action != 10 && (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 || units[troop.targetId].state == 42
                            || units[troop.targetId].state == 43 || units[troop.targetId].state == 44 || units[troop.targetId].state == 66)) {
                        ((Unit) units[troop.targetId]).sprite.setAnimation(20262, true, false);
                    }
                    units[troop.targetId].actionTimer = -1;
                    units[troop.targetId].timeLimit = -1;
                    troop.orderState = 0;
                    troop.targetId = -1;
                }
                // A pending approach order (11) is dropped when the player clicks open ground.
                if (troop.orderState == 11) {
                    troop.orderState = 0;
                }
                sendCommand(1008);
                troop.moveTo(cursorX2, cursorY2);
            }
            return;
        }
    }

    private void sendCommand(int command) {
        int spriteIndex;
        // addSprite returns -1 on failure, and then no marker or alert is set. The command value
        // is used as the marker's animation.
        if ((spriteIndex = addSprite(128, cursorX2 >> 8, cursorY2 >> 8, -100)) > -1) {
            ((Unit) units[spriteIndex]).sprite.setAnimation(command, true, false);
            if (!((TroopUnit) units[playerIndex]).docked) {
                alertTimer = 200;
            }
        }
    }

    /**
     * A null slot and a slot in state 0 both count as free. The lowest index wins, and -1 means
     * every slot is in use.
     */
    private int findFreeSlot() {
        for (int k = 0; k < units.length; k++) {
            if (units[k] == null || units[k].state == 0) {
                return k;
            }
        }
        return -1;
    }
}
