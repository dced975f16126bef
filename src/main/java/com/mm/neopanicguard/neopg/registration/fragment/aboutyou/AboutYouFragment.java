package com.mm.neopanicguard.neopg.registration.fragment.aboutyou;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.registration.fragment.BaseRegistryFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.AboutUser;

/**
 * The v1 "about you" profile step, after registering. Next hands the answers on to be sent;
 * Skip goes on to the vehicle step without them.
 */
public class AboutYouFragment extends BaseRegistryFragment {

    private AboutUser aboutUser;

    /** The answers kept by the host, shown and edited by this step. Call before it is shown. */
    public void setData(AboutUser aboutUser) {
        this.aboutUser = aboutUser;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_you, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioGroup rgGender = view.findViewById(R.id.rgGender);
        rgGender.check("Female".equals(aboutUser.gender) ? R.id.rbFemale : R.id.rbMale);
        view.findViewById(R.id.btnNext).setOnClickListener(v -> {
            aboutUser.gender = rgGender.getCheckedRadioButtonId() == R.id.rbFemale ? "Female" : "Male";
            aboutUser.sendData = true;
            nextFragmentListener.onVehicleDetailsFragment(aboutUser);
        });
        view.findViewById(R.id.tvSkip).setOnClickListener(v -> nextFragmentListener.onVehicleDetailsFragment(null));
    }
}
