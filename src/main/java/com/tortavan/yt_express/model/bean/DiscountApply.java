package com.tortavan.yt_express.model.bean;

public class DiscountApply {
    public int id;      // 优惠申请记录id  取消申请时必须
    public String name;             // 优惠规格
    public String examineBiz;       // 审核通过时间 yyyy-MM-dd HH:mm:ss
    public long updateTime;         // 申请时间
}
