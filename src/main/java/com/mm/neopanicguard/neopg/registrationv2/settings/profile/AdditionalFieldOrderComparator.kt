package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse

/**
 * Both values are cast to AdditionalField; any other type throws ClassCastException.
 */
class AdditionalFieldOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val orderNumber1 = ((o1 as RegistrationSettingsResponse.AdditionalField).orderNumber)?.toInt()
        val orderNumber2 = ((o2 as RegistrationSettingsResponse.AdditionalField).orderNumber)?.toInt()
        // compareValues puts null first, so orders null, 3, 1 sort as null, 1, 3.
        return compareValues(orderNumber1, orderNumber2)
    }

}
