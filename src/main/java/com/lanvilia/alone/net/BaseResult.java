/*
 * Parcelable result envelope with a success flag, an ErrorResult, a message and a numeric code;
 * the type parameter T is not used by any field. writeToParcel and the Parcel constructor handle
 * the fields in the same order, which must stay matched.
 */
package com.lanvilia.alone.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnelia.opalyer.antiaddictionkit.bean.ErrorResult;

public class BaseResult<T> implements Parcelable {

    private boolean success;
    private ErrorResult error;
    private String message;
    private int code;

    public BaseResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as a byte, 1 for true and 0 for false; on reading, any non-zero byte
        // counts as true.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.error, flags);
        dest.writeString(this.message);
        dest.writeInt(this.code);
    }

    protected BaseResult(Parcel in) {
        this.success = in.readByte() != 0;
        this.error = in.readParcelable(ErrorResult.class.getClassLoader());
        this.message = in.readString();
        this.code = in.readInt();
    }

    /**
     * The raw BaseResult type is used here, so rebuilt instances carry no type argument.
     */
    public static final Creator<BaseResult> CREATOR = new Creator<BaseResult>() {
        @Override
        public BaseResult createFromParcel(Parcel source) {
            return new BaseResult(source);
        }

        @Override
        public BaseResult[] newArray(int size) {
            return new BaseResult[size];
        }
    };
}
