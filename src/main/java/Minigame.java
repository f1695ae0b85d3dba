/**
 * The controller the minigame states share: the dog's petting (game state 2), the throw-and-fetch
 * game (7) and the ball on the rope (8).
 */
public final class Minigame
{
    /** The z range of the minigame field, -4.0 to 4.0. */
    public static final int NEG_FOUR = FixedMath.fromFloat(-4.0F);
    public static final int FOUR_A = FixedMath.fromFloat(4.0F);

    /** 1 waiting, 2 and 4 hand kept off the borders, 3 ball in play. */
    public int state;
    /** While set, the ball follows the hand within the rope's reach. */
    public boolean ballInPlay;
    public GameObject ball;
    /** The point the ball's rope is tied to. */
    public FixedMath origin = new FixedMath();

    /** A press on the dog while waiting starts the game. */
    public void enterState()
    {
        // TODO(issue 8)
    }

    /** The walkable cell a throw aims at. */
    public void setVelocity(FixedMath cell)
    {
        // TODO(issue 8)
    }

    /** The body zone (its colour code) under the hand while petting, and whether it is pressed. */
    public void setKeyCode(int zone, boolean pressed)
    {
        // TODO(issue 8)
    }
}
