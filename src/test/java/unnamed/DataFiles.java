package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files in their plainest working form: placeholder images, boxes for
 * sprites and short labels for text. The game reads only the committed files; to rebuild them run
 * {@code java -cp target/test-classes unnamed.DataFiles src/main/resources}.
 */
public final class DataFiles {
    static final int SEQS = 63, ANIMS = 12, NODE0 = SEQS, FRAME0 = SEQS + SEQS * ANIMS;
    static final int WHITE = 0xFFFFFF, BLACK = 0, DARK = 0x203050, LIGHT = 0xD8DCE8, YELLOW = 0xFFD040;

    /**
     * Sprite sequence of each unit kind (kindSprites column 0). Heroes 0, 1, 11, 2, 10, 9 must use
     * 2-7 (buildSlotIndices); 17 is avoided, as paintStage collects garbage on every unit of it.
     */
    static final int[] KIND_SEQ = {2, 3, 5, 8, 9, 10, 11, 12, 13, 7, 6, 4, 14, 15, 16, 18, 34, 35, 36};
    /** Unit kinds on the player's side (kindTable column 0 is 0). */
    static final Set<Integer> HEROES = new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 9, 10, 11));
    /** Skills that collectCells aims at the unit's own side, so they heal. */
    static final Set<Integer> FRIENDLY = new HashSet<Integer>(java.util.Arrays.asList(27, 28, 29, 31, 33));
    static final int SKILLS = 57, ITEMS = 32, LEVELS = 10, KINDS = 19;

    // ---------------------------------------------------------------- names

    /** Labels that only the frames below draw (names group 25). */
    static final String[] UI = {"Game title", "Story", "Attack", "Skill", "Wait", "Item", "Close", "Party",
        "Info", "Save", "Title", "Battle over", "Scene A", "Scene B", "Scene C", "Critical", "Miss", "Defeat",
        "Victory", "Load slot", "Party", "(placeholder page)", "Option 1", "Option 2", "Option 3",
        "Confirm? 5=yes", "To battle? 5=yes", "Quit? F1=yes F2=no", "Saving...", "Lv"};
    static final int L_TITLE = 0, L_STORY = 1, L_ACT = 2, L_PAUSE = 6, L_OVER = 11, L_SCENE = 12, L_CRIT = 15,
        L_MISS = 16, L_DEFEAT = 17, L_WIN = 18, L_LOAD = 19, L_PARTY = 20, L_PAGE = 21, L_OPT = 22,
        L_CONFIRM = 25, L_RESTART = 26, L_QUIT = 27, L_SAVING = 28, L_LV = 29;
    static final String[] STAT = {"Attack", "Defence", "Max HP", "Max MP", "Move", "HP", "MP", "HP+MP"};
    static final String[] ITEM_KIND = {"Potion", "Armor", "Charm", "Weapon"};

    static String[] list(String prefix, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) s[i] = prefix + i;
        return s;
    }

    static String[][] names(short[][][] items, short[][] reach) {
        String[][] n = new String[29][];
        n[0] = list("Text 0-", 30);
        String[] title = {"Return to battle", "New game", "Load game", "Sound", "Info 1", "Info 2", "Exit", "on", "off"};
        System.arraycopy(title, 0, n[0], 0, title.length);
        n[0][10] = "Info 3";
        n[0][24] = "Empty slot";
        n[0][28] = " turn ";
        n[0][29] = "";
        n[1] = list("Label ", 15);
        String[] party = {"Equip", "Items", "Menu 2", "Save", "Formation", "Quit"};
        System.arraycopy(party, 0, n[1], 0, party.length);
        n[2] = new String[KINDS];
        for (int k = 0; k < KINDS; k++) n[2][k] = (HEROES.contains(k) ? "Hero " : k == 16 ? "Chest " : "Foe ") + k;
        // Item names (groups 11, 7, 9, 5 for types 0-3) have no space, so firstWord finds them; the
        // last entry is the list's trailing "take off" row. Descriptions are groups 12, 8, 10, 6.
        int[] nameGroup = {11, 7, 9, 5};
        for (int t = 0; t < 4; t++) {
            String[] nm = new String[ITEMS + 1], ds = new String[ITEMS + 1];
            for (int i = 0; i < ITEMS; i++) {
                nm[i] = ITEM_KIND[t] + i;
                ds[i] = STAT[items[t][i][2]] + " +" + items[t][i][1];
            }
            nm[ITEMS] = "Take off";
            ds[ITEMS] = "Takes the item off.";
            n[nameGroup[t]] = nm;
            n[nameGroup[t] + 1] = ds;
        }
        n[13] = new String[SKILLS + 1];
        n[14] = new String[SKILLS + 1];
        for (int i = 0; i < SKILLS; i++) {
            n[13][i] = "Skill " + i;
            n[14][i] = (FRIENDLY.contains(i) ? "Heals, range " : "Hits, range ") + reach[i][0] + ", MP " + reach[i][1];
        }
        n[13][SKILLS] = "Locked skill";
        n[14][SKILLS] = "Not learned yet";
        n[15] = n[24] = new String[] {"Stage 1", "Stage 2", "Stage 3", "Stage 4", "Stage 5", "Stage 6", "Stage 7", "Stage 8"};
        // Message fragments: 0 item found, 1-3 level up, 2 skill learned, 4-11 stat names by item
        // code, 12-13 around the amount, 14 MP too low, 15-16 around the turn number.
        n[16] = new String[] {"Got ", " reached Lv", " learned ", "", STAT[0], STAT[1], STAT[2], STAT[3], STAT[4],
            STAT[5], STAT[6], STAT[7], " +", "", "Not enough MP", "Turn ", ""};
        n[17] = list("Closing text, line ", 12);
        n[18] = list("Info 1, line ", 12);
        n[19] = list("Info 2, line ", 12);
        n[20] = list("Info 3, line ", 12);
        n[23] = list("Ending text, line ", 12);
        n[25] = UI;
        n[26] = new String[KINDS];
        for (int k = 0; k < KINDS; k++) n[26][k] = "" + k;
        n[27] = list("P", ANIMS);
        n[28] = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", "/"};
        for (int i = 0; i < n.length; i++) if (n[i] == null) n[i] = new String[] {"Text " + i};
        return n;
    }

    // ---------------------------------------------------------------- sprites

    final List<short[]> cmds = new ArrayList<short[]>();
    final List<int[]> frames = new ArrayList<int[]>(); // {first command, last command, duration}
    final int[][] nodes = new int[SEQS * ANIMS][];      // {first frame, last frame}

    /** Adds a frame of the given commands and returns its number among the frames. */
    int frame(int duration, int[]... c) {
        for (int[] v : c) {
            short[] s = new short[v.length];
            for (int i = 0; i < v.length; i++) s[i] = (short) v[i];
            cmds.add(s);
        }
        frames.add(new int[] {cmds.size() - c.length, cmds.size() - 1, duration});
        return frames.size() - 1;
    }

    void anim(int seq, int anim, int first, int last) {
        nodes[seq * ANIMS + anim] = new int[] {first, last};
    }

    /** One frame as the whole animation. */
    void anim(int seq, int anim, int duration, int[]... c) {
        int f = frame(duration, c);
        anim(seq, anim, f, f);
    }

    // Draw commands, as SpriteRenderer.drawCommand reads them.
    static int[] fill(int x, int y, int w, int h, int rgb) { return new int[] {6, x, y, w, h, rgb >> 8, rgb & 255}; }
    static int[] text(int group, int entry, int x, int y, int rgb) { return new int[] {4, group, x, y, entry, 1, 0, 0, rgb >> 8, 0, rgb & 255}; }
    /** Host text element (GameScreen paintItem with 14 arguments), drawn by kind. */
    static int[] call(int kind, int x, int y, int w, int h, int rgb, int anchor) { return new int[] {21, 0, x, y, w, h, 0, 0, rgb >> 8, 0, rgb & 255, anchor, kind}; }
    /** Host value element (GameScreen paintValue). */
    static int[] value(int type, int e, int x, int y) { return new int[] {16, x, y, type | e << 8}; }
    /** Host box element (GameScreen paintItem with 10 arguments); type 0 draws nothing and is a hit box. */
    static int[] box(int x, int y, int w, int h, int type, int e) { return new int[] {17, x, y, w, h, type | e << 8}; }
    static int[] hitBox() { return box(-7, -14, 14, 14, 0, 0); }
    static int[] hatch(int x, int y, int w, int h, int rgb) { return new int[] {10, x, y, w, h, rgb >> 8, rgb & 255, 3}; }
    static int[] none() { return new int[] {19}; }

    static int[][] panel(int x, int y, int w, int h, int rgb, int[]... more) {
        int[][] c = new int[2 + more.length][];
        c[0] = fill(x, y, w, h, rgb == LIGHT ? DARK : WHITE);
        c[1] = fill(x + 1, y + 1, w - 2, h - 2, rgb);
        System.arraycopy(more, 0, c, 2, more.length);
        return c;
    }

    static int[][] outline(int x, int y, int s, int rgb) {
        return new int[][] {fill(x, y, s, 1, rgb), fill(x, y + s - 1, s, 1, rgb), fill(x, y, 1, s, rgb), fill(x + s - 1, y, 1, s, rgb)};
    }

    /** A banner shown for a while; it ends on an empty frame, as scenes keep drawing finished ones. */
    void band(int seq, int anim, int label, int rgb) {
        int f = frame(12, fill(0, 50, 128, 28, BLACK), fill(0, 52, 128, 24, rgb), text(25, label, 8, 56, WHITE));
        frame(1, none());
        anim(seq, anim, f, f + 1);
    }

    static int[][] dialog(int label) {
        return panel(14, 44, 100, 40, LIGHT, text(25, label, 18, 56, BLACK));
    }

    static int[][] page(int group, int entry) {
        return new int[][] {fill(0, 0, 128, 128, 0x283848), text(group, entry, 4, 2, YELLOW), text(25, L_PAGE, 4, 40, WHITE)};
    }

    /** A page's background and title, for pages that draw their own content. */
    static int[][] head(int group, int entry, int[]... content) {
        return concat(new int[][] {fill(0, 0, 128, 128, 0x283848), text(group, entry, 4, 2, YELLOW)}, content);
    }

    byte[] sprites(String[][] names) throws IOException {
        int dflt = frame(1, fill(-3, -3, 6, 6, 0xFF00FF)); // frame 0: seq 0 anim 0, and anything not listed
        for (int i = 0; i < nodes.length; i++) nodes[i] = new int[] {dflt, dflt};

        // Units: facings 0-3 (up, down, left, right), death 4 and 5; the first command is the hit box.
        int[][] mark = {fill(-2, -14, 4, 2, YELLOW), fill(-2, -2, 4, 2, YELLOW), fill(-7, -9, 2, 4, YELLOW), fill(5, -9, 2, 4, YELLOW)};
        for (int k = 0; k < KINDS; k++) {
            int seq = KIND_SEQ[k], rgb = HEROES.contains(k) ? 0x3060E0 : 0xD03030;
            for (int a = 0; a < 4; a++) anim(seq, a, 1, hitBox(), fill(-6, -13, 12, 12, rgb), mark[a], text(26, k, -4, -13, WHITE));
            anim(seq, 4, 10, hitBox(), fill(-6, -13, 12, 12, 0x808080));
            nodes[seq * ANIMS + 5] = nodes[seq * ANIMS + 4];
            for (int a = 6; a < ANIMS; a++) nodes[seq * ANIMS + a] = nodes[seq * ANIMS + 1];
        }
        // Portraits for dialog (seq 19).
        for (int a = 0; a < ANIMS; a++) anim(19, a, 1, fill(0, 0, 22, 22, WHITE), fill(1, 1, 20, 20, Color.HSBtoRGB(a / 12f, .6f, .7f) & 0xFFFFFF), text(27, a, 3, 4, WHITE));
        anim(1, 0, 1, fill(0, 0, 128, 128, 0x204020), text(25, L_STORY, 4, 2, WHITE));                 // story backdrop
        anim(22, 0, 6, fill(-7, -9, 14, 2, WHITE), fill(-1, -15, 2, 14, WHITE));                         // strikes
        anim(22, 1, 6, fill(-7, -13, 4, 4, WHITE), fill(-2, -9, 4, 4, WHITE), fill(3, -5, 4, 4, WHITE));
        for (int a = 4; a <= 5; a++) {                                                                  // map cursors
            int rgb = a == 4 ? YELLOW : 0xFF4040;
            int f = frame(4, outline(-8, -15, 16, rgb));
            frame(4, outline(-7, -14, 14, WHITE));
            anim(22, a, f, f + 1);
        }
        anim(24, 0, 12, call(108, -4, -10, 0, 0, 0x40FF40, 20));                                         // heal amount
        int[] markRgb = {0x4080FF, 0xFF4040, 0xFF9020};                                                 // tile marks
        for (int a = 0; a < 3; a++) anim(25, a, 1, hatch(0, 0, 16, 16, markRgb[a]));
        anim(26, 0, 1, fill(-6, -2, 4, 4, WHITE));                                                       // arrows
        anim(26, 2, 1, fill(2, -2, 4, 4, WHITE));
        int f = frame(4, fill(0, 0, 5, 5, 0xFF4040));                                                    // selection mark
        frame(3, none());
        anim(26, 1, f, f + 1);
        for (int a = 0; a < 4; a++) {                                                                   // action menu
            anim(27, a + 4, 1, fill(-3, -6, 6, 4, 0x40FF40));
            anim(28, a + 4, 1, fill(-20, -16, 40, 13, DARK), text(25, L_ACT + a, -18, -16, WHITE));
            anim(28, a, 2, fill(-20, -16, 40, 13, DARK));
            anim(28, a + 8, 2, fill(-20, -16, 40, 13, DARK));
        }
        band(30, 0, L_OVER, DARK);                                                                       // banners
        for (int a = 2; a <= 4; a++) band(30, a, L_SCENE + a - 2, DARK);
        band(50, 0, L_DEFEAT, 0x802020);
        band(51, 0, L_WIN, 0x208020);
        anim(47, 0, 30, fill(0, 0, 128, 128, BLACK), call(35, 8, 8, 112, 112, WHITE, 20));              // scrolling text
        anim(31, 0, 12, call(108, -4, -10, 0, 0, 0xFF4040, 20));                                         // damage amount
        anim(31, 1, 8, text(25, L_CRIT, -16, -12, YELLOW));
        anim(31, 2, 1, fill(-2, -3, 5, 3, YELLOW));                                                      // speaker mark
        anim(31, 3, 8, text(25, L_MISS, -8, -12, WHITE));
        anim(32, 0, 1, panel(0, 84, 128, 44, DARK, value(101, 0, 3, 88), call(101, 28, 86, 98, 40, WHITE, 20)));
        anim(32, 1, 1, fill(0, 82, 128, 2, YELLOW));
        anim(32, 2, 1, fill(120, 122, 5, 3, WHITE));
        anim(32, 3, 15, panel(8, 52, 112, 24, DARK, call(43, 8, 52, 112, 24, WHITE, 3)));               // status line
        f = frame(1, fill(-5, -12, 10, 10, 0xFF9020));                                                   // hit: box on frame 2 only
        frame(1, hitBox(), fill(-6, -13, 12, 12, YELLOW));
        frame(4, fill(-4, -11, 8, 8, 0xFF9020));
        anim(33, 0, f, f + 2);
        anim(46, 0, 1, panel(6, 6, 116, 80, DARK, call(106, 10, 10, 108, 56, WHITE, 20), call(107, 10, 68, 108, 16, LIGHT, 20)));
        anim(52, 0, 1, fill(0, 0, 128, 128, 0x101830), text(25, L_TITLE, 30, 16, YELLOW),              // title menu
            fill(14, 52, 100, 22, WHITE), fill(15, 53, 98, 20, LIGHT), call(102, 14, 52, 100, 22, BLACK, 3),
            fill(62, 46, 4, 3, WHITE), fill(62, 77, 4, 3, WHITE));
        int[] infoAnchor = {17, 20, 17};                                                                // title entries 5, 4, 6
        for (int a = 0; a < 3; a++) anim(53, a, 1, fill(0, 0, 128, 128, 0x182838), call(29, 6, 4, 0, 0, YELLOW, 20), call(30, 6, 22, 116, 100, WHITE, infoAnchor[a]));
        int[][] slots = new int[8][];
        for (int i = 0; i < 4; i++) {
            slots[2 * i] = value(22 + i, 0, 12, 42 + i * 16);
            slots[2 * i + 1] = call(39 + i, 20, 38 + i * 16, 0, 0, BLACK, 20);
        }
        anim(53, 4, 1, concat(panel(8, 20, 112, 88, LIGHT, text(25, L_LOAD, 12, 22, BLACK)), slots));
        int[][] rows = new int[12][];                                                                   // party menu
        for (int i = 0; i < 6; i++) {
            rows[2 * i] = value(109 + i, 0, 8, 25 + i * 16);
            rows[2 * i + 1] = i < 5 ? call(109 + i, 18, 20 + i * 16, 0, 0, WHITE, 20) : text(1, 5, 18, 20 + i * 16, WHITE);
        }
        anim(62, 0, 1, concat(new int[][] {fill(0, 0, 128, 128, 0x283848), text(25, L_PARTY, 4, 2, YELLOW)}, rows));
        // Party pages: units (n/N, sprite, name, level, move, stats), help lists, save slots, formation.
        int[][] stats = new int[15][]; // attack, defence, HP, MP, move: three digits each
        for (int t = 0; t < 15; t++) stats[t] = value(1 + t / 3, 2 - t % 3, 30 + 6 * (t % 3), 62 + 10 * (t / 3));
        anim(55, 1, 1, head(1, 0, concat(new int[][] {call(78, 96, 2, 0, 0, WHITE, 20), value(60, 0, 16, 40),
            call(60, 30, 24, 0, 0, WHITE, 20), call(71, 30, 36, 0, 0, WHITE, 20), call(77, 30, 48, 0, 0, WHITE, 20)}, stats)));
        for (int d = 0; d < 12; d++) anim(23, d, 1, text(28, d, 0, 0, WHITE)); // digits of the stat values
        anim(56, 0, 1, concat(concat(head(1, 1), rows(13)), new int[][] {call(59, 4, 88, 120, 36, WHITE, 17)}));
        anim(57, 0, 1, page(1, 2));
        anim(59, 0, 1, head(1, 3, value(22, 0, 12, 58), call(39, 20, 54, 0, 0, WHITE, 20), value(23, 0, 12, 74),
            call(40, 20, 70, 0, 0, WHITE, 20), value(24, 0, 12, 90), call(41, 20, 86, 0, 0, WHITE, 20)));
        int[][] team = new int[12][];
        for (int i = 0; i < 6; i++) {
            team[2 * i] = value(50 + i, 0, 14 + 20 * i, 70);
            team[2 * i + 1] = value(30 + i, 0, 14 + 20 * i, 74);
        }
        anim(58, 0, 1, concat(head(1, 4), team));
        for (int a = 1; a <= 4; a++) anim(56, a, 1, fill(8 + 28 * (a - 1), 20, 24, 4, YELLOW));
        // Equipment editing (drawn alone): the four slots, the unit's skills, the stock list; each
        // with the highlight of its row, the rows and the text of the chosen row.
        int[][] slotRows = {call(28, 8, 30, 0, 0, WHITE, 20), call(27, 8, 44, 0, 0, WHITE, 20), call(26, 8, 58, 0, 0, WHITE, 20),
            call(25, 8, 72, 0, 0, WHITE, 20)};
        anim(55, 2, 1, concat(concat(head(1, 0), marks(109)), concat(slotRows, new int[][] {call(19, 4, 90, 120, 36, WHITE, 20)})));
        anim(55, 3, 1, concat(concat(head(1, 0), marks(109)), concat(rows(24), new int[][] {call(20, 4, 90, 120, 36, WHITE, 20)})));
        anim(55, 4, 1, concat(concat(head(1, 0), marks(110)), concat(rows(18), new int[][] {call(14, 4, 90, 120, 36, WHITE, 20)})));
        anim(55, 5, 1, dialog(L_CONFIRM));
        anim(58, 1, 1, dialog(L_RESTART));
        anim(60, 0, 1, dialog(L_QUIT));
        anim(59, 1, 10, dialog(L_SAVING));
        int[][] pause = new int[10][];                                                                  // battle pause menu
        for (int i = 0; i < 5; i++) {
            pause[2 * i] = box(26, 24 + i * 16, 76, 15, 111, i);
            pause[2 * i + 1] = text(25, L_PAUSE + i, 30, 24 + i * 16, BLACK);
        }
        anim(61, 0, 1, concat(panel(24, 20, 80, 88, LIGHT), pause));
        // Unit panel while the free cursor is on a unit: the level of that unit (kind 71).
        anim(61, 3, 1, panel(0, 0, 40, 15, DARK, text(25, L_LV, 3, 0, WHITE), call(71, 20, 0, 0, 0, WHITE, 20)));

        // Frame numbers become indices after the sequence and animation entries.
        short[] starts = new short[FRAME0 + frames.size()], ends = new short[starts.length];
        for (int s = 0; s < SEQS; s++) starts[s] = ends[s] = (short) (NODE0 + s * ANIMS);
        for (int n = 0; n < nodes.length; n++) {
            starts[NODE0 + n] = (short) (FRAME0 + nodes[n][0]);
            ends[NODE0 + n] = (short) (FRAME0 + nodes[n][1]);
        }
        byte[] durations = new byte[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            starts[FRAME0 + i] = (short) frames.get(i)[0];
            ends[FRAME0 + i] = (short) frames.get(i)[1];
            durations[i] = (byte) frames.get(i)[2];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeByte(2);
        out.writeShort(names.length);
        for (String[] g : names) {
            out.writeShort(g.length);
            for (String s : g) out.writeUTF(s);
        }
        out.writeByte(3);
        row(out, starts);
        row(out, ends);
        out.writeByte(4);
        out.writeShort(durations.length);
        out.write(durations);
        out.writeByte(6);
        out.writeShort(cmds.size());
        for (short[] c : cmds) row(out, c);
        return bytes.toByteArray();
    }

    /** Four list rows drawn by the host kinds first, first - 1, first - 2, first - 3. */
    static int[][] rows(int first) {
        int[][] r = new int[4][];
        for (int i = 0; i < 4; i++) r[i] = call(first - i, 8, 30 + 14 * i, 0, 0, WHITE, 20);
        return r;
    }

    /** Highlight boxes behind the four list rows, lit by the host when its row index matches. */
    static int[][] marks(int type) {
        int[][] r = new int[4][];
        for (int i = 0; i < 4; i++) r[i] = box(4, 29 + 14 * i, 120, 13, type, i);
        return r;
    }

    static int[][] concat(int[][] a, int[][] b) {
        int[][] c = new int[a.length + b.length][];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // ---------------------------------------------------------------- map file

    static void row(DataOutputStream out, short[] r) throws IOException {
        out.writeShort(r.length);
        for (short v : r) out.writeShort(v);
    }

    static void grid(DataOutputStream out, short[][] g) throws IOException {
        out.writeShort(g.length);
        for (short[] r : g) row(out, r);
    }

    static void cube(DataOutputStream out, short[][][] c) throws IOException {
        out.writeShort(c.length);
        for (short[][] g : c) grid(out, g);
    }

    /** itemTable[type][id] = {id, amount, code}; code 5/6/7 restores HP/MP/both, 0-3 raise a stat. */
    static short[][][] items() {
        short[][][] t = new short[4][ITEMS][];
        for (int i = 0; i < ITEMS; i++) {
            t[0][i] = new short[] {(short) i, (short) (20 + 2 * i), (short) (5 + i % 3)};
            t[1][i] = new short[] {(short) i, (short) (1 + i / 4), 1};
            t[2][i] = new short[] {(short) i, (short) (5 + i), (short) (2 + i % 2)};
            t[3][i] = new short[] {(short) i, (short) (1 + i / 4), 0};
        }
        return t;
    }

    /** levelStats[level][kind] = {attack, defence, max HP, max MP, move, weak threshold}. */
    static short[][][] levelStats() {
        short[][][] t = new short[LEVELS][KINDS][];
        for (int l = 0; l < LEVELS; l++)
            for (int k = 0; k < KINDS; k++) {
                boolean hero = HEROES.contains(k), boss = k == 3 || k == 4 || k == 5 || k == 8 || k == 12 || k == 15;
                int hp = hero ? 50 + 8 * l : boss ? 80 + 10 * l : 40 + 8 * l;
                t[l][k] = new short[] {(short) ((hero || boss ? 15 : 12) + 3 * l), (short) ((boss ? 8 : 6) + 2 * l),
                    (short) hp, (short) ((hero ? 20 : 12) + 4 * l), (short) (hero ? 4 : 3), (short) (hero ? 0 : hp / 5)};
            }
        return t;
    }

    /** Map sizes (tiles), unit rows and hero kinds by row per stage, and the fixed cells the code uses. */
    static final int[][] SIZE = {{20, 16}, {20, 16}, {20, 16}, {30, 20}, {20, 16}, {28, 32}, {48, 37}, {29, 42}};
    static final int[] ROWS = {34, 33, 48, 39, 46, 48, 45, 46};
    static final int[][] HERO_ROWS = {{0, 1, 11, 2, 9, 10}, {0, 1, 11, 9, 10, 2}, {1, 11, 9, 10}, {0, 2, 1, 11, 9, 10},
        {0, 1, 2, 9, 10, 11}, {0, 1, 11, 9, 10, 2}, {0, 1, 11, 9, 10, 2}, {0, 1, 11, 9, 10, 2}};
    /** {row, kind} of the two active enemies per stage; the first is the one the stage script names. */
    static final int[][] FOES = {{6, 3, 7, 4}, {6, 5, 7, 6}, {4, 12, 5, 6}, {6, 3, 7, 4}, {6, 8, 7, 15}, {6, 13, 7, 14}, {6, 5, 7, 6}, {6, 5, 7, 7}};
    /** {stage, unit row, column, row, level} of a closed chest (kind 16); opening it reads dropIndexLimits at level - 1. */
    static final int[] CHEST = {0, 8, 3, 5, 1};
    /**
     * {stage, unit row, kind, column, row, state} of foes with the other behaviours of the enemies'
     * turn: 21 lies dormant until a hero comes within 7 cells and then hunts, 23 guards its cell
     * and acts only while a hero is that near, 13 walks at random.
     */
    static final int[][] ODD = {{1, 8, 13, 14, 12, 21}, {1, 9, 15, 15, 5, 23}, {1, 10, 14, 6, 8, 13}};
    /**
     * Rows, as {first, last} pairs, that a stage's win test counts (checkScriptedEvent: all of 7-44
     * down on stage 6, 6-45 on stage 7) and no event of the stage brings in (evaluateState brings
     * in 9, 20-24, 27-35, 39-41, 43-44 on stage 6 and 11-40 on stage 7). They start on the map,
     * dormant (state 21), spread over its far part.
     */
    static final int[][] DORMANT = {{}, {}, {}, {}, {}, {}, {8, 8, 10, 19, 25, 26, 36, 38, 42, 42}, {8, 10, 19, 24, 41, 45}};
    static final int[][] FIXED = {{}, {}, {}, {26, 17, 28, 9},
        {}, {11, 14, 26, 24, 1, 26, 2, 26, 3, 26, 5, 25, 6, 25, 7, 25, 15, 8, 26, 30, 1, 25, 2, 25, 3, 25, 5, 24, 6, 24, 7, 24},
        {26, 7, 5, 17, 14, 19, 24, 35, 46, 24, 35, 19, 23, 35, 20, 7, 12, 10, 45, 24},
        {6, 32, 27, 40, 13, 16, 26, 14, 26, 20, 8, 27, 18, 39, 12, 17, 23, 17, 9, 27, 16, 40}};

    /** Tile values: stages 0-4 pass 1-3 and block 4; stages 5-7 pass 6 and 7 and block 1. */
    static boolean blocked(int stage, int tile) {
        return stage < 5 ? tile >= 4 && tile <= 9 || tile == 13 || tile >= 16 && tile <= 18 || tile >= 25 && tile <= 27
            : tile != 6 && tile != 7 && tile != 14 && tile != 15 && tile != 18;
    }

    static byte[] level(int stage) throws IOException {
        int w = SIZE[stage][0], h = SIZE[stage][1];
        int floor = stage < 5 ? 1 : 6, road = stage < 5 ? 2 : 7, wall = stage < 5 ? 4 : 1;
        byte[][] tiles = new byte[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                boolean block = (x == w / 2 || x == w / 2 + 1) && (y == h / 2 || y == h / 2 + 1);
                tiles[y][x] = (byte) (edge || block ? wall : y == 5 ? road : floor);
            }
        Set<Integer> used = new HashSet<Integer>();
        for (int i = 0; i < FIXED[stage].length; i += 2) check(stage, tiles, used, FIXED[stage][i], FIXED[stage][i + 1]);
        short[][] units = new short[ROWS[stage]][];
        int[] heroes = HERO_ROWS[stage];
        for (int r = 0; r < heroes.length; r++)
            units[r] = unit(stage, tiles, used, heroes[r], 2 + r % 3, 2 + r / 3, 9, 3);
        for (int i = 0; i < 4; i += 2)
            units[FOES[stage][i]] = unit(stage, tiles, used, FOES[stage][i + 1], 7, 2 + i, 9, 2);
        if (stage == CHEST[0]) {
            units[CHEST[1]] = unit(stage, tiles, used, 16, CHEST[2], CHEST[3], 9, 0);
            units[CHEST[1]][7] = (short) CHEST[4];
        }
        for (int[] o : ODD)
            if (o[0] == stage) units[o[1]] = unit(stage, tiles, used, o[2], o[3], o[4], o[5], 1);
        List<Integer> dormant = new ArrayList<Integer>();
        for (int i = 0; i < DORMANT[stage].length; i += 2)
            for (int r = DORMANT[stage][i]; r <= DORMANT[stage][i + 1]; r++) dormant.add(r);
        for (int k = 0, n = dormant.size(); k < n; k++) {
            int x = 1 + (w - 2) * (k * 5 % n) / n, y = 10 + (h - 12) * k / n, r = dormant.get(k);
            while (used.contains(y * w + x) || blocked(stage, tiles[y][x])) if (++x > w - 2) { x = 1; y++; }
            units[r] = unit(stage, tiles, used, 6 + r % 2, x, y, 21, 1);
        }
        // Rows that scripts and evaluateState only need to exist: absent (state 19) foes, placed
        // from the far corner so that any brought back appear away from the start.
        int x = w - 2, y = h - 2;
        for (int r = 0; r < units.length; r++) {
            if (units[r] != null) continue;
            while (used.contains(y * w + x) || blocked(stage, tiles[y][x])) if (--x < 1) { x = w - 2; y--; }
            units[r] = unit(stage, tiles, used, 6 + r % 2, x, y, 19, 1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);                       // one layer
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(1);                       // standard layer
        out.writeByte(stage < 5 ? 2 : 33);      // tile sheet image
        out.writeShort(w);
        out.writeShort(h);
        for (byte[] r : tiles) out.write(r);
        grid(out, units);
        grid(out, new short[0][]);
        return bytes.toByteArray();
    }

    static void check(int stage, byte[][] tiles, Set<Integer> used, int x, int y) {
        if (blocked(stage, tiles[y][x]) || !used.add(y * tiles[0].length + x))
            throw new IllegalStateException("stage " + stage + " cell " + x + "," + y);
    }

    /** A unit row: kind, column, row, state (9 acts, 19 absent), facing, -, -, level. */
    static short[] unit(int stage, byte[][] tiles, Set<Integer> used, int kind, int x, int y, int state, int facing) {
        check(stage, tiles, used, x, y);
        return new short[] {(short) kind, (short) x, (short) y, (short) state, (short) facing, 0, 0, 0};
    }

    static byte[] maps(short[][][] items, short[][] reach) throws IOException {
        short[][] kinds = new short[KINDS][];
        for (int k = 0; k < KINDS; k++) kinds[k] = new short[] {(short) KIND_SEQ[k]};
        // Skills 0-56: one hit sprite (seq 33) on the aimed cell; {timing, groups, type, power, count,
        // seq, anim, side, play mode, tag, cell dx, dy}. Type 1 heals, 2 hits through defence.
        // Skills 40-56 are the enemies' (heroes learn 0-39): the enemy AI aims them at a free cell
        // (findLargestGroup), so they hit the four cells around it, one sprite on each. Their power,
        // 11-14, takes a level-0 hero (defence 6) 5-8 HP a cell, about what a hero's plain hit
        // (attack 15) takes a leader (defence 8).
        short[][][] skills = new short[SKILLS][][];
        short[][] shape = new short[SKILLS][];
        for (int i = 0; i < SKILLS; i++) {
            skills[i] = new short[][] {{1, 1, (short) (FRIENDLY.contains(i) ? 1 : 2), (short) (20 + 2 * (i % 7)), 1, 33, 0, 1, 1, 0, 0, 0}};
            shape[i] = new short[] {0, 0};
            if (i >= 40) {
                skills[i] = new short[][] {{1, 1, 2, (short) (11 + i % 7 / 2), 4, 33, 0, 1, 1, 0, 1, 0, -1, 0, 0, 1, 0, -1}};
                shape[i] = new short[] {1, 0, -1, 0, 0, 1, 0, -1};
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(bytes);
        grid(head, kinds);
        head.writeShort(0);
        cube(head, skills);
        head.writeShort(0);
        grid(head, shape);
        head.writeShort(0);
        grid(head, reach);
        cube(head, items);
        cube(head, levelStats());
        byte[][] levels = new byte[8][];
        for (int i = 0; i < 8; i++) levels[i] = level(i);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.writeByte(8);
        out.writeShort(16);
        out.writeShort(16);
        // TiledMapView.load reads the offsets of levels 0..n and skips the last one read, so each
        // counts the offsets after it plus the levels before it.
        int before = 0;
        for (int i = 0; i < 8; i++) {
            out.writeInt(4 * (7 - i) + before);
            before += levels[i].length;
        }
        for (byte[] l : levels) out.write(l);
        return file.toByteArray();
    }

    // ---------------------------------------------------------------- images

    static byte[] png(int w, int h, int... rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < rgb.length; i++) {
            g.setColor(new Color(rgb[i]));
            g.fillRect(16 * i, 0, 16, h);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** 34 plain images; 2 and 33 are the tile sheets, one flat colour a tile, tile value v at v - 1. */
    static byte[] images() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(34);
        for (int i = 0; i < 34; i++) {
            byte[] p = i == 2 ? png(128, 16, 0x4C9A3C, 0xB89A60, 0x6AB04C, 0x707070, 0x3050A0, 0x505050, 0x505050, 0x505050)
                : i == 33 ? png(128, 16, 0x303030, 0x202020, 0x303030, 0x303030, 0x303030, 0x7A6A8A, 0x9A8AA8, 0x303030)
                : png(16, 16, 0xC0C0C0);
            out.writeShort(p.length);
            out.write(p);
        }
        return bytes.toByteArray();
    }

    static void write(File dir, String path, byte[] data) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        short[][][] items = items();
        short[][] reach = new short[SKILLS][];
        for (int i = 0; i < SKILLS; i++) reach[i] = new short[] {(short) (1 + i % 2), (short) (4 + i % 5)}; // {range, MP cost}
        write(dir, "png/png0.png", images());
        write(dir, "res/game.jAni", new DataFiles().sprites(names(items, reach)));
        write(dir, "res/176X208-v300.jMef", maps(items, reach));
    }
}
