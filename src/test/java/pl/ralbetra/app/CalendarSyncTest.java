/*
 * Tests the page bridge's "sync-calendar" action. Lessons come from an offline copy saved by
 * WidgetsTest.saveCopy; the backend holds one student with one lesson tomorrow from 10 to 11. With
 * calendar permissions, the app writes events through a fake provider registered under the
 * calendar authority and updates an event in place when its lesson moves. Without permissions, it
 * asks for them and, when they are denied, opens the system insert screen for the next lesson.
 * syncFromPage posts the message through the newest activity's listener and idles until a toast
 * appears.
 */
package pl.ralbetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.ralbetra.app.WidgetsTest.HOST;
import static pl.ralbetra.app.WidgetsTest.tomorrowAt;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.ralbetra.app.testing.FakeAndroidKeyStore;

/** The page's "sync-calendar" action: events written through the calendar provider, or the insert screen. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    /** The device calendar: one read-only primary calendar (3) and one writable one (7); events and reminders in maps. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Events are keyed by 1-based insertion order, which is also the id insert() returns.
         */
        final Map<Long, ContentValues> events = new LinkedHashMap<>();
        final List<ContentValues> reminders = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Row values are positional, so they must line up with the columns the app projects.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[]{3L, 1, CalendarContract.Calendars.CAL_ACCESS_READ, 1});
                cursor.addRow(new Object[]{7L, 0, CalendarContract.Calendars.CAL_ACCESS_OWNER, 1});
            } else {
                // Any path other than /calendars is treated as an event lookup: args[0] is the
                // calendar id and args[1] a LIKE pattern matched against the description.
                for (Map.Entry<Long, ContentValues> e : events.entrySet()) {
                    if (args[0].equals(e.getValue().getAsString(Events.CALENDAR_ID))
                            && e.getValue().getAsString(Events.DESCRIPTION).matches(
                                    "(?s)" + Pattern.quote(args[1]).replace("%", "\\E.*\\Q"))) {
                        cursor.addRow(new Object[]{e.getKey()});
                    }
                }
            }
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (uri.getPath().startsWith("/reminders")) reminders.add(values);
            else events.put(events.size() + 1L, values);
            return ContentUris.withAppendedId(uri, uri.getPath().startsWith("/reminders") ? reminders.size() : events.size());
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the stored event named by the URI's trailing id and
            // reports one row changed.
            events.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    Application app;
    BackendServer server;
    BackendServer.User student, instructor;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The fake keystore is installed and reset, and the store singleton is dropped, so each
        // test starts from a new offline copy store.
        FakeAndroidKeyStore.install();
        FakeAndroidKeyStore.reset();
        OfflineCopyStore.instance = null;
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start();
        api.ApiClient.baseUrl = server.baseUrl;
        student = server.state.addUser("Anna Kursantka", "student");
        instructor = server.state.addUser("Jan Instruktor", "instructor");
        server.state.addLesson(student, instructor, tomorrowAt(10), tomorrowAt(11));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page asks for a calendar sync, as the web app's settings button does. */
    private void syncFromPage(boolean untilToast) throws Exception {
        WebViewCompat.MessageListenerRegistration bridge =
                WebViewCompat.MESSAGE_LISTENERS.get(WebViewCompat.MESSAGE_LISTENERS.size() - 1);
        // Toasts are reset so the wait below sees only this sync's toast.
        ShadowToast.reset();
        bridge.listener.onPostMessage(bridge.webView, new WebMessageCompat("{\"action\":\"sync-calendar\"}"),
                Uri.parse(HOST), true, new JavaScriptReplyProxy());
        // With untilToast false the condition holds at once, because the denied-permission path
        // shows its toast only after the permission answer.
        WidgetsTest.idleUntil(() -> !untilToast || ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void syncAddsLessonEventThenUpdatesItWhenTheLessonMoves() throws Exception {
        // Registering under CalendarContract.AUTHORITY routes the app's calendar resolver calls to
        // this fake.
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The saved copy is kept as JSON so the test can later move the lesson and save it again.
        JSONObject copy = new JSONObject(WidgetsTest.saveCopy(app, server, student));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        syncFromPage(true);
        assertEquals("Zsynchronizowano kalendarz: dodano 1, zaktualizowano 0. Kolejne jazdy będą dodawane automatycznie.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, calendar.events.size());
        ContentValues event = calendar.events.get(1L);
        // Calendar 7 is expected, the writable one, not the read-only primary calendar 3.
        assertEquals(7L, (long) event.getAsLong(Events.CALENDAR_ID));
        assertEquals(tomorrowAt(10), (long) event.getAsLong(Events.DTSTART));
        assertEquals(tomorrowAt(11), (long) event.getAsLong(Events.DTEND));
        assertEquals(1, calendar.reminders.size());
        assertEquals(60, (int) calendar.reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));

        // The lesson moves to 12:00–13:00 in the saved copy. The next sync must find its event
        // through the description lookup and update it, not insert a second one.
        copy.getJSONArray("lessons").getJSONObject(0).put("s", "12:00").put("e", "13:00");
        OfflineCopyStore.getInstance(app).saveCopy(copy.toString(), "\"moved\"");
        syncFromPage(true);
        assertEquals("Zsynchronizowano kalendarz: dodano 0, zaktualizowano 1. Kolejne jazdy będą dodawane automatycznie.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, calendar.events.size());
        assertEquals(tomorrowAt(12), (long) calendar.events.get(1L).getAsLong(Events.DTSTART));
        // The page is also told the outcome through a dispatched "osk360-calendar-sync-result"
        // event that carries the counts.
        String pageEvent = shadowOf(WebViewCompat.MESSAGE_LISTENERS.get(WebViewCompat.MESSAGE_LISTENERS.size() - 1).webView)
                .getLastEvaluatedJavascript();
        assertTrue(pageEvent, pageEvent.contains("osk360-calendar-sync-result") && pageEvent.contains("\"updated\":1"));
    }

    @Test
    public void lessonWhoseIdStartsAnotherLessonsIdGetsItsOwnEvent() throws Exception {
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        JSONObject copy = new JSONObject(WidgetsTest.saveCopy(app, server, student));
        JSONObject lesson = copy.getJSONArray("lessons").getJSONObject(0);
        // The new id is the old one times 10 plus 3: for id 12 it is 123, whose text starts with
        // "12". A description lookup by prefix could confuse the two lessons, and the test expects
        // one event each.
        JSONObject longer = new JSONObject(lesson.toString()).put("id", lesson.getLong("id") * 10 + 3).put("s", "12:00").put("e", "13:00");
        // The longer id is listed first, so its 12:00 event gets id 1 and the original 10:00
        // lesson gets id 2.
        copy.put("lessons", new JSONArray().put(longer).put(lesson));
        OfflineCopyStore.getInstance(app).saveCopy(copy.toString(), "\"two\"");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        syncFromPage(true);
        assertEquals("Zsynchronizowano kalendarz: dodano 2, zaktualizowano 0. Kolejne jazdy będą dodawane automatycznie.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(tomorrowAt(12), (long) calendar.events.get(1L).getAsLong(Events.DTSTART));
        assertEquals(tomorrowAt(10), (long) calendar.events.get(2L).getAsLong(Events.DTSTART));
    }

    @Test
    public void deniedPermissionOpensSystemInsertScreenForNextDrive() throws Exception {
        // No provider is registered and no permission is granted, so the sync has to ask for
        // permissions first.
        WidgetsTest.saveCopy(app, server, student);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        syncFromPage(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                request.requestedPermissions);
        // Both permissions are denied, which makes the app fall back to the system insert screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Events.CONTENT_URI, insert.getData());
        assertEquals(tomorrowAt(10), insert.getLongExtra("beginTime", 0));
        assertEquals(tomorrowAt(11), insert.getLongExtra("endTime", 0));
        // The expected title uses the instructor's first name and surname initial, taken from "Jan
        // Instruktor".
        assertEquals("Jazda OSK360 · Jan I.", insert.getStringExtra("title"));
        assertEquals("Otwarto systemowy kalendarz dla najbliższej jazdy.", ShadowToast.getTextOfLatestToast());
    }
}
