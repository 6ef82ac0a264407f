// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds only
// what SplashCanvas uses and works through MIDP 2.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
