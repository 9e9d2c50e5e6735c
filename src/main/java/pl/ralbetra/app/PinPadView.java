/*
 * Builds a six-digit PIN keypad in code: a row of dot indicators, a hidden numeric EditText for
 * the phone keyboard, a 3×3 grid of digit keys, and a bottom row with an optional fingerprint
 * button, the 0 key and backspace. The digits buffer holds the entered PIN. refreshDots redraws
 * the dots from it and copies it into the hidden field, and PinTextWatcher copies typed text back
 * and reports six digits to the PinCompleteListener. The enabled flag is shared with the backspace
 * listeners and the watcher, which ignore input while it is false; reset clears the PIN and sets
 * the flag.
 */
package pl.ralbetra.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public final class PinPadView {

        /**
         * Serves as the Context for every view created here and for every dp conversion.
         */
        public final MainActivity activity;

        public final PinCompleteListener listener;

        /**
         * Holds the entered PIN, and its length decides how many dots are filled. Text from the
         * hidden field arrives here already capped at six characters by its LengthFilter.
         */
        public final StringBuilder digits =
                new StringBuilder();

        /**
         * PinTextWatcher clears this as soon as six digits arrive, and reset sets it. While it is
         * false, backspace, long-press clear and typed text are all ignored.
         */
        public boolean enabled = true;

        /**
         * Is true only while refreshDots writes into the hidden field, so that the watcher skips
         * that write instead of feeding it back into digits.
         */
        public boolean suppressChange = false;

        public final LinearLayout root;

        /**
         * Fixes the PIN length at six, matching the hidden field's LengthFilter and the watcher's
         * completion check.
         */
        public final View[] dots = new View[6];

        public final LinearLayout dotRow;

        /**
         * Stays null when the pad is built without a fingerprint option. No click listener is
         * attached to it in this class.
         */
        public final Button fingerprintButton;

        public final EditText input;

        public PinPadView(
            MainActivity act,
            boolean withFingerprint,
            PinCompleteListener listener) {

            this.activity = act;

            this.listener = listener;

            root = new LinearLayout(act);

            root.setOrientation(LinearLayout.VERTICAL);

            root.setGravity(Gravity.CENTER_HORIZONTAL);

            dotRow = new LinearLayout(act);

            dotRow.setOrientation(LinearLayout.HORIZONTAL);

            dotRow.setGravity(Gravity.CENTER);

            // Each dot is a 14 dp circle with 9 dp on each side, so the row is 6 × 32 = 192 dp
            // wide.
            for (int i = 0; i < 6; i++) {

                View dot = new View(act);

                dots[i] = dot;

                LinearLayout.LayoutParams dotLp =
                        new LinearLayout.LayoutParams(
                                OfflineQueueHelper.dp(act, 14),
                                OfflineQueueHelper.dp(act, 14));

                dotLp.setMargins(
                        OfflineQueueHelper.dp(act, 9),
                        0,
                        OfflineQueueHelper.dp(act, 9),
                        0);

                dotRow.addView(dot, dotLp);
            }

            LinearLayout.LayoutParams drLp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

            drLp.topMargin = OfflineQueueHelper.dp(act, 4);

            drLp.bottomMargin = OfflineQueueHelper.dp(act, 14);

            root.addView(dotRow, drLp);

            // Niewidoczne pole wejściowe, dzięki któremu PIN można wpisać klawiaturą telefonu.
            input = new EditText(act);
            // Numeric password input brings up a digit keyboard and hides the typed characters,
            // and the length filter stops keyboard entry at six, the same as the dot count.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(6)});
            // With zero alpha, no background and a 1×1 dp size, the field is invisible but can
            // still take focus and keyboard input.
            input.setAlpha(0f);
            input.setBackground(null);
            input.setContentDescription("Wpisz kod PIN klawiaturą telefonu");
            // Keeps the keyboard from opening its full-screen extracted editor, which would show
            // the field the pad hides.
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            input.addTextChangedListener(new PinTextWatcher(this, listener));
            LinearLayout.LayoutParams inLp = new LinearLayout.LayoutParams(OfflineQueueHelper.dp(act, 1), OfflineQueueHelper.dp(act, 1));
            root.addView(input, inLp);
            // A tap on the dot row goes to TaggedClickListener with tag 1 and the activity.
            dotRow.setOnClickListener(new TaggedClickListener(1, this, act));
            // Draws six empty rings. Both digits and the field are empty here, so no text is
            // written back.
            refreshDots();

            // Na niskich ekranach klawisze są mniejsze.
            float heightDp = act.getResources().getDisplayMetrics().heightPixels / act.getResources().getDisplayMetrics().density;
            // Chooses the key size from the screen height in dp. For example, 1600 px at density
            // 2.5 is 640 dp, which is below 700 and gives 58 dp keys, while 2400 px at 2.75 is
            // about 873 dp and gives 68 dp keys.
            int keySize = heightDp < 700 ? 58 : 68;

            String[][] rows = {
                {"1","2","3"},
                {"4","5","6"},
                {"7","8","9"}
            };

            // Each row of labels becomes a horizontal, centred line of three round keys.
            for (String[] row : rows) {

                LinearLayout line = new LinearLayout(act);

                line.setOrientation(LinearLayout.HORIZONTAL);

                line.setGravity(Gravity.CENTER);

                for (String label : row)

                    line.addView(
                            createKeyButton(label, keySize));

                root.addView(line);
            }

            LinearLayout bottom =
                    new LinearLayout(act);

            bottom.setOrientation(LinearLayout.HORIZONTAL);

            bottom.setGravity(Gravity.CENTER);

            Button fp = null;

            // Puts the fingerprint button in the left slot of the bottom row, with its icon above
            // and 16 dp of top padding.
            if (withFingerprint) {

                fp = new Button(act);

                fp.setAllCaps(false);

                fp.setBackground(null);

                fp.setStateListAnimator(null);

                fp.setContentDescription("Odblokuj odciskiem palca");

                fp.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        R.drawable.rd_fingerprint,
                        0,
                        0);

                fp.setPadding(0, OfflineQueueHelper.dp(act, 16), 0, 0);

                bottom.addView(
                        fp,
                        createKeyLayoutParams(keySize));

            } else {

                // An empty View of key size fills the left slot so that 0 stays in the middle
                // column.
                bottom.addView(
                        new View(act),
                        createKeyLayoutParams(keySize));
            }

            bottom.addView(
                    createKeyButton("0", keySize));

            ImageButton del =
                    new ImageButton(act);

            del.setImageResource(
                    R.drawable.rd_backspace);

            del.setBackground(null);

            del.setContentDescription("Usuń ostatnią cyfrę");

            // A tap removes one digit through PinKeyClickListener kind 0, and a long press clears
            // the whole PIN.
            del.setOnClickListener(
                    new PinKeyClickListener(this, 0));

            del.setOnLongClickListener(
                    new PinClearLongClickListener(this));

            bottom.addView(
                    del,
                    createKeyLayoutParams(keySize));

            root.addView(bottom);

            // Assigned last because the final field is known only after the branch: null without
            // fingerprint, the button otherwise.
            fingerprintButton = fp;
        }

        /**
         * Builds one round digit key with a pressed-state colour. The label doubles as its
         * accessibility text, and its clicks go to TaggedClickListener with tag 2.
         */
        public final Button createKeyButton(String label, int keySize) {

            Button b = new Button(activity);

            b.setText(label);

            b.setTextSize(26);

            b.setTypeface(Typeface.DEFAULT_BOLD);

            b.setTextColor(Color.parseColor("#0F172A"));

            b.setAllCaps(false);

            b.setStateListAnimator(null);

            // No padding and no font padding leave the 26 sp label room to sit inside a circle as
            // small as 58 dp.
            b.setPadding(0, 0, 0, 0);

            b.setIncludeFontPadding(false);

            GradientDrawable normal =
                    new GradientDrawable();

            normal.setShape(GradientDrawable.OVAL);

            normal.setColor(
                    Color.parseColor("#F1F5F9"));

            normal.setStroke(
                    OfflineQueueHelper.dp(activity, 1),
                    Color.parseColor("#E2E8F0"));

            GradientDrawable pressed =
                    new GradientDrawable();

            pressed.setShape(GradientDrawable.OVAL);

            pressed.setColor(
                    Color.parseColor("#DBEAFE"));

            pressed.setStroke(
                    OfflineQueueHelper.dp(activity, 1),
                    Color.parseColor("#93C5FD"));

            StateListDrawable states =
                    new StateListDrawable();

            // The pressed state must be added first, because a StateListDrawable uses the first
            // matching entry and the empty set after it matches every state.
            states.addState(
                    new int[]{android.R.attr.state_pressed},
                    pressed);

            states.addState(new int[]{}, normal);

            b.setBackground(states);

            b.setContentDescription(label);

            b.setLayoutParams(

createKeyLayoutParams(keySize));

            b.setOnClickListener(
                    new TaggedClickListener(2, this, label));

            return b;
        }

        /**
         * Gives every key slot a square keySize dp with 10 dp side and 5 dp top and bottom
         * margins. With 68 dp keys, a row of three takes 3 × 88 = 264 dp.
         */
        public final LinearLayout.LayoutParams createKeyLayoutParams(int keySize) {

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            OfflineQueueHelper.dp(activity, keySize),
                            OfflineQueueHelper.dp(activity, keySize));

            lp.setMargins(
                    OfflineQueueHelper.dp(activity, 10),
                    OfflineQueueHelper.dp(activity, 5),
                    OfflineQueueHelper.dp(activity, 10),
                    OfflineQueueHelper.dp(activity, 5));

            return lp;
        }

        /**
         * Repaints the dots from digits, updates the row's spoken summary, and syncs the hidden
         * field. With "12" entered, dots 0–1 are solid blue, dots 2–5 are 2 dp grey rings, and the
         * summary says 2 of 6 digits.
         */
        public final void refreshDots() {

            for (int i = 0; i < dots.length; i++) {

                // A new drawable is built for each dot on each call, so a ring never keeps the
                // fill from an earlier state.
                GradientDrawable gd =
                        new GradientDrawable();

                gd.setShape(GradientDrawable.OVAL);

                if (i < digits.length()) {

                    gd.setColor(
                            Color.parseColor("#1D4ED8"));

                } else {

                    gd.setColor(Color.TRANSPARENT);

                    gd.setStroke(
                            OfflineQueueHelper.dp(activity, 2),
                            Color.parseColor("#94A3B8"));
                }

                dots[i].setBackground(gd);
            }

            String summary =
                    "Wpisano " + digits.length() +
                    " z 6 cyfr. Dotknij, aby użyć klawiatury telefonu.";

            dotRow.setContentDescription(summary);

            // Writes only when the text differs. The watcher's own update would otherwise reset
            // the text and cursor on every keystroke.
            if (input != null && !input.getText().toString().equals(digits.toString())) {

                suppressChange = true;

                input.setText(digits);

                // Moves the cursor to the end so that keyboard typing continues after the last
                // digit.
                input.setSelection(digits.length());

                suppressChange = false;
            }
        }

        /**
         * Clears the PIN, sets whether input is accepted, and dims or restores the keypad. This is
         * the only place shown that re-enables the pad after completion.
         */
        public final void reset(boolean enable) {

            digits.setLength(0);

            enabled = enable;

            refreshDots();

            setEnabledRecursive(root, enable);
        }

        /**
         * Walks nested LinearLayouts and changes only alpha, 1 when enabled and 0.45 when
         * disabled. Clicks still arrive, and the handlers shown here check enabled themselves.
         */
        public final void setEnabledRecursive(View v, boolean enable) {

            if (v instanceof LinearLayout) {

                LinearLayout ll = (LinearLayout) v;

                for (int i = 0; i < ll.getChildCount(); i++)

                    setEnabledRecursive(
                            ll.getChildAt(i),
                            enable);

                return;
            }

            // The hidden input keeps its zero alpha.
            if (v != dotRow && v != input)

                v.setAlpha(
                        enable ? 1f : 0.45f);
        }

        /**
         * Shakes the dot row sideways by a decaying pixel offset over 380 ms and ends at 0 so that
         * the row returns to place.
         */
        public final void shake() {

            android.animation.ObjectAnimator
                    .ofFloat(
                            dotRow,
                            "translationX",
                            0f,
                            -22f,
                            22f,
                            -16f,
                            16f,
                            -8f,
                            8f,
                            0f)
                    .setDuration(380)
                    .start();
        }
}
