import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mission 1 (slot 0) played in headless MicroEmulator from mission select to its results. The
 * tests run in name order and each starts where the one before stopped.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MissionTest {

    static GameScreen2 game;
    static GameScreen level;

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        game = Emulator.toMainMenu();
        level = (GameScreen) game.scenes[1];
    }

    static int state() {
        return Emulator.getInt(level, "state");
    }

    static int scene() {
        return Emulator.getInt(game, "sceneIndex");
    }

    static int field(String name) {
        return Emulator.getInt(level, name);
    }

    static Object loader(String name) {
        return Emulator.get(game.loader, name);
    }

    static Unit player() {
        return level.units[level.playerIndex];
    }

    /** Presses the key until the game reaches the wanted state (presses can fall into a cooldown). */
    static void pressUntil(int key, int wanted) throws Exception {
        Emulator.waitFor("state " + wanted, 30000, () -> {
            if (state() != wanted) {
                Emulator.press(key);
            }
            return state() == wanted;
        });
    }

    /** From mission select, opens slot 0 and waits for its briefing. */
    static void openMission1() throws Exception {
        Emulator.waitFor("the slot list", 20000, () -> {
            if (Emulator.menuState(game) != 9) {
                while (Emulator.getInt(game.scenes[0], "menuIndex") != 1) {
                    Emulator.press(Emulator.RIGHT);
                }
                Emulator.press(Emulator.FIRE);
            }
            return Emulator.menuState(game) == 9;
        });
        Emulator.waitFor("the level scene", 20000, () -> {
            if (scene() != 1) {
                Emulator.press(Emulator.FIRE);
            }
            return scene() == 1;
        });
        Emulator.waitFor("the briefing", 20000, () -> state() == 5 && !loader("loading").equals(Boolean.TRUE));
    }

    /** Confirms briefing, training, loadout, script steps and hints until the troops run (state 1). */
    static void playToRunning() throws Exception {
        Emulator.waitFor("running", 60000, () -> {
            int s = state();
            if (s == 5 || s == 21 || s == 6 || s == 17 || (s == 9 && GameScreen2.leftSoftKey == 2)) {
                Emulator.press(Emulator.SOFT_LEFT);
            } else {
                Emulator.sleep(100);
            }
            return state() == 1;
        });
    }

    @Test
    public void a_slotLoadsBehindTheLoaderThenBriefingObjectivesAndBackToSelect() throws Exception {
        // Samples the loader while the slot opens: the progress screen shows head of count.
        int[] seen = new int[1];
        Thread watcher = new Thread(() -> {
            while (seen[0] == 0) {
                if (Boolean.TRUE.equals(loader("loading")) && Emulator.getInt(game.loader, "count") > 0 && scene() == 1) {
                    seen[0] = Emulator.getInt(game.loader, "count");
                }
                Thread.yield();
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        openMission1();
        seen[0] = seen[0] == 0 ? -1 : seen[0];
        assertTrue(seen[0] > 0);
        assertEquals(0, level.missionIndex);
        assertEquals(2, GameScreen2.leftSoftKey);
        assertEquals(4, GameScreen2.rightSoftKey);
        pressUntil(Emulator.SOFT_LEFT, 21);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(5, state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, scene());
        assertEquals(9, Emulator.menuState(game));
    }

    @Test
    public void b_directionKeysMoveTheCursorFireWalksTheTroopAndTheCameraFollows() throws Exception {
        openMission1();
        playToRunning();
        // The troops start on trigger 0, whose hint (state 17, subtitles on) opens once running.
        Emulator.sleep(1000);
        playToRunning();
        assertEquals(7, GameScreen2.leftSoftKey);
        assertEquals(8, GameScreen2.rightSoftKey);
        int startY = player().posY >> 8;
        int cameraY = field("cameraY");
        Emulator.waitFor("the walk", 60000, () -> {
            if (state() == 17) {
                Emulator.press(Emulator.SOFT_LEFT);
            }
            if (state() == 4) {
                // The cursor came to rest on a unit, whose orders opened: back out of them.
                Emulator.press(Emulator.SOFT_RIGHT);
            }
            if (player().action != 4) {
                // Each tick counts as at least 10 ms, and headless ticks are short: the cursor is
                // watched while UP is held, not timed.
                Emulator.holdUntil(Emulator.UP, 5000, () -> (field("cursorY") >> 8) <= startY - 90);
                Emulator.press(Emulator.FIRE);
            }
            return (player().posY >> 8) <= startY - 30;
        });
        assertTrue(field("cameraY") < cameraY);
    }

    /** Plays stages 0 to 3: the goal triggers of stages 0, 2, 3 and the guard's fall in stage 1. */
    static void clearStagesZeroToThree() throws Exception {
        // Stage 0's goal is trigger 1 (tiles 3-6, 15-17).
        Emulator.place(player(), 5 * 16 + 8, 16 * 16 + 8);
        Emulator.waitFor("stage 1", 20000, () -> level.stage == 1);
        playToRunning();
        clearStagesZeroToThreeFromStageOne();
    }

    static void clearStagesZeroToThreeFromStageOne() throws Exception {
        assertEquals(0, level.objectiveProgress);
        // Stage 1 counts the guard on the shadow strip; its fall ends the stage.
        Emulator.unitOfKind(level, 4).setAction(10);
        Emulator.waitFor("stage 2", 20000, () -> level.stage == 2);
        playToRunning();
        // Stages 2 and 3 end on triggers 3 (tiles 22-25, 14-17) and 6 (tiles 22-25, 3-5).
        Emulator.place(player(), 23 * 16 + 8, 15 * 16 + 8);
        Emulator.waitFor("stage 3", 20000, () -> level.stage == 3);
        playToRunning();
        Emulator.place(player(), 23 * 16 + 8, 4 * 16 + 8);
        Emulator.waitFor("stage 4", 20000, () -> level.stage == 4);
        playToRunning();
    }

    @Test
    public void c_goalTriggersAndScriptStepsAdvanceTheStages() throws Exception {
        assertEquals(0, level.stage);
        Emulator.place(player(), 5 * 16 + 8, 16 * 16 + 8);
        Emulator.waitFor("the stage script", 20000, () -> state() == 9);
        assertEquals(1, level.stage);
        playToRunning();
        clearStagesZeroToThreeFromStageOne();
        assertEquals(4, level.stage);
    }

    /** Steps a menu cursor field with DOWN until it reaches the wanted entry. */
    static void pointAt(String cursor, int entry) throws Exception {
        Emulator.waitFor(cursor + " " + entry, 20000, () -> {
            if (field(cursor) != entry) {
                Emulator.press(Emulator.DOWN);
            }
            return field(cursor) == entry;
        });
    }

    @Test
    public void d_tacticalMapPauseMenuOptionsHelpQuitAndRestart() throws Exception {
        pressUntil('#', 3);
        pressUntil('#', 1);
        pressUntil(Emulator.SOFT_LEFT, 2);
        pointAt("pauseMenuIndex", 3);
        pressUntil(Emulator.FIRE, 16);
        boolean subtitles = GameScreen2.subtitlesOn;
        pointAt("settingsIndex", 2);
        Emulator.pressUntil(Emulator.FIRE, () -> GameScreen2.subtitlesOn != subtitles);
        Emulator.press(Emulator.FIRE);
        pressUntil(Emulator.SOFT_RIGHT, 2);
        pointAt("pauseMenuIndex", 4);
        pressUntil(Emulator.FIRE, 24);
        pressUntil(Emulator.SOFT_RIGHT, 2);
        pointAt("pauseMenuIndex", 5);
        pressUntil(Emulator.FIRE, 19);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, state());
        assertEquals(4, level.stage);
        pointAt("pauseMenuIndex", 6);
        pressUntil(Emulator.FIRE, 19);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, level.stage);
        playToRunning();
        assertEquals(0, level.stage);
    }

    @Test
    public void e_timeRunningOutKillsTheTroopAndRetryRestartsTheStage() throws Exception {
        level.noTimeLimit = false;
        level.timeLeft = 200;
        Emulator.waitFor("the failure screen", 20000, () -> state() == 8);
        assertEquals(5, GameScreen2.leftSoftKey);
        assertEquals(6, GameScreen2.rightSoftKey);
        Emulator.press(Emulator.SOFT_LEFT);
        playToRunning();
        assertEquals(0, level.stage);
        assertEquals(2, player().action);
        assertTrue(level.noTimeLimit);
    }

    @Test
    public void f_lastStagesByWorkOrdersThenResultsUnlockTheNextMission() throws Exception {
        game.saveSlots[0] = -1;
        clearStagesZeroToThree();
        // Stages 4 and 5 end when their object's work is done (OrdersTest gives those orders),
        // which sets stageCleared.
        level.stageCleared = true;
        Emulator.waitFor("stage 5", 20000, () -> level.stage == 5);
        playToRunning();
        level.stageCleared = true;
        Emulator.waitFor("mission complete", 60000, () -> {
            if (state() == 9 && GameScreen2.leftSoftKey == 2) {
                Emulator.press(Emulator.SOFT_LEFT);
            }
            return state() == 22;
        });
        pressUntil(Emulator.SOFT_LEFT, 7);
        int rating = level.rating;
        assertTrue(rating > 0);
        assertEquals(rating, game.saveSlots[0]);
        assertEquals(2, GameScreen2.progress);
        assertEquals(rating, Emulator.savedSettings()[4]);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("mission 2's briefing", 20000, () -> level.missionIndex == 1 && state() == 5);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, scene());
        assertEquals(9, Emulator.menuState(game));
    }
}
