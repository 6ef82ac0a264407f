package unnamed;

import cylalio.game.gmm.direct.TiledMapView;
import cylalio.mobile.GameStore;
import cylalio.mobile.nokia.splash.SplashCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import static cylalio.game.gmm.direct.TiledMapView.tileSize;

public final class GameScreen extends StageBase {
    /*
     * Runs a story scene and a unit map, and builds the party menu on the same screen, on top of the
     * StageBase stage engine. enterScene loads the current scene's sprite data, sets mode 10 and
     * restarts the base scene. After that, updateScene picks the player once, runs the scene script,
     * reads key 16 and advances the typewriter text. paintScene then draws the scene in layers.
     * openPartyMenu switches to mode 53 and builds the menu sprites that paintPartyMenu draws by
     * menuState. Each sprite-building method calls renderer.loadImages first and only then spawnSprite,
     * so every sprite comes from the data loaded just before it.
     */

    String caption = "";
    public static final String[] SOUND_FILES = {"/snd/BGAlert", "/snd/BGMeeting", "/snd/BGNormal", "/snd/BGTerrible",
            "/snd/copyright", "/snd/false", "/snd/win"};
    /**
     * Selects whose stats paintValue shows: 53 reads currentUnit, 16 reads cursorUnit; any other
     * value leaves most stat fields at 0.
     * Read only by case 71: mode 53 shows the unitLevel slot of currentUnit plus one, mode 16
     * shows the same slot of cursorUnit plus one, and any other mode draws nothing.
     * Picks the branch that both update and paintContent take; values with no case do nothing in
     * either.
     * 0 - default
     * Opcodes 50 and 52 set this to 16.
     */
    int mode = 0;
    /**
     * Thirteen base values that rise from 10 to 48; each row of statTable below also has
     * thirteen columns.
     * Indexed by a level clamped into 13 rows (0–12) by getHitChance.
     * Thirteen non-decreasing values from 10 to 48; baseDamages and attackTable also hold thirteen
     * entries each, so an index that is valid in one of the three tables is valid in all of them.
     * attackValues, baseDamages and attackTable each hold 13 ascending entries, so one index lines
     * up across all three; offsets holds five.
     */
    public int[] attackValues = new int[]{10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    /**
     * Seven rows of thirteen values. Rows 0 to 5 hold zero in their last three columns, and row 6
     * holds zero in its first four, so each row has non-zero values over only part of the column
     * range.
     */
    public int[][] statTable = new int[][]{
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
    public int[][] dropIndexLimits = new int[][]{
        {1, 2, 4, 6, 7, 9, 11, 12, 14, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17},
        {2, 6, 9, 13, 17, 19, 21, 22, 22, 22, 22, 22, 23, 23, 23, 23, 23, 24, 24, 24},
        {2, 6, 9, 13, 17, 19, 21, 22, 23, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24},
        {3, 6, 10, 13, 17, 19, 21, 24, 26, 26, 26, 26, 26, 27, 27, 27, 27, 27, 27, 27, 27}
    };
    /**
     * Six rows of ten short entries, in which -1 appears beside non-negative values.
     */
    public short[][] levelSkills = new short[][]{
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
    int[][][][][] eventTable = new int[][][][][]{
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
     * paintScene draws from sprites when onMap is true and from sceneUnits otherwise;
     * speakerIndex indexes whichever of the two is in use.
     * Unit arrays that findUnit's returned slot indexes into; collectCells and the neighbour scan
     * read hit units from here.
     * Each element is a short[] sprite; paintStage draws them from the last element to the first.
     * Every unit as a short array; positions in this Vector are the indices held in currentUnitIndex,
     * heroOrder and the pos[2] values of search results.
     * Unit records built by loadLevels, one short[] per table row. A record's vector position
     * equals its row index and is also stored in the record at recordIndex, which is what lets
     * evaluateState address units by fixed numbers.
     * Unit arrays; callers pass the index returned by findUnit straight to elementAt here, and
     * search results carry that index as their third element.
     * Each element is a unit record (short[]); findUnit scans them in order, so the lowest index
     * wins when two units share a tile.
     * Commands refer to entries by their position in these vectors. Removing or reordering
     * elements therefore retargets every later cmd[1].
     */
    Vector sprites = new Vector();
    Vector sceneUnits = new Vector();
    Hashtable unitTable = new Hashtable();
    int counter;
    static String recordName;
    /**
     * Supplies the names string table and the instance drawTextLines used for wrapped paragraphs;
     * single lines go through the static SpriteRenderer.drawText.
     */
    SpriteRenderer renderer;
    static int originX;
    static int originY;
    short[] backgroundSprite;
    short[] speakerBox;
    short[] dialogBox;
    short[] dialogExtra;
    short[] promptSprite;
    short[] speakerMarker;
    /**
     * Handle of the running animation, polled with SpriteRenderer.isFinished by opcodes 24, 42 and
     * 53.
     */
    short[] animBuffer;
    String speakerName;
    /**
     * Holds cmd[1] of the most recent opcode 16.
     */
    int speakerIndex;
    boolean dialogOpen = false;
    /**
     * handleDialogKey reads element 17: when it is 1, key 16 scrolls the dialog text down instead
     * of requesting a skip.
     */
    int[] dialogTextState;
    /**
     * Stays null until case 101 first paints, and null is the only rebuild signal, so setting it
     * back to null makes label wrap again.
     * Opcode 20 sets this to null and clears dialogOpen at the same time.
     */
    String[] dialogText;
    /**
     * Opcodes 16 and 29 set these together, and only opcode 16 sets showSpeaker. Both clear
     * skipRequested, so a following opcode 17 waits for a fresh start instead of passing on an old
     * one.
     */
    boolean showSpeaker = false;
    boolean skipRequested = false;
    boolean showPrompt = false;
    /**
     * Shared by the waiting opcodes 24, 42 and 53. done makes opcodes 42 and 53 start their
     * animation only once, and it stays set until opcode 44 clears it. animating is cleared by
     * opcode 24 when its animation ends, or by opcode 43.
     */
    boolean animating = false;
    boolean sceneFinished = false;
    boolean showBackground = false;
    /**
     * When true, opcodes 19, 21, 24 and the redraw code at the end of runCommand look up cmd[1] in
     * sprites instead of sceneUnits.
     */
    boolean onMap = false;
    /**
     * Indexed by stageIndex to choose the StageBase.imageMasks entry that enterScene and
     * loadDialogSprites load. With eight entries, stageIndex must stay in the range 0 to 7.
     * loadStage and the slot 3 restore index this by stageIndex to pick a renderer data block, so
     * stageIndex must stay below its eight entries.
     */
    int[] stageMaskIndices = {StageBase.stage0MaskIndex, StageBase.stage1MaskIndex, StageBase.stage2MaskIndex,
            StageBase.stage3MaskIndex, StageBase.stage4MaskIndex, StageBase.stage5MaskIndex,
            StageBase.stage6MaskIndex, StageBase.stage7MaskIndex};
    int scrollX;
    int scrollY;
    short[] menuSprite;
    short[][] menuPages;
    short[][] optionSprites;
    short[][] tabSprites;
    short[] dialog;
    Vector unitList;
    Vector partySprites;
    Vector formationSprites;
    /**
     * Top-menu cursor, kept in 0..5 with wrap-around; entry 5 opens the quit confirmation instead
     * of a sub-screen.
     */
    int menuIndex = 0;
    int equipFocus;
    int selectX;
    int selectY;
    int targetX;
    int targetY;
    int menuTop;
    /**
     * Index into tabCategories, which turns it into a category that then selects name groups through
     * categoryTypes and categoryDescGroups.
     */
    int categoryTab;
    /**
     * 0 is the top menu, 1 is the screen of the chosen menuIndex entry, 2 is equipment editing;
     * key 18 steps back one level when no dialog is open.
     */
    int menuState;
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
    boolean casting = false;
    boolean usingItem = false;
    boolean waiting = false;
    boolean enemyTurn = false;
    boolean turnEnded = false;
    boolean victory = false;
    boolean showNeighborCells = false;
    /**
     * Round counter, raised each time unit selection wraps back to index 0; event 0 of
     * checkEventTrigger fires once it passes 30.
     */
    int roundNumber;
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
    short[] cursorUnit;
    /**
     * Decides what follows the move: 1 leads to state 3, 2 to state 11, 4 to state 15, and any
     * other value ends the turn.
     */
    int actionType;
    int[] damageValues;
    int[] healValues;
    int effectTimer;
    /**
     * Per-scene value passed to selectPlayer when no background is shown. For example, stageIndex
     * 4 selects 3.
     * Per-stage value passed to selectPlayer by tick and enterMode; eight entries, matching the
     * stage range of stageMaskIndices.
     * Per-stage argument that selectPlayer gets on every updateStage tick and after each restore; it
     * has eight entries, matching stageMaskIndices.
     */
    int[] modeLevels = {2, 2, 2, 2, 3, 3, 0, 0};
    int sceneStep = 0;
    /**
     * stageIndex chooses which tile rule set applies.
     * Set by opcode 45. Opcodes 23 and 37 pass it to enterMode, and opcode 52 passes it to
     * checkScriptedEvent.
     */
    int stageIndex = 0;
    int confirmState;
    int lastKey;
    static int savedScene;
    static int savedStep;
    int cameraX;
    int cameraY;
    /**
     * Selected record whose slots at the inherited cmd offsets hold indices into levelStats,
     * names[2], skillLists and unitEquipment or battleEquipment, plus a slot count at unitSkillCount.
     */
    short[] currentUnit;
    short[] attackerSprite;
    short[] defenderSprite;
    short[] attackerInfo;
    short[] defenderInfo;
    int battleFrame = 0;
    int battleStep = 0;
    short[] battleEffect;
    boolean battleLost = false;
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
    boolean inited = false;
    short[] shakeSprite;
    short[] flashSprite;
    short[] fadeSprite;
    int shakeTimer;
    int shakeOffset = -20;
    int shakeStep = 0;
    /**
     * Fixed room for forty message strings.
     * Queued status lines; the add*Message methods write from slot messageLineCount onward, so the pending
     * total must stay within these 40 slots.
     */
    public String[] messageLines = new String[40];
    int messageCount;
    int messageTop;
    int messageLine;
    int selectedCell = -1;
    int selectedAction;
    int selectedItem = -1;
    int lastTargetX = -1;
    int lastTargetY = -1;
    int lastTargetIndex = -1;
    int blinkTimer;
    int blinkState;
    Vector moveQueue = new Vector();
    Vector attackQueue = new Vector();
    Vector effectQueue = new Vector();
    Vector textQueue = new Vector();
    /**
     * Indexed by a unit's unitStateRing; nextLink uses the entry to pick the state that follows a
     * successful path search.
     */
    Vector moveList;
    /**
     * Holds short[] records; name indices for group 14 are read from their slots.
     * Indexed by unitSkillList; each entry lists kinds, with element 0 used in states 8 and 11 and a
     * random element in state 15.
     * Each element is a short[] of item ids, selected by an entry's unitSkillList value and filled by
     * loadSkillLabels.
     */
    Vector skillLists;
    /**
     * A value of -1 marks an unused layout position. saveHeroes reads unitEquipment at layoutMap[i],
     * so each used value must equal that position's place in unitEquipment, which the loaders build in
     * layoutMap order.
     */
    int[] layoutMap;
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
    /**
     * The offset tables dirDx/dirDy need 8 entries, ringDx/ringDy and arcDx/arcDy 12, and dirX/dirY
     * 4, or the search loops index past their ends.
     */
    int[] dirDx;
    int[] dirDy;
    // cell offsets of a diamond of radius 3
    int[] ringDx;
    int[] ringDy;
    // diamond of radius 2 followed by the one of radius 1
    int[] arcDx;
    int[] arcDy;
    // the eight neighbouring cells
    /**
     * Neighbour offsets read in pairs at indices 0..7. Both arrays need at least eight entries
     * before evaluateState searches for a free cell.
     * Four direction offsets, indexed 0 to 3 by randomWalk and findPath.
     * Neighbour offsets read in pairs by relocateUnit and opcode 36. Both arrays are indexed 0 to
     * 7, so each needs at least eight entries.
     */
    int[] dirX;
    int[] dirY;
    /**
     * Indexed by [areaIndex][stageIndex]; each entry is an array of source lines that is wrapped
     * on every paint.
     */
    String[][][] introText;
    String[][][] endText;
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
    int[] colors;
    /**
     * Eight entries, filled in the static block below; the same count as stageMaskIndices and
     * modeLevels.
     */
    static final int[] colorTable;
    Vector pendingEvents;

    static {
        colorTable = new int[]{0, 16, 0, 13, 3, 1, 20, 16};
    }

    /**
     * Sets up the queues, slot table, cell offset tables and condition texts; the sprites and
     * renderer data are built later by the loading methods.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
        this.moveList = new Vector();
        this.skillLists = new Vector();
        // Nineteen slots, where only indices 0 to 2 and 9 to 11 hold the values 0 to 5 and every
        // other slot holds -1.
        this.layoutMap = new int[]{0, 1, 2, -1, -1, -1, -1, -1, -1, 3, 4, 5, -1, -1, -1, -1, -1, -1, -1};
        this.memberPage = 1;
        this.statusOpen = false;
        this.hintShown = false;
        this.hintPending = false;
        this.menuAnimating = false;
        this.hintTimer = 0;
        // Each index pairs an X with the Y at the same index, and |x|+|y| is 2 for every pair. For
        // example, index 1 gives the cell (1,-1) and index 6 gives (-2,0).
        this.dirDx = new int[]{0, 1, 2, 1, 0, -1, -2, -1};
        this.dirDy = new int[]{-2, -1, 0, 1, 2, 1, 0, -1};
        // Twelve cells with |x|+|y| equal to 3; index 3 is (3,0) and index 9 is (-3,0).
        this.ringDx = new int[]{0, 1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1};
        this.ringDy = new int[]{-3, -2, -1, 0, 1, 2, 3, 2, 1, 0, -1, -2};
        // The first eight pairs repeat the radius-2 ring. The last four, (0,-1), (1,0), (0,1) and
        // (-1,0), are the cells right next to the centre.
        this.arcDx = new int[]{0, 1, 2, 1, 0, -1, -2, -1, 0, 1, 0, -1};
        this.arcDy = new int[]{-2, -1, 0, 1, 2, 1, 0, -1, -1, 0, 1, 0};
        // The first four pairs are the orthogonal steps (1,0), (-1,0), (0,-1) and (0,1); the last
        // four are the diagonals.
        this.dirX = new int[]{1, -1, 0, 0, -1, -1, 1, 1};
        this.dirY = new int[]{0, 0, -1, 1, -1, 1, 1, -1};
        // The outer array has two elements. The first holds eight groups of one string each, and
        // the second is null; endText below has the same shape.
        this.introText = new String[][][]{{{"\u4e09\u5341\u56de\u5408\u5185\u51fb\u9000\u4e24\u59d0\u59b9"},
                {"\u51fb\u8d25\u9b54\u793c\u7ea2"}, {"\u6d88\u706d\u59b2\u5df1\u7684\u59b9\u59b9\u3002"},
                {"\u540c\u4e00\u56de\u5408\u5185\u6740\u6b7b\u4e24\u59d0\u59b9\u3002"},
                {"\u51fb\u9000\u7533\u516c\u8c79\u3002"},
                {"\u6240\u6709\u82f1\u96c4\u8d70\u5230\u5de6\u4e0b\u65b9\u7684\u6307\u5b9a\u533a\u57df"},
                {"\u654c\u5168\u706d\uff08\u95fb\u592a\u5e08\u9664\u5916\uff09"}, {"\u654c\u5168\u706d"}}, null};
        this.endText = new String[][][]{{{"\u4efb\u4e00\u82f1\u96c4\u6b7b\u4ea1\u6216\u662f\u56de\u5408\u6570\u8d85\u8fc7\u4e09\u5341\u56de\u5408"},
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
     * speakerBox, dialogBox, promptSprite, speakerMarker and backgroundSprite from what is
     * set here.
     */
    private void loadDialogSprites() {
        this.renderer.loadImages(StageBase.imageMasks[this.stageMaskIndices[this.stageIndex]]);
        this.speakerBox = spawnSprite(32, 1, 1);
        this.dialogBox = spawnSprite(32, 0, 1);
        spawnSprite(26, 0, 2);
        this.promptSprite = spawnSprite(32, 2, 1);
        this.speakerMarker = spawnSprite(31, 2, 1);
        this.backgroundSprite = spawnSprite(1, 0, 1);
    }

    /**
     * Prepares a scene run and hands off to the base class's loadStage with the current
     * phase.
     */
    private void enterScene() {
        this.renderer.loadImages(StageBase.imageMasks[this.stageMaskIndices[this.stageIndex]]);
        this.mode = 10;
        super.commandIndex = 0;
        // Clearing this flag makes the next updateScene call select the player once again for the
        // new scene.
        this.inited = false;
        this.sceneFinished = false;
        // Both queues are replaced before loadStage runs, so the base class starts the scene with
        // empty queues.
        super.commandList = new Vector();
        super.resultList = new Vector();
        this.loadStage(this.phase);
    }

    /**
     * Runs once per tick during a scene: player selection, then the script, then key input, then
     * the typewriter text.
     */
    private void updateScene() {
        if (!this.inited) {
            // When a background is shown, player 1 is always selected; otherwise the choice comes
            // from modeLevels for the current stageIndex.
            if (this.showBackground) {
                ((SplashCanvas) this).selectPlayer(1);
            } else {
                ((SplashCanvas) this).selectPlayer(this.modeLevels[this.stageIndex]);
            }

            this.inited = true;
        }

        advanceScript();
        handleDialogKey();
        // The typewriter advances only while a dialog is open and its lines are loaded, which
        // keeps it from reading null lines.
        if (this.dialogOpen && this.dialogText != null) {
            updateTypewriter(this.dialogText, this.dialogTextState);
        }

    }

    /**
     * Key 16 is consumed on both branches, so one press either scrolls the open dialog text or
     * sets skipRequested, never both.
     */
    private void handleDialogKey() {
        if (this.dialogOpen && this.dialogText != null && this.dialogTextState[17] == 1) {
            if (SplashCanvas.consumeKey(16)) {
                scrollTextDown(this.dialogTextState);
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
            super.mapView.paint(graphics, 0, 0);
        }

        // Scroll is the negative of the mapView's pixel offset: an offset of (32,16) draws world
        // sprites shifted by (-32,-16). Off the map the scroll is zero.
        if (this.onMap) {
            this.scrollX = -super.mapView.pixelOffset[0];
            this.scrollY = -super.mapView.pixelOffset[1];
        } else {
            this.scrollX = 0;
            this.scrollY = 0;
        }

        if (this.showUnits) {
            if (this.onMap) {
                // The loop walks from the last unit to the first, so element 0 is drawn last and
                // ends up on top.
                for (int i = this.sprites.size() - 1; i >= 0; --i) {
                    short[] unit;
                    if ((unit = (short[]) this.sprites.elementAt(i))[super.unitStatus] != 19) {
                        this.renderer.drawSpriteAt(graphics, unit, this.scrollX, this.scrollY);
                        // A map unit with no life left whose animation has finished gets the value
                        // 19 written into it. From then on the check above skips it, so it is no
                        // longer drawn on later frames.
                        if (unit[super.unitHp] <= 0 && SpriteRenderer.isFinished(unit)) {
                            unit[super.unitStatus] = 19;
                        }
                    }
                }
            } else {
                for (int i = this.sceneUnits.size() - 1; i >= 0; --i) {
                    short[] unit;
                    if ((unit = (short[]) this.sceneUnits.elementAt(i))[super.unitStatus] != 19) {
                        this.renderer.drawSpriteAt(graphics, unit, this.scrollX, this.scrollY);
                    }
                }
            }
        }

        if (this.dialogOpen) {
            if (this.showSpeaker) {
                this.renderer.drawSprite(graphics, this.speakerBox);
                short[] speaker;
                if (this.onMap) {
                    speaker = (short[]) this.sprites.elementAt(this.speakerIndex);
                } else {
                    speaker = (short[]) this.sceneUnits.elementAt(this.speakerIndex);
                }

                // Places the marker 10 above element 1 and 10 below element 2 of the speaker; a
                // speaker holding (100,60) puts the marker at (110,50), which is then shifted by
                // the scroll.
                this.speakerMarker[super.pixelX] = (short) (speaker[super.pixelX] + 10);
                this.speakerMarker[super.pixelY] = (short) (speaker[super.pixelY] - 10);
                this.renderer.drawSpriteAt(graphics, this.speakerMarker, this.scrollX, this.scrollY);
            }

            this.renderer.drawSprite(graphics, this.dialogBox);
        }

        if (this.showPrompt) {
            this.renderer.drawSprite(graphics, this.promptSprite);
        }

        if (this.animating && this.animBuffer != null) {
            // Effects with value 30 or 51 in element 3 are drawn fixed to the screen, without
            // scroll, and the method returns early; all other effects move with the map.
            if (this.animBuffer[3] == 30 || this.animBuffer[3] == 51) {
                this.renderer.drawSprite(graphics, this.animBuffer);
                return;
            }

            this.renderer.drawSpriteAt(graphics, this.animBuffer, this.scrollX, this.scrollY);
        }

    }

    /**
     * Switches to mode 53 and builds every party-menu sprite from the party menu data. When fresh
     * is true, it also resets the units for a new round before building the party list; when
     * false, it only rebuilds the party list and its sprites.
     */
    private void openPartyMenu(boolean fresh) {
        this.mode = 53;
        this.renderer.loadImages(StageBase.imageMasks[StageBase.partyMenuMaskIndex]);
        this.menuSprite = spawnSprite(62, 0, 1);
        this.menuPages = new short[5][];
        this.menuPages[0] = spawnSprite(55, 1, 2);
        this.menuPages[1] = spawnSprite(56, 0, 1);
        this.menuPages[2] = spawnSprite(57, 0, 1);
        this.menuPages[3] = spawnSprite(59, 0, 1);
        this.menuPages[4] = spawnSprite(58, 0, 1);
        this.selectionMark = spawnSprite(26, 1, 2);
        this.cursorMark = spawnSprite(26, 0, 2);
        this.pickMark = spawnSprite(26, 2, 2);
        this.optionSprites = new short[3][];
        this.optionSprites[0] = spawnSprite(55, 2, 1);
        this.optionSprites[1] = spawnSprite(55, 3, 1);
        this.optionSprites[2] = spawnSprite(55, 4, 1);
        this.tabSprites = new short[4][];
        this.tabSprites[0] = spawnSprite(56, 1, 1);
        this.tabSprites[1] = spawnSprite(56, 2, 1);
        this.tabSprites[2] = spawnSprite(56, 3, 1);
        this.tabSprites[3] = spawnSprite(56, 4, 1);
        spawnSprite(59, 0, 1);
        this.menuState = 0;
        this.confirmState = 0;
        this.menuIndex = 0;
        this.menuState = 0;
        this.menuCursor = 0;
        this.scrollOffset = 0;
        this.scrollStep = 0;
        this.frameCount = 0;
        this.animFrame = 0;
        this.currentSeq = new short[12];

        int i;
        // Fills currentSeq with its own indices 0 to 11: paintValue draws character d with
        // animation currentSeq[d] of sequence 23.
        for (i = 0; i < this.currentSeq.length; ++i) {
            this.currentSeq[i] = (short) i;
        }

        if (fresh) {
            this.memberPage = 0;
            this.buildMoveList();

            // Every map unit whose unitSide value is 0 gets its unitTurnState value set to 6, before
            // recalcSpiritStats runs.
            for (i = 0; i < this.sprites.size(); ++i) {
                short[] unit;
                if ((unit = (short[]) this.sprites.elementAt(i))[super.unitSide] == 0) {
                    unit[super.unitTurnState] = 6;
                }
            }

            this.recalcSpiritStats();
            this.partyMoved = false;
            this.partyActed = false;
            this.unitList = this.filterAvailable(this.sprites);
            this.partySprites = new Vector();

            for (i = 0; i < this.unitList.size(); ++i) {
                // Builds one sprite per party member, taking the first sprite id of the
                // TiledMapView.kindSprites row chosen by the unit's unitKind value.
                short[] sprite = spawnSprite(TiledMapView.kindSprites[((short[]) this.unitList.elementAt(i))[super.unitKind]][0], 1, 2);
                this.partySprites.addElement(sprite);
            }

            if (this.unitList.size() > 0) {
                this.currentUnit = (short[]) this.unitList.elementAt(0);
                spawnSprite(TiledMapView.kindSprites[this.currentUnit[super.unitKind]][0], 1, 2);
            }
            this.menuAnimating = false;
            this.formationSprites = null;
            this.formationSprites = new Vector();

            // Vector.addElement stores references, so formationSprites holds the very same sprite
            // arrays as partySprites, and a change through either list shows in both.
            for (i = 0; i < this.partySprites.size(); ++i) {
                short[] sprite = (short[]) this.partySprites.elementAt(i);
                this.formationSprites.addElement(sprite);
            }

            this.buildSlotIndices();
            this.selectedCell = -1;
        } else {
            // This path rebuilds only the party list, its sprites and currentUnit, and leaves
            // unit actions and the menu selection as they were.
            this.unitList = this.filterAvailable(this.sprites);
            this.partySprites = new Vector();

            for (i = 0; i < this.unitList.size(); ++i) {
                short[] sprite = spawnSprite(TiledMapView.kindSprites[((short[]) this.unitList.elementAt(i))[super.unitKind]][0], 1, 2);
                this.partySprites.addElement(sprite);
            }

            if (this.unitList.size() > 0) {
                this.currentUnit = (short[]) this.unitList.elementAt(0);
                spawnSprite(TiledMapView.kindSprites[this.currentUnit[super.unitKind]][0], 1, 2);
            }
        }

    }

    /**
     * Draws what the current menuState calls for; any level other than 0, 1 or 2 draws nothing,
     * and the overlay, when set, is drawn last on top.
     */
    private void paintPartyMenu(Graphics graphics) {
        if (this.menuState == 0) {
            this.renderer.drawSprite(graphics, this.menuSprite);
            if (this.dialog != null) {
                this.renderer.drawSprite(graphics, this.dialog);
            }
        } else if (this.menuState == 1) {
            // Array sizes bound the indices: menuIndex runs 0 to 4, and categoryTab 0 to 3 is used
            // only on page 1.
            this.renderer.drawSprite(graphics, this.menuPages[this.menuIndex]);
            if (this.menuIndex == 1) {
                this.renderer.drawSprite(graphics, this.tabSprites[this.categoryTab]);
            }

            if (this.dialog != null) {
                this.renderer.drawSprite(graphics, this.dialog);
            }
        } else if (this.menuState == 2) {
            // The option sprite is drawn only on page 0, with equipFocus in the range 0 to 2 of
            // optionSprites.
            if (this.menuIndex == 0) {
                this.renderer.drawSprite(graphics, this.optionSprites[this.equipFocus]);
            }

            if (this.dialog != null) {
                this.renderer.drawSprite(graphics, this.dialog);
            }
        }

    }

    /**
     * Clears the save overlay state that paintFallback reads, before the title menu is shown.
     */
    private void eraseSaveState() {
        this.saveState = 0;
        this.overlay = null;
    }

    /**
     * Ends the battle once the closing text has scrolled past and returns to the title menu.
     */
    private void endScroll() {
        this.active = false;
        this.textScroll = 0;
        setupMenu();
    }
    /*
     * GameScreen runs a stage's menu screens and the stage set-up around them, working on the shared
     * unit and item data it inherits from StageBase. handlePartyMenuInput reads key codes through
     * SplashCanvas.consumeKey and moves between menuState 0 (a six-entry top menu), 1 (the screen for
     * the chosen entry: unit browser, help pages, save slots, formation editing or restart) and 2
     * (equipment editing for currentUnit). Equipment and stock live in two pairs of vectors, and
     * openedFromBattle chooses which pair is edited. When enterMode is asked to, it deep-copies unitEquipment and
     * commonObjects into battleEquipment and activeItems. applyItemChange and the unequip branch move {type,
     * id, count} short arrays between a unit's equipped vector and the stock, changing the unit's
     * stats through itemTable and capping two values with levelStats. tick runs each frame: it selects
     * the stage's player action once, then handles input, then advances typewriter text.
     */
    boolean redrawMap = false;
    boolean redrawUnits = false;
    boolean redrawPanel = false;
    boolean redrawCursor = false;
    Hashtable positionMap = new Hashtable();
    short[] markerImage;
    boolean mapLoaded = false;
    boolean unitsLoaded = false;
    short[] cursorData;
    Vector enemyList;
    /**
     * Used here as a selector from 0 to 3. It picks the entry type that cases 25-28 record, the
     * name group for cases 14 and 19, and the filter passed to buildFilteredList. It is also
     * subtracted as a row offset in cases 21-24.
     */
    int equipRow;
    int skillListIndex;
    /**
     * Selected entry of the category list in cases 10-13; case 59 also reads listLabels at this
     * index.
     */
    int categoryIndex;
    /**
     * Highlighted row, 0 to 3, within the four visible category rows.
     */
    int categoryRow;
    int itemRow;
    int unitIndex;
    int formationIndex;
    /**
     * -1 means no formation entry has been picked yet; otherwise it holds the index that waits to
     * be swapped.
     */
    int formationPick;
    int scrollTick;
    int detailScroll;
    int saveSlot = 0;
    /**
     * One short per save slot, loaded by loadSavePos; the chosen slot's entry receives stageIndex
     * before the whole array is written under "SAVEPOSINFO".
     * Slots 0-2 index name group 15 and slot 3 indexes group 24, with slot 4 appended as a number;
     * a negative slot shows the fallback entry names[0][24].
     */
    short[] saveInfo;
    short[] overlay;
    int nextForm;
    short[] headerSprite;
    short[] freeCursor;
    /**
     * Shared cursor for target picking; it takes a candidate's cell and pixel fields in menu phase
     * 0, or free movement limited to reachCells in phase 1.
     */
    short[] targetCursor;
    short[] battleEndSprite;
    short[] winSprite;
    short[] lossSprite;
    short[] closeSprite;
    /**
     * Table being played by updateBattle: Integer pulse keys map to short[][] sprite lists, and key
     * -1 maps to an Integer last pulse.
     */
    Hashtable actionFrames;
    Vector targetCells = new Vector();
    short[] listSprite;
    boolean unitMoved = false;
    boolean unitActed = false;
    boolean enemyActed = false;
    boolean turnOver = false;
    int messageLineCount;
    /**
     * Set by opcode 49. Opcode 53 returns false on every call until this is true.
     */
    boolean battleWon = false;
    /**
     * Rows of {sprite index, column, row} used once by stage 4 to bring units back; evaluateState
     * nulls it after the first use.
     */
    short[][] grid;
    /**
     * Counts how often stage 3 has brought back the unit at index 6. Values 1 and 2 each choose a
     * different group to relocate and a different target cell; any higher count reuses the second
     * cell.
     */
    int dropCount;
    /**
     * One-shot flags for stage 7. Each one allows its branch to run once and is cleared by that
     * branch, so the branches only run after these flags have been set true.
     */
    boolean firstRetreatPending;
    boolean secondRetreatPending;
    boolean actionMenuOpen = false;
    /**
     * While true, updateBattle plays actionFrames; it is cleared when playback ends.
     * One-shot guard for the setup in states 3 and 11; true once frames and cells are built.
     */
    boolean actionPlaying = false;
    /**
     * When true, equipment edits use battleEquipment and activeItems instead of unitEquipment and
     * commonObjects, and leaving menuState 1 jumps straight to mode 16.
     * Chooses battleEquipment when true and unitEquipment when false, for cases 19 and 25-28.
     * Chooses the source of buildFilteredList: activeItems when true, commonObjects when false.
     */
    boolean openedFromBattle;
    boolean skillShown = false;
    boolean itemShown = false;
    /**
     * While true, enterMode returns after loading images and skips the full stage set-up; the quit
     * path clears it.
     * When false, cases 29 and 30 shift titleIndex up by one before choosing a page.
     */
    boolean active = false;
    /**
     * Compared in paintStage against the wrapped closing text's height to decide when endScroll
     * runs.
     * Vertical scroll of the case 35 text; it only grows, one step per paint, until the bottom
     * limit.
     * Set to -64 by any firing in checkEventTrigger, and lowered by 64 by event 7 of
     * checkScriptedEvent.
     */
    int textScroll = 0;
    /**
     * Restored into selectedCell when the menu is left in openedFromBattle mode.
     */
    int savedCell;
    /**
     * -1 means nothing has been chosen yet; the slot 3 restore sets currentUnitIndex, scanIndex and
     * heroOrderIndex to the saved hero index.
     * Position in heroOrder that nextHeroInOrder returned last; reset to -1 at each new round.
     */
    int heroOrderIndex = -1;
    /**
     * Index into sprites of the unit selectNextUnit examined last; -1 means none yet.
     */
    int scanIndex = -1;
    boolean firstFrame = true;
    /**
     * unitEquipment and battleEquipment each hold one Vector per unit of short[] entries, where [0] is an
     * entry type and [1] is a name index.
     * Holds one Vector of triples for each layoutMap position that is not -1, added in layoutMap
     * order by the load methods and written back as SPOBJ records.
     * Opcode 53 rebuilds unitEquipment from battleEquipment and commonObjects from activeItems through
     * deepCopy.
     */
    Vector unitEquipment = new Vector();
    /**
     * Same shape as unitEquipment, but filled from and saved to TEMPSPOBJ records.
     */
    Vector battleEquipment = new Vector();
    Vector commonObjects;
    /**
     * Drops gained so far, as rows of {type, id, count} merged by addDrop.
     * short[] entries in which [0] is a category (an index into categoryDescGroups) and [1] is a name
     * index, read in phase 3.
     */
    Vector activeItems;
    int foesDefeated;
    int heroesLost;
    int lastLostKind;
    boolean layoutBuilt;
    boolean slotDescShown;
    boolean filteredListBuilt;
    boolean categoryListBuilt;
    boolean typing;
    String[] descriptionLines;
    int[] descriptionState;
    String[] skillLabels;
    String[] listLabels;
    /**
     * Row itemIndex maps a visible item-list entry to a stock vector index through column 1, as
     * applyItemChange reads it.
     * Rows run parallel to listLabels and map a shown label back to its source entry.
     */
    int[][] listSources;
    int saveState;
    /**
     * Read as [kind][id], where [1] is the amount an item adds and [2] is the stat offset from
     * unitAttackBonus that it changes; type 4 items read kind 2.
     * Indexed [type][index]; the code reads column 1 as the amount an item applies and column 2 as
     * its effect code (5, 6, 7 or an offset added to unitAttackBonus).
     * Read by addItemUseMessage as [i][j][1] and [i][j][2].
     */
    public static short[][][] itemTable;
    /**
     * Read as [unitLevel value][unitKind value]; columns 2 and 3 plus the unit's unitHpBonus and
     * unitEnergyBonus values cap the unitHp and unitEnergy stats.
     * Indexed by the unit's unitLevel then unitKind values; columns 2 and 3 are the base caps for
     * the unitHp and unitEnergy stats when items are applied.
     * Indexed as [unit unitLevel][unit unitKind][stat]; stats 0 to 4 are each added to a per-unit
     * bonus slot before display, and stats 2 and 3 also reset unitHp and unitEnergy when a stage is
     * left.
     * Indexed by the unitLevel and unitKind slots of currentUnit; case 77 shows element 4.
     * Read by levelUp as [level][unitKind][2] and [3] to reload two stats on a new level.
     * Indexed [level][type][stat]: stat 4 plus unitMoveBonus gives the move range in executeAction, and
     * stat 2 plus unitHpBonus gives the full unitHp value in checkScriptedEvent.
     * Entry 2 is copied into unitHp and entry 3 into unitEnergy whenever a unit is loaded or
     * restored. Entry 2 plus the unit's unitHpBonus gives the full value that all the thresholds
     * below are taken from.
     * Indexed by [level][kind][field]. This screen reads only fields 2 and 3, with the level taken
     * from a sprite's unitLevel.
     * Indexed as [level][kind][stat]; stat 0 is read by isBelowMinimum, 2 and 3 are base maximum
     * hp and energy, and 5 is the isWeak threshold.
     * Base stats indexed as levelStats[unit[unitLevel]][unit[unitKind]]. Entries 2 and 3 are the
     * base values that opcodes 40 and 53 copy into unitHp and unitEnergy.
     */
    public static short[][][] levelStats;

    // Key handling for the stage menu and its sub-screens.
    private void handlePartyMenuInput() {
        // Keys 12 and 13 move menuIndex with wrap-around, so key 12 at 0 gives 5 and key 13 at 5
        // gives 0. While a dialog is open each key returns early, so the quit confirmation blocks
        // navigation.
        if (menuState == 0) {
            if (SplashCanvas.consumeKey(12)) {
                if (dialog != null) {
                    return;
                }
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 5;
                }
            }
            if (SplashCanvas.consumeKey(13)) {
                if (dialog != null) {
                    return;
                }
                menuIndex++;
                if (menuIndex > 5) {
                    menuIndex = 0;
                }
            }
            if (SplashCanvas.consumeKey(16)) {
                if (dialog != null) {
                    return;
                }
                // Entry 5 only opens the confirmation here. Every other entry moves to menuState 1
                // and resets the cursors of its own screen, so that screen always starts at its
                // first item.
                if (menuIndex == 5) {
                    if (dialog == null) {
                        dialog = spawnSprite(60, 0, 1);
                    }
                    return;
                }
                menuState = 1;
                if (menuIndex == 3) {
                    saveInfo = loadSavePos();
                    saveSlot = 0;
                }
                if (menuIndex == 1) {
                    categoryTab = 0;
                    categoryIndex = 0;
                    categoryRow = 0;
                    categoryListBuilt = false;
                    typing = false;
                    scrollTick = 0;
                } else if (menuIndex == 4) {
                    formationIndex = 0;
                    formationPick = -1;
                }
            }
            // Key 17 confirms quitting: it clears active so a later enterMode rebuilds everything,
            // calls mapView.releaseCache twice, releases data and sets up the menu. Key 18 only
            // dismisses the dialog.
            if (SplashCanvas.consumeKey(17) && menuIndex == 5 && dialog != null) {
                active = false;
                dialog = null;
                super.mapView.releaseCache();
                super.mapView.releaseCache();
                releaseData();
                setupMenu();
            }
            if (SplashCanvas.consumeKey(18) && menuIndex == 5 && dialog != null) {
                dialog = null;
            }
        }
        if (menuState == 1) {
            // Key 18 closes an open dialog first. Otherwise it returns to the top menu, or in
            // openedFromBattle mode goes to mode 16, restores the saved cell and reloads the stage
            // images.
            if (SplashCanvas.consumeKey(18)) {
                if (dialog == null) {
                    if (openedFromBattle) {
                        mode = 16;
                        unitIndex = 0;
                        // Resets to the first unit and rebuilds its sprite from
                        // TiledMapView.kindSprites, so unitList must not be empty here.
                        currentUnit = (short[]) unitList.elementAt(unitIndex);
                        spawnSprite(TiledMapView.kindSprites[currentUnit[super.unitKind]][0], 1, 2);
                        openedFromBattle = false;
                        selectedCell = savedCell;
                        renderer.loadImages(StageBase.imageMasks[stageMaskIndices[stageIndex]]);
                        return;
                    }
                    menuState = 0;
                    unitIndex = 0;
                    currentUnit = (short[]) unitList.elementAt(unitIndex);
                    spawnSprite(TiledMapView.kindSprites[currentUnit[super.unitKind]][0], 1, 2);
                } else {
                    dialog = null;
                }
            }
            // Saving shows the overlay and sets saveState to 1 while the canvas is suspended. It
            // then stores stageIndex in the chosen slot, runs restoreHeroData and saveStageInfo,
            // and only then writes the position record.
            if (menuIndex == 3 && SplashCanvas.consumeKey(16)) {
                overlay = spawnSprite(59, 1, 1);
                saveState = 1;
                ((SplashCanvas) this).setSuspended(true);
                saveInfo[saveSlot] = (short) stageIndex;
                restoreHeroData();
                saveStageInfo(saveSlot);
                writeRecord("SAVEPOSINFO", saveInfo);
                ((SplashCanvas) this).setSuspended(false);
                saveState = 0;
                return;
            }
            // Save slots are clamped to 0..2 without wrap-around, unlike the menu cursor.
            if (menuIndex == 3 && SplashCanvas.consumeKey(13) && saveSlot < 2) {
                saveSlot++;
            }
            if (menuIndex == 3 && SplashCanvas.consumeKey(12) && saveSlot > 0) {
                saveSlot--;
            }
            // Entry 0 opens equipment editing with focus 0 and slot 0, and rebuilds the current
            // unit's sprite so the screen shows the unit being edited.
            if (menuIndex == 0 && SplashCanvas.consumeKey(16)) {
                menuState = 2;
                layoutBuilt = false;
                equipRow = 0;
                skillListIndex = 0;
                equipFocus = 0;
                slotDescShown = false;
                currentUnit = (short[]) unitList.elementAt(unitIndex);
                spawnSprite(TiledMapView.kindSprites[currentUnit[super.unitKind]][0], 1, 2);
            }
            // Keys 14 and 15 cycle unitIndex over unitList with wrap-around and rebuild the sprite
            // for the new unit; with three units, key 14 at 0 gives 2.
            if (menuIndex == 0 && SplashCanvas.consumeKey(14)) {
                unitIndex--;
                if (unitIndex < 0) {
                    unitIndex = unitList.size() - 1;
                }
                currentUnit = (short[]) unitList.elementAt(unitIndex);
                spawnSprite(TiledMapView.kindSprites[currentUnit[super.unitKind]][0], 1, 2);
            }
            if (menuIndex == 0 && SplashCanvas.consumeKey(15)) {
                unitIndex++;
                if (unitIndex == unitList.size()) {
                    unitIndex = 0;
                }
                currentUnit = (short[]) unitList.elementAt(unitIndex);
                spawnSprite(TiledMapView.kindSprites[currentUnit[super.unitKind]][0], 1, 2);
            }
            // Keys 15 and 14 change categoryTab within 0..3 and reset the list cursor. typing is
            // cleared only when the page actually changes, so pressing at either end keeps the
            // running text.
            if (menuIndex == 1 && SplashCanvas.consumeKey(15)) {
                if (categoryTab != 3) {
                    categoryListBuilt = false;
                    typing = false;
                }
                if (++categoryTab > 3) {
                    categoryTab = 3;
                }
                categoryRow = 0;
                categoryIndex = 0;
            } else if (menuIndex == 1 && SplashCanvas.consumeKey(14)) {
                if (categoryTab != 0) {
                    categoryListBuilt = false;
                    typing = false;
                }
                if (--categoryTab < 0) {
                    categoryTab = 0;
                }
                categoryRow = 0;
                categoryIndex = 0;
            } else if (menuIndex == 1 && SplashCanvas.consumeKey(12)) {
                if (categoryIndex != 0) {
                    typing = false;
                }
                if (--categoryRow < 0) {
                    categoryRow = 0;
                }
                if (--categoryIndex < 0) {
                    categoryIndex = 0;
                }
            } else if (menuIndex == 1 && SplashCanvas.consumeKey(13)) {
                categoryRow++;
                if (categoryIndex != listLabels.length - 1) {
                    typing = false;
                }
                if (categoryRow > listLabels.length - 1) {
                    categoryRow = listLabels.length - 1;
                }
                if (categoryRow > 2) {
                    categoryRow = 2;
                }
                if (++categoryIndex > listLabels.length - 1) {
                    categoryIndex = listLabels.length - 1;
                }
            }
            // Key 17 opens the start confirmation; key 16 is taken only while it is open, so with
            // no dialog it reaches the formation swap below. The next press of 17 or 16 calls
            // enterMode with copyLists true, which copies the lists for the battle, and closes it.
            if (menuIndex == 4 && (SplashCanvas.consumeKey(17) || dialog != null && SplashCanvas.consumeKey(16))) {
                if (dialog == null) {
                    dialog = spawnSprite(58, 1, 1);
                } else {
                    // restart the stage with fresh copies of equipment and stock
                    roundNumber = 0;
                    heroOrderIndex = -1;
                    scanIndex = -1;
                    firstFrame = true;
                    enterMode(stageIndex, true);
                    dialog = null;
                }
            }
            // The first key 16 remembers formationIndex as the pick and advances the cursor,
            // wrapping after 5. A later key 16 swaps the picked and current entries; for example,
            // picking 2, moving to 4 and pressing again swaps entries 2 and 4.
            if (menuIndex == 4 && dialog == null && SplashCanvas.consumeKey(16)) {
                if (formationPick == -1) {
                    formationPick = formationIndex;
                    if (++formationIndex > 5) {
                        formationIndex = 0;
                    }
                } else if (formationIndex != 6) {
                    formationSprites = swapElements(formationSprites, formationPick, formationIndex);
                    formationPick = -1;
                }
            }
            // Stops here while a dialog is open, so keys 14 and 15 cannot move the formation
            // cursor behind it.
            if (dialog != null) {
                return;
            }
            if (menuIndex == 4 && SplashCanvas.consumeKey(14) && --formationIndex < 0) {
                formationIndex = formationSprites.size() - 1;
            }
            if (menuIndex == 4 && SplashCanvas.consumeKey(15) && ++formationIndex > formationSprites.size() - 1) {
                formationIndex = 0;
            }
        }
        if (menuState == 2) {
            // Key 18 with no dialog backs out of the item list (focus 2) to focus 0. From focus 0
            // or 1 it returns to menuState 1 and resets the detail and scroll state.
            if (SplashCanvas.consumeKey(18)) {
                if (dialog == null) {
                    if (equipFocus == 2) {
                        equipFocus = 0;
                    } else {
                        menuState = 1;
                        categoryListBuilt = false;
                        layoutBuilt = false;
                        detailScroll = 0;
                        scrollTick = 0;
                    }
                } else {
                    dialog = null;
                }
            }
            // Keys 14 and 15 switch focus between 0 and 1 only, never into or out of 2, and reset
            // equipRow to 0 on each switch.
            if (menuIndex == 0 && SplashCanvas.consumeKey(14) && equipFocus != 2) {
                equipRow = 0;
                if (--equipFocus < 0) {
                    equipFocus = 0;
                }
            } else if (menuIndex == 0 && SplashCanvas.consumeKey(15) && equipFocus != 2) {
                equipRow = 0;
                if (++equipFocus > 1) {
                    equipFocus = 1;
                }
            } else if (menuIndex == 0 && SplashCanvas.consumeKey(12)) {
                if (equipFocus != 2) {
                    if (--equipRow < 0) {
                        equipRow = 0;
                    }
                    if (equipFocus == 1 && --skillListIndex < 0) {
                        skillListIndex = 0;
                    }
                    slotDescShown = false;
                } else if (dialog == null) {
                    if (--itemRow < 0) {
                        itemRow = 0;
                    }
                    if (--itemIndex < 0) {
                        itemIndex = 0;
                    }
                }
            } else if (menuIndex == 0 && SplashCanvas.consumeKey(13)) {
                if (equipFocus != 2) {
                    if (++equipRow > 3) {
                        equipRow = 3;
                    }
                    if (equipFocus == 1 && ++skillListIndex > skillLabels.length - 1) {
                        skillListIndex = skillLabels.length - 1;
                    }
                    slotDescShown = false;
                } else if (dialog == null) {
                    itemRow++;
                    if (itemRow > listLabels.length - 1) {
                        itemRow = listLabels.length - 1;
                    }
                    if (itemRow > 3) {
                        itemRow = 3;
                    }
                    if (++itemIndex > listLabels.length - 1) {
                        itemIndex = listLabels.length - 1;
                    }
                }
            }
            // Confirming in focus 0 opens the item list at its top entry. In focus 2 the choice
            // depends on whether the last list entry is selected.
            if (menuIndex == 0 && (SplashCanvas.consumeKey(16) || SplashCanvas.consumeKey(18))) {
                if (dialog == null) {
                    if (equipFocus == 0) {
                        equipFocus = 2;
                        filteredListBuilt = false;
                        itemIndex = 0;
                        itemRow = 0;
                        return;
                    }
                    if (equipFocus == 2) {
                        // The last list entry removes the item from the selected slot. Slots map
                        // to item types as 0→3, 1→1, 2→2 and 3→4.
                        if (itemIndex == listLabels.length - 1) {
                            // the last list entry takes the item off the selected slot
                            equipFocus = 0;
                            int type = 0;
                            short[] entry = new short[3];
                            if (equipRow == 0) {
                                type = 3;
                            } else if (equipRow == 1) {
                                type = 1;
                            } else if (equipRow == 2) {
                                type = 2;
                            } else if (equipRow == 3) {
                                type = 4;
                            }
                            Vector equipped;
                            if (openedFromBattle) {
                                equipped = (Vector) battleEquipment.elementAt(currentUnit[super.unitEquipGroup]);
                            } else {
                                equipped = (Vector) unitEquipment.elementAt(currentUnit[super.unitEquipGroup]);
                            }
                            // Only the first equipped entry of that type is removed. Its bonus
                            // comes off the stat at unitAttackBonus plus itemTable[kind][id][2]; for
                            // example, an item with [1]=5 and [2]=1 lowers currentUnit[unitAttackBonus+1]
                            // by 5.
                            if (equipped != null && equipped.size() != 0) {
                                boolean found = false;
                                for (int i = 0; i < equipped.size(); i++) {
                                    entry = (short[]) equipped.elementAt(i);
                                    if (entry[0] != type) {
                                        continue;
                                    }
                                    equipped.removeElement(entry);
                                    short kind = entry[0] == 4 ? (short) 2 : entry[0];
                                    currentUnit[super.unitAttackBonus + itemTable[kind][entry[1]][2]] -= itemTable[kind][entry[1]][1];
                                    // After the bonus is removed, the unitHp and unitEnergy values
                                    // are lowered to their caps from levelStats plus unitHpBonus and
                                    // unitEnergyBonus, so current values never exceed the reduced maximum.
                                    if (currentUnit[super.unitHp] > levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][2] + currentUnit[super.unitHpBonus]) {
                                        currentUnit[super.unitHp] = (short) (levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][2] + currentUnit[super.unitHpBonus]);
                                    }
                                    if (currentUnit[super.unitEnergy] > levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][3] + currentUnit[super.unitEnergyBonus]) {
                                        currentUnit[super.unitEnergy] = (short) (levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][3] + currentUnit[super.unitEnergyBonus]);
                                    }
                                    found = true;
                                    break;
                                }
                                // If the slot held nothing of that type, nothing changes and the
                                // stock is left untouched.
                                if (!found) {
                                    return;
                                }
                                Vector bag;
                                if (openedFromBattle) {
                                    bag = activeItems;
                                } else {
                                    bag = commonObjects;
                                }
                                short pos;
                                // The removed item goes back into stock: the count of an existing
                                // {type, id} entry rises by one, otherwise a new entry with count
                                // 1 is appended.
                                if ((pos = indexOfPair(bag, entry[0], entry[1])) != -1) {
                                    short[] stored = (short[]) bag.elementAt(pos);
                                    stored[2]++;
                                    return;
                                }
                                bag.addElement(new short[]{entry[0], entry[1], 1});
                                return;
                            }
                            return;
                        }
                        // Any other list entry first opens a confirmation dialog; the change is
                        // applied on the next confirm, in the else branch below.
                        dialog = spawnSprite(55, 5, 1);
                        return;
                    }
                } else {
                    // With the dialog open, confirming commits the change and returns to the slot
                    // column with the dialog closed.
                    applyItemChange();
                    equipFocus = 0;
                    dialog = null;
                    slotDescShown = false;
                }
            }
        }
    }

    private void drawOverlay(Graphics g) {
        renderer.drawSprite(g, overlay);
    }

    /**
     * Switches mode to nextForm once the overlay animation has finished, so nextForm must be
     * set before the overlay starts.
     */
    private void syncOverlay() {
        if (SpriteRenderer.isFinished(overlay)) {
            mode = nextForm;
        }
    }

    // Swaps two entries of the vector, storing copies of their arrays.
    private static Vector swapElements(Vector v, int a, int b) {
        // Each entry is copied into a new array before being stored at the other index, so
        // references held elsewhere to the old arrays stop matching the vector. With a equal to b
        // the entry is simply replaced by a copy. The vector is changed in place and also
        // returned.
        short[] copyA = new short[((short[]) v.elementAt(a)).length];
        for (int i = 0; i < copyA.length; i++) {
            copyA[i] = ((short[]) v.elementAt(a))[i];
        }
        short[] copyB = new short[((short[]) v.elementAt(b)).length];
        for (int i = 0; i < copyB.length; i++) {
            copyB[i] = ((short[]) v.elementAt(b))[i];
        }
        v.setElementAt(copyA, b);
        v.setElementAt(copyB, a);
        return v;
    }

    // Equips the chosen stock item into the selected slot and returns any replaced item to stock.
    private void applyItemChange() {
        // s is the stock entry picked through listSources, so itemIndex must be a valid row and
        // the stock must hold that index. replaced records whether an equipped entry was overwritten
        // rather than appended.
        Vector stock;
        boolean replaced = false;
        if (openedFromBattle) {
            stock = activeItems;
        } else {
            stock = commonObjects;
        }
        short[] s = (short[]) stock.elementAt(listSources[itemIndex][1]);
        int type = 0;
        if (equipRow == 0) {
            type = 3;
        } else if (equipRow == 1) {
            type = 1;
        } else if (equipRow == 2) {
            type = 2;
        } else if (equipRow == 3) {
            type = 4;
        }
        Vector equipped;
        short[] entry;
        if (openedFromBattle) {
            equipped = (Vector) battleEquipment.elementAt(currentUnit[super.unitEquipGroup]);
        } else {
            equipped = (Vector) unitEquipment.elementAt(currentUnit[super.unitEquipGroup]);
        }
        if (equipped == null) {
            return;
        }
        // For the first equipped entry of the slot's type: its bonus is subtracted, it goes back
        // to stock (count plus one or a new entry), it is overwritten in place with the chosen
        // item's id and count, and the new item's bonus is added.
        for (int n = 0; n < equipped.size(); n++) {
            entry = (short[]) equipped.elementAt(n);
            if (entry[0] == type) {
                short kind = entry[0] == 4 ? (short) 2 : entry[0];
                currentUnit[super.unitAttackBonus + itemTable[kind][entry[1]][2]] -= itemTable[kind][entry[1]][1];
                if (type == 2) {
                    if (entry[0] == 2) {
                        short pos = indexOfPair(stock, entry[0], entry[1]);
                        if (pos != -1) {
                            ((short[]) stock.elementAt(pos))[2] += 1;
                        } else {
                            stock.addElement(new short[]{entry[0], entry[1], 1});
                        }
                        entry[0] = 2;
                        entry[1] = s[1];
                        entry[2] = s[2];
                        kind = (s[0] == 4) ? (short) 2 : s[0];
                        currentUnit[super.unitAttackBonus + itemTable[kind][s[1]][2]] += itemTable[kind][s[1]][1];
                        replaced = true;
                        break;
                    } else {
                        continue;
                    }
                } else if (type == 4) {
                    if (entry[0] == 4) {
                        short pos = indexOfPair(stock, entry[0], entry[1]);
                        if (pos != -1) {
                            ((short[]) stock.elementAt(pos))[2] += 1;
                        } else {
                            stock.addElement(new short[]{entry[0], entry[1], 1});
                        }
                        entry[0] = 4;
                        entry[1] = s[1];
                        entry[2] = s[2];
                        kind = (s[0] == 4) ? (short) 2 : s[0];
                        currentUnit[super.unitAttackBonus + itemTable[kind][s[1]][2]] += itemTable[kind][s[1]][1];
                        replaced = true;
                        break;
                    } else {
                        continue;
                    }
                } else if (entry[0] != type) {
                    continue;
                }
                short pos = indexOfPair(stock, entry[0], entry[1]);
                if (pos != -1) {
                    ((short[]) stock.elementAt(pos))[2] += 1;
                } else {
                    stock.addElement(new short[]{entry[0], entry[1], 1});
                }
                entry[0] = s[0];
                entry[1] = s[1];
                entry[2] = s[2];
                kind = (s[0] == 4) ? (short) 2 : s[0];
                currentUnit[super.unitAttackBonus + itemTable[kind][s[1]][2]] += itemTable[kind][s[1]][1];
                replaced = true;
                break;
            }
        }
        // When nothing of that type was equipped, a new entry with count 1 is appended. For slots
        // of type 2 and 4 the slot's type is stored rather than the stock entry's type.
        if (!replaced) {
            if (type == 2) {
                equipped.addElement(new short[]{2, s[1], 1});
            } else if (type == 4) {
                equipped.addElement(new short[]{4, s[1], 1});
            } else {
                equipped.addElement(new short[]{s[0], s[1], 1});
            }
            short kind = (s[0] == 4) ? (short) 2 : s[0];
            currentUnit[super.unitAttackBonus + itemTable[kind][s[1]][2]] += itemTable[kind][s[1]][1];
        }
        // Takes one unit from the chosen stock entry and removes the entry when its count reaches
        // zero; a count of 2 leaves 1, a count of 1 removes the entry.
        s[2] -= 1;
        if (s[2] == 0) {
            stock.removeElement(s);
        }
        // Same caps as in the unequip path, since adding or removing bonuses can lower the maximum
        // below the current value.
        if (currentUnit[super.unitHp] > levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][2] + currentUnit[super.unitHpBonus]) {
            currentUnit[super.unitHp] = (short) (levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][2] + currentUnit[super.unitHpBonus]);
        }
        if (currentUnit[super.unitEnergy] > levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][3] + currentUnit[super.unitEnergyBonus]) {
            currentUnit[super.unitEnergy] = (short) (levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][3] + currentUnit[super.unitEnergyBonus]);
        }
    }

    /**
     * Keeps entries whose unitSide value is 0 and whose unitStatus value is not 19. The kept arrays
     * are the same objects, not copies, so changes through the result reach the source.
     */
    private Vector filterAvailable(Vector v) {
        Vector available = new Vector();
        for (int i = 0; i < v.size(); i++) {
            short[] s = (short[]) v.elementAt(i);
            if (s[super.unitSide] != 0) {
                continue;
            }
            if (s[super.unitStatus] == 19) {
                continue;
            }
            available.addElement(s);
        }
        return available;
    }

    private void tick() {
        // inited makes the player selection run only on the first tick after it is cleared;
        // enterMode selects again by itself.
        if (!inited) {
            ((SplashCanvas) this).selectPlayer(modeLevels[stageIndex]);
            inited = true;
        }
        handlePartyMenuInput();
        if (typing) {
            updateTypewriter(descriptionLines, descriptionState);
        }
    }

    // Copies nested vectors and short arrays; the second argument is not read.
    private Vector deepCopy(Vector source, Vector dest) {
        // Recurses into nested vectors and copies short arrays element by element. Null elements
        // and elements of any other type are dropped, so the result can be shorter than the
        // source.
        Vector copied = new Vector();
        for (int i = 0; i < source.size(); i++) {
            Object obj = source.elementAt(i);
            if (obj instanceof Vector) {
                copied.addElement(deepCopy((Vector) obj, new Vector()));
            } else if (obj instanceof short[]) {
                short[] arrayCopy = new short[((short[]) obj).length];
                for (int j = 0; j < ((short[]) obj).length; j++) {
                    arrayCopy[j] = ((short[]) obj)[j];
                }
                copied.addElement(arrayCopy);
            }
        }
        return copied;
    }

    private void enterMode(int stage, boolean copyLists) {
        // Form, player selection and stage images are set on every call, even when the stage is
        // already active; stage must be within 0..7 for the per-stage tables.
        mode = 16;
        ((SplashCanvas) this).stopSelected();
        ((SplashCanvas) this).selectPlayer(modeLevels[stage]);
        stageIndex = stage;
        renderer.loadImages(StageBase.imageMasks[stageMaskIndices[stageIndex]]);
        textScroll = 0;
        // graphics and state are only set up when the stage is not already running
        if (active) {
            return;
        }
        // Builds the stage's header, tile, bar and cursor sprites anew; the two spawnSprite(26,
        // ...) calls keep no reference here.
        headerSprite = spawnSprite(61, 3, 1);
        freeCursor = createTile(0, 0, 0, 0, -9, -1, 0, 4, 22, 2, 0, 0);
        targetCursor = createTile(0, 0, 0, 0, -9, -1, 0, 5, 22, 2, 0, 0);
        listSprite = spawnSprite(46, 0, 1);
        battleEndSprite = spawnSprite(30, 0, 1);
        lossSprite = spawnSprite(50, 0, 1);
        winSprite = spawnSprite(51, 0, 1);
        closeSprite = spawnSprite(47, 0, 1);
        spawnSprite(26, 2, 2);
        speakerBox = spawnSprite(32, 1, 1);
        dialogBox = spawnSprite(32, 0, 1);
        spawnSprite(26, 0, 2);
        promptSprite = spawnSprite(32, 2, 1);
        speakerMarker = spawnSprite(31, 2, 1);

        // Resets counters and selection. lastLostKind and messageIndex start at -1, heroOrderIndex and
        // scanIndex at -1 meaning none, and firstFrame is set so the first frame is handled as
        // such.
        foesDefeated = 0;
        heroesLost = 0;
        lastLostKind = -1;
        heroOrderIndex = -1;
        scanIndex = -1;
        firstFrame = true;
        battleLost = false;
        endSoundStarted = false;
        messageIndex = -1;
        messageLineCount = 0;

        // Rebuilds the cell list, clears the selected cell, then resets units and slot indices
        // before the per-turn flags are cleared.
        buildMoveList();
        selectedCell = -1;
        buildSkillLists();
        buildSlotIndices();

        targetCells = new Vector();
        actionFrames = new Hashtable();
        actionPlaying = false;
        actionMenuOpen = false;
        unitActed = false;
        unitMoved = false;
        skillShown = false;
        enemyActed = false;
        itemShown = false;
        turnOver = false;
        battleWon = false;

        // When requested, replaces the battle lists with deep copies, so edits made in openedFromBattle
        // mode do not touch unitEquipment and commonObjects.
        if (copyLists) {
            battleEquipment = deepCopy(unitEquipment, battleEquipment);
            activeItems = deepCopy(commonObjects, activeItems);
        }

        // currentSeq starts as the identity order 0..11, the animations paintValue draws digits with.
        currentSeq = new short[12];
        for (int i = 0; i < currentSeq.length; i++) {
            currentSeq[i] = (short) i;
        }
        // Stage 3 only resets its phase and returns before the stage 4 and 7 set-up.
        if (stageIndex == 3) {
            dropCount = 0;
            return;
        }
        // Stage 4 records sprites 36 to 41 as rows {sprite index, unitTileX value, unitTileY value},
        // so grid[0][0] is 36 and grid[5][0] is 41; sprites must hold at least 42
        // entries.
        if (stageIndex == 4) {
            grid = new short[6][3];
            int p = 0;
            for (int i = 36; i <= 41; i++) {
                short[] unit = (short[]) sprites.elementAt(i);
                grid[p][0] = (short) i;
                grid[p][1] = unit[super.unitTileX];
                grid[p][2] = unit[super.unitTileY];
                p++;
            }
            return;
        }
        // Stage 7 starts with both event flags set, so its stage event is pending from the first
        // turn.
        if (stageIndex == 7) {
            firstRetreatPending = true;
            secondRetreatPending = true;
        }
    }
    /*
     * Runs a tile-map stage screen. loadStage swaps the renderer data, clears the map view, drops the
     * static level tables and reloads map, layers and frame list for stageIndex. updateStage runs one
     * tick: movement, turn advance, sprite animation sync and adjacency. handleInput drives a menu and
     * a save-slot chooser, and each restore follows a fixed order: clear the map, release data, load
     * renderer data, call loadStage, then apply saved records. Sprites are short arrays read through
     * command offsets from StageBase, and the update and draw code share them.
     */
/**
 * Base damage per clamped attacker level, read by computeDamage.
 * With attackValues and attackTable, these are three 13-entry ascending tables;
 * expThresholds holds 10 ascending values.
 */
public int baseDamages[] = {
    6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 
    37, 48, 60
};
/**
 * Indexed in calcDamage by the clamped level gap 0..4; multiplied by the attackTable weight
 * and divided by 10 to give the damage reduction.
 */
public int offsets[] = {
    0, 7, 15, 22, 30
};
/**
 * Indexed by the clamped level gap 0–4 in computeDamage.
 */
public int gapFactors[] = {
    0, 1, 2, 3, 4
};
/**
 * Indexed by a unit's unitKind; slot 1 is the animation onSpiritKilled passes to initSprite for a
 * dying unit, so unitKind must stay within the nineteen rows.
 * Indexed by a sprite's unitKind slot; column 1 is compared with the sprite's slot 4 to decide
 * when a sprite is hidden or the battleLost sequence may start.
 * One row per kind, indexed by column 0 of each TiledMapView.stageUnits row, so kinds must lie
 * in 0..18. Column 0 becomes the slot type, stored at unitSide, and decides in loadLevels
 * whether stats are copied from levelStats. Column 1 is 4 for every kind except kind 15, which
 * has 5.
 */
int kindTable[][] = {
    {
        0, 4
    }, {
        0, 4
    }, {
        0, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        0, 4
    }, {
        0, 4
    }, {
        0, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 5
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }
};
/**
 * Indexed by action kind; each row is a flat list of (column, row) offset pairs that
 * collectCells adds to the target cell.
 * Row chosen by the kind read from skillLists and passed to findLargestGroup, together with
 * skillStats[kind][0].
 */
short skillShapes[][];
/**
 * Indexed by skill id: column 0 is the reach passed to floodFill when targeting, column 1 is
 * the amount compared with and later subtracted from the unit's unitEnergy value.
 */
short skillStats[][];
/**
 * Set by updateScrollFlags from the unit's pixel position and read by scrollView to decide
 * whether the view follows the unit.
 */
boolean canMoveLeft;
boolean canMoveRight;
boolean canMoveUp;
boolean canMoveDown;
/**
 * Maps the decimal string of a kind, such as "11", to a template tile; resetCache replaces the
 * whole table.
 * Values are 60-short arrays that loadSaveData and the restore methods write into in place, so
 * every kind they look up must already have an array here.
 */
Hashtable heroRecords = new Hashtable();
int frame;
/**
 * Subtracted from a unit's pixelX in setCursorFromUnit, so the unit sits this far from the
 * view's left edge.
 * onLoadFinished sets both to 64, the middle of the 128x128 view.
 */
static int centerX;
/**
 * Vertical counterpart of centerX, subtracted from pixelY.
 */
static int centerY;
short cursorSprite[];
/**
 * Cursor sprite built by opcode 16 from frame cmd[2]. Opcode 28 toggles showUnits.
 */
short cursorPos[];
boolean done;
short frames[][];
short currentSeq[];
short attackSprites[][];
short pickMark[];
boolean freeCursorOn;
boolean pickingTarget;
/**
 * Mask built in state 0 from moveCells and the move range, then handed to buildSteps in state
 * 1.
 */
boolean collision[][];
/**
 * Start cell (unitTileX, unitTileY) of the acting unit, recorded in state 0.
 */
int startCell[] = new int[2];
int areaIndex;
/**
 * Written as slot 1 of both STAGEINFO layouts.
 */
int lastX;
int lastY;
/**
 * Pixel offset that loadLevels adds to every tile position; it is static, so all instances
 * share it.
 */
static int offsetX;
/**
 * Both offsets are static, so every instance shares them. They are added to cell times
 * tileSize to get a pixel position, and updateMotion treats a unit as aligned when its in-cell
 * offset equals them.
 */
static int offsetY;
/**
 * mapWidth and mapHeight bound isBlocked.
 */
int mapWidth;
/**
 * updateMotion switches to state 11 when the cell index reaches mapWidth or mapHeight.
 */
int mapHeight;
short hudTop[];
short hudMid[];
short attackMarker[];
/**
 * Up to six sprites indices filled by buildSlotIndices, with -1 marking an unused slot;
 * nextHeroInOrder cycles through them.
 */
short heroOrder[];
boolean slotChooserShown;
short currentHero[];
/**
 * Only values 1 and 3 draw anything in cases 106 and 107.
 */
int actionPhase;
short slotChooser[];
Vector titleItems;
int titleIndex;
/**
 * Stored only by saveFullStage, in STAGEINFO slot 3.
 */
int currentUnitIndex = -1;
/**
 * Index into the three-entry table in initBanner, so it must be 0, 1 or 2.
 */
int difficulty;
/**
 * loadStage sets these static tables to null before loadLevels runs, so a stage switch drops the
 * previous stage's data.
 * Copied into frameTable by buildSkillLists.
 * Filled by readStage and cleared by releaseData; being static, they are shared by every
 * instance.
 */
public static short initialLayers[][][];

private void loadStage(boolean flag)
{
    // The renderer data is loaded first because its images are handed to the map view once the map
    // has loaded.
    renderer.loadImages(StageBase.imageMasks[stageMaskIndices[stageIndex]]);
    System.gc();
    super.mapView.setOffset(super.viewStartX[stageIndex], super.viewStartY[stageIndex]);
    super.mapView.releaseCache();
    // The old tables are released before the new map loads, so both sets are not referenced at
    // once.
    initialLayers = null;
    skillShapes = null;
    skillStats = null;
    itemTable = null;
    levelStats = null;
    skillLists = null;
    // Stages 0 to 4 pass 2 as the last load argument and later stages pass 33; for example,
    // stageIndex 5 uses 33.
    if(stageIndex < 5)
        super.mapView.load("/res/176X208-v300.jMef", stageIndex, 2);
    else
        super.mapView.load("/res/176X208-v300.jMef", stageIndex, 33);
    super.mapView.setImages(renderer.images);
    // offsetX is half the tile width and offsetY is the tile height minus one; with 16x16 tiles
    // these are 8 and 15.
    offsetX = TiledMapView.tileSize[0] >> 1;
    offsetY = TiledMapView.tileSize[1] - 1;
    // Map size in whole tiles by integer division: 330 pixels with 16-pixel tiles gives 20, and
    // the spare pixels are dropped.
    mapWidth = super.mapView.mapSize[0] / TiledMapView.tileSize[0];
    mapHeight = super.mapView.mapSize[1] / TiledMapView.tileSize[1];
    canMoveDown = true;
    canMoveUp = true;
    canMoveLeft = true;
    canMoveRight = true;
    loadLevels();
    buildSkillLists();
    // Both restore paths in handleInput pass false, so assignEquipGroups and initCommonObjects are
    // skipped when loading a save.
    if(flag)
    {
        assignEquipGroups();
        initCommonObjects();
    }
}

private void drawHud(Graphics g)
{
    renderer.drawSprite(g, hudTop);
    renderer.drawSprite(g, hudMid);
    renderer.drawSprite(g, attackMarker);
}

private void handleSkipKey()
{
    // Consuming key code 18 opens the menu through setupMenu; handleKeys only delegates here.
    if(SplashCanvas.consumeKey(18))
        setupMenu();
}

private void handleKeys()
{
    handleSkipKey();
}

private void resetFrame()
{
    inited = false;
    frame = 0;
}

private void updateStage()
{
    // An exception in any step is printed and swallowed, which ends only this tick's remaining
    // steps.
    try
    {
        selectPlayer(modeLevels[stageIndex]);
        updateInput();
        // currentHero moves only when currentUnit's unitSide entry is 0, and only this motion
        // checks the collision grid; the other two pass null.
        if(currentUnit != null && currentUnit[super.unitSide] == 0 && currentHero != null)
            updateMotion(currentHero, 12, collision, startCell[0], startCell[1]);
        if(freeCursorOn)
            updateMotion(freeCursor, 12, null, startCell[0], startCell[1]);
        if(pickingTarget && actionPhase == 1)
            updateMotion(targetCursor, 12, null, startCell[0], startCell[1]);
        // The order is motion, then the turn advance, then the sprite sync, then adjacency for the
        // same units that moved.
        advanceTurn();
        updateSpriteStates();
        if(freeCursorOn)
            updateAdjacency(freeCursor);
        if(pickingTarget)
            updateAdjacency(targetCursor);
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}

private void updateMode()
{
    selectPlayer(4);
    // selectPlayer(4) runs on every call, while menu input is handled only in mode 1.
    if(mode == 1)
        handleInput();
}

private void updateCursor()
{
    moveCursor();
}

private void handleInput()
{
    // While the slot chooser shows, keys 12 and 13 keep saveSlot within 0 to 3; for example, key
    // 13 at slot 3 leaves it at 3.
    if(slotChooserShown && SplashCanvas.consumeKey(12) && saveSlot > 0)
        saveSlot--;
    if(slotChooserShown && SplashCanvas.consumeKey(13) && saveSlot < 3)
        saveSlot++;
    if(SplashCanvas.consumeKey(12))
        moveCursorUp();
    if(SplashCanvas.consumeKey(13))
        moveCursorDown();
    if(slotChooserShown && SplashCanvas.consumeKey(18))
        slotChooserShown = false;
    short stageInfo[];
    // A load runs only when a STAGEINFO record exists for the slot; its entries give the stage
    // index, lastX, phase and then a fourth value.
    if(slotChooserShown && (SplashCanvas.consumeKey(16) || SplashCanvas.consumeKey(17)) && (stageInfo = loadLevelRecords((new StringBuffer()).append("STAGEINFO").append(saveSlot).toString())) != null)
    {
        setSuspended(true);
        // Slots 0 to 2 restore through loadSaveData and restoreSpiritState. Slot 3 restores
        // through temporary data, hero records, a start position and an attack order.
        if(saveSlot >= 0 && saveSlot <= 2)
        {
            super.mapView.releaseCache();
            releaseData();
            renderer.loadImages(StageBase.imageMasks[StageBase.partyMenuMaskIndex]);
            stageIndex = stageInfo[0];
            lastX = stageInfo[1];
            phase = stageInfo[2];
            areaIndex = stageInfo[3];
            loadStage(false);
            resetCache();
            loadSaveData(saveSlot);
            restoreSpiritState();
            buildSkillLists();
            loadDialogSprites();
            active = false;
            openPartyMenu(true);
            showUnits = true;
            onMap = true;
        } else
        if(saveSlot == 3)
        {
            stageIndex = stageInfo[0];
            lastX = stageInfo[1];
            phase = stageInfo[2];
            super.mapView.releaseCache();
            releaseData();
            renderer.loadImages(StageBase.imageMasks[stageMaskIndices[stageIndex]]);
            loadStage(false);
            loadTempSaveData(saveSlot);
            // copy each saved 60-entry hero record into its cached entry
            short heroData[];
            // The record count is the length divided by 60, so spare shorts are ignored; 125
            // shorts give two records, each keyed in the cache by its unitKind entry as a string.
            for(int count = (heroData = loadLevelRecords((new StringBuffer()).append("HERO").append(saveSlot).toString())).length / 60, i = 0; i < count; i++)
            {
                short heroRow[] = (short[])heroRecords.get((new StringBuffer()).append("").append(heroData[60 * i + super.unitKind]).toString());
                for(int j = 0; j < 60; j++)
                    heroRow[j] = heroData[60 * i + j];

            }

            short startXy[] = loadLevelRecords("GMMSTARTXY");
            // The saved start position is in pixels and is divided by the tile size to get tile
            // coordinates.
            super.mapView.setOffset(startXy[0] / TiledMapView.tileSize[0], startXy[1] / TiledMapView.tileSize[1]);
            super.mapView.setImages(renderer.images);
            openPartyMenu(false);
            enterMode(stageIndex, false);
            heroOrder = loadLevelRecords("HEROATTORDER");
            currentUnitIndex = stageInfo[3];
            roundNumber = stageInfo[4];
            scanIndex = currentUnitIndex;
            heroOrderIndex = currentUnitIndex;
            firstFrame = true;
            active = false;
            // After the restore, every sprite whose unitSide entry is 0 gets 6 in its unitTurnState
            // entry.
            for(int i = 0; i < sprites.size(); i++)
            {
                short spriteEntry[];
                if((spriteEntry = (short[])sprites.elementAt(i))[super.unitSide] == 0)
                    spriteEntry[super.unitTurnState] = 6;
            }

            showUnits = true;
            onMap = true;
        }
        // Both load paths finish the same way and then return, so the same call never also runs a
        // menu choice.
        stopSelected();
        selectPlayer(modeLevels[stageIndex]);
        setSuspended(false);
        return;
    }
    if(!slotChooserShown && (SplashCanvas.consumeKey(16) || SplashCanvas.consumeKey(17)))
    {
        // When active is false the menu lacks its first entry, so the index is shifted to keep the
        // case numbers fixed; titleIndex 0 then runs case 1.
        int menuIndex = titleIndex;
        if(!active)
            menuIndex++;
        switch(menuIndex)
        {
        default:
            break;

        case 0:
            enterMode(stageIndex, true);
            active = false;
            break;

        case 1:
            active = false;
            stageIndex = 0;
            lastX = 0;
            phase = 0;
            onMap = false;
            showBackground = false;
            showUnits = false;
            done = false;
            super.mapView.releaseCache();
            System.gc();
            loadDialogSprites();
            enterScene();
            break;

        case 2:
            // Opens the slot chooser by creating its sprite, setting slotChooserShown and reading the
            // save positions into saveInfo.
            slotChooser = spawnSprite(53, 4, 1);
            slotChooserShown = true;
            saveInfo = loadSavePos();
            break;

        case 3:
            // Swaps the label and the enabled state, then writes the new flag into recordName and
            // saves it through GameStore.
            if(getSoundEnabled())
                setNewGameLabel();
            else
                setContinueLabel();
            recordName = GameStore.withFlag(recordName, 0, getSoundEnabled());
            GameStore.saveProps(recordName);
            break;

        case 4:
            difficulty = 0;
            initBanner();
            break;

        case 5:
            difficulty = 1;
            initBanner();
            break;

        case 6:
            difficulty = 2;
            initBanner();
            break;

        case 7:
            stopSelected();
            SplashCanvas.requestReinit();
            break;
        }
    }
}

private void setContinueLabel()
{
    // The label sits at index 3, or at 2 when active is false, matching the shift in handleInput;
    // it is replaced in place by removing and inserting at the same index.
    int index = 3;
    if(!active)
        index--;
    titleItems.removeElementAt(index);
    // Joins name entries 3 and 7 and enables the setting; setNewGameLabel uses entry 8 and
    // disables it.
    titleItems.insertElementAt((new StringBuffer()).append(renderer.names[0][3]).append(" ").append(renderer.names[0][7]).toString(), index);
    setSoundEnabled(true);
}

private void setNewGameLabel()
{
    int index = 3;
    if(!active)
        index--;
    titleItems.removeElementAt(index);
    titleItems.insertElementAt((new StringBuffer()).append(renderer.names[0][3]).append(" ").append(renderer.names[0][8]).toString(), index);
    setSoundEnabled(false);
}

private void moveCursor()
{
    // lastY wraps within 0 to stageIndex: with stageIndex 2, key 12 moves 2 to 0 and key 13 moves
    // 0 to 2.
    if(SplashCanvas.consumeKey(12))
    {
        if(lastY == stageIndex)
            lastY = 0;
        else
            lastY++;
    }
    if(SplashCanvas.consumeKey(13))
    {
        if(lastY == 0)
            lastY = stageIndex;
        else
            lastY--;
    }
    if(SplashCanvas.consumeKey(16) || SplashCanvas.consumeKey(17))
        enterMode(stageIndex, true);
}

private void updateSpriteStates()
{
    for(int i = 0; i < sprites.size(); i++)
    {
        short spriteState[];
        // unitAnimShown holds the last applied unitAnim value, so each change in unitAnim reinitialises
        // the sprite once and then unitAnimShown catches up.
        if((spriteState = (short[])sprites.elementAt(i))[super.unitAnimShown] != spriteState[super.unitAnim])
        {
            renderer.initSprite(spriteState, spriteState[super.unitAnim], 2, 0, -1, 0);
            spriteState[super.unitAnimShown] = spriteState[super.unitAnim];
        }
    }

}
    /*
     * Handles one frame of player input for a grid-based turn battle. updateInput checks in a fixed
     * order: the pause menu (pauseMenu), the exit confirmation, then the active unit's state. For
     * that unit it drives a small state machine built from boolean flags: idle movement, a free cursor
     * (freeCursorOn), a four-entry action menu (actionMenuOpen with actionPhase 0..3), a scrolling list
     * (listOpen), and target picking (pickingTarget). Confirmed actions fill actionFrames and targetCells
     * and set actionPlaying, which blocks input while they play. collectCells turns a target cell
     * and a per-kind offset pattern into the sprites it hits.
     */
    /**
     * Per-level scale in computeDamage: gapFactors[gap] times this value, divided by 10, is
     * subtracted from the base damage.
     * Indexed in calcDamage by the clamped target level 0..12, as the weight applied to the
     * level-gap offset.
     */
    public int[] attackTable = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    short[][][] shapeData = null;
    boolean toggled = false;
    short[] spareUnit;
    short[] markerUnit;
    /**
     * Non-null while the pause menu is open; pauseIndex is then the highlighted entry, 0..4 with
     * wrap-around.
     */
    short[] pauseMenu;
    boolean adjacentFound = false;
    boolean hasTargets = false;
    boolean canUseSkills = false;
    boolean entryAvailable = false;
    boolean listOpen = false;
    boolean confirmExit = false;
    int messageIndex = -1;
    Vector neighborCells;
    /**
     * Cells reachable by the selected skill, from floodFill; phase-1 target moves are allowed only
     * onto cells in this list.
     */
    Vector reachCells;
    /**
     * Units next to the active unit that can be targeted in phase 0, rebuilt each time the action
     * menu opens.
     */
    Vector candidates;
    int candidateIndex;
    /**
     * Selected row in the open list, absolute over the whole list; listRow is the same row
     * relative to the visible window.
     * In phase 3 it picks a row of listSources; in phase 1 it picks a slot of the hero's skill list.
     */
    int listIndex = 0;
    int listRow = 0;
    short[] animFrames;
    short[] animLeft;
    short[] animRight;
    /**
     * Playback position in actionFrames; updateBattle advances it once per call and holds it at the
     * table's last pulse until every sprite finishes.
     */
    int pulse = 0;
    boolean animate = true;
    int pauseIndex;
    boolean cancelled = false;
    boolean showReachCells = false;
    int selectedSkill;
    /**
     * 0 when the acting unit has unitSide 0, otherwise 1; set at the start of every executeAction
     * step.
     */
    int battleResult = -1;
    int actionStep;
    int scrollIndex;
    /**
     * State array returned by createListState. The list builders carry slot 11 across rebuilds and
     * clamp it against slot 2.
     */
    int[] listState;

    /**
     * Runs the input for one frame. Earlier checks return before later ones, so a frame can handle
     * at most one pause-menu action. Outside the menu, key 17 is checked first, then at most one
     * of the direction keys 14, 15, 13 and 12, then confirm key 16, then back key 18. Movement
     * only requests a step: it sets the direction code in unitStepState and the destination in
     * unitDestX or unitDestY, and something outside this method carries the step out.
     */
    private void updateInput() throws Exception {
        if (this.battleLost || this.battleWon) {
            return;
        }
        // While the exit confirmation is up, every key except 18 is ignored, and animations stay
        // paused until 18 closes it.
        if (this.confirmExit) {
            if (SplashCanvas.consumeKey(18)) {
                this.confirmExit = false;
                SpriteRenderer.animationsPaused = false;
            }
            return;
        }
        if (this.pauseMenu != null) {
            // Key 12 moves the highlight back and key 13 moves it forward, wrapping between
            // entries 0 and 4. Keys 16 and 17 both select the highlighted entry, and 18 closes the
            // menu.
            if (SplashCanvas.consumeKey(12)) {
                if (--this.pauseIndex < 0) {
                    this.pauseIndex = 4;
                    return;
                }
            } else if (SplashCanvas.consumeKey(13)) {
                if (++this.pauseIndex > 4) {
                    this.pauseIndex = 0;
                    return;
                }
            } else if (!SplashCanvas.consumeKey(16) && !SplashCanvas.consumeKey(17)) {
                if (SplashCanvas.consumeKey(18)) {
                    this.pauseMenu = null;
                }
            } else {
                // Entry 0 only closes the menu. Entry 2 opens the exit confirmation and keeps the
                // menu, which is shown again once 18 dismisses the confirmation.
                if (this.pauseIndex == 0) {
                    this.pauseMenu = null;
                    return;
                }
                if (this.pauseIndex == 4) {
                    this.active = true;
                    eraseSaveState();
                    setupMenu();
                    this.pauseMenu = null;
                    return;
                }
                if (this.pauseIndex == 2) {
                    this.confirmExit = true;
                    SpriteRenderer.animationsPaused = true;
                    return;
                }
                // Entry 1 restarts through openPartyMenu(false) and resets the list state to its
                // first screen, remembering selectedCell as savedCell.
                if (this.pauseIndex == 1) {
                    this.savedCell = this.selectedCell;
                    openPartyMenu(false);
                    this.menuState = 1;
                    this.menuIndex = 0;
                    this.openedFromBattle = true;
                    this.unitIndex = 0;
                    return;
                }
                // Entry 3 saves into slot 3. The stage index and roundNumber go into the SAVEPOSINFO
                // record at positions 3 and 4, then the stage, heroes, hero order and the
                // mapView's position follow. setSuspended and saveState bracket all the writes
                // and are cleared again once they finish.
                if (this.pauseIndex == 3) {
                    this.overlay = spawnSprite(59, 1, 1);
                    this.saveState = 1;
                    setSuspended(true);
                    this.saveInfo = loadSavePos();
                    this.saveSlot = 3;
                    this.saveInfo[this.saveSlot] = (short) this.stageIndex;
                    this.saveInfo[4] = (short) this.roundNumber;
                    saveFullStage(this.saveSlot);
                    saveHeroes(this.saveSlot);
                    writeRecord("SAVEPOSINFO", this.saveInfo);
                    writeRecord("HEROATTORDER", this.heroOrder);
                    short[] xy = new short[2];
                    xy[0] = (short) super.mapView.pixelOffset[0];
                    xy[1] = (short) super.mapView.pixelOffset[1];
                    writeRecord("GMMSTARTXY", xy);
                    setSuspended(false);
                    this.saveState = 0;
                    return;
                }
            }
            return;
        }
        // Input continues only when there is no active unit or its unitTurnState is 7. Labels 4 (turn
        // done) and 6 (set when a cursor is cancelled below) both stop input here until the label
        // changes.
        if (this.currentHero != null && this.currentHero[super.unitTurnState] == 4) {
            return;
        }
        if (this.currentHero != null && this.currentHero[super.unitTurnState] != 7) {
            return;
        }
        if (this.battleResult == 1) {
            return;
        }
        // A non-negative messageIndex blocks all unit input for this frame.
        if (this.messageIndex >= 0) {
            return;
        }
        // Key 17 opens the pause menu. A free cursor in progress is cancelled the same way back
        // key 18 cancels it. There is no return here, so the direction and confirm keys are still
        // processed in this frame.
        if (SplashCanvas.consumeKey(17)) {
            this.pauseMenu = spawnSprite(61, 0, 1);
            this.pauseIndex = 0;
            if (this.freeCursorOn) {
                this.freeCursorOn = false;
                this.actionMenuOpen = false;
                this.cancelled = true;
                this.pickingTarget = false;
                this.adjacentFound = false;
                setCursorFromUnit(this.currentHero);
                this.actionStep = 1;
                this.currentHero[super.unitTurnState] = 6;
            }
        }
        // Key 14 steps columns backward (column - 1) and key 15 steps them forward. The stepping
        // applies to whichever object the current mode controls.
        if (SplashCanvas.getKeyState(14) != 0) {
            if (this.actionPlaying) {
                return;
            }
            if (this.listOpen) {
                return;
            }
            // With the action menu open, the key cycles actionPhase through 0..3 with wrap-around,
            // but only after the previous transition animation has finished. For example, phase 3
            // plus key 14 gives 4, which wraps to 0. entryAvailable is cleared when the new phase is
            // 0 without targets or 1 without skills, and later confirms check it.
            if (this.actionMenuOpen) {
                if (this.animFrames == null || SpriteRenderer.isFinished(this.animFrames)) {
                    int previousPhase = this.actionPhase;
                    this.actionPhase++;
                    if (this.actionPhase == 4) {
                        this.actionPhase = 0;
                    }
                    if (this.actionPhase == 0 && !this.hasTargets) {
                        this.entryAvailable = false;
                    } else if (this.actionPhase == 1 && !this.canUseSkills) {
                        this.entryAvailable = false;
                    } else {
                        this.entryAvailable = true;
                    }
                    this.animLeft = spawnSprite(28, this.actionPhase + 4, 1);
                    this.animRight = spawnSprite(27, this.actionPhase + 4, 1);
                    // The transition animation is chosen from the phase being left: frame
                    // previousPhase for this key, previousPhase + 8 for key 15.
                    this.animFrames = spawnSprite(28, previousPhase, 1);
                }
                return;
            }
            if (this.freeCursorOn) {
                // A step is only started when unitStepState is 11, so a new step must wait until the
                // previous one has returned the unit or cursor to 11. Code 9 with a destination
                // one column back is requested here.
                if (this.freeCursor[super.unitStepState] == 11) {
                    this.freeCursor[super.unitStepState] = 9;
                    this.freeCursor[super.unitDestX] = (short) (this.freeCursor[super.unitTileX] - 1);
                }
                return;
            }
            // In phase-0 target picking, the column keys cycle through the adjacent candidates
            // instead of moving freely, and wrap from the first to the last. Only the pixel
            // position (pixelX/pixelY) is copied into the cursor.
            if (this.pickingTarget && this.actionPhase == 0) {
                this.candidateIndex--;
                if (this.candidateIndex < 0) {
                    this.candidateIndex = this.candidates.size() - 1;
                }
                short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                this.targetCursor[super.pixelX] = candidate[super.pixelX];
                this.targetCursor[super.pixelY] = candidate[super.pixelY];
                return;
            }
            if (this.pickingTarget && this.actionPhase == 1) {
                // In phase-1 target picking, the destination cell (column - 1, same row) must be
                // in reachCells, or the press is ignored. This keeps the cursor within the skill's
                // reach.
                int[] target = new int[2];
                target[0] = (short) (this.targetCursor[super.unitTileX] - 1);
                target[1] = this.targetCursor[super.unitTileY];
                if (indexOfNode(this.reachCells, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.unitStepState] == 11) {
                    this.targetCursor[super.unitStepState] = 9;
                    this.targetCursor[super.unitDestX] = (short) (this.targetCursor[super.unitTileX] - 1);
                }
                return;
            }
            // With no other mode active, the key asks the active unit itself to step one column
            // back.
            if (this.currentHero[super.unitStepState] == 11) {
                this.currentHero[super.unitStepState] = 9;
                this.currentHero[super.unitDestX] = (short) (this.currentHero[super.unitTileX] - 1);
            }
        } else if (SplashCanvas.getKeyState(15) != 0) {
            if (this.actionPlaying) {
                return;
            }
            if (this.listOpen) {
                return;
            }
            if (this.actionMenuOpen) {
                if (this.animFrames == null || SpriteRenderer.isFinished(this.animFrames)) {
                    int previousPhase = this.actionPhase;
                    this.actionPhase--;
                    if (this.actionPhase == -1) {
                        this.actionPhase = 3;
                    }
                    if (this.actionPhase == 0 && !this.hasTargets) {
                        this.entryAvailable = false;
                    } else if (this.actionPhase == 1 && !this.canUseSkills) {
                        this.entryAvailable = false;
                    } else {
                        this.entryAvailable = true;
                    }
                    this.animLeft = spawnSprite(28, this.actionPhase + 4, 1);
                    this.animRight = spawnSprite(27, this.actionPhase + 4, 1);
                    this.animFrames = spawnSprite(28, previousPhase + 8, 1);
                }
                return;
            }
            if (this.freeCursorOn) {
                if (this.freeCursor[super.unitStepState] == 11) {
                    this.freeCursor[super.unitStepState] = 10;
                    this.freeCursor[super.unitDestX] = (short) (this.freeCursor[super.unitTileX] + 1);
                }
                return;
            }
            // Mirror of the key-14 candidate cycling. The index moves forward and wraps from the
            // last candidate back to 0.
            if (this.pickingTarget && this.actionPhase == 0) {
                this.candidateIndex++;
                if (this.candidateIndex > this.candidates.size() - 1) {
                    this.candidateIndex = 0;
                }
                short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                this.targetCursor[super.pixelX] = candidate[super.pixelX];
                this.targetCursor[super.pixelY] = candidate[super.pixelY];
                return;
            }
            if (this.pickingTarget && this.actionPhase == 1) {
                int[] target = new int[2];
                target[0] = (short) (this.targetCursor[super.unitTileX] + 1);
                target[1] = this.targetCursor[super.unitTileY];
                if (indexOfNode(this.reachCells, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.unitStepState] == 11) {
                    this.targetCursor[super.unitStepState] = 10;
                    this.targetCursor[super.unitDestX] = (short) (this.targetCursor[super.unitTileX] + 1);
                }
                return;
            }
            if (this.currentHero[super.unitStepState] == 11) {
                this.currentHero[super.unitStepState] = 10;
                this.currentHero[super.unitDestX] = (short) (this.currentHero[super.unitTileX] + 1);
            }
        } else if (SplashCanvas.getKeyState(13) != 0) {
            if (this.actionMenuOpen) {
                return;
            }
            if (this.actionPlaying) {
                return;
            }
            if (this.pickingTarget && this.actionPhase == 0) {
                return;
            }
            // In the open list, key 13 moves the selection down. The limit is the last listLabels
            // entry in phase 3 and unitSkillCount - 1 in phase 1. When the visible row would go past the
            // window height listState[10], it is pulled back and the text scrolls instead. With a
            // window of 4 rows, listRow 3 becomes 4, returns to 3, and scrollTextDown runs.
            if (this.listOpen) {
                if (this.actionPhase == 3) {
                    if (this.listIndex < this.listLabels.length - 1) {
                        this.listIndex++;
                        this.listRow++;
                        if (this.listRow > this.listState[10] - 1) {
                            this.listRow--;
                            scrollTextDown(this.listState);
                            return;
                        }
                    }
                } else if (this.actionPhase == 1 && this.listIndex < this.currentHero[super.unitSkillCount] - 1) {
                    this.listIndex++;
                    this.listRow++;
                    if (this.listRow > this.listState[10] - 1) {
                        this.listRow--;
                        scrollTextDown(this.listState);
                    }
                }
                return;
            }
            if (this.freeCursorOn) {
                if (this.freeCursor[super.unitStepState] == 11) {
                    this.freeCursor[super.unitStepState] = 8;
                    this.freeCursor[super.unitDestY] = (short) (this.freeCursor[super.unitTileY] + 1);
                }
                return;
            }
            if (this.pickingTarget && this.actionPhase == 1) {
                int[] target = new int[2];
                target[0] = this.targetCursor[super.unitTileX];
                target[1] = (short) (this.targetCursor[super.unitTileY] + 1);
                if (indexOfNode(this.reachCells, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.unitStepState] == 11) {
                    this.targetCursor[super.unitStepState] = 8;
                    this.targetCursor[super.unitDestY] = (short) (this.targetCursor[super.unitTileY] + 1);
                }
                return;
            }
            if (this.currentHero[super.unitStepState] == 11) {
                this.currentHero[super.unitStepState] = 8;
                this.currentHero[super.unitDestY] = (short) (this.currentHero[super.unitTileY] + 1);
            }
        } else if (SplashCanvas.getKeyState(12) != 0) {
            if (this.actionMenuOpen) {
                return;
            }
            if (this.pickingTarget && this.actionPhase == 0) {
                return;
            }
            if (this.actionPlaying) {
                return;
            }
            // Moves the list selection up, stopping at 0. When the visible row would go above the
            // window, it stays at 0 and the text scrolls up.
            if (this.listOpen) {
                if (this.listIndex > 0) {
                    this.listIndex--;
                    this.listRow--;
                    if (this.listRow < 0) {
                        this.listRow++;
                        scrollTextUp(this.listState);
                    }
                }
                return;
            }
            if (this.freeCursorOn) {
                if (this.freeCursor[super.unitStepState] == 11) {
                    this.freeCursor[super.unitStepState] = 7;
                    this.freeCursor[super.unitDestY] = (short) (this.freeCursor[super.unitTileY] - 1);
                }
                return;
            }
            if (this.pickingTarget && this.actionPhase == 1) {
                int[] target = new int[2];
                target[0] = this.targetCursor[super.unitTileX];
                target[1] = (short) (this.targetCursor[super.unitTileY] - 1);
                if (indexOfNode(this.reachCells, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.unitStepState] == 11) {
                    this.targetCursor[super.unitStepState] = 7;
                    this.targetCursor[super.unitDestY] = (short) (this.targetCursor[super.unitTileY] - 1);
                }
                return;
            }
            // Only this direction also resets unitAnim to 0. When element 4 differs from that
            // value, the unit's sprite is reinitialised through initSprite.
            if (this.currentHero[super.unitStepState] == 11) {
                this.currentHero[super.unitStepState] = 7;
                this.currentHero[super.unitDestY] = (short) (this.currentHero[super.unitTileY] - 1);
                this.currentHero[super.unitAnim] = 0;
                if (this.currentHero[4] != this.currentHero[super.unitAnim]) {
                    this.renderer.initSprite(this.currentHero, this.currentHero[super.unitAnim], 2, 0, -1, 0);
                }
            }
        }
        // Key 16 confirms. It is ignored while an action plays or the free cursor is out. The
        // branches that follow handle item use, skill choice, target confirmation and menu
        // opening, in that order.
        if (SplashCanvas.consumeKey(16)) {
            if (this.actionPlaying) {
                return;
            }
            if (this.freeCursorOn) {
                return;
            }
            // Uses the selected item. listSources[listIndex][0] gives its slot in activeItems, and
            // the item array holds {type, index, count}. Its effect code picks a stat. Code 5
            // raises unitHp and code 6 raises unitEnergy, each capped at its levelStats base plus a
            // bonus field. Code 7 raises both, and any other code adds to currentHero[unitAttackBonus + code]
            // uncapped. For example, a cap of 50, a current value of 45 and an amount of 20 give
            // 50.
            if (this.listOpen && this.actionPhase == 3) {
                Vector items = this.activeItems;
                if (this.listSources.length == 0) {
                    return;
                }
                int itemSlot = this.listSources[this.listIndex][0];
                short[] item;
                if ((item = (short[]) items.elementAt(itemSlot)) != null) {
                    item[2]--;
                    if (itemTable[item[0]][item[1]][2] == 5) {
                        this.currentHero[super.unitHp] += itemTable[item[0]][item[1]][1];
                        if (this.currentHero[super.unitHp] > levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][2] + this.currentHero[super.unitHpBonus]) {
                            this.currentHero[super.unitHp] = (short) (levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][2] + this.currentHero[super.unitHpBonus]);
                        }
                    } else if (itemTable[item[0]][item[1]][2] == 6) {
                        this.currentHero[super.unitEnergy] += itemTable[item[0]][item[1]][1];
                        if (this.currentHero[super.unitEnergy] > levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][3] + this.currentHero[super.unitEnergyBonus]) {
                            this.currentHero[super.unitEnergy] = (short) (levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][3] + this.currentHero[super.unitEnergyBonus]);
                        }
                    } else if (itemTable[item[0]][item[1]][2] == 7) {
                        this.currentHero[super.unitHp] += itemTable[item[0]][item[1]][1];
                        if (this.currentHero[super.unitHp] > levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][2] + this.currentHero[super.unitHpBonus]) {
                            this.currentHero[super.unitHp] = (short) (levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][2] + this.currentHero[super.unitHpBonus]);
                        }
                        this.currentHero[super.unitEnergy] += itemTable[item[0]][item[1]][1];
                        if (this.currentHero[super.unitEnergy] > levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][3] + this.currentHero[super.unitEnergyBonus]) {
                            this.currentHero[super.unitEnergy] = (short) (levelStats[this.currentHero[super.unitLevel]][this.currentHero[super.unitKind]][3] + this.currentHero[super.unitEnergyBonus]);
                        }
                    } else {
                        this.currentHero[super.unitAttackBonus + itemTable[item[0]][item[1]][2]] += itemTable[item[0]][item[1]][1];
                    }
                    // When the last copy is used, the slot is dropped from activeItems and
                    // listSources loses the selected row; the rows after it point one slot lower.
                    // If the selection was on the last row, it moves up one so it still points
                    // inside the shorter table.
                    if (item[2] == 0) {
                        items.removeElementAt(itemSlot);
                        // Rebuild listSources without the used-up entry
                        int[][] oldTable = this.listSources;
                        this.listSources = new int[oldTable.length - 1][2];
                        int next = 0;
                        for (int i = 0; i < oldTable.length; i++) {
                            if (i != this.listIndex) {
                                this.listSources[next][0] = oldTable[i][0] > itemSlot ? oldTable[i][0] - 1 : oldTable[i][0];
                                next++;
                            }
                        }
                        if (this.listIndex == oldTable.length - 1) {
                            this.listIndex--;
                        }
                        this.layoutBuilt = false;
                    }
                    System.out.println(this.commonObjects.size());
                    // The list closes after one use, and the action menu flag stays cleared.
                    addItemUseMessage(item[0], item[1]);
                    this.listOpen = false;
                }
                System.out.println();
                return;
            }
            // Skill chosen from the list. If the unit's unitEnergy is below the skill's cost in
            // skillStats column 1, a status entry is added and the action menu reopens. Otherwise
            // target picking starts, and the cost is only deducted when the target is confirmed.
            if (this.listOpen && this.actionPhase == 1) {
                this.listOpen = false;
                short[] skills = (short[]) this.skillLists.elementAt(this.currentHero[super.unitSkillList]);
                if (this.currentHero[super.unitEnergy] < this.skillStats[skills[this.listIndex]][1]) {
                    addStatusMessage(0);
                    this.actionMenuOpen = true;
                    return;
                }
                this.showReachCells = true;
                this.actionMenuOpen = false;
                this.pickingTarget = true;
                this.targetCursor[super.unitTileX] = this.currentHero[super.unitTileX];
                this.targetCursor[super.unitTileY] = this.currentHero[super.unitTileY];
                // Places the cursor on the unit's own cell, horizontally centred and on the cell's
                // bottom pixel row. With 16x16 tiles and cell (3, 2), the pixel position is
                // (3*16+8, 2*16+15) = (56, 47).
                this.targetCursor[super.unitOffsetX] = (short) (TiledMapView.tileSize[0] >> 1);
                this.targetCursor[super.unitOffsetY] = (short) (TiledMapView.tileSize[1] - 1);
                this.targetCursor[super.pixelX] = (short) (this.targetCursor[super.unitTileX] * TiledMapView.tileSize[0] + this.targetCursor[super.unitOffsetX]);
                this.targetCursor[super.pixelY] = (short) (this.targetCursor[super.unitTileY] * TiledMapView.tileSize[1] + this.targetCursor[super.unitOffsetY]);
                // The cells the cursor may visit come from floodFill using the skill's reach in
                // skillStats column 0. selectedSkill keeps the skill id for code elsewhere.
                this.reachCells = floodFill(this.currentHero, this.currentHero[super.unitTileX], this.currentHero[super.unitTileY], this.skillStats[skills[this.listIndex]][0], true, true);
                this.selectedSkill = skills[this.listIndex];
                return;
            }
            if (!this.actionMenuOpen) {
                if (this.pickingTarget) {
                    if (this.actionPhase == 0) {
                        // Confirms a phase-0 target. A candidate whose unitKind is 16 is not
                        // attacked: a random item type and index are rolled, with the index bound
                        // read from dropIndexLimits[type][candidate's unitLevel - 1]. The roll is
                        // merged into activeItems, where an existing pair gains one count, and the
                        // candidate's sprite is reinitialised. Any other candidate gets attack
                        // frames, and its single cell is collected as the target list.
                        short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                        int diagonal = this.usesDiagonalMoves(this.currentHero) ? 1 : 0;
                        if (candidate[super.unitKind] == 16) {
                            int itemType = GameStore.randomInt(itemTable.length);
                            int itemIndex = GameStore.randomInt(this.dropIndexLimits[itemType][candidate[super.unitLevel] - 1]);
                            addItemGainMessage(itemType, itemIndex);
                            short existing;
                            if ((existing = indexOfPair(this.activeItems, itemType, itemIndex)) != -1) {
                                short[] owned = (short[]) this.activeItems.elementAt(existing);
                                owned[2]++;
                            } else {
                                this.activeItems.addElement(new short[]{(short) itemType, (short) itemIndex, 1});
                            }
                            this.renderer.initSprite(candidate, 1, 1, 0, -1, 0);
                        } else {
                            this.actionFrames = createAttackFrames(this.currentHero, candidate, diagonal);
                            this.targetCells = collectCells(this.currentHero, -1, candidate[super.unitTileX], candidate[super.unitTileY]);
                        }
                        // From here on actionPlaying blocks keys 14, 15, 13, 12, 16 and 18 until
                        // it is cleared outside this method. The other mode flags are cleared so
                        // no old mode survives the action.
                        this.actionPlaying = true;
                        this.actionMenuOpen = false;
                        this.freeCursorOn = false;
                        this.adjacentFound = false;
                        this.cancelled = false;
                        this.pickingTarget = false;
                        this.showNeighborCells = false;
                        return;
                    }
                    if (this.actionPhase == 1) {
                        // Confirms a phase-1 target. The skill cost is paid now, frames run from
                        // the unit's cell to the cursor cell, and the skill's offset pattern
                        // around the cursor cell gives the hit units. The list position and
                        // animation counters reset for the next use.
                        short[] skills = (short[]) this.skillLists.elementAt(this.currentHero[super.unitSkillList]);
                        this.currentHero[super.unitEnergy] -= this.skillStats[skills[this.listIndex]][1];
                        this.actionFrames = buildSpiritFrames(skills[this.listIndex], new short[]{
                                this.currentHero[super.unitTileX], this.currentHero[super.unitTileY]
                        }, new short[]{
                                this.targetCursor[super.unitTileX], this.targetCursor[super.unitTileY]
                        });
                        this.targetCells = collectCells(this.currentHero, skills[this.listIndex], this.targetCursor[super.unitTileX], this.targetCursor[super.unitTileY]);
                        this.actionMenuOpen = false;
                        this.showReachCells = false;
                        this.freeCursorOn = false;
                        this.adjacentFound = false;
                        this.cancelled = false;
                        this.pickingTarget = false;
                        this.showNeighborCells = false;
                        this.actionPlaying = true;
                        this.listRow = 0;
                        this.listIndex = 0;
                        this.pulse = 0;
                        this.animate = true;
                    }
                    return;
                }
                // Nothing is selected yet, so the action menu opens. Adjacent targets are scanned
                // only when findUnit with mode 0 on the unit's own cell returns -1; otherwise
                // hasTargets stays false.
                this.actionMenuOpen = true;
                this.freeCursorOn = false;
                this.adjacentFound = false;
                this.cancelled = false;
                this.hasTargets = false;
                if (findUnit(this.currentHero, this.currentHero[super.unitTileX], this.currentHero[super.unitTileY], 0) == -1) {
                    this.neighborCells = getNeighbors(this.currentHero);
                    this.candidates = new Vector();
                    for (int i = 0; i < this.neighborCells.size(); i++) {
                        int[] cell = (int[]) this.neighborCells.elementAt(i);
                        int slot;
                        short[] unit;
                        // A neighbour becomes a candidate when findUnit with mode 2 finds a unit
                        // there, except for units whose unitKind is 16 and whose element 4 is 1.
                        if ((slot = findUnit(this.currentHero, cell[0], cell[1], 2)) != -1
                                && ((unit = (short[]) this.sprites.elementAt(slot))[super.unitKind] != 16 || unit[4] != 1)) {
                            this.candidates.addElement(unit);
                            this.hasTargets = true;
                        }
                    }
                    this.entryAvailable = true;
                    // Selection starts at the last candidate. Skills are offered only when
                    // unitSkillCount, also used as the skill list length, is nonzero.
                    this.candidateIndex = this.candidates.size() - 1;
                    this.canUseSkills = true;
                    if (this.currentHero[super.unitSkillCount] == 0) {
                        this.canUseSkills = false;
                    }
                }
                // The menu starts on phase 0 when there are targets, and on phase 2 otherwise.
                // Those targets are the ones found by the scan above.
                if (this.hasTargets) {
                    this.actionPhase = 0;
                    short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                    this.targetCursor[super.unitTileX] = candidate[super.unitTileX];
                    this.targetCursor[super.unitTileY] = candidate[super.unitTileY];
                    this.targetCursor[super.unitOffsetX] = candidate[super.unitOffsetX];
                    this.targetCursor[super.unitOffsetY] = candidate[super.unitOffsetY];
                    this.targetCursor[super.pixelX] = candidate[super.pixelX];
                    this.targetCursor[super.pixelY] = candidate[super.pixelY];
                } else {
                    this.actionPhase = 2;
                }
                this.animLeft = spawnSprite(28, this.actionPhase + 4, 1);
                this.animRight = spawnSprite(27, this.actionPhase + 4, 1);
            } else if (this.actionPhase == 0) {
                // Phase 0 enters target picking unless findUnit with mode 1 finds something at the
                // unit's own cell, or entryAvailable says the entry is unavailable.
                if (findUnit(this.currentHero, this.currentHero[super.unitTileX], this.currentHero[super.unitTileY], 1) != -1) {
                    return;
                }
                if (!this.entryAvailable) {
                    return;
                }
                this.showNeighborCells = true;
                this.actionMenuOpen = false;
                this.pickingTarget = true;
            } else if (this.actionPhase != 1 && this.actionPhase != 3) {
                // Phase 2 ends the unit's turn: applyTriggers runs and unitTurnState becomes 4, which
                // the guard near the top treats as no further input. It is skipped when the label
                // is already 4 or findUnit with mode 1 reports a unit on the cell.
                if (this.actionPhase == 2 && this.currentHero[super.unitTurnState] != 4
                        && findUnit(this.currentHero, this.currentHero[super.unitTileX], this.currentHero[super.unitTileY], 1) == -1) {
                    this.actionMenuOpen = false;
                    applyTriggers(this.currentHero);
                    this.currentHero[super.unitTurnState] = 4;
                }
            } else {
                // Phases 1 and 3 open the scrolling list at its first row, under the same checks
                // as phase 0.
                if (findUnit(this.currentHero, this.currentHero[super.unitTileX], this.currentHero[super.unitTileY], 1) != -1) {
                    return;
                }
                if (!this.entryAvailable) {
                    return;
                }
                this.listOpen = true;
                this.actionMenuOpen = false;
                this.listIndex = 0;
                this.listRow = 0;
                this.layoutBuilt = false;
            }
        }
        // Key 18 backs out one level. It closes the action menu, cancels a free cursor, leaves
        // target picking for the menu, or closes the list for the menu. From the plain idle state
        // it starts a free cursor instead.
        if (SplashCanvas.consumeKey(18)) {
            if (this.actionPlaying) {
                return;
            }
            if (this.actionMenuOpen) {
                this.actionMenuOpen = false;
                this.cancelled = true;
                this.pickingTarget = false;
                return;
            }
            if (this.freeCursorOn) {
                this.freeCursorOn = false;
                this.actionMenuOpen = false;
                this.cancelled = true;
                this.pickingTarget = false;
                this.adjacentFound = false;
                setCursorFromUnit(this.currentHero);
                this.actionStep = 1;
                this.currentHero[super.unitTurnState] = 6;
                return;
            }
            // Leaving target picking reopens the menu and resets the unit's cursor. The unit's
            // label becomes 6, so input is held until the label returns to 7.
            if (this.pickingTarget) {
                this.actionMenuOpen = true;
                this.cancelled = false;
                this.pickingTarget = false;
                this.showNeighborCells = false;
                this.showReachCells = false;
                setCursorFromUnit(this.currentHero);
                this.actionStep = 1;
                this.currentHero[super.unitTurnState] = 6;
                return;
            }
            if (this.listOpen) {
                this.actionMenuOpen = true;
                this.listOpen = false;
                this.scrollIndex = 0;
                return;
            }
            // Starts the free cursor by copying the active unit's cell and pixel fields into
            // freeCursor. The direction keys then move freeCursor instead of the unit.
            if (!this.freeCursorOn) {
                this.freeCursorOn = true;
                this.freeCursor[super.unitTileX] = this.currentHero[super.unitTileX];
                this.freeCursor[super.unitTileY] = this.currentHero[super.unitTileY];
                this.freeCursor[super.unitOffsetX] = this.currentHero[super.unitOffsetX];
                this.freeCursor[super.unitOffsetY] = this.currentHero[super.unitOffsetY];
                this.freeCursor[super.pixelX] = this.currentHero[super.pixelX];
                this.freeCursor[super.pixelY] = this.currentHero[super.pixelY];
            }
        }
    }

    /**
     * Returns the units hit by an action of the given kind centred on cell (x, y). Each hit unit
     * has updateHitbox(target, 0) applied before it is added. The range value is passed as
     * findUnit's last argument: 3 for kinds 27, 28, 29, 31 and 33, and 2 for everything else,
     * including -1.
     */
    private Vector collectCells(short[] unit, int kind, int x, int y) {
        Vector found = new Vector();
        // Some kinds search a different unit group
        int range;
        if (kind != 27 && kind != 28 && kind != 29 && kind != 31 && kind != 33) {
            range = 2;
        } else {
            range = 3;
        }
        // A kind other than -1 indexes skillShapes, whose row holds (column, row) offset pairs, so a
        // row of length 4 checks two cells. For example, offsets {0,0, 1,0} at (5, 2) test cells
        // (5, 2) and (6, 2). Cells with no unit add nothing, so the result may be empty.
        if (kind != -1) {
            int count = this.skillShapes[kind].length >> 1;
            for (int i = 0; i < count; i++) {
                int slot;
                if ((slot = findUnit(unit, x + this.skillShapes[kind][i * 2], y + this.skillShapes[kind][i * 2 + 1], range)) != -1) {
                    short[] target = (short[]) this.sprites.elementAt(slot);
                    updateHitbox(target, 0);
                    found.addElement(target);
                }
            }
            return found;
        }
        // Kind -1, a plain attack, checks only the given cell and returns zero or one unit.
        int slot;
        if ((slot = findUnit(unit, x, y, range)) != -1) {
            short[] target = (short[]) this.sprites.elementAt(slot);
            updateHitbox(target, 0);
            found.addElement(target);
        }
        return found;
    }
    /*
     * Drives one battle stage: it turns attack and skill data into timed sprite tables, plays them
     * back one pulse at a time while applying damage, healing, kills, experience and item drops, and
     * builds the in-game menu. A playback table maps a pulse number to the sprite arrays that start on
     * that pulse, and key -1 holds the last pulse; createAttackFrames and buildSpiritFrames both
     * return this layout. updateBattle reads such a table from actionFrames while actionPlaying is set, hits the
     * units in targetCells, credits currentUnit, and ends by running applyTriggers and setting the
     * actor's unitTurnState to 4. endTurn then resets the per-turn flags and checks stage events. Sprite
     * arrays carry a hold counter in slot 20, an amount in slot 21 and an effect type in slot 22.
     */
  /**
   * Ten entries, indexed by cursorUnit[unitLevel] in paintValue type 12, so that index must stay
   * within 0..9.
   * Experience thresholds: levelUp counts how many of these the value at unitExp strictly
   * exceeds, which gives a level from 0 to 10, later capped at 9.
   * Ten ascending thresholds, running from 90 to 5000.
   */
  public int[] expThresholds = {90,220,396,656,1016,1492,2101,2911,3951,5000};
  short[][][] frameTable =  null;
  boolean cheatMode = false;
  short[] selectionMark;
  /**
   * One-shot sprites; paintStage drops each one once its animation has finished.
   * Effect arrays added by applyTriggers: element 16 holds the amount restored and element 17 is
   * 0 for hp or 1 for energy.
   */
  Vector effectList = new Vector();
  /**
   * Units whose death animation is still running; updateBattle removes each once it has finished
   * and waits for all of them before ending.
   */
  Vector deadSpirits = new Vector();
  /**
   * Drop choices per enemy group, each pair passed to addDrop as (type, id); onSpiritKilled uses
   * row 0 for unitKind 3 or 4, row 1 for 15, row 2 for 12 and row 3 for 8, and picks one pair at
   * random.
   */
  int[][][] dropTable = {
    {{3,28},{2,19},{2,20}},
    {{3,29},{2,21},{2,23}},
    {{3,30},{2,22},{1,24}},
    {{3,31},{1,25}},
  };
  short[] titleSprite;
  short[] backgroundImage;
  short[] foregroundImage;
  short[] overlayImage;

  /**
   * Builds a normal attack timeline. Pulse 0 holds a critical marker over the attacker 10% of the
   * time, pulse 10 holds the strike sprite on the defender, and pulse 20 holds either a miss
   * marker or a hit sprite with the attack power in slot 21 and type 2 in slot 22, so updateBattle
   * subtracts the target's defence. Slot 20 is zeroed on every sprite so none is held after it
   * stops. Key -1 is 20, the last pulse.
   */
  private Hashtable createAttackFrames(short[] attacker, short[] defender, int variant){
    Hashtable table             = new Hashtable();
    int critical                = 0;
    short[][] pulseSprites;

    if( cylalio.mobile.GameStore.randomInt(100) < 10 ){
      pulseSprites                  = new short[1][];
      pulseSprites[0]               = renderer.createSpriteWithSize(attacker[pixelX], attacker[pixelY] - 20, 31, 1, 1, 0, -1, 0, 7);
      pulseSprites[0][20]           = 0;
      table.put(new Integer(0), pulseSprites);
      critical                  = 1;
    }

    pulseSprites                    = new short[1][];
    pulseSprites[0]                 =
      renderer.createSpriteWithSize(defender[pixelX], defender[pixelY], 22, variant, 1, 0, -1, 0, 7);
    pulseSprites[0][20]             = 0;
    table.put(new Integer(10), pulseSprites);

    // The miss chance in percent falls by 2 for each point that the attacker's getHitChance
    // exceeds the defender's: with 7 against 4, offset = 20 - 3*2 = 14, so the attack misses when
    // the roll is below 14.
    int offset                  = 20 - (getHitChance(attacker[unitLevel]) - getHitChance(defender[unitLevel])) * 2;
    if(cylalio.mobile.GameStore.randomInt(100)< offset  ){
      pulseSprites                  = new short[1][];
      pulseSprites[0]               = renderer.createSpriteWithSize(defender[pixelX], defender[pixelY] - 20, 31, 3, 1, 0, -1, 0, 7);
      pulseSprites[0][20]           = 0;
      table.put(new Integer(20), pulseSprites);
      // 播放miss图
    }else{
      pulseSprites                  = new short[1][];
      pulseSprites[0]               = renderer.createSpriteWithSize(defender[pixelX], defender[pixelY], 33, 0, 1, 0, -1, 0, 7);
      pulseSprites[0][20]           = 0;
      // 暴击时攻击力 x1.3
      pulseSprites[0][21]           = (short)(critical == 0?(levelStats[attacker[unitLevel]][attacker[unitKind]][0] + attacker[unitAttackBonus]):(levelStats[attacker[unitLevel]][attacker[unitKind]][0] + attacker[unitAttackBonus])*13/10);
      pulseSprites[0][22]           = 2;
      table.put(new Integer(20), pulseSprites);
    }
    table.put(new Integer(-1), new Integer(20));
    return table;
  }

  /**
   * Expands frameTable[variant] into a pulse-keyed timeline for a spirit skill. Each non-null row
   * starts with a timing value and has a group count in slot 1. A positive timing adds that many
   * pulses and places every listed sprite at fixed tile positions. A negative timing adds its
   * magnitude and then emits slot 2 consecutive pulses whose sprites pick random positions. Each
   * group's side field chooses casterCell (0) or targetCell as the sprite target, and key -1 receives
   * the final pulse.
   */
  private Hashtable buildSpiritFrames(int variant, short[] casterCell, short[] targetCell){
    Hashtable table             = new Hashtable();
    int attackInterval          = 0;
    short[][] frame;

    frame                       = frameTable[variant];
    for (int row=0; row < frame.length; row++) {
      if(frame[row] == null) continue;
      if(frame[row][0] < 0 ){ // 负值: 连续 frame[row][2] 帧, 每帧随机取位置
        int index = 3;
        int[] zIndex;
        int[] attackType;
        int[] attackValue;
        int[] animLength;
        int[] values;
        int[] side;
        int[] spirType;
        int[] paletteMode;
        int[] param;
        int count;
        short[] shortArray;
        short[][] pulseSprites;

        // In this row form each group header is nine values from slot 3, in the order attackType,
        // attackValue, candidate count, animLength, zIndex, side, spirType, paletteMode and
        // sprites-per-pulse; the candidate (x, y) tile pairs follow the headers, and count adds up
        // sprites-per-pulse to size each pulse's array.
        zIndex                  = new int[ frame[row][1] ];
        attackType              = new int[ frame[row][1] ];
        attackValue             = new int[ frame[row][1] ];
        animLength              = new int[ frame[row][1] ];
        values                  = new int[ frame[row][1] ];
        side                    = new int[ frame[row][1] ];
        spirType                = new int[ frame[row][1] ];
        paletteMode             = new int[ frame[row][1] ];
        param                   = new int[ frame[row][1] ];
        count                   = 0;
        for(int group=0; group<frame[row][1]; group++){
          attackType[group]    = frame[row][index];
          attackValue[group]   = frame[row][index+1];
          values[group]        = frame[row][index+2];
          animLength[group]    = frame[row][index+3];
          zIndex[group]        = frame[row][index+4];
          side[group]          = frame[row][index+5];
          spirType[group]      = frame[row][index+6];
          paletteMode[group]   = frame[row][index+7];
          param[group]         = frame[row][index+8];
          count                 += param[group];
          index                 += 9;
        }
        // Advancing by the magnitude minus one, and then by one per repetition, puts the first
        // pulse at the same distance a positive timing would, with the rest consecutive: timing -3
        // with 4 repetitions after pulse 10 fills pulses 13, 14, 15 and 16.
        attackInterval          += -frame[row][0]-1;
        for (int repeat=0; repeat<frame[row][2]; repeat++) {
          pulseSprites = new short[count][];
          int filled = 0;
          attackInterval++;
          int pairStart = index;
          for (int group=0; group<zIndex.length; group++) {
            if(group == 0){
              pairStart = index;
            }else{
              // Each group after the first starts reading its candidate pairs past those of every group
              // before it.
              pairStart  += values[group-1] *2;// 偏移
            }
            int random;
            for (int k=0; k<param[group]; k++) {
              // A candidate pair is drawn separately for every sprite, so two sprites of the same
              // pulse can land on the same tile.
              random = cylalio.mobile.GameStore.randomInt(values[group]);
              // Tile coordinates become pixels through TiledMapView.tileSize; for example, pair (3, 2)
              // gives (3*tileSize[0], 2*tileSize[1]).
              shortArray  = spawnSpriteNearTileUnit(animLength[group], zIndex[group], spirType[group],(side[group]==0?casterCell:targetCell),
                  frame[row][pairStart+random*2]*cylalio.game.gmm.direct.TiledMapView.tileSize[0], frame[row][pairStart+random*2+1]*cylalio.game.gmm.direct.TiledMapView.tileSize[1], paletteMode[group]);
              shortArray[21] = (short)attackValue[group];
              shortArray[22] = (short)attackType[group];
              pulseSprites[filled] = shortArray;
              filled++;
            }
          }
          table.put(new Integer(attackInterval), pulseSprites);
        }
      }else{
        // A positive timing is a plain offset from the previous row, so rows must be listed in
        // play order; a timing of zero reuses the previous row's key, so this row's list replaces
        // that one.
        attackInterval          += frame[row][0];
        int[] zIndex;
        int[] attackType;
        int[] attackValue;
        int[] animLength;
        int[] values;
        int[] side;
        int[] spirType;
        int[] paletteMode;
        int count;
        short[] shortArray;

        zIndex                 = new int[ frame[row][1] ];
        attackType             = new int[ frame[row][1] ];
        attackValue            = new int[ frame[row][1] ];
        animLength             = new int[ frame[row][1] ];
        values                 = new int[ frame[row][1] ];
        side                   = new int[ frame[row][1] ];
        spirType               = new int[ frame[row][1] ];
        paletteMode            = new int[ frame[row][1] ];
        count                  = 0;
        int index                  = 2;
        // Here each header is eight values from slot 2, without the sprites-per-pulse field; the
        // candidate count is the number of sprites, and each sprite is placed on its own listed
        // pair in order.
        for(int group=0; group<frame[row][1]; group++){
          attackType[group]       = frame[row][index+0];
          attackValue[group]      = frame[row][index+1];
          values[group]           = frame[row][index+2];
          count                    += values[group];
          animLength[group]       = frame[row][index+3];
          zIndex[group]           = frame[row][index+4];
          side[group]             = frame[row][index+5];
          spirType[group]         = frame[row][index+6];
          paletteMode[group]      = frame[row][index+7];

          index                    += 8;
        }

        int filled = 0;

        // Sized by the total sprite count so that every group's sprites share one pulse entry.
        short[][] pulseSprites           = new short[count][];
        int pairStart = index;
        for (int group=0; group<zIndex.length; group++) {
          if(group == 0){
            pairStart = index;
          }else{
            pairStart  += values[group-1] *2;
          }
          short[] target = (side[group]==0?casterCell:targetCell);
          for (int k=0; k<values[group]; k++) {
            shortArray = spawnSpriteNearTileUnit(animLength[group], zIndex[group], spirType[group],target,
                frame[row][pairStart+k*2]*cylalio.game.gmm.direct.TiledMapView.tileSize[0], frame[row][pairStart+k*2+1]*cylalio.game.gmm.direct.TiledMapView.tileSize[1], paletteMode[group]);
            shortArray[21] = (short)attackValue[group];
            shortArray[22] = (short)attackType[group];
            pulseSprites[filled] = shortArray;
            filled++;
          }
        }
        table.put(new Integer(attackInterval), pulseSprites);
      }
    }
    // If frameTable[variant] has no non-null rows, key -1 is 0 and the timeline holds nothing
    // else.
    table.put(new Integer(-1), new Integer(attackInterval));
    return table;
  }
  /**
   * Plays one pulse of actionFrames while actionPlaying is set. Every sprite on keys up to pulse is
   * revisited on each call, so earlier sprites keep animating. animate ends true only when every
   * sprite and every dying unit has finished.
   */
  private void updateBattle(Graphics graphics) throws Exception{

    if(actionPlaying){
      Object cacheValueObj;
      short[][] pulseSprites;
      animate = true;

      if(this.actionFrames != null && this.actionFrames.size() != 0){
        // 播放到当前帧为止的所有动画
        for(int key=0; key<=pulse; key++){
          if((cacheValueObj = actionFrames.get(new Integer(key))) != null){
            pulseSprites = (short[][]) cacheValueObj;
            for (int n=0; n<pulseSprites.length; n++) {
              // Only sprites whose slot 12 is 1 or -1 and that have not finished are updated,
              // drawn and tested for hits; the hit test runs on every pulse in which they overlap
              // a target.
              if( (pulseSprites[n][12] == 1 || pulseSprites[n][12] == -1) && !SpriteRenderer.isFinished( pulseSprites[n]) ){
                updateHitbox(pulseSprites[n], 0);
                renderer.drawSpriteAt(graphics, pulseSprites[n], -mapView.pixelOffset[0], -mapView.pixelOffset[1]);
                // 判断命中目标
                short[] target;
                for (int i=0; i<targetCells.size(); i++) {
                  // Slot unitHp holds current hit points, so units already at zero or below are
                  // skipped.
                  if( (target = (short[])targetCells.elementAt(i))[unitHp] > 0 && hitboxesOverlap(target, pulseSprites[n]) ){
                    // 式神被击中
                    System.out.println("spirit 受了伤");
                    short[] popup = null;
                    int damage;
                    // Type 2 subtracts the target's defence (level stat slot 1 plus unitDefenceBonus)
                    // from the power and scales the result by the actor's getHitChance over 10,
                    // with a floor of 1: power 50, defence 35 and hit chance 8 give 15*8/10 = 12.
                    if(pulseSprites[n][22] == 2){
                      popup               = spawnRelativeSprite(31, 0, 1, target, 0, -20, 1);

                      // In cheatMode, targets with unitSide 1 take the normal amount times 100
                      // and all others take 1.
                      if(cheatMode){
                        if(target[unitSide] == 1){
                          damage                  = 100*( (pulseSprites[n][21] - (levelStats[target[unitLevel]][target[unitKind]][1] + target[unitDefenceBonus]))
                                       * getHitChance(currentUnit[unitLevel]) / 10 );
                        }else{
                          damage                = 1;
                        }
                      }else{
                        damage                  = (pulseSprites[n][21] - (levelStats[target[unitLevel]][target[unitKind]][1] + target[unitDefenceBonus])) * getHitChance(currentUnit[unitLevel]) / 10;
                      }
                      if(damage<1) damage = 1;
                      popup[16]           = (short)-damage;
                      target[unitHp]         -= damage;
                      System.out.println("受攻击的spirit当前的生命值="+target[unitHp]);
                      if(target[unitHp] <= 0){
                        onSpiritKilled(target,currentUnit);
                      }else{
                        // A surviving target still earns the actor computeDamage points in unitExp
                        // when the actor's unitSide is 0; a kill is credited through
                        // onSpiritKilled instead.
                        if(currentUnit[unitSide] == 0){
                          currentUnit[unitExp]+= computeDamage(currentUnit,target);
                          levelUp(currentUnit);
                        }
                      }
                    }

                    // Type 0 uses the power without defence and without the floor of 1, so a
                    // result of 0 leaves hit points unchanged.
                    if(pulseSprites[n][22] == 0){
                      popup               = spawnRelativeSprite(31, 0, 1, target, 0, -20, 1);

                      if(cheatMode){
                        if(target[unitSide] == 1){
                          damage                  = 100*(pulseSprites[n][21]* getHitChance(currentUnit[unitLevel]) / 10);
                        }else{
                          damage                  = 1;
                        }
                      }else{
                        damage                  = pulseSprites[n][21] * getHitChance(currentUnit[unitLevel]) / 10;
                      }

                      popup[16]           = (short)-damage;
                      target[unitHp]         -= damage;
                      System.out.println("受攻击的spirit当前的生命值="+target[unitHp]);
                      if(target[unitHp] <= 0){
                        onSpiritKilled(target,currentUnit);
                      }else{
                        if(currentUnit[unitSide] == 0){
                          currentUnit[unitExp]+= computeDamage(currentUnit,target);
                         
                          levelUp(currentUnit);
                        }
                      }
                    }else if(pulseSprites[n][22] == 1){
                      // Type 1 heals by the same scaled amount, capped at the target's maximum of
                      // level stat slot 2 plus unitHpBonus, and credits the actor whatever its
                      // unitSide is.
                      popup               = spawnRelativeSprite(24, 0, 1, target, 0, -20, 2);

                      damage = pulseSprites[n][21] * getHitChance(currentUnit[unitLevel]) / 10;
                      popup[16]           = (short)damage;
                      target[unitHp]         += damage;
                      if(target[unitHp] > levelStats[target[unitLevel]][target[unitKind]][2] + target[unitHpBonus]) target[unitHp] = (short)(levelStats[target[unitLevel]][target[unitKind]][2] + target[unitHpBonus]);

                      currentUnit[unitExp]+= computeDamage(currentUnit,target);
                      levelUp(currentUnit);
                    }
                    // The popup sprite, which shows the amount in slot 16, is queued on
                    // effectList.
                    effectList.addElement(popup);
                  }
                }
              }else{
                // 播放miss提示等静止动画,并延时
                if(pulseSprites[n][20] > 0){
                  // Sprites that are not animating, such as the miss marker, are drawn while their
                  // slot 20 hold counter is positive and lose one count per pulse.
                  updateHitbox(pulseSprites[n], 0);
                  renderer.drawSpriteAt(graphics, pulseSprites[n], -mapView.pixelOffset[0], -mapView.pixelOffset[1]);
                  pulseSprites[n][20]--;
                }
              }
              // 检测是否动画完毕
              boolean animFinished = false;
              // An animating sprite with a hold count is finished only when its animation has
              // ended and the count is zero; one without a hold count is finished when its
              // animation ends; a still sprite is finished once its hold count is zero.
              if( (pulseSprites[n][12] == 1 || pulseSprites[n][12] == -1) && pulseSprites[n][20] > 0 ){
                animFinished = SpriteRenderer.isFinished( pulseSprites[n]) && pulseSprites[n][20] == 0;
              }else if( (pulseSprites[n][12] == 1 || pulseSprites[n][12] == -1) ){
                animFinished = SpriteRenderer.isFinished( pulseSprites[n]);
              }else if( pulseSprites[n][20] == 0 ){
                animFinished = true;
              }

              animate = animate && animFinished;
            }
          }
        }

        this.pulse++;
        // Key -1 must be present whenever the table is non-empty, or this cast fails.
        final int animLength         = ((Integer)this.actionFrames.get(new Integer(-1))).intValue();

        // 清理已播放完的死亡动画
        short[] deadSpiritObj;
        // Walking backwards keeps the indices valid while finished or null entries are removed.
        for (int i=deadSpirits.size()-1;i>=0;i--) {
          if( (deadSpiritObj = (short[])deadSpirits.elementAt(i)) != null ){
            animate = animate && SpriteRenderer.isFinished(deadSpiritObj);
            if(SpriteRenderer.isFinished(deadSpiritObj))deadSpirits.removeElementAt(i);
          }else{
            deadSpirits.removeElementAt(i);
          }
        }
        // Ending needs both the last pulse passed and every sprite done, so a long animation on
        // the final pulse keeps playback running until it completes.
        if( this.pulse > animLength && animate ){
          // 散去
          applyTriggers(currentUnit);
          currentUnit[unitTurnState]       = 4;

          actionPlaying = false;
        }
        // 把pulse 固定回animLength
        if( this.pulse > animLength) this.pulse--;
      }else{
        // 终止战斗动画
        applyTriggers(currentUnit);
        // An empty or missing table ends the sequence at once, with the same triggers and state 4.
        currentUnit[unitTurnState]       = 4;
        actionPlaying = false;
      }
    }

  }

  /**
   * Handles a unit whose hit points reached zero: starts its death animation from kindTable and
   * queues it on deadSpirits so that playback waits for it. When bPlayer's unitSide is 0, it
   * gains calcDamage points, may level up, gets a drop, and foesDefeated rises; otherwise heroesLost
   * rises and lastLostKind takes the victim's unitKind.
   */
  private void onSpiritKilled(short[] bEnemy, short[] bPlayer){
    System.out.println("受攻击的spirit 死了");
    renderer.initSprite(bEnemy, kindTable[bEnemy[unitKind]][1], 1, 0, -1, 0);
    // 播放死亡消失动画,并收尸
    deadSpirits.addElement(bEnemy);

    if(bPlayer[unitSide] == 0){
      bPlayer[unitExp]    += calcDamage(bPlayer, bEnemy);
      levelUp(bPlayer);

      int drop;

      // Enemy types 3, 4, 15, 12 and 8 always drop from their dropTable row; any other type drops
      // an item only when the roll is below 10.
      if(bEnemy[unitKind] == 3 || bEnemy[unitKind] == 4){
        drop                = cylalio.mobile.GameStore.randomInt(this.dropTable[0].length);
        this.addDrop(dropTable[0][drop][0], dropTable[0][drop][1]);
      }else if(bEnemy[unitKind] == 15){
        drop                = cylalio.mobile.GameStore.randomInt(this.dropTable[1].length);
        this.addDrop(dropTable[1][drop][0], dropTable[1][drop][1]);
      }else if(bEnemy[unitKind] == 12){
        drop                = cylalio.mobile.GameStore.randomInt(this.dropTable[2].length);
        this.addDrop(dropTable[2][drop][0], dropTable[2][drop][1]);
      }else if(bEnemy[unitKind] == 8){
        drop                = cylalio.mobile.GameStore.randomInt(this.dropTable[3].length);
        this.addDrop(dropTable[3][drop][0], dropTable[3][drop][1]);
      }else {
        if(     (drop=cylalio.mobile.GameStore.randomInt(100))         < 10){ // 10%几率获得随机道具
          drop                = cylalio.mobile.GameStore.randomInt( itemTable.length );
          // The random item type indexes itemTable, and the id within it is a randomInt bounded by
          // dropIndexLimits for that type and the victim's unitLevel.
          this.addDrop( drop, cylalio.mobile.GameStore.randomInt( this.dropIndexLimits[drop][bEnemy[unitLevel]] ) );
        }
      }

      this.foesDefeated++;
    }else{
      this.heroesLost++;
      this.lastLostKind = bEnemy[unitKind];
    }
  }

  /**
   * Announces the drop with addItemGainMessage and records it in activeItems: a drop that matches an
   * existing row's type and id raises that row's count, so (3, 28) twice gives {3, 28, 2} rather
   * than two rows.
   */
  private void addDrop(int type, int id){
    this.addItemGainMessage(type, id);
    short pos;
    if( (pos = indexOfPair(this.activeItems, type, id)) != -1){
      ((short[]) activeItems.elementAt(pos))[2]++;
    }else{
      this.activeItems.addElement(new short[]{(short)type,(short)id,1});
    }
  }
  /*
   [id,value,count]
   */

  private void endTurn(short[] unit)
  {
    // Closes a unit's turn: marks it with unitTurnState 6, clears the per-turn flags, then evaluates
    // the state and the stage events. A scripted event resets the turn unless it set battleWon, in
    // which case the event-trigger check is skipped; a true trigger check sets battleLost.
    firstFrame = true;
    unit[unitTurnState]          = 6;

    actionMenuOpen                  = false;
    pickingTarget                = false;
    showNeighborCells                  = false;
    cancelled               = false;
    showReachCells                = false;

    evaluateState(unit);
    if(checkScriptedEvent(stageIndex)){
      if(battleWon) return;
      enterScene();
    }
    if(checkEventTrigger(stageIndex)){
      battleLost            = true;
    }
  }

  private void moveCursorUp()
  {
    // Moves the menu selection up, stopping at the first item.
    if(--titleIndex < 0){
       titleIndex = 0;
    }
  }

  private void moveCursorDown()
  {
    // Moves the selection down, stopping at the last item; with an empty titleItems the index
    // becomes -1.
    if(++titleIndex > titleItems.size() - 1){
      titleIndex =  titleItems.size() - 1;
    }
  }

  private void setupMenu()
  {
    // Switches to menu mode and rebuilds the menu. When active is false, the mapView and stage
    // data are released first and a collection is requested. Item 0 is added only when active, so
    // every later item's index shifts by one between the two cases. The sound entry shows
    // names[0][7] or names[0][8] depending on getSoundEnabled.
    mode                  = 1;

    if(!active){
      mapView.releaseCache();
      releaseData();
      Runtime.getRuntime().freeMemory();
      System.gc();
    }

    renderer.loadImages(StageBase.imageMasks[StageBase.menuMaskIndex]);
    titleItems              = null;
    titleItems              = new Vector();

    titleSprite                  = spawnSprite(52, 0, 1);
    slotChooser          = spawnSprite(53, 4, 1);
    selectionMark                  = spawnSprite(26, 1, 2);
    slotChooserShown          = false;

    backgroundImage         = spawnSprite(54, 1, 1);
    foregroundImage         = spawnSprite(54, 0, 1);

    if(active){
      titleItems.addElement(renderer.names[0][0]);
    }
    titleItems.addElement(renderer.names[0][1]);
    titleItems.addElement(renderer.names[0][2]);
    if(getSoundEnabled()){
      titleItems.addElement(renderer.names[0][3]+" "+renderer.names[0][7]);
    }else{
      titleItems.addElement(renderer.names[0][3]+" "+renderer.names[0][8]);
    }
    titleItems.addElement(renderer.names[0][4]);
    titleItems.addElement(renderer.names[0][5]);
    titleItems.addElement(renderer.names[0][10]);
    titleItems.addElement(renderer.names[0][6]);
    
    inited                = false;
    stopSelected();
    selectPlayer(4);
  }

  /**
   * Clears the selection and inited, as setupMenu does at its end, without rebuilding the menu.
   */
  public final void onShow(){
    stopSelected();
    inited          = false;
  }

  /**
   * Only clears the splash canvas key state; it frees no sprite data.
   */
  public final void onHide(){
    SplashCanvas.clearKeys();
  }

  private void drawTitle(Graphics g)
  {
      // Draws titleSprite, with slotChooser on top only while slotChooserShown is set; setupMenu resets
      // slotChooserShown to false.
      renderer.drawSprite(g, titleSprite);
      if(slotChooserShown){
        renderer.drawSprite(g, slotChooser);
      }
  }

  private void drawOverlayImage(Graphics g){
    // Draws overlayImage through the renderer's plain drawSprite, with no viewport offset, unlike
    // the battle sprites.
    renderer.drawSprite(g, overlayImage);
  }
    /*
     * Draws the battle scene and its menus on a 128×128 screen, and drives the end-of-battle
     * transitions from inside the paint pass. paintStage layers the mapView's backdrop, tile
     * markers, unit sprites, overlays, updateBattle's output and short-lived effects. It then advances
     * chained closing animations, and their completion calls loadStage, enterScene or endScroll.
     * paintValue and paintItem are per-element callbacks keyed by a type code; they read shared
     * selection fields such as menuIndex, saveSlot, unitIndex, cursorUnit and currentUnit to decide
     * whether and what to draw. Each numeric call draws a single character of a value, picked by its
     * position e.
     */

		short[] cursorMark;
		int frameIndex;
		
		int countdown;

	int fieldC;
		int fieldD;
		int rightFlag;

		boolean hideFlag = false;
		boolean musicOn = true;
	short[] messageSprite;
  short[] cursorUnitSprite;
	boolean showingMessages =false;
		/**
		 * Guards the closing sequences so that stopSelected and setPendingIndex run once, not on
		 * every frame.
		 */
		boolean endSoundStarted = false;

		/**
		 * moveCells, neighborCells and reachCells hold int[] entries whose first two values are passed to
		 * drawSpriteAtTile as its first two arguments.
		 * Cells reachable this turn, from floodFill in state 0; the AI states 8 and 16 search it.
		 */
		Vector moveCells;

	/**
	 * Horizontal position of the sliding background in paintAnimation; it starts off screen and
	 * grows by 5 per call.
	 */
	int scrollLimit = -20;
	int[] buttonIcons;

	/**
	 * Paint order matters: backdrop first, then tile markers, sprites, overlays, updateBattle,
	 * effects and the closing sequences, so later layers cover earlier ones. The clip is reset to
	 * the full screen before the sprite pass.
	 */
	private void paintStage(Graphics g) throws Exception {
		g.setClip(0, 0, 128, 128);
		mapView.paint(g,0,0);

		if (cancelled) {
			for (int j = 0; j < moveCells.size(); j++) {
					int[] r = (int[]) moveCells.elementAt(j);
				drawSpriteAtTile(g,r[0],r[1],0);
			}		
		}
		if (showNeighborCells) {
			for (int j = 0; j < neighborCells.size(); j++) {
					int[] r = (int[]) neighborCells.elementAt(j);
				drawSpriteAtTile(g,r[0],r[1],1);
			}		
		}
		// The reachCells loop starts at index 1, so the first entry is never drawn here.
		if (showReachCells) {
			for (int j = 1; j < reachCells.size(); j++) {
					int[] r = (int[]) reachCells.elementAt(j);
				drawSpriteAtTile(g,r[0],r[1],1);
			}		
			// skillShapes[selectedSkill] holds flat (dx, dy) pairs, each offset from targetCursor's
			// position; a row of 6 values gives k = 3 markers.
			int k=skillShapes[selectedSkill].length/2;
			for (int j=0;j<k;j++) {
				drawSpriteAtTile(g,targetCursor[unitTileX]+skillShapes[selectedSkill][j*2],targetCursor[unitTileY]+skillShapes[selectedSkill][j*2+1],2);
			}
		}

		g.setClip(0, 0, 128, 128);
		// Walking backwards gives the last-added sprite the lowest drawing position; sprites whose
		// unitStatus slot holds 19 were hidden on an earlier frame and are skipped.
		for (int j = sprites.size() - 1; j >= 0; j--) {
			short[] unit;
			unit = (short[]) sprites.elementAt(j);
			if(unit[3]==17)System.gc();
			if(unit[unitStatus] == 19)continue;

			renderer.drawSpriteAt(g, unit, -mapView.pixelOffset[0], -mapView.pixelOffset[1]);

			// Sprites with a positive unitHp stay visible; the hide rule below only applies once
			// it is zero or less.
			if(unit[unitHp]>0)continue;

				// a sprite without strength left is hidden once its final animation has played
				if (unit[4] != kindTable[unit[unitKind]][1] || unit[4] == kindTable[unit[unitKind]][1] && renderer.isFinished(unit))
					unit[unitStatus] = 19;
		}
	

		 
		// animFrames plays first, 10 px above currentUnit; once it has finished, animLeft is shown
		// in its place, with animRight 12 px higher still when entryAvailable is set.
		if(actionMenuOpen&&battleResult==0) {
			if(animFrames!=null&&!renderer.isFinished(animFrames)) {
				renderer.drawSpriteAt(g, animFrames, currentUnit[pixelX]-mapView.pixelOffset[0], currentUnit[pixelY]-mapView.pixelOffset[1]-10);
			}else {
				renderer.drawSpriteAt(g, animLeft, currentUnit[pixelX]-mapView.pixelOffset[0], currentUnit[pixelY]-mapView.pixelOffset[1]-10);
				if(entryAvailable){
					renderer.drawSpriteAt(g, animRight, currentUnit[pixelX]-mapView.pixelOffset[0], currentUnit[pixelY]-mapView.pixelOffset[1]-10-12);
				}
			}
		}
		if (freeCursorOn) {
			renderer. drawSpriteAt(g, freeCursor, -mapView.pixelOffset[0], -mapView.pixelOffset[1]);			
		}
		if (pickingTarget) {
			renderer. drawSpriteAt(g, targetCursor, -mapView.pixelOffset[0], -mapView.pixelOffset[1]);			
		}
		if(adjacentFound){
			renderer. drawSprite(g, headerSprite);			
		}
		if(listOpen){
			renderer. drawSprite(g, listSprite);
		}

		updateBattle(g);


		// Iterating backwards lets removeElementAt run inside the loop without skipping the
		// element that slides into the removed index.
		for (int j = effectList.size() - 1; j >= 0; j--) {
			short[] effect;
			effect = (short[]) effectList.elementAt(j);
			renderer. drawSpriteAt(g, effect, -mapView.pixelOffset[0], -mapView.pixelOffset[1]);			
			if (renderer.isFinished(effect)) {
				effectList.removeElementAt(j);
			}
		}

		// messageSprite is replayed once per remaining item: starting with messageIndex 0 and
		// messageLineCount 3 it plays at 0, 1 and 2, and then the counters reset. When actionPhase is 3
		// (an item was used), endTurn(currentHero) follows and the phase is cleared, so a later
		// message, such as the next round's, does not end the next unit's turn.
		if(showingMessages){
			if(!renderer.isFinished(messageSprite)){
				renderer. drawSprite(g, messageSprite);
			}else{
				 
				if(messageIndex<messageLineCount-1){
					messageIndex++;
					renderer.initSprite(messageSprite, messageSprite[4], 1,0, -1, 0);
	 
				}else{
					showingMessages=false;
					messageIndex=-1;
					messageLineCount=0;
					
					if(actionPhase==3){
						actionPhase=0;
						endTurn(currentHero);
					}
				}				
			}			
		}

		// Starts only once currentUnit has finished its final animation (or is not in it) and
		// messageSprite is absent or finished. battleEndSprite, lossSprite and closeSprite then play
		// one after another before the battle is finished and restarted.
		if (battleLost &&(currentUnit[4] != kindTable[currentUnit[unitKind]][1] || currentUnit[4] == kindTable[currentUnit[unitKind]][1] && renderer.isFinished(currentUnit))
				&&(messageSprite==null||messageSprite!=null&&renderer.isFinished(messageSprite))) {
				if(!endSoundStarted){
					endSoundStarted=true;
					stopSelected();
					 
					setPendingIndex(5);
				}				
				renderer. drawSprite(g, battleEndSprite);
				if (renderer.isFinished(battleEndSprite)) {
					renderer. drawSprite(g, lossSprite);
					if (renderer.isFinished(lossSprite)){
						renderer. drawSprite(g, closeSprite);
						if (renderer.isFinished(closeSprite)) {
							loadStage(false);
							restoreSpiritState();
							openPartyMenu(true);
						}
					}				
				}
		}
		// The battleWon sequence plays battleEndSprite and then winSprite; after that it either moves on to
		// the next phase or, on stage 7, scrolls the closing text.
		if(battleWon &&(messageSprite==null||messageSprite!=null&&renderer.isFinished(messageSprite))){
				renderer. drawSprite(g, battleEndSprite);
				if (renderer.isFinished(battleEndSprite)) {
					if(!endSoundStarted){
						endSoundStarted=true;
						stopSelected();
						 
						setPendingIndex(6);
					}				
					renderer. drawSprite(g, winSprite);
						if (renderer.isFinished(winSprite)) {
							boolean boolEnd=((stageIndex==7));
							
							if(!boolEnd){
								// Before the next phase, units with unitSide 0 get unitHp and
								// unitEnergy refilled from stats 2 and 3 plus their bonus slots. Both
								// queues are restored from their stored copies.
								for(int j=0;j<sprites.size();j++){
									short[] sprite=(short[])sprites.elementAt(j);
									if(sprite[unitSide]==0){
									sprite[unitHp]=(short)(levelStats[sprite[unitLevel]][sprite[unitKind]][2]+sprite[unitHpBonus]);
				          sprite[unitEnergy]=(short)(levelStats[sprite[unitLevel]][sprite[unitKind]][3]+sprite[unitEnergyBonus]);
									}
								}
								unitEquipment=deepCopy(battleEquipment,unitEquipment);
								commonObjects=deepCopy(activeItems,commonObjects);
								phase++;

								enterScene();
								// Returning early skips the pauseMenu and confirmExit overlays
								// for this frame.
								return;
							}else{
							// last stage: the closing text scrolls until it has passed
							String[] ch=wrapText(font, renderer.names[23],132); 
							renderer. drawSprite(g, closeSprite);					
							// Example: 10 wrapped lines at a 12 px font give (10+2)*12-125 = 19,
							// so endScroll runs once textScroll passes 19.
							if(textScroll>(ch.length+2)*font.getHeight()-125){
								endScroll();
							}
							}
						}				
				}				
		}
		if(pauseMenu !=null){
			renderer. drawSprite(g, pauseMenu);
		}
		if(confirmExit){
			renderer. drawSprite(g, menuPages[2]);
		}
  }
		 
	/**
	 * s and w are only used by type 8. For numeric types, e counts characters from the right: with
	 * value = 247, e = 0 draws '7', e = 2 draws '2', and e = 3 draws nothing because the string has
	 * only three characters. Digits index currentSeq by their value.
	 */
	public final void paintValue(Graphics g,int s,int w, int offsetX, int offsetY,int type,int e){
		// Types 22 to 25 mark the save slot matching saveSlot 0 to 3.
		if(type==22){
			if(saveSlot==0)
				renderer. drawSpriteAt(g, selectionMark, offsetX,offsetY);
		}else if(type==23){
			if(saveSlot==1)
				renderer. drawSpriteAt(g, selectionMark, offsetX,offsetY);
		}else if(type==24){
			if(saveSlot==2)
				renderer. drawSpriteAt(g, selectionMark, offsetX,offsetY);
		}else if(type==25){
			if(saveSlot==3)
				renderer. drawSpriteAt(g, selectionMark, offsetX,offsetY);				
		}
		else if (type==48) {
			if(!hideFlag)
				renderer. drawSpriteAt(g, selectionMark, offsetX,offsetY);			
		}else if (type==49) {
			if(hideFlag)
				renderer. drawSpriteAt(g, selectionMark, offsetX,offsetY);			
		}else if (type==29) {
			if(!hideFlag)
				renderer. drawSpriteAt(g, selectionMark, offsetX,offsetY);			
		}else if (type==11) {
			int value=0;
			// Shows cursorUnit[unitLevel] + 1, and only in mode 16; otherwise value stays 0 and draws
			// "0".
			if(mode==16)value=cursorUnit[unitLevel]+1;
			if(value<0)return;
			if(String.valueOf(value).length()>e)	{
				String n=String.valueOf(value);
				char ch=n.charAt(n.length()-e-1);
				renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23,currentSeq[ch-'0'], 0);								
			}			
		}
		 else if (type == 1) {
					int value = 0;
					if (mode == 53)
						value = levelStats[currentUnit[unitLevel]][currentUnit[unitKind]][0] + currentUnit[unitAttackBonus];
					else if (mode == 16)
						value = levelStats[cursorUnit[unitLevel]][cursorUnit[unitKind]][0] + cursorUnit[unitAttackBonus];
					if (value < 0)
						return;
					if (String.valueOf(value).length() > e) {
						String n = String.valueOf(value);
						char ch = n.charAt(n.length() - e - 1);
						renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[ch - '0'], 0);
					}
				 } else if (type == 2) {
					int value = 0;
					if (mode == 53)
						value = levelStats[currentUnit[unitLevel]][currentUnit[unitKind]][1] + currentUnit[unitDefenceBonus];
					else if (mode == 16)
						value = levelStats[cursorUnit[unitLevel]][cursorUnit[unitKind]][1] + cursorUnit[unitDefenceBonus];
					if (value < 0)
						return;
					if (String.valueOf(value).length() > e) {
						String n = String.valueOf(value);
						char ch = n.charAt(n.length() - e - 1);
						renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[ch - '0'], 0);
					}
				 } else if (type == 3) {
					int value = 0;
					if (mode == 53) {
						value = levelStats[currentUnit[unitLevel]][currentUnit[unitKind]][2] + currentUnit[unitHpBonus];
						if (value < 0)
							return;
						if (String.valueOf(value).length() > e) {
							String n = String.valueOf(value);
							char ch = n.charAt(n.length() - e - 1);
							renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[ch - '0'], 0);
						}
					} else if (mode == 16) {
						value = levelStats[cursorUnit[unitLevel]][cursorUnit[unitKind]][2] + cursorUnit[unitHpBonus];
						if (value < 0)
							return;
						// Both halves are capped at 999, so the text is at most "999/999"; '/' is
						// drawn with currentSeq[11].
						if (value > 999)
							value = 999;
						short hp = cursorUnit[unitHp];
						if (hp > 999)
							hp = 999;
						if (String.valueOf(hp + "/" + value).length() > e) {
							String n = String.valueOf(hp + "/" + value);
							char ch = n.charAt(n.length() - e - 1);
							int glyph = ch == '/' ? 11 : ch - '0';
							renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[glyph], 0);
						}
					}
				 } else if (type == 4) {
					int value = 0;
					if (mode == 53) {
						value = levelStats[currentUnit[unitLevel]][currentUnit[unitKind]][3] + currentUnit[unitEnergyBonus];
						if (value < 0)
							return;
						if (String.valueOf(value).length() > e) {
							String n = String.valueOf(value);
							char ch = n.charAt(n.length() - e - 1);
							renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[ch - '0'], 0);
						}
					} else if (mode == 16) {
						value = levelStats[cursorUnit[unitLevel]][cursorUnit[unitKind]][3] + cursorUnit[unitEnergyBonus];
						if (value < 0)
							return;
						// When isSolid(cursorUnit) holds, both values are hidden as "???/???", and
						// each '?' is drawn with currentSeq[9].
						if (isSolid(cursorUnit))
							value = -1;
						String n = (value == -1) ? ("???" + "/" + "???") : (cursorUnit[unitEnergy] + "/" + value);
						if (n.length() > e) {
							char ch = n.charAt(n.length() - e - 1);
							if (ch == '?') {
								int glyph = ch == '/' ? 11 : 9;
								renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[glyph], 0);
							} else {
								int glyph = ch == '/' ? 11 : ch - '0';
								renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[glyph], 0);
							}
						}
					}
				 } else if (type == 5) {
					int value = 0;
					if (mode == 53)
						value = levelStats[currentUnit[unitLevel]][currentUnit[unitKind]][4] + currentUnit[unitMoveBonus];
					else if (mode == 16)
						value = levelStats[cursorUnit[unitLevel]][cursorUnit[unitKind]][4] + cursorUnit[unitMoveBonus];
					if (value < 0)
						return;
					if (String.valueOf(value).length() > e) {
						String n = String.valueOf(value);
						char ch = n.charAt(n.length() - e - 1);
						renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[ch - '0'], 0);
					}
				} else if (type == 12) {
					// Text is unitExp over the threshold, for example unitExp 150 with unitLevel 1
					// gives "150/220". The threshold is 0 unless unitSide is 0.
					int value = 0;
					if (cursorUnit[unitSide] == 0)
						value = expThresholds[cursorUnit[unitLevel]];
					if (value < 0)
						return;
					String n = cursorUnit[unitExp] + "/" + value;
					if (n.length() > e) {
						char ch = n.charAt(n.length() - e - 1);
						int glyph = ch == '/' ? 11 : ch - '0';
						renderer.drawSequenceFrame(g, null, offsetX, offsetY, 23, currentSeq[glyph], 0);
					}
				} else if (type==7) {
			if(listLabels.length>e){
				// equipRow 0 and 1 pick frames 0 and 1 of text group 21; 2 and 3 share frame 2;
				// other values draw nothing.
				if(equipRow==0)renderer.drawSequenceFrame(g, null, offsetX, offsetY, 21,0, 0);
				else   		if(equipRow==1)renderer.drawSequenceFrame(g, null, offsetX, offsetY, 21,1, 0);
				else   		if(equipRow==2||equipRow==3)renderer.drawSequenceFrame(g, null, offsetX, offsetY, 21,2, 0);
				
			}
		} else if (type==101) {
			renderer. drawSpriteAt(g, cursorPos, offsetX, offsetY); 
		} else if (type == 80) {
				if(e==unitIndex)
					renderer. drawSpriteAt(g, cursorMark, offsetX, offsetY);
		} else if (type == 30 || type == 31 || type == 32 || type == 33
		|| type == 34 || type == 35 || type == 36 || type == 37) {
			// marks for the primary and the last chosen entry
			if(formationIndex==type-30){
				// Entries 6 and 7 use selectionMark as their primary mark; the others use cursorMark. The
				// formationPick mark can overlay the same entry.
				if(formationIndex!=6&&formationIndex!=7){
					renderer. drawSpriteAt(g, cursorMark, offsetX, offsetY);
				}else {
					renderer. drawSpriteAt(g, selectionMark, offsetX, offsetY);	
				}
			}

			if(formationPick==type-30)
				renderer. drawSpriteAt(g, pickMark, offsetX, offsetY);
		} else if (type == 50 || type == 51 || type == 52 || type == 53 || type == 54 || type == 55) {
				// Draws the formation's unit sprites in their current order.
				if(type-50<formationSprites.size()&&formationSprites!=null){
 					short[] sprite=(short[])formationSprites.elementAt(type-50);
		 				renderer. drawSpriteAt(g, sprite, offsetX, offsetY);
		 		}
		} else if (type==70) {
				if(e<formationSprites.size()){
					short[] sprite=(short[])partySprites.elementAt(e);
	 
					renderer. drawSpriteAt(g, sprite, offsetX, offsetY);
			}
		} else if (type == 60) {
	 
				short[] sprite=(short[])partySprites.elementAt(unitIndex);
										
					renderer. drawSpriteAt(g, sprite, offsetX, offsetY);
		} else if (type == 61) {
			renderer. drawSpriteAt(g, cursorMark, offsetX, offsetY);
	} else if (type == 113) {
		// Types 109 to 114 map to menuIndex 0 to 5 and mark the current menu row.
		if (menuIndex==4)
			renderer. drawSpriteAt(g, selectionMark, offsetX, offsetY);

		} else if (type == 111) {
		if (menuIndex==2)
			renderer. drawSpriteAt(g, selectionMark, offsetX, offsetY);

		} else if (type == 114) {
		if (menuIndex==5)
			renderer. drawSpriteAt(g, selectionMark, offsetX, offsetY);

		} else if (type == 112) {
		if (menuIndex==3)
			renderer. drawSpriteAt(g, selectionMark, offsetX, offsetY);

		} else if (type == 110) {
		if (menuIndex==1)
			renderer. drawSpriteAt(g, selectionMark, offsetX, offsetY);

		} else if (type == 109) {
		if (menuIndex==0)
			renderer. drawSpriteAt(g, selectionMark, offsetX, offsetY);

		} else if (type==6) {
			renderer.drawSequenceFrame(g, null, offsetX, offsetY, 20,2, 0);
		} else if (type==8) {
			// A new cursorUnitSprite is built from cursorUnit[3] on every call and drawn at the s, w
			// offset.
			cursorUnitSprite = renderer.createSprite(0, 0, cursorUnit[3], 1, 2, 0, -1, 0);
			renderer. drawSpriteAt(g, cursorUnitSprite, s + offsetX, w + offsetY);
		}
		else if (type == 62) {
							if(countdown==0&&rightFlag==0)
								renderer. drawSpriteAt(g,selectionMark,offsetX,offsetY);				
					
						}else if (type == 63) {
							if(countdown==1&&rightFlag==0)
								renderer. drawSpriteAt(g,selectionMark,offsetX,offsetY);			
						}else if (type == 64) {
							if(rightFlag==1)
								renderer. drawSpriteAt(g,selectionMark,offsetX,offsetY+fieldC*listState[5]+listState[5]/2);			
						}
  else if (type==27) {
    if(!musicOn)
        renderer. drawSpriteAt(g,selectionMark,offsetX,offsetY+fieldC*listState[5]+listState[5]/2);        
  } else if (type==28) {
    if(musicOn)
        renderer. drawSpriteAt(g,selectionMark,offsetX,offsetY+fieldD*buttonIcons[5]+buttonIcons[5]/2);        
  }
		
	}
	/**
	 * Restores the full 128×128 clip afterwards, so later draws are not cut to the box.
	 */
	private static void fillBox(Graphics g, int x, int y, int sx, int sy) {
		g.setClip(x, y, sx, sy);
		g.setColor(0xEED1A4);
		g.fillRect(x, y, sx, sy);
		g.setClip(0, 0, 128, 128);
	}
	
	public final void paintItem(Graphics g,short[] item, int x, int y, int offsetX, int offsetY, int sx, int sy,int type,int e) {
		if (type == -1) {
			// Draws four facing layers in a fixed order, alternating overlayImage and
			// foregroundImage, so the later ones cover the earlier ones.
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 2, 18, overlayImage);
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 1, 17, foregroundImage);
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 3, 17, foregroundImage);
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 3, 18, overlayImage);

		} else if (type == 101) {
			// bar background, then the scaled part in red
			g.setClip(0, 0, 128, 128);
			// Draws a black background of full width sx, then a red part whose width comes from
			// scaleValue.
			SpriteRenderer.fillRect(g, offsetX, offsetY, sx, sy, 0);
			SpriteRenderer.fillRect(g, offsetX, offsetY, scaleValue(sx), sy, 0xFF0000);
				return;
		} else if (type == 102) {
			short[] sprite= renderer.createSprite(x + offsetX, y + offsetY, 23, 10, 1, 0,-1, 0);
			renderer.drawSprite(g, sprite);
		} else if (type == 103) {
							// Splits item[16] into digits: for 347, type 103 draws 3, 104 draws 4
							// and 106 draws 7. For 47 they draw 4 and 7, and 106 draws nothing. A
							// value of 0 draws nothing because n must be positive.
							int n=0;
							if(item[16]<10)
								n=item[16];
							else if(item[16]<100)
								n=item[16]/10;
							else
								n=item[16]/100;
							if(n>0){
								short[] sprite= renderer.createSprite(x + offsetX, y + offsetY, 29, n, 1, 0,-1, 0);
								renderer.drawSprite(g, sprite);											
							}
	
		} else if (type == 104) {
							int n=0;
							if(item[16]<10) return;
							else if(item[16]<100) n=item[16]%10;
							else n=item[16]%100/10;
							if(n>=0){
								short[] sprite= renderer.createSprite(x + offsetX, y + offsetY, 29, n, 1, 0,-1, 0);
								renderer.drawSprite(g, sprite);											
							}
	
		} else if (type == 105) {
							// Frame 1 of group 24 is shown when item[17] is 0, and frame 2
							// otherwise.
							short[] sprite= renderer.createSprite(x + offsetX, y + offsetY, 24, item[17]==0?1:2, 1, 0,-1, 0);
							renderer.drawSprite(g, sprite);
		} else if (type == 106) {
							if(item[16]<10) return;
							else if(item[16]<100) return;
							else {
								int n=item[16]%100%10;									
							short[] sprite= renderer.createSprite(x + offsetX, y + offsetY, 29, n, 1, 0,-1, 0);
							renderer.drawSprite(g, sprite);
							}
	
		} else if (type == 107) {
			
			// Same highlight as fillBox, written out here; types 108 to 111 highlight the row
			// matching categoryTab, equipRow, itemRow or pauseIndex.
			if (frameIndex == e) {
				g.setClip(offsetX+x, offsetY+y, sx, sy);
				g.setColor(0xEED1A4);
				g.fillRect(offsetX+x, offsetY+y, sx, sy);
				g.setClip(0, 0, 128, 128);
			}
		} else if (type == 108) {
			if (categoryTab == e) {
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		} else if (type == 109) {
			if (equipRow == e) {
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		} else if (type == 110) {
			if(itemRow == e){
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		} else if (type == 111) {
			if (pauseIndex == e) {
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		}
	}
	/**
	 * Scales e by frame out of 1800: with e = 60 and frame = 900 it returns 30, half the bar.
	 */
	private int scaleValue(int e) {
		return e*frame/1800;
	}

	public final void paintAnimation(Graphics g, int offsetY, int animType) {
		switch (animType) {
			case 101 :				
					// Drawing stops once scrollLimit reaches 148, but the counter keeps growing.
					// From -20, the image is drawn at -20, -15 and so on up to 145, which is 34
					// frames.
					if(scrollLimit<148)
					renderer.drawSpriteAt(g, backgroundImage , scrollLimit, offsetY);
				 	scrollLimit = scrollLimit + 5;
			return;
		}
	}
    /*
     * Draws the text for one element of a game screen on each call. paintItem switches on a numeric
     * kind and draws a fixed label, a counter, a wrapped paragraph or one row of a scrolling list.
     * Lists and wrapped texts are built on the first paint that needs them and are then cached in
     * fields guarded by flags such as layoutBuilt, filteredListBuilt, categoryListBuilt,
     * slotDescShown, typing and hasNotice. Nothing in paintItem resets those flags, so they must
     * be cleared when the selection changes or the old text keeps showing. All strings come from
     * renderer.names, indexed by a group number and then an entry number.
     */

    /**
     * Prompt text copied from dialogLines by opcodes 16 and 29. labelWide is true only when their
     * optional trailing argument equals 1.
     */
    String label;
    /**
     * Index of the entry that cases 25-28 found for the current equipRow, or -1 when none
     * matched; case 19 draws nothing on -1.
     */
    int equippedIndex;
    String[] lines;
    String[] cachedTexts;
    boolean hasNotice;
    int entryIndex;
    int buttonCount;
    int[] infoPageState;
    /**
     * Name group holding the list entries of each category. categoryDescGroups holds the matching
     * description group, always one higher: 11 and 12, 7 and 8, 9 and 10, 5 and 6.
     * Maps an entry type 0 to 4 onto a renderer.names table. Types 2 and 4 both map to table 9, so
     * the lists that merge those types read one name table.
     */
    static final int[] categoryTypes = {
        11, 7, 9, 5, 9
    };
    /**
     * Maps categoryTab to a category. For example, categoryTab 1 gives category 3, which reads
     * list names from group 5 and descriptions from group 6.
     */
    static final int[] tabCategories = {
        0, 3, 1, 2
    };
    static final int[] categoryDescGroups = {
        12, 8, 10, 6, 10
    };

    // Draws the text of one screen element; kind selects what is drawn.
    public final void paintItem(Graphics g, short[] item, int tx, int ty, int x,
            int y, int width, int height, int style, int depth, int rgb, int shadowRgb, int anchor, int kind) {
        // Holds the string a case picks before it is wrapped or drawn.
        String s = null;
        // Single-line labels are drawn at (tx+x, ty+y) with a fixed anchor of 20. Wrapped
        // paragraphs are drawn at the center (x+width/2, y+height/2) with the caller's anchor. Any
        // kind not listed here draws nothing.
        switch(kind) {
        case 101:
            // Wraps label and computes its layout once, then reuses both on later paints.
            if(dialogText == null) {
                dialogText = wrapText(font, new String[] { label }, width);
                dialogTextState = createTextState(font, StageBase.fontMetrics, dialogText, width, height, 0, 0, true, 0);
            }
            drawList(g, dialogText, dialogTextState, x, y, style, depth, rgb, shadowRgb, anchor);
            break;
        case 106:
            // Builds the list for phase 1 or phase 3 only. In any other phase layoutBuilt stays
            // false and nothing is drawn.
            if(layoutBuilt == false && actionPhase == 1){
                buildSkillList(width, height, currentHero);
                layoutBuilt = true;
            }else if(layoutBuilt == false && actionPhase == 3){
                buildBattleItemList(width, height, buttonCount);
                layoutBuilt = true;
            }
            // Both phases share listState under one flag, so a change of actionPhase needs
            // layoutBuilt cleared first, or the old layout is used for the other label array.
            if(actionPhase == 1){
                drawTextLines(g, x, y, skillLabels, listState, style, depth, rgb, shadowRgb, listRow, 20);
                break;
            }else if(actionPhase == 3){
                drawTextLines(g, x, y, listLabels, listState, style, depth, rgb, shadowRgb, listRow, 20);
                break;
            }
            break;
        case 108:
            // Shows slot 16 with an explicit sign when it is positive: 3 becomes "+3", -2 stays
            // "-2" and 0 shows as "0".
            SpriteRenderer.drawText(g, (item[16] > 0 ? "+" : "") + (item[16]), tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 107:
            if(actionPhase == 3 && listSources != null && listSources.length > 0){
                Vector v = activeItems;
                int index;

                // Stops when the row of listSources points past the end of activeItems.
                if((index = listSources[listIndex][0]) >= v.size()){
                    break;
                }
                // Looks up the description through the entry's category in categoryDescGroups; a name
                // index beyond that group yields an empty string.
                s = ((short[])v.elementAt(index))[1] >= renderer.names[categoryDescGroups[((short[])v.elementAt(index))[0]]].length ? "" : renderer.names[categoryDescGroups[((short[])v.elementAt(index))[0]]][((short[])v.elementAt(index))[1]];
                String[] wrapped = wrapText(font, new String[] { s }, width);
                renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length, style, depth, rgb, shadowRgb, 20);
                break;
            }else if(actionPhase == 1){
                short[] skills;

                // The skill list is chosen by the unitSkillList slot of currentHero, and listIndex picks
                // the slot inside it.
                skills = (short[])skillLists.elementAt(currentHero[super.unitSkillList]);
                s = skills[listIndex] >= renderer.names[14].length ? "" : renderer.names[14][skills[listIndex]];
                String[] wrapped = wrapText(font, new String[] { s }, width);
                renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length, style, depth, rgb, shadowRgb, 20);
                break;
            }
            break;
        case 78:
            // Shows a one-based position, so unitIndex 0 in a list of 5 reads "1/5".
            SpriteRenderer.drawText(g, (unitIndex + 1) + "/" + unitList.size(), tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 77:
            SpriteRenderer.drawText(g, "" + levelStats[currentUnit[super.unitLevel]][currentUnit[super.unitKind]][4], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 71:
            if(mode == 53){
                SpriteRenderer.drawText(g, "" + (currentUnit[super.unitLevel] + 1), tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
                break;
            }else if(mode == 16){
                SpriteRenderer.drawText(g, "" + (cursorUnit[super.unitLevel] + 1), tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
                break;
            }
            break;
        case 60:
            SpriteRenderer.drawText(g, renderer.names[2][currentUnit[super.unitKind]], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 59:
            if(typing == false) {
                if(listLabels == null || listLabels.length == 0)
                    break;
                //get item index
                s = firstWord(listLabels[categoryIndex]);
                int index = 0;
                // Linear search of the category's name group. In a group of 6 entries with no
                // match, index ends at 6 and entryIndex becomes -1.
                while(
                    index < renderer.names[categoryTypes[tabCategories[categoryTab]]].length
                        && !s.equals(renderer.names[categoryTypes[tabCategories[categoryTab]]][index])
                )
                    index++;
                entryIndex = index < renderer.names[categoryTypes[tabCategories[categoryTab]]].length ? index : -1;
                typing = true;
                // create layout
                if(entryIndex != -1) {
                    // A description group with one entry or fewer gives an empty description
                    // instead of a lookup.
                    descriptionLines= renderer.names[categoryDescGroups[tabCategories[categoryTab]]].length>1
                        ?wrapText(font, new String[] { renderer.names[categoryDescGroups[tabCategories[categoryTab]]][entryIndex] }, width)
                        :new String[] {""};
                } else
                    descriptionLines = new String[] { "" };
                // Lays out the description once; typing keeps it until it is cleared.
                descriptionState = createTextState(font, StageBase.fontMetrics, descriptionLines, width, height, 0, 0, false, 0);
            }
            // draw desc screen
            drawList(g, descriptionLines, descriptionState, x+(width>>1), y+(height>>1), style, depth, rgb, shadowRgb, anchor);
            break;
        case 56:
            SpriteRenderer.drawText(g, renderer.names[15][stageIndex], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 55:
            // Cases 47-55 and 109-113 each draw one fixed entry of names[1].
            SpriteRenderer.drawText(g, renderer.names[1][8], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 54: {
            String[] wrapped = wrapText(font, introText[areaIndex][stageIndex], width);
            renderer.drawTextLines(g, wrapped, x+(width>>1), y+(height>>1), 0, wrapped.length , style, depth, rgb, shadowRgb, anchor);
            break;
        }
        case 53:
            SpriteRenderer.drawText(g, renderer.names[1][9], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 52: {
            String[] wrapped = wrapText(font, endText[areaIndex][stageIndex], width);
            renderer.drawTextLines(g, wrapped, x+(width>>1), y+(height>>1), 0, wrapped.length , style, depth, rgb, shadowRgb, anchor);
            break;
        }
        case 51:
            SpriteRenderer.drawText(g, renderer.names[1][10], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 50:
            SpriteRenderer.drawText(g, renderer.names[1][11], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 49:
            SpriteRenderer.drawText(g, renderer.names[1][12], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 48:
            SpriteRenderer.drawText(g, renderer.names[1][13], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 47:
            SpriteRenderer.drawText(g, renderer.names[1][14], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 43: {
            // messageIndex must stay within the 40 slots of messageLines.
            s = messageLines[messageIndex];
            String[] wrapped = wrapText(font, new String[] { s }, width);
            renderer.drawTextLines(g, wrapped, x+(width>>1), y+(height>>1), 0, wrapped.length , style, depth, rgb, shadowRgb, anchor);
            break;
        }
        case 42:
            // Builds names[24][saveInfo[3]], then names[0][28], then the number in saveInfo[4], then
            // names[0][29] as one line.
            if(saveInfo[3] >= 0)
                SpriteRenderer.drawText(g, new StringBuffer().append(renderer.names[24][saveInfo[3]]).append(renderer.names[0][28]).append(saveInfo[4]).append(renderer.names[0][29]).toString(), tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 41:
            if(saveInfo[2] >= 0)
                SpriteRenderer.drawText(g, renderer.names[15][saveInfo[2]], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 40:
            if(saveInfo[1] >= 0)
                SpriteRenderer.drawText(g, renderer.names[15][saveInfo[1]], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 39:
            if(saveInfo[0] >= 0)
                SpriteRenderer.drawText(g, renderer.names[15][saveInfo[0]], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 35: {
            String[] wrapped;
            // Stage 7 with battleWon set scrolls names[23]; every other case scrolls names[17].
            if(stageIndex == 7 && battleWon) {
                if((wrapped = wrapText(font, renderer.names[23], width)) != null) {
                    g.setClip(x, y, width, height);
                    // Stops at (lines+3)*fontHeight - height. For example, 20 lines with a
                    // 12-pixel font in a 200-pixel box stop at 276-200 = 76, advancing one pixel
                    // per paint.
                    if(textScroll < ((wrapped.length + 3) * font.getHeight()) - height)
                        textScroll++;
                    renderer.drawTextLines(g, wrapped, x, y - textScroll, 0, wrapped.length , style, depth, rgb, shadowRgb, 20);
                }
            } else {
                if((wrapped = wrapText(font, renderer.names[17], width)) != null) {
                    g.setClip(x, y, width, height);
                    // Steps by 2 up to lines*fontHeight - height + 40. The same 20 lines, 12-pixel
                    // font and 200-pixel box stop at 240-200+40 = 80.
                    if(textScroll < ((wrapped.length * font.getHeight()) - height) + 40)
                        textScroll+=2;
                    renderer.drawTextLines(g, wrapped, x, y - textScroll, 0, wrapped.length , style, depth, rgb, shadowRgb, 20);
                }
            }
            break;
        }
        case 113:
            SpriteRenderer.drawText(g, renderer.names[1][4], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 112:
            SpriteRenderer.drawText(g, renderer.names[1][3], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 111:
            SpriteRenderer.drawText(g, renderer.names[1][2], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 110:
            SpriteRenderer.drawText(g, renderer.names[1][1], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 109:
            SpriteRenderer.drawText(g, renderer.names[1][0], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 33:
            break;
        case 102:
            // Draws the current entry of titleItems centered in the box.
            SpriteRenderer.drawText(g, (String)titleItems.elementAt(titleIndex), x+(width>>1), y+(height>>1), style, depth, rgb, shadowRgb, anchor);
            break;
        case 30: {
            // With active false, titleIndex 3 becomes 4 and shows names[18]; pages 5 and 6 show
            // names[19] and names[20].
            int menuIndex = titleIndex;
            if(!active)
                menuIndex++;
            switch(menuIndex) {
            case 4:
                // hasNotice is shared by the three pages, so whichever page builds first stays
                // cached until hasNotice is cleared.
                if(hasNotice == false) {
                    lines = wrapText(font, renderer.names[18], width);
                    infoPageState = createListState(font, lines, width, height, 20);
                    hasNotice = true;
                }
                drawTextLines(g, x, y, lines, infoPageState, style, depth, rgb, shadowRgb, -1, anchor);
                break;
            case 5:
                if(hasNotice == false) {
                    lines = wrapText(font, renderer.names[19], width);
                    infoPageState = createListState(font, lines, width, height, 20);
                    hasNotice = true;
                }
                // Pages 5 and 6 start at the horizontal center, while page 4 starts at x.
                drawTextLines(g, x + (width >> 1), y, lines, infoPageState, style, depth, rgb, shadowRgb, -1, anchor);
                break;
            case 6:
                if(hasNotice == false) {
                    lines = wrapText(font, renderer.names[20], width);
                    infoPageState = createListState(font, lines, width, height, 20);
                    hasNotice = true;
                }
                drawTextLines(g, x + (width >> 1), y, lines, infoPageState, style, depth, rgb, shadowRgb, -1, anchor);
                break;
            }
            break;
        }
        case 29: {
            // Uses the same shifted index as case 30 to show the matching title from names[0].
            int menuIndex = titleIndex;
            if(!active)
                menuIndex++;
            switch(menuIndex) {
            case 4:
                SpriteRenderer.drawText(g, renderer.names[0][4], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
                break;
            case 5:
                SpriteRenderer.drawText(g, renderer.names[0][5], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
                break;
            case 6:
                SpriteRenderer.drawText(g, renderer.names[0][10], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
                break;
            }
            break;
        }
        case 28: {
            Vector entries;
            // Case 28 shows the first entry of type 3 from names[5]. The return ends the call at
            // the first match.
            if(openedFromBattle)
                entries = ((Vector)battleEquipment.elementAt(currentUnit[super.unitEquipGroup]));
            else
                entries = ((Vector)unitEquipment.elementAt(currentUnit[super.unitEquipGroup]));

            for(int i = 0; i < entries.size(); i++){
                short[] entry;
                if((entry = (short[])entries.elementAt(i))[0] == 3){
                    SpriteRenderer.drawText(g, renderer.names[5][entry[1]], x, y, style, depth, rgb, shadowRgb, anchor);
                    // equippedIndex is recorded only by the case whose equipRow is active, so the
                    // other three cases draw without moving it.
                    if(equipRow == 0)
                        equippedIndex = i;
                    return;
                }
            }

            // No entry of this type exists, so the active case marks equippedIndex as -1 and case 19
            // then draws nothing.
            if(equipRow == 0)
                equippedIndex = -1;
            break;
        }
        case 27: {
            Vector entries;
            if(openedFromBattle)
                entries = ((Vector)battleEquipment.elementAt(currentUnit[super.unitEquipGroup]));
            else
                entries = ((Vector)unitEquipment.elementAt(currentUnit[super.unitEquipGroup]));

            for(int i = 0; i < entries.size(); i++){
                short[] entry;
                // Type 1 entries use names[7] and are recorded when equipRow is 1.
                if((entry = (short[])entries.elementAt(i))[0] == 1){
                    SpriteRenderer.drawText(g, renderer.names[7][entry[1]], x, y, style, depth, rgb, shadowRgb, anchor);
                    if(equipRow == 1)
                        equippedIndex = i;
                    return;
                }
            }

            if(equipRow == 1)
                equippedIndex = -1;
            break;
        }
        case 26: {
            Vector entries;
            if(openedFromBattle)
                entries = ((Vector)battleEquipment.elementAt(currentUnit[super.unitEquipGroup]));
            else
                entries = ((Vector)unitEquipment.elementAt(currentUnit[super.unitEquipGroup]));

            for(int i = 0; i < entries.size(); i++){
                short[] entry;
                // Type 2 entries use names[9] and are recorded when equipRow is 2.
                if((entry = (short[])entries.elementAt(i))[0] == 2){
                    SpriteRenderer.drawText(g, renderer.names[9][entry[1]], x, y, style, depth, rgb, shadowRgb, anchor);
                    if(equipRow == 2)
                        equippedIndex = i;
                    return;
                }
            }

            if(equipRow == 2)
                equippedIndex = -1;
            break;
        }
        case 25: {
            Vector entries;
            if(openedFromBattle)
                entries = ((Vector)battleEquipment.elementAt(currentUnit[super.unitEquipGroup]));
            else
                entries = ((Vector)unitEquipment.elementAt(currentUnit[super.unitEquipGroup]));

            for(int i = 0; i < entries.size(); i++){
                short[] entry;
                // Type 4 entries also use names[9] and are recorded when equipRow is 3.
                if((entry = (short[])entries.elementAt(i))[0] == 4){
                    SpriteRenderer.drawText(g, renderer.names[9][entry[1]], x, y, style, depth, rgb, shadowRgb, anchor);
                    if(equipRow == 3)
                        equippedIndex = i;
                    return;
                }
            }

            if(equipRow == 3)
                equippedIndex = -1;
            break;
        }
        case 24:
            // The first paint only builds skillLabels and draws nothing; rows appear from the next
            // paint on.
            if(layoutBuilt == false){
                // create layout
                loadSkillLabels(currentUnit);
                layoutBuilt = true;
                break;
            }
            // The row index is 0 + skillListIndex - equipRow, so skillListIndex 5 with equipRow 2 shows
            // skillLabels[3]. Cases 23, 22 and 21 add 1, 2 and 3.
            if(skillLabels.length > 0 + skillListIndex - equipRow)
                SpriteRenderer.drawText(g, skillLabels[0 + skillListIndex - equipRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 23:
            if(layoutBuilt == false) {
                // create layout
                loadSkillLabels(currentUnit);
                layoutBuilt = true;
                break;
            }
            if(skillLabels.length > 1 + skillListIndex  - equipRow)
                SpriteRenderer.drawText(g, skillLabels[1 + skillListIndex  - equipRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 22:
            if(layoutBuilt == false){
                // create layout
                loadSkillLabels(currentUnit);
                layoutBuilt = true;
                break;
            }
            if(skillLabels.length > 2 + skillListIndex - equipRow)
                SpriteRenderer.drawText(g, skillLabels[2 + skillListIndex - equipRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            break;
        case 21:
            if(layoutBuilt == false){
                // create layout
                loadSkillLabels(currentUnit);
                layoutBuilt = true;
                break;
            }
            if(skillLabels.length > 3 + skillListIndex - equipRow) {
                SpriteRenderer.drawText(g, skillLabels[3 + skillListIndex - equipRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            }
            break;
        case 20: {
            s = "";
            short[] skills = (short[])skillLists.elementAt(currentUnit[super.unitSkillList]);
            // Slots below the count at unitSkillCount show their name; at or past the count, the last
            // entry of names[14] is shown. For example, a count of 3 with skillListIndex 3 shows that
            // last entry.
            if(skillListIndex < currentUnit[super.unitSkillCount]) {
                s = skills[skillListIndex] >= renderer.names[14].length ? "" : renderer.names[14][skills[skillListIndex]];
            } else {
                s = renderer.names[14].length > 0 ? renderer.names[14][renderer.names[14].length-1] : "";
            }
            String[] wrapped = wrapText(font, new String[] { s }, width);
            renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length , style, depth, rgb, shadowRgb, 20);
            break;
        }
        case 19:
            if(equippedIndex == -1)
                break;

            if(slotDescShown == false) {
                s = "";
                Vector v;

                if(openedFromBattle)
                    v = ((Vector)battleEquipment.elementAt(currentUnit[super.unitEquipGroup]));
                else
                    v = ((Vector)unitEquipment.elementAt(currentUnit[super.unitEquipGroup]));
                // equipRow 0, 1 and 2 or 3 choose name groups 6, 8 and 10; any other value
                // leaves group 0.
                int nameGroup = 0;
                if(equipRow == 0)
                    nameGroup = 6;
                else if(equipRow == 1)
                    nameGroup = 8;
                else if(equipRow == 2 || equipRow == 3)
                    nameGroup = 10;
                // A equippedIndex beyond the entry list leaves the text empty.
                if(equippedIndex < v.size()) {
                    s = renderer.names[nameGroup].length > 1 ? renderer.names[nameGroup][((short[])v.elementAt(equippedIndex))[1]] : "";
                }
                // The wrapped text is kept until slotDescShown is cleared, even if equippedIndex
                // changes.
                cachedTexts = wrapText(font, new String[] { s }, width);
                slotDescShown = true;
            }
            renderer.drawTextLines(g, cachedTexts, x, y, 0, cachedTexts.length, style, depth, rgb, shadowRgb, 20);
            break;
        case 18:
            if(filteredListBuilt == false){
                int entryType = 0;
                // equipRow 0 to 3 map to entry types 3, 1, 2 and 4, the same types cases 28, 27,
                // 26 and 25 look for.
                if(equipRow == 0)
                    entryType = 3;
                else if(equipRow == 1)
                    entryType = 1;
                else if(equipRow == 2)
                    entryType = 2;
                else if(equipRow == 3)
                    entryType = 4;
                // create layout
                buildFilteredList(entryType);

                filteredListBuilt = true;
                break;
            }
            // The row index is 0 + itemIndex - itemRow; cases 17, 16 and 15 add 1, 2 and 3.
            if(listLabels.length > 0 + itemIndex - itemRow) {
                SpriteRenderer.drawText(g, listLabels[0 + itemIndex - itemRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            }
            break;
        case 17:
            if(filteredListBuilt == false){
                int entryType = 0;
                if(equipRow == 0)
                    entryType = 3;
                else if(equipRow == 1)
                    entryType = 1;
                else if(equipRow == 2)
                    entryType = 2;
                else if(equipRow == 3)
                    entryType = 4;
                // create layout
                buildFilteredList(entryType);

                filteredListBuilt = true;
                break;
            }
            if(listLabels.length > 1 + itemIndex - itemRow) {
                SpriteRenderer.drawText(g, listLabels[1 + itemIndex - itemRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            }
            break;
        case 16:
            if(filteredListBuilt == false){
                // create layout
                int entryType = 0;
                if(equipRow == 0)
                    entryType = 3;
                else if(equipRow == 1)
                    entryType = 1;
                else if(equipRow == 2)
                    entryType = 2;
                else if(equipRow == 3)
                    entryType = 4;
                buildFilteredList(entryType);

                filteredListBuilt = true;
                break;
            }
            if(listLabels.length > 2 + itemIndex - itemRow) {
                SpriteRenderer.drawText(g, listLabels[2 + itemIndex - itemRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            }
            break;
        case 15:
            if(filteredListBuilt == false){
                // create layout
                int entryType = 0;
                if(equipRow == 0)
                    entryType = 3;
                else if(equipRow == 1)
                    entryType = 1;
                else if(equipRow == 2)
                    entryType = 2;
                else if(equipRow == 3)
                    entryType = 4;
                buildFilteredList(entryType);

                filteredListBuilt = true;
                break;
            }
            if(listLabels.length > 3 + itemIndex - itemRow) {
                SpriteRenderer.drawText(g, listLabels[3 + itemIndex - itemRow], tx+x, ty+y, style, depth, rgb, shadowRgb, 20);
            }
            break;
        case 14: {
            if(listSources == null || listSources.length == 0)
                break;
            int nameGroup = 0;
            if(equipRow == 0)
                nameGroup = 6;
            else if(equipRow == 1)
                nameGroup = 8;
            else if(equipRow == 2 || equipRow == 3)
                nameGroup = 10;
            // The first column of the listSources row at itemIndex is the name index within the
            // group chosen by equipRow.
            s = renderer.names[nameGroup].length > 1 ? renderer.names[nameGroup][listSources[itemIndex][0]] : "";
            String[] wrapped = wrapText(font, new String[] { s }, width);
            renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length , style, depth, rgb, shadowRgb, 20);
            break;
        }
        case 12:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(tabCategories[categoryTab]);

                categoryListBuilt = true;
                break;
            }
            if(listLabels.length > 1 + categoryIndex - categoryRow) {
                // Case 12 shows visible row 1 and uses the fixed color 0xff0000 in place of rgb when
                // categoryRow is 1. For example, categoryIndex 4 with categoryRow 1 shows listLabels[4].
                SpriteRenderer.drawText(g, listLabels[1 + categoryIndex - categoryRow], tx+x, ty+y, style, depth, categoryRow == 1 ? 0xff0000 : rgb, shadowRgb, 20);
            }
            break;
        case 13:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(tabCategories[categoryTab]);

                categoryListBuilt = true;
                break;
            }
            if(listLabels.length > 0 + categoryIndex - categoryRow) {
                // Case 13 is visible row 0, case 11 is row 2 and case 10 is row 3; each is
                // highlighted when categoryRow equals its row.
                SpriteRenderer.drawText(g, listLabels[0 + categoryIndex - categoryRow], tx+x, ty+y, style, depth, categoryRow == 0 ? 0xff0000 : rgb, shadowRgb, 20);
            }
            break;
        case 11:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(tabCategories[categoryTab]);

                categoryListBuilt = true;
                break;
            }
            if(listLabels.length > 2 + categoryIndex - categoryRow) {
                SpriteRenderer.drawText(g, listLabels[2 + categoryIndex - categoryRow], tx+x, ty+y, style, depth, categoryRow == 2 ? 0xff0000 : rgb, shadowRgb, 20);
            }
            break;
        case 10:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(tabCategories[categoryTab]);

                categoryListBuilt = true;
                break;
            }
            if(listLabels.length > 3 + categoryIndex - categoryRow) {
                SpriteRenderer.drawText(g, listLabels[3 + categoryIndex - categoryRow], tx+x, ty+y, style, depth, categoryRow == 3 ? 0xff0000 : rgb, shadowRgb, 20);
            }
            break;
        }
    }
    /*
     * Runs units on a tiled map, where each unit is a short[] record in sprites and its fields are
     * reached through the index fields inherited from StageBase. Movement changes a unit's absolute
     * pixel position along with its tile index and in-tile remainder, and the view scrolls through
     * mapView only while the unit is far enough from the screen edges. Per-unit lists (moveList,
     * skillLists, unitEquipment) are rebuilt from sprites, and each unit stores its own slot in them. Level
     * tables drive hit chance, damage and level-up. A level-up refills the unit's unlocked frame
     * entries and queues status lines into messageLines through messageIndex and messageLineCount.
     */

    int p_tick = 0;
    String statusText;
    int last_ix;
    boolean isBattleOver = false;
    int[] labelMoveArray;
    String[] labelArray;
    boolean isUnitSelected = false;
    int maxRowWidth;
    int chaseStepX;
    int chaseStepY;
    /**
     * Number of 20-pixel steps stepXTowardTarget scrolls; a positive value scrolls right, and zero
     * or a negative value scrolls left.
     * View column in 20-pixel cells, set by setCursorFromUnit.
     */
    int chaseOffsetX = -1;
    int chaseOffsetY = -1;
    /**
     * Leftover horizontal scroll applied once, when chaseStepX reaches chaseOffsetX.
     * Pixel remainder inside the cell of column chaseOffsetX.
     */
    int scrollRemainderX;
    int scrollRemainderY;
    Vector newSkillNames;
    /**
     * Maps a textId in addItemGainMessage to a row of names; only textIds 0–4 are valid.
     */
    static final int[] itemNameGroups = {11, 7, 9, 5, 9};

    /**
     * Creates a sprite at pixel origin 0,0 with fixed default arguments; the add*Message methods use
     * it for the marker kept in messageSprite.
     */
    private short[] spawnSprite(int spriteId, int layerId, int animId) {
        return this.renderer.createSprite(0, 0, spriteId, layerId, animId, 0, -1, 0);
    }

    /**
     * Places the new sprite at m[1]+dx, m[2]+dy, which are the pixel coordinates of another sprite
     * record.
     */
    private short[] spawnRelativeSprite(int spriteId, int layerId, int animId, short[] m, int dx, int dy, int size) {
        return this.renderer.createSpriteWithSize(m[this.pixelX] + dx, m[this.pixelY] + dy, spriteId, layerId, animId, 0, -1, 0, size);
    }

    private short[] spawnSpriteFromState(int spriteId, int layerId, int animId, short[] m, int dx, int dy) {
        return this.renderer.createSprite(m[this.pixelX] + dx, m[this.pixelY] + dy, spriteId, layerId, animId, 0, -1, 0);
    }

    /**
     * Converts tile coordinates m[0], m[1] to pixels (tile times tileSize plus the backdrop
     * offset), creates a size-7 sprite there, and stores tag in slot 20 of the new record.
     */
    private short[] spawnSpriteNearTileUnit(int spriteId, int layerId, int animId, short[] m, int dx, int dy, int tag) {
        short[] sprite;
        (sprite = this.renderer.createSpriteWithSize(m[0] * TiledMapView.tileSize[0] + offsetX + dx, m[1] * TiledMapView.tileSize[1] + offsetY + dy, spriteId, layerId, animId, 0, -1, 0, 7))[20] = (short)tag;
        return sprite;
    }

    /**
     * Reserves one header slot plus one slot per newSkillNames entry: with no queue (messageIndex -1)
     * writing starts at 0, otherwise it appends at messageLineCount. Example: messageIndex 0, messageLineCount 2
     * and one newSkillNames entry give firstLine 2 and messageLineCount 4, and slots 2 and 3 are written.
     * newSkillNames must already hold this level's new names, which fillSkillList sets.
     */
    private void addLevelUpMessages(short[] sprite) {
        int firstLine = this.messageIndex > -1 ? this.messageLineCount : 0;
        this.messageLineCount = this.messageIndex > -1 ? this.messageLineCount + 1 + this.newSkillNames.size() : 1 + this.newSkillNames.size();
        if (this.messageIndex == -1) this.messageIndex = 0;

        this.showingMessages = true;
        this.messageSprite = spawnSprite(32, 3, 1);
        // The displayed level is unitLevel + 1, because stored levels start at 0.
        this.messageLines[firstLine] = this.renderer.names[2][sprite[this.unitKind]] + this.renderer.names[16][1] + (sprite[this.unitLevel] + 1) + this.renderer.names[16][3];
        for (int i = 0; i < this.newSkillNames.size(); i++) {
            this.messageLines[firstLine + i + 1] = this.renderer.names[2][sprite[this.unitKind]] + this.renderer.names[16][2] + this.newSkillNames.elementAt(i);
        }
    }

    /**
     * Reserves a single messageLines slot the same way addLevelUpMessages does; i 0 writes a fixed
     * line, and i 1 embeds the round counter roundNumber.
     */
    private void addStatusMessage(int i) {
        int firstLine = this.messageIndex > -1 ? this.messageLineCount : 0;
        this.messageLineCount = this.messageIndex > -1 ? this.messageLineCount + 1 : 1;
        if (this.messageIndex == -1) this.messageIndex = 0;

        this.showingMessages = true;
        if (i == 0) {
            this.messageSprite = spawnSprite(32, 3, 1);
            this.messageLines[firstLine] = this.renderer.names[16][14];
        } else if (i == 1) {
            this.messageSprite = spawnSprite(32, 3, 1);
            this.messageLines[firstLine] = this.renderer.names[16][15] + this.roundNumber + this.renderer.names[16][16];
        }
    }

    /**
     * Any exception thrown while building the line is discarded, so an out-of-range textId or
     * textIndex adds no message text.
     */
    private void addItemGainMessage(int textId, int textIndex) {
        try {
            int firstLine = this.messageIndex > -1 ? this.messageLineCount : 0;
            this.messageLineCount = this.messageIndex > -1 ? this.messageLineCount + 1 : 1;
            if (this.messageIndex == -1) this.messageIndex = 0;

            this.showingMessages = true;
            this.messageSprite = spawnSprite(32, 3, 1);
            this.messageLines[firstLine] = this.renderer.names[16][0] + this.renderer.names[itemNameGroups[textId]][textIndex];
        }
        catch (Exception e) {
        }
    }

    /**
     * itemTable[kind][id][2] selects a names[16] entry counted from index 4, and
     * itemTable[kind][id][1] is printed as a number between two fixed fragments.
     */
    private void addItemUseMessage(int kind, int id) {
        int firstLine = this.messageIndex > -1 ? this.messageLineCount : 0;
        this.messageLineCount = this.messageIndex > -1 ? this.messageLineCount + 1 : 1;
        if (this.messageIndex == -1) this.messageIndex = 0;

        this.showingMessages = true;
        this.messageSprite = spawnSprite(32, 3, 1);
        this.messageLines[firstLine] = this.renderer.names[16][4 + itemTable[kind][id][2]] + this.renderer.names[16][12] + itemTable[kind][id][1] + this.renderer.names[16][13];
    }

    // Wraps each line to maxWidth; "{...}" is measured as one token, and a wrapped line never starts with punctuation.
    private String[] wrapText(Font font, String[] lines, int maxWidth) {
        // Ends up holding the pixel width of the widest wrapped row across all input lines.
        this.maxRowWidth = 0;
        Vector wrapped = new Vector();

        for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
            String line = lines[lineIndex];
            int pos = 0;
            int lastStart = 0;
            // An empty input line still produces one empty output row, so blank lines are kept.
            if (line.length() != 0) {
                while (pos < line.length()) {
                    int width = 0;
                    int lastLength = 0;
                    String text = "";
                    int next;

                    // Adds tokens greedily until the next one would push the row's width past
                    // maxWidth; pos then points at the first token that did not fit.
                    for (; pos < line.length(); pos = next) {
                        String token = line.substring(pos, pos + 1);
                        next = pos + 1;
                        int close;
                        // A "{" that has a later "}" makes the enclosed text one token, which is
                        // measured and emitted without the braces; a "{" with no closing brace is
                        // an ordinary character.
                        if (token.equals("{") && (close = line.indexOf("}", pos)) != -1) {
                            token = line.substring(pos + 1, close);
                            next = close + 1;
                        }

                        int tokenWidth;
                        if ((tokenWidth = font.stringWidth(token)) + width > maxWidth) {
                            break;
                        }

                        width += tokenWidth;
                        text = new StringBuffer().append(text).append(token).toString();
                        lastLength = token.length();
                        // Start of the last accepted token, kept so the row can give that token
                        // back if the break lands on punctuation.
                        lastStart = pos;
                    }

                    // Backtracking applies only when the row broke inside the line, not at its
                    // start or end.
                    if (pos > 0 && pos < line.length()) {
                        String punctuation = ".,!?:，。！？：、》”";

                        // While the character at the break is punctuation, the last accepted token
                        // is removed and pos moves back to its start, so the punctuation begins
                        // the next row together with that token. Example: "Hi, you" breaking just
                        // before "," moves "i" down, so the next row starts with "i,".
                        while (pos > 0 && punctuation.indexOf(line.charAt(pos)) != -1) {
                            pos = lastStart;
                            text = text.substring(0, text.length() - lastLength);
                            lastStart--;
                        }
                    }

                    if (width > this.maxRowWidth) {
                        this.maxRowWidth = width;
                    }

                    wrapped.addElement(new String(text));
                }
            } else {
                wrapped.addElement(new String(""));
            }
        }

        // Copies the Vector into a fresh String[] of exactly the row count.
        String[] result = new String[wrapped.size()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = new String((String)wrapped.elementAt(i));
        }

        return result;
    }

    /**
     * Looks up the animation state for track m[7] at the given frame; when its first resolved
     * value is 17, it writes a pixel box: left m[16] = m[1]+v1, right m[17] = left+v3, top m[18] =
     * m[2]+v2, bottom m[19] = top+v4.
     */
    private boolean updateHitbox(short[] m, int frame) {
        short[] state;
        if (m[7] != -1 && (state = this.renderer.sequences[this.renderer.frameStarts[m[7]] + frame]) != null && this.renderer.resolveValue(state, 0) == 17) {
            m[16] = (short)(m[this.pixelX] + this.renderer.resolveValue(state, 1));
            m[18] = (short)(m[this.pixelY] + this.renderer.resolveValue(state, 2));
            m[17] = (short)(m[16] + this.renderer.resolveValue(state, 3));
            m[19] = (short)(m[18] + this.renderer.resolveValue(state, 4));
            return true;
        } else {
            // Without a box, min and max are inverted to the extremes, so hitboxesOverlap fails
            // against any box that does not span the whole short range.
            m[16] = 32767;
            m[17] = -32768;
            m[18] = 32767;
            m[19] = -32768;
            return false;
        }
    }

    /**
     * Inclusive axis-aligned overlap test on x range [16..17] and y range [18..19]; boxes that
     * only touch at an edge count as overlapping.
     */
    private static boolean hitboxesOverlap(short[] first, short[] second) {
        if (first[16] <= second[17] && first[17] >= second[16] && first[18] <= second[19] && first[19] >= second[18]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Facing codes are 3 right, 2 left, 1 down and 0 up, the same codes scrollView uses. x wins
     * when both deltas are non-zero, and a zero vector returns false and changes nothing.
     */
    private boolean moveSprite(short[] m, int dx, int dy) {
        int facing;
        if (dx != 0) {
            facing = dx > 0 ? 3 : 2;
        } else {
            if (dy == 0) {
                return false;
            }

            facing = dy > 0 ? 1 : 0;
        }

        m[this.unitFacing] = (short)facing;
        m[this.unitAnim] = m[this.unitFacing];
        return this.applyMove(m, dx, dy);
    }

    /**
     * Scroll flags come from the position before the move, so the view decision is taken before
     * updatePosition shifts the unit.
     */
    private boolean applyMove(short[] m, int dx, int dy) {
        this.updateScrollFlags(m);
        this.updatePosition(m, dx, dy);
        this.scrollView(dx, dy);
        return true;
    }

    /**
     * pixelX and pixelY hold absolute pixels, unitOffsetX and unitOffsetY the remainder inside the
     * tile, and unitTileX and unitTileY the tile index. A remainder above tileSize or below 0 carries
     * one tile, and only one carry happens per call. Example with tileSize 16: remainder 14 plus 4
     * gives 18, so it becomes 2 and the column goes up by 1.
     */
    private void updatePosition(short[] m, int dx, int dy) {
        if (dx != 0) {
            m[this.pixelX] += dx;
            m[this.unitOffsetX] += dx;
            if (m[this.unitOffsetX] > TiledMapView.tileSize[0]) {
                m[this.unitOffsetX] -= TiledMapView.tileSize[0];
                ++m[this.unitTileX];
            }

            if (m[this.unitOffsetX] < 0) {
                m[this.unitOffsetX] += TiledMapView.tileSize[0];
                --m[this.unitTileX];
            }
        }

        if (dy != 0) {
            m[this.pixelY] += dy;
            m[this.unitOffsetY] += dy;
            if (m[this.unitOffsetY] > TiledMapView.tileSize[1]) {
                m[this.unitOffsetY] -= TiledMapView.tileSize[1];
                ++m[this.unitTileY];
            }

            if (m[this.unitOffsetY] < 0) {
                m[this.unitOffsetY] += TiledMapView.tileSize[1];
                --m[this.unitTileY];
            }
        }

    }

    /**
     * Scrolls 20 pixels per call and returns true while steps remain; on the call where chaseStepX
     * equals chaseOffsetX it scrolls scrollRemainderX, steps past the target and returns false, and
     * later calls do nothing. Example: offset 3 from step 0 gives three 20-pixel scrolls, then the
     * leftover scroll, and chaseStepX ends at 4.
     */
    private boolean stepXTowardTarget() {
        if (this.chaseOffsetX > 0) {
            if (this.chaseStepX < this.chaseOffsetX) {
                this.scrollView(20, 0);
                ++this.chaseStepX;
                return true;
            }

            if (this.chaseStepX == this.chaseOffsetX) {
                this.scrollView(this.scrollRemainderX, 0);
                ++this.chaseStepX;
            }
        } else if (this.chaseStepX > this.chaseOffsetX) {
            this.scrollView(-20, 0);
            --this.chaseStepX;
            return true;
        } else if (this.chaseStepX == this.chaseOffsetX) {
            this.scrollView(this.scrollRemainderX, 0);
            --this.chaseStepX;
        }

        return false;
    }

    /**
     * Vertical counterpart of stepXTowardTarget, using chaseStepY, chaseOffsetY and
     * scrollRemainderY.
     */
    private boolean stepYTowardTarget() {
        if (this.chaseOffsetY > 0) {
            if (this.chaseStepY < this.chaseOffsetY) {
                this.scrollView(0, 20);
                ++this.chaseStepY;
                return true;
            }

            if (this.chaseStepY == this.chaseOffsetY) {
                this.scrollView(0, this.scrollRemainderY);
                ++this.chaseStepY;
            }
        } else if (this.chaseStepY > this.chaseOffsetY) {
            this.scrollView(0, -20);
            --this.chaseStepY;
            return true;
        } else if (this.chaseStepY == this.chaseOffsetY) {
            this.scrollView(0, this.scrollRemainderY);
            --this.chaseStepY;
        }

        return false;
    }

    /**
     * Tries one 12-pixel path step; the first failure sets unitStepState to 1, and after that this
     * method no longer tries to move the unit.
     */
    private void markIfBlocked(short[] m) {
        if (m[this.unitStepState] == 0 && !this.moveWithCollision(m, 12, 12)) {
            m[this.unitStepState] = 1;
        }

    }

    /**
     * Converts the deltas to the facing codes, then passes a positive magnitude with a direction
     * to mapView.scrollAmount. The vertical axis is handled before the horizontal one, and each axis
     * scrolls only if its flag allows. Example: dx -20 gives code 2 and scrollAmount(20, 2) when
     * canMoveLeft is set.
     */
    private void scrollView(int dx, int dy) {
        int horizontal;
        if (dx == 0) {
            horizontal = -1;
        } else {
            horizontal = dx > 0 ? 3 : 2;
        }

        int vertical;
        if (dy == 0) {
            vertical = -1;
        } else {
            vertical = dy > 0 ? 1 : 0;
        }

        if (vertical == 1 && this.canMoveDown) {
            this.mapView.scrollAmount(dy, 1);
        } else if (vertical == 0 && this.canMoveUp) {
            this.mapView.scrollAmount(-dy, 0);
        }

        if (horizontal == 3 && this.canMoveRight) {
            this.mapView.scrollAmount(dx, 3);
        } else if (horizontal == 2 && this.canMoveLeft) {
            this.mapView.scrollAmount(-dx, 2);
        }

    }

    /**
     * Within 64 pixels of either screen edge on an axis, scrolling on that axis is turned off in
     * both directions. Example: with a screen width of 240, x below 64 or above 176 stops
     * horizontal scrolling.
     */
    private void updateScrollFlags(short[] m) {
        this.canMoveDown = true;
        this.canMoveUp = true;
        this.canMoveLeft = true;
        this.canMoveRight = true;
        if (m[this.pixelX] < 64 || m[this.pixelX] > this.mapView.mapSize[0] - 64) {
            this.canMoveLeft = false;
            this.canMoveRight = false;
        }

        if (m[this.pixelY] < 64 || m[this.pixelY] > this.mapView.mapSize[1] - 64) {
            this.canMoveDown = false;
            this.canMoveUp = false;
        }

    }

    /**
     * Puts the unit at tile (tileX, tileY) with the backdrop offsets as its in-tile
     * remainder, and derives pixels from them. Example: tileSize 16, column 3 and offsetX 4 give
     * x 52.
     */
    private void setPosition(short[] m, int tileX, int tileY) {
        m[this.unitTileX] = (short)tileX;
        m[this.unitTileY] = (short)tileY;
        m[this.unitOffsetX] = (short)offsetX;
        m[this.unitOffsetY] = (short)offsetY;
        m[this.pixelX] = (short)(m[this.unitTileX] * TiledMapView.tileSize[0] + m[this.unitOffsetX]);
        m[this.pixelY] = (short)(m[this.unitTileY] * TiledMapView.tileSize[1] + m[this.unitOffsetY]);
    }

    /**
     * Walks the unit one step along a straight path from tile (unitStartX, unitStartY) to (unitDestX,
     * unitDestY). It returns true after a full step, and false when the unit is blocked or when a
     * short final step lands it exactly on the end tile's backdrop offset.
     */
    private boolean moveWithCollision(short[] m, int stepX, int stepY) {
        int tilesX = m[this.unitDestX] - m[this.unitStartX];
        int tilesY = m[this.unitDestY] - m[this.unitStartY];
        // Diagonal paths are refused outright.
        if (tilesX != 0 && tilesY != 0) {
            return false;
        } else if (tilesX > 0) {
            // Moving right: the unit must stay on the path's row and must not be past the end
            // column.
            if (m[this.unitTileX] > m[this.unitStartX] + tilesX) {
                return false;
            } else if (m[this.unitTileY] != m[this.unitStartY]) {
                return false;
            } else if (m[this.unitTileX] == m[this.unitStartX] + tilesX && m[this.unitOffsetX] >= offsetX) {
                return false;
            } else if (m[this.unitTileX] == m[this.unitStartX] + tilesX && offsetX - m[this.unitOffsetX] < stepX) {
                this.updateScrollFlags(m);
                this.scrollView(offsetX - m[this.unitOffsetX], 0);
                this.updatePosition(m, offsetX - m[this.unitOffsetX], 0);
                return false;
            } else {
                this.updateScrollFlags(m);
                this.scrollView(stepX, 0);
                this.updatePosition(m, stepX, 0);
                return true;
            }
        } else if (tilesX < 0) {
            if (m[this.unitTileX] < m[this.unitStartX] + tilesX) {
                return false;
            } else if (m[this.unitTileY] != m[this.unitStartY]) {
                return false;
            } else if (m[this.unitTileX] == m[this.unitStartX] + tilesX && m[this.unitOffsetX] <= offsetX) {
                return false;
            } else if (m[this.unitTileX] == m[this.unitStartX] + tilesX && m[this.unitOffsetX] - offsetX < stepX) {
                this.updateScrollFlags(m);
                this.scrollView(offsetX - m[this.unitOffsetX], 0);
                this.updatePosition(m, offsetX - m[this.unitOffsetX], 0);
                return false;
            } else {
                this.updateScrollFlags(m);
                this.scrollView(-stepX, 0);
                this.updatePosition(m, -stepX, 0);
                return true;
            }
        } else if (tilesY > 0) {
            if (m[this.unitTileY] > m[this.unitStartY] + tilesY) {
                return false;
            } else if (m[this.unitTileX] != m[this.unitStartX]) {
                return false;
            } else if (m[this.unitTileY] == m[this.unitStartY] + tilesY && m[this.unitOffsetY] >= offsetY) {
                return false;
            } else if (m[this.unitTileY] == m[this.unitStartY] + tilesY && offsetY - m[this.unitOffsetY] < stepY) {
                this.updateScrollFlags(m);
                this.scrollView(0, offsetY - m[this.unitOffsetY]);
                this.updatePosition(m, 0, offsetY - m[this.unitOffsetY]);
                return false;
            } else {
                this.updateScrollFlags(m);
                this.scrollView(0, stepY);
                this.updatePosition(m, 0, stepY);
                return true;
            }
        } else if (m[this.unitTileY] < m[this.unitStartY] + tilesY) {
            return false;
        } else if (m[this.unitTileX] != m[this.unitStartX]) {
            return false;
        } else if (m[this.unitTileY] == m[this.unitStartY] + tilesY && m[this.unitOffsetY] < offsetY) {
            return false;
        } else if (m[this.unitTileY] == m[this.unitStartY] + tilesY && m[this.unitOffsetY] - offsetY < stepY) {
            this.updateScrollFlags(m);
            this.scrollView(0, offsetY - m[this.unitOffsetY]);
            this.updatePosition(m, 0, offsetY - m[this.unitOffsetY]);
            return false;
        } else {
            this.updateScrollFlags(m);
            this.scrollView(0, -stepY);
            this.updatePosition(m, 0, -stepY);
            return true;
        }
    }

    /**
     * Only event code 3 does anything: it tries to advance the unit along its path.
     */
    private void dispatchEvent(short[] m) {
        switch (m[this.unitStatus]) {
            case 3:
                this.markIfBlocked(m);
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds moveList with one entry per sprite in sprites order and stores each entry's index
     * in the unit's unitStateRing. Units with unitSide 1 get a six-value entry and all others a
     * three-value entry.
     */
    private void buildMoveList() {
        this.moveList = new Vector();

        for (int i = 0; i < this.sprites.size(); ++i) {
            short[] unit;
            short[] ring;
            if ((unit = (short[])this.sprites.elementAt(i))[this.unitSide] == 1) {
                unit[this.unitStateRing] = (short)this.moveList.size();
                ring = new short[]{6, 0, 8, 1, 2, 4};
                this.moveList.addElement(ring);
            } else {
                unit[this.unitStateRing] = (short)this.moveList.size();
                ring = new short[]{6, 0, 7};
                this.moveList.addElement(ring);
            }
        }

    }

    /**
     * Rebuilds skillLists with a 60-slot skill array per unit, storing its index in unitSkillList and the
     * number of filled entries in unitSkillCount. Types 3, 4, 8, 12, 15 and 5 get preset entries; any
     * other type is filled from levelSkills by level.
     */
    private void buildSkillLists() {
        this.frameTable = initialLayers;
        this.skillLists = null;
        this.skillLists = new Vector();

        for (int i = 0; i < this.sprites.size(); ++i) {
            short[] unit;
            short[] skills;
            if ((unit = (short[])this.sprites.elementAt(i))[this.unitKind] == 3) {
                unit[this.unitSkillList] = (short)this.skillLists.size();
                unit[this.unitSkillCount] = 1;
                (skills = new short[60])[0] = 50;
                this.skillLists.addElement(skills);
            } else if (unit[this.unitKind] == 4) {
                unit[this.unitSkillList] = (short)this.skillLists.size();
                unit[this.unitSkillCount] = 2;
                (skills = new short[60])[0] = 46;
                skills[1] = 51;
                this.skillLists.addElement(skills);
            } else if (unit[this.unitKind] == 8) {
                unit[this.unitSkillList] = (short)this.skillLists.size();
                unit[this.unitSkillCount] = 2;
                (skills = new short[60])[0] = 47;
                skills[1] = 56;
                this.skillLists.addElement(skills);
            } else if (unit[this.unitKind] == 12) {
                unit[this.unitSkillList] = (short)this.skillLists.size();
                unit[this.unitSkillCount] = 2;
                (skills = new short[60])[0] = 44;
                skills[1] = 48;
                this.skillLists.addElement(skills);
            } else if (unit[this.unitKind] == 15) {
                unit[this.unitSkillList] = (short)this.skillLists.size();
                unit[this.unitSkillCount] = 2;
                (skills = new short[60])[0] = 49;
                skills[1] = 53;
                this.skillLists.addElement(skills);
            } else if (unit[this.unitKind] == 5) {
                unit[this.unitSkillList] = (short)this.skillLists.size();
                unit[this.unitSkillCount] = 3;
                (skills = new short[60])[0] = 52;
                skills[1] = 54;
                skills[2] = 55;
                this.skillLists.addElement(skills);
            } else {
                unit[this.unitSkillList] = (short)this.skillLists.size();
                unit[this.unitSkillCount] = 0;
                skills = new short[60];
                this.skillLists.addElement(skills);
                // unitSkillCount is 0 here, so fillSkillList counts every entry up to the unit's level
                // as new.
                this.fillSkillList(unit);
            }
        }

    }

    /**
     * Resets unitEquipment to six empty groups, then gives every unit with unitSide 0 the unitEquipGroup
     * value layoutMap[unitKind]; layoutMap must be set and must cover every type in use.
     */
    private void assignEquipGroups() {
        this.unitEquipment = null;
        this.unitEquipment = new Vector();

        for (int i = 0; i < 6; ++i) {
            Vector group = new Vector();
            this.unitEquipment.addElement(group);
        }

        for (int i = 0; i < this.sprites.size(); ++i) {
            short[] unit;
            if ((unit = (short[])this.sprites.elementAt(i))[this.unitSide] == 0) {
                unit[this.unitEquipGroup] = (short)this.layoutMap[unit[this.unitKind]];
            }
        }

    }

    /**
     * Replaces commonObjects, the stock, with twelve fixed {type, id, count} entries, always in the
     * same order.
     */
    private void initCommonObjects() {
        this.commonObjects = null;
        this.commonObjects = new Vector();
        this.commonObjects.addElement(new short[]{3, 0, 1});
        this.commonObjects.addElement(new short[]{3, 1, 1});
        this.commonObjects.addElement(new short[]{3, 2, 1});
        this.commonObjects.addElement(new short[]{3, 6, 1});
        this.commonObjects.addElement(new short[]{1, 0, 2});
        this.commonObjects.addElement(new short[]{1, 1, 1});
        this.commonObjects.addElement(new short[]{1, 2, 1});
        this.commonObjects.addElement(new short[]{2, 0, 2});
        this.commonObjects.addElement(new short[]{2, 1, 2});
        this.commonObjects.addElement(new short[]{0, 0, 3});
        this.commonObjects.addElement(new short[]{0, 1, 3});
        this.commonObjects.addElement(new short[]{0, 2, 2});
    }

    /**
     * Clamps the level into attackValues: 0–9 map directly, 10–13 to 10, 14–18 to 11 and 19 and
     * above to 12. Example: level 15 reads attackValues[11], which is 42. A negative level would be
     * out of range.
     */
    private int getHitChance(int level) {
        int clampedLevel;
        if (level > 9 && level < 14) {
            clampedLevel = 10;
        } else if (level > 13 && level < 19) {
            clampedLevel = 11;
        } else if (level >= 19) {
            clampedLevel = 12;
        } else {
            clampedLevel = level;
        }

        return this.attackValues[clampedLevel];
    }

    /**
     * A defender with unitSide 1 takes no damage. Otherwise the attacker's clamped level picks
     * base and scale, and a defender level above the attacker's reduces the damage.
     */
    private int computeDamage(short[] defender, short[] attacker) {
        if (defender[this.unitSide] == 1) {
            return 0;
        } else {
            short clampedLevel;
            if (attacker[this.unitLevel] > 9 && attacker[this.unitLevel] < 14) {
                clampedLevel = 10;
            } else if (attacker[this.unitLevel] > 13 && attacker[this.unitLevel] < 19) {
                clampedLevel = 11;
            } else if (attacker[this.unitLevel] >= 19) {
                clampedLevel = 12;
            } else {
                clampedLevel = attacker[this.unitLevel];
            }

            int base = this.baseDamages[clampedLevel];
            int scale = this.attackTable[clampedLevel];
            int levelGap;
            // Gaps of 1–5 become 0–4, larger gaps are capped at 4, and a gap of zero or less means
            // no reduction.
            if ((levelGap = defender[this.unitLevel] - attacker[this.unitLevel]) > 5) {
                levelGap = 4;
            } else if (levelGap < 1) {
                levelGap = 0;
            } else {
                --levelGap;
            }

            int damage;
            // Example: attacker level 3 against defender level 6 gives base 12, scale 20 and gap
            // index 2, so the damage is 12 - 2*20/10 = 8; the result never drops below 1.
            if ((damage = base - this.gapFactors[levelGap] * scale / 10) < 1) {
                return 1;
            }

            return damage;
        }
    }

    /**
     * Types 0, 2, 1, 11, 9 and 10 map to levelSkills rows 0–5; any other type returns and leaves the
     * skill list unchanged. Needs unitSkillList set by buildSkillLists first.
     */
    private void fillSkillList(short[] sprite) {
        int row;
        if (sprite[this.unitKind] == 0) {
            row = 0;
        } else if (sprite[this.unitKind] == 2) {
            row = 1;
        } else if (sprite[this.unitKind] == 1) {
            row = 2;
        } else if (sprite[this.unitKind] == 11) {
            row = 3;
        } else if (sprite[this.unitKind] == 9) {
            row = 4;
        } else {
            if (sprite[this.unitKind] != 10) {
                return;
            }

            row = 5;
        }

        short[] skills = (short[])this.skillLists.elementAt(sprite[this.unitSkillList]);
        int count = 0;
        // newSkillNames is replaced on every call, so when nothing new unlocks it stays empty and
        // addLevelUpMessages writes only the header line.
        this.newSkillNames = new Vector();

        // Copies every levelSkills entry other than -1 from levels 0 through the current level into
        // the skill list in level order.
        for (int level = 0; level <= sprite[this.unitLevel]; ++level) {
            if (this.levelSkills[row][level] != -1) {
                skills[count] = this.levelSkills[row][level];
                // entries beyond the previous count are newly unlocked
                if (count >= sprite[this.unitSkillCount]) {
                    this.newSkillNames.addElement(this.renderer.names[13][this.levelSkills[row][level]]);
                }

                ++count;
            }
        }

        // Stores the new count, so the next call reports only entries beyond it. Example: previous
        // count 2 and now 3 gives one new name.
        sprite[this.unitSkillCount] = (short)count;
    }

    /**
     * Stops at level 9 and skips units with unitSide 1. One call can raise the level by several
     * steps but never lowers it.
     */
    private void levelUp(short[] unit) {
        if (unit[this.unitLevel] >= 9) {
            return;
        } else if (unit[this.unitSide] == 1) {
            return;
        } else {
            int level = 0;

            // Example: unitExp 400 exceeds 90, 220 and 396 but not 656, so the level is 3.
            for (level = 0; level < 10 && unit[this.unitExp] > this.expThresholds[level]; ++level) {
            }

            if (level == 10) {
                level = 9;
            }

            if (unit[this.unitLevel] < level) {
                unit[this.unitLevel] = (short)level;
                // fillSkillList must run before addLevelUpMessages, because it fills newSkillNames
                // with the names that call prints.
                this.fillSkillList(unit);
                this.addLevelUpMessages(unit);
                // Reloads both stats for the new level and type, then adds any positive unitHpBonus
                // and unitEnergyBonus bonuses on top.
                unit[this.unitHp] = levelStats[unit[this.unitLevel]][unit[this.unitKind]][2];
                unit[this.unitEnergy] = levelStats[unit[this.unitLevel]][unit[this.unitKind]][3];
                if (unit[this.unitHpBonus] > 0) {
                    unit[this.unitHp] += unit[this.unitHpBonus];
                }

                if (unit[this.unitEnergyBonus] > 0) {
                    unit[this.unitEnergy] += unit[this.unitEnergyBonus];
                }

            }
        }
    }
    /*
     * Runs the turn-based battle loop for a stage. Each tick, advanceTurn picks the acting unit
     * through initTurn and selectNextUnit, moves the view onto it, then lets executeAction run one
     * step of that unit's state machine, which is stored in its unitTurnState slot. Units are short arrays
     * in sprites, read through StageBase slot indices. A unit's states run from range computation (0)
     * through AI choice (8, 15, 16), path finding (1) and walking (2) to the setup in states 3 or 11
     * and the turn end in state 4. Shared fields such as moveTarget, attackCell, actionType,
     * selectedTarget and actionPlaying carry a decision from one state to the next, so each must be set before
     * the state that reads it runs.
     */


    String message;
    boolean pendingFlag = false;
    boolean waitFlag = false;
    boolean skipFlag = false;
    boolean holdFlag = false;
    boolean lockFlag = false;
    boolean readyFlag = false;
    boolean doneFlag = false;
    short[] heroBackup;
    short[] selectedTarget;
    int pointIndex;
    Vector movePath;
    Vector stepList;


    /**
     * Returns 0 when the attacker's unitSide is 1. Otherwise it takes statTable[row][level] for
     * the target, subtracts offsets[gap] * attackTable[level] / 10 and never returns less than 1.
     * Example: a type 6 target of level 5 against an attacker of level 8 gives row 0, a gap of 3
     * that becomes index 2, and a reduction of 15 * 28 / 10 = 42.
     */
    private int calcDamage(short[] sprite, short[] target) {
        if (sprite[super.unitSide] == 1) {
            return 0;
        }
        int statRow;
        // Types 6, 7, 13, 14, 18 and 17 get rows 0..5; every other type shares row 6.
        if (target[super.unitKind] == 6) {
            statRow = 0;
        } else if (target[super.unitKind] == 7) {
            statRow = 1;
        } else if (target[super.unitKind] == 13) {
            statRow = 2;
        } else if (target[super.unitKind] == 14) {
            statRow = 3;
        } else if (target[super.unitKind] == 18) {
            statRow = 4;
        } else if (target[super.unitKind] == 17) {
            statRow = 5;
        } else {
            statRow = 6;
        }
        short level;
        // Levels 10..13 collapse to 10, 14..18 to 11 and 19 and up to 12, which keeps the index
        // inside the 13-entry tables; levels below 10 are used as they are.
        if (target[super.unitLevel] > 9 && target[super.unitLevel] < 14) {
            level = 10;
        } else if (target[super.unitLevel] > 13 && target[super.unitLevel] < 19) {
            level = 11;
        } else if (target[super.unitLevel] >= 19) {
            level = 12;
        } else {
            level = target[super.unitLevel];
        }
        int base = statTable[statRow][level];
        int weight = attackTable[level];
        int diff;
        // The attacker-minus-target gap becomes an offsets index: gaps above 5 use 4, gaps below 1
        // use 0 and gaps 1..5 map to 0..4, so gaps of 0 and 1 both give no reduction.
        if ((diff = sprite[super.unitLevel] - target[super.unitLevel]) > 5) {
            diff = 4;
        } else if (diff < 1) {
            diff = 0;
        } else {
            diff--;
        }
        int damage;
        // The multiplication runs before the integer division, so offsets[1] with attackTable[1]
        // gives 7 * 13 / 10 = 9.
        if ((damage = base - offsets[diff] * weight / 10) < 1) {
            return 1;
        }
        return damage;
    }


    /**
     * Does nothing once battleLost or battleWon is set. Otherwise it selects a unit on a turn's first
     * frame and runs one state step, so it is meant to be called once per tick.
     */
    private void advanceTurn() throws Exception {
        if (!battleLost && !battleWon) {
            initTurn();
            executeAction();
            return;
        }
    }


    /**
     * Moves scanIndex around sprites until a unit may act and leaves its index in currentUnitIndex. Running
     * past the end or landing on index 0 starts a new round: roundNumber grows, heroOrderIndex resets
     * and a status entry is added.
     */
    private void selectNextUnit() {
        while (!battleLost) {
            if (battleWon) {
                return;
            }
            scanIndex++;
            currentUnitIndex = scanIndex;
            if (scanIndex == sprites.size()) {
                scanIndex = -1;
            }
            if (scanIndex <= 0) {
                heroOrderIndex = -1;
                roundNumber++;
                currentUnitIndex = 0;
                scanIndex = 0;
                addStatusMessage(1);
            }
            short[] sprite;
            // A unitSide 0 unit outside status 19 hands the turn to the next heroOrder
            // slot; a -1 from nextHeroInOrder (battleLost or battleWon set) continues the loop, whose
            // condition then ends it.
            if ((sprite = (short[]) sprites.elementAt(currentUnitIndex))[super.unitSide] == 0 && sprite[super.unitStatus] != 19) {
                currentUnitIndex = nextHeroInOrder();
                if (currentUnitIndex == -1) {
                    continue;
                }
                return;
            }
            // Units in status 19 or 7, or of type 16, are passed over and the search goes on.
            if (sprite[super.unitStatus] != 19 && sprite[super.unitStatus] != 7 && sprite[super.unitKind] != 16) {
                return;
            }
        }
    }


    /**
     * For each formationSprites entry, maps element 3 (values 2..7) to a type code and stores the index
     * of the first sprite with that unitKind in the next free slot. Two entries of the same type
     * both point at the same first sprite. A null or empty formationSprites leaves all six slots at -1.
     */
    private void buildSlotIndices() {
        heroOrder = new short[6];
        for (int slot = 0; slot < heroOrder.length; slot++) {
            heroOrder[slot] = -1;
        }
        if (formationSprites != null && formationSprites.size() != 0) {
            int filled = 0;
            for (int unitIndex = 0; unitIndex < formationSprites.size(); unitIndex++) {
                short[] unit = (short[]) formationSprites.elementAt(unitIndex);
                int typeCode = -1;
                if (unit[3] == 2) {
                    typeCode = 0;
                } else if (unit[3] == 3) {
                    typeCode = 1;
                } else if (unit[3] == 4) {
                    typeCode = 11;
                } else if (unit[3] == 5) {
                    typeCode = 2;
                } else if (unit[3] == 6) {
                    typeCode = 10;
                } else if (unit[3] == 7) {
                    typeCode = 9;
                }
                for (int slotIndex = 0; slotIndex < sprites.size(); slotIndex++) {
                    if (((short[]) sprites.elementAt(slotIndex))[super.unitKind] == typeCode) {
                        heroOrder[filled] = (short) slotIndex;
                        filled++;
                        break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Advances heroOrderIndex through heroOrder and returns the first index that is not -1 and
     * whose unit is not in status 19. A -1 entry sends the search back to slot 0, so only
     * slots before the first -1 are visited. Returns -1 only when battleLost or battleWon is set.
     */
    private int nextHeroInOrder() {
        do {
            if (battleLost) {
                return -1;
            }
            if (battleWon) {
                return -1;
            }
            heroOrderIndex++;
            if (heroOrderIndex >= heroOrder.length) {
                heroOrderIndex = 0;
            }
            if (heroOrder[heroOrderIndex] == -1) {
                heroOrderIndex = 0;
            }
        } while (heroOrder[heroOrderIndex] == -1 || ((short[]) sprites.elementAt(heroOrder[heroOrderIndex]))[super.unitStatus] == 19);
        return heroOrder[heroOrderIndex];
    }


    /**
     * Calls stepXTowardTarget and stepYTowardTarget and reports whether either axis still moved.
     * While instantScroll, each axis loops until its step returns false, so that branch always ends up
     * returning false. Otherwise each axis takes one step per call. When neither axis moved,
     * chaseStepX and chaseStepY are reset; state 6 waits for this false result.
     */
    private boolean scrollTowardTarget() {
        canMoveDown = true;
        canMoveUp = true;
        canMoveLeft = true;
        canMoveRight = true;
        boolean xMoved = true;
        boolean yMoved = true;
        if (super.instantScroll) {
            for (; xMoved; xMoved = stepXTowardTarget()) {
            }
            for (; yMoved; yMoved = stepYTowardTarget()) {
            }
        } else {
            xMoved = stepXTowardTarget();
            yMoved = stepYTowardTarget();
        }
        if (!xMoved && !yMoved) {
            chaseStepX = 0;
            chaseStepY = 0;
            return false;
        }
        return true;
    }


    private static int getBaseOffset() {
        return 0;
    }

    /**
     * Places the view so the unit sits centerX and centerY from its top-left corner,
     * clamped so the view stays inside the map, and stores the result as 20-pixel cells plus a
     * remainder. Example: unit x 130, centerX 40 and origin 0 give px 90, chaseOffsetX 4 and
     * scrollRemainderX 10.
     */
    private void setCursorFromUnit(short[] sprite) {
        int px;
        if ((px = sprite[super.pixelX] - centerX) < 0) {
            px = 0;
        } else if (px + super.mapView.viewSize[0] > super.mapView.mapSize[0]) {
            px = super.mapView.mapSize[0] - super.mapView.viewSize[0];
        }
        int py;
        // getBaseOffset always returns 0, so only centerY shifts y.
        if ((py = sprite[super.pixelY] - getBaseOffset() - centerY) < 0) {
            py = 0;
        } else if (py + super.mapView.viewSize[1] > super.mapView.mapSize[1]) {
            py = super.mapView.mapSize[1] - super.mapView.viewSize[1];
        }
        chaseOffsetX = (px - super.mapView.pixelOffset[0]) / 20;
        scrollRemainderX = (px - super.mapView.pixelOffset[0]) % 20;
        chaseOffsetY = (py - super.mapView.pixelOffset[1]) / 20;
        scrollRemainderY = (py - super.mapView.pixelOffset[1]) % 20;
    }

    /**
     * Runs only on a turn's first frame. It picks the unit, moves the view onto it and resets
     * actionStep; clearing firstFrame lets executeAction run in the same tick.
     */
    private void initTurn() {
        if (firstFrame) {
            selectNextUnit();
            setCursorFromUnit((short[]) sprites.elementAt(currentUnitIndex));
            firstFrame = false;
            actionStep = 0;
        }
    }


    /**
     * Runs one step of the acting unit's state machine, chosen by unitTurnState, and writes the next
     * state back into unitTurnState. Most states return straight away, so each state takes a tick of
     * its own. Nothing happens while firstFrame is set.
     */
    private void executeAction() throws Exception {
        if (!firstFrame) {
            short[] sprite = (short[]) sprites.elementAt(currentUnitIndex);
            currentUnit = sprite;
            if (sprite[super.unitSide] == 0) {
                currentHero = sprite;
                battleResult = 0;
            } else {
                battleResult = 1;
            }
            // Fetched before the switch, so every acting unit needs a valid moveList index in
            // unitStateRing.
            short[] entry = (short[]) moveList.elementAt(sprite[super.unitStateRing]);
            switch (sprite[super.unitTurnState]) {
                case 0:
                    // Floods outward for a move range of levelStats stat 4 plus unitMoveBonus; type 17
                    // passes true as the last floodFill flag.
                    if (sprite[super.unitKind] == 17) {
                        moveCells = floodFill(sprite, sprite[super.unitTileX], sprite[super.unitTileY], levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][4] + sprite[super.unitMoveBonus], false, true);
                    } else {
                        moveCells = floodFill(sprite, sprite[super.unitTileX], sprite[super.unitTileY], levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][4] + sprite[super.unitMoveBonus], false, false);
                    }
                    collision = buildMask(sprite, levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][4] + sprite[super.unitMoveBonus], moveCells);
                    startCell[0] = sprite[super.unitTileX];
                    startCell[1] = sprite[super.unitTileY];
                    actionMenuOpen = false;
                    cancelled = true;
                    pickingTarget = false;
                    // unitSide 0 units go to state 7 with step state 11 set on the unit, freeCursor
                    // and targetCursor; other units go to state 16 when unitStatus is 13 and to AI state
                    // 8 otherwise.
                    if (sprite[super.unitSide] == 0) {
                        sprite[super.unitTurnState] = 7;
                        sprite[super.unitStepState] = 11;
                        freeCursor[super.unitStepState] = 11;
                        targetCursor[super.unitStepState] = 11;
                        return;
                    }
                    if (sprite[super.unitStatus] == 13) {
                        sprite[super.unitTurnState] = 16;
                        return;
                    }
                    sprite[super.unitTurnState] = 8;
                    return;
                case 1:
                    // Searches a path to moveTarget with a limit of 300. On failure, actionType
                    // picks the next state: 1 gives 3, 2 gives 11, 4 gives 15, and any other value
                    // applies triggers and ends the turn.
                    if (sprite[super.unitKind] == 17) {
                        movePath = findPath(sprite, sprite[super.unitTileX], sprite[super.unitTileY], moveTarget[0], moveTarget[1], 300, true, true);
                    } else {
                        movePath = findPath(sprite, sprite[super.unitTileX], sprite[super.unitTileY], moveTarget[0], moveTarget[1], 300, true, false);
                    }
                    if (movePath == null) {
                        if (actionType == 1) {
                            sprite[super.unitTurnState] = 3;
                            return;
                        }
                        if (actionType == 2) {
                            sprite[super.unitTurnState] = 11;
                            return;
                        }
                        if (actionType == 4) {
                            sprite[super.unitTurnState] = 15;
                            return;
                        }
                        applyTriggers(sprite);
                        sprite[super.unitTurnState] = 4;
                        return;
                    }
                    // On success the steps are built against the collision mask, unitAnim comes
                    // from element 2 of the first step through adjustIndex, and the animation
                    // restarts before nextLink picks the next state.
                    buildSteps(sprite, movePath, collision);
                    if (stepList != null && stepList.size() > 0) {
                        int[] step = (int[]) stepList.elementAt(0);
                        sprite[super.unitAnim] = (short) adjustIndex(sprite[super.unitKind], step[2]);
                        renderer.initSprite(sprite, sprite[super.unitAnim], 2, 0, -1, 0);
                    }
                    sprite[super.unitTurnState] = nextLink(entry, sprite[super.unitTurnState]);
                    return;
                case 2:
                    // A true result means the walk is over: unitPathStep is cleared and the same
                    // actionType dispatch as for a failed path follows. While it returns false,
                    // the unit stays in state 2.
                    if (advanceAlongPath(sprite, 12, 12, stepList)) {
                        sprite[super.unitPathStep] = 0;
                        if (actionType == 1) {
                            sprite[super.unitTurnState] = 3;
                            return;
                        }
                        if (actionType == 2) {
                            sprite[super.unitTurnState] = 11;
                            return;
                        }
                        if (actionType == 4) {
                            sprite[super.unitTurnState] = 15;
                            return;
                        }
                        applyTriggers(sprite);
                        sprite[super.unitTurnState] = 4;
                        return;
                    }
                    break;
                case 3:
                    // actionPlaying guards a one-time setup that builds attack frames toward
                    // selectedTarget and collects its cells; later ticks in state 3 do nothing
                    // here while actionPlaying stays true. selectedTarget must be set by then.
                    if (!actionPlaying) {
                        actionFrames = createAttackFrames(sprite, selectedTarget, usesDiagonalMoves(sprite) ? 1 : 0);
                        targetCells = collectCells(sprite, -1, selectedTarget[super.unitTileX], selectedTarget[super.unitTileY]);
                        actionPlaying = true;
                        return;
                    }
                    break;
                case 4:
                    // The turn ends only once effectList is empty, so pending effects finish
                    // first.
                    if (effectList.size() == 0) {
                        endTurn(sprite);
                    }
                    break;
                case 6:
                    // Acts only after scrollTowardTarget reports no more movement. unitStatus 0 ends the
                    // turn. unitSide 1 units in status 21 switch to status 9 when
                    // hasSpriteNear(sprite, 7, 7) holds, and then end the turn.
                    if (!scrollTowardTarget()) {
                        if (sprite[super.unitStatus] == 0) {
                            applyTriggers(sprite);
                            sprite[super.unitTurnState] = 4;
                            return;
                        }
                        if (sprite[super.unitSide] == 1 && sprite[super.unitStatus] == 21) {
                            if (hasSpriteNear(sprite, 7, 7)) {
                                sprite[super.unitStatus] = 9;
                            }
                            sprite[super.unitTurnState] = 4;
                            return;
                        }
                        // In status 23 a nearby sprite leads to state 15, and otherwise the turn
                        // ends.
                        if (sprite[super.unitSide] == 1 && sprite[super.unitStatus] == 23) {
                            if (hasSpriteNear(sprite, 7, 7)) {
                                sprite[super.unitTurnState] = 15;
                                return;
                            }
                            sprite[super.unitTurnState] = 4;
                            return;
                        }
                        // actionStep 0 restarts the unit at state 0 and 1 sends it to state 7; any
                        // other value keeps state 6.
                        if (actionStep == 0) {
                            actionMenuOpen = false;
                            sprite[super.unitTurnState] = 0;
                            return;
                        }
                        if (actionStep == 1) {
                            sprite[super.unitTurnState] = 7;
                            return;
                        }
                    }
                    break;
                case 7:
                    // dispatchEvent decides what comes next; this case changes no state itself.
                    dispatchEvent(sprite);
                    return;
                case 8:
                    {
                        pointIndex = -1;
                        // First choice: when isWeak holds, head for the nearest eventTable point
                        // of the current areaIndex and stageIndex, with actionType 4 leading to
                        // state 15 after the move.
                        if (isWeak(sprite)) {
                            sprite[super.unitTurnState] = 1;
                            pointIndex = findNearestSlot(sprite, 0);
                            if (pointIndex != -1) {
                                moveTarget = new int[]{eventTable[areaIndex][stageIndex][0][pointIndex][0], eventTable[areaIndex][stageIndex][0][pointIndex][1]};
                                actionType = 4;
                                return;
                            }
                        }
                        // Next, a priority target within moveCells. actionType is set to 4 even
                        // when none is found, and later branches that don't reassign it keep that
                        // 4.
                        if (pointIndex == -1) {
                            int[] pos = findAdjacentTarget(sprite, moveCells);
                            actionType = 4;
                            if (pos != null) {
                                sprite[super.unitTurnState] = 1;
                                selectedTarget = (short[]) sprites.elementAt(pos[2]);
                                moveTarget = new int[]{pos[0], pos[1]};
                                return;
                            }
                        }
                        // kind is element 0 of the unit's skillLists entry; it picks the skillShapes
                        // row and skillStats entry for the group search.
                        short kind = ((short[]) skillLists.elementAt(sprite[super.unitSkillList]))[0];
                        // When canBeMoved is false: take the nearest target, else a fallback
                        // target, else end the turn.
                        if (!canBeMoved(sprite)) {
                            sprite[super.unitTurnState] = 1;
                            int[] pos;
                            if ((pos = findFreeNeighbor(sprite, moveCells)) != null) {
                                selectedTarget = (short[]) sprites.elementAt(pos[2]);
                                moveTarget = new int[]{pos[0], pos[1]};
                                return;
                            }
                            int[] targetPos;
                            if ((targetPos = findNearestTarget(sprite)) == null) {
                                applyTriggers(sprite);
                                sprite[super.unitTurnState] = 4;
                                return;
                            }
                            selectedTarget = (short[]) sprites.elementAt(targetPos[2]);
                            moveTarget = new int[]{targetPos[0], targetPos[1]};
                            return;
                        }
                        Vector groupList;
                        if ((groupList = findLargestGroup(sprite, moveCells, skillShapes[kind], skillStats[kind][0])).size() > 0) {
                            int[] pos;
                            // An entry of at least 8 elements is used directly: move to pos[0],
                            // pos[1] and aim at pos[2], pos[3] with actionType 2.
                            if ((pos = (int[]) groupList.elementAt(0)).length >= 8) {
                                moveTarget = new int[]{pos[0], pos[1]};
                                attackCell = new int[]{pos[2], pos[3]};
                                actionType = 2;
                                sprite[super.unitTurnState] = 1;
                                return;
                            }
                            // A shorter entry competes with the nearest target. With no target the
                            // entry is used; with one, a randomInt(10) roll below 7 picks the
                            // target with actionType 1 and any other roll picks the entry with
                            // actionType 2.
                            sprite[super.unitTurnState] = 1;
                            int[] targetPos;
                            if ((targetPos = findFreeNeighbor(sprite, moveCells)) == null) {
                                moveTarget = new int[]{pos[0], pos[1]};
                                attackCell = new int[]{pos[2], pos[3]};
                                actionType = 2;
                                sprite[super.unitTurnState] = 1;
                                return;
                            }
                            if (cylalio.mobile.GameStore.randomInt(10) < 7) {
                                sprite[super.unitTurnState] = 1;
                                selectedTarget = (short[]) sprites.elementAt(targetPos[2]);
                                moveTarget = new int[]{targetPos[0], targetPos[1]};
                                actionType = 1;
                                return;
                            }
                            moveTarget = new int[]{pos[0], pos[1]};
                            attackCell = new int[]{pos[2], pos[3]};
                            actionType = 2;
                            return;
                        }
                        // No entry at all: use findNearestTarget, or end the turn when it returns
                        // null.
                        sprite[super.unitTurnState] = 1;
                        int[] pos;
                        if ((pos = findNearestTarget(sprite)) == null) {
                            applyTriggers(sprite);
                            sprite[super.unitTurnState] = 4;
                            return;
                        }
                        selectedTarget = (short[]) sprites.elementAt(pos[2]);
                        moveTarget = new int[]{pos[0], pos[1]};
                        return;
                    }
                case 11:
                    // One-time setup like state 3, built for kind element 0 from the unit's cell
                    // toward attackCell.
                    if (!actionPlaying) {
                        short kind = ((short[]) skillLists.elementAt(sprite[super.unitSkillList]))[0];
                        System.out.println(new StringBuffer().append("mtype=").append(kind).toString());
                        actionFrames = buildSpiritFrames(kind, new short[]{sprite[super.unitTileX], sprite[super.unitTileY]}, new short[]{(short) attackCell[0], (short) attackCell[1]});
                        targetCells = collectCells(sprite, kind, attackCell[0], attackCell[1]);
                        actionPlaying = true;
                        return;
                    }
                    break;
                case 15:
                    {
                        short check;
                        // unitSkillCount gives the number of kinds to draw from; 0 is replaced by 1 so
                        // randomInt always gets a positive bound.
                        int roll = cylalio.mobile.GameStore.randomInt((check = sprite[super.unitSkillCount]) == 0 ? (short) 1 : check);
                        short kind = ((short[]) skillLists.elementAt(sprite[super.unitSkillList]))[roll];
                        // When canBeMoved is false, a unit found next to it leads to state 3,
                        // aimed at that unit, with moveTarget on its cell; without one the turn
                        // ends.
                        if (!canBeMoved(sprite)) {
                            int[] pos;
                            if ((pos = findFreeAdjacent(sprite, sprite[super.unitTileX], sprite[super.unitTileY])) != null) {
                                selectedTarget = (short[]) sprites.elementAt(pos[2]);
                                sprite[super.unitTurnState] = 3;
                                moveTarget = new int[]{pos[0], pos[1]};
                                return;
                            }
                            applyTriggers(sprite);
                            sprite[super.unitTurnState] = 4;
                            return;
                        }
                        Vector startList;
                        (startList = new Vector()).addElement(new int[]{sprite[super.unitTileX], sprite[super.unitTileY]});
                        Vector groupList;
                        if ((groupList = findLargestGroup(sprite, startList, skillShapes[kind], skillStats[kind][0])).size() > 0) {
                            int[] pos;
                            // An entry of at least 8 elements goes straight to state 11, with
                            // attackCell from pos[2], pos[3].
                            if ((pos = (int[]) groupList.elementAt(0)).length >= 8) {
                                attackCell = new int[]{pos[2], pos[3]};
                                sprite[super.unitTurnState] = 11;
                                return;
                            }
                            int[] targetPos;
                            // A shorter entry with a free adjacent cell leads to state 3, aimed at
                            // the unit found there (selectedTarget). A roll below 7 aims moveTarget
                            // at its cell with actionType 1; any other roll sets attackCell with
                            // actionType 2.
                            if ((targetPos = findFreeAdjacent(sprite, sprite[super.unitTileX], sprite[super.unitTileY])) != null) {
                                selectedTarget = (short[]) sprites.elementAt(targetPos[2]);
                                sprite[super.unitTurnState] = 3;
                                moveTarget = new int[]{targetPos[0], targetPos[1]};
                                if (cylalio.mobile.GameStore.randomInt(10) < 7) {
                                    sprite[super.unitTurnState] = 3;
                                    moveTarget = new int[]{targetPos[0], targetPos[1]};
                                    moveTarget = new int[]{selectedTarget[super.unitTileX], selectedTarget[super.unitTileY]};
                                    actionType = 1;
                                    return;
                                }
                                attackCell = new int[]{pos[2], pos[3]};
                                actionType = 2;
                                return;
                            }
                            // Without a free adjacent cell, the shorter entry is still used for
                            // state 11.
                            attackCell = new int[]{pos[2], pos[3]};
                            sprite[super.unitTurnState] = 11;
                            return;
                        }
                        applyTriggers(sprite);
                        sprite[super.unitTurnState] = 4;
                        return;
                    }
                case 16:
                    // A null random walk ends the turn. Otherwise its steps are built as in state
                    // 1, unitPathStep starts at the first step, unitStepState 1 and cmdJump 0 are set, and
                    // the unit enters walking state 2.
                    movePath = randomWalk(sprite, moveCells);
                    if (movePath == null) {
                        applyTriggers(sprite);
                        sprite[super.unitTurnState] = 4;
                        return;
                    }
                    buildSteps(sprite, movePath, collision);
                    sprite[super.unitPathStep] = 0;
                    sprite[super.unitStepState] = 1;
                    sprite[super.cmdJump] = 0;
                    sprite[super.unitTurnState] = 2;
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Destination cell [x, y] of the path search in state 1; states 8 and 15 write it.
     */
    int moveTarget[];


    /**
     * Cell [x, y] that state 11 aims at, written when a group entry is chosen.
     */
    int attackCell[];


    /**
     * Event 0 fires when heroesLost is positive or roundNumber exceeds 30. Event 6 fires when lastLostKind
     * is 0, and events 1..5 and 7 fire when heroesLost is positive. Any other number never fires.
     * Every firing sets textScroll to -64.
     */
    private boolean checkEventTrigger(int event) {
        boolean triggered = false;
        if (event == 0) {
            if (heroesLost > 0 || roundNumber > 30) {
                triggered = true;
            }
        } else if (event == 1) {
            if (heroesLost > 0) {
                triggered = true;
            }
        } else if (event == 2) {
            if (heroesLost > 0) {
                triggered = true;
            }
        } else if (event == 3) {
            if (heroesLost > 0) {
                triggered = true;
            }
        } else if (event == 4) {
            if (heroesLost > 0) {
                triggered = true;
            }
        } else if (event == 5) {
            if (heroesLost > 0) {
                triggered = true;
            }
        } else if (event == 6) {
            if (lastLostKind == 0) {
                triggered = true;
            }
        } else if (event == 7) {
            if (heroesLost > 0) {
                triggered = true;
            }
        }
        if (triggered) {
            textScroll = -64;
        }
        return triggered;
    }


    /**
     * Checks a fixed condition for each event number and, when it is met, advances phase and
     * returns true. Sprites are read at fixed indices, so events 0 and 3 need at least eight units
     * in sprites.
     */
    private boolean checkScriptedEvent(int event) {
        boolean handled = false;
        if (event == 0) {
            short[] sprite = (short[]) sprites.elementAt(6);
            short[] other = (short[]) sprites.elementAt(7);
            if (sprite[super.unitStatus] == 19 && other[super.unitStatus] == 19) {
                phase = 4;
                handled = true;
                restoreHeroData();
            }
        } else if (event == 1) {
            short[] sprite = (short[]) sprites.elementAt(6);
            // Fires when sprite 6's unitHp is at or below 30 percent of its full value (stat 2
            // plus unitHpBonus). The unit is then refilled, set to status 9 and restarted. Example: a
            // full value of 47 gives a threshold of 47 * 3 / 10 = 14.
            int threshold = (levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][2] + sprite[super.unitHpBonus]) * 3 / 10;
            if (sprite[super.unitHp] <= threshold) {
                sprite[super.unitStatus] = 9;
                sprite[super.unitHp] = (short) (levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][2] + sprite[super.unitHpBonus]);
                renderer.initSprite(sprite, 1, 2, 0, -1, 0);
                phase = 6;
                handled = true;
                restoreHeroData();
            }
        } else if (event == 2) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(4))[super.unitStatus] == 19) {
                phase = 7;
                handled = true;
                battleWon = true;
                restoreHeroData();
            }
        } else if (event == 3) {
            short[] sprite = (short[]) sprites.elementAt(6);
            short[] other = (short[]) sprites.elementAt(7);
            if (sprite[super.unitStatus] == 19 && other[super.unitStatus] == 19) {
                handled = true;
                phase = 8;
                battleWon = true;
            }
        } else if (event == 4) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(6))[super.unitStatus] == 19) {
                phase = 10;
                sprite[super.unitStatus] = 9;
                renderer.initSprite(sprite, 1, 2, 0, -1, 0);
                handled = true;
            }
        } else {
            // Every listed unit must stand at cell x 1..3 on row 25 or x 5..7 on row 24, and battleWon
            // takes that result; only then is the event handled, with phase 11.
            if (event == 5) {
                boolean allMatched = true;
                int[] order = {0, 5, 1, 2, 4, 3};
                for (int idx = 0; idx < order.length; idx++) {
                    short[] sprite;
                    if (((sprite = (short[]) sprites.elementAt(order[idx]))[super.unitTileX] < 1 || sprite[super.unitTileX] > 3 || sprite[super.unitTileY] != 25) && (sprite[super.unitTileX] < 5 || sprite[super.unitTileX] > 7 || sprite[super.unitTileY] != 24)) {
                        allMatched = false;
                    }
                }
                battleWon = allMatched;
                if (battleWon) {
                    phase = 11;
                    restoreHeroData();
                }
                return battleWon;
            }
            if (event == 6) {
                // Events 6 and 7 test isRangeEmpty with fixed arguments; event 7 also sets battleWon and
                // lowers textScroll by 64.
                if (isRangeEmpty(7, 44)) {
                    phase = 13;
                    enterScene();
                    handled = true;
                }
            } else if (event == 7) {
                if (isRangeEmpty(6, 45)) {
                    battleWon = true;
                    handled = true;
                    textScroll -= 64;
                }
            }
        }
        return handled;
    }


    /**
     * With unitStepState 0, moves the unit by 12, 12 through moveWithCollision and switches unitStepState
     * to 1 when that returns false. With any other unitStepState and freeCursorOn set, it looks up a
     * unit on the same cell and keeps it in cursorUnit. adjacentFound becomes true only if that
     * unit's type is not 16.
     */
    private void updateAdjacency(short[] sprite) {
        if (sprite[super.unitStepState] == 0) {
            if (sprite[super.unitStartX] == sprite[super.unitDestX]) {
                if (!moveWithCollision(sprite, 12, 12)) {
                    sprite[super.unitStepState] = 1;
                    return;
                }
            } else if (!moveWithCollision(sprite, 12, 12)) {
                sprite[super.unitStepState] = 1;
                return;
            }
        } else if (freeCursorOn) {
            cursorUnit = null;
            int found;
            if ((found = findUnit(null, sprite[super.unitTileX], sprite[super.unitTileY], 0)) != -1) {
                cursorUnit = (short[]) sprites.elementAt(found);
                if (cursorUnit[super.unitKind] != 16) {
                    adjacentFound = true;
                    return;
                }
                adjacentFound = false;
                return;
            }
            adjacentFound = false;
        }
    }


    /**
     * Runs the command at commandIndex and moves to the next only when runCommand returns true, so a
     * command that returns false is retried on the next call. Past the end of commandList, nothing
     * runs.
     */
    private void advanceScript() {
        if (super.commandIndex < super.commandList.size() && runCommand(super.commandIndex, super.commandList)) {
            super.commandIndex++;
        }
    }
    /*
     * Loads a stage's units as short[] records and runs scripted events on them based on unit health
     * and proximity. loadLevels turns each row of TiledMapView.stageUnits into a record through
     * createTile, stores it in the sprites vector at that row's index, copies its starting values from
     * levelStats, then drops the shared table. evaluateState then fetches records by fixed vector
     * index for the current stageIndex, so the table order and the stage number must match. Its
     * reactions relocate groups of units, restore values, move a unit to a free neighbouring cell, set
     * phase and call enterScene. resetCache builds a small template map, and initBanner and drawBanner
     * create and paint a sprite chosen by difficulty.
     */

    short[][] layout;
    short[] bannerSprite;

    // Scripted per-stage reactions to unit health and proximity
    private void evaluateState(short[] state){

        // Only stages 0 to 7 have a branch; any other stageIndex does nothing. Every branch reads
        // units by absolute vector index, so it assumes sprites was loaded from that stage's
        // table, and it throws ArrayIndexOutOfBoundsException if the vector is shorter.
        if(this.stageIndex==0){
            short[] firstUnit=(short[])this.sprites.elementAt(6);
            short[] secondUnit=(short[])this.sprites.elementAt(7);
            short[] unit;
            // These inclusive ranges are passed to relocateRange on every call, whatever the
            // values checked below.
            this.relocateRange(9,12);
            this.relocateRange(13,16);
            this.relocateRange(17,20);
            this.relocateRange(23,26);
            this.relocateRange(27,30);
            // The full value is levelStats[..][..][2] + unitHpBonus, halved with integer division.
            // For example 40 + 6 = 46 gives 23, so the unit at 33 is relocated once unitHp
            // reaches 23 or less. The test repeats on every later call while the condition still
            // holds.
            int halfHp=(levelStats[firstUnit[this.unitLevel]][firstUnit[this.unitKind]][2]+firstUnit[this.unitHpBonus])/2;
            if(firstUnit[this.unitHp]<=halfHp) {
                unit=(short[])this.sprites.elementAt(33);
                this.relocateUnit(unit);
            }
            halfHp=(levelStats[secondUnit[this.unitLevel]][secondUnit[this.unitKind]][2]+secondUnit[this.unitHpBonus])/2;
            if(secondUnit[this.unitHp]<=halfHp) {
                for(int idx=21;idx<=22;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    this.relocateUnit(unit);
                }
            }

            // The product is taken before dividing because 3/10 alone is 0 in integer math. For
            // example 46 * 3 = 138, and 138 / 10 = 13.
            int firstRetreatHp = ((levelStats[firstUnit[this.unitLevel]][firstUnit[this.unitKind]][2]
                    + firstUnit[this.unitHpBonus]) * 3) / 10;
            int secondRetreatHp = ((levelStats[secondUnit[this.unitLevel]][secondUnit[this.unitKind]][2]
                    + secondUnit[this.unitHpBonus]) * 3) / 10;
            // At the 3/10 threshold the unit gets unitStatus 9, is refilled to its full value and is
            // set to frame 1, then the phase changes and the turn resets. The half-value tests
            // above run first in the same call, so a single drop from above 23 to 13 triggers
            // both.
            if(firstUnit[this.unitHp]<=firstRetreatHp) {
                firstUnit[this.unitStatus]=9;
                firstUnit[this.unitHp]=(short)(levelStats[firstUnit[this.unitLevel]][firstUnit[this.unitKind]][2]+firstUnit[this.unitHpBonus]);
                this.renderer.initSprite(firstUnit,1,2,0,-1,0);
                this.phase=2;
                this.enterScene();

            }

            // If both units reach their thresholds in one call, enterScene runs twice and phase
            // ends as 3.
            if(secondUnit[this.unitHp]<=secondRetreatHp) {
                secondUnit[this.unitStatus]=9;
                secondUnit[this.unitHp]=(short)(levelStats[secondUnit[this.unitLevel]][secondUnit[this.unitKind]][2]+secondUnit[this.unitHpBonus]);
                this.renderer.initSprite(secondUnit,1,2,0,-1,0);
                this.phase=3;
                this.enterScene();

            }

        }else if(this.stageIndex==1){
            // Stage 1: a group triggers as soon as any one member has a sprite within 3 by 3. The
            // whole inclusive group is then relocated and break stops scanning that group, so each
            // group is handled at most once per call.
            short[] unit;
            for(int idx=23;idx<=26;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=23;other<=26;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(int idx=27;idx<=30;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3))
                {
                    for(int other=27;other<=30;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }
            for(int idx=31;idx<=32;++idx)
            {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3))
                {
                    for(int other=31;other<=32;++other)
                    {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }
        }else if(this.stageIndex==2){
            // Stage 2 uses the same trigger-then-relocate pattern over seven groups. Indices 36,
            // 37 and 40 to 44 belong to none of them.
            short[] unit;

            int idx;
            for(idx=17;idx<=18;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=17;other<=18;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(idx=19;idx<=23;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=19;other<=23;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(idx=24;idx<=25;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=24;other<=25;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(idx=26;idx<=30;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=26;other<=30;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(idx=31;idx<=35;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=31;other<=35;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(idx=38;idx<=39;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=38;other<=39;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(idx=45;idx<=47;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(this.hasSpriteNear(unit,3,3)) {
                    for(int other=45;other<=47;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }
        }else if(this.stageIndex==3){
            short[] firstUnit=(short[])this.sprites.elementAt(6);
            short[] secondUnit=(short[])this.sprites.elementAt(7);

            int frame;
            short[] unit;
            // Stage 3 reacts to the record passed in. A record with unitKind 3 whose unitStatus is
            // not 19 brings back the unit at 7, but only if that unit's unitStatus is 19.
            if(state[this.unitKind]==3&&state[this.unitStatus]!=19) {
                if(secondUnit[this.unitStatus]==19) {
                    secondUnit[this.unitStatus]=9;
                    // This restore uses the raw levelStats values without adding unitHpBonus, unlike
                    // the refills in stages 0, 4 and 7.
                    secondUnit[this.unitHp]=levelStats[secondUnit[this.unitLevel]][secondUnit[this.unitKind]][2];
                    secondUnit[this.unitEnergy]=levelStats[secondUnit[this.unitLevel]][secondUnit[this.unitKind]][3];
                    // When findUnit reports an occupant (anything other than -1), the eight
                    // neighbours are tried in dirX/dirY order and the first free one is taken. If
                    // all eight are occupied, the unit stays on the shared cell.
                    if(this.findUnit(secondUnit,secondUnit[this.unitTileX],secondUnit[this.unitTileY],0)!=-1) {
                        for(int dir=0;dir<8;++dir) {
                            if(this.findUnit(secondUnit,secondUnit[this.unitTileX]+this.dirX[dir],secondUnit[this.unitTileY]+this.dirY[dir],0)==-1) {
                                this.setPosition(secondUnit,secondUnit[this.unitTileX]+this.dirX[dir],secondUnit[this.unitTileY]+this.dirY[dir]);
                                break;
                            }
                        }
                    }

                    secondUnit[this.unitFacing]=1;
                    // unitFacing was just set to 1; adjustIndex turns that into frame 0 for kind 16
                    // and leaves it as 1 for every other kind.
                    frame=adjustIndex(secondUnit[this.unitKind],secondUnit[this.unitFacing]);
                    this.renderer.initSprite(secondUnit,frame,2,0,-1,0);
                }

            }

            if(state[this.unitKind]==4&&state[this.unitStatus]!=19) {
                if(firstUnit[this.unitStatus]==19) {
                    firstUnit[this.unitStatus]=9;
                    firstUnit[this.unitHp]=levelStats[firstUnit[this.unitLevel]][firstUnit[this.unitKind]][2];
                    firstUnit[this.unitEnergy]=levelStats[firstUnit[this.unitLevel]][firstUnit[this.unitKind]][3];
                    // The count goes up before the branches test it, so the first return uses the
                    // dropCount == 1 case: units 20 to 23 are relocated and the unit goes to cell
                    // (26,17).
                    ++this.dropCount;
                    int idx;
                    if(this.dropCount==1) {
                        for(idx=20;idx<=23;++idx) {
                            unit=(short[])this.sprites.elementAt(idx);
                            this.relocateUnit(unit);
                        }

                        this.setPosition(firstUnit,26,17);
                    } else if(this.dropCount==2) {
                        for(idx=18;idx<=19;++idx) {
                            unit=(short[])this.sprites.elementAt(idx);
                            this.relocateUnit(unit);
                        }

                        for(idx=24;idx<=25;++idx) {
                            unit=(short[])this.sprites.elementAt(idx);
                            this.relocateUnit(unit);
                        }

                        this.setPosition(firstUnit,28,9);
                    } else if(this.dropCount>2) {
                        this.setPosition(firstUnit,28,9);
                    }

                    if(this.findUnit(firstUnit,firstUnit[this.unitTileX],firstUnit[this.unitTileY],0)!=-1) {
                        for(idx=0;idx<8;++idx) {
                            if(this.findUnit(firstUnit,firstUnit[this.unitTileX]+this.dirX[idx],firstUnit[this.unitTileY]+this.dirY[idx],0)==-1) {
                                this.setPosition(firstUnit,firstUnit[this.unitTileX]+this.dirX[idx],firstUnit[this.unitTileY]+this.dirY[idx]);
                                break;
                            }
                        }
                    }

                    firstUnit[this.unitFacing]=1;
                    frame=adjustIndex(firstUnit[this.unitKind],firstUnit[this.unitFacing]);
                    this.renderer.initSprite(firstUnit,frame,2,0,-1,0);
                }

                // This return runs whenever the record has unitKind 4 and unitStatus not 19, even
                // when unit 6 was not brought back. On such calls the proximity groups below are
                // skipped.
                this.phase=15;
                this.enterScene();
                return;
            }

            for(int idx=29;idx<=32;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                // Unlike stages 1 and 2, a group here triggers only from a member whose unitStatus
                // is 19, whose unitHp is positive, and which has a sprite nearby.
                if(unit[this.unitStatus]==19&&unit[this.unitHp]>0&&this.hasSpriteNear(unit,3,3)) {
                    for(int other=29;other<=32;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(int idx=35;idx<=38;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(unit[this.unitStatus]==19&&unit[this.unitHp]>0&&this.hasSpriteNear(unit,3,3)) {
                    for(int other=35;other<=38;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }
        }else if(this.stageIndex==4){
            short[] secondUnit=(short[])this.sprites.elementAt(7);
            short[] firstUnit=(short[])this.sprites.elementAt(6);

            short[] unit;
            int idx;
            // Unit 7 is tested at half its full value and unit 6 at two fifths of its own. For
            // example a full value of 46 gives 23 and 92 / 5 = 18. Because of the else,
            // reinforcements and proximity groups are skipped on the call where unit 7 is
            // restored.
            int secondRetreatHp=(levelStats[secondUnit[this.unitLevel]][secondUnit[this.unitKind]][2]+secondUnit[this.unitHpBonus])/2;
            int firstRetreatHp=(levelStats[firstUnit[this.unitLevel]][firstUnit[this.unitKind]][2]+firstUnit[this.unitHpBonus])*2/5;
            if(secondUnit[this.unitHp]<=secondRetreatHp) {
                secondUnit[this.unitStatus]=9;
                secondUnit[this.unitHp]=(short)(levelStats[secondUnit[this.unitLevel]][secondUnit[this.unitKind]][2]+secondUnit[this.unitHpBonus]);
                this.renderer.initSprite(secondUnit,1,2,0,-1,0);
                this.phase=16;
                this.enterScene();
            } else {
                // Reinforcements appear only while unit 6's unitStatus is not 19 and grid is still
                // present; nulling grid afterwards makes this happen once.
                if(firstUnit[this.unitStatus]!=19&&firstUnit[this.unitHp]<=firstRetreatHp&&this.grid!=null) {
                    for(idx=0;idx<this.grid.length;++idx) {
                        short[] reinforcement=(short[])this.sprites.elementAt(this.grid[idx][0]);
                        reinforcement[this.unitStatus]=9;
                        reinforcement[this.unitHp]=levelStats[reinforcement[this.unitLevel]][reinforcement[this.unitKind]][2];
                        reinforcement[this.unitEnergy]=levelStats[reinforcement[this.unitLevel]][reinforcement[this.unitKind]][3];
                        reinforcement[this.unitTileX]=this.grid[idx][1];
                        reinforcement[this.unitTileY]=this.grid[idx][2];
                        reinforcement[this.unitFacing]=1;
                        // The grid cell is applied before findUnit runs, so the occupancy test
                        // checks the cell from the grid row. initSprite runs before any move to a
                        // neighbouring cell.
                        this.setPosition(reinforcement,reinforcement[this.unitTileX],reinforcement[this.unitTileY]);
                        int frame=adjustIndex(reinforcement[this.unitKind],reinforcement[this.unitFacing]);
                        this.renderer.initSprite(reinforcement,frame,2,0,-1,0);
                        if(this.findUnit(reinforcement,reinforcement[this.unitTileX],reinforcement[this.unitTileY],0)!=-1) {
                            for(int dir=0;dir<8;++dir) {
                                if(this.findUnit(reinforcement,reinforcement[this.unitTileX]+this.dirX[dir],reinforcement[this.unitTileY]+this.dirY[dir],0)==-1) {
                                    this.setPosition(reinforcement,reinforcement[this.unitTileX]+this.dirX[dir],reinforcement[this.unitTileY]+this.dirY[dir]);
                                    break;
                                }
                            }
                        }
                    }

                    this.grid=null;
                }

                for(idx=14;idx<=17;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(this.hasSpriteNear(unit,3,3)) {
                        for(int other=14;other<=17;++other) {
                            unit=(short[])this.sprites.elementAt(other);
                            this.relocateUnit(unit);
                        }
                        break;
                    }
                }

                for(idx=18;idx<=20;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(this.hasSpriteNear(unit,3,3)) {
                        for(int other=18;other<=20;++other) {
                            unit=(short[])this.sprites.elementAt(other);
                            this.relocateUnit(unit);
                        }
                        break;
                    }
                }

                for(idx=25;idx<=28;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(this.hasSpriteNear(unit,3,3)) {
                        for(int other=25;other<=28;++other) {
                            unit=(short[])this.sprites.elementAt(other);
                            this.relocateUnit(unit);
                        }
                        break;
                    }
                }

                for(idx=29;idx<=32;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(this.hasSpriteNear(unit,3,3)) {
                        for(int other=29;other<=32;++other) {
                            unit=(short[])this.sprites.elementAt(other);
                            this.relocateUnit(unit);
                        }
                        break;
                    }
                }
            }
        }else if(this.stageIndex==5){
            // Stage 5 relocates these fixed ranges on every call, with no condition.
            this.relocateRange(13,17);
            this.relocateRange(20,24);
            this.relocateRange(25,26);
            this.relocateRange(27,28);
            this.relocateRange(29,30);
            this.relocateRange(31,35);
            this.relocateRange(36,38);
            this.relocateRange(39,40);
            this.relocateRange(41,45);
            this.relocateRange(46,47);
        }else if(this.stageIndex==6){
            short[] unit;
            // Stage 6 relocates nothing. A sprite within 7 by 7 of a group's first member sets
            // unitStatus 9 on the members whose unitHp is positive; members at 0 or below are left
            // as they are.
            if(this.hasSpriteNear((short[])this.sprites.elementAt(20),7,7)) {
                for(int idx=20;idx<=24;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(unit[this.unitHp]>0) {
                        unit[this.unitStatus]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(27),7,7)) {
                for(int idx=27;idx<=30;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(unit[this.unitHp]>0) {
                        unit[this.unitStatus]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(39),7,7)) {
                for(int idx=39;idx<=41;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(unit[this.unitHp]>0) {
                        unit[this.unitStatus]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(34),7,7)) {
                for(int idx=34;idx<=35;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(unit[this.unitHp]>0) {
                        unit[this.unitStatus]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(43),7,7)) {
                for(int idx=43;idx<=44;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(unit[this.unitHp]>0) {
                        unit[this.unitStatus]=9;
                    }
                }
            }

            // Unit 9 acts as the trigger for group 31 to 33 and is marked the same way, but only
            // if its own unitHp is positive.
            unit=(short[])this.sprites.elementAt(9);
            if(this.hasSpriteNear(unit,7,7)) {
                if(unit[this.unitHp]>0) {
                    unit[this.unitStatus]=9;
                }

                for(int idx=31;idx<=33;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    if(unit[this.unitHp]>0) {
                        unit[this.unitStatus]=9;
                    }
                }
            }
        }else if(this.stageIndex==7){
            // Stage 7 relocates 11 to 18 on every call, then checks the unit at 6 against the half
            // and 3/10 thresholds, each tied to its own one-shot flag.
            this.relocateRange(11,18);
            short[] leader=(short[])this.sprites.elementAt(6);

            int halfHp=(levelStats[leader[this.unitLevel]][leader[this.unitKind]][2]+leader[this.unitHpBonus])/2;
            int retreatHp=(levelStats[leader[this.unitLevel]][leader[this.unitKind]][2]+leader[this.unitHpBonus])*3/10;
            short[] unit;
            int frame;
            // The half branch moves the unit to cell (6,32), relocates 25 to 32, clears animating
            // and returns. Because of that return, the 3/10 branch can only run on a later call,
            // even if both thresholds are crossed at once.
            if(leader[this.unitHp]<=halfHp && this.firstRetreatPending) {
                this.firstRetreatPending=false;
                leader[this.unitFacing]=1;
                leader[this.unitStatus]=9;
                frame=adjustIndex(leader[this.unitKind],leader[this.unitFacing]);
                this.renderer.initSprite(leader,frame,2,0,-1,0);
                this.setPosition(leader,6,32);
                if(this.findUnit(leader,leader[this.unitTileX],leader[this.unitTileY],0)!=-1) {
                    for(int dir=0;dir<8;++dir) {
                        if(this.findUnit(leader,leader[this.unitTileX]+this.dirX[dir],leader[this.unitTileY]+this.dirY[dir],0)==-1) {
                            this.setPosition(leader,leader[this.unitTileX]+this.dirX[dir],leader[this.unitTileY]+this.dirY[dir]);
                            break;
                        }
                    }
                }

                for(int idx=25;idx<=32;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    this.relocateUnit(unit);
                }

                this.phase=17;
                this.enterScene();
                this.animating=false;
                return;
            }
            // The 3/10 branch moves the unit to cell (27,40) and relocates 33 to 40. Unlike the
            // half branch, it leaves animating unchanged and does not return.
            if(leader[this.unitHp]<=retreatHp && this.secondRetreatPending){
                this.secondRetreatPending=false;
                leader[this.unitFacing]=1;
                leader[this.unitStatus]=9;
                frame=adjustIndex(leader[this.unitKind],leader[this.unitFacing]);
                this.renderer.initSprite(leader,frame,2,0,-1,0);
                this.setPosition(leader,27,40);
                if(this.findUnit(leader,leader[this.unitTileX],leader[this.unitTileY],0)!=-1) {
                    for(int dir=0;dir<8;++dir) {
                        if(this.findUnit(leader,leader[this.unitTileX]+this.dirX[dir],leader[this.unitTileY]+this.dirY[dir],0)==-1) {
                            this.setPosition(leader,leader[this.unitTileX]+this.dirX[dir],leader[this.unitTileY]+this.dirY[dir]);
                            break;
                        }
                    }
                }

                for(int idx=33;idx<=40;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    this.relocateUnit(unit);
                }

                this.phase=17;
                this.enterScene();
            }
        }

    }

    /**
     * Returns true only when every unit in the inclusive range has unitHp at or below 0 and
     * unitStatus equal to 19. An empty range (fromIdx greater than toIdx) also returns true.
     */
    private boolean isRangeEmpty(int fromIdx, int toIdx) {

        short[] unit;
        for(int idx=fromIdx;idx<=toIdx;++idx) {
            if((unit=(short[])this.sprites.elementAt(idx))[this.unitHp]>0||unit[this.unitStatus]!=19) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds one template per kind in the list with createTile, at cell (0,0) with no offset,
     * width 0 and frame count 1. The keys are decimal strings, so a lookup must use ""+kind rather
     * than a boxed number.
     */
    private void resetCache() {
        this.heroRecords=null;
        this.heroRecords=new Hashtable();
        short[] tile;
        short[] kinds=new short[]{0,2,11,1,9,10};

        for(int idx=0;idx<kinds.length;++idx) {
            tile=this.createTile(0,0,0,0,0,0,kinds[idx],0,0,1,0,0);
            this.heroRecords.put(""+kinds[idx],tile);
        }

    }

    /**
     * Converts every TiledMapView.stageUnits row into a record, in order, then sets the shared table
     * to null. Calling this again before the table is refilled throws NullPointerException when
     * its length is read. Row columns read here: 0 kind, 1 column, 2 row, 3 state, 4 frame field,
     * 7 the value stored at unitLevel.
     */
    private void loadLevels() {
        this.sprites=null;
        this.sprites=new Vector();

        for(int idx=0;idx<TiledMapView.stageUnits.length;++idx) {
            // Garbage collection is requested before the last row and whenever a tile of kind 5 is
            // created; this does not change the records produced.
            if(idx==TiledMapView.stageUnits.length-1) {
                System.gc();
            }

            short kind=TiledMapView.stageUnits[idx][0];
            int slotType=kindTable[kind][0];
            short unitState=TiledMapView.stageUnits[idx][3];
            short col=TiledMapView.stageUnits[idx][1];
            short row=TiledMapView.stageUnits[idx][2];

            short[] entry=TiledMapView.stageUnits[idx];
            // kindSprites[kind][0] is passed as the sprite id, and the start frame goes through
            // adjustIndex, so kind 16 always starts at frame 0.
            short[] tile=this.createTile(col,row,offsetX,offsetY,unitState,TiledMapView.stageUnits[idx][4],kind,adjustIndex(kind,TiledMapView.stageUnits[idx][4]),TiledMapView.kindSprites[kind][0],2,slotType,entry[7]);

            // The record stores its own vector index, which is also its table row.
            tile[this.recordIndex]=(short)this.sprites.size();
            // Only slot type 0 units whose state is not 19 get stats copied; all other records
            // keep whatever createTile set.
            if(slotType==0&&unitState!=19) {
                tile[this.unitHp]=levelStats[tile[this.unitLevel]][tile[this.unitKind]][2];
                tile[this.unitEnergy]=levelStats[tile[this.unitLevel]][tile[this.unitKind]][3];
            }

            if(tile[this.unitKind]==5) {
                System.gc();
            }

            this.sprites.addElement(tile);
        }
        TiledMapView.stageUnits=null;
    }

    /**
     * Kind 16 always gives 0 and every other kind passes the field through. For example
     * adjustIndex(16,3) = 0 and adjustIndex(4,3) = 3.
     */
    private static int adjustIndex(int mapId, int field) {
        return mapId==16?0:field;
    }

    /**
     * Creates a renderer sprite whose last argument is 48, records its start position at moveOriginX
     * and moveOriginY, and copies that into pixelX and pixelY, so both pairs start equal.
     */
    private short[] createSprite(int offsetX, int offsetY, int spriteId, int baseFrame, int playMode) {
        short[] sprite;
        (sprite=this.renderer.createSpriteWithSize(offsetX,offsetY,spriteId,baseFrame,playMode,0,-1,0,48))[this.moveOriginX]=(short)offsetX;
        sprite[this.moveOriginY]=(short)offsetY;
        sprite[this.pixelX]=sprite[this.moveOriginX];
        sprite[this.pixelY]=sprite[this.moveOriginY];
        return sprite;
    }

    /**
     * The pixel position is col * tileSize[0] + offX; with tiles 16 wide, col 5 and offX 8 give
     * 88. The grid cell is kept separately in unitTileX and unitTileY, which evaluateState reads when
     * it looks for free cells. The parameter status is stored at unitStatus and facing at unitFacing.
     */
    private short[] createTile(int col, int row, int offX, int offY, int status, int facing, int kind, int baseFrame, int spriteId, int playMode, int faction, int level) {
        short[] tile;
        (tile=this.renderer.createSpriteWithSize(col*TiledMapView.tileSize[0]+offX,row*TiledMapView.tileSize[1]+offY,spriteId,baseFrame,playMode,0,-1,0,44))[this.unitKind]=(short)kind;
        tile[this.unitLevel]=(short)level;
        tile[this.unitFacing]=(short)facing;
        tile[this.moveOriginX]=(short)(col*TiledMapView.tileSize[0]+offX);
        tile[this.moveOriginY]=(short)(row*TiledMapView.tileSize[1]+offY);
        tile[this.pixelX]=tile[this.moveOriginX];
        tile[this.pixelY]=tile[this.moveOriginY];
        tile[this.unitTileX]=(short)col;
        tile[this.unitTileY]=(short)row;
        tile[this.unitOffsetX]=(short)offX;
        tile[this.unitOffsetY]=(short)offY;
        tile[this.unitFacing]=(short)facing;
        tile[this.unitStatus]=(short)status;
        tile[this.unitSide]=(short)faction;
        tile[this.unitAnimShown]=(short)baseFrame;
        // unitAnim starts equal to unitAnimShown, which is the start frame passed in as baseFrame.
        tile[this.unitAnim]=tile[this.unitAnimShown];
        tile[this.unitTurnState]=6;
        tile[this.unitStepState]=1;
        return tile;
    }

    /**
     * Maps difficulty 0 to frame 1, 1 to 0 and 2 to 2. A difficulty outside 0..2 throws
     * ArrayIndexOutOfBoundsException. mode is set to 31 before the sprite is built.
     */
    private void initBanner() {
        int[] frameByDifficulty=new int[]{1,0,2};
        this.mode=31;
        this.bannerSprite=this.spawnSprite(53,frameByDifficulty[this.difficulty],1);
    }

    /**
     * Only delegates to refreshMenus.
     */
    private void resetState() {
        this.refreshMenus();

    }

    /**
     * Draws the sprite made by initBanner, so initBanner must run first. The colour is then left
     * as white for whatever is drawn next with the same Graphics.
     */
    private void drawBanner(Graphics g) {
        this.renderer.drawSprite(g,this.bannerSprite);
        g.setColor(255,255,255);
    }
    /*
     * Builds the label lists for this screen's item, skill and object menus, and saves or restores
     * stage state in per-name record stores. Object lists (commonObjects, activeItems, and the
     * per-layout vectors in unitEquipment and battleEquipment) hold 3-short entries of type, id and count.
     * sprites and heroRecords hold 60-short records, and heroRecords is keyed by the decimal string of a
     * record's unitKind value. The save methods flatten these structures into short arrays, and
     * writeRecord stores each array as the only record of a store named by a prefix plus indices. The
     * load methods split the same layouts back into entries, so both sides must keep the triple and
     * 60-short strides.
     */


    /**
     * Printed to standard output on every record write.
     */
    String logPrefix = "";
    Vector itemList;

    /**
     * Polls key codes 12, 13 and 18 once each. consumeKey is used, so a press is handled a single
     * time. Codes 12 and 13 scroll the infoPageState text, and code 18 clears the notice and
     * rebuilds the menu.
     */
    private void refreshMenus()
    {
        if (SplashCanvas.consumeKey(12)) {
            scrollTextUp(infoPageState);
        }
        if (SplashCanvas.consumeKey(13)) {
            scrollTextDown(infoPageState);
        }
        if (SplashCanvas.consumeKey(18)) {
            hasNotice = false;
            setupMenu();
        }
    }

    /**
     * Names the first entry[unitSkillCount] ids in the skill list chosen by entry[unitSkillList], using
     * name table 13. It then replaces listState with a new width by height list, so any previous
     * list state is dropped.
     */
    private void buildSkillList(int width, int height, short[] entry)
    {
        short[] slots = (short[]) skillLists.elementAt(entry[super.unitSkillList]);
        skillLabels = new String[entry[super.unitSkillCount]];
        for (int i = 0; i < entry[super.unitSkillCount]; i++) {
            skillLabels[i] = renderer.names[13][slots[i]];
        }
        listState = createListState(font, skillLabels, width, height, 20);
    }

    /**
     * Maps the entry's unitKind to a levelSkills row (kinds 0, 2, 1, 11, 9 and 10 map to rows 0 to 5).
     * Any other kind returns with no change.
     */
    private void loadSkillLabels(short[] entry)
    {
        int category;
        if (entry[super.unitKind] == 0) {
            category = 0;
        } else if (entry[super.unitKind] == 2) {
            category = 1;
        } else if (entry[super.unitKind] == 1) {
            category = 2;
        } else if (entry[super.unitKind] == 11) {
            category = 3;
        } else if (entry[super.unitKind] == 9) {
            category = 4;
        } else if (entry[super.unitKind] == 10) {
            category = 5;
        } else {
            return;
        }
        short[] slots = (short[]) skillLists.elementAt(entry[super.unitSkillList]);
        int written = 0;
        // Compacts the non -1 ids among columns 0 to unitLevel, inclusive, to the front of the
        // slot array. For example, with a row starting 3, -1, 5 and unitLevel 1, only 3 is written
        // and unitSkillCount becomes 1.
        for (int j = 0; j <= entry[super.unitLevel]; j++) {
            if (levelSkills[category][j] != -1) {
                slots[written] = levelSkills[category][j];
                written++;
            }
        }
        entry[super.unitSkillCount] = (short) written;
        int labelCount = 0;
        // The label count comes from all 10 columns, not just the unlocked ones. In that example,
        // a row holding 3, 5 and 7 gives three labels: the name of 3 and then twice the last name
        // in table 13.
        for (int k = 0; k < 10; k++) {
            if (levelSkills[category][k] != -1) {
                labelCount++;
            }
        }
        skillLabels = new String[labelCount];
        for (int k = 0; k < labelCount; k++) {
            if (k < entry[super.unitSkillCount]) {
                skillLabels[k] = renderer.names[13][slots[k]];
            } else {
                skillLabels[k] = renderer.names[13][renderer.names[13].length - 1];
            }
        }
    }

    /**
     * Lists only the activeItems entries of type 0 with a positive count, as "name  count".
     * listSources[n][0] records the entry's position in activeItems so a selection can be traced
     * back to its source.
     */
    private void buildBattleItemList(int width, int height, int selectMode)
    {
        Vector items = activeItems;
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            short[] entry;
            if ((entry = (short[]) items.elementAt(i))[0] == 0 && entry[2] > 0) {
                count++;
            }
        }
        listLabels = new String[count];
        listSources = new int[count][2];
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            short[] entry;
            if ((entry = (short[]) items.elementAt(i))[0] == 0 && entry[2] > 0) {
                listLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[entry[0]]][entry[1]]).append("  ").append(entry[2]).toString();
                listSources[n][0] = i;
                n++;
            }
        }
        // Mode 0 starts a fresh list. Mode 2 keeps the old slot 11. Mode 1 keeps slot 11 but
        // clamps it to slot 2 and never below 0: a saved value of 5 with slot 2 at 3 becomes 3,
        // and with slot 2 at -1 it becomes 0. Any other mode rebuilds the labels but leaves
        // listState unchanged.
        if (selectMode == 0) {
            listState = createListState(font, listLabels, width, height, 20);
        } else if (selectMode == 2) {
            int saved = listState[11];
            listState = createListState(font, listLabels, width, height, 20);
            listState[11] = saved;
        } else if (selectMode == 1) {
            int saved = listState[11];
            listState = createListState(font, listLabels, width, height, 20);
            if (saved > listState[2]) {
                listState[11] = listState[2] >= 0 ? listState[2] : 0;
            } else {
                listState[11] = saved;
            }
        }
    }

    /**
     * Counts first and then fills, so listLabels is sized exactly to the commonObjects entries
     * with a positive count. Category 2 or 4 takes entries of either type, and each label is named
     * from the table of the requested category.
     */
    private void buildCategoryList(int category)
    {
        int count = 0;
        for (int i = 0; i < commonObjects.size(); i++) {
            short[] entry = (short[]) commonObjects.elementAt(i);
            if (category == 2 || category == 4) {
                if ((entry[0] == 2 || entry[0] == 4) && entry[2] > 0) {
                    count++;
                }
            } else if (entry[0] == category && entry[2] > 0) {
                count++;
            }
        }
        listLabels = new String[count];
        int n = 0;
        for (int i = 0; i < commonObjects.size(); i++) {
            short[] entry = (short[]) commonObjects.elementAt(i);
            if (category == 2 || category == 4) {
                if ((entry[0] == 2 || entry[0] == 4) && entry[2] > 0) {
                    listLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                    n++;
                }
            } else if (entry[0] == category && entry[2] > 0) {
                listLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                n++;
            }
        }
    }

    /**
     * Unlike buildCategoryList, this includes zero-count entries and adds one extra trailing
     * label. listSources[n] holds {id, position in source vector}.
     */
    private void buildFilteredList(int category)
    {
        Vector items;
        if (openedFromBattle) {
            items = activeItems;
        } else {
            items = commonObjects;
        }
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            short[] entry = (short[]) items.elementAt(i);
            if (category == 2 || category == 4) {
                if (entry[0] == 2 || entry[0] == 4) {
                    count++;
                }
            } else if (entry[0] == category) {
                count++;
            }
        }
        listLabels = new String[count + 1];
        listSources = new int[count + 1][2];
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            short[] entry = (short[]) items.elementAt(i);
            if (category == 2 || category == 4) {
                if (entry[0] == 2 || entry[0] == 4) {
                    listLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                    listSources[n][0] = entry[1];
                    listSources[n][1] = i;
                    n++;
                }
            } else if (entry[0] == category) {
                listLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                listSources[n][0] = entry[1];
                listSources[n][1] = i;
                n++;
            }
        }
        // The trailing row uses the last name of the category's table. Its listSources row holds
        // that last index in column 0 and leaves column 1 at 0.
        listLabels[count] = renderer.names[categoryTypes[category]][renderer.names[categoryTypes[category]].length - 1];
        listSources[count][0] = renderer.names[categoryTypes[category]].length - 1;
    }

    /**
     * Returns the text before the first space. If the text has no space, indexOf gives -1 and
     * substring throws.
     */
    private static String firstWord(String text)
    {
        return text.substring(0, text.indexOf(" "));
    }

    /**
     * Copies all 60 fields of each sprite with unitSide 0 into its heroRecords array, found by kind.
     * Every such kind must already have a cached array.
     */
    private void restoreHeroData()
    {
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(i))[super.unitSide] == 0) {
                short[] cached = (short[]) heroRecords.get(""+sprite[super.unitKind]);
                for (int j = 0; j < 60; j++) {
                    cached[j] = sprite[j];
                }
            }
        }
    }

    /**
     * Copies the cached fields from unitHp up to 59 back into each sprite with unitSide 0, but
     * keeps the sprite's own unitSkillList, unitSkillCount, recordIndex and position. Kinds with no cache entry
     * are skipped. fillSkillList then runs on the updated fields.
     */
    private void restoreSpiritState()
    {
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            Object existing;
            if ((sprite = (short[]) sprites.elementAt(i))[super.unitSide] == 0 && (existing = heroRecords.get(""+sprite[super.unitKind])) != null) {
                short[] cached = (short[]) existing;
                for (int field = super.unitHp; field < 60; field++) {
                    if (field != super.unitSkillList && field != super.unitSkillCount && field != super.recordIndex && field != super.unitTileY && field != super.unitTileX) {
                        sprite[field] = cached[field];
                    }
                }
                fillSkillList(sprite);
            }
        }
    }

    /**
     * Averages unitLevel over the sprites with unitSide 0 whose unitStatus is not 19, using integer
     * division. Kinds 6, 7, 13, 14, 17 and 18 are shifted by that average and clamped to 0 to 9.
     * For example, levels 2, 3 and 5 average to 3, so a kind-6 sprite at 8 goes to 11 and is then
     * clamped to 9. Other kinds take both stats from their own level and add any positive
     * unitHpBonus or unitEnergyBonus bonus.
     */
    private void recalcSpiritStats()
    {
        int total = 0;
        int count = 0;
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(i))[super.unitSide] == 0 && sprite[super.unitStatus] != 19) {
                total += sprite[super.unitLevel];
                count++;
            }
        }
        int average = total / count;
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite = (short[]) sprites.elementAt(i);
            // System.gc is requested once, just before the last sprite is processed.
            if (i == sprites.size() - 1) {
                System.gc();
            }
            if (sprite[super.unitKind] != 6 && sprite[super.unitKind] != 7 && sprite[super.unitKind] != 13 && sprite[super.unitKind] != 14 && sprite[super.unitKind] != 17 && sprite[super.unitKind] != 18) {
                sprite[super.unitHp] = levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][2];
                sprite[super.unitEnergy] = levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][3];
                if (sprite[super.unitHpBonus] > 0) {
                    sprite[super.unitHp] += sprite[super.unitHpBonus];
                }
                if (sprite[super.unitEnergyBonus] > 0) {
                    sprite[super.unitEnergy] += sprite[super.unitEnergyBonus];
                }
            } else {
                sprite[super.unitLevel] += average;
                if (sprite[super.unitLevel] < 0) {
                    sprite[super.unitLevel] = 0;
                }
                if (sprite[super.unitLevel] > 9) {
                    sprite[super.unitLevel] = 9;
                }
                sprite[super.unitHp] = levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][2];
                sprite[super.unitEnergy] = levelStats[sprite[super.unitLevel]][sprite[super.unitKind]][3];
            }
        }
    }

    /**
     * Copies every cached field except unitTileY and unitTileX, so the sprite keeps its current position.
     * Sprites with no cache entry are left as they are.
     */
    private void restoreHeroStats()
    {
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            Object existing;
            if ((sprite = (short[]) sprites.elementAt(i))[super.unitSide] == 0 && (existing = heroRecords.get(""+sprite[super.unitKind])) != null) {
                short[] cached = (short[]) existing;
                for (int j = 0; j < 60; j++) {
                    if (j != super.unitTileY && j != super.unitTileX) {
                        sprite[j] = cached[j];
                    }
                }
                fillSkillList(sprite);
            }
        }
    }

    /**
     * On the first call the store is empty, so five -1 values are written and a separate array of
     * five -1 values is returned. Later calls return the stored array.
     */
    private short[] loadSavePos()
    {
        short[] pos;
        if ((pos = loadLevelRecords("SAVEPOSINFO")) == null) {
            writeRecord("SAVEPOSINFO", new short[] {
                -1, -1, -1, -1, -1
            });
            return new short[] {
                -1, -1, -1, -1, -1
            };
        }
        return pos;
    }

    /**
     * Rebuilds commonObjects from COMMONOBJ triples, where a missing record leaves it empty. It
     * then copies each 60-short HERO record into the heroRecords array of its kind, which makes the
     * order of saved heroes irrelevant. The HERO record must exist.
     */
    private void loadSaveData(int stage)
    {
        commonObjects = new Vector();
        unitEquipment = new Vector();
        short[] common;
        if ((common = loadLevelRecords(new StringBuffer().append("COMMONOBJ").append(stage).toString())) != null) {
            int count = common.length / 3;
            for (int i = 0; i < count; i++) {
                short[] entry = new short[3];
                for (int k = 0; k < 3; k++) {
                    entry[k] = common[i * 3 + k];
                }
                commonObjects.addElement(entry);
            }
        }
        short[] heroes;
        int heroCount = (heroes = loadLevelRecords(new StringBuffer().append("HERO").append(stage).toString())).length / 60;
        for (int i = 0; i < heroCount; i++) {
            short[] cached = (short[]) heroRecords.get(""+heroes[60 * i + super.unitKind]);
            for (int j = 0; j < 60; j++) {
                cached[j] = heroes[60 * i + j];
            }
        }
        unitEquipment = null;
        unitEquipment = new Vector();
        // Adds one vector per used layout position, in layoutMap order. A missing SPOBJ record
        // gives an empty vector, so positions stay aligned.
        for (int i = 0; i < layoutMap.length; i++) {
            if (layoutMap[i] != -1) {
                short[] objs = loadLevelRecords(new StringBuffer().append("SPOBJ").append(i).append(stage).toString());
                Vector list = new Vector();
                if (objs != null) {
                    int count = objs.length / 3;
                    for (int j = 0; j < count; j++) {
                        short[] entry = new short[3];
                        for (int k = 0; k < 3; k++) {
                            entry[k] = objs[j * 3 + k];
                        }
                        list.addElement(entry);
                    }
                }
                unitEquipment.addElement(list);
            }
        }
    }

    /**
     * Like loadSaveData, but it also rebuilds activeItems from TEMPCOMMONOBJ and the per-layout
     * battleEquipment lists from TEMPSPOBJ.
     */
    private void loadTempSaveData(int stage)
    {
        commonObjects = null;
        commonObjects = new Vector();
        short[] common;
        if ((common = loadLevelRecords(new StringBuffer().append("COMMONOBJ").append(stage).toString())) != null) {
            int count = common.length / 3;
            for (int i = 0; i < count; i++) {
                short[] entry = new short[3];
                for (int k = 0; k < 3; k++) {
                    entry[k] = common[i * 3 + k];
                }
                commonObjects.addElement(entry);
            }
        }
        activeItems = null;
        activeItems = new Vector();
        short[] temp;
        if ((temp = loadLevelRecords(new StringBuffer().append("TEMPCOMMONOBJ").append(stage).toString())) != null) {
            int count = temp.length / 3;
            for (int i = 0; i < count; i++) {
                short[] entry = new short[3];
                for (int k = 0; k < 3; k++) {
                    entry[k] = temp[i * 3 + k];
                }
                activeItems.addElement(entry);
            }
        }
        short[] spirits;
        // SPIRIT records are copied into sprites by position, so sprites must already hold at
        // least as many arrays, in the order saveSpirits wrote them. Frame lines are rebuilt only
        // for sprites with unitSide 0.
        int spiritCount = (spirits = loadLevelRecords(new StringBuffer().append("SPIRIT").append(stage).toString())).length / 60;
        for (int i = 0; i < spiritCount; i++) {
            short[] sprite = (short[]) sprites.elementAt(i);
            for (int j = 0; j < 60; j++) {
                sprite[j] = spirits[i * 60 + j];
            }
            if (sprite[super.unitSide] == 0) {
                fillSkillList(sprite);
            }
        }
        unitEquipment = null;
        unitEquipment = new Vector();
        battleEquipment = null;
        battleEquipment = new Vector();
        for (int i = 0; i < layoutMap.length; i++) {
            if (layoutMap[i] != -1) {
                short[] objs = loadLevelRecords(new StringBuffer().append("SPOBJ").append(i).append(stage).toString());
                Vector list = new Vector();
                if (objs != null) {
                    int count = objs.length / 3;
                    for (int j = 0; j < count; j++) {
                        short[] entry = new short[3];
                        for (int k = 0; k < 3; k++) {
                            entry[k] = objs[j * 3 + k];
                        }
                        list.addElement(entry);
                    }
                }
                unitEquipment.addElement(list);
                short[] temps = loadLevelRecords(new StringBuffer().append("TEMPSPOBJ").append(i).append(stage).toString());
                Vector tempList = new Vector();
                if (temps != null) {
                    int count = temps.length / 3;
                    for (int j = 0; j < count; j++) {
                        short[] entry = new short[3];
                        for (int k = 0; k < 3; k++) {
                            entry[k] = temps[j * 3 + k];
                        }
                        tempList.addElement(entry);
                    }
                }
                battleEquipment.addElement(tempList);
            }
        }
    }

    /**
     * Writes COMMONOBJ, then HERO (which also writes every SPOBJ list), then a four-short
     * STAGEINFO: stageIndex, lastX, phase and areaIndex. Each value is cast to short.
     */
    private void saveStageInfo(int stage)
    {
        saveCommonObjects(stage);
        saveHeroes(stage);
        short[] info;
        (info = new short[4])[0] = (short) stageIndex;
        info[1] = (short) lastX;
        info[2] = (short) phase;
        info[3] = (short) areaIndex;
        writeRecord(new StringBuffer().append("STAGEINFO").append(stage).toString(), info);
    }

    /**
     * Shares the STAGEINFO name with saveStageInfo, so whichever runs last decides the layout.
     * This one writes five shorts: slot 3 holds currentUnitIndex in place of areaIndex, and slot 4 holds
     * roundNumber.
     */
    private void saveFullStage(int stage)
    {
        saveTempCommonObjects(stage);
        saveCommonObjects(stage);
        saveSpirits(stage);
        short[] info;
        (info = new short[5])[0] = (short) stageIndex;
        info[1] = (short) lastX;
        info[2] = (short) phase;
        info[3] = (short) currentUnitIndex;
        info[4] = (short) roundNumber;
        writeRecord(new StringBuffer().append("STAGEINFO").append(stage).toString(), info);
    }

    /**
     * Flattens each triple in order. An empty vector writes a zero-length record, which the loader
     * reads back as no entries.
     */
    private void saveCommonObjects(int stage)
    {
        short[] data = new short[commonObjects.size() * 3];
        for (int i = 0; i < commonObjects.size(); i++) {
            short[] entry = (short[]) commonObjects.elementAt(i);
            for (int k = 0; k < 3; k++) {
                data[i * 3 + k] = entry[k];
            }
        }
        writeRecord(new StringBuffer().append("COMMONOBJ").append(stage).toString(), data);
    }

    private void saveTempCommonObjects(int stage)
    {
        short[] data = new short[activeItems.size() * 3];
        for (int i = 0; i < activeItems.size(); i++) {
            short[] entry = (short[]) activeItems.elementAt(i);
            for (int k = 0; k < 3; k++) {
                data[i * 3 + k] = entry[k];
            }
        }
        writeRecord(new StringBuffer().append("TEMPCOMMONOBJ").append(stage).toString(), data);
    }

    /**
     * queueIndex selects the unitEquipment list, and layoutIndex only forms the record name, which
     * lets the two differ.
     */
    private void saveSpiritObjects(int stage, int queueIndex, int layoutIndex)
    {
        Vector list;
        short[] data = new short[(list = (Vector) unitEquipment.elementAt(queueIndex)).size() * 3];
        for (int i = 0; i < list.size(); i++) {
            short[] entry = (short[]) list.elementAt(i);
            for (int k = 0; k < 3; k++) {
                data[i * 3 + k] = entry[k];
            }
        }
        writeRecord(new StringBuffer().append("SPOBJ").append(layoutIndex).append(stage).toString(), data);
    }

    /**
     * Mirrors saveSpiritObjects but reads battleEquipment and writes TEMPSPOBJ records.
     */
    private void saveTempSpiritObjects(int stage, int queueIndex, int layoutIndex)
    {
        Vector list;
        short[] data = new short[(list = (Vector) battleEquipment.elementAt(queueIndex)).size() * 3];
        for (int i = 0; i < list.size(); i++) {
            short[] entry = (short[]) list.elementAt(i);
            for (int k = 0; k < 3; k++) {
                data[i * 3 + k] = entry[k];
            }
        }
        writeRecord(new StringBuffer().append("TEMPSPOBJ").append(layoutIndex).append(stage).toString(), data);
    }

    /**
     * Hashtable enumeration order is unspecified, but loadSaveData places each record by its
     * unitKind key, so order does not matter. The counter n advances once per key, which fills
     * data exactly.
     */
    private void saveHeroes(int stage)
    {
        Enumeration keys = heroRecords.keys();
        short[] data = new short[heroRecords.size() * 60];
        short[] cached;
        for (int n = 0; keys.hasMoreElements(); n++) {
            cached = (short[]) heroRecords.get(keys.nextElement());
            for (int j = 0; j < 60; j++) {
                data[n * 60 + j] = cached[j];
            }
        }
        for (int i = 0; i < layoutMap.length; i++) {
            if (layoutMap[i] != -1) {
                saveSpiritObjects(stage, layoutMap[i], i);
            }
        }
        writeRecord(new StringBuffer().append("HERO").append(stage).toString(), data);
    }

    /**
     * Order matters here, since loadTempSaveData copies records back by position. For each sprite
     * with unitSide 0, the battleEquipment list at unitEquipGroup is saved under its unitKind.
     */
    private void saveSpirits(int stage)
    {
        short[] data = new short[sprites.size() * 60];
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite = (short[]) sprites.elementAt(i);
            for (int j = 0; j < 60; j++) {
                data[i * 60 + j] = sprite[j];
            }
            if (sprite[super.unitSide] == 0) {
                saveTempSpiritObjects(stage, sprite[super.unitEquipGroup], sprite[super.unitKind]);
            }
        }
        writeRecord(new StringBuffer().append("SPIRIT").append(stage).toString(), data);
        System.gc();
    }

    /**
     * Encodes the shorts as big-endian pairs, two bytes each, and opens the store with creation
     * allowed. A new store gets the payload added as its first record, and later writes replace
     * record 1.
     */
    private void writeRecord(String recordName, short[] data)
    {
        RecordStore store = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < data.length; i++) {
                out.writeShort(data[i]);
            }
            byte[] payload = bytes.toByteArray();
            store = RecordStore.openRecordStore(recordName, true);
            System.out.println(logPrefix);
            if (store.getNumRecords() == 0) {
                store.addRecord(payload, 0, payload.length);
            } else {
                store.setRecord(1, payload, 0, payload.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception ignored) {
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }
    /*
     * Unit AI and movement helpers for a grid-based stage. Units are short[] arrays kept in sprites
     * and read through index constants such as unitKind, unitHp, unitTileX and unitSide, with per-level limits in
     * the static levelStats table. Search methods choose an offset pattern from the unit's kind (eight
     * directions for kinds 2, 7 and 14, twelve-entry sets for kinds 17 and 18, four directions
     * otherwise), test each candidate tile with findUnit, and return {x, y, unit index} or null.
     * floodFill spends a movement range against getTileCost to list reachable tiles, and applyTriggers
     * restores hp or energy on event tiles from stage 5 onward. The direction arrays and levelStats
     * must be filled before any of these run.
     */

    private static short[] loadLevelRecords(String recordName){
        RecordStore database=null;
        DataInputStream dis=null;
        short[] loaded=null;
        // Any failure is swallowed, so the caller gets null or, if reading stops partway, an array
        // whose remaining entries are zero.
        try{
            // Passing true creates the store when it is absent, so a missing store simply yields
            // no records and a null result.
            database=RecordStore.openRecordStore(recordName,true);
            // Returning from inside the try still runs the finally block, so the store is closed
            // on this path too.
            if(database.getNumRecords()==0) return null;
            byte[] data;
            if((data=database.getRecord(1))!=null){
                ByteArrayInputStream bais=new ByteArrayInputStream(data);
                dis=new DataInputStream(bais);
                // Two bytes per short, read in DataInputStream's big-endian order; an odd trailing
                // byte is dropped, so 7 bytes give 3 shorts.
                loaded=new short[data.length>>1];
                for(int i=0;i<data.length>>1;i++){//read the first record as shorts.
                    loaded[i]=dis.readShort();
                }
            }
        }catch(Exception e){
        }finally{
            if(dis!=null){
            try{
                dis.close();
            }catch(Exception e){
            }
            }
            if(database!=null){
            try{
                database.closeRecordStore();
            }catch(Exception e){
            }
            }
        }return loaded;
    }
    private boolean isWeak(short[] s){//kinds 6 and 7 never count; others when hp is below the level's threshold.
        if(s[unitKind]==6||s[unitKind]==7) return false;
        // Example: threshold 10 with hp 9 answers true; hp 10 answers false.
        if(s[unitHp]<levelStats[s[unitLevel]][s[unitKind]][5]) return true;
        return false;
    }
    //a unit standing on a trigger tile of the current stage regains hp or energy.
    private void applyTriggers(short[] s){
        if(stageIndex<5) return;//triggers only apply from stage 5 on.
        int i;
        // List 0 of the stage's event table holds {x, y} hp tiles; a unit matching several entries
        // is healed once per entry.
        if(eventTable[areaIndex][stageIndex][0]!=null){
            for(i=0;i<eventTable[areaIndex][stageIndex][0].length;i++){
                if(s[unitTileX]==eventTable[areaIndex][stageIndex][0][i][0]
                        &&s[unitTileY]==eventTable[areaIndex][stageIndex][0][i][1]){
                    short[] temp;
                    temp=spawnRelativeSprite(24,0,1,s,0,-20,2);
                    // Amount is (level+1)*5, so a level-2 unit gains 15 hp.
                    temp[16]=(short)((s[unitLevel]+1)*5);temp[17]=0;
                    effectList.addElement(temp);
                    s[unitHp]+=temp[16];//hp is increased.
                    // Example: base 40 plus bonus 5 caps at 45, so hp 42 + 15 = 57 is cut to 45.
                    if(s[unitHp]>levelStats[s[unitLevel]][s[unitKind]][2]+s[unitHpBonus]){//hp cannot exceed its maximum.
                        s[unitHp]=(short)(levelStats[s[unitLevel]][s[unitKind]][2]+s[unitHpBonus]);}
                }
            }
        }if(eventTable[areaIndex][stageIndex][1]!=null){
            for(i=0;i<eventTable[areaIndex][stageIndex][1].length;i++){
                if(s[unitTileX]==eventTable[areaIndex][stageIndex][1][i][0]
                        &&s[unitTileY]==eventTable[areaIndex][stageIndex][1][i][1]){
                    short[] temp;
                    temp=spawnRelativeSprite(24,0,1,s,0,-20,2);
                    temp[16]=(short)((s[unitLevel]+1)*3);temp[17]=1;
                    effectList.addElement(temp);
                    s[unitEnergy]+=temp[16];//energy is increased.
                    if(s[unitEnergy]>levelStats[s[unitLevel]][s[unitKind]][3]+s[unitEnergyBonus]){//energy cannot exceed its maximum.
                        s[unitEnergy]=(short)(levelStats[s[unitLevel]][s[unitKind]][3]+s[unitEnergyBonus]);
                    }
                }
            }
        }
    }private int findNearestSlot(short[] s,int sprOffset){//index of the nearest unoccupied trigger tile of the given list, or -1.
        // The result is an index into the chosen list, not coordinates; on equal distances the
        // first entry wins because the comparison is strict.
        int choice=-1;int minDistance=0x7FFFFFF;
        if(stageIndex<5) return -1;
        if(eventTable[areaIndex][stageIndex][sprOffset]!=null){
            for(int i=0;i<eventTable[areaIndex][stageIndex][sprOffset].length;i++){
                // A slot already holding a unit is skipped.
                if(findUnit(s,eventTable[areaIndex][stageIndex][sprOffset][i][0],eventTable[areaIndex][stageIndex][sprOffset][i][1],0)!=-1) continue;
                int dis=manhattanDistance(s[unitTileX],s[unitTileY],eventTable[areaIndex][stageIndex][sprOffset][i][0],eventTable[areaIndex][stageIndex][sprOffset][i][1]);
                if(minDistance>dis){minDistance=dis;choice=i;}
            }
        }return choice;}
    private Vector findLargestGroup(short[] s,Vector beGroup,short[] offsets,int range){//free points in range of beGroup covering the most units by offsets.
        int maxScore=0;
        Vector selections=new Vector();
        for(int j=0;j<beGroup.size();j++){
            int cellX=((int[])beGroup.elementAt(j))[0];int cellY=((int[])beGroup.elementAt(j))[1];
            // The offsets depend only on range; a radius above 3 gives the radius-3 set, and a
            // negative radius yields null, which throws here.
            int[] rangeOffsets=getRadiusOffsets(range);int maxRangeOffsetsSize=rangeOffsets.length/2;int maxOffsetsSize=offsets.length/2;
            for(int l=0;l<maxRangeOffsetsSize;l++){
                int pointX=cellX+rangeOffsets[l*2];int pointY=cellY+rangeOffsets[l*2+1];
                // The candidate point itself must be free of units.
                if(findUnit(s,pointX,pointY,0)!=-1) continue;
                int score=0;
                Vector gridList=new Vector();//covered squares holding a unit.
                for(int k=0;k<maxOffsetsSize;k++){
                    int xOffset=pointX+offsets[k*2];int yOffset=pointY+offsets[k*2+1];
                    if(findUnit(s,xOffset,yOffset,2)!=-1){
                        score++;gridList.addElement(new int[]{xOffset,yOffset});}}
                // Ties are kept only once some point covers at least one unit, so if nothing is
                // covered the returned vector is empty.
                if(score>maxScore){
                    maxScore=score;selections.removeAllElements();
                    int[] temp=new int[4+score*2];
                    for(int k=0;k<score;k++){
                        temp[4+k*2]=((int[])gridList.elementAt(k))[0];
                        temp[4+k*2+1]=((int[])gridList.elementAt(k))[1];
                    }temp[0]=cellX;temp[1]=cellY;temp[2]=pointX;temp[3]=pointY;
                    selections.addElement(temp);
                }else if(score==maxScore&&maxScore>0){
                    int[] temp=new int[4+score*2];
                    for(int k=0;k<score;k++){
                        temp[4+k*2]=((int[])gridList.elementAt(k))[0];
                        temp[4+k*2+1]=((int[])gridList.elementAt(k))[1];
                    }temp[0]=cellX;temp[1]=cellY;temp[2]=pointX;temp[3]=pointY;
                    selections.addElement(temp);
                }   
            }
        }
        //each element: 0&1: origin point; 2&3: selected point; 4 onwards: covered squares.
        beGroup=selections;
        selections=new Vector();
        // Second pass sums distances from each origin to its covered squares: a positive total
        // replaces everything gathered so far and a zero total is appended, so the result ends
        // with the last positive candidate plus any zero-total ones after it.
        for(int i=0;i<beGroup.size();i++){
            int[] c=(int[])beGroup.elementAt(i);
            int scorePerGroup=0;
            for(int j=0;j<(c.length-4)/2;j++){
                scorePerGroup+=manhattanDistance(c[0],c[1],c[4+j*2],c[4+j*2+1]);
            }
            if(scorePerGroup>0){
                selections.removeAllElements();
                selections.addElement(c);
            }else if(scorePerGroup==0) selections.addElement(c);
        }return selections;}
    private boolean hasSpriteNear(short[] s,int dX,int dY){//true if a faction-0 unit is closer than dX/dY to s.
        for(int i=0;i<sprites.size();i++){
            short[] t=(short[])sprites.elementAt(i);
            // Bounds are strict: dX=2 and dY=2 give a 3x3 box of offsets -1..1, and a faction-0
            // entry on s's own tile counts as well.
            if(t[unitSide]==0&&t[unitTileX]-s[unitTileX]<dX&&t[unitTileX]-s[unitTileX]>-dX
                    &&t[unitTileY]-s[unitTileY]<dY&&t[unitTileY]-s[unitTileY]>-dY){
                return true;
            }
        }return false;
    }private int[] findFreeNeighbor(short[] s,Vector searchGroup){//first free point of searchGroup from which s reaches a unit.
        for(int i=0;i<searchGroup.size();i++){
            int spX=((int[])searchGroup.elementAt(i))[0];
            int spY=((int[])searchGroup.elementAt(i))[1];
            // The offset set is chosen as in usesDiagonalMoves, isVerticalMover and
            // isHorizontalMover; searchGroup order sets priority, since the first hit returns
            // {start x, start y, unit index}.
            if(usesDiagonalMoves(s)){
                for(int j=0;j<8;j++){
                    int target=findUnit(s,spX+dirDx[j],spY+dirDy[j],2);
                    // The start point must be empty; this lookup does not depend on j, so an
                    // occupied start rejects every direction.
                    int occupant=findUnit(s,spX,spY,0);
                    if(target!=-1&&occupant==-1) return new int[]{spX,spY,target};
                }
            }else{
                
                if(isVerticalMover(s)){
                    for(int j=0;j<12;j++){
                        int target=findUnit(s,spX+ringDx[j],spY+ringDy[j],2);
                        int occupant=findUnit(s,spX,spY,0);
                        if(target!=-1&&occupant==-1) return new int[]{spX,spY,target};
                    }
                }else if(isHorizontalMover(s)){
                    for(int j=0;j<12;j++){
                        int target=findUnit(s,spX+arcDx[j],spY+arcDy[j],2);
                        int occupant=findUnit(s,spX,spY,0);
                        if(target!=-1&&occupant==-1) return new int[]{spX,spY,target};
                    }
                }else{
                    for(int j=0;j<4;j++){
                        int target=findUnit(s,spX+dirX[j],spY+dirY[j],2);
                        int occupant=findUnit(s,spX,spY,0);
                        if(target!=-1&&occupant==-1) return new int[]{spX,spY,target};
                    }
                }
            }
        }return null;
    }private boolean isBlockedAt(short[] s,int absX,int absY){//looks up the four neighbours but always answers false.
        for(int j=0;j<4;j++){
            findUnit(s,absX+dirX[j],absY+dirY[j],2);
        }return false;
    }private int[] findFreeAdjacent(short[] s,int spX,int spY){//first unit s reaches from (spX,spY), or null.
        // Unlike findFreeNeighbor, the start tile is not checked for occupancy and the returned
        // coordinates are the target's tile, not the start.
        if(usesDiagonalMoves(s)){
            for(int j=0;j<8;j++){
                int targetX=spX+dirDx[j];
                int targetY=spY+dirDy[j];
                int target;
                if((target=findUnit(s,targetX,targetY,2))==-1) continue;
                return new int[]{targetX,targetY,target};
            }return null;
        }else{
            if(isVerticalMover(s)){
                for(int j=0;j<12;j++){
                    int targetX=spX+ringDx[j];
                    int targetY=spY+ringDy[j];
                    int target;
                    if((target=findUnit(s,targetX,targetY,2))==-1) continue;
                    return new int[]{targetX,targetY,target};
                }return null;
            }else if(isHorizontalMover(s)){
                for(int j=0;j<12;j++){
                    int targetX=spX+arcDx[j];
                    int targetY=spY+arcDy[j];
                    int target;
                    if((target=findUnit(s,targetX,targetY,2))==-1) continue;
                    return new int[]{targetX,targetY,target};
                }return null;
            }else{
                for(int j=0;j<4;j++){
                    int targetX=spX+dirX[j];
                    int targetY=spY+dirY[j];
                    int target;
                    if((target=findUnit(s,targetX,targetY,2))==-1) continue;
                    return new int[]{targetX,targetY,target};
                }return null;
            }
        }
    }private int[] findAdjacentTarget(short[] s,Vector searchGroup){//like findFreeNeighbor, but only for targets below the minimum.
        for(int i=0;i<searchGroup.size();i++){
            int spX=((int[])searchGroup.elementAt(i))[0];
            int spY=((int[])searchGroup.elementAt(i))[1];
            // Kinds 17 and 18 have no special set here and use the four directions.
            if(usesDiagonalMoves(s)){
                for(int j=0;j<8;j++){
                    int target=findUnit(s,spX+dirDx[j],spY+dirDy[j],2);
                    int occupant=findUnit(s,spX,spY,0);
                    // The ally's own stats supply the minimum checked against the target's hp.
                    if(target!=-1&&occupant==-1&&isBelowMinimum(s,(short[])sprites.elementAt(target))) return new int[]{spX,spY,target};
                }
            }else{
                for(int j=0;j<4;j++){
                    int target=findUnit(s,spX+dirX[j],spY+dirY[j],2);
                    int occupant=findUnit(s,spX,spY,0);
                    if(target!=-1&&occupant==-1&&isBelowMinimum(s,(short[])sprites.elementAt(target))) return new int[]{spX,spY,target};
                }
            }
        }return null;
    }private Vector getNeighbors(short[] s){
        Vector neighbors=new Vector();
        if(s[unitKind]==7||s[unitKind]==14||s[unitKind]==2){
            for(int j=0;j<8;j++){//8 directions for these kinds.
                neighbors.addElement(new int[]{dirDx[j]+s[unitTileX],dirDy[j]+s[unitTileY]});}
        }else{
            for(int j=0;j<4;j++){//4 directions otherwise.
                neighbors.addElement(new int[]{dirX[j]+s[unitTileX],dirY[j]+s[unitTileY]});}
        }return neighbors;
    }
    /**
     * Kinds 2, 7 and 14; the vertical and horizontal checks are consulted only when this answers
     * false.
     */
    private boolean usesDiagonalMoves(short[] s){
        return s[unitKind]==7||s[unitKind]==14||s[unitKind]==2;
    }private boolean isVerticalMover(short[] s){
        return s[unitKind]==17;
    }private boolean isHorizontalMover(short[] s){
        return s[unitKind]==18;
    }private int[] findNearestTarget(short[] s){//nearest free point next to a unit of another faction, with that unit's index.
        int[] choice=null;int minDistance=Integer.MAX_VALUE;
        for(int i=0;i<sprites.size();i++){
            short[] target=(short[])sprites.elementAt(i);
            // Units of the same faction and those with role 19 are never chosen.
            if(s[unitSide]!=target[unitSide]&&target[unitStatus]!=19){
                if(usesDiagonalMoves(s)){
                    for(int j=0;j<8;j++){
                        if(findUnit(s,target[unitTileX]+dirDx[j],target[unitTileY]+dirDy[j],0)!=-1) continue;
                        if(s[unitKind]!=17&&isBlocked(target[unitTileX]+dirDx[j],target[unitTileY]+dirDy[j])) continue;
                        int dis=manhattanDistance(s[unitTileX],s[unitTileY],target[unitTileX]+dirDx[j],target[unitTileY]+dirDy[j]);
                        // The comparison is strict, so on equal distances the first target and
                        // direction found wins; null means no free tile was found.
                        if(dis<minDistance){choice=new int[]{target[unitTileX]+dirDx[j],target[unitTileY]+dirDy[j],i};minDistance=dis;}
                    }
                }else if(isVerticalMover(s)){
                    // Candidates for kind 17 are filtered only by occupancy, not by isBlocked.
                    for(int j=0;j<12;j++){
                        if(findUnit(s,target[unitTileX]+ringDx[j],target[unitTileY]+ringDy[j],0)!=-1) continue;
                        int dis=manhattanDistance(s[unitTileX],s[unitTileY],target[unitTileX]+ringDx[j],target[unitTileY]+ringDy[j]);
                        if(dis<minDistance){choice=new int[]{target[unitTileX]+ringDx[j],target[unitTileY]+ringDy[j],i};minDistance=dis;}
                    }
                }else if(isHorizontalMover(s)){
                    for(int j=0;j<12;j++){
                        if(findUnit(s,target[unitTileX]+arcDx[j],target[unitTileY]+arcDy[j],0)!=-1) continue;
                        if(isBlocked(target[unitTileX]+arcDx[j],target[unitTileY]+arcDy[j])) continue;
                        int dis=manhattanDistance(s[unitTileX],s[unitTileY],target[unitTileX]+arcDx[j],target[unitTileY]+arcDy[j]);
                        if(dis<minDistance){choice=new int[]{target[unitTileX]+arcDx[j],target[unitTileY]+arcDy[j],i};minDistance=dis;}
                    }
                }else{
                    for(int j=0;j<4;j++){
                        if(findUnit(s,target[unitTileX]+dirX[j],target[unitTileY]+dirY[j],0)!=-1) continue;
                        if(isBlocked(target[unitTileX]+dirX[j],target[unitTileY]+dirY[j])) continue;
                        int dis=manhattanDistance(s[unitTileX],s[unitTileY],target[unitTileX]+dirX[j],target[unitTileY]+dirY[j]);
                        if(dis<minDistance){choice=new int[]{target[unitTileX]+dirX[j],target[unitTileY]+dirY[j],i};minDistance=dis;}
                    }
                }
            }
        }return choice;}
    /**
     * Kinds 6, 7, 13, 14, 17 and 18 answer false; every other kind, including any not listed,
     * answers true.
     */
    private boolean canBeMoved(short[] s){
        switch(s[unitKind]){
        case 13:case 14:case 17:case 18:
        case 6:case 7:return false;
        }return true;
    }private boolean isSolid(short[] s){
        switch(s[unitKind]){
        case 3:case 4:case 12:case 15:case 8:case 5:
            return true;
        }return false;
    }private boolean isBelowMinimum(short[] ally,short[] s){//true if s's hp is below ally's level value at index 0.
        // Example: if the ally's stat 0 is 12, hp 10 answers true and hp 12 answers false.
        if(s[unitHp]-levelStats[ally[unitLevel]][ally[unitKind]][0]<0) return true;
        return false;
    }private static int[] getRadiusOffsets(int selectedRadius){//(x,y) offset pairs within the given radius.
        // Radius 1 gives 4 pairs without the centre, radius 2 gives 13 pairs including (0,0), and
        // radius 3 and above gives 24 pairs without (0,0).
        if(selectedRadius==0) return new int[]{0,0};
        if(selectedRadius==1) return new int[]{-1,0,0,-1,1,0,0,1};
        if(selectedRadius==2) return new int[]{0,2,-1,1,0,1,1,1,-2,0,-1,0,0,0,1,0,2,0,-1,-1,0,-1,1,-1,0,-2};
        if(selectedRadius>=3){
            return new int[]{0,3,-1,2,0,2,1,2,-2,1,-1,1,0,1,1,1,2,1,-3,0,-2,0,-1,0,1,0,2,0,
                3,0,0,-3,-1,-2,0,-2,1,-2,-2,-1,-1,-1,0,-1,1,-1,2,-1};
        }
        // Reached only for a negative radius.
        return null;
    }
    /**
     * Lists tiles reachable from (x,y) in four-direction steps with their leftover range; the
     * start tile is always the first entry with the full range.
     */
    private Vector floodFill(short[] attacker,int x,int y,int range,boolean ignoreOccupied,boolean ignoreTerrain){
        Vector visited=new Vector();//entries of (x,y,remaining range).
        int[] entry=new int[3];
        entry[0]=x;entry[1]=y;entry[2]=range;
        visited.addElement(entry);
        int topIndex=0;
        // topIndex grows as entries are appended, so the loop works through the vector as a queue
        // until no new tiles appear.
        for(int i=0;i<=topIndex;i++){
            int[] curEntry=(int[])visited.elementAt(i);
            for(int j=0;j<4;j++){
                int XCoord=curEntry[0]+dirX[j];int YCoord=curEntry[1]+dirY[j];
                // Kind 17 pays 1 per step everywhere; others pay getTileCost, so with range 1 a
                // cost-2 tile gives -1 and is not entered.
                int nextRange=attacker[unitKind]!=17?curEntry[2]-(getTileCost(XCoord,YCoord,ignoreTerrain)):curEntry[2]-1;
                int alreadyCheck=indexOfPointFrom(XCoord,YCoord,i,topIndex,visited);
                int realAlready=indexOfPoint(XCoord,YCoord,i,visited);
                // A tile is accepted when passable (or terrain ignored), free of units (or
                // occupancy ignored), affordable, and not already found by indexOfPoint.
                if((ignoreTerrain||!isBlocked(XCoord,YCoord))&&(ignoreOccupied||findUnit(attacker,XCoord,YCoord,2)==-1)&&nextRange>=0&&realAlready<=-1){
                    // A tile already queued after the current entry keeps the larger of its
                    // stored and new leftover range.
                    if(alreadyCheck>-1){int[] queued=(int[])visited.elementAt(alreadyCheck);
                        if(nextRange>queued[2]) queued[2]=nextRange;}
                    else{entry=new int[3];
                        entry[0]=XCoord;entry[1]=YCoord;entry[2]=nextRange;
                        visited.addElement(entry);topIndex++;
                    }
                }
            }
        }return visited;
    }private int getTileCost(int x,int y,boolean ignoreTerrain){//cost of entering a tile.
        // With terrain ignored every step costs 1, so floodFill's range becomes a plain step
        // count.
        if(ignoreTerrain) return 1;
        if(x<0||x>=mapWidth) return 1;//outside the map.
        if(y<0||y>=mapHeight) return 1;//outside the map.
        switch(stageIndex){
        case 0:case 1:case 2:case 3:case 4://tiles 23 and 24 cost 2.
            // Costs read layer 0 of the map; example: in stage 2 a tile of type 23 costs 2, so a
            // unit with range 3 can cross at most one such tile plus one plain tile.
            if(mapView.tileAt(0,x,y)!=23&&mapView.tileAt(0,x,y)!=24) return 1;
            return 2;
        case 5:case 6:case 7://tile 7 costs 2.
            if(mapView.tileAt(0,x,y)==7) return 2;
            return 1;
        default:return 1;
        }
    }
    /*
     * Runs one stage screen of a tile-based game. It loads stage tables from a stream, sets up the
     * renderer, sounds, font and mapView, and then dispatches each frame's update and drawing by
     * the value of `mode`. Movement rules come from isBlocked (terrain) and findUnit (occupants).
     * findPath combines them with stepType costs and a Manhattan estimate to return a path that starts
     * at the target. The text helpers keep scroll, cursor and typewriter state in plain int arrays:
     * measureText, createTextState and createListState build the arrays, and the advance, scroll,
     * typewriter and draw helpers read and change them.
     */

    /**
     * setupGame hands these to loadPlayers, so each sound is known by its position in this array.
     */
    public static final String[] soundPaths = {
        "/snd/BGAlert", "/snd/BGMeeting", "/snd/BGNormal", "/snd/BGTerrible",
        "/snd/copyright",  "/snd/false", "/snd/win",  
    };
    /**
     * saveState chooses what paintLoading shows; loadTicks counts its calls.
     */
 int loadTicks;

    /**
     * Tiles outside the map always count as blocked, so neither search can leave the grid. Inside
     * it, the answer depends on the stage's layer-0 tile id, and stages outside 0 to 7 block
     * nothing.
     */
    private boolean isBlocked(int x,int y)
    {
        if(x == 15 && y == 27)
        {
            System.gc();
        }
        if(x < 0 || x >= mapWidth)
        {
            return true;
        }
        if(y < 0 || y >= mapHeight)
        {
            return true;
        }
        // Stages 0 to 4 list the tiles that block: 4 to 9, 13, 16 to 18, 25 to 27 and -127.
        if(stageIndex >= 0 && stageIndex <= 4)
        {
            if((mapView.tileAt(0,x,y) >= 4 && mapView.tileAt(0,x,y) <= 9) ||
            mapView.tileAt(0,x,y) == 13 ||
            (mapView.tileAt(0,x,y) >= 16 && mapView.tileAt(0,x,y) <= 18) ||
            (mapView.tileAt(0,x,y) >= 25 && mapView.tileAt(0,x,y) <= 27) ||
			mapView.tileAt(0,x,y) ==-127)
            {
                return true;
            }
        }
        else
        {
            if(stageIndex >= 5 && stageIndex <= 7)
            {
                // Because && binds tighter than ||, the test reads "not one of 6, 7, 14, 15, 18,
                // or equal to -127". So in stages 5 to 7 only those five tiles can be crossed; for
                // example, tile 14 in stage 6 is passable.
                if(
                   mapView.tileAt(0,x,y) != 6 &&
                   mapView.tileAt(0,x,y) != 7 &&
                   mapView.tileAt(0,x,y) != 14 &&
                   mapView.tileAt(0,x,y) != 15 &&
                    mapView.tileAt(0,x,y) != 18  ||
                    mapView.tileAt(0,x,y) == -127
                    )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the sprites index of the first unit at (x,y) whose status is not 19, or -1. Modes: 0
     * matches any unit, 1 only the same side, 2 only the other side. Outside mode 3 a unit with
     * the same id as `unit` is skipped; mode 3 matches the same side and can find `unit` itself.
     * Modes 1 to 3 read unit[unitSide], so only mode 0 accepts a null unit.
     */
    private int findUnit(short[] unit,int x, int y, int mode)
    {
        for(int i = 0; i < sprites.size(); i++)
        {
            short[] other = (short[])sprites.elementAt(i);
            if(other[unitStatus] != 19 && (mode == 3 || unit == null || other[recordIndex] != unit[recordIndex]) && x == other[unitTileX] && y == other[unitTileY])
            {
                switch(mode)
                {
                case 0:
                    return i;
				case 1 :
					if(unit[unitSide] == other[unitSide])
					{
						return i ; 
					}
					// A unit on the wrong side does not end the search; a later unit on the same
					// tile can still match.
					break;
				case 2 :
					if(unit[unitSide] != other[unitSide])
					{
						return i ;
					}
					break;
				case 3 :
					if(unit[unitSide] == other[unitSide])
					{
						return i ;
					}
					break ;
				}
			}
		}
		return -1 ;
	}
	/**
	 * Scans positions 0 to last inclusive, so callers pass size() - 1 to search the whole vector.
	 */
	private static int indexOfPoint(int x,int y,int last,Vector points)
	{
		for(int i = 0 ; i <= last ; i++)
		{
			int[] o = (int[])points.elementAt(i) ; 
			if(o[0] == x && o[1] == y)
			{
				return i ;
			}
		}
		return -1 ;
	}
	/**
	 * Starts after `from` and stops at `to` inclusive.
	 */
	private static int indexOfPointFrom(int x,int y,int from,int to,Vector points)
	{
		for(int i = from + 1 ; i <= to ; i++)
		{
			int[] o = (int[])points.elementAt(i) ; 
			if(o[0] == x && o[1] == y)
			{
				return i ;
			}
		}
		return -1 ;
	}
	private void drawSpriteAtTile(Graphics g,int tileX,int tileY,int type)
	{
		// Tile to screen pixels: tile (3,2) with 16-pixel tiles and a mapView offset of (8,0)
		// draws at (40,32).
		int x = tileX * TiledMapView.tileSize[0] - mapView.pixelOffset[0] ;
		int y = tileY * TiledMapView.tileSize[1] - mapView.pixelOffset[1] ;
		short[] sprite = spawnSprite(25,type,1);
		renderer.drawSpriteAt(g , sprite , x , y) ;
	}
	// Walks ten random steps inside the given tiles and returns them in reverse order
	private Vector randomWalk(short[] unit,Vector blocked)
	{
		Vector out = new Vector() ;
		int x = unit[unitTileX] ;
		int y = unit[unitTileY] ;
		// A unit standing on a blocked tile gets null instead of a walk, and so does one with no
		// neighbouring tile in `blocked`, where no move could be kept.
		if(isBlockedAt(unit,unit[unitTileX],unit[unitTileY]))
		{
			return null ;
		}
		if(indexOfNode(blocked,new int[] {x + 1,y}) == -1 && indexOfNode(blocked,new int[] {x - 1,y}) == -1
				&& indexOfNode(blocked,new int[] {x,y - 1}) == -1 && indexOfNode(blocked,new int[] {x,y + 1}) == -1)
		{
			return null ;
		}
		int[] point ; 
		point = new int[2] ;
		point[0] = x ;
		point[1] = y ;
		out.addElement(point) ;
		// Only moves that land on a point in `blocked` use up a step. A move that lands elsewhere
		// is taken back, so each point is next to the one before and the walk can be stepped.
		int steps = 10 ;
		while(steps > 0)
		{
			int t = GameStore.randomInt(4) ;
			x += dirX[t] ;
			y += dirY[t] ;
			if(indexOfNode(blocked,new int[] {x,y}) != -1)
			{
				point = new int[2] ;
				point[0] = x ;
				point[1] = y ;
				out.addElement(point) ;
				steps -- ;
			}
			else
			{
				x -= dirX[t] ;
				y -= dirY[t] ;
			}
		}
		// The result holds eleven points, with the unit's own tile last.
		Vector reversed = new Vector() ;
		for(int i = out.size() - 1 ; i >= 0 ; i--)
		{
			reversed.addElement(out.elementAt(i)) ;
		}
		return reversed ;
	}
	// A* search; a node holds x, y, parent index in pastStep, estimated total cost, cost so far, unused
	private Vector findPath(short[] unit,int startX,int startY,int targetX,int targetY,int limit,boolean ignoreUnits,boolean ignoreTerrain)
	{
		System.currentTimeMillis() ;
		// Start equal to target gives null, not a one-point path.
		if(startX == targetX && startY == targetY)
		{
			return null ;
		}
		// Also null when another unit already stands on the start tile, unless units are ignored.
		if(!ignoreUnits && findUnit(unit,startX,startY,0) != -1)
		{
			return null ;
		}
		Vector possibleStep = new Vector() ;
		Vector pastStep = new Vector() ; 
		int[] startNode = new int[6] ;
		startNode[0] = startX ;
		startNode[1] = startY ;
		startNode[3] = manhattanDistance(startX,startY,targetX,targetY) ;
		startNode[4] = 0 ;
		startNode[5] = 0 ;
		startNode[2] = 0 ;
		possibleStep.addElement(startNode) ;
		// possibleStep is kept sorted by descending estimated total, so lastElement is always the
		// cheapest open node.
		while(possibleStep.size() != 0)
		{
			int[] currentStep = (int[])possibleStep.lastElement() ;
			// Appending to pastStep before expanding makes this node's index (size() - 1) the
			// parent index its neighbours store.
			pastStep.addElement(currentStep) ;
			possibleStep.removeElementAt(possibleStep.size() - 1) ;
			for(int i = 0 ; i < 4 ; i++)
			{
				int newPathX = currentStep[0] + dirX[i] ;
				int newPathY = currentStep[1] + dirY[i] ;
				if(!ignoreTerrain && isBlocked(newPathX,newPathY))
				{
					continue ;
				}
				// The target tile is accepted even when a unit stands on it, so a path can end on
				// a unit.
				if(!ignoreUnits && !(newPathX == targetX && newPathY == targetY) && findUnit(unit,newPathX,newPathY,0) != -1)
				{
					continue ;
				}
				// Tiles already expanded are never reopened.
				if(indexOfPoint(newPathX,newPathY,pastStep.size() - 1,pastStep) != -1)
				{
					continue ;
				}
				int otherNodeIdx = -1 ; 
				int[] otherNode = null ;
				// A tile that is already open only has its cost lowered when this route is
				// shorter; the difference otherNode[3] - otherNode[4] is kept as its heuristic
				// part.
				if((otherNodeIdx = indexOfPoint(newPathX,newPathY,possibleStep.size() - 1,possibleStep)) != -1)
				{
					otherNode = (int[])possibleStep.elementAt(otherNodeIdx) ;
					int otherDistance = stepType(currentStep[0],currentStep[1],newPathX,newPathY) + currentStep[4] ;
					if(otherDistance < otherNode[4])
					{
						int otherHeuristic = otherNode[3] - otherNode[4] ;
						otherNode[4] = otherDistance ;
						otherNode[2] = pastStep.size() - 1 ;
						if(otherNode[2] == -1)
						{
							System.gc() ;
						}
						otherNode[3] = otherDistance + otherHeuristic ;
					}
					continue ;
				}
				int[] frontNode = new int[6] ;
				frontNode[0] = newPathX ;
				frontNode[1] = newPathY ;
				frontNode[2] = pastStep.size() - 1 ;
				// Cost so far grows by stepType, which is 1 for these orthogonal moves. For start
				// (2,2) and target (5,2), neighbour (3,2) gets cost 1, estimate 2 and total 3.
				frontNode[4] = stepType(currentStep[0],currentStep[1],newPathX,newPathY) + currentStep[4] ;
				frontNode[3] = frontNode[4] + manhattanDistance(newPathX,newPathY,targetX,targetY) ;
				frontNode[5] = 0 ;
				// The loop finds, from the end, the last node whose total is larger and inserts
				// after it. The new node therefore goes in front of open nodes with an equal or
				// smaller total, and these older nodes are popped first. If no node is larger, the
				// new node goes to the front.
				int j = possibleStep.size() - 1 ; 
				boolean byHeuristic = false ;
				for( ; j >= 0 ; j--)
				{
					int[] o = (int[])possibleStep.elementAt(j) ;
					if(o[3] > frontNode[3] )
					{
						byHeuristic = true ;
						break ;
					}
				}
				if(byHeuristic)
				{
					possibleStep.insertElementAt(frontNode,j + 1) ;
				}
				if(!byHeuristic)
				{
					possibleStep.insertElementAt(frontNode,0) ;
				}
				// limit caps open plus expanded nodes together; once it is passed the search gives
				// null even if a route exists.
				if(possibleStep.size() + pastStep.size() > limit)
				{
					return null ;
				}
				// The search stops as soon as the target is generated as a neighbour, not when it
				// is popped.
				if(newPathX == targetX && newPathY == targetY)
				{
					// Follows parent indexes back through pastStep, so element 0 is the target and
					// the last element is the start. A straight run from (2,2) to (4,2) gives
					// (4,2), (3,2), (2,2).
					Vector outPath = new Vector() ;
					int[] outPathNode = new int[2] ;
					outPathNode[0] = frontNode[0] ;
					outPathNode[1] = frontNode[1] ;
					outPath.addElement(outPathNode) ;
					int target = frontNode[2] ;
					// The start node's own parent is 0, but the loop ends on the start coordinates
					// before that link is followed.
					while(outPathNode[0] != startX || outPathNode[1] != startY)
					{
						int[] pathNode = (int[])pastStep.elementAt(target) ;
						outPathNode = new int[2] ;
						outPathNode[0] = pathNode[0] ;
						outPathNode[1] = pathNode[1] ;
						outPath.addElement(outPathNode) ;
						target = pathNode[2] ;
						if(target == -1)
						{
							break ;
						}
					}
					System.currentTimeMillis() ;
					return outPath ;
				}
			}
		}
		return null ;
	}
	/**
	 * Gives 1 for an orthogonal neighbour, 2 for a diagonal one and -1 for anything farther.
	 * Identical points also give 2.
	 */
	private static int stepType(int startX,int startY,int endX,int endY)
	{
		if(startX - endX <= 1 && startX - endX >= -1 && startY - endY <= 1 && startY - endY >= -1)
		{
			if(startX == endX && startY != endY || startX != endX && startY == endY)
			{
				return 1 ;
			}
			return 2 ;
		}
		return -1 ;
	}
	private static int manhattanDistance(int startX,int startY,int endX ,int endY)
	{
		return Math.abs(startX - endX) + Math.abs(startY - endY) ;
    }
    /**
     * Returns the first position of k, or -1; the result is a short, so arrays are assumed to have
     * fewer than 32768 entries.
     */
    private static short indexOfValue(short[] s,int k)
	{
		for(short index = 0 ; index < s.length ; index++)
		{
			if(k == s[index])
			{
				return index ; 
			}
		}
		return -1 ;
	}
    /**
     * Compares only the first two ints, x and y, of each node.
     */
    private static short indexOfNode(Vector nodeList,int[] node)
	{
		for(short sh = 0 ; sh < nodeList.size() ; sh++)
		{
			int[] listNode = (int[])nodeList.elementAt(sh) ;
			if(listNode[0] == node[0] && listNode[1] == node[1])
			{
				return sh ;
			}
		}
		return -1 ;
    }
    // Kinds 2 and 4 count as the same kind
    private static short indexOfPair(Vector pairs,int a,int b)
	{
		// Pair elements are short[] holding {kind, value}. With a = 4 and b = 7, an element {2, 7}
		// matches.
		if(a == 2 || a == 4)
		{
			for(short i = 0 ; i < pairs.size() ; i++)
			{
				short[] e = (short[])pairs.elementAt(i) ;
				if((e[0] == 2 || e[0] == 4) && e[1] == b)
				{
					return i ; 
				}
			}
			return -1 ; 
		}
		for(short i = 0 ; i < pairs.size() ; i++)
		{
			short[] e = (short[])pairs.elementAt(i) ;
			if(e[0] == a && e[1] == b )
			{
				return i ;
			}
		}
		return -1 ;
	}
	public final void update()
    {
        // Mode 0 only calls setupMenu, and render has no branch for it, so that frame draws
        // nothing.
        switch(mode)
        {
        case 0:
            setupMenu();
            break;
        case 61:
            syncOverlay();
            break;
        case 9:
            updateCursor();
            break;
        case 10:
            updateScene();
            break;
        case 16:
            updateStage();
            break;
        case 21:
            handleKeys();
            break;
        case 31:
            resetState();
            break;
        case 53:
            tick();
            break;
        case 1:
            updateMode();
            break;
        }
    }

    public final void paintContent(Graphics g)
    {
        // The font is created here if setupGame has not set it yet.
        if(font == null)
        {
            font = Font.getFont(0, 0, 8);
        }
        g.setFont(font);
        switch(mode)
        {
        default:
            break;
        case 61:
            drawOverlay(g);
            break;
        case 9:
            drawOverlayImage(g);
            break;
        case 10:
            paintScene(g);
            break;
        case 16:
            // An exception from paintStage is printed and not passed on, so render returns
            // normally.
            try
            {
                paintStage(g);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;
        case 21:
            drawHud(g);
            break;
        case 31:
            drawBanner(g);
            break;
        case 53:
            paintPartyMenu(g);
            break;
        case 1:
            drawTitle(g);
            break;
        }
    }

    /**
     * Before a renderer exists, it shows plain text on a black 128x128 square. With saveState 0
     * the text appears only from the sixth call, since loadTicks must already exceed 4. With
     * saveState 1 it draws overlay, and other values draw nothing.
     */
    public final void paintFallback(Graphics g)
    {
        g.setFont(font);
        if(renderer != null)
        {
            if(saveState == 0)
            {
                if(loadTicks++ > 4)
                {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(255, 255, 255);
                    SpriteRenderer.drawText(g, "\u8BFB\u53D6\u4E2D\u2026\u2026", 64, 64, 0, 0, 0xffffff, 0, 65);
                }
            } else
            if(saveState == 1)
            {
                renderer.drawSprite(g, overlay);
            }
        } else
        {
            g.setClip(0, 0, 128, 128);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(255, 255, 255);
            g.drawString("\u8F7D\u5165\u4E2D", 64, 64, 65);
        }
    }

    /**
     * The stream order is fixed: a skipped short, a cube, a skipped short, a grid, a skipped
     * short, a grid, then two cubes. The fields are nulled first so the old tables can be
     * collected before the new ones are read. It always returns true; read errors reach the caller
     * as exceptions.
     */
    public final boolean readStage(DataInputStream in)
        throws Exception
    {
        in.readShort();
        initialLayers = null;
        skillShapes = null;
        skillStats = null;
        itemTable = null;
        levelStats = null;
        initialLayers = TiledMapView.readShortCube(in);
        in.readShort();
        skillShapes = TiledMapView.readShortGrid(in);
        in.readShort();
        skillStats = TiledMapView.readShortGrid(in);
        itemTable = TiledMapView.readShortCube(in);
        levelStats = TiledMapView.readShortCube(in);
        return true;
    }

    /**
     * The queues are nulled as well as the tables, so they must be reassigned before anything adds
     * to them again.
     */
    private void releaseData()
    {
        initialLayers = null;
        skillShapes = null;
        skillStats = null;
        itemTable = null;
        levelStats = null;
        skillLists = null;
        unitEquipment = null;
        battleEquipment = null;
        commonObjects = null;
        activeItems = null;
        System.gc();
    }

    /**
     * The screen stays suspended until setup ends. createFont may rewrite entries of
     * StageBase.fontMetrics. Sound is switched on from flag 0 of the record named by readProps,
     * which defaults to true.
     */
    public final void onLoadFinished()
    {
        setSuspended(true);
        font = createFont(StageBase.fontMetrics);
        renderer = new SpriteRenderer(this);
        renderer.loadData("/res/game.jAni");
        renderer.loadImages(StageBase.imageMasks[StageBase.startupMaskIndex]);
		loadPlayers(soundPaths) ;
		recordName = GameStore.readProps();
		this.setSoundEnabled(GameStore.getFlag(recordName, 0, true)) ;
        setFrameDelay(100);
        renderer.setClip(0, 0, 128, 128);
        centerX = 64;
        centerY = 64;
        resetCache();
        mapView.setup(this, 12, 12, 128, 128, 16, 16, new int[0], new int[] {
            0
        }, 0, -1, 0, 0);
        setSuspended(false);
    }

	public final void onReset()
	{
		GameStore.saveProps(recordName);
	}

    public final int getBackgroundColor()
    {
        return 0xffffff;
    }

    // Builds a text box layout; markup between '<' and '>' does not count toward the width
    private static int[] measureText(Font font, 
							  int[] a, 
							  String[] texts, 
							  int width, 
							  int height, 
							  boolean scroll,
							  int extraSlots)
    {
        int textMaxWidth = 0;
        for(int i = 0; i < texts.length; i++)
        {
            int currentLength = font.stringWidth(texts[i]);
            int markup = 0;
            do
            {
                // An unmatched '<' stays counted in the width.
                if((markup = texts[i].indexOf('<', markup)) == -1)
                {
                    break;
                }
                int markupEnd = texts[i].indexOf(">", markup);
                if(markupEnd != -1)
                {
                    currentLength -= font.stringWidth(texts[i].substring(markup, markupEnd + 1));
                    markup = markupEnd + 1;
                } else
                {
                    markup++;
                }
            } while(true);
            if(currentLength > textMaxWidth)
            {
                textMaxWidth = currentLength;
            }
        }
        int totalTextCount = texts.length;
        // a[3] is the line height and a[5] the gap between lines. With height 40, a[3] = 12 and
        // a[5] = 2, this gives 42 / 14 = 3 lines and a block 3 * 14 - 2 = 40 high. height must fit
        // at least one line, because the page count divides by this value.
        int maxLineCount = (height + a[5]) / (a[3] + a[5]);
        int textHeight = maxLineCount * (a[3] + a[5]) - a[5];
        int[] b = new int[12 + extraSlots];
        b[0] = 0;
        b[11] = 0;
        b[1] = 0;
        // Negative when every line fits, which leaves the top line fixed at 0.
        b[2] = totalTextCount - maxLineCount;
        b[8] = totalTextCount;
        b[3] = textMaxWidth;
        b[4] = textHeight;
        b[6] = (width - textMaxWidth) / 2;
        b[7] = (height - textHeight) / 2;
        // Page count rounds up: 7 lines with 3 visible gives 3 pages.
        b[9] = (totalTextCount - 1) / maxLineCount + 1;
        // When scrolling and everything fits, only the actual line count is shown.
        b[10] = scroll && maxLineCount > totalTextCount ? totalTextCount : maxLineCount;
        b[5] = a[3] + a[5];
        return b;
    }
    /**
     * Draws up to b[10] lines from top line b[11]. The row whose visible position equals lineStart
     * (counted from the top of the window, not from the first string) is drawn in red.
     */
    private void drawTextLines(Graphics g, 
							 int x, int y, 
							 String[] strings, 
							 int[] b, 
							 int style, int depth, 
							 int rgb, 
							 int shadowRgb, 
							 int lineStart, 
							 int anchor)
    {
        int atX = x + b[6];
        int atY = y + b[7];
        for(int k = 0; k < b[10] && k + b[11] < strings.length; k++)
        {
            if(lineStart == k)
            {
                SpriteRenderer.drawText(g, strings[k + b[11]], atX, atY, style, depth, 0xff0000, shadowRgb, anchor);
            } else
            {
                SpriteRenderer.drawText(g, strings[k + b[11]], atX, atY, style, depth, rgb, shadowRgb, anchor);
            }
            atY += b[5];
        }
    }

    private static boolean advanceText(int[] a)
    {
        if(a[0] < a[8] - 1)
        {
            a[0]++;
            if(a[0] >= a[11] + a[10] - 1 && a[11] < a[2])
            {
                a[11]++;
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The top line never goes below a[1].
     */
    private static void scrollTextUp(int[] a)
    {
        if(a[11] > a[1])
        {
            a[11]--;
        }
    }

    /**
     * The top line never goes past a[2].
     */
    private static void scrollTextDown(int[] a)
    {
        if(a[11] < a[2])
        {
            a[11]++;
        }
    }

    private int[] createTextState(Font font, 
						   int[] a, 
						   String[] texts, 
						   int width, 
						   int height, 
						   int charDelay, 
						   int pauseFrames, 
						   boolean pauseBar, 
						   int extraSlots)
    {
        // Eight extra slots: [12] current line, [13] characters shown, [14] delay per character,
        // [15] pause at line end, [16] countdown, [17] state (0 typing, 1 waiting at page end, 2
        // done), [18] hold and [19] the page-pause option.
        extraSlots += 8;
        int[] b = measureText(font, a, texts, width, height, true, extraSlots);
        b[12] = 0;
        b[13] = 0;
        b[13] = 0;
        b[14] = charDelay;
        b[16] = charDelay;
        b[15] = pauseFrames;
        b[17] = 0;
        b[18] = 0;
        b[19] = pauseBar ? 1 : 0;
        return b;
    }

    /**
     * Same layout as measureText, but the pitch is the font height with no gap. Null strings count
     * as width 0, and bit 1 of alignFlags centres the block horizontally. maxHeight must be at
     * least one font height, because the page count divides by viewportNum.
     */
    private static int[] createListState(Font font, String[] s, int width, int maxHeight, int alignFlags)
    {
        int calculateMax = 0;
        for(int i = 0; i < s.length; i++)
        {
            int l;
            if(s[i] == null)
            {
                l = 0;
            } else
            {
                l = font.stringWidth(s[i]);
            }
            if(l > calculateMax)
            {
                calculateMax = l;
            }
        }
        int calculateMin = s.length;
        int viewportNum = maxHeight / font.getHeight();
        int textHeight = viewportNum * font.getHeight();
        int a[] = new int[12];
        a[0] = 0;
        a[11] = 0;
        a[1] = 0;
        a[2] = calculateMin - viewportNum;
        a[8] = calculateMin;
        a[3] = calculateMax;
        a[4] = textHeight;
        if((alignFlags & 1) != 0)
        {
            a[6] = (width - calculateMax) / 2;
        } else
        {
            a[6] = 0;
        }
        a[7] = (maxHeight - textHeight) / 2;
        a[9] = (calculateMin - 1) / viewportNum + 1;
        a[10] = viewportNum;
        a[5] = font.getHeight();
        return a;
    }

    /**
     * Draws the visible lines up to the line being typed, a[12], and cuts that line to its first
     * a[13] characters. It therefore reads the typewriter slots that createTextState adds.
     */
    private void drawList(Graphics g, String[] s, int[] a, int xpos, int ypos, int style, int depth, int rgb, int shadowRgb, int anchor)
    {
        for(int n = 0; a[11] + n <= a[12] && n < a[10] && n + a[11] < s.length; n++)
        {
            String t = s[n + a[11]];
            if(a[11] + n == a[12])
            {
                t = t.substring(0, a[13]);
            }
            SpriteRenderer.drawText(g, t, xpos, ypos, style, depth, rgb, shadowRgb, anchor);
            ypos += a[5];
        }
    }

    // Reveals the text one character at a time; false once everything is shown
    private boolean updateTypewriter(String[] s, int[] a)
    {
        // State 2 means all text is out.
        if(a[17] == 2)
        {
            return false;
        }
        // A non-zero hold stops all progress while still reporting that typing is in progress.
        if(a[18] != 0)
        {
            return true;
        }
        do
        {
            // Each call spends one frame of countdown before the next character.
            if(a[16] > 0)
            {
                a[16]--;
                return true;
            }
            String line = s[a[12]];
            // Shows one more character, then waits a[15] frames at the end of a line or a[14]
            // frames otherwise.
            if(a[13] < line.length())
            {
                a[13]++;
                if(a[13] == line.length())
                {
                    a[16] = a[15];
                } else
                {
                    a[16] = a[14];
                }
            } else
            if(a[12] < a[8] - 1)
            {
                // With the page-pause option on, reaching the bottom visible row sets state 1 and
                // stops until something clears it.
                if(a[19] != 0 && a[12] - a[11] >= a[10] - 1)
                {
                    a[17] = 1;
                    return true;
                }
                a[12]++;
                a[13] = 0;
                // Scrolls until the new line is inside the window.
                while(a[12] - a[11] >= a[10]) 
                {
                    advanceText(a);
                }
            } else
            {
                a[17] = 2;
                return false;
            }
        } while(true);
    }

    /**
     * Calls Font.getFont with p[0], p[2], p[1] as face, style and size. If the real height differs
     * from p[6], p[3] takes the real height and p[4] and p[5] become 0. p[7], the line pitch, is
     * always recomputed, and the caller's array is changed in place.
     */
    private static Font createFont(int[] p)
    {
        Font font = Font.getFont(p[0], p[2], p[1]);
        if(font.getHeight() != p[6])
        {
            p[3] = font.getHeight();
            p[5] = 0;
            p[4] = 0;
        }
        p[7] = p[3] + p[5];
        return font;
    }

    public final int[] getColors()
    {
        if(colors != null)
        {
            return colors;
        } else
        {
            // Falls back to the shared table while no per-instance colours are set.
            return unnamed.GameScreen.colorTable;
        }
    }

    /**
     * Draws the face only for animation 17 when the direction is opposite the facing, or for
     * animation 18 when it matches. For example, facing 1 with direction -1 and animation 17 draws
     * it.
     */
    private void drawFacingSprite(Graphics g, int direction, int x, int y, int facing, int animation, short[] face)
    {
        if(direction == -facing && animation == 17 || direction == facing && animation == 18)
        {
            renderer.drawSpriteAt(g, face, x, y);
        }
    }
    /*
     * Moves a unit across a tile grid in pixel steps and builds the step lists for that movement.
     * buildSteps turns a cell path into stepList entries of pixel position and heading, clipped to
     * a diamond mask from createMask and buildMask. When a unit blocks the path, buildSteps appends a
     * detour found by findPath. advanceAlongPath then walks those entries through moveStep, which
     * keeps an absolute pixel coordinate and a cell index with an in-cell offset in the shared short[]
     * state. updateMotion instead drives free movement by direction states until it reaches state 11.
     */

    ////////////////////////
    /// INNER STATE DATA //
    /////////////////////////
    ////////////////////
    // GAME BALANCING //
    ////////////////////
    // The renderer involved

    // A unit kép offsetje

    // Map size in cells

    // Path computed in buildSteps around a unit standing in the way
    Vector detourPath;
    // Step list built by buildSteps: [x, y, direction]


    /**
     * Az utvonalbol felepiti a lepesek listajat (stepList). Ha az uton unit all, kerulo utat keres a celig (detourPath).
     * @param state a teljes jatekallapot
     * @param path az utvonal
     * @param mask a mask pointere
     */
    private void buildSteps(short[] state, Vector path, boolean[][] mask) {
        // stepList is replaced on every call, but detourPath keeps its previous value when no
        // blocking unit is found.
        stepList = new Vector();
        // Because of the pre-decrement, the first index read is size-2. The path is walked from
        // its end toward element 0, which later serves as the destination. A one-element path adds
        // no steps.
        int i = path.size() - 1;
        int[] enemyPos = null;

        while (--i != -1) {
            int[] current = (int[]) path.elementAt(i);
            int[] next = (int[]) path.elementAt(i + 1);

            // Mask coordinates are relative to the unit's cell (unitTileX, unitTileY), and the first
            // path cell outside the mask ends the walk.
            if (!getCell(mask,
                    current[0] - state[unitTileX],
                    current[1] - state[unitTileY])) {
                break;
            }

            if (findUnit(state, current[0], current[1], 0) != -1) {
                // The cell visited just before the occupied one becomes the start of the detour
                // search.
                enemyPos = next;
                break;
            }

            int[] step = new int[3];

            // For example, with tileSize {16,16}, offsetX 4 and cell x 3, the pixel x is 3*16+4 =
            // 52.
            step[0] = current[0] * tileSize[0] + offsetX;
            step[1] = current[1] * tileSize[1] + offsetY;
            // The heading is taken from the previous cell toward this one, so it is the direction
            // the unit faces when entering it.
            step[2] = directionBetween(next, current);

            stepList.addElement(step);
        }

        if (enemyPos != null) {
            int[] destination = (int[]) path.elementAt(0);

            // The only difference between the two calls is the last flag, which is true when
            // unitKind equals 17. The limit is 50 in both.
            if (state[unitKind] == 17) {
                detourPath = findPath(state, (short) enemyPos[0], enemyPos[1], destination[0], destination[1], 50, false, true);
            } else {
                detourPath = findPath(state, (short) enemyPos[0], enemyPos[1], destination[0], destination[1], 50, false, false);
            }

            if (detourPath == null) {
                // A second search runs only if findFreeCell returns a cell near the destination.
                // Otherwise no detour steps are added.
                int[] freeCell = findFreeCell(state, destination[0], destination[1]);

                if (freeCell == null) {
                    return;
                }

                if (state[unitKind] == 17) {
                    detourPath = findPath(state, (short) enemyPos[0], enemyPos[1], freeCell[0], freeCell[1], 50, false, true);
                } else {
                    detourPath = findPath(state, (short) enemyPos[0], enemyPos[1], freeCell[0], freeCell[1], 50, false, false);
                }

                if (detourPath == null) {
                    return;
                }
            }

            // This uses the same ordering as the main loop, starting at size-2 and pairing each
            // cell with the element after it.
            for (int k = detourPath.size() - 2; k >= 0; --k) {
                int[] current = (int[]) detourPath.elementAt(k);
                int[] next = (int[]) detourPath.elementAt(k + 1);

                // A detour cell outside the mask stops the detour and keeps the steps already
                // added.
                if (!getCell(mask, current[0] - state[unitTileX], current[1] - state[unitTileY])) {
                    return;
                }

                int[] step = new int[3];

                step[0] = current[0] * tileSize[0] + offsetX;
                step[1] = current[1] * tileSize[1] + offsetY;
                step[2] = directionBetween(next, current);

                stepList.addElement(step);
            }
        }
    }

    /**
     * Megadja, melyik iranyba van +x,-x,+y,-y
     * @param origin
     * @param target
     * @return az irany: 3 = +x, 2 = -x, 1 = +y, 0 = -y
     */
    private static int directionBetween(int[] origin, int[] target) {
        // The x axis is checked first. For example, origin (2,5) and target (3,6) give 3, and the
        // y difference is ignored.
        if (target[0] > origin[0]) {
            return 3;
        } else if (target[0] < origin[0]) {
            return 2;
        } else if (target[1] > origin[1]) {
            return 1;
        }

        // This case also covers equal cells.
        return 0;
    }

    /**
     * Letrehoz egy rombusz alaku range mask-ot a megadott range szerint. A (0,0) koordinata a kozepso cella.
     * 1 - [,,,]
     * [,1,]
     * [1,1,1]
     * [,1,]

     * @param type range: effect merete
     * @return a mask
     */
    private static Object createMask(int type) {
        if (type == 0) {
            // A range-0 mask is a single true cell. Larger masks start all false and are filled by
            // buildMask.
            return new boolean[][]{{true}};
        }

        // Rows are jagged. For type 2 the row lengths are 1,3,5,3,1, giving a diamond where
        // |x|+|y| <= type.
        boolean mask[][] = new boolean[type * 2 + 1][];

        mask[type] = new boolean[type * 2 + 1];

        int max = type * 2 - 1;

        // lejjebb
        for (int j = type + 1; j < type * 2 + 1; ++j) {
            mask[j] = new boolean[max];

            max -= 2;
        }

        max = type * 2 - 1;

        // feljebb
        for (int j = type - 1; j >= 0; --j) {
            mask[j] = new boolean[max];

            max -= 2;
        }

        return mask;
    }

    /**
     * Megadja a megadott koordinatan felvett erteket.
     * @param map a mask boolean[][] pointere
     * @param x x
     * @param y y
     * @return cella erteke
     */
    private static boolean getCell(boolean[][] map, int x, int y) {
        // Subtraction binds tighter than the shift, so center is (length-1)/2. For example, 5 rows
        // give center 2, and y = -2..2 maps to rows 0..4.
        int center = map.length - 1 >> 1;

        if (!(y > center) && y >= -center) {
            y += center;
            x += map[y].length - 1 >> 1;

            // An x beyond the row returns false instead of throwing. For example, in row length 3,
            // x = -2 becomes index -1.
            return !(x >= map[y].length) && x >= 0 ? map[y][x] : false;
        } else {
            return false;
        }
    }

    /**
     * Beallitja a megadott koordinatan felvett erteket.
     * @param map a mask boolean[][] pointere
     * @param x x
     * @param y y
     * @param newValue erre allitja be
     * @return true, ha sikerult beallitania, kulonben false
     */
    private static boolean setCell(boolean[][] map, int x, int y, boolean newValue) {
        // This uses the same centred mapping as getCell. A point outside the diamond leaves the
        // map unchanged.
        int center = map.length - 1 >> 1;

        if (!(y > center) && y >= -center) {
            y += center;
            x += map[y].length - 1 >> 1;

            if (!(x >= map[y].length) && x >= 0) {
                map[y][x] = newValue;

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Felepiti a maskot: a path minden elemenek cellajat bejeloli.
     * @param cs a game situation
     * @param type maszk merete
     * @param path utvonal
     * @return a mask
     */
    private boolean[][] buildMask(short[] cs, int type, Vector path) {
        boolean[][] mask = (boolean[][]) createMask(type);

        for (int j = 0; j < path.size(); ++j) {
            int[] pathCell = (int[]) path.elementAt(j);

            // Path cells beyond the mask's range are dropped silently because setCell's result is
            // ignored.
            setCell(mask, pathCell[0] - cs[unitTileX], pathCell[1] - cs[unitTileY], true);
        }

        return mask;
    }

    /**
     * Az utvonal menten mozgatja a unitot.
     * @param cs a game situation
     * @param distX elmozdulas X iranyban
     * @param distY elmozdulas Y iranyba
     * @param path a cella-utvonal
     * @return true ha elertuk a path veget, vagy nincs path
     */
    private boolean advanceAlongPath(short[] cs, int distX, int distY, Vector path) {
        if (path == null || path.size() == 0) {
            return true;
        }

        // cs[unitPathStep] is the index of the current target step and must lie inside the path.
        int[] step = (int[]) path.elementAt(cs[unitPathStep]);

        // Only an exact pixel match on the last entry finishes. Being past it does not count.
        if (cs[unitPathStep] == path.size() - 1) {
            if (cs[pixelX] == step[0] && cs[pixelY] == step[1]) { // Akkor vagyunk a vegen

                return true;
            }
        }

        // The index advances before movement, so the unit heads for the new point in the same
        // call. The facing is recomputed through adjustIndex and the sprite restarted.
        if (cs[pixelX] == step[0] && cs[pixelY] == step[1]) { // Elertuk az aktualis pontot, a kovetkezore lepunk
            ++cs[unitPathStep];
            step = (int[]) path.elementAt(cs[unitPathStep]);
            cs[unitAnim] = (short) adjustIndex(cs[unitKind], step[2]);
            renderer.initSprite(cs, cs[unitAnim], 2, 0, -1, 0);
        }

        // Koordinata szerint mozgat
        int dir = step[2];

        if (step[2] == 2 || step[2] == 3) {
            int remaining = Math.abs(step[0] - cs[pixelX]);

            // The move is clamped to the remaining distance. With 5 pixels left and distX 8, the
            // unit moves 5. With 0 left it does not move.
            if (remaining < distX && remaining > 0) { // utolso, rovidebb lepes
                moveStep(cs, dir, remaining);
            } else if (remaining >= distX) { // teljes lepes x iranyban
                moveStep(cs, dir, distX);
            }
        } else if (step[2] == 0 || step[2] == 1) { // y iranyu mozgas
            int remaining;

            if ((remaining = Math.abs(step[1] - cs[pixelY])) < distY && remaining > 0) {
                moveStep(cs, dir, remaining);
            } else if (remaining >= distY) {
                moveStep(cs, dir, distY);
            }
        }

        // This is false even when this call lands on the final point. The true result comes on the
        // next call.
        return false;
    }

    /**
     * X es Y koordinatakat is valtoztatja.
     * @param cs a game situation
     * @param dir irany
     * @param dist dist
     */
    private void moveStep(short[] cs, int dir, int dist) { // dir(ection) : 0 = -y, 1 = +y, 2 = -x, 3 = +x
        // The direction codes match directionBetween.
        if (dir == 2 || dir == 3) {
            if (dir == 2) {
                dist = -dist;
            }

            scrollView(dist, 0);
            cs[pixelX] = (short) (cs[pixelX] + dist);
            cs[unitOffsetX] = (short) (cs[unitOffsetX] + dist);

            // The cell carry uses > rather than >=, so the offset may equal tileSize. For example,
            // with tileSize 16 an offset of 14+4 = 18 becomes cell+1 with offset 2. Only one carry
            // happens per call.
            if (cs[unitOffsetX] > tileSize[0]) {
                ++cs[unitTileX];
                cs[unitOffsetX] = (short) (cs[unitOffsetX] - tileSize[0]);
            } else if (cs[unitOffsetX] < 0) {
                --cs[unitTileX];
                cs[unitOffsetX] = (short) (cs[unitOffsetX] + tileSize[0]);
            }
        } else if (dir == 0 || dir == 1) {
            if (dir == 0) {
                dist = -dist;
            }

            scrollView(0, dist);
            cs[pixelY] = (short) (cs[pixelY] + dist);
            cs[unitOffsetY] = (short) (cs[unitOffsetY] + dist);

            if (cs[unitOffsetY] > tileSize[1]) {
                ++cs[unitTileY];
                cs[unitOffsetY] = (short) (cs[unitOffsetY] - tileSize[1]);
            } else if (cs[unitOffsetY] < 0) {
                --cs[unitTileY];
                cs[unitOffsetY] = (short) (cs[unitOffsetY] + tileSize[1]);
            }
        }
    }

    /**
     * Az iranyallapot (7-10) szerint a kovetkezo cellahatarig mozgatja a unitot; ha odaert, a terkep szelere ert
     * vagy a mask tiltja a kovetkezo cellat, 11-es allapotba valt.
     * @param cs a game situation
     * @param dist elmozdulas egy lepesben
     * @param mask
     * @param targetX a mask kozepenek X cellaja
     * @param targetY a mask kozepenek Y cellaja
     */
    private void updateMotion(short[] cs, int dist, boolean[][] mask, int targetX, int targetY) {
        // Mozgas
        if (cs[unitStepState] == 10) {
            // State 10 moves toward +x and ends at the right map edge.
            if (cs[unitTileX] >= mapWidth) {
                cs[unitStepState] = 11;
                return;
            } else if (mask == null || !(cs[unitOffsetX] == offsetX && !getCell(mask, cs[unitTileX] + 1 - targetX, cs[unitTileY] - targetY))) {
                int i = 0;

                if (cs[unitTileX] < cs[unitDestX]) {
                    // With tileSize 24, offsetX 4 and offset 4, i is 24, so the unit moves by
                    // dist. Later, with offset 18, i is 10, so it moves 10 and stops.
                    i = tileSize[0] - cs[unitOffsetX] + offsetX;
                } else {
                    i = offsetX - cs[unitOffsetX];
                }

                // The threshold is the constant 12, independent of dist.
                if (i > 12) {
                    moveSprite(cs, dist, 0);
                } else {
                    moveSprite(cs, i, 0);
                    cs[unitStepState] = 11;
                }
            } else {
                cs[unitStepState] = 11;
                return;
            }
        }

        // Mozgas
        if (cs[unitStepState] == 8) {
            // State 8 is the +y counterpart of state 10, using unitTileY, unitOffsetY, unitDestY and
            // offsetY.
            if (cs[unitTileY] >= mapHeight) {
                cs[unitStepState] = 11;
                return;
            } else if (mask == null || !(cs[unitOffsetY] == offsetY && !getCell(mask, cs[unitTileX] - targetX, cs[unitTileY] + 1 - targetY))) {
                int i = 0;

                if (cs[unitTileY] < cs[unitDestY]) {
                    i = tileSize[1] - cs[unitOffsetY] + offsetY;
                } else {
                    i = offsetY - cs[unitOffsetY];
                }

                if (i > 12) {
                    moveSprite(cs, 0, dist);
                } else {
                    moveSprite(cs, 0, i);
                    cs[unitStepState] = 11;
                }
            } else {
                cs[unitStepState] = 11;
                return;
            }
        }

        // Mozgas
        if (cs[unitStepState] == 9) {
            // State 9 moves toward -x. The distance back to alignment is the offset minus offsetX,
            // plus a full tile while the cell is still beyond unitDestX.
            if (cs[unitTileX] < 0) {
                cs[unitStepState] = 11;
                return;
            } else if (mask == null || !(cs[unitOffsetX] == offsetX && !getCell(mask, cs[unitTileX] - 1 - targetX, cs[unitTileY] - targetY))) {
                int i = 0;

                if (cs[unitTileX] > cs[unitDestX]) {
                    i = tileSize[0] + cs[unitOffsetX] - offsetX;
                } else {
                    i = cs[unitOffsetX] - offsetX;
                }

                if (i > 12) {
                    moveSprite(cs, -dist, 0);
                } else {
                    moveSprite(cs, -i, 0);
                    cs[unitStepState] = 11;
                }
            } else {
                cs[unitStepState] = 11;
                return;
            }
        }

        // Mozgas
        if (cs[unitStepState] == 7) {
            // State 7 is the -y counterpart of state 9. Each branch only sets state 11, so at most
            // one branch moves the unit per call.
            if (cs[unitTileY] < 0) {
                cs[unitStepState] = 11;
                return;
            } else if (mask == null || !(cs[unitOffsetY] == offsetY && !getCell(mask, cs[unitTileX] - targetX, cs[unitTileY] - 1 - targetY))) {
                int i = 0;

                if (cs[unitTileY] > cs[unitDestY]) {
                    i = tileSize[1] + cs[unitOffsetY] - offsetY;
                } else {
                    i = cs[unitOffsetY] - offsetY;
                }

                if (i > 12) {
                    moveSprite(cs, 0, -dist);
                } else {
                    moveSprite(cs, 0, -i);
                    cs[unitStepState] = 11;
                }
            } else {
                cs[unitStepState] = 11;
                return;
            }
        }
    }
    /*
     * Interprets scripted game commands on top of StageBase. runCommand takes one int[] command from a
     * Vector and dispatches on its opcode in cmd[0]. It returns true when the command has finished and
     * false when the caller must run it again, as with stepwise moves and animation waits. Units live
     * in sprites and story-scene units in sceneUnits, both as short arrays indexed by cmd[1]; onMap
     * decides which of the two some opcodes use. The flags done, animating and battleWon carry state
     * between repeated calls. The small helpers find free cells, push units off occupied cells, walk a
     * circular list and advance to the next phase.
     */

    int lastLevel;
    boolean labelWide = false;
    boolean showUnits = false;
    /**
     * Starts at 4 and is raised by one in nextLevel before each stage load.
     * Stage step that checkScriptedEvent reaches; starts at 4.
     * evaluateState overwrites it with 2, 3, 15, 16 or 17, and always calls enterScene right after
     * the change.
     * Written as slot 2 of both STAGEINFO layouts.
     */
    int phase = 4;
    short[] cache;

    /**
     * Searches square rings of radius 1, 2 and 3 around (cx, cy). It returns the first cell that
     * no other unit occupies (findUnit gives -1) and that isBlocked rejects as not blocked, or
     * null when none qualifies.
     */
    private int[] findFreeCell(short[] unit, int cx, int cy) {
        for (int r = 1; r <= 3; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    // Skips cells strictly inside the current ring, so only the border of each
                    // square is tried and the centre is never returned. Radius 1 tries 8 cells,
                    // radius 2 tries 16 and radius 3 tries 24, for at most 48 tests.
                    if (Math.abs(dx) < r & Math.abs(dy) < r)
                        continue;
                    int nx = cx + dx;
                    int ny = cy + dy;
                    if (this.findUnit(unit, nx, ny, 0) != -1) continue;
                    if (this.isBlocked(nx, ny)) continue;
                    // Cells are visited row by row from each ring's top-left corner, so the
                    // top-left-most free cell of the smallest ring wins.
                    return new int[]{nx, ny};
                }
            }
        }
        return null;
    }

    /**
     * Treats ring as a circular list and returns the element that follows value, wrapping from the
     * last slot to slot 0. For ring {3, 7, 9} and value 9 the result is 3. Returns -1 when value
     * is absent.
     */
    private short nextLink(short[] ring, int value) {
        short idx = this.indexOfValue(ring, value);
        if (idx == -1) {
            return -1;
        }
        if (idx == ring.length - 1) {
            return ring[0];
        }
        return ring[idx + 1];
    }

    /**
     * Raises phase first, so loadStage receives the next phase number. commandIndex is reset, and
     * commandList and resultList are replaced beforehand, so no command queued in the finished
     * phase survives into the loaded stage.
     */
    private void nextLevel() {
        this.phase++;
        super.commandIndex = -1;
        super.commandList = new Vector();
        super.resultList = new Vector();
        this.loadStage(this.phase);
    }

    private void openFreshPartyMenu() {
        this.openPartyMenu(true);
    }

    /**
     * Same call as opcode 37; opcode 23 reaches it through this method.
     */
    private void enterCurrentStage() {
        this.enterMode(stageIndex, true);
    }

    /**
     * Acts only on a unit whose unitStatus is 19 and whose unitHp is positive. If another unit
     * stands on its cell (unitTileX, unitTileY), it moves to the first unoccupied neighbour.
     */
    private void relocateUnit(short[] unit) {
        if (unit[super.unitStatus] == 19 && unit[super.unitHp] > 0) {
            // The flag becomes 9 before the occupancy check, so it changes even when the unit
            // cannot move.
            unit[super.unitStatus] = 9;
            if (this.findUnit(unit, unit[super.unitTileX], unit[super.unitTileY], 0) != -1) {
                for (int i = 0; i < 8; ++i) {
                    // Neighbours are tried in dirX/dirY order and only occupancy is tested, not
                    // isBlocked. If all eight are taken, the unit keeps its cell.
                    if (this.findUnit(unit, unit[super.unitTileX] + this.dirX[i], unit[super.unitTileY] + this.dirY[i], 0) == -1) {
                        this.setPosition(unit, unit[super.unitTileX] + this.dirX[i], unit[super.unitTileY] + this.dirY[i]);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Scans sprites from..to inclusive. At the first unit that has flag 19, positive unitHp and
     * hasSpriteNear(unit, 3, 3), it runs relocateUnit over the whole range and stops, so at most
     * one pass happens. Units in the range that fail relocateUnit's own test stay unchanged. When
     * from > to nothing happens, and indices outside sprites make elementAt throw.
     */
    private void relocateRange(int from, int to) {
        for (int i = from; i <= to; ++i) {
            short[] unit;
            if ((unit = (short[]) this.sprites.elementAt(i))[super.unitStatus] != 19 || unit[super.unitHp] <= 0 || !this.hasSpriteNear(unit, 3, 3)) continue;
            for (int j = from; j <= to; ++j) {
                this.relocateUnit((short[]) this.sprites.elementAt(j));
            }
            return;
        }
    }

    /**
     * Opcodes missing from the switch fall to default and count as finished. Opcodes that wait
     * return false until their condition holds, so the caller must keep calling with the same
     * cmdIndex. Opcode 3 runs the scene-unit move, 51 the unit move and 11 the redraw below the
     * switch.
     */
    private boolean runCommand(int cmdIndex, Vector commands) {
        int[] cmd = (int[])commands.elementAt(cmdIndex);
        // Commands that leave the switch fall through: move a scene unit, then a sprite, then redraw a sprite frame.
        moveBlock: {
            sceneUnitMove: {
                switch (cmd[0]) {
                    case 1: {
                        // Opcode 1 creates a scene unit and appends it. Slot recordIndex gets its own
                        // index, slot 16 gets cmd[6], and slots 17 and 18 keep cmd[1] and cmd[2].
                        short[] sp = this.createSprite(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]);
                        // The size before adding is the index the scene unit will occupy. With two
                        // sceneUnits present, the new one gets 2 and sits at elementAt(2). Opcode 27
                        // restarts this numbering by replacing sceneUnits.
                        sp[super.recordIndex] = (short)this.sceneUnits.size();
                        sp[16] = (short)cmd[6];
                        sp[17] = (short)cmd[1];
                        sp[18] = (short)cmd[2];
                        this.sceneUnits.addElement(sp);
                        return true;
                    }
                    case 3: {
                        // Opcode 3 leaves the switch to run the scene-unit movement below.
                        break;
                    }
                    case 4: {
                        // Opcode 4 steps sprite cmd[1] by cmd[4] per call through updatePosition.
                        // Directions 0 and 1 move on the second axis, test pixelY and save
                        // pixelY into moveOriginY on finishing. Directions 2 and 3 move on the first
                        // axis, test pixelX and save it into moveOriginX.
                        short[] hero = (short[])this.sprites.elementAt(cmd[1]);
                        int i = 0;
                        int j = 0;
                        switch (cmd[2]) {
                            case 0: {
                                j = -cmd[4];
                                if (super.instantMoves) {
                                    // When instantMoves is set, the whole move finishes in one call.
                                    // This loop ends only if updatePosition moves the tested value
                                    // toward the limit, so cmd[4] must be positive.
                                    while (hero[super.pixelY] >= cmd[3]) {
                                        this.updatePosition(hero, i, j);
                                    }
                                    hero[super.moveOriginY] = hero[super.pixelY];
                                    return true;
                                }
                                // Without instantMoves, each call makes one step and returns false while
                                // the limit still holds. For direction 2 with pixelX = 100, limit
                                // 80 and step 8, three calls would move it through 92, 84 and 76.
                                // The fourth call sees 76 < 80 and finishes.
                                if (hero[super.pixelY] >= cmd[3]) {
                                    this.updatePosition(hero, i, j);
                                    return false;
                                }
                                hero[super.moveOriginY] = hero[super.pixelY];
                                return true;
                            }
                            case 1: {
                                j = cmd[4];
                                if (super.instantMoves) {
                                    while (hero[super.pixelY] <= cmd[3]) {
                                        this.updatePosition(hero, i, j);
                                    }
                                    hero[super.moveOriginY] = hero[super.pixelY];
                                    return true;
                                }
                                if (hero[super.pixelY] <= cmd[3]) {
                                    this.updatePosition(hero, i, j);
                                    return false;
                                }
                                hero[super.moveOriginY] = hero[super.pixelY];
                                return true;
                            }
                            case 2: {
                                j = -cmd[4];
                                if (super.instantMoves) {
                                    while (hero[super.pixelX] >= cmd[3]) {
                                        this.updatePosition(hero, j, i);
                                    }
                                    hero[super.moveOriginX] = hero[super.pixelX];
                                    return true;
                                }
                                if (hero[super.pixelX] >= cmd[3]) {
                                    this.updatePosition(hero, j, i);
                                    return false;
                                }
                                hero[super.moveOriginX] = hero[super.pixelX];
                                return true;
                            }
                            case 3: {
                                j = cmd[4];
                                if (super.instantMoves) {
                                    while (hero[super.pixelX] <= cmd[3]) {
                                        this.updatePosition(hero, j, i);
                                    }
                                    hero[super.moveOriginX] = hero[super.pixelX];
                                    return true;
                                }
                                if (hero[super.pixelX] <= cmd[3]) {
                                    this.updatePosition(hero, j, i);
                                    return false;
                                }
                                hero[super.moveOriginX] = hero[super.pixelX];
                                return true;
                            }
                        }
                        break;
                    }
                    case 11: {
                        break moveBlock;
                    }
                    case 16: {
                        this.speakerIndex = cmd[1];
                        // Opcode 16 opens a prompt with a cursor sprite built from frame cmd[2].
                        // Unlike opcode 29, it also sets showSpeaker and stores speakerIndex.
                        this.cursorPos = this.renderer.createSprite(0, 0, 19, cmd[2], 1, 0, -1, 0);
                        this.label = super.dialogLines[cmd[3]];
                        this.dialogOpen = true;
                        this.showSpeaker = true;
                        this.skipRequested = false;
                        if (cmd.length > 4 && cmd[4] == 1) {
                            this.labelWide = true;
                        } else {
                            this.labelWide = false;
                        }
                        return true;
                    }
                    case 17: {
                        // Opcode 17 waits until something sets skipRequested, but completes at
                        // once when skipDialogWait is set.
                        if (super.skipDialogWait) {
                            return true;
                        }
                        return this.skipRequested;
                    }
                    case 18: {
                        boolean flag = true;
                        for (int i = 1; i < cmd.length; ++i) {
                            // Opcode 18 runs each listed entry of resultList on every call, using
                            // & so that a false result does not skip the rest. It finishes only
                            // when all of them return true in the same call. Entries that already
                            // finished are executed again each time.
                            flag &= this.runCommand(cmd[i], super.resultList);
                        }
                        return flag;
                    }
                    case 19: {
                        short[] img;
                        // Opcode 19 sets the frame of the chosen record to cmd[2] and cmd[3], with
                        // onMap picking sprites or sceneUnits.
                        if (this.onMap) {
                            img = (short[])this.sprites.elementAt(cmd[1]);
                        } else {
                            img = (short[])this.sceneUnits.elementAt(cmd[1]);
                        }
                        this.renderer.initSprite(img, cmd[2], cmd[3], 0, -1, 0);
                        return true;
                    }
                    case 20: {
                        this.dialogOpen = false;
                        this.dialogText = null;
                        return true;
                    }
                    case 21: {
                        short[] img;
                        if (this.onMap) {
                            img = (short[])this.sprites.elementAt(cmd[1]);
                        } else {
                            img = (short[])this.sceneUnits.elementAt(cmd[1]);
                        }
                        this.setCursorFromUnit(img);
                        return true;
                    }
                    case 22: {
                        // Opcode 22 finishes when scrollTowardTarget returns false and repeats while it
                        // returns true.
                        if (!this.scrollTowardTarget()) {
                            return true;
                        }
                        return false;
                    }
                    case 23: {
                        this.enterCurrentStage();
                        return true;
                    }
                    case 24: {
                        short[] unit;
                        if (this.onMap) {
                            unit = (short[])this.sprites.elementAt(cmd[1]);
                        } else {
                            unit = (short[])this.sceneUnits.elementAt(cmd[1]);
                        }
                        // Opcode 24 creates the nearby animation only while animating is false. If
                        // opcode 42 left animating set, this opcode polls the old buffer instead
                        // of starting its own. Clearing animating on completion lets the next
                        // opcode 24 start fresh.
                        if (!this.animating) {
                            this.animBuffer = this.spawnSpriteFromState(cmd[4], cmd[5], 1, unit, cmd[2], cmd[3]);
                            this.animating = true;
                        }
                        if (this.animating && SpriteRenderer.isFinished(this.animBuffer)) {
                            this.animating = false;
                            return true;
                        }
                        return false;
                    }
                    case 25: {
                        this.onMap = cmd[1] != 0;
                        return true;
                    }
                    case 26: {
                        this.showBackground = cmd[1] != 0;
                        if (this.showBackground) {
                            // Opcode 26 stores the flag and, only when it is switched on, calls
                            // loadImages with imageMasks[backgroundMaskIndex].
                            this.renderer.loadImages(StageBase.imageMasks[StageBase.backgroundMaskIndex]);
                        }
                        return true;
                    }
                    case 27: {
                        // Opcode 27 replaces sprites when cmd[1] is 0 and sceneUnits for any other
                        // value. Indices held by later commands then refer to the new, empty
                        // vector.
                        if (cmd[1] == 0) {
                            this.sprites = null;
                            this.sprites = new Vector();
                        } else {
                            this.sceneUnits = null;
                            this.sceneUnits = new Vector();
                        }
                        return true;
                    }
                    case 28: {
                        this.showUnits = (cmd[1] != 0);
                        return true;
                    }
                    case 29: {
                        this.label = super.dialogLines[cmd[1]];
                        this.dialogOpen = true;
                        this.skipRequested = false;
                        this.showSpeaker = false;
                        if (cmd.length > 2 && cmd[2] == 1) {
                            this.labelWide = true;
                        } else {
                            this.labelWide = false;
                        }
                        return true;
                    }
                    case 30: {
                        this.nextLevel();
                        return true;
                    }
                    case 31: {
                        // Opcode 31 acts only for 0 and 1; any other value changes nothing but
                        // still completes.
                        if (cmd[1] == 1) {
                            this.loadStage(true);
                        } else if (cmd[1] == 0) {
                            this.loadStage(false);
                        }
                        return true;
                    }
                    case 32: {
                        short[] unit = (short[])this.sprites.elementAt(cmd[1]);
                        unit[super.unitStatus] = (short)cmd[2];
                        return true;
                    }
                    case 33: {
                        this.restoreHeroData();
                        return true;
                    }
                    case 35: {
                        this.setPosition((short[])this.sprites.elementAt(cmd[1]), cmd[2], cmd[3]);
                        return true;
                    }
                    case 36: {
                        // Opcode 36: cmd[1] is the flag value and cmd[2] onward are sprite
                        // indices. For {36, 9, 4, 5}, units 4 and 5 get flag 9. A unit on an
                        // occupied cell first moves to a free neighbour. If all eight neighbours
                        // are taken, it keeps its old flag, because the assignment happens only
                        // after a successful move.
                        for (int i = 1; i < cmd.length - 1; ++i) {
                            short[] host = (short[])this.sprites.elementAt(cmd[1 + i]);
                            if (this.findUnit(host, host[super.unitTileX], host[super.unitTileY], 0) != -1) {
                                for (int j = 0; j < 8; ++j) {
                                    if (this.findUnit(host, host[super.unitTileX] + this.dirX[j], host[super.unitTileY] + this.dirY[j], 0) == -1) {
                                        this.setPosition(host, host[super.unitTileX] + this.dirX[j], host[super.unitTileY] + this.dirY[j]);
                                        host[super.unitStatus] = (short)cmd[1];
                                        break;
                                    }
                                }
                            } else {
                                host[super.unitStatus] = (short)cmd[1];
                            }
                        }
                        return true;
                    }
                    case 37: {
                        this.enterMode(this.stageIndex, true);
                        return true;
                    }
                    case 38: {
                        this.restoreHeroData();
                        return true;
                    }
                    case 39: {
                        short[] targetPack = (short[])this.sprites.elementAt(cmd[1]);
                        // Opcode 39 writes cmd[3] into slot cmd[2] of sprite cmd[1], with no check
                        // on the slot.
                        targetPack[cmd[2]] = (short)cmd[3];
                        return true;
                    }
                    case 40: {
                        short[] host = (short[])this.sprites.elementAt(cmd[1]);
                        // Opcode 40 resets unitHp and unitEnergy to the plain levelStats base
                        // values, without the bonus slots that opcode 53 adds.
                        this.fillSkillList(host);
                        host[super.unitHp] = levelStats[host[super.unitLevel]][host[super.unitKind]][2];
                        host[super.unitEnergy] = levelStats[host[super.unitLevel]][host[super.unitKind]][3];
                        return true;
                    }
                    case 41: {
                        this.openFreshPartyMenu();
                        return true;
                    }
                    case 42: {
                        // Opcode 42 starts the animation only while done is false. A second opcode
                        // 42 before opcode 44 clears done only polls the existing buffer.
                        if (!this.done) {
                            this.animBuffer = this.spawnSprite(cmd[1], cmd[2], 1);
                            this.done = true;
                            this.animating = true;
                        }
                        if (SpriteRenderer.isFinished(this.animBuffer)) {
                            return true;
                        }
                        return false;
                    }
                    case 43: {
                        this.animating = false;
                        return true;
                    }
                    case 44: {
                        this.done = false;
                        return true;
                    }
                    case 45: {
                        this.stageIndex = cmd[1];
                        return true;
                    }
                    case 46: {
                        ((cylalio.mobile.nokia.splash.SplashCanvas) this).stopSelected();
                        ((cylalio.mobile.nokia.splash.SplashCanvas) this).selectPlayer(cmd[1]);
                        return true;
                    }
                    case 47: {
                        this.restoreHeroStats();
                        return true;
                    }
                    case 48: {
                        this.restoreSpiritState();
                        return true;
                    }
                    case 49: {
                        this.battleWon = true;
                        return true;
                    }
                    case 50: {
                        this.mode = 16;
                        return true;
                    }
                    case 51: {
                        break sceneUnitMove;
                    }
                    case 52: {
                        // Opcode 52 resets the turn when checkScriptedEvent accepts stageIndex,
                        // and otherwise sets mode to 16.
                        if (this.checkScriptedEvent(this.stageIndex)) {
                            this.enterScene();
                        } else {
                            this.mode = 16;
                        }
                        return true;
                    }
                    case 53: {
                        // Opcode 53 stalls until opcode 49 has set battleWon, then plays animation 51
                        // once and waits for it. It does not clear done, so an opcode 44 must come
                        // before another one-shot animation.
                        if (this.battleWon) {
                            if (!this.done) {
                                this.animBuffer = this.spawnSprite(51, 0, 1);
                                this.done = true;
                                this.animating = true;
                            }
                            if (SpriteRenderer.isFinished(this.animBuffer)) {
                                int i = 0;
                                while (i < this.sprites.size()) {
                                    short[] sp = (short[])this.sprites.elementAt(i);
                                    if (sp[super.unitSide] == 0) {
                                        // Only sprites with unitSide 0 are restored, to base plus
                                        // bonus. A base of 30 with a bonus of 5 yields 35.
                                        sp[super.unitHp] = (short)(levelStats[sp[super.unitLevel]][sp[super.unitKind]][2] + sp[super.unitHpBonus]);
                                        sp[super.unitEnergy] = (short)(levelStats[sp[super.unitLevel]][sp[super.unitKind]][3] + sp[super.unitEnergyBonus]);
                                    }
                                    ++i;
                                }
                                // deepCopy's return value replaces unitEquipment and commonObjects, so
                                // the vectors previously held there are no longer referenced from
                                // these fields.
                                this.unitEquipment = this.deepCopy(this.battleEquipment, this.unitEquipment);
                                this.commonObjects = this.deepCopy(this.activeItems, this.commonObjects);
                                return true;
                            }
                        }
                        return false;
                    }
                    case 54: {
                        short[] from = (short[])this.sprites.elementAt(cmd[1]);
                        short[] to = (short[])this.sprites.elementAt(cmd[2]);
                        // Opcode 54 puts sprite cmd[1] on the cell of sprite cmd[2]. It then
                        // records pixelX and pixelY as the new move origins in moveOriginX and
                        // moveOriginY, so later move commands measure distance from here.
                        this.setPosition(from, to[super.unitTileX], to[super.unitTileY]);
                        from[super.moveOriginX] = from[super.pixelX];
                        from[super.moveOriginY] = from[super.pixelY];
                        return true;
                    }
                    case 55: {
                        ((cylalio.mobile.nokia.splash.SplashCanvas) this).stopSelected();
                        ((cylalio.mobile.nokia.splash.SplashCanvas) this).setPendingIndex(cmd[1]);
                        return true;
                    }
                    default: {
                        return true;
                    }
                }
                // Scene-unit move for opcode 3. moveOriginY or moveOriginX holds the start coordinate, and
                // each call steps by cmd[4] until the distance travelled reaches cmd[3]. Direction
                // 0 lowers pixelY, 1 raises pixelY, 2 lowers pixelX and 3 raises pixelX.
                short[] sceneUnit = (short[])this.sceneUnits.elementAt(cmd[1]);
                switch (cmd[2]) {
                    case 0: {
                        if (super.instantMoves) {
                            sceneUnit[super.pixelY] = (short)(sceneUnit[super.pixelY] - (short)cmd[3]);
                            sceneUnit[super.moveOriginY] = sceneUnit[super.pixelY];
                            return true;
                        }
                        // Starting at pixelY = 50 with distance 10 and step 4, calls give 46, 42
                        // and 38, each returning false. The next call sees 12 ≥ 10, stores 38 as
                        // the new origin and returns true, overshooting by 2. With instantMoves set,
                        // pixelY jumps straight to 40.
                        if (sceneUnit[super.moveOriginY] - sceneUnit[super.pixelY] < cmd[3]) {
                            sceneUnit[super.pixelY] = (short)(sceneUnit[super.pixelY] - (short)cmd[4]);
                            return false;
                        }
                        sceneUnit[super.moveOriginY] = sceneUnit[super.pixelY];
                        return true;
                    }
                    case 1: {
                        if (super.instantMoves) {
                            sceneUnit[super.pixelY] = (short)(sceneUnit[super.pixelY] + (short)cmd[3]);
                            sceneUnit[super.moveOriginY] = sceneUnit[super.pixelY];
                            return true;
                        }
                        if (sceneUnit[super.pixelY] - sceneUnit[super.moveOriginY] < cmd[3]) {
                            sceneUnit[super.pixelY] = (short)(sceneUnit[super.pixelY] + (short)cmd[4]);
                            return false;
                        }
                        sceneUnit[super.moveOriginY] = sceneUnit[super.pixelY];
                        return true;
                    }
                    case 2: {
                        if (super.instantMoves) {
                            sceneUnit[super.pixelX] = (short)(sceneUnit[super.pixelX] - (short)cmd[3]);
                            sceneUnit[super.moveOriginX] = sceneUnit[super.pixelX];
                            return true;
                        }
                        if (sceneUnit[super.moveOriginX] - sceneUnit[super.pixelX] < cmd[3]) {
                            sceneUnit[super.pixelX] = (short)(sceneUnit[super.pixelX] - (short)cmd[4]);
                            return false;
                        }
                        sceneUnit[super.moveOriginX] = sceneUnit[super.pixelX];
                        return true;
                    }
                    case 3: {
                        if (super.instantMoves) {
                            sceneUnit[super.pixelX] = (short)(sceneUnit[super.pixelX] + (short)cmd[3]);
                            sceneUnit[super.moveOriginX] = sceneUnit[super.pixelX];
                            return true;
                        }
                        if (sceneUnit[super.pixelX] - sceneUnit[super.moveOriginX] < cmd[3]) {
                            sceneUnit[super.pixelX] = (short)(sceneUnit[super.pixelX] + (short)cmd[4]);
                            return false;
                        }
                        sceneUnit[super.moveOriginX] = sceneUnit[super.pixelX];
                        return true;
                    }
                }
            }
            // Unit move for opcode 51, following the same distance and step rules as the scene-unit
            // move above but on sprites.
            short[] unit = (short[])this.sprites.elementAt(cmd[1]);
            switch (cmd[2]) {
                case 0: {
                    if (super.instantMoves) {
                        unit[super.pixelY] = (short)(unit[super.pixelY] - (short)cmd[3]);
                        unit[super.moveOriginY] = unit[super.pixelY];
                        return true;
                    }
                    if (unit[super.moveOriginY] - unit[super.pixelY] < cmd[3]) {
                        unit[super.pixelY] = (short)(unit[super.pixelY] - (short)cmd[4]);
                        return false;
                    }
                    unit[super.moveOriginY] = unit[super.pixelY];
                    return true;
                }
                case 1: {
                    if (super.instantMoves) {
                        unit[super.pixelY] = (short)(unit[super.pixelY] + (short)cmd[3]);
                        unit[super.moveOriginY] = unit[super.pixelY];
                        return true;
                    }
                    if (unit[super.pixelY] - unit[super.moveOriginY] < cmd[3]) {
                        unit[super.pixelY] = (short)(unit[super.pixelY] + (short)cmd[4]);
                        return false;
                    }
                    unit[super.moveOriginY] = unit[super.pixelY];
                    return true;
                }
                case 2: {
                    if (super.instantMoves) {
                        unit[super.pixelX] = (short)(unit[super.pixelX] - (short)cmd[3]);
                        unit[super.moveOriginX] = unit[super.pixelX];
                        return true;
                    }
                    if (unit[super.moveOriginX] - unit[super.pixelX] < cmd[3]) {
                        unit[super.pixelX] = (short)(unit[super.pixelX] - (short)cmd[4]);
                        return false;
                    }
                    unit[super.moveOriginX] = unit[super.pixelX];
                    return true;
                }
                case 3: {
                    if (super.instantMoves) {
                        unit[super.pixelX] = (short)(unit[super.pixelX] + (short)cmd[3]);
                        unit[super.moveOriginX] = unit[super.pixelX];
                        return true;
                    }
                    if (unit[super.pixelX] - unit[super.moveOriginX] < cmd[3]) {
                        unit[super.pixelX] = (short)(unit[super.pixelX] + (short)cmd[4]);
                        return false;
                    }
                    unit[super.moveOriginX] = unit[super.pixelX];
                    return true;
                }
            }
        }
        // Redraw for opcode 11: sets frame cmd[2] on the chosen record and keeps its current slot
        // 12 as the second frame argument.
        short[] target;
        if (this.onMap) {
            target = (short[])this.sprites.elementAt(cmd[1]);
        } else {
            target = (short[])this.sceneUnits.elementAt(cmd[1]);
        }
        this.renderer.initSprite(target, cmd[2], target[12], 0, -1, 0);
        return true;
    }
}
