/*
 * Carries an error code and message between Android components as a Parcelable. writeToParcel
 * writes the int and then the string. The Parcel constructor must read them back in that same
 * order, or the fields get mixed up. CREATOR is what the platform uses to rebuild instances and
 * arrays.
 */
package org.norberix.rootchecker.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error messaging model which implements {@link Parcelable}.
 */
public class SafetyError implements Parcelable {
    private final int error;
    private final String errorMessage;

    public static final Parcelable.Creator<SafetyError> CREATOR = new Parcelable.Creator<SafetyError>() {
        public SafetyError[] newArray(int size) {
            return new SafetyError[size];
        }

        public SafetyError createFromParcel(Parcel parcel) {
            return new SafetyError(parcel);
        }
    };

    public SafetyError(Parcel parcel) {
        error = parcel.readInt();
        errorMessage = parcel.readString();
    }

    public SafetyError(int error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    /**
     * @return the error code.
     */
    public int getError() {
        return error;
    }

    /**
     * @return the error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(error);
        parcel.writeString(errorMessage);
    }

    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }
}
