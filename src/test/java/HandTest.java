import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The hand in the home scene: moving, hovering, and pressing the ground and the objects. */
@RunWith(EmuRunner.class)
public class HandTest {
    /**
     * The first call builds the scene through the menu; later calls reload level 0 and reset the
     * game and control states so each test starts alike.
     */
    static void play() throws InterruptedException {
        Frames.takeOver();
        if (Game.grid == null) {
            Frames.playFromMenu();
            Frames.run(2);
        } else {
            // each test starts from the home scene as Play builds it
            Game.loadLevel(0);
            Game.changeGameState(0);
            Game.controlState = 2;
            Frames.run(3);
        }
    }

    /** The overview the hand takes the camera to at the screen edge (Pointer's own call). */
    static void overview() {
        Game.chaseCam.setTarget(0, Game.pointer, true);
        Game.pointer.mode = 1;
        Game.pointer.setActive(true);
        Game.controlState = 2;
        // Sixty frames let the camera settle on the overview before anything is measured.
        Frames.run(60);
    }

    /** Where a world point shows on the screen, in pixels. */
    static int[] screenOf(FixedMath world) {
        FixedMath s = new FixedMath();
        Game.camera.projectPoint(world, s);
        // Projected coordinates are 16.16 fixed point; shifting by 16 gives whole pixels.
        return new int[] {s.x >> 16, s.y >> 16};
    }

    /** Drags the hand toward an object, as a player does, until the hand is over it; then presses. */
    static void pointAt(GameObject o, boolean press) {
        FixedMath world = new FixedMath();
        // Without a press the loop stops once the hand is over the object; with one it stops on
        // the press frame, and in either case after 300 frames.
        for (int i = 0; i < 300 && (Game.pointer.target != o || press); i++) {
            o.adjustPosition(world);
            int[] p = screenOf(world);
            // The touch stays 5 px inside the sides, and between 5 px below viewTop and 5 px above
            // the bar, whose height is screenHeight / 15.
            Game.touchX = Math.max(5, Math.min(Game.screenWidth - 5, p[0]));
            Game.touchY = Math.max(Game.viewTop + 5, Math.min(Game.viewTop + Game.viewHeight - Game.screenHeight / 15 - 5, p[1]));
            Game.touchMoved = true;
            // the press comes once the hand has been over the object, at its place in this frame
            boolean pressing = press && Game.pointer.target == o;
            Game.touchPressed = pressing;
            Frames.run(1);
            if (pressing) {
                break;
            }
        }
    }

    /** Holds an arrow until the hand reaches the screen edge and the camera follows it (Pointer's own switch). */
    static void holdToTheEdge(int key) {
        Game.keysDown = key;
        // Stops when the camera switches to mode 0, or after 60 frames.
        for (int i = 0; i < 60 && Game.chaseCam.cameraMode != 0; i++) {
            Frames.run(1);
        }
    }

    /** A touch at a world point: the hand goes there and clicks. */
    static void touch(FixedMath world, boolean press) {
        // Unlike pointAt, the touch is not clamped, so the point must already be on screen.
        int[] p = screenOf(world);
        Game.touchX = p[0];
        Game.touchY = p[1];
        Game.touchMoved = true;
        Game.touchPressed = press;
        Frames.run(1);
    }

    @Test
    public void theHandMovesWithTheKeysAndSpeedsUpWhileHeld() throws Exception {
        play();
        overview();
        Game.keysDown = Frames.RIGHT;
        // The step in the first frame is compared with the step after five frames, to show the
        // hand speeding up.
        int x0 = Game.pointer.localPos.x;
        Frames.run(1);
        int first = Game.pointer.localPos.x - x0;
        Frames.run(4);
        int x1 = Game.pointer.localPos.x;
        Frames.run(1);
        int later = Game.pointer.localPos.x - x1;
        Game.keysDown = 0;
        assertTrue(first > 0);
        assertTrue("speed " + first + " then " + later, later > first);
    }

    @Test
    public void hoveringTheRingObjectStartsItsRing() throws Exception {
        play();
        overview();
        Hero ring = (Hero) Game.findObject(57);
        // Cooldown is cleared so a positive value afterwards shows that hovering started the ring.
        ring.cooldown = 0;
        pointAt(ring, false);
        assertEquals(ring, Game.pointer.target);
        assertTrue(ring.cooldown > 0);
    }

    @Test
    public void pressingFreeGroundSendsTheDogThere() throws Exception {
        play();
        overview();
        FixedMath goal = new FixedMath(FixedMath.fromInt(2), 0, FixedMath.fromInt(-2));
        touch(goal, true);
        // The goal becomes where the hand actually landed, not the requested point.
        goal.set(Game.pointer.localPos);
        for (int i = 0; i < 20 && Game.player.currentState != 75; i++) {
            Frames.run(1);
        }
        assertEquals(75, Game.player.currentState);
        // The walk is waited out until pathProgress drops below 0, for at most 400 frames.
        for (int i = 0; i < 400 && Game.player.pathProgress >= 0; i++) {
            Frames.run(1);
        }
        Frames.run(2);
        assertEquals(69, Game.player.currentState);
        FixedMath d = new FixedMath();
        d.set(Game.player.localPos);
        d.sub(goal);
        // Only the distance along the floor counts; height is ignored.
        d.y = 0;
        assertTrue("off by " + d.length(), d.length() < FixedMath.fromInt(2));
        assertEquals(2, Game.controlState);
    }

    @Test
    public void pressingAnItemSendsTheDogToCollectItsAchievement() throws Exception {
        play();
        overview();
        // Achievements are cleared so only the one from this press can be present.
        DogScreen.unlockBits = 0;
        // Marking item 1 done makes its object active in the next frame.
        Game.progress.itemDone[1] = 1;
        Hero item = Game.grid.findTypedNode(1);
        Frames.run(1);
        assertTrue(item.isActive());
        int objects = Game.grid.nodeCount;
        pointAt(item, true);
        for (int i = 0; i < 400 && !item.isHidden(); i++) {
            Frames.run(1);
        }
        assertTrue(item.isHidden());
        // The collected item leaves the grid, one node fewer.
        assertEquals(objects - 1, Game.grid.nodeCount);
        assertTrue(DogScreen.hasAchievement(1));
        assertFalse(DogScreen.hasAchievement(0));
        // the hand takes the camera back to the overview, and its own press on free floor sends the dog there, walking
        holdToTheEdge(Frames.LEFT);
        Game.keysDown = 0;
        Frames.run(40);
        touch(new FixedMath(FixedMath.fromInt(2), 0, FixedMath.fromInt(-2)), true);
        for (int i = 0; i < 20 && Game.player.currentState != 75; i++) {
            Frames.run(1);
        }
        assertEquals(75, Game.player.currentState);
    }

    @Test
    public void pressingTheOwnerOpensItsMessageBoxAndAKeyClosesIt() throws Exception {
        play();
        overview();
        Hero owner = (Hero) Game.findObject(187);
        // the tutorial poses the owner with a message (mode 6)
        owner.setPhase(1);
        pointAt(owner, true);
        assertFalse(owner.isActive());
        assertEquals(owner, Game.chaseCam.target);
        assertTrue(owner.hasFlag(4096));
        // Two frames let the box open before the key closes it.
        Frames.run(2);
        Frames.press(Frames.FIRE);
        assertFalse(owner.hasFlag(4096));
    }

    @Test
    public void theArrowsTakeTheHandToTheSideAndTopEdgesWithoutDroppingItIntoTheBar() throws Exception {
        int[] keys = {Frames.LEFT, Frames.UP};
        for (int k = 0; k < keys.length; k++) {
            play();
            holdToTheEdge(keys[k]);
            // the camera follows the hand from the close view; the hand shows where it is in the world
            for (int i = 0; i < 20; i++) {
                Frames.run(1);
                int y = Game.pointer.getHandY() >> 16;
                assertEquals(2, Game.controlState);
                // Every frame the hand stays between viewTop and the top of hit box 0, the bar.
                assertTrue("at " + y, y >= Game.viewTop && y < Game.dogScreen.getHitBox(0)[2]);
            }
            Game.keysDown = 0;
        }
    }

    @Test
    public void theHandStaysInsideTheView() throws Exception {
        play();
        // The hand starts 2 px inside the top-right corner, then RIGHT and UP push it outward for
        // six frames.
        Game.pointer.mode = 0;
        Game.pointer.setPosition(FixedMath.fromInt(Game.screenWidth - 2), FixedMath.fromInt(Game.viewTop + 2));
        Game.keysDown = Frames.RIGHT | Frames.UP;
        Frames.run(6);
        Game.keysDown = 0;
        assertTrue(Game.pointer.getHandX() >> 16 <= Game.screenWidth - 1);
        assertTrue(Game.pointer.getHandY() >> 16 >= Game.viewTop);
    }
}
