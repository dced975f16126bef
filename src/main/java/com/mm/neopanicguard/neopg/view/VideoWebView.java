package com.mm.neopanicguard.neopg.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mm.neopanicguard.neopg.activity.ActionActivity;

/**
 * A WebView for pages with video and file inputs. Links open inside the view; a video asked to go
 * full screen covers the whole activity until it leaves full screen again. A file input, inside
 * ActionActivity, opens the system file picker with FILE_CHOOSER_REQUEST_CODE; the pending answer
 * waits in uploadMessage until ActionActivity.onAvatarChoose delivers the pick. Elsewhere a file
 * input gets no file.
 */
public class VideoWebView extends WebView {

    /** Request code of the file picker; its result belongs to ActionActivity.onAvatarChoose. */
    public static final int FILE_CHOOSER_REQUEST_CODE = 7301;

    /** The page's pending file request; answered and cleared by ActionActivity.onAvatarChoose. */
    public static ValueCallback<Uri[]> uploadMessage;

    private View fullScreenView;
    private WebChromeClient.CustomViewCallback fullScreenCallback;

    public VideoWebView(Context context) {
        super(context);
        init();
    }

    public VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showFullScreen(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideFullScreen();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Only one request can wait; an older one is answered with no file.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }
                Activity activity = findActivity();
                uploadMessage = null;
                if (!(activity instanceof ActionActivity)) {
                    return false;
                }
                try {
                    activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                uploadMessage = filePathCallback;
                return true;
            }
        });
    }

    /** True while a video covers the activity. */
    public boolean isFullScreen() {
        return fullScreenView != null;
    }

    /** Leaves full screen; the host calls it on back. */
    public void hideFullScreen() {
        if (fullScreenView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) fullScreenView.getParent();
        if (parent != null) {
            parent.removeView(fullScreenView);
        }
        fullScreenView = null;
        setVisibility(VISIBLE);
        if (fullScreenCallback != null) {
            fullScreenCallback.onCustomViewHidden();
            fullScreenCallback = null;
        }
    }

    private void showFullScreen(View view, WebChromeClient.CustomViewCallback callback) {
        Activity activity = findActivity();
        if (fullScreenView != null || activity == null) {
            callback.onCustomViewHidden();
            return;
        }
        fullScreenView = view;
        fullScreenCallback = callback;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(INVISIBLE);
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
