package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in the headless emulator, as the start command does, and drives its
 * canvas with key taps. Each test class runs in a JVM of its own (see pom.xml).
 */
final class GameRun {
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static GameScreen screen;

    static GameScreen start() {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMidlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet, 20000);
        screen = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).gameScreen;
        waitFor(() -> screen.mode == 1, 60000);
        pause(500);
        screen.setFrameDelay(30);
        return screen;
    }

    /** Presses and releases a key; the game reads it on its next frame. */
    static void tap(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        pause(150);
    }

    /** Calls a GameScreen method, private ones too, by name and argument count. */
    static Object call(String name, Object... args) {
        for (Class<?> c = GameScreen.class; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(screen, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }
}
