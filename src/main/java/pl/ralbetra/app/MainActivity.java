/*
 * Hosts the web app in a single WebView and adds native features the page cannot provide itself:
 * push token registration, quick login by fingerprint or a 6-digit PIN, an app lock after time in
 * the background, calendar sync, dictation, Google sign-in and an offline shell served from
 * bundled assets. The page talks to this screen through the osk360Native message listener and gets
 * state snapshots back from bridgeState. Slow work such as HTTP calls, PIN checks and calendar
 * sync runs on new threads, which post back to mainHandler before touching views. The quick-login
 * lock, PIN pad and app lock overlays are stacked on rootContainer above the WebView, and
 * FLAG_SECURE is added while the PIN pad, the app lock or the offline shell is shown.
 * documentEpoch and registrationVersion stamp asynchronous work so that results from an older page
 * or token are dropped, and the static methods at the end give helper classes access to these
 * private flows and fields.
 */
package pl.ralbetra.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import api.ApiClient;

import androidx.work.WorkManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends the framework Activity directly rather than an AppCompat one, so onBackPressed,
 * onActivityResult and onRequestPermissionsResult are the platform hooks.
 */
public final class MainActivity extends Activity {
    /**
     * Base for every page and API path built here; its login page is the default landing URL and
     * the logout fallback.
     */
    private static final String APP_URL = "https://driving-school.example";
    /**
     * Request codes for startActivityForResult; each one selects a branch in onActivityResult, and
     * REQ_CALENDAR_PERM selects one in onRequestPermissionsResult. The notification permission
     * request uses the literal 1001 instead of a constant, so any new code must avoid that value
     * as well.
     */
    private static final int REQ_APP_LOCK = 4203;
    private static final int REQ_CALENDAR_PERM = 1002;
    private static final int REQ_PIN_PRESENCE = 4204;
    private static final int REQ_SPEECH_WEB = 4205;
    /**
     * Maps a web path to the hash fragment the offline shell opens at. The checks run in order and
     * use substring matches, so the first hit wins: "/osk/documents/payments" gives "#payments",
     * "/student/messages/conversations/7" gives "#messages", and null or an unmatched path such as
     * "/login" gives "#home".
     */
    private static String offlineHash(String path) {
        if (path == null) return "#home";
        if (path.contains("/payments") || path.contains("/wallet") || path.contains("/finances")) return "#payments";
        if (path.contains("/documents")) return "#documents";
        if (path.contains("/messages")) return "#messages";
        if (path.contains("/students")) return "#students";
        if (path.contains("/vehicles")) return "#vehicles";
        if (path.contains("/calendar")) return "#calendar";
        return "#home";
    }
    /**
     * Created in configureWebView during onCreate; most methods assume it is non-null from then
     * on.
     */
    private WebView webView;
    /**
     * True while the offline shell is the loaded document. It keeps FLAG_SECURE set, makes back
     * finish the activity, and stops both offline-copy syncing and the app lock.
     */
    private boolean offlineDocument = false;
    private boolean foreground = false;
    /**
     * Set when the offline shell was opened natively; offlinePublicResource serves bundled files
     * only while this is set or the device has no internet. Being volatile, a write is seen by a
     * reader on another thread.
     */
    private volatile boolean nativeOfflineFallback = false;
    /**
     * Page that retryOnline reloads when connectivity returns; helpers keep it current through
     * setLastOnlineUrl.
     */
    private String lastOnlineUrl = APP_URL + "/login";

    /**
     * Last FCM token read from preferences; registration is attempted only once it has at least 20
     * characters.
     */
    private String fcmToken = "";
    /**
     * True once the page has confirmed this token for its session. It is reset on resume, on a
     * token change and when push is re-enabled, so registration runs again.
     */
    private boolean fcmRegisteredInWebSession = false;
    /**
     * Counts registration attempts. scheduleFcmRegistrationRetry stops at 24, which at 2.5 s apart
     * is about one minute of retries; the count is reset when a different token arrives.
     */
    private int fcmRegistrationAttempts = 0;
    /**
     * Background threads, delayed unlock prompts, timeouts and retries all reach the UI through
     * this main-looper handler; onDestroy removes every callback queued on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Root view: the WebView fills it, and the lock and PIN overlays are added on top and later
     * removed by view identity.
     */
    private FrameLayout rootContainer;
    /**
     * Overlay views for the quick-login lock, the PIN pad and the app lock. Each is null while not
     * shown, and each show method returns early while its overlay exists.
     */
    private DialogViews quickLock;
    private UpdateDialogViews pinScreen;
    private DialogViews appLockView;
    /**
     * quickSkip is set once quick login was left or became unusable; quickOfferShown stops the
     * offer from being requested twice; quickTicketPending is true between loading a ticket URL
     * and its outcome.
     */
    private boolean quickSkip = false;
    private boolean quickOfferShown = false;
    private boolean quickTicketPending = false;
    /**
     * Fires 15 s after a ticket URL is loaded unless it is removed first. It reports failure
     * through quickFailed, which re-enables the lock screen.
     */
    private final Runnable quickTimeout = () -> quickFailed(
            "Logowanie trwa zbyt d\u0142ugo. Spr\u00f3buj ponownie albo u\u017cyj has\u0142a.");
    /**
     * Credential id, secret and name returned by the enroll call, held until the gate activity
     * confirms the user. onActivityResult consumes and clears them, and they are also cleared if
     * the gate cannot start.
     */
    private String[] quickPendingEnroll;
    private static final int REQ_QUICK_UNLOCK = 4201;
    private static final int REQ_QUICK_CONFIRM = 4202;
    /**
     * firstSetupShown limits the first-setup sheet to once per activity instance; userRole is the
     * role read from the page and stays empty until then.
     */
    private boolean firstSetupShown = false;
    private String userRole = "";
    /**
     * pageReady holds registration back until the page reports it has loaded; registrationInFlight
     * blocks a second script call while one is waiting for confirmation.
     */
    private boolean pageReady = false;
    private boolean registrationInFlight = false;
    /**
     * Token version sent with each registration and expected back in the "registered" message.
     * refreshRegistrationState bumps it, so answers for an older token are ignored.
     */
    private long registrationVersion = 1;
    /**
     * Identifies the current document. Async callbacks capture it and drop their result when it
     * has changed.
     */
    private long documentEpoch = 0;
    /**
     * Contents of the bundled native-bridge.js, or empty if the asset could not be read.
     */
    private String bridgeScript = "";
    private ConnectivityManager.NetworkCallback offlineNetworkCallback;
    private OfflineCopyStore offlineStore;
    /**
     * Always the same Runnable instance, so removeCallbacks in scheduleFcmRegistrationRetry can
     * cancel a pending attempt before posting a new one.
     */
    private final Runnable registrationTask = this::registerTokenInWebSession;
    /**
     * Any write of fcm_token to these preferences restarts registration on the UI thread; other
     * keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener pushListener = (prefs, key) -> { if ("fcm_token".equals(key)) runOnUiThread(this::refreshRegistrationState); };

    /**
     * Builds the state snapshot the page receives, reading most values fresh from preferences and
     * helpers on each call. status is "registered" after confirmation. With no token yet it is the
     * stored firebase_error or "token_pending", and with a token but no confirmation it is
     * "not_registered". A JSON failure part-way keeps the keys already put, and the object is
     * still returned.
     */
    private JSONObject bridgeState() {
        JSONObject state = new JSONObject();
        try {
            // appLock.supported uses the same screen-lock-or-PIN test that handleAppLockOnResume
            // applies before locking. quickLogin.enabled reflects whether an offline blob is
            // stored.
            state.put("token", Osk360MessagingService.preferences(this).getString("fcm_token", ""))
                    .put("installation", PushSupport.getOrCreateInstallationId(this))
                    .put("version", registrationVersion)
                    .put("appVersion", "2026.12.05.04")
                    .put("paused", Osk360MessagingService.preferences(this).getBoolean("push_paused", false))
                    .put("permission", PushSupport.notificationPermissionState(this))
                    .put("pageReady", pageReady)
                    .put("quickLogin", new JSONObject()
                            .put("enabled", OfflineSession.hasOfflineBlob(this))
                            .put("readiness", OfflineSession.getBiometricStatus(this)))
                    .put("pin", new JSONObject().put("enabled", PinCalendarHelper.hasStoredPin(this)))
                    .put("appLock", new JSONObject()
                            .put("minutes", lockMinutes())
                            .put("supported", deviceSecure() || PinCalendarHelper.hasStoredPin(this)))
                    .put("calendarAutoSync", Osk360MessagingService.preferences(this)
                            .getBoolean("auto_calendar_sync", false))
                    .put("documentEpoch", documentEpoch)
                    .put("status", fcmRegisteredInWebSession
                            ? "registered"
                            : (fcmToken.isEmpty()
                                    ? Osk360MessagingService.preferences(this)
                                            .getString("firebase_error", "token_pending")
                                    : "not_registered"));
        } catch (Exception ignored) {
        }
        return state;
    }
    /**
     * Pushes the snapshot into the page by calling window.osk360Native.onmessage directly, but
     * only when the WebView's current URL passes isTrustedHostUrl. JSONObject.quote turns the JSON
     * into a string literal, so the page receives text in data. The && chain makes the call a
     * no-op when the bridge object or its handler is missing.
     */
    private void updateBridgeState() {
        WebView view = webView;
        if (view == null || !PinCalendarHelper.isTrustedHostUrl(
                Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) return;
        String json = JSONObject.quote(bridgeState().toString());
        view.evaluateJavascript(
                "window.osk360Native && window.osk360Native.onmessage && "
                        + "window.osk360Native.onmessage({data:" + json + "});", null);
    }

    /**
     * Runs when fcm_token changes in preferences. It reloads the token, clears both registration
     * flags, takes a new version from PushSupport.nextTokenVersion, tells the page, and then tries
     * to register again. Because the version is bumped first, a late "registered" message for the
     * old token fails the version check in onBridgeMessage.
     */
    private void refreshRegistrationState() {
        fcmToken = Osk360MessagingService.preferences(this).getString("fcm_token", "");
        fcmRegisteredInWebSession = false;
        registrationInFlight = false;
        registrationVersion = PushSupport.nextTokenVersion(this);
        updateBridgeState();
        registerTokenInWebSession();
    }

    /**
     * Hands the token to the page's pjRegisterNativeFcmToken, along with a binding of the
     * installation id and the token version. The call is skipped while push is paused, before the
     * page is ready, with a token under 20 characters, after confirmation, or while a call is in
     * flight. The outcome comes back through AndroidBridge.confirmFcmRegistration with the same
     * version.
     */
    private void registerTokenInWebSession() {
        fcmToken = Osk360MessagingService.preferences(this).getString("fcm_token", "");
        if (Osk360MessagingService.preferences(this).getBoolean("push_paused", false)) return;
        if (webView == null || !pageReady || fcmToken.length() < 20 || fcmRegisteredInWebSession || registrationInFlight)
            return;
        // Checked again here because the page can navigate to another host between the ready
        // signal and this call.
        Uri current = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        if (!PinCalendarHelper.isTrustedHostUrl(current)) return;
        // Counted before the script runs, so every try uses up one of the 24 that
        // scheduleFcmRegistrationRetry allows, including tries the page rejects.
        fcmRegistrationAttempts++;
        registrationInFlight = true;
        // Captured now so the callback can tell whether the document changed while the script was
        // running.
        long epoch = documentEpoch, version = registrationVersion;
        String binding = "{installation_id:" + JSONObject.quote(PushSupport.getOrCreateInstallationId(this)) + ",token_version:" + version + "}";
        // The IIFE returns false at once when the page function or AndroidBridge is missing, and
        // true once the promise chain has started. A rejected promise reports failure with a null
        // binding.
        String js = "(function(){if(typeof window.pjRegisterNativeFcmToken!=='function'||!window.AndroidBridge){return false;}"
                + "Promise.resolve(window.pjRegisterNativeFcmToken(" + JSONObject.quote(fcmToken) + "," + binding + "))"
                + ".then(function(r){AndroidBridge.confirmFcmRegistration(Boolean(r&&r.ok),r&&r.binding," + version + ");})"
                + ".catch(function(){AndroidBridge.confirmFcmRegistration(false,null," + version + ");});return true;})()";
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            // evaluateJavascript delivers the IIFE's return value as the text "true" or "false". A
            // false result clears the in-flight flag and schedules a retry; true leaves the flag
            // set until confirmation arrives. Results from an earlier document are ignored.
            @Override public void onReceiveValue(String ready) { if (documentEpoch != epoch) return; if (!"true".equals(ready)) { registrationInFlight = false; scheduleFcmRegistrationRetry(); } }
        });
    }

    /**
     * Queues one more registration attempt 2.5 s later. Removing any pending task first keeps at
     * most one queued, and nothing is queued after confirmation or once 24 attempts have been
     * used.
     */
    private void scheduleFcmRegistrationRetry() {
        if (fcmRegisteredInWebSession || fcmRegistrationAttempts >= 24) return;
        mainHandler.removeCallbacks(registrationTask);
        mainHandler.postDelayed(registrationTask, 2_500);
    }


    /**
     * The order of set-up steps matters. The preference listener is attached before the token is
     * fetched, so a token write reaches it. configureWebView must run before openIntent and state
     * restore, which use webView. A fresh start opens the intent's URL; a recreated activity shows
     * the offline shell when offline and otherwise restores the saved WebView history.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        PushSupport.prepare(this);
        PushSupport.getOrCreateInstallationId(this);
        Osk360MessagingService.preferences(this).registerOnSharedPreferenceChangeListener(pushListener);
        requestNotificationPermission();
        offlineStore = OfflineCopyStore.getInstance(this);
        configureWebView();
        watchNetwork();
        initializeFirebaseToken();
        // Restarts the periodic offline refresh whenever an offline credential is already stored.
        if (OskAppUtils.readOfflineCredential(this) != null) OfflineRefreshWorker.schedule(this);
        if (state == null) openIntent(getIntent());
        else if (!hasInternet()) openOfflineShell();
        else webView.restoreState(state);
    }

    /**
     * Loads native-bridge.js from assets into bridgeScript, then exposes the osk360Native message
     * listener to the two app origins. Where supported, it also injects the script at document
     * start for those origins. If the asset cannot be read, nothing is registered; without
     * WEB_MESSAGE_LISTENER support, there is neither a listener nor an injected script.
     */
    private void configureBridge() {
        try (InputStream input = getAssets().open("native-bridge.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            bridgeScript = output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) { return; }
        if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) return;
        Set<String> origins = new HashSet<>(Arrays.asList(
                "https://driving-school.example", "https://www.driving-school.example"));
        WebViewCompat.addWebMessageListener(webView, "osk360Native", origins, this::onBridgeMessage);
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            WebViewCompat.addDocumentStartJavaScript(webView, bridgeScript, origins);
        }
    }

    /**
     * Handles messages the page posts to osk360Native. Only main-frame messages are read, and only
     * when both the source origin and the WebView's current URL pass isTrustedHostUrl. Data over
     * 16384 characters is dropped silently, and so is any message whose parsing or handling
     * throws. Actions that open UI or start activities are posted to mainHandler instead of
     * running inside the listener.
     */
    private void onBridgeMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                                 boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (!isMainFrame || !PinCalendarHelper.isTrustedHostUrl(sourceOrigin)) return;
        String url = view.getUrl();
        if (!PinCalendarHelper.isTrustedHostUrl(Uri.parse(url == null ? "" : view.getUrl()))) return;
        try {
            if (message.getData() == null || message.getData().length() > 16384) return;
            JSONObject object = new JSONObject(message.getData());
            // An unknown or missing action falls to default and does nothing.
            switch (object.optString("action")) {
                case "offline-online":
                    // Honoured only while the offline shell is showing and the message carries the
                    // current documentEpoch, so a stale page cannot trigger the reload.
                    if (offlineDocument && object.optLong("documentEpoch", -1L) == documentEpoch) {
                        retryOnline();
                    }
                    break;
                case "state":
                    // Answers this sender directly through replyProxy, instead of the onmessage
                    // push that updateBridgeState uses.
                    replyProxy.postMessage(bridgeState().toString());
                    break;
                case "lock-set": {
                    // Only values listed in WidgetUpdater.minuteOptions are stored. Other
                    // values, including a missing one (-1), are ignored. State is still pushed
                    // back so the page shows the value actually in effect.
                    int minutes = object.optInt("minutes", -1);
                    boolean allowed = false;
                    for (int option : WidgetUpdater.minuteOptions) {
                        if (option == minutes) {
                            allowed = true;
                            break;
                        }
                    }
                    if (allowed) {
                        Osk360MessagingService.preferences(this).edit().putInt("lock_after_min", minutes).apply();
                    }
                    updateBridgeState();
                    break;
                }
                case "quick-set":
                    // Settings toggles, tools and dictation run from the main handler after this
                    // message has been handled.
                    mainHandler.post(() -> setQuickFromSettings(object.optBoolean("enabled")));
                    break;
                case "pin-set":
                    mainHandler.post(() -> setPinFromSettings(object.optBoolean("enabled")));
                    break;
                case "pin-change":
                    mainHandler.post(this::changePinFromSettings);
                    break;
                case "sync-calendar":
                    mainHandler.post(this::handleCalendarSyncRequest);
                    break;
                case "mobile-tools":
                    mainHandler.post(this::openMobileTools);
                    break;
                case "check-update":
                    mainHandler.post(() -> OskAppUtils.checkForUpdate(this, true));
                    break;
                case "dictation": {
                    String lang = object.optString("lang", "pl-PL");
                    mainHandler.post(() -> startNativeDictation(lang));
                    break;
                }
                case "enabled":
                    // The page sends whether push is on, and it is stored inverted as push_paused.
                    // Turning push on clears the confirmation, so registerTokenInWebSession does
                    // not return early.
                    Osk360MessagingService.preferences(this).edit()
                            .putBoolean("push_paused", !object.optBoolean("enabled")).apply();
                    if (object.optBoolean("enabled")) {
                        fcmRegisteredInWebSession = false;
                        registerTokenInWebSession();
                    }
                    updateBridgeState();
                    break;
                case "permission":
                    requestNotificationPermissionFromUser();
                    break;
                case "google": {
                    // The nonce comes from the page. Only lengths 20 to 200 start sign-in;
                    // anything else is ignored without a reply.
                    String nonce = object.optString("nonce");
                    if (nonce.length() >= 20 && nonce.length() <= 200) {
                        startNativeGoogleSignIn(nonce);
                    }
                    break;
                }
                case "registered":
                    // Answers for any version other than the current one are dropped without
                    // touching the in-flight flag.
                    if (object.optLong("version", -1L) != registrationVersion) break;
                    registrationInFlight = false;
                    // Confirmation needs all three: the success flag, a binding object, and
                    // PushSupport.acceptBinding accepting that binding for this version. Otherwise
                    // a retry is queued.
                    fcmRegisteredInWebSession = object.optBoolean("success")
                            && object.optJSONObject("binding") != null
                            && PushSupport.acceptBinding(this, object.getJSONObject("binding"), registrationVersion);
                    updateBridgeState();
                    if (!fcmRegisteredInWebSession) {
                        scheduleFcmRegistrationRetry();
                        break;
                    }
                    // After a confirmed registration, refreshes the offline copy for the current
                    // path. syncOfflineCopy itself returns early unless the path is an app path
                    // and the device is online.
                    syncOfflineCopy(Uri.parse(webView.getUrl() != null ? webView.getUrl() : "").getPath());
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the view tree, a root frame holding the WebView, and draws edge to edge. It then
     * restricts the WebView settings and installs the bridge and the client. configureBridge needs
     * webView to exist, and the client is attached last.
     */
    private void configureWebView() {
        webView = new WebView(this);
        // Any layout change, such as a height change when the keyboard opens, moves the mid-height
        // gesture exclusion strip.
        webView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateMenuGestureArea());
        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(Color.WHITE);
        rootContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        // Drawing behind the system bars is switched on here. applySystemBarInsets then pads
        // rootContainer so content is not hidden, and requestApplyInsets makes the first pass
        // happen right after setContentView.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, MainActivity::applySystemBarInsets);
        setContentView(rootContainer);
        ViewCompat.requestApplyInsets(rootContainer);
        WebSettings settings = webView.getSettings();
        // Appends an app marker to the default user agent instead of replacing it.
        settings.setUserAgentString(
                settings.getUserAgentString() + " OSK360App/2026.12.05.04");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // WebAuthn support is switched on only when the installed WebView reports the feature.
        if (WebViewFeature.isFeatureSupported("WEB_AUTHENTICATION")) {
            WebSettingsCompat.setWebAuthenticationSupport(settings,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }
        // Turns off file and content URLs, saved form data and geolocation. Together with the
        // lines below it also blocks mixed HTTP content and third-party cookies, and requires a
        // user gesture for media playback.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (WebViewFeature.isFeatureSupported("SAFE_BROWSING_ENABLE")) {
            WebSettingsCompat.setSafeBrowsingEnabled(settings, true);
        }
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, false);
        configureBridge();
        webView.setWebViewClient(new MainWebViewClient(this));
    }

    /* Pads the content so it stays clear of system bars, the display cutout and the keyboard. */
    private static WindowInsetsCompat applySystemBarInsets(View view, WindowInsetsCompat insets) {
        // Example: with a 48 px navigation bar and an 800 px keyboard open, the bottom padding is
        // 800 px, so the WebView shrinks to sit above the keyboard; with the keyboard closed, the
        // 48 px bar is used. Returning CONSUMED keeps the insets from also reaching the WebView,
        // so they are not applied twice.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
        return WindowInsetsCompat.CONSUMED;
    }

    /* Reserves the left edge around mid-height for the panel menu swipe instead of system back. */
    private void updateMenuGestureArea() {
        // Gesture exclusion rectangles are available only from API 29 (Q).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || webView == null) return;
        Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Only the three panel prefixes on an allowed host get the strip. Any other page clears
        // it, so system back works along the whole edge.
        if (PinCalendarHelper.isTrustedHostUrl(uri)
                && (path.startsWith("/student/") || path.startsWith("/osk/") || path.startsWith("/instructor/"))) {
            // The strip is 24 dp wide and 200 dp tall, centred on the WebView's mid-height and
            // clamped to its bounds. Example: density 2.75 and height 2000 px give halfHeight 275
            // and middle 1000, so the rect is (0, 725, 66, 1275).
            float density = getResources().getDisplayMetrics().density;
            int halfHeight = Math.round(100.0F * density);
            int middle = webView.getHeight() / 2;
            webView.setSystemGestureExclusionRects(Collections.singletonList(new Rect(0,
                    Math.max(0, middle - halfHeight), Math.round(density * 24.0F),
                    Math.min(webView.getHeight(), middle + halfHeight))));
            return;
        }
        webView.setSystemGestureExclusionRects(Collections.emptyList());
    }

    /**
     * Opens a launch or deep-link intent. Offline, it shows the shell at the section matching the
     * link's path, or at the calendar when there is no usable link. Online, it loads the link if
     * its host passes isAllowedHost, and otherwise the login page. Example: offline with a link to
     * /student/documents, the shell opens at "#documents".
     */
    private void openIntent(Intent intent) {
        if (!hasInternet()) {
            Uri source = intent == null ? null : intent.getData();
            openOfflineShell(offlineHash(source != null && isAllowedHost(source) ? source.getPath() : "/calendar"));
            return;
        }
        Uri data = intent == null ? null : intent.getData();
        webView.loadUrl(data != null && isAllowedHost(data) ? data.toString() : APP_URL + "/login");
    }

    /**
     * Decides WebView navigation: false lets the WebView load the URL, true means it was handled
     * here. APK downloads from allowed hosts go to the system viewer, and other allowed-host URLs
     * stay in the WebView. tel, mailto, sms and https links to other hosts open externally, and
     * any other scheme is swallowed.
     */
    private boolean handleNavigation(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        if (isApkDownload(uri)) {
            // A missing handler app is ignored, but the navigation still counts as handled, so the
            // WebView does not load it.
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
            return true;
        }
        if (isAllowedHost(uri)) return false;
        if ("tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme())
                || "sms".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
        }
        return true;
    }

    private boolean isAllowedHost(Uri uri) { return PinCalendarHelper.isTrustedHostUrl(uri); }

    /**
     * Matches an allowed-host path that ends in .apk or is exactly /download/apk or
     * /download/apk-v2.
     */
    private boolean isApkDownload(Uri uri) {
        String path = uri.getPath();
        return isAllowedHost(uri) && path != null && (path.endsWith(".apk")
                || path.equals("/download/apk")
                || path.equals("/download/apk-v2"));
    }

    /**
     * Online means the active network reports the INTERNET capability. A missing manager, no
     * active network or missing capabilities all count as offline.
     */
    private boolean hasInternet() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Registers OfflineNetworkCallback on the default network, from API 24 (N). If registration
     * throws, the field is left null, so onDestroy does not try to unregister it.
     */
    private void watchNetwork() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return;
        OfflineNetworkCallback callback = new OfflineNetworkCallback(this, 0);
        offlineNetworkCallback = callback;
        try { manager.registerDefaultNetworkCallback(callback); }
        catch (Exception ignored) { offlineNetworkCallback = null; }
    }

    /**
     * Leaves the offline shell: clears both offline flags and reloads lastOnlineUrl with
     * LOAD_NO_CACHE, so the WebView goes to the network instead of using cached copies.
     */
    private void retryOnline() {
        offlineDocument = false;
        nativeOfflineFallback = false;
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(lastOnlineUrl);
    }

    /**
     * Panel pages that have an offline counterpart. For example, "/osk/messages/conversations/42/"
     * and "/student" match, while "/student/settings" and "/student/messages/abc" do not.
     * maybeOfferQuick uses it to decide whether to offer quick login.
     */
    private boolean isOfflinePanelPath(String path) {
        return path != null && path.matches(
                "^/(student|instructor|osk)(/(dashboard|calendar(/day/[0-9]{4}-[0-9]{2}-[0-9]{2})?|payments|wallet|finances|documents|students|vehicles|messages(/conversations/[0-9]+)?))?/?$");
    }

    /**
     * Any path under the three panel prefixes. "/instructor/settings" matches; "/studentx" does
     * not, because the prefix must be followed by a slash or the end of the path.
     */
    private boolean isOfflineAppPath(String path) {
        return path != null && path.matches("^/(student|instructor|osk)(/.*)?$");
    }

    /**
     * Refreshes the offline session on a background thread and reschedules the refresh worker when
     * a credential exists. It is skipped while the offline shell is active, when offline, or
     * outside the panel prefixes. Any error inside the thread is swallowed.
     */
    private void syncOfflineCopy(String path) {
        if (nativeOfflineFallback || offlineDocument) return;
        if (!hasInternet() || !isOfflineAppPath(path)) return;
        // Uses the application context so the thread does not hold on to the activity.
        Context context = getApplicationContext();
        new Thread(() -> {
            try {
                OfflineSession.refreshOfflineSession(context);
                if (OskAppUtils.readOfflineCredential(context) != null) OfflineRefreshWorker.schedule(context);
            } catch (Throwable ignored) {}
        }).start();
    }

    /**
     * Runs wipeOfflineData on a new thread with the application context.
     */
    private void wipeOffline() {
        Context context = getApplicationContext();
        new Thread(() -> wipeOfflineData(context)).start();
    }

    /**
     * Static, so it can run without an activity. Steps run in order inside one try: cancel the
     * refresh worker, delete the stored copy, the offline credential, and the queue and its keys,
     * cancel reminders and the completions sync work, then refresh widgets. A throw in any step
     * skips every later step.
     */
    static void wipeOfflineData(Context context) {
        try {
            OfflineRefreshWorker.cancel(context);
            OfflineCopyStore.getInstance(context).deleteAll();
            OskAppUtils.clearOfflineCredential(context);
            OfflineQueueHelper.clearQueueAndKeys(context);
            ReminderHelper.cancelAllReminders(context);
            WorkManager.getInstance(context.getApplicationContext()).cancelWork("osk360-offline-completions-sync");
            OfflineWidgetProvider.refreshAll(context);
        } catch (Throwable ignored) {}
    }

    /**
     * Offers quick login on a panel page, with at most one request at a time. It skips when
     * already offered, while the quick lock is up, when quick login exists, when the user
     * declined, off panel paths, or offline. Otherwise it asks the server whether quick login is
     * available. The offered flag is set before the request and reset when no offer is shown, so a
     * later page can ask again.
     */
    private void maybeOfferQuick(String path) {
        if (quickOfferShown || quickLock != null) return;
        if (OfflineSession.hasQuickLogin(this)) return;
        if (getSharedPreferences("osk360_quick", MODE_PRIVATE).getBoolean("declined", false)) return;
        if (!isOfflinePanelPath(path) || !hasInternet()) return;
        // Read on the UI thread now; the sheet shown later uses this value even if biometrics
        // change in the meantime.
        final int status = OfflineSession.getBiometricStatus(this);
        quickOfferShown = true;
        Context context = getApplicationContext();
        new Thread(() -> {
            boolean available = false;
            try {
                ApiResponse result = ApiClient.request(
                        "GET", "/api/mobile/quick-login/available", null, new HashMap<>());
                // The offer is shown only for a status of 200 whose body JSON has available
                // set to true. Any error counts as unavailable.
                if (result.status == 200 && new JSONObject(result.body).optBoolean("available")) available = true;
            } catch (Throwable ignored) {}
            boolean shouldShow = available;
            mainHandler.post(() -> {
                // The isFinishing check avoids showing a dialog for an activity that is closing.
                if (shouldShow && !isFinishing()) showQuickOffer(status);
                else quickOfferShown = false;
            });
        }).start();
    }

    /**
     * Picks one of three sheets by biometric status. Status 2 offers only a PIN, status 1 offers
     * opening phone settings or a PIN, and any other value offers fingerprint enrolment or a PIN.
     * Each sheet also has later and never-ask buttons. dialogs is a one-slot array so the click
     * listeners, built before the sheet exists, can dismiss it.
     */
    private void showQuickOffer(int status) {
        DialogHolder[] dialogs = new DialogHolder[1];
        View.OnClickListener later = view -> dismissQuickOffer(dialogs, view);
        View.OnClickListener declined = view -> declineQuickOffer(dialogs, view);
        View.OnClickListener setup = view -> onQuickOfferPinSet(dialogs, view);
        if (status == 2) {
            dialogs[0] = OfflineQueueHelper.createBottomSheet(this, R.drawable.ic_lock,
                    "Ustaw kod PIN",
                    "Ten telefon nie ma odcisku palca. Wchod\u017a do OSK360 w\u0142asnym 6-cyfrowym kodem zamiast wpisywa\u0107 has\u0142o.",
                    false, "Ustaw kod PIN", null, "Nie teraz", "Nie pytaj wi\u0119cej", setup, null, later, declined);
        } else if (status == 1) {
            dialogs[0] = OfflineQueueHelper.createBottomSheet(this, R.drawable.ic_offline_login,
                    "Szybkie logowanie",
                    "Aby wchodzi\u0107 do OSK360 jednym dotkni\u0119ciem, dodaj odcisk palca w ustawieniach telefonu albo ustaw w\u0142asny kod PIN.",
                    false, "Otw\u00f3rz ustawienia telefonu", "Ustaw kod PIN", "Nie teraz",
                    "Nie pytaj wi\u0119cej", view -> onQuickOfferBiometricSettings(dialogs, view), setup, later, declined);
        } else {
            dialogs[0] = OfflineQueueHelper.createBottomSheet(this, R.drawable.ic_offline_login,
                    "W\u0142\u0105cz szybkie logowanie",
                    "Loguj si\u0119 odciskiem palca lub w\u0142asnym kodem PIN zamiast wpisywa\u0107 has\u0142o. To szybsze i r\u00f3wnie bezpieczne.",
                    true, "W\u0142\u0105cz odciskiem palca", "Ustaw kod PIN", "Nie teraz", "Nie pytaj wi\u0119cej",
                    view -> onQuickOfferEnroll(dialogs, view), setup, later, declined);
        }
        dialogs[0].dialog.show();
    }

    /**
     * Asks the gate activity, in "confirm" mode, to verify the user before the pending credential
     * is saved; the answer arrives as REQ_QUICK_CONFIRM. If the gate cannot start, the pending
     * credential is discarded.
     */
    private void launchQuickEnrollGate() {
        try { startActivityForResult(QuickLoginGateActivity.intent(this, "confirm"), REQ_QUICK_CONFIRM); }
        catch (Throwable e) { quickPendingEnroll = null; }
    }

    /**
     * Fingerprint enrolment is refused on a device that ReminderHelper.checkEnvironment reports as
     * compromised, and the page state is refreshed so its toggle still shows quick login as off.
     * Otherwise the server call runs on a new thread.
     */
    private void enrollQuick() {
        if (ReminderHelper.checkEnvironment().isCompromised()) {
            quickMessage("Ograniczenie bezpiecze\u0144stwa",
                    "Na urz\u0105dzeniu ze zmodyfikowanym systemem (root/debugger) szybkie logowanie biometri\u0105 jest wy\u0142\u0105czone. Korzystaj z logowania has\u0142em.");
            updateBridgeState();
            return;
        }
        Context context = getApplicationContext();
        new Thread(() -> requestQuickEnrollment(context)).start();
    }

    /**
     * Background step of enrolment. It needs the WebView session cookie and sends it together with
     * the XSRF token taken from it and a device label of maker and model. On 200 it keeps the id,
     * secret and name for the confirm gate. A missing cookie, a non-200 status or any exception
     * each show a message on the UI thread instead.
     */
    private void requestQuickEnrollment(Context context) {
        try {
            String cookie = CookieManager.getInstance().getCookie(APP_URL);
            if (cookie == null || cookie.isEmpty()) {
                mainHandler.post(() -> quickMessage("Zaloguj si\u0119 ponownie",
                        "Sesja wygas\u0142a. Zaloguj si\u0119 has\u0142em i spr\u00f3buj jeszcze raz."));
                return;
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookie);
            headers.put("X-XSRF-TOKEN", OfflineSession.extractXsrfToken(cookie));
            headers.put("X-Requested-With", "XMLHttpRequest");
            ApiResponse result = ApiClient.request("POST", "/api/mobile/quick-login/enroll",
                    new JSONObject().put("label", (Build.MANUFACTURER + " " + Build.MODEL).trim()).toString(), headers);
            int status = result.status;
            if (status != 200) {
                mainHandler.post(() -> showEnrollError(status));
                return;
            }
            String[] values = new String[3];
            JSONObject payload = new JSONObject(result.body);
            values[0] = payload.optString("id");
            values[1] = payload.optString("secret");
            values[2] = payload.optString("name");
            // Written on this thread and read on the main thread in onActivityResult after the
            // gate returns.
            quickPendingEnroll = values;
            mainHandler.post(this::launchQuickEnrollGate);
        } catch (Throwable e) {
            mainHandler.post(() -> quickMessage("Brak po\u0142\u0105czenia",
                    "Nie uda\u0142o si\u0119 po\u0142\u0105czy\u0107 z serwerem. Sprawd\u017a internet i spr\u00f3buj ponownie."));
        }
    }

    /**
     * 503 and 429 get their own texts. Any other status is shown with its code; for example, 500
     * gives a generic failure that mentions code 500.
     */
    private void showEnrollError(int status) {
        quickMessage(status == 503 ? "Jeszcze chwila" : "Nie uda\u0142o si\u0119",
                status == 503
                        ? "Szybkie logowanie jest w trakcie uruchamiania na serwerze. Spr\u00f3buj ponownie za kilka minut."
                        : status == 429 ? "Zbyt wiele pr\u00f3b. Spr\u00f3buj ponownie za godzin\u0119."
                        : "Nie uda\u0142o si\u0119 w\u0142\u0105czy\u0107 szybkiego logowania (kod " + status
                                + "). Spr\u00f3buj ponownie p\u00f3\u017aniej.");
    }

    /**
     * Background step of quick unlock: sends the credential id and secret as headers and asks for
     * a one-time login ticket. result stays null on any exception, which finishQuickUnlock treats
     * as no connection.
     */
    private void requestQuickTicket(JSONObject credential, Context context) {
        ApiResponse result = null;
        try {
            HashMap<String, String> credentialHeaders = new HashMap<>();
            credentialHeaders.put("X-Quick-Id", credential.optString("id"));
            credentialHeaders.put("X-Quick-Secret", credential.optString("secret"));
            result = ApiClient.request(
                    "POST", "/api/mobile/quick-login/ticket", "{}", credentialHeaders);
        } catch (Throwable ignored) {}
        String id = credential.optString("id");
        ApiResponse response = result;
        mainHandler.post(() -> finishQuickUnlock(response, id));
    }

    /**
     * Handles the ticket answer on the UI thread, and does nothing if the quick lock was closed
     * meanwhile. null means no connection, 401 drops the credential, and any other non-200 shows a
     * retry message. On 200 the returned secret replaces the stored one before the ticket is
     * checked: in the PIN store when quickId is the PIN credential, and in the fingerprint store
     * otherwise.
     */
    private void finishQuickUnlock(ApiResponse result, String quickId) {
        DialogViews v = quickLock;
        if (v == null) return;
        if (result == null) {
            v.messageView.setTextColor(Color.parseColor("#991B1B"));
            v.messageView.setText("Brak po\u0142\u0105czenia z internetem. Spr\u00f3buj ponownie.");
            if (v.codeInput != null) v.codeInput.reset(true);
            return;
        }
        if (result.status == 401) { dropCredential(quickId); return; }
        if (result.status != 200) {
            v.messageView.setTextColor(Color.parseColor("#991B1B"));
            v.messageView.setText("Nie uda\u0142o si\u0119 zalogowa\u0107. Spr\u00f3buj ponownie lub u\u017cyj has\u0142a.");
            if (v.codeInput != null) v.codeInput.reset(true);
            return;
        }
        try {
            JSONObject payload = new JSONObject(result.body);
            boolean bySharedPin = quickId.equals(
                    getSharedPreferences("osk360_pin", MODE_PRIVATE).getString("cred_id", ""));
            if (bySharedPin) {
                PinCalendarHelper.storeCredentials(this, quickId, payload.optString("secret"));
            } else {
                OfflineSession.saveQuickLogin(this, quickId,
                        payload.optString("secret"), OfflineSession.getQuickLoginName(this));
            }
            String ticket = payload.optString("ticket");
            // The ticket must be exactly 64 letters or digits; anything else goes to the catch and
            // shows an invalid-response message.
            if (!ticket.matches("[A-Za-z0-9]{64}")) throw new IllegalStateException("ticket");
            // From here the lock waits for the ticket page. The button is disabled and the 15 s
            // timeout is re-armed, replacing any earlier one, before the ticket URL is loaded.
            quickTicketPending = true;
            v.button.setEnabled(false);
            mainHandler.removeCallbacks(quickTimeout);
            mainHandler.postDelayed(quickTimeout, 15_000);
            webView.loadUrl(APP_URL + "/quick-login/" + ticket);
        } catch (Throwable e) {
            v.messageView.setTextColor(Color.parseColor("#991B1B"));
            v.messageView.setText("Nieprawid\u0142owa odpowied\u017a serwera. U\u017cyj has\u0142a.");
            if (v.codeInput != null) v.codeInput.reset(true);
        }
    }

    /**
     * Ends a pending ticket attempt: cancels the timeout and clears the pending flag. If the quick
     * lock is still shown, it displays the message and re-enables the lock's button and pad.
     */
    private void quickFailed(String message) {
        mainHandler.removeCallbacks(quickTimeout);
        quickTicketPending = false;
        DialogViews v = quickLock;
        if (v == null) return;
        v.messageView.setTextColor(Color.parseColor("#991B1B"));
        v.messageView.setText(message);
        v.button.setEnabled(true);
        if (v.codeInput != null) v.codeInput.reset(true);
    }

    /**
     * Removes a credential the server rejected with 401. Comparing the id with the PIN credential
     * id decides whether the PIN data or the fingerprint key is cleared. If another quick method
     * still exists, the lock is shown again with a notice; otherwise quick login is skipped for
     * this session and a toast asks for the password.
     */
    private void dropCredential(String credentialId) {
        if (credentialId.equals(getSharedPreferences(
                "osk360_pin", MODE_PRIVATE).getString("cred_id", ""))) {
            PinCalendarHelper.clearPinData(this);
        } else {
            OfflineSession.deleteQuickLoginKey(this);
        }
        hideQuickLock();
        if (OfflineSession.hasQuickLogin(this)) {
            showQuickLock();
            if (quickLock != null) quickLock.messageView.setText("Ta metoda wygas\u0142a. U\u017cyj drugiej albo zaloguj si\u0119 has\u0142em.");
        } else {
            quickSkip = true;
            Toast.makeText(this, "Szybkie logowanie wygas\u0142o. Zaloguj si\u0119 has\u0142em.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Page toggle for fingerprint login. Turning it on clears the declined flag; then status 2
     * reports it as unavailable, status 1 shows the offer sheet leading to settings, and any other
     * status enrols. Turning it off reads the credential id, deletes the local key, and then
     * revokes that id on the server from a background thread.
     */
    private void setQuickFromSettings(boolean enabled) {
        if (enabled) {
            getSharedPreferences("osk360_quick", MODE_PRIVATE).edit().putBoolean("declined", false).apply();
            int status = OfflineSession.getBiometricStatus(this);
            if (status == 2) {
                quickMessage("Niedost\u0119pne", "Ten telefon nie obs\u0142uguje logowania odciskiem palca.");
                updateBridgeState();
                return;
            }
            if (status == 1) showQuickOffer(1); else enrollQuick();
            return;
        }
        String id = getSharedPreferences("osk360_quick", MODE_PRIVATE).getString("cred_id", "");
        OfflineSession.deleteQuickLoginKey(this);
        updateBridgeState();
        quickMessage("Wy\u0142\u0105czono",
                "Logowanie odciskiem palca jest wy\u0142\u0105czone na tym telefonie. Zalogujesz si\u0119 has\u0142em.");
        revokeQuickCredential(getApplicationContext(), id);
    }

    /**
     * True when the device has a screen lock (PIN, pattern or password); a missing KeyguardManager
     * counts as not secure.
     */
    private boolean deviceSecure() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    /**
     * The quick lock's other-account button. It abandons any pending ticket, skips quick login for
     * this session, and goes to the login page unless the WebView is already on /login, which
     * avoids a reload.
     */
    private void leaveQuickLock() {
        mainHandler.removeCallbacks(quickTimeout);
        quickTicketPending = false;
        quickSkip = true;
        hideQuickLock();
        String current = webView.getUrl();
        if (current == null || !"/login".equals(Uri.parse(current).getPath()))
            webView.loadUrl(APP_URL + "/login");
    }

    private void openMobileTools() {
        startActivity(MobileToolsActivity.intent(this));
    }

    /**
     * Adds the quick lock over the WebView unless one is already shown or the root is missing.
     * hasPin and hasQuick tell the lock screen which methods exist. With a fingerprint blob, the
     * unlock prompt starts by itself after 350 ms, and retryQuickUnlock checks that the lock is
     * still up before starting it.
     */
    private void showQuickLock() {
        if (quickLock != null || rootContainer == null) return;
        boolean hasPin = PinCalendarHelper.hasStoredPin(this);
        boolean hasQuick = OfflineSession.hasOfflineBlob(this);
        quickLock = OfflineQueueHelper.createLockScreen(this, OfflineSession.getQuickLoginName(this),
                false, hasPin, hasQuick, "To nie ja / inne konto", this::leaveQuickLock);
        rootContainer.addView(quickLock.root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (hasQuick) mainHandler.postDelayed(this::retryQuickUnlock, 350);
    }

    private void hideQuickLock() {
        if (quickLock != null && rootContainer != null) rootContainer.removeView(quickLock.root);
        quickLock = null;
    }

    /**
     * Starts the gate activity in "unlock" mode with no transition animation; its result arrives
     * as REQ_QUICK_UNLOCK. A launch failure is shown on the lock.
     */
    private void startQuickUnlock() {
        DialogViews v = quickLock;
        if (v == null) return;
        v.messageView.setText("");
        try {
            startActivityForResult(QuickLoginGateActivity.intent(this, "unlock"), REQ_QUICK_UNLOCK);
            overridePendingTransition(0, 0);
        } catch (Throwable e) {
            v.messageView.setText("Nie mo\u017cna uruchomi\u0107 odblokowania. U\u017cyj has\u0142a.");
        }
    }

    /**
     * Builds the first-setup bottom sheet by hand: handle, icon, title, intro, three toggle rows,
     * Save and Later. Status 2 marks fingerprint as unavailable. The rows store their controls in
     * switches at slots 0, 2 and 1 in display order, so slot 1 is the computer-confirmation row
     * and slot 2 the PIN row. ConfirmClickListener and FirstSetupConfirm read them when Save is
     * pressed.
     */
    private void showFirstSetup() {
        int status = OfflineSession.getBiometricStatus(this);
        Context context = getApplicationContext();
        DialogHolder[] dialogs = new DialogHolder[1];
        Runnable later = () -> onFirstSetupLater(dialogs, context);
        CompoundButton[] switches = new CompoundButton[3];
        boolean fingerprintAvailable = status != 2;
        String fingerprintText = status == 0 ? "Wchodzisz jednym dotkni\u0119ciem, bez has\u0142a."
                : status == 1 ? "Dodamy odcisk palca w ustawieniach telefonu."
                : "Ten telefon nie obs\u0142uguje odcisku palca.";
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setGravity(Gravity.CENTER_HORIZONTAL);
        sheet.setPadding(OfflineQueueHelper.dp(this, 24), OfflineQueueHelper.dp(this, 14),
                OfflineQueueHelper.dp(this, 24), OfflineQueueHelper.dp(this, 22));
        GradientDrawable sheetBackground = new GradientDrawable();
        sheetBackground.setColor(Color.WHITE);
        // Corner radii come in x/y pairs starting at top-left and going clockwise, so only the two
        // top corners are rounded by 30 dp and the bottom edge is square.
        sheetBackground.setCornerRadii(new float[]{OfflineQueueHelper.dp(this, 30), OfflineQueueHelper.dp(this, 30),
                OfflineQueueHelper.dp(this, 30), OfflineQueueHelper.dp(this, 30), 0.0F, 0.0F, 0.0F, 0.0F});
        sheet.setBackground(sheetBackground);
        View handle = new View(this);
        GradientDrawable handleBackground = new GradientDrawable();
        handleBackground.setColor(Color.parseColor("#D5DCE8"));
        handleBackground.setCornerRadius(OfflineQueueHelper.dp(this, 3));
        handle.setBackground(handleBackground);
        sheet.addView(handle, new LinearLayout.LayoutParams(OfflineQueueHelper.dp(this, 44), OfflineQueueHelper.dp(this, 5)));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_offline_login);
        icon.setPadding(OfflineQueueHelper.dp(this, 18), OfflineQueueHelper.dp(this, 18),
                OfflineQueueHelper.dp(this, 18), OfflineQueueHelper.dp(this, 18));
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setColor(Color.parseColor("#EAF1FF"));
        icon.setBackground(iconBackground);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                OfflineQueueHelper.dp(this, 80), OfflineQueueHelper.dp(this, 80));
        iconParams.topMargin = OfflineQueueHelper.dp(this, 22);
        iconParams.bottomMargin = OfflineQueueHelper.dp(this, 14);
        sheet.addView(icon, iconParams);
        sheet.addView(OfflineQueueHelper.createTextView(this, "Zabezpiecz swoje konto", 24, "#0F172A", true));
        TextView intro = OfflineQueueHelper.createTextView(this,
                "Wybierz, jak chcesz si\u0119 logowa\u0107. Zmienisz to w ka\u017cdej chwili w ustawieniach.", 15,
                "#556072", false);
        intro.setPadding(0, OfflineQueueHelper.dp(this, 8), 0, OfflineQueueHelper.dp(this, 6));
        sheet.addView(intro);
        sheet.addView(OfflineQueueHelper.createToggleRow(this, "Logowanie odciskiem palca", fingerprintText,
                fingerprintAvailable, fingerprintAvailable, switches, 0));
        sheet.addView(OfflineQueueHelper.createToggleRow(this, "Logowanie kodem PIN",
                "W\u0142asny 6-cyfrowy kod, gdy odcisk palca nie dzia\u0142a.", status == 2, true, switches, 2));
        sheet.addView(OfflineQueueHelper.createToggleRow(this, "Potwierdzaj logowania na komputerze",
                "Zatwierdzisz je w aplikacji, bez wpisywania kodu.", true, true, switches, 1));
        View save = OfflineQueueHelper.createPrimaryButton(this, "Zapisz", true);
        save.setOnClickListener(new ConfirmClickListener(
                new FirstSetupConfirm(this, dialogs, context, status),
                switches, fingerprintAvailable));
        sheet.addView(save);
        sheet.addView(OfflineQueueHelper.createTextButton(this, "P\u00f3\u017aniej", "#7A8699", false, view -> later.run()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, OfflineQueueHelper.dp(this, 48)));
        FrameLayout backdrop = new FrameLayout(this);
        // The backdrop paints its own translucent dark layer, which is why the dialog window's dim
        // is set to 0 below.
        backdrop.setBackgroundColor(Color.parseColor("#990F172A"));
        backdrop.addView(sheet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Taps on the dimmed backdrop are swallowed; the sheet can only be closed by its buttons.
        backdrop.setOnClickListener(view -> { });
        dialog.setContentView(backdrop);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setDimAmount(0.0F);
        }
        // Not cancelable, so back does not close the sheet; only Save or Later can.
        dialog.setCancelable(false);
        dialogs[0] = new DialogHolder(dialog);
        dialog.show();
    }

    /**
     * Applies the first-setup choices; the server calls run on a new thread. When a PIN is chosen,
     * fingerprint enrolment is deferred through pendingBioAfterPin and runs once the PIN flow
     * ends, and only when status is 0. Without a PIN, status 0 enrols right away, 1 opens
     * biometric settings, and 2 does nothing.
     */
    private void onFirstSetupChoice(DialogHolder[] dialogs, Context context,
                                    int status, boolean biometric, boolean notify, boolean pin) {
        dialogs[0].dialog.dismiss();
        new Thread(() -> postFirstSetupChoice(notify, context)).start();
        if (pin) {
            pendingBioAfterPin = biometric && status == 0;
            setPinFromSettings(true);
        } else if (biometric) {
            if (status == 0) enrollQuick();
            else if (status == 1) openBiometricSettings();
        }
    }

    /**
     * Turns off login confirmation on the server only when the user switched it off, then marks
     * setup as done. Both calls use the session cookie, and if the first throws, the second is
     * skipped.
     */
    private void postFirstSetupChoice(boolean notify, Context context) {
        try {
            if (!notify) sessionPost(context, "/konto/logowanie/potwierdzanie",
                    "{\"enabled\":false}");
            sessionPost(context, "/konto/logowanie/ustawione", "{}");
        } catch (Throwable ignored) {}
    }

    /**
     * Later also marks setup as done on the server, from a background thread.
     */
    private void onFirstSetupLater(DialogHolder[] dialogs, Context context) {
        dialogs[0].dialog.dismiss();
        new Thread(() -> markFirstSetupDone(context)).start();
    }

    private void markFirstSetupDone(Context context) {
        try {
            sessionPost(context, "/konto/logowanie/ustawione", "{}");
        } catch (Throwable ignored) {}
    }

    /**
     * From API 30 (R), opens fingerprint enrolment limited to strong biometrics; earlier versions
     * open security settings. If that activity is missing, general settings are tried, and if
     * those fail too, nothing happens.
     */
    private void openBiometricSettings() {
        try {
            startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                            .putExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED", BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    : new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (Throwable ignored) {
            try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (Throwable again) { /* Nie ma ustawień telefonu. */ }
        }
    }

    /**
     * Page toggle for the PIN, ignored while a PIN screen is up. Turning it on without a device
     * lock goes straight to PIN creation. With a device lock, the user first confirms through the
     * gate activity (API 30+) or the keyguard prompt, and the answer arrives as REQ_PIN_PRESENCE.
     * Turning it off with no PIN only resyncs the page; otherwise the current PIN must be entered
     * before onPinDisabled runs.
     */
    private void setPinFromSettings(boolean enabled) {
        if (pinScreen != null || rootContainer == null) return;
        if (enabled) {
            // With a PIN already set there is no PIN step; like a cancelled one, it runs the
            // chained fingerprint enrollment and clears its flag.
            if (PinCalendarHelper.hasStoredPin(this)) {
                cancelPinFlow();
                return;
            }
            getSharedPreferences("osk360_quick", MODE_PRIVATE)
                    .edit().putBoolean("declined", false).apply();
            if (!deviceSecure()) {
                showPinCreate(null);
            } else {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        startActivityForResult(
                                QuickLoginGateActivity.intent(this, "applock"), REQ_PIN_PRESENCE);
                    } else {
                        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                        Intent confirm = keyguard == null ? null : keyguard.createConfirmDeviceCredentialIntent(
                                "Ustaw kod PIN", "Potwierd\u017a, \u017ce to Ty.");
                        // The keyguard may return null when it cannot confirm; creation then
                        // proceeds without that step.
                        if (confirm == null) showPinCreate(null);
                        else startActivityForResult(confirm, REQ_PIN_PRESENCE);
                    }
                } catch (Throwable e) {
                    quickMessage("Nie uda\u0142o si\u0119", "Nie mo\u017cna potwierdzi\u0107 to\u017csamo\u015bci. Spr\u00f3buj ponownie.");
                    updateBridgeState();
                }
            }
        } else if (!PinCalendarHelper.hasStoredPin(this)) {
            updateBridgeState();
        } else {
            verifyThen("Wy\u0142\u0105cz kod PIN",
                    "Podaj obecny kod PIN, aby go wy\u0142\u0105czy\u0107.", this::onPinDisabled);
        }
    }


    /**
     * Shows one step of PIN creation. With firstEntry null it is the first entry: codes that
     * WidgetUpdater.isWeakPin judges weak are rejected on the same screen, and an accepted code
     * reopens this method with that code. With firstEntry set it is the repeat: a match closes the
     * overlay and saves, and a mismatch restarts at the first step with a notice. holder lets the
     * callback reach the views that buildPinScreen returns.
     */
    private void showPinCreate(String firstEntry) {
        final boolean confirming = firstEntry != null;
        final UpdateDialogViews[] holder = new UpdateDialogViews[1];
        UpdateDialogViews views = ReminderHelper.buildPinScreen(this,
                confirming ? "Powt\u00f3rz kod PIN"
                        : (pinChangeMode ? "Nowy kod PIN" : "Ustaw kod PIN"),
                confirming ? "Wpisz ten sam kod jeszcze raz."
                        : "Wybierz 6 cyfr. Unikaj daty urodzenia i prostych ci\u0105g\u00f3w, jak 123456.",
                code -> {
                    if (!confirming) {
                        if (WidgetUpdater.isWeakPin(code)) {
                            holder[0].messageText.setText("Ten kod jest zbyt \u0142atwy do odgadni\u0119cia. Wybierz inny.");
                            holder[0].pinPad.shake();
                            holder[0].pinPad.reset(true);
                        } else {
                            showPinCreate(code);
                        }
                    } else if (firstEntry.equals(code)) {
                        closePinOverlay();
                        onPinChosen(code);
                    } else {
                        // showPinCreate replaces pinScreen, so the notice below is written onto
                        // the new first-step screen.
                        showPinCreate(null);
                        if (pinScreen != null) pinScreen.messageText.setText(
                                "Kody si\u0119 r\u00f3\u017cni\u0105. Spr\u00f3buj jeszcze raz od pocz\u0105tku.");
                    }
                }, view -> cancelPinFlow());
        holder[0] = views;
        showPinOverlay(views);
    }

    /**
     * pinChangeMode makes the next chosen code replace the existing PIN hash instead of enrolling
     * a new credential. pendingBioAfterPin chains fingerprint enrolment after the PIN flow.
     */
    private boolean pinChangeMode = false;
    private boolean pendingBioAfterPin = false;
    /**
     * Change PIN: the current PIN is verified first, then creation runs in change mode. Ignored
     * when no PIN is stored or a PIN screen is open.
     */
    private void changePinFromSettings() {
        if (pinScreen != null || rootContainer == null || !PinCalendarHelper.hasStoredPin(this)) return;
        verifyThen("Zmie\u0144 kod PIN", "Podaj obecny kod PIN.", () -> {
            pinChangeMode = true;
            showPinCreate(null);
        });
    }

    /**
     * Ends any PIN flow, whether it was cancelled or not needed. The chained-biometrics flag is
     * read and cleared before enrollQuick runs, so the chain fires at most once.
     */
    private void cancelPinFlow() {
        closePinOverlay();
        pinChangeMode = false;
        boolean chainBiometrics = pendingBioAfterPin;
        pendingBioAfterPin = false;
        updateBridgeState();
        if (chainBiometrics) enrollQuick();
    }

    /**
     * Saves a confirmed new code. In change mode, only the salt and hash are rewritten and the
     * fail counter and lock time are reset, leaving the stored credential as it is; commit is
     * synchronous, so saved reflects the actual outcome. Otherwise a new server credential is
     * enrolled on a background thread.
     */
    private void onPinChosen(String code) {
        if (pinChangeMode) {
            pinChangeMode = false;
            boolean saved = false;
            // Holds the same class lock as the PIN write in onPinEnrollResult, so the two writes
            // do not interleave.
            synchronized (PinCalendarHelper.class) {
                try {
                    if (PinCalendarHelper.hasStoredPin(this) && !WidgetUpdater.isWeakPin(code)) {
                        // A fresh 16-byte salt for each PIN; Base64 without line wrapping turns it
                        // into 24 characters.
                        byte[] salt = new byte[16];
                        new SecureRandom().nextBytes(salt);
                        saved = getSharedPreferences("osk360_pin", MODE_PRIVATE).edit()
                                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                                .putString("hash", Base64.encodeToString(
                                        PinCalendarHelper.derivePinHash(code, salt), Base64.NO_WRAP))
                                .putInt("fails", 0).putLong("lock_until", 0).commit();
                    }
                } catch (Throwable ignored) {}
            }
            if (saved) {
                Toast.makeText(this, "Kod PIN zmieniony.", Toast.LENGTH_LONG).show();
            } else {
                quickMessage("Nie uda\u0142o si\u0119", "Nie uda\u0142o si\u0119 zmieni\u0107 kodu PIN. Spr\u00f3buj ponownie.");
            }
            updateBridgeState();
            return;
        }
        Context context = getApplicationContext();
        new Thread(() -> requestPinEnrollment(context, code)).start();
    }

    /**
     * Background part of PIN enrolment: creates a server credential labelled with the device name
     * plus a PIN suffix. A missing session cookie, 503, 429 and other statuses each map to a
     * message, and only 200 yields the id, secret and name. The outcome goes to onPinEnrollResult
     * on the UI thread.
     */
    private void requestPinEnrollment(Context context, String code) {
        String error = null;
        String[] values;
        try {
            ApiResponse result = sessionPost(context, "/api/mobile/quick-login/enroll",
                    new JSONObject().put("label", (Build.MANUFACTURER + " " + Build.MODEL).trim() + " PIN").toString());
            if (result == null) {
                error = "Sesja wygas\u0142a. Zaloguj si\u0119 has\u0142em i spr\u00f3buj jeszcze raz.";
                values = null;
            } else if (result.status == 503) {
                error = "Szybkie logowanie jest w trakcie uruchamiania na serwerze. Spr\u00f3buj ponownie za kilka minut.";
                values = null;
            } else if (result.status == 429) {
                error = "Zbyt wiele pr\u00f3b. Spr\u00f3buj ponownie za godzin\u0119.";
                values = null;
            } else if (result.status == 200) {
                values = new String[3];
                JSONObject payload = new JSONObject(result.body);
                values[0] = payload.optString("id");
                values[1] = payload.optString("secret");
                values[2] = payload.optString("name");
            } else {
                error = "Nie uda\u0142o si\u0119 w\u0142\u0105czy\u0107 kodu PIN (kod " + result.status
                        + "). Spr\u00f3buj ponownie p\u00f3\u017aniej.";
                values = null;
            }
        } catch (Throwable e) {
            error = "Nie uda\u0142o si\u0119 po\u0142\u0105czy\u0107 z serwerem. Sprawd\u017a internet i spr\u00f3buj ponownie.";
            values = null;
        }
        String finalError = error;
        String[] finalValues = values;
        mainHandler.post(() -> onPinEnrollResult(finalError, finalValues, code));
    }

    /**
     * Stores the PIN credential once the server values are well formed: an id of 36 hex digits and
     * hyphens, a secret of 64 letters or digits, and a code that is not weak. The id and secret
     * are encrypted into blob, and the PIN is stored as a salted hash. Any failure shows a message
     * and cancels the chained fingerprint enrolment; a success runs that enrolment if it was
     * requested.
     */
    private void onPinEnrollResult(String error, String[] values, String code) {
        if (error == null && values != null) {
            String credentialId = values[0];
            String secret = values[1];
            String name = values[2];
            boolean saved = false;
            synchronized (PinCalendarHelper.class) {
                try {
                    if (!WidgetUpdater.isWeakPin(code) && credentialId.matches("[a-fA-F0-9-]{36}")
                            && secret.matches("[A-Za-z0-9]{64}")) {
                        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
                        String blob = PinCalendarHelper.encryptBlob(new JSONObject()
                                .put("id", credentialId).put("secret", secret)
                                .toString().getBytes(StandardCharsets.UTF_8));
                        saved = PinCalendarHelper.getPinPrefs(this).edit()
                                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                                .putString("hash", Base64.encodeToString(
                                        PinCalendarHelper.derivePinHash(code, salt), Base64.NO_WRAP))
                                .putString("blob", blob).putString("name", name == null ? "" : name)
                                .putString("cred_id", credentialId)
                                .putInt("fails", 0).putLong("lock_until", 0).commit();
                    }
                } catch (Throwable ignored) {}
            }
            if (saved) {
                Toast.makeText(this, "Kod PIN ustawiony.", Toast.LENGTH_LONG).show();
            } else {
                quickMessage("Nie uda\u0142o si\u0119",
                        "Telefon nie pozwoli\u0142 zapisa\u0107 klucza. Upewnij si\u0119, \u017ce masz ustawion\u0105 blokad\u0119 ekranu.");
                pendingBioAfterPin = false;
            }
        } else {
            quickMessage("Nie uda\u0142o si\u0119", error == null ? "Spr\u00f3buj ponownie." : error);
            pendingBioAfterPin = false;
        }
        updateBridgeState();
        if (pendingBioAfterPin) { pendingBioAfterPin = false; enrollQuick(); }
    }

    /**
     * Disables the PIN after verification. It reads the credential id, clears the local PIN data,
     * and then revokes that id on the server in the background, so the local change does not wait
     * for the network.
     */
    private void onPinDisabled() {
        String revokeId = getSharedPreferences("osk360_pin", MODE_PRIVATE).getString("cred_id", "");
        PinCalendarHelper.clearPinData(this);
        updateBridgeState();
        Toast.makeText(this, "Kod PIN wy\u0142\u0105czony.", Toast.LENGTH_LONG).show();
        revokeQuickCredential(getApplicationContext(), revokeId);
    }

    /**
     * An empty id means no credential is stored, so no request is sent.
     */
    private void revokeQuickCredential(final Context context, final String id) {
        if (id.isEmpty()) return;
        new Thread(() -> {
            try {
                sessionPost(context, "/api/mobile/quick-login/revoke-current", new JSONObject().put("id", id).toString());
            } catch (Throwable ignored) { /* Serwerowa rewokacja nie blokuje lokalnego wylogowania na telefonie. */ }
        }).start();
    }

    /**
     * POST with the WebView session cookie plus an XSRF header derived from it. Returns null when
     * there is no cookie for the app URL, which callers treat as an expired session; network
     * errors propagate as IOException.
     */
    private ApiResponse sessionPost(Context context, String path, String body) throws IOException {
        String cookie = CookieManager.getInstance().getCookie(APP_URL);
        if (cookie != null && !cookie.isEmpty()) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookie);
            headers.put("X-XSRF-TOKEN", OfflineSession.extractXsrfToken(cookie));
            headers.put("X-Requested-With", "XMLHttpRequest");
            return ApiClient.request("POST", path, body, headers);
        }
        return null;
    }

    /**
     * Removes the PIN overlay. FLAG_SECURE is cleared only when neither the app lock nor the
     * offline shell still needs it.
     */
    private void closePinOverlay() {
        if (pinScreen != null && rootContainer != null) rootContainer.removeView(pinScreen.layout);
        pinScreen = null;
        if (appLockView == null && !offlineDocument) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Shows a PIN pad that checks the current PIN and runs action on success; cancelling ends the
     * PIN flow.
     */
    private void verifyThen(String title, String text, Runnable action) {
        UpdateDialogViews[] holder = new UpdateDialogViews[1];
        showPinOverlay(holder[0] = ReminderHelper.buildPinScreen(this, title, text,
                code -> onVerifyPinEntered(holder, action, code), view -> cancelPinFlow()));
    }

    /**
     * Shows a checking message and runs PinCalendarHelper.checkPin on a new thread.
     */
    private void onVerifyPinEntered(UpdateDialogViews[] holder, Runnable action, String code) {
        holder[0].messageText.setTextColor(Color.parseColor("#334155"));
        holder[0].messageText.setText("Sprawdzam\u2026");
        Context context = getApplicationContext();
        new Thread(() -> verifyPinThenRun(context, code, holder, action)).start();
    }

    private void verifyPinThenRun(Context context, String code, UpdateDialogViews[] holder, Runnable action) {
        final PinUnlockResult result = PinCalendarHelper.checkPin(context, code);
        mainHandler.post(() -> onPinVerified(holder, result, action));
    }

    /**
     * Applies a check result, ignoring it if the screen has since been replaced. Status 0 closes
     * the pad and runs the action; 1 and 2 show the failure text and re-arm the pad after any
     * wait. Any other status closes the pad, revokes the credential from revokeObject on the
     * server, clears local PIN data for status 4, and tells the user the PIN was turned off.
     */
    private void onPinVerified(UpdateDialogViews[] holder, PinUnlockResult result, Runnable action) {
        if (pinScreen != holder[0]) return;
        if (result.status == 0) {
            closePinOverlay(); action.run(); return;
        }
        if (result.status == 1 || result.status == 2) {
            holder[0].messageText.setTextColor(Color.parseColor("#991B1B"));
            holder[0].messageText.setText(pinFailText(result));
            holder[0].pinPad.shake();
            rearmPad(holder[0].pinPad, result.retryAfterMillis);
            return;
        }
        closePinOverlay();
        revokeOnServer(result.revokeObject);
        if (result.status == 4) PinCalendarHelper.clearPinData(this);
        updateBridgeState();
        Toast.makeText(this, "Kod PIN zosta\u0142 wy\u0142\u0105czony. Ustaw go ponownie w ustawieniach.",
                Toast.LENGTH_LONG).show();
    }


    /**
     * Only one PIN overlay exists at a time, because the old one is removed first. FLAG_SECURE
     * keeps the pad out of screenshots and the recent-apps preview while it is shown.
     */
    private void showPinOverlay(UpdateDialogViews views) {
        closePinOverlay();
        pinScreen = views;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        rootContainer.addView(views.layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Covers the app with the lock screen. With a PIN, hasBio is true only when strong biometrics
     * can authenticate; without a PIN, it is true whenever the device has a screen lock for the
     * gate or keyguard prompt to use. When hasBio is true, the prompt starts by itself after 300
     * ms.
     */
    private void showAppLock() {
        if (appLockView != null || rootContainer == null) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        boolean hasPin = PinCalendarHelper.hasStoredPin(this);
        boolean hasBio = false;
        if (hasPin) {
            try { hasBio = BiometricManager.from(this).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS; } catch (Throwable ignored) {}
        } else {
            hasBio = deviceSecure();
        }
        appLockView = OfflineQueueHelper.createLockScreen(this, OfflineSession.getQuickLoginName(this),
                true, hasPin, hasBio, "Wyloguj", this::appLogout);
        rootContainer.addView(appLockView.root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (hasBio) mainHandler.postDelayed(this::retryAppUnlock, 300);
    }

    /**
     * Chooses the unlock prompt. With a PIN it is the gate in "applock_bio" mode; without one, it
     * is the gate in "applock" mode from API 30, or the keyguard prompt before that. If the
     * keyguard cannot provide a prompt, the lock is removed.
     */
    private void startAppUnlock() {
        DialogViews v = appLockView;
        if (v == null) return;
        v.messageView.setText("");
        try {
            if (PinCalendarHelper.hasStoredPin(this)) {
                startActivityForResult(QuickLoginGateActivity.intent(this, "applock_bio"), REQ_APP_LOCK);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startActivityForResult(QuickLoginGateActivity.intent(this, "applock"), REQ_APP_LOCK);
            } else {
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                Intent intent = km == null ? null : km.createConfirmDeviceCredentialIntent(
                        "Odblokuj OSK360", "Potwierd\u017a, \u017ce to Ty.");
                if (intent != null) startActivityForResult(intent, REQ_APP_LOCK);
                else hideAppLock();
            }
        } catch (Throwable e) {
            appLockView.messageView.setText("Nie mo\u017cna uruchomi\u0107 odblokowania. Spr\u00f3buj ponownie.");
        }
    }

    private void retryAppUnlock() {
        if (appLockView != null && !isFinishing()) startAppUnlock();
    }

    private void retryQuickUnlock() {
        if (quickLock != null && !isFinishing()) startQuickUnlock();
    }

    /**
     * FLAG_SECURE stays on while the offline shell is showing.
     */
    private void hideAppLock() {
        if (appLockView != null && rootContainer != null) rootContainer.removeView(appLockView.root);
        appLockView = null;
        if (!offlineDocument) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Logs out from the lock: removes the lock, then submits the page's logout form if one has an
     * action ending in /logout. The script's string comes back JSON-quoted, so the check uses
     * contains. When no form was found, the login page is loaded instead.
     */
    private void appLogout() {
        hideAppLock();
        webView.evaluateJavascript(
                "(function(){var f=document.querySelector('form[action$=\"/logout\"]');"
                        + "if(f){f.submit();return 'ok'}return ''})()",
                result -> { if (result == null || !result.contains("ok"))
                    webView.loadUrl(APP_URL + "/login"); });
    }

    /**
     * Minutes of background time before the app lock. A saved value counts only if it appears in
     * WidgetUpdater.minuteOptions. Without one, any known role other than "instruktor" gets 15,
     * while "instruktor" or an unknown role gets 0, meaning no lock. A saved value missing from
     * the options falls back to this role default.
     */
    private int lockMinutes() {
        SharedPreferences prefs = Osk360MessagingService.preferences(this);
        String role = userRole.isEmpty() ? prefs.getString("user_role", "") : userRole;
        int saved = prefs.getInt("lock_after_min", -1);
        if (saved >= 0) {
            for (int allowed : WidgetUpdater.minuteOptions) if (allowed == saved) return saved;
        }
        if (role != null && !role.isEmpty() && !"instruktor".equals(role)) return 15;
        return 0;
    }

    /**
     * Syncs right away when both calendar permissions are held. Otherwise it asks for both, and
     * the answer continues in onRequestPermissionsResult.
     */
    private void handleCalendarSyncRequest() {
        boolean read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        boolean write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        if (read && write) runCalendarSync();
        else requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQ_CALENDAR_PERM);
    }

    /**
     * Turns on automatic calendar sync in preferences before syncing and reports it to the page,
     * so later lessons are added too.
     */
    private void runCalendarSync() {
        Osk360MessagingService.preferences(this).edit().putBoolean("auto_calendar_sync", true).apply();
        updateBridgeState();
        Context context = getApplicationContext();
        new Thread(() -> runCalendarSyncInBackground(context)).start();
    }

    private void runCalendarSyncInBackground(Context context) {
        ApprovalData result = PinCalendarHelper.syncCalendar(context);
        mainHandler.post(() -> onCalendarSyncResult(result));
    }

    /**
     * Drops the result if the activity is closing. Otherwise it shows a toast and, on an allowed
     * host, dispatches an osk360-calendar-sync-result event carrying ok, added, updated and
     * message to the page.
     */
    private void onCalendarSyncResult(ApprovalData result) {
        if (isFinishing() || isDestroyed()) return;
        String message = result.message;
        Toast.makeText(this, result.ok ? message + " Kolejne jazdy b\u0119d\u0105 dodawane automatycznie." : message,
                Toast.LENGTH_LONG).show();
        WebView view = webView;
        if (view != null && PinCalendarHelper.isTrustedHostUrl(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) {
            StringBuilder script = new StringBuilder("window.dispatchEvent(new CustomEvent('osk360-calendar-sync-result',{detail:");
            JSONObject detail = new JSONObject();
            try {
                detail.put("ok", result.ok).put("added", result.added).put("updated", result.updated).put("message", message);
            } catch (Exception ignored) {}
            view.evaluateJavascript(script.append(detail.toString()).append("}));").toString(), null);
        }
    }

    /**
     * 1001 is the notification request from requestNotificationPermission. Whatever the answer,
     * the token is fetched again, the page is updated, and registration is tried 500 ms later. The
     * calendar request needs both grants; without them, the system calendar's insert screen is
     * opened for the next lesson found in the offline copy.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            initializeFirebaseToken();
            updateBridgeState();
            mainHandler.postDelayed(registrationTask, 500);
        } else if (requestCode == REQ_CALENDAR_PERM) {
            if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                runCalendarSync();
                return;
            }
            String message = "Nadaj uprawnienia kalendarza, aby zsynchronizowa\u0107 wszystkie jazdy 1-klikiem.";
            try {
                // A lesson is used only if it has a start time and an end after it; decryption or
                // parse errors keep the permission message.
                LessonSchedule lesson = LessonSchedule.fromJson(
                        OfflineCopyStore.getInstance(this).decryptPayload(), System.currentTimeMillis());
                if (lesson.startMillis > 0 && lesson.endMillis > lesson.startMillis) {
                    startActivity(new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra("beginTime", lesson.startMillis)
                            .putExtra("endTime", lesson.endMillis)
                            .putExtra("title", "Jazda OSK360"
                                    + (lesson.personName.isEmpty() ? "" : " \u00b7 " + lesson.personName))
                            .putExtra("eventLocation", lesson.place)
                            .putExtra("description", "Dodano z aplikacji OSK360"));
                    message = "Otwarto systemowy kalendarz dla najbli\u017cszej jazdy.";
                }
            } catch (Throwable ignored) {}
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the stored token, then fetches a fresh one asynchronously. If the Google Play services
     * package is missing, or Firebase setup throws IllegalStateException, an error key is saved to
     * firebase_error for bridgeState and no fetch happens.
     */
    private void initializeFirebaseToken() {
        fcmToken = Osk360MessagingService.preferences(this).getString("fcm_token", "");
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException error) {
            Osk360MessagingService.preferences(this).edit().putString("firebase_error", "google_services_missing").apply();
            updateBridgeState();
            return;
        }
        try {
            FirebaseApp.initializeApp(this);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFirebaseTokenResult);
        } catch (IllegalStateException error) {
            Osk360MessagingService.preferences(this).edit()
                    .putString("firebase_error", "firebase_configuration")
                    .apply();
            updateBridgeState();
        }
    }

    /**
     * Failure records firebase_unavailable and queues a registration retry, which uses the stored
     * token rather than fetching again. Success clears the error. A token that differs from the
     * one held resets confirmation and the attempt counter, giving it a full set of retries.
     */
    private void onFirebaseTokenResult(Task<String> task) {
        if (!task.isSuccessful() || task.getResult() == null) {
            Osk360MessagingService.preferences(this).edit()
                    .putString("firebase_error", "firebase_unavailable")
                    .apply();
            updateBridgeState();
            scheduleFcmRegistrationRetry();
            return;
        }
        Osk360MessagingService.preferences(this).edit().remove("firebase_error").apply();
        String token = task.getResult();
        if (!token.equals(fcmToken)) {
            fcmRegisteredInWebSession = false;
            fcmRegistrationAttempts = 0;
        }
        fcmToken = token;
        PushSupport.updateFcmToken(this, token);
        updateBridgeState();
        registerTokenInWebSession();
    }

    /**
     * Starts Google sign-in through Credential Manager with the nonce from the page. documentEpoch
     * is captured now and passed to GoogleSignInCallback along with the request. A missing web
     * client id fails at once through notifyGoogleSignInFailure.
     */
    private void startNativeGoogleSignIn(final String nonce) throws PackageManager.NameNotFoundException {
        final long epoch = documentEpoch;
        final String clientId = getString(R.string.google_web_client_id);
        if (clientId == null || clientId.trim().isEmpty()) {
            notifyGoogleSignInFailure();
            return;
        }
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption
                .Builder(clientId).setNonce(nonce).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option).build();
        CredentialManager.create(this).getCredentialAsync(
                this, request, new CancellationSignal(), ContextCompat.getMainExecutor(this),
                new GoogleSignInCallback(this, epoch));
    }

    /**
     * runOnUiThread lets any thread call this, and the page handler is called only if it exists.
     */
    private void notifyGoogleSignInFailure() {
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(
                        "window.pjNativeGoogleSignInFailed && window.pjNativeGoogleSignInFailed();",
                        null);
            }
        });
    }

    /**
     * Opens the system speech recognizer with the free-form model, using pl-PL when lang is null
     * or empty; the text comes back as REQ_SPEECH_WEB. Without a recognizer, a short toast is
     * shown.
     */
    private void startNativeDictation(String lang) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang == null || lang.isEmpty() ? "pl-PL" : lang);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dyktuj notatk\u0119 OSK360");
        try {
            startActivityForResult(intent, REQ_SPEECH_WEB);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Brak systemowej us\u0142ugi rozpoznawania mowy.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openOfflineShell() {
        openOfflineShell("#home");
    }

    /**
     * Switches into the offline shell: sets both offline flags and FLAG_SECURE, then loads the
     * shell page on the app host, which offlinePublicResource answers from assets. The hash picks
     * the start section.
     */
    private void openOfflineShell(String hash) {
        nativeOfflineFallback = true;
        offlineDocument = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        webView.loadUrl("https://driving-school.example/offline-app/index.html" + (hash == null ? "" : hash));
    }

    /**
     * Serves the offline shell from the app instead of the network. Only GET requests to an
     * allowed host are answered, and only when the shell was opened natively or the device is
     * offline. Anything else, or an unknown path, returns null so the WebView loads normally. Each
     * response built here carries no-store and nosniff headers.
     */
    private WebResourceResponse offlinePublicResource(WebResourceRequest request) {
        if (!"GET".equals(request.getMethod()) || !PinCalendarHelper.isTrustedHostUrl(request.getUrl()) || (!nativeOfflineFallback && hasInternet())) return null;
        String requestPath = request.getUrl().getPath();
        Map<String, String> responseHeaders = new HashMap<>();
        responseHeaders.put("Cache-Control", "no-store");
        responseHeaders.put("X-Content-Type-Options", "nosniff");
        String assetName = null;
        String mime = null;
        if ("/offline-app/index.html".equals(requestPath)) { assetName = "offline-v3/offline.html"; mime = "text/html"; }
        else if ("/offline-app/offline.css".equals(requestPath)) { assetName = "offline-v3/offline.css"; mime = "text/css"; }
        else if ("/offline-app/offline.js".equals(requestPath)) { assetName = "offline-v3/offline.js"; mime = "application/javascript"; }
        else if ("/offline-app/inter-latin.woff2".equals(requestPath)) { assetName = "offline-v3/inter-latin.woff2"; mime = "font/woff2"; }
        else if ("/offline-app/inter-latin-ext.woff2".equals(requestPath)) { assetName = "offline-v3/inter-latin-ext.woff2"; mime = "font/woff2"; }
        else if ("/offline-app/data.json".equals(requestPath)) {
            // data.json is the decrypted offline copy. X-Offline-Generated is
            // metadata.generatedAt, or 0 without metadata; X-Offline-Stale is true when metadata
            // is missing or staleAt has passed.
            try {
                JSONObject data = offlineStore.decryptPayload();
                byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
                UserInfo metadata = offlineStore.readMetadata();
                responseHeaders.put("X-Offline-Generated", String.valueOf(metadata == null ? 0L : metadata.generatedAt));
                responseHeaders.put("X-Offline-Stale", String.valueOf(metadata == null || System.currentTimeMillis() > metadata.staleAt));
                return new WebResourceResponse("application/json", "UTF-8", 200, "OK", responseHeaders, new ByteArrayInputStream(body));
            } catch (Exception ignored) {
                // On failure the page gets 409, with error "none" when no copy is stored and
                // "locked" when one exists but could not be read.
                String reason = offlineStore.readMetadata() == null ? "none" : "locked";
                return new WebResourceResponse("application/json", "UTF-8", 409, "Conflict", responseHeaders,
                        new ByteArrayInputStream(("{\"error\":\"" + reason + "\"}").getBytes(StandardCharsets.UTF_8)));
            }
        }
        // The asset stream is handed to the WebView to read; an asset that cannot be opened
        // returns null.
        if (assetName == null) return null;
        try {
            return new WebResourceResponse(mime, "UTF-8", 200, "OK", responseHeaders, getAssets().open(assetName));
        } catch (IOException ignored) { return null; }
    }

    /**
     * Asks for notification permission once, from Android 13 (TIRAMISU). permission_asked in this
     * activity's private preferences prevents asking again on later starts.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || getPreferences(MODE_PRIVATE).getBoolean("permission_asked", false)) return;
        getPreferences(MODE_PRIVATE).edit().putBoolean("permission_asked", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
    }

    /**
     * Called from a page button. Clearing permission_asked lets requestNotificationPermission ask
     * again. Otherwise it opens the app's notification settings (from API 26) or its app details
     * page, or the channel settings when the reported state is channel_blocked.
     */
    private void requestNotificationPermissionFromUser() {
        String state = PushSupport.notificationPermissionState(this);
        if ("granted".equals(state)) return;
        /* While Android can still show its own dialog, ask again; otherwise open the notification settings. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && (!getPreferences(MODE_PRIVATE).getBoolean("permission_asked", false)
                || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("permission_asked", false).apply();
            requestNotificationPermission();
            return;
        }
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && "channel_blocked".equals(state)) {
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.notification_channel_id));
        }
        startActivity(intent);
    }

    /**
     * Routes activity results by request code, and each branch returns. Dictation sends the first
     * recognized result, normalized, to the page as an osk360-native-dictation event.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SPEECH_WEB) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty() && webView != null) {
                    String script = "window.dispatchEvent(new CustomEvent('osk360-native-dictation',{detail:{text:"
                            + JSONObject.quote(TextNormalizer.normalize(results.get(0))) + "}}));";
                    webView.evaluateJavascript(script, null);
                }
            }
            return;
        }
        if (requestCode == REQ_APP_LOCK) {
            // When unlocking fails with a PIN stored, the lock asks for the PIN instead; without a
            // PIN, it asks the user to tap to retry.
            if (resultCode == RESULT_OK) hideAppLock();
            else if (appLockView != null && PinCalendarHelper.hasStoredPin(this)) {
                appLockView.messageView.setTextColor(Color.parseColor("#475569"));
                appLockView.messageView.setText("Podaj kod PIN.");
            } else if (appLockView != null) {
                appLockView.messageView.setTextColor(Color.parseColor("#991B1B"));
                appLockView.messageView.setText(
                        "Nie odblokowano. Dotknij przycisku, aby spr\u00f3bowa\u0107 ponownie.");
            }
            return;
        }
        // Device confirmation for PIN setup: success opens creation, and any other result ends the
        // flow.
        if (requestCode == REQ_PIN_PRESENCE) {
            if (resultCode == RESULT_OK) showPinCreate(null);
            else cancelPinFlow();
            return;
        }
        if (requestCode == REQ_QUICK_CONFIRM) {
            // Taken and cleared before use, so a second result cannot save the same credential
            // again.
            String[] enrolled = quickPendingEnroll;
            quickPendingEnroll = null;
            if (resultCode == RESULT_OK && enrolled != null) {
                if (OfflineSession.saveQuickLogin(this, enrolled[0], enrolled[1], enrolled[2])) {
                    quickMessage("Gotowe",
                            "Szybkie logowanie jest w\u0142\u0105czone. Nast\u0119pnym razem wejdziesz odciskiem palca.");
                    updateBridgeState();
                } else {
                    quickMessage("Nie uda\u0142o si\u0119",
                            "Telefon nie pozwoli\u0142 zapisa\u0107 klucza. Upewnij si\u0119, \u017ce masz ustawion\u0105 blokad\u0119 ekranu i odcisk palca.");
                }
            } else if (resultCode == 3) {
                // Gate result 3 shows the add-a-fingerprint message; any other failure shows
                // nothing.
                quickMessage("Dodaj odcisk palca",
                        "Telefon nie ma zarejestrowanego odcisku palca. Dodaj go w ustawieniach i spr\u00f3buj ponownie.");
            }
            return;
        }
        // The remaining results belong to quick unlock and are ignored once the quick lock is
        // gone.
        if (requestCode != REQ_QUICK_UNLOCK || quickLock == null) return;
        if (resultCode == RESULT_OK) {
            // The credential opened by the gate activity is collected here. null means it is not
            // available, and the user can try again.
            JSONObject payload = QuickLoginGateActivity.takeOpened();
            if (payload == null) { quickLock.messageView.setText("Nie uda\u0142o si\u0119 odblokowa\u0107. Spr\u00f3buj ponownie."); return; }
            continueQuickLogin(payload);
        } else if (resultCode == 2) {
            OfflineSession.deleteQuickLoginKey(this);
            hideQuickLock();
            if (PinCalendarHelper.hasStoredPin(this)) {
                showQuickLock();
                if (quickLock != null) quickLock.messageView.setText(
                        "Zmieniono odciski palca w telefonie. U\u017cyj kodu PIN.");
            } else {
                quickSkip = true;
                Toast.makeText(this, "Zmieniono odciski palca w telefonie. Zaloguj si\u0119 has\u0142em i w\u0142\u0105cz szybkie logowanie ponownie.", Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == 3) {
            if (PinCalendarHelper.hasStoredPin(this)) {
                quickLock.messageView.setTextColor(Color.parseColor("#475569"));
                quickLock.messageView.setText("Odcisk palca jest niedost\u0119pny. Podaj kod PIN.");
            } else { quickSkip = true; hideQuickLock();
                Toast.makeText(this, "Biometria jest niedost\u0119pna. Zaloguj si\u0119 has\u0142em.", Toast.LENGTH_LONG).show(); }
        } else {
            quickLock.messageView.setTextColor(Color.parseColor("#556072"));
            quickLock.messageView.setText(PinCalendarHelper.hasStoredPin(this)
                    ? "Podaj kod PIN albo dotknij odcisku palca."
                    : "Dotknij przycisku, aby spr\u00f3bowa\u0107 ponownie.");
        }
    }

    /**
     * Re-arms only a pad that is still attached to a window, since the overlay may have closed
     * during the wait.
     */
    private static void rearmPadIfAttached(PinPadView pad) {
        if (pad.root.isAttachedToWindow()) pad.reset(true);
    }

    /**
     * With no wait, the pad is reset with true at once. With a wait, it is reset with false now
     * and with true after retryAfterMillis.
     */
    private void rearmPad(PinPadView pad, long retryAfterMillis) {
        pad.reset(retryAfterMillis <= 0);
        if (retryAfterMillis > 0) mainHandler.postDelayed(
                () -> rearmPadIfAttached(pad), retryAfterMillis);
    }

    /**
     * Checks a PIN entered on the quick lock or the app lock, as chosen by quickPin, on a new
     * thread, and posts the result to onPinResult.
     */
    private void verifyPin(String code, DialogViews v, boolean quickPin) {
        if (v == null || v.codeInput == null) return;
        v.messageView.setTextColor(Color.parseColor("#334155"));
        v.messageView.setText("Sprawdzam\u2026");
        Context context = getApplicationContext();
        new Thread(() -> {
            final PinUnlockResult result = PinCalendarHelper.checkPin(context, code);
            mainHandler.post(() -> onPinResult(result, v, quickPin));
        }).start();
    }

    /**
     * Ignores results for a lock that is no longer the one shown. Status 0 continues quick login
     * with the opened payload or removes the app lock, and 1 and 2 show feedback. Other statuses
     * revoke on the server, clear local PIN data for status 4, and warn the user. After that, the
     * quick lock is reshown when another quick method exists or skipped otherwise, and the app
     * lock logs the user out.
     */
    private void onPinResult(PinUnlockResult result, DialogViews v, boolean quickPin) {
        if ((quickPin ? quickLock : appLockView) != v || v.codeInput == null) return;
        if (result.status == 0) {
            if (quickPin) continueQuickLogin(result.payload);
            else hideAppLock();
            return;
        }
        if (result.status == 1 || result.status == 2) {
            v.messageView.setTextColor(Color.parseColor("#991B1B"));
            v.messageView.setText(pinFailText(result));
            v.codeInput.shake();
            rearmPad(v.codeInput, result.retryAfterMillis);
            return;
        }
        revokeOnServer(result.revokeObject);
        if (result.status == 4) PinCalendarHelper.clearPinData(this);
        Toast.makeText(this, result.status == 3
                ? "Zbyt wiele b\u0142\u0119dnych pr\u00f3b. Kod PIN wy\u0142\u0105czony, zaloguj si\u0119 has\u0142em."
                : "Nie uda\u0142o si\u0119 odczyta\u0107 kodu PIN. Zaloguj si\u0119 has\u0142em i ustaw go ponownie.",
                Toast.LENGTH_LONG).show();
        if (quickPin) {
            hideQuickLock();
            if (OfflineSession.hasQuickLogin(this)) showQuickLock(); else quickSkip = true;
        } else {
            appLogout();
        }
    }

    /**
     * Adds the remaining attempts when 1 to 5 are left, and the wait rounded up to whole seconds.
     * Example: retryAfterMillis 1500 gives (1500 + 999) / 1000 = 2 s, and 1 ms gives 1 s.
     */
    private String pinFailText(PinUnlockResult result) {
        String base = result.status == 2
                ? "Za du\u017co b\u0142\u0119dnych pr\u00f3b."
                : "Nieprawid\u0142owy kod PIN.";
        if (result.attemptsLeft > 0 && result.attemptsLeft <= 5) {
            base += " Zosta\u0142o pr\u00f3b: " + result.attemptsLeft + ".";
        }
        if (result.retryAfterMillis > 0) {
            base += " Spr\u00f3buj za " + Math.max(1L, (result.retryAfterMillis + 999L) / 1000L)
                    + " s.";
        }
        return base;
    }

    /**
     * Revokes the credential on a new thread, using its own id and secret headers rather than the
     * session cookie. A null payload means there is nothing to revoke, and errors are ignored.
     */
    private void revokeOnServer(JSONObject payload) {
        if (payload == null) return;
        Context context = getApplicationContext();
        new Thread(() -> postRevokeRequest(payload, context)).start();
    }

    private static void postRevokeRequest(JSONObject payload, Context context) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Quick-Id", payload.optString("id"));
            headers.put("X-Quick-Secret", payload.optString("secret"));
            ApiClient.request("POST", "/api/mobile/quick-login/revoke", "{}", headers);
        } catch (Throwable ignored) {}
    }

    /**
     * Disables the pad and shows progress, then requests a ticket on a new thread.
     */
    private void continueQuickLogin(JSONObject payload) {
        DialogViews v = quickLock;
        if (v == null) return;
        v.messageView.setTextColor(Color.parseColor("#334155"));
        v.messageView.setText("Logowanie\u2026");
        if (v.codeInput != null) { v.codeInput.enabled = false;
            v.codeInput.setEnabledRecursive(v.codeInput.root, false); }
        Context context = getApplicationContext();
        new Thread(() -> requestQuickTicket(payload, context)).start();
    }

    /**
     * A one-button information sheet whose button only dismisses it.
     */
    private void quickMessage(String title, String text) {
        DialogHolder[] dialogs = new DialogHolder[1];
        dialogs[0] = OfflineQueueHelper.createBottomSheet(this, R.drawable.ic_offline_login,
                title, text, false, "Rozumiem", null, null, null,
                view -> dialogs[0].dialog.dismiss(), null, null, null);
        dialogs[0].dialog.show();
    }


    /**
     * Reschedules reminders and app shortcuts from the offline copy when one is stored. It runs on
     * a background thread from onResume and swallows errors.
     */
    private void refreshOfflineStore(Context context) {
        try {
            if (offlineStore != null && offlineStore.readMetadata() != null) {
                JSONObject payload = offlineStore.decryptPayload();
                ReminderHelper.scheduleReminders(payload, context);
                OfflineQueueHelper.updateShortcuts(payload, context);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Resume order: the WebView resumes, the token is fetched, and confirmation is cleared so
     * registration runs again 750 ms later. Then widgets and the offline store refresh, and when
     * online, a non-empty completion queue is synced and updates are checked. The app lock
     * decision comes last.
     */
    @Override public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        foreground = true;
        initializeFirebaseToken();
        fcmRegisteredInWebSession = false;
        updateBridgeState();
        mainHandler.postDelayed(registrationTask, 750);
        OfflineWidgetProvider.refreshAll(this);
        Context appContext = getApplicationContext();
        new Thread(() -> refreshOfflineStore(appContext)).start();
        if (hasInternet()) {
            int queued;
            // The queue size is read while holding the OfflineQueueHelper class lock.
            synchronized (OfflineQueueHelper.class) {
                queued = OfflineQueueHelper.loadQueue(this).size();
            }
            if (queued > 0) {
                OfflineCompletionSyncWorker.enqueueSync(this);
            }
            OskAppUtils.checkForUpdate(this, false);
        }
        handleAppLockOnResume();
    }

    /**
     * Records when the app left the foreground using elapsedRealtime, which ignores clock changes
     * and keeps counting in deep sleep. When a lock timeout applies and a role is known,
     * FLAG_SECURE hides the content in the recent-apps preview.
     */
    @Override public void onPause() {
        foreground = false;
        backgroundedAt = SystemClock.elapsedRealtime();
        if (lockMinutes() > 0 && !userRole.isEmpty()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (webView != null) webView.onPause();
        super.onPause();
    }
    /**
     * 0 means no pause was recorded; handleAppLockOnResume resets it on each resume.
     */
    private long backgroundedAt = 0;
    /**
     * Shows the app lock when all of these hold: the app was away for at least lockMinutes, a role
     * is known, the quick lock is not up, and the device has a screen lock or a PIN. Example: a
     * 15-minute setting and 16 minutes away give 960000 ms ≥ 900000 ms, so it locks. A resume with
     * no recorded pause does not lock. Otherwise FLAG_SECURE is cleared.
     */
    private void handleAppLockOnResume() {
        if (appLockView != null || offlineDocument) { backgroundedAt = 0; return; }
        long awayAt = backgroundedAt;
        long now = SystemClock.elapsedRealtime();
        int minutes = lockMinutes();
        boolean eligible = !userRole.isEmpty() && quickLock == null;
        boolean secured = deviceSecure() || PinCalendarHelper.hasStoredPin(this);
        boolean lock = minutes > 0 && eligible && secured && awayAt > 0
                && now - awayAt >= minutes * 60_000L;
        backgroundedAt = 0;
        if (lock) showAppLock();
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    /**
     * Reads the user role and the first-setup marker from the page. While the quick lock is up, or
     * once setup was shown, it only considers the quick offer. The script returns JSON text, which
     * evaluateJavascript wraps in another JSON string, so JSONTokener unwraps that literal before
     * parsing. A role must be 3 to 40 lowercase letters or underscores. Showing setup also marks
     * the quick offer as shown, so the two never appear together.
     */
    private void checkFirstSetup(WebView view, String url) {
        if (firstSetupShown || quickLock != null) {
            maybeOfferQuick(url);
            return;
        }
        view.evaluateJavascript(
                "(function(){var r=document.getElementById('osk360-role'),f=document.getElementById('osk360-first-setup');"
                        + "return JSON.stringify({r:r?(r.dataset.role||''):'',f:!!f})})()",
                result -> { boolean firstSetup = false;
                    try { JSONObject data = new JSONObject(String.valueOf(new JSONTokener(result == null ? "null" : result).nextValue()));
                        String role = data.optString("r");
                        if (role.matches("[a-z_]{3,40}")) { userRole = role;
                            Osk360MessagingService.preferences(this).edit().putString("user_role", role).apply();
                            updateBridgeState(); }
                        firstSetup = data.optBoolean("f");
                    } catch (Throwable ignored) {}
                    if (firstSetup && !firstSetupShown && quickLock == null && !isFinishing()) {
                        firstSetupShown = true; quickOfferShown = true; showFirstSetup();
                    } else maybeOfferQuick(url);
                });
    }

    /**
     * WebView history is saved into the bundle for restoreState in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        webView.saveState(state);
        super.onSaveInstanceState(state);
    }
    /**
     * setIntent makes later getIntent calls return this intent rather than the launch one.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openIntent(intent);
    }

    /**
     * Back closes the topmost native layer first. The PIN flow is cancelled, then the app lock
     * sends the task to the background instead of unlocking, then the offline shell finishes, then
     * WebView history is used.
     */
    @Override public void onBackPressed() {
        if (pinScreen != null) cancelPinFlow();
        else if (appLockView != null) moveTaskToBack(true);
        else if (offlineDocument) finish();
        else if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * Removing all handler callbacks stops pending timeouts, retries and delayed unlock prompts
     * from running after destruction. The listener and network callback are unregistered before
     * the WebView is destroyed.
     */
    @Override public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        Osk360MessagingService.preferences(this).unregisterOnSharedPreferenceChangeListener(pushListener);
        if (offlineNetworkCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(offlineNetworkCallback);
            } catch (Exception ignored) {}
            offlineNetworkCallback = null;
        }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * The later button closes the sheet only. quickOfferShown stays set, so this activity shows no
     * new offer.
     */
    static void dismissQuickOffer(DialogHolder[] dialogs, View view) {
        dialogs[0].dialog.dismiss();
    }
    /**
     * The never-ask button stores declined through OfflineSession.quickPrefs before closing the
     * sheet.
     */
    private void declineQuickOffer(DialogHolder[] dialogs, View view) {
        OfflineSession.quickPrefs(this).edit().putBoolean("declined", true).apply();
        dialogs[0].dialog.dismiss();
    }
    /**
     * Resets quickOfferShown so the offer can come back later, then starts PIN setup.
     */
    private void onQuickOfferPinSet(DialogHolder[] dialogs, View view) {
        dialogs[0].dialog.dismiss(); quickOfferShown = false; setPinFromSettings(true);
    }
    private void onQuickOfferBiometricSettings(DialogHolder[] dialogs, View view) {
        dialogs[0].dialog.dismiss(); quickOfferShown = false; openBiometricSettings();
    }
    /**
     * The enrol button; quickOfferShown stays set.
     */
    private void onQuickOfferEnroll(DialogHolder[] dialogs, View view) {
        dialogs[0].dialog.dismiss(); enrollQuick();
    }

    /* Entry points of the helper listener and task classes into this screen's flows. */
    static void onQuickOfferDeclined(MainActivity a, DialogHolder[] d, View v) { a.declineQuickOffer(d, v); }
    static void onQuickOfferPinSet(MainActivity a, DialogHolder[] d, View v) { a.onQuickOfferPinSet(d, v); }
    static void onQuickOfferBiometricSettings(MainActivity a, DialogHolder[] d, View v) { a.onQuickOfferBiometricSettings(d, v); }
    static void onQuickOfferEnroll(MainActivity a, DialogHolder[] d, View v) { a.onQuickOfferEnroll(d, v); }
    static void onVerifyCancel(MainActivity a, View v) { a.cancelPinFlow(); }
    static void onPinCreateCancel(MainActivity a, View v) { a.cancelPinFlow(); }
    static void onQuickToggle(MainActivity a, JSONObject o) { a.setQuickFromSettings(o.optBoolean("enabled")); }
    static void onPinSettingToggle(MainActivity a, JSONObject o) { a.setPinFromSettings(o.optBoolean("enabled")); }
    static void refreshOfflineStore(MainActivity a, Context c) { a.refreshOfflineStore(c); }
    static void enrollQuickInBackground(MainActivity a, Context c) { a.requestQuickEnrollment(c); }
    static void runCalendarSyncInBackground(MainActivity a, Context c) { a.runCalendarSyncInBackground(c); }
    static void markFirstSetupDone(MainActivity a, Context c) { a.markFirstSetupDone(c); }
    static void onFirstSetupChoice(MainActivity a, DialogHolder[] d, Context c, int status, boolean biometric, boolean notify, boolean pin) { a.onFirstSetupChoice(d, c, status, biometric, notify, pin); }
    static void requestPinEnrollment(MainActivity a, Context c, String code) { a.requestPinEnrollment(c, code); }
    static void revokeQuickCredential(MainActivity a, Context c, String id) { a.revokeQuickCredential(c, id); }
    /**
     * The same server call as revokeQuickCredential, but it runs on the caller's thread with
     * errors ignored.
     */
    static void revokeCurrentQuickLogin(MainActivity a, Context c, String id) {
        try { a.sessionPost(c, "/api/mobile/quick-login/revoke-current", new JSONObject().put("id", id).toString()); } catch (Throwable ignored) {}
    }
    static void refreshRegistrationState(MainActivity a) { a.refreshRegistrationState(); }
    static void onEnrollSessionExpired(MainActivity a) { a.quickMessage("Zaloguj si\u0119 ponownie", "Sesja wygas\u0142a. Zaloguj si\u0119 has\u0142em i spr\u00f3buj jeszcze raz."); }
    static void launchQuickEnrollGate(MainActivity a) { a.launchQuickEnrollGate(); }
    static void showEnrollConnectionError(MainActivity a) { a.quickMessage("Brak po\u0142\u0105czenia", "Nie uda\u0142o si\u0119 po\u0142\u0105czy\u0107 z serwerem. Sprawd\u017a internet i spr\u00f3buj ponownie."); }
    static void onPinDisabled(MainActivity a) { a.onPinDisabled(); }
    static void changePinFromSettings(MainActivity a) { a.changePinFromSettings(); }
    static void handleCalendarSyncRequest(MainActivity a) { a.handleCalendarSyncRequest(); }
    static void startPinChange(MainActivity a) { a.pinChangeMode = true; a.showPinCreate(null); }
    static void openMobileTools(MainActivity a) { a.openMobileTools(); }
    static void enableOfflineSync(MainActivity a) { OfflineRefreshWorker.schedule(a); }
    static void installUpdateWhenAllowed(MainActivity a) { OskAppUtils.installWhenAllowed(a); }
    static void retryQuickUnlock(MainActivity a) { a.retryQuickUnlock(); }
    static void retryAppUnlock(MainActivity a) { a.retryAppUnlock(); }
    /**
     * The same fallback as appLogout: the login page loads unless the script reported ok.
     */
    static void onAppLogoutResult(MainActivity a, String result) { if (result == null || !result.contains("ok")) a.webView.loadUrl(APP_URL + "/login"); }
    static void onFirebaseTokenResult(MainActivity a, Task<String> task) { a.onFirebaseTokenResult(task); }
    public static void onCalendarSyncResult(MainActivity a, ApprovalData d) { a.onCalendarSyncResult(d); }
    public static void startNativeDictation(MainActivity a, String lang) { a.startNativeDictation(lang); }

    /* Accessors for the WebView client, network callback and sign-in callback of this screen. */
    public static void resetRegistrationAttempts(MainActivity activity) { activity.fcmRegistrationAttempts = 0; }
    /**
     * Helpers change these fields directly; setLastOnlineUrl sets the page that retryOnline
     * reopens.
     */
    public static void setLastOnlineUrl(MainActivity activity, String lastOnlineUrl) { activity.lastOnlineUrl = lastOnlineUrl; }
    public static void clearNativeOfflineFallback(MainActivity activity) { activity.nativeOfflineFallback = false; }
    public static void setOfflineDocument(MainActivity activity, boolean offlineDocument) { activity.offlineDocument = offlineDocument; }
    /**
     * pageReady must be true before registerTokenInWebSession will do anything.
     */
    public static void setPageReady(MainActivity activity, boolean pageReady) { activity.pageReady = pageReady; }
    public static void skipQuickLock(MainActivity activity) { activity.quickSkip = true; }
    public static void clearQuickTicketPending(MainActivity activity) { activity.quickTicketPending = false; }
    public static void clearRegistrationInFlight(MainActivity activity) { activity.registrationInFlight = false; }
    /**
     * Overrides the version; "registered" messages carrying any other version are then ignored.
     */
    public static void setRegistrationVersion(MainActivity activity, long registrationVersion) { activity.registrationVersion = registrationVersion; }
    public static void clearUserRole(MainActivity activity) { activity.userRole = ""; }
    public static void logout(MainActivity activity) { activity.appLogout(); }
    public static void checkFirstSetupOf(MainActivity activity, WebView view, String url) { activity.checkFirstSetup(view, url); }
    public static boolean handleNavigationOf(MainActivity activity, String url) { return activity.handleNavigation(url); }
    public static boolean hasInternetOf(MainActivity activity) { return activity.hasInternet(); }
    public static void hideQuickLockOf(MainActivity activity) { activity.hideQuickLock(); }
    public static boolean isOfflineAppPathOf(MainActivity activity, String path) { return activity.isOfflineAppPath(path); }
    public static boolean isOfflinePanelPathOf(MainActivity activity, String path) { return activity.isOfflinePanelPath(path); }
    public static void leaveQuickLockOf(MainActivity activity) { activity.leaveQuickLock(); }
    public static void notifyGoogleSignInFailureOf(MainActivity activity) { activity.notifyGoogleSignInFailure(); }
    public static WebResourceResponse offlinePublicResourceOf(MainActivity activity, WebResourceRequest request) { return activity.offlinePublicResource(request); }
    public static void openOfflineShellOf(MainActivity activity, String hash) { activity.openOfflineShell(hash); }
    public static void quickFailedOf(MainActivity activity, String message) { activity.quickFailed(message); }
    public static void registerTokenOf(MainActivity activity) { activity.registerTokenInWebSession(); }
    public static void retryOnlineOf(MainActivity activity) { activity.retryOnline(); }
    public static void showQuickLockOf(MainActivity activity) { activity.showQuickLock(); }
    public static void startAppUnlockOf(MainActivity activity) { activity.startAppUnlock(); }
    public static void startQuickUnlockOf(MainActivity activity) { activity.startQuickUnlock(); }
    public static void syncOfflineCopyOf(MainActivity activity, String path) { activity.syncOfflineCopy(path); }
    public static void updateBridgeStateOf(MainActivity activity) { activity.updateBridgeState(); }
    public static void updateMenuGestureAreaOf(MainActivity activity) { activity.updateMenuGestureArea(); }
    public static void verifyPinOf(MainActivity activity, String code, DialogViews views, boolean quickPin) { activity.verifyPin(code, views, quickPin); }
    public static void wipeOfflineOf(MainActivity activity) { activity.wipeOffline(); }
    public static String offlineHashOf(String path) { return offlineHash(path); }
    public static DialogViews appLockViewOf(MainActivity activity) { return activity.appLockView; }
    public static String bridgeScriptOf(MainActivity activity) { return activity.bridgeScript; }
    public static long documentEpochOf(MainActivity activity) { return activity.documentEpoch; }
    public static boolean isForeground(MainActivity activity) { return activity.foreground; }
    public static Handler handlerOf(MainActivity activity) { return activity.mainHandler; }
    public static boolean isNativeOfflineFallback(MainActivity activity) { return activity.nativeOfflineFallback; }
    public static boolean isOfflineDocument(MainActivity activity) { return activity.offlineDocument; }
    public static UpdateDialogViews pinScreenOf(MainActivity activity) { return activity.pinScreen; }
    public static DialogViews quickLockOf(MainActivity activity) { return activity.quickLock; }
    public static boolean isQuickSkip(MainActivity activity) { return activity.quickSkip; }
    public static boolean isQuickTicketPending(MainActivity activity) { return activity.quickTicketPending; }
    public static Runnable quickTimeoutOf(MainActivity activity) { return activity.quickTimeout; }
    public static Runnable registrationTaskOf(MainActivity activity) { return activity.registrationTask; }
    public static FrameLayout rootContainerOf(MainActivity activity) { return activity.rootContainer; }
    public static WebView webViewOf(MainActivity activity) { return activity.webView; }
    /**
     * Changing the epoch makes pending registration callbacks and "offline-online" messages from
     * the previous document fail their epoch check.
     */
    public static void setDocumentEpoch(MainActivity activity, long documentEpoch) { activity.documentEpoch = documentEpoch; }
    public static void clearFcmRegistered(MainActivity activity) { activity.fcmRegisteredInWebSession = false; }
}
