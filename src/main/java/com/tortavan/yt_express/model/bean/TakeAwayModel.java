/*
 * An Order extended with a takeaway order id, a type and a checked flag.
 */
package com.tortavan.yt_express.model.bean;

public class TakeAwayModel extends Order {
    public long takeAwayOrderId;
    public int takeAwayType;       // 是否是外卖劵兑换产生
    public boolean checked;
}
