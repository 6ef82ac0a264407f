/*
 * Unit AI and movement helpers for a grid-based stage. Units are short[] arrays kept in sprites
 * and read through index constants such as kind, hp, tileX and faction, with per-level limits in
 * the static levelStats table. Search methods choose an offset pattern from the unit's kind (eight
 * directions for kinds 2, 7 and 14, twelve-entry sets for kinds 17 and 18, four directions
 * otherwise), test each candidate tile with findUnit, and return {x, y, unit index} or null.
 * floodFill spends a movement range against getTileCost to list reachable tiles, and applyTriggers
 * restores hp or energy on event tiles from stage 5 onward. The direction arrays and levelStats
 * must be filled before any of these run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends StageBase{
    int mode=0;
    public int[] set={10,13,16,20,24,28,33,39,46,53,62,80,100};
    public int[] bias2={0,7,15,22,30};
    public int[] bias={0,1,2,3,4};
    int[][] levels={{0,4},{0,4},{0,4},
        {1,4},{1,4},{1,4},{1,4},{1,4},{1,4},
        {0,4},{0,4},{0,4},{1,4},{1,4},{1,4},
        {1,5},
        {1,4},{1,4},{1,4}};
    short[][] dataRows=null;
    short[][] extraRows=null;
    short[][][] dataLayers=null;
    boolean ended=false;
    boolean halted=false;
    boolean pending=false;
    boolean locked=false;
    /**
     * Unit arrays; callers pass the index returned by findUnit straight to elementAt here, and
     * search results carry that index as their third element.
     */
    Vector sprites=new Vector();
    /**
     * Effect arrays added by applyTriggers: element 16 holds the amount restored and element 17 is
     * 0 for hp or 1 for energy.
     */
    Vector effectList=new Vector();
    int areaIndex=0;
    int stageIndex=0;
    int mapWidth;
    int mapHeight;
    /**
     * Offset tables are not set in this class; dirDx/dirDy need 8 entries, ringDx/ringDy and
     * arcDx/arcDy 12, and dirX/dirY 4, or the search loops index past their ends.
     */
    int[] dirDx;
    int[] dirDy;
    int[] ringDx;
    int[] ringDy;
    int[] arcDx;
    int[] arcDy;
    int[] dirX;
    int[] dirY;
    /**
     * Indexed as [level][kind][stat]; stat 0 is read by isBelowMinimum, 2 and 3 are base maximum
     * hp and energy, and 5 is the isWeak threshold.
     */
    public static short[][][] levelStats;

    private static short[] loadLevelRecords(String recordName){
        RecordStore database=null;
        DataInputStream dis=null;
        short[] retrival=null;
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
                retrival=new short[data.length>>1];
                for(int i=0;i<data.length>>1;i++){//read the first record as shorts.
                    retrival[i]=dis.readShort();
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
        }return retrival;
    }
    private boolean isWeak(short[] s){//kinds 6 and 7 never count; others when hp is below the level's threshold.
        if(s[kind]==6||s[kind]==7) return false;
        // Example: threshold 10 with hp 9 answers true; hp 10 answers false.
        if(s[hp]<levelStats[s[level]][s[kind]][5]) return true;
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
                if(s[tileX]==eventTable[areaIndex][stageIndex][0][i][0]
                        &&s[tileY]==eventTable[areaIndex][stageIndex][0][i][1]){
                    short[] temp;
                    temp=createOffsetSprite(24,0,1,s,0,-20,2);
                    // Amount is (level+1)*5, so a level-2 unit gains 15 hp.
                    temp[16]=(short)((s[level]+1)*5);temp[17]=0;
                    effectList.addElement(temp);
                    s[hp]+=temp[16];//hp is increased.
                    // Example: base 40 plus bonus 5 caps at 45, so hp 42 + 15 = 57 is cut to 45.
                    if(s[hp]>levelStats[s[level]][s[kind]][2]+s[hpBonus]){//hp cannot exceed its maximum.
                        s[hp]=(short)(levelStats[s[level]][s[kind]][2]+s[hpBonus]);}
                }
            }
        }if(eventTable[areaIndex][stageIndex][1]!=null){
            for(i=0;i<eventTable[areaIndex][stageIndex][1].length;i++){
                if(s[tileX]==eventTable[areaIndex][stageIndex][1][i][0]
                        &&s[tileY]==eventTable[areaIndex][stageIndex][1][i][1]){
                    short[] temp;
                    temp=createOffsetSprite(24,0,1,s,0,-20,2);
                    temp[16]=(short)((s[level]+1)*3);temp[17]=1;
                    effectList.addElement(temp);
                    s[energy]+=temp[16];//energy is increased.
                    if(s[energy]>levelStats[s[level]][s[kind]][3]+s[energyBonus]){//energy cannot exceed its maximum.
                        s[energy]=(short)(levelStats[s[level]][s[kind]][3]+s[energyBonus]);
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
                int dis=manhattanDistance(s[tileX],s[tileY],eventTable[areaIndex][stageIndex][sprOffset][i][0],eventTable[areaIndex][stageIndex][sprOffset][i][1]);
                if(minDistance>dis){minDistance=dis;choice=i;}
            }
        }return choice;}
    private Vector findLargestGroup(short[] s,Vector beGroup,short[] offsets,int range){//free points in range of beGroup covering the most units by offsets.
        int maxScore=0;
        Vector selections=new Vector();
        for(int j=0;j<beGroup.size();j++){
            int i=((int[])beGroup.elementAt(j))[0];int i2=((int[])beGroup.elementAt(j))[1];
            // The offsets depend only on range; a radius above 3 gives the radius-3 set, and a
            // negative radius yields null, which throws here.
            int[] rangeOffsets=getRadiusOffsets(range);int maxRangeOffsetsSize=rangeOffsets.length/2;int maxOffsetsSize=offsets.length/2;
            for(int l=0;l<maxRangeOffsetsSize;l++){
                int pointX=i+rangeOffsets[l*2];int pointY=i2+rangeOffsets[l*2+1];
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
                    }temp[0]=i;temp[1]=i2;temp[2]=pointX;temp[3]=pointY;
                    selections.addElement(temp);
                }else if(score==maxScore&&maxScore>0){
                    int[] temp=new int[4+score*2];
                    for(int k=0;k<score;k++){
                        temp[4+k*2]=((int[])gridList.elementAt(k))[0];
                        temp[4+k*2+1]=((int[])gridList.elementAt(k))[1];
                    }temp[0]=i;temp[1]=i2;temp[2]=pointX;temp[3]=pointY;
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
            if(t[faction]==0&&t[tileX]-s[tileX]<dX&&t[tileX]-s[tileX]>-dX
                    &&t[tileY]-s[tileY]<dY&&t[tileY]-s[tileY]>-dY){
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
                    int depart=findUnit(s,spX,spY,0);
                    if(target!=-1&&depart==-1) return new int[]{spX,spY,target};
                }
            }else{
                
                if(isVerticalMover(s)){
                    for(int j=0;j<12;j++){
                        int target=findUnit(s,spX+ringDx[j],spY+ringDy[j],2);
                        int depart=findUnit(s,spX,spY,0);
                        if(target!=-1&&depart==-1) return new int[]{spX,spY,target};
                    }
                }else if(isHorizontalMover(s)){
                    for(int j=0;j<12;j++){
                        int target=findUnit(s,spX+arcDx[j],spY+arcDy[j],2);
                        int depart=findUnit(s,spX,spY,0);
                        if(target!=-1&&depart==-1) return new int[]{spX,spY,target};
                    }
                }else{
                    for(int j=0;j<4;j++){
                        int target=findUnit(s,spX+dirX[j],spY+dirY[j],2);
                        int depart=findUnit(s,spX,spY,0);
                        if(target!=-1&&depart==-1) return new int[]{spX,spY,target};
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
                int xpX=spX+dirDx[j];
                int xpY=spY+dirDy[j];
                int target;
                if((target=findUnit(s,xpX,xpY,2))==-1) continue;
                return new int[]{xpX,xpY,target};
            }return null;
        }else{
            if(isVerticalMover(s)){
                for(int j=0;j<12;j++){
                    int xpX=spX+ringDx[j];
                    int xpY=spY+ringDy[j];
                    int target;
                    if((target=findUnit(s,xpX,xpY,2))==-1) continue;
                    return new int[]{xpX,xpY,target};
                }return null;
            }else if(isHorizontalMover(s)){
                for(int j=0;j<12;j++){
                    int xpX=spX+arcDx[j];
                    int xpY=spY+arcDy[j];
                    int target;
                    if((target=findUnit(s,xpX,xpY,2))==-1) continue;
                    return new int[]{xpX,xpY,target};
                }return null;
            }else{
                for(int j=0;j<4;j++){
                    int xpX=spX+dirX[j];
                    int xpY=spY+dirY[j];
                    int target;
                    if((target=findUnit(s,xpX,xpY,2))==-1) continue;
                    return new int[]{xpX,xpY,target};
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
                    int depart=findUnit(s,spX,spY,0);
                    // The ally's own stats supply the minimum checked against the target's hp.
                    if(target!=-1&&depart==-1&&isBelowMinimum(s,(short[])sprites.elementAt(target))) return new int[]{spX,spY,target};
                }
            }else{
                for(int j=0;j<4;j++){
                    int target=findUnit(s,spX+dirX[j],spY+dirY[j],2);
                    int depart=findUnit(s,spX,spY,0);
                    if(target!=-1&&depart==-1&&isBelowMinimum(s,(short[])sprites.elementAt(target))) return new int[]{spX,spY,target};
                }
            }
        }return null;
    }private Vector getNeighbors(short[] s){
        Vector neighbors=new Vector();
        if(s[kind]==7||s[kind]==14||s[kind]==2){
            for(int j=0;j<8;j++){//8 directions for these kinds.
                neighbors.addElement(new int[]{dirDx[j]+s[tileX],dirDy[j]+s[tileY]});}
        }else{
            for(int j=0;j<4;j++){//4 directions otherwise.
                neighbors.addElement(new int[]{dirX[j]+s[tileX],dirY[j]+s[tileY]});}
        }return neighbors;
    }
    /**
     * Kinds 2, 7 and 14; the vertical and horizontal checks are consulted only when this answers
     * false.
     */
    private boolean usesDiagonalMoves(short[] s){
        return s[kind]==7||s[kind]==14||s[kind]==2;
    }private boolean isVerticalMover(short[] s){
        return s[kind]==17;
    }private boolean isHorizontalMover(short[] s){
        return s[kind]==18;
    }private int[] findNearestTarget(short[] s){//nearest free point next to a unit of another faction, with that unit's index.
        int[] choice=null;int minDistance=Integer.MAX_VALUE;
        for(int i=0;i<sprites.size();i++){
            short[] target=(short[])sprites.elementAt(i);
            // Units of the same faction and those with role 19 are never chosen.
            if(s[faction]!=target[faction]&&target[role]!=19){
                if(usesDiagonalMoves(s)){
                    for(int j=0;j<8;j++){
                        if(findUnit(s,target[tileX]+dirDx[j],target[tileY]+dirDy[j],0)!=-1) continue;
                        if(s[kind]!=17&&isBlocked(target[tileX]+dirDx[j],target[tileY]+dirDy[j])) continue;
                        int dis=manhattanDistance(s[tileX],s[tileY],target[tileX]+dirDx[j],target[tileY]+dirDy[j]);
                        // The comparison is strict, so on equal distances the first target and
                        // direction found wins; null means no free tile was found.
                        if(dis<minDistance){choice=new int[]{target[tileX]+dirDx[j],target[tileY]+dirDy[j],i};minDistance=dis;}
                    }
                }else if(isVerticalMover(s)){
                    // Candidates for kind 17 are filtered only by occupancy, not by isBlocked.
                    for(int j=0;j<12;j++){
                        if(findUnit(s,target[tileX]+ringDx[j],target[tileY]+ringDy[j],0)!=-1) continue;
                        int dis=manhattanDistance(s[tileX],s[tileY],target[tileX]+ringDx[j],target[tileY]+ringDy[j]);
                        if(dis<minDistance){choice=new int[]{target[tileX]+ringDx[j],target[tileY]+ringDy[j],i};minDistance=dis;}
                    }
                }else if(isHorizontalMover(s)){
                    for(int j=0;j<12;j++){
                        if(findUnit(s,target[tileX]+arcDx[j],target[tileY]+arcDy[j],0)!=-1) continue;
                        if(isBlocked(target[tileX]+arcDx[j],target[tileY]+arcDy[j])) continue;
                        int dis=manhattanDistance(s[tileX],s[tileY],target[tileX]+arcDx[j],target[tileY]+arcDy[j]);
                        if(dis<minDistance){choice=new int[]{target[tileX]+arcDx[j],target[tileY]+arcDy[j],i};minDistance=dis;}
                    }
                }else{
                    for(int j=0;j<4;j++){
                        if(findUnit(s,target[tileX]+dirX[j],target[tileY]+dirY[j],0)!=-1) continue;
                        if(isBlocked(target[tileX]+dirX[j],target[tileY]+dirY[j])) continue;
                        int dis=manhattanDistance(s[tileX],s[tileY],target[tileX]+dirX[j],target[tileY]+dirY[j]);
                        if(dis<minDistance){choice=new int[]{target[tileX]+dirX[j],target[tileY]+dirY[j],i};minDistance=dis;}
                    }
                }
            }
        }return choice;}
    /**
     * Kinds 6, 7, 13, 14, 17 and 18 answer false; every other kind, including any not listed,
     * answers true.
     */
    private boolean canBeMoved(short[] s){
        switch(s[kind]){
        case 13:case 14:case 17:case 18:
        case 6:case 7:return false;
        }return true;
    }private boolean isSolid(short[] s){
        switch(s[kind]){
        case 3:case 4:case 12:case 15:case 8:case 5:
            return true;
        }return false;
    }private boolean isBelowMinimum(short[] ally,short[] s){//true if s's hp is below ally's level value at index 0.
        // Example: if the ally's stat 0 is 12, hp 10 answers true and hp 12 answers false.
        if(s[hp]-levelStats[ally[level]][ally[kind]][0]<0) return true;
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
                int nextRange=attacker[kind]!=17?curEntry[2]-(getTileCost(XCoord,YCoord,ignoreTerrain)):curEntry[2]-1;
                int alreadyCheck=indexOfPointFrom(XCoord,YCoord,i,topIndex,visited);
                int realAlready=indexOfPoint(XCoord,YCoord,i,visited);
                // A tile is accepted when passable (or terrain ignored), free of units (or
                // occupancy ignored), affordable, and not already found by indexOfPoint.
                if((ignoreTerrain||!isBlocked(XCoord,YCoord))&&(ignoreOccupied||findUnit(attacker,XCoord,YCoord,2)==-1)&&nextRange>=0&&realAlready<=-1){
                    // A tile already queued after the current entry keeps the smaller of its
                    // stored and new leftover range.
                    if(alreadyCheck>-1){int[] oCurEntry=(int[])visited.elementAt(alreadyCheck);
                        if(nextRange<oCurEntry[2]) oCurEntry[2]=nextRange;}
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
            if(director.tileAt(0,x,y)!=23&&director.tileAt(0,x,y)!=24) return 1;
            return 2;
        case 5:case 6:case 7://tile 7 costs 2.
            if(director.tileAt(0,x,y)==7) return 2;
            return 1;
        default:return 1;
        }
    }
}
