package pl.ralbetra.app;

import tasks.ResultListener;
import tasks.TaskResult;

public final class MainActivityResultListener implements ResultListener {
    public final MainActivity activity;

    public MainActivityResultListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Forwards every task result to MainActivity.onFirebaseTokenResult for the held activity.
     */
    @Override
    public void onResult(TaskResult result) {
        MainActivity.onFirebaseTokenResult(activity, result);
    }
}
