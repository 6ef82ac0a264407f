/*
 * Interprets scripted game commands on top of GameCore. runCommand takes one int[] command from a
 * Vector and dispatches on its opcode in cmd[0]. It returns true when the command has finished and
 * false when the caller must run it again, as with stepwise moves and animation waits. Units live
 * in sprites and effect records in effects, both as short arrays indexed by cmd[1]; inputLocked
 * decides which of the two some opcodes use. The flags done, animating and abort carry state
 * between repeated calls. The small helpers find free cells, push units off occupied cells, walk a
 * circular list and advance to the next phase.
 */
package unnamed;
import java.util.Vector;

public final class GameLogic extends GameCore {

    /**
     * Opcodes 50 and 52 set this to 16.
     */
    int mode = 0;
    int lastLevel;

    /**
     * attackValues, baseDamages and attackTable each hold 13 ascending entries, so one index lines
     * up across all three; offsets holds five.
     */
    public int[] attackValues = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    public int[] baseDamages = {6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 37, 48, 60};
    public int[] attackTable = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    public int[] offsets = {0, 7, 15, 22, 30};

    /**
     * Ten ascending thresholds, running from 90 to 5000.
     */
    public int[] expThresholds = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 5000};

    /**
     * Opcodes 16 and 29 set these together, and only opcode 16 sets attacking. Both clear
     * battleStarted, so a following opcode 17 waits for a fresh start instead of passing on an old
     * one.
     */
    boolean attacking = false;
    boolean battleStarted = false;
    boolean confirmed = false;
    /**
     * Prompt text copied from dialogLines by opcodes 16 and 29. labelWide is true only when their
     * optional trailing argument equals 1.
     */
    String label;
    boolean labelWide = false;
    /**
     * Opcode 20 sets this to null and clears confirmed at the same time.
     */
    String[] menuItems;

    /**
     * Cursor sprite built by opcode 16 from frame cmd[2]. Opcode 28 toggles cursorVisible.
     */
    short[] cursorPos;
    int counter;
    boolean cursorVisible = false;

    /**
     * Base stats indexed as levelStats[unit[cmdRandom]][unit[cmdMove]]. Entries 2 and 3 are the
     * base values that opcodes 40 and 53 copy into cmdShake and cmdSet.
     */
    public static short[][][] levelStats;
    /**
     * Set by opcode 45. Opcodes 23 and 37 pass it to enterMode, and opcode 52 passes it to
     * checkScriptedEvent.
     */
    int stageIndex = 0;

    /**
     * Commands refer to entries by their position in these vectors. Removing or reordering
     * elements therefore retargets every later cmd[1].
     */
    Vector sprites = new Vector();
    Vector effects = new Vector();
    /**
     * Opcode 53 rebuilds deadQueue from idleQueue and commonObjects from activeItems through
     * deepCopy.
     */
    Vector deadQueue = new Vector();
    Vector idleQueue = new Vector();
    Vector charList;
    Vector commonObjects;
    Vector activeItems;

    /**
     * Holds cmd[1] of the most recent opcode 16.
     */
    int lastIndex;
    /**
     * Starts at 4 and is raised by one in nextLevel before each stage load.
     */
    int phase = 4;

    /**
     * Shared by the waiting opcodes 24, 42 and 53. done makes opcodes 42 and 53 start their
     * animation only once, and it stays set until opcode 44 clears it. animating is cleared by
     * opcode 24 when its animation ends, or by opcode 43.
     */
    boolean animating = false;
    boolean done = false;
    boolean frozen = false;
    /**
     * When true, opcodes 19, 21, 24 and the redraw code at the end of runCommand look up cmd[1] in
     * sprites instead of effects.
     */
    boolean inputLocked = false;
    /**
     * Set by opcode 49. Opcode 53 returns false on every call until this is true.
     */
    boolean abort;

    SpriteRenderer renderer;
    short[] cache;
    short[] endSprite;
    short[] equipSlots;

    /**
     * Handle of the running animation, polled with SpriteRenderer.isFinished by opcodes 24, 42 and
     * 53.
     */
    short[] animBuffer;
    /**
     * Neighbour offsets read in pairs by relocateUnit and opcode 36. Both arrays are indexed 0 to
     * 7, so each needs at least eight entries.
     */
    int[] dirX;
    int[] dirY;
    short[][] tileLayer = null;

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
     * Raises phase first, so loadStage receives the next phase number. slot0 is reset, and
     * commandList and resultList are replaced beforehand, so no command queued in the finished
     * phase survives into the loaded stage.
     */
    private void nextLevel() {
        this.phase++;
        super.slot0 = -1;
        super.commandList = new Vector();
        super.resultList = new Vector();
        ((GameCore) this).loadStage(this.phase);
    }

    private void refreshView2() {
        this.refreshView(true);
    }

    /**
     * Same call as opcode 37; opcode 23 reaches it through this method.
     */
    private void replayFocus() {
        this.enterMode(stageIndex, true);
    }

    /**
     * Acts only on a unit whose cmdFlash is 19 and whose cmdShake is positive. If another unit
     * stands on its cell (cmdWait, cmdTalk), it moves to the first unoccupied neighbour.
     */
    private void relocateUnit(short[] unit) {
        if (unit[super.cmdFlash] == 19 && unit[super.cmdShake] > 0) {
            // The flag becomes 9 before the occupancy check, so it changes even when the unit
            // cannot move.
            unit[super.cmdFlash] = 9;
            if (this.findUnit(unit, unit[super.cmdWait], unit[super.cmdTalk], 0) != -1) {
                for (int i = 0; i < 8; ++i) {
                    // Neighbours are tried in dirX/dirY order and only occupancy is tested, not
                    // isBlocked. If all eight are taken, the unit keeps its cell.
                    if (this.findUnit(unit, unit[super.cmdWait] + this.dirX[i], unit[super.cmdTalk] + this.dirY[i], 0) == -1) {
                        this.setPosition(unit, unit[super.cmdWait] + this.dirX[i], unit[super.cmdTalk] + this.dirY[i]);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Scans sprites from..to inclusive. At the first unit that has flag 19, positive cmdShake and
     * hasSpriteNear(unit, 3, 3), it runs relocateUnit over the whole range and stops, so at most
     * one pass happens. Units in the range that fail relocateUnit's own test stay unchanged. When
     * from > to nothing happens, and indices outside sprites make elementAt throw.
     */
    private void relocateRange(int from, int to) {
        for (int i = from; i <= to; ++i) {
            short[] unit;
            if ((unit = (short[]) this.sprites.elementAt(i))[super.cmdFlash] != 19 || unit[super.cmdShake] <= 0 || !this.hasSpriteNear(unit, 3, 3)) continue;
            for (int j = from; j <= to; ++j) {
                short[] un_j = (short[]) this.sprites.elementAt(j);
                this.relocateUnit(un_j);
            }
            return;
        }
    }

    /**
     * Opcodes missing from the switch fall to default and count as finished. Opcodes that wait
     * return false until their condition holds, so the caller must keep calling with the same
     * cmdIndex. Opcode 3 runs the effect move, 51 the unit move and 11 the redraw below the
     * switch.
     */
    private boolean runCommand(int cmdIndex, Vector commands) {
        int[] cmd = (int[])commands.elementAt(cmdIndex);
        // Commands that leave the switch fall through: move an effect, then a sprite, then redraw a sprite frame.
        moveBlock: {
            effectBlock: {
                switch (cmd[0]) {
                    case 1: {
                        // Opcode 1 creates an effect and appends it. Slot cmdReturn gets its own
                        // index, slot 16 gets cmd[6], and slots 17 and 18 keep cmd[1] and cmd[2].
                        short[] sp = this.createSprite(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]);
                        // The size before adding is the index the effect will occupy. With two
                        // effects present, the new one gets 2 and sits at elementAt(2). Opcode 27
                        // restarts this numbering by replacing effects.
                        sp[super.cmdReturn] = (short)this.effects.size();
                        sp[16] = (short)cmd[6];
                        sp[17] = (short)cmd[1];
                        sp[18] = (short)cmd[2];
                        this.effects.addElement(sp);
                        return true;
                    }
                    case 3: {
                        // Opcode 3 leaves the switch to run the effect movement below.
                        break;
                    }
                    case 4: {
                        // Opcode 4 steps sprite cmd[1] by cmd[4] per call through updatePosition.
                        // Directions 0 and 1 move on the second axis, test cmdHide and save
                        // hero[2] into cmdSwap on finishing. Directions 2 and 3 move on the first
                        // axis, test hero[1] and save it into cmdRemove.
                        short[] hero = (short[])this.sprites.elementAt(cmd[1]);
                        int i = 0;
                        int j = 0;
                        switch (cmd[2]) {
                            case 0: {
                                j = -cmd[4];
                                if (super.hasWon) {
                                    // When hasWon is set, the whole move finishes in one call.
                                    // This loop ends only if updatePosition moves the tested value
                                    // toward the limit, so cmd[4] must be positive.
                                    while (hero[super.cmdHide] >= cmd[3]) {
                                        this.updatePosition(hero, i, j);
                                    }
                                    hero[super.cmdSwap] = hero[2];
                                    return true;
                                }
                                // Without hasWon, each call makes one step and returns false while
                                // the limit still holds. For direction 2 with hero[1] = 100, limit
                                // 80 and step 8, three calls would move it through 92, 84 and 76.
                                // The fourth call sees 76 < 80 and finishes.
                                if (hero[super.cmdHide] >= cmd[3]) {
                                    this.updatePosition(hero, i, j);
                                    return false;
                                }
                                hero[super.cmdSwap] = hero[2];
                                return true;
                            }
                            case 1: {
                                j = cmd[4];
                                if (super.hasWon) {
                                    while (hero[super.cmdHide] <= cmd[3]) {
                                        this.updatePosition(hero, i, j);
                                    }
                                    hero[super.cmdSwap] = hero[2];
                                    return true;
                                }
                                if (hero[super.cmdHide] <= cmd[3]) {
                                    this.updatePosition(hero, i, j);
                                    return false;
                                }
                                hero[super.cmdSwap] = hero[2];
                                return true;
                            }
                            case 2: {
                                j = -cmd[4];
                                if (super.hasWon) {
                                    while (hero[1] >= cmd[3]) {
                                        this.updatePosition(hero, j, i);
                                    }
                                    hero[super.cmdRemove] = hero[1];
                                    return true;
                                }
                                if (hero[1] >= cmd[3]) {
                                    this.updatePosition(hero, j, i);
                                    return false;
                                }
                                hero[super.cmdRemove] = hero[1];
                                return true;
                            }
                            case 3: {
                                j = cmd[4];
                                if (super.hasWon) {
                                    while (hero[1] <= cmd[3]) {
                                        this.updatePosition(hero, j, i);
                                    }
                                    hero[super.cmdRemove] = hero[1];
                                    return true;
                                }
                                if (hero[1] <= cmd[3]) {
                                    this.updatePosition(hero, j, i);
                                    return false;
                                }
                                hero[super.cmdRemove] = hero[1];
                                return true;
                            }
                        }
                        break;
                    }
                    case 11: {
                        break moveBlock;
                    }
                    case 16: {
                        this.lastIndex = cmd[1];
                        // Opcode 16 opens a prompt with a cursor sprite built from frame cmd[2].
                        // Unlike opcode 29, it also sets attacking and stores lastIndex.
                        this.cursorPos = this.renderer.createSprite(0, 0, 19, cmd[2], 1, 0, -1, 0);
                        this.label = super.dialogLines[cmd[3]];
                        this.confirmed = true;
                        this.attacking = true;
                        this.battleStarted = false;
                        if (cmd.length > 4 && cmd[4] == 1) {
                            this.labelWide = true;
                        } else {
                            this.labelWide = false;
                        }
                        return true;
                    }
                    case 17: {
                        // Opcode 17 waits until something sets battleStarted, but completes at
                        // once when hasLost is set.
                        if (super.hasLost) {
                            return true;
                        }
                        return this.battleStarted;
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
                        // inputLocked picking sprites or effects.
                        if (this.inputLocked) {
                            img = (short[])this.sprites.elementAt(cmd[1]);
                        } else {
                            img = (short[])this.effects.elementAt(cmd[1]);
                        }
                        this.renderer.initSprite(img, cmd[2], cmd[3], 0, -1, 0);
                        return true;
                    }
                    case 20: {
                        this.confirmed = false;
                        this.menuItems = null;
                        return true;
                    }
                    case 21: {
                        short[] img;
                        if (this.inputLocked) {
                            img = (short[])this.sprites.elementAt(cmd[1]);
                        } else {
                            img = (short[])this.effects.elementAt(cmd[1]);
                        }
                        this.setCursorFromUnit(img);
                        return true;
                    }
                    case 22: {
                        // Opcode 22 finishes when resolvePhases returns false and repeats while it
                        // returns true.
                        if (!this.resolvePhases()) {
                            return true;
                        }
                        return false;
                    }
                    case 23: {
                        this.replayFocus();
                        return true;
                    }
                    case 24: {
                        short[] img_hero;
                        if (this.inputLocked) {
                            img_hero = (short[])this.sprites.elementAt(cmd[1]);
                        } else {
                            img_hero = (short[])this.effects.elementAt(cmd[1]);
                        }
                        // Opcode 24 creates the nearby animation only while animating is false. If
                        // opcode 42 left animating set, this opcode polls the old buffer instead
                        // of starting its own. Clearing animating on completion lets the next
                        // opcode 24 start fresh.
                        if (!this.animating) {
                            this.animBuffer = this.createSpriteNearby(cmd[4], cmd[5], 1, img_hero, cmd[2], cmd[3]);
                            this.animating = true;
                        }
                        if (this.animating && SpriteRenderer.isFinished(this.animBuffer)) {
                            this.animating = false;
                            return true;
                        }
                        return false;
                    }
                    case 25: {
                        this.inputLocked = cmd[1] != 0;
                        return true;
                    }
                    case 26: {
                        this.frozen = cmd[1] != 0;
                        if (this.frozen) {
                            // Opcode 26 stores the flag and, only when it is switched on, calls
                            // hasImage with flagBytes[heroLevel].
                            this.renderer.hasImage(GameCore.flagBytes[GameCore.heroLevel]);
                        }
                        return true;
                    }
                    case 27: {
                        // Opcode 27 replaces sprites when cmd[1] is 0 and effects for any other
                        // value. Indices held by later commands then refer to the new, empty
                        // vector.
                        if (cmd[1] == 0) {
                            this.sprites = null;
                            this.sprites = new Vector();
                        } else {
                            this.effects = null;
                            this.effects = new Vector();
                        }
                        return true;
                    }
                    case 28: {
                        this.cursorVisible = (cmd[1] != 0);
                        return true;
                    }
                    case 29: {
                        this.label = super.dialogLines[cmd[1]];
                        this.confirmed = true;
                        this.battleStarted = false;
                        this.attacking = false;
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
                            this.setStageFlag(true);
                        } else if (cmd[1] == 0) {
                            this.setStageFlag(false);
                        }
                        return true;
                    }
                    case 32: {
                        short[] unit = (short[])this.sprites.elementAt(cmd[1]);
                        unit[super.cmdFlash] = (short)cmd[2];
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
                            if (this.findUnit(host, host[super.cmdWait], host[super.cmdTalk], 0) != -1) {
                                for (int j = 0; j < 8; ++j) {
                                    if (this.findUnit(host, host[super.cmdWait] + this.dirX[j], host[super.cmdTalk] + this.dirY[j], 0) == -1) {
                                        this.setPosition(host, host[super.cmdWait] + this.dirX[j], host[super.cmdTalk] + this.dirY[j]);
                                        host[super.cmdFlash] = (short)cmd[1];
                                        break;
                                    }
                                }
                            } else {
                                host[super.cmdFlash] = (short)cmd[1];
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
                        // Opcode 40 resets cmdShake and cmdSet to the plain levelStats base
                        // values, without the bonus slots that opcode 53 adds.
                        this.fillFrameLines(host);
                        host[super.cmdShake] = levelStats[host[super.cmdRandom]][host[super.cmdMove]][2];
                        host[super.cmdSet] = levelStats[host[super.cmdRandom]][host[super.cmdMove]][3];
                        return true;
                    }
                    case 41: {
                        this.refreshView2();
                        return true;
                    }
                    case 42: {
                        // Opcode 42 starts the animation only while done is false. A second opcode
                        // 42 before opcode 44 clears done only polls the existing buffer.
                        if (!this.done) {
                            this.animBuffer = this.startAnimation(cmd[1], cmd[2], 1);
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
                        ((cylalio.mobile.nokia.splash.MainCanvas) this).resetMenu();
                        ((cylalio.mobile.nokia.splash.MainCanvas) this).selectPlayer(cmd[1]);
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
                        this.abort = true;
                        return true;
                    }
                    case 50: {
                        this.mode = 16;
                        return true;
                    }
                    case 51: {
                        break effectBlock;
                    }
                    case 52: {
                        // Opcode 52 resets the turn when checkScriptedEvent accepts stageIndex,
                        // and otherwise sets mode to 16.
                        if (this.checkScriptedEvent(this.stageIndex)) {
                            this.resetTurn();
                        } else {
                            this.mode = 16;
                        }
                        return true;
                    }
                    case 53: {
                        // Opcode 53 stalls until opcode 49 has set abort, then plays animation 51
                        // once and waits for it. It does not clear done, so an opcode 44 must come
                        // before another one-shot animation.
                        if (this.abort) {
                            if (!this.done) {
                                this.animBuffer = this.startAnimation(51, 0, 1);
                                this.done = true;
                                this.animating = true;
                            }
                            if (SpriteRenderer.isFinished(this.animBuffer)) {
                                int i = 0;
                                while (i < this.sprites.size()) {
                                    short[] sp = (short[])this.sprites.elementAt(i);
                                    if (sp[super.cmdCamera] == 0) {
                                        // Only sprites with cmdCamera 0 are restored, to base plus
                                        // bonus. A base of 30 with a bonus of 5 yields 35.
                                        sp[super.cmdShake] = (short)(levelStats[sp[super.cmdRandom]][sp[super.cmdMove]][2] + sp[super.cmdShakeBonus]);
                                        sp[super.cmdSet] = (short)(levelStats[sp[super.cmdRandom]][sp[super.cmdMove]][3] + sp[super.cmdSetBonus]);
                                    }
                                    ++i;
                                }
                                // deepCopy's return value replaces deadQueue and commonObjects, so
                                // the vectors previously held there are no longer referenced from
                                // these fields.
                                this.deadQueue = this.deepCopy(this.idleQueue, this.deadQueue);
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
                        // records pixel slots 1 and 2 as the new move origins in cmdRemove and
                        // cmdSwap, so later move commands measure distance from here.
                        this.setPosition(from, to[super.cmdWait], to[super.cmdTalk]);
                        from[super.cmdRemove] = from[1];
                        from[super.cmdSwap] = from[2];
                        return true;
                    }
                    case 55: {
                        ((cylalio.mobile.nokia.splash.MainCanvas) this).resetMenu();
                        ((cylalio.mobile.nokia.splash.MainCanvas) this).swapPlayer(cmd[1]);
                        return true;
                    }
                    default: {
                        return true;
                    }
                }
                // Effect move for opcode 3. cmdSwap or cmdRemove holds the start coordinate, and
                // each call steps by cmd[4] until the distance travelled reaches cmd[3]. Direction
                // 0 lowers slot 2, 1 raises slot 2, 2 lowers slot 1 and 3 raises slot 1.
                short[] eff = (short[])this.effects.elementAt(cmd[1]);
                switch (cmd[2]) {
                    case 0: {
                        if (super.hasWon) {
                            eff[2] = (short)(eff[2] - (short)cmd[3]);
                            eff[super.cmdSwap] = eff[2];
                            return true;
                        }
                        // Starting at eff[2] = 50 with distance 10 and step 4, calls give 46, 42
                        // and 38, each returning false. The next call sees 12 ≥ 10, stores 38 as
                        // the new origin and returns true, overshooting by 2. With hasWon set,
                        // slot 2 jumps straight to 40.
                        if (eff[super.cmdSwap] - eff[2] < cmd[3]) {
                            eff[2] = (short)(eff[2] - (short)cmd[4]);
                            return false;
                        }
                        eff[super.cmdSwap] = eff[2];
                        return true;
                    }
                    case 1: {
                        if (super.hasWon) {
                            eff[2] = (short)(eff[2] + (short)cmd[3]);
                            eff[super.cmdSwap] = eff[2];
                            return true;
                        }
                        if (eff[2] - eff[super.cmdSwap] < cmd[3]) {
                            eff[2] = (short)(eff[2] + (short)cmd[4]);
                            return false;
                        }
                        eff[super.cmdSwap] = eff[2];
                        return true;
                    }
                    case 2: {
                        if (super.hasWon) {
                            eff[1] = (short)(eff[1] - (short)cmd[3]);
                            eff[super.cmdRemove] = eff[1];
                            return true;
                        }
                        if (eff[super.cmdRemove] - eff[1] < cmd[3]) {
                            eff[1] = (short)(eff[1] - (short)cmd[4]);
                            return false;
                        }
                        eff[super.cmdRemove] = eff[1];
                        return true;
                    }
                    case 3: {
                        if (super.hasWon) {
                            eff[1] = (short)(eff[1] + (short)cmd[3]);
                            eff[super.cmdRemove] = eff[1];
                            return true;
                        }
                        if (eff[1] - eff[super.cmdRemove] < cmd[3]) {
                            eff[1] = (short)(eff[1] + (short)cmd[4]);
                            return false;
                        }
                        eff[super.cmdRemove] = eff[1];
                        return true;
                    }
                }
            }
            // Unit move for opcode 51, following the same distance and step rules as the effect
            // move above but on sprites.
            short[] unit = (short[])this.sprites.elementAt(cmd[1]);
            switch (cmd[2]) {
                case 0: {
                    if (super.hasWon) {
                        unit[2] = (short)(unit[2] - (short)cmd[3]);
                        unit[super.cmdSwap] = unit[2];
                        return true;
                    }
                    if (unit[super.cmdSwap] - unit[2] < cmd[3]) {
                        unit[2] = (short)(unit[2] - (short)cmd[4]);
                        return false;
                    }
                    unit[super.cmdSwap] = unit[2];
                    return true;
                }
                case 1: {
                    if (super.hasWon) {
                        unit[2] = (short)(unit[2] + (short)cmd[3]);
                        unit[super.cmdSwap] = unit[2];
                        return true;
                    }
                    if (unit[2] - unit[super.cmdSwap] < cmd[3]) {
                        unit[2] = (short)(unit[2] + (short)cmd[4]);
                        return false;
                    }
                    unit[super.cmdSwap] = unit[2];
                    return true;
                }
                case 2: {
                    if (super.hasWon) {
                        unit[1] = (short)(unit[1] - (short)cmd[3]);
                        unit[super.cmdRemove] = unit[1];
                        return true;
                    }
                    if (unit[super.cmdRemove] - unit[1] < cmd[3]) {
                        unit[1] = (short)(unit[1] - (short)cmd[4]);
                        return false;
                    }
                    unit[super.cmdRemove] = unit[1];
                    return true;
                }
                case 3: {
                    if (super.hasWon) {
                        unit[1] = (short)(unit[1] + (short)cmd[3]);
                        unit[super.cmdRemove] = unit[1];
                        return true;
                    }
                    if (unit[1] - unit[super.cmdRemove] < cmd[3]) {
                        unit[1] = (short)(unit[1] + (short)cmd[4]);
                        return false;
                    }
                    unit[super.cmdRemove] = unit[1];
                    return true;
                }
            }
        }
        // Redraw for opcode 11: sets frame cmd[2] on the chosen record and keeps its current slot
        // 12 as the second frame argument.
        short[] target;
        if (this.inputLocked) {
            target = (short[])this.sprites.elementAt(cmd[1]);
        } else {
            target = (short[])this.effects.elementAt(cmd[1]);
        }
        this.renderer.initSprite(target, cmd[2], target[12], 0, -1, 0);
        return true;
    }
}
