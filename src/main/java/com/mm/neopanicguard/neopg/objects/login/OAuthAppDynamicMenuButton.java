/*
 * Holds one configurable menu entry (name, link, icon) and, at construction, resolves a display
 * title by treating the name as the key of an Android string resource; callers may replace that
 * title later with setTitle.
 */
package com.mm.neopanicguard.neopg.objects.login;

import com.mm.neopanicguard.neopg.cache.Session;

public class OAuthAppDynamicMenuButton {
    private String mName;
    private String mLink;
    private String mIcon;

    /**
     * Transient, so Gson skips it; it is only ever set by the constructor lookup or setTitle.
     */
    private transient String mTitle;

    public OAuthAppDynamicMenuButton(String mName, String mLink, String mIcon) {
        this.mName = mName;
        this.mLink = mLink;
        this.mIcon = mIcon;
        // getIdentifier returns 0 when no string resource has this name, and a null name is mapped
        // to 0 directly; either way mTitle stays null.
        int resourceId = this.mName == null ? 0 : Session.unwrappedContext.getResources().getIdentifier(
                this.mName, "string", Session.context.getPackageName()
        );
        if (resourceId != 0) {
            mTitle = Session.context.getString(resourceId);
        }
    }

    public String getName() {
        return mName;
    }

    public String getLink() {
        return mLink;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        return "OAuthAppDynamicMenuButton{" +
                "mName='" + mName + '\'' +
                ", mLink='" + mLink + '\'' +
                ", mIcon='" + mIcon + '\'' +
                '}';
    }
}
