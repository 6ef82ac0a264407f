package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.game.gmm.direct.TiledMapView;

/**
 * Story scenes: a new game plays phase 0 and phase 1 by pressing fire and reaches the party menu;
 * then the script opcodes' own rules, run on the same screen with its main loop parked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {

    static GameScreen s;

    @BeforeClass
    public static void startGame() {
        s = GameRun.start();
    }

    /**
     * Waits until line n of the current phase is shown in full, checks its speaker, and ends the
     * wait with fire.
     */
    static void readLine(final int n, int speaker) {
        GameRun.waitFor(() -> {
            int[] a = s.dialogTextState;
            String[] lines = s.dialogText;
            return s.mode == 10 && s.dialogOpen && s.dialogLines[n].equals(s.label) && lines != null && a != null
                    && a[17] == 2 && a[12] == lines.length - 1 && a[13] == lines[lines.length - 1].length();
        }, 20000);
        assertTrue(s.showSpeaker);
        assertEquals(speaker, s.speakerIndex);
        // Opcode 17 holds the script on this row until fire ends the wait.
        final int row = s.commandIndex;
        GameRun.pause(300);
        assertEquals(row, s.commandIndex);
        GameRun.tap(GameRun.FIRE);
        GameRun.waitFor(() -> s.commandIndex != row, 5000);
    }

    @Test
    public void a_newGamePlaysPhase0AndPhase1AndReachesPartyMenu() {
        GameRun.tap(GameRun.FIRE); // "New game", the first title entry
        GameRun.waitFor(() -> s.mode == 10, 5000);
        assertEquals(0, s.phase);
        readLine(0, 6);
        // Opcode 18 ran the result rows: the backdrop and seven scene units.
        assertTrue(s.showBackground);
        assertFalse(s.onMap);
        assertEquals(7, s.sceneUnits.size());
        readLine(1, 0);
        readLine(2, 1);
        // Opcode 3 moved unit 1 up from 147 in steps of 4 until it had gone 35.
        assertEquals(111, ((short[]) s.sceneUnits.elementAt(1))[2]);
        readLine(3, 0);

        GameRun.waitFor(() -> s.phase == 1 && s.dialogOpen, 20000);
        assertTrue(s.onMap);
        assertEquals(0, s.stageIndex);
        assertEquals(34, s.sprites.size());
        readLine(0, 6);
        readLine(1, 7);
        readLine(2, 0);
        GameRun.waitFor(() -> s.mode == 53, 10000);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(s, args);
    }

    static boolean run(int[]... rows) throws Exception {
        Vector v = new Vector();
        for (int[] r : rows) {
            v.addElement(r);
        }
        return (Boolean) call("runCommand", new Class<?>[] {int.class, Vector.class}, 0, v);
    }

    /** Stops update and paint touching the scene so the tests below call its methods alone. */
    static void park() {
        s.mode = -1;
        GameRun.pause(200);
    }

    @Test
    public void b_waitingOpcodesReturnFalseUntilTheirConditionHolds() throws Exception {
        park();
        s.skipDialogWait = false;
        s.instantMoves = false;
        // 17 waits for fire.
        s.skipRequested = false;
        assertFalse(run(new int[] {17}));
        assertFalse(run(new int[] {17}));
        s.skipRequested = true;
        assertTrue(run(new int[] {17}));

        // 3 steps scene unit 0 up by 4 a call until it has gone 10.
        s.sceneUnits = new Vector();
        assertTrue(run(new int[] {1, 50, 60, 2, 1, 1, 0}));
        short[] e = (short[]) s.sceneUnits.elementAt(0);
        int[] move = {3, 0, 0, 10, 4};
        assertFalse(run(move));
        assertFalse(run(move));
        assertFalse(run(move));
        assertEquals(48, e[2]);
        assertTrue(run(move));
        assertEquals(48, e[2]);

        // 42 waits for its animation, which moves only as it is painted.
        s.done = false;
        int[] banner = {42, 30, 3};
        assertFalse(run(banner));
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int i = 0; i < 100 && !run(banner); i++) {
            s.renderer.drawSprite(g, s.animBuffer);
        }
        assertTrue(run(banner));

        // 53 waits for 49 to mark the stage won, then for its own animation.
        s.done = false;
        s.battleWon = false;
        assertFalse(run(new int[] {53}));
        assertFalse(s.done);
        assertTrue(run(new int[] {49}));
        assertFalse(run(new int[] {53}));
        assertTrue(s.done);
    }

    @Test
    public void c_opcode18RunsEveryListedResultRowEachCall() throws Exception {
        park();
        s.sceneUnits = new Vector();
        s.resultList = new Vector();
        s.resultList.addElement(new int[] {17});
        s.resultList.addElement(new int[] {1, 10, 20, 2, 1, 1, 0});
        s.skipRequested = false;
        int[] both = {18, 0, 1};
        assertFalse(run(both));
        assertEquals(1, s.sceneUnits.size());
        assertFalse(run(both));
        assertEquals(2, s.sceneUnits.size());
        s.skipRequested = true;
        assertTrue(run(both));
        assertEquals(3, s.sceneUnits.size());
    }

    /** Holds fire while the scene reads it, as the main loop would on its next frame. */
    static void fire() throws Exception {
        s.keyPressed(GameRun.FIRE);
        call("handleDialogKey", new Class<?>[0]);
        s.keyReleased(GameRun.FIRE);
    }

    @Test
    public void d_fireScrollsALongLineThenEndsTheWait() throws Exception {
        park();
        s.dialogOpen = true;
        s.skipRequested = false;
        s.dialogText = new String[] {"line 1", "line 2", "line 3", "line 4"};
        s.dialogTextState = (int[]) call("createTextState",
                new Class<?>[] {javax.microedition.lcdui.Font.class, int[].class, String[].class, int.class, int.class,
                    int.class, int.class, boolean.class, int.class},
                s.font, StageBase.fontMetrics, s.dialogText, 98, 40, 0, 0, true, 0);
        int[] a = s.dialogTextState;
        Class<?>[] typing = {String[].class, int[].class};
        while (a[17] == 0) {
            call("updateTypewriter", typing, s.dialogText, a);
        }
        // Three lines fit, so the typewriter stops at the box's last row until fire scrolls.
        assertEquals(1, a[17]);
        assertEquals(2, a[12]);
        fire();
        assertEquals(1, a[11]);
        assertFalse(s.skipRequested);
        while ((Boolean) call("updateTypewriter", typing, s.dialogText, a)) {
        }
        assertEquals(3, a[12]);
        fire();
        assertTrue(s.skipRequested);
    }

    @Test
    public void e_opcode31LoadsTheMapOfTheStageOpcode45Picks() throws Exception {
        park();
        assertTrue(run(new int[] {45, 3}));
        assertTrue(run(new int[] {31, 0}));
        assertEquals(3, s.stageIndex);
        // Stage 3 is 30 by 20 tiles with 39 unit rows; reaching it skips the first three levels.
        assertEquals(30 * TiledMapView.tileSize[0], s.mapView.mapSize[0]);
        assertEquals(20 * TiledMapView.tileSize[1], s.mapView.mapSize[1]);
        assertEquals(39, s.sprites.size());
    }
}
