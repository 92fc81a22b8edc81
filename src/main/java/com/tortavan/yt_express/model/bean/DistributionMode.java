package com.tortavan.yt_express.model.bean;

//订单 配送方式 即时 预约 包团
public class DistributionMode {
    public String name;        //描述信息
    public int iType;        //1：即时 2：预约 3：包团
}
