/*
 * Registration step for optional medical information. Text equal to the medical_information_hint
 * string counts as nothing entered: focusing clears it, and both Next and onPause ignore it. Next
 * sends the entered text through onRegistrationFinish, skip sends an empty string, and two header
 * links jump to the about-you or vehicle-details steps. Text given through setData before the view
 * exists goes into the field when the views are found. On pause, real input is handed to
 * RegistryActivity.setMedicalInfo.
 */
package com.mm.neopanicguard.neopg.registration.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.registration.RegistryActivity;

public class MedicalInfoFragment extends BaseRegistryFragment {

    public static final String TAG = "MedicalInfoFragment";

    /**
     * Written by setData or checkEditText, and read by findViews and the Next click. When the
     * field shows only the placeholder, checkEditText leaves this unchanged, so Next sends the
     * value it already held (empty by default).
     */
    private String textFromEditText = "";

    private EditText etMedicalInfo;
    private Button btnNext;
    private TextView tvSkip;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_medical_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findViews(view);
        setListeners();
    }

    private void setListeners() {

        // Skip finishes with an empty string, not null.
        tvSkip.setOnClickListener(v -> nextFragmentListener.onRegistrationFinish(""));

        etMedicalInfo.setOnFocusChangeListener((v, hasFocus) -> {

            if(hasFocus) {

                // If the field's text is the placeholder string, focusing clears it so the user
                // types into an empty field. Any other text is left as it is.
                String placeHolderText = getString(R.string.medical_information_hint);
                Editable editable = etMedicalInfo.getText();
                
                if(editable != null) {
                    if (editable.toString().equals(placeHolderText))
                        etMedicalInfo.setText("");
                }
            }
        });

        btnNext.setOnClickListener(v -> {
            // checkEditText runs first so the value sent reflects the field as it is now.
            checkEditText();
            nextFragmentListener.onRegistrationFinish(textFromEditText);
        });
    }

    /**
     * For example, a field holding "Asthma" sets textFromEditText to "Asthma". A field holding
     * exactly the placeholder returns early and keeps the previous value.
     */
    private void checkEditText() {

        String placeHolderText = getString(R.string.medical_information_hint);
        Editable editable = etMedicalInfo.getText();

        if(editable != null) {
            // If we have no text from the user we do not care
            if (editable.toString().equals(placeHolderText))
                return;
            textFromEditText = editable.toString();
        }
    }

    private void findViews(View view) {

        etMedicalInfo = view.findViewById(R.id.etMedicalInfo);

        // Stored text replaces the field's content only when it is non-empty. Otherwise the
        // content from the layout stays.
        if(!textFromEditText.isEmpty()) {
            etMedicalInfo.setText(textFromEditText);
        }

        btnNext = view.findViewById(R.id.btnNext);
        tvSkip = view.findViewById(R.id.tvSkip);

        RegistrationManager_ registrationManager_ = RegistrationManager_.getInstance_(getActivity());
        // Uses the same payments setting as CompletingFragment: skip_complete_later when payments
        // are enabled, later_login otherwise.
        tvSkip.setText(registrationManager_.getSettingsData().getData().enable_user_payments ? R.string.skip_complete_later : R.string.later_login);

        view.findViewById(R.id.tvAboutYou).setOnClickListener(v -> nextFragmentListener.onAboutYouFragment(true));
        view.findViewById(R.id.tvVehicleDetails).setOnClickListener(v-> nextFragmentListener.onVehicleDetailsFragment(null));

    }

    /**
     * findViews reads this value, so it must be set before the view is created. A later call does
     * not update the visible field.
     */
    public void setData(String userMedicalInfo) {
        textFromEditText = userMedicalInfo;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the entry in the activity while the user is on another step. The
        // host is cast to RegistryActivity, so this fragment needs that host.
        String originalText = getString(R.string.medical_information_hint);
        Editable editable = etMedicalInfo.getText();
        if(editable != null) {
            // If we have no content, nothing to do
            if (editable.toString().equals(originalText))
                return;
            if (getActivity() != null) {
                ((RegistryActivity) getActivity()).setMedicalInfo(editable.toString());
            }
        }
    }
}
