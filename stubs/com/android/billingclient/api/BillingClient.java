// Stand-in for Google Play Billing, which no registry serves. It plays Play's part on this machine: its catalogue is
// catalogue.txt beside this file, and it answers unpaid: every purchase flow ends cancelled by the user
// unless a test has called completeNextFlow(). Answers come on the main looper, as Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    private static final Map<String, ProductDetails> CATALOGUE = loadCatalogue();
    private static final Map<String, Purchase> ISSUED = new HashMap<>();
    private static boolean refuseNextSetup;
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, while Play Billing uses it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: Play refuses the next connection. */
    public static void refuseNextSetup() {
        refuseNextSetup = true;
    }

    /** For tests only: the next purchase flow is paid and completes with the returned purchase. */
    public static Purchase completeNextFlow() {
        nextPurchase = new Purchase("GPA." + UUID.randomUUID(), UUID.randomUUID().toString());
        return nextPurchase;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // No service is contacted: the answer is OK unless refuseNextSetup armed a refusal, which
        // this call uses up.
        BillingResult result = new BillingResult(refuseNextSetup ? BillingResponseCode.SERVICE_UNAVAILABLE : BillingResponseCode.OK);
        refuseNextSetup = false;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = CATALOGUE.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unlike Play Billing, no purchase screen is shown: the outcome comes from
        // completeNextFlow, and only the first listed product is read.
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        int responseCode = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        if (ProductType.SUBS.equals(item.productDetails.getProductType()) && item.productDetails.getSubscriptionOfferDetails()
                .stream().noneMatch(offer -> offer.getOfferToken().equals(item.offerToken))) {
            responseCode = BillingResponseCode.DEVELOPER_ERROR;
        } else if (nextPurchase != null) {
            ISSUED.put(nextPurchase.getPurchaseToken(), nextPurchase);
            purchases = Collections.singletonList(nextPurchase);
            nextPurchase = null;
            responseCode = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(responseCode);
        List<Purchase> updated = purchases;
        mainHandler.post(() -> listener.onPurchasesUpdated(result, updated));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ISSUED.get(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR;
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(responseCode)));
    }

    private static Map<String, ProductDetails> loadCatalogue() {
        Map<String, ProductDetails> catalogue = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    ProductDetails details = new ProductDetails(line.trim().split("\\s+"));
                    catalogue.put(details.getProductId(), details);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return catalogue;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, while Play Billing records that pending purchases are supported.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // No check that a listener was set, unlike Play Billing, which throws without one.
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
