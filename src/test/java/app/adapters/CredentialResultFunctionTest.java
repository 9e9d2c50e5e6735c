/*
 * Checks that CredentialResultFunction case 9, invoked with a CancellationException, returns
 * kotlin Unit and removes the given DelayedRunnable from the handler in the HandlerHolder. The
 * main looper is then advanced past the runnable's delay to show that it never runs.
 */
package app.adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import handlers.HandlerHolder;
import scheduling.DelayedRunnable;

@RunWith(RobolectricTestRunner.class)
public class CredentialResultFunctionTest {
    @Test
    public void case9RemovesThePendingRunnable() {
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambda set a flag that the test reads afterwards.
        boolean[] ran = {false};
        DelayedRunnable pending = new DelayedRunnable(() -> ran[0] = true);
        handler.postDelayed(pending, 1000);
        assertTrue(handler.hasCallbacks(pending));

        Object result = new CredentialResultFunction(9, new HandlerHolder(handler), pending).invoke(new CancellationException());

        assertSame(kotlin.Unit.INSTANCE, result);
        assertFalse(handler.hasCallbacks(pending));
        // Two seconds is past the 1000 ms delay, so a runnable that was still posted would have
        // run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ran[0]);
    }
}
