package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Reply to unauthorized/getCouponCode, for both coupon and access codes. couponCode holds
 * discount_type (1 = percent) and discount_amount.
 */
public class CheckCouponCodeJsonResponse extends DefaultJsonResponse {
    @SerializedName("valid")
    public boolean valid;

    @SerializedName("coupon_code")
    public Map<String, Number> couponCode;

    @SerializedName("arc_company_name")
    public String arcCompanyName;

    @SerializedName("arc_id")
    public Integer arcId;
}
