// Stand-in for androidx.webkit.WebSettingsCompat (AAR-only library): hands on to android.webkit.WebSettings.
package androidx.webkit;

import android.webkit.WebSettings;

import java.util.Map;
import java.util.WeakHashMap;

public final class WebSettingsCompat {
    public static final int WEB_AUTHENTICATION_SUPPORT_NONE = 0;
    public static final int WEB_AUTHENTICATION_SUPPORT_FOR_APP = 1;

    private static final Map<WebSettings, Integer> WEB_AUTHENTICATION = new WeakHashMap<>();

    private WebSettingsCompat() {}

    public static void setSafeBrowsingEnabled(WebSettings settings, boolean enabled) {
        settings.setSafeBrowsingEnabled(enabled);
    }

    /** The platform WebView has no such setting: the value is only kept (WEB_AUTHENTICATION is not a supported feature). */
    public static synchronized void setWebAuthenticationSupport(WebSettings settings, int support) {
        WEB_AUTHENTICATION.put(settings, support);
    }

    public static synchronized int getWebAuthenticationSupport(WebSettings settings) {
        Integer support = WEB_AUTHENTICATION.get(settings);
        return support == null ? WEB_AUTHENTICATION_SUPPORT_NONE : support;
    }
}
