package com.tortavan.yt_express.model.bean;

public class DefaultAddress {
    // name	String	联系人姓名
    public String name;
    // mobile	String	手机号码
    public String mobile;
    // province	String	省
    public String province;
    // city	String	城市
    public String city;
    // district	String	区县
    public String district;
    // address	String	地址详情
    public String address;
    // detail	String	门牌号
    public String detail;
    // longitude	String	经度
    public String longitude;
    // latitude	String	纬度
    public String latitude;
    // isDefault	Int	默认地址标识 1：是2：否
    public int isDefault;
}
