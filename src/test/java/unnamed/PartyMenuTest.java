package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.LEFT;
import static unnamed.GameRun.RIGHT;
import static unnamed.GameRun.SOFT_LEFT;
import static unnamed.GameRun.SOFT_RIGHT;
import static unnamed.GameRun.UP;
import static unnamed.GameRun.tap;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The party menu (mode 53), reached as a player does: a new game, then fire through the opening
 * scenes. The tests share the one running game and run in name order; the last starts the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void reachPartyMenu() {
        screen = GameRun.start();
        long end = System.currentTimeMillis() + 40000;
        while (screen.mode != 53 && System.currentTimeMillis() < end) {
            tap(FIRE);
        }
        assertEquals(53, screen.mode);
        GameRun.pause(300);
        if (screen.menuState != 0) {
            tap(SOFT_RIGHT); // a fire left over from the scene opened an entry
        }
        assertEquals(0, screen.menuState);
        assertEquals(0, screen.menuIndex);
    }

    static void taps(int key, int n) {
        for (int i = 0; i < n; i++) {
            GameRun.tap(key);
        }
    }

    /** Stock entry {type, id} count, or 0 when the stock has none. */
    static int stockCount(int type, int id) {
        for (int i = 0; i < screen.commonObjects.size(); i++) {
            short[] e = (short[]) screen.commonObjects.elementAt(i);
            if (e[0] == type && e[1] == id) {
                return e[2];
            }
        }
        return 0;
    }

    @Test
    public void a_cursorsWrapAround() {
        tap(UP);
        assertEquals(5, screen.menuIndex);
        tap(DOWN);
        assertEquals(0, screen.menuIndex);
        tap(FIRE); // Units
        Image img = Image.createImage(176, 208);
        screen.paint(img.getGraphics());
        int[] px = new int[20 * 44];
        img.getRGB(px, 0, 20, 28, 60, 20, 44); // the unit's attack, defence, HP, MP and move
        int white = 0;
        for (int p : px) {
            white += (p & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 0);
        int last = screen.unitList.size() - 1;
        tap(LEFT);
        assertEquals(last, screen.unitIndex);
        assertSame(screen.unitList.elementAt(last), screen.currentUnit);
        tap(RIGHT);
        assertEquals(0, screen.unitIndex);
        tap(SOFT_RIGHT);
        assertEquals(0, screen.menuState);
    }

    @Test
    public void b_takingOffReturnsItemToStock() {
        tap(FIRE); // Units
        tap(FIRE); // equipment, weapon slot
        tap(FIRE); // stock list
        tap(FIRE); // confirm
        tap(FIRE); // equip Weapon0
        short[] unit = screen.currentUnit;
        assertEquals(0, stockCount(3, 0));
        assertEquals(1, unit[screen.unitAttackBonus]);
        tap(FIRE); // stock list again; its last entry takes the weapon off
        GameRun.waitFor(() -> screen.listLabels != null && screen.listLabels.length == 4, 2000);
        taps(DOWN, 3);
        tap(FIRE);
        assertEquals(0, screen.equipFocus);
        assertEquals(1, stockCount(3, 0));
        assertEquals(0, unit[screen.unitAttackBonus]);
        assertEquals(0, ((Vector) screen.unitEquipment.elementAt(unit[screen.unitEquipGroup])).size());
        tap(SOFT_RIGHT);
        tap(SOFT_RIGHT);
        assertEquals(0, screen.menuState);
    }

    @Test
    public void c_formationPageDrawsUnitsInOrderAndCursor() {
        taps(UP, 2); // Formation
        tap(FIRE);
        assertEquals(1, screen.menuState);
        Image img = Image.createImage(176, 208);
        screen.paint(img.getGraphics());
        int[] px = new int[12 * 12];
        img.getRGB(px, 0, 12, 8, 57, 12, 12); // the first unit's box
        int blue = 0;
        for (int p : px) {
            blue += (p & 0xFFFFFF) == 0x3060E0 ? 1 : 0;
        }
        assertTrue(blue > 40);
        img.getRGB(px, 0, 1, 9, 73, 1, 1); // the cursor mark under it
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        tap(SOFT_RIGHT);
        taps(DOWN, 2);
        assertEquals(0, screen.menuState);
        assertEquals(0, screen.menuIndex);
    }

    /** The Save page's label of slot 0 turns from "Empty slot" to the stage as soon as it is saved. */
    @Test
    public void cs_savedSlotLabelShowsItsStage() {
        taps(DOWN, 3); // Save
        tap(FIRE);
        int[] before = slotLabel();
        tap(FIRE); // save into slot 0
        assertEquals(screen.stageIndex, screen.saveInfo[0]);
        assertTrue(!java.util.Arrays.equals(before, slotLabel()));
        tap(SOFT_RIGHT);
        taps(UP, 3);
        assertEquals(0, screen.menuState);
        assertEquals(0, screen.menuIndex);
    }

    static int[] slotLabel() {
        Image img = Image.createImage(176, 208);
        screen.paint(img.getGraphics());
        int[] px = new int[60 * 12];
        img.getRGB(px, 0, 60, 20, 54, 60, 12);
        return px;
    }

    /** The job: equip an item (a stat changes), then swap two units and start the battle. */
    @Test
    public void d_equipThenSwapAndStartBattle() {
        tap(FIRE); // Units
        tap(RIGHT);
        short[] unit = screen.currentUnit;
        assertSame(screen.unitList.elementAt(1), unit);
        int attack = unit[screen.unitAttackBonus];
        short[] weapon = null; // the stock list shows the stock's weapons in stock order
        for (int i = 0; weapon == null; i++) {
            short[] e = (short[]) screen.commonObjects.elementAt(i);
            weapon = e[0] == 3 ? e : null;
        }
        int id = weapon[1], count = weapon[2];
        tap(FIRE); // equipment, weapon slot
        tap(FIRE); // stock list
        tap(FIRE); // confirm
        tap(FIRE); // equip it
        assertEquals(attack + GameScreen.itemTable[3][id][1], unit[screen.unitAttackBonus]);
        assertEquals(count - 1, stockCount(3, id));
        tap(SOFT_RIGHT);
        tap(SOFT_RIGHT);
        taps(UP, 2); // Formation
        tap(FIRE);
        short first = ((short[]) screen.formationSprites.elementAt(0))[3]; // the sprite sequence names the unit
        short third = ((short[]) screen.formationSprites.elementAt(2))[3];
        tap(FIRE); // pick unit 0, the cursor moves on to 1
        tap(RIGHT);
        tap(FIRE); // swap 0 and 2
        assertEquals(-1, screen.formationPick);
        assertEquals(third, ((short[]) screen.formationSprites.elementAt(0))[3]);
        assertEquals(first, ((short[]) screen.formationSprites.elementAt(2))[3]);
        tap(SOFT_LEFT); // asks to start
        assertEquals(53, screen.mode);
        assertTrue(screen.dialog != null);
        tap(SOFT_LEFT);
        GameRun.waitFor(() -> screen.mode == 16, 3000);
        assertEquals(2, screen.heroOrder[0]); // the turn order follows the formation
        assertEquals(0, screen.heroOrder[2]);
    }
}
