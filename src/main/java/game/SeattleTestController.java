/*
 * Builds a demo scene and drives its video playback for manual testing. createTestElements fills
 * the game's render list with randomly placed, orbiting and fluttering creatures and a tinted
 * sprite; it adds a video playlist element only while the game is running. The test video methods
 * and the pause, resume and game-over hooks then share three fields: the playlist, a playing flag
 * and a resume flag. Every video method dereferences videoPlaylist, so they rely on
 * createTestElements having built it first.
 */
package game;

import android.graphics.PointF;

import app.CoreApplication;

import game.elements.Creature;
import game.elements.SceneElement;
import game.elements.VideoPlaylist;

import media.DownloadManager;

public class SeattleTestController {

	/**
	 * Stays null until createTestElements runs while the game is running; each call first resets
	 * it to null.
	 */
	private VideoPlaylist videoPlaylist = null;
	/**
	 * True between a start issued by testVideoStart and the next pause; it chooses which branch
	 * the video methods take.
	 */
	private boolean playlistPlaying = false;
	/**
	 * Set only by pauseGame, so resumeGame restarts the video only when a game pause interrupted
	 * playback.
	 */
	private boolean resumePlaylist = false;
	
	SeattleTestController () {
	
	}
	
	public void createTestElements () {

		videoPlaylist = null;
		
		Creature c = SeattleSpriteFactory.createCreature (Creature.Type.SUPERMUF);
		c.setPosition(new PointF(600.0f, 466.0f));
		// Orbit speed is in [0.03, 0.04) for this creature and the helicopter, and [0.01, 0.02)
		// for the ship; the orbit centre coordinates each fall in (273, 333].
		float x = (CoreApplication.rand.nextFloat() * 0.01f + 0.03f);
		float rot = CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI; // 2*PI = 360 градусов;
		c.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f, 333.0f - CoreApplication.rand.nextFloat() * 60.0f, rot, x);
		SeattleGame.game ().addRenderingElement(c);
		
		Creature c2 = SeattleSpriteFactory.createCreature (Creature.Type.HELICOPTER);
		c2.setPosition(new PointF(666.0f, 333.0f));
		x = (CoreApplication.rand.nextFloat() * 0.01f + 0.03f);
		rot = CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI; // 2*PI = 360 градусов;
		c2.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f, 333.0f - CoreApplication.rand.nextFloat() * 60.0f, rot, x);
		SeattleGame.game ().addRenderingElement(c2);
		
		Creature c3 = SeattleSpriteFactory.createCreature (Creature.Type.SHIP);
		c3.setPosition(new PointF(333.0f, 333.0f));
		x = (CoreApplication.rand.nextFloat() * 0.01f + 0.01f);
		rot = CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI; // 2*PI = 360 градусов;
		c3.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f, 333.0f - CoreApplication.rand.nextFloat() * 60.0f, rot, x);
				SeattleGame.game ().addRenderingElement(c3);

				int rn = 0;
		for (int i = 0; i < 10; i++) {

			Creature.Type t = Creature.Type.NOTHING;
			// Indices 0 to 4 are fixed, so one of each of the five types always appears. The other
			// five draw from 0 to 6, and cases 4 to 6 all map to MEDUZA, which gives it a 3 in 7
			// chance.
			if (i < 5) rn = i; else rn = CoreApplication.rand.nextInt(7);
			switch (rn) {
				case 0: t = Creature.Type.FISH; break;
				case 1: t = Creature.Type.FISH_BLUE_YELLOW; break;
				case 2: t = Creature.Type.SHARK_BLUE; break;
				case 3: t = Creature.Type.SHARK_GRAY; break;
				case 4:
				case 5:
				case 6: t = Creature.Type.MEDUZA; break;
			}

			
			Creature creature = SeattleSpriteFactory.createCreature (t);

			// nextInt is exclusive, so x falls in 400 to 599 and y in 333 to 465.
			creature.setPosition(new PointF(400 + CoreApplication.rand.nextInt(200), 333 + CoreApplication.rand.nextInt(133)));
			SeattleGame.game().addRenderingElement(creature);

			// The factor 2*nextInt(2)-1 is either -1 or +1, so the speed magnitude is in [0.13,
			// 0.26) with a random sign.
			if (i % 2 == 0) x = (CoreApplication.rand.nextFloat() * 0.13f + 0.13f) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f);
			else x = (CoreApplication.rand.nextFloat() * 0.13f + 0.13f) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f);
			
			rot = CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI; // 2*PI = 360 градусов;

			creature.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f, 233 - CoreApplication.rand.nextFloat() * 60.0f, rot, x);

			// The second argument's magnitude is below 17*23/7, about 55.9, for even indices and
			// below 17*17/7, about 41.3, for odd ones, with a random sign.
			if (i % 2 == 0) creature .setRotation(0.0f, (CoreApplication.rand.nextFloat()*17.0f * 23.0f/7.0f) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f), 0.0f);
			if (i % 2 == 1) creature .setRotation(0.0f, (CoreApplication.rand.nextFloat()*17.0f * 17.0f/7.0f) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f), 0.0f);
			
			
			// The first value is in [7, 10) and the second in [0, 3). The third and fourth are
			// random angles in [0, 2π).
			creature .initFlutterEffect (
					7.0f + 3.0f*CoreApplication.rand.nextFloat(),
					3.0f * CoreApplication.rand.nextFloat(),
					CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI,
					CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI,
					2.3f + 0.2f * CoreApplication.rand.nextFloat(),
					2.3f + 1.7f * CoreApplication.rand.nextFloat());

		}
		
		for (int i = 0; i < 13; i++) {
			
			Creature.Type t = Creature.Type.NOTHING;

			// The first four alternate KOMAR, MOUCHA, KOMAR, MOUCHA, so each type appears at least
			// twice. The other nine are a 50/50 draw.
			if (i < 4) rn = i%2; else rn = CoreApplication.rand.nextInt(2);



			switch (rn) {
				case 0: t =  Creature.Type.KOMAR; break;
				case 1: t =  Creature.Type.MOUCHA; break;
			}
			
			Creature creature = SeattleSpriteFactory.createCreature (t);
			SeattleGame.game().addRenderingElement(creature);
			
			creature.setPosition(new PointF(600 + CoreApplication.rand.nextInt(200), 333 + CoreApplication.rand.nextInt(133)));
			
			x = (CoreApplication.rand.nextFloat() * 0.23f + 0.17f) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f);
			
			rot = CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI; // 2*PI = 360 градусов;
			
			creature.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f, 233 - CoreApplication.rand.nextFloat() * 60.0f, rot, x);
			
			creature .setRotation(0.0f, (CoreApplication.rand.nextFloat()*200.0f) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f), 0.0f);
			
			creature .initFlutterEffect (
					7.0f + 3.0f * CoreApplication.rand.nextFloat(),
					3.0f * CoreApplication.rand.nextFloat(),
					CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI,
					CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI,
					2.3f + 0.2f * CoreApplication.rand.nextFloat(), 
					2.3f + 1.7f * CoreApplication.rand.nextFloat());
		}


		// Outside a running game no playlist exists, and videoPlaylist stays null.
		if (SeattleGame.state().isGameRunning()) {
			String playlist[] = {
					"data/Alex Murphy funeral - shots fired over coffin - IRA funeral -.mkv",
					"data/The Perfect Workout ♥ Full Body Blast & Tone.mkv",
					"data/Renato Allenspach - Roman im Schuss.mkv",
					"data/Renato Allenspach - flott aufgespielt .Alpen-Welle Video.mp4",
				};

			String longplaylist[] = {
					"data/Angkor Wat Cambodia from the sky 2018.mp4",
					"data/Iceland, Eyjafjallajökull - May 1st and 2nd, 2010.mp4",
					"data/Musk ox attacks camera man.mp4",
					"data/Hardangervidda 2009 - Pat Sample.mp4",
					"data/Mountain goat with gopro climbing cliffs.mp4",
					"data/The Perfect Workout ♥ Full Body Blast & Tone.mkv",
					"data/Alex Murphy funeral - shots fired over coffin - IRA funeral -.mkv"
			};

			String longplaylist2[] = {
					"data/Neon Solar Spots.mp4",
					"data/Neon Moon Phases.mp4",
			};

			// Only longplaylist is handed to the element.
			videoPlaylist = new VideoPlaylist();
			videoPlaylist.setPlaylist(longplaylist);
			videoPlaylist.setDownloadType(DownloadManager.DownloadType.WIFI);
			videoPlaylist .getMediaPlayer().setVolume(0.4f, 0.4f);
			// Centred vertically at x = 500, drawn at 640 by 640.
			videoPlaylist.getPosition().set(500,GameHelper.GAME_HEIGHT/2);
			videoPlaylist.getSize().set(640,640);


			x = (CoreApplication.rand.nextFloat() * 0.17f + 0.17f);
			rot = CoreApplication.rand.nextFloat() * 2.0f * (float) Math.PI; // 2*PI = 360 градусов;
			// One sign drives both motions. The orbit speed is x*dir, and the spin is negated by
			// dir, so the element always spins against its orbit. The spin magnitude is in [23,
			// 40), because 7*17/7 is 17.
			float dir = (2.0f * CoreApplication.rand.nextInt(2) - 1.0f);

			videoPlaylist.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 30.0f,
											333 - CoreApplication.rand.nextFloat() * 30.0f, rot, x * dir);
			videoPlaylist.setRotation(rot, -(CoreApplication.rand.nextFloat() * 7.0f * 17.0f/7.0f + 23.0f) * dir, 0.0f);
			videoPlaylist.setColor(0xFF80C0FF);
			videoPlaylist.setAlpha(1.0f);

			SeattleGame.game().addRenderingElement(videoPlaylist);

			// Music starts at full volume. testVideoStart lowers it to 0.1 while video plays, and
			// testVideoPause restores it.
			BaseGame.mediaManager().setMusicVolume(1.0f);
		}

		SceneElement e = new SceneElement();
		e.setGlElement(BaseGame.helper().tex_dolar);
		e.getPosition().set(300, 200);
		e.getSize().set(200, 200);
		e.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f, 233 - CoreApplication.rand.nextFloat() * 60.0f, rot, x);
		e.setRotation(0.0f, (17.0f + CoreApplication.rand.nextFloat()*17.0f * 17.0f/7.0f) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f), 0.0f);

		e.setColor(0xFF0080FF);
		e.setAlpha(1.0f);
		SeattleGame.game().addRenderingElement(e);
	
	}

	public void testVideoStart () {

		// A start while already playing does not restart the video. It only switches the tint to
		// opaque white at 0.8 alpha, as visible feedback.
		if (playlistPlaying == true) {

			videoPlaylist .setColor (0xFFFFFFFF);
			videoPlaylist .setAlpha (0.8f);

		}
		else {
			playlistPlaying = true;
			videoPlaylist .start ();
			BaseGame.mediaManager().setMusicVolume(0.1f);
		}


	}

	public void testVideoPause () {

		// A pause while stopped only dims the element to its initial blue tint at 0.5 alpha.
		if (playlistPlaying == false) {
			videoPlaylist .setColor (0xFF80C0FF);
			videoPlaylist .setAlpha (0.5f);
			return;
		}
		else {
			playlistPlaying = false;
			videoPlaylist .pause ();
			BaseGame.mediaManager().setMusicVolume(1.0f);
		}

	}

	public void testVideoFF () {


		if (playlistPlaying == true) {
			// The step is 10,000 and rises to 60,000 only when the duration exceeds 300,000. For
			// example, a duration of 400,000 gives 60,000, while 240,000 passes the first test but
			// not the second and keeps 10,000.
			int duration = videoPlaylist .getMediaPlayer().getDuration();
			int dstep = 10 * 1000;
			if (duration > 2 * 60 * 1000 && duration > 300 * 1000) dstep = 1 * 60 * 1000;
			videoPlaylist .fastForward(dstep);
		}

	}

	/**
	 * Mirrors testVideoFF with the same step rule but seeks backwards; it does nothing while
	 * stopped.
	 */
	public void testVideoRW () {

		if (playlistPlaying == true) {
			int duration = videoPlaylist .getMediaPlayer().getDuration();
			int dstep = 10 * 1000;
			if (duration > 2 * 60 * 1000 && duration > 300 * 1000) dstep = 1 * 60 * 1000;
			videoPlaylist .fastRewind(dstep);
		}

	}

	void pauseGame () {
		// The flag is set only if playback was actually running, so resuming a game that paused
		// with the video stopped does not start it.
		if (playlistPlaying == true) {
			testVideoPause();
			resumePlaylist = true;
		}
	}
	void resumeGame () {

		if (resumePlaylist == true) {
			// The flag is cleared after restarting, so a second resumeGame does nothing.
			testVideoStart();
			resumePlaylist = false;
		}

	}

	void gameOver () {
		// Pauses without setting resumePlaylist, so a later resumeGame will not restart the video
		// unless an earlier game pause left that flag set.
		if (playlistPlaying == true) testVideoPause();
	}

}
