/**
 * Keeps the game's settings as static fields with their start values. Most are on/off flags; a few
 * are integer limits, sizes and identifiers, and one is a string key. The fields are static and
 * not final, so one copy is shared by the whole program and any class can reassign it at run time.
 * Nothing here loads, saves or range-checks them, so each keeps its declared value until other
 * code assigns it.
 */
class GameConfig {
    /**
     * soundMuted, sfxEnabled and soundOn are three separate fields. Changing one leaves the others
     * as they are, so each reader sees only the field it checks.
     */
    public static boolean soundMuted = false;
    public static boolean vibrationEnabled = false;
    /**
     * musicEnabled here and musicOn further down are also independent, and both start true.
     */
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static boolean autoSave = true;
    public static boolean showFps = true;
    public static boolean debugMode = false;
    public static boolean cheatsEnabled = false;
    public static boolean tutorialSkipped = false;
    public static boolean adsEnabled = false;
    public static boolean fullscreen = false;
    public static boolean networkLogging = false;
    public static boolean vibrateOnHit = true;
    public static boolean hasSavedGame = false;
    public static boolean pendingPurchase = false;
    public static boolean touchControls = true;
    /**
     * difficulty is a plain int with no bounds kept here, so any int value can be stored.
     */
    public static int difficulty = 1;
    /**
     * invincible, infiniteLives, unlockAll and the later godMode all start false and are separate
     * fields.
     */
    public static boolean invincible = false;
    public static boolean infiniteLives = false;
    public static boolean unlockAll = false;
    /**
     * showHud starts false while hudVisible starts true; they are distinct fields and neither
     * follows the other.
     */
    public static boolean showHud = false;
    public static boolean landscapeMode = false;
    public static boolean pauseOnFocusLoss = false;
    public static boolean firstRun = false;
    public static boolean rateDialogShown = false;
    /**
     * The only String setting. It holds a text key rather than a value to toggle.
     */
    public static String enableOnlineKey = "EnableOnline";
    public static int maxRetries = 5;
    public static boolean notifyEnabled = true;
    public static boolean bannerEnabled = true;
    public static boolean interstitialEnabled = true;
    public static boolean rewardedEnabled = false;
    public static boolean legacyMode = false;
    public static boolean smoothScroll = true;
    public static boolean debugOverlay = false;
    public static boolean soundLoop = true;
    public static boolean particlesEnabled = true;
    public static boolean shadowsEnabled = true;
    public static boolean antialias = true;
    /**
     * frameLimit, animationSpeed and the other int settings carry no units or ranges in this file,
     * so check the code that reads them before changing their values.
     */
    public static int frameLimit = 12;
    public static boolean trialMode = false;
    public static boolean demoMode = false;
    public static boolean offlineMode = false;
    public static boolean autoPause = true;
    public static boolean cameraFollow = true;
    public static boolean vsyncEnabled = true;
    public static boolean hudVisible = true;
    public static int animationSpeed = 6;
    /**
     * These 320 by 240 defaults agree with the culling test in Sprite.paint, whose upper limits
     * 420 and 340 are these sizes plus its 100-pixel margin.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static boolean wideScreen = false;
    public static boolean keyRepeat = true;
    public static boolean hapticFeedback = true;
    public static boolean logEvents = true;
    /**
     * timeoutMs, retryDelay and pollIntervalMs are plain ints; no check here keeps them positive.
     */
    public static int timeoutMs = 1500;
    public static boolean recordReplay = false;
    public static boolean leaderboardEnabled = true;
    public static boolean achievementsEnabled = true;
    public static boolean cloudSaveEnabled = false;
    public static boolean socialShare = true;
    public static int levelCount = 11;
    public static boolean tutorialEnabled = true;
    public static int startLevel = 1;
    public static boolean skipIntro = false;
    public static boolean sortScores = true;
    public static boolean betaBuild = false;
    public static boolean localeFallback = false;
    public static boolean proxyEnabled = false;
    public static boolean compression = false;
    public static boolean encryptSaves = false;
    public static boolean checksumEnabled = false;
    public static int retryDelay = 15;
    public static boolean gpsEnabled = false;
    public static boolean chatEnabled = false;
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean serverSandbox = false;
    public static boolean testAccounts = false;
    public static boolean profilingEnabled = false;
    /**
     * maxPlayers, protocolVersion and appId are plain ints; nothing in this file compares or
     * validates them.
     */
    public static int maxPlayers = 20;
    public static int protocolVersion = 42;
    public static int appId = 3996;
    public static boolean pushEnabled = true;
    public static boolean debugNet = false;
    public static boolean pauseOnCall = true;
    public static boolean resumeOnFocus = true;
    public static boolean backgroundMusic = true;
    public static boolean fastForward = false;
    public static boolean cinematicMode = false;
    public static boolean lowMemory = false;
    public static boolean highContrast = false;
    public static boolean vibrateMenu = true;
    public static boolean gameSpeedUp = false;
    public static boolean spectator = false;
    public static boolean hintsEnabled = true;
    public static boolean dynamicLights = true;
    public static boolean weatherEnabled = true;
    public static boolean dayNight = true;
    public static boolean cheatMenu = false;
    public static boolean replayOn = false;
    public static boolean ghostMode = false;
    public static boolean slowMotion = false;
    public static boolean mirrorMode = false;
    public static boolean colorblindAssist = true;
    public static boolean subtitlesOn = true;
    public static boolean reverseControls = false;
    public static boolean autoAim = true;
    public static boolean aimAssist = true;
    public static boolean zoomEnabled = true;
    public static boolean minimap = true;
    public static boolean scoreboardOn = true;
    public static boolean killFeed = true;
    public static boolean chatBubbles = true;
    public static boolean nameTags = true;
    public static boolean floatingText = true;
    public static boolean damageNumbers = true;
    public static boolean rankedMode = false;
    public static boolean tournamentMode = false;
    public static int pollIntervalMs = 500;
    public static boolean experimentA = false;
    public static boolean experimentB = false;
    public static boolean qaMode = false;
    public static boolean stressTest = false;
    public static boolean internalBuild = false;
    public static boolean telemetryOn = true;
    public static boolean rewindEnabled = false;
    public static boolean godMode = false;
    /**
     * vipFeatures starts true, unlike most of the other gated options near the end, which start
     * false.
     */
    public static boolean vipFeatures = true;
}
