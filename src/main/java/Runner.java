/** Plays a character's scripted appearance for the tutorial. */
public final class Runner
{
    public GameObject target;

    public void start()
    {
        // TODO(issue 9)
    }

    public void clear()
    {
        target = null;
    }
}
