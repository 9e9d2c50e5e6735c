/*
 * Clears the shared downloading flag when the dialog it is attached to is dismissed.
 */
package pl.ralbetra.app;

import android.content.DialogInterface;

public final class DismissResetListener implements DialogInterface.OnDismissListener {
    @Override public final void onDismiss(DialogInterface dialog) {
        OskAppUtils.updateDownloading = false;
    }
}
