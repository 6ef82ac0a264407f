/*
 * Loads a stage's units as short[] records and runs scripted events on them based on unit health
 * and proximity. loadLevels turns each row of MapLevel.sharedTableB into a record through
 * createTile, stores it in the sprites vector at that row's index, copies its starting values from
 * levelStats, then drops the shared table. evaluateState then fetches records by fixed vector
 * index for the current stageIndex, so the table order and the stage number must match. Its
 * reactions relocate groups of units, restore values, move a unit to a free neighbouring cell, set
 * phase and call resetTurn. resetCache builds a small template map, and initBanner and drawBanner
 * create and paint a sprite chosen by difficulty.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.direct.MapLevel;

public final class GameScreen extends StageBase{
    int mode=0;
    /**
     * Thirteen non-decreasing values from 10 to 48; baseDamages and attackTable also hold thirteen
     * entries each, so an index that is valid in one of the three tables is valid in all of them.
     */
    public int[] attackValues={10,11,12,14,16,19,22,25,28,32,38,42,48};
    public int[] baseDamages={6,8,10,12,14,17,20,23,28,32,37,48,60};
    public int[] attackTable={10,13,16,20,24,28,33,39,46,53,62,80,100};
    /**
     * Ten ascending values ending at 5000.
     */
    public int[] expThresholds={90,220,396,656,1016,1492,2101,2911,3951,5000};
    /**
     * One row per kind, indexed by column 0 of each MapLevel.sharedTableB row, so kinds must lie
     * in 0..18. Column 0 becomes the slot type, stored at cmdCamera, and decides in loadLevels
     * whether stats are copied from levelStats. Column 1 is 4 for every kind except kind 15, which
     * has 5.
     */
    int[][] itemSlots={{0,4},{0,4},{0,4},{1,4},{1,4},{1,4},{1,4},{1,4},{1,4},{0,4},{0,4},{0,4},{1,4},{1,4},{1,4},{1,5},{1,4},{1,4},{1,4}};
    short[][] tileLayer=null;
    boolean paused=false;
    /**
     * Unit records built by loadLevels, one short[] per table row. A record's vector position
     * equals its row index and is also stored in the record at cmdReturn, which is what lets
     * evaluateState address units by fixed numbers.
     */
    Vector sprites=new Vector();
    /**
     * Maps the decimal string of a kind, such as "11", to a template tile; resetCache replaces the
     * whole table.
     */
    Hashtable cache2=new Hashtable();
    SpriteRenderer renderer;
    boolean animating=false;
    /**
     * Starts at 4. evaluateState overwrites it with 2, 3, 15, 16 or 17, and always calls resetTurn
     * right after the change.
     */
    int phase=4;
    short[][] frames;
    short[] currentSeq;
    short[][] attackSprites;
    short[][] layout;
    short[] banner;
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
    boolean autoPlay;
    boolean bottomDone;
    int stageIndex=0;
    /**
     * Pixel offset that loadLevels adds to every tile position; it is static, so all instances
     * share it.
     */
    static int offsetX;
    static int offsetY;
    short[] bannerSprite;
    /**
     * Index into the three-entry table in initBanner, so it must be 0, 1 or 2.
     */
    int difficulty;
    /**
     * Neighbour offsets read in pairs at indices 0..7. Both arrays need at least eight entries
     * before evaluateState searches for a free cell.
     */
    int[] dirX;
    int[] dirY;

    /**
     * Indexed as [cmdRandom value][cmdMove value][k]. Entry 2 is copied into cmdShake and entry 3
     * into cmdSet whenever a unit is loaded or restored. Entry 2 plus the unit's cmdUnlock gives
     * the full value that all the thresholds below are taken from.
     */
    public static short[][][] levelStats;

    // Scripted per-stage reactions to unit health and proximity
    private void evaluateState(short[] state){

        // Only stages 0 to 7 have a branch; any other stageIndex does nothing. Every branch reads
        // units by absolute vector index, so it assumes sprites was loaded from that stage's
        // table, and it throws ArrayIndexOutOfBoundsException if the vector is shorter.
        if(this.stageIndex==0){
            short[] firstUnit=(short[])this.sprites.elementAt(6);
            short[] activeUnit=(short[])this.sprites.elementAt(7);
            short[] unit;
            // These inclusive ranges are passed to relocateRange on every call, whatever the
            // values checked below.
            this.relocateRange(9,12);
            this.relocateRange(13,16);
            this.relocateRange(17,20);
            this.relocateRange(23,26);
            this.relocateRange(27,30);
            // The full value is levelStats[..][..][2] + cmdUnlock, halved with integer division.
            // For example 40 + 6 = 46 gives 23, so the unit at 33 is relocated once cmdShake
            // reaches 23 or less. The test repeats on every later call while the condition still
            // holds.
            int halfHp=(levelStats[firstUnit[this.cmdRandom]][firstUnit[this.cmdMove]][2]+firstUnit[this.cmdUnlock])/2;
            if(firstUnit[this.cmdShake]<=halfHp) {
                unit=(short[])this.sprites.elementAt(33);
                this.relocateUnit(unit);
            }
            halfHp=(levelStats[activeUnit[this.cmdRandom]][activeUnit[this.cmdMove]][2]+activeUnit[this.cmdUnlock])/2;
            if(activeUnit[this.cmdShake]<=halfHp) {
                for(int idx=21;idx<=22;++idx) {
                    unit=(short[])this.sprites.elementAt(idx);
                    this.relocateUnit(unit);
                }
            }

            // The product is taken before dividing because 3/10 alone is 0 in integer math. For
            // example 46 * 3 = 138, and 138 / 10 = 13.
            int retreatHp1 = ((levelStats[firstUnit[this.cmdRandom]][firstUnit[this.cmdMove]][2]
                    + firstUnit[this.cmdUnlock]) * 3) / 10;
            int retreatHp2 = ((levelStats[activeUnit[this.cmdRandom]][activeUnit[this.cmdMove]][2]
                    + activeUnit[this.cmdUnlock]) * 3) / 10;
            // At the 3/10 threshold the unit gets cmdFlash 9, is refilled to its full value and is
            // set to frame 1, then the phase changes and the turn resets. The half-value tests
            // above run first in the same call, so a single drop from above 23 to 13 triggers
            // both.
            if(firstUnit[this.cmdShake]<=retreatHp1) {
                firstUnit[this.cmdFlash]=9;
                firstUnit[this.cmdShake]=(short)(levelStats[firstUnit[this.cmdRandom]][firstUnit[this.cmdMove]][2]+firstUnit[this.cmdUnlock]);
                this.renderer.initSprite(firstUnit,1,2,0,-1,0);
                this.phase=2;
                this.resetTurn();

            }

            // If both units reach their thresholds in one call, resetTurn runs twice and phase
            // ends as 3.
            if(activeUnit[this.cmdShake]<=retreatHp2) {
                activeUnit[this.cmdFlash]=9;
                activeUnit[this.cmdShake]=(short)(levelStats[activeUnit[this.cmdRandom]][activeUnit[this.cmdMove]][2]+activeUnit[this.cmdUnlock]);
                this.renderer.initSprite(activeUnit,1,2,0,-1,0);
                this.phase=3;
                this.resetTurn();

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
            // Stage 3 reacts to the record passed in. A record with cmdMove 3 whose cmdFlash is
            // not 19 brings back the unit at 7, but only if that unit's cmdFlash is 19.
            if(state[this.cmdMove]==3&&state[this.cmdFlash]!=19) {
                if(secondUnit[this.cmdFlash]==19) {
                    secondUnit[this.cmdFlash]=9;
                    // This restore uses the raw levelStats values without adding cmdUnlock, unlike
                    // the refills in stages 0, 4 and 7.
                    secondUnit[this.cmdShake]=levelStats[secondUnit[this.cmdRandom]][secondUnit[this.cmdMove]][2];
                    secondUnit[this.cmdSet]=levelStats[secondUnit[this.cmdRandom]][secondUnit[this.cmdMove]][3];
                    // When findUnit reports an occupant (anything other than -1), the eight
                    // neighbours are tried in dirX/dirY order and the first free one is taken. If
                    // all eight are occupied, the unit stays on the shared cell.
                    if(this.findUnit(secondUnit,secondUnit[this.cmdWait],secondUnit[this.cmdTalk],0)!=-1) {
                        for(int dir=0;dir<8;++dir) {
                            if(this.findUnit(secondUnit,secondUnit[this.cmdWait]+this.dirX[dir],secondUnit[this.cmdTalk]+this.dirY[dir],0)==-1) {
                                this.setPosition(secondUnit,secondUnit[this.cmdWait]+this.dirX[dir],secondUnit[this.cmdTalk]+this.dirY[dir]);
                                break;
                            }
                        }
                    }

                    secondUnit[this.cmdSpawn]=1;
                    // cmdSpawn was just set to 1; adjustIndex turns that into frame 0 for kind 16
                    // and leaves it as 1 for every other kind.
                    frame=adjustIndex(secondUnit[this.cmdMove],secondUnit[this.cmdSpawn]);
                    this.renderer.initSprite(secondUnit,frame,2,0,-1,0);
                }

            }

            if(state[this.cmdMove]==4&&state[this.cmdFlash]!=19) {
                if(firstUnit[this.cmdFlash]==19) {
                    firstUnit[this.cmdFlash]=9;
                    firstUnit[this.cmdShake]=levelStats[firstUnit[this.cmdRandom]][firstUnit[this.cmdMove]][2];
                    firstUnit[this.cmdSet]=levelStats[firstUnit[this.cmdRandom]][firstUnit[this.cmdMove]][3];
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

                    if(this.findUnit(firstUnit,firstUnit[this.cmdWait],firstUnit[this.cmdTalk],0)!=-1) {
                        for(idx=0;idx<8;++idx) {
                            if(this.findUnit(firstUnit,firstUnit[this.cmdWait]+this.dirX[idx],firstUnit[this.cmdTalk]+this.dirY[idx],0)==-1) {
                                this.setPosition(firstUnit,firstUnit[this.cmdWait]+this.dirX[idx],firstUnit[this.cmdTalk]+this.dirY[idx]);
                                break;
                            }
                        }
                    }

                    firstUnit[this.cmdSpawn]=1;
                    frame=adjustIndex(firstUnit[this.cmdMove],firstUnit[this.cmdSpawn]);
                    this.renderer.initSprite(firstUnit,frame,2,0,-1,0);
                }

                // This return runs whenever the record has cmdMove 4 and cmdFlash not 19, even
                // when unit 6 was not brought back. On such calls the proximity groups below are
                // skipped.
                this.phase=15;
                this.resetTurn();
                return;
            }

            for(int idx=29;idx<=32;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                // Unlike stages 1 and 2, a group here triggers only from a member whose cmdFlash
                // is 19, whose cmdShake is positive, and which has a sprite nearby.
                if(unit[this.cmdFlash]==19&&unit[this.cmdShake]>0&&this.hasSpriteNear(unit,3,3)) {
                    for(int other=29;other<=32;++other) {
                        unit=(short[])this.sprites.elementAt(other);
                        this.relocateUnit(unit);
                    }
                    break;
                }
            }

            for(int idx=35;idx<=38;++idx) {
                unit=(short[])this.sprites.elementAt(idx);
                if(unit[this.cmdFlash]==19&&unit[this.cmdShake]>0&&this.hasSpriteNear(unit,3,3)) {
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
            int retreatHp1=(levelStats[secondUnit[this.cmdRandom]][secondUnit[this.cmdMove]][2]+secondUnit[this.cmdUnlock])/2;
            int retreatHp2=(levelStats[firstUnit[this.cmdRandom]][firstUnit[this.cmdMove]][2]+firstUnit[this.cmdUnlock])*2/5;
            if(secondUnit[this.cmdShake]<=retreatHp1) {
                secondUnit[this.cmdFlash]=9;
                secondUnit[this.cmdShake]=(short)(levelStats[secondUnit[this.cmdRandom]][secondUnit[this.cmdMove]][2]+secondUnit[this.cmdUnlock]);
                this.renderer.initSprite(secondUnit,1,2,0,-1,0);
                this.phase=16;
                this.resetTurn();
            } else {
                // Reinforcements appear only while unit 6's cmdFlash is not 19 and grid is still
                // present; nulling grid afterwards makes this happen once.
                if(firstUnit[this.cmdFlash]!=19&&firstUnit[this.cmdShake]<=retreatHp2&&this.grid!=null) {
                    for(idx=0;idx<this.grid.length;++idx) {
                        short[] reinforcement=(short[])this.sprites.elementAt(this.grid[idx][0]);
                        reinforcement[this.cmdFlash]=9;
                        reinforcement[this.cmdShake]=levelStats[reinforcement[this.cmdRandom]][reinforcement[this.cmdMove]][2];
                        reinforcement[this.cmdSet]=levelStats[reinforcement[this.cmdRandom]][reinforcement[this.cmdMove]][3];
                        reinforcement[this.cmdWait]=this.grid[idx][1];
                        reinforcement[this.cmdTalk]=this.grid[idx][2];
                        reinforcement[this.cmdSpawn]=1;
                        // The grid cell is applied before findUnit runs, so the occupancy test
                        // checks the cell from the grid row. initSprite runs before any move to a
                        // neighbouring cell.
                        this.setPosition(reinforcement,reinforcement[this.cmdWait],reinforcement[this.cmdTalk]);
                        int frame=adjustIndex(reinforcement[this.cmdMove],reinforcement[this.cmdSpawn]);
                        this.renderer.initSprite(reinforcement,frame,2,0,-1,0);
                        if(this.findUnit(reinforcement,reinforcement[this.cmdWait],reinforcement[this.cmdTalk],0)!=-1) {
                            for(int dir=0;dir<8;++dir) {
                                if(this.findUnit(reinforcement,reinforcement[this.cmdWait]+this.dirX[dir],reinforcement[this.cmdTalk]+this.dirY[dir],0)==-1) {
                                    this.setPosition(reinforcement,reinforcement[this.cmdWait]+this.dirX[dir],reinforcement[this.cmdTalk]+this.dirY[dir]);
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
            // cmdFlash 9 on the members whose cmdShake is positive; members at 0 or below are left
            // as they are.
            if(this.hasSpriteNear((short[])this.sprites.elementAt(20),7,7)) {
                for(int index1=20;index1<=24;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    if(unit[this.cmdShake]>0) {
                        unit[this.cmdFlash]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(27),7,7)) {
                for(int index1=27;index1<=30;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    if(unit[this.cmdShake]>0) {
                        unit[this.cmdFlash]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(39),7,7)) {
                for(int index1=39;index1<=41;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    if(unit[this.cmdShake]>0) {
                        unit[this.cmdFlash]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(34),7,7)) {
                for(int index1=34;index1<=35;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    if(unit[this.cmdShake]>0) {
                        unit[this.cmdFlash]=9;
                    }
                }
            }

            if(this.hasSpriteNear((short[])this.sprites.elementAt(43),7,7)) {
                for(int index1=43;index1<=44;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    if(unit[this.cmdShake]>0) {
                        unit[this.cmdFlash]=9;
                    }
                }
            }

            // Unit 9 acts as the trigger for group 31 to 33 and is marked the same way, but only
            // if its own cmdShake is positive.
            unit=(short[])this.sprites.elementAt(9);
            if(this.hasSpriteNear(unit,7,7)) {
                if(unit[this.cmdShake]>0) {
                    unit[this.cmdFlash]=9;
                }

                for(int index1=31;index1<=33;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    if(unit[this.cmdShake]>0) {
                        unit[this.cmdFlash]=9;
                    }
                }
            }
        }else if(this.stageIndex==7){
            // Stage 7 relocates 11 to 18 on every call, then checks the unit at 6 against the half
            // and 3/10 thresholds, each tied to its own one-shot flag.
            this.relocateRange(11,18);
            short[] leader=(short[])this.sprites.elementAt(6);

            int retreatHp1=(levelStats[leader[this.cmdRandom]][leader[this.cmdMove]][2]+leader[this.cmdUnlock])/2;
            int retreatHp2=(levelStats[leader[this.cmdRandom]][leader[this.cmdMove]][2]+leader[this.cmdUnlock])*3/10;
            short[] unit;
            int frame;
            // The half branch moves the unit to cell (6,32), relocates 25 to 32, clears animating
            // and returns. Because of that return, the 3/10 branch can only run on a later call,
            // even if both thresholds are crossed at once.
            if(leader[this.cmdShake]<=retreatHp1 && this.autoPlay) {
                this.autoPlay=false;
                leader[this.cmdSpawn]=1;
                leader[this.cmdFlash]=9;
                frame=adjustIndex(leader[this.cmdMove],leader[this.cmdSpawn]);
                this.renderer.initSprite(leader,frame,2,0,-1,0);
                this.setPosition(leader,6,32);
                if(this.findUnit(leader,leader[this.cmdWait],leader[this.cmdTalk],0)!=-1) {
                    for(int dir=0;dir<8;++dir) {
                        if(this.findUnit(leader,leader[this.cmdWait]+this.dirX[dir],leader[this.cmdTalk]+this.dirY[dir],0)==-1) {
                            this.setPosition(leader,leader[this.cmdWait]+this.dirX[dir],leader[this.cmdTalk]+this.dirY[dir]);
                            break;
                        }
                    }
                }

                for(int index1=25;index1<=32;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    this.relocateUnit(unit);
                }

                this.phase=17;
                this.resetTurn();
                this.animating=false;
                return;
            }
            // The 3/10 branch moves the unit to cell (27,40) and relocates 33 to 40. Unlike the
            // half branch, it leaves animating unchanged and does not return.
            if(leader[this.cmdShake]<=retreatHp2 && this.bottomDone){
                this.bottomDone=false;
                leader[this.cmdSpawn]=1;
                leader[this.cmdFlash]=9;
                frame=adjustIndex(leader[this.cmdMove],leader[this.cmdSpawn]);
                this.renderer.initSprite(leader,frame,2,0,-1,0);
                this.setPosition(leader,27,40);
                if(this.findUnit(leader,leader[this.cmdWait],leader[this.cmdTalk],0)!=-1) {
                    for(int dir=0;dir<8;++dir) {
                        if(this.findUnit(leader,leader[this.cmdWait]+this.dirX[dir],leader[this.cmdTalk]+this.dirY[dir],0)==-1) {
                            this.setPosition(leader,leader[this.cmdWait]+this.dirX[dir],leader[this.cmdTalk]+this.dirY[dir]);
                            break;
                        }
                    }
                }

                for(int index1=33;index1<=40;++index1) {
                    unit=(short[])this.sprites.elementAt(index1);
                    this.relocateUnit(unit);
                }

                this.phase=17;
                this.resetTurn();
            }
        }

    }

    /**
     * Returns true only when every unit in the inclusive range has cmdShake at or below 0 and
     * cmdFlash equal to 19. An empty range (fromIdx greater than toIdx) also returns true.
     */
    private boolean isRangeEmpty(int fromIdx, int toIdx) {

        short[] unit;
        for(int idx=fromIdx;idx<=toIdx;++idx) {
            if((unit=(short[])this.sprites.elementAt(idx))[this.cmdShake]>0||unit[this.cmdFlash]!=19) {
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
        this.cache2=null;
        this.cache2=new Hashtable();
        short[] tile;
        short[] kinds=new short[]{0,2,11,1,9,10};

        for(int idx=0;idx<kinds.length;++idx) {
            tile=this.createTile(0,0,0,0,0,0,kinds[idx],0,0,1,0,0);
            this.cache2.put(""+kinds[idx],tile);
        }

    }

    /**
     * Converts every MapLevel.sharedTableB row into a record, in order, then sets the shared table
     * to null. Calling this again before the table is refilled throws NullPointerException when
     * its length is read. Row columns read here: 0 kind, 1 column, 2 row, 3 state, 4 frame field,
     * 7 the value stored at cmdRandom.
     */
    private void loadLevels() {
        this.sprites=null;
        this.sprites=new Vector();

        for(int idx=0;idx<MapLevel.sharedTableB.length;++idx) {
            // Garbage collection is requested before the last row and whenever a tile of kind 5 is
            // created; this does not change the records produced.
            if(idx==MapLevel.sharedTableB.length-1) {
                System.gc();
            }

            short kind=MapLevel.sharedTableB[idx][0];
            int slotType=itemSlots[kind][0];
            short unitState=MapLevel.sharedTableB[idx][3];
            short col=MapLevel.sharedTableB[idx][1];
            short row=MapLevel.sharedTableB[idx][2];

            short[] entry=MapLevel.sharedTableB[idx];
            // sharedTableA[kind][0] is passed as the sprite id, and the start frame goes through
            // adjustIndex, so kind 16 always starts at frame 0.
            short[] tile=this.createTile(col,row,offsetX,offsetY,unitState,MapLevel.sharedTableB[idx][4],kind,adjustIndex(kind,MapLevel.sharedTableB[idx][4]),MapLevel.sharedTableA[kind][0],2,slotType,entry[7]);

            // The record stores its own vector index, which is also its table row.
            tile[this.cmdReturn]=(short)this.sprites.size();
            // Only slot type 0 units whose state is not 19 get stats copied; all other records
            // keep whatever createTile set.
            if(slotType==0&&unitState!=19) {
                tile[this.cmdShake]=levelStats[tile[this.cmdRandom]][tile[this.cmdMove]][2];
                tile[this.cmdSet]=levelStats[tile[this.cmdRandom]][tile[this.cmdMove]][3];
            }

            if(tile[this.cmdMove]==5) {
                System.gc();
            }

            this.sprites.addElement(tile);
        }
        MapLevel.sharedTableB=null;
    }

    /**
     * Kind 16 always gives 0 and every other kind passes the field through. For example
     * adjustIndex(16,3) = 0 and adjustIndex(4,3) = 3.
     */
    private static int adjustIndex(int mapId, int field) {
        return mapId==16?0:field;
    }

    /**
     * Creates a renderer sprite whose last argument is 48, records its start position at cmdRemove
     * and cmdSwap, and copies that into cmdShow and cmdHide, so both pairs start equal.
     */
    private short[] createSprite(int offsetX, int offsetY, int spriteId, int param4, int param5) {
        short[] sprite;
        (sprite=this.renderer.createSpriteWithSize(offsetX,offsetY,spriteId,param4,param5,0,-1,0,48))[this.cmdRemove]=(short)offsetX;
        sprite[this.cmdSwap]=(short)offsetY;
        sprite[this.cmdShow]=sprite[this.cmdRemove];
        sprite[this.cmdHide]=sprite[this.cmdSwap];
        return sprite;
    }

    /**
     * The pixel position is col * tileSize[0] + offX; with tiles 16 wide, col 5 and offX 8 give
     * 88. The grid cell is kept separately in cmdWait and cmdTalk, which evaluateState reads when
     * it looks for free cells. The parameter width is stored at cmdFlash and height at cmdSpawn.
     */
    private short[] createTile(int col, int row, int offX, int offY, int width, int height, int kind, int end, int random, int frameCount, int param11, int param12) {
        short[] tile;
        (tile=this.renderer.createSpriteWithSize(col*MapLevel.tileSize[0]+offX,row*MapLevel.tileSize[1]+offY,random,end,frameCount,0,-1,0,44))[this.cmdMove]=(short)kind;
        tile[this.cmdRandom]=(short)param12;
        tile[this.cmdSpawn]=(short)height;
        tile[this.cmdRemove]=(short)(col*MapLevel.tileSize[0]+offX);
        tile[this.cmdSwap]=(short)(row*MapLevel.tileSize[1]+offY);
        tile[this.cmdShow]=tile[this.cmdRemove];
        tile[this.cmdHide]=tile[this.cmdSwap];
        tile[this.cmdWait]=(short)col;
        tile[this.cmdTalk]=(short)row;
        tile[this.cmdFight]=(short)offX;
        tile[this.cmdHeal]=(short)offY;
        tile[this.cmdSpawn]=(short)height;
        tile[this.cmdFlash]=(short)width;
        tile[this.cmdCamera]=(short)param11;
        tile[this.cmdEnd]=(short)end;
        // cmdPause starts equal to cmdEnd, which is the start frame passed in as end.
        tile[this.cmdPause]=tile[this.cmdEnd];
        tile[this.cmdLabel]=6;
        tile[this.cmdBranch]=1;
        return tile;
    }

    /**
     * Maps difficulty 0 to frame 1, 1 to 0 and 2 to 2. A difficulty outside 0..2 throws
     * ArrayIndexOutOfBoundsException. mode is set to 31 before the sprite is built.
     */
    private void initBanner() {
        int[] frameByDifficulty=new int[]{1,0,2};
        this.mode=31;
        this.bannerSprite=this.createSprite(53,frameByDifficulty[this.difficulty],1);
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

}
