/*
 * Hero is a GameObject whose behaviour branches on its numeric type: types 57, 53, 184, 201, 202
 * and any type Game.isHeroType accepts each get their own setup in reloadAnim, per-frame logic in
 * update, response in activate, and drawing in renderAnim, renderModel and renderShadow.
 * reloadAnim picks meshes, heights and hit ranges and creates the type-57 players, and loadSprites
 * then gives them sequences and creates the hero players, so both must run before update or
 * renderAnim touch those players. Methods also pass state to each other through fields and flag
 * bits: flag 4096 with messageTimer for the mode-6 message box, flag 1024 for a pending item
 * pickup, and flag 512 with screenX/screenY for the type-57 overlay. Positions and sizes are
 * fixed-point ints where 65536 is 1.0, turned into pixels with >> 16 or FixedMath.toInt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public class Hero extends GameObject {
   /**
    * Height that reloadAnim gives type 201; alignToCamera reuses height as a forward offset.
    */
   public static final int TOY_HEIGHT = FixedMath.fromFloat(0.5F);
   /**
    * Height that reloadAnim gives type 184.
    */
   public static final int HEIGHT_184 = FixedMath.fromFloat(4.0F);
   /**
    * Height set by reloadAnim for every mesh-bearing type before the per-type overrides.
    */
   public static final int DEFAULT_HEIGHT = FixedMath.fromFloat(0.4F);
   public MeshPart mesh;
   public MeshPart shadowMesh;
   /**
    * Set per type in reloadAnim; alignToCamera places the object this far along the player's local
    * z axis.
    */
   public int height;
   /**
    * Uniform fixed-point scale for renderModel; the value 65536 (1.0) skips the extra scale
    * multiply.
    */
   public int scale;
   /**
    * Type 57 only, created in reloadAnim; drawn at the object's projected position, restarted by
    * onDispose and disabled by update when cooldown runs out.
    */
   public AnimPlayer ring = null;
   /**
    * Type-57 countdown in elapsed units: onDispose sets it to 200 and update subtracts elapsed
    * until it clamps to 0 and disables ring. While it is non-zero, onDispose does not restart
    * ring.
    */
   public int cooldown;
   /**
    * Type 57 only; renderAnim draws it at the cached screenX/screenY while flag 512 is set.
    */
   public AnimPlayer ringOverlay = null;
   /**
    * Pixel coordinates of ringOverlay, projected in update only when the overlay restarts.
    */
   public int screenX;
   public int screenY;
   /**
    * Per-update drop of type 57 while above y = 0; it is not scaled by elapsed.
    */
   public static final int SINK_RATE = FixedMath.fromFloat(0.3F);
   /**
    * Used only by types Game.usesEnergy accepts: update subtracts elapsed, and update and
    * renderModel stop acting once it is 0 or below.
    */
   public int energy;
   /**
    * Height that reloadAnim gives type 53.
    */
   public static final int ITEM_HEIGHT = FixedMath.fromFloat(2.0F);
   /**
    * Type 53: while positive, renderAnim shows the item label; onDispose sets it to 1 and update
    * subtracts elapsed.
    */
   public int labelTimer;
   /**
    * Type 53 item id: picks the label text, is passed to progress.isItemDone and
    * Game.onItemCollected, and variant 2 plays a sound in onDispose.
    */
   public int variant;
   /**
    * World point computed once in update under flag 2048; activate sends the player there and
    * update measures the remaining distance to it.
    */
   public FixedMath pickupPoint;
   /**
    * Hero state stored by setMode or forced to 6 by setPhase; it picks the update branch, which
    * AnimPlayer activate enables, and whether renderAnim draws the message box.
    */
   private int mode;
   /**
    * Frames the message box has been shown; at 50 renderAnim ends the box, and a key press in
    * update jumps it straight to 50.
    */
   private int messageTimer;
   /**
    * The three hero players are created in loadSprites, started by setMode, advanced in update and
    * drawn together at targetX/targetY.
    */
   private AnimPlayer limbLeft;
   private AnimPlayer limbRight;
   private AnimPlayer head;
   /**
    * Screen projection of localPos, refreshed by update every frame for hero types.
    */
   private int targetX;
   private int targetY;
   /**
    * Set only through setPhase; renderAnim maps it to a pair of text ids and an icon frame.
    */
   private int messageType;
   /**
    * Assigned in loadSprites; renderAnim takes both the icon frame and the icon's height for the
    * box layout from it.
    */
   public AnimSequence icon;
   /**
    * Total offset given to setAnchor; update spreads it over savedRange steps while flag 64 is
    * set.
    */
   public int savedX;
   public int savedY;
   public int savedZ;
   /**
    * Number of update steps the stored offset is split into; stepCount counts how many have run.
    */
   public int savedRange;
   /**
    * Position that onStart moves the object back to, stored by setBounds.
    */
   public int anchorX;
   public int anchorY;
   public int anchorZ;
   /**
    * Reset to 1600 by both the constructor and onStart.
    */
   public int maxRange;
   public int flag;
   /**
    * Steps of the stored offset already applied; the constructor and onStart reset it to 0.
    */
   public int stepCount;

   /**
    * Starts at unit scale with bits 1024, 128, 256, 64 and 8192 cleared, so no pickup is pending,
    * no stepping motion runs and isLocked is false. Meshes and animation players are attached
    * later by reloadAnim and loadSprites.
    */
   public Hero() {
      this.icon = null;
      this.pickupPoint = new FixedMath();
      this.limbLeft = null;
      this.limbRight = null;
      this.head = null;
      this.scale = 65536;
      this.labelTimer = 0;
      this.setFlag(1024, false);
      this.setFlag(128, false);
      this.setFlag(256, false);
      this.setFlag(64, false);
      this.stepCount = this.flag = 0;
      this.maxRange = 1600;
      this.setFlag(8192, false);
   }

   /**
    * Drops only the mesh references; reloadAnim assigns them again and the animation players are
    * kept.
    */
   public void dispose() {
      this.mesh = this.shadowMesh = null;
   }

   /**
    * Inactive hero types draw their three players here and, in mode 6, the message box; active
    * type 57 draws its ring and overlay, and active type 53 draws its name label near the pointer.
    * Every other case draws nothing.
    */
   public void renderAnim(Graphics graphics) {
      if(!this.isHidden()) {
         if(!this.isActive()) {
            if(Game.isHeroType(this.type)) {
               // The pointer is hidden while any of the three hero animations is enabled.
               if(this.limbLeft.isEnabledFlag() || this.limbRight.isEnabledFlag() || this.head.isEnabledFlag()) {
                  Game.pointer.setActive(false);
               }

               this.limbLeft.draw(graphics, this.targetX, this.targetY);
               this.limbRight.draw(graphics, this.targetX, this.targetY);
               this.head.draw(graphics, this.targetX, this.targetY);
               // For example, messageType 3 shows text 28 then 29 with icon frame 1, and
               // messageType 6 shows text 27 alone with frame 5 + DogScreen.savedFlag, which
               // activate wraps by subtracting 7.
               if(this.mode == 6) {
                  int frame = -1;
                  int textId = -1;
                  int extraTextId = -1;
                  switch(this.messageType) {
                  case 0:
                     break;
                  case 1:
                  case 2:
                     textId = 30;
                     extraTextId = 31;
                     frame = 3;
                     break;
                  case 3:
                     textId = 28;
                     extraTextId = 29;
                     frame = 1;
                     break;
                  case 4:
                     textId = 32;
                     extraTextId = 33;
                     frame = 0;
                     break;
                  case 5:
                     textId = 36;
                     extraTextId = 37;
                     frame = 4;
                     break;
                  case 6:
                     textId = 27;
                     extraTextId = -1;
                     frame = 5 + DogScreen.savedFlag;
                     break;
                  default:
                     textId = 34;
                     extraTextId = 35;
                     frame = 2;
                  }

                  // Message box with an icon above the text, shown for a limited number of frames
                  if(this.messageTimer < 50 && this.hasFlag(4096)) {
                     // The box appears only once limbLeft has finished and outside stage 52, but
                     // the timer below still counts every frame.
                     if(Game.progress.stage != 52 && this.limbLeft.isFinished()) {
                        // Sizes scale from a 176-pixel baseline: on a 240-wide screen the box is
                        // 130 * 240 / 176 = 177 pixels wide.
                        int boxWidth = 130 * Game.screenWidth / 176;
                        byte[] text = Game.getText(2, textId);
                        // The two texts are joined with a space (char 32) in the shared
                        // Game.textBuffer, emptied first by zeroing its first byte.
                        if(extraTextId != -1) {
                           Game.textBuffer[0] = 0;
                           AnimSequence.appendString(Game.textBuffer, text);
                           AnimSequence.appendChar(Game.textBuffer, 32);
                           AnimSequence.appendString(Game.textBuffer, Game.getText(2, extraTextId));
                           text = Game.textBuffer;
                        }

                        // Height is a text block (lines times 1.25 line heights plus 3) over an
                        // icon block (1.25 icon heights plus 3). With 12-pixel lines, 2 lines and
                        // a 20-pixel icon: 33 + 28 = 61.
                        int lines = Game.font.countWrappedLines(text, boxWidth - 10 * Game.screenWidth / 176);
                        int lineHeight = Game.font.getBaseHeight();
                        int iconHeight = this.icon.getEntryHeight(0);
                        int textHeight = lineHeight * lines * 5 / 4 + 3;
                        int iconSpace = iconHeight * 5 / 4 + 3;
                        int boxHeight = textHeight + iconSpace;
                        Game.drawPanel(graphics, Game.screenWidth / 2 - boxWidth / 2, Game.screenHeight / 2 - boxHeight / 2, boxWidth, boxHeight, 16777215, 5263464);
                        if(this.icon != null) {
                           // Icon and text share the screen centre horizontally; the icon sits
                           // half the text block above centre and the text half the icon block
                           // below it.
                           this.icon.drawGlyph(graphics, frame, 0, Game.screenWidth / 2, Game.screenHeight / 2 - textHeight / 2, 0, 0, 0);
                        }

                        Game.drawText(graphics, text, Game.screenWidth / 2, Game.screenHeight / 2 + iconSpace / 2, 3, 1);
                     }

                     // The early return keeps the box up; after 50 frames control falls through to
                     // the reset below.
                     ++this.messageTimer;
                     Game.pointer.setActive(false);
                     return;
                  }

                  // setPhase(0) keeps mode 6 but sets messageType 0; with flag 4096 cleared, the
                  // box stays hidden until activate sets the flag again.
                  this.setPhase(0);
                  this.setFlag(4096, false);
                  this.messageTimer = 0;
               }
            }

            return;
         }

         // The ring follows the object's current projection each frame, while the overlay uses the
         // coordinates cached in update.
         if(this.type == 57) {
            FixedMath pos = this.getScreenPos();
            this.ring.draw(graphics, pos.x >> 16, pos.y >> 16);
            if(this.hasFlag(512)) {
               graphics.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.viewHeight);
               this.ringOverlay.draw(graphics, this.screenX, this.screenY);
            }
         } else if(this.type == 53 && this.labelTimer > 0 && (Game.gameState == 0 || Game.gameState == 8 || Game.gameState == 21)) {
            int textId;
            switch(this.variant) {
            case 0:
               textId = 140;
               break;
            case 1:
               textId = 141;
               break;
            case 2:
               textId = 142;
               break;
            case 3:
               textId = 143;
               break;
            case 4:
               textId = 144;
               break;
            case 6:
               textId = 147;
               break;
            case 7:
               textId = 146;
               break;
            case 11:
               textId = 145;
               break;
            case 5:
            case 8:
            case 9:
            default:
               textId = -1;
            }

            if(textId != -1) {
               // The label is anchored to the pointer's hand position and drawn 25 pixels above
               // it.
               FixedMath cursorPos = Game.pointer.handPos;
               int labelX = cursorPos.x >> 16;
               int labelY = cursorPos.y >> 16;
               byte[] text = Game.getText(2, textId);
               int textWidth = Game.font.measureText(text);
               graphics.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.viewHeight);
               // Label width is 1.25 text widths plus 6, so 80-pixel text gives 106. It normally
               // starts 10 pixels left of the pointer; with view 0..176 and pointer x 100, 90 +
               // 106 > 176, so x becomes 70.
               int labelWidth = textWidth * 5 / 4 + 6;
               // Keep the label inside the clip area
               if(labelX - 10 + labelWidth > Game.viewLeft + Game.viewWidth) {
                  labelX = Game.viewLeft + Game.viewWidth - labelWidth;
               } else if(labelX - 10 < Game.viewLeft) {
                  labelX = Game.viewLeft;
               } else {
                  labelX -= 10;
               }

               Game.drawText(graphics, labelX, labelY - 25, labelWidth, Game.font.getBaseHeight() * 5 / 4 + 3, 16777215, text, 1);
            }
         }
      }

   }

   /**
    * Skips hidden, inactive or meshless objects, energy users with no energy, and spheres the
    * camera cannot see. The matrix is built from localPos and angles, then the parent matrix is
    * applied, then the scale, then it is converted to the transform used for drawing.
    */
   public void renderModel(int[] matrix) {
      if(!this.isHidden() && this.isActive() && this.mesh != null && (!Game.usesEnergy(this.type) || this.hasEnergy()) && Game.camera.isSphereVisible(this.localPos, this.mesh.radius)) {
         Graphics3D g3d = Game.graphics3D;
         // toAngles writes into this.angles, so billboard types keep the camera-facing rotation
         // after this call.
         if(Game.isBillboard(this.type)) {
            // Turn towards the camera
            FixedMath toCamera;
            (toCamera = Game.obtainVector("GameStaticObject.java")).set(Game.camera.eyePos);
            toCamera.sub(this.localPos);
            FixedMath.toAngles(toCamera, this.angles);
            Game.releaseVector(toCamera);
         }

         FixedMath.buildMatrix(this.localPos, this.angles, GameObject.tmpMatrixA);
         if(matrix != null) {
            FixedMath.multiply(GameObject.tmpMatrixA, matrix);
         }

         if(this.scale != 65536) {
            FixedMath.setScale(GameObject.tmpMatrixB, this.scale, this.scale, this.scale);
            FixedMath.multiply(GameObject.tmpMatrixA, GameObject.tmpMatrixB, 0);
         }

         FixedMath.toTransform(GameObject.tmpMatrixA, GameObject.transform);
         // Meshes come from the shared Game.meshes table, so depth flags are switched off only for
         // this draw and turned back on afterwards for other users of the same mesh.
         if(Game.depthOverride && Game.ignoresDepth(this.type)) {
            this.mesh.setDepthFlags(false, false);
         }

         this.mesh.renderPart(g3d, GameObject.transform);
         if(Game.depthOverride && Game.ignoresDepth(this.type)) {
            this.mesh.setDepthFlags(true, true);
         }
      }

   }

   /**
    * Draws the shadow on the ground plane: y is set to 0 for the visibility test and the matrix,
    * then restored at the end on every path. Only the yaw (angles.y) is used, so the shadow stays
    * flat, and nothing is drawn when the object is not above ground.
    */
   public final void renderShadow(int[] matrix) {
      if(this.isActive() && this.shadowMesh != null) {
         int savedHeight = this.localPos.y;
         this.localPos.y = 0;
         if(savedHeight > 0 && Game.camera.isSphereVisible(this.localPos, this.shadowMesh.radius)) {
            Graphics3D g3d = Game.graphics3D;
            FixedMath direction;
            (direction = Game.obtainVector("GameStaticObject.java")).set(0, this.angles.y, 0);
            FixedMath.buildMatrix(this.localPos, direction, GameObject.tmpMatrixA);
            Game.releaseVector(direction);
            // Type 202's shadow is narrowed to 0.6 in x and z.
            if(this.type == 202) {
               FixedMath.setScale(GameObject.tmpMatrixB, FixedMath.fromFloat(0.6F), FixedMath.fromFloat(1.0F), FixedMath.fromFloat(0.6F));
               FixedMath.multiply(GameObject.tmpMatrixA, GameObject.tmpMatrixB, 0);
            }

            if(this.type == 184) {
               FixedMath.setScale(GameObject.tmpMatrixB, FixedMath.fromFloat(1.3F), FixedMath.fromFloat(1.0F), FixedMath.fromFloat(0.6F));
               FixedMath.multiply(GameObject.tmpMatrixA, GameObject.tmpMatrixB, 0);
               // For type 184 the shadow is stretched and then moved by 1.0 along x, which
               // matches the 0.7 x-offset used in adjustPosition().
               FixedMath.translate(GameObject.tmpMatrixB, FixedMath.fromFloat(1.0F), 0, 0);
               FixedMath.multiply(GameObject.tmpMatrixA, GameObject.tmpMatrixB);
            }

            if(matrix != null) {
               FixedMath.multiply(GameObject.tmpMatrixA, matrix);
            }

            FixedMath.toTransform(GameObject.tmpMatrixA, GameObject.transform);
            this.shadowMesh.renderPart(g3d, GameObject.transform);
         }

         this.localPos.y = savedHeight;
      }

   }

   /**
    * Types 223 and 224 get no mesh, so renderModel skips them, and they keep their earlier height
    * and hit range. Every other type takes the mesh at its own index, an optional shadow mesh,
    * then a height and hit range by type.
    */
   public void reloadAnim() {
      this.mesh = null;
      if(this.type != 223 && this.type != 224) {
         try {
            // An out-of-range sequence index throws here and is caught below. shadowMesh is left as
            // it was when there is no shadow mesh.
            this.mesh = Game.meshes[this.type];
            int shadowIndex = Game.getShadowMeshIndex(this.type);
            if(shadowIndex >= 0) {
               this.shadowMesh = Game.meshes[shadowIndex];
            }
         } catch (Exception e) {
            // a missing mesh falls back to the default one below
         }

         if(this.mesh == null) {
            // Index 1 is the fallback when the slot is empty or the lookup threw.
            this.mesh = Game.meshes[1];
         }

         this.height = DEFAULT_HEIGHT;
         this.hitRange = 10;
         if(this.type == 201) {
            this.height = TOY_HEIGHT;
            this.hitRange = 15;
         } else if(this.type == 184) {
            this.height = HEIGHT_184;
            this.hitRange = 15;
         } else if(this.type == 202) {
            this.setSolid(true);
         } else if(this.type == 57) {
            this.height = FixedMath.fromFloat(10.0F);
            this.hitRange = 10;
            this.cooldown = 0;
            this.setFlag(512, false);
            this.setSolid(true);
            // Fresh players are made on each reload; loadSprites must follow to give them
            // sequences before update or renderAnim use them.
            this.ring = new AnimPlayer();
            this.ringOverlay = new AnimPlayer();
         } else if(this.type == 53) {
            this.height = ITEM_HEIGHT;
            this.hitRange = 20;
         } else if(this.type == 186) {
            this.setSolid(true);
         } else if(this.type == 130) {
            this.setSolid(true);
         }

         // This check comes after the type chain, so hero types always end with hit range 20 and a
         // reset message and mode state.
         if(Game.isHeroType(this.type)) {
            this.messageTimer = 0;
            this.mode = 0;
            this.targetX = 0;
            this.targetY = 0;
            this.messageType = 0;
            this.hitRange = 20;
         }
      }

   }

   /**
    * The energy gate comes first, so energy users with no energy skip everything, including the
    * stepping motion. After that, one branch runs per type: 57, then 53, then hero types.
    */
   public void update(int elapsed) {
      if(Game.usesEnergy(this.type)) {
         if(!this.hasEnergy()) {
            return;
         }

         // Energy may go below zero; hasEnergy treats any value up to 0 as empty.
         this.energy -= elapsed;
      }

      // Move by one fraction of the stored offset per update
      if(this.hasFlag(64) && this.stepCount < this.savedRange) {
         FixedMath step;
         (step = Game.obtainVector("GameStaticObject.java")).set(this.savedX, this.savedY, this.savedZ);
         // savedRange steps each add savedX/Y/Z divided by savedRange, so together they move the
         // object by the whole stored offset. For example, an offset of 10.0 over 5 steps adds 2.0
         // per update. The guard stepCount < savedRange stops the motion after exactly savedRange
         // updates, and it also keeps a zero range from reaching the divide.
         step.divide(FixedMath.fromInt(this.savedRange));
         this.localPos.add(step);
         ++this.stepCount;
         Game.releaseVector(step);
      }

      if(this.type == 57) {
         if(this.isActive()) {
            // With cooldown 200 and elapsed 50 per update, the ring is disabled on the fourth
            // update.
            if(this.cooldown != 0) {
               this.cooldown -= elapsed;
               if(this.cooldown <= 0) {
                  this.cooldown = 0;
                  this.ring.disable();
               }
            }

            // The object sinks by SINK_RATE each update and is held at ground level (y = 0).
            if(this.localPos.y > 0) {
               this.localPos.y -= SINK_RATE;
            } else {
               this.localPos.y = 0;
            }

            this.ringOverlay.setFlag(8);
            // The overlay is restarted and its screen position re-projected only when it is not
            // yet running or has finished. Between restarts, renderAnim() keeps drawing at the cached
            // screenX/screenY.
            if(!this.hasFlag(512) || this.ringOverlay.isFinished()) {
               this.ringOverlay.init(19, 1, true, true, false, true, false);
               FixedMath position = Game.obtainVector("GameStaticObject.java");
               // adjustPosition yields localPos here, because its 0.7 shift applies only to type
               // 184.
               this.adjustPosition(position);
               FixedMath screenPos = Game.obtainVector("GameStaticObject.java");
               Game.camera.projectPoint(position, screenPos);
               this.screenX = FixedMath.toInt(screenPos.x);
               this.screenY = FixedMath.toInt(screenPos.y);
               this.setFlag(512, true);
               Game.releaseVector(position);
               Game.releaseVector(screenPos);
            }

            this.ringOverlay.advance(elapsed);
            return;
         }
      } else {
         // Type 53 caches its pickup point, follows progress.isItemDone for its active state,
         // counts down the label, and finishes a pending pickup.
         if(this.type == 53) {
            if(!this.hasFlag(2048)) {
               FixedMath localOffset = Game.obtainVector("GameStaticObject.java");
               // The pickup point sits 6 units along the object's local z axis, turned by its
               // heading. It is computed once and cached in pickupPoint, with flag 2048 marking it as
               // done.
               localOffset.set(0, 0, -FixedMath.fromInt(6));
               FixedMath.transform(this.localPos, this.angles, localOffset, this.pickupPoint);
               this.setFlag(2048, true);
               Game.releaseVector(localOffset);
            }

            // Active state is re-read from progress on every update, so it overrides any setActive
            // made elsewhere.
            this.setActive(Game.progress.isItemDone(this.variant));
            if(this.labelTimer > 0) {
               this.labelTimer -= elapsed;
            }

            // The distance vector is obtained on every update but compared only while flag 1024
            // marks a pickup started by activate.
            DogActor unit = Game.player;
            FixedMath distance = Game.obtainVector("GameStaticObject.java");
            distance.set(this.pickupPoint);
            distance.sub(unit.localPos);
            if(this.hasFlag(1024)) {
               // The reach is 5 units, or 20 when controlState is 2. Once inside it, the pickup
               // fires once: the flag is cleared, the player stops, takes state 69 and
               // Game.onItemCollected runs.
               int reach = 5;
               if(Game.controlState == 2) {
                  reach = 20;
               }

               if(distance.length() < FixedMath.fromFloat(reach)) {
                  this.setFlag(1024, false);
                  unit.resetMove();
                  unit.isMoving = false;
                  unit.setTargetState(69, -1);
                  Game.onItemCollected(this.variant);
               }
            }

            Game.releaseVector(distance);
            return;
         }

         // Hero types re-project their screen anchor every update, so the sprites follow the
         // object as the camera moves.
         if(Game.isHeroType(this.type)) {
            if(this.mode == 6) {
               // A key press while the box is up (timer above 0) sets the timer to 50 so
               // renderAnim closes the box on its next frame; flushInput consumes the press.
               if(this.messageTimer > 0 && this.hasFlag(4096) && Game.isKeyPressed(262656)) {
                  this.messageTimer = 50;
                  this.setFlag(4096, false);
                  Game.flushInput();
               }

               FixedMath screenPos = Game.obtainVector("GameStaticObject.java");
               Game.camera.projectPoint(this.localPos, screenPos);
               this.targetX = FixedMath.toInt(screenPos.x);
               this.targetY = FixedMath.toInt(screenPos.y);
               if(this.limbLeft != null && this.limbLeft.sequence != null) {
                  this.limbLeft.advance(elapsed);
               }

               if(this.head.sequence != null) {
                  this.head.advance(elapsed);
               }

               Game.releaseVector(screenPos);
               // For type 187, once the left-limb animation finishes, the camera returns to mode 1
               // following the pointer and flag 8 is cleared on the players.
               if(this.type == 187 && this.limbLeft.isEnabledFlag() && this.limbLeft.isFinished()) {
                  Game.chaseCam.setMode(1);
                  Game.chaseCam.setTarget(0, Game.pointer, true);
                  this.limbLeft.clearFlag(8);
                  this.head.clearFlag(8);
                  Game.playSound(11, 1);
               }

               return;
            }

            FixedMath screenPos = Game.obtainVector("GameStaticObject.java");
            Game.camera.projectPoint(this.localPos, screenPos);
            this.targetX = FixedMath.toInt(screenPos.x);
            this.targetY = FixedMath.toInt(screenPos.y);
            if(this.limbLeft != null && this.limbLeft.sequence != null) {
               this.limbLeft.advance(elapsed);
            }

            if(this.head.sequence != null) {
               this.head.advance(elapsed);
            }

            Game.releaseVector(screenPos);
            // limbRight is advanced without a null check, so loadSprites must have run for hero
            // types.
            this.limbRight.advance(elapsed);
            // The scene ends when type 187's left-limb animation finishes, or when the
            // right-limb animation finishes in mode 2.
            if(this.type == 187 && this.limbLeft.isEnabledFlag() && this.limbLeft.isFinished() || this.mode == 2 && this.limbRight.isEnabledFlag() && this.limbRight.isFinished()) {
               Game.playSound(11, 1);
               Game.chaseCam.setMode(1);
               Game.chaseCam.setTarget(0, Game.pointer, true);
               this.limbLeft.clearFlag(8);
               this.limbRight.clearFlag(8);
               this.head.clearFlag(8);
            }

            return;
         }
      }

   }

   /**
    * Does nothing for inactive objects; otherwise it runs one response picked by type.
    */
   public void activate() {
      if(this.isActive()) {
         if(this.type == 184) {
            Game.grid.overlay.enable();
            return;
         }

         // Type 201 starts phase 2 of the scripted stage: the timer is reset, the partner is
         // stopped, the effect is started, the marker is placed and turned, and the player takes
         // state 5.
         if(this.type == 201) {
            Game.scriptedStage.timer = 0;
            Game.scriptedStage.scripted = true;
            Game.scriptedStage.partner.clearPath();
            Game.scriptedStage.partner.halt();
            Game.scriptedStage.effect.init(9, 1, true, false, false, true, true);
            Game.scriptedStage.marker.setLocalPos(Game.scriptedStage.markerPosition);
            Game.scriptedStage.marker.angles.x = Game.scriptedStage.markerHeading;
            Game.scriptedStage.phase = 2;
            Game.player.resetMove();
            Game.player.setTargetState(5, -1);
            return;
         }

         // From stage 13 on, type 57 is deactivated and flag 512 is cleared, so renderAnim stops
         // drawing it; before that stage it does nothing.
         if(this.type == 57) {
            if(Game.progress.stage >= 13) {
               this.setActive(false);
               this.ring.disable();
               this.setFlag(512, false);
            }

            return;
         }

         if(this.type == 53) {
            // The player walks to pickupPoint with the camera following; flag 1024 lets update
            // complete the pickup on arrival.
            if(Game.gameState == 0 || Game.gameState == 21 || Game.gameState == 8) {
               DogActor player;
               (player = Game.player).idleState = 55;
               player.beginPathMove(this.pickupPoint, null);
               player.isMoving = true;
               Game.chaseCam.setTarget(1, player, !GameObject.isStatic());
               Game.resetSelection(0);
               Game.setInputState(0, 1);
               this.setFlag(1024, true);
            }

            return;
         }

         // Hero types first advance the shared DogScreen.savedFlag counter, then either open the
         // mode-6 message box or start the mode's scene animation.
         if(Game.isHeroType(this.type)) {
            Game.setInputState(0, 1);
            if(this.mode == 6 && this.messageType == 6 || this.mode == 0) {
               // In mode 0, the counter only advances from chapter 52 on. In mode 6 with
               // messageType 6, it always advances.
               if(this.mode != 0 || Game.progress.stage >= 52) {
                  ++DogScreen.savedFlag;
               }

               // Wraps the counter into 0..6: an increment from 6 to 7 becomes 0.
               if(DogScreen.savedFlag >= 7) {
                  DogScreen.savedFlag -= 7;
               }
            }

            if(this.mode == 6) {
               FixedMath distance;
               (distance = Game.obtainVector("GameStaticObject.java")).set(this.localPos);
               distance.sub(Game.player.localPos);
               // y is zeroed so only the horizontal distance to the player counts.
               distance.y = 0;
               int length = distance.length();
               Game.releaseVector(distance);
               // Push back along x when the unit stands too close
               if(length < FixedMath.fromInt(1)) {
                  FixedMath position = this.localPos;
                  int oldX = position.x;
                  // Moves the object 1.0 unit toward zero along x, keeping the sign of x: with
                  // x = 3.0 the result is 2.0, with x = -3.0 it is -2.0. At x == 0 it moves to
                  // 1.0.
                  position.x = oldX - (oldX > 0 ? FixedMath.fromInt(1) : -FixedMath.fromInt(1));
                  this.setLocalPos(position);
               }

               this.messageTimer = 0;
               // arms the message box that renderAnim shows and a key press closes
               this.setFlag(4096, true);
               // Going inactive sends renderAnim into the branch that draws the hero sprites and
               // message box, while the camera frames the companion and this object.
               this.setActive(false);
               Game.chaseCam.setMode(1);
               Game.chaseCam.setTarget(0, Game.getCompanion(), false);
               Game.chaseCam.setTarget(1, this, true);
               this.limbLeft.setFlag(8);
               this.head.setFlag(8);
               Game.scriptedStage.refresh();
               return;
            }

            // Outside mode 6, the same camera setup runs. Mode 2 enables limbRight and plays sound
            // 63; other modes enable limbLeft. update ends the scene when that animation finishes.
            this.setActive(false);
            Game.chaseCam.setMode(1);
            Game.chaseCam.setTarget(0, Game.getCompanion(), false);
            Game.chaseCam.setTarget(1, this, true);
            if(this.mode == 2) {
               this.limbRight.setFlag(8);
            } else {
               this.limbLeft.setFlag(8);
            }

            this.head.setFlag(8);
            Game.scriptedStage.refresh();
            if(this.mode == 2) {
               Game.playSound(63, 1);
            }

            return;
         }
      }

   }

   /**
    * Only active objects react. For type 57, the ring restarts only when it is not already
    * cooling, and cooldown is then reset to 200, so repeated calls extend the cooldown without
    * restarting the ring.
    */
   public final void onDispose() {
      if(this.isActive()) {
         if(this.type == 57) {
            if(this.cooldown == 0) {
               this.ring.init(0, 1, true, true, true, true, false);
            }

            this.cooldown = 200;
         } else if(this.type == 53) {
            if(2 == this.variant) {
               Game.playSound(30, 1);
            }

            // labelTimer > 0 makes renderAnim() show the item label until update() counts it back down.
            this.labelTimer = 1;
         }

      }
   }

   /**
    * Type 57 gives sequences to the players reloadAnim created, so it must run after reloadAnim.
    * Hero types create their players on the first call, reuse them afterwards, and reset them to
    * their starting indices.
    */
   public final void loadSprites() {
      if(this.type == 57) {
         this.ring.sequence = Game.animSequences[25];
         this.ring.init(0, 1, true, true, true, false, false);
         this.ringOverlay.sequence = Game.animSequences[29];
         this.ringOverlay.init(19, 1, false, false, false, true, true);
      }

      if(Game.isHeroType(this.type)) {
         if(this.limbLeft == null) {
            this.limbLeft = new AnimPlayer();
         }

         if(this.limbRight == null) {
            this.limbRight = new AnimPlayer();
         }

         if(this.head == null) {
            this.head = new AnimPlayer();
         }

         this.limbLeft.sequence = Game.animSequences[2];
         this.limbRight.sequence = Game.animSequences[22];
         this.head.sequence = Game.animSequences[29];
         this.icon = Game.animSequences[20];
         this.limbLeft.init(0, 1, true, true, true, false, false);
         this.limbRight.init(0, 1, true, true, true, false, false);
         this.head.init(14, 1, true, true, true, false, false);
      }

   }

   public boolean canCollide() {
      return true;
   }

   /**
    * Returns a copy of localPos, shifted 0.7 along x for type 184; checkHit and the type-57
    * overlay projection use it.
    */
   public void adjustPosition(FixedMath result) {
      result.set(this.localPos);
      if(this.type == 184) {
         result.x += FixedMath.fromFloat(0.7F);
      }

   }

   /**
    * Type 53 uses its own hit test only when tool type 4 is selected in scripted phase 1, and then
    * it compares only the horizontal screen distance. With hit range 20, tolerance 10 and a
    * 176-wide screen, (30 * 176 / 176) / 2 = 15 pixels. lastHitDist gets the distance on a hit and
    * -1 on a miss.
    */
   public final boolean checkHit(int pointerX, int pointerY, int tolerance) {
      if(this.type == 53 && Game.selectedTool != null && Game.selectedTool.type == 4 && Game.scriptedStage.phase == 1) {
         if(!this.isActive()) {
            GameObject.lastHitDist = -1;
            return false;
         } else {
            FixedMath position = Game.obtainVector("GameStaticObject.java");
            this.adjustPosition(position);
            Game.camera.projectPoint(position, this.screenPos);
            Game.releaseVector(position);
            int distance = FixedMath.abs(this.screenPos.x - pointerX);
            if(FixedMath.fromInt((this.hitRange + tolerance) * Game.screenWidth / 176 / 2) >= distance) {
               GameObject.lastHitDist = distance;
               return true;
            } else {
               GameObject.lastHitDist = -1;
               return false;
            }
         }
      } else {
         return super.checkHit(pointerX, pointerY, tolerance);
      }
   }

   /**
    * True only for active objects whose type is in the fixed list or is a hero type.
    */
   public boolean isInteractive() {
      if(!this.isActive()) {
         return false;
      } else {
         int id;
         return (id = this.type) == 199 || id == 200 || id == 184 || id == 201 || id == 170 || id == 202 || id == 57 || id == 53 || Game.isHeroType(this.type);
      }
   }

   /**
    * Puts the object height units along the player's local z axis, turned by the player's angles.
    */
   public final void alignToCamera() {
      FixedMath localOffset;
      (localOffset = Game.obtainVector("GameStaticObject.java")).set(0, 0, this.height);
      FixedMath.transform(Game.player.localPos, Game.player.angles, localOffset, this.localPos);
      Game.releaseVector(localOffset);
   }

   public final boolean hasEnergy() {
      return this.energy > 0;
   }

   /**
    * Starts the player that matches the new mode at that mode's index, and restarts head at 14.
    * Mode 3 uses index 3 from stage 39 on and index 2 before that. Mode 4 and out-of-range values
    * start no animation but are still stored.
    */
   public final void setMode(int newMode) {
      switch(newMode) {
      case 0:
         this.limbLeft.init(0, 1, true, true, true, false, false);
         this.head.init(14, 1, true, true, true, false, false);
         break;
      case 1:
         this.limbLeft.init(4, 1, true, true, true, false, false);
         this.head.init(14, 1, true, true, true, false, false);
         break;
      case 2:
         this.limbRight.init(0, 1, true, true, true, false, false);
         this.head.init(14, 1, true, true, true, false, false);
         break;
      case 3:
         boolean lateChapter = false;
         if(Game.progress.stage >= 39) {
            lateChapter = true;
         }

         this.limbLeft.init(2 + (lateChapter?1:0), 1, true, true, true, false, false);
         this.head.init(14, 1, true, true, true, false, false);
         break;
      case 4:
      default:
         break;
      case 5:
         this.limbLeft.init(5, 1, true, true, true, false, false);
         this.head.init(14, 1, true, true, true, false, false);
         break;
      case 6:
         this.limbLeft.init(1, 1, true, true, true, false, false);
         this.head.init(14, 1, true, true, true, false, false);
      }

      this.mode = newMode;
   }

   /**
    * Every phase switches to mode 6. Phases outside 0..6 become messageType 7, which renderAnim() shows
    * with the default text.
    */
   public final void setPhase(int phase) {
      this.mode = 6;
      switch(phase) {
      case 0:
         this.messageType = 0;
         return;
      case 1:
         this.messageType = 1;
         return;
      case 2:
         this.messageType = 2;
         return;
      case 3:
         this.messageType = 3;
         return;
      case 4:
         this.messageType = 4;
         return;
      case 5:
         this.messageType = 5;
         return;
      case 6:
         this.messageType = 6;
         return;
      default:
         this.messageType = 7;
      }
   }

   /**
    * Stores the offset and step count for the stepping motion in update, which runs only while
    * flag 64 is set.
    */
   public final void setAnchor(FixedMath anchor, int range) {
      this.savedX = anchor.x;
      this.savedY = anchor.y;
      this.savedZ = anchor.z;
      this.savedRange = range;
      // Flag 8192, which isLocked() reports, is only set for a non-zero offset. A zero offset
      // leaves the flag as it was.
      if(!anchor.isAt(0, 0, 0)) {
         this.setFlag(8192, true);
      }

   }

   public final boolean isLocked() {
      return this.hasFlag(8192);
   }

   /**
    * Stores the position that onStart restores.
    */
   public final void setBounds(FixedMath bounds) {
      this.anchorX = bounds.x;
      this.anchorY = bounds.y;
      this.anchorZ = bounds.z;
   }

   /**
    * Resets the stepping motion and flag bits 128, 256 and 64, then moves the object to the
    * position stored by setBounds. Flag 8192 is not cleared, so isLocked keeps its value.
    */
   public void onStart() {
      this.stepCount = 0;
      this.maxRange = 1600;
      this.setFlag(128, false);
      this.setFlag(256, false);
      this.setFlag(64, false);
      this.flag = 0;
      this.setLocalPos(this.anchorX, this.anchorY, this.anchorZ);
   }

   /**
    * True when setAnchor gave a positive step count; update's step guard also stops at a count of
    * 0.
    */
   public final boolean hasSavedRange() {
      return this.savedRange > 0;
   }

   public final boolean hasSavedY() {
      return this.savedY != 0;
   }
}
