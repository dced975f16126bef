// Stand-in for the Lokalise SDK (not served by any registry): wraps a context so that its
// resources are LokaliseResources, which read text from the app's own string resources.
package com.lokalise.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class LokaliseContextWrapper extends ContextWrapper {

    private LokaliseResources resources;

    private LokaliseContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        return new LokaliseContextWrapper(context);
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            resources = new LokaliseResources(getBaseContext().getResources());
        }
        return resources;
    }
}
