package api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import pl.ralbetra.app.ApiResponse;

/** The app's HTTP client for the web app's API (JSON in, status and body out). */
public final class ApiClient {
    /** Base URL of the web app; runs and tests point it at the backend stand-in. */
    public static volatile String baseUrl = System.getProperty("osk360.api.base", "https://driving-school.example");

    private ApiClient() {}

    /**
     * Sends one request; {@code path} is relative to {@link #baseUrl}. Any status is returned with
     * its body, error bodies included.
     */
    public static ApiResponse request(String method, String path, String bodyOrNull,
                                      Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
            }
            if (bodyOrNull != null) {
                byte[] bytes = bodyOrNull.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
            }
            int status = conn.getResponseCode();
            return new ApiResponse(status, read(status >= 400 ? conn.getErrorStream() : conn.getInputStream()));
        } finally {
            conn.disconnect();
        }
    }

    /** Joins the parts into one string (String.join needs API 26). */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) sb.append(part);
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = stream.read(chunk)) != -1; ) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
