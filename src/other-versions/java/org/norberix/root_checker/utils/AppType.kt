/*
 * The two app editions, PRO and FREE.
 */
package org.norberix.root_checker.utils

enum class AppType {
    PRO, FREE
}
