/** The partner of the scripted stage. */
public final class StagePartner
{
    public void clearPath()
    {
        // TODO(issue 7)
    }

    public void halt()
    {
        // TODO(issue 7)
    }
}
