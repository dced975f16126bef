@file:JvmName("FamilyMemberDetailsFragmentKt")

package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

/**
 * Bundle key for the member index. internal keeps it within the module.
 */
internal const val ARG_PARAM_FAMILY_MEMBER_INDEX = "paramFamilyMemberIndex"
