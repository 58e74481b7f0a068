import java.util.Random;
import javax.microedition.lcdui.Graphics;

// 游戏画面: 地图、单位、对话框与各种面板的绘制
public final class GameScreen extends GameWorld {
    public Random random = new Random();

    /**
     * 22 pixels of top bar and 26 of bottom bar are taken off, so a 208-pixel screen leaves 160.
     */
    public static final int viewHeight = GameScreen2.screenHeight - 22 - 26; // 地图可视区域高度

    public boolean needsRedraw; // 为 true 时下一帧整块重绘地图
    public int playerIndex = 0;
    public int partnerIndex = 1;
    public int targetIndex = -1;
    public int activeIndex; // 当前标记的单位下标
    public Unit[] units;
    public int mode;
    public int actionMode;
    private int actionTimer2;
    /**
     * Two groups of nine: entries 0-8 serve the top panel and 9-17 the bottom, three values per
     * option. The option index picks the triple, so bonusA 1 reads {3, 800, 10}.
     */
    public int[] stageConfig = new int[] { 1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10 };
    /**
     * Only 0 to 2 draw a label and picture. The mark loops also index stageConfig with this value,
     * so it has to stay within 0..2.
     */
    public int bonusA; // 上方面板选项, 取 stageConfig 前 9 项
    public int bonusB; // 下方面板选项, 取 stageConfig 后 9 项
    public int damageDealt;
    public int bonusCount;
    private long elapsedTime = 0L;

    private int offsetY;
    public int stage;
    private int state;

    public int animFrame2 = 0;
    public int lapCount;

    // 光标与相机, 坐标为 8 位定点数 (>> 8 得像素)
    private int cursorX2, cursorY2;
    public int cameraX2, cameraY2;
    private int clipX, clipY, clipW, clipH; // 上一帧光标所占的像素矩形
    private Sprite animator; // 光标精灵

    public int kind;
    public int phase;
    private int animFrame; // 对话框滑入位置 (8 位定点数)
    /**
     * Starts positive so the first frame that checks it draws the overlay.
     */
    public byte dirtyFlags = (byte)127;

    /**
     * Slot 5 holds a text id, negative for none. Slot 8 shows or hides units by its sign. Slot 9
     * turns sprite drawing on when positive.
     */
    private int[] stageData; // 每步 10 个数值
    private int pixelsLeft;
    private int spriteCount;
    /**
     * Two values per effect sprite, x then y. Each is multiplied by actionTimer2 and shifted right
     * by 8.
     */
    private int[] spriteVelocity;
    /**
     * Entries start at pixelsLeft, one per effect sprite. Slots 1 and 2 hold the start position in
     * map pixels.
     */
    private int[] spriteInfo; // 每项 8 个数值
    
    private Sprite boss;
    private Sprite[] effectSprites;
    public int bombsUsed;
    public boolean gameOver; // 为 true 时高亮上方面板
    private int currentStage;

    /**
     * Draws the two option panels: the top one shows bonusA and the bottom one bonusB, each with
     * marks counted from stageConfig. gameOver decides which panel gets the fill and bright border
     * and where the arrows point.
     */
    private void drawStatusPanel(Graphics g, GameScreen2 screen) {
        g.setColor(-16777216);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        
        screen.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);
        // This equals screenWidth - 2 * menuX1, so the panel is centred. A 176-wide screen gives
        // menuX1 7 and a width of 162.
        int leftPanelWidth = GameScreen2.screenWidth - ((GameScreen2.screenWidth >> 1) - 81) * 2;
        int menuX1 = (GameScreen2.screenWidth >> 1) - 81;
        int menuX2 = menuX1 + 10;
        
        int bonusX1 = menuX1 + 60;
        
        screen.drawFontText(52, 62, 7, 20); // title
        
        int panel1Y = 18;
        int panel2Y = 113;
        
        // 高亮的面板用填充色和亮边框, 两侧箭头指向它
        if (this.gameOver) {
            g.setColor(1122819); 
            g.fillRect(menuX1, panel1Y, leftPanelWidth, 92);
            g.setColor(-16777216); 
            g.fillRect(menuX1, panel2Y, leftPanelWidth, 92);
            g.setColor(10611711);
            g.drawRect(menuX1, panel1Y, leftPanelWidth -1, 91);
            g.setColor(2254346);
            g.drawRect(menuX1, panel2Y, leftPanelWidth -1, 91);
            
            screen.drawAnimation(16954, 0, bonusX1 -2, panel1Y +30);
            screen.drawAnimation(16966, 0, bonusX1 +94, panel1Y + 30);
        } else {
            g.setColor(1122819); 
            g.fillRect(menuX1, panel2Y, leftPanelWidth, 92);
            
            g.setColor(-16777216); 
            g.fillRect(menuX1, panel1Y, leftPanelWidth, 92);
            
            g.setColor(2254346);
            g.drawRect(menuX1, panel1Y, leftPanelWidth -1, 91);
            
            g.setColor(10611711);
            g.drawRect(menuX1, panel2Y, leftPanelWidth -1, 91);

            screen.drawAnimation(16954, 0, bonusX1 -2, panel2Y + 30);
            screen.drawAnimation(16966, 0, bonusX1 +94, panel2Y + 30);
        }

        g.setColor(10037); 
        g.fillRect(bonusX1, panel1Y +3, 91, 48);
        g.fillRect(bonusX1, panel2Y +3, 91, 60);
        g.setColor(1671581);
        g.drawRect(bonusX1, panel1Y +3, 91, 48);
        g.drawRect(bonusX1, panel2Y +3, 91, 60);
        
        g.drawRect(bonusX1 +43, panel1Y +3, 48, 9);
        g.drawRect(bonusX1 +43, panel2Y +3, 48, 9);
        
        g.setColor(2254346);
        g.drawRect(menuX1 +3, panel1Y +55, 47, 9);
        g.drawRect(menuX1 +3, panel2Y +55, 47, 9);

        if (this.bonusA == 0 ) {
            screen.drawFontText(247, bonusX1 + 47, panel1Y + 1, 20);
            screen.drawFrame(622, bonusX1 + 3, panel1Y +15);
        } else if (this.bonusA == 1 ) {
            screen.drawFontText(248, bonusX1 + 47, panel1Y + 1, 20);
            screen.drawFrame(623, bonusX1 + 3, panel1Y +15);
        } else if (this.bonusA == 2 ) {
            screen.drawFontText(249, bonusX1 + 47, panel1Y + 1, 20);
            screen.drawFrame(627, bonusX1 + 3, panel1Y +15);
        }
        if (this.bonusB == 0 ) {
            screen.drawFontText(250, bonusX1 + 47, panel2Y + 1, 20);
            screen.drawFrame(628, bonusX1 + 3, panel2Y +15);
        } else if (this.bonusB == 1 ) {
            screen.drawFontText(251, bonusX1 + 47, panel2Y + 1, 20);
            screen.drawFrame(629, bonusX1 + 3, panel2Y +15);
        } else if (this.bonusB == 2 ) {
            screen.drawFontText(252, bonusX1 + 47, panel2Y + 1, 20);
            screen.drawFrame(630, bonusX1 + 3, panel2Y +15);
        }
        
        screen.drawFrame(620, menuX1 + 3, panel1Y +3);
            screen.drawFontText(225, menuX1 + 28, panel1Y +54, 17);
        
        screen.drawFrame(621, menuX1 + 3, panel2Y +3);
            screen.drawFontText(226, menuX1 + 28, panel2Y +54, 17);
        
        screen.drawFrame(624, menuX1 + 63, panel1Y + 63);
            screen.drawFontText(253, menuX1 + 110, panel1Y +76, 20);
        screen.drawFrame(626, menuX1 + 3, panel1Y +68);
        screen.drawFrame(625, menuX1 + 18, panel2Y +65);
        
            screen.drawFontText(255, menuX2 +98, panel1Y +25, 20);
            screen.drawFontText(256, menuX2 +98, panel1Y +33, 20);
            screen.drawFontText(257, menuX2 +98, panel1Y +41, 20);
        
        for (int t = 0; t < this.stageConfig[bonusA *3]; t++) {
            // Marks sit 4 pixels apart starting at bonusX1 + 69. Five marks reach +85, inside the
            // 91-wide box.
            screen.drawFrame(619, bonusX1 +69 + +t*4, panel1Y +30);
        }
        // Dividing by 200 and adding one means any value below 200 still gives one mark. 100 gives
        // 1, 400 gives 3 and 800 gives 5.
        for (int t = 0; t < this.stageConfig[bonusA *3 +1]/200 +1; t++) {
            screen.drawFrame(619, bonusX1 +69 + +t*4, panel1Y +37);
        }
        // Truncating division by 10: 40 gives 4, 10 gives 1, and anything under 10 gives none.
        for (int t = 0; t < this.stageConfig[bonusA *3 +2]/10; t++) {
            screen.drawFrame(619, bonusX1 +69 + +t*4, panel1Y +44);
        }
        
            screen.drawFontText(255, menuX2 +98, panel2Y +37, 20);
            screen.drawFontText(256, menuX2 +98, panel2Y +45, 20);
            screen.drawFontText(257, menuX2 +98, panel2Y +53, 20);
        // The 9 skips past the top panel's group.
        for (int t = 0; t < this.stageConfig[9+bonusB *3]; t++) {
            screen.drawFrame(619, bonusX1 +69 + +t*4, panel2Y +42);
        }
        for (int t = 0; t < this.stageConfig[9+bonusB *3 +1]/200 +1; t++) {
            screen.drawFrame(619, bonusX1 +69 + +t*4, panel2Y +49);
        }
        for (int t = 0; t < this.stageConfig[9+bonusB *3 +2]/10; t++) {
            screen.drawFrame(619, bonusX1 +69 + +t*4, panel2Y +56);
        }

        this.drawBottomBar(g, screen);
    }

    /**
     * Fills the screen and centres two text blocks, the first 30 pixels above the middle.
     */
    private void drawTitleScreen(Graphics g, GameScreen2 screen, boolean bottomBar) {
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        g.setColor(2254346);
        int SRC_W = GameScreen2.screenWidth;

        screen.drawTextBlock(50, SRC_W - 6, GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight >> 1) - 30, 33);
        screen.drawTextBlock(51, SRC_W - 6, GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight >> 1), 17);

        this.drawBottomBar(g, screen);
    }
    
    /**
     * With animFrame2 above zero, shows the map with the dialog band and bottom bar blacked out.
     * Otherwise shows a black screen with the bottom bar. A 150 by 27 notice panel is always
     * centred on top.
     */
    private void drawMapWithNotice(Graphics g, GameScreen2 screen) {
        if (this.animFrame2 > 0) {
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // The camera is 8-bit fixed point, so cameraX2 5120 shifts the map 20 pixels. The +22
            // moves it below the top bar.
            screen.drawTileMap(0, - (this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
            g.setColor(-16777216); 
            // 82 matches the height of the dialog band in drawBattleView.
            g.fillRect(0, 0, GameScreen2.screenWidth, 82);
            g.fillRect(0, 22 + this.viewHeight, GameScreen2.screenWidth, 26);
            this.drawLetterbox(g);
        } else {
            g.setColor(-16777216);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            this.drawBottomBar(g, screen);
        }
        
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        this.drawPanel(screen, (GameScreen2.screenWidth - 150) >> 1, (GameScreen2.screenHeight >> 1) - 13, 150, 27, GameScreen2.getTextString(54));
    }
    
    /**
     * Like drawMapWithNotice, but the map is clipped to the view and sprites are drawn. The panel
     * here is 200 wide.
     */
    private void drawMapWithDialog(Graphics g, GameScreen2 screen, boolean multiBossMode) {
        if (this.animFrame2 > 0) {
            g.setClip(0, 22, GameScreen2.screenWidth, this.viewHeight);
            screen.drawTileMap(0, - (this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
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
     * Draws the map and then, depending on the step in stageData, either the sprites or the player
     * and partner. A 100-wide banner with the mode number goes on top.
     */
    private void drawTurnBanner(Graphics g, GameScreen2 screen, boolean multiBossMode) {
        if (this.dirtyFlags > 0) {
            this.drawOverlay(g, screen);
        }
        
        g.setClip(0, 22, GameScreen2.screenWidth, this.viewHeight);
        screen.drawTileMap(0, - (this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
        if (this.stageData[this.offsetY * 10 + 9] > 0){
            this.drawSprites(g, screen);
        } else {
            if (this.stageData[this.offsetY * 10 + 8] > 0) {
                // 靠后的单位先画
                if (this.units[this.playerIndex].posZ + this.units[this.playerIndex].posY > this.units[this.partnerIndex].posZ + this.units[this.partnerIndex].posY) {
                    this.units[this.partnerIndex].render(g, screen);
                    this.units[this.playerIndex].render(g, screen);
                } else {
                    this.units[this.playerIndex].render(g, screen);
                    this.units[this.partnerIndex].render(g, screen);
                }
            }
        }
            
        this.drawLetterbox(g);
        
        // mode is shown 1-based.
        this.drawPanel(screen, (GameScreen2.screenWidth - 100) >> 1, (GameScreen2.screenHeight >> 1) - 13, 100, 27, GameScreen2.getTextString(49) + " " + (this.mode + 1));
    }

    /**
     * Map view with effect sprites, the sliding top dialog and the bottom bar. What is shown comes
     * from the step at offsetY + currentStage.
     */
    private void drawBattleView(Graphics g, GameScreen2 screen, boolean multiBossMode) {
        g.setClip(0, 0, GameScreen2.screenWidth, 22 + this.viewHeight);
        g.setColor(-16777216);
        g.fillRect(0, 0, GameScreen2.screenWidth, 22 + this.viewHeight);
        
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        // In state 23 the overlay is skipped and the notice panel is drawn at the end instead.
        if (this.dirtyFlags > 0 && this.state != 23) {
            this.drawOverlay(g, screen);
        }
        
        g.setClip(0, 22, GameScreen2.screenWidth, this.viewHeight);
        screen.drawTileMap(0, - (this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));

        // 数值为负时隐藏玩家、搭档和状态 27 的单位
        if (this.stageData[ (this.offsetY + this.currentStage) * 10 + 8] < 0) {
            this.units[this.playerIndex].visible = false;
            this.units[this.partnerIndex].visible = false;
            // Index 0 is skipped and the loop reads up to 99, so units needs at least 100 entries.
            for (int i = 1; i < 100; i++) if (this.units[i].state == 27) this.units[i].visible = false;
        } else {
            this.units[this.playerIndex].visible = true;
            this.units[this.partnerIndex].visible = true;
            for (int i = 1; i < 100; i++) if (this.units[i].state == 27) this.units[i].visible = true;
        }
        
        if (this.stageData[ (this.offsetY + this.currentStage) * 10 + 9] > 0){
            this.drawSprites(g, screen);
        }
        
        if (this.spriteCount > 0) {
            for (int s = 0; s < this.spriteCount; s++) {
                // s << 1 selects the pair for sprite s.
                int velX = this.spriteVelocity[s<<1];
                int velY = this.spriteVelocity[(s<<1)+1];
                int startX = this.spriteInfo[8 * (this.pixelsLeft+s)+1];
                int startY = this.spriteInfo[8 * (this.pixelsLeft+s)+2];

                // Multiplication binds before >>, so this is (vel * timer) >> 8. With velX 64 and
                // actionTimer2 512 the sprite sits 128 pixels from its start. The 22 and camera
                // terms turn map pixels into screen pixels.
                this.effectSprites[s].draw(
                        (velX * this.actionTimer2 >> 8) + startX - (this.cameraX2 >> 8),
                        (velY * this.actionTimer2 >> 8) + startY + 22 - (this.cameraY2 >> 8),
                        screen);
            }
        }
        this.drawLetterbox(g);

        // 顶部对话框, 随 animFrame 向下滑入
        g.setClip(0, 0, GameScreen2.screenWidth, 82);
        // Blacks out the whole dialog band before the dialog is drawn into it.
        if (this.stage >= this.lapCount && this.state == 15) {
            g.setColor(-16777216);
            g.fillRect(0, 0, GameScreen2.screenWidth, 82);
        }
        g.setColor(1321220);
        // animFrame >> 8 runs from 0 to 82. At 0 the 82-pixel dialog sits fully above the screen,
        // and at 82 it rests at y 0. An animFrame of 41 << 8 shows its lower half.
        g.fillRect(0, -82 + (this.animFrame >> 8), GameScreen2.screenWidth, 82);
        g.setColor(2254346);
        g.drawRect(0, -82 + (this.animFrame >> 8), GameScreen2.screenWidth - 1, 81);
        g.setColor(1122819);
        // The inner body is 69 tall, which leaves a 13-pixel strip at the top of the dialog.
        g.fillRect(0, -69 + (this.animFrame >> 8), GameScreen2.screenWidth, 69);
        g.setColor(2254346);
        g.drawRect(0, -69 + (this.animFrame >> 8), GameScreen2.screenWidth - 1, 68);
        
        g.setColor(1122819);
        // Left column, 36 wide, for the portrait. Text starts at x 40 and wraps at screenWidth -
        // 40.
        g.fillRect(0, -82 + (this.animFrame >> 8), 36, 82);
        g.setColor(2254346);
        g.drawRect(0, -82 + (this.animFrame >> 8), 37, 81);
        
        // 对话框完全滑入后才显示文字
        if (this.animFrame >> 8 >= 82 && this.stageData[ (this.offsetY + this.currentStage) * 10 + 5] >= 0) screen.drawTextIdWrapped(this.stageData[ (this.offsetY + this.currentStage) * 10 + 5], GameScreen2.screenWidth-40, 40, -66 + (this.animFrame >> 8), 20);
        screen.drawFrame(19, 1, -79 + (this.animFrame >> 8)+11);
        
        this.boss.draw(1, -79 + (this.animFrame >> 8)+11, screen);
        screen.drawFrame(300, 45, -79 + (this.animFrame >> 8));
        
        if (this.state == 23) {
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            this.drawPanel(screen, (GameScreen2.screenWidth - 150) >> 1, (GameScreen2.screenHeight >> 1) - 13, 150, 27, GameScreen2.getTextString(54));
        }
        
        this.drawBottomBar(g, screen);
    }
    
    /**
     * Draws the marker on the active unit, the sprites, the cursor, and a hint bar chosen by
     * actionMode and damageDealt.
     */
    private void drawCursorView(Graphics g, GameScreen2 screen, boolean drawBottomBar) {
        g.setClip(0, 22, GameScreen2.screenWidth, this.viewHeight);

        // 需要整块重绘时画整张地图, 否则只重绘上一帧光标所在区域
        boolean isMenuMode = drawBottomBar || this.needsRedraw;
        // A full redraw clears needsRedraw so the next frame goes back to the partial path.
        if (isMenuMode) {
            screen.drawTileMap(0, - (this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
            this.needsRedraw = false;
        } else {
            this.clipToSprites(screen);
            // Trims the stored rectangle to the map view, between y 22 and screenHeight - 26.
            // clipY 18 with clipH 20 becomes clipY 22 with clipH 16.
            if (this.clipY < 22) {
                this.clipH -= 22 - this.clipY;
                this.clipY = 22;
            }
            if (this.clipH + this.clipY > GameScreen2.screenHeight - 26) {
                this.clipH = GameScreen2.screenHeight-26-this.clipY;
            }
            // Only the old cursor rectangle is repainted. That erases last frame's cursor without
            // redrawing the whole map.
            g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            screen.drawTileMap(0, - (this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
            g.setClip(0, 22, GameScreen2.screenWidth, this.viewHeight);
        }

        // 单位标记
        int emotion = (this.actionTimer2 >> 8) % 2;
        if (this.activeIndex == this.playerIndex) {
            screen.drawAnimation(16850, emotion, (this.units[this.activeIndex].posX >> 8) - (this.cameraX2 >> 8), (this.units[this.activeIndex].posY >> 8) + 22 - (this.cameraY2 >> 8));
        } else {
            screen.drawAnimation(16780, emotion, (this.units[this.activeIndex].posX >> 8) - (this.cameraX2 >> 8), (this.units[this.activeIndex].posY >> 8) + 22 - (this.cameraY2 >> 8));
        }

        this.drawSprites(g, screen);

        // 光标, 并记下它所占的矩形
        g.setClip(0, 22, GameScreen2.screenWidth, this.viewHeight);
        this.animator.draw((this.cursorX2 >> 8) - (this.cameraX2 >> 8), (this.cursorY2 >> 8) + 22 - (this.cameraY2 >> 8), screen);
        // Stored in screen pixels, from the same position used for the draw, for the next frame's
        // partial redraw.
        this.clipX = (this.cursorX2 >> 8) - (this.cameraX2 >> 8) + this.animator.boundLeft;
        this.clipY = (this.cursorY2 >> 8) + 22 - (this.cameraY2 >> 8) + this.animator.boundTop;
        this.clipW = this.animator.boundRight - this.animator.boundLeft;
        this.clipH = this.animator.boundBottom - this.animator.boundTop;

        // 底部提示栏
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        g.setColor(1122819);
        g.fillRect(0, GameScreen2.screenHeight - 26 + 2, GameScreen2.screenWidth, 10);

        // Default when no actionMode and damageDealt pair matches. In that case only the icon is
        // drawn, without text.
        int iconId = 834;

        if (this.actionMode == 1) {
            if (this.damageDealt == 0) {
                screen.drawFontText(159, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 858;
            } else if (this.damageDealt == 1) {
                screen.drawFontText(160, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 798;
            } else if (this.damageDealt == 2) {
                screen.drawFontText(161, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 846;
            } else if (this.damageDealt == 3) {
                screen.drawFontText(162, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 834;
            }
        } else if (this.actionMode == 2) {
            if (this.damageDealt == 0) {
                screen.drawFontText(163, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 786;
            } else if (this.damageDealt == 1) {
                screen.drawFontText(161, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 846;
            }
        } else if (this.actionMode == 3) {
            if (this.damageDealt == 0) {
                screen.drawFontText(164, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 882;
            }
        } else if (this.actionMode == 4) {
            if (this.damageDealt == 0) {
                screen.drawFontText(166, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 930;
            } else if (this.damageDealt == 1) {
                screen.drawFontText(167, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 894;
            }
        } else if (this.actionMode == 6) {
            if (this.damageDealt == 0) {
                // Modes 0, 1 and 5 share one hint, mode 2 has another, and all other modes a
                // third.
                if (this.mode == 0 || this.mode == 1 || this.mode == 5) {
                    screen.drawFontText(168, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                    iconId = 882;
                } else if (this.mode == 2) {
                    screen.drawFontText(165, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                    iconId = 918;
                } else {
                    screen.drawFontText(167, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                    iconId = 894;
                }
            }
        } else if (this.actionMode == 5) {
            if (this.damageDealt == 0) {
                screen.drawFontText(164, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 918;
            }
        } else if (this.actionMode == 7) {
            if (this.damageDealt == 0) {
                screen.drawFontText(169, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 906;
            }
        } else if (this.actionMode == 8) {
            if (this.damageDealt == 0) {
                screen.drawFontText(170, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 822;
            }
        } else if (this.actionMode == 9) {
            if (this.damageDealt == 0) {
                screen.drawFontText(171, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
                iconId = 810;
            }
        }

        // The icon sits 20 pixels above the top edge of the bottom bar.
        screen.drawAnimation(iconId, 0, GameScreen2.screenWidth >> 1, this.viewHeight + 22 - 20);
        // Only this icon carries the bombsUsed count beside it.
        if (iconId == 846) {
            screen.drawString(this.bombsUsed + "", (GameScreen2.screenWidth >> 1) + 10, this.viewHeight + 22 - 13, 17);
        }
        if (bonusCount > 0) {
            // (actionTimer2 >> 7) % 4 moves both arrows 0 to 3 pixels outward, one step every 128
            // units, so they pulse apart symmetrically from 78 pixels off centre.
            screen.drawAnimation(16990, 0, (GameScreen2.screenWidth >> 1) - 78 - (this.actionTimer2 >> 7) % 4, GameScreen2.screenHeight - 26 + 7 + 1);
            screen.drawAnimation(17002, 0, (GameScreen2.screenWidth >> 1) + 78 + (this.actionTimer2 >> 7) % 4, GameScreen2.screenHeight - 26 + 7 + 1);
        }
    }
}
