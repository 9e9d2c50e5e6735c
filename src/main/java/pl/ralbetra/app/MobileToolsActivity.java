/*
 * Builds its screen in code: a padded vertical column with a title and five buttons, each given a
 * ToolsClickListener that carries the button's position in the labels array. The static handlers
 * take the activity and the clicked view. Three of them send the user to a system settings screen
 * through open, which turns a missing screen into a toast instead of a crash. One closes the
 * screen, and the live lesson handler reads the offline copy and asks LocalLessonReminderReceiver
 * to show the notification.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Phone tools opened from the web settings: live lesson test, notifications, autostart, battery. */
public final class MobileToolsActivity extends Activity {
    public static Intent intent(Context ctx) {
        return new Intent(ctx, MobileToolsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Twenty density-independent pixels in real pixels; at density 2.0 that is 40, and the top
        // gets twice that, 80.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad * 2, pad, pad);
        root.setBackgroundColor(Color.parseColor("#F4F6FB"));
        TextView title = new TextView(this);
        title.setText("Narz\u0119dzia telefonu");
        title.setTextSize(22);
        title.setTextColor(Color.parseColor("#0F172A"));
        root.addView(title);
        String[] labels = {"Poka\u017c powiadomienie jazdy", "Ustawienia powiadomie\u0144",
                "Autostart aplikacji", "Wy\u0142\u0105cz oszcz\u0119dzanie baterii", "Zamknij"};
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(this);
            button.setText(labels[i]);
            // Each listener gets the index i, 0 to 4, in the same order as the labels.
            button.setOnClickListener(new ToolsClickListener(this, i));
            root.addView(button);
        }
        setContentView(root);
    }

    /** Shows the live lesson notification for the user's next lesson that has not ended, as the tile does. */
    static void onTriggerLiveActivityClick(MobileToolsActivity activity, View v) {
        boolean shown = false;
        try {
            LessonSchedule lesson = LessonSchedule.fromJson(OfflineCopyStore.getInstance(activity).decryptPayload(),
                    System.currentTimeMillis());
            // The result of showNow decides whether the toast below appears, so a refused
            // notification is reported the same way as a missing copy.
            shown = LocalLessonReminderReceiver.showNow(activity, lesson.lessonId, lesson.startMillis, lesson.endMillis,
                    lesson.role, lesson.personName, lesson.place, lesson.vehicle, lesson.timeRange);
        } catch (Throwable ignored) {
            // No copy, or one that can't be read: the toast below.
        }
        if (!shown) Toast.makeText(activity, "Zaloguj si\u0119 i w\u0142\u0105cz powiadomienia, aby zobaczy\u0107 powiadomienie jazdy.", Toast.LENGTH_LONG).show();
    }

    static void onNotificationSettingsClick(MobileToolsActivity activity, View v) {
        open(activity, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    /** Phones without their own autostart screen get the app's details page. */
    static void openAutostartSettings(MobileToolsActivity activity, View v) {
        // The "package:" URI selects this app's own details page.
        open(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    static void enableBatteryExemption(MobileToolsActivity activity, View v) {
        open(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    static void finishActivity(MobileToolsActivity activity, View v) {
        activity.finish();
    }

    private static void open(Activity activity, Intent intent) {
        try {
            // Catching Throwable also covers the ActivityNotFoundException thrown when no activity
            // handles the intent.
            activity.startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText(activity, "Ten telefon nie ma takiego ekranu ustawie\u0144.", Toast.LENGTH_SHORT).show();
        }
    }
}
