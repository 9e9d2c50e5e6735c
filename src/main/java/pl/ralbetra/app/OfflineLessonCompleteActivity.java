/*
 * Screen for marking one lesson complete with an optional note, opened through intent() with a
 * lesson id and title. The note can be typed, dictated through the system speech recognizer, or
 * passed through TextNormalizer on demand. Saving writes a single entry per lesson into the
 * OfflineQueueHelper queue under the OfflineQueueHelper.class lock. It then starts
 * OfflineCompletionSyncWorker.enqueueSync to send the entry and redraws the widgets through
 * OfflineWidgetProvider.refreshAll. The screen does not contact the server itself. hasInternet
 * only picks which labels and messages are shown, and it is asked again at each point.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lesson completion screen. The instructor can dictate or type a short note, run the
 * deterministic autocorrect (no AI), and save. Everything is lesson-id based and goes
 * through the offline completion queue, so completion and note sync back later.
 */
public final class OfflineLessonCompleteActivity extends Activity {

    /**
     * Extra keys read in onCreate and written by intent(); a caller that builds its own Intent
     * must use these same keys.
     */
    public static final String EXTRA_LESSON_ID = "lesson_id";
    public static final String EXTRA_LESSON_TITLE = "lesson_title";

    /**
     * Request code that lets onActivityResult recognise the speech recognizer's reply and ignore
     * any other result.
     */
    private static final int REQ_SPEECH = 4301;

    /**
     * Id of the lesson being completed; onCreate guarantees it is positive before any UI exists.
     */
    private long lessonId;
    private String lessonTitle = "";

    /**
     * Created in buildUi, so these views are only valid once onCreate has passed the lesson-id
     * check.
     */
    private EditText notesInput;
    private TextView statusText;
    private Button saveBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called here with no view and again in buildUi with the scroll view, before
        // setContentView.
        OskAppUtils.applySecureWindow(this, null);
        lessonId = getIntent().getLongExtra(EXTRA_LESSON_ID, 0L);
        lessonTitle = getIntent().getStringExtra(EXTRA_LESSON_TITLE);
        if (lessonTitle == null) lessonTitle = "";
        // A missing extra defaults to 0, so an Intent without a lesson id closes the screen with a
        // toast before buildUi runs.
        if (lessonId <= 0) {
            Toast.makeText(this, "Nie znaleziono wskazanej jazdy.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        buildUi();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) gives 49.5, which rounds to 50
     * px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Answers false when there is no ConnectivityManager, no active network, no capabilities, or
     * any exception, so unknown connectivity is shown as offline.
     */
    private boolean hasInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network active = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null title becomes an empty string, so onCreate's own null check only matters for Intents
     * built elsewhere. NEW_TASK allows starting it from a non-activity context.
     */
    public static Intent intent(Context ctx, long lessonId, String title) {
        return new Intent(ctx, OfflineLessonCompleteActivity.class)
            .putExtra(EXTRA_LESSON_ID, lessonId)
            .putExtra(EXTRA_LESSON_TITLE, title == null ? "" : title)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Builds the whole view tree in code; notesInput, statusText and saveBtn are kept in fields
     * because later handlers change them.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#F4F6FB"));
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(28), dp(18), dp(24));
        scroll.addView(root);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dp(24));
        cardBg.setStroke(dp(1), Color.parseColor("#E2E8F0"));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(cardBg);
        card.setPadding(dp(20), dp(22), dp(20), dp(20));
        root.addView(card);

        TextView badge = new TextView(this);
        // hasInternet is queried separately for the badge text, its colour and the status line, so
        // a network change between calls can mix online and offline styling.
        badge.setText(hasInternet() ? "OSK360 · SZYBKIE ZAKOŃCZENIE JAZDY" : "OSK360 · TRYB OFFLINE (BEZ ZASIĘGU)");
        badge.setTextSize(11);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setTextColor(hasInternet() ? Color.parseColor("#1D4ED8") : Color.parseColor("#B45309"));
        card.addView(badge);

        TextView title = new TextView(this);
        title.setText("Zakończ jazdę i dodaj notatkę");
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#0F172A"));
        title.setPadding(0, dp(6), 0, dp(6));
        card.addView(title);

        // The lesson-title chip is added only when a title was passed, since onCreate turns a
        // missing title into an empty string.
        if (!lessonTitle.isEmpty()) {
            TextView lessonLab = new TextView(this);
            lessonLab.setText(lessonTitle);
            lessonLab.setTextSize(14);
            lessonLab.setTypeface(Typeface.DEFAULT_BOLD);
            lessonLab.setTextColor(Color.parseColor("#334155"));
            GradientDrawable tag = new GradientDrawable();
            tag.setColor(Color.parseColor("#EFF6FF"));
            tag.setCornerRadius(dp(12));
            tag.setStroke(dp(1), Color.parseColor("#BFDBFE"));
            lessonLab.setBackground(tag);
            lessonLab.setPadding(dp(12), dp(9), dp(12), dp(9));
            LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagLp.topMargin = dp(4);
            tagLp.bottomMargin = dp(14);
            lessonLab.setLayoutParams(tagLp);
            card.addView(lessonLab);
        }

        TextView inputLab = new TextView(this);
        inputLab.setText("Notatka z jazdy do profilu kursanta (opcjonalnie):");
        inputLab.setTextSize(13);
        inputLab.setTypeface(Typeface.DEFAULT_BOLD);
        inputLab.setTextColor(Color.parseColor("#1E293B"));
        inputLab.setPadding(0, dp(4), 0, dp(6));
        card.addView(inputLab);

        notesInput = new EditText(this);
        // Multi-line text with sentence capitalisation; setMinLines(4) keeps room for a dictated
        // paragraph.
        notesInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notesInput.setMinLines(4);
        notesInput.setGravity(Gravity.TOP | Gravity.START);
        notesInput.setHint("Np. Łuk zaliczony, do poprawy włączanie się do ruchu na prawoskręcie.");
        notesInput.setHintTextColor(Color.parseColor("#64748B"));
        notesInput.setTextColor(Color.parseColor("#0F172A"));
        notesInput.setTextSize(15);
        notesInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.parseColor("#F8FAFC"));
        inputBg.setCornerRadius(dp(16));
        inputBg.setStroke(dp(1), Color.parseColor("#CBD5E1"));
        notesInput.setBackground(inputBg);
        card.addView(notesInput);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(12);
        actionRow.setLayoutParams(rowLp);

        Button speak = styledButton("Dyktuj głosowo", "#EFF6FF", "#1D4ED8", "#93C5FD");
        // Width 0 plus weights splits the row by ratio: dictation gets 1.15 of 2.15 parts, about
        // 53%, and autocorrect the rest, minus the 8 dp gap.
        LinearLayout.LayoutParams speakLp = new LinearLayout.LayoutParams(0, dp(48), 1.15f);
        speakLp.rightMargin = dp(8);
        speak.setLayoutParams(speakLp);
        speak.setOnClickListener(v -> startSpeechInput());
        Button fix = styledButton("Autokorekta OSK", "#F8FAFC", "#0F172A", "#CBD5E1");
        fix.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1f));
        fix.setOnClickListener(v -> autoCorrectNotes(v));
        actionRow.addView(speak);
        actionRow.addView(fix);
        card.addView(actionRow);

        saveBtn = styledButton("Zakończ jazdę i zapisz", "#1F47D6", "#FFFFFF", "#1F47D6");
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
        saveLp.topMargin = dp(16);
        saveBtn.setLayoutParams(saveLp);
        // The only path that writes to the queue; cancel just closes the screen without storing
        // anything.
        saveBtn.setOnClickListener(v -> submitCompletion());
        card.addView(saveBtn);

        Button cancel = styledButton("Anuluj", "#FFFFFF", "#334155", "#CBD5E1");
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        cancelLp.topMargin = dp(10);
        cancel.setLayoutParams(cancelLp);
        cancel.setOnClickListener(v -> finish());
        card.addView(cancel);

        statusText = new TextView(this);
        statusText.setTextSize(13);
        statusText.setTextColor(Color.parseColor("#475569"));
        statusText.setPadding(0, dp(12), 0, 0);
        statusText.setText(hasInternet()
            ? "Zapis trafi od razu na serwer lub do bezpiecznej kolejki offline."
            : "Brak internetu: wpis zostanie zapisany lokalnie i wysłany automatycznie po powrocie LTE.");
        card.addView(statusText);

        OskAppUtils.applySecureWindow(this, scroll);
        setContentView(scroll);
    }

    private Button styledButton(String text, String fill, String textColor, String stroke) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.parseColor(textColor));
        button.setStateListAnimator(null);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(fill));
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), Color.parseColor(stroke));
        button.setBackground(background);
        return button;
    }

    /**
     * Replaces the whole field with the normalised text and moves the cursor to the end so further
     * typing appends.
     */
    private void autoCorrectNotes(View v) {
        String normalized = TextNormalizer.normalize(notesInput.getText().toString());
        notesInput.setText(normalized);
        notesInput.setSelection(normalized.length());
        statusText.setTextColor(Color.parseColor("#166534"));
        statusText.setText("Poprawiono interpunkcję i terminologię OSK (bez AI).");
    }

    /**
     * Asks for free-form Polish recognition. If no recognizer activity exists, the error is shown
     * in the status line instead of crashing.
     */
    private void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pl-PL");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Dyktuj notatkę z jazdy (np. Łuk zaliczony, do poprawy...)");
        try {
            startActivityForResult(intent, REQ_SPEECH);
        } catch (ActivityNotFoundException e) {
            statusText.setTextColor(Color.parseColor("#991B1B"));
            statusText.setText("Na tym telefonie brakuje usługi rozpoznawania mowy Google.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, cancellation (anything but RESULT_OK) and a null Intent
        // are all ignored without touching the note.
        if (requestCode != REQ_SPEECH) return;
        if (resultCode != RESULT_OK || data == null) return;
        List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null || matches.isEmpty()) return;
        // Only the first, best-ranked match is used, and it is normalised before merging; an empty
        // result after normalising adds nothing.
        String transcript = TextNormalizer.normalize(matches.get(0));
        if (transcript.isEmpty()) return;
        String current = notesInput.getText().toString().trim();
        // Dictation appends rather than replaces: a typed note "Łuk zaliczony." plus transcript T
        // becomes "Łuk zaliczony. T", joined by one space.
        String merged = current.isEmpty() ? transcript : (current + " " + transcript);
        notesInput.setText(merged);
        notesInput.setSelection(merged.length());
        statusText.setTextColor(Color.parseColor("#166534"));
        statusText.setText("Dodano transkrypcję po deterministycznej autokorekcie OSK.");
    }

    private void submitCompletion() {
        // Disabled first and re-enabled only when saving fails, so on success the button stays off
        // until finish() closes the screen.
        saveBtn.setEnabled(false);
        String rawNotes = notesInput.getText().toString().trim();
        // Normalisation runs only on a non-empty trimmed note; an empty note is stored as "".
        String notes = rawNotes.isEmpty() ? "" : TextNormalizer.normalize(rawNotes);
        /* Offline-first: enqueue the completion; the background worker syncs it (and
           any other queued completions) to the backend. */
        // Load, modify and save run under one lock on OfflineQueueHelper.class, so code holding
        // the same lock can't interleave and lose an entry.
        boolean saved;
        synchronized (OfflineQueueHelper.class) {
            ArrayList<QueueItem> queue = OfflineQueueHelper.loadQueue(this);
            // A fresh UUID is used only when no queued entry for this lesson exists; otherwise the
            // loop below takes over that entry's id.
            String opId = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            ArrayList<QueueItem> next = new ArrayList<>();
            // An existing entry for the same lesson is replaced but keeps its operation id.
            for (int i = 0; i < queue.size(); i++) {
                QueueItem entry = queue.get(i);
                // Drops every earlier entry for this lesson, so at most one entry per lessonId
                // survives and a re-save replaces the note.
                if (entry.lessonId == lessonId) { opId = entry.clientOpId; continue; }
                next.add(entry);
            }
            // The new entry goes last, so the queue runs oldest to newest. The cap that follows
            // trims from index 0: with 61 entries, the oldest one is removed.
            next.add(new QueueItem(
                opId,
                lessonId,
                lessonTitle == null ? "" : lessonTitle,
                notes == null ? "" : notes.trim(),
                now
            ));
            while (next.size() > 60) next.remove(0);
            // saveQueue's result decides the outcome; enqueueSync and the widget refresh run only
            // when the queue was written.
            saved = OfflineQueueHelper.saveQueue(this, next);
        }
        if (!saved) {
            // Nothing was stored, so the screen stays open for another try.
            saveBtn.setEnabled(true);
            Toast.makeText(this, "Nie udało się zapisać zakończenia jazdy. Spróbuj ponownie.", Toast.LENGTH_LONG).show();
            return;
        }
        // Queued only after the entry is stored, so the worker finds it when it loads the queue.
        OfflineCompletionSyncWorker.enqueueSync(this);
        // Redraws the widgets so the schedule can reflect the saved completion at once.
        OfflineWidgetProvider.refreshAll(this);
        // The wording depends on connectivity at this moment; in both cases the entry is only
        // queued, not yet sent.
        Toast.makeText(this,
            hasInternet()
                ? "Zakończenie jazdy wysłane do synchronizacji z OSK360."
                : "Zapisano w kolejce offline. Wyśle się samo po powrocie zasięgu.",
            Toast.LENGTH_LONG).show();
        finish();
    }
}
