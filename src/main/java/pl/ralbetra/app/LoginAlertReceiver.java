package pl.ralbetra.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import api.ApiClient;

// Obsługuje przyciski z powiadomienia o nowym logowaniu. Działa w tle przez
// BroadcastReceiver (bez Activity). Obie akcje wysyłają POST na serwer
// z identyfikatorem i sekretem urządzenia z `PushSupport`.
public final class LoginAlertReceiver extends BroadcastReceiver {

  static final String EXTRA_ID = "alert_id";
  static final String EXTRA_ACTION = "alert_action";
  static final String EXTRA_NOTIFICATION = "notification_id";

  private static final Pattern UUID = Pattern.compile(
      "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
  );

  // Zwraca pole "result" z odpowiedzi serwera albo pusty string przy błędzie
  // lub statusie innym niż 200.
  public static String handle(Context context, String alertId, String action) {
    // Only a lowercase UUID is accepted, since the id is appended to the request path; uppercase
    // hex is rejected.
    if (alertId == null || !UUID.matcher(alertId).matches()) return "";
    if (!"mine".equals(action) && !"not_mine".equals(action)) return "";
    JSONObject binding = PushSupport.loadBinding(context);
    if (binding == null) return "";
    try {
      Map<String, String> headers = new HashMap<>();
      headers.put("X-Push-Device-Id", binding.optString("id"));
      headers.put("X-Push-Device-Secret", binding.optString("secret"));
      ApiResponse response = ApiClient.request(
          "POST",
          "/api/mobile/login-alert/".concat(alertId),
          new JSONObject().put("action", action).toString(),
          headers
      );
      if (response.status == 200) {
        return new JSONObject(response.body).optString("result");
      }
      return "";
    } catch (Throwable ignored) {
      return "";
    }
  }

  // Intent kierowany do tego receivera dla akcji z powiadomienia.
  public static Intent intent(Context context, String alertId, String action, int notificationId) {
    return new Intent(action, null, context, LoginAlertReceiver.class)
        .putExtra(EXTRA_ID, alertId)
        .putExtra(EXTRA_ACTION, action)
        .putExtra(EXTRA_NOTIFICATION, notificationId);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The application context is used because the background thread outlives this onReceive call.
    final Context appContext = context.getApplicationContext();
    final String alertId = intent.getStringExtra(EXTRA_ID);
    final String action = intent.getStringExtra(EXTRA_ACTION);
    // A missing extra yields 0, which is the id that gets cancelled.
    final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION, 0);
    // goAsync pozwala dokończyć żądanie sieciowe w osobnym wątku.
    final BroadcastReceiver.PendingResult pending = goAsync();
    new Thread(() -> {
      try {
        String result = handle(appContext, alertId, action);
        NotificationManager nm = (NotificationManager)
            appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is dismissed whatever the server answered, including on an empty result.
        if (nm != null) nm.cancel(notificationId);
        // A "not_mine" answer counts as a sign-out only when the server reports "ok".
        if ("signed_out".equals(result) || ("not_mine".equals(action) && "ok".equals(result))) {
          // Po wylogowaniu podejrzanej sesji podpowiedz zmianę hasła.
          PushSupport.showReminderNotification(
              appContext,
              "Wylogowano podejrzaną sesję",
              "Ustaw nowe hasło, żeby zabezpieczyć konto.",
              "https://driving-school.example/forgot-password",
              "login-alert-result"
          );
        }
      } catch (Throwable ignored) {
        // Ostateczna siatka asekuracyjna, żeby goAsync zawsze się kończył.
      }
      // This sits outside the try so finish runs even after a caught failure.
      pending.finish();
    }).start();
  }
}
