/*
 * Checks page1's screen once loading has finished: the three pages and their indicator, the logos
 * and visibility of the 60 station buttons, the volume bar kept in step with AudioManager through
 * a settings observer, the share chooser, the launch counter and the store links. Every test first
 * calls start(), so the host's 45 stations are loaded before anything is checked.
 */
package dalnonix.rmorocco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;

/** The start screen and its load, and page1's own controls: pages, volume, share, quit count, store links. */
public class ScreenTest extends HostedTest {

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int indicator() {
        // The page indicator is the drawable on the numero button.
        return shadowOf(((ImageButton) activity.findViewById(R.id.numero)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsPageOneWithLogosAndLoadsEveryStation() throws Exception {
        start();
        assertNull(shadowOf(activity).getNextStartedActivity()); // connecting starts no second page1
        assertEquals(View.VISIBLE, visibility(R.id.page_1));
        assertEquals(View.GONE, visibility(R.id.page_2));
        assertEquals(View.GONE, visibility(R.id.page_3));
        // Station i's logo must be the resource right after station i − 1's, counting from
        // 0x7f060019.
        for (int i = 0; i < 45; i++) {
            assertEquals(0x7f060019 + i, shadowOf(station(i).getNotificationImage().getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, station(44).getVisibility());
        // Only the 45 stations on the list get a visible button; 45 to 59 stay invisible.
        assertEquals(View.INVISIBLE, station(45).getVisibility());
        assertEquals(View.INVISIBLE, station(59).getVisibility());
        for (int id : new int[] {R.id.layout_text, R.id.metadata, R.id.barre_de_recherche, R.id.banniere_ad, R.id.lancerarreter}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        tap(44); // the list's last line was read
        assertEquals("Station 45", text(R.id.layout_text));
    }

    @Test
    public void buttonsAndSwipesMoveBetweenThePages() throws Exception {
        start();
        // apres and numero go one page forward and avant one page back; the indicator shows d14 on
        // page 2, d15 on page 3 and d16 on page 1.
        activity.findViewById(R.id.apres).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.page_2));
        assertEquals(R.drawable.d14, indicator());
        assertEquals(View.VISIBLE, visibility(R.id.avant));
        activity.findViewById(R.id.numero).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.page_3));
        assertEquals(R.drawable.d15, indicator());
        // The forward button hides on the last page, and the back button on the first page.
        assertEquals(View.INVISIBLE, visibility(R.id.apres));
        activity.findViewById(R.id.avant).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.page_2));
        activity.findViewById(R.id.avant).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.page_1));
        assertEquals(R.drawable.d16, indicator());
        assertEquals(View.INVISIBLE, visibility(R.id.avant));

        // A 300-pixel drag from x 400 to x 100 within 40 ms counts as a left swipe and moves one
        // page forward.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(View.VISIBLE, visibility(R.id.page_2));
        assertEquals(View.GONE, visibility(R.id.page_1));
    }

    @Test
    public void volumeBarAndOutsideChangesFollowEachOther() throws Exception {
        start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.barre_de_recherche);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        // Moving the bar sets the system music volume.
        bar.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A change outside the app reaches page1 only through this settings notification, which
        // its observer answers by reading the volume.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, bar.getProgress());
        controller.pause().resume();
        // Pause and resume must unregister and re-register the observer, leaving exactly one.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLinkAndImage() throws Exception {
        start();
        button("Share").performClick();
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=dalnonix.rmorocco"));
        assertEquals(Uri.parse("android.resource://dalnonix.rmorocco/drawable/d9"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void launchCountOpensTheShareChooserAtTheThirdAndEveryTwentyFifth() throws Exception {
        start();
        activity.incrementLaunchCount();
        activity.incrementLaunchCount();
        // Two increments after the start's own count show no chooser yet.
        assertNull(started(Intent.ACTION_CHOOSER));
        activity.incrementLaunchCount();
        assertEquals(3, activity.getPreferences(0).getInt("var101morocco", 0));
        assertNotNull(started(Intent.ACTION_CHOOSER));
        // Set to 24, so the next increment reaches 25, the next count at which the chooser opens.
        activity.getPreferences(0).edit().putInt("var101morocco", 24).apply();
        activity.incrementLaunchCount();
        assertNotNull(started(Intent.ACTION_CHOOSER));
    }

    @Test
    public void developerAndRateOpenTheStorePages() throws Exception {
        start();
        button("Developer").performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=StandInDeveloper", started(Intent.ACTION_VIEW).getDataString());
        button("Rate").performClick();
        assertEquals("market://details?id=dalnonix.rmorocco", started(Intent.ACTION_VIEW).getDataString());
    }
}
