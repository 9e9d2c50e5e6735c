/*
 * Tests the in-app update flow against a local BackendServer that serves release metadata and an
 * ApkHttpsServer that serves the APK over TLS. setUp resets OskAppUtils' static flags and the
 * shared WebViewCompat listener list before launching MainActivity, because both outlive a single
 * test. offer() starts a check through the page bridge and waits for the offer dialog. download()
 * accepts the offer and waits for the failure dialog that follows. The tests cover the no-update
 * toast, a checksum mismatch, a checksum match that fails the next check, and the unknown-sources
 * path that resumes the install on return.
 */
package pl.ralbetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import backend.ApkHttpsServer;
import backend.BackendServer;

/** App update: check, download over HTTPS from updates.example (127.0.0.1 by the test hosts file), verify, install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    BackendServer backend;
    ApkHttpsServer files;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void setUp() throws Exception {
        backend = BackendServer.start();
        ApiClient.baseUrl = backend.baseUrl;
        // The default socket factory comes from the server's own context, so HttpsURLConnection
        // accepts the test certificate from the p12 file.
        files = ApkHttpsServer.start(443, new File("target/update-tls.p12"));
        HttpsURLConnection.setDefaultSSLSocketFactory(files.clientContext().getSocketFactory());
        // Static update state survives between tests, so it is reset before each launch.
        OskAppUtils.updateDownloading = false;
        OskAppUtils.pendingUpdateFile = null;
        // The listener list is cleared so that the activity's registration is the first entry
        // checkFromPage reads.
        WebViewCompat.MESSAGE_LISTENERS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After public void tearDown() { files.stop(); backend.stop(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 25 ms for up to 60 s, idling the main looper each time so callbacks posted
        // from download threads run. The final assert fails if time ran out.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) { Thread.sleep(25); idle(); }
        assertTrue(done.getAsBoolean());
    }

    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    /** The page's "check-update" bridge message, as the WebView delivers it from the app's page. */
    private void checkFromPage() throws Exception {
        WebViewCompat.MessageListenerRegistration r = WebViewCompat.MESSAGE_LISTENERS.get(0);
        r.webView.loadUrl("https://driving-school.example");
        r.listener.onPostMessage(r.webView, new WebMessageCompat("{\"action\":\"check-update\"}"),
                Uri.parse("https://driving-school.example"), true, new JavaScriptReplyProxy());
    }

    private AlertDialog offer(JSONObject release) throws Exception {
        backend.state.appUpdate = release;
        // The current dialog is kept so the wait ends only when a newer one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        checkFromPage();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The 300 000-byte apk() is shown as "0,3 MB" in the expected message.
        assertEquals("Nowa wersja ExampleApp 2026.12.06 (0,3 MB) jest gotowa do pobrania.", message(d));
        return d;
    }

    /** Taps "Aktualizuj" and returns the failure dialog the download ends in. */
    private AlertDialog download(AlertDialog offer) throws Exception {
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(OskAppUtils.updateDownloading);
        waitFor(() -> "Aktualizacja nie powiodła się".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The download path carries the release's version code in the v query parameter.
        assertEquals("/downloads/ExampleApp.apk?v=2026120600", files.requests.get(0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Seed 1 yields the same 300 000 bytes every run, so the release built from them describes
     * exactly what the server serves.
     */
    private static byte[] apk() { byte[] b = new byte[300_000]; new Random(1).nextBytes(b); return b; }

    @Test public void userCheckSaysThereIsNoUpdate() throws Exception {
        backend.state.appUpdate = ApkHttpsServer.release(2026120504L, "2026.12.05.04", new byte[]{1});
        // The second argument makes the check user-initiated, so the result is reported even when
        // nothing is offered.
        OskAppUtils.checkForUpdate(activity, true);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Masz najnowszą wersję ExampleApp.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void wrongHashEndsInItsMessageAndClearsTheFlag() throws Exception {
        files.apk = apk();
        // The release's sha256 field is overwritten, and the test expects the checksum message and
        // no cached file under updates/.
        AlertDialog result = download(offer(ApkHttpsServer.release(2026120600L, "2026.12.06", files.apk).put("sha256", "00".repeat(32))));
        assertEquals("Suma kontrolna pliku nie zgadza się z serwerem.", message(result));
        assertFalse(new File(activity.getCacheDir(), "updates/ExampleApp-2026120600.apk").exists());
        // The download flag stays set until the failure dialog is acknowledged.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(OskAppUtils.updateDownloading);
    }

    @Test public void rightHashGetsPastTheHashCheck() throws Exception {
        files.apk = apk();
        AlertDialog result = download(offer(ApkHttpsServer.release(2026120600L, "2026.12.06", files.apk)));
        // Random bytes are no package: the next check (package, version, signature) refuses them.
        assertEquals("Podpis cyfrowy pobranej paczki nie zgadza się z certyfikatem ExampleApp.", message(result));
    }

    @Test public void unknownSourcesSettingsThenInstall() throws Exception {
        File apk = new File(activity.getCacheDir(), "x.apk");
        // A three-byte file in the cache dir is the file handed to the installer.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        AlertDialog progress = new AlertDialog.Builder(activity).create();
        progress.show();
        // Set as a running download would leave it, so the test can check that the settings path
        // clears it.
        OskAppUtils.updateDownloading = true;
        // Installs from unknown sources are not yet allowed here, so case 1 asks for permission
        // instead of installing.
        new dialogs.InstallResultAction(progress, activity, null, apk, 1).run();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zezwól na instalację", shadowOf(ask).getTitle().toString());
        // Accepting clears the flag, opens the unknown-sources screen for this package and parks
        // the file in pendingUpdateFile.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(OskAppUtils.updateDownloading);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:pl.ralbetra.app", settings.getDataString());
        assertSame(apk, OskAppUtils.pendingUpdateFile);
        // Once installs are allowed, pause and resume make the activity pick up the parked file,
        // open one installer session and delete the file.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertNull(OskAppUtils.pendingUpdateFile);
        assertFalse(apk.exists());
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
