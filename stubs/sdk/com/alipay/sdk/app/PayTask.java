/*
 * Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask). Billing can't be had here, so
 * every payment ends unpaid: payV2 answers resultStatus "6001" (the user cancelled) with a memo,
 * and never "9000" (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "支付未完成：用户取消");
        return result;
    }
}
