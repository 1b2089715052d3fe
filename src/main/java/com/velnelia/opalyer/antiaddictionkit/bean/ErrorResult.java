/*
 * Carries a server error message across a Parcel. writeToParcel writes the single string field,
 * and the Parcel constructor, reached through CREATOR.createFromParcel, reads it back.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorResult implements Parcelable {
    private String message;

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.message);
    }

    public ErrorResult() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them, so a new field must go at the same
     * position in both.
     */
    protected ErrorResult(Parcel in) {
        this.message = in.readString();
    }

    public static final Parcelable.Creator<ErrorResult> CREATOR = new Parcelable.Creator<ErrorResult>() {
        @Override
        public ErrorResult createFromParcel(Parcel source) {
            return new ErrorResult(source);
        }

        @Override
        public ErrorResult[] newArray(int size) {
            return new ErrorResult[size];
        }
    };
}
