package dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;

import pl.ralbetra.app.DialogDismissListener;
import pl.ralbetra.app.DismissResetListener;
import pl.ralbetra.app.OskAppUtils;
import pl.ralbetra.app.UnknownSourcesClickListener;

/**
 * Posted to the main looper when the APK download ends (kind 1, the only one posted): closes the
 * progress dialog, then shows the failure, or installs the verified file, asking first for the
 * unknown-sources permission when the app does not have it yet.
 */
public final class InstallResultAction implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final String failure;
    public final File file;
    public final int kind;

    public InstallResultAction(AlertDialog dialog, Activity activity, String failure, File file, int kind) {
        this.dialog = dialog;
        this.activity = activity;
        this.failure = failure;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
        }
        if (activity.isFinishing()) {
            OskAppUtils.updateDownloading = false;
            return;
        }
        // Closing either dialog below clears the downloading flag.
        if (failure != null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Aktualizacja nie powiodła się")
                    .setMessage(failure)
                    .setPositiveButton("Zamknij", new DialogDismissListener(1))
                    .setOnDismissListener(new DismissResetListener())
                    .show();
            return;
        }
        OskAppUtils.pendingUpdateFile = file;
        if (OskAppUtils.canInstallPackages(activity)) {
            OskAppUtils.updateDownloading = false;
            OskAppUtils.installPendingUpdate(activity);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Zezwól na instalację")
                .setMessage("Aktualizacja jest pobrana i sprawdzona. Aby ją zainstalować, zezwól ExampleApp na instalowanie nieznanych aplikacji i wróć do aplikacji.")
                .setPositiveButton("Otwórz ustawienia", new UnknownSourcesClickListener(new DialogHost(activity), 1))
                .setNegativeButton("Anuluj", new DialogDismissListener(0))
                .setOnDismissListener(new DismissResetListener())
                .show();
    }
}
