/*
 * Forwards a view click, with the clicked view, to one of two static MainActivity handlers, chosen
 * by the kind fixed at construction.
 */
package pl.ralbetra.app;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            switch (this.kind) {
                case 0:
                    MainActivity.onVerifyCancel(activity, view);
                    return;
                // Every kind other than 0, not just 1, cancels PIN creation.
                default:
                    MainActivity.onPinCreateCancel(activity, view);
                    return;
            }
    }

}
