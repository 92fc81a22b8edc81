/*
 * Paged response of coupons, each with an id, face value, start and end times as text, and a
 * quotaFlag type.
 */
package com.tortavan.yt_express.model.bean;

import java.util.List;

public class Coupon extends BaseModel<List<Coupon.CouponItem>> {
    public int currentPage;
    public int totalPage;

    public static class CouponItem {
        public int couponId;
        public double money;        // 优惠券面额
        public String startTimeStr;        // 优惠券活动开始时间
        public String endTimeStr;          // 优惠券活动结束时间
        public int quotaFlag;              // 优惠券类型
    }
}
