// Stand-in for androidx.core.view.WindowInsetsControllerCompat (AAR-only library): hands on to android.view.WindowInsetsController.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    private final Window window;

    /**
     * The view argument is ignored. androidx keeps it to show and hide the keyboard.
     */
    public WindowInsetsControllerCompat(Window window, View view) {
        this.window = window;
    }

    public void setAppearanceLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void setAppearance(int flag, boolean on) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) controller.setSystemBarsAppearance(on ? flag : 0, flag);
    }
}
