/*
 * Shared script callback whose mode sets how item is cast. Mode 0 passes the result string to
 * MainActivity.onAppLogoutResult. Any other mode treats item as a MainWebViewClient, refreshes the
 * bridge state and then registers the push token, without reading the value.
 */
package pl.ralbetra.app;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback {

    public final Object item;
    public final int mode;

    /**
     * owner must fit the mode, a MainActivity for 0 and a MainWebViewClient otherwise, or the cast
     * in onReceiveValue throws.
     */
    public ScriptResultCallback(Object owner, int mode) {
        this.mode = mode;
        this.item = owner;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (this.mode) {
            case 0:
                MainActivity.onAppLogoutResult((MainActivity) this.item, (String) value);
                break;
            default:
                MainWebViewClient client = (MainWebViewClient) this.item;
                MainActivity.updateBridgeStateOf(client.activity);
                MainActivity mainActivity = client.activity;
                MainActivity.registerTokenOf(mainActivity);
        }
    }
}
