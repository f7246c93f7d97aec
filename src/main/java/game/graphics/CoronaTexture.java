/*
 * Animates a corona drawn from several texture segments. init fills three ring segments, giving
 * each ring element two render entries built from the segment's first two texture layers and their
 * colour categories. Each render first recomputes the body scale and every ring entry's rotation,
 * offset and scale from the fields last stored by setCoronaRenderParams (zero by default), then
 * lets the base class draw. The CORONA_TELO segment is used without a null check, so the texture
 * must contain it. init and render are synchronized on this instance.
 */
package game.graphics;

import android.content.Context;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

public class CoronaTexture extends MultisegmentTexture {
	
	private double coronaDirection;
	private double coronaSpitzAngle;
	private double coronaSpitzPodAngle;
	private double coronaPunktAngle;
	private double coronaPulsing; 
	private double coronaPhasingAngle;
	private double coronaPhasingAngle2;
	private double timeFromShooting = 0;
	/**
	 * Window, in the same units as timeFromShooting, during which a shot adds extra zoom.
	 */
	public static final float SHOT_ZOOMING_TIME = 5;
	private double damageVisualization = 0;
	private double killedTime = 0;
	
	/**
	 * Default element counts per ring; a count of zero skips that ring entirely in render.
	 */
	private static final int MAX_SPITZE = 11;
	private static final int MAX_SPITZP = 7;
	private static final int MAX_PUNKTE = 5;	
	
	private int maxSpitze;
	private int maxSpitzp;
	private int maxPunkte;	
	
	public CoronaTexture(Context context) {
		this(context, MAX_SPITZE, MAX_SPITZP, MAX_PUNKTE);
	}
	
	public CoronaTexture(Context context, int maxSpitze, int maxSpitzp, int maxPunkte) {
		super(context);
		this.maxSpitze = maxSpitze;
		this.maxSpitzp = maxSpitzp;
		this.maxPunkte = maxPunkte;
	}
	
	/**
	 * Covariant overrides that only cast the base result, so builder-style chaining keeps the
	 * CoronaTexture type.
	 */
	@Override
	public CoronaTexture name(String name){
		return (CoronaTexture)super.name(name);
	}
	
	@Override
	public CoronaTexture addToHelper() {
		return (CoronaTexture)super.addToHelper();
	}
	
	@Override
	public CoronaTexture appendSegment(ITextureSegment textureSegment){
		return (CoronaTexture)super.appendSegment(textureSegment);
	}
	
	@Override
	public CoronaTexture appendMultiSegment(ITextureSegment textureSegment){
		return (CoronaTexture)super.appendMultiSegment(textureSegment);
	}
	
	/**
	 * The zoom set here feeds radiusPod in adjustCoronaTextures, so it changes how far the tilted
	 * CORONA_SPITZ elements are pushed along their slant.
	 */
	public CoronaTexture setSpitzeZoom(float val){
		MultiSegmentInfo corSpitz = (MultiSegmentInfo) getSegment(TextureSegment.CORONA_SPITZ);
		if (corSpitz != null){
			corSpitz.setZoom(val);
		}
		return this;
	}

	
	/**
	 * Does nothing when the texture has no such segment; adjustCoronaTextures applies the same
	 * check, so a missing ring is skipped in both places.
	 */
	private void generateCoronaTextures(TextureSegment enumSegment, int maxSegments){
	
		MultiSegmentInfo corMultiSegment = (MultiSegmentInfo) getSegment(enumSegment);
		if (corMultiSegment == null) return;
		corMultiSegment.independentTexturePlacement();
		
        // Two entries per element, one for each of the first two texture layers, so the segment
        // must supply at least two textures.
        corMultiSegment.allocMultiTextures(maxSegments*2);
		TextureLayer layer1full = corMultiSegment.getTextures()[0].getTextureLayer();
		TextureLayer layer2full = corMultiSegment.getTextures()[1].getTextureLayer();
		IColorCategory color1 = layer1full.getColorCategory();
		IColorCategory color2 = layer2full.getColorCategory();
		
		// ip walks the render array; element i fills slots 2i and 2i+1, the layout
		// adjustCoronaTextures relies on.
		int ip = 0;
		
		for(int i=0; i<maxSegments; i++){
			
			TextureInfo text1 = new TextureInfo(layer1full);
			TextureInfo text2 = new TextureInfo(layer2full);
			
			text1.presetPositionRelative = true;
			text2.presetPositionRelative = true;
			
			setupTextureColorCategory(color1, text1);
			setupTextureColorCategory(color2, text2);
			
			corMultiSegment.getTexturesToRender()[ip++] = text1;
			corMultiSegment.getTexturesToRender()[ip++] = text2;
		}
	}
	/**
	 * Copies the placement into the entry's preset fields, narrowing each value to float.
	 */
	private void presetTexture(TextureInfo textInfo, double rotation, double x, double y, double scaleX, double scaleY){
		textInfo.presetRotation = (float) rotation;
		textInfo.presetY = (float) y;
		textInfo.presetX = (float) x;
		textInfo.presetScaleY = (float) scaleY;
		textInfo.presetScaleX = (float) scaleX;		
	}
	
	private void adjustCoronaTextures(TextureSegment enumSegment, int maxSegments, double segAngle, double pulsingSize, double segScaleX, double segScaleY, double relRadius, boolean skloneni){
		
		MultiSegmentInfo corMultiSegment = (MultiSegmentInfo) getSegment(enumSegment);
		if (corMultiSegment == null) return;
		
		int ip = 0;
		double radius = getSize() * relRadius * pulsingSize;
		double radiusPod = getSize() * corMultiSegment.getZoom() * segScaleY;
		
		for(int i=0; i<maxSegments; i++){ 
			// podil obvodu pro tento segment vcetne natoceni cele korony
			double ratio = i/((double)maxSegments) + segAngle/(2*Math.PI);
			double dAng = ratio * 2*Math.PI;
			
			// Rotation is in degrees while dAng is in radians; the +90 adds a quarter turn to the
			// element's angle.
			double rotation = 360 * ratio + 90;
			
			double x = radius * Math.cos(dAng);
			double y = radius * Math.sin(dAng);
			
			//SCALE
			double scaleX = segScaleX*pulsingSize;
			double scaleY = segScaleY * pulsingSize;
			
			double dxpod = 0;
			double dypod = 0;
			if (skloneni){
				double dPAng = 2 * ratio * Math.PI + (coronaPhasingAngle-segAngle);
				
				// Since sin squared lies in [0,1], dPF ranges from 0.7 to 1.2 and scales both the
				// slant offset and the element height.
				double dPF = (0.7 + (0.5*Math.sin(dPAng*3)*Math.sin(dPAng*3)));
				
				// Tilt is sin(-coronaDirection), so the element turns by at most 30 degrees either
				// way; the next lines convert that tilt to radians for the offset.
				double dSKAng = Math.sin(-coronaDirection*1);
				rotation += 30 * dSKAng;
				dSKAng = Math.PI *(30*dSKAng)/180;
				double radpod = radiusPod * 0.47 * dPF;
				dxpod = radpod * Math.cos(dSKAng+dAng);
				dypod = radpod * Math.sin(dSKAng+dAng);
				scaleY *= dPF;
				
			}else{
				double dPAng = 2 * ratio * Math.PI + (coronaPhasingAngle2-segAngle);
				
				// dPF lies in [-0.2, 0.2], so each dot moves in or out along its ray by up to a
				// fifth of the ring radius.
				double dPF = (0.2 - 0.4 * Math.sin(dPAng) * Math.sin(dPAng));
				radiusPod = radius * dPF;
				dxpod = radiusPod * Math.cos(dAng);
				dypod = radiusPod * Math.sin(dAng);
			}
			
			x += dxpod;
			y += dypod;

			// Both layer entries of an element get identical placement, so they are drawn stacked
			// on the same spot.
			presetTexture(corMultiSegment.getTexturesToRender()[ip++], rotation, x, y, scaleX, scaleY);
			presetTexture(corMultiSegment.getTexturesToRender()[ip++], rotation, x, y, scaleX, scaleY);

			
			
		}		
	}

	/**
	 * Only stores values; they take effect on the next render.
	 */
	public void setCoronaRenderParams(double coronaDirection, double coronaSpitzAngle, double coronaSpitzPodAngle, double coronaPunktAngle, double coronaPulsing, double coronaPhasingAngle, double coronaPhasingAngle2, double timeFromShooting, double damageVisualization, double killedTime){
		this.coronaDirection = coronaDirection;
		this.coronaSpitzAngle = coronaSpitzAngle;
		this.coronaSpitzPodAngle = coronaSpitzPodAngle;
		this.coronaPunktAngle = coronaPunktAngle;
		this.coronaPulsing = coronaPulsing;
		this.coronaPhasingAngle = coronaPhasingAngle;
		this.coronaPhasingAngle2 = coronaPhasingAngle2;
		this.timeFromShooting = timeFromShooting;
		this.damageVisualization = damageVisualization;
		this.killedTime = killedTime;
	}
	
	private void coronaRender() {
		
		//pulzovani velikosti
		double pulsingSize = 1;
		// Steady pulse of plus or minus 7 percent.
		pulsingSize += 0.07 * Math.sin(coronaPulsing);
		
		//Strelba = Vystrel
		if (timeFromShooting>0 && timeFromShooting < SHOT_ZOOMING_TIME) {
			// Decaying shot zoom: at timeFromShooting 0.5 it adds 0.2*(1/1 - 1/5.5), about 0.164,
			// falling to zero as time nears 5.
			pulsingSize += 0.2 * (1/(timeFromShooting+0.5) - 1/(SHOT_ZOOMING_TIME+0.5)); 
		}
		
		//Zraneni
		if (damageVisualization>0){
			// Damage is clamped at 100 and eased by sine; at 50, fVal is about 0.707, so the size
			// jitters randomly by up to about 21 percent each frame.
			double fVal = damageVisualization / 100.;
			fVal = Math.min(fVal, 1);
			fVal = Math.sin(Math.PI * fVal/2);
			
			pulsingSize *= 1.0 + 0.3 * fVal * (1.0f - 2f * CoreApplication.rand.nextFloat());
		}
		
		//Zivot sveta		
		double bodySize = pulsingSize; //telo
		// Dying shrinks the body: killedTime 1 removes 0.5 from the scale, never going below zero.
		if (killedTime > 0){
			bodySize -= killedTime/2;
			bodySize = Math.max(0, bodySize);
		}
		double sizeChapadla = 1.0f;
		// Meanwhile the ring radii grow with killedTime, so the spikes and dots spread outward.
		if (killedTime > 0){
			sizeChapadla += killedTime;
		}
		
		//Pulzace telaaaaa
		SegmentInfo sTelo=  getSegment(TextureSegment.CORONA_TELO);
		sTelo.setChangingParameters(0, (float)bodySize,(float)bodySize);
		
		//Rotace spitz
		if(maxSpitze>0){
			// Relative radii 0.33, 0.27 and 0.17 place the three rings at different distances from
			// the centre.
			adjustCoronaTextures(TextureSegment.CORONA_SPITZ, maxSpitze, coronaSpitzAngle, pulsingSize, 0.8, 1, 0.33*sizeChapadla, true);
		}
		
		//Rotace spitzpod
		if(maxSpitzp>0){
			adjustCoronaTextures(TextureSegment.CORONA_SPITZ_POD, maxSpitzp, coronaSpitzPodAngle, pulsingSize, 0.8, 1, 0.27*sizeChapadla, true);
		}
		
		//Punkte
		if(maxPunkte>0){
			adjustCoronaTextures(TextureSegment.CORONA_PUNKT, maxPunkte, coronaPunktAngle, pulsingSize, 0.8, 0.8, 0.17*sizeChapadla, false);	
		}
	}
	
	@Override
	public synchronized void init() {
		// Ring entries are generated before the base init runs.
		generateCoronaTextures(TextureSegment.CORONA_SPITZ, maxSpitze);
		generateCoronaTextures(TextureSegment.CORONA_SPITZ_POD, maxSpitzp);
		generateCoronaTextures(TextureSegment.CORONA_PUNKT, maxPunkte);
		super.init();
	}
	
	@Override
	public synchronized void render() {
		// Placement is recomputed before the base render, so each frame draws the current
		// parameters.
		coronaRender();
		super.render();
	}

}
