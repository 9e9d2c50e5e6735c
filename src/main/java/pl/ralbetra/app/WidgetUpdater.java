/*
 * Rebuilds every home-screen widget of the app from the schedule stored offline, and holds the
 * text and number formatting the widgets share. updateAllWidgets finds the installed widgets of
 * each provider and decrypts and parses the stored payload into a LessonSchedule once. It then
 * picks role-based deep links into MainActivity and hands the same schedule to one RemoteViews
 * builder per widget type. Each builder treats a null schedule as the logged-out state and shows a
 * sign-in prompt. When countdown widgets exist, a one-shot alarm is set for the next lesson
 * boundary, and isWeakPin is a separate PIN check that no code here calls.
 */
package pl.ralbetra.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import app.compat.CompatUtils;

import java.util.Locale;

public abstract class WidgetUpdater {
    /**
     * Short Polish weekday labels, Monday first; index i lines up with index i of the three id
     * arrays below and of schedule.dayCounts, so all of them must keep the same order and a length
     * of seven.
     */
    public static final String[] dayNames = {"Pn", "Wt", "Śr", "Cz", "Pt", "Sb", "Nd"};
    public static final int[] dayCellIds = {
            R.id.week_cell_mon,
            R.id.week_cell_tue,
            R.id.week_cell_wed,
            R.id.week_cell_thu,
            R.id.week_cell_fri,
            R.id.week_cell_sat,
            R.id.week_cell_sun
    };
    public static final int[] dayNameIds = {
            R.id.week_name_mon,
            R.id.week_name_tue,
            R.id.week_name_wed,
            R.id.week_name_thu,
            R.id.week_name_fri,
            R.id.week_name_sat,
            R.id.week_name_sun
    };
    public static final int[] dayValueIds = {
            R.id.week_value_mon,
            R.id.week_value_tue,
            R.id.week_value_wed,
            R.id.week_value_thu,
            R.id.week_value_fri,
            R.id.week_value_sat,
            R.id.week_value_sun
    };
    public static final int[] minuteOptions = {0, 5, 15, 30};
    /**
     * Fixed request code for the countdown tick broadcast, so each new schedule updates or cancels
     * the same alarm instead of adding another.
     */
    private static final int REQUEST_TICK = 77;

    /**
     * Synchronized on the class, so overlapping refreshes run one at a time and cannot interleave
     * their widget updates or alarm changes.
     */
    public static synchronized void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] nextIds = manager.getAppWidgetIds(new ComponentName(context, NextLessonWidgetProvider.class));
        int[] weekIds = manager.getAppWidgetIds(new ComponentName(context, WeekWidgetProvider.class));
        int[] stripIds = manager.getAppWidgetIds(new ComponentName(context, StripWidgetProvider.class));
        int[] countdownIds = manager.getAppWidgetIds(new ComponentName(context, CountdownWidgetProvider.class));
        int[] progressIds = manager.getAppWidgetIds(new ComponentName(context, StudentProgressWidgetProvider.class));
        int[] instructorDayIds = manager.getAppWidgetIds(new ComponentName(context, InstructorDayWidgetProvider.class));
        int[] navigationIds = manager.getAppWidgetIds(new ComponentName(context, NavigationShortcutWidgetProvider.class));
        // With no widgets installed there is nothing to draw, and returning here also skips
        // reading and decrypting the store.
        if (nextIds.length + weekIds.length + stripIds.length + countdownIds.length + progressIds.length
                + instructorDayIds.length + navigationIds.length == 0) {
            return;
        }

        OfflineCopyStore store = OfflineCopyStore.getInstance(context);
        UserInfo user = store.readMetadata();
        LessonSchedule schedule = null;
        // Without stored user metadata the schedule stays null, which every builder renders as the
        // logged-out state.
        if (user != null) {
            try {
                schedule = LessonSchedule.fromJson(store.decryptPayload(), System.currentTimeMillis());
            } catch (Exception ignored) {
                // If the payload fails to decrypt or parse, every widget keeps what it last
                // showed, and the alarm is neither set nor cancelled.
                return;
            }
        }

        // Maps the stored role to a URL segment: instruktor becomes instructor, wlasciciel_osk
        // becomes osk, and anything else, including no user, becomes student.
        String role = user != null ? user.role : "student";
        String roleSegment = "student";
        if ("instruktor".equals(role)) roleSegment = "instructor";
        else if ("wlasciciel_osk".equals(role)) roleSegment = "osk";
        // Both links point to /login when logged out; otherwise an instructor gets
        // /instructor/calendar and /instructor/dashboard, and only the progress widget uses the
        // dashboard link.
        PendingIntent calendarIntent = activityIntent(context, user == null ? "/login" : "/" + roleSegment + "/calendar");
        PendingIntent dashboardIntent = activityIntent(context, user == null ? "/login" : "/" + roleSegment + "/dashboard");

        for (int widgetId : nextIds) {
            manager.updateAppWidget(widgetId, nextLessonViews(context, schedule, calendarIntent));
        }
        for (int widgetId : weekIds) {
            manager.updateAppWidget(widgetId, weekViews(context, schedule, calendarIntent));
        }
        for (int widgetId : stripIds) {
            manager.updateAppWidget(widgetId, stripViews(context, schedule, calendarIntent));
        }
        for (int widgetId : countdownIds) {
            manager.updateAppWidget(widgetId, countdownViews(context, schedule, calendarIntent));
        }
        for (int widgetId : progressIds) {
            manager.updateAppWidget(widgetId, progressViews(context, schedule, dashboardIntent));
        }
        for (int widgetId : instructorDayIds) {
            manager.updateAppWidget(widgetId, instructorDayViews(context, schedule, calendarIntent));
        }
        for (int widgetId : navigationIds) {
            manager.updateAppWidget(widgetId, navigationViews(context, schedule, calendarIntent));
        }
        // The alarm is set or cleared only while a countdown widget is installed; with none, any
        // earlier alarm is left as it was.
        if (countdownIds.length > 0) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    PendingIntent pending = PendingIntent.getBroadcast(
                            context,
                            REQUEST_TICK,
                            new Intent(context, WidgetTickReceiver.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    long now = System.currentTimeMillis();
                    long target = 0;
                    // Refresh the countdown when the lesson starts, or when it ends if it is already running.
                    if (schedule != null && schedule.startMillis != 0) {
                        target = schedule.startMillis > now ? schedule.startMillis : schedule.endMillis;
                    }
                    // target stays 0 when there is no lesson and becomes a past end time once the
                    // lesson is over, so both cases cancel the pending tick.
                    if (target <= now) {
                        alarmManager.cancel(pending);
                    } else {
                        // Fires two seconds after the boundary, so the next refresh runs once the
                        // start or end time has passed; RTC is the non-wakeup wall-clock type, and
                        // setAndAllowWhileIdle still lets the alarm fire while the device is idle.
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, target + 2000, pending);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Next-lesson card with three states: a null schedule asks the user to log in, an empty
     * timeRange means nothing is planned, and otherwise the split time range fills the day and
     * time lines.
     */
    public static RemoteViews nextLessonViews(Context context, LessonSchedule schedule, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_next_lesson);
        views.setTextViewText(R.id.next_lesson_title, "NASTĘPNA JAZDA");

        if (schedule == null) {
            views.setTextViewText(R.id.next_lesson_day, "JazdaPlus");
            views.setTextViewText(R.id.next_lesson_time, "Zaloguj się");
            views.setTextViewText(R.id.next_lesson_person, "w aplikacji, aby zobaczyć jazdy");
            views.setTextViewText(R.id.next_lesson_vehicle, "");
        } else if (schedule.timeRange.isEmpty()) {
            views.setTextViewText(R.id.next_lesson_day, "Brak jazd");
            views.setTextViewText(R.id.next_lesson_time, "—");
            views.setTextViewText(R.id.next_lesson_person, "Nic nie jest zaplanowane");
            views.setTextViewText(R.id.next_lesson_vehicle, "");
        } else {
            // timeRange is split on an en dash, so 08:00–09:30 shows 08:00 as the time and appends
            // " · do 09:30" to the day label; without a dash only the day label is shown.
            String[] parts = schedule.timeRange.split("–");
            views.setTextViewText(R.id.next_lesson_day,
                    schedule.dayLabel + (parts.length > 1 ? " · do " + parts[1] : ""));
            views.setTextViewText(R.id.next_lesson_time, parts[0]);
            views.setTextViewText(R.id.next_lesson_person, schedule.personName);
            views.setTextViewText(R.id.next_lesson_vehicle, schedule.vehicle);
        }
        // The vehicle line is set to GONE when logged out or when no vehicle is known, so its
        // empty text takes no space.
        views.setViewVisibility(R.id.next_lesson_vehicle, schedule != null && !schedule.vehicle.isEmpty() ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.next_lesson_root, intent);
        return views;
    }

    /**
     * Week grid: fills all seven day cells with names and counts, gives the cell at todayIndex its
     * own background and colours, and sums up the next lesson in the footer.
     */
    public static RemoteViews weekViews(Context context, LessonSchedule schedule, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_week);
        views.setTextViewText(R.id.week_title, schedule == null ? "JazdaPlus · tydzień" : schedule.weekLabel);
        views.setTextViewText(R.id.week_subtitle,
                schedule == null ? "Zaloguj się" : schedule.weekCount + " " + lessonWord(schedule.weekCount));

        for (int index = 0; index < 7; index++) {
            views.setTextViewText(dayNameIds[index], dayNames[index]);
            views.setTextViewText(dayValueIds[index], schedule == null ? "–" : String.valueOf(schedule.dayCounts[index]));
            // A todayIndex outside 0–6 matches no cell, so every cell keeps the normal style.
            boolean today = schedule != null && index == schedule.todayIndex;
            views.setInt(dayCellIds[index], "setBackgroundResource", today
                    ? R.drawable.widget_day_cell_today
                    : R.drawable.widget_day_cell_bg);
            views.setTextColor(dayNameIds[index], today ? 0xFF1D4ED8 : 0xFFE0E9FF);
            views.setTextColor(dayValueIds[index], today ? 0xFF0F172A : 0xFFFFFFFF);
        }

        views.setTextViewText(R.id.week_footer,
                schedule == null ? "Dane pojawią się po zalogowaniu."
                        : schedule.timeRange.isEmpty()
                        ? "Brak zaplanowanych jazd."
                        : "Następna: " + schedule.dayLabel + ", " + schedule.timeRange + (schedule.personName.isEmpty() ? "" : " · " + schedule.personName));
        views.setOnClickPendingIntent(R.id.week_root, intent);
        return views;
    }

    /**
     * One-line strip with today's lesson count as the big number and the next lesson, if any,
     * below it; when logged out it shows a dash and a sign-in hint.
     */
    public static RemoteViews stripViews(Context context, LessonSchedule schedule, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_strip);
        if (schedule == null) {
            views.setTextViewText(R.id.strip_count, "–");
            views.setTextViewText(R.id.strip_day, "JazdaPlus");
            views.setTextViewText(R.id.strip_next, "Zaloguj się w aplikacji");
        } else {
            views.setTextViewText(R.id.strip_count, String.valueOf(schedule.todayCount));
            // A count of 0 reads "Dziś bez jazd", and a count of 3 reads "Dziś: 3 jazdy" through
            // lessonWord.
            views.setTextViewText(R.id.strip_day, schedule.todayCount == 0
                    ? "Dziś bez jazd"
                    : "Dziś: " + schedule.todayCount + " " + lessonWord(schedule.todayCount));
            views.setTextViewText(R.id.strip_next, schedule.timeRange.isEmpty()
                    ? "Brak zaplanowanych jazd"
                    : "Następna: " + schedule.dayLabel + ", " + schedule.timeRange + (schedule.personName.isEmpty() ? "" : " · " + schedule.personName));
        }
        views.setOnClickPendingIntent(R.id.strip_root, intent);
        return views;
    }

    /**
     * Counts down to the next lesson's start, or to its end while schedule.ongoing is set.
     */
    public static RemoteViews countdownViews(Context context, LessonSchedule schedule, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_countdown);
        long now = System.currentTimeMillis();
        // A lesson counts only if it has a start time and its end has not passed, so a finished
        // lesson falls into the "Brak jazd" state.
        boolean hasTarget = schedule != null && schedule.startMillis > 0 && schedule.endMillis >= now;
        // Both views are reset first so the text variant is the default, and the chronometer
        // replaces it only on API 24 and above.
        views.setViewVisibility(R.id.countdown_chrono, View.GONE);
        views.setViewVisibility(R.id.countdown_main, View.VISIBLE);

        if (schedule == null) {
            views.setTextViewText(R.id.countdown_label, "DO JAZDY");
            views.setTextViewText(R.id.countdown_main, "Zaloguj się");
            views.setTextViewText(R.id.countdown_detail, "w aplikacji, aby zobaczyć jazdy");
            views.setTextViewText(R.id.countdown_vehicle, "");
        } else if (!hasTarget) {
            views.setTextViewText(R.id.countdown_label, "DO JAZDY");
            views.setTextViewText(R.id.countdown_main, "Brak jazd");
            views.setTextViewText(R.id.countdown_detail, "Nic nie jest zaplanowane");
            views.setTextViewText(R.id.countdown_vehicle, "");
        } else {
            // While a lesson is ongoing the count runs to its end, otherwise to its start; a start
            // 90 minutes away gives remaining 5,400,000 ms and the text "za 1 godz. 30 min".
            long target = schedule.ongoing ? schedule.endMillis : schedule.startMillis;
            views.setTextViewText(R.id.countdown_label, schedule.ongoing ? "TRWA JAZDA" : "DO JAZDY");
            views.setTextViewText(R.id.countdown_detail, schedule.timeRange + (schedule.personName.isEmpty() ? "" : " · " + schedule.personName));
            views.setTextViewText(R.id.countdown_vehicle, schedule.vehicle);

            long remaining = target - now;
            views.setTextViewText(R.id.countdown_main, formatRemaining(remaining, schedule.ongoing));
            // The static text above still serves as the fallback; from API 24 a countdown
            // chronometer replaces it and keeps ticking on screen between refreshes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                views.setViewVisibility(R.id.countdown_chrono, View.VISIBLE);
                views.setViewVisibility(R.id.countdown_main, View.GONE);
                CompatUtils.setCountDownView(views);
                // Chronometer bases use the elapsed-realtime clock, so the wall-clock remaining
                // time is added to elapsedRealtime to put zero at the target moment.
                views.setChronometer(R.id.countdown_chrono, SystemClock.elapsedRealtime() + remaining, null, true);
            }
        }
        // The vehicle text is hidden whenever there is no lesson to count to, even if the schedule
        // names a vehicle.
        views.setViewVisibility(R.id.countdown_vehicle, schedule == null || schedule.vehicle.isEmpty() || !hasTarget ? View.GONE : View.VISIBLE);
        views.setOnClickPendingIntent(R.id.countdown_root, intent);
        return views;
    }

    /**
     * Course-progress card with three states: logged out, a schedule without summary data, and a
     * full summary with hours, PKK status and a payment chip.
     */
    public static RemoteViews progressViews(Context context, LessonSchedule schedule, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_progress);
        if (schedule == null) {
            views.setTextViewText(R.id.progress_title, "Zaloguj się");
            views.setTextViewText(R.id.progress_label, "");
            views.setProgressBar(R.id.progress_bar, 100, 0, false);
            views.setViewVisibility(R.id.progress_pkk, View.GONE);
            views.setTextViewText(R.id.progress_payment_chip, "Otwórz JazdaPlus, aby pobrać postęp kursu");
            views.setInt(R.id.progress_payment_chip, "setBackgroundResource", R.drawable.widget_chip_red);
            views.setTextColor(R.id.progress_payment_chip, 0xFF92400E);
            views.setOnClickPendingIntent(R.id.progress_root, intent);
            return views;
        }

        // Without summary data the card falls back to today's lesson count on a green chip, with
        // an empty bar.
        if (!schedule.hasSummary) {
            views.setTextViewText(R.id.progress_title, "Widżet kursanta");
            views.setTextViewText(R.id.progress_label, "");
            views.setProgressBar(R.id.progress_bar, 100, 0, false);
            views.setViewVisibility(R.id.progress_pkk, View.GONE);
            views.setTextViewText(R.id.progress_payment_chip, "Dziś: " + schedule.todayCount + " " + lessonWord(schedule.todayCount));
            views.setInt(R.id.progress_payment_chip, "setBackgroundResource", R.drawable.widget_chip_green);
            views.setTextColor(R.id.progress_payment_chip, 0xFF166534);
            views.setOnClickPendingIntent(R.id.progress_root, intent);
            return views;
        }

        int progress = 0;
        if (schedule.hoursTotal > 0) {
            // Percentage of hours done, capped at 100, so 45 done out of 30 shows 100; a total of
            // zero or less leaves it at 0 instead of dividing by zero.
            progress = (int) Math.min(100, Math.round((schedule.hoursDone / schedule.hoursTotal) * 100));
        }
        views.setTextViewText(R.id.progress_title, formatOneDecimal(schedule.hoursDone) + " / " + formatOneDecimal(schedule.hoursTotal) + " h");
        views.setTextViewText(R.id.progress_label, progress + "%");
        views.setProgressBar(R.id.progress_bar, 100, progress, false);
        views.setViewVisibility(R.id.progress_pkk, View.VISIBLE);
        if (schedule.pkkReady) {
            views.setTextViewText(R.id.progress_pkk, "PKK gotowy");
            views.setInt(R.id.progress_pkk, "setBackgroundResource", R.drawable.widget_chip_green);
            views.setTextColor(R.id.progress_pkk, 0xFF166534);
        } else {
            views.setTextViewText(R.id.progress_pkk, "Uzupełnij PKK");
            views.setInt(R.id.progress_pkk, "setBackgroundResource", R.drawable.widget_chip_red);
            views.setTextColor(R.id.progress_pkk, 0xFF92400E);
        }

        // The outstanding balance never goes below zero, so an overpayment counts as nothing due.
        double outstanding = Math.max(0, schedule.amountTotal - schedule.amountPaid);
        // Online payment is offered only when it is enabled and there is either an installment or
        // more than 0.01 outstanding; that margin stops floating-point leftovers from counting as
        // debt.
        boolean canPayOnline = schedule.onlinePaymentsEnabled
                && (schedule.nextInstallmentAmount > 0 || outstanding > 0.01);
        String payment;
        // A scheduled installment takes priority over the total balance, and an overdue one gets
        // the wording "Zaległa rata" and a different text colour.
        if (schedule.nextInstallmentAmount > 0) {
            String due = "";
            // The due date is shown only if it is exactly yyyy-mm-dd; characters 8–9 give the day
            // and 5–6 the month, shown as " do dd.mm".
            if (schedule.nextDueDate != null && schedule.nextDueDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                due = " do " + schedule.nextDueDate.substring(8, 10) + "." + schedule.nextDueDate.substring(5, 7);
            }
            payment = (schedule.overdue ? "Zaległa rata " : "Rata ") + formatAmount(schedule.nextInstallmentAmount) + " zł" + due;
            if (canPayOnline) payment += schedule.blikAvailable ? " · BLIK" : " · Opłać";
            views.setInt(R.id.progress_payment_chip, "setBackgroundResource", R.drawable.widget_chip_red);
            views.setTextColor(R.id.progress_payment_chip, schedule.overdue ? 0xFF991B1B : 0xFF92400E);
        } else if (outstanding > 0.01) {
            payment = "Do zapłaty: " + formatAmount(outstanding) + " zł";
            if (canPayOnline) payment += schedule.blikAvailable ? " · Opłać BLIK" : " · Opłać";
            views.setInt(R.id.progress_payment_chip, "setBackgroundResource", R.drawable.widget_chip_red);
            views.setTextColor(R.id.progress_payment_chip, 0xFF92400E);
        } else {
            payment = "Opłacono w całości";
            views.setInt(R.id.progress_payment_chip, "setBackgroundResource", R.drawable.widget_chip_green);
            views.setTextColor(R.id.progress_payment_chip, 0xFF166534);
        }
        views.setTextViewText(R.id.progress_payment_chip, payment);
        views.setOnClickPendingIntent(R.id.progress_root, intent);
        // The payment chip opens quick BLIK payment when online payment is possible.
        if (canPayOnline) {
            views.setOnClickPendingIntent(R.id.progress_payment_chip,
                    activityIntent(context, "/student/payments?quick_pay=1&method=blik"));
        } else {
            // Without online payment the chip opens the same link as the rest of the card.
            views.setOnClickPendingIntent(R.id.progress_payment_chip, intent);
        }
        return views;
    }

    /**
     * Instructor day card: the remaining lesson count plus the offline queue size, the next
     * lesson's start, person, type and vehicle, and, for the instructor role, a mark-done button
     * and an optional dial button.
     */
    public static RemoteViews instructorDayViews(Context context, LessonSchedule schedule, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_instructor_day);
        if (schedule == null) {
            views.setTextViewText(R.id.instructor_day_summary, "");
            views.setTextViewText(R.id.instructor_day_next_title, "Zaloguj się w JazdaPlus");
            views.setTextViewText(R.id.instructor_day_next_detail, "Brak zapisanego grafiku instruktora.");
            views.setViewVisibility(R.id.instructor_day_actions, View.GONE);
            views.setOnClickPendingIntent(R.id.instructor_day_root, intent);
            return views;
        }

        int pendingOffline;
        // Holds the OfflineQueueHelper class lock while counting, so the read cannot overlap other
        // code synchronized on that class.
        synchronized (OfflineQueueHelper.class) {
            pendingOffline = OfflineQueueHelper.loadQueue(context).size();
        }
        // With upcomingCount 2 and 3 queued offline entries, the summary reads "Pozostało: 2 jazdy
        // · offline: 3".
        String summary = schedule.upcomingCount == 0
                ? "Koniec na dziś"
                : "Pozostało: " + schedule.upcomingCount + " " + lessonWord(schedule.upcomingCount);
        if (pendingOffline > 0) summary += " · offline: " + pendingOffline;
        views.setTextViewText(R.id.instructor_day_summary, summary);

        // With no valid lesson id or no time range there is nothing to act on, so the action row
        // is hidden.
        if (schedule.lessonId <= 0 || schedule.timeRange.isEmpty()) {
            views.setTextViewText(R.id.instructor_day_next_title, "Brak nadchodzących jazd");
            views.setTextViewText(R.id.instructor_day_next_detail,
                    "Dziś zaplanowano: " + schedule.todayCount + " " + lessonWord(schedule.todayCount));
            views.setViewVisibility(R.id.instructor_day_actions, View.GONE);
            views.setOnClickPendingIntent(R.id.instructor_day_root, intent);
            return views;
        }

        // Only the start of timeRange goes into the title, so 10:00–11:00 contributes 10:00.
        String start = schedule.timeRange.split("–")[0];
        String title = start
                + (schedule.personName.isEmpty() ? "" : " " + schedule.personName)
                + (schedule.lessonType.isEmpty() ? "" : " · " + schedule.lessonType);
        StringBuilder detail = new StringBuilder();
        // The day label is left out for today's lessons and put in front for other days.
        if (!"Dziś".equals(schedule.dayLabel)) detail.append(schedule.dayLabel).append(" · ");
        if (!schedule.vehicle.isEmpty()) detail.append(schedule.vehicle);
        // The plate joins the vehicle with a space, and the place is used only when neither day,
        // vehicle nor plate produced any text.
        if (!schedule.plate.isEmpty()) detail.append(detail.length() > 0 ? " " : "").append(schedule.plate);
        if (detail.length() == 0 && !schedule.place.isEmpty()) detail.append(schedule.place);

        views.setTextViewText(R.id.instructor_day_next_title, title);
        views.setTextViewText(R.id.instructor_day_next_detail, detail.toString());
        // The action row depends on the role stored in the schedule, not on the role used to build
        // links in updateAllWidgets.
        boolean canMarkDone = "instruktor".equals(schedule.role);
        views.setViewVisibility(R.id.instructor_day_actions, canMarkDone ? View.VISIBLE : View.GONE);
        if (canMarkDone) {
            String confirmDetail = title + (detail.length() > 0 ? " · " + detail : "");
            // Request codes combine a per-action prefix with the low 16 bits of the lesson id.
            PendingIntent doneIntent = PendingIntent.getActivity(
                    context,
                    (int) (schedule.lessonId & 0xffffL | 0x57490000L) & 0x7fffffff,
                    OfflineLessonCompleteActivity.intent(context, schedule.lessonId, confirmDetail),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            views.setOnClickPendingIntent(R.id.instructor_day_done, doneIntent);

            // The dial button appears only when a phone number is stored; ACTION_DIAL opens the
            // dialer with the number filled in and does not place the call.
            if (!schedule.studentPhone.isEmpty()) {
                views.setViewVisibility(R.id.instructor_day_phone, View.VISIBLE);
                PendingIntent dialIntent = PendingIntent.getActivity(
                        context,
                        (int) (0xffffL & schedule.lessonId | 0x57430000L) & 0x7fffffff,
                        new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedule.studentPhone))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                views.setOnClickPendingIntent(R.id.instructor_day_phone, dialIntent);
            } else {
                views.setViewVisibility(R.id.instructor_day_phone, View.GONE);
            }
        }
        views.setOnClickPendingIntent(R.id.instructor_day_root, intent);
        return views;
    }

    /**
     * Counts a PIN as weak unless it is exactly six ASCII digits that avoid simple patterns and a
     * fixed list of common choices; null or wrong-length input is weak.
     */
    public static boolean isWeakPin(String pin) {
        if (pin == null || !pin.matches("[0-9]{6}")) return true;
        boolean allSame = true;
        boolean ascending = true;
        boolean descending = true;
        // Compares each digit with the one before it: any non-zero step clears allSame, any step
        // other than +1 clears ascending, and any step other than -1 clears descending, so 345678
        // stays ascending, 987654 descending and 777777 allSame.
        for (int index = 1; index < pin.length(); index++) {
            int step = pin.charAt(index) - pin.charAt(index - 1);
            if (step != 0) allSame = false;
            if (step != 1) ascending = false;
            if (step != -1) descending = false;
        }
        if (allSame || ascending || descending) return true;
        // Catches repeated halves such as 123123.
        if (pin.substring(0, 3).equals(pin.substring(3))) return true;
        // Catches three repeated pairs such as 121212.
        if (pin.substring(0, 2).equals(pin.substring(2, 4)) && pin.substring(2, 4).equals(pin.substring(4))) return true;
        if (pin.charAt(0) == pin.charAt(2) && pin.charAt(2) == pin.charAt(4) && pin.charAt(1) == pin.charAt(3)
                && pin.charAt(3) == pin.charAt(5)) {
            return true;
        }
        // Exact matches against a fixed list of common six-digit PINs.
        String[] commonPins = {"112233", "445566", "778899", "159753", "147258", "258369", "123321", "654123", "102030",
                "010203", "202020", "121314", "696969", "007007", "123654", "987123"};
        for (String common : commonPins) {
            if (common.equals(pin)) return true;
        }
        return false;
    }

    /**
     * Navigation card: shows the lesson's place, or the school's place when the lesson has none,
     * with a button that opens a maps app searching for it.
     */
    public static RemoteViews navigationViews(Context context, LessonSchedule schedule, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_navigation);
        if (schedule == null) {
            views.setTextViewText(R.id.navigation_place, "Zaloguj się w JazdaPlus");
            views.setTextViewText(R.id.navigation_detail, "Trasa pojawi się po synchronizacji.");
            views.setViewVisibility(R.id.navigation_button, View.GONE);
            views.setOnClickPendingIntent(R.id.navigation_root, intent);
            return views;
        }

        // The lesson's own place takes priority, and schoolPlace is used only when that is empty.
        String address = schedule.place.isEmpty() ? schedule.schoolPlace : schedule.place;
        if (address.isEmpty()) {
            views.setTextViewText(R.id.navigation_place, "Brak wpisanego adresu");
            views.setTextViewText(R.id.navigation_detail, schedule.timeRange.isEmpty()
                    ? "Brak zaplanowanej jazdy"
                    : schedule.dayLabel + " · " + schedule.timeRange);
            views.setViewVisibility(R.id.navigation_button, View.GONE);
            views.setOnClickPendingIntent(R.id.navigation_root, intent);
            return views;
        }

        views.setTextViewText(R.id.navigation_place, address);
        // With an address but no lesson, the detail names it as the school's seat or yard.
        views.setTextViewText(R.id.navigation_detail, schedule.timeRange.isEmpty()
                ? "Siedziba / plac OSK"
                : schedule.dayLabel + " · " + schedule.timeRange);
        views.setViewVisibility(R.id.navigation_button, View.VISIBLE);
        // A geo URI with 0,0 and a q parameter asks a maps app to search for the address;
        // Uri.encode stops spaces and commas in it from breaking the URI.
        PendingIntent mapIntent = PendingIntent.getActivity(
                context,
                1464729601,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.navigation_button, mapIntent);
        views.setOnClickPendingIntent(R.id.navigation_root, intent);
        return views;
    }

    /**
     * Wraps a path in a VIEW intent for MainActivity; NEW_TASK is needed because widgets start it
     * from outside an activity, and SINGLE_TOP reuses a MainActivity already on top instead of
     * stacking another.
     */
    public static PendingIntent activityIntent(Context context, String path) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://driving-school.example" + path))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every link shares request code 0, but Intent equality includes the data URI, so
        // different paths stay separate PendingIntents and the same path is updated in place.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Polish plural for a lesson count: 1 gives jazda, 2–4, 22–24, 32–34 and so on give jazdy, and
     * everything else, including 0, 5–21 and 25, gives jazd.
     */
    public static String lessonWord(int count) {
        if (count == 1) return "jazda";
        int mod10 = count % 10;
        int mod100 = count % 100;
        // The mod 100 test excludes the teens: 12 has mod10 2 but mod100 12, so it gets jazd,
        // while 22 gets jazdy.
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 10 || mod100 > 20)) return "jazdy";
        return "jazd";
    }

    /**
     * Formats remaining time rounded up to whole minutes, with the prefix "zostało" for a running
     * lesson and "za" otherwise.
     */
    public static String formatRemaining(long millis, boolean ongoing) {
        // Adding 59,999 before dividing rounds up, so 61,000 ms gives 2 min, and past targets are
        // clamped to 0 min.
        long minutes = Math.max(0, (millis + 59_999) / 60_000);
        long hours = minutes / 60;
        long rest = minutes % 60;
        // Whole hours drop the minutes part: 3,600,000 ms gives "1 godz.", while 3,660,000 ms
        // gives "1 godz. 1 min".
        String value = hours > 0
                ? hours + " godz." + (rest > 0 ? " " + rest + " min" : "")
                : rest + " min";
        return (ongoing ? "zostało " : "za ") + value;
    }

    /**
     * Values within 0.01 of a whole number print without decimals, and others get one decimal with
     * the Polish comma, so 12.004 gives 12 and 12.5 gives 12,5.
     */
    public static String formatOneDecimal(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.01) return String.valueOf((long) Math.rint(value));
        return String.format(new Locale("pl", "PL"), "%.1f", value);
    }

    /**
     * The same rule with two decimals for money: 150.0 gives 150 and 150.5 gives 150,50.
     */
    public static String formatAmount(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.01) return String.valueOf((long) Math.rint(value));
        return String.format(new Locale("pl", "PL"), "%.2f", value);
    }
}
