/*
 * Callbacks a dialog reports to: an entered PIN, confirm, cancel and retry.
 */
package pl.ralbetra.app;

public interface DialogCallbacks {
    void onCodeEntered(String pin);

    void onConfirm();

    void onCancel();

    void onRetry();
}
