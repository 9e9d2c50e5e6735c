/*
 * Robolectric tests of MainActivity's WebView shell against a local BackendServer. They cover
 * which URL a launch opens online and offline, how the WebViewClient handles links, and the
 * page-to-app bridge: state, lock minutes, push pause, token registration and its retries,
 * sign-in, dictation, tools and settings screens. They also cover the first-setup sheet and the
 * offline-shell fallback after load errors. Helpers fire page lifecycle callbacks and post bridge
 * messages as the app host's main frame. Replies are read from the proxy's posted list and from
 * the WebView's last evaluated JavaScript.
 */
package pl.ralbetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import api.ApiClient;
import backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APP = "https://driving-school.example";
    BackendServer server;
    MainActivity activity;
    WebView web;
    /**
     * Collects the bridge's replies; state() reads the newest one.
     */
    final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy();

    @Before public void up() throws Exception {
        server = BackendServer.start();
        ApiClient.baseUrl = server.baseUrl;
        network(true);
    }

    @After public void down() { server.stop(); }

    /** Online: the active network has INTERNET; offline: there is no active network at all. */
    static void network(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) { shadowOf(cm).setActiveNetworkInfo(null); return; }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Online means the active network reports the INTERNET capability.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    MainActivity launch(String link) {
        // A null link gives a launcher intent; any other link gives an ACTION_VIEW intent for that
        // URL.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = MainActivity.webViewOf(activity);
        return activity;
    }

    String loaded() { return shadowOf(web).getLastLoadedUrl(); }
    String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }
    WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The WebView's part for the page it loaded last. */
    void pageLoaded() {
        // Started then finished, as a real load would, because the bridge reports pageReady only
        // after this.
        client().onPageStarted(web, loaded(), null);
        client().onPageFinished(web, loaded());
    }

    /** The page posts a bridge message from its main frame. */
    void post(String json) throws Exception {
        WebViewCompat.WebMessageListener listener = null;
        // The listener list accumulates across launches, so the last registration for this WebView
        // is used.
        for (WebViewCompat.MessageListenerRegistration r : WebViewCompat.MESSAGE_LISTENERS) if (r.webView == web) listener = r.listener;
        // Posted as the app host's main frame, so the bridge treats the message as coming from the
        // page.
        listener.onPostMessage(web, new WebMessageCompat(json), Uri.parse(APP), true, proxy);
    }

    void send(String json) throws Exception {
        post(json);
        idle();
    }

    JSONObject state() throws Exception {
        send("{\"action\":\"state\"}");
        return new JSONObject(proxy.posted.get(proxy.posted.size() - 1));
    }

    /**
     * Each call consumes one started intent and returns null when none is left.
     */
    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void launchOpensLoginOrDeepLinkOnAppHost() {
        launch(null);
        assertEquals(APP + "/login", loaded());
        // A deep link on the app host is loaded as given, query included; a link on another host
        // falls back to /login.
        launch(APP + "/osk/students?tab=2");
        assertEquals(APP + "/osk/students?tab=2", loaded());
        launch("https://evil.example/osk/students");
        assertEquals(APP + "/login", loaded());
    }

    @Test public void offlineLaunchOpensShellAtLinkSection() {
        network(false);
        launch(APP + "/osk/students/calendar");
        // Offline, a link opens the bundled shell at a section: /osk/students/calendar maps to
        // #students, while a foreign host gets #calendar.
        assertEquals(APP + "/offline-app/index.html#students", loaded());
        launch("https://evil.example/payments");
        assertEquals(APP + "/offline-app/index.html#calendar", loaded());
    }

    @Test public void navigationHandsOffHostLinksToAppsAndBlocksOtherSchemes() {
        launch(APP + "/osk/dashboard");
        // The permission request has to be consumed here so the loop below reads only link
        // intents.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction()); // notifications, first start
        for (String url : new String[]{"tel:+48123456789", "mailto:biuro@example.pl", "https://maps.example/x",
                APP + "/download/jazdaplus-2.apk"}) {
            // Each of these is handed to another app as ACTION_VIEW with the same URI, and the
            // WebView is told not to load it.
            assertTrue(url, client().shouldOverrideUrlLoading(web, request(url)));
            Intent intent = started();
            assertEquals(url, Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, Uri.parse(url), intent.getData());
        }
        // An ordinary app-host page stays in the WebView.
        assertFalse(client().shouldOverrideUrlLoading(web, request(APP + "/osk/students")));
        for (String url : new String[]{"http://driving-school.example/osk", "javascript:alert(1)",
                "intent://scan/#Intent;scheme=zxing;end"}) {
            // Plain http on the app host, javascript: and intent: URLs are blocked outright, and
            // no intent is started.
            assertTrue(url, client().shouldOverrideUrlLoading(web, request(url)));
            assertNull(url, started());
        }
    }

    @Test public void bridgeAnswersStateAndKeepsOnlyAllowedLockMinutesAndPushPause() throws Exception {
        launch(APP + "/ustawienia");
        pageLoaded();
        JSONObject state = state();
        assertTrue(state.getBoolean("pageReady"));
        assertEquals(0, state.getJSONObject("appLock").getInt("minutes"));
        // Seven minutes is not an accepted lock value, so the setting stays at 0, while 30 is
        // kept.
        send("{\"action\":\"lock-set\",\"minutes\":7}");
        assertEquals(0, state().getJSONObject("appLock").getInt("minutes"));
        send("{\"action\":\"lock-set\",\"minutes\":30}");
        assertEquals(30, state().getJSONObject("appLock").getInt("minutes"));
        // "enabled" false pauses push, and true resumes it.
        send("{\"action\":\"enabled\",\"enabled\":false}");
        assertTrue(state().getBoolean("paused"));
        send("{\"action\":\"enabled\",\"enabled\":true}");
        assertFalse(state().getBoolean("paused"));
    }

    @Test public void bridgeMarksTokenRegisteredOnlyForCurrentVersion() throws Exception {
        launch(APP + "/ustawienia");
        pageLoaded();
        long version = state().getLong("version");
        String binding = ",\"success\":true,\"binding\":{\"id\":\"dev-1\",\"secret\":\"s3cr3t\"}}";
        // A reply for the previous version is ignored: the status does not change and no binding
        // is saved.
        send("{\"action\":\"registered\",\"version\":" + (version - 1) + binding);
        assertFalse("registered".equals(state().getString("status")));
        assertNull(PushSupport.loadBinding(activity));
        send("{\"action\":\"registered\",\"version\":" + version + binding);
        assertEquals("registered", state().getString("status"));
        assertEquals("dev-1", PushSupport.loadBinding(activity).getString("id"));
    }

    @Test public void bridgeStartsSignInDictationToolsAndPermissionScreens() throws Exception {
        launch(APP + "/ustawienia");
        pageLoaded();
        post("{\"action\":\"google\",\"nonce\":\"0123456789abcdef0123456789\"}");
        // Not the missing-id branch (at once): the answer comes later, from Credential Manager's callback.
        assertFalse(String.valueOf(lastJs()).contains("pjNativeGoogleSignInFailed"));
        idle();
        // After idling, the Credential Manager callback has failed, and the page's failure hook is
        // called.
        assertEquals("window.pjNativeGoogleSignInFailed && window.pjNativeGoogleSignInFailed();", lastJs());
        send("{\"action\":\"mobile-tools\"}");
        assertEquals(MobileToolsActivity.class.getName(), started().getComponent().getClassName());
        send("{\"action\":\"permission\"}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());
        send("{\"action\":\"dictation\",\"lang\":\"pl-PL\"}");
        Intent speech = started();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The recognised text is rewritten before it reaches the page: "yyy" is removed,
        // "kilometrów na godzinę" becomes "km/h" and "godziny" becomes "godz." The sentence is
        // also capitalised, commas are added before "ale" and "w którym", and a final period is
        // added.
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(
                        "kursant yyy jecha\u0142 50 kilometr\u00f3w na godzin\u0119 ale po 10 minutach zwolni\u0142"
                                + " przez 2 godziny jecha\u0142 po mie\u015bcie w kt\u00f3rym mieszka"))));
        assertEquals("window.dispatchEvent(new CustomEvent('osk360-native-dictation',{detail:{text:"
                + JSONObject.quote("Kursant jecha\u0142 50 km/h, ale po 10 minutach zwolni\u0142 przez 2 godz. jecha\u0142"
                        + " po mie\u015bcie, w kt\u00f3rym mieszka.") + "}}));", lastJs());
    }

    @Test public void tokenRegistrationIsRetriedUpToItsLimit() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // With this package installed, the token path runs and the state reports a token of at
        // least 20 characters.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        launch(APP + "/ustawienia");
        pageLoaded();
        assertTrue(state().getString("token").length() >= 20);
        send("{\"action\":\"registered\",\"version\":" + state().getLong("version") + ",\"success\":false}");
        int attempts = 0;
        // Each round advances the clock 2.5 s and answers the newest pjRegisterNativeFcmToken call
        // with "false". The loop ends when a round brings no new call, and 24 answered retries are
        // expected.
        for (ValueCallback<String> seen = null; ; attempts++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500));
            ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
            if (callback == seen) break;
            assertTrue(lastJs().contains("pjRegisterNativeFcmToken"));
            (seen = callback).onReceiveValue("false");
        }
        assertEquals(24, attempts);
    }

    @Test public void firstSetupSheetShownOnceAndChoicesPosted() throws Exception {
        BackendServer.User user = server.state.addUser("Jan Kursant", "kursant");
        BackendServer.Session session = server.state.addSession(user);
        // Session and XSRF cookies for a backend user make the page load as that logged-in
        // kursant.
        CookieManager.getInstance().setCookie(APP, BackendServer.SESSION_COOKIE + "=" + session.id);
        CookieManager.getInstance().setCookie(APP, BackendServer.XSRF_COOKIE + "=" + session.xsrf);
        launch(APP + "/student/dashboard");
        pageLoaded();
        assertTrue(lastJs().contains("osk360-first-setup"));
        // The page's answer is a JSON-quoted string holding the role and a flag, and it makes the
        // app show the setup sheet.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"r\":\"kursant\",\"f\":true}"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        List<View> views = new ArrayList<>();
        collect(sheet.getWindow().getDecorView(), views);
        List<CompoundButton> switches = new ArrayList<>();
        View save = null;
        for (View v : views) {
            if (v instanceof CompoundButton) switches.add((CompoundButton) v);
            else if (v instanceof TextView && "Zapisz".contentEquals(((TextView) v).getText())) save = v;
        }
        switches.get(2).setChecked(false); // "Potwierdzaj logowania na komputerze"
        save.performClick();
        assertFalse(sheet.isShowing());
        // Save posts the choices to the backend off the main thread, so the test polls the user's
        // flag for up to 10 s.
        for (long end = System.currentTimeMillis() + 10_000; !user.setupDone && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue(user.setupDone);
        assertFalse(user.desktopConfirmation);
        pageLoaded();
        // Once setup is done, a new page load no longer asks for first setup.
        assertFalse(lastJs().contains("osk360-first-setup"));
    }

    static void collect(View view, List<View> out) {
        // Pre-order walk: each view is listed before its children, so the list keeps on-screen
        // order.
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test public void pageErrorsOnAppPathsOpenOfflineShell() {
        launch(APP + "/student/payments");
        // An error for a URL other than the loaded page is ignored.
        client().onReceivedError(web, request(APP + "/ustawienia"), error(-2));
        // Error code -10 on the current page does not switch to the offline shell.
        client().onReceivedError(web, request(APP + "/student/payments"), error(-10));
        assertEquals(APP + "/student/payments", loaded());
        client().onReceivedError(web, request(APP + "/student/payments"), error(-2));
        // Code -2 on the current page opens the shell at the section for its path, here #payments
        // for /student/payments.
        assertEquals(APP + "/offline-app/index.html#payments", loaded());
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR"; }
        };
    }
}
