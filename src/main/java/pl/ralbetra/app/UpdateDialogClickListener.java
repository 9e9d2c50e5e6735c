/*
 * Handles the confirm click on the update offer. It sets the shared downloading flag, builds a
 * progress dialog in code with a title, a horizontal progress bar and a status line, and shows it.
 * It then starts ApkDownloadTask on a new thread, passing a main-looper handler along with the
 * views so the task can update them. The flag stays set until something clears it, such as a
 * DismissResetListener on the dialog.
 */
package pl.ralbetra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final AppUpdateInfo update;

    public UpdateDialogClickListener(Activity activity, AppUpdateInfo update) {
        this.activity = activity;
        this.update = update;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;
        OskAppUtils.updateDownloading = true;
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and scaled by screen density; for example, at density 2.0 the
        // padding is 40 px.
        int pad = Math.round(20f * density);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(activity);
        title.setText("Pobieranie aktualizacji ExampleApp " + this.update.versionName + "…");
        title.setTextColor(Color.parseColor("#0F172A"));
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);

        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(14f * density);
        progress.setLayoutParams(lp);
        box.addView(progress);

        TextView status = new TextView(activity);
        status.setText("0% · Bezpieczna weryfikacja SHA-256");
        status.setTextColor(Color.parseColor("#475569"));
        status.setTextSize(13);
        status.setPadding(0, Math.round(8f * density), 0, 0);
        box.addView(status);

        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setView(box)
                .setCancelable(false)
                .create();
        progressDialog.show();

        // Tied to the main looper, so the worker thread's posts run on the UI thread where views
        // may be changed.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each click starts its own thread.
        new Thread(new ApkDownloadTask(activity, this.update, mainHandler, progress, status, progressDialog)).start();
    }
}
