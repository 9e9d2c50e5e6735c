// Stand-in for kotlin.coroutines.Continuation (minified d2.c_2): the completion a suspend lambda is bound to.
package d2;

public interface c_2 {
}
