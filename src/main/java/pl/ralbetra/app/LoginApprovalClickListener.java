/*
 * Click handler for a LoginApprovalActivity that forwards the activity and the clicked view to the
 * static approve or deny handler.
 */
package pl.ralbetra.app;

import android.view.View;

public final class LoginApprovalClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginApprovalActivity activity;

    public LoginApprovalClickListener(LoginApprovalActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(View view) {
        // Only mode 0 approves; any other value denies.
        switch (mode) {
            case 0:
                LoginApprovalActivity.onApproveClick(activity, view);
                return;
            default:
                LoginApprovalActivity.onDenyClick(activity, view);
                return;
        }
    }
}
