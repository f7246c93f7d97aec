/*
 * Holds preloaded sound and video players for short game effects and routes play, pause, stop and
 * isPlaying requests for them by Media value, passing every other value to the game's media
 * manager. The constructor builds four effect players, each given a load callback that applies one
 * shared random ratio, plus five explosion players without a callback and one full-height
 * explosion video element. Each control method picks its player with a fall-through switch: the
 * entry case assigns the matching field and the later cases keep it. reset rewinds the four effect
 * players, which play starts looping.
 */
package media;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.BaseGame;
import game.GameHelper;
import game.elements.VideoElement;

import java.util.Locale;

public class MediaManagerSoundBank 
{
	/**
	 * The four effect players below are the ones play starts looping and reset rewinds.
	 */
	private MediaPlayer soundLaserBurst1;
	private MediaPlayer soundLaserBurst2;
	private MediaPlayer soundPlasmaBurst1;
	private MediaPlayer soundPlasmaBurst2;
	
	/**
	 * Explosion players, started without looping and left alone by reset.
	 */
	private MediaPlayer explode1;
	private MediaPlayer explode2;
	private MediaPlayer explode3;
	private MediaPlayer explode4;
	private MediaPlayer explode5;

	//------------------------------
	private VideoElement videoExplode1;
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	MediaManagerSoundBank() 
	{
		// Any exception stops construction at that point and is only logged, so fields assigned
		// after it stay null; the control methods check the chosen player for null before use.
		try 
		{
			// nextFloat lies in [0,1), so the ratio lies in [-1,1); for example 0.75 gives 0.5. It
			// is drawn once and shared by all four effect players.
			final float ratio = (CoreApplication.rand.nextFloat()*2)-1;
			
			soundLaserBurst1 	= new MediaPlayer(MediaManager.Media.FX_LASER_BURST1, onLoadEffect(ratio), DownloadManager.DownloadType.WIFI);
			soundLaserBurst2 	= new MediaPlayer(MediaManager.Media.FX_LASER_BURST2, onLoadEffect(ratio), DownloadManager.DownloadType.WIFI);
			soundPlasmaBurst1 	= new MediaPlayer(MediaManager.Media.FX_PLASMA_BURST1, onLoadEffect(ratio), DownloadManager.DownloadType.WIFI);
			soundPlasmaBurst2 	= new MediaPlayer(MediaManager.Media.FX_PLASMA_BURST2, onLoadEffect(ratio), DownloadManager.DownloadType.WIFI);
			//---------------------
			explode1 = new MediaPlayer(MediaManager.Media.FX_EXPLODE_1, null);
			explode2 = new MediaPlayer(MediaManager.Media.FX_EXPLODE_2, null);
			explode3 = new MediaPlayer(MediaManager.Media.FX_EXPLODE_3, null);
			explode4 = new MediaPlayer(MediaManager.Media.FX_EXPLODE_4, null);
			explode5 = new MediaPlayer(MediaManager.Media.FX_EXPLODE_5, null);
			
			//-----------------------------------
			videoExplode1 = new VideoElement();
			// Reads its player through getThisPlayer and acts only when that player is prepared
			// and linked to a video element.
			MediaPlayer.SelfRunnable onVideoPrepared = new MediaPlayer.SelfRunnable() 
			{
				@Override
				public void run() 
				{
					final MediaPlayer mediaPlayer = getThisPlayer();
					if(mediaPlayer.isPrepared() && mediaPlayer.getVideoElement()!=null)
					{
						final VideoElement videoElement = mediaPlayer.getVideoElement();
						int width 	= mediaPlayer.getVideoWidth();
						int height 	= mediaPlayer.getVideoHeight();
						
						GLVideoTexture glVideoTexture = videoElement.getVideoTexture();
						// Fits the texture from the video's pixel size to 1000 by GAME_HEIGHT, the
						// same size given to videoExplode1 below, with a 1:1 source ratio.
						glVideoTexture.expandSourceTextureToFitTarget(width, height, 1000, GameHelper.GAME_HEIGHT);
						glVideoTexture.setSourceTextureRatio(1f, 1f);
						videoElement.initRendering();
						//-------------------------
						mediaPlayer.setLooping(false);
						CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerSoundBank.onVideoPrepared(%s)", 
								mediaPlayer.getFilePath()
							)
						);
						// Playback starts here only when the element was already set playing;
						// otherwise preparing leaves the video idle until videoPlay starts it.
						if(videoElement.isPlaying()) 
							mediaPlayer.start();
					}//end if prepared
				}//end run
			};//---------------------------------------------------------------------------
			videoExplode1.loadVideo(MediaManager.Media.VID_EXPLODE1, onVideoPrepared);
			// Placed at x 500, half its 1000 width, and at half the game height.
			videoExplode1.getPosition().set(500, GameHelper.GAME_HEIGHT/2);
			videoExplode1.setColor(0xff_ffffff);
			videoExplode1.getSize().set(1000, GameHelper.GAME_HEIGHT);
			videoExplode1.setAlpha(1.0f);
			videoExplode1.setName("video-explode1-");
			
		} 
		catch (Exception e) 
		{
			BaseApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerSoundBank() err=%s", e.getMessage()));
		}
	}//end constructor
	
	/**
	 * Pauses and rewinds to 0 only those effect players that are playing; explosions are left as
	 * they are. A null player throws, and the catch logs it.
	 */
	void reset()
	{
		try 
		{
			if(soundLaserBurst1.isPlaying()) {
				soundLaserBurst1.pause();
				soundLaserBurst1.seekTo(0);
			}
			if(soundLaserBurst2.isPlaying()) {
				soundLaserBurst2.pause();
				soundLaserBurst2.seekTo(0);
			}
			if(soundPlasmaBurst1.isPlaying()) {
				soundPlasmaBurst1.pause();
				soundPlasmaBurst1.seekTo(0);
			}
			if(soundPlasmaBurst2.isPlaying()) {
				soundPlasmaBurst2.pause();
				soundPlasmaBurst2.seekTo(0);
			}
		}
		catch (Exception e) 
		{
			BaseApplication.logMsg(String.format(Locale.ENGLISH, "PlayerSoundBank.reset() err=%s", e.getMessage()));
		}
	}
	
	/**
	 * Builds a load callback that sets both the pitch ratio and the speed ratio of the player
	 * running it to the given ratio; it reaches that player through getThisPlayer rather than a
	 * captured field, so each effect player gets its own instance with the same ratio.
	 */
	MediaPlayer.SelfRunnable onLoadEffect(final float ratio){
		return new MediaPlayer.SelfRunnable() 
		{
			@Override
			public void run() 
			{
				BaseApplication.logMsg(String.format(Locale.ENGLISH, 
						"MediaManagerSoundBank.onLoadEffect(%s) ratio=%.2f", 
						getThisPlayer().getFilePath(),
						ratio
					)
				);
				getThisPlayer().setPitchRatio(ratio);
				getThisPlayer().setSpeedRatio(ratio);
			}//end run()
		};//end class
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public void play(MediaManager.Media media){
		MediaPlayer player = null;
		switch (media) 
		{
			case FX_LASER_BURST1:
				player = player!=null?player:this.soundLaserBurst1;
			case FX_LASER_BURST2:
				player = player!=null?player:this.soundLaserBurst2;
			case FX_PLASMA_BURST1:
				player = player!=null?player:this.soundPlasmaBurst1;
			case FX_PLASMA_BURST2:
				player = player!=null?player:this.soundPlasmaBurst2;
				
				// Starts the chosen player only if it is prepared and not already playing, so
				// repeated calls do not restart a sound.
				if(player!=null && player.isPrepared() && !player.isPlaying()) {
					// Effect sounds loop until paused, stopped or reset, while explosions below
					// play once.
					player.setLooping(true);
					player.start();
				}
				break;
			
			case FX_EXPLODE_1:
				player = player!=null?player:this.explode1;
			case FX_EXPLODE_2:
				player = player!=null?player:this.explode2;
			case FX_EXPLODE_3:
				player = player!=null?player:this.explode3;
			case FX_EXPLODE_4:
				player = player!=null?player:this.explode4;
			case FX_EXPLODE_5:
				player = player!=null?player:this.explode5;
				
				if(player!=null && player.isPrepared() && !player.isPlaying()) {
					player.setLooping(false);
					player.start();
				}
				break;
				
			default:
				// Any Media not listed here, including VID_EXPLODE1, goes to the game's media
				// manager.
				BaseGame.mediaManager().play(media);
				break;
		}//end switch
	}
	
	
	
	public void pause(MediaManager.Media media)
	{
		MediaPlayer player = null;
		switch (media) 
		{
			case FX_LASER_BURST1:
				player = player!=null?player:this.soundLaserBurst1;
			case FX_LASER_BURST2:
				player = player!=null?player:this.soundLaserBurst2;
			case FX_PLASMA_BURST1:
				player = player!=null?player:this.soundPlasmaBurst1;
			case FX_PLASMA_BURST2:
				player = player!=null?player:this.soundPlasmaBurst2;
				
			// Unlike in play, the effect cases have no break, so they fall into the explode cases,
			// which keep the player already chosen; all nine cases share one pause check.
			case FX_EXPLODE_1:
				player = player!=null?player:this.explode1;
			case FX_EXPLODE_2:
				player = player!=null?player:this.explode2;
			case FX_EXPLODE_3:
				player = player!=null?player:this.explode3;
			case FX_EXPLODE_4:
				player = player!=null?player:this.explode4;
			case FX_EXPLODE_5:
				player = player!=null?player:this.explode5;
				
				// A player that is not playing is left untouched.
				if(player!=null && player.isPlaying()) {
					player.pause();
				}
				break;
			
			default:
				BaseGame.mediaManager().pause(media);
				break;
		}//end switch
	}
	
	
	public void stop(MediaManager.Media media)
	{
		MediaPlayer player = null;
		switch (media) 
		{
			case FX_LASER_BURST1:
				player = player!=null?player:this.soundLaserBurst1;
			case FX_LASER_BURST2:
				player = player!=null?player:this.soundLaserBurst2;
			case FX_PLASMA_BURST1:
				player = player!=null?player:this.soundPlasmaBurst1;
			case FX_PLASMA_BURST2:
				player = player!=null?player:this.soundPlasmaBurst2;
	
			// The effect cases fall through here as well and keep their player, so all nine share
			// the stop below.
			case FX_EXPLODE_1:
				player = player!=null?player:this.explode1;
			case FX_EXPLODE_2:
				player = player!=null?player:this.explode2;
			case FX_EXPLODE_3:
				player = player!=null?player:this.explode3;
			case FX_EXPLODE_4:
				player = player!=null?player:this.explode4;
			case FX_EXPLODE_5:
				player = player!=null?player:this.explode5;
				
				if(player!=null && player.isPlaying()) {
					player.stop();
				}
				break;
				
			default:
				BaseGame.mediaManager().stop(media);
				break;
		}//end switch
	}
	
	
	/**
	 * Returns true only when the selected bank player exists and is playing; a null or idle player
	 * breaks out to false, while other Media values return the media manager's answer.
	 */
	public boolean isPlaying(MediaManager.Media media)
	{
		MediaPlayer player = null;
		switch (media) 
		{
			case FX_LASER_BURST1:
				player = player!=null?player:this.soundLaserBurst1;
			case FX_LASER_BURST2:
				player = player!=null?player:this.soundLaserBurst2;
			case FX_PLASMA_BURST1:
				player = player!=null?player:this.soundPlasmaBurst1;
			case FX_PLASMA_BURST2:
				player = player!=null?player:this.soundPlasmaBurst2;
			
			case FX_EXPLODE_1:
				player = player!=null?player:this.explode1;
			case FX_EXPLODE_2:
				player = player!=null?player:this.explode2;
			case FX_EXPLODE_3:
				player = player!=null?player:this.explode3;
			case FX_EXPLODE_4:
				player = player!=null?player:this.explode4;
			case FX_EXPLODE_5:
				player = player!=null?player:this.explode5;
				
				if(player!=null && player.isPlaying()) {
					return true;
				}
				break;
				
			default:
				return BaseGame.mediaManager().isPlaying(media);
		}//end switch
		
		return false;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public VideoElement videoPlay(MediaManager.Media media)
	{
		// Only VID_EXPLODE1 is handled; video is still null at the ternary, so it always takes
		// videoExplode1, and other values return null.
		VideoElement video = null;
		switch (media) 
		{
			case VID_EXPLODE1:
				video = video!=null?video:this.videoExplode1;
				if(video!=null && video.getMediaPlayer().isPrepared()) {
					// Starts the element and then seeks its player to 0, so a repeated call
					// replays from the beginning; if the player is not prepared nothing starts,
					// but the element is still returned.
					video.start();
					video.getMediaPlayer().seekTo(0);
				}
				break;
				
			default:
				break;
		}//end switch
		
		return video;
	}
	

}//end class
