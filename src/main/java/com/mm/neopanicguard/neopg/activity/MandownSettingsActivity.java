package com.mm.neopanicguard.neopg.activity;

import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.objects.Mandown;

/**
 * Man-down settings: how hard an impact must be to raise the alarm (sensitivity 1 to 10), and
 * whether, and after how many minutes, lying still raises it too. Saved values take effect for
 * the next impact and inactivity check. MandownSettingsActivity_ sets the layout, binds the views
 * and wires the save button.
 */
public class MandownSettingsActivity extends BaseActivity {

    static final int MAX_TIMEOUT_MINUTES = 60;

    SeekBar sensitivitySeekBar;
    TextView sensitivityValueTextView;
    Switch nonmovementSwitch;
    SeekBar timeoutSeekBar;
    TextView timeoutValueTextView;
    Button saveButton;

    Mandown mandown;

    /**
     * The seek bars run from 0, so their progress is the value minus 1.
     */
    void initViews() {
        mandown = new Mandown(this);
        sensitivitySeekBar.setMax(Mandown.MAX_SENSITIVITY - Mandown.MIN_SENSITIVITY);
        sensitivitySeekBar.setProgress(mandown.sensitivity - Mandown.MIN_SENSITIVITY);
        timeoutSeekBar.setMax(MAX_TIMEOUT_MINUTES - 1);
        timeoutSeekBar.setProgress(Math.min(MAX_TIMEOUT_MINUTES, mandown.nonActivityTimeout) - 1);
        nonmovementSwitch.setChecked(mandown.nonmovementEnabled);
        nonmovementSwitch.setOnCheckedChangeListener((button, checked) -> timeoutSeekBar.setEnabled(checked));
        timeoutSeekBar.setEnabled(mandown.nonmovementEnabled);

        SeekBar.OnSeekBarChangeListener showValues = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValues();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sensitivitySeekBar.setOnSeekBarChangeListener(showValues);
        timeoutSeekBar.setOnSeekBarChangeListener(showValues);
        showValues();
    }

    void showValues() {
        sensitivityValueTextView.setText(String.valueOf(sensitivitySeekBar.getProgress() + Mandown.MIN_SENSITIVITY));
        timeoutValueTextView.setText(getString(R.string.mandown_timeout_minutes, timeoutSeekBar.getProgress() + 1));
    }

    void onSave() {
        mandown.sensitivity = sensitivitySeekBar.getProgress() + Mandown.MIN_SENSITIVITY;
        mandown.nonmovementEnabled = nonmovementSwitch.isChecked();
        mandown.nonActivityTimeout = timeoutSeekBar.getProgress() + 1;
        mandown.save();
        finish();
    }
}
