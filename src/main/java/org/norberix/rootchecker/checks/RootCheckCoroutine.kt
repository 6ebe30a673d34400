/*
 * Wraps the view model's suspending check as a function type. The given scope is ignored, so the
 * check runs in the context of whatever launches it.
 */
package org.norberix.rootchecker.checks

import kotlinx.coroutines.CoroutineScope

/**
 * The block that RootInfoFragment launches for Check and Recheck: it runs the view model's check.
 */
class RootCheckCoroutine(private val viewModel: RootInfoViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.check()
    }
}
