/*
 * Boots the app once for a look at its start: display size and density are fixed, the network is
 * online unless start.offline is set, and the start intent comes from start.url. After the page
 * callbacks it prints the overlays, open dialogs, started activities and the bridge's state reply,
 * then draws the window and open dialogs into one PNG. The only checks are that the PNG has bytes
 * and that exactly one bridge reply was posted.
 */
package pl.ralbetra.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import api.ApiClient;
import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README "Start"): the app in its host with the backend stand-in running. Does the host's
 * part: launches MainActivity with the launcher intent or the deep link in -Dstart.url, plays the
 * WebView's page callbacks for the URL the app loaded, prints what the app did and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test public void start() throws Exception {
        // Fixed qualifiers give the same window size, and so the same screenshot size, on every
        // run.
        RuntimeEnvironment.setQualifiers("w360dp-h760dp-xhdpi");
        BackendServer server = BackendServer.start();
        ApiClient.baseUrl = server.baseUrl;
        MainActivityTest.network(!Boolean.getBoolean("start.offline"));
        String link = System.getProperty("start.url", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = MainActivity.webViewOf(activity);
        // The callbacks use whatever URL the app chose to load, which depends on the intent, the
        // network and any saved state.
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("start: " + intent + "\npage loaded: " + url);
        ViewGroup root = MainActivity.rootContainerOf(activity);
        // Index 0 is skipped; only the root's later children are printed as overlays.
        for (int i = 1; i < root.getChildCount(); i++) System.out.println("overlay: " + text(root.getChildAt(i)));
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) System.out.println("dialog: " + text(d.getWindow().getDecorView()));
        // Drains the queue of started activities, printing each intent once.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("started: " + i);
        JavaScriptReplyProxy proxy = new JavaScriptReplyProxy();
        // The state request goes only to listeners registered for this activity's WebView.
        for (WebViewCompat.MessageListenerRegistration r : WebViewCompat.MESSAGE_LISTENERS)
            if (r.webView == web) r.listener.onPostMessage(web, new WebMessageCompat("{\"action\":\"state\"}"),
                    Uri.parse("https://driving-school.example"), true, proxy);
        System.out.println("bridge state: " + proxy.posted);
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view; dialogs are drawn afterwards onto the
        // same canvas, so they land on top at its origin.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.getWindow().getDecorView().draw(canvas);
        File png = new File("target/start.png");
        // The quality value is ignored for PNG; the target directory must already exist or the
        // stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
        // One posted reply means the bridge answered the state request exactly once.
        assertTrue(png.length() > 0 && proxy.posted.size() == 1);
    }

    /** The texts a view shows, in order. */
    static String text(View view) {
        // A TextView, Buttons included, returns its own text with a separator and is not searched
        // further; a group joins its children's texts depth-first, and any other view gives an
        // empty string.
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
