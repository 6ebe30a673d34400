/*
 * Mutable holder for one file's parsed permission data. It has public fields that start as null or
 * 0, and the code that parses the file fills them in. RootTool reads the three permission strings
 * from it and joins them. Equality and hashing cover all six fields, so equal objects always hash
 * alike.
 */
package org.norberix.rootchecker.utils;

import kotlin.jvm.internal.Intrinsics;

/**
 * Model class for parsed file permissions.
 */
public final class Permissions {
    public String type = null;
    public String userPermissions = null;
    public String groupPermissions = null;
    public String otherPermissions = null;
    public String symlink = null;
    public int permissions = 0;

    public Permissions() {
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Permissions) {
                Permissions other = (Permissions) o;
                // Strings are compared safely when null, and the permissions number is compared by
                // value.
                if (Intrinsics.areEqual(this.type, other.type) && Intrinsics.areEqual(this.userPermissions, other.userPermissions) && Intrinsics.areEqual(this.groupPermissions, other.groupPermissions) && Intrinsics.areEqual(this.otherPermissions, other.otherPermissions) && Intrinsics.areEqual(this.symlink, other.symlink) && this.permissions == other.permissions)
                    return true;
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // A fresh object, with every string null and permissions 0, hashes to 0. Each step adds 0
        // to a running total of 0.
        int result = this.type != null ? this.type.hashCode() : 0;
        result = 31 * result + (this.userPermissions != null ? this.userPermissions.hashCode() : 0);
        result = 31 * result + (this.groupPermissions != null ? this.groupPermissions.hashCode() : 0);
        result = 31 * result + (this.otherPermissions != null ? this.otherPermissions.hashCode() : 0);
        int withSymlink = result * 31 + (this.symlink != null ? this.symlink.hashCode() : 0);
        // The int is added as it is, without a separate hash.
        result = withSymlink * 31 + this.permissions;
        return result;
    }

    public String toString() {
        return "Permissions(type=" + this.type + ", userPermissions=" + this.userPermissions + ", groupPermissions=" + this.groupPermissions + ", otherPermissions=" + this.otherPermissions + ", symlink=" + this.symlink + ", permissions=" + this.permissions + ")";
    }
}
