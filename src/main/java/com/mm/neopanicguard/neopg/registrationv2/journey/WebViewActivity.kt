/*
 * Shows a web page in a full-screen activity. The companion starter puts the URL into the intent,
 * and onCreate reads it back and adds a WebPageFragment for it once. Both the on-screen back
 * button and system back close the screen with a reverse slide. The base context is wrapped by
 * Lokalise before it is attached, and any BaseRegistrationFragment that ends up on top of the
 * container after a back-stack change is reloaded.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.BaseActivity
import com.mm.neopanicguard.neopg.fragment.WebPageFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import org.androidannotations.annotations.EActivity

const val URL_KEY = "url_key"

@EActivity
open class WebViewActivity : BaseActivity(), WebPageFragment.OnErrorListener {

    companion object {
        @JvmStatic
        fun startActivity(url: String, activity: Activity) {
            // Targets the WebViewActivity_ subclass generated from the @EActivity annotation
            // rather than this class itself.
            val intent = Intent(activity, WebViewActivity_::class.java)
            intent.putExtra(URL_KEY, url)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }

    lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // A missing extra becomes an empty URL, which is still handed to the fragment.
        url = intent?.getStringExtra(URL_KEY) ?: ""

        supportActionBar?.hide()

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, WebPageFragment.newInstance(url))
                .commit()
        }

        supportFragmentManager.addOnBackStackChangedListener {
            supportFragmentManager.findFragmentById(R.id.fragment_container)?.let { fragment ->
                if (fragment is BaseRegistrationFragment) {
                    fragment.reload()
                }
            }
        }

        findViewById<Button>(R.id.buttonBack).setOnClickListener { onBackPressed() }

    }

    override fun attachBaseContext(newBase: Context?) {
        // Throws if newBase is null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!)) // Lokalise
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun goToHome() {
        TODO("Not yet implemented")
    }

}
