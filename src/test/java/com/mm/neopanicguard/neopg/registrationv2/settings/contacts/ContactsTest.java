/*
 * Exercises the emergency contacts screen, contact groups, live location sharing and users who
 * share with the seeded user. Each test seeds the stub server's state for that user before opening
 * the main screen, then polls that state afterwards. The contacts screen swaps list and form steps
 * in one container. rows lays the step's RecyclerView out at a fixed size so its children exist,
 * and row and listShows build on it to find or check rows by title. Server writes happen
 * asynchronously, so checks wait either on the state maps, which the server changes in place, or
 * on the list coming back. AddressBook answers as the phone's contacts provider for the
 * address-book test.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.RadioGroup;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.State;

/** From the main screen: emergency contacts and groups, live location sharing, safe places. */
@SuppressWarnings("unchecked")
public class ContactsTest extends AppTest {

    /**
     * The seeded user, whose contact, group and share lists the tests change in place.
     */
    private static State.User jane() {
        return server.state.findByEmail("jane@example.com");
    }

    /**
     * Builds a contact record as the stub server stores it. phone is +44 joined to the mobile, so
     * 7700900001 gives +447700900001. groups is a mutable copy so group ids can be added or
     * removed later.
     */
    private static Map<String, Object> contact(String id, String name, String mobile, String... groups) {
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put("id", id);
        contact.put("name", name);
        contact.put("email", "");
        contact.put("mobile_country_code", "+44");
        contact.put("mobile", mobile);
        contact.put("phone", "+44" + mobile);
        contact.put("groups", new ArrayList<>(List.of(groups)));
        return contact;
    }

    /** The drawer's Contacts row, once the list has loaded from the server. */
    private static Activity openContacts() throws Exception {
        // Waits for the group-list request in the log, then idles so the rows are bound before
        // tests read them.
        drawerRow(openMainScreen().get(), R.string.menu_array_contacts);
        Activity contacts = follow(Contacts2Activity.class).get();
        waitUntil("the list to load", () -> server.state.log().contains("GET user_emergency_contact_group 200"));
        shadowOf(Looper.getMainLooper()).idle();
        return contacts;
    }

    /** The titles of the rows the list shows. */
    private static List<String> rows(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = stepView(screen, R.id.recyclerView);
        // Measuring and laying out at 1080 by 4000 makes the RecyclerView create its child views;
        // without a layout, getChildCount is 0. Only rows that fit in that height are listed.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    /** Whether the step on top is a list (a step that saves goes back to it only once the server answers) and its titles pass the check. */
    private static boolean listShows(Activity screen, java.util.function.Predicate<List<String>> check) {
        // A null recyclerView means a form step is still on top, and the check stops before rows
        // is called.
        return stepView(screen, R.id.recyclerView) != null && check.test(rows(screen));
    }

    /** The list row that shows this title. */
    private static View row(Activity screen, String title) {
        // Called only for its layout pass, so that the children exist; its titles are discarded.
        rows(screen);
        RecyclerView list = stepView(screen, R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewTitle)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(screen));
    }

    /**
     * Idles so the confirmation dialog is shown, then presses its positive button. The latest
     * dialog must be an AppCompat AlertDialog or the cast fails.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Replaces the field's whole text.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) stepView(screen, id)).setText(text);
    }

    @Test
    public void contactsAndGroupsAreListedFromTheServer() throws Exception {
        jane().contacts.add(contact("1", "Ann Lee", "7700900001", "1"));
        Activity contacts = openContacts();
        // button2 switches the list to groups, and the seeded user has only the emergency contacts
        // group.
        assertEquals(List.of("Ann Lee"), rows(contacts));
        stepView(contacts, R.id.button2).performClick();
        assertEquals(List.of("Emergency contacts"), rows(contacts));
    }

    /** The server cannot be reached: Add new contact, with no groups loaded, stays on the list. */
    @Test
    public void addingAContactWhenTheListCouldNotLoadStaysOnTheList() throws Exception {
        Activity main = openMainScreen().get();
        // The port is kept so that finally can restart the server on the same address, even when
        // the test fails.
        int port = server.port();
        server.stop();
        try {
            drawerRow(main, R.string.menu_array_contacts);
            Activity contacts = follow(Contacts2Activity.class).get();
            // The loading view going away is the only sign that the failed load has finished.
            waitUntil("the load to fail", () -> contacts.findViewById(R.id.viewLoading).getVisibility() == View.GONE);
            stepView(contacts, R.id.buttonSubmit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((androidx.fragment.app.FragmentActivity) contacts).getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container) instanceof ContactsListFragment);
        } finally {
            server.start(port);
        }
    }

    @Test
    public void contactAddedByHandIsSavedAndListed() throws Exception {
        Activity contacts = openContacts();
        // The first submit opens the form. The second, with no last name, sends nothing, so the
        // server's contact list stays empty.
        stepView(contacts, R.id.buttonSubmit).performClick();
        type(contacts, R.id.editTextFirstName, "Bob");
        type(contacts, R.id.editTextPhone, "7700900002");
        stepView(contacts, R.id.buttonSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no last name: nothing sent", jane().contacts.isEmpty());
        type(contacts, R.id.editTextLastName, "Stone");
        stepView(contacts, R.id.buttonSubmit).performClick();
        waitUntil("the contact saved", () -> !jane().contacts.isEmpty());
        waitUntil("the list again", () -> listShows(contacts, rows -> rows.contains("Bob Stone")));
        Map<String, Object> saved = jane().contacts.get(0);
        assertEquals("7700900002", saved.get("mobile"));
        // No group was chosen on the form, and the new contact is stored in group id 1.
        assertEquals(List.of("1"), saved.get("groups"));
    }

    @Test
    public void contactIsEditedThenDeleted() throws Exception {
        // A three-word name checks that editing only the phone leaves the full name unchanged.
        jane().contacts.add(contact("1", "Ann Marie Lee", "7700900001", "1"));
        Activity contacts = openContacts();
        row(contacts, "Ann Marie Lee").performClick();
        type(contacts, R.id.editTextPhone, "7700900009");
        stepView(contacts, R.id.buttonSubmit).performClick();
        waitUntil("the change saved", () -> "7700900009".equals(jane().contacts.get(0).get("mobile")));
        assertEquals("Ann Marie Lee", jane().contacts.get(0).get("name"));
        waitUntil("the list again", () -> listShows(contacts, rows -> rows.contains("Ann Marie Lee")));
        row(contacts, "Ann Marie Lee").performClick();
        // Remove asks for confirmation. After it the server's list empties and the screen returns
        // to an empty list.
        stepView(contacts, R.id.textViewRemoveContact).performClick();
        confirm();
        waitUntil("the contact deleted", () -> jane().contacts.isEmpty());
        waitUntil("the list again", () -> listShows(contacts, rows -> rows.isEmpty()));
    }

    @Test
    public void groupIsCreatedRenamedDisabledAndDeleted() throws Exception {
        Activity contacts = openContacts();
        stepView(contacts, R.id.button2).performClick();
        stepView(contacts, R.id.buttonSubmit).performClick();
        type(contacts, R.id.editTextGroupName, "Family");
        stepView(contacts, R.id.buttonSubmit).performClick();
        waitUntil("the group listed", () -> listShows(contacts, rows -> rows.contains("Family")));
        // The new group follows the seeded group, so it sits at index 1, and its map is kept to
        // watch later changes.
        Map<String, Object> family = jane().groups.get(1);
        row(contacts, "Family").findViewById(R.id.switchGroupActive).performClick();
        // The switch click must reach the server as is_active 0 on that same map.
        waitUntil("the group disabled", () -> family.get("is_active").equals(0));
        row(contacts, "Family").findViewById(R.id.textViewEditGroup).performClick();
        type(contacts, R.id.editTextGroupName, "Friends");
        stepView(contacts, R.id.buttonSubmit).performClick();
        waitUntil("the renamed group listed", () -> listShows(contacts, rows -> rows.contains("Friends")));
        assertEquals("Friends", family.get("name"));
        row(contacts, "Friends").findViewById(R.id.textViewEditGroup).performClick();
        stepView(contacts, R.id.textViewRemoveGroup).performClick();
        confirm();
        // After deletion only the default group is left, as in the seeded state.
        waitUntil("the group deleted", () -> listShows(contacts, rows -> rows.equals(List.of("Emergency contacts"))));
        assertEquals(1, jane().groups.size());
    }

    @Test
    public void contactIsAddedToAGroupAndRemoved() throws Exception {
        // Group id 2 is seeded next to group 1, and the contact starts only in group 1.
        Map<String, Object> family = new LinkedHashMap<>(Map.of("id", "2", "name", "Family", "is_active", 1));
        jane().groups.add(family);
        Map<String, Object> ann = contact("1", "Ann Lee", "7700900001", "1");
        jane().contacts.add(ann);
        Activity contacts = openContacts();
        stepView(contacts, R.id.button2).performClick();
        row(contacts, "Family").findViewById(R.id.textViewEditGroup).performClick();
        // Add new member lists the contacts that can join. Tapping one adds group id 2 to that
        // contact's groups.
        stepView(contacts, R.id.textViewAddNewMember).performClick();
        waitUntil("the contacts to add", () -> listShows(contacts, rows -> rows.contains("Ann Lee")));
        row(contacts, "Ann Lee").performClick();
        waitUntil("Ann in the group", () -> ((List<?>) ann.get("groups")).contains("2"));
        // The member list is told apart from the add list by its Add new member button, since both
        // lists show the same contact.
        waitUntil("Ann listed as a member", () -> listShows(contacts, rows -> rows.contains("Ann Lee"))
                && stepView(contacts, R.id.textViewAddNewMember) != null);
        row(contacts, "Ann Lee").findViewById(R.id.removeFromGroupTextView).performClick();
        waitUntil("Ann out of the group", () -> List.of("1").equals(ann.get("groups")));
        // The stored phone is still in +44 form after the group edits.
        assertEquals("+447700900001", ann.get("phone"));
    }

    /** The phone's address book (Android's contacts provider): one contact with two phones and an email. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Chooses its answer by URI alone and ignores projection, selection and order. Phone URIs
         * get two numbers, email URIs one address, and any other URI the single contact with id 7.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                phones.addRow(new Object[]{"+44 7700 900003", 2});
                phones.addRow(new Object[]{"7700900004", 1});
                return phones;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE});
                emails.addRow(new Object[]{"carol@example.com", 1});
                return emails;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{"7", "Carol Jones", "1"});
            return contact;
        }
        /**
         * Writes do nothing and report nothing changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactIsAddedFromTheAddressBook() throws Exception {
        // Registers the provider under the contacts authority, and grants READ_CONTACTS so the app
        // can query it without a permission prompt.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity contacts = openContacts();
        stepView(contacts, R.id.buttonSubmit).performClick();
        stepView(contacts, R.id.buttonAddFromAddressBook).performClick();
        // The pick intent is captured rather than run. The result is fed back with a contact URI
        // ending in 7, the id AddressBook returns.
        Intent pick = shadowOf(contacts).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(contacts).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        RadioGroup phones = stepView(contacts, R.id.phone_number_radio_group);
        // Child 1 of the radio group is the second number, 7700900004, which the phone field then
        // holds.
        phones.getChildAt(1).performClick();
        stepView(contacts, R.id.buttonSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7700900004", ((EditText) stepView(contacts, R.id.editTextPhone)).getText().toString());
        stepView(contacts, R.id.buttonSubmit).performClick();
        waitUntil("the contact saved", () -> !jane().contacts.isEmpty());
        Map<String, Object> saved = jane().contacts.get(0);
        assertEquals("Carol Jones", saved.get("name"));
        assertEquals("carol@example.com", saved.get("email"));
        assertEquals("7700900004", saved.get("mobile"));
    }

    @Test
    public void liveLocationIsSharedWithAChosenContactForAnHour() throws Exception {
        jane().contacts.add(contact("1", "Ann Lee", "7700900001", "1"));
        Activity main = openMainScreen().get();
        drawerRow(main, R.string.share_live_location);
        // The drawer's share row starts the contact picker for a result. The test starts that
        // intent itself and later hands the result back to the main screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Activity share = start(pick.intent).get();
        RecyclerView people = stepView(share, R.id.rvContacts);
        // The list is laid out only once the adapter holds the one contact, so child 0 is that
        // contact.
        waitUntil("the contacts to choose from", () -> people.getAdapter().getItemCount() == 1);
        people.measure(0, 0);
        people.layout(0, 0, 1080, 2000);
        people.getChildAt(0).performClick();
        // button2 of the duration control picks the one-hour duration, recorded as 3600 seconds.
        stepView(share, R.id.durationView).findViewById(R.id.button2).performClick();
        stepView(share, R.id.buttonSubmit).performClick();
        assertTrue(share.isFinishing());
        // Copies the finished share screen's result code and data into the main screen, as the
        // system does on return.
        shadowOf(main).receiveResult(pick.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.tvNames)).getText().toString());
        main.findViewById(R.id.btnShare).performClick();
        waitUntil("the share recorded", () -> !jane().shares.isEmpty());
        Map<String, Object> recorded = jane().shares.get(0);
        assertEquals(3600L, recorded.get("duration"));
        // The recipient's phone is sent in full international form, +44 followed by the mobile.
        assertEquals("+447700900001", ((List<Map<String, String>>) recorded.get("recipients")).get(0).get("phone"));
        waitUntil("the sharing badge", () -> main.findViewById(R.id.shareLocationRow).getVisibility() == View.VISIBLE);
    }

    @Test
    public void mySharingIsShownAndStopped() throws Exception {
        // The share is wrapped in a LinkedHashMap because Map.of is immutable and the server sets
        // stopped on it. The saved preference copy holds the same share id with a duration of
        // 3600000 ms, which is one hour.
        Map<String, Object> share = new LinkedHashMap<>(Map.of("id", "1", "recipients", List.of(Map.of("name", "Ann Lee", "email", "", "phone", "+447700900001")),
                "duration", 3600L, "started", System.currentTimeMillis(), "stopped", false));
        jane().shares.add(share);
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SHARE_LOCATION_KEY",
                new com.google.gson.Gson().toJson(new com.mm.neopanicguard.neopg.registrationv2.share_location.model.ShareLocationModel(3600000L, System.currentTimeMillis(), "1", "Ann Lee"))).commit();
        Activity main = openMainScreen().get();
        waitUntil("the sharing badge", () -> main.findViewById(R.id.shareLocationRow).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.shareLocationRow).performClick();
        Activity details = follow(com.mm.neopanicguard.neopg.registrationv2.share_location.ShareLocationDetailsActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", ((TextView) details.findViewById(R.id.tvNames)).getText().toString());
        details.findViewById(R.id.btnStopSharing).performClick();
        // The server sets stopped on the same map seeded above.
        waitUntil("the share stopped", () -> (Boolean) share.get("stopped"));
        waitUntil("the screen closed", details::isFinishing);
    }

    @Test
    public void someoneSharingWithMeIsOpenedWithMapInfoAndDetails() throws Exception {
        // Two users share with the seeded user from different places. Only the first gets an
        // avatar, a 64 by 64 PNG served by the stub server.
        State.User tom = sharingWithJane("Tom", "Smith", "7700900777", "51.5007", "-0.1246", "5");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        tom.avatarImage = png.toByteArray();
        tom.avatar = server.rootUrl() + "avatars/" + tom.id + "/64";
        sharingWithJane("Ann", "Jones", "7700900888", "51.5033", "-0.1196", "6");
        Activity main = openMainScreen().get();
        waitUntil("the sharing badge", () -> main.findViewById(R.id.shareLocationRow).getVisibility() == View.VISIBLE);
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        // getMapAsync hands over the map in a callback, and the one-element array lets the lambda
        // store it.
        findMapView(main.findViewById(R.id.content_frame)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // The markers are read through the map's private markers field by reflection.
        java.lang.reflect.Field markers = com.google.android.gms.maps.GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        List<com.google.android.gms.maps.model.LatLng> sharers = List.of(new com.google.android.gms.maps.model.LatLng(51.5007, -0.1246),
                new com.google.android.gms.maps.model.LatLng(51.5033, -0.1196));
        waitUntil("both sharers on the home map", () -> {
            List<com.google.android.gms.maps.model.LatLng> at = new ArrayList<>();
            try {
                for (Object marker : (List<?>) markers.get(map[0])) at.add(((com.google.android.gms.maps.model.Marker) marker).getPosition());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            // Passes once both sharer positions are among the marker positions, whatever other
            // markers exist.
            return at.containsAll(sharers);
        });
        // The avatar request in the log shows the image was fetched from the URL set above.
        assertTrue(server.state.log().contains("GET avatars/" + tom.id + "/64 200"));
        main.findViewById(R.id.shareLocationRow).performClick();
        Activity details = follow(com.mm.neopanicguard.neopg.registrationv2.share_location.ShareLocationDetailsActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        // button2 of the segmented view switches to the people sharing with the user.
        details.findViewById(R.id.segmentedView).findViewById(R.id.button2).performClick();
        waitUntil("Tom and Ann listed", () -> details.findViewById(R.id.rv) != null
                && ((RecyclerView) details.findViewById(R.id.rv)).getAdapter().getItemCount() == 2);
        RecyclerView rows = details.findViewById(R.id.rv);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
        // Picks the row by its name, so the order of the two rows does not matter.
        java.util.stream.IntStream.range(0, rows.getChildCount()).mapToObj(rows::getChildAt)
                .filter(row -> "Tom Smith".contentEquals(((TextView) row.findViewById(R.id.tvName)).getText())).findFirst().get().performClick();
        androidx.appcompat.app.AppCompatActivity live = (androidx.appcompat.app.AppCompatActivity) follow(
                com.mm.neopanicguard.neopg.registrationv2.share_location.LiveLocationContactsActivity.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tom Smith", ((TextView) live.findViewById(R.id.tvName)).getText().toString());
        com.google.android.material.tabs.TabLayout tabs = live.findViewById(R.id.tabLayout);
        List<String> shown = new ArrayList<>();
        // Selects each of the three tabs in turn and collects the visible fragments. Each tab must
        // show exactly one visible fragment for the list to match.
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            for (androidx.fragment.app.Fragment f : live.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) shown.add(f.getClass().getSimpleName());
            }
        }
        assertEquals(List.of("EmergencyContactMapFragment", "EmergencyContactInfoFragment", "UserDetailsFragment"), shown);
    }

    /** A user who was last at this place and shares their live location with Jane, without a time limit. */
    private static State.User sharingWithJane(String firstname, String lastname, String mobile, String latitude, String longitude, String shareId) {
        // The email is built from the lowercased first name. The password, country code and PIN
        // are the same for every user made here.
        State.User user = server.state.addUser(firstname.toLowerCase() + "@example.com", "Secret456", "44", mobile, "4321");
        user.firstname = firstname;
        user.lastname = lastname;
        user.locations.add(Map.of("latitude", latitude, "longitude", longitude));
        // The single recipient is the seeded user, named by email only. The map is mutable so the
        // server can change it, and stopped starts false.
        user.shares.add(new LinkedHashMap<>(Map.of("id", shareId, "recipients", List.of(Map.of("name", "Jane Doe", "email", "jane@example.com", "phone", "")),
                "duration", 0L, "started", System.currentTimeMillis(), "stopped", false)));
        return user;
    }
}
