import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fighting in mission 2, played in headless MicroEmulator: aimed shots, guards that see, alarm and
 * shoot back, explosions and the damage rules under them. Fights are set up by placing units with
 * the game's own addSprite; the fighting itself runs through the game's keys and update loop.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class CombatTest {

    static GameScreen2 game;
    static GameScreen m;

    @BeforeClass
    public static void startMission() throws Exception {
        game = Emulator.toMainMenu();
        m = play(game, 1);
        clearEnemies();
    }

    /** Starts a mission as the menu does and plays through briefing, loadout and script to state 1. */
    static GameScreen play(GameScreen2 game, int slot) throws Exception {
        GameScreen2.progress = 8;
        game.startLevel(slot);
        GameScreen g = (GameScreen) game.scenes[1];
        Emulator.waitFor("the briefing", 60000, () -> state(g) == 5);
        Emulator.toPlay(g);
        Emulator.sleep(300);
        return g;
    }

    static int state(GameScreen g) {
        return Emulator.getInt(g, "state");
    }

    static int cursorX(GameScreen g) {
        return Emulator.getInt(g, "cursorX") >> 8;
    }

    static int cursorY(GameScreen g) {
        return Emulator.getInt(g, "cursorY") >> 8;
    }

    /** Removes every unit but the two troops, so only the units a test places take part. */
    static void clearEnemies() {
        for (int i = 0; i < m.units.length; i++) {
            if (i != m.playerIndex && i != m.partnerIndex) {
                m.units[i].state = 0;
            }
        }
    }

    /** Places a unit of the given kind at pixel (x, y); guards stand idle facing the given way. */
    static Unit place(GameScreen g, int kind, int x, int y, int facing) {
        Unit u = g.units[g.addSprite(kind, x, y, 0)];
        if (u instanceof Soldier) {
            u.setAction(2);
            u.setFacing(facing);
        }
        return u;
    }

    static TroopUnit troop(int index) {
        return (TroopUnit) m.units[index];
    }

    static boolean down(Unit u) {
        return u.action == 9 || u.action == 10;
    }

    @Test
    public void a_aimedShotKillsAGuardAndItsFallBringsTheOthers() throws Exception {
        Emulator.press(Emulator.RIGHT);
        Emulator.sleep(300);
        int x = cursorX(m), y = cursorY(m);
        // Both guards face away from the troops, who stand over 60 px to their left.
        Unit guard = place(m, 4, x, y + 16, 2);
        Unit other = place(m, 4, x + 60, y + 90, 2);
        Emulator.pressUntil('*', () -> m.aiming);
        int shots = m.shotsLeft;
        Emulator.pressUntil(Emulator.FIRE, () -> m.shotsLeft == shots - 1);
        assertTrue(guard.hitCount <= 0);
        assertTrue(down(guard));
        // The fall sounds the alarm and sends the other guard from its post, walking to the body
        // or already firing at a troop it has seen on the way.
        assertTrue(m.alarmOn);
        assertTrue(m.alarmTime > 0);
        assertTrue(other.action == 4 || other.action == 11 || other.action == 12);
        Emulator.pressUntil('*', () -> !m.aiming);
        clearEnemies();
    }

    @Test
    public void b_guardThatSeesATroopSoundsTheAlarmAndShootsBack() throws Exception {
        m.alarmTime = 0;
        m.alarmOn = false;
        TroopUnit player = troop(m.playerIndex);
        // 40 px left of the player, facing it; the partner stands further right.
        Unit guard = place(m, 4, (player.posX >> 8) - 40, (player.posY >> 8) - 2, 2);
        int health = player.hitCount;
        Emulator.waitFor("the guard to fire", 15000, () -> guard.action == 11);
        assertTrue(m.alarmOn);
        Emulator.waitFor("the shot", 15000, () -> player.hitCount < health);
        assertEquals(health - 10, player.hitCount);
        clearEnemies();
    }

    @Test
    public void c_starTogglesAimingAndAShotChargeBlowsUpWhatStandsNearIt() throws Exception {
        // The alarm b raised would send the guard placed here off to b's shot.
        m.alarmTime = 0;
        m.alarmOn = false;
        Emulator.pressUntil('*', () -> m.aiming);
        Emulator.pressUntil('*', () -> !m.aiming);
        Emulator.press(Emulator.RIGHT);
        Emulator.sleep(300);
        int x = cursorX(m), y = cursorY(m);
        Unit charge = place(m, 34, x, y + 12, 0);
        Unit dog = place(m, 29, charge.posX >> 8, (charge.posY >> 8) + 28, 0);
        Unit animal = place(m, 18, (charge.posX >> 8) - 16, (charge.posY >> 8) + 8, 0);
        Unit guard = place(m, 4, (charge.posX >> 8) + 28, (charge.posY >> 8) + 20, 2);
        Unit target = place(m, 25, (charge.posX >> 8) + 30, (charge.posY >> 8) - 20, 0);
        Emulator.press(Emulator.FIRE);
        // A shot charge burns its fuse first, then blows up within 2 s. Action 9 is set before the
        // blast deals its damage, so the test waits until the blast has burnt out.
        assertEquals(12, charge.action);
        Emulator.waitFor("the blast", 15000, () -> charge.action == 10);
        assertTrue(down(dog));
        assertTrue(down(animal));
        assertTrue(down(guard));
        assertEquals(80 - 64, target.hitCount);
        // A downed animal stays down when a troop comes near it.
        TroopUnit player = troop(m.playerIndex);
        Emulator.place(player, animal.posX >> 8, (animal.posY >> 8) + 4);
        Emulator.sleep(500);
        assertTrue(down(animal));
        clearEnemies();
    }

    @Test
    public void d_guardDamageDependsOnMovementAndAShotFromAboveKills() throws Exception {
        Soldier standing = (Soldier) place(m, 4, 300, 400, 4);
        standing.onHit(standing.posX, standing.posY, 2, 1);
        assertEquals(30, standing.hitCount);
        assertEquals(6, standing.action);
        assertEquals(m.playerIndex, standing.foeIndex);
        standing.onHit(standing.posX, standing.posY, 3, 2);
        assertTrue(standing.hitCount <= 0);
        assertEquals(9, standing.action);

        Soldier walking = (Soldier) place(m, 4, 340, 400, 4);
        walking.startPathTo(walking.posX + (64 << 8), walking.posY);
        assertEquals(4, walking.action);
        walking.onHit(walking.posX, walking.posY, 2, 1);
        assertEquals(44, walking.hitCount);

        Soldier sniped = (Soldier) place(m, 4, 380, 400, 4);
        int oneShotKills = m.oneShotKills;
        sniped.onHit(sniped.posX + 1024, sniped.posY - 30 * 256, 1, 1);
        assertEquals(-1, sniped.hitCount);
        assertEquals(9, sniped.action);
        assertEquals(oneShotKills + 1, m.oneShotKills);
        clearEnemies();
    }

    @Test
    public void e_troopDamageDependsOnCoverAndTheNoDamageSetting() throws Exception {
        TroopUnit partner = troop(m.partnerIndex);
        partner.hitCount = 100;
        partner.onHit(partner.posX, partner.posY, 2, 3);
        assertEquals(90, partner.hitCount);
        partner.inCover = true;
        partner.blocked = false;
        partner.onHit(partner.posX, partner.posY, 2, 3);
        assertEquals(86, partner.hitCount);
        partner.inCover = false;
        GameScreen2.noDamage = true;
        try {
            partner.blocked = false;
            partner.onHit(partner.posX, partner.posY, 20, 3);
            assertEquals(86, partner.hitCount);
        } finally {
            GameScreen2.noDamage = false;
        }
    }

    @Test
    public void f_aMineBlowsOnceUnderBothTroopsAndHitsEachOfThemOnce() throws Exception {
        TroopUnit player = troop(m.playerIndex), partner = troop(m.partnerIndex);
        player.hitCount = 120;
        partner.hitCount = 120;
        Emulator.place(partner, player.posX >> 8, player.posY >> 8);
        Unit mine = place(m, 20, player.posX >> 8, player.posY >> 8, 0);
        Emulator.waitFor("the blast", 15000, () -> mine.action == 10);
        assertEquals(120 - 80, player.hitCount);
        assertEquals(120 - 80, partner.hitCount);
        clearEnemies();
    }

    @Test
    public void g_aTroopShotDownFallsAndTheMissionFails() throws Exception {
        TroopUnit player = troop(m.playerIndex);
        player.hitCount = 10;
        place(m, 4, (player.posX >> 8) - 40, (player.posY >> 8) - 2, 2);
        Emulator.waitFor("the fall", 20000, () -> player.action == 9);
        assertEquals(0, player.hitCount);
        Emulator.waitFor("the failed panel", 20000, () -> state(m) == 8);
        assertEquals(5, GameScreen2.leftSoftKey);
    }
}
