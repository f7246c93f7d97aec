/*
 * Animates and draws a creature whose image is built from several texture segments. Each gameStep
 * first advances per-type motion state through creatureMove and only then runs the superclass
 * step. Each renderSelf reapplies the colour triple to the texture's colour categories, then
 * prepareRender sets per-segment rotation and x/y scale from the state gathered during the moves,
 * and then the superclass draws. phaseTime, killedTime and coronaPulsing are shared by several
 * creature types, and the texture must be set before gameStep or initRendering reach the
 * type-specific code.
 */
package game.elements;

import android.graphics.Color;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.graphics.ColorCategory;
import game.graphics.CoronaTexture;
import game.graphics.MultitexColorizer;
import game.graphics.TextureSegment;

import java.util.Locale;

public class MultitexCreature extends Creature {

    /**
     * Wing timers: a flapping spell lasts 1 to 1.3 units of step time, a still spell 1.7 to 4.4,
     * computed as nextFloat()*RAND + TIME.
     */
    private static final float KRIDLA_MOVING_RAND = 0.3f;
    private static final float KRIDLA_SILENT_RAND = 2.7f;
    private static final float KRIDLA_MOVING_TIME = 1;
    private static final float KRIDLA_SILENT_TIME=1.7f;
    private double coronaDirection;
    /**
     * Maps the colorizer's primary, secondary and tertiary colours onto the texture categories;
     * renderSelf calls it every frame, so a new triple shows on the next render.
     */
    MultitexColorizer colorizer = new MultitexColorizer() {
        @Override
        public void updateColor() {
            texture.setColor(ColorCategory.PRIMARY_COLOR, this.getPrimary());
            // Since & binds tighter than |, the alpha is replaced and the RGB kept; for MOUCHA and
            // KOMAR a secondary of 0xff336699 becomes 0xc0336699, and the tertiary always gets
            // alpha 0xB0.
            boolean softColor = getType()==Type.MOUCHA
                    ||getType()==Type.KOMAR;
            texture.setColor(ColorCategory.SECONDARY_COLOR,
                    softColor ? (0xc0000000 | getSecondary() & 0xffffff) : this.getSecondary());
            texture.setColor(ColorCategory.TERTIARY_COLOR, 0xB0000000 | getTertiary() & 0xffffff);
            texture.setColor(ColorCategory.BORDER_WHITE, Color.WHITE);
            texture.setColor(ColorCategory.INSIDE_BLACK, 0xff000000);
            texture.setColor(ColorCategory.SKELET, 0x80800040);
            texture.setColor(ColorCategory.LEGS, 0xff808080);
            texture.setColor(ColorCategory.REFLEXION, 0xffffffff);
        }
    };

    // VLASTNOSTI

    private MultisegmentTexture texture = null;

    // attributes

    private double phaseTime = 0;
    private double killedTime = 0;
    private double kridlaTime=0;
    private boolean kridlaMoving=false;
    private double kridlaPhase=0;


    // RENDEROVACI VARIABLY


    private double hexapodPulsingSize = 1;
    /**
     * Per-instance speed multiplier in [0.9, 1.1): nextFloat in [0,1) becomes [-1,1), is scaled by
     * 0.1 and shifted by 1, so creatures of one type do not move in lockstep.
     */
    private final float speedVariabilityFactor = (CoreApplication.rand.nextFloat() * 2 - 1) * 0.1f + 1;

    // meduza

    private final double meduzaAngleSpeedX = speedVariabilityFactor * Math.PI * 2 / 2.3d;
    /**
     * Angular speeds take the form 2π divided by a period, so these angles complete one turn about
     * every 2.0 and 1.7 units of phaseTime, scaled by the multiplier.
     */
    private final double meduzaAngleSpeedY = speedVariabilityFactor * Math.PI * 2 / 2.0d;
    private final double meduzaAngleSpeedZ = speedVariabilityFactor * Math.PI * 2 / 1.7d;
    private double meduzaPulsingSize = 1;

    // corona

    private double coronaSpitzAngleSpeed = speedVariabilityFactor * Math.PI * 2 / 3.7d;
    private double coronaSpitzPodAngleSpeed = speedVariabilityFactor * Math.PI * 2 / 4.7d;
    private double coronaPunktAngleSpeed = speedVariabilityFactor * Math.PI * 2 / -3.3d;

    private float coroPulsingFactor = (CoreApplication.rand.nextFloat() * 2 - 1) * 0.1f + 1;
    private double coronaPulsingSpeed = coroPulsingFactor * Math.PI * 2 / 5.3d;

    /**
     * nextInt(2) yields 0 or 1, so the sign is +1 or -1 and picks the turning direction of both
     * phasing angles.
     */
    private int coronaPhasingSign = (1 - CoreApplication.rand.nextInt(2) * 2);
    private double coronaPhasingSizeAngleSpeed = coroPulsingFactor * Math.PI * 2 * coronaPhasingSign / 8.7d;
    private double coronaPhasingSizeAngleSpeed2 = coroPulsingFactor * Math.PI * 2 * coronaPhasingSign / 5.3d;

    private double coronaSpitzAngle = 0;
    private double coronaSpitzPodAngle = 0;
    private double coronaPunktAngle = 0;
    private double coronaPulsing = 0;
    private double coronaDirectionAngleSpeed = coroPulsingFactor * Math.PI * 2 / 5.1d;
    private double coronaDirectionAngle = 2;
    private double coronaDirectionAngleSpeed2 = coroPulsingFactor * Math.PI * 2 / 7.8d;
    /**
     * Random starting phases keep corona instances from pulsing in sync.
     */
    private double coronaDirectionAngle2 = CoreApplication.rand.nextFloat() * Math.PI * 2;
    private double coronaPhasingAngle = CoreApplication.rand.nextFloat() * Math.PI * 2;
    private double coronaPhasingAngle2 = CoreApplication.rand.nextFloat() * Math.PI * 2;

    // bonus
    private final double bonusAngleSpeedX = speedVariabilityFactor * Math.PI * 2 / 2.3d;
    private final double bonusAngleSpeedY = speedVariabilityFactor * Math.PI * 2 / 2.0d;

    private double bonusDirectionAngle = 2;
    private double bonusDirectionAngle2 = CoreApplication.rand.nextFloat() * Math.PI * 2;
    private final float bonusPulsingFactor = (CoreApplication.rand.nextFloat() * 2 - 1) * 0.1f + 1;
    private final double bonusDirectionAngleSpeed = bonusPulsingFactor * Math.PI * 2 / 7.8d;
    private final double bonusDirectionAngleSpeed2 = bonusPulsingFactor * Math.PI * 2 / 7.8d;

    /**
     * Same ±1 choice as for the corona, here for the bonus wobble angles.
     */
    private final int bonusPhasingSign = (1 - CoreApplication.rand.nextInt(2) * 2);
    private final double bonusPhasingSizeAngleSpeed = bonusPulsingFactor * Math.PI * 2 * bonusPhasingSign / 8.7d;
    private final double bonusPhasingSizeAngleSpeed2 = bonusPulsingFactor * Math.PI * 2 * bonusPhasingSign / 5.3d;

    private final double bonusAngleSpeed = speedVariabilityFactor * Math.PI * 2 / 3.7d;
    /**
     * Constant drift added in bonusMove; without it the bonus would only swing back and forth,
     * because bonusDirection ranges over [-1.7, 1.7].
     */
    private final double bonusDirectionSpeedBase = speedVariabilityFactor / 2f;

    private double bonusAngle = 0;
    private double bonusPhasingAngle = CoreApplication.rand.nextFloat() * Math.PI * 2;
    private double bonusPhasingAngle2 = CoreApplication.rand.nextFloat() * Math.PI * 2;

    // HLAVNI METODY

    public MultitexCreature(Type type) {
        super(type);
        setName("multitex-creature");
    }

    @Override
    public void setColorTriple(int primary, int secondary, int tertiary) {
        colorizer.setColorTriple(primary, secondary, tertiary);
    }

    public MultisegmentTexture getTexture() {
        return texture;
    }

    /**
     * Keeps its own reference for segment access and also hands the texture to the superclass for
     * drawing.
     */
    public void setTexture(MultisegmentTexture texture) {
        this.texture=texture;
        super.setTexture(texture);
    }

    @Override
    public void setGraphicSize(float basicGsize) {
        super.setGraphicSize(basicGsize);
        if (texture != null) {
            texture.setSize(basicGsize);
        }
    }

    /**
     * Dispatches on type; types without a case here, such as MEDUZA or the zeppelins, animate only
     * through phaseTime in their render methods. phaseTime grows after the dispatch, so the move
     * methods see the previous value, and killedTime grows only while the state is KILLED.
     */
    private void creatureMove(double d) {
        switch (getType()) {
            case ALIEN:
                alienMove();
                break;
            case MOUCHA:
            case KOMAR:
                hexapodMove(d);
                break;
            case CORONA:
                coronaMove(d);
                break;
            case U_BOAT:
                uboatMove(d);
                break;
            case BONUS1:
            case BONUS2:
            case BONUS3:
            case BONUS4:
            case BONUS5:
            case BONUS_MEDIKIT:
                bonusMove(d);
                break;
            default:
                break;
        }
        phaseTime += d;
        if (getState() == State.KILLED) {
            killedTime += d;
        }
    }

    private void uboatMove(double d) {

    }

    /**
     * Render-side dispatch; each branch writes per-segment parameters that the superclass uses
     * when it draws.
     */
    private void prepareRender() {
        switch (getType()) {
            case ALIEN:
                alienRender();
                break;
            case MOUCHA:
            case KOMAR:
                hexapodRender();
                break;
            case CORONA:
                coronaRender();
                break;
            case U_BOAT:
            case PANZER:
                artilleryRender();
                break;
            case BONUS1:
            case BONUS2:
            case BONUS3:
            case BONUS4:
            case BONUS5:
            case BONUS_MEDIKIT:
                bonusRender();
                break;
            case ZEPPELIN:
            case ZEPPELIN_GROSS:
            case BALLON0:
                multitexRender();
                break;
            case MEDUZA:
                meduzaRender();
                break;
            default:
                break;
        }
    }

    private void alienMove() {
        // The cast binds before %, so the whole part of phaseTime is tested: at 2.4 it is even and
        // step 1 shows, at 3.1 step 2 shows, giving a one-unit flip between the two frames.
        boolean ufonPhase = (int)phaseTime%2==0;
        texture.getSegment(TextureSegment.ALIEN_STEP_1).setVisible(ufonPhase);
        texture.getSegment(TextureSegment.ALIEN_STEP_2).setVisible(!ufonPhase);
    }
    
    private void alienRender() {
        // coronaPulsing changes only in coronaMove, so for this type the base scale is
        // sin(0)*0.07+1 = 1.
        double us = Math.sin(coronaPulsing) * 0.07 + 1;
        if (getTimeFromShooting()>0 && getTimeFromShooting()<5) {
            // Recoil bump while 0 < t < 5: (1/(t+0.5) − 1/5.5)*0.2 falls to 0 at t = 5; at t = 0.5
            // it adds about (1 − 0.182)*0.2 ≈ 0.164.
            us += (1.0/(getTimeFromShooting()+0.5)-1/5.5)*0.2;
        }
        
        // Damage jitter: damage/100 capped at 1 and eased by sin(πv/2), then multiplied by a
        // random value in (-1, 1]; damage 50 gives 0.707, so the scale factor lands in about
        // (0.65, 1.35].
        if (getDamageVisualizationValue()>0) {
            double v = getDamageVisualizationValue()/100.0;
            v = Math.min(v, 1);
            v = Math.sin(Math.PI*v/2);
            v *= (1 - CoreApplication.rand.nextFloat() * 2);
            us *= 1 + 0.5*v;
        }
        float usf = (float)us;
        texture.getSegment(TextureSegment.ALIEN_STEP_1).setZoom(usf);
        texture.getSegment(TextureSegment.ALIEN_STEP_2).setZoom(usf);
    }

    private void artilleryRender() {
        double us = Math.sin(coronaPulsing) * 0.07 + 1;
        if (getTimeFromShooting()>0 && getTimeFromShooting()<5) {
            us += (1.0/(getTimeFromShooting()+0.5)-1/5.5)*0.2;
        }
        float ua = 0;
        
        if (getDamageVisualizationValue()>0) {
            double v = getDamageVisualizationValue()/100.0;
            v = Math.min(v, 1);
            // Rotation jitter starts only above damage 20, since v1 is v−0.2 clamped at 0, and
            // reaches at most 7 in magnitude.
            double v1 = Math.max(v-0.2, 0);
            v = Math.sin(Math.PI*v/2);
            v *= (1 - CoreApplication.rand.nextFloat() * 2);
            us *= 1 + 0.3*v;
            
            v1 = Math.sin(Math.PI*v1/2);
            v1 *= (1 - CoreApplication.rand.nextFloat() * 2);
            ua = (float)v1*7;
        }
        float usf = (float)us;
        // Every segment receives the same rotation and scale, so the whole body shakes as one.
        for (MultisegmentTexture.SegmentInfo seg : texture.getSegments()) {
            seg.setChangingParameters(ua, usf, usf);
        }
    }

    /**
     * Same damage-driven rotation jitter as artilleryRender, but the scale stays fixed at 1 and
     * there is no recoil term.
     */
    private void multitexRender() {
        float ua = 0;
        
        if (getDamageVisualizationValue()>0) {
            double v = getDamageVisualizationValue()/100.0;
            v = Math.min(v, 1);
            double v1 = Math.max(v-0.2, 0);
            v = Math.sin(Math.PI*v/2);
            v *= (1 - CoreApplication.rand.nextFloat() * 2);
            
            v1 = Math.sin(Math.PI*v1/2);
            v1 *= (1 - CoreApplication.rand.nextFloat() * 2);
            ua = (float)v1*7;
        }
        float us = 1f;
        for (MultisegmentTexture.SegmentInfo seg : texture.getSegments()) {
            seg.setChangingParameters(ua, us, us);
        }
    }

    // pro MOUCHU a KOMARA
    private void hexapodMove(double d) {
        // The size is computed during the move and kept in a field, so hexapodRender reuses the
        // same value for the wings.
        hexapodPulsingSize = Math.sin(coronaPulsing) * 0.07 + 1;
        if (getTimeFromShooting()>0 && getTimeFromShooting()<5) {
            hexapodPulsingSize += (1.0/(getTimeFromShooting()+0.5)-1/5.5)*0.2;
        }
        if (getDamageVisualizationValue()>0) {
            double v = getDamageVisualizationValue()/100.0;
            v = Math.min(v, 1);
            v = Math.sin(Math.PI*v/2);
            v *= (1 - CoreApplication.rand.nextFloat() * 2);
            hexapodPulsingSize *= 1 + 0.5*v;
        }
        float us = (float)hexapodPulsingSize;
        // Body squash oscillates between 0.9 and 1.1 once per unit of phaseTime; the KOMAR body's
        // y scale is also multiplied by 4.
        float vrteni = (float)(Math.cos(phaseTime * Math.PI*2) * 0.1 + 1);
        if (getType()==Type.MOUCHA) {
            texture.getSegment(TextureSegment.MOUCHA_1_TELO_Z).setChangingParameters(0, us, us*vrteni);
        } else if (getType()==Type.KOMAR) {
            texture.getSegment(TextureSegment.KOMAR_1_TELO_Z).setChangingParameters(0, us, us*vrteni*4);
        }
        
        // kridla
        if (kridlaTime==0) {
            if (kridlaMoving) {
                kridlaTime = CoreApplication.rand.nextFloat()*KRIDLA_MOVING_RAND + KRIDLA_MOVING_TIME;
            } else {
                kridlaTime = CoreApplication.rand.nextFloat()*KRIDLA_SILENT_RAND + KRIDLA_SILENT_TIME;
            }
        } else {
            kridlaTime -= d;
            if (kridlaTime<0) {
                kridlaTime = 0;
            }
            if (kridlaTime==0) {
                kridlaMoving = !kridlaMoving;
                kridlaPhase = 0;
            }
        }
        if (kridlaMoving) {
            // The phase advances by π per unit of time, 2.1 times faster for KOMAR.
            double rychlostKridla=Math.PI;
            kridlaPhase += d * rychlostKridla *
                    (getType()==Type.KOMAR ? 2.1 : 1);
        }
    }
    
    private void hexapodRender() {
        float us = (float)hexapodPulsingSize;
        
        // Folds the phase into a triangle wave from 0 to 1: 1.3 gives 0.3 and then 0.6, while 1.8
        // gives -0.2 and then 0.4.
        double kf = kridlaPhase;
        kf -= Math.round(kf);
        kf = Math.abs(kf)*2;
        if (getType()==Type.MOUCHA) {
            // MOUCHA wing angle runs from -40 to -13 (kf*27 − 40); the right wing uses the negated
            // angle to mirror the left.
            float kalfa = (float)kf*(80f-53f)-40f;
            texture.getSegment(TextureSegment.MOUCHA_KRIDLO_L).setChangingParameters(kalfa, us, us);
            texture.getSegment(TextureSegment.MOUCHA_KRIDLO_P).setChangingParameters(-kalfa, us, us);
        } else if (getType()==Type.KOMAR) {
            // KOMAR wing angle runs from 40 to 107 (kf*67 + 40).
            float kalfa = (float)kf*(120f-53f)+40f;
            texture.getSegment(TextureSegment.KOMAR_KRIDLO_L).setChangingParameters(kalfa, us, us);
            texture.getSegment(TextureSegment.KOMAR_KRIDLO_P).setChangingParameters(-kalfa, us, us);
        }
    }

    // pro MEDUZU
    private void meduzaRender() {
        meduzaPulsingSize = Math.sin(coronaPulsing) * 0.07 + 1;
        if (getTimeFromShooting()>0 && getTimeFromShooting()<5) {
            // The recoil bump here uses weight 0.4, twice that of the other types.
            meduzaPulsingSize += (1.0/(getTimeFromShooting()+0.5)-1/5.5)*0.4;
        }
        float ua = 0;
        if (getDamageVisualizationValue()>0) {
            double v = getDamageVisualizationValue()/100f;
            v = Math.min(v, 1.0);
            v = Math.sin(Math.PI*v/2.0);
            v *= (1 - CoreApplication.rand.nextFloat() * 2);
            // After the random factor v is already in (-1, 1], so this clamp in effect only lifts
            // it to at least -0.5; rotation jitter then lies in [-15, 30] and the size factor in
            // [0.75, 1.5].
            v = Math.max(-0.5f, Math.min(v, 1.7));
            ua = (float)v*30;
            meduzaPulsingSize *= 1+0.5*v;
        }
        float us = (float)meduzaPulsingSize;
        double bodyPulsing = us;
        // After death the body wobble shrinks by twice killedTime with a floor of 0.1, e.g. 1.0
        // with killedTime 0.3 gives 0.4; at the same time the hat spins 360 per unit of
        // killedTime.
        if (killedTime>0) {
            bodyPulsing = Math.max(0.1, bodyPulsing-killedTime-killedTime);
        }
        float killedRotation = 0;
        if (killedTime>0) {
            killedRotation += (float)killedTime*360;
        }
        
        double anglex = meduzaAngleSpeedX * phaseTime;
        double angley = meduzaAngleSpeedY * phaseTime;
        double anglez = meduzaAngleSpeedZ * phaseTime;
        
        // Slower derived angles, the speeds divided by 2.3, 2.7 or 2.77, so the parts drift out of
        // phase with the hat.
        double sizeAngle1 = meduzaAngleSpeedZ * phaseTime / 2.3d;
        double sizeAngle0 = meduzaAngleSpeedX * phaseTime / 2.3d;
        double sizeAngle11 = meduzaAngleSpeedY * phaseTime / 2.7d;
        double rotAngle=meduzaAngleSpeedX * phaseTime / 2.77d;
        
        double dx = Math.cos(anglex) * 0.23*bodyPulsing + 1;
        double dy = Math.sin(angley) * 0.23*bodyPulsing + 1;
        double rotace = Math.sin(rotAngle)*13 + ua;

        // Squares the size for the tentacles and floors it at 0.2, so 0.4 becomes 0.16 and then
        // 0.2.
        if (us>0) {
            us = (float)Math.pow(us, 2);
        }
        if (us<0.2f) {
            us=0.2f;
        }
        texture.getSegment(TextureSegment.MEDUZA_KLOBOUK).setChangingParameters((float) rotace + killedRotation, 
                (float)dx, (float)dy);
        
        dx = Math.cos(angley) * 0.27 + 1;
        dy = Math.sin(anglez) * 0.27*us + 1.3;
        texture.getSegment(TextureSegment.MEDUZA_ZAHADLA).setChangingParameters(0, (float)dx, (float)dy);
        
        dx = Math.cos(sizeAngle1) * 0.27 + 1.2;
        dy = Math.sin(sizeAngle0) * 0.37*us + 0.5f;
        // The two tentacle segments keep fixed angles of 60 and 59 and differ only in the y-scale
        // phase source.
        texture.getSegment(TextureSegment.MEDUZA_CHAPADLA_0).setChangingParameters(60, (float)dx, (float)dy);

        dx = Math.cos(sizeAngle1) * 0.27 + 1.2;
        dy = Math.sin(sizeAngle11) * 0.37*us + 0.5f;
        texture.getSegment(TextureSegment.MEDUZA_CHAPADLA_1).setChangingParameters(59, (float)dx, (float)dy);
    }
    
    // pro KORONU
    private void coronaMove(double d) {
        // Direction is sin(a1) + 0.7·sin(a2), in [-1.7, 1.7]; when it changes sign the spin of all
        // three spike angles and of coronaPulsing reverses, while the phasing angles keep
        // advancing at their own fixed rates.
        coronaDirectionAngle += coronaDirectionAngleSpeed * d;
        coronaDirectionAngle2 += coronaDirectionAngleSpeed2 * d;
        coronaDirection = Math.sin(coronaDirectionAngle) + Math.sin(coronaDirectionAngle2)*0.7;
        coronaSpitzAngle += coronaSpitzAngleSpeed * coronaDirection * d;
        coronaSpitzPodAngle += coronaSpitzPodAngleSpeed * coronaDirection * d;
        coronaPunktAngle += coronaPunktAngleSpeed * coronaDirection * d;
        coronaPulsing += coronaPulsingSpeed * coronaDirection * d;
        coronaPhasingAngle += coronaPhasingSizeAngleSpeed * d;
        coronaPhasingAngle2 += coronaPhasingSizeAngleSpeed2 * d;
    }
    private void coronaRender() {
        // For CORONA the texture must be a CoronaTexture; any exception here, including a failed
        // cast, is caught and logged in renderSelf.
        CoronaTexture ctex = (CoronaTexture)texture;
        ctex.setCoronaRenderParams(coronaDirection, 
                coronaSpitzAngle, coronaSpitzPodAngle, coronaPunktAngle, 
                coronaPulsing, coronaPhasingAngle, coronaPhasingAngle2,
                getTimeFromShooting(), getDamageVisualizationValue(),
                killedTime);
    }
    
    private void coronaInitRendering() {
        // Dereferences the texture with no null check, so setTexture must come before
        // initRendering for coronas.
        texture.init();
    }

    // pro bonus
    public void bonusInitRendering() {

    }

    private void bonusMove(double d) {
        // Same two-sine direction as the corona, but it drives only bonusAngle on top of the
        // constant drift.
        bonusDirectionAngle += bonusDirectionAngleSpeed * d;
        bonusDirectionAngle2 += bonusDirectionAngleSpeed2 * d;
        double bonusDirection = Math.sin(bonusDirectionAngle) + Math.sin(bonusDirectionAngle2)*0.7;
        bonusAngle += (bonusDirectionSpeedBase + bonusAngleSpeed * bonusDirection) * d;
        bonusPhasingAngle += bonusPhasingSizeAngleSpeed * d;
        bonusPhasingAngle2 += bonusPhasingSizeAngleSpeed2 * d;
    }

    private void bonusRender() {
        // Breathing scale of ±0.23 from phaseTime; rotation adds the drift angle and two sine
        // wobbles of amplitude 17 and 13.
        double anglex = bonusAngleSpeedX * phaseTime;
        double angley = bonusAngleSpeedY * phaseTime;
        double dx = Math.cos(anglex) * 0.23 + 1;
        double dy = Math.sin(angley) * 0.23 + 1;

        double rotace = bonusAngle + Math.sin(bonusPhasingAngle)*17 + Math.sin(bonusPhasingAngle2)*13;
        MultisegmentTexture.SegmentInfo skl2 = null;
        // Takes the first segment that is not BONUS_TELO and moves it with the body; with no such
        // segment skl2 stays null and only the body is set.
        for (MultisegmentTexture.SegmentInfo skl : texture.getSegments()) {
            if (skl.getTextureSegment()!=TextureSegment.BONUS_TELO) {
                skl2 = skl;
                break;
            }
        }
        texture.getSegment(TextureSegment.BONUS_TELO).setChangingParameters((float) rotace, 
                (float)dx, (float)dy);
        if (skl2!=null) {
            skl2.setChangingParameters((float) rotace, (float)dx, (float)dy);
        }
    }

    @Override
    public void gameStep(double t) {
        // Motion state is advanced before the superclass step, so the move methods run first
        // within each step.
        creatureMove(t);
        super.gameStep(t);
    }
    
    @Override
    public void initRendering() {
        // The superclass initialises first; only coronas need the extra texture init.
        super.initRendering();
        if (getType() == Creature.Type.CORONA) {
            coronaInitRendering();
        }
    }
    
    @Override
    public void renderSelf() {
        // Any exception during colouring, preparation or the superclass draw is logged with the
        // creature and GL names and not thrown on; without a texture the segment work is skipped
        // but the superclass still renders.
        try {
        if (texture!=null) {
            colorizer.updateColor();
            prepareRender();
        }
        super.renderSelf();
        } catch (Exception e) {
            String messg = String.format(Locale.ENGLISH, "MultitexCreature.renderSelf() %s gl.name=%s err=%s",
                getName(), getGlName(), e.getMessage());
            CoreApplication.logMsg(messg);
        }
    }

}
