package game.graphics;

/**
 * Describes a texture segment: scale, centre, flip, name, textures, zoom, z-order.
 */
public interface ITextureSegment {

	float getSx();
	float getSy();
	float getCenterPosition();
	boolean getFlipX();
	String getName();
	ITexture[] getTextures();
	float getZoom();
	int getzOrder();
	
}
