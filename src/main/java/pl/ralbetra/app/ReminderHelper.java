/*
 * Static helpers for three jobs: probing the runtime for root, debugger and hooking signs; keeping
 * local lesson reminder alarms in step with lesson data; and building a full-screen PIN entry
 * layout. Scheduling, cancelling and fired-marking share the class lock and one SharedPreferences
 * file, osk360_local_reminders. In that file, scheduled_ids lists the lesson ids that currently
 * have alarms, and fired_ids is carried over between calls. Every alarm PendingIntent comes from
 * createAlarmIntent, so scheduling and cancelling derive the same request code from a lesson id
 * and match each other's alarms. Layout sizes pass through dp().
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Debug;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReminderHelper {

    /**
     * Fixed locations probed by checkEnvironment; finding any one of them marks the device as
     * rooted.
     */
    public static final String[] SU_BINARY_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/data/local/su", "/su/bin/su", "/magisk/.core"
    };

    /**
     * Runs four independent checks and folds them into a FlagPair. An attached or awaited
     * debugger, or a hooking library mapped into the process, sets tampered; an su binary at a
     * known path, or test-keys in the build tags, sets rooted. Failures inside a check are
     * swallowed, so one failing probe does not stop the rest, and an unreadable maps file simply
     * skips the hook check.
     */
    public static FlagPair checkEnvironment() {
        ArrayList<String> tripped = new ArrayList<>();
        boolean rooted = false;
        boolean tampered = false;

        try {
            // A throwable from the debugger probe is swallowed and leaves tampered unchanged.
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                tampered = true;
                tripped.add("debugger");
            }
        } catch (Throwable ignoredDebugger) {
        }

        // Stops at the first existing path, so rooted and its label are set at most once however
        // many paths exist.
        for (String path : SU_BINARY_PATHS) {
            try {
                if (new File(path).exists()) {
                    rooted = true;
                    tripped.add("su_binary");
                    break;
                }
            } catch (Throwable ignoredPath) {
            }
        }

        // test-keys in Build.TAGS means the system image was signed with test keys; this also
        // counts as rooted.
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            rooted = true;
            tripped.add("test_keys");
        }

        // Each line of /proc/self/maps describes one mapping of this process, so a loaded hooking
        // library shows up by its file name.
        File maps = new File("/proc/self/maps");
        if (maps.canRead()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(maps))) {
                String line;
                int scanned = 0;
                // At most 2000 lines are examined, blank ones included, and the scan ends at the
                // first match.
                while ((line = reader.readLine()) != null && scanned < 2000) {
                    scanned++;
                    if (line.isEmpty()) continue;
                    // Lowercasing with Locale.ROOT makes the match case-insensitive whatever the
                    // device language.
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.contains("frida-agent")
                            || lower.contains("frida-gadget")
                            || lower.contains("xposedbridge")
                            || lower.contains("liblsposed")) {
                        tripped.add("runtime_hook");
                        // A loaded hooking framework is reported like an attached debugger
                        tampered = true;
                        break;
                    }
                }
            } catch (Throwable ignoredMaps) {
            }
        }

        return new FlagPair(rooted, tampered);
    }

    /**
     * Rebuilds reminder alarms from a lesson payload. It cancels every alarm in scheduled_ids and
     * keeps lessons that pass the status, id and time-parse checks and fall in the window from one
     * minute ahead to seven days ahead. For each one it sets an alarm an hour before the start,
     * then stores the new id set. An error in one lesson only skips that lesson. Being
     * synchronized on the class, like cancelAllReminders and markFired, keeps their
     * read-modify-write of the shared sets from interleaving.
     */
    public static synchronized void scheduleReminders(JSONObject data, Context context) {
        if (context == null) return;
        // The application context is used because the PendingIntents and preferences outlive the
        // calling component.
        final Context appContext = context.getApplicationContext();
        final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        final SharedPreferences prefs = appContext.getSharedPreferences("osk360_local_reminders", Context.MODE_PRIVATE);
        // Copies are taken because sets returned by getStringSet must not be modified in place.
        final Set<String> previous = new HashSet<>(prefs.getStringSet("scheduled_ids", new HashSet<>()));
        final Set<String> fired = new HashSet<>(prefs.getStringSet("fired_ids", new HashSet<>()));

        // A bare intent with the same component, action and request code matches the stored
        // PendingIntent because extras are ignored when PendingIntents are compared, so each
        // earlier alarm is found and cancelled.
        for (String id : previous) {
            try {
                PendingIntent pending = createAlarmIntent(appContext, Long.parseLong(id), null);
                alarmManager.cancel(pending);
            } catch (Throwable ignored) {
            }
        }

        final String role = data.optString("role", "");

        // For role wlasciciel_osk, and below when lessons is missing, the old alarms stay
        // cancelled and scheduled_ids is dropped while fired_ids is left untouched.
        if ("wlasciciel_osk".equals(role)) {
            prefs.edit().remove("scheduled_ids").apply();
            return;
        }

        final String defaultPlace = data.optString("school_place", "");
        final JSONArray lessons = data.optJSONArray("lessons");
        if (lessons == null) {
            prefs.edit().remove("scheduled_ids").apply();
            return;
        }

        // Lesson dates and times are read as Europe/Warsaw wall-clock time, so alarms land on the
        // same instant whatever zone the device is in.
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
        final long nowMs = System.currentTimeMillis();
        final Set<String> newScheduled = new HashSet<>();

        // At most 12 alarms are set per call; lessons shown at once are not added to newScheduled
        // and do not count toward that cap.
        for (int i = 0; i < lessons.length() && newScheduled.size() < 12; i++) {
            final JSONObject lesson = lessons.optJSONObject(i);
            if (lesson == null) continue;
            final String status = lesson.optString("st", "");
            // Lessons whose st is cancelled, not_occurred or completed get no reminder; any other
            // or missing status is kept.
            if ("cancelled".equals(status) || "not_occurred".equals(status) || "completed".equals(status)) {
                continue;
            }
            final long lessonId = lesson.optLong("id", 0L);
            // Ids of zero or below, including a missing id, are skipped because the id drives both
            // the request code and the stored key.
            if (lessonId <= 0L) continue;

            String dateLabel;
            String startLabel;
            String endLabel;
            Date startDate;
            Date endDate;
            long startMs;
            long endMs;
            // d, s and e are joined into the yyyy-MM-dd HH:mm pattern; a missing field or an
            // unparsable value skips the lesson.
            try {
                dateLabel = lesson.getString("d");
                startLabel = lesson.getString("s");
                endLabel = lesson.getString("e");
                startDate = dateTimeFormat.parse(dateLabel + " " + startLabel);
                if (startDate == null) continue;
                startMs = startDate.getTime();
                endDate = dateTimeFormat.parse(dateLabel + " " + endLabel);
                if (endDate == null) continue;
                endMs = endDate.getTime();
            } catch (Throwable ignoredParse) {
                continue;
            }

            // Skips lessons that end within the next minute and lessons that start more than seven
            // days (604,800,000 ms) from now.
            if (endMs <= nowMs + 60_000L) continue;
            if (startMs > nowMs + 7L * 24L * 60L * 60L * 1000L) continue;

            final long reminderWindowMs = 60L * 60L * 1000L;
            try {
                String who;
                // For kursant the reminder names the instructor from ins; every other role gets
                // the student from stu.
                if ("kursant".equals(role)) {
                    who = LessonSchedule.shortName(lesson.optString("ins"));
                } else {
                    who = LessonSchedule.shortName(lesson.optString("stu"));
                }
                String place = lesson.optString("place", "");
                // An empty place, or the literal text null, falls back to the school_place from
                // the payload.
                if (place.isEmpty() || "null".equals(place)) {
                    place = defaultPlace;
                }
                String vehicle = lesson.optString("veh", "");
                if ("null".equals(vehicle)) vehicle = "";

                final String timeLabel = startLabel + "\u2013" + endLabel;
                final String idKey = String.valueOf(lessonId);
                // For a lesson starting at 14:00, the alarm is due at 13:00; if it is already
                // 13:20, triggerAt lies in the past, so the reminder is shown at once and no alarm
                // is set.
                final long triggerAt = startMs - reminderWindowMs;
                if (triggerAt <= nowMs) {
                    // Reminder time has already passed: show the notification right away
                    try {
                        LocalLessonReminderReceiver.showNow(appContext, lessonId, startMs, endMs, role, who, place, vehicle, timeLabel);
                    } catch (Throwable ignoredShow) {
                    }
                    continue;
                }

                // The extras carry everything the receiver needs to build the notification without
                // reloading lesson data.
                Intent intent = new Intent(appContext, LocalLessonReminderReceiver.class)
                        .setAction("pl.ralbetra.app.ACTION_LOCAL_LESSON_REMINDER")
                        .putExtra("lesson_id", lessonId)
                        .putExtra("start_ms", startMs)
                        .putExtra("end_ms", endMs)
                        .putExtra("role", role)
                        .putExtra("who", who)
                        .putExtra("place", place)
                        .putExtra("veh", vehicle)
                        .putExtra("time_label", timeLabel);

                PendingIntent pending = createAlarmIntent(appContext, lessonId, intent);
                // RTC_WAKEUP with setAndAllowWhileIdle lets the alarm wake the device at that
                // wall-clock time even while it is idle.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
                // Only lessons that got an alarm are recorded, so the next call cancels exactly
                // these.
                newScheduled.add(idKey);
            } catch (Throwable ignoredLesson) {
            }
        }

        // fired_ids is otherwise carried over unchanged; once it holds more than 60 ids, it is
        // emptied in full.
        if (fired.size() > 60) {
            fired.clear();
        }

        prefs.edit()
                .putStringSet("scheduled_ids", newScheduled)
                .putStringSet("fired_ids", fired)
                .apply();
    }

    /**
     * Cancels every alarm listed in scheduled_ids, then wipes the whole preference file. A missing
     * AlarmManager skips the cancelling but still wipes the file.
     */
    public static synchronized void cancelAllReminders(Context context) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        final SharedPreferences prefs = appContext.getSharedPreferences("osk360_local_reminders", Context.MODE_PRIVATE);
        final Set<String> scheduled = new HashSet<>(prefs.getStringSet("scheduled_ids", new HashSet<>()));
        if (alarmManager != null) {
            for (String id : scheduled) {
                try {
                    PendingIntent pending = createAlarmIntent(appContext, Long.parseLong(id), null);
                    alarmManager.cancel(pending);
                } catch (Throwable ignored) {
                }
            }
        }
        // commit writes synchronously, and clear removes every key in this file, fired_ids
        // included.
        prefs.edit().clear().commit();
    }

    /**
     * Adds one lesson id to fired_ids under the class lock shared with the scheduling methods.
     */
    public static synchronized void markFired(Context context, long lessonId) {
        final SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("osk360_local_reminders", Context.MODE_PRIVATE);
        final Set<String> fired = new HashSet<>(prefs.getStringSet("fired_ids", new HashSet<>()));
        fired.add(String.valueOf(lessonId));
        prefs.edit().putStringSet("fired_ids", fired).apply();
    }

    /**
     * Builds the broadcast PendingIntent for one lesson. A null intent yields a bare reminder
     * intent that matches an earlier alarm with the same request code, which is how the cancel
     * paths find alarms set before.
     */
    public static PendingIntent createAlarmIntent(Context context, long lessonId, Intent intent) {
        // Request code derived from the low 16 bits of the lesson id
        int requestCode = (int) ((0x52450000L | (lessonId & 0xFFFFL)) & 0x7FFFFFFFL);
        Intent finalIntent = intent != null
                ? intent
                : new Intent(context, LocalLessonReminderReceiver.class)
                .setAction("pl.ralbetra.app.ACTION_LOCAL_LESSON_REMINDER");
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with the
        // new ones; FLAG_IMMUTABLE stops holders of the PendingIntent from altering its intent.
        return PendingIntent.getBroadcast(context, requestCode, finalIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Converts dp to pixels with the screen density, rounded: 24 dp at density 2.75 gives 66 px.
     */
    public static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a white full-screen layout as a vertical column in a ScrollView. The column holds a
     * lock icon in a light circle, a title, a message, an initially empty error line, a PinPadView
     * wired to pinListener and an Anuluj button wired to cancelListener. Nothing is attached to
     * the window here.
     */
    public static UpdateDialogViews buildPinScreen(MainActivity activity, String title, String message,
                                           PinCompleteListener pinListener, View.OnClickListener cancelListener) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        // A clickable root consumes touches, so taps do not reach views beneath the PIN screen.
        root.setClickable(true);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(activity, 24), dp(activity, 36), dp(activity, 24), dp(activity, 20));
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_lock);
        icon.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 18));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#EAF1FF"));
        icon.setBackground(circle);
        content.addView(icon, new LinearLayout.LayoutParams(dp(activity, 76), dp(activity, 76)));

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(25f);
        Typeface bold = Typeface.DEFAULT_BOLD;
        titleView.setTypeface(bold);
        titleView.setTextColor(Color.parseColor("#0F172A"));
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(activity, 18), 0, dp(activity, 6));

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(15f);
        messageView.setTextColor(Color.parseColor("#475569"));
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(0f, 1.15f);

        TextView errorView = new TextView(activity);
        errorView.setTextSize(14f);
        errorView.setTypeface(bold);
        errorView.setTextColor(Color.parseColor("#991B1B"));
        errorView.setGravity(Gravity.CENTER);
        errorView.setPadding(0, dp(activity, 8), 0, dp(activity, 12));
        // The minimum height reserves room for the error line, so setting an error later does not
        // push the pad down.
        errorView.setMinHeight(dp(activity, 40));

        content.addView(titleView);
        content.addView(messageView);
        content.addView(errorView);

        PinPadView pinPad = new PinPadView(activity, false, pinListener);
        content.addView(pinPad.root);

        Button cancelButton = new Button(activity);
        cancelButton.setText("Anuluj");
        cancelButton.setAllCaps(false);
        cancelButton.setTextSize(15f);
        cancelButton.setTextColor(Color.parseColor("#334155"));
        cancelButton.setBackground(null);
        cancelButton.setStateListAnimator(null);
        cancelButton.setOnClickListener(cancelListener);
        content.addView(cancelButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 52)));

        // Only root, errorView and pinPad are returned; the caller attaches root and uses the
        // other two to show errors and drive the pad.
        return new UpdateDialogViews(root, errorView, pinPad);
    }

    /** Result of checkEnvironment: rooted, and tampered (a debugger or a hooking framework). */
    public static final class FlagPair {
        public final boolean rooted;
        public final boolean tampered;

        public FlagPair(boolean rooted, boolean tampered) {
            this.rooted = rooted;
            this.tampered = tampered;
        }

        /**
         * True when either flag is set.
         */
        public boolean isCompromised() {
            return rooted || tampered;
        }
    }
}
