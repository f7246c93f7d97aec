/*
 * DEVICE STAND-IN (host side), not part of the app: the media decoder's playback parameters.
 * Robolectric's MediaPlayer keeps no PlaybackParams, so getPlaybackParams() gives null on the host;
 * this shadow keeps them as a device does, and a non-zero speed starts playback, as it does there.
 */
package device;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class MediaDecoder extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
        // Zero speed never pauses here, unlike Android, where it pauses.
        if (params.getSpeed() > 0) {
            super.start();
        }
    }
}
