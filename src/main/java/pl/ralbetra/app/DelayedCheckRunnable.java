/*
 * Runs one of two checks on the MainActivity reached through the callback's activity field, chosen
 * by mode. Mode 0 opens the offline shell when there is no internet, the offline document is not
 * showing and the current page path is one the app can serve offline. Any other mode goes back
 * online when the native offline fallback is showing, a connection exists and the activity is in
 * the foreground. Neither does anything once the activity is finishing or destroyed.
 */
package pl.ralbetra.app;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Delayed offline check/retry.
 */
public final class DelayedCheckRunnable implements Runnable {
    public final OfflineNetworkCallback target;
    public final int mode;

    public DelayedCheckRunnable(OfflineNetworkCallback holder, int mode) {
        this.mode = mode;
        this.target = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) target.activity;
                // Every web view call below sits behind this guard, so a finishing or destroyed
                // activity is never touched.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    boolean hasInternet = MainActivity.hasInternetOf(mainActivity);
                    if (!hasInternet) {
                        boolean isOffline = MainActivity.isOfflineDocument(mainActivity);
                        if (!isOffline) {
                            WebView webView = MainActivity.webViewOf(mainActivity);
                            String url = webView.getUrl();
                            // A null URL becomes an empty string so Uri.parse is never given null
                            // at this point.
                            String currentUrl = url != null ? url : "";
                            Uri parsedUri = Uri.parse(currentUrl);
                            String path = parsedUri.getPath();
                            boolean isOfflineAppPath = MainActivity.isOfflineAppPathOf(mainActivity, path);
                            if (isOfflineAppPath) {
                                // The ready flag is cleared before the shell opens. The hash
                                // passed to the shell comes from the path of the URL, which is
                                // read again here.
                                MainActivity.setPageReady(mainActivity, false);
                                Uri parsedUri2 = Uri.parse(MainActivity.webViewOf(mainActivity).getUrl());
                                String currentPath = parsedUri2.getPath();
                                MainActivity.openOfflineShellOf(mainActivity, MainActivity.offlineHashOf(currentPath));
                            }
                        }
                    }
                }
                // This return keeps case 0 from falling through into the retry branch.
                return;
            default:
                MainActivity mainActivity2 = (MainActivity) target.activity;
                if (!mainActivity2.isFinishing() && !mainActivity2.isDestroyed()) {
                    boolean isOffline = MainActivity.isOfflineDocument(mainActivity2);
                    // A retry needs all four checks to pass, in this order: the offline document
                    // is showing, it is the native fallback, internet is available and the
                    // activity is in the foreground.
                    if (isOffline) {
                        boolean offlineFallback = MainActivity.isNativeOfflineFallback(mainActivity2);
                        if (offlineFallback) {
                            boolean hasInternet = MainActivity.hasInternetOf(mainActivity2);
                            if (hasInternet && MainActivity.isForeground(mainActivity2)) {
                                MainActivity.retryOnlineOf(mainActivity2);
                            }
                        }
                    }
                }
        }
    }
}
