// Stand-in for androidx.core.content.pm.ShortcutManagerCompat (AAR-only library, minified name t.e_2): hands on to android.content.pm.ShortcutManager.
package t;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public final class e_2 {
    private e_2() {}

    /** setDynamicShortcuts: the given shortcuts replace every dynamic shortcut the app had published. */
    public static boolean r(List<c_2> shortcuts, Context context) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) return false;
        List<ShortcutInfo> infos = new ArrayList<>();
        for (c_2 shortcut : shortcuts) infos.add(shortcut.toShortcutInfo());
        return manager.setDynamicShortcuts(infos);
    }
}
