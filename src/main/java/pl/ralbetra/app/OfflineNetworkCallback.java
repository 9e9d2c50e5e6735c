package pl.ralbetra.app;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Network watch that MainActivity registers as its default network callback. A lost network posts
 * DelayedCheckRunnable mode 0 (open the offline shell), an available one mode 1 (return online);
 * the delay lets the new default network settle before the runnable checks for internet.
 */
public final class OfflineNetworkCallback extends ConnectivityManager.NetworkCallback {
    private static final long CHECK_DELAY_MS = 1_500;
    public final MainActivity activity;
    public final int mode;

    public OfflineNetworkCallback(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onLost(Network network) {
        MainActivity.handlerOf(activity).postDelayed(new DelayedCheckRunnable(this, 0), CHECK_DELAY_MS);
    }

    @Override
    public void onAvailable(Network network) {
        MainActivity.handlerOf(activity).postDelayed(new DelayedCheckRunnable(this, 1), CHECK_DELAY_MS);
    }
}
