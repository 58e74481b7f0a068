import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Runs one mission. It holds the units, the tile map and the mission rows, executes unit commands
 * and switches between screen states. Unit positions are 8.8 fixed point, so shifting right by 8
 * gives pixels.
 */
public final class GameScreen extends GameWorld {
	/*= Local Variables */
	/** All active units */
	public Unit[] units;

	/** Random number generator */
	public Random random = new Random();

	/** Index of the player's troop unit in the units array */
	public int playerIndex = 0;

	/** Index of the allied/partner unit in the units array */
	public int partnerIndex = 1;

	public int kind;

	/** Bitmask of display dirty regions */
	public byte dirtyFlags = 127;

	/** Tile map; a tile is set to 4 when it gets blown open */
	public byte[] collisionMap;

	/** Screen height less the top and bottom bars */
	public static final int viewHeight = GameScreen2.screenHeight - 22 - 26;

	private int cursorX;

	private int cursorY;

	/** Index of the played level, used for the stored ratings */
	public int levelIndex;

	public int animFrame2 = 0;

	public int cutsceneTime = 0;

	/** Index of the currently selected/targeted unit */
	public int targetIndex = -1;

	public boolean aiming;

	private int cameraX;

	private int cameraY;

	public int bonusA;

	public int bonusB;

	public boolean gameOver;

	public int[] stageConfig = new int[] { 1, 100, 40, 3, 800, 10, 2, 800, 10, 1, 100, 40, 2, 400, 20, 3, 800, 10 };

	private int state;

	public int actionTimer;

	/** Reset whenever a scripted or splash state is entered */
	private int stateTimer;

	public int ammo;

	private int cooldown2;

	public int cameraX2;

	public int cameraY2;

	public int health;

	public int count;

	public int mapWidth;

	public int mapHeight;

	public int phase;

	private int fireCooldown;

	private int offsetX;

	public boolean needsRedraw;

	public boolean finished;

	public int posX;

	public int posY;

	private long elapsedTime = 0L;

	private Sprite animator;

	private Sprite boss;

	private int frame;

	/** Sprites animated during a scripted scene */
	private Sprite[] effectSprites;

	/** Sprite movement velocity deltas [dx, dy pairs] */
	private int[] spriteVelocity;

	private int pixelsLeft;

	private int spriteCount;

	/** Current level identifier */
	private int levelId;

	private int currentStage;

	private int offsetY;

	private int hitWidth;

	private int hitHeight;

	private int animFrame;

	private int animDelay;

	private int cameraOffsetX;

	private int cameraTargetX;

	private int cameraTargetY;

	/** Mission/script data array */
	private int[] stageData;

	/** Level layout configuration */
	private int[] activeLayout;

	/** Sprite definition data */
	private int[] spriteData;

	public int bossHits;

	public int bossPhase2;

	public int bonus;

	public int bossTargetX;

	public int bossTargetY;

	public int bossTimer2;

	public int actionCount;

	public int rating;

	/** Mission rows of 9 values: level id, ..., objective type, objective count, ... */
	public int[] inventory = new int[0];

	/** Index of the current mission row */
	public int stage;

	public int bombsUsed;

	public int delay;

	/** Set once the mission objective count is reached */
	public boolean hasTopBlock;

	public boolean downHeld;

	public int delay2;

	/**
	 * Executes an action triggered on a unit.
	 * @param command the action code
	 * @param unitIndex the unit the action applies to
	 */
	public final void handleCommand(int command, int unitIndex) {
		actionTimer = -1;
		if (command == 200 || command == 210 || command == 220 || command == 160) {
			downHeld = true;
		}
		if (command == 100 || command == 200 || command == 150) {
			// A unit whose action is already 10 has been used, so it only shows a message and is
			// never counted twice.
			if (units[unitIndex].action == 10) {
				showMessage(super.resources.getTextChars(188), 2);
				return;
			}
			units[unitIndex].action = 10;
			// Column 2 of the mission row is the objective type. Type 0 counts commands 100, 150
			// and 200, type 2 counts 120 and 220, and type 4 counts 170.
			if (inventory[stage * 9 + 2] == 0) {
				ammo++;
				if (ammo >= inventory[stage * 9 + 3]) {
					hasTopBlock = true;
				}
			}
			if (command == 100) {
				// Appends the progress, for example "3/5)" when ammo is 3 and the objective count
				// is 5.
				showMessage(new StringBuffer().append(GameScreen2.getTextString(219)).append(ammo)
						.append("/").append(inventory[stage * 9 + 3]).append(")").toString(), 2);
			} else if (command == 150) {
				showMessage(new StringBuffer().append(GameScreen2.getTextString(220)).append(ammo)
						.append("/").append(inventory[stage * 9 + 3]).append(")").toString(), 2);
				addSprite(130, (units[unitIndex].posX >> 8) - 16, units[unitIndex].posY >> 8,
						units[unitIndex].posY >> 8);
			} else {
				showMessage(super.resources.getTextChars(214), 1);
			}
			return;
		}
		if (command == 110) {
			if (units[unitIndex].state == 41) {
				// Each hit adds one to the target, and the branch below opens the ground once the
				// target has two hits.
				units[units[unitIndex].targetUnitIndex].hitCount++;
				units[unitIndex].sprite.setAnimation(21594, true, true);
				units[unitIndex].action = 10;
			}
			if ((units[unitIndex].targetUnitIndex != -1
					&& units[units[unitIndex].targetUnitIndex].hitCount >= 2)
					|| units[unitIndex].state == 10
					|| units[unitIndex].state == 45) {
				showMessage(super.resources.getTextChars(187), 2);
				int mapX = (units[units[unitIndex].targetUnitIndex].posX >> 8)
						/ GameScreen2.mapInfo[1];
				int mapY = (units[units[unitIndex].targetUnitIndex].posY >> 8)
						/ GameScreen2.mapInfo[1];
				// Blows open the two tiles in the row above the target, at its column and the one
				// to its left. Positions are 8.8 fixed point, and mapInfo[1] is used as the tile
				// size in pixels and mapInfo[3] as the row width in tiles.
				collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX] = 4;
				collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX - 1] = 4;
				units[unitIndex].sprite.setAnimation(21594, true, true);
				units[unitIndex].action = 10;
				units[units[unitIndex].targetUnitIndex].sprite.setAnimation(20482, true, true);
				super.resources.playMusic(22);
				units[units[unitIndex].targetUnitIndex].action = 10;
			}
		}
		if (command == 120 || command == 220) {
			if (command == 120) {
				showMessage(super.resources.getTextChars(215), 2);
			}
			actionCount++;
			units[unitIndex].action = 10;
			if (inventory[stage * 9 + 2] == 2) {
				ammo++;
				if (ammo >= inventory[stage * 9 + 3]) {
					hasTopBlock = true;
				}
			}
		}
		if (command == 230) {
			showMessage(super.resources.getTextChars(216), 2);
			actionCount++;
			units[unitIndex].action = 10;
			int projIndex = addSprite(128, units[unitIndex].posX >> 8,
					(units[unitIndex].posY >> 8) - 15, (units[unitIndex].posY >> 8) - 15);
			units[projIndex].velY = -5;
			units[projIndex].sprite.setAnimation(17310, true, false);
			// delay is capped at 16 and bombsUsed at 5.
			if (delay < 16) {
				delay++;
			}
		}
		if (command == 240 || command == 260) {
			showMessage(super.resources.getTextChars(217), 2);
			actionCount++;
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
			units[projIndex].sprite.setAnimation(17322, true, false);
			if (bombsUsed < 5) {
				bombsUsed++;
			}
		}
		if (command == 250) {
			showMessage(super.resources.getTextChars(218), 2);
			actionCount++;
			units[unitIndex].action = 10;
			int projIndex = addSprite(128, units[unitIndex].posX >> 8,
					(units[unitIndex].posY >> 8) - 15, (units[unitIndex].posY >> 8) - 15);
			units[projIndex].velY = -5;
			units[projIndex].sprite
					.setAnimation(17334, true, false);
			TroopUnit player = (TroopUnit) units[playerIndex];
			TroopUnit partner = (TroopUnit) units[partnerIndex];
			// Both troops get hitCount 120, the full amount the rating formula expects.
			player.hitCount = 120;
			partner.hitCount = 120;
			dirtyFlags |= 3;
		}
		if (command == 130) {
			int mapX = (units[unitIndex].posX >> 8)
					/ GameScreen2.mapInfo[1];
			int mapY = (units[unitIndex].posY >> 8)
					/ GameScreen2.mapInfo[1];
			// Blows open a 2x2 block of tiles above and left of the unit, so the unit must sit at
			// tile row 2 or more and tile column 1 or more.
			collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX] = 4;
			collisionMap[(mapY - 1) * GameScreen2.mapInfo[3] + mapX - 1] = 4;
			collisionMap[(mapY - 2) * GameScreen2.mapInfo[3] + mapX] = 4;
			collisionMap[(mapY - 2) * GameScreen2.mapInfo[3] + mapX - 1] = 4;
			units[unitIndex].sprite
					.setAnimation(20576, true, true);
			units[unitIndex].action = 10;
		}
		if (command == 140) {
			int effectIndex = addSprite(46, units[unitIndex].posX >> 8,
					units[unitIndex].posY >> 8, units[unitIndex].posY >> 8);
			units[effectIndex].action = 11;
			// Links the new effect unit to this unit so later commands act on it.
			units[unitIndex].targetUnitIndex = effectIndex;
		}
		if (command == 160) {
			units[unitIndex].setAction(2);
			targetIndex = unitIndex;
		}
		if (command == 170) {
			if (inventory[stage * 9 + 2] == 4) {
				ammo++;
				if (ammo >= inventory[stage * 9 + 3]) {
					hasTopBlock = true;
				}
			}
			units[unitIndex].state = 0;
		}
	}

	/** Leaves the current state and enters the given one, updating sprites, soft keys and music. */
	public final void changeState(int newState) {
		// Clears held keys so input does not carry into the new state.
		GameScreen2.keyMask = 0;
		cooldown2 = 300;
		// The exit handling tests the old state, so state must only be assigned after it.
		if (state == 9) {
			spriteCount = -1;
			((TroopUnit) units[partnerIndex]).orderState = 0;
			((TroopUnit) units[playerIndex]).orderState = 0;
			units[playerIndex].setAction(2);
			units[partnerIndex].setAction(2);
		} else if (state == 11) {
			computeScrollTarget();
			animFrame2 = viewHeight << 8;
		} else if (state == 16) {
			super.resources.saveSettings();
		}
		if (newState == 1) {
			dirtyFlags |= 1;
			animator.setAnimation(1104, true, true);
			if (aiming) {
				super.resources.setPointer(7, 4);
			} else if (((TroopUnit) units[playerIndex]).docked) {
				super.resources.setPointer(7, -1);
			} else {
				super.resources.setPointer(7, 8);
			}
		} else if (newState == 16) {
			cameraY = 0;
			super.resources.setPointer(3, 4);
		} else if (newState == 24) {
			cursorY = 100;
			cursorX = 0;
			super.resources.setPointer(-1, 4);
		} else if (newState == 2) {
			cameraX = 0;
			super.resources.setPointer(3, 4);
		} else if (newState == 3) {
			// A pixel position quartered, less 60, and put back into 8.8. For example, pixel x 400
			// gives 400 * 256 >> 10 = 100, then 40, then 10240.
			health = ((units[playerIndex].posX >> 10) - 60) << 8;
			count = ((units[playerIndex].posY >> 10) - 65) << 8;
			super.resources.setPointer(-1, 4);
		} else if (newState == 18 || newState == 4) {
			dirtyFlags |= 2;
			fireCooldown = 0;
			offsetX = 0;
			animator.setAnimation(16780, true, true);
			super.resources.setPointer(3, 4);
		} else if (newState == 14) {
			animFrame = 0;
			currentStage = 0;
			// The loop does not stop at a match, so the last layout row with this level id wins.
			// Layout rows hold 5 values.
			for (int i = 0; i < activeLayout.length / 5; i++) {
				if (activeLayout[i * 5] == levelId) {
					offsetY = activeLayout[i * 5 + 1];
					hitWidth = activeLayout[i * 5 + 2];
					hitHeight = activeLayout[i * 5 + 3];
				}
			}
			// Script rows hold 10 values, and offsetY is the first row of this level. Column 6 is
			// the boss animation.
			boss.setAnimation(stageData[offsetY * 10 + 6], true, true);
			pixelsLeft = activeLayout[levelId * 5 + 4];
			if (stageData[(offsetY + currentStage) * 10 + 7] > 0) {
				spriteCount = stageData[(offsetY + currentStage) * 10 + 7];
				for (int i = 0; i < spriteCount; i++) {
					effectSprites[i].setAnimation(spriteData[8 * (pixelsLeft + i)], true, true);
					// Per-step velocity in 8.8 fixed point is (end - start) * 256 / steps, using
					// sprite row columns 1-2 as start, 3-4 as end and 5 as step count. For
					// example, start 10, end 50 and 20 steps give (12800 - 2560) / 20 = 512, which
					// is 2 pixels per step. Column 5 must not be zero, and effectSprites and
					// spriteVelocity need room for spriteCount entries.
					spriteVelocity[i << 1] = ((spriteData[8 * (pixelsLeft + i) + 3] << 8)
							- (spriteData[8 * (pixelsLeft + i) + 1] << 8)) / spriteData[8 * (pixelsLeft + i) + 5];
					spriteVelocity[(i << 1) + 1] = ((spriteData[8 * (pixelsLeft + i) + 4] << 8)
							- (spriteData[8 * (pixelsLeft + i) + 2] << 8)) / spriteData[8 * (pixelsLeft + i) + 5];
				}
			}
		} else if (newState == 9) {
			// Both troops pass through action 2 before 0, the same reset used when leaving state
			// 9.
			units[playerIndex].setAction(2);
			units[partnerIndex].setAction(2);
			units[playerIndex].setAction(0);
			units[partnerIndex].setAction(0);
			currentStage = 0;
			for (int i = 0; i < activeLayout.length / 5; i++) {
				if (activeLayout[i * 5] == levelId) {
					offsetY = activeLayout[i * 5 + 1];
					hitWidth = activeLayout[i * 5 + 2];
					hitHeight = activeLayout[i * 5 + 3];
				}
			}
			boss.setAnimation(stageData[offsetY * 10 + 6], true, true);
			if (stageData[offsetY * 10 + 4] > -1) {
				super.resources.setPointer(-1, 10);
			} else {
				super.resources.setPointer(2, 10);
			}
			// A negative scene position keeps the current camera
			if (stageData[(offsetY + currentStage) * 10 + 1] < 0) {
				cameraTargetX = cameraX2;
				cameraTargetY = cameraY2;
			} else {
				// Subtracting screenWidth << 7 (half the screen in 8.8) centres the view on the
				// scene point.
				cameraTargetX = (stageData[(offsetY + currentStage) * 10 + 1] << 8) - (GameScreen2.screenWidth << 7);
				cameraTargetY = (stageData[(offsetY + currentStage) * 10 + 2] << 8) - (GameScreen2.screenHeight << 7);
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
			// The vertical limit allows 26 extra pixels, the height of the bottom bar.
			if (cameraTargetY > (mapHeight - GameScreen2.screenHeight + 26) << 8) {
				cameraTargetY = (mapHeight - GameScreen2.screenHeight + 26) << 8;
			}
			if (stageData[(offsetY + currentStage) * 10 + 3] > 0) {
				int distY = cameraTargetY - cameraY2;
				int distX = cameraTargetX - cameraX2;
				// Column 3 is the pan duration in steps. cameraOffsetX receives the vertical step
				// and animDelay the horizontal one. With a duration of zero or less, both keep
				// their earlier values.
				cameraOffsetX = distY / stageData[(offsetY + currentStage) * 10 + 3];
				animDelay = distX / stageData[(offsetY + currentStage) * 10 + 3];
			}
			pixelsLeft = activeLayout[levelId * 5 + 4];
			if (stageData[(offsetY + currentStage) * 10 + 7] > 0) {
				spriteCount = stageData[(offsetY + currentStage) * 10 + 7];
				for (int i = 0; i < spriteCount; i++) {
					effectSprites[i].setAnimation(spriteData[8 * (pixelsLeft + i)], true, true);
					spriteVelocity[i << 1] = ((spriteData[8 * (pixelsLeft + i) + 3] << 8)
							- (spriteData[8 * (pixelsLeft + i) + 1] << 8)) / spriteData[8 * (pixelsLeft + i) + 5];
					spriteVelocity[(i << 1) + 1] = ((spriteData[8 * (pixelsLeft + i) + 4] << 8)
							- (spriteData[8 * (pixelsLeft + i) + 2] << 8)) / spriteData[8 * (pixelsLeft + i) + 5];
				}
			} else {
				// -1 means the scene has no animated sprites.
				spriteCount = -1;
			}
			stateTimer = 0;
		} else if (newState == 13) {
			super.resources.setPointer(-1, -1);
			// Column 0 of the mission row is the level id.
			levelId = inventory[stage * 9];
			for (int i = 0; i < activeLayout.length / 5; i++) {
				if (activeLayout[i * 5] == levelId) {
					offsetY = activeLayout[i * 5 + 1];
					hitWidth = activeLayout[i * 5 + 2];
					hitHeight = activeLayout[i * 5 + 3];
				}
			}
			startScript();
			animFrame2 = viewHeight << 8;
			dirtyFlags = 127;
			stateTimer = 0;
		} else if (newState == 22) {
			super.resources.playMusic(4);
			super.resources.setPointer(2, -1);
		} else if (newState == 7) {
			// The 240 divisor equals the two hitCounts of 120 set by command 250, so full hitCount
			// scores 100. For example, 60 + 120 gives 75, which adds 75 * 40 / 100 = 30 to the
			// base rating of 50.
			bonus = (units[playerIndex].hitCount + units[partnerIndex].hitCount) * 100 / 240;
			int energyBonus = (((TroopUnit) units[playerIndex]).energy + ((TroopUnit) units[partnerIndex]).energy) * 40 / 240;
			rating = 50 + bonus * 40 / 100 + energyBonus + actionCount * 5 - (bossPhase2 - bossTargetX - bossTargetY) * 1
					- bossHits * 10 + bossTargetX * 6 + bossTargetY * 4 - bossTimer2 * 20;
			if (levelIndex == 7) {
				rating += 50;
			}
			// The best score is stored as a byte, so the rating is capped at 127 before the cast.
			if (rating > 127) {
				rating = 127;
			}
			if (rating > super.resources.bestScores[levelIndex]) {
				super.resources.bestScores[levelIndex] = (byte) rating;
			}
			// Unlock the next level
			if (levelIndex + 1 >= GameScreen2.unlockedLevels && levelIndex + 1 < 8) {
				GameScreen2.unlockedLevels = levelIndex + 2;
			}
			super.resources.saveSettings();
			super.resources.setPointer(2, -1);
		} else if (newState == 5 || newState == 21) {
			super.resources.setPointer(2, 4);
		} else if (newState == 6) {
			bonusA = 1;
			bonusB = 1;
			gameOver = true;
			super.resources.setPointer(2, 4);
		} else if (newState == 11) {
			super.resources.setPointer(-1, -1);
			stateTimer = 0;
		} else if (newState == 12) {
			super.resources.playMusic(2);
			super.resources.setPointer(-1, -1);
			stateTimer = 0;
		} else if (newState == 8) {
			super.resources.playMusic(3);
			animFrame2 = 1;
			cutsceneTime = 70;
			super.resources.setPointer(5, 6);
		} else if (newState == 20) {
			super.resources.playMusic(4);
			animFrame2 = 1;
			cutsceneTime = 70;
			super.resources.setPointer(2, -1);
		} else if (newState == 17) {
			// Overrides the cooldown of 300 set on entry.
			cooldown2 = 1000;
			super.resources.setPointer(11, -1);
		} else if (newState == 19) {
			super.resources.setPointer(5, 6);
		}
		fireCooldown = 0;
		offsetX = 0;
		// The frame is kept only when leaving state 4 or entering state 12.
		if (state != 4 && newState != 12) {
			frame = -1;
		}
		state = newState;
		needsRedraw = true;
		// Mark all regions dirty and request repaint
		dirtyFlags = 127;
		super.resources.needsRedraw = true;
		((Canvas) super.resources).repaint();
	}

	/** Formats elapsed time in milliseconds as MM:SS string. */
	public static final String formatTime(long elapsedMs) {
		// Zero or negative time shows "00:00". Minutes are not capped, so 6000000 ms gives
		// "100:00", and 125000 ms gives "02:05".
		if (elapsedMs <= 0L)
			return "00:00";
		long seconds = elapsedMs / 1000L;
		long minutes = 0L;
		if (seconds >= 60L) {
			minutes = seconds / 60L;
			seconds %= 60L;
		}
		String minutesStr = String.valueOf(minutes);
		if (minutes < 10L)
			minutesStr = "0" + minutesStr;
		String secondsStr = String.valueOf(seconds);
		if (seconds < 10L)
			secondsStr = "0" + secondsStr;
		return minutesStr + ":" + secondsStr;
	}
}
