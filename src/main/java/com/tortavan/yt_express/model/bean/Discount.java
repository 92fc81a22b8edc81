/*
 * Paged response of discount entries, each with a discount value, start and end times, and a
 * status code.
 */
package com.tortavan.yt_express.model.bean;

import java.util.List;

public class Discount extends BaseModel<List<Discount.DiscountItem>> {
    public int currentPage;
    public int totalPage;

    public static class DiscountItem {
        public int discount;              // 优惠信息
        public String startTime;          // 优惠开始时间
        public String endTime;            // 优惠结束时间
        public int status;                // 优惠申请状态 0 まだ通過されていない １ 該当ユーザは承認された ２優惠終了
    }
}
