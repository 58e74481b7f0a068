/*
 * Runs the game's front-end menu as an integer state machine. Its states are a full-screen
 * animation (7), a text card (10), the logo intro (8), the main menu (1), slot select (9), a
 * settings screen (2), two scrolling text pages (3 and 4) and a hidden settings page (64). enter
 * loads assets and picks the first state, onTick, onKeys and paint then act on the current state,
 * and finish unloads. Every change goes through setState, which runs exit work for the old state
 * and then soft-key and counter setup for the new one. scrollPos is the shared clock: onTick
 * advances it, and paint uses it for the intro wipe, the sweeping background line and the bobbing
 * menu arrows. Settings, progress and unlock flags are statics on GameScreen2, so this class reads
 * and flips them in place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu front end run as a state machine on `state`. paint draws the current state, onKeys handles
 * key bits and command codes, onTick advances timers, and setState is the only place that changes
 * `state`.
 */
public final class GameMenuScreen extends GameWorld {

    /**
     * True until the first enter call, which is the only one that queues animation 33646. Later
     * enters skip that queue call.
     */
    private boolean firstUpdate = true;

    /**
     * Main-menu item 0..4, wrapping at both ends. Items 1 to 4 open states 9, 2, 3 and 4 through
     * selectMenuItem, and item 0 asks for confirmation before destroy. enter resets it to 1.
     */
    private int menuIndex;

    /**
     * Current screen. Only setState writes it, and it does so after its exit and entry branches,
     * so those branches still see the previous value here.
     */
    private int state;

    // Key sequence on the main menu that opens the hidden settings screen (state 64)
    private int[] comboKeys = {2, 512, 128, 128, 1024};
    /**
     * Index of the next comboKeys entry expected. A press that lacks that bit resets it to 0, and
     * completing the sequence also resets it.
     */
    private int comboStep;

    /**
     * Row cursor shared by the option screens: 0..3 in states 2 and 64, and setState resets it to
     * 0 for both. The main menu also steps it within 0..1, but that reset means the value does not
     * carry into those screens.
     */
    private int option;

    /**
     * Set by the constructor and cleared only when the state 8 intro runs to its end. So enter
     * starts at state 7 until one full intro has played, and at the main menu after that.
     */
    private boolean introPending;

    /**
     * Counts down by tickTime in onTick. setState(8) arms it to 10000; otherwise it starts at 0
     * and goes negative on the first tick.
     */
    private int musicTimer;

    /**
     * Running time counter fed by onTick. In state 8 it holds fixed point with 8 fractional bits,
     * so scrollPos >> 8 is the intro position.
     */
    private int scrollPos;

    /**
     * Selected slot in state 9, 0-based. Down presses clamp it to progress - 1 and up presses to
     * 0. paint uses it to index slotTexts and saveSlots, so it must stay within 0..7.
     */
    private int slotCursor;

    /**
     * Yes/no prompt flag shared by states 1 and 2. While true, onKeys answers the prompt and
     * returns before normal navigation, and paint draws prompt text in place of the menu.
     */
    private boolean confirming;


    /**
     * Vertical text offset in pixels for states 3 and 4. It moves in steps of 10 and is clamped to
     * 0..scrollMax, and setState zeroes it on entry to either state.
     */
    public int scrollOffset;


    /**
     * Scroll limit set by setState: 70 for state 3 and 114 for state 4. The up and down arrows are
     * drawn only while scrollOffset is above 0 or below this.
     */
    public int scrollMax;


    /**
     * Slot index shown in the top of the four visible rows in state 9. onKeys moves it by one when
     * slotCursor leaves that window.
     */
    public int listTop = 0;

    /**
     * While this is positive, key bits in onKeys are dropped. Command codes still pass. It counts
     * down in onTick time units.
     */
    private int inputCooldown;

    /**
     * Three sprites playing the same looping animation 21970. enter steps B three frames and C
     * four frames ahead, so the copies are out of phase. drawBackground paints B twice.
     */
    private Sprite bgSpriteA;
    private Sprite bgSpriteB;
    private Sprite bgSpriteC;

    /**
     * A 128 x 28 translucent grey panel behind the main-menu label, also drawn at the end of the
     * intro.
     */
    private Image panelImage;
    

    /**
     * The sprites and the panel are built once here. enter only restarts the sprites, so they
     * persist across re-entries. introPending starts true so the first enter plays the opening
     * sequence.
     */
    public GameMenuScreen(GameScreen2 resources) {
        super(resources);

        introPending = true;
        bgSpriteA = new Sprite();
        bgSpriteB = new Sprite();
        bgSpriteC = new Sprite();
        new Sprite();
        
        // 3584 = 128 * 28 pixels, each 0xC0404040: grey with alpha 0xC0. createRGBImage keeps that
        // alpha because its last argument is true.
        int[] panelPixels = new int[3584];
        for (int i = 0; i < panelPixels.length; i++) {
            panelPixels[i] = 0xC0404040;
        }
        panelImage = Image.createRGBImage(panelPixels, 128, 28, true);

        scrollOffset = 0;
    }

    /**
     * Queues the animation ids that paint draws before startLoading: the logos 19290 and 19268,
     * the menu arrows 16990 and 17002, the scroll arrows 16978 and 16942, the slot header 17172
     * and the stars 17244. It then starts the background sprites and picks the first state.
     */
    public final synchronized void enter() {

        // darkenLevelImage runs after loadLevel(8), so it acts on the level just loaded.
        this.resources.loadLevel(8);
        this.resources.darkenLevelImage();
        this.resources.queueSequence(19268);
        this.resources.queueSequence(19290);
        this.resources.queueSequence(16990);
        this.resources.queueSequence(17002);
        this.resources.queueSequence(16978);
        this.resources.queueSequence(16942);

        this.resources.queueSequence(17172);

        this.resources.queueSequence(17244);

        // Animation 33646 is drawn only in state 7. firstUpdate limits its queue call to the first
        // enter of this instance.
        if (firstUpdate) {
            this.resources.queueSequence(33646);
            firstUpdate = false;
        }
     
        this.resources.queueHalvedSequence(21970);

        // Loading starts only after every queue call above, so all those ids are queued before it
        // begins.
        this.resources.startLoading();


        // Each sprite plays 21970 with both flags true. The extra nextFrame calls offset B by
        // three frames and C by four relative to A.
        bgSpriteA.play(21970, true, true);

        bgSpriteB.play(21970, true, true);
        bgSpriteB.nextFrame();
        bgSpriteB.nextFrame();
        bgSpriteB.nextFrame();

        bgSpriteC.play(21970, true, true);
        bgSpriteC.nextFrame();
        bgSpriteC.nextFrame();
        bgSpriteC.nextFrame();
        bgSpriteC.nextFrame();

        // Every entry returns the cursor to item 1 and clears any pending prompt and latched keys.
        menuIndex = 1;
        confirming = false;
        GameScreen2.keyMask = 0;
        // scrollPos is zeroed here as well as in setState(7). onTick then counts it up to 3000
        // before moving to state 10.
        if (introPending) {

            scrollPos = 0;
            setState(7);
        } else {
            setState(1);
        }
    }

    public final void pause() {
    }

    /**
     * Releases what enter loaded: first the images, then the level.
     */
    public final synchronized void finish() {
        this.resources.unloadImages();
        this.resources.unloadLevel();
    }

    /**
     * Draws the shared background first and the footer last, with one branch per state in between.
     * State 5, and any state without a branch, gets only those two layers. Several branches leave
     * a narrowed clip behind, and drawFooter sets its own before drawing.
     */
    public final void paint(GameScreen2 resources, boolean flag) {
        Graphics g = resources.graphics;
        drawBackground(g, resources);
        if (state == 10) {
            // State 10 is a full black screen with wrapped text 254, width screenWidth - 20. The y
            // argument parses as (screenHeight - 80) >> 1, because - binds tighter than >>, giving
            // 120 on a 320-pixel screen.
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            g.setColor(0x22660A);
            resources.drawWrappedString(GameScreen2.getTextString(254), GameScreen2.screenWidth - 20, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 80 >> 1, Graphics.HCENTER | Graphics.TOP);
        } else if (state == 7) {
            // State 7 covers the background with black and centres frame 0 of animation 33646.
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

            resources.drawAnimation(33646, 0, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight >> 1);
        } else if (state == 8) {
            drawIntro(g, resources);
        } else if (state == 1) {
            drawMainMenu(g, resources);
        } else if (state == 2) {
            // The panel is screenWidth - 10 wide and screenHeight - 36 tall, leaving 16 px for the
            // title and 20 for the footer. With a width of 240, pageWidth is 230. The loop draws
            // 230/32 + 1 = 8 tiles (256 px), and the clip trims the excess.
            int pageWidth = GameScreen2.screenWidth - 10;
            int pageHeight = GameScreen2.screenHeight - 16 - 20;
            g.setClip(5, 16, pageWidth, pageHeight);
            for (int tileCol = 0; tileCol <= pageWidth / 32; tileCol++) {
                for (int tileRow = 0; tileRow <= pageHeight / 32; tileRow++) {
                    g.drawImage(GameScreen2.blankImage, 5 + tileCol * 32, 16 + tileRow * 32, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            g.setColor(0x000000);
            g.fillRect(3, 5, pageWidth + 3, 11);
            g.setColor(0xFFFFFF);
            g.drawRect(3, 5, pageWidth + 3, 11);
            g.drawRect(3, 16, pageWidth + 3, pageHeight - 1);
            // Five prompt lines, texts 39 to 43, at fixed y 21, 66, 86, 106 and 146. onKeys resets
            // on select or command 5 and cancels on command 6.
            if (confirming) {
                resources.drawFontText(39, GameScreen2.screenWidth >> 1, 21, Graphics.HCENTER | Graphics.TOP);
                resources.drawFontText(40, GameScreen2.screenWidth >> 1, 66, Graphics.HCENTER | Graphics.TOP);
                resources.drawFontText(41, GameScreen2.screenWidth >> 1, 86, Graphics.HCENTER | Graphics.TOP);
                resources.drawFontText(42, GameScreen2.screenWidth >> 1, 106, Graphics.HCENTER | Graphics.TOP);
                resources.drawFontText(43, GameScreen2.screenWidth >> 1, 146, Graphics.HCENTER | Graphics.TOP);
            } else {
                // A 4 px marker square at y 50 + 20 * option, beside row text at 46 + 20 * option.
                // Option 3 puts it at 110, next to text 31.
                g.fillRect(16 + 2, (option * 20) + 16 + 34, 4, 4);
                // Title 13 is the same text id the main menu shows for menuIndex 2, which opens
                // this screen.
                resources.drawFontText(13, GameScreen2.screenWidth >> 1, 14, Graphics.HCENTER | Graphics.BOTTOM);
                // Each setting row picks one of two text ids from its flag, so the row shows the
                // current value right after a toggle.
                if (GameScreen2.soundOn) {
                    resources.drawFontText(25, 16 + 9, 46, Graphics.LEFT | Graphics.TOP);
                } else {
                    resources.drawFontText(26, 16 + 9, 46, Graphics.LEFT | Graphics.TOP);
                }
                if (GameScreen2.vibrateOn) {
                    resources.drawFontText(27, 16 + 9, 66, Graphics.LEFT | Graphics.TOP);
                } else {
                    resources.drawFontText(28, 16 + 9, 66, Graphics.LEFT | Graphics.TOP);
                }
                if (GameScreen2.subtitlesOn) {
                    resources.drawFontText(29, 16 + 9, 86, Graphics.LEFT | Graphics.TOP);
                } else {
                    resources.drawFontText(30, 16 + 9, 86, Graphics.LEFT | Graphics.TOP);
                }
                resources.drawFontText(31, 16 + 9, 106, Graphics.LEFT | Graphics.TOP);
            }
        } else if (state == 3) {
            int pageWidth = GameScreen2.screenWidth - 10;
            int pageHeight = GameScreen2.screenHeight - 16 - 20;

            g.setClip(5, 16, pageWidth, pageHeight);
            for (int tileCol = 0; tileCol <= pageWidth / 32; tileCol++) {
                for (int tileRow = 0; tileRow <= pageHeight / 32; tileRow++) {
                    g.drawImage(GameScreen2.blankImage, 5 + tileCol * 32, 16 + tileRow * 32, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            g.setColor(0x000000);
            g.fillRect(5, 5, pageWidth - 1, 11);
            g.setColor(0xFFFFFF);
            g.drawRect(5, 5, pageWidth - 1, 11);
            g.drawRect(5, 16, pageWidth - 1, pageHeight - 1);

            resources.drawFontText(14, GameScreen2.screenWidth >> 1, 14, Graphics.HCENTER | Graphics.BOTTOM);
            // Arrows appear only when there is more text in that direction. With scrollMax 70,
            // offset 0 shows only the down arrow and offset 70 only the up arrow.
            if (scrollOffset > 0) {
                resources.drawAnimation(16978, 0, GameScreen2.screenWidth >> 1, 16 + 8);
            }
            if (scrollOffset < scrollMax) {
                resources.drawAnimation(16942, 0, GameScreen2.screenWidth >> 1, 16 + pageHeight - 11);
            }
            // The body is clipped between the arrows: it starts at y 27 and is pageHeight - 24
            // tall. The text starts at y 28 and moves up by scrollOffset.
            g.setClip(5, 16 + 11, pageWidth, pageHeight - 24);
            resources.drawTextIdWrapped(18, pageWidth - 10, GameScreen2.screenWidth >> 1, 16 + 12 - scrollOffset, Graphics.HCENTER | Graphics.TOP);
        } else if (state == 64) {
            int pageWidth = GameScreen2.screenWidth - 10;
            int pageHeight = GameScreen2.screenHeight - 16 - 20;

            g.setClip(5, 16, pageWidth, pageHeight);
            for (int tileCol = 0; tileCol <= pageWidth / 32; tileCol++) {
                for (int tileRow = 0; tileRow <= pageHeight / 32; tileRow++) {
                    g.drawImage(GameScreen2.blankImage, 5 + tileCol * 32, 16 + tileRow * 32, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            g.setColor(0x000000);
            g.fillRect(5, 5, pageWidth - 1, 11);
            g.setColor(0xFFFFFF);
            g.drawRect(5, 5, pageWidth - 1, 11);
            g.drawRect(5, 16, pageWidth - 1, pageHeight - 1);

            // The marker sits at y 48 + 20 * option, two pixels higher than in state 2.
            g.fillRect(16 + 2, (option * 20) + 16 + 32, 4, 4);
            resources.drawFontText(32, GameScreen2.screenWidth >> 1, 14, Graphics.HCENTER | Graphics.BOTTOM);
            if (GameScreen2.viewInMap) {
                resources.drawFontText(33, 16 + 9, 46, Graphics.LEFT | Graphics.TOP);
            } else {
                resources.drawFontText(34, 16 + 9, 46, Graphics.LEFT | Graphics.TOP);
            }
            if (GameScreen2.noDamage) {
                resources.drawFontText(35, 16 + 9, 66, Graphics.LEFT | Graphics.TOP);
            } else {
                resources.drawFontText(36, 16 + 9, 66, Graphics.LEFT | Graphics.TOP);
            }
            // Rows 2 and 3 print the live progress and gameState numbers after their labels,
            // because onKeys cycles these values instead of toggling them.
            resources.drawString(GameScreen2.getTextString(37) + " " + GameScreen2.progress, 16 + 9, 86, Graphics.LEFT | Graphics.TOP);
            resources.drawString(GameScreen2.getTextString(38) + " " + GameScreen2.gameState, 16 + 9, 106, Graphics.LEFT | Graphics.TOP);
        } else if (state == 4) {
            int pageWidth = GameScreen2.screenWidth - 10;
            int pageHeight = GameScreen2.screenHeight - 16 - 20;
            g.setClip(5, 16, pageWidth, pageHeight);
            for (int tileCol = 0; tileCol <= pageWidth / 32; tileCol++) {
                for (int tileRow = 0; tileRow <= pageHeight / 32; tileRow++) {
                    g.drawImage(GameScreen2.blankImage, 5 + tileCol * 32, 16 + tileRow * 32, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            g.setColor(0x000000);
            g.fillRect(5, 5, pageWidth - 1, 11);
            g.setColor(0xFFFFFF);
            g.drawRect(5, 5, pageWidth - 1, 11);
            g.drawRect(5, 16, pageWidth - 1, pageHeight - 1);

            resources.drawFontText(15, GameScreen2.screenWidth >> 1, 14, Graphics.HCENTER | Graphics.BOTTOM);

            // Version string from the MIDlet-Version application property, prefixed with v, drawn
            // at the bottom-left corner.
            resources.drawString("v" + GameScreen2.midlet.getAppProperty("MIDlet-Version"), 1, GameScreen2.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            if (scrollOffset > 0) {
                resources.drawAnimation(16978, 0, GameScreen2.screenWidth >> 1, 16 + 8);
            }
            if (scrollOffset < scrollMax) {
                resources.drawAnimation(16942, 0, GameScreen2.screenWidth >> 1, 16 + pageHeight - 11);
            }
            g.setClip(5, 16 + 11, pageWidth, pageHeight - 24);

            // Same scrolling layout as state 3, with text 17 and scrollMax 114.
            resources.drawTextIdWrapped(17, pageWidth - 10, GameScreen2.screenWidth >> 1, 16 + 12 - scrollOffset, Graphics.HCENTER | Graphics.TOP);
        } else if (state == 5) {
        } else if (state == 9) {

            // State 9 paints its own black screen over the background.
            g.setColor(0x000000);
            g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

            // The frame is 161 px wide and centred. boxX is the inner box inset 4 px, and rowX the
            // slot rows inset 8 px.
            int x = (GameScreen2.screenWidth >> 1) - 81;
            int boxX = x + 4;
            int rowX = boxX + 4;

            g.setColor(0x22660A);
            // Outline in 0x22660A with a 6 px chamfer at the bottom-left. The line at y 138 splits
            // the slot list from the details box below. On a 240-wide screen x is 39, so the frame
            // spans 39..200, boxX is 43 and rowX 47.
            g.drawLine(x, 19, x, 195);
            g.drawLine(x, 195, x + 6, 201);
            g.drawLine(x + 6, 201, x + 161, 201);
            g.drawLine(x + 161, 19, x + 161, 201);
            g.drawLine(x, 138, x + 161, 138);
            g.setColor(0x000000);
            g.fillRect(boxX, 31, 153, 88);
            g.setColor(0x22660A);
            g.drawRect(boxX, 31, 152, 87);

            resources.drawAnimation(16978, 0, GameScreen2.screenWidth >> 1, 29);
            resources.drawAnimation(16942, 0, GameScreen2.screenWidth >> 1, 121);

            resources.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);
            resources.drawFontText(19, 54, 7, Graphics.LEFT | Graphics.TOP);

            // Four visible rows starting at slot listTop, 19 px apart from y 40, skipping anything
            // past slot 7. With listTop 2, row 0 shows slot 3 (1-based), and the row equal to
            // slotCursor gets the highlight colours.
            for (int visibleRow = 0; visibleRow < 4; visibleRow++) {

                if (visibleRow + listTop < 8) {
                    if (visibleRow + listTop == slotCursor) {
                        g.setColor(0x19819D);
                        g.fillRect(rowX, 40 + visibleRow * 19, 145, 14);
                        g.setColor(0xFFEEAF);
                        g.drawRect(rowX, 40 + visibleRow * 19, 144, 13);
                    } else {
                        g.setColor(0x00485B);
                        g.fillRect(rowX, 40 + visibleRow * 19, 145, 14);
                        g.setColor(0x00617B);
                        g.fillRect(rowX, 40 + visibleRow * 19, 145, 1);
                    }

                    // Each label is text 49 plus the 1-based slot number.
                    resources.drawString(GameScreen2.getTextString(49) + " " + (visibleRow + listTop + 1), GameScreen2.screenWidth >> 1, 41 + visibleRow * 19, Graphics.HCENTER | Graphics.TOP);
                    // Slots at or beyond progress are locked. With progress 3, slots 1 to 3 stay
                    // readable and 4 to 8 are tiled over. The clip is saved, narrowed to the row's
                    // inner 143 x 12 area and then restored, so the tiling stays inside that row.
                    if (visibleRow + listTop >= GameScreen2.progress) {
                        // Cover locked slots with the background tile
                        int cx = g.getClipX();
                        int cy = g.getClipY();
                        int cw = g.getClipWidth();
                        int ch = g.getClipHeight();
                        g.setClip(rowX + 1, 40 + visibleRow * 19 + 1, 143, 12);

                        for (int xx = rowX + 1; xx < rowX + 145 - 2; xx += GameScreen2.blankImage.getWidth()) {
                            // yy starts at 41 for every row, and the narrowed clip keeps only the
                            // tiles that fall inside the current row.
                            for (int yy = 41; yy < 40 + visibleRow * 19 + 14 - 2; yy += GameScreen2.blankImage.getHeight()) {
                                g.drawImage(GameScreen2.blankImage, xx, yy, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        g.setClip(cx, cy, cw, ch);
                    }
                }
            }

            // Description text id for each slot, indexed by slotCursor 0..7.
            int[] slotTexts = {74, 87, 152, 100, 112, 125, 155, 135};

            g.setColor(0x22660A);
            g.drawRect(boxX, 144, 152, 47);
            // The details box shows the selected slot's 1-based label, its description from
            // slotTexts and text 73 above the stars.
            resources.drawString(GameScreen2.getTextString(49) + " " + (slotCursor + 1) + ":", boxX + 4, 148, Graphics.LEFT | Graphics.TOP);
            resources.drawFontText(slotTexts[slotCursor], boxX + 4, 157, Graphics.LEFT | Graphics.TOP);
            resources.drawFontText(73, boxX + 4, 178, Graphics.LEFT | Graphics.TOP);

            // Rating stars: frame 1 for each star earned by the slot's score
            for (int starIndex = 0; starIndex < 5; starIndex++) {
                // Star starIndex gets frame 1 once the slot's score reaches 50 + 10 * starIndex,
                // so 50..59 lights one star and 90 or more lights all five. With score 72, stars 0
                // to 2 get frame 1 and stars 3 and 4 get frame 0.
                resources.drawAnimation(17244,
                        this.resources.saveSlots[slotCursor] < 90
                        && (this.resources.saveSlots[slotCursor] < 80 || starIndex >= 4)
                        && (this.resources.saveSlots[slotCursor] < 70 || starIndex >= 3)
                        && (this.resources.saveSlots[slotCursor] < 60 || starIndex >= 2)
                        && (this.resources.saveSlots[slotCursor] < 50 || starIndex != 0) ? 0 : 1,
                        61 + starIndex * 18, 172);
            }

        }
        // The footer is drawn after every state branch, so the soft-key labels sit on top of state
        // content.
        drawFooter(g, resources);
    }

    /**
     * Renders state 8 from scrollPos >> 8 alone. Below position 350 it shows frame 1 of both logos
     * under a black layer whose alpha is 350 - position, capped at 255. That layer stays opaque up
     * to position 95 and clears by 350. From 350 on, two wipe lines reveal frame 0 of each logo.
     */
    private void drawIntro(Graphics g, GameScreen2 resources) {
        int fadeAlpha = 350 - (scrollPos >> 8);

        if (fadeAlpha > 0) {
            if (fadeAlpha > 255) {
                fadeAlpha = 255;
            }

            resources.drawAnimation(19290, 1, GameScreen2.screenWidth >> 1, 40);
            resources.drawAnimation(19268, 1, GameScreen2.screenWidth >> 1, 98);
            // Translucent black tile used to fade in the logos
            int w = 32, h = 1;
            // A new 32 x 32 tile is built on every call because its alpha changes. The loops cover
            // getWidth()/32 + 1 columns and getHeight()/32 + 1 rows.
            int[] pixels = new int[w * h * 32];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = fadeAlpha << 24;
            }
            Image image = Image.createRGBImage(pixels, w, h * 32, true);
            for (int ix = 0; ix <= this.resources.getWidth() / 32; ix++) {
                for (int iy = 0; iy <= this.resources.getHeight() / 32; iy++) {
                    g.drawImage(image, ix * 32, iy * 32, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {

            // wipeY starts at -50 when the fade ends. wipeX moves 9/8 as fast and is shifted by
            // the screen aspect. On a 240 x 320 screen, wipeY 200 gives wipeX 225 + 240 - 320 - 40
            // = 105.
            int wipeY = (scrollPos >> 8) - 400;
            int wipeX = (wipeY * 9 / 8) + this.resources.getWidth() - this.resources.getHeight() - 40;
            // The top logo is drawn twice: frame 0 clipped above wipeY and frame 1 below it. The
            // lower logo is split the same way at wipeX, with frame 0 on the left.
            g.setClip(0, 0, GameScreen2.screenWidth, wipeY);
            resources.drawAnimation(19290, 0, GameScreen2.screenWidth >> 1, 40);
            g.setClip(0, wipeY, GameScreen2.screenWidth, GameScreen2.screenHeight - wipeY);
            resources.drawAnimation(19290, 1, GameScreen2.screenWidth >> 1, 40);

            g.setClip(0, 0, wipeX, GameScreen2.screenHeight);
            resources.drawAnimation(19268, 0, GameScreen2.screenWidth >> 1, 98);
            g.setClip(wipeX, 0, GameScreen2.screenWidth - wipeX, GameScreen2.screenHeight);
            resources.drawAnimation(19268, 1, GameScreen2.screenWidth >> 1, 98);
            // The clip is reset to full width and to the resources height before the panel frame
            // and the wipe lines are drawn.
            g.setClip(0, 0, GameScreen2.screenWidth, this.resources.getHeight());
            // Once wipeY passes 208, a frame opens symmetrically around the panel at y 150. At
            // wipeY 218 the height is 10 at offset 9. From 236 on it stays 28 high and the panel
            // image is drawn, matching the main menu layout.
            if (wipeY > 208) {
                g.setColor(0xEFEFEF);
                int defaultGapHeight = 28;
                int totalGapHeight = wipeY - 208;
                if (totalGapHeight > defaultGapHeight) {
                    totalGapHeight = defaultGapHeight;
                    g.drawImage(panelImage, ((GameScreen2.screenWidth - 128) >> 1), 150, Graphics.LEFT | Graphics.TOP);
                }
                int posGapHeight = (defaultGapHeight - totalGapHeight) >> 1;

                g.drawRect(((GameScreen2.screenWidth - 128) >> 1), 150 + posGapHeight, 128, totalGapHeight);
            }
            // Each wipe is a two-pixel line, 0x19819D and then 0x999999 one pixel below or to the
            // right. drawBackground uses the same pair for its sweep line.
            g.setColor(0x19819D);
            g.drawLine(0, wipeY, GameScreen2.screenWidth, wipeY);
            g.drawLine(wipeX, 0, wipeX, this.resources.getHeight());
            g.setColor(0x999999);
            g.drawLine(0, wipeY + 1, GameScreen2.screenWidth, wipeY + 1);
            g.drawLine(wipeX + 1, 0, wipeX + 1, this.resources.getHeight());

        }
    }

    /**
     * Draws the tile map at the origin and four sprite copies at fixed positions. Outside state 8
     * it adds a vertical sweep line driven by scrollPos.
     */
    private void drawBackground(Graphics g, GameScreen2 resources) {


        g.setColor(0x000000);


        resources.drawTileMap(0 * 32, 0 * 32, 0);


        bgSpriteA.paint(40, 200, resources);

        bgSpriteB.paint(100, 140, resources);

        bgSpriteC.paint(150, 240, resources);

        bgSpriteB.paint(60, 300, resources);
        if (state != 8) {
            // Vertical line sweeping across the screen
            int lineX = (scrollPos >> 3) % (GameScreen2.screenWidth + 350);
            g.setColor(0x19819D);

            g.drawLine(lineX, 0, lineX, GameScreen2.screenHeight);
            g.setColor(0x999999);
            g.drawLine(lineX + 1, 0, lineX + 1, GameScreen2.screenHeight);
        }
    }

    /**
     * Draws the logos at y 40 and 98, then the panel and its outline at y 150 where the intro
     * ends. Next comes either the exit prompt or the arrows with the current item label, and then
     * two fixed texts below.
     */
    private void drawMainMenu(Graphics g, GameScreen2 resources) {


        resources.drawAnimation(19290, 0, GameScreen2.screenWidth >> 1, 40);


        resources.drawAnimation(19268, 0, GameScreen2.screenWidth >> 1, 98);
        g.drawImage(panelImage, ((GameScreen2.screenWidth - 128) >> 1), 150, Graphics.LEFT | Graphics.TOP);

        g.setColor(0x98E4FE);
        g.drawRect(((GameScreen2.screenWidth - 128) >> 1), 150, 128, 28);
        if (confirming) {
            resources.drawFontText(43, GameScreen2.screenWidth >> 1, 160, Graphics.HCENTER | Graphics.TOP);
        } else {


            // The arrows bob outward by (scrollPos >> 7) % 4 px, one step every 128 units: 0, 1,
            // 2, 3 and back to 0. While scrollPos is still negative after the intro, the remainder
            // runs 0 to -3, so the arrows move inward instead.
            resources.drawAnimation(16990, 0, (((GameScreen2.screenWidth - 128) >> 1) + 10) - ((scrollPos >> 7) % 4), 164);
            resources.drawAnimation(17002, 0, (((GameScreen2.screenWidth - 128) >> 1) + 128 - 10) + ((scrollPos >> 7) % 4), 164);
            // Labels 13, 14 and 15 for items 2 to 4 match the titles drawn by states 2, 3 and 4,
            // which those items open.
            if (menuIndex == 1) {
                resources.drawFontText(12, GameScreen2.screenWidth >> 1, 158, Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex == 2) {
                resources.drawFontText(13, GameScreen2.screenWidth >> 1, 158, Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex == 3) {
                resources.drawFontText(14, GameScreen2.screenWidth >> 1, 158, Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex == 4) {
                resources.drawFontText(15, GameScreen2.screenWidth >> 1, 158, Graphics.HCENTER | Graphics.TOP);
            } else if (menuIndex == 0) {
                resources.drawFontText(16, GameScreen2.screenWidth >> 1, 158, Graphics.HCENTER | Graphics.TOP);
            }
        }


        resources.drawFontText(20, GameScreen2.screenWidth >> 1, 178, Graphics.HCENTER | Graphics.TOP);

        resources.drawTextIdWrapped(21, GameScreen2.screenWidth - 10, GameScreen2.screenWidth >> 1, 187, Graphics.HCENTER | Graphics.TOP);
    }

    public final void drawFooter(Graphics g, GameScreen2 resources) {
        // Drawing is confined to the bottom 12 px. The label for leftSoftKey goes at the left and the
        // label for rightSoftKey at the right. Each gets its background only when its label differs
        // from "  ".
        g.setClip(0, GameScreen2.screenHeight - 12, GameScreen2.screenWidth, 12);
        if (this.resources.getString(GameScreen2.leftSoftKey) != "  ") {
            resources.drawAnimation(17208, 0, 0, GameScreen2.screenHeight);
            resources.drawAnimation(17208, 0, 16 + 18, GameScreen2.screenHeight);
        }
        if (this.resources.getString(GameScreen2.rightSoftKey) != "  ") {
            resources.drawAnimation(17226, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            resources.drawAnimation(17226, 0, GameScreen2.screenWidth - 16 - 18, GameScreen2.screenHeight);
        }
        // Labels are centred at x 37 and screenWidth - 37 and bottom-anchored at screenHeight - 1.
        // They are drawn even when their background is skipped.
        resources.drawString(this.resources.getString(GameScreen2.leftSoftKey), 16 + 21, (GameScreen2.screenHeight - 2) + 1, Graphics.HCENTER | Graphics.BOTTOM);

        resources.drawString(this.resources.getString(GameScreen2.rightSoftKey), (GameScreen2.screenWidth - 20) - 17, (GameScreen2.screenHeight - 2) + 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * tickTime is the elapsed time for this tick. Outside state 8 it is added to scrollPos
     * directly. In state 8 it is scaled below instead.
     */
    public final void onTick(int tickTime) {
        // Outside state 8, scrollPos counts raw time units. State 8 uses the scaled update further
        // down instead, so only one of the two applies per tick.
        if (state != 8) {
            scrollPos += tickTime;
        }
        // Music 0 is restarted on any tick where nothing is playing, except in states 10, 7 and 9.
        // setState(9) starts its own sound on entry.
        if (!this.resources.playing) {
            if (state != 10 && state != 7 && state != 9) {
                this.resources.playMusic(0);
            }
        }
        // The cooldown may end below zero, because onKeys only tests it for > 0.
        if (inputCooldown > 0) {
            inputCooldown -= tickTime;
        }
        bgSpriteA.advance(tickTime);
        bgSpriteB.advance(tickTime);

        bgSpriteC.advance(tickTime);

        musicTimer -= tickTime;
        if (musicTimer < 0) {
            if (!this.resources.playing) {
                if (state != 10 && state != 7 && state != 9) {
                    this.resources.playMusic(0);
                }
            }
            // Rearmed to 10000, so the playMusic call below repeats once per 10000 time units,
            // besides the per-tick call above.
            musicTimer = 10000;
        }
        if (state == 8) {
            // Adds 64 * tickTime raw, a quarter unit per time unit, until position 350, then half
            // that speed. With tickTime 50 the first phase gains 12.5 units.
            if (scrollPos < 350 << 8) {
                scrollPos += tickTime << 6;
            } else {
                scrollPos += tickTime << 5;
            }


            // `+` binds tighter than `<<`, so the limit is (400 + screenHeight) << 8. There wipeY
            // equals screenHeight, so the intro ends once the horizontal wipe reaches the bottom.
            if (scrollPos > 350 + (GameScreen2.screenHeight + 50) << 8) {
                // introPending is cleared before leaving, so later enter calls go straight to the
                // main menu. setState(1) then sets scrollPos to -800, because the old state is 8.
                introPending = false;
                setState(1);
            }
        }
        // State 7 uses raw scrollPos, zeroed on entry, so it moves on to state 10 after 3000 time
        // units.
        if ((state == 7) && scrollPos > 3000) {
            setState(10);
        }
    }

    /**
     * keyBits is a key bit mask. commandCode is a command code, and codes 1 and 4 act in every
     * state.
     */
    public final void onKeys(int keyBits, int commandCode) {
        // Zeroing keyBits makes every key test below fail during the cooldown. Each accepted press
        // rearms it to 300, so presses within 300 units of the last accepted one are dropped.
        if (inputCooldown > 0) {
            keyBits = 0;
        }
        if (keyBits > 0) {
            inputCooldown = 300;
        }
        if (commandCode == 1) {
            this.resources.destroy();
            return;
        }
        // Command 4 returns to the main menu from any state. setState still runs its exit work, so
        // leaving state 2 this way saves settings.
        if (commandCode == 4) {
            setState(1);
            return;
        }
        // In state 10, a key in mask 0x1020 or command 11, the code setState(10) passes to
        // setSoftKeys, starts the intro.
        if (state == 10 && ((keyBits & 0x1020) != 0 || commandCode == 11)) {
            setState(8);
            return;
        }
        if (state == 1) {
            if (confirming) {
                // menuIndex is still 0 while confirming, so selectMenuItem calls destroy. Command
                // 6 cancels and restores the main menu setup.
                if ((keyBits & 0x1020) != 0 || commandCode == 5) {
                    selectMenuItem();
                } else if (commandCode == 6) {
                    confirming = false;
                    this.resources.setSoftKeys(3, -1);
                }
                return;
            }
            // The combo is checked before selection and navigation. None of its bits overlap masks
            // 0x1020, 0x8010 or 0x10040, so entering it neither moves nor selects menu items. A
            // press without the expected bit restarts it at step 0 without counting that press.
            if (keyBits > 0) {
                if ((keyBits & comboKeys[comboStep]) != 0) {
                    comboStep++;
                    if (comboStep >= comboKeys.length) {
                        setState(64);
                        comboStep = 0;
                    }
                } else {
                    comboStep = 0;
                }
            }
            // Item 0 opens the prompt and swaps the soft keys to 5 and 6. The prompt branch above
            // then handles the answer on the next call.
            if ((keyBits & 0x1020) != 0 || commandCode == 3) {
                if (menuIndex == 0) {
                    confirming = true;
                    this.resources.setSoftKeys(5, 6);
                } else {
                    selectMenuItem();
                }
                return;
            }
            // Previous and next wrap menuIndex over 0..4: from 1, previous gives 0 and then 4.
            if ((keyBits & 0x8010) != 0) {
                if (--menuIndex < 0) {
                    menuIndex = 4;
                }
                if (--option < 0) {
                    option = 1;
                }
            }
            if ((keyBits & 0x10040) != 0) {
                if (++menuIndex > 4) {
                    menuIndex = 0;
                }
                if (++option > 1) {
                    option = 0;
                }
            }
            return;
        } else if (state == 9) {

            // The selected slot number (0..7) is handed to resources.startLevel.
            if ((keyBits & 0x1020) != 0 || commandCode == 3) {
                this.resources.playMusic(1);
                this.resources.startLevel(slotCursor);
            }

            // Up stops at slot 0 and scrolls the window up when the cursor leaves its top.
            if ((keyBits & 0x2004) != 0) {
                this.resources.playMusic(11);
                if (--slotCursor < 0) {
                    slotCursor = 0;
                }
                if (slotCursor < listTop) {
                    listTop--;
                }
            }
            if ((keyBits & 0x4100) != 0) {
                this.resources.playMusic(11);

                // With progress 6, cursor 3 and listTop 0, a down press gives cursor 4, which
                // equals listTop + 4. listTop becomes 1 and the rows show slots 2 to 5. The cursor
                // never passes progress - 1.
                if (++slotCursor >= GameScreen2.progress) {
                    slotCursor = GameScreen2.progress - 1;
                }
                if (slotCursor >= listTop + 4) {
                    listTop++;
                }
            }
        }
        if (state == 2) {
            // Both answers restore setSoftKeys(3, 4). Only the confirm path also calls
            // clearUnlocks and returns the cursor to row 0.
            if (confirming) {
                if (commandCode == 6) {
                    confirming = false;
                    this.resources.setSoftKeys(3, 4);
                } else if ((keyBits & 0x1020) != 0 || commandCode == 5) {
                    confirming = false;
                    this.resources.setSoftKeys(3, 4);
                    this.resources.clearUnlocks();
                    option = 0;
                }

                return;
            }
            // Rows 0 to 2 toggle a flag and then call saveSettings. Row 3 opens the confirmation
            // and returns before saveSettings.
            if ((keyBits & 0x1020) != 0 || commandCode == 3) {
                if (option == 0) {
                    GameScreen2.soundOn = !GameScreen2.soundOn;
                    if (GameScreen2.soundOn) {

                        this.resources.playMusic(0);
                    } else {
                        this.resources.stopMusic();
                    }
                }
                if (option == 1) {
                    GameScreen2.vibrateOn = !GameScreen2.vibrateOn;
                    GameScreen2.vibrate();
                }
                if (option == 2) {
                    GameScreen2.subtitlesOn = !GameScreen2.subtitlesOn;
                }
                if (option == 3) {
                    confirming = true;
                    this.resources.setSoftKeys(5, 6);
                    return;
                }
                // Settings are saved after each toggle, and setState saves them again when leaving
                // state 2.
                this.resources.saveSettings();
            }
            // Rows wrap over 0..3 in both directions.
            if ((keyBits & 0x2004) != 0) {
                if (--option < 0) {
                    option = 3;
                }
            }
            if ((keyBits & 0x4100) != 0) {
                if (++option > 3) {
                    option = 0;
                }
            }
        } else if (state == 64) {
            if ((keyBits & 0x1020) != 0 || commandCode == 3) {
                if (option == 0) {
                    GameScreen2.viewInMap = !GameScreen2.viewInMap;
                }
                if (option == 1) {
                    GameScreen2.noDamage = !GameScreen2.noDamage;
                }
                if (option == 2) {
                    // progress cycles 1..8 and never reaches 0 here; it sets how many slots state
                    // 9 treats as unlocked. gameState cycles 0..8.
                    if (++GameScreen2.progress > 8) {
                        GameScreen2.progress = 1;
                    }
                }
                if (option == 3) {
                    if (++GameScreen2.gameState > 8) {
                        GameScreen2.gameState = 0;
                    }
                }
            }
            if ((keyBits & 0x2004) != 0) {
                if (--option < 0) {
                    option = 3;
                }
            }
            if ((keyBits & 0x4100) != 0) {
                if (++option > 3) {
                    option = 0;
                }
            }
        } else if (state == 4) {
            // Each press moves the text 10 px, clamped to 0..scrollMax. Up wins when both masks
            // are set.
            if ((keyBits & 0x2004) != 0) {
                if ((scrollOffset -= 10) < 0) {
                    scrollOffset = 0;
                }
            } else if ((keyBits & 0x4100) != 0) {
                if ((scrollOffset += 10) > scrollMax) {
                    scrollOffset = scrollMax;
                }
            }
        } else if (state == 3) {
            if ((keyBits & 0x2004) != 0) {
                if ((scrollOffset -= 10) < 0) {
                    scrollOffset = 0;
                }
            } else if ((keyBits & 0x4100) != 0) {
                if ((scrollOffset += 10) > scrollMax) {
                    scrollOffset = scrollMax;
                }
            }
        }
    }

    /**
     * Maps menuIndex 1..4 to states 9, 2, 3 and 4. Index 0 calls destroy instead of changing
     * state.
     */
    private void selectMenuItem() {
        if (menuIndex == 0) {
            this.resources.destroy();
        } else if (menuIndex == 1) {
            setState(9);
        } else if (menuIndex == 2) {
            setState(2);
        } else if (menuIndex == 3) {
            setState(3);
        } else if (menuIndex == 4) {
            setState(4);
        }
    }

    /**
     * Runs exit work keyed on the old this.state: saving settings after state 2, and setting
     * scrollPos to -800 after state 8. Then it runs entry setup for the new value, stores it and
     * requests a repaint. Because exit work runs first, entering 8 still ends with scrollPos 0,
     * while leaving 8 for state 1 keeps the -800. keyMask is cleared on every change.
     */
    public final void setState(int state) {
        GameScreen2.keyMask = 0;
        if (this.state != 1) {
            if (this.state == 2) {
                this.resources.saveSettings();
            } else if (this.state == 8) {
                scrollPos = -800;
            }
        }
        if (state == 1) {
            this.resources.setSoftKeys(3, -1);
        } else if (state == 2) {
            this.resources.setSoftKeys(3, 4);
            option = 0;
        } else if (state == 3) {
            scrollOffset = 0;

            scrollMax = 70;
            this.resources.setSoftKeys(-1, 4);
        } else if (state == 4) {
            scrollOffset = 0;

            scrollMax = 114;
            this.resources.setSoftKeys(-1, 4);
        } else if (state == 5) {
            this.resources.setSoftKeys(3, 4);
        } else if (state == 64) {
            this.resources.setSoftKeys(3, 4);
            option = 0;
        } else if (state == 8) {
            // Entering the intro zeroes the clock, hides both soft keys and gives musicTimer a
            // full 10000-unit period.
            musicTimer = 10000;
            scrollPos = 0;
            this.resources.setSoftKeys(-1, -1);
        } else if (state == 9) {
            // Music is stopped and sound 11 played on entry. onTick does not start music 0 while
            // in state 9.
            this.resources.stopMusic();
            this.resources.playMusic(11);
            this.resources.setSoftKeys(3, 4);
        } else if (state == 10) {
            this.resources.setSoftKeys(11, -1);
        } else if (state == 7) {
            scrollPos = 0;
        }
        // The field is written only after all the branches above, which compare against the old
        // value.
        this.state = state;
        this.resources.repaint();
    }
}
