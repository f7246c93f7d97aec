/*
 * Draws white cross, circle and arrow marks into square bitmaps and shows them as textures.
 * Bitmaps and textures are cached in static maps keyed by type and size, so marks with the same
 * parameters share them. Drawing happens only on the first construction for a key, inside a
 * class-wide lock.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;

import app.CoreApplication;

import display.gl.BitmapTexture;

/**
 * Cross mark can be used to show point of touch for user.
 * This can be programmed to present multiple types of
 * marks.
 */
public class CrossMark extends SceneElement {

    /**
     * Key is type*5000+size, which stays distinct for each pair as long as size is below 5000.
     */
    private static SparseArray<Bitmap> bitmaps = new SparseArray<>();
    private static SparseArray<BitmapTexture> bitmapTextures = new SparseArray<>();

    public CrossMark( float posX, float posY)
    {
        // Default mark is type 0 at 256 pixels, tinted green.
        this( 0, 256, posX, posY );
        setColor(0xff00ff00);
    }

    public CrossMark(int type, int size, float posX, float posY )
    {
        getPosition().set(posX, posY );
        // Matches the bitmap, which is one pixel smaller than the requested size.
        getSize().set(size-1, size-1 );

        // use same bitmaps between similar marks
        int key = type * 5000 + size;
        // The lock makes concurrent constructors create at most one bitmap and texture per key.
        synchronized (CrossMark.class) {
            if (bitmaps.get(key) == null) {
                bitmaps.put( key, drawCross( type, size ) );
            }
            if (bitmapTextures.get(key) == null) {
                bitmapTextures.put( key, new BitmapTexture( bitmaps.get( key ) ).name("cross"));
            }
        }
        setAlpha(1);
        setGlElement(bitmapTextures.get(key));
    }

    private Bitmap drawCross( int type, int texSize )
    {
        Bitmap bitmap = Bitmap.createBitmap( texSize-1, texSize-1, Bitmap.Config.ARGB_8888 );
        bitmap.eraseColor( 0x00000000 );
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(3);

        float drawingSize = texSize - 1;

        // middle points
        float mx = texSize / 2 - 1;
        float my = texSize / 2 - 1;

        float rx = mx;
        float ry = my;

        boolean drawCross = true;
        boolean drawCircle = true;

        // Default circle radius is 20% of the drawing size, 51 for size 256; the default type also
        // keeps the cross arms at the full half-width.
        float r = drawingSize * 0.2f;

        // Type 1 is a small cross and circle plus an arrow, 2 a quarter cross with an edge circle,
        // 3 only the edge circle, 4 only the arrow in 1-pixel strokes.
        switch( type )
        {
            case 1:
                rx = mx/7;
                ry = my/7;
                r = mx/7;
                break;

            case 2:
                rx = mx/4;
                ry = my/4;
                // Half the width minus half the stroke keeps the circle's stroke inside the
                // bitmap: 255*0.5-1.5=126.
                r = drawingSize*0.5f-paint.getStrokeWidth()*.5f;
                break;

            case 3:
                drawCross = false;
                r = drawingSize*0.5f-paint.getStrokeWidth()*.5f;
                break;

            case 4:
                drawCross = false;
                drawCircle = false;
                r = rx = ry = 0;
                paint.setStrokeWidth(1);
                break;

            default:
        }

        float x1 = mx - rx;
        float y1 = my - ry;
        float x2 = mx + rx;
        float y2 = my + ry;

        if( drawCross )
        {
            canvas.drawLine(x1, my, x2, my, paint); // horizontal line
            canvas.drawLine(mx, y1, mx, y2, paint); // vertical line
        }

        if (drawCircle)
        {
            canvas.drawCircle(drawingSize / 2, drawingSize / 2, r, paint); // circle
        }

        // The arrow runs from the centre to the right edge, with its head reaching back 2*rx and
        // ry up and down.
        if( type == 1 || type==4)
        {
            r = drawingSize*0.5f-paint.getStrokeWidth()*.5f;

            x1 = mx+r;
            y1 = my;

            canvas.drawLine(mx, my, x1, y1, paint ); // arrow line
            canvas.drawLine(x1, y1, x1 - rx*2, y1 + ry, paint ); // arrow head
            canvas.drawLine(x1, y1, x1 - rx*2, y1 - ry, paint ); // arrow head
        }

        return bitmap;
    }


    public void randomRotation()
    {
        // Speed is random in 277..610, with a random sign for the direction.
        float speed = CoreApplication.rand.nextFloat()*333.0f+277.0f;

        setRotation( getRotation(), (CoreApplication.rand.nextInt(2)==0?1:-1)*speed, speed/3f );
        setRotationToNextQuadr(23);
    }
}
