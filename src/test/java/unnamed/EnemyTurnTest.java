package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.call;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Turn order and the enemies' turn on the first battle map (stage 0), reached from a new game
 * through its scenes and the party menu's sortie. Heroes end their turns with the fire key, as a
 * player does; the enemies act through the real turn loop.
 */
public class EnemyTurnTest {
    static GameScreen s;
    static final int X = 21, Y = 22, STATUS = 28, HP = 29, SIDE = 36, TURN_STATE = 38;
    /** {currentUnitIndex, round} of each turn as the loop starts it. */
    static final List<int[]> turns = new ArrayList<int[]>();
    static volatile boolean enemyAttacked;
    /** Set while a test runs a turn step of its own, which the turn watch leaves out. */
    static volatile boolean held;
    /** Messages queued when round 2 began. */
    static volatile String round2Messages;
    static int startHp;
    static short[][] foesAt;

    @BeforeClass
    public static void startBattle() {
        s = GameRun.start();
        GameRun.tap(GameRun.FIRE); // new game
        for (int i = 0; i < 80 && s.mode != 53; i++) {
            GameRun.tap(GameRun.FIRE); // through the story scenes
            GameRun.pause(150);
        }
        assertEquals(53, s.mode);
        // Sortie: menu entry 4, then confirm the restart dialog twice with the left soft key.
        for (int i = 0; i < 4; i++) {
            GameRun.tap(GameRun.DOWN);
        }
        GameRun.tap(GameRun.FIRE);
        GameRun.tap(GameRun.SOFT_LEFT);
        GameRun.tap(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> s.mode == 16, 5000);
        // The first hero's turn waits for the player.
        GameRun.waitFor(() -> s.currentHero != null && s.currentHero[TURN_STATE] == 7, 5000);
        startHp = heroHp();
        foesAt = new short[][] {{unit(6)[X], unit(6)[Y]}, {unit(7)[X], unit(7)[Y]}};
        Thread watch = new Thread(() -> {
            int[] last = null;
            while (true) {
                if (!s.firstFrame && !held) {
                    int[] turn = {s.currentUnitIndex, s.roundNumber};
                    if (last == null || last[0] != turn[0] || last[1] != turn[1]) {
                        synchronized (turns) {
                            turns.add(turn);
                        }
                        if (turn[1] == 2 && round2Messages == null) {
                            round2Messages = java.util.Arrays.toString(s.messageLines);
                        }
                        last = turn;
                    }
                }
                short[] actor = s.currentUnit;
                if (s.actionPlaying && actor != null && actor[SIDE] == 1) {
                    enemyAttacked = true;
                }
                GameRun.pause(2);
            }
        });
        watch.setDaemon(true);
        watch.start();
    }

    static short[] unit(int i) {
        return (short[]) s.sprites.elementAt(i);
    }

    /** Plays heroes' turns with the fire key (open the action menu, then act or wait) until done. */
    static void playUntil(GameRun.Condition done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            short[] hero = s.currentHero;
            if (!s.firstFrame && hero != null && hero == s.currentUnit && hero[TURN_STATE] == 7 && !s.actionPlaying
                    && s.messageIndex < 0) {
                GameRun.tap(GameRun.FIRE);
            } else {
                GameRun.pause(20);
            }
        }
    }

    static int heroHp() {
        int hp = 0;
        for (int i = 0; i < s.sprites.size(); i++) {
            if (unit(i)[SIDE] == 0) {
                hp += unit(i)[HP];
            }
        }
        return hp;
    }

    @Test
    public void enemiesWalkToHeroesAndAttackThenNextRoundStarts() {
        // Stage 0 puts its two enemies, units 6 and 7, at (8,2) and (8,4), four tiles from the
        // nearest hero; the heroes start with full HP.
        playUntil(() -> s.roundNumber > 1 && heroHp() < startHp, 60000);
        for (int i = 0; i < 2; i++) {
            assertTrue("enemy moved", unit(6 + i)[X] != foesAt[i][0] || unit(6 + i)[Y] != foesAt[i][1]);
        }
        assertTrue(enemyAttacked);
        GameRun.waitFor(() -> round2Messages != null, 5000);
        String[] text = s.renderer.names[16];
        assertTrue(round2Messages, round2Messages.contains(text[15] + 2 + text[16]));
        // The new round hands the turn back to a hero, who waits for the player.
        GameRun.waitFor(() -> s.currentHero == s.currentUnit && s.currentHero[TURN_STATE] == 7, 5000);
    }

    @Test
    public void eachRoundHeroesActInFormationOrderThenEnemiesInListOrder() {
        // Round 1, watched from the battle's start, and the first turn of round 2.
        playUntil(() -> {
            synchronized (turns) {
                return !turns.isEmpty() && turns.get(turns.size() - 1)[1] >= 2;
            }
        }, 60000);
        List<Integer> round = new ArrayList<Integer>();
        int next = -1;
        synchronized (turns) {
            for (int[] t : turns) {
                if (t[1] == 1) {
                    round.add(t[0]);
                } else if (t[1] == 2 && next == -1) {
                    next = t[0];
                }
            }
        }
        List<Integer> expected = new ArrayList<Integer>();
        int slot = 0;
        for (int i = 0; i < s.sprites.size(); i++) {
            short[] u = unit(i);
            if (u[STATUS] == 19 || u[s.unitKind] == 16) {
                continue; // gone, or a chest, which never acts
            }
            expected.add(u[SIDE] == 0 ? (int) s.heroOrder[slot++] : i);
        }
        assertEquals(expected, round);
        assertEquals(s.heroOrder[0], next);
    }


    /**
     * Runs the check with units 0..n-1 standing on the given cells and all others off the map,
     * during a hero's idle turn, and puts them back.
     */
    static void withUnitsAt(int[][] cells, Runnable check) throws Exception {
        GameRun.waitFor(() -> s.currentHero != null && s.currentHero[TURN_STATE] == 7 && !s.actionPlaying, 10000);
        short[][] saved = new short[s.sprites.size()][];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = new short[] {unit(i)[X], unit(i)[Y]};
            unit(i)[X] = (short) (i < cells.length ? cells[i][0] : -50 - i);
            unit(i)[Y] = (short) (i < cells.length ? cells[i][1] : -50);
        }
        try {
            check.run();
        } finally {
            for (int i = 0; i < saved.length; i++) {
                unit(i)[X] = saved[i][0];
                unit(i)[Y] = saved[i][1];
            }
        }
    }

    static Vector path(int x, int y, int tx, int ty) {
        try {
            return (Vector) call("findPath", unit(0), x, y, tx, ty, 300, false, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pathGoesAroundUnitsFromTheUnitToTheTarget() throws Exception {
        // Unit 0 walks from (7,1) to (6,6) past units on (7,2), (6,5), (5,6) and (7,4); on this
        // layout an open cell is reached again by a shorter route while the search runs.
        withUnitsAt(new int[][] {{7, 1}, {7, 2}, {6, 5}, {5, 6}, {7, 4}}, () -> {
            Vector p = path(7, 1, 6, 6);
            assertNotNull(p);
            assertEquals(9, p.size()); // eight steps, the shortest way round
            int[] prev = null;
            for (int i = 0; i < p.size(); i++) {
                int[] c = (int[]) p.elementAt(i);
                if (prev != null) {
                    assertEquals(1, Math.abs(c[0] - prev[0]) + Math.abs(c[1] - prev[1]));
                }
                for (int u = 1; u <= 4; u++) {
                    assertTrue(c[0] != unit(u)[X] || c[1] != unit(u)[Y]);
                }
                prev = c;
            }
            assertTrue(((int[]) p.firstElement())[0] == 6 && ((int[]) p.firstElement())[1] == 6);
            assertTrue(((int[]) p.lastElement())[0] == 7 && ((int[]) p.lastElement())[1] == 1);
        });
    }

    @Test
    public void targetWalledInByUnitsGivesNoPath() throws Exception {
        withUnitsAt(new int[][] {{2, 2}, {5, 4}, {7, 4}, {6, 3}, {6, 5}}, () -> assertNull(path(2, 2, 6, 4)));
    }

    @Test
    public void walkBlockedShortOfAWalledInCellEndsOnAFreeCellNearIt() throws Exception {
        // The straight path (2,4)..(6,4) runs into a unit on (4,4); (6,4) itself is walled in, so
        // the detour goes to findFreeCell's cell (5,3) instead.
        Vector straight = new Vector();
        for (int x = 6; x >= 2; x--) {
            straight.addElement(new int[] {x, 4});
        }
        withUnitsAt(new int[][] {{2, 4}, {4, 4}, {5, 4}, {7, 4}, {6, 3}, {6, 5}}, () -> {
            Vector steps = s.stepList;
            try {
                boolean[][] mask = (boolean[][]) call("buildMask", unit(0), 6, floodCells(2, 4, 6));
                call("buildSteps", unit(0), straight, mask);
                int[] last = (int[]) s.stepList.lastElement();
                assertEquals(5 * 16 + 8, last[0]);
                assertEquals(3 * 16 + 15, last[1]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                s.stepList = steps;
            }
        });
    }

    @Test(timeout = 30000)
    public void randomWalkStepsToANeighbourEachTimeAndEndsOnTheUnit() {
        // A state-13 foe walks through these points one cell at a time; a move off the area is
        // taken back, never skipped over.
        int x = unit(0)[X], y = unit(0)[Y];
        Vector area = floodCells(x, y, 2);
        for (int n = 0; n < 20; n++) {
            Vector walk = (Vector) call("randomWalk", unit(0), area);
            int[] last = (int[]) walk.lastElement();
            assertTrue(last[0] == x && last[1] == y);
            for (int i = 1; i < walk.size(); i++) {
                int[] a = (int[]) walk.elementAt(i - 1), b = (int[]) walk.elementAt(i);
                assertEquals(1, Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]));
            }
        }
        // With no neighbour in the area, no move can be kept: the foe gets no walk.
        assertNull(call("randomWalk", unit(0), floodCells(x, y, 0)));
    }

    @Test
    public void foeThatCannotMoveAimsAtTheHeroNextToIt() throws Exception {
        // State 15 for a foe of kind 13, which cannot move, with a hero on the next cell: it goes
        // to state 3 aimed at that hero. The game loop is held meanwhile.
        java.lang.reflect.Field loop = cylalio.mobile.nokia.splash.SplashCanvas.class.getDeclaredField("animating");
        loop.setAccessible(true);
        GameRun.waitFor(() -> s.currentHero != null && s.currentHero[TURN_STATE] == 7 && !s.actionPlaying, 10000);
        loop.set(null, false);
        held = true;
        GameRun.pause(300);
        short[] foe = unit(6), hero = unit(0);
        short[] kept = foe.clone();
        int turn = s.currentUnitIndex;
        short[] actor = s.currentUnit, target = s.selectedTarget;
        int result = s.battleResult;
        try {
            foe[s.unitKind] = 13;
            foe[TURN_STATE] = 15;
            foe[X] = (short) (hero[X] - 1);
            foe[Y] = hero[Y];
            s.selectedTarget = null;
            s.currentUnitIndex = 6;
            call("executeAction");
            assertEquals(3, foe[TURN_STATE]);
            assertSame(hero, s.selectedTarget);
        } finally {
            System.arraycopy(kept, 0, foe, 0, kept.length);
            s.currentUnitIndex = turn;
            s.currentUnit = actor;
            s.selectedTarget = target;
            s.battleResult = result;
            held = false;
            loop.set(null, true);
        }
    }

    static Vector floodCells(int x, int y, int r) {
        Vector cells = new Vector();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                if (Math.abs(dx) + Math.abs(dy) <= r) {
                    cells.addElement(new int[] {x + dx, y + dy});
                }
            }
        }
        return cells;
    }
}
