// Stand-in for the delayed start of androidx.profileinstaller (AAR-only library; short name): it writes the app's baseline profile; this build ships none, so there is nothing to write.
package profile;

import android.content.Context;

public final class DelayedStart implements Runnable {
    public DelayedStart(Context context, int mode) {
    }

    @Override
    public void run() {
    }
}
