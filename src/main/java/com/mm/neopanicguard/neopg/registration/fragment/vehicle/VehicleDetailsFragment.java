package com.mm.neopanicguard.neopg.registration.fragment.vehicle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.registration.fragment.BaseRegistryFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.VehicleData;

/**
 * The v1 vehicle step: make, model, colour and plate. Next hands them on to be sent when any is
 * filled in; Skip goes on to the medical step without them.
 */
public class VehicleDetailsFragment extends BaseRegistryFragment {

    private VehicleData vehicleData;

    /** The details kept by the host, shown and edited by this step. Call before it is shown. */
    public void setData(VehicleData vehicleData) {
        this.vehicleData = vehicleData;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bio_vehicle_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText make = view.findViewById(R.id.editVehicleMake);
        EditText model = view.findViewById(R.id.editVehicleModel);
        EditText colour = view.findViewById(R.id.editVehicleColor);
        EditText plate = view.findViewById(R.id.editRegistrationPlate);
        make.setText(vehicleData.getMake());
        model.setText(vehicleData.getModel());
        colour.setText(vehicleData.getColour());
        plate.setText(vehicleData.getRegistrationPlate());
        view.findViewById(R.id.buttonSubmit).setOnClickListener(v -> {
            vehicleData.setMake(make.getText().toString());
            vehicleData.setModel(model.getText().toString());
            vehicleData.setColour(colour.getText().toString());
            vehicleData.setRegistrationPlate(plate.getText().toString());
            vehicleData.setNeedSendData(!(vehicleData.getMake() + vehicleData.getModel()
                    + vehicleData.getColour() + vehicleData.getRegistrationPlate()).trim().isEmpty());
            nextFragmentListener.onMedicalInfoFragment(vehicleData);
        });
        view.findViewById(R.id.textViewSkip).setOnClickListener(v -> nextFragmentListener.onMedicalInfoFragment(null));
    }
}
