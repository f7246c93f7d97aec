package display.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * Round glowing ball drawn in code, the texture of the alien laser shots. All balls share one
 * generated bitmap and each uploads it to its own GL texture, so a pooled ball can be deinit'ed
 * and initialized again like any BitmapTexture.
 */
public class GLBall extends BitmapTexture {

    private static final int BALL_SIZE = 32;

    private static Bitmap ballBitmap = null;

    public GLBall() {
        super(getBallBitmap());
        name("ball");
    }

    /**
     * Synchronized so that balls constructed at the same moment build only one bitmap between
     * them.
     */
    private static synchronized Bitmap getBallBitmap() {
        if (ballBitmap == null) {
            Bitmap bitmap = Bitmap.createBitmap(BALL_SIZE, BALL_SIZE, Bitmap.Config.ARGB_8888);
            // Starts fully transparent, so the corners outside the circle stay clear.
            bitmap.eraseColor(0x00000000);
            Canvas canvas = new Canvas(bitmap);

            // A white hot core inside a warm glow that fades out to the transparent rim.
            float r = BALL_SIZE / 2f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The colour is pure white up to 0.3 of the radius, warm at 0.6, and reaches alpha 0
            // at the rim, 16 px out on a 32 px ball. CLAMP holds the transparent rim colour beyond
            // it.
            paint.setShader(new RadialGradient(r, r, r,
                    new int[] { 0xffffffff, 0xffffffff, 0xffffc080, 0x00ff6000 },
                    new float[] { 0f, 0.3f, 0.6f, 1f },
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(r, r, r, paint);

            ballBitmap = bitmap;
        }
        return ballBitmap;
    }
}
