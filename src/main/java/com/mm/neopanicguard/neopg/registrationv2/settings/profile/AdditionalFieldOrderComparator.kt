/*
 * Orders additional profile fields by ascending orderNumber, compared as Int; compareValues places
 * fields whose orderNumber is null before all numbered fields.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse

class AdditionalFieldOrderComparator : Comparator<RegistrationSettingsResponse.AdditionalField> {
    override fun compare(o1: RegistrationSettingsResponse.AdditionalField, o2: RegistrationSettingsResponse.AdditionalField): Int {
        val orderNumber1 = o1.orderNumber?.toInt()
        val orderNumber2 = o2.orderNumber?.toInt()
        return compareValues(orderNumber1, orderNumber2)
    }

}
