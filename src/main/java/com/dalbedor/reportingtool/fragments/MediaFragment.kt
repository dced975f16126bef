/*
 * Shows a report step where the user can type an incident description and attach photos or files.
 * The description, media and skip sections are shown or hidden by two prompt values read from
 * Session.config: 0 hides a section, null or any other value shows it, and 2 makes it required on
 * Next. The camera and upload buttons check permissions and then hand off to MediaViewModel, and
 * its activity results come back through onActivityResult. The fragment observes the view model's
 * files_2 list and rebuilds the attachment buttons through onFiles. Text, icon and background
 * colours come from the session's settingsData.
 */
package com.dalbedor.reportingtool.fragments

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.R as NeopgR
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.util.PermissionUtils
import com.dalbedor.reportingtool.viewmodels.MediaViewModel

/**
 * The viewModel field is assigned in onActivityCreated, after onViewCreated has set up the
 * listeners; the listeners read it only when a button is clicked.
 */
class MediaFragment : BaseFragment() {

    companion object {

        fun newInstance() = MediaFragment()
    }

    private lateinit var viewModel: MediaViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(inflater, container, savedInstanceState, R.layout.media_fragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // viewCreated comes from BaseFragment; when it is false, none of the listeners or colours
        // below are applied.
        if (!viewCreated) return
        val descriptionPrompt = Session.config?.data?.descriptionPrompt
        val mediasPrompt = Session.config?.data?.mediasPrompt
        // A null prompt counts as shown. For example, mediasPrompt 0 gives GONE, while 1 or 2
        // gives VISIBLE.
        requireView().findViewById<LinearLayout>(NeopgR.id.media_root).visibility =
            if (null == mediasPrompt || (mediasPrompt != 0)) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(NeopgR.id.description_root).visibility =
            if (null == descriptionPrompt || (descriptionPrompt != 0)) View.VISIBLE else View.GONE
        // Skipping is offered only when the shown sections are all optional
        if ((descriptionPrompt == 1 && mediasPrompt == 0) ||
            (descriptionPrompt == 0 && mediasPrompt == 1) ||
            (descriptionPrompt == 1 && mediasPrompt == 1)
        ) {
            // For example, descriptionPrompt 1 with mediasPrompt 0 shows skip, while 2 with 1 does
            // not. Nothing here sets skip_root to GONE, so in other cases it keeps the visibility
            // from the layout.
            requireView().findViewById<LinearLayout>(NeopgR.id.skip_root).visibility = View.VISIBLE
        }
        // The listener is attached even when skip_root is not visible.
        requireView().findViewById<LinearLayout>(NeopgR.id.skip_root).setOnClickListener { view ->
            viewModel.onSkip(this)
        }
        // The description check runs before the media check, so only the first missing required
        // item is reported. The field text is read when Next is clicked, not when the view is set
        // up.
        requireView().findViewById<Button>(NeopgR.id.button_next).setOnClickListener { view ->
            if (descriptionPrompt == 2 &&
                requireView().findViewById<EditText>(NeopgR.id.description).text.toString().isEmpty()
            ) {
                (requireActivity() as MainActivity).showErrorSnackbar("Please tell us about the incident")
            } else if (mediasPrompt == 2 && viewModel.files.size == 0) {
                (requireActivity() as MainActivity).showErrorSnackbar("Please provide supporting media")
            } else {
                // Next proceeds only when neither required item is missing. It passes the current
                // description text, which may be empty when the description is optional.
                viewModel.onNext(
                    this,
                    requireView().findViewById<EditText>(NeopgR.id.description).text.toString()
                )
            }
        }
        // Back navigation goes through Router, not through the view model.
        requireView().findViewById<LinearLayout>(NeopgR.id.back_root).setOnClickListener { view ->
            Router.onBack(this)
        }
        requireView().findViewById<TextView>(NeopgR.id.back).text = getString(R.string.back)
        // The camera needs CAMERA as well as both storage permissions. When any is missing, this
        // handler only requests them and does not start the capture, so a further tap is needed
        // once they are granted.
        requireView().findViewById<LinearLayout>(NeopgR.id.open_camera).setOnClickListener { view ->
            if (PermissionUtils.isPermissionsGranted(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            ) {
                viewModel.startPhotoIntent(this)
            } else {
                PermissionUtils.callPermissions(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            }
        }
        // Same pattern as the camera button, with only the two storage permissions.
        requireView().findViewById<LinearLayout>(NeopgR.id.upload_file).setOnClickListener { view ->
            if (PermissionUtils.isPermissionsGranted(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            ) {
                viewModel.startFilePicker(this)
            } else {
                PermissionUtils.callPermissions(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            }
        }
        // Color.parseColor throws on a null or malformed colour string, and Session.getInstance()!!
        // throws when the session is null.
        listOf<TextView>(
            requireView().findViewById(NeopgR.id.header_description),
            requireView().findViewById(NeopgR.id.hint_description),
            requireView().findViewById(NeopgR.id.header_media),
            requireView().findViewById(NeopgR.id.hint_media)
        ).forEach { item ->
            item.setTextColor(Color.parseColor(Session.getInstance()!!.settingsData?.primary_font))
        }
        // The camera and upload labels use the primary colour, matching their icons below.
        listOf<TextView>(
            requireView().findViewById(NeopgR.id.open_camera_text),
            requireView().findViewById(NeopgR.id.upload_file_text)
        ).forEach { item ->
            item.setTextColor(Color.parseColor(Session.getInstance()!!.settingsData?.primary))
        }
        listOf<ImageView>(
            requireView().findViewById(NeopgR.id.open_camera_icon),
            requireView().findViewById(NeopgR.id.upload_file_icon)
        ).forEach { item ->
            item.setColorFilter(Color.parseColor(Session.getInstance()!!.settingsData?.primary))
        }
        // For each of the three boxes, this passes secondary_bg, primary and 1f to BaseFragment's
        // setBackground.
        listOf<View>(
            requireView().findViewById(NeopgR.id.description),
            requireView().findViewById(NeopgR.id.open_camera),
            requireView().findViewById(NeopgR.id.upload_file)
        ).forEach { item ->
            setBackground(
                item,
                Color.parseColor(Session.getInstance()!!.settingsData?.secondary_bg),
                Color.parseColor(Session.getInstance().settingsData?.primary),
                1f
            )
        }
        // The safe cast means a background that is not a GradientDrawable keeps its own fill and
        // stroke, though the text colour below is still applied.
        val button = requireView().findViewById<Button>(NeopgR.id.button_next).background
        (button as? GradientDrawable)?.run {
            setColor(Color.parseColor(Session.getInstance()!!.settingsData?.primary_button))
            // The stroke width is 1 pixel.
            setStroke(1, Color.parseColor(Session.getInstance()!!.settingsData?.primary_button_outline))
        }
        requireView().findViewById<Button>(NeopgR.id.button_next)
            .setTextColor(Color.parseColor(Session.getInstance()!!.settingsData?.primary_button_font))
    }

    /**
     * Rebuilds the whole attachment list on each call: it clears files_root and inflates one
     * button per pair, using first as the label. An empty list leaves the container empty. A click
     * passes that exact pair to removeFile, and the list is redrawn only when the view model emits
     * files_2 again.
     */
    fun onFiles(files: ArrayList<Pair<String, Uri>>) {
        requireView().findViewById<LinearLayout>(NeopgR.id.files_root).removeAllViews()
        val layoutInflater = requireActivity().layoutInflater
        for (file in files) {
            // Inflating with attachToRoot false gives the button layout params from files_root
            // without attaching it; it is added later by addView.
            val button = layoutInflater.inflate(
                R.layout.file_button_item,
                requireView().findViewById<LinearLayout>(NeopgR.id.files_root),
                false
            ) as Button
            button.text = file.first
            // A fresh cross drawable is fetched for each file, tinted primary and placed on the
            // button's left.
            val cross = resources.getDrawable(R.drawable.ic_cross)
            cross.setTint(Color.parseColor(Session.getInstance()!!.settingsData?.primary))
            button.setCompoundDrawablesWithIntrinsicBounds(cross, null, null, null)
            button.setTextColor(Color.parseColor(Session.getInstance()!!.settingsData?.primary_font))
            button.setOnClickListener {
                viewModel.removeFile(file)
            }
            requireView().findViewById<LinearLayout>(NeopgR.id.files_root).addView(button)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so it is kept across
        // configuration changes of the fragment.
        viewModel = ViewModelProvider(this).get(MediaViewModel::class.java)
        // The observer is tied to viewLifecycleOwner, so onFiles runs only while the view exists
        // and requireView inside it has a view to return.
        viewModel.files_2.observe(
            viewLifecycleOwner
        ) { item -> onFiles(item) }
    }

    /**
     * The view model returns true when it consumed the result, for example from the photo or file
     * picker it started. Any other result goes to the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!viewModel.onActivityResult(requireContext(), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
