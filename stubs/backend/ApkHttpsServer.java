// Stand-in for the update host https://updates.example (not in this repository): serves the APK bytes a test or run seeds over HTTPS (JDK HttpsServer on 127.0.0.1) with a self-signed certificate for updates.example made by the JDK's keytool.
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app downloads {@code https://updates.example/downloads/ExampleApp.apk?v=<versionCode>}, so a run
 * reaches this server by JVM settings only: a hosts file naming updates.example 127.0.0.1
 * ({@code -Djdk.net.hosts.file}), this server on port 443, and a trust store holding its certificate
 * ({@code -Djavax.net.ssl.trustStore=<keyStore> -Djavax.net.ssl.trustStorePassword=changeit}, or
 * {@code HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory())}).
 * Seed {@link #apk}; put {@link #release} into {@code BackendServer.state.appUpdate}.
 */
public final class ApkHttpsServer {
    public static final String HOST = "updates.example";
    public static final String PATH = "/downloads/ExampleApp.apk";
    public static final String PASSWORD = "changeit";

    /** Bytes served at {@link #PATH} (404 while null). */
    public volatile byte[] apk;
    /** Path and query of every request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final int port;
    public final File keyStore;
    private final HttpsServer server;

    private ApkHttpsServer(int port, File keyStore) throws IOException, GeneralSecurityException {
        this.keyStore = ensureKeyStore(keyStore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(this.keyStore), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            byte[] body = apk;
            if (!"GET".equals(ex.getRequestMethod()) || !PATH.equals(ex.getRequestURI().getPath()) || body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            }
            ex.close();
        });
        this.port = server.getAddress().getPort();
    }

    /** Starts on 127.0.0.1 at {@code port} (443 for the app's URL; 0: a free port), making {@code keyStore} if missing. */
    public static ApkHttpsServer start(int port, File keyStore) throws IOException, GeneralSecurityException {
        ApkHttpsServer s = new ApkHttpsServer(port, keyStore);
        s.server.start();
        return s;
    }

    public void stop() { server.stop(0); }

    /** An SSLContext trusting only this server's certificate. */
    public SSLContext clientContext() throws IOException, GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(keyStore));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls;
    }

    /**
     * Makes {@code file} (PKCS12, password {@link #PASSWORD}) holding a key and a self-signed
     * certificate for updates.example with keytool, unless it exists. The same file is the trust store.
     */
    public static File ensureKeyStore(File file) throws IOException {
        if (file.exists()) return file;
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", HOST, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        try {
            if (p.waitFor() != 0) throw new IOException("keytool: " + new String(out));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return file;
    }

    /** The update info for these bytes as GET /api/mobile/app-update answers it. */
    public static JSONObject release(long versionCode, String versionName, byte[] apk) throws JSONException {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("size_bytes", apk.length).put("sha256", hex.toString());
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, PASSWORD.toCharArray()); }
        return ks;
    }
}
