/*
 * Holds one private file-level argument key, compiled under the Java class name
 * PaymentPlansFragmentKt.
 */
@file:JvmName("PaymentPlansFragmentKt")

package com.mm.neopanicguard.neopg.newregistration

private const val ARG_REGISTER_MODE = "register"
