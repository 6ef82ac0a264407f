package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.DOWN;
import static unnamed.GameRun.FIRE;
import static unnamed.GameRun.LEFT;
import static unnamed.GameRun.RIGHT;
import static unnamed.GameRun.SOFT_LEFT;
import static unnamed.GameRun.SOFT_RIGHT;
import static unnamed.GameRun.UP;
import static unnamed.GameRun.call;
import static unnamed.GameRun.tap;
import static unnamed.GameRun.waitFor;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cylalio.game.gmm.direct.TiledMapView;
import cylalio.mobile.GameStore;

/**
 * The battle map (mode 16) in the player's turn, reached from a new game through the party menu's
 * sortie. The tests share one battle of stage 0 and run in name order, each taking the turn of
 * the next hero in the turn order (heroes 0 to 5 act first): t1 ends the turns of heroes 0 and 1
 * and attacks with hero 2, t3 uses hero 3, t4 hero 4 and t5 hero 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameScreen s;

    @BeforeClass
    public static void sortie() {
        s = GameRun.start();
        tap(FIRE); // title: new game
        waitFor(() -> s.mode == 10, 10000);
        long end = System.currentTimeMillis() + 40000;
        while (s.mode != 53) { // the story scenes, up to the party menu
            assertTrue("party menu not reached", System.currentTimeMillis() < end);
            tap(FIRE);
            for (int i = 0; i < 8 && s.mode != 53; i++) GameRun.pause(40);
        }
        GameRun.pause(300);
        while (s.menuState != 0) tap(SOFT_RIGHT);
        while (s.menuIndex != 4) tap(UP); // formation and sortie
        tap(FIRE);
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        waitFor(() -> s.mode == 16, 5000);
    }

    @After
    public void realRolls() throws Exception {
        rolls(-1);
    }

    /** Makes every GameStore.randomInt(n) give value % n (a negative value restores chance). */
    static void rolls(final int value) throws Exception {
        Field f = GameStore.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, value < 0 ? new Random() : new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    static short[] unit(int row) {
        return (short[]) s.sprites.elementAt(row);
    }

    /** Waits until the given hero has the turn and takes keys. */
    static void awaitTurn(short[] hero) {
        waitFor(() -> s.currentHero == hero && hero[s.unitTurnState] == 7 && hero[s.unitStepState] == 11
                && s.messageIndex < 0 && !s.actionPlaying && !s.actionMenuOpen && !s.pickingTarget && !s.listOpen, 20000);
    }

    /** Opens the action menu and turns it to the given entry. */
    static void menu(int phase) {
        tap(FIRE);
        waitFor(() -> s.actionMenuOpen, 3000);
        while (s.actionPhase != phase) {
            waitFor(() -> s.animFrames == null || SpriteRenderer.isFinished(s.animFrames), 3000);
            tap(LEFT);
        }
    }

    static void step(short[] hero, int key, int dx, int dy) {
        int x = hero[s.unitTileX] + dx, y = hero[s.unitTileY] + dy;
        tap(key);
        waitFor(() -> hero[s.unitTileX] == x && hero[s.unitTileY] == y && hero[s.unitStepState] == 11, 3000);
    }

    /** How many items of this type and id the battle stock holds. */
    static int count(int type, int id) {
        for (Object o : s.activeItems) {
            short[] item = (short[]) o;
            if (item[0] == type && item[1] == id) return item[2];
        }
        return 0;
    }

    /** Whether a status line with this text is queued or showing. */
    static boolean shown(String line) {
        for (String l : s.messageLines) if (line.equals(l)) return true;
        return false;
    }

    @Test
    public void t1MoveAndAttack() throws Exception {
        short[] hero = unit(2), boss = unit(6);
        for (int row = 0; row < 2; row++) { // no enemy in reach: the menu opens on "end turn"
            awaitTurn(unit(row));
            menu(2);
            tap(FIRE);
        }
        awaitTurn(hero);
        int view = s.mapView.pixelOffset[0];
        while (hero[s.unitTileX] < boss[s.unitTileX] - 1) step(hero, RIGHT, 1, 0);
        assertEquals(boss[s.unitTileY], hero[s.unitTileY]);
        assertTrue("the map scrolls with the unit", s.mapView.pixelOffset[0] > view);

        tap(FIRE);
        waitFor(() -> s.actionMenuOpen, 3000);
        assertEquals(0, s.actionPhase);
        assertSame(boss, s.candidates.elementAt(s.candidateIndex));
        tap(FIRE);
        waitFor(() -> s.pickingTarget, 3000);
        rolls(50); // neither critical nor missed
        int hp = boss[s.unitHp];
        int power = GameScreen.levelStats[hero[s.unitLevel]][hero[s.unitKind]][0] + hero[s.unitAttackBonus];
        int defence = GameScreen.levelStats[boss[s.unitLevel]][boss[s.unitKind]][1] + boss[s.unitDefenceBonus];
        tap(FIRE);
        waitFor(() -> boss[s.unitHp] < hp, 10000);
        assertEquals(hp - (power - defence) * s.attackValues[hero[s.unitLevel]] / 10, boss[s.unitHp]);
        assertTrue("experience credited", hero[s.unitExp] > 0);
        awaitTurn(unit(3)); // the attack ended the turn
    }

    @Test
    public void t2HitChanceAndCritical() throws Exception {
        short[] hero = unit(3).clone(), foe = unit(7).clone();
        int power = GameScreen.levelStats[0][hero[s.unitKind]][0] + hero[s.unitAttackBonus];
        hero[s.unitLevel] = 0;
        foe[s.unitLevel] = 0;
        rolls(50); // no critical (roll >= 10), a hit (roll >= 20 at equal levels)
        Hashtable t = (Hashtable) call("createAttackFrames", hero, foe, 0);
        short[] hit = ((short[][]) t.get(20))[0];
        assertNull(t.get(0));
        assertEquals(33, hit[3]);
        assertEquals(power, hit[21]);
        assertEquals(2, hit[22]);
        rolls(15); // a miss: equal levels miss below 20
        t = (Hashtable) call("createAttackFrames", hero, foe, 0);
        assertEquals(31, ((short[][]) t.get(20))[0][3]);
        assertEquals(3, ((short[][]) t.get(20))[0][4]);
        hero[s.unitLevel] = 5; // 9 hit-chance points above the foe: misses only below 2
        power = GameScreen.levelStats[5][hero[s.unitKind]][0] + hero[s.unitAttackBonus];
        rolls(5); // a critical, and a hit
        t = (Hashtable) call("createAttackFrames", hero, foe, 0);
        assertNotNull(t.get(0));
        assertEquals(power * 13 / 10, ((short[][]) t.get(20))[0][21]);
    }

    @Test
    public void t3SkillNeedsEnoughMp() {
        short[] hero = unit(3);
        awaitTurn(hero);
        short skill = ((short[]) s.skillLists.elementAt(hero[s.unitSkillList]))[0];
        int cost = s.skillStats[skill][1], mp = hero[s.unitEnergy];
        assertTrue(mp >= cost);
        hero[s.unitEnergy] = (short) (cost - 1);
        menu(1);
        tap(FIRE);
        waitFor(() -> s.listOpen, 3000);
        tap(FIRE);
        waitFor(() -> s.messageIndex >= 0, 3000);
        assertTrue(shown(s.renderer.names[16][14]));
        assertTrue("back in the menu", s.actionMenuOpen);
        assertFalse(s.pickingTarget);
        assertEquals(cost - 1, hero[s.unitEnergy]);

        hero[s.unitEnergy] = (short) mp;
        waitFor(() -> s.messageIndex < 0, 5000);
        tap(FIRE);
        waitFor(() -> s.listOpen, 3000);
        tap(FIRE);
        waitFor(() -> s.pickingTarget, 3000);
        assertEquals(mp, hero[s.unitEnergy]); // paid only on the target
        tap(FIRE);
        waitFor(() -> s.actionPlaying, 3000);
        assertEquals(mp - cost, hero[s.unitEnergy]);
    }

    @Test
    public void t4ItemHealsUpToTheMaximum() throws Exception {
        short[] hero = unit(4), next = unit(5);
        awaitTurn(hero);
        int max = GameScreen.levelStats[hero[s.unitLevel]][hero[s.unitKind]][2] + hero[s.unitHpBonus];
        hero[s.unitHp] = (short) (max - 5);
        menu(3);
        tap(FIRE);
        waitFor(() -> s.listOpen, 3000);
        short[] item = (short[]) s.activeItems.elementAt(s.listSources[s.listIndex][0]);
        assertEquals(5, GameScreen.itemTable[item[0]][item[1]][2]); // restores HP
        assertTrue(GameScreen.itemTable[item[0]][item[1]][1] > 5);
        int count = item[2];
        tap(FIRE);
        waitFor(() -> s.messageIndex >= 0, 3000);
        assertEquals(max, hero[s.unitHp]);
        assertEquals(count - 1, item[2]);
        awaitTurn(next); // the turn ends once the message has shown

        // A later message, as a new round shows, leaves the next hero's turn alone.
        call("addStatusMessage", 1);
        waitFor(() -> s.messageIndex < 0, 5000);
        GameRun.pause(200);
        assertSame(next, s.currentHero);
        assertEquals(7, next[s.unitTurnState]);
    }

    @Test
    public void t5ChestGivesAnItem() throws Exception {
        short[] hero = unit(5), chest = null;
        for (Object o : s.sprites) if (((short[]) o)[s.unitKind] == 16) chest = (short[]) o;
        assertNotNull("stage 0 has a chest", chest);
        awaitTurn(hero);
        step(hero, DOWN, 0, 1);
        step(hero, DOWN, 0, 1);
        assertEquals(chest[s.unitTileY], hero[s.unitTileY]);
        assertEquals(chest[s.unitTileX] + 1, hero[s.unitTileX]);
        int potions = count(0, 0);
        menu(0);
        tap(FIRE);
        waitFor(() -> s.pickingTarget, 3000);
        rolls(0); // item type 0, id 0
        tap(FIRE);
        waitFor(() -> count(0, 0) > potions, 3000);
        assertEquals(potions + 1, count(0, 0));
        assertEquals(1, chest[4]); // opened
        assertTrue(shown(s.renderer.names[16][0] + s.renderer.names[11][0]));
    }

    @Test
    public void t6LevelUp() throws Exception {
        short[] hero = unit(0).clone();
        hero[s.unitLevel] = 0;
        hero[s.unitExp] = 400; // past 90, 220 and 396, short of 656
        call("levelUp", hero);
        assertEquals(3, hero[s.unitLevel]);
        assertEquals(GameScreen.levelStats[3][hero[s.unitKind]][2] + hero[s.unitHpBonus], hero[s.unitHp]);
        assertEquals(GameScreen.levelStats[3][hero[s.unitKind]][3] + hero[s.unitEnergyBonus], hero[s.unitEnergy]);
        assertTrue(shown(s.renderer.names[2][hero[s.unitKind]] + s.renderer.names[16][1] + 4 + s.renderer.names[16][3]));
        hero[s.unitExp] = 500; // same level: nothing changes
        hero[s.unitHp] = 1;
        call("levelUp", hero);
        assertEquals(3, hero[s.unitLevel]);
        assertEquals(1, hero[s.unitHp]);
    }

    @Test
    public void t7MoveAreaKeepsTheCheaperRouteToAQueuedTile() {
        // From (1,1) with range 3: (2,1) costs 2, so (2,2) is queued from it with 0 left, then
        // reached again through (1,2) with 1 left, which carries on to (3,2).
        byte[][] ground = s.mapView.tileData[0];
        byte[][] saved = {ground[1].clone(), ground[2].clone()};
        try {
            for (int x = 1; x <= 3; x++) {
                ground[1][x] = 1;
                ground[2][x] = 1;
            }
            ground[1][2] = 23;
            java.util.Vector area = (java.util.Vector) call("floodFill", unit(0), 1, 1, 3, true, false);
            boolean reached = false;
            for (Object o : area) {
                int[] e = (int[]) o;
                reached |= e[0] == 3 && e[1] == 2 && e[2] == 0;
            }
            assertTrue(reached);
        } finally {
            ground[1] = saved[0];
            ground[2] = saved[1];
        }
    }

    @Test
    public void t8SkillFramesPutEachGroupOnItsOwnCells() {
        // Three groups of one sprite, at fixed cells (timing 1) and drawn at random from one
        // candidate each (timing -1); the third group takes the third listed cell.
        // A header: attack type 0, power 5, one candidate, sprite 33 in layer 0, side 0,
        // animation 1, palette 0, and (timing -1 only) one sprite a pulse.
        short[] fixed = {1, 3, 0, 5, 1, 33, 0, 0, 1, 0, 0, 5, 1, 33, 0, 0, 1, 0, 0, 5, 1, 33, 0, 0, 1, 0,
                1, 1, 2, 2, 3, 3};
        short[] drawn = {-1, 3, 1, 0, 5, 1, 33, 0, 0, 1, 0, 1, 0, 5, 1, 33, 0, 0, 1, 0, 1,
                0, 5, 1, 33, 0, 0, 1, 0, 1, 1, 1, 2, 2, 3, 3};
        short[][][] table = s.frameTable;
        try {
            s.frameTable = new short[][][] {{fixed}, {drawn}};
            for (int variant = 0; variant < 2; variant++) {
                Hashtable t = (Hashtable) call("buildSpiritFrames", variant, new short[] {0, 0}, new short[] {0, 0});
                short[][] pulse = (short[][]) t.get(1);
                for (int g = 0; g < 3; g++) {
                    assertEquals((g + 1) * TiledMapView.tileSize[0] + GameScreen.offsetX, pulse[g][1]);
                }
            }
        } finally {
            s.frameTable = table;
        }
    }
}
