package ui;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Posted to the main looper by the APK download: shows the percent in the progress bar and the
 * status line. kind 1 (the only one posted) is the download progress.
 */
public final class ProgressUpdate implements Runnable {
    public final ProgressBar progressBar;
    public final int percent;
    public final TextView statusText;
    public final int kind;

    public ProgressUpdate(ProgressBar progressBar, int percent, TextView statusText, int kind) {
        this.progressBar = progressBar;
        this.percent = percent;
        this.statusText = statusText;
        this.kind = kind;
    }

    @Override
    public void run() {
        progressBar.setProgress(percent);
        statusText.setText(percent + "% · Bezpieczna weryfikacja SHA-256");
    }
}
