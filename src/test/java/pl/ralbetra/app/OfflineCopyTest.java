/*
 * Exercises the encrypted offline copy end to end under Robolectric, against a backend server
 * started fresh for each test. setUp gives every test a fresh keystore provider, a new
 * OfflineCopyStore and an API client pointed at that server, then seeds a student, an instructor
 * and one future lesson. Tests bind a push device, run the refresh or sync work by draining
 * l0.D_2, and then inspect the stored file, the completion queue and the keystore. Small helpers
 * find views by type and label, build bare GET requests for the WebView resource hook, and poll
 * until all offline data is gone.
 */
package pl.ralbetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import backend.BackendServer;

import com.google.firebase.messaging.RemoteMessage;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralbetra.app.testing.FakeAndroidKeyStore;

/** The encrypted offline copy, the offline data.json, the offline completion queue and the wipe. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCopyTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private BackendServer.User student, instructor;
    private BackendServer.Lesson lesson;

    @Before
    public void setUp() throws Exception {
        // Installing the fake provider and then resetting it means keys left by an earlier test
        // cannot be used to open this test's data.
        FakeAndroidKeyStore.install();
        FakeAndroidKeyStore.reset();
        // Clearing the cached singleton stops a store built in an earlier test, with its old
        // state, from being handed out again.
        OfflineCopyStore.instance = null;
        server = BackendServer.start();
        api.ApiClient.baseUrl = server.baseUrl;
        student = server.state.addUser("Anna Kursantka", "student");
        instructor = server.state.addUser("Jan Instruktor", "instructor");
        // The lesson starts 48 hours from now and ends at 50 hours (3,600,000 ms per hour), so it
        // is still upcoming both in the offline copy and on the completion screen.
        long now = System.currentTimeMillis();
        lesson = server.state.addLesson(student, instructor, now + 48 * 3_600_000L, now + 50 * 3_600_000L);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers a push device for the user on the server and makes the app accept its binding
     * under the next token version; a refused binding fails the test at once, and the device is
     * returned so its id can be used later.
     */
    private BackendServer.PushDevice bind(BackendServer.User user) throws Exception {
        BackendServer.PushDevice device = server.state.addPushDevice(user);
        assertTrue(PushSupport.acceptBinding(ctx, device.binding(), PushSupport.nextTokenVersion(ctx)));
        return device;
    }

    /** The refresh worker stores the server's copy, which then decrypts; a 304 renews the stored one. */
    @Test
    public void refreshWorkerStoresCopyAndRenewsOn304() throws Exception {
        // The copy is fetched as the instructor, so its role field is the instructor's.
        bind(instructor);
        OfflineRefreshWorker.enqueue(ctx);
        // drain must return true within its limit; otherwise the queued refresh never finished and
        // the reads below would see no copy.
        assertTrue(l0.D_2.drain(10_000));
        OfflineCopyStore store = OfflineCopyStore.getInstance(ctx);
        JSONObject plain = store.decryptPayload();
        assertEquals("instruktor", plain.getString("role"));
        assertEquals("Anna Kursantka", plain.getJSONArray("lessons").getJSONObject(0).getString("stu"));
        // The etag is kept so the second request can be checked for a conditional header carrying
        // exactly this value.
        String etag = store.readMetadata().etag;

        // An old expiry in the envelope; the 304 answer must push it 14 days ahead again.
        JSONObject envelope = store.readPayload().put("expires", 1L);
        // Writing through the store's own file handle replaces the envelope with one whose expires
        // is 1, so the second refresh starts from a copy that has long run out.
        FileOutputStream out = store.file.startWrite();
        out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
        store.file.finishWrite(out);
        OfflineRefreshWorker.enqueue(ctx);
        assertTrue(l0.D_2.drain(10_000));
        // Index 1 is the second GET to the copy endpoint; the first was the initial download.
        BackendServer.Call second = server.state.requests("GET", "/api/mobile/offline-copy").get(1);
        assertEquals(etag, second.header("If-None-Match"));
        assertEquals(304, second.status);
        UserInfo renewed = store.readMetadata();
        assertNotNull(renewed);
        // Checking for 13 days rather than 14 leaves a day of margin: staleAt must lie more than
        // 13 × 86,400,000 ms ahead, which an expiry of 1 could never meet unless the 304 renewed
        // it.
        assertTrue(renewed.staleAt > System.currentTimeMillis() + 13L * 86_400_000L);
        // After the 304 the stored payload still decrypts to the same lessons, so renewing the
        // metadata did not drop the data.
        assertEquals("Anna Kursantka", store.decryptPayload().getJSONArray("lessons").getJSONObject(0).getString("stu"));
    }

    /**
     * Depth-first search that returns the first view of the given type and, when text is not null,
     * whose text equals it exactly; with a non-null text the view is cast to TextView, so the type
     * passed must be a TextView kind. Returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((android.widget.TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the completion screen for the seeded lesson, types the note into the first EditText
     * and presses the save-and-finish button; the activity finishing is what shows the save was
     * taken.
     */
    private OfflineLessonCompleteActivity complete(String note) {
        OfflineLessonCompleteActivity activity = Robolectric.buildActivity(OfflineLessonCompleteActivity.class,
                OfflineLessonCompleteActivity.intent(ctx, lesson.id, "Jazda 10:00")).setup().get();
        View root = activity.getWindow().getDecorView();
        find(root, EditText.class, null).setText(note);
        find(root, Button.class, "Zakończ jazdę i zapisz").performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    /**
     * A completion saved on the lesson screen is queued (a second save of the same lesson replaces
     * it under the same operation id), then the sync worker posts it; a 409 answer drops the item.
     */
    @Test
    public void queuedCompletionIsSyncedAndDroppedOn409() throws Exception {
        bind(instructor);
        complete("pierwsza wersja");
        // The operation id of the first save is kept to prove the second save reuses it rather
        // than adding a new item.
        String opId = OfflineQueueHelper.loadQueue(ctx).get(0).clientOpId;
        OfflineLessonCompleteActivity activity = complete("kursant yyy jechał 50 kilometrów na godzinę");
        ArrayList<QueueItem> queue = OfflineQueueHelper.loadQueue(ctx);
        assertEquals(1, queue.size());
        assertEquals(opId, queue.get(0).clientOpId);

        // Draining runs the completion sync worker, which posts the single queued item.
        assertTrue(l0.D_2.drain(10_000));
        assertEquals(1, server.state.completions.size());
        assertEquals(opId, server.state.completions.get(0).clientOpId);
        // The server's notes differ from the typed text, so the test expects the note to be
        // rewritten on its way to the server.
        assertEquals("Kursant jechał 50 km/h.", server.state.completions.get(0).notes);
        assertEquals("completed", lesson.status);
        assertTrue(OfflineQueueHelper.loadQueue(ctx).isEmpty());

        // The same operation sent again (its answer was lost): the server says 409, the item goes.
        OfflineQueueHelper.saveQueue(ctx, queue);
        // The stored queue again holds the already-sent item, so this sync replays the same
        // operation id.
        OfflineCompletionSyncWorker.enqueueSync(activity);
        assertTrue(l0.D_2.drain(10_000));
        String path = "/api/mobile/lesson-complete/" + lesson.id;
        assertEquals(409, server.state.requests("POST", path).get(1).status);
        // Exactly two POSTs means a 409 answer leads to no further retry of that item.
        assertEquals(2, server.state.requests("POST", path).size());
        assertTrue(OfflineQueueHelper.loadQueue(ctx).isEmpty());

        // The keystore is out of reach for a moment while an item is removed: the stored queue stays.
        OfflineQueueHelper.saveQueue(ctx, queue);
        // With the provider removed the keystore cannot be reached; removeFromQueue must then
        // leave the stored queue as it was, and the provider is put back before loadQueue so the
        // queue can be read again.
        Security.removeProvider("AndroidKeyStore");
        OfflineQueueHelper.removeFromQueue(ctx, opId);
        FakeAndroidKeyStore.install();
        assertEquals(1, OfflineQueueHelper.loadQueue(ctx).size());
    }

    /**
     * Builds a GET request for the url, not for the main frame, without redirect or gesture and
     * with no headers.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole response stream and decodes it as UTF-8.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private MainActivity offlineMain() {
        // The default network is marked inactive before the activity is built, so hasInternetOf
        // reports no connection.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(MainActivity.hasInternetOf(activity));
        return activity;
    }

    /** Offline, the shell's data.json is the decrypted copy; 409 "none" without one, "locked" without its key. */
    @Test
    public void offlineDataJsonServedFromStoredCopy() throws Exception {
        MainActivity activity = offlineMain();
        String url = "https://driving-school.example/offline-app/data.json";
        // Before any binding or refresh there is no stored copy, so the hook answers 409 with
        // error none.
        WebResourceResponse none = MainActivity.offlinePublicResourceOf(activity, get(url));
        assertEquals(409, none.getStatusCode());
        assertEquals("none", new JSONObject(body(none)).getString("error"));

        bind(student);
        // refreshOfflineSession fetches and stores the copy in place and returns true on success,
        // so the next request can be served from it.
        assertTrue(OfflineSession.refreshOfflineSession(ctx));
        WebResourceResponse data = MainActivity.offlinePublicResourceOf(activity, get(url));
        assertEquals(200, data.getStatusCode());
        assertEquals("false", data.getResponseHeaders().get("X-Offline-Stale"));
        assertEquals("no-store", data.getResponseHeaders().get("Cache-Control"));
        JSONObject copy = new JSONObject(body(data));
        assertEquals("kursant", copy.getString("role"));
        assertEquals("Jan Instruktor", copy.getJSONArray("lessons").getJSONObject(0).getString("ins"));

        // Resetting the keystore drops the key while the encrypted file stays, which gives 409
        // locked rather than none.
        FakeAndroidKeyStore.reset();
        WebResourceResponse locked = MainActivity.offlinePublicResourceOf(activity, get(url));
        assertEquals(409, locked.getStatusCode());
        assertEquals("locked", new JSONObject(body(locked)).getString("error"));
    }

    /**
     * Binds the instructor, stores a copy and saves one queue item, leaving every kind of offline
     * data present; the binding id is returned for the remote-wipe check.
     */
    private String seed() throws Exception {
        String id = bind(instructor).id;
        assertTrue(OfflineSession.refreshOfflineSession(ctx));
        ArrayList<QueueItem> queue = new ArrayList<>();
        queue.add(new QueueItem("op-1", lesson.id, "Jazda", "", System.currentTimeMillis()));
        OfflineQueueHelper.saveQueue(ctx, queue);
        assertEquals(1, OfflineQueueHelper.loadQueue(ctx).size());
        return id;
    }

    /**
     * True only when all four are gone: the copy file, the stored credential, the queued items and
     * every keystore alias; load(null) is needed before aliases can be listed.
     */
    private boolean cleared() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return !OfflineCopyStore.getInstance(ctx).file.getBaseFile().exists()
                && OskAppUtils.readOfflineCredential(ctx) == null
                && OfflineQueueHelper.loadQueue(ctx).isEmpty()
                && !keyStore.aliases().hasMoreElements();
    }

    /**
     * The wipe may finish off the test thread, so this runs the main looper and checks again every
     * 20 ms for up to 10 seconds, then asserts.
     */
    private void awaitCleared() throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!cleared() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(cleared());
    }

    /** A 401 to the refresh, a remote-wipe push and a logout page each clear copy, keys, credential and queue. */
    @Test
    public void unauthorizedRemoteWipeAndLogoutClearOfflineData() throws Exception {
        seed();
        // With the server's push devices removed, the next refresh is answered 401; it is request
        // index 1 because seed already made the first.
        server.state.pushDevices.clear();
        assertFalse(OfflineSession.refreshOfflineSession(ctx));
        assertEquals(401, server.state.requests("GET", "/api/mobile/offline-copy").get(1).status);
        awaitCleared();

        String id = seed();
        Osk360MessagingService service = Robolectric.setupService(Osk360MessagingService.class);
        // A remote wipe naming some other binding must leave the data in place.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "remote_wipe", "binding_id", "other")));
        assertFalse(cleared());
        service.onMessageReceived(new RemoteMessage(Map.of("type", "remote_wipe", "binding_id", id)));
        awaitCleared();

        seed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = MainActivity.webViewOf(activity);
        // Starting a page load on the logout path is enough to set off the wipe, which also
        // removes the stored push binding.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://driving-school.example/logout", null);
        awaitCleared();
        assertNull(PushSupport.loadBinding(ctx));
    }
}
