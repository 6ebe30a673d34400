/*
 * Installs and removes the thread-local values carried by the ThreadContextElement entries of a
 * coroutine context. threadContextElements folds the context once to learn how many such elements
 * there are. updateThreadContext uses that result to pick one of three shapes of saved state.
 * restoreThreadContext must receive exactly what update returned, together with the same context,
 * to undo it. With several elements the saved values live in a ThreadState indexed by fold order,
 * which is why the update and restore folds must visit the elements identically.
 */
package kotlinx.coroutines.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Sentinel for a context with no ThreadContextElement; restoreThreadContext checks it by identity,
 * so nothing is restored in that case.
 */
private val ZERO = Symbol("ZERO")

/**
 * Fold step for counting. The first element replaces the initial 0, a second turns it into 2,
 * later ones add 1. For three elements: 0, e1, 2, 3.
 */
private val countAll: Function2<Any?, CoroutineContext.Element, Any?> = { countOrElement, element ->
    if (element is ThreadContextElement<*>) {
        // a single element is returned as is, several ones are counted
        val inCount = countOrElement as? Int ?: 1
        if (inCount == 0) element else inCount + 1
    } else countOrElement
}

/**
 * Keeps the first ThreadContextElement found and ignores every later one.
 */
private val findOne: Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> =
    { one, element ->
        one ?: (element as? ThreadContextElement<*>)
    }

/**
 * Saves each element's old value at state.values[state.i], in fold order. The restore fold reads
 * them back by the same index.
 */
private val updateState:
        Function2<ThreadState, CoroutineContext.Element, ThreadState> = { state, element ->
    if (element is ThreadContextElement<*>) {
        // we must update all the ThreadContextElement instances
        @Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
        val element = element as ThreadContextElement<Any?>
        // needs to update all elements!!!
        val oldValue = element.updateThreadContext(state.context) // NOTE oldValue needs to be possibly null
        state.values[state.i++] = oldValue
    }
    state
}

/**
 * Must visit elements in the same order as updateState, so state.i has to start at 0.
 */
private val restoreState:
        Function2<ThreadState, CoroutineContext.Element, ThreadState> = { state, element ->
    if (element is ThreadContextElement<*>) {
        @Suppress("UNCHECKED_CAST")
        element as ThreadContextElement<Any?>
        // NOTE: OLD MAYBE NULL!!!
        element.restoreThreadContext(state.context, state.values[state.i++])
    }
    state
}

/**
 * Returns 0 when the context has no [ThreadContextElement], the element itself
 * when it has exactly one, or the number of such elements otherwise.
 */
internal fun threadContextElements(context: CoroutineContext): Any =
    context.fold(0, countAll)!!

/**
 * If multipleOrThreadContext is null, the elements are counted here. Callers that already hold the
 * fold result can pass it in to skip that fold. The returned value is opaque and must be handed
 * back unchanged to restoreThreadContext.
 */
internal fun updateThreadContext(
    context: CoroutineContext,
    multipleOrThreadContext: Any?
): Any? {
    @Suppress("NAME_SHADOWING")
    val multipleOrThreadContext = multipleOrThreadContext ?: threadContextElements(context)
    // The count decides the shape of the returned state: the sentinel, a ThreadState holding one
    // slot per element, or the single element's raw old value.
    if (multipleOrThreadContext == 0) return ZERO
    // Two or more elements: a fresh ThreadState collects each element's old value. For example,
    // with two elements the count is 2, so the fold calls updateState twice and writes slots 0 and
    // 1.
    if (multipleOrThreadContext is Int) {
        return context.fold(ThreadState(context, multipleOrThreadContext), updateState)
    }
    @Suppress("UNCHECKED_CAST")
    multipleOrThreadContext as ThreadContextElement<Any?>
    // Exactly one element: its old value is returned unwrapped, even when that value is null.
    // restore later finds the same element again with findOne.
    return multipleOrThreadContext.updateThreadContext(context)
}

/**
 * Restores all values in the context for all [ThreadContextElement]
 * in the context.
 */
internal fun restoreThreadContext(
    context: CoroutineContext,
    oldState: Any?
) {
    if (oldState === ZERO) return
    if (oldState is ThreadState) {
        // The same ThreadState was advanced during the update fold, so reading from its current
        // index would go past the saved values.
        oldState.i = 0 // start from the beginning
        context.fold(oldState, restoreState)
        return
    }
    @Suppress("UNCHECKED_CAST")
    val single = context.fold(null, findOne) as ThreadContextElement<Any?>
    single.restoreThreadContext(context, oldState)
}
