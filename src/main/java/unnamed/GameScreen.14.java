/*
 * Moves a unit across a tile grid in pixel steps and builds the step lists for that movement.
 * buildSteps turns a cell path into effectList2 entries of pixel position and heading, clipped to
 * a diamond mask from createMask and buildMask. When a unit blocks the path, buildSteps appends a
 * detour found by findPath. advanceAlongPath then walks those entries through moveStep, which
 * keeps an absolute pixel coordinate and a cell index with an in-cell offset in the shared short[]
 * state. updateMotion instead drives free movement by direction states until it reaches state 11.
 */
package unnamed;
import java.util.Vector;

import static cylalio.game.gmm.direct.TileMetrics.tileSize;

public final class GameScreen extends StageBase {

    ////////////////////////
    /// INNER STATE DATA //
    /////////////////////////

    /**
     * 0 - default
     */
    int mode = 0;

    ////////////////////
    // GAME BALANCING //
    ////////////////////

    public int[] attackValues = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    /**
     * With the array above and the one below, these are three 13-entry ascending tables;
     * expThresholds holds 10 ascending values.
     */
    public int[] baseDamages = {6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 37, 48, 60};
    public int[] attackTable = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
    public int[] expThresholds = {90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 5000};

    Vector effects = new Vector();

    // The renderer involved
    SpriteRenderer renderer;
    boolean done = false;

    // A unit kép offsetje
    static int offsetX;
    /**
     * Both offsets are static, so every instance shares them. They are added to cell times
     * tileSize to get a pixel position, and updateMotion treats a unit as aligned when its in-cell
     * offset equals them.
     */
    static int offsetY;

    // Map size in cells
    int mapWidth;
    /**
     * updateMotion switches to state 11 when the cell index reaches mapWidth or mapHeight.
     */
    int mapHeight;
    // Path computed in buildSteps around a unit standing in the way
    Vector moveRange2;
    // Step list built by buildSteps: [x, y, direction]
    Vector effectList2;

    /**
     * Az utvonalbol felepiti a lepesek listajat (effectList2). Ha az uton unit all, kerulo utat keres a celig (moveRange2).
     * @param state a teljes jatekallapot
     * @param path az utvonal
     * @param mask a mask pointere
     */
    private void buildSteps(short[] state, Vector path, boolean[][] mask) {
        // effectList2 is replaced on every call, but moveRange2 keeps its previous value when no
        // blocking unit is found.
        effectList2 = new Vector();
        // Because of the pre-decrement, the first index read is size-2. The path is walked from
        // its end toward element 0, which later serves as the destination. A one-element path adds
        // no steps.
        int i = path.size() - 1;
        int[] enemyPos = null;

        while (--i != -1) {
            int[] current = (int[]) path.elementAt(i);
            int[] next = (int[]) path.elementAt(i + 1);

            // Mask coordinates are relative to the unit's cell (cmdWait, cmdTalk), and the first
            // path cell outside the mask ends the walk.
            if (!getCell(mask,
                    current[0] - state[cmdWait],
                    current[1] - state[cmdTalk])) {
                break;
            }

            if (findUnit(state, current[0], current[1], 0) != -1) {
                // The cell visited just before the occupied one becomes the start of the detour
                // search.
                enemyPos = next;
                break;
            }

            int[] effect = new int[3];

            // For example, with tileSize {16,16}, offsetX 4 and cell x 3, the pixel x is 3*16+4 =
            // 52.
            effect[0] = current[0] * tileSize[0] + offsetX;
            effect[1] = current[1] * tileSize[1] + offsetY;
            // The heading is taken from the previous cell toward this one, so it is the direction
            // the unit faces when entering it.
            effect[2] = directionBetween(next, current);

            effectList2.addElement(effect);
        }

        if (enemyPos != null) {
            int[] tempo = (int[]) path.elementAt(0);

            // The only difference between the two calls is the last flag, which is true when
            // cmdMove equals 17. The limit is 50 in both.
            if (state[cmdMove] == 17) {
                moveRange2 = findPath(state, (short) enemyPos[0], enemyPos[1], tempo[0], tempo[1], 50, false, true);
            } else {
                moveRange2 = findPath(state, (short) enemyPos[0], enemyPos[1], tempo[0], tempo[1], 50, false, false);
            }

            if (moveRange2 == null) {
                // A second search runs only if findFreeCell returns a cell near the destination.
                // Otherwise no detour steps are added.
                int[] freeCell = findFreeCell(state, tempo[0], tempo[1]);

                if (freeCell == null) {
                    return;
                }

                if (state[cmdMove] == 17) {
                    moveRange2 = findPath(state, (short) enemyPos[0], enemyPos[1], tempo[0], tempo[1], 50, false, true);
                } else {
                    moveRange2 = findPath(state, (short) enemyPos[0], enemyPos[1], tempo[0], tempo[1], 50, false, false);
                }

                if (moveRange2 == null) {
                    return;
                }
            }

            // This uses the same ordering as the main loop, starting at size-2 and pairing each
            // cell with the element after it.
            for (int k = moveRange2.size() - 2; k >= 0; --k) {
                int[] tempo2 = (int[]) moveRange2.elementAt(k);
                int[] tempo3 = (int[]) moveRange2.elementAt(k + 1);

                // A detour cell outside the mask stops the detour and keeps the steps already
                // added.
                if (!getCell(mask, tempo2[0] - state[cmdWait], tempo2[1] - state[cmdTalk])) {
                    return;
                }

                int[] effect = new int[3];

                effect[0] = tempo2[0] * tileSize[0] + offsetX;
                effect[1] = tempo2[1] * tileSize[0] + offsetY;
                effect[2] = directionBetween(tempo3, tempo2);

                effectList2.addElement(effect);
            }
        }
    }

    /**
     * Megadja, melyik iranyba van +x,-x,+y,-y
     * @param origin
     * @param target
     * @return az irany: 3 = +x, 2 = -x, 1 = +y, 0 = -y
     */
    private static int directionBetween(int[] origin, int[] target) {
        // The x axis is checked first. For example, origin (2,5) and target (3,6) give 3, and the
        // y difference is ignored.
        if (target[0] > origin[0]) {
            return 3;
        } else if (target[0] < origin[0]) {
            return 2;
        } else if (target[1] > origin[1]) {
            return 1;
        }

        // This case also covers equal cells.
        return 0;
    }

    /**
     * Letrehoz egy rombusz alaku range mask-ot a megadott range szerint. A (0,0) koordinata a kozepso cella.
     * 1 - [,,,]
     * [,1,]
     * [1,1,1]
     * [,1,]

     * @param type range: effect merete
     * @return a mask
     */
    private static Object createMask(int type) {
        if (type == 0) {
            // A range-0 mask is a single true cell. Larger masks start all false and are filled by
            // buildMask.
            return new boolean[][]{{true}};
        }

        // Rows are jagged. For type 2 the row lengths are 1,3,5,3,1, giving a diamond where
        // |x|+|y| <= type.
        boolean eh2[][] = new boolean[type * 2 + 1][];

        eh2[type] = new boolean[type * 2 + 1];

        int max = type * 2 - 1;

        // lejjebb
        for (int j = type + 1; j < type * 2 + 1; ++j) {
            eh2[j] = new boolean[max];

            max -= 2;
        }

        max = type * 2 - 1;

        // feljebb
        for (int j = type - 1; j >= 0; --j) {
            eh2[j] = new boolean[max];

            max -= 2;
        }

        return eh2;
    }

    /**
     * Megadja a megadott koordinatan felvett erteket.
     * @param map a mask boolean[][] pointere
     * @param x x
     * @param y y
     * @return cella erteke
     */
    private static boolean getCell(boolean[][] map, int x, int y) {
        // Subtraction binds tighter than the shift, so center is (length-1)/2. For example, 5 rows
        // give center 2, and y = -2..2 maps to rows 0..4.
        int center = map.length - 1 >> 1;

        if (!(y > center) && y >= -center) {
            y += center;
            x += map[y].length - 1 >> 1;

            // An x beyond the row returns false instead of throwing. For example, in row length 3,
            // x = -2 becomes index -1.
            return !(x >= map[y].length) && x >= 0 ? map[y][x] : false;
        } else {
            return false;
        }
    }

    /**
     * Beallitja a megadott koordinatan felvett erteket.
     * @param map a mask boolean[][] pointere
     * @param x x
     * @param y y
     * @param newValue erre allitja be
     * @return true, ha sikerult beallitania, kulonben false
     */
    private static boolean setCell(boolean[][] map, int x, int y, boolean newValue) {
        // This uses the same centred mapping as getCell. A point outside the diamond leaves the
        // map unchanged.
        int center = map.length - 1 >> 1;

        if (!(y > center) && y >= -center) {
            y += center;
            x += map[y].length - 1 >> 1;

            if (!(x >= map[y].length) && x >= 0) {
                map[y][x] = newValue;

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Felepiti a maskot: a path minden elemenek cellajat bejeloli.
     * @param cs a game situation
     * @param type maszk merete
     * @param path utvonal
     * @return a mask
     */
    private boolean[][] buildMask(short[] cs, int type, Vector path) {
        boolean[][] mask = (boolean[][]) createMask(type);

        for (int j = 0; j < path.size(); ++j) {
            int[] tempo = (int[]) path.elementAt(j);

            // Path cells beyond the mask's range are dropped silently because setCell's result is
            // ignored.
            setCell(mask, tempo[0] - cs[cmdWait], tempo[1] - cs[cmdTalk], true);
        }

        return mask;
    }

    /**
     * Az utvonal menten mozgatja a unitot.
     * @param cs a game situation
     * @param distX elmozdulas X iranyban
     * @param distY elmozdulas Y iranyba
     * @param path a cella-utvonal
     * @return true ha elertuk a path veget, vagy nincs path
     */
    private boolean advanceAlongPath(short[] cs, int distX, int distY, Vector path) {
        if (path == null || path.size() == 0) {
            return true;
        }

        // cs[callRow] is the index of the current target step and must lie inside the path.
        int[] effect = (int[]) path.elementAt(cs[callRow]);

        // Only an exact pixel match on the last entry finishes. Being past it does not count.
        if (cs[callRow] == path.size() - 1) {
            if (cs[cmdShow] == effect[0] && cs[cmdHide] == effect[1]) { // Akkor vagyunk a vegen

                return true;
            }
        }

        // The index advances before movement, so the unit heads for the new point in the same
        // call. The facing is recomputed through adjustIndex and the sprite restarted.
        if (cs[cmdShow] == effect[0] && cs[cmdHide] == effect[1]) { // Elertuk az aktualis pontot, a kovetkezore lepunk
            ++cs[callRow];
            effect = (int[]) path.elementAt(cs[callRow]);
            cs[cmdPause] = (short) adjustIndex(cs[cmdMove], effect[2]);
            renderer.initSprite(cs, cs[cmdPause], 2, 0, -1, 0);
        }

        // Koordinata szerint mozgat
        int dir = effect[2];

        if (effect[2] == 2 || effect[2] == 3) {
            int i4 = Math.abs(effect[0] - cs[cmdShow]);

            // The move is clamped to the remaining distance. With 5 pixels left and distX 8, the
            // unit moves 5. With 0 left it does not move.
            if (i4 < distX && i4 > 0) { // utolso, rovidebb lepes
                moveStep(cs, dir, i4);
            } else if (i4 >= distX) { // teljes lepes x iranyban
                moveStep(cs, dir, distX);
            }
        } else if (effect[2] == 0 || effect[2] == 1) { // y iranyu mozgas
            int i4;

            if ((i4 = Math.abs(effect[1] - cs[cmdHide])) < distY && i4 > 0) {
                moveStep(cs, dir, i4);
            } else if (i4 >= distY) {
                moveStep(cs, dir, distY);
            }
        }

        // This is false even when this call lands on the final point. The true result comes on the
        // next call.
        return false;
    }

    /**
     * X es Y koordinatakat is valtoztatja.
     * @param cs a game situation
     * @param dir irany
     * @param dist dist
     */
    private void moveStep(short[] cs, int dir, int dist) { // dir(ection) : 0 = -y, 1 = +y, 2 = -x, 3 = +x
        // The direction codes match directionBetween.
        if (dir == 2 || dir == 3) {
            if (dir == 2) {
                dist = -dist;
            }

            scrollView(dist, 0);
            cs[cmdShow] = (short) (cs[cmdShow] + dist);
            cs[cmdFight] = (short) (cs[cmdFight] + dist);

            // The cell carry uses > rather than >=, so the offset may equal tileSize. For example,
            // with tileSize 16 an offset of 14+4 = 18 becomes cell+1 with offset 2. Only one carry
            // happens per call.
            if (cs[cmdFight] > tileSize[0]) {
                ++cs[cmdWait];
                cs[cmdFight] = (short) (cs[cmdFight] - tileSize[0]);
            } else if (cs[cmdFight] < 0) {
                --cs[cmdWait];
                cs[cmdFight] = (short) (cs[cmdFight] + tileSize[0]);
            }
        } else if (dir == 0 || dir == 1) {
            if (dir == 0) {
                dist = -dist;
            }

            scrollView(0, dist);
            cs[cmdHide] = (short) (cs[cmdHide] + dist);
            cs[cmdHeal] = (short) (cs[cmdHeal] + dist);

            if (cs[cmdHeal] > tileSize[1]) {
                ++cs[cmdTalk];
                cs[cmdHeal] = (short) (cs[cmdHeal] - tileSize[1]);
            } else if (cs[cmdHeal] < 0) {
                --cs[cmdTalk];
                cs[cmdHeal] = (short) (cs[cmdHeal] + tileSize[1]);
            }
        }
    }

    /**
     * Az iranyallapot (7-10) szerint a kovetkezo cellahatarig mozgatja a unitot; ha odaert, a terkep szelere ert
     * vagy a mask tiltja a kovetkezo cellat, 11-es allapotba valt.
     * @param cs a game situation
     * @param dist elmozdulas egy lepesben
     * @param mask
     * @param targetX a mask kozepenek X cellaja
     * @param targetY a mask kozepenek Y cellaja
     */
    private void updateMotion(short[] cs, int dist, boolean[][] mask, int targetX, int targetY) {
        // Mozgas
        if (cs[cmdBranch] == 10) {
            // State 10 moves toward +x and ends at the right map edge.
            if (cs[cmdWait] >= mapWidth) {
                cs[cmdBranch] = 11;
                return;
            } else if (mask == null || !(cs[cmdFight] == offsetX && !getCell(mask, cs[cmdWait] + 1 - targetX, cs[cmdTalk] - targetY))) {
                int i = 0;

                if (cs[cmdWait] < cs[cmdDebuff]) {
                    // With tileSize 24, offsetX 4 and offset 4, i is 24, so the unit moves by
                    // dist. Later, with offset 18, i is 10, so it moves 10 and stops.
                    i = tileSize[0] - cs[cmdFight] + offsetX;
                } else {
                    i = offsetX - cs[cmdFight];
                }

                // The threshold is the constant 12, independent of dist.
                if (i > 12) {
                    moveSprite(cs, dist, 0);
                } else {
                    moveSprite(cs, i, 0);
                    cs[cmdBranch] = 11;
                }
            } else {
                cs[cmdBranch] = 11;
                return;
            }
        }

        // Mozgas
        if (cs[cmdBranch] == 8) {
            // State 8 is the +y counterpart of state 10, using cmdTalk, cmdHeal, cmdAlarm and
            // offsetY.
            if (cs[cmdTalk] >= mapHeight) {
                cs[cmdBranch] = 11;
                return;
            } else if (mask == null || !(cs[cmdHeal] == offsetY && !getCell(mask, cs[cmdWait] - targetX, cs[cmdTalk] + 1 - targetY))) {
                int i = 0;

                if (cs[cmdTalk] < cs[cmdAlarm]) {
                    i = tileSize[1] - cs[cmdHeal] + offsetY;
                } else {
                    i = offsetY - cs[cmdHeal];
                }

                if (i > 12) {
                    moveSprite(cs, 0, dist);
                } else {
                    moveSprite(cs, 0, i);
                    cs[cmdBranch] = 11;
                }
            } else {
                cs[cmdBranch] = 11;
                return;
            }
        }

        // Mozgas
        if (cs[cmdBranch] == 9) {
            // State 9 moves toward -x. The distance back to alignment is the offset minus offsetX,
            // plus a full tile while the cell is still beyond cmdDebuff.
            if (cs[cmdWait] < 0) {
                cs[cmdBranch] = 11;
                return;
            } else if (mask == null || !(cs[cmdFight] == offsetX && !getCell(mask, cs[cmdWait] - 1 - targetX, cs[cmdTalk] - targetY))) {
                int i = 0;

                if (cs[cmdWait] > cs[cmdDebuff]) {
                    i = tileSize[0] + cs[cmdFight] - offsetX;
                } else {
                    i = cs[cmdFight] - offsetX;
                }

                if (i > 12) {
                    moveSprite(cs, -dist, 0);
                } else {
                    moveSprite(cs, -i, 0);
                    cs[cmdBranch] = 11;
                }
            } else {
                cs[cmdBranch] = 11;
                return;
            }
        }

        // Mozgas
        if (cs[cmdBranch] == 7) {
            // State 7 is the -y counterpart of state 9. Each branch only sets state 11, so at most
            // one branch moves the unit per call.
            if (cs[cmdTalk] < 0) {
                cs[cmdBranch] = 11;
                return;
            } else if (mask == null || !(cs[cmdHeal] == offsetY && !getCell(mask, cs[cmdWait] - targetX, cs[cmdTalk] - 1 - targetY))) {
                int i = 0;

                if (cs[cmdTalk] > cs[cmdAlarm]) {
                    i = tileSize[1] + cs[cmdHeal] - offsetY;
                } else {
                    i = cs[cmdHeal] - offsetY;
                }

                if (i > 12) {
                    moveSprite(cs, 0, -dist);
                } else {
                    moveSprite(cs, 0, -i);
                    cs[cmdBranch] = 11;
                }
            } else {
                cs[cmdBranch] = 11;
                return;
            }
        }
    }

}
