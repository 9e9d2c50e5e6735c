/*
 * Keeps a small queue of lesson items (operation, lesson id, label, note, timestamp) encrypted in
 * app preferences under an AES-GCM key held in the Android keystore. It also publishes one
 * role-dependent launcher shortcut and builds the app's bottom-sheet, lock-screen and toggle-row
 * views in code. The queue round-trips as a JSON array: saveQueue serialises and encrypts it,
 * loadQueue decrypts and parses it, and removeFromQueue chains the two under the class lock. Both
 * crypto paths get their key from getOrCreateKey, which creates the key on first use. The view
 * builders share createTextView, createPrimaryButton, createTextButton and dp, which converts
 * every size to pixels with the activity's display density. No helper shows a dialog or attaches
 * its root view; callers receive the built objects.
 */
package pl.ralbetra.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.drawable.IconCompat;

import dispatch.CallbackAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and, being abstract, is never instantiated. The static synchronized
 * methods all share one lock on the class object.
 */
public abstract class OfflineQueueHelper {
    /**
     * Preferences file that holds only the encrypted queue; clearQueueAndKeys wipes the whole
     * file.
     */
    private static final String OFFLINE_PREFS = "osk360_offline_completions";
    /**
     * Key of the single stored string; the entry is absent whenever the queue is empty.
     */
    private static final String OFFLINE_QUEUE_KEY = "queue_enc";
    /**
     * Keystore alias of the AES key. Changing it makes getOrCreateKey create a new key, so a queue
     * encrypted under the old alias no longer decrypts and loadQueue returns an empty list.
     */
    private static final String OFFLINE_ALIAS = "osk360_offline_completion_v1";

    /**
     * Clears the preferences first, then deletes the key. Keystore errors are ignored, so the
     * preferences are wiped even if the key cannot be removed, and the next save creates a fresh
     * key.
     */
    public static synchronized void clearQueueAndKeys(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the queue is gone before the key deletion starts.
        prefs.edit().clear().commit();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(OFFLINE_ALIAS)) {
                ks.deleteEntry(OFFLINE_ALIAS);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Drops every item whose operation equals the argument, so duplicates are all removed. A null
     * argument matches nothing, because equals(null) is false. Load and save run under the same
     * class lock, so no other synchronized call can interleave between them.
     */
    public static synchronized void removeFromQueue(Context ctx, String operation) {
        ArrayList<QueueItem> items = loadQueue(ctx);
        ArrayList<QueueItem> filtered = new ArrayList<>();
        for (QueueItem it : items) {
            if (!it.clientOpId.equals(operation)) {
                filtered.add(it);
            }
        }
        // Nothing is written when nothing was removed, so a load that could not decrypt (an empty
        // list) leaves the stored queue as it is. An empty result makes saveQueue remove the entry.
        if (filtered.size() < items.size()) saveQueue(ctx, filtered);
    }

    /**
     * Returns a new list on every call. A missing entry, a string without ':' or a failed decrypt
     * all give an empty list. An element that fails to parse is skipped, and the items after it
     * are still read.
     */
    public static synchronized ArrayList<QueueItem> loadQueue(Context ctx) {
        ArrayList<QueueItem> list = new ArrayList<>();
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE);
        String enc = prefs.getString(OFFLINE_QUEUE_KEY, "");
        if (enc == null || enc.isEmpty()) return list;
        try {
            // A limit of 2 splits only at the first ':'. Base64 output never contains ':', so the
            // IV half and the ciphertext half cannot be confused.
            String[] parts = enc.split(":", 2);
            if (parts.length != 2) return list;
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] cipherText = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used to encrypt. GCM checks the tag in
            // doFinal, so a wrong key or altered text throws there and ends in the empty-list
            // path.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
            String json = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // op and lid are required, and getString/getLong throw if they are missing. lbl
                // and n fall back to empty strings and ts to 0 through the opt getters.
                try {
                    JSONObject jo = arr.getJSONObject(i);
                    list.add(new QueueItem(
                            jo.getString("op"),
                            jo.getLong("lid"),
                            jo.optString("lbl"),
                            jo.optString("n"),
                            jo.optLong("ts")
                    ));
                } catch (JSONException skipped) {}
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Not declared synchronized; removeFromQueue calls it while holding the class lock. An empty
     * queue deletes the entry instead of encrypting an empty array, and loadQueue treats a missing
     * entry as an empty list. Returns whether the queue was stored.
     */
    public static boolean saveQueue(Context ctx, ArrayList<QueueItem> queue) {
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE);
        if (queue.isEmpty()) {
            return prefs.edit().remove(OFFLINE_QUEUE_KEY).commit();
        }
        try {
            JSONArray arr = new JSONArray();
            for (QueueItem it : queue) {
                // The short keys op, lid, lbl, n and ts must stay in step with the names loadQueue
                // reads.
                arr.put(new JSONObject()
                        .put("op", it.clientOpId)
                        .put("lid", it.lessonId)
                        .put("lbl", it.label)
                        .put("n", it.notes)
                        .put("ts", it.completedAtMillis));
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh random IV for this encryption.
            // getIV reads it back so it can be stored beside the ciphertext, because GCM needs a
            // new IV for each message under one key.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            // doFinal appends the 128-bit authentication tag to the ciphertext.
            byte[] ct = cipher.doFinal(arr.toString().getBytes(StandardCharsets.UTF_8));
            // Stored as base64(iv) + ":" + base64(ciphertext)
            String enc = Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
            // Any failure while building the JSON or encrypting leaves the previously stored
            // entry in place and returns false.
            return prefs.edit().putString(OFFLINE_QUEUE_KEY, enc).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Creates a 256-bit AES key under OFFLINE_ALIAS if none exists, then returns a handle to it.
     * The key material stays inside the keystore.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is required before the AndroidKeyStore can be used; it takes no stream or
        // password.
        ks.load(null);
        if (!ks.containsAlias(OFFLINE_ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The purposes, block mode and padding restrict the key, so cipher.init rejects any
            // transformation other than AES/GCM/NoPadding.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    OFFLINE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();
            kg.init(spec);
            kg.generateKey();
        }
        // Keystore entries here have no password, hence the null.
        return (SecretKey) ks.getKey(OFFLINE_ALIAS, null);
    }

    /**
     * Builds at most one shortcut, chosen by the role read through LessonSchedule.fromJson, and
     * hands it to t.e_2.r. Roles other than the three handled leave builder null, so nothing is
     * passed. Every Throwable is caught, including the IllegalArgumentException from the checks,
     * so any failure publishes nothing and the method returns quietly.
     */
    public static void updateShortcuts(JSONObject user, Context ctx) {
        if (ctx == null) return;
        try {
            LessonSchedule lesson = LessonSchedule.fromJson(user, System.currentTimeMillis());
            IconCompat icon;
            t.c_2 builder = null;

            if ("instruktor".equals(lesson.role)) {
                icon = IconCompat.createWithResource(ctx, R.drawable.ic_shortcut_instructor);
                // Every branch targets ShortcutDispatchActivity; the cases differ only in the
                // intent action and the texts.
                Intent intent = new Intent(ctx, ShortcutDispatchActivity.class).setAction("pl.ralbetra.app.SHORTCUT_COMPLETE_OFFLINE");
                builder = new t.c_2();
                builder.a = ctx;
                builder.b = "osk360_role_quick";
                builder.d = "Zakończ jazdę";
                builder.e = "Zakończ jazdę i dyktuj notatkę (offline)";
                builder.f = icon;
                builder.c = new Intent[]{intent};
                // These throw into the outer catch, which then discards the builder.
                if (TextUtils.isEmpty(builder.d)) throw new IllegalArgumentException("Shortcut must have a non-empty label");
                if (builder.c == null || builder.c.length == 0) throw new IllegalArgumentException("Shortcut must have an intent");
            } else if ("kursant".equals(lesson.role)) {
                icon = IconCompat.createWithResource(ctx, R.drawable.ic_shortcut_payments);
                // Debt needs a summary plus either a pending instalment or an unpaid balance above
                // 0.01, a tolerance that absorbs floating-point rounding. For example, total 2000
                // with 1999.995 paid leaves 0.005, which is not debt; with 1500 paid it leaves
                // 500, which is debt.
                boolean hasDebt = lesson.hasSummary && (lesson.nextInstallmentAmount > 0.0 || (lesson.amountTotal - lesson.amountPaid) > 0.01);
                String actionStr;
                String shortLabel;
                String longLabel;
                // The pay action is chosen only when online payments are enabled and there is
                // debt; otherwise the shortcut opens the payments view. blikAvailable changes only
                // the labels, not the action.
                if (lesson.onlinePaymentsEnabled && hasDebt) {
                    actionStr = "pl.ralbetra.app.SHORTCUT_PAY_BLIK";
                    shortLabel = lesson.blikAvailable ? "Opłać BLIK-iem" : "Opłać ratę";
                    longLabel = lesson.blikAvailable ? "Szybka płatność BLIK za kurs" : "Opłać ratę kursu online";
                } else {
                    actionStr = "pl.ralbetra.app.SHORTCUT_PAYMENTS";
                    shortLabel = "Moje płatności";
                    longLabel = "Sprawdź rozliczenia i raty";
                }
                Intent intent = new Intent(ctx, ShortcutDispatchActivity.class).setAction(actionStr);
                builder = new t.c_2();
                builder.a = ctx;
                builder.b = "osk360_role_quick";
                builder.d = shortLabel;
                builder.e = longLabel;
                builder.f = icon;
                builder.c = new Intent[]{intent};
                if (TextUtils.isEmpty(builder.d)) throw new IllegalArgumentException("Shortcut must have a non-empty label");
                if (builder.c == null || builder.c.length == 0) throw new IllegalArgumentException("Shortcut must have an intent");
            } else if ("wlasciciel_osk".equals(lesson.role)) {
                icon = IconCompat.createWithResource(ctx, R.drawable.ic_shortcut_payments);
                Intent intent = new Intent(ctx, ShortcutDispatchActivity.class).setAction("pl.ralbetra.app.SHORTCUT_FINANCES");
                builder = new t.c_2();
                builder.a = ctx;
                builder.b = "osk360_role_quick";
                builder.d = "Finanse OSK";
                builder.e = "Finanse i rozliczenia szkoły";
                builder.f = icon;
                builder.c = new Intent[]{intent};
                if (TextUtils.isEmpty(builder.d)) throw new IllegalArgumentException("Shortcut must have a non-empty label");
                if (builder.c == null || builder.c.length == 0) throw new IllegalArgumentException("Shortcut must have an intent");
            }

            // builder is still null for any role other than instruktor, kursant and
            // wlasciciel_osk.
            if (builder != null) {
                // Passed as a single-element list together with the context.
                t.e_2.r(Collections.singletonList(builder), ctx);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a horizontal row (orientation 0, vertically centred) of a fixed 24dp icon and
     * start-aligned text with a 12dp gap. createBottomSheet stacks three of these rows.
     */
    public static LinearLayout createInfoRow(final MainActivity activity, String text) {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_bullet);
        ll.addView(icon, new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
        TextView tv = createTextView(activity, text, 15, "#334155", false);
        tv.setGravity(Gravity.START);
        tv.setPadding(dp(activity, 12), 0, 0, 0);
        ll.addView(tv);
        return ll;
    }

    /**
     * Builds a button that shows only text: removing the background and the state list animator
     * drops the default fill and the press elevation. Bold buttons use 16sp and others 14sp. color
     * must be a string Color.parseColor accepts, or it throws IllegalArgumentException.
     */
    public static Button createTextButton(final MainActivity activity, String text, String color, boolean bold, View.OnClickListener listener) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextSize(bold ? 16.0f : 14.0f);
        btn.setTextColor(Color.parseColor(color));
        btn.setBackground(null);
        btn.setStateListAnimator(null);
        if (bold) {
            btn.setTypeface(Typeface.DEFAULT_BOLD);
        }
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Builds, but does not show, a full-window translucent dialog whose content is a dimmed
     * FrameLayout with a white sheet pinned to the bottom. secureStorage adds three fixed info
     * rows below the message. Optional buttons appear only for non-null texts, always in the order
     * secondary, tertiary, dismiss after the primary button.
     */
    public static DialogHolder createBottomSheet(final MainActivity activity, int icon, String title, String message, boolean secureStorage, String primaryText, String secondaryText, String tertiaryText, String dismissText, View.OnClickListener onPrimaryClick, final View.OnClickListener onSecondaryClick, final View.OnClickListener onTertiaryClick, final View.OnClickListener onDismissClick) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad24 = dp(activity, 24);
        container.setPadding(pad24, dp(activity, 14), pad24, dp(activity, 22));
        
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(Color.WHITE);
        float r = dp(activity, 30);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        sheetBg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        container.setBackground(sheetBg);

        // A grey bar, 44 by 5dp, at the top of the sheet; it has no touch handling here.
        View handle = new View(activity);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(Color.parseColor("#D5DCE8"));
        handleShape.setCornerRadius(dp(activity, 3));
        handle.setBackground(handleShape);
        container.addView(handle, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 5)));

        ImageView iconView = new ImageView(activity);
        iconView.setImageResource(icon);
        int pad20 = dp(activity, 20);
        iconView.setPadding(pad20, pad20, pad20, pad20);
        GradientDrawable iconBg = new GradientDrawable();
        // Shape 1 is OVAL, so with the 88dp square params the icon sits on a circle, and the 20dp
        // padding leaves 48dp for the image.
        iconBg.setShape(1);
        iconBg.setColor(Color.parseColor("#EAF1FF"));
        iconView.setBackground(iconBg);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(activity, 88), dp(activity, 88));
        iconParams.topMargin = dp(activity, 24);
        iconParams.bottomMargin = dp(activity, 18);
        container.addView(iconView, iconParams);

        container.addView(createTextView(activity, title, 25, "#0F172A", true));
        
        TextView msg = createTextView(activity, message, 16, "#556072", false);
        msg.setLineSpacing(0.0f, 1.2f);
        msg.setPadding(0, dp(activity, 10), 0, dp(activity, 8));
        container.addView(msg);

        if (secureStorage) {
            LinearLayout storageBox = new LinearLayout(activity);
            storageBox.setOrientation(LinearLayout.VERTICAL);
            storageBox.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 10));
            storageBox.addView(createInfoRow(activity, "Wchodzisz jednym dotknięciem, bez hasła"));
            storageBox.addView(createInfoRow(activity, "Hasła nie zapisujemy w telefonie"));
            storageBox.addView(createInfoRow(activity, "Wyłączysz to w każdej chwili"));
            container.addView(storageBox);
        }

        // The primary button is always added, even when primaryText is null.
        Button primaryBtn = createPrimaryButton(activity, primaryText, true);
        primaryBtn.setOnClickListener(onPrimaryClick);
        container.addView(primaryBtn);

        if (secondaryText != null) {
            Button secBtn = createPrimaryButton(activity, secondaryText, false);
            secBtn.setOnClickListener(onSecondaryClick);
            container.addView(secBtn);
        }

        if (tertiaryText != null) {
            Button tertBtn = createPrimaryButton(activity, tertiaryText, false);
            tertBtn.setOnClickListener(onTertiaryClick);
            container.addView(tertBtn);
        }

        if (dismissText != null) {
            Button dismissBtn = createTextButton(activity, dismissText, "#7A8699", false, onDismissClick);
            // -1 is MATCH_PARENT. The dismiss button gets a fixed 48dp height instead of the 60dp
            // height and 12dp margin that createPrimaryButton sets.
            container.addView(dismissBtn, new LinearLayout.LayoutParams(-1, dp(activity, 48)));
        }

        FrameLayout dimBackground = new FrameLayout(activity);
        // Alpha 0x99 (about 60%) over dark navy makes this view the scrim itself, which is why the
        // window's own dim is set to zero below.
        dimBackground.setBackgroundColor(Color.parseColor("#990F172A"));
        // MATCH_PARENT width, WRAP_CONTENT height and gravity 80 (BOTTOM) pin the sheet to the
        // bottom of the screen.
        dimBackground.addView(container, new FrameLayout.LayoutParams(-1, -2, 80));
        // Setting a listener also makes the scrim clickable, so touches on it stop at this view.
        dimBackground.setOnClickListener(new NoOpClickListener());

        dialog.setContentView(dimBackground);
        if (dialog.getWindow() != null) {
            // -1, -1 makes the window fill the screen, so the scrim covers everything.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setDimAmount(0.0f);
        }
        // Cancelable, so the back key closes the dialog without running any of the button
        // listeners.
        dialog.setCancelable(true);
        
        return new DialogHolder(dialog);
    }

    /**
     * Returns a full-width, 60dp-tall button with bold 17sp text and 20dp corners. Its 12dp top
     * margin is stored in its own layout params, so addView(btn) without params keeps them.
     * primary selects the blue gradient with white text; otherwise both gradient stops are the
     * same pale colour, which gives a flat fill.
     */
    public static Button createPrimaryButton(MainActivity activity, String text, boolean primary) {
        Button btn = new Button(activity);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextSize(17.0f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setStateListAnimator(null);
        
        GradientDrawable bg;
        if (primary) {
            bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#2A5CF0"), Color.parseColor("#1F47D6")});
            btn.setTextColor(Color.WHITE);
        } else {
            bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#EEF2F9"), Color.parseColor("#EEF2F9")});
            btn.setTextColor(Color.parseColor("#1E3A8A"));
        }
        bg.setCornerRadius(dp(activity, 20));
        btn.setBackground(bg);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(activity, 60));
        lp.topMargin = dp(activity, 12);
        btn.setLayoutParams(lp);
        return btn;
    }

    /**
     * Builds the lock screen as a white FrameLayout around a ScrollView, with smaller sizes when
     * the screen is shorter than 700dp. It returns the root, the error TextView, a fingerprint
     * button and the PIN pad, which is null when hasPin is false. User actions go to callbacks,
     * through DialogActionListener with its own code per button or through CallbackAdapter for the
     * pad.
     */
    public static DialogViews createLockScreen(final MainActivity activity, String username, final boolean isUnlocking, boolean hasPin, boolean hasBiometric, String logoutText, final Runnable onLeave) {
        // The PIN goes to the lock being built (app lock when unlocking, else the quick lock), the
        // fingerprint starts its unlock, and both text buttons leave through onLeave.
        DialogCallbacks callbacks = new DialogCallbacks() {
            @Override public void onCodeEntered(String pin) { MainActivity.verifyPinOf(activity, pin, isUnlocking ? MainActivity.appLockViewOf(activity) : MainActivity.quickLockOf(activity), !isUnlocking); }
            @Override public void onConfirm() { if (isUnlocking) MainActivity.startAppUnlockOf(activity); else MainActivity.startQuickUnlockOf(activity); }
            @Override public void onCancel() { onLeave.run(); }
            @Override public void onRetry() { onLeave.run(); }
        };
        // Screen height in dp: 2340px at density 2.75 is about 851dp, which is not compact, while
        // 1280px at 2.0 is 640dp, which is compact.
        float heightDp = activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density;
        final boolean compact = heightDp < 700.0f;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        // A clickable root absorbs touches, so they do not reach views beneath the lock screen.
        root.setClickable(true);

        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the wrapper to at least the screen height, which lets the
        // weighted spacer push the footer to the bottom.
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(wrapper, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        int bgHeight = dp(activity, compact ? 150 : 210);
        int avatarSize = dp(activity, compact ? 72 : 84);

        FrameLayout headerWrapper = new FrameLayout(activity);
        // With clipping turned off, the avatar's stroke and elevation shadow are not cut at the
        // frame edge.
        headerWrapper.setClipChildren(false);

        ImageView bgImg = new ImageView(activity);
        bgImg.setImageResource(R.drawable.lock_header);
        bgImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgImg.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        float radius = dp(activity, 32);
        bgImg.setOutlineProvider(new RoundedOutlineProvider(radius));
        bgImg.setClipToOutline(true);
        headerWrapper.addView(bgImg, new FrameLayout.LayoutParams(-1, bgHeight, Gravity.TOP));

        // Takes the first UTF-16 unit and upper-cases it with Locale.ROOT, so locale rules such as
        // the Turkish dotted i do not apply. A null or empty name shows '?'.
        String initials = (username == null || username.isEmpty()) ? "?" : username.substring(0, 1).toUpperCase(Locale.ROOT);
        TextView avatar = createTextView(activity, initials, compact ? 28 : 32, "#FFFFFF", true);
        
        GradientDrawable avatarBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#2A5CF0"), Color.parseColor("#24309F")});
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setStroke(dp(activity, 4), Color.WHITE);
        avatar.setBackground(avatarBg);
        avatar.setElevation(dp(activity, 4));
        avatar.setContentDescription((username == null || username.isEmpty()) ? "Konto" : ("Konto: " + username));
        // Placed at the bottom centre of a frame that is bgHeight plus avatarSize/2 tall. With 210dp
        // and 84dp the frame is 252dp and the circle spans 168 to 252dp, so its centre lies on the
        // image's bottom edge at 210dp.
        headerWrapper.addView(avatar, new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        wrapper.addView(headerWrapper, new LinearLayout.LayoutParams(-1, bgHeight + avatarSize / 2));

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Hours 5 through 17 give the day greeting and all other hours the evening one, so 17:59
        // is day and 18:00 is evening.
        String greet = (hour >= 5 && hour < 18) ? "Dzień dobry" : "Dobry wieczór";
        if (username != null && !username.isEmpty()) {
            greet += ", " + username;
        }

        TextView greetingTv = createTextView(activity, greet, compact ? 24 : 27, "#0F172A", true);
        greetingTv.setPadding(dp(activity, 20), dp(activity, compact ? 8 : 14), dp(activity, 20), dp(activity, 4));
        wrapper.addView(greetingTv);

        String hint = isUnlocking ? "Aplikacja zablokowana. " : "";
        // With neither a PIN nor biometrics, the last branch still shows the fingerprint hint.
        if (hasPin && hasBiometric) {
            hint += "Podaj kod PIN lub użyj odcisku palca";
        } else if (hasPin) {
            hint += "Podaj kod PIN, aby wejść";
        } else {
            hint += "Odblokuj odciskiem palca, aby wejść";
        }

        TextView hintTv = createTextView(activity, hint, 15, "#475569", false);
        hintTv.setPadding(dp(activity, 24), 0, dp(activity, 24), dp(activity, 4));
        wrapper.addView(hintTv);

        // Starts empty with a 34dp minimum height, so setting an error later does not shift the
        // views below it.
        TextView error = createTextView(activity, "", 14, "#991B1B", true);
        error.setPadding(dp(activity, 20), dp(activity, 6), dp(activity, 20), dp(activity, 8));
        error.setMinHeight(dp(activity, 34));
        wrapper.addView(error);

        PinPadView pinPad = null;
        Button fingerBtn;
        if (hasPin) {
            pinPad = new PinPadView(activity, hasBiometric, new CallbackAdapter(callbacks, 27));
            wrapper.addView(pinPad.root);
            // When the pad has no fingerprint button, a detached Button that is never added to a
            // layout is used, so DialogViews always gets a non-null fingerBtn.
            fingerBtn = pinPad.fingerprintButton != null ? pinPad.fingerprintButton : new Button(activity);
            if (pinPad.fingerprintButton != null) {
                // Fingerprint taps from the pad and from the standalone button reach
                // DialogActionListener with different codes.
                pinPad.fingerprintButton.setOnClickListener(new DialogActionListener(callbacks, 0));
            }
        } else {
            fingerBtn = new Button(activity);
            fingerBtn.setText("Odblokuj odciskiem palca");
            fingerBtn.setAllCaps(false);
            fingerBtn.setTextSize(17.0f);
            fingerBtn.setTypeface(Typeface.DEFAULT_BOLD);
            fingerBtn.setTextColor(Color.WHITE);
            GradientDrawable fpBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#2A5CF0"), Color.parseColor("#1F47D6")});
            fpBg.setCornerRadius(dp(activity, 20));
            fingerBtn.setBackground(fpBg);
            fingerBtn.setStateListAnimator(null);
            fingerBtn.setOnClickListener(new DialogActionListener(callbacks, 1));
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(activity, 60));
            lp.setMargins(dp(activity, 28), dp(activity, 8), dp(activity, 28), 0);
            wrapper.addView(fingerBtn, lp);
        }

        // A zero-height view with weight 1 takes all leftover vertical space, which pushes the
        // footer down on tall screens.
        wrapper.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1.0f));

        LinearLayout footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setPadding(dp(activity, 28), dp(activity, 6), dp(activity, 28), dp(activity, 16));

        // Password login is offered only when some quick unlock exists; the logout button is
        // always added.
        if (hasPin || hasBiometric) {
            Button loginWithPassword = createTextButton(activity, "Zaloguj hasłem", "#1D4ED8", true, new DialogActionListener(callbacks, 2));
            footer.addView(loginWithPassword, new LinearLayout.LayoutParams(-1, dp(activity, 48)));
        }

        Button logoutBtn = createTextButton(activity, logoutText, "#475569", false, new DialogActionListener(callbacks, 3));
        footer.addView(logoutBtn, new LinearLayout.LayoutParams(-1, dp(activity, 44)));
        
        wrapper.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        return new DialogViews(root, error, fingerBtn, pinPad);
    }

    /**
     * Builds a rounded card with a title and description column and a styled Switch on the right.
     * It stores the Switch in togglesArray[index], so the array must be large enough for index. A
     * tap anywhere on the row goes to PinKeyClickListener, which is built with the switch.
     */
    public static LinearLayout createToggleRow(final MainActivity activity, String title, String desc, boolean isChecked, boolean isEnabled, CompoundButton[] togglesArray, int index) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad14 = dp(activity, 14);
        int pad12 = dp(activity, 12);
        row.setPadding(pad14, pad12, pad14, pad12);
        
        GradientDrawable rowBg = new GradientDrawable();
        rowBg.setColor(Color.parseColor("#F8FAFC"));
        rowBg.setCornerRadius(dp(activity, 18));
        rowBg.setStroke(dp(activity, 1), Color.parseColor("#E4E9F2"));
        row.setBackground(rowBg);

        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView titleTv = createTextView(activity, title, 16, "#0F172A", true);
        titleTv.setGravity(Gravity.START);
        TextView descTv = createTextView(activity, desc, 13, "#556072", false);
        descTv.setGravity(Gravity.START);
        labels.addView(titleTv);
        labels.addView(descTv);
        // Width 0 with weight 1 lets the labels take all the space the switch leaves.
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1.0f));

        Switch toggle = new Switch(activity);
        toggle.setChecked(isChecked);
        toggle.setEnabled(isEnabled);
        
        GradientDrawable trackOn = new GradientDrawable();
        trackOn.setColor(Color.parseColor("#1F47D6"));
        trackOn.setCornerRadius(dp(activity, 16));
        trackOn.setSize(dp(activity, 54), dp(activity, 32));
        
        GradientDrawable trackOff = new GradientDrawable();
        trackOff.setColor(Color.parseColor("#CBD5E1"));
        trackOff.setCornerRadius(dp(activity, 16));
        trackOff.setSize(dp(activity, 54), dp(activity, 32));
        
        StateListDrawable trackState = new StateListDrawable();
        trackState.addState(new int[]{android.R.attr.state_checked}, trackOn);
        // Order matters: StateListDrawable uses the first matching state set, and the empty set
        // matches every state, so it has to come after the checked entry.
        trackState.addState(new int[0], trackOff);
        
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        thumb.setSize(dp(activity, 32), dp(activity, 32));
        
        toggle.setTrackDrawable(trackState);
        // The inset leaves a 3dp gap around the white circle inside the track.
        toggle.setThumbDrawable(new InsetDrawable(thumb, dp(activity, 3)));
        toggle.setShowText(false);
        
        row.addView(toggle);
        // Written before the row is returned, so the caller can reach the switch without searching
        // the view tree.
        togglesArray[index] = toggle;
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(activity, 10);
        row.setLayoutParams(lp);
        
        row.setOnClickListener(new PinKeyClickListener(toggle, 2));
        return row;
    }

    /**
     * setTextSize(float) takes sp, which scale with the user's font setting. Gravity 17 is CENTER,
     * and callers override it to start where needed. Color.parseColor throws on a string it cannot
     * parse.
     */
    public static TextView createTextView(MainActivity activity, String text, int size, String color, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(Color.parseColor(color));
        tv.setGravity(17);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    /**
     * Converts dp to pixels and rounds to the nearest int: 24dp at density 2.75 is 66px, and 5dp
     * gives 13.75, which rounds to 14px.
     */
    public static int dp(MainActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
