/*
 * Single-method callback signalling that permissions have been handled.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs

interface OnPermissionsCallback {
    fun permissionsHandled()
}
