// Stand-in for kotlinx.coroutines.ThreadContextElement (coroutines internals under a short name): a context element that marks thread-local state.
package coroutines

import contexts.Element
import contexts.Key

open class Marker(key: Key) : Element(key)
