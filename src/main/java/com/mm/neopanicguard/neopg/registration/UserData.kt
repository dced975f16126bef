/*
 * Holds the values gathered during registration as mutable fields that default to empty strings
 * and false. A nested emergency contact starts with all four fields null.
 * EmergencyContact.isFilled reports whether all four contact values are present.
 */
package com.mm.neopanicguard.neopg.registration

class UserData {

    @JvmField var firstName = ""
    @JvmField var lastName = ""
    @JvmField var countryName = ""
    @JvmField var countryNameCode = ""
    @JvmField var countryCode = ""
    @JvmField var phone = ""
    @JvmField var dateOfBirth = ""
    @JvmField var email = ""
    @JvmField var password = ""
    @JvmField var isTermsAccepted = false
    @JvmField var isContentReceiveAccepted = false

    @JvmField var couponCode = ""
    @JvmField var pin = ""

    /**
     * Each UserData starts with its own all-null contact, and the non-null property type keeps it
     * from ever being null.
     */
    var emergencyContact = EmergencyContact()

    /**
     * Leaves out couponCode, pin and emergencyContact, and labels countryCode as "code".
     */
    override fun toString(): String {
        return "UserData{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", countryName='" + countryName + '\'' +
                ", countryNameCode='" + countryNameCode + '\'' +
                ", code='" + countryCode + '\'' +
                ", phone='" + phone + '\'' +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", isTermsAccepted=" + isTermsAccepted +
                ", isContentReceiveAccepted=" + isContentReceiveAccepted +
                '}'
    }


    class EmergencyContact {
        @JvmField var firstName: String? = null
        @JvmField var lastName: String? = null
        @JvmField var phoneNumber: String? = null
        @JvmField var countryCode: String? = null

        /**
         * Returns false at the first null or empty value among the four fields, so a contact
         * missing only phoneNumber is not filled.
         */
        fun isFilled(): Boolean {
            for (t in arrayOf(firstName, lastName, countryCode, phoneNumber))
                if (t == null || t.isEmpty()) return false
            return true
        }
    }
}
