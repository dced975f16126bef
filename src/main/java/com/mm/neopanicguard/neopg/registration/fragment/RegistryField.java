/*
 * Compound view for one labelled registration input. It inflates layout_register_field into itself
 * and sets up the label, underline, country-code picker and EditText from the fieldHint,
 * fieldInitialText and fieldType attributes. With "phone" it shows the picker and uses phone
 * input. With "date" a click opens a DatePickerFragment and the chosen date comes back as
 * dd/MM/yyyy. "text" gives plain text, and any other value turns off keyboard input. Child state
 * is kept inside this view's own SavedState, not the window-wide container, so several fields with
 * the same child ids don't overwrite each other.
 */
package com.mm.neopanicguard.neopg.registration.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.hbb20.CountryCodePicker;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.registration.fragment.userdata.DatePickerFragment;
import com.mm.neopanicguard.neopg.registration.interfaces.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RegistryField extends LinearLayout implements OnDateSetListener {

    private EditText etField;
    /**
     * Set through setFocusLostListener and may stay null; the delayed callback checks for null.
     */
    public FocusLostListener block;

    private CountryCodePicker ccp;
    public void setFocusLostListener(FocusLostListener block)
    {
        this.block = block;
    }

    public RegistryField(Context context, AttributeSet set) {
        super(context, set);
        init(context, set);
    }

    public RegistryField(Context context, AttributeSet set, int style) {
        super(context, set, style);
        init(context, set);
    }

    private void init(Context context, AttributeSet set) {

        // With this view as root, the layout's views become direct children, and the save and
        // restore loops walk over them.
        View view = inflate(context, R.layout.layout_register_field, this);

        // The TypedArray has to be recycled, and the finally block does that even if a lookup
        // throws.
        TypedArray ta = context.obtainStyledAttributes(set, R.styleable.RegistryField);
        try {

            String hint = ta.getString(R.styleable.RegistryField_fieldHint);
            String initialText = ta.getString(R.styleable.RegistryField_fieldInitialText);
            String fieldType = ta.getString(R.styleable.RegistryField_fieldType);

            TextView tvLabel = view.findViewById(R.id.tvLabel);

            View vField = view.findViewById(R.id.vField);
            vField.setBackgroundColor(Color.DKGRAY);
            setLineViewHeight(vField, 1);

            ccp = view.findViewById(R.id.ccp);
            etField = view.findViewById(R.id.etField);

            setValuesToViews(context, hint, initialText, fieldType, tvLabel, ccp, etField);

            setFocusBehavior(tvLabel, etField, vField);
            tvLabel.setTextColor(Color.WHITE);
            // These values replace the dark-gray, 1-pixel line set above, so the field starts with
            // a 5-pixel gray underline.
            vField.setBackgroundColor(Color.GRAY);
            setLineViewHeight(vField, 5);

        } finally {
            ta.recycle();
        }
    }

    private void setFocusBehavior(TextView tvLabel, EditText etField, View vField) {
        etField.setOnFocusChangeListener((v, hasFocus) -> {

            if(!hasFocus) {
                // The listener is notified 200 ms after focus leaves the field. new Handler()
                // binds to the creating thread's looper, which is the UI thread where focus
                // callbacks arrive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (block != null)
                            block.onFocusLost();
                    }
                }, 200);
            }
        });
    }

    /**
     * The cast to LinearLayout.LayoutParams requires vField's parent to be a LinearLayout. The
     * height is in raw pixels.
     */
    private void setLineViewHeight(View vField, int height) {

        LayoutParams params = (LayoutParams) vField.getLayoutParams();
        params.height = height;

        vField.setLayoutParams(params);
    }

    private void setValuesToViews(Context context, String hint, String initialText, String
            fieldType, TextView tvLabel, CountryCodePicker ccp, EditText etField) {

        tvLabel.setText(hint);

        int inputType;

        // A null fieldType keeps the layout's input type, and initialText is still applied below.
        if(fieldType != null) {
            switch (fieldType) {
                case "phone":
                    inputType = InputType.TYPE_CLASS_PHONE;
                    ccp.setVisibility(View.VISIBLE);
                    break;
                case "date":
                    // Turning off touch focus makes a tap trigger the click that opens the picker.
                    // TYPE_NULL then blocks typing.
                    etField.setFocusableInTouchMode(false);
                    etField.setText(initialText);
                    etField.setOnClickListener(v-> showDatePicker(context));
                    inputType = InputType.TYPE_NULL;
                    break;
                case "text":
                    inputType = InputType.TYPE_CLASS_TEXT;
                    break;
                default:
                    inputType = InputType.TYPE_NULL;
                    break;
            }

            etField.setInputType(inputType);
        }
        if(initialText != null) {
            etField.setText(initialText);
        }
    }

    private void showDatePicker(Context context) {
        // Disabled while the picker is open so repeated taps don't open more dialogs; onDateSet or
        // onDismiss turns it back on.
        etField.setEnabled(false);
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListener(this);
        if(context instanceof FragmentActivity) {
            datePickerFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "datePicker");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // DatePicker's month is zero-based like Calendar's, so the three values go straight into
        // Calendar.set. The result is written as two-digit day, two-digit month and four-digit
        // year.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(year, month, dayOfMonth);

        if(etField != null) {
            etField.setEnabled(true);
            etField.setText(simpleDateFormat.format(calendar.getTime()));
        }
    }

    @Override
    public void onDismiss() {
        etField.setEnabled(true);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Each child saves its hierarchy into a local array keyed by view id. The entries are then
        // copied into SavedState.childrenStates, so they travel inside this view's own state.
        final Parcelable superState = super.onSaveInstanceState();

        final SavedState ss = new SavedState(superState);

        ss.childrenStates = new SparseArray<>();
        SparseArray<Parcelable> sparseArray = new SparseArray<>();
        for(int i=0; i<getChildCount(); i++){
            getChildAt(i).saveHierarchyState(sparseArray);
        }
        for(int i=0; i<sparseArray.size(); i++){
            ss.childrenStates.put(sparseArray.keyAt(i), sparseArray.valueAt(i));
        }

        return ss;
    }

    /**
     * Values are cast back to Parcelable. This holds because saving only ever stores Parcelables.
     */
    private SparseArray<Parcelable> getParcelableSparseArray(SparseArray<Object> childrenStates) {

        SparseArray<Parcelable> parcelableSparseArray = new SparseArray<>();

        for(int i=0; i<childrenStates.size(); i++){
            parcelableSparseArray.put(childrenStates.keyAt(i), (Parcelable) childrenStates.valueAt(i));
        }

        return parcelableSparseArray;
    }
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The state has to be the SavedState built by onSaveInstanceState, or the cast throws.
        final SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.superState);

        for(int i=0; i<getChildCount(); i++){

            // Every child gets the full array, and restoreHierarchyState takes out the entries
            // matching its own ids.
            SparseArray<Parcelable> parcelableSparseArray = getParcelableSparseArray(ss.childrenStates);
            getChildAt(i).restoreHierarchyState(parcelableSparseArray);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container){
        // Skips the default dispatch to children, so children are saved only through
        // onSaveInstanceState.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container){
        // The counterpart of the save: children are restored only from the SavedState in
        // onRestoreInstanceState.
        dispatchThawSelfOnly(container);
    }
}
