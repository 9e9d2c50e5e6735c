/*
 * Wraps a single Dialog reference so it can be passed around as one object.
 */
package pl.ralbetra.app;

import android.app.Dialog;

public final class DialogHolder {
    public final Dialog dialog;

    public DialogHolder(Dialog dialog) {
        this.dialog = dialog;
    }
}
