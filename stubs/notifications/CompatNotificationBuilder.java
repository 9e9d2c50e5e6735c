// Stand-in for androidx.core.app.NotificationCompat.Builder (AAR-only library), field and setter surface, handing on to android.app.Notification.Builder.
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public final class CompatNotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    /** Holds icon, when, flags, defaults and vibrate, as in NotificationCompat. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int color;
    public int priority;
    public String category;
    public int visibility;
    public Notification publicVersion;
    public long timeoutAfter;
    private CompatBigTextStyle style;
    private boolean showWhen = true;
    private boolean usesChronometer;
    private int progress = -1;
    private final Bundle extras = new Bundle();
    private final Bundle pendingExtras = new Bundle();
    private final ArrayList<Notification.Action> actions = new ArrayList<>();

    public CompatNotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** NotificationCompat's limitCharSequenceLength: texts are cut at 5120 characters. */
    public static CharSequence limitLength(CharSequence text) {
        if (text == null) return null;
        return text.length() > MAX_CHARSEQUENCE_LENGTH ? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : text;
    }

    public CompatNotificationBuilder setStyle(CompatBigTextStyle style) {
        this.style = style;
        return this;
    }

    public CompatNotificationBuilder setFlag(int mask, boolean value) {
        if (value) notification.flags |= mask; else notification.flags &= ~mask;
        return this;
    }

    public CompatNotificationBuilder setDefaults(int defaults) {
        // Only the defaults value is stored, unlike NotificationCompat, which also sets
        // FLAG_SHOW_LIGHTS when the defaults include DEFAULT_LIGHTS.
        notification.defaults = defaults;
        return this;
    }

    public CompatNotificationBuilder addAction(int icon, PendingIntent intent, CharSequence title) {
        actions.add(new Notification.Action.Builder(
                icon == 0 ? null : Icon.createWithResource(context, icon), limitLength(title), intent).build());
        return this;
    }

    /** Starts the ongoing live notification: the small icon is the app's own icon. */
    public CompatNotificationBuilder beginOngoing() {
        notification.icon = context.getApplicationInfo().icon;
        return this;
    }

    public CompatNotificationBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public CompatNotificationBuilder setTitle(CharSequence title) {
        contentTitle = limitLength(title);
        return this;
    }

    public CompatNotificationBuilder setText(CharSequence text) {
        contentText = limitLength(text);
        return this;
    }

    public CompatNotificationBuilder setOnlyAlertOnce() {
        return setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
    }

    public CompatNotificationBuilder setCategory() {
        // The category is always CATEGORY_EVENT here, while NotificationCompat's setCategory takes
        // the category as an argument.
        category = Notification.CATEGORY_EVENT;
        return this;
    }

    public CompatNotificationBuilder setVisibilityPublic() {
        visibility = Notification.VISIBILITY_PUBLIC;
        return this;
    }

    public CompatNotificationBuilder setOngoing() {
        return setFlag(Notification.FLAG_ONGOING_EVENT, true);
    }

    public CompatNotificationBuilder setAutoCancel(boolean autoCancel) {
        return setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
    }

    public CompatNotificationBuilder setShowWhenOff() {
        showWhen = false;
        return this;
    }

    /** Determinate progress out of 100. */
    public CompatNotificationBuilder setProgress(int percent) {
        progress = percent;
        return this;
    }

    public CompatNotificationBuilder setTimeoutAfter(long durationMs) {
        timeoutAfter = durationMs;
        return this;
    }

    public CompatNotificationBuilder setContentIntent(PendingIntent intent) {
        contentIntent = intent;
        return this;
    }

    public CompatNotificationBuilder setUsesChronometer() {
        usesChronometer = true;
        return this;
    }

    public CompatNotificationBuilder setWhen(long when) {
        notification.when = when;
        return this;
    }

    /** Asks for a promoted ongoing notification; applyExtras adds the request to the extras. */
    public CompatNotificationBuilder setPromotedFlag() {
        pendingExtras.putBoolean("android.requestPromotedOngoing", true);
        return this;
    }

    public CompatNotificationBuilder applyExtras() {
        extras.putAll(pendingExtras);
        return this;
    }

    public Notification build() {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        // From the notification this reads only when, icon, vibrate, defaults and the ongoing,
        // only-alert-once and auto-cancel flags, while NotificationCompat also passes on its
        // lights, ticker text and delete intent.
        b.setWhen(notification.when)
                .setSmallIcon(notification.icon)
                .setVibrate(notification.vibrate)
                .setDefaults(notification.defaults)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setColor(color)
                .setPriority(priority)
                .setCategory(category)
                .setVisibility(visibility)
                .setPublicVersion(publicVersion)
                .setShowWhen(showWhen)
                .setUsesChronometer(usesChronometer);
        // The maximum is fixed at 100 and the bar is never indeterminate, while
        // NotificationCompat's setProgress takes both the maximum and the indeterminate flag.
        if (progress >= 0) b.setProgress(100, progress, false);
        if (timeoutAfter > 0 && Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(timeoutAfter);
        // Only the big text reaches the platform style, while NotificationCompat.BigTextStyle also
        // carries a big content title and summary text.
        if (style != null) b.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        for (Notification.Action action : actions) b.addAction(action);
        if (!extras.isEmpty()) b.addExtras(extras);
        return b.build();
    }
}
