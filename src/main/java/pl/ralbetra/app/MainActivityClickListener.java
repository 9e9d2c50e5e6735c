package pl.ralbetra.app;

import android.view.View;

/**
 * One class serves four buttons, picked by mode. Modes outside 0 to 2 all reach
 * onQuickOfferEnroll, so a new button needs its own case before the default.
 */
public final class MainActivityClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final DialogHolder[] item;
    public final int mode;

    public MainActivityClickListener(MainActivity mainActivity, DialogHolder[] itemResources, int id) {
        this.mode = id;
        this.activity = mainActivity;
        this.item = itemResources;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity.onQuickOfferDeclined(activity, item, v);
                break;
            case 1:
                MainActivity.onQuickOfferPinSet(activity, item, v);
                break;
            case 2:
                MainActivity.onQuickOfferBiometricSettings(activity, item, v);
                break;
            default:
                MainActivity.onQuickOfferEnroll(activity, item, v);
                break;
        }
    }
}
