/*
 * Shows a full-screen dialog for one device type, chosen from Session.flespiConfig by the "index"
 * argument. The dialog builds a name input plus one input per field of that type, lists the
 * server's devices of that type, and lets the user create or delete devices. onViewCreated builds
 * the inputs, stores a ServerApiAction_ in AppStateHolder.apiAction, calls reloadDevices and wires
 * the buttons. Submit checks for blank inputs and then calls createDevice; a successful create or
 * delete calls reloadDevices, which empties the inputs and redraws the list. Network calls run in
 * GlobalScope coroutines and return to the UI through runOnUiThread, with showProgress and
 * hideProgress around them.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.FlespiConfigJsonResponse
import com.mm.neopanicguard.neopg.objects.FlespiDevicesJsonResponse
import com.mm.neopanicguard.neopg.registrationv2.AppStateHolder
import com.mm.neopanicguard.neopg.util.RootUrlUtils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.springframework.util.LinkedMultiValueMap

class FlespiDeviceFragment : DialogFragment() {

    // Fixed text size, whatever size is asked for
    private fun spToPx(sp: Int): Float = 16.0F


    /**
     * Converts dp to pixels with the activity's display density; on a 2.0-density screen 16 gives
     * 32.0, which callers truncate with toInt(). It needs an attached activity.
     */
    private fun dpToPx(dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        requireActivity().resources.displayMetrics
    )


    /**
     * Maps each form key to its input: "name" for the device name, otherwise the configuration
     * field key. createDevice walks it in HashMap order, which need not match the order the inputs
     * were added in.
     */
    var fields = HashMap<String, EditText>()


    /**
     * Adds a label and then an input to rootLinearLayout, and registers the input under key. It
     * calls requireView, so it works only once the view exists. Reusing a key replaces the map
     * entry, but both inputs stay in the layout.
     */
    fun addEditText(title: String, key: String) {
        val textView = TextView(requireActivity())
        textView.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        textView.typeface =
            Typeface.createFromAsset(
                requireActivity().assets,
                "font/nunito_regular.ttf"
            )
        textView.textSize = spToPx(16)
        // LinearLayout creates the layout params during addView, so the margins can only be set
        // after the view is added.
        requireView().findViewById<LinearLayout>(R.id.rootLinearLayout).addView(textView)
        (textView.layoutParams as LinearLayout.LayoutParams).let {
            it.topMargin = dpToPx(16).toInt()
            it.bottomMargin = dpToPx(8).toInt()
        }
        textView.text = title

        val et = EditText(requireActivity())
        et.typeface = Typeface.createFromAsset(
            requireActivity().assets,
            "font/nunito_semibold.ttf"
        )
        et.textSize = spToPx(20)
        et.setPadding(dpToPx(10).toInt(), 0, dpToPx(10).toInt(), 0)
        et.setLines(0)
        et.setSingleLine()
        et.hint = title


        requireView().findViewById<LinearLayout>(R.id.rootLinearLayout).addView(et)

        (et.layoutParams as LinearLayout.LayoutParams).let {
            // This is set after addView for the same reason as the label's margins.
            it.height = dpToPx(69).toInt()
        }

        et.background = resources.getDrawable(R.drawable.main_registration_edit_background)
        fields[key] = et
    }

    /**
     * STYLE_NORMAL with a full-screen theme that has no title makes the dialog cover the whole
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val style = STYLE_NORMAL
        val theme = android.R.style.Theme_Light_NoTitleBar_Fullscreen
        setStyle(style, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_flespi_device, container, false)

        return root
    }


    /**
     * Asks for confirmation, then deletes the device by id in a coroutine and reloads the list on
     * success. A null apiAction makes response!! throw, and that exception is caught like any
     * other: it is printed and the progress overlay is hidden.
     */
    fun deleteDevice(id: Int, name: String) {
        val dialog =
            AlertDialog.Builder(requireActivity())
                .setMessage("${resources.getString(R.string.would_you_like_to_delete_flespy_device)} $name")
                .setPositiveButton(resources.getString(R.string.ok)) { dialog, whichButton ->
                    showProgress()
                    GlobalScope.launch {
                        try {
                            val response = AppStateHolder.apiAction?.deleteFlespiDevice(id)

                            hideProgress()
                            if (response!!.isSuccess) {
                                reloadDevices()
                            }

                        } catch (ex: Exception) {
                            hideProgress()
                            print(ex)
                        }
                    }
                }
                .setNegativeButton(resources.getString(R.string.cancel)) { dialog, which -> }
                .setCancelable(false)
                .create()

        // Back presses and outside touches cannot close the dialog, so only its two buttons do.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()


    }


    /**
     * Sends device_type_id, sends "name" as is, and wraps every other key as configuration[key].
     * For example, key "ident" with the text "123" is sent as configuration[ident]=123.
     */
    fun createDevice() {

        showProgress()
        GlobalScope.launch {
            try {
                val params = LinkedMultiValueMap<String, String>()
                arguments?.let {
                    val index = it.getInt("index")
                    // values.toList() follows the map's iteration order, so index is read as a
                    // position in that order. An index past the end throws, and the catch below
                    // handles it.
                    val device = Session.flespiConfig.data.values.toList().get(index)
                    device?.let {
                        params.add(
                            "device_type_id",
                            Session.flespiConfig.data.filterValues { it == device }.entries.first().key
                        )
                    }
                }

                fields.forEach {
                    hideKeyboard(it.value)
                    if (it.key == "name") {
                        params.add(it.key, it.value.text.toString())
                    } else {
                        params.add("configuration[" + it.key + "]", it.value.text.toString())
                    }

                }


                // On success, reloadDevices also empties the inputs.
                val response = AppStateHolder.apiAction?.createdFlespiDevice(params)
                hideProgress()
                if (response!!.isSuccess) {
                    reloadDevices()
                }

            } catch (ex: Exception) {
                hideProgress()
                print(ex)
            }
        }


    }

    /**
     * Inflates one flespy_item row into devicesLinearLayout and fills in its name, creation time,
     * delete action and one row per string configuration value. reloadDevices calls it inside
     * runOnUiThread.
     */
    fun addFlespyDevice(device: FlespiDevicesJsonResponse.Device) {

        val view = requireActivity().layoutInflater.inflate(
            R.layout.flespy_item,
            requireView().findViewById<LinearLayout>(R.id.devicesLinearLayout),
            false
        )
        requireView().findViewById<LinearLayout>(R.id.devicesLinearLayout).addView(view)
        view.findViewById<TextView>(R.id.textViewName).text = device.name


        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        // Reads createdAt as UTC in the "yyyy-MM-dd HH:mm:ss" pattern. A string that does not
        // match makes parse throw ParseException.
        val createdAt = formatter.parse(device.createdAt)

        // With a null or empty setting, the raw server string is shown unchanged.
        val dataFormat = Session.getInstance().settingsData.dateFormat

        if (!dataFormat.isNullOrEmpty()) {

            // "DD/MM/YYYY" selects the dd-MM-yyyy pattern, and any other non-empty setting selects
            // MM-dd-yyyy.
            val format =
                if (dataFormat == "DD/MM/YYYY") SimpleDateFormat(
                    "dd-MM-yyyy HH:mm:ss",
                    Locale.getDefault()
                ) else SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault())
            view.findViewById<TextView>(R.id.textViewCreatedAt).text =
                getString(R.string.added, "${format.format(createdAt!!)}")

        } else {
            view.findViewById<TextView>(R.id.textViewCreatedAt).text =
                getString(R.string.added, "${device.createdAt}")
        }


        // flespiConfig.data has string keys, so the numeric deviceTypeId is turned into a string
        // for the lookup. An unknown type leaves the type text, the delete action and the
        // configuration rows unset.
        val deviceType = Session.flespiConfig.data["${device.deviceTypeId}"]
        if (deviceType != null) {
            view.findViewById<TextView>(R.id.textViewType).text = deviceType.name
            // The type name is stored but hidden.
            view.findViewById<TextView>(R.id.textViewType).visibility = View.GONE
            view.findViewById<ImageView>(R.id.imageViewDeleteDevice).setOnClickListener {
                deleteDevice(device.id, device.name)
            }


            // Only string values in the configuration JSON get a row. The label comes from the
            // type's field, so a key that the type lacks shows as "null:".
            val json = JSONObject(device.configuration)

            val keysIterator = json.keys()
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()

                if (json.get(key) is String) {
                    val name = "${deviceType.fields[key]?.name}:"
                    val value = json.get(key) as String
                    val viewCustom =
                        requireActivity().layoutInflater.inflate(
                            R.layout.flespy_custom_field_view,
                            view.findViewById<LinearLayout>(R.id.rootLinearLayout),
                            false
                        )

                    viewCustom.findViewById<TextView>(R.id.textViewCustomName).text = name
                    viewCustom.findViewById<TextView>(R.id.textViewCustomValue).text = value

                    view.findViewById<LinearLayout>(R.id.rootLinearLayout).addView(viewCustom)

                    // The row is stretched to the parent's width after it is added, replacing the
                    // width from inflation.
                    val layoutParams = viewCustom.layoutParams
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                    viewCustom.layoutParams = layoutParams

                }

            }

        }
    }

    /**
     * Builds the inputs with the name first and then one per field of the chosen type. apiAction
     * is set before reloadDevices because reloadDevices, createDevice and deleteDevice all read it
     * from AppStateHolder.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            val index = it.getInt("index")
            val device = Session.flespiConfig.data.values.toList().get(index)
            device?.let {
                requireView().findViewById<TextView>(R.id.textViewTitle).text = it.name
                addEditText(getString(R.string.name), "name")
                for (f in it.fields) {
                    addEditText(f.value.name, f.key)
                }
            }

        }



        AppStateHolder.apiAction = ServerApiAction_(requireContext())
        AppStateHolder.apiAction?.setRootUrl(RootUrlUtils(requireContext()).rootUrl)
        reloadDevices()
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // The first blank input flashes red and stops submission; blank means null, empty or
            // only whitespace.
            if (requireView().findViewById<LinearLayout>(R.id.rootLinearLayout).childCount >= 0) {
                // The range includes childCount itself; getChildAt returns null there, and the
                // safe cast then skips that pass.
                for (edit in 0..requireView().findViewById<LinearLayout>(R.id.rootLinearLayout).childCount) {
                    val child =
                        requireView().findViewById<LinearLayout>(R.id.rootLinearLayout).getChildAt(
                            edit
                        ) as? EditText
                    child?.let {
                        if (child.text.isNullOrBlank()) {
                            playRed(child)
                            return@setOnClickListener
                        }
                    }

                }
            }

            fields.forEach {
                if (it.value.text.isNullOrBlank()) {
                    playRed(it.value)
                    return@setOnClickListener
                }
            }


            createDevice()
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Shows the red background and restores the saved one after 1000 ms. The no-argument Handler
     * posts to the calling thread's looper, which here is the main thread of the click listener.
     */
    fun playRed(view: View) {
        val background = view.background

        view.background = resources.getDrawable(R.drawable.main_registration_red_background)

        Handler().postDelayed({
            view.background = background
        }, 1000)
    }

    /**
     * Empties the inputs, finds the chosen type's key, fetches every device and redraws only the
     * matching ones. For example, a key of "12" keeps only devices whose deviceTypeId is 12.
     */
    internal fun reloadDevices() {
        requireActivity().runOnUiThread {
            fields.forEach {
                it.value.setText("")
            }
        }

        // If there are no arguments this stays empty, and no device is listed.
        var deviceValue = ""
        arguments?.let {
            val index = it.getInt("index")
            val device = Session.flespiConfig.data.values.toList().get(index)
            device?.let {
                deviceValue =
                    Session.flespiConfig.data.filterValues { it == device }.entries.first().key
            }
        }


        showProgress()

        GlobalScope.launch {
            try {

                val flespiDevices = AppStateHolder.apiAction?.createdFlespiDevices
                if (flespiDevices!!.isSuccess) {
                    // The list is cleared first so that each reload replaces the previous rows
                    // instead of adding to them.
                    requireActivity().runOnUiThread {
                        requireView().findViewById<LinearLayout>(R.id.devicesLinearLayout)
                            .removeAllViews()

                        for (device in flespiDevices.devices) {
                            if ("${device.deviceTypeId}" == deviceValue)
                                addFlespyDevice(device)
                        }

                    }
                }
            } catch (ex: Exception) {
                print(ex)
            }

            // Runs after both success and failure, so the overlay always closes.
            hideProgress()
        }
    }

    /**
     * A null title clears the loading text.
     */
    fun showProgress(title: String? = null) {
        requireActivity().runOnUiThread {
            requireView().findViewById<TextView>(R.id.textViewLoadingTitle).text = title
            requireView().findViewById<ConstraintLayout>(R.id.viewLoading).visibility = View.VISIBLE
        }

    }

    /**
     * Reads activity and view as nullable, so a call after the fragment detaches does nothing
     * instead of throwing as showProgress would.
     */
    fun hideProgress() {
        activity?.runOnUiThread {
            view?.findViewById<ConstraintLayout>(R.id.viewLoading)?.visibility = View.GONE
        }

    }

    /**
     * Hides the soft keyboard for the view's window; a null view or context does nothing.
     */
    fun hideKeyboard(view: View?) {
        view?.let {
            view.context?.let {
                val imm: InputMethodManager =
                    view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }

        }

    }

    /**
     * Puts index into the arguments, and every lookup reads it back with getInt("index"), which
     * gives 0 when the key is missing.
     */
    companion object {
        @JvmStatic
        fun newInstance(index: Int):
                FlespiDeviceFragment {
            val f = FlespiDeviceFragment()

            val args = Bundle()
            args.putInt("index", index)
            f.arguments = args

            return f
        }
    }
}
