/*
 * Shows a confirmation screen listing who will receive the live location and for how long, then
 * sends the share request and remembers the result. The fragment reads a ContactsWrapper from its
 * arguments, fills the duration and name labels, and on Share posts a form body built by getParams
 * and getRecipient on the IO dispatcher. Back on the main thread it hides the loading overlay. On
 * success it saves a JSON snapshot under SHARE_LOCATION_KEY in the default shared preferences,
 * calls listener and pops itself. Otherwise it shows the server error in an alert.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location

import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.objects.OneContactResponse
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.ContactsWrapper
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.ShareLocationModel
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.springframework.util.LinkedMultiValueMap

class ShareLocationDialogFragment : Fragment() {
  var listener: (() -> Unit)? = null
  /**
   * Built on first use, which has to happen while the fragment is attached, because requireContext
   * throws otherwise.
   */
  private val serverApiAction: ServerApiAction by lazy { ServerApiAction_(requireContext()).apply { setRootUrl(RootUrlUtils(requireContext()).rootUrl) }}


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.dialog_share_live_location, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Arguments must hold a ContactsWrapper under WRAPPER, as newInstance stores it; a fragment
    // created any other way throws here.
    val wrapper = arguments?.getSerializable(WRAPPER) as? ContactsWrapper ?: throw Exception("can't be null here")
    // Contact names are joined by commas, and group names are appended after a slash only when
    // groups exist, so contacts A and B with group G give "A,B/G".
    val names = TextUtils.join(",", wrapper.list.map { it.name }).let { stringText ->
      if (wrapper.groups.isNotEmpty()) "$stringText/${TextUtils.join(",", wrapper.groups.map { it.name })}" else stringText
    }
    requireView().findViewById<TextView>(R.id.tvDuration).text = getString(wrapper.durationText)
    requireView().findViewById<TextView>(R.id.tvNames).text = names

    requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
      // Cancel leaves without calling listener or sending anything.
      parentFragmentManager.popBackStack()
    }

    requireView().findViewById<Button>(R.id.btnShare).setOnClickListener {
      share(wrapper)
    }
  }

  private fun share(model: ContactsWrapper) {
    showOverlay()
    lifecycleScope.launch(Dispatchers.IO) {
      // The network call runs off the main thread, and views are only touched after switching back
      // to Main.
      val response = serverApiAction.shareLocation(getParams(model))
      withContext(Dispatchers.Main) {
        hideOverlay()
        if (response.isSuccess) {
          // The start time is when the response arrives, and the names are read back from the
          // label, so the saved text matches what the user saw.
          val shareLocationModel = ShareLocationModel(
            model.duration,
            System.currentTimeMillis(),
            response.id!!,
            requireView().findViewById<TextView>(R.id.tvNames).text.toString()
          )
          val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
          val json = Gson().toJson(shareLocationModel, ShareLocationModel::class.java)
          // A later successful share overwrites this same key, so only the latest share is kept.
          prefs.edit().putString("SHARE_LOCATION_KEY", json).apply()
          listener?.invoke()
          parentFragmentManager.popBackStack()
        } else {
          AlertDialog.Builder(requireContext())
            .setTitle(response.flatError())
            .setPositiveButton(android.R.string.ok, null)
            .show()
        }
      }
    }
  }

  private fun showOverlay() {
    requireView().findViewById<ConstraintLayout>(R.id.viewLoading)?.visibility = View.VISIBLE
    requireView().findViewById<TextView>(R.id.textViewLoadingTitle).text = ""
    requireView().findViewById<ImageView>(R.id.imageViewLoading)?.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.reg_loading_rotate))
  }

  internal fun hideOverlay() {
    requireView().findViewById<ConstraintLayout>(R.id.viewLoading)?.visibility = View.GONE
    requireView().findViewById<ImageView>(R.id.imageViewLoading)?.clearAnimation()
  }

  // Builds the form body: one indexed recipients[...] group per contact plus the duration in seconds
  private fun getParams(model: ContactsWrapper): LinkedMultiValueMap<String, String> {
    // The index is incremented once per contact in list order, so the first contact gets
    // recipients[0], the next recipients[1], and so on.
    var index = 0
    // The duration is in milliseconds and is cut to whole seconds by integer division, so 90500 is
    // sent as "90".
    return LinkedMultiValueMap<String, String>().apply {
      model.list.map {
        getRecipient(it, index++)
      }.forEach {
        // Each recipient map uses its own index in its keys, so merging never overwrites another
        // contact's entries.
        this.putAll(it)
      }
      set("duration", "${model.duration / 1000L}")
    }
  }

  /**
   * Null fields are left out rather than sent empty, so a contact with only a phone adds a single
   * recipients[i][phone] entry.
   */
  private fun getRecipient(contact: OneContactResponse, index: Int): LinkedMultiValueMap<String, String> {
    return LinkedMultiValueMap<String, String>().apply {
      contact.name?.let{
        set("recipients[$index][name]", it)
      }
      contact.email?.let{
        set("recipients[$index][email]", it)
      }
      contact.phone?.let{
        set("recipients[$index][phone]", it)
      }
    }
  }


  companion object {
    private const val WRAPPER = "WRAPPER"
    @JvmStatic
    fun newInstance(model: ContactsWrapper) : ShareLocationDialogFragment {
      return ShareLocationDialogFragment().apply {
        arguments = Bundle().apply {
          putSerializable(WRAPPER, model)
        }
      }
    }
  }
}
