// Stand-in for androidx.core.content.pm.ShortcutInfoCompat and its builder (AAR-only library, minified name t.c_2): becomes an android.content.pm.ShortcutInfo.
package t;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.graphics.drawable.IconCompat;

public final class c_2 {
    /** Context the shortcut belongs to. */
    public Context a;
    /** Shortcut id. */
    public String b;
    /** Intents launched by the shortcut, the last one on top. */
    public Intent[] c;
    /** Short label. */
    public CharSequence d;
    /** Long label. */
    public CharSequence e;
    /** Icon. */
    public IconCompat f;

    public ShortcutInfo toShortcutInfo() {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(a, b).setShortLabel(d).setIntents(c);
        if (e != null && e.length() > 0) builder.setLongLabel(e);
        if (f != null) builder.setIcon(f.toIcon());
        return builder.build();
    }
}
