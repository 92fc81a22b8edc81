/*
 * Save-order response whose payload is a JSON string; orderId() reads its orderId key lazily.
 */
package com.tortavan.yt_express.model.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存订单之后的返回数据
 */

public class SaveOrder extends BaseModel<String> {
    private int orderId;

    /**
     * Checked again under the instance lock and cached once positive. For example, {"orderId":42}
     * yields 42; a null payload or bad JSON leaves 0, and the next call retries.
     */
    public int orderId() {
        if (orderId <= 0) {
            synchronized (this) {
                if (orderId <= 0 && object != null) {
                    try {
                        orderId = new JSONObject(object).getInt("orderId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return orderId;
    }
}
