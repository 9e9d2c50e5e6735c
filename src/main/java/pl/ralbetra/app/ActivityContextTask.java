/*
 * Runnable that holds a MainActivity and a Context and, when run, calls one of four static
 * MainActivity routines chosen by mode, so that call can be handed to anything that accepts a
 * Runnable.
 */
package pl.ralbetra.app;

import android.content.Context;

public final class ActivityContextTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Context context;

    public ActivityContextTask(MainActivity activity, Context context, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        // Modes 0 to 2 select the offline-store refresh, quick enrollment and calendar sync; every
        // other value, negative ones included, falls through to markFirstSetupDone.
        switch (mode) {
            case 0:
                MainActivity.refreshOfflineStore(activity, context);
                return;
            case 1:
                MainActivity.enrollQuickInBackground(activity, context);
                return;
            case 2:
                MainActivity.runCalendarSyncInBackground(activity, context);
                return;
            default:
                MainActivity.markFirstSetupDone(activity, context);
        }
    }
}
