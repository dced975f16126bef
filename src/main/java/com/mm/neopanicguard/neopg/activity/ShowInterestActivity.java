package com.mm.neopanicguard.neopg.activity;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse;

/**
 * Shows the account provider's support web site, where a visitor can register their interest.
 * During registration (isRegister) the address comes from the registration settings, since no
 * login settings exist yet; otherwise from the logged-in user's settings. Without an address the
 * screen says so. ShowInterestActivity_ sets the layout, binds webView, reads isRegister and calls
 * hideActionBar and loadPage.
 */
public class ShowInterestActivity extends BaseActivity {

    WebView webView;
    boolean isRegister;

    void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    void loadPage() {
        if (webView == null) {
            return;
        }
        String url = supportUrl();
        if (TextUtils.isEmpty(url)) {
            showErrorDialog(getString(R.string.no_support_website));
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay in this screen instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    private String supportUrl() {
        if (isRegister) {
            RegistrationSettingsResponse settings = RegistrationManager_.getInstance_(this).getSettingsData();
            return settings != null && settings.getData() != null ? settings.getData().getSupportUrl() : null;
        }
        return Session.getInstance().getSettingsData() != null ? Session.getInstance().getSettingsData().supportUrl : null;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
