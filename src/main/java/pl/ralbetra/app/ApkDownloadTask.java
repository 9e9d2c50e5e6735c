/*
 * Downloads an update package on a background thread into a per-version file in the app cache, and
 * keeps it only after its SHA-256 digest, package name, version code and signing certificate all
 * match. Progress percentages are posted through the handler to the progress bar and status text.
 * Any failure, including ones thrown by the checks themselves, turns into an error message and
 * deletes the file. The run ends by posting an InstallResultAction with the error, or null, and
 * the file.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import dialogs.InstallResultAction;
import ui.ProgressUpdate;

/**
 * Built on the UI thread and run on a worker thread, so every view change goes through the handler
 * rather than touching the views directly.
 */
public final class ApkDownloadTask implements Runnable {
    public final Activity activity;
    public final AppUpdateInfo update;
    public final Handler handler;
    public final ProgressBar progressBar;
    public final TextView statusText;
    /**
     * Not used in the download itself; it is handed to the result action posted at the end.
     */
    public final AlertDialog dialog;

    public ApkDownloadTask(Activity activity, AppUpdateInfo update, Handler handler, ProgressBar progressBar, TextView statusText, AlertDialog dialog) {
        this.activity = activity;
        this.update = update;
        this.handler = handler;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        AppUpdateInfo update = this.update;
        Handler handler = this.handler;
        ProgressBar progressBar = this.progressBar;
        TextView statusText = this.statusText;
        // Declared outside the try so the catch block can delete the partial file and release the
        // connection.
        File dst = null;
        String error = null;
        HttpURLConnection conn = null;
        try {
            File updates = new File(activity.getCacheDir(), "updates");
            if (!updates.exists()) updates.mkdirs();
            dst = new File(updates, "ExampleApp-" + update.versionCode + ".apk");
            // Removes a leftover file from an earlier attempt at the same version, so old bytes
            // are never reused.
            if (dst.exists()) dst.delete();

            URL url = new URL("https://updates.example/downloads/ExampleApp.apk?v=" + update.versionCode);
            // Re-checks the scheme and host of the built URL before any connection is opened.
            if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())) {
                throw new SecurityException("Bad host");
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            // Any status other than 200 aborts the download, and the message carries the code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Kod HTTP " + conn.getResponseCode());
            }
            long total = conn.getContentLengthLong();
            // Content length is -1 when the server does not send it, so the announced size is used
            // instead; if both are zero or less, no progress is posted.
            if (total <= 0) total = update.sizeBytes;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try {
                try (InputStream input = conn.getInputStream();
                     FileOutputStream output = new FileOutputStream(dst)) {
                    byte[] buffer = new byte[16 * 1024];
                    long downloaded = 0;
                    int n;
                    int lastPercent = -1;
                    while ((n = input.read(buffer)) != -1) {
                        output.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        downloaded += n;
                        // Refuse packages larger than 40 MiB
                        if (downloaded > 40L * 1024 * 1024) throw new SecurityException("Plik APK jest zbyt duży.");
                        if (total > 0) {
                            // For example, 5 MiB downloaded of a 20 MiB total gives 25; the min
                            // keeps the value at 100 if more bytes arrive than expected.
                            int percent = (int) Math.min(100, downloaded * 100 / total);
                            // Posting only when the percentage changes limits the UI updates to at
                            // most 101, however many buffers are read.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                handler.post(new ProgressUpdate(progressBar, percent, statusText, 1));
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
            // The digest covers exactly the bytes written to the file, because each buffer is fed
            // to both in the same loop step.
            String actual = OskAppUtils.toHex(digest.digest());
            // This is an exact, case-sensitive string comparison, so the hex from toHex must use
            // the same letter case as the announced hash.
            if (!update.sha256.equals(actual)) {
                dst.delete();
                throw new SecurityException("Suma kontrolna pliku nie zgadza się z serwerem.");
            }
            // Any failure while inspecting the packages counts as a failed verification
            boolean verified = false;
            try {
                PackageManager packageManager = activity.getPackageManager();
                // From Android P onward the signing-certificate flag is used; older versions fall
                // back to the legacy signatures flag.
                int sigFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo archive = packageManager.getPackageArchiveInfo(dst.getAbsolutePath(), sigFlags);
                PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), sigFlags);
                // The archive must declare the same package name as the running app, and both
                // lookups must succeed.
                if (archive != null && installed != null && activity.getPackageName().equals(archive.packageName)) {
                    long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
                    // The downloaded package must be at least the announced version and newer than this build
                    if (archiveVersion >= update.versionCode && archiveVersion > 2026120504L) {
                        String installedSignature = OskAppUtils.getSignatureSha256(installed);
                        String archiveSignature = OskAppUtils.getSignatureSha256(archive);
                        // A missing installed signature leaves the package unverified, even when
                        // the archive signature is also missing.
                        verified = installedSignature != null && installedSignature.equals(archiveSignature);
                    }
                }
            } catch (Throwable ignored) {
            }
            if (!verified) {
                dst.delete();
                throw new SecurityException("Podpis cyfrowy pobranej paczki nie zgadza się z certyfikatem ExampleApp.");
            }
        } catch (Throwable ex) {
            // The exception text becomes the user-facing error, with a generic message when it has
            // none.
            error = ex.getMessage() != null ? ex.getMessage() : "Nie udało się pobrać aktualizacji.";
            // Also releases a connection that failed before the download's own finally.
            if (conn != null) conn.disconnect();
            if (dst != null && dst.exists()) dst.delete();
        }
        // Posted on every path; a null error means the file passed every check.
        handler.post(new InstallResultAction(dialog, activity, error, dst, 1));
    }
}
