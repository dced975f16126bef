/*
 * Shows a form for adding or editing an emergency contact: name, email, country code, phone and a
 * multi-select list of groups, which it saves to or deletes from the server. newInstance puts
 * groups, an optional contact (edit mode) and an optional default group into the arguments, and
 * onViewCreated reads them, fills the fields and wires the buttons. setSpinner seeds
 * selectedGroupIndices, which the submit handler later turns into group ids. The address-book
 * button picks a device contact, parseIntent reads its name, emails and phones, and an
 * ABContactInfoFragment is pushed; fields are also refilled whenever the activity-scoped view
 * model's contact changes. Save and delete run on GlobalScope coroutines, which report progress
 * and errors through registrationHelper and remove this fragment on success.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.fragment.dialogs.OnPermissionsCallback
import com.mm.neopanicguard.neopg.fragment.dialogs.PermissionsCallbackEmmiter
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.ABContact
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendJson
import com.mm.neopanicguard.neopg.objects.OneContactResponse
import com.mm.neopanicguard.neopg.objects.OneGroupResponse
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialAppScreen
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialManager
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialView
import com.mm.neopanicguard.neopg.registrationv2.views.GroupsItemView
import com.mm.neopanicguard.neopg.registrationv2.views.MultiSpinner
import com.mm.neopanicguard.neopg.util.PermissionUtils
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.SA
import com.segment.analytics.Properties

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddContactFragment : BaseRegistrationFragment(), TutorialAppScreen {
    /**
     * Built on first access, which happens inside the save or delete coroutine, and its root URL
     * is set once at that point.
     */
    private val serverApiAction: ServerApiAction by lazy {
        ServerApiAction_(requireContext()).apply {
            setRootUrl(RootUrlUtils(requireContext()).getRootUrl())
        }
    }
    /**
     * Scoped to the activity, so another fragment in the same activity can share this instance;
     * the observer in onViewCreated refills the form from its contact.
     */
    private val viewModel: ContactViewModel by activityViewModels()
    /**
     * Registered in a property initializer so that registration happens while the fragment is
     * being constructed, which the Activity Result API requires. A cancelled pick, or a result
     * without data, does nothing.
     */
    val contactActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                val contact = parseIntent(data)
                registrationHelper?.addFragment(ABContactInfoFragment.newInstance(contact))
            }
        }
    }

    /**
     * Read from the arguments in onViewCreated; setSpinner and the submit handler dereference it
     * with !!.
     */
    var groups: Array<OneGroupResponse>? = null
    var contact: OneContactResponse? = null
    /**
     * Runs parallel to groups by index; setSpinner replaces it, and so does the spinner listener
     * on each change.
     */
    var selectedGroupIndices: BooleanArray = BooleanArray(0)
    /**
     * Null means no default group, and setSpinner then preselects index 0.
     */
    var defaultGroupId: Int? = null
    /**
     * Rebuilt by populatePhone on each call, which also returns it as an array.
     */
    var listPhones: ArrayList<String>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_contact, container, false)
    }

    override fun showNextPage() {
        // do nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The country codes arrive as one comma-separated string; the first entry becomes the
        // initial country, and an empty string leaves the picker's own default.
        val registerHelper = RegistrationManager_.getInstance_(context)
        val codes = registerHelper.getCountryCodes()
        requireView().findViewById<CountryCodePicker>(R.id.countryCode).setCustomMasterCountries(codes)
        if (codes.isNotEmpty()) requireView().findViewById<CountryCodePicker>(R.id.countryCode).setCountryForNameCode(codes.split(",")[0])

        requireView().findViewById<ConstraintLayout>(R.id.add_from_address_book_root).visibility =  View.VISIBLE
        // With READ_CONTACTS already granted, the pick starts at once. Otherwise a callback is
        // registered on the activity before the prompt is shown; it checks the permission again
        // once permissions are handled and starts the pick only if it is now granted.
        requireView().findViewById<Button>(R.id.buttonAddFromAddressBook).setOnClickListener {view->
            if (PermissionUtils.isPermissionsGranted(requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS))) {
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                contactActivityResultLauncher.launch(intent)
            } else {
                (requireActivity() as PermissionsCallbackEmmiter).addPermissionsCallbackListener(object : OnPermissionsCallback {
                    override fun permissionsHandled() {
                        if (PermissionUtils.isPermissionsGranted(requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS))) {
                            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                            contactActivityResultLauncher.launch(intent)
                        }
                    }
                })
                PermissionUtils.presentPromptForThePermission(requireContext(), Manifest.permission.READ_CONTACTS) { _, _ ->
                    PermissionUtils.callPermissions(requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS))
                }
            }
        }
        contact = arguments?.get("contact") as? OneContactResponse
        groups = arguments?.get("groups") as? Array<OneGroupResponse>
        // A missing key yields -1, which is mapped to null below; newInstance writes the key only
        // for a non-null id, so a real group id of -1 would also count as none.
        defaultGroupId = arguments?.getInt("default-group", -1)
        if(defaultGroupId == -1) {
            defaultGroupId = null
        }

        // The add-contact screen event is sent only in add mode.
        if(contact == null) {
            SA.screen(SA.Screen.contactAdd)
        }

        contact?.let {
            requireView().findViewById<EditText>(R.id.editEmail).setText(it.email)
            requireView().findViewById<TextView>(R.id.textViewTitle).text = getString(R.string.reg_edit_emergency_contact)
            requireView().findViewById<TextView>(R.id.textViewRemoveContact).visibility = View.VISIBLE

            // The first space-separated word fills first and the rest fills last, so "Anne Marie Smith"
            // fills first "Anne" and last "Marie Smith".
            val parts = it.name.split(" ", limit = 2)
            requireView().findViewById<EditText>(R.id.editTextFirstName).setText(parts[0])
            if(parts.size > 1)
                requireView().findViewById<EditText>(R.id.editTextLastName).setText(parts[1])


            // toInt accepts a leading plus, so "+44" and "44" both select "gb" by name code,
            // because several regions share that calling code. Any other code is looked up by its
            // digits. The stored phone then has the code text removed, so phone "+447700900123"
            // with code "+44" shows "7700900123".
            it.mobile_country_code?.let { code->
                if(code.toInt() == 44) {
                    requireView().findViewById<CountryCodePicker>(R.id.countryCode).setCountryForNameCode("gb")
                } else {
                    requireView().findViewById<CountryCodePicker>(R.id.countryCode).setCountryForPhoneCode(code.replace("+", "").toInt())
                }
                requireView().findViewById<EditText>(R.id.editTextPhone).setText(it.phone.replace(code, ""))
            }

        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            if(!validate()) return@setOnClickListener
            val userXml = EmergencyContactsSendJson()

            userXml.email = requireView().findViewById<EditText>(R.id.editEmail).text.toString()
            // First and last names are joined with one space; on edit, the limit-2 split above
            // gets them back unless the first name itself contains a space.
            userXml.name = requireView().findViewById<EditText>(R.id.editTextFirstName).text.toString() + " " + requireView().findViewById<EditText>(R.id.editTextLastName).text.toString()
            // The picker returns digits only, so "44" is saved as "+44", the form the edit path
            // parses above.
            userXml.mobile_country_code = "+" + requireView().findViewById<CountryCodePicker>(R.id.countryCode).getSelectedCountryCode()
            userXml.mobile = requireView().findViewById<EditText>(R.id.editTextPhone).text.toString()
            // Each group is kept if the flag at its own index is set, and the kept groups are
            // mapped to id strings. Ids ["3","7","9"] with flags [false,true,true] give ["7","9"].
            userXml.groups = ArrayList(groups!!.filter { group -> selectedGroupIndices[groups!!.indexOfFirst {s->s.id == group.id}] }.map { it.id.toString() })

            // Only an edited contact carries an id, and saveUpdateContact chooses update rather
            // than create on the same condition.
            contact?.let {
                userXml.id = it.id
            }

            saveUpdateContact(userXml)
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper?.onBack(this)
        }

        // Needs groups, defaultGroupId and contact, which were read from the arguments earlier in
        // this method, to seed the selection.
        setSpinner(requireView().findViewById<GroupsItemView>(R.id.viewGroups), groups!!.map { it.name })

        requireView().findViewById<TextView>(R.id.textViewRemoveContact).setOnClickListener {
            // Deletion happens only after the user confirms with OK; Cancel just closes the
            // dialog.
            requireActivity().runOnUiThread {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle(R.string.bluetooth_warning_upper)
                builder.setMessage(R.string.reg_delete_contact_prompt)
                builder.setPositiveButton(R.string.ok) { dialog, _ ->
                    deleteContact()
                    dialog.dismiss()
                }
                builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
        // Unlike the edit path, a one-word name clears the last-name field. The phone is set as
        // given and the country picker is left unchanged.
        viewModel.contact.observe(viewLifecycleOwner, Observer { contact ->
            requireView().findViewById<EditText>(R.id.editEmail).setText(contact.email)
            val parts = contact.name.split(" ", limit = 2)
            requireView().findViewById<EditText>(R.id.editTextFirstName).setText(parts[0])
            requireView().findViewById<EditText>(R.id.editTextLastName).setText(if (parts.size > 1) parts[1] else "")
            requireView().findViewById<EditText>(R.id.editTextPhone).setText(contact.phone)
        })
        // Runs 200 ms later on the current thread's looper, so the scroll view normally has been
        // laid out and its size and screen position are non-zero for the tutorial rectangle. A
        // screen closed within those 200 ms has no view left, and is skipped.
        Handler().postDelayed({
            if (this.view == null) return@postDelayed
            // The back button is hidden while the tutorial is not completed.
            if (!TutorialManager.tutorialCompleted) {
                requireView().findViewById<LinearLayout>(R.id.backButtonRoot).visibility = View.INVISIBLE
            }
            val locations = IntArray(2)
            val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)
            scrollView.getLocationOnScreen(locations)
            // Screen coordinates: a scroll view at (0, 240) sized 1080×1500 gives the rectangle
            // (0, 240, 1080, 1740).
            val rectF = RectF(
                locations[0].toFloat(),
                locations[1].toFloat(),
                (locations[0] + scrollView.width).toFloat(),
                (locations[1] + scrollView.height).toFloat())
            TutorialPresenter.instance.addRect(TutorialPresenter.RectType.contactDetailsRect, rectF)
            TutorialPresenter.instance.setTutorialView(view.findViewById<TutorialView>(R.id.tutorialView), this)
            TutorialPresenter.instance.appScreen = this
        }, 200)
    }

    /**
     * Sends the edited contact's id. The server call runs on a GlobalScope background coroutine;
     * hideProgress and presentAlert are called from that thread, and only removeFragment is posted
     * to the UI thread. Any exception is caught and its message shown as an alert.
     */
    private fun deleteContact() {
        requireActivity().runOnUiThread {
            registrationHelper?.showProgress()
        }
        GlobalScope.launch {
            try {
                val response = serverApiAction.deleteEmergencyContact(contact!!.id)
                registrationHelper?.hideProgress()
                if (!response.isSuccess) {
                    registrationHelper?.presentAlert(response.flatError())
                    return@launch
                }
                requireActivity().runOnUiThread {
                    registrationHelper?.removeFragment(this@AddContactFragment)
                }
            } catch (e: Exception) {
                registrationHelper?.hideProgress()
                registrationHelper?.presentAlert(e.localizedMessage)
            }
        }
    }

    /**
     * Chooses update when a contact was passed in and create otherwise, sending the form's
     * multi-value map. The analytics event with the group ids is tracked before the response is
     * checked, so it is also sent for a failed response. Errors and threading are handled as in
     * deleteContact.
     */
    private fun saveUpdateContact(userXml: EmergencyContactsSendJson) {
        requireActivity().runOnUiThread {
            registrationHelper?.showProgress()
        }
        GlobalScope.launch {
            try {
                val response: DefaultJsonResponse
                if(contact != null) {
                    response = serverApiAction.updateContact(userXml.multiValueMap(), userXml.id)
                } else {
                    response = serverApiAction.createContact(userXml.multiValueMap())
                }
                SA.track(SA.Event.event_contact_added, Properties().putValue(SA.Property.group_ids.value, userXml.groups))
                registrationHelper?.hideProgress()
                if (!response.isSuccess) {
                    registrationHelper?.presentAlert(response.flatError())
                    return@launch
                }
                requireActivity().runOnUiThread {
                    registrationHelper?.removeFragment(this@AddContactFragment)
                }
            } catch (e: Exception) {
                registrationHelper?.hideProgress()
                registrationHelper?.presentAlert(e.localizedMessage)
            }
        }
    }

    /**
     * Preselects the default group's index, or index 0 when there is none. In edit mode, index 0
     * is cleared and each of the contact's groups is marked, while a marked default group stays
     * marked. With ids ["3","7","9"], default 9 and contact groups ["7"], the flags become
     * [false,true,true].
     */
    private fun setSpinner(groupView: GroupsItemView, options: List<String>) {
        val multiSpinner = groupView.findViewById<MultiSpinner>(R.id.spinner)
        val textViewTitle = groupView.findViewById<TextView>(R.id.textViewTitle)

        selectedGroupIndices = BooleanArray(groups!!.size)

        if(defaultGroupId != null) {
            selectedGroupIndices[groups!!.indexOfFirst { it.id == defaultGroupId.toString() }] = true
        } else {
            selectedGroupIndices[0] = true
        }
        // an edited contact starts from its own groups instead of the default one
        contact?.let {
            selectedGroupIndices[0] = false
            val indexes = it.groups.map { group-> groups!!.indexOfFirst { group1-> group1.id == group } }
            indexes.forEach { index-> selectedGroupIndices[index] = true }
        }

        // The title shows the first selected group's name, or "--" when nothing is selected, and
        // the spinner's array becomes the new selection read at submit.
        multiSpinner.setItems(options, selectedGroupIndices, object : MultiSpinner.MultiSpinnerListener {
            override fun onItemsSelected(selected: BooleanArray) {
                val index = selected.indexOfFirst { s->s }
                if(index >= 0) {
                    textViewTitle.text = groups!![index].name
                } else {
                    textViewTitle.text = "--"
                }
                selectedGroupIndices = selected
            }
        })

        // Sets the initial title by the same first-selected rule the listener uses.
        val selectedIndex = selectedGroupIndices.indexOfFirst { it }
        if(selectedIndex >= 0) {
            textViewTitle.text = groups!![selectedIndex].name
        } else {
            textViewTitle.text = "--"
        }
    }

    /**
     * Checks first name, last name and phone, in that order, and stops at the first empty one,
     * flashing it with playRed; so at most one field is highlighted per attempt. Email is not
     * required.
     */
    private fun validate(): Boolean {
        val editTextFirstName =  requireView().findViewById<EditText>(R.id.editTextFirstName)
        val editTextLastName = requireView().findViewById<EditText>(R.id.editTextLastName)
        val editTextPhone = requireView().findViewById<EditText>(R.id.editTextPhone)
        if(editTextFirstName.text.isNullOrEmpty()) {
            registrationHelper?.playRed(editTextFirstName)
            return false
        }
        if(editTextLastName.text.isNullOrEmpty()) {
            registrationHelper?.playRed(editTextLastName)
            return false
        }
        if(editTextPhone.text.isNullOrEmpty()) {
            registrationHelper?.playRed(editTextPhone)
            return false
        }
        return true
    }

    /**
     * Returns an empty ABContact when the result has no uri or the query finds no row. As in the
     * edit path, every word after the first goes to the last name: "Anne Marie Smith" gives "Anne"
     * and "Marie Smith".
     */
    fun parseIntent(data: Intent): ABContact {
        val uri = data.data
        val contact = ABContact()

        if (uri != null) {
            // A null projection returns every column of the picked contact, and only its first row
            // is read.
            val c = requireActivity().contentResolver.query(uri, null, null, null, null)
            if (c != null && c.moveToFirst()) {

                val nameDisplayIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                if (nameDisplayIndex != -1) {
                    val parts = c.getString(nameDisplayIndex).split(" ")
                    contact.firstName = parts[0]
                    if(parts.size > 1) {
                        val s = parts.toMutableList()
                        s.removeFirst()
                        contact.lastName = s.joinToString(separator = " ")
                    }
                }
                val idIndex: Int = c.getColumnIndex(ContactsContract.Contacts._ID)
                val contactID: String? = if (idIndex != -1) c.getString(idIndex) else null
                val hasPhoneIndex: Int = c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                val hasPhone: String? = if (hasPhoneIndex != -1)    c.getString(hasPhoneIndex) else null
                // With no _ID column, contactID is null and both emails and phones stay null.
                contact.emails = populateEmails(contactID)
                contact.phones = populatePhone(contactID, hasPhone)
            }
            c?.close()
        }
        return contact
    }

    /**
     * Returns null without a contact id; otherwise an array, possibly empty, holding each DATA
     * value passed through cleanEmail.
     */
    private fun populateEmails(contactID: String?): Array<String>? {
        if(contactID == null) return null
        val list: MutableList<String> = ArrayList()
        val cursor: Cursor? = requireActivity().contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE),
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
            arrayOf(contactID), null)

        if (cursor != null && cursor.count != 0) {
            cursor.moveToFirst()
            val dataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
            if (dataIndex != -1) {
                do {
                    val email = cursor.getString(dataIndex)
                    list.add(cleanEmail(email))
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
        return list.toTypedArray()
    }

    private fun cleanEmail(email: String): String {
        var result = email
        if (email.contains("<")) {
            result = email.substring(email.indexOf("<") + 1, email.indexOf(">"))
        }
        return result
    }

    /**
     * Queries phones only when HAS_PHONE_NUMBER is "1"; any other value gives an empty array. Both
     * the NUMBER and TYPE columns must exist, though only NUMBER is read.
     */
    private fun populatePhone(contactID: String?, hasPhone: String?): Array<String>? {
        if(contactID == null) return null
        listPhones = ArrayList()
        if (hasPhone?.toInt() == 1) {
                val phones: Cursor? = requireActivity().contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE),
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    arrayOf(contactID), null)
                if (phones != null && phones.count != 0) {
                    phones.moveToFirst()
                    val dataIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val typeIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                    if (dataIndex != -1 && typeIndex != -1) {
                        do {
                            val number = phones.getString(dataIndex)
                            // Every plus sign is removed: "+44 7700 900123" becomes "44 7700
                            // 900123".
                            val numberC = number.replace("+", "")
                            listPhones!!.add(numberC)
                        } while (phones.moveToNext())
                    }
                }
            phones?.close()
        }
        return listPhones!!.toTypedArray()
    }

    /**
     * The keys "groups", "contact" and "default-group" must match the ones read in onViewCreated.
     * Leaving out contact gives add mode, and leaving out defaultGroupId leaves the key absent.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            groups: Array<OneGroupResponse>,
            contact: OneContactResponse? = null,
            defaultGroupId: Int? = null
        ) =
            AddContactFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("groups", groups)
                    contact?.let {
                        putSerializable("contact", contact)
                    }
                    defaultGroupId?.let {
                        putInt("default-group", defaultGroupId)
                    }
                }
            }
    }
}
