// Stand-in for androidx.core.view.WindowCompat (AAR-only library): hands on to android.view.Window.
package androidx.core.view;

import android.view.Window;

public final class WindowCompat {
    private WindowCompat() {}

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
