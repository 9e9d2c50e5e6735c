package notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The live-lesson notification channel (API 26+) and the builder that posts into it, for
 * LocalLessonReminderReceiver. The countdown notification is updated often and alerts only once;
 * its channel has no lights, no vibration and no launcher badge.
 */
public final class AppWidgetPinner {
    /** Same id as LocalLessonReminderReceiver.LIVE_CHANNEL_ID. */
    static final String CHANNEL_ID = "osk360_live_lesson_v2";

    private AppWidgetPinner() {}

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static NotificationChannel getExistingChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Trwająca jazda", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Odliczanie do jazdy i czas do jej końca.");
        return channel;
    }

    public static void configureLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
