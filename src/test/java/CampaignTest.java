import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The missions as the campaign strings them together, played in headless MicroEmulator: every slot
 * from the mission list to play and on through results to the next slot, the driving missions
 * ridden with the device keys, and the stage rules they rest on (time limit, crash, objectives).
 * The tests run in name order and each starts where the one before left the game.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    static GameScreen2 game;
    static GameMenuScreen menu;
    static GameScreen mission;
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        game = Emulator.toMainMenu();
        menu = (GameMenuScreen) game.scenes[0];
        mission = (GameScreen) game.scenes[1];
        // From here on everything the game prints to the error stream is kept, to find exceptions.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        GameScreen2.progress = 8;
    }

    static int state() {
        return Emulator.getInt(mission, "state");
    }

    static int field(String name) {
        return Emulator.getInt(mission, name);
    }

    static Unit player() {
        return mission.units[mission.playerIndex];
    }

    static Unit partner() {
        return mission.units[mission.partnerIndex];
    }

    static void assertNoException() {
        synchronized (log) {
            assertFalse(log.toString(), log.toString().contains("Exception"));
        }
    }

    /** From the main menu, opens the mission list and starts the given slot as a user does. */
    static void startFromList(int slot) throws Exception {
        while (Emulator.getInt(menu, "menuIndex") != 1) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.menuState(game) == 9);
        Emulator.waitFor("slot " + slot + " in the list", 10000, () -> {
            int cursor = Emulator.getInt(menu, "slotCursor");
            if (cursor != slot) {
                Emulator.press(cursor > slot ? Emulator.UP : Emulator.DOWN);
            }
            return Emulator.getInt(menu, "slotCursor") == slot;
        });
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the briefing of slot " + slot, 20000,
                () -> Emulator.get(game, "sceneIndex").equals(1) && state() == 5 && mission.missionIndex == slot);
    }

    static void toPlay() throws Exception {
        Emulator.toPlay(mission);
        assertNoException();
    }

    static int cursorX() {
        return field("cursorX") >> 8;
    }

    static int cursorY() {
        return field("cursorY") >> 8;
    }

    /** Points the cursor at a unit's box centre and gives the order the game offers there. */
    static void order(Unit target) throws Exception {
        Emulator.place(player(), (target.posX >> 8) - 24, (target.posY >> 8) + 8);
        Emulator.waitFor("the camera", 3000, () -> Math.abs(mission.cameraX - field("cameraTargetX"))
                + Math.abs(mission.cameraY - field("cameraTargetY")) < 512);
        Emulator.cursorOn(mission, target);
        Emulator.pressUntil(Emulator.FIRE, () -> state() == 4);
        Emulator.pressUntil(Emulator.FIRE, () -> state() == 1);
    }

    @Test
    public void a_everySlotStartsReachesPlayAndItsLastStageEndsInResults() throws Exception {
        // The hidden settings' start stage: each mission begins at its last stage (clamped).
        GameScreen2.gameState = 8;
        startFromList(0);
        for (int slot = 0; slot < 8; slot++) {
            final int next = slot + 1;
            assertEquals(slot, mission.missionIndex);
            toPlay();
            assertEquals(mission.stageCount - 1, mission.stage);
            int goal = mission.missionRows[mission.stage * 9 + 1];
            if (slot == 2 || slot == 6) {
                // The vehicle is moved up to the finish line; the ride itself is the next test.
                Emulator.place(partner(), 780, partner().posY >> 8);
            } else if (goal == 99) {
                // Goal 99 is out of reach: the stage ends when a worked object or a fallen unit
                // raises stageCleared, which is what this stands for.
                mission.stageCleared = true;
            } else {
                // An escorted informant must stand on the goal too.
                if (mission.escortIndex >= 0) {
                    Emulator.placeOnTrigger(mission, mission.units[mission.escortIndex], goal);
                }
                Emulator.placeOnTrigger(mission, player(), goal);
            }
            // Missions with an outro play its script first.
            Emulator.waitFor("mission complete of slot " + slot, 20000, () -> {
                if (state() == 9) {
                    Emulator.press(GameScreen2.leftSoftKey == 2 ? Emulator.SOFT_LEFT : Emulator.SOFT_RIGHT);
                }
                return state() == 22;
            });
            Emulator.waitFor("the results of slot " + slot, 5000, () -> {
                Emulator.press(Emulator.SOFT_LEFT);
                return state() == 7;
            });
            assertTrue(game.saveSlots[slot] >= 50);
            Emulator.press(Emulator.SOFT_LEFT);
            if (next < 8) {
                Emulator.waitFor("the briefing of slot " + next, 20000, () -> state() == 5 && mission.missionIndex == next);
            }
        }
        assertEquals(20, state());
        assertEquals(8, GameScreen2.progress);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the main menu", 20000, () -> Emulator.get(game, "sceneIndex").equals(0)
                && Emulator.menuState(game) == 1);
        assertNoException();
        GameScreen2.gameState = 0;
    }

    @Test
    public void b_drivingMissionIsRiddenWithTheKeysToItsGoal() throws Exception {
        startFromList(2);
        toPlay();
        long rideStart = System.currentTimeMillis();
        TroopUnit rider = (TroopUnit) player();
        assertTrue(rider.docked);
        assertEquals(39, partner().state);
        assertEquals(-1, GameScreen2.rightSoftKey);
        int startX = partner().posX;
        // The cursor rides along; the arrows steer it onto the first guard and FIRE shoots.
        Unit guard = null;
        for (Unit u : mission.units) {
            if (u.state == 4 && (guard == null || u.posX < guard.posX)) {
                guard = u;
            }
        }
        final Unit target = guard;
        final int gx = target.posX >> 8;
        final int gy = (target.posY >> 8) + target.hitOffsetY + target.hitBoxHeight - 2;
        int hits = target.hitCount;
        Emulator.holdUntil(Emulator.UP, 5000, () -> cursorY() <= gy);
        Emulator.holdUntil(Emulator.RIGHT, 8000, () -> cursorX() >= gx);
        if (cursorX() > gx + 4) {
            Emulator.holdUntil(Emulator.LEFT, 2000, () -> cursorX() <= gx);
        }
        assertTrue(target.overlaps(cursorX(), cursorY(), 2, 2));
        Emulator.pressUntil(Emulator.FIRE, () -> target.hitCount < hits || target.action == 9 || target.action == 10);
        assertTrue(partner().posX > startX);
        Emulator.waitFor("the goal", 40000, () -> state() == 22);
        assertTrue(partner().posX >> 8 >= 800);
        assertEquals(partner().posX - 1536, player().posX);
        Emulator.waitFor("the results", 5000, () -> {
            Emulator.press(Emulator.SOFT_LEFT);
            return state() == 7;
        });
        // The report's time is this ride's, not the session's.
        assertTrue(mission.playTime <= System.currentTimeMillis() - rideStart);
        assertNoException();
        // Back from the next briefing to the mission list.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the next briefing", 20000, () -> state() == 5 && mission.missionIndex == 3);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the mission list", 20000, () -> Emulator.get(game, "sceneIndex").equals(0));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, Emulator.menuState(game));
    }

    @Test
    public void c_aFallenRiderStopsTheVehicleAndFailsTheMission() throws Exception {
        startFromList(2);
        toPlay();
        // The guard nearest the road is the one that fires at the rider.
        Unit guard = null;
        for (Unit u : mission.units) {
            if (u.state == 4 && (guard == null || u.posX > guard.posX)) {
                guard = u;
            }
        }
        Emulator.place(partner(), (guard.posX >> 8) - 30, partner().posY >> 8);
        player().hitCount = 5;
        Emulator.waitFor("the rider to fall", 20000, () -> player().action == 9);
        assertEquals(0, player().hitCount);
        int x = partner().posX;
        Emulator.sleep(500);
        assertEquals(0, partner().velX);
        assertEquals(x, partner().posX);
        Emulator.waitFor("mission failed", 6000, () -> state() == 8);
        assertEquals(5, GameScreen2.leftSoftKey);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the main menu", 20000, () -> Emulator.get(game, "sceneIndex").equals(0)
                && Emulator.menuState(game) == 1);
        assertNoException();
    }

    @Test
    public void d_runningOutOfTimeFailsTheStageAndRetryRestartsIt() throws Exception {
        GameScreen2.gameState = 1;
        startFromList(7);
        toPlay();
        GameScreen2.gameState = 0;
        assertEquals(1, mission.stage);
        assertFalse(mission.noTimeLimit);
        int left = mission.timeLeft;
        assertTrue(left > 40000 && left <= 45000);
        Emulator.sleep(300);
        assertTrue(mission.timeLeft < left);
        // The 45 s are cut short through the timer itself.
        mission.timeLeft = 200;
        Emulator.waitFor("the time-out", 3000, () -> player().action == 9);
        Emulator.waitFor("stage failed", 6000, () -> state() == 8);
        Emulator.press(Emulator.SOFT_LEFT);
        toPlay();
        assertEquals(1, mission.stage);
        assertTrue(mission.timeLeft > 40000);
        assertEquals(120, player().hitCount);
    }

    @Test
    public void e_defusingEveryBombMeetsTheObjectiveAndAdvancesTheStage() throws Exception {
        assertEquals(4, mission.missionRows[mission.stage * 9 + 2]);
        assertFalse(mission.objectiveDone);
        for (int n = 1; n <= 3; n++) {
            Unit bomb = null;
            for (Unit u : mission.units) {
                if (u.state == 46) {
                    bomb = u;
                }
            }
            final Unit b = bomb;
            order(b);
            assertEquals(170, ((TroopUnit) player()).commandType);
            Emulator.waitFor("bomb " + n, 15000, () -> b.state == 0);
            if (n < 3) {
                assertEquals(n, mission.objectiveProgress);
                assertFalse(mission.objectiveDone);
            }
        }
        // The third one meets the count, and the stage (goal preset as reached) moves on.
        Emulator.waitFor("the next stage", 3000, () -> mission.stage == 2);
        toPlay();
        assertNoException();
    }
}
