/** Opened and closed with the front end while the dog is petted (game state 2): the game pauses. */
public final class MenuScreen
{
    public void open()
    {
        // A boolean rather than a count, so a single close resumes the game however often open
        // ran.
        Game.paused = true;
    }

    public void close()
    {
        Game.paused = false;
    }
}
