package com.mm.neopanicguard.neopg.inviteusers

/**
 * Bundle key for the serialized invited user. It is absent when an empty license slot is opened.
 */
const val ARG_USER_MODEL = "user_model"
