/*
 * Builds one drawable sprite out of an ordered set of segments, each drawing one or more bitmap
 * layers with its own placement, color and alpha. appendSegment decodes any bitmaps that are
 * missing, shares one TextureLayer per distinct ITexture and files each use under its color
 * category. init then uploads each distinct layer once into GL handles taken from the parent
 * class. renderTexture walks the segments in z order, sets the transform and color uniforms, and
 * draws one triangle strip per texture. Resources must be set before segments are appended, and
 * segments must be appended before init, because init allocates only uniqueLayerCount handles.
 */
package display.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Build;
import android.util.SparseArray;

import app.CoreApplication;

import game.BaseGame;
import game.graphics.IColorCategory;
import game.graphics.ITexture;
import game.graphics.ITextureSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

/**
 * An animation texture with multiple different bitmaps on it
 */

public class MultisegmentTexture extends GLTexture {

    /**
     * Cap on segments; once reached, appendSegment logs and returns without adding anything.
     */
    private static int MAXSEGMENTS = 100;

    /**
     * Runtime state for one segment on top of its static ITextureSegment: visibility, extra
     * rotation, scale, pre-rotation, alpha and a zoom factor that renderTexture reads each frame.
     */
    public static class SegmentInfo {
        private boolean visible = true;
        /**
         * While true, renderTexture computes one transform per segment from its offset;
         * independentTexturePlacement switches the segment to each TextureInfo's preset fields
         * instead.
         */
        private boolean defaultTexturePlacement = true;
        private final PointF changingScale = new PointF(1, 1);
        private TextureInfo[] textures;
        private ITextureSegment textureSegment;
        private float changingRotation;
        private float changingPreRotation;
        /**
         * Copied into currentRenderingAlpha during rendering, so it multiplies the parent alpha
         * for this segment only.
         */
        private float alpha = 1.0f;
        private float zoom = 1.0f;

        SegmentInfo(ITextureSegment textureSegment) {
            this.textureSegment = textureSegment;
        }

        public void setChangingScale(float sx, float sy) {
            changingScale.set(sx, sy);
        }

        public void setChangingParameters(float r, float sx, float sy) {
            changingRotation = r;
            changingScale.set(sx, sy);
        }

        public void setChangingPreRotation(float angle) {
            changingPreRotation = angle;
        }

        public void setAlpha(float a) {
            alpha = a;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setVisible(boolean v) {
            visible = v;
        }

        public ITextureSegment getTextureSegment() {
            return textureSegment;
        }

        int getzOrder() {
            return textureSegment.getzOrder();
        }

        float getSx() {
            return textureSegment.getSx();
        }

        float getSy() {
            return textureSegment.getSy();
        }

        public void setZoom(float zoom) {
            this.zoom = zoom;
        }

        public float getZoom() {
            // Both zoom factors multiply, e.g. a local zoom of 2 and a segment zoom of 0.5 give 1.
            return zoom * textureSegment.getZoom();
        }

        float getCenterPosition() {
            return textureSegment.getCenterPosition();
        }

        boolean getFlipX() {
            return textureSegment.getFlipX();
        }

// Override this in derived class to get dynamic texture array
        public TextureInfo[] getTextures() {
            return textures;
        }

// Override this in derived class to get dynamic texture array
        public TextureInfo[] getTexturesToRender() {
            // renderTexture iterates this array, while init uploads only the textures field, so
            // overrides must return layers that init has already loaded.
            return textures;
        }

        public void independentTexturePlacement() {
            defaultTexturePlacement = false;
        }
    }

    /**
     * Renders multiTextures in place of textures; allocMultiTextures must run and the entries must
     * be filled before rendering, or the render loop throws and its catch skips the rest of the
     * frame.
     */
    public static class MultiSegmentInfo extends SegmentInfo {
        private TextureInfo[] multiTextures = null;
        MultiSegmentInfo(ITextureSegment textureSegment) {
            super(textureSegment);
        }
        public void allocMultiTextures(int numberTextures) {
            this.multiTextures = new TextureInfo[numberTextures];
        }
        public TextureInfo[] getTexturesToRender() {
            return multiTextures;
        }
    }

    /**
     * One instance per distinct ITexture, shared by every TextureInfo that uses it; handle and
     * loaded ensure each bitmap is uploaded to GL once per init.
     */
    public static class TextureLayer {
        private int handle;
        private ITexture textureEnum;
        private boolean loaded = false;

        TextureLayer(ITexture textureEnum) {
            this.textureEnum = textureEnum;
        }
        public IColorCategory getColorCategory() { return textureEnum.getColorCategory(); }
    }

    /**
     * One use of a layer inside a segment, so two segments sharing a bitmap can still carry
     * different colors and presets.
     */
    public static class TextureInfo {
        /**
         * When true, presetX and presetY are offsets from the texture position; otherwise they are
         * absolute positions.
         */
        public boolean presetPositionRelative = false;
        TextureLayer textureLayer;
        private int color;
        public float presetX;
        public float presetY;
        public float presetRotation;
        public float presetScaleX;
        public float presetScaleY;

        public TextureInfo(TextureLayer textureLayer) {
            this.textureLayer = textureLayer;
        }

        public TextureLayer getTextureLayer() {
            return textureLayer;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public Bitmap getBitmap() {
            return textureLayer.textureEnum.getBitmap();
        }

        int getHandle() {
            return textureLayer.handle;
        }
    }

    /**
     * Orders by z order ascending and then by the segment's hash code; two segments with equal z
     * order and equal hash count as one, and the set keeps only the first.
     */
    private final TreeSet<SegmentInfo> segments = new TreeSet<>(new Comparator<SegmentInfo>() {
        public int compare(SegmentInfo s1, SegmentInfo s2) {
            int r = Integer.compare(s1.getzOrder(), s2.getzOrder());
            if (r != 0) return r;
            return Integer.compare(s1.textureSegment.hashCode(), s2.textureSegment.hashCode());
        }
    });

    public TreeSet<SegmentInfo> getSegments() { return segments; }
    /**
     * Linear search by identity; returns null when the segment was never appended.
     */
    public SegmentInfo getSegment(ITextureSegment textureSegment) {
        for (SegmentInfo s : segments)
            if (s.textureSegment == textureSegment) return s;
        return null;
    }

    /**
     * Filled by init with one entry per texture use, keyed by a running index in z order.
     */
    private SparseArray<TextureInfo> textureLayers = new SparseArray<>();
    /**
     * Lookup by the ITexture's equals and hashCode decides whether a texture gets a new layer or
     * reuses one.
     */
    private HashMap<ITexture, TextureLayer> uniqueLayers = new HashMap<>();
    /**
     * Number of distinct layers, which is how many GL handles init allocates.
     */
    private int uniqueLayerCount = 0;
    /**
     * Links each color category to every TextureInfo in it, so setColor recolors all of them at
     * once.
     */
    private HashMap<IColorCategory, ArrayList<TextureInfo>> colorMap = new HashMap<>();
    /**
     * Maps handle to texture name; rebuilt in init and used by renderTexture only for logging.
     */
    private HashMap<Integer, String> tmpTexMap = new HashMap<>();

    /**
     * Makes only the first bitmap appended set the target aspect ratio.
     */
    private boolean first = true;
    /**
     * Used by BitmapFactory.decodeResource; the no-argument constructor leaves it null until
     * setResources is called.
     */
    private Resources resources = null;

    public MultisegmentTexture() { super(); }

    /**
     * Starts with a white color and takes its resources from the given context.
     */
    public MultisegmentTexture(Context context) {
        super();
        setColor(Color.WHITE);
        Resources resources = context.getResources();
        setResources(resources);
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public MultisegmentTexture name(String name) {
        setName(name);
        return this;
    }

    public MultisegmentTexture addToHelper() {
        BaseGame.helper().addTexture(this);
        return this;
    }

    public MultisegmentTexture appendSegment(ITextureSegment textureSegment) { return appendSegment(textureSegment, false); }
    public MultisegmentTexture appendMultiSegment(ITextureSegment textureSegment) { return appendSegment(textureSegment, true); }

    /**
     * An exception part way through is logged and leaves the segment in the set holding only the
     * entries filled so far.
     */
    private MultisegmentTexture appendSegment(ITextureSegment textureSegment, boolean multitexture) {
        try {
            if (segments.size() >= MAXSEGMENTS) {
                CoreApplication.logMsg("MultiBitmapColorTexture.appendSegment() segments.size() >= MAXSEGMENTS");
                return this;
            }

            SegmentInfo segmentInfo;
            if (multitexture)
                segmentInfo = new MultiSegmentInfo(textureSegment);
            else
                segmentInfo = new SegmentInfo(textureSegment);

            segments.add(segmentInfo);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turns off density scaling so bitmaps decode at their stored pixel size.
            options.inScaled = false;

            int textureCount = textureSegment.getTextures().length;
            segmentInfo.textures = new TextureInfo[textureCount];

            int pos = 0;
            for (ITexture textureEnum : textureSegment.getTextures()) {
                TextureLayer layer;
                // Reuses the layer for a texture that is already known, which keeps
                // uniqueLayerCount equal to the number of distinct bitmaps.
                if (uniqueLayers.containsKey(textureEnum)) {
                    layer = uniqueLayers.get(textureEnum);
                } else {
                    layer = new TextureLayer(textureEnum);
                    uniqueLayers.put(textureEnum, layer);
                }

                // A new TextureInfo for each use, so color and presets stay per segment even when
                // the layer is shared.
                TextureInfo textureInfo = new TextureInfo(layer);

                IColorCategory colorCategory = textureEnum.getColorCategory();
                setupTextureColorCategory(colorCategory, textureInfo);

                // The decoded bitmap is stored on the ITexture, so later segments using it skip
                // decoding.
                if (textureEnum.getBitmap() == null) {
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, textureEnum.getResourceId(), options);
                    textureEnum.setBitmap(bitmap);
                }
                // E.g. a first bitmap of 256x128 sets the target rectangle ratio from 256 and 128.
                if (first) {
                    first = false;
                    float xsize = textureInfo.getBitmap().getWidth();
                    float ysize = textureInfo.getBitmap().getHeight();
                    setTargetRectangleAspectRatio(xsize, ysize);
                }

                segmentInfo.textures[pos++] = textureInfo;
            }

            // Updated after every append so init sees the final count.
            uniqueLayerCount = uniqueLayers.size();
        } catch (Exception e) {
            String imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.appendSegment() %s err=%s", name, e.getMessage());
            CoreApplication.logMsg(imsg);
        }
        return this;
    }

    /**
     * Creates the category's list on first use; a null category is also a valid key here.
     */
    public void setupTextureColorCategory(IColorCategory colorCategory, TextureInfo textureInfo) {
        ArrayList<TextureInfo> texturesWithSameColor;
        if (colorMap.containsKey(colorCategory)) {
            texturesWithSameColor = colorMap.get(colorCategory);
        } else {
            texturesWithSameColor = new ArrayList<>();
            colorMap.put(colorCategory, texturesWithSameColor);
        }
        texturesWithSameColor.add(textureInfo);
    }

    /**
     * Synchronized with init and deinit; a category that was never registered is ignored, and any
     * other failure is logged and rethrown.
     */
    public synchronized void setColor(IColorCategory colorCategory, int color) {
        try {
            if (!colorMap.containsKey(colorCategory)) return;
            ArrayList<TextureInfo> texturesWithSameColor = colorMap.get(colorCategory);
            if (texturesWithSameColor == null) {
                throw new RuntimeException("texturesWithSameColor shouldn't be null");
            }
            for (TextureInfo textureInfo : texturesWithSameColor)
                textureInfo.color = color;
        } catch (Exception e) {
            String imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.setColor() gl.name=%s colorCategory=%s err=%s", name, colorCategory.getName(), e.getMessage());
            CoreApplication.logMsg(imsg);
            throw new RuntimeException("setColor() failed");
        }
    }

    /**
     * Scales the segment offsets in renderTexture together with the aspect size.
     */
    private float size = 0;
    public float getSize() { return size; }
    public void setSize(float s) { size = s; }

    /**
     * Stored here rather than in the parent; renderTexture passes a position for each segment to
     * the parent while drawing.
     */
    private PointF position = new PointF(0,0);
    @Override public void setPosition(float x, float y) { position.x = x; position.y = y; }

    private float rotation = 0;
    @Override public void setRotation(float rotation) { this.rotation = rotation; };

    private boolean flipX = false;
    private boolean flipY = false;
    /**
     * flipX is later combined with each segment's flip by inequality, so a flipped segment on a
     * flipped texture draws unflipped.
     */
    @Override public void setRotationAndFlip(float rotation, boolean flipEffectX, boolean flipEffectY) {
        this.rotation = rotation;
        flipX = flipEffectX;
        if (this.flipY != flipEffectY)  {
            flipY = flipEffectY;
        }
    }

    /**
     * Holds the alpha of the segment being drawn; outside rendering, getAlpha reflects the last
     * segment drawn.
     */
    private float currentRenderingAlpha = 1.0f;
    @Override public float getAlpha() { return currentRenderingAlpha * super.getAlpha(); }

    // allocate textures and make them compatible with GLTexture parent class
    @Override public synchronized void init() {
        if (isInitialized()) return;
        setInitialized(true);

        String imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.init() frameNo=%d name=%s", BaseGame.scene().getRenderer().getFrameNo(), name);
        CoreApplication.logMsg(imsg);

        try {
            allocTextures(uniqueLayerCount);

            tmpTexMap.clear();

            // Local flag, separate from the field of the same name, so the source ratio is set
            // once per init.
            boolean first = true;
            int handleIndex = 0;
            int txindex = 0;
            for (SegmentInfo segment : segments) {
                for (int i = 0; i < segment.textures.length; i++) {
                    TextureInfo texture = segment.textures[i];
                    Bitmap bitmap = texture.getBitmap();

                    // Skips layers already uploaded for an earlier segment, so a shared bitmap
                    // keeps one handle.
                    if (!texture.textureLayer.loaded) {
                        texture.textureLayer.handle = getTextureHandle(handleIndex++);
                        GLUtil.createBitmapTexture(texture.getHandle(), bitmap);
                        texture.textureLayer.loaded = true;
                    }
                    textureLayers.append(txindex++, texture);

                    tmpTexMap.put(texture.getHandle(), texture.textureLayer.textureEnum.getName());

                    if (first) {
                        first = false;
                        float xsize = bitmap.getWidth();
                        float ysize = bitmap.getHeight();
                        // Source ratio is fixed at 1 by 1, whatever the bitmap size.
                        setSourceTextureRatio(1, 1);
                    }
                }
            }
        } catch (Exception e) {
            imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.init() %s err=%s", name, e.getMessage());
            CoreApplication.logMsg(imsg);
        }
    }

    /**
     * Does nothing when not initialized; loaded is cleared on every layer so the next init uploads
     * again with fresh handles.
     */
    @Override public synchronized void deinit() {
        if (!isInitialized()) return;
        setInitialized(false);

        String imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.deinit() frameNo=%d name=%s", BaseGame.scene().getRenderer().getFrameNo(), name);
        CoreApplication.logMsg(imsg);

        try {
            imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.deinit() name=%s dealloc handles=%s", name, Arrays.toString(getTextureHandles()));
            CoreApplication.logMsg(imsg);
            // GL handles are released only when the API level is above M; below that only the
            // loaded flags are reset.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                deallocTextures();
            }

            for (SegmentInfo segment : segments) {
                for (int i = 0; i < segment.textures.length; i++) {
                    TextureInfo texture = segment.textures[i];
                    texture.textureLayer.loaded = false;
                }
            }
        } catch (Exception e) {
            imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.deinit() %s err=%s", name, e.getMessage());
            CoreApplication.logMsg(imsg);
        }
    }

    // render textures
    @Override public void renderTexture() {
        try {
            for (SegmentInfo segment : segments) {
                if (!segment.visible) continue;
                // Center position, alpha and transform are set per segment before its textures are
                // drawn.
                setCenterPosition(segment.getCenterPosition());
                currentRenderingAlpha = segment.getAlpha();
                if (segment.defaultTexturePlacement) {
                    // Adds the segment's own rotation to the texture rotation, e.g. 30 plus 15
                    // draws at 45 degrees.
                    super.setRotationAndFlip(rotation + segment.changingRotation, segment.getFlipX() != flipX, flipY);
                    setScaleVector(segment.changingScale.x * segment.getZoom(), segment.changingScale.y * segment.getZoom());

                    setPreRotation(segment.changingPreRotation);

                    // A zero offset puts the segment exactly at the texture position, skipping the
                    // trigonometry.
                    if (segment.getSx() == 0 && segment.getSy() == 0) {
                        super.setPosition(position.x, position.y);
                    } else {
                        // segment offset rotated by the texture rotation
                        double a = (double) rotation;
                        // Converts degrees to radians, then rotates the scaled offset; e.g.
                        // rotation 90, aspect size 1 by 1, size 10 and Sx 0.5, Sy 0 give an offset
                        // of (5, 0), which rotates to (0, 5) before the position is added.
                        double rad = (a * Math.PI) / 180.0;
                        double cosa = Math.cos(rad);
                        double sina = Math.sin(rad);
                        double sx = getAspectSize().x * size * segment.getSx();
                        double sy = getAspectSize().y * size * segment.getSy();
                        double rx = (cosa * sx) - (sina * sy);
                        double ry = (cosa * sy) + (sina * sx);
                        rx += position.x;
                        ry += position.y;
                        super.setPosition(rx, ry);
                    }

                    // Pushes the segment transform once; every texture of the segment is then
                    // drawn with it.
                    renderParams();
                }

                // multi textures
                for (TextureInfo texture : segment.getTexturesToRender()) {
                    // Independent placement sets and pushes a full transform from each texture's
                    // presets.
                    if (!segment.defaultTexturePlacement) {

                        super.setRotationAndFlip(texture.presetRotation, segment.getFlipX() != flipX, flipY);
                        setScaleVector(texture.presetScaleX * segment.getZoom(), texture.presetScaleY * segment.getZoom());
                        if (texture.presetPositionRelative)
                            super.setPosition(texture.presetX + position.x, texture.presetY + position.y);
                        else
                            super.setPosition(texture.presetX, texture.presetY);

                        renderParams();
                    }

                    // The texture's own color, set through its color category, replaces the parent
                    // color for this draw.
                    setColor(texture.color);

                    // Color and scale are uploaded for every texture because each one may carry a
                    // different color.
                    GLES20.glUniform4fv(getColorHandle(), 1, getColor(), 0);
                    GLES20.glUniform3fv(getScaleVectorHandle(), 1, getScaleVector(), 0);

                    // Logs only when the handle is missing from the init map, such as a texture
                    // added after init or one that init never uploaded.
                    if (tmpTexMap.get(texture.getHandle()) == null)
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.renderTexture() render %s handle=%d tex=%s", name, texture.getHandle(),tmpTexMap.get(texture.getHandle()) != null ? tmpTexMap.get(texture.getHandle()) : "null"));
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
                }
            }
        } catch (Exception e) {
            String imsg = String.format(Locale.ENGLISH, "MultisegmentTexture.renderTexture() %s err=%s", name, e.getMessage());
            CoreApplication.logMsg(imsg);
        }
    }
}
