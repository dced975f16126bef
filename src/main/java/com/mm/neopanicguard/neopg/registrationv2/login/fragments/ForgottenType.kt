/*
 * Numbers the three recovery kinds for the forgot request. fromInt maps a number back to its kind
 * and throws on any unknown number.
 */
package com.mm.neopanicguard.neopg.registrationv2.login.fragments

enum class ForgottenType(val value: Int) {
    Email(1),
    Password(2),
    Pin(3);

    companion object {
        fun fromInt(value: Int): ForgottenType =
                ForgottenType.values().first { it.value == value}
    }

}
