/*
 * Checks a four-character code, either automatically from the pin field or through the verify
 * button. validateCode colours the pin field and shows one of two result panels. On success it
 * moves on to StartDateActivity, and on failure the button switches to going back.
 */
package com.mm.neopanicguard.neopg.zecureregistration

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.zecureregistration.views.PinEntryEditText

class VerificationCodeInputActivity : BaseRegistrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_verification_code_input)

        findViewById<Button>(R.id.buttonVerify).setOnClickListener {
            // The visible wrong-code panel acts as the button's mode, so a press returns to the
            // previous screen instead of checking again.
            if(findViewById<LinearLayout>(R.id.incorrectCodeRoot).visibility == View.VISIBLE){
                onBackPressed()
            } else {
                validateCode(findViewById<PinEntryEditText>(R.id.txt_pin_entry).text.toString())
            }
        }

        findViewById<PinEntryEditText>(R.id.txt_pin_entry).setOnPinEnteredListener {
            // The listener can report shorter input, and only a full four-character entry is
            // checked.
            if(it.length == 4)
                validateCode(it.toString())
        }

    }

    private fun validateCode(code:String){
        val valid = code == "1234"

        if (valid){
            findViewById<PinEntryEditText>(R.id.txt_pin_entry).playGreen()
            findViewById<LinearLayout>(R.id.validCodeRoot).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.incorrectCodeRoot).visibility = View.GONE
            // The one-second delay keeps the valid panel on screen before the next activity opens.
            Handler().postDelayed({
                startActivity(Intent(this,StartDateActivity::class.java))
            },1000)

        }else{
            findViewById<PinEntryEditText>(R.id.txt_pin_entry).playRed()
            // Each branch sets both panels, so only one result panel is ever visible, and the
            // button's mode check relies on that.
            findViewById<LinearLayout>(R.id.validCodeRoot).visibility = View.GONE
            findViewById<LinearLayout>(R.id.incorrectCodeRoot).visibility = View.VISIBLE
            (findViewById<Button>(R.id.buttonVerify)).text = "Update phone number"
        }


    }
}
