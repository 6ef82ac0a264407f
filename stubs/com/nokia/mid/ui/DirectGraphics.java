// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds only
// what SplashCanvas uses and works through MIDP 2. On the phone this is an interface; here it is
// the one class DirectUtils hands out.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	// Manipulations: flips are bits, rotations are counter-clockwise degrees added to them.
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	// Sprite transforms by clockwise quarter turns, without and with the mirror.
	private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270 };
	private static final int[] MIRROR_TURNS = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws img at (x, y) with the anchor applied to the manipulated image. The flip is applied
	 * before the rotation.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
		// A vertical flip is a horizontal one followed by a half turn.
		boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != flipV;
		int degrees = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) + (flipV ? ROTATE_180 : 0);
		// Counter-clockwise quarter turns become clockwise ones.
		int turns = (4 - degrees / 90 % 4) % 4;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mirror ? MIRROR_TURNS[turns] : TURNS[turns], x, y,
				anchor);
	}
}
