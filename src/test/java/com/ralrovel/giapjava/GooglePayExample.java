package com.ralrovel.giapjava;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the app runtime's part under Robolectric. It calls init with -Doptions, then, where
 * -DskuId is given, pay, and prints every global event that the module fires.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);
        for (String event : new String[]{"initEvent", "productDetailsEvent", "payCallBackEvent", "billingErrorEvent"}) {
            instance.addGlobalEventListener(event, params -> System.out.println(event + " " + JSON.toJSONString(params)));
        }
        GooglePay module = new GooglePay();
        // The runtime normally hands a module its instance; here it is set by hand before init,
        // which fires events through it.
        module.mUniSDKInstance = instance;

        module.init(JSON.parseObject(System.getProperty("options")));
        // Billing answers wait on the main looper until it is idled, so no event prints before
        // this.
        shadowOf(Looper.getMainLooper()).idle();
        String skuId = System.getProperty("skuId");
        if (skuId != null) {
            JSONObject args = new JSONObject();
            args.put("skuId", skuId);
            module.pay(args);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
