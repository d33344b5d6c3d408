/*
 * Binds RadioService on connect(), takes the PlaybackControl from its local binder, passes it the
 * registered listener and then calls the listener's onConnected. After that, play, stop and
 * isPlaying forward to that control, while updateNotification posts an ongoing notification that
 * opens the app's launch activity. Call registerListener before connect, because the connection
 * callback hands the listener to the service and calls it without a null check. play needs a bound
 * control, since it dereferences control directly.
 */
package dalnonix.rmorocco.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * The app's entry to the radio library: binds RadioService and hands page1's calls to its player.
 */
public class RadioManager {
    private static final String CHANNEL_ID = "radio";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static, so setVerbose on any instance turns logging on or off for every instance and for
     * RadioService's log calls.
     */
    private static boolean verbose;

    private final Context context;
    private PlaybackListener listener;
    private PlaybackControl control;
    /**
     * Set from the result of bindService, so a bind that fails leaves it false and a later connect
     * tries again; while it is true, connect does nothing.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because RadioService.onBind returns its in-process LocalBinder.
            control = ((RadioService.LocalBinder) binder).getControl();
            // The listener is handed over on every connection, so whichever listener was
            // registered before connect reaches the service.
            control.setListener(listener);
            log("connected");
            listener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing control makes isConnected and isPlaying report false; bound stays true, so
            // connect will not bind a second time.
            control = null;
        }
    };

    /** The context is kept as it is and used only later: an activity may not have its base context yet. */
    private RadioManager(Context context) {
        this.context = context;
    }

    public static RadioManager with(Context context) {
        return new RadioManager(context);
    }

    static void log(String message) {
        if (verbose) {
            Log.d("RadioManager", message);
        }
    }

    public void registerListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setVerbose(boolean verbose) {
        RadioManager.verbose = verbose;
    }

    public void connect() {
        if (!bound) {
            bound = context.bindService(new Intent(context, RadioService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Throws IllegalArgumentException when the service is not bound. */
    public void disconnect() {
        // Android does not call onServiceDisconnected for a normal unbind, so the control is
        // dropped here.
        control = null;
        bound = false;
        context.unbindService(connection);
    }

    public boolean isConnected() {
        return control != null;
    }

    public boolean isPlaying() {
        return control != null && control.isPlaying();
    }

    /**
     * Precondition: the service is connected; the URL is stored first because the service's play
     * reads it.
     */
    public void play(String url) {
        control.setStreamUrl(url);
        control.play();
    }

    public void stop() {
        if (control != null) {
            control.release();
        }
    }

    public void updateNotification(String title, String text, Bitmap largeIcon) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; the title also becomes the channel's
        // name, and re-creating the same channel id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Tapping the notification opens the app's launcher activity; FLAG_IMMUTABLE is required
        // for pending intents on newer Android versions.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        // The fixed id makes each call replace the previous notification instead of adding one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
