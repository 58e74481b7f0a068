/*
 * Plays the menu scene in headless MicroEmulator: soft-key labels and item cycling, option toggles
 * and the reset that asks first, the scroll limits of help and about, the hidden settings opened
 * by a key combo, the exit that asks, the mission list that locks slots past progress and starts a
 * mission, and a confirmed exit that ends the MIDlet. One game is started for the class, the tests
 * run in name order, and each starts from the main menu the one before left. Keys go through
 * press, which waits out the menu's input cooldown first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu scene's jobs, played in headless MicroEmulator. The tests run in name order and each
 * starts from the main menu it leaves behind.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameScreen2 game;
    /**
     * Static so the helpers can use it; LifeCycleTest sets it to its own game's menu to use press.
     */
    static GameMenuScreen menu;

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        game = Emulator.toMainMenu();
        menu = (GameMenuScreen) game.scenes[0];
    }

    /** Presses a key once the menu's input cooldown has run out, so the press is not dropped. */
    static void press(int keyCode) throws Exception {
        // A key pressed while inputCooldown is above zero can be dropped, so each press first
        // waits for it to run out.
        Emulator.waitFor("the input cooldown", 5000, () -> Emulator.getInt(menu, "inputCooldown") <= 0);
        Emulator.press(keyCode);
    }

    static int state() {
        return Emulator.menuState(game);
    }

    static int index() {
        return Emulator.getInt(menu, "menuIndex");
    }

    /** Moves the main-menu cursor to the given item (0 exit, 1 missions, 2 options, 3 help, 4 about). */
    static void pointAt(int item) throws Exception {
        // The index wraps modulo 5, so any item from 0 to 4 is reached within four RIGHT presses;
        // any other value never matches and the loop does not end.
        while (index() != item) {
            press(Emulator.RIGHT);
        }
    }

    @Test
    public void a_mainMenuCyclesItemsAndShowsSoftKeyLabels() throws Exception {
        // The main menu shows text 3 on the left soft key and nothing on the right, which -1
        // stands for.
        assertEquals(3, GameScreen2.leftSoftKey);
        assertEquals(-1, GameScreen2.rightSoftKey);
        assertEquals(GameScreen2.getTextString(3), game.getString(GameScreen2.leftSoftKey));
        int first = index();
        // RIGHT wraps after the last item: from index 1 the five presses give 2, 3, 4, 0 and 1,
        // back at the start.
        for (int i = 1; i <= 5; i++) {
            press(Emulator.RIGHT);
            assertEquals((first + i) % 5, index());
        }
        press(Emulator.LEFT);
        // LEFT goes back one with wraparound, for example from 1 to 0, which is (1 + 4) % 5.
        assertEquals((first + 4) % 5, index());
        pointAt(2);
        // The left soft key opens the selected item just as FIRE does; state 2 is the options.
        press(Emulator.SOFT_LEFT);
        assertEquals(2, state());
        press(Emulator.SOFT_RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void b_optionsToggleFlagsAndResetAsksFirst() throws Exception {
        pointAt(2);
        press(Emulator.FIRE);
        assertEquals(2, state());
        boolean sound = GameScreen2.soundOn;
        // FIRE toggles the option under the cursor and DOWN moves on; the rows are sound, vibrate
        // and subtitles, in that order.
        press(Emulator.FIRE);
        assertEquals(!sound, GameScreen2.soundOn);
        press(Emulator.DOWN);
        boolean vibrate = GameScreen2.vibrateOn;
        press(Emulator.FIRE);
        assertEquals(!vibrate, GameScreen2.vibrateOn);
        press(Emulator.DOWN);
        boolean subtitles = GameScreen2.subtitlesOn;
        press(Emulator.FIRE);
        assertEquals(!subtitles, GameScreen2.subtitlesOn);

        // A non-empty value in slot 0 makes the reset's effect, and its absence after declining,
        // visible.
        game.saveSlots[0] = 70;
        press(Emulator.DOWN);
        press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(menu, "confirming"));
        // The right soft key declines the reset, so the slot keeps its value.
        press(Emulator.SOFT_RIGHT);
        assertEquals(70, game.saveSlots[0]);
        press(Emulator.FIRE);
        press(Emulator.SOFT_LEFT);
        // Confirming with the left soft key empties all eight slots to -1.
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}, game.saveSlots);

        press(Emulator.SOFT_RIGHT);
        assertEquals(1, state());
        byte[] saved = Emulator.savedSettings();
        // Leaving the options writes the settings; bytes 1 to 3 hold the three flags as 1 or 0.
        assertEquals(GameScreen2.soundOn ? 1 : 0, saved[1]);
        assertEquals(GameScreen2.vibrateOn ? 1 : 0, saved[2]);
        assertEquals(GameScreen2.subtitlesOn ? 1 : 0, saved[3]);
    }

    @Test
    public void c_helpAndAboutScrollWithinTheirLimits() throws Exception {
        pointAt(3);
        press(Emulator.FIRE);
        assertEquals(3, state());
        press(Emulator.UP);
        // UP at the top does not scroll above 0.
        assertEquals(0, menu.scrollOffset);
        for (int i = 0; i < 9; i++) {
            press(Emulator.DOWN);
        }
        // DOWN stops at an offset of 70 on the help page.
        assertEquals(70, menu.scrollOffset);
        press(Emulator.SOFT_RIGHT);
        pointAt(4);
        press(Emulator.FIRE);
        assertEquals(4, state());
        for (int i = 0; i < 13; i++) {
            press(Emulator.DOWN);
        }
        // The about page stops at 114.
        assertEquals(114, menu.scrollOffset);
        // The version comes from the JAD the emulator was started with.
        assertEquals("1.0.0", GameScreen2.midlet.getAppProperty("MIDlet-Version"));
        press(Emulator.SOFT_RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void d_hiddenSettingsOpenWithTheComboAndCycleValues() throws Exception {
        pointAt(1);
        // The chars are pressed as key codes, the digit and pound keys, while the missions item is
        // selected; state 64 is the hidden settings.
        for (char key : "1977#".toCharArray()) {
            press(key);
        }
        assertEquals(64, state());
        boolean viewInMap = GameScreen2.viewInMap;
        press(Emulator.FIRE);
        assertEquals(!viewInMap, GameScreen2.viewInMap);
        press(Emulator.DOWN);
        press(Emulator.DOWN);
        int progress = GameScreen2.progress;
        press(Emulator.FIRE);
        // The third row cycles progress from 1 to 8: 3 becomes 4, and 8 wraps to 1.
        assertEquals(progress % 8 + 1, GameScreen2.progress);
        press(Emulator.DOWN);
        int stage = GameScreen2.gameState;
        press(Emulator.FIRE);
        // The fourth row cycles gameState from 0 to 8: 8 wraps to 0.
        assertEquals((stage + 1) % 9, GameScreen2.gameState);
        press(Emulator.SOFT_RIGHT);
        assertEquals(1, state());
    }

    @Test
    public void e_exitAsksAndNoReturns() throws Exception {
        pointAt(0);
        press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(menu, "confirming"));
        // While asking, the left soft key shows text 5.
        assertEquals(5, GameScreen2.leftSoftKey);
        press(Emulator.SOFT_RIGHT);
        assertFalse((Boolean) Emulator.get(menu, "confirming"));
        assertEquals(1, state());
        // Declining leaves the game's canvas on the display.
        assertTrue(Emulator.current() == game);
    }

    @Test
    public void f_missionListLocksSlotsPastProgressAndStartsAMission() throws Exception {
        // With progress 2, only slots 0 and 1 can be chosen.
        GameScreen2.progress = 2;
        pointAt(1);
        press(Emulator.FIRE);
        assertEquals(9, state());
        for (int i = 0; i < 4; i++) {
            press(Emulator.DOWN);
        }
        // Four DOWN presses leave the cursor at slot 1, the last unlocked one.
        assertEquals(1, Emulator.get(menu, "slotCursor"));
        press(Emulator.UP);
        press(Emulator.FIRE);
        Emulator.waitFor("the mission", 20000, () -> Emulator.get(game, "sceneIndex").equals(1));
        GameScreen mission = (GameScreen) game.scenes[1];
        Emulator.waitFor("the briefing", 20000, () -> Emulator.get(mission, "state").equals(5));
        assertEquals(0, mission.missionIndex);
    }

    @Test
    public void g_exitConfirmedEndsTheMidlet() throws Exception {
        // The mission scene is current here, so the menu's cooldown is not waited on; the right
        // soft key leaves the briefing for the mission list.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the mission list", 20000, () -> Emulator.get(game, "sceneIndex").equals(0) && state() == 9);
        press(Emulator.SOFT_RIGHT);
        assertEquals(1, state());
        // The loop thread is read before the exit, since the field is cleared once the loop ends.
        Thread loop = (Thread) Emulator.get(game, "thread");
        pointAt(0);
        press(Emulator.FIRE);
        // The MIDlet is gone once the key is handled, so the key is not released through it.
        Emulator.display().keyPressed(Emulator.SOFT_LEFT);
        Emulator.assertLoopEnded(game, loop);
    }
}
