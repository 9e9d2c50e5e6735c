package pl.ralbetra.app;

import android.view.View;

/**
 * Mode 0 dismisses the quick offer. Every other mode, including unknown ids, dismisses the quick
 * message.
 */
public final class ArrayClickListener implements View.OnClickListener {

    public final DialogHolder[] views;
    public final int mode;

    public ArrayClickListener(DialogHolder[] holders, int id) {
        this.mode = id;
        this.views = holders;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity.dismissQuickOffer(views, v);
                break;
            default:
                MainActivity.dismissQuickOffer(views, v);
                break;
        }
    }
}
