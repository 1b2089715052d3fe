/*
 * Carries a date string, an integer status and a long timestamp, and moves them through a Parcel
 * in that order.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class HolidayResult implements Parcelable {

    private String date;
    private int status;
    private long timeStamp;

    public String getDate() {
        return date;
    }

    public int getStatus() {
        return status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes date, status, then timeStamp, the same order the Parcel constructor reads them.
        dest.writeString(this.date);
        dest.writeInt(this.status);
        dest.writeLong(this.timeStamp);
    }

    /**
     * This is the only constructor and it reads from a Parcel, so code here creates instances only
     * through CREATOR.
     */
    protected HolidayResult(Parcel in) {
        this.date = in.readString();
        this.status = in.readInt();
        this.timeStamp = in.readLong();
    }

    public static final Parcelable.Creator<HolidayResult> CREATOR = new Parcelable.Creator<HolidayResult>() {
        @Override
        public HolidayResult createFromParcel(Parcel source) {
            return new HolidayResult(source);
        }

        @Override
        public HolidayResult[] newArray(int size) {
            return new HolidayResult[size];
        }
    };
}
