/*
 * Widget provider that schedules the offline refresh worker when its first widget instance is
 * placed. On every update or options change it refreshes all widgets through
 * OfflineWidgetProvider.refreshAll, without using the ids or options it is given.
 */
package pl.ralbetra.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/** OSK360 native widget. */
public final class CountdownWidgetProvider extends AppWidgetProvider {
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
