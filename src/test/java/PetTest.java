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
        // Pressing the dog enters game state 2, petting.
        HandTest.pointAt(Game.player, true);
        assertEquals(2, Game.gameState);
        // Forty frames let the close view settle before screen positions are measured.
        Frames.run(40);
        // Stats 6 and 10 start mid-range at 4000 so a rise can be seen.
        DogScreen.dogStats[6] = 4000;
        DogScreen.dogStats[10] = 4000;
        // a touch on the dog's back, which the close view shows inside the screen above the bar
        FixedMath back = new FixedMath();
        back.set(Game.player.localPos);
        // One world unit above the dog's position.
        back.y += FixedMath.fromFloat(1.0F);
        int[] p = HandTest.screenOf(back);
        assertTrue(p[0] > 0 && p[0] < Game.screenWidth);
        assertTrue("at " + p[1], p[1] > Game.viewTop && p[1] < Game.dogScreen.getHitBox(0)[2]);
        HandTest.touch(back, true);
        assertTrue(Game.pointer.overDog);
        assertTrue(DogScreen.dogStats[6] > 4000);
        assertTrue(DogScreen.dogStats[10] > 4000);
        // a press beside the dog ends the petting
        Game.pointer.setPosition(FixedMath.fromInt(5), FixedMath.fromInt(Game.viewTop + 5));
        Frames.run(1);
        Frames.press(Frames.FIRE);
        assertEquals(0, Game.gameState);
    }

    @Test
    public void theZoneMapNamesTheBodyPartUnderTheHand() throws Exception {
        HandTest.play();
        // Points at 3% and 97% along the map at half height must fall in two different nonzero
        // zones.
        int tail = Game.player.terrainAt(FixedMath.fromFloat(0.03F), FixedMath.fromFloat(0.5F));
        int nose = Game.player.terrainAt(FixedMath.fromFloat(0.97F), FixedMath.fromFloat(0.5F));
        assertTrue(tail != 0 && nose != 0 && tail != nose);
    }

    @Test
    public void theOutingGameGoesFromWaitingThroughAThrowToItsEnd() throws Exception {
        HandTest.play();
        // Scene 3 is the outing scene.
        Game.changeScene(3);
        // the rope that the game lays out lies away from the dog, so the hand can only pick the dog
        Game.getRope().setLocalPos(new FixedMath(FixedMath.fromInt(20), 0, FixedMath.fromInt(20)));
        HandTest.overview();
        HandTest.pointAt(Game.player, true);
        // The first press on the dog starts the minigame waiting (state 1); the second moves it to
        // state 2.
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
        // Waits up to 600 frames for the minigame to end and return to game state 0.
        for (int i = 0; i < 600 && Game.gameState == 7; i++) {
            Frames.run(1);
        }
        assertEquals(0, Game.gameState);
        assertTrue(DogScreen.dogStats[6] > 4000);
    }

    /** The dog fetches the ball, which starts the ball on the rope (state 8); the dog then stays. */
    static GameObject fetchTheBall() throws InterruptedException {
        HandTest.play();
        HandTest.overview();
        // Marking item 0 done makes the ball pressable; the press sends the dog to fetch it.
        Game.progress.itemDone[0] = 1;
        GameObject ball = Game.minigame.ball;
        Frames.run(1);
        HandTest.pointAt(ball, true);
        for (int i = 0; i < 400 && Game.gameState != 8; i++) {
            Frames.run(1);
        }
        assertEquals(8, Game.gameState);
        // Locking the dog keeps it still while the rope is pulled.
        Game.player.locked = true;
        return ball;
    }

    /** Moves the hand right until the rope holds it, then lets go of the key. */
    static void pullRight() {
        Game.keysDown = Frames.RIGHT;
        // Sixty frames of RIGHT carry the hand beyond the rope's reach.
        Frames.run(60);
        Game.keysDown = 0;
        Frames.run(1);
    }

    @Test
    public void theFetchedBallFollowsTheHandWithinTheRopesLengthUntilAPressLetsItGo() throws Exception {
        DogScreen.unlockBits = 0;
        GameObject ball = fetchTheBall();
        assertTrue(DogScreen.hasAchievement(0));
        pullRight();
        Rope rope = Game.getRope();
        FixedMath d = new FixedMath();
        d.set(ball.localPos);
        d.sub(Game.pointer.localPos);
        // The ball sits exactly on the hand.
        assertEquals(0, d.length());
        d.set(ball.localPos);
        d.sub(Game.minigame.origin);
        // The ball is no farther than maxStretch from the origin, within 0.1 units.
        assertTrue("at " + d.length(), Math.abs(d.length() - rope.maxStretch) < FixedMath.fromFloat(0.1F));
        DogScreen.dogStats[6] = 4000;
        Frames.press(Frames.FIRE);
        assertEquals(0, Game.gameState);
        // The press drops the ball to the floor, y 0.
        assertEquals(0, ball.localPos.y);
        assertTrue(DogScreen.dogStats[6] > 4000);
        // the rope let go lies down on the floor
        Frames.run(2);
        for (int i = 0; i < 10; i++) {
            assertEquals("point " + i, 0, rope.segments[i].y);
        }
    }

    @Test
    public void theRopeLiesStraightBeyondItsReachAndSettlesAboveTheFloorWithinIt() throws Exception {
        fetchTheBall();
        pullRight();
        Rope rope = Game.getRope();
        // beyond its reach the points lie evenly on the line from the tip toward the root
        FixedMath step = new FixedMath();
        step.set(rope.localPos);
        step.sub(rope.getTip());
        for (int i = 0; i < 10; i++) {
            FixedMath off = new FixedMath();
            off.set(rope.segments[i]);
            off.sub(rope.getTip());
            // Point i is expected at the tip plus (9 - i) tenths of the step: point 9 on the tip,
            // point 0 nine tenths of the way toward the root; 64 is under 0.001 in 16.16.
            off.sub(new FixedMath(step.x / 10 * (9 - i), step.y / 10 * (9 - i), step.z / 10 * (9 - i)));
            assertTrue("point " + i, off.length() < 64);
        }
        // within its reach the tip stays on the ball and no point goes below the floor
        Game.keysDown = Frames.LEFT;
        // Twenty-five frames of LEFT bring the hand back within reach.
        Frames.run(25);
        Game.keysDown = 0;
        Frames.run(1);
        assertTrue(rope.segments[9].x == Game.minigame.ball.localPos.x && rope.segments[9].z == Game.minigame.ball.localPos.z);
        step.set(rope.localPos);
        step.sub(rope.getTip());
        assertTrue(step.length() < rope.reachThreshold);
        for (int i = 0; i < 10; i++) {
            assertTrue(rope.segments[i].y >= 0);
        }
    }
}
