/*
 * Implements build by copying every setting gathered in NotificationBuilder into a platform
 * Notification.Builder and then merging the template's flags into the result.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

/** Builds the notification on the given channel, with notification.icon as its small icon. */
public class NotificationBuilderImpl extends NotificationBuilder {
    private final Context context;
    private final String channelId;

    public NotificationBuilderImpl(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    @Override
    public Notification build() {
        Notification built = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setTicker(notification.tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setDefaults(notification.defaults)
                .setVisibility(visibility)
                .setPriority(priority)
                .build();
        // Notification.Builder sets its own flags while building, so the template's flags are ORed
        // in rather than assigned, and both sets are kept.
        built.flags |= notification.flags;
        return built;
    }
}
