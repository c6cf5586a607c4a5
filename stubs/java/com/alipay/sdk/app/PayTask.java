/*
 * Stand-in for the payment SDK's PayTask (a billing service cannot be had here). It opens no
 * cashier and takes no money: every payment is answered as unpaid, the way the SDK reports a
 * payment the user cancelled (resultStatus 6001, empty result).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {}

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "payment not completed (stand-in SDK: no cashier)");
        return result;
    }
}
