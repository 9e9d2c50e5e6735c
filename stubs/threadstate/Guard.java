// Stand-in for kotlinx.coroutines.internal.ThreadState (coroutines internals under a short name): the state a context fold passes along.
package threadstate;

public final class Guard {
}
