/*
 * Mirrors the strip widget's wiring. Adding the first instance schedules background refresh. Any
 * update or option change redraws all offline widgets together, whatever ids arrive.
 */
package pl.ralbetra.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Home-screen widget drawn by WidgetUpdater; every event redraws all offline widgets. */
public final class StudentProgressWidgetProvider extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        // Runs once, when the first instance appears, not for later copies.
        OfflineRefreshWorker.schedule(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Redrawing everything keeps this widget consistent with the others.
        OfflineWidgetProvider.refreshAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        OfflineWidgetProvider.refreshAll(context);
    }
}
