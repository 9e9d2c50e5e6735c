/*
 * Handles a dialog button in the update-install flow. Kind 0 opens the system screen that lets
 * this app install packages from unknown sources. Any other kind treats target as a DialogHost and
 * runs DialogActions.onConfirmed on its MainActivity owner, then installUpdateWhenAllowed.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import dialogs.DialogHost;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public UnknownSourcesClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                Activity activity = (Activity) target;
                try {
                    // The package URI opens the setting page for this app directly.
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                } catch (Throwable ignored) {
                    // If the settings screen cannot be opened, any Throwable falls back to a long
                    // toast with the manual settings path.
                    Toast.makeText(activity,
                        "Otwórz Ustawienia -> Aplikacje -> OSK360 -> Instalowanie nieznanych aplikacji.",
                        Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                // The owner must be a MainActivity or the cast throws. Confirmation runs before
                // the install attempt.
                MainActivity activity = (MainActivity) ((DialogHost) target).owner;
                DialogActions.onConfirmed(activity);
                MainActivity.installUpdateWhenAllowed(activity);
                return;
            }
        }
    }
}
