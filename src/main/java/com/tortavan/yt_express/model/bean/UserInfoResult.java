/*
 * Holds a user's account summary from the server and passes it between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the same fields in the same
 * order: balance, three strings, the pay-password flag, then seven ints. Because
 * takeAwayOrderCount is left out of both, an unparcelled copy always has it at 0.
 */
package com.tortavan.yt_express.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户账户返回信息 Result
 */

public class UserInfoResult implements Parcelable {
    public double balance;// 用户账号余额
    public String mobile;// 手机号码
    public String name;// 用户名称
    public String photoUrl;// 头像
    /**
     * Sent through the parcel as int 1 or 0 and read back as true for any value above 0.
     */
    public boolean setPayPassword;// 是否设置支付密码
    public int sex;// 用户性别
    public int unusedCouponCount;//优惠券
    public int totalMessage;//信息
    public int cityId;// 所在城市ID
    public int userId;
    public int bizType;//渠道身份
    public int distributionType;// 客户类型
    /**
     * Left out of writeToParcel and createFromParcel, so it must be set again after unparcelling.
     */
    public int takeAwayOrderCount;//外卖订单数，不参与序列化

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(this.balance);
        parcel.writeString(this.mobile);
        parcel.writeString(this.name);
        parcel.writeString(this.photoUrl);
        parcel.writeInt(this.setPayPassword ? 1 : 0);
        parcel.writeInt(this.sex);
        parcel.writeInt(this.unusedCouponCount);
        parcel.writeInt(this.totalMessage);
        parcel.writeInt(this.cityId);
        parcel.writeInt(this.userId);
        // distributionType comes before bizType here, unlike the field order, and createFromParcel
        // reads them in this same order. Keep both methods in step when swapping or adding fields.
        parcel.writeInt(this.distributionType);
        parcel.writeInt(this.bizType);
    }

    public static final Creator<UserInfoResult> CREATOR = new Creator<UserInfoResult>() {
        @Override
        public UserInfoResult createFromParcel(Parcel parcel) {
            // Each read below must match the type and position of the write in writeToParcel, or
            // every later field gets shifted bytes.
            UserInfoResult model = new UserInfoResult();
            model.balance = parcel.readDouble();
            model.mobile = parcel.readString();
            model.name = parcel.readString();
            model.photoUrl = parcel.readString();
            model.setPayPassword = parcel.readInt() > 0;
            model.sex = parcel.readInt();
            model.unusedCouponCount = parcel.readInt();
            model.totalMessage = parcel.readInt();
            model.cityId = parcel.readInt();
            model.userId = parcel.readInt();
            model.distributionType = parcel.readInt();
            model.bizType = parcel.readInt();
            return model;
        }

        @Override
        public UserInfoResult[] newArray(int i) {
            return new UserInfoResult[i];
        }
    };
}
