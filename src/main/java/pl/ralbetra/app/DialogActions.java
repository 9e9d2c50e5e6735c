package pl.ralbetra.app;

import android.app.Activity;

/** What the update dialogs' buttons do. */
public final class DialogActions {
    private DialogActions() {}

    /**
     * "Otwórz ustawienia" in the unknown-sources dialog: opens the setting that lets this app install
     * packages (with the by-hand hint when no screen handles it). The pending file is installed after
     * the user comes back (MainActivity.installUpdateWhenAllowed).
     */
    public static void onConfirmed(Activity activity) {
        new UnknownSourcesClickListener(activity, 0).onClick(null, 0);
    }
}
