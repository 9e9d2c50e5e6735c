// Stand-in for androidx.webkit.WebViewCompat (AAR-only library): keeps message listeners and document-start scripts per WebView in public lists (a WebView under test renders nothing, so a test delivers page messages to the kept listener).
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                           JavaScriptReplyProxy replyProxy);
    }

    /** One addWebMessageListener call. */
    public static final class MessageListenerRegistration {
        public final WebView webView;
        public final String jsObjectName;
        public final Set<String> allowedOriginRules;
        public final WebMessageListener listener;

        MessageListenerRegistration(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                    WebMessageListener listener) {
            this.webView = webView;
            this.jsObjectName = jsObjectName;
            this.allowedOriginRules = allowedOriginRules;
            this.listener = listener;
        }
    }

    /** One addDocumentStartJavaScript call. */
    public static final class DocumentStartScript {
        public final WebView webView;
        public final String script;
        public final Set<String> allowedOriginRules;

        DocumentStartScript(WebView webView, String script, Set<String> allowedOriginRules) {
            this.webView = webView;
            this.script = script;
            this.allowedOriginRules = allowedOriginRules;
        }
    }

    public static final List<MessageListenerRegistration> MESSAGE_LISTENERS =
            Collections.synchronizedList(new ArrayList<>());
    public static final List<DocumentStartScript> DOCUMENT_START_SCRIPTS =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * androidx.webkit injects jsObjectName into matching frames; this stub only records the
     * listener in MESSAGE_LISTENERS.
     */
    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                             WebMessageListener listener) {
        MESSAGE_LISTENERS.add(new MessageListenerRegistration(webView, jsObjectName, allowedOriginRules, listener));
    }

    /**
     * androidx.webkit returns a ScriptHandler and runs the script in the page; this stub returns
     * nothing and only records the call.
     */
    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        DOCUMENT_START_SCRIPTS.add(new DocumentStartScript(webView, script, allowedOriginRules));
    }
}
