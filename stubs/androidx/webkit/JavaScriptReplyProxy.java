// Stand-in for androidx.webkit.JavaScriptReplyProxy (AAR-only library): keeps every reply the app posts back to the page in `posted`.
package androidx.webkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JavaScriptReplyProxy {
    /** Messages posted back to the page, oldest first. */
    public final List<String> posted = Collections.synchronizedList(new ArrayList<>());

    public void postMessage(String message) {
        posted.add(message);
    }
}
