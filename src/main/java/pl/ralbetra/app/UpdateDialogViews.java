/*
 * Groups a dialog's frame layout, message text view and PinPadView so they can be passed around as
 * a single value.
 */
package pl.ralbetra.app;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class UpdateDialogViews {
    public final FrameLayout layout;
    public final TextView messageText;
    public final PinPadView pinPad;

    public UpdateDialogViews(FrameLayout layout, TextView messageText, PinPadView pinPad) {
        this.layout = layout;
        this.messageText = messageText;
        this.pinPad = pinPad;
    }
}
