/*
 * Runnable that holds a MainActivity, a Context and one string, and when run passes all three to a
 * MainActivity routine chosen by mode: a PIN enrollment request, revoking a quick credential, or
 * revoking the current quick login.
 */
package pl.ralbetra.app;

import android.content.Context;

public final class MainActivityStringTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Context context;
    public final String value;

    public MainActivityStringTask(MainActivity activity, Context context, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.context = context;
        this.value = value;
    }

    @Override
    public void run() {
        // Mode 0 enrolls, mode 1 revokes the given credential, and every other value revokes the
        // current quick login.
        switch (mode) {
            case 0:
                MainActivity.requestPinEnrollment(activity, context, value);
                return;
            case 1:
                MainActivity.revokeQuickCredential(activity, context, value);
                return;
            default:
                MainActivity.revokeCurrentQuickLogin(activity, context, value);
        }
    }
}
