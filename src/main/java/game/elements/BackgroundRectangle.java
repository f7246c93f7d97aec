/*
 * A scene element textured with a 32×32 all-white opaque bitmap made in the constructor; setSize
 * only defers to the parent.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.PointF;

import display.gl.BitmapTexture;

public class BackgroundRectangle extends SceneElement {

	private int texSize = 32;

	public BackgroundRectangle() {
		Bitmap tex = Bitmap.createBitmap(texSize, texSize, Bitmap.Config.ARGB_8888);
		tex.eraseColor(0xffffffff);
		BitmapTexture bTex = new BitmapTexture(tex).name("background-rect");
		setAlpha(1.0f);
		setGlElement(bTex);
	}
	
	@Override
	public void setSize(PointF size) {
		super.setSize(size);
	}

}
