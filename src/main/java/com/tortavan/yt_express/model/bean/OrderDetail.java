/*
 * Response wrapping a single Order payload, alongside current and total page fields.
 */
package com.tortavan.yt_express.model.bean;

//订单详情
public class OrderDetail extends BaseModel<Order> {
    public int currentPage;
    public int totalPage;
}
