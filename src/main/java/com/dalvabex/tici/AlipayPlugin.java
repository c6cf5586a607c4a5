/*
 * Takes an order string from the web layer, runs the payment SDK's payV2 on a background thread,
 * and resolves the call with resultStatus, result and memo. A static flag admits one payment at a
 * time, and a main-looper watchdog rejects the call after 150 seconds. The shared done flag lets
 * only the first of result, error or timeout settle the call.
 */
package com.dalvabex.tici;

import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * 支付宝移动 SDK 装配层。
 *
 * - orderStr：订单串，原样交给 SDK payV2；
 * - 返回 resultStatus / result / memo 给前端。
 */
@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {

    // 收银台回执超时：到点 reject 并释放并发闸。
    private static final long PAY_WATCHDOG_MS = 150_000;
    // 并发闸：一次只处理一笔。
    private static volatile boolean paying = false;

    @PluginMethod
    public void pay(final PluginCall call) {
        final String orderStr = call.getString("orderStr");
        // A null or under-16-character order is rejected before the flag is taken, so it never
        // blocks later payments.
        if (orderStr == null || orderStr.length() < 16) {
            call.reject("BAD_ORDER", "缺少有效订单参数");
            return;
        }
        if (paying) {
            call.reject("BUSY", "正在处理上一笔支付");
            return;
        }
        paying = true;

        // 回执若在 PAY_WATCHDOG_MS 内到达则取消定时器。
        final Handler watchdog = new Handler(Looper.getMainLooper());
        // One-element arrays let both anonymous runnables read and change the same flags.
        final boolean[] done = { false };
        // 是否由本次调用持有 paying 闸(超时提前放行则把闸让给后续支付)
        final boolean[] ownsLock = { true };
        final Runnable wdRun = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                // On timeout the flag is released at once, so a new payment may start while this
                // worker still waits in payV2.
                ownsLock[0] = false;
                paying = false;
                call.reject("PAY_TIMEOUT", "收银台回执超时，请重试");
            }
        };
        watchdog.postDelayed(wdRun, PAY_WATCHDOG_MS);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // payV2 blocks until the cashier returns, which is why this runs off the main
                    // thread.
                    PayTask task = new PayTask(getActivity());
                    // true = 显示支付加载框
                    Map<String, String> result = task.payV2(orderStr, true);

                    // 用 done 作单次守卫，避免与超时回调重复 resolve/reject。
                    if (!done[0]) {
                        done[0] = true;
                        watchdog.removeCallbacks(wdRun);
                        JSObject ret = new JSObject();
                        // A missing key becomes the text "null" here instead of throwing.
                        ret.put("resultStatus", String.valueOf(result.get("resultStatus")));
                        ret.put("result", String.valueOf(result.get("result")));
                        ret.put("memo", String.valueOf(result.get("memo")));
                        call.resolve(ret);
                    }
                } catch (Throwable t) {
                    // 即使回调抛出，也必须释放并发闸
                    try {
                        if (!done[0]) {
                            done[0] = true;
                            watchdog.removeCallbacks(wdRun);
                            call.reject("PAY_ERROR", String.valueOf(t.getMessage()));
                        }
                    } finally {
                        if (ownsLock[0]) paying = false;
                    }
                    return;
                }
                // Only the success path reaches here, because the catch path releases the flag in
                // its own finally and returns.
                if (ownsLock[0]) paying = false;
            }
        }, "alipay-pay").start();
    }
}
