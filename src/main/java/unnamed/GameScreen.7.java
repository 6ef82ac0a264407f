/*
 * Draws the text for one element of a game screen on each call. paintItem switches on a numeric
 * kind and draws a fixed label, a counter, a wrapped paragraph or one row of a scrolling list.
 * Lists and wrapped texts are built on the first paint that needs them and are then cached in
 * fields guarded by flags such as layoutBuilt, filteredListBuilt, categoryListBuilt,
 * memberTextBuilt, descBuilt and hasNotice. Nothing in paintItem resets those flags, so they must
 * be cleared when the selection changes or the old text keeps showing. All strings come from
 * renderer.names, indexed by a group number and then an entry number.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends StageBase {
    /**
     * Read only by case 71: mode 53 shows the cmdRandom slot of activeUnit2 plus one, mode 16
     * shows the same slot of activeUnit plus one, and any other mode draws nothing.
     */
    int mode = 0;
    public int[] attackTable = { 10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62,
            80, 100 };
    int[][] itemSlots = { {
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
    boolean paused = false;
    /**
     * Supplies the names string table and the instance drawTextLines used for wrapped paragraphs;
     * single lines go through the static SpriteRenderer.drawText.
     */
    SpriteRenderer renderer;
    String label;
    int[] labelOffsets;
    /**
     * Stays null until case 101 first paints, and null is the only rebuild signal, so setting it
     * back to null makes label wrap again.
     */
    String[] menuItems;
    Vector charList;
    /**
     * Used here as a selector from 0 to 3. It picks the entry type that cases 25-28 record, the
     * name group for cases 14 and 19, and the filter passed to buildFilteredList. It is also
     * subtracted as a row offset in cases 21-24.
     */
    int phaseTimer;
    /**
     * Index of the entry that cases 25-28 found for the current phaseTimer, or -1 when none
     * matched; case 19 draws nothing on -1.
     */
    int cursorX;
    int altScroll;
    /**
     * First visible row of the category list in cases 10-13; case 59 also reads helpLabels at this
     * index.
     */
    int cursorX2;
    /**
     * Highlighted row, 0 to 3, within the four visible category rows.
     */
    int cursorY;
    int altScrollB;
    int altRowB;
    /**
     * Index into facingOrder, which turns it into a category that then selects name groups through
     * categoryTypes and hexOffsetB.
     */
    int attackFrame;
    int charIndex;
    /**
     * Slots 0-2 index name group 15 and slot 3 indexes group 24, with slot 4 appended as a number;
     * a negative slot shows the fallback entry names[0][24].
     */
    short[] badges;
    short[] activeUnit;
    int cursorItem;
    boolean abort;
    int areaIndex = 0;
    int stageIndex = 0;
    /**
     * Selected record whose slots at the inherited cmd offsets hold indices into levelStats,
     * names[2], allyQueue and deadQueue or idleQueue, plus a slot count at cmdCheck.
     */
    short[] activeUnit2;
    /**
     * In phase 3 it picks a row of indexTable; in phase 1 it picks a slot of the ally record.
     */
    int hpBarX = 0;
    int drawOffset = 0;
    short[] activeUnit3;
    /**
     * Chooses idleQueue when true and deadQueue when false, for cases 19 and 25-28.
     */
    boolean isSecondList;
    /**
     * Only values 1 and 3 draw anything in cases 106 and 107.
     */
    int actionPhase = 0;
    /**
     * When false, cases 29 and 30 shift menuIndex2 up by one before choosing a page.
     */
    boolean active = false;
    Vector menuItems2;
    int menuIndex2;
    String[] lines;
    /**
     * Vertical scroll of the case 35 text; it only grows, one step per paint, until the bottom
     * limit.
     */
    int cameraOffset2 = 0;
    public  String[] itemNames = new String[40];
    /**
     * Holds short[] records; name indices for group 14 are read from their slots.
     */
    Vector allyQueue = new Vector();
    /**
     * deadQueue and idleQueue each hold one Vector per unit of short[] entries, where [0] is an
     * entry type and [1] is a name index.
     */
    Vector deadQueue = new Vector();
    Vector idleQueue = new Vector();
    /**
     * short[] entries in which [0] is a category (an index into hexOffsetB) and [1] is a name
     * index, read in phase 3.
     */
    Vector activeItems;
    boolean layoutBuilt;
    boolean memberTextBuilt;
    boolean filteredListBuilt;
    String[] cachedTexts;
    boolean categoryListBuilt;
    boolean hasNotice;
    boolean descBuilt;
    String[] buttonLabels;
    int[] buttonX;
    int buttonY;
    int buttonCount;
    int[] buttonWidths;
    int[] listLayout;
    String[] itemLabels;
    String[] helpLabels;
    int[][] indexTable;
    /**
     * Name group holding the list entries of each category. hexOffsetB holds the matching
     * description group, always one higher: 11 and 12, 7 and 8, 9 and 10, 5 and 6.
     */
    static final int[] categoryTypes = {
        11, 7, 9, 5, 9
    };
    /**
     * Maps attackFrame to a category. For example, attackFrame 1 gives category 3, which reads
     * list names from group 5 and descriptions from group 6.
     */
    static final int[] facingOrder = {
        0, 3, 1, 2
    };
    static final int[] hexOffsetB = {
        12, 8, 10, 6, 10
    };
    /**
     * Indexed by [areaIndex][stageIndex]; each entry is an array of source lines that is wrapped
     * on every paint.
     */
    String[][][] introText;
    String[][][] endText;
    /**
     * Indexed by the cmdRandom and cmdMove slots of activeUnit2; case 77 shows element 4.
     */
    public static short[][][] levelStats;
    Font font;

    // Draws the text of one screen element; kind selects what is drawn.
    public final void paintItem(Graphics g, short[] item, int tx, int ty, int x,
            int y, int width, int height, int tw, int th, int c, int c2, int anchor, int kind) {
        new Vector();
        // Holds the string a case picks before it is wrapped or drawn.
        String s = null;
        // Single-line labels are drawn at (tx+x, ty+y) with a fixed anchor of 20. Wrapped
        // paragraphs are drawn at the center (x+width/2, y+height/2) with the caller's anchor. Any
        // kind not listed here draws nothing.
        switch(kind) {
        case 101:
            // Wraps label and computes its layout once, then reuses both on later paints.
            if(menuItems == null) {
                menuItems = wrapText(font, new String[] { label }, width);
                labelOffsets = createTextState(font, StageBase.rowDeltas, menuItems, width, height, 0, 0, true, 0);
            }
            drawList(g, menuItems, labelOffsets, x, y, tw, th, c, c2, anchor);
            break;
        case 106:
            // Builds the list for phase 1 or phase 3 only. In any other phase layoutBuilt stays
            // false and nothing is drawn.
            if(layoutBuilt == false && actionPhase == 1){
                buildItemList(width, height, activeUnit3);
                layoutBuilt = true;
            }else if(layoutBuilt == false && actionPhase == 3){
                buildSpiritList(width, height, buttonCount);
                layoutBuilt = true;
            }
            // Both phases share listLayout under one flag, so a change of actionPhase needs
            // layoutBuilt cleared first, or the old layout is used for the other label array.
            if(actionPhase == 1){
                drawTextLines(g, x, y, itemLabels, listLayout, tw, th, c, c2, drawOffset, 20);
                break;
            }else if(actionPhase == 3){
                drawTextLines(g, x, y, helpLabels, listLayout, tw, th, c, c2, drawOffset, 20);
                break;
            }
            break;
        case 108:
            // Shows slot 16 with an explicit sign when it is positive: 3 becomes "+3", -2 stays
            // "-2" and 0 shows as "0".
            SpriteRenderer.drawText(g, (item[16] > 0 ? "+" : "") + (item[16]), tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 107:
            if(actionPhase == 3 && indexTable != null && indexTable.length > 0){
                Vector v = activeItems;
                int index;

                // Stops when the row of indexTable points past the end of activeItems.
                if((index = indexTable[hpBarX][0]) >= v.size()){
                    break;
                }
                // Looks up the description through the entry's category in hexOffsetB; a name
                // index beyond that group yields an empty string.
                s = ((short[])v.elementAt(index))[1] >= renderer.names[hexOffsetB[((short[])v.elementAt(index))[0]]].length ? "" : renderer.names[hexOffsetB[((short[])v.elementAt(index))[0]]][((short[])v.elementAt(index))[1]];
                String[] wrapped = wrapText(font, new String[] { s }, width);
                renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length, tw, th, c, c2, 20);
                break;
            }else if(actionPhase == 1){
                short[] ai;

                // The ally record is chosen by the cmdAdd slot of activeUnit3, and hpBarX picks
                // the slot inside it.
                ai = (short[])allyQueue.elementAt(activeUnit3[super.cmdAdd]);
                s = ai[hpBarX] >= renderer.names[14].length ? "" : renderer.names[14][ai[hpBarX]];
                String[] wrapped = wrapText(font, new String[] { s }, width);
                renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length, tw, th, c, c2, 20);
                break;
            }
            break;
        case 78:
            // Shows a one-based position, so charIndex 0 in a list of 5 reads "1/5".
            SpriteRenderer.drawText(g, (charIndex + 1) + "/" + charList.size(), tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 77:
            SpriteRenderer.drawText(g, "" + levelStats[activeUnit2[super.cmdRandom]][activeUnit2[super.cmdMove]][4], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 71:
            if(mode == 53){
                SpriteRenderer.drawText(g, "" + (activeUnit2[super.cmdRandom] + 1), tx+x, ty+y, tw, th, c, c2, 20);
                break;
            }else if(mode == 16){
                SpriteRenderer.drawText(g, "" + (activeUnit[super.cmdRandom] + 1), tx+x, ty+y, tw, th, c, c2, 20);
                break;
            }
            break;
        case 60:
            SpriteRenderer.drawText(g, renderer.names[2][activeUnit2[super.cmdMove]], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 59:
            if(descBuilt == false) {
                if(helpLabels == null || helpLabels.length == 0)
                    break;
                //get item index
                s = firstWord(helpLabels[cursorX2]);
                int index = 0;
                // Linear search of the category's name group. In a group of 6 entries with no
                // match, index ends at 6 and buttonY becomes -1.
                while(
                    index < renderer.names[categoryTypes[facingOrder[attackFrame]]].length
                        && !s.equals(renderer.names[categoryTypes[facingOrder[attackFrame]]][index])
                )
                    index++;
                buttonY = index < renderer.names[categoryTypes[facingOrder[attackFrame]]].length ? index : -1;
                descBuilt = true;
                // create layout
                if(buttonY != -1) {
                    // A description group with one entry or fewer gives an empty description
                    // instead of a lookup.
                    buttonLabels= renderer.names[hexOffsetB[facingOrder[attackFrame]]].length>1
                        ?wrapText(font, new String[] { renderer.names[hexOffsetB[facingOrder[attackFrame]]][buttonY] }, width)
                        :new String[] {""};
                } else
                    buttonLabels = new String[] { "" };
                // Lays out the description once; descBuilt keeps it until it is cleared.
                buttonX = createTextState(font, StageBase.rowDeltas, buttonLabels, width, height, 0, 0, false, 0);
            }
            // draw desc screen
            drawList(g, buttonLabels, buttonX, x+(width>>1), y+(height>>1), tw, th, c, c2, anchor);
            break;
        case 56:
            SpriteRenderer.drawText(g, renderer.names[15][stageIndex], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 55:
            // Cases 47-55 and 109-113 each draw one fixed entry of names[1].
            SpriteRenderer.drawText(g, renderer.names[1][8], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 54: {
            String[] wrapped = wrapText(font, introText[areaIndex][stageIndex], width);
            renderer.drawTextLines(g, wrapped, x+(width>>1), y+(height>>1), 0, wrapped.length , tw, th, c, c2, anchor);
            break;
        }
        case 53:
            SpriteRenderer.drawText(g, renderer.names[1][9], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 52: {
            String[] wrapped = wrapText(font, endText[areaIndex][stageIndex], width);
            renderer.drawTextLines(g, wrapped, x+(width>>1), y+(height>>1), 0, wrapped.length , tw, th, c, c2, anchor);
            break;
        }
        case 51:
            SpriteRenderer.drawText(g, renderer.names[1][10], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 50:
            SpriteRenderer.drawText(g, renderer.names[1][11], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 49:
            SpriteRenderer.drawText(g, renderer.names[1][12], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 48:
            SpriteRenderer.drawText(g, renderer.names[1][13], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 47:
            SpriteRenderer.drawText(g, renderer.names[1][14], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 43: {
            // cursorItem must stay within the 40 slots of itemNames.
            s = itemNames[cursorItem];
            String[] wrapped = wrapText(font, new String[] { s }, width);
            renderer.drawTextLines(g, wrapped, x+(width>>1), y+(height>>1), 0, wrapped.length , tw, th, c, c2, anchor);
            break;
        }
        case 42:
            // Builds names[24][badges[3]], then names[0][28], then the number in badges[4], then
            // names[0][29] as one line.
            if(badges[3] >= 0)
                SpriteRenderer.drawText(g, new StringBuffer().append(renderer.names[24][badges[3]]).append(renderer.names[0][28]).append(badges[4]).append(renderer.names[0][29]).toString(), tx+x, ty+y, tw, th, c, c2, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 41:
            if(badges[2] >= 0)
                SpriteRenderer.drawText(g, renderer.names[15][badges[2]], tx+x, ty+y, tw, th, c, c2, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 40:
            if(badges[1] >= 0)
                SpriteRenderer.drawText(g, renderer.names[15][badges[1]], tx+x, ty+y, tw, th, c, c2, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 39:
            if(badges[0] >= 0)
                SpriteRenderer.drawText(g, renderer.names[15][badges[0]], tx+x, ty+y, tw, th, c, c2, 20);
            else
                SpriteRenderer.drawText(g, renderer.names[0][24], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 35: {
            String[] wrapped;
            // Stage 7 with abort set scrolls names[23]; every other case scrolls names[17].
            if(stageIndex == 7 && abort) {
                if((wrapped = wrapText(font, renderer.names[23], width)) != null) {
                    g.setClip(x, y, width, height);
                    // Stops at (lines+3)*fontHeight - height. For example, 20 lines with a
                    // 12-pixel font in a 200-pixel box stop at 276-200 = 76, advancing one pixel
                    // per paint.
                    if(cameraOffset2 < ((wrapped.length + 3) * font.getHeight()) - height)
                        cameraOffset2++;
                    renderer.drawTextLines(g, wrapped, x, y - cameraOffset2, 0, wrapped.length , tw, th, c, c2, 20);
                }
            } else {
                if((wrapped = wrapText(font, renderer.names[17], width)) != null) {
                    g.setClip(x, y, width, height);
                    // Steps by 2 up to lines*fontHeight - height + 40. The same 20 lines, 12-pixel
                    // font and 200-pixel box stop at 240-200+40 = 80.
                    if(cameraOffset2 < ((wrapped.length * font.getHeight()) - height) + 40)
                        cameraOffset2+=2;
                    renderer.drawTextLines(g, wrapped, x, y - cameraOffset2, 0, wrapped.length , tw, th, c, c2, 20);
                }
            }
            break;
        }
        case 113:
            SpriteRenderer.drawText(g, renderer.names[1][4], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 112:
            SpriteRenderer.drawText(g, renderer.names[1][3], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 111:
            SpriteRenderer.drawText(g, renderer.names[1][2], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 110:
            SpriteRenderer.drawText(g, renderer.names[1][1], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 109:
            SpriteRenderer.drawText(g, renderer.names[1][0], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 33:
            break;
        case 102:
            // Draws the current entry of menuItems2 centered in the box.
            SpriteRenderer.drawText(g, (String)menuItems2.elementAt(menuIndex2), x+(width>>1), y+(height>>1), tw, th, c, c2, anchor);
            break;
        case 30: {
            // With active false, menuIndex2 3 becomes 4 and shows names[18]; pages 5 and 6 show
            // names[19] and names[20].
            int menuIndex = menuIndex2;
            if(!active)
                menuIndex++;
            switch(menuIndex) {
            case 4:
                // hasNotice is shared by the three pages, so whichever page builds first stays
                // cached until hasNotice is cleared.
                if(hasNotice == false) {
                    lines = wrapText(font, renderer.names[18], width);
                    buttonWidths = createListState(font, lines, width, height, 20);
                    hasNotice = true;
                }
                drawTextLines(g, x, y, lines, buttonWidths, tw, th, c, c2, -1, anchor);
                break;
            case 5:
                if(hasNotice == false) {
                    lines = wrapText(font, renderer.names[19], width);
                    buttonWidths = createListState(font, lines, width, height, 20);
                    hasNotice = true;
                }
                // Pages 5 and 6 start at the horizontal center, while page 4 starts at x.
                drawTextLines(g, x + (width >> 1), y, lines, buttonWidths, tw, th, c, c2, -1, anchor);
                break;
            case 6:
                if(hasNotice == false) {
                    lines = wrapText(font, renderer.names[20], width);
                    buttonWidths = createListState(font, lines, width, height, 20);
                    hasNotice = true;
                }
                drawTextLines(g, x + (width >> 1), y, lines, buttonWidths, tw, th, c, c2, -1, anchor);
                break;
            }
            break;
        }
        case 29: {
            // Uses the same shifted index as case 30 to show the matching title from names[0].
            int menuIndex = menuIndex2;
            if(!active)
                menuIndex++;
            switch(menuIndex) {
            case 4:
                SpriteRenderer.drawText(g, renderer.names[0][4], tx+x, ty+y, tw, th, c, c2, 20);
                break;
            case 5:
                SpriteRenderer.drawText(g, renderer.names[0][5], tx+x, ty+y, tw, th, c, c2, 20);
                break;
            case 6:
                SpriteRenderer.drawText(g, renderer.names[0][10], tx+x, ty+y, tw, th, c, c2, 20);
                break;
            }
            break;
        }
        case 28: {
            Vector entries;
            // Case 28 shows the first entry of type 3 from names[5]. The return ends the call at
            // the first match.
            if(isSecondList)
                entries = ((Vector)idleQueue.elementAt(activeUnit2[super.cmdCompare]));
            else
                entries = ((Vector)deadQueue.elementAt(activeUnit2[super.cmdCompare]));

            for(int i = 0; i < entries.size(); i++){
                short[] ai;
                if((ai = (short[])entries.elementAt(i))[0] == 3){
                    SpriteRenderer.drawText(g, renderer.names[5][ai[1]], x, y, tw, th, c, c2, anchor);
                    // cursorX is recorded only by the case whose phaseTimer is active, so the
                    // other three cases draw without moving it.
                    if(phaseTimer == 0)
                        cursorX = i;
                    return;
                }
            }

            // No entry of this type exists, so the active case marks cursorX as -1 and case 19
            // then draws nothing.
            if(phaseTimer == 0)
                cursorX = -1;
            break;
        }
        case 27: {
            Vector entries;
            if(isSecondList)
                entries = ((Vector)idleQueue.elementAt(activeUnit2[super.cmdCompare]));
            else
                entries = ((Vector)deadQueue.elementAt(activeUnit2[super.cmdCompare]));

            for(int i = 0; i < entries.size(); i++){
                short[] ai;
                // Type 1 entries use names[7] and are recorded when phaseTimer is 1.
                if((ai = (short[])entries.elementAt(i))[0] == 1){
                    SpriteRenderer.drawText(g, renderer.names[7][ai[1]], x, y, tw, th, c, c2, anchor);
                    if(phaseTimer == 1)
                        cursorX = i;
                    return;
                }
            }

            if(phaseTimer == 1)
                cursorX = -1;
            break;
        }
        case 26: {
            Vector entries;
            if(isSecondList)
                entries = ((Vector)idleQueue.elementAt(activeUnit2[super.cmdCompare]));
            else
                entries = ((Vector)deadQueue.elementAt(activeUnit2[super.cmdCompare]));

            for(int i = 0; i < entries.size(); i++){
                short[] ai;
                // Type 2 entries use names[9] and are recorded when phaseTimer is 2.
                if((ai = (short[])entries.elementAt(i))[0] == 2){
                    SpriteRenderer.drawText(g, renderer.names[9][ai[1]], x, y, tw, th, c, c2, anchor);
                    if(phaseTimer == 2)
                        cursorX = i;
                    return;
                }
            }

            if(phaseTimer == 2)
                cursorX = -1;
            break;
        }
        case 25: {
            Vector entries;
            if(isSecondList)
                entries = ((Vector)idleQueue.elementAt(activeUnit2[super.cmdCompare]));
            else
                entries = ((Vector)deadQueue.elementAt(activeUnit2[super.cmdCompare]));

            for(int i = 0; i < entries.size(); i++){
                short[] ai;
                // Type 4 entries also use names[9] and are recorded when phaseTimer is 3.
                if((ai = (short[])entries.elementAt(i))[0] == 4){
                    SpriteRenderer.drawText(g, renderer.names[9][ai[1]], x, y, tw, th, c, c2, anchor);
                    if(phaseTimer == 3)
                        cursorX = i;
                    return;
                }
            }

            if(phaseTimer == 3)
                cursorX = -1;
            break;
        }
        case 24:
            // The first paint only builds itemLabels and draws nothing; rows appear from the next
            // paint on.
            if(layoutBuilt == false){
                // create layout
                loadItemLabels(activeUnit2);
                layoutBuilt = true;
                break;
            }
            // The row index is 0 + altScroll - phaseTimer, so altScroll 5 with phaseTimer 2 shows
            // itemLabels[3]. Cases 23, 22 and 21 add 1, 2 and 3.
            if(itemLabels.length > 0 + altScroll - phaseTimer)
                SpriteRenderer.drawText(g, itemLabels[0 + altScroll - phaseTimer], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 23:
            if(layoutBuilt == false) {
                // create layout
                loadItemLabels(activeUnit2);
                layoutBuilt = true;
                break;
            }
            if(itemLabels.length > 1 + altScroll  - phaseTimer)
                SpriteRenderer.drawText(g, itemLabels[1 + altScroll  - phaseTimer], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 22:
            if(layoutBuilt == false){
                // create layout
                loadItemLabels(activeUnit2);
                layoutBuilt = true;
                break;
            }
            if(itemLabels.length > 2 + altScroll - phaseTimer)
                SpriteRenderer.drawText(g, itemLabels[2 + altScroll - phaseTimer], tx+x, ty+y, tw, th, c, c2, 20);
            break;
        case 21:
            if(layoutBuilt == false){
                // create layout
                loadItemLabels(activeUnit2);
                layoutBuilt = true;
                break;
            }
            if(itemLabels.length > 3 + altScroll - phaseTimer) {
                SpriteRenderer.drawText(g, itemLabels[3 + altScroll - phaseTimer], tx+x, ty+y, tw, th, c, c2, 20);
            }
            break;
        case 20: {
            s = "";
            short[] ad = (short[])allyQueue.elementAt(activeUnit2[super.cmdAdd]);
            // Slots below the count at cmdCheck show their name; at or past the count, the last
            // entry of names[14] is shown. For example, a count of 3 with altScroll 3 shows that
            // last entry.
            if(altScroll < activeUnit2[super.cmdCheck]) {
                s = ad[altScroll] >= renderer.names[14].length ? "" : renderer.names[14][ad[altScroll]];
            } else {
                s = renderer.names[14].length > 0 ? renderer.names[14][renderer.names[14].length-1] : "";
            }
            String[] wrapped = wrapText(font, new String[] { s }, width);
            renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length , tw, th, c, c2, 20);
            break;
        }
        case 19:
            if(cursorX == -1)
                break;

            if(memberTextBuilt == false) {
                s = "";
                Vector v;

                if(isSecondList)
                    v = ((Vector)idleQueue.elementAt(activeUnit2[super.cmdCompare]));
                else
                    v = ((Vector)deadQueue.elementAt(activeUnit2[super.cmdCompare]));
                // phaseTimer 0, 1 and 2 or 3 choose name groups 6, 8 and 10; any other value
                // leaves group 0.
                int ns = 0;
                if(phaseTimer == 0)
                    ns = 6;
                else if(phaseTimer == 1)
                    ns = 8;
                else if(phaseTimer == 2 || phaseTimer == 3)
                    ns = 10;
                // A cursorX beyond the entry list leaves the text empty.
                if(cursorX < v.size()) {
                    s = renderer.names[ns].length > 1 ? renderer.names[ns][((short[])v.elementAt(cursorX))[1]] : "";
                }
                // The wrapped text is kept until memberTextBuilt is cleared, even if cursorX
                // changes.
                cachedTexts = wrapText(font, new String[] { s }, width);
                memberTextBuilt = true;
            }
            renderer.drawTextLines(g, cachedTexts, x, y, 0, cachedTexts.length, tw, th, c, c2, 20);
            break;
        case 18:
            if(filteredListBuilt == false){
                int ns = 0;
                // phaseTimer 0 to 3 map to entry types 3, 1, 2 and 4, the same types cases 28, 27,
                // 26 and 25 look for.
                if(phaseTimer == 0)
                    ns = 3;
                else if(phaseTimer == 1)
                    ns = 1;
                else if(phaseTimer == 2)
                    ns = 2;
                else if(phaseTimer == 3)
                    ns = 4;
                // create layout
                buildFilteredList(ns);

                filteredListBuilt = true;
                break;
            }
            // The row index is 0 + altScrollB - altRowB; cases 17, 16 and 15 add 1, 2 and 3.
            if(helpLabels.length > 0 + altScrollB - altRowB) {
                SpriteRenderer.drawText(g, helpLabels[0 + altScrollB - altRowB], tx+x, ty+y, tw, th, c, c2, 20);
            }
            break;
        case 17:
            if(filteredListBuilt == false){
                int ns = 0;
                if(phaseTimer == 0)
                    ns = 3;
                else if(phaseTimer == 1)
                    ns = 1;
                else if(phaseTimer == 2)
                    ns = 2;
                else if(phaseTimer == 3)
                    ns = 4;
                // create layout
                buildFilteredList(ns);

                filteredListBuilt = true;
                break;
            }
            if(helpLabels.length > 1 + altScrollB - altRowB) {
                SpriteRenderer.drawText(g, helpLabels[1 + altScrollB - altRowB], tx+x, ty+y, tw, th, c, c2, 20);
            }
            break;
        case 16:
            if(filteredListBuilt == false){
                // create layout
                int ns = 0;
                if(phaseTimer == 0)
                    ns = 3;
                else if(phaseTimer == 1)
                    ns = 1;
                else if(phaseTimer == 2)
                    ns = 2;
                else if(phaseTimer == 3)
                    ns = 4;
                buildFilteredList(ns);

                filteredListBuilt = true;
                break;
            }
            if(helpLabels.length > 2 + altScrollB - altRowB) {
                SpriteRenderer.drawText(g, helpLabels[2 + altScrollB - altRowB], tx+x, ty+y, tw, th, c, c2, 20);
            }
            break;
        case 15:
            if(filteredListBuilt == false){
                // create layout
                int ns = 0;
                if(phaseTimer == 0)
                    ns = 3;
                else if(phaseTimer == 1)
                    ns = 1;
                else if(phaseTimer == 2)
                    ns = 2;
                else if(phaseTimer == 3)
                    ns = 4;
                buildFilteredList(ns);

                filteredListBuilt = true;
                break;
            }
            if(helpLabels.length > 3 + altScrollB - altRowB) {
                SpriteRenderer.drawText(g, helpLabels[3 + altScrollB - altRowB], tx+x, ty+y, tw, th, c, c2, 20);
            }
            break;
        case 14: {
            if(indexTable == null || indexTable.length == 0)
                break;
            int ns = 0;
            if(phaseTimer == 0)
                ns = 6;
            else if(phaseTimer == 1)
                ns = 8;
            else if(phaseTimer == 2 || phaseTimer == 3)
                ns = 10;
            // The first column of the indexTable row at altScrollB is the name index within the
            // group chosen by phaseTimer.
            s = renderer.names[ns].length > 1 ? renderer.names[ns][indexTable[altScrollB][0]] : "";
            String[] wrapped = wrapText(font, new String[] { s }, width);
            renderer.drawTextLines(g, wrapped, x, y, 0, wrapped.length , tw, th, c, c2, 20);
            break;
        }
        case 12:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(facingOrder[attackFrame]);

                categoryListBuilt = true;
                break;
            }
            if(helpLabels.length > 1 + cursorX2 - cursorY) {
                // Case 12 shows visible row 1 and uses the fixed color 0xff0000 in place of c when
                // cursorY is 1. For example, cursorX2 4 with cursorY 1 shows helpLabels[4].
                SpriteRenderer.drawText(g, helpLabels[1 + cursorX2 - cursorY], tx+x, ty+y, tw, th, cursorY == 1 ? 0xff0000 : c, c2, 20);
            }
            break;
        case 13:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(facingOrder[attackFrame]);

                categoryListBuilt = true;
                break;
            }
            if(helpLabels.length > 0 + cursorX2 - cursorY) {
                // Case 13 is visible row 0, case 11 is row 2 and case 10 is row 3; each is
                // highlighted when cursorY equals its row.
                SpriteRenderer.drawText(g, helpLabels[0 + cursorX2 - cursorY], tx+x, ty+y, tw, th, cursorY == 0 ? 0xff0000 : c, c2, 20);
            }
            break;
        case 11:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(facingOrder[attackFrame]);

                categoryListBuilt = true;
                break;
            }
            if(helpLabels.length > 2 + cursorX2 - cursorY) {
                SpriteRenderer.drawText(g, helpLabels[2 + cursorX2 - cursorY], tx+x, ty+y, tw, th, cursorY == 2 ? 0xff0000 : c, c2, 20);
            }
            break;
        case 10:
            if(categoryListBuilt == false){
                // create layout
                buildCategoryList(facingOrder[attackFrame]);

                categoryListBuilt = true;
                break;
            }
            if(helpLabels.length > 3 + cursorX2 - cursorY) {
                SpriteRenderer.drawText(g, helpLabels[3 + cursorX2 - cursorY], tx+x, ty+y, tw, th, cursorY == 3 ? 0xff0000 : c, c2, 20);
            }
            break;
        }
    }
}
