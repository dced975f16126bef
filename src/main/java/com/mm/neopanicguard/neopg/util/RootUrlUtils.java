package com.mm.neopanicguard.neopg.util;

import android.content.Context;

import com.mm.neopanicguard.neopg.BuildConfig;

/**
 * The backend's root URL, ending in "/" because ServerApiAction_ appends paths to it.
 */
public class RootUrlUtils {

    public RootUrlUtils(Context context) {
    }

    public String getRootUrl() {
        return BuildConfig.SERVER_ROOT;
    }
}
