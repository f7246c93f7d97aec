package game.elements;

import android.graphics.PointF;

import display.gl.BitmapTexture;

import game.BaseGame;

/**
 * EffectBubble class shows quickly appearing and fading
 * text bubbles that rise up and are removed after their lifetime.
 */
public class EffectBubble extends TextElement
{
    private double activeCounter = 0;
    private double lifetime = 0;
    public float sizeFactor = 1.0f;

    public EffectBubble( PointF pos, int color )
    {
        super( pos, color );

        // Lifetime and activeCounter are in the same time units as the gameStep interval; 3 is the
        // default lifetime.
        lifetime = 3;
        activeCounter = lifetime;

        setzOrder(17);
        outlineFactor = 16;
        setPrintTextSize(100);
        setDrawTextSize( 50 );

        // makes bubble to look bigger
        textRatioX = 1.3f;
    } //constructor


    public void setLifetime( double life )
    {
        // The countdown restarts from the new lifetime, so render's progress fraction starts at 0.
        lifetime = life;
        activeCounter = lifetime;
    }


    @Override
    public void gameStepFadeIn( double interval )
    {
        setElementState(State.OPERATING);
    }


    @Override
    public void gameStepFadeOut( double interval )
    {
        setElementState(State.DONE);
    }

    public void setBitmap( BitmapTexture bitmapTexture )
    {
        // A null texture is ignored, so the previous bitmap stays in use.
        if( bitmapTexture == null )
        {
            return;
        }

        bitmapTextSize = (float) bitmapTexture.getBitmap().getHeight();
        setBitmapTexture(bitmapTexture);
        setGlElement( bitmapTexture );
    }


    /**
     * Game step is run to move the bubble. It needs to know
     * the game tick interval to have relative movements.
     * @param interval time since previous call.
     */
    @Override
    public void gameStep( double interval )
    {
        super.gameStep( interval );

        // The bubble rises 234 units in total over its lifetime, whatever that lifetime is.
        getTextPos().y -= 234.0 * interval / lifetime;

        if( activeCounter > 0 )
        {
            activeCounter -= interval;
            // The bubble removes itself from the scene once its counter runs out.
            if( activeCounter <= 0 )
            {
                activeCounter = 0;
                BaseGame.scene().removeElement( this );
            }
        }
    }


    /**
     * render() is called when element is being drawn.
     */
    @Override
    public void render()
    {
        double lineTime = lifetime - activeCounter;
        float lifeFraction = (float) (lineTime / lifetime );

        float fAlpha = 1.0f;
        // Fully opaque for the first half of the lifetime, then a linear fade, e.g. lifeFraction 0.75
        // gives alpha 0.5.
        if( lifeFraction > 0.5f )
        {
            fAlpha = 2.0f-lifeFraction*2.0f;
        }

        // transforms the bitmap texture
        float ratio = 0.9f - 0.2f * (float) Math.sin( lifeFraction * 27.0f );

        setDrawRatio(textRatioX, ratio );

        bitmapTexture.setPosition( getTextPos().x, getTextPos().y );
        bitmapTexture.setColor( getColor() );

        // apply the fading alpha
        bitmapTexture.setAlpha( fAlpha );

        // render the bitmap
        bitmapTexture.render();
    }
}
