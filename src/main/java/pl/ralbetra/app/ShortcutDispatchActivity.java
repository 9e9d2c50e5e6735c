/*
 * Reads the launching intent's action and maps each of the four shortcut actions either to the
 * offline lesson-completion screen or to a MainActivity page on the app host. It then finishes at
 * once and shows nothing of its own. A missing or unknown action opens nothing.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Translucent target of the role shortcuts published by OfflineQueueHelper.updateShortcuts: opens
 * the page (or the offline lesson-completion screen) the shortcut stands for, then finishes.
 */
public final class ShortcutDispatchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null intent gives a null action, which matches no branch, so the activity only
        // finishes.
        String action = getIntent() == null ? null : getIntent().getAction();
        if ("pl.ralbetra.app.SHORTCUT_COMPLETE_OFFLINE".equals(action)) {
            completeNextLesson();
        } else if ("pl.ralbetra.app.SHORTCUT_PAY_BLIK".equals(action)) {
            openPage("/student/payments?quick_pay=1&method=blik");
        } else if ("pl.ralbetra.app.SHORTCUT_PAYMENTS".equals(action)) {
            openPage("/student/payments");
        } else if ("pl.ralbetra.app.SHORTCUT_FINANCES".equals(action)) {
            openPage("/osk/finances");
        }
        // Reached on every path, after any startActivity call, so this translucent screen never
        // stays on top.
        finish();
    }

    /** The lesson the instructor-day widget offers as done; without one, the instructor calendar. */
    private void completeNextLesson() {
        LessonSchedule lesson = null;
        // Any failure decrypting or parsing the offline copy is swallowed, and the shortcut falls
        // back as if no lesson were scheduled.
        try {
            lesson = LessonSchedule.fromJson(OfflineCopyStore.getInstance(this).decryptPayload(), System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
        // A non-positive lessonId counts as no lesson.
        if (lesson == null || lesson.lessonId <= 0) {
            openPage("/instructor/calendar");
            return;
        }
        // For example, dayLabel "Wtorek", timeRange "10:00–11:30" and an empty personName give
        // "Wtorek, 10:00–11:30", with no trailing separator.
        String title = lesson.dayLabel + ", " + lesson.timeRange + (lesson.personName.isEmpty() ? "" : " · " + lesson.personName);
        startActivity(OfflineLessonCompleteActivity.intent(this, lesson.lessonId, title));
    }

    private void openPage(String path) {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity receives the page as a new
        // intent instead of a second copy being stacked.
        startActivity(new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://driving-school.example" + path))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
