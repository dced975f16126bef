package com.mm.neopanicguard.neopg.activity

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.util.L
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.view.WizardViewPager

/**
 * Pairs a Garmin inReach in three steps: how to make it visible, the list of Bluetooth devices
 * found nearby (the chosen one is paired through InReachManagerPG), and done. The steps are the
 * wizard pages FlicConnectWizartActivity carries (WizardPage_1..3_Fragment). Bluetooth discovery
 * runs while the screen is started, so the device list fills.
 */
class InReachConnectWizartActivity : AppCompatActivity(), WizardFragmentCallback {

    class WizardPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int = 3

        override fun getItem(position: Int): Fragment = when (position) {
            0 -> FlicConnectWizartActivity.WizardPage_1_Fragment()
            1 -> FlicConnectWizartActivity.WizardPage_2_Fragment()
            else -> FlicConnectWizartActivity.WizardPage_3_Fragment()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_in_reach_connect_wizart)
        findViewById<Toolbar>(R.id.action_bar).visibility = View.GONE
        val pager = findViewById<WizardViewPager>(R.id.wizardViewPager)
        pager.adapter = WizardPagerAdapter(supportFragmentManager)
        pager.setPagingEnabled(false)
    }

    override fun onStart() {
        super.onStart()
        try {
            BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }?.startDiscovery()
        } catch (e: SecurityException) {
            L.e("Bluetooth discovery not permitted", e)
        }
    }

    override fun onStop() {
        try {
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
        } catch (e: SecurityException) {
            L.e("Bluetooth discovery not permitted", e)
        }
        super.onStop()
    }

    /** The last step closes the wizard; the others move one step on. */
    override fun onNext(fragment: Fragment, bundle: Bundle?) {
        val pager = findViewById<WizardViewPager>(R.id.wizardViewPager)
        when (fragment) {
            is FlicConnectWizartActivity.WizardPage_1_Fragment -> pager.currentItem = 1
            is FlicConnectWizartActivity.WizardPage_2_Fragment -> pager.currentItem = 2
            else -> finish()
        }
    }

    /** Back from the first step closes the wizard; the others move one step back. */
    override fun onBack(fragment: Fragment, bundle: Bundle?) {
        val pager = findViewById<WizardViewPager>(R.id.wizardViewPager)
        when (fragment) {
            is FlicConnectWizartActivity.WizardPage_2_Fragment -> pager.currentItem = 0
            is FlicConnectWizartActivity.WizardPage_3_Fragment -> pager.currentItem = 1
            else -> finish()
        }
    }
}
