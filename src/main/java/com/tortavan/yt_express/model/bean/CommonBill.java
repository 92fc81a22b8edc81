/*
 * Paged response of account ledger entries, with a last-page check and a lazily parsed month for
 * each entry.
 */
package com.tortavan.yt_express.model.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CommonBill extends BaseModel<List<CommonBill.Bill>> {
    public int currentPage;
    public int count;

    /**
     * True once the pages seen cover count; e.g. page 3 of size 10 against count 25 gives 30 >=
     * 25.
     */
    public boolean isEndPage(int pageSize) {
        return currentPage * pageSize >= count;
    }

    public static class Bill {
        public String amountStr;       // 账户金额变化
        public String subjectName;     // 账户流水
        public int tradeType;       // 交易类型：1入账，2出账
        public String createTime;      // 创建时间
        private int month;    // 月份，临时变量

        /**
         * Parses createTime as yyyy-MM-dd HH:mm:ss on first use and caches the 1-based month. A
         * null or unparsable time returns 0 and is retried on the next call.
         */
        public int month() {
            if (month == 0) {
                Calendar c = Calendar.getInstance();
                try {
                    c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(createTime));
                } catch (Exception e) {
                    e.printStackTrace();
                    return month;
                }
                month = c.get(Calendar.MONTH) + 1;
            }
            return month;
        }
    }
}
