/*
 * Handles one frame of player input for a grid-based turn battle. updateInput checks in a fixed
 * order: the pause menu (commandState), the exit confirmation, then the active unit's state. For
 * that unit it drives a small state machine built from boolean flags: idle movement, a free cursor
 * (actionPending), a four-entry action menu (aiTurn with actionPhase 0..3), a scrolling list
 * (canAttack), and target picking (attacked). Confirmed actions fill attackState and attackTargets
 * and set canCycleTargets, which blocks input while they play. collectCells turns a target cell
 * and a per-kind offset pattern into the sprites it hits.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import cylalio.game.gmm.direct.TileMap;
import cylalio.mobile.GameStore;
import cylalio.mobile.nokia.splash.SplashCanvas;

public final class GameScreen extends GameScreenBase {
    int counter = 0;
    public int[] statGrowth = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    public int[] expGrowth = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    public int[] stepOffsets = {0, 7, 15, 22, 30};
    /**
     * Indexed by action kind; each row is a flat list of (column, row) offset pairs that
     * collectCells adds to the target cell.
     */
    short[][] tileLayer = null;
    /**
     * Indexed by skill id: column 0 is the reach passed to floodFill when targeting, column 1 is
     * the amount compared with and later subtracted from the unit's cmdSet value.
     */
    short[][] layoutB = null;
    short[][][] shapeData = null;
    boolean toggled = false;
    /**
     * Unit arrays that findUnit's returned slot indexes into; collectCells and the neighbour scan
     * read hit units from here.
     */
    Vector sprites = new Vector();
    Animator renderer;
    short[] spareUnit;
    short[] markerUnit;
    Vector unitList;
    int menuIndex = 0;
    int stage;
    int charIndex;
    int saveSlot = 0;
    short[] animBuffer;
    short[] battleMap;
    short[] altUnit;
    /**
     * Shared cursor for target picking; it takes a candidate's cell and pixel fields in menu phase
     * 0, or free movement limited to hitListC in phase 1.
     */
    short[] targetCursor;
    /**
     * Non-null while the pause menu is open; bannerY is then the highlighted entry, 0..4 with
     * wrap-around.
     */
    short[] commandState;
    Hashtable attackState;
    Vector attackTargets;
    boolean adjacentFound = false;
    boolean actionPending = false;
    boolean attacked = false;
    boolean hasTargets = false;
    boolean canUseSkills = false;
    boolean selectedUnit = false;
    boolean canAttack = false;
    boolean confirmExit = false;
    int cursorItem;
    boolean battleOver;
    boolean abort;
    Vector hitListB;
    /**
     * Cells reachable by the selected skill, from floodFill; phase-1 target moves are allowed only
     * onto cells in this list.
     */
    Vector hitListC;
    /**
     * Units next to the active unit that can be targeted in phase 0, rebuilt each time the action
     * menu opens.
     */
    Vector candidates;
    int candidateIndex;
    int stageIndex = 0;
    short[] player;
    /**
     * Selected row in the open list, absolute over the whole list; drawOffset is the same row
     * relative to the visible window.
     */
    int busyDepth = 0;
    int drawOffset = 0;
    short[] deadSprite;
    short[] activeUnit3;
    short[] animFrames;
    short[] animLeft;
    short[] animRight;
    boolean aiTurn = false;
    boolean canCycleTargets = false;
    int pulse = 0;
    boolean animate = true;
    boolean isSecondList;
    int actionPhase = 0;
    int bannerY;
    boolean cancelled = false;
    boolean defeat = false;
    boolean drawHitC = false;
    boolean active = false;
    int layoutIndex;
    int altSelection = -1;
    int lastSelected;
    int battleResult = -1;
    Vector allyQueue = new Vector();
    Vector commonObjects;
    Vector activeItems;
    int cursorY2;
    int actionStep;
    boolean listScrolled;
    int scrollIndex;
    int[] listLayout;
    String[] helpLabels;
    int[][] indexTable;
    int activeUnit2;
    /**
     * Indexed [type][index]; the code reads column 1 as the amount an item applies and column 2 as
     * its effect code (5, 6, 7 or an offset added to cmdTake).
     */
    public static short[][][] itemTable;
    /**
     * Indexed by the unit's cmdRandom then cmdMove values; columns 2 and 3 are the base caps for
     * the cmdShake and cmdSet stats when items are applied.
     */
    public static short[][][] levelStats;

    /**
     * Runs the input for one frame. Earlier checks return before later ones, so a frame can handle
     * at most one pause-menu action. Outside the menu, key 17 is checked first, then at most one
     * of the direction keys 14, 15, 13 and 12, then confirm key 16, then back key 18. Movement
     * only requests a step: it sets the direction code in cmdBranch and the destination in
     * cmdDebuff or cmdAlarm, and something outside this method carries the step out.
     */
    private void updateInput() throws Exception {
        if (this.battleOver || this.abort) {
            return;
        }
        // While the exit confirmation is up, every key except 18 is ignored, and animations stay
        // paused until 18 closes it.
        if (this.confirmExit) {
            if (SplashCanvas.consumeKey(18)) {
                this.confirmExit = false;
                Animator.animationsPaused = false;
            }
            return;
        }
        if (this.commandState != null) {
            // Key 12 moves the highlight back and key 13 moves it forward, wrapping between
            // entries 0 and 4. Keys 16 and 17 both select the highlighted entry, and 18 closes the
            // menu.
            if (SplashCanvas.consumeKey(12)) {
                if (--this.bannerY < 0) {
                    this.bannerY = 4;
                    return;
                }
            } else if (SplashCanvas.consumeKey(13)) {
                if (++this.bannerY > 4) {
                    this.bannerY = 0;
                    return;
                }
            } else if (!SplashCanvas.consumeKey(16) && !SplashCanvas.consumeKey(17)) {
                if (SplashCanvas.consumeKey(18)) {
                    this.commandState = null;
                }
            } else {
                // Entry 0 only closes the menu. Entry 2 opens the exit confirmation and keeps the
                // menu, which is shown again once 18 dismisses the confirmation.
                if (this.bannerY == 0) {
                    this.commandState = null;
                    return;
                }
                if (this.bannerY == 4) {
                    this.active = true;
                    eraseSaveState();
                    setupMenu();
                    this.commandState = null;
                    return;
                }
                if (this.bannerY == 2) {
                    this.confirmExit = true;
                    Animator.animationsPaused = true;
                    return;
                }
                // Entry 1 restarts through initBattle(false) and resets the list state to its
                // first screen, remembering altSelection as lastSelected.
                if (this.bannerY == 1) {
                    this.lastSelected = this.altSelection;
                    initBattle(false);
                    this.stage = 1;
                    this.menuIndex = 0;
                    this.isSecondList = true;
                    this.charIndex = 0;
                    return;
                }
                // Entry 3 saves into slot 3. The stage index and cursorY2 go into the SAVEPOSINFO
                // record at positions 3 and 4, then the stage, heroes, hero order and the
                // director's position follow. setSuspended and activeUnit2 bracket all the writes
                // and are cleared again once they finish.
                if (this.bannerY == 3) {
                    this.battleMap = createSprite(59, 1, 1);
                    this.activeUnit2 = 1;
                    setSuspended(true);
                    this.animBuffer = loadSavePos();
                    this.saveSlot = 3;
                    this.animBuffer[this.saveSlot] = (short) this.stageIndex;
                    this.animBuffer[4] = (short) this.cursorY2;
                    saveFullStage(this.saveSlot);
                    saveHeroes(this.saveSlot);
                    writeRecord("SAVEPOSINFO", this.animBuffer);
                    writeRecord("HEROATTORDER", this.deadSprite);
                    short[] xy = new short[2];
                    xy[0] = (short) super.director.position[0];
                    xy[1] = (short) super.director.position[1];
                    writeRecord("GMMSTARTXY", xy);
                    setSuspended(false);
                    this.activeUnit2 = 0;
                    return;
                }
            }
            return;
        }
        // Input continues only when there is no active unit or its cmdLabel is 7. Labels 4 (turn
        // done) and 6 (set when a cursor is cancelled below) both stop input here until the label
        // changes.
        if (this.activeUnit3 != null && this.activeUnit3[super.cmdLabel] == 4) {
            return;
        }
        if (this.activeUnit3 != null && this.activeUnit3[super.cmdLabel] != 7) {
            return;
        }
        if (this.battleResult == 1) {
            return;
        }
        // A non-negative cursorItem blocks all unit input for this frame.
        if (this.cursorItem >= 0) {
            return;
        }
        // Key 17 opens the pause menu. A free cursor in progress is cancelled the same way back
        // key 18 cancels it. There is no return here, so the direction and confirm keys are still
        // processed in this frame.
        if (SplashCanvas.consumeKey(17)) {
            this.commandState = createSprite(61, 0, 1);
            this.bannerY = 0;
            if (this.actionPending) {
                this.actionPending = false;
                this.aiTurn = false;
                this.cancelled = true;
                this.attacked = false;
                this.adjacentFound = false;
                setCursorFromUnit(this.activeUnit3);
                this.actionStep = 1;
                this.activeUnit3[super.cmdLabel] = 6;
            }
        }
        // Key 14 steps columns backward (column - 1) and key 15 steps them forward. The stepping
        // applies to whichever object the current mode controls.
        if (SplashCanvas.getKeyState(14) != 0) {
            if (this.canCycleTargets) {
                return;
            }
            if (this.canAttack) {
                return;
            }
            // With the action menu open, the key cycles actionPhase through 0..3 with wrap-around,
            // but only after the previous transition animation has finished. For example, phase 3
            // plus key 14 gives 4, which wraps to 0. selectedUnit is cleared when the new phase is
            // 0 without targets or 1 without skills, and later confirms check it.
            if (this.aiTurn) {
                if (this.animFrames == null || Animator.isFinished(this.animFrames)) {
                    int previousPhase = this.actionPhase;
                    this.actionPhase++;
                    if (this.actionPhase == 4) {
                        this.actionPhase = 0;
                    }
                    if (this.actionPhase == 0 && !this.hasTargets) {
                        this.selectedUnit = false;
                    } else if (this.actionPhase == 1 && !this.canUseSkills) {
                        this.selectedUnit = false;
                    } else {
                        this.selectedUnit = true;
                    }
                    this.animLeft = createSprite(28, this.actionPhase + 4, 1);
                    this.animRight = createSprite(27, this.actionPhase + 4, 1);
                    // The transition animation is chosen from the phase being left: frame
                    // previousPhase for this key, previousPhase + 8 for key 15.
                    this.animFrames = createSprite(28, previousPhase, 1);
                }
                return;
            }
            if (this.actionPending) {
                // A step is only started when cmdBranch is 11, so a new step must wait until the
                // previous one has returned the unit or cursor to 11. Code 9 with a destination
                // one column back is requested here.
                if (this.altUnit[super.cmdBranch] == 11) {
                    this.altUnit[super.cmdBranch] = 9;
                    this.altUnit[super.cmdDebuff] = (short) (this.altUnit[super.cmdWait] - 1);
                }
                return;
            }
            // In phase-0 target picking, the column keys cycle through the adjacent candidates
            // instead of moving freely, and wrap from the first to the last. Only the pixel
            // position (cmdShow/cmdHide) is copied into the cursor.
            if (this.attacked && this.actionPhase == 0) {
                this.candidateIndex--;
                if (this.candidateIndex < 0) {
                    this.candidateIndex = this.candidates.size() - 1;
                }
                short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                this.targetCursor[super.cmdShow] = candidate[super.cmdShow];
                this.targetCursor[super.cmdHide] = candidate[super.cmdHide];
                return;
            }
            if (this.attacked && this.actionPhase == 1) {
                // In phase-1 target picking, the destination cell (column - 1, same row) must be
                // in hitListC, or the press is ignored. This keeps the cursor within the skill's
                // reach.
                int[] target = new int[2];
                target[0] = (short) (this.targetCursor[super.cmdWait] - 1);
                target[1] = this.targetCursor[super.cmdTalk];
                if (indexOfNode(this.hitListC, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.cmdBranch] == 11) {
                    this.targetCursor[super.cmdBranch] = 9;
                    this.targetCursor[super.cmdDebuff] = (short) (this.targetCursor[super.cmdWait] - 1);
                }
                return;
            }
            // With no other mode active, the key asks the active unit itself to step one column
            // back.
            if (this.activeUnit3[super.cmdBranch] == 11) {
                this.activeUnit3[super.cmdBranch] = 9;
                this.activeUnit3[super.cmdDebuff] = (short) (this.activeUnit3[super.cmdWait] - 1);
            }
        } else if (SplashCanvas.getKeyState(15) != 0) {
            if (this.canCycleTargets) {
                return;
            }
            if (this.canAttack) {
                return;
            }
            if (this.aiTurn) {
                if (this.animFrames == null || Animator.isFinished(this.animFrames)) {
                    int previousPhase = this.actionPhase;
                    this.actionPhase--;
                    if (this.actionPhase == -1) {
                        this.actionPhase = 3;
                    }
                    if (this.actionPhase == 0 && !this.hasTargets) {
                        this.selectedUnit = false;
                    } else if (this.actionPhase == 1 && !this.canUseSkills) {
                        this.selectedUnit = false;
                    } else {
                        this.selectedUnit = true;
                    }
                    this.animLeft = createSprite(28, this.actionPhase + 4, 1);
                    this.animRight = createSprite(27, this.actionPhase + 4, 1);
                    this.animFrames = createSprite(28, previousPhase + 8, 1);
                }
                return;
            }
            if (this.actionPending) {
                if (this.altUnit[super.cmdBranch] == 11) {
                    this.altUnit[super.cmdBranch] = 10;
                    this.altUnit[super.cmdDebuff] = (short) (this.altUnit[super.cmdWait] + 1);
                }
                return;
            }
            // Mirror of the key-14 candidate cycling. The index moves forward and wraps from the
            // last candidate back to 0.
            if (this.attacked && this.actionPhase == 0) {
                this.candidateIndex++;
                if (this.candidateIndex > this.candidates.size() - 1) {
                    this.candidateIndex = 0;
                }
                short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                this.targetCursor[super.cmdShow] = candidate[super.cmdShow];
                this.targetCursor[super.cmdHide] = candidate[super.cmdHide];
                return;
            }
            if (this.attacked && this.actionPhase == 1) {
                int[] target = new int[2];
                target[0] = (short) (this.targetCursor[super.cmdWait] + 1);
                target[1] = this.targetCursor[super.cmdTalk];
                if (indexOfNode(this.hitListC, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.cmdBranch] == 11) {
                    this.targetCursor[super.cmdBranch] = 10;
                    this.targetCursor[super.cmdDebuff] = (short) (this.targetCursor[super.cmdWait] + 1);
                }
                return;
            }
            if (this.activeUnit3[super.cmdBranch] == 11) {
                this.activeUnit3[super.cmdBranch] = 10;
                this.activeUnit3[super.cmdDebuff] = (short) (this.activeUnit3[super.cmdWait] + 1);
            }
        } else if (SplashCanvas.getKeyState(13) != 0) {
            if (this.aiTurn) {
                return;
            }
            if (this.canCycleTargets) {
                return;
            }
            if (this.attacked && this.actionPhase == 0) {
                return;
            }
            // In the open list, key 13 moves the selection down. The limit is the last helpLabels
            // entry in phase 3 and cmdCheck - 1 in phase 1. When the visible row would go past the
            // window height listLayout[10], it is pulled back and the text scrolls instead. With a
            // window of 4 rows, drawOffset 3 becomes 4, returns to 3, and scrollTextDown runs.
            if (this.canAttack) {
                if (this.actionPhase == 3) {
                    if (this.busyDepth < this.helpLabels.length - 1) {
                        this.busyDepth++;
                        this.drawOffset++;
                        if (this.drawOffset > this.listLayout[10] - 1) {
                            this.drawOffset--;
                            scrollTextDown(this.listLayout);
                            return;
                        }
                    }
                } else if (this.actionPhase == 1 && this.busyDepth < this.activeUnit3[super.cmdCheck] - 1) {
                    this.busyDepth++;
                    this.drawOffset++;
                    if (this.drawOffset > this.listLayout[10] - 1) {
                        this.drawOffset--;
                        scrollTextDown(this.listLayout);
                    }
                }
                return;
            }
            if (this.actionPending) {
                if (this.altUnit[super.cmdBranch] == 11) {
                    this.altUnit[super.cmdBranch] = 8;
                    this.altUnit[super.cmdAlarm] = (short) (this.altUnit[super.cmdTalk] + 1);
                }
                return;
            }
            if (this.attacked && this.actionPhase == 1) {
                int[] target = new int[2];
                target[0] = this.targetCursor[super.cmdWait];
                target[1] = (short) (this.targetCursor[super.cmdTalk] + 1);
                if (indexOfNode(this.hitListC, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.cmdBranch] == 11) {
                    this.targetCursor[super.cmdBranch] = 8;
                    this.targetCursor[super.cmdAlarm] = (short) (this.targetCursor[super.cmdTalk] + 1);
                }
                return;
            }
            if (this.activeUnit3[super.cmdBranch] == 11) {
                this.activeUnit3[super.cmdBranch] = 8;
                this.activeUnit3[super.cmdAlarm] = (short) (this.activeUnit3[super.cmdTalk] + 1);
            }
        } else if (SplashCanvas.getKeyState(12) != 0) {
            if (this.aiTurn) {
                return;
            }
            if (this.attacked && this.actionPhase == 0) {
                return;
            }
            if (this.canCycleTargets) {
                return;
            }
            // Moves the list selection up, stopping at 0. When the visible row would go above the
            // window, it stays at 0 and the text scrolls up.
            if (this.canAttack) {
                if (this.busyDepth > 0) {
                    this.busyDepth--;
                    this.drawOffset--;
                    if (this.drawOffset < 0) {
                        this.drawOffset++;
                        scrollTextUp(this.listLayout);
                    }
                }
                return;
            }
            if (this.actionPending) {
                if (this.altUnit[super.cmdBranch] == 11) {
                    this.altUnit[super.cmdBranch] = 7;
                    this.altUnit[super.cmdAlarm] = (short) (this.altUnit[super.cmdTalk] - 1);
                }
                return;
            }
            if (this.attacked && this.actionPhase == 1) {
                int[] target = new int[2];
                target[0] = this.targetCursor[super.cmdWait];
                target[1] = (short) (this.targetCursor[super.cmdTalk] - 1);
                if (indexOfNode(this.hitListC, target) == -1) {
                    return;
                }
                if (this.targetCursor[super.cmdBranch] == 11) {
                    this.targetCursor[super.cmdBranch] = 7;
                    this.targetCursor[super.cmdAlarm] = (short) (this.targetCursor[super.cmdTalk] - 1);
                }
                return;
            }
            // Only this direction also resets cmdPause to 0. When element 4 differs from that
            // value, the unit's sprite is reinitialised through initSprite.
            if (this.activeUnit3[super.cmdBranch] == 11) {
                this.activeUnit3[super.cmdBranch] = 7;
                this.activeUnit3[super.cmdAlarm] = (short) (this.activeUnit3[super.cmdTalk] - 1);
                this.activeUnit3[super.cmdPause] = 0;
                if (this.activeUnit3[4] != this.activeUnit3[super.cmdPause]) {
                    this.renderer.initSprite(this.activeUnit3, this.activeUnit3[super.cmdPause], 2, 0, -1, 0);
                }
            }
        }
        // Key 16 confirms. It is ignored while an action plays or the free cursor is out. The
        // branches that follow handle item use, skill choice, target confirmation and menu
        // opening, in that order.
        if (SplashCanvas.consumeKey(16)) {
            if (this.canCycleTargets) {
                return;
            }
            if (this.actionPending) {
                return;
            }
            // Uses the selected item. indexTable[busyDepth][0] gives its slot in activeItems, and
            // the item array holds {type, index, count}. Its effect code picks a stat. Code 5
            // raises cmdShake and code 6 raises cmdSet, each capped at its levelStats base plus a
            // bonus field. Code 7 raises both, and any other code adds to player[cmdTake + code]
            // uncapped. For example, a cap of 50, a current value of 45 and an amount of 20 give
            // 50.
            if (this.canAttack && this.actionPhase == 3) {
                Vector items = this.activeItems;
                if (this.indexTable.length == 0) {
                    return;
                }
                int itemSlot = this.indexTable[this.busyDepth][0];
                short[] item;
                if ((item = (short[]) items.elementAt(itemSlot)) != null) {
                    item[2]--;
                    if (itemTable[item[0]][item[1]][2] == 5) {
                        this.player[super.cmdShake] += itemTable[item[0]][item[1]][1];
                        if (this.player[super.cmdShake] > levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][2] + this.player[super.cmdUnlock]) {
                            this.player[super.cmdShake] = (short) (levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][2] + this.player[super.cmdUnlock]);
                        }
                    } else if (itemTable[item[0]][item[1]][2] == 6) {
                        this.player[super.cmdSet] += itemTable[item[0]][item[1]][1];
                        if (this.player[super.cmdSet] > levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][3] + this.player[super.cmdSave]) {
                            this.player[super.cmdSet] = (short) (levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][3] + this.player[super.cmdSave]);
                        }
                    } else if (itemTable[item[0]][item[1]][2] == 7) {
                        this.player[super.cmdShake] += itemTable[item[0]][item[1]][1];
                        if (this.player[super.cmdShake] > levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][2] + this.player[super.cmdUnlock]) {
                            this.player[super.cmdShake] = (short) (levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][2] + this.player[super.cmdUnlock]);
                        }
                        this.player[super.cmdSet] += itemTable[item[0]][item[1]][1];
                        if (this.player[super.cmdSet] > levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][3] + this.player[super.cmdSave]) {
                            this.player[super.cmdSet] = (short) (levelStats[this.player[super.cmdRandom]][this.player[super.cmdMove]][3] + this.player[super.cmdSave]);
                        }
                    } else {
                        this.player[super.cmdTake + itemTable[item[0]][item[1]][2]] += itemTable[item[0]][item[1]][1];
                    }
                    // When the last copy is used, the slot is dropped from activeItems and
                    // indexTable loses the selected row. If the selection was on the last row, it
                    // moves up one so it still points inside the shorter table.
                    if (item[2] == 0) {
                        items.removeElementAt(itemSlot);
                        // Rebuild the index table without the used-up entry
                        int[][] oldTable = this.indexTable;
                        this.indexTable = new int[oldTable.length - 1][2];
                        int next = 0;
                        for (int i = 0; i < oldTable.length; i++) {
                            if (i != this.busyDepth) {
                                this.indexTable[next][0] = oldTable[i][0];
                                next++;
                            }
                        }
                        if (this.busyDepth == oldTable.length - 1) {
                            this.busyDepth--;
                        }
                        this.listScrolled = false;
                    }
                    System.out.println(this.commonObjects.size());
                    // The list closes after one use, and the action menu flag stays cleared.
                    addUnitInfoEntry(item[0], item[1]);
                    this.canAttack = false;
                }
                System.out.println();
                return;
            }
            // Skill chosen from the list. If the unit's cmdSet is below the skill's cost in
            // layoutB column 1, a status entry is added and the action menu reopens. Otherwise
            // target picking starts, and the cost is only deducted when the target is confirmed.
            if (this.canAttack && this.actionPhase == 1) {
                this.canAttack = false;
                short[] skills = (short[]) this.allyQueue.elementAt(this.activeUnit3[super.cmdAdd]);
                if (this.activeUnit3[super.cmdSet] < this.layoutB[skills[this.busyDepth]][1]) {
                    addStatusEntry(0);
                    this.aiTurn = true;
                    return;
                }
                this.drawHitC = true;
                this.aiTurn = false;
                this.attacked = true;
                this.targetCursor[super.cmdWait] = this.activeUnit3[super.cmdWait];
                this.targetCursor[super.cmdTalk] = this.activeUnit3[super.cmdTalk];
                // Places the cursor on the unit's own cell, horizontally centred and on the cell's
                // bottom pixel row. With 16x16 tiles and cell (3, 2), the pixel position is
                // (3*16+8, 2*16+15) = (56, 47).
                this.targetCursor[super.cmdFight] = (short) (TileMap.tileSize[0] >> 1);
                this.targetCursor[super.cmdHeal] = (short) (TileMap.tileSize[1] - 1);
                this.targetCursor[super.cmdShow] = (short) (this.targetCursor[super.cmdWait] * TileMap.tileSize[0] + this.targetCursor[super.cmdFight]);
                this.targetCursor[super.cmdHide] = (short) (this.targetCursor[super.cmdTalk] * TileMap.tileSize[1] + this.targetCursor[super.cmdHeal]);
                // The cells the cursor may visit come from floodFill using the skill's reach in
                // layoutB column 0. layoutIndex keeps the skill id for code elsewhere.
                this.hitListC = floodFill(this.activeUnit3, this.activeUnit3[super.cmdWait], this.activeUnit3[super.cmdTalk], this.layoutB[skills[this.busyDepth]][0], true, true);
                this.layoutIndex = skills[this.busyDepth];
                return;
            }
            if (!this.aiTurn) {
                if (this.attacked) {
                    if (this.actionPhase == 0) {
                        // Confirms a phase-0 target. A candidate whose cmdMove is 16 is not
                        // attacked: a random item type and index are rolled, with the index bound
                        // read from moveCostTable[type][candidate's cmdRandom - 1]. The roll is
                        // merged into activeItems, where an existing pair gains one count, and the
                        // candidate's sprite is reinitialised. Any other candidate gets attack
                        // frames, and its single cell is collected as the target list.
                        short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                        int diagonal = this.usesDiagonalMoves(this.activeUnit3) ? 1 : 0;
                        if (candidate[super.cmdMove] == 16) {
                            int itemType = GameStore.randomInt(itemTable.length);
                            int itemIndex = GameStore.randomInt(this.moveCostTable[itemType][candidate[super.cmdRandom] - 1]);
                            addTextEntry(itemType, itemIndex);
                            short existing;
                            if ((existing = indexOfPair(this.activeItems, itemType, itemIndex)) != -1) {
                                short[] owned = (short[]) this.activeItems.elementAt(existing);
                                owned[2]++;
                            } else {
                                this.activeItems.addElement(new short[]{(short) itemType, (short) itemIndex, 1});
                            }
                            this.renderer.initSprite(candidate, 1, 1, 0, -1, 0);
                        } else {
                            this.attackState = createAttackFrames(this.activeUnit3, candidate, diagonal);
                            this.attackTargets = collectCells(this.activeUnit3, -1, candidate[super.cmdWait], candidate[super.cmdTalk]);
                        }
                        // From here on canCycleTargets blocks keys 14, 15, 13, 12, 16 and 18 until
                        // it is cleared outside this method. The other mode flags are cleared so
                        // no old mode survives the action.
                        this.canCycleTargets = true;
                        this.aiTurn = false;
                        this.actionPending = false;
                        this.adjacentFound = false;
                        this.cancelled = false;
                        this.attacked = false;
                        this.defeat = false;
                        return;
                    }
                    if (this.actionPhase == 1) {
                        // Confirms a phase-1 target. The skill cost is paid now, frames run from
                        // the unit's cell to the cursor cell, and the skill's offset pattern
                        // around the cursor cell gives the hit units. The list position and
                        // animation counters reset for the next use.
                        short[] skills = (short[]) this.allyQueue.elementAt(this.activeUnit3[super.cmdAdd]);
                        this.activeUnit3[super.cmdSet] -= this.layoutB[skills[this.busyDepth]][1];
                        this.attackState = buildSpiritFrames(skills[this.busyDepth], new short[]{
                                this.activeUnit3[super.cmdWait], this.activeUnit3[super.cmdTalk]
                        }, new short[]{
                                this.targetCursor[super.cmdWait], this.targetCursor[super.cmdTalk]
                        });
                        this.attackTargets = collectCells(this.activeUnit3, skills[this.busyDepth], this.targetCursor[super.cmdWait], this.targetCursor[super.cmdTalk]);
                        this.aiTurn = false;
                        this.drawHitC = false;
                        this.actionPending = false;
                        this.adjacentFound = false;
                        this.cancelled = false;
                        this.attacked = false;
                        this.defeat = false;
                        this.canCycleTargets = true;
                        this.drawOffset = 0;
                        this.busyDepth = 0;
                        this.pulse = 0;
                        this.animate = true;
                    }
                    return;
                }
                // Nothing is selected yet, so the action menu opens. Adjacent targets are scanned
                // only when findUnit with mode 0 on the unit's own cell returns -1; otherwise
                // hasTargets stays false.
                this.aiTurn = true;
                this.actionPending = false;
                this.adjacentFound = false;
                this.cancelled = false;
                this.hasTargets = false;
                if (findUnit(this.activeUnit3, this.activeUnit3[super.cmdWait], this.activeUnit3[super.cmdTalk], 0) == -1) {
                    this.hitListB = getNeighbors(this.activeUnit3);
                    this.candidates = new Vector();
                    for (int i = 0; i < this.hitListB.size(); i++) {
                        int[] cell = (int[]) this.hitListB.elementAt(i);
                        int slot;
                        short[] unit;
                        // A neighbour becomes a candidate when findUnit with mode 2 finds a unit
                        // there, except for units whose cmdMove is 16 and whose element 4 is 1.
                        if ((slot = findUnit(this.activeUnit3, cell[0], cell[1], 2)) != -1
                                && ((unit = (short[]) this.sprites.elementAt(slot))[super.cmdMove] != 16 || unit[4] != 1)) {
                            this.candidates.addElement(unit);
                            this.hasTargets = true;
                        }
                    }
                    this.selectedUnit = true;
                    // Selection starts at the last candidate. Skills are offered only when
                    // cmdCheck, also used as the skill list length, is nonzero.
                    this.candidateIndex = this.candidates.size() - 1;
                    this.canUseSkills = true;
                    if (this.activeUnit3[super.cmdCheck] == 0) {
                        this.canUseSkills = false;
                    }
                }
                // The menu starts on phase 0 when there are targets, and on phase 2 otherwise.
                // Those targets are the ones found by the scan above.
                if (this.hasTargets) {
                    this.actionPhase = 0;
                    short[] candidate = (short[]) this.candidates.elementAt(this.candidateIndex);
                    this.targetCursor[super.cmdWait] = candidate[super.cmdWait];
                    this.targetCursor[super.cmdTalk] = candidate[super.cmdTalk];
                    this.targetCursor[super.cmdFight] = candidate[super.cmdFight];
                    this.targetCursor[super.cmdHeal] = candidate[super.cmdHeal];
                    this.targetCursor[super.cmdShow] = candidate[super.cmdShow];
                    this.targetCursor[super.cmdHide] = candidate[super.cmdHide];
                } else {
                    this.actionPhase = 2;
                }
                this.animLeft = createSprite(28, this.actionPhase + 4, 1);
                this.animRight = createSprite(27, this.actionPhase + 4, 1);
            } else if (this.actionPhase == 0) {
                // Phase 0 enters target picking unless findUnit with mode 1 finds something at the
                // unit's own cell, or selectedUnit says the entry is unavailable.
                if (findUnit(this.activeUnit3, this.activeUnit3[super.cmdWait], this.activeUnit3[super.cmdTalk], 1) != -1) {
                    return;
                }
                if (!this.selectedUnit) {
                    return;
                }
                this.defeat = true;
                this.aiTurn = false;
                this.attacked = true;
            } else if (this.actionPhase != 1 && this.actionPhase != 3) {
                // Phase 2 ends the unit's turn: applyTriggers runs and cmdLabel becomes 4, which
                // the guard near the top treats as no further input. It is skipped when the label
                // is already 4 or findUnit with mode 1 reports a unit on the cell.
                if (this.actionPhase == 2 && this.activeUnit3[super.cmdLabel] != 4
                        && findUnit(this.activeUnit3, this.activeUnit3[super.cmdWait], this.activeUnit3[super.cmdTalk], 1) == -1) {
                    this.aiTurn = false;
                    applyTriggers(this.activeUnit3);
                    this.activeUnit3[super.cmdLabel] = 4;
                }
            } else {
                // Phases 1 and 3 open the scrolling list at its first row, under the same checks
                // as phase 0.
                if (findUnit(this.activeUnit3, this.activeUnit3[super.cmdWait], this.activeUnit3[super.cmdTalk], 1) != -1) {
                    return;
                }
                if (!this.selectedUnit) {
                    return;
                }
                this.canAttack = true;
                this.aiTurn = false;
                this.busyDepth = 0;
                this.drawOffset = 0;
                this.listScrolled = false;
            }
        }
        // Key 18 backs out one level. It closes the action menu, cancels a free cursor, leaves
        // target picking for the menu, or closes the list for the menu. From the plain idle state
        // it starts a free cursor instead.
        if (SplashCanvas.consumeKey(18)) {
            if (this.canCycleTargets) {
                return;
            }
            if (this.aiTurn) {
                this.aiTurn = false;
                this.cancelled = true;
                this.attacked = false;
                return;
            }
            if (this.actionPending) {
                this.actionPending = false;
                this.aiTurn = false;
                this.cancelled = true;
                this.attacked = false;
                this.adjacentFound = false;
                setCursorFromUnit(this.activeUnit3);
                this.actionStep = 1;
                this.activeUnit3[super.cmdLabel] = 6;
                return;
            }
            // Leaving target picking reopens the menu and resets the unit's cursor. The unit's
            // label becomes 6, so input is held until the label returns to 7.
            if (this.attacked) {
                this.aiTurn = true;
                this.cancelled = false;
                this.attacked = false;
                this.defeat = false;
                this.drawHitC = false;
                setCursorFromUnit(this.activeUnit3);
                this.actionStep = 1;
                this.activeUnit3[super.cmdLabel] = 6;
                return;
            }
            if (this.canAttack) {
                this.aiTurn = true;
                this.canAttack = false;
                this.scrollIndex = 0;
                return;
            }
            // Starts the free cursor by copying the active unit's cell and pixel fields into
            // altUnit. The direction keys then move altUnit instead of the unit.
            if (!this.actionPending) {
                this.actionPending = true;
                this.altUnit[super.cmdWait] = this.activeUnit3[super.cmdWait];
                this.altUnit[super.cmdTalk] = this.activeUnit3[super.cmdTalk];
                this.altUnit[super.cmdFight] = this.activeUnit3[super.cmdFight];
                this.altUnit[super.cmdHeal] = this.activeUnit3[super.cmdHeal];
                this.altUnit[super.cmdShow] = this.activeUnit3[super.cmdShow];
                this.altUnit[super.cmdHide] = this.activeUnit3[super.cmdHide];
            }
        }
    }

    /**
     * Returns the units hit by an action of the given kind centred on cell (x, y). Each hit unit
     * has loadSpriteBounds(target, 0) applied before it is added. The range value is passed as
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
        // A kind other than -1 indexes tileLayer, whose row holds (column, row) offset pairs, so a
        // row of length 4 checks two cells. For example, offsets {0,0, 1,0} at (5, 2) test cells
        // (5, 2) and (6, 2). Cells with no unit add nothing, so the result may be empty.
        if (kind != -1) {
            int count = this.tileLayer[kind].length >> 1;
            for (int i = 0; i < count; i++) {
                int slot;
                if ((slot = findUnit(unit, x + this.tileLayer[kind][i * 2], y + this.tileLayer[kind][i * 2 + 1], range)) != -1) {
                    short[] target = (short[]) this.sprites.elementAt(slot);
                    loadSpriteBounds(target, 0);
                    found.addElement(target);
                }
            }
            return found;
        }
        // Kind -1, a plain attack, checks only the given cell and returns zero or one unit.
        int slot;
        if ((slot = findUnit(unit, x, y, range)) != -1) {
            short[] target = (short[]) this.sprites.elementAt(slot);
            loadSpriteBounds(target, 0);
            found.addElement(target);
        }
        return found;
    }
}
