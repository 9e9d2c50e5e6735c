/*
 * Keeps one encrypted offline copy of an account's JSON data in a no-backup file, with the
 * wrapping key held in the Android keystore. saveCopy validates the plaintext, makes a fresh
 * AES-256 key for each save, encrypts with AES-GCM bound to envelope fields through buildAad,
 * wraps the AES key with an RSA-OAEP keystore key, and writes the JSON envelope atomically.
 * decryptPayload reverses this and validates again. readMetadata reads only the clear envelope
 * fields and wipes file and key when the envelope is stale or unreadable. getInstance shares one
 * store, and its reads and writes synchronize on it.
 */
package pl.ralbetra.app;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCopyStore {
    private static final String ALIAS = "osk360.offline.v2";
    /**
     * Allowed payload role values; validate rejects any other role.
     */
    public static final String[] ROLES = {"kursant", "instruktor", "wlasciciel_osk"};
    /**
     * 2,621,440 bytes is 2.5 MiB, the cap on the UTF-8 plaintext checked before parsing in
     * saveCopy.
     */
    private static final int MAX_PLAIN_BYTES = 2_621_440;
    /**
     * Cap on the envelope bytes readPayload will buffer; base64 of a 2.5 MiB ciphertext is about
     * 3.4 MiB, which leaves room for the other fields.
     */
    private static final int MAX_WIRE_BYTES = 5 * 1024 * 1024;
    /**
     * 30 days in milliseconds; readMetadata deletes a copy whose saved stamp is older than this.
     */
    private static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;
    /**
     * 14 days in milliseconds; renewExpiry sets expires to now plus this.
     */
    private static final long EXPIRY = 14L * 24 * 60 * 60 * 1000;
    public static OfflineCopyStore instance;
    public final AtomicFile file;
    public OfflineCopyStore(Context context) {
        // AtomicFile writes to a side file and renames it on finish, so a failed write leaves the
        // previous copy intact.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "offline-v2.enc"));
    }
    public static synchronized OfflineCopyStore getInstance(Context context) {
        // The application context is used so the shared instance does not hold on to a
        // shorter-lived context.
        if (instance == null) instance = new OfflineCopyStore(context.getApplicationContext());
        return instance;
    }
    public final synchronized void saveCopy(String wire, String expectedEtag) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        byte[] bytes = wire.getBytes(StandardCharsets.UTF_8);
        byte[] contentKey = null;
        try {
            // The size check runs before JSON parsing, so oversized input is rejected without
            // being parsed.
            if (bytes.length > MAX_PLAIN_BYTES) throw new SecurityException("Kopia jest zbyt duża.");
            JSONObject plain = new JSONObject(wire);
            validate(plain);
            // A copy for another account, or one that cannot be read, triggers deleteAll, which
            // also removes the RSA entry, so ensureKeyPair then makes a new key pair.
            if (file.getBaseFile().exists()) {
                try {
                    if (!readPayload().optString("account").equals(plain.getString("account"))) deleteAll();
                } catch (Exception ignored) {
                    deleteAll();
                }
            }
            ensureKeyPair();
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            generator.init(256);
            Key key = generator.generateKey();
            contentKey = key.getEncoded();
            // expires_at is multiplied by 1000, while generated_at is stored as received; with
            // validate's limit these fields read as seconds, so expires ends up in milliseconds. A
            // null etag is stored as "".
            JSONObject envelope = new JSONObject().put("v", 2)
                .put("account", plain.getString("account"))
                .put("role", plain.getString("role"))
                .put("generated", plain.getLong("generated_at"))
                .put("expires", plain.getLong("expires_at") * 1000)
                .put("saved", System.currentTimeMillis())
                .put("etag", expectedEtag == null ? "" : expectedEtag);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so the cipher picks a random one, which is read back with getIV
            // below.
            aes.init(Cipher.ENCRYPT_MODE, key);
            // The AAD must be set before doFinal; decryption rebuilds the same string from the
            // envelope, so any edit to account, generated or role in the file makes the tag check
            // fail.
            aes.updateAAD(buildAad(envelope).getBytes(StandardCharsets.UTF_8));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The public key is taken from the keystore certificate and rebuilt from its X.509
            // encoding, so encryption runs on a plain RSA public key and not on the keystore
            // entry.
            byte[] encoded = keyStore.getCertificate(ALIAS).getPublicKey().getEncoded();
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encoded));
            // These OAEP parameters (SHA-256 digest, MGF1 with SHA-1) must match the ones used for
            // unwrapping in decryptPayload, or the key cannot be recovered.
            rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            envelope.put("key", Base64.encodeToString(rsa.doFinal(contentKey), Base64.NO_WRAP))
                .put("iv", Base64.encodeToString(aes.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(aes.doFinal(bytes), Base64.NO_WRAP));
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception exception) {
                // failWrite discards the partial side file, then the exception is rethrown to the
                // caller.
                if (output != null) file.failWrite(output);
                throw exception;
            }
        } finally {
            // The plaintext bytes and the raw AES key are zeroed on every path, including
            // failures.
            Arrays.fill(bytes, (byte) 0);
            if (contentKey != null) Arrays.fill(contentKey, (byte) 0);
        }
    }
    public final synchronized JSONObject decryptPayload() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        // Needs the key entry under ALIAS; after deleteAll the key lookup fails and decryption
        // throws.
        JSONObject envelope = readPayload();
        byte[] contentKey = null;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            rsa.init(Cipher.DECRYPT_MODE, keyStore.getKey(ALIAS, null),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
            contentKey = rsa.doFinal(Base64.decode(envelope.getString("key"), Base64.NO_WRAP));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"),
                new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
            aes.updateAAD(buildAad(envelope).getBytes(StandardCharsets.UTF_8));
            byte[] payload = null;
            try {
                // doFinal throws on a tag mismatch when data, iv, wrapped key or AAD fields were
                // changed.
                payload = aes.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP));
                JSONObject plain = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                validate(plain);
                // Ties the decrypted content to its envelope; generated is stored unchanged, so it
                // compares directly with generated_at.
                if (!plain.getString("account").equals(envelope.getString("account"))
                    || plain.getLong("generated_at") != envelope.getLong("generated")) {
                    throw new SecurityException("Nieprawidłowa tożsamość kopii.");
                }
                return plain;
            } finally {
                if (payload != null) Arrays.fill(payload, (byte) 0);
            }
        } finally {
            if (contentKey != null) Arrays.fill(contentKey, (byte) 0);
        }
    }
    /**
     * Rewrites only saved and expires, which are not part of the AAD, so key, iv and data stay
     * decryptable. For example, now = 1,000 gives expires = 1,209,601,000. All failures are
     * swallowed and leave the file as it was.
     */
    public final synchronized void renewExpiry() {
        try {
            JSONObject envelope = readPayload();
            long now = System.currentTimeMillis();
            envelope.put("saved", now).put("expires", now + EXPIRY);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception ignored) {
                if (output != null) file.failWrite(output);
            }
        } catch (Exception ignored) {
        }
    }
    public final synchronized UserInfo readMetadata() {
        try {
            JSONObject envelope = readPayload();
            long saved = envelope.getLong("saved");
            // A saved stamp more than 30 days old, or more than one day (86,400,000 ms) ahead of
            // the clock, wipes the copy. For example, saved = now minus 31 days returns null after
            // deleteAll.
            if (System.currentTimeMillis() - saved > MAX_AGE || saved > System.currentTimeMillis() + 86_400_000L) {
                deleteAll();
                return null;
            }
            return new UserInfo(envelope.getLong("generated"), envelope.getLong("expires"),
                envelope.optString("etag"), envelope.optString("role"));
        } catch (Exception ignored) {
            // A parse failure wipes only when a file exists; with no file the method just returns
            // null.
            if (file.getBaseFile().exists()) deleteAll();
            return null;
        }
    }
    public final synchronized void deleteAll() {
        // Removing the key entry makes any remaining ciphertext unrecoverable; keystore errors are
        // ignored after the file is deleted.
        file.delete();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(ALIAS);
        } catch (Exception ignored) {
        }
    }
    public final JSONObject readPayload() throws IOException, JSONException {
        // Not synchronized itself; the class methods that call it already hold the lock. openRead
        // throws when no file exists.
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
                // The size is checked after each chunk, so at most one 8192-byte buffer beyond the
                // cap is read before it throws.
                if (output.size() > MAX_WIRE_BYTES) throw new SecurityException("Nieprawidłowy rozmiar kopii.");
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }
    public final synchronized void ensureKeyPair() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An existing key pair is reused, so earlier copies stay decryptable.
        if (keyStore.containsAlias(ALIAS)) return;
        // Na API 28+ pierwsza próba z dodatkowym ustawieniem, po porażce ponowienie bez niego.
        for (boolean strongBox : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new boolean[]{true, false} : new boolean[]{false}) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Applied on every pass from API 28; the call below is made only on the first
                    // pass.
                    androidx.credentials.provider.a_2.o(builder);
                    if (strongBox) {
                        androidx.credentials.provider.a_2.v(builder);
                    }
                }
                generator.initialize(builder.build());
                generator.generateKeyPair();
                return;
            } catch (Exception exception) {
                // After a first-pass failure the partial entry is removed and the loop retries
                // with false; a failure on the last pass, or the only pass below API 28,
                // propagates.
                if (!strongBox) throw exception;
                try {
                    KeyStore retry = KeyStore.getInstance("AndroidKeyStore");
                    retry.load(null);
                    retry.deleteEntry(ALIAS);
                } catch (Exception ignored) {
                }
            }
        }
    }
    // Dane uwierzytelniające AES-GCM wiążą szyfrogram z kontem, datą wygenerowania i rolą.
    public static String buildAad(JSONObject env) throws JSONException {
        return "OSK360|offline|2|" + env.getString("account") + "|"
            + env.getLong("generated") + "|" + env.getString("role");
    }
    /**
     * Missing or mistyped fields throw JSONException from the get calls; values out of range throw
     * SecurityException. account must be exactly 64 lowercase hex characters.
     */
    public static void validate(JSONObject payload) throws JSONException {
        if (payload.getInt("schema") != 2
            || !payload.getString("account").matches("[a-f0-9]{64}")
            || !Arrays.asList(ROLES).contains(payload.getString("role"))) {
            throw new SecurityException("Nieprawidłowy zakres kopii.");
        }
        if (payload.getString("school").length() > 100 || payload.getLong("generated_at") <= 0) {
            throw new SecurityException("Nieprawidłowe metadane kopii.");
        }
        long validity = payload.getLong("expires_at") - payload.getLong("generated_at");
        // 15 * 24 * 60 * 60 = 1,296,000; generated_at 1,000 with expires_at 1,297,000 passes, and
        // 1,297,001 is rejected.
        if (validity <= 0 || validity > 15L * 24 * 60 * 60) {
            throw new SecurityException("Nieprawidłowa ważność kopii.");
        }
        String[] tables = {"lessons", "instructors", "students", "vehicles", "payments",
            "installments", "documents", "conversations"};
        // Limits pair with tables by index; a table may be absent, except lessons, which is
        // required below.
        int[] limits = {3000, 200, 600, 100, 300, 36, 80, 30};
        for (int i = 0; i < tables.length; i++) {
            JSONArray rows = payload.optJSONArray(tables[i]);
            if (rows != null && rows.length() > limits[i]) {
                throw new SecurityException("Zbyt wiele wpisów: " + tables[i]);
            }
            // Each getJSONObject call throws unless every row is an object.
            if (rows != null) for (int j = 0; j < rows.length(); j++) rows.getJSONObject(j);
        }
        JSONArray lessons = payload.getJSONArray("lessons");
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.getJSONObject(i);
            // Only the digit layout is checked, so a value such as 9999-99-99 or 99:99 passes.
            if (!lesson.getString("d").matches("\\d{4}-\\d{2}-\\d{2}")
                || !lesson.getString("s").matches("\\d{2}:\\d{2}")
                || !lesson.getString("e").matches("\\d{2}:\\d{2}")) {
                throw new SecurityException("Nieprawidłowa jazda.");
            }
        }
    }
}
