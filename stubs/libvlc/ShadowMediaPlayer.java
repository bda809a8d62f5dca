// Stand-in for libVLC's native player: a Robolectric shadow of MediaPlayer. It attaches no
// surfaces and decodes nothing; a play of a media reports to the event listener, on the main
// looper, what a stream that opens reports: Opening, Playing, Buffering reaching 100, and then
// TimeChanged. videoTrack is the track that the stream is taken to have (none until it is set).
package libvlc;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Constructor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayer {
    public IMedia.VideoTrack videoTrack;
    public boolean attached;
    private IMedia media;
    private boolean playing;
    private MediaPlayer.EventListener listener;

    @Implementation
    protected void __constructor__(ILibVLC libVLC) {
    }

    /**
     * Frees nothing, unlike libVLC, whose release frees the native player.
     */
    @Implementation
    protected void onReleaseNative() {
    }

    @Implementation
    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean subtitles, boolean textureView) {
        attached = true;
    }

    @Implementation
    public void detachViews() {
        attached = false;
    }

    @Implementation
    public synchronized void setMedia(IMedia media) {
        this.media = media;
    }

    @Implementation
    public synchronized IMedia getMedia() {
        return media;
    }

    @Implementation
    public synchronized void setEventListener(MediaPlayer.EventListener listener) {
        this.listener = listener;
    }

    @Implementation
    public void play() {
        if (media == null) {
            return;
        }
        playing = true;
        report(MediaPlayer.Event.Opening, 0f);
        report(MediaPlayer.Event.Playing, 0f);
        report(MediaPlayer.Event.Buffering, 100f);
        report(MediaPlayer.Event.TimeChanged, 0f);
    }

    @Implementation
    public void stop() {
        if (playing) {
            playing = false;
            report(MediaPlayer.Event.Stopped, 0f);
        }
    }

    @Implementation
    public void pause() {
        if (playing) {
            playing = false;
            report(MediaPlayer.Event.Paused, 0f);
        }
    }

    @Implementation
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Gives 0 whenever videoTrack is set and -1 otherwise. libVLC gives the id of the active video
     * track, and -1 when there is none.
     */
    @Implementation
    public int getVideoTrack() {
        return videoTrack == null ? -1 : 0;
    }

    @Implementation
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return videoTrack;
    }

    private void report(int type, float value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MediaPlayer.EventListener current;
            synchronized (this) {
                current = listener;
            }
            if (current == null) {
                return;
            }
            try {
                Constructor<MediaPlayer.Event> constructor =
                        MediaPlayer.Event.class.getDeclaredConstructor(int.class, float.class);
                constructor.setAccessible(true);
                current.onEvent(constructor.newInstance(type, value));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
