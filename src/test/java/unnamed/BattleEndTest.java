package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.SOFT_LEFT;
import static unnamed.GameRun.SOFT_RIGHT;
import static unnamed.GameRun.UP;
import static unnamed.GameRun.call;
import static unnamed.GameRun.tap;
import static unnamed.GameRun.waitFor;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle pause menu, the stage events run at the end of a unit's turn, victory, defeat, the
 * ending and a dormant foe. The game is started once and a new game is begun with keys; each test
 * then plays the scene before its stage's battle and sorties from the party menu with keys.
 */
public class BattleEndTest {
    static GameScreen s;

    @BeforeClass
    public static void newGame() {
        s = GameRun.start();
        tap(FIRE);
        tapUntil(FIRE, () -> s.mode == 53);
    }

    @Test
    public void winningStage0PlaysTheNextScenes() {
        battle(1);
        // Leader 6 at 30 % of its HP retreats: scene 2 plays, then the battle goes on without it.
        unit(6)[s.unitHp] = 1;
        heroWaits();
        waitFor(() -> s.mode == 10 && s.phase == 2, 5000);
        tapUntil(FIRE, () -> s.mode == 16);
        assertEquals(19, unit(6)[s.unitStatus]);
        // Leader 7 retreats as well: with both gone, the victory scene and the next stage's scene
        // follow and open the party menu for stage 1.
        unit(7)[s.unitHp] = 1;
        heroWaits();
        waitFor(() -> s.phase == 4, 10000);
        tapUntil(FIRE, () -> s.mode == 53);
        assertEquals(5, s.phase);
        assertEquals(1, s.stageIndex);
    }

    @Test
    public void losingStage0ReloadsTheStageIntoThePartyMenu() {
        battle(1);
        Vector before = s.sprites;
        unit(6)[s.unitHp] = 5;
        s.roundNumber = 31; // past stage 0's last turn
        heroWaits();
        waitFor(() -> s.battleLost, 5000);
        waitFor(() -> s.mode == 53, 20000);
        GameRun.pause(500); // openPartyMenu sets the mode first
        assertEquals(0, s.menuState);
        assertEquals(0, s.stageIndex);
        assertNotSame(before, s.sprites);
        assertEquals(80, unit(6)[s.unitHp]);
        // The next sortie re-arms the closing sequence, so its sounds play again.
        sortie();
        assertFalse(s.battleLost);
        assertFalse(s.endSoundStarted);
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        battle(1);
        press(SOFT_LEFT, () -> s.pauseMenu != null);
        press(UP, () -> s.pauseIndex == 4); // wraps from the first entry to the last
        press(DOWN, () -> s.pauseIndex == 0);
        press(DOWN, () -> s.pauseIndex == 1);
        press(DOWN, () -> s.pauseIndex == 2);
        // Help overlay: drawn over the map with animations paused until 18 closes it.
        press(FIRE, () -> s.confirmExit);
        assertTrue(SpriteRenderer.animationsPaused);
        call("paintStage", Image.createImage(128, 128).getGraphics());
        press(SOFT_RIGHT, () -> !s.confirmExit);
        assertFalse(SpriteRenderer.animationsPaused);
        // Party menu, left with the right soft key back to the battle.
        press(UP, () -> s.pauseIndex == 1);
        press(FIRE, () -> s.mode == 53);
        assertTrue(s.openedFromBattle);
        press(SOFT_RIGHT, () -> s.mode == 16);
        // Quit to the title menu, whose first entry returns to this very battle.
        Vector units = s.sprites;
        press(DOWN, () -> s.pauseIndex == 2);
        press(DOWN, () -> s.pauseIndex == 3);
        press(DOWN, () -> s.pauseIndex == 4);
        press(FIRE, () -> title(8));
        assertEquals(s.renderer.names[0][0], s.titleItems.elementAt(0)); // "Return to battle"
        while (s.titleIndex > 0) {
            tap(UP);
        }
        press(FIRE, () -> s.mode == 16);
        assertSame(units, s.sprites);
    }

    @Test
    public void stage5IsWonByReachingTheExit() throws Exception {
        battle(11);
        assertEquals(5, s.stageIndex);
        // Defeat rules: a hero killed (heroesLost), stage 0's turn limit, stage 6's main hero
        // killed (lastLostKind 0).
        int turn = s.roundNumber;
        int[] none = {}, all = {0, 1, 2, 3, 4, 5, 7}, zero = {0}, six = {6};
        assertLoses(0, 0, -1, none);
        assertLoses(1, 0, -1, all);
        assertLoses(0, 31, -1, zero);
        assertLoses(0, 0, 0, six);
        s.roundNumber = turn;
        // A hero's turn ends away from the exit: the battle simply goes on.
        heroWaits();
        GameRun.pause(1000);
        assertEquals(16, s.mode);
        assertEquals(11, s.phase);
        // With all six heroes on the exit cells, the next turn's end wins: the closing sequence
        // plays and the next stage's scene follows.
        int[][] exit = {{1, 25}, {2, 25}, {3, 25}, {5, 24}, {6, 24}, {7, 24}};
        for (int i = 0; i < 6; i++) {
            call("setPosition", unit(i), exit[i][0], exit[i][1]);
        }
        heroWaits();
        waitFor(() -> s.battleWon, 5000);
        waitFor(() -> s.mode == 10, 10000);
        assertEquals(12, s.phase);
    }

    @Test
    public void winningTheLastStageScrollsTheEndingAndReturnsToTheTitle() {
        battle(14);
        assertEquals(7, s.stageIndex);
        // The leader's two retreats are behind; every foe is down.
        s.firstRetreatPending = false;
        s.secondRetreatPending = false;
        for (int i = 6; i <= 45; i++) {
            unit(i)[s.unitHp] = 0;
            unit(i)[s.unitStatus] = 19;
        }
        heroWaits();
        waitFor(() -> s.battleWon, 5000);
        // The title menu without "Return to battle".
        waitFor(() -> title(7), 20000);
        assertFalse(s.active);
    }

    @Test
    public void stage1DormantFoeStaysPutWhileNoHeroIsNear() {
        battle(5);
        assertEquals(1, s.stageIndex);
        short[] foe = null;
        int heroes = 0;
        for (int i = 0; i < s.sprites.size(); i++) {
            if (unit(i)[s.unitStatus] == 21) {
                foe = unit(i);
            } else if (unit(i)[s.unitSide] == 0 && unit(i)[s.unitStatus] != 19) {
                heroes++;
            }
        }
        assertNotNull("stage 1 has a dormant foe", foe);
        int x = foe[s.unitTileX], y = foe[s.unitTileY];
        // The heroes wait out round 1 where they start, more than 6 cells away; the foe's turn
        // comes after theirs.
        for (int i = 0; i < heroes; i++) {
            assertFalse((Boolean) call("hasSpriteNear", foe, 7, 7));
            heroWaits();
        }
        waitFor(() -> s.roundNumber == 2 && s.currentHero != null && s.currentHero[s.unitTurnState] == 7, 30000);
        assertEquals(21, foe[s.unitStatus]);
        assertEquals(x, foe[s.unitTileX]);
        assertEquals(y, foe[s.unitTileY]);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Plays the scene of the given phase, which opens the party menu, and sorties. Scene 1 keeps
     * the stage index that a new game sets (0); the later ones set their own.
     */
    static void battle(int phase) {
        s.stageIndex = 0;
        s.phase = phase;
        call("enterScene");
        tapUntil(FIRE, () -> s.mode == 53);
        sortie();
    }

    /** Party menu entry 4 and the left soft key twice start the battle; waits for the first hero's turn. */
    static void sortie() {
        GameRun.pause(300);
        for (int i = 0; i < 4; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        waitFor(() -> s.mode == 16 && s.currentHero != null && s.currentHero[s.unitTurnState] == 7
                && s.messageIndex < 0 && !s.showingMessages, 10000);
    }

    /** The active hero ends its turn with the action menu's Wait. */
    static void heroWaits() {
        waitFor(() -> s.mode == 16 && s.currentHero != null && s.currentHero[s.unitTurnState] == 7, 10000);
        GameRun.pause(300);
        if (!s.actionMenuOpen) {
            press(FIRE, () -> s.actionMenuOpen);
        }
        assertEquals(2, s.actionPhase);
        press(FIRE, () -> !s.actionMenuOpen);
    }

    /** Taps a key and waits until the game has acted on it. */
    static void press(int key, GameRun.Condition done) {
        tap(key);
        waitFor(done, 3000);
    }

    static void assertLoses(int heroesLost, int turn, int lastLostKind, int[] stages) throws Exception {
        s.heroesLost = heroesLost;
        s.roundNumber = turn;
        s.lastLostKind = lastLostKind;
        for (int stage = 0; stage < 8; stage++) {
            boolean expected = false;
            for (int e : stages) {
                expected |= e == stage;
            }
            assertEquals("stage " + stage, expected, call("checkEventTrigger", stage));
        }
        s.heroesLost = 0;
        s.lastLostKind = -1;
    }

    /** The title menu is built with the given number of entries (setupMenu replaces the list). */
    static boolean title(int entries) {
        Vector items = s.titleItems;
        return s.mode == 1 && items != null && items.size() == entries;
    }

    static short[] unit(int row) {
        return (short[]) s.sprites.elementAt(row);
    }

    static void tapUntil(int key, GameRun.Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            tap(key);
            GameRun.pause(100);
        }
    }
}
