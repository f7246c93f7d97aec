/*
 * Plays a looping, muted, slowed-down video behind the game, sized to the full game area. The
 * constructor sets position, tint, size and alpha, then loads the file with a prepared callback
 * and a pre-start callback. Once the media player is prepared, the prepared callback fits the
 * video texture to the game area and initialises rendering. It starts playback only if the element
 * is already marked as playing. Before each start, long videos that are near their end are
 * rewound. When a game step finishes, the element pauses and runs the afterEnd action.
 */
package game.elements;

import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.GameHelper;

import java.util.Locale;

import media.DownloadManager;
import media.MediaPlayer;

public class BackgroundVideoElement extends VideoElement {

  private Runnable afterEnd = null;
  
  public BackgroundVideoElement(String video) {
    setup(video);
  }

  public void setAfterEnd(Runnable afterEnd) {
    this.afterEnd = afterEnd;
  }
  
  @Override
  public void gameStepDone() {
    super.gameStepDone();
    CoreApplication.logMsg("BackgroundVideoElement() pause " + getMediaPlayer().getFilePath());
    pause();
    // afterEnd must be set with setAfterEnd before a step finishes, because it is run here without
    // a null check.
    afterEnd.run();
  }
  
  @Override
  public void start() {
    super.start();
    CoreApplication.logMsg(String.format(Locale.ENGLISH, 
        "BackgroundVideoElement.onVideoPrepared(%s) start isPrepared=%s isPlaying=%s",
        getMediaPlayer().getFilePath(),
        getMediaPlayer().isPrepared() ? "y" : "n",
        isPlaying() ? "y" : "n"
        ));
  }
  
  @Override
  public void startWhenNotPrepared() {
    super.startWhenNotPrepared();
    CoreApplication.logMsg("BackgroundVideoElement.BackgroundVideoElement() startWhenNotPrepared ??? " 
          + getMediaPlayer().getFilePath());
  }

  private void setup(String fileName) {
    getPosition().set(500, GameHelper.GAME_HEIGHT / 2);  
    setColor(0xff80c0ff);
    getSize().set(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
    setAlpha(0.7f);
    
    MediaPlayer.SelfRunnable onVideoPrepared = new MediaPlayer.SelfRunnable() {

      @Override
      public void run() {
        MediaPlayer mp = this.getThisPlayer();
        // Both checks must pass; otherwise the callback does nothing, and no texture setup or
        // start happens.
        if (mp.isPrepared() && mp.getVideoElement()!=null) {
          VideoElement videoElement = mp.getVideoElement();
          int videoWidth = mp.getVideoWidth();
          int videoHeight = mp.getVideoHeight();
          GLVideoTexture texture = videoElement.getVideoTexture();
          texture.expandSourceTextureToFitTarget(videoWidth, videoHeight, GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
          texture.setSourceTextureRatio(1,1);
          videoElement.initRendering();
          mp.setVolume(0, 0);
          mp.setLooping(true);
          CoreApplication.logMsg(String.format(Locale.ENGLISH, 
              "BackgroundVideoElement.onVideoPrepared(%s)",
              mp.getFilePath()
              ));
          // Plays at 0.4 of normal speed, with volume set to zero on both channels just above.
          mp.setSpeedRatio(.4f);
          // A start requested before preparation finished is carried out here, and only if the
          // element still counts as playing.
          if (videoElement.isPlaying()) mp.start();
        }
      }
      
    };
    MediaPlayer.SelfRunnable preStart = new MediaPlayer.SelfRunnable() {
      
      @Override
      public void run() {
        MediaPlayer mp = this.getThisPlayer();
        int duration = mp.getDuration();
        int position = mp.getCurrentPosition();
        // restart long videos that are close to their end
        if (duration > 20000 && position + 20000 > duration) {
          // For example, with duration 60000 and position 45000, 45000 + 20000 > 60000, so it
          // seeks to 0. A video of 15000 is never rewound.
          mp.seekTo(0);
        }
      }
    };
    setPreStartCallback(preStart);
    
    loadVideo(fileName, DownloadManager.DownloadType.WIFI, true, onVideoPrepared, null);
  }

}
