/*
 * Shows the registration payment plans as a snapping carousel and sends the user on to the next
 * registration step for the chosen plan. onViewCreated reads the plans from the shared
 * registration manager and sorts them so paid plans come first, cheapest first, with free plans
 * last. It then gives a copy of that list to the inner adapter. Each change of the centred card
 * re-checks the Next button, which is disabled when that card matches the user's current order.
 * Pressing Next, on the screen or on a card in the isHollie layout, stores the plan on the manager
 * and calls onProceed, which opens the next fragment or performs a payment at once.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse.PaymentPlan
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse.SubscriptionType
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.ConfirmPaymentPlansFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.StartDateFragment
import com.mm.neopanicguard.neopg.util.Utils
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class PaymentPlansFragment : BaseRegistrationFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): PaymentPlansFragment {
            return PaymentPlansFragment()
        }
    }

    var secondHint = false
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return if (Utils.isHollie(context)) {
            // Both layouts must contain packagesScrollView and buttonNext, because those ids are
            // looked up without safe calls.
            inflater.inflate(R.layout.fragment_register_payment_plans_hollie, container, false)
        } else {
            inflater.inflate(R.layout.fragment_register_payment_plans, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Utils.isHollie(context)) {
            val buttonBack = requireView().findViewById<Button>(R.id.buttonBack)
            // INVISIBLE hides the back button but keeps its space in the layout.
            buttonBack.visibility = View.INVISIBLE
        }
        // The listener fires with the position of the newly centred item, and updateNextButton
        // ignores positions outside the list.
        requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).addOnItemChangedListener { viewHolder: RecyclerView.ViewHolder?, adapterPosition: Int ->
            updateNextButton(adapterPosition)
        }

        val manager = RegistrationManager_.getInstance_(activity)
        val plans = manager.paymentPlans
        // When the manager has no plan list, no adapter is attached, and updateNextButton returns
        // early.
        plans?.let {
            // Free plans are pushed to the end of the list
            plans.sortWith { paymentPlan, other ->
                val isFree = paymentPlan.price == 0.0
                val otherFree = other.price == 0.0
                if (isFree != otherFree) {
                    if (isFree) 1 else -1
                } else {
                    paymentPlan.price.compareTo(other.price)
                }
            }
            // toList hands the adapter a separate list, so the card positions stay fixed even if
            // the manager's list changes later.
            requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter = PackagesAdapter(plans.toList())
        }
        requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).setOverScrollEnabled(true)

        // Cards that are not centred shrink toward 80% of full size.
        requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).setItemTransformer(
                ScaleTransformer.Builder()
                        .setMinScale(0.8f)
                        .build())

        requireView().findViewById<ImageButton>(R.id.imageButtonBack)?.setOnClickListener { v: View? ->
            val cur = requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).currentItem
            // At the first card the back arrow does nothing.
            if (cur > 0) {
                requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).smoothScrollToPosition(cur - 1)
            }
        }
        requireView().findViewById<ImageButton>(R.id.imageButtonNext)?.setOnClickListener { v: View? ->
            val cur = requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).currentItem
            // At the last card the next arrow does nothing.
            if (cur < requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter!!.itemCount - 1) {
                requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).smoothScrollToPosition(cur + 1)
            }
        }
        requireView().findViewById<Button>(R.id.buttonBack)?.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            val pos = requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).currentItem
            // The plan is indexed by the carousel's current item in the adapter's sorted list, so
            // it matches the centred card.
            val selectedPlan = (requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter as PackagesAdapter).plans[pos]
            val rm = RegistrationManager_.getInstance_(activity)
            rm.selectedPaymentPlan = selectedPlan
            onProceed(rm, selectedPlan)
        }
        // Sets the Next button for the first plan when the view is built.
        updateNextButton(0)
    }

    /**
     * A plan whose type is not subscription goes to start-date selection. A subscription priced
     * above zero goes to confirmation. A subscription at zero or below is paid right away, and the
     * progress indicator shows until the callback returns. On error the user stays on this screen,
     * and an alert appears only if a message came back.
     */
    fun onProceed(rm: RegistrationManager, selectedPlan: PaymentPlan) {
        if (selectedPlan.subscriptionType != SubscriptionType.subscription) {
            registrationHelper.addFragment(StartDateFragment())
        } else if (selectedPlan.price > 0) {
            registrationHelper.addFragment(ConfirmPaymentPlansFragment.newInstance())
        } else {
            registrationHelper.showProgress()
            rm.performPaymentInner("token", null, object : RegistrationManager.Callback {
                override fun onSuccess() {
                    registrationHelper.hideProgress()
                    registrationHelper.addFragment(ConfirmFragment.newInstance())
                }

                override fun onError(error: String?) {
                    registrationHelper.hideProgress()
                    error?.let { registrationHelper.presentAlert(it) }
                }

            })
        }
    }

    /**
     * For example, if the plan at index 2 matches the current order, Next is disabled and its
     * label switches to R.string.disabled. Otherwise it reads R.string.next.
     */
    fun updateNextButton(plan: Int) {
        val adapter = requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter as? PackagesAdapter ?: return
        if (plan !in adapter.plans.indices) return
        requireView().findViewById<Button>(R.id.buttonNext).isEnabled =
                !adapter.isCurrent(adapter.plans[plan])
        requireView().findViewById<Button>(R.id.buttonNext).setText(if (requireView().findViewById<Button>(R.id.buttonNext).isEnabled) R.string.next else R.string.disabled)
    }

    inner class PackagesAdapter(val plans: List<PaymentPlan>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        }

        /**
         * The current order is read once, when the adapter is created, and isCurrent compares
         * every plan against that stored value.
         */
        val currentOrder = RegistrationManager_.getInstance_(activity).currentOrder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var view: View? = null
            if (Utils.isHollie(context)) {
                view = LayoutInflater.from(Session.context).inflate(R.layout.registration_payment_plan_item_view_hollie, parent, false)
                return ViewHolder(view)
            } else {
                view = LayoutInflater.from(Session.context).inflate(R.layout.registration_payment_plan_item_view, parent, false)
                return ViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            return plans.size
        }


        fun isCurrent(plan: PaymentPlan): Boolean {
            // The title, the original price and the period converted to Int must all match. A null
            // order never counts as current.
            return currentOrder?.paymentPlanName == plan.title
                    && currentOrder.originalPrice == plan.price
                    && currentOrder.productAttributes.period.toInt() == plan.period
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val plan = plans[position]
            if (Utils.isHollie(context)) {
                val webView = holder.itemView.findViewById<WebView>(R.id.webView)
                // Initial scale 1 together with overview mode and a wide viewport makes the HTML
                // fit the card width.
                webView.setInitialScale(1)

                webView.getSettings().setJavaScriptEnabled(true)
                webView.getSettings().setLoadWithOverviewMode(true)
                webView.getSettings().setUseWideViewPort(true)
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
                webView.setScrollbarFadingEnabled(true)
                webView.setVerticalScrollBarEnabled(false)
                // Every "1.1" in the HTML is replaced with the density scale times 1.1, so a scale
                // of 2.0 gives "2.2". When html is null, nothing is loaded.
                plan.html?.replace("1.1", (Session.screenDensityScale * 1.1).toString(), false)?.let {
                    webView.loadDataWithBaseURL(
                            null,
                            it,
                            "text/html; charset=UTF-8;",
                            null,
                            null
                    );
                }
                // The card's button reads the carousel's current item rather than this holder's
                // position, so tapping it always proceeds with the centred plan.
                holder.itemView.findViewById<Button>(R.id.buttonNext).text = plan.button
                holder.itemView.findViewById<Button>(R.id.buttonNext).setOnClickListener {
                    val pos = requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).currentItem
                    val selectedPlan = (requireView().findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter as PackagesAdapter).plans[pos]
                    val rm = RegistrationManager_.getInstance_(activity)
                    rm.selectedPaymentPlan = selectedPlan
                    this@PaymentPlansFragment.onProceed(rm, selectedPlan)
                }
                val promoView = holder.itemView.findViewById<FrameLayout>(R.id.promoView)
                // Holders are recycled, so the banner is hidden first; otherwise a card without a
                // promo would keep a banner from an earlier plan.
                promoView.visibility = View.GONE
                if (plan.promo != null) {
                    promoView.visibility = View.VISIBLE
                    val bg = promoView.background
                    // The promo background is tinted only when it is a GradientDrawable; any other
                    // background keeps its own colour.
                    if (bg is GradientDrawable) {
                        // Colors arrive with a two-character prefix that is dropped
                        val color: String = plan.promo.asJsonObject["bg_color"].asString.substring(2)
                        bg.setColor(Color.parseColor("#$color"))
                    }
                    promoView.findViewById<TextView>(R.id.promoText).text = plan.promo.asJsonObject["text"].asString
                    // The text colour drops the same two-character prefix before it is parsed as a
                    // "#" hex colour.
                    val color: String = plan.promo.asJsonObject["text_color"].asString.substring(2)
                    promoView.findViewById<TextView>(R.id.promoText).setTextColor(Color.parseColor("#$color"))
                }
            } else {
                // INVISIBLE keeps the label's space, so cards line up whether or not they are the
                // current order.
                holder.itemView.findViewById<TextView>(R.id.textViewCurrent).visibility = if (isCurrent(plan) && !Utils.isHollie(context)) View.VISIBLE else View.INVISIBLE
                if (!Utils.isHollie(context)) {
                    holder.itemView.findViewById<TextView>(R.id.textViewTitle)?.text = plan.title
                }
                // The description is rendered as HTML markup rather than plain text.
                holder.itemView.findViewById<TextView>(R.id.textViewSubtitle)?.text = Html.fromHtml(plan.description)
                if (!Utils.isHollie(context)) {
                    // A plan for more than one member shows the family icon, and any other plan
                    // shows the individual icon.
                    holder.itemView.findViewById<ImageView>(R.id.imageViewIcon)?.setImageResource(if (plan.numberOfMembers > 1) R.drawable.family_package else R.drawable.individual_package)
                }
            }
        }

    }
}
