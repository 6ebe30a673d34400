/*
 * Holds the outcome of a root check as a value object. Its fields are package-private, so code in
 * this package fills them in after construction. Equality, hashing and text output all cover the
 * same eight fields. The public no-arg constructor seeds placeholder text, so a result that is
 * never filled in still prints readable values.
 */
package org.norberix.rootchecker.checks;

import kotlin.jvm.internal.Intrinsics;

/**
 * The result model.
 */
public final class RootCheckResult {
    CharSequence suPath;
    SuDetails suDetails;
    private String su;
    boolean hasAccess;
    String uid;
    boolean suAvailable;
    ToolSelection utils;
    String envPath;

    /**
     * A new result starts with hasAccess true and suAvailable false; utils and suDetails stay null
     * until set.
     */
    private RootCheckResult(final String su,
                    final String uid,
                    final String envPath,
                    final CharSequence suPath
    ) {
        this.su = su;
        this.hasAccess = true;
        this.uid = uid;
        this.suAvailable = false;
        this.utils = null;
        this.envPath = envPath;
        this.suPath = suPath;
        this.suDetails = null;
    }

    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RootCheckResult) {
                RootCheckResult other = (RootCheckResult) o;
                // Intrinsics.areEqual compares two values safely when either is null. A null field
                // therefore equals only a null field, and any non-null fields are compared with
                // equals.
                if (Intrinsics.areEqual(this.su, other.su) && this.hasAccess == other.hasAccess && Intrinsics.areEqual(this.uid, other.uid) && this.suAvailable == other.suAvailable && Intrinsics.areEqual(this.utils, other.utils) && Intrinsics.areEqual(this.envPath, other.envPath) && Intrinsics.areEqual(this.suPath, other.suPath) && Intrinsics.areEqual(this.suDetails, other.suDetails))
                    return true;
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // This covers the same fields as equals, so equal results always hash alike. A null field
        // adds 0 and each boolean adds 1 or 0 before the next multiply by 31.
        int result = this.su != null ? this.su.hashCode() : 0;
        result = (result * 31 + (hasAccess?1:0)) * 31 + (this.uid != null ? this.uid.hashCode() : 0);
        result = (result * 31 + (this.suAvailable?1:0)) * 31 + (this.utils != null ? this.utils.hashCode() : 0);
        result = result * 31 + (this.envPath != null ? this.envPath.hashCode() : 0);
        result = result * 31 + (this.suPath != null ? this.suPath.hashCode() : 0);
        result = result * 31 + (this.suDetails != null ?this.suDetails.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "Result(su=" + this.su + ", hasAccess=" + (this.hasAccess ?"true":"false") + ", uid=" + this.uid + ", suAvailable=" + (this.suAvailable?"true":"false") + ", utils=" + this.utils + ", envPath=" + this.envPath + ", suPath=" + this.suPath + ", suDetails=" + this.suDetails + ")";
    }

    public RootCheckResult() {
        // Placeholders: su "su not found", uid "uid", envPath empty and suPath "supath".
        this("su not found", "uid", "", "supath");
    }
}
