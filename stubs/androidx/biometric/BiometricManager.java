// Stand-in for androidx.biometric.BiometricManager (AAR-only library): hands on to android.hardware.biometrics.BiometricManager.
package androidx.biometric;

import android.content.Context;

public final class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = 0;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 11;
    public static final int BIOMETRIC_ERROR_NO_HARDWARE = 12;

    public static final class Authenticators {
        private Authenticators() {}

        public static final int BIOMETRIC_STRONG = 0x000F;
        public static final int DEVICE_CREDENTIAL = 0x8000;
    }

    private final android.hardware.biometrics.BiometricManager manager;

    private BiometricManager(android.hardware.biometrics.BiometricManager manager) {
        this.manager = manager;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context.getSystemService(android.hardware.biometrics.BiometricManager.class));
    }

    /**
     * Passes the mask straight to the platform call, which exists only from API 30;
     * androidx.biometric also answers on older levels through its own checks.
     */
    public int canAuthenticate(int authenticators) {
        if (manager == null) return BIOMETRIC_ERROR_NO_HARDWARE;
        return manager.canAuthenticate(authenticators);
    }
}
