import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The MIDlet starts in MicroEmulator and its first screen, the language picker, is drawn. */
@RunWith(EmuRunner.class)
public class StartTest {
    @Test
    public void startsOnTheLanguagePicker() throws Exception {
        // Waits up to 5 s (100 × 50 ms) for three frames.
        for (int i = 0; i < 100 && Game.frameCount < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(Game.frameCount >= 3);
        assertEquals(2, DogScreen.state);
        int w = Game.screenWidth;
        int[] row = new int[w];
        int text = 0;
        // the title and the seven language names are drawn in palette 0 (white) on the grey-blue backdrop
        for (int y = 0; y < Game.screenHeight; y++) {
            Game.buffer.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
                    text++;
                }
            }
        }
        // More than 500 white pixels means the title and names were drawn.
        assertTrue("text pixels " + text, text > 500);
    }
}
