/*
 * Checks free play in the home scene: how Play builds it, one frame's update and two drawing
 * passes, stat decay with its hints, pausing and resuming, the dog's queued states, the scene's
 * typed objects, and PathGrid's queries. Every test but the first starts from HandTest.play, which
 * reloads level 0 when a grid already exists. Stats and timers are set directly on DogScreen so a
 * frame or two shows their effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Graphics3D;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Free play in the home scene, entered from the main menu's Play as a player does. */
@RunWith(EmuRunner.class)
public class PlayTest {
    @Test
    public void playBuildsTheHomeSceneWithTheDogResting() throws Exception {
        Frames.takeOver();
        // Releasing memory first makes playFromMenu build the scene from nothing rather than reuse
        // it; it should hold 9 nodes, including objects 199 and 187.
        Game.releaseMemory();
        Frames.playFromMenu();
        assertEquals(0, Game.gameState);
        assertEquals(9, Game.grid.nodeCount);
        assertNotNull(Game.findObject(199));
        assertNotNull(Game.findObject(187));
        // After three frames the dog rests in state 69 on a walkable cell.
        Frames.run(3);
        assertEquals(69, Game.player.currentState);
        assertTrue(Game.grid.isWalkable(Game.player.localPos.x, Game.player.localPos.z));
    }

    @Test
    public void aFrameUpdatesAndDrawsBothPasses() throws Exception {
        HandTest.play();
        // Graphics3D.renderCount rising shows the 3D pass ran during the frames in which RIGHT
        // moved the hand.
        int renders = Graphics3D.renderCount;
        int hand = Game.pointer.getHandX();
        Game.keysDown |= Frames.RIGHT;
        Frames.run(3);
        Game.keysDown = 0;
        assertTrue(Graphics3D.renderCount > renders);
        assertTrue(Game.pointer.getHandX() > hand);
        int[] px = new int[1];
        // The pixel at (3, viewTop + 40) must be VIEW_COLOR, the 3D view's backdrop, while the one
        // at (3, 3) above the view must differ, showing the 2D pass drew there.
        Game.buffer.getRGB(px, 0, 1, 3, Game.viewTop + 40, 1, 1);
        assertEquals(Game.VIEW_COLOR, px[0] & 0xFFFFFF);
        Game.buffer.getRGB(px, 0, 1, 3, 3, 1, 1);
        assertTrue((px[0] & 0xFFFFFF) != Game.VIEW_COLOR);
    }

    @Test
    public void statsDecayAndALowStatShowsItsHintOverTheDog() throws Exception {
        HandTest.play();
        // Timers of 1 make the stat and decay ticks fire on the next frame. Food falls from 450 to
        // 350. Obedience at 3000 sits below intelligence 5000 minus the band of 1000, so it is
        // lifted to 4000.
        DogScreen.dogStats[0] = 450;
        DogScreen.statTimers[0] = 1;
        // obedience below its band around intelligence is raised to the band's floor
        DogScreen.dogStats[8] = 5000;
        DogScreen.dogStats[9] = 3000;
        DogScreen.statTimers[9] = 1;
        DogScreen.decayTimer = 1;
        // 50 ms pass before the next frame
        DogScreen.lastTick -= 50;
        int shown = Game.player.hintFrames;
        Frames.run(2);
        assertEquals(350, DogScreen.dogStats[0]);
        assertEquals(4000, DogScreen.dogStats[9]);
        assertTrue(Game.player.hintFrames > shown);
        // Food goes back up so the low-stat hint does not carry into later tests.
        DogScreen.dogStats[0] = 5000;
    }

    @Test
    public void theRightSoftKeyPausesAndResumeReturns() throws Exception {
        HandTest.play();
        // The soft key marks the front end running at once, but state 29 shows only after a frame;
        // FIRE on row 0 then resumes with the Play entry still open.
        Frames.press(Frames.SOFT_RIGHT);
        assertTrue(DogScreen.running);
        Frames.run(1);
        assertEquals(29, DogScreen.state);
        DogScreen.selection = 0;
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertFalse(DogScreen.running);
        assertEquals(0, Game.gameState);
        assertTrue(Game.dogScreen.playOpen);
    }

    @Test
    public void theDogPlaysAQueuedStateThenRestsAgain() throws Exception {
        HandTest.play();
        // The dog must start queued state 4 within 40 frames and return to its resting state 69
        // within 40 more.
        Game.player.setTargetState(4, 1);
        boolean played = false;
        for (int i = 0; i < 40 && !played; i++) {
            Frames.run(1);
            played = Game.player.currentState == 4;
        }
        assertTrue(played);
        for (int i = 0; i < 40 && Game.player.currentState != 69; i++) {
            Frames.run(1);
        }
        assertEquals(69, Game.player.currentState);
    }

    @Test
    public void theSceneFileGivesEachObjectItsTypeListAndData() throws Exception {
        HandTest.play();
        Hero item = Game.grid.findTypedNode(0);
        assertNotNull(item);
        assertEquals(53, item.type);
        assertTrue(Game.isHeroType(Game.grid.heroNodes.type));
    }

    @Test
    public void gridQueriesFindFreeCellsAndPathsAroundBlockedOnes() throws Exception {
        HandTest.play();
        PathGrid grid = Game.grid;
        // Adding half a cell aims at a cell's centre; findNearestFree writes the free cell's
        // corner, which is why half is added back before testing and pathing from it.
        int half = grid.cellSize / 2;
        int blockedX = grid.cellToPixelX(0) + half;
        int blockedZ = grid.cellToPixelY(0) + half;
        assertFalse(grid.isWalkable(blockedX, blockedZ));
        FixedMath free = new FixedMath();
        assertTrue(grid.findNearestFree(blockedX, blockedZ, free));
        assertTrue(grid.isWalkable(free.x + half, free.z + half));
        int goalX = grid.cellToPixelX(grid.mapCols - 3) + half;
        int goalZ = grid.cellToPixelY(grid.mapRows - 3) + half;
        int[] path = grid.findPath(free.x + half, free.z + half, goalX, goalZ);
        // findPath returns flat x, z pairs ending in -1, so n counts coordinates; a blocked goal
        // yields -1 as the first entry.
        int n = 0;
        while (path[n] != -1) {
            n += 2;
        }
        assertTrue(n >= 2);
        // the path ends on the goal's cell
        assertTrue(Math.abs(goalX - path[n - 2]) <= half && Math.abs(goalZ - path[n - 1]) <= half);
        assertEquals(-1, grid.findPath(free.x + half, free.z + half, blockedX, blockedZ)[0]);
    }
}
