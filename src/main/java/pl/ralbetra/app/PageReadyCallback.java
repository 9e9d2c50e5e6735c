/*
 * Handles the offline-shell probe result from onPageFinished. If the load it was made for is still
 * current and the probe returned "true", it marks the document offline, turns FLAG_SECURE on,
 * clears the back history and refreshes the bridge state.
 */
package pl.ralbetra.app;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class PageReadyCallback implements ValueCallback {

    public final long loadId;
    public final MainWebViewClient outer;
    public final WebView webView;

    public PageReadyCallback(MainWebViewClient outer, long loadId, WebView webView) {
        this.outer = outer;
        this.loadId = loadId;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        MainActivity mainActivity = this.outer.activity;
        long docEpoch = MainActivity.documentEpochOf(mainActivity);
        // The epoch check drops results that arrive after a newer page has started. Any other
        // value, such as "false" or "null", also changes nothing.
        if (this.loadId == docEpoch && "true".equals(result)) {
            MainActivity.setOfflineDocument(mainActivity, true);
            mainActivity.getWindow().addFlags(FLAG_SECURE);
            this.webView.clearHistory();
            MainActivity.updateBridgeStateOf(mainActivity);
        }
    }
}
