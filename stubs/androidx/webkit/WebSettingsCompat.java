// Stand-in for androidx.webkit.WebSettingsCompat (AAR-only library): hands on to android.webkit.WebSettings.
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {
    public static final int WEB_AUTHENTICATION_SUPPORT_FOR_APP = 1;

    private WebSettingsCompat() {}

    public static void setSafeBrowsingEnabled(WebSettings settings, boolean enabled) {
        settings.setSafeBrowsingEnabled(enabled);
    }

    /** The platform WebView has no such setting (WEB_AUTHENTICATION is not a supported feature). */
    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
    }
}
