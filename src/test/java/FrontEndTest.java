/*
 * Drives DogScreen's front-end state machine through Game's frame loop. Each test either forces a
 * state with open() or saves and loads directly, then feeds key presses and frames and asserts the
 * state number and the Game and DogScreen fields that changed. Game and DogScreen hold static
 * state, so tests put back what they alter. The save tests read and rewrite record 1 of the
 * "dogz3d.sav" RecordStore. Methods run in name order, which keeps zzQuitSavesAndEndsTheMidlet,
 * the test that ends the MIDlet, last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The front end's screens, driven through Game's frames with key presses. */
@RunWith(EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Jumps straight to the given state with the front end marked running, then runs one frame so
     * that state's entry work is done before any key arrives; open(3) already shows state 4 after
     * that frame.
     */
    private static void open(int state) throws InterruptedException {
        Frames.takeOver();
        DogScreen.running = true;
        DogScreen.setState(state);
        Frames.run(1);
    }

    @Test
    public void languagePickerAppliesTheLanguageAsTheCursorMoves() throws Exception {
        // A single DOWN already sets Game.language to 1 before FIRE confirms, so the language is
        // applied as the cursor moves, not on confirmation.
        open(1);
        Frames.press(Frames.DOWN);
        assertEquals(1, Game.language);
        Frames.press(Frames.FIRE);
        assertEquals(3, DogScreen.state);
        // Game.language is static and outlives this test, so it goes back to 0.
        Game.language = 0;
    }

    @Test
    public void timedIntroThenTheSoundQuestion() throws Exception {
        open(3);
        assertEquals(4, DogScreen.state);
        Frames.run(5);
        assertEquals(4, DogScreen.state);
        // Five frames alone did not leave state 4. Taking 3001 ms off DogScreen.timer makes the
        // timed screen see its time as spent without waiting; the same is done again for state 6.
        DogScreen.timer -= 3001;
        Frames.run(2);
        assertEquals(6, DogScreen.state);
        DogScreen.timer -= 3001;
        Frames.run(2);
        assertEquals(8, DogScreen.state);
        // UP then FIRE answers yes: sound turns on and soundLevel becomes volume / 33, e.g. a
        // volume of 100 gives level 3 and 66 gives 2.
        Frames.press(Frames.UP);
        Frames.press(Frames.FIRE);
        assertTrue(Game.soundOn);
        assertEquals(Game.volume / 33, DogScreen.soundLevel);
        // Reopened at state 7, FIRE on the cursor's starting row turns sound off, and one more
        // frame reaches state 10.
        open(7);
        Frames.press(Frames.FIRE);
        assertFalse(Game.soundOn);
        Frames.run(1);
        assertEquals(10, DogScreen.state);
    }

    @Test
    public void splashWaitsForAKey() throws Exception {
        // Ten frames without a key leave the splash at 10; only FIRE moves it on to 11, and one
        // frame later to 12.
        open(9);
        Frames.run(10);
        assertEquals(10, DogScreen.state);
        Frames.press(Frames.FIRE);
        assertEquals(11, DogScreen.state);
        Frames.run(1);
        assertEquals(12, DogScreen.state);
    }

    @Test
    public void mainMenuWithoutThePortalStillReachesOptions() throws Exception {
        // With the service unavailable, one DOWN from the first row still lands on the row that
        // opens state 19. The finally restores the flag because other tests rely on it being true.
        AdService.available = false;
        try {
            open(11);
            Frames.press(Frames.DOWN);
            Frames.press(Frames.FIRE);
            assertEquals(19, DogScreen.state);
        } finally {
            AdService.available = true;
        }
    }

    @Test
    public void optionsChangeSoundLevelAndVibration() throws Exception {
        open(19);
        // soundLevel is set directly so LEFT lowers it from 3 to 2, and the volume follows as 2 *
        // 33 = 66.
        DogScreen.soundLevel = 3;
        Frames.press(Frames.LEFT);
        assertEquals(66, Game.volume);
        Frames.press(Frames.DOWN);
        // vibrationOn is forced off first so RIGHT must switch it on, whatever an earlier test
        // left.
        DogScreen.vibrationOn = false;
        Frames.press(Frames.RIGHT);
        assertTrue(DogScreen.vibrationOn);
        Frames.press(Frames.SOFT_RIGHT);
        assertEquals(11, DogScreen.state);
    }

    @Test
    public void confirmedResetStartsANewPet() throws Exception {
        open(19);
        // Stage 12 and a first stat of 7 are off their defaults so the reset is visible: after UP,
        // FIRE and a frame the confirmation is state 16, DOWN and FIRE confirm, and the stage
        // returns to 0 and the stat to 1500.
        DogScreen.gameStage = 12;
        DogScreen.dogStats[0] = 7;
        Frames.press(Frames.UP);
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertEquals(16, DogScreen.state);
        Frames.press(Frames.DOWN);
        Frames.press(Frames.FIRE);
        assertEquals(11, DogScreen.state);
        assertEquals(0, DogScreen.gameStage);
        assertEquals(1500, DogScreen.dogStats[0]);
    }

    @Test
    public void helpPagesTurnAndWrap() throws Exception {
        open(21);
        assertTrue(DogScreen.pageCount > 1);
        // pages hold whole (heading, text) pairs, and the last one ends at text 17
        for (int p = 0; p < DogScreen.pageCount; p++) {
            // An odd offset marks a page that starts on a heading.
            assertEquals(1, Game.dogScreen.pageOffsets[p] & 1);
        }
        assertEquals(17, Game.dogScreen.pageOffsets[DogScreen.pageCount - 1]);
        // RIGHT plus a frame reaches page 1; two LEFTs then go to page 0 and wrap round to the
        // last page.
        Frames.press(Frames.RIGHT);
        Frames.run(1);
        assertEquals(1, DogScreen.pageIndex);
        Frames.press(Frames.LEFT);
        Frames.press(Frames.LEFT);
        assertEquals(DogScreen.pageCount - 1, DogScreen.pageIndex);
    }

    @Test
    public void creditsScrollFasterWithDownAndLeaveWithBack() throws Exception {
        open(23);
        // Here pageIndex holds the credits' scroll position; after the DOWN press and one frame it
        // has dropped by exactly 3.
        int y = DogScreen.pageIndex;
        Frames.press(Frames.DOWN);
        Frames.run(1);
        assertEquals(y - 3, DogScreen.pageIndex);
        Frames.press(Frames.SOFT_RIGHT);
        assertEquals(11, DogScreen.state);
    }

    @Test
    public void portalSessionEndsOnBackAndClearsTheBadge() throws Exception {
        // adsBlocked is cleared first so that setting it can only come from ending the session;
        // clearing it again and loading shows the flag went into the save.
        DogScreen.adsBlocked = false;
        open(17);
        assertEquals(18, DogScreen.state);
        assertTrue(AdService.inSession);
        Frames.press(Frames.SOFT_RIGHT);
        assertEquals(11, DogScreen.state);
        assertTrue(DogScreen.adsBlocked);
        DogScreen.adsBlocked = false;
        assertTrue(DogScreen.loadSave());
        assertTrue(DogScreen.adsBlocked);
    }

    @Test
    public void playLeavesTheFrontEndWithTheExitCode() throws Exception {
        // FIRE on the main menu's first row leaves the front end with exit code 5, clears
        // firstPlay and drops the first text pack.
        open(11);
        Game.firstPlay = true;
        Frames.press(Frames.FIRE);
        assertFalse(DogScreen.running);
        assertEquals(5, Game.exitCode);
        assertFalse(Game.firstPlay);
        assertNull(Game.textPacks[0]);
    }

    @Test
    public void settingsSurviveASaveAndLoad() throws Exception {
        // No screen is opened because saving and loading work without one. Each value differs from
        // what is written afterwards, so only a real load can bring it back.
        Frames.takeOver();
        Game.volume = 33;
        Game.language = 4;
        DogScreen.vibrationOn = true;
        DogScreen.adsBlocked = true;
        assertTrue(DogScreen.saveGame());
        Game.volume = 100;
        Game.language = 0;
        DogScreen.vibrationOn = false;
        DogScreen.adsBlocked = false;
        assertTrue(DogScreen.loadSave());
        assertEquals(33, Game.volume);
        assertEquals(4, Game.language);
        assertTrue(DogScreen.vibrationOn);
        assertTrue(DogScreen.adsBlocked);
        Game.language = 0;
    }

    @Test
    public void aRecordWithoutTheMarkerIsRejected() throws Exception {
        Frames.takeOver();
        DogScreen.saveGame();
        // Byte 210 of the record is the marker the loader checks; with it zeroed, loadSave refuses
        // the record.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("dogz3d.sav", false);
        byte[] record = rs.getRecord(1);
        record[210] = 0;
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
        assertFalse(DogScreen.loadSave());
        // Writes a valid record again so later tests can load.
        DogScreen.saveGame();
    }

    @Test
    public void statsAgeByTheTimeAway() throws Exception {
        Frames.takeOver();
        DogScreen.resetDefaults();
        int food = DogScreen.dogStats[0];
        // Obedience starts 2000 below intelligence, outside the 1000-wide band that loading
        // enforces.
        DogScreen.dogStats[9] = DogScreen.dogStats[8] - 2000;
        DogScreen.saveGame();
        // saveGame leaves its bytes in saveBuffer; overwriting the long at offset 92 with a time
        // one hour (3600000 ms) back and storing the buffer as record 1 makes the load age the
        // stats by that hour.
        Game.writeLong(DogScreen.saveBuffer, 92, System.currentTimeMillis() - 3600000L);
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("dogz3d.sav", false);
        rs.setRecord(1, DogScreen.saveBuffer, 0, DogScreen.saveBuffer.length);
        rs.closeRecordStore();
        assertTrue(DogScreen.loadSave());
        assertTrue(DogScreen.dogStats[0] < food);
        // obedience stays within its band around intelligence
        assertEquals(DogScreen.dogStats[8] - 1000, DogScreen.dogStats[9]);
    }

    @Test
    public void zzQuitSavesAndEndsTheMidlet() throws Exception {
        open(11);
        // Row 5 of the main menu asks for quit confirmation in state 14; DOWN and FIRE confirm and
        // reach state 0.
        DogScreen.selection = 5;
        Frames.press(Frames.FIRE);
        Frames.run(1);
        assertEquals(14, DogScreen.state);
        Frames.press(Frames.DOWN);
        Frames.press(Frames.FIRE);
        assertEquals(0, DogScreen.state);
        // The volume is changed after state 0 but before the next frame, so reading 66 back after
        // the load proves the save happens in that frame, along with setting Game.quit and
        // removing the MIDlet.
        Game.volume = 66;
        Frames.run(1);
        assertTrue(Game.quit);
        assertNull(org.microemu.MIDletBridge.getCurrentMIDlet());
        Game.volume = 0;
        assertTrue(DogScreen.loadSave());
        assertEquals(66, Game.volume);
    }
}
