/** The tool the player has selected. */
public final class Tool
{
    /**
     * Holds Java's default of zero until something assigns it.
     */
    public int type;
}
