// Stand-in for kotlinx.coroutines.Job (coroutines internals under a short name).
package jobs;

public interface Job {
}
