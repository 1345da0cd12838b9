/*
 * Holds a package name and a widget flag string and makes them Parcelable so an Android Parcel can
 * carry them. writeToParcel and CREATOR.createFromParcel write and read the two strings in one
 * fixed order.
 */
package com.sellelix.snapemoji.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AppWidgetData implements Parcelable {

    private String packetName;
    private String appwidgetFlag;

    public String getPacketName() {
        return packetName;
    }

    public void setPacketName(String packetName) {
        this.packetName = packetName;
    }

    public String getAppwidgetFlag() {
        return appwidgetFlag;
    }

    public void setAppwidgetFlag(String appwidgetFlag) {
        this.appwidgetFlag = appwidgetFlag;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: packetName first, then appwidgetFlag.
        // createFromParcel reads them back in this exact order, so changing either side alone
        // swaps the values.
        dest.writeString(this.packetName);
        dest.writeString(this.appwidgetFlag);
    }


    public static final Parcelable.Creator<AppWidgetData> CREATOR = new Parcelable.Creator<AppWidgetData>() {
        //实现Parcelable.Creator接口中的createFromParcel方法，作用是创建该类的一个实例，即创建一个AppWidgetData对象
        @Override
        public AppWidgetData createFromParcel(Parcel source) {
            //从Parcel容器中读取传递数据值，封装成实体类对象AppWidgetData，并返回
            AppWidgetData userData = new AppWidgetData();
            userData.packetName = source.readString();
            userData.appwidgetFlag = source.readString();
            return userData;
        }

        //返回AppWidgetData数组
        @Override
        public AppWidgetData[] newArray(int size) {
            return new AppWidgetData[size];
        }
    };


}
