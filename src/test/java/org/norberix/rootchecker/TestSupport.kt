package org.norberix.rootchecker

import androidx.core.content.FileProvider

/**
 * Robolectric gives every test its own data directory, while FileProvider keeps the paths of the
 * first one it met in a static cache: a test that shares a file forgets them first.
 */
fun forgetFileProviderPaths() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
