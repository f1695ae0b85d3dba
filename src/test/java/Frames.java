/**
 * Drives the running game frame by frame, as its own loop does: the loop is stopped once, then each
 * call runs Game.frame() with the given keys pressed.
 */
final class Frames {
    private static boolean owned;

    /** Stops the game's own thread so that the test runs the frames. */
    static void takeOver() throws InterruptedException {
        // Only the first call stops the loop; later calls return at once.
        if (owned) {
            return;
        }
        // Waits up to 100 x 20 ms for two frames, so the loop is running before it is stopped.
        for (int i = 0; i < 100 && Game.frameCount < 2; i++) {
            Thread.sleep(20);
        }
        Game.quit = true;
        int seen;
        // Repeats until frameCount stays still for three frame periods, so the loop has exited
        // before quit is cleared.
        do {
            seen = Game.frameCount;
            Thread.sleep(3 * Game.FRAME_MS);
        } while (seen != Game.frameCount);
        Game.quit = false;
        // every frame the test runs stands for one frame of the game's own pace
        Game.frameDelta = Game.FRAME_MS;
        owned = true;
    }

    /** Opens the main menu and chooses Play, as a player does. */
    static void playFromMenu() {
        DogScreen.running = true;
        DogScreen.setState(11);
        run(1);
        DogScreen.selection = 0;
        press(FIRE);
        run(1);
    }

    /** Runs n frames with no key. */
    static void run(int n) {
        for (int i = 0; i < n; i++) {
            Game.frame();
        }
    }

    /** Runs one frame in which the keys of mask were pressed. */
    static void press(int mask) {
        // Both masks are set for this frame, and keysDown is cleared after it, so the key is held
        // for exactly one frame.
        Game.keysPending |= mask;
        Game.keysDown |= mask;
        Game.frame();
        Game.keysDown &= ~mask;
    }

    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 262144, SOFT_LEFT = 65536, SOFT_RIGHT = 131072;
}
