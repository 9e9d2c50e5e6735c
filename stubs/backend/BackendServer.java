// Stand-in for the web app's server at APP_URL (not in this repository): a small working backend on the JDK HttpServer (127.0.0.1) serving the paths the app calls from the state it keeps.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with {@link #start()} (free port) or {@link #start(int)}, point the app's ApiClient.baseUrl at
 * {@link #baseUrl}, seed {@link #state} and read back what the app sent ({@link State#requests} and the
 * state objects). {@link #route} adds a route with one call.
 */
public final class BackendServer {

    /** One route: answers one call. Throw {@link Fail} for an error answer. */
    public interface Route { Reply handle(Call call) throws Exception; }

    /** One received request (also the log entry in {@link State#requests}). */
    public static final class Call {
        public final String method, path, query, body;
        /** Request headers, names in lower case. */
        public final Map<String, String> headers;
        /** For a prefix route ("/x/*"): the rest of the path after the prefix. */
        public String tail = "";
        /** Status of the answer given. */
        public int status;

        public Call(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method; this.path = path; this.query = query; this.body = body; this.headers = headers;
        }
        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
        public JSONObject json() throws JSONException { return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body); }
        /** Value of one cookie of the Cookie header, or null. */
        public String cookie(String name) {
            String all = header("Cookie");
            if (all == null) return null;
            for (String part : all.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return null;
        }
        @Override public String toString() { return method + " " + path + " -> " + status + " " + body; }
    }

    /** One answer. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final List<String[]> headers = new ArrayList<>();

        public Reply(int status, String contentType, byte[] body) { this.status = status; this.contentType = contentType; this.body = body; }
        public static Reply json(int status, JSONObject object) {
            return new Reply(status, "application/json", object.toString().getBytes(StandardCharsets.UTF_8));
        }
        public static Reply json(int status, String key, Object value) throws JSONException { return json(status, new JSONObject().put(key, value)); }
        public Reply header(String name, String value) { headers.add(new String[]{name, value}); return this; }
    }

    /** Error answer {@code {message}} with the given status. */
    public static final class Fail extends Exception {
        public final int status;
        public Fail(int status, String message) { super(message); this.status = status; }
    }

    public static final String SESSION_COOKIE = "osk360_session";
    public static final String XSRF_COOKIE = "XSRF-TOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Lower-case hex of {@code bytes} random bytes. */
    public static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // --- state -------------------------------------------------------------------------------

    public static final class User {
        public final long id; public final String name, role;
        public boolean desktopConfirmation = true;   // POST /konto/logowanie/potwierdzanie {enabled}
        public boolean setupDone;                    // POST /konto/logowanie/ustawione
        public final List<Long> enrollTimes = new ArrayList<>();
        User(long id, String name, String role) { this.id = id; this.name = name; this.role = role; }
    }
    public static final class Session {
        public final String id, xsrf; public final long userId;
        Session(String id, String xsrf, long userId) { this.id = id; this.xsrf = xsrf; this.userId = userId; }
        /** Cookie header value as the web view keeps it. */
        public String cookie() { return SESSION_COOKIE + "=" + id + "; " + XSRF_COOKIE + "=" + xsrf; }
    }
    public static final class PushDevice {
        public final String id, secret; public final long userId;
        PushDevice(String id, String secret, long userId) { this.id = id; this.secret = secret; this.userId = userId; }
        /** The binding as the page hands it to the app: {@code {id, secret}}. */
        public JSONObject binding() throws JSONException { return new JSONObject().put("id", id).put("secret", secret); }
    }
    public static final class QuickCredential {
        public final String id; public String secret, label = ""; public final long userId; public boolean revoked;
        QuickCredential(String id, String secret, long userId) { this.id = id; this.secret = secret; this.userId = userId; }
    }
    public static final class Ticket {
        public final String value, credentialId; public final long userId, expiresAt; public boolean used;
        Ticket(String value, String credentialId, long userId, long expiresAt) { this.value = value; this.credentialId = credentialId; this.userId = userId; this.expiresAt = expiresAt; }
    }
    public static final class Approval {
        public final String id; public final long userId; public final String number;
        /** Three numbers to choose from, or null: the number is typed. */
        public final List<String> options;
        public String kind = "login", operationLabel = "", browser = "Chrome 131", os = "Windows 11", ip = "203.0.113.7";
        public long expiresAt;
        public String status = "pending";            // pending, approved, consumed, denied, expired
        public int wrongAttempts;
        Approval(String id, long userId, String number, List<String> options) { this.id = id; this.userId = userId; this.number = number; this.options = options; }
    }
    public static final class Alert {
        public final String id, sessionId; public final long userId;
        public String status = "open";               // open, mine, signed_out
        Alert(String id, long userId, String sessionId) { this.id = id; this.userId = userId; this.sessionId = sessionId; }
    }
    public static final class Lesson {
        public final long id, studentId, instructorId, start, end;
        public String status = "planned";            // planned, cancel_requested, completed
        public final List<String> actions = new ArrayList<>();
        public String notes, completedAt;
        Lesson(long id, long studentId, long instructorId, long start, long end) { this.id = id; this.studentId = studentId; this.instructorId = instructorId; this.start = start; this.end = end; }
    }
    public static final class LessonAction {
        public final long lessonId, userId; public final String action;
        LessonAction(long lessonId, long userId, String action) { this.lessonId = lessonId; this.userId = userId; this.action = action; }
    }
    public static final class Completion {
        public final long lessonId; public final String deviceId, clientOpId, notes, completedAt;
        Completion(long lessonId, String deviceId, String clientOpId, String notes, String completedAt) { this.lessonId = lessonId; this.deviceId = deviceId; this.clientOpId = clientOpId; this.notes = notes; this.completedAt = completedAt; }
    }

    /** Everything the server knows; seeded by the test or run, read back by it. Guarded by itself. */
    public static final class State {
        public LongSupplier clock = System::currentTimeMillis;
        public boolean quickLoginAvailable = true;         // false: available=false, enroll 503
        public int maxEnrollsPerHour = 10;                  // more enrolls of one user in an hour: 429
        public long ticketTtlMillis = 60_000L;
        public long freeCancelMillis = 24 * 3_600_000L;     // cannot_attend later than this: too_late
        public int maxWrongNumbers = 2;                     // typed number: wrong answers before denied

        public final Map<Long, User> users = new LinkedHashMap<>();
        public final Map<String, Session> sessions = new LinkedHashMap<>();
        public final Map<String, PushDevice> pushDevices = new LinkedHashMap<>();
        public final Map<String, QuickCredential> quickCredentials = new LinkedHashMap<>();
        public final Map<String, Ticket> tickets = new LinkedHashMap<>();
        public final Map<String, Approval> approvals = new LinkedHashMap<>();
        public final Map<String, Alert> alerts = new LinkedHashMap<>();
        public final Map<Long, Lesson> lessons = new LinkedHashMap<>();
        public final List<LessonAction> lessonActions = new ArrayList<>();
        public final List<Completion> completions = new ArrayList<>();
        /** The latest release GET /api/mobile/app-update announces (404 while null): see ApkHttpsServer.release. */
        public JSONObject appUpdate;
        /** Every request received, in order, with the status answered. */
        public final List<Call> requests = new ArrayList<>();
        private long nextUserId = 1, nextLessonId = 1;

        public long now() { return clock.getAsLong(); }

        public synchronized User addUser(String name, String role) {
            User u = new User(nextUserId++, name, role);
            users.put(u.id, u);
            return u;
        }
        public synchronized Session addSession(User u) {
            Session s = new Session(hex(20), hex(20), u.id);
            sessions.put(s.id, s);
            return s;
        }
        public synchronized PushDevice addPushDevice(User u) {
            PushDevice d = new PushDevice(UUID.randomUUID().toString(), hex(32), u.id);
            pushDevices.put(d.id, d);
            return d;
        }
        public synchronized QuickCredential addQuickCredential(User u) {
            QuickCredential q = new QuickCredential(UUID.randomUUID().toString(), hex(32), u.id);
            quickCredentials.put(q.id, q);
            return q;
        }
        /** A pending approval valid for two minutes; no options: the number is typed. */
        public synchronized Approval addApproval(User u, String number, String... options) {
            Approval a = new Approval(UUID.randomUUID().toString(), u.id, number,
                    options.length == 0 ? null : Arrays.asList(options));
            a.expiresAt = now() + 120_000L;
            approvals.put(a.id, a);
            return a;
        }
        /** An alert about a new (suspicious) session of {@code u}, opened here. */
        public synchronized Alert addAlert(User u) {
            Alert a = new Alert(UUID.randomUUID().toString(), u.id, addSession(u).id);
            alerts.put(a.id, a);
            return a;
        }
        public synchronized Lesson addLesson(User student, User instructor, long startMillis, long endMillis) {
            Lesson l = new Lesson(nextLessonId++, student.id, instructor.id, startMillis, endMillis);
            lessons.put(l.id, l);
            return l;
        }
        /** Requests received for one method and path. */
        public synchronized List<Call> requests(String method, String path) {
            List<Call> out = new ArrayList<>();
            for (Call c : requests) if (c.method.equals(method) && c.path.equals(path)) out.add(c);
            return out;
        }

        /** The web session named by the cookie, with a matching X-XSRF-TOKEN (401 / 419 otherwise). */
        public Session requireSession(Call c) throws Fail {
            String id = c.cookie(SESSION_COOKIE);
            Session s = id == null ? null : sessions.get(id);
            if (s == null) throw new Fail(401, "Unauthenticated.");
            if (!s.xsrf.equals(c.header("X-XSRF-TOKEN"))) throw new Fail(419, "CSRF token mismatch.");
            return s;
        }
        /** The push device named by X-Push-Device-Id / X-Push-Device-Secret (401 otherwise). */
        public PushDevice requireDevice(Call c) throws Fail {
            PushDevice d = pushDevices.get(String.valueOf(c.header("X-Push-Device-Id")));
            if (d == null || !d.secret.equals(c.header("X-Push-Device-Secret"))) throw new Fail(401, "Unknown device.");
            return d;
        }
        /** The live quick-login credential named by X-Quick-Id / X-Quick-Secret (401 otherwise). */
        public QuickCredential requireQuick(Call c) throws Fail {
            QuickCredential q = quickCredentials.get(String.valueOf(c.header("X-Quick-Id")));
            if (q == null || q.revoked || !q.secret.equals(c.header("X-Quick-Secret"))) throw new Fail(401, "Invalid credential.");
            return q;
        }
    }

    // --- server ------------------------------------------------------------------------------

    public final State state = new State();
    public final String baseUrl;
    public final int port;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = server.getAddress().getPort();
        baseUrl = "http://127.0.0.1:" + this.port;
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);

        route("GET", "/api/mobile/quick-login/available", this::quickAvailable);
        route("POST", "/api/mobile/quick-login/enroll", this::quickEnroll);
        route("POST", "/api/mobile/quick-login/ticket", this::quickTicket);
        route("POST", "/api/mobile/quick-login/revoke", this::quickRevoke);
        route("POST", "/api/mobile/quick-login/revoke-current", this::quickRevokeCurrent);
        route("GET", "/quick-login/*", this::quickTicketPage);
        route("POST", "/konto/logowanie/potwierdzanie", this::desktopConfirmation);
        route("POST", "/konto/logowanie/ustawione", this::setupDone);
        route("GET", "/api/mobile/login-approval/*", this::approvalDetails);
        route("POST", "/api/mobile/login-approval/*", this::approvalAnswer);
        route("POST", "/api/mobile/login-alert/*", this::alertAnswer);
        route("POST", "/api/mobile/lesson-action/*", this::lessonAction);
        route("POST", "/api/mobile/lesson-complete/*", this::lessonComplete);
        route("GET", "/api/mobile/offline-copy", this::offlineCopy);
        // app update routes (another helper registers them here or with route(...))
        route("GET", "/api/mobile/app-update", c -> { if (state.appUpdate == null) throw new Fail(404, "No release."); return Reply.json(200, state.appUpdate); });
    }

    public static BackendServer start() throws IOException { return start(0); }

    /** Starts on 127.0.0.1 at {@code port} (0: a free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Adds (or replaces) a route. {@code path} is exact, or a prefix ending in "/*" whose rest is
     * handed over as {@link Call#tail}. Routes run one at a time, holding {@link #state}.
     */
    public synchronized void route(String method, String path, Route route) { routes.put(method + " " + path, route); }

    private synchronized Route find(Call call) {
        Route exact = routes.get(call.method + " " + call.path);
        if (exact != null) return exact;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String key = e.getKey();
            if (!key.endsWith("/*") || !key.startsWith(call.method + " ")) continue;
            String prefix = key.substring(call.method.length() + 1, key.length() - 1);
            if (call.path.startsWith(prefix) && call.path.length() > prefix.length()) {
                call.tail = call.path.substring(prefix.length());
                return e.getValue();
            }
        }
        return null;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(", ", h.getValue()));
        }
        Call call = new Call(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), Collections.unmodifiableMap(headers));
        Reply reply;
        synchronized (state) {
            try {
                Route route = find(call);
                reply = route == null ? error(404, "Not Found") : route.handle(call);
            } catch (Fail f) {
                reply = error(f.status, f.getMessage());
            } catch (JSONException e) {
                reply = error(422, "Invalid JSON.");
            } catch (Exception e) {
                reply = error(500, String.valueOf(e));
            }
            call.status = reply.status;
            state.requests.add(call);
        }
        for (String[] h : reply.headers) ex.getResponseHeaders().add(h[0], h[1]);
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        boolean empty = body.length == 0 || reply.status == 304 || "HEAD".equals(call.method);
        ex.sendResponseHeaders(reply.status, empty ? -1 : body.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static Reply error(int status, String message) {
        try { return Reply.json(status, "message", message); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static Reply ok() throws JSONException { return Reply.json(200, "ok", true); }

    private static Reply result(String result) throws JSONException { return Reply.json(200, "result", result); }

    // --- quick login ---

    private Reply quickAvailable(Call c) throws JSONException { return Reply.json(200, "available", state.quickLoginAvailable); }

    private Reply quickEnroll(Call c) throws Exception {
        Session s = state.requireSession(c);
        if (!state.quickLoginAvailable) throw new Fail(503, "Quick login is starting.");
        User u = state.users.get(s.userId);
        long now = state.now();
        u.enrollTimes.removeIf(t -> t <= now - 3_600_000L);
        if (u.enrollTimes.size() >= state.maxEnrollsPerHour) throw new Fail(429, "Too Many Attempts.");
        u.enrollTimes.add(now);
        QuickCredential q = state.addQuickCredential(u);
        q.label = c.json().optString("label");
        return Reply.json(200, new JSONObject().put("id", q.id).put("secret", q.secret).put("name", u.name));
    }

    private Reply quickTicket(Call c) throws Exception {
        QuickCredential q = state.requireQuick(c);
        q.secret = hex(32);
        Ticket t = new Ticket(hex(32), q.id, q.userId, state.now() + state.ticketTtlMillis);
        state.tickets.put(t.value, t);
        return Reply.json(200, new JSONObject().put("secret", q.secret).put("ticket", t.value));
    }

    private Reply quickRevoke(Call c) throws Exception {
        state.requireQuick(c).revoked = true;
        return ok();
    }

    private Reply quickRevokeCurrent(Call c) throws Exception {
        Session s = state.requireSession(c);
        QuickCredential q = state.quickCredentials.get(c.json().optString("id"));
        if (q == null || q.userId != s.userId) throw new Fail(404, "Not Found");
        q.revoked = true;
        return ok();
    }

    /** The page the web view opens with a ticket: signs in (new session) or sends back to /login. */
    private Reply quickTicketPage(Call c) {
        Ticket t = state.tickets.get(c.tail);
        if (t == null || t.used || state.now() > t.expiresAt) return new Reply(302, null, null).header("Location", "/login");
        t.used = true;
        User u = state.users.get(t.userId);
        Session s = state.addSession(u);
        return new Reply(302, null, null).header("Location", "/" + u.role + "/dashboard")
                .header("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/; HttpOnly")
                .header("Set-Cookie", XSRF_COOKIE + "=" + s.xsrf + "; Path=/");
    }

    // --- first setup ---

    private Reply desktopConfirmation(Call c) throws Exception {
        Session s = state.requireSession(c);
        state.users.get(s.userId).desktopConfirmation = c.json().optBoolean("enabled", true);
        return ok();
    }

    private Reply setupDone(Call c) throws Exception {
        Session s = state.requireSession(c);
        state.users.get(s.userId).setupDone = true;
        return ok();
    }

    // --- login approvals and alerts ---

    private Approval approval(Call c) throws Fail {
        PushDevice d = state.requireDevice(c);
        Approval a = state.approvals.get(c.tail);
        if (a == null || a.userId != d.userId) throw new Fail(404, "Not Found");
        if ("pending".equals(a.status) && state.now() >= a.expiresAt) a.status = "expired";
        return a;
    }

    private Reply approvalDetails(Call c) throws Exception {
        Approval a = approval(c);
        JSONObject o = new JSONObject().put("id", a.id).put("open", "pending".equals(a.status)).put("status", a.status)
                .put("kind", a.kind).put("operation_label", a.operationLabel).put("browser", a.browser)
                .put("os", a.os).put("ip", a.ip).put("expires_in", Math.max(0L, (a.expiresAt - state.now()) / 1000L));
        if (a.options != null) o.put("options", new JSONArray(a.options));
        return Reply.json(200, o);
    }

    private Reply approvalAnswer(Call c) throws Exception {
        Approval a = approval(c);
        JSONObject in = c.json();
        String decision = in.optString("decision");
        if (!"approve".equals(decision) && !"deny".equals(decision)) throw new Fail(422, "Invalid decision.");
        if (!"pending".equals(a.status)) return result("expired");
        if ("deny".equals(decision)) { a.status = "denied"; return result("denied"); }
        if (a.number.equals(in.optString("number"))) { a.status = "approved"; return result("approved"); }
        // A wrong choice ends the request at once; a typed number gets maxWrongNumbers tries.
        if (a.options != null || ++a.wrongAttempts >= state.maxWrongNumbers) { a.status = "denied"; return result("denied"); }
        return result("wrong");
    }

    private Reply alertAnswer(Call c) throws Exception {
        PushDevice d = state.requireDevice(c);
        Alert a = state.alerts.get(c.tail);
        if (a == null || a.userId != d.userId) throw new Fail(404, "Not Found");
        String action = c.json().optString("action");
        if (!"mine".equals(action) && !"not_mine".equals(action)) throw new Fail(422, "Invalid action.");
        if (!"open".equals(a.status)) return result("already_done");
        if ("mine".equals(action)) { a.status = "mine"; return result("ok"); }
        state.sessions.remove(a.sessionId);
        a.status = "signed_out";
        return result("signed_out");
    }

    // --- lessons ---

    private Lesson lesson(Call c, long userId) throws Fail {
        Lesson l;
        try { l = state.lessons.get(Long.parseLong(c.tail)); } catch (NumberFormatException e) { l = null; }
        if (l == null || (l.studentId != userId && l.instructorId != userId)) throw new Fail(404, "Not Found");
        return l;
    }

    private Reply lessonAction(Call c) throws Exception {
        PushDevice d = state.requireDevice(c);
        Lesson l = lesson(c, d.userId);
        String action = c.json().optString("action");
        if (!Arrays.asList("confirm", "cannot_attend", "on_my_way", "late_10").contains(action)) throw new Fail(422, "Invalid action.");
        long now = state.now();
        if ("completed".equals(l.status) || now >= l.end) return result("closed");
        if (l.actions.contains(action)) return result("already_done");
        if ("cannot_attend".equals(action) && l.start - now < state.freeCancelMillis) return result("too_late");
        l.actions.add(action);
        if ("cannot_attend".equals(action)) l.status = "cancel_requested";
        state.lessonActions.add(new LessonAction(l.id, d.userId, action));
        return result("ok");
    }

    private Reply lessonComplete(Call c) throws Exception {
        PushDevice d = state.requireDevice(c);
        JSONObject in = c.json();
        String op = in.optString("client_op_id"), completedAt = in.optString("completed_at");
        if (op.isEmpty() || completedAt.isEmpty()) throw new Fail(422, "client_op_id and completed_at are required.");
        for (Completion done : state.completions) if (done.clientOpId.equals(op)) throw new Fail(409, "Duplicate operation.");
        Lesson l = lesson(c, d.userId);
        if (l.instructorId != d.userId) throw new Fail(403, "Forbidden");
        state.completions.add(new Completion(l.id, d.id, op, in.optString("notes"), completedAt));
        if ("completed".equals(l.status)) return Reply.json(200, "result", "already_completed");
        l.status = "completed";
        l.notes = in.optString("notes");
        l.completedAt = completedAt;
        return Reply.json(201, "result", "completed");
    }

    // --- offline copy ---

    /** Per user: {data without timestamps, body served, its ETag}; the same data keeps the same body. */
    private final Map<Long, String[]> offlineCopies = new java.util.HashMap<>();

    /**
     * The device user's offline copy (schema 2, as OfflineCopyStore.validate wants it) built from the
     * seeded lessons, listed in time order (the app takes the first one not yet ended as the next).
     * ETag is the quoted SHA-256 hex of the body; a matching If-None-Match gives 304.
     */
    private Reply offlineCopy(Call c) throws Exception {
        PushDevice d = state.requireDevice(c);
        User u = state.users.get(d.userId);
        String role = "instructor".equals(u.role) ? "instruktor" : "osk".equals(u.role) ? "wlasciciel_osk" : "kursant";
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm", Locale.ROOT);
        day.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Warsaw"));
        time.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Warsaw"));
        JSONArray lessons = new JSONArray(), people = new JSONArray();
        java.util.Set<Long> listed = new java.util.HashSet<>();
        List<Lesson> byTime = new ArrayList<>(state.lessons.values());
        byTime.sort(java.util.Comparator.comparingLong(l -> l.start));
        for (Lesson l : byTime) {
            if (l.studentId != u.id && l.instructorId != u.id) continue;
            User student = state.users.get(l.studentId), instructor = state.users.get(l.instructorId);
            lessons.put(new JSONObject().put("id", l.id).put("d", day.format(new java.util.Date(l.start)))
                    .put("s", time.format(new java.util.Date(l.start))).put("e", time.format(new java.util.Date(l.end)))
                    .put("st", l.status).put("stu", student.name).put("ins", instructor.name));
            User other = l.studentId == u.id ? instructor : student;
            if (listed.add(other.id)) people.put(new JSONObject().put("id", other.id).put("name", other.name));
        }
        JSONObject data = new JSONObject().put("schema", 2).put("account", sha256Hex("account:" + u.id))
                .put("role", role).put("school", "OSK360").put("name", u.name).put("lessons", lessons)
                .put("kursant".equals(role) ? "instructors" : "students", people);
        String[] copy = offlineCopies.get(u.id);
        if (copy == null || !copy[0].equals(data.toString())) {
            long generated = state.now() / 1000L;
            String body = new JSONObject(data.toString()).put("generated_at", generated)
                    .put("expires_at", generated + 14 * 86_400L).toString();
            copy = new String[]{data.toString(), body, "\"" + sha256Hex(body) + "\""};
            offlineCopies.put(u.id, copy);
        }
        if (copy[2].equals(c.header("If-None-Match"))) return new Reply(304, null, null).header("ETag", copy[2]);
        return new Reply(200, "application/json", copy[1].getBytes(StandardCharsets.UTF_8)).header("ETag", copy[2]);
    }

    /** Lower-case SHA-256 hex of the UTF-8 bytes of {@code text}. */
    public static String sha256Hex(String text) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new java.math.BigInteger(1, digest));
    }

    // --- command ---

    /** Runs until killed: {@code [port]}; seeds a student and an instructor and prints how to reach them. */
    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        User student = s.state.addUser("Anna Kursantka", "student");
        User instructor = s.state.addUser("Jan Instruktor", "instructor");
        long hour = 3_600_000L, now = System.currentTimeMillis();
        Lesson lesson = s.state.addLesson(student, instructor, now + 48 * hour, now + 50 * hour);
        System.out.println(s.baseUrl);
        for (User u : new User[]{student, instructor}) {
            System.out.println(u.role + " " + u.name + ": cookie " + s.state.addSession(u).cookie()
                    + " push binding " + s.state.addPushDevice(u).binding());
        }
        System.out.println("lesson " + lesson.id + ", approval " + s.state.addApproval(student, "42", "17", "42", "85").id
                + " (number 42), alert " + s.state.addAlert(student).id);
        Thread.currentThread().join();
    }
}
