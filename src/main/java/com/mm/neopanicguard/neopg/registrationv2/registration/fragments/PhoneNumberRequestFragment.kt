/*
 * Collects a phone number, checks the user with a reCAPTCHA challenge, and then asks the
 * registration manager to send an SMS code. When the view is created, the country picker is
 * limited to the manager's comma-separated country list and a SafetyNet client is connected;
 * onDestroyView tears that client down. Submit cleans the number, stores it in userData, starts
 * SmsHandler and calls validateRecaptcha. Only a successful server check reaches requestCode,
 * which calls performPhoneNumberValidation and on success pushes PhoneNumberVerificationFragment.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.safetynet.SafetyNet
import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.sms.SmsHandler
import com.mm.neopanicguard.neopg.util.AppSignatureHelper
import com.dalbedor.reportingtool.Common
import com.dalbedor.reportingtool.response.ReCaptchaResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhoneNumberRequestFragment : BaseRegistrationFragment(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks{

    /**
     * Set only by initGoogleApiClient, so onDestroyView checks isInitialized first; without that
     * check it would throw UninitializedPropertyAccessException if the view were destroyed before
     * the client was built.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient

    /**
     * Registers this fragment as both the connection listener and the failure listener, which is
     * why onDestroyView unregisters both before disconnecting.
     */
    fun initGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(requireContext())
            .addApi(SafetyNet.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).build()
        mGoogleApiClient.connect()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_phone_number_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<CountryCodePicker>(R.id.countryPickerView).showNameCode(false)
        // countryCodes is one comma-separated string of country name codes (it is split on ","
        // below); it both limits the picker and supplies its default.
        val countryCodes = RegistrationManager_.getInstance_(context).countryCodes
        view.findViewById<CountryCodePicker>(R.id.countryPickerView).setCustomMasterCountries(countryCodes)
        if(countryCodes.isNotEmpty()){
            // The first listed entry becomes the default selection, so "ZA,GB" preselects ZA; an
            // empty string skips this and leaves the picker's own default.
            val countryCode = countryCodes.split(",")[0]
            view.findViewById<CountryCodePicker>(R.id.countryPickerView).setCountryForNameCode(countryCode)
        }

        view.findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // selectedCountryCode is the dialling code, used only as the prefix in requestCode;
            // the name code is what gets stored in userData below.
            val phoneCode = view.findViewById<CountryCodePicker>(R.id.countryPickerView).selectedCountryCode
            var number = view.findViewById<EditText>(R.id.editTextPhone).text.toString()
            if(number.isEmpty()){
                registrationHelper.playRed(view.findViewById<EditText>(R.id.editTextPhone))
                return@setOnClickListener
            }

            // Strip leading zeros; a number of only zeros becomes empty
            val index = number.indexOfFirst { it!='0' }
            // Worked cases: "0082" gives index 2 and becomes "82"; "000" gives -1 and becomes "";
            // "82" gives 0 and is left as typed.
            if(index>0){
                number = number.subSequence(index, number.length).toString()
            } else if(index<0){
                number = ""
            }
            // This second check catches input made only of zeros, which the first emptiness check
            // lets through.
            if(number.isEmpty()){
                registrationHelper.playRed(view.findViewById<EditText>(R.id.editTextPhone))
                return@setOnClickListener
            }

            // Stores the country name code, not the dialling code; PhoneNumberVerificationFragment
            // turns it back into a dialling code with countryCodeToPhoneCode.
            RegistrationManager_.getInstance_(context).userData.countryCode = view.findViewById<CountryCodePicker>(R.id.countryPickerView).selectedCountryNameCode
            RegistrationManager_.getInstance_(context).userData.phone = number
            // SmsHandler is started before the reCAPTCHA and the code request, so it is already
            // running when the SMS is asked for.
            SmsHandler.start(requireContext())
            validateRecaptcha(phoneCode, number)
        }

        view.findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        initGoogleApiClient()
    }

    override fun onDestroyView() {
        if (::mGoogleApiClient.isInitialized) {
            mGoogleApiClient.unregisterConnectionCallbacks(this)
            mGoogleApiClient.unregisterConnectionFailedListener(this)
            mGoogleApiClient.disconnect()
        }
        super.onDestroyView()
    }


    companion object {

        @JvmStatic
        fun newInstance() =
            PhoneNumberRequestFragment()
    }

    /**
     * Joins dialling code and number with no separator, e.g. "27" + "821234567" gives
     * "27821234567", and sends it with the first app signature; onError hops to the UI thread
     * before touching the helper.
     */
    fun requestCode(countryCode: String, phoneNumber : String){

        registrationHelper.showProgress()

        val appSignatures = AppSignatureHelper(requireContext()).appSignatures
        RegistrationManager_.getInstance_(context).performPhoneNumberValidation(countryCode + phoneNumber, appSignatures.first() ,object : RegistrationManager.Callback{
            override fun onSuccess() {
                registrationHelper.hideProgress()
                registrationHelper.addFragment(PhoneNumberVerificationFragment.newInstance())
            }

            override fun onError(error: String?) {
                activity?.runOnUiThread {
                    registrationHelper.hideProgress()
                    // With a null error, the progress indicator is hidden but no alert is shown.
                    if(error!=null)
                        registrationHelper.presentAlert(error)
                }
            }

        })

    }

    /**
     * Works in two stages: SafetyNet returns a token on the device, then the Retrofit service
     * verifyCaptcha checks that token. Every failure path shows the same alert, and if
     * verifyCaptcha returns null, nothing is enqueued and neither callback runs.
     */
    private fun validateRecaptcha(phoneCode: String, phoneNumber: String) {

        SafetyNet.getClient(requireActivity()).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
            .addOnSuccessListener { response ->
                val userToken = response.tokenResult

                //send to the server to verify
                val response =
                    Common.retrofitRecaptchaService.verifyCaptcha("YOUR_RECAPTCHA_SECRET_KEY", userToken)
                response?.enqueue(object : Callback<ReCaptchaResponse> {

                    override fun onResponse(call: Call<ReCaptchaResponse>, response: Response<ReCaptchaResponse>) {

                        // A missing body counts as failure because null does not equal true.
                        if (response.isSuccessful && response.body()?.success == true) {
                            requestCode(phoneCode, phoneNumber)
                        } else {
                            registrationHelper.presentAlert("Verification failed. Please try again.")
                        }


                        System.out.print(response.toString())
                    }

                    override fun onFailure(call: Call<ReCaptchaResponse>, t: Throwable) {
                        System.out.print("onFailure")
                        registrationHelper.presentAlert("Verification failed. Please try again.")
                    }
                })
            }.addOnFailureListener { e ->
                System.out.print(e.toString())
                registrationHelper.presentAlert("Verification failed. Please try again.")
            }
    }

    /**
     * Connection callbacks take no action; validateRecaptcha goes through SafetyNet.getClient
     * rather than mGoogleApiClient.
     */
    override fun onConnected(connectionHint: Bundle?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(result: ConnectionResult) {

    }

}
