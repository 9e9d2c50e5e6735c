/*
 * Handles incoming push messages and token refreshes for the app's Firebase messaging. A message
 * is acted on only when its "binding_id" matches the id in the stored binding. Its "type" then
 * picks one branch: wipe the offline data, throttle and queue an offline refresh, or build one of
 * several notifications, with a generic reminder as the last fallback. Each notification branch
 * creates the channel first, then checks that notification permission is "granted" and that the
 * NotificationManager exists, and returns without posting if either check fails. A user pause flag
 * in the shared preferences blocks only the branches after the security and approval ones.
 */
package pl.ralbetra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import notifications.CompatBigTextStyle;
import notifications.CompatNotificationBuilder;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class Osk360MessagingService extends FirebaseMessagingService {
    public static final String FCM_TOKEN = "fcm_token";
    public static final String PREFERENCES = "osk360_native";

    /**
     * Private-mode preferences file holding this service's own state, such as the
     * "offline_push_at" throttle timestamp and the "push_paused" flag read below.
     */
    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = new HashMap<>(remoteMessage.getData());
        JSONObject binding = PushSupport.loadBinding(this);
        // A missing stored binding or a mismatched binding id drops the message before any type is
        // examined, so a wipe or refresh can only come from the current binding.
        if (binding == null || !binding.optString("id").equals(data.get("binding_id"))) return;
        if ("remote_wipe".equals(data.get("type"))) {
            OfflineSession.clearOfflineData(this); return;
        }
        if ("offline_refresh".equals(data.get("type"))) {
            SharedPreferences preferences = preferences(this); long now = System.currentTimeMillis();
            // Allows at most one queued refresh per 180000 ms (3 minutes). The timestamp is
            // written only when a refresh is queued, so a push 100 s after the last queued one is
            // dropped and does not restart the window.
            if (now - preferences.getLong("offline_push_at", 0L) > 180000L) { preferences.edit().putLong("offline_push_at", now).apply(); OfflineRefreshWorker.enqueue(this); } return;
        }
        if ("security".equals(data.get("type")) && "login_alert".equals(data.get("subtype"))) {
            String login_alert_id = data.get("login_alert_id"); String title = data.get("title"); String body = data.get("body"); String url = data.get("url");
            // Accepts only lowercase hex in 8-4-4-4-12 groups, so an uppercase or malformed id
            // drops the alert without showing anything.
            if (login_alert_id == null || !login_alert_id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return;
            // The channel is created before the permission check so that it exists whenever
            // posting is allowed.
            PushSupport.createNotificationChannel(this);
            if (!"granted".equals(PushSupport.notificationPermissionState(this))) return;
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (manager == null) return;
            String channel = getString(R.string.notification_channel_id);
            // Keeps the low 8 bits of the id's hash on a fixed base, for example a hash ending in
            // 0x2A gives 0x4C412A. At most 256 alert slots exist, and alerts whose hashes share
            // the low byte replace each other.
            int notification_id = (0x4C4100 | (login_alert_id.hashCode() & 255)) & 0x7FFFFFFF;
            Uri target = PushSupport.buildTargetUri(url);
            // The notification id doubles as the request code, and the two actions below use id+1
            // and id+2. This keeps the three PendingIntents of one alert distinct, while
            // FLAG_UPDATE_CURRENT refreshes them when the same slot is reused.
            PendingIntent open = PendingIntent.getActivity(this, notification_id, new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Both broadcasts carry the alert id, the chosen answer and the notification id, so
            // the receiver knows which alert was answered and which notification it belongs to.
            PendingIntent mine = PendingIntent.getBroadcast(this, notification_id + 1, LoginAlertReceiver.intent(this, login_alert_id, "mine", notification_id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent not_mine = PendingIntent.getBroadcast(this, notification_id + 2, LoginAlertReceiver.intent(this, login_alert_id, "not_mine", notification_id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            CompatNotificationBuilder builder = new CompatNotificationBuilder(this, channel);
            builder.notification.icon = R.drawable.ic_notification; builder.color = Color.rgb(37, 99, 235);
            // Title and body fall back to fixed Polish text when missing or blank, and are passed
            // through limitLength before use.
            builder.contentTitle = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(title, "Nowe logowanie do Twojego konta"));
            builder.contentText = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(body, "Jeśli to nie Ty, wyloguj to urządzenie."));
            CompatBigTextStyle style = new CompatBigTextStyle(0);
            style.bigText = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(body, "Jeśli to nie Ty, wyloguj to urządzenie."));
            builder.setStyle(style);
            // With private visibility the lock screen shows the public version built next, which
            // carries generic text and none of the alert's details.
            builder.priority = Notification.PRIORITY_MAX; builder.category = Notification.CATEGORY_ALARM; builder.visibility = Notification.VISIBILITY_PRIVATE;
            CompatNotificationBuilder publicBuilder = new CompatNotificationBuilder(this, channel);
            publicBuilder.notification.icon = R.drawable.ic_notification; publicBuilder.contentTitle = CompatNotificationBuilder.limitLength("DriveDesk"); publicBuilder.contentText = CompatNotificationBuilder.limitLength("Alert bezpieczeństwa konta.");
            builder.publicVersion = publicBuilder.build();
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.contentIntent = open;
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.addAction(0, mine, "To ja"); builder.addAction(0, not_mine, "To nie ja");
            // A SecurityException from notify is swallowed, so the alert is silently not shown.
            // The branch returns either way, so the message never reaches the generic fallback.
            try { manager.notify(notification_id, builder.build()); } catch (SecurityException ignored) { }
            return;
        }
        if ("login_approval".equals(data.get("type"))) {
            String approval_id = data.get("approval_id");
            // Id validation is delegated to LoginApprovalActivity, the same activity that the tap
            // intent opens.
            if (!LoginApprovalActivity.validId(approval_id)) return;
            PushSupport.createNotificationChannel(this);
            if (!"granted".equals(PushSupport.notificationPermissionState(this))) return;
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (manager == null) return;
            String channel = getString(R.string.notification_channel_id);
            // Every login approval shares the fixed request code and notification id, so a newer
            // request replaces the one still on screen.
            PendingIntent open = PendingIntent.getActivity(this, 1280264009, LoginApprovalActivity.intent(this, approval_id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            CompatNotificationBuilder builder = new CompatNotificationBuilder(this, channel);
            builder.notification.icon = R.drawable.ic_notification; builder.color = Color.rgb(37, 99, 235);
            builder.contentTitle = CompatNotificationBuilder.limitLength("Czy to Ty się logujesz?");
            builder.contentText = CompatNotificationBuilder.limitLength("Ktoś loguje się do Twojego konta w nowej przeglądarce. Dotknij, aby potwierdzić lub odrzucić.");
            CompatBigTextStyle style = new CompatBigTextStyle(0);
            style.bigText = CompatNotificationBuilder.limitLength("Ktoś loguje się do Twojego konta w nowej przeglądarce. Dotknij, aby potwierdzić lub odrzucić.");
            builder.setStyle(style);
            builder.priority = Notification.PRIORITY_MAX; builder.category = Notification.CATEGORY_ALARM; builder.visibility = Notification.VISIBILITY_PRIVATE;
            CompatNotificationBuilder publicBuilder = new CompatNotificationBuilder(this, channel);
            publicBuilder.notification.icon = R.drawable.ic_notification; publicBuilder.contentTitle = CompatNotificationBuilder.limitLength("DriveDesk"); publicBuilder.contentText = CompatNotificationBuilder.limitLength("Prośba o potwierdzenie logowania.");
            builder.publicVersion = publicBuilder.build();
            // FLAG_ONLY_ALERT_ONCE is cleared so that a replacing request sounds and vibrates
            // again rather than updating silently.
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true); builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, false);
            // The system dismisses the request after 120000 ms (2 minutes). Operation approvals
            // below use 180000 ms.
            builder.timeoutAfter = 120000L;
            builder.setDefaults(Notification.DEFAULT_SOUND);
            // Pattern in milliseconds: no delay, 300 on, 150 off, 300 on.
            builder.notification.vibrate = new long[]{0, 300, 150, 300};
            builder.contentIntent = open;
            try { manager.notify(1280264009, builder.build()); } catch (SecurityException ignored) { }
            return;
        }
        if ("operation_approval".equals(data.get("type"))) {
            String approval_id = data.get("approval_id");
            String label = data.get("operation_label");
            if (!LoginApprovalActivity.validId(approval_id)) return;
            PushSupport.createNotificationChannel(this);
            if (!"granted".equals(PushSupport.notificationPermissionState(this))) return;
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (manager == null) return;
            String channel = getString(R.string.notification_channel_id);
            // A blank or missing operation label becomes a generic description, which is then used
            // as the first sentence of both texts.
            String safe_label = PushSupport.nonBlankOr(label, "Wrażliwa operacja na koncie DriveDesk");
            // This request code and notification id differ from the login approval's, so the two
            // tap intents and notifications do not overwrite each other.
            PendingIntent open = PendingIntent.getActivity(this, 1280264010, LoginApprovalActivity.intent(this, approval_id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            CompatNotificationBuilder builder = new CompatNotificationBuilder(this, channel);
            builder.notification.icon = R.drawable.ic_notification; builder.color = Color.rgb(37, 99, 235);
            builder.contentTitle = CompatNotificationBuilder.limitLength("Potwierdź operację w DriveDesk");
            builder.contentText = CompatNotificationBuilder.limitLength(safe_label + ". Dotknij, aby zatwierdzić lub zablokować.");
            CompatBigTextStyle style = new CompatBigTextStyle(0);
            style.bigText = CompatNotificationBuilder.limitLength(safe_label + ". Dotknij, aby sprawdzić szczegóły i zatwierdzić lub zablokować.");
            builder.setStyle(style);
            builder.priority = Notification.PRIORITY_MAX; builder.category = Notification.CATEGORY_ALARM; builder.visibility = Notification.VISIBILITY_PRIVATE;
            CompatNotificationBuilder publicBuilder = new CompatNotificationBuilder(this, channel);
            publicBuilder.notification.icon = R.drawable.ic_notification; publicBuilder.contentTitle = CompatNotificationBuilder.limitLength("DriveDesk"); publicBuilder.contentText = CompatNotificationBuilder.limitLength("Prośba o potwierdzenie operacji.");
            builder.publicVersion = publicBuilder.build();
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true); builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, false);
            builder.timeoutAfter = 180000L;
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.notification.vibrate = new long[]{0, 300, 150, 300};
            builder.contentIntent = open;
            try { manager.notify(1280264010, builder.build()); } catch (SecurityException ignored) { }
            return;
        }
        // This check comes after the security and approval branches, so pausing pushes stops
        // lesson, payment and generic reminders but never wipes, refreshes, alerts or approvals.
        if (preferences(this).getBoolean("push_paused", false)) return;
        String time_before = data.get("time_before");
        // Requires a lesson reminder with a "24h" or "2h" lead and a 1 to 12 digit lesson id. The
        // longest allowed id, 999999999999, fits in a long, so parseLong below cannot overflow.
        if ("lesson_reminder".equals(data.get("type")) && ("24h".equals(time_before) || "2h".equals(time_before)) && data.get("lesson_id") != null && data.get("lesson_id").matches("[0-9]{1,12}")) {
            long lessonId = Long.parseLong(data.get("lesson_id"));
            String role = data.get("role");
            String title = data.get("title");
            String body = data.get("body");
            String url = data.get("url");
            String tag = data.get("tag");
            // Gdy przypomnienia o jeździe nie da się pokazać, wiadomość trafia do zwykłego powiadomienia poniżej.
            if (lessonId > 0 && ("student".equals(role) || "instructor".equals(role))) {
                PushSupport.createNotificationChannel(this);
                if ("granted".equals(PushSupport.notificationPermissionState(this))) {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (manager != null) {
                        String channelId = getString(R.string.notification_channel_id);
                        // Packs the low 16 bits of the lesson id into a fixed base. For example,
                        // lesson 70000 gives 70000 & 65535 = 4464 = 0x1170, so the id is
                        // 0x4C521170. Lessons whose ids differ by a multiple of 65536 therefore
                        // share a notification slot.
                        int notification_id = (int) ((0x4C520000 | (lessonId & 65535L)) & 0x7FFFFFFF);
                        PendingIntent open = PendingIntent.getActivity(this, notification_id, new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(PushSupport.buildTargetUri(url)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        boolean student = "student".equals(role);
                        // Students get the actions "confirm" and "cannot_attend", and instructors
                        // get "on_my_way" and "late_10". The receivers use id+1 and id+2 as
                        // request codes so they stay apart from the tap intent.
                        PendingIntent primary = PendingIntent.getBroadcast(this, notification_id + 1, LessonActionReceiver.intent(this, lessonId, student ? "confirm" : "on_my_way", notification_id, url), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        PendingIntent secondary = PendingIntent.getBroadcast(this, notification_id + 2, LessonActionReceiver.intent(this, lessonId, student ? "cannot_attend" : "late_10", notification_id, url), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        CompatNotificationBuilder builder = new CompatNotificationBuilder(this, channelId);
                        builder.notification.icon = R.drawable.ic_notification; builder.color = Color.rgb(37, 99, 235);
                        builder.contentTitle = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(title, "DriveDesk"));
                        builder.contentText = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(body, "Masz jazdę."));
                        CompatBigTextStyle style = new CompatBigTextStyle(0);
                        style.bigText = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(body, "Masz jazdę."));
                        builder.setStyle(style);
                        // Reminders use high priority and the reminder category, unlike the
                        // maximum-priority alarm category of the security branches.
                        builder.priority = Notification.PRIORITY_HIGH; builder.category = Notification.CATEGORY_REMINDER; builder.visibility = Notification.VISIBILITY_PRIVATE;
                        CompatNotificationBuilder publicBuilder = new CompatNotificationBuilder(this, channelId);
                        publicBuilder.notification.icon = R.drawable.ic_notification; publicBuilder.contentTitle = CompatNotificationBuilder.limitLength("DriveDesk"); publicBuilder.contentText = CompatNotificationBuilder.limitLength("Masz nadchodzącą jazdę.");
                        builder.publicVersion = publicBuilder.build();
                        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                        builder.contentIntent = open;
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                        builder.addAction(0, primary, student ? "Potwierdzam" : "Ruszam");
                        builder.addAction(0, secondary, student ? "Nie dam rady" : "Spóźnię się 10 min");
                        // The return sits inside the try, so only a successful post ends here. A
                        // SecurityException falls through to the generic path.
                        try { manager.notify(notification_id, builder.build()); return; } catch (SecurityException ignored) { }
                    }
                }
            }
        }
        // These names are redeclared here because the lesson branch declared its own inside a
        // nested block.
        String title = data.get("title"); String body = data.get("body"); String url = data.get("url"); String tag = data.get("tag");
        // Notification-payload values fill in only keys that are absent from the data map. A
        // present but empty data value is kept.
        if (remoteMessage.getNotification() != null) {
            if (title == null) title = remoteMessage.getNotification().getTitle();
            if (body == null) body = remoteMessage.getNotification().getBody();
        }
        if ("payment_reminder".equals(data.get("type"))) {
            // Online payment counts as enabled only for "1" or any case of "true". Any other
            // value, including a missing one, leaves the payment actions off.
            boolean online_enabled = "1".equals(data.get("online_payments_enabled")) || "true".equalsIgnoreCase(data.get("online_payments_enabled"));
            String pay_url = data.get("pay_url"); String amount_label = data.get("amount_label");
            PushSupport.createNotificationChannel(this);
            if (!"granted".equals(PushSupport.notificationPermissionState(this))) return;
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (manager == null) return;
            // Reminders with the same tag share one id and replace each other. A missing tag falls
            // back to the hash of "payment_reminder", masked non-negative.
            String channel = getString(R.string.notification_channel_id); Uri target = PushSupport.buildTargetUri(url); int notification_id = ((tag == null ? "payment_reminder" : tag).hashCode() & 0x7FFFFFFF);
            PendingIntent open = PendingIntent.getActivity(this, notification_id, new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            CompatNotificationBuilder builder = new CompatNotificationBuilder(this, channel);
            builder.notification.icon = R.drawable.ic_notification; builder.color = Color.rgb(22, 163, 74);
            builder.contentTitle = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(title, "Przypomnienie o płatności"));
            builder.contentText = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(body, "Sprawdź termin płatności za kurs w DriveDesk."));
            CompatBigTextStyle style = new CompatBigTextStyle(0);
            style.bigText = CompatNotificationBuilder.limitLength(PushSupport.nonBlankOr(body, "Sprawdź termin płatności za kurs w DriveDesk."));
            builder.setStyle(style);
            builder.priority = Notification.PRIORITY_HIGH; builder.category = Notification.CATEGORY_REMINDER; builder.visibility = Notification.VISIBILITY_PRIVATE;
            CompatNotificationBuilder publicBuilder = new CompatNotificationBuilder(this, channel);
            publicBuilder.notification.icon = R.drawable.ic_notification; publicBuilder.contentTitle = CompatNotificationBuilder.limitLength("DriveDesk"); publicBuilder.contentText = CompatNotificationBuilder.limitLength("Przypomnienie o rozliczeniu kursu.");
            builder.publicVersion = publicBuilder.build();
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.contentIntent = open;
            // Actions are added only when online payment is enabled and a non-blank pay URL
            // exists. The second action reuses the tap intent, so both the tap and the
            // "Rozliczenia" button open the same target.
            if (online_enabled && pay_url != null && !pay_url.trim().isEmpty()) {
                Uri payment = PushSupport.buildTargetUri(pay_url);
                PendingIntent openPayment = PendingIntent.getActivity(this, notification_id + 1, new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(payment).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // A trimmed, non-blank amount is shown in the button label. Otherwise a plain
                // label without an amount is used.
                builder.addAction(0, openPayment, amount_label == null || amount_label.trim().isEmpty() ? "Opłać BLIK-iem" : "Opłać BLIK (" + amount_label.trim() + ")");
                builder.addAction(0, open, "Rozliczenia");
            }
            try { manager.notify(notification_id, builder.build()); } catch (SecurityException ignored) { }
            return;
        }
        // Every other message type ends here, together with lesson reminders that could not be
        // posted.
        PushSupport.showReminderNotification(this, title, body, url, tag);
    }

    @Override
    public void onNewToken(String token) {
        // Each new token is handed straight to PushSupport.
        PushSupport.updateFcmToken(this, token);
    }
}
