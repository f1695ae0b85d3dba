/** Told when the dog arrives at the end of its path, and when a state runs out or a move is pending. */
public interface DogListener
{
    /**
     * Game answers this by handing control back and starting any activity the dog walked to.
     */
    void onActionEnd(DogActor dog);

    void onStateChange(DogActor dog, int animIndex);
}
