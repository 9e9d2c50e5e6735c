// Stand-in for kotlin.coroutines.CoroutineContext and its parts (stdlib internals under short names): keyed elements that fold, combine and drop by key.
package contexts

import app.adapters.BinaryOpAdapter

/** CoroutineContext.Key. */
interface Key

/** CoroutineContext. */
interface Context2 {
    fun get(key: Key): Element?

    /** Applies operation to initial and each element, leftmost (oldest) first. */
    fun fold(initial: Any?, operation: Function2<Any?, Any?, Any?>): Any?

    fun minusKey(key: Key): Context2

    /** Elements of context replace those of the same key here; the interceptor stays outermost (BinaryOpAdapter kind 9). */
    fun plus(context: Context2): Context2 =
        if (context === EmptyContext) this else context.fold(this, BinaryOpAdapter(9)) as Context2
}

/** CoroutineContext.Element: a context of one element under its key. */
abstract class Element(private val key: Key) : Context2 {
    fun getKey(): Key = key

    override fun get(key: Key): Element? = if (this.key == key) this else null

    override fun fold(initial: Any?, operation: Function2<Any?, Any?, Any?>): Any? = operation.invoke(initial, this)

    override fun minusKey(key: Key): Context2 = if (this.key == key) EmptyContext else this
}

/** EmptyCoroutineContext. */
object EmptyContext : Context2 {
    override fun get(key: Key): Element? = null

    override fun fold(initial: Any?, operation: Function2<Any?, Any?, Any?>): Any? = initial

    override fun minusKey(key: Key): Context2 = this

    override fun plus(context: Context2): Context2 = context

    override fun toString(): String = "EmptyContext"
}

/** CombinedContext: element added on top of left. */
class Combined(val element: Element, val left: Context2) : Context2 {
    override fun get(key: Key): Element? = element.get(key) ?: left.get(key)

    override fun fold(initial: Any?, operation: Function2<Any?, Any?, Any?>): Any? = operation.invoke(left.fold(initial, operation), element)

    override fun minusKey(key: Key): Context2 {
        if (element.get(key) != null) return left
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> Combined(element, newLeft)
        }
    }

    /** "[A, B]", built by BinaryOpAdapter kind 8. */
    override fun toString(): String = "[" + fold("", BinaryOpAdapter(8)) + "]"
}

/** ContinuationInterceptor.Key. */
object Key2 : Key

/** ContinuationInterceptor: the element under Key2. */
open class Found : Element(Key2)
