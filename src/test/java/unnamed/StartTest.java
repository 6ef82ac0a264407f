/*
 * Checks that starting the game lands on the title menu, mode 1, with at least one entry listed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTitleMenu() {
        GameScreen screen = GameRun.start();
        assertEquals(1, screen.mode);
        assertTrue(screen.titleItems.size() > 0);
    }
}
