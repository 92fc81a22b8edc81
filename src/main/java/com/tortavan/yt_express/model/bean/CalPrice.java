/*
 * Holds the breakdown of a price calculation: base, distance and weight surcharges, night and
 * weather surcharges, discount and final price. It is a Parcelable, so it can be passed between
 * Android components.
 */
package com.tortavan.yt_express.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CalPrice implements Parcelable {
    public int discount;                // 优惠信息，不为0时，代表有值
    public boolean nightAdd;            // 是否加收夜间费
    public double nightAddPrice;        // 加收夜间费用，字段为空为0；
    public boolean weatherAdd;          // 是否加收天气费
    public double weatherAddPrice;      // 天气费用，字段为空为0
    public double price;                // 计算出来的的实际收费
    public double basePrice;            // 基础费用
    public double addDistancePrice;     // 超距费用，字段为空为0；
    public double addWeightPrice;       // 超重费用，字段为空为0；
    public int bizType;
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Note that price sits between
     * nightAddPrice and weatherAdd, not in declaration order, so adding or moving a field means
     * changing both methods together.
     */
    public static final Creator<CalPrice> CREATOR = new Creator<CalPrice>() {
        @Override
        public CalPrice createFromParcel(Parcel in) {
            CalPrice model = new CalPrice();
            model.discount = in.readInt();
            // Booleans travel as ints: the 1 or 0 written comes back as true for any value above
            // 0.
            model.nightAdd = in.readInt() > 0;
            model.nightAddPrice = in.readDouble();
            model.price = in.readDouble();
            model.weatherAdd = in.readInt() > 0;
            model.weatherAddPrice = in.readDouble();
            model.basePrice = in.readDouble();
            model.addDistancePrice = in.readDouble();
            model.addWeightPrice = in.readDouble();
            model.bizType = in.readInt();
            return model;
        }

        @Override
        public CalPrice[] newArray(int size) {
            return new CalPrice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(discount);
        parcel.writeInt(nightAdd ? 1 : 0);
        parcel.writeDouble(nightAddPrice);
        parcel.writeDouble(price);
        parcel.writeInt(weatherAdd ? 1 : 0);
        parcel.writeDouble(weatherAddPrice);
        parcel.writeDouble(basePrice);
        parcel.writeDouble(addDistancePrice);
        parcel.writeDouble(addWeightPrice);
        parcel.writeInt(bizType);
    }
}
