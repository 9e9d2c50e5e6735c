/*
 * Posts or refreshes an ongoing notification for one driving lesson. It runs when an alarm
 * broadcast arrives with the lesson fields as extras, or when showNow is called directly. showNow
 * returns false without posting when offline metadata is missing, notification permission is not
 * granted, the lesson id is not positive or the lesson has already ended. Otherwise it derives the
 * title, short text and progress percent from whether the lesson has started, then builds the tap,
 * navigate and finish intents. On BAKLAVA and newer it uses the platform builder, and on older
 * releases the compat builder.
 */
package pl.ralbetra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import api.ApiClient;
import app.compat.CompatUtils;
import notify.AppWidgetPinner;
import notifications.CompatBigTextStyle;
import notifications.CompatNotificationBuilder;
import notifycompat.NotificationPermissionChecker;

public final class LocalLessonReminderReceiver extends BroadcastReceiver {
  /**
   * Channel id the compat builder posts to on releases below BAKLAVA.
   */
  static final String LIVE_CHANNEL_ID = "osk360_live_lesson_v2";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Missing extras fall back to 0 or null, and a lesson id of 0 makes showNow return false.
    if (context == null || intent == null) return;
    showNow(
        context,
        intent.getLongExtra("lesson_id", 0L),
        intent.getLongExtra("start_ms", 0L),
        intent.getLongExtra("end_ms", 0L),
        intent.getStringExtra("role"),
        intent.getStringExtra("who"),
        intent.getStringExtra("place"),
        intent.getStringExtra("veh"),
        intent.getStringExtra("time_label")
    );
  }

  // --------------------------------------------------------------------------
  //  Shows the live lesson notification; returns whether it was posted.
  // --------------------------------------------------------------------------
  public static boolean showNow(
      Context context,
      long lessonId,
      long startMs,
      long endMs,
      String role,
      String who,
      String place,
      String veh,
      String timeLabel
  ) {
    if (context == null) return false;
    // No reminder is shown until readMetadata returns something non-null.
    if (OfflineCopyStore.getInstance(context).readMetadata() == null) return false;
    if (!NotificationPermissionChecker.getInstance(context).isGranted()) return false;
    String safeRole = safe(role);
    String safeWho = safe(who);
    String safePlace = safe(place);
    String safeVeh = safe(veh);
    String safeTime = safe(timeLabel);
    long now = System.currentTimeMillis();
    // These checks run before markFired, so an ended or invalid lesson is never marked as fired.
    if (lessonId <= 0L || endMs <= now) return false;
    // Marking happens before the manager lookup, so the lesson counts as fired even if a later
    // step returns false.
    ReminderHelper.markFired(context, lessonId);
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) return false;
    ensureLiveChannel(notificationManager);
    boolean student = "kursant".equals(safeRole);
    // Keeps the low 16 bits of the lesson id under a fixed high prefix and clears the sign bit.
    // For example, lessonId 0x12345 gives 0x4C492345.
    int notificationId = (int) ((0x4C490000L | (lessonId & 0xFFFFL)) & 0x7FFFFFFFL);
    // A positive value means the lesson has not started yet. When start equals now, the lesson is
    // treated as running.
    int phase = Long.compare(startMs, now);
    String display;
    String shortText;
    int percent;
    if (phase > 0) {
      long msLeft = startMs - now;
      // Rounds up to whole minutes, with a minimum of 1. For example, 61 s left gives (61000 +
      // 59999) / 60000 = 2 min.
      long minutesLeft = Math.max(1L, (msLeft + 59_999L) / 60_000L);
      display = safeWho.isEmpty()
          ? "Jazda za " + minutesLeft + " min (" + safeTime + ")"
          : "Jazda z " + safeWho + " za " + minutesLeft + " min";
      shortText = "za " + minutesLeft + "m";
      // Progress fills over the last hour before the start. With 30 min left, progress is 0.5, so 50%.
      // Anything earlier is held at the 5% floor.
      double progress = 1.0 - Math.min(1.0, msLeft / (60_000.0 * 60.0));
      // Caps the value at 95% before the start. With 1 min left, progress rounds to 98 and is
      // shown as 95.
      percent = (int) Math.max(5, Math.min(95, Math.round(progress * 100.0)));
    } else {
      // The 60 s floor keeps the division non-zero when end is at or before start.
      long totalMs = Math.max(60_000L, endMs - startMs);
      long elapsedMs = Math.max(0L, now - startMs);
      long minutesLeft = Math.max(1L, (endMs - now + 59_999L) / 60_000L);
      display = safeWho.isEmpty()
          ? ApiClient.join("Trwa jazda (", safeTime, ")")
          : "Trwa jazda · " + safeWho;
      shortText = minutesLeft + "m";
      // For a lesson from 10:00 to 11:00, checked at 10:15, this gives 15/60, so 25%. The 99 cap
      // keeps a running lesson from ever showing 100%.
      double complete = (elapsedMs / (double) totalMs) * 100.0;
      percent = (int) Math.max(5, Math.min(99, Math.round(complete)));
    }
    // The body line joins place and vehicle with " · ". Students also get the reminder to bring
    // documents, and other roles with no place or vehicle get the time label instead.
    StringBuilder lines = new StringBuilder();
    if (!safePlace.isEmpty()) lines.append(safePlace);
    if (!safeVeh.isEmpty()) {
      if (lines.length() > 0) lines.append(" · ");
      lines.append(safeVeh);
    }
    if (student) {
      if (lines.length() > 0) lines.append(" · ");
      lines.append("Weź dowód i okulary");
    } else if (lines.length() == 0) {
      lines.append("Godzina: ").append(safeTime);
    }
    // Tap opens the calendar for the user's role.
    String openPath = student ? "/student/calendar" : "/instructor/calendar";
    // Uses the notification id as the request code, so each lesson gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes it when the notification is posted again.
    PendingIntent openPi = PendingIntent.getActivity(
        context,
        notificationId,
        new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://driving-school.example".concat(openPath)))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    PendingIntent naviPi = null;
    if (!safePlace.isEmpty()) {
      // Request code +1 keeps this intent from replacing the tap intent of the same lesson.
      naviPi = PendingIntent.getActivity(
          context,
          notificationId + 1,
          new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(safePlace)))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    }
    PendingIntent stopPi = null;
    // Only the exact role "instruktor" gets the finish action; empty or other roles get none.
    if ("instruktor".equals(safeRole)) {
      Intent stopIntent = OfflineLessonCompleteActivity.intent(
          context,
          lessonId,
          new StringBuilder()
              .append(safeTime)
              .append(safeWho.isEmpty() ? "" : " ".concat(safeWho))
              .append(!safeVeh.isEmpty() ? " · ".concat(safeVeh) : "")
              .toString()
      );
      // Request code +2 keeps this intent separate from the tap and navigate intents.
      stopPi = PendingIntent.getActivity(
          context,
          notificationId + 2,
          stopIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    }
    // The notification times out when the lesson ends, and never in under one minute.
    long ttl = Math.max(60_000L, endMs - now);
    // The chronometer counts toward the start before the lesson and toward the end during it.
    long progressBase = phase > 0 ? startMs : endMs;
    Notification notification;
    // The newest platform path uses ProgressStyle and short critical text, which the compat path
    // does not set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
      Notification.Builder b = CompatUtils.withCountDown(
          AppWidgetPinner.createBuilder(context)
              .setSmallIcon(R.drawable.ic_stat_osk360)
              .setColor(Color.rgb(0x1F, 0x47, 0xD6))
              .setContentTitle(display)
              .setContentText(lines.toString())
              .setShortCriticalText(shortText)
              .setStyle(new Notification.ProgressStyle().setProgress(percent))
              .setCategory(Notification.CATEGORY_EVENT)
              .setVisibility(Notification.VISIBILITY_PUBLIC)
              .setOngoing(true)
              .setAutoCancel(false)
              .setOnlyAlertOnce(true)
              .setTimeoutAfter(ttl)
              .setContentIntent(openPi)
              .setShowWhen(true)
              .setWhen(progressBase)
              .setUsesChronometer(true)
      );
      Bundle extras = new Bundle();
      // Asks the platform to promote this notification as an ongoing live item.
      extras.putBoolean("android.requestPromotedOngoing", true);
      b.addExtras(extras);
      if (naviPi != null) {
        b.addAction(new Notification.Action.Builder(null, "Nawiguj", naviPi).build());
      }
      if (stopPi != null) {
        b.addAction(new Notification.Action.Builder(null, "Zakończ / Notatka", stopPi).build());
      }
      notification = b.build();
    } else {
      // Compat path: the chronometer, when time and promotion extras are set only from N upward.
      CompatNotificationBuilder b = new CompatNotificationBuilder(context, LIVE_CHANNEL_ID);
            b.beginOngoing();
            b.setColor(Color.rgb(0x1F, 0x47, 0xD6));
            b.setTitle(display);
            b.setText(lines.toString());
            CompatBigTextStyle bigText = new CompatBigTextStyle();
            bigText.setBigText(lines.toString());
            b.setStyle(bigText);
            b.setOnlyAlertOnce();
            b.setCategory();
            b.setVisibilityPublic();
            b.setOngoing();
            b.setAutoCancel(false);
            b.setShowWhenOff();
            b.setProgress(percent);
            b.setTimeoutAfter(ttl);
            b.setContentIntent(openPi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              b.setUsesChronometer();
              b.setWhen(progressBase);
              b.setPromotedFlag();
              b.applyExtras();
            }
            if (naviPi != null) {
              b.addAction(0, naviPi, "Nawiguj");
            }
            if (stopPi != null) {
              b.addAction(0, stopPi, "Zakończ / Notatka");
            }
            notification = b.build();
    }
    try {
      // Reusing the per-lesson id replaces any earlier notification for that lesson, so repeated
      // calls update it in place.
      notificationManager.notify(notificationId, notification);
      return true;
    } catch (SecurityException ignored) {
      return false;
    }
  }

  public static void ensureLiveChannel(NotificationManager manager) {
    // Notification channels only exist from O onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // Only create the channel when it does not exist yet.
    if (AppWidgetPinner.getExistingChannel(manager) != null) return;
    NotificationChannel channel = AppWidgetPinner.createChannel();
    AppWidgetPinner.configureLights(channel);
    AppWidgetPinner.configureVibration(channel);
    AppWidgetPinner.configureBadge(channel);
    manager.createNotificationChannel(channel);
  }

  private static String safe(String value) {
    // Trimming makes whitespace-only values empty, so the isEmpty checks above treat them as
    // absent.
    return value == null ? "" : value.trim();
  }
}
