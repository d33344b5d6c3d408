/*
 * A bound service that is itself the PlaybackControl RadioManager receives through LocalBinder.
 * play() first stops whatever is running, then either resolves a .pls or .m3u link with
 * LinkFetchTask and prepares the link it yields, or prepares the URL directly. prepare builds a
 * MediaPlayer and prepares it asynchronously; onPrepared starts playback and a TitleReader thread
 * that opens a second connection to the same source to read ICY titles. Every ending path (new
 * play, error, completion, release, destroy) goes through stopStream, which cancels the link task,
 * ends the title reader and releases the player. The listener must be set before play, since every
 * callback calls it directly.
 */
package dalnonix.rmorocco.library;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The playback service: plays one stream at a time on MediaPlayer, resolves .pls and .m3u links
 * with LinkFetchTask first, and reports the stream's ICY titles while it plays.
 */
public class RadioService extends Service implements PlaybackControl, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * The reluctant group stops at the first closing "';", so group 1 is just the title.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final IBinder binder = new LocalBinder();
    private PlaybackListener listener;
    private MediaPlayer mediaPlayer;
    private String streamUrl;
    /**
     * The URL actually given to the player, which TitleReader requests again; for a playlist it is
     * the resolved link, not streamUrl.
     */
    private String source;
    /**
     * Set and cleared by onInfo, and reset by stopStream.
     */
    private boolean buffering;
    private LinkFetchTask linkTask;
    private TitleReader titleReader;

    /**
     * Works only in-process: the caller receives the service object itself.
     */
    class LocalBinder extends Binder {
        PlaybackControl getControl() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopStream();
        super.onDestroy();
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public boolean isBuffering() {
        return buffering;
    }

    @Override
    public void setStreamUrl(String url) {
        streamUrl = url;
    }

    @Override
    public void play() {
        // Stopping first keeps to one stream at a time and cancels a link lookup still pending
        // from an earlier play.
        stopStream();
        listener.onPlaybackStateChanged();
        RadioManager.log("play " + streamUrl);
        // Only an exact suffix counts: a link ending "file.pls?x=1" or "FILE.PLS" is prepared
        // directly.
        if (streamUrl.endsWith(".pls") || streamUrl.endsWith(".m3u")) {
            linkTask = new LinkFetchTask(streamUrl) {
                @Override
                protected void onPostExecute(String link) {
                    // An empty result means no stream link was found in the playlist, which is
                    // reported as an error.
                    if (link.isEmpty()) {
                        listener.onError();
                    } else {
                        prepare(link);
                    }
                }
            };
            linkTask.execute();
        } else {
            prepare(streamUrl);
        }
    }

    private void prepare(String url) {
        source = url;
        // A fresh player for every stream; stopStream has already released the previous one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(url);
            // Returns at once; onPrepared or onError follows later through the listeners set
            // above.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            RadioManager.log("cannot play " + url + ": " + e);
            // Releases the half-configured player before the error is reported.
            stopStream();
            listener.onError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        listener.onPlay();
        // Titles are read only once the player is ready, from the same resolved source.
        titleReader = new TitleReader(source);
        titleReader.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            buffering = true;
            listener.onBuffering();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            buffering = false;
        }
        // Returning false leaves the info event unconsumed.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        RadioManager.log("player error " + what + "/" + extra);
        stopStream();
        listener.onError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // For a live stream, completion means the stream ended, so the player is released before
        // onTrackEnd.
        stopStream();
        listener.onTrackEnd();
    }

    @Override
    public void pause() {
        // Pause keeps the player, unlike release; afterwards isPlaying is false while the player
        // still exists.
        if (isPlaying()) {
            mediaPlayer.pause();
            listener.onPlaybackPaused();
        }
    }

    @Override
    public void setMuted(boolean mute) {
        if (mediaPlayer != null) {
            // Sets the player's own left and right volume to 0 or full, which leaves the system
            // volume unchanged.
            mediaPlayer.setVolume(mute ? 0 : 1, mute ? 0 : 1);
        }
    }

    @Override
    public void release() {
        stopStream();
        listener.onIdle();
    }

    private void stopStream() {
        if (linkTask != null) {
            linkTask.cancel(true);
            linkTask = null;
        }
        if (titleReader != null) {
            titleReader.end();
            titleReader = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset so isBuffering reads false after any stop, even if buffering never ended.
        buffering = false;
    }

    /**
     * Requests the stream again with "Icy-MetaData: 1" and reports each new StreamTitle found in
     * the metadata block that follows every icy-metaint bytes of audio.
     */
    private class TitleReader extends Thread {
        private final String url;
        /**
         * volatile because end() runs on the service's thread while run() assigns the connection
         * on this thread.
         */
        private volatile HttpURLConnection connection;
        private volatile boolean ended;

        TitleReader(String url) {
            this.url = url;
        }

        /**
         * Called from stopStream and from run's finally; disconnecting closes the socket, so a
         * readFully that is blocked throws and run exits. If the call comes before the connection
         * exists, only the flag is set, and the loop then never starts.
         */
        void end() {
            ended = true;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                // Reading the header sends the request; without icy-metaint it yields 0, the loop
                // never runs and no titles are reported.
                int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                // Holds the audio bytes between metadata blocks, which are read only to skip them.
                byte[] audio = new byte[metaint];
                String last = null;
                while (metaint > 0 && !ended) {
                    in.readFully(audio);
                    // The length byte counts 16-byte units: 3 gives 48 bytes, the maximum 255
                    // gives 4080, and 0 gives an empty block that matches nothing.
                    byte[] meta = new byte[in.readUnsignedByte() * 16];
                    in.readFully(meta);
                    Matcher m = STREAM_TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
                    // Only a title that differs from the last one is reported, and never after
                    // end(); onMetadata runs on this reader thread, not the main thread.
                    if (m.find() && !m.group(1).equals(last) && !ended) {
                        last = m.group(1);
                        listener.onMetadata("StreamTitle", last);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // also when end() closes the connection under a read
                RadioManager.log("titles of " + url + " end: " + e);
            } finally {
                // Also disconnects when the loop ends normally or an exception was thrown.
                end();
            }
        }
    }
}
