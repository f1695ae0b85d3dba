/*
 * Covers the in-game pause menu (state 29), the key-sequence cheat with its editor, and saving
 * achievements, playing each through Game's frames from free play. Methods run in name order,
 * which the letter prefixes fix, and each inherits the static Game and DogScreen state the
 * previous one left. play() goes through the main menu only when no scene exists or the front end
 * is still up. Quitting runs with Game.midlet set to null and restores it, and Game.quit, in a
 * finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The pause menu, the cheat and the achievements, played through Game's frames. */
@RunWith(EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /** From the main menu into free play, as Play does. */
    private static void play() throws InterruptedException {
        // Reuses the current scene when one exists and the front end is down; otherwise Play is
        // chosen from the main menu. The front end must be off afterwards.
        Frames.takeOver();
        if (Game.grid == null || DogScreen.running) {
            Frames.playFromMenu();
        }
        assertFalse(DogScreen.running);
    }

    /** The right soft key opens the pause menu; the cursor goes to row. */
    private static void pause(int row) {
        // One frame after the soft key shows state 29. The DOWN presses count rows from the top,
        // so this assumes the cursor opens on row 0.
        Frames.press(Frames.SOFT_RIGHT);
        Frames.run(1);
        assertEquals(29, DogScreen.state);
        for (int i = 0; i < row; i++) {
            Frames.press(Frames.DOWN);
        }
    }

    @Test
    public void a_pauseChangesTheSoundLevelAndResumes() throws Exception {
        play();
        // Level 3 lowered with LEFT on row 2 gives level 2 and volume 66 (2 * 33), and sound stays
        // on.
        DogScreen.soundLevel = 3;
        pause(2);
        Frames.press(Frames.LEFT);
        assertEquals(2, DogScreen.soundLevel);
        assertEquals(66, Game.volume);
        assertTrue(Game.soundOn);
        // Two UPs return to row 0, whose FIRE closes the front end and resumes gameState 0.
        Frames.press(Frames.UP);
        Frames.press(Frames.UP);
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertFalse(DogScreen.running);
        assertEquals(0, Game.gameState);
    }

    @Test
    public void b_restartConfirmedReachesTheMainMenuWithTheSceneReleased() throws Exception {
        play();
        // FIRE on row 1 asks for confirmation in state 30; confirming releases the grid at once, a
        // frame later the main menu (12) shows, and FIRE there rebuilds the scene.
        pause(1);
        Frames.press(Frames.FIRE);
        assertEquals(30, DogScreen.state);
        Frames.press(Frames.DOWN);
        Frames.press(Frames.FIRE);
        assertNull(Game.grid);
        Frames.run(1);
        assertEquals(12, DogScreen.state);
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertNotNull(Game.grid);
    }

    @Test
    public void c_theKeySequenceAddsTheCheatRowsAndTheEditorChangesAStat() throws Exception {
        Frames.takeOver();
        DogScreen.running = true;
        DogScreen.setState(11);
        Frames.run(1);
        // These five key codes, pressed in this order on state 11, turn on both Game.cheatEnabled
        // and DogScreen.cheatUnlocked.
        int[] digits = {2048, 128, 8192, 32, 32};
        for (int i = 0; i < digits.length; i++) {
            Frames.press(digits[i]);
        }
        assertTrue(Game.cheatEnabled && DogScreen.cheatUnlocked);
        play();
        // Row 7 exists only with the cheat rows. RIGHT there sets perspectiveMode to 2, and UP
        // then FIRE opens the stat editor, state 32.
        pause(7);
        Frames.press(Frames.RIGHT);
        assertEquals(2, Game.perspectiveMode);
        Frames.press(Frames.UP);
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertEquals(32, DogScreen.state);
        Frames.press(Frames.DOWN);
        // With the editor on stat 1, each RIGHT adds 100, so 5000 becomes 5200 after two presses;
        // SOFT_RIGHT returns to the pause menu and FIRE resumes play.
        DogScreen.dogStats[1] = 5000;
        Frames.press(Frames.RIGHT);
        Frames.press(Frames.RIGHT);
        assertEquals(5200, DogScreen.dogStats[1]);
        Frames.press(Frames.SOFT_RIGHT);
        assertEquals(29, DogScreen.state);
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertFalse(DogScreen.running);
    }

    @Test
    public void e_anAchievementIsKeptBySaveAndLoad() throws Exception {
        Frames.takeOver();
        // Clearing unlockBits before the load proves bit 5 comes from the save; bit 4 stays off,
        // so only the unlocked achievement is restored.
        DogScreen.unlockAchievement(5);
        assertTrue(DogScreen.saveGame());
        DogScreen.unlockBits = 0;
        assertTrue(DogScreen.loadSave());
        assertTrue(DogScreen.hasAchievement(5));
        assertFalse(DogScreen.hasAchievement(4));
    }

    @Test
    public void f_quitConfirmedSavesAndEnds() throws Exception {
        play();
        // 1234 marks the stat so the load can show that quitting from pause row 5, FIRE then DOWN
        // and FIRE, saved first.
        DogScreen.dogStats[7] = 1234;
        pause(5);
        Frames.press(Frames.FIRE);
        Frames.press(Frames.DOWN);
        GloftDOG3 midlet = Game.midlet;
        Game.midlet = null;
        try {
            Frames.press(Frames.FIRE);
            Frames.run(1);
            assertTrue(Game.quit);
        } finally {
            Game.midlet = midlet;
            Game.quit = false;
        }
        DogScreen.dogStats[7] = 0;
        assertTrue(DogScreen.loadSave());
        assertEquals(1234, DogScreen.dogStats[7]);
    }
}
