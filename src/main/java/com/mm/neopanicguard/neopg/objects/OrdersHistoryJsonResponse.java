/*
 * Gson maps each entry of orders onto an Order with an optional nested ProductAttributes; every
 * value stays as received, with no parsing here.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to user/ordersHistory, newest order first. Dates are "yyyy-MM-dd HH:mm:ss" UTC.
 */
public class OrdersHistoryJsonResponse extends DefaultJsonResponse {
    /**
     * Null, not an empty list, when the reply has no orders key.
     */
    @SerializedName("orders")
    public List<Order> orders;

    public static class Order {
        @SerializedName("payment_plan_name")
        public String paymentPlanName;

        /**
         * 0 is a recurring subscription, 1 a one-time payment.
         */
        @SerializedName("payment_plan_type")
        public int paymentPlanType;

        /**
         * Boxed, so a missing price stays null instead of becoming 0.
         */
        @SerializedName("original_price")
        public Double originalPrice;

        @SerializedName("product_attributes")
        public ProductAttributes productAttributes;

        @SerializedName("subscription_active_from")
        public String subscriptionActiveFrom;

        /**
         * Empty rather than null when the key is absent; an explicit JSON null still sets it to
         * null.
         */
        @SerializedName("subscription_active_until")
        public String subscriptionActiveUntil = "";

        @SerializedName("created_at")
        public String createdAt;
    }

    public static class ProductAttributes {
        /**
         * Billing period code, as in RegistrationSettingsResponse.periodFromInt.
         */
        @SerializedName("period")
        public Double period;

        /**
         * Kept as the text the server sends, not a number.
         */
        @SerializedName("count_users")
        public String countUsers;
    }
}
