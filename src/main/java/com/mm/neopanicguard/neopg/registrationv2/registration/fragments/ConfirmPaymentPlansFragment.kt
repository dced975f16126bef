/*
 * Shows the selected payment plan with any coupon applied, and routes the user on from the payment
 * step of registration. reload reads the plan held by the RegistrationManager_ singleton and fills
 * the labels. It then writes the discounted total back into the plan's price. The submit button
 * reads that price to choose between a direct free registration and the card details step. A
 * Google Pay client is rebuilt on each reload, and a payment sheet result arriving through
 * onActivityResult becomes a Stripe payment method before the confirmation step replaces this one.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse
import com.stripe.android.ApiResultCallback
import com.stripe.android.GooglePayConfig
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

import org.json.JSONArray
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [ConfirmPaymentPlansFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ConfirmPaymentPlansFragment : BaseRegistrationFragment() {
    /**
     * Reassigned on every reload; isReadyToPay dereferences it with !!, so it has to be set before
     * that call.
     */
    var paymentsClient: PaymentsClient? = null


    /**
     * Matched against requestCode in onActivityResult; results carrying any other code are left to
     * the base class.
     */
    private val LOAD_PAYMENT_DATA_REQUEST_CODE = 53

    /**
     * The plan's price before any coupon, kept from the first reload: reload runs again each time
     * this step comes back on top, and the discount is taken from this price, not from the last
     * discounted one.
     */
    private var listPrice: Double? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.fragment_register_confirm_payment_plans_v2, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set visible on every view creation, so coupon entry is reachable from this step whatever
        // the layout's default.
        requireView().findViewById<Button>(R.id.applyCodeButton).setVisibility(View.VISIBLE)
        reload()
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener({
            registrationHelper.onBack(this)
        })
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener({
            // Reads the price after reload has written any discount into it, so a coupon that
            // brings the total to zero takes the free path.
            val amount = RegistrationManager_.getInstance_(context).selectedPaymentPlan.price

            // Exact comparison works because reload clamps a fixed discount larger than the price
            // to exactly 0.0, and a 100 percent discount gives price * 0 / 100 = 0.0.
            if(amount == 0.0) {
                registrationHelper.showProgress()
                // Completes registration with no card data; the progress indicator is hidden on
                // both outcomes before anything else happens.
                RegistrationManager_.getInstance_(context).performPaymentInner("token", null, object:RegistrationManager.Callback{
                    override fun onSuccess() {
                        registrationHelper.hideProgress()
                        registrationHelper.addFragment(ConfirmFragment.newInstance())
                    }

                    override fun onError(error: String?) {
                        registrationHelper.hideProgress()
                        // A null error only hides the progress indicator, leaving the user on this
                        // step with no alert.
                        if(error != null)
                            registrationHelper.presentAlert(error)
                    }
                })
            }
            else {
                // Any other total needs card entry, which is added on top of this step.
                registrationHelper.addFragment(CardDetailsFragment.newInstance())
            }
        })
        requireView().findViewById<Button>(R.id.applyCodeButton)?.setOnClickListener{
            registrationHelper.addFragment(ApplyCodeFragment.newInstance())
        }
    }



    override fun reload() {
        super.reload()

        val paymentPlan = RegistrationManager_.getInstance_(context).selectedPaymentPlan
        // Example: a 10.00 plan is stored as listPrice on the first pass; later passes reuse 10.00
        // even though paymentPlan.price may by then hold a discounted value.
        val price = listPrice ?: paymentPlan.price.also { listPrice = it }

        var label = ""
        var periodStr = ""


        // Periods other than 1, 2 or 3 leave both strings empty, so the subscription and recurring
        // labels are built with blank words.
        when(paymentPlan.period) {
            1 -> {
                label = "Monthly"
                periodStr = "month"
            }
            2 -> {
                label = "Quarterly"
                periodStr = "quarter"
            }
            3 -> {
                label = "Yearly"
                periodStr = "year"
            }
            else -> {}
        }

        val pnCount = paymentPlan.numberOfMembers
        // A plan with one or more members counts as a family plan; zero or a negative count means
        // single user.
        requireView().findViewById<TextView>(R.id.singleFamilyLabel).text = if(pnCount > 0) "Family" else "Single User"

        // The text is built from the period label, not from the plan's own label; the plan label
        // only decides whether the text is set at all.
        paymentPlan.label?.let {
            requireView().findViewById<TextView>(R.id.monthlyYearlyLabel).text = getString(R.string.app_name) + " " + label + " Subscription"
        }

        if(paymentPlan.subscriptionType == RegistrationSettingsResponse.SubscriptionType.onetime) {
            // One-time plans show paymentPlan.price through Double's default printing, e.g. 10.0
            // rather than 10.00.
            requireView().findViewById<TextView>(R.id.priceRecurringLabel).text = "One time payment " + paymentPlan.currencyCode + paymentPlan.price
        }
        else {
            // Recurring plans show the list price to two decimals, e.g. 9.5 becomes 9.50, using
            // the device's default locale for the decimal separator.
            requireView().findViewById<TextView>(R.id.priceRecurringLabel).text = "" + paymentPlan.currencyCode +
                    String.format("%.2f", price) + " recurring every " + periodStr + " until cancelled"
        }

        val registrationManager = RegistrationManager_.getInstance_(context)
        // A discount is applied only when a discount number is present; a fixed currency amount
        // takes precedence over a percentage when both are set.
        if(registrationManager.discountNumber != null) {
            var priceWithDiscount = 0.0
            registrationManager.discountAmountCurrency?.let {
                // Example: list price 10.00 minus a 3.00 discount gives 7.00; a 15.00 discount
                // gives -5.00, which is clamped to 0.00.
                priceWithDiscount = price - registrationManager.discountAmountCurrency!!
                if(priceWithDiscount < 0) priceWithDiscount = 0.0
            } ?: run {
                // Reached only when no currency amount is set, so the percentage must be non-null
                // here or !! throws. Example: 10.00 at 20 percent gives 10 * 80 / 100 = 8.00.
                priceWithDiscount = price * (100 - registrationManager.discountAmountPercents!!)/100
            }
            // Writing into the shared plan is what lets the submit handler and the Google Pay
            // request see the discounted total.
            paymentPlan.price = priceWithDiscount
        }


        // Shows the price after any discount, unlike the recurring label, which always shows the
        // list price.
        requireView().findViewById<TextView>(R.id.totalLabel).text =  paymentPlan.currencyCode +
                String.format("%.2f", paymentPlan.price)



        // Initialize a Google Pay API client for an environment suitable for testing.
        paymentsClient = Wallet.getPaymentsClient(
            requireActivity(),
            Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST).build()
        )
        // Runs after paymentsClient has been assigned just above, which the !! in isReadyToPay
        // relies on.
        isReadyToPay()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ConfirmPaymentPlansFragment {
            return ConfirmPaymentPlansFragment()
        }
    }

    private fun isReadyToPay() {
        val request = createIsReadyToPayRequest()
        val task = paymentsClient?.isReadyToPay(request)
        task!!.addOnCompleteListener(
            object : OnCompleteListener<Boolean?> {
                override fun onComplete(task: Task<Boolean?>) {
                    try {
                        task.isSuccessful
                    } catch (exception: ApiException) {
                    }
                }
            })
    }

    private fun createIsReadyToPayRequest(): IsReadyToPayRequest {
        // The same auth methods and card networks are repeated in createPaymentDataRequest, so a
        // change to the accepted cards has to be made in both.
        val request = IsReadyToPayRequest.fromJson(
            JSONObject()
                .put("allowedAuthMethods", JSONArray()
                    .put("PAN_ONLY")
                    .put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", JSONArray()
                    .put("AMEX")
                    .put("DISCOVER")
                    .put("JCB")
                    .put("MASTERCARD")
                    .put("VISA"))
                .toString())
        return request
    }



    /**
     * Builds a Google Pay API 2.0 card request that asks for a full billing address, a phone
     * number and an email, with tokenization settings supplied by Stripe's GooglePayConfig.
     */
    private fun createPaymentDataRequest(): PaymentDataRequest {
        val cardPaymentMethod = JSONObject().put("type", "CARD")
            .put(
                "parameters",
                JSONObject()
                    .put("allowedAuthMethods", JSONArray()
                        .put("PAN_ONLY")
                        .put("CRYPTOGRAM_3DS"))
                    .put("allowedCardNetworks", JSONArray()
                        .put("AMEX")
                        .put("DISCOVER")
                        .put("JCB")
                        .put("MASTERCARD")
                        .put("VISA"))
                    .put("billingAddressRequired", true)
                    .put(
                        "billingAddressParameters",
                        JSONObject().put("format", "FULL")
                            .put("phoneNumberRequired", true))
            )
            .put(
                "tokenizationSpecification", GooglePayConfig(requireActivity()).tokenizationSpecification)


        // The transaction uses the plan's currency field, while the on-screen labels show
        // currencyCode.
        val paymentDataRequestJson = JSONObject()
            .put("apiVersion", 2)
            .put("apiVersionMinor", 0)
            .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod))
            .put("transactionInfo", JSONObject()
                .put("totalPrice", RegistrationManager_.getInstance_(requireActivity()).selectedPaymentPlan.price.toString())
                .put("totalPriceStatus", "FINAL")
                .put("currencyCode", RegistrationManager_.getInstance_(requireActivity()).selectedPaymentPlan.currency)
            )
            .put("merchantInfo", JSONObject()
                .put("merchantName", "Example Merchant"))
            .put("emailRequired", true)

        return PaymentDataRequest.fromJson(paymentDataRequestJson.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            LOAD_PAYMENT_DATA_REQUEST_CODE -> when (resultCode) {
                // A successful result that arrives with no intent is ignored.
                Activity.RESULT_OK ->
                    data?.let { intent ->
                        onGooglePayResult(intent)
                    }
                Activity.RESULT_CANCELED -> {
                    // The user cancelled the payment attempt
                }
                AutoResolveHelper.RESULT_ERROR -> {
                    AutoResolveHelper.getStatusFromIntent(data)
                }
            }
        }
    }

    /**
     * Handle a resolved activity from the Google Pay payment sheet.
     *
     * @param data The intent with the Google Pay result.
     */
    private fun onGooglePayResult(data: Intent) {
        val paymentData = PaymentData.getFromIntent(data)
        // A result with no payment data ends here without an alert.
        if(paymentData == null) {
            return
        }
        val params = PaymentMethodCreateParams.createFromGooglePay(JSONObject(paymentData!!.toJson()))


        // Built from the application-wide Session context and the key held in string resources,
        // not from this fragment's context.
        val stripe = Stripe(Session.context, Session.context.getString(R.string.stripe_key), null, true)

        stripe.createPaymentMethod(params, callback = object:ApiResultCallback<PaymentMethod> {
            override fun onSuccess(result: PaymentMethod) {
                // Replaces this step with the confirmation screen, whereas the free path adds
                // ConfirmFragment on top.
                registrationHelper.replaceFragment(ConfirmFragment.newInstance())
            }

            override fun onError(e: Exception) {
                // Falls back to toString when the exception has no localized message.
                registrationHelper.presentAlert(e.localizedMessage ?: e.toString())
            }

        })

    }
}
