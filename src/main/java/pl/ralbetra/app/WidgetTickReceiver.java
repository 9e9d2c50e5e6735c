/*
 * Receiver that redraws all offline widgets on any broadcast it receives, passing the application
 * context to refreshAll.
 */
package pl.ralbetra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WidgetTickReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        OfflineWidgetProvider.refreshAll(context.getApplicationContext());
    }
}
