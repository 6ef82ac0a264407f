package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.SOFT_LEFT;
import static unnamed.GameRun.SOFT_RIGHT;
import static unnamed.GameRun.UP;
import static unnamed.GameRun.call;
import static unnamed.GameRun.tap;
import static unnamed.GameRun.waitFor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and load through the real GameScreen and the emulator's record stores, which the headless
 * emulator keeps in memory for the run: the tests share one game and run in name order (an empty
 * slot on a fresh start, then a party-menu save, then a battle quick save from that game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static GameScreen s;

    @BeforeClass
    public static void start() {
        s = GameRun.start();
    }

    @Test
    public void a_loadOfEmptySlotLeavesTitleMenu() {
        assertEquals(1, s.mode);
        List<Object> items = new ArrayList<>(s.titleItems);
        int stage = s.stageIndex;
        tap(DOWN);
        int entry = s.titleIndex;
        tap(FIRE); // Load game: the slot chooser
        waitFor(() -> s.slotChooserShown, 2000);
        toSlot(2);
        tap(FIRE);
        tap(SOFT_LEFT);
        assertEquals(1, s.mode);
        assertTrue(s.slotChooserShown);
        assertEquals(entry, s.titleIndex);
        assertEquals(items, new ArrayList<>(s.titleItems));
        assertEquals(stage, s.stageIndex);
        tap(SOFT_RIGHT);
        assertTrue(!s.slotChooserShown);
        assertEquals(1, s.mode);
    }

    @Test
    public void b_partyMenuSaveLoadsBackFromTitle() {
        toPartyMenu();
        // A hero gains levels and an HP bonus (HP and MP as the party menu sets them from level and
        // bonus), and one item moves from the stock to its equipment list.
        short[] hero = (short[]) s.sprites.elementAt(1);
        hero[s.unitLevel] = 3;
        hero[s.unitHpBonus] = 7;
        hero[s.unitHp] = (short) (GameScreen.levelStats[3][hero[s.unitKind]][2] + 7);
        hero[s.unitEnergy] = (short) (GameScreen.levelStats[3][hero[s.unitKind]][3] + hero[s.unitEnergyBonus]);
        short[] item = (short[]) s.commonObjects.elementAt(0);
        s.commonObjects.removeElementAt(0);
        ((Vector) s.unitEquipment.elementAt(hero[s.unitEquipGroup])).addElement(item);
        String units = heroes(), stock = str(s.commonObjects), equipment = str(s.unitEquipment);
        int stage = s.stageIndex, phase = s.phase;

        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE); // Save: the slot chooser
        toSlot(1);
        tap(FIRE);
        tap(SOFT_RIGHT);
        tap(UP); // Quit, confirmed with the left soft key
        tap(UP);
        tap(UP);
        tap(UP);
        tap(FIRE);
        tap(SOFT_LEFT);
        waitFor(() -> s.mode == 1, 3000);

        toEntry(1); // Load game
        tap(FIRE);
        waitFor(() -> s.slotChooserShown, 2000);
        toSlot(1);
        tap(FIRE);
        waitFor(() -> s.mode == 53, 10000);
        assertEquals(stage, s.stageIndex);
        assertEquals(phase, s.phase);
        assertEquals(units, heroes());
        assertEquals(stock, str(s.commonObjects));
        assertEquals(equipment, str(s.unitEquipment));
    }

    @Test
    public void c_battleQuickSaveLoadsBackFromTitle() {
        toPartyMenu();
        for (int i = 0; i < 4; i++) {
            tap(DOWN);
        }
        tap(FIRE); // Formation; the left soft key twice starts the battle
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        waitFor(() -> s.mode == 16, 5000);
        waitFor(() -> s.messageIndex == -1 && s.currentHero != null && s.currentHero[s.unitTurnState] == 7, 10000);
        // The battle has gone on: a hero and an enemy are hurt, the enemy has moved, an item is used.
        ((short[]) s.sprites.elementAt(2))[s.unitHp] = 17;
        short[] enemy = (short[]) s.sprites.elementAt(6);
        enemy[s.unitHp] = 33;
        enemy[s.unitTileX] -= 2;
        s.activeItems.removeElementAt(1);
        String units = units(), items = str(s.activeItems), stock = str(s.commonObjects),
                cache = cache(), equipment = str(s.battleEquipment);
        short[] order = s.heroOrder.clone();
        int stage = s.stageIndex, turn = s.roundNumber;

        tap(SOFT_LEFT); // pause menu, entry 3 saves to slot 3
        waitFor(() -> s.pauseMenu != null, 2000);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        tap(DOWN); // entry 4: to the title menu, which keeps the battle active
        tap(FIRE);
        waitFor(() -> s.mode == 1, 3000);
        // The title menu as a restart leaves it: no battle in memory.
        s.active = false;
        call("setupMenu");

        toEntry(1); // Load game, after New game
        tap(FIRE);
        waitFor(() -> s.slotChooserShown, 2000);
        toSlot(3);
        tap(FIRE);
        waitFor(() -> s.mode == 16, 10000);
        assertEquals(stage, s.stageIndex);
        assertEquals(turn, s.roundNumber);
        assertEquals(units, units());
        assertEquals(items, str(s.activeItems));
        assertEquals(stock, str(s.commonObjects));
        assertEquals(equipment, str(s.battleEquipment));
        assertEquals(cache, cache());
        assertArrayEquals(order, s.heroOrder);
    }

    /** From the title menu, a new game runs its first scenes up to the party menu. */
    static void toPartyMenu() {
        if (s.mode == 53) {
            return;
        }
        waitFor(() -> s.mode == 1, 3000);
        toEntry(0);
        tap(FIRE);
        long end = System.currentTimeMillis() + 30000;
        while (s.mode != 53 && System.currentTimeMillis() < end) {
            tap(FIRE);
        }
        waitFor(() -> s.mode == 53 && s.menuState == 0, 1000);
    }

    static void toEntry(int entry) {
        for (int i = 0; i < 10 && s.titleIndex != entry; i++) {
            tap(s.titleIndex > entry ? UP : DOWN);
        }
    }

    /** Moves the slot cursor of the open chooser (party menu or title menu) to the slot. */
    static void toSlot(int slot) {
        for (int i = 0; i < 4 && s.saveSlot != slot; i++) {
            tap(s.saveSlot > slot ? UP : DOWN);
        }
        assertEquals(slot, s.saveSlot);
    }

    /** Kind, level, HP and MP of each hero. */
    static String heroes() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.sprites.size(); i++) {
            short[] u = (short[]) s.sprites.elementAt(i);
            if (u[s.unitSide] == 0) {
                b.append(u[s.unitKind]).append(" L").append(u[s.unitLevel]).append(" hp").append(u[s.unitHp])
                        .append(" mp").append(u[s.unitEnergy]).append("; ");
            }
        }
        return b.toString();
    }

    /** Kind, level, HP, MP, tile and state of every unit on the map. */
    static String units() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.sprites.size(); i++) {
            short[] u = (short[]) s.sprites.elementAt(i);
            b.append(u[s.unitKind]).append(" L").append(u[s.unitLevel]).append(" hp").append(u[s.unitHp])
                    .append(" mp").append(u[s.unitEnergy]).append(" @").append(u[s.unitTileX]).append(',')
                    .append(u[s.unitTileY]).append(" f").append(u[s.unitStatus]).append("; ");
        }
        return b.toString();
    }

    /** The between-battle hero records, by kind. */
    static String cache() {
        StringBuilder b = new StringBuilder();
        for (int kind = 0; kind < 20; kind++) {
            Object r = s.heroRecords.get("" + kind);
            if (r != null) {
                b.append(kind).append('=').append(str(r)).append("; ");
            }
        }
        return b.toString();
    }

    static String str(Object o) {
        if (o instanceof short[]) {
            return java.util.Arrays.toString((short[]) o);
        }
        StringBuilder b = new StringBuilder("[");
        for (Enumeration e = ((Vector) o).elements(); e.hasMoreElements();) {
            b.append(str(e.nextElement())).append(' ');
        }
        return b.append(']').toString();
    }
}
