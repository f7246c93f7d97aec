/*
 * Loads the textures and bitmaps the game draws. It loads base resources first, then single-image
 * textures and three level icons, then multi-segment textures that are built from segment lists
 * and registered through addToHelper. Some assignments fill inherited fields and the rest fill
 * fields declared here. All loading runs in one try block, and erridx counts finished stages so
 * the logged message shows where an exception struck; fields after that point keep their previous
 * values.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.CoreApplication;

import cz.broukpytlik.seattleproject.R;

import display.gl.BitmapTexture;
import display.gl.MultisegmentTexture;

import game.graphics.CoronaTexture;
import game.graphics.TextureSegment;

import java.util.Locale;

public class SeattleServerGameHelper extends ServerGameHelper
{
	public SeattleServerGameHelper()
	{
	}

	/**
	 * These textures are built in loadBitmaps, and each stays null until its stage completes.
	 */
	MultisegmentTexture tex_korona;
	MultisegmentTexture tex_korona_shot;
	MultisegmentTexture tex_korona_shot_big;
	MultisegmentTexture tex_bonus_med;
	MultisegmentTexture tex_bonus_1;
	MultisegmentTexture tex_bonus_2;
	MultisegmentTexture tex_bonus_3;
	MultisegmentTexture tex_bonus_4;
	MultisegmentTexture tex_bonus_5;
	MultisegmentTexture tex_panzer;
	BitmapTexture tex_laser_ball_1;
	BitmapTexture tex_laser_ball_2;
	BitmapTexture tex_laser_ball_3;
	BitmapTexture tex_laser_ball_4;
	BitmapTexture tex_laser_ball_5;
	BitmapTexture tex_laser_ball_6;
	BitmapTexture tex_laser_plasma_ring;
	BitmapTexture tex_laser_red_glow;
	MultisegmentTexture tex_meduza;
	MultisegmentTexture tex_u_boat;
	MultisegmentTexture tex_alien;
	MultisegmentTexture tex_moucha;
	MultisegmentTexture tex_komar;
	MultisegmentTexture tex_laser_lightning;
	MultisegmentTexture tex_radioaktiv;

	@Override
	public void loadBitmaps(Context c)
	{

		// For example, a failure while building tex_komar leaves erridx at 6, after six completed
		// stages from the base load through tex_moucha.
		int erridx = 0;
		try
		{
			// If the base resources throw, erridx stays 0 and nothing below runs.
			super.loadBitmaps(c);
			erridx++;

			BitmapFactory.Options options = new BitmapFactory.Options();

			// Without density scaling the level icons decode at their stored pixel size; these
			// options are used only for the three icons.
			options.inScaled = false;
			tex_arrow_white = new BitmapTexture(c, R.drawable.arrow_white).name("arrow_white");
			tex_herz = new BitmapTexture(c, R.drawable.herz).name("herz");
			erridx++;

			// Each call replaces icon_game_level with a fresh three-slot array.
			icon_game_level = new Bitmap[3];
			icon_game_level[0] = BitmapFactory.decodeResource(c.getResources(), R.drawable.seattle_alien_level_1, options);
			icon_game_level[1] = BitmapFactory.decodeResource(c.getResources(), R.drawable.seattle_alien_level_2, options);
			icon_game_level[2] = BitmapFactory.decodeResource(c.getResources(), R.drawable.seattle_alien_level_3, options);
			erridx++;
			
			// Single-image textures are named but, unlike the multi-segment ones, are not passed
			// to addToHelper here.
			tex_fish_y = new BitmapTexture(c, R.drawable.fish_y).name("fish_y");
			tex_fish_by = new BitmapTexture(c, R.drawable.fish_by).name("fish_by");
			tex_meduza_single = new BitmapTexture(c, R.drawable.meduza).name("medůza_single");
			tex_komar_single = new BitmapTexture(c, R.drawable.komar).name("komár_single");
			tex_moucha_single = new BitmapTexture(c, R.drawable.moucha).name("moucha_single");
			tex_laser_ball_1 = new BitmapTexture(c, R.drawable.laser_ball_1).name("laser_ball_1");
			tex_laser_ball_2 = new BitmapTexture(c, R.drawable.laser_ball_2).name("laser_ball_2");
			tex_laser_ball_3 = new BitmapTexture(c, R.drawable.laser_ball_3).name("laser_ball_3");
			tex_laser_ball_4 = new BitmapTexture(c, R.drawable.laser_ball_4).name("laser_ball_4");
			tex_laser_ball_5 = new BitmapTexture(c, R.drawable.laser_ball_5).name("laser_ball_5");
			tex_laser_ball_6 = new BitmapTexture(c, R.drawable.laser_ball_6).name("laser_ball_6");
			tex_laser_plasma_ring = new BitmapTexture(c, R.drawable.laser_plasma_ring).name("laser_plasma_ring");
			tex_laser_red_glow = new BitmapTexture(c, R.drawable.laser_red_glow).name("laser_red_glow");
			erridx++;

			// Each multi-segment chain ends with addToHelper, after all its segments are appended.
			tex_panzer = new MultisegmentTexture(c).name("panzer").appendSegment(TextureSegment.PANZER).addToHelper();
			tex_u_boat = new MultisegmentTexture(c).name("boat").appendSegment(TextureSegment.UBOAT).addToHelper();
			erridx++;

			CoreApplication.memInfo();

			tex_moucha = new MultisegmentTexture(c).name("moucha")
					.appendSegment(TextureSegment.MOUCHA_0_TELO_P)
					.appendSegment(TextureSegment.MOUCHA_1_TELO_Z)
					.appendSegment(TextureSegment.MOUCHA_2_HLAVA)
					.appendSegment(TextureSegment.MOUCHA_2_TAP)
					.appendSegment(TextureSegment.MOUCHA_KRIDLO_L)
					.appendSegment(TextureSegment.MOUCHA_KRIDLO_P)
					.appendSegment(TextureSegment.MOUCHA_NOHA_1_L)
					.appendSegment(TextureSegment.MOUCHA_NOHA_2_L)
					.appendSegment(TextureSegment.MOUCHA_NOHA_3_L)
					.appendSegment(TextureSegment.MOUCHA_NOHA_1_P)
					.appendSegment(TextureSegment.MOUCHA_NOHA_2_P)
					.appendSegment(TextureSegment.MOUCHA_NOHA_3_P)
					.addToHelper();
			erridx++;

			// tex_komar uses its own KOMAR segments for the first six slots but reuses the six
			// MOUCHA_NOHA segments of tex_moucha.
			tex_komar = new MultisegmentTexture(c).name("komár")
					.appendSegment(TextureSegment.KOMAR_0_TELO_P)
					.appendSegment(TextureSegment.KOMAR_1_TELO_Z)
					.appendSegment(TextureSegment.KOMAR_2_HLAVA)
					.appendSegment(TextureSegment.KOMAR_2_TAP)
					.appendSegment(TextureSegment.KOMAR_KRIDLO_L)
					.appendSegment(TextureSegment.KOMAR_KRIDLO_P)
					.appendSegment(TextureSegment.MOUCHA_NOHA_1_L)
					.appendSegment(TextureSegment.MOUCHA_NOHA_2_L)
					.appendSegment(TextureSegment.MOUCHA_NOHA_3_L)
					.appendSegment(TextureSegment.MOUCHA_NOHA_1_P)
					.appendSegment(TextureSegment.MOUCHA_NOHA_2_P)
					.appendSegment(TextureSegment.MOUCHA_NOHA_3_P)
					.addToHelper();
			erridx++;

			CoreApplication.memInfo();

			// tex_meduza and tex_alien share one stage, so a failure in either reports erridx 7.
			tex_meduza = new MultisegmentTexture(c).name("medůza")
					.appendSegment(TextureSegment.MEDUZA_KLOBOUK)
					.appendSegment(TextureSegment.MEDUZA_ZAHADLA)
					.appendSegment(TextureSegment.MEDUZA_CHAPADLA_0)
					.appendSegment(TextureSegment.MEDUZA_CHAPADLA_1)
					.addToHelper();

			tex_alien = new MultisegmentTexture(c).name("tex-alien")
					.appendSegment(TextureSegment.ALIEN_STEP_1)
					.appendSegment(TextureSegment.ALIEN_STEP_2)
					.addToHelper();
			erridx++;

			// The three corona textures share CORONA_TELO and CORONA_SPITZ. Only tex_korona adds
			// CORONA_SPITZ_POD and CORONA_PUNKT, and the two shot textures take extra constructor
			// values and larger spitze zooms.
			tex_korona = new CoronaTexture(c).name("koroňák")
					.appendSegment(TextureSegment.CORONA_TELO)
					.appendMultiSegment(TextureSegment.CORONA_SPITZ)
					.appendMultiSegment(TextureSegment.CORONA_SPITZ_POD)
					.appendMultiSegment(TextureSegment.CORONA_PUNKT)
					.setSpitzeZoom(1.23f)
					.addToHelper();
			tex_korona_shot_big = new CoronaTexture(c, 5, 0, 0).name("koronavir-big")
					.appendSegment(TextureSegment.CORONA_TELO)
					.appendMultiSegment(TextureSegment.CORONA_SPITZ)
					.setSpitzeZoom(3)
					.addToHelper();
			tex_korona_shot = new CoronaTexture(c, 3, 0,0).name("koronavir-small")
					.appendSegment(TextureSegment.CORONA_TELO)
					.appendMultiSegment(TextureSegment.CORONA_SPITZ)
					.setSpitzeZoom(5)
					.addToHelper();
			erridx++;

			// Each bonus texture is BONUS_TELO plus one overlay segment, either MEDIKIT or one of
			// FLEK_1 to FLEK_5.
			tex_bonus_med = new MultisegmentTexture(c).name("bonusfood-med")
					.appendSegment(TextureSegment.BONUS_TELO)
					.appendSegment(TextureSegment.BONUS_MEDIKIT)
					.addToHelper();
			tex_bonus_1 = new MultisegmentTexture(c).name("bonusfood1")
					.appendSegment(TextureSegment.BONUS_TELO)
					.appendSegment(TextureSegment.BONUS_FLEK_1)
					.addToHelper();
			tex_bonus_2 = new MultisegmentTexture(c).name("bonusfood2")
					.appendSegment(TextureSegment.BONUS_TELO)
					.appendSegment(TextureSegment.BONUS_FLEK_2)
					.addToHelper();
			tex_bonus_3 = new MultisegmentTexture(c).name("bonusfood3")
					.appendSegment(TextureSegment.BONUS_TELO)
					.appendSegment(TextureSegment.BONUS_FLEK_3)
					.addToHelper();
			tex_bonus_4 = new MultisegmentTexture(c).name("bonusfood4")
					.appendSegment(TextureSegment.BONUS_TELO)
					.appendSegment(TextureSegment.BONUS_FLEK_4)
					.addToHelper();
			tex_bonus_5 = new MultisegmentTexture(c).name("bonusfood5")
					.appendSegment(TextureSegment.BONUS_TELO)
					.appendSegment(TextureSegment.BONUS_FLEK_5)
					.addToHelper();
			tex_laser_lightning = new MultisegmentTexture(c).name("laser-green-lightning")
					.appendSegment(TextureSegment.LASER_LIGHTNING_1)
					.appendSegment(TextureSegment.LASER_LIGHTNING_2)
					.appendSegment(TextureSegment.LASER_LIGHTNING_3)
					.appendSegment(TextureSegment.LASER_LIGHTNING_4)
					.appendSegment(TextureSegment.LASER_LIGHTNING_5)
					.addToHelper();
			erridx++;
			
			// tex_radioaktiv is the last stage, so a failure here logs erridx 10.
			tex_radioaktiv = new MultisegmentTexture(c).name("tex-radioaktiv")
					.appendSegment(TextureSegment.RADIOAKTIV)
					.addToHelper();

			CoreApplication.memInfo();
		}
		catch (Exception e)
		{
			// Locale.ENGLISH keeps the number format fixed. The exception is logged and swallowed,
			// so callers get no signal that loading stopped early.
			String str = String.format(Locale.ENGLISH, "SeattleServerGameHelper.loadBitmaps() erridx=%d err=%s", erridx, e.getMessage());
			CoreApplication.logMsg(str, true);
		}
	}
}
