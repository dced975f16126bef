/*
 * Shows report categories in a RecyclerView, each row holding an icon loaded with Picasso and a
 * title tinted with the remote config font colour. A touch listener on each row root inverts the
 * colours while the row is pressed, restores them on release, and treats a release inside the row
 * as a click. onClick restores the colours and then posts the listener call, which looks up the
 * category at the holder's current adapter position.
 */
package com.mm.neopanicguard.neopg.adapter;

import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig;
import com.mm.neopanicguard.neopg.objects.ReportCategory;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReportsAdapter extends RecyclerView.Adapter<ReportsAdapter.ViewHolder> {

    private OnReportClickListener onReportClickListener;
    private List<ReportCategory> reports;
    private RemoteConfig remoteConfig;

    public interface OnReportClickListener {
        void onReportClick(ReportCategory category);
    }

    public ReportsAdapter(List<ReportCategory> reports, OnReportClickListener onReportClickListener, RemoteConfig remoteConfig) {
        this.reports = reports;
        this.onReportClickListener = onReportClickListener;
        this.remoteConfig = remoteConfig;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, because RecyclerView attaches rows
        // itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_report, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReportCategory reportCategory = reports.get(position);
        // Picasso loads the icon into the image view, and a new request for the same view replaces
        // any earlier one.
        Picasso.get().load(reportCategory.icon).into(holder.imageReport);
        holder.textReport.setText(reportCategory.title);
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageReport;
        TextView textReport;
        View reportItemRoot;

        /**
         * The colours are set once here from remote config and reset on every release; binding
         * never changes them.
         */
        ViewHolder (final View view) {
            super(view);
            imageReport = view.findViewById(R.id.report_image);
            textReport = view.findViewById(R.id.report_text);
            reportItemRoot = view.findViewById(R.id.report_item_root);
            // The touch listener goes on the row root, while the click listener goes on the whole
            // item view.
            addTouchListener(reportItemRoot);
            imageReport.setColorFilter(remoteConfig.getFontColor());
            textReport.setTextColor(remoteConfig.getFontColor());

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            reportItemRoot.setBackgroundColor(v.getContext().getResources().getColor(R.color.registration_background));
            imageReport.setColorFilter(remoteConfig.getFontColor());
            textReport.setTextColor(remoteConfig.getFontColor());
            // The callback is posted to the current thread's looper, so it runs after the current
            // event has finished being handled.
            Handler handler = new Handler();
            handler.post(() -> {
                int position = getAdapterPosition();
                // The position is read again inside the posted task. NO_POSITION, or an index past
                // the end of the list (for example after the list shrank), skips the callback.
                if (position != RecyclerView.NO_POSITION && position < reports.size()) {
                    onReportClickListener.onReportClick(reports.get(position));
                }
            });
        }

        void addTouchListener(final View view) {
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Returning true for every event keeps this listener receiving the whole
                    // gesture, starting from ACTION_DOWN.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setBackgroundColor(Color.BLACK);
                            imageReport.setColorFilter(Color.WHITE);
                            textReport.setTextColor(Color.WHITE);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_OUTSIDE:
                            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.registration_background));
                            imageReport.setColorFilter(remoteConfig.getFontColor());
                            textReport.setTextColor(remoteConfig.getFontColor());
                            // Only a release inside the row counts as a tap. Cancel and
                            // outside events just restore the colours. This listener always
                            // consumes touches, so the view's own click handling is bypassed here
                            // and onClick is called directly.
                            if (event.getAction() == MotionEvent.ACTION_UP
                                    && event.getX() >= 0 && event.getX() < v.getWidth()
                                    && event.getY() >= 0 && event.getY() < v.getHeight()) {
                                onClick(v);
                            }
                            return true;
                    }
                    // Reached only by actions that do not return above, such as ACTION_DOWN and
                    // moves.
                    Log.d("POINTER", "Pointer : " + event);
                    return true;
                }
            });
        }
    }
}
