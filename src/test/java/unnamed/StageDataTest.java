package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageDataTest {

    @Test
    public void shippedFilesLoadEveryStageAndNoMore() {
        GameScreen screen = GameRun.start();
        for (int stage = 0; stage < 8; stage++) {
            assertTrue("stage " + stage, screen.director.load("/res/176X208-v300.jMef", stage, 2));
            screen.stageIndex = stage;
            GameRun.call("loadStage", true);
            int heroes = 0, foes = 0;
            for (int i = 0; i < screen.sprites.size(); i++) {
                short[] unit = (short[]) screen.sprites.elementAt(i);
                if (unit[screen.cmdFlash] != 19) {
                    if (unit[screen.cmdCamera] == 0) {
                        heroes++;
                    } else {
                        foes++;
                    }
                }
            }
            assertTrue("stage " + stage, heroes >= 2 && foes >= 2);
            for (int i = 0; i < screen.renderer.images.length; i++) {
                assertNotNull(screen.renderer.images[i]);
            }
        }
        assertFalse(screen.director.load("/res/176X208-v300.jMef", 8, 2));
    }
}
