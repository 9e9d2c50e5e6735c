/*
 * Ties web view page loads to MainActivity state. onPageStarted raises the document epoch, clears
 * readiness and registration state, and handles the login, logout and admin paths. onPageFinished
 * acts only on a trusted page that is still current: it probes for the offline shell, sets or
 * clears the secure window by path, flushes cookies, restarts push registration through the bridge
 * script and settles the quick-login lock. Main-frame network errors on trusted pages open the
 * offline shell, HTTP errors fail a pending quick login, and requests can be answered from offline
 * resources.
 */
package pl.ralbetra.app;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        MainActivity mainActivity = this.activity;
        // This runs for every finished page, including untrusted ones, before the trust check.
        MainActivity.updateMenuGestureAreaOf(mainActivity);
        // The rest runs only for a trusted-host URL that is still the web view's current URL, so a
        // finish for a URL already replaced, as in a redirect, is skipped.
        if (PinCalendarHelper.isTrustedHostUrl(Uri.parse(url)) && url.equals(webView.getUrl())) {
            // The epoch is captured now. PageReadyCallback drops the probe result if onPageStarted
            // has since raised it.
            long docEpoch = MainActivity.documentEpochOf(mainActivity);
            // The probe is true only when the root element carries the offline shell marker with
            // this exact value. evaluateJavascript hands the callback the JSON text "true" in that
            // case.
            String probe = "document.documentElement && document.documentElement.dataset.osk360OfflineShell === '3'";
            webView.evaluateJavascript(probe, new PageReadyCallback(this, docEpoch, webView));
            String path = Uri.parse(url).getPath();
            boolean needSecure = false;
            if (path != null && !path.isEmpty()) {
                // contains matches anywhere in the path, so /panel/students/12 and /students both
                // turn secure mode on. Only the admin check is tied to the start of the path.
                if (path.contains("/students") || path.contains("/finances") || path.contains("/payments")
                        || path.contains("/wallet") || path.contains("/documents")
                        || path.contains("/school-documents") || path.contains("/konto/logowanie")
                        || path.contains("/security/operation") || path.contains("/settings/privacy") || path.startsWith("/admin")) {
                    needSecure = true;
                }
            }

            if (needSecure) {
                FrameLayout root = MainActivity.rootContainerOf(mainActivity);
                OskAppUtils.applySecureWindow(mainActivity, root);
            } else if (!MainActivity.isOfflineDocument(mainActivity) && MainActivity.appLockViewOf(mainActivity) == null && MainActivity.pinScreenOf(mainActivity) == null) {
                mainActivity.getWindow().clearFlags(FLAG_SECURE);
            }
            WebView webViewRef = MainActivity.webViewOf(mainActivity);
            webViewRef.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Cookies are written to persistent storage now instead of waiting for the periodic
            // flush.
            CookieManager.getInstance().flush();
            Uri parsedUri = Uri.parse(url);
            // Landing on /login wipes offline data, drops the push binding for the stored device
            // id and cancels every notification from this app.
            if ("/login".equals(parsedUri.getPath())) {
                MainActivity.wipeOfflineOf(mainActivity);
                JSONObject bindingJson = PushSupport.loadBinding(mainActivity);
                if (bindingJson != null) {
                    String id = bindingJson.optString("id");
                    PushSupport.clearBindingForId(mainActivity, id);
                }
                NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
            // Each finished page starts a new token version and clears the registered flag and
            // attempt count. ScriptResultCallback mode 1 then registers the token once the bridge
            // script has run.
            MainActivity.setPageReady(mainActivity, true);
            int tokenVersion = PushSupport.nextTokenVersion(mainActivity);
            MainActivity.setRegistrationVersion(mainActivity, tokenVersion);
            MainActivity.clearFcmRegistered(mainActivity);
            MainActivity.resetRegistrationAttempts(mainActivity);
            String bridgeScript = MainActivity.bridgeScriptOf(mainActivity);
            webView.evaluateJavascript(bridgeScript, new ScriptResultCallback(this, 1));
            MainActivity.syncOfflineCopyOf(mainActivity, Uri.parse(url).getPath());
            String pagePath = Uri.parse(url).getPath();
            // The quick-login lock is left alone on /quick-login pages. Any other page except
            // /login counts as a finished login: the timeout is removed, the pending ticket
            // cleared and the lock hidden. On /login, a ticket that is still pending is treated as
            // a failed quick login.
            if (MainActivity.quickLockOf(mainActivity) != null && pagePath != null && !pagePath.startsWith("/quick-login")) {
                if (!pagePath.equals("/login")) {
                    Handler handler = MainActivity.handlerOf(mainActivity);
                    Runnable timeout = MainActivity.quickTimeoutOf(mainActivity);
                    handler.removeCallbacks(timeout);
                    MainActivity.clearQuickTicketPending(mainActivity);
                    MainActivity.hideQuickLockOf(mainActivity);
                } else if (MainActivity.isQuickTicketPending(mainActivity)) {
                    MainActivity.quickFailedOf(mainActivity, "Nie udało się zalogować odciskiem. Spróbuj ponownie albo użyj hasła.");
                }
            }
            MainActivity.checkFirstSetupOf(mainActivity, webView, pagePath);
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        MainActivity mainActivity = this.activity;
        MainActivity.setPageReady(mainActivity, false);
        // Raising the epoch makes callbacks that hold the old value, such as PageReadyCallback and
        // GoogleSignInCallback, ignore their results. For example, a probe captured at epoch 5 is
        // dropped once this sets it to 6.
        MainActivity.setDocumentEpoch(mainActivity, MainActivity.documentEpochOf(mainActivity) + 1);
        MainActivity.setOfflineDocument(mainActivity, false);
        String path = Uri.parse(url).getPath();
        // The native offline fallback flag is kept only when the offline shell page itself is
        // loading.
        if (!"/offline-app/index.html".equals(path)) {
            MainActivity.clearNativeOfflineFallback(mainActivity);
        }
        boolean isOsk360 = PinCalendarHelper.isTrustedHostUrl(Uri.parse(url));
        if (isOsk360) {
            String urlPath = Uri.parse(url).getPath();
            // Logout and any /admin page wipe offline data before the page loads.
            if (urlPath != null && (urlPath.equals("/logout") || urlPath.startsWith("/admin"))) {
                MainActivity.wipeOfflineOf(mainActivity);
            }
            if ("/logout".equals(urlPath)) {
                MainActivity.skipQuickLock(mainActivity);
            }
            if ("/login".equals(urlPath) || "/logout".equals(urlPath)) {
                MainActivity.clearUserRole(mainActivity);
            }
            // The quick-login lock appears on /login only if a quick login is stored, no lock is
            // showing and a logout has not set the skip flag.
            if ("/login".equals(urlPath) && !MainActivity.isQuickSkip(mainActivity) && MainActivity.quickLockOf(mainActivity) == null && OfflineSession.hasQuickLogin(mainActivity)) {
                MainActivity.showQuickLockOf(mainActivity);
            }
            boolean isOfflinePanel = MainActivity.isOfflinePanelPathOf(mainActivity, urlPath);
            if (isOfflinePanel) {
                MainActivity.setLastOnlineUrl(mainActivity, url);
            }
        }
        MainActivity.setPageReady(mainActivity, false);
        // Any registration in flight or scheduled for the previous page is cancelled.
        // onPageFinished sets registration up again.
        MainActivity.clearRegistrationInFlight(mainActivity);
        MainActivity.clearFcmRegistered(mainActivity);
        Handler handler = MainActivity.handlerOf(mainActivity);
        Runnable task = MainActivity.registrationTaskOf(mainActivity);
        handler.removeCallbacks(task);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        int errorCode = error.getErrorCode();
        // Only main-frame loads from trusted hosts react. Subresource failures are left to the
        // page.
        if (request.isForMainFrame()) {
            android.net.Uri uri = request.getUrl();
            if (PinCalendarHelper.isTrustedHostUrl(uri)) {
                // Only connectivity errors (host lookup, connect, timeout, I/O) lead to the
                // offline shell, and every other error code is ignored.
                if (!(errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT
                        || errorCode == ERROR_IO)) {
                } else {
                    MainActivity mainActivity = this.activity;
                    MainActivity.setPageReady(mainActivity, false);
                    String path = request.getUrl().getPath();
                    boolean isOffline = MainActivity.isOfflineAppPathOf(mainActivity, path);
                    // The shell opens for offline-capable paths and for /login. Any other path
                    // returns with the page already marked not ready.
                    if (!isOffline) {
                        if (!"/login".equals(request.getUrl().getPath())) {
                            return;
                        }
                    }
                    path = request.getUrl().getPath();
                    String hash = MainActivity.offlineHashOf(path);
                    MainActivity.openOfflineShellOf(mainActivity, hash);
                }
            }
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest request,
                                          WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        MainActivity mainActivity = this.activity;
        boolean pending = MainActivity.isQuickTicketPending(mainActivity);
        if (pending && request.isForMainFrame() && errorResponse != null) {
            int status = errorResponse.getStatusCode();
            if (status >= 400) {
                String msg = "Nie udało się zalogować odciskiem (błąd serwera). Spróbuj ponownie albo użyj hasła.";
                MainActivity.quickFailedOf(mainActivity, msg);
            }
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView,
                                                            WebResourceRequest request) {
        // A non-null offline resource replaces the network response. Null lets the web view load
        // the request normally.
        WebResourceResponse offline = MainActivity.offlinePublicResourceOf(this.activity, request);
        if (offline == null) {
            return super.shouldInterceptRequest(webView, request);
        }
        return offline;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Main-frame navigation is decided by MainActivity. For subframes, returning true blocks
        // the load, so only trusted hosts load in frames.
        boolean mainFrame = request.isForMainFrame();
        if (mainFrame) {
            MainActivity mainActivity = this.activity;
            return MainActivity.handleNavigationOf(mainActivity, request.getUrl().toString());
        }
        return !PinCalendarHelper.isTrustedHostUrl(request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        MainActivity mainActivity = this.activity;
        return MainActivity.handleNavigationOf(mainActivity, url);
    }
}
