// Stand-in for androidx.biometric.BiometricPrompt (AAR-only library): hands on to android.hardware.biometrics.BiometricPrompt; reports to auth.AuthCallback.
package androidx.biometric;

import android.app.Activity;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import auth.AuthCallback;

public class BiometricPrompt {
    private final Activity activity;
    private final Executor executor;
    private final AuthCallback callback;

    public BiometricPrompt(Activity activity, Executor executor, AuthCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info, CryptoObject crypto) {
        android.hardware.biometrics.BiometricPrompt.Builder builder =
                new android.hardware.biometrics.BiometricPrompt.Builder(activity).setTitle(info.title);
        if (info.subtitle != null) builder.setSubtitle(info.subtitle);
        if (info.allowedAuthenticators != 0) builder.setAllowedAuthenticators(info.allowedAuthenticators);
        builder.setConfirmationRequired(info.confirmationRequired);
        if (info.negativeButtonText != null) {
            // The negative button goes to onCancel; androidx.biometric reports it as
            // onAuthenticationError with ERROR_NEGATIVE_BUTTON.
            builder.setNegativeButton(info.negativeButtonText, executor, (dialog, which) -> callback.onCancel());
        }
        android.hardware.biometrics.BiometricPrompt prompt = builder.build();
        CancellationSignal cancellationSignal = new CancellationSignal();
        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback platformCallback =
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Every error code ends in onCancel, and failed attempts are not passed
                        // on. androidx.biometric forwards the code and message, and each failed
                        // attempt, to its own callback.
                        callback.onCancel();
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                        // The result carries no CryptoObject, unlike androidx.biometric's
                        // AuthenticationResult, so the caller does not get back the cipher it
                        // passed in.
                        callback.onSuccess(new q_2());
                    }
                };
        if (crypto == null) {
            prompt.authenticate(cancellationSignal, executor, platformCallback);
        } else {
            prompt.authenticate(crypto.toPlatform(), cancellationSignal, executor, platformCallback);
        }
    }

    public static class CryptoObject {
        private final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }

        android.hardware.biometrics.BiometricPrompt.CryptoObject toPlatform() {
            return new android.hardware.biometrics.BiometricPrompt.CryptoObject(cipher);
        }
    }

    public static class PromptInfo {
        final CharSequence title;
        final CharSequence subtitle;
        final CharSequence negativeButtonText;
        final int allowedAuthenticators;
        final boolean confirmationRequired;

        PromptInfo(Builder b) {
            this.title = b.title;
            this.subtitle = b.subtitle;
            this.negativeButtonText = b.negativeButtonText;
            this.allowedAuthenticators = b.allowedAuthenticators;
            this.confirmationRequired = b.confirmationRequired;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence subtitle;
            private CharSequence negativeButtonText;
            private int allowedAuthenticators;
            private boolean confirmationRequired = true;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence negativeButtonText) {
                this.negativeButtonText = negativeButtonText;
                return this;
            }

            public Builder setAllowedAuthenticators(int allowedAuthenticators) {
                this.allowedAuthenticators = allowedAuthenticators;
                return this;
            }

            public Builder setConfirmationRequired(boolean confirmationRequired) {
                this.confirmationRequired = confirmationRequired;
                return this;
            }

            /**
             * Builds without checks. androidx.biometric throws IllegalArgumentException for a
             * missing title, or for missing negative button text when device credential is not
             * allowed.
             */
            public PromptInfo build() {
                return new PromptInfo(this);
            }
        }
    }
}
