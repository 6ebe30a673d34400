/*
 * Value object with an su binary's owner, access, sePolicy, version and the list of paths where su
 * was found. The six-argument constructor imitates default arguments. Each bit of the mask
 * replaces one argument with an empty string or a new empty list. The two shorter constructors
 * pass fixed masks to it.
 */
package org.norberix.rootchecker.checks;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class SuDetails {
    CharSequence suOwner;
    CharSequence suAccess;
    CharSequence sePolicy;
    CharSequence suVersion;

    private List<String> suPathList;

    private SuDetails(CharSequence suOwner, List<String> suPathList, CharSequence suAccess, CharSequence sePolicy, CharSequence suVersion) {
        this.suOwner = suOwner;
        this.suPathList = suPathList;
        this.suAccess = suAccess;
        this.sePolicy = sePolicy;
        this.suVersion = suVersion;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof SuDetails) {
                SuDetails other = (SuDetails) o;
                // The path lists are compared with List.equals, so the same paths in a different
                // order are not equal.
                if (Intrinsics.areEqual(this.suOwner, other.suOwner) && Intrinsics.areEqual(this.suPathList, other.suPathList) && Intrinsics.areEqual(this.suAccess, other.suAccess) && Intrinsics.areEqual(this.sePolicy, other.sePolicy) && Intrinsics.areEqual(this.suVersion, other.suVersion))
                    return true;
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        int result = this.suOwner != null ? this.suOwner.hashCode() : 0;
        result = result * 31 + (this.suPathList != null ? this.suPathList.hashCode() : 0);
        result = result * 31 + (this.suAccess != null ? this.suAccess.hashCode() : 0);
        result = result * 31 + (this.sePolicy != null ? this.sePolicy.hashCode() : 0);
        result = result * 31 + (this.suVersion != null ? this.suVersion.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "SuDetails(suOwner=" + this.suOwner + ", suPathList=" + this.suPathList + ", suAccess=" + this.suAccess + ", sePolicy=" + this.sePolicy + ", suVersion=" + this.suVersion + ")";
    }

    /**
     * Mask 31 sets all five bits, so every field gets its default: four empty strings and a new
     * empty list, never null.
     */
    public SuDetails() {
        this(null, null, null, null, null,31);
    }

    /**
     * Mask 29 keeps the su paths and gives every other field an empty default.
     */
    public SuDetails(List<String> suPathList) {
        // Bit 2 is clear, so a null list passed in stays null.
        this(null, suPathList, null, null, null, 29);
    }

    // Each set bit in the mask replaces the matching argument with its default value
    public SuDetails(CharSequence suOwner, List<String> suPathList, CharSequence suAccess, CharSequence sePolicy, CharSequence suVersion, int mask) {
        // Bits 1, 2, 4, 8 and 16 match the five arguments in order, and higher bits are ignored.
        // With mask 6 (2|4), only suPathList and suAccess are replaced.
        this(
                (mask & 1) != 0 ? "" : suOwner,
                (mask & 2) != 0 ? new ArrayList<>() : suPathList,
                (mask & 4) != 0 ? "" : suAccess,
                (mask & 8) != 0 ? "" : sePolicy,
                (mask & 16) != 0 ? "" : suVersion
        );
    }
}
