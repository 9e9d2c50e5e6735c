/*
 * Receives the full six-digit PIN once it has been typed.
 */
package pl.ralbetra.app;

public interface PinCompleteListener {
    void onPinComplete(String pin);
}
