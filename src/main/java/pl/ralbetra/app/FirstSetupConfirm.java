package pl.ralbetra.app;

import android.content.Context;

/** What the first-setup sheet's save button needs: the screen, its dialog, a context and the biometric status. */
public final class FirstSetupConfirm {
    public final MainActivity activity;
    public final DialogHolder[] dialogs;
    public final Context context;
    public final int validatedMode;

    public FirstSetupConfirm(MainActivity activity, DialogHolder[] dialogs, Context context, int validatedMode) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.context = context;
        this.validatedMode = validatedMode;
    }
}
