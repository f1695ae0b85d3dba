import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The canvas and main loop: it owns the off-screen buffer, the keys and touches, the text, the
 * shared pools and tables, and the game state machine that joins the front end, the scene, the
 * dog, the hand and the cameras.
 */
public final class Game extends Canvas implements Runnable, DogListener
{
    public static Game instance;
    public static GloftDOG3 midlet;

    // ------------------------------------------------------------------ screen and frame

    public static int screenWidth;
    public static int screenHeight;
    /** The off-screen buffer everything draws into; paint() copies it to the display. */
    public static Image buffer;
    public static Graphics gfx;
    /** False when drawRegion transforms must be done in software (AnimSequence). */
    public static boolean transformSupported = true;
    /** Column table for AnimSequence's scaler, one entry per screen column. */
    public static int[] intBuffer;
    /** Frame length in milliseconds. */
    public static final int FRAME_MS = 50;
    public static boolean quit;
    /** Counts frames; the menu badge blinks on it. */
    public static int frameCount;
    /** Milliseconds the last frame took, handed to the per-frame updates. */
    public static int frameDelta = FRAME_MS;

    /**
     * Layout comes before the font and the sprites, and all of them before the first screen. The
     * save is read before the DogScreen instance is built.
     */
    public Game(GloftDOG3 m)
    {
        midlet = m;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        gfx = buffer.getGraphics();
        intBuffer = new int[screenWidth];
        layoutView();
        loadFont();
        loadSpriteSets();
        // the saved settings (language, volume, vibration, the portal badge) apply from the start;
        // without a save the pet starts from its defaults
        if (!DogScreen.loadSave()) {
            DogScreen.resetDefaults();
        }
        dogScreen = new DogScreen();
        DogScreen.show();
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (!quit) {
            long start = System.currentTimeMillis();
            frameDelta = (int)(start - last);
            // A long stall is capped at 200 ms, four frames, so no update jumps further than that
            // at once.
            if (frameDelta > 200) {
                frameDelta = 200;
            }
            last = start;
            try {
                frame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            repaint();
            // serviceRepaints blocks until paint has copied the buffer, so the next frame does not
            // draw into it mid-copy.
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            try {
                // Sleeps out the rest of the 50 ms. A slow frame still sleeps 1 ms so the event
                // thread gets to run.
                Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** One frame: latch the keys, run the front end or the game, advance the counters. */
    public static void frame()
    {
        // Latched first so every part of the frame sees the same presses.
        latchInput();
        // Drops any clip left by the previous frame.
        gfx.setClip(0, 0, screenWidth, screenHeight);
        if (DogScreen.running) {
            frontEnd = true;
            // a message dialog and the pause menu (with its confirmation and pages) lie over the
            // scene, which is drawn again beneath them
            if (DogScreen.state >= 28 && DogScreen.state <= 31 && grid != null) {
                render();
            }
            dogScreen.update();
        } else {
            // the front end just closed: the game enters or resumes the state it left for it
            if (frontEnd) {
                frontEnd = false;
                changeGameState(exitCode);
            }
            updateGame(frameDelta);
        }
        ++frameCount;
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify()
    {
        // Releases that happen while hidden never arrive, so the held keys are cleared here to
        // keep keys from sticking.
        keysDown = 0;
    }

    // ------------------------------------------------------------------ keys and touches

    /** Keys held now, keys pressed since the last frame, and the presses this frame reads. */
    public static int keysDown;
    public static int keysPending;
    public static int keysPressed;
    /** The last touch position in pixels. */
    public static int touchX;
    public static int touchY;
    /** A press, or a press or drag, since the last frame of play. */
    public static boolean touchPressed;
    public static boolean touchMoved;

    /**
     * The key masks the files test: up 1, down 2, left 4, right 8, digit k at bit k+4 (0 is 16,
     * 9 is 8192), star 16384, pound 32768, left soft 65536, right soft 131072, fire 262144.
     */
    public static int keyMask(int keyCode, int gameAction)
    {
        // KEY_NUM0..KEY_NUM9 are consecutive codes, so digit k maps to 16 << k: 5 is 512.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 16 << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: return 16384;
            case Canvas.KEY_POUND: return 32768;
            // Soft-key codes differ between handsets; each of these three counts as that soft key.
            case -6: case -21: case 21: return 65536;
            case -7: case -22: case 22: return 131072;
        }
        // Digits return before game actions, so a digit key that is also a game action reports
        // only its digit bit. The combined masks below pair them: 262656 is fire or 5, 1032 right
        // or 6, 260 left or 4, 4098 down or 8, and 65 up or 2.
        switch (gameAction) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 262144;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        int mask = keyMask(keyCode, gameActionOf(keyCode));
        keysDown |= mask;
        // Pending collects every press until the next latch, so a press and release between two
        // frames is still seen once.
        keysPending |= mask;
    }

    protected void keyReleased(int keyCode)
    {
        // A release clears only the held bit; a press not yet read stays pending.
        keysDown &= ~keyMask(keyCode, gameActionOf(keyCode));
    }

    private int gameActionOf(int keyCode)
    {
        try {
            // getGameAction throws IllegalArgumentException for a code that is no valid key; 0
            // then means no game action.
            return getGameAction(keyCode);
        } catch (Exception ex) {
            return 0;
        }
    }

    protected void pointerPressed(int x, int y)
    {
        touchX = x;
        touchY = y;
        touchPressed = true;
        // A press also counts as a move, so updateGame puts the hand at the point before it reads
        // the click.
        touchMoved = true;
    }

    protected void pointerDragged(int x, int y)
    {
        touchX = x;
        touchY = y;
        touchMoved = true;
    }

    /** Makes the presses since the last frame this frame's presses. */
    public static void latchInput()
    {
        keysPressed = keysPending;
        keysPending = 0;
    }

    /** True when a key of mask was pressed this frame. */
    public static boolean isKeyPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    /** True while a key of mask is held. */
    public static boolean isKeyDown(int mask)
    {
        return (keysDown & mask) != 0;
    }

    /** Drops the presses not yet read, so a screen that opens does not see the key that opened it. */
    public static void flushInput()
    {
        keysPressed = 0;
        keysPending = 0;
    }

    /** Forgets the held keys; this frame's presses stay readable. */
    public static void resetInput()
    {
        keysDown = 0;
    }

    /** The splash ends on any key press. */
    public static boolean isAnyKeyPressed()
    {
        return keysPressed != 0;
    }

    // ------------------------------------------------------------------ resources and text

    /** Reads a whole resource file, or returns null when it is missing. */
    public static byte[] loadResource(String file)
    {
        InputStream in = null;
        try {
            in = Game.class.getResourceAsStream(file);
            if (in == null) {
                return null;
            }
            // Starts at 4096 bytes and doubles each time it fills.
            byte[] data = new byte[4096];
            int size = 0;
            // The buffer grows as soon as it is full, so read always gets room and a result of 0
            // or -1 means the end.
            for (int n; (n = in.read(data, size, data.length - size)) > 0; ) {
                size += n;
                if (size == data.length) {
                    byte[] grown = new byte[size * 2];
                    System.arraycopy(data, 0, grown, 0, size);
                    data = grown;
                }
            }
            // Trimmed to the exact size read.
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        } catch (IOException ex) {
            // A read error counts the same as a missing file.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /** Text packs: pack p is /res/t&lt;p&gt;, one text a line, read as ISO-8859-1 bytes. */
    public static byte[][][] textPacks = new byte[5][][];
    /** Shared scratch for texts built from pieces; 0-terminated. */
    public static byte[] textBuffer = new byte[256];
    /** A suffix appended to credits line 3 (the version). */
    public static byte[] versionText;

    /**
     * (Re)loads the text packs. One English set serves every language; each language's name is
     * its own label in pack 4.
     */
    public static void applyLanguage()
    {
        for (int p = 0; p < textPacks.length; ++p) {
            byte[] data = loadResource("/res/t" + p);
            if (data == null) {
                continue;
            }
            // k newlines make k + 1 texts, so a trailing newline leaves an empty last text.
            int lines = 1;
            for (int i = 0; i < data.length; ++i) {
                if (data[i] == '\n') {
                    ++lines;
                }
            }
            byte[][] pack = new byte[lines][];
            int start = 0;
            int line = 0;
            for (int i = 0; i <= data.length; ++i) {
                if (i == data.length || data[i] == '\n') {
                    byte[] text = new byte[i - start];
                    int n = 0;
                    for (int k = start; k < i; ++k) {
                        // \r is dropped so that CRLF files read the same as LF.
                        if (data[k] != '\r') {
                            text[n++] = data[k];
                        }
                    }
                    pack[line] = new byte[n];
                    System.arraycopy(text, 0, pack[line++], 0, n);
                    start = i + 1;
                }
            }
            textPacks[p] = pack;
        }
        // Set once. Without a midlet or the property, the text is "1.0".
        if (versionText == null) {
            String version = midlet == null ? null : midlet.getAppProperty("MIDlet-Version");
            versionText = toText(version == null ? "1.0" : version);
        }
    }

    /**
     * Returns a writable, 0-terminated copy of text index of pack, with room to spare: callers
     * wrap it in place and append to it. Null when the pack or text is missing.
     */
    public static byte[] getText(int pack, int index)
    {
        // Reloads every pack, including one freed by unloadAll.
        if (textPacks[pack] == null) {
            applyLanguage();
        }
        byte[][] texts = textPacks[pack];
        if (texts == null || index < 0 || index >= texts.length) {
            return null;
        }
        // The pack texts carry no terminator. The zero comes from the fresh array, together with
        // 63 spare bytes for wrapping and appending.
        byte[] copy = new byte[texts[index].length + 64];
        System.arraycopy(texts[index], 0, copy, 0, texts[index].length);
        return copy;
    }

    /** A String as 0-terminated bytes. */
    public static byte[] toText(String s)
    {
        // The byte cast keeps the low 8 bits of each char. The extra byte is the terminating 0.
        byte[] text = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); ++i) {
            text[i] = (byte)s.charAt(i);
        }
        return text;
    }

    /** Writes the decimal digits of value from buf[0], 0-terminated. */
    public static void formatInt(int value, byte[] buf)
    {
        // buf must fit the digits, any minus sign and the 0: Integer.MIN_VALUE needs 12 bytes.
        String s = Integer.toString(value);
        for (int i = 0; i < s.length(); ++i) {
            buf[i] = (byte)s.charAt(i);
        }
        buf[s.length()] = 0;
    }

    // ------------------------------------------------------------------ font and sprite sets

    /** The bitmap font, an AnimSequence whose entry 0 holds one part per character. */
    public static AnimSequence font;
    /** Every sprite set, by index; a missing set is null. */
    public static AnimSequence[] animSequences = new AnimSequence[40];

    /** Loads the font pack and sets up what the pack itself does not carry. */
    public static void loadFont()
    {
        font = new AnimSequence();
        font.load(loadResource("/res/font"), 0);
        // character c is part c - 32 of entry 0; part 0, the space, is glyph 0
        font.charToGlyph = new byte[256];
        // Codes below 33 stay 0, the space glyph. 127 and above draw as '?'.
        for (int c = 33; c < 256; ++c) {
            font.charToGlyph[c] = (byte)(c < 127 ? c - 32 : '?' - 32);
        }
        font.lineSpacing = 2;
        // glyph images for every palette, so text is drawn as images rather than decoded each time
        for (int p = 0; p < font.paletteCount; ++p) {
            font.prepareImages(p, 0, -1, -1);
        }
    }

    /** Reads an AnimSequence pack. */
    public static AnimSequence loadSprites(String file)
    {
        byte[] data = loadResource(file);
        if (data == null) {
            return null;
        }
        AnimSequence set = new AnimSequence();
        set.load(data, 0);
        return set;
    }

    // ------------------------------------------------------------------ drawing helpers

    /** Draws text with the font in palette; anchor uses the Graphics anchor bits. */
    public static void drawText(Graphics g, byte[] text, int x, int y, int anchor, int palette)
    {
        if (text == null) {
            return;
        }
        // The palette stays set on the shared font for later draws.
        font.currentPalette = palette;
        font.drawText(g, text, x, y, anchor);
    }

    /** Wraps text to wrapWidth, then draws it. */
    public static void drawText(Graphics g, byte[] text, int x, int y, int wrapWidth, int anchor, int palette)
    {
        if (text == null) {
            return;
        }
        // The count is unused. The call wraps text in place, so text must be a writable copy such
        // as getText's.
        font.countWrappedLines(text, wrapWidth);
        drawText(g, text, x, y, anchor, palette);
    }

    /** A w by h label box at x, y filled with fillColor, with text centred inside. */
    public static void drawText(Graphics g, int x, int y, int w, int h, int fillColor, byte[] text, int palette)
    {
        drawPanel(g, x, y, w, h, fillColor, 0x505068);
        drawText(g, text, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER, palette);
    }

    /** A filled box with a one-pixel border. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor)
    {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        // drawRect covers w + 1 by h + 1 pixels, so the -1 keeps the border on the fill's edge.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // ------------------------------------------------------------------ save data helpers

    /** Big-endian 32-bit int at off. */
    public static int readInt(byte[] b, int off)
    {
        // & 0xFF stops each byte from sign-extending over the others.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte)(v >> 24);
        b[off + 1] = (byte)(v >> 16);
        b[off + 2] = (byte)(v >> 8);
        b[off + 3] = (byte)v;
    }

    public static long readLong(byte[] b, int off)
    {
        // The low word is masked so that its sign bit does not fill the high word.
        return ((long)readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    public static void writeLong(byte[] b, int off, long v)
    {
        writeInt(b, off, (int)(v >> 32));
        writeInt(b, off + 4, (int)v);
    }

    /** Reads one big-endian int from a resource stream. */
    public static int readInt(DataInputStream in) throws IOException
    {
        return in.readInt();
    }

    // ------------------------------------------------------------------ host services

    /** Vibrates for ms milliseconds when vibration is on. */
    public static void vibrate(int ms)
    {
        // Nothing happens without a midlet, since there is no Display to ask.
        if (DogScreen.vibrationOn && midlet != null) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    // ------------------------------------------------------------------ view rectangle and layout

    /** The 3D view rectangle; the HUD bands lie above viewTop and below viewTop + viewHeight. */
    public static int viewLeft;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;
    /** The pixel centre of the projection (Camera) and of the view. */
    public static int centerX;
    public static int centerY;
    /** The height the message dialog splits into 11 rows. */
    public static int textHeight;
    /** Removes 2-pixel offsets on small screens. */
    public static boolean smallScreen;
    /** Device size class 0, 1 or 2: menu bar height, arrow offsets, watch size, HUD palettes. */
    public static int scaleLevel;
    /** Hides the feed bar. */
    public static boolean hudHidden;
    /** Lower-case device model; some models draw lines on even rows only (Camera). */
    public static String deviceModel = String.valueOf(System.getProperty("microedition.platform")).toLowerCase();

    /** Sets the view rectangle, its centre and the size class from the screen size. */
    public static void layoutView()
    {
        viewLeft = 0;
        // A band of one eleventh of the height lies above and below the view: 220 pixels high
        // gives bands of 20 and a view of 180.
        viewTop = screenHeight / 11;
        viewWidth = screenWidth;
        viewHeight = screenHeight - 2 * viewTop;
        centerX = viewLeft + viewWidth / 2;
        centerY = viewTop + viewHeight / 2;
        textHeight = viewHeight;
        smallScreen = screenWidth < 176;
        // Widths below 176 are class 0, 176 to 239 class 1, and 240 and up class 2.
        scaleLevel = screenWidth >= 240 ? 2 : (screenWidth >= 176 ? 1 : 0);
    }

    // ------------------------------------------------------------------ sprite set indexes

    /** Menu decoration: highlight caps (anim 0), bottom-corner backdrops (anims 3 and 4). */
    public static int menuDecorSet = 30;
    /** The HUD set. */
    public static int hudSet = 31;
    /** The set whose anim 10 is the selection arrow. */
    public static int menuSet = 32;
    /** The feed-bar icon set. */
    public static int feedIconSet = 33;
    /** The play-bar item icons. */
    public static int iconSet = 34;
    /** The tutorial's arrows (anims 10, 11) and continue mark (anim 12). */
    public static int tutorialSet = 35;
    /** The hand's sprite set. */
    public static int handSet = 36;

    /** Fills every sprite set index with its pack; the missing art is a blank placeholder. */
    public static void loadSpriteSets()
    {
        AnimSequence blank = loadSprites("/res/blank");
        // Every index starts at the blank pack, so indexes with no art of their own point at it.
        for (int i = 0; i < animSequences.length; ++i) {
            animSequences[i] = blank;
        }
        // the splash is decoded once into its image cache, while DogScreen has enlarged the buffers
        animSequences[0] = loadSprites("/res/splash");
        animSequences[0].cacheImages = true;
        animSequences[hudSet] = loadSprites("/res/hud");
        animSequences[iconSet] = loadSprites("/res/icons");
        animSequences[iconSet].prepareImages(0, 0, -1, -1);
        AnimSequence marks = loadSprites("/res/marks");
        marks.prepareImages(0, 0, -1, -1);
        // One marks pack, with its images prepared once, serves all of these indexes.
        int[] marked = {handSet, tutorialSet, 2, 12, 20, 22, 23, 24, 25, 29, 37};
        for (int i = 0; i < marked.length; ++i) {
            animSequences[marked[i]] = marks;
        }
    }

    /** Front end: called once per frame in its display states; run() shows the buffer after each frame. */
    public static void beginFrame()
    {
    }

    // ------------------------------------------------------------------ sound and settings

    public static boolean soundOn;
    /** Volume 0..100. */
    public static int volume = 100;
    /** Current language 0..6; -1 until one is chosen, which starts the front end at the picker. */
    public static int language = -1;
    /** Hides the vibration rows. */
    public static boolean lite;
    /** Cleared after a sound change, a resume or a bar action. */
    public static boolean dirty;

    /** Plays sound id n times; the sounds are silent placeholders, so nothing is heard. */
    public static void playSound(int id, int n)
    {
    }

    /** An effect at the dog (6 when the tap effect ends or in scene 8). */
    public static void playEffect(int id)
    {
        playSound(id, 1);
    }

    // ------------------------------------------------------------------ random

    private static final Random rng = new Random();

    /** A random int from min to max, both inclusive. */
    public static int randomRange(int min, int max)
    {
        // An empty or reversed range returns min without drawing a number.
        if (max <= min) {
            return min;
        }
        // nextInt(n) gives 0..n-1, hence the + 1: randomRange(2, 4) is 2, 3 or 4.
        return min + rng.nextInt(max - min + 1);
    }

    // ------------------------------------------------------------------ pools

    private static FixedMath[] freeVectors = new FixedMath[32];
    private static int freeVectorCount;
    private static int[][] freeMatrices = new int[16][];
    private static int freeMatrixCount;

    /** A scratch vector with undefined contents; the tag names the caller for debugging. */
    public static FixedMath obtainVector(String tag)
    {
        if (freeVectorCount > 0) {
            FixedMath v = freeVectors[--freeVectorCount];
            // The slot is cleared so the pool keeps no reference to a vector now in use.
            freeVectors[freeVectorCount] = null;
            return v;
        }
        // An empty pool allocates, so the pool never limits how many are out.
        return new FixedMath();
    }

    /** Gives a scratch vector back, in any order. */
    public static void releaseVector(FixedMath v)
    {
        if (v == null) {
            return;
        }
        // The pool doubles when full, so every release is stored.
        if (freeVectorCount == freeVectors.length) {
            FixedMath[] grown = new FixedMath[freeVectorCount * 2];
            System.arraycopy(freeVectors, 0, grown, 0, freeVectorCount);
            freeVectors = grown;
        }
        freeVectors[freeVectorCount++] = v;
    }

    /** A scratch int[12] matrix with undefined contents. */
    public static int[] acquireMatrix()
    {
        if (freeMatrixCount > 0) {
            int[] m = freeMatrices[--freeMatrixCount];
            freeMatrices[freeMatrixCount] = null;
            return m;
        }
        return new int[12];
    }

    /** Gives a scratch matrix back, in any order. */
    public static void releaseMatrix(int[] m)
    {
        if (m == null) {
            return;
        }
        if (freeMatrixCount == freeMatrices.length) {
            int[][] grown = new int[freeMatrixCount * 2][];
            System.arraycopy(freeMatrices, 0, grown, 0, freeMatrixCount);
            freeMatrices = grown;
        }
        freeMatrices[freeMatrixCount++] = m;
    }

    // ------------------------------------------------------------------ front end flow

    /** Ends the application (quit confirmed, after DogScreen.saveGame). */
    public static void exitApp()
    {
        // run() stops after the current frame.
        quit = true;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /** Frees the front-end resources after Play: the credits, which getText reloads on demand. */
    public static void unloadAll()
    {
        // Only pack 0. getText reloads all packs when it finds this null.
        textPacks[0] = null;
    }

    /** True until the first Play of the session, which loads the save. */
    public static boolean firstPlay = true;
    /** The game state entered or resumed when the front end or the pause menu closes. */
    public static int exitCode;

    /** Resumes the game in state code (pause Resume) when the front end closes. */
    public static void exitTo(int code)
    {
        exitCode = code;
    }

    /** The cheat flag: the main menu shows "Cheat Enabled", Play skips loading the save. */
    public static boolean cheatEnabled;

    /** The hidden key sequence on the main menu completed: enables the cheat. */
    public static void enableCheat()
    {
        cheatEnabled = true;
    }

    /** Set to 0 before the portal. */
    public static int subMenu;

    /** Options row 3 confirmed: resets the progress to a new game and saves it. */
    public static void resetGame()
    {
        DogScreen.resetDefaults();
        DogScreen.saveGame();
    }

    /** Pause "restart" confirmed: the next Play starts the home scene anew from the tutorial stage. */
    public static void startLevel(int stage)
    {
        DogScreen.gameStage = stage;
        // State 5 makes updateGame run loadLevel(0) once the front end closes and resumes
        // exitCode.
        exitCode = 5;
    }

    /** Frees the scene: its objects, grid, dog, hand, cameras and tutorial. */
    public static void releaseMemory()
    {
        if (grid != null) {
            grid.release();
        }
        grid = null;
        player = null;
        pointer = null;
        chaseCam = null;
        progress = null;
        minigame = null;
        rope = null;
        focusObject = null;
    }

    /** Compacts the caches (restart path). */
    public static void compact()
    {
        System.gc();
    }

    /** When false, the restart path runs loadLevel(-1) and compact(). */
    public static boolean cleared;
    /** Memory in use after the restart, for debugging. */
    public static int memUsed;
    /** True while the front end had the screen on the last frame. */
    private static boolean frontEnd = true;

    /**
     * Builds scene id (the home scene is 0): its objects and walk grid, the dog, the hand, the
     * cameras and the tutorial; -1 only releases the scene.
     */
    public static void loadLevel(int id)
    {
        releaseMemory();
        // No activity carries over into a new scene, nor past a release.
        activityTime = -1;
        activityPending = false;
        if (id < 0) {
            return;
        }
        // The shared tables must be loaded before the nodes and the dog call reloadAnim.
        loadSceneData();
        grid = new PathGrid();
        grid.sceneType = id;
        grid.loadCells();
        grid.applyScale();
        grid.loadRoutes();
        // Objects come from the scene prefix plus "e": /res/s0_e for the home scene.
        grid.load(getScenePath(id) + "e");
        for (int i = 0; i < grid.nodeCount; ++i) {
            // Every node is cast to Hero; an object of another class would throw here.
            Hero node = (Hero)grid.nodes[i];
            node.reloadAnim();
            node.loadSprites();
        }
        player = new DogActor();
        player.variant = 0;
        player.reloadAnim();
        player.initSprites();
        player.useAppearance();
        FixedMath start = obtainVector("Game");
        start.set(0, 0, 0);
        // The dog starts on the free cell nearest the origin.
        grid.findNearestFree(0, 0, start);
        player.setLocalPos(start);
        releaseVector(start);
        // 69 is the state the dog goes back to when an activity ends (updateActivity).
        player.setTargetState(69, -1);
        toy = findObject(201);
        extraItem = findObject(53);
        minigame = new Minigame();
        minigame.ball = grid.findTypedNode(0);
        // the ball's rope, shown from the ball on the rope (state 8) on
        rope = new Rope();
        rope.reloadAnim();
        rope.setActive(false);
        listener = instance;
        pointer = new Pointer();
        pointer.reloadAnim();
        // The hand starts at the view centre, in 16.16 pixels.
        pointer.setPosition(FixedMath.fromInt(centerX), FixedMath.fromInt(centerY));
        // the chase camera follows the dog closely (mode 1, camera mode 1) until the hand takes it
        chaseCam = new ChaseCamera(camera);
        chaseCam.setMode(1);
        chaseCam.setTarget(1, player, true);
        progress = new Pet();
        progress.load();
        progress.initBubble();
        progress.setStage(DogScreen.gameStage);
        // Runs after progress is set; before that it does nothing.
        checkStatus();
        dogScreen.initLayout();
        DogScreen.setHudPalette(id);
        // -1 marks every HUD part for redrawing.
        dogScreen.dirtyFlags = -1;
    }

    // ------------------------------------------------------------------ render options

    /** Perspective correction: 0 none, 1 per material, 2 all. */
    public static int perspectiveMode = 1;
    /** Texture2D level filter (208 base level, 209 linear, 210 nearest). */
    public static int texFilterMin = 208;
    /** Texture2D image filter (209 linear, 210 nearest). */
    public static int texFilterMag = 210;
    /** Per material: bit 2 turns on alpha blending. */
    public static byte[] materialFlags;


    /** Re-applies the render options to the loaded appearances; appearance k is material k's. */
    public static void refreshOptions()
    {
        // Index i is both the appearance slot and its material index.
        for (int i = 0; i < appearances.length; ++i) {
            if (appearances[i] != null) {
                MeshPart.setupAppearance(appearances[i], i);
            }
        }
    }

    // ------------------------------------------------------------------ game state

    /** The game state: 0 free play, 2 petting, 3 feeding, 6, 7 minigame, 8 ball on the rope, 9, 10, 14, 19, 21. */
    public static int gameState;
    /** HUD control mode: 2 free pointer, 3 keyboard selection on the play bar. */
    public static int controlState = 2;
    /** Food (false) or water (true) for game state 3. */
    public static boolean waterSelected;
    /** True while the game is paused; the needs hint waits. */
    public static boolean paused;
    /** Meaning unknown; with a dialog sliding the hand shows only when it is 3. */
    public static int frameNo;
    /** While set, a camera path stays on entry 0. */
    public static boolean loading;
    public static boolean gameOver;
    /** The tutorial window is shown. */
    public static boolean showPet;

    /**
     * Changes the game state; free play shows the play bar and ends any activity, and the care
     * states start theirs.
     */
    public static void changeGameState(int state)
    {
        boolean changed = state != gameState;
        // Leaving the rope game drops the ball first, whatever the new state.
        if (changed && gameState == 8 && player != null) {
            dropBall();
        }
        gameState = state;
        // Free play resets even when the state was already 0. Other states start their activity
        // only on a real change.
        if (state == 0 && dogScreen != null) {
            if (player != null) {
                player.releasePush();
            }
            activityTime = -1;
            activityPending = false;
            petState.code = 0;
            dogScreen.closeFeed();
            dogScreen.openPlay();
            dogScreen.dirtyFlags = -1;
        } else if (changed && player != null) {
            startActivity(state);
        }
    }

    /** Background of the 3D view, cleared before each 3D pass. */
    public static final int VIEW_COLOR = 0x98B890;

    /**
     * One frame of play while the front end is not shown: state 5 builds the home scene; the
     * right soft key opens the pause menu; otherwise the stats, the scene, the dog, the hand and
     * the cameras update, and the 3D then the 2D pass draw.
     */
    public static void updateGame(int dt)
    {
        // A null grid also rebuilds the scene, as after loadLevel(-1) on the restart path.
        if (gameState == 5 || grid == null) {
            loadLevel(0);
            changeGameState(0);
        }
        // The right soft key keeps the state in exitCode for the front end to resume, opens the
        // pause menu (29), and skips the rest of the frame.
        if (isKeyPressed(131072)) {
            exitCode = gameState;
            DogScreen.show();
            DogScreen.setState(29);
            return;
        }
        // a touch puts the hand at the touch point; a press also clicks there, as fire does
        if (touchMoved) {
            touchMoved = false;
            pointer.setPosition(FixedMath.fromInt(touchX), FixedMath.fromInt(touchY));
            pointer.startAim(Pointer.HOLD_Y);
            pointer.setActive(true);
            if (touchPressed) {
                // The touch becomes a fire press, so the rest of the frame reads it like the key.
                keysPressed |= 262144;
            }
        }
        // The press flag is cleared every frame, so a drag alone never clicks.
        touchPressed = false;
        DogScreen.tickDecay();
        dogScreen.updateBars(dt);
        // Scene objects update before the dog, and the dog before the rope game, which reads the
        // dog's mouth point from this frame.
        grid.updateNodes(dt);
        grid.updateObjNodes(dt);
        player.update(dt);
        player.updateObj(dt);
        if (gameState == 8) {
            updateRopeGame();
        }
        pointer.update(dt);
        pointer.updateObj(dt);
        rope.update(dt);
        rope.updateObj(dt);
        if (gameState == 0 && rope.isActive()) {
            // a rope left in free play settles on the floor
            rope.simulateRope(dt);
        }
        if (gameState == 7) {
            updateMinigame();
        }
        if (gameState == 2) {
            // the head follows the hand while fire is held; a press beside the dog ends the petting
            player.applyPush(!isKeyDown(262656));
            if (isKeyPressed(262656) && !pointer.overDog) {
                changeGameState(0);
            }
        }
        // The camera updates after everything that moves, so it frames their new positions.
        chaseCam.update(dt);
        progress.update(dt);
        // the window closes once its action's last step is done
        if (!progress.isBusy()) {
            showPet = false;
        }
        updateActivity(dt);
        render();
    }

    /** The 3D pass through graphics3D (the scene, the dog, their shadows), then the 2D pass. */
    public static void render()
    {
        camera.update();
        // The 3D pass is clipped to the view, leaving the HUD bands untouched.
        gfx.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        gfx.setColor(VIEW_COLOR);
        gfx.fillRect(viewLeft, viewTop, viewWidth, viewHeight);
        // All 3D drawing happens between bindTarget and releaseTarget; the 2D pass comes only
        // after the release.
        graphics3D.bindTarget(gfx);
        graphics3D.setCamera(camera3D, null);
        grid.renderModels(camera.viewMatrix);
        player.renderModel(camera.viewMatrix);
        grid.renderShadows(camera.viewMatrix);
        grid.renderOtherShadows(camera.viewMatrix);
        grid.renderLockedShadows(camera.viewMatrix);
        rope.renderModel(camera.viewMatrix);
        player.renderShadow(camera.viewMatrix);
        graphics3D.releaseTarget();
        // The full clip is restored for the 2D sprites and the HUD.
        gfx.setClip(0, 0, screenWidth, screenHeight);
        grid.paintNodes(gfx);
        grid.paintScene(gfx);
        player.renderAnim(gfx);
        dogScreen.dirtyFlags = -1;
        dogScreen.paint(gfx);
        DogScreen.drawClock(gfx);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        pointer.renderAnim(gfx);
        // the arrow and the confetti show between the windows too; the window only while showPet
        progress.draw(gfx);
    }


    /**
     * Offers a tutorial event (ids 1, 2, 3, 24, 31, 47, 63 the bed); true when it starts the
     * matching action, whose text window then shows (showPet) until its last step is done.
     */
    public static boolean check(int id)
    {
        // Outside a scene progress is null, and the event is not taken.
        if (progress != null && progress.startAction(id)) {
            showPet = true;
            return true;
        }
        return false;
    }

    /**
     * Re-evaluates what the tutorial stage published in DogScreen.gameStage unlocks: the play-bar
     * slots the rows before it introduced. After the script's last row DogScreen.unlockAll ends
     * the tutorial: stage 63, every item introduced and every slot shown.
     */
    public static void checkStatus()
    {
        if (progress == null) {
            return;
        }
        // A stage spans 21 entries of actionTable, and the tutorial ends when the next stage would
        // run past it. With a 420-entry table, stage 19 unlocks everything.
        if (DogScreen.gameStage < 63 && (DogScreen.gameStage + 1) * 21 >= progress.actionTable.length) {
            DogScreen.unlockAll();
        }
        if (DogScreen.gameStage >= 63) {
            progress.setStage(63);
            dogScreen.setVisibleCount(6);
        } else {
            dogScreen.setVisibleCount(progress.countVisible(DogScreen.gameStage));
        }
    }

    /**
     * An instant speech bubble (tutorial texts 115 and 116): the text in a box at the top of the
     * view, drawn at once without the window's growing; instant is always true.
     */
    public static void showBubble(byte[] text, boolean instant)
    {
        if (text == null) {
            return;
        }
        // Four fifths of the view wide, centred.
        int w = viewWidth * 4 / 5;
        // The margin is 10 pixels per 176 of screen width: 13 on a 240-wide screen.
        int lines = font.countWrappedLines(text, w - 10 * screenWidth / 176);
        int h = lines * (font.getBaseHeight() + font.lineSpacing) + 8;
        drawText(gfx, (screenWidth - w) / 2, viewTop + viewHeight / 16, w, h, 0xFFFFFF, text, 1);
    }

    /** Play-bar slot 4 in the home scene: the dog and the hand go to location id. */
    public static void changeScene(int id)
    {
        loadLevel(id);
        changeGameState(0);
    }

    /** Play-bar slot 6: the place the dog goes to for the panel; it is sent there. */
    public static void sendToPanel(FixedMath pos)
    {
        // Copied into panelPoint, so the caller may reuse or release pos.
        panelPoint.set(pos);
        player.beginPathMove(panelPoint, null);
    }

    /** Play-bar slot 6, after sendToPanel: the panel activity waits for the dog to arrive. */
    public static void waitForPanel()
    {
        activityTime = -1;
        // startActivity(10) sets the panel's values but returns without waiting; this sets the
        // wait that onActionEnd ends.
        activityPending = true;
    }

    // ------------------------------------------------------------------ care activities

    /**
     * How long the dog eats, drinks, plays, learns or sleeps once it is there, and by how much
     * the activity raises its stat: plain amounts that
     * keep each stat inside DogScreen's 0-10000 range (addStat clamps).
     */
    public static final int ACTIVITY_MS = 3000;
    public static final int CARE_AMOUNT = 3000;
    /** Milliseconds left of the running activity; -1 while none runs. */
    public static int activityTime = -1;
    /** True while the dog walks to its activity. */
    public static boolean activityPending;
    private static int activityStat;
    private static int activityAmount;
    private static int activityState;
    private static int activityCode;
    private static final FixedMath panelPoint = new FixedMath();

    /**
     * Starts the care activity of a game state: 3 food or water (waterSelected), 6 the toy, 9 the
     * rope, 10 the panel, 19 the bed. The dog walks to the object, then plays the activity's state
     * while petState names it, and its stat rises when it ends.
     */
    private static void startActivity(int state)
    {
        GameObject target = null;
        switch (state) {
            case 2:
                // petting: the dog stands still, the camera comes close and its head follows the hand
                player.resetMove();
                player.setTargetState(69, -1);
                player.resetPush();
                // the dog's activity 2: the close view aims at its head and the effect shows at it
                petState.code = 2;
                chaseCam.setTarget(1, player, false);
                pointer.mode = 0;
                return;
            case 7:
                // the throw-and-fetch game: waiting until the dog is pressed, under its camera
                minigame.state = 1;
                minigame.ballInPlay = false;
                chaseCam.setTarget(4, player, false);
                return;
            case 8:
                // the ball on the rope: the hand holds the ball, the rope's other end is in the
                // dog's mouth (its point between bones 4 and 5), and the dog follows the hand
                controlState = 2;
                minigame.state = 3;
                minigame.ballInPlay = true;
                minigame.origin.set(player.localPos);
                rope.setLocalPos(minigame.origin);
                rope.onStart();
                pointer.setLocalPos(minigame.ball.localPos);
                pointer.localPos.y = Pointer.HOLD_Y;
                chaseCam.setTarget(0, player, false);
                return;
            case 3:
                target = waterSelected ? getWater() : getFood();
                activityStat = waterSelected ? 1 : 0;
                activityAmount = CARE_AMOUNT;
                activityCode = waterSelected ? 11 : 3;
                activityState = 18;
                // Feeding swaps the play bar for the feed bar; free play swaps them back
                // (changeGameState(0)).
                dogScreen.closePlay();
                dogScreen.openFeed();
                break;
            case 6:
                target = toy;
                activityStat = 6;
                // Rewards: the toy gives half a care amount (1500), the rope and the panel a third
                // (1000), and the bed four thirds (4000). Each activity runs 3000 ms, 60 frames of
                // 50 ms.
                activityAmount = CARE_AMOUNT / 2;
                activityCode = 6;
                activityState = 4;
                break;
            case 9:
                activityStat = 6;
                activityAmount = CARE_AMOUNT / 3;
                activityCode = 6;
                activityState = 9;
                break;
            case 10:
                activityStat = 8;
                activityAmount = CARE_AMOUNT / 3;
                activityCode = 2;
                activityState = 73;
                // The panel is not walked to here: sendToPanel moves the dog and waitForPanel sets
                // the wait.
                return;
            case 19:
                target = getBed();
                activityStat = 7;
                activityAmount = CARE_AMOUNT + CARE_AMOUNT / 3;
                activityCode = 7;
                activityState = 61;
                // the bed, from its slot or its object, is tutorial event 63 (Pet's framed window)
                check(63);
                break;
            default:
                return;
        }
        // Both paths mark the activity pending; beginActivity clears the flag at once when there
        // is no object.
        activityPending = true;
        activityTime = -1;
        if (target == null) {
            // With no object found, or for state 9, which names none, the activity starts where
            // the dog stands.
            beginActivity();
        } else {
            player.idleState = 75;
            player.beginPathMove(target.localPos, null);
            player.isMoving = true;
        }
    }

    /** The dog is at its activity: it plays the activity's state for ACTIVITY_MS. */
    private static void beginActivity()
    {
        activityPending = false;
        activityTime = ACTIVITY_MS;
        petState.code = activityCode;
        player.setTargetState(activityState, -1);
    }

    /** Counts the running activity down; at its end the stat rises and free play returns. */
    private static void updateActivity(int dt)
    {
        if (activityTime < 0) {
            return;
        }
        activityTime -= dt;
        // On expiry the stat rises by the amount (DogScreen clamps it to 0-10000) and the dog
        // returns to state 69. changeGameState(0) then sets activityTime back to -1.
        if (activityTime < 0) {
            DogScreen.addStat(activityStat, activityAmount);
            player.setTargetState(69, -1);
            changeGameState(0);
        }
    }

    /** The dog starts clip 34 or 63; no state of the dog's table uses them, so there is no hint to show. */
    public static void showHint(int id, int n)
    {
    }

    /** The dog reached item 53 of this variant: the fetch ends and the item leaves the scene. */
    public static void onItemCollected(int variant)
    {
        // the fetch stopped the dog before its path's end: the hand and the dog's walk come back
        controlState = 2;
        player.idleState = 75;
        Hero item = grid.findTypedNode(variant);
        // With no item of that variant left, no achievement is given.
        if (item == null) {
            return;
        }
        // the twelve items are the twelve achievements
        DogScreen.unlockAchievement(variant);
        // The ball starts the rope game instead of leaving the scene.
        if (item == minigame.ball) {
            changeGameState(8);
            return;
        }
        // The item swaps places with the last live node and the count shrinks. It stays in the
        // array past nodeCount, hidden, and the order of the others changes.
        item.setHidden(true);
        for (int i = 0; i < grid.nodeCount; ++i) {
            if (grid.nodes[i] == item) {
                grid.nodes[i] = grid.nodes[--grid.nodeCount];
                grid.nodes[grid.nodeCount] = item;
                break;
            }
        }
    }

    /** Clears the HUD bar's selection (a scripted action takes over). */
    public static void resetSelection(int slot)
    {
        dogScreen.selectedItem = -1;
        dogScreen.dirtyFlags = -1;
    }

    /**
     * Sets the HUD control mode for a scripted action: 0 lets the hand move but not click, until
     * the dog's action ends (onActionEnd gives control back).
     */
    public static void setInputState(int state, int slot)
    {
        controlState = state;
    }

    /** The dog arrived at the end of its path: the player has control again, or its activity begins. */
    public void onActionEnd(DogActor dog)
    {
        controlState = 2;
        // A pending activity takes priority over ending the throw game.
        if (activityPending) {
            beginActivity();
        } else if (gameState == 7 && minigame.state == 3) {
            // In the throw game, arrival in minigame state 3 ends the game with one bonus: 1000
            // mood.
            grantBonus(1);
            changeGameState(0);
        }
    }

    /** The dog's state ran out; it picks its next state itself on its next tick. */
    public void onStateChange(DogActor dog, int animIndex)
    {
    }

    /**
     * Every 400 ms with the dog's position and heading while it stinks; the stink bubble the dog
     * draws itself is all the scene shows of it.
     */
    public static void adjustPosition(FixedMath pos, FixedMath angles)
    {
    }

    /** The result of a fetch: the dog's mood rises by n thirds of a care amount. */
    public static void grantBonus(int n)
    {
        // The product is taken before / 3: n 1 gives 1000, n 2 gives 2000.
        DogScreen.addStat(6, n * CARE_AMOUNT / 3);
    }

    /**
     * The throw-and-fetch game (state 7): while aiming, a press beside the dog throws the ball to
     * the floor under the hand and the dog runs for it; its arrival ends the game with its bonus.
     */
    private static void updateMinigame()
    {
        // A throw needs aiming (state 2) and a fire or 5 press that is not on the dog or on a
        // target.
        if (minigame.state != 2 || !isKeyPressed(262656) || pointer.overDog || pointer.target != null) {
            return;
        }
        FixedMath cell = obtainVector("Game");
        cell.set(pointer.getBody());
        // The ball lands on the floor, under the hand.
        cell.y = 0;
        // Over a non-walkable spot the press throws nothing.
        if (grid.isWalkable(cell.x, cell.z)) {
            grid.snapToCell(cell);
            player.updateScreenPos(cell);
            if (minigame.state == 2) {
                minigame.throwBall(cell);
            }
        }
        releaseVector(cell);
    }

    public static int getSceneId()
    {
        return grid == null ? 0 : grid.sceneType;
    }

    /**
     * The ball on the rope (state 8): the rope's root follows the dog's mouth; a press lets go,
     * and free play returns with the play's bonus.
     */
    private static void updateRopeGame()
    {
        // The root follows the dog's mouth every frame, pressed or not.
        minigame.origin.set(player.altEndPoint);
        if (!isKeyPressed(262656)) {
            return;
        }
        // the press lets go of the ball; the hand does not also press what is under it
        keysPressed &= ~262656;
        grantBonus(1);
        // gameState is still 8 here, so changeGameState drops the ball.
        changeGameState(0);
    }

    /**
     * Leaving the ball on the rope, the hand and the dog let go: the ball drops to the floor under
     * the hand and the rope lies down from it.
     */
    private static void dropBall()
    {
        GameObject ball = minigame.ball;
        ball.localPos.y = 0;
        // the dog's pickup point moves with the ball
        ball.setFlag(2048, false);
        minigame.ballInPlay = false;
        rope.setTip(ball.localPos);
        rope.localPos.y = 0;
        rope.setAttached(false);
    }

    /**
     * The hand holding the ball on the rope (state 8): the arrow keys move obj over the floor at
     * the hand's slowest speed, within snapDist of the dog, and the dog follows once obj is more
     * than radius away from it.
     */
    public static void attract(GameObject obj, int radius, int snapDist, int dt)
    {
        // The speed is per 1024 ms: step = MIN_SPEED * dt / 1024.
        int step = (Pointer.MIN_SPEED * dt) >> 10;
        // 1032 is right or 6, and 260 is left or 4.
        int dx = (isKeyDown(1032) ? step : 0) - (isKeyDown(260) ? step : 0);
        // 4098 is down or 8, and 65 is up or 2.
        int dy = (isKeyDown(4098) ? step : 0) - (isKeyDown(65) ? step : 0);
        FixedMath pos = obj.localPos;
        FixedMath v = obtainVector("Game");
        // Movement follows the chase camera's x and z axes, so the keys match the view.
        v.set(chaseCam.axisX);
        v.scale(dx);
        pos.add(v);
        v.set(chaseCam.axisZ);
        v.scale(dy);
        pos.add(v);
        // The point stays at the hand's holding height.
        pos.y = Pointer.HOLD_Y;
        grid.clampToBounds(pos, FixedMath.fromInt(3));
        v.set(pos);
        v.sub(player.localPos);
        v.y = 0;
        int d = v.length();
        // Beyond snapDist the point is pulled back onto that circle around the dog, on the floor
        // plane; y stays HOLD_Y.
        if (d > snapDist) {
            v.scale(FixedMath.div(snapDist, d));
            pos.x = player.localPos.x + v.x;
            pos.z = player.localPos.z + v.z;
        }
        // d is measured before the pull-back. The dog starts a new path only when it is not
        // already moving, so its walk is not restarted every frame.
        if (d > radius && !player.isMoving) {
            player.idleState = 75;
            player.beginPathMove(pos, null);
            player.isMoving = true;
        }
        releaseVector(v);
    }

    // ------------------------------------------------------------------ parts of the game

    public static DogScreen dogScreen;
    public static GameObject focusObject;
    public static Camera camera = new Camera();
    public static ChaseCamera chaseCam;
    public static Pointer pointer;
    public static DogActor player;
    public static PathGrid grid;
    public static Minigame minigame;
    /** The tutorial. */
    public static Pet progress;
    public static ScriptedStage scriptedStage = new ScriptedStage();
    public static Tool selectedTool;
    /** Plays the owner's appearance the tutorial poses (Pet.applyEffect). */
    public static Runner runner = new Runner();
    public static GameObject toy;
    /** The scene's collectible item (53), which tutorial target code 8 and owner effect 5 name. */
    public static GameObject extraItem;
    public static MenuScreen menuScreen = new MenuScreen();
    public static Popups popups = new Popups();
    public static PetState petState = new PetState();
    public static DogListener listener;
    private static Rope rope;

    public static Rope getRope()
    {
        return rope;
    }

    /** The objects of HUD slots 0 (false: the food bowl) and 1 (true: the water bowl). */
    public static GameObject findItem(boolean second)
    {
        return second ? getWater() : getFood();
    }

    /** The bed. */
    public static GameObject getBed()
    {
        return findObject(202);
    }

    /** The food bowl. */
    public static GameObject getFood()
    {
        return findObject(199);
    }

    /** The water bowl. */
    public static GameObject getWater()
    {
        return findObject(200);
    }

    /** The owner character: the scene's first character (isHeroType), or null. */
    public static Hero getHero()
    {
        return getCharacter(0);
    }

    /** The tutorial's other character: the scene's second one, or the owner when it is alone. */
    public static Hero getAltHero()
    {
        Hero alt = getCharacter(1);
        return alt != null ? alt : getHero();
    }

    /** The n-th character of the scene, or null. */
    private static Hero getCharacter(int n)
    {
        for (int i = 0; grid != null && grid.nodes != null && i < grid.nodeCount; ++i) {
            // n-- counts only characters, so the n-th character returns.
            if (grid.nodes[i] != null && isHeroType(grid.nodes[i].type) && n-- == 0) {
                return (Hero)grid.nodes[i];
            }
        }
        return null;
    }

    /** The second camera target of a character's dialogue scene: the dog. */
    public static GameObject getCompanion()
    {
        return player;
    }

    /** The first scene object of the given type, or null. */
    public static GameObject findObject(int type)
    {
        for (int i = 0; grid != null && grid.nodes != null && i < grid.nodeCount; ++i) {
            if (grid.nodes[i] != null && grid.nodes[i].type == type) {
                return grid.nodes[i];
            }
        }
        return null;
    }

    /**
     * The nearest active interactive object whose projected position lies within radius (pixels
     * of a 176-pixel-wide screen) of the 16.16 screen point (sx, sy): the dog, the rope or a scene
     * object; null when none.
     */
    public static GameObject findObject(int sx, int sy, int radius)
    {
        GameObject best = null;
        int bestDist = -1;
        int count = grid == null || grid.nodes == null ? 0 : grid.nodeCount;
        // i -2 is the dog and -1 the rope, both checked before the scene nodes.
        for (int i = -2; i < count; ++i) {
            GameObject obj = i == -2 ? player : i == -1 ? rope : grid.nodes[i];
            // Only a strictly smaller distance wins, so on a tie the earlier candidate stays: the
            // dog, then the rope.
            if (obj != null && obj.checkHit(sx, sy, radius) && (bestDist < 0 || GameObject.lastHitDist < bestDist)) {
                bestDist = GameObject.lastHitDist;
                best = obj;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ object types

    /** The dog's ids: the objects that use the dog state table, which the hand neither steers toward nor activates. */
    public static boolean isDogType(int meshIndex)
    {
        return meshIndex >= 229 && meshIndex <= 231;
    }

    /** Item 53, with a variant. */
    public static boolean isFruitType(int type)
    {
        return type == 53;
    }

    /** Characters: limbs, head, message box. */
    public static boolean isHeroType(int type)
    {
        return type == 187;
    }

    /** The scenes' data has no object of this kind. */
    public static boolean isChestType(int type)
    {
        return false;
    }

    /** The scenes' data has no object of this kind. */
    public static boolean isPassiveType(int type)
    {
        return false;
    }

    /** The record's extra data is an anchor offset and a step count. The scenes' data has no such type. */
    public static boolean hasAnchorData(int type)
    {
        return false;
    }

    /** Objects of this type live while their energy lasts. The scenes' data has no such type. */
    public static boolean usesEnergy(int type)
    {
        return false;
    }

    /** Objects of this type turn to face the camera. The scenes' data has no such type. */
    public static boolean isBillboard(int type)
    {
        return false;
    }

    /** Objects of this type are drawn without the depth test; the scenes' data has no such type. */
    public static boolean ignoresDepth(int type)
    {
        return false;
    }

    public static boolean depthOverride;


    // ------------------------------------------------------------------ 3D

    public static Graphics3D graphics3D = Graphics3D.getInstance();
    public static javax.microedition.m3g.Camera camera3D = new javax.microedition.m3g.Camera();
    public static MeshPart[] meshes;
    public static Appearance[] appearances = new Appearance[64];
    /** Bone data of every skinned mesh but 230, 16 ints per bone; altBones for mesh 230. */
    public static int[] defaultBones;
    public static int[] altBones;
    /** The dog state words, one per state. */
    public static int[] frameTableData;
    public static short[] keyPositionsTable;
    public static int[] frameOffsetsTable;
    /** The bone matrices packed as 8.8 shorts, 12 per bone. */
    public static short[] boneBuffer = new short[12 * 64];
    /** Scratch for the ray-space vertices of a pick. */
    public static short[] rayVertices;
    public static long renderStartTime;
    public static long renderEndTime;
    /** Size and zone codes of the /res/z petting map. */
    public static int terrainWidth;
    public static int terrainHeight;
    public static final int[] terrainCodes = new int[16];



    // ------------------------------------------------------------------ packed resources

    /**
     * Entry index of a packed file: int count, then count + 1 int offsets (big-endian, relative to
     * the end of that table); entry i is the bytes from offset i to offset i + 1. Null when missing.
     */
    public static byte[] loadResource(String file, int index)
    {
        byte[] all = loadResource(file);
        if (all == null) {
            return null;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(all));
            // The data starts after the count and count + 1 offsets, (count + 2) * 4 bytes: byte
            // 20 for count 3.
            int count = dis.readInt();
            // A bad index returns null, as a missing file does.
            if (index < 0 || index >= count) {
                return null;
            }
            // Skips to offset index; that offset and the next bound the entry.
            dis.skip(index << 2);
            int start = dis.readInt();
            int end = dis.readInt();
            byte[] entry = new byte[end - start];
            System.arraycopy(all, ((count + 2) << 2) + start, entry, 0, entry.length);
            return entry;
        } catch (Exception ex) {
            // A bad offset (negative size or past the end) also gives null.
            return null;
        }
    }

    /** An entry of a packed file as big-endian shorts; throws when missing. */
    public static short[] readShortArray(String file, int index) throws IOException
    {
        byte[] data = loadResource(file, index);
        if (data == null) {
            throw new IOException(file);
        }
        // An odd last byte is ignored.
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; ++i) {
            // The high byte keeps its sign and the low byte is masked, giving a signed big-endian
            // short.
            values[i] = (short)((data[i << 1] << 8) | (data[(i << 1) + 1] & 0xFF));
        }
        return values;
    }

    /** The file prefix of a scene, e.g. "/res/s3_" for scene 3. */
    public static String getScenePath(int sceneType)
    {
        return "/res/s" + sceneType + "_";
    }

    /** The entry of the /res/e pack that holds a scene's objects: the last run of digits in the name. */
    public static int getResourceIndex(String path)
    {
        int end = path.length();
        // Trailing non-digits are skipped first, so "/res/s3_e" gives 3. A name with no digits
        // gives -1.
        while (end > 0 && (path.charAt(end - 1) < '0' || path.charAt(end - 1) > '9')) {
            --end;
        }
        int start = end;
        while (start > 0 && path.charAt(start - 1) >= '0' && path.charAt(start - 1) <= '9') {
            --start;
        }
        return start == end ? -1 : Integer.parseInt(path.substring(start, end));
    }

    /** Results of loadGrid: columns, rows, and walkable boxes (4 bytes each). */
    public static int gridCols;
    public static int gridRows;
    public static byte[] gridBounds;

    /**
     * The walk grid file: u8 cols, u8 rows, cols * rows cell bytes (row-major), u8 box count, 4
     * bytes per box. Returns the cells and sets gridCols, gridRows and gridBounds; null when
     * missing or short.
     */
    public static byte[] loadGrid(String file)
    {
        // Cleared first so that a failed load leaves no boxes from the previous scene.
        gridBounds = null;
        byte[] data = loadResource(file);
        if (data == null || data.length < 3) {
            return null;
        }
        int cols = data[0] & 0xFF;
        int rows = data[1] & 0xFF;
        int cells = cols * rows;
        // Both the cells and the box table must fit. The box count sits right after the cells: for
        // 10 by 8, the cells are bytes 2..81, the count is byte 82 and the boxes start at 83.
        if (data.length < cells + 3 || data.length < cells + 3 + ((data[cells + 2] & 0xFF) << 2)) {
            return null;
        }
        byte[] cellData = new byte[cells];
        System.arraycopy(data, 2, cellData, 0, cells);
        byte[] bounds = new byte[(data[cells + 2] & 0xFF) << 2];
        System.arraycopy(data, cells + 3, bounds, 0, bounds.length);
        gridCols = cols;
        gridRows = rows;
        gridBounds = bounds;
        return cellData;
    }

    /** u8 route count, then per route u8 length and that many bytes. Null when missing or short. */
    public static byte[][] loadRouteData(String file)
    {
        byte[] data = loadResource(file);
        if (data == null || data.length < 1) {
            return null;
        }
        try {
            byte[][] routes = new byte[data[0] & 0xFF][];
            int pos = 1;
            for (int i = 0; i < routes.length; ++i) {
                routes[i] = new byte[data[pos++] & 0xFF];
                System.arraycopy(data, pos, routes[i], 0, routes[i].length);
                pos += routes[i].length;
            }
            return routes;
        } catch (Exception ex) {
            // A length running past the end throws, and the whole file counts as missing.
            return null;
        }
    }

    /**
     * Callers: loadLevel, once before the scene objects and the dog run reloadAnim. Loads what
     * every scene shares, once: materialFlags, the dog's skeleton (defaultBones, altBones) and
     * state tables (frameTableData, keyPositionsTable, frameOffsetsTable), the petting zones
     * (terrainWidth, terrainHeight, terrainCodes), the meshes (meshes, rayVertices, the scene
     * appearances) and the rope's appearance (appearances[54]).
     */
    public static void loadSceneData()
    {
        // meshes marks the shared data as loaded, so it is read once per run, not once per scene.
        if (meshes != null) {
            return;
        }
        byte[] k = loadResource("/res/k");
        int count = readInt(k, 0);
        materialFlags = new byte[count];
        for (int i = 0; i < count; ++i) {
            // Same layout as loadResource(file, index): an entry's first byte is its material
            // flags, and an empty entry keeps 0.
            int start = readInt(k, 4 + (i << 2));
            if (readInt(k, 8 + (i << 2)) > start) {
                materialFlags[i] = k[((count + 2) << 2) + start];
            }
        }
        // one placeholder skeleton serves the three forms; mesh 230's own would load into altBones
        defaultBones = loadBoneData("/res/dog.bmh");
        altBones = defaultBones;
        frameTableData = toInts(loadResource("/res/a", 0));
        try {
            // A missing entry leaves keyPositionsTable null.
            keyPositionsTable = readShortArray("/res/a", 1);
        } catch (IOException ex) {
        }
        frameOffsetsTable = toInts(loadResource("/res/a", 2));
        loadTerrain();
        // Meshes load after the tables, since readMesh puts keyPositionsTable and
        // frameOffsetsTable into the skinned meshes.
        loadMeshes();
        // the rope's (Rope.reloadAnim)
        loadAppearance(54);
    }

    /** Callers: loadSceneData, loadBoneData. Big-endian ints of data; null for null. */
    public static int[] toInts(byte[] data)
    {
        if (data == null) {
            return null;
        }
        // A length that is not a multiple of 4 drops its tail bytes.
        int[] values = new int[data.length >> 2];
        for (int i = 0; i < values.length; ++i) {
            values[i] = readInt(data, i << 2);
        }
        return values;
    }

    /** Callers: SkinnedMesh.loadSequence, loadSceneData. A .bmh skeleton: 16 big-endian ints a bone. */
    public static int[] loadBoneData(String bmh)
    {
        return toInts(loadResource(bmh));
    }

    /**
     * Callers: loadSceneData. /res/z: terrainWidth x terrainHeight zone codes (row-major, as
     * DogActor indexes them from the start of the file), then a trailer of 16 zone colours (3
     * bytes each, big-endian) and u8 width, u8 height; fills terrainCodes in place.
     */
    public static void loadTerrain()
    {
        byte[] data = loadResource("/res/z");
        int end = data.length;
        terrainWidth = data[end - 2] & 0xFF;
        terrainHeight = data[end - 1] & 0xFF;
        // The trailer is 50 bytes: 16 colours of 3 bytes (48), then width and height.
        for (int i = 0, p = end - 50; i < 16; ++i, p += 3) {
            terrainCodes[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF);
        }
    }

    /**
     * Callers: loadSceneData. /res/m: entry i is meshes[i], an empty entry is none (layout in
     * readMesh). The file is read once and its entries walked in place.
     */
    public static void loadMeshes()
    {
        byte[] data = loadResource("/res/m");
        int count = readInt(data, 0);
        int base = (count + 2) << 2;
        meshes = new MeshPart[count];
        // A truncated entry ends the loop, and the later meshes stay null. Each entry is read
        // through a stream over the shared array, without a copy.
        try {
            for (int i = 0; i < count; ++i) {
                int start = readInt(data, 4 + (i << 2));
                int end = readInt(data, 8 + (i << 2));
                if (end > start) {
                    meshes[i] = readMesh(new DataInputStream(new ByteArrayInputStream(data, base + start, end - start)));
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Callers: loadMeshes. One /res/m entry, big-endian: u8 kind (0 MeshPart, 1 SkinnedMesh), s8
     * material (appearance slot, -1 none), s16 radius (8.8), u16 vertex count n, n x s16 x y z
     * (8.8), n x s16 u v (8.8), for a SkinnedMesh n x u8 bone (weight 1.0), u8 strip count and
     * u8 per strip length: triangle strips over consecutive vertices from vertex 0.
     */
    private static MeshPart readMesh(DataInputStream in) throws IOException
    {
        boolean skinned = in.readByte() == 1;
        MeshPart mesh = skinned ? new SkinnedMesh() : new MeshPart();
        mesh.materialIndex = in.readByte();
        // The 8.8 radius becomes 16.16.
        mesh.radius = in.readShort() << 8;
        int n = in.readUnsignedShort();
        mesh.vertexCount = n;
        short[] xyz = new short[n * 3];
        for (int i = 0; i < xyz.length; ++i) {
            xyz[i] = in.readShort();
        }
        mesh.uvs = new short[n * 2];
        for (int i = 0; i < mesh.uvs.length; ++i) {
            mesh.uvs[i] = in.readShort();
        }
        mesh.positions = xyz;
        // n vertices of 3 components, 2 bytes each.
        VertexArray positions = new VertexArray(n, 3, 2);
        positions.set(0, n, xyz);
        VertexArray texCoords = new VertexArray(n, 2, 2);
        texCoords.set(0, n, mesh.uvs);
        mesh.vertices = new VertexBuffer();
        // A scale of 1/256 turns the 8.8 shorts into scene units.
        mesh.vertices.setPositions(positions, 1.0F / 256.0F, null);
        mesh.vertices.setTexCoords(0, texCoords, 1.0F / 256.0F, null);
        if (skinned) {
            // one bone a vertex; the skinned positions start at the bind pose, so a pick before
            // the first render already finds the dog
            SkinnedMesh skin = (SkinnedMesh)mesh;
            // Two slots per vertex, of which only the first is filled, with weight 0x1000. The
            // second stays bone 0 with weight 0.
            skin.boneIndices = new byte[n * 2];
            skin.weights = new short[n * 2];
            for (int i = 0; i < n; ++i) {
                skin.boneIndices[i << 1] = in.readByte();
                skin.weights[i << 1] = 0x1000;
            }
            skin.vertices = new short[xyz.length];
            // A separate copy of the bind pose; changing it leaves mesh.positions as loaded.
            System.arraycopy(xyz, 0, skin.vertices, 0, xyz.length);
            skin.vertexArray = positions;
            skin.keyPositions = keyPositionsTable;
            skin.frameOffsets = frameOffsetsTable;
            skin.frameCount = frameOffsetsTable.length - 1;
            // One scratch buffer for all skinned meshes, grown to the largest.
            if (rayVertices == null || rayVertices.length < xyz.length) {
                rayVertices = new short[xyz.length];
            }
        }
        int[] strips = new int[in.readUnsignedByte()];
        int faces = 0;
        for (int i = 0; i < strips.length; ++i) {
            strips[i] = in.readUnsignedByte();
            // A strip of k vertices holds k - 2 triangles.
            faces += strips[i] - 2;
        }
        mesh.indices = new TriangleStripArray(0, strips);
        // the same triangles as a list, for the ray picks
        mesh.faceIndices = new short[faces * 3];
        // Each strip starts where the previous one ended. Alternate triangles keep the strip's
        // flipped winding; hitTriangle accepts either.
        for (int s = 0, v = 0, f = 0; s < strips.length; v += strips[s++]) {
            for (int t = v; t + 2 < v + strips[s]; ++t) {
                mesh.faceIndices[f++] = (short)t;
                mesh.faceIndices[f++] = (short)(t + 1);
                mesh.faceIndices[f++] = (short)(t + 2);
            }
        }
        if (mesh.materialIndex >= 0) {
            mesh.appearance = loadAppearance(mesh.materialIndex);
        }
        return mesh;
    }

    /**
     * Callers: readMesh, loadSceneData. Appearance slot k, built once from material k of /res/k
     * (u8 flags, u8 texture entry of /res/n) and set up with material index k; null when the
     * material entry is empty.
     */
    public static Appearance loadAppearance(int slot)
    {
        // Built once per slot. An empty material leaves the slot null, so it is tried again on the
        // next call.
        if (appearances[slot] == null) {
            byte[] material = loadResource("/res/k", slot);
            if (material != null && material.length > 1) {
                appearances[slot] = createAppearance(loadResource("/res/n", material[1]), material, false);
                MeshPart.setupAppearance(appearances[slot], slot);
            }
        }
        return appearances[slot];
    }

    /**
     * Callers: DogActor.useAppearance, loadAppearance. An Appearance with texture 0 from a /res/n
     * entry (u8 width, u8 height, then RGB or RGBA texels, told apart by the size; a white texel
     * when missing, as MeshPart.setupAppearance needs a texture) and alpha blending when the
     * /res/k material's flag 2 or blend is set.
     */
    public static Appearance createAppearance(byte[] texture, byte[] material, boolean blend)
    {
        Image2D image;
        if (texture == null || texture.length < 2) {
            image = new Image2D(Image2D.RGB, 1, 1, new byte[] {-1, -1, -1});
        } else {
            int w = texture[0] & 0xFF;
            int h = texture[1] & 0xFF;
            byte[] texels = new byte[texture.length - 2];
            System.arraycopy(texture, 2, texels, 0, texels.length);
            // RGBA only when the data is exactly 4 bytes per texel; anything else is passed as
            // RGB. Texture2D requires both sides to be powers of two.
            image = new Image2D(texels.length == w * h * 4 ? Image2D.RGBA : Image2D.RGB, w, h, texels);
        }
        Appearance app = new Appearance();
        app.setTexture(0, new Texture2D(image));
        // && binds tighter than ||, so blend alone or material flag 2 turns blending on.
        if (blend || material != null && material.length > 0 && (material[0] & 2) != 0) {
            CompositingMode mode = new CompositingMode();
            mode.setBlending(CompositingMode.ALPHA);
            app.setCompositingMode(mode);
        }
        return app;
    }

    /** Callers: MeshPart.setupAppearance. Material flag 1 asks for perspective correction; -1 is none. */
    public static boolean usePerspective(int materialIndex)
    {
        return materialIndex >= 0 && materialFlags != null && materialIndex < materialFlags.length
                && (materialFlags[materialIndex] & 1) != 0;
    }

    /**
     * Callers: Hero.reloadAnim, DogActor.reloadAnim. Every type with a mesh casts the ground
     * shadow, mesh 2; -1 for none.
     */
    public static int getShadowMeshIndex(int type)
    {
        return meshes != null && type >= 0 && type < meshes.length && meshes[type] != null ? 2 : -1;
    }
}
