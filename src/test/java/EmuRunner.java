import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the MIDlet once in MicroEmulator, headless, as the README command does (240x320, pointer
 * events), and runs each test class inside the emulator's MIDlet class loader, so that the tests
 * see the same Game, DogScreen and other classes the running MIDlet uses.
 */
public class EmuRunner extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public EmuRunner(Class<?> test) throws InitializationError {
        super(load(test));
    }

    /**
     * Synchronized so that test classes set up in parallel start only one emulator.
     */
    private static synchronized Class<?> load(Class<?> test) throws InitializationError {
        try {
            // The emulator starts once per JVM; later test classes reuse its loader.
            if (loader == null) {
                // Run on its own thread, so this constructor can go on to wait for the MIDlet.
                new Thread() {
                    public void run() {
                        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "GloftDOG3"});
                    }
                }.start();
                // Waits at most 200 x 50 ms = 10 s; if no MIDlet has started by then, the next
                // line throws and the error is reported as an InitializationError.
                for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                    Thread.sleep(50);
                }
                loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                // JUnit's annotations must be the runner's own classes, not copies in the MIDlet loader
                String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith",
                    "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters"};
                for (int i = 0; i < shared.length; i++) {
                    loader.disableClassPreporcessing(shared[i]);
                }
            }
            // Lets the MIDlet loader find the test class itself, so that it loads in the same
            // loader as Game.
            loader.addClassURL(test.getName());
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
