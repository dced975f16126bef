// Stand-in for Google Play services Wallet (com.google.android.gms:play-services-wallet): the Google
// Pay client. This device has no Google Pay and no saved cards, so isReadyToPay answers false for a
// well-formed request; a request whose JSON does not parse or names no payment method fails with
// DEVELOPER_ERROR.
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {

    private final Activity activity;
    private final Wallet.WalletOptions options;

    PaymentsClient(Activity activity, Wallet.WalletOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        try {
            JSONObject json = new JSONObject(request.json);
            if (!json.has("allowedPaymentMethods") && !json.has("allowedCardNetworks")) {
                return developerError("the request names no payment method");
            }
        } catch (JSONException e) {
            return developerError("the request is not valid JSON: " + e.getMessage());
        }
        return Tasks.forResult(false);
    }

    private static Task<Boolean> developerError(String message) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, message)));
    }
}
