/*
 * Click handler whose onClick does nothing, for views that need a listener but no action.
 */
package pl.ralbetra.app;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    public NoOpClickListener() {
    }

    @Override
    public void onClick(View view) {
    }
}
