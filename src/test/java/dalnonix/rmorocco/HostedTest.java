/*
 * A Robolectric base class. Before each test it starts RadioHost, installs a media-info provider
 * that records every data source a player is given and answers with the shared media, creates the
 * real RadioService and registers that service's binder, so RadioManager's bindService gets it
 * directly. Subclasses call start() and then drive page1 with tap, station, text, button and
 * started. waitFor polls while running the main looper, because station loading, playlist links
 * and titles finish on background threads.
 */
package dalnonix.rmorocco;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dalnonix.rmorocco.library.RadioService;
import radiohost.RadioHost;

/**
 * Does the host's part for page1: the config and stream host running, the real playback service's
 * binder handed to bindService, and the media info that the device's player would find in each stream.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<DataSource> prepared = new ArrayList<>();
    /**
     * Ten minutes of duration with no preparation delay; protected and mutable, so a test can
     * schedule player events before it starts page1, and all players in that test share them.
     */
    protected ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(600_000, 0);
    protected RadioService service;
    protected ActivityController<page1> controller;
    protected page1 activity;

    @Before
    public void host() throws Exception {
        RadioHost.start();
        // Called once for each data source a player receives, so prepared.get(0) is the first
        // stream page1 played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            prepared.add(source);
            return media;
        });
        service = Robolectric.setupService(RadioService.class);
        // RadioService.onBind ignores its intent, so null is enough to obtain the binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(null));
    }

    /** Starts page1 and waits until LoadStationsTask has read the host's files. */
    protected page1 start() throws Exception {
        controller = Robolectric.buildActivity(page1.class).setup();
        activity = controller.get();
        // The progress dialog is taken right after setup, before loading can hide it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        return activity;
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 tries of 20 ms, about ten seconds, each one running the main looper so
        // results posted from background threads get through; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    protected NotificationView station(int index) {
        // Relies on the station button ids being consecutive from R.id.radio1: index 4 is radio1 +
        // 4.
        return activity.findViewById(R.id.radio1 + index);
    }

    protected void tap(int index) {
        station(index).getNotificationButton().performClick();
        // Idling runs the work the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity page1 started with that action. */
    protected Intent started(String action) {
        // Consumes the started intents with other actions along the way and returns null when none
        // is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !action.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected View button(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows that text.
        return found.get(0);
    }
}
