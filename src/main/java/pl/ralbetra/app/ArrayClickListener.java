/*
 * Sends every click to MainActivity.dismissQuickOffer with the shared dialog holder array and the
 * clicked view, whatever mode holds.
 */
package pl.ralbetra.app;

import android.view.View;

public final class ArrayClickListener implements View.OnClickListener {

    public final DialogHolder[] dialogs;
    public final int mode;

    public ArrayClickListener(DialogHolder[] dialogs, int mode) {
        this.mode = mode;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity.dismissQuickOffer(dialogs, v);
                break;
            default:
                MainActivity.dismissQuickOffer(dialogs, v);
                break;
        }
    }
}
