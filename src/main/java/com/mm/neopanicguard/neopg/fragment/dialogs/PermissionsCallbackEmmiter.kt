/*
 * Lets a component register an OnPermissionsCallback for permission handling.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs

interface PermissionsCallbackEmmiter {
    fun addPermissionsCallbackListener(callback: OnPermissionsCallback)
}
