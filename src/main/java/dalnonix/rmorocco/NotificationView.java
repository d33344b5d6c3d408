/*
 * A relative layout that builds its own child views when it is created and hands out the
 * notification button and image so callers can set them up. Each constructor stores an inflater
 * for the context and then calls initViews, which attaches the inflated layout and finds both
 * children.
 */
package dalnonix.rmorocco;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class NotificationView extends RelativeLayout {

    private ImageView notificationImage;
    private Button notificationButton;

    LayoutInflater inflater;

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.inflater = LayoutInflater.from(context);
        initViews();
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.inflater = LayoutInflater.from(context);
        initViews();
    }

    public NotificationView(Context context) {
        super(context);

        this.inflater = LayoutInflater.from(context);
        initViews();
    }

    public void initViews() {
        // With this layout as root and attach set to true, the inflated children are added
        // directly under this layout, and the returned view is this layout itself.
        View view = inflater.inflate(R.layout.layout_4, this, true);
        notificationButton = view.findViewById(R.id.notification_button);
        notificationImage = view.findViewById(R.id.notification_imageview);
    }

    public ImageView getNotificationImage() {
        return notificationImage;
    }

    public Button getNotificationButton() {
        return this.notificationButton;
    }

}
