/* Stand-in for the Android support library (served only as AARs here): only the members this app calls, under the names it calls, handed on to the Android framework. */
package a.b.a.a;

import android.app.Notification;
import android.content.Context;

/** Builds a notification through android.app.Notification.Builder; p.icon is the small icon. */
public class q0 {
    public Notification p = new Notification();
    private final Notification.Builder builder;

    public q0(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    /** Ongoing: the notification cannot be swiped away. */
    public void l(boolean ongoing) {
        builder.setOngoing(ongoing);
    }

    /** The title. */
    public void i(CharSequence title) {
        builder.setContentTitle(title);
    }

    public void m(int priority) {
        builder.setPriority(priority);
    }

    public void e(String category) {
        builder.setCategory(category);
    }

    /** Builds the notification. */
    public Notification b() {
        builder.setSmallIcon(p.icon);
        return builder.build();
    }
}
