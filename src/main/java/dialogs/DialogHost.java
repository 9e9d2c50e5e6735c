package dialogs;

import android.app.Activity;

/**
 * Carries the activity that owns a dialog to a button listener (UnknownSourcesClickListener).
 */
public final class DialogHost {
    public final Activity owner;

    public DialogHost(Activity owner) {
        this.owner = owner;
    }
}
