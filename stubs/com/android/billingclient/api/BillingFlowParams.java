/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only
 * the members the app calls. The store answers unpaid: no product is known and no purchase is
 * made unless a test puts one in StandInStore itself.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams) {
        this.productDetailsParams = productDetailsParams;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<ProductDetailsParams> list = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) {
            list.clear();
            list.addAll(params);
            return this;
        }

        /**
         * Unlike the library, build() does not throw on an empty product list; launchBillingFlow
         * reports DEVELOPER_ERROR instead.
         */
        public BillingFlowParams build() { return new BillingFlowParams(new ArrayList<>(list)); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails details) { productDetails = details; return this; }

            public Builder setOfferToken(String token) { offerToken = token; return this; }

            /**
             * The library throws here when no product details were set.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails, offerToken); }
        }
    }
}
