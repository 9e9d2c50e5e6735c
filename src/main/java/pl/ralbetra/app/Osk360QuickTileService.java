/*
 * Runs a Quick Settings tile that reflects the next lesson from the locally stored offline copy
 * and opens the user's calendar. updateTile reads the store's metadata and decrypted payload into
 * a LessonSchedule to set the label, subtitle and state. onClick uses the same store to pick the
 * target section and, when a lesson is close, shows its reminder right away.
 */
package pl.ralbetra.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.compat.CompatUtils;

import org.json.JSONObject;

import tiles.TileSubtitles;

/**
 * Kafelek Szybkich ustawień prowadzący do kalendarza zalogowanego użytkownika.
 */
public final class Osk360QuickTileService extends TileService {
    /**
     * Start path for releases below UPSIDE_DOWN_CAKE, where the PendingIntent form of
     * startActivityAndCollapse is not used.
     */
    @SuppressWarnings("deprecation")
    private void launchLegacy(Intent intent) {
        CompatUtils.startActivityCollapsed(this, intent);
    }

    private void updateTile() {
        Tile tile = CompatUtils.getQuickTile(this);
        if (tile == null) return;
        OfflineCopyStore store = OfflineCopyStore.getInstance(this);
        // With no stored metadata the tile shows the signed-out subtitle and goes inactive.
        if (store.readMetadata() == null) { CompatUtils.setTileLabel(tile); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) TileSubtitles.setSignedOutSubtitle(tile); CompatUtils.setTileInactive(tile); tile.updateTile(); return; }
        try {
            // A failure while decrypting or parsing lands in the catch, which shows the error
            // subtitle.
            long now = System.currentTimeMillis(); LessonSchedule schedule = LessonSchedule.fromJson(store.decryptPayload(), now); CompatUtils.setDrivingTileLabel(tile);
            // The tile is inactive when there is no start time or the lesson has ended. Otherwise
            // the subtitle shows the remaining time for an ongoing lesson, the start time and a
            // countdown for today, or the day label and start time. The start time is the text
            // before the en dash, so "10:00–11:00" gives "10:00". Only today's or ongoing lessons
            // make the tile active.
            if (schedule.startMillis <= 0 || schedule.endMillis < now) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) TileSubtitles.setNoLessonSubtitle(tile); CompatUtils.setTileInactive(tile); }
            else { String startTime = schedule.timeRange.isEmpty() ? "" : schedule.timeRange.split("–")[0]; boolean today = "Dziś".equals(schedule.dayLabel); String subtitle = schedule.ongoing ? "Trwa · " + WidgetUpdater.formatRemaining(schedule.endMillis - now, true) : (today ? startTime + " · " + WidgetUpdater.formatRemaining(schedule.startMillis - now, false) : schedule.dayLabel + " " + startTime); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.setSubtitle(subtitle); tile.setState(today || schedule.ongoing ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE); }
        } catch (Throwable failure) { CompatUtils.setTileLabel(tile); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) TileSubtitles.setErrorSubtitle(tile); CompatUtils.setTileInactive(tile); }
        // This single push covers both the schedule branch and the error branch.
        tile.updateTile();
    }

    @Override public void onClick() {
        super.onClick(); String targetPath = "/login";
        OfflineCopyStore store = OfflineCopyStore.getInstance(this); UserInfo user = store.readMetadata();
        // "instruktor" maps to instructor and "wlasciciel_osk" maps to osk. Any other role opens
        // the student calendar, and a signed-out user stays on "/login".
        if (user != null) { String section = "instruktor".equals(user.role) ? "instructor" : ("wlasciciel_osk".equals(user.role) ? "osk" : "student"); targetPath = "/" + section + "/calendar";
            // A reminder is shown now only for a lesson that has not ended and starts within
            // 3600000 ms (one hour). Any failure is ignored, so the app still opens.
            try { JSONObject payload = store.decryptPayload(); long now = System.currentTimeMillis(); LessonSchedule lesson = LessonSchedule.fromJson(payload, now); if (lesson.lessonId > 0 && lesson.endMillis > now && lesson.startMillis - now <= 3600000L) LocalLessonReminderReceiver.showNow(this, lesson.lessonId, lesson.startMillis, lesson.endMillis, lesson.role, lesson.personName, lesson.place, lesson.vehicle, lesson.timeRange); } catch (Throwable ignored) { }
        }
        Intent open = new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://driving-school.example" + targetPath)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(PendingIntent.getActivity(this, 1364459521, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        else launchLegacy(open);
    }

    /**
     * Refreshes whenever the tile becomes visible.
     */
    @Override public void onStartListening() { super.onStartListening(); updateTile(); }

    @Override public void onTileAdded() { super.onTileAdded(); updateTile(); }

}
