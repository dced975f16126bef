/*
 * Runs a four-page wizard for pairing a Flic 2 button, hosted in a pager the user cannot swipe.
 * WizardPagerAdapter builds the pages, and each page reports Back and Next to this activity
 * through WizardFragmentCallback, which picks the next page index from the sender's type or
 * finishes. Page 0 runs Flic2ManagerPG's wizard from view creation to view destruction and gets
 * status, success and error back through WizardListener. Its success and Next both show
 * BluetoothWarningDialog, whose accept callback ends the activity. Page 2 collects Bluetooth
 * discovery broadcasts into an adapter and pairs the chosen device with InReachManagerPG before
 * moving to page 3.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.flic.WizardListener
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG
import com.mm.neopanicguard.neopg.fragment.dialogs.BluetoothWarningDialog
import com.mm.neopanicguard.neopg.inreach.InreachDeviceAdapter
import com.mm.neopanicguard.neopg.inreach.InreachDevicesListDialog
import com.mm.neopanicguard.neopg.util.SA
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.view.WizardViewPager

import com.delorme.inreachapp.service.InReachManagerPG

import java.security.InvalidParameterException

import android.widget.Toast

class Flic2ConnectWizartActivity : AppCompatActivity(), WizardFragmentCallback, BluetoothWarningDialog.BluetoothWarningCallback {

    /**
     * Called by BluetoothWarningDialog, whose callback this activity implements; accepting the
     * warning ends the whole wizard, so page 0 leaves this way rather than through onNext.
     */
    override fun onAccept() {
        finish()
    }


    private var activityInterface: ActivityInterface? = null

    /**
     * Wraps the base context with Lokalise before any resources are read; the !! makes a null base
     * context throw here.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onBack(sender: Fragment, value: Bundle?) {
        // Page 1 goes back to 0, page 2 to 1 and page 3 to 2; page 0 and any unknown sender land
        // on 0.
        val index = when (sender) {
            is WizardPage_0_Fragment -> 0
            is WizardPage_1_Fragment -> 0
            is WizardPage_2_Fragment -> 1
            is WizardPage_3_Fragment -> 2
            else -> 0
        }
        findViewById<WizardViewPager>(R.id.wizardViewPager).currentItem = index
    }

    override fun onNext(sender: Fragment, value: Bundle?) {
        // Page 1 jumps to 2 and page 2 to 3; page 0 maps to 0, but its own onNext override never
        // calls the host, so that case only matters for unknown senders.
        val index = when (sender) {
            is WizardPage_0_Fragment -> 0
            is WizardPage_1_Fragment -> 2
            is WizardPage_2_Fragment -> 3
            is WizardPage_3_Fragment -> {
                // Next on the last page closes the activity, and the return skips the pager update
                // below.
                finish()
                return
            }
            else -> 0
        }
        findViewById<WizardViewPager>(R.id.wizardViewPager).currentItem = index
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_in_reach_connect_wizart)

        findViewById<Toolbar>(R.id.action_bar).visibility = View.GONE
        val wizardPager = findViewById<WizardViewPager>(R.id.wizardViewPager)

        wizardPager.adapter = WizardPagerAdapter(supportFragmentManager)
        // With paging off, the pages change only through onBack and onNext, so the order of steps
        // set by those mappings holds.
        findViewById<WizardViewPager>(R.id.wizardViewPager).setPagingEnabled(false)

        SA.screen(SA.Screen.buttonPairing)
        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)
    }

    /**
     * Public with a single View parameter, the form Android needs for an android:onClick handler
     * declared in a layout.
     */
    fun onExit(view: View) {
        finish()
    }

    /**
     * getCount must stay in step with getItem, because any position outside 0 to 3 throws
     * InvalidParameterException.
     */
    class WizardPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return 4
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> WizardPage_0_Fragment()
                1 -> WizardPage_1_Fragment()
                2 -> WizardPage_2_Fragment()
                3 -> WizardPage_3_Fragment()
                else -> throw InvalidParameterException()
            }
        }
    }

    open class WizardPage : Fragment() {
        /**
         * Set in onAttach; the !! in onBack and onNext relies on the page being attached to its
         * host.
         */
        protected var listener: WizardFragmentCallback? = null

        open fun onBack(v: View) {
            listener!!.onBack(this, null)
        }

        open fun onNext(v: View) {
            listener!!.onNext(this, null)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The ids come from com.mm.hollieguard.R, and the ?. means a layout without such a
            // button simply gets no listener.
            requireView().findViewById<Button>(com.mm.hollieguard.R.id.buttonBack)?.setOnClickListener { view -> this.onBack(view) }
            requireView().findViewById<Button>(com.mm.hollieguard.R.id.buttonNext)?.setOnClickListener { view -> this.onNext(view) }
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Any host that does not implement WizardFragmentCallback fails at attach time, not
            // later on the first button press.
            if (context is WizardFragmentCallback) {
                listener = context
            } else {
                throw RuntimeException("$context must implement OnFragmentInteractionListener")
            }
        }
    }

    class WizardPage_0_Fragment : WizardPage(), WizardListener {
        /**
         * Shows the status row with the latest text. requireView throws if the manager reports
         * after the view is destroyed.
         */
        override fun updateStatus(status: String) {
            requireView().findViewById<LinearLayout>(R.id.statusRoot).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.statusText).text = status
        }

        override fun onSuccess() {
            requireView().findViewById<LinearLayout>(R.id.statusRoot).visibility = View.GONE
            // Success hides the status row and shows the same warning dialog as Next, using the
            // same tag; the activity closes once the user accepts it.
            val dialog = BluetoothWarningDialog()
            dialog.show(requireActivity().supportFragmentManager, "WARNING_DIALOG_TAG")

            SA.track(SA.Event.event_button_paired)
        }

        /**
         * Only code 2 (Bluetooth off) gets its own message; every other code shows the generic
         * failure. "Try again" restarts the scan with this same page as listener, and "Cancel"
         * closes the activity.
         */
        override fun onError(errorCode: Int) {
            requireView().findViewById<LinearLayout>(R.id.statusRoot).visibility = View.GONE

            val builder = AlertDialog.Builder(activity)
            var message = getString(R.string.flic_failed_connect)
            // 2: Bluetooth is disabled
            if (errorCode == 2) {
                message = getString(R.string.bluetooth_disabled)
            }
            builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.try_again)) { dialog, id ->
                    Flic2ManagerPG.startWizard(this)
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, id ->
                    requireActivity().finish()
                }
            val alert = builder.create()
            alert.setTitle(getString(R.string.error))
            alert.show()
        }

        /**
         * Replaces the base Next, so this page never asks the host to move; it only shows the
         * warning, and onAccept ends the activity.
         */
        override fun onNext(v: View) {
            val dialog = BluetoothWarningDialog()
            dialog.show(requireActivity().supportFragmentManager, "WARNING_DIALOG_TAG")
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_flic_2_wizard_page_0, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            requireView().findViewById<LinearLayout>(R.id.statusRoot).visibility = View.GONE
            // The scan starts each time the view is created and stops in onDestroyView, so a
            // recreated view starts a new scan.
            Flic2ManagerPG.startWizard(this)
        }

        override fun onDestroyView() {
            super.onDestroyView()
            Flic2ManagerPG.stopWizard()
        }
    }

    class WizardPage_1_Fragment : WizardPage() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_wizard_page_1, container, false)
        }
    }

    class WizardPage_2_Fragment : WizardPage() {
        /**
         * Created in onViewCreated and filled by the receiver below, so it is null before the view
         * exists.
         */
        var scannedDeviceAdapter: InreachDeviceAdapter? = null
        val devicesMap: HashMap<String, BluetoothDevice> = HashMap<String, BluetoothDevice>()

        private val mReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action

                if (BluetoothDevice.ACTION_FOUND == action) {
                    // Each ACTION_FOUND broadcast hands its device to the adapter; the ?. drops
                    // broadcasts that arrive before the adapter is made.
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    scannedDeviceAdapter?.update(device)
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_wizard_page_2, container, false)
            return view
        }

        override fun onNext(v: View) {
            val dialog = InreachDevicesListDialog()
            // The !! needs onViewCreated to have run, which is where the adapter is created.
            dialog.setAdapter(scannedDeviceAdapter!!)
            dialog.setCallback(object : InreachDevicesListDialog.InreachDialogCallback {
                override fun onDismissBluetoothDialog() {
                    dialog.dismiss()
                }

                override fun onDeviceSelected(device: BluetoothDevice?) {
                    // Only a true result dismisses the dialog and advances; on false a toast shows
                    // and the dialog stays open for another choice.
                    val isOk = InReachManagerPG.pairDevice(device!!)
                    if (isOk) {
                        dialog.dismiss()
                        // Calls WizardPage.onNext, which asks the host to go to page 3; calling
                        // this class's onNext would open a new dialog instead.
                        super@WizardPage_2_Fragment.onNext(v)
                    } else {
                        Toast.makeText(activity, "Failed to connect", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            // Not cancelable, so the dialog closes only through the dismiss callback or a
            // successful pairing.
            dialog.isCancelable = false
            // Retaining the instance keeps the adapter and callback set above across configuration
            // changes, since those are not restored from arguments.
            dialog.setRetainInstance(true)
            dialog.show(requireActivity().supportFragmentManager, "tag")
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            scannedDeviceAdapter = InreachDeviceAdapter(requireActivity(), R.layout.listitem_device, ArrayList())
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            // Registered on the activity rather than the fragment, so it must be unregistered on
            // that same activity.
            requireActivity().registerReceiver(mReceiver, filter)
        }

        override fun onDestroy() {
            super.onDestroy()
            // Unregisters the receiver registered in onViewCreated, against the same activity.
            requireActivity().unregisterReceiver(mReceiver)
        }
    }

    class WizardPage_3_Fragment : WizardPage() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_wizard_page_3, container, false)
        }
    }

}
