// Stand-in for the Runnable that kotlinx.coroutines' HandlerContext posts for a delayed resume (coroutines internals under a short name): runs the resume it was given.
package scheduling;

public final class DelayedRunnable implements Runnable {
    private final Runnable resume;

    public DelayedRunnable(Runnable resume) {
        this.resume = resume;
    }

    @Override
    public void run() {
        resume.run();
    }
}
