/*
 * A sprite projectile that carries damage and animates its size. Hits consume its damage through
 * useDamage. The shot leaves when its damage reaches zero or its position falls outside the game
 * area, and it keeps moving during the fade that follows. Its lifetime drives a zoom that falls
 * from three to one during the first 0.3 time units, then pulses between one and 0.3 three times
 * per unit. On removal the texture goes back to the sprite factory.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTexture;
import display.gl.MultisegmentTexture;

import game.SeattleGame;
import game.SeattleSpriteFactory;
import game.graphics.ColorCategory;
import game.graphics.CoronaTexture;

import java.util.Locale;

public class Shot extends Sprite implements DamageElement
{
    /**
     * Constants for the zoom curve in gameStep: start zoom, length of the start phase, smallest
     * pulse zoom and pulses per time unit.
     */
    private static double INITIAL_ZOOM = 3;
    private static double INITIAL_TIME = 0.3;
    private static double PULSING_ZOOM = 0.3;
    private static double PULSING_FREQ = 3;

    // may be a plain GLTexture, a MultisegmentTexture or a CoronaTexture
    private final GLTexture texture;

    private int colPrimary;
    private int colSecondary;
    private int colTertiary;

    /**
     * Accumulated by gameStep; setting it to 0.3 or more through setLifetime skips the start zoom.
     */
    private double lifetime = 0;
    private float damage = 0;
    private PointF shotSize = new PointF(5,5);

    public Shot(GLTexture glElement)
    {
        this.texture = glElement;
        setGlElement(glElement);
        setName("shot");
        lifetime = 0;
    }

    public void setLifetime(double lifetime)
    {
        this.lifetime = lifetime;
    }

    @Override
    public float getDamage()
    {   return this.damage;
    }

    public void setDamage(float damage)
    {   this.damage = damage;
    }

    @Override
    public void useDamage(float damage)
    {   
        // For example, damage 10 after useDamage(15) is clamped to 0 and the shot leaves.
        this.damage -= damage; 
        if (this.damage <= 0)
        {
            this.damage = 0;
            leave();
        }
    }

    public void updateColor(MultisegmentTexture gl)
    {
        gl.setColor(ColorCategory.PRIMARY_COLOR, colPrimary);
        gl.setColor(ColorCategory.SECONDARY_COLOR, colSecondary);
        gl.setColor(ColorCategory.TERTIARY_COLOR, colTertiary);
        gl.setColor(ColorCategory.BORDER_WHITE, Color.WHITE);
        gl.setColor(ColorCategory.INSIDE_BLACK, Color.BLACK);
    }

    public void setColor(int colPrimary, int colSecondary, int colTertiary)
    {
        this.colPrimary = colPrimary;
        this.colSecondary = colSecondary;
        this.colTertiary = colTertiary;
    }

    public PointF getShotSize() { return shotSize; }

    @Override
    public void gameStepFadeIn(double delta)
    {
        super.gameStepFadeIn(delta);
        updateShotSize(1);
    }

    @Override
    public void gameStepFadeOut(double delta)
    {
        // No fade or movement happens while paused. The logged flag is 1 when the failure happened
        // inside move.
        if (SeattleGame.state().isGamePaused()) return;

        int flag = 0;
        try {
            super.gameStepFadeOut(delta);

            if (isMoving()){
                flag = 1;
                move(delta);
            }
        } catch (Exception ex) {
            String errMsg = String.format(Locale.ENGLISH,
                    "Shot.fadeOut() name=%s err=%d, %s",
                    getName(), flag, ex.getMessage());
            CoreApplication.logMsg(errMsg, true);
        }
    }

    @Override
    public void gameStepOperate(double delta)
    {
        super.gameStepOperate(delta);

        if (!SeattleGame.game().getGameArea().contains(getPosition().x, getPosition().y)) {
            leave();
        }
    }

    public void leave()
    {
        elementLeave(1);
        SeattleGame.game().removeShot(this);
        setFadeInterval(0.5);
    }

    @Override
    public void onRemove() {
        super.onRemove();

        SeattleSpriteFactory.returnTexture(texture);
        SeattleGame.game().removeRenderingElement(this);
    }

    @Override
    public void render()
    {
        // Colors are pushed into the texture on every render, so setColor takes effect on the next
        // frame.
        if (texture instanceof MultisegmentTexture)
        {
            updateColor((MultisegmentTexture)texture);
        }
        if (texture instanceof CoronaTexture)
        {
            // pass the current rotation converted to radians
            ((CoronaTexture)texture).setCoronaRenderParams(0, (0.01745) * getRotation(), 0, 0, 0, 0, 0, 0, 0, 0);
        }
        super.render();
    }

    /**
     * Sets the rendered size from the shot size and zoom, swapping width and height
     * for the listed direction ranges; the y extent is never zoomed below 70%.
     */
    public void updateShotSize(double zoomFactor)
    {
        double w, h;
        // Directions between -45 and 45, above 315, or between 135 and 225 swap width and height;
        // the exact values 45, 135 and 225 do not. Example: shotSize (4, 10) at direction 90 with
        // zoom 0.5 gives width 2 and height 7, because the y term never drops below 0.7.
        boolean mainUpDownDir = (getDirection() > -45 && getDirection() < 45) || getDirection() > 315 || (getDirection() > 135 && getDirection() < 225);
        if (mainUpDownDir)
        {
            w = shotSize.y * Math.max(zoomFactor, 0.7);
            h = shotSize.x * zoomFactor;
        }
        else
        {
            w = shotSize.x * zoomFactor;
            h = shotSize.y * Math.max(zoomFactor, 0.7);
        }
        getSize().set((float)w, (float)h);
    }

    @Override
    public void gameStep(double delta) {
        super.gameStep(delta);

        double zoomFactor;
        this.lifetime += delta;
        // Example: lifetime 0.15 gives fact 0.5 and zoom 2.
        if (this.lifetime < INITIAL_TIME) {
            double fact = (INITIAL_TIME - this.lifetime) / INITIAL_TIME;
            zoomFactor = 1 + (INITIAL_ZOOM - 1) * fact;
        } else {
            double pulsTime = PULSING_FREQ * (this.lifetime - INITIAL_TIME);
            // Triangle wave: pulsTime 0 gives zoom 1, pulsTime 0.5 (lifetime 0.3 plus one sixth)
            // gives zoom 0.3, and pulsTime 1 returns to 1.
            double pulsFact = 2 * Math.abs(pulsTime - Math.round(pulsTime));
            zoomFactor = 1 - (1 - PULSING_ZOOM) * pulsFact;
        }
        updateShotSize(zoomFactor);
    }

    /**
     * Shot kinds, each with a label, base power and color, read through getPower and getColor.
     */
    public enum Type{
        NOTHING(   "NOTHING",     0.0f, Color.BLACK),
        LASER_ALIEN_1("LASER-ALIEN-1", 10.0f, -4144960),
        LASER_ALIEN_2("LASER-ALIEN-2", 20.0f, -986944),
        LASER_ALIEN_3("LASER-ALIEN-3", 50.0f, -6279168),
        LASER_1(      "LASER-1",      10.0f, -4144960),
        LASER_2(      "LASER-2",      20.0f, -16711872),
        LASER_3(      "LASER-3",      33.0f, -16744193),
        LASER_4(      "LASER-3",      44.0f, -16744193),
        PLASMA_1(    "PLASMA-1",     25.0f, -16384),
        PLASMA_2(    "PLASMA-2",     50.0f, Color.WHITE),
        PLASMA_3(    "PLASMA-3",     77.0f, Color.WHITE),
        RADIOAKTIV_1("RADIOAKTIV-1",100.0f, Color.YELLOW),
        KORONA_1("KORONA-1", 15.0f, -4161536),
        KORONA_2("KORONA-2", 40.0f, Color.RED),
        KORONA_3("KORONA-3", 60.0f, -16727872);

        private final String name;
        private final float power;
        private float y;
        private final int color;
        Type(String name, float power, int color)
        {   this.name = name; this.power = power; this.color = color; }

        public float getPower() {   return power; }
        public int getColor() {   return color; }
    }

}
