/*
 * Tests how page1 loads its stations from RadioHost when there is no network and when the station
 * list is missing. Tests that need a broken host point the static RadioHost.root at a temporary
 * copy of the host folder, and the @After method restores it so that later tests get the full
 * folder. Each test starts page1 and then either repairs the host and checks that a tap plays, or
 * leaves it broken and checks the restart dialog.
 */
package dalnonix.rmorocco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import radiohost.RadioHost;

/** No network, and recovery: LoadStationsTask against the host. */
public class LoadTest extends HostedTest {
    /**
     * Relative to the working directory of the test run.
     */
    private static final Path WWW = Paths.get("stubs/host/www");
    private static final String LIST = "sites/list_3_4/morocco.txt";

    @After
    public void serveTheHostsOwnFolder() {
        // RadioHost.root is static, so without this reset the copy would be served to every later
        // test.
        RadioHost.root = WWW;
    }

    /** Serves a copy of the host's folder that lacks the station list. */
    private Path hostWithoutList() throws Exception {
        Path copy = Files.createTempDirectory("www");
        // The list's folder is created empty, so a test can later copy the list into it.
        Files.createDirectories(copy.resolve(LIST).getParent());
        for (String file : new String[] {"address.txt", "titles.txt", "sites/list_3_4/freq_devname2.txt"}) {
            Files.copy(WWW.resolve(file), copy.resolve(file));
        }
        RadioHost.root = copy;
        return copy;
    }

    @Test
    public void noNetworkDialogChecksAgainOnOk() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be restored before OK is pressed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(page1.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.str3), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.str4), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.str5), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Restored before OK, so the recheck finds a network and loading goes ahead.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the progress dialog of the new load has been shown and closed again.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        tap(0);
        assertEquals("Station 1", text(R.id.layout_text));
    }

    @Test
    public void tapWhileTheListIsMissingReloadsItAndPlays() throws Exception {
        Path copy = hostWithoutList();
        start();
        // The list arrives only after the first load has failed, so the tap has to load it again
        // before it can play.
        Files.copy(WWW.resolve(LIST), copy.resolve(LIST));
        tap(6);
        waitFor(() -> "Station 7".equals(text(R.id.layout_text)));
        assertTrue(service.isPlaying());
    }

    @Test
    public void threeFailedLoadsShowTheRestartDialog() throws Exception {
        hostWithoutList();
        start();
        // The list never comes back, so every load fails until page1 shows the restart dialog.
        tap(6);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("An error occured, the application has to be restarted",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
