/*
 * Drives TaskDispatcher through kinds 0, 1, 3 and 8 against Provider, ResultHolder, SubscriberTask
 * and ExecutorGuard. Kind 0 gives a Provider its result once and passes it to a waiting handler.
 * Kind 1 adds a Result to a ResultHolder. Kind 3 runs a Callable and completes a SubscriberTask
 * with its outcome. Kind 8 is the wrapper ExecutorGuard gives its executor, and it lets the next
 * queued command start even when the current one throws.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import executor.ExecutorGuard;
import inject.Result;
import taskapi.SubscriberTask;

public class TaskDispatcherTest {
    @Test
    public void kind0ProvidesOnceToTheWaitingHandler() {
        Provider<Object> provider = new Provider<>();
        List<Result<Object>> handed = new ArrayList<>();
        // A handler is already waiting, so kind 0 must hand it the result and clear it.
        provider.pendingHandler = handed::add;
        Result<Object> result = () -> "value";
        new TaskDispatcher(0, provider, result).run();
        assertSame(result, provider.delegate);
        assertNull(provider.pendingHandler);
        assertEquals(List.of(result), handed);
        assertEquals("value", provider.get());

        // A second provide is rejected with this exact message and leaves the first delegate in
        // place.
        IllegalStateException again = assertThrows(IllegalStateException.class,
                () -> new TaskDispatcher(0, provider, (Result<Object>) () -> "other").run());
        assertEquals("provide() can be called only once.", again.getMessage());
        assertSame(result, provider.delegate);
    }

    @Test
    public void kind1KeepsProvidersUntilResolvedThenValues() {
        ResultHolder<Object> holder = new ResultHolder<>();
        Result<Object> first = () -> "first";
        new TaskDispatcher(1, holder, first).run();
        // Before any get(), the holder keeps the Result objects themselves rather than their
        // values.
        assertEquals(Set.of(first), holder.providers);

        // get() resolves the stored Results into values. After that, a kind-1 run adds its value
        // directly, so the set becomes {"first", "second"}.
        assertEquals(Set.of("first"), holder.get());
        new TaskDispatcher(1, holder, (Result<Object>) () -> "second").run();
        assertEquals(Set.of("first", "second"), holder.get());
    }

    @Test
    public void kind3CompletesWithValueOrExceptionButNotError() {
        SubscriberTask ok = new SubscriberTask();
        new TaskDispatcher(3, (java.util.concurrent.Callable<Object>) () -> "done", ok).run();
        assertEquals("done", ok.task.getResult());

        SubscriberTask failed = new SubscriberTask();
        Exception boom = new Exception("boom");
        // A checked exception fails the task, and getResult rethrows it wrapped in a
        // RuntimeException whose cause is the same object.
        new TaskDispatcher(3, (java.util.concurrent.Callable<Object>) () -> { throw boom; }, failed).run();
        assertFalse(failed.task.isSuccessful());
        assertSame(boom, assertThrows(RuntimeException.class, failed.task::getResult).getCause());

        SubscriberTask unset = new SubscriberTask();
        // An Error is not caught: it escapes run() and leaves the task incomplete, so getResult
        // throws IllegalStateException.
        assertThrows(AssertionError.class,
                () -> new TaskDispatcher(3, (java.util.concurrent.Callable<Object>) () -> { throw new AssertionError(); }, unset).run());
        assertThrows(IllegalStateException.class, unset.task::getResult);
    }

    @Test
    public void kind8SchedulesTheNextTaskEvenWhenOneThrows() {
        List<Runnable> started = new ArrayList<>();
        ExecutorGuard guard = new ExecutorGuard(started::add);
        boolean[] secondRan = {false};
        guard.execute(() -> { throw new IllegalArgumentException("first"); });
        guard.execute(() -> secondRan[0] = true);
        // Only the first command reaches the executor. The second waits in the guard until the
        // first finishes.
        assertEquals(1, started.size());
        assertTrue(started.get(0) instanceof TaskDispatcher);

        // The first command's exception escapes the wrapper, yet by then the second wrapper has
        // been handed to the executor.
        assertThrows(IllegalArgumentException.class, started.get(0)::run);
        assertEquals(2, started.size());
        started.get(1).run();
        assertTrue(secondRan[0]);
    }
}
