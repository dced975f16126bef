/*
 * Holds one Contact in LiveData for observers; setContact uses postValue, so it may be called from
 * any thread.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mm.neopanicguard.neopg.objects.Contact

class ContactViewModel : ViewModel() {

    val contact = MutableLiveData<Contact>()

    fun setContact(contact: Contact) {
        this.contact.postValue(contact)
    }
}
