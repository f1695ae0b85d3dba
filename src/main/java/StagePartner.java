/** The partner of the scripted stage. */
public final class StagePartner
{
    /** Drops the partner's path; no scene of the data has a partner, so there is none to drop. */
    public void clearPath()
    {
    }

    /** Stops the partner. */
    public void halt()
    {
    }
}
