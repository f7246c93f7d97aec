package game.graphics;

import android.graphics.Bitmap;

/**
 * Describes a texture: colour category, resource id, name, and settable bitmap.
 */
public interface ITexture {
	IColorCategory getColorCategory();
	int getResourceId();
	String getName();
	Bitmap getBitmap();
	void setBitmap(Bitmap bitmap);
}
