/*
 * Builds the label lists for this screen's item, ally and object menus, and saves or restores
 * stage state in per-name record stores. Object lists (commonObjects, activeItems, and the
 * per-layout vectors in deadQueue and idleQueue) hold 3-short entries of type, id and count.
 * sprites and cache2 hold 60-short records, and cache2 is keyed by the decimal string of a
 * record's kindSlot value. The save methods flatten these structures into short arrays, and
 * writeRecord stores each array as the only record of a store named by a prefix plus indices. The
 * load methods split the same layouts back into entries, so both sides must keep the triple and
 * 60-short strides.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import cylalio.mobile.nokia.splash.SplashCanvas;

public final class GameScreen
    extends StageBase
{

    /**
     * Printed to standard output on every record write.
     */
    String logPrefix = "";
    int mode = 0;
    public int[] attackValues = {
        10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48
    };
    public int[] baseDamages = {
        6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 37, 48, 60
    };
    int[][] itemSlots = {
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
    short[][] tileLayer = null;
    short[][] layoutB = null;
    short[][][] frameTable = null;
    boolean canMoveLeft = false;
    boolean paused = false;
    boolean canMoveUp = false;
    boolean ended = false;
    Vector sprites = new Vector();
    /**
     * Values are 60-short arrays that loadSaveData and the restore methods write into in place, so
     * every kind they look up must already have an array here.
     */
    Hashtable cache2 = new Hashtable();
    SpriteRenderer renderer;
    short[] animBuffer;
    /**
     * Written as slot 2 of both STAGEINFO layouts.
     */
    int phase = 4;
    short[] banner;
    short[] endSprite;
    short[] equipSlots;
    short[] overlaySprite;
    Vector charList;
    Vector itemList;
    Vector dropList;
    int areaIndex = 0;
    int stageIndex = 0;
    /**
     * Written as slot 1 of both STAGEINFO layouts.
     */
    int lastX;
    /**
     * Chooses the source of buildFilteredList: activeItems when true, commonObjects when false.
     */
    boolean isSecondList;
    /**
     * Stored only by saveFullStage, in STAGEINFO slot 3.
     */
    int heroIndex = -1;
    /**
     * Each element is a short[] of item ids, selected by an entry's cmdAdd value and filled by
     * loadItemLabels.
     */
    Vector allyQueue = new Vector();
    /**
     * Holds one Vector of triples for each layoutMap position that is not -1, added in layoutMap
     * order by the load methods and written back as SPOBJ records.
     */
    Vector deadQueue = new Vector();
    /**
     * Same shape as deadQueue, but filled from and saved to TEMPSPOBJ records.
     */
    Vector idleQueue = new Vector();
    Vector commonObjects;
    Vector activeItems;
    /**
     * A value of -1 marks an unused layout position. saveHeroes reads deadQueue at layoutMap[i],
     * so each used value must equal that position's place in deadQueue, which the loaders build in
     * layoutMap order.
     */
    int[] layoutMap;
    int cursorY2;
    boolean hasNotice;
    int[] buttonWidths;
    /**
     * State array returned by createListState. The list builders carry slot 11 across rebuilds and
     * clamp it against slot 2.
     */
    int[] listLayout;
    String[] itemLabels;
    String[] helpLabels;
    /**
     * Rows run parallel to helpLabels and map a shown label back to its source entry.
     */
    int[][] indexTable;
    /**
     * Maps an entry type 0 to 4 onto a renderer.names table. Types 2 and 4 both map to table 9, so
     * the lists that merge those types read one name table.
     */
    static final int[] categoryTypes = {
        11, 7, 9, 5, 9
    };
    /**
     * Indexed by [level][kind][field]. This screen reads only fields 2 and 3, with the level taken
     * from a sprite's cmdRandom.
     */
    public static short[][][] levelStats;
    Font font;

    /**
     * Polls key codes 12, 13 and 18 once each. consumeKey is used, so a press is handled a single
     * time. Codes 12 and 13 scroll the buttonWidths text, and code 18 clears the notice and
     * rebuilds the menu.
     */
    private void refreshMenus()
    {
        if (SplashCanvas.consumeKey(12)) {
            scrollTextUp(buttonWidths);
        }
        if (SplashCanvas.consumeKey(13)) {
            scrollTextDown(buttonWidths);
        }
        if (SplashCanvas.consumeKey(18)) {
            hasNotice = false;
            setupMenu();
        }
    }

    /**
     * Names the first entry[cmdCheck] ids in the ally slot array chosen by entry[cmdAdd], using
     * name table 13. It then replaces listLayout with a new list placed at x, y, so any previous
     * list state is dropped.
     */
    private void buildItemList(int x, int y, short[] entry)
    {
        short[] slots = (short[]) allyQueue.elementAt(entry[super.cmdAdd]);
        itemLabels = new String[entry[super.cmdCheck]];
        for (int i = 0; i < entry[super.cmdCheck]; i++) {
            itemLabels[i] = renderer.names[13][slots[i]];
        }
        listLayout = createListState(font, itemLabels, x, y, 20);
    }

    /**
     * Maps the entry's kindSlot to a tileMap row (kinds 0, 2, 1, 11, 9 and 10 map to rows 0 to 5).
     * Any other kind returns with no change.
     */
    private void loadItemLabels(short[] entry)
    {
        int category;
        if (entry[super.kindSlot] == 0) {
            category = 0;
        } else if (entry[super.kindSlot] == 2) {
            category = 1;
        } else if (entry[super.kindSlot] == 1) {
            category = 2;
        } else if (entry[super.kindSlot] == 11) {
            category = 3;
        } else if (entry[super.kindSlot] == 9) {
            category = 4;
        } else if (entry[super.kindSlot] == 10) {
            category = 5;
        } else {
            return;
        }
        short[] slots = (short[]) allyQueue.elementAt(entry[super.cmdAdd]);
        int written = 0;
        // Compacts the non -1 ids among columns 0 to cmdRandom, inclusive, to the front of the
        // slot array. For example, with a row starting 3, -1, 5 and cmdRandom 1, only 3 is written
        // and cmdCheck becomes 1.
        for (int j = 0; j <= entry[super.cmdRandom]; j++) {
            if (tileMap[category][j] != -1) {
                slots[written] = tileMap[category][j];
                written++;
            }
        }
        entry[super.cmdCheck] = (short) written;
        int labelCount = 0;
        // The label count comes from all 10 columns, not just the unlocked ones. In that example,
        // a row holding 3, 5 and 7 gives three labels: the name of 3 and then twice the last name
        // in table 13.
        for (int k = 0; k < 10; k++) {
            if (tileMap[category][k] != -1) {
                labelCount++;
            }
        }
        itemLabels = new String[labelCount];
        for (int k = 0; k < labelCount; k++) {
            if (k < entry[super.cmdCheck]) {
                itemLabels[k] = renderer.names[13][slots[k]];
            } else {
                itemLabels[k] = renderer.names[13][renderer.names[13].length - 1];
            }
        }
    }

    /**
     * Lists only the activeItems entries of type 0 with a positive count, as "name  count".
     * indexTable[n][0] records the entry's position in activeItems so a selection can be traced
     * back to its source.
     */
    private void buildSpiritList(int x, int y, int selectMode)
    {
        Vector items = activeItems;
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            short[] entry;
            if ((entry = (short[]) items.elementAt(i))[0] == 0 && entry[2] > 0) {
                count++;
            }
        }
        helpLabels = new String[count];
        indexTable = new int[count][2];
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            short[] entry;
            if ((entry = (short[]) items.elementAt(i))[0] == 0 && entry[2] > 0) {
                helpLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[entry[0]]][entry[1]]).append("  ").append(entry[2]).toString();
                indexTable[n][0] = i;
                n++;
            }
        }
        // Mode 0 starts a fresh list. Mode 2 keeps the old slot 11. Mode 1 keeps slot 11 but
        // clamps it to slot 2 and never below 0: a saved value of 5 with slot 2 at 3 becomes 3,
        // and with slot 2 at -1 it becomes 0. Any other mode rebuilds the labels but leaves
        // listLayout unchanged.
        if (selectMode == 0) {
            listLayout = createListState(font, helpLabels, x, y, 20);
        } else if (selectMode == 2) {
            int saved = listLayout[11];
            listLayout = createListState(font, helpLabels, x, y, 20);
            listLayout[11] = saved;
        } else if (selectMode == 1) {
            int saved = listLayout[11];
            listLayout = createListState(font, helpLabels, x, y, 20);
            if (saved > listLayout[2]) {
                listLayout[11] = listLayout[2] >= 0 ? listLayout[2] : 0;
            } else {
                listLayout[11] = saved;
            }
        }
    }

    /**
     * Counts first and then fills, so helpLabels is sized exactly to the commonObjects entries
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
        helpLabels = new String[count];
        int n = 0;
        for (int i = 0; i < commonObjects.size(); i++) {
            short[] entry = (short[]) commonObjects.elementAt(i);
            if (category == 2 || category == 4) {
                if ((entry[0] == 2 || entry[0] == 4) && entry[2] > 0) {
                    helpLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                    n++;
                }
            } else if (entry[0] == category && entry[2] > 0) {
                helpLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                n++;
            }
        }
    }

    /**
     * Unlike buildCategoryList, this includes zero-count entries and adds one extra trailing
     * label. indexTable[n] holds {id, position in source vector}.
     */
    private void buildFilteredList(int category)
    {
        Vector items;
        if (isSecondList) {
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
        helpLabels = new String[count + 1];
        indexTable = new int[count + 1][2];
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            short[] entry = (short[]) items.elementAt(i);
            if (category == 2 || category == 4) {
                if (entry[0] == 2 || entry[0] == 4) {
                    helpLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                    indexTable[n][0] = entry[1];
                    indexTable[n][1] = i;
                    n++;
                }
            } else if (entry[0] == category) {
                helpLabels[n] = new StringBuffer().append(renderer.names[categoryTypes[category]][entry[1]]).append("  ").append(entry[2]).toString();
                indexTable[n][0] = entry[1];
                indexTable[n][1] = i;
                n++;
            }
        }
        // The trailing row uses the last name of the category's table. Its indexTable row holds
        // that last index in column 0 and leaves column 1 at 0.
        helpLabels[count] = renderer.names[categoryTypes[category]][renderer.names[categoryTypes[category]].length - 1];
        indexTable[count][0] = renderer.names[categoryTypes[category]].length - 1;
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
     * Copies all 60 fields of each sprite with cmdCamera 0 into its cache2 array, found by kind.
     * Every such kind must already have a cached array.
     */
    private void restoreHeroData()
    {
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(i))[super.cmdCamera] == 0) {
                short[] cached = (short[]) cache2.get(""+sprite[super.kindSlot]);
                for (int j = 0; j < 60; j++) {
                    cached[j] = sprite[j];
                }
            }
        }
    }

    /**
     * Copies the cached fields from statSlot up to 59 back into each sprite with cmdCamera 0, but
     * keeps the sprite's own cmdAdd, cmdCheck, cmdReturn and position. Kinds with no cache entry
     * are skipped. fillFrameLines then runs on the updated fields.
     */
    private void restoreSpiritState()
    {
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            Object existing;
            if ((sprite = (short[]) sprites.elementAt(i))[super.cmdCamera] == 0 && (existing = cache2.get(""+sprite[super.kindSlot])) != null) {
                short[] cached = (short[]) existing;
                for (int field = super.statSlot; field < 60; field++) {
                    if (field != super.cmdAdd && field != super.cmdCheck && field != super.cmdReturn && field != super.ySlot && field != super.xSlot) {
                        sprite[field] = cached[field];
                    }
                }
                fillFrameLines(sprite);
            }
        }
    }

    /**
     * Averages cmdRandom over the sprites with cmdCamera 0 whose roleSlot is not 19, using integer
     * division. Kinds 6, 7, 13, 14, 17 and 18 are shifted by that average and clamped to 0 to 9.
     * For example, levels 2, 3 and 5 average to 3, so a kind-6 sprite at 8 goes to 11 and is then
     * clamped to 9. Other kinds take both stats from their own level and add any positive
     * cmdUnlock or cmdSave bonus.
     */
    private void recalcSpiritStats()
    {
        int total = 0;
        int count = 0;
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(i))[super.cmdCamera] == 0 && sprite[super.roleSlot] != 19) {
                total += sprite[super.cmdRandom];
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
            if (sprite[super.kindSlot] != 6 && sprite[super.kindSlot] != 7 && sprite[super.kindSlot] != 13 && sprite[super.kindSlot] != 14 && sprite[super.kindSlot] != 17 && sprite[super.kindSlot] != 18) {
                sprite[super.statSlot] = levelStats[sprite[super.cmdRandom]][sprite[super.kindSlot]][2];
                sprite[super.cmdSet] = levelStats[sprite[super.cmdRandom]][sprite[super.kindSlot]][3];
                if (sprite[super.cmdUnlock] > 0) {
                    sprite[super.statSlot] += sprite[super.cmdUnlock];
                }
                if (sprite[super.cmdSave] > 0) {
                    sprite[super.cmdSet] += sprite[super.cmdSave];
                }
            } else {
                sprite[super.cmdRandom] += average;
                if (sprite[super.cmdRandom] < 0) {
                    sprite[super.cmdRandom] = 0;
                }
                if (sprite[super.cmdRandom] > 9) {
                    sprite[super.cmdRandom] = 9;
                }
                sprite[super.statSlot] = levelStats[sprite[super.cmdRandom]][sprite[super.kindSlot]][2];
                sprite[super.cmdSet] = levelStats[sprite[super.cmdRandom]][sprite[super.kindSlot]][3];
            }
        }
    }

    /**
     * Copies every cached field except ySlot and xSlot, so the sprite keeps its current position.
     * Sprites with no cache entry are left as they are.
     */
    private void restoreHeroStats()
    {
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite;
            Object existing;
            if ((sprite = (short[]) sprites.elementAt(i))[super.cmdCamera] == 0 && (existing = cache2.get(""+sprite[super.kindSlot])) != null) {
                short[] cached = (short[]) existing;
                for (int j = 0; j < 60; j++) {
                    if (j != super.ySlot && j != super.xSlot) {
                        sprite[j] = cached[j];
                    }
                }
                fillFrameLines(sprite);
            }
        }
    }

    /**
     * On the first call the store is empty, so five -1 values are written and a separate array of
     * five -1 values is returned. Later calls return the stored array.
     */
    private short[] loadSavePos()
    {
        Object placeholder = null;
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
     * then copies each 60-short HERO record into the cache2 array of its kind, which makes the
     * order of saved heroes irrelevant. The HERO record must exist.
     */
    private void loadSaveData(int stage)
    {
        commonObjects = new Vector();
        deadQueue = new Vector();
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
            short[] cached = (short[]) cache2.get(""+heroes[60 * i + super.kindSlot]);
            for (int j = 0; j < 60; j++) {
                cached[j] = heroes[60 * i + j];
            }
        }
        deadQueue = null;
        deadQueue = new Vector();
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
                deadQueue.addElement(list);
            }
        }
    }

    /**
     * Like loadSaveData, but it also rebuilds activeItems from TEMPCOMMONOBJ and the per-layout
     * idleQueue lists from TEMPSPOBJ.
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
        // for sprites with cmdCamera 0.
        int spiritCount = (spirits = loadLevelRecords(new StringBuffer().append("SPIRIT").append(stage).toString())).length / 60;
        for (int i = 0; i < spiritCount; i++) {
            short[] sprite = (short[]) sprites.elementAt(i);
            for (int j = 0; j < 60; j++) {
                sprite[j] = spirits[i * 60 + j];
            }
            if (sprite[super.cmdCamera] == 0) {
                fillFrameLines(sprite);
            }
        }
        deadQueue = null;
        deadQueue = new Vector();
        idleQueue = null;
        idleQueue = new Vector();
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
                deadQueue.addElement(list);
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
                idleQueue.addElement(tempList);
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
     * This one writes five shorts: slot 3 holds heroIndex in place of areaIndex, and slot 4 holds
     * cursorY2.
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
        info[3] = (short) heroIndex;
        info[4] = (short) cursorY2;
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
     * queueIndex selects the deadQueue list, and layoutIndex only forms the record name, which
     * lets the two differ.
     */
    private void saveSpiritObjects(int stage, int queueIndex, int layoutIndex)
    {
        Vector list;
        short[] data = new short[(list = (Vector) deadQueue.elementAt(queueIndex)).size() * 3];
        for (int i = 0; i < list.size(); i++) {
            short[] entry = (short[]) list.elementAt(i);
            for (int k = 0; k < 3; k++) {
                data[i * 3 + k] = entry[k];
            }
        }
        writeRecord(new StringBuffer().append("SPOBJ").append(layoutIndex).append(stage).toString(), data);
    }

    /**
     * Mirrors saveSpiritObjects but reads idleQueue and writes TEMPSPOBJ records.
     */
    private void saveTempSpiritObjects(int stage, int queueIndex, int layoutIndex)
    {
        Vector list;
        short[] data = new short[(list = (Vector) idleQueue.elementAt(queueIndex)).size() * 3];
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
     * kindSlot key, so order does not matter. The counter n advances once per key, which fills
     * data exactly.
     */
    private void saveHeroes(int stage)
    {
        Enumeration keys = cache2.keys();
        short[] data = new short[cache2.size() * 60];
        short[] cached;
        for (int n = 0; keys.hasMoreElements(); n++) {
            cached = (short[]) cache2.get(keys.nextElement());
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
     * with cmdCamera 0, the idleQueue list at cmdCompare is saved under its kindSlot.
     */
    private void saveSpirits(int stage)
    {
        short[] data = new short[sprites.size() * 60];
        for (int i = 0; i < sprites.size(); i++) {
            short[] sprite = (short[]) sprites.elementAt(i);
            for (int j = 0; j < 60; j++) {
                data[i * 60 + j] = sprite[j];
            }
            if (sprite[super.cmdCamera] == 0) {
                saveTempSpiritObjects(stage, sprite[super.cmdCompare], sprite[super.kindSlot]);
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
            Exception cause = ex;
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

}
