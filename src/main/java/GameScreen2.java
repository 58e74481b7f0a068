/*
 * Runs the game's display, main loop and shared resources on a single canvas. The constructor
 * loads the animation tables, the text bundle, the sound players and the fonts. showNotify then
 * reads the saved settings and starts a loop thread, and each tick of that loop reads the keys,
 * lets the active scene act and repaints it. Two scenes share the screen: scenes[0] is a menu and
 * scenes[1] is the gameplay scene, which loadLevel fills with map tables. A nested Loader works
 * through a queue of image, animation and level jobs on its own thread. While it works, the loop
 * only animates the loading sprite and paint draws a progress bar. Images come from a 79-entry
 * cache with a four-int bookkeeping record per resource, and drawFrame, drawAnimation and
 * drawTileMap read that cache through the Graphics stored by the last paint.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * There is one instance, made by getInstance. It is also the PlayerListener added to each sound
 * player that playMusic starts.
 */
public final class GameScreen2 extends GameCanvas
implements Runnable, PlayerListener
{
    /**
     * Bitmap font made from /font.png. drawFontText, drawString and drawFontWrapped draw with it,
     * while drawText and drawWrappedString use the platform font of the Graphics.
     */
    private BitmapFont font;
    /**
     * Replaced on every paint call. The drawing helpers below all draw through it, so they only
     * work inside or after a paint.
     */
    public Graphics graphics;
    private static GameScreen2 instance;
    public static sMidlet midlet;
    private Thread thread;
    private boolean started;
    public static int screenWidth;
    public static int screenHeight;
    public boolean running;
    /**
     * Passed to the scene's paint as a full-redraw request and cleared once that paint returns.
     * showNotify, setScene and setSoftKeys set it.
     */
    public boolean needsRedraw;
    /**
     * 32x32 grey image with alpha 0xc0 on every pixel, so it is partly transparent when drawn.
     */
    public static Image blankImage;
    public boolean goreDisabled;
    private Sprite loadingScreen;
    /**
     * Index 0 holds a GameMenuScreen and index 1 a GameScreen. startLevel, loadLevel and
     * Loader.loadLevelData cast index 1 to GameScreen, so that order must stay.
     */
    public GameWorld[] scenes;
    private int sceneIndex = 0;
    public Loader loader;
    /**
     * Command ids for the two soft keys. keyPressed passes them to the scene as onKeys' second
     * argument when key code -6 or -7 arrives.
     */
    public static int leftSoftKey = 0;
    public static int rightSoftKey = 0;
    /**
     * Bit mask of pressed keys. Bit 0 is '0', bits 1 to 9 are '1' to '9', 0x400 is '#', 0x800 is
     * '*', 0x1000 is fire, and 0x2000, 0x4000, 0x8000 and 0x10000 are up, down, left and right.
     */
    public static int keyMask = 0;
    /**
     * All strings of the text bundle, one after another. textOffsets holds an (offset, length)
     * pair per string id, so id n uses entries 2n and 2n+1.
     */
    public static char[] textChars;
    private static int[] textOffsets;
    /**
     * Pairs of names: the even entry is the .lvl file of a level and the odd entry is its tile
     * sheet .png. loadLevel(n) uses entries 2n and 2n+1.
     */
    private String[] levelNames;
    /**
     * 24 players indexed by track number, each with a priority in the parallel array. In playMusic
     * a lower priority number takes over from a higher one.
     */
    private Player[] players;
    private int[] playerPriorities;
    public int currentPlayer;
    public boolean playing;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean viewInMap;
    public static boolean noDamage;
    public static boolean subtitlesOn;
    public static int gameState;
    /**
     * An empty string for English, otherwise the two-letter language followed by '_'. It is put
     * before resource names to find localized text and voice files.
     */
    public String localePrefix;
    /**
     * 79 image names indexed by the image index stored in animFrames. Each is loaded as /name.png.
     */
    private String[] resourceNames;
    /**
     * The 79 loaded images. A resource's slot here is recorded in imageSlots and need not equal
     * its image index.
     */
    private Image[] imageCache;
    /**
     * Five shorts per frame: [0] the image index, [1] and [2] the frame's top-left corner inside
     * that image, [3] its width and [4] its height.
     */
    public static short[] animFrames;
    /**
     * Four ints per image index: [0] the index itself, [1] the imageCache slot holding it, [2] how
     * many times the loader has requested it, and [3] set to 1 when loading it failed.
     */
    private int[] imageSlots;
    /**
     * Entries [1] and [2] are the tile width and height in pixels. Entries [3] and [4] are the map
     * width and height in tiles, and level loading sets them.
     */
    public static int[] mapInfo = {
        0, 16, 16, 0, 0
    };
    /**
     * One tile number per map cell, row by row, with mapInfo[3] cells per row.
     */
    private byte[] tileMap;
    /**
     * A sequence starts at short offset sequenceId >> 1 with its frame count. Each frame then has
     * a leading value and a part count, followed by three shorts per part: frame index, x offset
     * and y offset. For example, id 17150 starts at offset 8575.
     */
    public static short[] animSequences;
    public static int progress;
    /**
     * Eight bytes kept in the settings record at bytes 4 to 11. -1 marks an empty entry.
     */
    public byte[] saveSlots;
    public boolean fireKeyHeld;
    /**
     * The current level's tile sheet, eight tiles per row.
     */
    public Image levelImage;
    public Player activePlayer;

    private GameScreen2(sMidlet midlet)
    {
        // Passing false keeps keyPressed and keyReleased events coming alongside getKeyStates. The
        // digit, star, hash and soft keys are read only from those events.
        super(false);
        new Command("", 1, 1);
        new Command("", 1, 2);
        levelNames = (new String[] {
            "mission01", "bazaar", "mission02", "morocco", "driving04", "morocco", "mission03", "bazaar", "mission04", "morocco", 
            "mission05", "morocco", "driving08", "bazaar", "mission06", "bazaar", "mainmenu", "morocco"
        });
        currentPlayer = 0;
        playing = false;
        localePrefix = "";
        resourceNames = (new String[] {
            "arrows", "effect", "bazookashell", "effect2", "c4explosive", "cursors_red", "heads", "heads2", "commandicons", "cursors_blue", 
            "cursors_green", "dog", "doghead", "blood", "bloodpool", "legs_e", "torsoe1hit", "torsoe1crumple", "legs_n", "legs_s", 
            "legs_w", "torsoe1normal", "legs_ne", "legs_nw", "legs_se", "legs_sw", "torsoe2hit", "torsoe2normal", "torsoe3normal", "smoke", 
            "torsoe4normal", "explosions", "bulletimpacts", "font", "highlight", "highlight2", "hud_pieces", "hud_icons", "sniperview", "informantsprite", 
            "landmine", "title_02", "title_03", "title_04", "objects", "birdhop", "crates_h", "crates_v", "doors", "fountain", 
            "grenade", "marketstall", "powerlines", "shopsigns", "tap", "trees", "umbrella", "wetclothes", "torso1normal", "torso1hit", 
            "torso1death", "torso2normal", "torso2hit", "shadow", "silentkill", "shadowlegs_s", "shadowtorso", "shadowlegs_e", "shadowlegs_n", "shadowlegs_w", 
            "smoketrail", "torsoe2death", "sonysplash", "tacmap", "truck", "turret", "weaponsicons", "weaponheads", "weapons"
        });
        imageCache = new Image[79];
        fireKeyHeld = false;
        running = false;
        started = false;
        // Full-screen mode is switched on before getWidth and getHeight, so the stored size is the
        // full-screen size.
        setFullScreenMode(true);
        GameScreen2.midlet = midlet;
        loader = new Loader();
        screenWidth = getWidth();
        screenHeight = getHeight();
        leftSoftKey = -1;
        rightSoftKey = -1;
        try
        {
            // getAppProperty returns null when the gore property is absent. The equals call then
            // throws, and the catch below leaves gore enabled.
            if(GameScreen2.midlet.getAppProperty("JAMDAT-TurnOffGore").equals("true"))
            {
                goreDisabled = true;
            } else
            {
                goreDisabled = false;
            }
        }
        catch(Exception e)
        {
            goreDisabled = false;
        }
        saveSlots = new byte[8];
        for(int i = 0; i < 8; i++)
        {
            saveSlots[i] = -1;
        }

        // The frame and sequence tables are loaded before anything that queues or draws
        // animations, because the Loader and drawAnimation index them directly.
        loadAnimFrames();
        loadAnimSequences();
        scenes = new GameWorld[2];
        scenes[0] = new GameMenuScreen(this);
        scenes[1] = new GameScreen(this);
        sceneIndex = 0;
        font = BitmapFont.create("/font.png", 5, 10, 92, false);
        // Each image index starts with slot 0, a zero request count and no failure mark.
        imageSlots = new int[79 * 4];
        for(int i = 0; i < 79; i++)
        {
            imageSlots[i << 2] = i;
            imageSlots[(i << 2) + 1] = 0;
            imageSlots[(i << 2) + 2] = 0;
            imageSlots[(i << 2) + 3] = 0;
        }

        int i;
        int pixels[] = new int[1024];
        for(i = 0; i < pixels.length; i++)
        {
            pixels[i] = 0xc0404040;
        }

        // The last argument makes the 0xc0 alpha byte of each pixel take effect.
        blankImage = Image.createRGBImage(pixels, 32, 32, true);
        i = 0;
        progress = 0;
        gameState = 0;
        soundOn = true;
        vibrateOn = true;
        subtitlesOn = true;
        // The locale must be known before loadSounds and loadTextBundle, because both look up
        // prefixed file names first.
        localePrefix = getLocale();
        if(localePrefix.equals("en"))
        {
            localePrefix = "";
        } else
        {
            localePrefix = (new StringBuffer()).append(localePrefix).append("_").toString();
        }
        loadSounds();
        loadTextBundle("text.bin", localePrefix);
        running = true;
        // These two sequences are used by the loading screen itself. They are only queued here;
        // they load once startLoading runs the Loader.
        queueSequence(17150);
        queueSequence(17138);
        loadingScreen = new Sprite();
        loadingScreen.play(17150, true, true);
    }

    public static final String getLocale()
    {
        // The Force-Locale app property overrides the device locale when it has two or more
        // characters. A missing or too-short result becomes "en". Only the first two characters
        // are returned, so "fr-FR" gives "fr".
        String locale = System.getProperty("microedition.locale");
        String forcedLocale;
        if((forcedLocale = midlet.getAppProperty("Force-Locale")) != null && forcedLocale.length() > 1)
        {
            locale = forcedLocale;
        }
        if(locale == null || locale.length() < 2)
        {
            locale = "en";
        }
        return locale.substring(0, 2);
    }

    public static final GameScreen2 getInstance(sMidlet midlet)
    {
        // The midlet argument is only used on the first call. viewInMap and noDamage are reset on
        // every call, even when the instance already exists.
        if(instance == null)
        {
            instance = new GameScreen2(midlet);
        }
        viewInMap = true;
        noDamage = false;
        return instance;
    }

    public final void hideNotify()
    {
        pause();
    }

    /**
     * The first show loads settings and starts the loop through startFirstTime. Later shows
     * restart it after hideNotify.
     */
    public final void showNotify()
    {
        // Forces the scene to redraw everything after the canvas was hidden.
        needsRedraw = true;
        if(started)
        {
            resume();
        } else
        {
            startFirstTime();
        }
        repaint();
    }

    public final void pause()
    {
        // Clearing keyMask drops keys still held when the canvas was hidden, so they do not act
        // after resuming.
        stopMusic();
        keyMask = 0;
        running = false;
        // Setting thread to null makes run leave its loop at its next check.
        thread = null;
        scenes[sceneIndex].pause();
    }

    public final void resume()
    {
        System.gc();
        // The new thread replaces thread, so a loop from an earlier thread that is still running
        // sees it is no longer current and stops.
        thread = new Thread(this);
        thread.start();
        running = true;
    }

    public final void startFirstTime()
    {
        // Settings are loaded before the scene's enter runs, so the scene sees the saved flags and
        // progress. started then sends later showNotify calls to resume.
        loadSettings();
        scenes[sceneIndex].enter();
        thread = new Thread(this);
        thread.start();
        started = true;
    }

    public final void destroy()
    {
        running = false;
        thread = null;
        stopMusic();
        scenes[sceneIndex].finish();
        midlet.notifyDestroyed();
    }

    public final synchronized void saveSettings()
    {
        // Record layout: byte 0 is progress, bytes 1 to 3 are the sound, vibrate and subtitle
        // flags as 0 or 1, and bytes 4 to 11 are saveSlots. progress keeps only its low eight
        // bits.
        byte[] b = new byte[12];
        b[0] = (byte)progress;
        b[1] = (byte)(soundOn ? 1 : 0);
        b[2] = (byte)(vibrateOn ? 1 : 0);
        b[3] = (byte)(subtitlesOn ? 1 : 0);
        System.arraycopy(saveSlots, 0, b, 4, 8);
        try
        {
            RecordStore rs;
            // The first save adds record 1 to a new or empty store. Later saves overwrite record
            // 1. Any record-store failure is swallowed and nothing is saved.
            if((rs = RecordStore.openRecordStore("config", true)).getNumRecords() == 0)
            {
                rs.addRecord(b, 0, b.length);
            } else
            {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        }
        catch(Exception e) { }
    }

    public final synchronized void loadSettings()
    {
        // The defaults are set first, so they stay in effect whenever the read below fails.
        soundOn = true;
        vibrateOn = true;
        subtitlesOn = true;
        progress = 1;
        for(int i = 0; i < 8; i++)
        {
            saveSlots[i] = -1;
        }

        byte[] b = new byte[12];
        b[0] = 1;
        try
        {
            RecordStore rs;
            // If the store does not exist yet, this throws RecordStoreNotFoundException, and the
            // handler below writes the defaults to create it. A record longer than 12 bytes makes
            // getRecord throw a different exception, which keeps the defaults without saving them.
            int bytesRead = (rs = RecordStore.openRecordStore("config", false)).getRecord(1, b, 0);
            rs.closeRecordStore();
            // A record shorter than 12 bytes is treated like a missing store, so it is overwritten
            // with the defaults.
            if(bytesRead != b.length)
            {
                throw new RecordStoreNotFoundException();
            }
            progress = b[0];
            soundOn = b[1] > 0;
            vibrateOn = b[2] > 0;
            subtitlesOn = b[3] > 0;
            System.arraycopy(b, 4, saveSlots, 0, 8);
        }
        catch(RecordStoreNotFoundException rnsnfe)
        {
            saveSettings();
        }
        catch(Exception e) { }
    }

    public final void sizeChanged(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    public final void setScene(int scene)
    {
        // With running false, the forced repaint draws the loader's progress or the plain text
        // screen instead of the outgoing scene, which is about to be finished.
        running = false;
        repaint();
        serviceRepaints();
        keyMask = 0;
        // The old scene is finished and garbage collected before the new one enters, so its data
        // can be freed first.
        scenes[sceneIndex].finish();
        System.gc();
        sceneIndex = scene;
        // The loading-screen sequences are queued again each time, because the Loader's run clears
        // the queue once it finishes.
        queueSequence(17150);
        queueSequence(17138);
        scenes[sceneIndex].enter();
        needsRedraw = true;
        running = true;
        repaint();
    }

    public final void startLevel(int level)
    {
        // The scene is switched first, because entering it runs before the level and state are set
        // on the GameScreen.
        setScene(1);
        ((GameScreen)scenes[1]).startLevel(level, 0);
        ((GameScreen)scenes[1]).changeState(5);
    }

    public final void setSoftKeys(int leftCommand, int rightCommand)
    {
        // Each branch only assigns, so the result is the same as two plain assignments.
        // needsRedraw is set even when both keys are unchanged.
        if(leftCommand != leftSoftKey)
        {
            leftSoftKey = leftCommand;
        }
        if(rightCommand != rightSoftKey)
        {
            rightSoftKey = rightCommand;
        }
        needsRedraw = true;
    }

    public final String getString(int id)
    {
        // Maps caller ids 1 to 11 to text bundle ids; the numbering differs, for example id 7
        // gives text 2 and id 8 gives text 10. Any other id gives a string of two spaces.
        if(id == 1)
        {
            return new String(getTextChars(0));
        }
        if(id == 2)
        {
            return new String(getTextChars(1));
        }
        if(id == 3)
        {
            return new String(getTextChars(3));
        }
        if(id == 4)
        {
            return new String(getTextChars(4));
        }
        if(id == 5)
        {
            return new String(getTextChars(5));
        }
        if(id == 6)
        {
            return new String(getTextChars(6));
        }
        if(id == 7)
        {
            return new String(getTextChars(2));
        }
        if(id == 8)
        {
            return new String(getTextChars(10));
        }
        if(id == 9)
        {
            return new String(getTextChars(8));
        }
        if(id == 10)
        {
            return new String(getTextChars(9));
        }
        if(id == 11)
        {
            return new String(getTextChars(11));
        } else
        {
            return "  ";
        }
    }

    private void drawLoadingScreen(Graphics g, int x, int y, int percent)
    {
        loadingScreen.paint(32, 102, this);
        drawFontText(23, 61, 105, Graphics.LEFT | Graphics.TOP);
        drawAnimation(17138, 0, 55, 115);
        // Scales the percentage to the 62-pixel inner bar: 50 percent gives 31 pixels and 100
        // gives 62, inside the 65x9 outline.
        int width = (percent * 62) / 100;
        g.setColor(0x22660a);
        g.drawRect(64, 115, 65, 9);
        g.setColor(0x6bbf18);
        g.fillRect(66, 117, width, 6);
    }

    public final void paint(Graphics g)
    {
        graphics = g;
        // There are three cases: the normal scene paint, the loader's progress screen, and a black
        // screen with text 24 while running is off and nothing loads, as during setScene.
        if(running && !loader.loading)
        {
            scenes[sceneIndex].paint(this, needsRedraw);
            if(needsRedraw)
            {
                needsRedraw = false;
            }
            return;
        }
        if(loader.loading)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The count check avoids dividing by zero before anything is queued. With 3 of 12
            // entries done, the bar shows 25 percent.
            if(loader.count > 0)
            {
                drawLoadingScreen(graphics, 20, screenHeight - 20, (loader.head * 100) / loader.count);
            }
            return;
        } else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            // The text is centred two pixels above the bottom edge.
            drawText(24, screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
    }

    /**
     * Game loop. elapsedMillis is the previous tick's duration in ms: 0 on the first tick, capped
     * at 100 so a long stall does not produce one huge step. The loop ends once thread is null,
     * which pause and destroy set.
     */
    public final void run()
    {
        int elapsedMillis = 0;
        try
        {
            do
            {
                if(thread == null)
                {
                    break;
                }
                long tickStart = System.currentTimeMillis();
                if(!loader.loading)
                {
                    // After pause and resume a second loop thread can exist. The older one stops
                    // here once thread points elsewhere.
                    if(thread != Thread.currentThread())
                    {
                        break;
                    }
                    updateKeys();
                    scenes[sceneIndex].onKeys(keyMask, 0);
                    // Clearing after onKeys makes number-key presses last one tick. updateKeys
                    // sets held direction keys again on every tick.
                    keyMask = 0;
                    scenes[sceneIndex].onTick(elapsedMillis);
                    repaint();
                    serviceRepaints();
                } else
                {
                    // During loading the scene neither receives keys nor ticks. Only the loading
                    // sprite advances, and the Loader's thread requests the repaints.
                    loadingScreen.advance(elapsedMillis);
                    keyMask = 0;
                }
                // The measured time includes the key handling, the scene tick and the forced
                // repaint of this tick.
                if((elapsedMillis = (int)(System.currentTimeMillis() - tickStart)) > 100)
                {
                    elapsedMillis = 100;
                }
            } while(true);
        }
        catch(Exception e)
        {
            // Any exception in a scene ends the game: destroy stops the music, finishes the scene
            // and notifies the midlet.
            e.printStackTrace();
            destroy();
            midlet.notifyDestroyed();
        }
    }

    public final void updateKeys()
    {
        int keyStates;
        if(((keyStates = getKeyStates()) & FIRE_PRESSED) != 0)
        {
            // FIRE is edge-triggered: 0x1000 is set only on the first tick the key is down, and
            // fireKeyHeld blocks it until release.
            if(!fireKeyHeld)
            {
                keyMask |= 0x1000;
                fireKeyHeld = true;
            } else
            {
                // -4097 is ~0x1000. The same pattern below clears 0x2000, 0x4000, 0x8000 and
                // 0x10000.
                keyMask &= -4097;
            }
        } else
        {
            keyMask &= -4097;
            fireKeyHeld = false;
        }
        // Direction bits follow the key state on every tick, so they stay set for as long as the
        // key is held.
        if((keyStates & UP_PRESSED) != 0)
        {
            keyMask |= 0x2000;
        } else
        {
            keyMask &= -8193;
        }
        if((keyStates & DOWN_PRESSED) != 0)
        {
            keyMask |= 0x4000;
        } else
        {
            keyMask &= -16385;
        }
        if((keyStates & LEFT_PRESSED) != 0)
        {
            keyMask |= 0x8000;
        } else
        {
            keyMask &= -32769;
        }
        if((keyStates & RIGHT_PRESSED) != 0)
        {
            keyMask |= 0x10000;
        } else
        {
            keyMask &= -65537;
        }
    }

    public final void keyPressed(int key)
    {
        // Key presses during loading are dropped entirely, including soft keys.
        if(loader.loading)
        {
            return;
        }
        // Soft keys do not go into keyMask. The scene gets the stored command id right away, with
        // an empty mask, on the event thread.
        if(key == -6)
        {
            scenes[sceneIndex].onKeys(0, leftSoftKey);
            return;
        }
        if(key == -7)
        {
            scenes[sceneIndex].onKeys(0, rightSoftKey);
            return;
        }
        // Key codes 48 to 57 are the characters '0' to '9', 35 is '#' and 42 is '*'. Each sets its
        // bit, and the next tick reports and then clears it.
        if(key == 49)
        {
            keyMask |= 2;
            return;
        }
        if(key == 50)
        {
            keyMask |= 4;
            return;
        }
        if(key == 51)
        {
            keyMask |= 8;
            return;
        }
        if(key == 52)
        {
            keyMask |= 0x10;
            return;
        }
        if(key == 53)
        {
            keyMask |= 0x20;
            return;
        }
        if(key == 54)
        {
            keyMask |= 0x40;
            return;
        }
        if(key == 55)
        {
            keyMask |= 0x80;
            return;
        }
        if(key == 56)
        {
            keyMask |= 0x100;
            return;
        }
        if(key == 57)
        {
            keyMask |= 0x200;
            return;
        }
        if(key == 48)
        {
            keyMask |= 1;
            return;
        }
        if(key == 35)
        {
            keyMask |= 0x400;
            return;
        }
        if(key == 42)
        {
            keyMask |= 0x800;
        }
    }

    public final void keyReleased(int key)
    {
        // Any release clears every bit, including the directions. updateKeys sets the held
        // directions again on the next tick.
        keyMask = 0;
    }

    public final void startLoading()
    {
        loader.start();
    }

    public final void unloadImages()
    {
        // Only the images and the request counts are cleared. The slot numbers and the failure
        // marks stay, so a resource that failed to load is still skipped by drawFrame.
        for(int i = 0; i < 79; i++)
        {
            imageCache[i] = null;
            imageSlots[(i * 4) + 2] = 0;
        }

        System.gc();
    }

    public final void queueHalvedSequence(int sequenceId)
    {
        // Kind 5 makes the Loader load every image of the sequence in a darkened copy, while kind
        // 2 below loads them as they are.
        loader.enqueue(sequenceId, 5);
    }

    public final void queueSequence(int sequenceId)
    {
        loader.enqueue(sequenceId, 2);
    }

    public final void loadLevel(int level)
    {
        try
        {
            // Dropping the old sheet before loading the new one lets it be collected first.
            levelImage = null;
            // Level n uses entries 2n and 2n+1. For example, level 1 reads /mission02.lvl and the
            // tile sheet /morocco.png.
            levelImage = Image.createImage((new StringBuffer()).append("/").append(levelNames[(level << 1) + 1]).append(".png").toString());
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(levelNames[level << 1]).append(".lvl").toString()));
            int i = 0;
            int tableSize = 0;
            // The first two bytes are read and discarded, and a third is skipped. The map width
            // and height in tiles follow as little-endian 16-bit values.
            int count = in.readUnsignedByte();
            count = in.readUnsignedByte();
            in.skip(1L);
            mapInfo[3] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            mapInfo[4] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            // The tile layer and then the collision layer follow, each with one byte per cell in
            // the same row order.
            tileMap = new byte[mapInfo[3] * mapInfo[4]];
            for(i = 0; i < tileMap.length; i++)
            {
                tileMap[i] = (byte)in.readUnsignedByte();
            }


            ((GameScreen)scenes[1]).collisionMap = new byte[mapInfo[3] * mapInfo[4]];
            for(i = 0; i < tileMap.length; i++)
            {
                ((GameScreen)scenes[1]).collisionMap[i] = (byte)in.readUnsignedByte();
            }


            // Optional group table: a group count, then per group a part count and 3 little-endian
            // 16-bit values per part. With a count of 0, pathTable keeps its previous value.
            if((tableSize = in.readUnsignedByte()) > 0)
            {
                ((GameScreen)scenes[1]).pathTable = new int[tableSize][];
                for(i = 0; i < tableSize; i++)
                {
                    count = in.readUnsignedByte();
                    ((GameScreen)scenes[1]).pathTable[i] = new int[count * 3];
                    for(int k = 0; k < count * 3; k++)
                    {
                        ((GameScreen)scenes[1]).pathTable[i][k] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    }

                }

            }
            // Entity records are 7 bytes each: one byte into [0], one into [3], little-endian
            // 16-bit values into [1] and [2], and one byte into [4].
            tableSize = in.readUnsignedByte();
            ((GameScreen)scenes[1]).entityDefs = new int[tableSize * 5];
            for(i = 0; i < tableSize; i++)
            {
                ((GameScreen)scenes[1]).entityDefs[i * 5 + 0] = in.readUnsignedByte();
                ((GameScreen)scenes[1]).entityDefs[i * 5 + 3] = in.readUnsignedByte();
                ((GameScreen)scenes[1]).entityDefs[i * 5 + 1] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).entityDefs[i * 5 + 2] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).entityDefs[i * 5 + 4] = in.readUnsignedByte();
            }

            // Trigger records are four 16-bit values stored into [2], [1], [4] and [3]. [0] holds
            // the record's own index and [5] starts at 0.
            tableSize = in.readUnsignedByte();
            ((GameScreen)scenes[1]).triggerTable = new int[tableSize * 6];
            for(i = 0; i < tableSize; i++)
            {
                ((GameScreen)scenes[1]).triggerTable[i * 6 + 0] = i;
                ((GameScreen)scenes[1]).triggerTable[i * 6 + 2] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).triggerTable[i * 6 + 1] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).triggerTable[i * 6 + 4] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).triggerTable[i * 6 + 3] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).triggerTable[i * 6 + 5] = 0;
            }

            // Position records are eight 16-bit values. Casting the shifted high byte to short
            // keeps the sign: bytes 0x10 and 0xFF give -256 + 16 = -240, the signed value of
            // 0xFF10.
            tableSize = in.readUnsignedByte();
            ((GameScreen)scenes[1]).positionTable = new int[tableSize * 8];
            for(i = 0; i < tableSize; i++)
            {
                ((GameScreen)scenes[1]).positionTable[i * 8 + 1] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).positionTable[i * 8 + 0] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).positionTable[i * 8 + 3] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).positionTable[i * 8 + 2] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).positionTable[i * 8 + 4] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).positionTable[i * 8 + 5] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).positionTable[i * 8 + 6] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
                ((GameScreen)scenes[1]).positionTable[i * 8 + 7] = (short)in.readUnsignedByte() + (short)(in.readUnsignedByte() << 8);
            }

            in.close();
        }
        catch(Exception e)
        {
            // A read error leaves the tables filled so far, including tables from the previous
            // level that were not yet replaced.
            e.printStackTrace();
        }
    }

    public final void unloadLevel()
    {
        levelImage = null;
        // The collision and other tables on the GameScreen are not released here.
        tileMap = null;
        System.gc();
    }

    public final void loadTextBundle(String filename, String localePrefix)
    {
        InputStream in = null;
        try
        {
            // Prefer the localized file, fall back to the default one
            if((in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(localePrefix).append(filename).toString())) == null)
            {
                in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(filename).toString());
            }
        }
        catch(Exception e) { }
        // If neither resource exists, in is null, the first read throws, and the catch keeps the
        // previous text tables.
        DataInputStream textIn = new DataInputStream(in);
        int i = 0;
        try
        {
            // Two header bytes are discarded. Then come the string count and the total byte count,
            // both 16-bit little-endian, and then an (offset, length) pair per string.
            int count = textIn.readUnsignedByte();
            count = textIn.readUnsignedByte();
            count = textIn.readUnsignedByte() + (textIn.readUnsignedByte() << 8);
            int totalBytes = textIn.readUnsignedByte() + (textIn.readUnsignedByte() << 8);
            textOffsets = new int[count * 2];
            for(i = 0; i < textOffsets.length; i += 2)
            {
                textOffsets[i] = textIn.readUnsignedByte() + (textIn.readUnsignedByte() << 8);
                textOffsets[i + 1] = textIn.readUnsignedByte() + (textIn.readUnsignedByte() << 8);
            }

            byte data[] = new byte[totalBytes];
            textChars = new char[data.length];
            i = 0;
            textIn.read(data, 0, data.length);
            for(i = 0; i < data.length; i++)
            {
                // Casting the signed byte sign-extends it, so bytes 0x80 to 0xFF become characters
                // 0xFF80 to 0xFFFF. wrapText subtracts 0xff00 to bring them back, so 0xE9 stored
                // as 0xFFE9 returns to 0xE9.
                textChars[i] = (char)data[i];
            }

            textIn.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void loadAnimFrames()
    {
        // The name has no leading slash, so getResourceAsStream resolves it relative to this
        // class's package. The file holds 3155 big-endian shorts, which is 631 five-short frame
        // records.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("animb.mks"));
        animFrames = new short[3155];
        try
        {
            for(int i = 0; i < 3155; i++)
            {
                animFrames[i] = in.readShort();
            }

            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void loadAnimSequences()
    {
        // 18174 big-endian shorts, resolved relative to this class's package in the same way as
        // animb.mks.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("animb.mky"));
        animSequences = new short[18174];
        try
        {
            for(int i = 0; i < 18174; i++)
            {
                animSequences[i] = in.readShort();
            }

            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void loadSounds()
    {
        players = new Player[24];
        playerPriorities = new int[24];
        try
        {
            // Tracks 0 to 4 are MIDI music at priority 2. An exception while creating one player
            // leaves it and every later player in the same block null, and playMusic ignores null
            // players.
            InputStream in = getClass().getResourceAsStream("/titleintro.mid");
            players[0] = Manager.createPlayer(in, "audio/midi");
            playerPriorities[0] = 2;
            in = getClass().getResourceAsStream("/missionintro.mid");
            players[1] = Manager.createPlayer(in, "audio/midi");
            playerPriorities[1] = 2;
            in = getClass().getResourceAsStream("/objective.mid");
            players[2] = Manager.createPlayer(in, "audio/midi");
            playerPriorities[2] = 2;
            in = getClass().getResourceAsStream("/missionfailed.mid");
            players[3] = Manager.createPlayer(in, "audio/midi");
            playerPriorities[3] = 2;
            in = getClass().getResourceAsStream("/missioncompleted.mid");
            players[4] = Manager.createPlayer(in, "audio/midi");
            playerPriorities[4] = 2;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Tracks 5 to 23 are AMR clips with their own priorities. The voice clips at 12 to 15
            // first look for a file with the locale prefix.
            InputStream in = getClass().getResourceAsStream("/activate.amr");
            players[5] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[5] = 1;
            in = getClass().getResourceAsStream("/alert.amr");
            players[6] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[6] = 6;
            in = getClass().getResourceAsStream("/deathshort.amr");
            players[7] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[7] = 5;
            in = getClass().getResourceAsStream("/deathlong.amr");
            players[8] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[8] = 5;
            in = getClass().getResourceAsStream("/gunshot.amr");
            players[9] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[9] = 7;
            in = getClass().getResourceAsStream("/m16burst.amr");
            players[10] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[10] = 4;
            in = getClass().getResourceAsStream("/keypress.amr");
            players[11] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[11] = 1;
            if((in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(localePrefix).append("rogerthat.amr").toString())) == null)
            {
                in = getClass().getResourceAsStream("/rogerthat.amr");
            }
            players[12] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[12] = 5;
            if((in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(localePrefix).append("affirmative.amr").toString())) == null)
            {
                in = getClass().getResourceAsStream("/affirmative.amr");
            }
            players[13] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[13] = 5;
            if((in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(localePrefix).append("yescommander.amr").toString())) == null)
            {
                in = getClass().getResourceAsStream("/yescommander.amr");
            }
            players[14] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[14] = 5;
            if((in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(localePrefix).append("loudandclearsir.amr").toString())) == null)
            {
                in = getClass().getResourceAsStream("/loudandclearsir.amr");
            }
            players[15] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[15] = 5;
            in = getClass().getResourceAsStream("/explosion.amr");
            players[16] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[16] = 2;
            in = getClass().getResourceAsStream("/attackdog.amr");
            players[17] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[17] = 9;
            in = getClass().getResourceAsStream("/xm8burst.amr");
            players[19] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[19] = 7;
            in = getClass().getResourceAsStream("/m16burst.amr");
            players[18] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[18] = 7;
            in = getClass().getResourceAsStream("/explosion2.amr");
            players[20] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[20] = 3;
            in = getClass().getResourceAsStream("/dogyelp.amr");
            players[21] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[21] = 5;
            in = getClass().getResourceAsStream("/doorcreak.amr");
            players[22] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[22] = 5;
            in = getClass().getResourceAsStream("/landmine.amr");
            players[23] = Manager.createPlayer(in, "audio/amr");
            playerPriorities[23] = 3;
        }
        catch(Exception e) { }
    }

    public final void darkenLevelImage()
    {
        int imageWidth = levelImage.getWidth();
        int imageHeight = levelImage.getHeight();
        int pixels[] = new int[imageWidth * imageHeight];
        levelImage.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        for(int k = 0; k < pixels.length; k++)
        {
            int r = pixels[k] >>> 16 & 0xff;
            int g = pixels[k] >>> 8 & 0xff;
            int b = pixels[k] & 0xff;
            // Each channel is halved and alpha is dropped. createRGBImage with processAlpha false
            // then makes the result opaque, so 0x80FF40 becomes 0x407F20.
            pixels[k] = ((r /= 2) << 16) + ((g /= 2) << 8) + (b /= 2);
        }

        levelImage = Image.createRGBImage(pixels, imageWidth, imageHeight, false);
    }

    public final Image halveColors(Image image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixels[] = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for(int i = 0; i < pixels.length; i++)
        {
            int alpha = pixels[i] >>> 24 & 0xff;
            int red = pixels[i] >>> 16 & 0xff;
            int green = pixels[i] >>> 8 & 0xff;
            int blue = pixels[i] & 0xff;
            // Unlike darkenLevelImage, this keeps alpha: 0xFFC8640A becomes 0xFF643205.
            pixels[i] = (alpha << 24) + ((red /= 2) << 16) + ((green /= 2) << 8) + (blue /= 2);
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    public final void drawFrame(int frameIndex, int x, int y)
    {
        // With gore turned off, these frame indices are never drawn.
        if(goreDisabled && (frameIndex == 107 || frameIndex == 109 || frameIndex == 110 || frameIndex == 84 || frameIndex == 86 || frameIndex == 88 || frameIndex == 89 || frameIndex == 90 || frameIndex == 91 || frameIndex == 92 || frameIndex == 594 || frameIndex == 330 || frameIndex == 332))
        {
            return;
        }
        short imageIndex = animFrames[frameIndex * 5];
        // Resources whose load failed are marked in [3] and skipped.
        if(imageSlots[(imageIndex * 4) + 3] == 1)
        {
            return;
        }
        Image img;
        if((img = imageCache[imageSlots[(imageIndex * 4) + 1]]) == null)
        {
            return;
        }
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        int drawX = x;
        int drawY = y;
        int drawWidth = animFrames[(frameIndex * 5) + 3];
        int drawHeight = animFrames[(frameIndex * 5) + 4];
        // The frame rectangle at (x, y) is intersected with the current clip, and nothing is drawn
        // if the intersection is empty.
        if(drawX < oldClipX)
        {
            drawWidth -= oldClipX - drawX;
            drawX = oldClipX;
        }
        if(drawY < oldClipY)
        {
            drawHeight -= oldClipY - drawY;
            drawY = oldClipY;
        }
        if(drawWidth + drawX > oldClipWidth + oldClipX)
        {
            drawWidth = (oldClipWidth + oldClipX) - drawX;
        }
        if(drawHeight + drawY > oldClipHeight + oldClipY)
        {
            drawHeight = (oldClipHeight + oldClipY) - drawY;
        }
        if(drawWidth > 0 && drawHeight > 0)
        {
            graphics.setClip(drawX, drawY, drawWidth, drawHeight);
            // The whole image is drawn shifted by the frame's position in it, so the clip shows
            // only that frame. A 16x16 frame at (32,16) drawn at (100,50) places the image at
            // (68,34).
            graphics.drawImage(img, x - animFrames[(frameIndex * 5) + 1], y - animFrames[(frameIndex * 5) + 2], Graphics.LEFT | Graphics.TOP);
            // Restoring the clip keeps later drawing unaffected by this frame's rectangle.
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            return;
        } else
        {
            return;
        }
    }

    public final void drawAnimation(int sequenceId, int frameOffset, int x, int y)
    {
        // The frame count at the sequence start bounds frameOffset, so out-of-range frames draw
        // nothing.
        if(frameOffset >= animSequences[sequenceId >> 1] || frameOffset < 0)
        {
            return;
        }
        int index = (sequenceId >> 1) + 1;
        short framePartCount = animSequences[index + 1];
        for(int i = 0; i < frameOffset; i++)
        {
            // Skips one frame record: its two header shorts plus three shorts per part. Reaching
            // frame 2 skips frames 0 and 1 this way.
            index += 2 + animSequences[index + 1] * 3;
            framePartCount = animSequences[index + 1];
        }

        int i = 0;
        do
        {
            if(i >= framePartCount)
            {
                break;
            }
            int partOffset = i * 3;
            // Each part draws one frame at the animation position plus that part's x and y offset.
            drawFrame(animSequences[index + 2 + partOffset], x + animSequences[index + 2 + partOffset + 1], y + animSequences[index + 2 + partOffset + 2]);
            i++;
        } while(true);
    }

    public final int getFrameWidth(int frameIndex)
    {
        // Returns 0 when frameIndex*5+4 is negative or greater than the table length.
        if((frameIndex * 5) + 4 < 0 || (frameIndex * 5) + 4 > animFrames.length)
        {
            return 0;
        } else
        {
            return animFrames[(frameIndex * 5) + 3];
        }
    }

    public final int getFrameHeight(int frameIndex)
    {
        if((frameIndex * 5) + 4 < 0 || (frameIndex * 5) + 4 > animFrames.length)
        {
            return 0;
        } else
        {
            return animFrames[(frameIndex * 5) + 4];
        }
    }

    public final void drawTileMap(int layer, int offsetX, int offsetY)
    {
        Image mapImage = levelImage;
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        int tileW = mapInfo[1];
        int tileH = mapInfo[2];
        // Only the tiles inside the current clip are drawn
        int startTileX = 0;
        // Covers one tile more than fits across the clip, because the first tile can be partly cut
        // off. The end is capped at the last map column.
        int endTileX = (oldClipWidth / tileW) + 1;
        if(offsetX < oldClipX)
        {
            // For example, a 176-pixel clip at x 0 with offsetX -40 and 16-pixel tiles gives
            // startTileX 2 and endTileX 14. The first tile is then drawn at x -8.
            startTileX = (oldClipX - offsetX) / tileW;
            endTileX += startTileX;
        }
        if(endTileX > mapInfo[3] - 1)
        {
            endTileX = mapInfo[3] - 1;
        }
        int startTileY = 0;
        int endTileY = (oldClipHeight / tileH) + 1;
        if(offsetY < oldClipY)
        {
            startTileY = (oldClipY - offsetY) / tileH;
            endTileY += startTileY;
        }
        if(endTileY > mapInfo[4] - 1)
        {
            endTileY = mapInfo[4] - 1;
        }
        int drawOffsetX = offsetX + startTileX * tileW;
        int drawOffsetY = offsetY + startTileY * tileH;
        for(int tx = startTileX; tx <= endTileX; tx++)
        {
            for(int ty = startTileY; ty <= endTileY; ty++)
            {
                // Tile numbers are taken row by row, with mapInfo[3] tiles per row.
                byte tileIndex = tileMap[ty * mapInfo[3] + tx];
                int screenX = drawOffsetX + (tx - startTileX) * tileW;
                int screenY = drawOffsetY + (ty - startTileY) * tileW;
                int clipX = screenX;
                int clipY = screenY;
                int clipW = tileW;
                int clipH = tileH;
                if(clipX < oldClipX)
                {
                    clipX = oldClipX;
                }
                if(clipY < oldClipY)
                {
                    clipY = oldClipY;
                }
                if(clipW + clipX > oldClipWidth + oldClipX)
                {
                    clipW = (oldClipWidth + oldClipX) - clipX;
                }
                if(clipH + clipY > oldClipHeight + oldClipY)
                {
                    clipH = (oldClipHeight + oldClipY) - clipY;
                }
                // Each tile's clip is its cell cut down to the caller's clip, so the sheet drawn
                // below shows only that one tile.
                graphics.setClip(clipX, clipY, clipW, clipH);
                // The tile sheet is 8 tiles wide
                graphics.drawImage(mapImage, screenX - (tileIndex % 8) * tileW, screenY - (tileIndex / 8) * tileH, Graphics.LEFT | Graphics.TOP);
            }
        }
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public final char[] getTextChars(int id)
    {
        int offset = textOffsets[id * 2 + 0];
        int length = textOffsets[id * 2 + 1];
        // Returns a new copy, so callers may change it without touching textChars.
        char[] result = new char[length];
        System.arraycopy(textChars, offset, result, 0, length);
        return result;
    }

    public static final String getTextString(int id)
    {
        int offset = textOffsets[id * 2 + 0];
        int length = textOffsets[id * 2 + 1];
        return new String(textChars, offset, length);
    }

    public final void drawText(int id, int x, int y, int anchor)
    {
        int offset = textOffsets[id * 2 + 0];
        int length = textOffsets[id * 2 + 1];
        // Draws with the Graphics' current platform font and color, not the bitmap font.
        graphics.drawChars(textChars, offset, length, x, y, anchor);
    }

    public final void drawFontText(int id, int x, int y, int anchor)
    {
        int offset = textOffsets[id * 2 + 0];
        int length = textOffsets[id * 2 + 1];
        font.drawChars(graphics, textChars, offset, length, x, y, anchor);
    }

    public final void drawString(String text, int x, int y, int anchor)
    {
        font.drawString(graphics, text, x, y, anchor);
    }

    public final void drawWrappedString(String text, int maxWidth, int x, int y, int anchor)
    {
        Font f = graphics.getFont();
        int lineHeight = f.getHeight();
        // Line spacing is the height of the current platform font.
        String[] lines = wrapText(text, maxWidth);
        for(int i = 0; i < lines.length; i++)
        {
            graphics.drawString(lines[i], x, y + i * lineHeight, anchor);
        }
    }

    public final void drawTextById(int id, int maxWidth, int x, int y, int anchor)
    {
        drawWrappedString(new String(getTextChars(id)), maxWidth, x, y, anchor);
    }

    public final void drawFontWrapped(String text, int maxWidth, int x, int y, int anchor)
    {
        String[] lines = wrapText(text, maxWidth);
        for(int i = 0; i < lines.length; i++)
        {
            // Bitmap-font lines are a fixed 9 pixels apart.
            font.drawString(graphics, lines[i], x, y + i * 9, anchor);
        }
    }

    public final void drawTextIdWrapped(int id, int maxWidth, int x, int y, int anchor)
    {
        drawFontWrapped(new String(getTextChars(id)), maxWidth, x, y, anchor);
    }

    // Splits text into lines at break characters, assuming 6 pixels per character; '|' forces a line break
    public static final String[] wrapText(String text, int maxWidth)
    {
        char[] chars = text.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            // Undoes the sign extension done by loadTextBundle, so characters above 0xFF00 return
            // to the 0x80 to 0xFF range.
            if(chars[i] > '\uFF00')
            {
                chars[i] = (char)(chars[i] - 0xff00);
            }
        }

        text = new String(chars);
        int pos = 0;
        // Holds up to 200 lines, and the filled part is copied out at the end.
        String[] result = new String[200];
        int resultCount = 0;
        String breakChars = "| ,.!?;:-";
        // The trailing space makes the last word end at a break character. Because of it, the end
        // of the text is tested as pos reaching length - 1.
        String paddedText = (new StringBuffer()).append(text).append(' ').toString();
        do
        {
            String lineBuf = "";
            int widthUsed = 0;
            do
            {
                boolean foundBreak = false;
                // Break characters are tried in the order of breakChars, not by distance. The
                // first one whose next occurrence still fits gives the chunk, which ends just
                // after that character.
                for(int i = 0; i < breakChars.length(); i++)
                {
                    int breakPos;
                    if((breakPos = paddedText.indexOf(breakChars.charAt(i), pos)) == -1)
                    {
                        continue;
                    }
                    if(breakPos < paddedText.length())
                    {
                        breakPos++;
                    }
                    int charWidth = (breakPos - pos) * 6;
                    // With maxWidth 40, "go to it" takes "go " and "to " for 36 pixels. The next
                    // 18-pixel chunk would reach 54, so the line closes as "go to" and "it" starts
                    // the next line.
                    if(widthUsed + charWidth >= maxWidth)
                    {
                        continue;
                    }
                    lineBuf = (new StringBuffer()).append(lineBuf).append(paddedText.substring(pos, breakPos)).toString();
                    widthUsed += charWidth;
                    foundBreak = true;
                    pos = breakPos;
                    break;
                }

                // A line start with no break that fits is cut hard. With maxWidth 30 the loop
                // stops at pos+5, and the decrement leaves four characters, which is 24 pixels.
                if(!foundBreak && widthUsed == 0 && pos < paddedText.length() - 1)
                {
                    int cutPos;
                    for(cutPos = pos + 1; (cutPos - pos) * 6 < maxWidth; cutPos++) { }
                    cutPos--;
                    lineBuf = (new StringBuffer()).append(lineBuf).append(paddedText.substring(pos, cutPos)).toString();
                    pos = cutPos;
                }
                // More chunks are added while a break was taken, text remains and the line has not
                // reached a '|'.
                if(foundBreak && pos != paddedText.length() - 1 && !lineBuf.endsWith("|"))
                {
                    continue;
                }
                String lineText;
                // A line ending in '|' loses that character, so "|" alone gives an empty line.
                if((lineText = lineBuf.trim()).endsWith("|"))
                {
                    if(lineText.length() > 1)
                    {
                        lineText = lineText.substring(0, lineText.length() - 1);
                    } else
                    {
                        lineText = "";
                    }
                }
                result[resultCount++] = lineText;
                break;
            } while(true);
            // The whole padded text is used up, so the collected lines are returned in an array of
            // exactly that size.
            if(pos >= paddedText.length() - 1)
            {
                String r[] = new String[resultCount];
                System.arraycopy(result, 0, r, 0, resultCount);
                return r;
            }
        } while(true);
    }

    public final Graphics getGraphics()
    {
        return graphics;
    }

    public final void stopMusic()
    {
        // A player in any other state than STARTED is left as it is.
        if(activePlayer != null && activePlayer.getState() == Player.STARTED)
        {
            try
            {
                activePlayer.stop();
                // Rewinding means the next start of this player plays from the beginning.
                activePlayer.setMediaTime(0L);
            }
            catch(Exception e) { }
        }
        playing = false;
    }

    public final void playMusic(int track)
    {
        // A request for the track already playing is ignored, so it does not restart.
        if(currentPlayer == track && playing)
        {
            return;
        }
        if(track < 0 || track >= players.length || !soundOn)
        {
            return;
        }
        try
        {
            if(players[track] == null)
            {
                return;
            }
            // A lower priority number wins. With gunshot (priority 7) playing, alert (priority 6)
            // stops it and plays. The reverse request keeps the current track, because
            // currentPlayer stays the same and it is just started again.
            if(playerPriorities[currentPlayer] > playerPriorities[track] || !playing)
            {
                stopMusic();
                currentPlayer = track;
            }
            playing = true;
            players[currentPlayer].realize();
            players[currentPlayer].start();
            activePlayer = players[currentPlayer];
            activePlayer.addPlayerListener(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            playing = false;
        }
    }

    public static final void vibrate()
    {
        if(vibrateOn)
        {
            try
            {
                // Vibrates for 600 ms. If the device throws, vibration is switched off, and
                // saveSettings would store that.
                Display.getDisplay(midlet).vibrate(600);
            }
            catch(Exception e)
            {
                vibrateOn = false;
            }
        }
    }

    public final void playerUpdate(Player source, String type, Object data)
    {
        // "stopped" and "endOfMedia" are the standard player event names. Either one rewinds
        // activePlayer and clears playing, so the next playMusic starts again.
        if(type.equals("stopped") || type.equals("endOfMedia"))
        {
            try
            {
                activePlayer.stop();
                activePlayer.setMediaTime(0L);
            }
            catch(Exception e) { }
            playing = false;
        }
    }

    public final void clearUnlocks()
    {
        // Empties all eight entries and writes them to the record store at once.
        for(int i = 0; i < 8; i++)
        {
            saveSlots[i] = -1;
        }

        saveSettings();
    }

    /**
     * Loader reaches the private image, slot, name, level and tile fields through these static
     * accessors.
     */
    public static final Image[] getImages(GameScreen2 instance)
    {
        return instance.imageCache;
    }

    public static final int[] getImageSlots(GameScreen2 instance)
    {
        return instance.imageSlots;
    }

    public static final String[] getResourceNames(GameScreen2 instance)
    {
        return instance.resourceNames;
    }

    public static final String[] getLevelNames(GameScreen2 instance)
    {
        return instance.levelNames;
    }

    public static final byte[] setTileMap(GameScreen2 instance, byte value[])
    {
        return instance.tileMap = value;
    }

    public static final byte[] getTileMap(GameScreen2 instance)
    {
        return instance.tileMap;
    }

    /**
     * Runs queued loading jobs on its own thread. Each queue entry is an id and a kind: 1 loads an
     * image, 2 a sequence, 3 level data, 4 a darkened image and 5 a darkened sequence. Any other
     * kind is skipped.
     */
    private final class Loader
        implements Runnable
    {

        private int queue[];
        /**
         * head is the next entry to process and count is the number queued. paint shows
         * head*100/count as the progress.
         */
        public int head;
        public int count;
        public boolean loading;
        public boolean cancelled;
        private final GameScreen2 owner;

        public final void loadSequence(int sequenceId)
        {
            int index = sequenceId >> 1;
            int framesLeft = 0;
            for(framesLeft = GameScreen2.animSequences[index]; framesLeft > 0; framesLeft--)
            {
                // Moves index to the frame's part count. The ++index below moves to each part's
                // frame index and the += 2 skips its x and y offsets, so each part adds one image
                // request.
                for(int partsLeft = GameScreen2.animSequences[index += 2]; partsLeft > 0; partsLeft--)
                {
                    loadImage(GameScreen2.animSequences[++index]);
                    index += 2;
                }

            }

        }

        /**
         * Walks the same layout as loadSequence, but loads darkened images.
         */
        public final void loadSequenceHalved(int sequenceId)
        {
            int index = sequenceId >> 1;
            int framesLeft = 0;
            for(framesLeft = GameScreen2.animSequences[index]; framesLeft > 0; framesLeft--)
            {
                for(int partsLeft = GameScreen2.animSequences[index += 2]; partsLeft > 0; partsLeft--)
                {
                    loadHalvedImage(GameScreen2.animSequences[++index]);
                    index += 2;
                }

            }

        }

        private int findFreeSlot()
        {
            for(int i = 0; i < GameScreen2.getImages(owner).length; i++)
            {
                if(GameScreen2.getImages(owner)[i] == null)
                {
                    return i;
                }
            }

            // -1 means all 79 cache slots are full.
            return -1;
        }

        public final void loadImage(int frameNumber)
        {
            int freeSlot;
            // The free-slot check runs first, so when the cache is full even an already loaded
            // image is neither loaded nor counted.
            if((freeSlot = findFreeSlot()) == -1)
            {
                return;
            }
            short imageIndex = GameScreen2.animFrames[frameNumber * 5];
            // An image is read from disk only when its request count is 0. Later requests only
            // raise the count.
            if(GameScreen2.getImageSlots(owner)[imageIndex * 4 + 2] == 0)
            {
                try
                {
                    GameScreen2.getImages(owner)[freeSlot] = Image.createImage((new StringBuffer()).append("/").append(GameScreen2.getResourceNames(owner)[imageIndex]).append(".png").toString());
                    GameScreen2.getImageSlots(owner)[imageIndex * 4 + 1] = freeSlot;
                    GameScreen2.getImageSlots(owner)[imageIndex * 4 + 2]++;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // A failed load sets the mark drawFrame checks, and the count stays 0, so a
                    // later request tries again.
                    GameScreen2.getImageSlots(owner)[imageIndex * 4 + 3] = 1;
                }
                return;
            } else
            {
                GameScreen2.getImageSlots(owner)[imageIndex * 4 + 2]++;
                return;
            }
        }

        public final void loadHalvedImage(int frameNumber)
        {
            int freeSlot;
            if((freeSlot = findFreeSlot()) == -1)
            {
                return;
            }
            short imageIndex = GameScreen2.animFrames[frameNumber * 5];
            if(GameScreen2.getImageSlots(owner)[imageIndex * 4 + 2] == 0)
            {
                try
                {
                    // Halved and unhalved loads share one bookkeeping record. Whichever call loads
                    // a resource first decides whether it is stored darkened.
                    GameScreen2.getImages(owner)[freeSlot] = owner.halveColors(Image.createImage((new StringBuffer()).append("/").append(GameScreen2.getResourceNames(owner)[imageIndex]).append(".png").toString()));
                    GameScreen2.getImageSlots(owner)[imageIndex * 4 + 1] = freeSlot;
                    GameScreen2.getImageSlots(owner)[imageIndex * 4 + 2]++;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    GameScreen2.getImageSlots(owner)[imageIndex * 4 + 3] = 1;
                }
                return;
            } else
            {
                GameScreen2.getImageSlots(owner)[imageIndex * 4 + 2]++;
                return;
            }
        }

        public final void loadLevelData(int levelIndex)
        {
            try
            {
                // Falls back to /morocco.png as the tile sheet when no level image is loaded.
                if(owner.levelImage == null)
                {
                    owner.levelImage = Image.createImage("/morocco.png");
                }
                // Indexes levelNames directly with levelIndex, so the caller passes the array
                // entry, not the level number used by loadLevel.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(GameScreen2.getLevelNames(owner)[levelIndex]).append(".lvl").toString()));
                int i = 0;
                int tableSize = 0;
                int count = in.readUnsignedByte();
                count = in.readUnsignedByte();
                in.skip(1L);
                // Unlike loadLevel, the width and height here are one byte each.
                GameScreen2.mapInfo[3] = in.readUnsignedByte();
                GameScreen2.mapInfo[4] = in.readUnsignedByte();
                GameScreen2.setTileMap(owner, new byte[GameScreen2.mapInfo[3] * GameScreen2.mapInfo[4]]);
                for(i = 0; i < GameScreen2.getTileMap(owner).length; i++)
                {
                    GameScreen2.getTileMap(owner)[i] = (byte)in.readUnsignedByte();
                }


                ((GameScreen)owner.scenes[1]).collisionMap = new byte[GameScreen2.mapInfo[3] * GameScreen2.mapInfo[4]];
                for(i = 0; i < GameScreen2.getTileMap(owner).length; i++)
                {
                    ((GameScreen)owner.scenes[1]).collisionMap[i] = (byte)in.readUnsignedByte();
                }


                if((tableSize = in.readUnsignedByte()) > 0)
                {
                    ((GameScreen)owner.scenes[1]).pathTable = new int[tableSize][];
                    for(i = 0; i < tableSize; i++)
                    {
                        count = in.readUnsignedByte();
                        ((GameScreen)owner.scenes[1]).pathTable[i] = new int[count * 3];
                        for(int k = 0; k < count * 3; k++)
                        {
                            ((GameScreen)owner.scenes[1]).pathTable[i][k] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                        }

                    }

                }
                // Entity records here are 6 bytes and leave [4] at 0. No position table is read
                // after the triggers.
                tableSize = in.readUnsignedByte();
                ((GameScreen)owner.scenes[1]).entityDefs = new int[tableSize * 5];
                for(i = 0; i < tableSize; i++)
                {
                    ((GameScreen)owner.scenes[1]).entityDefs[i * 5 + 0] = in.readUnsignedByte();
                    ((GameScreen)owner.scenes[1]).entityDefs[i * 5 + 3] = in.readUnsignedByte();
                    ((GameScreen)owner.scenes[1]).entityDefs[i * 5 + 1] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    ((GameScreen)owner.scenes[1]).entityDefs[i * 5 + 2] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                }

                tableSize = in.readUnsignedByte();
                ((GameScreen)owner.scenes[1]).triggerTable = new int[tableSize * 6];
                for(i = 0; i < tableSize; i++)
                {
                    ((GameScreen)owner.scenes[1]).triggerTable[i * 6 + 0] = i;
                    ((GameScreen)owner.scenes[1]).triggerTable[i * 6 + 2] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    ((GameScreen)owner.scenes[1]).triggerTable[i * 6 + 1] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    ((GameScreen)owner.scenes[1]).triggerTable[i * 6 + 4] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    ((GameScreen)owner.scenes[1]).triggerTable[i * 6 + 3] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
                    ((GameScreen)owner.scenes[1]).triggerTable[i * 6 + 5] = 0;
                }

                in.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        public final void enqueue(int entryId, int entryKind)
        {
            // The queue holds 600 entries of two ints each. Further entries are dropped silently.
            if(count < queue.length >> 1)
            {
                queue[count << 1] = entryId;
                queue[(count << 1) + 1] = entryKind;
                count++;
            }
        }

        public final void clear()
        {
            loading = false;
            head = 0;
            count = 0;
        }

        public final void start()
        {
            cancelled = false;
            // Each call starts a new thread that works from the current head.
            new Thread(this).start();
        }

        public final void run()
        {
            // Setting loading before the first repaint makes paint switch to the progress screen
            // and run() stop ticking the scene.
            loading = true;
            owner.repaint();
            try
            {
                long lastRepaint = System.currentTimeMillis();
                while(head < count && !cancelled) 
                {
                    if(queue[(head << 1) + 1] == 1)
                    {
                        loadImage(queue[head << 1]);
                    } else
                    if(queue[(head << 1) + 1] == 2)
                    {
                        loadSequence(queue[head << 1]);
                    } else
                    if(queue[(head << 1) + 1] == 3)
                    {
                        loadLevelData(queue[head << 1]);
                    } else
                    if(queue[(head << 1) + 1] == 4)
                    {
                        loadHalvedImage(queue[head << 1]);
                    } else
                    if(queue[(head << 1) + 1] == 5)
                    {
                        loadSequenceHalved(queue[head << 1]);
                    }
                    // Progress is repainted at most every 100 ms.
                    if(System.currentTimeMillis() - lastRepaint > 100L)
                    {
                        owner.repaint();
                        lastRepaint = System.currentTimeMillis();
                    }
                    head++;
                }
                loading = false;
                // Resets head and count to 0, so the next batch fills the queue from the start.
                clear();
                owner.repaint();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // After an exception, head and count stay as they are, so the next start continues
                // with the entry after the one that failed.
                loading = false;
            }
        }

        public Loader()
        {
            owner = GameScreen2.this;
            queue = new int[1200];
            head = 0;
            count = 0;
            loading = false;
            cancelled = false;
        }
    }

}
