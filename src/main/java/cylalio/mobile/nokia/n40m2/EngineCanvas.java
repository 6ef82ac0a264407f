package cylalio.mobile.nokia.n40m2;

import javax.microedition.midlet.MIDlet;

import cylalio.mobile.nokia.splash.SplashCanvas;

/**
 * The engine's canvas base, between SplashCanvas and the game's screens. StageBase extends it and
 * GameMidlet.startApp calls onStart.
 */
public abstract class EngineCanvas extends SplashCanvas
{
	public EngineCanvas(MIDlet midlet)
	{
		super(midlet);
	}

	/**
	 * Lets the main loop show frames; until then it only ticks the keys. It only sets a flag, so a
	 * second call, as on a resume after pauseApp, does no harm.
	 */
	public static void onStart()
	{
		startAnimation();
	}
}
