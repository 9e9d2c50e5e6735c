/*
 * Runs lesson actions that arrive as broadcasts. intent() packs the lesson id, action,
 * notification id and target URL, and onReceive reads them back. On a background thread, handle()
 * posts the action to the server with the stored push device credentials. resultText() then turns
 * the server's result code into a message, and PushSupport shows that message as a notification
 * under the same id. goAsync keeps the broadcast alive until the worker thread calls finish.
 */
package pl.ralbetra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

import api.ApiClient;

/**
 * Lesson action receiver.
 */
public final class LessonActionReceiver extends BroadcastReceiver {

    static final String EXTRA_ACTION = "lesson_action";
    static final String EXTRA_LESSON = "lesson_id";
    static final String EXTRA_NOTIFICATION = "notification_id";
    static final String EXTRA_URL = "target_url";

    public static String handle(Context context, long lessonId, String action) {
        // Only a positive lesson id with one of four action names reaches the server. Anything
        // else, a null action included, returns empty, which resultText maps to the generic
        // failure text.
        if (lessonId > 0 && action != null && (action.equals("confirm") || action.equals("cannot_attend") || action.equals("on_my_way") || action.equals("late_10"))) {
            JSONObject binding = PushSupport.loadBinding(context);
            // With no stored binding there are no device credentials, so nothing is sent and the
            // code is empty.
            if (binding == null) {
                return "";
            }
            try {
                HashMap headers = new HashMap();
                // optString gives an empty string for a missing key, so a partial binding still
                // sends both headers, with empty values.
                String deviceId = binding.optString("id");
                String deviceSecret = binding.optString("secret");

                headers.put("X-Push-Device-Id", deviceId);
                headers.put("X-Push-Device-Secret", deviceSecret);

                // Example: lesson 42 with action confirm posts {"action":"confirm"} to
                // /api/mobile/lesson-action/42.
                String url = "/api/mobile/lesson-action/" + lessonId;
                JSONObject payload = new JSONObject();
                payload.put("action", action);

                ApiResponse resp = ApiClient.request("POST", url, payload.toString(), headers);

                // Only status 200 is parsed. Any other status, a body that is not JSON or any
                // thrown error gives an empty code.
                if (resp.status == 200) {
                    JSONObject respObj = new JSONObject(resp.body);
                    String code = respObj.optString("result");
                    return code != null ? code : "";
                }
                return "";
            } catch (Throwable ignored) {
                return "";
            }
        }
        return "";
    }

    public static Intent intent(Context context, long lessonId, String action, int notificationId, String targetUrl) {
        // The action is also set as the intent action. Intent.filterEquals ignores extras, so two
        // intents that differ only in action still count as distinct.
        return new Intent(context, LessonActionReceiver.class).setAction(action).putExtra(EXTRA_LESSON, lessonId).putExtra(EXTRA_ACTION, action).putExtra(EXTRA_NOTIFICATION, notificationId).putExtra(EXTRA_URL, targetUrl);
    }

    /**
     * action is the action and code the server code. Unknown codes, including "" from a failed
     * handle, give the generic failure text. For "ok", any action other than the first three gets
     * the late-arrival text.
     */
    public static String resultText(String action, String code) {
        boolean matches;
        switch (code) {
            case "already_done":
                return "Ta sprawa jest już załatwiona.";
            case "closed":
                return "Ta jazda już się zakończyła.";
            case "too_late":
                return "Za późno na bezpłatne odwołanie, zadzwoń do szkoły.";
            case "ok":
                matches = "confirm".equals(action);
                if (matches) {
                    return "Jazda potwierdzona.";
                }
                matches = "cannot_attend".equals(action);
                if (matches) {
                    return "Prośba wysłana do instruktora. Zadzwoń do niego, jeśli to pilne.";
                }
                matches = "on_my_way".equals(action);
                if (matches) {
                    return "Kursant wie, że jesteś w drodze.";
                }
                // Example: late_10 with code ok misses all three checks above and lands here.
                return "Kursant dostał informację o spóźnieniu.";
            default:
                return "Nie udało się. Otwórz aplikację i spróbuj ponownie.";
        }
    }

    /**
     * Lesson action runs in background.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();
        // Missing extras read as lesson 0 and notification 0. Lesson 0 makes handle return empty.
        long lessonId = intent.getLongExtra(EXTRA_LESSON, 0);
        String action = intent.getStringExtra(EXTRA_ACTION);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION, 0);
        String targetUrl = intent.getStringExtra(EXTRA_URL);
        // goAsync lets onReceive return while the thread works. finish is called after the try
        // block, so the broadcast is released even when a step throws.
        BroadcastReceiver.PendingResult result = goAsync();

        Runnable task = () -> {
            try {
                // The network call runs on this separate thread because Android forbids network
                // access on the main thread.
                String code = handle(applicationContext, lessonId, action);
                String msg = resultText(action, code);
                PushSupport.showNotification(applicationContext, msg, targetUrl, notificationId);
            } catch (Throwable ignored) {
                // Ignore errors
            }
            result.finish();
        };
        Thread thread = new Thread(task);
        thread.start();
    }
}
