import javax.microedition.lcdui.Graphics;

public final class Pointer
	extends GameObject {
	
	/** Radius passed to {@link Game#attract} while aiming. */
	public static final int TOUCH_RADIUS = FixedMath.fromInt(4);
	/** Distance passed to {@link Game#attract} while aiming. */
	public static final int SNAP_DISTANCE = FixedMath.fromFloat(10f);

	/** Scale factor (fixed-point) controlling how fast the hand moves across the screen. */
	public static final int HALF_SCALE = FixedMath.fromFloat(0.5f);
	/** Height (in fixed-point) at which the hand is held in the world. */
	public static final int HOLD_Y = FixedMath.fromFloat(1.5f);

	/** Minimum movement speed magnitude used when moving the pointer. */
	public static final int MIN_SPEED = FixedMath.fromFloat(4.0f);
	/** Maximum movement speed magnitude used when moving the pointer. */
	public static final int MAX_SPEED = FixedMath.fromFloat(8.0f);
	/** Screen position of the pointer in fixed point coordinates. */
	public FixedMath handPos = new FixedMath();
	/** Sprite animation player used to render the pointer. */
	public AnimPlayer sprite = new AnimPlayer();
	/** World point under the pointer, captured by {@link #anchorToHand()}. */
	public FixedMath anchor = new FixedMath(0, 0, 0);
	/** Candidate target object currently under the pointer, or null when none. */
	public GameObject target;
	/** Hand mode; in mode 1 the screen position follows the hand's world position. */
	public int mode;
	/** True while the hand has a valid world position. */
	public boolean placed;
	/** True when the pointer is over the dog. */
	public boolean overDog;
	/** Texture U coordinate of the last hit on the dog. */
	public int hitU;
	/** Texture V coordinate of the last hit on the dog. */
	public int hitV;
	/** Short status message displayed under the hand. */
	public byte[] hintText;
	/** Timer (ms) for showing the current hint. */
	public int hintTimer;
	/** True while the hint text 132 is shown; cleared with a vibration when the timer runs out. */
	public static boolean hintPending = false;
	/** Last three screen positions of the pointer as x, y pairs, oldest first. */
	public int[] history = new int[6];
	/** True once the anchor has been captured. */
	public boolean anchored;
	/** Time in ms without input. */
	public int idleTime;
	/** Number of consecutive ticks the pointer has maintained the same direction. */
	public int moveCount;
	/** Animation played while hovering an interactive object. */
	public static int animId;
	/** Last horizontal input direction. */
	public int lastDx;
	/** Last vertical input direction. */
	public int lastDy;
	/** Passed to the dog's terrain painting; set after a press, cleared on movement. */
	public static boolean hadTouch = false;
	/** Step gain for target-follow steering. */
	public static final int STEP_GAIN = FixedMath.fromFloat(2.0f);

	/**
	 * Returns the screen X coordinate of the pointer.
	 *
	 * @return fixed-point screen X position.
	 */
	public final int getHandX() {
		return this.handPos.x;
	}

	/**
	 * Returns the screen Y coordinate of the pointer.
	 *
	 * @return fixed-point screen Y position.
	 */
	public final int getHandY() {
		return this.handPos.y;
	}

	/**
	 * Sets the screen position of the pointer.
	 *
	 * @param screenX screen X position in fixed point.
	 * @param screenY screen Y position in fixed point.
	 */
	public final void setPosition(int screenX, int screenY) {
		this.handPos.x = screenX;
		this.handPos.y = screenY;
	}

	public final void onStart() {
	}

	public final void renderModel(int[] out) {

	}

	public final void renderShadow(int[] snapshot) {

	}

	public final void activate() {

	}

	public final boolean isLocked() {
		return false;
	}

	private static DogActor getDog() {
		return Game.player;
	}

	public final FixedMath getScreenPos() {
		return this.handPos;
	}

	public Pointer() {
		this.setPosition(1000, 1000);
		this.placed = false;
		this.anchored = false;
		this.localPos.set(0, HOLD_Y, 0);
		this.hintText = null;
		this.overDog = false;
		this.idleTime = 0;
		this.mode = 0;
		this.moveCount = 0;
		this.lastDx = this.lastDy = 0;
	}

	/**
	 * Drives the pointer each frame and dispatches input handling based on {@link Game#gameState}.
	 *
	 * @param dt delta time in milliseconds since the last update.
	 */
	public final void update(int dt) {
		if (isPaused()) {
			return;
		}
		this.sprite.advance(dt);

		// Hint text timer and display logic
		if (this.hintTimer > 0) {
			// When the timer runs out the hint is dropped, and a pending hint also ends with a 60
			// ms vibration.
			this.hintTimer -= dt;
		} else {
			this.hintText = null;
			if (hintPending) {
				Game.vibrate(60);
				hintPending = false;
			}
		}

		// States not listed here, including 10, leave the pointer unchanged this frame.
		switch (Game.gameState) {
			case 0:
			case 21:
			case 6:
			case 7:
			case 1:
			case 19:
				this.handleMove(dt);
				return;

			case 2:
				this.handleTouch(dt);
				return;

			case 10:
				return;
			case 8:
				// Only minigame state 1, or state 3 with the ball in play, uses aiming; otherwise
				// the normal move handler runs.
				if (Game.minigame.state == 1 || (Game.minigame.state == 3 && Game.minigame.ballInPlay)) {
					this.handleAim(dt);
					return;
				}
				this.handleMove(dt);
				return;
			case 14:
				this.handleHold(dt);
				return;
		}

	}

	public final void updateObj(int dt) {
		super.updateObj(dt);
	}

	/**
	 * Renders the pointer and its optional hint label to the provided graphics context.
	 *
	 * @param graphics Graphics context into which the sprite and optional text are drawn.
	 */
	public final void renderAnim(Graphics graphics) {
		if (this.mode == 1) {
			Camera cam = Game.camera;
			FixedMath cachedScreen = Game.obtainVector("GameObj_Menu_Hand.java");
			if (this.placed) {
                if(Game.chaseCam.lockMode != 0)  {
    				FixedMath cursorWorld = Game.obtainVector("GameObj_Menu_Hand.java");
    				cursorWorld.set(this.getBody());
    				cursorWorld.subPlanar(Game.chaseCam.pivot, 0);
    				// With a locked chase camera, a cursor farther than 0.2 units from the pivot
    				// is pulled 10% toward it each frame, keeping its height.
    				if(cursorWorld.length() > FixedMath.fromFloat(0.2f)) {
    					cursorWorld.scale(FixedMath.fromFloat(0.9f));
    					cursorWorld.addPlanar(Game.chaseCam.pivot, 0);
    					cursorWorld.y = this.getBody().y;
    					moveTo(cursorWorld);
    				}
    				Game.releaseVector(cursorWorld);                    
                }
				cam.projectPoint(this.getBody(), cachedScreen);
			} else {
				cam.projectPoint(Game.chaseCam.lookAt, cachedScreen);
			}
			// +1 means the projection was clamped at the left edge, -1 at the right edge.
			int involvedEdge = 0;
			if (cachedScreen.x < 0) {
				cachedScreen.x = 0;
				involvedEdge = 1;
			} else if (cachedScreen.x > FixedMath.fromInt(Game.screenWidth - 1)) {
				cachedScreen.x = FixedMath.fromInt(Game.screenWidth - 1);
				involvedEdge = -1;
			}
			this.setPosition(cachedScreen.x, cachedScreen.y);
			Game.releaseVector(cachedScreen);
			if (involvedEdge != 0 && this.placed) {
				FixedMath aimCenter = Game.obtainVector("GameObj_Menu_Hand.java");
				aimCenter.set(this.getBody());
				this.startAim(aimCenter.y);
				if (this.placed) {
					FixedMath fromCenter = Game.obtainVector("GameObj_Menu_Hand.java");
					fromCenter.set(this.getBody());
					fromCenter.sub(aimCenter);
					FixedMath sideAxis = Game.chaseCam.axisX;
					FixedMath lateral = Game.obtainVector("GameObj_Menu_Hand.java");
					lateral.set(fromCenter.x, 0, fromCenter.z);
					Game.releaseVector(fromCenter);
					int length = lateral.length();
					// The body is re-aimed at the clamped screen position, then moved along the
					// camera's X axis by its planar distance from that point, in the direction set
					// by the edge that was hit.
					int offset = (involvedEdge > 0 ? length : -length);
					lateral.set(sideAxis);
					lateral.scale(offset);
					this.getBody().x = aimCenter.x + lateral.x;
					this.getBody().y = aimCenter.y;
					this.getBody().z = aimCenter.z + lateral.z;
					Game.releaseVector(lateral);
				}
				Game.releaseVector(aimCenter);
			}
		}
		this.recordHistory();
		// Only paint the hand while active and while the screen slider allows it.
		if (!this.isActive() || (DogScreen.dialogTimer >= 0 && Game.frameNo != 3)) {
			return;
		}
		// Shifting by 16 turns the fixed-point screen position into whole pixels.
		int renderX = this.getHandX() >> 16;
		int renderY = this.getHandY() >> 16;
		this.sprite.draw(graphics, renderX, renderY);

		// While the pending hint is shown its text is reloaded every frame, overriding any other
		// hint text.
		if (hintPending) {
			this.hintText = Game.getText(2, 132);
		}
		if (this.hintText != null) {
			int hintHeight = Game.font.getBaseHeight() * 5 / 4 + 3;
			// The label box is the text scaled by 5/4 plus 6 pixels wide; text 40 pixels wide
			// gives a 56-pixel box.
			int hintWidth = Game.font.measureText(this.hintText) * 5 / 4 + 3 + 3;
			// A box that would run past the right edge is shifted left so it ends one pixel inside
			// the screen.
			int drawX = (renderX + hintWidth > Game.screenWidth) ? Game.screenWidth - hintWidth - 1 : renderX;
			Game.drawText(graphics, drawX, renderY, hintWidth, hintHeight, 0xFFFFFF, this.hintText, 1);
		}
	}

	public final void reloadAnim() {
		this.sprite.sequence = Game.animSequences[Game.handSet];
	}

	public final void onReset() {
		this.sprite.sequence = null;
	}

	/**
	 * Selects the hand animation from the terrain colour of the dog under the pointer.
	 */
	private void updateSprite() {
		// A new animation is chosen only when the current one has finished or has flag 1 set.
		if (this.sprite.isFinished() || this.sprite.hasFlag(1)) {
			int color = 0;
			if (this.overDog) {
				color = getDog().terrainAt(this.hitU, this.hitV);
			}
				// Colours not listed fall back to animation 2, the same as 0xFF8000.
				switch (color) {
				case 0:
					this.sprite.init(0, 2000, false, false, true, true, false);
					break;
				case 0xFF00:
					this.sprite.init(5, 2000, false, false, true, true, false);
					break;
				case 0xFF0000:
					this.sprite.init(3, 2000, false, false, true, true, false);
					break;
				case 0xFF0080:
					this.sprite.init(7, 2000, false, false, true, true, false);
					break;
				case 0xFFFF:
					this.sprite.init(7, 2000, false, false, true, true, false);
					break;
				case 0xFFFFFF:
					this.sprite.init(5, 2000, false, false, true, true, false);
					break;
				case 0xFF8000:
					this.sprite.init(2, 2000, false, false, true, true, false);
					break;
				case 0xFFFF00:
					this.sprite.init(7, 2000, false, false, true, true, false);
					break;
				case 0xFF80:
					this.sprite.init(4, 2000, false, false, true, true, false);
					break;
				case 0x8000FF:
					this.sprite.init(4, 2000, false, false, true, true, false);
					break;
					case 0xFF:
						this.sprite.init(6, 2000, false, false, true, true, false);
						break;
						default:
							this.sprite.init(2, 2000, false, false, true, true, false);
							break;
				}
			if (Game.isKeyDown(262656)) {
				this.sprite.frame = 1;
			}
		}
	}

	private void steerTowardTarget(int dt) {
		if (!this.isActive()) {
			return;
		}
		// Offsets within 5 units on an axis count as aligned and cause no step on that axis.
		int epsilon = FixedMath.fromInt(5);
		FixedMath hand = this.handPos;
		GameObject desired = null;
		if (this.isActive()) {
			desired = Game.findObject(hand.x, hand.y, 10);
		}
		if ((desired != null && Game.isDogType(desired.type))) {
			desired = null;
		}
		if (desired == null) {
			return;
		}
		int signX = 0;
		int signY = 0;
		if (desired.getScreenPos().x < hand.x - epsilon) {
			signX = -1;
		} else if (desired.getScreenPos().x > hand.x + epsilon) {
			signX = 1;
		}
		if (desired.getScreenPos().y < hand.y - epsilon) {
			signY = -1;
		} else if (desired.getScreenPos().y > hand.y + epsilon) {
			signY = 1;
		}
		FixedMath cachedDelta = Game.obtainVector("GameObj_Menu_Hand.java");
		if (signX != 0) {
			// STEP_GAIN * dt >> 10 is about 2 units per second; with dt 50 the step is 2 * 50 /
			// 1024, about 0.1 units.
			int horizontalStep = (STEP_GAIN * dt) >> 10;
			cachedDelta.set(Game.chaseCam.axisX);
			cachedDelta.scale(signX < 0 ? -horizontalStep : horizontalStep);
			// Only x and z change, so steering stays on the ground plane.
			getBody().x += cachedDelta.x;
			getBody().z += cachedDelta.z;
		}
		if (signY != 0) {
			int verticalStep = (STEP_GAIN * dt) >> 10;
			cachedDelta.set(Game.chaseCam.axisZ);
			cachedDelta.scale(signY < 0 ? -verticalStep : verticalStep);
			getBody().x += cachedDelta.x;
			getBody().z += cachedDelta.z;
		}
		Game.releaseVector(cachedDelta);
	}

	/**
	 * Handles the pointer while the minigame ball can be picked: finds the ball or another
	 * object under the hand and, while the ball is in play, drags it within the rope length.
	 */
	private void handleAim(int dt) {
		int interactRadius = 0;
		Minigame minigame = Game.minigame;
		boolean ballInPlay = minigame.ballInPlay;
		Rope rope = Game.getRope();
		FixedMath hand = this.handPos;
		this.target = Game.findObject(hand.x, hand.y, interactRadius);
		// While the ball is in play an object of sequence 0x35 under the hand is ignored, so the
		// search falls through to the ball's own projected position.
		if (ballInPlay && this.target != null && this.target.type == 0x35) {
			this.target = null;
		}
		if (this.target == null) {
			FixedMath cached = Game.obtainVector("GameObj_Menu_Hand.java");
			cached.set(minigame.ball.localPos);
			// The ball is projected at half its height before the search.
			cached.y >>= 1;
			FixedMath screenPos = Game.obtainVector("GameObj_Menu_Hand.java");
			Game.camera.projectPoint(cached, screenPos);
			// The search radius is 20 pixels on a 176-pixel-wide screen and scales with width; at
			// width 240 it is 27.
			this.target = Game.findObject(screenPos.x, screenPos.y, (20 * Game.screenWidth) / 176);
			Game.releaseVector(cached);
			Game.releaseVector(screenPos);
			if (this.target == null || this.target.type != 0x35) {
				this.target = null;
			}
		}
		if (this.target != null) {
			this.target.onDispose();
			if (Game.controlState == 2 && Game.isKeyPressed(262656)) {
				int seq = this.target.type;
				this.target.activate();
				// Activating a 0x35 object ends the frame here, so the hand is not attracted or
				// moved after it.
				if (seq == 0x35) {
					return;
				}
			}
		}
		this.setActive(true);
		Game.attract(this, TOUCH_RADIUS, SNAP_DISTANCE, dt);

		if (ballInPlay) {
			FixedMath temp = Game.obtainVector("GameObj_Menu_Hand.java");
			temp.set(this.localPos);
			temp.sub(Game.minigame.origin);

			interactRadius = rope.maxStretch;
			// length() is only evaluated once every axis is already within the rope length.
			if (FixedMath.abs(temp.x) <= interactRadius && FixedMath.abs(temp.y) <= interactRadius
					&& FixedMath.abs(temp.z) <= interactRadius && temp.length() <= interactRadius) {

			} else {
				// keep the hand within the rope length around the origin
				temp.normalize();
				temp.scale(interactRadius);
				temp.add(Game.minigame.origin);
                setLocalPos(temp);

			}

			// The ball always follows the hand while it is in play.
			minigame.ball.setLocalPos(this.localPos);
			this.mode = 1;
			Game.releaseVector(temp);
		} else {
			this.target = null;
			this.mode = 1;
			this.sprite.init(0, 1, true, true, false, true, false);
			this.setActive(true);
		}
	}

	/**
	 * Moves the pointer in response to input and performs any actions tied to the current
	 * {@link #target}, such as interacting with menu items.
	 */
	private void handleMove(int dt) {
		PathGrid grid = Game.grid;
		DogScreen screen = Game.dogScreen;
		FixedMath hand = this.handPos;
		this.target = null;
		this.overDog = false;
		if (this.isActive()) {
			this.target = Game.findObject(hand.x, hand.y, 0);
		}
		if (this.target != null) {
			this.target.onDispose();
		}
		this.steerTowardTarget(dt);
		int keyX = 0;
		int keyY = 0;
		boolean touchPressed = false;
		if (Game.controlState == 2 || Game.controlState == 0) {
			if (Game.isKeyDown(260)) {
				keyX -= 3;
			}
			if (Game.isKeyDown(1032)) {
				keyX += 3;
			}
			if (Game.isKeyDown(4098)) {
				keyY += 3;
			}
			if (Game.isKeyDown(65)) {
				keyY -= 3;
			}
		}
		if (keyX == 0 && keyY == 0) {
			this.moveCount = (this.moveCount > 0 ? this.moveCount - 1 : 0);
		} else {
			// Reversing direction on either axis resets the ramp to MIN_SPEED; holding a direction
			// raises moveCount by one per tick up to 3, and releasing all keys lowers it by one
			// per tick.
			if ((this.lastDx == -keyX && keyX != 0) || (this.lastDy == -keyY && keyY != 0)) {
				this.moveCount = 0;
			} else {
				this.moveCount = (this.moveCount < 3 ? this.moveCount + 1 : 3);
			}
			this.lastDx = keyX;
			this.lastDy = keyY;
		}
		if (this.target != null && this.target.isInteractive()) {
			if (this.target.type == 0x35
					&& (Game.gameState == 0 || Game.gameState == 21 || Game.gameState == 8)) {
				animId = 13;
			} else if (this.target.type == 57) {
				animId = 12;
			} else {
				animId = 8;
			}
			if (!this.sprite.isSeq(animId) || this.sprite.isFinished() || this.sprite.hasFlag(16)) {
				this.sprite.init(animId, 1, true, true, false, true, false);
			}
		}
		if (Game.controlState == 2 && Game.isKeyPressed(262656)) {
			touchPressed = true;
			screen.handlePointer(this.getHandX() >> 16, this.getHandY() >> 16);
			if (this.target != null) {
				if (this.target.type == 57) {
					if (Game.progress.stage > 12) {
						Hero hero = (Hero) this.target;
						hero.activate();
						if (Game.grid.sceneType == 0) {
							hintPending = true;
							this.hintTimer = 800;
						}
						if (hero.isInteractive()) {
							animId = 8;
							this.sprite.init(12, 1, true, true, false, true, false);
							this.sprite.loops = 2;
						}
					}
				} else if (this.target.type == 199) {
					if (Game.gameState == 0) {
						Game.waterSelected = false;
						Game.changeGameState(3);
					}
				} else if (this.target.type == 200) {
					if (Game.gameState == 0) {
						Game.waterSelected = true;
						Game.changeGameState(3);
					}
				} else if (this.target.type == 201) {
					// Only acted on while the target's y position is exactly 0.
					if (this.target.localPos.y == 0 && Game.gameState == 0) {
						Game.changeGameState(6);
					}
				} else if (this.target.type == 202) {
					if (Game.gameState == 0) {
						Game.changeGameState(19);
					}
				} else {
					this.target.activate();
				}
				// overDog is only set by a press on a target; without a press it stays false from
				// the top of this method.
				this.overDog = (this.target == getDog());
			}
			if (this.overDog) {
				if (Game.gameState == 0) {
					if (Game.grid.sceneType == 3) {
						Game.changeGameState(7);
					} else {
						Game.changeGameState(2);
					}
				} else if (Game.gameState == 7) {
					Minigame minigame = Game.minigame;
					if (minigame.state == 1) {
						minigame.startAiming();
					}
				} else if (Game.gameState == 1) {
					Game.changeGameState(2);
				}
			} else {
                int gs;
				if (this.target == null && Game.chaseCam.cameraMode == 0
                        && ((gs = Game.gameState) == 0
                        || gs == 1
                        || gs == 21)) {
                    // In state 21, free actions are only allowed past stage 24.
                    if (gs != 21 || Game.progress.stage > 24) {
                        this.tryAction();
                    }
				}
			}
		}
		if ((keyX != 0 || keyY != 0 || touchPressed) || Game.progress.isBusy()) {
			this.idleTime = 0;
		} else {
			this.idleTime += dt;
			// Capped at ten minutes so idleTime stops growing during long idle spells.
			if (this.idleTime > 600000) {
				this.idleTime = 600000;
			}
		}
		ChaseCamera chase;
		if ((chase = Game.chaseCam).mode == 1 || chase.mode == 8 || chase.mode == 4
				|| chase.mode == 5) {
			if (keyX != 0 || keyY != 0 || touchPressed) {
				this.setActive(true);
				if (chase.cameraMode == 0 || Game.gameState == 7) {
					if (Game.gameState == 7) {
						if (Game.minigame.state != 2 && Game.minigame.state != 4) {
							this.mode = 1;
						}
					} else {
						this.mode = 1;
					}
					if (Game.gameState == 7 && (Game.minigame.state == 2 || Game.minigame.state == 4)) {
						// Near the screen borders the input is replaced by a push of 1 back toward
						// the inside: 15 pixels on the sides, 20% of the height at the top and
						// bottom.
						int verticalMargin = (int) (Game.screenHeight * 0.20f);
						int handScreenX = FixedMath.toInt(this.handPos.x);
						int handScreenY = FixedMath.toInt(this.handPos.y);
						if (handScreenX + keyX <= 15) {
							keyX = 1;
						}
						if (handScreenX + keyX >= Game.screenWidth - 15) {
							keyX = -1;
						}
						if (handScreenY + keyY <= verticalMargin) {
							keyY = 1;
						}
						if (handScreenY + keyY >= Game.screenHeight - verticalMargin) {
							keyY = -1;
						}
						this.moveHand(keyX, keyY, dt, 0);
					} else if (chase.mode == 8) {
						this.mode = 0;
						this.moveHand(keyX, keyY, dt, 0);
					} else {
						this.moveHand(keyX, keyY, dt, 1);
					}
				} else if (chase.cameraMode == 1) {
					if (keyX == 0 && keyY == 0) {
						// With no input the hand is parked at the start position.
						this.setPosition(FixedMath.fromInt(Game.centerX), FixedMath.fromInt(Game.centerY));
					} else {
						this.moveHand(keyX, keyY, dt, 2);
						if (!getDog().hasPrimaryFlag()) {
							this.mode = 0;
						}
						int handScreenX = this.getHandX() >> 16;
						int handScreenY = this.getHandY() >> 16;
						// near the left, right or top edge the camera follows the hand
						if (handScreenX >= Game.screenWidth * 9 / 10 - 1 || handScreenX <= Game.screenWidth * 1 / 10
								|| handScreenY <= (Game.screenHeight << 1) / 10) {
							chase.setTarget(0, this, false);
							this.mode = 1;
							if (!this.placed) {
								this.startAim(HOLD_Y);
							}
							if (this.placed) {
								this.moveTo(Game.grid.clampToBounds(this.getBody(), 0));
							} else {
								this.setLocalPos(getDog().localPos);
								this.placed = true;
							}
						}
					}
				}
			} else {
				// After ten idle seconds outside states 7 and 8 the camera returns to the dog
				// and the hand is parked at the start position and deactivated.
				if (this.idleTime > 10000 && Game.gameState != 7 && Game.gameState != 8) {
					chase.setTarget(1, getDog(), !GameObject.isStatic());
					this.setPosition(FixedMath.fromInt(Game.centerX), FixedMath.fromInt(Game.centerY));
					this.placed = false;
					this.setActive(false);
					this.idleTime = 0;
				}
			}
		}
		if (Game.controlState == 2) {
			screen.handleTouch(this.getHandX() >> 16, this.getHandY() >> 16);
		}
		if (this.target == null && (this.sprite.isFinished() || this.sprite.hasFlag(16))) {
			FixedMath body = this.getBody();
			if (grid.isWalkable(body.x, body.z)) {
				// With no target and the current animation done, the idle animation depends on
				// whether the cell under the body is free.
				this.sprite.init(0, 1, true, true, true, true, false);
			} else {
				this.sprite.init(11, 1, true, true, true, true, false);
			}
		}
	}

	/**
	 * Input handler for state 2: moves the pointer over the dog and paints its terrain
	 * where it is pressed.
	 */
	private void handleTouch(final int dt) {
		DogScreen screen = Game.dogScreen;
		this.overDog = this.checkHit();
		if (this.overDog && Game.isKeyPressed(262656)) {
			// The first press after any movement passes false; later presses without movement pass
			// true.
			getDog().setTerrain(this.hitU, this.hitV, hadTouch);
			hadTouch = true;
		}
		if (Game.isKeyDown(262656)) {
			this.idleTime = 0;
		}
		int keyX = 0;
		int keyY = 0;
		if (Game.controlState == 2) {
			if (Game.isKeyDown(260)) {
				keyX -= 3;
			}
			if (Game.isKeyDown(1032)) {
				keyX += 3;
			}
			if (Game.isKeyDown(4098)) {
				keyY += 3;
			}
			if (Game.isKeyDown(65)) {
				keyY -= 3;
			}
		}
		if (keyX == 0 && keyY == 0) {
			this.moveCount = (this.moveCount > 0 ? this.moveCount - 1 : 0);
		} else {
			if ((this.lastDx == -keyX && keyX != 0)
					|| (this.lastDy == -keyY && keyY != 0)) {
				this.moveCount = 0;
			} else {
				this.moveCount = (this.moveCount < 3 ? this.moveCount + 1 : 3);
			}
			this.lastDx = keyX;
			this.lastDy = keyY;
			hadTouch = false;
		}
		if (keyX != 0 || keyY != 0) {
			this.idleTime = 0;
			this.setActive(true);
			this.mode = 0;
		} else {
			this.idleTime += dt;
			if (this.idleTime > 600000) {
				this.idleTime = 600000;
			}
		}
		// Called even without input, so the hand is re-aimed every frame in this state.
		this.moveHand(keyX, keyY, dt, 0);
		screen.handleTouch(this.getHandX() >> 16, this.getHandY() >> 16);
		if (Game.isKeyPressed(262656)) {
			screen.handlePointer(this.getHandX() >> 16, this.getHandY() >> 16);
		}
		this.updateSprite();
	}

	/**
	 * Input handler for state 14. Keeps track of nearby targets and moves the hand in the world.
	 */
	private void handleHold(int dt) {
		PathGrid grid = Game.grid;
		FixedMath hand = this.handPos;
		this.target = null;
		this.overDog = false;
		if (this.isActive()) {
			this.target = Game.findObject(hand.x, hand.y, 0);
		}
		if (this.target != null) {
			this.target.onDispose();
		}
		this.steerTowardTarget(dt);
		if (this.target != null && this.target.isInteractive()) {
			animId = 8;
			if (!this.sprite.isSeq(animId) || this.sprite.isFinished() || this.sprite.hasFlag(16)) {
				this.sprite.init(animId, 1, true, true, false, true, false);
			}
		}
		int keyX = 0;
		int keyY = 0;
		if (Game.controlState == 2) {
			if (Game.isKeyDown(260)) {
				keyX -= 3;
			}
			if (Game.isKeyDown(1032)) {
				keyX += 3;
			}
			if (Game.isKeyDown(4098)) {
				keyY += 3;
			}
			if (Game.isKeyDown(65)) {
				keyY -= 3;
			}
		}
		if (keyX == 0 && keyY == 0) {
			this.moveCount = (this.moveCount > 0 ? this.moveCount - 1 : 0);
		} else {
			if ((this.lastDx == -keyX && keyX != 0)
					|| (this.lastDy == -keyY && keyY != 0)) {
				this.moveCount = 0;
			} else {
				this.moveCount = (this.moveCount < 3 ? this.moveCount + 1 : 3);
			}
			this.lastDx = keyX;
			this.lastDy = keyY;
		}
		ChaseCamera chase;
		if ((chase = Game.chaseCam).mode == 1) {
			if (chase.cameraMode == 0) {
				if (keyX != 0 || keyY != 0) {
					this.setActive(true);
					this.mode = 1;
					this.moveHand(keyX, keyY, dt, 1);
				}
			}
		}
		if (Game.controlState == 2 && Game.isKeyPressed(262656) && this.target != null) {
			if (!Game.isDogType(this.target.type)) {
				this.target.activate();
			}
		}
		if (this.target == null && (this.sprite.isFinished() || this.sprite.hasFlag(16))) {
			FixedMath body = this.getBody();
			if (grid.isWalkable(body.x, body.z)) {
				this.sprite.init(0, 1, true, true, true, true, false);
			} else {
				this.sprite.init(11, 1, true, true, true, true, false);
			}
		}
	}

	/**
	 * Low-level movement routine for the hand.
	 *
	 * @param directionX horizontal input delta (-1,0,1 scaled).
	 * @param directionY vertical input delta (-1,0,1 scaled).
	 * @param dt         frame delta time in ms.
	 * @param aimMode    movement mode selector (0=move on screen and re-aim, 1=move in the world along
	 *                   the camera axes, 2=move on screen and place the body relative to the dog).
	 */
	private void moveHand(int directionX, int directionY, int dt, int aimMode) {
		switch (aimMode) {
			case 1: {
				int extent;
				if (!this.placed) {
					this.startAim(HOLD_Y);
				}
				if (this.moveCount >= 3) {
					// Speed ramps with moveCount from MIN_SPEED to MAX_SPEED; the >> 10 treats dt
					// as fractions of 1024 ms. With dt 64 and MAX_SPEED 8.0 the step is 8 * 64 /
					// 1024 = 0.5 units.
					extent = (MAX_SPEED * dt) >> 10;
				} else if (this.moveCount <= 0) {
					extent = (MIN_SPEED * dt) >> 10;
				} else {
					// moveCount 1 gives 4 + 4/3, about 5.33 units per second, and moveCount 2
					// gives about 6.67.
					int dynamic = (MAX_SPEED - MIN_SPEED) * this.moveCount;
					dynamic /= 3;
					extent = ((MIN_SPEED + dynamic) * dt) >> 10;
				}
				if (directionX != 0) {
					FixedMath unit = Game.chaseCam.axisX;
					FixedMath cached = Game.obtainVector("GameObj_Menu_Hand.java");
					cached.set(unit);
					cached.scale(directionX < 0 ? -extent : extent);
					int px = this.getBody().x + cached.x;
					// The body height is always reset to HOLD_Y, so camera axes with a vertical
					// part cannot lift it.
					int py = HOLD_Y;
					int pz = this.getBody().z + cached.z;
					this.nudgeBody(px, py, pz);
					Game.releaseVector(cached);
				}
				if (directionY != 0) {
					FixedMath unit = Game.chaseCam.axisZ;
					FixedMath cached = Game.obtainVector("GameObj_Menu_Hand.java");
					cached.set(unit);
					cached.scale(directionY < 0 ? -extent : extent);
					int px = this.getBody().x + cached.x;
					int py = HOLD_Y;
					int pz = this.getBody().z + cached.z;
					this.nudgeBody(px, py, pz);
					Game.releaseVector(cached);
				}
				// The margin given to the grid constraint depends on the grid phase: -1 in phase
				// 3, 1 in phase 4, 3 otherwise.
				if (Game.grid.sceneType == 3) {
					Game.grid.clampToBounds(this.getBody(), FixedMath.fromInt(-1));
				} else if (Game.grid.sceneType == 4) {
					Game.grid.clampToBounds(this.getBody(), FixedMath.fromInt(1));
				} else {
					Game.grid.clampToBounds(this.getBody(), FixedMath.fromInt(3));
				}
				return;
			}
			case 0:
			case 2: {
				// Width times the fixed-point 0.5 gives half the screen width per 1024 ms. With
				// width 176 and dt 100 the hand moves 88 * 100 / 1024, about 8.6 pixels.
				int sensitivity = Game.screenWidth * HALF_SCALE;
				sensitivity = (sensitivity * dt) >> 10;
				int newX = this.getHandX();
				int newY = this.getHandY();
				if (directionX != 0) {
					// In minigame state 4 of state 7 the horizontal speed is tripled; vertical
					// speed keeps the normal value.
					if (Game.gameState == 7 && Game.minigame.state == 4) {
						sensitivity = Game.screenWidth * HALF_SCALE;
						sensitivity = ((sensitivity * dt) >> 10) * 3;
					}
					newX += (directionX < 0 ? -sensitivity : sensitivity);
					if (newX < 0) {
						newX = 0;
					}
					if (newX > FixedMath.fromInt(Game.screenWidth - 1)) {
						newX = FixedMath.fromInt(Game.screenWidth - 1);
					}
				}
				if (directionY != 0) {
					sensitivity = (Game.screenWidth * HALF_SCALE * dt) >> 10;
					newY += (directionY < 0 ? -sensitivity : sensitivity);
					if (newY < FixedMath.fromInt(Game.viewTop)) {
						newY = FixedMath.fromInt(Game.viewTop);
					}
					if (FixedMath.toInt(newY) <= Game.viewTop + Game.viewHeight - Game.screenHeight / 15 - 1) {

					} else {
						// The hand is kept above the bottom strip of the view, one fifteenth of
						// the screen height high.
						newY = FixedMath.fromInt(Game.viewTop + Game.viewHeight - Game.screenHeight / 15 - 1);
					}
				}
				this.setPosition(newX, newY);
				if (aimMode == 0) {
					this.startAim(HOLD_Y);
					return;
				}
				this.getBody().z = getDog().localPos.z;
				this.getBody().x = getDog().localPos.x;

				FixedMath normalX = Game.chaseCam.axisX;

				FixedMath finalPos = this.getBody();
				// The body starts at the dog and is shifted along the camera's X axis by
				// the hand's pixel offset from the screen centre divided by 32. A hand 40 pixels
				// right of centre shifts it 40 / 32 = 1.25 units.
				finalPos.x += FixedMath.mul(normalX.x, (getHandX() - FixedMath.fromInt(Game.screenWidth) / 2) >> 5);
				finalPos.z += FixedMath.mul(normalX.z, (getHandX() - FixedMath.fromInt(Game.screenWidth) / 2) >> 5);
				finalPos.y = HOLD_Y;

				this.moveTo(finalPos);
				this.placed = true;
				return;
			}
		}
		return;
	}

	private void nudgeBody(int x, int y, int z) {
		localPos.set(x, y, z);

	}

	public final void moveTo(FixedMath sourceLocalPos) {
		setLocalPos(sourceLocalPos);
	}

	public final FixedMath getBody() {
		return localPos;
	}

	public final boolean checkHit() {
		DogActor dog;
		if ((dog = getDog()) != null) {
			// The anchor is captured lazily on the first hit test if no aim has set it yet.
			if (!this.anchored) {
				this.anchorToHand();
			}
			if (this.anchored) {
				FixedMath anchorPos = Game.obtainVector("GameObj_Menu_Hand.java");
				anchorPos.set(this.anchor);
				FixedMath camPos = Game.camera.eyePos;
				anchorPos.sub(camPos);
				// anchor minus camera, negated, gives the direction from the anchor back toward
				// the camera, normalised before it is turned into the dog's frame.
				anchorPos.negate();
				anchorPos.normalize();

				int[] matrix = Game.acquireMatrix();

				FixedMath rayOrigin = Game.obtainVector("GameObj_Menu_Hand.java");
				FixedMath rayDir = Game.obtainVector("GameObj_Menu_Hand.java");

				// express the camera ray in the dog's frame before testing it
				dog.computePlacement(rayOrigin, rayDir);

				FixedMath.buildBasis(rayOrigin, rayDir, matrix);

				// The camera position is transformed with the full matrix, so it lands in the dog's
				// local frame as a point.
				FixedMath.transformPoint(matrix, camPos, rayOrigin);

				// The translation is zeroed before the direction is transformed, so the ray
				// direction is only rotated and never shifted by the object's position.
				FixedMath.setTranslation(matrix, 0, 0, 0);

				FixedMath.transformPoint(matrix, anchorPos, rayDir);

				boolean hit = (dog.checkBounds(rayOrigin, rayDir));
				Game.releaseVector(anchorPos);
				Game.releaseVector(rayOrigin);
				Game.releaseVector(rayDir);
				Game.releaseMatrix(matrix);
				if (hit) {
					this.hitU = MeshPart.hitU;
					this.hitV = MeshPart.hitV;
					return true;
				}
			}
		}
		return false;
	}

    public final void startAim(int height) {
		this.anchorToHand();
		this.updatePlaced(height);
	}

	private void anchorToHand() {
		Game.camera.screenToWorld(this.handPos, this.anchor);
		this.anchored = true;
	}

	private void updatePlaced(int height) {
		Camera camera = Game.camera;
		FixedMath direction = Game.obtainVector("GameObj_Menu_Hand.java");
		direction.set(this.anchor);
		direction.sub(camera.eyePos);

		// placed becomes true only when the ray from the camera through the anchor reaches the
		// plane at the given height; the hit point is written into the body.
		this.placed = FixedMath.rayToPlane(camera.eyePos, direction, this.getBody(), height);
		Game.releaseVector(direction);
	}

	/**
	 * Shifts the position history by one entry and appends the current screen position.
	 */
	private void recordHistory() {
		// Moves the pairs at indices 2..5 down to 0..3 before writing the newest pair, so index 4
		// and 5 always hold the current position.
		for (int pair = 0; pair < 2; pair++) {
			this.history[(pair << 1) + 0] = this.history[(pair << 1) + 2];
			this.history[(pair << 1) + 1] = this.history[(pair << 1) + 3];
		}
		this.history[4] = this.handPos.x;
		this.history[5] = this.handPos.y;
	}

	/**
	 * Sends the dog to the hand's world position when that grid cell is free,
	 * and shows the pet name next to the hand.
	 */
	private void tryAction() {
		PathGrid grid = Game.grid;

		if (!this.placed) {
			this.startAim(HOLD_Y);
		}

		FixedMath body = this.getBody();
		// The dog is only sent to cells the grid reports as free; otherwise nothing
		// happens.
		if (grid.isWalkable(body.x, body.z)) {
			getDog().beginPathMove(this.getBody(), null);
			this.mode = 1;
			this.hintText = DogScreen.petName;
			this.hintTimer = 700;
			this.sprite.init(9, 1, true, true, false, true, false);
			this.sprite.loops = 2;
			Game.playSound(15, 1);
		}
	}
}
