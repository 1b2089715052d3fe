/*
 * Holds an account's login data (numeric ids, name, birthday, age, a timestamp, password, token
 * and two status integers) with getters and setters. It also has a Parcel form. authToken, status
 * and hasReportRole have getters but no setters here.
 */
package com.velnelia.opalyer.antiaddictionkit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResult implements Parcelable {

    private int age;
    private int uid;
    private long time;
    private String loginName;
    private String birthday;
    private String uuid;
    private String loginPassword;
    private String authToken;
    private int status;
    private int hasReportRole;

    public String getAuthToken() {
        return authToken;
    }

    public int getHasReportRole() {
        return hasReportRole;
    }

    public int getStatus() {
        return status;
    }

    public int getAge() {
        return age;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public long getTime() {
        return time;
    }

    public int getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel form carries age, uid and time first, then loginName, birthday, uuid and
        // loginPassword. The Parcel constructor reads in this same order, so a field added to one
        // must be added at the same position in the other.
        dest.writeInt(this.age);
        dest.writeInt(this.uid);
        dest.writeLong(this.time);
        dest.writeString(this.loginName);
        dest.writeString(this.birthday);
        dest.writeString(this.uuid);
        dest.writeString(this.loginPassword);
    }

    public LoginResult() {
    }

    /**
     * Fields that the Parcel form does not carry keep Java defaults after rebuilding: 0 for ints
     * and null for Strings.
     */
    protected LoginResult(Parcel in) {
        this.age = in.readInt();
        this.uid = in.readInt();
        this.time = in.readLong();
        this.loginName = in.readString();
        this.birthday = in.readString();
        this.uuid = in.readString();
        this.loginPassword = in.readString();
    }

    /**
     * Android's Parcel framework finds this creator by the name CREATOR and uses it to rebuild
     * instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel source) {
            return new LoginResult(source);
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };
}
