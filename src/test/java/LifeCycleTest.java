/*
 * Checks the game's life cycle in headless MicroEmulator: the settings record written on first
 * start and read back by loadSettings, the game loop stopping while the canvas is hidden or the
 * MIDlet paused and restarting afterwards, and the loop ending on destroy. The tests run in name
 * order on one started game, and each keeps the state the one before left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Settings in the record store, pause and resume, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeCycleTest {

    static GameScreen2 game;

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        game = Emulator.toMainMenu();
        // MenuTest.press waits on the inputCooldown of MenuTest.menu; without this line it would
        // look the field up on null and fail.
        MenuTest.menu = (GameMenuScreen) game.scenes[0];
    }

    static Thread loop() {
        return (Thread) Emulator.get(game, "thread");
    }

    @Test
    public void a_firstStartWritesTheDefaults() throws Exception {
        // Bytes 1 to 3 hold the sound, vibrate and subtitles flags, as MenuTest checks them.
        assertArrayEquals(new byte[] {1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1}, Emulator.savedSettings());
    }

    @Test
    public void b_aChangedOptionIsReadBackOnTheNextStart() throws Exception {
        while (Emulator.getInt(game.scenes[0], "menuIndex") != 2) {
            MenuTest.press(Emulator.RIGHT);
        }
        // The first FIRE opens the options and the second toggles sound, which the defaults turn
        // on, so it turns off.
        MenuTest.press(Emulator.FIRE);
        MenuTest.press(Emulator.FIRE);
        assertFalse(GameScreen2.soundOn);
        // Leaving the options writes the record that loadSettings reads back below.
        MenuTest.press(Emulator.SOFT_RIGHT);
        // Both values are changed in memory only, so anything but the stored values left after
        // loadSettings shows it did not read the record.
        GameScreen2.soundOn = true;
        GameScreen2.progress = 5;
        game.loadSettings();
        assertFalse(GameScreen2.soundOn);
        assertEquals(1, GameScreen2.progress);
    }

    @Test
    public void c_hidingStopsTheLoopAndShowingResumesWhereItWas() throws Exception {
        Display display = Display.getDisplay(GameScreen2.midlet);
        display.setCurrent(new Form("other"));
        // Showing another screen clears the thread field and running.
        Emulator.waitFor("the loop to stop", 5000, () -> loop() == null);
        assertFalse(game.running);
        display.setCurrent(game);
        Emulator.waitFor("the loop to resume", 5000, () -> loop() != null && loop().isAlive());
        assertTrue(game.running);
        assertEquals(1, Emulator.menuState(game));

        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(GameScreen2.midlet);
        access.pauseApp();
        // pauseApp clears the thread before returning, so no wait is needed here.
        assertNull(loop());
        access.startApp();
        Emulator.waitFor("the loop to resume", 5000, () -> loop() != null && loop().isAlive());
        Emulator.sleep(500);
        assertNotNull(loop());
        int index = Emulator.getInt(game.scenes[0], "menuIndex");
        MenuTest.press(Emulator.RIGHT);
        // A RIGHT press that moves the index by one, for example 4 to 0, shows keys reach the
        // restarted loop.
        assertEquals((index + 1) % 5, Emulator.get(game.scenes[0], "menuIndex"));
    }

    @Test
    public void d_destroyEndsTheLoopOnce() throws Exception {
        Thread running = loop();
        assertNotNull(running);
        Emulator.display();
        org.microemu.MIDletBridge.getMIDletAccess(GameScreen2.midlet).destroyApp(true);
        Emulator.assertLoopEnded(game, running);
        // assertLoopEnded also checks the menu's scrollPos stops changing; destroy clears
        // mainScreen as well.
        assertNull(GameScreen2.midlet.mainScreen);
    }
}
