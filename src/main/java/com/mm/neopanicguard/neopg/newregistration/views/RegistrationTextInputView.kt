/*
 * Provides a compound form field that inflates a title, a hint icon, a text box and a country code
 * picker into itself, then configures them once from XML attributes. Each constructor inflates the
 * layout before calling init, because the view getters look children up by id and would find
 * nothing earlier. init reads the attributes in turn (title, help popup, password type, keyboard
 * chaining, picker visibility) and then recycles the typed array.
 */
package com.mm.neopanicguard.neopg.newregistration.views

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.mm.neopanicguard.neopg.R
import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.registration.fragment.vehicle.HelpDialog

class RegistrationTextInputView : FrameLayout {

    private var titleString: String? = null
    private var hintVisible = false
    private var password = false

    /**
     * Each getter calls findViewById on every use rather than caching, so it only returns a view
     * after inflation.
     */
    private val textViewTitle get() = findViewById<TextView>(R.id.textViewTitle)
    private val imageViewHint get() = findViewById<ImageView>(R.id.imageViewHint)
    private val editText get() = findViewById<AppCompatEditText>(R.id.editText)
    private val ccp get() = findViewById<CountryCodePicker>(R.id.ccp)

    constructor(context: Context) : super(context) {
        FrameLayout.inflate(context, R.layout.registration_text_input_view, this)
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        FrameLayout.inflate(context, R.layout.registration_text_input_view, this)
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        FrameLayout.inflate(context, R.layout.registration_text_input_view, this)
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.RegistrationTextInputView, defStyle, 0)

        // Attribute indices within R.styleable.RegistrationTextInputView
        titleString = attributes.getString(R.styleable.RegistrationTextInputView_inputTitle)
        if (titleString != null) {
            textViewTitle.text = titleString
        }

        hintVisible = attributes.getBoolean(R.styleable.RegistrationTextInputView_inputHintVisible, false)

        if (hintVisible) {
            val info = attributes.getString(R.styleable.RegistrationTextInputView_inputHintInfo)
            imageViewHint.visibility = if (hintVisible) View.VISIBLE else View.INVISIBLE

            // A new popup is built on each tap, anchored under the hint icon and showing the
            // inputHintInfo text read above, which is null if that attribute is absent.
            imageViewHint.setOnClickListener {
                HelpDialog(context)
                        .setLayoutResourceId(R.layout.layout_tip_help_horizontal)
                        .setBackgroundColor(resources.getColor(R.color.white))
                        .setLocationByAttachedView(imageViewHint)
                        .setGravity(Gravity.CENTER_HORIZONTAL)
                        .setTouchOutsideDismiss(true)
                        .setMatchParent(false)
                        .setMarginLeftAndRight(24, 24)
                        .setOutsideColor(resources.getColor(R.color.outside_color_trans))
                        .setHintString(info).show()
            }
        }

        password = attributes.getBoolean(R.styleable.RegistrationTextInputView_inputPassword, false)

        if (password) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        // nextFocusDownId is already set from android:nextFocusDown by the base View constructor,
        // so a positive id means the XML named a following field.
        if (nextFocusDownId > 0) {

            // Every editor action, whatever its actionId, finds the sibling with that id in this
            // view's parent, focuses that sibling's inner editText and returns true to consume the
            // event.
            editText.setOnEditorActionListener { v, actionId, event ->
                val vv = parent as ViewGroup
                val nextView = vv.findViewById<FrameLayout>(nextFocusDownId)
                val nextEditText = nextView.findViewById<AppCompatEditText>(R.id.editText)
                nextEditText.requestFocus()
                return@setOnEditorActionListener true
            }

        } else {
            (findViewById<AppCompatEditText>(R.id.editText)).imeOptions = EditorInfo.IME_ACTION_DONE
        }

        val show_ccp = attributes.getBoolean(R.styleable.RegistrationTextInputView_inputShowCountryPicker, false)

        ccp.visibility = if (show_ccp) View.VISIBLE else View.GONE

        attributes.recycle()

        // These settings are applied even when the picker is hidden: name codes are turned off and
        // auto-detection of the country is turned on.
        ccp.showNameCode(false)
        ccp.setAutoDetectedCountry(true)
    }


}
