// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (AAR-only library): the insets listener ViewCompat takes.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
