/*
 * Tests caring for the dog inside the emulator: each test starts play with play(), drives keys or
 * touches frame by frame through Frames, then checks the game state and the dog's stats. Every
 * stat starts at 4000, so any rise, or a change clamped at either end, shows against a known base.
 * Care tests follow one order: use a slot, expect that activity's game state, run frames until
 * state 0 returns, then read the stat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Caring for the dog through the play bar, the feed bar and the objects of the home scene. */
@RunWith(EmuRunner.class)
public class CareTest {
    private static void play() throws InterruptedException {
        HandTest.play();
        // With one visible slot only slot 0 can be reached, which the first test's step to the
        // right relies on.
        Game.dogScreen.setVisibleCount(1);
        for (int i = 0; i < 11; i++) {
            DogScreen.dogStats[i] = 4000;
        }
    }

    /** Selects play-bar slot n with the keys and uses it, as a player does. */
    private static void useSlot(int slot) {
        // Seven visible slots and control state 2 come before the soft key, which opens the bar on
        // slot 0 (as the first test shows), so n steps to the right land on slot n.
        Game.dogScreen.setVisibleCount(7);
        Game.controlState = 2;
        Frames.press(Frames.SOFT_LEFT);
        for (int i = 0; i < slot; i++) {
            Frames.press(Frames.RIGHT);
        }
        Frames.press(Frames.FIRE);
    }

    /** Runs frames until free play returns. */
    private static void untilFreePlay() {
        // The 600-frame cap makes an activity that never ends fail the assert instead of hanging
        // the run.
        for (int i = 0; i < 600 && Game.gameState != 0; i++) {
            Frames.run(1);
        }
        assertEquals(0, Game.gameState);
    }

    @Test
    public void theBarsOpenAndKeysStepThroughTheUnlockedSlotsOnly() throws Exception {
        play();
        assertTrue(Game.dogScreen.playOpen);
        Frames.press(Frames.SOFT_LEFT);
        assertEquals(3, Game.controlState);
        assertEquals(0, Game.dogScreen.selectedItem);
        // one slot unlocked: stepping right stays on it
        Frames.press(Frames.RIGHT);
        assertEquals(0, Game.dogScreen.selectedItem);
        Game.dogScreen.setVisibleCount(3);
        Frames.press(Frames.RIGHT);
        assertEquals(1, Game.dogScreen.selectedItem);
        Frames.press(Frames.UP);
        assertEquals(2, Game.controlState);
    }

    @Test
    public void foodSlotFeedsTheDogAtItsBowl() throws Exception {
        play();
        useSlot(0);
        assertEquals(3, Game.gameState);
        assertTrue(Game.dogScreen.feedOpen);
        untilFreePlay();
        assertEquals(4000 + Game.CARE_AMOUNT, DogScreen.dogStats[0]);
        assertTrue(Game.dogScreen.playOpen);
    }

    @Test
    public void pressingTheWaterBowlGivesWater() throws Exception {
        play();
        HandTest.overview();
        HandTest.pointAt(Game.getWater(), true);
        assertEquals(3, Game.gameState);
        untilFreePlay();
        assertEquals(4000 + Game.CARE_AMOUNT, DogScreen.dogStats[1]);
    }

    @Test
    public void eachOtherSlotRunsItsActivityAndRaisesItsStat() throws Exception {
        // Each row is {slot, expected game state, stat index}; for example slot 3 should enter
        // game state 9 and raise stat 6 above 4000.
        int[][] slots = {{2, 6, 6}, {3, 9, 6}, {5, 19, 7}};
        for (int i = 0; i < slots.length; i++) {
            play();
            useSlot(slots[i][0]);
            assertEquals(slots[i][1], Game.gameState);
            untilFreePlay();
            assertTrue("slot " + slots[i][0], DogScreen.dogStats[slots[i][2]] > 4000);
        }
    }

    @Test
    public void theOutingSlotLeadsToThePanelWhichTeachesTheDog() throws Exception {
        play();
        useSlot(4);
        assertEquals(3, Game.grid.sceneType);
        assertEquals(0, Game.gameState);
        // outside the home scene slot 4 holds the panel (item 6)
        useSlot(4);
        assertEquals(10, Game.gameState);
        untilFreePlay();
        assertTrue(DogScreen.dogStats[8] > 4000);
        // a press on the fifth slot there uses the panel too
        Game.dogScreen.setVisibleCount(7);
        int[] box = Game.dogScreen.getHitBox(6);
        // The touch goes to the centre of slot 6's hit box, with indices 0 and 1 as its x bounds
        // and 2 and 3 as its y bounds.
        Game.touchX = (box[0] + box[1]) / 2;
        Game.touchY = (box[2] + box[3]) / 2;
        Game.touchMoved = true;
        Game.touchPressed = true;
        Frames.run(1);
        assertEquals(10, Game.gameState);
    }

    @Test
    public void addStatKeepsStatsInRange() throws Exception {
        play();
        // 4000 + 20000 is clamped to 10000, then 10000 - 30000 is clamped to 0.
        DogScreen.addStat(0, 20000);
        assertEquals(10000, DogScreen.dogStats[0]);
        DogScreen.addStat(0, -30000);
        assertEquals(0, DogScreen.dogStats[0]);
    }
}
