// Stand-in for the API-28 KeyGenParameterSpec.Builder outlines (minified androidx.credentials.provider.a_2) used by OfflineCopyStore.
package androidx.credentials.provider;

import android.security.keystore.KeyGenParameterSpec;

public final class a_2 {
    private a_2() {}

    /** The key's private part is usable only while the device is unlocked. */
    public static KeyGenParameterSpec.Builder o(KeyGenParameterSpec.Builder builder) {
        return builder.setUnlockedDeviceRequired(true);
    }

    /** The key is kept in StrongBox. */
    public static KeyGenParameterSpec.Builder v(KeyGenParameterSpec.Builder builder) {
        return builder.setIsStrongBoxBacked(true);
    }
}
