/*
 * Holds a file's type, its permission strings, a symlink string and a numeric permission value.
 */
package org.norberix.root_checker.utils

data class Permissions(
        var type: String? = null,
        var userPermissions: String? = null,
        var groupPermissions: String? = null,
        var otherPermissions: String? = null,
        var symlink: String? = null,
        var permissions: Int = 0
)
