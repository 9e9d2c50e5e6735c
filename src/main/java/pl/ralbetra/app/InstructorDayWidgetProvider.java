/*
 * Widget provider for the instructor day view. It schedules the offline refresh worker when its
 * first widget instance is placed. Every update or options change refreshes all widgets through
 * OfflineWidgetProvider.refreshAll, and the ids and options passed in go unused.
 */
package pl.ralbetra.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** Instructor day native widget. */
public final class InstructorDayWidgetProvider extends AppWidgetProvider {
  @Override
  public void onEnabled(Context context) {
    OfflineRefreshWorker.schedule(context);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    OfflineWidgetProvider.refreshAll(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(
      Context context, AppWidgetManager manager, int id, Bundle options) {
    OfflineWidgetProvider.refreshAll(context);
  }
}
