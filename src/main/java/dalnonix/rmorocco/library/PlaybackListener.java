/*
 * Callbacks a player uses to report playback state, connection, metadata key-value pairs, errors
 * and track end.
 */
package dalnonix.rmorocco.library;

public interface PlaybackListener {
    void onPlay();
    void onPlaybackPaused();
    void onPlaybackStateChanged();
    void onIdle();
    void onBuffering();
    void onConnected();
    void onMetadata(String key, String value);
    void onError();
    void onTrackEnd();
}
