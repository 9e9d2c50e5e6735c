/*
 * Copies text typed into the pad's hidden field into its digit buffer and redraws the dots. At six
 * digits it disables the pad and passes the PIN to the listener.
 */
package pl.ralbetra.app;

import android.text.Editable;
import android.text.TextWatcher;

public final class PinTextWatcher
        implements TextWatcher {

    public final PinPadView pad;

    public final PinCompleteListener listener;

    public PinTextWatcher(PinPadView pad, PinCompleteListener listener) {

        this.pad = pad;

        this.listener = listener;
    }

    @Override
    public final void beforeTextChanged(
        CharSequence s,
        int start,
        int count,
        int after) {
    }

    @Override
    public final void onTextChanged(
        CharSequence s,
        int start,
        int before,
        int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {

        // Skips writes made by refreshDots, which would otherwise loop back here.
        if (pad.suppressChange) return;
        if (!pad.enabled) return;

        // Non-digits are stripped before the buffer is replaced.
        String clean = s.toString()
                .replaceAll("[^0-9]", "");

        StringBuilder digits = pad.digits;

        digits.setLength(0);

        digits.append(clean);

        pad.refreshDots();

        // Disabling before the callback means later edits cannot fire completion again until
        // reset.
        if (clean.length() == 6) {

            pad.enabled = false;

            listener.onPinComplete(clean);
        }
    }
}
