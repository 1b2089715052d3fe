/*
 * Generic envelope for a server reply: a success flag, an integer code, two possible sources of
 * error text and a typed payload. HttpUtil parses replies into it, and toNetCallback reads isOk,
 * getData, getCode and getErrorMsg to choose between success and failure. It can also travel
 * through a Parcel.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseResult<T> implements Parcelable {
   private boolean isOk;
   private ErrorResult message;
   private String msg;
   private int code;
   private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    /**
     * Chooses the error text with msg first. A non-empty msg is returned as is; otherwise the
     * ErrorResult's non-empty text is used; otherwise the result is null. For example, msg "" with
     * message text "timeout" gives "timeout".
     */
    public String getErrorMsg()
    {
        if(msg!=null&&!msg.isEmpty())
        {
            return msg;
        }
        if(message!=null&&message.getMessage()!=null&&!message.getMessage().isEmpty())
        {
            return message.getMessage();
        }
        return null;
    }

    public ErrorResult getMessage() {
        return message;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isOk() {
        return isOk;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setMessage(ErrorResult message) {
        this.message = message;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(this.isOk ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.message, flags);
        dest.writeString(this.msg);
        dest.writeInt(this.code);
        // writeValue tags the value with its runtime type, so data must be a type that
        // Parcel.writeValue supports, or writing fails.
        dest.writeValue(this.data);
    }

    public BaseResult() {
    }

    protected BaseResult(Parcel in) {
        this.isOk = in.readByte() != 0;
        this.message = in.readParcelable(ErrorResult.class.getClassLoader());
        this.msg = in.readString();
        this.code = in.readInt();
        // The cast is unchecked: the object's real type comes from the tag in the Parcel, not from
        // T.
        this.data = (T) in.readValue(BaseResult.class.getClassLoader());
    }

    public static final Parcelable.Creator<BaseResult> CREATOR = new Parcelable.Creator<BaseResult>() {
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
