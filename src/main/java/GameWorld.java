/**
 * Base for levels. Units cast their level to this type to reach the shared GameScreen2 resources.
 */
public abstract class GameWorld
{
    public GameScreen2 resources;
    
    public GameWorld(final GameScreen2 resources) {
        this.resources = resources;
    }
    
    public abstract void update();
    
    public abstract void prepare();
    
    public abstract void finish();
    
    public abstract void load(final GameScreen2 screen, final boolean redrawAll);
    
    public abstract void onEvent(final int elapsedMillis);
    
    public abstract void onMove(final int keyBits, final int commandId);
}
