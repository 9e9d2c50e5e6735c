/*
 * Groups the views of one built dialog, namely its root frame, message text, button and code-entry
 * PinPadView, so callers can update them after the layout is built.
 */
package pl.ralbetra.app;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class DialogViews {
    public final FrameLayout root;
    public final TextView messageView;
    public final Button button;
    public final PinPadView codeInput;

    public DialogViews(FrameLayout root, TextView messageView, Button button, PinPadView codeInput) {
        this.root = root;
        this.messageView = messageView;
        this.button = button;
        this.codeInput = codeInput;
    }
}
