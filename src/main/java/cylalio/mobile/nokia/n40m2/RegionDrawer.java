package cylalio.mobile.nokia.n40m2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws image regions through MIDP 2, for SpriteRenderer's draw command 3.
 */
public final class RegionDrawer
{
	/**
	 * Draws the width x height region of image at (srcX, srcY) with its top left corner at (x, y).
	 * transform is a javax.microedition.lcdui.game.Sprite TRANS_* value, as drawRegion takes it.
	 */
	public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height,
			int transform)
	{
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
