package com.mm.neopanicguard.neopg.objects

/**
 * A contact picked from the address book, with the one phone and email chosen for it.
 */
class Contact {
    var name: String = ""
    var phone: String? = null
    var email: String? = null
}
