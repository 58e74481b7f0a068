/*
 * Runs one mission for two player-controlled troops. It owns a pool of 100 units, the byte tile
 * map in collisionMap, and per-level tables of mission rows, script steps and effect sprite rows.
 * An int state selects what paint draws, what onTick updates and how onKeys reacts. startLevel
 * picks a level's tables, loads the level, builds the mini-map image and calls setupStage, which
 * spawns or keeps units from entityDefs by each entry's stage mask; refresh restarts the current
 * stage after a retry. During play, onTick moves cursor and camera, updates active units, tests
 * the trigger rectangles under both troops and advances the stage. onKeys turns key masks into
 * cursor speeds, menu moves and orders, and changeState performs each transition and prepares soft
 * keys, script position, camera and the final rating.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one mission. It holds the units, the tile map and the mission rows, executes unit commands
 * and switches between screen states. Unit positions are 8.8 fixed point, so shifting right by 8
 * gives pixels. It turns key input into state changes, menu selections and unit orders.
 * The units live in a fixed pool of 100, beside several int lookup tables. enter() and finish()
 * are synchronized on this instance, so one cannot run while the other holds the lock.
 */
public final class GameScreen extends GameWorld {

	/** Random number generator */
    public Random random;
	/**
	 * Set by pause(). onTick returns at once while it is true, and paint draws the text-56 bubble
	 * over whatever state is showing. The next onKeys call clears it, so a key press resumes
	 * before that call handles its keys.
	 */
	private boolean paused=false;
    /**
     * All active units. Slots playerIndex and partnerIndex must hold TroopUnit instances, because
     * the HUD and marker code casts them. Other slots may be null, so loops over units must skip
     * empty entries.
     */
    public Unit[] units;
    /**
     * Scratch list that drawSprites refills and sorts each time it runs. Slot 0 always holds unit
     * 0, and only the first count entries written by that call mean anything; the rest keep stale
     * indices from earlier frames.
     */
    public int[] drawOrder;
	/** Index of the player's troop unit in the units array */
    public int playerIndex=0;
	/** Index of the allied/partner unit in the units array */
    public int partnerIndex=1;
    /**
     * Index of the unit to escort: the first kind-32 unit of the level, or the unit given the
     * escort order. A negative escortIndex means no target unit is required when completing the
     * checkpoint.
     */
    public int escortIndex=-1;
    /**
     * Screen state number that paint, onTick and onKeys branch on. Besides the named constants,
     * literals are used: 2 draws drawPauseMenu, 4 the order bar of drawCursorView, 5 drawBriefing,
     * 6 drawLoadout, 7 the results panel, 8 drawRetryPrompt, 11 and 12 stage captions, 13
     * drawMissionBanner, 14, 15 and 23 share drawScriptScene with 9, 16 drawOptionsMenu, 17 the
     * hint panel, 19 a confirmation, 20 drawCampaignEnd, 22 drawMapWithNotice and 24 the help
     * text.
     */
    private int state;
    /**
     * Camera top-left corner in 8.8 fixed-point map units. Drawing converts it with >> 8 and adds
     * 22 vertically for the top HUD band, so a unit at map pixel y 100 with cameraY 0 is drawn at
     * screen y 122.
     */
    public int cameraX;
    public int cameraY;
    public int timer;
    /**
     * When true, the next drawScene or drawCursorView repaints the whole tile map instead of only
     * the boxes behind sprites and cursor, then clears it. updateCamera sets it on every call, and
     * onTick sets it while the letterbox animates or a shot line is shown.
     */
    public boolean needsRedraw;
    public int phase;
    public int previousState;
    /**
     * Two groups of nine: entries 0-8 serve the top panel and 9-17 the bottom, three values per
     * option. The option index picks the triple, so playerWeapon 1 reads {3, 800, 10}.
     */
    public int[] weaponStats=new int[] {1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10};
    /**
     * Cursor sprite. updateCamera advances it and chooses its sequence, drawScene and
     * drawCursorView paint it at cursorX and cursorY, and its minX..maxX and minY..maxY bounds
     * become the clip box repainted on the next partial redraw. onKeys also reads its sequence to
     * refuse the soft-key 8 order.
     */
    private Sprite animator=new Sprite();
    /**
     * Portrait sprite drawn in the left column of the scripted dialog. changeState and onTick play
     * column 6 of the current script step on it, and onTick advances it only in STATE_SCENE.
     */
    private Sprite portrait=new Sprite();
    /**
     * Priority of the message shown; showMessage refuses a message with a larger value while one
     * is showing. Starts at 10000, but enter() overwrites it with 1024 once the resource list has
     * been processed.
     */
    public int messagePriority=10000;
    /**
     * Sprites animated during a scripted scene. Java leaves these ten slots null. The constructor
     * fills every one, so code running after construction can index 0..9 without null checks.
     */
    private Sprite[] effectSprites=new Sprite[10];
    /**
     * Sprite movement velocity deltas, two values per effect sprite, x then y. Each is multiplied
     * by stateTime and shifted right by 8.
     */
    private int[] spriteVelocity;
    /**
     * Effect rows of level 7 in the same eight-int layout as level0Effects, most with equal start
     * and end points and so zero velocity. The row 15466,208,752,412,752,2000 moves:
     * spriteVelocity x is (412 - 208) * 256 / 2000 = 26, so after 1000 ms drawScriptScene places
     * it at 208 + (26 * 1000 >> 8) = 309.
     */
    private int [] level7Effects=new int[] {
    19216,618,564, 618,564,2000,0,1,
    19216,584,530, 584,530,2000,0,2,
    19216,618,530, 618,530,2000,0,2,
    19216,650,530, 650,530,2000,0,2,
    19216,528,300, 528,300,2000,0,3,
    19216,674,190, 674,190,2000,0,4,
     
    19216,638,664, 638,664,2000,1,1,
    19216,732,768, 732,768,2000,1,2,
    19216,704,916, 704,916,2000,1,3,
    19216,690,654, 690,654,2000,1,4,
    19216,594,608, 594,608,2000,1,5,
    
    19216,492,970, 492,970,2000,2,1,
    19216,358,880, 358,880,2000,3,1,
    19216,276,912, 276,912,2000,3,2,
    19216,148,880, 148,880,2000,3,3,
    14784,208,752, 208,752,2000,4,1,
    15466,208,752, 412,752,2000,4,2,
    15596,384,720, 384,592,2000,4,3,
    33508,432,640, 432,640,2000,4,3,
    33508,336,624, 336,624,2000,4,3,
    20482,384,704, 384,704,2000,4,3,
    19216,384,624, 382,624,2000,4,1,};
	/**
	 * Read as three ten-int steps. Step 0 targets map point (0, 208), waits for confirm with text
	 * 154 and hides the troops (column 8 is -1). Step 1 pans to (306, 208) over 3000 ms and starts
	 * 2 effect sprites. Step 2 holds 1500 ms plus a confirm and draws all sprites, because columns
	 * 8 and 9 are 1.
	 */
	private int [] level2Script=new int[]{
	0,0,208,0,-1,
	154,354, 0,-1,-1,0,306, 208,3000,0,154,354,2, -1,-1,0,306, 208,1500, -1,154,354,0,1,1
	};
	/**
	 * One script: id 0 runs steps 0 to 2 of level2Script, returns to state 1 (running) when it
	 * ends, and takes its effect sprites from row 0 of level2Effects.
	 */
	private int[] level2ScriptIndex=new int[]{0,0,3,1,0};
	/**
	 * Row 0 flies sequence 34592 from x -34 to x 306 in 3000 ms. Its velocity is 340 * 256 / 3000
	 * = 29 after truncation, so at 3000 ms it stands at -34 + (29 * 3000 >> 8) = 305, one pixel
	 * short of the end point.
	 */
	private int[] level2Effects=new int[]{
	34592,-34,200,  306,  200,3000,0,2,
	25402,-40,168,  300,  168,3000,0,2,
	34592,-50,244,  270,  244,3000,0,2,
	5740,-77, 212,  243,  212,3000,0,2
	};
	/**
	 * Same three-step shape as level2Script, but the camera pans to map point (112, 208) and the
	 * portrait text is 157.
	 */
	private int[] level6Script=new int[]{
	0,0,208,0,-1,
	157,354, 0,-1,-1,0,112, 208,3000,0,157,354,2, -1,-1,0,112, 208,1500, -1,157,354,0,1,1
	};
	/**
	 * Three scripts. Script 0 runs steps 0 to 2 and returns to running. Scripts 1 and 2 start at
	 * step 0 with length -1, so in onTick the test scriptStep + 1 >= scriptLength holds after
	 * their first step and the scene closes at once.
	 */
	private int[] level6ScriptIndex=new int[]{0,0,3,1,0,1,0, -1,1,0,2,0,-1,1,0};
	/**
	 * Two rows that travel from x -34 and x -40 to 112 and 106 in 3000 ms; the first gets velocity
	 * 146 * 256 / 3000 = 12.
	 */
	private int[] level6Effects=new int[]{
	34592,-34,192,  112,  192,3000,0,2,
	25510,-40,160,  106,  160,3000,0,2
	};
	/**
	 * Script index of the level, 5 ints per script: script id, first step in scriptSteps (scriptStart),
	 * step count (scriptLength), state entered when the script ends (scriptEndState), first row in
	 * effectRows (effectRow).
	 */
	private int[] scriptIndex;
    /**
     * Effect sprite rows of the level. Entries start at effectRow, one per effect sprite. Slots 1
     * and 2 hold the start position in map pixels.
     */
	private int[] effectRows;


	/**
	 * Raised by raiseAlarm only when the previous alarm had run out (alarmTime at or below 0),
	 * reset by startLevel, shown on the results screen and worth -10 rating points each.
	 */
	public int alarmCount;
	/**
	 * healthPercent is computed on entering state 7 from both troops' hitCount, each at most 120:
	 * counts of 120 and 60 give 180 * 100 / 240 = 75. In the rating, silentTakedowns add 6 each,
	 * and kills that are neither silent nor one-shot cost 1 each.
	 */
	public int killCount;public int healthPercent;public int silentTakedowns;
	/**
	 * restartCount rises on every refresh and costs 20 rating points each. itemsUsed rises for
	 * commands 120, 220, 230, 240, 250 and 260 and is worth 5 each. playTime adds the ms of every
	 * running-state tick and is shown through formatTime.
	 */
	public int oneShotKills;public int restartCount;public int itemsUsed;public int rating;public int playTime;
	/**
	 * Raised together with alarmCount, but startLevel does not reset it, so it keeps counting
	 * across missions played on this screen.
	 */
	public int alarmTotal;
	/**
	 * Bitmask of the HUD panels to redraw; 127 sets all seven low bits and redraws all of them.
	 * It starts positive, so every part is redrawn on the first pass that checks it. pause()
	 * writes 127 back, so every bit is set again after a pause.
	 */
	public byte dirtyFlags=127;
    /**
     * Tile map, one byte per map tile in row-major order, read as collisionMap[tx + ty * width]. A
     * tile is set to 4 when it gets blown open.
     */
	public byte[] collisionMap;
	/** Index of the played level, used for the stored ratings */
	public int missionIndex;public int stageCount;
	/** Index of the current mission row */
	public int stage;
	/**
	 * Grenade count. startLevel gives 5 in levels above 1 and 0 otherwise, setupStage refills it
	 * to 5 from stage 2 of level 1 on, throws in onKeys need it above zero, commands 240 and 260
	 * add one up to 5, and drawCursorView prints it beside icon 846.
	 */
	public int grenadesLeft;
	/** Partner leash in px, read by TroopUnit; 0 leaves the leash off. */
	public int rangeLimit;
	/** When true the partner joins every fight, read by TroopUnit. */
	public boolean assistMode;
	/**
	 * Shots available while aiming. startLevel and refresh set 16, controlPlayer spends one per
	 * shot, command 230 returns one up to 16, and drawScene prints it beside the aiming icon.
	 */
	public int shotsLeft;
	/**
	 * True once this stage's goal trigger (column 1 of its mission row) is completed, or from
	 * setupStage when that column is negative. With objectiveDone it makes onTick advance the
	 * stage.
	 */
	public boolean checkpointReached;
	/** Set once the mission objective count is reached */
	public boolean objectiveDone;
	/**
	 * noTimeLimit is true when column 4 of the stage row is negative; it hides the timer box and
	 * stops the countdown. stageCleared is raised by commands 200, 210, 220 and 160 and advances
	 * the stage in onTick without the goal trigger.
	 */
	public boolean noTimeLimit;public boolean stageCleared;
	/**
	 * timeLeft is the stage countdown in ms from column 5: row 1 of level7Rows has 45000, shown as
	 * 00:45. The start points are 8.8 positions from positionTable, and the respawn points copy
	 * them whenever playerStartX is positive, for refresh to place the troops after a retry.
	 */
	public int timeLeft;public int playerStartX;public int playerStartY;public int partnerStartX;public int partnerStartY;public int playerRespawnX;public int playerRespawnY;public int partnerRespawnX;public int partnerRespawnY;
    /**
     * Mission rows, nine ints per stage, read at stage * 9 + k: level id, goal trigger, objective
     * type, objective count, ... Slot 2 (the objective type) picks the icon frame, and a negative
     * value hides the objective counter box. Slot 3 is the number shown after the slash. Column 8 always holds
     * one of 1, 2, 4 or 8; refresh() reads it at stage*9+8. The tables below use the same rows of
     * nine ints, with the row number in column 0. The array starts empty, so it must be replaced
     * before the first draw and before triggerCheckpoint reads it.
     */
    public int[] missionRows=new int[0];public int[] level0Rows=new int []{
	0,1,-1,-1,-1,-1,-1,-1,4,
	1,-1,1,1,-1,-1,-1,-1,1,
	2,3,-1,-1,-1,-1,-1,-1,8,
	3,6,-1,-1,-1,-1,-1,-1,2,
	4,99,-1,-1,-1,-1,-1,-1,2,
	5,99,-1,-1,-1,-1,-1,-1,4
	};public int[] level1Rows=new int[]{
	0,2,-1,-1,-1,-1,-1,-1,2,
	1,99,-1,-1,-1,-1,-1,-1,1,
	2,4,-1,-1,-1,-1,-1,-1,2,
	3,99,-1,-1,-1,-1,-1,-1,8,
	4,99,-1,-1,-1,-1,-1,-1,2
	};public int[] level3Rows=new int []{
	0,1,-1,-1,-1,-1,-1,-1,2,
	1,4,-1,-1,-1,-1,-1,-1,4,
	2,0,-1,-1,-1,-1,-1,-1,1,
	3,6,-1,-1,-1,-1,-1,-1,4,
	4,7,-1,-1,-1,-1,-1,-1,8
	};public int[] level4Rows=new int []{
	0,2,-1,-1,-1,-1,-1,-1,2,
	1,3,-1,-1,-1,-1,-1,-1,1,
	2,-1,0,4,-1,-1,-1,-1,8,
	3,4,-1,-1,-1,-1,-1,-1,2,
	4,-1,0,4,-1,-1,-1,-1,1,
	5,5,-1,-1,-1,-1,-1,-1,8
	};public int[] level5Rows=new int []{
	0,0,-1,-1,-1,-1,-1,-1,8,
	1,1,-1,-1,-1,-1,-1,-1,1,
	2,2,-1,-1,-1,-1,-1,-1,1,
	3,3,-1,-1,-1,-1,-1,-1,2,
	4,99,-1,-1,-1,-1,-1,-1,8,
	5,4,-1,-1,-1,-1,-1,-1,2
	};public int[] level7Rows=new int []{
	0,0,-1,-1,-1,-1,-1,-1,4,
	1,-1,4,3,0,45000,-1,-1,4,
	2,1,-1,-1,-1,-1,-1,-1,8,
	3,-1,4,3,0,45000,-1,-1,8,
	4,2,-1,-1,-1,-1,-1,-1,2,
	5,99,-1,-1,-1,-1,-1,-1,1
	};public int[] level2Rows=new int[]{
	0,1,-1,-1,-1,-1,-1,-1,2
	};public int[] level6Rows=new int []{
	0,1,-1,-1,-1,-1,-1,-1,2,
	-1,3,-1,-1,-1,-1,-1,-1,2,
	-1,5,-1,-1,-1,-1,-1,-1,2
	};
	/**
	 * Six ints per trigger rectangle: result id, x1, y1, x2, y2 in map pixels, and a done flag.
	 * startLevel clears every flag, and triggerCheckpoint or the partner check in onTick sets it
	 * to 1, after which findTriggerAt skips that row.
	 */
	public int[] triggerTable;
    // Five values per spawn: kind, x, y, link or path, stage mask
	public int[] entityDefs;public int[][] pathTable;
    // Eight values per stage
	public int[] positionTable;public int hintTextId;public int[] hintTable=new int []{
	0,0,233,0,0,2,234,0,0,4,235, 0,0,5,236,0,0,7,237,0,0,8,246, 0,1,0,238,0,1,1,239,0,1,3,240, 0,2,0,0,2,2,2,0,2,3,2,242, 0,3,3,241,0,3,8,243,0,4,0,244, 0,4,1,245,0,6,0,0,2,6,2,0, 2,6,4,0,2
	};public int effectCount;
	/**
	 * effects holds up to 20 markers as x, y, type triples written by addParticle; drawScene draws
	 * types 5 and 24 and then empties the list. The shotLine fields are screen pixels stored by
	 * setShotLine and drawn while shotLineTime is positive.
	 */
	public int[] effects;public int citadelHp;public int shotLineX1;public int shotLineY1;
    public int shotLineX2;public int shotLineY2;

    /**
     * Height of the play area between the top and bottom HUD bars: the screen height less a 22 px
     * band at the top and 26 px at the bottom, so a 208-pixel screen leaves 160. setupStage uses
     * it for the vertical scroll range.
     */
  public static final int viewHeight = GameScreen2.screenHeight - 22 - 26;
  // Scroll offset and scroll limit of the text panel
  private int helpScroll;
  /**
   * Set to 100 each time state 24 is entered, which also puts helpScroll back to 0.
   */
  private int helpScrollMax;
	/** Reset whenever a scripted or splash state is entered */
  private int stateTime;
    // Cursor position in 8.8 fixed point (>> 8 gives pixels)
  private int cursorX;
  private int cursorY;
  /**
   * Screen box covered last frame by the cursor, or the 64-pixel box round the aim point. The next
   * partial redraw repaints the tile map inside it after clamping it to the play band between y 22
   * and screenHeight - 26.
   */
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  /**
   * Ms the alarm still runs. raiseAlarm sets 8000, and the running state counts it down and clears
   * alarmOn when it reaches 0. drawOverlay blinks the title with alarmTime % 1000.
   */
  public int alarmTime;
  public int alarmX;
  /**
   * Height of the black bars in 8.8 fixed point. While positive, onTick adds letterboxSpeed per ms
   * and resets it to 0 once it falls to 0 or passes screenHeight << 8 (except in state 23). Code
   * starts the animation by writing 1, because a value of 0 is never advanced.
   */
  public int letterboxHeight = 0;
  /**
   * Aiming mode: the map is covered with blankImage except a window round the aim point, the
   * cursor is offset by aimOffsetX/Y, and controlPlayer fires shots instead of giving orders.
   * onKeys toggles it with the 0x800 mask or pause menu row 2.
   */
  public boolean aiming;
  /**
   * Troop that receives the order chosen in state 4 and gets the marker in states 4 and 18.
   * controlPlayer sets it to the player, and soft-key command 8 sets it to the partner.
   */
  public int activeIndex;

  /**
   * Time in ms of the player's last gauge flash. drawScene stamps it when resetLeftFlash is set,
   * fills the play band for the first 50 ms after it, and drawGauge blinks the gauge for 500 ms
   * after it.
   */
  private long leftFlashStart = 0;
    /** Mini-map image, four pixels per map tile. */
  private Image background;
    /**
     * Objectives completed in this stage, shown against column 3 of the stage row. handleCommand
     * raises it only when column 2 (objective type) is 0, 2 or 4 for the matching commands, and
     * setupStage and startLevel reset it.
     */
    public int objectiveProgress;
    /**
     * Camera bounds in 8.8 from positionTable. Min values are the stage's left and top, max values
     * its right and bottom less the view size; a right edge of 480 on a 176-pixel screen gives
     * cameraMaxX (304 << 8) = 77824.
     */
    public int cameraMinX;
    public int cameraMinY;
    public int cameraSpeedX;
    public int cameraSpeedY;
    /**
     * Map size in pixels (tile size times tile count from mapInfo), set by startLevel.
     * scrollCamera and the scene camera keep the camera within mapWidth - screenWidth and
     * mapHeight - viewHeight.
     */
    public int mapWidth;
    public int mapHeight;
    public int cameraMaxX;
    public int cameraMaxY;
    /**
     * True while alarmTime is positive. raiseAlarm starts music 6 only when it finds this false,
     * so repeated alarms do not restart it.
     */
    public boolean alarmOn;
    public int alarmY;
    /**
     * Only 0 to 2 draw a label and picture. The mark loops also index weaponStats with this value,
     * so it has to stay within 0..2.
     */
    public int playerWeapon;
    /**
     * Partner's option 0..2, indexing the bottom group of weaponStats at offset 9. changeState
     * sets both options to 1 each time the loadout (state 6) is entered.
     */
    public int partnerWeapon;
    /**
     * Choice inside the order bar of state 4, cycled by onKeys from 0 to lastOrderOption and
     * wrapping; its meaning depends on actionMode.
     */
    public int orderOption;
    public int actionTimer;
	/** Current level identifier */
    private int scriptId;
    /**
     * Script played after the last stage: 6 for levels 0 and 7, 5 for level 1. Levels 2 to 6 leave
     * it at -1, so finishing them goes straight to state 22.
     */
    private int endScriptId;
	/** Mission/script data array */
    private int[] scriptSteps;
    /**
     * Seven scripts of five ints. Script 1 starts at step 7, runs 3 steps, ends in state 1 and
     * takes effect rows from 2. Script 6, the endScriptId of level 0, runs steps 27 and 28 and
     * ends in state 22.
     */
    private int[] level0ScriptIndex = {
            0, 0, 7, 1, 0, 1, 7, 3, 1, 2, 2, 10, 4, 1, 3, 3, 14, 4, 1, 4, 4, 18, 6, 1, 7, 5, 24, 3, 1, 10,
            6, 27, 2, 22, 11,
    };
    /**
     * Six scripts over the 22 steps of level1Script. Script 4 runs steps 13 to 19, and script 5,
     * the level's endScriptId, runs steps 20 and 21 and ends in state 22.
     */
    private int[] level1ScriptIndex = {
            0, 0, 4, 1, 0, 1, 4, 3, 1, 2, 2, 7, 3, 1, 3, 3, 10, 3, 1, 4, 4, 13, 7, 1, 5, 5, 20, 2, 22, 13,
    };
    /**
     * Five scripts over the 27 steps of level3Script, all returning to state 1. Script 2 runs
     * steps 12 to 18 with effect rows from 3.
     */
    private int[] level3ScriptIndex = {
            0, 0, 6, 1, 0, 1, 6, 6, 1, 1, 2, 12, 7, 1, 3, 3, 19, 3, 1, 8, 4, 22, 5, 1, 9,
    };
    /**
     * Six scripts over the 28 steps of level4Script, all returning to state 1. Script 5 runs steps
     * 25 to 27 with effect row 12.
     */
    private int[] level4ScriptIndex = {
            0, 0, 4, 1, 0, 1, 4, 4, 1, 2, 2, 8, 8, 1, 3, 3, 16, 3, 1, 7, 4, 19, 6, 1, 8, 5, 25, 3, 1, 12,
    };
    /**
     * Six scripts over the 30 steps of level5Script, all returning to state 1. Script i takes
     * effect row i.
     */
    private int[] level5ScriptIndex = {
            0, 0, 7, 1, 0, 1, 7, 7, 1, 1, 2, 14, 4, 1, 2, 3, 18, 3, 1, 3, 4, 21, 3, 1, 4, 5, 24, 6, 1, 5,
    };
    /**
     * Seven scripts over the 37 steps of level7Script. Script 6, the level's endScriptId, runs
     * steps 33 to 36 and ends in state 22; script 5 has effect row -1.
     */
    private int[] level7ScriptIndex = {
            0, 0, 6, 1, 0, 1, 6, 7, 1, 6, 2, 13, 3, 1, 11, 3, 16, 6, 1, 12, 4, 22, 6, 1, 15, 5, 28, 5, 1,
            -1, 6, 33, 4, 22, 22,
    };
    public int eventIndex;
    /**
     * What the cursor points at, chosen by updateCamera: 1 open ground, 2 a target from
     * findTargetAtCursor, 3 to 8 interactive units grouped by state, and 9 units in state 47 or 48
     * or a tile with bit 32. drawCursorView labels the bar from it and onKeys carries out the
     * order it selects.
     */
    public int actionMode;
    /**
     * Highest orderOption for the current actionMode: 3 for ground, 1 for targets and state-9
     * units, 0 otherwise. drawCursorView draws the cycling arrows only when it is positive.
     */
    public int lastOrderOption;

    /**
     * First step row of the running script in scriptSteps. changeState copies it, with
     * scriptLength and scriptEndState, from the scriptIndex row whose id equals scriptId.
     */
    private int scriptStart;
    private int dialogSlide; // Slide-in position of the dialog (8.8 fixed point)
    /**
     * First row in effectRows of the effect sprites now playing. onTick moves it past the previous
     * batch before a later step starts new sprites.
     */
    private int effectRow;
    /**
     * Number of effect sprites playing, at most the ten in effectSprites, or -1 when the current
     * step has none.
     */
    private int spriteCount;
    public boolean topPanelSelected; // When true the upper panel is highlighted
    /**
     * Current step counted from scriptStart; changeState resets it to 0 on entering states 14 and
     * 9.
     */
    private int scriptStep;
    /**
     * Mini-map scroll in 8.8. Entering STATE_MAP sets it so the player's marker sits 60 px from
     * the left and 65 px from the top of the viewport; onTick then moves it by horizontalStep and
     * verticalStep and clamps it to the image.
     */
    public int previewX;
    public int previewY;
    /**
     * Mini-map viewport in pixels, fixed at 160 by 137 by buildMapImage whatever the map size.
     */
    public int mapViewWidth;
    public int mapViewHeight;
    public int auxValue;
    /**
     * Ms the cursor stays hidden after placeOrderMarker sets 200; onTick counts it down and stops
     * at 0.
     */
    public int cursorHideTime;
    /**
     * Aim wobble added to the cursor while aiming, in 8.8. updateCamera drifts it and turns it
     * back past ±1536, and each shot subtracts 4096 from aimOffsetY as a 16-pixel kick.
     * findUnitAtCursor and findTargetAtCursor zero both when not aiming.
     */
    public int aimOffsetX;
    public int aimOffsetY;

    /** Set to restart the flash of the player's health gauge. */
    public boolean resetLeftFlash = false;
    /** Set to restart the flash of the partner's health gauge. */
    public boolean resetRightFlash = false;
    /**
     * Partner counterpart of leftFlashStart; drawScene stamps it and drawGauge times the partner's
     * blink from it.
     */
    private long rightFlashStart = 0L;
    /**
     * Text drawn centred in the bottom label strip by drawOverlay while messageTime is positive.
     */
    private String currentLabel;
    /**
     * Label lifetime in ms. showMessage sets 5000, the running state counts it down and requests a
     * strip repaint when it runs out, and changeState sets -1 except when leaving state 4 or
     * entering state 12.
     */
    private int messageTime;
    /**
     * Ms the shot line stays drawn; setShotLine sets 100 and the running state counts it down.
     */
    public int shotLineTime;
   /**
    * While positive, onKeys ignores held keys; onTick counts it down, possibly below 0.
    * changeState sets 300 (1000 for state 17), menu presses 200 and cursor orders 300.
    */
   private int keyCooldown;
   /**
    * Mini-map scroll speed in 8.8 per ms, ±10 while a direction is held in STATE_MAP, so the view
    * moves 10 px every 256 ms.
    */
   public int horizontalStep;
   public int verticalStep;
   /**
    * Cursor speed in 8.8 per ms. onKeys sets ±24 when a direction is first held, and updateCamera
    * adds 8 per call up to ±72, so the cursor speeds up from about 0.09 to 0.28 px per ms.
    */
   private int cursorSpeedX;
   private int cursorSpeedY;
   public int counter;
   /**
    * Change of letterboxHeight per ms in 8.8: 70 grows the bars, -70 shrinks them, 30 grows them
    * slowly after the last stage's script, and 0 holds them.
    */
   public int letterboxSpeed = 0;
   /**
    * Highlighted pause-menu row 0..6, wrapping at both ends; row 2 is skipped while the player is
    * docked or in action 13.
    */
   private int pauseMenuIndex;
   /**
    * Highlighted options row 0..2, toggling sound, vibration and subtitles in that order.
    */
   private int settingsIndex;
   private int scriptLength;
   /**
    * State entered when the script's last step has ended and the dialog has slid out in state 15,
    * taken from column 3 of the scriptIndex row.
    */
   private int scriptEndState;
   /**
    * Camera speed in 8.8 per ms used by scrollCamera, set by computeScrollTarget, updateCamera and
    * the script steps.
    */
   private int scrollSpeedX;
   private int scrollSpeedY;
   /**
    * Point the camera travels to; scrollCamera snaps to it once the camera moves past it.
    */
   private int cameraTargetX;
   private int cameraTargetY;
   /**
    * Confirm flag for script steps whose wait column is negative: onKeys sets it in STATE_SCENE
    * and onTick clears it when the step ends.
    */
   private boolean messageShown = false;
    /**
     * Per-ms drift of aimOffsetX and aimOffsetY, kept within ±5 by updateCamera and zeroed
     * whenever aiming starts.
     */
    public int aimDriftX;
    public int aimDriftY;

    /**
     * State from the start of enter() through loading and after finish(); no state branch of paint
     * matches it.
     */
    private static final int STATE_INACTIVE = 0;
    /**
     * Normal play: onTick scrolls, updates units, checks triggers, timer and stage end, and onKeys
     * steers the cursor.
     */
    private static final int STATE_RUNNING = 1;
    /**
     * Mini-map view, drawn by drawMinimap and scrolled in onTick.
     */
    private static final int STATE_MAP = 3;
    /**
     * Scripted scene: onTick steps through scriptSteps and drawScriptScene shows the dialog and
     * effect sprites.
     */
    private static final int STATE_SCENE = 9;
    /**
     * Cursor sequence for places where a move or target is refused. onKeys refuses the soft-key 8
     * order while the animator shows it, comparing with sequence << 1 because the sprite keeps
     * half the id.
     */
    private static final int SEQUENCE_BLOCKED = 1092;
    /**
     * Action behind the state-19 confirmation: 0 restarts the level from stage 0, 1 leaves to
     * scene 0.
     */
    private int confirmResult = -1;
    public int highlightIndex;
    public int tickCount;
    public int originX;
    public int originY;
    public int pointerX;
    public int pointerY;
	/**
	 * Script steps of the missions, 10 ints per step: [0] script id (unread), [1] -1 keeps the
	 * camera on the first step and follows the player on later ones, [2] 0, [3] 0 keeps the pan
	 * speed, [4] hold in ms (-1 waits for confirm while a dialogue text is shown), [5] text id or
	 * -1, [6] portrait sequence, [7] 0 effect sprites, [8] and [9] 0. The texts of each mission
	 * are spread in order over its steps.
	 */
	private int[] level0Script=new int[]{
	0,-1,0,0,-1, 76,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 77,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 78,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 79,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 80,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 81,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 82,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 83,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 84,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,-1, 85,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	6,-1,0,0,-1, 86,354,0,0,0,
	6,-1,0,0,1000, -1,354,0,0,0,
	};
	/**
	 * Level 1 steps in the same ten-int layout. Script 4, steps 13 to 19, shows texts 96, 97 and
	 * 98, each waiting for confirm, between 1000 ms holds.
	 */
	private int[] level1Script=new int[]{
	0,-1,0,0,-1, 89,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 90,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 91,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 92,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 93,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 94,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 95,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 96,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 97,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 98,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,-1, 99,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	};
	/**
	 * Level 3 steps. Script 2, steps 12 to 18, shows texts 107 and 108 between 1000 ms holds.
	 */
	private int[] level3Script=new int[]{
	0,-1,0,0,-1, 102,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 103,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 104,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 105,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 106,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 107,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 108,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 109,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 110,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 111,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	};
	/**
	 * Level 4 steps. Script 2, steps 8 to 15, shows texts 117, 118 and 119.
	 */
	private int[] level4Script=new int[]{
	0,-1,0,0,-1, 114,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 115,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 116,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 117,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 118,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 119,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 120,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 121,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 122,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 123,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,-1, 124,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	};
	/**
	 * Level 5 steps. Script 0, steps 0 to 6, shows texts 127 and 128, each followed by 1000 ms
	 * holds.
	 */
	private int[] level5Script=new int[]{
	0,-1,0,0,-1, 127,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 128,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 129,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 130,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 131,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 132,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 133,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,-1, 134,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	};
	/**
	 * Level 7 steps. Script 1, steps 6 to 12, shows texts 140 and 141.
	 */
	private int[] level7Script=new int[]{
	0,-1,0,0,-1, 137,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 138,354,0,0,0,
	0,-1,0,0,1000, -1,354,0,0,0,
	0,-1,0,0,-1, 139,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 140,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,-1, 141,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	1,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 142,354,0,0,0,
	2,-1,0,0,1000, -1,354,0,0,0,
	2,-1,0,0,-1, 143,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 144,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	3,-1,0,0,-1, 145,354,0,0,0,
	3,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 146,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,-1, 147,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	4,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,-1, 148,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,-1, 149,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	5,-1,0,0,1000, -1,354,0,0,0,
	6,-1,0,0,-1, 150,354,0,0,0,
	6,-1,0,0,1000, -1,354,0,0,0,
	6,-1,0,0,-1, 151,354,0,0,0,
	6,-1,0,0,1000, -1,354,0,0,0,
	};
	/**
	 * Effect sprite rows of the missions, 8 ints per row: looping sequence, start x, y, end x, y,
	 * travel ms, script id, row. No script step starts effect sprites, so these only fill the row
	 * offsets of the layouts.
	 */
	private int[] level0Effects=new int[]{
	17196,0,0, 0,0,1000,0,1,
	17196,0,0, 0,0,1000,0,2,
	17196,0,0, 0,0,1000,1,1,
	17196,0,0, 0,0,1000,2,1,
	17196,0,0, 0,0,1000,3,1,
	17196,0,0, 0,0,1000,3,2,
	17196,0,0, 0,0,1000,3,3,
	17196,0,0, 0,0,1000,4,1,
	17196,0,0, 0,0,1000,4,2,
	17196,0,0, 0,0,1000,4,3,
	17196,0,0, 0,0,1000,5,1,
	17196,0,0, 0,0,1000,6,1,
	};
	/**
	 * Fourteen rows, all with start and end at 0; a sprite started from one would get velocity (0
	 * - 0) * 256 / 1000 = 0 and stay at map point (0, 0).
	 */
	private int[] level1Effects=new int[]{
	17196,0,0, 0,0,1000,0,1,
	17196,0,0, 0,0,1000,0,2,
	17196,0,0, 0,0,1000,1,1,
	17196,0,0, 0,0,1000,2,1,
	17196,0,0, 0,0,1000,3,1,
	17196,0,0, 0,0,1000,4,1,
	17196,0,0, 0,0,1000,4,2,
	17196,0,0, 0,0,1000,4,3,
	17196,0,0, 0,0,1000,4,4,
	17196,0,0, 0,0,1000,4,5,
	17196,0,0, 0,0,1000,4,6,
	17196,0,0, 0,0,1000,4,7,
	17196,0,0, 0,0,1000,4,8,
	17196,0,0, 0,0,1000,5,1,
	};
	/**
	 * Rows are ordered so the effect offsets of level3ScriptIndex land on each script's first row:
	 * script 2 starts at row 3, the first row tagged 2, and script 4 at row 9.
	 */
	private int[] level3Effects=new int[]{
	17196,0,0, 0,0,1000,0,1,
	17196,0,0, 0,0,1000,1,1,
	17196,0,0, 0,0,1000,1,2,
	17196,0,0, 0,0,1000,2,1,
	17196,0,0, 0,0,1000,2,2,
	17196,0,0, 0,0,1000,2,3,
	17196,0,0, 0,0,1000,2,4,
	17196,0,0, 0,0,1000,2,5,
	17196,0,0, 0,0,1000,3,1,
	17196,0,0, 0,0,1000,4,1,
	};
	/**
	 * Matches level4ScriptIndex: script 3 starts at row 7 and script 5 at row 12, the first rows
	 * tagged 3 and 5.
	 */
	private int[] level4Effects=new int[]{
	17196,0,0, 0,0,1000,0,1,
	17196,0,0, 0,0,1000,0,2,
	17196,0,0, 0,0,1000,1,1,
	17196,0,0, 0,0,1000,2,1,
	17196,0,0, 0,0,1000,2,2,
	17196,0,0, 0,0,1000,2,3,
	17196,0,0, 0,0,1000,2,4,
	17196,0,0, 0,0,1000,3,1,
	17196,0,0, 0,0,1000,4,1,
	17196,0,0, 0,0,1000,4,2,
	17196,0,0, 0,0,1000,4,3,
	17196,0,0, 0,0,1000,4,4,
	17196,0,0, 0,0,1000,5,1,
	};
	/**
	 * One row per script; row i is tagged script i, matching the effect offsets 0..5 of
	 * level5ScriptIndex.
	 */
	private int[] level5Effects=new int[]{
	17196,0,0, 0,0,1000,0,1,
	17196,0,0, 0,0,1000,1,1,
	17196,0,0, 0,0,1000,2,1,
	17196,0,0, 0,0,1000,3,1,
	17196,0,0, 0,0,1000,4,1,
	17196,0,0, 0,0,1000,5,1,
	};

    /**
     * Creates every effect sprite and all 100 unit slots before anything is drawn, so paint,
     * setupStage and the loops can dereference any slot. addSprite later replaces slots with
     * subclass objects, and random serves aim wobble, music choice and random frames.
     */
    public GameScreen(GameScreen2 screen) {
        super(screen);
        random = new Random();
        for (int i = 0; i < 10; i++) {
            effectSprites[i] = new Sprite();
        }
        spriteVelocity = new int[20];
        // The pool size is fixed at 36+64 = 100. findSpawnedUnit() and refresh() walk every slot,
        // and drawOrder gets the same length so a unit index is valid in both arrays.
        units = new Unit[36+64];
        for (int i = 0; i < (36+64); i++) {
            units[i] = new Unit(this);
        }
        drawOrder = new int[36+64];
        // 60 ints hold 20 markers of three ints, the cap addParticle enforces.
        effects = new int[60];
    }


    // ===== Lifecycle =====

    public final synchronized void enter() {
        // Cleared before the resource calls begin, so state reads STATE_INACTIVE for the whole load.
        state = STATE_INACTIVE;
        // Ids go to resources.queueSequence one by one in the listed order. 354, 25402 and 28364 each appear
        // twice, so it runs twice for them.
        this.resources.queueSequence(354);
        // The ids are requested in this fixed order on every enter(); the sequences used by
        // drawing and addSprite, such as 17172 and 20262, are among them.
        this.resources.queueSequence(25402);
        this.resources.queueSequence(25420);
        this.resources.queueSequence(25438);
        this.resources.queueSequence(25456);
        this.resources.queueSequence(25474);
        this.resources.queueSequence(25492);
        this.resources.queueSequence(25510);
        this.resources.queueSequence(25528);
        this.resources.queueSequence(25402);
        this.resources.queueSequence(25546);
        this.resources.queueSequence(25616);
        this.resources.queueSequence(25686);
        this.resources.queueSequence(25756);
        this.resources.queueSequence(25826);
        this.resources.queueSequence(25896);
        this.resources.queueSequence(25966);
        this.resources.queueSequence(26036);
        this.resources.queueSequence(23274);
        this.resources.queueSequence(23410);
        this.resources.queueSequence(23546);
        this.resources.queueSequence(23682);
        this.resources.queueSequence(23818);
        this.resources.queueSequence(23954);
        this.resources.queueSequence(24090);
        this.resources.queueSequence(24226);
        this.resources.queueSequence(26250);
        this.resources.queueSequence(26380);
        this.resources.queueSequence(26510);
        this.resources.queueSequence(26640);
        this.resources.queueSequence(26770);
        this.resources.queueSequence(26900);
        this.resources.queueSequence(27030);
        this.resources.queueSequence(27160);
        this.resources.queueSequence(24362);
        this.resources.queueSequence(24492);
        this.resources.queueSequence(24622);
        this.resources.queueSequence(24752);
        this.resources.queueSequence(24882);
        this.resources.queueSequence(25012);
        this.resources.queueSequence(25142);
        this.resources.queueSequence(25272);
        this.resources.queueSequence(31346);
        this.resources.queueSequence(28364);
        this.resources.queueSequence(28382);
        this.resources.queueSequence(28400);
        this.resources.queueSequence(28418);
        this.resources.queueSequence(28436);
        this.resources.queueSequence(28454);
        this.resources.queueSequence(28472);
        this.resources.queueSequence(28490);
        this.resources.queueSequence(28364);
        this.resources.queueSequence(28508);
        this.resources.queueSequence(28578);
        this.resources.queueSequence(28648);
        this.resources.queueSequence(28718);
        this.resources.queueSequence(28788);
        this.resources.queueSequence(28858);
        this.resources.queueSequence(28928);
        this.resources.queueSequence(28998);
        this.resources.queueSequence(29212);
        this.resources.queueSequence(29342);
        this.resources.queueSequence(29472);
        this.resources.queueSequence(29602);
        this.resources.queueSequence(29732);
        this.resources.queueSequence(29862);
        this.resources.queueSequence(29992);
        this.resources.queueSequence(30122);
        this.resources.queueSequence(27324);
        this.resources.queueSequence(27454);
        this.resources.queueSequence(27584);
        this.resources.queueSequence(27714);
        this.resources.queueSequence(27844);
        this.resources.queueSequence(27974);
        this.resources.queueSequence(28104);
        this.resources.queueSequence(28234);
        this.resources.queueSequence(4922);
        this.resources.queueSequence(4940);
        this.resources.queueSequence(4958);
        this.resources.queueSequence(4976);
        this.resources.queueSequence(4994);
        this.resources.queueSequence(5012);
        this.resources.queueSequence(5030);
        this.resources.queueSequence(4904);
        this.resources.queueSequence(5118);
        this.resources.queueSequence(5188);
        this.resources.queueSequence(5258);
        this.resources.queueSequence(5328);
        this.resources.queueSequence(5398);
        this.resources.queueSequence(5468);
        this.resources.queueSequence(5538);
        this.resources.queueSequence(5048);
        this.resources.queueSequence(6136);
        this.resources.queueSequence(6266);
        this.resources.queueSequence(6396);
        this.resources.queueSequence(6526);
        this.resources.queueSequence(6656);
        this.resources.queueSequence(6786);
        this.resources.queueSequence(6916);
        this.resources.queueSequence(7046);
        this.resources.queueSequence(3864);
        this.resources.queueSequence(3994);
        this.resources.queueSequence(4124);
        this.resources.queueSequence(4254);
        this.resources.queueSequence(4384);
        this.resources.queueSequence(4514);
        this.resources.queueSequence(4644);
        this.resources.queueSequence(4774);
        this.resources.queueSequence(2428);
        this.resources.queueSequence(2790);
        this.resources.queueSequence(3152);
        this.resources.queueSequence(3486);
        this.resources.queueSequence(8234);
        this.resources.queueSequence(8252);
        this.resources.queueSequence(8270);
        this.resources.queueSequence(8288);
        this.resources.queueSequence(8306);
        this.resources.queueSequence(8324);
        this.resources.queueSequence(8342);
        this.resources.queueSequence(8216);
        this.resources.queueSequence(8430);
        this.resources.queueSequence(8500);
        this.resources.queueSequence(8570);
        this.resources.queueSequence(8640);
        this.resources.queueSequence(8710);
        this.resources.queueSequence(8780);
        this.resources.queueSequence(8850);
        this.resources.queueSequence(8360);
        this.resources.queueSequence(9448);
        this.resources.queueSequence(9578);
        this.resources.queueSequence(9708);
        this.resources.queueSequence(9838);
        this.resources.queueSequence(9968);
        this.resources.queueSequence(10098);
        this.resources.queueSequence(10228);
        this.resources.queueSequence(10358);
        this.resources.queueSequence(7176);
        this.resources.queueSequence(7306);
        this.resources.queueSequence(7436);
        this.resources.queueSequence(7566);
        this.resources.queueSequence(7696);
        this.resources.queueSequence(7826);
        this.resources.queueSequence(7956);
        this.resources.queueSequence(8086);
        this.resources.queueSequence(11546);
        this.resources.queueSequence(11564);
        this.resources.queueSequence(11582);
        this.resources.queueSequence(11600);
        this.resources.queueSequence(11618);
        this.resources.queueSequence(11636);
        this.resources.queueSequence(11654);
        this.resources.queueSequence(11528);
        this.resources.queueSequence(11792);
        this.resources.queueSequence(11912);
        this.resources.queueSequence(12032);
        this.resources.queueSequence(12152);
        this.resources.queueSequence(12272);
        this.resources.queueSequence(12392);
        this.resources.queueSequence(12512);
        this.resources.queueSequence(11672);
        this.resources.queueSequence(12632);
        this.resources.queueSequence(12762);
        this.resources.queueSequence(12892);
        this.resources.queueSequence(13022);
        this.resources.queueSequence(13152);
        this.resources.queueSequence(13282);
        this.resources.queueSequence(13412);
        this.resources.queueSequence(13542);
        this.resources.queueSequence(10488);
        this.resources.queueSequence(10618);
        this.resources.queueSequence(10748);
        this.resources.queueSequence(10878);
        this.resources.queueSequence(11008);
        this.resources.queueSequence(11138);
        this.resources.queueSequence(11268);
        this.resources.queueSequence(11398);
        this.resources.queueSequence(14730);
        this.resources.queueSequence(14748);
        this.resources.queueSequence(14766);
        this.resources.queueSequence(14784);
        this.resources.queueSequence(14802);
        this.resources.queueSequence(14820);
        this.resources.queueSequence(14838);
        this.resources.queueSequence(14712);
        this.resources.queueSequence(14930);
        this.resources.queueSequence(15004);
        this.resources.queueSequence(15078);
        this.resources.queueSequence(15152);
        this.resources.queueSequence(15226);
        this.resources.queueSequence(15300);
        this.resources.queueSequence(15374);
        this.resources.queueSequence(14856);
        this.resources.queueSequence(15466);
        this.resources.queueSequence(15596);
        this.resources.queueSequence(15726);
        this.resources.queueSequence(15856);
        this.resources.queueSequence(15986);
        this.resources.queueSequence(16116);
        this.resources.queueSequence(16246);
        this.resources.queueSequence(16376);
        this.resources.queueSequence(13672);
        this.resources.queueSequence(13802);
        this.resources.queueSequence(13932);
        this.resources.queueSequence(14062);
        this.resources.queueSequence(14192);
        this.resources.queueSequence(14322);
        this.resources.queueSequence(14452);
        this.resources.queueSequence(14582);
        this.resources.queueSequence(17346);
        this.resources.queueSequence(17526);
        this.resources.queueSequence(17682);
        this.resources.queueSequence(17860);
        this.resources.queueSequence(17990);
        this.resources.queueSequence(18120);
        this.resources.queueSequence(18250);
        this.resources.queueSequence(18428);
        this.resources.queueSequence(18606);
        this.resources.queueSequence(18784);
        this.resources.queueSequence(34834);
        this.resources.queueSequence(34920);
        this.resources.queueSequence(35738);
        this.resources.queueSequence(35844);
        this.resources.queueSequence(36126);
        this.resources.queueSequence(35210);
        this.resources.queueSequence(35240);
        this.resources.queueSequence(36220);
        this.resources.queueSequence(32186);
        this.resources.queueSequence(32316);
        this.resources.queueSequence(32706);
        this.resources.queueSequence(33096);
        this.resources.queueSequence(16756);
        // 1070, 1104, 1126, 1182 and 1248 are among the cursor sequences updateCamera chooses
        // between.
        this.resources.queueSequence(1070);
        this.resources.queueSequence(SEQUENCE_BLOCKED);
        this.resources.queueSequence(1104);
        this.resources.queueSequence(1126);
        this.resources.queueSequence(1270);
        this.resources.queueSequence(986);
        this.resources.queueSequence(1182);
        this.resources.queueSequence(1248);
        // 786 to 918 include icons that drawCursorView places in the hint bar.
        this.resources.queueSequence(786);
        this.resources.queueSequence(798);
        this.resources.queueSequence(834);
        this.resources.queueSequence(846);
        this.resources.queueSequence(858);
        this.resources.queueSequence(870);
        this.resources.queueSequence(882);
        this.resources.queueSequence(822);
        this.resources.queueSequence(906);
        this.resources.queueSequence(918);
        // 16920 to 17288 include the HUD pieces drawn by drawOverlay, drawCursorView,
        // drawBottomBar and the results screen.
        this.resources.queueSequence(16990);
        this.resources.queueSequence(17002);
        this.resources.queueSequence(16920);
        this.resources.queueSequence(17078);
        this.resources.queueSequence(17090);
        this.resources.queueSequence(17102);
        this.resources.queueSequence(17266);
        this.resources.queueSequence(17288);
        this.resources.queueSequence(17208);
        this.resources.queueSequence(17226);
        this.resources.queueSequence(17172);
        this.resources.queueSequence(17244);
        this.resources.queueSequence(17196);
        this.resources.queueSequence(30264);
        this.resources.queueSequence(16850);
        // 354 is requested a second time here; column 6 of every level script step uses it as the
        // portrait sequence.
        this.resources.queueSequence(354);
        this.resources.queueSequence(33758);
        this.resources.queueSequence(21970);
        this.resources.queueSequence(19312);
        this.resources.queueSequence(21408);
        this.resources.queueSequence(20262);
        this.resources.queueSequence(20424);
        this.resources.queueSequence(16530);
        this.resources.queueSequence(20722);
        this.resources.queueSequence(19446);
        this.resources.queueSequence(19478);
        this.resources.queueSequence(19402);
        this.resources.queueSequence(21270);
        this.resources.queueSequence(21622);
        this.resources.queueSequence(22332);
        this.resources.queueSequence(20286);
        this.resources.queueSequence(21512);
        this.resources.queueSequence(21420);
        this.resources.queueSequence(18962);
        // 19216 is the sequence of most level7Effects rows.
        this.resources.queueSequence(19216);
        this.resources.queueSequence(19162);
        this.resources.queueSequence(33226);
        this.resources.queueSequence(22);
        this.resources.queueSequence(56);
        this.resources.queueSequence(90);
        this.resources.queueSequence(124);
        this.resources.queueSequence(158);
        this.resources.queueSequence(192);
        this.resources.queueSequence(226);
        this.resources.queueSequence(260);
        this.resources.queueSequence(2050);
        this.resources.queueSequence(21018);
        this.resources.queueSequence(22356);
        this.resources.queueSequence(22822);
        this.resources.queueSequence(326);
        this.resources.queueSequence(36262);
        this.resources.queueSequence(36244);
        this.resources.queueSequence(20976);
        this.resources.queueSequence(33734);
        this.resources.queueSequence(20238);
        // queueSequence(0) and startLoading() come last, after every id above has been passed.
        this.resources.queueSequence(20250);this.resources.queueSequence(0);this.resources.startLoading();
        messagePriority=1024;
    }

    
    // ===== State management =====

    public final void pause() {
        // While set, onTick does nothing until the next onKeys call clears it.
        paused = true;
        // Only the running state drops into the pause menu; other states keep their screen and
        // gain the pause bubble.
        if(state==STATE_RUNNING)changeState(2);
        needsRedraw=true;
        dirtyFlags=127;
    }

    public final synchronized void finish() {
        // Holds the same lock as enter(), so this release can never interleave with the load
        // list.
        this.resources.unloadImages();
        // The level is released after the images, and state returns to STATE_INACTIVE only after
        // both calls.
        this.resources.unloadLevel();
        // Reset to 0 after release, the same value enter() starts from.
        state=STATE_INACTIVE;
    }

    
    // ===== Helpers =====

    public final int findSpawnedUnit(int spawnIndex) {
        // Linear scan over all 100 units that returns the first match. refresh() sets every unit's
        // spawnIndex to -1, so a spawnIndex of -1 matches slot 0 until something assigns real
        // values.
        for(int i=0;i<units.length;i++){
            if(units[i].spawnIndex==spawnIndex){
                return i;
            }
        }
        // -1 means no unit in the pool carries that entityDefs entry, which setupStage takes as
        // the cue to spawn it.
        return -1;
    }
    
    // ===== Level flow =====

    public final void refresh() {
        // Every unit is cleared before setupStage(), so nothing from the previous stage stays
        // attached.
        for (int i=0;i<units.length;i++) {
            units[i].spawnIndex=-1;
            units[i].state=0;
        }
        // Modes 2 and 6 always restart from stage 0. Other modes keep the current stage, which
        // then picks the row of missionRows read below.
        if (missionIndex==2||missionIndex==6)stage=0;
        // Cleared before setupStage, so the first kind-32 unit that setupStage spawns becomes the
        // escort target again.
        escortIndex=-1;
        setupStage();
        // These positions are written after setupStage(), so they override anything it placed.
        // Both slots must hold TroopUnit objects by this point, or the casts below throw
        // ClassCastException, because the constructor fills the pool with plain Unit objects.
        units[playerIndex].posX=playerRespawnX;
        units[playerIndex].posY=playerRespawnY;
        units[partnerIndex].posX=partnerRespawnX;
        units[partnerIndex].posY=partnerRespawnY;
        // Positions are fixed point; >>8 gives the pixels that tileIndex turns into a tile
        ((TroopUnit)units[playerIndex]).onRoad=collisionMap[tileIndex(playerStartX>>8,playerStartY>>8)]==4;
        ((TroopUnit)units[partnerIndex]).onRoad=collisionMap[tileIndex(partnerStartX>>8,partnerStartY>>8)]==4;
        // Both units get the same step value from column 8 of the current stage's row. Example:
        // stage 2 reads missionRows[26]. missionRows starts with length 0, so it must be replaced
        // before refresh() runs, or that read throws ArrayIndexOutOfBoundsException.
        units[playerIndex].action=2;
        units[partnerIndex].action=2;
        units[playerIndex].setFacing(missionRows[stage*9+8]);
        units[partnerIndex].setFacing(missionRows[stage*9+8]);
        // Only modes above 1 preset grenadesLeft. In modes 0 and 1 it keeps its previous value.
        if (missionIndex>1) grenadesLeft=5;
        shotsLeft=16;
        // Counted on every retry; startLevel zeroes it, and each one costs 20 rating points on the
        // results screen.
        restartCount++;
        // State 13 replays the mission banner and the stage's intro script before play resumes.
        changeState(13);
    }


  /**
   * Draws one frame for the current state. When fullRedraw is true, the states that support it draw
   * the map and the scene first, and the bottom bar is drawn after the state's own drawing. The
   * pause bubble is always drawn last, so it sits on top of everything.
   */
  public final void paint(GameScreen2 screen, boolean fullRedraw) {
    Graphics graphics = screen.graphics;

    // Each branch draws one state; branches that call drawBottomBar themselves still get another
    // from the fullRedraw step at the end.
    if (state == 5) {
        drawBriefing(graphics, screen);
    } else if (state == 21) {
        // State 21 is a text page: title text 46 and body text 47 wrapped inside a 162-pixel frame
        // with a 6-pixel cut corner at top right and bottom left.
        int menuX = (GameScreen2.screenWidth >> 1) - 81;
        int menuY = 30;
        int menuW = 162;
        int cutSize = 6;

        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        // Sequence 17172 at the top centre is the common header of the menu pages (states 5, 6, 7,
        // 21 and the mini-map).
        screen.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);

        graphics.setColor(0x2B4913);
        graphics.drawLine(menuX, menuY, menuX + menuW - cutSize, menuY);
        graphics.drawLine(menuX + menuW - cutSize, menuY, menuX + menuW, menuY + cutSize);
        graphics.drawLine(menuX + menuW, menuY + cutSize, menuX + menuW, 41);

        graphics.drawLine(menuX, 41, menuX, menuY);
        graphics.drawLine(menuX, 41, menuX, 187);
        graphics.drawLine(menuX, 187, menuX + cutSize, 193);
        graphics.drawLine(menuX + cutSize, 193, menuX + menuW, 193);
        graphics.drawLine(menuX + menuW, 193, menuX + menuW, 41);

        screen.drawFontText(46, 62, 7, Graphics.LEFT | Graphics.TOP);
        screen.drawTextIdWrapped(47, menuW - 6, menuX + 3 + 2, 21+26, Graphics.LEFT | Graphics.TOP);
        drawBottomBar(graphics, screen);
    } else if (state == 6) {
        drawLoadout(graphics, screen);
    } else if (state == 13) {
        drawMissionBanner(graphics, screen, fullRedraw);
    } else if (state == 19) {
        // With fullRedraw the map, sprites or aiming cover, and HUD are drawn again under the
        // prompt; otherwise only the prompt panel is painted over the previous frame.
        if (fullRedraw) {
            // Draw the battle scene
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // Scroll the tile map with the camera
            int scrollTX = -(this.cameraX >> 8);
            int scrollTY = 22 - (this.cameraY >> 8);

            screen.drawTileMap(0, scrollTX, scrollTY); 

            if (aiming) {
                // Cover the play area with the blank tile image
                // Using <= adds one extra column and row to cover partial tiles. Example: width
                // 176 gives 176/32 = 5, so 6 columns span 192 px. A view height of 160 gives 6
                // rows.
                for (int ax = 0; ax <= GameScreen2.screenWidth/32; ax++) {
                    for (int ay = 0; ay <= viewHeight/32; ay++) {
                        graphics.drawImage(GameScreen2.blankImage, ax * 32, 22 + ay * 32, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                drawSprites(graphics, screen);
            }
            // Draw UI on top of the scene
            drawOverlay(graphics, screen);
        }
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Draw the confirmation prompt
        int bubbleW = 100;
        int bubbleH = 27;
        int bubbleX = (GameScreen2.screenWidth - bubbleW) >> 1;
        int bubbleY = (GameScreen2.screenHeight >> 1) - (bubbleH >> 1);
        // Text 43 is the question; soft-key commands 5 and 6 answer it in onKeys.
        drawPanel(screen, bubbleX, bubbleY, bubbleW, bubbleH, GameScreen2.getTextString(43));
    } else if (state == 22) {
        drawMapWithNotice(graphics, screen);
    } else if (state == 7) {
        // Result panel layout
        int panelX = (GameScreen2.screenWidth >> 1) - 81;
        // Results frame 162 px wide with a title bar ending at y 37 and rows every 12 px from y
        // 55.
        int panelY = 18 + 8;
        int panelWidth = 162;
        int cutCornerX = 6;
        int rightX = GameScreen2.screenWidth - panelX * 2;

        // Draw background
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        screen.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);

        // Draw border
        graphics.setColor(0x2B4913);
        graphics.drawLine(panelX, panelY, panelX + panelWidth - cutCornerX, panelY);
        graphics.drawLine(panelX + panelWidth - cutCornerX, panelY, panelX + panelWidth, panelY + cutCornerX);
        graphics.drawLine(panelX + panelWidth, panelY + cutCornerX, panelX + panelWidth, 190);
        graphics.drawLine(panelX + panelWidth, 37, panelX, 37);
        graphics.drawLine(panelX, panelY, panelX, 184);
        graphics.drawLine(panelX, 184, panelX + cutCornerX, 190);
        graphics.drawLine(panelX + cutCornerX, 190, panelX + panelWidth, 190);

        screen.drawFontText(54, 48, 7, Graphics.LEFT | Graphics.TOP);

        // Draw stats
        int labelX = panelX + 10;

        screen.drawFontText(57, 62, 26, Graphics.LEFT | Graphics.TOP);
        
        screen.drawFontText(58, labelX, 55, Graphics.LEFT | Graphics.TOP);
        // After the last stage, stage equals stageCount, so a completed level 0 shows 6/6.
        String t = "";
        t += stage;
        t += "/";
        t += stageCount;
        // Anchored at its right, so the number ends at this x.
        screen.drawString(t, rightX - 10, 55, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(59, labelX, 67, Graphics.LEFT | Graphics.TOP);
        t = String.valueOf(alarmCount);
        screen.drawString(t, rightX - 10, 67, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(60, labelX, 79, Graphics.LEFT | Graphics.TOP);
        t = String.valueOf(killCount);
        screen.drawString(t, rightX - 10, 79, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(61, labelX, 91, Graphics.LEFT | Graphics.TOP);
        t = String.valueOf(healthPercent);
        screen.drawString(t, rightX - 10, 91, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(62, labelX, 103, Graphics.LEFT | Graphics.TOP);
        t = String.valueOf(itemsUsed);
        screen.drawString(t, rightX - 10, 103, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(63, labelX, 115, Graphics.LEFT | Graphics.TOP);
        t = String.valueOf(silentTakedowns);
        screen.drawString(t, rightX - 10, 115, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(64, labelX, 127, Graphics.LEFT | Graphics.TOP);
        t = String.valueOf(oneShotKills);
        screen.drawString(t, rightX - 10, 127, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(65, labelX, 139, Graphics.LEFT | Graphics.TOP);
        t = String.valueOf(restartCount);
        screen.drawString(t, rightX - 10, 139, Graphics.RIGHT | Graphics.TOP);

        screen.drawFontText(66, labelX, 151, Graphics.LEFT | Graphics.TOP);
        // playTime in ms becomes MM:SS, e.g. 125000 gives 02:05.
        t = formatTime(playTime);
        screen.drawString(t, rightX - 10, 151, Graphics.RIGHT | Graphics.TOP);
        // Thresholds go down in steps of 10. Below 50, text 71 is still chosen when stage has
        // reached stageCount.
        if (rating >= 90) {
          screen.drawFontText(67, rightX - 10, 163, Graphics.RIGHT | Graphics.TOP);
        } else if (rating >= 80) {
          screen.drawFontText(68, rightX - 10, 163, Graphics.RIGHT | Graphics.TOP);
        } else if (rating >= 70) {
          screen.drawFontText(69, rightX - 10, 163, Graphics.RIGHT | Graphics.TOP);
        } else if (rating >= 60) {
          screen.drawFontText(70, rightX - 10, 163, Graphics.RIGHT | Graphics.TOP);
        } else if (rating >= 50 || stage >= stageCount) {
          screen.drawFontText(71, rightX - 10, 163, Graphics.RIGHT | Graphics.TOP);
        } else {
          screen.drawFontText(72, rightX - 10, 163, Graphics.RIGHT | Graphics.TOP);
        }
        screen.drawFontText(73, labelX, 175, Graphics.LEFT | Graphics.TOP);
        // Draw the rating marks; frame 1 marks an earned one
        for (int i = 0; i < 5; i++) {
          int type = 0;
          if (rating >= 90) {
            type = 1;
          } else if (rating >= 80 && i < 4) {
            type = 1;
          } else if (rating >= 70 && i < 3) {
            type = 1;
          } else if (rating >= 60 && i < 2) {
            type = 1;
          } else if (rating >= 50 && i < 1) {
            type = 1;
          } else {
            type = 0;
          }
          screen.drawAnimation(17244, type, 67 + i * 18, 175);
        }
        drawBottomBar(graphics, screen);
    } else if (state == 11) {
        // Draw the caption with the stage number
        graphics.setColor(0xFF000000);
        // Caption text 58 followed by the stage number; onTick starts the stage's script scene
        // after 1000 ms.
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        screen.drawString(
            new StringBuffer().append(GameScreen2.getTextString(58)).append(" ").append(stage).toString(),
            GameScreen2.screenWidth >> 1,
            GameScreen2.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
    } else if (state == 12) {
        // Each stage has 9 ints in missionRows, starting at (stage-1)*9. So stage must be at least
        // 1, and missionRows must hold stage*9 entries; otherwise this throws. A negative value in
        // slot 2 skips the whole counter box.
        if (missionRows[(stage-1)*9 + 2] >= 0) {
          if (missionRows[(stage-1)*9 + 3] >= 10) {
            // Wider box for two-digit counts
            graphics.setColor(0xFF000000);
            graphics.fillRect(1, 24, 30*2, 11);
            graphics.setColor(0x2B4913);
            graphics.drawRect(1, 24, 30*2, 11);
          } else {
            graphics.setColor(0xFF000000);
            graphics.fillRect(1, 24, 22*2, 11);
            graphics.setColor(0x2B4913);
            graphics.drawRect(1, 24, 22*2, 11);
          }
  
          // Icon for the stage type
          if (missionRows[(stage-1)*9 + 2] == 0) {
            screen.drawAnimation(17014, 2, 7+4, 28+3);
          } else if (missionRows[(stage-1)*9 + 2] == 1 || missionRows[(stage-1)*9 + 2] == 3) {
            screen.drawAnimation(17014, 3, 7+4, 28+3);
          } else if (missionRows[(stage-1)*9 + 2] == 4) {
            screen.drawAnimation(17014, 4, 7+4, 28+3);
          }
          screen.drawString(
              "" + missionRows[(stage-1)*9 + 3] + "/"
              + missionRows[(stage-1)*9 + 3], 20, 24+3, Graphics.LEFT | Graphics.TOP);        
        }
        // Draw the objective-complete notice
        int bubbleW = 160;
        int bubbleH = 27;
        int bubbleX = (GameScreen2.screenWidth - bubbleW) >> 1;
        int bubbleY = (GameScreen2.screenHeight >> 1) - (bubbleH >> 1);
        drawPanel(screen, bubbleX, bubbleY, bubbleW, bubbleH, GameScreen2.getTextString(55));
        // changeState sets dirtyFlags to 127, so the HUD is drawn on the first frame of the state
        // and later only when flags are raised again.
        if (dirtyFlags > 0) {
            drawOverlay(graphics, screen);
        }
    } else if (state == 8) {
        drawRetryPrompt(graphics, screen, fullRedraw);
    } else if (state == 20) {
        drawCampaignEnd(graphics, screen, fullRedraw);
    } else if (state == 2) {
        drawPauseMenu(graphics, screen, fullRedraw);
    } else if (state == 24) {
        // Help screen: the game view is redrawn only on fullRedraw, while the scrolling text panel
        // is drawn every frame.
        if (fullRedraw) {
            // Draw the battle scene
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // Scroll the tile map with the camera
            int scrollTX = -(this.cameraX >> 8);
            int scrollTY = 22 - (this.cameraY >> 8);

            screen.drawTileMap(0, scrollTX, scrollTY); 
            if (aiming) {
                // Cover the play area with the blank tile image
                for (int ax = 0; ax <= GameScreen2.screenWidth/32; ax++) {
                    for (int ay = 0; ay <= viewHeight/32; ay++) {
                        graphics.drawImage(GameScreen2.blankImage, ax * 32, 22 + ay * 32, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                drawSprites(graphics, screen);
            }
            // Draw UI on top of the scene
            drawOverlay(graphics, screen);

        }
        // Scrollable text panel
        int panelW = GameScreen2.screenWidth - 10;
        int panelX = (GameScreen2.screenWidth >> 1) - (panelW >> 1);
        int panelH = viewHeight - 24;
        int panelY = 21 + 4;
        int cut = 6;

        // Window background
        graphics.setColor(0x142904);
        graphics.fillRect(panelX, panelY, panelW - cut, 15);
        for (int y1 = 0; y1 < cut; y1++) {
            graphics.fillRect(panelX + panelW - (cut - y1), panelY + 1 + y1, 1, 15 - y1);
        }
        graphics.setColor(0x112203);
        for (int y1 = 0; y1 < cut; y1++) {
            graphics.fillRect(panelX + y1, panelY + 15, 1, panelH - cut + y1);
        }
        graphics.fillRect(panelX + cut, panelY + 15, panelW - cut, panelH);

        // Title
        graphics.setColor(0x22660A);
        graphics.drawLine(panelX, panelY, panelX + panelW - cut, panelY);
        graphics.drawLine(panelX + panelW - cut, panelY, panelX + panelW, panelY + cut);
        graphics.drawLine(panelX + panelW, panelY + cut, panelX + panelW, panelY + panelH + 15);
        graphics.drawLine(panelX + panelW, panelY + 14, panelX, panelY + 14);

        // Bottom
        graphics.drawLine(panelX + panelW, panelY + panelH + 15, panelX + cut, panelY + panelH + 15);
        graphics.drawLine(panelX + cut, panelY + panelH + 15, panelX, panelY + panelH + 9);
        graphics.drawLine(panelX, panelY + panelH + 9, panelX, panelY);

        screen.drawFontText(14, GameScreen2.screenWidth >> 1, panelY + 4, Graphics.HCENTER | Graphics.TOP);

        // Scroll arrows
        if (helpScroll > 0) {
            screen.drawAnimation(16978, 0, GameScreen2.screenWidth >> 1, 47);
        }
        if (helpScroll < helpScrollMax) {
            screen.drawAnimation(16942, 0, GameScreen2.screenWidth >> 1, 43+panelH-12);
        }
        // The body clip starts at y 53, so text 18 moved up by helpScroll disappears under the
        // title bar.
        graphics.setClip(panelX, 53, panelW, panelH - 22);

        screen.drawTextIdWrapped(18, panelW - 6,
            GameScreen2.screenWidth >> 1,
            52+1 - (helpScroll), Graphics.HCENTER | Graphics.TOP);
    // Mini-map view
    } else if (state == STATE_MAP) {
        drawMinimap(graphics, screen, fullRedraw);
    }else if (state == 18) {
        // State 18 redraws the whole map each frame: marker on the active unit, sprites, cursor,
        // HUD and text 44 in the bottom strip.
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    // Draw background
        int scrollTX = -(this.cameraX >> 8);
        int scrollTY = 22 - (this.cameraY >> 8);

        screen.drawTileMap(0, scrollTX, scrollTY); 

        if (activeIndex == playerIndex) {
            // (stateTime >> 8) % 2 switches between frames 0 and 1 each time stateTime
            // passes a multiple of 256. The animation used depends on whether the active unit is
            // the player.
            screen.drawAnimation(16850, (stateTime >> 8)%2, (units[activeIndex].posX >> 8) - (this.cameraX >> 8), 22 + (units[activeIndex].posY >> 8) - (this.cameraY >> 8));
        } else {
            screen.drawAnimation(16780, (stateTime >> 8)%2, (units[activeIndex].posX >> 8) - (this.cameraX >> 8), 22 + (units[activeIndex].posY >> 8) - (this.cameraY >> 8));
        }
        drawSprites(graphics, screen);
        // The cursor box recorded here feeds the clip fields, and dirtyFlags is forced to 127 so
        // the HUD is always repainted on top.
        animator.paint((cursorX >> 8) - (this.cameraX >> 8), 22 + (cursorY >> 8) - (this.cameraY >> 8), screen);

        // Remember the area covered by the animation frame
        clipX = (cursorX >> 8) - (this.cameraX >> 8) + animator.minX;
        clipY = (cursorY >> 8) - (this.cameraY >> 8) + animator.minY;
        clipW = animator.maxX - animator.minX;
        clipH = animator.maxY - animator.minY;
        
        // Mark everything for redraw
        dirtyFlags = 127;
        // Draw UI on top
        drawOverlay(graphics, screen);
        screen.drawFontText(44, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
    }else if (state == 4) {
        // Bits 1 and 2 force both troop panels to redraw, so the highlighted panel follows
        // activeIndex while the order bar is open.
        dirtyFlags |= 3;
        drawOverlay(graphics, screen);
        drawCursorView(graphics, screen, fullRedraw);
        drawBottomBar(graphics, screen);
    } else if (state == STATE_SCENE || state == 14 || state == 15 || state == 23) {
        drawScriptScene(graphics, screen, fullRedraw);
    } else if (state == 16) {
        drawOptionsMenu(graphics, screen, fullRedraw);
    } else if (state == 17) {
        if (fullRedraw) {
            // Draw the battle scene
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // Scroll the tile map with the camera
            int scrollTX = -(this.cameraX >> 8);
            int scrollTY = 22 - (this.cameraY >> 8);

            screen.drawTileMap(0, scrollTX, scrollTY); 

            if (!aiming) {
                drawSprites(graphics, screen);
            }
            // Draw UI on top of the scene
            drawOverlay(graphics, screen);
        }
        // Hint panel 135 px wide at y 60 with its bottom line at y 151.
        int panelX = (GameScreen2.screenWidth >> 1) - 67;
        int panelY = 60;
        int panelWidth = 135;
        int panelBottomY = 151;
        int borderW = 6;

        // Menu background

        graphics.setColor(0x142904);
        graphics.fillRect(panelX, panelY, panelWidth - borderW, 15);
        for (int y1 = 0; y1 < borderW; y1++) {
            graphics.fillRect(panelX + panelWidth - (borderW - y1), panelY + 1 + y1, 1, 15 - y1);
        }
        graphics.setColor(0x112203);
        for (int y1 = 0; y1 < borderW; y1++) {
            graphics.fillRect(panelX + y1, panelY + 15, 1, 70 + y1);
        }
        graphics.fillRect(panelX + borderW, panelY + 15, panelWidth - borderW, 76);
        graphics.setColor(0x22660A);
        graphics.drawLine(panelX, panelY, panelX + panelWidth - borderW, panelY);
        graphics.drawLine(panelX + panelWidth - borderW, panelY, panelX + panelWidth, panelY + borderW);
        graphics.drawLine(panelX + panelWidth, panelY + borderW, panelX + panelWidth, panelBottomY);
        graphics.drawLine(panelX + panelWidth, panelY + 14, panelX, panelY + 14);
        graphics.drawLine(panelX + panelWidth, panelBottomY, panelX + borderW, panelBottomY);
        graphics.drawLine(panelX + borderW, panelBottomY, panelX, panelBottomY - borderW);
        graphics.drawLine(panelX, panelBottomY - borderW, panelX, panelY);

        screen.drawFontText(45, GameScreen2.screenWidth >> 1, panelY + 4, Graphics.HCENTER | Graphics.TOP);

        // hintTextId is set by triggerCheckpoint from hintTable before it enters state 17.
        screen.drawTextIdWrapped(hintTextId, 125, panelX + 4, panelY + 18, Graphics.LEFT | Graphics.TOP);
    } else if (state == STATE_RUNNING) {
        drawScene(graphics, screen, fullRedraw);
    }
    // The bottom bar goes on after the state's drawing, so it covers the lower edge of the scene.
    if (fullRedraw) {
        drawBottomBar(graphics, screen);
    }
    // Draw the notice bubble when paused
    if (paused) {
      int bubbleW = 100;
      int bubbleH = 27;
      int bubbleX = (GameScreen2.screenWidth - bubbleW) >> 1;
      int bubbleY = (GameScreen2.screenHeight >> 1) - (bubbleH >> 1);
      drawPanel(screen, bubbleX, bubbleY, bubbleW, bubbleH, GameScreen2.getTextString(56));
    }
  }

  /** Draws the black letterbox bars that close in over the play area. */
  private void drawLetterbox(Graphics graphics) {
    // letterboxHeight is 8.8 fixed point, and >> 9 halves the pixel value. Example: 0x2800 gives 20 px
    // bars. At 0, no bars are drawn.
    if (letterboxHeight > 0) {
      // States 9, 14, 15 and 22 leave the top 60 px of the play band free for the dialog by
      // starting the upper bar below it.
      int safeZoneY = 0;
      if (state == STATE_SCENE || state == 14 || state == 15 || state == 22) {
          safeZoneY = 60;
      }
      int barHeight = letterboxHeight >> 9;
      // Clipped to the play band, so bars that reach past the middle cannot cover the HUD bars.
      graphics.setClip( 0, 22, GameScreen2.screenWidth, viewHeight);
      graphics.setColor(0xFF000000);
      graphics.fillRect(0, 22+safeZoneY, GameScreen2.screenWidth, barHeight);
      graphics.fillRect(0, 22+viewHeight-barHeight, GameScreen2.screenWidth, barHeight);
    }
  }

  /**
   * Draws the active, visible units in depth order (Painter's Algorithm).
   */
  private void drawSprites(Graphics graphics, GameScreen2 screen) {
      int count = 0;
      // Collect visible units; unit 0 is always drawn
      drawOrder[0] = 0;
      count++;
      // Runs up to 100, the pool size the constructor creates; inactive or invisible units are not
      // listed.
      for (int i = 1; i < 100; i++) {
          if (units[i].state != 0 && units[i].visible) {
              drawOrder[count++] = i;
          }
      }
      // Sort by layer, then by Y (bubble sort)
      for (int i = count; --i >= 0; ) {
        for (int j = 0; j < i; j++) {
          if ((units[drawOrder[j]].posZ << 4) + units[drawOrder[j]].posY
                  > (units[drawOrder[j + 1]].posZ << 4) + units[drawOrder[j + 1]].posY) {
            int swap = drawOrder[j];
            drawOrder[j] = drawOrder[j+1];
            drawOrder[j+1] = swap;
          }
        }
      }
      // Each unit draws itself; render receives the Graphics with whatever clip the caller set.
      for (int i = 0; i < count; i++) {
          units[drawOrder[i]].render(graphics, screen);
      }
  }

  /**
   * Redraws the tile map behind each active unit, clipped to the unit's
   * screen box (with a 2 pixel margin) inside the current clip.
   */
  private void clipToSprites(GameScreen2 screen) {
      // The original clip is saved so each unit's box is intersected with it rather than with the
      // previous unit's box.
      Graphics g = screen.graphics;
      int originalX = g.getClipX();
      int originalY = g.getClipY();
      int originalW = g.getClipWidth();
      int originalH = g.getClipHeight();
      
      // Every active unit's last screen box, widened by 2 px, is repainted with map tiles, wiping
      // where sprites were before they are drawn again; the clip is not restored afterwards.
      for (int i = 0; i < 100; i++) {
          if (units[i].state == 0) continue;
          
          int x = units[i].screenX - 2;
          int y = units[i].screenY - 2;
          int w = units[i].screenWidth + 4;
          int h = units[i].screenHeight + 4;
          
          // Intersect with the original clip
          if (x < originalX) {
              w -= (originalX - x);
              x = originalX;
          }
          if (y < originalY) {
              h -= (originalY - y);
              y = originalY;
          }
          if (x + w > originalX + originalW) w = originalX + originalW - x;
          if (y + h > originalY + originalH) h = originalY + originalH - y;
          
          g.setClip(x, y, w, h);
          screen.drawTileMap(0, -(this.cameraX >> 8), 22 - (this.cameraY >> 8));
      }
  }

  /** Draw the unit panel */
  private void drawBriefing(Graphics graphics, GameScreen2 screen) {
    // Both ids stay 0 when missionIndex is outside 0..7.
    int textId = 0;
    int bodyId = 0;
    int panelX = (GameScreen2.screenWidth >> 1) - 81;
    int panelY = 30;
    int panelWidth = 162;
    int cutCornerX = 6;

    // Draw background
    graphics.setColor(0xFF000000);
    graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    screen.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);
    graphics.setColor(0x2B4913);
    graphics.drawLine(panelX, panelY, panelX + panelWidth - cutCornerX, panelY);
    graphics.drawLine(panelX + panelWidth - cutCornerX, panelY, panelX + panelWidth, panelY + 6);
    graphics.drawLine(panelX + panelWidth, panelY + 6, panelX + panelWidth, panelY + 11);
    graphics.drawLine(panelX + panelWidth, panelY + 11, panelX, panelY + 11);
    graphics.drawLine(panelX, panelY + 11, panelX, panelY);
    graphics.drawLine(panelX, panelY + 11, panelX, 187);
    graphics.drawLine(panelX, 187, panelX + 6, 193);
    graphics.drawLine(panelX + 6, 193, panelX + panelWidth, 193);
    graphics.drawLine(panelX + panelWidth, 193, panelX + panelWidth, panelY + 11);
    // Title and body text ids for the current mission
    if (missionIndex == 0) {
      textId = 74;
      bodyId = 75;
    } else if (missionIndex == 1) {
      textId = 87;
      bodyId = 88;
    } else if (missionIndex == 2) {
      textId = 152;
      bodyId = 153;
    } else if (missionIndex == 3) {
      textId = 100;
      bodyId = 101;
    } else if (missionIndex == 4) {
      textId = 112;
      bodyId = 113;
    } else if (missionIndex == 5) {
      textId = 125;
      bodyId = 126;
    } else if (missionIndex == 6) {
      textId = 155;
      bodyId = 156;
    } else if (missionIndex == 7) {
      textId = 135;
      bodyId = 136;
    }
    screen.drawFontText(textId, GameScreen2.screenWidth >> 1, panelY + 1, Graphics.HCENTER | Graphics.TOP);
    screen.drawFontText(48, 36+7, 7, Graphics.LEFT | Graphics.TOP);
    // The body text is wrapped to the full 162-pixel panel width starting 3 px inside the frame.
    screen.drawTextIdWrapped(bodyId, panelWidth, panelX + 3, panelY + 15, Graphics.LEFT | Graphics.TOP);

    drawBottomBar(graphics, screen);
  }

    /**
     * Prepares the current stage. It reads the stage's eight positionTable values and nine-int
     * mission row, keeps or clears units by their entityDefs stage mask, spawns listed units not
     * yet alive, links attached units to their targets and resets both troops' orders. startLevel,
     * refresh, onTick and the restart confirmation call it; missionRows, positionTable and
     * entityDefs must already cover the stage.
     */
    public final void setupStage() {
        // positionTable row of eight: camera min x, min y, max x, max y in pixels, then player
        // start x, y and partner start x, y. Stage 1 reads entries 8 to 15.
        cameraMinX = positionTable[stage*8 + 0] << 8;
        cameraMinY = positionTable[stage*8 + 1] << 8;
        // Max values subtract the view size so the camera's far edge stops at the stage's far
        // edge; the height uses viewHeight because the HUD bars take the rest of the screen.
        cameraMaxX = (positionTable[stage*8 + 2]-GameScreen2.screenWidth) << 8;
        cameraMaxY = (positionTable[stage*8 + 3]-viewHeight) << 8;
        // A negative goal trigger means the stage needs none, so the checkpoint counts as reached
        // at once; a negative objective type likewise marks the objective done.
        checkpointReached = missionRows[stage * 9 + 1] < 0;
        objectiveDone = missionRows[stage * 9 + 2] < 0;
        noTimeLimit = missionRows[stage * 9 + 4] < 0;
        stageCleared = false;
        // With no time limit, timeLeft keeps whatever value the previous stage left.
        if (!noTimeLimit) {
            timeLeft = missionRows[stage * 9 + 5];
        }
        playerStartX = positionTable[stage * 8 + 4] << 8;
        playerStartY = positionTable[stage * 8 + 5] << 8;
        partnerStartX = positionTable[stage * 8 + 6] << 8;
        partnerStartY = positionTable[stage * 8 + 7] << 8;
        // A start x of 0 or less leaves all four respawn values from before, so refresh keeps
        // using the last stage's positions.
        if (playerStartX > 0) {
            playerRespawnX = playerStartX;
            playerRespawnY = playerStartY;
            partnerRespawnX = partnerStartX;
            partnerRespawnY = partnerStartY;
        }
        // Each unit loses its movement target. A unit tied to an entityDefs entry survives only if
        // bit stage of that entry's mask is set: a mask of 6 keeps it for stages 1 and 2.
        for (int i = 0; i < units.length; i++) {
            units[i].targetX = -1;
            units[i].targetY = -1;
            if (units[i].spawnIndex >= 0) {
                // Surviving units in these states restart on sequence 20262 unless in action 10;
                // addSprite starts the same types on that sequence.
                if ((entityDefs[units[i].spawnIndex * 5 + 4] & 1 << stage) > 0) {
                    if (units[i].action != 10 && (units[i].state == 16 || units[i].state == 26 || units[i].state == 42
                            || units[i].state == 43 || units[i].state == 44 || units[i].state == 66)) {
                        units[i].sprite.play(20262, true, false);
                    }
                } else {
                    // Mark the 6x3 block of tiles above the unit in the collision map
                    if (units[i].state == 11) {
                        // addSprite marks this same block with 8 for types 11 and 27, and writing
                        // 1 releases it as the unit goes. With 16-pixel tiles, a unit at pixel
                        // (160, 96) sits at tile (10, 6) and frees columns 7 to 12 of rows 3 to 5.
                        int tileX = (units[i].posX >> 8) / GameScreen2.mapInfo[1];
                        int tileY = (units[i].posY >> 8) / GameScreen2.mapInfo[2];
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                        collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                        collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                        collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                    }
                    units[i].spawnIndex = -1;
                    units[i].state = 0;
                }
            } else {
                // Units added outside this loop, such as order markers from placeOrderMarker,
                // carry no spawn entry and are cleared at every stage change, with the same block
                // release for state 11.
                if (units[i].state == 11) {
                    int tileX = (units[i].posX >> 8) / GameScreen2.mapInfo[1];
                    int tileY = (units[i].posY >> 8) / GameScreen2.mapInfo[2];
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                    collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                    collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 3] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 2] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 1] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 1] = 1;
                    collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 2] = 1;
                }
                units[i].state = 0;
            }
        }
        int index = 0;
        int offset = 0;
        int spawnIndex = 0;
        // Spawn every listed unit whose stage mask includes the current stage and that is not alive yet
        while (offset < entityDefs.length) {
            // findSpawnedUnit stops units that survived from the previous stage from being spawned a
            // second time.
            if ((entityDefs[offset + 4] & 1 << stage) > 0 && findSpawnedUnit(spawnIndex) < 0) {
                // addSprite receives the raw pixel position and z 0. Entry 3 is a 1-based path
                // number into pathTable, or for types 10, 41 and 45 a 1-based spawn number of the
                // unit to link to.
                int unitIndex = addSprite(entityDefs[offset], entityDefs[offset + 1], entityDefs[offset + 2], 0);
                // The player row starts at playerWeapon*3. For example, playerWeapon 1 reads indices 3 to 5,
                // giving attackPower 3, idleDelay 800 and dodgeChance 10.
                if (entityDefs[offset] == 1) {
                    ((TroopUnit) units[unitIndex]).attackPower = weaponStats[playerWeapon * 3];
                    ((TroopUnit) units[unitIndex]).idleDelay = weaponStats[playerWeapon * 3 + 1];
                    ((TroopUnit) units[unitIndex]).dodgeChance = weaponStats[playerWeapon * 3 + 2];
                    playerIndex = unitIndex;
                }
                // Partner rows are offset by 9, so partnerWeapon 1 reads indices 12 to 14: attackPower 2,
                // idleDelay 400 and dodgeChance 20.
                if (entityDefs[offset] == 2) {
                    ((TroopUnit) units[unitIndex]).attackPower = weaponStats[9 + partnerWeapon * 3];
                    ((TroopUnit) units[unitIndex]).idleDelay = weaponStats[9 + partnerWeapon * 3 + 1];
                    ((TroopUnit) units[unitIndex]).dodgeChance = weaponStats[9 + partnerWeapon * 3 + 2];
                    partnerIndex = unitIndex;
                }
                if (entityDefs[offset] == 32) {
                    // Only the first kind-32 unit becomes the target, and later ones are cleared
                    // at once. startLevel and refresh set escortIndex back to -1, and so does the
                    // death (action 9) of any TroopUnit. It waits in action 100 until the escort
                    // order (command 160) sets it to follow.
                    if (escortIndex == -1) {
                        escortIndex = unitIndex;
                        units[unitIndex].setAction(100);
                    } else {
                        units[unitIndex].spawnIndex = -1;
                        units[unitIndex].state = 0;
                    }
                }
                // Type 39 also becomes the partner, replacing an index set by a type 2 entry
                // earlier in the list.
                if (entityDefs[offset] == 39) {
                    partnerIndex = unitIndex;
                }
                // Soldier types. A positive entry 3 gives a patrol path, and without one types 3
                // and 61 are put in state 4. Types 59 to 64 differ only in the facing set here,
                // since addSprite builds 59 to 61 as type 4 and 62 to 64 as type 24.
                if (entityDefs[offset] == 4 || entityDefs[offset] == 3 || entityDefs[offset] == 59
                        || entityDefs[offset] == 60 || entityDefs[offset] == 61 || entityDefs[offset] == 24
                        || entityDefs[offset] == 62 || entityDefs[offset] == 63 || entityDefs[offset] == 64) {
                    if (entityDefs[offset + 3] > 0) {
                        ((Soldier) units[unitIndex]).waypoints = pathTable[entityDefs[offset + 3] - 1];
                    } else if (entityDefs[offset] == 3 || entityDefs[offset] == 61) {
                        units[unitIndex].state = 4;
                    }
                    if (entityDefs[offset] == 61 || entityDefs[offset] == 64) {
                        units[unitIndex].setFacing(2);
                    }
                    if (entityDefs[offset] == 60 || entityDefs[offset] == 63) {
                        units[unitIndex].setFacing(8);
                    }
                    if (entityDefs[offset] == 59 || entityDefs[offset] == 62) {
                        units[unitIndex].setFacing(1);
                    }
                    units[unitIndex].setAction(2);
                }
                // Pickups follow a path the same way when entry 3 is positive.
                if (entityDefs[offset] == 25 && entityDefs[offset + 3] > 0) {
                    ((Pickup) units[unitIndex]).waypoints = pathTable[entityDefs[offset + 3] - 1];
                }
                // Entry 3 minus one is a spawn number here; the link pass below replaces it with
                // the index of the unit actually spawned for it.
                if ((entityDefs[offset] == 10 || entityDefs[offset] == 41 || entityDefs[offset] == 45)
                        && entityDefs[offset + 3] > 0) {
                    units[unitIndex].targetUnitIndex = entityDefs[offset + 3] - 1;
                }
                // Type 46 starts with timer 45000 in action 4, overriding the 3000 and action 2
                // that addSprite gave it.
                if (entityDefs[offset] == 46) {
                    units[unitIndex].timer = 45000;
                    units[unitIndex].action = 4;
                }
                if (entityDefs[offset] == 29 && entityDefs[offset + 3] > 0) {
                    ((HunterSprite) units[unitIndex]).waypoints = pathTable[entityDefs[offset + 3] - 1];
                }
                if (unitIndex >= 0) {
                    // Records the entry so that findSpawnedUnit finds this unit and the next setupStage
                    // keeps it instead of spawning it again.
                    units[unitIndex].spawnIndex = spawnIndex;
                }
            }
            // Entries are five ints and spawnIndex counts them, so entry n starts at offset 5n.
            offset += 5;
            spawnIndex++;
        }
        int linkOffset = 0;
        int linkSpawnIndex = 0;
        // Resolve the links between spawned units
        while (linkOffset < entityDefs.length) {
            if ((entityDefs[linkOffset] == 10 || entityDefs[linkOffset] == 41 || entityDefs[linkOffset] == 45
                    || entityDefs[linkOffset] == 36 || entityDefs[linkOffset] == 37 || entityDefs[linkOffset] == 38)
                    && (entityDefs[linkOffset + 4] & 1 << stage) > 0 && entityDefs[linkOffset + 3] > 0) {
                // Runs after all spawning, so a link can point at an entry listed later in
                // entityDefs.
                Unit unit = units[findSpawnedUnit(linkSpawnIndex)];
                unit.targetUnitIndex = findSpawnedUnit(entityDefs[linkOffset + 3] - 1);
                // Types 36 to 38 ride on their target: they store their offset from it, are queued
                // on it with queueTarget, and get a posZ above the target's posY + posZ so the
                // depth sort draws them after it.
                if (entityDefs[linkOffset] != 10 && entityDefs[linkOffset] != 41 && entityDefs[linkOffset] != 45) {
                    ((Soldier) unit).attachOffsetX = units[unit.targetUnitIndex].posX - unit.posX;
                    ((Soldier) unit).attachOffsetY = units[unit.targetUnitIndex].posY - unit.posY;
                    units[unit.targetUnitIndex].queueTarget(findSpawnedUnit(unit.spawnIndex));
                    unit.posZ = units[unit.targetUnitIndex].posY + units[unit.targetUnitIndex].posZ + 1;
                }
            }
            linkOffset += 5;
            linkSpawnIndex++;
        }
        // Levels 2 and 6 start the player docked, which limits the cursor, menu and orders
        // elsewhere.
        if (missionIndex == 2 || missionIndex == 6) {
            ((TroopUnit) units[playerIndex]).docked = true;
        }
        // Both troops face column 8 of the stage row and drop any pending or current order.
        units[playerIndex].setFacing(missionRows[stage * 9 + 8]);
        ((TroopUnit) units[playerIndex]).pendingTarget = -1;
        ((TroopUnit) units[playerIndex]).targetId = -1;
        ((TroopUnit) units[playerIndex]).orderState = 0;
        units[partnerIndex].setFacing(missionRows[stage * 9 + 8]);
        ((TroopUnit) units[partnerIndex]).pendingTarget = -1;
        ((TroopUnit) units[partnerIndex]).targetId = -1;
        ((TroopUnit) units[partnerIndex]).orderState = 0;
        if (missionIndex == 1 && stage > 1) {
            // In level 1, every stage after stage 1 refills grenadesLeft to 5.
            grenadesLeft = 5;
        }
        // Per-stage resets; messagePriority 1024 lets any message with priority up to 1024 replace
        // a showing one.
        alarmOn = false;
        aiming = false;
        eventIndex = 0;
        objectiveProgress = 0;
        hintTextId = 0;
        actionTimer = -1;
        messagePriority = 1024;
    }

    /**
     * Starts level levelId at the stage stored in GameScreen2.gameState, clamped to the level's
     * last stage. It installs the level's script, effect and mission tables, loads the level and
     * builds the mini-map, clears the pool, runs setupStage, records respawn points from the
     * placed troops, reopens every trigger and zeroes the mission statistics.
     */
    public final void startLevel(int levelId, int option) {
        stage = GameScreen2.gameState;
        missionIndex = levelId;
        endScriptId = -1;
        // A levelId outside 0..7 leaves the previous tables and stageCount in place.
        if (levelId == 0) {
            stageCount = 6;
            scriptSteps = level0Script;
            scriptIndex = level0ScriptIndex;
            effectRows = level0Effects;
            endScriptId = 6;
            missionRows = level0Rows;
        } else if (levelId == 1) {
            stageCount = 5;
            scriptSteps = level1Script;
            scriptIndex = level1ScriptIndex;
            effectRows = level1Effects;
            endScriptId = 5;
            missionRows = level1Rows;
        } else if (levelId == 2) {
            stageCount = 1;
            scriptSteps = level2Script;
            scriptIndex = level2ScriptIndex;
            effectRows = level2Effects;
            missionRows = level2Rows;
        } else if (levelId == 3) {
            stageCount = 5;
            scriptSteps = level3Script;
            scriptIndex = level3ScriptIndex;
            effectRows = level3Effects;
            missionRows = level3Rows;
        } else if (levelId == 4) {
            stageCount = 6;
            scriptSteps = level4Script;
            scriptIndex = level4ScriptIndex;
            effectRows = level4Effects;
            missionRows = level4Rows;
        } else if (levelId == 5) {
            stageCount = 6;
            scriptSteps = level5Script;
            scriptIndex = level5ScriptIndex;
            effectRows = level5Effects;
            missionRows = level5Rows;
        } else if (levelId == 6) {
            stageCount = 1;
            scriptSteps = level6Script;
            scriptIndex = level6ScriptIndex;
            effectRows = level6Effects;
            missionRows = level6Rows;
        } else if (levelId == 7) {
            stageCount = 6;
            scriptSteps = level7Script;
            scriptIndex = level7ScriptIndex;
            effectRows = level7Effects;
            endScriptId = 6;
            missionRows = level7Rows;
        }
        // A stored stage of 9 in level 1 (stageCount 5) is lowered to 4.
        if (stage >= stageCount) {
            stage = stageCount - 1;
        }
        this.resources.loadLevel(levelId);
        // buildMapImage reads collisionMap and mapInfo, and runs after loadLevel.
        buildMapImage();
        // mapInfo[1] and [2] are tile width and height and [3] and [4] column and row counts, as
        // tileIndex reads them.
        mapWidth = GameScreen2.mapInfo[1] * GameScreen2.mapInfo[3];
        mapHeight = GameScreen2.mapInfo[2] * GameScreen2.mapInfo[4];
        // Clearing every spawnIndex makes setupStage spawn every entry of the stage afresh.
        for (int i = 0; i < units.length; i++) {
            units[i].spawnIndex = -1;
            units[i].state = 0;
        }
        escortIndex = -1;
        // Levels above 1 start with 5 grenades, levels 0 and 1 with none.
        if (levelId > 1) {
            grenadesLeft = 5;
        } else {
            grenadesLeft = 0;
        }
        shotsLeft = 16;
        aiming = false;
        setupStage();
        // Respawn points take the troops' positions after spawning, which refresh uses after a
        // retry.
        playerRespawnX = units[playerIndex].posX;
        playerRespawnY = units[playerIndex].posY;
        partnerRespawnX = units[partnerIndex].posX;
        partnerRespawnY = units[partnerIndex].posY;
        objectiveProgress = 0;
        // Zeroes the done flag of every six-int trigger row so all triggers work again.
        for (int i = 0; i < triggerTable.length / 6; i++) {
            triggerTable[i * 6 + 5] = 0;
        }
        orderOption = 0;
        levelId = 0;
        stateTime = 0;
        alarmOn = false;
        alarmTime = 0;
        alarmX = 0;
        alarmY = 0;
        alarmCount = 0;
        killCount = 0;
        healthPercent = 0;
        silentTakedowns = 0;
        oneShotKills = 0;
        restartCount = 0;
        itemsUsed = 0;
        rating = 0;
        playTime = 0;
    }

    // Draws a panel with two cut corners and centred text
    private void drawPanel(GameScreen2 screen, int x, int y, int width, int height, String text) {
        // The body leaves 6 px at each end, filled by 1-pixel columns that cut the bottom-left and
        // top-right corners; the border follows the same outline.
        Graphics g = screen.graphics;
        g.setColor(1321220);
        g.fillRect(x + 6, y, width - 12, height);
        for (int i = 0; i < 6; i++) {
            g.drawLine(x + i, y + 1, x + i, y + height - 6 + i);
        }
        for (int i = 0; i < 6; i++) {
            g.drawLine(x + width - 6 + i, y + i, x + width - 6 + i, y + height);
        }
        g.setColor(2836755);
        g.drawLine(x, y, x + width - 6, y);
        g.drawLine(x + width - 6, y, x + width, y + 6);
        g.drawLine(x + width, y + 6, x + width, y + height);
        g.drawLine(x, y, x, y + height - 6);
        g.drawLine(x, y + height - 6, x + 6, y + height);
        g.drawLine(x + 6, y + height, x + width, y + height);
        // Text is centred horizontally with its top 3 px above the vertical middle.
        screen.drawString(text, x + (width >> 1), y + (height >> 1) - 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the two option panels: the top one shows playerWeapon and the bottom one partnerWeapon, each with
     * marks counted from weaponStats. topPanelSelected decides which panel gets the fill and bright border
     * and where the arrows point.
     */
    private void drawLoadout(Graphics g, GameScreen2 screen) {
        g.setColor(-16777216);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        
        screen.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);
        // This equals screenWidth - 2 * panelLeft, so the panel is centred. A 176-wide screen gives
        // panelLeft 7 and a width of 162.
        int panelWidth = GameScreen2.screenWidth - ((GameScreen2.screenWidth >> 1) - 81) * 2;
        int panelLeft = (GameScreen2.screenWidth >> 1) - 81;
        int statLabelX = panelLeft + 10;
        
        int weaponBoxX = panelLeft + 60;
        
        screen.drawFontText(52, 62, 7, Graphics.LEFT | Graphics.TOP); // title
        
        int panel1Y = 18;
        int panel2Y = 113;
        
        // The highlighted panel gets the fill and the bright border, and the arrows point at it
        if (this.topPanelSelected) {
            // Both panels are filled on every draw, so toggling topPanelSelected needs no separate
            // clear.
            g.setColor(1122819); 
            g.fillRect(panelLeft, panel1Y, panelWidth, 92);
            g.setColor(-16777216); 
            g.fillRect(panelLeft, panel2Y, panelWidth, 92);
            g.setColor(10611711);
            g.drawRect(panelLeft, panel1Y, panelWidth -1, 91);
            g.setColor(2254346);
            g.drawRect(panelLeft, panel2Y, panelWidth -1, 91);
            
            screen.drawAnimation(16954, 0, weaponBoxX -2, panel1Y +30);
            screen.drawAnimation(16966, 0, weaponBoxX +94, panel1Y + 30);
        } else {
            g.setColor(1122819); 
            g.fillRect(panelLeft, panel2Y, panelWidth, 92);
            
            g.setColor(-16777216); 
            g.fillRect(panelLeft, panel1Y, panelWidth, 92);
            
            g.setColor(2254346);
            g.drawRect(panelLeft, panel1Y, panelWidth -1, 91);
            
            g.setColor(10611711);
            g.drawRect(panelLeft, panel2Y, panelWidth -1, 91);

            screen.drawAnimation(16954, 0, weaponBoxX -2, panel2Y + 30);
            screen.drawAnimation(16966, 0, weaponBoxX +94, panel2Y + 30);
        }

        g.setColor(10037); 
        g.fillRect(weaponBoxX, panel1Y +3, 91, 48);
        g.fillRect(weaponBoxX, panel2Y +3, 91, 60);
        g.setColor(1671581);
        g.drawRect(weaponBoxX, panel1Y +3, 91, 48);
        g.drawRect(weaponBoxX, panel2Y +3, 91, 60);
        
        g.drawRect(weaponBoxX +43, panel1Y +3, 48, 9);
        g.drawRect(weaponBoxX +43, panel2Y +3, 48, 9);
        
        g.setColor(2254346);
        g.drawRect(panelLeft +3, panel1Y +55, 47, 9);
        g.drawRect(panelLeft +3, panel2Y +55, 47, 9);

        if (this.playerWeapon == 0 ) {
            screen.drawFontText(247, weaponBoxX + 47, panel1Y + 1, Graphics.LEFT | Graphics.TOP);
            screen.drawFrame(622, weaponBoxX + 3, panel1Y +15);
        } else if (this.playerWeapon == 1 ) {
            screen.drawFontText(248, weaponBoxX + 47, panel1Y + 1, Graphics.LEFT | Graphics.TOP);
            screen.drawFrame(623, weaponBoxX + 3, panel1Y +15);
        } else if (this.playerWeapon == 2 ) {
            screen.drawFontText(249, weaponBoxX + 47, panel1Y + 1, Graphics.LEFT | Graphics.TOP);
            screen.drawFrame(627, weaponBoxX + 3, panel1Y +15);
        }
        if (this.partnerWeapon == 0 ) {
            screen.drawFontText(250, weaponBoxX + 47, panel2Y + 1, Graphics.LEFT | Graphics.TOP);
            screen.drawFrame(628, weaponBoxX + 3, panel2Y +15);
        } else if (this.partnerWeapon == 1 ) {
            screen.drawFontText(251, weaponBoxX + 47, panel2Y + 1, Graphics.LEFT | Graphics.TOP);
            screen.drawFrame(629, weaponBoxX + 3, panel2Y +15);
        } else if (this.partnerWeapon == 2 ) {
            screen.drawFontText(252, weaponBoxX + 47, panel2Y + 1, Graphics.LEFT | Graphics.TOP);
            screen.drawFrame(630, weaponBoxX + 3, panel2Y +15);
        }
        
        screen.drawFrame(620, panelLeft + 3, panel1Y +3);
            screen.drawFontText(225, panelLeft + 28, panel1Y +54, Graphics.HCENTER | Graphics.TOP);
        
        screen.drawFrame(621, panelLeft + 3, panel2Y +3);
            screen.drawFontText(226, panelLeft + 28, panel2Y +54, Graphics.HCENTER | Graphics.TOP);
        
        screen.drawFrame(624, panelLeft + 63, panel1Y + 63);
            screen.drawFontText(253, panelLeft + 110, panel1Y +76, Graphics.LEFT | Graphics.TOP);
        screen.drawFrame(626, panelLeft + 3, panel1Y +68);
        screen.drawFrame(625, panelLeft + 18, panel2Y +65);
        
            screen.drawFontText(255, statLabelX +98, panel1Y +25, Graphics.LEFT | Graphics.TOP);
            screen.drawFontText(256, statLabelX +98, panel1Y +33, Graphics.LEFT | Graphics.TOP);
            screen.drawFontText(257, statLabelX +98, panel1Y +41, Graphics.LEFT | Graphics.TOP);
        
        // Mark counts come from the option's triple: first value as is, second / 200 + 1, third /
        // 10. playerWeapon 0 gives 1, 1 and 4 marks; playerWeapon 1 gives 3, 5 and 1.
        for (int t = 0; t < this.weaponStats[playerWeapon *3]; t++) {
            // Marks sit 4 pixels apart starting at weaponBoxX + 69. Five marks reach +85, inside the
            // 91-wide box.
            screen.drawFrame(619, weaponBoxX +69 + t*4, panel1Y +30);
        }
        for (int t = 0; t < this.weaponStats[playerWeapon *3 +1]/200 +1; t++) {
            screen.drawFrame(619, weaponBoxX +69 + t*4, panel1Y +37);
        }
        for (int t = 0; t < this.weaponStats[playerWeapon *3 +2]/10; t++) {
            screen.drawFrame(619, weaponBoxX +69 + t*4, panel1Y +44);
        }
        
            screen.drawFontText(255, statLabelX +98, panel2Y +37, Graphics.LEFT | Graphics.TOP);
            screen.drawFontText(256, statLabelX +98, panel2Y +45, Graphics.LEFT | Graphics.TOP);
            screen.drawFontText(257, statLabelX +98, panel2Y +53, Graphics.LEFT | Graphics.TOP);
        // Partner marks read the second group of nine; partnerWeapon 1, the triple {2, 400, 20},
        // gives 2, 3 and 2 marks.
        for (int t = 0; t < this.weaponStats[9+partnerWeapon *3]; t++) {
            screen.drawFrame(619, weaponBoxX +69 + t*4, panel2Y +42);
        }
        for (int t = 0; t < this.weaponStats[9+partnerWeapon *3 +1]/200 +1; t++) {
            screen.drawFrame(619, weaponBoxX +69 + t*4, panel2Y +49);
        }
        for (int t = 0; t < this.weaponStats[9+partnerWeapon *3 +2]/10; t++) {
            screen.drawFrame(619, weaponBoxX +69 + t*4, panel2Y +56);
        }

        this.drawBottomBar(g, screen);
    }

    /**
     * Final screen of state 20: text 50 ends 30 px above the vertical middle and text 51 starts at
     * the middle, both wrapped 6 px narrower than the screen.
     */
    private void drawCampaignEnd(Graphics g, GameScreen2 screen, boolean fullRedraw) {
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        g.setColor(2254346);

        screen.drawTextById(50, GameScreen2.screenWidth - 6, GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight >> 1) - 30, Graphics.HCENTER | Graphics.BOTTOM);
        screen.drawTextById(51, GameScreen2.screenWidth - 6, GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);

        this.drawBottomBar(g, screen);
    }
    
    /**
     * With letterboxHeight above zero, shows the map with the dialog band and bottom bar blacked out.
     * Otherwise shows a black screen with the bottom bar. A 150 by 27 notice panel is always
     * centred on top.
     */
    private void drawMapWithNotice(Graphics g, GameScreen2 screen) {
        if (this.letterboxHeight > 0) {
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // The camera is 8-bit fixed point, so cameraX 5120 shifts the map 20 pixels. The +22
            // moves it below the top bar.
            screen.drawTileMap(0, - (this.cameraX >> 8), 22 - (this.cameraY >> 8));
            g.setColor(-16777216); 
            // 82 matches the height of the dialog band in drawScriptScene.
            g.fillRect(0, 0, GameScreen2.screenWidth, 82);
            g.fillRect(0, 22 + viewHeight, GameScreen2.screenWidth, 26);
            this.drawLetterbox(g);
        } else {
            g.setColor(-16777216);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            this.drawBottomBar(g, screen);
        }
        
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Text 54 in a 150-pixel panel; drawScriptScene shows the same panel in state 23.
        this.drawPanel(screen, (GameScreen2.screenWidth - 150) >> 1, (GameScreen2.screenHeight >> 1) - 13, 150, 27, GameScreen2.getTextString(54));
    }
    
    /**
     * Retry prompt of state 8. While the bars are positive, map and sprites stay visible under
     * them; otherwise the screen is black. Text 158 sits in a 200-pixel panel that soft-key
     * commands 5 and 6 answer.
     */
    private void drawRetryPrompt(Graphics g, GameScreen2 screen, boolean fullRedraw) {
        if (this.letterboxHeight > 0) {
            g.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
            screen.drawTileMap(0, - (this.cameraX >> 8), 22 - (this.cameraY >> 8));
            this.drawSprites(g, screen);
            this.drawLetterbox(g);
        } else {
            g.setColor(-16777216);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            this.drawBottomBar(g, screen);
        }
        
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        this.drawPanel(screen, (GameScreen2.screenWidth - 200) >> 1, (GameScreen2.screenHeight >> 1) - 13, 200, 27, GameScreen2.getTextString(158));
    }
    
    /**
     * Draws the map and then, depending on the step in scriptSteps, either the sprites or the player
     * and partner. A 100-wide banner with the mission number goes on top.
     */
    private void drawMissionBanner(Graphics g, GameScreen2 screen, boolean fullRedraw) {
        if (this.dirtyFlags > 0) {
            this.drawOverlay(g, screen);
        }
        
        g.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        screen.drawTileMap(0, - (this.cameraX >> 8), 22 - (this.cameraY >> 8));
        // Column 9 of the script's first step draws all sprites; otherwise a positive column 8
        // draws only the two troops.
        if (this.scriptSteps[this.scriptStart * 10 + 9] > 0){
            this.drawSprites(g, screen);
        } else {
            if (this.scriptSteps[this.scriptStart * 10 + 8] > 0) {
                // The unit further back is drawn first
                if (this.units[this.playerIndex].posZ + this.units[this.playerIndex].posY > this.units[this.partnerIndex].posZ + this.units[this.partnerIndex].posY) {
                    this.units[this.partnerIndex].render(g, screen);
                    this.units[this.playerIndex].render(g, screen);
                } else {
                    this.units[this.playerIndex].render(g, screen);
                    this.units[this.partnerIndex].render(g, screen);
                }
            }
        }
            
        // Bars first, then the banner, so the banner stays readable over the closing letterbox.
        this.drawLetterbox(g);
        
        // missionIndex is shown 1-based.
        this.drawPanel(screen, (GameScreen2.screenWidth - 100) >> 1, (GameScreen2.screenHeight >> 1) - 13, 100, 27, GameScreen2.getTextString(49) + " " + (this.missionIndex + 1));
    }

    /**
     * Map view with effect sprites, the sliding top dialog and the bottom bar. What is shown comes
     * from the step at scriptStart + scriptStep.
     */
    private void drawScriptScene(Graphics g, GameScreen2 screen, boolean fullRedraw) {
        // The screen above the bottom bar is blackened, then the map is drawn inside the play
        // band, leaving the top HUD band black unless drawOverlay repaints it.
        g.setClip(0, 0, GameScreen2.screenWidth, 22 + viewHeight);
        g.setColor(-16777216);
        g.fillRect(0, 0, GameScreen2.screenWidth, 22 + viewHeight);
        
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        // State 23 leaves the HUD untouched.
        if (this.dirtyFlags > 0 && this.state != 23) {
            this.drawOverlay(g, screen);
        }
        
        g.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        screen.drawTileMap(0, - (this.cameraX >> 8), 22 - (this.cameraY >> 8));

        // A negative value hides the player, the partner and the units in state 27
        if (this.scriptSteps[ (this.scriptStart + this.scriptStep) * 10 + 8] < 0) {
            this.units[this.playerIndex].visible = false;
            this.units[this.partnerIndex].visible = false;
            for (int i = 1; i < 100; i++) if (this.units[i].state == 27) this.units[i].visible = false;
        } else {
            this.units[this.playerIndex].visible = true;
            this.units[this.partnerIndex].visible = true;
            for (int i = 1; i < 100; i++) if (this.units[i].state == 27) this.units[i].visible = true;
        }
        
        if (this.scriptSteps[ (this.scriptStart + this.scriptStep) * 10 + 9] > 0){
            this.drawSprites(g, screen);
        }
        
        // Effect sprites move linearly from their row's start point by velocity times stateTime,
        // and stateTime restarts at each step.
        if (this.spriteCount > 0) {
            for (int s = 0; s < this.spriteCount; s++) {
                int velX = this.spriteVelocity[s<<1];
                int velY = this.spriteVelocity[(s<<1)+1];
                int startX = this.effectRows[8 * (this.effectRow+s)+1];
                int startY = this.effectRows[8 * (this.effectRow+s)+2];

                // Multiplication binds before >>, so this is (vel * timer) >> 8. With velX 64 and
                // stateTime 512 the sprite sits 128 pixels from its start. The 22 and camera
                // terms turn map pixels into screen pixels.
                this.effectSprites[s].paint(
                        (velX * this.stateTime >> 8) + startX - (this.cameraX >> 8),
                        (velY * this.stateTime >> 8) + startY + 22 - (this.cameraY >> 8),
                        screen);
            }
        }
        this.drawLetterbox(g);

        // Top dialog, sliding down with dialogSlide
        g.setClip(0, 0, GameScreen2.screenWidth, 82);
        // In state 15 after the last stage the dialog band is cleared to black before the dialog
        // is drawn over it.
        if (this.stage >= this.stageCount && this.state == 15) {
            g.setColor(-16777216);
            g.fillRect(0, 0, GameScreen2.screenWidth, 82);
        }
        g.setColor(1321220);
        // dialogSlide >> 8 runs from 0 to 82. At 0 the 82-pixel dialog sits fully above the screen,
        // and at 82 it rests at y 0. A dialogSlide of 41 << 8 shows its lower half.
        g.fillRect(0, -82 + (this.dialogSlide >> 8), GameScreen2.screenWidth, 82);
        g.setColor(2254346);
        g.drawRect(0, -82 + (this.dialogSlide >> 8), GameScreen2.screenWidth - 1, 81);
        g.setColor(1122819);
        g.fillRect(0, -69 + (this.dialogSlide >> 8), GameScreen2.screenWidth, 69);
        g.setColor(2254346);
        g.drawRect(0, -69 + (this.dialogSlide >> 8), GameScreen2.screenWidth - 1, 68);
        
        g.setColor(1122819);
        g.fillRect(0, -82 + (this.dialogSlide >> 8), 36, 82);
        g.setColor(2254346);
        g.drawRect(0, -82 + (this.dialogSlide >> 8), 37, 81);
        
        // The text shows only once the dialog has slid in fully
        if (this.dialogSlide >> 8 >= 82 && this.scriptSteps[ (this.scriptStart + this.scriptStep) * 10 + 5] >= 0) screen.drawTextIdWrapped(this.scriptSteps[ (this.scriptStart + this.scriptStep) * 10 + 5], GameScreen2.screenWidth-40, 40, -66 + (this.dialogSlide >> 8), Graphics.LEFT | Graphics.TOP);
        // Frame 19 and the portrait sit in the 36-pixel left column, and frame 300 sits at x 45
        // along the dialog's top edge.
        screen.drawFrame(19, 1, -79 + (this.dialogSlide >> 8)+11);
        
        this.portrait.paint(1, -79 + (this.dialogSlide >> 8)+11, screen);
        screen.drawFrame(300, 45, -79 + (this.dialogSlide >> 8));
        
        if (this.state == 23) {
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            this.drawPanel(screen, (GameScreen2.screenWidth - 150) >> 1, (GameScreen2.screenHeight >> 1) - 13, 150, 27, GameScreen2.getTextString(54));
        }
        
        this.drawBottomBar(g, screen);
    }
    
    /**
     * Draws the marker on the active unit, the sprites, the cursor, and a hint bar chosen by
     * actionMode and orderOption.
     */
    private void drawCursorView(Graphics g, GameScreen2 screen, boolean fullRedraw) {
        g.setClip(0, 22, GameScreen2.screenWidth, viewHeight);

        // A full redraw draws the whole map; otherwise only last frame's cursor area is redrawn
        boolean redrawWholeMap = fullRedraw || this.needsRedraw;
        if (redrawWholeMap) {
            screen.drawTileMap(0, - (this.cameraX >> 8), 22 - (this.cameraY >> 8));
            this.needsRedraw = false;
        } else {
            this.clipToSprites(screen);
            // The cursor box is clamped to the play band, between y 22 and screenHeight - 26,
            // before it becomes the clip.
            if (this.clipY < 22) {
                this.clipH -= 22 - this.clipY;
                this.clipY = 22;
            }
            if (this.clipH + this.clipY > GameScreen2.screenHeight - 26) {
                this.clipH = GameScreen2.screenHeight-26-this.clipY;
            }
            g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            screen.drawTileMap(0, - (this.cameraX >> 8), 22 - (this.cameraY >> 8));
            g.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        }

        // Marker on the active unit
        int markerFrame = (this.stateTime >> 8) % 2;
        if (this.activeIndex == this.playerIndex) {
            screen.drawAnimation(16850, markerFrame, (this.units[this.activeIndex].posX >> 8) - (this.cameraX >> 8), (this.units[this.activeIndex].posY >> 8) + 22 - (this.cameraY >> 8));
        } else {
            screen.drawAnimation(16780, markerFrame, (this.units[this.activeIndex].posX >> 8) - (this.cameraX >> 8), (this.units[this.activeIndex].posY >> 8) + 22 - (this.cameraY >> 8));
        }

        this.drawSprites(g, screen);

        // The cursor, and the rectangle it covers
        g.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        this.animator.paint((this.cursorX >> 8) - (this.cameraX >> 8), (this.cursorY >> 8) + 22 - (this.cameraY >> 8), screen);
        this.clipX = (this.cursorX >> 8) - (this.cameraX >> 8) + this.animator.minX;
        this.clipY = (this.cursorY >> 8) + 22 - (this.cameraY >> 8) + this.animator.minY;
        this.clipW = this.animator.maxX - this.animator.minX;
        this.clipH = this.animator.maxY - this.animator.minY;

        // Bottom hint bar
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        g.setColor(1122819);
        g.fillRect(0, GameScreen2.screenHeight - 26 + 2, GameScreen2.screenWidth, 10);

        // Default when no actionMode and orderOption pair matches. In that case only the icon is
        // drawn, without text.
        int iconId = 834;

        // Ground orders: texts 159 to 162 label options 0 to 3. onKeys runs options 0 and 1 as
        // path orders with orderState 1 and 3, option 2 as a throw, and option 3 as a return to
        // action 2.
        if (this.actionMode == 1) {
            if (this.orderOption == 0) {
                screen.drawFontText(159, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 858;
            } else if (this.orderOption == 1) {
                screen.drawFontText(160, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 798;
            } else if (this.orderOption == 2) {
                screen.drawFontText(161, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 846;
            } else if (this.orderOption == 3) {
                screen.drawFontText(162, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 834;
            }
        } else if (this.actionMode == 2) {
            if (this.orderOption == 0) {
                screen.drawFontText(163, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 786;
            } else if (this.orderOption == 1) {
                screen.drawFontText(161, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 846;
            }
        } else if (this.actionMode == 3) {
            if (this.orderOption == 0) {
                screen.drawFontText(164, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 882;
            }
        } else if (this.actionMode == 4) {
            if (this.orderOption == 0) {
                screen.drawFontText(166, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 930;
            } else if (this.orderOption == 1) {
                screen.drawFontText(167, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 894;
            }
        } else if (this.actionMode == 6) {
            if (this.orderOption == 0) {
                // Mode 6 labels depend on the mission: levels 0, 1 and 5 use text 168, level 2
                // text 165, the rest text 167.
                if (this.missionIndex == 0 || this.missionIndex == 1 || this.missionIndex == 5) {
                    screen.drawFontText(168, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                    iconId = 882;
                } else if (this.missionIndex == 2) {
                    screen.drawFontText(165, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                    iconId = 918;
                } else {
                    screen.drawFontText(167, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                    iconId = 894;
                }
            }
        } else if (this.actionMode == 5) {
            if (this.orderOption == 0) {
                screen.drawFontText(164, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 918;
            }
        } else if (this.actionMode == 7) {
            if (this.orderOption == 0) {
                screen.drawFontText(169, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 906;
            }
        } else if (this.actionMode == 8) {
            if (this.orderOption == 0) {
                screen.drawFontText(170, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 822;
            }
        } else if (this.actionMode == 9) {
            if (this.orderOption == 0) {
                screen.drawFontText(171, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, Graphics.HCENTER | Graphics.TOP);
                iconId = 810;
            }
        }

        // The icon sits 20 px above the bottom of the play band, centred.
        screen.drawAnimation(iconId, 0, GameScreen2.screenWidth >> 1, viewHeight + 22 - 20);
        // Only this icon carries the grenadesLeft count beside it.
        if (iconId == 846) {
            screen.drawString(this.grenadesLeft + "", (GameScreen2.screenWidth >> 1) + 10, viewHeight + 22 - 13, Graphics.HCENTER | Graphics.TOP);
        }
        if (lastOrderOption > 0) {
            // (stateTime >> 7) % 4 moves both arrows 0 to 3 pixels outward, one step every 128
            // units, so they pulse apart symmetrically from 78 pixels off centre.
            screen.drawAnimation(16990, 0, (GameScreen2.screenWidth >> 1) - 78 - (this.stateTime >> 7) % 4, GameScreen2.screenHeight - 26 + 7 + 1);
            screen.drawAnimation(17002, 0, (GameScreen2.screenWidth >> 1) + 78 + (this.stateTime >> 7) % 4, GameScreen2.screenHeight - 26 + 7 + 1);
        }
    }

    /** Draws the play field, its markers, the cursor and the HUD. */
    private void drawScene(Graphics graphics, GameScreen2 screen, boolean fullRedraw) {
        // The flash timing uses the wall clock rather than stateTime.
        long currentTimeMillis = System.currentTimeMillis();
        if (resetLeftFlash) {
            this.leftFlashStart = currentTimeMillis;
            resetLeftFlash = false;
        }
        if (resetRightFlash) {
            this.rightFlashStart = currentTimeMillis;
            resetRightFlash = false;
        }
        // For 50 ms after a player flash restart, the play band is filled with 16711680 and
        // nothing else is drawn that frame.
        if (currentTimeMillis - this.leftFlashStart < 50) {
            int savedClipX = graphics.getClipX();
            int savedClipY = graphics.getClipY();
            int savedClipW = graphics.getClipWidth();
            int savedClipH = graphics.getClipHeight();
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, 22, GameScreen2.screenWidth, viewHeight);
            resetLeftFlash = false;
            graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            return;
        }
        graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        // Aiming draws the map, covers it with blankImage, then repaints the map only inside a 64
        // by 64 window round the aim point, so only the area near the aim shows.
        if (aiming) {
            screen.drawTileMap(0, -(this.cameraX >> 8), 22 - (this.cameraY >> 8));
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
            for (int col = 0; col <= GameScreen2.screenWidth / 32; col++) {
                for (int row = 0; row <= viewHeight / 32; row++) {
                    graphics.drawImage(GameScreen2.blankImage, col * 32, 22 + (row * 32), Graphics.LEFT | Graphics.TOP);
                }
            }
            this.clipX = ((this.cursorX + this.aimOffsetX) >> 8) - (this.cameraX >> 8) - 32;
            this.clipY = (22 + ((this.cursorY + this.aimOffsetY) >> 8)) - (this.cameraY >> 8) - 32;
            this.clipW = 64;
            this.clipH = 64;
            if (this.clipY < 22) {
                this.clipH -= 22 - this.clipY;
                this.clipY = 22;
            }
            if (this.clipH + this.clipY > GameScreen2.screenHeight - 26) {
                this.clipH = (GameScreen2.screenHeight - 26) - this.clipY;
            }
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            screen.drawTileMap(0, -(this.cameraX >> 8), 22 - (this.cameraY >> 8));
            this.needsRedraw = false;
        } else if (fullRedraw || this.needsRedraw) {
            screen.drawTileMap(0, -(this.cameraX >> 8), 22 - (this.cameraY >> 8));
            this.needsRedraw = false;
        } else {
            clipToSprites(screen);
            if (this.clipY < 22) {
                this.clipH -= 22 - this.clipY;
                this.clipY = 22;
            }
            if (this.clipH + this.clipY > GameScreen2.screenHeight - 26) {
                this.clipH = (GameScreen2.screenHeight - 26) - this.clipY;
            }
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            screen.drawTileMap(0, -(this.cameraX >> 8), 22 - (this.cameraY >> 8));
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        }
        // Ground marker: with the partner active in order state 6 to 8, 16768 marks the partner;
        // otherwise 16756 marks the player.
        if (this.activeIndex == this.partnerIndex) {
            TroopUnit troop = (TroopUnit)this.units[this.partnerIndex];
            if (troop.orderState == 6 || troop.orderState == 7 || troop.orderState == 8) {
                if (troop.visible) {
                    screen.drawAnimation(16768, 0, (troop.posX >> 8) - (this.cameraX >> 8), (22 + (troop.posY >> 8)) - (this.cameraY >> 8));
                }
            } else {
                screen.drawAnimation(16756, 0, (this.units[this.playerIndex].posX >> 8) - (this.cameraX >> 8), (22 + (this.units[this.playerIndex].posY >> 8)) - (this.cameraY >> 8));
            }
        } else if (this.units[this.playerIndex].visible) {
            screen.drawAnimation(16756, 0, (this.units[this.playerIndex].posX >> 8) - (this.cameraX >> 8), (22 + (this.units[this.playerIndex].posY >> 8)) - (this.cameraY >> 8));
        }
        drawSprites(graphics, screen);
        // Markers are drawn once and the list is emptied, so addParticle must queue them again for
        // every frame they should show.
        if (this.effectCount > 0) {
            for (int i = 0; i < this.effectCount; i++) {
                if (this.effects[(i * 3) + 2] == 5) {
                    graphics.setColor(16711680);
                    int markX = (this.effects[i * 3] >> 8) - (this.cameraX >> 8);
                    int markY = (22 + (this.effects[(i * 3) + 1] >> 8)) - (this.cameraY >> 8);
                    graphics.drawArc(markX - 8, markY - 8, 16, 16, 0, 360);
                    graphics.fillRect(markX - 10, markY, 7, 1);
                    graphics.fillRect(markX + 3, markY, 7, 1);
                    graphics.fillRect(markX, markY - 10, 1, 7);
                    graphics.fillRect(markX, markY + 3, 1, 7);
                } else if (this.effects[(i * 3) + 2] == 24) {
                    graphics.setColor(16711680);
                    int markX = (this.effects[i * 3] >> 8) - (this.cameraX >> 8);
                    int markY = (22 + (this.effects[(i * 3) + 1] >> 8)) - (this.cameraY >> 8);
                    graphics.drawArc(markX - 10, markY - 10, 20, 20, 0, 360);
                    graphics.drawArc(markX - 14, markY - 14, 28, 28, 0, 360);
                    graphics.fillRect(markX - 16, markY, 10, 1);
                    graphics.fillRect(markX + 6, markY, 10, 1);
                    graphics.fillRect(markX, markY - 16, 1, 10);
                    graphics.fillRect(markX, markY + 6, 1, 10);
                }
            }
            this.effectCount = 0;
        }
        if (this.aiming) {
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
            screen.drawAnimation(17196, 0, (this.cursorX + this.aimOffsetX >> 8) - (this.cameraX >> 8), (22 + (this.cursorY + this.aimOffsetY >> 8)) - (this.cameraY >> 8));
            // target > 0 leaves slot 0 out. Sequence 1248 marks a target with a clear line or in
            // state 5, and SEQUENCE_BLOCKED one behind an obstacle.
            int target = findTargetAtCursor();
            if (target > 0) {
                if (hasClearPathBetween(this.units[target], this.units[this.playerIndex]) || this.units[target].state == 5) {
                    screen.drawAnimation(1248, 0, (this.cursorX + this.aimOffsetX >> 8) - (this.cameraX >> 8), (22 + (this.cursorY + this.aimOffsetY >> 8)) - (this.cameraY >> 8));
                } else {
                    screen.drawAnimation(SEQUENCE_BLOCKED, 0, (this.cursorX + this.aimOffsetX >> 8) - (this.cameraX >> 8), (22 + (this.cursorY + this.aimOffsetY >> 8)) - (this.cameraY >> 8));
                }
            }
            screen.drawAnimation(17014, 1, 15, (22 + viewHeight) - 20);
            screen.drawString(new StringBuffer().append("").append(this.shotsLeft).toString(), 30, (22 + viewHeight) - 24, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
            if (this.cursorHideTime <= 0) {
                // While cursorHideTime is positive the cursor is hidden, but its bounds are still
                // recorded in the clip fields.
                this.animator.paint((this.cursorX >> 8) - (this.cameraX >> 8), (22 + (this.cursorY >> 8)) - (this.cameraY >> 8), screen);
            }
            this.clipX = ((this.cursorX >> 8) - (this.cameraX >> 8)) + this.animator.minX;
            this.clipY = ((this.cursorY >> 8) - (this.cameraY >> 8)) + this.animator.minY;
            this.clipW = this.animator.maxX - this.animator.minX;
            this.clipH = this.animator.maxY - this.animator.minY;
        }
        if (this.shotLineTime > 0) {
            graphics.setColor(16777215);
            graphics.drawLine(this.shotLineX1, this.shotLineY1, this.shotLineX2, this.shotLineY2);
            this.needsRedraw = true;
        }
        // A gauge is redrawn every frame while its troop's hitCount is 20 or less, or for 600 ms
        // after a flash, so drawGauge can blink it.
        if (this.units[this.playerIndex].hitCount <= 20 || System.currentTimeMillis() - this.leftFlashStart < 600) {
            this.dirtyFlags = (byte)(this.dirtyFlags | 1);
        }
        if (this.units[this.partnerIndex].hitCount <= 20 || System.currentTimeMillis() - this.rightFlashStart < 600) {
            this.dirtyFlags = (byte)(this.dirtyFlags | 2);
        }
        if (this.dirtyFlags > 0) {
            drawOverlay(graphics, screen);
        }
        graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        // Below 11000 ms the fill switches to 16711680 whenever timeLeft % 500 exceeds 250, so
        // 10700 draws the normal fill and 10800 the switched one, giving a blink. Exactly 0 also
        // gets the switched fill.
        if (!this.noTimeLimit) {
            if ((this.timeLeft >= 11000 || this.timeLeft % 500 <= 250) && this.timeLeft != 0) {
                graphics.setColor(-16777216);
            } else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(GameScreen2.screenWidth - 36, 24, 34, 11);
            graphics.setColor(2836755);
            graphics.drawRect(GameScreen2.screenWidth - 36, 24, 34, 11);
            screen.drawString(formatTime((long) this.timeLeft), (GameScreen2.screenWidth - 36) + 3, 27, Graphics.LEFT | Graphics.TOP);
        }
        // The objective counter mirrors the one in state 12, but reads the current stage and shows
        // objectiveProgress against column 3.
        if (this.missionRows[this.stage * 9 + 2] >= 0) {
            if (this.missionRows[this.stage * 9 + 3] < 10) {
                graphics.setColor(-16777216);
                graphics.fillRect(1, 24, 44, 11);
                graphics.setColor(2836755);
                graphics.drawRect(1, 24, 44, 11);
            } else {
                graphics.setColor(-16777216);
                graphics.fillRect(1, 24, 60, 11);
                graphics.setColor(2836755);
                graphics.drawRect(1, 24, 60, 11);
            }
            if (this.missionRows[this.stage * 9 + 2] == 0) {
                screen.drawAnimation(17014, 2, 11, 31);
            } else if (this.missionRows[this.stage * 9 + 2] == 1 || this.missionRows[this.stage * 9 + 2] == 3) {
                screen.drawAnimation(17014, 3, 11, 31);
            } else if (this.missionRows[this.stage * 9 + 2] == 4) {
                screen.drawAnimation(17014, 4, 11, 31);
            }
            screen.drawString(new StringBuffer().append("").append(this.objectiveProgress).append("/").append(this.missionRows[this.stage * 9 + 3]).toString(), 20, 27, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws a unit's health gauge, blinking while the unit's health is low or
     * its flash has been restarted.
     */
    private void drawGauge(Graphics graphics, int x, int y, int hitCount, int side) {
        // Fill width scales hitCount 0..120 to the 42-pixel bar, so 60 gives 21 px.
        int fillWidth = (hitCount * 42) / 120;
        int fillColor = 6749952;
        int shadeColor = 4897280;
        long currentTimeMillis = System.currentTimeMillis();
        // side is compared with playerIndex to pick whose flash start applies.
        long elapsed = currentTimeMillis - (side == this.playerIndex ? this.leftFlashStart : this.rightFlashStart);
        // At 20 or less health the elapsed time is folded into 0..499 so the gauge keeps blinking;
        // otherwise it blinks only in the first 500 ms after a flash.
        if (elapsed > 500 && ((side == this.playerIndex && this.units[this.playerIndex].hitCount <= 20) || (side == this.partnerIndex && this.units[this.partnerIndex].hitCount <= 20))) {
            elapsed = Math.abs(elapsed) % 500;
        }
        if (elapsed < 500) {
            // Inside the blink window the colours switch every 100 ms, when elapsed % 200 exceeds
            // 100.
            fillColor = elapsed % 200 > 100 ? 16777215 : 6749952;
            shadeColor = elapsed % 200 > 100 ? 16777215 : 4897280;
        }
        graphics.setColor(16737792);
        graphics.fillRect(x, y, 42, 1);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 1, 42, 1);
        graphics.setColor(16737792);
        graphics.fillRect(x, y + 2, 42, 1);
        graphics.setColor(12208640);
        graphics.fillRect(x, y + 3, 42, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, fillWidth, 1);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 1, fillWidth, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y + 2, fillWidth, 1);
        graphics.setColor(shadeColor);
        graphics.fillRect(x, y + 3, fillWidth, 1);
        // Four corner pixels round the ends of the bar.
        graphics.setColor(18266);
        graphics.fillRect(x, y, 1, 1);
        graphics.fillRect((x + 42) - 1, y, 1, 1);
        graphics.fillRect(x, y + 3, 1, 1);
        graphics.fillRect((x + 42) - 1, y + 3, 1, 1);
    }

    /**
     * Draws the HUD panels selected by the dirty flags, then the bottom bar.
     */
    private void drawOverlay(Graphics graphics, GameScreen2 screen) {
        int black = -16777216;
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Only the full mask 127 repaints the backgrounds of both HUD bars; smaller masks draw
        // just their own parts over the previous frame.
        if (this.dirtyFlags == 127) {
            graphics.setColor(black);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, 22);
            graphics.setColor(black);
            graphics.fillRect(0, GameScreen2.screenHeight - 26, GameScreen2.screenWidth, 26);
            graphics.setColor(1321220);
            graphics.fillRect(0, GameScreen2.screenHeight - 26, GameScreen2.screenWidth, 1);
            graphics.setColor(2254346);
            graphics.fillRect(0, (GameScreen2.screenHeight - 26) + 1, GameScreen2.screenWidth, 1);
            graphics.setColor(1122819);
            graphics.fillRect(0, (GameScreen2.screenHeight - 26) + 2, GameScreen2.screenWidth, 10);
            graphics.setColor(2254346);
            graphics.fillRect(0, (GameScreen2.screenHeight - 26) + 12, GameScreen2.screenWidth, 1);
            graphics.setColor(2254346);
            graphics.fillRect(0, 17, GameScreen2.screenWidth, 1);
            graphics.fillRect(0, 19, GameScreen2.screenWidth, 1);
            graphics.setColor(18266);
            graphics.fillRect(0, 20, GameScreen2.screenWidth, 1);
            graphics.setColor(1056035);
            graphics.fillRect(0, 21, GameScreen2.screenWidth, 1);
        }
        if ((this.dirtyFlags & 1) != 0) {
            // Frame 1 highlights the player's panel while running, or in state 4 when the player
            // is the active troop.
            screen.drawAnimation(17266, (this.state == STATE_RUNNING || (this.state == 4 && this.activeIndex == this.playerIndex)) ? 1 : 0, 0, 0);
            screen.drawFontText(225, 38, 4, Graphics.HCENTER | Graphics.TOP);
            TroopUnit troop = (TroopUnit)this.units[this.playerIndex];
            // Actions 11, 2 and 4 have their own icons; other actions draw none, leaving what was
            // there before.
            if (troop.action == 11) {
                screen.drawAnimation(17078, 0, 6, 14);
            } else if (troop.action == 2) {
                screen.drawAnimation(17090, 0, 6, 14);
            } else if (troop.action == 4) {
                screen.drawAnimation(17102, 0, 6, 14);
            }
            // The onRoad flag picks one of two icons.
            if (troop.onRoad) {
                screen.drawAnimation(17114, 0, 6, 6);
            } else {
                screen.drawAnimation(17126, 0, 6, 6);
            }
            // The player's index is passed as side, so drawGauge times the player's flash.
            drawGauge(graphics, 17, 14, troop.hitCount, this.playerIndex);
        }
        if ((this.dirtyFlags & 2) != 0) {
            screen.drawAnimation(17288, (this.state == 4 && this.activeIndex == this.partnerIndex) ? 1 : 0, GameScreen2.screenWidth, 0);
            screen.drawFontText(226, GameScreen2.screenWidth - 38, 4, Graphics.HCENTER | Graphics.TOP);
            TroopUnit troop = (TroopUnit)this.units[this.partnerIndex];
            if (troop.action == 11) {
                screen.drawAnimation(17078, 0, GameScreen2.screenWidth - 6, 14);
            } else if (troop.action == 2) {
                screen.drawAnimation(17090, 0, GameScreen2.screenWidth - 6, 14);
            } else if (troop.action == 4) {
                screen.drawAnimation(17102, 0, GameScreen2.screenWidth - 6, 14);
            }
            if (troop.onRoad) {
                screen.drawAnimation(17114, 0, GameScreen2.screenWidth - 6, 6);
            } else {
                screen.drawAnimation(17126, 0, GameScreen2.screenWidth - 6, 6);
            }
            drawGauge(graphics, (GameScreen2.screenWidth - 59) - 0, 14, troop.hitCount, this.partnerIndex);
        }
        // Bit 64 repaints the label strip; the label shows only while messageTime is positive.
        if ((this.dirtyFlags & 64) != 0) {
            graphics.setColor(1122819);
            graphics.fillRect(0, (GameScreen2.screenHeight - 26) + 2, GameScreen2.screenWidth, 10);
            if (this.messageTime > 0) {
                screen.drawString(this.currentLabel, GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight - 26) + 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if ((this.dirtyFlags & 8) != 0) {
            // The title uses frame 1, except when alarmOn and the player isn't docked. Then it
            // alternates with frame 0 every 500 ms of alarmTime.
            if (this.alarmTime % 1000 <= 500 || !this.alarmOn || ((TroopUnit)this.units[this.playerIndex]).docked) {
                screen.drawAnimation(16920, 1, GameScreen2.screenWidth >> 1, 0);
            } else {
                screen.drawAnimation(16920, 0, GameScreen2.screenWidth >> 1, 0);
            }
            screen.drawFontText(227, GameScreen2.screenWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        }
        drawBottomBar(graphics, screen);
        // Clearing the mask means later frames skip the HUD until something marks parts of it
        // dirty again.
        this.dirtyFlags = (byte)0;
    }

    /**
     * Draws the bottom bar with its left and right labels.
     */
    public final void drawBottomBar(Graphics graphics, GameScreen2 screen) {
        // Confined to the bottom 12 px and cleared first, so a shorter label leaves no trace of a
        // longer one.
        graphics.setClip(0, GameScreen2.screenHeight - 12, GameScreen2.screenWidth, 12);
        graphics.setColor(-16777216);
        graphics.fillRect(0, GameScreen2.screenHeight - 12, GameScreen2.screenWidth, 12);
        // A side's soft-key backdrop is drawn only when its label differs from a string of two
        // spaces.
        if (!"  ".equals(this.resources.getString(GameScreen2.leftSoftKey))) {
            screen.drawAnimation(17208, 0, 0, GameScreen2.screenHeight);
            screen.drawAnimation(17208, 0, 34, GameScreen2.screenHeight);
        }
        if (!"  ".equals(this.resources.getString(GameScreen2.rightSoftKey))) {
            screen.drawAnimation(17226, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            screen.drawAnimation(17226, 0, GameScreen2.screenWidth - 34, GameScreen2.screenHeight);
        }
        // The labels are drawn even when they are the two-space string.
        screen.drawString(this.resources.getString(GameScreen2.leftSoftKey), 37, GameScreen2.screenHeight - 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
        screen.drawString(this.resources.getString(GameScreen2.rightSoftKey), (GameScreen2.screenWidth - 20) - 17, GameScreen2.screenHeight - 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Builds the mini-map image at four pixels per map tile, with a 16-pixel
     * grid.
     */
    public final void buildMapImage() {
        // The image is four pixels per tile: a map of 40 by 30 tiles gives a 160 by 120 image.
        int tileCols = GameScreen2.mapInfo[3];
        int tileRows = GameScreen2.mapInfo[4];
        int imageWidth = tileCols << 2;
        int imageHeight = tileRows << 2;
        background = Image.createImage(imageWidth, imageHeight);
        Graphics g = background.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, imageWidth, imageHeight);
        g.setColor(1783110);
        // Grid lines every 16 image pixels, that is every four tiles.
        for (int i = 0; i < (tileCols << 2); i += 16) g.drawLine(i, 0, i, tileRows << 2);
        for (int i = 0; i < (tileRows << 2); i += 16) g.drawLine(0, i, tileCols << 2, i);
        // Fill every tile whose value is neither 1 nor 4
        for (int tx = 0; tx < tileCols; ++tx) {
            for (int ty = 0; ty < tileRows; ++ty) {
                // collisionMap must hold at least tileCols * tileRows bytes.
                byte tileValue = collisionMap[tx + ty * tileCols];
                if (tileValue != 1 && tileValue != 4) {
                    g.setColor(1783110);
                    g.fillRect(tx << 2, ty << 2, 4, 4);
                }
            }
        }
        g.setColor(5217489);
        // The viewport size is fixed and independent of the image size.
        mapViewWidth = 160;
        mapViewHeight = 137;
    }

    /**
     * Draws the mini-map panel with unit markers. With {@code forceOverride}
     * the screen is cleared and the title and legend are drawn first.
     */
    private void drawMinimap(Graphics graphics, GameScreen2 screen, boolean forceOverride) {
        int mmPanelX = (GameScreen2.screenWidth >> 1) - 81;
        int mmPanelY = 0;
        int mmInnerX = mmPanelX + 10;
        int mapLeft = mmPanelX;
        int markerColor = -8631794;

        int mmViewW = mapViewWidth; // minimap viewport width

        int mmViewH = mapViewHeight; // minimap viewport height

        // fullRedraw draws the black background, title 228 and the legend of troop, enemy and
        // marker symbols beside texts 225 to 231.
        if (forceOverride) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            screen.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);
            screen.drawFontText(228, 62, 7, Graphics.LEFT | Graphics.TOP);
            screen.drawAnimation(33746, 0, mmInnerX, 163);
            screen.drawFontText(225, mmInnerX + 7, 157, Graphics.LEFT | Graphics.TOP);
            screen.drawAnimation(33710, 0, mmInnerX, 173);
            screen.drawFontText(226, mmInnerX + 7, 167, Graphics.LEFT | Graphics.TOP);
            screen.drawAnimation(33722, 0, mmInnerX + 70, 163);
            screen.drawFontText(229, mmInnerX + 77, 157, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(markerColor);
            graphics.fillRect(mmInnerX + 67, 171, 5, 5);
            screen.drawFontText(231, mmInnerX + 77, 167, Graphics.LEFT | Graphics.TOP);
            screen.drawAnimation(33734, 0, mmInnerX + 70, 183);
            screen.drawFontText(230, mmInnerX + 77, 177, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(2836755);
        // Map frame 161 by 138 above a 36-pixel legend frame.
        graphics.drawRect(mmPanelX, mmPanelY + 17, 161, 138);
        graphics.drawRect(mmPanelX, mmPanelY + 155, 161, 36);

        // Clip to map viewport
        graphics.setClip(mapLeft + 1, mmPanelY + 18, mmViewW, mmViewH);
        // previewX and previewY scroll the mini-map in fixed point.
        graphics.drawImage(background, mapLeft - (this.previewX >> 8), (mmPanelY + 17) - (this.previewY >> 8), Graphics.LEFT | Graphics.TOP);

        // ── Draw unit icons ──────────────────────────────────────────────────
        for (int idx = 0; idx < this.units.length; idx++) {
            if (this.units[idx] != null) {
                if ((this.units[idx].state == 11 && this.units[idx].action != 10 && this.missionRows[this.stage * 9 + 2] == 0)
                        || this.units[idx].state == 27 || this.units[idx].state == 26 || this.units[idx].state == 66
                        || this.units[idx].state == 28 || this.units[idx].state == 25 || this.units[idx].state == 57
                        || (this.units[idx].state == 46 && this.units[idx].action == 4)) {
                    // >> 10 turns 8.8 map units into mini-map pixels at four map pixels each: posX
                    // 40960, map pixel 160, lands 40 px in.
                    int markX = (this.units[idx].posX >> 10) + mapLeft - (this.previewX >> 8);
                    int markY = ((this.units[idx].posY >> 10) + 17) - 2 - (this.previewY >> 8);
                    screen.drawAnimation(33734, 0, markX, markY);
                } else {
                    if ((this.units[idx].state == 3 || this.units[idx].state == 4 || this.units[idx].state == 5 || this.units[idx].state == 6
                            || this.units[idx].state == 24 || this.units[idx].state == 29)
                            && this.units[idx].action != 10 && this.units[idx].action != 9
                            && (hasClearPathBetween(this.units[idx], this.units[this.playerIndex])
                            || hasClearPathBetween(this.units[idx], this.units[this.partnerIndex]))) {
                        screen.drawAnimation(33722, 0,
                                (this.units[idx].posX >> 10) + mapLeft - (this.previewX >> 8),
                                ((this.units[idx].posY >> 10) + 17) - (this.previewY >> 8));
                    }
                }
            }
            if (this.units[idx] != null
                    && (this.units[idx].state == 8 || this.units[idx].state == 28
                    || this.units[idx].state == 9 || this.units[idx].state == 58) && this.units[idx].action != 10) {
                graphics.setColor(markerColor);
                graphics.fillRect(((this.units[idx].posX >> 10) + mapLeft - 3) - (this.previewX >> 8),
                        ((this.units[idx].posY >> 10) + 17 - 3) - (this.previewY >> 8), 7, 4);
            }
        }
        // Troop markers are drawn last so they sit above other markers.
        screen.drawAnimation(33746, 0,
                (this.units[this.playerIndex].posX >> 10) + mapLeft - (this.previewX >> 8),
                ((this.units[this.playerIndex].posY >> 10) + 17) - (this.previewY >> 8));
        screen.drawAnimation(33710, 0,
                (this.units[this.partnerIndex].posX >> 10) + mapLeft - (this.previewX >> 8),
                ((this.units[this.partnerIndex].posY >> 10) + 17) - (this.previewY >> 8));

        screen.drawFontText(232, (mmPanelX + mmViewW) - 6, mmPanelY + 10 + 17, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        graphics.drawLine(mmPanelX + mmViewW - 8, mmPanelY + 3 + 17, mmPanelX + mmViewW - 8, mmPanelY + 7 + 17);
        graphics.drawLine(mmPanelX + mmViewW - 8, mmPanelY + 3 + 17, mmPanelX + mmViewW - 5, mmPanelY + 6 + 17);
        graphics.drawLine(mmPanelX + mmViewW - 8, mmPanelY + 35, mmPanelX + mmViewW - 8, mmPanelY + 38);
    }

   // Draws the options window, optionally redrawing the game view behind it first.
   private void drawOptionsMenu(Graphics graphics, GameScreen2 caller, boolean redrawView) {
      // fullRedraw redraws the game view behind the window, with the blank cover while aiming.
      if (redrawView) {
         graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         caller.drawTileMap(0, -(this.cameraX >> 8), 22 - (this.cameraY >> 8));
         if (this.aiming) {
            for (int col = 0; col <= GameScreen2.screenWidth / 32; ++col) {
               for (int row = 0; row <= viewHeight / 32; ++row) {
                  graphics.drawImage(GameScreen2.blankImage, col * 32, 22 + row * 32, Graphics.LEFT | Graphics.TOP);
               }
            }
         } else {
            this.drawSprites(graphics, caller);
         }

         this.drawOverlay(graphics, caller);
      }

      // The panel is 120 px wide and centred on screen. Its 6 px cut corners are made of 1 px
      // columns of shrinking height.
      int left = (GameScreen2.screenWidth >> 1) - 60;
      graphics.setColor(1321220);
      graphics.fillRect(left, 60, 114, 15);

      for (int step = 0; step < 6; ++step) {
         graphics.fillRect(left + 120 - (6 - step), 61 + step, 1, 15 - step);
      }

      graphics.setColor(1122819);

      for (int step = 0; step < 6; ++step) {
         graphics.fillRect(left + step, 75, 1, 42 + step);
      }

      graphics.fillRect(left + 6, 75, 114, 48);
      graphics.setColor(2254346);
      graphics.drawLine(left, 60, left + 120 - 6, 60);
      graphics.drawLine(left + 120 - 6, 60, left + 120, 66);
      graphics.drawLine(left + 120, 66, left + 120, 123);
      graphics.drawLine(left + 120, 74, left, 74);
      graphics.drawLine(left + 120, 123, left + 6, 123);
      graphics.drawLine(left + 6, 123, left, 117);
      graphics.drawLine(left, 117, left, 60);
      caller.drawText(13, GameScreen2.screenWidth >> 1, 62, Graphics.HCENTER | Graphics.TOP);
      graphics.setColor(1321220);
      // Each entry is 13 px tall, so the highlight moves 13 px per settingsIndex step.
      graphics.fillRect((GameScreen2.screenWidth >> 1) - 60 + 7, 78 + 13 * this.settingsIndex + 1 + 1, 106, 12);
      graphics.setColor(2254346);
      graphics.drawRect((GameScreen2.screenWidth >> 1) - 60 + 6, 78 + 13 * this.settingsIndex + 1, 106, 12);
      // Three rows 13 px apart from y 80; each shows the on or off text of its setting.
      if (GameScreen2.soundOn) {
         caller.drawText(25, GameScreen2.screenWidth >> 1, 80, Graphics.HCENTER | Graphics.TOP);
      } else {
         caller.drawText(26, GameScreen2.screenWidth >> 1, 80, Graphics.HCENTER | Graphics.TOP);
      }

      if (GameScreen2.vibrateOn) {
         caller.drawText(27, GameScreen2.screenWidth >> 1, 93, Graphics.HCENTER | Graphics.TOP);
      } else {
         caller.drawText(28, GameScreen2.screenWidth >> 1, 93, Graphics.HCENTER | Graphics.TOP);
      }

      if (GameScreen2.subtitlesOn) {
         caller.drawText(29, GameScreen2.screenWidth >> 1, 106, Graphics.HCENTER | Graphics.TOP);
         return;
      }

      caller.drawText(30, GameScreen2.screenWidth >> 1, 106, Graphics.HCENTER | Graphics.TOP);
   }

   // Draws the pause menu, optionally redrawing the game view behind it first.
   private void drawPauseMenu(Graphics graphics, GameScreen2 caller, boolean redrawView) {
      if (redrawView) {
         graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         caller.drawTileMap(0, -(this.cameraX >> 8), 22 - (this.cameraY >> 8));
         if (this.aiming) {
            for (int col = 0; col <= GameScreen2.screenWidth / 32; ++col) {
               for (int row = 0; row <= viewHeight / 32; ++row) {
                  graphics.drawImage(GameScreen2.blankImage, col * 32, 22 + row * 32, Graphics.LEFT | Graphics.TOP);
               }
            }
         } else {
            this.drawSprites(graphics, caller);
         }

         this.drawOverlay(graphics, caller);
      }

      // Panel 148 px wide centred on screen, with a title bar from y 52 to 66 and a body to y 164.
      int left = (GameScreen2.screenWidth >> 1) - 74;
      graphics.setColor(1321220);
      graphics.fillRect(left, 52, 142, 15);

      for (int step = 0; step < 6; ++step) {
         graphics.fillRect(left + 148 - (6 - step), 53 + step, 1, 15 - step);
      }

      graphics.setColor(1122819);

      for (int step = 0; step < 6; ++step) {
         graphics.fillRect(left + step, 67, 1, 91 + step);
      }

      graphics.fillRect(left + 6, 67, 142, 97);
      graphics.setColor(2254346);
      graphics.drawLine(left, 52, left + 148 - 6, 52);
      graphics.drawLine(left + 148 - 6, 52, left + 148, 58);
      graphics.drawLine(left + 148, 58, left + 148, 164);
      graphics.drawLine(left + 148, 66, left, 66);
      graphics.drawLine(left + 148, 164, left + 6, 164);
      graphics.drawLine(left + 6, 164, left, 158);
      graphics.drawLine(left, 158, left, 52);
      caller.drawText(22, GameScreen2.screenWidth >> 1, 55, Graphics.HCENTER | Graphics.TOP);
      graphics.setColor(1321220);
      graphics.fillRect((GameScreen2.screenWidth >> 1) - 74 + 7, 70 + 13 * this.pauseMenuIndex + 1 + 1, 134, 12);
      graphics.setColor(2254346);
      graphics.drawRect((GameScreen2.screenWidth >> 1) - 74 + 2, 70 + 13 * this.pauseMenuIndex + 1, 144, 12);
      // Seven rows 13 px apart from y 72 match pauseMenuIndex 0 to 6; row 2 reads text 177 while
      // aiming and 178 otherwise.
      caller.drawText(172, GameScreen2.screenWidth >> 1, 72, Graphics.HCENTER | Graphics.TOP);
      caller.drawText(176, GameScreen2.screenWidth >> 1, 85, Graphics.HCENTER | Graphics.TOP);
      if (this.aiming) {
         caller.drawText(177, GameScreen2.screenWidth >> 1, 98, Graphics.HCENTER | Graphics.TOP);
      } else {
         caller.drawText(178, GameScreen2.screenWidth >> 1, 98, Graphics.HCENTER | Graphics.TOP);
      }

      // A cross marks row 2 while the player is docked or in action 13, the case in which onKeys
      // skips that row.
      if (((TroopUnit) this.units[this.playerIndex]).docked || this.units[this.playerIndex].action == 13) {
         graphics.setColor(-65536);
         graphics.drawLine((GameScreen2.screenWidth >> 1) - 74 + 12, 102, (GameScreen2.screenWidth >> 1) - 74 + 16, 106);
         graphics.drawLine((GameScreen2.screenWidth >> 1) - 74 + 12, 106, (GameScreen2.screenWidth >> 1) - 74 + 16, 102);
      }

      caller.drawText(13, GameScreen2.screenWidth >> 1, 111, Graphics.HCENTER | Graphics.TOP);
      caller.drawText(14, GameScreen2.screenWidth >> 1, 124, Graphics.HCENTER | Graphics.TOP);
      caller.drawText(174, GameScreen2.screenWidth >> 1, 137, Graphics.HCENTER | Graphics.TOP);
      caller.drawText(175, GameScreen2.screenWidth >> 1, 150, Graphics.HCENTER | Graphics.TOP);
   }

   // Places the camera midway between the player and partner units, within the camera bounds.
   public final void centerCamera() {
      // The camera jumps at once; computeScrollTarget computes the same point as a target to glide
      // to.
      this.cursorSpeedX = 0;
      this.cursorSpeedY = 0;
      // With cursorX and cursorY set to the player's position, the ranges below cover exactly the
      // player and the partner.
      this.cursorX = this.units[this.playerIndex].posX;
      this.cursorY = this.units[this.playerIndex].posY;
      int minX = this.cursorX;
      int maxX = this.cursorX;
      if (this.units[this.playerIndex].posX < minX) {
         minX = this.units[this.playerIndex].posX;
      }

      if (this.units[this.partnerIndex].posX < minX) {
         minX = this.units[this.partnerIndex].posX;
      }

      if (this.units[this.playerIndex].posX > maxX) {
         maxX = this.units[this.playerIndex].posX;
      }

      if (this.units[this.partnerIndex].posX > maxX) {
         maxX = this.units[this.partnerIndex].posX;
      }

      // Coordinates are 8.8 fixed point, and + binds tighter than >>, so this is the midpoint.
      // screenWidth << 7 is half the screen in 8.8; for example, 240 px gives 30720. The result is
      // kept between cameraMinX and cameraMaxX.
      this.cameraX = (maxX + minX >> 1) - (GameScreen2.screenWidth << 7);
      if (this.cameraX < this.cameraMinX) {
         this.cameraX = this.cameraMinX;
      }

      if (this.cameraX > this.cameraMaxX) {
         this.cameraX = this.cameraMaxX;
      }

      int minY = this.cursorY;
      int maxY = this.cursorY;
      if (this.units[this.playerIndex].posY < minY) {
         minY = this.units[this.playerIndex].posY;
      }

      if (this.units[this.partnerIndex].posY < minY) {
         minY = this.units[this.partnerIndex].posY;
      }

      if (this.units[this.playerIndex].posY > maxY) {
         maxY = this.units[this.playerIndex].posY;
      }

      if (this.units[this.partnerIndex].posY > maxY) {
         maxY = this.units[this.partnerIndex].posY;
      }

      // viewHeight << 7 is half the view in 8.8: a 160-pixel view gives 20480, 80 px.
      this.cameraY = (maxY + minY >> 1) - (viewHeight << 7);
      if (this.cameraY < this.cameraMinY) {
         this.cameraY = this.cameraMinY;
      }

      if (this.cameraY > this.cameraMaxY) {
         this.cameraY = this.cameraMaxY;
      }
   }

   // Sets the scroll target midway between the player and partner units and the speed to reach it.
   public final void computeScrollTarget() {
      // Same midpoint and clamping as centerCamera, stored as a target so scrollCamera glides
      // there.
      this.cursorSpeedX = 0;
      this.cursorSpeedY = 0;
      this.cursorX = this.units[this.playerIndex].posX;
      this.cursorY = this.units[this.playerIndex].posY;
      int minX = this.cursorX;
      int maxX = this.cursorX;
      if (this.units[this.playerIndex].posX < minX) {
         minX = this.units[this.playerIndex].posX;
      }

      if (this.units[this.partnerIndex].posX < minX) {
         minX = this.units[this.partnerIndex].posX;
      }

      if (this.units[this.playerIndex].posX > maxX) {
         maxX = this.units[this.playerIndex].posX;
      }

      if (this.units[this.partnerIndex].posX > maxX) {
         maxX = this.units[this.partnerIndex].posX;
      }

      // Clamped to the stage camera bounds, like centerCamera.
      this.cameraTargetX = (maxX + minX >> 1) - (GameScreen2.screenWidth << 7);
      if (this.cameraTargetX < this.cameraMinX) {
         this.cameraTargetX = this.cameraMinX;
      }

      if (this.cameraTargetX > this.cameraMaxX) {
         this.cameraTargetX = this.cameraMaxX;
      }

      int minY = this.cursorY;
      int maxY = this.cursorY;
      if (this.units[this.playerIndex].posY < minY) {
         minY = this.units[this.playerIndex].posY;
      }

      if (this.units[this.partnerIndex].posY < minY) {
         minY = this.units[this.partnerIndex].posY;
      }

      if (this.units[this.playerIndex].posY > maxY) {
         maxY = this.units[this.playerIndex].posY;
      }

      if (this.units[this.partnerIndex].posY > maxY) {
         maxY = this.units[this.partnerIndex].posY;
      }

      this.cameraTargetY = (maxY + minY >> 1) - (viewHeight << 7);
      if (this.cameraTargetY < this.cameraMinY) {
         this.cameraTargetY = this.cameraMinY;
      }

      if (this.cameraTargetY > this.cameraMaxY) {
         this.cameraTargetY = this.cameraMaxY;
      }

      // Differences are in 8.8 map units and can be negative; Java division truncates toward zero
      // on both signs.
      int dy = this.cameraTargetY - this.cameraY;
      int dx = this.cameraTargetX - this.cameraX;
      // scrollSpeedY holds the vertical speed and scrollSpeedX the horizontal one, both in 8.8 units
      // per ms, so scrollCamera arrives in about 400 ms. A distance under 400 units gives a speed
      // of 0, and that axis stays put.
      this.scrollSpeedY = dy / 400;
      this.scrollSpeedX = dx / 400;
   }

   // Moves the camera towards its scroll target, stopping at the map edges and at the target.
   public final void scrollCamera(int deltaTimeMs) {
      // Speeds are per ms, so the step scales with the frame time.
      this.cameraX += this.scrollSpeedX * deltaTimeMs;
      this.cameraY += this.scrollSpeedY * deltaTimeMs;
      if (this.cameraX < 0) {
         this.cameraX = 0;
      }

      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      // mapWidth - screenWidth << 8 parses as (mapWidth - screenWidth) << 8, because shift binds
      // looser than minus.
      if (this.cameraX > this.mapWidth - GameScreen2.screenWidth << 8) {
         this.cameraX = this.mapWidth - GameScreen2.screenWidth << 8;
         this.scrollSpeedX = 0;
      }

      if (this.cameraY > this.mapHeight - viewHeight << 8) {
         this.cameraY = this.mapHeight - viewHeight << 8;
         this.scrollSpeedY = 0;
      }

      // Passing the target in the direction of travel snaps to it and stops that axis.
      if (this.scrollSpeedX > 0 && this.cameraX > this.cameraTargetX || this.scrollSpeedX < 0 && this.cameraX < this.cameraTargetX) {
         this.scrollSpeedX = 0;
         this.cameraX = this.cameraTargetX;
      }

      if (this.scrollSpeedY > 0 && this.cameraY > this.cameraTargetY || this.scrollSpeedY < 0 && this.cameraY < this.cameraTargetY) {
         this.scrollSpeedY = 0;
         this.cameraY = this.cameraTargetY;
      }
   }

   /**
    * Advances one frame of deltaTimeMs: shared timers first, then a block per state, then the
    * letterbox step, which runs in every state. Blocks are separate if statements, so a
    * changeState made early in a tick lets a later block of the new state run in the same tick,
    * for example state 14 switching to STATE_SCENE.
    */
   public final void onTick(int deltaTimeMs) {
      if (this.paused) {
         return;
      }

      // keyCooldown may go below 0; only positive values block keys.
      if (this.keyCooldown > 0)
         this.keyCooldown -= deltaTimeMs;

      // stateTime counts ms since the current state or script step began.
      this.stateTime += deltaTimeMs;

      this.cursorHideTime -= deltaTimeMs;
      if (this.cursorHideTime <= 0)
         this.cursorHideTime = 0;

      // The mini-map image is four pixels per tile, so its width in pixels is the column count <<
      // 2.
      if (this.state == STATE_MAP) {
         int mapPixelW = GameScreen2.mapInfo[3] << 2;
         int mapPixelH = GameScreen2.mapInfo[4] << 2;
         this.previewX += this.horizontalStep * deltaTimeMs;
         this.previewY += this.verticalStep * deltaTimeMs;
         if (this.previewX < 0)
            this.previewX = 0;

         if (this.previewX > mapPixelW - this.mapViewWidth << 8)
            this.previewX = mapPixelW - this.mapViewWidth << 8;

         if (this.previewY < 0)
            this.previewY = 0;

         if (this.previewY > mapPixelH - this.mapViewHeight << 8)
            this.previewY = mapPixelH - this.mapViewHeight << 8;
      }

      // State 14 slides the dialog in at 30 per ms. 20992 is 82 << 8, reached after about 700 ms,
      // after which the letterbox opens at 70 per ms.
      if (this.state == 14) {
         this.dirtyFlags = 127;
         this.dialogSlide += 30 * deltaTimeMs;
         if (this.dialogSlide >= 20992) {
            this.dialogSlide = 20992;
            if (this.letterboxHeight == 0)
               this.letterboxHeight = 1;
            this.letterboxSpeed = 70;
         }

         // letterboxHeight advances by letterboxSpeed per ms at the end of update. This check predicts
         // that step and switches to state 9 before the value would pass 5120. Started at 1 with
         // speed 70, that takes about 73 ms after dialogSlide holds.
         if (this.letterboxHeight + this.letterboxSpeed * deltaTimeMs > 5120) {
            this.letterboxHeight = 5120;
            this.letterboxSpeed = 0;
            this.changeState(STATE_SCENE);
            GameScreen2.vibrate();
         }

         // Effect sprites keep animating while the dialog slides in.
         for (int i = 0; i < this.spriteCount; i++)
            this.effectSprites[i].advance(deltaTimeMs);
      }

      if (this.state == 15) {
         // The fade-out waits until letterboxHeight has run down to zero. After the last stage it starts
         // at once.
         if (this.letterboxHeight <= 0 || this.stage >= this.stageCount)
            this.dialogSlide -= 30 * deltaTimeMs;
         this.dirtyFlags = 127;
         // From 20992 at 30 per ms the dialog needs about 700 ms to slide out.
         if (this.dialogSlide <= 0)
            this.changeState(this.scriptEndState);
      }

      if (this.state == STATE_SCENE) {
         this.scrollCamera(deltaTimeMs);
         this.portrait.advance(deltaTimeMs);
         for (int i = 0; i < this.spriteCount; i++)
            this.effectSprites[i].advance(deltaTimeMs);

         // Each script step is a 10-int row of scriptSteps at scriptStart + scriptStep. Field 3 is its
         // duration in ms and field 4 an extra wait, so a step ends after field 3 + field 4 ms. A
         // step whose field 4 is below zero only ends once messageShown is set.
         if ((this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 4] > -1 || this.messageShown)
                 && this.stateTime > this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 3]
                 + this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 4]) {
            // The confirm flag is used up by the step it ended.
            messageShown = false;

            // scriptLength counts the steps. After the last one, the fade direction depends on whether
            // all stages are done (30 grows letterboxHeight, -70 shrinks it), and the camera gets a 400
            // ms scroll target for state 15.
            if (this.scriptStep + 1 >= this.scriptLength) {
               if (this.stage >= this.stageCount) {
                  letterboxSpeed = 30;
               } else {
                  letterboxSpeed = -70;
               }
               computeScrollTarget();
               this.changeState(15);
               return;
            }

            this.scriptStep++;
            // On step 2 of a scene before the last stage, the troops move to the positive start
            // coordinates, take onRoad from their tiles and face column 8, as refresh does after a
            // retry.
            if (this.scriptStep == 2 && this.stage < this.stageCount) {
               if (this.playerStartX > 0)
                  this.units[this.playerIndex].posX = this.playerStartX;
               if (this.playerStartY > 0)
                  this.units[this.playerIndex].posY = this.playerStartY;
               if (this.partnerStartX > 0)
                  this.units[this.partnerIndex].posX = this.partnerStartX;
               if (this.partnerStartY > 0)
                  this.units[this.partnerIndex].posY = this.partnerStartY;

               ((TroopUnit) this.units[this.playerIndex]).onRoad =
                       this.collisionMap[this.tileIndex(this.playerStartX >> 8, this.playerStartY >> 8)] == 4;
               ((TroopUnit) this.units[this.partnerIndex]).onRoad =
                       this.collisionMap[this.tileIndex(this.partnerStartX >> 8, this.partnerStartY >> 8)] == 4;
               this.units[this.playerIndex].action = 2;
               this.units[this.partnerIndex].action = 2;
               this.units[this.playerIndex].setFacing(this.missionRows[this.stage * 9 + 8]);
               this.units[this.partnerIndex].setFacing(this.missionRows[this.stage * 9 + 8]);
            }

            // A negative step position follows the player unit instead of a fixed map point.
            if (this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 1] < 0) {
               this.cameraTargetX = this.units[this.playerIndex].posX - (GameScreen2.screenWidth << 7);
               this.cameraTargetY = this.units[this.playerIndex].posY - (GameScreen2.screenHeight << 7);
            } else {
               this.cameraTargetX = (this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 1] << 8)
                       - (GameScreen2.screenWidth << 7);
               this.cameraTargetY = (this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 2] << 8)
                       - (GameScreen2.screenHeight << 7);
            }

            // Steps after 1 keep the target inside the stage camera bounds; step 1 may look
            // anywhere on the map.
            if (this.scriptStep > 1) {
               if (this.cameraTargetX < this.cameraMinX)
                  this.cameraTargetX = this.cameraMinX;
               if (this.cameraTargetX > this.cameraMaxX)
                  this.cameraTargetX = this.cameraMaxX;
               if (this.cameraTargetY < this.cameraMinY)
                  this.cameraTargetY = this.cameraMinY;
               if (this.cameraTargetY > this.cameraMaxY)
                  this.cameraTargetY = this.cameraMaxY;
            } else {
               if (this.cameraTargetX < 0)
                  this.cameraTargetX = 0;
               if (this.cameraTargetY < 0)
                  this.cameraTargetY = 0;
               if (this.cameraTargetX > this.mapWidth - GameScreen2.screenWidth << 8)
                  this.cameraTargetX = this.mapWidth - GameScreen2.screenWidth << 8;
               if (this.cameraTargetY > this.mapHeight - viewHeight << 8)
                  this.cameraTargetY = this.mapHeight - viewHeight << 8;
            }

            // Pan speed spreads the distance over column 3 ms: 25600 units (100 px) in 1000 ms
            // gives 25 per ms. A column of 0 or less keeps the earlier speed.
            if (this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 3] > 0) {
               int dy = this.cameraTargetY - this.cameraY;
               int dx = this.cameraTargetX - this.cameraX;
               this.scrollSpeedY = dy / this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 3];
               this.scrollSpeedX = dx / this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 3];
            }

            // Field 7 is how many effect sprites this step starts. effectRow first moves past the
            // previous step's sprites, so effectRows is read as consecutive 8-int rows. After a
            // step with none (spriteCount -1), the offset is not advanced.
            if (this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 7] > 0) {
               if (this.spriteCount > 0)
                  this.effectRow = this.effectRow + this.spriteCount;
               this.spriteCount = this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 7];

               for (int i = 0; i < this.spriteCount; i++) {
                  this.effectSprites[i].play(this.effectRows[8 * (this.effectRow + i)], true, true);
                  // Velocity is the start-to-end distance in 8.8 divided by the travel ms; 204 px
                  // over 2000 ms gives 26.
                  this.spriteVelocity[i << 1] = ((this.effectRows[8 * (this.effectRow + i) + 3] << 8)
                          - (this.effectRows[8 * (this.effectRow + i) + 1] << 8))
                          / this.effectRows[8 * (this.effectRow + i) + 5];
                  this.spriteVelocity[(i << 1) + 1] = ((this.effectRows[8 * (this.effectRow + i) + 4] << 8)
                          - (this.effectRows[8 * (this.effectRow + i) + 2] << 8))
                          / this.effectRows[8 * (this.effectRow + i) + 5];
               }
            } else {
               this.spriteCount = -1;
            }

            // The next step's duration counts from here.
            this.stateTime = 0;
            this.portrait.play(this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 6], true, true);
            // Timed steps offer only the right command 10 to skip; confirm steps also offer
            // command 2.
            if (this.scriptSteps[(this.scriptStart + this.scriptStep) * 10 + 4] > -1)
               this.resources.setSoftKeys(-1, 10);
            else
               this.resources.setSoftKeys(2, 10);
         }
      }

      // In the order bar the cursor and camera still move, but units are not updated.
      if (this.state == 4) {
         this.updateCamera(deltaTimeMs);
      }

      if (this.state == 13) {
         // After 2 s the transition shrinks. Once letterboxHeight reaches 0, the stage's level (field 0
         // of its row of missionRows) is loaded.
         if (this.stateTime > 2000) {
            // Once 2000 ms have passed, -70 per ms closes the full-height bars set on entry: a
            // 160-pixel view (40960) takes about 585 ms.
            this.letterboxSpeed = -70;
         }
         if (this.letterboxHeight == 0) {
            this.letterboxSpeed = 0;
            this.scriptId = this.missionRows[this.stage * 9];
            this.changeState(14);
         }
      }

      if ((this.state == 8 || this.state == 22)
              && this.letterboxHeight >= GameScreen2.screenHeight << 8) {
         this.letterboxSpeed = 0;
      }

      // State 11 shows its caption for 1000 ms, then plays the stage's script scene.
      if (this.state == 11 && this.stateTime > 1000) {
         this.scriptId = this.missionRows[this.stage * 9];
         this.changeState(STATE_SCENE);
      }

      // After 1000 ms, state 12 reads the stage with setupStage and opens the stage intro through
      // state 14.
      if (this.state == 12 && this.stateTime > 1000) {
         this.scriptId = this.missionRows[this.stage * 9];
         this.setupStage();
         this.changeState(14);
      }

      // State 18 moves the cursor and camera without updating units.
      if (this.state == 18) {
         this.updateCamera(deltaTimeMs);
         this.scrollCamera(deltaTimeMs);
      }

      // Running state: camera, alarm and label timers, units, triggers, camera limits, countdown
      // and stage end, in that order.
      if (this.state == STATE_RUNNING) {
         this.scrollCamera(deltaTimeMs);
         if (this.alarmOn) {
            this.alarmTime -= deltaTimeMs;
            this.alarmOn = this.alarmTime > 0;
            // While docked, the alarm counts down without redrawing the title.
            if (!((TroopUnit) this.units[this.playerIndex]).docked)
               this.dirtyFlags = (byte) (this.dirtyFlags | 8);
         }

         // When the label expires, bit 64 repaints the strip so the text disappears.
         if (this.messageTime > 0) {
            this.messageTime -= deltaTimeMs;
            if (this.messageTime <= 0)
               this.dirtyFlags = (byte) (this.dirtyFlags | 64);
         }

         if (this.shotLineTime > 0) {
            this.shotLineTime -= deltaTimeMs;
            this.needsRedraw = true;
         }

         // playTime grows only while running, so menus and scenes are not counted.
         this.playTime += deltaTimeMs;

         // Cursor and camera move before units update, and triggers are tested on the updated
         // positions.
         this.updateCamera(deltaTimeMs);
         this.updateUnits(deltaTimeMs);
         int triggerIndex;
         // The player's trigger goes through triggerCheckpoint, which can also show hints; the
         // partner's trigger below can only complete the goal.
         if ((triggerIndex = this.findTriggerAt(this.units[this.playerIndex].posX >> 8,
                 this.units[this.playerIndex].posY >> 8)) >= 0)
            this.triggerCheckpoint(triggerIndex);

         partnerTrigger:
         if ((triggerIndex = this.findTriggerAt(this.units[this.partnerIndex].posX >> 8,
                 this.units[this.partnerIndex].posY >> 8)) >= 0) {
            // A trigger already marked used in triggerTable (6 ints per trigger, field 5) is
            // passed over; the rest of the frame still runs.
            if (this.triggerTable[triggerIndex * 6 + 5] == 1)
               break partnerTrigger;

            // Field 1 of the 9-int row of missionRows is this stage's goal trigger. It only counts with
            // objectiveDone, and when there is a target unit that unit must stand on the same
            // trigger.
            if (triggerIndex == this.missionRows[this.stage * 9 + 1]) {
               if (this.objectiveDone) {
                  if (this.escortIndex < 0) {
                     this.triggerTable[triggerIndex * 6 + 5] = 1;
                     this.checkpointReached = true;
                  } else if (this.findTriggerAt(this.units[this.escortIndex].posX >> 8,
                          this.units[this.escortIndex].posY >> 8) == triggerIndex) {
                     this.triggerTable[triggerIndex * 6 + 5] = 1;
                     this.checkpointReached = true;
                  } else {
                     this.showMessageChars(this.resources.getTextChars(223), 1);
                  }
               }
               break partnerTrigger;
            }
         }

         // Aiming centres the camera on the cursor; otherwise a troop in action 4 forces a full
         // map redraw.
         if (this.aiming) {
            this.cameraX = this.cursorX - (GameScreen2.screenWidth << 7);
            this.cameraY = this.cursorY - (GameScreen2.screenHeight << 7);
         } else if (this.units[this.playerIndex].action == 4 || this.units[this.partnerIndex].action == 4) {
            this.needsRedraw = true;
         }

         // When viewInMap is set, the camera itself is clamped to the play bounds. Otherwise only
         // the scroll target is kept within the map, with 22 px less height.
         if (GameScreen2.viewInMap) {
            if (this.cameraX < this.cameraMinX)
               this.cameraX = this.cameraMinX;
            if (this.cameraX > this.cameraMaxX)
               this.cameraX = this.cameraMaxX;
            if (this.cameraY < this.cameraMinY)
               this.cameraY = this.cameraMinY;
            if (this.cameraY > this.cameraMaxY)
               this.cameraY = this.cameraMaxY;
         } else {
            if (this.cameraTargetX < 0)
               this.cameraTargetX = 0;
            if (this.cameraTargetX > this.mapWidth - GameScreen2.screenWidth << 8)
               this.cameraTargetX = this.mapWidth - GameScreen2.screenWidth << 8;
            if (this.cameraTargetY < 0)
               this.cameraTargetY = 0;
            if (this.cameraTargetY > this.mapHeight - viewHeight - 22 << 8)
               this.cameraTargetY = this.mapHeight - viewHeight - 22 << 8;
         }

         // When time runs out the player is set to action 9 with hitCount 0.
         if (!this.noTimeLimit) {
            this.timeLeft -= deltaTimeMs;
            if (this.timeLeft < 0) {
               this.units[this.playerIndex].setAction(9);
               this.units[this.playerIndex].hitCount = 0;
            }
         }

         // stageCleared advances the stage without reaching the goal. After the last stage, a positive
         // endScriptId is loaded with its start points set to -1. Otherwise the closing
         // transition starts at 1, growing by 70 per ms.
         if ((this.checkpointReached && this.objectiveDone) || this.stageCleared) {
            if (++this.stage >= this.stageCount) {
               if (this.endScriptId > 0) {
                  this.scriptId = this.endScriptId;
                  this.playerStartX = -1;
                  this.playerStartY = -1;
                  this.partnerStartX = -1;
                  this.partnerStartY = -1;
                  this.changeState(14);
               } else {
                  this.letterboxHeight = 1;
                  this.letterboxSpeed = 70;
                  this.changeState(22);
               }
            } else {
               this.setupStage();
               this.changeState(12);
            }
         }
      }

      // The letterbox step runs in every state while the height is positive; state 23 keeps its
      // value past the limits.
      if (this.letterboxHeight > 0) {
         this.letterboxHeight += this.letterboxSpeed * deltaTimeMs;
         this.needsRedraw = true;
         if ((this.letterboxHeight <= 0 || this.letterboxHeight > GameScreen2.screenHeight << 8) && this.state != 23) {
            this.letterboxSpeed = 0;
            this.letterboxHeight = 0;
         }
      }
   }

    /**
     * Tells whether a unit in state 3, 4 or 24 can be reached over tiles of value 4 from the
     * player. The player must stand on such a tile, the unit must be on one or within 12 px of
     * one, and a walk of up to five rows from the player toward the unit must pass a tile next to
     * it.
     */
    private boolean canReachTarget(Unit unit) {
        if (unit.state != 3 && unit.state != 4 && unit.state != 24) return false;

        TroopUnit player = (TroopUnit)units[playerIndex];
        if (!player.onRoad) return false;

        // The four probes test the unit's own tile, 12 px to its left, and 12 px above and below.
        int col = (unit.posX >> 8) - 12;
        int row = (unit.posY >> 8);
        if (collisionMap[tileIndex(col, row)] != 4 &&
                collisionMap[tileIndex(unit.posX >> 8, unit.posY >> 8)] != 4 &&
                collisionMap[tileIndex(unit.posX >> 8, (unit.posY >> 8) - 12)] != 4 &&
                collisionMap[tileIndex(unit.posX >> 8, (unit.posY >> 8) + 12)] != 4) return false;

        // >> 12 gives 16-pixel tile columns from 8.8 positions: posX 40960 is column 10.
        int leftCol = (player.posX >> 12) - 1;
        int centerCol = player.posX >> 12;
        int nextCol = (player.posX >> 12) + 1;

        int unitCol = unit.posX >> 12;
        int unitRow = unit.posY >> 12;

        int playerRow = player.posY >> 12;

        boolean reachable = false;
        int walkEnd = 0;
        boolean stepDown = false;

        // walkEnd is the exclusive end of the walk, so rows +0..+4 (or -0..-4) from the player's
        // row are scanned toward the unit.
        if (unit.posY > player.posY) {
            walkEnd = 5;
            stepDown = true;
        } else {
            walkEnd = -5;
            stepDown = false;
        }

        // Walk along the road tiles from the player towards the unit, looking for an adjacent tile
        for (int i = 0; i != walkEnd; i = stepDown ? (i+1) : (i-1)) {
            // The walk ends at the first non-4 tile in the player's column and returns what it has
            // found so far.
            if (collisionMap[tileIndex(centerCol << 4, (playerRow + i) << 4)] != 4) return reachable;

            // A unit one row above or below, or one column to the right, of a walked tile counts
            // as reachable; the neighbour columns count only where they are value 4 as well.
            if (centerCol == unitCol && unitRow == (playerRow + i + 1)) reachable = true;
            if (centerCol == unitCol && unitRow == (playerRow + i - 1)) reachable = true;
            if (centerCol + 1 == unitCol && unitRow == (playerRow + i)) reachable = true;
            if (collisionMap[tileIndex(leftCol << 4, (playerRow + i) << 4)] == 4) {
                if (leftCol == unitCol && unitRow == (playerRow + i + 1)) reachable = true;
                if (leftCol == unitCol && unitRow == (playerRow + i - 1)) reachable = true;
                if (leftCol + 1 == unitCol && unitRow == (playerRow + i)) reachable = true;
            }

            if (collisionMap[tileIndex(nextCol << 4, (playerRow + i) << 4)] == 4) {
                if (nextCol == unitCol && unitRow == (playerRow + i + 1)) reachable = true;
                if (nextCol == unitCol && unitRow == (playerRow + i - 1)) reachable = true;
                if (nextCol + 1 == unitCol && unitRow == (playerRow + i)) reachable = true;
            }
        }

        return reachable;
    }

    /**
     * Per-tick cursor and camera logic for states 1, 4 and 18. It moves the cursor, homing on a
     * target in actionMode 2, and clamps it to view and stage. It aims the camera at the midpoint
     * of cursor and troops, then runs the aim wobble or picks the cursor sequence and actionMode,
     * accelerates held speeds and sets the camera speed.
     */
    private void updateCamera(int dt) {
        animator.advance(dt);

        // A docked player carries the cursor along by the partner's moveSpeed.
        if (((TroopUnit)units[playerIndex]).docked) {
            cursorX += units[partnerIndex].moveSpeed * dt;
        }

        // dt is raised to at least 10 for the movement below; the animator has already advanced by
        // the real value.
        if (dt < 10) dt = 10;

        int targetEntity = -1;
        // cursorSpeedX is the cursor's horizontal speed and cursorSpeedY its vertical speed, in units
        // per ms. While a target is under the cursor and both speeds are zero, the cursor homes in
        // on it at 4 units/ms horizontally and 3 vertically. It is clamped so it never overshoots.
        if (actionMode == 2 && !aiming && (targetEntity = findTargetAtCursor()) >= 0
                && state == STATE_RUNNING) {

            // A target in state 18 lets the cursor move freely; a held key moves at 12 per ms;
            // targets in states 15, 34 and 20 get no homing.
            if (units[targetEntity].state == 18) {
                cursorX = cursorX + cursorSpeedX * dt;
            } else {
                if (cursorSpeedX < 0) {
                    cursorX = cursorX - 12 * dt;
                } else if (cursorSpeedX > 0) {
                    cursorX = cursorX + 12 * dt;
                } else if (units[targetEntity].state != 15 &&
                        units[targetEntity].state != 34) {
                    if (units[targetEntity].state != 20) {
                        if (cursorX > units[targetEntity].posX) {
                            cursorX = cursorX - 4 * dt;
                            if (cursorX < units[targetEntity].posX) {
                                cursorX = units[targetEntity].posX;
                            }
                        } else if (cursorX < units[targetEntity].posX) {
                            cursorX = cursorX + 4 * dt;
                            if (cursorX > units[targetEntity].posX) {
                                cursorX = units[targetEntity].posX;
                            }
                        }
                    }
                }
            }

        } else {
            cursorX = cursorX + cursorSpeedX * dt;
        }

        int unitPosX = units[playerIndex].posX;

        boolean viewInMap = GameScreen2.viewInMap;
        if (viewInMap) {
            if (aiming) {
                // (screenWidth - 56) << 9 is twice that many pixels in 8.8: a 176-pixel screen
                // lets the aim stray 240 px either side of the player.
                int maxOffset = (GameScreen2.screenWidth - 56) << 9;
                if (cursorX > unitPosX + maxOffset) {
                    cursorX = unitPosX + maxOffset;
                }
                if (cursorX < unitPosX - maxOffset) {
                    cursorX = unitPosX - maxOffset;
                }
            } else {
                // Without aiming the cursor stays 16 px (4096) inside the left and right edges of
                // the view.
                if (cursorX - cameraX > ((GameScreen2.screenWidth - 16) << 8)) {
                    cursorX = cameraX + ((GameScreen2.screenWidth - 16) << 8);
                }
                if (cursorX - cameraX < 4096) {
                    cursorX = cameraX + 4096;
                }
            }
        }

        // In state 4 the camera target is left alone, so the view does not follow the cursor while
        // an order is chosen.
        if (state != 4) {
            int minX = cursorX;
            int maxX = cursorX;
            if (units[playerIndex].posX < minX) minX = units[playerIndex].posX;
            if (units[partnerIndex].posX < minX) minX = units[partnerIndex].posX;
            if (units[playerIndex].posX > maxX) maxX = units[playerIndex].posX;
            if (units[partnerIndex].posX > maxX) maxX = units[partnerIndex].posX;
            cameraTargetX = ((maxX + minX) >> 1) -
                    (GameScreen2.screenWidth << 7);
        }

        // cameraMaxX and cameraMinX are the largest and smallest camera X, so the cursor stays 16 px
        // inside the world edges.
        if (cursorX > cameraMaxX + (GameScreen2.screenWidth << 8) - 4096 && viewInMap) {
            cursorX = cameraMaxX + (GameScreen2.screenWidth << 8) - 4096;
        }
        if (cursorX < cameraMinX + 4096 && viewInMap) {
            cursorX = cameraMinX + 4096;
        }

        if (actionMode == 2 && !aiming &&
                (targetEntity = findTargetAtCursor()) >= 0
                && state == STATE_RUNNING) {

            if (units[targetEntity].state == 18) {
                cursorY = cursorY + cursorSpeedY * dt;
            } else {
                if (cursorSpeedY < 0) {
                    cursorY = cursorY - 12 * dt;
                } else if (cursorSpeedY > 0) {
                    cursorY = cursorY + 12 * dt;
                } else if (units[targetEntity].state != 15 &&
                        units[targetEntity].state != 34) {
                    if (units[targetEntity].state != 20) {

                        // Vertical homing aims at the middle of the target's hit box: posY plus
                        // hitOffsetY plus half of hitBoxHeight.
                        int targetY = units[targetEntity].posY
                                + (units[targetEntity].hitOffsetY << 8)
                                + (units[targetEntity].hitBoxHeight << 7);
                        if (cursorY > targetY) {
                            cursorY = cursorY - 3 * dt;
                            if (cursorY < targetY) {
                                cursorY = targetY;
                            }
                        } else if (cursorY < targetY) {
                            cursorY = cursorY + 3 * dt;
                            if (cursorY > targetY) {
                                cursorY = targetY;
                            }
                        }
                    }
                }
            }

        } else {
            cursorY = cursorY + cursorSpeedY * dt;
        }

        int unitPosY = units[playerIndex].posY;
        if (viewInMap) {
            if (aiming) {
                // Vertically the aim may stray twice viewHeight: 320 px for a 160-pixel view.
                int maxOffset = (viewHeight) << 9;
                if (cursorY > unitPosY + maxOffset) {
                    cursorY = unitPosY + maxOffset;
                }
                if (cursorY < unitPosY - maxOffset) {
                    cursorY = unitPosY - maxOffset;
                }
            } else {
                if (cursorY - cameraY > ((viewHeight - 16) << 8)) {
                    cursorY = cameraY + ((viewHeight - 16) << 8);
                }
                if (cursorY - cameraY < 4096) {
                    cursorY = cameraY + 4096;
                }
            }
        }

        if (state != 4) {
            int minY = cursorY;
            int maxY = cursorY;
            if (units[playerIndex].posY < minY) minY = units[playerIndex].posY;
            if (units[partnerIndex].posY < minY) minY = units[partnerIndex].posY;
            if (units[playerIndex].posY > maxY) maxY = units[playerIndex].posY;
            if (units[partnerIndex].posY > maxY) maxY = units[partnerIndex].posY;
            cameraTargetY = ((maxY + minY) >> 1) -
                    (viewHeight << 7);
        }

        if (cursorY > cameraMaxY + (viewHeight << 8) - 4096 && viewInMap) {
            cursorY = cameraMaxY + (viewHeight << 8) - 4096;
            cursorSpeedY = 0;
        }
        if (cursorY < cameraMinY + 4096 && viewInMap) {
            cursorY = cameraMinY + 4096;
            cursorSpeedY = 0;
        }

        // Forces a full map redraw on every call, so the partial-redraw paths of drawScene and
        // drawCursorView run only while updateCamera is not being called.
        needsRedraw = true;

        if (aiming) {
            // Aiming wobble: the offsets drift by aimDriftX and aimDriftY per ms and turn back at
            // ±1536 (6 px). A random 0 or 1 each call nudges the speed toward the centre, capped
            // at ±5. Math.abs(nextInt()) % 2 is never negative, because Integer.MIN_VALUE % 2 is
            // 0.
            aimOffsetX = aimOffsetX + aimDriftX * dt;
            if (aimOffsetX > 1536) aimDriftX = -2;
            if (aimOffsetX < -1536) aimDriftX = 2;
            aimOffsetY = aimOffsetY + aimDriftY * dt;
            if (aimOffsetY > 1536) aimDriftY = -2;
            if (aimOffsetY < -1536) aimDriftY = 2;

            if (aimOffsetX > 0) {
                aimDriftX = aimDriftX - Math.abs(random.nextInt()) % 2;
                if (aimDriftX < -5) aimDriftX = -5;
            } else {
                aimDriftX = aimDriftX + Math.abs(random.nextInt()) % 2;
                if (aimDriftX > 5) aimDriftX = 5;
            }

            if (aimOffsetY > 0) {
                aimDriftY = aimDriftY - Math.abs(random.nextInt()) % 2;
                if (aimDriftY < -5) aimDriftY = -5;
            } else {
                aimDriftY = aimDriftY + Math.abs(random.nextInt()) % 2;
                if (aimDriftY > 5) aimDriftY = 5;
            }

        } else {
            // Docked: the cursor shows 1248 unless the animator already holds 624, half of 1248,
            // so it is not restarted each tick.
            if (((TroopUnit)units[playerIndex]).docked) {
                if (animator.sequence != 624) {
                    animator.play(1248, true, true);
                }
            } else {
                // Idle troops (action 2) face the cursor; the partner does not while carrying
                // order states 6 or 8.
                if (units[playerIndex].action == 2) {
                    units[playerIndex].faceToward(cursorX, cursorY);
                }
                if (units[partnerIndex].action == 2 &&
                        ((TroopUnit)units[partnerIndex]).orderState != 6 &&
                        ((TroopUnit)units[partnerIndex]).orderState != 8) {
                    units[partnerIndex].faceToward(cursorX, cursorY);
                }

                // Default cursor 1104, or 16780 in state 18.
                int seqId = 1104;
                int tileType = 0;

                if (state == 18) {
                    seqId = 16780;
                }

                // When the cursor is over a tile that shares no bit with the player's passMask, or
                // that has bit 64 set, SEQUENCE_BLOCKED is shown.
                if (((tileType = collisionMap[tileIndex(
                        cursorX >> 8, cursorY >> 8)])
                        & units[playerIndex].passMask) == 0) {
                    seqId = SEQUENCE_BLOCKED;
                } else if ((tileType & 64) != 0) {
                    seqId = SEQUENCE_BLOCKED;
                }

                int entity = findUnitAtCursor();
                // Each branch changes actionMode only on a transition, so orderOption and
                // lastOrderOption reset once per change, not every frame.
                if (entity >= 0) {

                    Unit entityUnit = units[entity];
                    // A shootable target shows 1070 when reachable by road within 16384 (64 px),
                    // 1248 when merely in clear line, and 942 when the line is blocked.
                    if (findTargetAtCursor() == entity) {

                        if (hasClearPathBetween(units[entity],
                                units[playerIndex])) {
                            if (canReachTarget(entityUnit)) {
                                if (Unit.withinRadius(
                                        units[playerIndex].posX,
                                        units[playerIndex].posY,
                                        entityUnit.posX,
                                        entityUnit.posY, 16384)) {
                                    seqId = 1070;
                                } else {
                                    seqId = 1248;
                                }
                            } else {
                                seqId = 1248;
                            }
                        } else {
                            seqId = 942;
                        }

                        if (actionMode != 2) {
                            actionMode = 2;
                            orderOption = 0;
                            lastOrderOption = 1;
                        }

                    } else if ((entityUnit.state == 11 &&
                            missionRows[stage * 9 + 2] == 0)
                            || entityUnit.state == 27) {

                        // missionRows is read as 9 ints per stage; slot 2 of the current stage must
                        // be 0 for a state-11 unit to take this branch.
                        if (entityUnit.state == 27) {
                            seqId = 1226;
                        } else if (missionIndex == 2) {
                            seqId = 1204;
                        } else {
                            seqId = 1160;
                        }

                        if (entityUnit.barValue > 0) {
                            seqId = SEQUENCE_BLOCKED;
                        }

                        if (actionMode != 6) {
                            actionMode = 6;
                            orderOption = 0;
                            lastOrderOption = 0;
                        }

                    } else if (entityUnit.state == 10 ||
                            entityUnit.state == 28 ||
                            entityUnit.state == 41 ||
                            entityUnit.state == 45) {

                        if (entityUnit.barValue > 0) {
                            seqId = SEQUENCE_BLOCKED;
                        } else {
                            seqId = 1226;
                        }

                        // Entering the mode snaps the cursor 20 px (5120) above the unit, stops it
                        // and ignores held keys for 150 ms.
                        if (actionMode != 3) {
                            cursorSpeedY = 0;
                            cursorSpeedX = 0;
                            keyCooldown = 150;
                            cursorX = entityUnit.posX;
                            cursorY = entityUnit.posY - 5120;
                            actionMode = 3;
                            orderOption = 0;
                            lastOrderOption = 0;
                        }

                    } else if (entityUnit.state == 9) {

                        if (entityUnit.barValue > 0 ||
                                entityUnit.targetUnitIndex >= 0) {
                            seqId = SEQUENCE_BLOCKED;
                        } else {
                            seqId = 1126;
                        }

                        if (actionMode != 4) {
                            cursorSpeedY = 0;
                            cursorSpeedX = 0;
                            keyCooldown = 150;
                            cursorX = entityUnit.posX;
                            cursorY = entityUnit.posY - 5120;
                            actionMode = 4;
                            orderOption = 0;
                            lastOrderOption = 1;
                        }

                    } else if (entityUnit.state == 16 ||
                            entityUnit.state == 26 ||
                            entityUnit.state == 42 ||
                            entityUnit.state == 43 ||
                            entityUnit.state == 44 ||
                            entityUnit.state == 66) {

                        seqId = 1204;

                        if (entityUnit.barValue > 0) {
                            seqId = SEQUENCE_BLOCKED;
                        }

                        if (actionMode != 5) {
                            cursorSpeedY = 0;
                            cursorSpeedX = 0;
                            keyCooldown = 150;
                            cursorX = units[entity].posX;
                            cursorY = units[entity].posY - 5120;
                            actionMode = 5;
                            orderOption = 0;
                            lastOrderOption = 0;
                        }

                    } else if (entityUnit.state == 32 &&
                            units[entity].action == 100) {

                        seqId = 1182;

                        if (actionMode != 7) {
                            cursorSpeedY = 0;
                            cursorSpeedX = 0;
                            keyCooldown = 150;
                            cursorX = units[entity].posX;
                            cursorY = units[entity].posY - 5120;
                            actionMode = 7;
                            orderOption = 0;
                            lastOrderOption = 0;
                        }

                    } else if (entityUnit.state == 46 &&
                            entityUnit.action != 11 &&
                            entityUnit.action != 9 &&
                            entityUnit.action != 12 &&
                            entityUnit.action != 10) {

                        seqId = 986;

                        // Mode 8 snaps the cursor 32 px (8192) above the unit, higher than the 20
                        // px of the other modes.
                        if (actionMode != 8) {
                            cursorSpeedY = 0;
                            cursorSpeedX = 0;
                            keyCooldown = 150;
                            cursorX = units[entity].posX;
                            cursorY = units[entity].posY - 8192;
                            actionMode = 8;
                            orderOption = 0;
                            lastOrderOption = 0;
                        }

                    } else if (entityUnit.state == 47 || entityUnit.state == 48) {

                        seqId = 964;

                        if (actionMode != 9) {
                            actionMode = 9;
                            orderOption = 0;
                            lastOrderOption = 0;
                        }
                    }

                } else if ((collisionMap[tileIndex(
                        cursorX >> 8, cursorY >> 8)] & 32) != 0) {

                    seqId = 964;

                    if (actionMode != 9) {
                        actionMode = 9;
                        orderOption = 0;
                        lastOrderOption = 0;
                    }

                } else if (actionMode != 1) {
                    actionMode = 1;
                    orderOption = 0;
                    lastOrderOption = 3;
                }

                // sequence holds half the id passed to play (1248 and 624 above).
                // Comparing with seqId >> 1 avoids restarting the same animation every frame.
                if (animator.sequence != seqId >> 1) {
                    animator.play(seqId, true, true);
                }
            }
        }

        // Held speed grows by 8 per call up to ±72; a zero speed stays zero, so acceleration only
        // follows a key press.
        if (cursorSpeedY < 0) {
            cursorSpeedY = cursorSpeedY - 8;
            if (cursorSpeedY < -72) {
                cursorSpeedY = -72;
            }
        } else if (cursorSpeedY > 0) {
            cursorSpeedY = cursorSpeedY + 8;
            if (cursorSpeedY > 72) {
                cursorSpeedY = 72;
            }
        }

        if (cursorSpeedX < 0) {
            cursorSpeedX = cursorSpeedX - 8;
            if (cursorSpeedX < -72) {
                cursorSpeedX = -72;
            }
        } else if (cursorSpeedX > 0) {
            cursorSpeedX = cursorSpeedX + 8;
            if (cursorSpeedX > 72) {
                cursorSpeedX = 72;
            }
        }

        // Camera target limits: X within [cameraMinX, cameraMaxX], Y within [cameraMinY, cameraMaxY].
        if (cameraTargetY > cameraMaxY) {
            cameraTargetY = cameraMaxY;
        }
        if (cameraTargetY < cameraMinY) {
            cameraTargetY = cameraMinY;
        }
        if (cameraTargetX > cameraMaxX) {
            cameraTargetX = cameraMaxX;
        }
        if (cameraTargetX < cameraMinX) {
            cameraTargetX = cameraMinX;
        }

        int diffY = cameraTargetY - cameraY;
        int diffX = cameraTargetX - cameraX;

        // The camera eases toward its target by one hundredth of the remaining distance per call.
        // scrollSpeedY holds the vertical step and scrollSpeedX the horizontal one. Example: a
        // target 25600 units (100 px) away gives a step of 256 (1 px). Integer division truncates,
        // so a gap under 100 units yields 0 and the camera stops just short.
        scrollSpeedY = diffY / 100;
        scrollSpeedX = diffX / 100;
    }


    /**
     * Restarts the alarm at the given 8.8 position; controlPlayer calls it with the troop's
     * position after a shot.
     */
    public final void raiseAlarm(int hitPosX, int hitPosY) {
        // With the player docked, a hit still records alarmTime, alarmX, alarmY and alarmOn. It
        // plays no music, raises no counters and sets no redraw flags.
        if (!((TroopUnit)units[playerIndex]).docked) {
            if (!alarmOn) {
                this.resources.playMusic(6);
            }
            // The counters rise only while alarmTime <= 0. alarmTime is set to 8000 after this check, so a
            // further hit counts only once alarmTime has come back down to zero or below. Music plays
            // only while alarmOn is still false.
            if (alarmTime <= 0) {
                alarmCount++;
                alarmTotal++;
            }
            dirtyFlags |= 127;
        }
        // Every call, docked or not, restarts the 8000 ms countdown and moves the alarm point.
        alarmTime = 8000;
        alarmOn = true;
        alarmX = hitPosX;
        alarmY = hitPosY;
    }

    public final void setShotLine(int lineX1, int lineY1,
                                  int lineX2, int lineY2) {
        // Converted to screen pixels with the camera of this moment, so the line keeps its screen
        // position for its 100 ms even if the camera moves.
        shotLineX1 = (lineX1 >> 8) - (cameraX >> 8);
        shotLineY1 =  22 + (lineY1 >> 8) - (cameraY >> 8);
        shotLineX2 = (lineX2 >> 8) - (cameraX >> 8);
        shotLineY2 =  22 + (lineY2 >> 8) - (cameraY >> 8);
        shotLineTime = 100;
    }

    public final void addParticle(int x, int y, int type) {
        // Caps at 20 markers, the 60 ints of effects; further calls before drawScene empties the
        // list are dropped.
        if (effectCount >= 20) return;

        effects[effectCount * 3] = x;
        effects[effectCount * 3 + 1] = y;
        effects[effectCount * 3 + 2] = type;
        effectCount++;
    }

    public final void showMessage(String text, int priority) {
        // Lower priority values win. A new message is refused only while one is still showing
        // (messageTime > 0) with a smaller value, and an equal value replaces it. Once messageTime is not
        // positive, any message is accepted.
        if (priority > messagePriority && messageTime > 0) return;
        messagePriority = priority;
        currentLabel = text;
        // 5000 ms on screen; bit 64 makes the next drawOverlay repaint the label strip.
        messageTime = 5000;
        dirtyFlags = (byte)(dirtyFlags | 64);
    }

    public final void showMessageChars(char[] chars, int priority) {
        showMessage(new String(chars), priority);
    }

    // Converts a pixel position to an index into the tile map, clamped to the map bounds.
    public final int tileIndex(int x, int y) {
        // Negative pixels clamp to 0, and a tile size of 0 or less gives 0 on that axis.
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        int tileW = GameScreen2.mapInfo[1];
        int tileH = GameScreen2.mapInfo[2];
        int mapCols = GameScreen2.mapInfo[3];
        int mapRows = GameScreen2.mapInfo[4];

        if (tileW <= 0) {
            tileW = 0;
        } else if ((tileW = x / tileW) > mapCols - 1) {
            tileW = mapCols - 1;
        }
        if (tileH <= 0) {
            tileH = 0;
        } else if ((tileH = y / tileH) > mapRows - 1) {
            tileH = mapRows - 1;
        }

        return tileW + tileH * mapCols;
    }

    /**
     * Returns the frontmost unit under the aim point by the posZ * 16 + posY key drawSprites sorts
     * with, skipping state 35, actions 9 and 10, and both troops; -1 when none.
     */
    private int findUnitAtCursor() {
        int best = -1;

        if (!aiming) {
            aimOffsetX = 0;
            aimOffsetY = 0;
        }

        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].state == 35) continue;
            // The aim point is a 2 by 2 pixel box at the cursor plus aim offset.
            if (!units[i].overlaps(
                    (cursorX + aimOffsetX) >> 8,
                    (cursorY + aimOffsetY) >> 8, 2, 2)) continue;
            if (units[i].action == 10) continue;
            if (units[i].action == 9) continue;
            if (i == playerIndex || i == partnerIndex) continue;

            // A later unit wins only with a strictly larger key, so ties keep the lower index.
            if (best == -1) {
                best = i;
            } else if ((units[i].posZ << 4) + units[i].posY
                    > (units[best].posZ << 4) + units[best].posY) {
                best = i;
            }
        }

        return best;
    }

    /**
     * Like findUnitAtCursor but limited to target states; state 6 counts only when not in action
     * 2. Returns -1 when none.
     */
    private int findTargetAtCursor() {
        int best = -1;

        if (!aiming) {
            aimOffsetX = 0;
            aimOffsetY = 0;
        }

        // Works like findUnitAtCursor, but accepts only the listed states and does not exclude
        // the player or partner.
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].action == 9) continue;
            if (units[i].action == 10) continue;

            boolean isTarget =
                    units[i].state == 3 ||
                            units[i].state == 24 ||
                            units[i].state == 5 ||
                            units[i].state == 4 ||
                            (units[i].state == 6 && units[i].action != 2) ||
                            units[i].state == 25 ||
                            units[i].state == 29 ||
                            units[i].state == 20 ||
                            units[i].state == 18 ||
                            units[i].state == 15 ||
                            units[i].state == 34 ||
                            units[i].state == 36 ||
                            units[i].state == 37 ||
                            units[i].state == 38;

            if (!isTarget) continue;

            if (!units[i].overlaps(
                    (cursorX + aimOffsetX) >> 8,
                    (cursorY + aimOffsetY) >> 8, 2, 2)) continue;
            if (units[i].action == 10) continue;
            if (units[i].action == 9) continue;

            if (best == -1) {
                best = i;
            } else if ((units[i].posZ << 4) + units[i].posY
                    > (units[best].posZ << 4) + units[best].posY) {
                best = i;
            }
        }

        return best;
    }

    private int findTriggerAt(int pixelX, int pixelY) {
        // triggerTable rows are 6 ints: the result, then bounds checking pixelX against [1]..[3]
        // and pixelY against [2]..[4] inclusive, then a flag at [5] that must be 0. The first
        // match wins, and a trailing partial row is ignored.
        for (int i = 0; i < triggerTable.length / 6; i++) {
            if (pixelX < triggerTable[i * 6 + 1]) continue;
            if (pixelX > triggerTable[i * 6 + 3]) continue;
            if (pixelY < triggerTable[i * 6 + 2]) continue;
            if (pixelY > triggerTable[i * 6 + 4]) continue;
            if (triggerTable[i * 6 + 5] != 0) continue;
            return triggerTable[i * 6];
        }

        return -1;
    }

    // Walks a line between the two points tile by tile; false if any tile on the way has a bit of mask set.
    public final boolean hasClearPath(int x1, int y1, int x2, int y2,
                                      int mask) {
        // Positions become 16-pixel grid cells with >> 4. The walk starts at the end cell and
        // steps toward the start, testing each cell it enters, so the start cell is tested and the
        // end cell is not.
        int startCol = x1 >> 4;
        int startRow = y1 >> 4;
        int endCol = x2 >> 4;
        int endRow = y2 >> 4;

        int rowDiff = startRow - endRow;
        int colDiff = startCol - endCol;
        int rowStep = 1;
        int colStep = 1;

        if (rowDiff < 0) { rowDiff = -rowDiff; rowStep = -1; }
        if (colDiff < 0) { colDiff = -colDiff; colStep = -1; }

        int twiceRowDiff = rowDiff << 1;
        int twiceColDiff = colDiff << 1;

        // Bresenham-style stepping along the longer axis, with v deciding when to step the shorter
        // one. From pixel (0, 0) to (48, 16) the cells tested are (2, 1), (1, 0) and (0, 0).
        if (twiceColDiff > rowDiff << 1) {
            int v = twiceRowDiff - (twiceColDiff >> 1);
            while (endCol != startCol) {
                if (v >= 0) {
                    endRow = endRow + rowStep;
                    v = v - twiceColDiff;
                }
                endCol = endCol + colStep;
                v = v + twiceRowDiff;

                // Any shared bit with mask blocks; tileIndex clamps cells outside the map to the
                // edge.
                if ((collisionMap[tileIndex(endCol << 4, endRow << 4)] & mask) != 0) return false;
            }

        } else {
            int v = twiceColDiff - (twiceRowDiff >> 1);
            while (endRow != startRow) {
                if (v >= 0) {
                    endCol = endCol + colStep;
                    v = v - twiceRowDiff;
                }
                endRow = endRow + rowStep;
                v = v + twiceColDiff;

                if ((collisionMap[tileIndex(endCol << 4, endRow << 4)] & mask) != 0) return false;
            }
        }

        return true;
    }

    public final boolean hasClearPathBetween(Unit unit1, Unit unit2) {
        // With a unit in state 5 the mask is 72 instead of 74, so tiles whose only blocking bit is
        // 2 no longer block the line.
        if (unit1.state == 5 || unit2.state == 5) {
            return hasClearPath(unit1.posX >> 8, unit1.posY >> 8,
                    unit2.posX >> 8, unit2.posY >> 8, 72);
        }
        return hasClearPath(unit1.posX >> 8, unit1.posY >> 8,
                unit2.posX >> 8, unit2.posY >> 8, 74);
    }


    private void updateUnits(int dt) {
        // Walks the pool from the top down; a unit added during the loop into a slot below the
        // current one is updated later in the same tick.
        for (int i = units.length - 1; i >= 0; i--) {
            if (units[i] == null) continue;
            if (units[i].state == 0) continue;

            units[i].update(dt);
        }
    }

	/** Handles the held key mask and the soft-key command for the current state. */
	public final void onKeys(int keyBits, int softKeyCommand) {
        if (paused) {
            paused = false;
            // Also asks for a repaint so the pause bubble disappears.
            resources.needsRedraw = true;
        }
        
        // While keyCooldown is positive, keyBits is dropped but softKeyCommand is still handled, so
        // soft-key presses keep working during the cooldown.
        if (keyCooldown > 0) {
        	keyBits = 0;
        }
        // Outside states 1, 3 and 18, any held key restarts keyCooldown at 200, so those menus step
        // once per hold rather than on every call. States 1, 3 and 18 read held keys continuously.
        // A mask zeroed above cannot re-arm the cooldown.
        if (state != STATE_RUNNING && state != STATE_MAP && state != 18) {
        	if (keyBits > 0) {
        		keyCooldown = 200;
        	}
        }

        if (softKeyCommand == 4) {
        	resources.playMusic(11);
        	// softKeyCommand 4 backs out. States 16 and 24 go to the pause menu, 6 goes to 21 or 5
        	// by mode, 5 goes to scene 0, 21 goes to 5, and any other state goes to running.
        	if (state == 16 || state == 24) {
        		changeState(2);
            } else if (state == 6) {
            	if (missionIndex == 0) {
                    changeState(21);
            	} else {
                    changeState(5);
            	}
            } else if (state == 5) {
                // Leaving the briefing with command 4 returns to scene 0 with that menu set to its
                // state 9.
                resources.setScene(0);
                ((GameMenuScreen)resources.scenes[0]).setState(9);
            } else if (state == 21) {
                changeState(5);
            } else {
                if (state != STATE_MAP) {
                    aiming = false;
                    resources.setSoftKeys(7, 8);
                }
                changeState(STATE_RUNNING);
            }
        }
        if (softKeyCommand == 7) {
        	resources.playMusic(11);
        	changeState(2);
        }
        if (softKeyCommand == 8) {
    		// A bomb order needs hitCount above zero on both units, the animator not showing
    		// SEQUENCE_BLOCKED, and aiming off. The order acts for the partner unit and opens state 4.
    		if (units[partnerIndex].hitCount > 0 && units[playerIndex].hitCount > 0) {
		        if ((animator.sequence << 1) != SEQUENCE_BLOCKED) {
		        	if (!aiming) {
		        		resources.playMusic(11);
				        activeIndex = partnerIndex;
				        changeState(4);
		    		}
		        }
    		}
        }
        
        // helpScroll moves in steps of 10 and stays within 0 to helpScrollMax. With helpScrollMax
        // at 95, 90 steps to 95, not 100.
        if (state == 24) {
        	if ((keyBits & 0x2004) != 0) {
                helpScroll -= 10;
                if (helpScroll < 0) {
                	helpScroll = 0;
                	return;
                }
        	} else if ((keyBits & 0x4100) != 0) {
                helpScroll += 10;
                if (helpScroll > helpScrollMax) {
                	helpScroll = helpScrollMax;
                }
        	}
            return;
        }

        // Confirm (0x1020 or command 2) leaves the briefing: level 0 shows page 21 before the
        // loadout.
        if (state == 5) {
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 2) {
            	resources.playMusic(11);
            	if (missionIndex == 0) {
            		changeState(21);
            	} else {
            		changeState(6);
            	}
            }
            // Clearing GameScreen2.keyMask drops the held keys once this menu has read them.
            GameScreen2.keyMask = 0;
            return;
        }
        
        if (state == 21) {
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 2) {
            	resources.playMusic(11);
            	changeState(6);
            }
            GameScreen2.keyMask = 0;
            return;
        }

        if (state == 6) {
            // Confirm in the loadout starts the mission banner.
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 2) {
            	resources.playMusic(11);
				changeState(13);
			}
        	// 0x6104 equals 0x2004 | 0x4100, so either vertical mask switches between editing
        	// playerWeapon and partnerWeapon.
        	if ((keyBits & 0x6104) != 0) {
        		topPanelSelected = !topPanelSelected;
        	}
			
        	// 0x8010 lowers and 0x10040 raises the selected option, wrapping within 0..2.
        	if ((keyBits & 0x8010) != 0) {
        		if (topPanelSelected) {
                	playerWeapon--;
                	if (playerWeapon < 0) {
                		playerWeapon = 2;
                	}
        		} else {
	                partnerWeapon--;
	                if (partnerWeapon < 0) {
	                	partnerWeapon = 2;
	                }
        		}
        	}
        	if ((keyBits & 0x10040) != 0) {
        		if (topPanelSelected) {
                	playerWeapon++;
                	if (playerWeapon > 2) {
                		playerWeapon = 0;
                	}
        		} else {
	                partnerWeapon++;
	                if (partnerWeapon > 2) {
	                	partnerWeapon = 0;
	                }
        		}
        	}
			GameScreen2.keyMask = 0;
			return;
        }

        // The hint panel closes with confirm or command 11, after its 1000 ms cooldown has passed.
        if (state == 17) {
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 11) {
            	resources.playMusic(11);
            	changeState(STATE_RUNNING);
            }
            GameScreen2.keyMask = 0;
            return;
        }

        if (state == STATE_SCENE) {
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 2) {
                messageShown = true;
            }
            // The stored start points are applied only when positive, so 0 keeps the current
            // value. The state then moves on to scriptEndState, the state the layout row gives for
            // after the scene.
            if (softKeyCommand == 10) {
            	resources.playMusic(11);
            	if (playerStartX > 0) {
                    units[playerIndex].posX = playerStartX;
            	}
            	if (playerStartY > 0) {
                    units[playerIndex].posY = playerStartY;
            	}
            	if (partnerStartX > 0) {
                    units[partnerIndex].posX = partnerStartX;
            	}
            	if (partnerStartY > 0) {
                    units[partnerIndex].posY = partnerStartY;
            	}
                // Skipping with command 10 jumps straight to scriptEndState, closing the letterbox
                // and dialog at once and showing both troops.
                computeScrollTarget();
				letterboxHeight = 0;
				dirtyFlags = 127;
				dialogSlide = 0;
                units[playerIndex].visible = true;
                units[partnerIndex].visible = true;
                changeState(scriptEndState);
            }
            return;
        }

        // verticalStep and horizontalStep are recomputed on every call: ±10 while a key is held, 0
        // otherwise.
        if (state == STATE_MAP) {
            if ((keyBits & 0x2004) != 0) {
            	verticalStep = -10;
            } else if ((keyBits & 0x4100) != 0) {
            	verticalStep = 10;
            } else {
            	verticalStep = 0;
            }
            if ((keyBits & 0x8010) != 0) {
            	horizontalStep = -10;
            } else if ((keyBits & 0x10040) != 0) {
            	horizontalStep = 10;
            } else {
            	horizontalStep = 0;
            }

            // 0x400 leaves the mini-map; the running state opens it with the same mask.
            if ((keyBits & 0x400) != 0) {
            	changeState(STATE_RUNNING);
            	return;
            }
            resources.needsRedraw = true;
        }
        // Options: rows wrap within 0..2, and confirm toggles sound (starting one of playMusic 12
        // to 15), vibration or subtitles.
        if (state == 16) {
            if ((keyBits & 0x2004) != 0) {
            	resources.playMusic(11);
            	settingsIndex--;
            	if (settingsIndex < 0) {
            		settingsIndex = 2;
            	}
            }
            if ((keyBits & 0x4100) != 0) {
            	resources.playMusic(11);
            	settingsIndex++;
            	if (settingsIndex > 2) {
                 	settingsIndex = 0;
                 }
            }
			if ((keyBits & 0x1020) != 0 || softKeyCommand == 3) {
                GameScreen2.keyMask = 0;
                if (settingsIndex == 0) { 
                    GameScreen2.soundOn = !GameScreen2.soundOn;
                    if (GameScreen2.soundOn) {
                        int trackOffset = Math.abs(random.nextInt()) % 4;
                    	resources.playMusic(12 + trackOffset);
                    } else {
                    	resources.stopMusic();
                    }
                } else if (settingsIndex == 1) {
                    GameScreen2.vibrateOn = !GameScreen2.vibrateOn;
                    GameScreen2.vibrate();
                } else if (settingsIndex == 2) { 
                    GameScreen2.subtitlesOn = !GameScreen2.subtitlesOn;
                }
            }
            GameScreen2.keyMask = 0;
            return; 
        }
        
        // Pause menu: rows wrap within 0..6.
        if (state == 2) {
            GameScreen2.keyMask = 0;
            if ((keyBits & 0x2004) != 0) {
            	resources.playMusic(11);
            	pauseMenuIndex--;
            	// Row 2 is skipped in both directions while the player is docked or in action 13,
            	// matching the cross drawn by drawPauseMenu.
            	if (pauseMenuIndex == 2 && (((TroopUnit)units[playerIndex]).docked || units[playerIndex].action == 13)) {
            		pauseMenuIndex--;
            	}
            	if (pauseMenuIndex < 0) {
            		pauseMenuIndex = 6;
            	}
            }
            if ((keyBits & 0x4100) != 0) {
            	resources.playMusic(11);
            	pauseMenuIndex++;
            	if (pauseMenuIndex == 2 && (((TroopUnit)units[playerIndex]).docked || units[playerIndex].action == 13)) {
            		pauseMenuIndex++;
            	}
            	if (pauseMenuIndex > 6) {
                 	pauseMenuIndex = 0;
                 }
            }
			if ((keyBits & 0x1020) != 0 || softKeyCommand == 3) {
				resources.playMusic(11);
                GameScreen2.keyMask = 0;
                // Rows: 0 resume, 1 mini-map, 2 toggle aiming, 3 options, 4 help (state 24), 5 and
                // 6 the confirmation with confirmResult 1 and 0.
                if (pauseMenuIndex == 0) {
                	changeState(STATE_RUNNING);
                } else if (pauseMenuIndex == 1) {
                	changeState(STATE_MAP);
                } else if (pauseMenuIndex == 2) { 
                	changeState(STATE_RUNNING);
                    
                    // Turning aiming on first releases the current target. Its sprite returns to
                    // animation 20262 when it is in one of the listed states and not in action 10,
                    // its bar is hidden with -1, and the troop's order is reset. Turning aiming
                    // off calls computeScrollTarget() instead.
                    aiming = !aiming;
                    if (aiming) {
	                    TroopUnit troop = (TroopUnit) units[playerIndex];
	                    if (troop.targetId >= 0) {
	                    	if (units[troop.targetId].action != 10) {
		                    	if (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 
		                    	|| units[troop.targetId].state == 42
		                    	|| units[troop.targetId].state == 43 
		                    	|| units[troop.targetId].state == 44) {
		                    		units[troop.targetId].sprite.play(20262, true, false);
		                    	}
	                    	}
	                        units[troop.targetId].barValue = -1;
	                        units[troop.targetId].barMax = -1;
	                        troop.orderState = 0;
	                        troop.targetId = -1;
	                    }
				        troop.setAction(2);
						resources.setSoftKeys(7, 4);
	                    aimOffsetX = 0;
	                    aimOffsetY = 0;
	                    aimDriftX = 0;
	                    aimDriftY = 0;
                    } else {
						resources.setSoftKeys(7, 8);
						computeScrollTarget();
                    }
    	            needsRedraw = true;
                    return;
                } else if (pauseMenuIndex == 3) {
                	changeState(16);
                } else if (pauseMenuIndex == 4) {
                	changeState(24);
                } else if (pauseMenuIndex == 5) {
                	confirmResult = 1;
					changeState(19);
                } else if (pauseMenuIndex == 6) {
                	confirmResult = 0;
					changeState(19);
                }
            }
            GameScreen2.keyMask = 0;
            return;
        }

        // Each axis is held at ±24 while its key is down and drops to 0 on release. If the other
        // axis is already nonzero, the new one copies its magnitude, so the two stay equal. For
        // example, with cursorSpeedX at -24, the 0x2004 mask gives cursorSpeedY -24. A value changes
        // only when it is not already at the limit in that direction.
        if (state == 18) {
            if ((keyBits & 0x2004) != 0) {
            	if (cursorSpeedY > -24) {
                	if (cursorSpeedX != 0) {
                		cursorSpeedY = -Math.abs(cursorSpeedX);
                	} else {
                		cursorSpeedY = -24;
                	}
            	}
            } else if ((keyBits & 0x4100) != 0) {
            	if (cursorSpeedY < 24) {
                	if (cursorSpeedX != 0) {
                		cursorSpeedY = Math.abs(cursorSpeedX);
                	} else {
                		cursorSpeedY = 24;
                	}
            	}
            } else {
            	cursorSpeedY = 0;
            }

            if ((keyBits & 0x8010) != 0) {
            	if (cursorSpeedX > -24) {
                	if (cursorSpeedY != 0) {
                		cursorSpeedX = -Math.abs(cursorSpeedY);
                	} else {
                		cursorSpeedX = -24;
                	}
            	}
            } else if ((keyBits & 0x10040) != 0) {
            	if (cursorSpeedX < 24) {
                	if (cursorSpeedY != 0) {
                		cursorSpeedX = Math.abs(cursorSpeedY);
                	} else {
                		cursorSpeedX = 24;
                	}
            	}
            } else {
            	cursorSpeedX = 0;
            }
            
			// Confirm in state 18 opens the order bar.
			if ((keyBits & 0x1020) != 0 || softKeyCommand == 3) {
                GameScreen2.keyMask &= ~0x1020;
                changeState(4);
                return;
			}
        }

        // orderOption selects the order option and cycles from 0 to lastOrderOption inclusive, wrapping
        // at both ends.
        if (state == 4) {
            GameScreen2.keyMask = 0;
            if ((keyBits & 0x8010) != 0) {
	            	resources.playMusic(11);
	                GameScreen2.keyMask &= ~0x8010;
                orderOption--;
                if (orderOption < 0) {
                	orderOption = lastOrderOption;
                }
            }
            if ((keyBits & 0x10040) != 0) {
            		resources.playMusic(11);
		            GameScreen2.keyMask &= ~0x10040;
		            orderOption++;
		            if (orderOption > lastOrderOption) {
		            	orderOption = 0;
		            }
            }

            // Confirm carries out orderOption for actionMode on the troop at activeIndex, then
            // returns to running.
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 3) {
            	TroopUnit troop = (TroopUnit) units[activeIndex];
				// Before a new order the troop's current target is released. In modes 3 to 8, the
				// order is refused with text 222 when findUnitAtCursor returns a unit whose
				// barValue is positive.
				if (actionMode != 1 && actionMode != 9) {
					if (actionMode == 3 || actionMode == 4 
					|| actionMode == 6 || actionMode == 5 
					|| actionMode == 7 || actionMode == 8) {
						int pointedIndex;
						if ((pointedIndex = findUnitAtCursor()) > 0 
						&& units[pointedIndex].barValue > 0) {
				    		showMessageChars(resources.getTextChars(222), 1);
							changeState(STATE_RUNNING);
							return;
						}
	                    if (troop.targetId >= 0) {
	                    	if (units[troop.targetId].action != 10) {
		                    	if (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 
	                    		|| units[troop.targetId].state == 42
	                    		|| units[troop.targetId].state == 43 
	                    		|| units[troop.targetId].state == 44
	                    		|| units[troop.targetId].state == 66) {
		                    		units[troop.targetId].sprite.play(20262, true, false);
		                    	}
	                    	}
	                        units[troop.targetId].barValue = -1;
	                        units[troop.targetId].barMax = -1;
	                        troop.targetId = -1;
	                    }
					}
				} else {
                	if (troop.targetId >= 0) {
                    	if (units[troop.targetId].action != 10) {
	                    	if (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 
	                    	|| units[troop.targetId].state == 42
	                    	|| units[troop.targetId].state == 43 
	                    	|| units[troop.targetId].state == 44
	                    	|| units[troop.targetId].state == 66) {
	                    		units[troop.targetId].sprite.play(20262, true, false);
	                    	}
                    	}
            		}
                    if (troop.targetId >= 0) {
                        units[troop.targetId].barValue = -1;
                        units[troop.targetId].barMax = -1;
                        troop.targetId = -1;
                    }
				}
                if (troop.targetId >= 0) {
                	if (units[troop.targetId].action != 10) {
	                	if (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 
	                	|| units[troop.targetId].state == 42
	                	|| units[troop.targetId].state == 43 
	                	|| units[troop.targetId].state == 44
	                	|| units[troop.targetId].state == 66) {
	                		units[troop.targetId].sprite.play(20262, true, false);
	                	}
                	}
            		}
				highlightIndex = -1;
                // One random offset per order picks which of playMusic 12 to 15 confirms it.
                int trackOffset = Math.abs(random.nextInt()) % 4;
				if (actionMode == 1) {
	                if (orderOption == 0) {
						// cursorX and cursorY carry 8 fractional bits, so >> 8 gives the tile;
						// 0x0A80 becomes tile 10. A move needs the tile's collision byte to share
						// a bit with the troop's passMask and no entity found there. Otherwise
						// text 185 is shown.
						if((collisionMap[tileIndex(cursorX >> 8, cursorY >> 8)] & troop.passMask) != 0 
						&& findUnitAtCursor() < 0) {
					    	troop.orderState = 1;
					    	troop.computePath(cursorX, cursorY);
				    		showMessageChars(resources.getTextChars(179), 2);

				    		resources.playMusic(12 + trackOffset);							

				    		placeOrderMarker(1008);
				    		
				    	} else {
				    		showMessageChars(resources.getTextChars(185), 3);
				    	}
	                } else if (orderOption == 1) {
	                	if((collisionMap[tileIndex(cursorX >> 8, cursorY >> 8)] & troop.passMask) != 0 
						&& findUnitAtCursor() < 0) {
	                		troop.orderState = 3;
						    troop.computePath(cursorX, cursorY);							    
				    		showMessageChars(resources.getTextChars(180), 2);
				    		resources.playMusic(12 + trackOffset);							
					    	}
				    	else {
				    		showMessageChars(resources.getTextChars(185), 3);
				    	}
						
					} else if (orderOption == 2) {
                        // With grenadesLeft at 0, the order is refused and the troop
                        // drops back to action 2. A negative count is also pulled back to 0.
                        if (grenadesLeft <= 0) {
                            grenadesLeft = 0;
				    		showMessageChars(resources.getTextChars(211), 3);
	                    	troop.orderState = 0;
	                    	troop.setAction(2);
	                    	
                        } else {
                    		int eIndex=-1;
                    		// Heads for the unit findTargetAtCursor returns, or to the cursor when
                    		// it returns a negative index.
                    		if ((eIndex = findTargetAtCursor()) >= 0) {
        				    	troop.throwAt(units[eIndex].posX, units[eIndex].posY);
                    		} else {
        						troop.throwAt(cursorX, cursorY);
                    		}
				    		showMessageChars(resources.getTextChars(181), 2);
				    		resources.playMusic(12 + trackOffset);
                        }
					} else if (orderOption == 3) {
	                	troop.orderState = 0;
	                	troop.setAction(2);
				    	
						showMessageChars(resources.getTextChars(182), 2);
				    	resources.playMusic(12 + trackOffset);
					}
				} else if (actionMode == 2) {
					// Option 0 sends the troop after the unit with savedOrder 5; index > 0 leaves
					// slot 0 out.
					if (orderOption == 0) {
						int index;
						if ((index = findUnitAtCursor()) > 0) {
							
					    	troop.savedOrder = 5;
						    troop.moveToUnit(index);
				    		showMessageChars(resources.getTextChars(183), 2);
				    		resources.playMusic(12 + trackOffset);
				    	} else {
				    		showMessageChars(resources.getTextChars(185), 2);
				    	}
					} else if (orderOption == 1) {
						if (findUnitAtCursor() > 0) {
	                        if (grenadesLeft <= 0) {
	                            grenadesLeft = 0;
					    		showMessageChars(resources.getTextChars(211), 3);
	                        } else {
			                    int eIndex=-1;
	                    		if ((eIndex = findTargetAtCursor()) >= 0) {
	        				    	troop.throwAt(units[eIndex].posX, units[eIndex].posY);
	                    		} else {
	        						troop.throwAt(cursorX, cursorY);
	                    		}
					    		showMessageChars(resources.getTextChars(181), 2);
					    		resources.playMusic(12 + trackOffset);
	                        }							
				    	}
					}
				} else if (actionMode == 3) {
					// Mode 3 sets commandType 110 for states 10, 41 and 45 or 210 for state 28,
					// and walks the troop to the unit with orderState 6.
					if (orderOption == 0) {
						int index;
						if ((index = findUnitAtCursor()) >= 0) {
				    		troop.targetId = index;
					    	troop.orderState = 6;
					    	if (units[index].state == 10 
					    	|| units[index].state == 41
					    	|| units[index].state == 45) {
					    		// Unit states other than those listed leave commandType unchanged.
					    		troop.commandType = 110;
					    	} else if (units[index].state == 28) {
					    		troop.commandType = 210;
					    	}
					    	troop.orderX = units[index].posX;
					    	troop.orderY = units[index].posY;
					    	units[activeIndex].computePath(troop.orderX, troop.orderY);
				    		showMessageChars(resources.getTextChars(184), 2);
				    		resources.playMusic(12 + trackOffset);
						}
					}
				} else if (actionMode == 4) {
					// commandType 130 for option 0 and 140 for option 1; handleCommand has
					// branches for both codes.
					int index;
					if ((index = findUnitAtCursor()) >= 0) {
						// The order is refused with text 185 when the unit already has a
						// targetUnitIndex.
						if (units[index].targetUnitIndex < 0) {
				    		troop.targetId = index;
					    	troop.orderState = 6;
				    		if (orderOption == 0) {
								troop.commandType = 130;
				    		} else {
				    			troop.commandType = 140;
				    		}
					    	troop.orderX = units[index].posX;
					    	troop.orderY = units[index].posY;
					    	troop.computePath(troop.orderX, troop.orderY);
				    		showMessageChars(resources.getTextChars(184), 2);
				    		resources.playMusic(12 + trackOffset);
						} else {
				    		showMessageChars(resources.getTextChars(185), 2);
				    	}
					}
				} else if (actionMode == 6) {
					// commandType 100 in level 2 or 150 elsewhere for state 11, 200 for state 27,
					// with orderState 8.
					int index;
					if (orderOption == 0 && (index = findUnitAtCursor()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 8;
				    	if (units[index].state == 11) {
				    		if (missionIndex == 2) {
				    			troop.commandType = 100;
				    		} else {
				    			troop.commandType = 150;
				    		}
				    	} else if (units[index].state == 27) {
				    		troop.commandType = 200;
						}
				    	troop.orderY = units[index].posY;
				    	troop.orderX = units[index].posX;
				    	troop.computePath(troop.orderX, troop.orderY);
			    		showMessageChars(resources.getTextChars(186), 2);
			    		resources.playMusic(12 + trackOffset);
					}
				} else if (actionMode == 5) {
					int index;
					if (orderOption == 0 && (index = findUnitAtCursor()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 7;
				    	// commandType follows the target's state. Any other state keeps the previous
				    	// commandType.
				    	if (units[index].state == 16) {
				    		troop.commandType = 120;
				    	} else if (units[index].state == 26) {
				    		troop.commandType = 220;
				    	} else if (units[index].state == 42) {
				    		troop.commandType = 230;
				    	} else if (units[index].state == 43) {
				    		troop.commandType = 240;
				    	} else if (units[index].state == 44) {
				    		troop.commandType = 250;
				    	} else if (units[index].state == 66) {
				    		troop.commandType = 260;
				    	}
				    	troop.orderY = units[index].posY;
				    	troop.orderX = units[index].posX;
				    	troop.computePath(troop.orderX, troop.orderY);
			    		showMessageChars(resources.getTextChars(184), 2);
			    		resources.playMusic(12 + trackOffset);
					}
				} else if (actionMode == 7) {
					// Command 160: handleCommand sets this unit as escortIndex and as stage clear.
					int index;
					if (orderOption == 0 && (index = findUnitAtCursor()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 6;
				    	troop.commandType = 160;
				    	troop.orderX = units[index].posX;
				    	troop.orderY = units[index].posY;
				    	units[activeIndex].computePath(troop.orderX, troop.orderY);
			    		showMessageChars(resources.getTextChars(184), 2);
			    		resources.playMusic(12 + trackOffset);
					}
				} else if (actionMode == 8) {
					// Command 170: handleCommand counts it for objective type 4 and frees the
					// unit's slot.
					int index;
					if (orderOption == 0 && (index = findUnitAtCursor()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 6;
				    	troop.commandType = 170;
				    	troop.orderX = units[index].posX;
				    	troop.orderY = units[index].posY;
				    	units[activeIndex].computePath(troop.orderX, troop.orderY);
			    		showMessageChars(resources.getTextChars(184), 2);
			    		resources.playMusic(12 + trackOffset);
					}
				} else if (actionMode == 9) {
	                // Same path order as ground option 0, without the tile check or marker.
	                if (orderOption == 0) {
				    	troop.orderState = 1;
					    troop.computePath(cursorX, cursorY);
	            		showMessageChars(resources.getTextChars(179), 2);
	            		resources.playMusic(12 + trackOffset);							
					}
				}
				changeState(STATE_RUNNING);
            }
            return;
        }

        if (state == 19) {
        	if (softKeyCommand == 5) {
        		resources.playMusic(11);
        		// confirmResult 0 reloads objects and restarts the current mode from stage 0. 1
        		// leaves to scene 0. softKeyCommand 6 returns to the pause menu.
        		if (confirmResult == 0) {
    				stage = 0;
                    setupStage();
                    startLevel(missionIndex, 0);
                	changeState(13);
	        	} else if (confirmResult == 1) {
	        		resources.setScene(0);
	        	}
        	} else if (softKeyCommand == 6) {
        		resources.playMusic(11);
        		changeState(2);
        	}
			return;
        }
        
        // Soft-key command 5 retries the stage through refresh; 6 leaves to scene 0.
        if (state == 8) {
        	if (softKeyCommand == 5) {
        		resources.playMusic(11);
        		refresh();
        	} else if (softKeyCommand == 6) {
        		resources.playMusic(11);
        		resources.setScene(0);
        	}
			return;
        }
        
        // After the campaign end, command 2 returns to scene 0.
        if (state == 20) {
        	if (softKeyCommand == 2) {
        		resources.playMusic(11);
        		resources.setScene(0);
        	}
        }
        if (state == 22 
        || state == 23) {
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 2) {
            		// The scene advances to state 7 only once letterboxSpeed has reached 0.
            		if (letterboxSpeed == 0)  {
                	changeState(7);
                	return;
            		}
            }
        }
        
        if(state == 7) {
            if ((keyBits & 0x1020) != 0 || softKeyCommand == 2) {
            	// missionIndex is incremented before the check, so a confirm in mission 7 goes to state 20
            	// instead of starting a level.
            	if (++missionIndex < 8) {
                	// resources.startLevel receives the next mission index.
                	resources.startLevel(missionIndex);
            	} else {
            		changeState(20);
            	}
            }
        }  
        // No cursor input while either troop is in action 9 or 10.
        if (state == STATE_RUNNING) {
        	if(units[playerIndex].action == 9
        	|| units[playerIndex].action == 10
        	|| units[partnerIndex].action == 9
        	|| units[partnerIndex].action == 10) {
        		return;
        	}
            if ((keyBits & 0x2004) != 0) {
            	if (cursorSpeedY > -24) {
                	if (cursorSpeedX != 0) {
                		cursorSpeedY = -Math.abs(cursorSpeedX);
                	} else {
                		cursorSpeedY = -24;
                	}
            	}
            } else if ((keyBits & 0x4100) != 0) {
            	if (cursorSpeedY < 24) {
                	if (cursorSpeedX != 0) {
                		cursorSpeedY = Math.abs(cursorSpeedX);
                	} else {
                		cursorSpeedY = 24;
                	}
            	}
            } else {
            	cursorSpeedY = 0;
            }

            if ((keyBits & 0x8010) != 0) {
            	if (cursorSpeedX > -24) {
                	if (cursorSpeedY != 0) {
                		cursorSpeedX = -Math.abs(cursorSpeedY);
                	} else {
                		cursorSpeedX = -24;
                	}
            	}
            } else if ((keyBits & 0x10040) != 0) {
            	if (cursorSpeedX < 24) {
                	if (cursorSpeedY != 0) {
                		cursorSpeedX = Math.abs(cursorSpeedY);
                	} else {
                		cursorSpeedX = 24;
                	}
            	}
            } else {
            	cursorSpeedX = 0;
            }
        
            // Confirm hands the cursor to controlPlayer after clearing that bit from the shared
            // mask.
            if ((keyBits & 0x1020) != 0) {
                GameScreen2.keyMask &= ~0x1020;
                controlPlayer();
            }
            if ((keyBits & 0x400) != 0) {
            	changeState(STATE_MAP);
            }

			// While aiming, docked or in action 13, the 0x800 mask only clears aiming. computeScrollTarget() runs
			// only when the player is neither docked nor in action 13.
			if (aiming || ((TroopUnit)units[playerIndex]).docked || units[playerIndex].action == 13) {
	            if ((keyBits & 0x800) != 0) {
    				GameScreen2.keyMask &= ~0x800;
					aiming = false;
					if (!((TroopUnit)units[playerIndex]).docked && units[playerIndex].action != 13) {
						resources.setSoftKeys(7, 8);
			            computeScrollTarget();
			            needsRedraw = true;
		            }
	            }
            } else {
            	// Starting to aim releases the player's current target, as the pause-menu toggle
            	// does.
            	if ((keyBits & 0x800) != 0) {
    				GameScreen2.keyMask &= ~0x800;
                    TroopUnit troop = (TroopUnit) units[playerIndex];
                    if (troop.targetId >= 0) {
                    	if (units[troop.targetId].action != 10) {
	                    	if (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 
	                    	|| units[troop.targetId].state == 42
	                    	|| units[troop.targetId].state == 43 
	                    	|| units[troop.targetId].state == 44) {
	                    		units[troop.targetId].sprite.play(20262, true, false);
	                    	}
                    	}
                        units[troop.targetId].barValue = -1;
                        units[troop.targetId].barMax = -1;
                        troop.orderState = 0;
                        troop.targetId = -1;
                    }
					resources.setSoftKeys(7, 4);
                    units[playerIndex].setAction(2);
                    aiming = true;
                    aimOffsetX = 0;
                    aimOffsetY = 0;
                    aimDriftX = 0;
                    aimDriftY = 0;
    	            needsRedraw = true;
	            }
			}
        }
    }

    // Resolves the cursor action for the player's unit: aimed shots, targeting, interaction or movement.
    private void controlPlayer() {
        TroopUnit troop;
        // The player's troop ignores cursor orders while its action is 6, 9, 0 or 13; keyCooldown is
        // reset to 300 only when an order is processed.
        if ((troop = (TroopUnit) units[playerIndex]).action != 6 && troop.action != 9 && troop.action != 0 && troop.action != 13) {
            keyCooldown = 300;
            // Aiming: with shots left, a target at the cursor is hit when the line is clear and it
            // is not in state 1 or 2, a state-5 target is hit regardless of the line, and open
            // ground takes a shot only with a clear line. Each shot costs one and kicks the aim up
            // 16 px (4096).
            if (aiming) {
                if (shotsLeft > 0) {
                    int aimedIndex;
                    if ((aimedIndex = findTargetAtCursor()) > 0) {
                        if (hasClearPathBetween(units[aimedIndex], troop) && units[aimedIndex].state != 1 && units[aimedIndex].state != 2) {
                            shotsLeft--;
                            this.resources.playMusic(10);
                            aimOffsetY -= 4096;
                            // onHit receives the cursor position, 10 and 1; the state-5 branch
                            // passes -1 instead of 10.
                            units[aimedIndex].onHit(cursorX, cursorY, 10, 1);
                            troop.setAction(2);
                            // raiseAlarm() is called once for each qualifying unit within Chebyshev
                            // distance 8192, so several nearby units give several hits at the
                            // troop's position.
                            for (int k = 0; k < units.length; k++) {
                                Unit other;
                                if (units[k] != null && (other = units[k]).action != 10 && other.action != 9
                                        && (other.state == 3 || other.state == 4 || other.state == 6 || other.state == 24 || other.state == 29)
                                        && Unit.chebyshevDistance(troop.posX, troop.posY, other.posX, other.posY) < 8192) {
                                    raiseAlarm(troop.posX, troop.posY);
                                }
                            }
                        } else if (units[aimedIndex].state == 5) {
                            shotsLeft--;
                            this.resources.playMusic(10);
                            aimOffsetY -= 4096;
                            units[aimedIndex].onHit(cursorX, cursorY, -1, 1);
                            troop.setAction(2);
                            for (int k = 0; k < units.length; k++) {
                                Unit other;
                                if (units[k] != null && (other = units[k]).action != 10 && other.action != 9
                                        && (other.state == 3 || other.state == 4 || other.state == 6 || other.state == 24 || other.state == 29)
                                        && Unit.chebyshevDistance(troop.posX, troop.posY, other.posX, other.posY) < 8192) {
                                    raiseAlarm(troop.posX, troop.posY);
                                }
                            }
                        }
                    } else if (hasClearPath(troop.posX >> 8, troop.posY >> 8, cursorX >> 8, cursorY + aimOffsetY >> 8, 74)) {
                        shotsLeft--;
                        this.resources.playMusic(10);
                        aimOffsetY -= 4096;
                    }
                }
                // This runs even when shotsLeft is 0. When the aimed point is within 5632 (22 after >>
                // 8) of cameraY, one 4096 step is given back, so the aim cannot climb past that
                // margin.
                if (cursorY + aimOffsetY - cameraY < 5632) {
                    aimOffsetY += 4096;
                }
                return;
            }
            // Confirming on the unit already targeted does nothing.
            if (findUnitAtCursor() == troop.targetId && troop.targetId != -1) {
                return;
            }
            int pointedIndex;
            // For a target, the old target is released, then the troop walks toward it, attacks
            // from where it stands, approaches it, or attacks and pulls the idle partner in,
            // depending on the tests below.
            if ((pointedIndex = findUnitAtCursor()) > 0) {
                if (findTargetAtCursor() > 0) {
                    if (troop.targetId >= 0) {
                        if (units[troop.targetId].action != 10 && (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 || units[troop.targetId].state == 42
                                || units[troop.targetId].state == 43 || units[troop.targetId].state == 44 || units[troop.targetId].state == 66)) {
                            units[troop.targetId].sprite.play(20262, true, false);
                        }
                        units[troop.targetId].barValue = -1;
                        units[troop.targetId].barMax = -1;
                        troop.orderState = 0;
                        troop.targetId = -1;
                    }
                    // A blocked line makes the troop walk toward the target with orderState 2.
                    if (!hasClearPathBetween(units[pointedIndex], troop)) {
                        troop.orderState = 2;
                        troop.pendingTarget = pointedIndex;
                        troop.moveTo(units[pointedIndex].posX, units[pointedIndex].posY);
                        return;
                    }
                    // Without a road route the troop attacks from where it stands, unless already
                    // in action 11 or 12.
                    if (!canReachTarget(units[pointedIndex])) {
                        if (troop.action != 11 && troop.action != 12) {
                            troop.pendingTarget = pointedIndex;
                            troop.orderState = 2;
                            troop.setAction(11);
                            troop.faceToward(units[pointedIndex].posX, units[pointedIndex].posY);
                            units[pointedIndex].onHit(cursorX, cursorY, troop.attackPower, 1);
                        }
                        // The cursor kicks after an attack: random.nextInt() % dodgeChance lies
                        // within ±(dodgeChance - 1), times 64 in 8.8. dodgeChance 10 moves it up
                        // to 576 units (2.25 px) sideways and 640 (2.5 px) up.
                        cursorX += random.nextInt() % troop.dodgeChance << 6;
                        cursorY -= troop.dodgeChance << 6;
                        return;
                    }
                    // Within 64 px (16384) on the road the troop walks up and stops 12 px (3072)
                    // to the left of a target on its right.
                    if (Unit.withinRadius(units[playerIndex].posX, units[playerIndex].posY, units[pointedIndex].posX, units[pointedIndex].posY, 16384)) {
                        troop.orderState = 11;
                        troop.pendingTarget = pointedIndex;
                        int stopOffsetX = 0;
                        if (units[pointedIndex].posX > troop.posX) {
                            stopOffsetX = -3072;
                        }
                        troop.moveTo(units[pointedIndex].posX + stopOffsetX, units[pointedIndex].posY);
                        return;
                    }
                    if (troop.action != 11 && troop.action != 12) {
                        troop.pendingTarget = pointedIndex;
                        troop.orderState = 2;
                        troop.setAction(11);
                        troop.faceToward(units[pointedIndex].posX, units[pointedIndex].posY);
                        units[pointedIndex].onHit(cursorX, cursorY, troop.attackPower, 1);
                        // An idle partner with no order joins the attack.
                        if (units[partnerIndex].state == 2 && ((TroopUnit) units[partnerIndex]).orderState == 0) {
                            ((TroopUnit) units[partnerIndex]).savedOrder = 0;
                            ((TroopUnit) units[partnerIndex]).moveToUnit(pointedIndex);
                            return;
                        }
                    }
                } else {
                    // This parses as (state 11 and the stage's slot is 0) or state 27. The
                    // missionRows holds 9 entries per stage, so stage 2 reads index 20.
                    if (units[pointedIndex].state == 11 && missionRows[stage * 9 + 2] == 0 || units[pointedIndex].state == 27) {
                        activeIndex = playerIndex;
                        actionMode = 6;
                        changeState(4);
                        return;
                    }
                    // Non-target units open the order bar in the mode for their state, as
                    // updateCamera's cursor choice does.
                    if (units[pointedIndex].state == 10 || units[pointedIndex].state == 41 || units[pointedIndex].state == 45 || units[pointedIndex].state == 28) {
                        activeIndex = playerIndex;
                        actionMode = 3;
                        changeState(4);
                        return;
                    }
                    if (units[pointedIndex].state == 9 && units[pointedIndex].targetUnitIndex < 0) {
                        activeIndex = playerIndex;
                        actionMode = 4;
                        changeState(4);
                        return;
                    }
                    if (units[pointedIndex].state == 16 || units[pointedIndex].state == 26 || units[pointedIndex].state == 42 || units[pointedIndex].state == 43 || units[pointedIndex].state == 44
                            || units[pointedIndex].state == 66) {
                        activeIndex = playerIndex;
                        actionMode = 5;
                        changeState(4);
                        return;
                    }
                    if (units[pointedIndex].state == 32 && units[pointedIndex].action == 100) {
                        activeIndex = playerIndex;
                        actionMode = 7;
                        changeState(4);
                        return;
                    }
                    if (units[pointedIndex].state == 46 && units[pointedIndex].action != 11 && units[pointedIndex].action != 9 && units[pointedIndex].action != 12 && units[pointedIndex].action != 10) {
                        activeIndex = playerIndex;
                        actionMode = 8;
                        changeState(4);
                        return;
                    }
                    if (units[pointedIndex].state == 47 || units[pointedIndex].state == 48) {
                        activeIndex = playerIndex;
                        actionMode = 9;
                        changeState(4);
                        return;
                    }
                }
            } else if (!((TroopUnit) units[playerIndex]).docked && (collisionMap[tileIndex(cursorX >> 8, cursorY >> 8)] & troop.passMask) != 0) {
                if (troop.targetId >= 0) {
                    if (units[troop.targetId].action != 10 && (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 || units[troop.targetId].state == 42
                            || units[troop.targetId].state == 43 || units[troop.targetId].state == 44 || units[troop.targetId].state == 66)) {
                        units[troop.targetId].sprite.play(20262, true, false);
                    }
                    units[troop.targetId].barValue = -1;
                    units[troop.targetId].barMax = -1;
                    troop.orderState = 0;
                    troop.targetId = -1;
                }
                if (troop.orderState == 11) {
                    troop.orderState = 0;
                }
                placeOrderMarker(1008);
                troop.moveTo(cursorX, cursorY);
            }
            return;
        }
    }

    private void placeOrderMarker(int markerAnimation) {
        int spriteIndex;
        // addSprite returns -1 on failure, and then no marker or alert is set.
        if ((spriteIndex = addSprite(128, cursorX >> 8, cursorY >> 8, -100)) > -1) {
            // The marker plays once without looping and is cleared at the next stage change like
            // any unit without a spawn entry.
            units[spriteIndex].sprite.play(markerAnimation, true, false);
            if (!((TroopUnit) units[playerIndex]).docked) {
                cursorHideTime = 200;
            }
        }
    }

    private int findFreeSlot() {
        // First null or inactive slot in index order, so new units fill low slots first; -1 when
        // all 100 are busy.
        for (int k = 0; k < units.length; k++) {
            if (units[k] == null || units[k].state == 0) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Handles the player standing on trigger index: completes the stage goal when index matches
     * column 1 of the stage row and its conditions hold, otherwise runs the matching hintTable
     * rows of this mission.
     */
    public final void triggerCheckpoint(int index) {
        // Element 5 of each 6-int group in triggerTable is the done flag for that trigger; once it
        // is 1, later calls do nothing.
        if (triggerTable[index * 6 + 5] == 1) {
            return;
        }
        // The stage's own checkpoint index is read from missionRows in groups of 9 ints, for example
        // stage 2 reads missionRows[19]; missionRows must already hold that many values, since its
        // initial empty array would throw here.
        if (index == missionRows[stage * 9 + 1]) {
            if (objectiveDone) {
                if (escortIndex >= 0) {
                    if (findTriggerAt(units[escortIndex].posX >> 8, units[escortIndex].posY >> 8) == index) {
                        triggerTable[index * 6 + 5] = 1;

                        checkpointReached = true;
                        return;
                    }
                    // Text 212 when the escort unit is not on the same trigger; the flag stays 0,
                    // so the check repeats on later ticks.
                    showMessageChars(this.resources.getTextChars(212), 1);
                    return;
                }
                // With no target unit, objectiveDone alone completes the checkpoint.
                triggerTable[index * 6 + 5] = 1;

                checkpointReached = true;
                return;
            } else {
                // Text 213 when the objective is not done; the trigger stays open.
                showMessageChars(this.resources.getTextChars(213), 1);
            }
        } else {
            // Rows of hintTable are 4 ints: missionIndex, trigger index, hintTextId value and an action kind.
            // Every matching row is handled, even after an earlier row in this loop has set the
            // done flag.
            for (int i = 0; i < hintTable.length / 4; i++) {
                if (hintTable[i * 4] == missionIndex && hintTable[i * 4 + 1] == index) {
                    // Kind 0 rows are hints, shown only with subtitles on: the row's text becomes
                    // hintTextId, and for the listed missions and triggers state 17 opens the hint
                    // panel.
                    if (hintTable[i * 4 + 3] == 0 && GameScreen2.subtitlesOn) {
                        triggerTable[index * 6 + 5] = 1;
                        hintTextId = hintTable[i * 4 + 2];
                        if (missionIndex == 0) {
                            if (index == 0) {
                                changeState(17);
                            } else if (index == 2) {
                                changeState(17);
                            } else if (index == 4) {
                                changeState(17);
                            } else if (index == 5) {
                                changeState(17);
                            } else if (index == 7) {
                                changeState(17);
                            } else if (index == 8) {
                                changeState(17);
                            }
                        }
                        if (missionIndex == 1) {
                            if (index == 0) {
                                changeState(17);
                            } else if (index == 1) {
                                changeState(17);
                            } else if (index == 3) {
                                changeState(17);
                            }
                        }
                        if (missionIndex == 3) {
                            if (index == 3) {
                                changeState(17);
                            } else if (index == 2) {
                                changeState(17);
                            } else if (index == 8) {
                                changeState(17);
                            }
                        }
                        if (missionIndex == 4) {
                            if (index == 0) {
                                changeState(17);
                            } else if (index == 1) {
                                changeState(17);
                            }
                        }
                    } else if (hintTable[i * 4 + 3] == 2) {
                        triggerTable[index * 6 + 5] = 1;
                        for (int j = 0; j < units.length; j++) {
                            if (units[j] != null && units[j].state == 35) {
                                units[j].setAction(2);
                            }
                        }
                    }
                }
            }
        }
    }

    // Creates an entity of the given type in a free slot and marks the tiles it occupies;
    // returns the slot, or a negative value when no slot is free or the type is unknown.
    public final int addSprite(int type, int x, int y, int z) {
        int slot;
        // With no free slot the -1 from findFreeSlot is returned.
        if ((slot = this.findFreeSlot()) < 0) {
            return slot;
        } else {
            // Types 1, 2, 32 and 39 become TroopUnit; 39 faces 2 and starts in action 4, the
            // others face 8.
            if (type == 1 || type == 2) {
                this.units[slot] = new TroopUnit(this);
                this.units[slot].reset(type, x, y, z);
                this.units[slot].setFacing(8);
                return slot;
            }

            if (type == 39) {
                this.units[slot] = new TroopUnit(this);
                this.units[slot].reset(type, x, y, z);
                this.units[slot].setFacing(2);
                this.units[slot].setAction(4);
                return slot;
            }

            if (type == 32) {
                this.units[slot] = new TroopUnit(this);
                this.units[slot].reset(32, x, y, z);
                this.units[slot].setFacing(8);
                return slot;
            }

            // The listed soldier types bypass this chain and are built as Soldier at the end.
            if (type != 3 && type != 4 && type != 59 && type != 60 && type != 61 && type != 5 && type != 6 && type != 24 && type != 62 && type != 63 && type != 64 && type != 35 && type != 36 && type != 37 && type != 38) {
                if (type == 25) {
                    this.units[slot] = new Pickup(this);
                    this.units[slot].reset(25, x, y, z);
                    return slot;
                } else if (type == 29) {
                    this.units[slot] = new HunterSprite(this);
                    this.units[slot].reset(29, x, y, z);
                    return slot;
                } else {
                    int tileX;
                    int tileY;
                    // Many types snap to the nearest multiple of 16 with (x + 8 >> 4) << 4: x 23
                    // becomes 16 and x 24 becomes 32.
                    if (type == 7) {
                        x = (x + 8 >> 4) << 4;
                        y = (y + 8 >> 4) << 4;
                        this.units[slot] = new Unit(this);
                        this.units[slot].reset(7, x, y, z);
                        this.units[slot].setHitBox(-8, -16, 16, 16);
                        this.units[slot].sprite.play(21970, true, true);
                        tileX = x / GameScreen2.mapInfo[1];
                        tileY = y / GameScreen2.mapInfo[2];
                        this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 16;
                        this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 16;
                        return slot;
                    } else if (type == 15) {
                        // Type 15 snaps to the centre of its 16-pixel cell: x 23 becomes 24.
                        x = (x >> 4 << 4) + 8;
                        y = (y >> 4 << 4) + 8;
                        this.units[slot] = new Unit(this);
                        this.units[slot].reset(15, x, y, z);
                        this.units[slot].setHitBox(-8, -16, 16, 16);
                        this.units[slot].sprite.play(19312, true, true);
                        tileX = x / GameScreen2.mapInfo[1];
                        tileY = y / GameScreen2.mapInfo[2];
                        this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 16;
                        return slot;
                    } else if (type == 14) {
                        this.units[slot] = new Unit(this);
                        // z -25600 gives types 14 and 23 a very small sort key, so drawSprites
                        // paints them first, behind other units.
                        this.units[slot].reset(14, x, y, -25600);
                        this.units[slot].setHitBox(-8, -16, 16, 16);
                        this.units[slot].sprite.play(21408, true, true);
                        return slot;
                    } else {
                        // Types 8, 9 and 58 set the two tiles above with 64, a bit that
                        // hasClearPath's masks and the cursor check both treat as blocking.
                        if (type == 8 || type == 9 || type == 58) {
                            x = (x + 8 >> 4) << 4;
                            y = (y + 8 >> 4) << 4;
                            tileX = x / GameScreen2.mapInfo[1];
                            tileY = y / GameScreen2.mapInfo[2];
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 64;
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 64;
                            this.units[slot] = new Unit(this);
                            this.units[slot].reset(type, x, y, z);
                            if (type == 9) {
                                this.units[slot].sprite.play(20546, true, true);
                                this.units[slot].setHitBox(-16, -40, 32, 40);
                            } else if (type == 58) {
                                this.units[slot].sprite.play(20606, true, true);
                            } else {
                                this.units[slot].sprite.play(20424, true, true);
                            }

                            return slot;
                        }

                        // Types 10, 28, 41 and 45 share sequence 21566 and a 14 by 33 hit box.
                        if (type == 10 || type == 28 || type == 41 || type == 45) {
                            this.units[slot] = new Unit(this);
                            this.units[slot].reset(type, x, y, z);
                            this.units[slot].sprite.play(21566, true, true);
                            this.units[slot].setHitBox(-7, -33, 14, 33);
                            return slot;
                        }

                        // Types 11 and 27 mark 6 by 3 tiles above them with 8; level 4 plays a
                        // different sequence for them.
                        if (type == 11 || type == 27) {
                            x = (x + 8 >> 4) << 4;
                            y = (y + 8 >> 4) << 4;
                            tileX = x / GameScreen2.mapInfo[1];
                            tileY = y / GameScreen2.mapInfo[2];
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 3] = 8;
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 2] = 8;
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 8;
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 8;
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] = 8;
                            this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 2] = 8;
                            this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 3] = 8;
                            this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 2] = 8;
                            this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 1] = 8;
                            this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX] = 8;
                            this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 1] = 8;
                            this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 2] = 8;
                            this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 3] = 8;
                            this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 2] = 8;
                            this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 1] = 8;
                            this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX] = 8;
                            this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 1] = 8;
                            this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 2] = 8;
                            this.units[slot] = new Unit(this);
                            this.units[slot].reset(type, x, y, z);
                            this.units[slot].setHitBox(-50, -58, 103, 58);
                            if (this.missionIndex == 4) {
                                this.units[slot].sprite.play(34224, true, false);
                            } else {
                                this.units[slot].sprite.play(33758, true, false);
                            }

                            return slot;
                        } else if (type == 12) {
                            // Type 12 is refused with -1.
                            return -1;
                        } else if (type != 13 && type != 129) {
                            // These types share sequence 20262, which setupStage and the order
                            // code restart them on when released.
                            if (type == 16 || type == 26 || type == 42 || type == 43 || type == 44 || type == 66) {
                                x = (x + 8 >> 4) << 4;
                                y = (y + 8 >> 4) << 4;
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(type, x, y, z);
                                this.units[slot].setHitBox(-12, -37, 24, 37);
                                this.units[slot].sprite.play(20262, true, false);
                                return slot;
                            } else if (type == 18) {
                                this.units[slot] = new WanderingSprite(this);
                                this.units[slot].reset(18, x, y, z);
                                this.units[slot].sprite.play(19510, true, true);
                                this.units[slot].setAction(2);
                                return slot;
                            } else if (type == 22) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(22, x, y, z);
                                this.units[slot].sprite.play(21270, true, true);
                                return slot;
                            } else if (type == 23) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(23, x, y, -25600);
                                this.units[slot].sprite.play(21622, true, true);
                                return slot;
                            } else if (type == 19) {
                                // Type 19 rounds down to the 16-pixel grid and blocks its own tile
                                // and the one to its left with 64.
                                x = x >> 4 << 4;
                                y = y >> 4 << 4;
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(19, x, y, z);
                                this.units[slot].sprite.play(22332, true, true);
                                tileX = x / GameScreen2.mapInfo[1];
                                tileY = y / GameScreen2.mapInfo[2];
                                this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 64;
                                return slot;
                            } else if (type == 17) {
                                x = (x + 8 >> 4) << 4;
                                y = (y + 8 >> 4) << 4;
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(17, x, y, z);
                                this.units[slot].sprite.play(20286, true, true);
                                this.units[slot].setHitBox(-16, -48, 48, 48);
                                tileX = x / GameScreen2.mapInfo[1];
                                tileY = y / GameScreen2.mapInfo[2];
                                this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 64;
                                this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX + 1] = 64;
                                this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX] = 64;
                                this.collisionMap[(tileY - 2) * GameScreen2.mapInfo[3] + tileX + 1] = 64;
                                this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX - 1] = 64;
                                this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX] = 64;
                                this.collisionMap[(tileY - 3) * GameScreen2.mapInfo[3] + tileX + 1] = 64;
                                return slot;
                            } else if (type == 57 || type == 65) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(57, x, y, z - 1000);
                                this.units[slot].sprite.play(0, true, true);
                                this.units[slot].visible = type == 57;
                                return slot;
                            } else if (type == 56) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(56, x, y, z);
                                this.units[slot].sprite.play(21018, true, false);
                                this.units[slot].sprite.playing = false;
                                // Type 56 holds a still frame chosen at random from 0..3; Math.abs
                                // of a remainder of ±3 keeps it in range.
                                this.units[slot].sprite.frameIndex = Math.abs(this.random.nextInt() % 4);
                                this.units[slot].sprite.loadFrame();
                                return slot;
                            } else if (type == 30) {
                                this.units[slot] = new Unit(this);
                                // z 256000 gives types 30, 31, 54 and 55 a very large sort key, so
                                // they are painted last, in front.
                                this.units[slot].reset(30, x, y, 256000);
                                this.units[slot].sprite.play(21512, true, true);
                                return slot;
                            } else if (type == 31) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(31, x, y, 256000);
                                this.units[slot].sprite.play(21420, true, true);
                                return slot;
                            } else if (type == 54) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(54, x, y, 256000);
                                this.units[slot].sprite.play(22356, true, true);
                                return slot;
                            } else if (type == 55) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(55, x, y, 256000);
                                this.units[slot].sprite.play(22822, true, true);
                                return slot;
                            } else if (type == 128) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(128, x, y, z);
                                this.units[slot].sprite.play(33226, true, false);
                                return slot;
                            } else if (type == 133) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(133, x, y, z);
                                this.units[slot].sprite.play(33226, true, false);
                                return slot;
                            } else if (type == 132) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(132, x, y, z);
                                this.units[slot].sprite.play(20976, true, false);
                                return slot;
                            } else if (type == 46) {
                                this.units[slot] = new Unit(this);
                                // Type 46 is placed 50 higher in z than requested and starts in
                                // action 2 with timer 3000.
                                this.units[slot].reset(46, x, y, z + 50);
                                this.units[slot].action = 2;
                                this.units[slot].sprite.play(326, true, true);
                                this.units[slot].setHitBox(-8, -40, 16, 16);
                                this.units[slot].timer = 3000;
                                return slot;
                            } else if (type == 130) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(130, x, y, z);
                                this.units[slot].sprite.play(326, true, true);
                                return slot;
                            } else if (type == 40) {
                                this.units[slot] = new Unit(this);
                                this.units[slot].reset(40, x, y, z);
                                this.units[slot].hitCount = 4;
                                return slot;
                            } else if (type != 20 && type != 34) {
                                // Types 47 and 48 set bit 32 over a 5 by 3 (47) or 3 by 5 (48)
                                // area, leaving cells of 16 and 8 alone, then set three cells in a
                                // row to 16.
                                if (type == 47 || type == 48) {
                                    x = (x + 8 >> 4) << 4;
                                    y = (y + 8 >> 4) << 4;
                                    this.units[slot] = new Unit(this);
                                    this.units[slot].reset(type, x, y, z);
                                    tileX = x / GameScreen2.mapInfo[1];
                                    tileY = y / GameScreen2.mapInfo[2];
                                    int col;
                                    int row;
                                    if (type == 48) {
                                        for (col = tileX - 1; col < tileX + 2; ++col) {
                                            for (row = tileY - 1; row < tileY + 4; ++row) {
                                                int cell = row * GameScreen2.mapInfo[3] + col;
                                                if (this.collisionMap[cell] != 16 && this.collisionMap[cell] != 8) {
                                                    this.collisionMap[cell] = 32;
                                                }
                                            }
                                        }

                                        this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 16;
                                        this.collisionMap[(tileY + 1) * GameScreen2.mapInfo[3] + tileX] = 16;
                                        this.collisionMap[(tileY + 2) * GameScreen2.mapInfo[3] + tileX] = 16;
                                        this.units[slot].sprite.play(20250, true, false);
                                        this.units[slot].setHitBox(0, 0, 16, 48);
                                    } else {
                                        for (col = tileX - 1; col < tileX + 4; ++col) {
                                            for (row = tileY - 1; row < tileY + 2; ++row) {
                                                int cell = row * GameScreen2.mapInfo[3] + col;
                                                if (this.collisionMap[cell] != 16 && this.collisionMap[cell] != 8) {
                                                    this.collisionMap[cell] = 32;
                                                }
                                            }
                                        }

                                        this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 16;
                                        this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX + 1] = 16;
                                        this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX + 2] = 16;
                                        this.units[slot].sprite.play(20238, true, false);
                                        this.units[slot].setHitBox(0, 0, 48, 16);
                                    }

                                    // The sprite is stopped after play, so it stays on its current
                                    // frame.
                                    this.units[slot].sprite.playing = false;
                                    return slot;
                                } else {
                                    // Any other type returns -1, and the free slot is left as it
                                    // was.
                                    return -1;
                                }
                            } else {
                                // Types 20 and 34 become BlastSprite and start in action 2; type
                                // 34 also blocks its tile with 16.
                                this.units[slot] = new BlastSprite(this);
                                if (type == 20) {
                                    this.units[slot].reset(20, x, y, z);
                                    this.units[slot].sprite.play(19162, true, true);
                                    this.units[slot].setHitBox(-4, -4, 8, 8);
                                } else {
                                    x = (x >> 4 << 4) + 8;
                                    y = (y >> 4 << 4) + 8;
                                    this.units[slot].reset(34, x, y, z);
                                    this.units[slot].sprite.play(21120, true, true);
                                    this.units[slot].setHitBox(-8, -24, 16, 24);
                                    tileX = x / GameScreen2.mapInfo[1];
                                    tileY = y / GameScreen2.mapInfo[2];
                                    this.collisionMap[tileY * GameScreen2.mapInfo[3] + tileX] = 16;
                                }

                                this.units[slot].setAction(2);
                                return slot;
                            }
                        } else {
                            // Types 13 and 129 become Cannon.
                            this.units[slot] = new Cannon(this);
                            this.units[slot].reset(type, x, y, z);
                            this.units[slot].sprite.play(20722, true, true);
                            return slot;
                        }
                    }
                }
            } else {
                // Type 6 also blocks the two tiles above it with 16.
                if (type == 6) {
                    x = (x + 8 >> 4) << 4;
                    y = (y + 8 >> 4) << 4;
                    int tileX = x / GameScreen2.mapInfo[1];
                    int tileY = y / GameScreen2.mapInfo[2];
                    this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX - 1] = 16;
                    this.collisionMap[(tileY - 1) * GameScreen2.mapInfo[3] + tileX] = 16;
                }

                // Facing variants are built as their base type; setupStage sets the facing
                // afterwards.
                if (type == 59 || type == 60 || type == 61) {
                    type = 4;
                }

                if (type == 62 || type == 63 || type == 64) {
                    type = 24;
                }

                this.units[slot] = new Soldier(this);
                this.units[slot].reset(type, x, y, z);
                return slot;
            }
        }
    }

	/**
	 * Executes an action triggered on a unit.
	 * @param command the action code
	 * @param unitIndex the unit the action applies to
	 */
	public final void handleCommand(int command, int unitIndex) {
		actionTimer = -1;
		// Commands 200, 210, 220 and 160 set stageCleared, which ends the stage in onTick whatever
		// the goal trigger.
		if (command == 200 || command == 210 || command == 220 || command == 160) {
			stageCleared = true;
		}
		// Commands 100, 150 and 200 complete a unit once; a unit already in action 10 gives text
		// 188 instead.
		if (command == 100 || command == 200 || command == 150) {
			if (units[unitIndex].action == 10) {
				showMessageChars(this.resources.getTextChars(188), 2);
				return;
			}
			units[unitIndex].action = 10;
			// Counts only when the stage's objective type is 0: with a count of 3 in column 3, the
			// third completion sets objectiveDone.
			if (missionRows[stage * 9 + 2] == 0) {
				objectiveProgress++;
				if (objectiveProgress >= missionRows[stage * 9 + 3]) {
					objectiveDone = true;
				}
			}
			if (command == 100) {
				// Appends the progress, for example "3/5)" when objectiveProgress is 3 and the objective count
				// is 5.
				showMessage(new StringBuffer().append(GameScreen2.getTextString(219)).append(objectiveProgress)
						.append("/").append(missionRows[stage * 9 + 3]).append(")").toString(), 2);
			} else if (command == 150) {
				showMessage(new StringBuffer().append(GameScreen2.getTextString(220)).append(objectiveProgress)
						.append("/").append(missionRows[stage * 9 + 3]).append(")").toString(), 2);
				// Command 150 also adds a type 130 unit 16 px left of the unit, with z set to its
				// pixel y.
				addSprite(130, (units[unitIndex].posX >> 8) - 16, units[unitIndex].posY >> 8,
						units[unitIndex].posY >> 8);
			} else {
				showMessageChars(this.resources.getTextChars(214), 1);
			}
			return;
		}
		// Command 110: a state-41 unit adds a hit to its linked unit.
		if (command == 110) {
			if (units[unitIndex].state == 41) {
				units[units[unitIndex].targetUnitIndex].hitCount++;
				units[unitIndex].sprite.play(21594, true, true);
				units[unitIndex].action = 10;
			}
			// When the linked unit has 2 hits, or the unit is in state 10 or 45, text 187 shows,
			// two tiles above the linked unit become value 4 and both units get action 10.
			if (units[unitIndex].targetUnitIndex != -1
					&& (units[units[unitIndex].targetUnitIndex].hitCount >= 2
					|| units[unitIndex].state == 10
					|| units[unitIndex].state == 45)) {
				showMessageChars(this.resources.getTextChars(187), 2);
				int mapX = (units[units[unitIndex].targetUnitIndex].posX >> 8)
						/ GameScreen2.mapInfo[1];
				int mapY = (units[units[unitIndex].targetUnitIndex].posY >> 8)
						/ GameScreen2.mapInfo[1];
				collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX] = 4;
				collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX - 1] = 4;
				units[unitIndex].sprite.play(21594, true, true);
				units[unitIndex].action = 10;
				units[units[unitIndex].targetUnitIndex].sprite.play(20482, true, true);
				this.resources.playMusic(22);
				units[units[unitIndex].targetUnitIndex].action = 10;
			}
		}
		// Commands 120 and 220 use up the unit and count for objective type 2; only 120 shows text
		// 215.
		if (command == 120 || command == 220) {
			if (command == 120) {
				showMessageChars(this.resources.getTextChars(215), 2);
			}
			itemsUsed++;
			units[unitIndex].action = 10;
			if (missionRows[stage * 9 + 2] == 2) {
				objectiveProgress++;
				if (objectiveProgress >= missionRows[stage * 9 + 3]) {
					objectiveDone = true;
				}
			}
		}
		// Command 230 returns a shot, up to 16.
		if (command == 230) {
			showMessageChars(this.resources.getTextChars(216), 2);
			itemsUsed++;
			units[unitIndex].action = 10;
			// Each item command adds a type 128 unit 15 px above the unit with velY -5 and plays a
			// sequence on it.
			int projIndex = addSprite(128, units[unitIndex].posX >> 8,
					(units[unitIndex].posY >> 8) - 15, (units[unitIndex].posY >> 8) - 15);
			units[projIndex].velY = -5;
			units[projIndex].sprite.play(17310, true, false);
			// shotsLeft is capped at 16 and grenadesLeft at 5.
			if (shotsLeft < 16) {
				shotsLeft++;
			}
		}
		// Commands 240 and 260 return a grenade, up to 5; 260 spawns type 133 instead of 128.
		if (command == 240 || command == 260) {
			showMessageChars(this.resources.getTextChars(217), 2);
			itemsUsed++;
			units[unitIndex].action = 10;
			int projIndex;
			if (command == 240) {
				projIndex = addSprite(128, units[unitIndex].posX >> 8,
						(units[unitIndex].posY >> 8) - 15, (units[unitIndex].posY >> 8) - 15);
			} else {
				projIndex = addSprite(133, units[unitIndex].posX >> 8,
						(units[unitIndex].posY >> 8) - 15, (units[unitIndex].posY >> 8) - 15);
			}
			units[projIndex].velY = -5;
			units[projIndex].sprite.play(17322, true, false);
			if (grenadesLeft < 5) {
				grenadesLeft++;
			}
		}
		if (command == 250) {
			showMessageChars(this.resources.getTextChars(218), 2);
			itemsUsed++;
			units[unitIndex].action = 10;
			int projIndex = addSprite(128, units[unitIndex].posX >> 8,
					(units[unitIndex].posY >> 8) - 15, (units[unitIndex].posY >> 8) - 15);
			units[projIndex].velY = -5;
			units[projIndex].sprite
					.play(17334, true, false);
			// Command 250 sets both troops to 120 and redraws both HUD panels.
			units[playerIndex].hitCount = 120;
			units[partnerIndex].hitCount = 120;
			dirtyFlags |= 3;
		}
		// Command 130 sets a 2 by 2 block of tiles above the unit to 4 and plays sequence 20576 on
		// it.
		if (command == 130) {
			int mapX = (units[unitIndex].posX >> 8)
					/ GameScreen2.mapInfo[1];
			int mapY = (units[unitIndex].posY >> 8)
					/ GameScreen2.mapInfo[1];
			collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX] = 4;
			collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX - 1] = 4;
			collisionMap[(mapY - 2) * GameScreen2.mapInfo[3] + mapX] = 4;
			collisionMap[(mapY - 2) * GameScreen2.mapInfo[3] + mapX - 1] = 4;
			units[unitIndex].sprite
					.play(20576, true, true);
			units[unitIndex].action = 10;
		}
		// Command 140 adds a type 46 unit in action 11 and links it as targetUnitIndex, so onKeys
		// and controlPlayer refuse further mode 4 orders on this unit.
		if (command == 140) {
			int effectIndex = addSprite(46, units[unitIndex].posX >> 8,
					units[unitIndex].posY >> 8, units[unitIndex].posY >> 8);
			units[effectIndex].action = 11;
			units[unitIndex].targetUnitIndex = effectIndex;
		}
		// Command 160 sets the unit to follow as the escort; it waited in action 100 since
		// setupStage.
		if (command == 160) {
			units[unitIndex].setAction(2);
			escortIndex = unitIndex;
		}
		if (command == 170) {
			if (missionRows[stage * 9 + 2] == 4) {
				objectiveProgress++;
				if (objectiveProgress >= missionRows[stage * 9 + 3]) {
					objectiveDone = true;
				}
			}
			// State 0 frees the unit's slot for findFreeSlot and hides it from every loop.
			units[unitIndex].state = 0;
		}
	}

	/** Leaves the current state and enters the given one, updating sprites, soft keys and music. */
	public final void changeState(int newState) {
		// Every transition drops held keys and ignores them for 300 ms (1000 for state 17).
		GameScreen2.keyMask = 0;
		keyCooldown = 300;
		// Leaving a scene stops effect sprites and returns both troops to action 2 with no order.
		if (state == STATE_SCENE) {
			spriteCount = -1;
			((TroopUnit) units[partnerIndex]).orderState = 0;
			((TroopUnit) units[playerIndex]).orderState = 0;
			units[playerIndex].setAction(2);
			units[partnerIndex].setAction(2);
		} else if (state == 11) {
			computeScrollTarget();
			letterboxHeight = viewHeight << 8;
		} else if (state == 16) {
			// Leaving the options menu saves the settings.
			this.resources.saveSettings();
		}
		// Entering running sets the right soft key to 4 while aiming, -1 while docked, and 8 (the
		// partner order) otherwise.
		if (newState == STATE_RUNNING) {
			dirtyFlags |= 1;
			animator.play(1104, true, true);
			if (aiming) {
				this.resources.setSoftKeys(7, 4);
			} else if (((TroopUnit) units[playerIndex]).docked) {
				this.resources.setSoftKeys(7, -1);
			} else {
				this.resources.setSoftKeys(7, 8);
			}
		} else if (newState == 16) {
			settingsIndex = 0;
			this.resources.setSoftKeys(3, 4);
		} else if (newState == 24) {
			helpScrollMax = 100;
			helpScroll = 0;
			this.resources.setSoftKeys(-1, 4);
		} else if (newState == 2) {
			pauseMenuIndex = 0;
			this.resources.setSoftKeys(3, 4);
		} else if (newState == STATE_MAP) {
			// Mini-map scroll starts with the player's marker 60 px from the left and 65 px from
			// the top of the viewport.
			previewX = ((units[playerIndex].posX >> 10) - 60) << 8;
			previewY = ((units[playerIndex].posY >> 10) - 65) << 8;
			this.resources.setSoftKeys(-1, 4);
		} else if (newState == 18 || newState == 4) {
			// States 18 and 4 highlight the partner panel and switch the cursor to 16780.
			dirtyFlags |= 2;
			cursorSpeedX = 0;
			cursorSpeedY = 0;
			animator.play(16780, true, true);
			this.resources.setSoftKeys(3, 4);
		} else if (newState == 14) {
			dialogSlide = 0;
			scriptStep = 0;
			for (int i = 0; i < scriptIndex.length / 5; i++) {
				if (scriptIndex[i * 5] == scriptId) {
					scriptStart = scriptIndex[i * 5 + 1];
					scriptLength = scriptIndex[i * 5 + 2];
					scriptEndState = scriptIndex[i * 5 + 3];
				}
			}
			// Script rows hold 10 values, and scriptStart is the first row of this level. Column 6 is
			// the portrait animation.
			portrait.play(scriptSteps[scriptStart * 10 + 6], true, true);
			// effectRow is read at scriptId * 5 + 4, which equals the matched row because script
			// ids in each index table run 0, 1, 2 in order.
			effectRow = scriptIndex[scriptId * 5 + 4];
			if (scriptSteps[(scriptStart + scriptStep) * 10 + 7] > 0) {
				spriteCount = scriptSteps[(scriptStart + scriptStep) * 10 + 7];
				for (int i = 0; i < spriteCount; i++) {
					effectSprites[i].play(effectRows[8 * (effectRow + i)], true, true);
					spriteVelocity[i << 1] = ((effectRows[8 * (effectRow + i) + 3] << 8)
							- (effectRows[8 * (effectRow + i) + 1] << 8)) / effectRows[8 * (effectRow + i) + 5];
					spriteVelocity[(i << 1) + 1] = ((effectRows[8 * (effectRow + i) + 4] << 8)
							- (effectRows[8 * (effectRow + i) + 2] << 8)) / effectRows[8 * (effectRow + i) + 5];
				}
			}
		} else if (newState == STATE_SCENE) {
			units[playerIndex].setAction(2);
			units[partnerIndex].setAction(2);
			units[playerIndex].setAction(0);
			units[partnerIndex].setAction(0);
			scriptStep = 0;
			for (int i = 0; i < scriptIndex.length / 5; i++) {
				if (scriptIndex[i * 5] == scriptId) {
					scriptStart = scriptIndex[i * 5 + 1];
					scriptLength = scriptIndex[i * 5 + 2];
					scriptEndState = scriptIndex[i * 5 + 3];
				}
			}
			portrait.play(scriptSteps[scriptStart * 10 + 6], true, true);
			// Soft keys for the first step: -1 and 10 when timed, 2 and 10 when waiting for
			// confirm.
			if (scriptSteps[scriptStart * 10 + 4] > -1) {
				this.resources.setSoftKeys(-1, 10);
			} else {
				this.resources.setSoftKeys(2, 10);
			}
			// A negative scene position keeps the current camera
			if (scriptSteps[(scriptStart + scriptStep) * 10 + 1] < 0) {
				cameraTargetX = cameraX;
				cameraTargetY = cameraY;
			} else {
				cameraTargetX = (scriptSteps[(scriptStart + scriptStep) * 10 + 1] << 8) - (GameScreen2.screenWidth << 7);
				cameraTargetY = (scriptSteps[(scriptStart + scriptStep) * 10 + 2] << 8) - (GameScreen2.screenHeight << 7);
			}
			if (cameraTargetX < 0) {
				cameraTargetX = 0;
			}
			if (cameraTargetX > (mapWidth - GameScreen2.screenWidth) << 8) {
				cameraTargetX = (mapWidth - GameScreen2.screenWidth) << 8;
			}
			if (cameraTargetY < 0) {
				cameraTargetY = 0;
			}
			// The lower limit is mapHeight - screenHeight + 26, so the scene camera can show down
			// to the map's bottom edge above the bottom HUD bar.
			if (cameraTargetY > (mapHeight - GameScreen2.screenHeight + 26) << 8) {
				cameraTargetY = (mapHeight - GameScreen2.screenHeight + 26) << 8;
			}
			if (scriptSteps[(scriptStart + scriptStep) * 10 + 3] > 0) {
				int distY = cameraTargetY - cameraY;
				int distX = cameraTargetX - cameraX;
				// Column 3 is the pan duration in steps. scrollSpeedY receives the vertical step
				// and scrollSpeedX the horizontal one. With a duration of zero or less, both keep
				// their earlier values.
				scrollSpeedY = distY / scriptSteps[(scriptStart + scriptStep) * 10 + 3];
				scrollSpeedX = distX / scriptSteps[(scriptStart + scriptStep) * 10 + 3];
			}
			effectRow = scriptIndex[scriptId * 5 + 4];
			if (scriptSteps[(scriptStart + scriptStep) * 10 + 7] > 0) {
				spriteCount = scriptSteps[(scriptStart + scriptStep) * 10 + 7];
				for (int i = 0; i < spriteCount; i++) {
					effectSprites[i].play(effectRows[8 * (effectRow + i)], true, true);
					spriteVelocity[i << 1] = ((effectRows[8 * (effectRow + i) + 3] << 8)
							- (effectRows[8 * (effectRow + i) + 1] << 8)) / effectRows[8 * (effectRow + i) + 5];
					spriteVelocity[(i << 1) + 1] = ((effectRows[8 * (effectRow + i) + 4] << 8)
							- (effectRows[8 * (effectRow + i) + 2] << 8)) / effectRows[8 * (effectRow + i) + 5];
				}
			} else {
				spriteCount = -1;
			}
			stateTime = 0;
		} else if (newState == 13) {
			this.resources.setSoftKeys(-1, -1);
			scriptId = missionRows[stage * 9];
			for (int i = 0; i < scriptIndex.length / 5; i++) {
				if (scriptIndex[i * 5] == scriptId) {
					scriptStart = scriptIndex[i * 5 + 1];
					scriptLength = scriptIndex[i * 5 + 2];
					scriptEndState = scriptIndex[i * 5 + 3];
				}
			}
			centerCamera();
			letterboxHeight = viewHeight << 8;
			dirtyFlags = 127;
			stateTime = 0;
		} else if (newState == 22) {
			this.resources.playMusic(4);
			this.resources.setSoftKeys(2, -1);
		} else if (newState == 7) {
			// Rating: 50, plus health up to 40, carried energy up to 40, items 5 each, silent
			// takedowns 6 and one-shot kills 4; other kills cost 1, alarms 10 and restarts 20.
			// Mission 7 adds 50, and the result is capped at 127, the largest byte.
			healthPercent = (units[playerIndex].hitCount + units[partnerIndex].hitCount) * 100 / 240;
			int energyBonus = (((TroopUnit) units[playerIndex]).carried + ((TroopUnit) units[partnerIndex]).carried) * 40 / 240;
			// With healthPercent 75 (+30), nothing carried, 2 items (+10), 4 kills of which 1
			// silent and 1 one-shot (-2 +6 +4), 1 alarm (-10) and 1 restart (-20), the rating is
			// 68.
			rating = 50 + healthPercent * 40 / 100 + energyBonus + itemsUsed * 5 - (killCount - silentTakedowns - oneShotKills)
					- alarmCount * 10 + silentTakedowns * 6 + oneShotKills * 4 - restartCount * 20;
			if (missionIndex == 7) {
				rating += 50;
			}
			if (rating > 127) {
				rating = 127;
			}
			// Only a better rating replaces the byte stored for this mission.
			if (rating > this.resources.saveSlots[missionIndex]) {
				this.resources.saveSlots[missionIndex] = (byte) rating;
			}
			// Unlock the next level
			if (missionIndex + 1 >= GameScreen2.progress && missionIndex + 1 < 8) {
				GameScreen2.progress = missionIndex + 2;
			}
			this.resources.saveSettings();
			this.resources.setSoftKeys(2, -1);
		} else if (newState == 5 || newState == 21) {
			this.resources.setSoftKeys(2, 4);
		} else if (newState == 6) {
			// The loadout always opens with both options at 1 and the top panel selected.
			playerWeapon = 1;
			partnerWeapon = 1;
			topPanelSelected = true;
			this.resources.setSoftKeys(2, 4);
		} else if (newState == 11) {
			this.resources.setSoftKeys(-1, -1);
			stateTime = 0;
		} else if (newState == 12) {
			this.resources.playMusic(2);
			this.resources.setSoftKeys(-1, -1);
			stateTime = 0;
		} else if (newState == 8) {
			this.resources.playMusic(3);
			letterboxHeight = 1;
			letterboxSpeed = 70;
			this.resources.setSoftKeys(5, 6);
		} else if (newState == 20) {
			this.resources.playMusic(4);
			letterboxHeight = 1;
			letterboxSpeed = 70;
			this.resources.setSoftKeys(2, -1);
		} else if (newState == 17) {
			// The hint panel ignores held keys for its first 1000 ms.
			keyCooldown = 1000;
			this.resources.setSoftKeys(11, -1);
		} else if (newState == 19) {
			this.resources.setSoftKeys(5, 6);
		}
		cursorSpeedX = 0;
		cursorSpeedY = 0;
		// The label is cleared on every transition except out of state 4 or into state 12, so an
		// order's confirmation message survives the return to running.
		if (state != 4 && newState != 12) {
			messageTime = -1;
		}
		state = newState;
		needsRedraw = true;
		// Mark all regions dirty and request repaint
		dirtyFlags = 127;
		this.resources.needsRedraw = true;
		this.resources.repaint();
	}

	/** Formats elapsed time in milliseconds as MM:SS string. */
	public static final String formatTime(long elapsedMs) {
		// Zero or negative times show 00:00, and minutes are not capped: 3725000 ms gives 62:05.
		if (elapsedMs <= 0L)
			return "00:00";
		long seconds = elapsedMs / 1000L;
		long minutes = 0L;
		if (seconds >= 60L) {
			minutes = seconds / 60L;
			seconds %= 60L;
		}
		String minutesStr = String.valueOf(minutes);
		// Each part is padded to two digits; three-digit minutes print in full.
		if (minutes < 10L)
			minutesStr = "0" + minutesStr;
		String secondsStr = String.valueOf(seconds);
		if (seconds < 10L)
			secondsStr = "0" + secondsStr;
		return minutesStr + ":" + secondsStr;
	}
}
