/*
 * Routes one of four MainActivity quick-offer handlers by mode: 0 declines, 1 sets a PIN, 2 opens
 * biometric settings, and any other value enrolls. Each handler gets the activity, the shared
 * dialog array and the clicked view.
 */
package pl.ralbetra.app;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final DialogHolder[] dialogs;
    public final int mode;

    public MainActivityClickListener(MainActivity activity, DialogHolder[] dialogs, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity.onQuickOfferDeclined(activity, dialogs, v);
                break;
            case 1:
                MainActivity.onQuickOfferPinSet(activity, dialogs, v);
                break;
            case 2:
                MainActivity.onQuickOfferBiometricSettings(activity, dialogs, v);
                break;
            default:
                MainActivity.onQuickOfferEnroll(activity, dialogs, v);
                break;
        }
    }
}
