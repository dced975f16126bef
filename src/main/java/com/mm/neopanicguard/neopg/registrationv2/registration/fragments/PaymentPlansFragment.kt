/*
 * Shows the registration payment plans as a horizontal carousel in which the centred card is full
 * size and the others shrink. Each card renders the plan's HTML in a WebView and can show a
 * coloured promo banner. onViewCreated sorts the plans, installs PackagesAdapter and makes the
 * arrow buttons step the carousel one card at a time. A card's button stores the centred plan as
 * the selected plan and passes it to onProceed, which picks the next registration screen from the
 * plan's subscription type and price.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonNull
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

private const val ARG_REGISTER_MODE = "register"

class PaymentPlansFragment: BaseRegistrationFragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_payment_plans_v2, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rm = RegistrationManager_.getInstance_(activity)
        val plans = rm.getPaymentPlans()

        // Free plans are pushed to the end of the list; the others are ordered by price
        plans?.sortWith{ a, b ->
            val aFree = a.price == 0.0
            val bFree = b.price == 0.0
            // Worked example: prices 0.0, 9.99 and 4.99 sort to 4.99, 9.99, 0.0, because a mixed
            // pair returns 1 when a is the free plan, which places it after b.
            if (aFree != bFree) (if (aFree) 1 else -1) else a.price.compareTo(b.price)
        }

        // When the manager returns no plan list, no adapter is attached and the carousel stays
        // empty.
        if (plans != null) {
            view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter = PackagesAdapter(plans.toList())
        }


        view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).setOverScrollEnabled(true)
        // Cards away from the centre are scaled down to 80 percent of their size.
        view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).setItemTransformer(
            ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build()
        )

        view.findViewById<ImageButton>(R.id.imageButtonBack)?.setOnClickListener {

            val pos = view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).currentItem

            // At the first card, a press on the back arrow does nothing.
            if (pos > 0) {
                view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).smoothScrollToPosition(pos - 1)
            }
        }

        view.findViewById<ImageButton>(R.id.imageButtonNext)?.setOnClickListener {

            val pos = view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).currentItem
            // The last index is itemCount minus 1, so with three plans a press at position 2 does
            // not scroll.
            if (pos < view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter!!.itemCount - 1) {
                view.findViewById<DiscreteScrollView>(R.id.packagesScrollView).smoothScrollToPosition(pos + 1)
            }
        }


        view.findViewById<Button>(R.id.buttonBack)?.setOnClickListener {
            activity?.onBackPressed()
        }

    }


    /**
     * An inner class, so it can reach the fragment's activity, view and onProceed.
     */
    inner class PackagesAdapter(val plans: List<RegistrationSettingsResponse.PaymentPlan>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The current order is read once, when the adapter is created, and is not refreshed later.
         */
        val currentOrder = RegistrationManager_.getInstance_(activity).currentOrder


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView: View = LayoutInflater
                .from(Session.context)
                .inflate(R.layout.registration_payment_plan_item_view_v2, parent, false)

            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return plans.size
        }

        fun isCurrent(plan : RegistrationSettingsResponse.PaymentPlan): Boolean {

            // A plan counts as current only when its title, original price and period all match
            // the order. The order's period is converted to Int before the comparison.
            return currentOrder?.paymentPlanName == plan.title && currentOrder.originalPrice == plan.price && currentOrder.productAttributes.period.toInt() == plan.period
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val model = plans[position]

            val webView = holder.itemView.findViewById<WebView>(R.id.webView)
            webView.settings.javaScriptEnabled = true
            webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            webView.isScrollbarFadingEnabled = true
            webView.isVerticalScrollBarEnabled = false

            // The plan's HTML is loaded with a null base URL, and JavaScript is enabled first.
            webView.loadDataWithBaseURL(null, model.html!!, "text/html; charset=UTF-8;", null, null)

            holder.itemView.findViewById<Button>(com.mm.hollieguard.R.id.buttonNext).text = model.button

            holder.itemView.findViewById<Button>(com.mm.hollieguard.R.id.buttonNext).setOnClickListener {
                // Uses the carousel's centred item rather than this holder's position, so the
                // selected plan is always the card currently in focus.
                val pos = view?.findViewById<DiscreteScrollView>(R.id.packagesScrollView)!!.currentItem
                val product = ((view?.findViewById<DiscreteScrollView>(R.id.packagesScrollView)!!.adapter) as PackagesAdapter).plans[pos]
                val rm = RegistrationManager_.getInstance_(activity)
                rm.setSelectedPaymentPlan(product)
                onProceed(rm, product)
            }


            val promoView = holder.itemView.findViewById<FrameLayout>(R.id.promoView)
            // Views are recycled, so the banner is hidden first. Otherwise a card without a promo
            // could keep a banner from an earlier plan.
            promoView.visibility = View.GONE

            if (model.promo != null) {
                promoView.visibility = View.VISIBLE

                val d = promoView.background
                // The background is recoloured only when it is a GradientDrawable.
                if (d is GradientDrawable) {
                    // The first two characters of the colour string are dropped and "#" is added
                    // in front. Color.parseColor throws IllegalArgumentException on anything other
                    // than a valid colour string.
                    d.setColor(Color.parseColor("#" + (model.promo!!.asJsonObject.get("bg_color").asString.substring(2))))
                }
                // A JSON null text clears the label instead of failing on asString.
                promoView.findViewById<TextView>(R.id.promoText).text = if (model.promo!!.asJsonObject.get("text") is JsonNull) null else model.promo!!.asJsonObject.get("text").asString
                promoView.findViewById<TextView>(R.id.promoText).setTextColor(Color.parseColor("#" + (model.promo!!.asJsonObject.get("text_color").asString.substring(2))))
            }

        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }


    /**
     * A paid subscription goes to payment confirmation. A free subscription is processed at once
     * and then goes to ConfirmFragment. Any other type goes to the start-date screen.
     */
    fun onProceed(rm: RegistrationManager, selectedPlan: RegistrationSettingsResponse.PaymentPlan) {

        when(selectedPlan.subscriptionType) {
            RegistrationSettingsResponse.SubscriptionType.subscription -> {
                if (selectedPlan.price > 0) {
                    val fr = ConfirmPaymentPlansFragment.newInstance()
                    registrationHelper.addFragment(fr)
                } else {
                    // The progress indicator is shown before the payment call and hidden in both
                    // callbacks. A null error message hides it without showing an alert.
                    registrationHelper.showProgress()
                    rm.performPaymentInner("token", null, object : RegistrationManager.Callback {

                        override fun onSuccess() {
                            registrationHelper.hideProgress()
                            val fr = ConfirmFragment.newInstance()
                            registrationHelper.addFragment(fr)
                        }

                        override fun onError(error: String?) {
                            registrationHelper.hideProgress()
                            if (error != null) {
                                registrationHelper.presentAlert(error)
                            }
                        }
                    })
                }
            }
            else -> {

                // Every type other than subscription goes here, whatever the price.
                val fr = StartDateFragment()
                registrationHelper.addFragment(fr)

            }
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(): PaymentPlansFragment {
            // No arguments are set on the fragment.
            val fragment = PaymentPlansFragment()
            return fragment
        }
    }

}
