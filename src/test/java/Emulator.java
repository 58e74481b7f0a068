import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode inside the test's JVM (one start per JVM:
 * surefire forks one for each test class) and plays it with the key codes the device sends.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts sMidlet with the JAD's properties; extra arguments (such as "--rms", "file") go first. */
    static sMidlet start(String... extra) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(extra));
        args.addAll(Arrays.asList("--appclassloader", "system", "sMidlet", "--propertiesjad", "target/game.jad"));
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet", 20000, () -> GameScreen2.midlet != null && current() != null);
        return GameScreen2.midlet;
    }

    static Displayable current() {
        return GameScreen2.midlet == null ? null : Display.getDisplay(GameScreen2.midlet).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameScreen2.midlet).getDisplayAccess();
    }

    /** Presses and releases a key as the device does, holding it for a few game ticks. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(300);
    }

    /** Presses a key again while a busy tick dropped it, until the condition holds. */
    static void pressUntil(int key, Emulator.Condition c) throws Exception {
        for (int tries = 0; tries < 3 && !c.holds(); tries++) {
            Emulator.press(key);
            long end = System.currentTimeMillis() + 1000;
            while (!c.holds() && System.currentTimeMillis() < end) {
                Emulator.sleep(20);
            }
        }
        if (!c.holds()) {
            throw new AssertionError("the key had no effect");
        }
    }

    /** Starts the game and waits for the main menu (menu state 1), skipping splash and intro. */
    static GameScreen2 toMainMenu(String... extra) throws Exception {
        start(extra);
        waitFor("the game canvas", 20000, () -> current() instanceof GameScreen2);
        GameScreen2 game = (GameScreen2) current();
        waitFor("the intro text", 20000, () -> menuState(game) == 10);
        waitFor("the intro", 20000, () -> {
            press(SOFT_LEFT);
            return menuState(game) != 10;
        });
        waitFor("the main menu", 20000, () -> menuState(game) == 1);
        return game;
    }

    /** The 12 bytes that saveSettings keeps in the record store "config". */
    static byte[] savedSettings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("config", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Checks that the game loop has ended: the thread is gone, or (when the host tore the display
     * down in the middle of a tick) parked for good with no scene ticking any more.
     */
    static void assertLoopEnded(GameScreen2 game, Thread loop) throws Exception {
        loop.join(5000);
        if (game.running || get(game, "thread") != null
                || loop.isAlive() && loop.getState() != Thread.State.WAITING) {
            throw new AssertionError("the game loop still runs");
        }
        Object ticks = get(game.scenes[0], "scrollPos");
        sleep(500);
        if (!ticks.equals(get(game.scenes[0], "scrollPos"))) {
            throw new AssertionError("the menu still ticks");
        }
    }

    static int menuState(GameScreen2 game) {
        return getInt(game.scenes[0], "state");
    }

    /**
     * Confirms briefing, training, loadout and the script lines that wait for it, and skips the
     * other script lines, until the troops are in play (mission state 1).
     */
    static void toPlay(GameScreen mission) throws Exception {
        waitFor("play", 60000, () -> {
            int s = getInt(mission, "state");
            if (s == 5 || s == 21 || s == 6 || s == 17 || (s == 9 && GameScreen2.leftSoftKey == 2)) {
                press(SOFT_LEFT);
            } else if (s == 9) {
                press(SOFT_RIGHT);
            }
            return getInt(mission, "state") == 1;
        });
    }

    /** Holds a key until the condition holds, re-checking every few ticks. */
    static void holdUntil(int key, long ms, Condition c) throws Exception {
        display().keyPressed(key);
        try {
            waitFor("the cursor", ms, c);
        } finally {
            display().keyReleased(key);
        }
    }

    /** Moves a unit through its own position fields, as if it had walked there. */
    static void place(Unit u, int x, int y) {
        u.posX = x << 8;
        u.posY = y << 8;
        u.targetX = u.posX;
        u.targetY = u.posY;
        u.destX = u.posX;
        u.destY = u.posY;
    }

    /** Moves a unit to the middle of one of the level's triggers. */
    static void placeOnTrigger(GameScreen g, Unit u, int trigger) {
        int[] t = g.triggerTable;
        place(u, (t[trigger * 6 + 1] + t[trigger * 6 + 3]) / 2, (t[trigger * 6 + 2] + t[trigger * 6 + 4]) / 2);
    }

    /** Points the mission's cursor at the middle of a unit's box. */
    static void cursorOn(GameScreen g, Unit u) throws Exception {
        Field x = GameScreen.class.getDeclaredField("cursorX");
        Field y = GameScreen.class.getDeclaredField("cursorY");
        x.setAccessible(true);
        y.setAccessible(true);
        x.setInt(g, ((u.posX >> 8) + u.hitOffsetX + u.hitBoxWidth / 2) << 8);
        y.setInt(g, ((u.posY >> 8) + u.hitOffsetY + u.hitBoxHeight / 2) << 8);
    }

    /** The first unit of the given kind (state) in the mission. */
    static Unit unitOfKind(GameScreen g, int kind) {
        for (Unit u : g.units) {
            if (u != null && u.state == kind) {
                return u;
            }
        }
        return null;
    }

    static int getInt(Object owner, String name) {
        return ((Integer) get(owner, name)).intValue();
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + debug());
            }
            sleep(20);
        }
    }

    static String debug() {
        try {
            GameScreen2 g = (GameScreen2) GameScreen2.midlet.mainScreen;
            return " (scene " + get(g, "sceneIndex") + ", menu state " + menuState(g) + ", mission state " + get(g.scenes[1], "state") + ")";
        } catch (Throwable t) {
            return "";
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
