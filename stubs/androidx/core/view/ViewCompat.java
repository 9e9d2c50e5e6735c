// Stand-in for androidx.core.view.ViewCompat (AAR-only library): hands on to android.view.View.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {}

    /**
     * Calls the platform listener, so this needs API 20; ViewCompat does nothing on older
     * versions.
     */
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
