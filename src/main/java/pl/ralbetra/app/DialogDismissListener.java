/*
 * Handles a dialog button by clearing shared update state in OskAppUtils. Kind 0 drops the pending
 * update file, and any other kind clears the downloading flag.
 */
package pl.ralbetra.app;

import android.content.DialogInterface;

public final class DialogDismissListener
        implements DialogInterface.OnClickListener {

    public final int kind;

    public DialogDismissListener(int kind) {

        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        switch (kind) {

            case 0:

                OskAppUtils.pendingUpdateFile = null;

                return;

            default:

                OskAppUtils.updateDownloading = false;

                return;
        }
    }
}
