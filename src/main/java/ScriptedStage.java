/** The scripted stage that the toy 201 starts: its timer, partner, effect, marker and phase. */
public final class ScriptedStage
{
    public int timer;
    public boolean scripted;
    public StagePartner partner = new StagePartner();
    public AnimPlayer effect = new AnimPlayer();
    /** Drawn inside the feed-bar label. */
    public AnimPlayer iconPlayer = new AnimPlayer();
    public GameObject marker;
    public FixedMath markerPosition = new FixedMath();
    public int markerHeading;
    /**
     * refresh touches neither timer nor phase, so a scene started mid-stage resumes where it was.
     */
    public int phase;

    /** A character's scene starts; the stage keeps its own timer and phase. */
    public void refresh()
    {
    }
}
