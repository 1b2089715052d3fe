/*
 * Parcelable holder pairing a type string with an AntiConfig payload so it can be passed between
 * Android components. writeToParcel writes the type and then the config, and the Parcel
 * constructor reads them back in that same order, so the two must stay aligned when fields are
 * added. CREATOR is the entry Android uses to rebuild instances and arrays.
 */
package com.lanvilia.alone.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnelia.opalyer.antiaddictionkit.bean.AntiConfig;

public class AntiAddictionConfigWrapper implements Parcelable {
    private String type;
    private AntiConfig data;

    public AntiAddictionConfigWrapper() {
    }

    public AntiConfig getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public void setData(AntiConfig data) {
        this.data = data;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeParcelable(this.data, flags);
    }

    protected AntiAddictionConfigWrapper(Parcel in) {
        this.type = in.readString();
        // The AntiConfig class loader lets the nested parcelable be resolved; a null data field
        // reads back as null.
        this.data = in.readParcelable(AntiConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<AntiAddictionConfigWrapper> CREATOR = new Parcelable.Creator<AntiAddictionConfigWrapper>() {
        @Override
        public AntiAddictionConfigWrapper createFromParcel(Parcel source) {
            return new AntiAddictionConfigWrapper(source);
        }

        @Override
        public AntiAddictionConfigWrapper[] newArray(int size) {
            return new AntiAddictionConfigWrapper[size];
        }
    };
}
