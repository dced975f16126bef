/*
 * Shows a safe place as an overlay card and lets the user start a journey to it. Each constructor
 * inflates the layout into this view, and setup then fills in the title, category and optional
 * icon, wires the next button and makes the card visible. Pressing next hides the card. It then
 * opens a journey to the place's coordinates at once, or, when a journey or meeting is active,
 * first asks to cancel it through a dialog and a PIN entry. The close button only makes the card
 * invisible, so it keeps its layout space.
 */
package com.mm.neopanicguard.neopg.registrationv2.safeplaces.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.network.SafePlaceModel

class SafePlaceDetailsView : ConstraintLayout {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
    }

    /**
     * Inflates the layout with this view as root and attaches it, so findViewById here and in
     * setup finds the child views.
     */
    private fun init(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.safe_place_details_view, this)
        findViewById<ImageView>(R.id.button_close).setOnClickListener {
            this.visibility = INVISIBLE
        }
    }

    fun setup(
        safePlaceModel: SafePlaceModel,
        mainActivity: MainActivity
    ) {
        findViewById<TextView>(R.id.text_view_title).text = safePlaceModel.title
        findViewById<TextView>(R.id.text_view_description).text = safePlaceModel.categoryName
        // The icon is hidden first, so a card reused for a place without a category image shows no
        // icon.
        findViewById<ImageView>(R.id.image_view_icon).visibility = GONE

        safePlaceModel.categoryImage?.let {
            // Loads with both disk and memory caching off, so the image is fetched again on each
            // setup. It loads through Session.context, not this view's context.
            Glide
                .with(Session.context)
                .load(it)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(findViewById<ImageView>(R.id.image_view_icon))
            findViewById<ImageView>(R.id.image_view_icon).visibility = VISIBLE
        }

        // Replaces any listener from an earlier setup, so only the latest place is routed to.
        findViewById<Button>(R.id.button_next).setOnClickListener {
            this.visibility = GONE
            if (Session.isJourneyMeetingRunning() || Session.isJourneyStart){
                // Mode 6 is passed while a meeting journey runs and 2 otherwise. The value goes to
                // the PIN screen and comes back through onPinListener.
                promptToCancelJourney(
                    if(Session.isJourneyMeetingRunning()) 6
                    else 2, safePlaceModel, mainActivity
                )
            }else{
                mainActivity.showJourneyWithEndLocation(
                    LatLng(
                        safePlaceModel.latitude,
                        safePlaceModel.longitude
                    )
                )
            }
        }

        visibility = VISIBLE
    }

    private fun promptToCancelJourney(
        mode: Int,
        safePlaceModel: SafePlaceModel,
        mainActivity: MainActivity
    ){
        val builder = AlertDialog.Builder(mainActivity)
        builder.setMessage(mainActivity.getString(R.string.safe_places_cancel_journey_prompt))
            .setCancelable(false)
            .setPositiveButton(mainActivity.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
                mainActivity.showNewPinCodeFragment(mode,
                    object : NewPinCodeFragment.OnPinEnterListener {
                        override fun onPinListener(isDuress: Boolean, isTestAlert: Boolean, mode: Int) {
                            mainActivity.onPinListener(isDuress, isTestAlert, mode)
                            // The route to this place opens only when isDuress is false, 1000 ms
                            // after mainActivity.onPinListener has run.
                            if(!isDuress) {
                                // Handler() binds to the calling thread's looper, here the main
                                // thread that delivers the dialog callbacks.
                                val handler = Handler()
                                handler.postDelayed(
                                    {
                                        mainActivity.showJourneyWithEndLocation(
                                            LatLng(
                                                safePlaceModel.latitude,
                                                safePlaceModel.longitude
                                            )
                                        )
                                    },
                                    1000
                                )
                            }
                        }
                    }
                )})
            .setNegativeButton(mainActivity.getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which ->
            })
        // The dialog cannot be cancelled, so it closes only through OK or Cancel. Cancel does
        // nothing, leaving the card hidden and the journey running.
        val alert = builder.create()
        alert.show()
    }
}
