/*
 * Runs the game as a MIDlet: the constructor builds a GameScreen and shows it, startApp calls
 * EngineCanvas's static start hook, and destroyApp calls the screen's restart.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import cylalio.mobile.nokia.n40m2.EngineCanvas;

public class GameMidlet extends MIDlet {
    GameScreen gameScreen;

    public GameMidlet() {
        gameScreen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    protected final void startApp() throws MIDletStateChangeException {
        EngineCanvas.onStart();
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        gameScreen.restart();
    }

}
