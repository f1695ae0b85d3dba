/*
 * Drives the Pet tutorial held in Game.progress from the home scene. at() builds the scene as if
 * saved at a stage, useSlot() uses a play-bar slot with keys, and readWindow() steps through an
 * open window. Several tests write bytes of p.actionTable and call Game.check(2) to run that row
 * directly, then read the stage, visible slots, items and arrow target. Game.frameDelta is fixed
 * to FRAME_MS, so frame counts stand for known spans of time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The tutorial (Pet, script /res/r): windows, stages, slots, arrows, the owner and the end. */
@RunWith(EmuRunner.class)
public class TutorialTest {
    /** The home scene as Play builds it for a game saved at stage. */
    private static Pet at(int stage) throws InterruptedException {
        // The second play rebuilds the home scene from the stage written just before it.
        HandTest.play(); // the first Play comes through the front end, which reads the save
        DogScreen.gameStage = stage;
        HandTest.play();
        // A fixed frame step makes 21 frames long enough for a window step's second, which
        // readWindow and the first test rely on.
        Game.frameDelta = Game.FRAME_MS;
        return Game.progress;
    }

    /** Uses play-bar slot n with the keys, as a player does. */
    private static void useSlot(int slot) {
        // Sets controlState to 2 before the keys; SOFT_LEFT opens the bar, each RIGHT moves one
        // slot, FIRE uses it.
        Game.controlState = 2;
        Frames.press(Frames.SOFT_LEFT);
        for (int i = 0; i < slot; i++) Frames.press(Frames.RIGHT);
        Frames.press(Frames.FIRE);
    }

    /** Reads the open window: fire after each step's second until the last step is done. */
    private static void readWindow() {
        // At most six rounds of 21 frames then FIRE; it stops as soon as the tutorial is no longer
        // busy, and the window must then be closed.
        for (int i = 0; i < 6 && Game.progress.isBusy(); i++) {
            Frames.run(21);
            Frames.press(Frames.FIRE);
        }
        assertFalse(Game.showPet);
    }

    @Test
    public void aNewGamesFirstActionOpensItsWindowAndFinishingItUnlocksTheNextSlot() throws Exception {
        Pet p = at(0);
        assertEquals(1, Game.dogScreen.visibleItems);
        useSlot(0);
        assertTrue(Game.showPet);
        Frames.run(1);
        assertEquals(175, p.actionId);
        assertTrue("its row asks for confetti", p.effectActive);
        Frames.press(Frames.FIRE);
        // A FIRE pressed before a step has stayed up leaves it on step 0; after 21 frames the same
        // press moves on to action 176.
        assertEquals("a step stays a second", 0, p.step);
        Frames.run(21);
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertEquals(176, p.actionId);
        readWindow();
        // Finishing the window moves the tutorial to stage 1 and shows a second slot with target
        // mode 5 on slot 1, while DogScreen.gameStage stays 0.
        assertEquals(1, p.stage);
        assertEquals(0, DogScreen.gameStage);
        assertEquals(2, Game.dogScreen.visibleItems);
        assertEquals(5, p.targetMode);
        assertEquals(1, p.targetSlot);
    }

    @Test
    public void aWindowsTextKeepsTheLineBreaksItHolds() throws Exception {
        // as a window measures its text: a word directly before a newline still ends its line
        assertEquals(2, Game.font.countWrappedLines(Game.toText("Sit\nStay"), 200));
    }

    @Test
    public void aSavedStageResumesWithTheSlotsItIntroduced() throws Exception {
        // Stages 0 to 3 each resume showing 1 + stage slots, with item 0 not yet done.
        for (int s = 0; s < 4; s++) {
            Pet p = at(s);
            assertEquals(s, p.stage);
            assertEquals(1 + s, Game.dogScreen.visibleItems);
            assertFalse(p.isItemDone(0));
        }
    }

    @Test
    public void eachArrowTypeResolvesToAScreenPosition() throws Exception {
        for (int type = 1; type <= 5; type++) {
            Pet p = at(0);
            HandTest.overview();
            byte[] row = p.actionTable;
            // Bytes 16 and 18 to 20 of the row are set so it points an arrow of the given type;
            // for type 3 the row names cell (11, 12), which is projected below.
            row[16] = (byte) type;
            row[18] = (byte) (type == 3 ? 11 : 2);
            row[19] = 12;
            row[20] = 5;
            Game.check(2);
            readWindow();
            // the arrow follows its target on screen (while in view), as the camera turns to it
            GameObject o = type == 2 ? Game.toy : type == 4 ? Game.getBed() : Game.player;
            int seen = 0;
            // Two views: the current one, then one after the chase camera turns to the target.
            for (int view = 0; view < 2; view++, Game.chaseCam.setTarget(1, o, true)) {
                Frames.run(10);
                FixedMath at = new FixedMath(); // where the target shows, z 0 when out of view
                if (type == 1) {
                    int[] hb = Game.dogScreen.getHitBox(2);
                    at.set((hb[0] + hb[1]) / 2 << 16, (hb[2] + hb[3]) / 2 << 16, 1);
                } else {
                    FixedMath w = new FixedMath();
                    if (type == 3) {
                        Game.grid.cellToPoint(11, 12, w);
                    } else {
                        o.adjustPosition(w);
                    }
                    Game.camera.projectPoint(w, at);
                }
                assertEquals("type " + type, type != 5 && at.z != 0, p.active && p.inRange);
                if (p.inRange) {
                    seen++;
                    // In range, the arrow sits 9 pixels left of and 5 pixels above the projected
                    // point; type 5 must never be in range, and every other type must be seen at
                    // least once.
                    assertEquals((at.x >> 16) - 9, p.point.x);
                    assertEquals((at.y >> 16) - 5, p.point.y);
                }
            }
            assertEquals(type == 5, seen == 0);
        }
    }

    @Test
    public void aRowThatSendsTheDogToAnItemMarksItDone() throws Exception {
        Pet p = at(0);
        // Row byte 16 as 2 with byte 20 as 14 sends the dog to an item: once the window is read,
        // item 5 is done and target mode is 4.
        p.actionTable[16] = 2;
        p.actionTable[20] = 14;
        Game.check(2);
        readWindow();
        assertTrue(p.isItemDone(5));
        assertEquals(4, p.targetMode);
    }

    @Test
    public void theLastRowEndsTheTutorialWithEveryItemAndSlot() throws Exception {
        Pet p = at(0);
        // From stage 4, pressing the bed puts the dog to sleep, and reading the window ends the
        // tutorial at stage 63 in both places, with items 0 to 11 done, 6 slots, and no row left
        // for check(2).
        p.setStage(4);
        HandTest.overview();
        HandTest.pointAt(Game.getBed(), true);
        assertTrue(p.sleeping);
        readWindow();
        assertEquals(63, p.stage);
        assertEquals(63, DogScreen.gameStage);
        for (int i = 0; i < 12; i++) assertTrue(p.isItemDone(i));
        assertEquals(6, Game.dogScreen.visibleItems);
        assertFalse(p.active);
        assertFalse(Game.check(2));
        Frames.run(1);
        assertTrue(Game.grid.findTypedNode(0).isActive());
        // DogScreen.unlockAll ends it as well, from the next Play on
        at(1);
        DogScreen.unlockAll();
        HandTest.play();
        assertEquals(63, Game.progress.stage);
        assertEquals(6, Game.dogScreen.visibleItems);
    }

    @Test
    public void aResumedStagesTriggerPosesTheOwnerOfThePreviousRowFirst() throws Exception {
        // Resuming at stage 3 leaves a trigger pending until slot 3 is used; then the owner stands
        // on cell (3, 11), the runner targets it, it is not yet active, and action 3 runs.
        Pet p = at(3);
        assertTrue(p.triggerPending);
        Hero owner = Game.getHero();
        useSlot(3);
        assertFalse(p.triggerPending);
        FixedMath cell = new FixedMath();
        Game.grid.cellToPoint(3, 11, cell);
        assertEquals(cell.x, owner.localPos.x);
        assertEquals(cell.z, owner.localPos.z);
        assertEquals(owner, Game.runner.target);
        assertFalse("it appears", owner.isActive());
        assertEquals(3, p.currentAction);
    }

    @Test
    public void aPausedStageHoldsUntilARowAdvancesWhilePaused() throws Exception {
        Pet p = at(0);
        // Row byte 4 set to 1 holds the stage: three frames after the window it is still 0 and
        // check(2) runs the row again; setting byte 1 to 1 then lets the stage advance to 1.
        p.actionTable[4] = 1;
        Game.check(2);
        readWindow();
        Frames.run(3);
        assertEquals(0, p.stage);
        assertTrue(p.active);
        assertTrue("the paused row runs again", Game.check(2));
        p.actionTable[1] = 1;
        readWindow();
        assertEquals(1, p.stage);
    }
}
