package dispatch;

import pl.ralbetra.app.DialogCallbacks;
import pl.ralbetra.app.PinCompleteListener;

/**
 * Hands a completed PIN from a PinPadView on to DialogCallbacks.onCodeEntered. kind names the
 * caller (27 is the lock screen's pad) and does not change what is done.
 */
public final class CallbackAdapter implements PinCompleteListener {
    public final DialogCallbacks callbacks;
    public final int kind;

    public CallbackAdapter(DialogCallbacks callbacks, int kind) {
        this.callbacks = callbacks;
        this.kind = kind;
    }

    @Override
    public void onPinComplete(String pin) {
        callbacks.onCodeEntered(pin);
    }
}
