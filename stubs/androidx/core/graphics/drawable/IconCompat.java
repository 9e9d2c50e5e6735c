// Stand-in for androidx.core.graphics.drawable.IconCompat (AAR-only library): wraps android.graphics.drawable.Icon.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Icon;

public final class IconCompat {
    private final Icon icon;

    private IconCompat(Icon icon) {
        this.icon = icon;
    }

    /**
     * Needs API 23 here; IconCompat also supports older versions.
     */
    public static IconCompat createWithResource(Context context, int resId) {
        return new IconCompat(Icon.createWithResource(context, resId));
    }

    public Icon toIcon() {
        return icon;
    }
}
