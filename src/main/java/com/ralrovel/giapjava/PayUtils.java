/*
 * Turns cached Play product details into a plain map the page can read, keyed by product id. Each
 * entry starts with placeholder values. For in-app products these are overwritten from the
 * one-time offer, and for subscriptions from the first pricing phase of the first offer. Currency
 * symbols come from java.util.Currency.
 */
package com.ralrovel.giapjava;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayUtils {
    private static final String TAG = "PayUtils";

    /**
     * Gets currency symbol based on ISO 4217 currency code
     * @param currencyCode ISO 4217 3-letter currency code
     * @return Currency symbol or the original code if not found
     */
    public static String getCurrencySymbol(String currencyCode) {
        // Currency.getInstance rejects unknown codes with IllegalArgumentException, so such codes
        // are returned unchanged. getSymbol depends on the default locale; for example, "USD"
        // gives "$" under a US locale.
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid currency code: " + currencyCode);
            return currencyCode;
        }
    }

    /**
     * Gets price details for both in-app purchases and subscription products
     * @param productsDetails Map of product details
     * @return Map of processed price details
     */
    public static HashMap<String, Object> getProductPriceDetails(HashMap<String, ProductDetails> productsDetails) {
        // Every cached product appears in the result, even one whose type or offers yield no
        // price; such a product keeps the defaults.
        HashMap<String, Object> productPrices = new HashMap<>();

        for (Map.Entry<String, ProductDetails> entry : productsDetails.entrySet()) {
            String productId = entry.getKey();
            ProductDetails productDetails = entry.getValue();
            HashMap<String, String> priceInfo = new HashMap<>();

            // Set default values
            priceInfo.put("formattedPrice", "Not available");
            // Micros are millionths of the currency unit, so a price of 4.99 arrives as "4990000".
            // The value is stored as a string, so every value in priceInfo is a String.
            priceInfo.put("priceAmountMicros", "0");
            priceInfo.put("currencyCode", "");
            priceInfo.put("currencySymbol", "");

            // Product types other than INAPP and SUBS skip both branches and keep the defaults.
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                        productDetails.getOneTimePurchaseOfferDetails();
                if (offerDetails != null) {
                    priceInfo.put("formattedPrice", offerDetails.getFormattedPrice());
                    priceInfo.put("priceAmountMicros", String.valueOf(offerDetails.getPriceAmountMicros()));
                    priceInfo.put("currencyCode", offerDetails.getPriceCurrencyCode());
                    priceInfo.put("currencySymbol", getCurrencySymbol(offerDetails.getPriceCurrencyCode()));
                }
            } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> offerDetailsList =
                        productDetails.getSubscriptionOfferDetails();
                if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                    // Only the first offer's first pricing phase is read, so a subscription with
                    // several offers or phases is described by that single phase.
                    List<ProductDetails.PricingPhase> pricingPhaseList =
                            offerDetailsList.get(0).getPricingPhases().getPricingPhaseList();
                    if (!pricingPhaseList.isEmpty()) {
                        ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                        priceInfo.put("formattedPrice", pricingPhase.getFormattedPrice());
                        priceInfo.put("priceAmountMicros", String.valueOf(pricingPhase.getPriceAmountMicros()));
                        priceInfo.put("currencyCode", pricingPhase.getPriceCurrencyCode());
                        priceInfo.put("currencySymbol", getCurrencySymbol(pricingPhase.getPriceCurrencyCode()));
                        // Only subscription entries carry billingPeriod; in-app entries have no
                        // such key at all.
                        priceInfo.put("billingPeriod", pricingPhase.getBillingPeriod());
                    }
                }
            }
            productPrices.put(productId, priceInfo);
        }
        return productPrices;
    }

}
