// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationResult (AAR-only library, minified name q_2): the result handed to auth.AuthCallback.onSuccess.
package androidx.biometric;

public class q_2 {
    private final BiometricPrompt.CryptoObject cryptoObject;
    private final int authenticationType;

    q_2(BiometricPrompt.CryptoObject cryptoObject, int authenticationType) {
        this.cryptoObject = cryptoObject;
        this.authenticationType = authenticationType;
    }

    /** The crypto object passed to authenticate, now unlocked; null when none was passed. */
    public BiometricPrompt.CryptoObject getCryptoObject() {
        return cryptoObject;
    }

    /** BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC (2) or _DEVICE_CREDENTIAL (1). */
    public int getAuthenticationType() {
        return authenticationType;
    }
}
