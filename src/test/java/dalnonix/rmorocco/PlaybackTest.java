/*
 * Drives page1's station buttons through RadioManager and RadioService down to ShadowMediaPlayer,
 * with RadioHost serving the streams on localhost:8642. Each test taps a station and checks the
 * data source the player was given, the service's playing state and page1's response: title and
 * metadata lines, button drawables, toast and notification. Player events are scheduled on the
 * shared media before start, so every player in the test sees them.
 */
package dalnonix.rmorocco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import radiohost.RadioHost;

/** page1's station buttons play through RadioManager, the playback service and its player. */
public class PlaybackTest extends HostedTest {
    /**
     * Station index n plays STREAM + (n + 1): index 0 plays .../s1.
     */
    private static final String STREAM = "http://localhost:8642/stream/s";

    private int drawableOf(int id) {
        // The resource id the button's drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int backgroundOf(int index) {
        return shadowOf(station(index).getNotificationButton().getBackground()).getCreatedFromResId();
    }

    @Test
    public void tappedStationPlaysWithTitleAndNotification() throws Exception {
        start();
        tap(0);
        assertEquals(DataSource.toDataSource(STREAM + "1"), prepared.get(0));
        assertTrue(service.isPlaying());
        assertEquals("Station 1", text(R.id.layout_text));
        assertEquals(R.drawable.d8, backgroundOf(0));
        assertEquals(R.drawable.d3, drawableOf(R.id.lancerarreter));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.str1), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Station 1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.getLargeIcon());
    }

    @Test
    public void playStopButtonAndSameStationStopAndPlayAgain() throws Exception {
        start();
        tap(4);
        activity.findViewById(R.id.lancerarreter).performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.d4, drawableOf(R.id.lancerarreter));
        assertNotNull(station(4).getNotificationButton().getAnimation());
        tap(4);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.d3, drawableOf(R.id.lancerarreter));
        // One prepare for each tap that played; the stop button prepares nothing.
        assertEquals(2, prepared.size());
    }

    @Test
    public void playerReportsReachPage1() throws Exception {
        // A buffer underrun starting 100 ms into playback and lasting 100 ms causes
        // MEDIA_INFO_BUFFERING_START, which reaches page1 as onBuffering.
        media.scheduleBufferUnderrunAtOffset(100, 100);
        start();
        tap(0);
        waitFor(() -> !text(R.id.metadata).isEmpty());
        // The title comes from TitleReader reading the host's stream, which sends lines from
        // titles.txt.
        assertTrue(Files.readAllLines(RadioHost.root.resolve("titles.txt")).contains(text(R.id.metadata)));
        // 150 ms passes the underrun's start at 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(R.drawable.d7, backgroundOf(0));
        assertEquals(activity.getString(R.string.str2), ShadowToast.getTextOfLatestToast());
        // Eleven minutes passes the ten-minute duration, so the player completes and page1 clears
        // its lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals("", text(R.id.layout_text));
        assertEquals("", text(R.id.metadata));
        assertEquals(R.drawable.d6, backgroundOf(0));

        // Added to the same media, so the next player fails 1 ms into playback.
        media.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        tap(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertFalse(station(0).getNotificationButton().isEnabled());
        assertFalse(service.isPlaying());
    }

    @Test
    public void playlistLinkPlaysTheStreamItNames() throws Exception {
        start();
        tap(1);
        // The playlist link is resolved in the background before anything is prepared, hence the
        // wait.
        waitFor(() -> service.isPlaying());
        assertEquals(DataSource.toDataSource(STREAM + "2"), prepared.get(0));
        assertEquals("Station 2", text(R.id.layout_text));
    }
}
