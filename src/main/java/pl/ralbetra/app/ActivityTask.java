/*
 * Wraps a JSON payload as a Runnable that passes it to one of two static MainActivity handlers
 * when run, chosen by kind.
 */
package pl.ralbetra.app;

import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject payload;

    public ActivityTask(MainActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.onQuickToggle(activity, this.payload);
                return;
            // Any kind other than 0 goes to the PIN setting toggle.
            default:
                MainActivity.onPinSettingToggle(activity, this.payload);
                return;
        }
    }

}
