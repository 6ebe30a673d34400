/*
 * Defines the action names the app uses, as unique string constants in a companion object.
 */
package org.norberix.root_checker

interface Action {
    companion object {
        const val ROOT_CHECKER = "org.norberix.root_checker.Action.ROOT_CHECKER"
        const val BATTERY_INFO = "org.norberix.root_checker.Action.BATTERY_INFO"
        const val SAFETY_NET = "org.norberix.root_checker.Action.SAFETY_NET"
    }
}
