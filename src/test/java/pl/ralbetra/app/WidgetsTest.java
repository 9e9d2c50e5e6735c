/*
 * Tests the surfaces that read the offline copy outside the WebView: both home-screen widgets, the
 * quick settings tile, lesson reminder alarms and their notification, the tools screen button and
 * the role shortcuts. Each copy is fetched from the in-process BackendServer with a new push
 * device's id and secret, and most tests save it through OfflineCopyStore. Lessons are booked for
 * tomorrow in Warsaw time, so the rendered texts start with the tomorrow label. setUp empties the
 * key store and the copy-store singleton, so a test sees only the copy it saves itself.
 */
package pl.ralbetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import pl.ralbetra.app.testing.FakeAndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    static final String HOST = "https://driving-school.example";
    Application app;
    BackendServer server;
    BackendServer.User student, instructor;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        // Reset right after install, so nothing from a previous test is in the key store.
        FakeAndroidKeyStore.reset();
        // Clearing the singleton makes getInstance build a new store for this test's application.
        OfflineCopyStore.instance = null;
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start();
        api.ApiClient.baseUrl = server.baseUrl;
        student = server.state.addUser("Anna Kursantka", "student");
        instructor = server.state.addUser("Jan Instruktor", "instructor");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Tomorrow (the day of now + 24 h, as the app counts it) at hour:00, Warsaw time, the zone of the copy's lesson times. */
    static long tomorrowAt(int hour) {
        // E.g. run at 23:30 Warsaw time: now + 24 h is the next day at 23:30, and setting hour 14
        // with zero minutes and seconds gives 14:00 of that next day.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Warsaw"));
        c.setTimeInMillis(System.currentTimeMillis() + 86_400_000L);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The user's offline copy as the backend serves it to the device. */
    static String fetchCopy(BackendServer server, BackendServer.User user) throws Exception {
        // Registers a new push device for the user on each call; its id and secret headers
        // authenticate the offline-copy request, and anything but 200 fails the test.
        BackendServer.PushDevice device = server.state.addPushDevice(user);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Push-Device-Id", device.id);
        headers.put("X-Push-Device-Secret", device.secret);
        ApiResponse response = api.ApiClient.request("GET", OfflineSession.OFFLINE_COPY_PATH, null, headers);
        assertEquals(200, response.status);
        return response.body;
    }

    static String saveCopy(Context context, BackendServer server, BackendServer.User user) throws Exception {
        String copy = fetchCopy(server, user);
        // Saved with a quoted ETag value, as the copy store keeps it next to the copy.
        OfflineCopyStore.getInstance(context).saveCopy(copy, "\"etag\"");
        return copy;
    }

    /** Idles the main looper until done holds and no thread runs app code any more (the app's own background threads). */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 25 ms, about 30 seconds, before giving up.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() && !appThreadRunning()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static boolean appThreadRunning() {
        // The current thread is skipped because the test class itself is in the app's package; any
        // other thread with a frame from that package counts as running app code.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : e.getValue()) if (frame.getClassName().startsWith("pl.ralbetra.app.")) return true;
        }
        return false;
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Binds one lessons widget and one next-lesson widget and sends the system's update broadcast. */
    private View[] placeWidgetsAndUpdate() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Widget ids 1 and 2 are bound to the two providers; the update broadcast names only id 1,
        // yet the wait needs a view for id 2 as well.
        shadowOf(manager).bindAppWidgetId(1, new ComponentName(app, OfflineWidgetProvider.class));
        shadowOf(manager).bindAppWidgetId(2, new ComponentName(app, NextLessonWidgetProvider.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, OfflineWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        idleUntil(() -> shadowOf(manager).getViewFor(1) != null && shadowOf(manager).getViewFor(2) != null);
        return new View[]{shadowOf(manager).getViewFor(1), shadowOf(manager).getViewFor(2)};
    }

    private String tapAndReadOpenedUrl(View button) {
        // The click fires the widget's pending intent; the next started activity must be
        // MainActivity, and its data URL is returned.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getDataString();
    }

    @Test
    public void widgetsRenderSavedCopyAndTapOpensRoleCalendar() throws Exception {
        // Booked out of time order: the copy lists them by time.
        server.state.addLesson(student, instructor, tomorrowAt(14), tomorrowAt(15));
        server.state.addLesson(student, instructor, tomorrowAt(12), tomorrowAt(13)).status = "cancelled";
        server.state.addLesson(student, instructor, tomorrowAt(10), tomorrowAt(11));
        saveCopy(app, server, student);

        View[] views = placeWidgetsAndUpdate();
        View lessons = views[0], next = views[1];
        assertEquals("Najbliższe jazdy", text(lessons, R.id.schedule_heading));
        assertEquals("Jutro · 10:00–11:00", text(lessons, R.id.number1_title));
        // Names are shortened to the first name and an initial: Jan Instruktor becomes Jan I.
        assertEquals("Jan I.", text(lessons, R.id.number1_sub));
        // The cancelled lesson is left out: the second row is the 14:00 one.
        assertEquals("Jutro · 14:00–15:00", text(lessons, R.id.number2_title));
        assertEquals(View.GONE, lessons.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, lessons.findViewById(R.id.stale_notice).getVisibility());

        // The next-lesson widget splits the same 10:00 to 11:00 lesson into a day line with the
        // end time and a separate start time.
        assertEquals("Jutro · do 11:00", text(next, R.id.next_lesson_day));
        assertEquals("10:00", text(next, R.id.next_lesson_time));
        assertEquals("Jan I.", text(next, R.id.next_lesson_person));

        // Both the calendar button and the whole next-lesson widget open the student's calendar,
        // since the copy belongs to a student.
        assertEquals(HOST + "/student/calendar", tapAndReadOpenedUrl(lessons.findViewById(R.id.open_calendar)));
        assertEquals(HOST + "/student/calendar", tapAndReadOpenedUrl(next));
    }

    @Test
    public void widgetsWithoutCopyShowSignedOutStateAndOpenLogin() throws Exception {
        // No copy was saved, so the lessons list is hidden and both widgets point to the login
        // page.
        View[] views = placeWidgetsAndUpdate();
        View lessons = views[0], next = views[1];
        assertEquals("OSK360", text(lessons, R.id.schedule_heading));
        assertEquals("Zaloguj się w aplikacji, aby zobaczyć najbliższe jazdy.", text(lessons, R.id.empty_text));
        assertEquals(View.GONE, lessons.findViewById(R.id.row1).getVisibility());
        assertEquals("Zaloguj się", text(next, R.id.next_lesson_time));

        assertEquals(HOST + "/login", tapAndReadOpenedUrl(lessons.findViewById(R.id.open_calendar)));
        assertEquals(HOST + "/login", tapAndReadOpenedUrl(next));
    }

    @Test
    public void tileShowsUpcomingLesson() throws Exception {
        server.state.addLesson(student, instructor, tomorrowAt(14), tomorrowAt(15));
        server.state.addLesson(student, instructor, tomorrowAt(10), tomorrowAt(11));
        saveCopy(app, server, student);

        Osk360QuickTileService service = Robolectric.setupService(Osk360QuickTileService.class);
        // The tile reads the saved copy when listening starts and shows the earlier lesson, 10:00,
        // not the 14:00 one.
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals("OSK360 · Jazda", tile.getLabel().toString());
        assertEquals("Jutro 10:00", tile.getSubtitle().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
    }

    @Test
    public void reminderAlarmPostsLiveLessonNotification() throws Exception {
        BackendServer.Lesson lesson = server.state.addLesson(student, instructor, tomorrowAt(10), tomorrowAt(11));
        // The copy is the instructor's, so the reminder names the student.
        JSONObject copy = new JSONObject(saveCopy(app, server, instructor));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        ReminderHelper.scheduleReminders(copy, app);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // One alarm, one hour before the 10:00 lesson.
        assertEquals(tomorrowAt(9), scheduled.get(0).getTriggerAtMs());

        // A new snapshot in which the lesson is cancelled drops the earlier alarm.
        lesson.status = "cancelled";
        ReminderHelper.scheduleReminders(new JSONObject(fetchCopy(server, instructor)), app);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // Scheduling again from the first snapshot, where the lesson is still on, brings back the
        // alarm so it can be fired.
        ReminderHelper.scheduleReminders(copy, app);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the alarm creates the live channel and posts exactly one ongoing notification,
        // Anna Kursantka shortened to Anna K.
        assertNotNull(notifications.getNotificationChannel(LocalLessonReminderReceiver.LIVE_CHANNEL_ID));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TITLE).startsWith("Jazda z Anna K. za "));
        assertEquals("Godzina: 10:00–11:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getSmallIcon());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Zakończ / Notatka", n.actions[0].title.toString());
    }

    @Test
    public void phoneToolsButtonShowsNextLessonNotificationOrToast() throws Exception {
        // The button is the second child of the first view in the activity's content.
        ViewGroup content = Robolectric.buildActivity(MobileToolsActivity.class).setup().get().findViewById(android.R.id.content);
        View button = ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals("Pokaż powiadomienie jazdy", ((TextView) button).getText().toString());
        button.performClick();
        // With no saved copy the button only shows a toast asking the user to log in and enable
        // notifications.
        assertEquals("Zaloguj się i włącz powiadomienia, aby zobaczyć powiadomienie jazdy.", ShadowToast.getTextOfLatestToast());

        server.state.addLesson(student, instructor, tomorrowAt(10), tomorrowAt(11));
        saveCopy(app, server, instructor);
        // Once an instructor copy with a lesson is saved, the same button posts the lesson
        // notification.
        button.performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TITLE).startsWith("Jazda z Anna K. za "));
        assertEquals("Godzina: 10:00–11:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void roleShortcutsOpenTheirScreens() throws Exception {
        server.state.addLesson(student, instructor, tomorrowAt(10), tomorrowAt(11));
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);

        // A student copy puts the payments screen first; the dispatch activity forwards the
        // shortcut and finishes at once.
        OfflineQueueHelper.updateShortcuts(new JSONObject(fetchCopy(server, student)), app);
        Intent payments = shortcuts.getDynamicShortcuts().get(0).getIntent();
        assertTrue(Robolectric.buildActivity(ShortcutDispatchActivity.class, payments).create().get().isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HOST + "/student/payments", opened.getDataString());

        // An instructor copy puts lesson completion first, opening the completion activity for
        // lesson 1, the only lesson booked on this server, with its title.
        OfflineQueueHelper.updateShortcuts(new JSONObject(saveCopy(app, server, instructor)), app);
        Intent complete = shortcuts.getDynamicShortcuts().get(0).getIntent();
        Robolectric.buildActivity(ShortcutDispatchActivity.class, complete).create();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OfflineLessonCompleteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1L, opened.getLongExtra(OfflineLessonCompleteActivity.EXTRA_LESSON_ID, 0));
        assertEquals("Jutro, 10:00–11:00 · Anna K.", opened.getStringExtra(OfflineLessonCompleteActivity.EXTRA_LESSON_TITLE));
    }
}
