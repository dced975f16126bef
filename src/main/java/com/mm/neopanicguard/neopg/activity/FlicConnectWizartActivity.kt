/*
 * Runs a four-step button-pairing wizard inside a WizardViewPager with swiping turned off, so
 * pages change only when a page fragment calls the activity's onNext or onBack. Every page derives
 * from WizardPage, which wires its Back and Next buttons and requires the host to implement
 * WizardFragmentCallback. The first page drives FlicManagerPG's wizard, shows its status, and on
 * success or Next opens BluetoothWarningDialog, whose onAccept closes the activity. The third page
 * collects Bluetooth discovery broadcasts into a device adapter and pairs the chosen device
 * through InReachManagerPG before advancing, and Next on the last page finishes the activity.
 */
package com.mm.neopanicguard.neopg.activity

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.flic.FlicManagerPG
import com.mm.neopanicguard.neopg.flic.WizardListener
import com.mm.neopanicguard.neopg.fragment.dialogs.BluetoothWarningDialog
import com.mm.neopanicguard.neopg.inreach.InreachDeviceAdapter
import com.mm.neopanicguard.neopg.inreach.InreachDevicesListDialog
import com.mm.neopanicguard.neopg.util.SA
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.view.WizardViewPager

import com.delorme.inreachapp.service.InReachManagerPG

import java.security.InvalidParameterException
import java.util.ArrayList
import java.util.HashMap

/**
 * Hosts the pager and serves as the navigation callback for every page, and as the accept callback
 * for BluetoothWarningDialog.
 */
class FlicConnectWizartActivity : AppCompatActivity(), WizardFragmentCallback, BluetoothWarningDialog.BluetoothWarningCallback {

    private lateinit var activityInterface: ActivityInterface

    /**
     * Maps pager positions 0 to 3 to a fixed page class each; the pager asks for a position only
     * when it needs a new fragment.
     */
    class WizardPagerAdapter(fm: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(fm) {

        @Throws(InvalidParameterException::class)
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return WizardPage_0_Fragment()
                1 -> return WizardPage_1_Fragment()
                2 -> return WizardPage_2_Fragment()
                3 -> return WizardPage_3_Fragment()
            }
            // Any position outside 0..3 throws, and getCount of 4 keeps the pager inside that
            // range.
            throw InvalidParameterException()
        }

        override fun getCount(): Int {
            return 4
        }
    }

    /**
     * Picks the target index from the sender's class. Next on page 1 jumps to index 2 and Next on
     * page 2 to index 3. Page 3 finishes the activity instead, and page 0 keeps index 0.
     */
    override fun onNext(fragment: Fragment, bundle: Bundle?) {
        var page = 0

        if (fragment is WizardPage_0_Fragment)
            page = 0
        else if (fragment is WizardPage_1_Fragment)
            page = 2
        else if (fragment is WizardPage_2_Fragment)
            page = 3
        else if (fragment is WizardPage_3_Fragment) {
            finish()
            // Returning here skips the setCurrentItem call on an activity that is already
            // finishing.
            return
        }

        (findViewById<View>(R.id.wizardViewPager) as WizardViewPager).setCurrentItem(page)
    }

    /**
     * Steps one index back, with a floor of 0. For example, Back on page 2 gives index 1, and Back
     * on page 1 or page 0 gives index 0.
     */
    override fun onBack(fragment: Fragment, bundle: Bundle?) {
        var page = 0

        if (fragment is WizardPage_0_Fragment)
            page = 0
        else if (fragment is WizardPage_1_Fragment)
            page = 0
        else if (fragment is WizardPage_2_Fragment)
            page = 1
        else if (fragment is WizardPage_3_Fragment)
            page = 2

        (findViewById<View>(R.id.wizardViewPager) as WizardViewPager).setCurrentItem(page)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_in_reach_connect_wizart)

        (findViewById<View>(R.id.action_bar) as Toolbar).visibility = View.GONE
        val wizardViewPager = findViewById<View>(R.id.wizardViewPager) as WizardViewPager
        val fm = supportFragmentManager
        val adapter = WizardPagerAdapter(fm)
        wizardViewPager.setAdapter(adapter)
        (findViewById<View>(R.id.wizardViewPager) as WizardViewPager).setPagingEnabled(false)

        SA.screen(SA.Screen.buttonPairing)

        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)
    }

    /**
     * Takes a View so it can be bound as a click handler, and closes the wizard whichever view
     * triggered it.
     */
    fun onExit(view: View) {
        finish()
    }

    open class WizardPage : Fragment() {
        /**
         * Set in onAttach. The button handlers dereference it with !!, so they only work while the
         * fragment is attached.
         */
        protected var listener: WizardFragmentCallback? = null


        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)


            // Both buttons are optional: a page layout without one simply gets no handler for it.
            val buttonBack = requireView().findViewById<View>(com.mm.hollieguard.R.id.buttonBack) as Button?
            if (buttonBack != null)
                buttonBack.setOnClickListener { onBack(it) }

            val buttonNext = requireView().findViewById<View>(com.mm.hollieguard.R.id.buttonNext) as Button?
            if (buttonNext != null)
                buttonNext.setOnClickListener { onNext(it) }
        }

        open fun onBack(view: View) {
            listener!!.onBack(this, null)
        }

        open fun onNext(view: View) {
            listener!!.onNext(this, null)
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // Attaching to a host that does not implement WizardFragmentCallback fails at once
            // rather than when a button is pressed.
            if (context is WizardFragmentCallback)
                listener = context
            else
                throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    class WizardPage_0_Fragment : WizardPage(), WizardListener {

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_flic_wizard_page_0, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            (requireView().findViewById<View>(R.id.statusRoot) as LinearLayout).visibility = View.GONE
            // The Flic wizard lives as long as this view: it starts here and stops in
            // onDestroyView, with this fragment receiving its status, success and error callbacks.
            FlicManagerPG.startWizard(this)
        }

        override fun onDestroyView() {
            super.onDestroyView()

            FlicManagerPG.stopWizard()
        }

        /**
         * Next on this page does not advance the pager. Like onSuccess, it opens the warning
         * dialog, and accepting that dialog ends the activity through onAccept.
         */
        override fun onNext(view: View) {

                val dialog = BluetoothWarningDialog()
                dialog.show((requireActivity() as FragmentActivity).supportFragmentManager, "WARNING_DIALOG_TAG")
        }

        /**
         * Uses requireView, so these callbacks must arrive while the fragment's view exists.
         */
        override fun updateStatus(status: String) {
            (requireView().findViewById<View>(R.id.statusRoot) as LinearLayout).visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.statusText) as TextView).text = status
        }

        override fun onSuccess() {
            (requireView().findViewById<View>(R.id.statusRoot) as LinearLayout).visibility = View.GONE
            val dialog = BluetoothWarningDialog()
            dialog.show((requireActivity() as FragmentActivity).supportFragmentManager, "WARNING_DIALOG_TAG")
        }

        /**
         * The dialog cannot be cancelled, so the user must choose. Try Again restarts the wizard
         * with this same fragment as listener, and Cancel closes the whole activity.
         */
        override fun onError(code: Int) {
            (requireView().findViewById<View>(R.id.statusRoot) as LinearLayout).visibility = View.GONE

            val builder = AlertDialog.Builder(activity)
            builder.setMessage(
                // code 1: Bluetooth is switched off
                if (code == 1)
                    "Bluetooth is currently disabled on this device, please enable and try again."
                else
                    "Failed to connect the Flic button, would you like to try again?")
                .setCancelable(false)
                .setPositiveButton("Try Again") { dialog, id -> FlicManagerPG.startWizard(this@WizardPage_0_Fragment) }
                .setNegativeButton(R.string.cancel) { dialog, id -> requireActivity().finish() }
            val alertDialog = builder.create()
            alertDialog.setTitle("Error")
            alertDialog.show()
        }
    }

    /**
     * Static page that relies on the base class buttons. Next from here jumps to index 2.
     */
    class WizardPage_1_Fragment : WizardPage() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_wizard_page_1, container, false)
        }
    }

    class WizardPage_2_Fragment : WizardPage() {

        /**
         * Stays null until onViewCreated creates it, so the receiver skips updates that arrive
         * before then.
         */
        var scannedDeviceAdapter: InreachDeviceAdapter? = null

        /**
         * Hands each device from an ACTION_FOUND broadcast to the adapter, which backs the
         * selection dialog.
         */
        private val mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action

                if (BluetoothDevice.ACTION_FOUND == action) {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    scannedDeviceAdapter?.update(device)
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_wizard_page_2, container, false)
        }

        /**
         * Shows the scanned devices. Choosing one tries to pair it, and only a true result from
         * pairDevice dismisses the list and advances. A false result keeps the list open and shows
         * a toast.
         */
        override fun onNext(view: View) {

            val dialog = InreachDevicesListDialog()
            dialog.setAdapter(scannedDeviceAdapter!!)
            dialog.setCallback(object : InreachDevicesListDialog.InreachDialogCallback {
                override fun onDeviceSelected(device: BluetoothDevice?) {
                    if (InReachManagerPG
                            .pairDevice(device!!)
                    ) {
                        dialog.dismiss()
                        // Goes to WizardPage.onNext and so to the activity's onNext, which moves
                        // the pager to index 3.
                        super@WizardPage_2_Fragment.onNext(view)
                    } else
                        Toast.makeText(activity, "Failed to connect", Toast.LENGTH_SHORT)
                            .show()
                }

                override fun onDismissBluetoothDialog() {
                    dialog.dismiss()
                }
            })
            // The dialog closes only through its callbacks, and retainInstance keeps the dialog
            // fragment across configuration changes.
            dialog.isCancelable = false
            dialog.retainInstance = true
            dialog.show(requireActivity().supportFragmentManager, "tag")
        }

        val devicesMap = HashMap<String,BluetoothDevice>()
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            scannedDeviceAdapter = InreachDeviceAdapter(
                requireActivity(),
                R.layout.listitem_device,
                ArrayList()
            )

            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            // Registered on the activity rather than the fragment, so onDestroy must unregister it
            // through the activity as well.
            requireActivity().registerReceiver(mReceiver, filter)
        }

        override fun onDestroy() {
            super.onDestroy()
            requireActivity().unregisterReceiver(mReceiver)
        }

    }

    /**
     * Final page. Its Next makes the activity finish.
     */
    class WizardPage_3_Fragment : WizardPage() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_wizard_page_3, container, false)
        }
    }

    /**
     * Called when the user accepts BluetoothWarningDialog, which closes the wizard.
     */
    override fun onAccept() {
        finish()
    }
}
