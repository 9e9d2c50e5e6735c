/*
 * Passes this widget's lifecycle on to other classes: enabling it schedules the offline refresh
 * worker, while updates and option or size changes refresh all widgets through
 * OfflineWidgetProvider.refreshAll, ignoring the ids that are passed in.
 */
package pl.ralbetra.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public final class NavigationShortcutWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        OfflineRefreshWorker.schedule(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        OfflineWidgetProvider.refreshAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        OfflineWidgetProvider.refreshAll(context);
    }
}
