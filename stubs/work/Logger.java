// Stand-in for androidx.work.Logger (AAR-only library; short name): get = tagWithPrefix, "WM-" and at most 20 characters of the tag.
package work;

public final class Logger {
    private Logger() {
    }

    public static String get(String tag) {
        return "WM-" + (tag.length() > 20 ? tag.substring(0, 20) : tag);
    }
}
