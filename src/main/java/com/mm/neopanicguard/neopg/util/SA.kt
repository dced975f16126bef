/*
 * Holds three shared mutable values and four string-valued enums that name analytics events, event
 * properties, user traits and screens. The track, screen and identify methods take an Event or
 * Screen constant and optional Segment Properties or Traits, and their bodies are empty, so calls
 * return without doing anything. Each enum constant keeps its wire string in value, which can
 * differ from the constant's Kotlin name.
 */
package com.mm.neopanicguard.neopg.util

import com.segment.analytics.Properties
import com.segment.analytics.Traits

/**
 * A Kotlin object, so there is one instance per process, and its fields are seen by every caller.
 */
object SA {
    /**
     * journeyId, meetingId and alertType are null until some caller assigns them, and any later
     * assignment overwrites the earlier one for all readers.
     */
    var journeyId: String? = null
    var meetingId: String? = null
    var alertType: String? = null
    /**
     * properties defaults to null, so a bare track(Event.event_journey_set) is a valid call.
     */
    fun track(event: Event, properties: Properties? = null) {
    }

    fun screen(screen: Screen) {
    }

    fun identify(traits: Traits? = null) {
    }

    /**
     * Trait keys for identify: each value repeats its constant's name exactly, for example
     * IdentifyField.free_fall_distance.value is "free_fall_distance".
     */
    enum class IdentifyField(val value: String) {
        user_id("user_id"),
        username("username"),
        email("email"),
        createdAt("createdAt"),
        location_allowed("location_allowed"),
        notifications_allowed("notifications_allowed"),
        camera_allowed("camera_allowed"),
        microphone_allowed("microphone_allowed"),
        bluetooth_allowed("bluetooth_allowed"),
        contact_count("contact_count"),
        group_count("group_count"),
        first_name("first_name"),
        last_name("last_name"),
        phone("phone"),
        gender("gender"),
        birthday("birthday"),
        tracking_level("tracking_level"),
        distance_units("distance_units"),
        alert_type("alert_type"),
        light_and_sound("light_and_sound"),
        hold_length("hold_length"),
        shake_strength("shake_strength"),
        shake_length("shake_length"),
        vibrate_alert("vibrate_alert"),
        vibrate_tracking("vibrate_tracking"),
        video_recording("video_recording"),
        video_length("video_length"),
        video_count("video_count"),
        front_facing_camera("front_facing_camera"),
        impact_detection("impact_detection"),
        non_movement("non_movement"),
        sensitivity("sensitivity"),
        non_movement_minutes("non_movement_minutes"),
        free_fall("free_fall"),
        free_fall_distance("free_fall_distance")
    }

    /**
     * Event names use title-case words that can differ from the constant. For example,
     * Event.event_meeting_time_added.value is "Time Added" and
     * Event.event_button_step_completed.value is "Step Completed".
     */
    enum class Event(val value: String) {
        event_alert_started("Alert Started"),
        event_alert_cancelled("Alert Cancelled"),
        event_passcode_entered("Passcode Entered"),
        event_button_paired("Button Paired"),
        event_button_step_completed("Step Completed"),
        event_item_reported("Item Reported"),
        event_report_submitted("Report Submitted"),
        event_onboarding_skipped("Onboarding Skipped"),
        event_journey_stopped("Journey Stopped"),
        event_journey_started("Journey Started"),
        event_journey_confirmed("Journey Confirmed"),
        event_destination_entered("Destination Entered"),
        event_journey_destination_saved("Destination Saved"),
        event_journey_set("Journey Set"),
        event_meeting_created("Meeting Created"),
        event_meeting_time_added("Time Added"),
        event_meeting_cancelled("Meeting Cancelled"),
        event_contact_added("Contact Added"),
        event_group_added("Group Added")
    }

    /**
     * Property keys and option values: most values are lower-case snake case, while some
     * constants, such as destination_start and alert_shake, carry short values like "start" and
     * "shake".
     */
    enum class Property(val value: String) {
        destination_start("start"),
        destination_end("end"),
        alert_shake("shake"),
        alert_press("press"),
        alert_completed("completed"),
        confirmed("confirmed"),
        journey_id("journey_id"),
        destination_type("destination_type"),
        man_down("man_down"),
        notes("notes"),
        duration("duration"),
        meeting_id("meeting_id"),
        additional_time("additional_time"),
        group_ids("group_ids"),
        group_id("group_id"),
        /**
         * The constant is spelled name_ but its value is "name".
         */
        name_("name"),
        item_count("item_count"),
        item_index("item_index"),
        event_report_submitted("Report Submitted"),
        report_name("report_name"),
        photo("photo"),
        text("text"),
        anonymous("anonymous"),
        /**
         * Two constants share this line: step maps to "step" and step_name maps to "step_name".
         */
        step("step"), step_name("step_name")
    }

    /**
     * Screen names are title-case words. For example, Screen.manDown.value is "Man Down" and
     * Screen.alertRaised.value is "Alert Raised".
     */
    enum class Screen(val value: String) {
        notifications("Notifications"),
        locationPreferences("Location Preferences"),
        notificationPreferences("Notification Preferences"),
        passwordReset("Password Reset"),
        passwordResetSent("Password Reset Sent"),
        invalidLogin("Invalid Login"),
        cameraPreferences("Camera Preferences"),
        microphonePreferences("Microphone Preferences"),
        bluetoothPreferences("Bluetooth Preferences"),
        onboarding("Onboarding"),
        home("Home"),
        alertRaised("Alert Raised"),
        passcode("Passcode"),
        buttonPairing("Button Pairing"),
        journeyDescription("Journey Description"),
        journeyHome("Journey Home"),
        addressSearch("Address Search"),
        journeyConfirmation("Journey Confirmation"),
        journeyDuration("Journey Duration"),
        activeJourney("Active Journey"),
        stopJourney("Stop Journey"),
        meetingDescription("Meeting Description"),
        meetingDetails("Meeting Details"),
        meetingNotes("Meeting Notes"),
        meetingTimer("Meeting Timer"),
        report("Report"),
        reportSubmission("Report Submission"),
        settings("Settings"),
        contactAdd("Contact Add"),
        contacts("Contacts"),
        profile("Profile"),
        appSettings("App Settings"),
        alertProfile("Alert Profile"),
        number("Number"),
        manDown("Man Down");
    }
}
