package com.mm.neopanicguard.neopg.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Bluetooth panic buttons and GPS trackers, reached from the main screen's Integrations. */
public class IntegrationsTest extends AppTest {

    @Test
    public void integrationsListTheEnabledButtonsAndTheServersTrackerTypes() throws Exception {
        RecyclerView rows = openIntegrations(true, true);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            titles.add(text(row(rows, i), R.id.textViewTitle));
        }
        assertEquals(List.of(rows.getContext().getString(R.string.bluetooth_panic_button), "Flic Button", "Flic2 Button",
                "Queclink GL300", "Teltonika TMT250"), titles);
        assertEquals(rows.getContext().getString(R.string.bluetooth_not_paired), text(row(rows, 2), R.id.textViewSubtitle));
    }

    /** Logs in with the Flic buttons the settings enable, then opens Integrations from the drawer; its rows once the tracker types came. */
    private static RecyclerView openIntegrations(boolean flic, boolean flic2) throws Exception {
        server.settings().addProperty("enable_flic", flic);
        server.settings().addProperty("enable_flic_2", flic2);
        Activity main = openMainScreen().get();
        drawerRow(main, R.string.integrations);
        RecyclerView rows = follow(BluetoothSetupActivity.class).get().findViewById(R.id.recyclerView);
        waitUntil("the tracker types", () -> rows.getAdapter().getItemCount() > 3);
        return rows;
    }

    /** The row at this position, as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView rows, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
