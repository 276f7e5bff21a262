import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's Canvas and core: every piece of game state lives here in statics, and the main loop
 * drives MenuController's state machine.
 */
public class GameState extends SceneEngine {

    // ======== state machine, main loop, lifecycle, options and menu state ========
    // ---- state machine ----

    /** The current state (1..45); 10 is the battle. */
    static int state;
    /** The state that was left by the last switch. */
    static int lastState = -1;
    /** A state switch asked for by setting a value: -1 none, 0 back, otherwise the state. */
    static int nextState = -1;
    /** The switch that MenuController.advanceScreen applies at the next frame boundary. */
    static int pendingScreen = -1;
    /** The state being left, read by advanceScreen into lastState. */
    static int nextScreen = -1;
    /** Ring of the last five states, for "back" (pendingScreen 0). */
    static int[] history;
    static int historyDepth;
    /** True from startGame on: the dispatcher then skips SceneController's hooks until boot ends. */
    static boolean inEvent;
    static boolean initDone;
    static int startStep;

    // ---- options screen (state 45) and menu focus ----

    /** Focusable elements of options menu 70, top to bottom (link, music, sound, extra, pass, info, resume). */
    static byte[] altItems;
    /** Help topic elements of menu 71. */
    static byte[] mainItems;
    /** The menu element that holds the focus (-1 none). */
    static int focusElem = -1;
    /** The menu element the focus should move to. */
    static int focusTarget = -1;
    static int cursorCol = -1;
    static boolean selectionDone;
    static boolean selectionPending;
    static boolean redrawNeeded;
    static boolean pendingExit;
    static boolean locked;
    static int currentMenu = -1;
    static int menuKind;
    /** The screen the options (45) and the refine browser (25) go back to. */
    static int returnScreen = 6;
    static int overlayId = -1;
    static int bgIndex;
    static int bgTile;
    static int slideBase = -1;
    static int slidePos;
    static int slideRange;
    static int dragOffset;
    static int dragLimit;
    static boolean hasPass;
    /** Music on (options toggle 0). */
    static boolean soundOn = true;
    /** Menu, element and on/off label elements of the two options toggles. */
    static int[] flagTargets;
    static int[] flagA;
    static int[] flagB;
    static int[] flagC;
    /** Stored option bits (FlagStore); bits 0 and 1 are the two sound toggles. */
    static int[] flagBits;
    static long tickStartMs;

    // ---- main menu list 76 ----

    static byte[] itemIds;
    static byte[] itemSlots;
    static byte listCount;
    static int scrollOffset;
    static int scrollBase;
    static int scrollY;
    static int rowGap;

    // ---- virtual cursor, markers and units ----

    static int activeTab = -1;
    static int animState;
    static boolean cursorCentered;
    static int prevCursorX;
    static int prevCursorY;
    static int moveSpeed = 10;
    static int zoomPercent = 100;
    static boolean hasTarget;
    static boolean targetSet;
    static int[][] unitSlots;
    static boolean skipIntro;
    static Object dialogA;
    static BattleUnit pendingUnit;
    static ObjectList pendingRemovals;
    static ObjectList reserveUnits;
    static ObjectList summonedUnits;
    static int prevMode;

    // ---- packs and caches ----

    /** 5-int records: pack id, sprite index, 3 more. */
    static int[] packTable;
    static int[] bonusA;
    static int[] bonusB;
    static int[][] cachedSlots;
    /** LotteryScene's and MissionMenu's names of the "/4" sprite array, set to it in init. */
    static Clock[] spriteBank;
    static Clock[] spriteSets;

    // ---- boot and saves ----

    static boolean hasRecord;
    static boolean isTrial;
    static boolean saveDisabled;

    // ---- main loop ----

    /** The game object (GameState is the one Canvas). */
    static GameState gameInstance;
    /** Bumped by every start of the loop; a loop thread runs while its number is current. */
    static volatile int loopGeneration;
    static volatile boolean loopRunning;
    /** One frame at a time, even while an old loop thread finishes its last frame. */
    static final Object frameLock = new Object();
    static boolean initialized;

    // ---- lifecycle ----

    public GameState(MIDlet midlet, Display display) {
        super(midlet, display);
        gameInstance = this;
        setFullScreenMode(true);
        if (display != null) {
            display.setCurrent(this);
        }
    }

    /** One-time start: core tables, key map, boot state 4 and the loop thread. */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        history = new int[5];
        spriteBank = spriteSheets;
        spriteSets = spriteSheets;
        MenuController.registerKeyMappings();
        MenuController.startGame();
        startLoop();
    }

    /** Boot step of state 4: the menu, cursor and option tables MenuController works on. */
    static void initResources() {
        // slots 0..4 are the markers drawUnitSlots draws; the battle also keeps slot 5
        unitSlots = new int[6][3];
        cachedSlots = new int[8][];
        pendingRemovals = new ObjectList();
        reserveUnits = new ObjectList();
        summonedUnits = new ObjectList();
        // bits 0 and 1: music and sound effects on
        flagBits = new int[] {3};
        altItems = new byte[] {8, 14, 15, 9, 21, 24, 25};
        mainItems = new byte[] {5, 6, 7, 8, 9};
        flagTargets = new int[] {70, 70, 46};
        flagA = new int[] {14, 15, 8};
        flagB = new int[] {16, 17, 16};
        flagC = new int[] {18, 19, 17};
        itemIds = new byte[12];
        itemSlots = new byte[12];
        for (int i = 0; i < 12; i++) {
            itemIds[i] = (byte) (i + 1);
            itemSlots[i] = -1;
        }
        packTable = new int[0];
        bonusA = new int[0];
        bonusB = new int[0];
    }

    /** Every startApp: the game asks for the screen back and goes on as when it is shown. */
    public void resume() {
        // Only when another displayable took the screen: asking again for the current one (or for
        // the one the constructor already asked for) makes the display send a late hideNotify.
        Display display = Platform.display;
        if (display != null && display.getCurrent() != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        showNotify();
    }

    /**
     * The canvas is shown (it asks for nothing: during showNotify the display may still report
     * the screen it leaves): the loop runs. Harmless when already running.
     */
    protected void showNotify() {
        boolean wasPaused = paused;
        paused = false;
        // the time away is credited once, by the city (pauseTime): the first frame after a pause
        // is measured from here, not from the last frame before it
        if (wasPaused) {
            Platform.frameStart = 0;
        }
        if (initialized && !loopRunning) {
            running = true;
            startLoop();
        }
        // The pause stopped every sound: the music that played goes on from its start.
        if (wasPaused && SoundPlayer.currentMusic >= 0) {
            SoundPlayer.playMusic(SoundPlayer.currentMusic);
        }
        repaint();
    }

    /** pauseApp or focus loss: sounds stop, the loop ends and the pause time is kept. */
    public void pause() {
        if (paused && !loopRunning) {
            return;
        }
        paused = true;
        interrupted = true;
        SpriteEngine.shutdownSound();
        // The first pause mark is kept until the city credits the time away.
        if (pauseTime == 0L) {
            pauseTime = System.currentTimeMillis();
        }
        running = false;
        loopRunning = false;
        loopGeneration++;
    }

    protected void hideNotify() {
        pause();
    }

    /** Exit bookkeeping: the exit time goes into the save for the offline reward at next start. */
    static void saveOnExit() {
        if (udtBuffer == null) {
            return;
        }
        long away = pauseTime != 0L ? pauseTime : System.currentTimeMillis();
        GameHelper.writeLong(pauseTimeKey, away);
    }

    void startLoop() {
        loopRunning = true;
        final int generation = ++loopGeneration;
        new Thread() {
            public void run() {
                loop(generation);
            }
        }.start();
    }

    /**
     * The main loop of one start: one frame per pass, capped at Platform.frameLimit frames a
     * second, while the generation it was started with is current.
     */
    void loop(int generation) {
        while (loopRunning && generation == loopGeneration) {
            synchronized (frameLock) {
                if (generation != loopGeneration) {
                    break;
                }
                frame();
            }
            Platform.endFrame();
        }
    }

    /**
     * Held while a frame updates the game and while it paints: a paint on the display's thread
     * never sees a state half switched or half updated. It is not held while the frame waits for
     * its paint (serviceRepaints).
     */
    static final Object paintLock = new Object();

    /** Switch, timers, update, paint. */
    void frame() {
        synchronized (paintLock) {
            Platform.beginFrame();
            frameDelta = Platform.frameTime;
            if (nextState != -1) {
                pendingScreen = nextState;
                nextState = -1;
            }
            if (pendingScreen != -1) {
                MenuController.dispatchEvent(state, 1);
                // the building a list was opened for is let go when the list is left (not for options)
                if ((state == 21 || state == 32 || state == 33) && pendingScreen != 45) {
                    selectedUnit = null;
                }
                nextScreen = state;
                boolean back = pendingScreen == 0 && historyDepth > 0;
                MenuController.advanceScreen();
                // The loading state is passed through, never gone back to (leaving it drops its
                // load data): back from its target returns to the state before the load.
                if (!back && nextScreen == 2) {
                    historyDepth--;
                    rebindSprites();
                }
                // The new state's GUI has no selection yet: its first highlight must select.
                cursorRow = -1;
                cursorCol = -1;
                MenuController.updateActiveFlag();
                MenuController.dispatchEvent(state, 0);
                // the saved map a load restored (SaveData.loadConfig) is placed by the state it enters
                restoringGame = false;
            }
            MissionMenu.updateTimers(frameDelta);
            MenuController.dispatchEvent(state, 2);
            MenuScreens.endFrame();
        }
        repaint();
        serviceRepaints();
    }

    /**
     * After a load: the units kept across it (the map, both armies) that still hold a sheet the
     * load released take the one loaded in its place; their animation goes on.
     */
    static void rebindSprites() {
        ObjectList[] lists = {units, playerUnits, enemyUnits, activeUnits};
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                BattleUnit u = (BattleUnit) lists[l].elementAt(i);
                if (u.sprite != null && u.sprite.sprite != null && u.sprite.sprite.isReleased()
                        && u.spriteId >= 0 && u.spriteId < sprites.length && sprites[u.spriteId] != null) {
                    u.sprite.sprite = sprites[u.spriteId];
                }
            }
        }
    }

    /** Called by DeviceCanvas.paint with the back buffer: the current state paints. */
    public void drawContent(Graphics g) {
        if (!initialized) {
            return;
        }
        synchronized (paintLock) {
            Platform.setGraphics(g);
            MenuController.dispatchEvent(state, 3);
        }
    }

    // ---- states handled by the core ----

    /**
     * State 3: a short pass-through before pendingTarget. Its first frames show the intro
     * (SceneController draws it when pendingTarget is 15); the back key goes on at once.
     */
    static void handleScreen3(int msg) {
        switch (msg) {
            case 0:
                frameCount = 0;
                break;
            case 2:
                if (frameCount >= 5) {
                    selectTarget(pendingTarget, pendingTargetArg);
                }
                break;
            case 3:
                Platform.setColor(0);
                Platform.fillRect(0, 0, 320, 240);
                break;
        }
    }

    /**
     * State 17, options entry 9: the promotion screen. It has content only while the promotion
     * service is ready; otherwise it returns to the options.
     */
    static void handleScreen17(int msg) {
        switch (msg) {
            case 0:
                igpActive = Platform.adService.isReady();
                break;
            case 1:
                igpActive = false;
                break;
            case 2:
                if (!igpActive) {
                    MenuController.openMenuAt(true, true);
                }
                break;
            case 3:
                Platform.setColor(0);
                Platform.fillRect(0, 0, 320, 240);
                break;
        }
    }

    /**
     * State 18: navigation popup 105. Activating it (or the back key, in SceneController) goes to
     * navTarget.
     */
    static void handleScreen18(int msg) {
        switch (msg) {
            case 0:
                SceneHelper.show(105);
                break;
            case 1:
                SceneHelper.hide(105);
                break;
            case 2:
                if (MenuScreen.getPendingSelection(105) != -1) {
                    SoundPlayer.playSound(90);
                    SceneHelper.hide(105);
                    if (directNav) {
                        changeState(navTarget);
                    } else {
                        changeStateWith(navTarget, true, navArg);
                    }
                }
                break;
        }
    }

    /** State 41: the energy and currency shop, run by the shop screen like states 22, 23 and 28. */
    static void handleScreen41(int msg) {
        ShopMenu.onStateChange(msg);
    }

    // ---- boot and options helpers called by MenuController ----


    /** Game data is the udt save that state 1 reads (SceneController.loadFirstData). */
    static void loadGameData() {
    }

    /** End of the options screen: the About overlay 102 is gone, its timer stops. */
    static void onEndMenuClosed() {
        tickStartMs = 0L;
    }

    /** Leaving the options screen: its menus close and the two sound toggles are stored. */
    static void onMenuScreenExit() {
        MenuManager.close(70);
        MenuManager.close(71);
        MenuManager.close(72);
        MenuManager.close(73);
        if (overlayId != -1) {
            MenuManager.close(overlayId);
            overlayId = -1;
        }
        FlagStore.setFlag(flagBits, 0, soundOn);
        FlagStore.setFlag(flagBits, 1, Game.musicOn);
    }

    /** About page (72): the text starts at its top. */
    static void prepareEndMenu() {
        dragOffset = 0;
    }

    /** Shows or hides the given GUI scenes, e.g. tab panel 40 before screen 33 switches tabs. */
    static void setBlockedItems(int[] ids, boolean shown) {
        for (int i = 0; i < ids.length; i++) {
            if (shown) {
                SceneHelper.show(ids[i]);
            } else {
                SceneHelper.hide(ids[i]);
            }
        }
    }

    static void setLoading(boolean on) {
        loading = on;
    }

    static void setRunning(boolean on) {
        running = on;
    }

    // ======== device ========
    /** A special key status (one of the two the device reports for its side keys) is on. */
    static boolean specialKeyStatus;

    // ======== loading, sprite sets and sounds ========
    // ---- resource loader (SoundPlayer): packs "/0".."/8" ----

    /**
     * Per pack 0..8 and entry: state bits 1 pending, 2 marked for release, 4 loaded; bits 16..31
     * the extra value of the last request (SoundPlayer.getResourceRange). SoundPlayer.resetTileFlags
     * makes the rows.
     */
    static int[][] resourceFlags;
    /** Load flags and extra value of each pending request, by pack and entry. */
    static int[][] requestFlags;
    static int[][] requestExtra;
    /** Font sprites of pack "/2": 0..2 the current language's fonts, 3 a font, 4 the inline icons. */
    static Clock[] spritesUi = new Clock[11];

    /** 1 = the special start (the loading screen shows sprite 108 and elements 1/2 of scene 4). */
    static int startMode;
    /** A session is loaded: the loading screen then skips the save-and-reset before a load. */
    static boolean loaded;
    static int loadCounter;
    /** Pack being loaded; -1 = the release-and-queue pass comes first. */
    static int currentPack;
    /** All packs are loaded; the screen waits for a key when loadFlag is set. */
    static boolean loadComplete;
    /** Entries requested and entries loaded so far, per pack, for the load under way. */
    static int[] packTotals;
    static int[] packDone;
    /** Share of the progress bar per pack (summing to 100) of the load under way. */
    static byte[] loadData;
    /** The state entered when the load ends. */
    static int loadTarget;
    /** Wait for a key before entering loadTarget. */
    static boolean loadFlag;
    /** The release pass frees every entry of a pack, not only those marked. */
    static boolean forceReload;
    /** Shares of the progress bar per pack for the map load (setCurrentLevel). */
    static byte[] pendingData = {0, 0, 5, 15, 50, 0, 5, 0, 25};
    /** Entry of pack "/3" that holds the map to load (5 = the main map). */
    static int pendingLevel = 5;
    /** Bytes of the "/3" entry being parsed. */
    static byte[] nextData;

    /**
     * Asks for entry index of pack `pack` for the load under way: a loaded entry is kept (its
     * release mark is cleared) unless reload is set, when it is released and loaded again; any
     * other entry becomes pending with its load flags and extra value, counted once in packTotals.
     * Outside a load only the flags and extra value are kept.
     */
    static void requestLoadEx(String pack, int index, int flags, int extra, boolean reload) {
        int group = SoundPlayer.parseGroupId(pack);
        int[] row = resourceFlags[group];
        if (index < 0 || index >= row.length) {
            return;
        }
        if (requestFlags == null) {
            requestFlags = new int[resourceFlags.length][];
            requestExtra = new int[resourceFlags.length][];
        }
        if (requestFlags[group] == null || requestFlags[group].length != row.length) {
            requestFlags[group] = new int[row.length];
            requestExtra[group] = new int[row.length];
        }
        requestFlags[group][index] = flags;
        requestExtra[group][index] = extra;
        row[index] = (row[index] & 0xFFFF) | ((extra & 0xFFFF) << 16);
        if (packTotals == null) {
            // no load under way: nothing would load it
            return;
        }
        if ((row[index] & 4) != 0 && !reload) {
            row[index] &= ~2;
            return;
        }
        if ((row[index] & 1) != 0) {
            return;
        }
        row[index] |= 1;
        packTotals[group]++;
    }

    /** Loads the first pending entry of the pack into arr (one per call); returns its index. */
    static int loadNextSprite(String pack, Clock[] arr) {
        int group = SoundPlayer.parseGroupId(pack);
        int[] row = resourceFlags[group];
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 1) == 0) {
                continue;
            }
            int flags = requestFlags != null && requestFlags[group] != null ? requestFlags[group][i] : 0;
            int extra = requestExtra != null && requestExtra[group] != null ? requestExtra[group][i] : -1;
            SoundPlayer.loadSprite(group, arr, i, flags, extra);
            return i;
        }
        return -1;
    }

    /** Release pass of a sprite pack: frees every entry marked for release (all with forceReload). */
    static void loadSpriteSet(int group, Clock[] arr) {
        if (resourceFlags == null) {
            return;
        }
        int[] row = resourceFlags[group];
        for (int i = 0; i < row.length; i++) {
            int flags = SoundPlayer.getResourceFlags(group, i);
            if ((flags & 2) != 0 || forceReload) {
                SoundPlayer.releaseSprite(group, arr, i, flags);
            }
        }
    }

    static void setLoadingMode(boolean force) {
        forceReload = force;
    }

    /** Load flag 4: builds the sprite's module images in palette extra (-1 = palette 0). */
    static void applyFlagA(Clock sprite, int index, int extra) {
        sprite.setRect(extra < 0 ? 0 : extra, 0, -1, -1);
    }

    /** Load flag 128: builds the sprite's module images in every palette. */
    static void applyFlagB(Clock sprite, int index, int extra) {
        for (int p = 0; p < sprite.paletteCount; p++) {
            sprite.setRect(p, 0, -1, -1);
        }
    }

    /** Drops the rows of an array (and theirs, for nested arrays) so they can be collected. */
    static void freeArray(Object array) {
        if (array instanceof Object[]) {
            Object[] rows = (Object[]) array;
            for (int i = 0; i < rows.length; i++) {
                freeArray(rows[i]);
                rows[i] = null;
            }
        }
    }

    static void releaseTiles(Tile[][] grid) {
        freeArray(grid);
    }

    // ---- stage data ("/3") ----

    /** A tile of the given type: a copy of the first tile definition of that terrain. */
    static Tile createTile(int type) {
        Tile tile = tileMap == null ? null : SoundPlayer.findMapObject(type, true);
        if (tile == null) {
            tile = new Tile();
            tile.setTerrain(type);
        }
        return tile;
    }

    /** The next signed byte of the stream SaveData is reading. */
    static byte readByte() {
        return SaveData.readByte();
    }

    /** Two lists of the stage, emptied when the stage is released. */
    static Vector pendingA = new Vector();
    static Vector pendingB = new Vector();
    /** Units kept in memory across a reload of the stage: the map's own are read and dropped. */
    static boolean replayMode;
    /** A map was parsed; the saved session still has to be applied. */
    static boolean busy;
    static boolean sessionReady;
    /** Time of the session restored with the map (GameHelper.readLong(sessionKey)). */
    static long sessionTime;
    /** Save ("udt") offset of the session time, a long. */
    static int sessionKey = 362;
    static int streamCount;
    /** Scratch rect for SoundPlayer.applyUnitTiles. */
    static int[] mapTileTable = new int[4];
    /**
     * Pairs {x, sprite id} of extra sprites loaded with the map; none: the map's tile and marker
     * sheets (17..21) are asked for by number.
     */
    static int[] stageList = new int[0];
    /** The four sections of the layer table (SoundPlayer.parseResourceTable). */
    static short[] indexA;
    static short[] indexB;
    static short[] indexC;
    static short[] indexD;
    static short[] sizesA;
    static short[] sizesD;
    static short[][] layerA;
    static short[][] layerB;
    static short[][] layerC;
    static short[][] layerD;

    // ---- language and fonts ----

    static int languageIndex;
    /** Per language: 15 = its fonts load without the configure step, 17 = right-to-left. */
    static int[] languageFlags = {0, 0};
    static String[] languageNames = {"en", "fr"};
    /** Inline icon characters of the fonts and their advance and y offset (SoundPlayer.buildCharMap). */
    static char[] charSet;
    static int[] charPos;

    /** Text textId with value in place of its argument: the loading screen's percent label. */
    static String setValueText(int textId, String value) {
        return formatText(textId, value);
    }

    // ---- sound ----

    /** Default volume of a sound (0..100), set when sound starts. */
    static int connectTimeout = 100;
    /** Every sound id: channels playing one are stopped or paused when the game is interrupted. */
    static int[] requiredMask = {-1, -1, -1, -1, -1};
    /** Sounds started as music: paused, not stopped, when the game is interrupted. */
    static int[] altMask = new int[5];
    /** Snapshot of a channel: active, sound, volume (SoundPlayer.storeUnitValue). */
    static int[][] unitValues = new int[SpriteEngine.channelCount][3];
    static final int unitFieldActive = 0;
    static final int unitFieldId = 1;
    static final int unitFieldVolume = 2;

    static boolean testMask(int[] mask, int sound) {
        return sound >= 0 && (sound >> 5) < mask.length && (mask[sound >> 5] >>> (sound & 31) & 1) != 0;
    }

    /** Plays sound id loops times. */
    static void playSound(int id, int loops) {
        SoundPlayer.startSound(id, loops, SoundPlayer.EFFECT_PRIORITY, false);
    }

    /** Plays sound id loops times with a priority (a lower number wins the channel). */
    static void playSound(int id, int loops, int priority) {
        SoundPlayer.startSound(id, loops, priority, false);
    }

    /** Asks for sprite id of pack "/4" with load flags. */
    static void setCacheFlags(int id, int flags) {
        requestLoadEx("/4", id, flags, -1, false);
    }

    /** Starts a fresh session: no session time, nothing restored yet. */
    static void resetSession() {
        sessionTime = 0L;
        sessionReady = false;
        busy = false;
    }

    // ======== UI scenes, popups, HUD, map view and the first load ========
    // GUI scene states, popups, HUD, first load, IAP and map fields used by SceneController,
    // SceneEngine and SceneHelper (and by a few other files as Game.x).

    // ---- first load (SceneController.onLoadEvent / loadFirstData) ----
    static int loadStep;
    static int initStep;
    static boolean loading;
    static String midletVersion;
    static boolean firstFrame;
    static boolean firstFrameDone;
    static boolean firstFrameSkip;
    static boolean backgroundReady;
    static GameImage backgroundImage;
    static int drawFlags;

    // data tables from "/7" (load step 4)
    static int[][] mapRows;
    static int[][] mapCols;
    static short[][] dataG;
    static short[][] dataI;
    static int[][] dataK;
    static byte[][] dataL;

    static Tile[] tileMap;
    static ObjectList unitTemplates = new ObjectList();
    static Object slotTable;
    static int tileVariant;

    // byte offsets into the "udt" save buffer
    static int saveFlagSlot = 356;
    static int saveValueSlot = 357;
    static int smsSlot = 358;
    static int ccSlot = 359;
    static int slotCountSlot = 360;

    // ---- states and navigation ----
    static int prevScreen;
    static int subMenu;
    static int savedSubMenu;
    static int nextMode;
    static int navTarget;
    static int navArg;
    static boolean directNav;
    static int fallbackScreen = 6;
    static int pendingTarget = -1;
    static int pendingTargetArg;
    static int pendingItem = -1;
    static Object pendingList;
    static int lastSaveId = -1;
    static int transitionCode = -1;
    static boolean returnToGame;
    static boolean returnToBattle;
    static boolean restoringGame;
    static boolean forceRetreat;
    static boolean suppressUi;
    static boolean battleActive;
    /** The unit list shows its fusion page (35) rather than a unit tab (33). */
    static boolean inSecondaryMenu;
    static boolean hasSecond;
    static boolean autoAdvance;
    static boolean introShown;
    static boolean musicOn = true;
    // states in which the back key does nothing: the boot load and the post-load init
    static int[] ignoredScreens = {4, 12};
    // page or phase per state (SceneController.setSlotValue / findSlotIndex): unit list 21, options 45
    static int[] screenIds = {21, 45};
    static int[] screenValues = {0, 0};

    // ---- popups (SceneController.handleUserInput) ----
    static int popupKindValue = -1;
    static int popupSceneId = -1;
    static int lastKind = -1;
    static int popupTarget = -1;
    static boolean popupDirect;
    static boolean pendingSwap;
    static int swapA;
    static int swapB;
    static int errorTextId;
    static int overlaySceneId = -1;

    // ---- building popups 5..11 (SceneHelper.openPopup / updatePopup) ----
    static int popupId = -1;
    static boolean popupClosing;
    static boolean popupShown;
    static BattleUnit focusedUnit;

    // ---- GUI scene states: low 16 bits state, high 16 bits flags (SceneHelper.setElementState) ----
    static int[] elementStates;
    static boolean[] flags;
    static boolean statesReady;
    static boolean stateChanged;
    static int[] listedIds = new int[0];

    // ---- touch / hot-key hit testing ----
    static boolean hoverActive;
    static boolean hoverPressed;
    static int hoverScene = -1;
    static int hoverElement = -1;
    static int selectedScene = -1;
    static int selectedElement = -1;
    static long lastReleaseTime;
    static short[] elementBounds = new short[4];
    static int pressedIndex = -1;
    static short[] pressedBounds = new short[4];
    static int touchedScene = -1;
    static int touchedItem = -1;
    static int heldScene = -1;
    static int heldItem = -1;
    static boolean touchActive;
    static boolean dragStarted;
    static boolean listChanged;
    static boolean scrolling;
    static boolean scrollActive;
    static boolean scrollPos;
    static boolean submenuOpen;
    static boolean inputIdle;
    static boolean shortList;
    static int listOffset;
    static int menuIndex;
    static int menuOffset;
    static int menuDepth;
    static int repeatKey = -1;
    static int idleTicks;
    static int scriptId = -1;
    static int scriptStep;

    // ---- HUD and menu bar ----
    static int menuMode;
    static boolean menuEnabled = true;
    static boolean stateFlag;
    static boolean itemsShown;
    static boolean itemsHidden;
    static boolean layerRender;
    static int slideOffset = -1;
    // records of the top HUD 27 (primary) / 28 that slide out with the menu bar
    static int[] primarySlideItems = new int[0];
    static int[] secondarySlideItems = new int[0];
    static int panelY;
    static int panelRange;
    static boolean redrawRequested;
    static boolean useBackBuffer;
    // the font sprites: the same array as spritesUi (sound's part comes first)
    static Clock[] fonts = spritesUi;
    static int fpsTime;
    static int fpsFrames;
    static StringBuffer fpsText = new StringBuffer();
    static int frameCount;
    static int battleFrames;
    static int elapsedTime;
    static int mapIndex;
    static int jumpTarget = -1;

    // ---- clip stack (SceneController.saveClipState / restoreClipState) ----
    static int clipDepth;
    static int[] clipX = new int[15];
    static int[] clipY = new int[15];
    static int[] clipW = new int[15];
    static int[] clipH = new int[15];

    // ---- map view ----
    static int cameraX;
    static int cameraY;
    static int tileWidth;
    static int tileHeight;
    // zoom percent; 100 = no zoom
    static int scale = 100;
    static int cellWidth;
    static int cellHeight;
    static int halfCellWidth;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static int tileCountX;
    static int tileCountY;
    // map scroll speed in percent (51 in mode two)
    static int scrollSpeed = 100;
    static int focusX;
    static int focusY;
    static int[] offsetBuf = new int[2];
    static int direction;
    static Object pathData;

    // ---- units ----
    static ObjectList scanList = new ObjectList();
    static ObjectList displacedUnits = new ObjectList();
    static ObjectList commandUnits = new ObjectList();
    static ObjectList overlayUnits = new ObjectList();
    static ObjectList itemList;
    static ObjectList filterList;
    static int selectedCommand = -1;
    static int commandMarker;
    static BattleUnit cursorUnit;
    static BattleUnit focusUnit;
    static int messageMode;
    static int[][] itemTable;
    static int tableIndex;
    static int colIndex;
    static int countIndex;
    static int tableKind;

    // ---- IAP ----
    static boolean iapEnabled;
    static boolean iapTestActive;
    static String iapTestValue;
    static boolean iapInitialized;
    /** The billing provider's purchase flow (0 none); buying unsigned-in offline asks to sign in. */
    static int iapFlowType;
    static int purchaseStage;
    static boolean purchaseConfirmed;
    static int cooldownTimer;
    // price point picked by requestPurchase for confirmPurchase, -1 none
    static int pendingPrice = -1;
    static int offlineCount;
    static int balance;
    static int priceCount;
    static String[][] priceRows;
    static int retryIndex;
    static String[] retryMessages = {""};
    // the unlock-code digits typed so far (-1 empty) and how many
    static int[] slotValues = {-1, -1, -1, -1, -1};
    static int slotDepth;
    static boolean keypadMode;
    static boolean refreshKeypad;

    // ---- in-game promotion launch ----
    static int launchTimer;
    static boolean launchPending;
    static boolean igpActive;
    static boolean interrupted;

    /** Language script code of the current language; 17 is drawn right to left. */
    static int getLanguage() {
        return languageFlags == null ? 0 : languageFlags[languageIndex];
    }

    /** True on the 480-wide screens. */
    static boolean isLargeScreen() {
        return Platform.screenWidth >= 480;
    }

    /** Which of the two HUD variants (scenes 27/29/31 or 28/30/32) and currency suffix is used. */
    static boolean isPrimaryLayout() {
        return usesGems();
    }

    /** True while a tutorial script runs; hit testing then only lets its own steps through. */
    static boolean isScriptRunning() {
        return scriptId != -1;
    }

    /** Frame of the ground sprite for the next tile read from the level: cycles over 4 variants. */
    static byte nextId() {
        tileVariant = (tileVariant + 1) & 3;
        return (byte) tileVariant;
    }

    /** The five code digits as the string the billing service checks. */
    static String getSlotKey(int[] digits) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] >= 0) {
                sb.append(digits[i]);
            }
        }
        return sb.toString();
    }

    /** Timer text: "h:mm:ss", or "mm:ss" below an hour unless withHours. */
    static String formatTime(int seconds, boolean withHours) {
        if (seconds < 0) {
            seconds = 0;
        }
        int h = seconds / 3600;
        String ms = SceneHelper.padTwoDigits(seconds / 60 % 60) + ":" + SceneHelper.padTwoDigits(seconds % 60);
        return h > 0 || withHours ? h + ":" + ms : ms;
    }

    static String formatAmount(int value, boolean flag) {
        return formatNumber(value, flag);
    }

    static String formatCount(int value, boolean flag) {
        return formatNumber(value, flag);
    }

    /** Price to finish a building's running production now (popup 7; menu 7 charges it). */
    static int getUnitAmount(BattleUnit unit) {
        return getCost(unit);
    }

    // ---- state switches ----

    /**
     * Asks for a switch to state screen (0 = back to the previous one); the core loop applies it
     * through MenuController.advanceScreen at the next frame boundary, which also keeps the
     * history and lastState, so savePrev and immediate need no work here.
     */
    static void openMenu(int screen, boolean savePrev, boolean immediate) {
        pendingScreen = screen;
    }

    /** Opens page 6 (second tab of scene 33) of the unit list. */
    /** Tab 6 of the unit list: the owned troops of the building's class. */
    static void openMenu() {
        inSecondaryMenu = false;
        SceneController.openScene(6, 33, 5, 7);
        GameMenuScreen.buildSellListPublic(selectedUnit, true);
    }

    static void changeState(int s) {
        openMenu(s, true, false);
    }

    /** Switches to state s with arg as its sub-menu. */
    static void changeStateWith(int s, boolean savePrev, int arg) {
        subMenu = arg;
        openMenu(s, savePrev, false);
    }

    /** Goes to the target the back key of state 3 leads to. */
    static void selectTarget(int target, int arg) {
        if (target != -1) {
            changeStateWith(target, true, arg);
        }
    }

    /** Picks the pending item of the base (-1 drops it, clearing the selection on the map). */
    static void selectItem(int item, boolean keepSelection) {
        pendingItem = item;
        if (item == -1 && !keepSelection) {
            SceneHelper.clearSelection();
        }
    }

    /**
     * Fresh touch and key state for state s: no element hovered, pressed or selected, no back
     * request pending, and the draw flags of s.
     */
    static void enterState(int s) {
        SceneHelper.clearHighlight(hoverScene, hoverElement);
        hoverScene = -1;
        hoverElement = -1;
        selectedScene = -1;
        selectedElement = -1;
        hoverActive = false;
        hoverPressed = false;
        pressedIndex = -1;
        cancelRequested = false;
        SceneController.resetDrawFlags(s);
    }

    /**
     * Gets the cash offers ready from the billing service; while the shop is open (22, 41) its
     * cash tab is rebuilt from them.
     */
    static void requestShop(boolean rebuild) {
        if (rebuild && (state == 22 || state == 41)) {
            ShopMenu.initShopIap();
        } else {
            SceneController.initIapValues();
        }
    }

    /** After the purchase-success popup: back to where the purchase started. */
    static void applyPending() {
        hasSecond = false;
        MenuController.showMenu(true, true);
    }

    static void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    /** Persistent game flag id (3, 44, 61, ...). */
    static void setFlags(int id, boolean on) {
        SceneHelper.setFlag(id, on);
    }

    /** Draw flags of the current state again (background bit 8). */
    static void refreshFlags() {
        SceneController.resetDrawFlags(state);
    }

    /** Counts idle frames; a key or a touch starts over. */
    static void resetCounters() {
        if (Platform.isKeyDown() || Platform.isPointerDown()) {
            idleTicks = 0;
        } else {
            idleTicks++;
        }
    }

    /** Session state cleared before the save is read at start. */
    static void resetData() {
        popupKindValue = -1;
        popupSceneId = -1;
        purchaseStage = 0;
        cooldownTimer = 0;
        balance = 0;
        SceneController.clearSlots();
    }

    /** Per-load scratch state dropped once the base is set up; its first frame draws the intro. */
    static void clearTempState() {
        firstFrame = true;
        scanList.removeAllElements();
        displacedUnits.removeAllElements();
        pendingList = null;
        pendingItem = -1;
    }

    /** End of the first load: no unlock-code digits typed yet. */
    static void finishInit() {
        SceneController.clearSlots();
    }

    /**
     * Per-frame work after the state update: the open building popup and the launch countdown.
     * The input lock set on entering the base ends at the first frame without a key or a touch.
     */
    static void updateFrame() {
        if (launchTimer > 0) {
            launchTimer -= frameDelta;
        }
        if (inputLocked && Platform.getKeyCode() == -1 && !Platform.isPointerDown()) {
            inputLocked = false;
        }
        SceneHelper.updatePopup();
    }

    /** Touch and hot-key hit testing over the open GUI scenes, topmost first. */
    static void enterMenu() {
        if (elementStates == null) {
            return;
        }
        for (int id = elementStates.length - 1; id >= 0; id--) {
            if (checkElement(id, false)) {
                SceneHelper.updateHover(id);
                // the scene that holds the press keeps it from the scenes under it
                if (hoverPressed && hoverScene == id) {
                    break;
                }
            }
        }
        SceneHelper.updatePress();
        // a press on an element lasts until the pointer is lifted
        if (!Platform.isPointerDown()) {
            hoverActive = false;
            hoverPressed = false;
        }
        // the element tapped or activated by keys in this frame (the unlock-code keypad reads it)
        touchedItem = selectedScene != -1 ? MenuScreen.getPendingSelection(selectedScene) : -1;
        touchedScene = touchedItem != -1 ? selectedScene : -1;
        touchActive = touchedItem != -1;
    }

    static void showLoading(String text, int font, boolean centered, boolean modal, int anchor) {
        showMessage(text);
    }

    // ---- GUI scenes ----

    /**
     * True while scene id is shown: any state but closed (0) and reset (8), e.g. 3 opening, 4 open,
     * 7 closing, or a state a caller chose such as 16. A scene marked done by
     * SceneHelper.markElementDone (flagged) no longer counts once it starts closing.
     */
    static boolean checkElement(int id, boolean flagged) {
        int s = elementStates[id] & 0xffff;
        return s != 0 && s != 8 && !(flagged && s == 7);
    }

    /** Shows scene id: mode 2 opens it with its intro (state 3), 4 at once. */
    static void openScene(int id, int mode) {
        SceneHelper.setElementState(id, mode);
    }

    /** Per scene, the tab its tab bar shows selected (-1 none). */
    static byte[] selectedTabs = freeStates(114);

    /**
     * Selects tab sel among the tab buttons first..last of scene: the selected one is drawn
     * pressed. With redraw the whole scene is redrawn, not only the changed buttons.
     */
    static void openScene(int sel, int scene, int first, int last, boolean redraw) {
        selectedTabs[scene] = (byte) sel;
        for (int r = first; r <= last; r++) {
            SceneEngine.handleFrame(scene, r, r == sel);
        }
        if (redraw) {
            SceneEngine.setActive(scene, true);
        }
    }

    /** Opens scene id at once (show) or starts closing it. */
    static void showScene(int id, boolean show) {
        // -1: no menu is open (a placement already cancelled closes its own)
        if (id == -1) {
            return;
        }
        if (show) {
            openScene(id, 4);
        } else {
            SceneHelper.hide(id);
        }
    }

    /** Places scene id with its origin at (x, y) and opens it in mode. */
    static void showScene(int id, int x, int y, int mode) {
        SceneEngine.setSize(id, x, y);
        openScene(id, mode);
    }

    /** Same as openScene(scene, mode): a hint panel such as the price text 100. */
    static void setHint(int scene, int mode) {
        openScene(scene, mode);
    }

    /**
     * Hiding (a state's enter or leave, before it opens its own scenes) closes every open GUI
     * scene, the overlay scene with them; showing opens the overlay scene.
     */
    static void showOverlay(boolean show) {
        if (!show) {
            SceneHelper.closeAllScreens();
        } else if (overlaySceneId != -1) {
            SceneHelper.setElementState(overlaySceneId, 4);
        }
    }

    /** Texts fetched again and the whole screen redrawn. */
    static void refresh(boolean texts, boolean redraw) {
        if (texts) {
            SceneEngine.resetTexts();
        }
        if (redraw) {
            SceneEngine.restoreClip();
            redrawRequested = true;
        }
    }

    // ---- modal popups: one at a time; its kind decides what the back key does ----

    static boolean hasPopup() {
        return popupSceneId != -1;
    }

    static int popupKind() {
        return popupKindValue;
    }

    /**
     * Opens popup scene with kind (2 success, 3 network error with errorTextId, 4 wrong code,
     * 5 wait, 6 navigation, 8 provider info). While the price text 100 is up it waits for it to
     * close.
     */
    static void openPopup(int kind, int scene) {
        if (SceneHelper.isVisible(100)) {
            pendingSwap = true;
            swapA = kind;
            swapB = scene;
            return;
        }
        if (hasPopup()) {
            SceneHelper.setElementState(popupSceneId, 0);
        }
        lastKind = popupKindValue;
        popupKindValue = kind;
        popupSceneId = scene;
        SceneHelper.setElementState(scene, 4);
    }

    static void closePopup() {
        if (hasPopup()) {
            SceneHelper.setElementState(popupSceneId, 0);
        }
        lastKind = popupKindValue;
        popupKindValue = -1;
        popupSceneId = -1;
    }

    /** Leaves the wait popup; back returns to the navigation popup 105 it replaced. */
    static void setWaitState(boolean backToNavigation) {
        closePopup();
        if (backToNavigation) {
            openPopup(6, 105);
        }
    }

    // ---- drawing ----

    /** The map layer: the cached raster, or the tiles and markers drawn directly. */
    static void drawLayer(Graphics g, boolean useRaster, boolean foreground) {
        if (useRaster) {
            SpriteEngine.drawLayer(g, 0, 20, 0);
        } else {
            SceneHelper.drawMap(g, 0, 20, 320, 240, foreground);
        }
    }

    /** Top HUD bar (scenes 27/28) and the FPS counter. */
    static void drawHud(Graphics g) {
        SceneHelper.drawTitle(g);
        SceneHelper.updateFps();
    }

    /**
     * Background pass of every frame, before the state paints. The final pass (done) of the city
     * state draws the map view under its panels. With a back buffer: with done false the open
     * scenes are redrawn into the cached canvas inside the dirty rectangles (all of it when full);
     * with done true the cached canvas is copied to g and the dirty list emptied.
     */
    static void drawOverlay(Graphics g, boolean full, boolean done) {
        if (done && state == 6) {
            // cleared to the fill of the cached map layer (MissionMenu.createBuffer) first
            Platform.setBackgroundColor(0xCAD6CD);
            Platform.setViewport(0, 0, 320, 240);
            SceneHelper.renderFrame(g);
        }
        if (!useBackBuffer || SceneEngine.canvas == null || elementStates == null) {
            return;
        }
        if (full) {
            SceneEngine.restoreClip();
        }
        if (!done) {
            for (int id = 0; id < elementStates.length; id++) {
                if (checkElement(id, false)) {
                    SceneEngine.drawSceneFlags(g, id, 0, 0, false);
                }
            }
        } else {
            Platform.drawImage(g, SceneEngine.canvas, 0, 0, 20, false);
            SceneEngine.clearClip();
        }
    }

    // ======== battle setup, armies, turns and effects ========
    // ==== battle (BattleLogic, state 10) ====

    /** Player army, enemy army (formation slots 0..maxUnits-1, the helper goes to slot 6). */
    static ObjectList playerUnits = new ObjectList();
    static ObjectList enemyUnits = new ObjectList();
    /** Power-up effect units in flight or attached to a unit (stat 32 = power-up type 0..35). */
    static ObjectList activeUnits = new ObjectList();
    /** The unit catalog (templates loaded by SceneController.loadSpriteList). */
    static ObjectList allUnits = unitTemplates;
    /**
     * Unit type ids the player has in stock for the current battle mode (collectAvailableTypes).
     */
    static int[] typeIdx = new int[0];
    /** Scratch list of the living units of one side (BattleLogic.collectLivingUnits). */
    static ObjectList availableUnits;
    /** Formation size of one army. */
    static int maxUnits = 6;

    /** Per side (0 player, 1 enemy): pooled HP, HP at start, units left, HP per unit. */
    static short[] hp;
    static short[] maxHp;
    static byte[] unitCount;
    static short[] diePoint;
    /** Per side: chance in percent that an attack misses (average of stat 30). */
    static byte[] missChance;
    /** Damage of one attack, fixed for the battle by initBattleStats. */
    static int attackValue;
    /** After this many attacks the damage doubles, so long battles end. */
    static int attackLimit = 30;
    static int attackCount;

    /** Turn state: 0 wait, 1 attack, 2 wait for the animations, 3 result, 4 settle. */
    static int battleState;
    /**
     * The turn state MenuController.setBattleState asks for; MenuController.tick makes it
     * battleState.
     */
    static int pendingBattleState;
    /** Side whose turn it is (0 player, 1 enemy). */
    static int turnSide;
    static BattleUnit attacker;
    static BattleUnit target;
    static int roundCount;
    /** 0 the player won, 1 the player lost. */
    static int battleResult;
    static boolean forceFinish;
    /** Battle without animations, resolved in one call (BattleScreen.startMission). */
    static boolean quickBattle;
    /** Scripted battle: no misses, fixed damage, no pause, no random turns or spawns. */
    static boolean isRetreat;
    /** Pause overlay (scene 101) is open and the fight is frozen. */
    static boolean retreating;
    static boolean autoBattle;
    /** Ask runPhase to open the pause overlay on its next tick. */
    static boolean autoRetreat;
    static boolean retreatPending;
    static boolean inputHandled;
    static boolean menuTouched;
    /** Pause overlay page (0..3) and focused button (index into menuIds). */
    static int formPage;
    static int menuSel;
    /** Scene 101 buttons: previous page, next page, resume. */
    static int[] menuIds = { 6, 7, 8 };

    /** Index into activeUnits of the enemy power-up the player can intercept with key 12. */
    static int unitIndex;
    /** Uses of each of the 36 power-up types in this battle. */
    static int[] killCounts = new int[36];
    static int deathCount;
    static int spawnCount;
    static int powerUpCount;
    static int spawnDelay;
    static int earnedScore;
    static boolean needsUpdate;
    static boolean unitBought;
    static int assignMode;
    static int terrain;
    static int terrainBonus;

    /**
     * Victory loot: spawned once, XP (expA) and coins (expB) in splitCount pieces spread by jitter
     * px.
     */
    static boolean spawned;
    static int expA;
    static int expB;
    static int splitCount = 4;
    static int jitter = 20;
    /** Data row of the level being fought (campaign submission or event), read by countOf. */
    static int[] levelData;

    /** Unit drawn at the moment (read by the sprite code for palettes). */
    static BattleUnit drawingUnit;

    /**
     * Projectiles: [0] time left, [1] first leg time, [2] second leg time, [3] sprite, [4] frame,
     * [5..12] points.
     */
    static short[][] bullets;
    static int bulletSlot;

    /**
     * Battle ground: camera, its step per 300 ms (target = mapW, mapH) and the strip index shown.
     */
    static int camX;
    static int camY;
    static int camDX;
    static int camDY;
    static int camTimer;
    static int targetX;
    static int targetY;
    static int scroll;
    static int scrollLimit;
    static int scrollEnd;
    static int borderX;
    static int borderY;
    static int bgOffsetX;
    static int bgOffsetY;
    static int mapW = 32;
    static int mapH = 24;

    /** HUD and flow of state 10. */
    static boolean suppressDraw;
    static boolean musicPending;
    static boolean musicAllowed;
    static boolean hideHud;
    static boolean turnPaused;
    static boolean touchEvent;
    static boolean screenUpdated;
    static long startTime;
    static int logTimer = 3000;
    /**
     * Ambient loop sound per unit group (battle sounds of "/8"); unitFlags marks the groups on the
     * field.
     */
    static int[] buttonSounds = { 81, 82, 83, 84, 72, 73 };
    static boolean[] unitFlags = new boolean[6];

    // ==== battle setup (BattleScreen, state 9) ====

    /** Mission type: 1 campaign, 4 event; 2, 3, 5..8 other battles. */
    static int missionType;
    static long missionStartTime;
    /** Campaign submission and stage being fought (written by MissionMenu). */
    static int currentLevel;
    static int currentSubLevel;
    /** Event battle: level, stage, mode and its data row ([2] = mission level). */
    static int eventLevel;
    static int eventSubLevel;
    static int eventMode;
    static int[] eventInfo;
    /** 0 normal army, 1 half mode (support units only). */
    static int gameMode;

    static int selectedIndex;
    static int gridCursor;
    static int pendingState = -1;
    static int confirmChoice;
    static int selectedCount;
    static int armyCount;
    static int selectedItemIndex = -1;
    static int selectedSlot;
    static int cursorRow;
    static int cursorColumn;
    static int pendingCount;
    static int menuState;
    static boolean gridActive;
    static boolean menuActive;
    /** Focus on a list's header or tab bar, not its rows (the quests' and submissions' header too). */
    static boolean menuFlag2;
    static boolean confirmPending;
    static boolean selectedFlag;
    static boolean pendingFlag;
    static boolean menuOpen;
    static boolean menuLocked;
    static boolean holdActive;
    static boolean hasPending;
    static boolean clearSelection;
    static boolean showPanel;
    static boolean infoVisible;
    static int markerX;
    static int markerY;
    /** Unit type id of each row of the setup list (scene 38 element 14). */
    static short[] battleItems;
    /** Unit types that cannot be placed, by type id. */
    static boolean[] lockedTypes = new boolean[176];
    /** The chosen helper offer row (see catalogRows), or null. */
    static String[] selectedItem;

    static int battleTick;
    static int battleRound;
    static int turnIndex;
    static int playerHits;
    static int enemyHits;
    static int playerStartHp;
    /** HP divisor by the smaller army size (1..6 units), "/7" table 23. */
    static short[] hpScales;
    static int hpScale;

    /** Ambient units crossing the field and their pool (catalog group 11/40). */
    static ObjectList unitPool = new ObjectList();
    static ObjectList movingUnits = new ObjectList();
    static boolean spawningActive;
    static boolean spawnEnemySide;
    static boolean markerActive;
    static int driftX;
    static int driftY;
    /**
     * Enemy power-up spawns by mission level ("/7" table 12): min s, max s, chance %, 4 power-up
     * types.
     */
    static int[][] spawnTable;

    // ==== hire shop (scene 87) ====

    /**
     * Hire shop rows (also the mission screen's item shop): [0] name, [1] type ("MERC": a
     * mercenary, one of its stock is used up in a battle), [2] icon, [3] score, [4] price, [5]
     * stock per purchase, [6] "1"/"0" in stock, [7] stock counter. Filled at load from "/7"
     * table 24 (toCatalog).
     */
    static String[][] catalogRows = new String[0][];

    /**
     * Mercenary rows from their table, one a line: {name text id, icon, score, price, stock per
     * purchase, stock counter}.
     */
    static String[][] toCatalog(int[][] table) {
        if (table == null) {
            return new String[0][];
        }
        String[][] rows = new String[table.length][];
        for (int i = 0; i < table.length; i++) {
            int[] t = table[i];
            rows[i] = new String[] {
                    BuildController.getText(t[0]), "MERC", String.valueOf(t[1]), String.valueOf(t[2]),
                    String.valueOf(t[3]), String.valueOf(t[4]), "0", String.valueOf(t[5]) };
        }
        return rows;
    }
    static String[][] shownRows;
    static String[][] offerRows;
    /** Friend offers: [0] id, [1] icon, [2] score, [3] name. */
    static String[][] availableOffers;
    static String[] currentOffer;
    static int listMode = -1;
    static long[] offerTimes;
    static String[] priceTexts;
    static String[] costTexts;
    static String[] stockTexts;
    static short[] stockFlags;
    static short[] rowFlags;
    static short[] rowIcons;
    static short[] rowStates;
    /** Save offset of the stock counters (2 bytes each). */
    static int stockBase = 1160;
    static boolean toggleEnabled;

    // ==== notification balloons (scenes 89/90) and labels ====

    static int eventTop = -1;
    static String[] eventTexts = new String[10];
    static byte[] eventTypes = new byte[10];
    static byte[] eventParam1 = new byte[10];
    static byte[] eventParam2 = new byte[10];
    static byte[] eventParam3 = new byte[10];
    static byte[] eventParam4 = new byte[10];
    static short[] eventArgs = new short[10];
    static boolean eventPending;
    static boolean keyScrollEnabled;
    static boolean labelVisible;
    static int lastEventArg;
    static int lastClosedScreen = -1;
    static int labelTextId;
    static int labelOffset;
    static int labelBaseY = -1;
    static StringBuffer labelBuffer = new StringBuffer();

    // ==== list and tab navigation (BattleScreen.handleScrollKey / handleGridKey) ====

    static int visibleRow;
    static int cursorLine;
    static int columnIndex;
    static int lastRowColumn = 1;
    static int rowStart;
    static int scrollStep = -1;
    static int savedFocus = -1;
    static int savedColumn;
    static int savedTab;
    static int tabIndex;
    static int tabWidth;
    static int currentTabId;
    static int tabBarScreen;
    static int tabBarElement;
    static int sideMenuChoice;
    static boolean lastRowMode;
    static boolean atLastRow;
    static boolean shortGrid;
    static boolean scrollPending;
    static boolean tabChanged;
    static boolean sideMenuAllowed;
    static boolean sideMenuOpen;
    static boolean inputBlocked;
    static boolean inputLocked;
    static boolean altLayout;
    static boolean listClosed;
    static boolean keyHeld;
    static byte[] tabIds = new byte[0];
    static byte[] featuredTabs = new byte[0];
    static int[] tabBounds = new int[5];
    static int[] panelIndices = new int[3];

    // ==== town map camera drag (BattleScreen.updateDrag moves cameraX/cameraY) ====

    static int prevCamX;
    static int prevCamY;
    static int camStartX;
    static int camStartY;
    /** Camera bounds of the town map in tiles (set by BattleScreen.resetOffsets). */
    static int velX;
    static int velY;
    static int maxTileX;
    static int maxTileY;
    static int anchorX = -1;
    static int anchorY = -1;
    static int flickDistance = -1;
    /** Input of the town map camera: 100 drags it by touch, others scroll it by keys. */
    static int focusScreen = 100;
    static int cursorX;
    static int cursorY;
    static int dragSlot = -1;
    static boolean dragReset;
    static boolean autoScroll;
    static boolean pinching;
    static boolean buildPlacing;
    static boolean unitDragging;
    static boolean cameraLocked;
    static Object activeDialog;
    static Object activePopup;

    // ==== battle map ("/3" entries 3 and 4, BattleScreen.loadMap) ====

    /** Tile layer [row][column]: low byte the tile frame, high byte the terrain. */
    static short[][] tileGrid;
    /** Map objects packed a<<48 | b<<32 | c<<16 | d, (a, b) their cell. */
    static long[] unitTable;
    /** Per cell up to 7 negated indexes into unitTable. */
    static short[][] cellLookup;
    static int mapHeight;

    static int[] tmpPoint = new int[4];
    static int[] tmpPos = new int[2];
    static short[] tmpRect = new short[4];

    /** The sprite sheets, under the names the battle and setup code use. */
    static Clock[] sprites = spriteSheets;
    static Clock[] spriteTable = spriteSheets;
    static Clock[] elementSlots = spriteSheets;

    /** Per unit type: units acquired (kinds 1, 7, 9) and power-ups used up. */
    static UnitRecords unitRegistry = new UnitRecords();

    // ---- battle methods ----

    /** Restarts battle timer id with ms (0, 0 after the pause: the next turn may start at once). */
    static void resetState(int timer, int ms) {
        MissionMenu.startTimer(timer, ms);
    }

    /** Resets what one battle counts, before the setup screen or an instant battle. */
    static void resetBattleState() {
        battleState = 0;
        pendingBattleState = 0;
        turnSide = 0;
        attackCount = 0;
        roundCount = 0;
        deathCount = 0;
        spawnCount = 0;
        powerUpCount = 0;
        earnedScore = 0;
        unitIndex = 0;
        spawned = false;
        forceFinish = false;
        autoRetreat = false;
        attacker = null;
        target = null;
        for (int i = 0; i < killCounts.length; i++) {
            killCounts[i] = 0;
        }
        if (missionType == 4) {
            levelData = eventInfo;
        } else if (missionType == 1) {
            levelData = submissionData[currentLevel];
        } else {
            levelData = null;
        }
    }

    /** Field of a level data row, 0 when the battle has none. */
    static int countOf(int[] data, int field) {
        if (data == null || field >= data.length) {
            return 0;
        }
        return data[field];
    }

    /**
     * Draws count tiles of the scrolling ground strip, starting at strip index first at (x, y) and
     * going one tile (mapW, mapH) up-right per step for dir 1, down-left for dir -1.
     */
    static void drawBar(int x, int y, int first, int count, int dir) {
        Clock sheet = sprites[BattleScreen.isHalfMode() ? 130 : 68];
        if (sheet == null || tileGrid == null || scrollEnd <= 0) {
            return;
        }
        int rows = tileGrid.length;
        int cols = tileGrid[0].length;
        for (int k = 0; k < count; k++) {
            int index = first + k * dir;
            if (index < 0 || index >= scrollEnd) {
                continue;
            }
            // the strip runs along the map diagonal: scrollEnd = rows / 2 + cols steps
            int row = rows - 1 - index * rows / scrollEnd;
            int col = index * cols / scrollEnd;
            int frame = tileGrid[row][col] & 0xFF;
            sheet.drawFrame(Platform.graphics, frame, x + k * dir * mapW, y - k * dir * mapH, 0);
        }
    }

    /** Clip rectangle (x, y, w, h) and state of each effect slot, parallel to effects. */
    static short[][] effectRects = new short[0][];
    static int[] effectLayers = new int[0];

    /** Starts a one-shot effect over the whole screen, shown in state layer. */
    static int spawnEffect(int sprite, int startFrame, int anim, int x, int y, int loops,
            int anchor, int layer) {
        return spawnEffect(sprite, startFrame, anim, x, y, loops, anchor, 0, 0, 320, 240, layer);
    }

    /**
     * Starts animation anim of sprite sheet sprite at (x, y) in a free slot of effects: loops 1
     * plays it once, -1 forever; it is drawn clipped to the rectangle while the state is layer.
     * Returns the slot, or -1 when the sheet is not loaded or no slot is free.
     */
    static int spawnEffect(int sprite, int startFrame, int anim, int x, int y, int loops,
            int anchor, int clipX, int clipY, int clipW, int clipH, int layer) {
        Clock sheet = spriteSheets[sprite];
        if (sheet == null) {
            return -1;
        }
        if (effectLayers.length != effects.length) {
            effectRects = new short[effects.length][];
            effectLayers = new int[effects.length];
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                SpriteEngine e = new SpriteEngine(sheet, x, y);
                e.anchor = anchor;
                e.playAnim(anim, loops);
                if (startFrame > 0) {
                    e.setFrame(startFrame);
                }
                effects[i] = e;
                effectRects[i] = new short[] {
                        (short) clipX, (short) clipY, (short) clipW, (short) clipH };
                effectLayers[i] = layer;
                return i;
            }
        }
        return -1;
    }

    /** Draws the running effects of the current state, each inside its clip rectangle. */
    static void paintEffects() {
        Graphics g = Platform.screenGraphics;
        for (int i = 0; i < effects.length && i < effectLayers.length; i++) {
            if (effects[i] == null || effectLayers[i] != state) {
                continue;
            }
            short[] c = effectRects[i];
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(c[0], c[1], c[2], c[3]);
            effects[i].drawCurrentFrame();
            g.setClip(cx, cy, cw, ch);
        }
    }

    /** Frees the effects started for state layer. */
    static void releaseEffects(int layer) {
        for (int i = 0; i < effects.length && i < effectLayers.length; i++) {
            if (effectLayers[i] == layer) {
                releaseSprite(i);
            }
        }
    }

    /** Releases the marker slot a unit held; -1 means none. */
    static void freeSlot(int slot) {
        if (slot >= 0) {
            MenuController.setUnitSlot(slot, -99, -99, 0);
        }
    }

    /** Opens scene id in the given state (2 popup, 16 layer) of SceneHelper.setElementState. */
    static void setStatus(int scene, int mode) {
        openScene(scene, mode);
    }

    /** Closes scene id if it is open (SceneHelper.showScreen is the close). */
    static void hideScreen(int scene, boolean now) {
        if (SceneHelper.isElementDone(scene)) {
            SceneHelper.showScreen(scene);
        }
    }

    /** Opens a popup scene placed at (x, y). */
    static void queuePopup(int scene, int x, int y, int mode, int unused) {
        showScene(scene, x, y, mode);
    }

    /** Queues a notification balloon with an icon (sprite, frame) and a text. */
    static void drawLabelAt(int sprite, int frame, String text) {
        BattleScreen.pushEvent(0, 0, text, 89, 2, frame, sprite);
    }

    /**
     * Records a game event (power-ups used, purchases, ...); there is no server, so it goes to the
     * log.
     */
    static void logEvent(int[] event) {
        logEvent(event, false);
    }

    static void logEvent(int[] event, boolean synced) {
        StringBuffer sb = new StringBuffer("event");
        for (int i = 0; i < event.length; i++) {
            sb.append(i == 0 ? ' ' : ',').append(event[i]);
        }
        Platform.log(sb.toString());
    }

    /**
     * An attached power-up (types 3, 5, 14, 19, 26, 30) hits the unit it sits on: its strength
     * goes to that unit's army, at most one unit's HP, and the unit dies if that killed one.
     */
    static void applyHit(BattleUnit effect, BattleUnit victim, int strength) {
        int side = victim.isEnemy() ? 1 : 0;
        int killed = BattleLogic.applyDamage(side, Platform.min(strength, diePoint[side]));
        if (killed > 0) {
            victim.kill();
        }
    }

    /** Adds the attack and defence strength (stats 28, 29) of an equipped item to a unit. */
    static void resolveItem(BattleUnit unit, BattleUnit item) {
        if (item == null) {
            return;
        }
        unit.setStat(28, unit.getStat(28) + item.getStat(28));
        unit.setStat(29, unit.getStat(29) + item.getStat(29));
    }

    /** Drops the projectiles still in flight. */
    static void freeBullets(short[][] pool) {
        if (pool == null) {
            return;
        }
        for (int i = 0; i < pool.length; i++) {
            pool[i][0] = 0;
        }
    }

    /** Starts ambient sound id with loops (0 endless) and priority. */
    static void setSlot(int sound, int loops, int priority) {
        playSound(sound, loops, priority);
    }

    /** True while the game is paused (suspended or behind a popup). */
    static boolean isPaused() {
        return paused;
    }

    /** The mode in which the terrain bonuses of getHighGroundBonus apply. */
    static boolean isSpecialMode() {
        return gameMode == 2;
    }

    /** Deferred switch to state s: through the loading screen, which loads what s needs. */
    static void openScreen(int s) {
        SoundPlayer.startLoad(s, pendingData, false);
    }

    /** Ends the selection of a building: its command and path, and the selected unit. */
    static void clearSelection() {
        SceneHelper.clearSelection();
        selectedUnit = null;
    }

    /** Sets game flag id. */
    static void setPending(int id, boolean on) {
        SceneHelper.setFlag(id, on);
    }

    // ---- battle setup methods ----

    /**
     * Puts a troop into an army at a formation slot (the enemy side when army is enemyUnits), at
     * its home point (enterHome). fromStock takes the best stored instance of its type out of the player's stock (the
     * unit gets that instance's level). The last flag is not used.
     */
    static void placeUnit(ObjectList army, BattleUnit unit, int slot, boolean fromStock,
            boolean unused) {
        boolean enemy = army == enemyUnits;
        if (fromStock && !enemy) {
            int stored = GameHelper.findMaxSlot(unit.getKind());
            if (stored >= 0 && slotData[stored] >= 0) {
                unit.setLevel(GameHelper.getScaledValue(stored));
                slotData[stored] = -1;
            }
        }
        enterHome(unit, slot, enemy);
        army.addElement(unit);
    }

    /**
     * Gives a troop fresh sprites and stands it at its home point of formation slot slot, scene
     * 37 record slot (enemy) or 6 + slot (player), in its battle stance.
     */
    static void enterHome(BattleUnit unit, int slot, boolean enemy) {
        unit.reset();
        seekRecord(37, (enemy ? 0 : 6) + slot);
        unit.enterFormation(slot, posX, posY, posX, posY, enemy);
    }

    /** Puts a unit back into the stock of its type, with its level band. */
    static void insertItem(BattleUnit unit, byte levelBand) {
        int free = GameHelper.findFreeSlot(unit.getKind());
        if (free >= 0) {
            slotData[free] = levelBand;
        } else {
            GameHelper.insertBytes(unit.getKind(), levelBand, 1);
        }
    }

    /**
     * Reads the tile layer of a battle map from the SaveData stream: per cell terrain, frame and
     * a flag byte (the same cells as a town map), kept as terrain << 8 | frame.
     */
    static void loadLayer(byte[] data, short[][] grid) {
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                int terrainByte = SaveData.readUnsignedByte();
                int frame = SaveData.readUnsignedByte();
                SaveData.readUnsignedByte();
                grid[r][c] = (short) (terrainByte << 8 | frame);
            }
        }
    }

    /**
     * Brings the unit to the middle of the town view: at once, or eased over 900 ms (timer 1,
     * BattleScreen.updateDrag moves the camera towards camStartX/camStartY meanwhile).
     */
    static void handleItemState(BattleUnit unit, boolean animated, boolean unused) {
        if (unit == null) {
            return;
        }
        int x = unit.posX - MenuController.toScaled(160);
        int y = unit.posY - MenuController.toScaled(120);
        if (animated) {
            camStartX = x;
            camStartY = y;
            MissionMenu.startTimer(1, 900L);
        } else {
            cameraX = x;
            cameraY = y;
        }
    }

    /**
     * Per-tick input of the list set up by SceneEngine.startClip: a key press moves the focus or
     * selects (scheme 1 list keys, 2 card grid keys) and a tap selects the entry under the
     * pointer. SceneEngine.selectedEntry holds the entry selected in this tick, else -1.
     */
    static boolean isFlagSet(int keyScheme) {
        SceneEngine.selectedEntry = -1;
        if (SceneEngine.gridSceneId == -1) {
            return false;
        }
        int key = Platform.getKey();
        if (key != -1) {
            if (keyScheme == 2) {
                BattleScreen.handleGridKey(key);
            } else {
                BattleScreen.handleScrollKey(key);
            }
        }
        if (Platform.isTapPending() && !Platform.isTouchDragging()) {
            SceneEngine.seekRecord(SceneEngine.gridSpriteId, SceneEngine.gridFrameId);
            int w = SceneEngine.width;
            int h = SceneEngine.height;
            for (int entry = 0; entry < SceneEngine.textCount; entry++) {
                BattleScreen.getEntryPosition(entry, tmpPos);
                if (Platform.touchX >= tmpPos[0] && Platform.touchX < tmpPos[0] + w
                        && Platform.touchY >= tmpPos[1] && Platform.touchY < tmpPos[1] + h) {
                    SceneEngine.focusIndex = entry;
                    BattleScreen.selectIndex(entry);
                    BattleScreen.findTappedEntry(entry);
                    break;
                }
            }
        }
        return SceneEngine.selectedEntry != -1;
    }

    // ======== city map, buildings, placement, prices and labels ========
    // ======================================================================================
    // City map: tiles, units, placement, purchases, reward pool, floating labels, save buffer.
    // ======================================================================================

    // ---- map and units ----

    /** The map cells, [first index][second index]; first index < mapWidth. */
    static Tile[][] tiles;
    /** Map size in cells along the first index of tiles. */
    static int mapWidth;
    /** Units placed on the map (buildings, decorations, plots, walkers in play). */
    static ObjectList units = new ObjectList();
    /** The same list as units, under the names GameActions and SceneController use. */
    static ObjectList battleUnits = units;
    static ObjectList unitList = units;
    /** Walkers spawned on the edge of the owned land by GameActions.spawnInitialUnits. */
    static ObjectList spawnedUnits = new ObjectList();
    /** Units that can be tapped for a coin or reward drop: the walkers. */
    static ObjectList transientUnits = spawnedUnits;
    /** Supply units tagged by a ranged building. */
    static ObjectList selectedList = new ObjectList();
    /** Scratch list of tiles or units for area selection and spawning. */
    static ObjectList selectionList = new ObjectList();
    /** Unit templates (type 1 blocks give the "urd" slot layout); the same list as unitTemplates. */
    static ObjectList objects = unitTemplates;
    /** Pending events: short[] records, [0] = event id. */
    static ObjectList eventList = new ObjectList();

    /** Packed tile records (x 48..63, y 32..47, type 16..31, code 0..15); -1 = empty. */
    static long[] linkedTiles = new long[0];
    static long[] rewardTimers = new long[0];
    /** Reward ids that pay out when found under a cleared plot. */
    static int[] rewardList = new int[0];

    /** Template ids (stat 0) of the troop classes used for sounds and battle flags. */
    static int[] targetedKinds = new int[0];
    static int[] movableKinds = new int[0];
    static int[] upgradableKinds = new int[0];
    static int[] attackKinds = new int[0];
    static int[] targetableKinds = new int[0];

    // ---- selection, drag and placement ----

    /** The unit being placed or moved, or null. */
    static BattleUnit activeUnit;
    /** The unit whose building menu is open, or null. */
    static BattleUnit selectedUnit;
    /** The selected ground tile (tile menus and the range ring), or null. */
    static Tile selectedTile;
    /** The 64th tile of the plot under the pointer (set by BuildController.setBuildTiles). */
    static Tile hoverTile;
    static BattleUnit hoverUnit;
    /** A water piece being placed or moved, or null. */
    static Tile pendingTile;
    static int pendingX;
    static int pendingY;
    static int pendingIndex = -1;
    static boolean pendingDrag;
    static boolean pendingUnitDrag;
    /** Cell the moved unit started from, to put it back on cancel. */
    static int startCol;
    static int startRow;
    /** Cell under the pointer at the end of a drag. */
    static int[] dragPosition = new int[2];
    static int dragX;
    static int dragY;
    static int dragStartX;
    static int dragStartY;
    static int dragEndX = -1;
    static int dragEndY = -1;
    /** View point the camera scrolls to when scrollPending is set. */
    static int X;
    static int Y;
    static boolean placementActive;
    static boolean selectionLocked;
    static boolean selecting;
    static boolean hintShown;
    static boolean allowInput = true;
    static boolean allowAutoPlay = true;
    static boolean stockHidden;
    static boolean redrawFlag;
    static boolean frameReady;
    static boolean screenBusy;
    static boolean restartPending;
    static boolean effectsEnabled = true;
    static boolean autoRedirect;
    static boolean cancelRequested;
    /** Queued camera move (set when the camera should centre on the selection). */
    static boolean moveRequested;
    static int scrollTargetX;
    static int scrollTargetY;

    // ---- build menus and purchases ----

    static boolean buildMode;
    static boolean buildMenuOpen;
    static boolean primaryStock = true;
    /** The open build menu state (5, 6, 7, 8, 9, 11..14, 17, 76, 80, 32, 88), -1 = none. */
    static int screenState = -1;
    /** The build menu that was opened last and is still wanted (-1 = none). */
    static int buildingId = -1;
    /** The button pressed on the build menu this frame (-1 = none). */
    static int lastAction = -1;
    static int screenStep;
    static int costValue;
    static int durationSec;
    static int pendingScore;
    /** A purchase prompt is open; its answer is applied by answerPrompt. */
    static boolean pendingPurchase;
    static boolean pendingAvailable;
    /** The prompt id (dialog kind) of the open purchase prompt, -1 = none. */
    static int promptId = -1;
    static Tile purchaseTile;
    static BattleUnit purchaseUnit;
    static int bonusAmount;
    static int bonusX;
    static int bonusY;
    static int lineHeight = 12;
    /** Shop tab remembered per stock (coins 0, gems 2). */
    static int[] stockCounts = {-1, -1, -1};
    static int stockLimit = -1;
    /** Land plots for sale: {state (-1 = bought), coin price, gem price}. */
    static int[][] spawnSlots = new int[0][3];

    // ---- level slots (missions) ----

    static int selectedCol = -1;
    static int selectedRow = -1;
    static int selectedKind;
    static int selectedValue;
    static int[] slotInfo;

    // ---- sliding HUD slots ----

    static SpriteEngine[] movingSprites = new SpriteEngine[16];
    static int[] movingFlags = new int[16];
    static int[] movingStatus = new int[16];
    static short[] movingX = new short[16];
    static short[] movingY = new short[16];
    static int stepX = 4;
    static int stepY = 2;
    static boolean spritesBusy;
    static boolean updatesPaused;

    // ---- timing ----

    static boolean running;
    static int timer = 5000;
    /** Milliseconds of the last frame. */
    static int frameDelta;
    static long pauseTime;
    static long resumeTime;

    // ---- main screen (GameActions) ----

    static boolean inGame;
    static boolean resumed;
    static boolean showIapOffer;
    static boolean iapShown;
    static boolean mapLoaded;
    static boolean autoResetEnabled;
    static boolean suspended;
    static boolean autoModeOn = true;
    static boolean autoModeLocked;
    static boolean attackPending;
    static boolean noticeShown;
    static boolean resetPending;
    static boolean debugFlag;
    static boolean chapterMode;
    static boolean timedEventFlag;
    static int pendingDialogs;
    static int hudMode;
    static int launchCount;
    static int queuedScreen = -1;
    static int roundCounter;
    static int focusIndex = -1;
    static int historyIndex;
    static int loadProgress;
    static int savedState;
    static int pendingPage = -1;
    static int selectionArea;
    static String selectionKey;
    static int lastCursorX;
    static int lastCursorY;
    static int ratioNumerator = 1;
    static int ratioDenominator = 1;
    static int saveRows = 7;
    static int saveCols = 4;
    static int[][] saveGrid;
    static Object cachedData;
    static int[][] cachedGrid;
    /** Scene applied when the main screen is entered (null = keep). */
    static Object nextScene;
    /** Per-level table: [level - 1][1] = day counter threshold (values XOR -17 in ShopMenu). */
    static int[][] levelTable;
    static Wallet wallet = new Wallet();
    static int[] scratch = new int[8];
    static StringBuffer textBuffer = new StringBuffer();
    static StringBuffer messageBuffer = new StringBuffer();
    /** A block of 100 values repeated by BuildController.fillFromBuffer. */
    static int[] buffer = new int[100];

    // ---- reward pool: 200 coin/XP/material pickups flying to the HUD ----

    static byte[] unitStates = freeStates(200);
    static byte[] unitKind = new byte[200];
    static int[] unitValue = new int[200];
    static int[] unitSource = new int[200];
    static boolean[] unitOwned = new boolean[200];
    static boolean[] unitDirect = new boolean[200];
    static short[] unitPosX = new short[200];
    static short[] unitPosY = new short[200];
    static short[] hitX = new short[200];
    static short[] hitY = new short[200];
    static short[] hitW = new short[200];
    static short[] hitH = new short[200];
    static short[] unitSprite = new short[200];
    static short[] unitTimer = new short[200];
    /** Flight time left in ms (counts down from 1000). */
    static short[] flightTime = new short[200];
    /** Sprite sheets and fonts under the names GameActions and GameHelper use. */
    static Clock[] sceneEngines = spriteSheets;
    static Clock[] scenes = spriteSheets;
    static Clock[] menuScreens = spritesUi;
    /** Animated effects: a free slot is null. */
    static SpriteEngine[] effects = new SpriteEngine[64];

    // ---- floating labels (GameHelper): 66 slots ----

    static String[] unitNames;
    static short[] unitX;
    static short[] unitY;
    static short[] unitAux;
    static short[] unitTargetY;
    static short[] unitHp;
    static short[] unitDelay;
    static short[] effectSprite;
    static short[] effectFrame;
    static boolean[] unitRespawn;
    static boolean[] unitFlag;
    static byte[] unitStyle;
    static byte[] labelFlags;
    static int labelCount;
    static boolean paused;
    static boolean needsRedraw;
    static boolean keepRedraw;

    // ---- save buffer ("udt", udtSize bytes): every byte XOR 0xCB ----
    // 0 int, 4 short level, 6 int experience, 11 int coins, 20 int storage, 24 int capacity,
    // 28 int, 32 int material, 40 int gems, 44 int, 48 int, 52..61 and 62..108 bit fields,
    // 112..355 the named fields below, 356..361 SceneController's six slots, 362..369 the session
    // time, 370..625 troop slot counts, 900..1154 lottery and MenuScreen, 1160..1191 hire-shop
    // stock, 1536..2479 shop item counters.

    static int udtSize = 2560;
    static byte[] udtBuffer;
    /** The buffer GameHelper reads and writes (SaveData.setUdtData points it at udtBuffer). */
    static byte[] dataBuffer = maskedBuffer(2560);
    static byte[] tmpBytes = new byte[4];
    static byte[] slotData = new byte[0];
    static boolean saveFailed;
    static int lastSaveValue;
    static String versionString = "1.0.0";
    static String[] storeNames = {"udt", "urd", "ltd", "ml0", "ml1", "ml2", "ml3", "ml4", "ml5", "ml6", "ml7", "ml8", "ml9"};
    static int musicFlag = 112;
    static int sfxFlag = 113;
    static int hintFlag = 114;
    static int tutorialFlag = 122;
    static int timerSlot = 130;
    static int scoreSlot = 134;
    static int goldSlot = 136;
    static int livesSlot = 140;
    static int levelSlot = 142;
    static int slotE = 144;
    static int slotF = 148;
    static int slotG = 152;
    static int slotH = 156;
    static int slotI = 160;
    static int slotJ = 164;
    static int slotK = 168;
    static int slotO = 172;
    static int slotP = 176;
    static int musicVolume = 180;
    static int sfxVolume = 181;
    static int stockpileA = 182;
    static int stockpileB = 186;
    /** Short: land plots bought; the same field as SceneController's slotCountSlot. */
    static int spawnCounter = slotCountSlot;
    static int currencyAKey = 200;
    static int materialKey = 202;
    static int messageKey = 204;
    static int saveTimeKey = 220;
    static int saveCounterKey = 228;
    static int historyIndexKey = 232;
    static int pauseTimeKey = 236;
    static int saveBaseKey = 244;
    static int pointsSlot = 6;

    // ---- staggered grid ----

    private static final int[] stepOffset = new int[2];

    /**
     * The cell next to t in direction 0..3 (0 down-right, 1 down-left, 2 up-left, 3 up-right), or
     * null off the map or when t is null.
     */
    static Tile getNeighbour(Tile t, int dir) {
        if (t == null || dir < 0 || dir > 3) {
            return null;
        }
        GameHelper.getDirectionOffset(t.getX(), dir, stepOffset);
        return GameHelper.getTile(t.getX() + stepOffset[0], t.getY() + stepOffset[1]);
    }

    /** One step on the grid; the same as getNeighbour. */
    static Tile stepTile(Tile t, int dir) {
        return getNeighbour(t, dir);
    }

    /** Map position (world pixels) to view pixels: out = {x - cameraX, y - cameraY}. */
    static void computeTileCoords(int x, int y, int[] out, boolean scaled) {
        out[0] = x - cameraX;
        out[1] = y - cameraY;
        if (scaled) {
            out[0] = MenuController.toScreen(out[0]);
            out[1] = MenuController.toScreen(out[1]);
        }
    }

    /** The same conversion as computeTileCoords, used for pickups drawn in the world. */
    static void projectToView(int x, int y, int[] out, boolean scaled) {
        computeTileCoords(x, y, out, scaled);
    }

    /**
     * Scrolls the camera so that the cell lies in the middle of the 320x240 view; with
     * immediate the camera jumps, otherwise it glides there (see pushMove).
     */
    static void centerViewOn(int col, int row, boolean immediate) {
        if (col < 0) {
            col = 0;
        }
        if (row < 0) {
            row = 0;
        }
        int x = GameHelper.gridToPixelX(col, row) - 160;
        int y = GameHelper.gridToPixelY(col, row) - 120;
        if (immediate) {
            cameraX = x;
            cameraY = y;
            moveRequested = false;
            SceneHelper.refreshView();
        } else {
            scrollTargetX = x;
            scrollTargetY = y;
            moveRequested = true;
        }
    }

    /** A camera glide is queued (centerViewOn); withView also counts a view point asked for by scrollPending. */
    static boolean isMoveRequested(boolean withView) {
        return moveRequested || (withView && scrollPending);
    }

    /**
     * Moves the camera a quarter of the way to the queued target each frame (scrollPending asks
     * for the view point X, Y), and ends the glide once it is there.
     */
    static void pushMove() {
        if (scrollPending) {
            scrollTargetX = cameraX + X - 160;
            scrollTargetY = cameraY + Y - 120;
            scrollPending = false;
            moveRequested = true;
        }
        int dx = scrollTargetX - cameraX;
        int dy = scrollTargetY - cameraY;
        if (Platform.abs(dx) <= 4 && Platform.abs(dy) <= 4) {
            cameraX = scrollTargetX;
            cameraY = scrollTargetY;
            moveRequested = false;
        } else {
            cameraX += dx / 4 + (dx > 0 ? 1 : (dx < 0 ? -1 : 0));
            cameraY += dy / 4 + (dy > 0 ? 1 : (dy < 0 ? -1 : 0));
        }
        SceneHelper.refreshView();
    }

    /**
     * The selected building (updateSelection) gets its menu once no other menu is open and the
     * pointer is up: 8 while it is being built, 7 while it works, 5 otherwise (sell, upgrade): at
     * rest, or with its output waiting on its ready icon; a building that has left the screen is
     * glided back into view (not while dragging).
     */
    static void pushSelect() {
        if (selectedUnit == null || Platform.isDragging()) {
            return;
        }
        if (screenState == -1 && !isDialogOpen() && !Platform.isPointerDown()) {
            focusedUnit = selectedUnit;
            // an idle barracks opens its unit list (21), the power-up workshop its item list (32),
            // the trading post (36) its trade list (33)
            int list = selectedUnit.isConstructing() || selectedUnit.getCountdown() > 0 ? -1
                    : selectedUnit.getStat(6) == 32 || selectedUnit.getStat(6) == 33 ? 32
                    : selectedUnit.getStat(6) >= 28 && selectedUnit.getStat(6) <= 35 ? 21
                    : selectedUnit.getStat(6) == 36 ? 33 : -1;
            if (list != -1) {
                MenuController.openScreen(list);
                return;
            }
            setState(selectedUnit.isConstructing() ? 8 : selectedUnit.getCountdown() > 0 ? 7 : 5, true);
        }
        GameHelper.toViewCoords(selectedUnit.posX, selectedUnit.posY, stepOffset);
        if (stepOffset[0] < 0 || stepOffset[0] > 320 || stepOffset[1] < 0 || stepOffset[1] > 240) {
            centerViewOn(selectedUnit.col, selectedUnit.row, false);
        }
    }

    /** A ground tile is selected; with consume the selection is dropped (a tap closes it). */
    static boolean hasPendingSelection(boolean consume) {
        boolean open = selectedTile != null;
        if (consume) {
            selectedTile = null;
        }
        return open;
    }

    /**
     * A released tap on the map: on the ready icon of a building whose work is done
     * (BattleUnit.isHitBox) it collects the output; on a building just built it takes it over, on
     * another building it selects it (pushSelect opens its menu); on owned, empty ground it
     * selects that tile (range ring, tile menu). Anything else drops the selection.
     */
    static void updateSelection() {
        if (!Platform.isSmsMode()) {
            return;
        }
        GameHelper.findNearestCell(MenuController.toGridCoord(Platform.pointerX),
                MenuController.toGridCoord(Platform.pointerY), stepOffset);
        Tile t = GameHelper.getTile(stepOffset[0], stepOffset[1]);
        BattleUnit u = t != null ? t.tileGroup : null;
        selectedUnit = null;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit w = (BattleUnit) units.elementAt(i);
            if (w.kind == 2 && w.isDone() && w.isIdle() && !w.isLockedFlag() && !w.isHiddenFlag() && w.isHitBox()) {
                w.startAttack();
                u = null;
                t = null;
                break;
            }
        }
        if (u != null && u.kind == 2 && !u.isLockedFlag() && !u.isHiddenFlag()) {
            if (u.isConstructionDone()) {
                u.markCompleted();
                u.decideAction();
            } else {
                selectedUnit = u;
            }
        }
        selectedTile = t != null && t.isMarked() && t.isSolid() && t.tileGroup == null ? t : null;
    }

    /** The first building (kind 2) of subtype stat 6 = type on the map (37 = headquarters), or null. */
    static BattleUnit findUnitByKind(int type) {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit u = (BattleUnit) units.elementAt(i);
            if (u.kind == 2 && u.getStat(6) == type) {
                return u;
            }
        }
        return null;
    }

    // ---- currencies and prices ----

    /** Gems are the premium currency in this build (the same choice as usesGems). */
    static boolean isSecondMode() {
        return usesGems();
    }

    /**
     * Adds to the coins (save int 11, never below 0); unless instant, the HUD counts up to the
     * new value.
     */
    static void addCoins(int amount, boolean instant) {
        int old = GameHelper.readInt(11);
        int now = old + amount;
        if (now < 0) {
            now = 0;
        }
        GameHelper.writeInt(11, now);
        if (!instant) {
            ShopMenu.accumulate(0, old, now - old);
        }
        MenuScreen.updateSideBarTop();
    }

    /**
     * Spends amount from the material slot (save int 32; a negative amount adds) and returns what
     * is left; with clamp the slot stops at 0.
     */
    static int consume(int amount, boolean clamp) {
        int left = GameActions.getSlot32() - amount;
        if (clamp && left < 0) {
            left = 0;
        }
        GameHelper.writeInt(32, left);
        MenuScreen.updateSideBarBottom();
        return left;
    }

    /** "1234567" -> "1,234,567"; with signed a positive value gets a leading "+". */
    static String formatNumber(int value, boolean signed) {
        StringBuffer sb = new StringBuffer();
        long v = value;
        boolean negative = v < 0;
        if (negative) {
            v = -v;
        }
        String digits = Long.toString(v);
        int n = digits.length();
        for (int i = 0; i < n; i++) {
            if (i > 0 && (n - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        if (negative) {
            sb.insert(0, '-');
        } else if (signed && value > 0) {
            sb.insert(0, '+');
        }
        return sb.toString();
    }

    /** A price as shown in the purchase prompts. */
    static String formatCost(int amount, boolean signed) {
        return formatNumber(amount, signed);
    }

    /** Price to finish the running countdown of a building now (grows with the time left). */
    static int getCost(BattleUnit u) {
        return u.getProgressYield();
    }

    /**
     * Price for seconds of a building's countdown (the time left when the player was asked), plus
     * its attached recipes. It is worked out from the seconds because the unit's own countdown
     * is already cleared when the purchase goes through.
     */
    static int getTotalCost(BattleUnit u, int seconds) {
        int work = u.getStat(2);
        int price;
        if (work <= 0) {
            price = 1;
        } else if (isBonusMode()) {
            price = u.getStat(23) * seconds / work + 1;
        } else if (u.getStat(21) == 1) {
            price = (int) ((long) u.getStat(60) * seconds / work) + 1;
        } else if (seconds > work / 2) {
            price = u.getStat(22) * 2;
        } else {
            price = (int) ((long) u.getStat(22) * seconds / Math.max(1, work / 2)) + 1;
        }
        return price + u.sumAttached();
    }

    /** Pays a price in gems when they are the premium currency, otherwise in coins. */
    private static void payPremium(int price) {
        if (isSecondMode()) {
            GameActions.scrollBy(-price);
        } else {
            addCoins(-price, false);
        }
    }

    /**
     * Pays for a piece placed from the shop: its price (GameMenuScreen.getAdjustedValue) in its
     * currency (computeMenuType 0 = coins, else gems). A piece taken from storage (free) costs
     * nothing. Returns false, and charges nothing, when the player cannot afford it.
     */
    static boolean tryPurchase(BattleUnit item, boolean charge, boolean countSpend, boolean free) {
        if (free) {
            return true;
        }
        boolean coins = GameMenuScreen.computeMenuType(item, true) == 0;
        int price = GameMenuScreen.getAdjustedValue(item, true, false);
        if (!BuildController.hasResources(coins ? 0 : 7, price)) {
            return false;
        }
        if (charge) {
            if (coins) {
                addCoins(-price, false);
            } else {
                payPremium(price);
            }
            if (countSpend) {
                MenuScreen.addToCounterField(2, price);
            }
        }
        return true;
    }

    /**
     * Upgrades purchaseUnit: pays costValue and puts a copy of the upgrade template on the same
     * cell in its place.
     */
    static void applyUpgrade(BattleUnit target) {
        BattleUnit old = purchaseUnit;
        if (old == null || target == null) {
            return;
        }
        payPremium(costValue);
        BattleUnit up = target.copy();
        up.col = old.col;
        up.row = old.row;
        releaseFootprint(old);
        units.removeElement(old);
        up.reset();
        up.decideAction();
        units.addElement(up);
        SceneController.placeSprite(up);
        MissionMenu.layoutBounds(up);
        if (selectedUnit == old) {
            selectedUnit = null;
        }
        purchaseUnit = null;
        MenuScreen.addToCounterField(3, costValue);
        SceneHelper.refreshView();
        BuildController.switchState(-1);
    }

    /** Frees every tile of the unit's footprint (stat 1 cells each way from its cell). */
    private static void releaseFootprint(BattleUnit u) {
        int size = Math.max(1, u.getStat(1));
        Tile cell = GameHelper.getTile(u.col, u.row);
        for (int i = 0; i < size && cell != null; i++) {
            Tile t = cell;
            for (int j = 0; j < size && t != null; j++) {
                if (t.tileGroup == u) {
                    t.tileGroup = null;
                }
                t = getNeighbour(t, 3);
            }
            cell = getNeighbour(cell, 2);
        }
    }

    /** Adds n copies of a building template to the owned items (placeable later for free). */
    static void addToInventory(BattleUnit item, int n) {
        if (item == null) {
            return;
        }
        for (int i = 0; i < n; i++) {
            BattleUnit copy = item.copy();
            copy.setDisabled(true);
            ShopMenu.applyItem(copy);
        }
    }

    /**
     * Gives one troop of type (its "urd" slot block) holding value (stored /10, so 35 = 350);
     * with save the slot table is written at once.
     */
    static void grantItem(int type, int value, boolean save) {
        GameHelper.insertBytes(type, (byte) value, 1);
        if (save) {
            GameHelper.saveMapData();
        }
    }

    // ---- texts and messages ----

    /** Text id with "{0}" filled by arg. */
    static String getString(int id, String arg) {
        return BuildController.formatMessage(BuildController.getText(id), new Object[] {arg});
    }

    /** Text id with "{0}", "{1}", ... filled by args. */
    static String getString(int id, String[] args) {
        return BuildController.formatMessage(BuildController.getText(id), args);
    }

    static String formatText(int id, String arg) {
        return getString(id, arg);
    }

    /** Text id with "{0}" filled by the text argId. */
    static String getTextWithArg(int id, int argId) {
        return getString(id, BuildController.getText(argId));
    }

    static String getTextWithArg(int id, String arg) {
        return getString(id, arg);
    }

    /**
     * A message made of two texts: the body fills "{0}" of the title text, or follows it on a new
     * line when the title has no placeholder.
     */
    static String getMessage(int titleId, int bodyId) {
        String title = BuildController.getText(titleId);
        String body = BuildController.getText(bodyId);
        if (title.indexOf('{') >= 0) {
            return BuildController.formatMessage(title, new Object[] {body});
        }
        return title + "\n" + body;
    }

    /** Info dialog with one OK button. */
    static void showMessage(String text) {
        showDialog(21, text, 2678, -1, true);
    }

    static void showMessage(int textId) {
        showMessage(BuildController.getText(textId));
    }

    /** Dialog of a given kind with two buttons (-1 = none). */
    static void showMessage(int kind, String text, int leftTextId, int rightTextId, boolean modal) {
        showDialog(kind, text, leftTextId, rightTextId, modal);
    }

    /** A short notice that floats up in the middle of the screen. */
    static void showText(int textId) {
        showText(BuildController.getText(textId), 160, 120, -1, -1, 0, 255, 0, 100, false, true);
    }

    /**
     * Yes/no purchase prompt; promptId is also the dialog kind, and the answer comes back through
     * answerPrompt.
     */
    static void showPrompt(int id, String text) {
        promptId = id;
        showDialog(id, text, 2137, 2138, true);
    }

    /**
     * Applies the answer to the open purchase prompt: 9 upgrade, 10 finish a plot now, 11 and 14
     * finish a building's countdown now, 12 speed up, 13 buy a plot with gems, 20 and 24 sell
     * the held water piece or unit (one that was already placed, for a fifth of its value; a new
     * one is just dropped). No closes the menu.
     */
    static void answerPrompt(boolean yes) {
        int id = promptId;
        promptId = -1;
        pendingPurchase = false;
        pendingAvailable = false;
        if (id == -1) {
            return;
        }
        if (!yes) {
            selectedUnit = null;
            SoundPlayer.playSound(89);
            if (id == 20 || id == 24) {
                SceneHelper.showScreen(screenState);
            } else {
                BuildController.switchState(-1);
            }
            return;
        }
        switch (id) {
        case 9:
            SoundPlayer.playSound(109);
            applyUpgrade(purchaseUnit.getDefinition().getUpgradeTarget());
            break;
        case 10:
            if (BuildController.hasResources(7, costValue)) {
                SoundPlayer.playSound(109);
                payPremium(costValue);
                BuildController.removeUnitFromList(purchaseUnit);
            }
            BuildController.switchState(-1);
            break;
        case 11:
            if (BuildController.hasResources(7, purchaseUnit.getYield())) {
                SoundPlayer.playSound(109);
                payPremium(purchaseUnit.getYield());
                purchaseUnit.skipCountdown();
            }
            BuildController.switchState(-1);
            break;
        case 14:
            if (BuildController.hasResources(isSecondMode() ? 7 : 0, costValue)) {
                SoundPlayer.playSound(109);
                payPremium(costValue);
                purchaseUnit.skipCountdown();
            }
            BuildController.switchState(-1);
            break;
        case 12:
            SoundPlayer.playSound(109);
            BuildController.applyRefund(durationSec);
            break;
        case 13:
            int price = BuildController.getSpawnPoint(2);
            if (BuildController.hasResources(7, price)) {
                SoundPlayer.playSound(109);
                MenuScreen.addToCounterField(1, price);
                payPremium(price);
                BuildController.addUnitToQueue(purchaseTile);
                SceneHelper.refreshView();
            }
            BuildController.switchState(-1);
            break;
        case 20:
            if (pendingFlag) {
                sellHeld(GameHelper.findItem(8, 37, 0, true));
            }
            pendingTile = null;
            pendingDrag = false;
            pendingFlag = false;
            BuildController.switchState(-1);
            break;
        case 24:
            if (activeUnit != null) {
                if (pendingFlag) {
                    sellHeld(activeUnit);
                    if (activeUnit.isRanged() && !activeUnit.isTraveling()) {
                        BuildController.removeUnit(activeUnit, false);
                        BuildController.setBuildCost(activeUnit.getStat(6), -1);
                    }
                }
                activeUnit = null;
            }
            pendingUnitDrag = false;
            pendingFlag = false;
            BuildController.switchState(-1);
            break;
        }
        selectedUnit = null;
        SceneHelper.refreshView();
    }

    /** Pays back a fifth of a piece's price in its currency. */
    private static void sellHeld(BattleUnit item) {
        if (item == null) {
            return;
        }
        int value = GameMenuScreen.getAdjustedValue(item, true, false) * 20 / 100;
        SoundPlayer.playSound(109);
        if (GameMenuScreen.computeMenuType(item, true) == 0) {
            addCoins(value, false);
        } else if (isSecondMode()) {
            GameActions.scrollBy(value);
        } else {
            addCoins(value, false);
        }
    }

    /**
     * Adds a floating label: text at x, y (world pixels unless screen), an icon frame of sprite
     * sheet iconSheet after it (-1 = none), colour, alpha hp, delay in ms before it shows, aux,
     * and respawn (snaps back instead of fading out).
     */
    static void showText(String text, int x, int y, int iconSheet, int iconFrame, int color, int hp,
            int delay, int aux, boolean respawn, boolean screen) {
        if (unitNames == null || text == null) {
            return;
        }
        if (labelCount >= 66) {
            GameHelper.removeUnit(0);
        }
        int i = labelCount++;
        unitNames[i] = text;
        unitX[i] = (short) x;
        unitY[i] = (short) y;
        unitTargetY[i] = (short) y;
        unitHp[i] = (short) hp;
        unitDelay[i] = (short) delay;
        unitAux[i] = (short) aux;
        unitRespawn[i] = respawn;
        unitFlag[i] = screen;
        unitStyle[i] = (byte) color;
        labelFlags[i] = (byte) (Graphics.HCENTER | Graphics.BOTTOM);
        effectSprite[i] = (short) (iconFrame < 0 ? -1 : iconSheet);
        effectFrame[i] = (short) iconFrame;
    }

    /** A label that floats up from x, y; direct means x, y are already screen pixels. */
    static void showFloatingText(String text, int x, int y, int iconSheet, int iconFrame, int color,
            boolean direct, int aux) {
        showText(text, x, y, iconSheet, iconFrame, color, 255, 0, aux, false, direct);
    }

    // ---- list and kind tests ----

    static boolean containsKind(int[] kinds, int id) {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** True when the list holds item: mode 4 compares instances, any other mode template ids. */
    static boolean containsUnit(ObjectList list, Object item, int mode) {
        if (list == null || item == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            Object o = list.elementAt(i);
            if (o == item) {
                return true;
            }
            if (mode != 4 && o instanceof BattleUnit && item instanceof BattleUnit
                    && ((BattleUnit) o).getStat(0) == ((BattleUnit) item).getStat(0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Array form: true when at least needed entries match (mode as above); with stopAtNull the
     * search ends at the first empty entry.
     */
    static boolean containsUnit(BattleUnit[] units, BattleUnit item, int mode, int needed, boolean stopAtNull) {
        int found = 0;
        for (int i = 0; i < units.length; i++) {
            BattleUnit u = units[i];
            if (u == null) {
                if (stopAtNull) {
                    break;
                }
                continue;
            }
            if (u == item || (mode != 4 && item != null && u.getStat(0) == item.getStat(0))) {
                found++;
                if (found >= needed) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean containsType(ObjectList list, BattleUnit item, int mode) {
        return containsUnit(list, item, mode);
    }

    // ---- mission slots ----

    /** A submission (0..74) is unlocked. */
    static boolean isKindEnabled(int sub) {
        return sub >= 0 && isSubmissionDone(sub);
    }

    /** A field of a submission's row (4 label, 8 energy kind, 9 value); 0 for no submission. */
    static int getKindValue(int sub, int field) {
        if (sub < 0) {
            return 0;
        }
        return getMissionData(sub, field);
    }

    /** Energy left of the kind (premium = the second kind). */
    static int countAvailable(boolean premium) {
        return BattleLogic.getEnergy(premium);
    }

    // ---- sliding HUD slots ----

    /** Draws a sliding slot's sprite shifted by its slide offset x, y. */
    static void drawSlot(int slot, int x, int y) {
        SpriteEngine s = movingSprites[slot];
        if (s == null) {
            return;
        }
        int ox = s.posX;
        int oy = s.posY;
        s.posX = ox + x;
        s.posY = oy + y;
        s.drawCurrentFrame();
        s.posX = ox;
        s.posY = oy;
    }

    // ---- build menus, placement and links ----

    /**
     * Opens build menu id (5, 6, 7, 8, 9, 11..14, 76, ...) or closes it with -1. The menu state
     * is screenState (BuildController); the menus shown over a unit or plot (5..9, 11) are also
     * SceneHelper's popupId, which places them and moves their selection. The placement menu of
     * a held piece (12, 13) stays open until the placement ends (cancelPlacement).
     */
    static void setState(int id, boolean animate) {
        if (id == -1 && (screenState == 12 || screenState == 13) && (activeUnit != null || pendingTile != null)) {
            return;
        }
        // the map's bars (runBarMenus) stay shown when their turn as the open menu ends
        if (screenState != -1 && screenState != id && screenState != 88 && screenState != 80 && screenState != 32) {
            SceneHelper.setElementState(screenState, 5);
        }
        screenState = id;
        popupId = id >= 5 && id <= 11 && id != 10 ? id : -1;
        buildingId = id;
        lastAction = -1;
        buildMode = id != -1;
        buildMenuOpen = id != -1;
        popupClosing = false;
        if (id == -1) {
            popupShown = false;
            cancelRequested = false;
            placementActive = false;
            return;
        }
        if (animate) {
            SceneHelper.setElementState(id, 2);
        }
        SceneHelper.openPopup();
    }

    /** Opens placement HUD id (12 special unit, 13 other) for the held piece, in element state. */
    static void setScreenState(int id, int elementState) {
        // a water piece from the shop is held as a fresh water cell (BuildController places tiles)
        if (activeUnit != null && activeUnit.kind == 8 && activeUnit.getStat(37) == 0 && pendingTile == null) {
            pendingTile = SoundPlayer.findMapObject(2, true);
            pendingTile.setX(activeUnit.col);
            pendingTile.setY(activeUnit.row);
            pendingFlag = false;
            activeUnit = null;
        }
        setState(id, false);
        SceneHelper.setElementState(id, elementState);
        if (pendingTile != null) {
            selectedTile = GameHelper.getTile(pendingTile.getX(), pendingTile.getY());
        }
    }

    /**
     * The map's own bars: a press on the side panel (88), the menu bar (80, 32) or the in-game
     * menu (76) makes that scene the open build menu for the frame, so that BuildController's
     * handlers for it (handleDialogKey, handleBuildKey, handleMenuSelection) read the press. A
     * menu over a unit or plot (5..14) keeps the input while it is open. The mission list (7)
     * runs them too for its side panel, and reads its own in-game menu itself.
     */
    static void runBarMenus() {
        // a press on a shown button is hit-tested before the map's update reads it, so that the
        // map leaves it alone (SceneHelper.isBusy); a press off the open popup closes it, as one on
        // the map does, and any press lets the placement menu (12, 13) go once its piece is placed
        if (Platform.isPointerPressed()) {
            enterMenu();
            if (popupId != -1 && hoverScene != popupId || screenState == 12 || screenState == 13) {
                BuildController.resetSelection();
            }
        }
        int s = selectedScene;
        if (screenState != -1 || s != 88 && s != 80 && s != 32 && (s != 76 || state == 7)
                || MenuScreen.getPendingSelection(s) == -1) {
            return;
        }
        screenState = buildingId = s;
        buildMode = true;
        lastAction = MenuScreen.getPendingSelection(s);
        BuildController.handleDialogKey();
        BuildController.handleBuildKey();
        BuildController.handleMenuSelection();
        if (screenState == s) {
            setState(-1, false);
        }
    }

    /** Clears what menu id chose; with close the menu itself is closed too. */
    static void clearKey(int menu, boolean close) {
        if (screenState == menu) {
            lastAction = -1;
            if (close) {
                setState(-1, false);
            }
        }
    }

    /**
     * The map unit whose footprint covers the cell, or null. With take it leaves the units list
     * and with release its tiles are freed: the pick-up of a unit that is going to be moved.
     */
    static BattleUnit getUnitAt(int col, int row, boolean take, boolean release) {
        Tile t = GameHelper.getTile(col, row);
        BattleUnit u = t != null ? t.tileGroup : null;
        if (u == null) {
            for (int i = 0; i < units.size() && u == null; i++) {
                BattleUnit c = (BattleUnit) units.elementAt(i);
                if (c.col == col && c.row == row) {
                    u = c;
                }
            }
        }
        if (u != null) {
            if (take) {
                units.removeElement(u);
            }
            if (release) {
                releaseFootprint(u);
            }
        }
        return u;
    }

    /**
     * Re-links the fences or roads (kind 8, same stat 37) next to the held piece: with active off
     * they are recomputed as if the piece were gone, with it on the piece's own frame follows.
     */
    static void setLinksActive(boolean active, boolean redraw) {
        BattleUnit piece = activeUnit;
        if (piece == null || piece.kind != 8) {
            return;
        }
        Tile center = GameHelper.getTile(piece.col, piece.row);
        if (!active) {
            activeUnit = null;
        }
        for (int dir = 0; dir < 4; dir++) {
            Tile t = getNeighbour(center, dir);
            if (t != null && t.tileGroup != null && t.tileGroup != piece && t.tileGroup.kind == 8
                    && t.tileGroup.getStat(37) == piece.getStat(37)) {
                BuildController.setTileDirection(t.getX(), t.getY(), null, false, false);
            }
        }
        activeUnit = piece;
        if (active && center != null) {
            BuildController.setTileDirection(piece.col, piece.row, piece, false, false);
        }
        if (redraw) {
            SceneHelper.refreshView();
        }
    }

    /**
     * Drops the held piece or unit: a moved one goes back to where it was picked up (a unit to
     * startCol/startRow, set by the caller), a new one is discarded. Closes the placement HUD.
     */
    static void cancelPlacement(boolean redraw) {
        if (activeUnit != null) {
            if (pendingFlag) {
                units.addElement(activeUnit);
                SceneController.placeSprite(activeUnit);
                setLinksActive(true, false);
                MissionMenu.layoutBounds(activeUnit);
            }
            activeUnit.setSelected(false);
            activeUnit = null;
        }
        if (pendingTile != null) {
            if (pendingFlag) {
                pendingTile.setPosition(pendingX, pendingY);
                GameHelper.setTile(pendingX, pendingY, pendingTile);
                SceneHelper.markAreaAround(pendingTile);
            }
            pendingTile = null;
        }
        pendingFlag = false;
        pendingDrag = false;
        pendingUnitDrag = false;
        setState(-1, false);
        if (redraw) {
            SceneHelper.refreshView();
        }
    }

    /**
     * Gives (or with remove takes back) one supply point to each supply building served by a
     * ranged building (stat 6 44 serves stat 21 = 1, 45 serves 0) in its rings 2, 4, 6 and 8.
     * The served units are listed in selectedList; with markOnly they are only listed.
     */
    static void applyBonus(BattleUnit source, boolean animate, boolean markOnly, boolean keepList,
            boolean remove) {
        if (source == null || !source.isRanged() || MissionMenu.isModeOne()) {
            return;
        }
        if (!keepList) {
            selectedList.removeAllElements();
        }
        int[] step = new int[2];
        int size = source.getStat(1);
        for (int ring = 2; ring <= 8; ring += 2) {
            GameHelper.getDirectionOffset(source.col + ring, 3, step);
            int col = source.col + ring + step[0];
            int row = source.row + step[1];
            for (int dir = 3; dir >= 0; dir--) {
                for (int k = 1; k < size + ring; k++) {
                    Tile t = GameHelper.getTile(col, row);
                    BattleUnit u = t != null ? t.tileGroup : null;
                    if (u != null && u != source && !u.isRanged() && !u.isTraveling()
                            && !u.isBlockingEnemy() && !u.isLocked() && !u.isHidden() && u.hasStat(21)
                            && (source.getStat(6) == 44 ? u.getStat(21) == 1 : u.getStat(21) == 0)
                            && !containsUnit(selectedList, u, 4)) {
                        selectedList.addElement(u);
                    }
                    if (k < size + ring - 1) {
                        GameHelper.getDirectionOffset(col, dir, step);
                        col += step[0];
                        row += step[1];
                    }
                }
                if (dir > 0) {
                    GameHelper.getDirectionOffset(col, dir - 1, step);
                    col += step[0];
                    row += step[1];
                }
            }
        }
        if (markOnly) {
            return;
        }
        for (int i = 0; i < selectedList.size(); i++) {
            BattleUnit u = (BattleUnit) selectedList.elementAt(i);
            u.subtractPoints(remove ? 1 : -1);
            if (animate) {
                showText(remove ? "-1" : "+1", u.posX, u.posY, -1, -1, 3, 255, 0, 100, false, false);
            }
        }
    }

    // ---- border overlays of bought land ----

    /** First code of the edge families by walk direction 0..3 and their sizes. */
    private static final int[] EDGE_FIRST = {2, 12, 46, 35};
    private static final int[] EDGE_COUNT = {10, 10, 11, 11};
    /** Outer corner families (after walking side 0..3) and inner ones (next to owned land). */
    private static final int[] CORNER_FIRST = {32, 28, 25, 22};
    private static final int[] CORNER_COUNT = {3, 4, 3, 3};
    private static final int[] INNER_FIRST = {63, 61, 59, 57};

    /**
     * Overlay code of a border tile of bought land on side dir (the direction of the walk along
     * it). corner asks for the far corner of the side; masked (with the mask of owned
     * neighbours) for an inner corner. The variant within a family follows the tile's cell.
     */
    static int getTileCodeFor(Tile t, int dir, boolean corner, boolean masked, int mask) {
        if (dir < 0 || dir > 3) {
            return 255;
        }
        int seed = t != null ? t.getX() + t.getY() : 0;
        if (corner) {
            if (masked) {
                return INNER_FIRST[dir] + (mask & 1);
            }
            return CORNER_FIRST[dir] + seed % CORNER_COUNT[dir];
        }
        return EDGE_FIRST[dir] + seed % EDGE_COUNT[dir];
    }

    // ---- screens, flags and frame hooks ----

    static void setScreen(int s) {
        changeState(s);
    }

    static void setScreen(int s, int arg) {
        changeStateWith(s, true, arg);
    }

    /** Sets the animated counter id (MenuScreen) to value. */
    static void setCount(int id, int value) {
        MenuScreen.setCounter(id, value);
    }

    static void setElementState(int scene, int state) {
        SceneHelper.setElementState(scene, state);
    }

    static void setSetting(int id, boolean on) {
        setFlags(id, on);
    }

    /** Marks game flag id as changed (on) or clear. */
    static void markDirty(int id, boolean on) {
        SceneHelper.setFlag(id, on);
    }

    /** Redraws the map this frame; a build menu whose close button was pressed (cancelRequested) closes. */
    static void refreshFrame() {
        if (cancelRequested) {
            selectedUnit = null;
            setState(-1, false);
        }
        SceneHelper.refreshView();
    }

    /** Lays the HUD out again for the screen just entered. */
    static void updateLayout() {
        SceneHelper.refreshAll();
    }

    /** A dialog, popup or screen transition is up. */
    static boolean isBusy() {
        return hasPopup() || isDialogOpen() || isTransitioning();
    }

    /** The main screen is idle: nothing held, no build menu, and with dialogs no dialog either. */
    static boolean isSceneReady(boolean dialogs) {
        return activeUnit == null && pendingTile == null && screenState == -1 && !(dialogs && isBusy());
    }

    /** The gem counter exists (gems builds); otherwise gem amounts go to the coins. */
    static boolean isUnitListOpen() {
        return isSecondMode();
    }

    /**
     * Runs the world's clock on by ms for the headquarters-type buildings (kind 2, stat 6 = 37),
     * which the shared unit update leaves out: every frame on the map, and once with the time
     * spent away (at most a day) when the game comes back.
     */
    static void advanceTime(int ms) {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit u = (BattleUnit) units.elementAt(i);
            if (u.kind == 2 && u.getStat(6) == 37) {
                u.update(ms);
            }
        }
    }

    /**
     * Advances every animated effect by delta ms; finished ones are freed unless a pickup of the
     * reward pool still shows them.
     */
    static void tickEffects(int delta) {
        for (int i = 0; i < effects.length; i++) {
            SpriteEngine e = effects[i];
            if (e == null) {
                continue;
            }
            e.advanceFrame(delta);
            if (e.isAnimDone() && !isPoolSprite(i)) {
                effects[i] = null;
            }
        }
    }

    private static boolean isPoolSprite(int effect) {
        for (int i = 0; i < 200; i++) {
            if (unitStates[i] != -1 && unitSprite[i] == effect) {
                return true;
            }
        }
        return false;
    }

    /** Frees effect slot idx. */
    static void releaseSprite(int idx) {
        if (idx >= 0 && idx < effects.length) {
            effects[idx] = null;
        }
    }

    // ---- events ----

    /** Queues event record rec ([0] = event id); with once an equal queued record is not added again. */
    static void queueEvent(int[] rec, boolean once) {
        short[] e = new short[rec.length];
        for (int i = 0; i < rec.length; i++) {
            e[i] = (short) rec[i];
        }
        if (once) {
            for (int i = 0; i < eventList.size(); i++) {
                short[] q = (short[]) eventList.elementAt(i);
                boolean same = q.length == e.length;
                for (int j = 0; same && j < q.length; j++) {
                    same = q[j] == e[j];
                }
                if (same) {
                    return;
                }
            }
        }
        eventList.addElement(e);
    }

    static void queueEvent(int[] rec) {
        queueEvent(rec, false);
    }

    /** Queues the one-value event id (18 moved, ...). */
    static void queueEffect(int id, boolean once) {
        queueEvent(new int[] {id}, once);
    }

    static void queueEffects(int[] rec) {
        queueEvent(rec, false);
    }

    // ---- reward pool ----

    /** A save buffer of n bytes that reads as all zeros. */
    private static byte[] maskedBuffer(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = -53;
        }
        return b;
    }

    private static byte[] freeStates(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = -1;
        }
        return b;
    }

    /**
     * Drops a pickup into the reward pool: kind 0 coins, 1 experience, 2 material, worth value,
     * at x, y (screen pixels when direct, else map pixels); source is the template id that
     * dropped it (-1 none) and owned marks a drop from the player's own building. It plays its
     * spawn animation, waits, then flies to the HUD (GameActions.updateUnitState). Returns its
     * slot, or -1 when the pool is full.
     */
    static int findIndex(int kind, int value, int x, int y, int source, boolean direct, boolean owned) {
        for (int i = 0; i < 200; i++) {
            if (unitStates[i] != -1) {
                continue;
            }
            int anim = GameActions.getSpriteId(kind, 0);
            if (anim == -1) {
                return -1;
            }
            int effect = spawnEffect(3, 0, anim, x, y, 1, direct ? 33 : 32, 0, direct ? 0 : 20, 320,
                    direct ? 240 : 220, state);
            if (effect < 0) {
                return -1;
            }
            unitSprite[i] = (short) effect;
            unitKind[i] = (byte) kind;
            unitValue[i] = value;
            unitPosX[i] = (short) x;
            unitPosY[i] = (short) y;
            hitX[i] = (short) x;
            hitY[i] = (short) y;
            hitW[i] = 0;
            hitH[i] = 0;
            unitTimer[i] = 0;
            flightTime[i] = 1000;
            unitSource[i] = source;
            unitDirect[i] = direct;
            unitOwned[i] = owned;
            unitStates[i] = 0;
            return i;
        }
        return -1;
    }

    /** Adds money from outside the game (daily reward, offers) to the coins. */
    static class Wallet {
        void addAmount(int amount) {
            addCoins(amount, false);
        }
    }

    // ---- saved map layers ("ml0".."ml9": w*h big-endian shorts) ----

    /** Saved map layer slot as a [w][h] grid, or null when it was never written. */
    static short[][] readMapLayer(int w, int h, int slot) {
        byte[] data = Platform.readRecord("ml" + slot);
        if (data == null || data.length < w * h * 2) {
            return null;
        }
        short[][] grid = new short[w][h];
        int p = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                grid[x][y] = (short) (((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF));
                p += 2;
            }
        }
        return grid;
    }

    static void writeMapLayer(int w, int h, int slot, short[][] grid) {
        if (grid == null) {
            return;
        }
        byte[] data = new byte[w * h * 2];
        int p = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                data[p++] = (byte) (grid[x][y] >> 8);
                data[p++] = (byte) grid[x][y];
            }
        }
        try {
            Platform.writeRecord("ml" + slot, data);
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }
    }

    static void clearLayerGrid(short[][] grid) {
        if (grid == null) {
            return;
        }
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                grid[x][y] = 0;
            }
        }
    }

    // ---- game data ----

    /** Applies the options' two sound toggles as stored (option bits 0 and 1, FlagStore). */
    static void loadSettings() {
        soundOn = FlagStore.readBit(flagBits, 0);
        Game.musicOn = FlagStore.readBit(flagBits, 1);
    }

    /** Loads the owned troop slots ("urd"). */
    static void loadSaveSlots() {
        GameHelper.loadMapData();
    }

    /** Forgets the selection, placement, menus and queues of the last game. */
    static void resetGameData() {
        activeUnit = null;
        selectedUnit = null;
        selectedTile = null;
        hoverTile = null;
        hoverUnit = null;
        pendingTile = null;
        purchaseUnit = null;
        purchaseTile = null;
        promptId = -1;
        pendingPurchase = false;
        pendingAvailable = false;
        setState(-1, false);
        eventList.removeAllElements();
        transientUnits.removeAllElements();
        selectedList.removeAllElements();
        selectionArea = 0;
        historyIndex = 0;
    }

    /** Wipes the saved game: defaults in the save buffer and no owned troops. */
    static void clearGameData() {
        for (int i = 0; i < dataBuffer.length; i++) {
            dataBuffer[i] = -53;
        }
        GameHelper.resetDefaults(true);
        slotData = new byte[0];
        units.removeAllElements();
        resetGameData();
    }

    // ---- owned troop slots ("urd"): per-type counts at udt 370 + type (u8) ----

    static int slotCountBase = 370;

    /** Number of slot bytes of troop type in slotData. */
    static int countOfKind(int type) {
        if (type < 0 || type > 255) {
            return 0;
        }
        return GameHelper.readUnsignedByte(slotCountBase + type);
    }

    /** Records that n slot bytes were added to (or removed from, n < 0) type's block. */
    static void addSlotCount(int type, int n) {
        if (type >= 0 && type <= 255) {
            GameHelper.writeByte(slotCountBase + type, Math.max(0, countOfKind(type) + n));
        }
    }

    /** The troop type whose block holds slot index, or -1. */
    static int slotTypeAt(int index) {
        int offset = 0;
        for (int i = 0; i < objects.size(); i++) {
            BattleUnit t = (BattleUnit) objects.elementAt(i);
            if (t.kind == 1) {
                int n = countOfKind(t.getKind());
                if (index < offset + n) {
                    return t.getKind();
                }
                offset += n;
            }
        }
        return -1;
    }

    // ---- pixels ----

    /**
     * One pass of a box blur over the alpha of pixels (w x h) into out (pw x ph, padded by r on
     * every side): each output alpha is the alpha sum over 2r cells along the row (horiz) or the
     * column, divided by div, plus off; the colour is that of the source pixel under it.
     */
    static void fillConvolution(int[] out, int ph, int pw, boolean horiz, int r, int div, int[] pixels,
            int w, int h, int off) {
        if (div <= 0) {
            div = 1;
        }
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int sx = x - r;
                int sy = y - r;
                int sum = 0;
                for (int k = -r; k < r; k++) {
                    int px = horiz ? sx + k : sx;
                    int py = horiz ? sy : sy + k;
                    if (px >= 0 && px < w && py >= 0 && py < h) {
                        sum += GameHelper.getAlpha(pixels[py * w + px]);
                    }
                }
                int a = Math.min(255, sum / div + off);
                int rgb = (sx >= 0 && sx < w && sy >= 0 && sy < h) ? pixels[sy * w + sx] & 0xFFFFFF : 0;
                out[y * pw + x] = (Math.max(0, a) << 24) | rgb;
            }
        }
    }

    // ======== missions, quests, lottery and dialogs ========
    // ==== lottery (LotteryScene) ====

    /** Win threshold per lottery type and spin level (a roll of at least this value wins). */
    static short[][] spinChances;
    /** Price to continue after a loss, per lottery type and spin level. */
    static int[][] spinCosts;
    /** Icon tables parallel to the basic, standard and premium prize pools. */
    static short[][] prizeIconTables;
    static int prizeTableCount = 3;
    static short[] dailyPrizeIcons;
    static short[] bonusPrizeIcons;
    /** Prize pools: one row per prize, read through the prize field indexes below. */
    static int[][] basicPrizePool;
    static int[][] standardPrizePool;
    static int[][] premiumPrizePool;
    static int[][] dailyPrizePool;
    static int[][] bonusPrizePool;
    /** The rolled ladders (slotCount rows) of the three lottery types and the one being played. */
    static int[][] basicPrizes;
    static int[][] standardPrizes;
    static int[][] premiumPrizes;
    static int[][] currentPrizes;
    /** Daily track: 5 steps, the last one grants a free standard draw. */
    static int dailyPrizeCount = 5;
    static int[][] dailyPrizes = new int[dailyPrizeCount][];
    static byte dailyPrizeIndex = -1;
    /** Bonus screen: one prize per bonus level. */
    static int bonusPrizeCount = 5;
    static int[][] bonusPrizes;
    static int bonusLevel;
    /** Per lottery type: -1 not in progress, otherwise the level reached. */
    static byte[] lotteryProgress = { -1, -1, -1 };
    /** Number of ladder slots (and spin levels). */
    static int slotCount = 8;
    /** Field indexes of a prize row. */
    static int prizeIdField = 0;
    static int prizeTypeField = 1;
    static int prizeSlotField = 2;
    static int prizeChanceField = 3;
    static int prizeIconField = 4;
    static int prizeFrameField = 5;
    static int prizeFieldCount = 6;

    static byte lotteryType;
    /** 0 reveal, 1 wait for start, 2 spinning, 3 resolve, 4 result dialog. */
    static int lotteryPhase;
    static int spinLevel;
    static int revealIndex;
    static boolean spinWon;
    static int spinStep;
    /** True for a fresh or resumed run; false after a failed continue purchase. */
    static boolean prizeClaimed = true;
    static boolean playJingle;
    static boolean jinglePending;
    static long jingleTime;
    static int choiceIndex;
    static boolean choiceLocked;
    static boolean ignoreInput;
    static int prizeLabelX;
    static int prizeLabelY;
    static int prizeNameX;
    static int prizeNameY;
    static int maxScroll;
    /** The six preview icons of the lottery menu (real and decoy top prize per type). */
    static int[] preloadIcons = new int[6];
    static int coinDrawCost;
    static int premiumDrawCost;
    /** Seconds until the daily draw is available again; -1 while no claim is known. */
    static int timeLeft = -1;
    /** Offset of the last daily claim from the base time, in ms (0 = none). */
    static long lastDrawTime;
    static long baseTime;
    /** Offsets in the save buffer: install time (long), last claim and last daily step (int, s). */
    static int baseTimeKey = 900;
    static int claimTimeKey = 908;
    static int lastDrawKey = 912;
    /** Offset of the start time of the play clock in seconds (int). */
    static int startTimeKey = 916;
    /** While set, the "ltd" record is not written. */
    static boolean saveLocked;

    // ---- lottery spin battle ----

    static int attackerSide;
    static BattleUnit defender;
    static int turnCount;
    static int playerCount;
    /** Fighters on the player side of a spin. */
    static int maxPlayers = 3;
    /** Enemies per spin level. */
    static short[] enemiesPerLevel = { 1, 1, 2, 2, 2, 3, 3, 3 };
    static int fieldWidth = 320;
    static boolean battleLoading;
    static boolean skipRequested;
    static boolean flashGuard;

    // ---- start screen and lottery menu ----

    static boolean startPending;
    static boolean backPressed;
    static boolean lotteryOpened;
    static BattleUnit selectedTarget;
    static int selectedButton = 18;
    static int lastButton = -1;
    static int savedScene = -1;
    static int savedElement = -1;

    // ---- leftover choice strip ----

    static int choiceScene;
    static int choiceElementBase;
    static byte[] slotOrder = new byte[0];
    static int selectedChoice;
    static int choiceOffsetX;
    static int highlightScene;
    static int highlightElement;

    // ---- dialogs ----

    /**
     * The message dialog is GUI scene dialogScene: record 1 the text, records 2 and 3 the two
     * buttons (their labels are text ids; a button without a label is hidden).
     */
    static int dialogScene = 110;
    static boolean dialogOpen;
    /** Kind of the open dialog (-1 none), its text and button labels (text ids, -1 none). */
    static int dialogKind = -1;
    static String dialogText;
    static int dialogButtonA = -1;
    static int dialogButtonB = -1;
    /** A modal dialog is closed only by its buttons, the others also by the back key. */
    static boolean dialogModal;
    static String[] dialogTexts = new String[3];

    /** Opens a dialog with one text: the spin-skip question (kind 3) gets yes/no, others OK. */
    static void showDialog(int kind, int textId) {
        showDialog(kind, BuildController.getText(textId), kind == 3 ? 2137 : 2678, kind == 3 ? 2138 : -1, true);
    }

    /** Opens a dialog of the given kind with a text and two button labels (text ids, -1 none). */
    static void showDialog(int kind, String text, int buttonA, int buttonB, boolean modal) {
        dialogKind = kind;
        dialogText = text;
        dialogButtonA = buttonA;
        dialogButtonB = buttonB;
        dialogModal = modal;
        dialogOpen = true;
        openScene(dialogScene, 2);
        SceneEngine.setText(dialogScene, 1, text);
        SceneEngine.setVisible(dialogScene, 2, buttonA != -1);
        SceneEngine.setVisible(dialogScene, 3, buttonB != -1);
        if (buttonA != -1) {
            SceneEngine.setTextId(dialogScene, 2, buttonA);
        }
        if (buttonB != -1) {
            SceneEngine.setTextId(dialogScene, 3, buttonB);
        }
    }

    /**
     * Per frame: the first button (or the confirm key) confirms, the second (or back, when not
     * modal) cancels. A key that answers the dialog is used up.
     */
    static void updateDialog() {
        if (!dialogOpen) {
            return;
        }
        int el = MenuScreen.getPendingSelection(dialogScene);
        if (el == -1 && MenuController.isConfirmPressed()) {
            el = 2;
            Platform.resetKeys();
        }
        if (el == 2) {
            closeDialog(true);
        } else if (el == 3 || !dialogModal && MenuController.isBackPressed()) {
            closeDialog(false);
        }
    }

    /**
     * Closes the open dialog; confirming the spin-skip dialog (kind 3) asks for the skip,
     * confirming the sign-in prompt (31) signs in to the store, and a purchase prompt (kinds 9
     * to 14, 20, 24) hands its answer to answerPrompt.
     */
    static void closeDialog(boolean confirmed) {
        int kind = dialogKind;
        dialogOpen = false;
        dialogKind = -1;
        SceneHelper.closeScreen(dialogScene);
        if (confirmed && kind == 3) {
            skipRequested = true;
        }
        if (confirmed && kind == 31) {
            Services.openStore();
        }
        if (kind >= 9 && kind <= 14 || kind == 20 || kind == 24) {
            answerPrompt(confirmed);
        }
    }

    /** True when the build uses gems as its premium currency, false for coin-only builds. */
    static boolean gemCurrency = true;

    static boolean usesGems() {
        return gemCurrency;
    }

    /** Starts a spin run of the given lottery type on its prize ladder. */
    static void startLottery(byte type, int[][] prizes) {
        lotteryType = type;
        currentPrizes = prizes;
        prizeClaimed = true;
        spinStep = 0;
        MenuController.changeState(lotteryState);
    }

    /** State of the spin screen (handled by LotteryScene.handleEnterState). */
    static int lotteryState = 11;

    /** Rolls one prize for ladder slot slot of the given lottery type. */
    static int[] pickPrize(int[][] pool, int slot, int type) {
        return LotteryScene.pickWeighted(slot, pool, prizeIconTables[type]);
    }

    /**
     * Grants a reward: 0 coins, 1 experience, 7 gems. Type 16 starts the spin music, which the
     * paid continue restarts.
     */
    static void trigger(int type, int amount) {
        switch (type) {
        case 0:
            GameActions.addCoins(amount);
            break;
        case 1:
            MenuScreen.advanceDay(amount);
            break;
        case 7:
            GameActions.addGems(amount);
            break;
        case 16:
            SoundPlayer.playMusic(16);
            break;
        default:
            break;
        }
    }

    /** Closes the lottery menu scene. */
    static void closeScene() {
        SceneHelper.closeScreen(42);
    }

    /** Opens a scene in the given open state. */
    static void setSceneState(int scene, int state) {
        openScene(scene, state);
    }

    /** Moves the camera target: the first building of the given type, or null. */
    static BattleUnit findBuildingByType(int type) {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            if (unit.kind == 2 && unit.getStat(6) == type) {
                return unit;
            }
        }
        return null;
    }

    /** Gives the player a won kind-1 unit, and the kind-7 item that goes with it (or null). */
    static void equipItem(BattleUnit item, BattleUnit spell) {
        addItem(item, item.isStacked());
        if (spell != null) {
            GameMenuScreen.storeEquipment(spell, 1);
        }
    }

    /** Reports a game event with one argument (hint and effect ids). */
    static void notifyEvent(int id, int arg) {
        queueEvent(new int[] { id, arg });
    }

    /** Starts a UI animation at (x, y) on the whole screen; see createEffect. */
    static int addAnimation(int type, int a, int b, int x, int y, int loops, int anim, int sheet) {
        return createEffect(type, a, b, x, y, loops, anim, 0, 0, 320, 240, sheet);
    }

    /** Scale in percent that fits frame frame of sprite sheet into pct percent of the reference frame. */
    static int computeIconScale(int sheet, int frame, int refSheet, int refFrame, int pct) {
        Clock s = spriteSheets[sheet];
        Clock r = spriteSheets[refSheet];
        if (s == null || r == null || frame < 0 || refFrame < 0) {
            return 100;
        }
        int w = s.getFrameWidth(frame);
        int h = s.getFrameHeight(frame);
        int rw = r.getFrameWidth(refFrame) * pct / 100;
        int rh = r.getFrameHeight(refFrame) * pct / 100;
        if (w <= 0 || h <= 0) {
            return 100;
        }
        int scale = Math.min(rw * 100 / w, rh * 100 / h);
        return Math.min(100, scale);
    }

    /** Text id with several arguments ({0}, {1} ...). */
    static String getTextWithArgs(int id, String[] args) {
        return BuildController.formatMessage(BuildController.getText(id), args);
    }

    /** Text id whose one argument is itself a text id. */
    static String getTextWithInt(int id, int argTextId) {
        return getTextWithArgs(id, new String[] { BuildController.getText(argTextId) });
    }

    /** True when the short array holds the value. */
    static boolean containsShort(short[] values, short value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** A random element of the list, or null when it is empty; remove also takes it out. */
    static Object pickRandom(ObjectList list, boolean remove) {
        if (list.size() == 0) {
            return null;
        }
        Object o = list.elementAt(Platform.random(0, list.size()));
        if (remove) {
            list.removeElement(o);
        }
        return o;
    }

    /** Free fighter places on the player side of a spin. */
    static int remainingSlots() {
        return maxPlayers - playerCount;
    }

    /** Puts a fighter of a unit type in slot spawnPos of an army; fromStock uses a stored unit's level. */
    static void addFighter(ObjectList army, int unitId, int spawnPos, boolean enemy, boolean fromStock) {
        BattleUnit unit = GameHelper.findItem(1, 0, unitId, true);
        if (unit != null) {
            placeUnit(army, unit, spawnPos, fromStock, enemy);
        }
    }

    /** Ends the spin battle at once: the pending fight resolves on the next update. */
    static void finishBattle() {
        skipRequested = false;
        MissionMenu.resetCooldown(11);
        MenuController.setSpinStep(1);
    }

    /** Restarts the turn of the spin battle after a short delay. */
    static void setTurnState(int step, boolean now) {
        spinStep = step;
        if (now) {
            MissionMenu.resetCooldown(12);
        }
    }

    /** Refreshes the highlight of the choice strip. */
    static void updateChoices() {
        SceneEngine.setVisible(highlightScene, highlightElement, selectedChoice >= 0);
    }

    // ==== quests ====

    /** Quest infos (short[]), one per quest tab. */
    static ObjectList quests = new ObjectList();
    /** The quests under the name the map uses: its side panel's first button opens them (27). */
    static ObjectList rewardQueue = quests;
    /** Guide script tables of the quests, by table id. */
    static short[][][] questData;
    static int questCount;
    /** Per submission: the script table of its intro, -1 none. */
    static short[] questMeta;
    static int questId;
    static int selectedQuest = -1;
    static int pendingQuest = 1;
    static boolean questChanged;
    static boolean questReadOnly;
    static int questScroll;
    /** Frame of each quest icon in the task view and in the completed view. */
    static short[] questFrames;
    static short[] questFramesDone;
    /** Sprite sheet of the quest icons. */
    static int questIconSheet = 3;
    /** The guide commands of the running quest hint. */
    static short[][] scriptCommands;
    /** Shop tab types to preselect in shop slots 0 and 1. */
    static int[] noticeTypes = new int[2];
    /** Resource types in the order of the storage shop tabs. */
    static byte[] resourceOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    /** Quest units to find on the map. */
    static ObjectList pendingUnits = new ObjectList();
    static boolean slot1Ready;
    static boolean slot2Ready;
    static boolean slot3Ready;

    /**
     * Builds the quest list at load: one info (a copy, as it keeps the quest's progress) per row
     * of the quest table ("/7" table 1, read as dataI), and the guide scripts, one script table
     * ("/7" table 6, read as dataG) whose rows the quests' tasks point at (info 16 and 27).
     */
    static void loadQuests() {
        quests.removeAllElements();
        for (int i = 0; dataI != null && i < dataI.length; i++) {
            short[] info = new short[30];
            System.arraycopy(dataI[i], 0, info, 0, Math.min(30, dataI[i].length));
            quests.addElement(info);
        }
        questData = new short[][][] { dataG };
        questCount = questData.length;
    }

    /** The script table of a quest, or null when the id is out of range. */
    static short[][] getQuestTable(short[][][] data, int count, int table) {
        if (data == null || table < 0 || table >= count || table >= data.length) {
            return null;
        }
        return data[table];
    }

    /** Stores the script table of a quest back. */
    static void setQuestTable(short[][][] data, int count, int table, short[][] rows) {
        if (data != null && table >= 0 && table < count && table < data.length) {
            data[table] = rows;
        }
    }

    /** Value of key in the key/value pairs of a script entry from pos on; -1 when absent. */
    static int getScriptParam(int key, int table, short[] entry, int pos) {
        for (int i = pos; i + 1 < entry.length; i += 2) {
            if (entry[i] == key) {
                return entry[i + 1];
            }
        }
        return -1;
    }

    /** Number of tasks of a quest (task text ids 4, 7, 10; -1 = none). */
    static int getTaskCount(short[] info) {
        int n = 0;
        for (int i = 4; i <= 10; i += 3) {
            if (info[i] != -1) {
                n++;
            }
        }
        return n;
    }

    /** Saves the quest progress (kept in the script tables and infos). */
    static void saveQuests(boolean now) {
        questChanged = true;
        if (now) {
            MenuScreen.saveGame();
        }
    }

    static int getQuestSprite(int icon) {
        return questIconSheet;
    }

    /** Frame of a quest icon in a frame table, or fallback when the table has none. */
    static int getQuestFrame(int icon, short[] frames, int fallback) {
        if (frames == null || icon < 0 || icon >= frames.length) {
            return fallback;
        }
        return frames[icon];
    }

    /** Icons of the quest reward types: sprite sheet and frame of coins, gems, materials, experience. */
    static short[][] costIcons = { { 3, 6 }, { 3, 7 }, { 3, 8 }, { 3, 9 } };

    static int getCostSprite(int type) {
        return costIcons[costIconIndex(type)][0];
    }

    static int getCostFrame(int type) {
        return costIcons[costIconIndex(type)][1];
    }

    /** Icon row of a reward type: 0 coins, 7 gems, 1 experience, others materials. */
    static int costIconIndex(int type) {
        switch (type) {
        case 0:
            return 0;
        case 7:
            return 1;
        case 1:
            return 3;
        default:
            return 2;
        }
    }

    /** Shows quest info as tab index+1 of the quest strip (scene 67). */
    static void addQuestRow(short[] info, int index) {
        SceneEngine.setVisible(67, index + 1, true);
        SceneEngine.setVisible(67, index + 22, info[14] >= getTaskCount(info));
    }

    /** Guide condition that points at a unit on the map (x, y and "first"). */
    static short[] buildUnitCondition(BattleUnit unit, boolean first) {
        return LotteryScene.buildPrizeData(unit.col, unit.row, first);
    }

    /** Guide condition that points at any building of a type. */
    static short[] buildTypeCondition(int type, boolean first) {
        return new short[] { 11, (short) type, 26, (short) (first ? 1 : 0) };
    }

    /** An owned building whose type is one of types, preferring an idle one; null if none. */
    static BattleUnit findItemForQuest(short[] types, boolean idleOnly) {
        BattleUnit found = null;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            if (unit.kind == 2 && containsShort(types, (short) unit.getStat(6))) {
                if (unit.isIdle()) {
                    return unit;
                }
                if (found == null) {
                    found = unit;
                }
            }
        }
        return idleOnly ? null : found;
    }

    /** The first owned unit of a type; with idleOnly only an idle one. */
    static BattleUnit findItemOfType(int type, boolean idleOnly) {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            if (unit.getStat(6) == type && (!idleOnly || unit.isIdle())) {
                return unit;
            }
        }
        return null;
    }

    /** Building sub-kinds (stat 21) of a reward category; each category is one sub-kind. */
    static int[] getCategoryGroup(int category) {
        return new int[] { category };
    }

    /** Reward category of a building sub-kind (stat 21); the inverse of getCategoryGroup. */
    static int getCategoryType(int subKind) {
        return subKind;
    }

    // ==== missions and quest screens (MissionMenu) ====

    static int selectedMission;
    static int focusedMission;
    static int availableMissionCount;
    /** Bit per mission: its marker shows the "new" colour. */
    static byte[] missionFlags = new byte[2];
    static int[] missionValues = new int[75];
    /** Per submission (75): 1 points needed, 2 needs previous, 3 attribute, 5 reward time,
     *  6 attribute value, 7 point value, 8 energy kind. */
    static int[][] submissionData;
    /** Enemy army per stage ((mission*5+submission)*5+stage): pairs of unit type and count. */
    static short[][] enemyArmies;
    /** Reward item ids per stage ((mission*5+submission)*5+stage); [0] = -1 none. */
    static short[][] rewardTable;
    static int[][] scoreThresholds = new int[0][];
    /** Saved statistics as numeric strings; [13] is the quest progress shown outside battle. */
    static String[] stats = { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
    static boolean demoHint;
    static ObjectList pendingRewards = new ObjectList();
    static int maxRewardCount = 5;

    static int currentTab = 1;
    static int initialTab = 1;
    static int visibleTabCount;
    static int tabsPerPage = 4;
    static int tabOffset;
    static int tabScrollRange;
    static int tabStartX = -1;
    static int lastFocused = -1;
    static boolean selectionConfirmed;
    static boolean introPending;
    static boolean optionEnabled;
    static boolean shopOpen;
    static long enterTime;
    /** The 3x3 focus grid of scene 59, element ids row by row (one row per quest task). */
    static byte[] gridLayout = { 2, 3, 4, 10, 11, 12, 18, 19, 20 };
    static boolean bonusSlot29Visible;
    static boolean bonusSlot30Visible;
    static boolean bonusSlot31Visible;
    static int scrollTop = -1;
    static int scrollHeight;
    static int helpScroll;
    static int savedScroll;
    static int layoutPos17;
    static int layoutPos18;
    static int layoutPos19;
    static int layoutPos78;
    static int layoutPos79;
    static short[] rowOffsets;
    static short[] rowHeights;

    /** The shop's item list (BattleUnit) of the open tab. */
    static ObjectList shopItems = new ObjectList();
    /** Item shop overlay (screen 93), on battle's catalogRows / shownRows rows. */
    static short[] itemPurchasable;
    static short[] itemPurchasableFlags;
    static short[] itemSoldFlags;
    static short[] itemColorIds;
    static short[] itemIconIds;
    static String[] itemPriceLabels;
    static String[] itemSlotLabels;

    /** 21 countdown timers, each bound to a state (-1 any). */
    static long[] timerValues = new long[21];
    static boolean[] timerActive = new boolean[21];
    static boolean[] timerExpired = new boolean[21];
    static int[] timerScenes = new int[21];
    /** Platform.frameCounter of the last timer update. */
    static int timerFrame = -1;

    /** Arms timer id for ms milliseconds while in state scene (-1 any). */
    static void setTimer(int id, long ms, int scene) {
        timerValues[id] = ms;
        timerActive[id] = true;
        timerExpired[id] = false;
        timerScenes[id] = scene;
    }

    /** Arms timer id for ms milliseconds in state (SceneController's battle music timer). */
    static void scheduleEvent(int id, long ms, int state) {
        setTimer(id, ms, state);
    }

    /** Arms timer id for ms milliseconds in any state. */
    static void scheduleEvent(int id, long ms) {
        setTimer(id, ms, -1);
    }

    /** Map panels (world-anchored sprites) and the arrow that points at the selected one. */
    static SpriteEngine[] panelSprites;
    static byte[] panelTypes;
    static short[] panelPosX;
    static short[] panelPosY;
    static short[] panelBounds;
    static byte[] panelStates;
    static short[] panelIds;
    static int panelCount;
    static boolean panelsLocked;
    static boolean panelsCleared = true;
    static boolean panelVisible = true;
    static int selectedPanel = -1;
    static int pointerArrowId = -1;

    /** Opens panel number (animation of sheet 3) at world (x, y - z), lifted by y; left or right. */
    static void openPanel(int number, int y, boolean isLeft, int x, int wy, int z, boolean keep) {
        if (panelSprites == null || panelsLocked) {
            return;
        }
        for (int i = 0; i < panelSprites.length; i++) {
            if (panelSprites[i] == null) {
                SpriteEngine sp = new SpriteEngine(spriteSheets[3], x, wy - z - y);
                sp.setAnimation(number, keep ? -1 : 1, true);
                panelSprites[i] = sp;
                panelIds[i] = (short) number;
                panelTypes[i] = (byte) (isLeft ? 1 : 0);
                panelPosX[i] = (short) x;
                panelPosY[i] = (short) (wy - z - y);
                panelStates[i] = 0;
                panelCount++;
                selectedPanel = i;
                panelsCleared = false;
                return;
            }
        }
    }

    static void closePanel(int slot) {
        if (slot < 0 || panelSprites == null || panelSprites[slot] == null) {
            return;
        }
        panelSprites[slot] = null;
        panelCount--;
        if (selectedPanel == slot) {
            selectedPanel = -1;
        }
    }

    /** UI effects: sprite players drawn over the map, clipped to a rectangle. */
    static SpriteEngine[] effectSprites = new SpriteEngine[16];
    static int[] effectTypes = new int[16];
    static int[][] effectClips = new int[16][];

    /**
     * Starts an effect of a type: animation anim of sprite sheet sheet at (x, y), played loops times
     * (-1 for ever), clipped to (cx, cy, cw, ch). Returns its id, -1 when all are in use.
     */
    static int createEffect(int type, int a, int b, int x, int y, int loops, int anim, int cx, int cy,
            int cw, int ch, int sheet) {
        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i] == null) {
                SpriteEngine sp = new SpriteEngine(spriteSheets[sheet], x + a, y + b);
                sp.setAnimation(anim, loops, true);
                effectSprites[i] = sp;
                effectTypes[i] = type;
                effectClips[i] = new int[] { cx, cy, cw, ch };
                return i;
            }
        }
        return -1;
    }

    static void removeEffect(int id) {
        if (id >= 0 && id < effectSprites.length) {
            effectSprites[id] = null;
        }
    }

    /** Overlay bitmap of paintScreen. */
    static GameImage overlayBuffer;
    static int overlayX;
    static int overlayY;
    static boolean bufferEnabled = true;
    static int bufferMode;
    static int[] tempRect = new int[4];
    static short[] tempBounds = new short[4];
    static SpriteEngine[] slotWidgets;

    /** Mission data of a submission (see submissionData). */
    static int getMissionData(int sub, int field) {
        return submissionData[sub][field];
    }

    /** True when the submission is unlocked (save flag field 52). */
    static boolean isSubmissionDone(int sub) {
        return GameHelper.readBit(52, sub);
    }

    /** True when a building whose name is the given text id stands on the map. */
    static boolean hasAttribute(int nameId) {
        for (int i = 0; i < units.size(); i++) {
            if (((BattleUnit) units.elementAt(i)).nameId == nameId) {
                return true;
            }
        }
        return false;
    }

    static boolean isBitSet(byte[] bits, int i) {
        return (bits[i >> 3] & (1 << (i & 7))) != 0;
    }

    /** True while the map is loaded (the mode flag is not used). */
    static boolean isLoaded(boolean any) {
        return mapLoaded;
    }

    /** True while a state switch is pending. */
    static boolean isTransitioning() {
        return pendingScreen != -1;
    }

    /** The reward with the highest value (stat 28 when correct, else 29), or null. */
    static BattleUnit pickReward(ObjectList list, boolean correct) {
        BattleUnit best = null;
        for (int i = 0; i < list.size(); i++) {
            BattleUnit r = (BattleUnit) list.elementAt(i);
            if (best == null || r.getStat(correct ? 28 : 29) > best.getStat(correct ? 28 : 29)) {
                best = r;
            }
        }
        return best;
    }

    /** Adds the reward items of one stage to pendingRewards. */
    static void addRewards(short[] ids, boolean copy) {
        for (int i = 0; i < ids.length; i++) {
            BattleUnit r = GameHelper.findItem(1, 0, ids[i], copy);
            if (r != null) {
                pendingRewards.addElement(r);
            }
        }
    }

    /** The intro script of a submission, or null. */
    static short[][] findQuestParts(short[][][] data, short[] meta, int sub) {
        if (data == null || meta == null || sub < 0 || sub >= meta.length || meta[sub] < 0
                || meta[sub] >= data.length) {
            return null;
        }
        return data[meta[sub]];
    }

    /** Two texts as one message: a title line and a body. */
    static String composeText(int titleId, int bodyId) {
        return new StringBuffer(BuildController.getText(titleId)).append(' ')
                .append(BuildController.getText(bodyId)).toString();
    }

    /** Scrolls the quest tab strip by dx within its range; the bar background stays put. */
    static void scrollTabs(int dx) {
        tabOffset = Math.max(tabScrollRange, Math.min(0, tabOffset + dx));
        SceneEngine.setScreenX(67, tabOffset);
        SceneEngine.setElementX(67, 0, tabStartX - tabOffset);
        MissionMenu.drawQuestTabs();
    }

    /** Scrolls the quest grid (scene 59) by one row, down or up, within the content. */
    static void scrollList(boolean down) {
        SceneEngine.queryElement(59, 25);
        int step = SceneEngine.elemH;
        helpScroll += down ? -step : step;
        helpScroll = Math.max(-questScroll, Math.min(0, helpScroll));
        SceneEngine.setScreenY(59, helpScroll);
    }

    /** Starts quest n with its start data. */
    static void startQuest(int n, String[] data) {
        questId = n;
        eventLevel = n;
        SceneHelper.closeScreen(74);
        BattleScreen.startMission(4, false, true);
    }

    // ======== shop, items, inventory and counters ========
    // Shop, inventory, item screens, text entry and the unit-side helpers used by ShopMenu,
    // GameMenuScreen and BattleUnit (the last two reach them as Game.x).

    // ---- item catalogue and the player's units ----

    /** Every item template the shops list: the same list as the templates loaded from "/3". */
    static ObjectList allItems = unitTemplates;
    /** The item types the item screens list (one template each): the catalogue. */
    static ObjectList ownedUnits = unitTemplates;
    /** Units left out of the fusion list. */
    static SmallList excludedUnits = new SmallList();
    static SmallList fusionUnits = new SmallList();
    static SmallList sellCandidates;
    static SmallList typeCandidates;
    /** Rows of the unlockables list (state 32). */
    static SmallList sellList;
    /** The fusion row tapped last: the fuse button (35/20) fuses two of it. */
    static BattleUnit fusionTarget;
    /** The unit spawned for the equipment tab. */
    static BattleUnit spawnedUnit;
    static int spawnedIndex = -1;

    /**
     * Adds a bought or won unit. Stacked kinds only raise the stored count of their type; a
     * kind-1 unit becomes one troop in the player's stock.
     */
    static void addItem(BattleUnit unit, boolean stacked) {
        addUnit(unit, stacked);
    }

    /** As addItem: one troop of a kind-1 unit's type (at its level), else the stored count. */
    static void addUnit(BattleUnit unit, boolean stacked) {
        if (stacked) {
            Progress.addOwned(unit, 1);
        } else {
            insertItem(unit, unit.getLevelByte());
        }
    }

    /** Troops of a kind-1 type in the player's stock (slots of the type that are not free). */
    static int ownedCount(int type) {
        int n = 0;
        int offset = GameHelper.getSlotOffset(type);
        for (int i = offset; i < offset + countOfKind(type) && i < slotData.length; i++) {
            if (slotData[i] >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Number of owned units of the same type as unit. */
    static int getUnitScore(BattleUnit unit) {
        return Progress.countOwned(unit);
    }

    /** Takes count troops of type kindId out of the player's stock (a fusion uses up two). */
    static void setFlagForKind(int kindId, int count) {
        for (int i = 0; i < count; i++) {
            SaveData.clearSlot(kindId);
        }
    }

    /** Adds a collected kind-1 unit to the player's troops with the given level band. */
    static void collectItem(BattleUnit item, byte tier) {
        insertItem(item, tier);
    }

    /** How many units of the item's type stand on the map. */
    static int placedCount(BattleUnit item) {
        int n = 0;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit u = (BattleUnit) units.elementAt(i);
            if (u != null && Inventory.sameType(u, item)) {
                n++;
            }
        }
        return n;
    }

    /** A blank unit of the given kind, with its stats cleared. */
    static BattleUnit createUnit(int kind) {
        return new BattleUnit(0, 0, 0, kind);
    }

    /**
     * Placement check for a shop item the player pays for: it is paid here, in its shop currency
     * (coins or gems), except a map piece (kind 8) bought in a shop, which is only checked: each
     * piece is paid when it is placed (BuildController calls this again then, in state 6). A
     * short balance shows the shortfall and refuses the placement.
     */
    static boolean canPlace(BattleUnit item, boolean paid, boolean checkFunds, boolean fromMenu) {
        int currency = Inventory.currency(item, true);
        int price = Inventory.price(item, true, false);
        if (paid && checkFunds && (item.kind != 8 || state == 6 ? !ShopMenu.tryPurchaseChecked(item, true, false)
                : !BuildController.hasResources(currency == 1 ? 7 : 0, price))) {
            ShopMenu.showPurchaseFailure(currency, price, state == 41 ? 41 : 22);
            return false;
        }
        return true;
    }

    /** Token packs (category 1) add to the token count; capped keeps it within capacity. */
    static void grantReward(int amount, boolean capped) {
        int old = Player.tokens();
        int total = old + amount;
        if (capped) {
            total = Platform.min(total, GameActions.getCapacity());
        }
        GameHelper.writeInt(20, total);
        ShopMenu.accumulate(3, old, total - old);
        saveProgress();
    }

    /** Writes the main save record after a purchase. */
    static void saveProgress() {
        SaveData.saveUdtRecord();
    }

    /** Saves the shop's changes on leaving it. */
    static void persist() {
        saveProgress();
    }

    // ---- save-buffer layout of the item counters (shorts, bit flags) ----

    /** New-item badge per kind-1 type (stat 0): 176 shorts. */
    static int unitBase = 1536;
    /** New-item badge per kind-2 type (stat 6): 46 shorts. */
    static int techBase = unitBase + 352;
    /** Badge per kind-9 type (stat 39): 6 shorts. */
    static int equipBase = techBase + 92;
    /** Badge per kind-8 type (stat 37): 73 shorts. */
    static int cardBase = equipBase + 12;
    /** Owned count per kind-7 type (stat 32): 36 shorts. */
    static int consumableBase = cardBase + 146;
    /** Stored count per kind-2 type (stat 6). */
    static int formCountBase = consumableBase + 72;
    /** Stored count per kind-9 type (stat 39). */
    static int fusionCountBase = formCountBase + 92;
    /** Stored count per kind-8 type (stat 37). */
    static int avatarCountBase = fusionCountBase + 12;
    /** Exchange count (int). */
    static int coinAddr = avatarCountBase + 146;
    /** "New" bit per kind-2 type (stat 6). */
    static int selectionBase = coinAddr + 4;
    /** Discovered bit per item type (stat 6). */
    static int ownedFlags = selectionBase + 8;
    /** Pixel base added to a wheel slot's frame height. */
    static int slotBase;

    // ---- shop lists ----

    static short[] itemBackFrames;
    static short[] itemNameIds;
    static String[] itemLevelTexts;
    static short[] itemSpriteIds;
    static short[] itemUnlocked;
    static short[] itemLocked;
    static short[] itemBadges;
    static short[] itemHiddenFlags;
    static short[] itemShownFlags;
    static short[] itemAltColors;
    static short[] itemColors;
    static short[] itemSelectable;
    static String[] countTexts;
    static short[] countFlags;
    static boolean listShown;
    static boolean hideExtras;
    static int savedListOffset;
    static int savedSelection = -1;
    static int floatTextOffset;
    /** X of list-row elements 23..35, measured once. */
    static int[] coordTable;

    // ---- shop tabs ----

    /** Tab types per shop: main shop (state 22), misc shop (41), storage (28). */
    static byte[] shopTabsVariant2 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    static byte[] shopTabsVariant3 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    static byte[] miscTabsVariant2 = {6, 7, 8, 10, 11};
    static byte[] miscTabsVariant3 = {6, 7, 8, 10, 11, 12, 13};
    static byte[] specialTabs = {0, 5, 6, 10};
    /** Tabs whose new items are marked as seen when the list is left. */
    static byte[] trackedTabs = {0, 1, 2, 3, 5, 9};
    /** Kinds whose "new" flags the shop tracks. */
    static int[] trackedItems = {2};
    static boolean[] defaultTabMarks = new boolean[14];
    static boolean[] tabMarks;
    static byte[] tabTypes;
    static byte[] tabOffsets = {0};
    static int tabCursor;
    static int confirmedTab;
    static int previousTab;
    static boolean tabFocus = true;
    static boolean tabHighlight;
    static boolean tabRefreshed;
    static int tabPanel = 64;
    static int tabFirstElement = 1;
    static int tabScrollElement;
    static int tabScrollArea;
    static int tabIconStart;
    static int tabIconEnd;
    static int tabBaseY = -1;
    static int tabSpacing = -1;
    static int tabLabelOffset;
    static int tabHeight;
    static int menuPanel = 60;
    static int menuElement = 6;
    static int menuHalfWidth;
    static boolean menuInputEnabled = true;
    static int iconPanel = -1;
    static int iconScrollElement = -1;
    static int headerPanel = 64;
    static int headerFirstElement;
    static int headerLastElement;
    static int headerStep = 1;
    static int scrollBaseY = -1;
    static boolean scrollResetPending;
    /** Tab window (five visible tabs), and per shop the saved window and scroll. */
    static int[] visibleRange = new int[5];
    static int[][] savedVisibleRange = new int[3][5];
    static int[] savedScrollY = new int[3];
    static int[] savedTabs = new int[3];
    static int returnPanel = -1;
    static int returnElement = -1;

    /** Which tab tables the shops use: 3 lists the gem tabs, 2 the coin-only build's. */
    static int layoutVariant() {
        return usesGems() ? 3 : 2;
    }

    /**
     * Points the player to the tab that sells the missing currency: the shop opens on it next
     * time, and if that shop is on screen now its tab strip scrolls there (the scroll
     * reportShortfall stored) and shows that tab's list at once, under the shortfall message.
     */
    static void showShopHint(int fromState, byte[] tabs, int tab, int shopState, int shopSlot, int sellTab) {
        if (sellTab < 0) {
            return;
        }
        savedTabs[shopSlot] = sellTab;
        if (fromState == shopState && tabs != null && sellTab < tabs.length && tab != sellTab) {
            ShopMenu.scrollBy(0, true);
            tabCursor = sellTab;
            ShopMenu.selectNext();
            ShopMenu.refreshPanel(fromState, currentTab);
            tabRefreshed = true;
        }
    }

    /** Any of these sprite base/alias pairs are shown with the alias in the shop lists. */
    static short[] spriteAliases = {};
    /** Kind-2 types (stat 6) the building tabs leave out: progress, ad and ranged buildings. */
    static short[] excludedIds = {37, 38, 44, 45};
    /** Kind-2 types shown on the featured tab. */
    static short[] featuredIds = {43, 44, 45};
    /** Troop types (stat 0) the shop lists but the lottery gives (its top prize): a tap opens it. */
    static short[] lockedIds = {3};

    /** Currency packs: {id, category, reward ^ -17, price ^ -17}, one category after the other. */
    static int[][] productTable = new int[0][];

    // ---- not-enough-currency hint and HUD counters ----

    static boolean blinkActive;
    static int blinkCount;
    static int blinkElement = 21;
    static boolean blinkOn;
    static boolean errorPending;
    static int errorCurrency;
    static int errorAmount;
    static boolean opActive;
    static boolean messageBlocked;
    /** Counter animations by HUD index: 0 coins, 1 gems, 2 materials, 3 tokens, 5 xp, 7 extra. */
    static int[] statRemaining = new int[8];
    static int[] statDelta = new int[8];
    static int[] statShown = new int[8];
    static int extraStat;

    /** Experience still needed to pass the given level (0 at the last level). */
    static int levelProgress(int xp, int level) {
        return Platform.max(0, Progress.levelStart(level + 1) - xp);
    }

    // ---- real-money tab ----

    static String[][] offers = new String[0][];
    static int offerCount;
    static int selectedOffer = -1;
    static int iapStatus;
    static boolean iapMenuOpen;
    static int iapSelection;
    static boolean iapBusy;
    static boolean iapDirty;
    static long iapTimestamp = -1L;
    static boolean openIapTab;

    /** Leaves the real-money tab for the main shop; asked again when retry is set. */
    static void closeIap(boolean retry) {
        iapStatus = 0;
        iapMenuOpen = false;
        openIapTab = retry;
        ShopMenu.hideIapItems();
    }

    /** The HUD, redrawn after a refund. */
    static Panels scene = new Panels();

    /** Switches the map screen to mode m (12 = placing a bought item) with step s. */
    static void setMode(int m, int s) {
        setScreenState(m, s);
    }

    // ---- formatting ----

    /** Text id with "{n}" replaced by args[n]. */
    static String formatArgs(int textId, String[] args) {
        return BuildController.formatMessage(BuildController.getText(textId), args);
    }

    static String formatTextArgs(int textId, String[] args) {
        return formatArgs(textId, args);
    }

    /** Text id with text argId as its one argument. */
    static String formatPair(int textId, int argId) {
        return formatArgs(textId, new String[] {BuildController.getText(argId)});
    }

    static String priceToText(int price, boolean compact) {
        return formatNumber(price, compact);
    }

    // ---- item screens (GameMenuScreen) ----

    static int refineCategory;
    static int refinePage;
    static int sidePanelY;
    static boolean dialogFlag;
    static boolean autoRepeat;
    static boolean shopLocked;
    static boolean filterOpen;
    static boolean sellMode;
    static boolean countersReady;
    static boolean countersVisible = true;
    static boolean dirtyA;
    static boolean dirtyB;
    static boolean readOnlyMode;
    static short[] rowKeys;
    static short[] listedSpriteIds;
    static boolean[] visibleCells;
    static short[] tierLabels = new short[0];
    static short[] unitLabels = new short[0];

    /** Percent scale that fits a w x h frame into maxW x maxH (100 when it already fits). */
    static int computeScore(int w, int h, int maxW, int maxH) {
        int scale = 100;
        if (w > maxW && w > 0) {
            scale = maxW * 100 / w;
        }
        if (h > maxH && h > 0) {
            scale = Platform.min(scale, maxH * 100 / h);
        }
        return scale;
    }

    /** Games with gems price items in the premium columns. */
    static boolean isAdvanced() {
        return usesGems();
    }

    /** Page 6 of the unit list. */
    static void openAwakenTab() {
        openMenu();
    }

    static void pushScreen(int scene, int mode) {
        openScene(scene, mode);
    }

    /** Opens scene (the refine browser's filter panel 111) at (x, y) in mode, as queuePopup does. */
    static void startTransition(int scene, int x, int y, int mode) {
        showScene(scene, x, y, mode);
    }

    static void requestPanel(int id, boolean now) {
        queueEffect(id, now);
    }

    static void refreshPanels(boolean texts, boolean redraw) {
        refresh(texts, redraw);
    }

    static void setInputEnabled(boolean enabled) {
        setInputLocked(!enabled);
    }

    static void showNotice(String text) {
        showMessage(text);
    }

    static void showTextNotice(int textId) {
        showNotice(BuildController.getText(textId));
    }

    // ---- text entry ----

    static boolean keyboardOpen;
    static int keyboardMode;
    static int maxTextLength = -1;
    static int minTextLength;
    static int keyRepeatDelay;
    static int inputState;
    static int selectedKeyIndex = -1;
    static int pendingChar = -1;
    static int keyPressCount;
    static boolean textReady;
    static boolean textInvalid;
    static boolean multiTapActive;
    static boolean upperCase;
    static boolean rawLabels;
    static String inputText = "";
    static String promptText = "";
    static String pendingText = "";
    static long lastKeyTime;
    /** Fonts by the sprite id of a text record. */
    static Clock[] labelTable = spritesUi;
    /** Labels per typed character: letters a..z, space, digits 0..9. */
    static String[][] labelArray = {
        {"a"}, {"b"}, {"c"}, {"d"}, {"e"}, {"f"}, {"g"}, {"h"}, {"i"}, {"j"}, {"k"}, {"l"}, {"m"},
        {"n"}, {"o"}, {"p"}, {"q"}, {"r"}, {"s"}, {"t"}, {"u"}, {"v"}, {"w"}, {"x"}, {"y"}, {"z"},
        {" "}, {"0"}, {"1"}, {"2"}, {"3"}, {"4"}, {"5"}, {"6"}, {"7"}, {"8"}, {"9"}
    };

    /** Row of labelArray for a key code: 33..58 letters, 59 space, 6..15 digits; else -1. */
    static int keyToChar(int keyCode) {
        if (keyCode >= 33 && keyCode <= 58) {
            return keyCode - 33;
        }
        if (keyCode == 59) {
            return 26;
        }
        if (keyCode >= 6 && keyCode <= 15) {
            return 27 + keyCode - 6;
        }
        return -1;
    }

    // ---- units on the map and in battle (BattleUnit) ----

    static boolean autoReplant;
    static boolean clipEnabled;
    static int tapCount;
    /** Cost of one kill out of a strike's budget. */
    static int[] killCost = {0, 1};
    /** The units drawn on the map, depth-sorted (a walker re-sorts them as it steps). */
    static ObjectList drawList = units;
    static ObjectList removedUnits = new ObjectList();
    static ObjectList sweepHits = new ObjectList();
    static boolean edgeHintPending = true;
    static boolean needsRefresh;
    static boolean quietMode;
    static int tutorialStep;
    /** Growth table per plant type: [3] seconds to grow, [4] harvest count. */
    static int[][] plantData;

    /** Layout record scratch, filled by loadElement (SceneEngine's posX/posY/... under other names). */
    static int elementX;
    static int elementY;
    static int elementWidth;
    static int elementSprite;
    static int elementFrame;

    static void loadElement(int scene, int record) {
        seekRecord(scene, record);
        elementX = posX;
        elementY = posY;
        elementWidth = width;
        elementSprite = spriteId;
        elementFrame = frameId;
    }

    static void storeElement(int scene, int record) {
        posX = elementX;
        posY = elementY;
        width = elementWidth;
        spriteId = elementSprite;
        frameId = elementFrame;
        seekWrite(scene, record);
    }

    static void drawElement(Graphics g, int scene, int x, int y) {
        drawScene(g, scene, x, y);
    }

    static void fillArray(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /** True when o is in the list; n is the size of one footprint and does not narrow the search. */
    static boolean listContains(ObjectList list, Object o, int n) {
        return list.indexOf(o) != -1;
    }

    static Tile neighbourTile(Tile tile, int dir) {
        return tile == null ? null : stepTile(tile, dir);
    }

    static void worldToScreen(int x, int y, int[] out, boolean clamp) {
        computeTileCoords(x, y, out, clamp);
    }

    /** Writes a short array with its length in front (read back by SaveData.readShortArray). */
    static void writeShortArray(short[] a) {
        SaveData.writeShortArray(a);
    }

    /** Gem builds use the premium yield and capacity stats. */
    static boolean isBonusMode() {
        return usesGems();
    }

    /** Game action 8 (player) or 10 (enemy) pressed this frame. */
    static boolean isActionTriggered(int action) {
        return Platform.wasKeyPressed(action);
    }

    static boolean isDialogOpen() {
        return dialogOpen;
    }

    static int dialogType() {
        return dialogKind;
    }

    static void closeDialog() {
        closeDialog(false);
    }

    static void recordEvent(int[] event) {
        logEvent(event);
    }

    static void recordEventSynced(int[] event, boolean synced) {
        logEvent(event, synced);
    }

    static void setSaveFlag(int id, boolean on) {
        markDirty(id, on);
    }

    /** A unit was deployed: the map view must be refreshed. */
    static void onUnitAction() {
        needsRefresh = true;
    }

    /** Short vibration when the player taps a flyover. */
    static void playTapFeedback() {
        if (GloftWAMP.instance != null) {
            Display.getDisplay(GloftWAMP.instance).vibrate(100);
        }
    }

    /**
     * A building's collected output (icon 0 coins, 1 experience, 2 material): a reward pickup of
     * that kind springs up over it and pays when it reaches the HUD (city's reward pool).
     */
    static void showValuePopup(int icon, int value, int x, int y, int type, boolean direct, boolean marked) {
        findIndex(icon, value, x, y, type, direct, marked);
    }

    // ---- effects started by units ----

    /** Start position of each running effect by id. */
    static int[] effectX = new int[0];
    static int[] effectY = new int[0];

    static void playEffect(int sprite, int anim, int frame, int x, int y, int loops, int flags, int layer) {
        spawnEffect(sprite, anim, frame, x, y, loops, flags, layer);
    }

    static int startEffect(int sprite, int anim, int frame, int x, int y, int loops, int flags,
            int clipX, int clipY, int clipW, int clipH, int layer) {
        int id = spawnEffect(sprite, anim, frame, x, y, loops, flags, clipX, clipY, clipW, clipH, layer);
        if (id >= 0) {
            if (id >= effectX.length) {
                int[] nx = new int[id + 8];
                int[] ny = new int[id + 8];
                System.arraycopy(effectX, 0, nx, 0, effectX.length);
                System.arraycopy(effectY, 0, ny, 0, effectY.length);
                effectX = nx;
                effectY = ny;
            }
            effectX[id] = x;
            effectY[id] = y;
        }
        return id;
    }

    static void moveEffect(int id, int x, int y) {
        effects[id].setPosition(x, y);
    }

    static void stopEffect(int id) {
        releaseSprite(id);
    }
}
