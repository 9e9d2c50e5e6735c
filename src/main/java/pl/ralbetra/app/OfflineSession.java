package pl.ralbetra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;

/** The quick-login credential and the offline session of the signed-in user. */
public final class OfflineSession {
    private OfflineSession() {}

    // --- quick login ---

    /** Preferences of the fingerprint quick login: blob, cred_id, name, and the offer's declined flag. */
    public static final String QUICK_PREFS = "osk360_quick";
    /**
     * Keystore alias of the RSA pair that wraps the quick-login credential. Its private half needs
     * a fingerprint for every use and dies when the enrolled fingerprints change.
     */
    public static final String QUICK_ALIAS = "osk360_quick_login";
    public static final String QUICK_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    // SHA-256 digest with MGF1-SHA1, the same OAEP parameters OfflineCopyStore uses.
    public static final OAEPParameterSpec QUICK_OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    public static SharedPreferences quickPrefs(Context context) {
        return context.getSharedPreferences(QUICK_PREFS, Context.MODE_PRIVATE);
    }

    /** True when a fingerprint-wrapped credential is stored. */
    public static boolean hasOfflineBlob(Context context) {
        return !quickPrefs(context).getString("blob", "").isEmpty();
    }

    /** True when either quick method is set up: the fingerprint blob or the PIN. */
    public static boolean hasQuickLogin(Context context) {
        return hasOfflineBlob(context) || PinCalendarHelper.hasStoredPin(context);
    }

    /** 0 when a strong biometric is ready, 1 when none is enrolled, 2 when there is no usable hardware. */
    public static int getBiometricStatus(Context context) {
        try {
            int result = BiometricManager.from(context).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (result == BiometricManager.BIOMETRIC_SUCCESS) return 0;
            if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return 1;
        } catch (Throwable ignored) {}
        return 2;
    }

    /** The decoded value of the XSRF-TOKEN cookie, or "" when the cookie string has none. */
    public static String extractXsrfToken(String cookie) {
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            String pair = part.trim();
            if (pair.startsWith("XSRF-TOKEN=")) return Uri.decode(pair.substring("XSRF-TOKEN=".length()));
        }
        return "";
    }

    /**
     * Wraps {id, secret} with the public half of the quick-login key pair, creating the pair on
     * first use, and stores it with the id and name. Encrypting needs no fingerprint, so a rotated
     * secret can be saved after each login; only QuickLoginGateActivity's unlock can read it back.
     * False when the phone refuses the key (no screen lock or fingerprint) or the write fails.
     */
    public static synchronized boolean saveQuickLogin(Context context, String id, String secret, String name) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(QUICK_ALIAS)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(
                        QUICK_ALIAS, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setKeySize(2048)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true)
                        .build());
                generator.generateKeyPair();
            }
            // As in OfflineCopyStore, the public key is rebuilt so encryption runs in software.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    keyStore.getCertificate(QUICK_ALIAS).getPublicKey().getEncoded()));
            Cipher rsa = Cipher.getInstance(QUICK_CIPHER);
            rsa.init(Cipher.ENCRYPT_MODE, publicKey, QUICK_OAEP);
            byte[] blob = rsa.doFinal(new JSONObject().put("id", id).put("secret", secret)
                    .toString().getBytes(StandardCharsets.UTF_8));
            return quickPrefs(context).edit()
                    .putString("blob", Base64.encodeToString(blob, Base64.NO_WRAP))
                    .putString("cred_id", id)
                    .putString("name", name == null ? "" : name)
                    .commit();
        } catch (Throwable e) {
            return false;
        }
    }

    /** The account name for the lock screen: the fingerprint login's, else the PIN's, else "". */
    public static String getQuickLoginName(Context context) {
        String name = quickPrefs(context).getString("name", "");
        return name.isEmpty() ? PinCalendarHelper.getPinPrefs(context).getString("name", "") : name;
    }

    /** Deletes the key pair and the stored blob, id and name; the declined flag stays. */
    public static synchronized void deleteQuickLoginKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(QUICK_ALIAS)) keyStore.deleteEntry(QUICK_ALIAS);
        } catch (Throwable ignored) {}
        quickPrefs(context).edit().remove("blob").remove("cred_id").remove("name").commit();
    }

    // --- offline copy refresh ---

    /** GET with the offline credential: 200 with a schema-2 copy, 304 when If-None-Match matches. */
    public static final String OFFLINE_COPY_PATH = "/api/mobile/offline-copy";

    /**
     * Fetches the offline copy with the offline credential and stores it (200) or renews the
     * stored one (304). The etag is the quoted SHA-256 hex of the copy's bytes, the same value the
     * server sends as ETag. A 401 clears everything (UnauthorizedHandler). Returns true when the
     * stored copy is now current; false without a credential or on any other status.
     */
    public static boolean refreshOfflineSession(Context context) throws Exception {
        JSONObject credential = OskAppUtils.readOfflineCredential(context);
        if (credential == null) return false;
        OfflineCopyStore store = OfflineCopyStore.getInstance(context);
        UserInfo metadata = store.readMetadata();
        java.util.HashMap<String, String> headers = new java.util.HashMap<>();
        headers.put("X-Push-Device-Id", credential.optString("id"));
        headers.put("X-Push-Device-Secret", credential.optString("secret"));
        if (metadata != null && !metadata.etag.isEmpty()) headers.put("If-None-Match", metadata.etag);
        ApiResponse response = api.ApiClient.request("GET", OFFLINE_COPY_PATH, null, headers);
        if (response.status == 304 && metadata != null) {
            store.renewExpiry();
            return true;
        }
        if (response.status == 200) {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(response.body.getBytes(StandardCharsets.UTF_8));
            store.saveCopy(response.body, "\"" + String.format("%064x", new java.math.BigInteger(1, digest)) + "\"");
            return true;
        }
        if (response.status == 401) UnauthorizedHandler.handle(context);
        return false;
    }

    // --- remote wipe ---

    /** Remote wipe (push "remote_wipe"): the same steps as logging out on the main screen. */
    public static void clearOfflineData(Context context) {
        MainActivity.wipeOfflineData(context);
    }
}
