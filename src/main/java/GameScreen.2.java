import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameWorld {
    public Random random = new Random();
    /**
     * This is the screen height less 22 and 26 rows. setupStage uses it for the vertical scroll
     * range.
     */
    public final static int viewHeight = (GameScreen2.screenHeight - 22) - 26;
    public Unit[] units;
    public int playerIndex = 0;
    public int partnerIndex = 1;
    public int targetIndex = -1;
    private int frameCounter;
    public int sceneTimer;
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int cameraSpeedX;
    public int cameraSpeedY;
    public int mapWidth;
    public int mapHeight;
    public int posX;
    public int posY;
    public int cameraWidth;
    public int cameraHeight;
    public boolean paused;
    public boolean stageCleared;
    public int hitCount;
    public int killCount;
    public int comboCount;
    public boolean gameOver;
    public int playerConfig;
    public int partnerConfig;
    // Three values per configuration: player configurations first, partner configurations from index 3
    public int[] stageConfig = {
            1, 100, 40, 3, 800, 10,
            2, 800, 10, 1, 100, 40,
            2, 400, 20, 3, 800, 10,
    };
    public int damageDealt;
    public int actionTimer;
    public boolean isLocked = false;
    private long elapsedTime = 0;
    public int timeLimit = 10*1000;
    private int bonusState;
    private int bossArea;
    private int[] stageData;
    private int[] shapeIndexTable = {
            0, 0, 7, 1, 0, 1, 7, 3, 1, 2, 2, 10, 4, 1, 3, 3, 14, 4, 1, 4, 4, 18, 6, 1, 7, 5, 24, 3, 1, 10,
            6, 27, 2, 22, 11,
    };
    private int[] animTable2 = {
            0, 0, 4, 1, 0, 1, 4, 3, 1, 2, 2, 7, 3, 1, 3, 3, 10, 3, 1, 4, 4, 13, 7, 1, 5, 5, 20, 2, 22, 13,
    };
    private int[] stageTableC = {
            0, 0, 6, 1, 0, 1, 6, 6, 1, 1, 2, 12, 7, 1, 3, 3, 19, 3, 1, 8, 4, 22, 5, 1, 9,
    };
    private int[] costTable = {
            0, 0, 4, 1, 0, 1, 4, 4, 1, 2, 2, 8, 8, 1, 3, 3, 16, 3, 1, 7, 4, 19, 6, 1, 8, 5, 25, 3, 1, 12,
    };
    private int[] layoutTable = {
            0, 0, 7, 1, 0, 1, 7, 7, 1, 1, 2, 14, 4, 1, 2, 3, 18, 3, 1, 3, 4, 21, 3, 1, 4, 5, 24, 6, 1, 5,
    };
    private int[] endingTable = {
            0, 0, 6, 1, 0, 1, 6, 7, 1, 6, 2, 13, 3, 1, 11, 3, 16, 6, 1, 12, 4, 22, 6, 1, 15, 5, 28, 5, 1,
            -1, 6, 33, 4, 22, 22,
    };
    private int[] frameTable = {
            0, 0, 208, 0, -1, 154, 354, 0, -1, -1, 0, 306, 208, 3000, 0, 154, 354, 2, -1, -1, 0, 306, 208,
            1500, -1, 154, 354, 0, 1, 1,
    };
    private int[] menuTable = {
            0, 0, 3, 1, 0,
    };
    private int[] menuRoutes = {
            34592, -34, 200, 306, 200, 3000, 0, 2,
            25402, -40, 168, 300, 168, 3000, 0, 2,
            34592, -50, 244, 270, 244, 3000, 0, 2,
            5740, -77, 212, 243, 212, 3000, 0, 2,
    };
    private int[] ballTable = {
            0, 0, 208, 0, -1, 157, 354, 0, -1, -1, 0, 112, 208, 3000, 0, 157, 354, 2, -1, -1, 0, 112, 208,
            1500, -1, 157, 354, 0, 1, 1,
    };
    private int[] cornerTable = {
            0, 0, 3, 1, 0,
            1, 0, -1, 1, 0,
            2, 0, -1, 1, 0,
    };
    private int[] menuRoutesB = {
            34592, -34, 192, 112, 192, 3000, 0, 2,
            25510, -40, 160, 106, 160, 3000, 0, 2,
    };
    private int[] activeLayout;
    private int[] activeRects;
    public int resultKills;
    public int resultItems;
    public int resultDamage;
    public int resultCombo;
    public int resultTime;
    public int resultBonus;
    public int resultScore;
    public int resultRank;
    public int eventIndex;
    public byte[] collisionMap;
    public int level;
    public int stageCount;
    public int stage;
    public int bonusLives;
    public int energy;
    public boolean freeScrollX;
    public boolean freeScrollY;
    public boolean noTimeLimit;
    public boolean timeUp;
    public int areaTimer;
    public int playerSpawnX;
    public int playerSpawnY;
    public int partnerSpawnX;
    public int partnerSpawnY;
    public int playerRespawnX;
    public int playerRespawnY;
    public int partnerRespawnX;
    public int partnerRespawnY;
    // Nine values per stage
    public int[] areaConfig = new int[0];
    /**
     * These use the same nine fields per stage as areaConfig. A negative field 1 or 2 frees
     * scrolling on that axis, a negative field 4 removes the time limit, field 5 is the timer, and
     * field 8 is the direction given to both players.
     */
    public int[] level1Areas = {
            0, 2, -1, -1, -1, -1, -1, -1, 2,
            1, 99, -1, -1, -1, -1, -1, -1, 1,
            2, 4, -1, -1, -1, -1, -1, -1, 2,
            3, 99, -1, -1, -1, -1, -1, -1, 8,
            4, 99, -1, -1, -1, -1, -1, -1, 2,
    };
    public int[] level2Areas = {
            0, 1, -1, -1, -1, -1, -1, -1, 2,
    };
    public int[] triggers;
    // Five values per spawn: kind, x, y, link or path, stage mask
    public int[] spawnList;
    public int[][] paths;
    // Eight values per stage
    public int[] positionTable;
    public int eventFlags;

    public final void setupStage() {
        // Stage values are pixels stored as 8.8 fixed point, so a position of 120 becomes 30720.
        posX = positionTable[stage*8 + 0] << 8;
        posY = positionTable[stage*8 + 1] << 8;
        // The scroll range is the stage size less the visible area. A 480-pixel-wide stage on a
        // 240-pixel screen gives 240 << 8 = 61440, and a stage smaller than the view gives a
        // negative range.
        cameraWidth = (positionTable[stage*8 + 2]-GameScreen2.screenWidth) << 8;
        cameraHeight = (positionTable[stage*8 + 3]-viewHeight) << 8;
        freeScrollX = areaConfig[stage * 9 + 1] < 0;
        freeScrollY = areaConfig[stage * 9 + 2] < 0;
        noTimeLimit = areaConfig[stage * 9 + 4] < 0;
        timeUp = false;
        // With no time limit, areaTimer keeps whatever value the previous stage left.
        if (!noTimeLimit) {
            areaTimer = areaConfig[stage * 9 + 5];
        }
        playerSpawnX = positionTable[stage * 8 + 4] << 8;
        playerSpawnY = positionTable[stage * 8 + 5] << 8;
        partnerSpawnX = positionTable[stage * 8 + 6] << 8;
        partnerSpawnY = positionTable[stage * 8 + 7] << 8;
        // A spawn X of 0 or less keeps the previous respawn points.
        if (playerSpawnX > 0) {
            playerRespawnX = playerSpawnX;
            playerRespawnY = playerSpawnY;
            partnerRespawnX = partnerSpawnX;
            partnerRespawnY = partnerSpawnY;
        }
        for (int i = 0; i < units.length; i++) {
            units[i].targetX = -1;
            units[i].targetY = -1;
            if (units[i].spawnIndex >= 0) {
                // Shift binds tighter than &, so this tests bit "stage" of the mask. Units whose
                // entry lacks that bit are removed in the else branch.
                if ((spawnList[units[i].spawnIndex * 5 + 4] & 1 << stage) > 0) {
                    if (units[i].state != 10 && (units[i].kind == 16 || units[i].kind == 26 || units[i].kind == 42
                            || units[i].kind == 43 || units[i].kind == 44 || units[i].kind == 66)) {
                        units[i].sprite.setAnimation(20262, true, false);
                    }
                } else {
                    // Mark the 6x3 block of tiles above the unit in the collision map
                    if (units[i].kind == 11) {
                        // Tile column and row come from 8.8 fixed-point pixels. The block spans
                        // columns tileX-3 to tileX+2, so a tileX below 3 wraps into the previous
                        // row and a tileY below 3 can index before the array.
                        int tileX = (units[i].x >> 8) / GameScreen2.mapInfo[1];
                        int tileY = (units[i].y >> 8) / GameScreen2.mapInfo[2];
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                    }
                    units[i].spawnIndex = -1;
                    units[i].kind = 0;
                }
            } else {
                // Units with no spawn-list entry never carry over to the next stage. A kind 11 one
                // still marks its tiles before it is cleared.
                if (units[i].kind == 11) {
                    int tileX = (units[i].x >> 8) / GameScreen2.mapInfo[1];
                    int tileY = (units[i].y >> 8) / GameScreen2.mapInfo[2];
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                }
                units[i].kind = 0;
            }
        }
        int index = 0;
        int offset = 0;
        int spawnIndex = 0;
        // Spawn every listed unit whose stage mask includes the current stage and that is not alive yet
        while (offset < spawnList.length) {
            // findUnit stops units that survived from the previous stage from being spawned a
            // second time.
            if ((spawnList[offset + 4] & 1 << stage) > 0 && findUnit(spawnIndex) < 0) {
                int unitIndex = spawnUnit(spawnList[offset], spawnList[offset + 1], spawnList[offset + 2], 0);
                // The player row starts at playerConfig*3. For example, playerConfig 1 reads
                // indices 3 to 5, giving grade 3, health 800 and power 10.
                if (spawnList[offset] == 1) {
                    ((PlayerUnit) units[unitIndex]).grade = stageConfig[playerConfig * 3];
                    ((PlayerUnit) units[unitIndex]).health = stageConfig[playerConfig * 3 + 1];
                    ((PlayerUnit) units[unitIndex]).power = stageConfig[playerConfig * 3 + 2];
                    playerIndex = unitIndex;
                }
                // Partner rows are offset by 3, so partnerConfig 1 reads indices 6 to 8: grade 2,
                // health 800 and power 10.
                if (spawnList[offset] == 2) {
                    ((PlayerUnit) units[unitIndex]).grade = stageConfig[3 + partnerConfig * 3];
                    ((PlayerUnit) units[unitIndex]).health = stageConfig[3 + partnerConfig * 3 + 1];
                    ((PlayerUnit) units[unitIndex]).power = stageConfig[3 + partnerConfig * 3 + 2];
                    partnerIndex = unitIndex;
                }
                if (spawnList[offset] == 32) {
                    // Only the first kind-32 unit becomes the target, and later ones are cleared
                    // at once. targetIndex is set back to -1 only in startLevel.
                    if (targetIndex == -1) {
                        targetIndex = unitIndex;
                        units[unitIndex].setMode(2);
                    } else {
                        units[unitIndex].spawnIndex = -1;
                        units[unitIndex].kind = 0;
                    }
                }
                if (spawnList[offset] == 39) {
                    partnerIndex = unitIndex;
                }
                if (spawnList[offset] == 4 || spawnList[offset] == 3 || spawnList[offset] == 59
                        || spawnList[offset] == 60 || spawnList[offset] == 61 || spawnList[offset] == 24
                        || spawnList[offset] == 62 || spawnList[offset] == 63 || spawnList[offset] == 64) {
                    // Field 3 is a 1-based path number. Without one, kinds 3 and 61 are turned
                    // into kind 4.
                    if (spawnList[offset + 3] > 0) {
                        ((PathUnit) units[unitIndex]).path = paths[spawnList[offset + 3] - 1];
                    } else if (spawnList[offset] == 3 || spawnList[offset] == 61) {
                        ((PathUnit) units[unitIndex]).kind = 4;
                    }
                    if (spawnList[offset] == 61 || spawnList[offset] == 64) {
                        units[unitIndex].setDirection(2);
                    }
                    if (spawnList[offset] == 60 || spawnList[offset] == 63) {
                        units[unitIndex].setDirection(8);
                    }
                    if (spawnList[offset] == 59 || spawnList[offset] == 62) {
                        units[unitIndex].setDirection(1);
                    }
                    ((PathUnit) units[unitIndex]).setMode(2);
                }
                if (spawnList[offset] == 25 && spawnList[offset + 3] > 0) {
                    ((PathEnemy) units[unitIndex]).path = paths[spawnList[offset + 3] - 1];
                }
                if ((spawnList[offset] == 10 || spawnList[offset] == 41 || spawnList[offset] == 45)
                        && spawnList[offset + 3] > 0) {
                    // For now this holds the 0-based spawn-list entry. The link pass below
                    // replaces it with the unit index found for that entry.
                    units[unitIndex].linkIndex = spawnList[offset + 3] - 1;
                }
                if (spawnList[offset] == 46) {
                    units[unitIndex].timer = 45000;
                    units[unitIndex].state = 4;
                }
                if (spawnList[offset] == 29 && spawnList[offset + 3] > 0) {
                    ((PathObject) units[unitIndex]).path = paths[spawnList[offset + 3] - 1];
                }
                if (unitIndex >= 0) {
                    // Records the entry so that findUnit finds this unit and the next setupStage
                    // keeps it instead of spawning it again.
                    units[unitIndex].spawnIndex = spawnIndex;
                }
            }
            offset += 5;
            spawnIndex++;
        }
        int linkOffset = 0;
        int linkSpawnIndex = 0;
        // Resolve the links between spawned units
        while (linkOffset < spawnList.length) {
            if ((spawnList[linkOffset] == 10 || spawnList[linkOffset] == 41 || spawnList[linkOffset] == 45
                    || spawnList[linkOffset] == 36 || spawnList[linkOffset] == 37 || spawnList[linkOffset] == 38)
                    && (spawnList[linkOffset + 4] & 1 << stage) > 0 && spawnList[linkOffset + 3] > 0) {
                Unit unit;
                (unit = units[findUnit(linkSpawnIndex)]).linkIndex = findUnit(spawnList[linkOffset + 3] - 1);
                // For kinds 36 to 38, the unit keeps its offset from the linked unit and is
                // layered one above it.
                if (spawnList[linkOffset] != 10 && spawnList[linkOffset] != 41 && spawnList[linkOffset] != 45) {
                    ((PathUnit) unit).offsetX = units[unit.linkIndex].x - unit.x;
                    ((PathUnit) unit).offsetY = units[unit.linkIndex].y - unit.y;
                    units[unit.linkIndex].attach(findUnit(unit.spawnIndex));
                    unit.layer = units[unit.linkIndex].y + units[unit.linkIndex].layer + 1;
                }
            }
            linkOffset += 5;
            linkSpawnIndex++;
        }
        // Only levels 2 and 6 put the player under automatic control.
        if (level == 2 || level == 6) {
            ((PlayerUnit) units[playerIndex]).autoControl = true;
        }
        units[playerIndex].setDirection(areaConfig[stage * 9 + 8]);
        ((PlayerUnit) units[playerIndex]).followIndex = -1;
        ((PlayerUnit) units[playerIndex]).command = -1;
        ((PlayerUnit) units[playerIndex]).counter = 0;
        units[partnerIndex].setDirection(areaConfig[stage * 9 + 8]);
        ((PlayerUnit) units[partnerIndex]).followIndex = -1;
        ((PlayerUnit) units[partnerIndex]).command = -1;
        ((PlayerUnit) units[partnerIndex]).counter = 0;
        if (level == 1 && stage > 1) {
            // In level 1, every stage after stage 1 refills bonusLives to 5.
            bonusLives = 5;
        }
        stageCleared = false;
        gameOver = false;
        eventIndex = 0;
        sceneTimer = 0;
        eventFlags = 0;
        actionTimer = -1;
        timeLimit = 1024;
    }

    public final void startLevel(int levelId, int option) {
        stage = GameScreen2.currentStage;
        level = levelId;
        bossArea = -1;
        // A levelId outside 0 to 7 leaves the previous level's tables in place.
        if (levelId == 0) {
            stageCount = 6;
            stageData = level0Script;
            activeLayout = shapeIndexTable;
            activeRects = level0Rects;
            bossArea = 6;
            areaConfig = level0Areas;
        } else if (levelId == 1) {
            stageCount = 5;
            stageData = level1Script;
            activeLayout = animTable2;
            activeRects = level1Rects;
            bossArea = 5;
            areaConfig = level1Areas;
        } else if (levelId == 2) {
            stageCount = 1;
            stageData = frameTable;
            activeLayout = menuTable;
            activeRects = menuRoutes;
            areaConfig = level2Areas;
        } else if (levelId == 3) {
            stageCount = 5;
            stageData = level3Script;
            activeLayout = stageTableC;
            activeRects = level3Rects;
            areaConfig = level3Areas;
        } else if (levelId == 4) {
            stageCount = 6;
            stageData = level4Script;
            activeLayout = costTable;
            activeRects = level4Rects;
            areaConfig = level4Areas;
        } else if (levelId == 5) {
            stageCount = 6;
            stageData = level5Script;
            activeLayout = layoutTable;
            activeRects = level5Rects;
            areaConfig = level5Areas;
        } else if (levelId == 6) {
            stageCount = 1;
            stageData = ballTable;
            activeLayout = cornerTable;
            activeRects = menuRoutesB;
            areaConfig = level6Areas;
        } else if (levelId == 7) {
            stageCount = 6;
            stageData = level7Script;
            activeLayout = endingTable;
            activeRects = level7Rects;
            bossArea = 6;
            areaConfig = level7Areas;
        }
        // Clamps a current stage that is past this level's last stage.
        if (stage >= stageCount) {
            stage = stageCount - 1;
        }
        // mapInfo is read for the pixel size only after the map is loaded and the stage prepared.
        super.stageMap.load(levelId);
        prepareStage();
        // Pixel size is tile size times tile count, so 16-pixel tiles in 40 columns give 640.
        mapWidth = GameScreen2.mapInfo[1] * GameScreen2.mapInfo[3];
        mapHeight = GameScreen2.mapInfo[2] * GameScreen2.mapInfo[4];
        // Clearing every unit first makes setupStage spawn the whole list for the starting stage.
        for (int i = 0; i < units.length; i++) {
            units[i].spawnIndex = -1;
            units[i].kind = 0;
        }
        // This is reset before setupStage so that the first kind-32 unit of the new level can
        // become the target.
        targetIndex = -1;
        if (levelId > 1) {
            bonusLives = 5;
        } else {
            bonusLives = 0;
        }
        energy = 16;
        gameOver = false;
        setupStage();
        // Respawn points are taken from where the units actually spawned, replacing the values
        // setupStage took from positionTable.
        playerRespawnX = units[playerIndex].x;
        playerRespawnY = units[playerIndex].y;
        partnerRespawnX = units[partnerIndex].x;
        partnerRespawnY = units[partnerIndex].y;
        sceneTimer = 0;
        // Each trigger has six values. The sixth is cleared for each whole trigger, and any
        // trailing partial group is skipped.
        for (int i = 0; i < triggers.length / 6; i++) {
            triggers[i * 6 + 5] = 0;
        }
        damageDealt = 0;
        bonusState = 0;
        frameCounter = 0;
        stageCleared = false;
        hitCount = 0;
        killCount = 0;
        comboCount = 0;
        resultKills = 0;
        resultItems = 0;
        resultDamage = 0;
        resultCombo = 0;
        resultTime = 0;
        resultBonus = 0;
        resultScore = 0;
        resultRank = 0;
    }

    // Draws a panel with two cut corners and centred text
    private void drawPanel(GameScreen2 screen, int x, int y, int width, int height, String text) {
        Graphics g;
        (g = screen.graphics).setColor(1321220);
        g.fillRect(x + 6, y, width - 12, height);
        // Each left-edge column stops one row lower, leaving the bottom-left corner open.
        for (int i = 0; i < 6; i++) {
            g.drawLine(x + i, y + 1, x + i, y + height - 6 + i);
        }
        // Each right-edge column starts one row lower, leaving the top-right corner open.
        for (int i = 0; i < 6; i++) {
            g.drawLine(x + width - 6 + i, y + i, x + width - 6 + i, y + height);
        }
        // The outline is drawn after the fill so that it stays on top.
        g.setColor(2836755);
        g.drawLine(x, y, x + width - 6, y);
        g.drawLine(x + width - 6, y, x + width, y + 6);
        g.drawLine(x + width, y + 6, x + width, y + height);
        g.drawLine(x, y, x, y + height - 6);
        g.drawLine(x, y + height - 6, x + 6, y + height);
        g.drawLine(x + 6, y + height, x + width, y + height);
        screen.drawString(text, x + (width >> 1), y + (height >> 1) - 3, 17);
    }
}
