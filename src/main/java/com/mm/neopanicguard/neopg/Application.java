package com.mm.neopanicguard.neopg;

import com.lokalise.sdk.LokaliseContextWrapper;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.util.LifecycleHandler;
import com.twilio.chat.demo.BasicChatClient;

/**
 * The app's process: sets the Session contexts every screen relies on (text through Lokalise), keeps the activity
 * lifecycle handler (visibility, the last active screen), installs the crash handler and holds the
 * alert chat client.
 */
public class Application extends android.app.Application {

    private final LifecycleHandler lifecycleHandler = new LifecycleHandler();
    public BasicChatClient basicClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Session.context = LokaliseContextWrapper.wrap(this);
        Session.unwrappedContext = this;
        registerActivityLifecycleCallbacks(lifecycleHandler);
        Thread.setDefaultUncaughtExceptionHandler(
                new ThreadExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        basicClient = new BasicChatClient(this);
    }

    /** True while some screen of the app is visible. */
    public boolean isVisible() {
        return lifecycleHandler.isVisible();
    }

    /** Called when the location service stops at logout: the inReach keeps no SOS for a logged-out user. */
    public void stopInReachService() {
        com.delorme.inreachapp.service.InReachManagerPG.INSTANCE.cancelSos();
    }
}
