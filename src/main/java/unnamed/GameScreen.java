/*
 * Runs a story scene and a unit map, and builds the party menu on the same screen, on top of the
 * StageBase stage engine. enterScene loads the current scene's sprite data, sets state 10 and
 * restarts the base scene. After that, updateScene picks the player once, runs the scene script,
 * reads key 16 and advances the typewriter text. paintScene then draws the scene in layers.
 * openPartyMenu switches to state 53 and builds the menu sprites that paintPartyMenu draws by
 * menuLevel. Each sprite-building method calls renderer.loadData first and only then createSprite,
 * so every sprite comes from the data loaded just before it.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.direct.UnitData;
import cylalio.mobile.nokia.splash.SplashCanvas;

public final class GameScreen extends StageBase {
    String caption = "";
    public static final String[] SOUND_FILES = {"/snd/BGAlert", "/snd/BGMeeting", "/snd/BGNormal", "/snd/BGTerrible",
            "/snd/copyright", "/snd/false", "/snd/win"};
    int state = 0;
    /**
     * Thirteen base values that rise from 10 to 48; each row of growthByClass below also has
     * thirteen columns.
     */
    public int[] growthBase = new int[]{10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    /**
     * Seven rows of thirteen values. Rows 0 to 5 hold zero in their last three columns, and row 6
     * holds zero in its first four, so each row has non-zero values over only part of the column
     * range.
     */
    public int[][] growthByClass = new int[][]{
        {28, 34, 39, 48, 56, 64, 73, 84, 95, 112, 0, 0, 0},
        {32, 38, 45, 54, 64, 74, 83, 96, 109, 128, 0, 0, 0},
        {26, 31, 36, 44, 52, 60, 68, 78, 88, 104, 0, 0, 0},
        {35, 42, 49, 60, 70, 81, 91, 105, 119, 140, 0, 0, 0},
        {28, 34, 39, 48, 56, 64, 73, 84, 95, 112, 0, 0, 0},
        {26, 31, 36, 44, 52, 60, 68, 78, 88, 104, 0, 0, 0},
        {0, 0, 0, 0, 130, 180, 240, 320, 400, 550, 680, 800, 1000}
    };
    public int[] growthLow = new int[]{6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 37, 48, 60};
    public int[] growthHigh = new int[]{10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    /**
     * Read together with rankValues index by index: threshold 15 sits at index 2, next to rank
     * value 2.
     */
    public int[] rankThresholds = new int[]{0, 7, 15, 22, 30};
    public int[] rankValues = new int[]{0, 1, 2, 3, 4};
    /**
     * Ten thresholds in rising order, from 90 up to 5000.
     */
    public int[] experienceTable = new int[]{90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 5000};
    /**
     * Four rows of non-decreasing values; each row climbs early and then levels off, for example
     * row 0 goes 1, 2, 4, … and stays at 17.
     */
    public int[][] levelCurves = new int[][]{
        {1, 2, 4, 6, 7, 9, 11, 12, 14, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17},
        {2, 6, 9, 13, 17, 19, 21, 22, 22, 22, 22, 22, 23, 23, 23, 23, 23, 24, 24, 24},
        {2, 6, 9, 13, 17, 19, 21, 22, 23, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24},
        {3, 6, 10, 13, 17, 19, 21, 24, 26, 26, 26, 26, 26, 27, 27, 27, 27, 27, 27, 27, 27}
    };
    /**
     * Six rows of ten short entries, in which -1 appears beside non-negative values.
     */
    public short[][] stageSlots = new short[][]{
        {0, -1, 2, 3, 4, -1, -1, 8, 9, -1},
        {27, 11, 29, -1, 28, 32, -1, -1, -1, -1},
        {11, 27, -1, 12, 13, 15, 16, -1, -1, 18},
        {-1, 19, -1, 20, -1, -1, -1, 24, 25, 26},
        {34, -1, 27, 38, -1, -1, -1, 28, -1, 23},
        {-1, -1, -1, 37, 29, 34, 39, -1, -1, 8}
    };
    /**
     * Nineteen pairs: the first value is 0 or 1, and the second is 4 in every pair but one, which
     * is 5.
     */
    int[][] stageModes = new int[][]{{0, 4}, {0, 4}, {0, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {0, 4}, {0, 4}, {0, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 5}, {1, 4}, {1, 4}, {1, 4}};
    /**
     * Only outer index 0 is filled, and inside it only entries 5 to 7 are non-null; each of these
     * holds two lists of two-value pairs. Every other slot is null, so a lookup has to test for
     * null before going deeper.
     */
    int[][][][][] stagePositions = new int[][][][][]{
        {
            null, null, null, null, null,
            {{{11, 14}, {26, 24}, {1, 26}, {2, 26}, {3, 26}, {5, 25}, {6, 25}, {7, 25}}, {{15, 8}, {26, 30}}},
            {{{26, 7}, {5, 17}, {14, 19}, {24, 35}, {46, 24}}, {{35, 19}, {23, 35}, {20, 7}, {12, 10}, {45, 24}}},
            {{{13, 16}, {26, 14}, {26, 20}, {8, 27}, {18, 39}}, {{12, 17}, {23, 17}, {9, 27}, {16, 40}}}
        }, null
    };
    /**
     * These three map arrays start as null and stay null until something assigns them.
     */
    short[][] mapTiles = null;
    short[][] mapFlags = null;
    short[][][] mapObjects = null;
    boolean sceneReady = false;
    boolean scenePaused = false;
    boolean sceneEnding = false;
    boolean sceneLocked = false;
    /**
     * paintScene draws from mapUnits when onMap is true and from sceneUnits otherwise;
     * speakerIndex indexes whichever of the two is in use.
     */
    Vector mapUnits = new Vector();
    Vector sceneUnits = new Vector();
    Hashtable unitTable = new Hashtable();
    int counter;
    static String recordName;
    SpriteRenderer renderer;
    static int originX;
    static int originY;
    short[] backgroundSprite;
    short[] dialogHighlight;
    short[] dialogBox;
    short[] dialogExtra;
    short[] promptSprite;
    short[] speakerMarker;
    short[] effectSprite;
    String speakerName;
    int speakerIndex;
    boolean dialogActive = false;
    /**
     * handleDialogKey reads element 17: when it is 1, key 16 scrolls the dialog text down instead
     * of requesting a skip.
     */
    int[] dialogState;
    String[] dialogLines;
    boolean showSpeaker = false;
    boolean skipRequested = false;
    boolean showPrompt = false;
    boolean showEffect = false;
    boolean sceneFinished = false;
    boolean showBackground = false;
    boolean onMap = false;
    boolean showUnits = false;
    /**
     * Indexed by sceneIndex to choose the StageBase.spriteData entry that enterScene and
     * loadDialogSprites load. With eight entries, sceneIndex must stay in the range 0 to 7.
     */
    int[] sceneResources = {StageBase.firstSceneRes, StageBase.secondSceneRes, StageBase.thirdSceneRes,
            StageBase.fourthSceneRes, StageBase.fifthSceneRes, StageBase.sixthSceneRes,
            StageBase.seventhSceneRes, StageBase.eighthSceneRes};
    int sceneMode = 4;
    int scrollX;
    int scrollY;
    short[] menuSprite;
    short[][] menuPages;
    short[] menuOrder;
    short[][] optionSprites;
    short[][] tabSprites;
    short[] arrowLeft;
    short[] arrowCenter;
    short[] arrowRight;
    short[] overlaySprite;
    Vector partyUnits;
    Vector partySprites;
    Vector partySpriteCopies;
    int menuPage = 0;
    int optionIndex;
    int selectX;
    int selectY;
    int targetX;
    int targetY;
    int moveRange;
    int attackRange;
    int menuTop;
    int tabIndex;
    int menuLevel;
    int menuCursor;
    int listTop;
    int listSize;
    int scrollOffset;
    int scrollStep;
    int frameCount;
    int animFrame;
    boolean busy = false;
    boolean inputEnabled = true;
    int waitTicks = 0;
    short[] hpBar;
    short[] mpBar;
    int barValue;
    short[] nameSprite;
    short[] levelSprite;
    short[] hpSprite;
    short[] mpSprite;
    short[] attackSprite;
    short[] defenseSprite;
    short[] speedSprite;
    short[] moveSprite;
    short[] expSprite;
    short[] portraitSprite;
    short[] frameSprite;
    Hashtable rangeTable;
    Vector pathNodes;
    Vector pathSteps = new Vector();
    short[] targetUnit;
    boolean moving = false;
    boolean attacking = false;
    boolean casting = false;
    boolean usingItem = false;
    boolean waiting = false;
    boolean enemyTurn = false;
    boolean turnEnded = false;
    boolean victory = false;
    boolean defeat = false;
    int turnCount;
    int phase;
    boolean partyMoved;
    boolean partyActed;
    boolean showGrid = false;
    short[][] rangeMarks;
    int rangeCount;
    boolean rangeShown;
    boolean pathShown;
    Vector reachable;
    boolean[][] visited;
    int[] cursorCell = new int[2];
    Vector enemyUnits;
    Vector allyUnits;
    Vector neutralUnits;
    int activeIndex;
    short[] activeUnit;
    int actionType;
    int[] damageValues;
    int[] healValues;
    int effectTimer;
    /**
     * Per-scene value passed to selectPlayer when no background is shown. For example, sceneIndex
     * 4 selects 3.
     */
    int[] scenePlayers = {2, 2, 2, 2, 3, 3, 0, 0};
    int sceneStep = 0;
    int sceneIndex = 0;
    int confirmState;
    int lastKey;
    static int savedScene;
    static int savedStep;
    int cameraX;
    int cameraY;
    short[] currentMember;
    short[] attackerSprite;
    short[] defenderSprite;
    short[] attackerInfo;
    short[] defenderInfo;
    int battleFrame = 0;
    int battleStep = 0;
    short[] battleEffect;
    boolean battleOver = false;
    short[] itemSprite;
    short[] skillSprite;
    short[] itemIcon;
    short[] skillIcon;
    boolean itemMenuOpen = false;
    boolean skillMenuOpen = false;
    int itemIndex = 0;
    boolean itemUsable = true;
    boolean skillUsable;
    int skillIndex = 0;
    int skillCost;
    Vector messageQueue = new Vector();
    /**
     * Four groups of two-value pairs; the last group has two pairs and the others have three.
     */
    int[][][] rewardTable = {{{3, 28}, {2, 19}, {2, 20}}, {{3, 29}, {2, 21}, {2, 23}}, {{3, 30}, {2, 22}, {1, 24}},
            {{3, 31}, {1, 25}}};
    boolean rewardShown = false;
    boolean levelUpShown = false;
    boolean saveShown = false;
    boolean loadShown = false;
    short[] levelUpSprite;
    short[] rewardSprite;
    short[] saveSprite;
    Vector rewardItems;
    int rewardIndex;
    String[] rewardNames;
    boolean playerSelected = false;
    short[] shakeSprite;
    short[] flashSprite;
    short[] fadeSprite;
    int shakeTimer;
    int shakeOffset = -20;
    int shakeStep = 0;
    /**
     * Fixed room for forty message strings.
     */
    public String[] messages = new String[40];
    int messageCount;
    int messageTop;
    int messageLine;
    int selectedMember = -1;
    int selectedAction;
    int selectedTarget = -1;
    int selectedItem = -1;
    boolean cursorVisible = true;
    int lastTargetX = -1;
    int lastTargetY = -1;
    int lastTargetIndex = -1;
    int blinkTimer;
    int blinkState;
    Vector moveQueue = new Vector();
    Vector attackQueue = new Vector();
    Vector effectQueue = new Vector();
    Vector textQueue = new Vector();
    Vector enemyQueue;
    Vector allyQueue;
    int[] memberSlots;
    Vector memberList;
    int memberPage;
    Vector memberTargets;
    int statusX;
    int statusY;
    int statusWidth;
    int statusHeight;
    int statusPage;
    boolean statusOpen;
    boolean statusLocked;
    boolean statusDirty;
    String[] statusLines;
    boolean hintShown;
    boolean hintPending;
    boolean menuAnimating;
    String[] hintLines;
    int[] hintValues;
    int hintIndex;
    int hintTimer;
    int[] objectiveIds;
    int[] objectiveX;
    int[] objectiveY;
    String[] objectiveTitles;
    String[] objectiveTexts;
    int[][] objectiveAreas;
    /**
     * Paired index by index with ICON_HEIGHTS, where every height is the width plus one: 11 goes
     * with 12, and 5 goes with 6.
     */
    static final int[] ICON_WIDTHS = {11, 7, 9, 5, 9};
    /**
     * A reordering of 0 to 3 that swaps the middle of the order: position 1 holds 3 and position 2
     * holds 1.
     */
    static final int[] DIRECTION_ORDER = {0, 3, 1, 2};
    static final int[] ICON_HEIGHTS = {12, 8, 10, 6, 10};
    // cell offsets of a diamond of radius 2
    int[] ring2X;
    int[] ring2Y;
    // cell offsets of a diamond of radius 3
    int[] ring3X;
    int[] ring3Y;
    // diamond of radius 2 followed by the one of radius 1
    int[] area2X;
    int[] area2Y;
    // the eight neighbouring cells
    int[] neighborX;
    int[] neighborY;
    String[][][] winConditions;
    String[][][] loseConditions;
    int conditionPage;
    int conditionIndex;
    /**
     * These three static map arrays are shared by every GameScreen instance rather than held per
     * screen.
     */
    public static short[][][] terrainMaps;
    public static short[][][] objectMaps;
    public static short[][][] eventMaps;
    Font font;
    int[] fontMetrics;
    /**
     * Eight entries, filled in the static block below; the same count as sceneResources and
     * scenePlayers.
     */
    static final int[] SCENE_OFFSETS;
    Vector pendingEvents;

    static {
        new Random();
        SCENE_OFFSETS = new int[]{0, 16, 0, 13, 3, 1, 20, 16};
    }

    /**
     * Sets up the queues, slot table, cell offset tables and condition texts; the sprites and
     * renderer data are built later by the loading methods.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
        new Vector();
        this.enemyQueue = new Vector();
        this.allyQueue = new Vector();
        // Nineteen slots, where only indices 0 to 2 and 9 to 11 hold the values 0 to 5 and every
        // other slot holds -1.
        this.memberSlots = new int[]{0, 1, 2, -1, -1, -1, -1, -1, -1, 3, 4, 5, -1, -1, -1, -1, -1, -1, -1};
        this.memberPage = 1;
        int[][][] sceneGroups = new int[][][]{null, null, null, {{8, 9, 10, 11, 12, 13}, {14, 15, 16, 17, 19}, {7}}, {{1, 2, 3, 4, 5, 6}}};
        this.statusOpen = false;
        this.hintShown = false;
        this.hintPending = false;
        this.menuAnimating = false;
        this.hintTimer = 0;
        // Each index pairs an X with the Y at the same index, and |x|+|y| is 2 for every pair. For
        // example, index 1 gives the cell (1,-1) and index 6 gives (-2,0).
        this.ring2X = new int[]{0, 1, 2, 1, 0, -1, -2, -1};
        this.ring2Y = new int[]{-2, -1, 0, 1, 2, 1, 0, -1};
        // Twelve cells with |x|+|y| equal to 3; index 3 is (3,0) and index 9 is (-3,0).
        this.ring3X = new int[]{0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1};
        this.ring3Y = new int[]{-3, -2, -1, 0, 1, 2, 3, 2, 1, 0, -1, -2};
        // The first eight pairs repeat the radius-2 ring. The last four, (0,-1), (1,0), (0,1) and
        // (-1,0), are the cells right next to the centre.
        this.area2X = new int[]{0, 1, 2, 1, 0, -1, -2, -1, 0, 1, 0, -1};
        this.area2Y = new int[]{-2, -1, 0, 1, 2, 1, 0, -1, -1, 0, 1, 0};
        // The first four pairs are the orthogonal steps (1,0), (-1,0), (0,-1) and (0,1); the last
        // four are the diagonals.
        this.neighborX = new int[]{1, -1, 0, 0, -1, -1, 1, 1};
        this.neighborY = new int[]{0, 0, -1, 1, -1, 1, 1, -1};
        // The outer array has two elements. The first holds eight groups of one string each, and
        // the second is null; loseConditions below has the same shape.
        this.winConditions = new String[][][]{{{"\u4e09\u5341\u56de\u5408\u5185\u51fb\u9000\u4e24\u59d0\u59b9"},
                {"\u51fb\u8d25\u9b54\u793c\u7ea2"}, {"\u6d88\u706d\u59b2\u5df1\u7684\u59b9\u59b9\u3002"},
                {"\u540c\u4e00\u56de\u5408\u5185\u6740\u6b7b\u4e24\u59d0\u59b9\u3002"},
                {"\u51fb\u9000\u7533\u516c\u8c79\u3002"},
                {"\u6240\u6709\u82f1\u96c4\u8d70\u5230\u5de6\u4e0b\u65b9\u7684\u6307\u5b9a\u533a\u57df"},
                {"\u654c\u5168\u706d\uff08\u95fb\u592a\u5e08\u9664\u5916\uff09"}, {"\u654c\u5168\u706d"}}, null};
        this.loseConditions = new String[][][]{{{"\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1\u6216\u662f\u56de\u5408\u6570\u8d85\u8fc7\u4e09\u5341\u56de\u5408"},
                {"\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1\u3002"},
                {"\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1"},
                {"\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1\u3002"},
                {"\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1\u3002"},
                {"\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1\u3002"}, {"\u59dc\u592a\u516c\u9635\u4ea1"},
                {"\u6211\u65b9\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1\u3002"}}, null};
        this.conditionIndex = 0;
        this.pendingEvents = null;
    }

    /**
     * Loads the current scene's sprite data and then builds the dialog sprites. paintScene draws
     * dialogHighlight, dialogBox, promptSprite, speakerMarker and backgroundSprite from what is
     * set here.
     */
    private void loadDialogSprites() {
        this.renderer.loadData(StageBase.spriteData[this.sceneResources[this.sceneIndex]]);
        this.dialogHighlight = createSprite(32, 1, 1);
        this.dialogBox = createSprite(32, 0, 1);
        createSprite(26, 0, 2);
        this.promptSprite = createSprite(32, 2, 1);
        this.speakerMarker = createSprite(31, 2, 1);
        this.backgroundSprite = createSprite(1, 0, 1);
    }

    /**
     * Prepares a scene run and hands off to the base class's startScene with the current
     * sceneMode.
     */
    private void enterScene() {
        this.renderer.loadData(StageBase.spriteData[this.sceneResources[this.sceneIndex]]);
        this.state = 10;
        super.sceneTick = 0;
        // Clearing this flag makes the next updateScene call select the player once again for the
        // new scene.
        this.playerSelected = false;
        this.sceneFinished = false;
        // Both queues are replaced before startScene runs, so the base class starts the scene with
        // empty queues.
        super.actorQueue = new Vector();
        super.eventQueue = new Vector();
        ((StageBase) this).startScene(this.sceneMode);
    }

    /**
     * Runs once per tick during a scene: player selection, then the script, then key input, then
     * the typewriter text.
     */
    private void updateScene() {
        if (!this.playerSelected) {
            // When a background is shown, player 1 is always selected; otherwise the choice comes
            // from scenePlayers for the current sceneIndex.
            if (this.showBackground) {
                ((SplashCanvas) this).selectPlayer(1);
            } else {
                ((SplashCanvas) this).selectPlayer(this.scenePlayers[this.sceneIndex]);
            }

            this.playerSelected = true;
        }

        runSceneScript();
        handleDialogKey();
        // The typewriter advances only while a dialog is open and its lines are loaded, which
        // keeps it from reading null lines.
        if (this.dialogActive && this.dialogLines != null) {
            updateTypewriter(this.dialogLines, this.dialogState);
        }

    }

    /**
     * Key 16 is consumed on both branches, so one press either scrolls the open dialog text or
     * sets skipRequested, never both.
     */
    private void handleDialogKey() {
        if (this.dialogActive && this.dialogLines != null && this.dialogState[17] == 1) {
            if (SplashCanvas.consumeKey(16)) {
                scrollTextDown(this.dialogState);
            }

        } else {
            if (SplashCanvas.consumeKey(16)) {
                this.skipRequested = true;
            }

        }
    }

    /**
     * The draw order sets the layering: background, then map, then units, then dialog, then
     * prompt, then effect, each drawn over the one before.
     */
    private void paintScene(Graphics graphics) {
        if (this.showBackground) {
            this.renderer.drawSprite(graphics, this.backgroundSprite);
        }

        if (this.onMap) {
            super.predictor.paint(graphics, 0, 0);
        }

        // Scroll is the negative of the predictor's pixel offset: an offset of (32,16) draws world
        // sprites shifted by (-32,-16). Off the map the scroll is zero.
        if (this.onMap) {
            this.scrollX = -super.predictor.pixelOffset[0];
            this.scrollY = -super.predictor.pixelOffset[1];
        } else {
            this.scrollX = 0;
            this.scrollY = 0;
        }

        if (this.showUnits) {
            if (this.onMap) {
                // The loop walks from the last unit to the first, so element 0 is drawn last and
                // ends up on top.
                for (int i = this.mapUnits.size() - 1; i >= 0; --i) {
                    short[] unit;
                    if ((unit = (short[]) this.mapUnits.elementAt(i))[super.offset9] != 19) {
                        this.renderer.drawSpriteAt(graphics, unit, this.scrollX, this.scrollY);
                        // A map unit with no life left whose animation has finished gets the value
                        // 19 written into it. From then on the check above skips it, so it is no
                        // longer drawn on later frames.
                        if (unit[super.lifeOffset] <= 0 && SpriteRenderer.isFinished(unit)) {
                            unit[super.offset9] = 19;
                        }
                    }
                }
            } else {
                for (int i = this.sceneUnits.size() - 1; i >= 0; --i) {
                    short[] unit;
                    if ((unit = (short[]) this.sceneUnits.elementAt(i))[super.offset9] != 19) {
                        this.renderer.drawSpriteAt(graphics, unit, this.scrollX, this.scrollY);
                    }
                }
            }
        }

        if (this.dialogActive) {
            if (this.showSpeaker) {
                this.renderer.drawSprite(graphics, this.dialogHighlight);
                Object pending = null;
                short[] speaker;
                if (this.onMap) {
                    speaker = (short[]) this.mapUnits.elementAt(this.speakerIndex);
                } else {
                    speaker = (short[]) this.sceneUnits.elementAt(this.speakerIndex);
                }

                // Places the marker 10 above element 1 and 10 below element 2 of the speaker; a
                // speaker holding (100,60) puts the marker at (110,50), which is then shifted by
                // the scroll.
                this.speakerMarker[1] = (short) (speaker[1] + 10);
                this.speakerMarker[2] = (short) (speaker[2] - 10);
                this.renderer.drawSpriteAt(graphics, this.speakerMarker, this.scrollX, this.scrollY);
            }

            this.renderer.drawSprite(graphics, this.dialogBox);
        }

        if (this.showPrompt) {
            this.renderer.drawSprite(graphics, this.promptSprite);
        }

        if (this.showEffect && this.effectSprite != null) {
            // Effects with value 30 or 51 in element 3 are drawn fixed to the screen, without
            // scroll, and the method returns early; all other effects move with the map.
            if (this.effectSprite[3] == 30 || this.effectSprite[3] == 51) {
                this.renderer.drawSprite(graphics, this.effectSprite);
                return;
            }

            this.renderer.drawSpriteAt(graphics, this.effectSprite, this.scrollX, this.scrollY);
        }

    }

    /**
     * Switches to state 53 and builds every party-menu sprite from the party menu data. When fresh
     * is true, it also resets the units for a new round before building the party list; when
     * false, it only rebuilds the party list and its sprites.
     */
    private void openPartyMenu(boolean fresh) {
        this.state = 53;
        this.renderer.loadData(StageBase.spriteData[StageBase.partyMenuRes]);
        this.menuSprite = createSprite(62, 0, 1);
        this.menuPages = new short[5][];
        this.menuPages[0] = createSprite(55, 1, 2);
        this.menuPages[1] = createSprite(56, 0, 1);
        this.menuPages[2] = createSprite(57, 0, 1);
        this.menuPages[3] = createSprite(59, 0, 1);
        this.menuPages[4] = createSprite(58, 0, 1);
        this.arrowLeft = createSprite(26, 1, 2);
        this.arrowCenter = createSprite(26, 0, 2);
        this.arrowRight = createSprite(26, 2, 2);
        this.optionSprites = new short[3][];
        this.optionSprites[0] = createSprite(55, 2, 1);
        this.optionSprites[1] = createSprite(55, 3, 1);
        this.optionSprites[2] = createSprite(55, 4, 1);
        this.tabSprites = new short[4][];
        this.tabSprites[0] = createSprite(56, 1, 1);
        this.tabSprites[1] = createSprite(56, 2, 1);
        this.tabSprites[2] = createSprite(56, 3, 1);
        this.tabSprites[3] = createSprite(56, 4, 1);
        createSprite(59, 0, 1);
        this.menuLevel = 0;
        this.confirmState = 0;
        this.menuPage = 0;
        this.menuLevel = 0;
        this.menuCursor = 0;
        this.scrollOffset = 0;
        this.scrollStep = 0;
        this.frameCount = 0;
        this.animFrame = 0;
        this.menuOrder = new short[12];

        int i;
        // Fills menuOrder with its own indices 0 to 11, as the starting order.
        for (i = 0; i < this.menuOrder.length; ++i) {
            this.menuOrder[i] = (short) i;
        }

        if (fresh) {
            this.memberPage = 0;
            this.resetUnitActions();

            // Every map unit whose offset6 value is 0 gets its offset26 value set to 6, before
            // refreshUnits runs.
            for (i = 0; i < this.mapUnits.size(); ++i) {
                short[] unit;
                if ((unit = (short[]) this.mapUnits.elementAt(i))[super.offset6] == 0) {
                    unit[super.offset26] = 6;
                }
            }

            this.refreshUnits();
            this.partyMoved = false;
            this.partyActed = false;
            this.partyUnits = this.collectParty(this.mapUnits);
            this.partySprites = new Vector();

            for (i = 0; i < this.partyUnits.size(); ++i) {
                // Builds one sprite per party member, taking the first sprite id of the
                // UnitData.spriteIds row chosen by the unit's offset3 value.
                short[] sprite = createSprite(UnitData.spriteIds[((short[]) this.partyUnits.elementAt(i))[super.offset3]][0], 1, 2);
                this.partySprites.addElement(sprite);
            }

            if (this.partyUnits.size() > 0) {
                this.currentMember = (short[]) this.partyUnits.elementAt(0);
            }

            createSprite(UnitData.spriteIds[this.currentMember[super.offset3]][0], 1, 2);
            this.menuAnimating = false;
            this.partySpriteCopies = null;
            this.partySpriteCopies = new Vector();

            // Vector.addElement stores references, so partySpriteCopies holds the very same sprite
            // arrays as partySprites, and a change through either list shows in both.
            for (i = 0; i < this.partySprites.size(); ++i) {
                short[] sprite = (short[]) this.partySprites.elementAt(i);
                this.partySpriteCopies.addElement(sprite);
            }

            this.layoutPartyMenu();
            this.selectedMember = -1;
        } else {
            // This path rebuilds only the party list, its sprites and currentMember, and leaves
            // unit actions and the menu selection as they were.
            this.partyUnits = this.collectParty(this.mapUnits);
            this.partySprites = new Vector();

            for (i = 0; i < this.partyUnits.size(); ++i) {
                short[] sprite = createSprite(UnitData.spriteIds[((short[]) this.partyUnits.elementAt(i))[super.offset3]][0], 1, 2);
                this.partySprites.addElement(sprite);
            }

            if (this.partyUnits.size() > 0) {
                this.currentMember = (short[]) this.partyUnits.elementAt(0);
            }

            createSprite(UnitData.spriteIds[this.currentMember[super.offset3]][0], 1, 2);
        }

    }

    /**
     * Draws what the current menuLevel calls for; any level other than 0, 1 or 2 draws nothing,
     * and the overlay, when set, is drawn last on top.
     */
    private void paintPartyMenu(Graphics graphics) {
        if (this.menuLevel == 0) {
            this.renderer.drawSprite(graphics, this.menuSprite);
            if (this.overlaySprite != null) {
                this.renderer.drawSprite(graphics, this.overlaySprite);
            }
        } else if (this.menuLevel == 1) {
            // Array sizes bound the indices: menuPage runs 0 to 4, and tabIndex 0 to 3 is used
            // only on page 1.
            this.renderer.drawSprite(graphics, this.menuPages[this.menuPage]);
            if (this.menuPage == 1) {
                this.renderer.drawSprite(graphics, this.tabSprites[this.tabIndex]);
            }

            if (this.overlaySprite != null) {
                this.renderer.drawSprite(graphics, this.overlaySprite);
            }
        } else if (this.menuLevel == 2) {
            // The option sprite is drawn only on page 0, with optionIndex in the range 0 to 2 of
            // optionSprites.
            if (this.menuPage == 0) {
                this.renderer.drawSprite(graphics, this.optionSprites[this.optionIndex]);
            }

            if (this.overlaySprite != null) {
                this.renderer.drawSprite(graphics, this.overlaySprite);
            }
        }

    }

}
