/*
 * Builds small parameter maps and forwards payment-flow events to two reporting back ends. Click,
 * pay-type and success events go to StatReporter with a page name, while trackPayEvent sends a
 * named event to AppsFlyerTracker; every method tags its event with the caller's source under
 * "key_from".
 */
package com.dg.newmeet.vip.pay;

import com.dg.newmeet.analytics.AppsFlyerTracker;
import com.dg.newmeet.analytics.StatReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付相关埋点上报。
 */
public class PayAnalytics {

    // 点击支付按钮
    public static void trackPayClick(String page, String from) {
        Map<String, String> params = new HashMap<>();
        params.put("key_from", from);
        StatReporter.reportClick(page, "btn_pay", params);
    }

    // 选择谷歌支付
    public static void trackGpPayTypeClick(String page, String from) {
        Map<String, String> params = new HashMap<>();
        params.put("key_from", from);
        params.put("paytype", "gppay");
        // The Google Play and Paytm methods share the "btn_paytype" click id and differ only in
        // the "paytype" value.
        StatReporter.reportClick(page, "btn_paytype", params);
    }

    // 选择paytm支付
    public static void trackPaytmTypeClick(String page, String from) {
        Map<String, String> params = new HashMap<>();
        params.put("key_from", from);
        params.put("paytype", "paytm");
        StatReporter.reportClick(page, "btn_paytype", params);
    }

    // 支付成功上报
    public static void trackPaySuccess(String page, String from) {
        Map<String, String> params = new HashMap<>();
        params.put("key_from", from);
        StatReporter.reportEvent(page, "paysuccess", params);
    }

    public static void trackPayEvent(String event, String from) {
        // The map is Object-valued to match AppsFlyerTracker.report, and no page name is sent on
        // this path.
        Map<String, Object> params = new HashMap<>();
        params.put("key_from", from);
        AppsFlyerTracker.report(event, params);
    }
}
