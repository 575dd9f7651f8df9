/*
 * Registration choice panel with sign-up, login and skip buttons. It hands sign-up to
 * ProfileActivity and login to LoginActivity, then reacts to their results in onActivityResult. On
 * success it starts the EXTRA_INTENT next screen found on the host activity's intent, then reports
 * a RegistrationResult through setResultAndFinish. Results are written as ordinals that
 * RegisterActivity.handleResult decodes. The panel can also live inside a ViewPager tab instead of
 * RegisterActivity.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.isMobileIdEnabled
import com.evrovia.allpointsrewards.view.cardManagement.MobileIdActivity
import com.evrovia.doublekwik.R

class RegisterFragment : Fragment() {
    companion object {

        private fun onSignUpClicked(fragment: RegisterFragment, view: View) {
            ProfileActivity.startSignUp(fragment)
        }

        private fun onLoginClicked(fragment: RegisterFragment, view: View) {
            LoginActivity.start(fragment)
        }

        /**
         * The next screen starts on skip only when the host intent sets "skipStartsNextIntent" to
         * true. That extra defaults to false, so a plain skip just reports Skipped.
         */
        private fun onSkipButtonClicked(fragment: RegisterFragment, view: View) {
            if (fragment.shouldSkipStartNextIntent()) {
                val nextIntent = fragment.readNextIntent()
                if (nextIntent != null) {
                    fragment.startActivity(nextIntent)
                }
            }
            fragment.setResultAndFinish(RegistrationResult.Skipped)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.registration_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val signUpButton = view.findViewById<Button>(R.id.sign_up_button)
        val loginButton = view.findViewById<Button>(R.id.login_button)
        val skipButton = view.findViewById<Button>(R.id.skip_button)

        signUpButton.setOnClickListener {
            onSignUpClicked(this, it)
        }

        loginButton.setOnClickListener {
            onLoginClicked(this, it)
        }

        skipButton.setOnClickListener {
            onSkipButtonClicked(this, it)
        }

        // Sets Canceled as the default result, so leaving with Back reports Canceled until a
        // button path overwrites it. In a tab this sets the result of whichever activity hosts the
        // pager.
        requireActivity().setResult(RegistrationResult.Canceled.ordinal)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // ProfileActivity.handleResult and LoginActivity.parseResult both receive every result,
        // and each decides whether it applies. The else branches leave the panel in place for any
        // other outcome.
        ProfileActivity.handleResult(requestCode, resultCode, data) { result ->
            when (result) {
                ResultCode.SignedUp -> run {
                    // With mobile ID enabled, the next intent goes through
                    // MobileIdActivity.createIntentWithNext, even when readNextIntent() is null.
                    // Otherwise the next intent is started directly.
                    val next = if (AppConfig.isMobileIdEnabled) {
                        MobileIdActivity.createIntentWithNext(readNextIntent())
                    } else {
                        readNextIntent()
                    }
                    next?.let {
                        startActivity(it)
                    }
                    setResultAndFinish(RegistrationResult.Registered)
                }
                else -> { }
            }
        }

        LoginActivity.parseResult(requestCode, resultCode, data) { result ->
            when (result) {
                LoginResult.LoggedIn -> run {
                    readNextIntent()?.let {
                        startActivity(it)
                    }

                    setResultAndFinish(RegistrationResult.Registered)
                }
                else -> { }
            }
        }
    }

    private fun setResultAndFinish(result: RegistrationResult) {
        val activity = requireActivity()
        // Only RegisterActivity hosts get a result and are finished. In a tab (the places'
        // Favorites) this panel leaves instead, and the pager makes the tab's fragment again, now
        // for the logged-in user.
        if (activity !is RegisterActivity) {
            // The pager is looked up before the removal, because once the view is detached
            // view?.parent no longer reaches it. The RegistrationResult is not used on this path.
            val pager = view?.parent as? ViewPager
            // commitNow makes the removal finish synchronously, so the adapter refresh on the next
            // line already sees the fragment gone.
            parentFragmentManager.beginTransaction().remove(this).commitNow()
            pager?.adapter?.notifyDataSetChanged()
            return
        }
        activity.setResult(result.ordinal)
        activity.finish()
    }

    private fun readNextIntent(): Intent? {
        // Reads EXTRA_INTENT from the host activity, not from fragment arguments. A missing extra,
        // or one that isn't an Intent, gives null and nothing is started.
        return requireActivity().intent?.extras?.get(Intent.EXTRA_INTENT) as? Intent
    }

    private fun shouldSkipStartNextIntent(): Boolean {
        return requireActivity().intent?.getBooleanExtra("skipStartsNextIntent", false) ?: false
    }
}
