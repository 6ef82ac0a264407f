/*
 * GameScreen runs a stage's menu screens and the stage set-up around them, working on the shared
 * unit and item data it inherits from StageBase. handleInput3 reads key codes through
 * SplashCanvas.consumeKey and moves between menuState 0 (a six-entry top menu), 1 (the screen for
 * the chosen entry: unit browser, help pages, save slots, formation editing or restart) and 2
 * (equipment editing for currentUnit). Equipment and stock live in two pairs of vectors, and
 * preBattle chooses which pair is edited. When enterMode is asked to, it deep-copies equipment and
 * stock into battleEquipment and battleStock. applyItemChange and the unequip branch move {type,
 * id, count} short arrays between a unit's equipped vector and the stock, changing the unit's
 * stats through itemStats and capping two values with unitStats. tick runs each frame: it selects
 * the stage's player action once, then handles input, then advances typewriter text.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.direct.TiledMapView;
import cylalio.mobile.nokia.splash.SplashCanvas;

public final class GameScreen extends StageBase {
    int curForm = 0;
    public int[] stepSizes = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    short[][] moveRange = null;
    short[][] attackRange = null;
    boolean redrawMap = false;
    boolean redrawUnits = false;
    boolean redrawPanel = false;
    boolean redrawCursor = false;
    Vector sprites = new Vector();
    Hashtable positionMap = new Hashtable();
    SpriteRenderer renderer;
    short[] bgImage;
    short[] gridSprite;
    short[] frameImage;
    short[] cursorImage;
    short[] markerImage;
    boolean mapLoaded = false;
    boolean unitsLoaded = false;
    /**
     * Indexed by stageIndex to choose which StageBase.flagBytes entry renderer.loadImages
     * receives, so stageIndex must stay within 0..7.
     */
    int[] animIds = {StageBase.animStage0, StageBase.animStage1, StageBase.animStage2, StageBase.animStage3,
            StageBase.animStage4, StageBase.animStage5, StageBase.animStage6, StageBase.animStage7};
    short[] slotOrder;
    short[] cursorData;
    short[] dialog;
    Vector unitList;
    Vector enemyList;
    Vector formation;
    /**
     * Top-menu cursor, kept in 0..5 with wrap-around; entry 5 opens the quit confirmation instead
     * of a sub-screen.
     */
    int menuIndex = 0;
    int equipFocus;
    int equipSlot;
    int equipRow;
    int helpIndex;
    int helpRow;
    int itemIndex;
    int itemRow;
    int helpPage;
    /**
     * 0 is the top menu, 1 is the screen of the chosen menuIndex entry, 2 is equipment editing;
     * key 18 steps back one level when no dialog is open.
     */
    int menuState;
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
     */
    short[] saveInfo;
    short[] overlay;
    int nextForm;
    short[] headerSprite;
    short[] tileLeft;
    short[] tileRight;
    short[] barSprite;
    short[] barFill;
    short[] cancelSprite;
    short[] closeSprite;
    Hashtable cellCache;
    Vector targetList = new Vector();
    short[] closeSprite2;
    boolean unitMoved = false;
    boolean unitActed = false;
    boolean enemyActed = false;
    boolean turnOver = false;
    int eventIndex;
    int eventStep;
    boolean battleOver;
    boolean eventShown = false;
    short[][] guardSlots;
    int stagePhase;
    boolean stageEventPending;
    boolean stageEventArmed;
    /**
     * Per-stage value passed to selectPlayer by tick and enterMode; eight entries, matching the
     * stage range of animIds.
     */
    int[] playerActionTable = {2, 2, 2, 2, 3, 3, 0, 0};
    int stageIndex = 0;
    int turnCount;
    short[] currentUnit;
    boolean cursorLocked = false;
    boolean cursorMoved = false;
    /**
     * When true, equipment edits use battleEquipment and battleStock instead of equipment and
     * stock, and leaving menuState 1 jumps straight to form 16.
     */
    boolean preBattle;
    boolean skillShown = false;
    boolean itemShown = false;
    /**
     * While true, enterMode returns after loading images and skips the full stage set-up; the quit
     * path clears it.
     */
    boolean active = false;
    boolean inited = false;
    int cameraOffset = 0;
    int selectedCell = -1;
    /**
     * Restored into selectedCell when the menu is left in preBattle mode.
     */
    int savedCell;
    int lastSelected = -1;
    int lastTarget = -1;
    boolean firstFrame = true;
    Vector equipment = new Vector();
    Vector battleEquipment = new Vector();
    Vector stock;
    Vector battleStock;
    int counterA;
    int counterB;
    int coinCount;
    boolean equipShown;
    boolean slotDescShown;
    boolean itemDescShown;
    boolean helpShown;
    boolean typing;
    String[] buttonLabels;
    int[] buttonX;
    String[] itemLabels;
    String[] listLabels;
    /**
     * Row itemIndex maps a visible item-list entry to a stock vector index through column 1, as
     * applyItemChange reads it.
     */
    int[][] itemIndexTable;
    int saveState;
    /**
     * Read as [kind][id], where [1] is the amount an item adds and [2] is the stat offset from
     * cmdTake that it changes; type 4 items read kind 2.
     */
    public static short[][][] itemStats;
    /**
     * Read as [cmdRandom value][cmdMove value]; columns 2 and 3 plus the unit's cmdUnlock and
     * cmdSave values cap the cmdShake and cmdSet stats.
     */
    public static short[][][] unitStats;

    // Key handling for the stage menu and its sub-screens.
    private void handleInput3() {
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
                        dialog = createSprite(60, 0, 1);
                    }
                    return;
                }
                menuState = 1;
                if (menuIndex == 3) {
                    saveInfo = loadSavePos();
                    saveSlot = 0;
                }
                if (menuIndex == 1) {
                    helpPage = 0;
                    helpIndex = 0;
                    helpRow = 0;
                    helpShown = false;
                    typing = false;
                    scrollTick = 0;
                } else if (menuIndex == 4) {
                    formationIndex = 0;
                    formationPick = -1;
                }
            }
            // Key 17 confirms quitting: it clears active so a later enterMode rebuilds everything,
            // steps the director back twice, releases data and sets up the menu. Key 18 only
            // dismisses the dialog.
            if (SplashCanvas.consumeKey(17) && menuIndex == 5 && dialog != null) {
                active = false;
                dialog = null;
                super.director.back();
                super.director.back();
                releaseData();
                setupMenu();
            }
            if (SplashCanvas.consumeKey(18) && menuIndex == 5 && dialog != null) {
                dialog = null;
            }
        }
        if (menuState == 1) {
            // Key 18 closes an open dialog first. Otherwise it returns to the top menu, or in
            // preBattle mode goes to form 16, restores the saved cell and reloads the stage
            // images.
            if (SplashCanvas.consumeKey(18)) {
                if (dialog == null) {
                    if (preBattle) {
                        curForm = 16;
                        unitIndex = 0;
                        // Resets to the first unit and rebuilds its sprite from
                        // TiledMapView.table, so unitList must not be empty here.
                        currentUnit = (short[]) unitList.elementAt(unitIndex);
                        createSprite(TiledMapView.table[currentUnit[super.cmdMove]][0], 1, 2);
                        preBattle = false;
                        selectedCell = savedCell;
                        renderer.loadImages(StageBase.flagBytes[animIds[stageIndex]]);
                        return;
                    }
                    menuState = 0;
                    unitIndex = 0;
                    currentUnit = (short[]) unitList.elementAt(unitIndex);
                    createSprite(TiledMapView.table[currentUnit[super.cmdMove]][0], 1, 2);
                } else {
                    dialog = null;
                }
            }
            // Saving shows the overlay and sets saveState to 1 while the canvas is suspended. It
            // then stores stageIndex in the chosen slot, runs prepareSaveInfo and saveStageInfo,
            // and only then writes the position record.
            if (menuIndex == 3 && SplashCanvas.consumeKey(16)) {
                overlay = createSprite(59, 1, 1);
                saveState = 1;
                ((SplashCanvas) this).setSuspended(true);
                saveInfo[saveSlot] = (short) stageIndex;
                prepareSaveInfo();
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
                equipShown = false;
                equipSlot = 0;
                equipRow = 0;
                equipFocus = 0;
                slotDescShown = false;
                currentUnit = (short[]) unitList.elementAt(unitIndex);
                createSprite(TiledMapView.table[currentUnit[super.cmdMove]][0], 1, 2);
            }
            // Keys 14 and 15 cycle unitIndex over unitList with wrap-around and rebuild the sprite
            // for the new unit; with three units, key 14 at 0 gives 2.
            if (menuIndex == 0 && SplashCanvas.consumeKey(14)) {
                unitIndex--;
                if (unitIndex < 0) {
                    unitIndex = unitList.size() - 1;
                }
                currentUnit = (short[]) unitList.elementAt(unitIndex);
                createSprite(TiledMapView.table[currentUnit[super.cmdMove]][0], 1, 2);
            }
            if (menuIndex == 0 && SplashCanvas.consumeKey(15)) {
                unitIndex++;
                if (unitIndex == unitList.size()) {
                    unitIndex = 0;
                }
                currentUnit = (short[]) unitList.elementAt(unitIndex);
                createSprite(TiledMapView.table[currentUnit[super.cmdMove]][0], 1, 2);
            }
            // Keys 15 and 14 change helpPage within 0..3 and reset the list cursor. typing is
            // cleared only when the page actually changes, so pressing at either end keeps the
            // running text.
            if (menuIndex == 1 && SplashCanvas.consumeKey(15)) {
                if (helpPage != 3) {
                    helpShown = false;
                    typing = false;
                }
                if (++helpPage > 3) {
                    helpPage = 3;
                }
                helpRow = 0;
                helpIndex = 0;
            } else if (menuIndex == 1 && SplashCanvas.consumeKey(14)) {
                if (helpPage != 0) {
                    helpShown = false;
                    typing = false;
                }
                if (--helpPage < 0) {
                    helpPage = 0;
                }
                helpRow = 0;
                helpIndex = 0;
            } else if (menuIndex == 1 && SplashCanvas.consumeKey(12)) {
                if (helpIndex != 0) {
                    typing = false;
                }
                if (--helpRow < 0) {
                    helpRow = 0;
                }
                if (--helpIndex < 0) {
                    helpIndex = 0;
                }
            } else if (menuIndex == 1 && SplashCanvas.consumeKey(13)) {
                helpRow++;
                if (helpIndex != listLabels.length - 1) {
                    typing = false;
                }
                if (helpRow > listLabels.length - 1) {
                    helpRow = listLabels.length - 1;
                }
                if (helpRow > 2) {
                    helpRow = 2;
                }
                if (++helpIndex > listLabels.length - 1) {
                    helpIndex = listLabels.length - 1;
                }
            }
            // The first press of key 17 or 16 opens a restart confirmation. The next press with it
            // open calls enterMode with copyLists true, which would replace the battle lists with
            // fresh copies, then closes the dialog.
            if (menuIndex == 4 && (SplashCanvas.consumeKey(17) || SplashCanvas.consumeKey(16))) {
                if (dialog == null) {
                    dialog = createSprite(58, 1, 1);
                } else {
                    // restart the stage with fresh copies of equipment and stock
                    turnCount = 0;
                    lastSelected = -1;
                    lastTarget = -1;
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
                    formation = swapElements(formation, formationPick, formationIndex);
                    formationPick = -1;
                }
            }
            // Stops here while a dialog is open, so keys 14 and 15 cannot move the formation
            // cursor behind it.
            if (dialog != null) {
                return;
            }
            if (menuIndex == 4 && SplashCanvas.consumeKey(14) && --formationIndex < 0) {
                formationIndex = formation.size() - 1;
            }
            if (menuIndex == 4 && SplashCanvas.consumeKey(15) && ++formationIndex > formation.size() - 1) {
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
                        helpShown = false;
                        equipShown = false;
                        detailScroll = 0;
                        scrollTick = 0;
                    }
                } else {
                    dialog = null;
                }
            }
            // Keys 14 and 15 switch focus between 0 and 1 only, never into or out of 2, and reset
            // equipSlot to 0 on each switch.
            if (menuIndex == 0 && SplashCanvas.consumeKey(14) && equipFocus != 2) {
                equipSlot = 0;
                if (--equipFocus < 0) {
                    equipFocus = 0;
                }
            } else if (menuIndex == 0 && SplashCanvas.consumeKey(15) && equipFocus != 2) {
                equipSlot = 0;
                if (++equipFocus > 1) {
                    equipFocus = 1;
                }
            } else if (menuIndex == 0 && SplashCanvas.consumeKey(12)) {
                if (equipFocus != 2) {
                    if (--equipSlot < 0) {
                        equipSlot = 0;
                    }
                    if (equipFocus == 1 && --equipRow < 0) {
                        equipRow = 0;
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
                    if (++equipSlot > 3) {
                        equipSlot = 3;
                    }
                    if (equipFocus == 1 && ++equipRow > itemLabels.length - 1) {
                        equipRow = itemLabels.length - 1;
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
                        itemDescShown = false;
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
                            if (equipSlot == 0) {
                                type = 3;
                            } else if (equipSlot == 1) {
                                type = 1;
                            } else if (equipSlot == 2) {
                                type = 2;
                            } else if (equipSlot == 3) {
                                type = 4;
                            }
                            Vector equipped;
                            if (preBattle) {
                                equipped = (Vector) battleEquipment.elementAt(currentUnit[super.cmdCompare]);
                            } else {
                                equipped = (Vector) equipment.elementAt(currentUnit[super.cmdCompare]);
                            }
                            // Only the first equipped entry of that type is removed. Its bonus
                            // comes off the stat at cmdTake plus itemStats[kind][id][2]; for
                            // example, an item with [1]=5 and [2]=1 lowers currentUnit[cmdTake+1]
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
                                    currentUnit[super.cmdTake + itemStats[kind][entry[1]][2]] -= itemStats[kind][entry[1]][1];
                                    // After the bonus is removed, the cmdShake and cmdSet values
                                    // are lowered to their caps from unitStats plus cmdUnlock and
                                    // cmdSave, so current values never exceed the reduced maximum.
                                    if (currentUnit[super.cmdShake] > unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][2] + currentUnit[super.cmdUnlock]) {
                                        currentUnit[super.cmdShake] = (short) (unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][2] + currentUnit[super.cmdUnlock]);
                                    }
                                    if (currentUnit[super.cmdSet] > unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][3] + currentUnit[super.cmdSave]) {
                                        currentUnit[super.cmdSet] = (short) (unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][3] + currentUnit[super.cmdSave]);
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
                                if (preBattle) {
                                    bag = battleStock;
                                } else {
                                    bag = stock;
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
                        dialog = createSprite(55, 5, 1);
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
     * Switches curForm to nextForm once the overlay animation has finished, so nextForm must be
     * set before the overlay starts.
     */
    private void syncOverlay() {
        if (SpriteRenderer.isFinished(overlay)) {
            curForm = nextForm;
        }
    }

    // Swaps two entries of the vector, storing copies of their arrays.
    private static Vector swapElements(Vector v, int a, int b) {
        // Each entry is copied into a new array before being stored at the other index, so
        // references held elsewhere to the old arrays stop matching the vector. With a equal to b
        // the entry is simply replaced by a copy. The vector is changed in place and also
        // returned.
        short[] s1 = new short[((short[]) v.elementAt(a)).length];
        for (int i = 0; i < s1.length; i++) {
            s1[i] = ((short[]) v.elementAt(a))[i];
        }
        short[] s2 = new short[((short[]) v.elementAt(b)).length];
        for (int i = 0; i < s2.length; i++) {
            s2[i] = ((short[]) v.elementAt(b))[i];
        }
        v.setElementAt(s1, b);
        v.setElementAt(s2, a);
        return v;
    }

    // Equips the chosen stock item into the selected slot and returns any replaced item to stock.
    private void applyItemChange() {
        // s is the stock entry picked through itemIndexTable, so itemIndex must be a valid row and
        // the stock must hold that index. t2 records whether an equipped entry was overwritten
        // rather than appended.
        Vector vec;
        boolean t2 = false;
        if (preBattle) {
            vec = battleStock;
        } else {
            vec = stock;
        }
        short[] s = (short[]) vec.elementAt(itemIndexTable[itemIndex][1]);
        int type = 0;
        if (equipSlot == 0) {
            type = 3;
        } else if (equipSlot == 1) {
            type = 1;
        } else if (equipSlot == 2) {
            type = 2;
        } else if (equipSlot == 3) {
            type = 4;
        }
        Vector vec2;
        short[] s2;
        if (preBattle) {
            vec2 = (Vector) battleEquipment.elementAt(currentUnit[super.cmdCompare]);
        } else {
            vec2 = (Vector) equipment.elementAt(currentUnit[super.cmdCompare]);
        }
        if (vec2 == null) {
            return;
        }
        // For the first equipped entry of the slot's type: its bonus is subtracted, it goes back
        // to stock (count plus one or a new entry), it is overwritten in place with the chosen
        // item's id and count, and the new item's bonus is added.
        for (int n = 0; n < vec2.size(); n++) {
            s2 = (short[]) vec2.elementAt(n);
            if (s2[0] == type) {
                short kind = s2[0] == 4 ? (short) 2 : s2[0];
                currentUnit[super.cmdTake + itemStats[kind][s2[1]][2]] -= itemStats[kind][s2[1]][1];
                if (type == 2) {
                    if (s2[0] == 2) {
                        short pos = indexOfPair(vec, s2[0], s2[1]);
                        if (pos != -1) {
                            ((short[]) vec.elementAt(pos))[2] += 1;
                        } else {
                            vec.addElement(new short[]{s2[0], s2[1], 1});
                        }
                        s2[0] = 2;
                        s2[1] = s[1];
                        s2[2] = s[2];
                        kind = (s[0] == 4) ? (short) 2 : s[0];
                        currentUnit[super.cmdTake + itemStats[kind][s[1]][2]] += itemStats[kind][s[1]][1];
                        t2 = true;
                        break;
                    } else {
                        continue;
                    }
                } else if (type == 4) {
                    if (s2[0] == 4) {
                        short pos = indexOfPair(vec, s2[0], s2[1]);
                        if (pos != -1) {
                            ((short[]) vec.elementAt(pos))[2] += 1;
                        } else {
                            vec.addElement(new short[]{s2[0], s2[1], 1});
                        }
                        s2[0] = 4;
                        s2[1] = s[1];
                        s2[2] = s[2];
                        kind = (s[0] == 4) ? (short) 2 : s[0];
                        currentUnit[super.cmdTake + itemStats[kind][s[1]][2]] += itemStats[kind][s[1]][1];
                        t2 = true;
                        break;
                    } else {
                        continue;
                    }
                } else if (s2[0] != type) {
                    continue;
                }
                short pos = indexOfPair(vec, s2[0], s2[1]);
                if (pos != -1) {
                    ((short[]) vec.elementAt(pos))[2] += 1;
                } else {
                    vec.addElement(new short[]{s2[0], s2[1], 1});
                }
                s2[0] = s[0];
                s2[1] = s[1];
                s2[2] = s[2];
                kind = (s[0] == 4) ? (short) 2 : s[0];
                currentUnit[super.cmdTake + itemStats[kind][s[1]][2]] += itemStats[kind][s[1]][1];
                t2 = true;
                break;
            }
        }
        // When nothing of that type was equipped, a new entry with count 1 is appended. For slots
        // of type 2 and 4 the slot's type is stored rather than the stock entry's type.
        if (!t2) {
            if (type == 2) {
                vec2.addElement(new short[]{2, s[1], 1});
            } else if (type == 4) {
                vec2.addElement(new short[]{4, s[1], 1});
            } else {
                vec2.addElement(new short[]{s[0], s[1], 1});
            }
            short kind = (s[0] == 4) ? (short) 2 : s[0];
            currentUnit[super.cmdTake + itemStats[kind][s[1]][2]] += itemStats[kind][s[1]][1];
        }
        // Takes one unit from the chosen stock entry and removes the entry when its count reaches
        // zero; a count of 2 leaves 1, a count of 1 removes the entry.
        s[2] -= 1;
        if (s[2] == 0) {
            vec.removeElement(s);
        }
        // Same caps as in the unequip path, since adding or removing bonuses can lower the maximum
        // below the current value.
        if (currentUnit[super.cmdShake] > unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][2] + currentUnit[super.cmdUnlock]) {
            currentUnit[super.cmdShake] = (short) (unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][2] + currentUnit[super.cmdUnlock]);
        }
        if (currentUnit[super.cmdSet] > unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][3] + currentUnit[super.cmdSave]) {
            currentUnit[super.cmdSet] = (short) (unitStats[currentUnit[super.cmdRandom]][currentUnit[super.cmdMove]][3] + currentUnit[super.cmdSave]);
        }
    }

    /**
     * Keeps entries whose cmdCamera value is 0 and whose cmdFlash value is not 19. The kept arrays
     * are the same objects, not copies, so changes through the result reach the source.
     */
    private Vector filterAvailable(Vector v) {
        Vector v2 = new Vector();
        for (int i = 0; i < v.size(); i++) {
            short[] s = (short[]) v.elementAt(i);
            if (s[super.cmdCamera] != 0) {
                continue;
            }
            if (s[super.cmdFlash] == 19) {
                continue;
            }
            v2.addElement(s);
        }
        return v2;
    }

    private void tick() {
        // inited makes the player selection run only on the first tick after it is cleared;
        // enterMode selects again by itself.
        if (!inited) {
            ((SplashCanvas) this).selectPlayer(playerActionTable[stageIndex]);
            inited = true;
        }
        handleInput3();
        if (typing) {
            updateTypewriter(buttonLabels, buttonX);
        }
    }

    // Copies nested vectors and short arrays; the second argument is not read.
    private Vector deepCopy(Vector vc1, Vector dest) {
        // Recurses into nested vectors and copies short arrays element by element. Null elements
        // and elements of any other type are dropped, so the result can be shorter than the
        // source.
        Vector vecg = new Vector();
        for (int i = 0; i < vc1.size(); i++) {
            Object obj = new Object();
            obj = vc1.elementAt(i);
            if (obj instanceof Vector) {
                Vector vc2 = new Vector();
                vecg.addElement(deepCopy((Vector) obj, vc2));
            } else if (obj instanceof short[]) {
                short[] obj3 = new short[((short[]) obj).length];
                for (int j = 0; j < ((short[]) obj).length; j++) {
                    obj3[j] = ((short[]) obj)[j];
                }
                vecg.addElement((short[]) obj3);
            }
        }
        return vecg;
    }

    private void enterMode(int stage, boolean copyLists) {
        // Form, player selection and stage images are set on every call, even when the stage is
        // already active; stage must be within 0..7 for the per-stage tables.
        curForm = 16;
        ((SplashCanvas) this).stopSelected();
        ((SplashCanvas) this).selectPlayer(playerActionTable[stage]);
        stageIndex = stage;
        renderer.loadImages(StageBase.flagBytes[animIds[stageIndex]]);
        cameraOffset = 0;
        // graphics and state are only set up when the stage is not already running
        if (active) {
            return;
        }
        // Builds the stage's header, tile, bar and cursor sprites anew; the two createSprite(26,
        // ...) calls keep no reference here.
        headerSprite = createSprite(61, 3, 1);
        tileLeft = createTile(0, 0, 0, 0, -9, -1, 0, 4, 22, 2, 0, 0);
        tileRight = createTile(0, 0, 0, 0, -9, -1, 0, 5, 22, 2, 0, 0);
        closeSprite2 = createSprite(46, 0, 1);
        barSprite = createSprite(30, 0, 1);
        cancelSprite = createSprite(50, 0, 1);
        barFill = createSprite(51, 0, 1);
        closeSprite = createSprite(47, 0, 1);
        createSprite(26, 2, 2);
        bgImage = createSprite(32, 1, 1);
        gridSprite = createSprite(32, 0, 1);
        createSprite(26, 0, 2);
        frameImage = createSprite(32, 2, 1);
        cursorImage = createSprite(31, 2, 1);

        // Resets counters and selection. coinCount and eventIndex start at -1, lastSelected and
        // lastTarget at -1 meaning none, and firstFrame is set so the first frame is handled as
        // such.
        counterA = 0;
        counterB = 0;
        coinCount = -1;
        lastSelected = -1;
        lastTarget = -1;
        firstFrame = true;
        battleOver = false;
        eventIndex = -1;
        eventStep = 0;

        // Rebuilds the cell list, clears the selected cell, then resets units and slot indices
        // before the per-turn flags are cleared.
        buildCellList();
        selectedCell = -1;
        resetUnits();
        buildSlotIndices();

        targetList = new Vector();
        cellCache = new Hashtable();
        cursorMoved = false;
        cursorLocked = false;
        unitActed = false;
        unitMoved = false;
        skillShown = false;
        enemyActed = false;
        itemShown = false;
        turnOver = false;
        eventShown = false;

        // When requested, replaces the battle lists with deep copies, so edits made in preBattle
        // mode do not touch equipment and stock.
        if (copyLists) {
            battleEquipment = deepCopy(equipment, battleEquipment);
            battleStock = deepCopy(stock, battleStock);
        }

        // slotOrder starts as the identity order 0..11.
        slotOrder = new short[12];
        for (int i = 0; i < slotOrder.length; i++) {
            slotOrder[i] = (short) i;
        }
        // Stage 3 only resets its phase and returns before the stage 4 and 7 set-up.
        if (stageIndex == 3) {
            stagePhase = 0;
            return;
        }
        // Stage 4 records sprites 36 to 41 as rows {sprite index, cmdWait value, cmdTalk value},
        // so guardSlots[0][0] is 36 and guardSlots[5][0] is 41; sprites must hold at least 42
        // entries.
        if (stageIndex == 4) {
            guardSlots = new short[6][3];
            int p = 0;
            for (int i = 36; i <= 41; i++) {
                short[] unit = (short[]) sprites.elementAt(i);
                guardSlots[p][0] = (short) i;
                guardSlots[p][1] = unit[super.cmdWait];
                guardSlots[p][2] = unit[super.cmdTalk];
                p++;
            }
            return;
        }
        // Stage 7 starts with both event flags set, so its stage event is pending from the first
        // turn.
        if (stageIndex == 7) {
            stageEventPending = true;
            stageEventArmed = true;
        }
    }
}
