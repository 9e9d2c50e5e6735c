package pl.ralbetra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import api.ApiClient;

/** Shared helpers: the offline credential, the secure window and the app update check. */
public final class OskAppUtils {
    private OskAppUtils() {}

    // --- offline credential and secure window ---

    /**
     * The offline credential is this device's push binding ({id, secret}) that the page hands over
     * at "registered" and PushSupport.acceptBinding stores: background requests (offline copy,
     * completion sync) authenticate with it. Null when none is stored.
     */
    public static JSONObject readOfflineCredential(Context context) {
        return PushSupport.loadBinding(context);
    }

    public static void clearOfflineCredential(Context context) {
        JSONObject credential = PushSupport.loadBinding(context);
        if (credential != null) PushSupport.clearBindingForId(context, credential.optString("id"));
    }

    /**
     * Keeps the window out of screenshots and the recent-apps preview; with a root view, touches
     * are also ignored while another window covers it.
     */
    public static void applySecureWindow(Activity activity, android.view.View root) {
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        if (root != null) root.setFilterTouchesWhenObscured(true);
    }

    // --- app update ---

    /**
     * True from the start of an APK download until its result dialog closes (DismissResetListener,
     * DialogDismissListener(1)); meanwhile no check offers the update again.
     */
    public static boolean updateDownloading;

    /** The verified APK waiting for the unknown-sources permission; null when none. */
    public static File pendingUpdateFile;

    /**
     * Asks the server for the latest release (off the main thread) and offers it when its
     * versionCode is newer than this build's. Only a check the user started tells that there is no
     * update or that the check failed.
     */
    public static void checkForUpdate(Activity activity, boolean userInitiated) {
        if (updateDownloading) return;
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            AppUpdateInfo update = null;
            try {
                ApiResponse response = ApiClient.request("GET", "/api/mobile/app-update", null, null);
                if (response.status == 200) {
                    JSONObject json = new JSONObject(response.body);
                    update = new AppUpdateInfo(json.getLong("version_code"), json.optString("version_name"),
                            json.optLong("size_bytes"), json.getString("sha256"));
                }
            } catch (Throwable ignored) {
            }
            AppUpdateInfo result = update;
            handler.post(() -> showUpdateResult(activity, result, userInitiated));
        }).start();
    }

    private static void showUpdateResult(Activity activity, AppUpdateInfo update, boolean userInitiated) {
        if (activity.isFinishing() || updateDownloading) return;
        // 2026120504 is this build's versionCode (manifest).
        if (update != null && update.versionCode > 2026120504L) {
            String size = update.sizeBytes > 0
                    ? String.format(Locale.forLanguageTag("pl-PL"), " (%.1f MB)", update.sizeBytes / 1048576.0) : "";
            new AlertDialog.Builder(activity)
                    .setTitle("Dostępna aktualizacja")
                    .setMessage("Nowa wersja ExampleApp " + update.versionName + size + " jest gotowa do pobrania.")
                    .setPositiveButton("Aktualizuj", new UpdateDialogClickListener(activity, update))
                    .setNegativeButton("Później", null)
                    .show();
        } else if (userInitiated) {
            Toast.makeText(activity, update != null ? "Masz najnowszą wersję ExampleApp."
                    : "Nie udało się sprawdzić aktualizacji. Sprawdź połączenie z internetem.", Toast.LENGTH_LONG).show();
        }
    }

    /** Lower-case hex, two digits a byte. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }

    /**
     * SHA-256 (hex) of the first signing certificate of a PackageInfo read with
     * GET_SIGNING_CERTIFICATES (API 28+) or GET_SIGNATURES; null when it carries none.
     */
    public static String getSignatureSha256(PackageInfo info) {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null || signatures.length == 0) return null;
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Before Android 8 the installer itself checks the global unknown-sources setting. */
    public static boolean canInstallPackages(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Installs the pending file once the activity is back in front with the unknown-sources
     * permission (after the settings screen); at once when the app already has it.
     */
    public static void installWhenAllowed(Activity activity) {
        if (canInstallPackages(activity)) { installPendingUpdate(activity); return; }
        Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity resumed) {
                if (resumed != activity) return;
                app.unregisterActivityLifecycleCallbacks(this);
                if (canInstallPackages(resumed)) installPendingUpdate(resumed);
            }
            @Override public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) app.unregisterActivityLifecycleCallbacks(this);
            }
            @Override public void onActivityCreated(Activity a, Bundle state) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
        });
    }

    /**
     * Hands the pending file to the system package installer (a session), which asks the user to
     * confirm; a failed install says so. The file leaves the cache once handed over.
     */
    public static void installPendingUpdate(Activity activity) {
        File apk = pendingUpdateFile;
        pendingUpdateFile = null;
        if (apk == null) return;
        Context app = activity.getApplicationContext();
        try {
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(app.getPackageName());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    session.fsync(out);
                }
                String action = app.getPackageName() + ".UPDATE_INSTALL_STATUS";
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            // The installer's own confirmation screen.
                            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return;
                        }
                        context.unregisterReceiver(this);
                        if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                            Toast.makeText(context, "Nie udało się zainstalować aktualizacji.", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                else app.registerReceiver(receiver, new IntentFilter(action));
                PendingIntent status = PendingIntent.getBroadcast(app, sessionId, new Intent(action).setPackage(app.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(status.getIntentSender());
            }
        } catch (Throwable e) {
            Toast.makeText(app, "Nie udało się zainstalować aktualizacji.", Toast.LENGTH_LONG).show();
        } finally {
            apk.delete();
        }
    }
}
