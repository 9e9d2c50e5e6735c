// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationCallback (AAR-only library, under the name auth.AuthCallback): what BiometricPrompt reports to.
package auth;

import androidx.biometric.q_2;

public abstract class AuthCallback {
    /** The user was recognised. */
    public void onSuccess(q_2 result) {}

    /** The prompt closed without success: cancelled, negative button, lockout or another error. */
    public void onCancel() {}
}
