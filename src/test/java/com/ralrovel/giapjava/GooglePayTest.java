/*
 * Drives the GooglePay module under Robolectric and records each of its four global events, so
 * tests can check which events fired, in what order and with what params. Billing answers arrive
 * as posts to the main looper, so the init and pay helpers idle it after every module call. The
 * static hooks refuseNextSetup and completeNextFlow must be called before the module call they
 * should affect.
 */
package com.ralrovel.giapjava;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    /**
     * Every event name in delivery order, repeats kept, so comparing the whole list also proves
     * that no other event fired.
     */
    private final List<String> fired = new ArrayList<>();
    /**
     * Params of the latest firing of each event; an earlier firing of the same name is
     * overwritten.
     */
    private final Map<String, Map<String, Object>> lastOf = new HashMap<>();
    private GooglePay module;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);
        for (String event : new String[]{"initEvent", "productDetailsEvent", "payCallBackEvent", "billingErrorEvent"}) {
            instance.addGlobalEventListener(event, params -> {
                fired.add(event);
                lastOf.put(event, params);
            });
        }
        module = new GooglePay();
        module.mUniSDKInstance = instance;
    }

    private void init(String options) {
        module.init(JSON.parseObject(options));
        // idle runs only tasks already due, so a callback posted with a delay stays queued; the
        // retry test relies on this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pay(String args) {
        module.pay(JSON.parseObject(args));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> data(String event) {
        // Assumes the event fired: otherwise lastOf.get gives null and this throws
        // NullPointerException.
        return (Map<String, Object>) lastOf.get(event).get("data");
    }

    @Test
    public void initWithoutProductsSendsInitEventOnly() {
        init("{}");

        assertEquals(Arrays.asList("initEvent"), fired);
        assertEquals("success", lastOf.get("initEvent").get("code"));
        assertEquals("none", lastOf.get("initEvent").get("data"));
    }

    @Test
    public void refusedSetupIsReportedAndRetriedAfterTwoSeconds() {
        BillingClient.refuseNextSetup();
        init("{}");

        assertEquals(Arrays.asList("billingErrorEvent"), fired);
        assertEquals("Billing Setup Error", data("billingErrorEvent").get("type"));
        assertEquals("Response code: " + BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                data("billingErrorEvent").get("message"));
        // 1999 ms and then 1 more pins the retry to exactly 2000 ms after the refused setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(1, fired.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("billingErrorEvent", "initEvent"), fired);
    }

    @Test
    public void initSendsPricesOfTheKnownProducts() {
        // unknown is not in the catalogue, so it gets no key; micros 4490000 become 4.49, and only
        // the subscription carries billingPeriod.
        init("{\"inapp\":[\"coins_500\",\"unknown\"],\"subs\":[\"vip_month\"]}");

        Map<String, Object> prices = data("productDetailsEvent");
        assertEquals(Set.of("coins_500", "vip_month"), prices.keySet());
        assertEquals(Map.of("formattedPrice", "€4.49", "priceAmountMicros", "4490000",
                "currencyCode", "EUR", "currencySymbol", "€"), prices.get("coins_500"));
        assertEquals(Map.of("formattedPrice", "$4.99", "priceAmountMicros", "4990000",
                "currencyCode", "USD", "currencySymbol", "$", "billingPeriod", "P1M"), prices.get("vip_month"));
    }

    @Test
    public void currencySymbolOfValidAndInvalidCodes() {
        assertEquals("$", PayUtils.getCurrencySymbol("USD"));
        // An unknown code is expected back unchanged, with no exception.
        assertEquals("NOPE", PayUtils.getCurrencySymbol("NOPE"));
    }

    @Test
    public void paidSubscriptionIsAcknowledgedAndReported() {
        init("{\"subs\":[\"vip_year\"]}");
        // The hook arms only the next flow, and the purchase it returns is the one the module
        // should report.
        Purchase purchase = BillingClient.completeNextFlow();
        pay("{\"skuId\":\"vip_year\"}");

        assertEquals("success", lastOf.get("payCallBackEvent").get("code"));
        assertEquals(purchase.getOrderId(), data("payCallBackEvent").get("googleOrderId"));
        // Holds only if the module acknowledged the token after the flow reported it.
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void unpaidFlowReportsFailWithTheResponseCode() {
        init("{\"inapp\":[\"coins_100\"]}");
        // With no completeNextFlow the flow ends cancelled, and the event data is that raw
        // response code.
        pay("{\"skuId\":\"coins_100\"}");

        assertEquals("fail", lastOf.get("payCallBackEvent").get("code"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, lastOf.get("payCallBackEvent").get("data"));
    }

    @Test
    public void payErrorPaths() {
        init("{\"inapp\":[\"coins_100\"]}");
        pay("{\"skuId\":\"unknown\"}");
        // An id that init did not return fires no event, so the list still holds only init's two
        // events.
        assertEquals(Arrays.asList("initEvent", "productDetailsEvent"), fired);

        // No idle follows, so this passes only if pay fires billingErrorEvent straight away on a
        // null argument.
        module.pay(null);
        assertEquals("Payment Error", data("billingErrorEvent").get("type"));
    }
}
