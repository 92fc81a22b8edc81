package com.tortavan.yt_express.model.bean;

/**
 * 微信 App 支付的签名参数（服务端返回，由 WXPay 填入 PayReq）
 */
public class WXSign {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;
}
