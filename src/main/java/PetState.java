/** The dog's activity: 2 forces the effect at the dog; 3, 6, 7 and 11 hold the stink bubble back. */
public final class PetState
{
    /**
     * One int, so only one activity code holds at a time.
     */
    public int code;
}
