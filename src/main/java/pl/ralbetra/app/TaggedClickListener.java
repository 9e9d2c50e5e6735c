/*
 * Click handler chosen by mode over two untyped payloads. It either forwards a login approval
 * choice, opens the soft keyboard for a PIN pad, or appends one digit to a PIN pad and reports the
 * PIN once six digits are in.
 */
package pl.ralbetra.app;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class TaggedClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public TaggedClickListener(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View view) {
        // first and second must hold the types each mode casts them to, or the click throws
        // ClassCastException.
        switch (mode) {
            case 0:
                LoginApprovalActivity.onChoiceClick((LoginApprovalActivity) first, (String) second, view);
                return;
            case 1: {
                PinPadView pad = (PinPadView) first;
                if (pad.enabled) {
                    // The pad's input takes focus first because showSoftInput shows the keyboard
                    // for the focused view.
                    pad.input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) ((MainActivity) second).getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pad.input, 0);
                }
                return;
            }
            default: {
                PinPadView pad = (PinPadView) first;
                // Taps are ignored while the pad is disabled or full. For example, with digits
                // 12345, a tap on 6 gives 123456 and disables the pad before the listener is
                // called, so further taps do nothing until the pad is enabled again.
                if (pad.enabled && pad.digits.length() < 6) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    pad.digits.append((String) second);
                    pad.refreshDots();
                    if (pad.digits.length() == 6) {
                        String complete = pad.digits.toString();
                        pad.enabled = false;
                        pad.listener.onPinComplete(complete);
                    }
                }
            }
        }
    }
}
