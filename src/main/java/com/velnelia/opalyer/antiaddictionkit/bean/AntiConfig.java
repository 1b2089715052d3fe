/*
 * Holds a set of configuration values (style, two picture paths, display text, wIndex, zoom, plus
 * integer width and height) and lets them cross component boundaries as a Parcel. Instances are
 * filled through the setters. writeToParcel and the Parcel constructor must keep the same field
 * order, because a Parcel stores values without their names.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AntiConfig implements Parcelable {
    private String style;
    private String loginPicPath;
    private String ageTipPicPath;
    private String showText;
    private String wIndex;
    private int width;
    private int height;
    private String zoom;

    public String getAgeTipPicPath() {
        return ageTipPicPath;
    }

    public int getHeight() {
        return height;
    }

    public String getLoginPicPath() {
        return loginPicPath;
    }

    public String getShowText() {
        return showText;
    }

    public String getStyle() {
        return style;
    }

    public int getWidth() {
        return width;
    }

    public String getZoom() {
        return zoom;
    }

    public String getwIndex() {
        return wIndex;
    }

    public void setAgeTipPicPath(String ageTipPicPath) {
        this.ageTipPicPath = ageTipPicPath;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLoginPicPath(String loginPicPath) {
        this.loginPicPath = loginPicPath;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setZoom(String zoom) {
        this.zoom = zoom;
    }

    public void setwIndex(String wIndex) {
        this.wIndex = wIndex;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the first five strings, then the two ints, then zoom. A new field must go in at
        // the same position here and in the Parcel constructor, or every later value is read into
        // the wrong field.
        dest.writeString(this.style);
        dest.writeString(this.loginPicPath);
        dest.writeString(this.ageTipPicPath);
        dest.writeString(this.showText);
        dest.writeString(this.wIndex);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.zoom);
    }

    public AntiConfig() {
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them. A mismatch raises no error
     * but shifts the values; for example, reading width before wIndex would take part of a
     * string's bytes as an int.
     */
    protected AntiConfig(Parcel in) {
        this.style = in.readString();
        this.loginPicPath = in.readString();
        this.ageTipPicPath = in.readString();
        this.showText = in.readString();
        this.wIndex = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.zoom = in.readString();
    }

    /**
     * Android's Parcel framework finds this creator by the name CREATOR and uses it to rebuild
     * single instances and arrays.
     */
    public static final Parcelable.Creator<AntiConfig> CREATOR = new Parcelable.Creator<AntiConfig>() {
        @Override
        public AntiConfig createFromParcel(Parcel source) {
            return new AntiConfig(source);
        }

        @Override
        public AntiConfig[] newArray(int size) {
            // Only allocates the array; its slots stay null until the framework fills them.
            return new AntiConfig[size];
        }
    };
}
