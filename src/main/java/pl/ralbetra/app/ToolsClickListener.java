/*
 * Routes a view click to one of MobileToolsActivity's static handlers, picked by the index fixed
 * in the constructor.
 */
package pl.ralbetra.app;

import android.view.View;

/**
 * {@link View.OnClickListener} that dispatches to a {@link MobileToolsActivity}
 * handler chosen by index.
 */
public final class ToolsClickListener implements View.OnClickListener {

    public final int index;
    public final MobileToolsActivity activity;

    public ToolsClickListener(MobileToolsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Indexes 0 to 3 go to the four specific handlers; any other value, including a negative
        // one, finishes the activity.
        switch (index) {
            case 0:
                MobileToolsActivity.onTriggerLiveActivityClick(activity, v);
                return;
            case 1:
                MobileToolsActivity.onNotificationSettingsClick(activity, v);
                return;
            case 2:
                MobileToolsActivity.openAutostartSettings(activity, v);
                return;
            case 3:
                MobileToolsActivity.enableBatteryExemption(activity, v);
                return;
            default:
                MobileToolsActivity.finishActivity(activity, v);
                return;
        }
    }
}
