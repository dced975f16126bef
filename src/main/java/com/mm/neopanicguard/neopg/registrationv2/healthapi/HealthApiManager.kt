/*
 * Provides a connect method that takes a Context, whose body is empty.
 */
package com.mm.neopanicguard.neopg.registrationv2.healthapi

import android.content.Context

class HealthApiManager {

    fun connect(context: Context) {

    }
}
