/*
 * Runs an abstract full-screen Nokia canvas that plays a logo intro from numbered PNG resources
 * and then hands painting and per-frame updates to a subclass, while also tracking key states and
 * MIDI playback. showNotify starts threads that all enter the single run(): a loader that reads
 * frames until one fails to load, a main loop that first steps the intro and then calls update,
 * repaint and playback every frameDelay ms, and a tick thread that raises ticks about every 100
 * ms. The static flags are shared by every instance and by all of these threads. The intro only
 * advances after startAnimation has been called, and hideNotify blocks until every thread has left
 * run.
 */
package cylalio.mobile.nokia.splash;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class SplashCanvas extends FullCanvas implements Runnable
{
	private MIDlet midlet;

	/**
	 * Target length of one main-loop pass in milliseconds; each pass sleeps at least 25 ms,
	 * however small this is.
	 */
	private int frameDelay = 200;

	/**
	 * Each counter is raised when a thread enters its branch of run and lowered when it leaves it.
	 */
	public int mainLoopActive = 0;
	public int loaderActive = 0;
	public int tickLoopActive = 0;

	private Thread loaderThread;
	private Thread mainThread;

	private Thread tickThread;

	/**
	 * Static, so they are shared by all instances; the constructor resets them to false.
	 */
	private static boolean contentReady = false;
	private static boolean animating = false;
	private static boolean introOver = false;
	private static boolean framesLoaded = false;

	private static boolean suspended = false;
	private static boolean visible;

	/**
	 * Set by the constructor, requestReinit and restart. showNotify clears it and starts the
	 * loader, while a running main loop that finds it set stops sound and ends the MIDlet.
	 */
	private static boolean needInit;

	// Logo
	private static Vector frames;
	public static volatile int runDepth = 0;

	/**
	 * Raised by the tick thread about ten times a second; logo frame timing is measured in these
	 * ticks.
	 */
	public static long ticks = 0;

	// Keys
	static byte keyStates[] = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// Key Mappings
	static byte keyMap[] = { -1, -1, 12, -1, 14, 16, 15, -1, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * keyMap is indexed by digit and sends 2, 4, 5, 6 and 8 to slots 12, 14, 16, 15 and 13. The
	 * keyStates slots are 0 to 9 for digits, 10 for pound, 11 for star, 12 to 16 for up, down,
	 * left, right and fire, and 17 and 18 for key codes -6 and -7.
	 */
	private int keyMapMode = 0; // 0 - numeric keys 2, 4, 5, 6 and 8 act as direction keys

	private Image currentFrame;
	/**
	 * Filled from getBackgroundColor each time a logo frame is shown.
	 */
	private int bgColor = -1;

	private int loadProgress;

	/**
	 * Tick count at which the next logo frame is due; the main loop shows a frame once ticks
	 * reaches it.
	 */
	private long nextFrameTime;
	private int frameIndex;

	// Sound
	private Vector players = null;
	/**
	 * Players started by playPlayer; the eviction in playPlayer keeps at most one here.
	 */
	private Vector activePlayers = null;
	/**
	 * -1 leaves the player's volume untouched.
	 */
	private int volume = -1;
	private boolean soundEnabled = true;

	private Player currentPlayer = null;
	private Player selectedPlayer = null;
	/**
	 * Index of a one-shot sound queued by setPendingIndex and started on the next updatePlayback,
	 * ahead of the selected player.
	 */
	private int pendingIndex = -1;
	private int selectedIndex = -1;
	/**
	 * Tells updatePlayback to (re)start selectedPlayer on its next pass.
	 */
	private boolean selectionPending = false;

	/**
	 * onLoadFinished runs on the loader thread, while update runs on the main thread once per pass
	 * after the intro.
	 */
	public abstract void onLoadFinished();

	public abstract void onHide();

	public abstract void onShow();

	public abstract void onReset();

	public abstract void paintContent(Graphics g);

	public abstract void paintFallback(Graphics g);

	public abstract void update();

	public SplashCanvas(MIDlet m)
	{
		midlet = m;

		needInit = true;

		contentReady = false;
		animating = false;
		introOver = false;
		framesLoaded = false;
		suspended = false;
	}

	public static void requestReinit()
	{
		needInit = true;
	}

	/**
	 * serviceRepaints blocks until paint has run, so each caller's state change is on screen
	 * before it goes on.
	 */
	private void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	public final void setFrameDelay(int delay)
	{
		frameDelay = delay;
	}

	/**
	 * While suspended, paint uses paintFallback, and the tick thread repaints on every tick.
	 */
	public final void setSuspended(boolean s)
	{
		if (suspended != s)
		{
			suspended = s;
			repaintNow();
		}
	}

	private void resetState()
	{
		onReset();
	}

	/**
	 * The intro draws logo frames; after it, subclass content is drawn only once loading has
	 * finished and the canvas is not suspended.
	 */
	public final void paint(Graphics g)
	{
		if (!introOver)
			paintFrame(g);
		else
		{
			if (!suspended && contentReady)
				paintContent(g);
			else
				paintFallback(g);
		}
	}

	/**
	 * On the first show, this loads the frames. On later shows, it calls onShow and clears keys so
	 * that presses made while hidden do not carry over. In both cases, fresh tick and main threads
	 * are started, and they run while visible is true.
	 */
	public final void showNotify()
	{
		visible = true;

		if (needInit)
		{
			needInit = false;

			frames = new Vector();

			loaderThread = new Thread(this);

			introOver = false;
			framesLoaded = false;
			// A far-off frame time holds the intro until the loader thread sets it back to 0.
			nextFrameTime = 10000000;
			loaderThread.start();
		}
		else
		{
			onShow();
			clearKeys();
		}

		tickThread = new Thread(this);
		tickThread.start();

		mainThread = new Thread(this);
		mainThread.start();

	}

	/**
	 * Clearing visible ends the main and tick loops on their next pass, and the spin waits for
	 * them to leave run before sound is stopped and onHide is called.
	 */
	public final void hideNotify()
	{
		visible = false;

		while (runDepth > 0)
		{
			Thread.yield();
		}

		if (!needInit)
		{
			rewindPlayer(selectedPlayer);
			stopPlayer(currentPlayer);

			onHide();
		}
	}

	/**
	 * Until this is called, the main loop only ages key states and neither steps the intro nor
	 * updates content.
	 */
	public static void startAnimation()
	{
		animating = true;
	}

	/**
	 * One Runnable serves the loader, main and tick threads; each is told apart by comparing the
	 * current thread to its field, which is then cleared. runDepth counts the threads inside, and
	 * hideNotify spins until it drops to zero; the threads change it under the class lock.
	 */
	public final void run()
	{
		synchronized (SplashCanvas.class) { runDepth++; }

		long dueTime = 0;

		if (Thread.currentThread() == mainThread)
		{
			mainThread = null;

			mainLoopActive++;

			while (visible)
			{
				dueTime = System.currentTimeMillis() + frameDelay;

				if (animating)
				{
					if (!introOver)
					{
						// Asks for the next frame 10 ticks later, about one second at the tick
						// thread's rate.
						if (nextFrameTime <= ticks)
							showNextFrame(10);
					}
					else
					{
						if (contentReady)
						{
							// Content is updated, drawn, and then sound is advanced, in that order
							// on each pass.
							update();
							repaintNow();
							updatePlayback();
						}
					}
				}

				tickKeys();

				long wait = dueTime - System.currentTimeMillis();
				try
				{
					// With frameDelay 200 and a pass that took 190 ms, wait is 10, so the thread
					// sleeps 25 ms instead.
					if (wait <= 25)
						Thread.sleep(25);
					else
						Thread.sleep(wait);
				}
				catch (Exception e)
				{
				}

				// Reached when requestReinit or restart ran while this loop was live.
				if (needInit)
				{
					stopPlayer(currentPlayer);
					stopPlayer(selectedPlayer);

					visible = false;
					// MicroEmulator's notifyDestroyed runs destroyApp and hideNotify in this
					// thread, and hideNotify waits for runDepth 0, so this thread is not counted
					// while it ends the MIDlet.
					synchronized (SplashCanvas.class) { runDepth--; }
					midlet.notifyDestroyed();
					synchronized (SplashCanvas.class) { runDepth++; }
				}
			}

			mainLoopActive--;
		}
		else if (Thread.currentThread() == loaderThread)
		{
			loaderThread = null;

			loaderActive++;

			// Frames are read as logo-1.png, logo-2.png and so on.
			int idx = 1;

			try
			{
				nextFrameTime = 0;

				// Loads logo frames until the next one is missing
				Image image;
				while (true)
				{
					// Any exception here, not only a missing resource, ends the loop through the
					// catch below.
					image = Image.createImage("/png/logo-" + idx + ".png");
					frames.addElement(image);
					idx++;
				}
			}
			catch (Exception e)
			{
				// framesLoaded is set before onLoadFinished and contentReady after it, so content is
				// painted only once the subclass has finished loading.
				framesLoaded = true;

				onLoadFinished();
				contentReady = true;

				loaderActive--;
			}
		}
		else if (Thread.currentThread() == tickThread)
		{
			tickThread = null;

			tickLoopActive++;

			while (visible)
			{
				dueTime = System.currentTimeMillis() + 100;

				long wait = dueTime - System.currentTimeMillis();
				try
				{
					if (wait <= 25)
						Thread.sleep(25);
					else
						Thread.sleep(wait);
				}
				catch (Exception e)
				{
				}

				ticks++;

				// Repaints each tick during the intro or suspension, since the main loop does not
				// repaint then.
				if (suspended || !introOver)
					repaintNow();
			}

			tickLoopActive--;
		}

		synchronized (SplashCanvas.class) { runDepth--; }
	}

	/**
	 * Runs onReset after setting needInit, so a running main loop will then end the MIDlet.
	 */
	public final void restart()
	{
		needInit = true;
		resetState();
	}

	private static void pressKey(int key)
	{
		// A held key counts up by one per frame from 1, so its value is the number of frames it
		// has been held, up to 127.
		keyStates[key] = 1;
	}

	/**
	 * A key released while its value is still 1 becomes -2, then tickKeys raises it to -1 and then
	 * to 0, so a quick tap stays nonzero for two more passes. Any other released key goes straight
	 * to 0.
	 */
	private static void releaseKey(int key)
	{
		if (keyStates[key] > 0 && keyStates[key] < 2)
			keyStates[key] = -2;
		else
			keyStates[key] = 0;
	}

	/**
	 * Called once per main-loop pass, so values count passes.
	 */
	private static void tickKeys()
	{
		for (int i = 0; i < keyStates.length; i++)
			if (keyStates[i] != 0 && keyStates[i] < Byte.MAX_VALUE)
				keyStates[i]++;
	}

	public static int getKeyState(int key)
	{
		return keyStates[key];
	}

	/**
	 * Returns true once for a press or a recent tap and zeroes the slot, so later calls return
	 * false until the next press.
	 */
	public static boolean consumeKey(int key)
	{
		if (keyStates[key] != 0)
		{
			keyStates[key] = 0;
			return true;
		}

		return false;
	}

	public static void clearKeys()
	{
		for (int i = 0; i < keyStates.length; i++)
			keyStates[i] = 0;
	}

	/**
	 * Digit keys return before game actions are checked, so a digit is always read through keyMap
	 * or its own slot. Up/down and left/right/fire are separate chains, so one key code can set
	 * one slot from each.
	 */
	public final void keyPressed(int keyCode)
	{
		int gameAction = 0;

		try
		{
			gameAction = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		// Map keys
		if (keyCode == -6)
		{
			pressKey(17);
			return;
		}
		else if (keyCode == -7)
		{
			pressKey(18);
			return;
		}
		else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			int key = keyCode - Canvas.KEY_NUM0;
			if (keyMapMode == 0 && keyMap[key] != -1)
				pressKey(keyMap[key]);
			else
				pressKey(key);
			return;
		}

		if (gameAction == Canvas.UP)
			pressKey(12);
		else if (gameAction == Canvas.DOWN)
			pressKey(13);

		if (gameAction == Canvas.LEFT)
			pressKey(14);
		else if (gameAction == Canvas.RIGHT)
			pressKey(15);
		else if (gameAction == Canvas.FIRE)
			pressKey(16);
		else if (keyCode == Canvas.KEY_STAR)
			pressKey(11);
		else if (keyCode == Canvas.KEY_POUND)
			pressKey(10);

	}

	public final void keyReleased(int keyCode)
	{
		int gameAction = 0;

		try
		{
			gameAction = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		if (keyCode == -6)
		{
			releaseKey(17);
			return;
		}
		else if (keyCode == -7)
		{
			releaseKey(18);
			return;
		}
		else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			int key = keyCode - Canvas.KEY_NUM0;
			if (keyMapMode == 0 && keyMap[key] != -1)
				releaseKey(keyMap[key]);
			else
				releaseKey(key);
			return;
		}

		if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2)
			releaseKey(12);
		else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
			releaseKey(13);

		if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
			releaseKey(14);
		else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
			releaseKey(15);
		else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
			releaseKey(16);
		else if (keyCode == Canvas.KEY_STAR)
			releaseKey(11);
		else if (keyCode == Canvas.KEY_POUND)
			releaseKey(10);
	}

	public abstract int getBackgroundColor();

	/**
	 * Frames are removed as they are shown, so the intro plays once. With an empty queue, this
	 * returns false; if loading is done, it ends the intro, and otherwise it leaves nextFrameTime
	 * at 0 so the next pass tries again.
	 */
	private boolean showNextFrame(int delay)
	{
		nextFrameTime = 0;
		if (frames.size() > 0)
		{
			bgColor = getBackgroundColor();

			currentFrame = (Image) frames.firstElement();
			frames.removeElement(currentFrame);
			repaintNow();
			nextFrameTime = ticks + delay;

			frameIndex++;
		}
		else
		{
			if (framesLoaded)
			{
				currentFrame = null;
				introOver = true;
				frameIndex = 0;
				repaintNow();
			}
			return false;
		}
		return true;
	}

	/**
	 * Draws on a fixed 128 by 128 area with the frame centred at 64, 64.
	 */
	private void paintFrame(Graphics g)
	{
		if (currentFrame != null)
		{
			g.setColor(bgColor);
			g.setClip(0, 0, 128, 128);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(currentFrame, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
		}
		else
			paintFallback(g);

		// Draw loader bar
		if (loadProgress > 0)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 123, 128, 5);
			g.setColor(0xFF0000);
			// With loadProgress 50, the red fill is 128 * 50 / 100 - 2 = 62 pixels wide inside the
			// white border.
			g.fillRect(1, 124, 128 * loadProgress / 100 - 2, 3);
		}
	}

	/**
	 * Adds ".mid" to each name. A player that fails to load is stored as null, so indices still
	 * match names, and playPlayer skips nulls.
	 */
	public final void loadPlayers(String[] names)
	{
		players = new Vector();
		activePlayers = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			Player player = null;
			try
			{
				player = Manager.createPlayer(getClass().getResourceAsStream(names[i] + ".mid"), "audio/midi");
			}
			catch (Exception e)
			{
			}

			players.addElement(player);
		}
	}

	/**
	 * A queued one-shot comes first and stops both players. While it is started, nothing else
	 * happens. Once it stops, currentPlayer is cleared, and a later pass starts the selected
	 * player if selectionPending is set.
	 */
	private void updatePlayback()
	{
		// If sound is disabled exit
		if (!getSoundEnabled())
			return;

		if (pendingIndex != -1)
		{
			stopPlayer(currentPlayer);
			stopPlayer(selectedPlayer);

			currentPlayer = (Player) players.elementAt(pendingIndex);
			playPlayer(currentPlayer, 1, true);
			pendingIndex = -1;
		}
		else if (currentPlayer != null)
		{
			// Check if the current player has finished its job
			if (currentPlayer.getState() == Player.STARTED)
				return;
			else
				currentPlayer = null;
		}
		else if (selectedPlayer != null)
		{
			int state = selectedPlayer.getState();
			// If selection is pending start playing
			if (selectionPending)
			{
				playPlayer(selectedPlayer, 1, false);
				selectionPending = false;
			}
			else if (state == Player.STARTED)
				return;
		}
	}

	/**
	 * Selecting the index already selected does nothing; a new selection starts on the next
	 * updatePlayback.
	 */
	public final void selectPlayer(int index)
	{
		if (selectedIndex != index)
		{
			stopSelected();
			selectedIndex = index;
			selectedPlayer = (Player) players.elementAt(selectedIndex);
			selectionPending = true;
		}
	}

	public final void stopSelected()
	{
		selectedIndex = -1;
		if (selectedPlayer != null)
		{
			stopPlayer(selectedPlayer);
			selectedPlayer = null;
		}
	}

	public final void setPendingIndex(int index)
	{
		pendingIndex = index;
	}

	/**
	 * Stops and rewinds, swallowing any exception, so a null or closed player is ignored.
	 */
	private static void stopPlayer(Player player)
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.setMediaTime(0);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A player not yet in activePlayers evicts one entry, which is the last one that is not
	 * started or else the last one, and deallocates it. repeats 1 plays once, and 0 or less loops
	 * forever with count -1. takeover silences the other players first.
	 */
	private void playPlayer(Player player, int repeats, boolean takeover)
	{
		if (player != null && getSoundEnabled())
		{
			if (takeover)
			{
				stopPlayer(currentPlayer);
				rewindPlayer(selectedPlayer);
			}

			try
			{
				boolean isNewPlayer = (activePlayers.indexOf(player) == -1);

				// If max number of players are reached stop the last one
				if (isNewPlayer && activePlayers.size() >= 1)
				{
					// Search from the end for a player that is not playing
					int index = activePlayers.size() - 1;
					for (int i = activePlayers.size() - 1; i >= 0; i--)
					{
						Player tempPlayer = (Player) activePlayers.elementAt(i);
						// If this player is stopped or deallocated use it
						if (tempPlayer.getState() != Player.STARTED)
						{
							index = i;
							break;
						}
					}
					// Stop the chosen player
					Player lastPlayer = (Player) activePlayers.elementAt(index);
					lastPlayer.stop();
					lastPlayer.deallocate();
					activePlayers.removeElementAt(index);
				}

				applyVolume(player);
				player.setLoopCount((repeats > 0) ? repeats : -1);
				player.start();

				if (isNewPlayer)
					activePlayers.addElement(player);
			}
			catch (Exception e)
			{
			}
		}
	}

	private static void rewindPlayer(Player player)
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.setMediaTime(0);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Volume is applied only while currentPlayer is set and volume is not -1.
	 */
	private void applyVolume(Player player)
	{
		if (currentPlayer != null)
		{
			try
			{
				VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
				if (volCtrl != null && volume != -1)
					volCtrl.setLevel(volume);
			}
			catch (Exception e)
			{
			}
		}
	}

	public final boolean getSoundEnabled()
	{
		return soundEnabled;
	}

	/**
	 * Re-enabling sets selectionPending so that the selected player restarts on the next
	 * updatePlayback.
	 */
	public final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
		if (!soundEnabled)
		{
			stopPlayer(currentPlayer);
			stopPlayer(selectedPlayer);
		}
		else
			selectionPending = true;
	}

	/**
	 * Uses Nokia DirectGraphics so that a transform can be applied, and narrows the caller's clip
	 * with clipRect before drawing.
	 */
	public static void drawImageClipped(Graphics g, Image img, int clipX, int clipY, int imgX, int imgY, int clipWidth,
			int clipHeight, int transform)
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		// The image is offset so that its point (imgX, imgY) lands at (clipX, clipY). For example,
		// clipX 10 and imgX 32 draw the image at x -22. The caller's clip is then restored.
		directGraphics.drawImage(img, clipX - imgX, clipY - imgY, Graphics.TOP | Graphics.LEFT, transform);
		g.setClip(cx, cy, cw, ch);
	}

}
