package com.mm.neopanicguard.neopg.fragment;

import androidx.fragment.app.Fragment;

/**
 * The journey tab. MainActivity shows every journey screen under the tag "JourneyFragment" and
 * leaves an open JourneyFragment_ in place when the tab is chosen again. Journey screens log under
 * TAG and ask their host to end a running journey through JourneyCancel.
 */
public class JourneyFragment extends Fragment {

    public static final String TAG = "JourneyFragment";

    /**
     * Implemented by the activity hosting the journey screens. The host decides how the running
     * journey ends (MainActivity first asks whether the user is safe).
     */
    public interface JourneyCancel {
        void onJourneyCancel();
    }
}
