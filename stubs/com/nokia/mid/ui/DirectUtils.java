// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds only
// what SplashCanvas uses and works through MIDP 2.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	/**
	 * Returns a DirectGraphics that draws on g.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
