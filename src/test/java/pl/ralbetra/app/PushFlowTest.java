/*
 * Sends hand-built data messages into Osk360MessagingService.onMessageReceived and follows them to
 * posted notifications, their action intents and LoginApprovalActivity, with a backend server
 * started for each test. setUp grants the notification permission, seeds a student and an
 * instructor, and registers and accepts a push binding for the student, keeping its id because
 * messages with another binding id or none are dropped. Notifications are looked up by id: fixed
 * values for approvals, and ids built from the lesson id or the low 8 bits of an alert id's hash
 * for reminders and alerts. await runs the main looper between checks, because approvals and
 * button actions finish asynchronously.
 */
package pl.ralbetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import backend.BackendServer;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages through Osk360MessagingService to notifications, their buttons and screens, and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;
    private Application app;
    private NotificationManager nm;
    private BackendServer server;
    private BackendServer.User student, instructor;
    private String bindingId;
    private Osk360MessagingService service;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without this permission the service could not post the notifications these tests look
        // up.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
        server = BackendServer.start();
        api.ApiClient.baseUrl = server.baseUrl;
        student = server.state.addUser("Anna Kursantka", "student");
        instructor = server.state.addUser("Jan Instruktor", "instructor");
        BackendServer.PushDevice device = server.state.addPushDevice(student);
        bindingId = device.id;
        // The accepted binding is what makes messages carrying bindingId count as meant for this
        // device.
        assertTrue(PushSupport.acceptBinding(app, device.binding(), PushSupport.nextTokenVersion(app)));
        service = Robolectric.setupService(Osk360MessagingService.class);
    }

    @After public void tearDown() { server.stop(); }

    /**
     * Arguments alternate key, value; a later duplicate key overwrites an earlier one, and an odd
     * count fails when kv[i + 1] is read past the end.
     */
    private void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Runs pending main-looper work before each check, so results posted back to the main thread
     * are seen; fails with "timed out" once 10 seconds pass.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * findViewsWithText matches a case-insensitive substring of the text or content description
     * chosen by flags; only a view that is shown is returned, so hidden views left from an earlier
     * screen state are skipped.
     */
    private static View find(LoginApprovalActivity a, String text, int flags) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, flags);
        for (View v : out) if (v.isShown()) return v;
        return null;
    }

    /**
     * String.valueOf turns a missing text into the string null, which then fails an equality check
     * instead of throwing.
     */
    private static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /**
     * Returns the action whose title equals the given one and fails the test when none does.
     */
    private Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + title);
    }

    @Test public void loginApprovalFromPushApprovedByChosenNumber() throws Exception {
        // The first number is the one to be matched and the other three are the choices offered;
        // choosing 42 approves, as the next test shows 17 denies.
        BackendServer.Approval approval = server.state.addApproval(student, "42", "17", "42", "85");
        push("binding_id", bindingId, "type", "login_approval", "approval_id", approval.id);
        // The saved content intent of the approval notification is used to open the screen just as
        // a tap would.
        Notification n = shadowOf(nm).getNotification(1280264009);
        LoginApprovalActivity screen = Robolectric.buildActivity(LoginApprovalActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        await(() -> find(screen, "Liczba 42", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) != null);
        assertTrue(find(screen, "Chrome 131", View.FIND_VIEWS_WITH_TEXT) != null);
        find(screen, "Liczba 42", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        await(() -> find(screen, "Zatwierdzono. Możesz wrócić do komputera.", View.FIND_VIEWS_WITH_TEXT) != null);
        assertEquals("approved", approval.status);
        assertNull(shadowOf(nm).getNotification(1280264009));
        // The approval POST must carry this device's binding id in the X-Push-Device-Id header.
        assertEquals(bindingId, server.state.requests("POST", "/api/mobile/login-approval/" + approval.id).get(0).header("X-Push-Device-Id"));
    }

    @Test public void wrongNumberDeniesAChoiceAndLeavesATypedRequestOpen() throws Exception {
        BackendServer.Approval chosen = server.state.addApproval(student, "42", "17", "42", "85");
        LoginApprovalActivity a = Robolectric.buildActivity(LoginApprovalActivity.class, LoginApprovalActivity.intent(app, chosen.id)).setup().get();
        await(() -> find(a, "Liczba 17", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) != null);
        find(a, "Liczba 17", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        await(() -> find(a, "To nie była liczba z ekranu. Prośba została odrzucona.", View.FIND_VIEWS_WITH_TEXT) != null);
        assertEquals("denied", chosen.status);

        // With only the expected number and no choices, the screen asks for the number to be
        // typed.
        BackendServer.Approval typed = server.state.addApproval(student, "42");
        LoginApprovalActivity b = Robolectric.buildActivity(LoginApprovalActivity.class, LoginApprovalActivity.intent(app, typed.id)).setup().get();
        await(() -> find(b, "Potwierdź logowanie", View.FIND_VIEWS_WITH_TEXT) != null);
        View approve = find(b, "Potwierdź logowanie", View.FIND_VIEWS_WITH_TEXT);
        ViewGroup card = (ViewGroup) approve.getParent();
        // The number field sits right before the approve button in the same parent; the test
        // depends on that layout order.
        EditText number = (EditText) card.getChildAt(card.indexOfChild(approve) - 1);
        number.setText("17");
        approve.performClick();
        await(() -> find(b, "To nie ta liczba", View.FIND_VIEWS_WITH_TEXT) != null);
        assertEquals("pending", typed.status);
        // A wrong typed number leaves the request pending and empties the field so it can be tried
        // again.
        assertEquals("", number.getText().toString());
        number.setText("42");
        approve.performClick();
        await(() -> "approved".equals(typed.status));
    }

    @Test public void aSecondRequestOnTheOpenScreenAsksForItsOwnUnlock() throws Exception {
        // With a secured device the screen asks for an unlock before it shows any number choices.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        BackendServer.Approval first = server.state.addApproval(student, "42", "17", "42", "85");
        ActivityController<LoginApprovalActivity> controller = Robolectric.buildActivity(LoginApprovalActivity.class,
                LoginApprovalActivity.intent(app, first.id)).setup();
        LoginApprovalActivity a = controller.get();
        await(() -> find(a, "Odblokuj, aby wybrać liczbę", View.FIND_VIEWS_WITH_TEXT) != null);
        find(a, "Odblokuj, aby wybrać liczbę", View.FIND_VIEWS_WITH_TEXT).performClick();
        Intent unlock = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK from the unlock request reveals the choices of the first approval.
        shadowOf(a).receiveResult(unlock, Activity.RESULT_OK, null);
        assertTrue(find(a, "Liczba 17", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) != null);

        BackendServer.Approval second = server.state.addApproval(student, "63", "63", "29", "51");
        // A second approval delivered to the already open screen must ask for its own unlock; the
        // first unlock does not carry over to its choices.
        controller.newIntent(LoginApprovalActivity.intent(app, second.id));
        await(() -> find(a, "Odblokuj, aby wybrać liczbę", View.FIND_VIEWS_WITH_TEXT) != null);
        assertNull(find(a, "Liczba 63", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION));
    }

    @Test public void operationApprovalKeepsThePendingLoginApprovalShown() throws Exception {
        BackendServer.Approval login = server.state.addApproval(student, "42", "17", "42", "85");
        BackendServer.Approval operation = server.state.addApproval(student, "42");
        // Marking the approval as an operation routes its push to a different notification id from
        // the login approval.
        operation.kind = "operation";
        push("binding_id", bindingId, "type", "login_approval", "approval_id", login.id);
        push("binding_id", bindingId, "type", "operation_approval", "approval_id", operation.id, "operation_label", "Zmiana hasła");
        assertEquals(2, shadowOf(nm).size());
        Notification loginNote = shadowOf(nm).getNotification(1280264009);
        assertEquals("Czy to Ty się logujesz?", String.valueOf(loginNote.extras.getCharSequence(Notification.EXTRA_TITLE)));

        LoginApprovalActivity b = Robolectric.buildActivity(LoginApprovalActivity.class,
                shadowOf(shadowOf(nm).getNotification(1280264010).contentIntent).getSavedIntent()).setup().get();
        await(() -> find(b, "To nie ja, zablokuj", View.FIND_VIEWS_WITH_TEXT) != null);
        View deny = find(b, "To nie ja, zablokuj", View.FIND_VIEWS_WITH_TEXT);
        ViewGroup card = (ViewGroup) deny.getParent();
        ((EditText) card.getChildAt(card.indexOfChild(deny) - 2)).setText("42");
        card.getChildAt(card.indexOfChild(deny) - 1).performClick();
        await(() -> "approved".equals(operation.status) && shadowOf(nm).getNotification(1280264010) == null);
        // Approving the operation removes only its own notification; the login approval's
        // notification is still the same one.
        assertEquals(loginNote, shadowOf(nm).getNotification(1280264009));
    }

    @Test public void notMeOnLoginAlertSignsOutTheSessionOnlyOfThatAlert() throws Exception {
        // Two alerts whose notification ids are neighbours (low 8 bits of the id's hash one apart).
        Map<Integer, BackendServer.Alert> byLow = new HashMap<>();
        // Alerts are added until one lands next to an already stored low byte (values 0 to 255); a
        // repeat of a stored byte just replaces the earlier alert.
        BackendServer.Alert first = null, second = null;
        while (first == null) {
            BackendServer.Alert a = server.state.addAlert(student);
            int low = a.id.hashCode() & 255;
            if (byLow.containsKey(low - 1)) { first = byLow.get(low - 1); second = a; }
            else if (byLow.containsKey(low + 1)) { first = a; second = byLow.get(low + 1); }
            else byLow.put(low, a);
        }
        for (BackendServer.Alert a : new BackendServer.Alert[]{first, second}) {
            push("binding_id", bindingId, "type", "security", "subtype", "login_alert", "login_alert_id", a.id);
        }
        // The alert's notification id keeps the low 8 bits of its id's hash in the lowest byte, so
        // the two chosen alerts get ids one apart.
        int firstId = 0x4C4100 | (first.id.hashCode() & 255);
        assertEquals(2, shadowOf(nm).size());
        action(shadowOf(nm).getNotification(firstId), "To nie ja").actionIntent.send();
        // The result notification's id is the hash of a fixed string with the sign bit cleared, so
        // it is never negative.
        await(() -> shadowOf(nm).getNotification("login-alert-result".hashCode() & 0x7FFFFFFF) != null);
        assertEquals("signed_out", first.status);
        assertEquals("open", second.status);
        // Only the session of the alert acted on is removed from the server; the neighbouring
        // alert stays open.
        assertFalse(server.state.sessions.containsKey(first.sessionId));
        assertNull(shadowOf(nm).getNotification(firstId));
        Notification result = shadowOf(nm).getNotification("login-alert-result".hashCode() & 0x7FFFFFFF);
        assertEquals("Wylogowano podejrzaną sesję", String.valueOf(result.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("https://driving-school.example/forgot-password", shadowOf(result.contentIntent).getSavedIntent().getDataString());
    }

    /**
     * Two lessons with consecutive ids get notification ids one apart; each reminder's buttons
     * must reach their own lesson, not the neighbour's.
     */
    @Test public void lessonReminderButtonsOfNeighbouringLessonsPostTheirOwnActions() throws Exception {
        long now = System.currentTimeMillis();
        BackendServer.Lesson one = server.state.addLesson(student, instructor, now + 48 * HOUR, now + 50 * HOUR);
        BackendServer.Lesson two = server.state.addLesson(student, instructor, now + 72 * HOUR, now + 74 * HOUR);
        assertEquals(one.id + 1, two.id);
        for (BackendServer.Lesson l : new BackendServer.Lesson[]{one, two}) {
            push("binding_id", bindingId, "type", "lesson_reminder", "time_before", "24h", "lesson_id", String.valueOf(l.id),
                    "role", "student", "title", "Jazda jutro", "url", "/student/calendar");
        }
        // Reminder ids put the lesson id in the low bits, so lesson ids one apart give
        // notification ids one apart.
        int idOne = 0x4C520000 | (int) one.id, idTwo = 0x4C520000 | (int) two.id;
        action(shadowOf(nm).getNotification(idOne), "Nie dam rady").actionIntent.send();
        action(shadowOf(nm).getNotification(idTwo), "Potwierdzam").actionIntent.send();
        // Once an action is done its notification is replaced by one without buttons, which is the
        // sign both requests finished.
        await(() -> shadowOf(nm).getNotification(idOne).actions == null && shadowOf(nm).getNotification(idTwo).actions == null);
        assertEquals(List.of("cannot_attend"), one.actions);
        assertEquals("cancel_requested", one.status);
        assertEquals(List.of("confirm"), two.actions);
        assertEquals("Prośba wysłana do instruktora. Zadzwoń do niego, jeśli to pilne.", text(shadowOf(nm).getNotification(idOne)));
        Notification done = shadowOf(nm).getNotification(idTwo);
        assertEquals("Jazda potwierdzona.", text(done));
        assertEquals("https://driving-school.example/student/calendar", shadowOf(done.contentIntent).getSavedIntent().getDataString());
    }

    @Test public void messagesOfAForeignBindingAreDroppedAndRemindersWhilePaused() throws Exception {
        BackendServer.Approval approval = server.state.addApproval(student, "42", "17", "42", "85");
        // A binding id other than this device's, or no binding id at all, means the message is
        // dropped whatever its type.
        push("binding_id", "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", "type", "login_approval", "approval_id", approval.id);
        push("type", "login_approval", "approval_id", approval.id);
        push("binding_id", "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", "title", "Nowa wiadomość", "body", "Treść", "tag", "m1");
        assertEquals(0, shadowOf(nm).size());

        // With pushes paused, reminders and plain messages are dropped, while login approvals are
        // still shown.
        Osk360MessagingService.preferences(app).edit().putBoolean("push_paused", true).apply();
        push("binding_id", bindingId, "type", "lesson_reminder", "time_before", "2h", "lesson_id", "5", "role", "student");
        push("binding_id", bindingId, "title", "Nowa wiadomość", "body", "Treść", "tag", "m1");
        assertEquals(0, shadowOf(nm).size());
        push("binding_id", bindingId, "type", "login_approval", "approval_id", approval.id);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test public void newTokenIsStored() {
        // A new messaging token is stored in the service's preferences under FCM_TOKEN.
        service.onNewToken("token-2");
        assertEquals("token-2", Osk360MessagingService.preferences(app).getString(Osk360MessagingService.FCM_TOKEN, null));
    }
}
