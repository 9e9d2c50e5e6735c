/*
 * Widget provider with no rendering of its own: each update or resize of one of its widgets calls
 * OfflineWidgetProvider.refreshAll, and placing the first one calls
 * OfflineRefreshWorker.ensureScheduled.
 */
package pl.ralbetra.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public final class NextLessonWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        OfflineWidgetProvider.refreshAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        OfflineWidgetProvider.refreshAll(context);
    }

    @Override
    public void onEnabled(Context context) {
        OfflineRefreshWorker.ensureScheduled(context);
    }
}
