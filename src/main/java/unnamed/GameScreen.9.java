/*
 * Runs the turn-based battle loop for a stage. Each tick, advanceTurn picks the acting unit
 * through initTurn and selectNextSprite, moves the view onto it, then lets executeAction run one
 * step of that unit's state machine, which is stored in its cmdLabel slot. Units are short arrays
 * in sprites, read through StageBase slot indices. A unit's states run from range computation (0)
 * through AI choice (8, 15, 16), path finding (1) and walking (2) to the setup in states 3 or 11
 * and the turn end in state 4. Shared fields such as moveRange, attackRange, actionType,
 * selectedTarget and alarm carry a decision from one state to the next, so each must be set before
 * the state that reads it runs.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;

public final class GameScreen extends StageBase {
    int mode = 0;


    public int[] attackValues = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};


    public int[] baseDamages = {6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 37, 48, 60};


    /**
     * Indexed in calcDamage by the clamped target level 0..12, as the weight applied to the
     * level-gap offset.
     */
    public int[] attackTable = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};


    /**
     * Indexed in calcDamage by the clamped level gap 0..4; multiplied by the attackTable weight
     * and divided by 10 to give the damage reduction.
     */
    public int[] offsets = {0, 7, 15, 22, 30};


    public int[] indexTable2 = {0, 1, 2, 3, 4};


    public int[] expThresholds = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 5000};


    /**
     * Indexed [level][type][stat]: stat 4 plus cmdLoad gives the move range in executeAction, and
     * stat 2 plus cmdUnlock gives the full cmdShake value in checkScriptedEvent.
     */
    public static short[][][] levelStats;


    int[][] itemSlots = {{0, 4}, {0, 4}, {0, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 4}, {0, 4}, {0, 4}, {0, 4}, {1, 4}, {1, 4}, {1, 4}, {1, 5}, {1, 4}, {1, 4}, {1, 4}};


    /**
     * Row chosen by the kind read from allyQueue and passed to findLargestGroup, together with
     * layoutB[kind][0].
     */
    short[][] tileLayer = null;


    short[][] layoutB = null;


    boolean canMoveLeft = false;
    boolean paused = false;
    boolean canMoveUp = false;
    boolean ended = false;
    /**
     * Every unit as a short array; positions in this Vector are the indices held in heroIndex,
     * deadSprite and the pos[2] values of search results.
     */
    Vector sprites = new Vector<>();
    SpriteRenderer renderer;


    /**
     * Subtracted from a unit's cmdShow in setCursorFromUnit, so the unit sits this far from the
     * view's left edge.
     */
    static int borderWidth;


    /**
     * Vertical counterpart of borderWidth, subtracted from cmdHide.
     */
    static int borderHeight;


    String message;
    int messageLine;
    boolean pendingFlag = false;
    boolean waitFlag = false;
    boolean skipFlag = false;
    boolean holdFlag = false;
    boolean lockFlag = false;
    boolean readyFlag = false;
    boolean doneFlag = false;
    int[] baseValues = {StageBase.baseValue0, StageBase.baseValue1, StageBase.baseValue2, StageBase.baseValue3,
            StageBase.baseValue4, StageBase.baseValue5, StageBase.baseValue6, StageBase.baseValue7};
    /**
     * Stage step that checkScriptedEvent reaches; starts at 4.
     */
    int phase = 4;
    short[] heroBackup;
    Vector activeList;
    short[] attackState;
    short[] activeUnit;
    short[] altUnit;
    Hashtable cacheTable;
    Vector targetCells;
    Vector effectList = new Vector<>();
    boolean adjacentFound = false;
    boolean actionPending = false;
    boolean attacked = false;
    boolean battleOver;
    boolean abort;
    /**
     * Cells reachable this turn, from floodFill in state 0; the AI states 8 and 16 search it.
     */
    Vector dropList;
    /**
     * Mask built in state 0 from dropList and the move range, then handed to buildSteps in state
     * 1.
     */
    boolean[][] collision;
    /**
     * Start cell (cmdWait, cmdTalk) of the acting unit, recorded in state 0.
     */
    int[] cameraOffset = new int[2];
    short[] selectedTarget;
    int pointIndex;
    int levelGroup = 0;
    int levelIndex = 0;
    short[] activeUnit2;
    /**
     * Up to six sprites indices filled by buildSlotIndices, with -1 marking an unused slot;
     * nextTargetSlot cycles through them.
     */
    short[] deadSprite;
    short[] activeUnit3;
    /**
     * Indexed by a unit's cmdSound; nextLink uses the entry to pick the state that follows a
     * successful path search.
     */
    Vector enemyQueue = new Vector<>();
    /**
     * Indexed by cmdAdd; each entry lists kinds, with element 0 used in states 8 and 11 and a
     * random element in state 15.
     */
    Vector allyQueue = new Vector<>();
    /**
     * Round counter, raised each time unit selection wraps back to index 0; event 0 of
     * checkEventTrigger fires once it passes 30.
     */
    int cursorY2;
    Vector attackTargets;
    int actionStep;
    int counterB;
    int coinCount;
    Vector effectList2;


    /**
     * Returns 0 when the attacker's cmdCamera is 1. Otherwise it takes statTable[row][level] for
     * the target, subtracts offsets[gap] * attackTable[level] / 10 and never returns less than 1.
     * Example: a type 6 target of level 5 against an attacker of level 8 gives row 0, a gap of 3
     * that becomes index 2, and a reduction of 15 * 28 / 10 = 42.
     */
    private int calcDamage(short[] sprite, short[] target) {
        if (sprite[super.cmdCamera] == 1) {
            return 0;
        }
        int bonus = 0;
        int extra = 0;
        int statRow;
        // Types 6, 7, 13, 14, 18 and 17 get rows 0..5; every other type shares row 6.
        if (target[super.cmdMove] == 6) {
            statRow = 0;
        } else if (target[super.cmdMove] == 7) {
            statRow = 1;
        } else if (target[super.cmdMove] == 13) {
            statRow = 2;
        } else if (target[super.cmdMove] == 14) {
            statRow = 3;
        } else if (target[super.cmdMove] == 18) {
            statRow = 4;
        } else if (target[super.cmdMove] == 17) {
            statRow = 5;
        } else {
            statRow = 6;
        }
        short level;
        // Levels 10..13 collapse to 10, 14..18 to 11 and 19 and up to 12, which keeps the index
        // inside the 13-entry tables; levels below 10 are used as they are.
        if (target[super.cmdRandom] > 9 && target[super.cmdRandom] < 14) {
            level = 10;
        } else if (target[super.cmdRandom] > 13 && target[super.cmdRandom] < 19) {
            level = 11;
        } else if (target[super.cmdRandom] >= 19) {
            level = 12;
        } else {
            level = target[super.cmdRandom];
        }
        int base = statTable[statRow][level];
        int weight = attackTable[level];
        int diff;
        // The attacker-minus-target gap becomes an offsets index: gaps above 5 use 4, gaps below 1
        // use 0 and gaps 1..5 map to 0..4, so gaps of 0 and 1 both give no reduction.
        if ((diff = sprite[super.cmdRandom] - target[super.cmdRandom]) > 5) {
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
     * Does nothing once battleOver or abort is set. Otherwise it selects a unit on a turn's first
     * frame and runs one state step, so it is meant to be called once per tick.
     */
    private void advanceTurn() throws Exception {
        if (!battleOver && !abort) {
            initTurn();
            executeAction();
            return;
        }
    }


    /**
     * Moves lastCol around sprites until a unit may act and leaves its index in heroIndex. Running
     * past the end or landing on index 0 starts a new round: cursorY2 grows, lastSelected resets
     * and a status entry is added.
     */
    private void selectNextSprite() {
        while (!battleOver) {
            if (abort) {
                return;
            }
            lastCol++;
            heroIndex = lastCol;
            if (lastCol == sprites.size()) {
                lastCol = -1;
            }
            if (lastCol <= 0) {
                lastSelected = -1;
                cursorY2++;
                heroIndex = 0;
                lastCol = 0;
                addStatusEntry(1);
            }
            short[] sprite;
            // A cmdCamera 0 unit outside flash state 19 hands the turn to the next deadSprite
            // slot; a -1 from nextTargetSlot (battle over or aborted) continues the loop, whose
            // condition then ends it.
            if ((sprite = (short[]) sprites.elementAt(heroIndex))[super.cmdCamera] == 0 && sprite[super.cmdFlash] != 19) {
                heroIndex = nextTargetSlot();
                if (heroIndex == -1) {
                    continue;
                }
                return;
            }
            // Units in flash state 19 or 7, or of type 16, are passed over and the search goes on.
            if (sprite[super.cmdFlash] != 19 && sprite[super.cmdFlash] != 7 && sprite[super.cmdMove] != 16) {
                return;
            }
        }
    }


    /**
     * Index into sprites of the unit selectNextSprite examined last; -1 means none yet.
     */
    int lastCol = -1;


    /**
     * Position in deadSprite that nextTargetSlot returned last; reset to -1 at each new round.
     */
    int lastSelected = -1;


    /**
     * For each activeList entry, maps element 3 (values 2..7) to a type code and stores the index
     * of the first sprite with that cmdMove in the next free slot. Two entries of the same type
     * both point at the same first sprite. A null or empty activeList leaves all six slots at -1.
     */
    private void buildSlotIndices() {
        deadSprite = new short[6];
        for (int slot = 0; slot < deadSprite.length; slot++) {
            deadSprite[slot] = -1;
        }
        if (activeList != null && activeList.size() != 0) {
            int filled = 0;
            for (int unitIndex = 0; unitIndex < activeList.size(); unitIndex++) {
                short[] unit = (short[]) activeList.elementAt(unitIndex);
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
                    short[] slotSprite;
                    if ((slotSprite = (short[]) sprites.elementAt(slotIndex))[super.cmdMove] == typeCode) {
                        deadSprite[filled] = (short) slotIndex;
                        filled++;
                        break;
                    }
                }
            }
            return;
        }
    }

    int heroIndex = -1;

    /**
     * Advances lastSelected through deadSprite and returns the first index that is not -1 and
     * whose unit is not in flash state 19. A -1 entry sends the search back to slot 0, so only
     * slots before the first -1 are visited. Returns -1 only when battleOver or abort is set.
     */
    private int nextTargetSlot() {
        short[] sprite;
        do {
            if (battleOver) {
                return -1;
            }
            if (abort) {
                return -1;
            }
            lastSelected++;
            if (lastSelected >= deadSprite.length) {
                lastSelected = 0;
            }
            if (deadSprite[lastSelected] == -1) {
                lastSelected = 0;
            }
        } while (deadSprite[lastSelected] == -1 || (sprite = (short[]) sprites.elementAt(deadSprite[lastSelected]))[super.cmdFlash] == 19);
        return deadSprite[lastSelected];
    }


    /**
     * 0 when the acting unit has cmdCamera 0, otherwise 1; set at the start of every executeAction
     * step.
     */
    int battleResult = -1;


    /**
     * Calls stepXTowardTarget and stepYTowardTarget and reports whether either axis still moved.
     * While isRunning, each axis loops until its step returns false, so that branch always ends up
     * returning false. Otherwise each axis takes one step per call. When neither axis moved,
     * moveXSteps and lineCount are reset; state 6 waits for this false result.
     */
    private boolean resolvePhases() {
        ended = true;
        canMoveUp = true;
        canMoveLeft = true;
        paused = true;
        boolean xMoved = true;
        boolean yMoved = true;
        if (super.isRunning) {
            for (; xMoved; xMoved = stepXTowardTarget()) {
            }
            for (; yMoved; yMoved = stepYTowardTarget()) {
            }
        } else {
            xMoved = stepXTowardTarget();
            yMoved = stepYTowardTarget();
        }
        if (!xMoved && !yMoved) {
            moveXSteps = 0;
            lineCount = 0;
            return false;
        }
        return true;
    }


    /**
     * View column in 20-pixel cells, set by setCursorFromUnit.
     */
    int cellX = -1;


    int cellY = -1;


    /**
     * Pixel remainder inside that column's cell.
     */
    int finalStepX;


    int finalStepY;


    private static int getBaseOffset() {
        return 0;
    }

    /**
     * Places the view so the unit sits borderWidth and borderHeight from its top-left corner,
     * clamped so the view stays inside the map, and stores the result as 20-pixel cells plus a
     * remainder. Example: unit x 130, borderWidth 40 and origin 0 give px 90, cellX 4 and
     * finalStepX 10.
     */
    private void setCursorFromUnit(short[] sprite) {
        int px;
        if ((px = sprite[super.cmdShow] - borderWidth) < 0) {
            px = 0;
        } else if (px + super.director.viewSize[0] > super.director.mapSize[0]) {
            px = super.director.mapSize[0] - super.director.viewSize[0];
        }
        int py;
        // getBaseOffset always returns 0, so only borderHeight shifts y.
        if ((py = sprite[super.cmdHide] - getBaseOffset() - borderHeight) < 0) {
            py = 0;
        } else if (py + super.director.viewSize[1] > super.director.mapSize[1]) {
            py = super.director.mapSize[1] - super.director.viewSize[1];
        }
        cellX = (px - super.director.mapOrigin[0]) / 20;
        finalStepX = (px - super.director.mapOrigin[0]) % 20;
        cellY = (py - super.director.mapOrigin[1]) / 20;
        finalStepY = (py - super.director.mapOrigin[1]) % 20;
    }

    boolean firstFrame = true;

    /**
     * Runs only on a turn's first frame. It picks the unit, moves the view onto it and resets
     * actionStep; clearing firstFrame lets executeAction run in the same tick.
     */
    private void initTurn() {
        if (firstFrame) {
            selectNextSprite();
            setCursorFromUnit((short[]) sprites.elementAt(heroIndex));
            firstFrame = false;
            actionStep = 0;
        }
    }


    /**
     * Runs one step of the acting unit's state machine, chosen by cmdLabel, and writes the next
     * state back into cmdLabel. Most states return straight away, so each state takes a tick of
     * its own. Nothing happens while firstFrame is set.
     */
    private void executeAction() throws Exception {
        if (!firstFrame) {
            short[] sprite = (short[]) sprites.elementAt(heroIndex);
            activeUnit2 = sprite;
            if (sprite[super.cmdCamera] == 0) {
                activeUnit3 = sprite;
                battleResult = 0;
            } else {
                battleResult = 1;
            }
            // Fetched before the switch, so every acting unit needs a valid enemyQueue index in
            // cmdSound.
            short[] entry = (short[]) enemyQueue.elementAt(sprite[super.cmdSound]);
            switch (sprite[super.cmdLabel]) {
                case 0:
                    // Floods outward for a move range of levelStats stat 4 plus cmdLoad; type 17
                    // passes true as the last floodFill flag.
                    if (sprite[super.cmdMove] == 17) {
                        dropList = floodFill(sprite, sprite[super.cmdWait], sprite[super.cmdTalk], levelStats[sprite[super.cmdRandom]][sprite[super.cmdMove]][4] + sprite[super.cmdLoad], false, true);
                    } else {
                        dropList = floodFill(sprite, sprite[super.cmdWait], sprite[super.cmdTalk], levelStats[sprite[super.cmdRandom]][sprite[super.cmdMove]][4] + sprite[super.cmdLoad], false, false);
                    }
                    collision = buildMask(sprite, levelStats[sprite[super.cmdRandom]][sprite[super.cmdMove]][4] + sprite[super.cmdLoad], dropList);
                    cameraOffset[0] = sprite[super.cmdWait];
                    cameraOffset[1] = sprite[super.cmdTalk];
                    aiTurn = false;
                    cancelled = true;
                    attacked = false;
                    // cmdCamera 0 units go to state 7 with branch 11 set on the unit, attackState
                    // and altUnit; other units go to state 16 when cmdFlash is 13 and to AI state
                    // 8 otherwise.
                    if (sprite[super.cmdCamera] == 0) {
                        sprite[super.cmdLabel] = 7;
                        sprite[super.cmdBranch] = 11;
                        attackState[super.cmdBranch] = 11;
                        altUnit[super.cmdBranch] = 11;
                        return;
                    }
                    if (sprite[super.cmdFlash] == 13) {
                        sprite[super.cmdLabel] = 16;
                        return;
                    }
                    sprite[super.cmdLabel] = 8;
                    return;
                case 1:
                    // Searches a path to moveRange with a limit of 300. On failure, actionType
                    // picks the next state: 1 gives 3, 2 gives 11, 4 gives 15, and any other value
                    // applies triggers and ends the turn.
                    if (sprite[super.cmdMove] == 17) {
                        attackTargets = findPath(sprite, sprite[super.cmdWait], sprite[super.cmdTalk], moveRange[0], moveRange[1], 300, true, true);
                    } else {
                        attackTargets = findPath(sprite, sprite[super.cmdWait], sprite[super.cmdTalk], moveRange[0], moveRange[1], 300, true, false);
                    }
                    if (attackTargets == null) {
                        if (actionType == 1) {
                            sprite[super.cmdLabel] = 3;
                            return;
                        }
                        if (actionType == 2) {
                            sprite[super.cmdLabel] = 11;
                            return;
                        }
                        if (actionType == 4) {
                            sprite[super.cmdLabel] = 15;
                            return;
                        }
                        applyTriggers(sprite);
                        sprite[super.cmdLabel] = 4;
                        return;
                    }
                    // On success the steps are built against the collision mask, cmdPause comes
                    // from element 2 of the first effect through adjustIndex, and the animation
                    // restarts before nextLink picks the next state.
                    buildSteps(sprite, attackTargets, collision);
                    if (effectList2 != null && effectList2.size() > 0) {
                        int[] effect = (int[]) effectList2.elementAt(0);
                        sprite[super.cmdPause] = (short) adjustIndex(sprite[super.cmdMove], effect[2]);
                        renderer.initSprite(sprite, sprite[super.cmdPause], 2, 0, -1, 0);
                    }
                    sprite[super.cmdLabel] = nextLink(entry, sprite[super.cmdLabel]);
                    return;
                case 2:
                    // A true result means the walk is over: cmdCall is cleared and the same
                    // actionType dispatch as for a failed path follows. While it returns false,
                    // the unit stays in state 2.
                    if (advanceAlongPath(sprite, 12, 12, effectList2)) {
                        sprite[super.cmdCall] = 0;
                        if (actionType == 1) {
                            sprite[super.cmdLabel] = 3;
                            return;
                        }
                        if (actionType == 2) {
                            sprite[super.cmdLabel] = 11;
                            return;
                        }
                        if (actionType == 4) {
                            sprite[super.cmdLabel] = 15;
                            return;
                        }
                        applyTriggers(sprite);
                        sprite[super.cmdLabel] = 4;
                        return;
                    }
                    break;
                case 3:
                    // alarm guards a one-time setup that builds attack frames toward
                    // selectedTarget and collects its cells; later ticks in state 3 do nothing
                    // here while alarm stays true. selectedTarget must be set by then.
                    if (!alarm) {
                        int i1 = usesDiagonalMoves(sprite) ? 1 : 0;
                        cacheTable = createAttackFrames(sprite, selectedTarget, i1);
                        targetCells = collectCells(sprite, -1, selectedTarget[super.cmdWait], selectedTarget[super.cmdTalk]);
                        alarm = true;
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
                    // Acts only after resolvePhases reports no more movement. cmdFlash 0 ends the
                    // turn. cmdCamera 1 units in flash 21 switch to flash 9 when
                    // hasSpriteNear(sprite, 7, 7) holds, and then end the turn.
                    if (!resolvePhases()) {
                        if (sprite[super.cmdFlash] == 0) {
                            applyTriggers(sprite);
                            sprite[super.cmdLabel] = 4;
                            return;
                        }
                        if (sprite[super.cmdCamera] == 1 && sprite[super.cmdFlash] == 21) {
                            if (hasSpriteNear(sprite, 7, 7)) {
                                sprite[super.cmdFlash] = 9;
                            }
                            sprite[super.cmdLabel] = 4;
                            return;
                        }
                        // In flash 23 a nearby sprite leads to state 15, and otherwise the turn
                        // ends.
                        if (sprite[super.cmdCamera] == 1 && sprite[super.cmdFlash] == 23) {
                            if (hasSpriteNear(sprite, 7, 7)) {
                                sprite[super.cmdLabel] = 15;
                                return;
                            }
                            sprite[super.cmdLabel] = 4;
                            return;
                        }
                        // actionStep 0 restarts the unit at state 0 and 1 sends it to state 7; any
                        // other value keeps state 6.
                        if (actionStep == 0) {
                            aiTurn = false;
                            sprite[super.cmdLabel] = 0;
                            return;
                        }
                        if (actionStep == 1) {
                            sprite[super.cmdLabel] = 7;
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
                        // of the current levelGroup and levelIndex, with actionType 4 leading to
                        // state 15 after the move.
                        if (isWeak(sprite)) {
                            sprite[super.cmdLabel] = 1;
                            pointIndex = findNearestSlot(sprite, 0);
                            if (pointIndex != -1) {
                                moveRange = new int[]{eventTable[levelGroup][levelIndex][0][pointIndex][0], eventTable[levelGroup][levelIndex][0][pointIndex][1]};
                                actionType = 4;
                                return;
                            }
                        }
                        // Next, a priority target within dropList. actionType is set to 4 even
                        // when none is found, and later branches that don't reassign it keep that
                        // 4.
                        if (pointIndex == -1) {
                            int[] pos = findPriorityTarget(sprite, dropList);
                            actionType = 4;
                            if (pos != null) {
                                sprite[super.cmdLabel] = 1;
                                selectedTarget = (short[]) sprites.elementAt(pos[2]);
                                moveRange = new int[]{pos[0], pos[1]};
                                return;
                            }
                        }
                        // kind is element 0 of the unit's allyQueue entry; it picks the tileLayer
                        // row and layoutB entry for the group search.
                        short kind = ((short[]) allyQueue.elementAt(sprite[super.cmdAdd]))[0];
                        // When canBeMoved is false: take the nearest target, else a fallback
                        // target, else end the turn.
                        if (!canBeMoved(sprite)) {
                            sprite[super.cmdLabel] = 1;
                            int[] pos;
                            if ((pos = findNearestTarget(sprite, dropList)) != null) {
                                selectedTarget = (short[]) sprites.elementAt(pos[2]);
                                moveRange = new int[]{pos[0], pos[1]};
                                return;
                            }
                            int[] pos1;
                            if ((pos1 = findFallbackTarget(sprite)) == null) {
                                applyTriggers(sprite);
                                sprite[super.cmdLabel] = 4;
                                return;
                            }
                            selectedTarget = (short[]) sprites.elementAt(pos1[2]);
                            moveRange = new int[]{pos1[0], pos1[1]};
                            return;
                        }
                        Vector groupList;
                        if ((groupList = findLargestGroup(sprite, dropList, tileLayer[kind], layoutB[kind][0])).size() > 0) {
                            int[] pos;
                            // An entry of at least 8 elements is used directly: move to pos[0],
                            // pos[1] and aim at pos[2], pos[3] with actionType 2.
                            if ((pos = (int[]) groupList.elementAt(0)).length >= 8) {
                                moveRange = new int[]{pos[0], pos[1]};
                                attackRange = new int[]{pos[2], pos[3]};
                                actionType = 2;
                                sprite[super.cmdLabel] = 1;
                                return;
                            }
                            // A shorter entry competes with the nearest target. With no target the
                            // entry is used; with one, a randomInt(10) roll below 7 picks the
                            // target with actionType 1 and any other roll picks the entry with
                            // actionType 2.
                            sprite[super.cmdLabel] = 1;
                            int[] pos1;
                            if ((pos1 = findNearestTarget(sprite, dropList)) == null) {
                                moveRange = new int[]{pos[0], pos[1]};
                                attackRange = new int[]{pos[2], pos[3]};
                                actionType = 2;
                                sprite[super.cmdLabel] = 1;
                                return;
                            }
                            if (cylalio.mobile.GameStore.randomInt(10) < 7) {
                                sprite[super.cmdLabel] = 1;
                                selectedTarget = (short[]) sprites.elementAt(pos1[2]);
                                moveRange = new int[]{pos1[0], pos1[1]};
                                actionType = 1;
                                return;
                            }
                            moveRange = new int[]{pos[0], pos[1]};
                            attackRange = new int[]{pos[2], pos[3]};
                            actionType = 2;
                            return;
                        }
                        // No entry at all: use findFallbackTarget, or end the turn when it returns
                        // null.
                        sprite[super.cmdLabel] = 1;
                        int[] pos;
                        if ((pos = findFallbackTarget(sprite)) == null) {
                            applyTriggers(sprite);
                            sprite[super.cmdLabel] = 4;
                            return;
                        }
                        selectedTarget = (short[]) sprites.elementAt(pos[2]);
                        moveRange = new int[]{pos[0], pos[1]};
                        return;
                    }
                case 11:
                    // One-time setup like state 3, built for kind element 0 from the unit's cell
                    // toward attackRange.
                    if (!alarm) {
                        short kind = ((short[]) allyQueue.elementAt(sprite[super.cmdAdd]))[0];
                        System.out.println(new StringBuffer().append("mtype=").append(kind).toString());
                        cacheTable = buildSpiritFrames(kind, new short[]{sprite[super.cmdWait], sprite[super.cmdTalk]}, new short[]{(short) attackRange[0], (short) attackRange[1]});
                        targetCells = collectCells(sprite, kind, attackRange[0], attackRange[1]);
                        alarm = true;
                        return;
                    }
                    break;
                case 15:
                    {
                        short check;
                        short checkValue;
                        // cmdCheck gives the number of kinds to draw from; 0 is replaced by 1 so
                        // randomInt always gets a positive bound.
                        int roll = cylalio.mobile.GameStore.randomInt(checkValue = (check = sprite[super.cmdCheck]) == 0 ? (short) 1 : check);
                        short kind = ((short[]) allyQueue.elementAt(sprite[super.cmdAdd]))[roll];
                        // When canBeMoved is false, a free adjacent cell leads to state 3 with
                        // moveRange on it; without one the turn ends.
                        if (!canBeMoved(sprite)) {
                            int[] pos;
                            if ((pos = findFreeAdjacent(sprite, sprite[super.cmdWait], sprite[super.cmdTalk])) != null) {
                                sprite[super.cmdLabel] = 3;
                                moveRange = new int[]{pos[0], pos[1]};
                                return;
                            }
                            applyTriggers(sprite);
                            sprite[super.cmdLabel] = 4;
                            return;
                        }
                        Vector startList;
                        (startList = new Vector<>()).addElement(new int[]{sprite[super.cmdWait], sprite[super.cmdTalk]});
                        Vector groupList;
                        if ((groupList = findLargestGroup(sprite, startList, tileLayer[kind], layoutB[kind][0])).size() > 0) {
                            int[] pos;
                            // An entry of at least 8 elements goes straight to state 11, with
                            // attackRange from pos[2], pos[3].
                            if ((pos = (int[]) groupList.elementAt(0)).length >= 8) {
                                attackRange = new int[]{pos[2], pos[3]};
                                sprite[super.cmdLabel] = 11;
                                return;
                            }
                            int[] pos1;
                            // A shorter entry with a free adjacent cell leads to state 3. A roll
                            // below 7 aims moveRange at selectedTarget's cell with actionType 1,
                            // so selectedTarget must already be set; any other roll sets
                            // attackRange with actionType 2.
                            if ((pos1 = findFreeAdjacent(sprite, sprite[super.cmdWait], sprite[super.cmdTalk])) != null) {
                                sprite[super.cmdLabel] = 3;
                                moveRange = new int[]{pos1[0], pos1[1]};
                                if (cylalio.mobile.GameStore.randomInt(10) < 7) {
                                    sprite[super.cmdLabel] = 3;
                                    moveRange = new int[]{pos1[0], pos1[1]};
                                    moveRange = new int[]{selectedTarget[super.cmdWait], selectedTarget[super.cmdTalk]};
                                    actionType = 1;
                                    return;
                                }
                                attackRange = new int[]{pos[2], pos[3]};
                                actionType = 2;
                                return;
                            }
                            // Without a free adjacent cell, the shorter entry is still used for
                            // state 11.
                            attackRange = new int[]{pos[2], pos[3]};
                            sprite[super.cmdLabel] = 11;
                            return;
                        }
                        applyTriggers(sprite);
                        sprite[super.cmdLabel] = 4;
                        return;
                    }
                case 16:
                    // A null random walk ends the turn. Otherwise cmdCall holds the last step
                    // index, cmdBranch 1 and cmdJump 0 are set, and the unit enters walking state
                    // 2.
                    attackTargets = randomWalk(sprite, dropList);
                    if (attackTargets == null) {
                        applyTriggers(sprite);
                        sprite[super.cmdLabel] = 4;
                        return;
                    }
                    sprite[super.cmdCall] = (short) (attackTargets.size() - 1);
                    sprite[super.cmdBranch] = 1;
                    sprite[super.cmdJump] = 0;
                    sprite[super.cmdLabel] = 2;
                    return;
                default:
                    break;
            }
        }
    }

    boolean aiTurn = false;


    int moveXSteps;


    /**
     * Destination cell [x, y] of the path search in state 1; states 8 and 15 write it.
     */
    int moveRange[];


    /**
     * Cell [x, y] that state 11 aims at, written when a group entry is chosen.
     */
    int attackRange[];


    /**
     * Decides what follows the move: 1 leads to state 3, 2 to state 11, 4 to state 15, and any
     * other value ends the turn.
     */
    int actionType;


    int lineCount;


    /**
     * Event 0 fires when counterB is positive or cursorY2 exceeds 30. Event 6 fires when coinCount
     * is 0, and events 1..5 and 7 fire when counterB is positive. Any other number never fires.
     * Every firing sets cameraOffset2 to -64.
     */
    private boolean checkEventTrigger(int event) {
        boolean triggered = false;
        if (event == 0) {
            if (counterB > 0 || cursorY2 > 30) {
                triggered = true;
            }
        } else if (event == 1) {
            if (counterB > 0) {
                triggered = true;
            }
        } else if (event == 2) {
            if (counterB > 0) {
                triggered = true;
            }
        } else if (event == 3) {
            if (counterB > 0) {
                triggered = true;
            }
        } else if (event == 4) {
            if (counterB > 0) {
                triggered = true;
            }
        } else if (event == 5) {
            if (counterB > 0) {
                triggered = true;
            }
        } else if (event == 6) {
            if (coinCount == 0) {
                triggered = true;
            }
        } else if (event == 7) {
            if (counterB > 0) {
                triggered = true;
            }
        }
        if (triggered) {
            cameraOffset2 = -64;
        }
        return triggered;
    }


    /**
     * One-shot guard for the setup in states 3 and 11; true once frames and cells are built.
     */
    boolean alarm = false;


    boolean cancelled;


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
            if (sprite[super.cmdFlash] == 19 && other[super.cmdFlash] == 19) {
                phase = 4;
                handled = true;
                restoreHeroData();
            }
        } else if (event == 1) {
            short[] sprite = (short[]) sprites.elementAt(6);
            // Fires when sprite 6's cmdShake is at or below 30 percent of its full value (stat 2
            // plus cmdUnlock). The unit is then refilled, set to flash 9 and restarted. Example: a
            // full value of 47 gives a threshold of 47 * 3 / 10 = 14.
            int threshold = (levelStats[sprite[super.cmdRandom]][sprite[super.cmdMove]][2] + sprite[super.cmdUnlock]) * 3 / 10;
            if (sprite[super.cmdShake] <= threshold) {
                sprite[super.cmdFlash] = 9;
                sprite[super.cmdShake] = (short) (levelStats[sprite[super.cmdRandom]][sprite[super.cmdMove]][2] + sprite[super.cmdUnlock]);
                renderer.initSprite(sprite, 1, 2, 0, -1, 0);
                phase = 6;
                handled = true;
                restoreHeroData();
            }
        } else if (event == 2) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(4))[super.cmdFlash] == 19) {
                phase = 7;
                handled = true;
                abort = true;
                restoreHeroData();
            }
        } else if (event == 3) {
            short[] sprite = (short[]) sprites.elementAt(6);
            short[] other = (short[]) sprites.elementAt(7);
            if (sprite[super.cmdFlash] == 19 && other[super.cmdFlash] == 19) {
                handled = true;
                phase = 8;
                abort = true;
            }
        } else if (event == 4) {
            short[] sprite;
            if ((sprite = (short[]) sprites.elementAt(6))[super.cmdFlash] == 19) {
                phase = 10;
                sprite[super.cmdFlash] = 9;
                renderer.initSprite(sprite, 1, 2, 0, -1, 0);
                handled = true;
            }
        } else {
            // Every listed unit must stand at cell x 1..3 on row 25 or x 5..7 on row 24, and abort
            // takes that result. Either way the event counts as handled, phase becomes 11 and
            // resetTurn runs.
            if (event == 5) {
                boolean allMatched = true;
                int[] order = {0, 5, 1, 2, 4, 3};
                for (int idx = 0; idx < order.length; idx++) {
                    short[] sprite;
                    if (((sprite = (short[]) sprites.elementAt(order[idx]))[super.cmdWait] < 1 || sprite[super.cmdWait] > 3 || sprite[super.cmdTalk] != 25) && (sprite[super.cmdWait] < 5 || sprite[super.cmdWait] > 7 || sprite[super.cmdTalk] != 24)) {
                        allMatched = false;
                    }
                }
                abort = allMatched;
                if (abort) {
                    phase = 11;
                    restoreHeroData();
                }
                handled = true;
                phase = 11;
                resetTurn();
                return handled;
            }
            if (event == 6) {
                // Events 6 and 7 test isRangeEmpty with fixed arguments; event 7 also aborts and
                // lowers cameraOffset2 by 64.
                if (isRangeEmpty(7, 44)) {
                    phase = 13;
                    resetTurn();
                    handled = true;
                }
            } else if (event == 7) {
                if (isRangeEmpty(6, 45)) {
                    abort = true;
                    handled = true;
                    cameraOffset2 -= 64;
                }
            }
        }
        return handled;
    }


    /**
     * Set to -64 by any firing in checkEventTrigger, and lowered by 64 by event 7 of
     * checkScriptedEvent.
     */
    int cameraOffset2 = 0;


    /**
     * With cmdBranch 0, moves the unit by 12, 12 through moveWithCollision and switches cmdBranch
     * to 1 when that returns false. With any other cmdBranch and actionPending set, it looks up a
     * unit on the same cell and keeps it in activeUnit. adjacentFound becomes true only if that
     * unit's type is not 16.
     */
    private void updateAdjacency(short[] sprite) {
        if (sprite[super.cmdBranch] == 0) {
            if (sprite[super.cmdResume] == sprite[super.cmdDebuff]) {
                if (!moveWithCollision(sprite, 12, 12)) {
                    sprite[super.cmdBranch] = 1;
                    return;
                }
            } else if (!moveWithCollision(sprite, 12, 12)) {
                sprite[super.cmdBranch] = 1;
                return;
            }
        } else if (actionPending) {
            activeUnit = null;
            int found;
            if ((found = findUnit(null, sprite[super.cmdWait], sprite[super.cmdTalk], 0)) != -1) {
                activeUnit = (short[]) sprites.elementAt(found);
                if (activeUnit[super.cmdMove] != 16) {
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
     * Runs the command at slot0 and moves to the next only when runCommand returns true, so a
     * command that returns false is retried on the next call. Past the end of commandList, nothing
     * runs.
     */
    private void advanceScript() {
        if (super.slot0 < super.commandList.size() && runCommand(super.slot0, super.commandList)) {
            super.slot0++;
        }
    }

}
