// Stand-in for androidx.webkit.WebViewFeature (AAR-only library): names the features the androidx.webkit stand-ins implement.
package androidx.webkit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String SAFE_BROWSING_ENABLE = "SAFE_BROWSING_ENABLE";

    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            WEB_MESSAGE_LISTENER, DOCUMENT_START_SCRIPT, SAFE_BROWSING_ENABLE));

    private WebViewFeature() {}

    /**
     * Fixed answer: only these three names give true, whereas androidx.webkit asks the installed
     * WebView.
     */
    public static boolean isFeatureSupported(String feature) {
        return SUPPORTED.contains(feature);
    }
}
