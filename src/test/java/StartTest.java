/*
 * Starts the MIDlet in the emulator and passes the splash with a key press. It then follows
 * GameScreen2's menu states from the logo, through the timed intro text and its wipe, into the
 * main menu, checking the left soft-key label at each stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash and the intro that lead into the main menu. */
public class StartTest {

    @Test
    public void splashHandsOverOnAKeyAndTheIntroLeadsToTheMainMenu() throws Exception {
        sMidlet midlet = Emulator.start();
        assertTrue(Emulator.current() instanceof SplashCanvas);
        Emulator.press('5');
        Emulator.waitFor("the game canvas", 5000, () -> Emulator.current() instanceof GameScreen2);
        assertNull(midlet.splash);

        GameScreen2 game = (GameScreen2) Emulator.current();
        Emulator.waitFor("the logo", 5000, () -> Emulator.menuState(game) == 7);
        long logo = System.currentTimeMillis();
        Emulator.waitFor("the intro text", 10000, () -> Emulator.menuState(game) == 10);
        // The timestamp is taken once state 7 is seen, so the measured gap can only undercount the
        // logo's real hold.
        assertTrue(System.currentTimeMillis() - logo > 2000);
        assertEquals(11, GameScreen2.leftSoftKey);

        // SOFT_LEFT is pressed on every poll because a single press may not register; polling
        // stops once the state leaves 10.
        Emulator.waitFor("the intro wipe", 5000, () -> {
            Emulator.press(Emulator.SOFT_LEFT);
            return Emulator.menuState(game) != 10;
        });
        assertEquals(8, Emulator.menuState(game));
        Emulator.waitFor("the main menu", 20000, () -> Emulator.menuState(game) == 1);
        assertEquals(3, GameScreen2.leftSoftKey);
    }
}
