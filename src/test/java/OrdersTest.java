import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Orders to the partner in mission 2, and TAKE COVER and ESCORT in mission 4, through the orders
 * menu (right soft key, code 8 -> state 4), played in headless MicroEmulator, and the order codes
 * handleCommand carries out. The object of an order is placed under the cursor (or the cursor on
 * it) through the game's own fields; the order itself goes through the keys and the partner's own
 * update.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class OrdersTest {

    static GameScreen2 game;
    static GameScreen m;

    @BeforeClass
    public static void startMission() throws Exception {
        game = Emulator.toMainMenu();
        m = CombatTest.play(game, 1);
        for (int i = 0; i < m.units.length; i++) {
            // Keeps the troops and the level's crate, gate, door and obstacle (slots 5 to 8).
            if (i != m.playerIndex && i != m.partnerIndex && (i < 5 || i > 8)) {
                m.units[i].state = 0;
            }
        }
        // A timed tap could throw the cursor to the view's edge, onto a cleared unit's box that
        // findUnitAtCursor still sees; holding the key stops it 64 px right of the troops.
        Emulator.holdUntil(Emulator.RIGHT, 5000, () -> CombatTest.cursorX(m) >= 136);
        Emulator.sleep(300);
    }

    static TroopUnit partner() {
        return (TroopUnit) m.units[m.partnerIndex];
    }

    static int state() {
        return CombatTest.state(m);
    }

    /** Moves a level unit so that it stands under the cursor and waits for the cursor to take it. */
    static void underCursor(Unit u, int mode) throws Exception {
        u.posX = CombatTest.cursorX(m) << 8;
        u.posY = (CombatTest.cursorY(m) + 20) << 8;
        Emulator.waitFor("the cursor on the unit", 15000, () -> m.actionMode == mode);
        Emulator.sleep(300);
    }

    /** Opens the orders menu, steps to the given option and confirms it. */
    static void order(int option) throws Exception {
        Emulator.pressUntil(Emulator.SOFT_RIGHT, () -> state() == 4);
        Emulator.pressUntil(Emulator.RIGHT, () -> m.orderOption == option);
        Emulator.pressUntil(Emulator.FIRE, () -> state() == 1);
    }

    @Test
    public void a_moveSendsThePartnerToTheCursorAndHoldCallsItBack() throws Exception {
        assertEquals(1, m.actionMode);
        int x = CombatTest.cursorX(m), y = CombatTest.cursorY(m);
        order(0);
        assertEquals(1, partner().orderState);
        Emulator.waitFor("the partner in position", 30000, () -> partner().orderState == 5);
        assertTrue(Math.abs((partner().posX >> 8) - x) < 16 && Math.abs((partner().posY >> 8) - y) < 16);
        order(3);
        assertEquals(0, partner().orderState);
        Unit player = m.units[m.playerIndex];
        Emulator.waitFor("the partner back", 30000,
                () -> Unit.chebyshevDistance(player.posX, player.posY, partner().posX, partner().posY) <= 7168);
    }

    @Test
    public void b_attackSendsThePartnerAfterAnEnemyUntilItFalls() throws Exception {
        Unit guard = CombatTest.place(m, 4, CombatTest.cursorX(m), CombatTest.cursorY(m) + 16, 2);
        Emulator.waitFor("the cursor on the guard", 15000, () -> m.actionMode == 2);
        order(0);
        assertEquals(2, partner().orderState);
        assertEquals(5, partner().savedOrder);
        Emulator.waitFor("the guard to fall", 60000, () -> guard.action == 9 || guard.action == 10);
        guard.state = 0;
    }

    @Test
    public void c_partnerOpensADoorAndTheGateBehindIt() throws Exception {
        Unit door = m.units[7];
        Unit gate = m.units[door.targetUnitIndex];
        int tile = ((gate.posY >> 12) - 1) * GameScreen2.mapInfo[3] + (gate.posX >> 12);
        assertEquals(64, m.collisionMap[tile]);
        underCursor(door, 3);
        order(0);
        assertEquals(6, partner().orderState);
        assertEquals(110, partner().commandType);
        // Stopped short of the door and idle there, the partner gives the work up and stands by.
        Unit player = m.units[m.playerIndex];
        Emulator.place(partner(), player.posX >> 8, player.posY >> 8);
        Emulator.waitFor("the order given up", 15000, () -> partner().orderState == 5);
        Emulator.sleep(300);
        assertEquals(2, partner().action);
        order(0);
        Emulator.waitFor("the gate to open", 60000, () -> m.collisionMap[tile] == 4);
        assertEquals(4, m.collisionMap[tile - 1]);
        assertEquals(10, door.action);
    }

    @Test
    public void d_crateGivesAGrenadeThatThePartnerThrowsAtAnEnemy() throws Exception {
        assertEquals(0, m.grenadesLeft);
        underCursor(m.units[5], 5);
        order(0);
        assertEquals(7, partner().orderState);
        assertEquals(240, partner().commandType);
        Emulator.waitFor("the grenade", 60000, () -> m.grenadesLeft == 1);
        m.units[5].state = 0;
        // The enemy stands on the partner, with the player beside them.
        Emulator.place(m.units[m.playerIndex], CombatTest.cursorX(m) - 20, CombatTest.cursorY(m) + 16);
        Emulator.place(partner(), CombatTest.cursorX(m), CombatTest.cursorY(m) + 16);
        Unit guard = CombatTest.place(m, 4, CombatTest.cursorX(m), CombatTest.cursorY(m) + 16, 2);
        Emulator.waitFor("the cursor on the guard", 15000, () -> m.actionMode == 2);
        order(1);
        Emulator.waitFor("the throw", 30000, () -> m.grenadesLeft == 0);
        Emulator.waitFor("the guard to fall", 30000, () -> guard.action == 9 || guard.action == 10);
        guard.state = 0;
    }

    @Test
    public void e_explosiveOnAnObstacleBlowsItOpen() throws Exception {
        Unit obstacle = m.units[8];
        underCursor(obstacle, 4);
        order(1);
        assertEquals(140, partner().commandType);
        Emulator.waitFor("the blast", 60000, () -> obstacle.action == 10);
        int tile = ((obstacle.posY >> 12) - 1) * GameScreen2.mapInfo[3] + (obstacle.posX >> 12);
        assertEquals(4, m.collisionMap[tile]);
        assertEquals(4, m.collisionMap[tile - 1]);
    }

    @Test
    public void f_orderCodesHealStockAndEndTheStage() throws Exception {
        TroopUnit player = (TroopUnit) m.units[m.playerIndex];
        Unit box = CombatTest.place(m, 44, 400, 400, 0);
        int index = -1;
        for (int i = 0; i < m.units.length; i++) {
            if (m.units[i] == box) {
                index = i;
            }
        }
        player.hitCount = 30;
        partner().hitCount = 50;
        m.handleCommand(250, index);
        assertEquals(120, player.hitCount);
        assertEquals(120, partner().hitCount);
        assertEquals(10, box.action);

        m.grenadesLeft = 5;
        m.handleCommand(240, index);
        assertEquals(5, m.grenadesLeft);

        // An objective counts once; a second try only shows "already used".
        int items = m.objectiveProgress;
        m.handleCommand(150, index);
        assertEquals(items, m.objectiveProgress);
        box.action = 2;
        assertTrue(!m.stageCleared);
        m.handleCommand(200, index);
        assertTrue(m.stageCleared);
        assertEquals(10, box.action);

        // A door with no gate behind it opens nothing.
        int door = m.addSprite(10, 420, 400, 400);
        m.handleCommand(110, door);
        assertEquals(0, m.units[door].action);
    }

    /** Points the cursor at a unit's box until the camera lets it rest there and its order shows. */
    static void cursorOn(Unit u, int mode) throws Exception {
        Emulator.waitFor("the cursor on the unit", 15000, () -> {
            Emulator.cursorOn(m, u);
            Emulator.sleep(100);
            return m.actionMode == mode;
        });
        Emulator.sleep(300);
    }

    @Test
    public void g_takeCoverSendsThePartnerBehindTheCrateToFireFromThere() throws Exception {
        // Mission 4 (slot 4) opens on the informant's stage, with a crate and a guard beyond it.
        m = CombatTest.play(game, 4);
        // The troops start on trigger 0, whose hint (state 17) opens once running.
        Emulator.sleep(1000);
        Emulator.toPlay(m);
        cursorOn(Emulator.unitOfKind(m, 47), 9);
        order(0);
        assertEquals(1, partner().orderState);
        Emulator.waitFor("the partner in cover", 30000, () -> partner().inCover);
        assertEquals(32, m.collisionMap[m.tileIndex(partner().posX >> 8, partner().posY >> 8)]);
        Emulator.waitFor("the attack from cover", 30000, () -> partner().action == 14);
    }

    @Test
    public void h_escortedInformantMustStandOnTheGoalToEndTheStage() throws Exception {
        Emulator.unitOfKind(m, 4).state = 0;
        Unit informant = Emulator.unitOfKind(m, 32);
        assertEquals(100, informant.action);
        // Stage 0's goal (trigger 2) does not count while the informant waits elsewhere.
        Emulator.placeOnTrigger(m, m.units[m.playerIndex], 2);
        Emulator.sleep(1000);
        assertEquals(0, m.stage);
        Emulator.place(m.units[m.playerIndex], informant.posX >> 8, (informant.posY >> 8) - 40);
        Emulator.place(partner(), (informant.posX >> 8) + 16, (informant.posY >> 8) - 40);
        cursorOn(informant, 7);
        order(0);
        assertEquals(160, partner().commandType);
        Emulator.waitFor("the escort to start", 60000, () -> m.stage == 1);
        assertEquals(2, informant.action);
        Emulator.toPlay(m);
        // Stage 1's goal (trigger 3) counts once the informant, following the player, is on it too.
        Emulator.placeOnTrigger(m, m.units[m.playerIndex], 3);
        Emulator.sleep(300);
        assertEquals(1, m.stage);
        Emulator.waitFor("the informant on the goal", 30000, () -> m.stage == 2);
        // He stays with the troop for the later goals.
        assertEquals(informant, m.units[m.escortIndex]);
        assertEquals(32, informant.state);
    }

    @Test
    public void i_aPartnerWaitingOnAGoalThatDoesNotCountYetStopsNotTheClock() throws Exception {
        Emulator.toPlay(m);
        m.stageCleared = true;
        Emulator.waitFor("stage 3", 20000, () -> m.stage == 3);
        Emulator.toPlay(m);
        // Stage 3's goal (trigger 4) counts only with the informant, who is sent far off; the
        // partner waits on it beside the player.
        Emulator.place(Emulator.unitOfKind(m, 32), 4 * 16 + 8, 26 * 16 + 8);
        Emulator.place(partner(), 15 * 16 + 8, 21 * 16 + 8);
        Emulator.place(m.units[m.playerIndex], 16 * 16 + 12, 21 * 16 + 8);
        Emulator.sleep(300);
        m.noTimeLimit = false;
        m.timeLeft = 20000;
        Emulator.waitFor("the clock", 3000, () -> m.timeLeft < 19000);
        m.noTimeLimit = true;
    }
}
