/** Plays a character's scripted appearance for the tutorial. */
public final class Runner
{
    public GameObject target;

    /**
     * The posed character appears: it is made active again and its press handler plays the pose
     * (Hero.activate: the camera shows it with the dog while its limbs and head play).
     */
    public void start()
    {
        // Does nothing with no target, including after clear.
        if (target != null) {
            target.setActive(true);
            target.activate();
        }
    }

    public void clear()
    {
        target = null;
    }
}
