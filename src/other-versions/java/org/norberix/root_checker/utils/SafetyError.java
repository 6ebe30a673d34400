/*
 * Immutable error code and message that Android can pass between components as a Parcelable.
 */
package org.norberix.root_checker.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class SafetyError implements Parcelable {

    private final int error;
    private final String errorMessage;

    public SafetyError(int error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    /**
     * Reads the int and then the string, the order writeToParcel writes them, so the two must
     * change together.
     */
    public SafetyError(Parcel in) {
        error = in.readInt();
        errorMessage = in.readString();
    }

    /**
     * Android's Parcelable machinery uses this to rebuild instances and arrays.
     */
    public static final Creator<SafetyError> CREATOR = new Creator<SafetyError>() {
        @Override
        public SafetyError createFromParcel(Parcel in) {
            return new SafetyError(in);
        }

        @Override
        public SafetyError[] newArray(int size) {
            return new SafetyError[size];
        }
    };

    public int getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(error);
        dest.writeString(errorMessage);
    }
}
