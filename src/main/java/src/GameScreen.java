import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Represents the main screen of the game
public final class GameScreen extends GameWorld {
  public Random random = new Random();  // Random number generator
  // Height of the play area between the top and bottom bars
  public static final int viewHeight = GameScreen2.screenHeight - 22 - 26;
  // Scroll offset and scroll limit of the text panel
  private int cursorX;
  private int cursorY;
  private boolean paused;
  // Units array
  public Unit[] units;
  /**
   * Scratch space for the draw order in drawSprites. It needs room for up to 100 indices.
   */
  public int[] costTable2;
  public int playerIndex = 0;
  public int partnerIndex = 1;
  public int targetIndex = -1;
  private int state;
  private int actionTimer2;
  // Scrolling
  public int cameraX2;
  public int cameraY2;
  public int health;
  public int count;
  public int combo;
  public int phase;
  private int cursorX2;
  private int cursorY2;
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  public boolean needsRedraw;
  public int posX;
  public int posY;
  public int animFrame2 = 0;
  public boolean aiming;
  public int[] stageConfig = {1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10};
  public int activeIndex;

  private long elapsedTime = 0;
  // Sprites and images
  private Sprite animator;
  private Image background;
  public int bossHits;
  public int bossPhase2;
  public int bonus;
  public int bossTargetX;
  public int bossTargetY;
  public int bossTimer2;
  public int actionCount;
  public int rating;
  public int cooldown;
    public byte dirtyFlags = 127;
    public int mode;
    public int lapCount;
    public int stage;
    public int[] inventory = new int[0];
    public int cursor;

  /**
   * Draws one frame for the current state. When param3 is true, the states that support it draw
   * the map and the scene first, and the bottom bar is drawn after the state's own drawing. The
   * pause bubble is always drawn last, so it sits on top of everything.
   */
  public final void load(GameScreen2 param2, boolean param3) {
    Graphics graphics = param2.graphics;

    if (state == 5) {
        drawUnitPanel(graphics, param2);
    } else if (state == 21) {
        int menuX = (GameScreen2.screenWidth >> 1) - 81;
        int menuY = 30;
        int menuW = 162;
        int cutSize = 6;

        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        param2.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);

        graphics.setColor(0x2B4913);
        graphics.drawLine(menuX, menuY, menuX + menuW - cutSize, menuY);
        graphics.drawLine(menuX + menuW - cutSize, menuY, menuX + menuW, menuY + cutSize);
        graphics.drawLine(menuX + menuW, menuY + cutSize, menuX + menuW, 41);

        graphics.drawLine(menuX, 41, menuX, menuY);
        graphics.drawLine(menuX, 41, menuX, 187);
        graphics.drawLine(menuX, 187, menuX + cutSize, 193);
        graphics.drawLine(menuX + cutSize, 193, menuX + menuW, 193);
        graphics.drawLine(menuX + menuW, 193, menuX + menuW, 41);

        param2.drawFontText(46, 62, 7, 20);
        param2.drawTextIdWrapped(47, menuW - 6, menuX + 3 + 2, 21+26, 20);
        drawBottomBar(graphics, param2);
    } else if (state == 6) {
        drawStatusPanel(graphics, param2);
    } else if (state == 13) {
        drawTurnBanner(graphics, param2, param3);
    } else if (state == 19) {
        if (param3) {
            // Draw the battle scene
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // Scroll the tile map with the camera
            int scrollTX = -(this.cameraX2 >> 8);
            int scrollTY = 22 - (this.cameraY2 >> 8);

            param2.drawTileMap(0, scrollTX, scrollTY); 

            if (aiming) {
                // Cover the play area with the blank tile image
                int unitBoxW = 0;
                int unitBoxH = 0;
                // Using <= adds one extra column and row to cover partial tiles. Example: width
                // 176 gives 176/32 = 5, so 6 columns span 192 px. A view height of 160 gives 6
                // rows.
                for (int ax = 0; ax <= GameScreen2.screenWidth/32; ax++) {
                    for (int ay = 0; ay <= viewHeight/32; ay++) {
                        graphics.drawImage(GameScreen2.blankImage, ax * 32, 22 + ay * 32, 20);
                    }
                }
            } else {
                drawSprites(graphics, param2);
            }
            // Draw UI on top of the scene
            drawScene(graphics, param2);
        }
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Draw start prompt
        int bubbleW = 100;
        int bubbleH = 27;
        int bubbleX = (GameScreen2.screenWidth - bubbleW) >> 1;
        int bubbleY = (GameScreen2.screenHeight >> 1) - (bubbleH >> 1);
        drawPanel(param2, bubbleX, bubbleY, bubbleW, bubbleH, GameScreen2.getTextString(43));
    } else if (state == 22) {
        drawMapWithNotice(graphics, param2);
    } else if (state == 7) {
        // Result panel layout
        int panelX = (GameScreen2.screenWidth >> 1) - 81;
        int panelY = 18 + 8;
        int panelWidth = 162;
        int cutCornerX = 6;
        // Example: width 176 gives panelX = 88 - 81 = 7 and rightX = 176 - 14 = 162. Values are
        // then right aligned at x = 152.
        int rightX = GameScreen2.screenWidth - panelX * 2;

        // Draw background
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        param2.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);

        // Draw border
        graphics.setColor(0x2B4913);
        graphics.drawLine(panelX, panelY, panelX + panelWidth - cutCornerX, panelY);
        graphics.drawLine(panelX + panelWidth - cutCornerX, panelY, panelX + panelWidth, panelY + cutCornerX);
        graphics.drawLine(panelX + panelWidth, panelY + cutCornerX, panelX + panelWidth, 190);
        graphics.drawLine(panelX + panelWidth, 37, panelX, 37);
        graphics.drawLine(panelX, panelY, panelX, 184);
        graphics.drawLine(panelX, 184, panelX + cutCornerX, 190);
        graphics.drawLine(panelX + cutCornerX, 190, panelX + panelWidth, 190);

        param2.drawFontText(54, 48, 7, 20);

        // Draw stats
        int labelX = panelX + 10;

        param2.drawFontText(57, 62, 26, 20);
        
        param2.drawFontText(58, labelX, 55, 20);
        String t = "";
        t += stage;
        t += "/";
        t += lapCount;
        // Anchor 24 is TOP|RIGHT, so the number ends at this x. Anchor 20 is TOP|LEFT, and anchor
        // 17 is TOP|HCENTER.
        param2.drawString(t, rightX - 10, 55, 24);

        param2.drawFontText(59, labelX, 67, 20);
        t = String.valueOf(bossHits);
        param2.drawString(t, rightX - 10, 67, 24);

        param2.drawFontText(60, labelX, 79, 20);
        t = String.valueOf(bossPhase2);
        param2.drawString(t, rightX - 10, 79, 24);

        param2.drawFontText(61, labelX, 91, 20);
        t = String.valueOf(bonus);
        param2.drawString(t, rightX - 10, 91, 24);

        param2.drawFontText(62, labelX, 103, 20);
        t = String.valueOf(actionCount);
        param2.drawString(t, rightX - 10, 103, 24);

        param2.drawFontText(63, labelX, 115, 20);
        t = String.valueOf(bossTargetX);
        param2.drawString(t, rightX - 10, 115, 24);

        param2.drawFontText(64, labelX, 127, 20);
        t = String.valueOf(bossTargetY);
        param2.drawString(t, rightX - 10, 127, 24);

        param2.drawFontText(65, labelX, 139, 20);
        t = String.valueOf(bossTimer2);
        param2.drawString(t, rightX - 10, 139, 24);

        param2.drawFontText(66, labelX, 151, 20);
        t = formatTime(cooldown);
        param2.drawString(t, rightX - 10, 151, 24);
        // Thresholds go down in steps of 10. Below 50, text 71 is still chosen when stage has
        // reached lapCount.
        if (rating >= 90) {
          param2.drawFontText(67, rightX - 10, 163, 24);
        } else if (rating >= 80) {
          param2.drawFontText(68, rightX - 10, 163, 24);
        } else if (rating >= 70) {
          param2.drawFontText(69, rightX - 10, 163, 24);
        } else if (rating >= 60) {
          param2.drawFontText(70, rightX - 10, 163, 24);
        } else if (rating >= 50 || stage >= lapCount) {
          param2.drawFontText(71, rightX - 10, 163, 24);
        } else {
          param2.drawFontText(72, rightX - 10, 163, 24);
        }
        param2.drawFontText(73, labelX, 175, 20);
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
          param2.drawAnimation(17244, type, 67 + i * 18, 175);
        }
        drawBottomBar(graphics, param2);
    } else if (state == 11) {
        // Draw the caption with the stage number
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        param2.drawString(
            new StringBuffer().append((Object) super.resources.getText(58)).append(" ").append(stage).toString(),
            GameScreen2.screenWidth >> 1,
            GameScreen2.screenHeight >> 1,
            17);
    } else if (state == 12) {
        // Each stage has 9 ints in inventory, starting at (stage-1)*9. So stage must be at least
        // 1, and inventory must hold stage*9 entries; otherwise this throws. A negative value in
        // slot 2 skips the whole counter box.
        if (inventory[(stage-1)*9 + 2] >= 0) {
          // Counts of 10 or more get a 60 px box instead of a 44 px one to fit the second digit.
          if (inventory[(stage-1)*9 + 3] >= 10) {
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
          if (inventory[(stage-1)*9 + 2] == 0) {
            param2.drawAnimation(17014, 2, 7+4, 28+3);
          } else if (inventory[(stage-1)*9 + 2] == 1 || inventory[(stage-1)*9 + 2] == 3) {
            param2.drawAnimation(17014, 3, 7+4, 28+3);
          } else if (inventory[(stage-1)*9 + 2] == 4) {
            param2.drawAnimation(17014, 4, 7+4, 28+3);
          }
          param2.drawString(
              "" + inventory[(stage-1)*9 + 3] + "/"
              + inventory[(stage-1)*9 + 3], 20, 24+3, 20);        
        }
        // Draw start prompt
        int bubbleW = 160;
        int bubbleH = 27;
        int bubbleX = (GameScreen2.screenWidth - bubbleW) >> 1;
        int bubbleY = (GameScreen2.screenHeight >> 1) - (bubbleH >> 1);
        drawPanel(param2, bubbleX, bubbleY, bubbleW, bubbleH, GameScreen2.getTextString(55));
        // dirtyFlags is a bit set. The value 127 marks all seven low bits.
        if (dirtyFlags > 0) {
            drawScene(graphics, param2);
        }
    } else if (state == 8) {
        drawMapWithDialog(graphics, param2, param3);
    } else if (state == 20) {
        drawTitleScreen(graphics, param2, param3);
    } else if (state == 2) {
        drawMissionPanel(graphics, param2, param3);
    } else if (state == 24) {
        if (param3) {
            // Draw the battle scene
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // Scroll the tile map with the camera
            int scrollTX = -(this.cameraX2 >> 8);
            int scrollTY = 22 - (this.cameraY2 >> 8);

            param2.drawTileMap(0, scrollTX, scrollTY); 
            if (aiming) {
                // Cover the play area with the blank tile image
                int unitBoxW = 0;
                int unitBoxH = 0;
                for (int ax = 0; ax <= GameScreen2.screenWidth/32; ax++) {
                    for (int ay = 0; ay <= viewHeight/32; ay++) {
                        graphics.drawImage(GameScreen2.blankImage, ax * 32, 22 + ay * 32, 20);
                    }
                }
            } else {
                drawSprites(graphics, param2);
            }
            // Draw UI on top of the scene
            drawScene(graphics, param2);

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
        // Each step draws a 1 px column one pixel shorter than the last, which fills the slanted
        // top-right corner.
        for (int y1 = 0; y1 < cut; y1++) {
            graphics.fillRect(panelX + panelW - (cut - y1), panelY + 1 + y1, 1, 15 - y1);
        }
        graphics.setColor(0x112203);
        // This does the same for the bottom-left cut corner, with the column height growing by one
        // per step.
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

        param2.drawFontText(14, GameScreen2.screenWidth >> 1, panelY + 4, 17);

        // Scroll arrows
        if (cursorX > 0) {
            param2.drawAnimation(16978, 0, GameScreen2.screenWidth >> 1, 47);
        }
        if (cursorX < cursorY) {
            param2.drawAnimation(16942, 0, GameScreen2.screenWidth >> 1, 43+panelH-12);
        }
        // The clip keeps the scrolled text from drawing over the title strip and the panel's
        // bottom edge.
        graphics.setClip(panelX, 53, panelW, panelH - 22);

        param2.drawTextIdWrapped(18, panelW - 6,
            GameScreen2.screenWidth >> 1,
            52+1 - (cursorX),
            17);
    // Battle view
    } else if (state == 3) {
        drawBattleView(graphics, param2, param3);
    }else if (state == 18) {
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    // Draw background
        int scrollTX = -(this.cameraX2 >> 8);
        int scrollTY = 22 - (this.cameraY2 >> 8);

        param2.drawTileMap(0, scrollTX, scrollTY); 

        if (activeIndex == playerIndex) {
            // (actionTimer2 >> 8) % 2 switches between frames 0 and 1 each time actionTimer2
            // passes a multiple of 256. The animation used depends on whether the active unit is
            // the player.
            param2.drawAnimation(16850, (actionTimer2 >> 8)%2, (units[activeIndex].posX >> 8) - (this.cameraX2 >> 8), 22 + (units[activeIndex].posY >> 8) - (this.cameraY2 >> 8));
        } else {
            param2.drawAnimation(16780, (actionTimer2 >> 8)%2, (units[activeIndex].posX >> 8) - (this.cameraX2 >> 8), 22 + (units[activeIndex].posY >> 8) - (this.cameraY2 >> 8));
        }
        drawSprites(graphics, param2);
        animator.draw((cursorX2 >> 8) - (this.cameraX2 >> 8), 22 + (cursorY2 >> 8) - (this.cameraY2 >> 8), param2);

        // Remember the area covered by the animation frame
        clipX = (cursorX2 >> 8) - (this.cameraX2 >> 8) + animator.left;
        clipY = (cursorY2 >> 8) - (this.cameraY2 >> 8) + animator.top;
        clipW = animator.right - animator.left;
        clipH = animator.bottom - animator.top;
        
        // Mark everything for redraw
        dirtyFlags = 127;
        // Draw UI on top
        drawScene(graphics, param2);
        // y = screenHeight - 25 puts this text inside the 26 px bottom bar.
        param2.drawFontText(44, GameScreen2.screenWidth >> 1, GameScreen2.screenHeight - 26 + 1, 17);
    }else if (state == 4) {
        // Bits 0 and 1 are forced on, so those UI parts are redrawn every frame in this state.
        dirtyFlags |= 3;
        drawScene(graphics, param2);
        drawMinimap(graphics, param2, param3);
        drawBottomBar(graphics, param2);
    } else if (state == 9 || state == 14 || state == 15 || state == 23) {
        drawEventView(graphics, param2, param3);
    } else if (state == 16) {
        drawPauseMenu(graphics, param2, param3);
    } else if (state == 17) {
        if (param3) {
            // Draw the battle scene
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // Scroll the tile map with the camera
            int scrollTX = -(this.cameraX2 >> 8);
            int scrollTY = 22 - (this.cameraY2 >> 8);

            param2.drawTileMap(0, scrollTX, scrollTY); 

            if (!aiming) {
                drawSprites(graphics, param2);
            }
            // Draw UI on top of the scene
            drawScene(graphics, param2);
        }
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

        param2.drawFontText(45, GameScreen2.screenWidth >> 1, panelY + 4, 17);

        param2.drawTextIdWrapped(cursor, 125, panelX + 4, panelY + 18, 20);
    } else if (state == 1) {
        drawOverlay(graphics, param2, param3);
    }
    if (param3) {
        drawBottomBar(graphics, param2);
    }
    // Draw the notice bubble when paused
    if (paused) {
      int bubbleW = 100;
      int bubbleH = 27;
      int bubbleX = (GameScreen2.screenWidth - bubbleW) >> 1;
      int bubbleY = (GameScreen2.screenHeight >> 1) - (bubbleH >> 1);
      drawPanel(param2, bubbleX, bubbleY, bubbleW, bubbleH, GameScreen2.getTextString(56));
    }
  }

  /** Draws the black letterbox bars that close in over the play area. */
  private void drawLetterbox(Graphics param2) {
    // animFrame2 is 8.8 fixed point, and >> 9 halves the pixel value. Example: 0x2800 gives 20 px
    // bars. At 0, no bars are drawn.
    if (animFrame2 > 0) {
      int safeZoneY = 0;
      // In these states the top bar starts 60 px lower, which keeps the upper part of the view
      // uncovered.
      if (state == 9 || state == 14 || state == 15 || state == 22) {
          safeZoneY = 60;
      }
      int calc = animFrame2 >> 9;
      // The clip limits the bars to the play area, so the top and bottom bars stay visible.
      param2.setClip( 0, 22, GameScreen2.screenWidth, viewHeight);
      param2.setColor(0xFF000000);
      param2.fillRect(0, 22+safeZoneY, GameScreen2.screenWidth, calc);
      param2.fillRect(0, 22+viewHeight-calc, GameScreen2.screenWidth, calc);
    }
  }

  /**
   * Draws the active, visible units in depth order (Painter's Algorithm).
   */
  private void drawSprites(Graphics param2, GameScreen2 param3) {
      int count = 0;
      // Collect visible units; unit 0 is always drawn
      costTable2[0] = 0;
      count++;
      // Unit 0 is added no matter its state or visibility. Units 1 to 99 are added only when their
      // state is non-zero and they are visible.
      for (int i = 1; i < 100; i++) {
          if (units[i].state != 0 && units[i].visible) {
              costTable2[count++] = i;
          }
      }
      // Sort by layer, then by Y (bubble sort)
      for (int i = count; --i >= 0; ) {
        for (int j = 0; j < i; j++) {
          // The key is layer*16 plus the 8.8 posY, so one layer step equals 1/16 px of Y. Example:
          // layer 1 at posY 0x1000 has key 0x1010, which sorts after layer 0 at posY 0x1008. Equal
          // keys are not swapped, so they keep collection order, and unit 0 also takes part in the
          // sort.
          if ((units[costTable2[j]].layer << 4) + units[costTable2[j]].posY
                  > (units[costTable2[j + 1]].layer << 4) + units[costTable2[j + 1]].posY) {
            int swap = costTable2[j];
            costTable2[j] = costTable2[j+1];
            costTable2[j+1] = swap;
          }
        }
      }
      // Units are drawn from the smallest key to the largest, so later units paint over earlier
      // ones.
      for (int i = 0; i < count; i++) {
          int idx = costTable2[i];
          units[idx].render(param2, param3);
      }
  }

  /**
   * Redraws the tile map behind each active unit, clipped to the unit's
   * screen box (with a 2 pixel margin) inside the current clip.
   */
  private void clipToSprites(GameScreen2 param3) {
      Graphics g = param3.graphics;
      int originalX = g.getClipX();
      int originalY = g.getClipY();
      int originalW = g.getClipWidth();
      int originalH = g.getClipHeight();
      
      // Only state is checked here, so units that are not visible still get their box repainted.
      for (int i = 0; i < 100; i++) {
          if (units[i].state == 0) continue;
          
          // The 2 px margin on each side also covers pixels left just outside the unit's recorded
          // box.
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
          // Uses the same camera offset as the full map draw, so the patched tiles line up with
          // it.
          param3.drawTileMap(0, -(this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
      }
  }
  /** Draw the unit panel */
  private void drawUnitPanel(Graphics param2, GameScreen2 param3) {
    int textId = 0;
    int bodyId = 0;
    int panelX = (GameScreen2.screenWidth >> 1) - 81;
    int panelY = 30;
    int panelWidth = 162;
    int cutCornerX = 6;

    // Draw background
    param2.setColor(0xFF000000);
    param2.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    param3.drawAnimation(17172, 0, (GameScreen2.screenWidth >> 1) - 7, 2);
    param2.setColor(0x2B4913);
    param2.drawLine(panelX, panelY, panelX + panelWidth - cutCornerX, panelY);
    param2.drawLine(panelX + panelWidth - cutCornerX, panelY, panelX + panelWidth, panelY + 6);
    param2.drawLine(panelX + panelWidth, panelY + 6, panelX + panelWidth, panelY + 11);
    param2.drawLine(panelX + panelWidth, panelY + 11, panelX, panelY + 11);
    param2.drawLine(panelX, panelY + 11, panelX, panelY);
    param2.drawLine(panelX, panelY + 11, panelX, 187);
    param2.drawLine(panelX, 187, panelX + 6, 193);
    param2.drawLine(panelX + 6, 193, panelX + panelWidth, 193);
    param2.drawLine(panelX + panelWidth, 193, panelX + panelWidth, panelY + 11);
    // Title and body text ids for the current mode
    if (mode == 0) {
      textId = 74;
      bodyId = 75;
    } else if (mode == 1) {
      textId = 87;
      bodyId = 88;
    } else if (mode == 2) {
      textId = 152;
      bodyId = 153;
    } else if (mode == 3) {
      textId = 100;
      bodyId = 101;
    } else if (mode == 4) {
      textId = 112;
      bodyId = 113;
    } else if (mode == 5) {
      textId = 125;
      bodyId = 126;
    } else if (mode == 6) {
      textId = 155;
      bodyId = 156;
    } else if (mode == 7) {
      textId = 135;
      bodyId = 136;
    }
    param3.drawFontText(textId, GameScreen2.screenWidth >> 1, panelY + 1, 17);
    param3.drawFontText(48, 36+7, 7, 20);
    param3.drawTextIdWrapped(bodyId, panelWidth, panelX + 3, panelY + 15, 20);

    drawBottomBar(param2, param3);
  }
  
}
