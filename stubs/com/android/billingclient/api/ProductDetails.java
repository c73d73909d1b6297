// Stand-in for Google Play Billing, which no registry serves: a product of the catalogue, its price formatted from micros and currency.
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /** One line of the catalogue: id, type, price in micros, currency, and for a subscription offer token and billing period. */
    ProductDetails(String[] fields) {
        // Play Billing builds this from Play's JSON; here the fields are one catalogue line split
        // on whitespace.
        productId = fields[0];
        productType = fields[1];
        long priceAmountMicros = Long.parseLong(fields[2]);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = Collections.singletonList(new SubscriptionOfferDetails(fields[4],
                    new PricingPhase(priceAmountMicros, fields[3], fields[5])));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(priceAmountMicros, fields[3]);
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /**
         * Play Billing returns the string Play formatted; this stub formats the micros itself with
         * the JVM default locale, so 4490000 in EUR gives 4.49 with that locale's euro layout.
         */
        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(priceCurrencyCode));
            return format.format(BigDecimal.valueOf(priceAmountMicros, 6));
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /** A subscription's pricing phase: a price as a one-time offer has, charged each billing period. */
    public static final class PricingPhase extends OneTimePurchaseOfferDetails {
        private final String billingPeriod;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            super(priceAmountMicros, priceCurrencyCode);
            this.billingPeriod = billingPeriod;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase pricingPhase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(pricingPhase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
