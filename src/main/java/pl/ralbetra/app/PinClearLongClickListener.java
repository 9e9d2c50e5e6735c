/*
 * Handles a long press on backspace by emptying the whole PIN and redrawing the dots. While the
 * pad is disabled it only consumes the event.
 */
package pl.ralbetra.app;

import android.view.View;

public final class PinClearLongClickListener
        implements View.OnLongClickListener {

    public final PinPadView pad;

    public PinClearLongClickListener(PinPadView pad) {

        this.pad = pad;
    }

    @Override
    public final boolean onLongClick(View v) {

        if (!pad.enabled) return true;

        pad.digits.setLength(0);

        pad.refreshDots();

        return true;
    }
}
