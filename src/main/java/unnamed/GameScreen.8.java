/*
 * Runs units on a tiled map, where each unit is a short[] record in sprites and its fields are
 * reached through the index fields inherited from StageBase. Movement changes a unit's absolute
 * pixel position along with its tile index and in-tile remainder, and the view scrolls through
 * director only while the unit is far enough from the screen edges. Per-unit lists (moveList,
 * combatList, restList) are rebuilt from sprites, and each unit stores its own slot in them. Level
 * tables drive hit chance, damage and level-up. A level-up refills the unit's unlocked frame
 * entries and queues status lines into statName through labelRow and labelCount.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import cylalio.game.gmm.direct.TiledMapView;

public final class GameScreen extends StageBase {
    int p_tick = 0;
    /**
     * Indexed by a level clamped into 13 rows (0–12) by getHitChance.
     */
    public int[] rangeTable = {
        10, 11, 12, 14, 16,
        19, 22, 25, 28, 32,
        38, 42, 48
    };
    /**
     * Base damage per clamped attacker level, read by computeDamage.
     */
    public int[] damageTable = {
        6, 8, 10, 12, 14,
        17, 20, 23, 28, 32,
        37, 48, 60
    };
    /**
     * Per-level scale in computeDamage: lookupTable[gap] times this value, divided by 10, is
     * subtracted from the base damage.
     */
    public int[] critTable = {
        10, 13, 16, 20, 24,
        28, 33, 39, 46, 53,
        62, 80, 100
    };
    public int[] multTable = {0, 7, 15, 22, 30};
    /**
     * Indexed by the clamped level gap 0–4 in computeDamage.
     */
    public int[] lookupTable = {0, 1, 2, 3, 4};
    /**
     * Experience thresholds: levelUp counts how many of these the value at cmdGive strictly
     * exceeds, which gives a level from 0 to 10, later capped at 9.
     */
    public int[] levelupTable = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 5000};
    short[][] segmentA = (short[][])null;
    short[][] segmentB = (short[][])null;
    short[][][] animTable = (short[][][])null;
    /**
     * Set by updateScrollFlags from the unit's pixel position and read by scrollView to decide
     * whether the view follows the unit.
     */
    boolean canMoveLeft = false;
    boolean canMoveRight = false;
    boolean canMoveUp = false;
    boolean canMoveDown = false;
    Vector sprites = new Vector();
    SpriteRenderer sprRenderer;
    String statusText;
    int last_ix;
    boolean isBattleOver = false;
    int[] labelMoveArray;
    String[] labelArray;
    boolean isUnitSelected = false;
    short[] selectedUnit;
    boolean is_player = false;
    int labelRow;
    int labelCount;
    static int backdropX;
    static int backdropY;
    /**
     * Queued status lines; the add*State methods write from slot labelCount onward, so the pending
     * total must stay within these 40 slots.
     */
    public String[] statName = new String[40];
    int storeSampleIndex;
    int chaseStepX;
    int chaseStepY;
    /**
     * Number of 20-pixel steps stepXTowardTarget scrolls; a positive value scrolls right, and zero
     * or a negative value scrolls left.
     */
    int chaseOffsetX = -1;
    int chaseOffsetY = -1;
    /**
     * Leftover horizontal scroll applied once, when chaseStepX reaches chaseOffsetX.
     */
    int slideOutIndex;
    int slideOutIndexY;
    Vector moveList = new Vector();
    Vector combatList = new Vector();
    Vector restList = new Vector();
    Vector queueB;
    int[] typeAnimMap;
    Vector labelList;
    int label_count_lbl1;
    /**
     * Maps a textId in addDialogueState to a row of statusText; only textIds 0–4 are valid.
     */
    static final int[] hackerPattern = {11, 7, 9, 5, 9};
    /**
     * Copied into animTable by buildFrameList.
     */
    public static short[][][] assetIndicesB;
    /**
     * Read by addCutsceneState as [i][j][1] and [i][j][2].
     */
    public static short[][][] assetIndicesA;
    /**
     * Read by levelUp as [level][cmdMove][2] and [3] to reload two stats on a new level.
     */
    public static short[][][] assetIndicesC;

    /**
     * Creates a sprite at pixel origin 0,0 with fixed default arguments; the add*State methods use
     * it for the marker kept in selectedUnit.
     */
    private short[] spawnSprite(int spriteId, int layerId, int animId) {
        return this.sprRenderer.createSprite(0, 0, spriteId, layerId, animId, 0, -1, 0);
    }

    /**
     * Places the new sprite at m[1]+dx, m[2]+dy, which are the pixel coordinates of another sprite
     * record.
     */
    private short[] spawnRelativeSprite(int spriteId, int layerId, int animId, short[] m, int dx, int dy, int size) {
        return this.sprRenderer.createSpriteWithSize(m[1] + dx, m[2] + dy, spriteId, layerId, animId, 0, -1, 0, size);
    }

    private short[] spawnSpriteFromState(int spriteId, int layerId, int animId, short[] m, int dx, int dy) {
        return this.sprRenderer.createSprite(m[1] + dx, m[2] + dy, spriteId, layerId, animId, 0, -1, 0);
    }

    /**
     * Converts tile coordinates m[0], m[1] to pixels (tile times tileSize plus the backdrop
     * offset), creates a size-7 sprite there, and stores tag in slot 20 of the new record.
     */
    private short[] spawnSpriteNearTileUnit(int spriteId, int layerId, int animId, short[] m, int dx, int dy, int tag) {
        short[] sprite;
        (sprite = this.sprRenderer.createSpriteWithSize(m[0] * TiledMapView.tileSize[0] + backdropX + dx, m[1] * TiledMapView.tileSize[1] + backdropY + dy, spriteId, layerId, animId, 0, -1, 0, 7))[20] = (short)tag;
        return sprite;
    }

    /**
     * Reserves one header slot plus one slot per labelList entry: with no queue (labelRow -1)
     * writing starts at 0, otherwise it appends at labelCount. Example: labelRow 0, labelCount 2
     * and one labelList entry give rar 2 and labelCount 4, and slots 2 and 3 are written.
     * labelList must already hold this level's new names, which fillFrameLines sets.
     */
    private void addStateAndProgress(short[] sprite) {
        int rar = this.labelRow > -1 ? this.labelCount : 0;
        this.labelCount = this.labelRow > -1 ? this.labelCount + 1 + this.labelList.size() : 1 + this.labelList.size();
        if (this.labelRow == -1) this.labelRow = 0;

        this.is_player = true;
        this.selectedUnit = spawnSprite(32, 3, 1);
        // The displayed level is cmdRandom + 1, because stored levels start at 0.
        this.statName[rar] = this.sprRenderer.statusText[2][sprite[this.cmdMove]] + this.sprRenderer.statusText[16][1] + (sprite[this.cmdRandom] + 1) + this.sprRenderer.statusText[16][3];
        for (int i = 0; i < this.labelList.size(); i++) {
            this.statName[rar + i + 1] = this.sprRenderer.statusText[2][sprite[this.cmdMove]] + this.sprRenderer.statusText[16][2] + this.labelList.elementAt(i);
        }
    }

    /**
     * Reserves a single statName slot the same way addStateAndProgress does; i 0 writes a fixed
     * line, and i 1 embeds label_count_lbl1.
     */
    private void addObjectiveState(int i) {
        int rar = this.labelRow > -1 ? this.labelCount : 0;
        this.labelCount = this.labelRow > -1 ? this.labelCount + 1 : 1;
        if (this.labelRow == -1) this.labelRow = 0;

        this.is_player = true;
        if (i == 0) {
            this.selectedUnit = spawnSprite(32, 3, 1);
            this.statName[rar] = this.sprRenderer.statusText[16][14];
        } else if (i == 1) {
            this.selectedUnit = spawnSprite(32, 3, 1);
            this.statName[rar] = this.sprRenderer.statusText[16][15] + this.label_count_lbl1 + this.sprRenderer.statusText[16][16];
        }
    }

    /**
     * Any exception thrown while building the line is discarded, so an out-of-range textId or
     * textIndex adds no message text.
     */
    private void addDialogueState(int textId, int textIndex) {
        try {
            int rar = this.labelRow > -1 ? this.labelCount : 0;
            this.labelCount = this.labelRow > -1 ? this.labelCount + 1 : 1;
            if (this.labelRow == -1) this.labelRow = 0;

            this.is_player = true;
            this.selectedUnit = spawnSprite(32, 3, 1);
            this.statName[rar] = this.sprRenderer.statusText[16][0] + this.sprRenderer.statusText[hackerPattern[textId]][textIndex];
        }
        catch (Exception e) {
        }
    }

    /**
     * assetIndicesA[i][j][2] selects a statusText[16] entry counted from index 4, and
     * assetIndicesA[i][j][1] is printed as a number between two fixed fragments.
     */
    private void addCutsceneState(int i, int j) {
        int rar = this.labelRow > -1 ? this.labelCount : 0;
        this.labelCount = this.labelRow > -1 ? this.labelCount + 1 : 1;
        if (this.labelRow == -1) this.labelRow = 0;

        this.is_player = true;
        this.selectedUnit = spawnSprite(32, 3, 1);
        this.statName[rar] = this.sprRenderer.statusText[16][4 + assetIndicesA[i][j][2]] + this.sprRenderer.statusText[16][12] + assetIndicesA[i][j][1] + this.sprRenderer.statusText[16][13];
    }

    // Wraps each line to maxWidth; "{...}" is measured as one token, and a wrapped line never starts with punctuation.
    private String[] text_wrap(Font font, String[] lines, int maxWidth) {
        // Ends up holding the pixel width of the widest wrapped row across all input lines.
        this.storeSampleIndex = 0;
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

                    if (width > this.storeSampleIndex) {
                        this.storeSampleIndex = width;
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
    private boolean resolveStateGraph(short[] m, int frame) {
        short[] state;
        if (m[7] != -1 && (state = this.sprRenderer.animStates[this.sprRenderer.animOffsets[m[7]] + frame]) != null && this.sprRenderer.resolveValue(state, 0) == 17) {
            m[16] = (short)(m[1] + this.sprRenderer.resolveValue(state, 1));
            m[18] = (short)(m[2] + this.sprRenderer.resolveValue(state, 2));
            m[17] = (short)(m[16] + this.sprRenderer.resolveValue(state, 3));
            m[19] = (short)(m[18] + this.sprRenderer.resolveValue(state, 4));
            return true;
        } else {
            // Without a box, min and max are inverted to the extremes, so resolve_hitbox fails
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
    private static boolean resolve_hitbox(short[] first, short[] second) {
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
    private boolean moveSprite(short[] m, int target_x, int target_y) {
        int dir = 0;

        int facing;
        if (target_x != 0) {
            facing = target_x > 0 ? 3 : 2;
        } else {
            if (target_y == 0) {
                return false;
            }

            facing = target_y > 0 ? 1 : 0;
        }

        m[this.direction] = (short)facing;
        m[this.phasePalette] = m[this.direction];
        return this.applyMove(m, target_x, target_y);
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
     * cmdShow and cmdHide hold absolute pixels, cmdFight and cmdHeal the remainder inside the
     * tile, and cmdWait and cmdTalk the tile index. A remainder above tileSize or below 0 carries
     * one tile, and only one carry happens per call. Example with tileSize 16: remainder 14 plus 4
     * gives 18, so it becomes 2 and the column goes up by 1.
     */
    private void updatePosition(short[] m, int target_x, int target_y) {
        if (target_x != 0) {
            m[this.cmdShow] += target_x;
            m[this.cmdFight] += target_x;
            if (m[this.cmdFight] > TiledMapView.tileSize[0]) {
                m[this.cmdFight] -= TiledMapView.tileSize[0];
                ++m[this.cmdWait];
            }

            if (m[this.cmdFight] < 0) {
                m[this.cmdFight] += TiledMapView.tileSize[0];
                --m[this.cmdWait];
            }
        }

        if (target_y != 0) {
            m[this.cmdHide] += target_y;
            m[this.cmdHeal] += target_y;
            if (m[this.cmdHeal] > TiledMapView.tileSize[1]) {
                m[this.cmdHeal] -= TiledMapView.tileSize[1];
                ++m[this.cmdTalk];
            }

            if (m[this.cmdHeal] < 0) {
                m[this.cmdHeal] += TiledMapView.tileSize[1];
                --m[this.cmdTalk];
            }
        }

    }

    /**
     * Scrolls 20 pixels per call and returns true while steps remain; on the call where chaseStepX
     * equals chaseOffsetX it scrolls slideOutIndex, steps past the target and returns false, and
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
                this.scrollView(this.slideOutIndex, 0);
                ++this.chaseStepX;
            }
        } else if (this.chaseStepX > this.chaseOffsetX) {
            this.scrollView(-20, 0);
            --this.chaseStepX;
            return true;
        } else if (this.chaseStepX == this.chaseOffsetX) {
            this.scrollView(this.slideOutIndex, 0);
            --this.chaseStepX;
        }

        return false;
    }

    /**
     * Vertical counterpart of stepXTowardTarget, using chaseStepY, chaseOffsetY and
     * slideOutIndexY.
     */
    private boolean stepYTowardTarget() {
        if (this.chaseOffsetY > 0) {
            if (this.chaseStepY < this.chaseOffsetY) {
                this.scrollView(0, 20);
                ++this.chaseStepY;
                return true;
            }

            if (this.chaseStepY == this.chaseOffsetY) {
                this.scrollView(0, this.slideOutIndexY);
                ++this.chaseStepY;
            }
        } else if (this.chaseStepY > this.chaseOffsetY) {
            this.scrollView(0, -20);
            --this.chaseStepY;
            return true;
        } else if (this.chaseStepY == this.chaseOffsetY) {
            this.scrollView(0, this.slideOutIndexY);
            --this.chaseStepY;
        }

        return false;
    }

    /**
     * Tries one 12-pixel path step; the first failure sets cmdBranch to 1, and after that this
     * method no longer tries to move the unit.
     */
    private void markIfBlocked(short[] m) {
        if (m[this.cmdBranch] == 0 && !this.moveWithCollision(m, 12, 12)) {
            m[this.cmdBranch] = 1;
        }

    }

    /**
     * Converts the deltas to the facing codes, then passes a positive magnitude with a direction
     * to director.scroll. The vertical axis is handled before the horizontal one, and each axis
     * scrolls only if its flag allows. Example: dx -20 gives code 2 and scroll(20, 2) when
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
            this.director.scroll(dy, 1);
        } else if (vertical == 0 && this.canMoveUp) {
            this.director.scroll(-dy, 0);
        }

        if (horizontal == 3 && this.canMoveRight) {
            this.director.scroll(dx, 3);
        } else if (horizontal == 2 && this.canMoveLeft) {
            this.director.scroll(-dx, 2);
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
        if (m[this.cmdShow] < 64 || m[this.cmdShow] > this.director.screenSize[0] - 64) {
            this.canMoveLeft = false;
            this.canMoveRight = false;
        }

        if (m[this.cmdHide] < 64 || m[this.cmdHide] > this.director.screenSize[1] - 64) {
            this.canMoveDown = false;
            this.canMoveUp = false;
        }

    }

    /**
     * Puts the unit at tile (target_x, target_y) with the backdrop offsets as its in-tile
     * remainder, and derives pixels from them. Example: tileSize 16, column 3 and backdropX 4 give
     * x 52.
     */
    private void setPosition(short[] m, int target_x, int target_y) {
        m[this.cmdWait] = (short)target_x;
        m[this.cmdTalk] = (short)target_y;
        m[this.cmdFight] = (short)backdropX;
        m[this.cmdHeal] = (short)backdropY;
        m[this.cmdShow] = (short)(m[this.cmdWait] * TiledMapView.tileSize[0] + m[this.cmdFight]);
        m[this.cmdHide] = (short)(m[this.cmdTalk] * TiledMapView.tileSize[1] + m[this.cmdHeal]);
    }

    /**
     * Walks the unit one step along a straight path from tile (cmdResume, cmdBuff) to (cmdDebuff,
     * cmdAlarm). It returns true after a full step, and false when the unit is blocked or when a
     * short final step lands it exactly on the end tile's backdrop offset.
     */
    private boolean moveWithCollision(short[] m, int stepX, int stepY) {
        int tilesX = m[this.cmdDebuff] - m[this.cmdResume];
        int tilesY = m[this.cmdAlarm] - m[this.cmdBuff];
        // Diagonal paths are refused outright.
        if (tilesX != 0 && tilesY != 0) {
            return false;
        } else if (tilesX > 0) {
            // Moving right: the unit must stay on the path's row and must not be past the end
            // column.
            if (m[this.cmdWait] > m[this.cmdResume] + tilesX) {
                return false;
            } else if (m[this.cmdTalk] != m[this.cmdBuff]) {
                return false;
            } else if (m[this.cmdWait] == m[this.cmdResume] + tilesX && m[this.cmdFight] >= backdropX) {
                return false;
            } else if (m[this.cmdWait] == m[this.cmdResume] + tilesX && backdropX - m[this.cmdFight] < stepX) {
                this.scrollView(backdropX - m[this.cmdFight], 0);
                this.updatePosition(m, backdropX - m[this.cmdFight], 0);
                return false;
            } else {
                this.updateScrollFlags(m);
                this.scrollView(stepX, 0);
                this.updatePosition(m, stepX, 0);
                return true;
            }
        } else if (tilesX < 0) {
            if (m[this.cmdWait] < m[this.cmdResume] + tilesX) {
                return false;
            } else if (m[this.cmdTalk] != m[this.cmdBuff]) {
                return false;
            } else if (m[this.cmdWait] == m[this.cmdResume] + tilesX && m[this.cmdFight] <= backdropX) {
                return false;
            } else if (m[this.cmdWait] == m[this.cmdResume] + tilesX && m[this.cmdFight] - backdropX < stepX) {
                this.updateScrollFlags(m);
                this.scrollView(backdropX - m[this.cmdFight], 0);
                this.updatePosition(m, backdropX - m[this.cmdFight], 0);
                return false;
            } else {
                this.updateScrollFlags(m);
                this.scrollView(-stepX, 0);
                this.updatePosition(m, -stepX, 0);
                return true;
            }
        } else if (tilesY > 0) {
            if (m[this.cmdTalk] > m[this.cmdBuff] + tilesY) {
                return false;
            } else if (m[this.cmdWait] != m[this.cmdResume]) {
                return false;
            } else if (m[this.cmdTalk] == m[this.cmdBuff] + tilesY && m[this.cmdHeal] >= backdropY) {
                return false;
            } else if (m[this.cmdTalk] == m[this.cmdBuff] + tilesY && backdropY - m[this.cmdHeal] < stepY) {
                this.updateScrollFlags(m);
                this.scrollView(0, backdropY - m[this.cmdHeal]);
                this.updatePosition(m, 0, backdropY - m[this.cmdHeal]);
                return false;
            } else {
                this.updateScrollFlags(m);
                this.scrollView(0, stepY);
                this.updatePosition(m, 0, stepY);
                return true;
            }
        } else if (m[this.cmdTalk] < m[this.cmdBuff] + tilesY) {
            return false;
        } else if (m[this.cmdWait] != m[this.cmdResume]) {
            return false;
        } else if (m[this.cmdTalk] == m[this.cmdBuff] - tilesY && m[this.cmdHeal] < backdropY) {
            return false;
        } else if (m[this.cmdTalk] == m[this.cmdBuff] + tilesY && m[this.cmdHeal] - backdropY < stepY) {
            this.updateScrollFlags(m);
            this.scrollView(0, backdropY - m[this.cmdHeal]);
            this.updatePosition(m, 0, backdropY - m[this.cmdHeal]);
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
        switch (m[this.cmdFlash]) {
            case 3:
                this.markIfBlocked(m);
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds moveList with one entry per sprite in sprites order and stores each entry's index
     * in the unit's cmdSound. Units with cmdCamera 1 get a six-value entry and all others a
     * three-value entry.
     */
    private void buildCellList() {
        this.moveList = new Vector();

        for (int i = 0; i < this.sprites.size(); ++i) {
            short[] unit;
            short[] cells;
            if ((unit = (short[])this.sprites.elementAt(i))[this.cmdCamera] == 1) {
                unit[this.cmdSound] = (short)this.moveList.size();
                cells = new short[]{6, 0, 8, 1, 2, 4};
                this.moveList.addElement(cells);
            } else {
                unit[this.cmdSound] = (short)this.moveList.size();
                cells = new short[]{6, 0, 7};
                this.moveList.addElement(cells);
            }
        }

    }

    /**
     * Rebuilds combatList with a 60-slot frame array per unit, storing its index in cmdAdd and the
     * number of filled entries in cmdCheck. Types 3, 4, 8, 12, 15 and 5 get preset entries; any
     * other type is filled from sampleIds by level.
     */
    private void buildFrameList() {
        this.animTable = assetIndicesB;
        this.segmentA = segmentA;
        this.segmentB = segmentB;
        this.combatList = null;
        this.combatList = new Vector();

        for (int i = 0; i < this.sprites.size(); ++i) {
            short[] unit;
            short[] frames;
            if ((unit = (short[])this.sprites.elementAt(i))[this.cmdMove] == 3) {
                unit[this.cmdAdd] = (short)this.combatList.size();
                unit[this.cmdCheck] = 1;
                (frames = new short[60])[0] = 50;
                this.combatList.addElement(frames);
            } else if (unit[this.cmdMove] == 4) {
                unit[this.cmdAdd] = (short)this.combatList.size();
                unit[this.cmdCheck] = 2;
                (frames = new short[60])[0] = 46;
                frames[1] = 51;
                this.combatList.addElement(frames);
            } else if (unit[this.cmdMove] == 8) {
                unit[this.cmdAdd] = (short)this.combatList.size();
                unit[this.cmdCheck] = 2;
                (frames = new short[60])[0] = 47;
                frames[1] = 56;
                this.combatList.addElement(frames);
            } else if (unit[this.cmdMove] == 12) {
                unit[this.cmdAdd] = (short)this.combatList.size();
                unit[this.cmdCheck] = 2;
                (frames = new short[60])[0] = 44;
                frames[1] = 48;
                this.combatList.addElement(frames);
            } else if (unit[this.cmdMove] == 15) {
                unit[this.cmdAdd] = (short)this.combatList.size();
                unit[this.cmdCheck] = 2;
                (frames = new short[60])[0] = 49;
                frames[1] = 53;
                this.combatList.addElement(frames);
            } else if (unit[this.cmdMove] == 5) {
                unit[this.cmdAdd] = (short)this.combatList.size();
                unit[this.cmdCheck] = 3;
                (frames = new short[60])[0] = 52;
                frames[1] = 54;
                frames[2] = 55;
                this.combatList.addElement(frames);
            } else {
                unit[this.cmdAdd] = (short)this.combatList.size();
                unit[this.cmdCheck] = 0;
                frames = new short[60];
                this.combatList.addElement(frames);
                // cmdCheck is 0 here, so fillFrameLines counts every entry up to the unit's level
                // as new.
                this.fillFrameLines(unit);
            }
        }

    }

    /**
     * Resets restList to six empty groups, then gives every unit with cmdCamera 0 the cmdCompare
     * value typeAnimMap[cmdMove]; typeAnimMap must be set and must cover every type in use.
     */
    private void assignUnitCodes() {
        this.restList = null;
        this.restList = new Vector();

        for (int i = 0; i < 6; ++i) {
            Vector group = new Vector();
            this.restList.addElement(group);
        }

        for (int i = 0; i < this.sprites.size(); ++i) {
            short[] unit;
            if ((unit = (short[])this.sprites.elementAt(i))[this.cmdCamera] == 0) {
                unit[this.cmdCompare] = (short)this.typeAnimMap[unit[this.cmdMove]];
            }
        }

    }

    /**
     * Replaces queueB with twelve fixed three-value entries, always in the same order.
     */
    private void initShapeTable() {
        this.queueB = null;
        this.queueB = new Vector();
        this.queueB.addElement(new short[]{3, 0, 1});
        this.queueB.addElement(new short[]{3, 1, 1});
        this.queueB.addElement(new short[]{3, 2, 1});
        this.queueB.addElement(new short[]{3, 6, 1});
        this.queueB.addElement(new short[]{1, 0, 2});
        this.queueB.addElement(new short[]{1, 1, 1});
        this.queueB.addElement(new short[]{1, 2, 1});
        this.queueB.addElement(new short[]{2, 0, 2});
        this.queueB.addElement(new short[]{2, 1, 2});
        this.queueB.addElement(new short[]{0, 0, 3});
        this.queueB.addElement(new short[]{0, 1, 3});
        this.queueB.addElement(new short[]{0, 2, 2});
    }

    /**
     * Clamps the level into rangeTable: 0–9 map directly, 10–13 to 10, 14–18 to 11 and 19 and
     * above to 12. Example: level 15 reads rangeTable[11], which is 42. A negative level would be
     * out of range.
     */
    private int getHitChance(int level) {
        int chance = 0;
        int w;
        if (level > 9 && level < 14) {
            w = 10;
        } else if (level > 13 && level < 19) {
            w = 11;
        } else if (level >= 19) {
            w = 12;
        } else {
            w = level;
        }

        chance = this.rangeTable[w];
        return chance;
    }

    /**
     * A defender with cmdCamera 1 takes no damage. Otherwise the attacker's clamped level picks
     * base and scale, and a defender level above the attacker's reduces the damage.
     */
    private int computeDamage(short[] defender, short[] attacker) {
        if (defender[this.cmdCamera] == 1) {
            return 0;
        } else {
            short w;
            if (attacker[this.cmdRandom] > 9 && attacker[this.cmdRandom] < 14) {
                w = 10;
            } else if (attacker[this.cmdRandom] > 13 && attacker[this.cmdRandom] < 19) {
                w = 11;
            } else if (attacker[this.cmdRandom] >= 19) {
                w = 12;
            } else {
                w = attacker[this.cmdRandom];
            }

            int base = this.damageTable[w];
            int scale = this.critTable[w];
            int levelGap;
            // Gaps of 1–5 become 0–4, larger gaps are capped at 4, and a gap of zero or less means
            // no reduction.
            if ((levelGap = defender[this.cmdRandom] - attacker[this.cmdRandom]) > 5) {
                levelGap = 4;
            } else if (levelGap < 1) {
                levelGap = 0;
            } else {
                --levelGap;
            }

            int damage;
            // Example: attacker level 3 against defender level 6 gives base 12, scale 20 and gap
            // index 2, so the damage is 12 - 2*20/10 = 8; the result never drops below 1.
            if ((damage = base - this.lookupTable[levelGap] * scale / 10) < 1) {
                return 1;
            }

            return damage;
        }
    }

    /**
     * Types 0, 2, 1, 11, 9 and 10 map to sampleIds rows 0–5; any other type returns and leaves the
     * frames unchanged. Needs cmdAdd set by buildFrameList first.
     */
    private void fillFrameLines(short[] sprite) {
        int first = 0;
        int row;
        if (sprite[this.cmdMove] == 0) {
            row = 0;
        } else if (sprite[this.cmdMove] == 2) {
            row = 1;
        } else if (sprite[this.cmdMove] == 1) {
            row = 2;
        } else if (sprite[this.cmdMove] == 11) {
            row = 3;
        } else if (sprite[this.cmdMove] == 9) {
            row = 4;
        } else {
            if (sprite[this.cmdMove] != 10) {
                return;
            }

            row = 5;
        }

        short[] frames = (short[])this.combatList.elementAt(sprite[this.cmdAdd]);
        int count = 0;
        // labelList is replaced on every call, so when nothing new unlocks it stays empty and
        // addStateAndProgress writes only the header line.
        this.labelList = new Vector();

        // Copies every sampleIds entry other than -1 from levels 0 through the current level into
        // the frame array in level order.
        for (int level = 0; level <= sprite[this.cmdRandom]; ++level) {
            if (this.sampleIds[row][level] != -1) {
                frames[count] = this.sampleIds[row][level];
                // entries beyond the previous count are newly unlocked
                if (count >= sprite[this.cmdCheck]) {
                    this.labelList.addElement(this.sprRenderer.statusText[13][this.sampleIds[row][level]]);
                }

                ++count;
            }
        }

        // Stores the new count, so the next call reports only entries beyond it. Example: previous
        // count 2 and now 3 gives one new name.
        sprite[this.cmdCheck] = (short)count;
    }

    /**
     * Stops at level 9 and skips units with cmdCamera 1. One call can raise the level by several
     * steps but never lowers it.
     */
    private void levelUp(short[] unit) {
        if (unit[this.cmdRandom] >= 9) {
            return;
        } else if (unit[this.cmdCamera] == 1) {
            return;
        } else {
            int level = 0;

            // Example: cmdGive 400 exceeds 90, 220 and 396 but not 656, so the level is 3.
            for (level = 0; level < 10 && unit[this.cmdGive] > this.levelupTable[level]; ++level) {
            }

            if (level == 10) {
                level = 9;
            }

            if (unit[this.cmdRandom] < level) {
                unit[this.cmdRandom] = (short)level;
                // fillFrameLines must run before addStateAndProgress, because it fills labelList
                // with the names that call prints.
                this.fillFrameLines(unit);
                this.addStateAndProgress(unit);
                // Reloads both stats for the new level and type, then adds any positive cmdUnlock
                // and cmdSave bonuses on top.
                unit[this.cmdShake] = assetIndicesC[unit[this.cmdRandom]][unit[this.cmdMove]][2];
                unit[this.cmdSet] = assetIndicesC[unit[this.cmdRandom]][unit[this.cmdMove]][3];
                if (unit[this.cmdUnlock] > 0) {
                    unit[this.cmdShake] += unit[this.cmdUnlock];
                }

                if (unit[this.cmdSave] > 0) {
                    unit[this.cmdSet] += unit[this.cmdSave];
                }

            }
        }
    }
}
