/*
 * Lets the user change the stored mobile number and country code. setOldPhone fills the phone
 * field and country picker from the session's login data. done validates the input and strips one
 * leading zero before doUpdate sends the number to the server. doFinish then writes the new values
 * back into the session and closes the screen on success, or shows the server's message on
 * failure. The views and mRegistrationManager are assigned by ConfirmNumberActivity_.
 */
package com.mm.neopanicguard.neopg.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.hbb20.CountryCodePicker;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.login.LoginResponse;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ConfirmNumberActivity extends BaseActivity{

    EditText editTextPhone;
    CountryCodePicker countryPickerView;

    RegistrationManager mRegistrationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_number);
    }


    void setOldPhone(){
        String countryCode = Session.getInstance().getLoginResponse().getLoginData().getCountryCode();
        String mobile = Session.getInstance().getLoginResponse().getLoginData().getMobileNumber();
        // Removes every occurrence of the stored country code from the stored number; for example,
        // code "+44" and number "+441234567" give "1234567".
        mobile = mobile.replace(countryCode,"");

        if(mobile != null)
            editTextPhone.setText(mobile);


        countryPickerView.showNameCode(false);
        String defaultCode = mRegistrationManager.getCountryCodes();
        countryPickerView.setCustomMasterCountries(defaultCode);
        // The first entry of the comma-separated list becomes the default country; the stored
        // country code below overrides it when present.
        if(!defaultCode.isEmpty()) {
            String[] codes  = defaultCode.split(",");
            countryPickerView.setCountryForNameCode(codes[0]);
        }

        if(!countryCode.isEmpty()) {
            // Integer.parseInt accepts a leading plus, so "+44" parses to 44 and is mapped
            // directly to gb. Any other code, such as "+1", goes to setCountryForPhoneCode as 1.
            if (Integer.parseInt(countryCode) == 44) {
                countryPickerView.setCountryForNameCode("gb");
            } else {
                countryPickerView.setCountryForPhoneCode(Integer.parseInt(countryCode));
            }
        }
    }



    void onBack(){
        finish();
    }


    void done(){
        if(!isNetworkAvailable())
            return;
        if (editTextPhone.getText().toString().isEmpty()) {
            showErrorDialog(getString(R.string.enter_your_phone));
        }else if(countryPickerView.getSelectedCountryCode().isEmpty()){
            showErrorDialog(getString(R.string.choose_county_code));
        }
        else {
            showProgressDialog();
            String phone = editTextPhone.getText().toString();
            // Drops a single leading zero, so "07123" becomes "7123"; a lone "0" is kept as it is.
            if(phone.startsWith("0") && phone.length() > 1){
                phone = phone.substring(1);
            }
            // Sends the country code with its plus sign. When called through
            // ConfirmNumberActivity_, this call runs on a background thread.
            doUpdate(phone, countryPickerView.getSelectedCountryCodeWithPlus());

        }
    }

    void doUpdate(String phone, String code){
        MultiValueMap map = new LinkedMultiValueMap();
        map.add("mobile_number",phone);
        map.add("mobile_country_code",code);
        DefaultJsonResponse resp = apiAction.updateMobile(map);

        doFinish(resp);
    }



    /**
     * Reads the phone field and picker again rather than using the values that were sent. It
     * applies the same leading-zero rule and adds a plus if the picker's code lacks one, so the
     * session stores the number in the same form.
     */
    void doFinish(DefaultJsonResponse resp){
        hideProgressDialog();
        if(resp.isSuccess()){
            String phone = editTextPhone.getText().toString();

            if(phone.startsWith("0") && phone.length() > 1){
                phone = phone.substring(1);
            }

            String code = countryPickerView.getSelectedCountryCode();
            if(!code.startsWith("+")){
                code = "+"+code;
            }
            LoginResponse loginResp = Session.getInstance().getLoginResponse();
            loginResp.getLoginData().setMobile(phone);
            loginResp.getLoginData().setCountryCode(code);
            // The updated login response is stored back on the session before finish closes the
            // screen.
            Session.getInstance().setLoginResponse(loginResp);

            finish();
        }else {
            showErrorDialog(resp.message);
        }

    }

}
