/*
 * Gathers what a device reports when it connects: the stored customer key and code, the SIM count
 * and carrier names, and a readable device name. The context constructor reads login data from
 * SpfData and builds the device name, and the second constructor adds SIM data taken from a
 * SendSMS. As a Parcelable, it can be passed between components.
 */
package com.example.smspro.utils;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class ConnectInfo implements Parcelable {
    public String connectStatus;
    public String maKH;
    public String code;
    public int simCount;
    public String simInfo;
    public String deviceName;

    /**
     * maKH and code stay null unless both login values are stored, and neither constructor sets
     * connectStatus.
     */
    public ConnectInfo(Context mContext) {
        if (SpfData.isLogin(mContext)) {
            this.maKH = SpfData.getMaKH(mContext);
            this.code = SpfData.getCode(mContext);
        }
        deviceName = initDeviceName();
    }

    public ConnectInfo(Context mContext, SendSMS sendSMS) {
        this(mContext);
        simCount = sendSMS.getSimCount();
        simInfo = sendSMS.getSimInfo();
    }

    /**
     * Returns the consumer friendly device name
     */
    public final String initDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: manufacturer "Maker" with model "Maker Phone 5" gives
        // "maker phone 5", while model "Phone 5" gives "maker Phone 5".
        if (model.startsWith(manufacturer)) {
            return model.toLowerCase();
        } else {
            return manufacturer.toLowerCase() + " " + model;
        }
    }

    //PARCELABLE
    public ConnectInfo(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them, or every later value
        // shifts into the wrong field.
        maKH = in.readString();
        code = in.readString();
        simCount = in.readInt();
        simInfo = in.readString();
        deviceName = in.readString();
        connectStatus = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(maKH);
        dest.writeString(code);
        dest.writeInt(simCount);
        dest.writeString(simInfo);
        dest.writeString(deviceName);
        dest.writeString(connectStatus);
    }

    public static final Creator<ConnectInfo> CREATOR = new Creator<ConnectInfo>() {
        @Override
        public ConnectInfo createFromParcel(Parcel in) {
            return new ConnectInfo(in);
        }

        @Override
        public ConnectInfo[] newArray(int size) {
            return new ConnectInfo[size];
        }
    };

    //GETTER SETTER
    public String getMaKH() {
        return maKH;
    }

    public String getCode() {
        return code;
    }

    public int getSimCount() {
        return simCount;
    }

    public String getSimInfo() {
        return simInfo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setMaKH(String maKH) {
        this.maKH = maKH;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
