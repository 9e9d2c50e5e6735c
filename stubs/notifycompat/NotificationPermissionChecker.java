// Stand-in for androidx.core.app.NotificationManagerCompat (AAR-only library): getInstance = from(context), isGranted = areNotificationsEnabled, handed on to NotificationManager.
package notifycompat;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationPermissionChecker {
    private final NotificationManager manager;

    private NotificationPermissionChecker(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationPermissionChecker getInstance(Context context) {
        return new NotificationPermissionChecker(context);
    }

    /** From API 33 the platform answer also reflects the POST_NOTIFICATIONS permission. */
    public boolean isGranted() {
        return manager != null && manager.areNotificationsEnabled();
    }
}
