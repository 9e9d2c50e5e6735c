// Stand-in for androidx.webkit.WebMessageCompat (AAR-only library): a string message posted by a page.
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
