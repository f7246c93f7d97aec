/*
 * Draws a score overlay with three layers: a half-transparent background image cropped to the
 * view, a player list under a status line, and, while the exit menu is shown, a dark veil with the
 * game state's banners. Touches are rescaled to game coordinates and handed to the game state.
 * Layout changes call sizeChanged, which creates the UI helper that DrawPlayerList relies on.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.broukpytlik.neonbase.R;

import game.elements.Banner;

import java.util.Set;

public class ScoreView extends View implements View.OnTouchListener
{
	Rect rectView = null;
	Paint paintGameOver = null;
	Paint paintBanner = null;
	private ServerGameHelper.ServerUIHelper uiHelper = null;
	
	Rect viewRect = new Rect();
	private Bitmap backgroundBitmap = null;

	public ScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paintGameOver = new Paint();
		paintGameOver.setColor(0x80ffffff);
		
		paintBanner = new Paint();
		paintBanner.setStyle(Paint.Style.FILL);
		
        // Zero-size and unchanged layouts are skipped, so the background is rebuilt only on a real
        // resize.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if ( left == 0 && top == 0 && right == 0 && bottom == 0 )
				return;
			if ( left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom )
				return;
			( (ScoreView)v ).sizeChanged();
        });

	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		
		CoreGame.activityUpdateUI();
		
		// The touch is scaled by proportion, so a touch at half the view's width maps to
		// GAME_WIDTH / 2 at any screen resolution.
		PointF touchPoint = new PointF(
				event.getX()*GameHelper.GAME_WIDTH/view.getWidth(),
				event.getY()* GameHelper.GAME_HEIGHT/view.getHeight()
				);
		
		BaseGame.state().touchGameMenu(touchPoint, event.getAction());

		if ( event.getAction() == MotionEvent.ACTION_UP )
		{
			BaseGame.state().setTouchTime(0);
		}
		
		// Consuming every event keeps the rest of each gesture coming to this listener.
		return true;
	}

	void printBanner(Canvas cnv, Banner banner)
	{
		float x1 = banner.bannerRect.left * getWidth() / GameHelper.GAME_WIDTH;
		float x2 = banner.bannerRect.right * getWidth() / GameHelper.GAME_WIDTH;
		float y1 = banner.bannerRect.top * getHeight() / GameHelper.GAME_HEIGHT;
		float y2 = banner.bannerRect.bottom * getHeight() / GameHelper.GAME_HEIGHT;
		RectF rectF = new RectF(x1,y1,x2,y2);

		// Tall banners lose 20% of their height at each end, so a 50x100 rect keeps a height of
		// 60.
		if ( rectF.width() < rectF.height() )
		{
			float radka = 0.20f;
			float korekce = ( rectF.height() * radka );
			rectF.top += korekce;
			rectF.bottom -= korekce;
		}

		paintBanner.setColor(banner.color);
		cnv.drawRect(rectF,paintBanner);

		Bitmap bitmap = null;
		if ( banner.squareText != null && banner.squareText.getBitmapTexture() != null )
			bitmap = banner.squareText.getBitmapTexture().getBitmap();
		if (bitmap != null && bitmap.getWidth() > 0 && rectF.width() > 0)
		{
			float bitmapRatio = bitmap.getHeight() / (float)bitmap.getWidth();
			float rectRatio = rectF.height() / rectF.width();
			// A bitmap wider than the rect keeps the full width and is centred vertically: rect
			// 100x60 with bitmap 200x50 (ratio 0.25) gives korekce 17.5 and leaves a 100x25 box.
			if ( bitmapRatio < rectRatio )
			{
				float korekce = ( rectF.height() - ( rectF.width() * bitmapRatio ) ) / 2.f;
				rectF.top += korekce;
				rectF.bottom -= korekce;
			}
			else
			{
				// Otherwise 17% is trimmed from top and bottom, then the width is narrowed to
				// match the bitmap: rect 100x100 with bitmap 100x200 leaves a centred 33x66 box.
				float radka = 0.17f;
				float korekce = ( rectF.height() * radka );
				rectF.top += korekce;
				rectF.bottom -= korekce;
				korekce = ( rectF.width() - ( rectF.height() / bitmapRatio ) ) / 2.f;
				rectF.left += korekce;
				rectF.right -= korekce;
			}
			Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
			// The paint still holds banner.color, so its alpha also applies to the bitmap.
			cnv.drawBitmap(bitmap, rect, rectF, paintBanner);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		DrawOverlayBitmap(canvas);
		DrawPlayerList(canvas);

		if ( BaseGame.state().getShowExitGameMessage() )
		{
			
			// sizeChanged nulls this rect, so it is rebuilt at the new size.
			if ( rectView == null )
				rectView = new Rect(0,0,getWidth(),getHeight());

			paintBanner.setColor(0xc0000000);
			canvas.drawRect(rectView, paintBanner);

			BaseGame.state().scoreViewPrintBanners(canvas, this);					
		}
    }

	/**
	 * Crops the shared background to the view's aspect ratio into a view-sized bitmap; it does
	 * nothing before layout or while the image is missing.
	 */
	private void prepareBitmap()
	{
		if ( getWidth() == 0 || getHeight() == 0 )
			return;

		if ( ServerGameHelper.getBitmapNY() == null )
			return;

		if ( backgroundBitmap != null )
			backgroundBitmap.recycle();
		backgroundBitmap = null;

		Bitmap ny = ServerGameHelper.getBitmapNY();
		Rect rectNy = new Rect(0,0,ny.getWidth(),ny.getHeight());
		
		float rozliseniHW = getWidth() / (float)getHeight() ;
		float rozliseniNY = ny.getWidth() / (float)ny.getHeight();
		
		// A wider view keeps the full image width and takes its bottom band: a 1000x1000 image in
		// a 2000x1000 view uses rows 500 to 1000.
		if ( rozliseniHW > rozliseniNY )
		{
			float dolni = ny.getWidth() / ( rozliseniHW );
			rectNy.top = rectNy.bottom - (int)dolni;
		}
		else
		{
			// A narrower view crops both sides equally: a 1000x1000 image in a 1000x2000 view uses
			// columns 250 to 750.
			float sirka = ny.getWidth() - ( ny.getHeight() * rozliseniHW );
			rectNy.left += (sirka/2.f);
			rectNy.right -= (sirka/2.f);			
		}

		Bitmap bmpPrepare = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cnv = new Canvas(bmpPrepare);
		Rect rectDest = new Rect(0,0,getWidth(), getHeight() );
		cnv.drawBitmap(ServerGameHelper.getBitmapNY(), rectNy, rectDest, null);

		// The bitmap is published under the same lock that DrawOverlayBitmap reads it with.
		synchronized(this)
		{
			backgroundBitmap = bmpPrepare;
		}
	}

	public void sizeChanged()
	{
		if ( uiHelper == null )
			uiHelper = (ServerGameHelper.ServerUIHelper) BaseGame.helper().createUIHelper();

		rectView = null;
		uiHelper.sizeChanged(getWidth(),getHeight());
		viewRect.set(0, 0, getWidth(), getHeight());
		prepareBitmap();
		uiHelper.updateScoreViewBatteryRect(getWidth(), getHeight());
	}

	public void DrawOverlayBitmap(Canvas cnv)
	{
		synchronized(this)
		{
			if ( backgroundBitmap != null )
			{
				// The 0x80 alpha of paintGameOver draws the whole bitmap half transparent.
				cnv.drawBitmap(backgroundBitmap, null, viewRect, paintGameOver);
			}
		}
	}

	public void DrawPlayerList(Canvas cnv)
	{
		Set<PlayerInfo> ps = BaseGame.state().getSortedPlayers();

		String text;
		// Game over takes precedence over running, which picks multi-player or single-player
		// wording by player count; otherwise the ready text is shown.
		if ( BaseGame.state().isGameOver() )
			text = CoreGame.getString(R.string.game_gameover);
		else if ( BaseGame.state().isGameRunning() )
		{
			if ( BaseGame.state().getPlayerList().size() > 1 )
				text = CoreGame.getString(R.string.game_server_running);
			else
				text = CoreGame.getString(R.string.game_server_single);
		}
		else
			text = CoreGame.getString(R.string.game_server_ready);

		uiHelper.drawPlayerList(cnv, text, ps);
    }

}
