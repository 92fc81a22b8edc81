package com.tortavan.yt_express.model.bean;

//获取是失败或取消 原因
public class FBReason {
    public String reason;       //失败或者取消原因
}
