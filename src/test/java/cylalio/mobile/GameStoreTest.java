package cylalio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class GameStoreTest {

    @BeforeClass
    public static void startEmulator() {
        // With no MIDlet named, the headless emulator starts its launcher MIDlet; that is enough
        // for RecordStore (kept in memory), Display and Canvas.
        Headless.main(new String[0]);
    }

    @Test
    public void savedFlagsReadBack() {
        GameStore.saveProps(GameStore.withFlag(GameStore.withFlag(null, 0, true), 1, false));
        GameStore.saveProps(GameStore.withFlag(GameStore.readProps(), 0, false));

        String props = GameStore.readProps();
        assertEquals("[0]=0[1]=0", props);
        assertFalse(GameStore.getFlag(props, 0, true));
        assertTrue(GameStore.getFlag(props, 2, true));
    }
}
