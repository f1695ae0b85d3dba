/**
 * The controller the minigame states share: the dog's petting (game state 2), the throw-and-fetch
 * game (7) and the ball on the rope (8).
 */
public final class Minigame
{
    /** The z range of the minigame field, -4.0 to 4.0. */
    public static final int MIN_Z = FixedMath.fromFloat(-4.0F);
    public static final int MAX_Z = FixedMath.fromFloat(4.0F);

    /** 1 waiting, 2 and 4 hand kept off the borders, 3 ball in play. */
    public int state;
    /** While set, the ball follows the hand within the rope's reach. */
    public boolean ballInPlay;
    public GameObject ball;
    /** The point the ball's rope is tied to. */
    public FixedMath origin = new FixedMath();

    /**
     * How much a pat raises the dog's mood (stat 6) and affection (stat 10); a pat on the same
     * place again without moving counts half.
     */
    public static final int PAT = 200;

    /** A press on the dog while waiting starts the game: the hand aims the throw. */
    public void startAiming()
    {
        state = 2;
    }

    /** The walkable cell a throw aims at: the ball lands there and the dog runs to fetch it. */
    public void throwBall(FixedMath cell)
    {
        // Without a ball object the throw still ends play and sends the dog to the cell.
        if (ball != null) {
            ball.setLocalPos(cell);
        }
        // From here the ball stays at the cell and no longer follows the hand.
        ballInPlay = false;
        state = 3;
        Game.player.idleState = 55;
        Game.player.beginPathMove(cell, null);
    }

    /** A pat on a body zone (its colour code) while petting: the dog reacts, and its mood and affection rise. */
    public void pat(int zone, boolean pressed)
    {
        // Zone 0 marks no body part: no stat changes and the dog does not react.
        if (zone == 0) {
            return;
        }
        // A pressed pat adds 100 to each stat instead of 200.
        int amount = pressed ? PAT / 2 : PAT;
        DogScreen.addStat(6, amount);
        DogScreen.addStat(10, amount);
        Game.player.setTargetState(58, 1);
    }
}
