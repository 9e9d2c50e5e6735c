/*
 * Click handler for a first-setup confirmation that reads three check boxes and passes their
 * states to MainActivity.onFirstSetupChoice, together with the activity, dialogs, context and
 * validated mode held by a FirstSetupConfirm.
 */
package pl.ralbetra.app;

import android.view.View;
import android.widget.CompoundButton;

public final class ConfirmClickListener implements View.OnClickListener {
    public final FirstSetupConfirm holder;
    public final CompoundButton[] checkBoxes;
    public final boolean requireFirst;

    public ConfirmClickListener(FirstSetupConfirm holder, CompoundButton[] checkBoxes, boolean requireFirst) {
        this.holder = holder;
        this.checkBoxes = checkBoxes;
        this.requireFirst = requireFirst;
    }

    @Override
    public void onClick(View view) {
        // The array must hold at least three boxes in the order biometric, notify, pin; the first
        // box counts only when requireFirst is true, so a ticked box with requireFirst false still
        // gives false.
        boolean biometric = checkBoxes[0].isChecked() && requireFirst;
        boolean notify = checkBoxes[1].isChecked();
        boolean pin = checkBoxes[2].isChecked();
        MainActivity.onFirstSetupChoice(holder.activity, holder.dialogs, holder.context, holder.validatedMode,
                biometric, notify, pin);
    }
}
