package pl.ralbetra.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.util.UUID;

import notifications.CompatBigTextStyle;
import notifications.CompatNotificationBuilder;

import org.json.JSONObject;

/**
 * Push glue shared by MainActivity, Osk360MessagingService and the receivers: the installation id
 * and token version sent with the token registration, the push device binding ({id, secret}) the
 * web session hands back, the stored FCM token, the notification channel and permission state, and
 * the two plain notifications (generic reminder, lesson action result). Everything is kept in
 * Osk360MessagingService.preferences.
 */
public final class PushSupport {
    private static final String APP_URL = "https://driving-school.example";
    private static final String INSTALLATION_ID = "installation_id";
    private static final String TOKEN_VERSION = "token_version";
    private static final String BINDING = "push_binding";

    private PushSupport() {}

    /** Run at start: the push channel exists before anything is posted. */
    public static void prepare(Context context) {
        createNotificationChannel(context);
    }

    /** A random id made once per installation; the web session binds the token to it. */
    public static synchronized String getOrCreateInstallationId(Context context) {
        SharedPreferences preferences = Osk360MessagingService.preferences(context);
        String id = preferences.getString(INSTALLATION_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALLATION_ID, id).apply();
        }
        return id;
    }

    /**
     * "granted" when the app may post into the push channel; otherwise "denied" (no
     * POST_NOTIFICATIONS permission, API 33+), "disabled" (notifications off for the app) or
     * "channel_blocked" (the push channel switched off).
     */
    public static String notificationPermissionState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return "denied";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return "disabled";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(context.getString(R.string.notification_channel_id));
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return "channel_blocked";
        }
        return "granted";
    }

    /** Takes the next token version (1, 2, ...); the counter is stored, so it keeps rising across restarts. */
    public static synchronized int nextTokenVersion(Context context) {
        SharedPreferences preferences = Osk360MessagingService.preferences(context);
        int version = preferences.getInt(TOKEN_VERSION, 0) + 1;
        preferences.edit().putInt(TOKEN_VERSION, version).apply();
        return version;
    }

    /**
     * Stores the push device binding the web session returned for the registration of token
     * version {@code version}. It is accepted only with a non-blank id and secret and only for the
     * current token version, so a late answer to a superseded registration cannot replace it.
     */
    public static synchronized boolean acceptBinding(Context context, JSONObject binding, long version) {
        String id = binding.optString("id").trim();
        String secret = binding.optString("secret").trim();
        if (id.isEmpty() || secret.isEmpty()) return false;
        SharedPreferences preferences = Osk360MessagingService.preferences(context);
        if (version != preferences.getInt(TOKEN_VERSION, 0)) return false;
        try {
            JSONObject stored = new JSONObject().put("id", id).put("secret", secret).put("version", version);
            preferences.edit().putString(BINDING, stored.toString()).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The stored binding as {id, secret}, or null when there is none. */
    public static synchronized JSONObject loadBinding(Context context) {
        String raw = Osk360MessagingService.preferences(context).getString(BINDING, null);
        if (raw == null) return null;
        try {
            JSONObject stored = new JSONObject(raw);
            if (stored.optString("id").isEmpty() || stored.optString("secret").isEmpty()) return null;
            return new JSONObject().put("id", stored.getString("id")).put("secret", stored.getString("secret"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Forgets the stored binding if it is still the one with this id. */
    public static synchronized void clearBindingForId(Context context, String id) {
        JSONObject binding = loadBinding(context);
        if (binding != null && binding.optString("id").equals(id)) {
            Osk360MessagingService.preferences(context).edit().remove(BINDING).apply();
        }
    }

    /** Stores the FCM token; MainActivity listens for fcm_token and registers the new token. */
    public static void updateFcmToken(Context context, String token) {
        if (token == null || token.isEmpty()) return;
        Osk360MessagingService.preferences(context).edit().putString(Osk360MessagingService.FCM_TOKEN, token).apply();
    }

    /** The push channel (R.string.notification_channel_id); creating an existing channel changes nothing. */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.notification_channel_id),
                "Powiadomienia", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Potwierdzenia logowania, alerty bezpieczeństwa i przypomnienia o jazdach.");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * The page a notification opens: an app-host https link as it is, a path ("/student/calendar")
     * on the app host, anything else (missing, foreign, other scheme) the app's start page.
     */
    public static Uri buildTargetUri(String url) {
        String value = url == null ? "" : url.trim();
        if (value.startsWith("/") && !value.startsWith("//")) return Uri.parse(APP_URL + value);
        Uri uri = Uri.parse(value);
        return PinCalendarHelper.isTrustedHostUrl(uri) ? uri : Uri.parse(APP_URL + "/");
    }

    public static String nonBlankOr(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * The generic notification. A tag names it, so a later one with the same tag replaces it; an
     * untagged one is always new. Nothing is shown without a title or a body.
     */
    public static void showReminderNotification(Context context, String title, String body, String url, String tag) {
        if (nonBlankOr(title, "").isEmpty() && nonBlankOr(body, "").isEmpty()) return;
        createNotificationChannel(context);
        if (!"granted".equals(notificationPermissionState(context))) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        String channel = context.getString(R.string.notification_channel_id);
        int id = (tag == null ? "reminder:" + System.currentTimeMillis() : tag).hashCode() & 0x7FFFFFFF;
        CompatNotificationBuilder builder = new CompatNotificationBuilder(context, channel);
        builder.notification.icon = R.drawable.ic_notification; builder.color = Color.rgb(37, 99, 235);
        builder.contentTitle = CompatNotificationBuilder.limitLength(nonBlankOr(title, "DriveDesk"));
        builder.contentText = CompatNotificationBuilder.limitLength(nonBlankOr(body, ""));
        CompatBigTextStyle style = new CompatBigTextStyle(0);
        style.bigText = CompatNotificationBuilder.limitLength(nonBlankOr(body, ""));
        builder.setStyle(style);
        builder.priority = Notification.PRIORITY_HIGH; builder.category = Notification.CATEGORY_REMINDER; builder.visibility = Notification.VISIBILITY_PRIVATE;
        CompatNotificationBuilder publicBuilder = new CompatNotificationBuilder(context, channel);
        publicBuilder.notification.icon = R.drawable.ic_notification; publicBuilder.contentTitle = "DriveDesk"; publicBuilder.contentText = "Nowe powiadomienie.";
        builder.publicVersion = publicBuilder.build();
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.contentIntent = openIntent(context, id, url);
        try { manager.notify(id, builder.build()); } catch (SecurityException ignored) { }
    }

    /**
     * Puts {@code text} in place of notification {@code id} (a lesson reminder answered from its
     * buttons); tapping it opens {@code url}. It does not sound again.
     */
    public static void showNotification(Context context, String text, String url, int id) {
        createNotificationChannel(context);
        if (!"granted".equals(notificationPermissionState(context))) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        CompatNotificationBuilder builder = new CompatNotificationBuilder(context, context.getString(R.string.notification_channel_id));
        builder.notification.icon = R.drawable.ic_notification; builder.color = Color.rgb(37, 99, 235);
        builder.contentTitle = "DriveDesk";
        builder.contentText = CompatNotificationBuilder.limitLength(text);
        CompatBigTextStyle style = new CompatBigTextStyle(0);
        style.bigText = CompatNotificationBuilder.limitLength(text);
        builder.setStyle(style);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true); builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.contentIntent = openIntent(context, id, url);
        try { manager.notify(id, builder.build()); } catch (SecurityException ignored) { }
    }

    private static PendingIntent openIntent(Context context, int requestCode, String url) {
        return PendingIntent.getActivity(context, requestCode, new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(buildTargetUri(url)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
