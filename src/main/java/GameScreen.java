import java.util.Random;

/**
 * Screen state built around a fixed pool of 100 units and several int lookup tables. update() and
 * finish() are synchronized on this instance, so one cannot run while the other holds the lock.
 */
public final class GameScreen extends GameWorld {

    public Random random;
	private boolean paused=false;
    public Unit[] units;
    public int[] costTable2;
    public int playerIndex=0;
    public int partnerIndex=1;
    public int targetIndex=-1;
    private int state;
    public int cameraX2;
    public int cameraY2;
    public int timer;
    public boolean needsRedraw;
    public int phase;
    public int previousState;
    public int[] stageConfig=new int[] {1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10};
    private Sprite animator=new Sprite();
    private Sprite boss=new Sprite();
    /**
     * Starts at 10000, but update() overwrites it with 1024 once the resource list has been
     * processed.
     */
    public int timeLimit=10000;
    /**
     * Java leaves these ten slots null. The constructor fills every one, so code running after
     * construction can index 0..9 without null checks.
     */
    private Sprite[] effectSprites=new Sprite[10];    private int[] spriteVelocity;
    private int [] spriteTable2=new int[] {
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
	private int [] frameTable=new int[]{
	0,0,208,0,-1,
	154,354, 0,-1,-1,0,306, 208,3000,0,154,354,2, -1,-1,0,306, 208,1500, -1,154,354,0,1,1
	};
	private int[] menuTable=new int[]{0,0,3,1,0};
	private int[] menuRoutes=new int[]{
	34592,-34,200,  306,  200,3000,0,2,
	25402,-40,168,  300,  168,3000,0,2,
	34592,-50,244,  270,  244,3000,0,2,
	5740,-77, 212,  243,  212,3000,0,2
	};
	private int[] ballTable=new int[]{
	0,0,208,0,-1,
	157,354, 0,-1,-1,0,112, 208,3000,0,157,354,2, -1,-1,0,112, 208,1500, -1,157,354,0,1,1
	};
	private int[] cornerTable=new int[]{0,0,3,1,0,1,0, -1,1,0,2,0,-1,1,0};
	private int[] menuRoutesB=new int[]{
	34592,-34,192,  112,  192,3000,0,2,
	25510,-40,160,  106,  160,3000,0,2
	};
	private int[] activeLayout;
	private int[] fallbackLayout;


	public int bossHits;
	public int bossPhase2;public int bonus;public int bossTargetX;
	public int bossTargetY;public int bossTimer2;public int actionCount;public int rating;public int cooldown;
	public int kind;
	/**
	 * 127 sets the low seven bits. prepare() writes the same value back, so every bit is set again
	 * after a pause.
	 */
	public byte dirtyFlags=127;
	public byte[] collisionMap;
	public int mode;public int lapCount;
	public int stage;
	public int bombsUsed;
	public int delay;
	public boolean checkpointReached;
	public boolean hasTopBlock;
	public boolean autoPlay;public boolean downHeld;
	public int crashTimer;public int delay2;public int leftTargetX;public int pendingX2;public int pendingY2;public int leftPosX;public int leftPosY;public int endX;public int endY;
    /**
     * Each of these tables uses rows of nine ints. Column 0 is the row number, and column 8 always
     * holds one of 1, 2, 4 or 8. refresh() reads inventory with that same width, at stage*9+8.
     */
    public int[] inventory=new int[0];public int[] animTable=new int []{
	0,1,-1,-1,-1,-1,-1,-1,4,
	1,-1,1,1,-1,-1,-1,-1,1,
	2,3,-1,-1,-1,-1,-1,-1,8,
	3,6,-1,-1,-1,-1,-1,-1,2,
	4,99,-1,-1,-1,-1,-1,-1,2,
	5,99,-1,-1,-1,-1,-1,-1,4
	};public int[] defaultActions=new int[]{
	0,2,-1,-1,-1,-1,-1,-1,2,
	1,99,-1,-1,-1,-1,-1,-1,1,
	2,4,-1,-1,-1,-1,-1,-1,2,
	3,99,-1,-1,-1,-1,-1,-1,8,
	4,99,-1,-1,-1,-1,-1,-1,2
	};public int[] rowTable=new int []{
	0,1,-1,-1,-1,-1,-1,-1,2,
	1,4,-1,-1,-1,-1,-1,-1,4,
	2,0,-1,-1,-1,-1,-1,-1,1,
	3,6,-1,-1,-1,-1,-1,-1,4,
	4,7,-1,-1,-1,-1,-1,-1,8
	};public int[] columnTable=new int []{
	0,2,-1,-1,-1,-1,-1,-1,2,
	1,3,-1,-1,-1,-1,-1,-1,1,
	2,-1,0,4,-1,-1,-1,-1,8,
	3,4,-1,-1,-1,-1,-1,-1,2,
	4,-1,0,4,-1,-1,-1,-1,1,
	5,5,-1,-1,-1,-1,-1,-1,8
	};public int[] moveTable=new int []{
	0,0,-1,-1,-1,-1,-1,-1,8,
	1,1,-1,-1,-1,-1,-1,-1,1,
	2,2,-1,-1,-1,-1,-1,-1,1,
	3,3,-1,-1,-1,-1,-1,-1,2,
	4,99,-1,-1,-1,-1,-1,-1,8,
	5,4,-1,-1,-1,-1,-1,-1,2
	};public int[] jumpTable=new int []{
	0,0,-1,-1,-1,-1,-1,-1,4,
	1,-1,4,3,0,45000,-1,-1,4,
	2,1,-1,-1,-1,-1,-1,-1,8,
	3,-1,4,3,0,45000,-1,-1,8,
	4,2,-1,-1,-1,-1,-1,-1,2,
	5,99,-1,-1,-1,-1,-1,-1,1
	};public int[] dropTable=new int[]{
	0,1,-1,-1,-1,-1,-1,-1,2
	};public int[] hitTable=new int []{
	0,1,-1,-1,-1,-1,-1,-1,2,
	-1,3,-1,-1,-1,-1,-1,-1,2,
	-1,5,-1,-1,-1,-1,-1,-1,2
	};public int[] bounceTable;public int[] entityDefs;public int[][] frameTable2;public int[] positionTable;public int cursor;public int[] levelTable=new int []{
	0,0,233,0,0,2,234,0,0,4,235, 0,0,5,236,0,0,7,237,0,0,8,246, 0,1,0,238,0,1,1,239,0,1,3,240, 0,2,0,0,2,2,2,0,2,3,2,242, 0,3,3,241,0,3,8,243,0,4,0,244, 0,4,1,245,0,6,0,0,2,6,2,0, 2,6,4,0,2
	};public int effectCount;public int[] effects;public int citadelHp;public int boxLeft;public int boxTop;
    public int boxRight;public int boxBottom;

    public GameScreen(GameScreen2 screen) {
        super(screen);
        random = new Random();
        for (int i = 0; i < 10; i++) {
            effectSprites[i] = new Sprite();
        }
        spriteVelocity = new int[20];
        // The pool size is fixed at 36+64 = 100. findSpriteIndex() and refresh() walk every slot,
        // and costTable2 gets the same length so a unit index is valid in both arrays.
        units = new Unit[36+64];
        for (int i = 0; i < (36+64); i++) {
            units[i] = new Unit(this);
        }
        costTable2 = new int[36+64];
        // Sized once here and never regrown in this class.
        effects = new int[60];
    }


    // ===== 生命周期 =====

    public final synchronized void update() {
        // Cleared before the resource calls begin, so state reads 0 for the whole load.
        state = 0;
        // Ids go to resources.d one by one in the listed order. 354, 25402 and 28364 each appear
        // twice, so d runs twice for them.
        super.resources.d(354);
        super.resources.d(25402);
        super.resources.d(25420);
        super.resources.d(25438);
        super.resources.d(25456);
        super.resources.d(25474);
        super.resources.d(25492);
        super.resources.d(25510);
        super.resources.d(25528);
        super.resources.d(25402);
        super.resources.d(25546);
        super.resources.d(25616);
        super.resources.d(25686);
        super.resources.d(25756);
        super.resources.d(25826);
        super.resources.d(25896);
        super.resources.d(25966);
        super.resources.d(26036);
        super.resources.d(23274);
        super.resources.d(23410);
        super.resources.d(23546);
        super.resources.d(23682);
        super.resources.d(23818);
        super.resources.d(23954);
        super.resources.d(24090);
        super.resources.d(24226);
        super.resources.d(26250);
        super.resources.d(26380);
        super.resources.d(26510);
        super.resources.d(26640);
        super.resources.d(26770);
        super.resources.d(26900);
        super.resources.d(27030);
        super.resources.d(27160);
        super.resources.d(24362);
        super.resources.d(24492);
        super.resources.d(24622);
        super.resources.d(24752);
        super.resources.d(24882);
        super.resources.d(25012);
        super.resources.d(25142);
        super.resources.d(25272);
        super.resources.d(31346);
        super.resources.d(28364);
        super.resources.d(28382);
        super.resources.d(28400);
        super.resources.d(28418);
        super.resources.d(28436);
        super.resources.d(28454);
        super.resources.d(28472);
        super.resources.d(28490);
        super.resources.d(28364);
        super.resources.d(28508);
        super.resources.d(28578);
        super.resources.d(28648);
        super.resources.d(28718);
        super.resources.d(28788);
        super.resources.d(28858);
        super.resources.d(28928);
        super.resources.d(28998);
        super.resources.d(29212);
        super.resources.d(29342);
        super.resources.d(29472);
        super.resources.d(29602);
        super.resources.d(29732);
        super.resources.d(29862);
        super.resources.d(29992);
        super.resources.d(30122);
        super.resources.d(27324);
        super.resources.d(27454);
        super.resources.d(27584);
        super.resources.d(27714);
        super.resources.d(27844);
        super.resources.d(27974);
        super.resources.d(28104);
        super.resources.d(28234);
        super.resources.d(4922);
        super.resources.d(4940);
        super.resources.d(4958);
        super.resources.d(4976);
        super.resources.d(4994);
        super.resources.d(5012);
        super.resources.d(5030);
        super.resources.d(4904);
        super.resources.d(5118);
        super.resources.d(5188);
        super.resources.d(5258);
        super.resources.d(5328);
        super.resources.d(5398);
        super.resources.d(5468);
        super.resources.d(5538);
        super.resources.d(5048);
        super.resources.d(6136);
        super.resources.d(6266);
        super.resources.d(6396);
        super.resources.d(6526);
        super.resources.d(6656);
        super.resources.d(6786);
        super.resources.d(6916);
        super.resources.d(7046);
        super.resources.d(3864);
        super.resources.d(3994);
        super.resources.d(4124);
        super.resources.d(4254);
        super.resources.d(4384);
        super.resources.d(4514);
        super.resources.d(4644);
        super.resources.d(4774);
        super.resources.d(2428);
        super.resources.d(2790);
        super.resources.d(3152);
        super.resources.d(3486);
        super.resources.d(8234);
        super.resources.d(8252);
        super.resources.d(8270);
        super.resources.d(8288);
        super.resources.d(8306);
        super.resources.d(8324);
        super.resources.d(8342);
        super.resources.d(8216);
        super.resources.d(8430);
        super.resources.d(8500);
        super.resources.d(8570);
        super.resources.d(8640);
        super.resources.d(8710);
        super.resources.d(8780);
        super.resources.d(8850);
        super.resources.d(8360);
        super.resources.d(9448);
        super.resources.d(9578);
        super.resources.d(9708);
        super.resources.d(9838);
        super.resources.d(9968);
        super.resources.d(10098);
        super.resources.d(10228);
        super.resources.d(10358);
        super.resources.d(7176);
        super.resources.d(7306);
        super.resources.d(7436);
        super.resources.d(7566);
        super.resources.d(7696);
        super.resources.d(7826);
        super.resources.d(7956);
        super.resources.d(8086);
        super.resources.d(11546);
        super.resources.d(11564);
        super.resources.d(11582);
        super.resources.d(11600);
        super.resources.d(11618);
        super.resources.d(11636);
        super.resources.d(11654);
        super.resources.d(11528);
        super.resources.d(11792);
        super.resources.d(11912);
        super.resources.d(12032);
        super.resources.d(12152);
        super.resources.d(12272);
        super.resources.d(12392);
        super.resources.d(12512);
        super.resources.d(11672);
        super.resources.d(12632);
        super.resources.d(12762);
        super.resources.d(12892);
        super.resources.d(13022);
        super.resources.d(13152);
        super.resources.d(13282);
        super.resources.d(13412);
        super.resources.d(13542);
        super.resources.d(10488);
        super.resources.d(10618);
        super.resources.d(10748);
        super.resources.d(10878);
        super.resources.d(11008);
        super.resources.d(11138);
        super.resources.d(11268);
        super.resources.d(11398);
        super.resources.d(14730);
        super.resources.d(14748);
        super.resources.d(14766);
        super.resources.d(14784);
        super.resources.d(14802);
        super.resources.d(14820);
        super.resources.d(14838);
        super.resources.d(14712);
        super.resources.d(14930);
        super.resources.d(15004);
        super.resources.d(15078);
        super.resources.d(15152);
        super.resources.d(15226);
        super.resources.d(15300);
        super.resources.d(15374);
        super.resources.d(14856);
        super.resources.d(15466);
        super.resources.d(15596);
        super.resources.d(15726);
        super.resources.d(15856);
        super.resources.d(15986);
        super.resources.d(16116);
        super.resources.d(16246);
        super.resources.d(16376);
        super.resources.d(13672);
        super.resources.d(13802);
        super.resources.d(13932);
        super.resources.d(14062);
        super.resources.d(14192);
        super.resources.d(14322);
        super.resources.d(14452);
        super.resources.d(14582);
        super.resources.d(17346);
        super.resources.d(17526);
        super.resources.d(17682);
        super.resources.d(17860);
        super.resources.d(17990);
        super.resources.d(18120);
        super.resources.d(18250);
        super.resources.d(18428);
        super.resources.d(18606);
        super.resources.d(18784);
        super.resources.d(34834);
        super.resources.d(34920);
        super.resources.d(35738);
        super.resources.d(35844);
        super.resources.d(36126);
        super.resources.d(35210);
        super.resources.d(35240);
        super.resources.d(36220);
        super.resources.d(32186);
        super.resources.d(32316);
        super.resources.d(32706);
        super.resources.d(33096);
        super.resources.d(16756);
        super.resources.d(1070);
        super.resources.d(1092);
        super.resources.d(1104);
        super.resources.d(1126);
        super.resources.d(1270);
        super.resources.d(986);
        super.resources.d(1182);
        super.resources.d(1248);
        super.resources.d(786);
        super.resources.d(798);
        super.resources.d(834);
        super.resources.d(846);
        super.resources.d(858);
        super.resources.d(870);
        super.resources.d(882);
        super.resources.d(822);
        super.resources.d(906);
        super.resources.d(918);
        super.resources.d(16990);
        super.resources.d(17002);
        super.resources.d(16920);
        super.resources.d(17078);
        super.resources.d(17090);
        super.resources.d(17102);
        super.resources.d(17266);
        super.resources.d(17288);
        super.resources.d(17208);
        super.resources.d(17226);
        super.resources.d(17172);
        super.resources.d(17244);
        super.resources.d(17196);
        super.resources.d(30264);
        super.resources.d(16850);
        super.resources.d(354);
        super.resources.d(33758);
        super.resources.d(21970);
        super.resources.d(19312);
        super.resources.d(21408);
        super.resources.d(20262);
        super.resources.d(20424);
        super.resources.d(16530);
        super.resources.d(20722);
        super.resources.d(19446);
        super.resources.d(19478);
        super.resources.d(19402);
        super.resources.d(21270);
        super.resources.d(21622);
        super.resources.d(22332);
        super.resources.d(20286);
        super.resources.d(21512);
        super.resources.d(21420);
        super.resources.d(18962);
        super.resources.d(19216);
        super.resources.d(19162);
        super.resources.d(33226);
        super.resources.d(22);
        super.resources.d(56);
        super.resources.d(90);
        super.resources.d(124);
        super.resources.d(158);
        super.resources.d(192);
        super.resources.d(226);
        super.resources.d(260);
        super.resources.d(2050);
        super.resources.d(21018);
        super.resources.d(22356);
        super.resources.d(22822);
        super.resources.d(326);
        super.resources.d(36262);
        super.resources.d(36244);
        super.resources.d(20976);
        super.resources.d(33734);
        super.resources.d(20238);
        // d(0) and h() come last, after every id above has been passed.
        super.resources.d(20250);super.resources.d(0);super.resources.h();
        // Replaces the 10000 set by the field initializer.
        timeLimit=1024;
    }

    
    // ===== 状态管理 =====

    public final void prepare() {
        // Pausing changes state only when it is 1, which becomes 2. Any other state is kept as it
        // is.
        paused = true;
        if(state==1)changeState(2);
        // Both flags are forced on so the next draw repaints in full after a pause.
        needsRedraw=true;
        dirtyFlags=127;
    }

    public final synchronized void finish() {
        // Holds the same lock as update(), so this release can never interleave with the load
        // list.
        super.resources.i();
        super.resources.j();
        // Reset to 0 after release, the same value update() starts from.
        state=0;
    }

    
    // ===== 工具函数 =====

    public final int findSpriteIndex(int spriteId) {
        // Linear scan over all 100 units that returns the first match. refresh() sets every unit's
        // targetIndex to -1, so a spriteId of -1 matches slot 0 until something assigns real
        // values.
        for(int i=0;i<units.length;i++){
            if(units[i].targetIndex==spriteId){
                return i;
            }
        }
        // -1 means no unit carries this id. Callers must check for it before indexing units.
        return -1;
    }
    
    // ===== 关卡流程 =====

    public final void refresh() {
        // Every unit is cleared before loadObjects(), so nothing from the previous stage stays
        // attached.
        for (int i=0;i<units.length;i++) {
            units[i].targetIndex=-1;
            units[i].state=0;
        }
        // Modes 2 and 6 always restart from stage 0. Other modes keep the current stage, which
        // then picks the inventory row read below.
        if (mode==2||mode==6)stage=0;
        // The screen-level target is cleared here, before loading, in the same way as the per-unit
        // ones.
        targetIndex=-1;
        loadObjects();
        // These positions are written after loadObjects(), so they override anything it placed.
        // Both slots must hold TroopUnit objects by this point, or the casts below throw
        // ClassCastException, because the constructor fills the pool with plain Unit objects.
        units[playerIndex].posX=leftPosX;
        units[playerIndex].posY=leftPosY;
        units[partnerIndex].posX=endX;
        units[partnerIndex].posY=endY;
        // positions are fixed-point; >>8 gives the tile coordinates
        ((TroopUnit)units[playerIndex]).onRoad=collisionMap[tileIndex(delay2>>8,leftTargetX>>8)]==4;
        ((TroopUnit)units[partnerIndex]).onRoad=collisionMap[tileIndex(pendingX2>>8,pendingY2>>8)]==4;
        // Both units get the same step value from column 8 of the current stage's row. Example:
        // stage 2 reads inventory[26]. inventory starts with length 0, so it must be replaced
        // before refresh() runs, or that read throws ArrayIndexOutOfBoundsException.
        units[playerIndex].action=2;
        units[partnerIndex].action=2;
        ((TroopUnit)units[playerIndex]).onPathStep(inventory[stage*9+8]);
        ((TroopUnit)units[partnerIndex]).onPathStep(inventory[stage*9+8]);
        // Only modes above 1 preset bombsUsed. In modes 0 and 1 it keeps its previous value.
        if (mode>1) bombsUsed=5;
        delay=16;
        // Increases by one on every refresh(), so it counts stage resets.
        bossTimer2++;
        // The state change comes last, after units, positions and counters are all set.
        changeState(13);
    }

}
