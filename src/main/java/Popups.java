/** The popups over the game; the needs hint waits while one is pending. */
public final class Popups
{
    /**
     * The hint waits until this count drops back to zero.
     */
    public int pending;
}
