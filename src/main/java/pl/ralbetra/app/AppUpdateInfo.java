package pl.ralbetra.app;

/**
 * A release the server announces: its versionCode and name, the APK size in bytes and the SHA-256
 * of the APK in lower-case hex (the form OskAppUtils.toHex gives).
 */
public final class AppUpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final long sizeBytes;
    public final String sha256;

    public AppUpdateInfo(long versionCode, String versionName, long sizeBytes, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
    }
}
