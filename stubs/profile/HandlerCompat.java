// Stand-in for ProfileInstallerInitializer.Handler28Impl (androidx.profileinstaller, AAR-only; short name): createAsync handed on to Handler.createAsync.
package profile;

import android.os.Handler;
import android.os.Looper;

public final class HandlerCompat {
    private HandlerCompat() {
    }

    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
