/*
 * Completion listener for a Google Play services Task<String> that hands the finished task to
 * MainActivity.onFirebaseTokenResult for the held activity, whether the task succeeded, failed or
 * was cancelled.
 */
package pl.ralbetra.app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class MainActivityResultListener implements OnCompleteListener<String> {
    public final MainActivity activity;

    public MainActivityResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<String> result) {
        MainActivity.onFirebaseTokenResult(activity, result);
    }
}
