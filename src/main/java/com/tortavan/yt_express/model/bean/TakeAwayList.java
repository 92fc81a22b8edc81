/*
 * Paged takeaway list with an extra token status and discount value.
 */
package com.tortavan.yt_express.model.bean;

//查询用户免费外卖券
public class TakeAwayList extends ListModel<TakeAwayModel> {
    public int takeAwayTokenStatus;
    public int discount;
}
