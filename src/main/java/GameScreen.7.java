import java.util.Random;

/**
 * Game screen that turns key input into state changes, menu selections and unit orders.
 */
public final class GameScreen extends GameWorld {

    private static final int STATE_INACTIVE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int FRIEND_STATE_ACTIVE = 3;
    private static final int STATE_TACTICS_MENU = 9;
    private static final int FRAME_BOMB = 1092;

    /** Random number generator. */
    public Random random = new Random();
    private int cursorX;
    private int cursorY;
    private boolean paused;
    public Unit units[];
    public int costTable2[];
    public int playerIndex = 0;
    public int partnerIndex = 1;
    public int targetIndex = -1;
    private int state;
    private int cooldown2;
    public int cameraX2;
    public int cameraY2;
    public int health;
    public int count;
    public int combo;
    public int horizontalStep;
    public int mapHeight;
    public int phase;
    private int fireCooldown;
    private int offsetX;
    private int cursorX2;
    private int cursorY2;
    public boolean needsRedraw;
    public boolean finished;
    public int posX, posY;
    public int animFrame2 = 0;
    public int cutsceneTime = 0;
    public boolean aiming;
    public int aimOffsetX;
    public int aimOffsetY;
    public int bossPhase;
    public int bossTimer;
    private int pauseMenuIndex;
    private int settingsIndex;
    /**
     * Stays -1 until pause entry 5 or 6 sets it.
     */
    private int confirmResult = -1;
    public int bonusA;
    public int bonusB;
    public boolean gameOver;
    public int damageDealt;
    public int activeIndex;
    public int bonusCount;
    public int actionMode;
    public int highlightIndex;
	public boolean resetLeftFlash = false;
	public boolean isLocked = false;
    private Sprite animator;
    private String message;
	public int timeLimit = 1000 * 10;
    private Sprite[] effectSprites;
    private int hitHeight;
    private int animFrame;
    private boolean messageShown = false;
    public int unitCount;
    /**
     * 127 sets all seven low bits.
     */
    public byte dirtyFlags = 127;
	public byte[] collisionMap;
	public int mode;
    public int stage;
    public int actionTimer;
	public boolean autoPlay;
    public int delay2;
    public int leftTargetX;
    public int pendingX2;
    public int pendingY2;

	/** Handles the held key mask and the pressed key code for the current state. */
	public final void onMove(int keyMask2, int keyPressed) {
        // Any call clears pause, even one with no keys, and requests a redraw.
        if (paused) {
            paused = false;
            resources.needsRedraw = true;
        }
        
        // While cooldown2 is positive, held keys are dropped but keyPressed is still handled, so
        // single presses keep working during the cooldown.
        if (cooldown2 > 0) {
        	keyMask2 = 0;
        }
        // Outside states 1, 3 and 18, any held key restarts cooldown2 at 200, so those menus step
        // once per hold rather than on every call. States 1, 3 and 18 read held keys continuously.
        // A mask zeroed above cannot re-arm the cooldown.
        if (state != 1 && state != 3 && state != 18) {
        	if (keyMask2 > 0) {
        		cooldown2 = 200;
        	}
        }

        if (keyPressed == 4) {
        	resources.playMusic(11);
        	// keyPressed 4 backs out. States 16 and 24 go to the pause menu, 6 goes to 21 or 5 by
        	// mode, 5 goes to scene 0, 21 goes to 5, and any other state goes to running.
        	if (state == 16 || state == 24) {
        		changeState(2);
            } else if (state == 6) {
            	if (mode == 0) {
                    changeState(21);
            	} else {
                    changeState(5);
            	}
            } else if (state == 5) {
                resources.setScene(0);
                ((GameMenuScreen)resources.scenes[0]).select(9);
            } else if (state == 21) {
                changeState(5);
            } else {
                // Aiming is cancelled on the way back unless leaving state 3.
                if (state != 3) {
                    aiming = false;
                    resources.setPointer(7, 8);
                }
                changeState(STATE_RUNNING);
            }
        }
        if (keyPressed == 7) {
        	resources.playMusic(11);
        	changeState(2);
        }
        if (keyPressed == 8) {
    		// A bomb order needs bombsUsed above zero on both units, the animator not showing
    		// FRAME_BOMB, and aiming off. The order acts for the partner unit and opens state 4.
    		if (units[partnerIndex].bombsUsed > 0 && units[playerIndex].bombsUsed > 0) {
		        if (animator.frame != FRAME_BOMB) {
		        	if (!aiming) {
		        		resources.playMusic(11);
				        activeIndex = partnerIndex;
				        changeState(4);
		    		}
		        }
    		}
        }
        
        // cursorX moves in steps of 10 and stays within 0 to cursorY. With cursorY at 95, 90 steps
        // to 95, not 100.
        if (state == STATE_INACTIVE + 24) {
        	if ((keyMask2 & 0x2004) != 0) {
                cursorX -= 10;
                if (cursorX < 0) {
                	cursorX = 0;
                	return;
                }
        	} else if ((keyMask2 & 0x4100) != 0) {
                cursorX += 10;
                if (cursorX > (cursorY)) {
                	cursorX = (cursorY);
                }
        	}
            return;
        }

        // In mode 0, confirm passes through state 21 before state 6; other modes go straight to 6.
        if (state == STATE_INACTIVE + 5) {
            if ((keyMask2 & 0x1020) != 0 || keyPressed == 2) {
            	resources.playMusic(11);
            	if (mode == 0) {
            		changeState(21);
            	} else {
            		changeState(6);
            	}
            }
            // Menu states clear the shared key mask on every call, whether or not a key matched.
            GameScreen2.keyMask = 0;
            return;
        }
        
        if (state == 21) {
            if ((keyMask2 & 0x1020) != 0 || keyPressed == 2) {
            	resources.playMusic(11);
            	changeState(6);
            }
            GameScreen2.keyMask = 0;
            return;
        }

        if (state == STATE_INACTIVE + 6) {
            if ((keyMask2 & 0x1020) != 0 || keyPressed == 2) {
            	resources.playMusic(11);
				changeState(STATE_INACTIVE + 13);
			}
        	// 0x6104 equals 0x2004 | 0x4100, so either horizontal mask switches between editing
        	// bonusA and bonusB.
        	if ((keyMask2 & 0x6104) != 0) {
        		gameOver = !gameOver;
        	}
			
        	// The selected value cycles through 0, 1 and 2 and wraps at both ends.
        	if ((keyMask2 & 0x8010) != 0) {
        		if (gameOver) {
                	bonusA--;
                	if (bonusA < 0) {
                		bonusA = 2;
                	}
        		} else {
	                bonusB--;
	                if (bonusB < 0) {
	                	bonusB = 2;
	                }
        		}
        	}
        	if ((keyMask2 & 0x10040) != 0) {
        		if (gameOver) {
                	bonusA++;
                	if (bonusA > 2) {
                		bonusA = 0;
                	}
        		} else {
	                bonusB++;
	                if (bonusB > 2) {
	                	bonusB = 0;
	                }
        		}
        	}
			GameScreen2.keyMask = 0;
			return;
        }

        if (state == STATE_INACTIVE + 17) {
            if ((keyMask2 & 0x1020) != 0 || keyPressed == 11) {
            	resources.playMusic(11);
            	changeState(STATE_RUNNING);
            }
            GameScreen2.keyMask = 0;
            return;
        }

        if (state == STATE_TACTICS_MENU) {
            if ((keyMask2 & 0x1020) != 0 || keyPressed == 2) {
                messageShown = true;
            }
            // Pending coordinates are applied only when positive, so 0 keeps the current value.
            // The state then returns to the one saved in hitHeight.
            if (keyPressed == 10) {
            	resources.playMusic(11);
            	if (delay2 > 0) {
                    units[playerIndex].posX = delay2;
            	}
            	if (leftTargetX > 0) {
                    units[playerIndex].posY = leftTargetX;
            	}
            	if (pendingX2 > 0) {
                    units[partnerIndex].posX = pendingX2;
            	}
            	if (pendingY2 > 0) {
                    units[partnerIndex].posY = pendingY2;
            	}
                refresh2();
				animFrame2 = 0;
				dirtyFlags = (byte)127;
				animFrame = 0;
                ((Unit)units[playerIndex]).visible = true;
                ((Unit)units[partnerIndex]).visible = true;
                changeState(hitHeight);
            }
            return;
        }

        // horizontalStep and combo are recomputed on every call: ±10 while a key is held, 0
        // otherwise.
        if (state == STATE_INACTIVE + 3) {
            if ((keyMask2 & 0x2004) != 0) {
            	horizontalStep = -10;
            } else if ((keyMask2 & 0x4100) != 0) {
            	horizontalStep = 10;
            } else {
            	horizontalStep = 0;
            }
            if ((keyMask2 & 0x8010) != 0) {
            	combo = -10;
            } else if ((keyMask2 & 0x10040) != 0) {
            	combo = 10;
            } else {
            	combo = 0;
            }

            if ((keyMask2 & 0x400) != 0) {
            	changeState(STATE_RUNNING);
            	return;
            }
            resources.needsRedraw = true;
        }
        // Settings entries 0 to 2 wrap at both ends. Confirm toggles sound, vibration or
        // subtitles, and turning sound on starts a random track.
        if (state == STATE_INACTIVE + 16) {
            if ((keyMask2 & 0x2004) != 0) {
            	resources.playMusic(11);
            	settingsIndex--;
            	if (settingsIndex < 0) {
            		settingsIndex = 2;
            	}
            }
            if ((keyMask2 & 0x4100) != 0) {
            	resources.playMusic(11);
            	settingsIndex++;
            	if (settingsIndex > 2) {
                 	settingsIndex = 0;
                 }
            }
			if ((keyMask2 & (0x1020)) != 0 || keyPressed == 3) {
                GameScreen2.keyMask = 0;
                if (settingsIndex == 0) { 
                    GameScreen2.soundOn = !GameScreen2.soundOn;
                    if (GameScreen2.soundOn) {
                        // Math.abs(Integer.MIN_VALUE) stays negative, but that value divides by 4
                        // exactly. The remainder is therefore always 0 to 3, and the track always
                        // 12 to 15.
                        int i = Math.abs(random.nextInt()) % 4;
                    	resources.playMusic(12 + i);
                    } else {
                    	resources.stopMusic();
                    }
                } else if (settingsIndex == 1) {
                    GameScreen2.vibrateOn = !GameScreen2.vibrateOn;
                    GameScreen2.vibrate2();
                } else if (settingsIndex == 2) { 
                    GameScreen2.subtitlesOn = !GameScreen2.subtitlesOn;
                }
            }
            GameScreen2.keyMask = 0;
            return; 
        }
        
        if (state == STATE_INACTIVE + 2) {
            GameScreen2.keyMask = 0;
            if ((keyMask2 & 0x2004) != 0) {
            	resources.playMusic(11);
            	pauseMenuIndex--;
            	// Entry 2 is skipped in either direction while the player unit is docked or in
            	// action 13. The skip runs before the wrap, so stepping down from 3 lands on 1 and
            	// stepping up from 1 lands on 3.
            	if (pauseMenuIndex == 2 && (((TroopUnit)units[playerIndex]).docked || ((TroopUnit)units[playerIndex]).action == 13)) {
            		pauseMenuIndex--;
            	}
            	if (pauseMenuIndex < 0) {
            		pauseMenuIndex = 6;
            	}
            }
            if ((keyMask2 & 0x4100) != 0) {
            	resources.playMusic(11);
            	pauseMenuIndex++;
            	if (pauseMenuIndex == 2 && (((TroopUnit)units[playerIndex]).docked || ((TroopUnit)units[playerIndex]).action == 13)) {
            		pauseMenuIndex++;
            	}
            	if (pauseMenuIndex > 6) {
                 	pauseMenuIndex = 0;
                 }
            }
			if ((keyMask2 & (0x1020)) != 0 || keyPressed == 3) {
				resources.playMusic(11);
                GameScreen2.keyMask = 0;
                if (pauseMenuIndex == 0) {
                	changeState(STATE_RUNNING);
                } else if (pauseMenuIndex == 1) {
                	changeState(FRIEND_STATE_ACTIVE);
                } else if (pauseMenuIndex == 2) { 
                	changeState(STATE_RUNNING);
                    
                    // Turning aiming on first releases the current target. Its sprite returns to
                    // animation 20262 when it is in one of the listed states and not in action 10,
                    // its bar is hidden with -1, and the troop's order is reset. Turning aiming
                    // off calls hit() instead.
                    aiming = !aiming;
                    if (aiming) {
	                    TroopUnit troop = (TroopUnit) units[playerIndex];
	                    if (troop.targetId >= 0) {
	                    	if (units[troop.targetId].action != 10) {
		                    	if (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 
		                    	|| units[troop.targetId].state == 42
		                    	|| units[troop.targetId].state == 43 
		                    	|| units[troop.targetId].state == 44) {
		                    		((Unit)units[troop.targetId]).sprite.play(20262, true, false);
		                    	}
	                    	}
	                        units[troop.targetId].barValue = -1;
	                        units[troop.targetId].barMax = -1;
	                        troop.orderState = 0;
	                        troop.targetId = -1;
	                    }
				        troop.setAction(2);
						resources.setPointer(7, 4);
	                    aimOffsetX = 0;
	                    aimOffsetY = 0;
	                    bossPhase = 0;
	                    bossTimer = 0;
                    } else {
						resources.setPointer(7, 8);
						hit();
                    }
    	            needsRedraw = true;
                    return;
                } else if (pauseMenuIndex == 3) {
                	changeState(16);
                } else if (pauseMenuIndex == 4) {
                	changeState(24);
                } else if (pauseMenuIndex == 5) {
                	// Entries 5 and 6 share confirmation state 19. confirmResult tells it whether
                	// to leave to scene 0 (1) or restart the mode (0).
                	confirmResult = 1;
					changeState(STATE_INACTIVE + 19);
                } else if (pauseMenuIndex == 6) {
                	confirmResult = 0;
					changeState(STATE_INACTIVE + 19);
                }
            }
            GameScreen2.keyMask = 0;
            return;
        }

        // Each axis is held at ±24 while its key is down and drops to 0 on release. If the other
        // axis is already nonzero, the new one copies its magnitude, so the two stay equal. For
        // example, with fireCooldown at -24, the 0x2004 mask gives offsetX -24. A value changes
        // only when it is not already at the limit in that direction.
        if (state == STATE_INACTIVE + 18) {
            if ((keyMask2 & 0x2004) != 0) {
            	if (offsetX > -24) {
                	if (fireCooldown != 0) {
                		offsetX = -Math.abs(fireCooldown);
                	} else {
                		offsetX = -24;
                	}
            	}
            } else if ((keyMask2 & 0x4100) != 0) {
            	if (offsetX < 24) {
                	if (fireCooldown != 0) {
                		offsetX = Math.abs(fireCooldown);
                	} else {
                		offsetX = 24;
                	}
            	}
            } else {
            	offsetX = 0;
            }

            if ((keyMask2 & 0x8010) != 0) {
            	if (fireCooldown > -24) {
                	if (offsetX != 0) {
                		fireCooldown = -Math.abs(offsetX);
                	} else {
                		fireCooldown = -24;
                	}
            	}
            } else if ((keyMask2 & 0x10040) != 0) {
            	if (fireCooldown < 24) {
                	if (offsetX != 0) {
                		fireCooldown = Math.abs(offsetX);
                	} else {
                		fireCooldown = 24;
                	}
            	}
            } else {
            	fireCooldown = 0;
            }
            
			// Only the confirm bits are cleared before moving to state 4.
			if ((keyMask2 & (0x1020)) != 0 || keyPressed == 3) {
                GameScreen2.keyMask &= ~(0x1020);
                changeState(4);
                return;
			}
        }

        // damageDealt selects the order option and cycles from 0 to bonusCount inclusive, wrapping
        // at both ends.
        if (state == STATE_INACTIVE + 4) {
            GameScreen2.keyMask = 0;
            if ((keyMask2 & 0x8010) != 0) {
	            	resources.playMusic(11);
	                GameScreen2.keyMask &= ~0x8010;
                damageDealt--;
                if (damageDealt < 0) {
                	damageDealt = (bonusCount);
                }
            }
            if ((keyMask2 & 0x10040) != 0) {
            		resources.playMusic(11);
		            GameScreen2.keyMask &= ~0x10040;
		            damageDealt++;
		            if (damageDealt > (bonusCount)) {
		            	damageDealt = 0;
		            }
            }

            if ((keyMask2 & (0x1020)) != 0 || keyPressed == 3) {
            	TroopUnit troop;
				troop = ((TroopUnit)units[activeIndex]);
				// Before a new order the troop's current target is released. In modes 3 to 8, the
				// order is refused with text 222 when findEntityAtPlayer returns a unit whose
				// barValue is positive.
				if (actionMode != 1 && actionMode != 9) {
					if (actionMode == 3 || actionMode == 4 
					|| actionMode == 6 || actionMode == 5 
					|| actionMode == 7 || actionMode == 8) {
						int targetIndex;
						if ((targetIndex = findEntityAtPlayer()) > 0 
						&& units[targetIndex].barValue > 0) {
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
		                    		((Unit)units[troop.targetId]).sprite.play(20262, true, false);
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
	                    		((Unit)units[troop.targetId]).sprite.play(20262, true, false);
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
	                		((Unit)units[troop.targetId]).sprite.play(20262, true, false);
	                	}
                	}
            		}
				highlightIndex = -1;
                // One random track from 12 to 15 is picked per confirmation and played by
                // whichever order succeeds.
                int i = Math.abs(random.nextInt()) % 4;
				if (actionMode == 1) {
	                if (damageDealt == 0) {
						// cursorX2 and cursorY2 carry 8 fractional bits, so >> 8 gives the tile;
						// 0x0A80 becomes tile 10. A move needs the tile's collision byte to share
						// a bit with the troop's passMask and no entity found there. Otherwise
						// text 185 is shown.
						if((collisionMap[tileIndex(cursorX2 >> 8, cursorY2 >> 8)] & troop.passMask) != 0 
						&& findEntityAtPlayer() < 0) {
					    	troop.orderState = 1;
					    	troop.moveToTile(cursorX2, cursorY2);
				    		showMessageChars(resources.getTextChars(179), 2);

				    		resources.playMusic(12 + i);							

				    		sendCommand(1008);
				    		
				    	} else {
				    		showMessageChars(resources.getTextChars(185), 3);
				    	}
	                } else if (damageDealt == 1) {
	                	if((collisionMap[tileIndex(cursorX2 >> 8, cursorY2 >> 8)] & troop.passMask) != 0 
						&& findEntityAtPlayer() < 0) {
	                		troop.orderState = 3;
						    troop.moveToTile(cursorX2, cursorY2);							    
				    		showMessageChars(resources.getTextChars(180), 2);
				    		resources.playMusic(12 + i);							
					    	}
				    	else {
				    		showMessageChars(resources.getTextChars(185), 3);
				    	}
						
					} else if (damageDealt == 2) {
                        // With no action time left, the order is refused and the troop drops back
                        // to action 2. A negative timer is also pulled back to 0.
                        if (actionTimer <= 0) {
                            actionTimer = 0;
				    		showMessageChars(resources.getTextChars(211), 3);
	                    	troop.orderState = 0;
	                    	troop.setAction(2);
	                    	
                        } else {
                    		int eIndex=-1;
                    		// Heads for the unit findTargetEntity returns, or to the cursor when
                    		// it returns a negative index.
                    		if ((eIndex = findTargetEntity()) >= 0) {
        				    	troop.moveTo2(units[eIndex].posX, units[eIndex].posY);
                    		} else {
        						troop.moveTo2(cursorX2, cursorY2);
                    		}
				    		showMessageChars(resources.getTextChars(181), 2);
				    		resources.playMusic(12 + i);
                        }
					} else if (damageDealt == 3) {
	                	troop.orderState = 0;
	                	troop.setAction(2);
				    	
						showMessageChars(resources.getTextChars(182), 2);
				    	resources.playMusic(12 + i);
					}
				} else if (actionMode == 2) {
					if (damageDealt == 0) {
						int index;
						if ((index = findEntityAtPlayer()) > 0) {
							
					    	troop.savedOrder = 5;
						    troop.moveToUnit(index);
				    		showMessageChars(resources.getTextChars(183), 2);
				    		resources.playMusic(12 + i);
				    	} else {
				    		showMessageChars(resources.getTextChars(185), 2);
				    	}
					} else if (damageDealt == 1) {
						if (findEntityAtPlayer() > 0) {
	                        if (actionTimer <= 0) {
	                            actionTimer = 0;
					    		showMessageChars(resources.getTextChars(211), 3);
	                        } else {
			                    int eIndex=-1;
	                    		if ((eIndex = findTargetEntity()) >= 0) {
	        				    	troop.moveTo2(units[eIndex].posX, units[eIndex].posY);
	                    		} else {
	        						troop.moveTo2(cursorX2, cursorY2);
	                    		}
					    		showMessageChars(resources.getTextChars(181), 2);
					    		resources.playMusic(12 + i);
	                        }							
				    	}
					}
				} else if (actionMode == 3) {
					if (damageDealt == 0) {
						int index;
						if ((index = findEntityAtPlayer()) >= 0) {
				    		troop.targetId = index;
					    	troop.orderState = 6;
					    	if (units[index].state == 10 
					    	|| units[index].state == 41
					    	|| units[index].state == 45) {
					    		// Unit states other than those listed leave pathIndex unchanged.
					    		troop.pathIndex = 110;
					    	} else if (units[index].state == 28) {
					    		troop.pathIndex = 210;
					    	}
					    	troop.targetX2 = units[index].posX;
					    	troop.targetY2 = units[index].posY;
					    	units[activeIndex].moveToTile(troop.targetX2, troop.targetY2);
				    		showMessageChars(resources.getTextChars(184), 2);
				    		resources.playMusic(12 + i);
						}
					}
				} else if (actionMode == 4) {
					int index;
					if ((index = findEntityAtPlayer()) >= 0) {
						// The order is refused with text 185 when the unit already has an
						// attachedIndex.
						if (units[index].attachedIndex < 0) {
				    		troop.targetId = index;
					    	troop.orderState = 6;
				    		if (damageDealt == 0) {
								troop.pathIndex = 130;
				    		} else {
				    			troop.pathIndex = 140;
				    		}
					    	troop.targetX2 = units[index].posX;
					    	troop.targetY2 = units[index].posY;
					    	troop.moveToTile(troop.targetX2, troop.targetY2);
				    		showMessageChars(resources.getTextChars(184), 2);
				    		resources.playMusic(12 + i);
						} else {
				    		showMessageChars(resources.getTextChars(185), 2);
				    	}
					}
				} else if (actionMode == 6) {
					int index;
					if (damageDealt == 0 && (index = findEntityAtPlayer()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 8;
				    	if (units[index].state == 11) {
				    		// For state 11 the path depends on mode: 100 in mode 2, 150 otherwise.
				    		if (mode == 2) {
				    			troop.pathIndex = 100;
				    		} else {
				    			troop.pathIndex = 150;
				    		}
				    	} else if (units[index].state == 27) {
				    		troop.pathIndex = 200;
						}
				    	troop.targetY2 = units[index].posY;
				    	troop.targetX2 = units[index].posX;
				    	troop.moveToTile(troop.targetX2, troop.targetY2);
			    		showMessageChars(resources.getTextChars(186), 2);
			    		resources.playMusic(12 + i);
					}
				} else if (actionMode == 5) {
					int index;
					if (damageDealt == 0 && (index = findEntityAtPlayer()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 7;
				    	// pathIndex follows the target's state. Any other state keeps the previous
				    	// pathIndex.
				    	if (units[index].state == 16) {
				    		troop.pathIndex = 120;
				    	} else if (units[index].state == 26) {
				    		troop.pathIndex = 220;
				    	} else if (units[index].state == 42) {
				    		troop.pathIndex = 230;
				    	} else if (units[index].state == 43) {
				    		troop.pathIndex = 240;
				    	} else if (units[index].state == 44) {
				    		troop.pathIndex = 250;
				    	} else if (units[index].state == 66) {
				    		troop.pathIndex = 260;
				    	}
				    	troop.targetY2 = units[index].posY;
				    	troop.targetX2 = units[index].posX;
				    	troop.moveToTile(troop.targetX2, troop.targetY2);
			    		showMessageChars(resources.getTextChars(184), 2);
			    		resources.playMusic(12 + i);
					}
				} else if (actionMode == 7) {
					int index;
					if (damageDealt == 0 && (index = findEntityAtPlayer()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 6;
				    	troop.pathIndex = 160;
				    	troop.targetX2 = units[index].posX;
				    	troop.targetY2 = units[index].posY;
				    	units[activeIndex].moveToTile(troop.targetX2, troop.targetY2);
			    		showMessageChars(resources.getTextChars(184), 2);
			    		resources.playMusic(12 + i);
					}
				} else if (actionMode == 8) {
					int index;
					if (damageDealt == 0 && (index = findEntityAtPlayer()) >= 0) {
			    		troop.targetId = index;
				    	troop.orderState = 6;
				    	troop.pathIndex = 170;
				    	troop.targetX2 = units[index].posX;
				    	troop.targetY2 = units[index].posY;
				    	units[activeIndex].moveToTile(troop.targetX2, troop.targetY2);
			    		showMessageChars(resources.getTextChars(184), 2);
			    		resources.playMusic(12 + i);
					}
				} else if (actionMode == 9) {
	                if (damageDealt == 0) {
				    	troop.orderState = 1;
					    troop.moveToTile(cursorX2, cursorY2);
	            		showMessageChars(resources.getTextChars(179), 2);
	            		resources.playMusic(12 + i);							
					}
				}
				// Every confirmation returns to running, including refused orders.
				changeState(STATE_RUNNING);
            }
            return;
        }

        if (state == STATE_INACTIVE + 19) {
        	if (keyPressed == 5) {
        		resources.playMusic(11);
        		// confirmResult 0 reloads objects and restarts the current mode from stage 0. 1
        		// leaves to scene 0. keyPressed 6 returns to the pause menu.
        		if (confirmResult == 0) {
    				stage = 0;
                    loadObjects();
                    startLevel(mode, 0);
                	changeState(STATE_INACTIVE + 13);
	        	} else if (confirmResult == 1) {
	        		resources.setScene(0);
	        	}
        	} else if (keyPressed == 6) {
        		resources.playMusic(11);
        		changeState(2);
        	}
			return;
        }
        
        if (state == STATE_INACTIVE + 8) {
        	if (keyPressed == 5) {
        		resources.playMusic(11);
        		refresh();
        	} else if (keyPressed == 6) {
        		resources.playMusic(11);
        		resources.setScene(0);
        	}
			return;
        }
        
        if (state == STATE_INACTIVE + 20) {
        	if (keyPressed == 2) {
        		resources.playMusic(11);
        		resources.setScene(0);
        	}
        }
        if (state == STATE_INACTIVE + 22 
        || state == STATE_INACTIVE + 23) {
            if ((keyMask2 & (0x1020)) != 0 || keyPressed == 2) {
            		// The scene advances to state 7 only once cutsceneTime has reached 0.
            		if (cutsceneTime == 0)  {
                	changeState(7);
                	return;
            		}
            }
        }
        
        if(state == 7) {
            if ((keyMask2 & (0x1020)) != 0 || keyPressed == 2) {
            	// mode is incremented before the check, so a confirm in mode 7 goes to state 20
            	// instead of starting a level.
            	if (++mode < 8) {
                	resources.startLevel(mode);
            	} else {
            		changeState(STATE_INACTIVE + 20);
            	}
            }
        }  
        if (state == STATE_RUNNING) {
        	// No input is handled while either unit is in action 9 or 10.
        	if(units[playerIndex].action == 9
        	|| units[playerIndex].action == 10
        	|| units[partnerIndex].action == 9
        	|| units[partnerIndex].action == 10) {
        		return;
        	}
            // Same two-axis rule as state 18: ±24 per held axis, equal magnitudes when both are
            // held, and 0 on release.
            if ((keyMask2 & 0x2004) != 0) {
            	if (offsetX > -24) {
                	if (fireCooldown != 0) {
                		offsetX = -Math.abs(fireCooldown);
                	} else {
                		offsetX = -24;
                	}
            	}
            } else if ((keyMask2 & 0x4100) != 0) {
            	if (offsetX < 24) {
                	if (fireCooldown != 0) {
                		offsetX = Math.abs(fireCooldown);
                	} else {
                		offsetX = 24;
                	}
            	}
            } else {
            	offsetX = 0;
            }

            if ((keyMask2 & 0x8010) != 0) {
            	if (fireCooldown > -24) {
                	if (offsetX != 0) {
                		fireCooldown = -Math.abs(offsetX);
                	} else {
                		fireCooldown = -24;
                	}
            	}
            } else if ((keyMask2 & 0x10040) != 0) {
            	if (fireCooldown < 24) {
                	if (offsetX != 0) {
                		fireCooldown = Math.abs(offsetX);
                	} else {
                		fireCooldown = 24;
                	}
            	}
            } else {
            	fireCooldown = 0;
            }
        
            if ((keyMask2 & 0x1020) != 0) {
                GameScreen2.keyMask &= ~(0x1020);
                controlPlayer();
            }
            // No return follows, so the 0x800 mask below is still read in the same call.
            if ((keyMask2 & 0x400) != 0) {
            	changeState(3);
            }

			// While aiming, docked or in action 13, the 0x800 mask only clears aiming. hit() runs
			// only when the player is neither docked nor in action 13.
			if (aiming || ((TroopUnit)units[playerIndex]).docked || ((TroopUnit)units[playerIndex]).action == 13) {
	            if ((keyMask2 & 0x800) != 0) {
    				GameScreen2.keyMask &= ~(0x800);
					aiming = false;
					if (!((TroopUnit)units[playerIndex]).docked && ((TroopUnit)units[playerIndex]).action != 13) {
						resources.setPointer(7, 8);
			            hit();
			            needsRedraw = true;
		            }
	            }
            } else {
            	// Otherwise 0x800 starts aiming, releasing any current target the same way as
            	// pause entry 2.
            	if ((keyMask2 & 0x800) != 0) {
    				GameScreen2.keyMask &= ~(0x800);
                    TroopUnit troop = (TroopUnit) units[playerIndex];
                    if (troop.targetId >= 0) {
                    	if (units[troop.targetId].action != 10) {
	                    	if (units[troop.targetId].state == 16 || units[troop.targetId].state == 26 
	                    	|| units[troop.targetId].state == 42
	                    	|| units[troop.targetId].state == 43 
	                    	|| units[troop.targetId].state == 44) {
	                    		((Unit)units[troop.targetId]).sprite.play(20262, true, false);
	                    	}
                    	}
                        units[troop.targetId].barValue = -1;
                        units[troop.targetId].barMax = -1;
                        troop.orderState = 0;
                        troop.targetId = -1;
                    }
					resources.setPointer(7, 4);
                    units[playerIndex].setAction(2);
                    aiming = true;
                    aimOffsetX = 0;
                    aimOffsetY = 0;
                    bossPhase = 0;
                    bossTimer = 0;
    	            needsRedraw = true;
	            }
			}
        }
    }

}
