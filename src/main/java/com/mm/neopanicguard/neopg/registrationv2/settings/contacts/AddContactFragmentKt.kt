/*
 * Declares three file-private string constants: contact, groups and default-group.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

private const val CONTACT_KEY = "contact"
private const val GROUPS_KEY = "groups"
private const val DEFAULT_GROUP_KEY = "default-group"
