/*
 * Draws the lessons widget from the encrypted offline copy without any network call. Broadcast
 * callbacks and the static refreshAll both move work to a new thread. Both reach render, which is
 * serialised on the class and first calls WidgetUpdater.updateAllWidgets. render then sizes each
 * widget instance by its minimum height. buildViews reads metadata and the decrypted schedule from
 * OfflineCopyStore and chooses a login prompt, the lesson rows, an empty message and a stale
 * notice. show fills the fixed row slots and sets the tap target to the role's calendar.
 */
package pl.ralbetra.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lessons widget, adapted to the user's role and rendered from the offline store.
 */
public final class OfflineWidgetProvider extends AppWidgetProvider {

    /** Maximum rows the widget can show (matches the four slots in the layout). */
    private static final int MAX_ROWS = 4;
    /**
     * Parallel arrays: index i in ROWS, TITLES and SUBS all address the same layout slot, so they
     * must keep the same length and order.
     */
    private static final int[] ROWS = { R.id.row1, R.id.row2, R.id.row3, R.id.row4 };
    private static final int[] TITLES = { R.id.number1_title, R.id.number2_title, R.id.number3_title, R.id.number4_title };
    private static final int[] SUBS = { R.id.number1_sub, R.id.number2_sub, R.id.number3_sub, R.id.number4_sub };

    @Override
    public void onEnabled(Context context) {
        // First widget placed: make sure the background refresh is scheduled.
        OfflineRefreshWorker.ensureScheduled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive past onUpdate's return until renderAndFinish calls
        // finish.
        refreshAsync(context, goAsync());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        refreshAsync(context, goAsync());
    }

    /** Brings every installed widget up to date on a background thread. */
    public static void refreshAll(Context context) {
        // Unlike refreshAsync there is no pending broadcast to finish, so any caller, such as the
        // completion screen, can use it.
        new Thread(() -> renderAllQuietly(context)).start();
    }

    /** Renders on a background thread, then finishes the broadcast's pending result. */
    private static void refreshAsync(Context context, BroadcastReceiver.PendingResult pending) {
        // Only the application context is handed to the thread, so the receiver's context is not
        // held after the broadcast.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> renderAndFinish(appContext, pending)).start();
    }

    private static void renderAllQuietly(Context context) {
        try { render(context.getApplicationContext()); } catch (Throwable ignored) {}
    }

    private static void renderAndFinish(Context context, BroadcastReceiver.PendingResult pending) {
        try { render(context); } catch (Throwable ignored) {}
        // Runs after render whether or not it threw, so the broadcast is always completed.
        pending.finish();
    }

    /** Renders every widget instance; synchronized so concurrent refreshes don't interleave. */
    private static synchronized void render(Context context) {
        try {
            // Any failure here is swallowed so the lessons widget below still renders.
            WidgetUpdater.updateAllWidgets(context);
        } catch (Throwable ignored) {
            // Failures here must not prevent rendering.
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, OfflineWidgetProvider.class);
        int[] widgetIds = manager.getAppWidgetIds(thisWidget);
        if (widgetIds.length == 0) {
            return;
        }
        for (int widgetId : widgetIds) {
            Bundle widgetOptions = manager.getAppWidgetOptions(widgetId);
            // 230 is the fallback height when no option is stored.
            int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 230);
            // Rows fit the height after 66 dp of chrome, at 60 dp each, clamped to 1–4: 230 gives
            // 164/60 = 2 rows, 310 gives 4, and 100 gives 0, raised to 1.
            int maxVisibleRows = Math.max(1, Math.min(MAX_ROWS, (minHeight - 66) / 60));
            // Each widget builds its own views because the row limit differs per size.
            RemoteViews views = buildViews(context, maxVisibleRows);
            if (views == null) {
                // A null layout ends the whole loop, so this and every later widget keep their
                // previous content in this pass.
                return;
            }
            manager.updateAppWidget(widgetId, views);
        }
    }


    /** Builds the widget layout; returns null when the stored data can't be read. */
    public static RemoteViews buildViews(Context context, int maxRows) {
        OfflineCopyStore store = OfflineCopyStore.getInstance(context);
        UserInfo meta = store.readMetadata();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lessons);
        if (meta == null) {
            // No stored metadata is treated as logged out: the tap target becomes /login and no
            // rows are shown.
            show(context, views, "OSK360", null, "Zaloguj się w aplikacji, aby zobaczyć najbliższe jazdy.", "", "/login", maxRows);
            return views;
        }
        try {
            String role = meta.role;
            // The current time is passed in so LessonSchedule can build its entries, heading and
            // today summary relative to now.
            LessonSchedule data = LessonSchedule.fromJson(store.decryptPayload(), System.currentTimeMillis());
            // Role picks the calendar: "instruktor" → /instructor/calendar, "wlasciciel_osk" →
            // /osk/calendar, anything else, including null, → /student/calendar.
            String path = "instruktor".equals(role) ? "/instructor/calendar" : "wlasciciel_osk".equals(role) ? "/osk/calendar" : "/student/calendar";
            // generatedAt is in seconds, hence the ×1000 below.
            boolean staleHeader = System.currentTimeMillis() > meta.staleAt;
            // The notice appears only once staleAt has passed, and names when the data was
            // generated, formatted in Polish short style.
            String stale = staleHeader
                ? "Dane z " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, new Locale("pl", "PL")).format(new Date(meta.generatedAt * 1000L)) + ". Połącz się z internetem."
                : "";
            // null hides the empty message in show; a non-null text shows it.
            String empty = data.entries.isEmpty() ? "Brak zaplanowanych jazd." : null;
            show(context, views, data.heading, data, empty, stale, path, maxRows);
            // Summary line under the list, hidden when empty.
            views.setTextViewText(R.id.today_summary, data.todaySummary);
            // Must come after show, which always hides today_summary; the summary reappears only
            // when it has text.
            views.setViewVisibility(R.id.today_summary, data.todaySummary.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
            return views;
        } catch (Exception ignored) {
            // Any failure reading or decrypting the stored data gives null, and render then leaves
            // widgets unchanged.
            return null;
        }
    }

    private static void show(Context context, RemoteViews views, String heading, LessonSchedule data, String empty, String stale, String path, int maxRows) {
        views.setTextViewText(R.id.schedule_heading, heading);
        views.setViewVisibility(R.id.today_summary, android.view.View.GONE);
        for (int i = 0; i < ROWS.length; i++) {
            // A slot is filled only when an entry exists and i is under maxRows: 3 entries with
            // maxRows 2 show rows 1–2 and hide 3–4.
            if (data != null && i < data.entries.size() && i < maxRows) {
                ScheduleEntry entry = data.entries.get(i);
                views.setTextViewText(TITLES[i], entry.title);
                views.setTextViewText(SUBS[i], entry.subtitle);
                views.setViewVisibility(SUBS[i], entry.subtitle.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
                // Completed lessons get their own row background so they stand apart from upcoming
                // ones.
                views.setInt(ROWS[i], "setBackgroundResource", entry.completed
                    ? R.drawable.bg_lesson_item_completed : R.drawable.bg_lesson_item);
                views.setViewVisibility(ROWS[i], android.view.View.VISIBLE);
            } else {
                views.setViewVisibility(ROWS[i], android.view.View.GONE);
            }
        }
        views.setViewVisibility(R.id.empty_text, empty == null ? android.view.View.GONE : android.view.View.VISIBLE);
        if (empty != null) views.setTextViewText(R.id.empty_text, empty);
        views.setViewVisibility(R.id.stale_notice, stale.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        // The text is set even when empty, so an old notice never lingers while hidden.
        views.setTextViewText(R.id.stale_notice, stale);
        // Taps open MainActivity with a VIEW intent whose URL ends in the role-specific path;
        // SINGLE_TOP lets an existing top instance receive it.
        Intent open = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://driving-school.example" + path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE keeps the widget host from changing the intent; FLAG_UPDATE_CURRENT
        // refreshes an existing matching PendingIntent with these extras.
        views.setOnClickPendingIntent(R.id.open_calendar, PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
