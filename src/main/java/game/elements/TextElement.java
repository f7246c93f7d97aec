/*
 * Turns a string into a bitmap texture and sizes it for drawing. setText first asks the game
 * helper for a cached texture and its recorded text size. On a miss it rasterises the string with
 * drawBitmap, which halves the font until every line fits, and stores the result back in the
 * cache. The recorded size, bitmapTextSize, is the font size actually used: setDrawRatio scales
 * the GL element by drawTextSize divided by it, while alignToRect instead fits the bitmap's aspect
 * ratio into a rect. render pushes color and combined alpha to the texture each frame, so setText
 * or setBitmapTexture must supply a texture first.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import display.gl.BitmapTexture;

import game.BaseGame;

public class TextElement extends SceneElement {
    BitmapTexture bitmapTexture = null;
    float textRatioX = 1;
    private PointF textPos = null;
    /**
     * Divisors of the font size: an outline factor of 8 at font size 32 gives a 4 pixel stroke,
     * and 0 disables the stroke.
     */
    float outlineFactor = 0;
    int outlineColor = Color.BLACK;
    float inlineFactor = 0;
    private float printTextSize = 32;
    /**
     * Font size the cached bitmap was drawn at, used as the base for draw scaling.
     */
    Float bitmapTextSize = 0.0f;
    private float drawTextSize = 100;
    /**
     * Power of two by which printTextSize was divided; set only by drawBitmap.
     */
    private Integer textResizeFactor;

    TextElement(int activeColor) {
        this(null, activeColor);
    }

    TextElement(PointF textPoint, int activeColor) {
        super();
        if (textPoint != null) this.textPos = new PointF(textPoint.x, textPoint.y);

        this.setColor(activeColor);
    }

    PointF getTextPos() {
        return textPos;
    }

    void setTextPos(PointF pos) {
        this.textPos = pos;
    }

    void setPrintTextSize(int size) {
        this.printTextSize = size;
    }


    public BitmapTexture getBitmapTexture() {
        return bitmapTexture;
    }

    void setBitmapTexture(BitmapTexture bitmapTexture) {
        this.bitmapTexture = bitmapTexture;
    }

    public void setText(String textStr) {
        bitmapTexture = BaseGame.helper().getStringTexture(textStr);
        bitmapTextSize = BaseGame.helper().getStringTextureSize(textStr);
        if (bitmapTexture == null) {
            Bitmap textBitmap = drawBitmap(textStr);
            // Example: printTextSize 64 halved twice gives a resize factor of 4 and a recorded
            // size of 16.
            bitmapTextSize = printTextSize / (float) textResizeFactor;
            bitmapTexture = new BitmapTexture(textBitmap, false).name("text-" + textStr.toLowerCase());
            BaseGame.helper().addStringTexture(textStr, bitmapTexture, bitmapTextSize);
        }
        this.setGlElement(bitmapTexture);
        // The default scale is half the bitmap's pixel size until setDrawRatio or alignToRect
        // overrides it.
        bitmapTexture.setScale((float) (bitmapTexture.getBitmap().getWidth()) / 2, (float) (bitmapTexture.getBitmap().getHeight()) / 2);
        if( this.textPos != null )
            bitmapTexture.setPosition(this.textPos.x, this.textPos.y);
    }

    private Bitmap drawBitmap(String textStr) {
        if (textStr == null)
            return null;

        Paint paintText = new Paint();
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setFakeBoldText(true);
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setStrokeCap(Paint.Cap.ROUND);
        paintText.setAntiAlias(true);

        // Each newline-separated line is measured and drawn separately.
        String[] splits = textStr.split("\n");
        int maxTextureSize = 1024;
        final int minTextSize = 16;

        boolean reloop = false;
        Rect textRect = new Rect(0, 0, 1000, 1000);
        float fontsize_factor = this.printTextSize;
        textResizeFactor = 1;
        float outlineSize = 0;
        float inlineSize = 0;
        // halve the text size until every line fits into the texture width
        do {
            paintText.setTextSize(fontsize_factor);
            if (this.outlineFactor > 0) {
                outlineSize = fontsize_factor / this.outlineFactor;
                paintText.setStrokeWidth(outlineSize);
            }

            reloop = false;
            for (String str : splits) {
                paintText.getTextBounds(str, 0, str.length(), textRect);
                if (textRect.width() + outlineSize > maxTextureSize) {
                    fontsize_factor /= 2;
                    reloop = true;
                    textResizeFactor *= 2;
                    break;
                }
            }
        } while (reloop && fontsize_factor > minTextSize);
        // Recomputes the stroke sizes for the final font, because the loop may have halved it
        // after its last stroke update.
        paintText.setTextSize(fontsize_factor);
        if (this.outlineFactor > 0) {
            outlineSize = fontsize_factor / this.outlineFactor;
        }
        if (this.inlineFactor > 0) {
            inlineSize = fontsize_factor / this.inlineFactor;
        }

        int text_width = 0, text_height = 0;
        for (String str : splits) {
            paintText.getTextBounds(str, 0, str.length(), textRect);
            if (text_width < textRect.width())
                text_width = textRect.width();
            // Line pitch is 1.2 times each line's bound height, truncated to whole pixels.
            text_height += (int) (textRect.height() * 1.2f);
        }
        // Pads by four stroke widths horizontally and one vertically so outlines are not cut off.
        text_width += 4 * outlineSize;
        text_height += outlineSize;

        // At least 1x1, so an empty string still yields a valid bitmap.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(text_width, 1), Math.max(text_height, 1),
                Bitmap.Config.ARGB_8888
        );
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);

        float yoffset = 0;
        for (String str : splits) {
            paintText.getTextBounds(str, 0, str.length(), textRect);
            // With centre alignment, this places each line's centre in the middle of the bitmap,
            // correcting for glyph bounds that do not start at 0.
            float posx = (textRect.width() + text_width) / 2.0f - textRect.centerX();
            // Subtracting top, which is negative above the baseline, moves the baseline down so
            // the glyphs start at yoffset, plus half a stroke for the outline.
            float posy = yoffset - textRect.top + outlineSize / 2;

            // The outline is drawn first so the fill covers its inner half; the inline stroke is
            // drawn last, over the fill, in the outline colour.
            if (this.outlineFactor > 0) {
                paintText.setStrokeWidth(outlineSize);
                paintText.setStyle(Paint.Style.STROKE);
                paintText.setColor(this.outlineColor);
                canvas.drawText(str, posx, posy, paintText);
            }
            paintText.setStyle(Paint.Style.FILL);
            paintText.setColor(this.getColor());
            paintText.setStrokeWidth(0);
            canvas.drawText(str, posx, posy, paintText);
            if (inlineSize > 0) {
                paintText.setStrokeWidth(inlineSize);
                paintText.setStyle(Paint.Style.STROKE);
                paintText.setColor(this.outlineColor);
                canvas.drawText(str, posx, posy, paintText);
            }
            yoffset += (int) (textRect.height() * 1.2f);
        }

        return bitmap;
    }

    public void setDrawTextSize(float textSize) {
        this.drawTextSize = textSize;
    }

    void setDrawRatio(
            float scaleByWidth,
            float scaleByHeight
    ) {
        Bitmap bitmap = (this.getBitmapTexture() == null) ? null : this.getBitmapTexture().getBitmap();
        if (bitmap == null)
            return;

        // A zero height or zero recorded size leaves the current scale unchanged, avoiding a
        // division by zero.
        if (bitmap.getHeight() == 0 || this.bitmapTextSize == 0)
            return;

        // Example: a 200x50 bitmap with drawTextSize 100, bitmapTextSize 32 and both factors 1
        // gives a scale of 625 by 156.25.
        float fontfactor = scaleByWidth * (this.drawTextSize / this.bitmapTextSize);
        float scale = scaleByHeight * (this.drawTextSize / this.bitmapTextSize);
        float width = bitmap.getWidth() * fontfactor;
        float height = bitmap.getHeight() * scale;
        this.getGlElement().setScale(width, height);
    }

    void setDrawSize(float textSize) {
        this.setDrawTextSize(textSize);
        this.setDrawRatio(1, 1);
    }

    void alignToRect(RectF rect) {
        Bitmap bitmap = (this.getBitmapTexture() == null) ? null : this.getBitmapTexture().getBitmap();
        if (bitmap == null)
            return;

        if (bitmap.getHeight() == 0 || rect.height() == 0)
            return;

        float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
        float rRatio = rect.width() / rect.height();
        float width = rect.width();
        float height = rect.height();
        // Keeps the bitmap's aspect: a 200x50 bitmap in a 100x100 rect becomes 100x25, centred on
        // the rect.
        if (ratio > rRatio)
            height = rect.width() / ratio;
        else
            width = rect.height() * ratio;
        this.getGlElement().setScale(width, height);
        this.getGlElement().setPosition(rect.centerX(), rect.centerY());
    }

    @Override
    public void setFadeAlpha(float fadeAlpha) {
        super.setFadeAlpha(fadeAlpha);
    }

    @Override
    public void render() {
        bitmapTexture.setColor(this.getColor());
        // Fade alpha multiplies the element alpha, so either one at 0 hides the text.
        bitmapTexture.setAlpha( this.getAlpha() * this.getFadeAlpha() );
        bitmapTexture.render();
    }
}
