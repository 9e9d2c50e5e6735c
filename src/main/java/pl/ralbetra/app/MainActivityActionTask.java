/*
 * Runnable that binds a MainActivity to one of fifteen static MainActivity actions picked by mode.
 * The actions cover registration refresh, enrollment expiry and connection errors, quick-enroll
 * and unlock retries, PIN change and disabling, calendar and offline sync, mobile tools, token
 * registration and the sign-in failure notice.
 */
package pl.ralbetra.app;

public final class MainActivityActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityActionTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Modes 0 to 13 each map to one action; any value outside that range, negative ones
        // included, runs retryAppUnlock.
        switch (mode) {
            case 0:
                MainActivity.refreshRegistrationState(activity);
                return;
            case 1:
                MainActivity.onEnrollSessionExpired(activity);
                return;
            case 2:
                MainActivity.launchQuickEnrollGate(activity);
                return;
            case 3:
                MainActivity.showEnrollConnectionError(activity);
                return;
            case 4:
                MainActivity.onPinDisabled(activity);
                return;
            case 5:
                MainActivity.changePinFromSettings(activity);
                return;
            case 6:
                MainActivity.handleCalendarSyncRequest(activity);
                return;
            case 7:
                MainActivity.startPinChange(activity);
                return;
            case 8:
                MainActivity.openMobileTools(activity);
                return;
            case 9:
                MainActivity.enableOfflineSync(activity);
                return;
            case 10:
                // quickTimeoutOf returns a Runnable instead of acting itself, so this mode runs it
                // at once on the current thread.
                MainActivity.quickTimeoutOf(activity).run();
                return;
            case 11:
                MainActivity.registerTokenOf(activity);
                return;
            case 12:
                MainActivity.retryQuickUnlock(activity);
                return;
            case 13:
                MainActivity.notifyGoogleSignInFailureOf(activity);
                return;
            default:
                MainActivity.retryAppUnlock(activity);
        }
    }
}
