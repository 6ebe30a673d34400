@file:JvmName("p")

package kotlinx.coroutines.a

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Sentinel for a context with no ThreadContextElement; b() checks it by identity, so nothing is
 * restored in that case.
 */
private val a_5 = n("ZERO")

/**
 * Fold step for counting. The first element replaces the initial 0, a second turns it into 2,
 * later ones add 1. For three elements: 0, e1, 2, 3.
 */
private val b_4: Function2<Any?, CoroutineContext.Element, Any?> = { countOrElement, element ->
    if (element is ThreadContextElement<*>) {
        // a single element is returned as is, several ones are counted
        val s = (countOrElement as? Int ?: 1)
        if (s == 0) element else s + 1
    } else countOrElement
}

/**
 * Keeps the first ThreadContextElement found and ignores every later one.
 */
private val c_4: Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> =
    { one, element ->
        one ?: (element as? ThreadContextElement<*>)
    }

/**
 * Saves each element's old value at state.a[state.b], in fold order. The restore fold reads them
 * back by the same index.
 */
private val d_3:
        Function2<t, CoroutineContext.Element, t> = { state, element ->
    if (element is ThreadContextElement<*>) {
        // we must update all the ThreadContextElement instances
        @Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
        val element = element as ThreadContextElement<Any?>
        // needs to update all elements!!!
        val oldValue = element.updateThreadContext(state.c_4) // NOTE oldValue needs to be possibly null
        state.a[state.b++] = oldValue
    }
    state
}

/**
 * Must visit elements in the same order as d_3, so state.b has to start at 0.
 */
private val e:
        Function2<t, CoroutineContext.Element, t> = { state, element ->
    if (element is ThreadContextElement<*>) {
        @Suppress("UNCHECKED_CAST")
        element as ThreadContextElement<Any?>
        // NOTE: OLD MAYBE NULL!!!
        element.restoreThreadContext(state.c_4, state.a[state.b++])
    }
    state
}

/**
 * Returns 0 when the context has no [ThreadContextElement], the element itself
 * when it has exactly one, or the number of such elements otherwise.
 */
internal fun a(context: CoroutineContext): Any =
    context.fold(0, b_4)!!

internal fun a(
    context: CoroutineContext,
    multipleOrThreadContext: Any?
): Any? {
    @Suppress("NAME_SHADOWING")
    val multipleOrThreadContext = multipleOrThreadContext ?: a(context)
    // The count decides the shape of the returned state: the sentinel, a t holding one slot per
    // element, or the single element's raw old value.
    if (multipleOrThreadContext == 0) return a_5
    if (multipleOrThreadContext is Int) {
        return context.fold(t(context, multipleOrThreadContext), d_3)
    }
    @Suppress("UNCHECKED_CAST")
    multipleOrThreadContext as ThreadContextElement<Any?>
    return multipleOrThreadContext.updateThreadContext(context)
}

/**
 * Restores all values in the context for all [ThreadContextElement]
 * in the context.
 */
internal fun b(
    context: CoroutineContext,
    oldState: Any?
) {
    if (oldState === a_5) return
    if (oldState is t) {
        // The same t was advanced during the update fold, so reading from its current index would
        // go past the saved values.
        oldState.b = 0 // start from the beginning
        context.fold(oldState, e)
        return
    }
    @Suppress("UNCHECKED_CAST")
    val single = context.fold(null, c_4) as ThreadContextElement<Any?>
    single.restoreThreadContext(context, oldState)
}
