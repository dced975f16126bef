package com.mm.neopanicguard.neopg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;
import com.mm.neopanicguard.neopg.registrationv2.journeybt.Journey3Activity_;

import org.junit.Ignore;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.State;

/**
 * Journeys: planning and saved places, after logging in, against the stub server and its Google paths.
 */
@Ignore("journeys issue: the planner's pin image and the saved-locations rows do not show yet")
public class JourneyTest extends AppTest {

    private static State.User user() {
        return server.state.findByEmail("jane@example.com");
    }

    /** The fragment now on top of the screen's content frame. */
    private static Fragment top(FragmentActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static <F extends Fragment> F waitFor(FragmentActivity screen, Class<F> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(top(screen)) && top(screen).getView() != null);
        return type.cast(top(screen));
    }

    /** Row i of a list, once it is shown. */
    private static View row(View root, int list, int i) {
        RecyclerView view = root.findViewById(list);
        waitUntil("row " + i, () -> view.getChildCount() > i);
        return view.getChildAt(i);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void plansARouteFromASavedPlaceToASearchedOne() throws Exception {
        Map<String, Object> home = new LinkedHashMap<>();
        home.put("id", 1);
        home.put("name", "Home");
        home.put("address", "3 Belvedere Road, London");
        home.put("latitude", 51.5049);
        home.put("longitude", -0.1159);
        user().places.add(home);
        openMainScreen();
        FragmentActivity screen = (FragmentActivity) start(new Intent(RuntimeEnvironment.getApplication(), Journey3Activity_.class)).get();
        View planner = top(screen).requireView();

        click(planner, R.id.start_location_button);
        View picker = waitFor(screen, com.mm.neopanicguard.neopg.registrationv2.journeybt.JourneySetupPoint2Fragment_.class).requireView();
        row(picker, R.id.saved_locations_list, 0).findViewById(R.id.cell).performClick();
        waitUntil("the start", () -> text(planner, R.id.start_location).equals("Home"));

        click(planner, R.id.end_location_button);
        View finish = waitFor(screen, com.mm.neopanicguard.neopg.registrationv2.journeybt.JourneySetupPoint2Fragment_.class).requireView();
        type(finish, R.id.start_location, "central library");
        row(finish, R.id.search_locations_list, 0).findViewById(com.mm.hollieguard.R.id.rootLinearLayout).performClick();
        waitUntil("the finish", () -> text(planner, R.id.finish_location).startsWith("Central Library"));

        click(planner, R.id.buttonSetLocations);
        waitUntil("the route", () -> text(planner, R.id.buttonSetLocations).equals(screen.getString(R.string.next)));
        assertEquals(View.VISIBLE, planner.findViewById(R.id.route_hint_label).getVisibility());
        assertTrue(Session.legs.distance.value > 1000);
    }

    @Test
    public void savedLocationsAreAddedEditedAndDeleted() throws Exception {
        openMainScreen();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Journey3Activity_.class).putExtra("is_saved_locations_only_key", true);
        FragmentActivity screen = (FragmentActivity) start(intent).get();
        View list = top(screen).requireView();

        click(list, R.id.buttonAddNewLocation);
        View editor = waitFor(screen, com.mm.neopanicguard.neopg.registrationv2.journey.JourneyNewSavedPointFragment_.class).requireView();
        type(editor, R.id.name_edit_text, "Gym");
        type(editor, R.id.address_edit_text, "golden lane");
        row(editor, R.id.recyclerView, 0).findViewById(com.mm.hollieguard.R.id.rootLinearLayout).performClick();
        click(editor, R.id.buttonAddNewLocation);
        row(list, R.id.recyclerView, 0);
        List<Map<String, Object>> places = user().places;
        assertEquals("Gym", places.get(0).get("name"));
        assertEquals(51.5228, (Double) places.get(0).get("latitude"), 1e-6);

        row(list, R.id.recyclerView, 0).findViewById(R.id.edit_text_view).performClick();
        editor = waitFor(screen, com.mm.neopanicguard.neopg.registrationv2.journey.JourneyNewSavedPointFragment_.class).requireView();
        type(editor, R.id.name_edit_text, "Sports centre");
        click(editor, R.id.buttonAddNewLocation);
        waitUntil("the new name", () -> "Sports centre".equals(places.get(0).get("name")));
        waitUntil("the list", () -> top(screen) != null && !(top(screen) instanceof com.mm.neopanicguard.neopg.registrationv2.journey.JourneyNewSavedPointFragment));

        row(list, R.id.recyclerView, 0).findViewById(R.id.cell).performClick();
        editor = waitFor(screen, com.mm.neopanicguard.neopg.registrationv2.journey.JourneyNewSavedPointFragment_.class).requireView();
        click(editor, R.id.remove_point_text_view);
        waitUntil("the delete", places::isEmpty);
    }
}
