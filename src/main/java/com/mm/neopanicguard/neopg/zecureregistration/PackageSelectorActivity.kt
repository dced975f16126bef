/*
 * Shows packages as a carousel with back and next arrow buttons. The activity attaches a
 * DiscreteScrollView to PackagesAdapter, which reports a fixed count of five and inflates the same
 * item layout for each position. The arrow handlers read the carousel's current index and scroll
 * one card at a time, stopping at either end.
 */
package com.mm.neopanicguard.neopg.zecureregistration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class PackageSelectorActivity : BaseRegistrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

         setContentView(R.layout.activity_package_selector)

        findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter =
            PackagesAdapter()
        findViewById<DiscreteScrollView>(R.id.packagesScrollView).setOverScrollEnabled(true)
        // Cards are scaled by the transformer down to a minimum of 0.8 of full size.
        findViewById<DiscreteScrollView>(R.id.packagesScrollView).setItemTransformer(ScaleTransformer.Builder()
            .setMinScale(0.8f)
            .build())

        findViewById<ImageButton>(R.id.imageButtonBack).setOnClickListener{
            // This keeps the target index at 0 or above, so a press on the first card is ignored.
            if(findViewById<DiscreteScrollView>(R.id.packagesScrollView).getCurrentItem() > 0){
               findViewById<DiscreteScrollView>(R.id.packagesScrollView).smoothScrollToPosition(findViewById<DiscreteScrollView>(R.id.packagesScrollView).getCurrentItem() - 1)
            }
        }
        findViewById<ImageButton>(R.id.imageButtonNext).setOnClickListener{
            // The last valid index is itemCount - 1, which is 4 with five items. A press at index
            // 2 scrolls to 3, and a press at 4 is ignored.
            if(findViewById<DiscreteScrollView>(R.id.packagesScrollView).getCurrentItem() < findViewById<DiscreteScrollView>(R.id.packagesScrollView).adapter!!.itemCount - 1){
                findViewById<DiscreteScrollView>(R.id.packagesScrollView).smoothScrollToPosition(findViewById<DiscreteScrollView>(R.id.packagesScrollView).getCurrentItem() + 1)
            }
        }
    }

    class PackagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The view is inflated with Session.context rather than the parent's context.
            // attachToRoot is false because RecyclerView adds the view itself.
            val view = LayoutInflater.from(Session.context).inflate(R.layout.zecure_payment_package_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            // This count sets both the carousel length and the limit that the next button checks.
            return 5
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        }
    }

}
