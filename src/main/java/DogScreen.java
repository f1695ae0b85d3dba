/*
 * Runs the front-end screens of a virtual-pet game and owns the pet's saved state. Its update() is
 * a state machine that advances one step per call. Set-up states fall through into the state that
 * draws and reads input, setState records previousState, and the menus share selection,
 * handleMenuInput and drawPanel. The class also keeps eleven stats, clamped to 0-10000 when
 * changed, with bands -3 to 2. tickDecay changes them during play and decayStats after loadSave,
 * and saveGame writes them into one 211-byte record. The instance methods draw and drive the
 * in-game HUD: paint redraws what dirtyFlags marks, while updateBars, handleTouch and
 * handlePressed move the selected item and act on it.
 */
import java.io.IOException;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most screen values are static and shared with the static methods. The instance fields hold the
 * layout worked out by the constructor and the HUD bar state reached through Game.dogScreen.
 */
public final class DogScreen {

    /**
     * Two copies of this player flank the message of a type 12 dialog. They are drawn only when a
     * sequence is set, and they advance by 100 on each drawn frame.
     */
    public static AnimPlayer sprites = new AnimPlayer();
    /**
     * update() does nothing while this is false; show() sets it and hide() clears it.
     */
    public static boolean running;
    public static Image backgroundImage;

    /* ===== FSM state tracking ===== */
    public static int previousState;
    /**
     * Current screen of update(). hide() parks it at -1, which the default case ignores. Assigning
     * to it directly, as the pause menu and cheat editor do, leaves previousState untouched.
     */
    public static int state;

    /* ===== Timers & indices ===== */
    public static int timer;
    public Game game;
    /**
     * Highlighted row of whichever menu is active. handleMenuInput wraps it, and drawPanel places
     * its highlight bar from it, so the menu set-up states reset it.
     */
    public static int selection;
    /**
     * Pause-menu entry, 1 or 5, that opened the yes/no screen. It is read when the second row of
     * that screen is confirmed.
     */
    public static int confirmEntry;
    /**
     * Kept in 0-3 by the options and pause menus, and text 16 + soundLevel names it on screen.
     * State 8 derives it as Game.volume / 33, so a volume of 66 gives 2.
     */
    public static int soundLevel;
    /**
     * Stored as byte 105 of the save record.
     */
    public static boolean vibrationOn;

    /* ===== Working text buffer (reused across multiple states) ===== */
    public static byte[] currentText;

    /* ===== Static UI strings ===== */
    public static final byte[] cursorText = {62};
    /**
     * Drawn at the top-left corner of the main menu while Game.cheatEnabled is set. It is
     * zero-terminated like the other byte texts here.
     */
    public static final byte[] cheatLabel = {
        0x43, 0x68, 0x65, 0x61, 0x74, 0x20, 0x45, 0x6E, 0x61, 0x62, 0x6C, 0x65, 0x64, 0
    };
    /**
     * Row spacing, set at the top of update() to 1.5 font heights; some states override it for
     * their own layout that frame.
     */
    public static int lineHeight;
    /**
     * Incremented on every update() call made while the screen is running.
     */
    public static int frameCounter;

    /* ===== Frame-to-frame state ===== */
    public static boolean needsRedraw;
    /**
     * Step reached in the hidden main-menu key sequence, 0 to 4. A key of the sequence pressed out
     * of order sets it back to 0.
     */
    public static int keyPhase;
    /**
     * Set at the end of that key sequence. It lets state 32 run and adds four rows to the pause
     * menu.
     */
    public static boolean cheatUnlocked;
    /**
     * When set, saveGame may write a random flag into byte 209 instead of -1.
     */
    public static boolean testMode;

    /* ===== Paged help (state 21) ===== */
    public static int popupWidth;
    /**
     * Size of the help text area in state 22: 15/16 of the screen width and 15/16 of bodyHeight.
     */
    public static int popupHeight;
    /**
     * Number of pages made by the last buildPages call; there is at least one, because the final
     * page is always closed.
     */
    public static int pageCount;
    /**
     * Page shown by drawPages. The credits in states 23-24 reuse it as the y of their first line.
     */
    public static int pageIndex;

    /**
     * Top of the main-menu panel, placed so that the panel ends screenHeight / 8 above the screen
     * bottom.
     */
    public int menuY;
    /**
     * Holds the constructor's menuY; smaller boxes are centred on the main panel's area from it.
     */
    public int menuTopY;
    /**
     * Screen width minus 10; panels are drawn from x 5, which leaves 5 px on each side.
     */
    public int panelWidth;
    /**
     * Six rows of 1.5 font heights. The main menu shrinks it to five rows when there are no links,
     * and it stays that way.
     */
    public int panelHeight;
    public int buttonWidth;
    public int buttonLeft;
    /**
     * Half a font height. It is the first-row inset of the main menu and the highlight offset
     * passed to drawPanel there.
     */
    public int textOffset;
    /**
     * One eleventh of the screen height; the help and credits screens paint bands of this height
     * at the top and bottom.
     */
    public int headerHeight;
    /**
     * Height left between those two bands.
     */
    public int bodyHeight;
    public static boolean feedWasOpen;
    /**
     * True until drawSplash has made its first draw with the large buffers. A level restart from
     * the pause menu sets it again.
     */
    public static boolean firstDraw = true;

    /**
     * Slots 0-8 hold each page's last text index, and slots 9-17 hold the top offset that centres
     * that page vertically.
     */
    public int[] pageOffsets = new int[18];
    /**
     * Credits scroll speed in pixels per frame, kept in 1-4.
     */
    public int pageScroll = 1;

    /* ===== Message dialog (state 28) ===== */
    // 10..0 while a dialog slides in, -1 when shown or when none is open; Pointer hides the
    // hand while it is >= 0.
    public static int dialogTimer = -1;
    /**
     * Values 10-13 choose the dialog layout and the keys it accepts; -1 once a type 11 answer or
     * the end of the timer clears it.
     */
    public static int dialogType;
    /**
     * Row of the type 11 yes/no choice, 0 or 1.
     */
    public static int dialogCursor;
    /**
     * Text id in group 2 of the dialog title.
     */
    public static int dialogTitle;
    /**
     * Taken from dialogTable when the dialog kind is 0-2. Type 10 dialogs show it with a unit for
     * subs 0, 2 and 4.
     */
    public static int dialogValue;
    /**
     * First text id of the type 10 list; dialogCount lines follow from it.
     */
    public static int dialogBase;
    public static int dialogPhase;
    public static int dialogKind;
    public static int dialogSub;
    public static int dialogCount;
    /**
     * 27 entries read as dialogTable[sub * 3 + kind] for kinds 0-2, so subs run 0-8. For example,
     * sub 2 with kind 1 reads entry 7.
     */
    public static final int[] dialogTable = {10000, 15000, 18000, 50, 75, 100, 7000, 9000, 10000, 2, 1, 0, 1000, 1500,
            2000, 5, 8, 10, 1000, 1500, 2000, 10, 15, 20, 150, 300, 500};
    /**
     * Shown as a number in type 13 dialogs; the close paths of types 11 and 13 reset it to -1.
     */
    public static int pendingCode = -1;
    /**
     * -1 until the dialog gives an answer. Type 11 sets dialogSecondary or 4, type 12 sets 4, and
     * type 13 sets 7 when dialogSecondary is 6.
     */
    public static int dialogResult;
    /**
     * Result returned by the first choice of a type 11 dialog; the value 6 also adds an extra line
     * to type 13.
     */
    public static int dialogSecondary;
    /**
     * Once set, updateDialogs sets its clip and returns without drawing.
     */
    public static boolean dialogClosing;
    public static int dialogValue2;

    /* ===== Persistent save fields ===== */
    public static int[] dogStats = new int[11];
    /**
     * Milliseconds until each stat's next effect. tickDecay takes 10000 off each timer per tick,
     * and applyEffect adds the stat's period back.
     */
    public static int[] statTimers = new int[11];
    /**
     * Band of each stat, -3 to 2, refreshed by updateStatLevel after the stat changes.
     */
    public static byte[] statLevels = new byte[11];
    /**
     * Milliseconds left until the next 10000 ms tick of tickDecay.
     */
    public static int decayTimer;
    public static int savedMode;
    public static int savedCoins;
    public static int savedVisits;
    public static int savedPlays;
    public static int savedFlag;
    public static int settingA;
    public static int settingB;
    public static int settingC;
    /**
     * Zero-terminated name. Its first five bytes are saved at offsets 203-207.
     */
    public static byte[] petName = {0x70, 0x75, 0x70, 0x70, 0x79, 0};
    /**
     * Name length found after a load. saveGame copies only this many name bytes and writes zero
     * for the rest.
     */
    public static int slotCount = 5;
    /**
     * One bit per achievement id 0-11.
     */
    public static int unlockBits;
    public static int gameStage;
    public static int savedLevel;
    public static byte[] savedTextA = new byte[40];
    public static byte[] savedTextB = new byte[40];

    /* ===== Frame timing ===== */
    public static long elapsed;
    /**
     * Time of the previous tickDecay call; elapsed above holds the gap since then, capped at 100
     * ms.
     */
    public static long lastTick;
    /**
     * Save layout: stats at 0, timers at 44, decayTimer at 88, the save time at 92, unlockBits at
     * 100. Bytes 104-107 hold volume, vibration, adsBlocked and language. Two 40-byte texts sit at
     * 108 and 148, single bytes at 188-190, three ints at 191-202, the name at 203, packed
     * settings at 208, a test flag at 209 and the marker at 210.
     */
    public static byte[] saveBuffer = new byte[211];
    /**
     * While set, the HUD draws the feed bar and updateBars ignores the play row.
     */
    public boolean feedOpen;
    /**
     * While set, paint draws the play row and updateBars handles its keys.
     */
    public boolean playOpen;
    /**
     * Slots shown in the play row; setVisibleCount and addVisible keep it at 6 or below.
     */
    public int visibleItems;
    /**
     * Base glyph of items 0-6 in the icon set. drawMenuItem draws the next glyph for the selected
     * item.
     */
    public int[] itemIcons = new int[7];

    /* ===== Animation players for HUD row ===== */
    public AnimPlayer arrowSprite = new AnimPlayer();
    /**
     * Drawn just after the stat 0 meter, clipped to the part of the bar right of its fill.
     */
    public AnimPlayer statusSprite = new AnimPlayer();

    /* ===== Pet bar row-state ===== */
    public int selectedItem;
    /**
     * Cleared on the first play-row selection; handleTouch calls Game.check(1) only while it is
     * still set.
     */
    public boolean firstSelection;
    /**
     * Starts at -1, so the first paint draws every HUD part.
     */
    public int dirtyFlags = -1;

    /**
     * Feed-bar and play-row geometry from initLayout; drawFeedBar recomputes iconX and iconY on
     * each draw.
     */
    public int iconX;
    public int iconY;
    public int iconWidth;
    public int iconHeight;
    public int iconPad;
    public int slotX;
    public int slotStep;
    public int slotOffset;

    /**
     * Shared result of getHitBox as left, right, top and bottom; each call overwrites it.
     */
    public static int[] hitBox = new int[4];
    /**
     * Set when the main menu runs without the ad service or when state 17 runs, and saved at byte
     * 106. While it is set, the new-badge is not drawn and the link row stays centred.
     */
    public static boolean adsBlocked;
    /**
     * Count of usable link properties from loadUrls; 0 removes the link row from the main menu.
     */
    public static int availableLinks;
    public static Image newBadge;
    public static String[] appUrls;
    public static String linkLabel;
    /**
     * When no language has been chosen, true selects language 1 and skips the language screen.
     */
    public static boolean skipIntro = false;
    /**
     * Changes the property key read for link entry 9.
     */
    public static boolean rfBuild = false;
    /**
     * Base metrics for a 240x320 layout, fixed by the static initialiser.
     */
    public static int baseWidth;
    public static int baseHeight;
    public static int halfBaseHeight;
    public static int fontHeight;
    public static int margin;
    public static int lineSpacing;
    public static int borderWidth;
    public static int titleY;
    public static int menuPad;
    public static int footerY;

    static {
        new StringBuffer(20);
        String[] codes = {"MB3D", "BRBO", "ASR3", "MD3D", "DEHO", "LOST", "MMN", "BBRK", "MP3D"};
        // halfBaseHeight is derived as 320 >> 1 = 160.
        baseWidth = 240;
        baseHeight = 320;
        halfBaseHeight = baseHeight >> 1;
        fontHeight = 12;
        margin = 4;
        lineSpacing = 14;
        borderWidth = 2;
        titleY = 86;
        menuPad = 15;
        footerY = 87;
    }

    /**
     * Picks the start state and lays out the main menu from the font height and screen size. With
     * fh 12 on a 240x320 screen, rows are 18 px and panelHeight is 108. menuY is 320 - 108 - 40 =
     * 172, buttonWidth is 200 with buttonLeft 20, headerHeight is 29 and bodyHeight is 262.
     */
    public DogScreen() {
        selectedItem = -1;
        firstSelection = true;
        feedOpen = false;
        playOpen = false;
        // The play row starts with one item; setVisibleCount and addVisible change the count
        // later.
        visibleItems = 1;
        // Every base glyph is a multiple of three, which leaves the following glyph free for the
        // selected look.
        this.itemIcons[0] = 0;
        this.itemIcons[1] = 3;
        this.itemIcons[2] = 9;
        this.itemIcons[3] = 12;
        this.itemIcons[4] = 15;
        this.itemIcons[5] = 6;
        this.itemIcons[6] = 18;
        // State 3 skips the language choice. A language below 0 means none has been chosen yet:
        // that either forces language 1 or opens the language screen through state 1.
        state = 3;
        if (Game.language < 0) {
            if (skipIntro) {
                Game.language = 1;
                Game.applyLanguage();
            } else {
                state = 1;
            }
        }
        // This local shadows the static fontHeight field.
        int fontHeight = Game.font.getBaseHeight();
        this.panelWidth = Game.screenWidth - 10;
        this.panelHeight = fontHeight * 3 / 2 * 6;
        this.menuY = Game.screenHeight - this.panelHeight - (Game.screenHeight >> 3);
        this.menuTopY = this.menuY;
        this.buttonWidth = Game.screenWidth * 5 / 6;
        this.buttonLeft = Game.screenWidth / 2 - this.buttonWidth / 2;
        this.textOffset = fontHeight / 2;
        this.headerHeight = Game.screenHeight / 11;
        this.bodyHeight = Game.screenHeight - 2 * this.headerHeight;
    }

    /**
     * Takes the screen over. The feed bar is closed while the screen is shown, and feedWasOpen
     * remembers whether hide() should reopen it.
     */
    public static void show() {
        // -1 marks every HUD part for the next paint.
        Game.dogScreen.dirtyFlags = -1;
        running = true;
        if (Game.gameState == 2) {
            // In game state 2 the menu screen is opened alongside; hide() closes it again.
            Game.menuScreen.open();
        }
        feedWasOpen = Game.dogScreen.feedOpen;
        if (feedWasOpen) {
            Game.dogScreen.closeFeed();
        }
    }

    /**
     * Undoes show(). It clears running, closes the menu screen in game state 2, reopens the feed
     * bar if show() closed it, and parks the state at -1.
     */
    public static void hide() {
        running = false;
        if (Game.gameState == 2) {
            Game.menuScreen.close();
        }
        if (feedWasOpen) {
            Game.dogScreen.openFeed();
            // A reopened bar needs a full HUD repaint.
            Game.dogScreen.dirtyFlags = -1;
        }
        DogScreen.setState(-1);
    }

    /**
     * Runs one step of the screen state machine while running is set. Set-up states 1, 3, 5, 7, 9,
     * 11, 13/15, 19, 21 and 23 have no break. They fall into the state that draws and reads input,
     * so a screen's first frame is drawn in the same call that sets it up.
     */
    public final void update() {
        if (running) {
            ++frameCounter;
            int fh = Game.font.getBaseHeight();
            // For example, fh 12 gives 18-px rows.
            lineHeight = fh * 3 / 2;
            switch (state) {
                case 0: {
                    // State 0 is the quit path: the save is written before the app exits.
                    DogScreen.saveGame();
                    Game.exitApp();
                    return;
                }
                case 1: {
                    Game.flushInput();
                    Game.language = 0;
                    DogScreen.setState(2);
                }
                case 2: {
                    // language selection
                    Game.gfx.setColor(0x505068);
                    Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.gfx.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    DogScreen.drawBackdrops(true, false);
                    // Centres the title and seven language rows as a block. With lineHeight 18 on
                    // a 320-high screen the title sits at (320 - 144) >> 1 = 88.
                    int textY = Game.screenHeight - 8 * lineHeight >> 1;
                    currentText = Game.getText(4, 53);
                    Game.drawText(Game.gfx, currentText, Game.screenWidth / 2, textY, 17, 0);
                    for (int i = 0; i < 7; ++i) {
                        textY += lineHeight;
                        // The cursor marks the row of the current Game.language.
                        if (i == Game.language) {
                            Game.drawText(Game.gfx, cursorText, Game.screenWidth / 3 - 5, textY, 24, 0);
                        }
                        currentText = Game.getText(4, 54 + i);
                        // A language without text is skipped but keeps its row.
                        if (currentText == null) continue;
                        Game.drawText(Game.gfx, currentText, Game.screenWidth / 3, textY, 20, 0);
                    }
                    // The language follows the highlighted row at once, so the screen redraws in
                    // that language before confirm. Confirm moves on to state 3.
                    int result = DogScreen.handleMenuInput(7);
                    if (Game.language != selection) {
                        Game.language = selection;
                        Game.applyLanguage();
                    }
                    if (result > 0) {
                        DogScreen.setState(3);
                        return;
                    }
                    return;
                }
                case 3: {
                    DogScreen.backgroundImage = null;
                    // The text (4,1) stays up for three seconds.
                    timer = (int) System.currentTimeMillis() + 3000;
                    DogScreen.setState(4);
                }
                case 4: {
                    Game.gfx.setColor(0x505068);
                    Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.gfx.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    currentText = Game.getText(4, 1);
                    Game.drawText(Game.gfx, currentText, Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 9 / 10, 3, 0);
                    if (timer < (int) System.currentTimeMillis()) {
                        DogScreen.setState(5);
                        return;
                    }
                    return;
                }
                case 5: {
                    Game.flushInput();
                    DogScreen.setState(6);
                    // The three lines of texts 2-4 also stay up for three seconds.
                    timer = (int) System.currentTimeMillis() + 3000;
                    DogScreen.setState(6);
                }
                case 6: {
                    Game.gfx.setColor(0x505068);
                    Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.gfx.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    lineHeight = (Game.font.getBaseHeight() & 0xFF) + 12;
                    Game.gfx.setColor(0x505068);
                    Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.gfx.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    // Line spacing here is fh + 4fh/3, for example 12 + 16 = 28 px, and the three
                    // lines are centred as a block.
                    lineHeight = fh + (fh << 2) / 3;
                    for (int i = 0; i < 3; ++i) {
                        currentText = Game.getText(4, 2 + i);
                        Game.drawText(Game.gfx, currentText, Game.screenWidth / 2, (Game.screenHeight - lineHeight * 3) / 2 + i * lineHeight, 1, 0);
                    }
                    if (timer < (int) System.currentTimeMillis()) {
                        DogScreen.setState(7);
                        return;
                    }
                    return;
                }
                case 7: {
                    // The sound question starts on row 1 (text 29); confirming row 0 (text 28)
                    // turns sound on.
                    selection = 1;
                    Game.flushInput();
                    DogScreen.setState(8);
                }
                case 8: {
                    Game.gfx.setColor(0x505068);
                    Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.gfx.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    DogScreen.drawBackdrops(true, false);
                    currentText = Game.getText(4, 0);
                    Game.drawText(Game.gfx, currentText, Game.screenWidth / 2, Game.screenHeight / 4, 3, 0);
                    lineHeight = fh + fh / 2;
                    for (int i = 0; i < 2; ++i) {
                        if (i == selection) {
                            Game.drawText(Game.gfx, cursorText, Game.screenWidth / 2 - Game.screenWidth / 10, Game.screenHeight / 2 + i * lineHeight, 20, 0);
                        }
                        currentText = Game.getText(4, 28 + i);
                        Game.drawText(Game.gfx, currentText, Game.screenWidth / 2 - Game.screenWidth / 20, Game.screenHeight / 2 + i * lineHeight, 0, 0);
                    }
                    if (DogScreen.handleMenuInput(2) > 0) {
                        if (selection == 0) {
                            // Integer division maps volume to a level, so 66 gives 2, and the
                            // sample sound plays once sound is on.
                            soundLevel = Game.volume / 33;
                            Game.soundOn = true;
                            Game.playSound(20, 1);
                        } else {
                            soundLevel = 0;
                            Game.soundOn = false;
                        }
                        DogScreen.setState(9);
                        return;
                    }
                    return;
                }
                case 9: {
                    Game.flushInput();
                    DogScreen.setState(10);
                    // The prompt first appears 300 ms after the splash is shown.
                    timer = (int) System.currentTimeMillis() + 300;
                }
                case 10: {
                    Game.beginFrame();
                    DogScreen.drawSplash(Game.gfx);
                    if (timer < (int) System.currentTimeMillis()) {
                        currentText = Game.getText(4, 5);
                        int x = Game.screenWidth / 2;
                        int y = Game.screenHeight * 5 / 7;
                        // Four copies offset by one pixel in palette 5, under a centred copy in
                        // palette 1, give the text an outline.
                        Game.drawText(Game.gfx, currentText, x - 1, y, 3, 5);
                        Game.drawText(Game.gfx, currentText, x + 1, y, 3, 5);
                        Game.drawText(Game.gfx, currentText, x, y - 1, 3, 5);
                        Game.drawText(Game.gfx, currentText, x, y + 1, 3, 5);
                        Game.drawText(Game.gfx, currentText, x, y, 3, 1);
                        // Once 300 ms have passed beyond the deadline, the deadline moves 300 ms
                        // ahead. The prompt therefore shows for about 300 ms and hides for about
                        // 300 ms.
                        if ((int) System.currentTimeMillis() > timer + 300) {
                            timer = (int) System.currentTimeMillis() + 300;
                        }
                    }
                    if (Game.isAnyKeyPressed()) {
                        DogScreen.setState(11);
                        return;
                    }
                    return;
                }
                case 11: {
                    selection = 0;
                    Game.flushInput();
                    needsRedraw = true;
                    // Drops font image cache slot 5 when present and calls System.gc().
                    if (Game.font.imageCache != null && Game.font.imageCache.length > 5 && Game.font.imageCache[5] != null) {
                        Game.font.imageCache[5] = null;
                        System.gc();
                    }
                    // No sound when arriving straight from the splash (state 10).
                    // Tested before setState(12), which overwrites previousState.
                    if (previousState != 10) {
                        Game.playSound(20, 1);
                    }
                    DogScreen.setState(12);
                    // The link properties are read only on the first call, because appUrls is kept
                    // after that.
                    DogScreen.loadUrls();
                }
                case 12: {
                    // Two main-menu layouts follow, and AdService.isAvailable() chooses between
                    // them.
                    if (AdService.isAvailable()) {
                        System.out.println("\n******************* IGP.IsAvailable() *************************");
                        // Drawing is skipped on frames where needsRedraw is false; handleMenuInput
                        // sets it on every key it acts on.
                        if (needsRedraw) {
                            DogScreen.drawSplash(Game.gfx);
                            DogScreen.drawBackdrops(true, false);
                            if (availableLinks == 0) {
                                // Without links the panel shrinks to five rows.
                                panelHeight = fh * 3 / 2 * 5;
                            }
                            DogScreen.drawPanel(5, menuY, panelWidth, panelHeight, buttonLeft, textOffset);
                            lineHeight = Game.font.getBaseHeight() * 3 / 2;
                            // Row 0 is text 6, row 1 is the link row chosen by the ad menu mode,
                            // and rows 2-5 are texts 8-11. Without links row 1 is skipped, and the
                            // (i - 1) in the y term moves later rows up one.
                            for (int i = 0; i < 6; ++i) {
                                int palette = 3;
                                int offsetX = 0;
                                if (availableLinks == 0 && i == 1) continue;
                                if (i == 1) {
                                    palette = 2;
                                    if (!adsBlocked) {
                                        // With ads allowed the link label shifts 20 px left,
                                        // leaving room for the badge drawn at screenWidth - 40.
                                        offsetX = -20;
                                    }
                                }
                                if (i != 1) {
                                    currentText = Game.getText(4, 6 + i);
                                }
                                if (i == 1) {
                                    // Menu modes 2, 0 and 1 pick texts 7, 107 and 106 for the link
                                    // row; any other mode leaves the row empty.
                                    int menuMode = AdService.getMenuMode();
                                    if (i == 1 && menuMode == 2) {
                                        System.out.println("\n**************** MENU_MORE_GAMES_AND_FREE_CHAT *****************");
                                        currentText = Game.getText(4, 7);
                                        Game.drawText(Game.gfx, currentText, Game.screenWidth + offsetX >> 1, menuY + textOffset + (availableLinks == 0 && i > 0 ? i - 1 : i) * lineHeight + 1, 17, palette);
                                    }
                                    if (i == 1 && menuMode == 0) {
                                        System.out.println("\n**************** MENU_MORE_GAMES *****************");
                                        currentText = Game.getText(4, 107);
                                        Game.drawText(Game.gfx, currentText, Game.screenWidth + offsetX >> 1, menuY + textOffset + (availableLinks == 0 && i > 0 ? i - 1 : i) * lineHeight + 1, 17, palette);
                                    }
                                    if (i == 1 && menuMode == 1) {
                                        System.out.println("\n**************** MENU_FREE_CHAT *****************");
                                        currentText = Game.getText(4, 106);
                                        Game.drawText(Game.gfx, currentText, Game.screenWidth + offsetX >> 1, menuY + textOffset + (availableLinks == 0 && i > 0 ? i - 1 : i) * lineHeight + 1, 17, palette);
                                    }
                                }
                                if (i == 1) continue;
                                Game.drawText(Game.gfx, currentText, Game.screenWidth + offsetX >> 1, menuY + textOffset + (availableLinks == 0 && i > 0 ? i - 1 : i) * lineHeight + 1, 17, palette);
                            }
                            // The badge blinks: it is shown while Game.frameCount mod 7 is 0-3.
                            if (!adsBlocked && Game.frameCount % 7 < 4 && availableLinks != 0) {
                                // The badge image is loaded the first time it is needed; a failed
                                // load leaves it null.
                                if (newBadge == null) {
                                    try {
                                        newBadge = Image.createImage("/res/new");
                                    } catch (IOException e) {
                                    }
                                }
                                currentText = Game.getText(4, 7);
                                System.out.println(new StringBuffer().append("\n****************** Game.s_width : ").append(Game.screenWidth).toString());
                                int badgeX = Game.screenWidth + Game.font.measureText(currentText) - 16 >> 1;
                                System.out.println(new StringBuffer().append("\n****************** Game.m_font.GetStringWidth(s_tempString) - 16>>1 : ").append(badgeX).toString());
                                // Anchor 20 is Graphics.LEFT | TOP, so the badge's top-left corner
                                // sits 40 px from the right edge, level with the link row.
                                Game.gfx.drawImage(newBadge, Game.screenWidth - 40, menuY + textOffset + lineHeight - 3 + Game.font.getBaseHeight() / 2, 20);
                            }
                            if (Game.cheatEnabled) {
                                Game.drawText(Game.gfx, cheatLabel, 0, 0, 20, 3);
                            }
                        }
                        Game.beginFrame();
                        // There is one row fewer without links. entry maps the highlighted row
                        // back to the full layout's numbering, so row 2 becomes entry 3 and opens
                        // state 21.
                        int result = DogScreen.handleMenuInput(6 - (availableLinks == 0 ? 1 : 0));
                        int entry = selection;
                        if (availableLinks == 0 && selection > 0) {
                            ++entry;
                        }
                        if (result > 0) {
                            switch (entry) {
                                case 0: {
                                    // The first start loads the save unless cheats are on and sets
                                    // exit code 5. Every start hides the screen and calls
                                    // Game.unloadAll and System.gc.
                                    timer = (int) System.currentTimeMillis();
                                    if (Game.firstPlay) {
                                        if (!Game.cheatEnabled) {
                                            DogScreen.loadSave();
                                        }
                                        Game.firstPlay = false;
                                        Game.exitCode = 5;
                                    }
                                    DogScreen.hide();
                                    try {
                                        Game.unloadAll();
                                        System.gc();
                                        return;
                                    } catch (Exception e) {
                                        // A failure while unloading is ignored; the screen has
                                        // already been hidden.
                                        return;
                                    }
                                }
                                case 1: {
                                    System.out.println("\n*********** MAIN_MENU.k_entry_get_more *****************");
                                    // Entry 1 opens the link service through state 17.
                                    Game.subMenu = 0;
                                    DogScreen.setState(17);
                                    return;
                                }
                                case 2: {
                                    DogScreen.setState(19);
                                    return;
                                }
                                case 3: {
                                    DogScreen.setState(21);
                                    return;
                                }
                                case 4: {
                                    DogScreen.setState(23);
                                    break;
                                }
                                case 5: {
                                    DogScreen.setState(13);
                                    return;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        if (result == 0) {
                            // hidden key sequence that unlocks the cheat screen
                            switch (keyPhase) {
                                // The sequence needs masks 2048, 128, 8192, 32 and 32 on
                                // successive presses. In each phase, another mask of that set
                                // sends it back to 0, while keys outside the set leave it alone.
                                case 0: {
                                    if (Game.isKeyPressed(2048)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(128) && !Game.isKeyPressed(8192) && !Game.isKeyPressed(32)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 1: {
                                    if (Game.isKeyPressed(128)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(8192) && !Game.isKeyPressed(32)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 2: {
                                    if (Game.isKeyPressed(8192)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(128) && !Game.isKeyPressed(32)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 3: {
                                    if (Game.isKeyPressed(32)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(128) && !Game.isKeyPressed(8192)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 4: {
                                    // A final 32 enables cheats. keyPhase stays at 4, so each
                                    // later 32 calls Game.enableCheat again.
                                    if (Game.isKeyPressed(32)) {
                                        Game.enableCheat();
                                        cheatUnlocked = true;
                                        return;
                                    }
                                    if (Game.isKeyPressed(128)) {
                                        keyPhase = 0;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(8192)) break;
                                    keyPhase = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    }
                    // Layout without AdService: five rows, with text 7 skipped (rows after 0 use 6
                    // + i + 1). The entries therefore shift down by one from the first layout: 1
                    // options, 2 help, 3 credits and 4 quit.
                    if (!AdService.isAvailable()) {
                        System.out.println("\n******************* ! IGP.IsAvailable() *************************");
                        // Running this layout also sets adsBlocked, which the next save keeps.
                        adsBlocked = true;
                        if (needsRedraw) {
                            DogScreen.drawSplash(Game.gfx);
                            DogScreen.drawBackdrops(true, false);
                            // Five entries and no link row, so the panel is five rows high.
                            panelHeight = fh * 3 / 2 * 5;
                            DogScreen.drawPanel(5, menuY, panelWidth, panelHeight, buttonLeft, textOffset);
                            lineHeight = Game.font.getBaseHeight() * 3 / 2;
                            for (int i = 0; i < 5; ++i) {
                                if (i == 0) {
                                    currentText = Game.getText(4, 6 + i);
                                    Game.drawText(Game.gfx, currentText, Game.screenWidth >> 1, menuY + textOffset + i * lineHeight + 1, 17, 3);
                                    continue;
                                }
                                currentText = Game.getText(4, 6 + i + 1);
                                Game.drawText(Game.gfx, currentText, Game.screenWidth >> 1, menuY + textOffset + i * lineHeight + 1, 17, 3);
                            }
                            if (!adsBlocked && Game.frameCount % 7 < 4 && availableLinks != 0) {
                                if (newBadge == null) {
                                    try {
                                        newBadge = Image.createImage("/res/new");
                                    } catch (IOException e) {
                                    }
                                }
                                currentText = Game.getText(4, 7);
                                Game.gfx.drawImage(newBadge, Game.screenWidth + Game.font.measureText(currentText) - 16 >> 1, menuY + textOffset + lineHeight - 3 + Game.font.getBaseHeight() / 2, 20);
                            }
                            if (Game.cheatEnabled) {
                                Game.drawText(Game.gfx, cheatLabel, 0, 0, 20, 3);
                            }
                        }
                        Game.beginFrame();
                        int result = DogScreen.handleMenuInput(5);
                        int entry = selection;
                        if (result > 0) {
                            switch (entry) {
                                case 0: {
                                    timer = (int) System.currentTimeMillis();
                                    if (Game.firstPlay) {
                                        if (!Game.cheatEnabled) {
                                            DogScreen.loadSave();
                                        }
                                        Game.firstPlay = false;
                                        Game.exitCode = 5;
                                    }
                                    DogScreen.hide();
                                    try {
                                        Game.unloadAll();
                                        System.gc();
                                        return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                }
                                case 1: {
                                    DogScreen.setState(19);
                                    return;
                                }
                                case 2: {
                                    DogScreen.setState(21);
                                    return;
                                }
                                case 3: {
                                    DogScreen.setState(23);
                                    break;
                                }
                                case 4: {
                                    DogScreen.setState(13);
                                    return;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        if (result == 0) {
                            // hidden key sequence that unlocks the cheat screen
                            switch (keyPhase) {
                                case 0: {
                                    if (Game.isKeyPressed(2048)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(128) && !Game.isKeyPressed(8192) && !Game.isKeyPressed(32)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 1: {
                                    if (Game.isKeyPressed(128)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(8192) && !Game.isKeyPressed(32)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 2: {
                                    if (Game.isKeyPressed(8192)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(128) && !Game.isKeyPressed(32)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 3: {
                                    if (Game.isKeyPressed(32)) {
                                        ++keyPhase;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(128) && !Game.isKeyPressed(8192)) break;
                                    keyPhase = 0;
                                    return;
                                }
                                case 4: {
                                    if (Game.isKeyPressed(32)) {
                                        Game.enableCheat();
                                        cheatUnlocked = true;
                                        return;
                                    }
                                    if (Game.isKeyPressed(128)) {
                                        keyPhase = 0;
                                        return;
                                    }
                                    if (!Game.isKeyPressed(2048) && !Game.isKeyPressed(8192)) break;
                                    keyPhase = 0;
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    }
                }
                // State 13 asks before quitting and state 15 before a reset from the options; both
                // fall into one shared yes/no screen.
                case 13:
                case 15: {
                    selection = 0;
                    Game.flushInput();
                    DogScreen.setState(state == 13 ? 14 : 16);
                }
                case 14:
                case 16: {
                    Game.beginFrame();
                    DogScreen.drawSplash(Game.gfx);
                    // With fh 12, rows are 18 px and boxHeight is 4 * 18 + 14 = 86. With
                    // panelHeight 108 the box is centred at menuTopY + ((108 - 86) >> 1) =
                    // menuTopY + 11.
                    int rowHeight = fh * 3 / 2;
                    DogScreen.drawBackdrops(true, true);
                    int boxHeight = (rowHeight << 2) + 14;
                    int boxY = menuTopY + (panelHeight - boxHeight >> 1);
                    // A highlight offset of two rows puts the bar on the two answer rows below the
                    // title.
                    DogScreen.drawPanel(5, boxY, panelWidth, boxHeight, buttonLeft, 2 * rowHeight);
                    currentText = Game.getText(4, 27);
                    Game.drawText(Game.gfx, currentText, 5 + panelWidth / 2, boxY + 7, 17, 3);
                    for (int i = 0; i < 2; ++i) {
                        // Row 0 shows text 29 and row 1 shows text 28; only a confirm on row 1
                        // acts.
                        currentText = Game.getText(4, 28 + (1 - i));
                        Game.drawText(Game.gfx, currentText, 5 + panelWidth / 2, boxY + (i + 2) * rowHeight + 1, 17, 3);
                    }
                    int result;
                    // Back (-1), or a confirm on row 0, drops to the return path below. A confirm
                    // on row 1 acts, and a move just returns.
                    if ((result = DogScreen.handleMenuInput(2)) >= 0 && (result <= 0 || selection != 0)) {
                        if (result > 0 && selection == 1) {
                            if (state == 14) {
                                // On the quit screen the answer goes to state 0, which saves and
                                // exits; on the reset screen it resets the game and reopens the
                                // main menu.
                                DogScreen.setState(0);
                                return;
                            }
                            Game.resetGame();
                            DogScreen.setState(11);
                            return;
                        }
                        return;
                    }
                    if (state == 14) {
                        if (previousState == 18) {
                            DogScreen.setState(18);
                            return;
                        }
                        // Back on the Quit row: row 5 of the AdService layout (4 without links),
                        // row 4 of the other.
                        selection = AdService.isAvailable() ? 5 - (availableLinks == 0 ? 1 : 0) : 4;
                        DogScreen.setState(12);
                        return;
                    }
                    // Going back from the reset question puts the options cursor on its last row:
                    // 3, or 2 in lite builds, where the vibration row is skipped.
                    selection = 3 - (Game.lite ? 1 : 0);
                    DogScreen.setState(20);
                    return;
                }
                case 17: {
                    // The first entry calls DogScreen.saveGame once and marks adsBlocked. A failure to
                    // start the session is only logged, and the screen still switches to 18.
                    if (!adsBlocked) {
                        adsBlocked = true;
                        DogScreen.saveGame();
                    }
                    try {
                        System.out.println(new StringBuffer().append("\n****  Game.s_language : ").append(Game.language).toString());
                        AdService.startSession("", Game.language);
                    } catch (Exception e) {
                        System.out.println("\n***** Error Loading IGP ****");
                    }
                    DogScreen.setState(18);
                    return;
                }
                case 18: {
                    Game.resetInput();
                    // Maps key masks onto the codes AdService.handleKey takes, with 0 for none. A
                    // true result returns to the main-menu set-up in state 11.
                    int key = 0;
                    if (Game.isKeyPressed(1) || Game.isKeyPressed(64)) {
                        key = 21;
                    } else if (Game.isKeyPressed(2) || Game.isKeyPressed(4096)) {
                        key = 32;
                    } else if (Game.isKeyPressed(4) || Game.isKeyPressed(256)) {
                        key = 23;
                    } else if (Game.isKeyPressed(8) || Game.isKeyPressed(1024)) {
                        key = 24;
                    } else if (Game.isKeyPressed(131072)) {
                        key = 26;
                        Game.playSound(20, 1);
                    } else if (Game.isKeyPressed(1048576) || Game.isKeyPressed(512) || Game.isKeyPressed(65536) || Game.isKeyPressed(262144)) {
                        key = 25;
                    }
                    if (AdService.handleKey(key)) {
                        DogScreen.setState(11);
                        return;
                    }
                    AdService.draw(Game.gfx);
                    return;
                }
                case 19: {
                    selection = 0;
                    System.out.println("\n************** k_option_menu_init********************* ");
                    Game.flushInput();
                    DogScreen.setState(20);
                }
                case 20: {
                    Game.beginFrame();
                    DogScreen.drawSplash(Game.gfx);
                    // The left backdrop shows only while row 3 is highlighted.
                    DogScreen.drawBackdrops(selection == 3, true);
                    lineHeight = fh * 3 / 2;
                    // Lite builds drop the vibration row. With fh 12 and four rows, boxHeight is 4
                    // * 18 + 14 = 86.
                    int rowCount = 4 - (Game.lite ? 1 : 0);
                    int boxHeight = rowCount * lineHeight + 14;
                    int boxY = menuTopY + (panelHeight - boxHeight >> 1);
                    // The highlight starts 7 px below the box top, and the rows start one pixel
                    // lower.
                    DogScreen.drawPanel(5, boxY, panelWidth, boxHeight, buttonLeft, 7);
                    int rowY = boxY + 7 + 1;
                    for (int i = 0; i < 4; ++i) {
                        if (Game.lite && i == 1) continue;
                        currentText = Game.getText(4, 12 + i);
                        Game.drawText(Game.gfx, currentText, 5 + Game.screenWidth / 8, rowY, 20, 3);
                        // textBuffer is emptied on each row and then filled with that row's value;
                        // row 3 has no value and draws it empty.
                        Game.textBuffer[0] = 0;
                        switch (i) {
                            case 0: {
                                // The arrows show the directions in which the value can still
                                // move: no '<' at level 0 and no '>' at level 3. Codes 60, 32 and
                                // 62 are '<', space and '>'.
                                if (soundLevel != 0) {
                                    AnimSequence.appendChar(Game.textBuffer, 60);
                                    AnimSequence.appendChar(Game.textBuffer, 32);
                                }
                                currentText = Game.getText(4, 16 + soundLevel);
                                AnimSequence.appendString(Game.textBuffer, currentText);
                                if (soundLevel >= 3) break;
                                AnimSequence.appendChar(Game.textBuffer, 32);
                                AnimSequence.appendChar(Game.textBuffer, 62);
                                break;
                            }
                            case 1: {
                                // For vibration, '<' shows while it is on and '>' while it is off,
                                // matching the input code below.
                                if (vibrationOn) {
                                    AnimSequence.appendChar(Game.textBuffer, 60);
                                    AnimSequence.appendChar(Game.textBuffer, 32);
                                }
                                currentText = Game.getText(4, 28 + (vibrationOn ? 0 : 1));
                                AnimSequence.appendString(Game.textBuffer, currentText);
                                if (vibrationOn) break;
                                AnimSequence.appendChar(Game.textBuffer, 32);
                                AnimSequence.appendChar(Game.textBuffer, 62);
                                break;
                            }
                            case 2: {
                                // The language wraps, so both arrows always show.
                                AnimSequence.appendChar(Game.textBuffer, 60);
                                AnimSequence.appendChar(Game.textBuffer, 32);
                                currentText = Game.getText(4, 20 + Game.language);
                                AnimSequence.appendString(Game.textBuffer, currentText);
                                AnimSequence.appendChar(Game.textBuffer, 32);
                                AnimSequence.appendChar(Game.textBuffer, 62);
                                break;
                            }
                            default:
                                break;
                        }
                        currentText = Game.textBuffer;
                        if (currentText != null) {
                            Game.drawText(Game.gfx, currentText, 5 + panelWidth - Game.screenWidth / 8, rowY, 24, 3);
                        }
                        rowY += lineHeight;
                    }
                    int result = DogScreen.handleMenuInput(rowCount);
                    int entry = selection;
                    // entry undoes the lite shift, so lite row 1 is entry 2, the language.
                    if (Game.lite && selection >= 1) {
                        ++entry;
                    }
                    // Mask 260 steps the current row's value down and 1032 steps it up. Either one
                    // ends the frame before confirm or back are looked at.
                    if (Game.isKeyPressed(260) || Game.isKeyPressed(1032)) {
                        switch (entry) {
                            case 0: {
                                if (Game.isKeyPressed(260)) {
                                    soundLevel = soundLevel == 0 ? 0 : soundLevel - 1;
                                } else {
                                    soundLevel = soundLevel == 3 ? 3 : soundLevel + 1;
                                }
                                DogScreen.applySoundLevel();
                                return;
                            }
                            case 1: {
                                // Vibration toggles only toward the other state: 260 while on,
                                // 1032 while off. Turning it on gives a 190 ms vibration.
                                if ((!Game.isKeyPressed(260) || !vibrationOn) && (!Game.isKeyPressed(1032) || vibrationOn)) break;
                                vibrationOn = !vibrationOn;
                                if (!vibrationOn) break;
                                Display.getDisplay(Game.midlet).vibrate(190);
                                return;
                            }
                            case 2: {
                                if (Game.isKeyPressed(260)) {
                                    // The language wraps through 0-6.
                                    Game.language = Game.language > 0 ? Game.language - 1 : 6;
                                    Game.applyLanguage();
                                    return;
                                }
                                Game.language = Game.language < 6 ? Game.language + 1 : 0;
                                Game.applyLanguage();
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    if (result == 0) return;
                    // Confirm on entry 3 asks about a reset through state 15.
                    if (entry == 3 && result == 1) {
                        DogScreen.setState(15);
                        return;
                    }
                    if (result != -1) return;
                    // Back writes the whole save, including these settings, and returns to the
                    // main menu.
                    DogScreen.saveGame();
                    DogScreen.setState(11);
                    return;
                }
                case 21: {
                    // The help area takes 15/16 of the width and of the body band, and pages are
                    // built for that size.
                    popupWidth = Game.screenWidth * 15 / 16;
                    popupHeight = bodyHeight * 15 / 16;
                    this.buildPages(popupWidth, popupHeight);
                    DogScreen.setState(22);
                }
                case 22: {
                    Game.beginFrame();
                    Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.gfx.setColor(0x3D3D4E);
                    Game.gfx.fillRect(0, 0, Game.screenWidth, headerHeight);
                    Game.gfx.setColor(0x8282AE);
                    Game.gfx.fillRect(0, headerHeight, Game.screenWidth, bodyHeight);
                    Game.gfx.setColor(0x3D3D4E);
                    Game.gfx.fillRect(0, headerHeight + bodyHeight, Game.screenWidth, headerHeight);
                    DogScreen.drawBackdrops(true, true);
                    // Pages start bodyHeight / 64 below the header. Even texts use palette 4 and
                    // odd texts palette 0.
                    this.drawPages(headerHeight + bodyHeight / 64, popupWidth, 4, 0);
                    // The pager is centred in the footer band, at the midpoint of headerHeight +
                    // bodyHeight and screenHeight.
                    int pagerY = Game.screenHeight + headerHeight + bodyHeight >> 1;
                    // For example, this shows "< 2/3 >" on the second of three pages.
                    String pager = new StringBuffer().append("< ").append(pageIndex + 1).append("/").append(pageCount).append(" >").toString();
                    Game.drawText(Game.gfx, pager.getBytes(), Game.screenWidth / 2, pagerY, 3, 0);
                    if (Game.isKeyPressed(131072)) {
                        DogScreen.setState(11);
                        return;
                    }
                    return;
                }
                case 23: {
                    selection = 0;
                    pageScroll = 1;
                    // pageIndex serves as the y of the first credit line. It starts in the middle
                    // of the body and drops by pageScroll on each frame.
                    pageIndex = headerHeight + bodyHeight / 2;
                    Game.flushInput();
                    DogScreen.setState(24);
                }
                case 24: {
                    // scrolling credits
                    Game.beginFrame();
                    Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    Game.gfx.setColor(0x3D3D4E);
                    Game.gfx.fillRect(0, 0, Game.screenWidth, headerHeight);
                    Game.gfx.setColor(0x8282AE);
                    Game.gfx.fillRect(0, headerHeight, Game.screenWidth, bodyHeight);
                    Game.gfx.setColor(0x3D3D4E);
                    Game.gfx.fillRect(0, headerHeight + bodyHeight, Game.screenWidth, headerHeight);
                    DogScreen.drawBackdrops(false, true);
                    // Clipping to the body hides lines as they scroll under the bands.
                    Game.gfx.setClip(0, headerHeight, Game.screenWidth, bodyHeight);
                    boolean afterBlank = false;
                    pageIndex -= pageScroll;
                    // Seventy texts of group 0, 1.5 font heights apart; with fh 12 they span 70 *
                    // 18 = 1260 px.
                    for (int i = 0; i < 70; ++i) {
                        currentText = Game.getText(0, 0 + i);
                        // Text 3 is followed by a space and Game.versionText when one is set.
                        if (0 + i == 3 && Game.versionText != null) {
                            AnimSequence.appendChar(currentText, 32);
                            AnimSequence.appendString(currentText, Game.versionText);
                        }
                        // An empty text leaves a gap, and the next text after index 8 is drawn in
                        // palette 4.
                        if (AnimSequence.lengthFrom(currentText, 0) == 0) {
                            afterBlank = true;
                        } else {
                            Game.drawText(Game.gfx, currentText, Game.screenWidth / 2, pageIndex + i * fh * 3 / 2, 17, afterBlank && i > 8 ? 4 : 0);
                            afterBlank = false;
                        }
                        // Once the bottom of the last line has passed above the header, the
                        // credits end and the main menu reopens.
                        if (i != 69 || pageIndex + (i + 1) * fh * 3 / 2 >= headerHeight) continue;
                        DogScreen.setState(11);
                        break;
                    }
                    if (Game.isKeyPressed(131072)) {
                        DogScreen.setState(11);
                        return;
                    }
                    // Mask 4098 speeds the scroll up to 4 px per frame, and 65 slows it down to 1.
                    if (Game.isKeyPressed(4098)) {
                        if (pageScroll < 4) {
                            ++pageScroll;
                        }
                        return;
                    }
                    if (!Game.isKeyPressed(65)) return;
                    if (pageScroll <= 1) return;
                    --pageScroll;
                    return;
                }
                case 25:
                case 26: {
                    return;
                }
                case 27: {
                    DogScreen.hide();
                    return;
                }
                case 28: {
                    try {
                        DogScreen.updateDialogs();
                        // Going through setState leaves 28 in previousState, which the pause
                        // menu's resume entry checks.
                        if (Game.isKeyPressed(131072)) {
                            Game.resetInput();
                            DogScreen.setState(29);
                        }
                        return;
                    } catch (Exception e) {
                        // Any exception from the dialog code ends the frame silently.
                        return;
                    }
                }
                case 29:
                case 30:
                case 31: {
                    // The pause menu marks the whole HUD for repaint on every frame.
                    dirtyFlags = -1;
                    this.updatePauseMenu();
                    return;
                }
                case 32: {
                    // cheat screen for editing the dog's stats
                    if (cheatUnlocked) {
                        if (Game.isKeyPressed(131072)) {
                            // Back returns to the pause menu by direct assignment, which keeps
                            // previousState.
                            state = 29;
                            Game.dogScreen.dirtyFlags = -1;
                            selection = 0;
                        } else if (Game.isKeyPressed(65)) {
                            selection = selection == 0 ? 10 : selection - 1;
                        } else if (Game.isKeyPressed(4098)) {
                            selection = selection == 10 ? 0 : selection + 1;
                        } else if (Game.isKeyDown(260)) {
                            // isKeyDown is used here instead of isKeyPressed, so each frame it
                            // reports the key moves the stat by 100. The value is clamped to
                            // 0-10000 and its band refreshed.
                            DogScreen.dogStats[selection] -= 100;
                            if (DogScreen.dogStats[selection] < 0) {
                                DogScreen.dogStats[selection] = 0;
                            }
                            DogScreen.updateStatLevel(selection);
                        } else if (Game.isKeyDown(1032)) {
                            DogScreen.dogStats[selection] += 100;
                            if (DogScreen.dogStats[selection] > 10000) {
                                DogScreen.dogStats[selection] = 10000;
                            }
                            DogScreen.updateStatLevel(selection);
                        }
                        // The stats are drawn only when back was not pressed this frame.
                        if (state == 32) {
                            DogScreen.drawStats(selection, Game.gfx);
                            return;
                        }
                    }
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Splits the 18 texts of group 1 into pages no taller than height. Texts go in pairs (i, i +
     * 1) with a half-line gap after each pair. When a pair no longer fits, the page closes at the
     * previous pair's second text. Example with fh 12 and height 200: pairs of 48, 60 and 72 px
     * use 198 px with gaps. A fourth pair then closes page 0 at text 5, with offset (200 - 198 +
     * 6) >> 1 = 4.
     */
    private void buildPages(int width, int height) {
        pageCount = 0;
        int used = 0;
        int fh = Game.font.getBaseHeight();
        for (int i = 0; i < 18; ++i) {
            currentText = Game.getText(1, i);
            int lines = Game.font.countWrappedLines(currentText, width);
            // The ++i here takes the pair's second text, so the loop steps by two.
            currentText = Game.getText(1, ++i);
            int size = (lines + Game.font.countWrappedLines(currentText, width)) * fh;
            if (used + size > height) {
                // Adding fh / 2 removes the trailing gap before halving the leftover space, which
                // centres the page.
                pageOffsets[9 + pageCount] = height - used + fh / 2 >> 1;
                pageOffsets[pageCount++] = i - 2;
                used = size + fh / 2;
                continue;
            }
            used += size + fh / 2;
        }
        // The last page always ends at text 17.
        pageOffsets[9 + pageCount] = height - used + fh / 2 >> 1;
        pageOffsets[pageCount++] = 17;
        pageIndex = 0;
        Game.flushInput();
    }

    /**
     * Draws the current page first and reads the page keys afterwards, so a page change shows from
     * the next frame. A page runs from one past the previous page's last text to its own last.
     * Even texts take pal1 and odd texts pal2, and a half-line gap follows each odd text, as in
     * buildPages. Paging wraps both ways.
     */
    private void drawPages(int y, int width, int pal1, int pal2) {
        int last;
        int first = 0;
        if (pageIndex != 0) {
            first = pageOffsets[pageIndex - 1] + 1;
        }
        last = pageOffsets[pageIndex];
        y += pageOffsets[9 + pageIndex];
        int fh = Game.font.getBaseHeight();
        for (int i = first; i <= last; ++i) {
            currentText = Game.getText(1, i);
            int lines = Game.font.countWrappedLines(currentText, width);
            Game.drawText(Game.gfx, currentText, Game.screenWidth / 2, y, 17, (i & 1) == 1 ? pal2 : pal1);
            y += lines * fh + ((i & 1) == 1 ? fh / 2 : 0);
        }
        if (Game.isKeyPressed(4098) || Game.isKeyPressed(262656) || Game.isKeyPressed(1032) || Game.isKeyPressed(65536)) {
            ++pageIndex;
            if (pageIndex < pageCount) return;
            pageIndex = 0;
            return;
        }
        if (!Game.isKeyPressed(65)) {
            if (!Game.isKeyPressed(260)) return;
        }
        --pageIndex;
        if (pageIndex >= 0) return;
        pageIndex = pageCount - 1;
    }

    /**
     * previousState is the state before the latest setState call. Direct assignments to state skip
     * this record.
     */
    public static void setState(int n) {
        previousState = state;
        state = n;
    }

    /**
     * Draws a menu box with a shadow, corner triangles and a highlight bar on the row given by the
     * static selection, starting highlightY pixels below the top. The bar is 51/64 of the width
     * and centred; its height depends on Game.scaleLevel (17, 12 or 11).
     */
    private static void drawPanel(int x, int y, int width, int menuHeight, int offset, int highlightY) {
        Game.gfx.setColor(0x6A7F93);
        // The shadow is 3 px left, 6 px down and 3 px shorter than the box.
        Game.gfx.fillRect(x - 3, y + 6, width, menuHeight - 3);
        Game.gfx.setColor(0xFFB776);
        Game.gfx.fillRect(x, y, width, menuHeight);
        Game.gfx.setColor(0x90391C);
        Game.gfx.drawRect(x, y, width, menuHeight);
        Game.gfx.fillTriangle(x, y, x + 10, y, x, y + 10);
        // The bottom-right triangle scales with the screen: legs of 240 / 17 = 14 px at 240 wide.
        int corner = Game.screenWidth / 17;
        Game.gfx.fillTriangle(x + width, y + menuHeight, x + width - corner, y + menuHeight, x + width, y + menuHeight - corner);
        int barWidth = width * 51 / 64;
        int barHeight = Game.scaleLevel == 2 ? 17 : (Game.scaleLevel == 1 ? 12 : 11);
        int barLeft = (width - barWidth) / 2;
        int rowHeight = Game.font.getBaseHeight() * 3 / 2;
        // For example, highlightY 6 with selection 2 and fh 12 puts the bar top at y + 6 + 36 = y
        // + 42.
        int ay = y + highlightY + selection * rowHeight;
        Game.gfx.setColor(0xFEEFAD);
        Game.gfx.fillRect(x + barLeft, ay, barWidth, barHeight);
        Game.animSequences[Game.menuDecorSet].drawGlyph(Game.gfx, 0, Game.scaleLevel < 2 ? 0 : 1, x + barLeft, ay, 0, 0, 0);
        // The right end glyph sits at the mirror of the left one about the screen centre, with
        // flag 1.
        Game.animSequences[Game.menuDecorSet].drawGlyph(Game.gfx, 0, Game.scaleLevel < 2 ? 0 : 1, Game.screenWidth - (x + barLeft), ay, 1, 0, 0);
    }

    /**
     * Draws the menu decor set's side glyphs at the bottom corners: glyph 3 at (0, screenHeight)
     * and glyph 4 at (screenWidth, screenHeight), each only when asked.
     */
    private static void drawBackdrops(boolean left, boolean right) {
        if (left) {
            Game.animSequences[Game.menuDecorSet].drawGlyph(Game.gfx, 3, 0, 0, Game.screenHeight, 0, 0, 0);
        }
        if (right) {
            Game.animSequences[Game.menuDecorSet].drawGlyph(Game.gfx, 4, 0, Game.screenWidth, Game.screenHeight, 0, 0, 0);
        }
    }

    /**
     * Reads one menu key for a list of itemCount rows. Mask 65 moves selection up and 4098 moves
     * it down, both wrapping; with 5 rows, up from 0 gives 4. Masks 262656 or 65536 return 1 and
     * 131072 returns -1. Any other input returns 0 with no change. The first match wins, and every
     * recognised key sets needsRedraw.
     */
    private static int handleMenuInput(int itemCount) {
        if (Game.isKeyPressed(65)) {
            selection = selection == 0 ? itemCount - 1 : selection - 1;
            needsRedraw = true;
            return 0;
        }
        if (Game.isKeyPressed(4098)) {
            selection = selection == itemCount - 1 ? 0 : selection + 1;
            needsRedraw = true;
            return 0;
        }
        if (Game.isKeyPressed(262656) || Game.isKeyPressed(65536)) {
            needsRedraw = true;
            return 1;
        }
        if (Game.isKeyPressed(131072)) {
            needsRedraw = true;
            return -1;
        }
        return 0;
    }

    /**
     * Sets sound from soundLevel: 0 is off, and 1-3 are on at volume 33, 66 and 100. Values
     * outside 0-3 keep the current sound settings. The sample sound is 20 on the options screen
     * and 11 elsewhere.
     */
    private static void applySoundLevel() {
        Game.resetInput();
        switch (soundLevel) {
            case 0: {
                Game.soundOn = false;
                break;
            }
            case 1: {
                Game.soundOn = true;
                Game.volume = 33;
                break;
            }
            case 2: {
                Game.soundOn = true;
                Game.volume = 66;
                break;
            }
            case 3: {
                Game.soundOn = true;
                Game.volume = 100;
                break;
            }
            default:
                break;
        }
        Game.dirty = false;
        if (state == 20) {
            Game.playSound(20, 1);
            return;
        }
        Game.playSound(11, 1);
    }

    /**
     * Draws full-screen glyph 0 of sequence 0 and text (0,1) near the bottom. The first call draws
     * with 9600-entry scratch arrays in AnimSequence and then swaps in 2304-entry ones for later
     * drawing.
     */
    private static void drawSplash(Graphics g) {
        if (firstDraw) {
            AnimSequence.byteScratch = new byte[9600];
            AnimSequence.pixelCache = new int[9600];
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.animSequences[0].drawGlyph(Game.gfx, 0, 0, 0, 0, 0, 0, 0);
        if (firstDraw) {
            AnimSequence.byteScratch = new byte[2304];
            AnimSequence.pixelCache = new int[2304];
            firstDraw = false;
        }
        System.out.println("\n****************** Draw Splash ******************");
        currentText = Game.getText(0, 1);
        Game.drawText(Game.gfx, currentText, Game.screenWidth / 2, Game.screenHeight - 20, 17, 1);
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel: t/256 of color1 plus (256 - t)/256 of color2,
     * with t capped at 256. Example: t 64 with 0xFF0000 and 0x0000FF gives red 255 * 64 >> 8 = 63
     * and blue 255 * 192 >> 8 = 191, so 0x3F00BF. Each part rounds down, so a channel can come out
     * one below the exact mix, and no alpha byte is carried.
     */
    public static int blendColor(int color1, int color2, int t) {
        if (t > 256) {
            t = 256;
        }
        return ((color1 >> 16 & 0xFF) * t >> 8) + ((color2 >> 16 & 0xFF) * (256 - t) >> 8) << 16
                | ((color1 >> 8 & 0xFF) * t >> 8) + ((color2 >> 8 & 0xFF) * (256 - t) >> 8) << 8
                | ((color1 & 0xFF) * t >> 8) + ((color2 & 0xFF) * (256 - t) >> 8);
    }

    /**
     * Pause menu (29), its yes/no confirmation (30) and the paged help (31). Input is read first.
     * Moves to 30 and back to 29 go through next and are applied after drawing, so that frame
     * still shows the old screen; entries that call setState directly switch before drawing.
     * Moves among 29-32 assign state without setState, so previousState keeps the screen the
     * pause menu was opened from, which Resume tests for 28 (the dialog).
     */
    private void updatePauseMenu() {
        if (state != 29 && state != 30 && state != 31) {
            return;
        }
        // The menu and help have six rows, or five in lite builds, which drop row 3; the yes/no
        // screen has two. With cheats on, the menu and help get rows 6-9 as well.
        int rows = state != 30 ? 6 - (Game.lite ? 1 : 0) : 2;
        if (cheatUnlocked && (state == 29 || state == 31)) {
            rows += 4;
        }
        int next = -2;
        // With fh 12, rows are 14 px and the help page is 140 px high, centred on centerY.
        int rowHeight = Game.font.getBaseHeight() + 2;
        int boxWidth = Game.viewWidth * 5 / 6;
        int boxHeight = rowHeight * (rows + 1);
        int pageHeight = rowHeight * 10;
        int pageTop = Game.centerY - (pageHeight >> 1);
        int result = DogScreen.handleMenuInput(rows);
        int entry = selection;
        // entry maps rows after the missing one back to the full numbering, so lite row 3 is entry
        // 4.
        if (Game.lite && selection >= 3) {
            ++entry;
        }
        // Inside this switch, result is 1 for a confirm and 0 for a 260 or 1032 press. The result
        // != 0 tests therefore exclude plain left/right presses.
        if (state == 29 && (result > 0 || Game.isKeyPressed(260) || Game.isKeyPressed(1032))) {
            switch (entry) {
                case 0: {
                    if (result != 0) {
                        // Opened over a dialog, resume goes back to state 28 through setState;
                        // otherwise it hides the screen. Both paths call Game.exitTo with the
                        // stored exit code.
                        if (previousState == 28) {
                            Game.exitTo(Game.exitCode);
                            DogScreen.setState(28);
                            break;
                        }
                        DogScreen.hide();
                        Game.dirty = false;
                        Game.exitTo(Game.exitCode);
                    }
                    break;
                }
                case 1: {
                    if (result != 0) {
                        confirmEntry = 1;
                        next = 30;
                    }
                    break;
                }
                case 2: {
                    // A confirm also lands in the else branch, so it steps the sound level up.
                    if (Game.isKeyPressed(260)) {
                        soundLevel = soundLevel == 0 ? 0 : soundLevel - 1;
                    } else {
                        soundLevel = soundLevel == 3 ? 3 : soundLevel + 1;
                    }
                    DogScreen.applySoundLevel();
                    break;
                }
                case 3: {
                    // A confirm through mask 262656 also toggles vibration.
                    if (Game.isKeyPressed(260) && vibrationOn || Game.isKeyPressed(1032) && !vibrationOn || Game.isKeyPressed(262656)) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            Display.getDisplay(Game.midlet).vibrate(190);
                        }
                    }
                    break;
                }
                case 4: {
                    state = 31;
                    // The page area is 10 rows high minus two rows for margin and pager, and one
                    // row narrower than the box. The state is set first, so this frame already
                    // draws the first page.
                    this.buildPages(boxWidth - rowHeight, pageHeight - (rowHeight << 1));
                    break;
                }
                case 5: {
                    if (result != 0) {
                        confirmEntry = 5;
                        next = 30;
                    }
                    break;
                }
                case 6: {
                    if (result != 0) {
                        // The cheat editor starts on stat 0. The direct assignment keeps
                        // previousState.
                        state = 32;
                        selection = 0;
                    }
                    break;
                }
                case 7: {
                    boolean changed = false;
                    // A confirm or 1032 steps perspectiveMode up to 2, and 260 steps it down to 0.
                    // refreshOptions runs only when the value changed.
                    if (Game.isKeyPressed(260)) {
                        if (Game.perspectiveMode > 0) {
                            --Game.perspectiveMode;
                            changed = true;
                        }
                    } else if (Game.perspectiveMode < 2) {
                        ++Game.perspectiveMode;
                        changed = true;
                    }
                    if (changed) {
                        Game.refreshOptions();
                    }
                    break;
                }
                case 8: {
                    boolean changed = false;
                    // texFilterMin steps in the order 208, 210, 209. Left moves toward 208 and
                    // right toward 209, each stopping at its end.
                    if (Game.isKeyPressed(260) && Game.texFilterMin != 208) {
                        if (Game.texFilterMin == 209) {
                            Game.texFilterMin = 210;
                        } else {
                            Game.texFilterMin = 208;
                        }
                        changed = true;
                    } else if (Game.isKeyPressed(1032) && Game.texFilterMin != 209) {
                        if (Game.texFilterMin == 208) {
                            Game.texFilterMin = 210;
                        } else {
                            Game.texFilterMin = 209;
                        }
                        changed = true;
                    }
                    if (changed) {
                        Game.refreshOptions();
                    }
                    break;
                }
                case 9: {
                    boolean changed = false;
                    // texFilterMag switches between 209 and 210. Left only acts from 209, and right
                    // acts from anything but 209.
                    if (Game.isKeyPressed(260) && Game.texFilterMag == 209) {
                        Game.texFilterMag = 210;
                        changed = true;
                    } else if (Game.isKeyPressed(1032) && Game.texFilterMag != 209) {
                        Game.texFilterMag = 209;
                        changed = true;
                    }
                    if (changed) {
                        Game.refreshOptions();
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (state == 30 && result != 0) {
            // Row 1 (text 18) carries out the stored entry; row 0 or back returns to the menu.
            if (result >= 0 && selection != 0) {
                if (confirmEntry == 1) {
                    // Restart: starts the level at gameStage, moves to the main-menu set-up by
                    // direct assignment and sets firstDraw so the splash buffers are made large
                    // again. It then frees memory before measuring use.
                    Game.startLevel(gameStage);
                    state = 11;
                    firstDraw = true;
                    Game.releaseMemory();
                    System.gc();
                    // Level -1 is loaded only while Game.cleared is false.
                    if (!Game.cleared) {
                        Game.loadLevel(-1);
                        System.gc();
                        Game.compact();
                        System.gc();
                    }
                    try {
                        Thread.sleep(30L);
                    } catch (Exception e) {
                    }
                    // memUsed ends as total minus free memory, read after the collections and the
                    // short sleep.
                    Game.memUsed = (int) Runtime.getRuntime().freeMemory();
                    Game.memUsed = (int) Runtime.getRuntime().totalMemory() - Game.memUsed;
                } else if (confirmEntry == 5) {
                    // Quitting from the pause menu goes through state 0, which saves first.
                    DogScreen.setState(0);
                }
            } else {
                next = 29;
            }
        } else if (state == 31 && Game.isKeyPressed(131072)) {
            next = 29;
        }
        // The box is centred on the view centre; boxWidth 200 and centerX 120 give boxX 20.
        int boxX = Game.centerX - (boxWidth >> 1);
        int boxY = Game.centerY - (boxHeight >> 1);
        // inset is the view width / 18, for example 13 px at 240.
        int inset = Game.viewWidth / 18;
        int firstRowY = boxY + (rowHeight >> 1);
        int cursorX = boxX + 2;
        Game.gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (state == 29) {
            Game.drawPanel(Game.gfx, boxX, boxY, boxWidth, boxHeight, 0xFFFFFF, 0);
            int rowY = firstRowY;
            for (int i = 0; i < rows; ++i) {
                if (i == selection) {
                    // The cursor sits at the box's left edge on the highlighted row.
                    Game.drawText(Game.gfx, cursorText, cursorX, firstRowY + i * rowHeight, 20, 1);
                }
                int item = i;
                if (Game.lite && i >= 3) {
                    ++item;
                }
                String string = null;
                // Emptied on every row, so only rows 2 and 3 put text into textBuffer; a non-empty
                // textBuffer takes precedence over string below.
                Game.textBuffer[0] = 0;
                if (item == 2) {
                    if (soundLevel != 0) {
                        AnimSequence.appendChar(Game.textBuffer, 60);
                        AnimSequence.appendChar(Game.textBuffer, 32);
                    }
                    currentText = Game.getText(4, 16 + soundLevel);
                    AnimSequence.appendString(Game.textBuffer, currentText);
                    if (soundLevel < 3) {
                        AnimSequence.appendChar(Game.textBuffer, 32);
                        AnimSequence.appendChar(Game.textBuffer, 62);
                    }
                } else if (item == 3) {
                    if (vibrationOn) {
                        AnimSequence.appendChar(Game.textBuffer, 60);
                        AnimSequence.appendChar(Game.textBuffer, 32);
                    }
                    currentText = Game.getText(4, 28 + (vibrationOn ? 0 : 1));
                    AnimSequence.appendString(Game.textBuffer, currentText);
                    if (!vibrationOn) {
                        AnimSequence.appendChar(Game.textBuffer, 32);
                        AnimSequence.appendChar(Game.textBuffer, 62);
                    }
                } else if (item == 7) {
                    string = "";
                    // perspectiveMode 0, 1 and 2 read NO, FLOOR and ALL, with arrows only toward
                    // values still reachable.
                    if (Game.perspectiveMode != 0) {
                        string = new StringBuffer().append(string).append("< ").toString();
                    }
                    if (Game.perspectiveMode == 0) {
                        string = new StringBuffer().append(string).append("NO").toString();
                    } else if (Game.perspectiveMode == 1) {
                        string = new StringBuffer().append(string).append("FLOOR").toString();
                    }
                    if (Game.perspectiveMode == 2) {
                        string = new StringBuffer().append(string).append("ALL").toString();
                    }
                    if (Game.perspectiveMode < 2) {
                        string = new StringBuffer().append(string).append(" >").toString();
                    }
                } else if (item == 8) {
                    // texFilterMin 208, 210 and 209 read BASE, NEAREST and LINEAR. '<' shows
                    // unless it is 208 and '>' unless it is 209, matching the input steps.
                    String prefix = "";
                    if (Game.texFilterMin != 208) {
                        prefix = new StringBuffer().append(prefix).append("< ").toString();
                    }
                    if (Game.texFilterMin == 208) {
                        string = new StringBuffer().append(prefix).append("BASE").toString();
                    } else if (Game.texFilterMin == 210) {
                        string = new StringBuffer().append(prefix).append("NEAREST").toString();
                    } else {
                        string = new StringBuffer().append(prefix).append("LINEAR").toString();
                    }
                    if (Game.texFilterMin != 209) {
                        string = new StringBuffer().append(string).append(" >").toString();
                    }
                } else if (item == 9) {
                    String prefix = "";
                    // For texFilterMag, '<' shows unless it is 210 and '>' unless it is 209; any
                    // other value shows both.
                    if (Game.texFilterMag != 210) {
                        prefix = new StringBuffer().append(prefix).append("< ").toString();
                    }
                    if (Game.texFilterMag == 210) {
                        string = new StringBuffer().append(prefix).append("NEAREST").toString();
                    } else {
                        string = new StringBuffer().append(prefix).append("LINEAR").toString();
                    }
                    if (Game.texFilterMag != 209) {
                        string = new StringBuffer().append(string).append(" >").toString();
                    }
                }
                currentText = null;
                if (Game.textBuffer[0] != 0) {
                    currentText = Game.textBuffer;
                } else if (string != null) {
                    currentText = string.getBytes();
                }
                if (currentText != null) {
                    Game.drawText(Game.gfx, currentText, boxX + boxWidth - inset, rowY, 24, 1);
                }
                // The row label is text item of group 2, so lite builds skip label 3.
                currentText = Game.getText(2, 0 + item);
                Game.drawText(Game.gfx, currentText, boxX + inset, rowY, 20, 1);
                rowY += rowHeight;
            }
        } else if (state == 30) {
            // The yes/no box is four rows high: a title row, a spacer, then the two answers.
            Game.drawPanel(Game.gfx, boxX, boxY, boxWidth, 4 * rowHeight, 0xFFFFFF, 0);
            currentText = Game.getText(2, 17);
            Game.drawText(Game.gfx, currentText, Game.centerX, firstRowY, 17, 1);
            for (int i = 0; i < rows; ++i) {
                if (i == selection) {
                    Game.drawText(Game.gfx, cursorText, boxX + boxWidth / 2 - (inset << 1), boxY + (i + 2) * rowHeight, 20, 1);
                }
                // Row 0 shows text 19 and row 1 shows text 18.
                currentText = Game.getText(2, 18 + (1 - i));
                Game.drawText(Game.gfx, currentText, boxX + boxWidth / 2 - inset, boxY + (i + 2) * rowHeight, 20, 1);
            }
        } else if (state == 31) {
            Game.drawPanel(Game.gfx, boxX, pageTop, boxWidth, pageHeight, 0xFFFFFF, 0);
            this.drawPages(pageTop + rowHeight / 2, boxWidth, 1, 1);
            int pagerY = pageTop + pageHeight - (rowHeight >> 1);
            String pager = new StringBuffer().append("< ").append(pageIndex + 1).append("/").append(pageCount).append(" >").toString();
            Game.drawText(Game.gfx, pager.getBytes(), Game.screenWidth / 2, pagerY, 3, 1);
        }
        // The deferred move is applied after drawing. Entering 30 puts the cursor on row 0, the
        // row that goes back.
        if (next != -2) {
            state = next;
            if (next == 30) {
                selection = 0;
            }
        }
        // The HUD set's glyph 4 is drawn at the bottom-left corner over every pause screen.
        if (Game.animSequences[Game.hudSet] != null) {
            Game.animSequences[Game.hudSet].drawGlyph(Game.gfx, 4, 0, 0, Game.screenHeight, 0, 0, 0);
        }
    }

    /**
     * Opens a message dialog. It stores the parameters, starts the slide-in at dialogTimer 10 in
     * phase 0, clears the cursor, result and closing flag, and switches update() to state 28. For
     * kinds 0-2 the value comes from dialogTable; for other kinds dialogValue keeps its old
     * content.
     */
    public static final void startDialog(int type, int title, int kind, int sub, int textBase, int count) {
        dialogType = type;
        dialogTitle = title;
        dialogTimer = 10;
        dialogPhase = 0;
        dialogKind = kind;
        dialogSub = sub;
        dialogBase = textBase;
        dialogCount = count;
        dialogCursor = 0;
        dialogResult = -1;
        dialogClosing = false;
        DogScreen.setState(28);
        if (dialogKind <= 2) {
            dialogValue = dialogTable[sub * 3 + kind];
        }
    }

    /**
     * Runs one dialog frame: first its keys and slide timer, then layout and drawing. The boxes
     * slide while dialogTimer counts, and their content is drawn only once the timer is -1.
     * Closing calls hide(), and with dialogClosing set the method stops right after setting the
     * clip.
     */
    private static void updateDialogs() {
        int slideY = 0;
        int slideX = 0;
        if (state != 29 && state != 30) {
            if (dialogType == 10) {
                // Type 10 closes on a confirm at any time, even during the slide.
                if (Game.isKeyPressed(328192)) {
                    DogScreen.hide();
                    if (Game.gameState == 18) {
                        Game.playSound(11, 1);
                    }
                    Game.flushInput();
                }
            } else if (dialogType == 11) {
                // Mask 4163 flips the yes/no cursor between rows 0 and 1.
                if (Game.isKeyPressed(4163)) {
                    if (dialogCursor == 0) {
                        dialogCursor = 1;
                    } else {
                        dialogCursor = 0;
                    }
                } else if (Game.isKeyPressed(328192) && dialogTimer == -1) {
                    // Answers are taken only once the slide-in has finished (dialogTimer -1).
                    pendingCode = -1;
                    // The first row returns dialogSecondary and the second returns 4.
                    dialogResult = dialogCursor == 0 ? dialogSecondary : 4;
                    dialogClosing = true;
                    DogScreen.hide();
                    Game.dogScreen.dirtyFlags = -1;
                    dialogType = -1;
                }
            } else if (dialogType == 12) {
                if (Game.isKeyPressed(328192) && dialogTimer == -1) {
                    dialogResult = 4;
                    dialogClosing = true;
                    DogScreen.hide();
                }
            } else if (dialogType == 13 && Game.isKeyPressed(328192) && dialogTimer == -1) {
                pendingCode = -1;
                dialogClosing = true;
                DogScreen.hide();
            }
            // Phase 0 counts from 10 down to 0, and a confirm jumps straight to shown. Phase 1
            // counts up, and a confirm there jumps to 10, which the end of this method treats as
            // closing in the same frame.
            if (dialogTimer >= 0) {
                // slide-in / slide-out animation
                if (dialogPhase == 0) {
                    --dialogTimer;
                    if (Game.isKeyPressed(328192)) {
                        dialogTimer = -1;
                        dialogPhase = 1;
                    }
                } else {
                    ++dialogTimer;
                    if (Game.isKeyPressed(328192)) {
                        dialogTimer = 10;
                        dialogPhase = 0;
                    }
                }
                // Example, dialogTimer 8: slideX 8 moves the info box 80 px right and the body 80
                // px left, and slideY 3 raises the title 6 px.
                if (dialogTimer != -1) {
                    slideX = dialogTimer;
                }
                if (dialogTimer >= 5) {
                    slideY = dialogTimer - 5;
                }
            }
        }
        // Drawing is clipped to the view, from viewTop down to the screen bottom.
        Game.gfx.setClip(Game.viewLeft, Game.viewTop, Game.viewWidth, Game.screenHeight - Game.viewTop);
        if (dialogClosing) return;
        int fh = Game.font.getBaseHeight();
        // The layout unit is (textHeight + 6) / 11. For textHeight 270 that is 25, giving boxX 16,
        // an info box 50 high and a body 127 high.
        int rowHeight = (Game.textHeight + 6) / 11;
        int titleTop = Game.viewTop + 1;
        int titleCenterY = titleTop + (rowHeight >> 1);
        int boxX = (rowHeight << 1) / 3;
        int infoY = titleTop + rowHeight + rowHeight / 3;
        int boxWidth = Game.viewWidth - (boxX << 1) + 2;
        int infoHeight = rowHeight << 1;
        int bodyY = infoY + infoHeight + rowHeight / 3;
        int detailHeight = rowHeight * 5 + 2;
        int inset = rowHeight >> 1;
        int infoMidY = infoY + (infoHeight >> 1);
        if (dialogType == 10 || dialogCount == 1) {
            infoMidY = infoY + (infoHeight >> 1);
        }
        int upperY = infoMidY - (rowHeight >> 1);
        int lowerY = infoMidY + (rowHeight >> 1);
        int textTop = bodyY + (rowHeight >> 1) - 3;
        int bulletWidth = (rowHeight >> 1) - 3;
        int wrapWidth = boxWidth - (inset << 1) + bulletWidth - 2;
        int lineGap = fh >> 2;
        int choiceY = bodyY + detailHeight / 3;
        int choiceHeight = fh + 4;
        int choiceWidth = Game.screenWidth / 3;
        byte[] yesText = Game.getText(2, 166);
        int width;
        // The choice box is at least a third of the screen wide, and widens to 5/4 of the wider of
        // the yes and no labels plus 3.
        if ((width = Game.font.measureText(yesText) * 5 / 4 + 3) >= choiceWidth) {
            choiceWidth = width;
        }
        byte[] noText = Game.getText(2, 167);
        if ((width = Game.font.measureText(noText) * 5 / 4 + 3) >= choiceWidth) {
            choiceWidth = width;
        }
        int choiceStep = fh + 6;
        Game.drawPanel(Game.gfx, 0, titleTop - (slideY << 1), Game.viewWidth - 1, rowHeight, 0xFFFFFF, 0x505068);
        Game.font.currentPalette = 1;
        byte[] titleText = Game.getText(2, dialogTitle);
        Game.font.drawText(Game.gfx, titleText, Game.viewWidth >> 1, titleCenterY - (slideY << 1), 3);
        // The info box slides in from the right and the body from the left, 10 px per timer step.
        Game.drawPanel(Game.gfx, boxX + slideX * 10, infoY, boxWidth, infoHeight, 0xFFFFFF, 0x505068);
        // Type 10 draws its body later, with a height fitted to its list.
        if (dialogType != 10) {
            Game.drawPanel(Game.gfx, boxX - slideX * 10, bodyY, boxWidth, detailHeight, 0xFFFFFF, 0x505068);
        }
        // Content appears only once the slide-in has ended.
        if (dialogTimer == -1) {
            if (dialogType == 10 || dialogCount == 1) {
                byte[] label = Game.getText(2, 159);
                Game.font.drawText(Game.gfx, label, boxX + inset, lowerY, 6);
                // Subs 0, 2 and 4 show dialogValue with a space and the unit text (2,21) on the
                // right.
                switch (dialogSub) {
                    case 0:
                    case 2:
                    case 4: {
                        Game.formatInt(dialogValue, Game.textBuffer);
                        AnimSequence.appendChar(Game.textBuffer, 32);
                        byte[] unit = Game.getText(2, 21);
                        AnimSequence.appendString(Game.textBuffer, unit);
                        label = Game.textBuffer;
                        break;
                    }
                    default:
                        break;
                }
                Game.font.drawText(Game.gfx, label, boxX + boxWidth - inset, lowerY, 10);
            }
            if (dialogType == 10) {
                byte[] kindLabel = Game.getText(2, 158);
                Game.font.drawText(Game.gfx, kindLabel, boxX + inset, upperY, 6);
                byte[] kindText = Game.getText(2, 161 + dialogKind);
                Game.font.drawText(Game.gfx, kindText, boxX + boxWidth - inset, upperY, 10);
                // The body grows by each line's wrapped height plus a quarter-line gap. It is
                // capped so that the box ends at screenHeight - 1.
                int listHeight = fh + textTop - bodyY;
                for (int i = 0; i < dialogCount; ++i) {
                    byte[] line = Game.getText(2, dialogBase + i);
                    listHeight += Game.font.countWrappedLines(line, wrapWidth) * fh + lineGap;
                }
                if (listHeight + bodyY >= Game.screenHeight) {
                    listHeight = Game.screenHeight - bodyY - 1;
                }
                Game.drawPanel(Game.gfx, boxX - slideX * 10, bodyY, boxWidth, listHeight, 0xFFFFFF, 0x505068);
                byte[] header = Game.getText(2, 160);
                Game.font.drawText(Game.gfx, header, boxX + inset, textTop, 20);
                int lineY = textTop + fh;
                for (int i = 0; i < dialogCount; ++i) {
                    // Each line gets a '.' bullet (code 46) a quarter line higher, and the text is
                    // indented by bulletWidth.
                    Game.textBuffer[0] = 46;
                    Game.textBuffer[1] = 0;
                    Game.font.drawText(Game.gfx, Game.textBuffer, boxX + inset, lineY - (fh >> 2), 20);
                    byte[] line = Game.getText(2, dialogBase + i);
                    int lines = Game.font.countWrappedLines(line, wrapWidth);
                    Game.font.drawText(Game.gfx, line, boxX + inset + bulletWidth, lineY, 20);
                    lineY += lines * fh + lineGap;
                }
            } else if (dialogType == 11) {
                byte[] question = Game.getText(2, 164);
                Game.font.drawText(Game.gfx, question, Game.centerX, dialogCount == 1 ? upperY : infoMidY, 3);
                byte[] prompt = Game.getText(2, 165);
                Game.font.drawText(Game.gfx, prompt, Game.centerX, textTop, 17);
                byte[] yes = Game.getText(2, 166);
                // A highlighted panel sits behind the choice on the cursor row; "yes" is row 0 and
                // "no" is row 1.
                Game.drawPanel(Game.gfx, (Game.viewWidth >> 1) - (choiceWidth >> 1), choiceY + dialogCursor * choiceStep, choiceWidth, choiceHeight, 16498695, 0x505068);
                Game.font.drawText(Game.gfx, yes, Game.centerX, choiceY + (choiceHeight >> 1), 3);
                byte[] no = Game.getText(2, 167);
                Game.font.drawText(Game.gfx, no, Game.centerX, choiceY + choiceStep + (choiceHeight >> 1), 3);
            } else if (dialogType == 12) {
                byte[] message = Game.getText(2, 168);
                Game.font.drawText(Game.gfx, message, Game.centerX, infoMidY, 3);
                // The same sprite is drawn at both sides of the message, mirrored about the box.
                if (sprites.sequence != null) {
                    sprites.draw(Game.gfx, boxX + (inset << 1), infoMidY);
                    sprites.draw(Game.gfx, Game.screenWidth - boxX - (inset << 1), infoMidY);
                    sprites.advance(100);
                }
                int noteY = textTop;
                // Kinds above 2 move the note down 1.5 lines, into the space the cost lines use
                // for kinds 0-2.
                if (dialogKind > 2) {
                    noteY = textTop + fh * 3 / 2;
                }
                byte[] note = Game.getText(2, 169);
                Game.font.drawText(Game.gfx, note, Game.centerX, noteY, 17);
                if (dialogKind <= 2) {
                    byte[] cost = Game.getText(2, 170);
                    Game.font.countWrappedLines(cost, 140);
                    Game.font.drawText(Game.gfx, cost, Game.centerX, textTop + fh * 3 / 2, 17);
                    byte[] kindText = Game.getText(2, 161 + dialogKind);
                    Game.font.drawText(Game.gfx, kindText, Game.centerX, textTop + fh * 7 / 2, 17);
                }
            } else if (dialogType == 13) {
                byte[] firstLabel = Game.getText(2, 172);
                // Type 13 uses fixed pixel positions: labels at x 24 and numbers at x 150 with
                // anchor 24, on rows 53 and 65.
                Game.font.drawText(Game.gfx, firstLabel, 24, 53, 20);
                Game.formatInt(pendingCode, Game.textBuffer);
                AnimSequence.appendChar(Game.textBuffer, 32);
                byte[] unit = Game.getText(2, 21);
                AnimSequence.appendString(Game.textBuffer, unit);
                Game.font.drawText(Game.gfx, Game.textBuffer, 150, 53, 24);
                byte[] secondLabel = Game.getText(2, 173);
                Game.font.drawText(Game.gfx, secondLabel, 24, 65, 20);
                Game.formatInt(dialogValue2, Game.textBuffer);
                AnimSequence.appendChar(Game.textBuffer, 32);
                byte[] secondUnit = Game.getText(2, 21);
                AnimSequence.appendString(Game.textBuffer, secondUnit);
                Game.font.drawText(Game.gfx, Game.textBuffer, 150, 65, 24);
                byte[] text = Game.getText(2, 169);
                Game.font.drawText(Game.gfx, text, Game.centerX, textTop + 15, 17);
                if (dialogKind <= 2) {
                    text = Game.getText(2, 171);
                    Game.font.countWrappedLines(text, 140);
                    Game.font.drawText(Game.gfx, text, Game.centerX, textTop + 30, 17);
                }
                switch (dialogSecondary) {
                    case 6:
                        dialogResult = 7;
                        text = Game.getText(2, 174);
                        break;
                    default:
                        break;
                }
                // Only the (2,174) line; otherwise text still holds the (2,171) line drawn above.
                if (dialogKind <= 2 && dialogSecondary == 6) {
                    Game.font.drawText(Game.gfx, text, Game.centerX, textTop + 45, 17);
                }
            }
        } else if (dialogTimer == 10) {
            // Reached when the phase-1 count or a confirm brings the timer to 10. The fields reset
            // to -1, the screen hides, and dialogClosing is set if an answer was given.
            dialogType = -1;
            dialogTitle = -1;
            dialogTimer = -1;
            dialogPhase = -1;
            dialogSub = -1;
            dialogValue = -1;
            dialogBase = -1;
            dialogCount = -1;
            DogScreen.hide();
            if (dialogResult != -1) {
                dialogClosing = true;
            }
        } else if (dialogTimer == 0) {
            // Reaching 0 ends the slide-in, and the content is drawn from the next frame.
            dialogTimer = -1;
            dialogPhase = 1;
        }
        Game.animSequences[Game.hudSet].drawGlyph(Game.gfx, 4, 0, 0, Game.screenHeight, 0, 0, 0);
    }

    /**
     * Fresh-game values: stats and timers from resetStats, stage and counters cleared, savedVisits
     * at 5 and no achievements.
     */
    public static void resetDefaults() {
        DogScreen.resetStats();
        gameStage = 0;
        savedVisits = 5;
        savedPlays = 0;
        savedFlag = 0;
        settingA = 0;
        settingC = 0;
        settingB = 0;
        unlockBits = 0;
    }

    /**
     * Reads the record back into the fields and returns whether that worked. A missing store makes
     * the non-creating open throw into the catch. A missing store, an empty store or a wrong
     * marker returns false before any field changes. A later exception also returns false, with
     * the fields read so far already set. After a good read, a non-negative time since the save
     * goes to decayStats.
     */
    public static boolean loadSave() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("dogz3d.sav", false);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            // Record id 1 is the store's first record; getRecord copies it into saveBuffer from
            // offset 0.
            recordStore.getRecord(1, saveBuffer, 0);
            recordStore.closeRecordStore();
            if (saveBuffer[210] != -17) {
                return false;
            }
            for (int i = 0; i < 11; ++i) {
                // The bands are derived again from the loaded values rather than stored.
                DogScreen.dogStats[i] = Game.readInt(saveBuffer, 0 + (i << 2));
                DogScreen.statTimers[i] = Game.readInt(saveBuffer, 44 + (i << 2));
                DogScreen.updateStatLevel(i);
            }
            decayTimer = Game.readInt(saveBuffer, 88);
            long savedTime = Game.readLong(saveBuffer, 92);
            // Time away is wall-clock time since the save. A clock set back gives a negative
            // value, which skips decay.
            long away = System.currentTimeMillis() - savedTime;
            unlockBits = Game.readInt(saveBuffer, 100);
            Game.volume = saveBuffer[104];
            vibrationOn = saveBuffer[105] != 0;
            adsBlocked = saveBuffer[106] != 0;
            byte savedLanguage = saveBuffer[107];
            // A language byte outside 0-6 keeps the current language.
            if (savedLanguage >= 0 && savedLanguage < 7) {
                Game.language = savedLanguage;
            }
            for (int i = 0; i < 40; ++i) {
                savedTextA[i] = saveBuffer[108 + i];
                savedTextB[i] = saveBuffer[148 + i];
            }
            gameStage = saveBuffer[188] & 0xFF;
            savedLevel = saveBuffer[189] & 0xFF;
            savedMode = saveBuffer[190];
            savedCoins = Game.readInt(saveBuffer, 191);
            savedVisits = Game.readInt(saveBuffer, 195);
            savedPlays = Game.readInt(saveBuffer, 199);
            // Bit 7, bits 6-5, 4-3 and 2-0 of byte 208; savedFlag needs three bits for 0-6. The
            // mask after each shift also strips the sign extension of the signed byte. For
            // example, byte 0xB6 (182) gives A=1, B=1, C=2 and flag 6.
            settingA = saveBuffer[208] >> 7 & 1;
            settingB = saveBuffer[208] >> 5 & 3;
            settingC = saveBuffer[208] >> 3 & 3;
            savedFlag = saveBuffer[208] & 7;
            for (int i = 0; i < 5; ++i) {
                petName[i] = saveBuffer[203 + i];
            }
            petName[5] = 0;
            // petName[5] is zeroed so the name ends within the five loaded bytes before lengthFrom
            // measures it.
            slotCount = AnimSequence.lengthFrom(petName, 0);
            if (away < 0L) {
                return true;
            }
            DogScreen.decayStats(away);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes every persistent field into saveBuffer at the offsets loadSave reads, then stores it
     * as record 1. The current time at offset 92 lets the next load age the stats. Any exception,
     * from the store or otherwise, returns false, and the buffer may then be partly updated.
     */
    public static boolean saveGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("dogz3d.sav", true);
            for (int i = 0; i < 11; ++i) {
                Game.writeInt(saveBuffer, 0 + (i << 2), DogScreen.dogStats[i]);
                Game.writeInt(saveBuffer, 44 + (i << 2), DogScreen.statTimers[i]);
            }
            Game.writeInt(saveBuffer, 88, decayTimer);
            Game.writeLong(saveBuffer, 92, System.currentTimeMillis());
            Game.writeInt(saveBuffer, 100, unlockBits);
            saveBuffer[104] = (byte) Game.volume;
            saveBuffer[105] = (byte) (vibrationOn ? 1 : 0);
            saveBuffer[106] = (byte) (adsBlocked ? 1 : 0);
            saveBuffer[107] = (byte) Game.language;
            for (int i = 0; i < 40; ++i) {
                saveBuffer[108 + i] = savedTextA[i];
                saveBuffer[148 + i] = savedTextB[i];
            }
            saveBuffer[188] = (byte) gameStage;
            saveBuffer[189] = (byte) savedLevel;
            saveBuffer[190] = (byte) savedMode;
            Game.writeInt(saveBuffer, 191, savedCoins);
            Game.writeInt(saveBuffer, 195, savedVisits);
            Game.writeInt(saveBuffer, 199, savedPlays);
            // settingA takes one bit, settingB and settingC two bits each and savedFlag three
            // (Hero keeps it in 0-6); a larger value would spill into the neighbouring field.
            // Example: 1, 1, 2, 6 packs to 128 + 32 + 16 + 6 = 182.
            saveBuffer[208] = (byte) (settingA << 7 | settingB << 5 | settingC << 3 | savedFlag);
            // In test mode, with stats 5, 6 and 10 all in the lowest band, byte 209 gets a random
            // flag: roll 0 gives 1, roll 1 gives 4 and any other roll 2. Otherwise byte 209 is -1.
            if (testMode && DogScreen.statLevels[6] == -3 && DogScreen.statLevels[5] == -3 && DogScreen.statLevels[10] == -3) {
                int roll = Game.randomRange(0, 2);
                int flag;
                if (roll == 0) {
                    flag = 1;
                } else if (roll == 1) {
                    flag = 4;
                } else {
                    flag = 2;
                }
                saveBuffer[209] = (byte) flag;
            } else {
                saveBuffer[209] = -1;
            }
            for (int i = 0; i < 5; ++i) {
                // Name bytes past slotCount are written as zero.
                if (i < slotCount) {
                    saveBuffer[203 + i] = petName[i];
                    continue;
                }
                saveBuffer[203 + i] = 0;
            }
            // The marker is written last; loadSave rejects a record without it.
            saveBuffer[210] = -17;
            // An empty store gets the record through addRecord; otherwise record 1 is overwritten.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * gameStage is saved as one byte at offset 188 and read back masked with 0xFF.
     */
    public static void unlockAll() {
        gameStage = 63;
    }

    /**
     * Starting stat values and their effect periods in ms: 30 s for stats 0-3 and 6, 150 s for 4
     * and 5, 60 s for 7, 180 s for 9 and 210 s for 8 and 10.
     */
    private static void resetStats() {
        DogScreen.dogStats[0] = 1500;
        DogScreen.dogStats[1] = 5000;
        DogScreen.dogStats[2] = 500;
        DogScreen.dogStats[3] = 5000;
        DogScreen.dogStats[4] = 5000;
        DogScreen.dogStats[5] = 5000;
        DogScreen.dogStats[6] = 5000;
        DogScreen.dogStats[7] = 10000;
        DogScreen.dogStats[8] = 5000;
        DogScreen.dogStats[9] = 5000;
        DogScreen.dogStats[10] = 5000;
        DogScreen.statTimers[0] = 30000;
        DogScreen.statTimers[1] = 30000;
        DogScreen.statTimers[2] = 30000;
        DogScreen.statTimers[3] = 30000;
        DogScreen.statTimers[4] = 150000;
        DogScreen.statTimers[5] = 150000;
        DogScreen.statTimers[6] = 30000;
        DogScreen.statTimers[7] = 60000;
        DogScreen.statTimers[8] = 210000;
        DogScreen.statTimers[9] = 180000;
        DogScreen.statTimers[10] = 210000;
        for (int i = 0; i < 11; ++i) {
            DogScreen.updateStatLevel(i);
        }
        decayTimer = 10000;
        // lastTick is reset so that the first tickDecay counts from now.
        lastTick = System.currentTimeMillis();
    }

    /**
     * Applies stat n's periodic effect when its timer runs out and adds its period back to that
     * timer. Stats 0-4 drop by 100, stats 5, 6, 7, 9 and 10 move by amounts built from other
     * stats' bands, and stat 8 changes only its timer. The stat is then clamped to 0-10000. Stats
     * 0, 1 and 6, which the HUD meters show, also set dirty bit 0.
     */
    private static void applyEffect(int n) {
        switch (n) {
            case 0: {
                DogScreen.dogStats[0] -= 100;
                DogScreen.statTimers[0] += 30000;
                Game.dogScreen.dirtyFlags |= 1;
                break;
            }
            case 1: {
                DogScreen.dogStats[1] -= 100;
                DogScreen.statTimers[1] += 30000;
                Game.dogScreen.dirtyFlags |= 1;
                break;
            }
            case 2: {
                DogScreen.dogStats[2] -= 100;
                DogScreen.statTimers[2] += 30000;
                break;
            }
            case 3: {
                DogScreen.dogStats[3] -= 100;
                DogScreen.statTimers[3] += 30000;
                break;
            }
            case 4: {
                DogScreen.dogStats[4] -= 100;
                DogScreen.statTimers[4] += 150000;
                break;
            }
            case 5: {
                // Bands 0 in stats 0 and 1 add 50 each, and each band of distance from 0 takes 50
                // away. With stat 4 at band 1 and stats 0 and 1 at 0, the change is 40 + 50 + 50 =
                // 140; at band -2 each it is 40 - 50 - 50 = -60.
                int diff = DogScreen.statLevels[4] * 40 + (-FixedMath.abs(DogScreen.statLevels[0]) + 1) * 50 + (-FixedMath.abs(DogScreen.statLevels[1]) + 1) * 50;
                DogScreen.dogStats[5] += diff;
                DogScreen.statTimers[5] += 150000;
                break;
            }
            case 6: {
                int diff = DogScreen.statLevels[5] * 60 + DogScreen.statLevels[4] * 20;
                DogScreen.dogStats[6] += diff;
                DogScreen.statTimers[6] += 30000;
                if (DogScreen.dogStats[6] < 0) {
                    DogScreen.dogStats[6] = 0;
                }
                if (DogScreen.dogStats[6] > 10000) {
                    DogScreen.dogStats[6] = 10000;
                }
                Game.dogScreen.dirtyFlags |= 1;
                break;
            }
            case 7: {
                // Example: stats 0 and 1 at band 0 and stat 5 at band 2 give -2000 + 500 + 500 +
                // 100 = -900.
                int diff = -2000 + (-FixedMath.abs(DogScreen.statLevels[0]) + 1) * 500 + (-FixedMath.abs(DogScreen.statLevels[1]) + 1) * 500 + DogScreen.statLevels[5] * 50;
                DogScreen.dogStats[7] += diff;
                DogScreen.statTimers[7] += 60000;
                break;
            }
            case 8: {
                DogScreen.statTimers[8] += 210000;
                break;
            }
            case 9: {
                int diff = DogScreen.statLevels[6] * 60 + DogScreen.statLevels[5] * 40 + DogScreen.statLevels[7] * 40;
                DogScreen.dogStats[9] += diff;
                int value = DogScreen.dogStats[9];
                // Stat 9 is then kept within 1000 of stat 8; with stat 8 at 5000 it stays in
                // 4000-6000.
                int upper = DogScreen.dogStats[8] + 1000;
                int lower;
                if ((lower = DogScreen.dogStats[8] - 1000) >= value) {
                    value = lower;
                }
                if (value > upper) {
                    value = upper;
                }
                DogScreen.dogStats[9] = value;
                DogScreen.statTimers[9] += 180000;
                break;
            }
            case 10: {
                int diff = DogScreen.statLevels[6] * 40;
                DogScreen.dogStats[10] += diff;
                DogScreen.statTimers[10] += 210000;
                break;
            }
            default:
                break;
        }
        if (DogScreen.dogStats[n] < 0) {
            DogScreen.dogStats[n] = 0;
        }
        if (DogScreen.dogStats[n] > 10000) {
            DogScreen.dogStats[n] = 10000;
        }
    }

    /**
     * Ages the stats for ms milliseconds away by counting whole periods per stat and capping each
     * total. Stats 0-3 lose 100 per 10 minutes, down to -2000, and stat 4 loses 100 per 50
     * minutes. Stats 5, 6, 7, 9 and 10 repeat their band-based change every 50, 10, 20, 60 and 70
     * minutes, capped at 500, 500, 1000, 500 and 300 either way. Each band is refreshed right
     * after its stat, so later stats read the new bands of earlier ones.
     */
    private static void decayStats(long ms) {
        for (int i = 0; i < 11; ++i) {
            switch (i) {
                case 0: {
                    int diff = 0;
                    // Example: 65 minutes away is 3900000 / 600000 = 6 periods, so stats 0-3 each
                    // lose 600.
                    int times = (int) (ms / 600000L);
                    for (int j = 0; j < times; ++j) {
                        diff -= 100;
                    }
                    if (diff > 2000) {
                        diff = 2000;
                    }
                    if (diff < -2000) {
                        diff = -2000;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 1: {
                    int diff = 0;
                    int times = (int) (ms / 600000L);
                    for (int j = 0; j < times; ++j) {
                        diff -= 100;
                    }
                    if (diff > 2000) {
                        diff = 2000;
                    }
                    if (diff < -2000) {
                        diff = -2000;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 2: {
                    int diff = 0;
                    int times = (int) (ms / 600000L);
                    for (int j = 0; j < times; ++j) {
                        diff -= 100;
                    }
                    if (diff > 2000) {
                        diff = 2000;
                    }
                    if (diff < -2000) {
                        diff = -2000;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 3: {
                    int diff = 0;
                    int times = (int) (ms / 600000L);
                    for (int j = 0; j < times; ++j) {
                        diff -= 100;
                    }
                    if (diff > 2000) {
                        diff = 2000;
                    }
                    if (diff < -2000) {
                        diff = -2000;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 4: {
                    int diff = 0;
                    int times = (int) (ms / 3000000L);
                    for (int j = 0; j < times; ++j) {
                        diff -= 100;
                    }
                    if (diff > 2000) {
                        diff = 2000;
                    }
                    if (diff < -2000) {
                        diff = -2000;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 5: {
                    int diff = 0;
                    // The bands do not change inside the loop, so the total is the per-period
                    // change times the count before the cap: three periods of 140 give 420.
                    int times = (int) (ms / 3000000L);
                    for (int j = 0; j < times; ++j) {
                        diff = diff + DogScreen.statLevels[4] * 40 + (-FixedMath.abs(DogScreen.statLevels[0]) + 1) * 50 + (-FixedMath.abs(DogScreen.statLevels[1]) + 1) * 50;
                    }
                    if (diff > 500) {
                        diff = 500;
                    }
                    if (diff < -500) {
                        diff = -500;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 6: {
                    int diff = 0;
                    int times = (int) (ms / 600000L);
                    for (int j = 0; j < times; ++j) {
                        diff = diff + DogScreen.statLevels[5] * 60 + DogScreen.statLevels[4] * 20;
                    }
                    if (diff > 500) {
                        diff = 500;
                    }
                    if (diff < -500) {
                        diff = -500;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 7: {
                    int diff = 0;
                    int times = (int) (ms / 1200000L);
                    for (int j = 0; j < times; ++j) {
                        diff = diff - 500 + (-FixedMath.abs(DogScreen.statLevels[0]) + 1) * 50 + (-FixedMath.abs(DogScreen.statLevels[1]) + 1) * 50 + DogScreen.statLevels[5] * 50;
                    }
                    if (diff > 1000) {
                        diff = 1000;
                    }
                    if (diff < -1000) {
                        diff = -1000;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                case 9: {
                    int diff = 0;
                    int times = (int) (ms / 3600000L);
                    for (int j = 0; j < times; ++j) {
                        diff = diff + DogScreen.statLevels[6] * 60 + DogScreen.statLevels[5] * 40 + DogScreen.statLevels[7] * 40;
                    }
                    if (diff > 500) {
                        diff = 500;
                    }
                    if (diff < -500) {
                        diff = -500;
                    }
                    DogScreen.dogStats[9] += diff;
                    int value = DogScreen.dogStats[9];
                    int upper = DogScreen.dogStats[8] + 1000;
                    int lower;
                    // As in applyEffect, stat 9 ends within 1000 of stat 8.
                    if ((lower = DogScreen.dogStats[8] - 1000) >= value) {
                        value = lower;
                    }
                    if (value > upper) {
                        value = upper;
                    }
                    DogScreen.dogStats[i] = value;
                    break;
                }
                case 10: {
                    int diff = 0;
                    int times = (int) (ms / 4200000L);
                    for (int j = 0; j < times; ++j) {
                        diff += DogScreen.statLevels[6] * 40;
                    }
                    if (diff > 300) {
                        diff = 300;
                    }
                    if (diff < -300) {
                        diff = -300;
                    }
                    DogScreen.dogStats[i] += diff;
                    break;
                }
                default:
                    break;
            }
            // Every stat, including 8, which has no case, is clamped and has its band refreshed.
            if (DogScreen.dogStats[i] < 0) {
                DogScreen.dogStats[i] = 0;
            }
            if (DogScreen.dogStats[i] > 10000) {
                DogScreen.dogStats[i] = 10000;
            }
            DogScreen.updateStatLevel(i);
        }
    }

    /**
     * Bands end at 500, 2000, 3500, 6500 and 8000, each inclusive: 2000 gives -2, 2001 gives -1
     * and 9000 gives 2.
     */
    private static void updateStatLevel(int statIndex) {
        int value = dogStats[statIndex];
        int level = value <= 500 ? -3 : (value <= 2000 ? -2 : (value <= 3500 ? -1 : (value <= 6500 ? 0 : (value <= 8000 ? 1 : 2))));
        DogScreen.statLevels[statIndex] = (byte) level;
    }

    /**
     * Advances the stat clocks by the real time since the last call, with a gap counted as at most
     * 100 ms. Every 10000 ms of counted time, each stat timer loses 10000, and a timer at 0 or
     * below triggers applyEffect. A 30000 ms timer therefore fires every third tick: 30000, 20000,
     * 10000, 0, and back to 30000.
     */
    public static void tickDecay() {
        long now = System.currentTimeMillis();
        elapsed = now - lastTick;
        if (elapsed > 100L) {
            elapsed = 100L;
        }
        lastTick = now;
        decayTimer = (int) (decayTimer - elapsed);
        if (decayTimer <= 0) {
            for (int i = 0; i < 11; ++i) {
                // A tick stands for 10000 ms. The overshoot stays in decayTimer: -40 becomes 9960
                // below, so the next tick comes 40 ms sooner and no time is lost or counted twice.
                DogScreen.statTimers[i] -= 10000;
                // applyEffect adds the period back, so the timer is positive again after it fires.
                if (DogScreen.statTimers[i] <= 0) {
                    DogScreen.applyEffect(i);
                    DogScreen.updateStatLevel(i);
                }
            }
            decayTimer += 10000;
        }
    }

    /**
     * Adds delta to one stat, clamps it to 0-10000 and refreshes its band. Stats 0, 1 and 6 also
     * mark the HUD meters for repaint.
     */
    public static void addStat(int statIndex, int delta) {
        DogScreen.dogStats[statIndex] += delta;
        if (DogScreen.dogStats[statIndex] < 0) {
            DogScreen.dogStats[statIndex] = 0;
        }
        if (DogScreen.dogStats[statIndex] > 10000) {
            DogScreen.dogStats[statIndex] = 10000;
        }
        DogScreen.updateStatLevel(statIndex);
        if (statIndex == 1) {
            Game.dogScreen.dirtyFlags |= 1;
        }
        if (statIndex == 0) {
            Game.dogScreen.dirtyFlags |= 1;
        }
        if (statIndex == 6) {
            Game.dogScreen.dirtyFlags |= 1;
        }
    }

    /**
     * Cheat screen, one row per stat 18 px apart from y 20. Each row has the stat's name, a bar
     * coloured by band and a line with value / 100 and the band. Everything uses
     * Graphics.drawString at fixed positions except the cursor, which uses the game font. Stat 7
     * at 10000, for example, has its row at y 146 with a full bar.
     */
    private static void drawStats(int selectedStat, Graphics g) {
        AnimSequence font = Game.font;
        g.setColor(0xFAFAFA);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        font.currentPalette = 1;
        g.setColor(255);
        g.drawString("DOG'S PARAMETERS", 88, 4, 17);
        for (int i = 0; i < 11; ++i) {
            String s = null;
            if (i == 5) {
                s = "HEALTH";
            } else if (i == 6) {
                s = "MOOD";
            } else if (i == 8) {
                s = "INTELLIGENCE";
            } else if (i == 9) {
                s = "OBEDIENCE";
            } else if (i == 0) {
                s = "FOOD";
            } else if (i == 1) {
                s = "WATER";
            } else if (i == 2) {
                s = "FOOD DIGESTION";
            } else if (i == 3) {
                s = "WATER DIGESTION";
            } else if (i == 7) {
                s = "ENERGY";
            } else if (i == 10) {
                s = "AFFECTION";
            } else if (i == 4) {
                s = "HYGIENE";
            }
            g.setColor(255);
            g.drawString(s, 10, 20 + 18 * i, 20);
            if (selectedStat == i) {
                font.drawText(g, cursorText, 8, 20 + 18 * i, 24);
            }
            g.setColor(0xBFBFBF);
            g.drawRect(10, 29 + 18 * i, 103, 5);
            byte statLevel = statLevels[i];
            int value = dogStats[i];
            if (statLevel == -3) {
                g.setColor(0xFF0000);
            } else if (statLevel == -2) {
                g.setColor(0xFF3300);
            } else if (statLevel == -1) {
                g.setColor(0xFF6600);
            } else if (statLevel == 0) {
                g.setColor(0xCC9900);
            } else if (statLevel == 1) {
                g.setColor(0x99CC00);
            } else if (statLevel == 2) {
                g.setColor(0x66FF00);
            }
            // The fill is value / 100 px, so 5000 fills 50 px inside the 103-px frame.
            g.fillRect(12, 31 + 18 * i, value / 100, 2);
            String line = new StringBuffer().append("V: ").append(value / 100).append(" L: ").append(statLevel).toString();
            g.setColor(255);
            g.drawString(line, 117, 25 + 18 * i, 20);
        }
    }

    public static int getStat(int statIndex) {
        return DogScreen.dogStats[statIndex];
    }

    public static int getStatLevel(int statIndex) {
        return statLevels[statIndex];
    }

    /**
     * Tests bit achievementId of unlockBits; id 3, for example, tests mask 8. Ids outside 0-11
     * give false.
     */
    public static boolean hasAchievement(int achievementId) {
        if (achievementId >= 0 && achievementId < 12) {
            if ((unlockBits & 1 << achievementId) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Ids outside 0-11 are ignored, which matches the range hasAchievement accepts.
     */
    public static void unlockAchievement(int achievementId) {
        if (achievementId >= 0 && achievementId < 12) {
            unlockBits |= 1 << achievementId;
        }
    }

    /**
     * Palettes 12 and above, or any palette when scaleLevel is 0, fall back to 0. The cached
     * images are dropped before being prepared again for the new palette.
     */
    public static void setHudPalette(int palette) {
        if (palette >= 12 || Game.scaleLevel == 0) {
            palette = 0;
        }
        Game.animSequences[Game.hudSet].imageCache = null;
        Game.animSequences[Game.hudSet].currentPalette = palette;
        Game.animSequences[Game.hudSet].prepareImages(palette, 0, -1, -1);
    }

    /**
     * Binds the two HUD sprites to their sequences. When the HUD set is loaded, it also derives
     * the feed-bar and play-row geometry from the height of HUD entry 1. Example with h 30 on a
     * 240-wide screen: iconPad 6, iconWidth 36, iconHeight 25, slotX 26, slotStep 37 and
     * slotOffset -15.
     */
    public final void initLayout() {
        this.arrowSprite.sequence = Game.animSequences[Game.menuSet];
        this.arrowSprite.init(10, 1, true, true, false, true, true);
        this.statusSprite.sequence = Game.animSequences[Game.hudSet];
        this.statusSprite.init(17, 1, true, true, false, true, true);
        this.statusSprite.setFlag(16);
        this.statusSprite.disable();
        if (Game.animSequences[Game.hudSet] != null) {
            int h = Game.animSequences[Game.hudSet].getEntryHeight(1);
            this.iconPad = h / 5;
            this.iconWidth = h + this.iconPad;
            this.iconHeight = this.iconWidth * 3 / 4 - 2;
            this.iconX = Game.screenWidth / 8;
            this.iconY = Game.screenHeight * 6 / 7;
            this.slotX = Game.screenWidth / 9;
            this.slotStep = (int) (Game.screenWidth * 0.153F + 0.5F);
            this.slotOffset = -Game.screenWidth / 16;
        }
    }

    /**
     * Detaches both sprites from their sequences; initLayout binds them again.
     */
    public final void releaseImages() {
        this.arrowSprite.sequence = null;
        this.statusSprite.sequence = null;
    }

    /**
     * Redraws the HUD parts flagged in dirtyFlags. Bit 1 (2) covers the band from viewTop +
     * viewHeight down and the play menu; bit 0 (1) covers the band above viewTop and the stat
     * meters. -1 marks everything and 0 skips painting. The flags are not cleared here.
     */
    public final void paint(Graphics g) {
        if (this.dirtyFlags == 0) {
            return;
        }
        if ((this.dirtyFlags & 2) != 0) {
            this.drawBottomBand(g);
            Game.animSequences[Game.hudSet].drawGlyph(g, 3, 0, Game.screenWidth, Game.screenHeight, 0, 0, 0);
            if (this.playOpen) {
                Game.animSequences[Game.hudSet].drawGlyph(g, 4, 0, 0, Game.screenHeight, 0, 0, 0);
            }
        }
        if ((this.dirtyFlags & 1) != 0) {
            this.drawTopBand(g);
        }
        // Scene 5, and scene 7 in phase 9, get no meters, play row or feed bar.
        if (Game.grid.sceneType != 5 && (Game.grid.sceneType != 7 || Game.scriptedStage.phase != 9)) {
            int moodX = (int) (Game.screenWidth * 0.15F);
            int foodX = (int) (Game.screenWidth * 0.72F);
            int waterX = (int) (Game.screenWidth * 0.48F);
            // The meters sit 4.6% of the screen width from the top, 2 px lower on screens that are
            // not small.
            int barY = (int) (Game.screenWidth * 0.046F) + (Game.smallScreen ? 0 : 2);
            if ((this.dirtyFlags & 1) != 0) {
                Game.animSequences[Game.hudSet].drawGlyph(g, 5, 0, moodX, barY, 0, 0, 0);
                Game.animSequences[Game.hudSet].drawGlyph(g, 11, 0, foodX, barY, 0, 0, 0);
                Game.animSequences[Game.hudSet].drawGlyph(g, 8, 0, waterX, barY, 0, 0, 0);
            }
            if ((this.dirtyFlags & 1) != 0) {
                int value = DogScreen.getStat(6);
                int level = DogScreen.getStatLevel(6);
                if (level < 2) {
                    // Bands -3 to 1 overlay glyph 15 + band, so glyphs 12 to 16; band 2 shows no
                    // overlay.
                    Game.animSequences[Game.hudSet].drawGlyph(g, 12 + level + 3, 0, moodX, barY, 0, 0, 0);
                }
                int range = (int) (Game.screenWidth * 0.21F + 0.5F);
                // The mood meter fills within the current band, each band's range mapping to the
                // full bar. On a 240-wide screen the range is 50, so a value of 5000 in band 0
                // fills (5000 - 3500) * 50 / 3000 = 25 px.
                int filled = level == -3 ? value * range / 500 : (level == -2 ? (value - 500) * range / 1500 : (level == -1 ? (value - 2000) * range / 1500 : (level == 0 ? (value - 3500) * range / 3000 : (level == 1 ? (value - 6500) * range / 1500 : (value - 8000) * range / 2000))));
                Game.animSequences[Game.hudSet].drawGlyph(g, 7, 0, moodX, barY, 0, 0, 0);
                g.setClip(moodX, 0, filled, 200);
                Game.animSequences[Game.hudSet].drawGlyph(g, 6, 0, moodX, barY, 0, 0, 0);
            }
            if ((this.dirtyFlags & 1) != 0) {
                int range = (int) (Game.screenWidth * 0.125F + 0.5F);
                // Stat 0 fills linearly over 0-10000. The range is 30 at width 240, so 1500 gives
                // 4 px.
                int filled = DogScreen.getStat(0) * range / 10000;
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                Game.animSequences[Game.hudSet].drawGlyph(g, 10, 0, foodX, barY, 0, 0, 0);
                g.setClip(foodX, 0, filled, 200);
                Game.animSequences[Game.hudSet].drawGlyph(g, 9, 0, foodX, barY, 0, 0, 0);
                // The status sprite is clipped to the part right of the fill.
                g.setClip(foodX + filled, 0, Game.screenWidth, Game.screenHeight);
                this.statusSprite.draw(g, foodX, barY);
            }
            if ((this.dirtyFlags & 1) != 0) {
                int filled = DogScreen.getStat(1) * (int) (Game.screenWidth * 0.125F + 0.5F) / 10000;
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                Game.animSequences[Game.hudSet].drawGlyph(g, 10, 0, waterX, barY, 0, 0, 0);
                g.setClip(waterX, 0, filled, 200);
                Game.animSequences[Game.hudSet].drawGlyph(g, 9, 0, waterX, barY, 0, 0, 0);
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (this.playOpen && (this.dirtyFlags & 2) != 0) {
                // Items are drawn from last to first; outside scene 0, slot 4 shows item 6.
                for (int k = this.visibleItems - 1; k >= 0; --k) {
                    if (Game.grid.sceneType != 0 && k == 4) {
                        this.drawMenuItem(g, 6);
                        continue;
                    }
                    this.drawMenuItem(g, k);
                }
            }
            if (this.feedOpen && !Game.hudHidden) {
                this.drawFeedBar(g);
            }
        }
    }

    /**
     * Draws an analogue clock in the top-right corner from sequence 4 and the device's local time.
     * Angles use 4096 steps per turn, clockwise from twelve, so 15 minutes is 1024 and the hour
     * hand at 3:30 is (12288 + 2048) / 12 = 1194. The hands start at the face centre, and their y
     * is subtracted because screen y grows downward.
     */
    public static void drawClock(Graphics g) {
        if (Game.animSequences[4] == null) {
            return;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int rx = Game.screenWidth - 1;
        Game.animSequences[4].drawGlyph(g, 0, 0, rx, 0, 0, 0, 0);
        // currentTimeMillis counts UTC; the zone offset gives the device's local time.
        long now = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        // The raw offset leaves out daylight saving, and hours are taken mod 12 for the dial.
        int hour = (int) (now / 3600000L) % 12;
        int min = (int) (now / 60000L) % 60;
        int minuteAngle = 4096 * min / 60;
        int hourAngle = (4096 * hour + 4096 * min / 60) / 12;
        int watchSize = Game.animSequences[4].getEntryWidth(0);
        // At scale level 0 the face counts as 18 px: half is 9, the minute hand 9 * 15 >> 4 = 8
        // and the hour hand 9 * 10 >> 4 = 5.
        if (Game.scaleLevel == 0) {
            watchSize = 18;
        }
        int half = watchSize + 1 >> 1;
        int handLength = half * 15 >> 4;
        int minuteDx = handLength * FixedMath.sin(minuteAngle) >> 16;
        int minuteDy = handLength * FixedMath.cos(minuteAngle) >> 16;
        int hourLen = half * 10 >> 4;
        int hourX = hourLen * FixedMath.sin(hourAngle) >> 16;
        int hourY = hourLen * FixedMath.cos(hourAngle) >> 16;
        int cx = rx - half;
        int cy = half;
        g.setColor(0);
        g.drawLine(cx, cy, cx + minuteDx, cy - minuteDy);
        g.drawLine(cx, cy, cx + hourX, cy - hourY);
    }

    /**
     * HUD bar input for one frame. With the feed bar open, it only leaves selection mode on a
     * direction key. With the play row open, mask 81920 enters selection mode on item 0. In that
     * mode, confirm acts through handlePressed, 65 returns to pointer mode with the pointer
     * centred, and 1032 and 260 step the item with wrap.
     */
    public final void updateBars(int deltaMs) {
        Pointer pointer = Game.pointer;
        this.statusSprite.advance(deltaMs);
        if (this.feedOpen) {
            if (Game.controlState == 3 && (Game.isKeyDown(4098) || Game.isKeyDown(65) || Game.isKeyDown(1032) || Game.isKeyDown(260))) {
                Game.controlState = 2;
            }
            return;
        }
        if (this.playOpen) {
            if (Game.isKeyPressed(81920)) {
                if (Game.controlState != 3) {
                    Game.controlState = 3;
                    this.selectedItem = 0;
                    this.selectItem(this.selectedItem);
                    Game.flushInput();
                }
            } else if (Game.controlState != 3) {
                return;
            }
            this.dirtyFlags |= 2;
            if (Game.controlState == 3 && Game.isKeyDown(262656)) {
                this.handlePressed();
            } else if (Game.controlState == 3 && (Game.isKeyDown(4098) || Game.isKeyDown(65) || Game.isKeyPressed(1032) || Game.isKeyPressed(260))) {
                if (Game.isKeyDown(65)) {
                    Game.controlState = 2;
                    pointer.setPosition(FixedMath.fromInt(Game.centerX), FixedMath.fromInt(Game.centerY));
                    pointer.placed = false;
                    pointer.mode = 0;
                    return;
                }
                if (Game.isKeyDown(4098)) {
                    return;
                }
                boolean dirLeft;
                if (Game.isKeyPressed(1032)) {
                    dirLeft = false;
                } else if (Game.isKeyPressed(260)) {
                    dirLeft = true;
                } else {
                    return;
                }
                // Item 6 is first turned back into slot 4 before stepping. With six items outside
                // scene 0, right from 6 gives 5 and left from 6 gives 3; right from 3 gives 4,
                // which is then shown as 6.
                if (dirLeft) {
                    if (this.selectedItem == 6) {
                        this.selectedItem = 4;
                    }
                    --this.selectedItem;
                    if (-1 == this.selectedItem) {
                        this.selectedItem = this.visibleItems - 1;
                    }
                } else {
                    if (this.selectedItem == 6) {
                        this.selectedItem = 4;
                    }
                    ++this.selectedItem;
                    if (this.visibleItems == this.selectedItem) {
                        this.selectedItem = 0;
                    }
                }
                if (this.selectedItem == 4 && Game.grid.sceneType != 0) {
                    this.selectedItem = 6;
                }
                this.selectItem(this.selectedItem);
                pointer.setActive(false);
            }
            if (Game.controlState == 3) {
                this.firstSelection = false;
                if (-1 != this.selectedItem) {
                    // In selection mode with an item selected, Game.check(1) is called on each
                    // frame.
                    Game.check(1);
                }
            }
            this.arrowSprite.advance(deltaMs);
        }
    }

    /**
     * Returns an item's touch area in the shared hitBox. Index 8 is the feed bar, from iconX past
     * its label. Play items span one slotStep from the row's top line to the screen bottom, with
     * item 6 using slot 4. Example with slotX 26, slotStep 37 and slotOffset -15: item 2 spans x
     * 85 to 122.
     */
    public final int[] getHitBox(int index) {
        if (index == 8) {
            byte[] bytes = Game.getText(4, 52);
            int w = Game.font.measureText(bytes) + 3;
            DogScreen.hitBox[0] = this.iconX;
            DogScreen.hitBox[2] = Game.viewTop + Game.viewHeight - Game.screenHeight / 15 - 3;
            DogScreen.hitBox[1] = this.iconX + this.iconWidth + w;
            DogScreen.hitBox[3] = this.iconY + this.iconHeight;
            return hitBox;
        }
        if (index == 6) {
            index -= 2;
        }
        DogScreen.hitBox[0] = this.slotStep * index + this.slotX + this.slotOffset;
        DogScreen.hitBox[1] = hitBox[0] + this.slotStep;
        DogScreen.hitBox[2] = Game.viewTop + Game.viewHeight - Game.screenHeight / 15 - 3;
        DogScreen.hitBox[3] = Game.screenHeight;
        return hitBox;
    }

    /**
     * Makes index the selected item and marks the play row for repaint when it changed. -1 leaves
     * selection mode; any other index enters it, deactivates the pointer and restarts the arrow.
     * It always returns true.
     */
    private boolean selectItem(int index) {
        if (index != this.selectedItem) {
            this.dirtyFlags |= 2;
        }
        this.selectedItem = index;
        if (-1 == index) {
            if (Game.controlState == 3) {
                Game.controlState = 2;
            }
        } else {
            Game.controlState = 3;
            Game.pointer.setActive(false);
        }
        if (-1 != index) {
            this.arrowSprite.init(10, 1, true, true, false, true, true);
        }
        return true;
    }

    /**
     * Draws the feed bar: a panel with the feed icon and label (4,52), centred below the view. The
     * label's '0' marks where an animated icon goes: the text is measured up to it, the '0'
     * becomes a space, and the icon player draws at the end of the prefix. While item 8 is
     * selected, the bar drops by iconPad.
     */
    private void drawFeedBar(Graphics g) {
        this.iconX = Game.screenWidth / 5;
        // iconY is 4 px below the view at 240 wide and scales with the screen width.
        this.iconY = Game.viewTop + Game.viewHeight + 4 * Game.screenWidth / 240;
        boolean hover = 8 == this.selectedItem;
        byte[] menuText = Game.getText(4, 52);
        int textWidth = Game.font.measureText(menuText);
        int barWidth = this.iconWidth + textWidth;
        int barX = Game.screenWidth - barWidth >> 1;
        int barY = this.iconY + (hover ? this.iconPad : 0);
        Game.drawPanel(g, barX, barY, barWidth, this.iconHeight, 0xFFFFFF, 0x505068);
        if (Game.animSequences[Game.feedIconSet] != null) {
            Game.animSequences[Game.feedIconSet].drawGlyph(g, 4, 0, barX + this.iconPad, this.iconY + (hover ? this.iconPad : 0) + this.iconHeight / 2, 0, 0, 0);
        }
        if (hover) {
            int arrowYOffset;
            if (Game.scaleLevel == 2) {
                arrowYOffset = 24;
            } else if (Game.scaleLevel == 1) {
                arrowYOffset = 30;
            } else {
                arrowYOffset = 15;
            }
            this.arrowSprite.draw(g, barX + barWidth - 15, barY + arrowYOffset);
        }
        boolean labelSelected = Game.dogScreen.selectedItem == 8;
        int textX = barWidth - textWidth + barX;
        int ix;
        for (ix = 0; ix < menuText.length; ++ix) {
            // cut the text at the '0' placeholder to measure its prefix
            if (menuText[ix] == 48) {
                menuText[ix] = 0;
                break;
            }
        }
        int prefixWidth = Game.font.measureText(menuText);
        menuText[ix] = 32;
        int textY = this.iconY + this.iconHeight / 2 + (labelSelected ? this.iconPad : 0);
        Game.drawText(g, menuText, textX, textY, 6, 1);
        Game.scriptedStage.iconPlayer.sequence = Game.animSequences[Game.feedIconSet];
        Game.scriptedStage.iconPlayer.draw(g, textX + prefixWidth, textY);
    }

    /**
     * Draws play item index at its slot on the bottom edge, with item 6 in slot 4. The selected
     * item uses the next glyph for its frame and icon, gets the arrow, and gets a label box to its
     * right; the box moves left if it would pass the screen edge.
     */
    private void drawMenuItem(Graphics graphics, int index) {
        int x = this.slotX + this.slotStep * index;
        int y = Game.screenHeight - (Game.smallScreen ? 0 : 2);
        if (6 == index) {
            x = this.slotX + this.slotStep * (index - 2);
        }
        boolean isSelected = index == this.selectedItem;
        Game.animSequences[Game.hudSet].drawGlyph(graphics, 0 + (isSelected ? 1 : 0), 0, x, y, 0, 0, 0);
        Game.animSequences[Game.iconSet].drawGlyph(graphics, this.itemIcons[index] + (isSelected ? 1 : 0), 0, x, y, 0, 0, 0);
        if (isSelected) {
            int offsetY = 0;
            if (Game.scaleLevel == 2) {
                offsetY = -12;
            }
            this.arrowSprite.draw(graphics, x, y + offsetY);
            int boxX = x + Game.screenWidth / 35;
            int boxY = y - Game.textHeight * 10 / 32;
            int textId = -1;
            // Text ids do not follow item order: item 5 takes 152, items 2-4 take 153-155, and
            // item 6 takes 156.
            switch (index) {
                case 0: {
                    textId = 150;
                    break;
                }
                case 1: {
                    textId = 151;
                    break;
                }
                case 2: {
                    textId = 153;
                    break;
                }
                case 3: {
                    textId = 154;
                    break;
                }
                case 4: {
                    textId = 155;
                    break;
                }
                case 5: {
                    textId = 152;
                    break;
                }
                case 6: {
                    textId = 156;
                    break;
                }
                default:
                    break;
            }
            if (textId != -1) {
                byte[] menuText = Game.getText(2, textId);
                int boxWidth = Game.font.measureText(menuText) * 5 / 4 + 6;
                int boxHeight = Game.font.getBaseHeight() * 5 / 4 + 3;
                // For example, a 60-px box at x 200 on a 240 screen moves to 179.
                if (boxX + boxWidth >= Game.screenWidth) {
                    boxX = Game.screenWidth - boxWidth - 1;
                }
                Game.drawText(graphics, boxX, boxY, boxWidth, boxHeight, 0xFFFFFF, menuText, 1);
            }
        }
    }

    /**
     * Counts of 7 or more become 6.
     */
    public final void setVisibleCount(int count) {
        this.visibleItems = count < 7 ? count : 6;
    }

    /**
     * The count is capped at 6.
     */
    public final void addVisible(int n) {
        this.visibleItems += n;
        if (this.visibleItems > 6) {
            this.visibleItems = 6;
        }
    }

    /**
     * Opening or closing the feed bar clears the selection.
     */
    public final void openFeed() {
        this.selectedItem = -1;
        this.feedOpen = true;
    }

    public final void closeFeed() {
        this.selectedItem = -1;
        this.feedOpen = false;
    }

    public final void openPlay() {
        this.playOpen = true;
    }

    public final void closePlay() {
        this.playOpen = false;
    }

    /**
     * Selects what a touch at (screenX, screenY) hits, unless keys are driving selection
     * (controlState 3). On the feed bar the result is item 8 or none. On the play row it is the
     * first matching slot, with the first slot stretched to x 0 and the last to the screen width
     * so that edge touches count.
     */
    public final void handleTouch(int screenX, int screenY) {
        if (Game.controlState == 3) {
            return;
        }
        Pointer pointer = Game.pointer;
        if (this.feedOpen) {
            boolean hit = false;
            int[] box = this.getHitBox(8);
            if (screenX >= box[0] && screenX <= box[1] && screenY >= box[2] && screenY <= box[3]) {
                this.selectItem(8);
                hit = true;
            }
            if (!hit) {
                this.selectItem(-1);
            }
            return;
        }
        if (this.playOpen) {
            boolean hit = false;
            this.selectItem(-1);
            for (int i = 0; i < this.visibleItems; ++i) {
                int idx = i;
                // As drawn by paint: outside view 0, slot 4 holds item 6.
                if (i == 4 && 0 != Game.grid.sceneType) {
                    idx = 6;
                }
                int[] slotBox = this.getHitBox(idx);
                if (i == 0) {
                    slotBox[0] = 0;
                }
                if (i == this.visibleItems - 1) {
                    slotBox[1] = (short) Game.screenWidth;
                }
                if (screenX >= slotBox[0] && screenX <= slotBox[1] && screenY >= slotBox[2] && screenY <= slotBox[3]) {
                    this.selectItem(idx);
                    hit = true;
                    break;
                }
            }
            // A hit deactivates the pointer and switches to selection mode; the first hit also
            // calls Game.check(1) once.
            if (hit) {
                pointer.setActive(false);
                Game.controlState = 3;
            }
            if (this.firstSelection && hit) {
                this.firstSelection = false;
                Game.check(1);
            }
        }
    }

    /**
     * A tap selects and acts at once, because handlePressed sees the selection handleTouch has
     * just made.
     */
    public final void handlePointer(int x, int y) {
        this.handleTouch(x, y);
        this.handlePressed();
    }

    /**
     * Fills the band from y 0 to viewTop - 1 with a vertical gradient chosen by view. Unlisted
     * views, and view 7 in phase 9, give black.
     */
    private void drawTopBand(Graphics graphics) {
        int colorA = 0;
        int colorB = 0;
        switch (Game.grid.sceneType) {
            case 0:
            case 6: {
                colorA = 10712662;
                colorB = 14660500;
                break;
            }
            case 1:
            case 5: {
                colorA = 7974946;
                colorB = 10604102;
                break;
            }
            case 2: {
                colorA = 13942453;
                colorB = 15722209;
                break;
            }
            case 3: {
                colorA = 10978703;
                colorB = 12426405;
                break;
            }
            case 4: {
                colorA = 5353701;
                colorB = 8836862;
                break;
            }
            case 7: {
                if (Game.scriptedStage.phase == 9) {
                    colorA = 0;
                    colorB = 0;
                    break;
                }
                colorA = 6852700;
                colorB = 9244935;
                break;
            }
            case 11: {
                colorA = 38396;
                colorB = 61183;
                break;
            }
            default:
                break;
        }
        DogScreen.fillGradient(graphics, 0, 0, Game.viewWidth, Game.viewTop - 1, colorA, colorB);
    }

    /**
     * Fills the band from viewTop + viewHeight to the screen bottom with the gradient for the
     * view.
     */
    private void drawBottomBand(Graphics g) {
        int colorA = 0;
        int colorB = 0;
        switch (Game.grid.sceneType) {
            case 0:
            case 6: {
                colorA = 14992037;
                colorB = 13538934;
                break;
            }
            case 1:
            case 5: {
                colorA = 12905357;
                colorB = 11127895;
                break;
            }
            case 2: {
                colorA = 16643566;
                colorB = 15717063;
                break;
            }
            case 3: {
                colorA = 13612989;
                colorB = 12163234;
                break;
            }
            case 4: {
                colorA = 14996427;
                colorB = 13085861;
                break;
            }
            case 7: {
                if (Game.scriptedStage.phase == 9) {
                    colorB = 0;
                    colorA = 0;
                    break;
                }
                colorA = 12440434;
                colorB = 9028151;
                break;
            }
            case 11: {
                colorA = 3471359;
                colorB = 2862333;
                break;
            }
            default:
                break;
        }
        int t = Game.viewTop + Game.viewHeight;
        int h = Game.screenHeight - t;
        DogScreen.fillGradient(g, 0, t, Game.viewWidth, h, colorA, colorB);
    }

    /**
     * Draws h + 1 horizontal lines from y to y + h, moving each channel linearly from colorA to
     * colorB. h must be above 0, since every step divides by it. Example, h 4 with red going from
     * 0 to 200: 0, 50, 100, 150, 200. The colour is reset to 0 at the end.
     */
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int colorA, int colorB) {
        int i;
        int r1 = (colorA >> 16) & 0xFF;
        int g1 = (colorA >> 8) & 0xFF;
        int b1 = colorA & 0xFF;
        int r2 = (colorB >> 16) & 0xFF;
        int g2 = (colorB >> 8) & 0xFF;
        int b2 = colorB & 0xFF;
        for (i = 0; i <= h; ++i) {
            g.setColor(r1 + (r2 - r1) * i / h, g1 + (g2 - g1) * i / h, b1 + (b2 - b1) * i / h);
            g.drawLine(x, y + i, x + w, y + i);
        }
        g.setColor(0);
    }

    /**
     * Acts on the selected item. Item 8 on the feed bar returns to game state 0. In the play row
     * nothing happens while Game.progress is busy. Otherwise items 0 and 1 both go to game state 3
     * (they differ in waterSelected), 2 to 6, 3 to 9 and 5 to 19, and item 4 changes scene. Every
     * handled play-row press clears Game.dirty and plays sound 2.
     */
    private void handlePressed() {
        int selected = this.selectedItem;
        if (this.feedOpen && 8 == selected) {
            Game.changeGameState(0);
            return;
        }
        if (!Game.progress.isBusy() && this.playOpen && -1 != selected) {
            switch (selected) {
                case 0: {
                    Game.waterSelected = false;
                    Game.pointer.setActive(false);
                    Game.changeGameState(3);
                    Game.check(2);
                    break;
                }
                case 1: {
                    Game.waterSelected = true;
                    Game.changeGameState(3);
                    Game.check(3);
                    break;
                }
                case 2: {
                    Game.changeGameState(6);
                    Game.check(24);
                    break;
                }
                case 3: {
                    Game.changeGameState(9);
                    Game.check(31);
                    break;
                }
                case 4: {
                    Game.changeScene(3);
                    break;
                }
                case 5: {
                    Game.changeGameState(19);
                    break;
                }
                case 6: {
                    // This vector comes from Game.obtainVector and goes back through releaseVector
                    // at the end of the case.
                    FixedMath menu = Game.obtainVector("GameMenu.java");
                    Game.grid.pickFreeCell(menu);
                    Game.sendToPanel(menu);
                    Game.waitForPanel();
                    FixedMath body = Game.pointer.getBody();
                    Game.findObject(186).setLocalPos(body);
                    Game.changeGameState(10);
                    // Progress stages 50-52 fall back to 49.
                    if (Game.progress.stage > 49 && Game.progress.stage < 53) {
                        Game.progress.stage = 49;
                    }
                    if (Game.check(47)) {
                        Game.grid.cellToPoint(10, 18, menu);
                        Game.sendToPanel(menu);
                    }
                    Game.releaseVector(menu);
                    break;
                }
                case 8: {
                    Game.changeGameState(0);
                    break;
                }
                default: {
                    Game.changeGameState(0);
                    break;
                }
            }
            Game.dirty = false;
            Game.playSound(2, 1);
        }
    }

    /**
     * Reads the 15 link properties from the application descriptor, on the first call only. Blank
     * values and "no" become null. Entry 14 must be a number, a dash and a URL, and only the URL
     * is kept. When that form fails it becomes DEL, which includes a missing value, since indexOf
     * then throws. availableLinks counts entries not marked DEL and skips null ones from index 3
     * on, so with every property absent it ends at 3.
     */
    private static void loadUrls() {
        if (appUrls == null) {
            String[] keys = {"URL-MB3D", "URL-BRBO", "URL-ASR3", "URL-WH-MD3D", "URL-WH-DEHO", "URL-WH-LOST", "URL-WH",
                    "URL-BS-MMN", "URL-BS-BBRK", "URL-BS-MP3D", "URL-BS", "URL-SIMULATIONS", "URL-OPERATOR", "URL-DOG3",
                    "URL-RECOMMEND"};
            if (rfBuild) {
                keys[9] = "URL-BS-RF73";
            }
            appUrls = new String[15];
            for (int i = 0; i < 15; ++i) {
                String url = Game.midlet.getAppProperty(keys[i]);
                if (url != null) {
                    if ((url = url.trim()).length() == 0) {
                        url = null;
                    } else if (url.toLowerCase().equals("no")) {
                        url = null;
                    } else {
                        url.equalsIgnoreCase("DEL");
                    }
                }
                DogScreen.appUrls[i] = url;
                if (i == 14) {
                    // the recommend entry has the form "<number>-<url>"
                    try {
                        int sepIndex = url.indexOf("-");
                        if (sepIndex < 0) {
                            DogScreen.appUrls[14] = "DEL";
                        } else {
                            Integer.parseInt(url.substring(0, sepIndex).trim());
                            DogScreen.appUrls[14] = url.substring(sepIndex + 1).trim();
                        }
                    } catch (Exception e) {
                        DogScreen.appUrls[14] = "DEL";
                    }
                }
            }
            availableLinks = 15;
            for (int i = 0; i < 15; ++i) {
                if (appUrls[i] != null && appUrls[i].equalsIgnoreCase("DEL")) {
                    availableLinks--;
                } else if (i > 2 && appUrls[i] == null) {
                    availableLinks--;
                }
            }
        }
    }

    public static void collectGarbage() {
        System.gc();
    }
}
