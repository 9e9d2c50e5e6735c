/*
 * Shows a phone-side screen for confirming a pending sign-in or sensitive account operation,
 * identified by a UUID, and sends the user's approve or deny decision back to the server. onCreate
 * and onNewIntent check the environment and the id, then load() fetches the request on a
 * background thread and hands the response to showDetails on the UI thread. showDetails chooses
 * between typing two digits and tapping one of three numbers. onApprove can go through the system
 * screen-lock prompt and onActivityResult before answer() posts the decision and afterAnswer()
 * reads the result. The busy, unlocked, useChoices, opts and isOperation fields carry state
 * between these steps, and they are only touched on the UI thread.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginApprovalActivity extends Activity {
    /**
     * Intent extra key for the request id: intent() sets it, and onCreate and onNewIntent read it.
     */
    public static final String EXTRA_ID = "approval_id";
    /**
     * Request code for the unlock that only reveals the choice buttons; onActivityResult uses it
     * to tell this apart from REQUEST_CREDENTIAL, which gates a typed-number approval.
     */
    private static final int REQUEST_UNLOCK_VIEW = 4108;
    private static final int REQUEST_CREDENTIAL = 4107;
    /**
     * Anchored, lowercase hex only, in 8-4-4-4-12 groups: "123e4567-e89b-12d3-a456-426614174000"
     * matches, while the same id in uppercase or wrapped in braces does not.
     */
    private static final Pattern UUID =
        Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    /**
     * onCreate overwrites this with the intent extra, which is null when the extra is missing;
     * validId rejects null.
     */
    private String approvalId = "";
    /**
     * Set by answer() while a POST is running so further clicks are ignored; afterAnswer clears it
     * on every outcome.
     */
    private boolean busy;
    /**
     * Set once the numbers have been revealed; after that showDetails shows them again for the same
     * request without asking for an unlock.
     */
    private boolean unlocked;
    /**
     * True only when the server sent exactly three options and each is exactly two digits. It
     * selects tap mode over typed entry, and afterAnswer also uses it to word a server-side
     * rejection.
     */
    private boolean useChoices;
    /**
     * The three option strings that revealChoices turns into buttons; they only matter while
     * useChoices is true.
     */
    private String[] opts = new String[0];
    // True dla kind=operation (potwierdzenie wrażliwej operacji na koncie) —
    // inaczej brzmią etykiety ekranu i pytanie potwierdzenia. Domyślnie logowanie.
    private boolean isOperation = false;
    /**
     * All view fields are created once in build(); fail(), setControls() and showDetails write to
     * them, so build() has to run before any of those, as onCreate arranges.
     */
    private TextView title;
    private TextView details;
    private TextView hint;
    private TextView status;
    private EditText number;
    private Button approve;
    private Button deny;
    private LinearLayout choices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called here before any view exists, and called again at the end of build() with the root
        // scroll view.
        OskAppUtils.applySecureWindow(this, null);
        approvalId = getIntent().getStringExtra(EXTRA_ID);
        // Runs before the checks below because fail() writes into title, details and status.
        build();
        // Przy wykrytym debuggerze lub narzędziu ingerującym w aplikację
        // nie pozwalamy niczego zatwierdzić.
        if (ReminderHelper.checkEnvironment().tampered) {
            fail("Zablokowano zatwierdzanie ze względów bezpieczeństwa: wykryto aktywny "
                + "debugger lub narzędzie ingerujące w aplikację.");
            return;
        }
        if (!validId(approvalId)) { fail("Nieprawidłowa prośba o potwierdzenie."); return; }
        load();
    }

    /**
     * When started through intent(), a new request reaches an open screen here instead of creating
     * a new instance. The typed number is cleared so it is not sent for the new id, another
     * request's numbers need their own unlock, and the environment is checked again as in onCreate.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Compared before approvalId is overwritten: delivering the same id again keeps the
        // earlier unlock, so its numbers reappear without another prompt.
        if (!Objects.equals(approvalId, intent.getStringExtra(EXTRA_ID))) unlocked = false;
        approvalId = intent.getStringExtra(EXTRA_ID);
        number.setText("");
        if (ReminderHelper.checkEnvironment().tampered) {
            fail("Zablokowano zatwierdzanie ze względów bezpieczeństwa: wykryto aktywny "
                + "debugger lub narzędzie ingerujące w aplikację.");
            return;
        }
        if (validId(approvalId)) load(); else fail("Nieprawidłowa prośba o potwierdzenie.");
    }

    /**
     * Builds the whole view tree in code and ends with every input hidden; showDetails later
     * decides what becomes visible.
     */
    private void build() {
        ScrollView outer = new ScrollView(this);
        outer.setBackgroundColor(Color.parseColor("#F4F6FB"));
        outer.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(36), dp(20), dp(24));
        outer.addView(root);

        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(dp(26));
        card.setStroke(dp(1), Color.parseColor("#E4E9F2"));

        LinearLayout cardView = new LinearLayout(this);
        cardView.setOrientation(LinearLayout.VERTICAL);
        cardView.setBackground(card);
        cardView.setPadding(dp(20), dp(24), dp(20), dp(20));
        root.addView(cardView);

        TextView brand = text("OSK360", 13, Color.parseColor("#1D4ED8"), true);
        title = text("Czy to Ty się logujesz?", 24, Color.parseColor("#0F172A"), true);
        title.setPadding(0, dp(6), 0, dp(10));
        details = text("Wczytywanie…", 15, Color.parseColor("#334155"), false);
        hint = text("Wpisz liczbę widoczną na ekranie komputera:", 15, Color.parseColor("#0F172A"), true);
        hint.setPadding(0, dp(18), 0, dp(8));

        // Pole numeryczne z ukrytymi cyframi, najwyżej dwie cyfry.
        number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Limits typing to two characters, which matches the exact-length check in onApprove.
        number.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        number.setGravity(Gravity.CENTER);
        number.setTextSize(34);
        number.setTypeface(Typeface.DEFAULT_BOLD);
        number.setTextColor(Color.parseColor("#0F172A"));
        number.setImeOptions(EditorInfo.IME_ACTION_DONE);
        number.setLetterSpacing(0.20f);
        GradientDrawable numberBg = new GradientDrawable();
        numberBg.setColor(Color.parseColor("#F8FAFC"));
        numberBg.setCornerRadius(dp(18));
        numberBg.setStroke(dp(2), Color.parseColor("#CBD5E1"));
        number.setBackground(numberBg);
        number.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(74)));

        approve = button("Potwierdź logowanie", true);
        deny = button("To nie ja, odrzuć", false);
        status = text("", 14, Color.parseColor("#991B1B"), true);
        status.setPadding(0, dp(12), 0, 0);
        approve.setOnClickListener(v -> onApprove());
        // Deny passes a null number, so answer() sends the decision without a number field.
        deny.setOnClickListener(v -> answer("deny", null));

        // Kontener na okrągłe przyciski wyboru liczby (tryb choices).
        choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.HORIZONTAL);
        choices.setGravity(Gravity.CENTER);
        choices.setVisibility(View.GONE);
        choices.setPadding(0, dp(4), 0, dp(4));
        // Ostrzeżenia bezpieczeństwa trafiają na górę karty, przed tytułem.

        // Ostrzeżenie, gdy na telefonie trwa rozmowa.
        boolean isInCall = false;
        // Any failure while reading the audio mode leaves isInCall false, so no call warning is
        // shown.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                int mode = am.getMode();
                // Ordinary calls, VoIP-style communication and call screening all count as an
                // ongoing call.
                isInCall = (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_CALL_SCREENING);
            }
        } catch (Throwable ignored) {}
        // The call warning and the root warning never both appear; during a call the root check is
        // skipped entirely.
        if (isInCall) {
            TextView scamWarning = text("UWAGA: Trwa rozmowa telefoniczna. "
                + "Pracownik OSK360 ani szkoły jazdy NIGDY nie prosi o zatwierdzenie logowania "
                + "ani operacji podczas rozmowy.", 13, Color.parseColor("#991B1B"), true);
            GradientDrawable scamBg = new GradientDrawable();
            scamBg.setColor(Color.parseColor("#FEF2F2")); // czerwone tło
            scamBg.setCornerRadius(dp(14));
            scamBg.setStroke(dp(1), Color.parseColor("#FCA5A5"));
            scamWarning.setBackground(scamBg);
            scamWarning.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams scamParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scamParams.bottomMargin = dp(12);
            scamWarning.setLayoutParams(scamParams);
            cardView.addView(scamWarning);
        } else if (ReminderHelper.checkEnvironment().rooted) {
            TextView warn = text("Ostrzeżenie bezpieczeństwa: wykryto "
                + "zmodyfikowany system (root). Zachowaj szczególną ostrożność "
                + "przy zatwierdzaniu operacji.", 12, Color.parseColor("#92400E"), true);
            GradientDrawable warnBg = new GradientDrawable();
            warnBg.setColor(Color.parseColor("#FFFBEB"));
            warnBg.setCornerRadius(dp(14));
            warnBg.setStroke(dp(1), Color.parseColor("#FCD34D"));
            warn.setBackground(warnBg);
            warn.setPadding(dp(12), dp(8), dp(12), dp(8));
            LinearLayout.LayoutParams warnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            warnParams.bottomMargin = dp(10);
            warn.setLayoutParams(warnParams);
            cardView.addView(warn);
        }
        // The warnings were added first, so in the card's vertical order they sit above the brand
        // line.
        cardView.addView(brand);
        cardView.addView(title);
        cardView.addView(details);
        cardView.addView(hint);
        cardView.addView(choices);
        cardView.addView(number);
        cardView.addView(approve);
        cardView.addView(deny);
        cardView.addView(status);
        OskAppUtils.applySecureWindow(this, outer);
        setContentView(outer);
        // Starts with every control hidden; showDetails shows the ones that fit the loaded
        // request.
        setControls(false);
    }

    private void load() {
        Map<String, String> headers = headers();
        // Without a stored device binding no request is made and the screen stays in the failed
        // state.
        if (headers == null) { fail("Zaloguj się w aplikacji, aby potwierdzać logowania."); return; }
        status.setText("");
        details.setText("Wczytywanie…");
        // Copied so the background thread fetches the id that was current when loading started.
        String id = approvalId;
        new Thread(() -> {
            ApiResponse response = null;
            try {
                // Any exception, including a network failure, leaves response null, and
                // showDetails reports that as no connection.
                response = ApiClient.request("GET", "/api/mobile/login-approval/" + id, null, headers);
            } catch (Throwable ignored) {
                // handled below
            }
            final ApiResponse finalResp = response;
            // Views may only be changed on the UI thread, so the result is posted back there
            // instead of being handled here.
            runOnUiThread(() -> showDetails(finalResp));
        }).start();
    }

    private void showDetails(ApiResponse response) {
        // Drops the result if the screen started closing while the request was running.
        if (isFinishing()) return;
        if (response == null) { fail("Brak połączenia z internetem. Spróbuj ponownie za chwilę."); return; }
        if (response.status == 401) { fail("Ta aplikacja nie jest już powiązana z kontem. Zaloguj się w niej ponownie."); return; }
        if (response.status == 404) { fail("Nie znaleziono tej prośby. Mogła wygasnąć."); return; }
        if (response.status == 429) { fail("Zbyt wiele prób. Spróbuj za kilka minut."); return; }
        // Any other non-200 status, for example 500, appears in the message as its code.
        if (response.status != 200) { fail("Nie udało się wczytać prośby (kod " + response.status + ")."); return; }
        try {
            JSONObject payload = new JSONObject(response.body);
            // For a closed request, approved or consumed means already confirmed and denied means
            // rejected; any other status, including a missing one, is shown as expired.
            if (!payload.optBoolean("open")) {
                String requestStatus = payload.optString("status");
                boolean decided = "approved".equals(requestStatus) || "consumed".equals(requestStatus);
                fail(decided ? "Ta prośba została już potwierdzona."
                             : ("denied".equals(requestStatus) ? "Ta prośba została odrzucona." : "Czas na potwierdzenie minął."));
                return;
            }
            // kind "operation" oznacza potwierdzenie wrażliwej operacji, inaczej logowanie;
            // różni się tylko tekst i pytanie potwierdzenia.
            isOperation = "operation".equals(payload.optString("kind"));
            String opLabel = payload.optString("operation_label", "").trim();
            title.setText(isOperation ? "Potwierdź operację w OSK360" : "Czy to Ty się logujesz?");
            approve.setText(isOperation ? "Potwierdź operację" : "Potwierdź logowanie");
            deny.setText(isOperation ? "To nie ja, zablokuj" : "To nie ja, odrzuć");
            StringBuilder text = new StringBuilder();
            if (isOperation) {
                text.append("Wymagane bankowe potwierdzenie wrażliwej operacji na koncie:\n\n");
                if (!opLabel.isEmpty()) text.append("Operacja: ").append(opLabel).append("\n\n");
            } else {
                text.append("Nowa przeglądarka próbuje zalogować się na Twoje konto.\n\n");
            }
            text.append("Przeglądarka: ").append(payload.optString("browser"))
                .append(", ").append(payload.optString("os"))
                .append("\nAdres IP: ").append(payload.optString("ip"))
                .append("\nWygasa za: ").append(payload.optInt("expires_in")).append(" s");
            details.setText(text.toString());
            JSONArray optionsJson = payload.optJSONArray("options");
            // For example, ["07","42","93"] turns on tap mode, while two options or
            // ["7","42","93"] fall back to typed entry.
            useChoices = optionsJson != null && optionsJson.length() == 3;
            if (useChoices) {
                this.opts = new String[]{ optionsJson.optString(0), optionsJson.optString(1), optionsJson.optString(2) };
                for (String option : this.opts) {
                    // matches() tests the whole string, so "123" and "4a" both fail.
                    if (!option.matches("[0-9]{2}")) { useChoices = false; break; }
                }
            }
            if (!useChoices) {
                setControls(true);
                number.requestFocus();
            } else {
                // Przy ustawionej blokadzie ekranu liczby pokazujemy dopiero po odblokowaniu.
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                // The numbers appear at once when the keyguard service is missing, when no secure
                // lock is set, or when this request was already unlocked. Otherwise the approve
                // button turns into an unlock button, which onApprove sends to the reveal prompt.
                if (km == null || !km.isDeviceSecure() || unlocked) {
                    revealChoices();
                } else {
                    // This hides the hint and the typed field; only approve, now relabelled, and
                    // deny are shown again.
                    setControls(false);
                    deny.setVisibility(View.VISIBLE);
                    approve.setVisibility(View.VISIBLE);
                    approve.setText("Odblokuj, aby wybrać liczbę");
                }
            }
        } catch (Exception ignored) {
            fail("Nieprawidłowa odpowiedź serwera.");
        }
    }

    /** Pokazuje liczby z ekranu komputera jako duże okrągłe przyciski. */
    private void revealChoices() {
        // Lets a later showDetails for the same request skip the unlock step.
        unlocked = true;
        // Hides the typed field and the approve button; the hint and deny are then shown again and
        // the choice row is rebuilt.
        setControls(false);
        hint.setText("Wybierz liczbę widoczną na ekranie komputera:");
        hint.setVisibility(View.VISIBLE);
        deny.setVisibility(View.VISIBLE);
        // Removes buttons from an earlier reveal so repeated reveals show only the current
        // options.
        choices.removeAllViews();
        for (String option : opts) {
            Button b = new Button(this);
            b.setText(option);
            b.setAllCaps(false);
            b.setTextSize(30);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setTextColor(Color.parseColor("#1D4ED8"));
            b.setStateListAnimator(null);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor("#EAF1FF"));
            bg.setStroke(dp(2), Color.parseColor("#BFD0FF"));
            b.setBackground(bg);
            b.setContentDescription("Liczba " + option);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(92), dp(92));
            lp.setMargins(dp(8), dp(4), dp(8), dp(4));
            b.setLayoutParams(lp);
            // A tap sends the approval straight away with that number; any lock confirmation
            // happened before the reveal, not on each tap.
            b.setOnClickListener(v -> answer("approve", option));
            choices.addView(b);
        }
        choices.setVisibility(View.VISIBLE);
    }

    private void onApprove() {
        // In tap mode, before unlocking, the approve button only starts the reveal; the approval
        // itself comes from a choice button.
        if (useChoices && !unlocked) {
            // Nie odsłaniaj liczb razem z „Potwierdź" — najpierw odblokowanie.
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            Intent unlock = km == null ? null : km.createConfirmDeviceCredentialIntent(
                isOperation ? "Potwierdź operację" : "Potwierdź logowanie",
                "Odblokuj telefon, aby zobaczyć liczby do wyboru.");
            // The keyguard returns no intent when there is no secure lock, and then the choices
            // are revealed without a prompt.
            if (unlock != null) startActivityForResult(unlock, REQUEST_UNLOCK_VIEW);
            else revealChoices();
            return;
        }
        String chosen = number.getText().toString().trim();
        // Typed mode needs exactly two characters, which the input type and filter limit to
        // digits; "7" or an empty field stops here.
        if (chosen.length() != 2) {
            status.setTextColor(Color.parseColor("#991B1B"));
            status.setText("Wpisz dwie cyfry widoczne na komputerze.");
            return;
        }
        // Potwierdzenie systemowym odblokowaniem telefonu (PIN / wzór / odcisk palca),
        // gdy jest skonfigurowane. Bez blokady ekranu przechodzimy dalej od razu.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (km != null && km.isDeviceSecure()) {
            Intent authIntent = km.createConfirmDeviceCredentialIntent(
                isOperation ? "Potwierdź operację" : "Potwierdź logowanie",
                isOperation
                    ? "Odblokuj telefon, aby zatwierdzić wrażliwą operację w OSK360."
                    : "Odblokuj telefon, aby potwierdzić logowanie na komputerze.");
            // With no credential intent available, the code falls through and sends the approval
            // directly.
            if (authIntent != null) {
                startActivityForResult(authIntent, REQUEST_CREDENTIAL);
                return;
            }
        }
        answer("approve", chosen);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The reveal prompt only controls whether the numbers are shown; nothing is sent in this
        // branch.
        if (requestCode == REQUEST_UNLOCK_VIEW) {
            if (resultCode == RESULT_OK) {
                revealChoices();
            } else {
                status.setTextColor(Color.parseColor("#991B1B"));
                status.setText("Nie odblokowano telefonu. Logowanie nie zostało zatwierdzone.");
            }
            return;
        }
        if (requestCode != REQUEST_CREDENTIAL) return;
        if (resultCode == RESULT_OK) {
            // The number is read again from the field after the prompt returns; a cancelled prompt
            // sends nothing and keeps the typed digits.
            answer("approve", number.getText().toString().trim());
        } else {
            status.setTextColor(Color.parseColor("#991B1B"));
            status.setText("Nie potwierdzono blokady ekranu. Logowanie nie zostało zatwierdzone.");
        }
    }

    /** {@code chosenNumber} null = odrzucenie; wtedy liczba nie jest wysyłana. */
    private void answer(String decision, String chosenNumber) {
        // Ignores clicks while an earlier answer is still being sent.
        if (busy) return;
        Map<String, String> headers = headers();
        if (headers == null) { fail("Zaloguj się w aplikacji, aby potwierdzać logowania."); return; }
        busy = true;
        approve.setEnabled(false);
        deny.setEnabled(false);
        status.setTextColor(Color.parseColor("#334155"));
        status.setText("Wysyłanie…");
        // Copied so the POST goes to the id that was current when the user answered.
        String id = approvalId;
        new Thread(() -> {
            ApiResponse response = null;
            try {
                JSONObject body = new JSONObject().put("decision", decision);
                if (chosenNumber != null) body.put("number", chosenNumber);
                response = ApiClient.request("POST", "/api/mobile/login-approval/" + id,
                    body.toString(), headers);
            } catch (Throwable ignored) {
                // brak odpowiedzi obsługuje afterAnswer
            }
            final ApiResponse finalResp = response;
            // The decision is passed along because afterAnswer words a "denied" result differently
            // for deny clicks than for failed approvals.
            runOnUiThread(() -> afterAnswer(finalResp, decision));
        }).start();
    }

    private void afterAnswer(ApiResponse response, String decision) {
        // Cleared before the finishing check so that, after an error, the buttons work again for a
        // retry.
        busy = false;
        approve.setEnabled(true);
        deny.setEnabled(true);
        if (isFinishing()) return;
        // A network failure or any non-200 status keeps the screen open for a retry; only 401 gets
        // its own message.
        if (response == null || response.status != 200) {
            status.setTextColor(Color.parseColor("#991B1B"));
            status.setText(response != null && response.status == 401
                ? "Ta aplikacja nie jest już powiązana z kontem."
                : "Nie udało się wysłać odpowiedzi. Spróbuj ponownie.");
            return;
        }
        String result = "";
        // A body that cannot be parsed leaves result empty, which goes to the default "expired or
        // already handled" branch.
        try { result = new JSONObject(response.body).optString("result"); } catch (Exception ignored) { }
        NotificationManager notifications =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification with this kind's fixed id only after the server returned 200.
        if (notifications != null) notifications.cancel(isOperation ? 1280264010 : 1280264009);
        switch (result) {
            case "approved":
                done(isOperation
                        ? "Operacja zatwierdzona. Możesz wrócić do przeglądarki."
                        : "Zatwierdzono. Możesz wrócić do komputera.",
                    "#166534");
                break;
            case "denied":
                // A "denied" result after an approval attempt means the number was refused for
                // good; the message then depends on whether tap mode was used.
                done("deny".equals(decision)
                        ? (isOperation
                            ? "Operacja zablokowana. Jeśli to nie Ty, zmień hasło."
                            : "Odrzucono logowanie. Jeśli to nie Ty, zmień hasło.")
                        : (useChoices
                            ? "To nie była liczba z ekranu. Prośba została odrzucona."
                            : "Zbyt wiele błędnych prób. Prośba odrzucona."),
                    "#991B1B");
                break;
            case "wrong":
                // Only the typed field is cleared; the controls stay visible so the user can try
                // again.
                number.setText("");
                status.setTextColor(Color.parseColor("#991B1B"));
                status.setText("To nie ta liczba. Spójrz jeszcze raz na ekran komputera. "
                    + "Zostało 1 podejście.");
                break;
            default:
                done("Ta prośba wygasła lub została już obsłużona.", "#991B1B");
        }
    }

    /**
     * Hides the inputs, shows the outcome in the given colour and closes the screen after 2.2 s
     * unless it is already closing.
     */
    private void done(String message, String color) {
        setControls(false);
        title.setText("Gotowe");
        details.setText("");
        status.setTextColor(Color.parseColor(color));
        status.setText(message);
        status.postDelayed(() -> { if (!isFinishing()) finish(); }, 2200);
    }

    /**
     * Unlike done(), this leaves the screen open with every control hidden, so the user can only
     * leave.
     */
    private void fail(String message) {
        setControls(false);
        status.setText(message);
        status.setTextColor(Color.parseColor("#991B1B"));
        title.setText("Nie można potwierdzić");
        details.setText("");
    }

    /**
     * Shows or hides the typed-entry controls as a group and always hides the choice row, which
     * only revealChoices shows.
     */
    private void setControls(boolean entering) {
        int vis = entering ? View.VISIBLE : View.GONE;
        hint.setVisibility(vis);
        number.setVisibility(vis);
        approve.setVisibility(vis);
        deny.setVisibility(vis);
        // Przyciski wyboru liczby pokazuje wyłącznie revealChoices().
        choices.setVisibility(View.GONE);
    }

    /**
     * Returns null when no device binding is stored, which load and answer treat as not signed in;
     * otherwise the binding's id and secret go into two headers, and optString makes a missing key
     * an empty string.
     */
    private Map<String, String> headers() {
        JSONObject binding = PushSupport.loadBinding(this);
        if (binding == null) return null;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Push-Device-Id", binding.optString("id"));
        headers.put("X-Push-Device-Secret", binding.optString("secret"));
        return headers;
    }

    /**
     * The primary style is a filled button with white text; the other style is white with a red
     * outline and red text.
     */
    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(primary ? Color.WHITE : Color.parseColor("#991B1B"));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(18));
        if (primary) {
            background.setColor(Color.parseColor("#1F47D6"));
        } else {
            background.setColor(Color.WHITE);
            background.setStroke(dp(2), Color.parseColor("#FCA5A5"));
        }
        button.setBackground(background);
        button.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0f, 1.15f);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Converts dp to pixels with rounding: 20 dp at density 2.75 gives 55 px.
     */
    private int dp(int size) {
        return Math.round(size * getResources().getDisplayMetrics().density);
    }

    /**
     * NEW_TASK allows starting from a non-activity context, and SINGLE_TOP with CLEAR_TOP makes an
     * existing instance receive onNewIntent instead of a new screen being created.
     */
    public static Intent intent(Context context, String approvalId) {
        return new Intent(context, LoginApprovalActivity.class)
            .putExtra(EXTRA_ID, approvalId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * A null id fails without reaching the pattern.
     */
    public static boolean validId(String value) {
        return value != null && UUID.matcher(value).matches();
    }

    /**
     * These static methods forward to the private handlers with the same arguments that the
     * in-class click listeners use.
     */
    public static void onApproveClick(LoginApprovalActivity a, View v) { a.onApprove(); }
    public static void onDenyClick(LoginApprovalActivity a, View v) { a.answer("deny", null); }
    public static void onChoiceClick(LoginApprovalActivity a, String choice, View v) { a.answer("approve", choice); }
    public static void showDetails(LoginApprovalActivity a, ApiResponse r) { a.showDetails(r); }
}
