/*
 * Robolectric tests of MainActivity's quick login against an in-process BackendServer: setting and
 * changing a PIN, unlocking the login-page lock to get a one-time ticket, lockout and wipe after
 * wrong PINs, the app lock after time away, and fingerprint enrolment through the gate activity.
 * setUp seeds a signed-in student session into the WebView cookies and marks the phone online
 * before the activity starts. The helpers replay what the page and the WebView would do: bridge
 * posts a JSON message to the listener registered for this WebView, and page fires the client's
 * load callbacks. PIN checks and server calls finish off the main thread, so the tests poll with
 * await rather than a single idle.
 */
package pl.ralbetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import api.ApiClient;
import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import pl.ralbetra.app.testing.FakeAndroidKeyStore;

/** Quick login: PIN set and unlock with a ticket, PIN lockout and wipe, app lock, weak PINs, expired credential. */
@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest {
    /**
     * Origin used for the session cookies, the bridge message origin and every URL the tests load
     * or expect, including the quick-login ticket URL prefix.
     */
    private static final String APP = "https://driving-school.example";
    /**
     * A six-digit code the app accepts when it is set; the weak-PIN test shows that an easy
     * sequence such as 123456 is refused.
     */
    private static final String PIN = "480613";

    private BackendServer server;
    private BackendServer.User user;
    /**
     * start() replaces controller, activity and web together, so after a simulated restart all
     * three refer to the new activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Installed before the server and activity start, so every key and PIN blob the app
        // creates lives in the store that tearDown resets.
        FakeAndroidKeyStore.install();
        server = BackendServer.start();
        // ApiClient.baseUrl is static, so each test points it at its own server before the app
        // makes any request.
        ApiClient.baseUrl = server.baseUrl;
        user = server.state.addUser("Ala", "student");
        BackendServer.Session session = server.state.addSession(user);
        // The session id and XSRF token come from the server's own session record, so the app's
        // requests carry credentials that match this test's signed-in student.
        CookieManager.getInstance().setCookie(APP, BackendServer.SESSION_COOKIE + "=" + session.id);
        CookieManager.getInstance().setCookie(APP, BackendServer.XSRF_COOKIE + "=" + session.xsrf);
        // The phone is online.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Without the internet capability on the active network the connectivity check would
        // report the phone as offline.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        // Started last so the activity sees the cookies and network state from its first onCreate.
        start();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the key store stops keys and encrypted blobs from one test leaking into the
        // next.
        FakeAndroidKeyStore.reset();
    }

    private void start() {
        // setup() drives create, start and resume, so the activity has built its WebView and
        // registered its bridge listener before webViewOf reads it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = MainActivity.webViewOf(activity);
    }

    /** The page posts a bridge message, as the web app does from its settings. */
    private JavaScriptReplyProxy bridge(String json) {
        // Collects whatever the app posts back; the state query reads its first reply from
        // proxy.posted.
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy();
        WebViewCompat.WebMessageListener listener = null;
        // Matched by identity, so listeners left behind by an activity destroyed in a restart are
        // skipped; if none matches, listener stays null and the call below throws.
        for (WebViewCompat.MessageListenerRegistration r : WebViewCompat.MESSAGE_LISTENERS) {
            if (r.webView == web) listener = r.listener;
        }
        // Sent as a main-frame message from the app's origin, as the web app's settings page would
        // send it.
        listener.onPostMessage(web, new WebMessageCompat(json), Uri.parse(APP), true, proxy);
        // Runs the main-thread work the message queued, so the caller sees the dialog or state
        // change it caused.
        idle();
        return proxy;
    }

    /** The WebView starts and finishes loading a page of the app. */
    private void page(String path, boolean finish) {
        // Robolectric's loadUrl only records the URL, so the client callbacks are called by hand;
        // finish false leaves the page mid-load, which is when the login tests expect the
        // quick-login lock to be shown.
        WebViewClient client = shadowOf(web).getWebViewClient();
        web.loadUrl(APP + path);
        client.onPageStarted(web, APP + path, null);
        if (finish) client.onPageFinished(web, APP + path);
        idle();
    }

    /** A panel page of the signed-in student has loaded and reported the role (checkFirstSetup's probe). */
    private void panel() {
        page("/student/dashboard", true);
        // evaluateJavascript hands back a JSON-encoded value, so the probe's object is quoted into
        // a JSON string before it reaches the app's callback.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"r\":\"student\",\"f\":false}"));
    }

    /** Taps the digits on the pad's keys. */
    private static void type(PinPadView pad, String code) {
        // Each character is clicked as its own key; a character with no matching key makes key
        // return null and the click throws.
        for (char c : code.toCharArray()) key(pad.root, String.valueOf(c)).performClick();
    }

    /**
     * Depth-first search in child order; the first Button whose text equals the given text wins,
     * so it also finds dialog buttons by label.
     */
    private static Button key(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = key(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs only tasks already due; idleFor below also advances the paused looper clock, which
        // is what lockout timers and the app-lock timeout measure.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the background work of the app has brought the condition about. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Background threads run in real time, so this waits on the wall clock: an idle and a
        // check every 10 ms, for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** Sets the PIN through the settings bridge and the PIN pad (entered twice). */
    private void setPin(String code) throws InterruptedException {
        // The first pad entry chooses the code and the second, on the screen that replaces it,
        // confirms it; enrolment finishes asynchronously, hence the wait for a stored PIN.
        bridge("{\"action\":\"pin-set\",\"enabled\":true}");
        type(MainActivity.pinScreenOf(activity).pinPad, code);
        type(MainActivity.pinScreenOf(activity).pinPad, code);
        await(() -> PinCalendarHelper.hasStoredPin(activity));
    }

    private BackendServer.QuickCredential credential() {
        // The server's credential for the id kept in the PIN prefs; with no id stored the empty
        // key finds nothing and null comes back.
        return server.state.quickCredentials.get(PinCalendarHelper.getPinPrefs(activity).getString("cred_id", ""));
    }

    /** Types a PIN on a lock screen and returns its answer once the check has run. */
    private static String enter(DialogViews lock, String code) throws InterruptedException {
        return enter(lock.codeInput, lock.messageView, code);
    }

    private static String enter(PinPadView pad, TextView message, String code) throws InterruptedException {
        type(pad, code);
        // The message starts with the checking prefix while the check runs; any other text means
        // the answer is in.
        await(() -> !message.getText().toString().startsWith("Sprawdzam"));
        return message.getText().toString();
    }

    @Test
    public void pinSetThenLockOnLoginUnlocksWithPinAndLogsInWithTicket() throws Exception {
        setPin(PIN);
        BackendServer.QuickCredential enrolled = credential();
        assertNotNull(enrolled);
        assertEquals(user.id, enrolled.userId);
        // After enrolment the PIN screen is closed.
        assertNull(MainActivity.pinScreenOf(activity));

        // A login page that has started but not finished loading is where the app puts up its PIN
        // lock.
        page("/login", false);
        DialogViews lock = MainActivity.quickLockOf(activity);
        assertNotNull(lock);
        type(lock.codeInput, PIN);
        // The PIN unlocks the stored secret, the app trades it with the server for a ticket and
        // loads that ticket's quick-login URL.
        await(() -> shadowOf(web).getLastLoadedUrl().startsWith(APP + "/quick-login/"));

        // The ticket is whatever follows the prefix; the server must have issued it for the
        // enrolled credential.
        String ticket = shadowOf(web).getLastLoadedUrl().substring((APP + "/quick-login/").length());
        assertEquals(enrolled.id, server.state.tickets.get(ticket).credentialId);
        // The rotated secret the server handed back is kept under the PIN for the next login.
        assertEquals(enrolled.secret, PinCalendarHelper.decryptBlob(
                PinCalendarHelper.getPinPrefs(activity).getString("blob", "")).getString("secret"));
        // The ticket stays pending until a later page finishes loading.
        assertTrue(MainActivity.isQuickTicketPending(activity));

        // A finished dashboard load closes the lock and clears the pending ticket.
        page("/student/dashboard", true);
        assertNull(MainActivity.quickLockOf(activity));
        assertFalse(MainActivity.isQuickTicketPending(activity));
    }

    @Test
    public void wrongPinLocksOutForThirtyThenThreeHundredSecondsAndTheEighthWipesAndRevokes() throws Exception {
        setPin(PIN);
        BackendServer.QuickCredential enrolled = credential();
        // An empty entry is no attempt: it neither opens nor counts towards the lockout.
        assertEquals(4, PinCalendarHelper.checkPin(activity, "").status);
        page("/login", false);
        DialogViews lock = MainActivity.quickLockOf(activity);
        PinPadView pad = lock.codeInput;
        // The first two wrong entries show only the plain wrong-PIN message and leave the pad
        // usable.
        for (int attempt = 1; attempt <= 2; attempt++) {
            assertEquals("Nieprawid\u0142owy kod PIN.", enter(lock, "111111"));
            assertTrue(pad.enabled);
        }
        // The third failure starts the countdown: attempts left are 8 minus the attempt number, so
        // 8 - 3 = 5, with a 30 second lockout.
        assertEquals("Nieprawid\u0142owy kod PIN. Zosta\u0142o pr\u00f3b: 5. Spr\u00f3buj za 30 s.", enter(lock, "111111"));
        // Digits typed during a lockout are dropped, so the pad holds none.
        type(pad, PIN);
        assertEquals(0, pad.digits.length());

        // The lock holds across a restart of the app: even the right PIN is refused until it ends.
        controller.pause().stop().destroy();
        start();
        page("/login", false);
        DialogViews again = MainActivity.quickLockOf(activity);
        // Even the correct PIN is refused with the too-many-attempts text, and the count stays at
        // 5, so a refused entry during lockout is not counted.
        assertEquals("Za du\u017co b\u0142\u0119dnych pr\u00f3b. Zosta\u0142o pr\u00f3b: 5. Spr\u00f3buj za 30 s.", enter(again, PIN));
        // At 29 seconds the pad is still disabled; one more second completes the 30 and re-enables
        // it.
        idleFor(29);
        assertFalse(again.codeInput.enabled);
        idleFor(1);
        assertTrue(again.codeInput.enabled);

        // Attempt 4 leaves 4 tries and another 30 seconds; attempts 5, 6 and 7 leave 3, 2 and 1
        // with 300 seconds each, and each wait lets the next attempt through.
        for (int attempt = 4; attempt <= 7; attempt++) {
            long seconds = attempt == 4 ? 30 : 300;
            assertEquals("Nieprawid\u0142owy kod PIN. Zosta\u0142o pr\u00f3b: " + (8 - attempt) + ". Spr\u00f3buj za "
                    + seconds + " s.", enter(again, "111111"));
            idleFor(seconds);
        }
        // The eighth wrong entry closes the lock, deletes the stored PIN, sets quick-skip so the
        // password login shows, and tells the user with a toast.
        type(again.codeInput, "111111");
        await(() -> MainActivity.quickLockOf(activity) == null);
        assertFalse(PinCalendarHelper.hasStoredPin(activity));
        assertTrue(MainActivity.isQuickSkip(activity));
        assertEquals("Zbyt wiele b\u0142\u0119dnych pr\u00f3b. Kod PIN wy\u0142\u0105czony, zaloguj si\u0119 has\u0142em.",
                ShadowToast.getTextOfLatestToast());
        // Revocation goes to the server in the background and names the credential in the
        // X-Quick-Id header.
        await(() -> enrolled.revoked);
        assertEquals(enrolled.id, server.state.requests("POST", "/api/mobile/quick-login/revoke").get(0).header("X-Quick-Id"));
    }

    @Test
    public void appLockShowsAfterTheChosenMinutesAwayAndHidesAfterPinOrLogsOut() throws Exception {
        setPin(PIN);
        // The panel probe reports a student role, which the settings bridge needs before it
        // applies an app-lock setting.
        panel();
        // After asking for 5 and then 7 minutes the state reply still says 5, so the second
        // request did not change the setting.
        bridge("{\"action\":\"lock-set\",\"minutes\":5}");
        bridge("{\"action\":\"lock-set\",\"minutes\":7}");
        assertEquals(5, new JSONObject(bridge("{\"action\":\"state\"}").posted.get(0))
                .getJSONObject("appLock").getInt("minutes"));

        // 299 seconds in the background is under the 5 minute threshold, so resuming shows no
        // lock.
        controller.pause();
        idleFor(299);
        controller.resume();
        assertNull(MainActivity.appLockViewOf(activity));

        // Exactly 300 seconds away reaches the threshold and resuming shows the app lock.
        controller.pause();
        idleFor(300);
        controller.resume();
        DialogViews lock = MainActivity.appLockViewOf(activity);
        assertNotNull(lock);
        // The correct PIN hides the app lock once the background check passes.
        type(lock.codeInput, PIN);
        await(() -> MainActivity.appLockViewOf(activity) == null);

        controller.pause();
        idleFor(300);
        controller.resume();
        // Logging out from the lock removes it at once, before any page change.
        key(MainActivity.appLockViewOf(activity).root, "Wyloguj").performClick();
        assertNull(MainActivity.appLockViewOf(activity));
        // No logout form on the page: the app goes to the login page itself.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals(APP + "/login", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void weakOrMismatchedPinIsRefused() throws Exception {
        bridge("{\"action\":\"pin-set\",\"enabled\":true}");
        UpdateDialogViews first = MainActivity.pinScreenOf(activity);
        // A code judged too easy is refused on the first screen: the same screen stays up with a
        // message and its pad still enabled.
        type(first.pinPad, "123456");
        assertEquals("Ten kod jest zbyt \u0142atwy do odgadni\u0119cia. Wybierz inny.", first.messageText.getText().toString());
        assertSame(first, MainActivity.pinScreenOf(activity));
        assertTrue(first.pinPad.enabled);

        // A confirmation differing in one digit ends the attempt with the mismatch message.
        type(first.pinPad, PIN);
        type(MainActivity.pinScreenOf(activity).pinPad, "480614");
        assertEquals("Kody si\u0119 r\u00f3\u017cni\u0105. Spr\u00f3buj jeszcze raz od pocz\u0105tku.",
                MainActivity.pinScreenOf(activity).messageText.getText().toString());
        // Nothing is stored and no enrol request reaches the server after a mismatch.
        idle();
        assertFalse(PinCalendarHelper.hasStoredPin(activity));
        assertTrue(server.state.requests("POST", "/api/mobile/quick-login/enroll").isEmpty());
    }

    @Test
    public void expiredCredentialIsDroppedOn401() throws Exception {
        setPin(PIN);
        // Revoking the credential on the server makes the unlock request fail with 401, as the
        // test name says.
        credential().revoked = true;
        page("/login", false);
        type(MainActivity.quickLockOf(activity).codeInput, PIN);
        // On that failure the app drops the PIN, sets quick-skip, shows the expired toast and
        // loads the login page for a password login.
        await(() -> MainActivity.quickLockOf(activity) == null);
        assertFalse(PinCalendarHelper.hasStoredPin(activity));
        assertTrue(MainActivity.isQuickSkip(activity));
        assertEquals("Szybkie logowanie wygas\u0142o. Zaloguj si\u0119 has\u0142em.", ShadowToast.getTextOfLatestToast());
        assertEquals(APP + "/login", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pinChangeAndTurningOffAskForTheCurrentPin() throws Exception {
        setPin(PIN);
        BackendServer.QuickCredential enrolled = credential();
        // Changing the PIN first asks for the current one on its own screen.
        bridge("{\"action\":\"pin-change\"}");
        UpdateDialogViews verify = MainActivity.pinScreenOf(activity);
        assertEquals("Nieprawid\u0142owy kod PIN.", enter(verify.pinPad, verify.messageText, "111111"));
        type(verify.pinPad, PIN);
        // The right PIN swaps the verify screen for a new one, where the new code is entered
        // twice.
        await(() -> MainActivity.pinScreenOf(activity) != verify);
        type(MainActivity.pinScreenOf(activity).pinPad, "725091");
        type(MainActivity.pinScreenOf(activity).pinPad, "725091");
        assertEquals("Kod PIN zmieniony.", ShadowToast.getTextOfLatestToast());
        // The credential stays; only the PIN guarding it changed.
        assertEquals(enrolled.id, PinCalendarHelper.getPinPrefs(activity).getString("cred_id", ""));

        // Turning the PIN off also asks for the current PIN, so the old code now fails and the new
        // one works.
        bridge("{\"action\":\"pin-set\",\"enabled\":false}");
        UpdateDialogViews off = MainActivity.pinScreenOf(activity);
        assertEquals("Nieprawid\u0142owy kod PIN.", enter(off.pinPad, off.messageText, PIN));
        type(off.pinPad, "725091");
        await(() -> !PinCalendarHelper.hasStoredPin(activity));
        assertEquals("Kod PIN wy\u0142\u0105czony.", ShadowToast.getTextOfLatestToast());
        await(() -> enrolled.revoked);
    }

    /** Runs the gate activity the app started for a result, lets the prompt succeed, and hands the result back. */
    private void passGate(String mode) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals; each
        // poll takes the next started-for-result intent off the queue, so ones for other modes are
        // dropped.
        Intent[] started = new Intent[1];
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            return started[0] != null && mode.equals(started[0].getStringExtra("mode"));
        });
        // The gate is built from the very intent the app started, so it sees the mode and extras
        // the app chose.
        QuickLoginGateActivity gate = Robolectric.buildActivity(QuickLoginGateActivity.class, started[0]).setup().get();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(gate.isFinishing());
        // Handing the gate's result code back completes the app's startActivityForResult round
        // trip.
        shadowOf(activity).receiveResult(started[0], shadowOf(gate).getResultCode(), null);
        idle();
    }

    @Test
    public void fingerprintEnrolledFromTheOfferUnlocksTheLoginLockAndTurnsOff() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        panel();
        await(() -> ShadowDialog.getLatestDialog() != null);
        key(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "W\u0142\u0105cz odciskiem palca").performClick();
        // The confirm gate wraps the new credential for fingerprint use and enrols it; the server
        // then holds exactly this one credential.
        passGate("confirm");
        assertTrue(OfflineSession.hasOfflineBlob(activity));
        BackendServer.QuickCredential enrolled = server.state.quickCredentials.values().iterator().next();
        assertEquals(enrolled.id, OfflineSession.quickPrefs(activity).getString("cred_id", ""));

        page("/login", false);
        // A fingerprint lock has no PIN pad; the unlock gate is started after a short delay, hence
        // the one second of looper time.
        assertNull(MainActivity.quickLockOf(activity).codeInput);
        idleFor(1);
        passGate("unlock");
        await(() -> shadowOf(web).getLastLoadedUrl().startsWith(APP + "/quick-login/"));
        String ticket = shadowOf(web).getLastLoadedUrl().substring((APP + "/quick-login/").length());
        assertEquals(enrolled.id, server.state.tickets.get(ticket).credentialId);
        // The rotated secret is wrapped again for the next fingerprint login.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        Cipher rsa = Cipher.getInstance(OfflineSession.QUICK_CIPHER);
        rsa.init(Cipher.DECRYPT_MODE, keys.getKey(OfflineSession.QUICK_ALIAS, null), OfflineSession.QUICK_OAEP);
        assertEquals(enrolled.secret, new JSONObject(new String(rsa.doFinal(Base64.decode(
                OfflineSession.quickPrefs(activity).getString("blob", ""), Base64.NO_WRAP)))).getString("secret"));

        // Turning quick login off clears it on the device and revokes the credential on the
        // server.
        bridge("{\"action\":\"quick-set\",\"enabled\":false}");
        assertFalse(OfflineSession.hasQuickLogin(activity));
        await(() -> enrolled.revoked);
    }
}
