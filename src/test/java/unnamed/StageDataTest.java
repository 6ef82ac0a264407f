package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageDataTest {
    /**
     * Rows each stage's win test in checkScriptedEvent counts, as {first, last}: the leaders, stage
     * 2's unit 4, stage 5's heroes on the exit, every row of a range on stages 6 and 7.
     */
    static final int[][] COUNTED = {{6, 7}, {6, 6}, {4, 4}, {6, 7}, {6, 6}, {0, 5}, {7, 44}, {6, 45}};
    /** Rows the stage's events in evaluateState bring onto the map, as {first, last} pairs. */
    static final int[][] BROUGHT_IN = {{}, {}, {}, {}, {}, {}, {9, 9, 20, 24, 27, 35, 39, 41, 43, 44}, {11, 40}};

    @Test
    public void shippedFilesLoadEveryStageAndNoMore() {
        GameScreen screen = GameRun.start();
        for (int stage = 0; stage < 8; stage++) {
            assertTrue("stage " + stage, screen.mapView.load("/res/176X208-v300.jMef", stage, 2));
            screen.stageIndex = stage;
            GameRun.call("loadStage", true);
            int heroes = 0, foes = 0;
            for (int i = 0; i < screen.sprites.size(); i++) {
                short[] unit = (short[]) screen.sprites.elementAt(i);
                if (unit[screen.unitStatus] != 19) {
                    if (unit[screen.unitSide] == 0) {
                        heroes++;
                    } else {
                        foes++;
                    }
                }
            }
            assertTrue("stage " + stage, heroes >= 2 && foes >= 2);
            // A row the win test counts is on the map from the start or brought in by the stage.
            for (int row = COUNTED[stage][0]; row <= COUNTED[stage][1]; row++) {
                boolean brought = false;
                for (int i = 0; i < BROUGHT_IN[stage].length; i += 2) {
                    brought |= row >= BROUGHT_IN[stage][i] && row <= BROUGHT_IN[stage][i + 1];
                }
                short[] unit = (short[]) screen.sprites.elementAt(row);
                assertTrue("stage " + stage + " row " + row, brought || unit[screen.unitStatus] != 19);
            }
            for (int i = 0; i < screen.renderer.images.length; i++) {
                assertNotNull(screen.renderer.images[i]);
            }
        }
        assertFalse(screen.mapView.load("/res/176X208-v300.jMef", 8, 2));
    }
}
