/**
 * Base for the scenes GameScreen2 runs (the menu and the missions); holds the shared GameScreen2
 * resources.
 */
public abstract class GameWorld
{
    public GameScreen2 resources;
    
    public GameWorld(final GameScreen2 resources) {
        this.resources = resources;
    }
    
    public abstract void enter();
    
    public abstract void pause();
    
    public abstract void finish();
    
    public abstract void paint(final GameScreen2 screen, final boolean redrawAll);
    
    public abstract void onTick(final int elapsedMillis);
    
    public abstract void onKeys(final int keyBits, final int commandId);
}
