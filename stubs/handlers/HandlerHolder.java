// Stand-in for kotlinx.coroutines.android.HandlerContext (coroutines internals under a short name): a dispatcher posting to an Android Handler.
package handlers;

import android.os.Handler;

public final class HandlerHolder {
    public final Handler handler;

    public HandlerHolder(Handler handler) {
        this.handler = handler;
    }
}
