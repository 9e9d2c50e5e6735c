/*
 * Authentication callback for QuickLoginGateActivity that closes the gate with a result code:
 * RESULT_OK on success and RESULT_CANCELED on cancellation.
 */
package pl.ralbetra.app;

import auth.AuthCallback;

public final class QuickLoginAuthCallback extends AuthCallback {
    public final int mode;
    public final QuickLoginGateActivity activity;

    public QuickLoginAuthCallback(QuickLoginGateActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onSuccess(androidx.biometric.q_2 result) {
        // Both branches finish with RESULT_OK, so mode does not change the outcome of a success,
        // and the result object is not read.
        switch (mode) {
            case 0:
                QuickLoginGateActivity.finishWithResult(activity, QuickLoginGateActivity.RESULT_OK);
                return;
            default:
                QuickLoginGateActivity.finishWithResult(activity, QuickLoginGateActivity.RESULT_OK);
                return;
        }
    }

    @Override public void onCancel() {
        // As with success, every mode finishes the same way, here with RESULT_CANCELED.
        switch (mode) {
            case 0:
                QuickLoginGateActivity.finishWithResult(activity, QuickLoginGateActivity.RESULT_CANCELED);
                return;
            default:
                QuickLoginGateActivity.finishWithResult(activity, QuickLoginGateActivity.RESULT_CANCELED);
                return;
        }
    }
}
