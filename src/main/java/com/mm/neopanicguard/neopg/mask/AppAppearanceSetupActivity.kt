/*
 * Lets the user pick the app appearance through a two-page pager, with a default page and a mask
 * page. Swiping is off, so only a segmented control switches pages. The same two fragment
 * instances are kept as fields and returned by the adapter. This lets the page listener reach
 * frag1's view and refresh its segmented image buttons whenever the mask page is selected.
 */
package com.mm.neopanicguard.neopg.mask

import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedImageView
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedView
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.view.WizardViewPager

class AppAppearanceSetupActivity : AppCompatActivity() {

    private var activityInterface: ActivityInterface? = null

    val frag0 = MaskSetupDefaultFragment()
    val frag1 = MaskSetupMaskFragment()

    /**
     * Wraps the base context with Lokalise, and newBase must not be null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_app_appearance_setup)
        val locationService = Utils.locationService
        this.activityInterface = ActivityInterfaceImpl(this, locationService)

        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        // With swiping disabled, currentItem changes only through the segmented control listener
        // below.
        findViewById<WizardViewPager>(R.id.viewPager).setPagingEnabled(false)

        findViewById<WizardViewPager>(R.id.viewPager).adapter = ViewPagerAdapter(this.supportFragmentManager)

        // The button order matches the pager positions: index 0 is the default page and index 1 is
        // the mask page.
        findViewById<SegmentedView>(R.id.segmentedView).setButtons(
            arrayOf(
                resources.getString(R.string.default_mask_mode),
                resources.getString(R.string.mask_mode)
            )
        )

        findViewById<SegmentedView>(R.id.segmentedView).selectionChangeListener = object : SegmentedView.SelectionChangeListener{
            override fun onSelectionChanged(index: Int) {
                findViewById<WizardViewPager>(R.id.viewPager).currentItem = index
            }
        }

        findViewById<WizardViewPager>(R.id.viewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                if (position == 1) {
                    // frag1's view can still be null before its view is created, and in that case
                    // the safe calls skip the refresh.
                    frag1.view?.findViewById<SegmentedImageView>(com.mm.hollieguard.R.id.segmentedView)?.updateButtons()
                }
            }

        })
    }

    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Any position other than 0 maps to frag1, which with a count of 2 means only position 1.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return frag0
            } else {
                return frag1
            }
        }

        override fun getCount(): Int = 2
    }
}
