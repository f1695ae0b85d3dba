/*
 * Positions the scene camera each frame. update(dt) first calls enterMode when the mode has
 * changed, then eases the field of view and the spring damping, and then dispatches on mode to one
 * routine that poses the scene. The follow and drive views (modes 1 and 2) fill cameraState with a
 * pivot, pitch, yaw and distance. blendState turns that into an eye in targetState, and
 * applyOutput eases outputState toward it before handing it to the scene. Other views work out an
 * eye and a look point and call scene.lookAt or setCamera directly. computeDamping and smoothTo
 * share one stiffness and damping, and snapNext makes them jump for a single frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses GameObject but leaves its drawing and per-object hooks empty. All camera work happens
 * in update(dt), which advances blends, ramps and springs by the dt it is given.
 */
public final class ChaseCamera extends GameObject {
    /**
     * Point the chase views look at or orbit. It is recomputed from the target's position and
     * angles by most routines, and setOffset copies it into cameraState.
     */
    public FixedMath pivot = new FixedMath();
    /**
     * While transitioning is set, applyOutput blends outputState toward targetState instead of
     * springing. update counts transitionTime down by dt and clears the flag once the time goes
     * below 0.
     */
    public boolean transitioning;
    public int transitionTime;
    /**
     * One-frame jump request. setTarget, rotateAngle and the follow swing set it, the springs and
     * blendFrom obey it, and update clears it at the end of the frame.
     */
    public boolean snapNext;
    /**
     * Written only by computeCameraPos for follow views outside cameraModes 1 and 3, where it
     * becomes HEIGHT_OFFSET.
     */
    public int heightOffset;
    /**
     * Camera path read by loadPathData, with 7 shorts per entry. It is null until loaded, and
     * updatePath reads it without a check.
     */
    public short[] pathData = null;
    /**
     * swingDir is the direction of a 90 degree follow swing in progress, or 0 for none, and
     * lastAngle is its goal yaw. swingStep and swingSteps are the step counter and its end. In
     * cameraMode 1, swingVel and swingStep instead drive the coast after a turn key is let go.
     */
    public int swingDir;
    public int swingVel;
    public int lastAngle;
    public int swingStep;
    public int swingSteps;
    /**
     * Chase rig input: pivot x, y, z in 0..2, pitch in 3, yaw in 4 and distance in 5. blendState
     * reads all six to place the eye, and the orbit and aim views reuse the pivot and distance.
     */
    public int[] cameraState = new int[6];
    /**
     * outputState and targetState share one layout: eye x, y, z in 0..2, pitch in 3, yaw in 4,
     * near and far in 5 and 6, and the half field of view in 7. This is the order applyOutput
     * hands them to the scene.
     */
    public int[] outputState = new int[8];
    public int[] targetState = new int[8];
    /**
     * With these starting bounds every limit check is skipped. clampAxes, clampRange and the
     * locked blendState only enforce a low side that is negative or a high side that is positive.
     * The callers pass maxLimits and minPivot as the low side.
     */
    public FixedMath maxLimits = new FixedMath(1, 1, 1);
    public FixedMath minLimits = new FixedMath(-1, -1, -1);
    public FixedMath minPivot = new FixedMath(1, 1, 1);
    public FixedMath maxPivot = new FixedMath(-1, -1, -1);
    /**
     * Ground x and z directions of the current view, refreshed at the end of each update. They
     * start as the world x and z axes.
     */
    public FixedMath axisX = new FixedMath();
    public FixedMath axisZ = new FixedMath();
    /**
     * Tuning values in 16.16 fixed point, with distances in world units and angles in degrees. A
     * negative pitch puts the eye above the pivot in blendState.
     */
    public static final int EYE_OFFSET_Y = FixedMath.fromFloat(0.5F);
    public static final int EYE_OFFSET_Z = FixedMath.fromInt(5);
    public static final int LOOK_OFFSET_Y = FixedMath.fromFloat(1.5F);
    public static final int FOLLOW_DIST = FixedMath.fromFloat(5.0F);
    public static final int FOLLOW_PITCH = FixedMath.fromInt(-10);
    public static final int SIDE_OFFSET = FixedMath.fromInt(9);
    public static final int HEIGHT_OFFSET = FixedMath.fromInt(12);
    public static final int PULL_BACK_DIST = FixedMath.fromFloat(15.0F);
    public static final int PITCH_DOWN = FixedMath.fromInt(-45);
    public static final int CHASE_DIST_A = FixedMath.fromFloat(16.0F);
    public static final int CHASE_PITCH_A = FixedMath.fromInt(-45);
    public static final int CHASE_DIST_B = FixedMath.fromFloat(18.0F);
    public static final int CHASE_PITCH_B = FixedMath.fromInt(-37);
    public static final int SHOULDER_Y = FixedMath.fromFloat(3.0F);
    public static final int SHOULDER_Z = FixedMath.fromFloat(6.0F);
    public static final int DRIVE_DIST = FixedMath.fromFloat(3.0F);
    public static final int DRIVE_PITCH = FixedMath.fromInt(-25);
    public static final int BACK_DIST = FixedMath.fromFloat(8.0F);
    public static final int BACK_PITCH = FixedMath.fromInt(-25);
    public static final int TOP_Y = FixedMath.fromFloat(1.5F);
    public static final int TOP_Z = FixedMath.fromFloat(4.0F);
    public static final int FOCUS_Y = FixedMath.fromFloat(1.0F);
    public static final int SIDE_Y = FixedMath.fromFloat(5.0F);
    public static final int SIDE_Z = FixedMath.fromFloat(8.0F);
    public static final int REAR_Y = FixedMath.fromFloat(1.0F);
    public static final int REAR_OFFSET = FixedMath.fromFloat(1.0F);
    public static final int AIM_OFFSET = FixedMath.fromFloat(-2.0F);
    public static final int AIM_Z = FixedMath.fromFloat(21.0F);
    public static final int FIXED_X = FixedMath.fromFloat(4.5F);
    public static final int FIXED_Y = FixedMath.fromFloat(1.0F);
    /**
     * DEFAULT_DAMPING is the damping the spring settles toward. The lower TRANSITION_DAMPING, with
     * stiffness 4 against 49, is forced while a target change is in progress.
     */
    public static final int DEFAULT_DAMPING = FixedMath.fromInt(14);
    public static final int TRANSITION_DAMPING = FixedMath.fromInt(4);

    /**
     * Scene camera this rig drives. Its eyePos, angles, halfFov and clip distances are read back
     * as the current pose.
     */
    public Camera scene;
    /**
     * Follow layout passed to setTarget. updateFollow uses values 0 to 4 to pick the pivot,
     * distance and pitch, and computeCameraPos tests 1 and 3.
     */
    public int cameraMode;
    /**
     * mode selects the routine in update. Each routine writes lastMode when it runs, and a
     * mismatch makes update call enterMode first.
     */
    public int mode;
    public int lastMode;
    /** Non-zero pulls the moving hand toward the camera pivot (Pointer.renderAnim). */
    public int lockMode;
    /**
     * Object being followed. Most routines read its localPos and angles without a null check, and
     * updateDriveCam always casts it to DogActor.
     */
    public GameObject target;
    /**
     * References, not copies, set by beginTransitionTo. Mode 3 places lookAt in their frame and
     * does nothing while either one is null.
     */
    public FixedMath anchorPos;
    public FixedMath anchorRot;
    /**
     * Velocity of the eye spring in computeDamping. It is zeroed when the eye lands, on a snap,
     * and by resetVectors.
     */
    public FixedMath eyeVel = new FixedMath();
    /**
     * Spring constants shared by computeDamping and smoothTo. Both are written only through
     * setDamping, so they always stay in step.
     */
    public int stiffness;
    public int damping;
    public FixedMath upAxis = new FixedMath();
    /**
     * Mode 3 eye distance and pitch, used by computeCameraPos. The constructor gives 3.0 and -30.
     */
    public int pullBack;
    public int pullPitch;
    /**
     * Mode 3 look offset in the anchor's frame, copied in by beginTransitionTo.
     */
    public FixedMath desiredPos = new FixedMath();
    /**
     * Point the eye faces. Mode 3 places it through updateCamera, and most other views set it from
     * the target each frame.
     */
    public FixedMath lookAt = new FixedMath();
    /**
     * Bit flags. 1 turns on spring smoothing, 4 lets rotateAngle run, 8 picks the lagging branch
     * of applyOutput, and 16 keeps 8 set on turning frames.
     */
    public int camFlags;
    /**
     * Velocity for smoothTo, kept apart from eyeVel so the look spring and the eye spring each
     * hold their own state.
     */
    public FixedMath springVel = new FixedMath();
    /**
     * Goal half field of view and frames left to reach it, both used by updateHalfFov.
     */
    public int targetHalfFov;
    public int halfFovFrames;
    /**
     * Goal and remaining time of the damping ramp run by updateDamping.
     */
    public int targetDamping;
    public int dampingTime;
    /**
     * One-shot yaw stored by setOverride. The next updateFollow takes overrideValue as the current
     * yaw and clears the flag.
     */
    public boolean overrideAngle;
    public int overrideValue;
    /**
     * Path playback. pathLength is -1 until updatePath first runs, pathIndex is the next entry to
     * show, and pathId picks the resource loadPathData reads.
     */
    public int pathLength;
    public int pathIndex;
    public int pathId;
    /**
     * Yaw from the last rotateAngle call. Callers copy it back into cameraState[4].
     */
    public int angleResult;
    /**
     * subMode picks the updateSpecial variant, and orbitAngle is the orbit yaw in degrees.
     */
    public int subMode;
    public int orbitAngle;

    /**
     * The camera never reports itself as locked.
     */
    public final boolean isLocked() {
        return false;
    }

    /**
     * The start, reload and drawing hooks do nothing for the camera.
     */
    public final void onStart() {
    }

    public final void reloadAnim() {
    }

    public final void renderAnim(Graphics g) {
    }

    public final void renderModel(int[] d) {
    }

    public final void renderShadow(int[] d) {
    }

    /**
     * Only a change of target can start a blend. If no snap is pending or requested, it starts a
     * blend of 2000 units of dt. A true snap turns snapNext on but never off, so one snap request
     * in a frame wins. Passing the same target again only updates cameraMode.
     */
    public final void setTarget(int m, GameObject t, boolean snap) {
        if (t != this.target) {
            if (!this.snapNext) {
                this.snapNext = snap;
            }
            if (!this.snapNext) {
                this.transitioning = true;
                this.transitionTime = 2000;
            }
        }
        this.cameraMode = m;
        this.target = t;
    }

    /**
     * Drive view. The pivot sits just above and ahead of the target, and higher and further ahead
     * when countMatches(9) is non-zero. Distance and pitch are replaced only in gameStage 2 or 17.
     * In other stages cameraState keeps the pivot, distance and pitch from earlier frames, while
     * yaw still follows the scene plus key turns.
     */
    private void updateDriveCam() {
        // Each vector taken from Game's pool here is released before the method returns.
        FixedMath offset = Game.obtainVector("CameraUtil.java");
        if (((DogActor) this.target).countMatches(9) != 0) {
            offset.set(0, FixedMath.fromFloat(1.8F), FixedMath.fromFloat(0.8F));
            FixedMath.transform(this.target.localPos, this.target.angles, offset, this.pivot);
        } else {
            offset.set(0, FixedMath.fromFloat(1.0F), FixedMath.fromFloat(1.0F));
            FixedMath.transform(this.target.localPos, this.target.angles, offset, this.pivot);
        }
        Game.releaseVector(offset);
        // Yaw starts from the scene's current yaw each frame, so turns build up through the scene
        // rather than in cameraState.
        this.cameraState[4] = this.scene.angles.y;
        if (DogScreen.gameStage == 2) {
            setOffset(this.pivot, DRIVE_DIST, DRIVE_PITCH);
        } else if (DogScreen.gameStage == 17) {
            setOffset(this.pivot, BACK_DIST, BACK_PITCH);
        }
        this.targetState[5] = FixedMath.fromFloat(0.1F);
        this.targetState[6] = FixedMath.fromFloat(129.1F);
        this.targetState[7] = this.scene.halfFov;
        // Flag 4 is set just before it is tested, so the 5 degree turn step always runs here.
        setCamFlag(4);
        if (hasCamFlag(4)) {
            rotateAngle(this.cameraState[4], FixedMath.fromInt(5), false);
            this.cameraState[4] = this.angleResult;
        }
        // Capture the scene's present pose as the starting point that applyOutput blends or
        // springs from.
        this.scene.eyePos.store(this.outputState, 0);
        this.outputState[7] = this.scene.halfFov;
        this.outputState[3] = this.scene.angles.x;
        this.outputState[4] = this.scene.angles.y;
        this.outputState[5] = this.scene.nearDist;
        this.outputState[6] = this.scene.farDist;
        // Without lock no facing-side limit applies. clampAxes then bounds all three eye axes of
        // targetState.
        blendState(this.cameraState, this.targetState, false, null, null);
        clampAxes(this.targetState, this.maxLimits, this.minLimits);
        applyOutput();
        this.lastMode = 2;
    }

    /**
     * Behind view. The look point is FOCUS_Y up and 0.5 forward in the target's frame. The eye
     * springs toward TOP_Y above the pivot and TOP_Z along world z from the look point, so it does
     * not turn with the target.
     */
    private void updateBehindCam(int dt) {
        FixedMath tgtPt = Game.obtainVector("CameraUtil.java");
        tgtPt.set(0, FOCUS_Y, FixedMath.fromFloat(0.5F));
        FixedMath.transform(this.target.localPos, this.target.angles, tgtPt, this.pivot);
        this.lookAt.set(this.pivot);
        FixedMath desired = Game.obtainVector("CameraUtil.java");
        computeCameraPos(desired);
        // tgtPt is reused as the current eye. computeDamping moves it toward desired using eyeVel,
        // and the result is what the scene receives.
        tgtPt.set(this.scene.eyePos);
        computeDamping(desired, tgtPt, dt);
        this.scene.lookAt(tgtPt, this.lookAt);
        this.lastMode = 4;
        Game.releaseVector(desired);
        Game.releaseVector(tgtPt);
    }

    /**
     * Side view. It takes the same steps as the behind view, with REAR_Y for the look height and
     * SIDE_Y and SIDE_Z for the eye offset.
     */
    private void updateSideCam(int dt) {
        FixedMath tgtPt = Game.obtainVector("CameraUtil.java");
        tgtPt.set(0, REAR_Y, FixedMath.fromFloat(0.5F));
        FixedMath.transform(this.target.localPos, this.target.angles, tgtPt, this.pivot);
        this.lookAt.set(this.pivot);
        FixedMath desired = Game.obtainVector("CameraUtil.java");
        computeCameraPos(desired);
        tgtPt.set(this.scene.eyePos);
        computeDamping(desired, tgtPt, dt);
        this.scene.lookAt(tgtPt, this.lookAt);
        this.lastMode = 5;
        Game.releaseVector(desired);
        Game.releaseVector(tgtPt);
    }

    /**
     * Rear view. The look point is FIXED_X to the side and FIXED_Y up in the target's frame, then
     * moved 3.0 further along world x. The eye sits REAR_OFFSET along x and AIM_Z along z from
     * that look point.
     */
    private void updateRearCam(int dt) {
        FixedMath tgtPt = Game.obtainVector("CameraUtil.java");
        tgtPt.set(FIXED_X, FIXED_Y, FixedMath.fromFloat(0.5F));
        FixedMath.transform(this.target.localPos, this.target.angles, tgtPt, this.pivot);
        this.lookAt.set(this.pivot);
        this.lookAt.translate(FixedMath.fromFloat(3.0F), 0, 0);
        FixedMath desired = Game.obtainVector("CameraUtil.java");
        computeCameraPos(desired);
        tgtPt.set(this.scene.eyePos);
        computeDamping(desired, tgtPt, dt);
        this.scene.lookAt(tgtPt, this.lookAt);
        this.lastMode = 7;
        Game.releaseVector(desired);
        Game.releaseVector(tgtPt);
    }

    /**
     * mode 8 with lastMode 0 makes the first update call enterMode. snapNext starts true, so the
     * first frame jumps straight into place. camFlags bit 1 turns on spring smoothing.
     */
    public ChaseCamera(Camera cam) {
        this.scene = cam;
        this.transitioning = false;
        this.mode = 8;
        this.lastMode = 0;
        this.target = null;
        // 589824 is 9.0 in 16.16, so damping starts at 9 with a stiffness near 20.25 until
        // updateDamping moves it toward DEFAULT_DAMPING.
        setDamping(589824);
        this.upAxis.set(0, 65536, 0);
        this.eyeVel.set(0, 0, 0);
        this.springVel.set(0, 0, 0);
        this.camFlags = 1;
        this.targetHalfFov = cam.halfFov;
        this.halfFovFrames = 0;
        this.lookAt.set(0, LOOK_OFFSET_Y, 0);
        FixedMath eye = new FixedMath(0, EYE_OFFSET_Y, EYE_OFFSET_Z);
        this.scene.lookAt(eye, this.lookAt);
        this.snapNext = true;
        this.targetDamping = TRANSITION_DAMPING;
        this.dampingTime = 0;
        // -1 marks a path that has not started, so isPathDone reads false.
        this.pathLength = -1;
        this.pathIndex = 0;
        this.pathId = -1;
        this.axisX.set(65536, 0, 0);
        this.axisZ.set(0, 0, 65536);
        this.cameraState[4] = 0;
        this.swingDir = 0;
        this.swingVel = 0;
        setPivotLimits(1, 1, 1, -1, -1, -1);
        this.desiredPos.set(0, FixedMath.fromFloat(1.0F), 0);
        this.pullBack = FixedMath.fromFloat(3.0F);
        this.pullPitch = FixedMath.fromInt(-30);
        this.overrideAngle = false;
    }

    /**
     * Walks the scene's half field of view to targetHalfFov over halfFovFrames frames, splitting
     * the remaining gap evenly. A gap of 600 with 3 frames left moves 200. With one frame or fewer
     * left it lands exactly and stops counting.
     */
    private void updateHalfFov() {
        if (this.targetHalfFov != this.scene.halfFov) {
            if (this.halfFovFrames <= 1) {
                this.scene.setHalfFov(this.targetHalfFov);
                this.halfFovFrames = 0;
                return;
            }
            int delta = this.targetHalfFov - this.scene.halfFov;
            delta /= this.halfFovFrames;
            this.scene.setHalfFov(this.scene.halfFov + delta);
            this.halfFovFrames--;
        }
    }

    /**
     * Turns yaw one speed step per held key (per press from 30 up) into angleResult. It returns 1
     * for key 128, -1 for key 32 and 0 for neither. Key 32 is tested second, so it decides the
     * return when both are held. Level types rejected by canRotate force yaw 0, and gameState 9
     * passes the angle through unchanged.
     */
    private int rotateAngle(int angle, int speed, boolean snap) {
        int result;
        if (!canRotate(Game.grid.sceneType)) {
            this.angleResult = 0;
            return 0;
        }
        if (Game.gameState == 9) {
            this.angleResult = angle;
            return 0;
        } else {
            result = 0;
            // Below 30 degrees a held key turns on every frame. At 30 or more, as for the 90
            // degree follow swing, only a fresh press counts.
            if ((speed < FixedMath.fromInt(30) && Game.isKeyDown(128)) || Game.isKeyPressed(128)) {
                // With snap, a snapped value ahead of the unwrapped angle becomes the new angle.
                // Otherwise the angle goes one step past the snapped value.
                if (snap) {
                    int snapAngle = FixedMath.snapAngle(angle);
                    int cur = FixedMath.unwrapAngle(snapAngle, angle);
                    if (snapAngle - cur > 0) {
                        angle = snapAngle;
                    } else {
                        angle = snapAngle + speed;
                    }
                } else {
                    angle += speed;
                }
                // One turn is taken off past 360, so 350 plus 90 gives 80. Angles are kept above
                // -360 and at most 360.
                if (angle > FixedMath.fromInt(360)) {
                    angle -= FixedMath.fromInt(360);
                }
                result = 1;
            }
            if ((speed < FixedMath.fromInt(30) && Game.isKeyDown(32)) || Game.isKeyPressed(32)) {
                if (snap) {
                    int snapAngle = FixedMath.snapAngle(angle);
                    int cur = FixedMath.unwrapAngle(snapAngle, angle);
                    if (snapAngle - cur < 0) {
                        angle = snapAngle;
                    } else {
                        angle = snapAngle - speed;
                    }
                } else {
                    angle -= speed;
                }
                if (angle <= -FixedMath.fromInt(360)) {
                    angle += FixedMath.fromInt(360);
                }
                result = -1;
            }
            // Any turn makes the next spring step jump instead of trailing the rotation.
            if (result != 0) {
                this.snapNext = true;
            }
            this.angleResult = angle;
            return result;
        }
    }

    /**
     * Moves damping toward targetDamping in proportion to dt over the time left. A gap of 10 with
     * dampingTime 1000 and dt 100 covers 1. Once dampingTime is at or below dt it lands exactly.
     * The gap times dt is an int product, so a very large gap or dt can overflow.
     */
    private void updateDamping(int dt) {
        if (this.targetDamping != this.damping) {
            if (this.dampingTime <= dt) {
                setDamping(this.targetDamping);
                return;
            }
            int delta = (this.targetDamping - this.damping) * dt;
            delta /= this.dampingTime;
            setDamping(this.damping + delta);
            this.dampingTime -= dt;
        }
    }

    /**
     * Whenever the current mode is 6, even when m is 6 again, the path counters reset so the next
     * updatePath starts at entry 0. pathData is kept. The new mode reaches enterMode on the next
     * update.
     */
    public final void setMode(int m) {
        if (this.mode == 6) {
            this.pathLength = -1;
            this.pathId = -1;
            this.pathIndex = 0;
        }
        this.mode = m;
    }

    /**
     * Scene types 3, 4, 6, 7, 8 and 11 turn off key rotation, and rotateAngle then forces yaw 0.
     */
    private static boolean canRotate(int sceneType) {
        switch (sceneType) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    public final void setCamFlag(int f) {
        this.camFlags |= f;
    }

    private void clearCamFlag(int f) {
        this.camFlags &= ~f;
    }

    private boolean hasCamFlag(int f) {
        return (this.camFlags & f) != 0;
    }

    /**
     * stiffness, damping squared over 4, is the spring stiffness, and damping is the damping, in
     * smoothTo and computeDamping. Damping squared equals four times stiffness, so the spring is
     * critically damped. A damping of 4 gives a stiffness of 4.
     */
    private void setDamping(int dist) {
        this.damping = dist;
        this.stiffness = FixedMath.mul(this.damping, this.damping) >> 2;
    }

    /**
     * Both values drive the damping ramp in updateDamping: damping is its goal and time its
     * remaining span.
     */
    public final void setDampingTarget(int damping, int time) {
        this.targetDamping = damping;
        this.dampingTime = time;
    }

    /**
     * Anchors to the target's own localPos and angles objects, not copies, so the anchor
     * follows the target as it moves. offset is copied into desiredPos.
     */
    private void beginTransition(GameObject t, FixedMath offset, int pullBack, int pullPitch) {
        beginTransitionTo(t, t.localPos, t.angles, offset, pullBack, pullPitch);
    }

    /**
     * Switches straight to mode 3 and stores the anchor references. Passing desiredPos itself as
     * offset, as enterMode does, leaves it unchanged.
     */
    private void beginTransitionTo(GameObject t, FixedMath pos, FixedMath rot, FixedMath offset, int pullBack, int pullPitch) {
        this.mode = 3;
        this.target = t;
        this.anchorPos = pos;
        this.anchorRot = rot;
        this.desiredPos.set(offset);
        this.pullBack = pullBack;
        this.pullPitch = pullPitch;
    }

    /**
     * Order matters here. enterMode runs before the mode routine so target and anchors exist. The
     * field of view and damping ramps run before the routine so damping uses this frame's
     * stiffness. snapNext is cleared last so a snap lasts exactly one frame.
     */
    public final void update(int dt) {
        // Routines write lastMode at their end, so a mode change reaches enterMode once.
        // updateFixed writes no lastMode, so in mode 11 enterMode runs every frame, where it only
        // rewrites mode.
        if (this.mode != this.lastMode) {
            enterMode(this.mode);
        }
        if (this.transitioning) {
            // During a target change the spring is held at TRANSITION_DAMPING.
            setDamping(TRANSITION_DAMPING);
            this.targetDamping = TRANSITION_DAMPING;
        } else {
            // This is reset every frame, so each frame closes dt/1000 of the remaining gap to
            // DEFAULT_DAMPING rather than following a fixed ramp. With dt 50 that is 5 percent of
            // the gap per frame.
            setDampingTarget(DEFAULT_DAMPING, 1000);
        }
        updateHalfFov();
        updateDamping(dt);
        // A mode with no case here, such as 0, leaves the scene as it is this frame.
        switch (this.mode) {
            case 1: {
                updateFollow();
                break;
            }
            case 2: {
                updateDriveCam();
                break;
            }
            case 3: {
                updateAnchored(dt);
                break;
            }
            case 4: {
                updateBehindCam(dt);
                break;
            }
            case 5: {
                updateSideCam(dt);
                break;
            }
            case 6: {
                updatePath();
                break;
            }
            case 7: {
                updateRearCam(dt);
                break;
            }
            case 8: {
                updateIdle();
                break;
            }
            case 9: {
                updateFocus();
                break;
            }
            case 10: {
                updateTopDown();
                break;
            }
            case 11: {
                updateFixed();
                break;
            }
            case 12: {
                updateShoulder();
                break;
            }
            case 13: {
                updateAim();
                break;
            }
            case 14: {
                updateSpecial();
                break;
            }
        }
        // axisZ is the yaw direction, and axisX is it turned a quarter turn in the x-z plane: x
        // takes z, and z takes minus x.
        FixedMath.yawToVector(this.scene.angles.y, this.axisZ);
        this.axisX.x = this.axisZ.z;
        this.axisX.z = -this.axisZ.x;
        // At exactly 0 the flag is still set but isTransitioning already reports false. Blending
        // therefore stops one frame before the flag clears.
        if (this.transitioning) {
            this.transitionTime -= dt;
            if (this.transitionTime < 0) {
                this.transitioning = false;
            }
        }
        this.snapNext = false;
    }

    public final void updateObj(int d) {
    }

    /**
     * Loads the path named by pathId. On any exception pathData keeps its earlier value, which
     * starts as null.
     */
    public final void loadPathData() {
        try {
            this.pathData = Game.readShortArray("/res/p", this.pathId);
        } catch (Exception e) {
        }
    }

    /**
     * A path that never started (pathLength -1) is not done. Otherwise it is done once every entry
     * has been shown.
     */
    public final boolean isPathDone() {
        return this.pathIndex >= this.pathLength && this.pathLength != -1;
    }

    /**
     * Moves lookAt. In mode 3 it is desiredPos placed in the anchor's frame. In the follow and
     * offset views it springs toward pivot, or on a snap jumps there and drops the spring
     * velocity.
     */
    private void updateCamera(int dt) {
        if (this.mode == 3) {
            FixedMath.transform(this.anchorPos, this.anchorRot, this.desiredPos, this.lookAt);
            return;
        }
        if (this.mode == 1) {
            if (this.snapNext) {
                this.lookAt.set(this.pivot);
                this.springVel.set(0, 0, 0);
            } else {
                smoothTo(this.pivot, this.lookAt, dt);
            }
            return;
        }
        if (this.mode == 2 || this.mode == 5 || this.mode == 4 || this.mode == 7) {
            smoothTo(this.pivot, this.lookAt, dt);
        }
    }

    /**
     * Mode 3 places the eye pullBack from lookAt, with anchorRot.y as yaw and pullPitch as pitch.
     * pullBack 3 with pullPitch -30 puts it 1.5 above lookAt and about 2.6 back across the
     * ground. Other modes add fixed offsets, and modes not listed leave out untouched.
     */
    private void computeCameraPos(FixedMath out) {
        if (this.mode == 3) {
            int azAngle = this.anchorRot.y;
            int altAngle = this.pullPitch;
            azAngle = FixedMath.toAngleIndex(azAngle);
            int sa = FixedMath.sin(azAngle);
            int ca = FixedMath.cos(azAngle);
            altAngle = FixedMath.toAngleIndex(altAngle);
            int se = FixedMath.sin(altAngle);
            int ce = FixedMath.cos(altAngle);
            out.set(this.lookAt);
            out.y -= FixedMath.mul(this.pullBack, se);
            int proj = FixedMath.mul(this.pullBack, ce);
            out.x -= FixedMath.mul(proj, sa);
            out.z -= FixedMath.mul(proj, ca);
            return;
        }
        // Follow views put the eye behind the pivot along world z. cameraModes 1 and 3 use 0.5 up
        // and 5 back, and all others use 9 up and 12 back.
        if (this.mode == 1) {
            out.x = this.pivot.x;
            if (this.cameraMode == 1) {
                out.y = this.pivot.y + EYE_OFFSET_Y;
                out.z = this.pivot.z + EYE_OFFSET_Z;
                return;
            }
            if (this.cameraMode == 3) {
                out.y = this.pivot.y + EYE_OFFSET_Y;
                out.z = this.pivot.z + EYE_OFFSET_Z;
                return;
            }
            out.y = this.pivot.y + SIDE_OFFSET;
            this.heightOffset = HEIGHT_OFFSET;
            out.z = this.pivot.z + this.heightOffset;
            return;
        }
        // For the behind, side and rear offsets, x and z are taken from lookAt but y from pivot.
        if (this.mode == 2) {
            out.x = this.lookAt.x;
            out.y = this.pivot.y + SHOULDER_Y;
            out.z = this.lookAt.z + SHOULDER_Z;
        } else if (this.mode == 4) {
            out.x = this.lookAt.x;
            out.y = this.pivot.y + TOP_Y;
            out.z = this.lookAt.z + TOP_Z;
        } else if (this.mode == 5) {
            out.x = this.lookAt.x;
            out.y = this.pivot.y + SIDE_Y;
            out.z = this.lookAt.z + SIDE_Z;
        } else if (this.mode == 7) {
            out.x = this.lookAt.x + REAR_OFFSET;
            out.y = this.pivot.y + FixedMath.mul(AIM_OFFSET, 5);
            out.z = this.lookAt.z + AIM_Z;
        }
    }

    /**
     * Follow view. cameraMode picks the pivot, the distance and the pitch. The
     * current scene pose is captured into outputState, setOffset stores the new pivot, and
     * blendState turns it into targetState for applyOutput.
     */
    private void updateFollow() {
        // A cameraMode outside 0 to 4 keeps the previous pivot with distance and pitch 0, which
        // puts the eye on the pivot.
        int dist = 0;
        int pitch = 0;
        FixedMath lookPt = Game.obtainVector("CameraUtil.java");
        if (this.cameraMode == 1) {
            dist = FOLLOW_DIST;
            pitch = FOLLOW_PITCH;
            if (Game.isDogType(this.target.type)) {
                // A non-zero countMatches(9) raises the look point to 2.5 up and 1.5 forward and
                // pulls in by 1.5, so dist is 3.5.
                if (((DogActor) this.target).countMatches(9) != 0) {
                    lookPt.set(0, FixedMath.fromFloat(2.5F), FixedMath.fromFloat(1.5F));
                    FixedMath.transform(this.target.localPos, this.target.angles, lookPt, this.pivot);
                    dist -= FixedMath.fromFloat(1.5F);
                } else if (Game.petState.code == 0) {
                    lookPt.set(0, LOOK_OFFSET_Y << 1, FixedMath.fromFloat(0.5F));
                    FixedMath.transform(this.target.localPos, this.target.angles, lookPt, this.pivot);
                } else {
                    lookPt.set(0, LOOK_OFFSET_Y, FixedMath.fromFloat(1.5F));
                    FixedMath.transform(this.target.localPos, this.target.angles, lookPt, this.pivot);
                    // In gameState 9, holding key 262656 pulls back to 6.5. An active progress
                    // makes pitch four times FOLLOW_PITCH, which is -40.
                    if (Game.gameState == 9 && Game.isKeyDown(262656)) {
                        dist += FixedMath.fromFloat(1.5F);
                    }
                    if (Game.progress.active) {
                        pitch = FOLLOW_PITCH << 2;
                    }
                }
            } else {
                lookPt.set(0, LOOK_OFFSET_Y, FixedMath.fromFloat(0.5F));
                FixedMath.transform(this.target.localPos, this.target.angles, lookPt, this.pivot);
            }
        } else if (this.cameraMode == 2) {
            this.pivot.set(this.target.localPos);
            dist = CHASE_DIST_A;
            pitch = CHASE_PITCH_A;
        } else if (this.cameraMode == 0) {
            this.pivot.set(this.target.localPos);
            if (Game.isDogType(this.target.type)) {
                this.pivot.x += FixedMath.fromInt(5);
                dist = PULL_BACK_DIST;
            } else {
                dist = PULL_BACK_DIST;
            }
            pitch = PITCH_DOWN;
            // These act after the dog shift. Scene type 5 gives distance 13.5 at pitch -38, and
            // type 4 gives 12 at -22.5.
            if (Game.grid.sceneType == 5) {
                dist = FixedMath.mul(dist, FixedMath.fromFloat(0.9F));
                pitch += FixedMath.fromInt(7);
            } else if (Game.grid.sceneType == 4) {
                dist = FixedMath.mul(dist, FixedMath.fromFloat(0.8F));
                pitch /= 2;
            }
        } else if (this.cameraMode == 4) {
            this.pivot.set(this.target.localPos);
            this.pivot.x += FixedMath.fromInt(5);
            this.pivot.z = 0;
            // Distance blends with the target's depth inside the minigame's range
            int frac = FixedMath.div(this.target.localPos.z - Minigame.MIN_Z, Minigame.MAX_Z - Minigame.MIN_Z);
            pitch = CHASE_PITCH_B;
            // frac is 0 at MIN_Z, giving distance 14, and 1 at MAX_Z, giving 18, so halfway gives
            // 16. frac is not clamped, so depths outside the range extrapolate.
            int d1 = FixedMath.mul(CHASE_DIST_B, frac);
            int d2 = FixedMath.mul(CHASE_DIST_B - FixedMath.fromInt(4), 65536 - frac);
            dist = d1 + d2;
        } else if (this.cameraMode == 3) {
            // A zero offset through transform puts the pivot at the target's origin.
            lookPt.set(0, 0, FixedMath.fromFloat(0.0F));
            FixedMath.transform(this.target.localPos, this.target.angles, lookPt, this.pivot);
            dist = CHASE_DIST_A;
            pitch = CHASE_PITCH_A;
        }
        if (this.scene == null) {
            this.scene = null;
        }
        Game.releaseVector(lookPt);
        // Start pose for applyOutput, read from the scene before this frame's changes.
        this.scene.eyePos.store(this.outputState, 0);
        this.outputState[7] = this.scene.halfFov;
        this.outputState[3] = this.scene.angles.x;
        if (this.overrideAngle) {
            this.outputState[4] = this.overrideValue;
            this.overrideAngle = false;
        } else {
            this.outputState[4] = this.scene.angles.y;
        }
        this.outputState[5] = this.scene.nearDist;
        this.outputState[6] = this.scene.farDist;
        // setOffset leaves yaw in cameraState[4] alone, and the branches below fill it in.
        setOffset(this.pivot, dist, pitch);
        this.targetState[5] = FixedMath.fromFloat(1.0F);
        this.targetState[6] = FixedMath.fromFloat(129.0F);
        this.targetState[7] = this.scene.halfFov;
        int angle = 0;
        // cameraMode 1 turns 3 degrees per held frame, then coasts for 10 steps. After a key 128
        // turn, swingVel is 1 and the frames after release add 2.7, 2.4 and so on down to 0.3,
        // which is 13.5 degrees in all.
        if (this.cameraMode == 1) {
            this.cameraState[4] = this.outputState[4];
            setCamFlag(4);
            if (hasCamFlag(4)) {
                angle = rotateAngle(this.cameraState[4], FixedMath.fromInt(3), false);
                this.cameraState[4] = this.angleResult;
            }
            if (angle != 0) {
                this.swingSteps = 10;
                this.swingStep = this.swingSteps;
                this.swingVel = angle;
            } else if (this.swingVel != 0) {
                this.swingStep--;
                if (this.swingStep <= 0) {
                    this.swingVel = 0;
                } else {
                    // The integer product becomes fixed point before the divide, so fractions of a
                    // degree survive.
                    int vel = 3 * this.swingVel * this.swingStep;
                    vel = FixedMath.fromInt(vel);
                    vel /= this.swingSteps;
                    this.cameraState[4] += vel;
                    this.snapNext = true;
                }
            }
            // Locked blend: the eye is held within the limits on the side that the snapped yaw
            // faces.
            blendState(this.cameraState, this.targetState, true, this.maxLimits, this.minLimits);
        } else {
            // Other cameraModes turn in 90 degree swings. At rest the yaw is snapped first, and a
            // press sets lastAngle to the goal and starts a forward swing of 30 steps from step 0.
            if (this.swingDir != 0) {
                setCamFlag(4);
            } else {
                this.cameraState[4] = FixedMath.snapAngle(this.outputState[4]);
                setCamFlag(4);
            }
            if (hasCamFlag(4)) {
                if (this.swingDir != 0) {
                    angle = rotateAngle(this.cameraState[4], FixedMath.fromInt(90), true);
                    this.cameraState[4] = this.angleResult;
                    if (angle != 0) {
                        // A press during a swing that changes the goal reverses the step counter
                        // and retargets without resetting the step.
                        if (this.cameraState[4] != this.lastAngle) {
                            this.swingDir = -this.swingDir;
                            this.lastAngle = this.cameraState[4];
                            this.swingSteps = 30;
                        }
                    }
                } else {
                    angle = rotateAngle(this.cameraState[4], FixedMath.fromInt(90), false);
                    this.cameraState[4] = this.angleResult;
                    if (angle != 0) {
                        this.swingDir = 1;
                        this.lastAngle = this.cameraState[4];
                        this.swingSteps = 30;
                        this.swingStep = 0;
                    }
                }
            }
            // While swinging, yaw restarts each frame from the scene yaw, unwrapped near
            // lastAngle, and moves one computeSmoothAngle share toward the goal. A forward swing
            // skips step 0 and ends at step 29, and a reverse swing ends at step 0. The end sets
            // yaw exactly to lastAngle.
            if (this.swingDir != 0) {
                this.cameraState[4] = this.scene.angles.y;
                this.cameraState[4] = FixedMath.unwrapAngle(this.lastAngle, this.cameraState[4]);
                this.snapNext = true;
                if (this.swingDir > 0 && this.swingStep < this.swingSteps || this.swingDir < 0 && this.swingStep >= 0) {
                    if ((this.swingDir <= 0 || this.swingStep != this.swingSteps - 1) && (this.swingDir >= 0 || this.swingStep != 0)) {
                        if (this.swingDir <= 0 || this.swingStep != 0) {
                            int smoothed = computeSmoothAngle(this.swingStep, this.swingSteps);
                            if (this.cameraState[4] < this.lastAngle) {
                                this.cameraState[4] += smoothed;
                            } else {
                                this.cameraState[4] -= smoothed;
                            }
                        }
                    } else {
                        this.swingDir = 0;
                        this.cameraState[4] = this.lastAngle;
                    }
                    if (this.swingDir > 0) {
                        this.swingStep++;
                    } else {
                        this.swingStep--;
                    }
                }
            }
            // The pivot is bounded by setPivotLimits before the eye is placed from it.
            clampRange(this.cameraState, this.minPivot, this.maxPivot);
            blendState(this.cameraState, this.targetState, false, null, null);
        }
        // Bit 8 is cleared only on a turning frame without bit 16, so applyOutput then aims the
        // eye at the pivot. On other frames it keeps the target angles and shifts the pivot by the
        // eye's lag.
        if (angle != 0 && !hasCamFlag(16)) {
            clearCamFlag(8);
        } else {
            setCamFlag(8);
        }
        applyOutput();
        this.lastMode = 1;
    }

    /**
     * Anchored view. While the target or either anchor is missing it returns without setting
     * lastMode, so enterMode runs again next frame. The eye sent to the scene is pullBack behind
     * the target along its local z and 1.0 higher, facing back toward it.
     */
    private void updateAnchored(int dt) {
        if (this.target == null || this.anchorPos == null || this.anchorRot == null) {
            return;
        }
        updateCamera(dt);
        FixedMath desired = Game.obtainVector("CameraUtil.java");
        computeCameraPos(desired);
        FixedMath eye = Game.obtainVector("CameraUtil.java");
        eye.set(this.scene.eyePos);
        computeDamping(desired, eye, dt);
        FixedMath off = Game.obtainVector("CameraUtil.java");
        off.set(0, 0, -this.pullBack);
        FixedMath.transform(this.target.localPos, this.target.angles, off, desired);
        eye.set(desired);
        eye.translate(0, 65536, 0);
        // A copy of the target's rotation is turned round to face back at it; pitch is capped
        FixedMath angles = off;
        angles.set(this.target.angles);
        angles.x = -angles.x + FixedMath.fromInt(-10);
        if (angles.x > -15360) {
            angles.x = -15360;
        }
        angles.y += FixedMath.fromFloat(180.0F);
        angles.z = -angles.z;
        this.scene.setEyeAndAngles(eye, angles);
        this.lastMode = 3;
        Game.releaseVector(off);
        Game.releaseVector(desired);
        Game.releaseVector(eye);
    }

    /**
     * Path view. Each call shows one entry, and only the first entry is allowed while Game.loading
     * is set. Each entry looks from its position along its rotation applied to (0, -1, 0). On the
     * last entry the view ray is cast onto the plane at Pointer.HOLD_Y, and on a hit Game.pointer
     * is moved there and marked placed.
     */
    private void updatePath() {
        if (!isPathDone() && (!Game.loading || this.pathIndex < 1)) {
            short[] src = this.pathData;
            // Each path entry is 7 shorts: position then rotation
            this.pathLength = src.length / 7;
            FixedMath pos = Game.obtainVector("CameraUtil.java");
            pos.loadShorts(src, this.pathIndex * 7 + 0);
            int[] q = Game.acquireMatrix();
            FixedMath.copyShorts(q, src, this.pathIndex * 7 + 3, 4);
            FixedMath tmp = Game.obtainVector("CameraUtil.java");
            tmp.set(0, FixedMath.fromFloat(-1.0F), 0);
            FixedMath dir = Game.obtainVector("CameraUtil.java");
            FixedMath.rotate(q, tmp, dir);
            Game.releaseVector(tmp);
            Game.releaseMatrix(q);
            GameObject.tmpVecA.set(pos);
            GameObject.tmpVecA.add(dir);
            this.scene.lookAt(pos, GameObject.tmpVecA);
            this.lastMode = 6;
            // pathLength - 1 is the last entry, and isPathDone stops the calls after it.
            if (this.pathIndex >= this.pathLength - 1) {
                FixedMath hit = Game.obtainVector("CameraUtil.java");
                if (FixedMath.rayToPlane(pos, dir, hit, Pointer.HOLD_Y)) {
                    Pointer ptr = Game.pointer;
                    ptr.moveTo(hit);
                    ptr.placed = true;
                }
                Game.releaseVector(hit);
            }
            Game.releaseVector(dir);
            Game.releaseVector(pos);
            ++this.pathIndex;
        }
    }

    /**
     * Idle view leaves the scene camera where it is. The constructor starts in this mode.
     */
    private void updateIdle() {
        this.lastMode = 8;
    }

    /**
     * Focus view. The eye height and depth are fixed at 8 and 12, and only its x follows the
     * target. It looks at a ground point 2 along x and 2 back in z from the target.
     */
    private void updateFocus() {
        FixedMath tgt = this.target.localPos;
        FixedMath eye = Game.obtainVector("CameraUtil.java");
        eye.set(tgt.x + FixedMath.fromInt(5), FixedMath.fromInt(8), FixedMath.fromInt(12));
        this.lookAt.set(tgt.x + FixedMath.fromInt(2), 0, tgt.z - FixedMath.fromInt(2));
        this.scene.lookAt(eye, this.lookAt);
        this.lastMode = 9;
        Game.releaseVector(eye);
    }

    public final void setOverride(int a) {
        this.overrideAngle = true;
        this.overrideValue = a;
    }

    /**
     * Zeroes both spring velocities, so the next steps start from rest.
     */
    public final void resetVectors() {
        this.eyeVel.set(0, 0, 0);
        this.springVel.set(0, 0, 0);
    }

    // Eased share of a 90 degree swing for the given step
    private static int computeSmoothAngle(int idx, int total) {
        // Each share is 90 times its step's term over the sum of all terms, so the shares for idx
        // 1 to total add up to about 90 degrees. With total 30 the offset is 10.
        int offset = total / 3;
        int sum = 0;
        for (int i = 1; i <= total; ++i) {
            int folded = 4096 * (i + offset) / (total + offset);
            sum += 65536 - FixedMath.cos(folded);
        }
        int angle = 4096 * (idx + offset) / (total + offset);
        int factor = FixedMath.cos(angle);
        factor = 65536 - factor;
        factor *= 90;
        return FixedMath.div(factor, sum);
    }

    /**
     * x1, y1 and z1 set the low side and x2, y2 and z2 the high side for clampRange. A low bound
     * only takes effect when negative and a high bound only when positive.
     */
    public final void setPivotLimits(int x1, int y1, int z1, int x2, int y2, int z2) {
        this.minPivot.set(x1, y1, z1);
        this.maxPivot.set(x2, y2, z2);
    }

    private boolean isTransitioning() {
        return this.transitioning && this.transitionTime > 0;
    }

    /**
     * Loads the rig with pivot c, distance d and pitch a. Yaw in cameraState[4] is left to the
     * caller.
     */
    public final void setOffset(FixedMath c, int d, int a) {
        c.store(this.cameraState, 0);
        this.cameraState[5] = d;
        this.cameraState[3] = a;
    }

    /**
     * Clamps the eye x, y and z in s[0..2], low bound first, and returns whether any axis moved.
     */
    private static boolean clampAxes(int[] s, FixedMath lo, FixedMath hi) {
        boolean changed = false;
        if (lo.x < 0 && s[0] < lo.x) {
            s[0] = lo.x;
            changed = true;
        }
        if (hi.x > 0 && s[0] > hi.x) {
            s[0] = hi.x;
            changed = true;
        }
        if (lo.y < 0 && s[1] < lo.y) {
            s[1] = lo.y;
            changed = true;
        }
        if (hi.y > 0 && s[1] > hi.y) {
            s[1] = hi.y;
            changed = true;
        }
        if (lo.z < 0 && s[2] < lo.z) {
            s[2] = lo.z;
            changed = true;
        }
        if (hi.z > 0 && s[2] > hi.z) {
            s[2] = hi.z;
            changed = true;
        }
        return changed;
    }

    /**
     * Runs the same checks as clampAxes, here applied to the pivot in cameraState.
     */
    private static boolean clampRange(int[] s, FixedMath lo, FixedMath hi) {
        boolean changed = false;
        if (lo.x < 0 && s[0] < lo.x) {
            s[0] = lo.x;
            changed = true;
        }
        if (hi.x > 0 && s[0] > hi.x) {
            s[0] = hi.x;
            changed = true;
        }
        if (lo.y < 0 && s[1] < lo.y) {
            s[1] = lo.y;
            changed = true;
        }
        if (hi.y > 0 && s[1] > hi.y) {
            s[1] = hi.y;
            changed = true;
        }
        if (lo.z < 0 && s[2] < lo.z) {
            s[2] = lo.z;
            changed = true;
        }
        if (hi.z > 0 && s[2] > hi.z) {
            s[2] = hi.z;
            changed = true;
        }
        return changed;
    }

    /**
     * Places the eye from the rig by copying pitch and yaw, then stepping out distance from[5]
     * from the pivot. Pitch -45 with distance 15 and yaw 0 puts the eye about 10.6 above and 10.6
     * along z from the pivot. With lock, the eye is then pulled back inside the limit on the axis
     * that the snapped yaw faces.
     */
    private static void blendState(int[] from, int[] to, boolean lock, FixedMath lo, FixedMath hi) {
        to[3] = from[3];
        to[4] = from[4];
        FixedMath pos = Game.obtainVector("CameraUtil.java");
        int s1 = FixedMath.sin(FixedMath.toAngleIndex(to[3]));
        int c1 = FixedMath.cos(FixedMath.toAngleIndex(to[3]));
        pos.y = FixedMath.mul(from[5], -s1);
        int p1 = FixedMath.mul(from[5], c1);
        int s2 = FixedMath.sin(FixedMath.toAngleIndex(to[4]));
        int c2 = FixedMath.cos(FixedMath.toAngleIndex(to[4]));
        pos.z = FixedMath.mul(p1, c2);
        pos.x = FixedMath.mul(p1, s2);
        to[0] = from[0] + pos.x;
        to[1] = from[1] + pos.y;
        to[2] = from[2] + pos.z;
        Game.releaseVector(pos);
        if (lock) {
            int mapped = FixedMath.snapAngle(to[4]);
            boolean clamped = false;
            pos = Game.obtainVector("CameraUtil.java");
            pos.set(0, 0, 0);
            // Keep the eye inside the limits on the side the camera faces
            switch (mapped) {
                case 0: {
                    if (hi != null && hi.z > 0 && to[2] > hi.z) {
                        clamped = true;
                        pos.z = hi.z - to[2];
                    }
                    break;
                }
                // 5898240, 11796480 and 17694720 are 90, 180 and 270 in 16.16.
                case 5898240: {
                    if (hi != null && hi.x > 0 && to[0] > hi.x) {
                        clamped = true;
                        pos.x = hi.x - to[0];
                    }
                    break;
                }
                case 11796480: {
                    if (lo != null && lo.z < 0 && to[2] < lo.z) {
                        clamped = true;
                        pos.z = lo.z - to[2];
                    }
                    break;
                }
                case 17694720: {
                    if (lo != null && lo.x < 0 && to[0] < lo.x) {
                        clamped = true;
                        pos.x = lo.x - to[0];
                    }
                    break;
                }
            }
            if (clamped) {
                to[0] += pos.x;
                to[1] += pos.y;
                to[2] += pos.z;
            }
            Game.releaseVector(pos);
        }
    }

    /**
     * Weighted mix of all eight slots, where from gets weight and to gets 65536 minus it. out may
     * be from or to, since each slot is read before it is written.
     */
    private static void blendOffsets(int[] from, int[] to, int[] out, int weight) {
        int inv = 65536 - weight;
        out[0] = FixedMath.mul(from[0], weight) + FixedMath.mul(to[0], inv);
        out[1] = FixedMath.mul(from[1], weight) + FixedMath.mul(to[1], inv);
        out[2] = FixedMath.mul(from[2], weight) + FixedMath.mul(to[2], inv);
        out[3] = FixedMath.mul(from[3], weight) + FixedMath.mul(to[3], inv);
        out[4] = FixedMath.mul(from[4], weight) + FixedMath.mul(to[4], inv);
        out[5] = FixedMath.mul(from[5], weight) + FixedMath.mul(to[5], inv);
        out[6] = FixedMath.mul(from[6], weight) + FixedMath.mul(to[6], inv);
        out[7] = FixedMath.mul(from[7], weight) + FixedMath.mul(to[7], inv);
    }

    /**
     * Sends outputState to the scene. During a transition it blends outputState toward
     * targetState. Otherwise the scene eye springs toward the targetState eye with a fixed dt of
     * 100, and bit 8 picks how the angles follow.
     */
    private void applyOutput() {
        if (isTransitioning()) {
            blendFrom(this.targetState, this.outputState);
        } else {
            FixedMath camNow = Game.obtainVector("CameraUtil.java");
            FixedMath delta = Game.obtainVector("CameraUtil.java");
            if (hasCamFlag(8)) {
                camNow.set(this.scene.eyePos);
                delta.load(this.targetState, 0);
                computeDamping(delta, camNow, 100);
                // Lag branch. It keeps the target angles, clip planes and field of view, uses the
                // damped eye, and moves the cameraState pivot by the eye's remaining gap.
                System.arraycopy(this.targetState, 0, this.outputState, 0, 8);
                camNow.store(this.outputState, 0);
                camNow.subtractArray(this.targetState, 0);
                this.cameraState[0] += camNow.x;
                this.cameraState[1] += camNow.y;
                this.cameraState[2] += camNow.z;
            } else {
                // Aim branch. It keeps the damped eye and takes pitch and yaw from toAngles of the
                // vector from the cameraState pivot to that eye.
                camNow.set(this.scene.eyePos);
                delta.load(this.targetState, 0);
                computeDamping(delta, camNow, 100);
                delta.set(camNow);
                delta.subtractArray(this.cameraState, 0);
                FixedMath result = Game.obtainVector("CameraUtil.java");
                FixedMath.toAngles(delta, result);
                System.arraycopy(this.targetState, 0, this.outputState, 0, 8);
                camNow.store(this.outputState, 0);
                this.outputState[3] = result.x;
                this.outputState[4] = result.y;
                Game.releaseVector(result);
            }
            Game.releaseVector(delta);
            Game.releaseVector(camNow);
        }
        // Field of view, clip planes and pose are applied in that order, with roll 0.
        this.scene.setHalfFov(this.outputState[7]);
        this.scene.setClipPlanes(this.outputState[5], this.outputState[6]);
        this.scene.setCamera(this.outputState[0], this.outputState[1], this.outputState[2], this.outputState[3], this.outputState[4], 0);
    }

    /**
     * Copies outright when a snap is pending. Otherwise the weight is (transitionTime - 100) /
     * 2000, which keeps 95 percent of current at 2000 and half at 1100, so the pose closes in
     * faster as time runs out.
     */
    private void blendFrom(int[] desired, int[] current) {
        if (this.snapNext) {
            System.arraycopy(desired, 0, current, 0, 8);
            return;
        }
        blendOffsets(current, desired, current, FixedMath.div(this.transitionTime - 100, 2000));
    }

    /**
     * Fixed view. It uses yaw 0 with the rig's last pivot, pitch and distance. The pose goes
     * straight to setCamera without field of view or clip planes.
     */
    private void updateFixed() {
        this.cameraState[4] = FixedMath.fromInt(0);
        blendState(this.cameraState, this.targetState, false, null, null);
        System.arraycopy(this.targetState, 0, this.outputState, 0, 8);
        this.scene.setCamera(this.outputState[0], this.outputState[1], this.outputState[2], this.outputState[3], this.outputState[4], 0);
    }

    /**
     * Top-down view. The eye and angles are constants, so the view does not move with the target,
     * and only lookAt takes the target's x.
     */
    private void updateTopDown() {
        this.lookAt.set(target.localPos.x, 0, 0);
        this.scene.setCamera(FixedMath.fromFloat(-151.0F), FixedMath.fromFloat(6.8999996F), FixedMath.fromFloat(10.349999F), FixedMath.fromInt(-33), FixedMath.fromInt(12), FixedMath.fromInt(0));
        this.lastMode = 10;
    }

    /**
     * Shoulder view. The eye sits 15 above the ground and 15 along z from a look point 4 along x
     * from the target, at half its height.
     */
    private void updateShoulder() {
        FixedMath eye = Game.obtainVector("CameraUtil.java");
        eye.set(0, FOCUS_Y, FixedMath.fromFloat(0.5F));
        FixedMath.transform(this.target.localPos, this.target.angles, eye, this.pivot);
        this.lookAt.set(this.target.localPos.x + FixedMath.fromInt(4), FixedMath.div(this.target.localPos.y, FixedMath.fromInt(2)), this.target.localPos.z);
        eye.set(this.lookAt.x, FixedMath.fromInt(15), this.lookAt.z + FixedMath.fromInt(15));
        this.scene.lookAt(eye, this.lookAt);
        this.lastMode = 12;
        Game.releaseVector(eye);
    }

    /**
     * Aim view. The eye is 10 above and 13 along z from the rig pivot in cameraState, which this
     * mode does not update. It looks at a point 2 back along x from the target, at half its
     * height.
     */
    private void updateAim() {
        FixedMath eye = Game.obtainVector("CameraUtil.java");
        eye.set(0, FOCUS_Y, FixedMath.fromFloat(0.5F));
        FixedMath.transform(this.target.localPos, this.target.angles, eye, this.pivot);
        eye.set(this.cameraState[0], this.cameraState[1] + FixedMath.fromInt(10), this.cameraState[2] + FixedMath.fromInt(13));
        this.lookAt.set(this.target.localPos.x - FixedMath.fromInt(2), this.target.localPos.y >> 1, this.target.localPos.z);
        this.scene.lookAt(eye, this.lookAt);
        this.lastMode = 13;
        Game.releaseVector(eye);
    }

    /**
     * subModes 2 and 4 orbit the rig pivot at radius cameraState[5], 1.5 up, advancing one degree
     * per call, so a full circle takes 360 calls. subMode 3 looks from 2 above and 8 along z at a
     * point 1 along x from the target. Any other subMode only sets lastMode.
     */
    private void updateSpecial() {
        switch (this.subMode) {
            case 4: {
                FixedMath orbit = Game.obtainVector("CameraUtil.java");
                FixedMath eye = Game.obtainVector("CameraUtil.java");
                orbit.x = FixedMath.mul(this.cameraState[5], FixedMath.sin(FixedMath.toAngleIndex(this.orbitAngle)));
                orbit.z = FixedMath.mul(this.cameraState[5], FixedMath.cos(FixedMath.toAngleIndex(this.orbitAngle)));
                eye.x = this.cameraState[0] + orbit.x;
                eye.y = this.cameraState[1] + FixedMath.fromFloat(1.5F);
                eye.z = this.cameraState[2] + orbit.z;
                // The angle wraps to 0 on reaching 360, and the yaw below uses the advanced angle
                // minus 10.
                this.orbitAngle += FixedMath.fromFloat(1.0F);
                if (this.orbitAngle >= FixedMath.fromInt(360)) {
                    this.orbitAngle = FixedMath.fromInt(0);
                }
                FixedMath angles = Game.obtainVector("CameraUtil.java");
                angles.set(this.cameraState[3] + FixedMath.fromInt(10), this.orbitAngle - FixedMath.fromInt(10), FixedMath.fromInt(0));
                this.scene.setEyeAndAngles(eye, angles);
                Game.releaseVector(orbit);
                Game.releaseVector(eye);
                Game.releaseVector(angles);
                break;
            }
            case 3: {
                this.lookAt.set(this.target.localPos);
                FixedMath off = Game.obtainVector("CameraUtil.java");
                off.set(this.lookAt.x, this.lookAt.y + FixedMath.fromInt(2), this.lookAt.z + FixedMath.fromInt(8));
                this.lookAt.x += FixedMath.fromInt(1);
                this.scene.lookAt(off, this.lookAt);
                Game.releaseVector(off);
                break;
            }
            case 2: {
                FixedMath orbit = Game.obtainVector("CameraUtil.java");
                FixedMath eye = Game.obtainVector("CameraUtil.java");
                orbit.x = FixedMath.mul(this.cameraState[5], FixedMath.sin(FixedMath.toAngleIndex(this.orbitAngle)));
                orbit.z = FixedMath.mul(this.cameraState[5], FixedMath.cos(FixedMath.toAngleIndex(this.orbitAngle)));
                eye.x = this.cameraState[0] + orbit.x;
                eye.y = this.cameraState[1] + FixedMath.fromFloat(1.5F);
                eye.z = this.cameraState[2] + orbit.z;
                this.orbitAngle += FixedMath.fromFloat(1.0F);
                if (this.orbitAngle >= FixedMath.fromInt(360)) {
                    this.orbitAngle = FixedMath.fromInt(0);
                }
                FixedMath angles = Game.obtainVector("CameraUtil.java");
                angles.set(this.cameraState[3] + FixedMath.fromInt(10), this.orbitAngle - FixedMath.fromInt(10), FixedMath.fromInt(0));
                this.scene.setEyeAndAngles(eye, angles);
                Game.releaseVector(orbit);
                Game.releaseVector(eye);
                Game.releaseVector(angles);
            }
        }
        this.lastMode = 14;
    }

    /**
     * Mode 3 anchors to the current target with the current offset. With no target it anchors to
     * Game.player, 1.0 up and 3 back at -30. Follow and offset views fall back to Game.player with
     * cameraMode 1, which blends in unless a snap is pending.
     */
    public final void enterMode(int newMode) {
        this.mode = newMode;
        if (this.mode == 3) {
            if (this.target == null) {
                FixedMath up = Game.obtainVector("CameraUtil.java");
                up.set(0, FixedMath.fromFloat(1.0F), 0);
                beginTransition(Game.player, up, FixedMath.fromFloat(3.0F), FixedMath.fromInt(-30));
                Game.releaseVector(up);
            } else {
                beginTransition(this.target, this.desiredPos, this.pullBack, this.pullPitch);
            }
        } else if (this.mode == 1) {
            if (this.target == null) {
                setTarget(1, Game.player, this.snapNext);
            }
        } else if (this.mode == 2 || this.mode == 4 || this.mode == 5 || this.mode == 7) {
            if (this.target == null) {
                setTarget(1, Game.player, this.snapNext);
                this.target = Game.player;
            }
        }
    }

    /**
     * A critically damped spring moving current toward desired, with eyeVel as its velocity.
     * Within 0.3 it lands and stops. Without bit 1, or on a snap, it jumps straight there. Returns
     * the step length over the error when the step is shorter, else 65536.
     */
    private int computeDamping(FixedMath desired, FixedMath current, int dt) {
        int weight = 65536;
        boolean smooth = (this.camFlags & 1) != 0;
        if (smooth && !this.snapNext) {
            FixedMath diff = Game.obtainVector("CameraUtil.java");
            diff.set(desired);
            diff.sub(current);
            int err = diff.length();
            int threshold = FixedMath.fromFloat(0.3F);
            if (err <= threshold) {
                current.set(desired);
                this.eyeVel.set(0, 0, 0);
                Game.releaseVector(diff);
            } else {
                FixedMath scratch = Game.obtainVector("CameraUtil.java");
                // dt << 6 turns dt into a 16.16 fraction of about dt/1024, so dt 100 gives 6400,
                // near 0.098.
                int dtScaled = dt << 6;
                scratch.set(diff);
                // Acceleration is stiffness times the error minus damping times velocity. Velocity
                // is updated first, and the position then moves by the new velocity times the
                // step.
                scratch.scale(this.stiffness);
                diff.set(this.eyeVel);
                diff.scale(this.damping);
                scratch.sub(diff);
                scratch.scale(dtScaled);
                this.eyeVel.add(scratch);
                diff.set(this.eyeVel);
                diff.scale(dtScaled);
                current.add(diff);
                // newErr is this frame's step length, so the return is the share of the error
                // covered.
                int newErr = diff.length();
                if (newErr < err) {
                    weight = FixedMath.div(newErr, err);
                }
                Game.releaseVector(scratch);
                Game.releaseVector(diff);
            }
        } else {
            this.eyeVel.set(0, 0, 0);
            current.set(desired);
        }
        return weight;
    }

    /**
     * The same spring applied per axis, with springVel as velocity, moving current toward
     * desired. Velocity is updated first and the position step uses the new value.
     */
    private void smoothTo(FixedMath desired, FixedMath current, int dt) {
        boolean smooth = (this.camFlags & 1) != 0;
        if (smooth && !this.snapNext) {
            FixedMath diff = Game.obtainVector("CameraUtil.java");
            diff.set(desired);
            diff.sub(current);
            int ax = FixedMath.mul(diff.x, this.stiffness);
            int ay = FixedMath.mul(diff.y, this.stiffness);
            int az = FixedMath.mul(diff.z, this.stiffness);
            ax -= FixedMath.mul(this.springVel.x, this.damping);
            ay -= FixedMath.mul(this.springVel.y, this.damping);
            az -= FixedMath.mul(this.springVel.z, this.damping);
            // The time step is dt << 6, the same as in computeDamping.
            ax = FixedMath.mul(ax, dt << 6);
            ay = FixedMath.mul(ay, dt << 6);
            az = FixedMath.mul(az, dt << 6);
            this.springVel.x += ax;
            this.springVel.y += ay;
            this.springVel.z += az;
            current.x += FixedMath.mul(this.springVel.x, dt << 6);
            current.y += FixedMath.mul(this.springVel.y, dt << 6);
            current.z += FixedMath.mul(this.springVel.z, dt << 6);
            Game.releaseVector(diff);
        } else {
            this.springVel.set(0, 0, 0);
            current.set(desired);
        }
    }
}
