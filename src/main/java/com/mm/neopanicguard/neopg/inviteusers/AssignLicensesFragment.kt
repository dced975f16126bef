/*
 * Shows the invited users as a list, followed by one empty slot for each licence still free under
 * the account's invite limit. When the view is created it loads the users on a background
 * coroutine and builds the padded list. It fills in the "available licences" text and attaches the
 * adapter on the main thread. A tap on a row comes back through onItemClick, which opens the
 * add-user screen.
 */
package com.mm.neopanicguard.neopg.inviteusers

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.inviteusers.views.InviteUserAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AssignLicensesFragment : BaseInviteFragment(), InviteUserAdapter.OnItemClickListener {

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
      requireActivity().onBackPressed()
    }
    requireView().findViewById<RecyclerView>(R.id.licensesRecyclerView).layoutManager =
      LinearLayoutManager(requireContext())
    // lifecycleScope belongs to the fragment, so the load is cancelled when the fragment is
    // destroyed.
    lifecycleScope.launch(Dispatchers.IO) {
      InviteUsersViewModel.loadInvitedUsers()
        .onSuccess {
          // A null result returns early, so no adapter is attached and the count text is never
          // set.
          it ?: return@onSuccess
          val users = ArrayList<InviteUserModelResponse.InviteUserModel?>().apply {
            addAll(it)
            val maximumLicenses = Session.getInstance().loginResponse.loginData.inviteLimit
            // For example, a limit of 5 with 3 invited users gives 2, so the list holds 3 users
            // then 2 nulls. If there are more users than the limit, the count goes negative and
            // the loop adds nothing.
            val availableLicensesCount = maximumLicenses - it.size
            for (i in 0 until availableLicensesCount) {
              // Empty slots for licenses not yet assigned
              add(null)
            }
            // The string's {} placeholder becomes the bold count over the limit, e.g. <b>2/5</b>.
            // A count of 1, 0 or below picks the singular string.
            requireView().findViewById<TextView>(R.id.textViewNumberAvailableLicenses).text =
              Html.fromHtml(
                getString(
                  if (availableLicensesCount > 1) R.string.licenses_available_to_assign_plural
                  else R.string.licenses_available_to_assign_singular
                ).replace("{}", "<b>$availableLicensesCount/$maximumLicenses</b>")
              )
          }
          // The adapter is attached on the main thread
          launch(Dispatchers.Main) {
            // The fragment is passed as the click listener, so row taps arrive in onItemClick.
            val adapter = InviteUserAdapter(users, this@AssignLicensesFragment)
            requireView().findViewById<RecyclerView>(R.id.licensesRecyclerView).adapter = adapter
          }
        }
        .onFailure {
          // presentAlert moves to the UI thread itself, so it can be called from this IO
          // coroutine.
          presentAlert(it.localizedMessage)
        }
    }
  }

  /**
   * A null model means an empty slot was tapped, so the bundle goes out empty. Otherwise the user
   * is stored as a Serializable under ARG_USER_MODEL.
   */
  override fun onItemClick(inviteUserModel: InviteUserModelResponse.InviteUserModel?) {
    findNavController(this).navigate(R.id.action_assignLicenseFragment_to_addNewUserFragment, Bundle().apply {
      inviteUserModel?.let { putSerializable(ARG_USER_MODEL, it) }
    })
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_assign_licenses, container, false)
  }

  companion object {

    @JvmStatic
    fun newInstance() = AssignLicensesFragment()
  }
}
