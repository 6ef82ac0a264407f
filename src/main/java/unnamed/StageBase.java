/*
 * Supplies the hard-coded scripts for eighteen stages on top of EngineCanvas. loadStage selects a
 * stage by index, writes the actor slot numbers that stage needs into instance fields, builds its
 * script rows, result rows and dialog lines from literals, and appends the rows to commandList and
 * resultList. Slot fields are read while the literals are built, so each row carries the numbers
 * of the stage that made it. Subclasses supply readStage, and both vectors must be created before
 * loadStage is first called.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.direct.TiledMapView;
import cylalio.mobile.nokia.n40m2.EngineCanvas;

/**
 * Abstract, so only subclasses are created; each instance owns its slot fields and script state,
 * while the static mask fields are shared by all of them.
 */
public abstract class StageBase extends EngineCanvas {


    /**
     * Only forwards the MIDlet to EngineCanvas; field initializers run after that call, and
     * commandList and resultList are left null.
     */
    public StageBase(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Eight fixed package-visible values; nothing in this class reads them.
     */
    static final int[] fontMetrics =  { 0, 8, 0, 13, 3, 1, 20, 16 };
    /**
     * These statics are shared by every instance and outlive loadStage calls, and nothing here
     * resets them. The second imageMasks entry starts out null.
     */
    public static byte[][]  imageMasks = { { 0 }, null };
    public static int       startupMaskIndex = 0;
    public static int       menuMaskIndex = 1;
    public static int       backgroundMaskIndex = 1;
    public static int       partyMenuMaskIndex = 1;
    public static int       stage0MaskIndex = 1;
    public static int       stage1MaskIndex = 1;
    public static int       stage2MaskIndex = 1;
    public static int       stage3MaskIndex = 1;
    public static int       stage4MaskIndex = 1;
    public static int       stage5MaskIndex = 1;
    public static int       stage6MaskIndex = 1;
    public static int       stage7MaskIndex = 1;
    /**
     * Parallel arrays of thirteen entries each, all zero at construction; loadStage neither reads
     * nor writes them.
     */
    int[]        viewStartX = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[]        viewStartY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    TiledMapView mapView = new TiledMapView();
    /**
     * All four flags start false and loadStage leaves them unchanged.
     */
    boolean      isPaused = false;
    boolean      instantScroll = false;
    boolean      instantMoves = false;
    boolean      skipDialogWait = false;
    /**
     * Slot indices into a unit record, the short[] that GameScreen builds on a renderer sprite: 60
     * shorts, the renderer's 16 slots first, so pixelX and pixelY are its x and y. Saved records
     * depend on these values. loadStage never reads these fields.
     */
    int          pixelX = 1;
    int          pixelY = 2;
    int          unitKind = 20;
    int          unitTileX = 21;
    int          unitTileY = 22;
    int          unitOffsetX = 23;
    int          unitOffsetY = 24;
    int          unitFacing = 25;
    int          moveOriginX = 26;
    int          moveOriginY = 27;
    int          unitStatus = 28;
    int          unitHp = 29;
    int          unitAnimShown = 30;
    int          unitAnim = 31;
    int          unitStartX = 32;
    int          unitStartY = 33;
    int          unitDestX = 34;
    int          unitDestY = 35;
    int          unitSide = 36;
    int          unitStateRing = 37;
    int          unitTurnState = 38;
    int          unitStepState = 39;
    int          cmdJump = 40;
    int          unitPathStep = 41;
    int          recordIndex = 42;
    int          unitEnergy = 43;
    int          unitSkillList = 44;
    int          unitSkillCount = 45;
    int          unitEquipGroup = 46;
    /**
     * Record slots 47 to 49 and 51 have no named field, so the offsets are not contiguous past 46.
     */
    int          unitLevel = 50;
    int          unitExp = 52;
    int          unitAttackBonus = 53;
    int          unitDefenceBonus = 54;
    int          unitHpBonus = 55;
    int          unitEnergyBonus = 56;
    int          unitMoveBonus = 57;
    int          cmdQuit = 58;
    int          cmdNext = 59;
    /**
     * Each holds int rows of varying length; loadStage appends script rows here and result rows to
     * resultList, storing the arrays themselves rather than copies. Neither is created in this
     * class, and addElement on a null field throws NullPointerException, so both must exist before
     * loadStage runs.
     */
    Vector       commandList;
    Vector       resultList;
    /**
     * Replaced, not appended to, by every branch of loadStage, so it reflects the last stage
     * loaded; an index outside 0 to 17 leaves it as it was.
     */
    String[]     dialogLines;
    /**
     * The commandList row that advanceScript runs next.
     */
    int commandIndex;
    /**
     * Slot numbers substituted into the current stage's rows. Each loadStage branch sets every
     * slot field it reads before building its arrays; unset fields keep whatever an earlier stage
     * wrote. One field can hold different numbers per stage: gateSlot is 6 in stages 1, 2 and 15,
     * 4 in stage 7 and 7 in stage 8.
     */
    int heroSlot;
    int guardSlot;
    int bossSlot;
    int sisterSlot;
    int soldierSlot;
    int footSlot;
    int fireSlot;
    int waterSlot;
    int gateSlot;
    int wallSlot;
    int towerSlot;
    int catSlot;
    int drumSlot;
    int ghostSlot;

    /**
     * Nothing in this class calls it; implementations decide what the stream must hold and what
     * the boolean result means.
     */
    public abstract boolean readStage(DataInputStream ins) throws Exception;

    /**
     * Picks the branch by equality tests on index; most branches set slot fields first, then cmds,
     * res and dialogLines, and the loops at the end copy the row references into the vectors. The
     * first value of each row fixes its length: rows opening with 16 always have four values, 21
     * two, and 17, 20 and 22 one. Rows go after any already in the vectors and commandIndex is not
     * reset, so a caller wanting only this stage's rows must clear both vectors and the index
     * first.
     */
    public final void loadStage(int index) {
        // Both stay null unless a branch assigns them; the null checks at the end depend on this
        // for an index outside 0 to 17 and for stages 6 and 10, which assign no res.
        int[][] cmds = null;
        int[][] res = null;
        if (index == 0) {
            heroSlot = 0;
            fireSlot = 1;
            sisterSlot = 2;
            guardSlot = 3;
            footSlot = 4;
            soldierSlot = 5;
            bossSlot = 6;
            // The slot assignments must precede this literal: Java reads each field as the array
            // is built, so { 16, bossSlot, 2, 0 } is stored as { 16, 6, 2, 0 }. Placed after it,
            // the row would carry the previous stage's value, or 0 before the field was ever
            // assigned.
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 1 }, { 25, 0 }, { 27, 1 }, { 44 }, { 18, 0, 1, 2, 3, 4, 5, 6, 7 }, { 28, 1 },
                { 42, 30, 3 }, { 16, bossSlot, 2, 0 }, { 17 }, { 20 }, { 16, heroSlot, 0, 1 }, { 17 }, { 20 },
                { 3, fireSlot, 0, 35, 4 }, { 19, fireSlot, 0, 1 }, { 16, fireSlot, 10, 2 }, { 17 }, { 20 },
                { 16, heroSlot, 0, 3 }, { 17 }, { 20 }, { 44 }, { 42, 30, 2 }, { 28, 0 }, { 26, 0 }, { 30 }
            };
            // Only stage 0 uses seven-value result rows; after { 26, 1 }, each opens with 1 and
            // ends with a slot number, so the last row is stored ending in bossSlot's 6.
            res = new int[][] {
                { 26, 1 },
                { 1, 65, 39, 2, 1, 1, heroSlot },
                { 1, 64, 147, 8, 0, 2, fireSlot },
                { 1, 105, 92, 5, 2, 1, sisterSlot },
                { 1, 105, 68, 3, 2, 1, guardSlot },
                { 1, 22, 68, 7, 3, 1, footSlot },
                { 1, 22, 93, 6, 3, 1, soldierSlot },
                { 1, 22, 118, 4, 3, 1, bossSlot }
            };
            // In every stage, the last value of each row opening with 16 stays within 0 to
            // dialogLines.length - 1; here those values are 0, 1, 2 and 3 for four lines, so the
            // two arrays must change together.
            dialogLines = new String[] {
                "\u6700\u8fd1\u6218\u4e8b\u987a\u5229\uff0c\u773c\u770b\u4e0d\u4e45\u5c31\u53ef\u4ee5\u653b\u4e0b\u671d\u6b4c\u751f\u64d2\u7ea3\u738b\uff01",
                "\u6628\u65e5\u591c\u89c2\u5929\u8c61\u53d1\u73b0\u5546\u6c64\u6c14\u6570\u672a\u5c3d\uff0c\u6211\u8f88\u4e0d\u53ef\u6389\u4ee5\u8f7b\u5fc3\u3002",
                "\u62a5~\u524d\u950b\u8425\u5ffd\u906d\u5927\u6c34\u4fb5\u88ad\uff0c\u58eb\u5175\u6b7b\u4f24\u60e8\u91cd\uff01",
                "\u6709\u6b64\u7b49\u4e8b?\u4f17\u5c06\u968f\u6211\u524d\u53bb\u4e00\u63a2\u7a76\u7adf!"
            };
        } else if (index == 1) {
            // From stage 1 on, speaker rows mostly follow one shape: 21 and 22 with the slot, a
            // four-value 16 row naming it, then 17 and 20. Stage 1 ends with a single 41 row.
            gateSlot = 6;
            wallSlot = 7;
            heroSlot = 0;
            cmds = new int[][] {
                { 46, 2 }, { 31, 1 }, { 26, 0 }, { 25, 1 }, { 28, 1 }, { 44 }, { 42, 30, 3 }, { 38 },
                { 21, gateSlot }, { 22 }, { 16, gateSlot, 6, 0 }, { 17 }, { 20 },
                { 21, wallSlot }, { 22 }, { 16, wallSlot, 7, 1 }, { 17 }, { 20 },
                { 21, heroSlot }, { 22 }, { 16, heroSlot, 0, 2 }, { 17 }, { 20 }, { 41 }
            };
            res = new int[0][];
            dialogLines = new String[] {
                "\u59d0\u59d0\uff0c\u59dc\u5b50\u7259\u90a3\u8001\u8d3c\u51fa\u6765\u4e86\uff01",
                "\u59b2\u5df1\u59d0\u59d0\u5524\u6211\u4eec\u6765\u52a9\u4e00\u81c2\u4e4b\u529b\uff0c\u4eca\u65e5\u5b9a\u8981\u5c06\u8001\u8d3c\u788e\u5c38\u4e07\u6bb5\uff01",
                "\u539f\u6765\u662f\u6709\u5996\u5b7d\u4f5c\u602a\uff0c\u4f17\u5c06\u968f\u6211\u901f\u901f\u5c06\u5176\u62ff\u4e0b\uff01"
            };
        } else if (index == 2) {
            // Stages 2, 3 and 16 share one eight-row script that differs only in the slot,
            // gateSlot 6, wallSlot 7 and catSlot 7, ending in a 52 row with no rows opening with
            // 16.
            gateSlot = 6;
            cmds = new int[][] {
                { 28, 1 }, { 25, 1 }, { 21, gateSlot }, { 22 }, { 11, gateSlot, 0 },
                { 51, gateSlot, 0, 64, 4 }, { 32, gateSlot, 19 }, { 52 }
            };
            res = new int[0][];
            dialogLines = new String[0];
        } else if (index == 3) {
            wallSlot = 7;
            cmds = new int[][] {
                { 28, 1 }, { 25, 1 }, { 21, wallSlot }, { 22 }, { 11, wallSlot, 0 },
                { 51, wallSlot, 0, 64, 4 }, { 32, wallSlot, 19 }, { 52 }
            };
            res = new int[0][];
            dialogLines = new String[0];
        } else if (index == 4) {
            // After the hero's row, the five other 16 rows all carry 11 and 1, so the last values
            // are 0 then 1 five times against two dialog lines. Stages 4, 6, 10 and 13 end with
            // the same five rows: 49, 44, { 55, 6 }, 53 and 30.
            heroSlot = 0;
            guardSlot = 1;
            bossSlot = 2;
            sisterSlot = 3;
            soldierSlot = 5;
            footSlot = 4;
            cmds = new int[][] {
                { 28, 1 }, { 25, 1 }, { 21, heroSlot }, { 22 }, { 44 }, { 42, 30, 3 },
                { 16, heroSlot, 0, 0 }, { 17 }, { 20 },
                { 21, guardSlot }, { 22 }, { 16, guardSlot, 11, 1 }, { 17 }, { 20 },
                { 21, bossSlot }, { 22 }, { 16, bossSlot, 11, 1 }, { 17 }, { 20 },
                { 21, sisterSlot }, { 22 }, { 16, sisterSlot, 11, 1 }, { 17 }, { 20 },
                { 21, footSlot }, { 22 }, { 16, footSlot, 11, 1 }, { 17 }, { 20 },
                { 21, soldierSlot }, { 22 }, { 16, soldierSlot, 11, 1 }, { 17 }, { 20 },
                { 49 }, { 44 }, { 55, 6 }, { 53 }, { 30 }
            };
            res = new int[0][];
            dialogLines = new String[] {
                "\u4e0d\u53ef\u8ba9\u5996\u5b7d\u9003\u8131\uff01\u6211\u5148\u884c\u4e00\u6b65\u8ffd\u8d76\u5996\u5b7d\uff0c\u4f17\u5c06\u5e73\u606f\u6c34\u60a3\u540e\u901f\u901f\u8d76\u6765\u3002",
                "\u5f97\u4ee4\uff01"
            };
        } else if (index == 5) {
            // The five rows opening with 4 each carry a slot, 0, a value and 4: guardSlot and
            // bossSlot share 574, the other three share 590.
            towerSlot = 6;
            heroSlot = 0;
            guardSlot = 1;
            bossSlot = 2;
            footSlot = 3;
            soldierSlot = 4;
            sisterSlot = 5;
            // The row opening with 45 carries 1 here and 2 to 7 in stages 7, 8, 9, 11, 12 and 14,
            // one value per stage in that order.
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 2 }, { 45, 1 }, { 31, 0 }, { 48 }, { 18, 0, 1 }, { 44 }, { 42, 30, 3 },
                { 21, towerSlot }, { 22 }, { 16, towerSlot, 8, 0 }, { 17 }, { 20 },
                { 21, heroSlot }, { 22 }, { 16, heroSlot, 0, 1 }, { 17 }, { 20 },
                { 21, towerSlot }, { 22 }, { 16, towerSlot, 8, 2 }, { 17 }, { 20 },
                { 21, guardSlot }, { 22 }, { 4, guardSlot, 0, 574, 4 }, { 4, bossSlot, 0, 574, 4 },
                { 4, footSlot, 0, 590, 4 }, { 4, sisterSlot, 0, 590, 4 }, { 4, soldierSlot, 0, 590, 4 }, { 38 },
                { 21, bossSlot }, { 22 }, { 16, bossSlot, 2, 3 }, { 17 }, { 20 },
                { 21, towerSlot }, { 22 }, { 16, towerSlot, 8, 4 }, { 17 }, { 20 }, { 41 }
            };
            // Stages 5, 7, 8, 9, 11, 12 and 14 append the same two result rows, { 25, 1 } then {
            // 28, 1 }.
            res = new int[][] { { 25, 1 }, { 28, 1 } };
            dialogLines = new String[] {
                "\u59b2\u5df1\u5a18\u5a18\u7684\u4e24\u4e2a\u59b9\u59b9\u8d25\u9000\u6211\u5904\uff0c\u82e5\u80fd\u5c3d\u5fc3\u4fdd\u62a4\u5fc5\u4f1a\u8ba8\u5f97\u5a18\u5a18\u6b22\u5fc3\u554a\uff01\u54c8\u54c8\u54c8\u2026\u2026",
                "\u53c8\u662f\u4f60\u8fd9\u4e2a\u4f5c\u6076\u7684\u9006\u8d3c\uff0c\u4eca\u65e5\u4fbf\u8981\u5c06\u4f60\u64d2\u4f4f\uff01",
                "\u563f\u563f\uff0c\u5c31\u4f60\u4e00\u4e2a\u6211\u53ef\u4e0d\u6015\uff01",
                "\u5454\uff01\u9006\u8d3c\u4f11\u8981\u7316\u72c2\uff01",
                "\u563f\u563f\u63f4\u519b\u6765\u4e86\u3002\u5f1f\u5144\u4eec\u64d2\u8d3c\u5148\u64d2\u738b\uff0c\u6349\u4f4f\u59dc\u5b50\u7259\u6709\u8d4f\uff01"
            };
        } else if (index == 6) {
            // Stage 6 assigns no res, so resultList gains nothing; its 16 rows end in 0 to 6
            // against seven dialog lines.
            towerSlot = 6;
            heroSlot = 0;
            guardSlot = 1;
            bossSlot = 2;
            footSlot = 3;
            soldierSlot = 4;
            sisterSlot = 5;
            // The tower's 11, 51 and 32 rows here match the triple that stages 2, 3, 10 and 16 use
            // for their own slots.
            cmds = new int[][] {
                { 42, 30, 3 }, { 21, towerSlot }, { 22 }, { 16, towerSlot, 8, 0 }, { 17 }, { 20 },
                { 11, towerSlot, 0 }, { 51, towerSlot, 0, 64, 4 }, { 32, towerSlot, 19 },
                { 21, guardSlot }, { 22 }, { 16, guardSlot, 1, 1 }, { 17 }, { 20 },
                { 21, heroSlot }, { 22 }, { 16, heroSlot, 0, 2 }, { 17 }, { 20 },
                { 21, guardSlot }, { 22 }, { 16, guardSlot, 1, 3 }, { 17 }, { 20 },
                { 21, heroSlot }, { 22 }, { 16, heroSlot, 0, 4 }, { 17 }, { 20 },
                { 21, guardSlot }, { 22 }, { 16, guardSlot, 1, 5 }, { 17 }, { 20 },
                { 21, sisterSlot }, { 22 }, { 16, sisterSlot, 3, 6 }, { 17 }, { 20 },
                { 49 }, { 44 }, { 55, 6 }, { 53 }, { 30 }
            };
            dialogLines = new String[] {
                "\u5927\u4e8b\u4e0d\u5999\uff0c\u4e09\u5341\u516d\u8ba1\u8d70\u4e3a\u4e0a\uff01", // 0
                "\u59dc\u5e08\u53d4\u60a8\u53d7\u4f24\u4e86\uff01", // 1
                "\u4e0d\u8981\u7d27\uff0c\u9a6c\u4e0a\u8ffd\u51fb\u9006\u8d3c\uff01", // 2
                "\u5e08\u53d4\u8bf7\u653e\u5fc3\u6211\u4eec\u4e00\u5b9a\u5c06\u5996\u5b7d\u64d2\u4f4f\uff0c\u8fd8\u671b\u5e08\u53d4\u6682\u4e14\u505c\u7559\u7597\u4f24\uff01", // 3
                "\u55ef\uff0c\u4e5f\u597d\uff0c\u901f\u53bb\uff01", // 4
                "\u5c0f\u9f99\u5973\u7559\u4e0b\u7167\u987e\u5e08\u53d4\u3002", // 5
                "\u9075\u547d\uff01" // 6
            };
        } else if (index == 7) {
            // Stages 7, 8, 9, 11, 12 and 14 open with the same eight rows except for the values
            // after 46 and 45; stage 14 then skips straight to 38 and 41.
            gateSlot = 4;
            guardSlot = 0;
            bossSlot = 1;
            footSlot = 2;
            soldierSlot = 3;
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 2 }, { 28, 0 }, { 25, 0 }, { 45, 2 }, { 31, 0 }, { 48 }, { 18, 0, 1 }, { 44 },
                { 42, 30, 3 }, { 38 },
                { 21, guardSlot }, { 22 }, { 16, guardSlot, 1, 0 }, { 17 }, { 20 },
                { 21, bossSlot }, { 22 }, { 16, bossSlot, 2, 1 }, { 17 }, { 20 }, { 41 }
            };
            dialogLines = new String[] {
                "\u53c8\u662f\u90a3\u5996\u59ec\uff0c\u770b\u6211\u7684\u624b\u6bb5\uff01",
                "\u5927\u54e5\u3001\u4e8c\u54e5\u6211\u4eec\u4e00\u8d77\u6740\u654c\uff01"
            };
            res = new int[][] { { 25, 1 }, { 28, 1 } };
        } else if (index == 8) {
            // Here bossSlot is 3 and gateSlot 7, so { 16, gateSlot, 7, 2 } is stored as { 16, 7,
            // 7, 2 }.
            heroSlot = 0;
            sisterSlot = 1;
            gateSlot = 7;
            bossSlot = 3;
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 2 }, { 28, 0 }, { 25, 0 }, { 45, 3 }, { 31, 0 }, { 48 }, { 18, 0, 1 }, { 44 },
                { 42, 30, 3 }, { 38 },
                { 21, bossSlot }, { 22 }, { 16, bossSlot, 2, 0 }, { 17 }, { 20 },
                { 21, heroSlot }, { 22 }, { 4, heroSlot, 3, 48, 4 }, { 4, sisterSlot, 3, 48, 4 }, { 38 },
                { 16, heroSlot, 0, 1 }, { 17 }, { 20 },
                { 21, gateSlot }, { 22 }, { 16, gateSlot, 7, 2 }, { 17 }, { 20 }, { 41 }
            };
            dialogLines = new String[] {
                "\u600e\u4e48\u5979\u8fd8\u6ca1\u6b7b\uff1f",
                "\u5979\u4eec\u4fe9\u59d0\u59b9\u672c\u662f\u4e00\u4f53\uff0c\u53ea\u6709\u540c\u65f6\u5c06\u4e24\u4eba\u51fb\u6bd9\u624d\u4e0d\u4f1a\u5f7c\u6b64\u590d\u6d3b\u3002",
                "\u8001\u8d3c\u679c\u7136\u5389\u5bb3\uff0c\u7adf\u88ab\u8bc6\u7834\u4e86\uff01"
            };
            res = new int[][] { { 25, 1 }, { 28, 1 } };
        } else if (index == 9) {
            // The rows for catSlot 7, drumSlot 6 and bossSlot 5 end in 0, 1 and 2, matching three
            // dialog lines.
            drumSlot = 6;
            catSlot = 7;
            bossSlot = 5;
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 3 }, { 28, 0 }, { 25, 0 }, { 45, 4 }, { 31, 0 }, { 48 }, { 18, 0, 1 }, { 44 },
                { 42, 30, 3 }, { 38 },
                { 21, catSlot }, { 22 }, { 16, catSlot, 5, 0 }, { 17 }, { 20 },
                { 21, drumSlot }, { 22 }, { 16, drumSlot, 9, 1 }, { 17 }, { 20 },
                { 21, bossSlot }, { 22 }, { 16, bossSlot, 2, 2 }, { 17 }, { 20 }, { 41 }
            };
            dialogLines = new String[] {
                "\u53cd\u8d3c\uff01\u7adf\u5c06\u6211\u597d\u59b9\u59b9\u6740\u6b7b\uff0c\u6211\u8a93\u6b7b\u53d6\u4f60\u4eec\u72d7\u547d\uff01\u7533\u5c06\u519b\u4f60\u4e00\u5b9a\u8981\u4e3a\u59be\u8eab\u62a5\u4ec7\u554a\uff01",
                "\u5a18\u5a18\u8bf7\u653e\u5fc3\uff0c\u81e3\u4e00\u5b9a\u64d2\u62ff\u53cd\u8d3c\u4ea4\u7531\u5a18\u5a18\u5904\u7f6e\uff01",
                "\u5478\uff01\u5927\u8a00\u4e0d\u60ed\u7684\u5bb6\u4f19\uff01"
            };
            res = new int[][] { { 25, 1 }, { 28, 1 } };
        } else if (index == 10) {
            // ghostSlot is 45 in this stage but 6 in stages 12, 13 and 17, so { 54, ghostSlot,
            // drumSlot } is stored as { 54, 45, 6 } and the ghost's 11, 51 and 32 rows also carry
            // 45. Like stage 6, this stage assigns no res.
            drumSlot = 6;
            ghostSlot = 45;
            heroSlot = 0;
            cmds = new int[][] {
                { 42, 30, 3 }, { 28, 1 }, { 25, 1 }, { 21, drumSlot }, { 22 }, { 44 },
                { 54, ghostSlot, drumSlot }, { 36, 9, ghostSlot }, { 21, drumSlot }, { 22 },
                { 11, drumSlot, 0 }, { 51, drumSlot, 0, 64, 4 }, { 32, drumSlot, 19 },
                { 11, ghostSlot, 0 }, { 51, ghostSlot, 0, 64, 4 }, { 32, ghostSlot, 19 },
                { 21, heroSlot }, { 22 }, { 16, heroSlot, 0, 0 }, { 17 }, { 20 },
                { 49 }, { 44 }, { 55, 6 }, { 53 }, { 30 }
            };
            dialogLines = new String[] {
                "\u4e0d\u8981\u653e\u8d70\u4e86\u7533\u516c\u8c79\uff01"
            };
        } else if (index == 11) {
            // fireSlot is 6 here but 1 in stage 0; waterSlot is set by this stage alone.
            fireSlot = 6;
            waterSlot = 7;
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 3 }, { 28, 0 }, { 25, 0 }, { 45, 5 }, { 31, 0 }, { 48 }, { 18, 0, 1 }, { 44 },
                { 42, 30, 3 }, { 38 },
                { 21, fireSlot }, { 22 }, { 16, fireSlot, 10, 0 }, { 17 }, { 20 },
                { 21, waterSlot }, { 22 }, { 16, waterSlot, 10, 1 }, { 17 }, { 20 }, { 41 }
            };
            dialogLines = new String[] {
                "\u95fb\u592a\u5e08\u6b63\u5728\u65bd\u6cd5\u6446\u9635\uff0c\u547d\u6211\u7b49\u963b\u51fb\u59dc\u5b50\u7259\u5927\u519b\uff01", // 0
                "\u542c\u8bf4\u59dc\u5b50\u7259\u7b49\u4eba\u5f88\u662f\u5389\u5bb3\uff0c\u4e5f\u4e0d\u77e5\u4eca\u65e5\u662f\u5409\u662f\u51f6\uff1f" // 1
            };
            res = new int[][] { { 25, 1 }, { 28, 1 } };
        } else if (index == 12) {
            heroSlot = 0;
            ghostSlot = 6;
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 0 }, { 28, 0 }, { 25, 0 }, { 45, 6 }, { 31, 0 }, { 48 }, { 18, 0, 1 }, { 44 },
                { 42, 30, 3 }, { 38 },
                { 21, ghostSlot }, { 22 }, { 16, ghostSlot, 4, 0 }, { 17 }, { 20 },
                { 21, heroSlot }, { 22 }, { 16, heroSlot, 0, 1 }, { 17 }, { 20 }, { 41 }
            };
            res = new int[][] { { 25, 1 }, { 28, 1 } };
            dialogLines = new String[] {
                "\u4eca\u65e5\u6211\u6446\u4e0b\u8fd9\u592a\u5e08\u9635\u4fdd\u7ba1\u4f60\u4eec\u6709\u6765\u65e0\u56de\uff01\u8bb0\u4f4f\uff0c\u660e\u5e74\u7684\u4eca\u5929\u5c31\u662f\u4f60\u4eec\u7684\u5fcc\u65e5\uff01", // 0
                "\u5927\u5bb6\u591a\u52a0\u5c0f\u5fc3\uff0c\u96c6\u4e2d\u529b\u91cf\u5c06\u654c\u5404\u4e2a\u51fb\u7834\uff01" // 1
            };
        } else if (index == 13) {
            // The eight rows opening with 11 cycle their last value through 2, 0, 3 and 1 twice
            // for ghostSlot before its 32 row.
            ghostSlot = 6;
            heroSlot = 0;
            cmds = new int[][] {
                { 42, 30, 3 }, { 28, 1 }, { 25, 1 }, { 21, ghostSlot }, { 22 }, { 44 },
                { 16, ghostSlot, 4, 0 }, { 17 }, { 20 },
                { 11, ghostSlot, 2 }, { 11, ghostSlot, 0 }, { 11, ghostSlot, 3 }, { 11, ghostSlot, 1 },
                { 11, ghostSlot, 2 }, { 11, ghostSlot, 0 }, { 11, ghostSlot, 3 }, { 11, ghostSlot, 1 },
                { 32, ghostSlot, 19 },
                { 21, heroSlot }, { 22 }, { 16, heroSlot, 0, 1 }, { 17 }, { 20 },
                { 49 }, { 44 }, { 55, 6 }, { 53 }, { 30 }
            };
            res = new int[0][];
            dialogLines = new String[] {
                "\u679c\u7136\u662f\u5f3a\u5c06\u624b\u4e0b\u65e0\u5f31\u5175\uff01\u6709\u80c6\u91cf\u7684\u8bdd\u5c31\u6765\u5427\uff01", // 0
                "\u82e5\u706d\u95fb\u592a\u5e08\u5219\u671d\u6b4c\u6307\u65e5\u53ef\u7834\uff0c\u4f17\u5c06\u9f50\u5fc3\u5408\u529b\u5b9a\u80fd\u5b8c\u6210\u6b64\u91cd\u4efb\uff01" // 1
            };
        } else if (index == 14) {
            // Reads no slot field, so it assigns none; with no 16 rows it also has no dialog
            // lines.
            cmds = new int[][] {
                { 42, 30, 4 }, { 46, 0 }, { 28, 0 }, { 25, 0 }, { 45, 7 }, { 31, 0 }, { 48 }, { 18, 0, 1 },
                { 38 }, { 41 }
            };
            dialogLines = new String[0];
            res = new int[][] { { 25, 1 }, { 28, 1 } };
        } else if (index == 15) {
            // Stages 15 and 17 go straight from 21 and 22 to 52, with gateSlot here and ghostSlot
            // there both set to 6, and add no result or dialog content.
            gateSlot = 6;
            cmds = new int[][] {
                { 28, 1 }, { 25, 1 }, { 21, gateSlot }, { 22 }, { 52 }
            };
            res = new int[0][];
            dialogLines = new String[0];
        } else if (index == 16) {
            // One dialog line is set although no row in this stage opens with 16.
            catSlot = 7;
            cmds = new int[][] {
                { 28, 1 }, { 25, 1 }, { 21, catSlot }, { 22 }, { 11, catSlot, 0 },
                { 51, catSlot, 0, 64, 4 }, { 32, catSlot, 19 }, { 52 }
            };
            res = new int[0][];
            dialogLines = new String[] {
                "\u5f85\u6dfb\u52a0\u2026\u2026"
            };
        } else if (index == 17) {
            ghostSlot = 6;
            cmds = new int[][] {
                { 28, 1 }, { 25, 1 }, { 21, ghostSlot }, { 22 }, { 52 }
            };
            res = new int[0][];
            dialogLines = new String[0];
        }
        if (cmds != null)
            for (int i = 0; i < cmds.length; ++i)
                commandList.addElement(cmds[i]);
        // An empty res, as in stages 1 to 4, 13, 15, 16 and 17, adds nothing, just as a null one
        // does for stages 6 and 10.
        if (res != null)
            for (int i = 0; i < res.length; ++i)
                resultList.addElement(res[i]);
    }

}
