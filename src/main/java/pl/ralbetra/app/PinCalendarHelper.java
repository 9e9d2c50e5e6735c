/*
 * Keeps a six-digit PIN that guards a credential blob, and copies upcoming lessons into the device
 * calendar. A PIN setup is two things: a PBKDF2 hash plus salt in private preferences, and a blob
 * encrypted with an AES-GCM key held in the Android keystore. checkPin verifies an entered PIN
 * against that hash, counts failures and sets escalating lockouts. It returns the decrypted blob
 * on success and wipes everything after too many misses. syncCalendar reads the offline schedule,
 * picks a writable calendar and inserts or updates one event per lesson, using a marker in the
 * description to find the event again. All PIN state changes go through synchronized static
 * methods and synchronous commit calls.
 */
package pl.ralbetra.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PinCalendarHelper {

    /**
     * Keystore alias of the AES wrap key; encryptBlob, decryptBlob and clearPinData all depend on
     * this one entry.
     */
    private static final String PIN_ALIAS = "osk360_pin_wrap";
    /**
     * Name of the private preferences file that holds the blob, salt, hash, failure count, lock
     * deadline and credential id.
     */
    private static final String PIN_PREFS = "osk360_pin";
    private static final String PIN_KEY_BLOB = "blob";
    private static final String PIN_KEY_SALT = "salt";
    private static final String PIN_KEY_HASH = "hash";
    private static final String PIN_KEY_FAILS = "fails";
    private static final String PIN_KEY_LOCK_UNTIL = "lock_until";
    private static final String PINBLOB_KEY_CRED_ID = "cred_id";
    /**
     * PBKDF2 iteration count; changing it makes every stored hash stop matching, because the count
     * is not saved with the hash.
     */
    private static final int PIN_ITERATIONS = 150000;
    /**
     * On the eighth failed attempt in a row, checkPin destroys the stored PIN data instead of
     * locking.
     */
    private static final int PIN_MAX_FAILS = 8;
    /**
     * Longest lockout, 5 * 60 * 1000 = 300000 ms; it also bounds which stored lock deadlines
     * checkPin still honours.
     */
    private static final long PIN_MAX_LOCKOUT_MS = 5 * 60 * 1000L;

    /**
     * Accepts only https URLs with no user-info part, an absent (-1) or 443 port, and a host that
     * exactly equals one of two fixed names, so subdomains and look-alike hosts fail.
     */
    public static boolean isTrustedHostUrl(Uri uri) {
        return uri != null
                && "https".equals(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("driving-school.example".equals(uri.getHost()) || "www.driving-school.example".equals(uri.getHost()));
    }

    /** Trims the value and maps null or the literal "null" to an empty string. */
    public static String cleanText(String value) {
        // Example: "  null " trims to "null", which matches case-insensitively and yields ""; "
        // abc " yields "abc".
        if (value != null && !"null".equalsIgnoreCase(value.trim())) {
            return value.trim();
        }
        return "";
    }

    /**
     * A PIN counts as set only when both the encrypted blob and the hash are non-empty; either one
     * alone is treated as no PIN.
     */
    public static boolean hasStoredPin(Context context) {
        return !getPinPrefs(context).getString(PIN_KEY_BLOB, "").isEmpty()
                && !context.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE)
                .getString(PIN_KEY_HASH, "").isEmpty();
    }

    /**
     * Returns the id of the first non-deleted event in the calendar whose description ends with the
     * marker, or -1 when none matches or the query throws.
     */
    public static long findEventId(ContentResolver resolver, long calendarId, String marker) {
        String[] projection = {CalendarContract.Events._ID};
        String selection = CalendarContract.Events.CALENDAR_ID + " = ? AND "
                + CalendarContract.Events.DELETED + " = 0 AND "
                + CalendarContract.Events.DESCRIPTION + " LIKE ?";
        // The marker has a % wildcard only in front, so it matches at the end of the description,
        // after the lesson text that syncCalendar puts before it; the marker of lesson 12 then
        // does not match lesson 123's.
        String[] args = {String.valueOf(calendarId), "%" + marker};
        try (Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI,
                projection, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getLong(0);
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * checkPin accepts only exactly this many ASCII digits.
     */
    private static final int PIN_LENGTH = 6;
    /**
     * Status codes passed into PinUnlockResult: success, wrong PIN, locked out, data wiped, and no
     * usable PIN (also used for malformed input and internal errors).
     */
    private static final int PIN_UNLOCK_OK = 0;
    private static final int PIN_UNLOCK_WRONG = 1;
    private static final int PIN_UNLOCK_LOCKED = 2;
    private static final int PIN_UNLOCK_DESTROYED = 3;
    private static final int PIN_UNLOCK_NO_PIN = 4;
    /**
     * Lockout of 30000 ms, applied after the third and fourth consecutive failures.
     */
    private static final long PIN_LOCKOUT_BASE_MS = 30 * 1000L;
    /**
     * The IV and tag sizes must match what encryptBlob produces, since decryptBlob splits the
     * stored bytes with them.
     */
    private static final int PIN_GCM_IV_BYTES = 12;
    private static final int PIN_GCM_TAG_BITS = 128;

    /**
     * Derives a 32-byte key from the PIN with PBKDF2-HMAC-SHA256 at PIN_ITERATIONS rounds; the
     * same PIN and salt always give the same bytes, which checkPin compares with the stored hash.
     */
    public static byte[] derivePinHash(String pin, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return factory.generateSecret(new PBEKeySpec(pin.toCharArray(), salt,
                PIN_ITERATIONS, 256)).getEncoded();
    }

    public static SharedPreferences getPinPrefs(Context context) {
        return context.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Re-encrypts a new secret for the credential id already stored alongside the PIN, replacing
     * the blob. Nothing happens when no PIN is set, the id differs, or the secret is not exactly
     * 64 ASCII letters or digits. Any failure is swallowed, so callers cannot tell whether the
     * write happened.
     */
    public static synchronized void storeCredentials(MainActivity activity,
            String credId, String secret) {
        try {
            if (!hasStoredPin(activity)) return;
            SharedPreferences prefs = getPinPrefs(activity);
            if (!credId.equals(prefs.getString(PINBLOB_KEY_CRED_ID, ""))) return;
            if (!secret.matches("[A-Za-z0-9]{64}")) return;
            JSONObject blob = new JSONObject()
                    .put("id", credId)
                    .put("secret", secret);
            // commit rather than apply makes the new blob durable before the synchronized lock is
            // released.
            prefs.edit().putString(PIN_KEY_BLOB,
                    encryptBlob(blob.toString().getBytes(StandardCharsets.UTF_8))).commit();
        } catch (Throwable ignored) {
        }
    }

    /** Encrypts with the keystore key; the result is Base64 of IV followed by ciphertext and tag. */
    public static String encryptBlob(byte[] credBytes)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                   KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                   UnrecoverableKeyException, CertificateException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: the keystore generates a fresh random one on each call, and
        // AndroidKeyStore keys refuse caller-chosen IVs for encryption by default.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateWrapKey());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(credBytes);
        // Layout for a 100-byte input: 12 IV bytes + 100 ciphertext bytes + 16 tag bytes = 128
        // bytes before Base64.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Pushes upcoming lessons into a calendar and reports the outcome as an ApprovalData with a
     * message, inserted and updated counts, and a success flag. It gives up early when the offline
     * payload cannot be decrypted or no writable calendar exists.
     */
    public static synchronized ApprovalData syncCalendar(Context context) {
        JSONObject data;
        try {
            data = OfflineCopyStore.getInstance(context).decryptPayload();
        } catch (Exception e) {
            return new ApprovalData(
                    "Najpierw załaduj grafik w aplikacji, aby zsynchronizować kalendarz.",
                    0, 0, false);
        }

        ContentResolver resolver = context.getContentResolver();
        // Prefer a visible primary calendar the app can write to, else the first visible writable one.
        String[] calendarProjection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.VISIBLE};
        long calendarId = -1;
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                calendarProjection, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int isPrimary = cursor.getInt(1);
                    int accessLevel = cursor.getInt(2);
                    int visible = cursor.getInt(3);
                    // Calendars below contributor access cannot take new events, so they are never
                    // chosen.
                    if (accessLevel < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue;
                    if (isPrimary == 1 && visible == 1) {
                        calendarId = id;
                        break;
                    }
                    // Only the first visible writable calendar is remembered as a fallback; a
                    // later visible primary one still replaces it through the break above.
                    if (calendarId < 0 && visible == 1) calendarId = id;
                }
            }
        } catch (Throwable ignored) {
        }
        // Provider row ids are positive, so both the initial -1 and any zero id mean nothing
        // usable was found.
        if (calendarId <= 0) {
            return new ApprovalData("Nie znaleziono zapisywalnego kalendarza na telefonie.", 0, 0, false);
        }

        JSONArray lessons = data.optJSONArray("lessons");
        if (lessons == null || lessons.length() == 0) {
            // An empty lesson list still counts as success, unlike the two failures above.
            return new ApprovalData("Brak nadchodzących jazd do dodania.", 0, 0, true);
        }

        String role = data.optString("role", "");
        String school = data.optString("school", "AutoKurs");
        String schoolPlace = data.optString("school_place", "");
        // Lesson times are read as Europe/Warsaw wall-clock time whatever the device zone is, so
        // "08:30" becomes the same instant on every phone.
        DateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        parser.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
        long now = System.currentTimeMillis();
        // Horizon of 90 days = 7776000000 ms; lessons starting later are left for a future sync.
        long horizon = now + 90L * 24 * 60 * 60 * 1000;
        int inserted = 0;
        int updated = 0;

        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.optJSONObject(i);
            if (lesson == null) continue;
            String status = lesson.optString("st", "");
            if ("cancelled".equals(status) || "not_occurred".equals(status)) continue;
            long lessonId = lesson.optLong("id", 0);
            if (lessonId <= 0) continue;
            try {
                String date = lesson.getString("d");
                String start = lesson.getString("s");
                String end = lesson.getString("e");
                long startMs = parser.parse(date + " " + start).getTime();
                long endMs = parser.parse(date + " " + end).getTime();
                // Lessons already over are skipped, so one that has started but not ended is still
                // written; an end time before the start is not rejected.
                if (endMs < now || startMs > horizon) continue;

                // A student sees the instructor's name ("ins") and any other role sees the
                // student's ("stu").
                String person = LessonSchedule.shortName(lesson.optString("kursant".equals(role) ? "ins" : "stu"));
                String vehicle = cleanText(lesson.optString("veh"));
                String place = cleanText(lesson.optString("place"));
                if (place.isEmpty()) place = cleanText(schoolPlace);

                String title = "Jazda AutoKurs" + (person.isEmpty() ? "" : " · " + person);
                // The marker in the description lets later syncs find and update the same event.
                String marker = "OSK360_LESSON:" + lessonId;
                StringBuilder description = new StringBuilder()
                        .append("Szkoła: ").append(school);
                if (!vehicle.isEmpty()) description.append("\nPojazd: ").append(vehicle);
                String topic = cleanText(lesson.optString("topic"));
                if (!topic.isEmpty()) description.append("\nTemat: ").append(topic);
                description.append("\n\n").append(marker);

                // Looking the marker up before writing keeps repeated syncs from creating
                // duplicate events for the same lesson id.
                long eventId = findEventId(resolver, calendarId, marker);
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events.DESCRIPTION, description.toString());
                values.put(CalendarContract.Events.EVENT_LOCATION, place);
                values.put(CalendarContract.Events.DTSTART, startMs);
                values.put(CalendarContract.Events.DTEND, endMs);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Warsaw");

                // Updates replace title, description, place and times but leave reminders alone,
                // so a reminder is only ever created once, with the event.
                if (eventId > 0) {
                    resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
                    updated++;
                } else {
                    Uri insertedUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                    // A null insert result skips the lesson without counting it.
                    if (insertedUri == null) continue;
                    long createdId = ContentUris.parseId(insertedUri);
                    // The 60-minute alert is best effort: if adding it fails, the event stays and
                    // still counts as inserted.
                    try {
                        ContentValues reminder = new ContentValues();
                        reminder.put(CalendarContract.Reminders.EVENT_ID, createdId);
                        reminder.put(CalendarContract.Reminders.MINUTES, 60);
                        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
                    } catch (Throwable ignored) {
                    }
                    inserted++;
                }
            } catch (Throwable ignored) {
            }
        }

        if (inserted == 0 && updated == 0) {
            return new ApprovalData("Kalendarz jest już aktualny — brak nowych jazd.", 0, 0, true);
        }
        return new ApprovalData(
                "Zsynchronizowano kalendarz: dodano " + inserted + ", zaktualizowano " + updated + ".",
                inserted, updated, true);
    }

    /**
     * Reverses encryptBlob and returns the credential only when the id has 36 hex-or-hyphen
     * characters and the secret has 64 letters or digits. A bad tag, a missing key, a parse error
     * or a format mismatch all return null.
     */
    public static JSONObject decryptBlob(String blob) {
        try {
            byte[] data = Base64.decode(blob, Base64.NO_WRAP);
            // 29 = 12 IV bytes + 16 tag bytes + at least one ciphertext byte; anything shorter
            // cannot hold a non-empty payload.
            if (data.length < 29) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateWrapKey(),
                    new GCMParameterSpec(PIN_GCM_TAG_BITS, data, 0, PIN_GCM_IV_BYTES));
            byte[] plain = cipher.doFinal(data, PIN_GCM_IV_BYTES,
                    data.length - PIN_GCM_IV_BYTES);
            JSONObject cred = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            if (!cred.optString("id").matches("[a-fA-F0-9-]{36}")) return null;
            if (!cred.optString("secret").matches("[A-Za-z0-9]{64}")) return null;
            return cred;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks an entered PIN. Malformed input returns NO_PIN without counting as an attempt, and an
     * active lock refuses the attempt. After that every try is counted. A correct PIN resets the
     * counters and returns the credential, and a wrong one may set a lockout or wipe the data.
     */
    public static synchronized PinUnlockResult checkPin(Context context, String enteredPin) {
        SharedPreferences prefs = getPinPrefs(context);
        if (!hasStoredPin(context)) {
            return new PinUnlockResult(PIN_UNLOCK_NO_PIN, 0, 0, null, null);
        }
        if (enteredPin == null || !enteredPin.matches("[0-9]{" + PIN_LENGTH + "}")) {
            return new PinUnlockResult(PIN_UNLOCK_NO_PIN, 0, 0, null, null);
        }

        // elapsedRealtime is monotonic and unaffected by clock changes, but it restarts at boot,
        // which is why old deadlines can look far in the future.
        long now = SystemClock.elapsedRealtime();
        long lockUntil = prefs.getLong(PIN_KEY_LOCK_UNTIL, 0);
        // A lock further away than the maximum lockout is stale (e.g. after a reboot) and is ignored.
        if (lockUntil > now && lockUntil - now <= PIN_MAX_LOCKOUT_MS) {
            return new PinUnlockResult(
                    PIN_UNLOCK_LOCKED,
                    lockUntil - now,
                    Math.max(0, PIN_MAX_FAILS - prefs.getInt(PIN_KEY_FAILS, 0)),
                    null,
                    null);
        }

        // The attempt is counted before checking so that interrupting the check does not reset it.
        int fails = prefs.getInt(PIN_KEY_FAILS, 0) + 1;
        prefs.edit().putInt(PIN_KEY_FAILS, fails).commit();

        boolean correct;
        try {
            byte[] salt = Base64.decode(prefs.getString(PIN_KEY_SALT, ""), Base64.NO_WRAP);
            // A missing salt or hash decodes to an empty array, so the comparison below fails
            // rather than throwing.
            byte[] expected = Base64.decode(prefs.getString(PIN_KEY_HASH, ""), Base64.NO_WRAP);
            byte[] actual = derivePinHash(enteredPin, salt);
            // MessageDigest.isEqual compares the arrays in time independent of where they first
            // differ.
            correct = MessageDigest.isEqual(actual, expected);
        } catch (Throwable ignored) {
            // A hashing error returns NO_PIN, but the attempt has already been counted.
            return new PinUnlockResult(PIN_UNLOCK_NO_PIN, 0, 0, null, null);
        }

        if (correct) {
            JSONObject cred = decryptBlob(prefs.getString(PIN_KEY_BLOB, ""));
            // When the hash matches but the blob will not decrypt, the failure count is not reset.
            if (cred == null) return new PinUnlockResult(PIN_UNLOCK_NO_PIN, 0, 0, null, null);
            prefs.edit().putInt(PIN_KEY_FAILS, 0).putLong(PIN_KEY_LOCK_UNTIL, 0).commit();
            return new PinUnlockResult(PIN_UNLOCK_OK, 0, PIN_MAX_FAILS, cred, null);
        }

        if (fails >= PIN_MAX_FAILS) {
            // The blob is decrypted before clearPinData deletes the keystore key, because
            // afterwards it can no longer be read.
            JSONObject cred = decryptBlob(prefs.getString(PIN_KEY_BLOB, ""));
            clearPinData(context);
            return new PinUnlockResult(PIN_UNLOCK_DESTROYED, 0, 0, null, cred);
        }

        // Schedule by failure count: 1–2 give no lock, 3–4 give 30000 ms, 5–7 give 300000 ms, and
        // 8 wipes the data. For example, the fifth miss returns a 300000 ms lockout with 3
        // attempts left.
        long lockoutMs = fails >= 3
                ? (fails >= 5 ? PIN_MAX_LOCKOUT_MS : PIN_LOCKOUT_BASE_MS)
                : 0;
        if (lockoutMs > 0) {
            prefs.edit().putLong(PIN_KEY_LOCK_UNTIL, now + lockoutMs).commit();
        }
        return new PinUnlockResult(PIN_UNLOCK_WRONG, lockoutMs,
                Math.max(0, PIN_MAX_FAILS - fails), null, null);
    }

    /**
     * Deletes the wrap key, then clears the whole preferences file (hash, salt, blob, credential
     * id, counters). Afterwards hasStoredPin is false and the next encrypt creates a new key. A
     * keystore error does not stop the preferences from being cleared.
     */
    public static synchronized void clearPinData(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(PIN_ALIAS)) keyStore.deleteEntry(PIN_ALIAS);
        } catch (Throwable ignored) {
        }
        getPinPrefs(context).edit().clear().commit();
    }

    /**
     * Returns the AES wrap key under PIN_ALIAS, generating a 256-bit key on first use. It is
     * restricted to GCM with no padding, matching the cipher string used by encryptBlob and
     * decryptBlob.
     */
    public static SecretKey getOrCreateWrapKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                   NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
                   CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(PIN_ALIAS)) {
            return (SecretKey) keyStore.getKey(PIN_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(PIN_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

}
