/*
 * Shows login and registration as two tabs in a ViewPager, with titles taken from string resources
 * through Session.context. The pager's page fragments come from the nested PagerCustomAdapter and
 * are managed by this fragment's child fragment manager. The sign-up button pushes
 * RegisterStep1Fragment through registrationHelper, but only while the Register tab is selected.
 * newInstance stores a register-mode boolean in the arguments, and onCreate reads it back into a
 * field.
 */
package com.mm.neopanicguard.neopg.newregistration.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.newregistration.RegisterStep1Fragment
import java.security.InvalidParameterException

/**
 * Bundle key for the boolean written by newInstance and read in onCreate.
 */
private const val ARG_REGISTER_MODE = "register"

/**
 * A simple [Fragment] subclass.
 * Use the [LoginRegisterFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LoginRegisterFragment : BaseRegistrationFragment() {
    /**
     * Stays null when the fragment has no arguments. With arguments but no key, getBoolean returns
     * false.
     */
    private var registerMode: Boolean? = null
    private var pagerAdapter: PagerCustomAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            registerMode = it.getBoolean(ARG_REGISTER_MODE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_register, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The child manager ties the page fragments to this fragment's lifecycle rather than the
        // activity's.
        val fmg = this.childFragmentManager

        pagerAdapter = PagerCustomAdapter(
            fmg
        )
        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = pagerAdapter
        // setupWithViewPager builds one tab per adapter page, using getPageTitle for each label.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)

        requireView().findViewById<Button>(R.id.buttonSignUp).setOnClickListener {
            val selectedTabIndex =
                requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
            // Index 1 is the RegisterPageFragment tab. On the Login tab, tapping the button does
            // nothing.
            if (selectedTabIndex == 1) {
                registrationHelper.addFragment(RegisterStep1Fragment.newInstance())
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param registerMode whether the fragment opens in register mode.
         * @return A new instance of fragment LoginRegisterFragment.
         */
        @JvmStatic
        fun newInstance(registerMode: Boolean) =
            LoginRegisterFragment().apply {
                // Arguments survive fragment recreation, so the mode is restored whenever onCreate
                // runs again.
                arguments = Bundle().apply {
                    putBoolean(ARG_REGISTER_MODE, registerMode)
                }
            }
    }


    /**
     * FragmentPagerAdapter keeps created pages in the manager and calls getItem only for a
     * position that has no fragment yet, so a new instance each call is enough.
     */
    class PagerCustomAdapter(
        fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    return LoginPageFragment()
                }
                1 -> {
                    return RegisterPageFragment()
                }
                else -> {
                    // getCount limits the pager to positions 0 and 1, so this branch is reached
                    // only by a direct call with another index.
                    throw InvalidParameterException()
                }
            }
        }

        override fun getCount(): Int {

            // Must match the cases handled in getItem and getPageTitle.
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> {
                    return Session.context.getString(R.string.login)
                }
                1 -> {
                    return Session.context.getString(R.string.register_view_header)
                }
                else -> {
                    // Any other position falls back to the base class, which returns null.
                    return super.getPageTitle(position)
                }
            }
        }
    }
}
