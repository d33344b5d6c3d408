/*
 * Operations a player must support: play, pause, mute, stream selection, listener registration and
 * release.
 */
package dalnonix.rmorocco.library;

interface PlaybackControl {
    void setListener(PlaybackListener listener);
    boolean isPlaying();
    boolean isBuffering();
    void play();
    void pause();
    void setStreamUrl(String url);
    void setMuted(boolean mute);
    void release();
}
