/*
 * Final registration screen. It greets the user by the first name passed in its arguments under
 * BUNDLE_TAG. It offers two exits, and both go to the host's onAboutYouFragment: the complete
 * button passes true and the secondary link passes false.
 */
package com.mm.neopanicguard.neopg.registration.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;

public class CompletingFragment extends BaseRegistryFragment {

    public static final String TAG = "CompletingFragment";
    public static final String BUNDLE_TAG = "name";

    /**
     * Starts empty, so the greeting is blank when the fragment has no arguments.
     */
    private String firstName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments are read before inflating, so firstName is ready when onViewCreated fills the
        // label.
        if (getArguments() != null) {
            firstName = getArguments().getString(CompletingFragment.BUNDLE_TAG);
        }

        return inflater.inflate(R.layout.fragment_completing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvUserName = view.findViewById(R.id.tvUserName);
        tvUserName.setText(firstName);

        TextView tvGoToApp = view.findViewById(R.id.tvGoToApp);
        RegistrationManager_ registrationManager_ = RegistrationManager_.getInstance_(getActivity());
        // The payments setting from RegistrationManager_ picks the link wording: go_to_app when
        // payments are enabled, later_login otherwise.
        tvGoToApp.setText(registrationManager_.getSettingsData().getData().enable_user_payments ? R.string.go_to_app : R.string.later_login);

        view.findViewById(R.id.btnComplete).setOnClickListener(v-> nextFragmentListener.onAboutYouFragment(true));
        view.findViewById(R.id.tvGoToApp).setOnClickListener(v-> nextFragmentListener.onAboutYouFragment(false));
    }
}
