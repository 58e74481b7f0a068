import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameWorld {
   public Random random = new Random();
   public static final int viewHeight = GameScreen2.screenHeight - 22 - 26;
   private boolean paused;
   public Actor[] units;
   public int playerIndex = 0;
   public int partnerIndex = 1;
   public int targetIndex = -1;
   private int state;
   private int actionTimer2;
   private int cooldown2;
   public int cameraX2;
   public int cameraY2;
   public int previewX;
   public int previewY;
   public int horizontalStep;
   public int verticalStep;
   public int frameWidth;
   public int frameHeight;
   public int mapWidth;
   public int mapHeight;
   public int cameraX;
   public int cameraY;
   public int cameraWidth;
   public int cameraHeight;
   private int fireCooldown;
   private int offsetX;
   private int cursorX2;
   private int cursorY2;
   public boolean needsRedraw;
   public boolean finished;
   public int cooldown;
   public int counter;
   public int animFrame2 = 0;
   public int cutsceneTime = 0;
   public int alertTimer;
   public boolean aiming;
   private int menuCursor;
   private int optionsCursor;
   public int[] levelParams = new int[]{1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10};
   private long elapsedTime = 0L;
   private Sprite boss;
   private int frame;
   private Sprite[] effectSprites;
   private int[] spriteVelocity;
   private int pixelsLeft;
   private int spriteCount;
   private int levelId;
   private int bonusLevelId;
   private int currentStage;
   private int offsetY;
   private int hitWidth;
   private int nextState;
   private int animFrame;
   private int animDelay;
   private int cameraOffsetX;
   private int cameraTargetX;
   private int cameraTargetY;
   private boolean messageShown = false;
   private int[] stageData;
   private int[] spriteData;
   public int playTime;
   public byte dirtyFlags = 127;
   public byte[] collisionMap;
   public int lapCount;
   public int stage;
   public int bombsUsed;
   public boolean lapDone;
   public boolean hasTopBlock;
   public boolean autoPlay;
   public boolean downHeld;
   public int crashTimer;
   public int delay2;
   public int leftTargetX;
   public int pendingX2;
   public int pendingY2;
   public int[] inventory = new int[0];
   public int[] bounceTable;
   public int boostTimer;

   // Draws the options window, optionally redrawing the game view behind it first.
   private void drawOptionsMenu(Graphics graphics, GameScreen2 caller, boolean redrawView) {
      if (redrawView) {
         graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         caller.drawMapLayer(0, -(this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
         if (this.aiming) {
            // Using <= draws one extra row and column, so a partial last tile still fills the
            // edge. While aiming, the background covers the view in place of the sprites.
            for (int col = 0; col <= GameScreen2.screenWidth / 32; ++col) {
               for (int row = 0; row <= viewHeight / 32; ++row) {
                  graphics.drawImage(GameScreen2.background, col * 32, 22 + row * 32, 20);
               }
            }
         } else {
            this.drawSprites(graphics, caller);
         }

         this.drawOverlay(graphics, caller);
      }

      // The panel is 120 px wide and centred on screen. Its 6 px cut corners are made of 1 px
      // columns of shrinking height. Anchor 17 centres text horizontally at its top.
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
      caller.drawText(13, GameScreen2.screenWidth >> 1, 62, 17);
      graphics.setColor(1321220);
      // Each entry is 13 px tall, so the highlight moves 13 px per optionsCursor step.
      graphics.fillRect((GameScreen2.screenWidth >> 1) - 60 + 7, 78 + 13 * this.optionsCursor + 1 + 1, 106, 12);
      graphics.setColor(2254346);
      graphics.drawRect((GameScreen2.screenWidth >> 1) - 60 + 6, 78 + 13 * this.optionsCursor + 1, 106, 12);
      if (GameScreen2.soundOn) {
         caller.drawText(25, GameScreen2.screenWidth >> 1, 80, 17);
      } else {
         caller.drawText(26, GameScreen2.screenWidth >> 1, 80, 17);
      }

      if (GameScreen2.vibrateOn) {
         caller.drawText(27, GameScreen2.screenWidth >> 1, 93, 17);
      } else {
         caller.drawText(28, GameScreen2.screenWidth >> 1, 93, 17);
      }

      if (GameScreen2.subtitlesOn) {
         caller.drawText(29, GameScreen2.screenWidth >> 1, 106, 17);
         // Returning here only skips the "off" text.
         return;
      }

      caller.drawText(30, GameScreen2.screenWidth >> 1, 106, 17);
   }

   // Draws the pause menu, optionally redrawing the game view behind it first.
   private void drawPauseMenu(Graphics graphics, GameScreen2 caller, boolean redrawView) {
      if (redrawView) {
         graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         caller.drawMapLayer(0, -(this.cameraX2 >> 8), 22 - (this.cameraY2 >> 8));
         if (this.aiming) {
            for (int col = 0; col <= GameScreen2.screenWidth / 32; ++col) {
               for (int row = 0; row <= viewHeight / 32; ++row) {
                  graphics.drawImage(GameScreen2.background, col * 32, 22 + row * 32, 20);
               }
            }
         } else {
            this.drawSprites(graphics, caller);
         }

         this.drawOverlay(graphics, caller);
      }

      // This uses the same layout as the options panel, but 148 px wide with seven entries.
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
      caller.drawText(22, GameScreen2.screenWidth >> 1, 55, 17);
      graphics.setColor(1321220);
      graphics.fillRect((GameScreen2.screenWidth >> 1) - 74 + 7, 70 + 13 * this.menuCursor + 1 + 1, 134, 12);
      graphics.setColor(2254346);
      graphics.drawRect((GameScreen2.screenWidth >> 1) - 74 + 2, 70 + 13 * this.menuCursor + 1, 144, 12);
      caller.drawText(172, GameScreen2.screenWidth >> 1, 72, 17);
      caller.drawText(176, GameScreen2.screenWidth >> 1, 85, 17);
      if (this.aiming) {
         caller.drawText(177, GameScreen2.screenWidth >> 1, 98, 17);
      } else {
         caller.drawText(178, GameScreen2.screenWidth >> 1, 98, 17);
      }

      // A red cross marks the third entry when the player unit is docked or in action 13.
      if (((TroopUnit) this.units[this.playerIndex]).docked || ((TroopUnit) this.units[this.playerIndex]).action == 13) {
         graphics.setColor(-65536);
         graphics.drawLine((GameScreen2.screenWidth >> 1) - 74 + 12, 102, (GameScreen2.screenWidth >> 1) - 74 + 16, 106);
         graphics.drawLine((GameScreen2.screenWidth >> 1) - 74 + 12, 106, (GameScreen2.screenWidth >> 1) - 74 + 16, 102);
      }

      caller.drawText(13, GameScreen2.screenWidth >> 1, 111, 17);
      caller.drawText(14, GameScreen2.screenWidth >> 1, 124, 17);
      caller.drawText(174, GameScreen2.screenWidth >> 1, 137, 17);
      caller.drawText(175, GameScreen2.screenWidth >> 1, 150, 17);
   }

   // Places the camera midway between the player and partner units, within the camera bounds.
   public final void centerCamera() {
      this.fireCooldown = 0;
      this.offsetX = 0;
      this.cursorX2 = this.units[this.playerIndex].posX;
      this.cursorY2 = this.units[this.playerIndex].posY;
      int minX = this.cursorX2;
      int maxX = this.cursorX2;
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
      // kept between cameraX and cameraWidth.
      this.cameraX2 = (maxX + minX >> 1) - (GameScreen2.screenWidth << 7);
      if (this.cameraX2 < this.cameraX) {
         this.cameraX2 = this.cameraX;
      }

      if (this.cameraX2 > this.cameraWidth) {
         this.cameraX2 = this.cameraWidth;
      }

      int minY = this.cursorY2;
      int maxY = this.cursorY2;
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

      // viewHeight is used here: the height left below the 22 and 26 pixel bands.
      this.cameraY2 = (maxY + minY >> 1) - (viewHeight << 7);
      if (this.cameraY2 < this.cameraY) {
         this.cameraY2 = this.cameraY;
      }

      if (this.cameraY2 > this.cameraHeight) {
         this.cameraY2 = this.cameraHeight;
      }
   }

   // Sets the scroll target midway between the player and partner units and the speed to reach it.
   public final void computeScrollTarget() {
      this.fireCooldown = 0;
      this.offsetX = 0;
      this.cursorX2 = this.units[this.playerIndex].posX;
      this.cursorY2 = this.units[this.playerIndex].posY;
      int minX = this.cursorX2;
      int maxX = this.cursorX2;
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

      this.cameraTargetX = (maxX + minX >> 1) - (GameScreen2.screenWidth << 7);
      if (this.cameraTargetX < this.cameraX) {
         this.cameraTargetX = this.cameraX;
      }

      if (this.cameraTargetX > this.cameraWidth) {
         this.cameraTargetX = this.cameraWidth;
      }

      int minY = this.cursorY2;
      int maxY = this.cursorY2;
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
      if (this.cameraTargetY < this.cameraY) {
         this.cameraTargetY = this.cameraY;
      }

      if (this.cameraTargetY > this.cameraHeight) {
         this.cameraTargetY = this.cameraHeight;
      }

      int dy = this.cameraTargetY - this.cameraY2;
      int dx = this.cameraTargetX - this.cameraX2;
      // cameraOffsetX holds the vertical speed and animDelay the horizontal one, both in 8.8 units
      // per ms, so scrollCamera arrives in about 400 ms. A distance under 400 units gives a speed
      // of 0, and that axis stays put.
      this.cameraOffsetX = dy / 400;
      this.animDelay = dx / 400;
   }

   // Moves the camera towards its scroll target, stopping at the map edges and at the target.
   public final void scrollCamera(int deltaTimeMs) {
      this.cameraX2 += this.animDelay * deltaTimeMs;
      this.cameraY2 += this.cameraOffsetX * deltaTimeMs;
      if (this.cameraX2 < 0) {
         this.cameraX2 = 0;
      }

      if (this.cameraY2 < 0) {
         this.cameraY2 = 0;
      }

      // Subtraction binds tighter than <<, so the limit is (mapWidth - screenWidth) in 8.8.
      // Hitting an edge also stops motion on that axis.
      if (this.cameraX2 > this.mapWidth - GameScreen2.screenWidth << 8) {
         this.cameraX2 = this.mapWidth - GameScreen2.screenWidth << 8;
         this.animDelay = 0;
      }

      if (this.cameraY2 > this.mapHeight - viewHeight << 8) {
         this.cameraY2 = this.mapHeight - viewHeight << 8;
         this.cameraOffsetX = 0;
      }

      // This snaps to the target once a step overshoots it; with a speed of zero nothing is
      // snapped.
      if (this.animDelay > 0 && this.cameraX2 > this.cameraTargetX || this.animDelay < 0 && this.cameraX2 < this.cameraTargetX) {
         this.animDelay = 0;
         this.cameraX2 = this.cameraTargetX;
      }

      if (this.cameraOffsetX > 0 && this.cameraY2 > this.cameraTargetY || this.cameraOffsetX < 0 && this.cameraY2 < this.cameraTargetY) {
         this.cameraOffsetX = 0;
         this.cameraY2 = this.cameraTargetY;
      }
   }

   public final void update(int deltaTimeMs) {
      // While paused, no timer advances.
      if (this.paused) {
         return;
      }

      // This counts down only while positive, so it can end up as much as one frame's delta below
      // zero.
      if (this.cooldown2 > 0)
         this.cooldown2 -= deltaTimeMs;

      this.actionTimer2 += deltaTimeMs;

      this.alertTimer -= deltaTimeMs;
      if (this.alertTimer <= 0)
         this.alertTimer = 0;

      if (this.state == 3) {
         int mapPixelW = GameScreen2.mapInfo[3] << 2;
         int mapPixelH = GameScreen2.mapInfo[4] << 2;
         this.previewX += this.horizontalStep * deltaTimeMs;
         this.previewY += this.verticalStep * deltaTimeMs;
         // This keeps the preview window inside the map, whose size is mapInfo[3] and [4] times 4,
         // less the frame size, in 8.8.
         if (this.previewX < 0)
            this.previewX = 0;

         if (this.previewX > mapPixelW - this.frameWidth << 8)
            this.previewX = mapPixelW - this.frameWidth << 8;

         if (this.previewY < 0)
            this.previewY = 0;

         if (this.previewY > mapPixelH - this.frameHeight << 8)
            this.previewY = mapPixelH - this.frameHeight << 8;
      }

      if (this.state == 14) {
         this.dirtyFlags = 127;
         // This grows by 30 per ms and holds at 20992, which takes about 700 ms. Only then does
         // the second phase start.
         this.animFrame += 30 * deltaTimeMs;
         if (this.animFrame >= 20992) {
            this.animFrame = 20992;
            if (this.animFrame2 == 0)
               this.animFrame2 = 1;
            this.cutsceneTime = 70;
         }

         // animFrame2 advances by cutsceneTime per ms at the end of update. This check predicts
         // that step and switches to state 9 before the value would pass 5120. Started at 1 with
         // speed 70, that takes about 73 ms after animFrame holds.
         if (this.animFrame2 + this.cutsceneTime * deltaTimeMs > 5120) {
            this.animFrame2 = 5120;
            this.cutsceneTime = 0;
            this.changeState(9);
            GameScreen2.vibrate2();
         }

         for (int i = 0; i < this.spriteCount; i++)
            this.effectSprites[i].update(deltaTimeMs);
      }

      if (this.state == 15) {
         // The fade-out waits until animFrame2 has run down to zero. After the last lap it starts
         // at once.
         if (this.animFrame2 <= 0 || this.stage >= this.lapCount)
            this.animFrame -= 30 * deltaTimeMs;
         this.dirtyFlags = 127;
         if (this.animFrame <= 0)
            this.changeState(this.nextState);
      }

      if (this.state == 9) {
         this.scrollCamera(deltaTimeMs);
         this.boss.update(deltaTimeMs);
         for (int i = 0; i < this.spriteCount; i++)
            this.effectSprites[i].update(deltaTimeMs);

         // Each script step is a 10-int row of stageData at offsetY + currentStage. Field 3 is its
         // duration in ms and field 4 an extra wait, so a step ends after field 3 + field 4 ms. A
         // step whose field 4 is below zero only ends once messageShown is set.
         if ((this.stageData[(this.offsetY + this.currentStage) * 10 + 4] > -1 || this.messageShown)
                 && this.actionTimer2 > this.stageData[(this.offsetY + this.currentStage) * 10 + 3]
                 + this.stageData[(this.offsetY + this.currentStage) * 10 + 4]) {
            messageShown = false;

            // hitWidth counts the steps. After the last one, the fade direction depends on whether
            // all laps are done (30 grows animFrame2, -70 shrinks it), and the camera gets a 400
            // ms scroll target for state 15.
            if (this.currentStage + 1 >= this.hitWidth) {
               if (this.stage >= this.lapCount) {
                  cutsceneTime = 30;
               } else {
                  cutsceneTime = -70;
               }
               computeScrollTarget();
               this.changeState(15);
               return;
            }

            this.currentStage++;
            // Step 2 puts both units at the stored start points, skipping any coordinate not above
            // zero. It then sets onRoad from whether their tile is 4 in collisionMap.
            if (this.currentStage == 2 && this.stage < this.lapCount) {
               if (this.delay2 > 0)
                  this.units[this.playerIndex].posX = this.delay2;
               if (this.leftTargetX > 0)
                  this.units[this.playerIndex].posY = this.leftTargetX;
               if (this.pendingX2 > 0)
                  this.units[this.partnerIndex].posX = this.pendingX2;
               if (this.pendingY2 > 0)
                  this.units[this.partnerIndex].posY = this.pendingY2;

               ((TroopUnit) this.units[this.playerIndex]).onRoad =
                       this.collisionMap[this.tileIndex(this.delay2 >> 8, this.leftTargetX >> 8)] == 4;
               ((TroopUnit) this.units[this.partnerIndex]).onRoad =
                       this.collisionMap[this.tileIndex(this.pendingX2 >> 8, this.pendingY2 >> 8)] == 4;
               this.units[this.playerIndex].action = 2;
               this.units[this.partnerIndex].action = 2;
               ((TroopUnit) this.units[this.playerIndex]).onPathStep(this.inventory[this.stage * 9 + 8]);
               ((TroopUnit) this.units[this.partnerIndex]).onPathStep(this.inventory[this.stage * 9 + 8]);
            }

            // A negative step position follows the player unit instead of a fixed map point.
            if (this.stageData[(this.offsetY + this.currentStage) * 10 + 1] < 0) {
               this.cameraTargetX = this.units[this.playerIndex].posX - (GameScreen2.screenWidth << 7);
               this.cameraTargetY = this.units[this.playerIndex].posY - (GameScreen2.screenHeight << 7);
            } else {
               this.cameraTargetX = (this.stageData[(this.offsetY + this.currentStage) * 10 + 1] << 8)
                       - (GameScreen2.screenWidth << 7);
               this.cameraTargetY = (this.stageData[(this.offsetY + this.currentStage) * 10 + 2] << 8)
                       - (GameScreen2.screenHeight << 7);
            }

            // Later steps keep the camera within the play bounds; the first steps only keep it
            // inside the map.
            if (this.currentStage > 1) {
               if (this.cameraTargetX < this.cameraX)
                  this.cameraTargetX = this.cameraX;
               if (this.cameraTargetX > this.cameraWidth)
                  this.cameraTargetX = this.cameraWidth;
               if (this.cameraTargetY < this.cameraY)
                  this.cameraTargetY = this.cameraY;
               if (this.cameraTargetY > this.cameraHeight)
                  this.cameraTargetY = this.cameraHeight;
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

            // A step whose field 3 is zero keeps the previous scroll speeds. Example: 100 px
            // (25600) over 800 ms gives 32 per ms.
            if (this.stageData[(this.offsetY + this.currentStage) * 10 + 3] > 0) {
               int dy = this.cameraTargetY - this.cameraY2;
               int dx = this.cameraTargetX - this.cameraX2;
               this.cameraOffsetX = dy / this.stageData[(this.offsetY + this.currentStage) * 10 + 3];
               this.animDelay = dx / this.stageData[(this.offsetY + this.currentStage) * 10 + 3];
            }

            // Field 7 is how many effect sprites this step starts. pixelsLeft first moves past the
            // previous step's sprites, so spriteData is read as consecutive 8-int rows. After a
            // step with none (spriteCount -1), the offset is not advanced.
            if (this.stageData[(this.offsetY + this.currentStage) * 10 + 7] > 0) {
               if (this.spriteCount > 0)
                  this.pixelsLeft = this.pixelsLeft + this.spriteCount;
               this.spriteCount = this.stageData[(this.offsetY + this.currentStage) * 10 + 7];

               for (int i = 0; i < this.spriteCount; i++) {
                  this.effectSprites[i].place(this.spriteData[8 * (this.pixelsLeft + i)], true, true);
                  // This is the velocity per ms in 8.8: (end - start) << 8 divided by the row's
                  // duration in field 5, which must not be zero. Example: moving from 10 to 110
                  // over 400 ms gives 25600 / 400 = 64.
                  this.spriteVelocity[i << 1] = ((this.spriteData[8 * (this.pixelsLeft + i) + 3] << 8)
                          - (this.spriteData[8 * (this.pixelsLeft + i) + 1] << 8))
                          / this.spriteData[8 * (this.pixelsLeft + i) + 5];
                  this.spriteVelocity[(i << 1) + 1] = ((this.spriteData[8 * (this.pixelsLeft + i) + 4] << 8)
                          - (this.spriteData[8 * (this.pixelsLeft + i) + 2] << 8))
                          / this.spriteData[8 * (this.pixelsLeft + i) + 5];
               }
            } else {
               this.spriteCount = -1;
            }

            // Resetting here makes fields 3 and 4 count from the start of the new step.
            this.actionTimer2 = 0;
            this.boss.place(this.stageData[(this.offsetY + this.currentStage) * 10 + 6], true, true);
            if (this.stageData[(this.offsetY + this.currentStage) * 10 + 4] > -1)
               super.game.setPointer(-1, 10);
            else
               super.game.setPointer(2, 10);
         }
      }

      if (this.state == 4) {
         this.updateCamera(deltaTimeMs);
      }

      if (this.state == 13) {
         // After 2 s the transition shrinks. Once animFrame2 reaches 0, the stage's level (field 0
         // of its inventory row) is loaded.
         if (this.actionTimer2 > 2000) {
            this.cutsceneTime = -70;
         }
         if (this.animFrame2 == 0) {
            this.cutsceneTime = 0;
            this.levelId = this.inventory[this.stage * 9];
            this.changeState(14);
         }
      }

      // This runs before the advance below, so the transition stops growing once it covers the
      // screen height.
      if ((this.state == 8 || this.state == 22)
              && this.animFrame2 >= GameScreen2.screenHeight << 8) {
         this.cutsceneTime = 0;
      }

      // States 11 and 12 both wait 1 s before loading the stage's level. State 12 also reloads
      // objects and goes to state 14 instead of 9.
      if (this.state == 11 && this.actionTimer2 > 1000) {
         this.levelId = this.inventory[this.stage * 9];
         this.changeState(9);
      }

      if (this.state == 12 && this.actionTimer2 > 1000) {
         this.levelId = this.inventory[this.stage * 9];
         this.loadObjects();
         this.changeState(14);
      }

      if (this.state == 18) {
         this.updateCamera(deltaTimeMs);
         this.scrollCamera(deltaTimeMs);
      }

      if (this.state == 1) {
         this.scrollCamera(deltaTimeMs);
         if (this.finished) {
            this.cooldown -= deltaTimeMs;
            this.finished = this.cooldown > 0;
            // This sets flag 8 in dirtyFlags on each frame the finish countdown runs while the
            // player is not docked. The value 127 used elsewhere marks all seven flags.
            if (!((TroopUnit) this.units[this.playerIndex]).docked)
               this.dirtyFlags = (byte) (this.dirtyFlags | 8);
         }

         if (this.frame > 0) {
            this.frame -= deltaTimeMs;
            // Flag 64 is set once, on the frame the countdown expires.
            if (this.frame <= 0)
               this.dirtyFlags = (byte) (this.dirtyFlags | 64);
         }

         if (this.boostTimer > 0) {
            this.boostTimer -= deltaTimeMs;
            this.needsRedraw = true;
         }

         this.playTime += deltaTimeMs;

         this.updateCamera(deltaTimeMs);
         this.updateEffects(deltaTimeMs);
         int j;
         if ((j = this.findTriggerAt(this.units[this.playerIndex].posX >> 8,
                 this.units[this.playerIndex].posY >> 8)) >= 0)
            this.triggerCheckpoint(j);

         if ((j = this.findTriggerAt(this.units[this.partnerIndex].posX >> 8,
                 this.units[this.partnerIndex].posY >> 8)) >= 0) {
            // Returning here skips the camera clamp, the crash timer and the lap advance for the
            // rest of this frame. It happens once the partner stands on a trigger already marked
            // used in bounceTable (6 ints per trigger, field 5).
            if (this.bounceTable[j * 6 + 5] == 1)
               return;

            // Field 1 of the 9-int inventory row is this stage's goal trigger. It only counts with
            // hasTopBlock, and when there is a target unit that unit must stand on the same
            // trigger. Because of the return, the lap advance below runs on the next frame.
            if (j == this.inventory[this.stage * 9 + 1]) {
               if (this.hasTopBlock) {
                  if (this.targetIndex < 0) {
                     this.bounceTable[j * 6 + 5] = 1;
                     this.lapDone = true;
                  } else if (this.findTriggerAt(this.units[this.targetIndex].posX >> 8,
                          this.units[this.targetIndex].posY >> 8) == j) {
                     this.bounceTable[j * 6 + 5] = 1;
                     this.lapDone = true;
                  } else {
                     this.showMessageChars(super.game.getTextChars(223), 1);
                  }
               }
               return;
            }
         }

         if (this.aiming) {
            this.cameraX2 = this.cursorX2 - (GameScreen2.screenWidth << 7);
            this.cameraY2 = this.cursorY2 - (GameScreen2.screenHeight << 7);
         } else if (this.units[this.playerIndex].action == 4 || this.units[this.partnerIndex].action == 4) {
            this.needsRedraw = true;
         }

         // When created is set, the camera itself is clamped to the play bounds. Otherwise only
         // the scroll target is kept within the map, with 22 px less height.
         if (GameScreen2.created) {
            if (this.cameraX2 < this.cameraX)
               this.cameraX2 = this.cameraX;
            if (this.cameraX2 > this.cameraWidth)
               this.cameraX2 = this.cameraWidth;
            if (this.cameraY2 < this.cameraY)
               this.cameraY2 = this.cameraY;
            if (this.cameraY2 > this.cameraHeight)
               this.cameraY2 = this.cameraHeight;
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

         if (!this.autoPlay) {
            this.crashTimer -= deltaTimeMs;
            // Once the timer is negative, the player is set to action 9 every frame, since nothing
            // here raises the timer again.
            if (this.crashTimer < 0) {
               this.units[this.playerIndex].setAction(9);
               this.units[this.playerIndex].hitCount = 0;
            }
         }

         // downHeld advances the stage without reaching the goal. After the last lap, a positive
         // bonusLevelId is loaded with its start points set to -1. Otherwise the closing
         // transition starts at 1, growing by 70 per ms.
         if ((this.lapDone && this.hasTopBlock) || this.downHeld) {
            if (++this.stage >= this.lapCount) {
               if (this.bonusLevelId > 0) {
                  this.levelId = this.bonusLevelId;
                  this.delay2 = -1;
                  this.leftTargetX = -1;
                  this.pendingX2 = -1;
                  this.pendingY2 = -1;
                  this.changeState(14);
               } else {
                  this.animFrame2 = 1;
                  this.cutsceneTime = 70;
                  this.changeState(22);
               }
            } else {
               this.loadObjects();
               this.changeState(12);
            }
         }
      }

      if (this.animFrame2 > 0) {
         this.animFrame2 += this.cutsceneTime * deltaTimeMs;
         this.needsRedraw = true;
         // Outside state 23, a transition ends when it drops to zero or passes the screen height
         // in 8.8, and both fields are cleared.
         if ((this.animFrame2 <= 0 || this.animFrame2 > GameScreen2.screenHeight << 8) && this.state != 23) {
            this.cutsceneTime = 0;
            this.animFrame2 = 0;
         }
      }
   }
}
