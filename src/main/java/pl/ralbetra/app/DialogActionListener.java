/*
 * Click handler that maps a numeric action to one DialogCallbacks method on the target.
 */
package pl.ralbetra.app;

import android.view.View;

public final class DialogActionListener implements View.OnClickListener {
    public final int action;
    public final DialogCallbacks target;

    public DialogActionListener(DialogCallbacks target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        // Actions 0 and 1 both confirm, 2 cancels, and any other value retries; onCodeEntered is
        // never reached from here.
        switch (action) {
            case 0:
                target.onConfirm();
                return;
            case 1:
                target.onConfirm();
                return;
            case 2:
                target.onCancel();
                return;
            default:
                target.onRetry();
        }
    }
}
