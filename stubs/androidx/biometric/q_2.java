// Stand-in for androidx.biometric.BiometricPrompt.AuthenticationResult (AAR-only library, minified name q_2): the result handed to auth.AuthCallback.onSuccess.
package androidx.biometric;

public class q_2 {
    q_2() {}
}
