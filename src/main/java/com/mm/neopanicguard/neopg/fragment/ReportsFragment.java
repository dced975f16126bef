/*
 * Shows the report categories from the session settings in a three-column grid and opens
 * ReportActivity_ for the category the user taps. initViews runs once the list view is bound. It
 * creates the adapter over the fragment's own reports list, shows a progress dialog, loads the
 * categories and hides the dialog again. updateAdapter refills that shared list in place, so the
 * adapter sees the new items after notifyDataSetChanged.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.ReportActivity_;
import com.mm.neopanicguard.neopg.adapter.ReportsAdapter;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.ReportCategory;
import com.mm.neopanicguard.neopg.util.SA;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.List;

public class ReportsFragment
        extends Fragment {

    private ProgressDialog progressDialog;

    private ReportsAdapter reportsAdapter;
    private List<ReportCategory> reports = new ArrayList<>();

    RecyclerView reportsList;
    /**
     * Passes the tapped category as the report_extra extra, then tracks an event with its title,
     * the adapter's item count and its position. indexOf finds the position because the adapter
     * and this fragment share the same reports list.
     */
    private ReportsAdapter.OnReportClickListener clickListener = report -> {
        Intent intent = new Intent(getActivity(), ReportActivity_.class);
        intent.putExtra("report_extra", report);
        startActivity(intent);
        SA.INSTANCE.track(SA.Event.event_item_reported, new Properties()
                .putValue(SA.Property.name_.getValue(), report.title)
                .putValue(SA.Property.item_count.getValue(), reportsAdapter.getItemCount())
                .putValue(SA.Property.item_index.getValue(), reports.indexOf(report)));
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void initViews() {
        reportsList.setHasFixedSize(true);
        reportsList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // The host must be a BaseActivity, whose remote config is handed to the adapter.
        reportsAdapter = new ReportsAdapter(reports, clickListener, ((BaseActivity) getActivity()).getRemoteConfig());
        // With a maximum of 0 recycled views for view type 0, the pool keeps none of them. Views
        // of that type are created anew instead of being reused from the pool.
        reportsList.getRecycledViewPool().setMaxRecycledViews(0, 0);
        reportsList.setAdapter(reportsAdapter);
        // The dialog is dismissed by updateAdapter with a non-null list. If the settings have
        // no categories, it is dismissed right after the call.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
                getString(R.string.please_wait), true);

        updateAdapter(Session.getInstance().getSettingsData().report_categories);
        hideProgressDialog();
    }

    void updateAdapter(List<ReportCategory> reportCategories) {
        // A null list leaves the current items and the dialog untouched, and an empty list clears
        // the grid. reportsAdapter must already exist, so this works only after initViews.
        if (reportCategories == null)
            return;
        reports.clear();
        reports.addAll(reportCategories);
        reportsAdapter.notifyDataSetChanged();
        hideProgressDialog();
    }


    protected void hideProgressDialog() {
        // The field is cleared after dismissal, so later calls do nothing.
        if (progressDialog != null
                && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
