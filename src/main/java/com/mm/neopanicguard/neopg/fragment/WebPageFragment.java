package com.mm.neopanicguard.neopg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.mm.neopanicguard.neopg.R;

/**
 * Shows one web page (support pages, links from the side menu). Links open inside the page's own
 * WebView. When the page itself cannot be loaded, the host is sent home through OnErrorListener.
 */
public class WebPageFragment extends Fragment {

    private static final String URL_ARG = "url";

    /**
     * Implemented by the host activity; called when the page cannot be shown.
     */
    public interface OnErrorListener {
        void goToHome();
    }

    public static WebPageFragment newInstance(String url) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(URL_ARG, url);
        fragment.setArguments(args);
        return fragment;
    }

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getArguments() != null ? getArguments().getString(URL_ARG) : null;
        // A missing or empty URL has nothing to show.
        if (url == null || url.isEmpty()) {
            onPageError();
            return;
        }
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images or scripts inside the page are ignored; only the page itself
                // counts.
                if (request.isForMainFrame()) {
                    onPageError();
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView = null;
        }
        super.onDestroyView();
    }

    private void onPageError() {
        if (getActivity() instanceof OnErrorListener) {
            ((OnErrorListener) getActivity()).goToHome();
        }
    }
}
