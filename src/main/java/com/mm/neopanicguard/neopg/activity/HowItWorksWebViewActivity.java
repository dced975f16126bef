package com.mm.neopanicguard.neopg.activity;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lokalise.sdk.LokaliseContextWrapper;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.view.VideoWebView;

/**
 * Help page for one kind of Bluetooth button: how it pairs and how it raises an alert. The kind
 * comes from the int extra "ButtonType" (a Session.ButtonTypes value, Flic 2 when absent). Start
 * it through HowItWorksWebViewActivity_, which sets the layout, binds the views and reads the
 * extra.
 */
public class HowItWorksWebViewActivity extends AppCompatActivity {

    public static final String BUTTON_TYPE_EXTRA = "ButtonType";

    VideoWebView webView;
    TextView textViewHeader;
    int buttonType = Session.ButtonTypes.flic2.getValue();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
    }

    /** Runs once the views are bound. */
    void showPage() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        int title;
        int text;
        if (buttonType == Session.ButtonTypes.vsn.getValue()) {
            title = R.string.how_it_works_vsn_title;
            text = R.string.how_it_works_vsn_text;
        } else if (buttonType == Session.ButtonTypes.inreach.getValue()) {
            title = R.string.how_it_works_inreach_title;
            text = R.string.how_it_works_inreach_text;
        } else if (buttonType == Session.ButtonTypes.flic.getValue()) {
            title = R.string.how_it_works_flic_title;
            text = R.string.how_it_works_flic_text;
        } else {
            title = R.string.how_it_works_flic2_title;
            text = R.string.how_it_works_flic2_text;
        }
        textViewHeader.setText(title);
        String html = "<html><body style=\"font-family:sans-serif;padding:8px\"><h3>"
                + Html.escapeHtml(getString(title)) + "</h3>"
                + "<p>" + Html.escapeHtml(getString(text)).replace("\n", "</p><p>") + "</p></body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    void onBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.isFullScreen()) {
            webView.hideFullScreen();
        } else {
            super.onBackPressed();
        }
    }
}
