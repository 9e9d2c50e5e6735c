package pl.ralbetra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * A see-through screen that runs one biometric prompt and reports back through its result.
 * Modes: confirm (fingerprint before a quick login is saved), unlock (fingerprint opens the stored
 * quick-login credential, picked up with takeOpened), applock (fingerprint or screen lock),
 * applock_bio (fingerprint only, the PIN being the fallback). Results: RESULT_OK, RESULT_CANCELED,
 * 2 when the key is gone or invalidated by new fingerprints, 3 when no biometric can be used.
 */
public final class QuickLoginGateActivity extends Activity {
    public static final int RESULT_KEY_INVALIDATED = 2;
    public static final int RESULT_NO_BIOMETRICS = 3;
    private static final String[] MODES = {"confirm", "unlock", "applock", "applock_bio"};

    /** The credential opened by the last successful unlock, until takeOpened collects it. */
    private static JSONObject opened;

    private int mode;
    /** The decrypting cipher the unlock prompt authorises; null in the other modes. */
    private Cipher cipher;

    public static Intent intent(Context context, String mode) {
        return new Intent(context, QuickLoginGateActivity.class).putExtra("mode", mode);
    }

    /** Returns the opened credential ({id, secret}) once, or null. */
    public static synchronized JSONObject takeOpened() {
        JSONObject result = opened;
        opened = null;
        return result;
    }

    /**
     * Ends the gate. A successful unlock first decrypts the stored blob with the authorised
     * cipher; a blob that does not open leaves takeOpened null.
     */
    public static void finishWithResult(Activity activity, int result) {
        if (activity instanceof QuickLoginGateActivity) {
            QuickLoginGateActivity gate = (QuickLoginGateActivity) activity;
            if (result == RESULT_OK && gate.cipher != null) {
                JSONObject credential = null;
                try {
                    byte[] plain = gate.cipher.doFinal(Base64.decode(
                            OfflineSession.quickPrefs(gate).getString("blob", ""), Base64.NO_WRAP));
                    credential = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                } catch (Throwable ignored) {}
                synchronized (QuickLoginGateActivity.class) {
                    opened = credential;
                }
            }
        }
        activity.setResult(result);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("mode");
        mode = java.util.Arrays.asList(MODES).indexOf(name);
        if (mode < 0) {
            finishWithResult(this, RESULT_CANCELED);
            return;
        }
        synchronized (QuickLoginGateActivity.class) {
            opened = null;
        }
        boolean applock = mode == 2;
        // The device-credential lock needs no fingerprint; every other mode does.
        if (!applock && OfflineSession.getBiometricStatus(this) != 0) {
            finishWithResult(this, RESULT_NO_BIOMETRICS);
            return;
        }
        BiometricPrompt.CryptoObject crypto = null;
        if (mode == 1) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                Key key = keyStore.getKey(OfflineSession.QUICK_ALIAS, null);
                if (key == null || !OfflineSession.hasOfflineBlob(this)) {
                    finishWithResult(this, RESULT_KEY_INVALIDATED);
                    return;
                }
                Cipher rsa = Cipher.getInstance(OfflineSession.QUICK_CIPHER);
                rsa.init(Cipher.DECRYPT_MODE, key, OfflineSession.QUICK_OAEP);
                cipher = rsa;
                crypto = new BiometricPrompt.CryptoObject(rsa);
            } catch (KeyPermanentlyInvalidatedException e) {
                finishWithResult(this, RESULT_KEY_INVALIDATED);
                return;
            } catch (Throwable e) {
                finishWithResult(this, RESULT_CANCELED);
                return;
            }
        }
        BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(mode == 0 ? "Potwierdź odciskiem palca"
                        : mode == 1 ? "Zaloguj się do OSK360" : "Odblokuj OSK360")
                .setSubtitle(mode == 0 ? "Włączasz szybkie logowanie na tym telefonie."
                        : "Potwierdź, że to Ty.")
                .setConfirmationRequired(false);
        if (applock) {
            // No negative button may be set when the screen lock is allowed.
            info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText(mode == 3 ? "Użyj kodu PIN" : "Anuluj");
        }
        try {
            new BiometricPrompt(this, this::runOnUiThread, new QuickLoginAuthCallback(this, mode))
                    .authenticate(info.build(), crypto);
        } catch (Throwable e) {
            finishWithResult(this, applock ? RESULT_CANCELED : RESULT_NO_BIOMETRICS);
        }
    }
}
