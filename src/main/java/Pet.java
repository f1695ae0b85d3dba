/*
 * Runs a step-by-step tutorial driven by a table of 21-byte rows that load() reads from a
 * resource. setStage picks the current row, and startAction begins it only when the caller's
 * action id matches that row's first byte. update and advance then move through the row's text ids
 * on a key press once a one-second timer has run out. When the row ends, runAction aims the
 * pointer sprite at a play slot, a grid cell or an object, applyEffect may place a hero and start
 * the runner, and stage moves on unless paused. draw renders the growing text window, particles,
 * pointer and arrow glyphs from the same public fields, so load must come before setStage,
 * startAction, update or draw.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Pet {

    /**
     * Pointer sprite; show() starts it and sets active, and computeTarget repositions it on every
     * update and draw.
     */
    public AnimPlayer sprite = new AnimPlayer();
    /**
     * Receives the pointer's screen position from computeTarget, already shifted by the fixed
     * offset.
     */
    public FixedMath point;
    public boolean inRange;
    // сценарий обучения: по 21 байту на каждый шаг
    public byte[] actionTable;
    public boolean finished;
    public int actionId;
    public boolean active;
    /**
     * How computeTarget finds the pointer: 1 uses screenX/screenY, 2 projects targetX/Y/Z, 4
     * follows target, 5 centres on play slot targetSlot; any other value leaves the point
     * unchanged apart from the offset.
     */
    public int targetMode;
    public int targetY;
    public int screenY;
    public int targetX;
    public int screenX;
    public int targetZ;
    public int targetSlot;
    public GameObject target;
    /**
     * Milliseconds left before a key press can advance the step; startAction and each accepted
     * press set it back to 1000.
     */
    public int timer;
    public int clock;
    public int currentAction;
    /**
     * Index of the current text id, read from row byte 8 + step and held below the row's step
     * count in byte 13.
     */
    public int step;
    public boolean sleeping;
    public boolean soundPlayed;
    /**
     * Row index into actionTable; 63 is treated as the end of the tutorial by setStage,
     * startAction and advance.
     */
    public int stage;
    /**
     * Grows 0..3 by one per advance and scales the text window height in draw.
     */
    public int growStep;
    public boolean triggerPending;
    public int triggerId;
    /**
     * While 0, every finished row advances stage; once a row with byte 4 set makes it 2, only rows
     * with byte 1 set advance it, until load resets it.
     */
    public int pauseState;
    public boolean effectActive;
    public int effectTime;
    /**
     * Shared across instances and decremented on every update; the two arrow glyphs are drawn only
     * while it is positive.
     */
    public static int iconTimer = 0;
    /**
     * Particle positions in 16.16 fixed point (shifting right by 16 gives pixels), 30 entries,
     * with velocities in the arrays below.
     */
    public int[] particleX;
    public int[] particleY;
    public int[] particleVx;
    public int[] particleVy;
    /**
     * One flag per item slot (12 slots), rebuilt by setStage from earlier rows and set by
     * runAction when a row targets that slot.
     */
    public byte[] itemDone;
    /**
     * True only inside runAction while the row names an item slot; it lets setTarget switch to
     * mode 4 even when no node is found.
     */
    public boolean pendingItem;
    public int itemSlot;
    /**
     * Window layout fields, all computed once in the constructor from the screen and view sizes.
     */
    public int top;
    public int baseY;
    public int left;
    public int right;
    public int centerX;
    public int innerWidth;
    public int width;
    public AnimPlayer bubble;

    public boolean isItemDone(int i) {
        return itemDone[i] != 0;
    }

    public boolean isBusy() {
        return currentAction != -1;
    }

    public Pet() {
        point = new FixedMath();
        bubble = new AnimPlayer();
        particleX = new int[30];
        particleY = new int[30];
        particleVx = new int[30];
        particleVy = new int[30];
        itemDone = new byte[12];
        pendingItem = false;
        itemSlot = 0;
        currentAction = -1;
        clock = 0;
        effectActive = false;
        effectTime = 20;
        triggerPending = false;
        stage = 0;
        actionId = 43;
        growStep = 0;
        targetMode = 0;
        active = false;
        targetY = targetX = 0;
        targetZ = -1;
        sleeping = false;
        soundPlayed = false;
        // The window takes four fifths of the screen width and is centred: for screenWidth 176,
        // width = 704/5 = 140, left = 18, centerX = 88, innerWidth = 130 and right = 158.
        width = (Game.screenWidth << 2) / 5;
        left = (Game.screenWidth - width) / 2;
        // The window top sits one sixteenth of the view height below the view's top edge.
        baseY = Game.viewTop + Game.viewHeight / 16;
        top = baseY;
        centerX = left + width / 2;
        innerWidth = width - (10 * Game.screenWidth / 176);
        right = left + width;
    }

    /**
     * Binds the speech bubble to the current tutorial animation set; draw places it at the
     * window's lower right corner.
     */
    public void initBubble() {
        bubble.sequence = Game.animSequences[Game.tutorialSet];
        bubble.init(12, 1, true, false, false, true, true);
    }

    /**
     * Puts all 30 particles at the screen centre with a random speed of 80..240 along a random
     * angle, so each burst spreads out radially.
     */
    private void initParticles() {
        int i;
        for (i = 0; i < 30; i++) {
            particleX[i] = FixedMath.fromInt(Game.screenWidth) >> 1;
            particleY[i] = FixedMath.fromInt(Game.screenHeight) >> 1;
            int spd = Game.randomRange(80, 240);
            int ang;
            ang = Game.randomRange(0, 359);
            particleVx[i] = spd * FixedMath.cos(FixedMath.toAngleIndex(FixedMath.fromInt(ang)));
            particleVy[i] = spd * FixedMath.sin(FixedMath.toAngleIndex(FixedMath.fromInt(ang)));
        }
    }

    private void moveParticles(int dt) {
        // The post-decrement lets the burst run for effectTime updates (20 after each reset),
        // after which drawParticles also stops.
        if (effectActive && effectTime-- > 0) {
            for (int i = 0; i < 30; i++) {
                int sx = particleX[i] >> 16;
                int sy = particleY[i] >> 16;
                // A particle that leaves the screen is sent back to the centre, so the burst keeps
                // emitting for as long as it runs.
                if (sy > Game.screenHeight || sy < 0 || sx > Game.screenWidth || sx < 0) {
                    particleX[i] = FixedMath.fromInt(Game.screenWidth) >> 1;
                    particleY[i] = FixedMath.fromInt(Game.screenHeight) >> 1;
                } else {
                    // Velocity times dt is shifted right by 10, so the speed scales with the frame
                    // time.
                    particleX[i] += particleVx[i] * dt >> 10;
                    particleY[i] += particleVy[i] * dt >> 10;
                }
            }
        }
    }

    private void drawParticles(Graphics g) {
        if (effectActive && effectTime > 0) {
            g.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.viewHeight);
            for (int i = 0; i < 30; i++) {
                int sx = particleX[i] >> 16;
                int sy = particleY[i] >> 16;
                // A random glyph out of 2..8 is picked on every draw, which makes the particles
                // flicker.
                int frame = Game.randomRange(0, 6);
                Game.animSequences[29].drawGlyph(g, 2 + frame, 0, sx, sy, 0, 0, 0);
            }
        }
    }

    /**
     * Starts the pointer animation with flag 16 set and makes it visible; runAction calls it with
     * sequence 29 and anim 0 or 1 taken from row byte 17.
     */
    public void show(AnimSequence sequence, int anim) {
        sprite.sequence = sequence;
        sprite.init(anim, 1, true, true, false, true, true);
        sprite.setFlag(16);
        active = true;
    }

    /**
     * Switches to mode 2 and stores a copy of the world point's coordinates, so the caller can
     * release its pooled vector afterwards.
     */
    private void setTargetPoint(FixedMath pos) {
        targetMode = 2;
        targetX = pos.x;
        targetY = pos.y;
        targetZ = pos.z;
    }

    public void setTarget(GameObject node) {
        // With a null node and no pending item the mode stays as it was, but target is still
        // cleared.
        if (node != null || pendingItem) {
            targetMode = 4;
        }
        target = node;
    }

    /**
     * Mode 5 points at the centre of a play-panel hit box, as returned by getHitBox for this slot.
     */
    public void setTargetSlot(int slot) {
        targetMode = 5;
        targetSlot = slot;
    }

    private void updateSprite(int delta) {
        if (active) {
            sprite.advance(delta);
            // inRange is recomputed each update so the dirty flag below follows the target as it
            // moves or the panel opens.
            inRange = computeTarget(point);
            if (inRange && (targetMode == 5 || (targetMode == 4
                    && targetSlot >= 0))) {
                // Bit 2 asks the dog screen to redraw whenever the pointer sits over the play
                // panel, since it is then drawn outside the view clip.
                Game.dogScreen.dirtyFlags |= 2;
            }
        }
    }

    private void drawPointer(Graphics g) {
        // The pointer is not drawn while the target has type 53.
        if (active && (target == null || target.type != 53)) {
            inRange = computeTarget(point);
            if (inRange) {
                if (targetMode == 5 || (targetMode == 4
                        && targetSlot >= 0)) {
                    // Slot targets lie on the full-screen play panel, so the clip covers the whole
                    // screen; world targets are clipped to the 3D view instead.
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                } else {
                    g.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth,
                            Game.viewHeight);
                }
                if (sprite.sequence != null) {
                    sprite.draw(g, point.x, point.y);
                }
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
        }
    }

    // вычисляет экранную точку указателя; смещение (-9, -5) применяется всегда
    public boolean computeTarget(FixedMath pos) {
        boolean found = true;
        switch (targetMode) {
            case 1:
                pos.x = screenX;
                pos.y = screenY;
                break;
            case 2: {
                // Vectors come from a shared pool, and each obtainVector in this class is paired
                // with releaseVector in the same method.
                FixedMath tmp = Game.obtainVector("PetEducation.java");
                tmp.set(targetX, targetY, targetZ);
                found = projectToScreen(pos, tmp);
                Game.releaseVector(tmp);
                break;
            }
            case 4: {
                // targetSlot is reset on every evaluation, so the full-screen clip used in
                // updateSprite and drawPointer applies only while an inactive target maps to a visible
                // play slot.
                targetSlot = -1;
                found = false;
                // An inactive target is looked up among known objects to find its slot; if the
                // panel is closed or the object is not listed, the code below falls back to
                // projecting it.
                if (target != null && !target.isActive()) {
                    int slot = -1;
                    if (target == Game.findItem(false)) {
                        slot = 0;
                    } else if (target == Game.findItem(true)) {
                        slot = 1;
                    } else if (target == Game.findObject(201)) {
                        slot = 2;
                    } else if (target == Game.toy) {
                        slot = 3;
                    } else if (target == Game.findObject(202)) {
                        slot = 5;
                    }
                    if (slot >= 0 && Game.dogScreen.playOpen) {
                        targetSlot = slot;
                        found = true;
                        int[] hb = Game.dogScreen.getHitBox(targetSlot);
                        // Hit boxes hold x range in 0..1 and y range in 2..3, so the point is the
                        // box centre: {10, 50, 100, 140} gives (30, 120), then (21, 115) after the
                        // offset.
                        pos.x = (hb[0] + hb[1]) / 2;
                        pos.y = (hb[2] + hb[3]) / 2;
                    }
                }
                if (!found) {
                    FixedMath pt;
                    pt = Game.obtainVector("PetEducation.java");
                    // Only an active target is projected; with a null or inactive target found
                    // stays false and the pointer is hidden.
                    if (target != null && target.isActive()) {
                        target.adjustPosition(pt);
                        if (projectToScreen(pos, pt)) {
                            found = true;
                        }
                    }
                    Game.releaseVector(pt);
                }
                break;
            }
            case 5: {
                // With the play panel closed the slot has no position, so the pointer is hidden.
                if (!Game.dogScreen.playOpen) {
                    found = false;
                    break;
                }
                int[] hb = Game.dogScreen.getHitBox(targetSlot);
                pos.x = (hb[0] + hb[1]) / 2;
                pos.y = (hb[2] + hb[3]) / 2;
                break;
            }
            default:
                break;
        }
        pos.x -= 9;
        pos.y -= 5;
        // The pointer counts as in range only when a position was found and the pointer is active.
        if (found && active) {
            return true;
        }
        return false;
    }

    /**
     * Projects a world point through the camera and writes integer pixel coordinates; a projected
     * z of 0 counts as not visible and leaves screen unchanged.
     */
    private static boolean projectToScreen(FixedMath screen, FixedMath pos) {
        FixedMath r = Game.obtainVector("PetEducation.java");
        Game.camera.projectPoint(pos, r);
        boolean visible = false;
        if (r.z != 0) {
            screen.x = r.x >> 16;
            screen.y = r.y >> 16;
            visible = true;
        }
        Game.releaseVector(r);
        return visible;
    }

    /**
     * Particles are set up here as well, so a burst started later begins from the screen centre.
     */
    public void load() {
        initParticles();
        DataInputStream dis = null;
        try {
            InputStream is = "".getClass().getResourceAsStream("/res/r");
            dis = new DataInputStream(is);
            // The first byte gives the row count, and the table is that many 21-byte rows read in
            // one go.
            int count = dis.readByte();
            actionTable = new byte[count * 21];
            dis.readFully(actionTable);
            dis.close();
        } catch (IOException e) {
        }
        for (int i = 0; i < 12; i++) {
            itemDone[i] = 0;
        }
        pauseState = 0;

    }

    /**
     * Jumps to row s; the current action is dropped so the next startAction is checked against
     * this row.
     */
    public void setStage(int s) {
        stage = s;
        currentAction = -1;
        // Stage 63 marks every item as done and hides the pointer.
        if (s == 63) {
            for (int i = 0; i < 12; i++) {
                itemDone[i] = 1;
            }
            currentAction = -1;
            active = false;
        } else {
            for (int i = 0; i < 12; i++) {
                itemDone[i] = 0;
            }
            int ptr = 0;
            // Replays rows 0..s-1: each row of kind 2 (byte 16) marks the item slot named by byte
            // 20, using the same mapping as runAction, so itemDone matches having played those
            // rows.
            for (int row = 0; row < s; row++) {
                if ((actionTable[ptr + 16] & 0xFF) == 2) {
                    switch (actionTable[ptr + 20] & 0xFF) {
                        case 10:
                            itemDone[0] = 1;
                            break;
                        case 11:
                            itemDone[1] = 1;
                            break;
                        case 12:
                            itemDone[4] = 1;
                            break;
                        case 13:
                            itemDone[3] = 1;
                            break;
                        case 15:
                            itemDone[2] = 1;
                            break;
                        case 14:
                            itemDone[5] = 1;
                            break;
                        case 17:
                            itemDone[7] = 1;
                            break;
                        case 20:
                            itemDone[6] = 1;
                            break;

                        case 16:
                            itemDone[11] = 1;
                            break;
                    }
                }
                ptr += 21;
            }
            int base = s * 21;
            // A row whose byte 6 is set arms a trigger with the id from byte 7; a row without it
            // leaves triggerPending as it was.
            if ((actionTable[base + 6] & 0xFF) > 0) {
                triggerPending = true;
                triggerId = actionTable[base + 7] & 0xFF;
            }
            effectActive = false;
            effectTime = 20;
        }
    }

    /**
     * Returns true only when the action starts; an id that does not match row[stage] byte 0 leaves
     * the pet idle.
     */
    public boolean startAction(int id) {
        if (stage == 63) {
            return false;
        }
        // The trigger is checked before the busy test, so a matching id fires it even while an
        // action runs; it uses the previous row's cell and forces effect 1.
        if (triggerPending && id == triggerId) {
            int base = (stage - 1) * 21;
            if ((actionTable[base + 5] & 0xFF) != 0) {
                applyEffect(1, stage - 1);
            }
            triggerPending = false;
        }
        if (currentAction != -1) {
            return false;
        }
        // Example: at stage 5 with row 5 byte 0 equal to id, action 5 starts; with any other id
        // currentAction goes back to -1.
        currentAction = stage;
        int base = currentAction * 21;
        if ((actionTable[base + 0] & 0xFF) != id) {
            currentAction = -1;
            return false;
        }
        active = false;
        step = 0;
        // Action id 63 selects the framed window style in draw.
        sleeping = id == 63;
        // The player must wait a full second before the first key press can advance the text.
        timer = 1000;
        return true;
    }

    /**
     * Called once when a row finishes; row byte 16 chooses what the pointer aims at, and bytes
     * 18..20 give the slot, grid cell or item code.
     */
    private void runAction() {
        // Cleared first so that setTarget calls for non-item codes do not force mode 4.
        pendingItem = false;
        int base = currentAction * 21;
        if (currentAction == -1) {
            return;
        }
        if ((actionTable[base + 16] & 0xFF) == 0) {
            return;
        }
        // Kind 5 hides the pointer and skips the animation choice below.
        if ((actionTable[base + 16] & 0xFF) == 5) {
            active = false;
            return;
        }
        switch (actionTable[base + 16] & 0xFF) {
            case 0:
                active = false;
                break;
            case 1:
                setTargetSlot(actionTable[base + 18] & 0xFF);
                break;
            case 3:
                FixedMath pt = Game.obtainVector("PetEducation.java");
                // Bytes 18 and 19 are grid cell coordinates, turned into a world point for mode 2.
                Game.grid.cellToPoint(actionTable[base + 18] & 0xFF, actionTable[base + 19] & 0xFF, pt);
                setTargetPoint(pt);
                Game.releaseVector(pt);
                break;
            case 4:
                setTarget(Game.getBed());
                break;
            case 2: {
                switch (actionTable[base + 20] & 0xFF) {
                    case 1:
                        setTarget(Game.findItem(false));
                        break;
                    case 2:
                        setTarget(Game.findItem(true));
                        break;
                    case 3:
                        setTarget(Game.getFood());
                        break;
                    case 4:
                        setTarget(Game.getWater());
                        break;
                    case 5:
                        setTarget(Game.findObject(201));
                        break;
                    case 8:
                        setTarget(Game.extraItem);
                        break;


                    // Item codes 10..17 and 20 map to item slots (10→0, 11→1, 12→4, 13→3, 14→5,
                    // 15→2, 16→11, 17→7, 20→6); the node is then looked up by slot type below.
                    case 10:
                        pendingItem = true;
                        itemSlot = 0;
                        break;
                    case 11:
                        pendingItem = true;
                        itemSlot = 1;
                        break;
                    case 13:
                        pendingItem = true;
                        itemSlot = 3;
                        break;
                    case 14:
                        pendingItem = true;
                        itemSlot = 5;
                        break;
                    case 16:
                        pendingItem = true;
                        itemSlot = 11;
                        break;
                    case 15:
                        pendingItem = true;
                        itemSlot = 2;
                        break;
                    case 12:
                        pendingItem = true;
                        itemSlot = 4;
                        break;
                    case 17:
                        pendingItem = true;
                        itemSlot = 7;
                        break;
                    case 20:
                        pendingItem = true;
                        itemSlot = 6;
                        break;
                    case 18:
                        setTarget(Game.getBed());
                        break;
                    case 19:
                        setTarget(Game.getHero());
                        break;
                }
                if (pendingItem) {
                    itemDone[itemSlot] = 1;
                    setTarget(Game.grid.findTypedNode(itemSlot));
                }
                break;
            }
        }
        // Byte 17 picks pointer animation 0 or 1; any other value leaves the pointer's animation
        // and visibility as they were.
        if ((actionTable[base + 17] & 0xFF) == 0) {
            show(Game.animSequences[29], 0);
        } else if ((actionTable[base + 17] & 0xFF) == 1) {
            show(Game.animSequences[29], 1);

        }
    }

    /**
     * Picks the hero and its mode from effectId (3 and 7 switch to the alternate hero without
     * changing mode), places it at the row's cell on the ground, then points the runner at it and
     * starts it.
     */
    private void applyEffect(int effectId, int row) {
        Hero who = Game.getHero();
        switch (effectId) {
            case 1:
                who.setMode(0);
                break;
            case 2:
                who.setMode(0);
                break;
            case 3:
                who = Game.getAltHero();
                break;
            case 4:
                who.setMode(3);
                break;
            case 5:
                who.setMode(1);
                break;
            case 6:
                who.setMode(5);
                break;
            case 7:
                who = Game.getAltHero();
                break;
        }
        FixedMath pt = Game.obtainVector("PetEducation.java");
        int base = row * 21;
        Game.grid.cellToPoint(actionTable[base + 18] & 0xFF, actionTable[base + 19] & 0xFF, pt);
        who.setHidden(false);
        who.setSolid(true);
        // Effect 5 also moves the toy: to the extra item's position raised by 5 units in z when
        // that item exists, otherwise to the cell point, keeping the toy's own y.
        if (effectId == 5) {
            if (Game.extraItem != null) {
                pt.set(Game.extraItem.localPos);
                pt.z += FixedMath.fromInt(5);
            }
            pt.y = Game.toy.localPos.y;
            Game.toy.setLocalPos(pt);
        }
        // The hero always stands at y 0, even when the toy was moved to a raised point.
        pt.y = 0;
        who.setLocalPos(pt);
        Game.releaseVector(pt);
        Runner runner = Game.runner;
        runner.target = who;
        runner.start();
    }

    /**
     * Row byte 12 gives the icon, with 0xFF meaning none (-1); when no action runs the icon is 1.
     */
    public int getActionIcon() {
        if (currentAction != -1) {
            int base = currentAction * 21;
            int ic = actionTable[base + 12] & 0xFF;
            return ic == 0xFF ? -1 : ic;
        } else {
            return 1;
        }
    }

    public void update(int dt) {
        bubble.advance(dt);
        updateSprite(dt);
        moveParticles(dt);
        // Counted down on every update even when the tutorial is hidden, so the arrows fade out on
        // their own.
        iconTimer--;
        if (Game.showPet) {
            advance(dt);
            if (currentAction == 11) {
                if (step == 1) {
                    // Holding action 11 at step 1 keeps refreshing the timer, so the arrows stay
                    // on screen for that step.
                    iconTimer = 20;
                }
            }
            if (currentAction == 20 && DogScreen.gameStage == 6) {
                // During action 20 at game stage 6 the runner is cleared on each update.
                Game.runner.clear();
            }
        }
    }

    /**
     * Moves the current row forward one update; when the last step is passed it sets the pointer,
     * applies the row's effect, moves stage on and clears currentAction.
     */
    private void advance(int dt) {
        Game.dogScreen.statusSprite.advance(dt);
        // -1 sets every dirty bit, so the dog screen redraws in full while the tutorial is shown.
        Game.dogScreen.dirtyFlags = -1;
        if (currentAction == -1) {
            // With no action running, finished stays true and any particle burst is stopped.
            finished = true;
            effectActive = false;
            effectTime = 20;
            return;
        }
        if (growStep < 3) {
            growStep++;
        }
        clock += dt;
        // Wraps clock into 1..1000 for positive values: 2350 becomes 1350 and then 350.
        while (clock > 1000) {
            clock -= 1000;
        }
        boolean clicked = false;
        timer -= dt;
        if (timer <= 0) {
            timer = 0;
            if (Game.isKeyDown(262656)) {
                clicked = true;
                // Resetting growStep restarts the window's grow animation for the next step: nh =
                // textH * growStep / 3, with growStep climbing by 1 per update up to 3.
                growStep = 0;
            }
        }
        finished = false;
        int base = currentAction * 21;
        if (currentAction != -1) {
            // The text id for the current step comes from row byte 8 + step.
            actionId = actionTable[base + 8 + step] & 0xFF;
            if (actionId > -1) {
                // For these ids the sound plays once per step; soundPlayed resets when the step
                // advances.
                if (!soundPlayed && (actionId == 106 || actionId == 63 || actionId == 79 || actionId == 94 || actionId == 105)) {
                    Game.playSound(14, 1);
                    soundPlayed = true;
                }
                if (clicked) {
                    step++;
                    timer = 1000;
                    soundPlayed = false;
                }
                // Example with byte 13 = 3: steps run 0, 1, 2, and a press on step 2 makes it 3,
                // which is clamped back to 2 and marks the row finished.
                if (step >= (actionTable[base + 13] & 0xFF)) {
                    step = (actionTable[base + 13] & 0xFF) - 1;
                    finished = true;
                }
                // Row byte 14 = 0 turns the particle burst on while the row's text is shown.
                effectActive = (actionTable[base + 14] & 0xFF) == 0;
            } else {
                finished = true;
            }
            if (stage == 3) {
                if (step > 0) {
                    // At stage 3 the status sprite is turned on from the second step onward.
                    Game.dogScreen.statusSprite.enable();
                }
            }
        }
        if (finished) {
            // Row byte 3 publishes the stage to the dog screen and runs the status check unless
            // the game is over.
            if ((actionTable[base + 3] & 0xFF) != 0) {
                DogScreen.gameStage = stage;
                if (!Game.gameOver) {
                    Game.checkStatus();
                }
            }
            Game.dogScreen.statusSprite.disable();
            // runAction and applyEffect read currentAction and its row, so they must run before
            // currentAction is cleared at the end of this block.
            runAction();
            // Row byte 5 names the effect to apply; it is skipped for action 52.
            if ((actionTable[base + 5] & 0xFF) != 0 && currentAction != 52) {
                applyEffect(actionTable[base + 5] & 0xFF, currentAction);
            }
            effectActive = false;
            effectTime = 20;
            if (actionTable[base + 4] != 0) {
                pauseState = 2;
            }
            // stage moves on by one only after a finished row; the new row's trigger is armed only
            // by setStage.
            if (pauseState == 0 || (actionTable[base + 1] & 0xFF) != 0) {
                stage++;
                if (stage == 63) {
                    DogScreen.gameStage = stage;
                    if (!Game.gameOver) {
                        Game.checkStatus();
                    }
                }
            }
            // Row byte 2 adds one to the dog screen's visible count; countVisible counts the same
            // rows.
            if ((actionTable[base + 2] & 0xFF) != 0) {
                Game.dogScreen.addVisible(1);
            }
            currentAction = -1;
        }
    }

    // отрисовка частиц, окна с подсказкой, указателя и стрелок
    public void draw(Graphics g) {
        drawParticles(g);

        if (Game.showPet && !DogScreen.running) {
            if (actionId > -1) {
                boolean instant = false;
                // Because of operator precedence this reads as (animSequences[23] != null && actionId
                // == 115) || actionId == 116, so 116 is always shown instantly.
                if ((Game.animSequences[23] != null && actionId == 115 || actionId == 116)) {
                    instant = true;
                }
                byte[] txt = Game.getText(2, actionId);
                if (instant) {
                    Game.showBubble(txt, true);
                } else {
                    // Example: 3 lines of height 12 with spacing 2 give textH = 36 + 4 + 10 = 50;
                    // at growStep 1, nh = 16 and clipY = top + 25 − 8, so the window grows outward
                    // from its middle.
                    int lines = Game.font.countWrappedLines(txt, innerWidth);
                    int lineH = Game.font.glyphHeights[0] & 0xFF;
                    int textH = lines * lineH + (lines - 1) * Game.font.lineSpacing + 10;
                    // высота окна растёт вместе с growStep (0..3)
                    int nh = textH * growStep / 3;
                    int clipY = top + textH / 2 - nh / 2;

                    // Row byte 15 values 1..3 add a 30-pixel icon band above the text, which also
                    // moves the text and bubble down by 30.
                    if ((actionTable[currentAction * 21 + 15] & 0xFF) == 1
                            || actionTable[currentAction * 21 + 15] == 2
                            || actionTable[currentAction * 21 + 15] == 3) {
                        nh += 30;
                    }
                    if (sleeping) {
                        // The sleep style draws a frame 5 pixels larger on each side, and the clip
                        // then keeps the text inside the window.
                        drawFrame(g, left - 5, clipY - 5, width + 10, nh + 10);
                        g.setClip(left, clipY, width + 5, nh);
                    } else {
                        Game.drawPanel(g, left, clipY, width + 5, nh, 0xFFFFFF, 0x505068);
                        g.setClip(left, clipY, width + 5, nh);
                    }
                    int textY = top + textH / 2;
                    if ((actionTable[currentAction * 21 + 15] & 0xFF) == 1
                            || (actionTable[currentAction * 21 + 15] & 0xFF) == 2
                            || actionTable[currentAction * 21 + 15] == 3) {
                        textY += 30;
                    }
                    if (sleeping) {
                        Game.drawText(g, txt, centerX, textY, 3, 1);
                    } else {
                        Game.drawText(g, txt, centerX, textY, 3, 1);
                    }
                    // The bubble sits 5 pixels right of the window, level with the bottom of the
                    // text.
                    int anchorX = right + 5;
                    int anchorY = top + textH;
                    if (actionTable[currentAction * 21 + 15] == 1
                            || actionTable[currentAction * 21 + 15] == 2
                            || actionTable[currentAction * 21 + 15] == 3) {
                        anchorY += 30;
                    }
                    bubble.draw(g, anchorX, anchorY);
                    int iconFrame;
                    // The icon in the band is centred on the screen 18 pixels below the top: frame
                    // 5 + savedFlag for mode 1, 14 for mode 2 and 13 for mode 3.
                    if ((actionTable[currentAction * 21 + 15] & 0xFF) == 1) {
                        iconFrame = 5 + DogScreen.savedFlag;
                        Game.getHero().icon.drawGlyph(g, iconFrame, 0,
                                Game.screenWidth / 2, top + 18, 0, 0, 0);
                    } else if ((actionTable[currentAction * 21 + 15] & 0xFF) == 2) {
                        iconFrame = 14;
                        Game.getHero().icon.drawGlyph(g, iconFrame, 0,
                                Game.screenWidth / 2, top + 18, 0, 0, 0);
                    } else if (actionTable[currentAction * 21 + 15] == 3) {
                        iconFrame = 13;
                        Game.getHero().icon.drawGlyph(g, iconFrame, 0,
                                Game.screenWidth / 2, top + 18, 0, 0, 0);
                    }
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                }
            }
        }
        drawPointer(g);
        if (iconTimer > 0) {
            // Left and right arrows sit one sixteenth of the view width in from each side and one
            // eighth of the view height above its bottom.
            int ax = Game.viewLeft + (Game.viewWidth >> 4);
            int ay = Game.viewTop + Game.viewHeight - (Game.viewHeight >> 3);
            Game.animSequences[Game.tutorialSet].drawGlyph(g, 10, 0, ax, ay, 0, 0, 0);
            int bx = Game.viewLeft + Game.viewWidth - (Game.viewWidth >> 4);
            Game.animSequences[Game.tutorialSet].drawGlyph(g, 11, 0, bx, ay, 0, 0, 0);
        }
    }

    /**
     * Fills a cream rectangle, leaving the top-left corner (glyph 0's width by height) to glyph 0
     * at the origin; glyph 1 is drawn at the opposite corner (ox + w, oy + h).
     */
    private static void drawFrame(Graphics g, int ox, int oy, int w, int h) {
        g.setColor(0xF8, 0xE8, 0xD0);
        int wMargin = Game.animSequences[24].getEntryWidth(0);
        int wHeight = Game.animSequences[24].getEntryHeight(0);
        g.fillRect(ox + wMargin, oy, w - wMargin, h);
        g.fillRect(ox, oy + wHeight, wMargin, h - wHeight);

        Game.animSequences[24].drawGlyph(g, 0, 0, ox, oy, 0, 0, 0);
        Game.animSequences[24].drawGlyph(g, 1, 0, ox + w, oy + h, 0, 0, 0);
    }

    /**
     * Returns 1 plus the number of rows among the first n whose byte 2 is set; for example, rows
     * with byte 2 = {0, 1, 0, 1} and n = 4 give 3.
     */
    public int countVisible(int n) {
        int count = 1;
        int ptr = 0;
        for (int r = 0; r < n; r++) {
            if ((actionTable[ptr + 2] & 0xFF) > 0) {
                count++;
            }
            ptr += 21;
        }
        return count;
    }

}
