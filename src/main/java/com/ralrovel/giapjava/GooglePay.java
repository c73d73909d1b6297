/*
 * Bridges Google Play Billing to a uni-app page. init stores the subscription and one-time product
 * ids, builds the billing client with this module as purchase listener, and connects. Each
 * successful connection resets the retry counter, fires initEvent and queries details for all
 * stored ids; these are cached by product id, and productDetailsEvent is fired with their prices.
 * pay looks up a cached product and opens the purchase screen, and Play later reports the outcome
 * to onPurchasesUpdated, which acknowledges completed purchases and fires payCallBackEvent. Errors
 * are logged and fired as billingErrorEvent, and every event is a map with code and data.
 */
package com.ralrovel.giapjava;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GooglePay extends UniModule implements PurchasesUpdatedListener {
    private static final String TAG = "GooglePay";
    /**
     * Delay between reconnection attempts. With MAX_RETRY_COUNT of 300, a run of consecutive
     * failures is retried for at most 300 × 2 s = 600 s.
     */
    private static final long RETRY_DELAY = 2000; // 2 seconds
    private static final int MAX_RETRY_COUNT = 300;

    /**
     * Counts consecutive retries. It is reset to zero on every successful setup, so the 300 limit
     * applies to each run of failures, not to the module's lifetime.
     */
    private int retryCount = 0;
    /**
     * Created in init on the main looper, so delayed reconnects run on the main thread.
     */
    private Handler retryHandler;
    private BillingClient billingClient;
    /**
     * Maps product id to details and is filled only by successful detail queries. An entry for the
     * same id is overwritten and none are removed, and pay can buy only ids present here.
     */
    private HashMap<String, ProductDetails> cachedProductDetails = new HashMap<>();
    /**
     * Both arrays default to empty and are replaced by init only when the options carry the
     * matching key.
     */
    private JSONArray subsProductIds = new JSONArray();
    private JSONArray inappProductIds = new JSONArray();


    /**
     * Must run before pay or startConnection, because both use billingClient, which stays null
     * until this method builds it. Calling init again replaces the client and handler and starts a
     * fresh connection.
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options) {
        if (options != null) {
            if (options.containsKey("subs")) {
                subsProductIds = options.getJSONArray("subs");
            }
            if (options.containsKey("inapp")) {
                inappProductIds = options.getJSONArray("inapp");
            }
        }

        try {
            // Registering this module as listener routes every purchase result from
            // launchBillingFlow into onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(mUniSDKInstance.getContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            retryHandler = new Handler(Looper.getMainLooper());
            startConnection();
        } catch (Exception e) {
            handleError("Initialization Error", e);
        }
    }

    /**
     * Also reached again from retryConnection. Setup results arrive asynchronously through the
     * listener below, not through a return value.
     */
    public void startConnection() {
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Resetting here gives every later disconnect a full 300 attempts again.
                        retryCount = 0;
                        sendResult("initEvent","success","none");
                        // Details are queried after each successful setup, including reconnects,
                        // so the cache and productDetailsEvent are refreshed each time.
                        queryProductDetails();
                    } else {
                        handleError("Billing Setup Error", new Exception("Response code: " + billingResult.getResponseCode()));
                        retryConnection();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A lost service connection is handled the same way as a failed setup: another
                    // attempt is scheduled.
                    retryConnection();
                }
            });
        } catch (Exception e) {
            handleError("Connection Error", e);
        }
    }

    /**
     * Schedules startConnection after RETRY_DELAY. The counter increments before posting, so the
     * 300th retry is still scheduled, and only the 301st consecutive failure reports Retry Limit
     * Reached.
     */
    private void retryConnection() {
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startConnection();
                }
            }, RETRY_DELAY);
        } else {
            handleError("Retry Limit Reached", new Exception("Max retry count reached"));
        }
    }

    /**
     * Builds one query entry per stored id, subscriptions first and then one-time products, and
     * sends them all in a single asynchronous request.
     */
    private void queryProductDetails() {
        try {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();

            // Add subscription products
            if (subsProductIds != null && !subsProductIds.isEmpty()) {
                for (int i = 0; i < subsProductIds.size(); i++) {
                    String productId = subsProductIds.getString(i);
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                }
            }

            // Add one-time purchase products
            if (inappProductIds != null && !inappProductIds.isEmpty()) {
                for (int i = 0; i < inappProductIds.size(); i++) {
                    String productId = inappProductIds.getString(i);
                    products.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }
            }

            // With no ids at all the method returns after a warning, so no productDetailsEvent is
            // fired and the cache stays as it was.
            if (products.isEmpty()) {
                Log.w(TAG, "No products to query. Both subsProductIds and inappProductIds are empty.");
                return;
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Merged into the cache before the event, so the price map sent covers
                        // every cached product, including ones from earlier queries, not just this
                        // response.
                        addProductDetails(productDetailsList);
                        sendResult("productDetailsEvent","success",PayUtils.getProductPriceDetails(cachedProductDetails));
                        Log.d(TAG, "Product details query successful. Retrieved " + productDetailsList.size() + " products.");
                    } else {
                        // A failed query is only logged, and no event reaches the page.
                        Log.e(TAG, "Failed to query product details. Error code: " + billingResult.getResponseCode());
                    }
                }
            });
        } catch (Exception e) {
            handleError("Product Details Query Error", e);
        }
    }


    /**
     * Opens the Play purchase screen. Its return value is ignored here because the outcome arrives
     * later through onPurchasesUpdated.
     */
    private void launchBillingFlow(Activity activity, ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        // For subscription products, we need to set the offerToken
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // Subscriptions take an offer token, and the first listed offer is used. If the
            // product has no offers, the flow is launched without a token.
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                // Use the first offer token
                productDetailsParamsBuilder.setOfferToken(offerDetails.get(0).getOfferToken());
            }
        }

        // Exactly one product is bought per flow.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(productDetailsParamsBuilder.build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(activity, billingFlowParams);
    }


    /**
     * Expects args with a skuId key naming a product already in the cache. An unknown id only logs
     * a warning and returns without any event. A null args, or a context that is not an Activity,
     * throws, and this is reported as Payment Error.
     */
    @UniJSMethod(uiThread = true)
    public void pay(JSONObject args) {
        try {
            String skuId = args.getString("skuId");
            ProductDetails productDetails = findProductDetailsById(skuId);
            if (productDetails != null) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                launchBillingFlow(activity, productDetails);
            }
        } catch (Exception e) {
            handleError("Payment Error", e);
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK code, including user cancellation, goes to the failure branch with the raw
        // response code. An OK result with a null list also goes there.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                onPurchaseSuccess(purchase);
            }
        } else {
            // Purchase cancelled or failed
            onPurchaseFailure(billingResult.getResponseCode());
        }
    }

    /**
     * Purchases in any state other than PURCHASED, such as pending ones, return after a log and
     * send no event to the page.
     */
    public void onPurchaseSuccess(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "Purchase not completed. State: " + purchase.getPurchaseState());
            return;
        }
        // Acknowledgement runs asynchronously, so the success event below is fired without waiting
        // for its result.
        handlePurchase(purchase);
        HashMap<String, Object> map = new HashMap<>();
        map.put("googleOrderId", purchase.getOrderId());
        sendResult("payCallBackEvent","success",map);
    }

    public void onPurchaseFailure(int resultCode) {
        // Handle purchase failure
        sendResult("payCallBackEvent","fail",resultCode);
    }

    /**
     * Only completed purchases that are not yet acknowledged get acknowledged. The outcome is
     * logged and never forwarded as an event.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Purchase acknowledged successfully");
                        } else {
                            Log.e(TAG, "Error acknowledging purchase. Response code: " + billingResult.getResponseCode());
                        }
                    }
                });
            }
        }
    }


    /**
     * Wraps every event payload as a map with code and data before firing it under eventName. For
     * example, onPurchaseFailure(1) fires payCallBackEvent with code fail and data 1.
     */
    public void sendResult(final String eventName, final String code, final Object data){
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("data",data);
        mUniSDKInstance.fireGlobalEventCallback(eventName, map);
    }


    public void addProductDetails(List<ProductDetails> productDetailsList) {
        for (ProductDetails productDetails : productDetailsList) {
            cachedProductDetails.put(productDetails.getProductId(), productDetails);
        }
    }

    /**
     * The payload is nested: the outer map from sendResult has code error, and its data holds this
     * map of code, type and message. The message is null for exceptions that carry none.
     */
    private void handleError(String type, Exception e) {
        Log.e(TAG, type, e);
        HashMap<String, String> errorMap = new HashMap<>();
        errorMap.put("code", "error");
        errorMap.put("type", type);
        errorMap.put("message", e.getMessage());
        sendResult("billingErrorEvent", "error",errorMap);
    }

    /**
     * Returns null when the id is not cached, so callers must check the result, as pay does.
     */
    public ProductDetails findProductDetailsById(String productId) {
        ProductDetails details = cachedProductDetails.get(productId);
        if (details == null) {
            Log.w(TAG, "Product details not found for ID: " + productId);
        }
        return details;
    }
}
