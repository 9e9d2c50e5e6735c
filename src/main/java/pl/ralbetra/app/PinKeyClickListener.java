package pl.ralbetra.app;

import android.view.View;
import android.widget.Switch;

/**
 * kind picks the behaviour and the target's type. 0 is backspace on a PinPadView, 1 runs a
 * Runnable, and anything else toggles a Switch. A mismatched target makes the cast throw.
 */
public final class PinKeyClickListener
        implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public PinKeyClickListener(Object target, int kind) {

        this.kind = kind;

        this.target = target;
    }

    @Override
    public final void onClick(View v) {

        switch (kind) {

            case 0: {

                PinPadView pad = (PinPadView) target;

                // Views are only dimmed, not disabled, so this flag is what blocks input.
                if (!pad.enabled) return;

                StringBuilder digits = pad.digits;

                if (digits.length() > 0) {

                    digits.deleteCharAt(digits.length() - 1);

                    pad.refreshDots();
                }

                return;
            }

            case 1:

                ((Runnable) target).run();

                return;

            default: {

                Switch toggle = (Switch) target;

                if (toggle.isEnabled()) {

                    toggle.toggle();
                }

                return;
            }
        }
    }
}
