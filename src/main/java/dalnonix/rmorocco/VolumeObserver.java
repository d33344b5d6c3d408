/*
 * Watches for content changes and, when the music-stream volume differs from the level read at
 * construction, moves a seek bar to the current volume. The baseline is never updated, so every
 * later change away from that first level updates the bar.
 */
package dalnonix.rmorocco;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.SeekBar;

public class VolumeObserver extends ContentObserver {
    private Context context;
    private int initialVolume;
    AudioManager audioManager;  // Audio manager to provide access to volume
    /**
     * Both audioManager and volumeSeekBar are read in onChange but are not set by this class; they
     * must be assigned before the first change arrives.
     */
    SeekBar volumeSeekBar;

    public VolumeObserver (Context c, Handler handler) {
        super(handler);
        context = c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initialVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        int delta = initialVolume-currentVolume;
        if (delta!=0){

            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        }

    }
}
