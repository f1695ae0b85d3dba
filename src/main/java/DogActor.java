/*
 * Drives a pet actor through an animation state machine, walking along a smoothed path, a
 * touch-driven bone push, and several 2D overlay sprites, with its 3D look switching between two
 * appearances. Each tick, update() first syncs the played frame with currentState. When a frame
 * change set needsRefresh on the previous tick, it rebuilds any pending path and advances the
 * state queue before moving the actor along the spline and counting down stateFrames. State
 * requests go through setTargetState, which can queue up to two transition frames ahead of the
 * final state, and advanceState consumes them in that order. rebuildPath fills pathBuffer and
 * calls buildSpline, which fills splineNodes, nodeDistances and the coefficient arrays that
 * samplePathAt reads. Screen positions for the shadow, hint and effect sprites are projected from
 * startPoint, which renderModel keeps updated from the skeleton.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;

public final class DogActor extends AnimObject {

    /**
     * Maps the three form types 229, 230 and 231 to form indices 0 to 2 and returns -1 for any
     * other type; useAppearance multiplies the result by 6 to pick its appearance slots.
     */
    private static int formIndexOf(int type) {
        switch (type) {
            case 229:
                return 0;
            case 230:
                return 1;
            case 231:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Inverse of formIndexOf for indices 0 to 2; any other index yields 1, so a round trip through
     * both methods holds only for the three form types.
     */
    public static int typeOfForm(int formIndex) {
        switch (formIndex) {
            case 0:
                return 229;
            case 1:
                return 230;
            case 2:
                return 231;
            default:
                return 1;
        }
    }

    /**
     * idleState starts at 75, one of the two states speedForState gives a positive speed.
     * pathProgress -1 means no path is being followed.
     */
    public DogActor() {
        type = 229;
        shadowReady = false;
        variant = 16777215;
        needsRefresh = false;
        idleState = 75;
        pathPoints = null;
        locked = false;
        hasPendingMove = false;
        pathProgress = -1;
        stepTimer = 0;
        bubbleShown = false;
        this.boneOutputs = true;
        cooldown = 0;
        dragLevel = 0;
        // currentState -1 means no state yet. update() then enters the rest state.
        currentState = -1;
        skipFirstMatch = false;
    }

    /** The dog can be picked by the hand (petting, the minigame). */
    public boolean isInteractive() {
        return true;
    }

    public boolean hasPrimaryFlag() {
        return hasOwnFlag(1);
    }

    /**
     * Scores how the current frame relates to value, from 0 to 3: 2 when its index matches and 1
     * when its flags match. For example, a frame whose index and flags both equal value scores 3.
     */
    public int countMatches(int value) {
        byte count = 0;
        if (AnimObject.getFrameIndex(frameTable[animIndex]) == value) {
            count += 2;
        }
        if (AnimObject.getFrameFlags(frameTable[animIndex]) == value) {
            count++;
        }
        return count;
    }

    /**
     * Output of pickTransition, holding up to two frame-table indices that are then copied into
     * queuedFirst and queuedSecond.
     */
    public int[] transitionIndices = new int[2];
    /**
     * Counts ticks from 0 to 9 and drives the one-tick appearance flicker at the end of update().
     */
    public int animCounter = 0;
    private AnimPlayer bodySprite = new AnimPlayer();
    public AnimPlayer effectSprite = new AnimPlayer();
    private AnimPlayer bubbleSprite = new AnimPlayer();
    /**
     * Frame-table index of the state being played; changeFrame uses it directly as animIndex.
     */
    public int currentState;
    /**
     * Frame changes left in the current state. It is only decremented while positive, so -1 keeps
     * a state running until setTargetState forces it down to 1.
     */
    public int stateFrames;
    /**
     * Final state waiting behind any transition frames; -1 means nothing is queued.
     */
    public int queuedState;
    public int queuedFrames;
    /**
     * Spline distance added per tick in state 75, after speedForState divides it by 10;
     * LONG_STEP_UNIT plays the same role for state 55.
     */
    public static final int SHORT_STEP_UNIT = FixedMath.fromFloat(3.0F);
    public static final int LONG_STEP_UNIT = FixedMath.fromFloat(6.8F);

    /**
     * Returns the state advanceState would enter next: a pending transition frame first, otherwise
     * queuedState, which is -1 when nothing is queued.
     */
    public int peekNextState() {
        if (queueLength > 0) {
            return queuedFirst;
        }
        return queuedState;
    }

    /**
     * Consumes the queue in order: each transition frame plays for exactly one frame change, then
     * queuedState plays with its queued frame count. For example, with queueLength 2 the first
     * call plays queuedFirst and shifts queuedSecond forward, the second call plays that frame,
     * and the third call enters queuedState.
     */
    public void advanceState() {
        if (queueLength > 0) {
            currentState = queuedFirst;
            stateFrames = 1;
            if (queueLength > 1) {
                queuedFirst = queuedSecond;
            }
            queueLength--;
            return;
        }

        if (queuedState >= 0) {
            currentState = queuedState;
            stateFrames = queuedFrames;
            queuedState = -1;
        } else {
            // With nothing queued, the actor falls back to rest state 69. The recursion ends after
            // one more call because setTargetState always leaves queuedState at 69.
            setTargetState(69, -1);

            if (stateFrames == 0) {
                advanceState();
            }
        }
    }

    public void onStart() {
        return;
    }

    public void onResume() {
        return;
    }

    /**
     * Local offsets turned into world points by computeEndPoint and getShadowPos; MAX_ANGLE and
     * DEAD_ZONE bound the push rotation in applyPush.
     */
    public static final int OFFSET_Y = FixedMath.fromFloat(0.5F);
    public static final int OFFSET_Z = FixedMath.fromFloat(0.5F);
    public static final int MAX_ANGLE = FixedMath.fromInt(60);
    public static final int DEAD_ZONE = FixedMath.fromFloat(0.2F);

    /**
     * Bit mask read by hasOwnFlag; hasPrimaryFlag tests bit 1.
     */
    public int flags;

    private boolean hasOwnFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Point list for the current move, as x, z pairs ended by -1. In move mode 1 it comes from the
     * path grid, and in move mode 2 it is pathBuffer, read from index 2.
     */
    public int[] pathPoints;
    /**
     * Sixteen x, z pairs. Slots 0 and 1 always receive the current position in rebuildPath, so the
     * spline starts where the actor stands.
     */
    public int[] pathBuffer = new int[16 << 1];

    public boolean locked;
    /**
     * State that rebuildPath requests for walking, and that update() requests again while on a
     * path whenever the rest animation 69 is showing.
     */
    public int idleState;
    public boolean hasPendingMove;
    /**
     * Distance travelled along the spline, measured against nodeDistances, or -1 when no path is
     * active.
     */
    public int pathProgress;
    /**
     * Accumulates delta; every 400 units update() calls Game.adjustPosition and keeps the
     * remainder.
     */
    public int stepTimer;
    /**
     * Number of pending transition frames, from 0 to 2, stored in queuedFirst and queuedSecond.
     */
    public int queueLength;
    public int queuedFirst;

    public boolean hasEndTangent = false;

    /**
     * Scans the frame table linearly for a frame with the given type, index and flags. When
     * skipFirstMatch is set, the first match is passed over and the flag cleared, so the second
     * match is returned; the flag is spent even if no second match exists.
     */
    private int findMatchIndex(int index, int frameFlags, int type) {
        for (int i = 0; i < frameCount; i++) {
            if (AnimObject.getFrameType(frameTable[i]) == type
                    && AnimObject.getFrameIndex(frameTable[i]) == index
                    && AnimObject.getFrameFlags(frameTable[i]) == frameFlags) {
                if (!skipFirstMatch) return i;
                skipFirstMatch = false;
            }
        }
        return -1;
    }

    /**
     * Links the current frame's flags to the target frame's index. Returns 0 when they already
     * match, 1 for a single type-1 frame with index fromFlags and flags toIndex, or 2 for a chain
     * of two type-1 frames. For example, from flags 3 to index 5: the method first looks for a
     * frame (index 3, flags 5); failing that, it looks for X (index 3, flags f) followed by Y
     * (index f, flags 5).
     */
    private int pickTransition(int fromIdx, int toIdx) {
        int fromFlags = AnimObject.getFrameFlags(frameTable[fromIdx]);
        int toIndex = AnimObject.getFrameIndex(frameTable[toIdx]);

        if (toIndex == fromFlags) {
            return 0;
        }

        // 1) direct transition from -> to
        int directIndex = findMatchIndex(fromFlags, toIndex, 1);
        if (directIndex != -1) {
            transitionIndices[0] = directIndex;
            return 1;
        }

        // 2) two-phase: from -> X  (X.type==1, X.index==fromFlags), then X -> to
        for (int i = 0; i < frameCount; i++) {
            if (AnimObject.getFrameType(frameTable[i]) != 1) continue;

            int xIndex = AnimObject.getFrameIndex(frameTable[i]);

            if (xIndex != fromFlags) continue;

            int secondIndex = findMatchIndex(AnimObject.getFrameFlags(frameTable[i]), toIndex, 1);
            if (secondIndex != -1) {
                transitionIndices[0] = i;
                transitionIndices[1] = secondIndex;
                return 2;
            }
        }

        return 0;
    }
    
    public boolean isActive() {
        return true;
    }

    /**
     * Replaces any pending request. Before the first state exists, the state is entered directly
     * with no transition. Otherwise the state is queued behind transition frames, and queuedState
     * is set even when state equals currentState, so the same state restarts.
     */
    public void setTargetState(int state, int frames) {
        clearQueue();

        if (currentState < 0) {
            currentState = state;
            stateFrames = frames;
            return;
        }

        if (state != currentState) {
            queueLength = pickTransition(currentState, state);
            if (queueLength > 0) {
                queuedFirst = transitionIndices[0];
                if (queueLength > 1) {
                    queuedSecond = transitionIndices[1];
                }
            }
        }

        queuedState = state;
        queuedFrames = frames;

        // A one-shot request is lengthened for certain states: 4 and 9 run 3 frame changes, 18, 58
        // and 73 run 5, and 61 runs 7.
        if (frames == 1) {
            if (queuedState == 4) {
                queuedFrames = 3;
            } else if (queuedState == 9) {
                queuedFrames = 3;
            } else if (queuedState == 18) {
                queuedFrames = 5;
            } else if (queuedState == 58) {
                queuedFrames = 5;
            } else if (queuedState == 61) {
                queuedFrames = 7;
            } else if (queuedState == 73) {
                queuedFrames = 5;
            }
        }

        // Cuts the current state to its next frame change, which sets needsRefresh and hands over
        // to advanceState. A count of 0 stays 0 so that advanceState can detect an
        // already-finished state.
        if (stateFrames != 0) {
            stateFrames = 1;
        }
    }

    public void clearQueue() {
        queueLength = 0;
        queuedState = -1;
    }

    public boolean needsRefresh;

    /**
     * Queues a final state without transitions and leaves stateFrames alone, so the current state
     * finishes its own count first.
     */
    public void setQueue(int state, int frames) {
        queueLength = 0;
        queuedState = state;
        queuedFrames = frames;
    }

    /**
     * Restarts the given frame-table entry and sets looping playback from its loop flag.
     */
    private void changeFrame(int state) {
        rotating = false;

        if (AnimObject.hasLoopFlag(frameTable[state])) {
            super.animating = true;
        } else {
            super.animating = false;
        }

        if (animIndex != state) {
            animIndex = state;
            super.anim.setFrameReset(animIndex, 0);
        } else {
            // When the index is unchanged, a neighbouring index is reset before this one; at index
            // 0 the neighbour is 1 instead of -1, which keeps it in range.
            if (animIndex > 0) {
                super.anim.setFrameReset(animIndex - 1, 0);
            } else {
                super.anim.setFrameReset(animIndex + 1, 0);
            }

            super.anim.setFrameReset(animIndex, 0);
        }

        super.frameIndex = 0;

        if (state == 34 || state == 63) {
            Game.showHint(0, 1);
        }
    }

    public int queuedSecond;

    /**
     * Requests a walk through the points already held in pathBuffer from index 2. Nothing moves
     * until update() sees needsRefresh with hasPendingMove set. The request is dropped while
     * locked.
     */
    public void beginMoveTo(FixedMath endTangent) {
        if (locked) {
            return;
        }

        moveMode = 2;
        hasEndTangent = endTangent != null;

        if (hasEndTangent) {
            pathEndTangent.set(endTangent);
        }

        hasPendingMove = true;
    }

    /**
     * Requests a walk to target along a grid path. The target is copied, so the caller's vector is
     * not kept; the path itself is searched later, in rebuildPath.
     */
    public void beginPathMove(FixedMath target, FixedMath endTangent) {
        if (locked) {
            return;
        }

        moveMode = 1;
        pathPoints = null;
        pathTarget.set(target);
        hasEndTangent = endTangent != null;

        if (hasEndTangent) {
            pathEndTangent.set(endTangent);
        }

        hasPendingMove = true;
    }

    /**
     * Stops any move at once, but leaves the animation state alone.
     */
    public void resetMove() {
        moveMode = 0;
        hasPendingMove = false;
        pathProgress = -1;
        pathPoints = null;
        queuedAction = -1;
    }

    /**
     * Turns the pending move into a spline. When no point is found, pathProgress stays -1 and the
     * actor does not move. rebuildPath also treats a null grid result as zero points.
     */
    private void rebuildPath() {
        hasPendingMove = false;
        pathProgress = -1;

        int pointCount = 0;
        FixedMath endTangent = hasEndTangent ? pathEndTangent : null;

        if (moveMode == 1) {
            pathPoints = buildPathPoints(localPos, pathTarget);
        } else {
            pathPoints = pathBuffer;
        }

        if (pathPoints != null) {
            // Counts ints up to the array end or the -1 terminator; move mode 2 skips slots 0 and
            // 1, which are reserved for the start position.
            for (int index = moveMode == 2 ? 2 : 0; index < pathPoints.length && pathPoints[index] != -1; index++) {
                pointCount++;
            }

            // two ints (x, z) per point
            pointCount /= 2;
        }

        // The spline starts at the current position. Its start tangent comes from angles.y, the
        // same value update() writes back from the path tangent, so the curve continues the
        // current heading.
        if (pointCount >= 1) {
            FixedMath startTangent = Game.obtainVector("GameObj_Dog.java");
            FixedMath.yawToVector(angles.y, startTangent);

            if (moveMode != 2) {
                // Shifts the grid points two slots up so that they follow the current position in
                // pathBuffer.
                System.arraycopy(pathPoints, 0, pathBuffer, 2, pointCount + 1 << 1);
            }

            pathBuffer[0] = localPos.x;
            pathBuffer[1] = localPos.z;
            // The spline gets pointCount + 1 points, the current position plus the path points,
            // with segments split so that none exceeds 10 units.
            buildSpline(pointCount + 1, pathBuffer, startTangent, endTangent, FixedMath.fromInt(10));
            pathProgress = 0;
            // The walk state is only queued here. It is consumed by advanceState, which
            // update() calls right after rebuildPath.
            setTargetState(idleState, -1);
            Game.releaseVector(startTangent);
        }
    }

    /**
     * Rest state 69 with -1 frames never counts down, so it plays until another state is
     * requested.
     */
    private void enterRestState() {
        currentState = 69;
        stateFrames = -1;
        looping = true;
        changeFrame(currentState);
    }

    /**
     * Called once per tick with the elapsed time. Step order matters: needsRefresh is raised by a
     * frame change in one call and handled at the top of the next, and frameChanged is cleared at
     * the end.
     */
    public void update(int delta) {
        hintSprite.advance(delta);

        if (currentState < 0) {
            enterRestState();
        }

        // Catches state changes made without changeFrame, such as the direct entry in
        // setTargetState. A state lasting exactly one frame change plays once; all others loop.
        if (animIndex != currentState) {
            changeFrame(currentState);

            if (stateFrames != 1) {
                looping = true;
            } else {
                looping = false;
            }
        }

        if (needsRefresh) {
            needsRefresh = false;

            if (hasPendingMove) {
                // rebuildPath must run before advanceState so that the walk state it requests is
                // entered on this same tick.
                rebuildPath();
            }

            advanceState();
            changeFrame(currentState);

            if (stateFrames != 1) {
                looping = true;
            } else {
                looping = false;
            }
        }

        super.update(delta);

        // Path speed depends only on the state, not on delta, so movement runs per tick.
        // Transition and rest states have speed 0 and pause the walk.
        if (pathProgress >= 0) {
            int speed = speedForState(currentState);

            if (speed > 0) {
                pathProgress += speed;

                // Past the end, progress is clamped, the final point is still sampled, and speed
                // -1 marks arrival, which switches to rest and notifies the listener.
                if (pathProgress > getPathLength()) {
                    pathProgress = getPathLength();
                    speed = -1;
                }

                FixedMath tangent = Game.obtainVector("GameObj_Dog.java");
                samplePathAt(pathProgress, localPos, tangent);
                angles.y = FixedMath.yawOf(tangent);
                Game.releaseVector(tangent);

                if (speed < 0) {
                    setTargetState(69, -1);
                    pathProgress = -1;
                    isMoving = false;

                    if (Game.listener != null) {
                        Game.listener.onActionEnd(this);
                    }
                }
            } else if (animIndex == 69) {
                // While a path is active but the rest animation is showing, the walk state is
                // requested again, so the actor resumes moving after a transition ends.
                setTargetState(idleState, -1);
            }
        }

        // A frame change counts down the state. Reaching 0, or a move request arriving, schedules
        // the next step for the following tick and reports the frame that just played.
        if (super.frameChanged) {
            if (stateFrames > 0) {
                stateFrames--;
            }

            if (stateFrames == 0 || hasPendingMove) {
                needsRefresh = true;

                if (Game.listener != null) {
                    Game.listener.onStateChange(this, animIndex);
                }
            }
        }

        decreaseCooldown(delta);

        // The first branch hides the bubble. The other branch runs when the pet state code is 2,
        // or when stat 4 is below -2 and the code is not 3, 11, 7 or 6; only a stat 4 below -2
        // shows the bubble there.
        if (Game.petState.code != 2
                && (DogScreen.getStatLevel(4) >= -2 || Game.petState.code == 3 || Game.petState.code == 11
                        || Game.petState.code == 7 || Game.petState.code == 6)) {
            bubbleSprite.clearFlag(8);
            bubbleShown = false;
        } else {
            stepTimer += delta;

            // Subtracting 400 keeps the overshoot. For example, deltas of 150 accumulate 150, 300,
            // 450, which triggers a call and leaves 50.
            if (stepTimer >= 400) {
                Game.adjustPosition(localPos, angles);
                stepTimer -= 400;
            }

            if (DogScreen.getStatLevel(4) < -2) {
                bubbleSprite.setFlag(8);

                // The bubble restarts and is re-placed only when it is not yet shown or has
                // finished. It is placed 20 pixels above the projected end point on a 176-wide
                // screen, scaled with the screen width, so 40 on a 352-wide one.
                if (!bubbleShown || bubbleSprite.isFinished()) {
                    bubbleSprite.init(18, 1, true, true, false, true, false);
                    FixedMath endPoint = Game.obtainVector("GameObj_Dog.java");
                    computeEndPoint(endPoint);
                    FixedMath screen = Game.obtainVector("GameObj_Dog.java");
                    Game.camera.projectPoint(endPoint, screen);
                    bubbleX = FixedMath.toInt(screen.x);
                    bubbleY = FixedMath.toInt(screen.y) - 20 * Game.screenWidth / 176;
                    bubbleShown = true;
                    Game.releaseVector(endPoint);
                    Game.releaseVector(screen);
                }
            }
        }

        bubbleSprite.advance(delta);
        bodySprite.advance(delta);
        effectSprite.advance(delta);

        // While cooldown is positive, the body sprite is set up again on every tick until a shadow
        // position is found; gameState 2 uses sequence entry 3 instead of 5.
        if (cooldown > 0) {
            if (!shadowReady) {
                if (Game.gameState == 2) {
                    bodySprite.init(3, 1, true, false, false, true, true);
                } else {
                    bodySprite.init(5, 1, true, false, false, true, true);
                }

                // startPoint is still at the origin until renderModel has placed it. The shadow
                // position is computed once and then kept until cooldown runs out.
                if (!startPoint.isAt(0, 0, 0)) {
                    FixedMath screen = Game.obtainVector("GameObj_Dog.java");
                    Game.camera.projectPoint(startPoint, screen);
                    shadowX = FixedMath.toInt(screen.x);
                    shadowY = FixedMath.toInt(screen.y);
                    shadowReady = true;
                    Game.releaseVector(screen);
                }
            }

            if (shadowReady) {
                bodySprite.setFlag(8);
            }
        } else {
            bodySprite.clearFlag(8);
            shadowReady = false;
        }

        // Cleared here so the next tick reacts only to frame changes from its own super.update
        // call.
        super.frameChanged = false;
        animCounter++;

        // The alternate appearance shows on one tick in ten; frame 61 skips the switch back, so it
        // keeps the alternate once that has been applied.
        if (animCounter == 9) {
            useAlternateAppearance();
        } else if (animCounter == 10) {
            animCounter = 0;
            if (animIndex != 61) {
                useNormalAppearance();
            }
        }

        // These three frames force the alternate appearance on every tick, overriding the switch
        // back made just above.
        if (animIndex == 40 || animIndex == 43 || animIndex == 46) {
            useAlternateAppearance();
        }
    }

    /**
     * Moves an unwalkable start or end point to the nearest free cell in place. Since rebuildPath
     * passes localPos and pathTarget, the actor itself can jump to the snapped position.
     */
    private static int[] buildPathPoints(FixedMath from, FixedMath to) {
        PathGrid grid = Game.grid;
        FixedMath free = Game.obtainVector("GameObj_Dog.java");

        if (!grid.isWalkable(from.x, from.z)) {
            grid.findNearestFree(from.x, from.z, free);
            from.x = free.x;
            from.z = free.z;
        }

        if (!grid.isWalkable(to.x, to.z)) {
            grid.findNearestFree(to.x, to.z, free);
            to.x = free.x;
            to.z = free.z;
        }

        Game.releaseVector(free);
        return grid.findPath(from.x, from.z, to.x, to.z);
    }

    /**
     * Only states 55 and 75 move the actor along its path; every other state returns 0, which
     * pauses the walk in update().
     */
    private static int speedForState(int state) {
        int speed = 0;

        switch (state) {
            case 55:
                speed = LONG_STEP_UNIT;
                break;
            case 75:
                speed = SHORT_STEP_UNIT;
        }

        return speed / 10;
    }

    /**
     * After the model is drawn, the bone-derived points are refreshed; the alternate pair is
     * refreshed only in gameState 8.
     */
    public void renderModel(int[] matrix) {
        if (isHidden() || super.anim == null) {
            return;
        }

        super.renderModel(matrix);

        if (updated) {
            updateBonePoints(startPoint, endPoint, 0);

            if (Game.gameState == 8) {
                updateBonePoints(altStartPoint, altEndPoint, 1);
            }
        }
    }

    public Appearance normalAppearance = null;
    public Appearance alternateAppearance = null;

    /**
     * Each form owns six slots, two per variant. For example, form 1 with variant 2 uses slot 6 +
     * 4 = 10 for the normal appearance and 11 for the alternate.
     */
    public void useAppearance() {
        int formIndex = formIndexOf(type);

        int normalSlot = formIndex * 6;
        normalSlot = (variant << 1) + normalSlot;
        int alternateSlot = normalSlot + 1;

        // The normal appearance is built only once per slot and then shared. The texture index is
        // 0 for form 0, 1 for form 1 (2 when variant is 2), and 3 for form 2.
        if (Game.appearances == null || Game.appearances[normalSlot] == null) {
            int textureIndex = 0;

            if (formIndex == 1) {
                if (variant == 2) {
                    textureIndex = 2;
                } else {
                    textureIndex = 1;
                }
            } else if (formIndex == 2) {
                textureIndex = 3;
            }

            byte[] texture = Game.loadResource("/res/n", textureIndex);
            byte[] material = Game.loadResource("/res/k", normalSlot);
            Game.appearances[normalSlot] = Game.createAppearance(texture, material, false);
        }

        normalAppearance = Game.appearances[normalSlot];

        // With no alternate loaded, both references point at the normal appearance, so the
        // switching in update() has no visible effect.
        if (Game.appearances[alternateSlot] != null) {
            alternateAppearance = Game.appearances[alternateSlot];
        } else {
            alternateAppearance = normalAppearance;
        }

        super.anim.appearance = normalAppearance;
        MeshPart.setupAppearance(normalAppearance, -1);
        MeshPart.setupAppearance(alternateAppearance, -1);
    }

    private void useAlternateAppearance() {
        super.anim.appearance = alternateAppearance;
    }

    private void useNormalAppearance() {
        super.anim.appearance = normalAppearance;
    }

    public boolean skipFirstMatch;

    /**
     * terrainMap is loaded only once; a failing load is swallowed and leaves it null. The hit
     * range scales with screen width, giving 20 at width 176.
     */
    public void reloadAnim() {
        super.reloadAnim();

        try {
            if (terrainMap == null) {
                terrainMap = Game.loadResource("/res/z");
                terrainWidth = Game.terrainWidth;
                terrainHeight = Game.terrainHeight;
            }
        } catch (Exception ignored) {
        }

        if (super.boneOutputs) {
            super.anim.setOutputFlag(0, true);
        }

        int meshIndex = Game.getShadowMeshIndex(type);
        mesh = Game.meshes[meshIndex];
        hitRange = 20 * Game.screenWidth / 176;
    }

    /**
     * 0 means no move, 1 means a grid path to pathTarget, and 2 means the points stored in
     * pathBuffer.
     */
    private int moveMode = 0;
    private FixedMath pathTarget = new FixedMath();
    private FixedMath pathEndTangent = new FixedMath();
    public int queuedAction;

    /**
     * Refreshed in renderModel from skeleton bones. startPoint is the anchor for the shadow, hint
     * and effect screen positions.
     */
    public FixedMath startPoint = new FixedMath();
    public FixedMath endPoint = new FixedMath();
    public FixedMath altStartPoint = new FixedMath();
    public FixedMath altEndPoint = new FixedMath();

    /**
     * The body and effect sprites share sequence 12 but start different entries, 5 and 6.
     */
    public void initSprites() {
        bodySprite.sequence = Game.animSequences[12];
        bodySprite.init(5, 1, true, true, false, false, false);
        effectSprite.sequence = bodySprite.sequence;
        effectSprite.init(6, 1, true, true, false, false, false);
        bubbleSprite.sequence = Game.animSequences[29];
        bubbleSprite.init(18, 1, false, false, false, true, true);
    }

    public AnimPlayer hintSprite = new AnimPlayer();

    /**
     * Returns true only when every bone it needs was found; otherwise from and to may still hold
     * the first bone's output. Mode 0 reads bones 8, 5 and 7. Its sum of bones 8 and 5 goes
     * through halve into to, and from ends at bone 7's position. Mode 1 does the same with bones 4
     * and 5 and leaves from at bone 4.
     */
    private boolean updateBonePoints(FixedMath from, FixedMath to, int mode) {
        boolean found = false;

        if (mode == 0) {
            boolean fromFound = getBoneTransform(from, to, 8);
            FixedMath bonePos = Game.obtainVector("GameObj_Dog.java");
            FixedMath boneDir = Game.obtainVector("GameObj_Dog.java");
            FixedMath tipPos = Game.obtainVector("GameObj_Dog.java");
            FixedMath tipDir = Game.obtainVector("GameObj_Dog.java");
            boolean boneFound = getBoneTransform(bonePos, boneDir, 5);
            boolean tipFound = getBoneTransform(tipPos, tipDir, 7);

            if (fromFound && boneFound && tipFound) {
                from.add(bonePos);
                FixedMath.halve(from, to);
                from.set(tipPos);
                found = true;
            }

            Game.releaseVector(bonePos);
            Game.releaseVector(boneDir);
            Game.releaseVector(tipPos);
            Game.releaseVector(tipDir);
        } else if (mode == 1) {
            boolean fromFound = getBoneTransform(from, to, 4);
            FixedMath bonePos = Game.obtainVector("GameObj_Dog.java");
            FixedMath boneDir = Game.obtainVector("GameObj_Dog.java");
            boolean boneFound = getBoneTransform(bonePos, boneDir, 5);

            if (fromFound && boneFound) {
                bonePos.add(from);
                FixedMath.halve(bonePos, to);
                found = true;
            }

            Game.releaseVector(bonePos);
            Game.releaseVector(boneDir);
        }

        return found;
    }

    /**
     * Shows a need hint above the actor in gameStates 0, 1 and 8, when not paused and with no
     * popup pending. The hint sequence is bound only when it becomes available.
     */
    private void drawHint(Graphics g) {
        if (Game.paused || (Game.gameState != 0 && Game.gameState != 8 && Game.gameState != 1) || Game.popups.pending != 0) {
            return;
        }

        if (hintSprite.sequence == null) {
            if (Game.animSequences[37] == null) {
                return;
            }

            hintSprite.sequence = Game.animSequences[37];
            hintSprite.init(0, 1, true, true, true, true, false);
            hintFrames = 0;
            hintIdleFrames = 0;
        }

        // Stat 1 counts only after stage 13 and stat 4 only after stage 30. The glyph picked below
        // follows the same priority order, stats 0, 1, 7, 6, then 4, so the first low stat wins.
        if (DogScreen.dogStats[0] < 500 || DogScreen.dogStats[1] < 500 && Game.progress.stage > 13 || DogScreen.dogStats[7] < 500
                || DogScreen.dogStats[6] < 500
                || DogScreen.dogStats[4] < 500 && Game.progress.stage > 30) {
            // The hint shows for 30 frames, then waits 200 idle frames before restarting. Both
            // counters are frozen while DogScreen.running is set.
            if (hintFrames < 30) {
                FixedMath screen = Game.obtainVector("GameObj_Dog.java");
                Game.camera.projectPoint(startPoint, screen);
                int x = FixedMath.toInt(screen.x) + 5;
                int y = FixedMath.toInt(screen.y) - 15;
                Game.releaseVector(screen);
                g.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.viewHeight);
                hintSprite.draw(g, x, y);

                // The glyph is drawn only after the hint animation finishes.
                if (hintSprite.isFinished()) {
                    if (DogScreen.dogStats[0] < 500) {
                        hintSprite.sequence.drawGlyph(g, 3, 0, x, y, 0, 0, 0);
                    } else if (Game.progress.stage > 13 && DogScreen.dogStats[1] < 500) {
                        hintSprite.sequence.drawGlyph(g, 1, 0, x, y, 0, 0, 0);
                    } else if (DogScreen.dogStats[7] < 500) {
                        hintSprite.sequence.drawGlyph(g, 4, 0, x, y, 0, 0, 0);
                    } else if (DogScreen.dogStats[6] < 500) {
                        hintSprite.sequence.drawGlyph(g, 2, 0, x, y, 0, 0, 0);
                    } else if (Game.progress.stage > 30 && DogScreen.dogStats[4] < 500) {
                        hintSprite.sequence.drawGlyph(g, 5, 0, x, y, 0, 0, 0);
                    }
                }

                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                if (!DogScreen.running) {
                    hintFrames++;
                    hintIdleFrames = 0;
                }
            } else {
                if (!DogScreen.running) {
                    hintIdleFrames++;
                }

                // The check is strictly greater, so the hint restarts on the 201st idle frame.
                if (hintIdleFrames > 200) {
                    hintFrames = 0;
                    hintSprite.init(0, 1, true, true, true, true, false);
                }
            }
        }
    }

    public int hintFrames = 0;
    public int hintIdleFrames = 0;

    /**
     * The hint is drawn first so the other overlays sit on top of it.
     */
    public void renderAnim(Graphics g) {
        drawHint(g);
        int offsetY = 0;

        if (Game.gameState == 2) {
            // In gameState 2 the body sprite is drawn 40 pixels higher than its projected shadow
            // position.
            offsetY = -40;
        }

        g.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.viewHeight);
        bodySprite.draw(g, shadowX, shadowY + offsetY);
        effectSprite.draw(g, effectX, effectY - 7);

        // Clearing flag 8 after the sound makes the effect sound play once per finished effect.
        if (effectSprite.isEnabledFlag() && effectSprite.isFinished()) {
            Game.playEffect(6);
            effectSprite.clearFlag(8);
        }

        if (bubbleShown) {
            bubbleSprite.draw(g, bubbleX, bubbleY);
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public byte[] terrainMap;
    public int terrainWidth;
    public int terrainHeight;
    /**
     * Translates each byte of terrainMap into a terrain type.
     */
    public static final int[] TERRAIN_CODES = Game.terrainCodes;

    public int effectX;
    public int effectY;

    /**
     * Outside gameState 2, scenes up to 9 start the effect sprite at the actor's projected anchor.
     * Higher scenes throw the ball to target when it is walkable and the actor is not in frame 61.
     */
    public void updateScreenPos(FixedMath target) {
        if (Game.gameState != 2) {

            if (Game.getSceneId() <= 9) {
                if (Game.getSceneId() == 8) {
                    Game.playEffect(6);
                }
                effectSprite.init(6, 1, true, true, false, true, false);
                FixedMath screen = Game.obtainVector("GameObj_Dog.java");
                Game.camera.projectPoint(startPoint, screen);
                this.effectX = FixedMath.toInt(screen.x);
                this.effectY = FixedMath.toInt(screen.y);
                Game.releaseVector(screen);
            } else {
                PathGrid grid = Game.grid;

                if (grid.isWalkable(target.x, target.z) && this.animIndex != 61) {
                    Game.grantBonus(1);
                    // snapToCell changes target in place, so the caller sees the snapped point.
                    grid.snapToCell(target);
                    Game.minigame.throwBall(target);
                }
            }
        }
    }

    /**
     * The coordinates are scaled to grid cells by FixedMath.mul against the map size. Results are
     * clamped only at the upper edge, so inputs must not map below zero.
     */
    public int terrainAt(int x, int z) {
        int column = FixedMath.mul(x, terrainWidth);
        int row = FixedMath.mul(z, terrainHeight);

        if (column >= terrainWidth) {
            column = terrainWidth - 1;
        }

        if (row >= terrainHeight) {
            row = terrainHeight - 1;
        }

        byte code = terrainMap[column + row * terrainWidth];
        return TERRAIN_CODES[code];
    }

    /**
     * Records the terrain under the touch. Only gameState 2 forwards it, with the press state, to
     * the minigame.
     */
    public void setTerrain(int x, int z, boolean pressed) {
        terrainType = terrainAt(x, z);

        if (Game.gameState == 2) {
            Game.minigame.pat(terrainType, pressed);
        }
    }

    private int shadowX;
    private int shadowY;
    private boolean shadowReady;
    private int bubbleX;
    private int bubbleY;
    private boolean bubbleShown;
    public int variant;

    /**
     * Subtracts elapsed time and stops at zero; for example, a cooldown of 30 with delta 50
     * becomes 0.
     */
    private void decreaseCooldown(int delta) {
        if (cooldown > 0) {
            cooldown -= delta;
            if (cooldown < 0) {
                cooldown = 0;
            }
        }
    }

    public int terrainType;

    /**
     * Projects a point OFFSET_Z ahead in the actor's frame, then sets y to zero to put it on the
     * ground plane.
     */
    public void getShadowPos(FixedMath result) {
        FixedMath offset = Game.obtainVector("GameObj_Dog.java");
        offset.set(0, 0, OFFSET_Z);
        FixedMath.transform(localPos, angles, offset, result);
        result.y = 0;
        Game.releaseVector(offset);
    }

    /**
     * Push strength from 0 to 3; applyPush scales the bone rotation by dragLevel / 3.
     */
    private int dragLevel;

    /**
     * Like getShadowPos, but keeps height, lifting the point by OFFSET_Y in the actor's frame.
     */
    public void computeEndPoint(FixedMath result) {
        FixedMath offset = Game.obtainVector("GameObj_Dog.java");
        offset.set(0, OFFSET_Y, OFFSET_Z);
        FixedMath.transform(localPos, angles, offset, result);
        Game.releaseVector(offset);
    }

    public void resetPush() {
        dragLevel = 0;
        super.anim.setOutputFlag(5, true);
    }

    public void releasePush() {
        super.anim.setMatrixOverride(5, null, true);
        super.anim.setOutputFlag(5, false);
    }

    /**
     * Each call steps the push strength: up while held, down on release. At 0 the bone override is
     * cleared and nothing else runs. Otherwise bone 5 is turned toward the pointer, measured from
     * the bone's projected screen position or, failing that, from the touch origin.
     */
    public void applyPush(boolean release) {
        if (release) {
            dragLevel--;
            if (dragLevel <= 0) {
                dragLevel = 0;
                super.anim.setMatrixOverride(5, null, true);
                return;
            }
        } else {
            dragLevel++;
            if (dragLevel >= 3) {
                dragLevel = 3;
            }
        }

        int pointerX = Game.pointer.history[0];
        int pointerY = Game.pointer.history[1];
        int originX = FixedMath.fromInt(Game.touchX);
        int originY = FixedMath.fromInt(Game.touchY);
        int[] boneMatrix = super.anim.getOutputMatrix(5);

        if (boneMatrix != null) {
            FixedMath bonePoint = Game.obtainVector("GameObj_Dog.java");
            FixedMath.extractTranslation(boneMatrix, bonePoint);
            FixedMath position = Game.obtainVector("GameObj_Dog.java");
            FixedMath rotation = Game.obtainVector("GameObj_Dog.java");
            computePlacement(position, rotation);
            FixedMath world = Game.obtainVector("GameObj_Dog.java");
            FixedMath.transform(position, rotation, bonePoint, world);
            Game.releaseVector(position);
            Game.releaseVector(rotation);
            Game.camera.projectPoint(world, bonePoint);

            // A non-zero z from projectPoint is taken as a usable screen point. Otherwise the push is
            // measured from the touch origin.
            if (bonePoint.z != 0) {
                originX = bonePoint.x;
                originY = bonePoint.y;
            }

            Game.releaseVector(world);
            Game.releaseVector(bonePoint);
        } else {
            // With no bone output yet, the output is switched on so the next call can project the
            // bone.
            super.anim.setOutputFlag(5, true);
        }

        int dx = pointerX - originX;
        int dy = pointerY - originY;
        // Offsets are divided by half the view size, so an offset equal to half the view gives a
        // normalized value of one unit in FixedMath terms.
        int normX = dx / (Game.viewWidth >> 1);
        int normY = dy / (Game.viewHeight >> 1);

        // Values inside the dead zone become 0, and those outside are pulled toward zero by
        // DEAD_ZONE, so the response starts from 0 at the zone's edge; for example, 0.5 becomes
        // 0.3.
        if (FixedMath.abs(normX) < DEAD_ZONE) {
            normX = 0;
        } else {
            normX -= normX > 0 ? DEAD_ZONE : -DEAD_ZONE;
        }

        if (FixedMath.abs(normY) < DEAD_ZONE) {
            normY = 0;
        } else {
            normY -= normY > 0 ? DEAD_ZONE : -DEAD_ZONE;
        }

        if (normX == 0 && normY == 0) {
            super.anim.setMatrixOverride(5, null, true);
            return;
        }

        // A normalized value of one unit maps to MAX_ANGLE; larger values are clamped below.
        int yaw = FixedMath.mul(normX, MAX_ANGLE);
        int pitch = FixedMath.mul(normY, MAX_ANGLE);

        if (yaw > MAX_ANGLE) {
            yaw = MAX_ANGLE;
        } else if (yaw < -MAX_ANGLE) {
            yaw = -MAX_ANGLE;
        }

        // Pitch in the positive direction is limited to half of MAX_ANGLE, while the negative
        // direction gets the full range.
        if (pitch > MAX_ANGLE >> 1) {
            pitch = MAX_ANGLE >> 1;
        } else if (pitch < -MAX_ANGLE) {
            pitch = -MAX_ANGLE;
        }

        // A partial strength scales both angles; for example, dragLevel 1 gives one third of the
        // clamped angle.
        if (dragLevel != 3) {
            yaw = yaw * dragLevel / 3;
            pitch = pitch * dragLevel / 3;
        }

        int[] yawMatrix = Game.acquireMatrix();
        FixedMath.setRotationY(yawMatrix, yaw);
        int[] pitchMatrix = Game.acquireMatrix();
        FixedMath.setRotationX(pitchMatrix, pitch);
        // The combined pitch-and-yaw rotation ends up in pitchMatrix, which becomes the override
        // for bone 5.
        FixedMath.multiply(pitchMatrix, yawMatrix);
        super.anim.setMatrixOverride(5, pitchMatrix, true);
        Game.releaseMatrix(yawMatrix);
        Game.releaseMatrix(pitchMatrix);
    }

    /**
     * Four cubic coefficients per segment, for up to 63 segments, filled by buildSpline and read
     * by evalHermite.
     */
    public int[] coeffX = new int[252];
    public int[] coeffZ = new int[252];
    public int[] splineNodes = new int[448];
    public int[] nodeDistances = new int[64];
    public int nodeCount;

    /**
     * Valid only after buildSpline; this is the cumulative distance at the last node.
     */
    private int getPathLength() {
        return nodeDistances[nodeCount - 1];
    }

    // Each spline node takes 7 ints in splineNodes:
    // x, z, tangent x, tangent z, segment length, direction x, direction z.
    // nodeDistances holds the cumulative path length at each node.
    private void buildSpline(int pointCount, int[] points, FixedMath startTangent, FixedMath endTangent, int maxSegment) {
        // Nodes are 7 ints each, so splineNodes holds 64 nodes, nodeDistances 64 cumulative lengths
        // and coeffX/coeffZ 63 segments of 4 coefficients. After long segments are split, the node
        // count must stay within 64.
        nodeCount = pointCount;
        // The start node has distance 0. readIndex walks the input pairs, while node and prevNode
        // walk 7-int records in splineNodes.
        nodeDistances[0] = 0;
        int readIndex = 0;
        int node = 0;
        int prevNode = 0;

        for (int i = 0; i < nodeCount; i++) {
            splineNodes[node + 0] = points[readIndex++];
            splineNodes[node + 1] = points[readIndex++];

            // A repeated point is dropped while more than two points remain. Its slot is then
            // overwritten by the next input pair, since node does not advance. With only two
            // points, x is nudged by 0.1 so the segment keeps a length.
            if (i > 0 && splineNodes[node + 0] == splineNodes[prevNode + 0]
                    && splineNodes[node + 1] == splineNodes[prevNode + 1]) {
                if (nodeCount > 2) {
                    nodeCount--;
                    i--;
                    continue;
                }

                splineNodes[node + 0] += FixedMath.fromFloat(0.1F);
            }

            if (i > 0) {
                int dx = splineNodes[node + 0] - splineNodes[prevNode + 0];
                int dz = splineNodes[node + 1] - splineNodes[prevNode + 1];
                int length = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz));

                if (length == 0) {
                    length = FixedMath.fromFloat(0.1F);
                }

                splineNodes[prevNode + 4] = length;
                splineNodes[prevNode + 5] = FixedMath.div(dx, length);
                splineNodes[prevNode + 6] = FixedMath.div(dz, length);
                nodeDistances[i] = nodeDistances[i - 1] + length;

                // For example, a length of 25 with maxSegment 10 gives 3 parts of about 8.3. The
                // new nodes are written from the current slot onward, and the last one lands on
                // the original end point.
                if (maxSegment > 0 && splineNodes[prevNode + 4] > maxSegment) {
                    int total = splineNodes[prevNode + 4];
                    int dirX = splineNodes[prevNode + 5];
                    int dirZ = splineNodes[prevNode + 6];
                    int parts = total / maxSegment + 1;
                    int partLength = total / parts;
                    int part = prevNode;

                    for (int k = 0; k < parts; k++) {
                        splineNodes[part + 4] = partLength;
                        splineNodes[part + 7 + 0] = splineNodes[prevNode + 0]
                                + FixedMath.mul(dirX, FixedMath.mul(FixedMath.div(k + 1, parts), total));
                        splineNodes[part + 7 + 1] = splineNodes[prevNode + 1]
                                + FixedMath.mul(dirZ, FixedMath.mul(FixedMath.div(k + 1, parts), total));
                        splineNodes[part + 5] = dirX;
                        splineNodes[part + 6] = dirZ;
                        nodeDistances[i + k] = nodeDistances[i + k - 1] + splineNodes[part + 4];
                        part += 7;
                    }

                    // Skips past the inserted nodes and grows nodeCount, so the remaining input
                    // points are still read.
                    i += parts - 1;
                    nodeCount += parts - 1;
                    node += (parts - 1) * 7;
                }
            }

            prevNode = node;
            node += 7;
        }

        // Without a given tangent, each end takes its segment's direction. Both end tangents are
        // then doubled.
        if (startTangent != null) {
            splineNodes[2] = startTangent.x;
            splineNodes[3] = startTangent.z;
        } else {
            splineNodes[2] = splineNodes[5];
            splineNodes[3] = splineNodes[6];
        }

        int lastNode = (nodeCount - 1) * 7;

        if (endTangent != null) {
            splineNodes[lastNode + 2] = endTangent.x;
            splineNodes[lastNode + 3] = endTangent.z;
        } else {
            splineNodes[lastNode + 2] = splineNodes[lastNode - 7 + 5];
            splineNodes[lastNode + 3] = splineNodes[lastNode - 7 + 6];
        }

        splineNodes[2] <<= 1;
        splineNodes[3] <<= 1;
        splineNodes[lastNode + 2] <<= 1;
        splineNodes[lastNode + 3] <<= 1;
        int current = 7;
        int previous = 0;

        // An interior tangent is the normalized sum of the incoming and outgoing directions, which
        // bisects the corner. Opposite directions sum to zero, and the 0.1 fallback then avoids
        // dividing by zero.
        for (int i = 1; i < nodeCount - 1; i++) {
            int sumX = splineNodes[previous + 5] + splineNodes[current + 5];
            int sumZ = splineNodes[previous + 6] + splineNodes[current + 6];
            int length = FixedMath.sqrt(FixedMath.mul(sumX, sumX) + FixedMath.mul(sumZ, sumZ));

            if (length == 0) {
                length = FixedMath.fromFloat(0.1F);
            }

            splineNodes[current + 2] = FixedMath.div(sumX, length);
            splineNodes[current + 3] = FixedMath.div(sumZ, length);
            previous = current;
            current += 7;
        }

        int from = 0;
        int to = 7;
        int coeffOffset = 0;

        for (int i = 0; i < nodeCount - 1; i++) {
            // Both end slopes are scaled by the length of the outgoing segment, so the tangents
            // are expressed per unit of t across that segment.
            int startSlope = FixedMath.mul(splineNodes[from + 2], splineNodes[from + 4]);
            int endSlope = FixedMath.mul(splineNodes[to + 2], splineNodes[from + 4]);
            fillHermiteCoeffs(splineNodes[from + 0], splineNodes[to + 0], startSlope,
                    endSlope, coeffX, coeffOffset);
            startSlope = FixedMath.mul(splineNodes[from + 3], splineNodes[from + 4]);
            endSlope = FixedMath.mul(splineNodes[to + 3], splineNodes[from + 4]);
            fillHermiteCoeffs(splineNodes[from + 1], splineNodes[to + 1], startSlope,
                    endSlope, coeffZ, coeffOffset);
            coeffOffset += 4;
            from = to;
            to += 7;
        }
    }

    public int cooldown;

    /**
     * Writes cubic Hermite coefficients a, b, c and d so that a·t³ + b·t² + c·t + d runs from
     * start at t = 0 to end at t = 1, with the given slopes.
     */
    private static void fillHermiteCoeffs(int start, int end, int startSlope, int endSlope,
            int[] coeffs, int offset) {
        coeffs[offset + 0] = 2 * start - 2 * end + startSlope + endSlope;
        coeffs[offset + 1] = -3 * start + 3 * end - 2 * startSlope - endSlope;
        coeffs[offset + 2] = startSlope;
        coeffs[offset + 3] = start;
    }

    /**
     * Evaluates the cubic by Horner's rule, using three fixed-point multiplies.
     */
    private static int evalHermite(int t, int[] coeffs, int offset) {
        return FixedMath.mul(
                FixedMath.mul(
                        FixedMath.mul(coeffs[offset + 0], t) + coeffs[offset + 1],
                        t) + coeffs[offset + 2],
                t) + coeffs[offset + 3];
    }

    /**
     * The derivative 3a·t² + 2b·t + c, also in Horner form; update() turns it into the heading.
     */
    private static int evalHermiteDerivative(int t, int[] coeffs, int offset) {
        return FixedMath.mul(
                FixedMath.mul(coeffs[offset + 0], t * 3) + (coeffs[offset + 1] << 1),
                t) + coeffs[offset + 2];
    }

    private void evalSplinePoint(int t, int segment, FixedMath result) {
        result.x = evalHermite(t, coeffX, segment << 2);
        result.z = evalHermite(t, coeffZ, segment << 2);
    }

    private void evalSplineTangent(int t, int segment, FixedMath result) {
        result.x = evalHermiteDerivative(t, coeffX, segment << 2);
        result.z = evalHermiteDerivative(t, coeffZ, segment << 2);
    }

    /**
     * Finds the first node whose distance reaches progress, then maps the remainder to t over that
     * segment. For example, with distances 0, 8 and 16, progress 12 picks segment index 1 with t =
     * 4 / 8 = 0.5. Progress 0 picks segment 0 with t = 0.
     */
    private void samplePathAt(int progress, FixedMath pos, FixedMath tan) {
        int segment = 1;

        while (nodeDistances[segment] < progress) {
            segment++;
        }

        int t = FixedMath.div(progress - nodeDistances[segment - 1],
                splineNodes[(segment - 1) * 7 + 4]);
        evalSplinePoint(t, segment - 1, pos);
        evalSplineTangent(t, segment - 1, tan);
    }

    /**
     * Cleared by update() when the actor reaches the end of its path.
     */
    public boolean isMoving;
}
