import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameWorld {

    public Random random = new Random();

    /** Height of the play field between the top and bottom HUD bars. */
    public static final int viewHeight = GameScreen2.screenHeight - 22 - 26;

    /**
     * Slots playerIndex and partnerIndex must hold TroopUnit instances, because the HUD and marker
     * code casts them. Other slots may be null.
     */
    public Unit[] units;
    public int playerIndex = 0;
    public int partnerIndex = 1;
    public int selectedIndex = -1;
    private int state;
    public int ammo;
    public int cameraX2;
    public int cameraY2;
    public int mcX;
    public int mcY;
    public int mmCursorX;
    public int mmCursorY;
    public int auxValue;
    private int cursorX2;
    private int cursorY2;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    public boolean needsRedraw;
    public boolean finished;
    public int phase;
    public int alertTimer;
    public boolean aiming;
    public int aimOffsetX;
    public int aimOffsetY;
    public int activeIndex;

    /** Set to restart the flash of the player's health gauge. */
    public boolean resetLeftFlash = false;
    /** Set to restart the flash of the partner's health gauge. */
    public boolean isLocked = false;

    private long elapsedTime = 0L;
    private long lastTick = 0L;
    private Sprite animator;

    /** Mini-map image, four pixels per map tile. */
    private Image background;
    private String currentLabel;
    private int frame;

    /** Bitmask of the HUD panels to redraw; 127 redraws all of them. */
    public byte dirtyFlags = 127;
    /**
     * One byte per map tile in row-major order, read as collisionMap[tx + ty * width].
     */
    public byte[] collisionMap;
    public int stage;
    public int delay;
    public boolean autoPlay;
    public int crashTimer;
    /**
     * Nine ints per stage, read at stage * 9 + k. Slot 2 picks the icon frame, and a negative
     * value hides the ammo box. Slot 3 is the number shown after the slash. The array starts
     * empty, so it must be filled before the first draw.
     */
    public int[] inventory = new int[0];
    public int effectCount;
    /**
     * Triples of fixed-point x, fixed-point y and kind. Only the first effectCount triples are
     * read, and drawScene resets the count, so each mark lasts one frame.
     */
    public int[] effects;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int boostTimer;

    /** Draws the play field, its markers, the cursor and the HUD. */
    private void drawScene(Graphics graphics, GameScreen2 screen, boolean fullRedraw) {
        // Read once so the flash restarts and the 50 ms check below all use the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        if (resetLeftFlash) {
            this.elapsedTime = currentTimeMillis;
            resetLeftFlash = false;
        }
        if (isLocked) {
            this.lastTick = currentTimeMillis;
            isLocked = false;
        }
        // For 50 ms after a player flash restart, the whole field is filled with one color and the
        // rest of the frame is skipped. The caller's clip is put back before returning.
        if (currentTimeMillis - this.elapsedTime < 50) {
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
        if (aiming) {
            // Positions are fixed point with 8 fractional bits. The map is shifted by the camera
            // and moved 22 pixels down, below the top bar.
            screen.drawTileMap(0, -(this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
            int tileX = 0;
            int tileY = 0;
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
            // The <= bound adds one extra column and row, so a width or height that isn't a
            // multiple of 32 is still fully covered. The whole field is blanked before only the
            // aim window is redrawn.
            for (int col = 0; col <= GameScreen2.screenWidth / 32; col++) {
                for (int row = 0; row <= viewHeight / 32; row++) {
                    graphics.drawImage(GameScreen2.blankImage, col * 32, 22 + (row * 32), 20);
                }
            }
            // A 64x64 window centered on the aim point. For example, an aim point at screen x 100
            // gives clipX 68.
            this.clipX = ((this.cursorX2 + this.aimOffsetX) >> 8) - (this.cameraX2 >> 8) - 32;
            this.clipY = (22 + ((this.cursorY2 + this.aimOffsetY) >> 8)) - (this.cameraY2 >> 8) - 32;
            this.clipW = 64;
            this.clipH = 64;
            // Clamps the window to the field, between y 22 and screenHeight - 26. For example,
            // clipY 10 becomes clipY 22 with clipH 52.
            if (this.clipY < 22) {
                this.clipH -= 22 - this.clipY;
                this.clipY = 22;
            }
            if (this.clipH + this.clipY > GameScreen2.screenHeight - 26) {
                this.clipH = (GameScreen2.screenHeight - 26) - this.clipY;
            }
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            screen.drawTileMap(0, -(this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
            this.needsRedraw = false;
        } else if (fullRedraw || this.needsRedraw) {
            screen.drawTileMap(0, -(this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
            this.needsRedraw = false;
        } else {
            // Partial redraw: only the map under the clip rectangle is repainted, clamped the same
            // way as the aim window.
            clipToSprites(screen);
            if (this.clipY < 22) {
                this.clipH -= 22 - this.clipY;
                this.clipY = 22;
            }
            if (this.clipH + this.clipY > GameScreen2.screenHeight - 26) {
                this.clipH = (GameScreen2.screenHeight - 26) - this.clipY;
            }
            graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            screen.drawTileMap(0, -(this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        }
        if (this.activeIndex == this.partnerIndex) {
            TroopUnit troop;
            // For partner types 6, 7 and 8, the marker follows the partner and is drawn only while
            // the partner is visible. Otherwise it stays on the player.
            if ((troop = (TroopUnit)this.units[this.partnerIndex]).unitType == 6 || troop.unitType == 7 || troop.unitType == 8) {
                if (((Unit) troop).visible) {
                    screen.drawAnimation(16768, 0, (troop.posX >> 8) - (this.cameraX2 >> 8), (22 + (troop.posY >> 8)) - (this.cameraY2 >> 8));
                }
            } else {
                screen.drawAnimation(16756, 0, (this.units[this.playerIndex].posX >> 8) - (this.cameraX2 >> 8), (22 + (this.units[this.playerIndex].posY >> 8)) - (this.cameraY2 >> 8));
            }
        } else if (this.units[this.playerIndex].visible) {
            screen.drawAnimation(16756, 0, (this.units[this.playerIndex].posX >> 8) - (this.cameraX2 >> 8), (22 + (this.units[this.playerIndex].posY >> 8)) - (this.cameraY2 >> 8));
        }
        drawSprites(graphics, screen);
        if (this.effectCount > 0) {
            for (int i = 0; i < this.effectCount; i++) {
                if (this.effects[(i * 3) + 2] == 5) {
                    graphics.setColor(16711680);
                    int markX = (this.effects[i * 3] >> 8) - (this.cameraX2 >> 8);
                    int markY = (22 + (this.effects[(i * 3) + 1] >> 8)) - (this.cameraY2 >> 8);
                    graphics.drawArc(markX - 8, markY - 8, 16, 16, 0, 360);
                    graphics.fillRect(markX - 10, markY, 7, 1);
                    graphics.fillRect(markX + 3, markY, 7, 1);
                    graphics.fillRect(markX, markY - 10, 1, 7);
                    graphics.fillRect(markX, markY + 3, 1, 7);
                } else if (this.effects[(i * 3) + 2] == 24) {
                    graphics.setColor(16711680);
                    int markX = (this.effects[i * 3] >> 8) - (this.cameraX2 >> 8);
                    int markY = (22 + (this.effects[(i * 3) + 1] >> 8)) - (this.cameraY2 >> 8);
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
            screen.drawAnimation(17196, 0, (this.cursorX2 + this.aimOffsetX >> 8) - (this.cameraX2 >> 8), (22 + (this.cursorY2 + this.aimOffsetY >> 8)) - (this.cameraY2 >> 8));
            int target = findTargetEntity();
            // An index of 0 or less draws no lock marker. The second marker is used when there is
            // no clear path and the target is not in state 5.
            if (target > 0) {
                if (hasClearPathBetween(this.units[target], this.units[this.playerIndex]) || this.units[target].state == 5) {
                    screen.drawAnimation(1248, 0, (this.cursorX2 + this.aimOffsetX >> 8) - (this.cameraX2 >> 8), (22 + (this.cursorY2 + this.aimOffsetY >> 8)) - (this.cameraY2 >> 8));
                } else {
                    screen.drawAnimation(1092, 0, (this.cursorX2 + this.aimOffsetX >> 8) - (this.cameraX2 >> 8), (22 + (this.cursorY2 + this.aimOffsetY >> 8)) - (this.cameraY2 >> 8));
                }
            }
            screen.drawAnimation(17014, 1, 15, (22 + viewHeight) - 20);
            screen.drawString(new StringBuffer().append("").append(this.delay).toString(), 30, (22 + viewHeight) - 24, 17);
        } else {
            graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
            if (this.alertTimer <= 0) {
                // While alertTimer is positive the cursor is hidden, but its bounds are still
                // recorded in the clip fields.
                this.animator.draw((this.cursorX2 >> 8) - (this.cameraX2 >> 8), (22 + (this.cursorY2 >> 8)) - (this.cameraY2 >> 8), screen);
            }
            this.clipX = ((this.cursorX2 >> 8) - (this.cameraX2 >> 8)) + this.animator.left;
            this.clipY = ((this.cursorY2 >> 8) - (this.cameraY2 >> 8)) + this.animator.top;
            this.clipW = this.animator.right - this.animator.left;
            this.clipH = this.animator.bottom - this.animator.top;
        }
        if (this.boostTimer > 0) {
            graphics.setColor(16777215);
            graphics.drawLine(this.boxLeft, this.boxTop, this.boxRight, this.boxBottom);
            // Forces a full map redraw on the next frame so the line is erased.
            this.needsRedraw = true;
        }
        // The panel is redrawn every frame while health is 20 or less, or for 600 ms after a flash
        // restart. 600 exceeds the 500 ms blink window, so frames drawn after the blink ends
        // repaint the gauge in steady colors.
        if (this.units[this.playerIndex].hitCount <= 20 || System.currentTimeMillis() - this.elapsedTime < 600) {
            this.dirtyFlags = (byte)(this.dirtyFlags | 1);
        }
        if (this.units[this.partnerIndex].hitCount <= 20 || System.currentTimeMillis() - this.lastTick < 600) {
            this.dirtyFlags = (byte)(this.dirtyFlags | 2);
        }
        // dirtyFlags is a signed byte. The flags must stay within the low seven bits, since a set
        // high bit makes the value negative and skips the overlay.
        if (this.dirtyFlags > 0) {
            drawOverlay(graphics, screen);
        }
        graphics.setClip(0, 22, GameScreen2.screenWidth, viewHeight);
        if (!this.autoPlay) {
            // With a nonzero timer below 11000, the box alternates colors every 250 ms. From 11000
            // up it stays on the first color, and 0 always uses the second.
            if ((this.crashTimer >= 11000 || this.crashTimer % 500 <= 250) && this.crashTimer != 0) {
                graphics.setColor(-16777216);
            } else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(GameScreen2.screenWidth - 36, 24, 34, 11);
            graphics.setColor(2836755);
            graphics.drawRect(GameScreen2.screenWidth - 36, 24, 34, 11);
            screen.drawString(formatTime((long) this.crashTimer), (GameScreen2.screenWidth - 36) + 3, 27, 20);
        }
        if (this.inventory[this.stage * 9 + 2] >= 0) {
            // A count of 10 or more needs the wider 60-pixel box for the longer text.
            if (this.inventory[this.stage * 9 + 3] < 10) {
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
            if (this.inventory[this.stage * 9 + 2] == 0) {
                screen.drawAnimation(17014, 2, 11, 31);
            } else if (this.inventory[this.stage * 9 + 2] == 1 || this.inventory[this.stage * 9 + 2] == 3) {
                screen.drawAnimation(17014, 3, 11, 31);
            } else if (this.inventory[this.stage * 9 + 2] == 4) {
                screen.drawAnimation(17014, 4, 11, 31);
            }
            screen.drawString(new StringBuffer().append("").append(this.ammo).append("/").append(this.inventory[this.stage * 9 + 3]).toString(), 20, 27, 20);
        }
    }

    /**
     * Draws a unit's health gauge, blinking while the unit's health is low or
     * its flash has been restarted.
     */
    private void drawGauge(Graphics graphics, int x, int y, int hitCount, int side) {
        int unusedOffset = 0;
        // 120 is full health. 120 fills all 42 pixels, 60 fills 21 and 20 fills 7.
        int iFillW = (hitCount * 42) / 120;
        int fillColor = 6749952;
        int shadeColor = 4897280;
        long currentTimeMillis = System.currentTimeMillis();
        // side is a unit index. The player's panel times its blink from the restart set by
        // resetLeftFlash, and any other index uses the partner's restart.
        long elapsed = currentTimeMillis - (side == this.playerIndex ? this.elapsedTime : this.lastTick);
        // At 20 health or less the elapsed time wraps modulo 500, so the blink repeats instead of
        // ending after 500 ms.
        if (elapsed > 500 && ((side == this.playerIndex && this.units[this.playerIndex].hitCount <= 20) || (side == this.partnerIndex && this.units[this.partnerIndex].hitCount <= 20))) {
            elapsed = Math.abs(elapsed) % 500;
        }
        if (elapsed < 500) {
            // Within the 500 ms window the colors switch every 100 ms. For example, elapsed 150
            // draws the highlight color and elapsed 250 the normal one.
            fillColor = elapsed % 200 > 100 ? 16777215 : 6749952;
            shadeColor = elapsed % 200 > 100 ? 16777215 : 4897280;
        }
        // The empty track is drawn at full width first, and the fill then overdraws it from the
        // left.
        graphics.setColor(16737792);
        graphics.fillRect(x, y, 42, 1);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 1, 42, 1);
        graphics.setColor(16737792);
        graphics.fillRect(x, y + 2, 42, 1);
        graphics.setColor(12208640);
        graphics.fillRect(x, y + 3, 42, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, iFillW, 1);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 1, iFillW, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y + 2, iFillW, 1);
        graphics.setColor(shadeColor);
        graphics.fillRect(x, y + 3, iFillW, 1);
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
        // Opens the clip to the whole screen, because the HUD bars lie outside the play field
        // clip.
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // 127 means everything is dirty, so the top and bottom bar backgrounds are repainted
        // before the panels.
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
            graphics.fillRect(0, 20, GameScreen2.screenWidth, 1);
        }
        // Bit 1 is the player panel on the left edge.
        if ((this.dirtyFlags & 1) != 0) {
            screen.drawAnimation(17266, (this.state == 1 || (this.state == 4 && this.activeIndex == this.playerIndex)) ? 1 : 0, 0, 0);
            screen.drawFontText(225, 38, 4, 17);
            TroopUnit troop;
            if ((troop = (TroopUnit)this.units[this.playerIndex]).action == 11) {
                screen.drawAnimation(17078, 0, 6, 14);
            } else if (troop.action == 2) {
                screen.drawAnimation(17090, 0, 6, 14);
            } else if (troop.action == 4) {
                screen.drawAnimation(17102, 0, 6, 14);
            }
            if (troop.onRoad) {
                screen.drawAnimation(17114, 0, 6, 6);
            } else {
                screen.drawAnimation(17126, 0, 6, 6);
            }
            drawGauge(graphics, 17, 14, troop.hitCount, this.playerIndex);
        }
        // Bit 2 is the partner panel, mirrored against the right edge.
        if ((this.dirtyFlags & 2) != 0) {
            screen.drawAnimation(17288, (this.state == 4 && this.activeIndex == this.partnerIndex) ? 1 : 0, GameScreen2.screenWidth, 0);
            screen.drawFontText(226, GameScreen2.screenWidth - 38, 4, 17);
            TroopUnit troop;
            if ((troop = (TroopUnit)this.units[this.partnerIndex]).action == 11) {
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
        // Bit 64 repaints the label strip; the label shows only while frame is positive.
        if ((this.dirtyFlags & 64) != 0) {
            graphics.setColor(1122819);
            graphics.fillRect(0, (GameScreen2.screenHeight - 26) + 2, GameScreen2.screenWidth, 10);
            if (this.frame > 0) {
                screen.drawString(this.currentLabel, GameScreen2.screenWidth >> 1, (GameScreen2.screenHeight - 26) + 1, 17);
            }
        }
        // Bit 8 is the centered title.
        if ((this.dirtyFlags & 8) != 0) {
            int titleOffset = 0;
            // The title uses frame 1, except when finished and the player isn't docked. Then it
            // alternates with frame 0 every 500 ms of phase.
            if (this.phase % 1000 <= 500 || !this.finished || ((TroopUnit)this.units[this.playerIndex]).docked) {
                screen.drawAnimation(16920, 1, GameScreen2.screenWidth >> 1, 0);
            } else {
                screen.drawAnimation(16920, 0, GameScreen2.screenWidth >> 1, 0);
            }
            screen.drawFontText(227, GameScreen2.screenWidth >> 1, 3, 17);
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        }
        drawBottomBar(graphics, screen);
        // Clearing the flags means each panel is drawn again only after its bit is set anew.
        this.dirtyFlags = (byte)0;
    }

    /**
     * Draws the bottom bar with its left and right labels.
     */
    public final void drawBottomBar(Graphics graphics, GameScreen2 screen) {
        // Only the bottom 12 pixels are touched.
        graphics.setClip(0, GameScreen2.screenHeight - 12, GameScreen2.screenWidth, 12);
        graphics.setColor(-16777216);
        graphics.fillRect(0, GameScreen2.screenHeight - 12, GameScreen2.screenWidth, 12);
        if (super.resources.getString(GameScreen2.pointerX) != "  ") {
            screen.drawAnimation(17208, 0, 0, GameScreen2.screenHeight);
            screen.drawAnimation(17208, 0, 34, GameScreen2.screenHeight);
        }
        if (super.resources.getString(GameScreen2.pointerY) != "  ") {
            screen.drawAnimation(17226, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            screen.drawAnimation(17226, 0, GameScreen2.screenWidth - 34, GameScreen2.screenHeight);
        }
        screen.drawString(super.resources.getString(GameScreen2.pointerX), 37, GameScreen2.screenHeight - 2 + 1, 33);
        // Anchor 33 is BOTTOM | HCENTER, so this label is centered 37 pixels from the right edge,
        // mirroring the left label at x 37.
        screen.drawString(super.resources.getString(GameScreen2.pointerY), (GameScreen2.screenWidth - 20) - 17, GameScreen2.screenHeight - 2 + 1, 33);
    }

    /**
     * Builds the mini-map image at four pixels per map tile, with a 16-pixel
     * grid.
     */
    public final void buildMapImage() {
        // Map size in tiles. The image is four times larger, so a 40x30 map gives 160x120 pixels.
        // Each 16-pixel grid cell spans four tiles.
        int mcW = GameScreen2.mapInfo[3];
        int mcH = GameScreen2.mapInfo[4];
        int scW = mcW << 2;
        int scH = mcH << 2;
        background = Image.createImage(scW, scH);
        Graphics g = background.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, scW, scH);
        g.setColor(1783110);
        for (int i = 0; i < (mcW << 2); i += 16) g.drawLine(i, 0, i, mcH << 2);
        for (int i = 0; i < (mcH << 2); i += 16) g.drawLine(0, i, mcW << 2, i);
        // Fill every tile whose value is neither 1 nor 4
        for (int tx = 0; tx < mcW; ++tx) {
            for (int ty = 0; ty < mcH; ++ty) {
                // collisionMap must hold at least mcW * mcH bytes.
                byte fl = collisionMap[tx + ty * mcW];
                if (fl != 1 && fl != 4) {
                    g.setColor(1783110);
                    g.fillRect(tx << 2, ty << 2, 4, 4);
                }
            }
        }
        g.setColor(5217489);
        // Viewport size used by drawMinimap. 160x137 fits inside the 161x138 panel frame, one
        // pixel in from its top-left border.
        mmCursorX = 160;
        mmCursorY = 137;
    }

    /**
     * Draws the mini-map panel with unit markers. With {@code forceOverride}
     * the screen is cleared and the title and legend are drawn first.
     */
    private void drawMinimap(Graphics graphics, GameScreen2 screen, boolean forceOverride) {
        // Places the panel 81 pixels left of center; a 176-pixel screen gives x 7.
        int mmPanelX = (GameScreen2.screenWidth >> 1) - 81;
        int mmPanelY = 0;
        int mmInnerX = mmPanelX + 10;
        int mmDrawX = 0;
        int mmDrawY = 0;
        int mmDrawW = 0;
        int mmDrawH = 0;
        int mmSX = 0;
        int mmSY = 0;
        int mmSW = mmPanelX;
        int mmTX = 0;
        int markerColor = -8631794;

        int mmWorldW = mmCursorX; // minimap viewport width

        int mmWorldH = mmCursorY; // minimap viewport height

        if (forceOverride) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            screen.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);
            screen.drawFontText(228, 62, 7, 20);
            screen.drawAnimation(33746, 0, mmInnerX, 163);
            screen.drawFontText(225, mmInnerX + 7, 157, 20);
            screen.drawAnimation(33710, 0, mmInnerX, 173);
            screen.drawFontText(226, mmInnerX + 7, 167, 20);
            screen.drawAnimation(33722, 0, mmInnerX + 70, 163);
            screen.drawFontText(229, mmInnerX + 77, 157, 20);
            graphics.setColor(markerColor);
            graphics.fillRect(mmInnerX + 67, 171, 5, 5);
            screen.drawFontText(231, mmInnerX + 77, 167, 20);
            screen.drawAnimation(33734, 0, mmInnerX + 70, 183);
            screen.drawFontText(230, mmInnerX + 77, 177, 20);
        }
        graphics.setColor(2836755);
        graphics.drawRect(mmPanelX, mmPanelY + 17, 161, 138);
        graphics.drawRect(mmPanelX, mmPanelY + 155, 161, 36);

        // Clip to map viewport
        graphics.setClip(mmSW + 1, mmPanelY + 18, mmWorldW, mmWorldH);
        // mcX and mcY scroll the mini-map in fixed point. Anchor 20 is TOP | LEFT.
        graphics.drawImage(background, mmSW - (this.mcX >> 8), (mmPanelY + 17) - (this.mcY >> 8), 20);

        // ── Draw unit icons ──────────────────────────────────────────────────
        int iconX = 0;
        int iconY = 0;
        for (int idx = 0; idx < this.units.length; idx++) {
            if (this.units[idx] != null) {
                if ((this.units[idx].state == 11 && this.units[idx].action != 10 && this.inventory[this.stage * 9 + 2] == 0)
                        || this.units[idx].state == 27 || this.units[idx].state == 26 || this.units[idx].state == 66
                        || this.units[idx].state == 28 || this.units[idx].state == 25 || this.units[idx].state == 57
                        || (this.units[idx].state == 46 && this.units[idx].action == 4)) {
                    // Shifting right by 10 turns a fixed-point position into mini-map pixels, a
                    // quarter of field pixels. For example, posX 25600 is field x 100 and mini-map
                    // x 25.
                    int markX = (this.units[idx].posX >> 10) + mmSW - (this.mcX >> 8);
                    int markY = ((this.units[idx].posY >> 10) + 17) - 2 - (this.mcY >> 8);
                    screen.drawAnimation(33734, 0, markX, markY);
                } else {
                    // These units are marked only when the player or the partner has a clear path
                    // to them.
                    if ((this.units[idx].state == 3 || this.units[idx].state == 4 || this.units[idx].state == 5 || this.units[idx].state == 6
                            || this.units[idx].state == 24 || this.units[idx].state == 29)
                            && this.units[idx].action != 10 && this.units[idx].action != 9
                            && (hasClearPathBetween(this.units[idx], this.units[this.playerIndex])
                            || hasClearPathBetween(this.units[idx], this.units[this.partnerIndex]))) {
                        screen.drawAnimation(33722, 0,
                                (this.units[idx].posX >> 10) + mmSW - (this.mcX >> 8),
                                ((this.units[idx].posY >> 10) + 17) - (this.mcY >> 8));
                    }
                    int marker = 0;
                }
            }
            // Checked apart from the branch above, so a unit in state 28 gets both an icon and a
            // rectangle.
            if (this.units[idx] != null
                    && (this.units[idx].state == 8 || this.units[idx].state == 28
                    || this.units[idx].state == 9 || this.units[idx].state == 58) && this.units[idx].action != 10) {
                graphics.setColor(markerColor);
                graphics.fillRect(((this.units[idx].posX >> 10) + mmSW - 3) - (this.mcX >> 8),
                        ((this.units[idx].posY >> 10) + 17 - 3) - (this.mcY >> 8), 7, 4);
            }
        }
        // Drawn after the loop so the player and partner icons lie on top of every other marker.
        screen.drawAnimation(33746, 0,
                (this.units[this.playerIndex].posX >> 10) + mmSW - (this.mcX >> 8),
                ((this.units[this.playerIndex].posY >> 10) + 17) - (this.mcY >> 8));
        screen.drawAnimation(33710, 0,
                (this.units[this.partnerIndex].posX >> 10) + mmSW - (this.mcX >> 8),
                ((this.units[this.partnerIndex].posY >> 10) + 17) - (this.mcY >> 8));

        screen.drawFontText(232, (mmPanelX + mmWorldW) - 6, mmPanelY + 10 + 17, 17);
        graphics.setColor(16777215);
        graphics.drawLine(mmPanelX + mmWorldW - 8, mmPanelY + 3 + 17, mmPanelX + mmWorldW - 8, mmPanelY + 7 + 17);
        graphics.drawLine(mmPanelX + mmWorldW - 8, mmPanelY + 3 + 17, mmPanelX + mmWorldW - 5, mmPanelY + 6 + 17);
        graphics.drawLine(mmPanelX + mmWorldW - 8, mmPanelY + 35, mmPanelX + mmWorldW - 8, mmPanelY + 38);
    }
}
