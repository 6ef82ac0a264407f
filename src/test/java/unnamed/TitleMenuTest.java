package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import cylalio.mobile.GameStore;

/** The title menu (issue 5), driven by keys in the real game. Exit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = GameRun.start();
    }

    /**
     * Shows the title menu again, built by the game's own thread: mode 0 makes the next frame call
     * setupMenu, as at start. With active set, this is the menu a battle's "Title" entry leaves
     * (that entry sets active and calls setupMenu; the battle itself is not reached here).
     */
    static void title(boolean active) {
        screen.active = active;
        screen.titleIndex = 0;
        screen.mode = 0;
        GameRun.waitFor(() -> screen.mode == 1, 5000);
        GameRun.pause(300);
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            GameRun.tap(key);
        }
    }

    @Test
    public void a_soundIsKeptAndNewGameRunsTheFirstScene() {
        assertEquals(7, screen.titleItems.size());
        assertEquals("New game", screen.titleItems.elementAt(0));
        GameRun.tap(GameRun.DOWN);
        GameRun.tap(GameRun.DOWN);
        GameRun.tap(GameRun.FIRE);
        assertEquals("Sound off", screen.titleItems.elementAt(2));
        assertFalse(screen.getSoundEnabled());
        // The next start reads this GAMEPROPS flag back in onLoadFinished; calling that here would
        // reload the renderer under the running game thread. The game thread saves it just after
        // switching the sound, so the read waits for the write.
        GameRun.waitFor(() -> !GameStore.getFlag(GameStore.readProps(), 0, true), 3000);
        assertFalse(GameStore.getFlag(GameStore.readProps(), 0, true));

        GameRun.tap(GameRun.UP);
        GameRun.tap(GameRun.UP);
        GameRun.tap(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> screen.mode == 10, 15000);
        assertEquals(0, screen.stageIndex);
        assertEquals(0, screen.phase);
    }

    @Test
    public void b_continueShiftsTheEntriesAndReturnsToTheBattle() {
        title(true);
        assertEquals(8, screen.titleItems.size());
        assertEquals("Return to battle", screen.titleItems.elementAt(0));
        boolean sound = screen.getSoundEnabled();
        tap(GameRun.DOWN, 3);
        GameRun.tap(GameRun.FIRE);
        assertEquals(!sound, screen.getSoundEnabled());
        assertEquals("Sound " + (sound ? "off" : "on"), screen.titleItems.elementAt(3));
        assertEquals("Load game", screen.titleItems.elementAt(2));
        GameRun.waitFor(() -> GameStore.getFlag(GameStore.readProps(), 0, true) != sound, 3000);
        assertEquals(!sound, GameStore.getFlag(GameStore.readProps(), 0, true));

        GameRun.tap(GameRun.DOWN);
        GameRun.tap(GameRun.FIRE);
        GameRun.waitFor(() -> screen.mode == 31 && screen.hasNotice, 3000);
        assertTrue(screen.lines[0].startsWith("Info 1"));
        GameRun.tap(GameRun.SOFT_RIGHT);
        assertEquals(1, screen.mode);

        tap(GameRun.UP, 4);
        GameRun.tap(GameRun.FIRE);
        assertEquals(16, screen.mode);
        assertFalse(screen.active);
    }

    @Test
    public void c_infoPageScrollsAndReturns() {
        title(false);
        tap(GameRun.DOWN, 3);
        GameRun.tap(GameRun.FIRE);
        GameRun.waitFor(() -> screen.mode == 31 && screen.hasNotice, 3000);
        assertTrue(screen.lines[0].startsWith("Info 1"));
        GameRun.tap(GameRun.DOWN);
        assertEquals(1, screen.infoPageState[11]);
        tap(GameRun.UP, 2);
        assertEquals(0, screen.infoPageState[11]);
        GameRun.tap(GameRun.SOFT_RIGHT);
        assertEquals(1, screen.mode);

        GameRun.tap(GameRun.DOWN);
        GameRun.tap(GameRun.FIRE);
        GameRun.waitFor(() -> screen.mode == 31 && screen.hasNotice, 3000);
        assertTrue(screen.lines[0].startsWith("Info 2"));
    }

    @Test
    public void d_emptySlotLeavesTheChooserOpen() {
        title(false);
        GameRun.tap(GameRun.DOWN);
        GameRun.tap(GameRun.FIRE);
        assertTrue(screen.slotChooserShown);
        GameRun.tap(GameRun.DOWN);
        GameRun.tap(GameRun.FIRE);
        assertEquals(1, screen.saveSlot);
        assertEquals(1, screen.titleIndex);
        assertTrue(screen.slotChooserShown);
        assertEquals(1, screen.mode);
        GameRun.tap(GameRun.SOFT_RIGHT);
        assertFalse(screen.slotChooserShown);
    }

    @Test
    public void e_exitEndsTheMidlet() {
        title(false);
        tap(GameRun.DOWN, 6);
        assertEquals("Exit", screen.titleItems.elementAt(screen.titleIndex));
        GameRun.tap(GameRun.FIRE);
        // The main loop ends and the emulator's launcher takes the MIDlet's place.
        GameRun.waitFor(() -> screen.mainLoopActive == 0 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 3000);
    }
}
