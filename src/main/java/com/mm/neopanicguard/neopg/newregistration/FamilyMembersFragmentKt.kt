/*
 * Declares one string constant, visible only within this file.
 */
package com.mm.neopanicguard.neopg.newregistration

private const val ARG_REGISTER_MODE = "register"
