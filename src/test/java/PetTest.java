import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Petting the dog, and the minigame controller the minigame states share. */
@RunWith(EmuRunner.class)
public class PetTest {
    @Test
    public void pressingTheDogPetsItAndAPatRaisesMoodAndAffection() throws Exception {
        HandTest.play();
        HandTest.overview();
        HandTest.pointAt(Game.player, true);
        assertEquals(2, Game.gameState);
        DogScreen.dogStats[5] = 4000;
        DogScreen.dogStats[6] = 4000;
        // the hand over the dog's body, then a pat
        for (int i = 0; i < 100 && !Game.pointer.overMenu; i++) {
            FixedMath body = new FixedMath();
            body.set(Game.player.localPos);
            body.y += FixedMath.fromFloat(0.6F);
            int[] p = HandTest.screenOf(body);
            Game.pointer.setPosition(FixedMath.fromInt(p[0]), FixedMath.fromInt(p[1]));
            Frames.run(1);
        }
        assertTrue(Game.pointer.overMenu);
        Frames.press(Frames.FIRE);
        assertTrue(DogScreen.dogStats[6] > 4000);
        assertTrue(DogScreen.dogStats[5] > 4000);
        // a press beside the dog ends the petting
        Game.pointer.setPosition(FixedMath.fromInt(5), FixedMath.fromInt(Game.viewTop + 5));
        Frames.run(1);
        Frames.press(Frames.FIRE);
        assertEquals(0, Game.gameState);
    }

    @Test
    public void theZoneMapNamesTheBodyPartUnderTheHand() throws Exception {
        HandTest.play();
        int tail = Game.player.terrainAt(FixedMath.fromFloat(0.03F), FixedMath.fromFloat(0.5F));
        int nose = Game.player.terrainAt(FixedMath.fromFloat(0.97F), FixedMath.fromFloat(0.5F));
        assertTrue(tail != 0 && nose != 0 && tail != nose);
    }

    @Test
    public void theOutingGameGoesFromWaitingThroughAThrowToItsEnd() throws Exception {
        HandTest.play();
        Game.setBackground(3);
        HandTest.overview();
        HandTest.pointAt(Game.player, true);
        assertEquals(7, Game.gameState);
        assertEquals(1, Game.minigame.state);
        HandTest.pointAt(Game.player, true);
        assertEquals(2, Game.minigame.state);
        DogScreen.dogStats[6] = 4000;
        // a press on the floor beside the dog throws the ball there
        Game.pointer.setPosition(FixedMath.fromInt(Game.screenWidth / 2 + 50), FixedMath.fromInt(Game.viewTop + Game.viewHeight * 2 / 3));
        Game.pointer.startAim(Pointer.HOLD_Y);
        Frames.run(1);
        Frames.press(Frames.FIRE);
        assertEquals(3, Game.minigame.state);
        for (int i = 0; i < 600 && Game.gameState == 7; i++) {
            Frames.run(1);
        }
        assertEquals(0, Game.gameState);
        assertTrue(DogScreen.dogStats[6] > 4000);
    }
}
