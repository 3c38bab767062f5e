/*
 * Collects notification settings before a subclass builds the real notification. Defaults, ticker
 * and flags go straight into a template Notification, and the rest into fields; build turns both
 * into the final notification.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;

public abstract class NotificationBuilder {
    public Notification notification = new Notification();
    public PendingIntent contentIntent;
    public int visibility;
    public int priority;
    protected CharSequence contentTitle;
    protected CharSequence contentText;

    public void setDefaults(int defaults) {
        notification.defaults = defaults;
    }

    public void setTicker(CharSequence ticker) {
        notification.tickerText = ticker;
    }

    public void setContentTitle(CharSequence title) {
        contentTitle = title;
    }

    public void setContentText(CharSequence text) {
        contentText = text;
    }

    /**
     * Sets or clears only the mask's bits: flags 0b0101 with mask 0b0010 turned on become 0b0111,
     * and turned off go back to 0b0101.
     */
    public void setFlag(int mask, boolean on) {
        notification.flags = on ? notification.flags | mask : notification.flags & ~mask;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public abstract Notification build();
}
