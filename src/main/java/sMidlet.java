import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class sMidlet extends MIDlet implements CommandListener {
    // The screens
	public GameScreen2 mainScreen;
    public SplashCanvas splash = null;

    /**
     * Construct.<BR>
     * Instantiates mainScreen, then splash.
     */
    public sMidlet() {
    	mainScreen = GameScreen2.getInstance(this);

        // splash
        splash = new SplashCanvas();
        splash.setCommandListener(this);
    }

    /**
     * Starts the MIDlet.<BR>
     * Shows the splash if it still exists, otherwise the main screen.
     */
    public final void startApp() throws MIDletStateChangeException {

        // The splash stays set until the first selection, so a resume before that returns to the
        // splash.
        if(splash != null)
        {
            Display.getDisplay(this).setCurrent(splash);
        }
        else if (mainScreen != null) {
            // Set again, the shown screen would be hidden by the host right after its showNotify,
            // so the loop that pauseApp stopped is resumed here.
            if (Display.getDisplay(this).getCurrent() == mainScreen) {
                mainScreen.resume();
                return;
            }
            Display.getDisplay(this).setCurrent(mainScreen);
        }
    }


	/**
     * When command is pressed.
     */
    public final void commandAction(Command c, Displayable d)
    {
        // Only the first select command switches screens (the splash sends one on a key and one
        // at its end); any other command is ignored.
        if (c == List.SELECT_COMMAND && splash != null) {   // splash done: switch to the main screen
            if(mainScreen==null){
            	mainScreen = GameScreen2.getInstance(this); // Initialize mainscreen for 1st time
            }
            Display.getDisplay(this).setCurrent(mainScreen);
            // Clearing the splash reference makes startApp on a later resume show the main screen
            // rather than the splash again.
            splash = null;
        }
    }

    /**
     * Pauses the main screen if it has been created.
     */
    public final void pauseApp()
    {
        if(mainScreen != null){
            mainScreen.pause();
        }
    }

    /**
     * Frees all resources of the MIDlet.<BR>
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {

        if (mainScreen != null)
         {
            mainScreen.destroy();
            // Clearing the reference makes a repeated destroyApp, or a later pauseApp, skip the
            // already destroyed screen.
            mainScreen = null;
        }
    }
}
