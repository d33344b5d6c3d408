/*
 * Checks the interstitial ad pacing and the rate prompt, which are both driven by page1's click
 * counter and the host's settings. The prompt's state lives in the "var120morocco" preferences:
 * var401morocco holds the time the delay counts from and var400morocco the flag that ends the
 * prompt. Tests set var401morocco to 1 so the delay has long passed, then answer the dialogs by
 * button id and check what was stored and whether a dialog appears again.
 */
package dalnonix.rmorocco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rate prompt and the ad pacing, both paced by page1's click counter and the host's settings. */
public class PromptAdTest extends HostedTest {
    // The host's settings: adBaseCount 5, minAdGap 3, adStepDivisor 10, ratePromptHours 24, buttonsBeforeAd 2
    private SharedPreferences prefs() {
        return app.getSharedPreferences("var120morocco", Context.MODE_PRIVATE);
    }

    private void choose(int button) {
        // Buttons are found inside the latest dialog; idling runs whatever the click posted.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialShowsAtZeroAndTheCounterRestartsFromTheSettings() throws Exception {
        start();
        View banner = activity.findViewById(R.id.banniere_ad);
        // Clicked without idling, so the banner is checked before the posted ad work runs, and
        // again after it.
        station(0).getNotificationButton().performClick();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        for (int i = 1; i <= 4; i++) {
            tap(i);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        // After four more taps the counter, restarted from the host's settings, runs down again,
        // so this click hides the banner once more.
        station(5).getNotificationButton().performClick();
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void dueStationTapShowsThePromptAndLikeLeadsToTheStoreForGood() throws Exception {
        // A time of 1 ms after the epoch puts the start of the 24-hour delay long in the past.
        prefs().edit().putLong("var401morocco", 1).commit();
        start();
        for (int i = 0; i <= 3; i++) {
            tap(i);
        }
        choose(R.id.like);
        choose(R.id.goplay);
        assertEquals("market://details?id=dalnonix.rmorocco", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(prefs().getBoolean("var400morocco", false));
        // Cleared so that a null afterwards proves no new prompt appeared once var400morocco is
        // set.
        ShadowAlertDialog.reset();
        RatePrompt.showRateDialogIfDue(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterRestartsTheDelayAndDislikeEndsThePrompt() throws Exception {
        start();
        new RatePrompt(24);
        prefs().edit().putLong("var401morocco", 1).commit();
        RatePrompt.showRateDialogIfDue(activity);
        choose(R.id.like);
        choose(R.id.nogoplay);
        // "Not now" stores the current time, which restarts the delay; the stored time is expected
        // within the last minute.
        assertTrue(System.currentTimeMillis() - prefs().getLong("var401morocco", 0) < 60_000);
        Object shown = ShadowAlertDialog.getLatestAlertDialog();
        RatePrompt.showRateDialogIfDue(activity);
        // The same dialog object means the check that just ran opened no new prompt.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        prefs().edit().putLong("var401morocco", 1).commit();
        RatePrompt.showRateDialogIfDue(activity);
        choose(R.id.dislike);
        // With activity checking on, an intent that no installed app handles fails, so sending
        // mail ends in the toast.
        shadowOf(app).checkActivities(true);
        choose(R.id.send);
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("var400morocco", false));
    }
}
