// Stand-in for androidx.core.app.NotificationCompat.BigTextStyle (AAR-only library), field and setter surface; built into Notification.BigTextStyle by CompatNotificationBuilder.
package notifications;

public final class CompatBigTextStyle {
    /** Style kind of the merged style class; 0 is big text, the only kind the app uses. */
    public final int kind;
    public CharSequence bigText;

    public CompatBigTextStyle() {
        this(0);
    }

    public CompatBigTextStyle(int kind) {
        this.kind = kind;
    }

    public CompatBigTextStyle setBigText(CharSequence text) {
        bigText = CompatNotificationBuilder.limitLength(text);
        return this;
    }
}
