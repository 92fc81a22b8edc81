/*
 * Holds one party's address for an order (name, phone, address text, coordinates, region and point
 * name) plus a base weight. It is passed between Android components as a Parcelable. RequestData
 * keeps one for the sender and one for the recipient, reading the coordinates for route search and
 * the sender's region for pricing.
 */
package com.tortavan.yt_express.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaceOrderModel implements Parcelable {
    public String name;
    public String tel;
    public String address;
    public String detailAddress;
    public double latitude;
    public double longitude;
    public String province;
    public String city;
    public String district;
    public String poiName;
    /**
     * RequestData.calQuickPrice uses this as the weight when no weight has been entered.
     */
    public double baseWeight;


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaceOrderModel> CREATOR = new Creator<PlaceOrderModel>() {
        @Override
        public PlaceOrderModel createFromParcel(Parcel in) {
            PlaceOrderModel model = new PlaceOrderModel();
            model.name = in.readString();
            model.tel = in.readString();
            model.address = in.readString();
            model.detailAddress = in.readString();
            model.latitude = in.readDouble();
            model.longitude = in.readDouble();
            model.province = in.readString();
            model.city = in.readString();
            model.district = in.readString();
            model.poiName = in.readString();
            model.baseWeight = in.readDouble();
            return model;
        }

        @Override
        public PlaceOrderModel[] newArray(int size) {
            return new PlaceOrderModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(tel);
        parcel.writeString(address);
        parcel.writeString(detailAddress);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(province);
        parcel.writeString(city);
        parcel.writeString(district);
        parcel.writeString(poiName);
        parcel.writeDouble(baseWeight);
    }
}
