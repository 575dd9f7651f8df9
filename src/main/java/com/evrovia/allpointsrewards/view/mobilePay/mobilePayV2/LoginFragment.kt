/*
 * Collects a four-digit PIN and reports it to the host activity. Each digit button appends its
 * label to pin, and backspace drops the last character. The private pin setter refreshes the four
 * indicators before storing, so every change shows at once. When the fourth digit arrives, the
 * LoginListener host receives the email, the PIN and false. If an "error" argument is present,
 * creating the view shakes the indicators and vibrates once.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.fragment.app.Fragment
import com.evrovia.doublekwik.R

class LoginFragment : Fragment() {
    /**
     * Set in onAttach. The host activity must implement LoginListener.
     */
    lateinit var callback: LoginListener
    /**
     * Comes from the arguments, or an empty string when it is absent, and is passed back unchanged
     * with the PIN.
     */
    lateinit var email: String
    /**
     * Only whether this is null matters here, because its text is never displayed.
     */
    private var error: String? = null

    companion object {
        fun newInstance(bundle: Bundle?): LoginFragment = LoginFragment().apply {
            arguments = bundle
        }
    }

    /**
     * The setter uses requireView through updateIndicators, so pin may only change while the view
     * exists. For example, going from "12" to "123" selects the first three indicators.
     */
    private var pin = ""
        private set(value) {
            updateIndicators(value.length)
            field = value
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A failed cast, including a missing activity, is rethrown as a ClassCastException
            // that names the contract.
            callback = activity as LoginListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement LoginListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        email = arguments?.getString("email") ?: ""
        error = arguments?.getString("error")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup handler for every button
        listOf(
            view.findViewById<Button>(R.id.PinPad0),
            view.findViewById(R.id.PinPad1),
            view.findViewById(R.id.PinPad2),
            view.findViewById(R.id.PinPad3),
            view.findViewById(R.id.PinPad4),
            view.findViewById(R.id.PinPad5),
            view.findViewById(R.id.PinPad6),
            view.findViewById(R.id.PinPad7),
            view.findViewById(R.id.PinPad8),
            view.findViewById(R.id.PinPad9)
        ).forEach { button ->
            button.setOnClickListener { onPinPadClick(it) }
        }

        // setup backspace
        view.findViewById<FrameLayout>(R.id.PinPadDelete).setOnClickListener {
            // Without this guard, backspace on an empty PIN would still run the setter and redraw
            // the indicators.
            if (pin.isNotEmpty()) {
                pin = pin.dropLast(1)
            }
        }

        error?.let { error ->
            val forceAnim = SpringForce(0f).apply {
                dampingRatio = SpringForce.DAMPING_RATIO_HIGH_BOUNCY
                stiffness = 1200f
            }
            // The spring starts and ends at 0 but is pushed at 5000 px/s, so the high-bounce force
            // swings the row sideways and back, giving a shake.
            SpringAnimation(view.findViewById<LinearLayout>(R.id.indicators), DynamicAnimation.TRANSLATION_X, 0f).apply {
                spring = forceAnim
                setStartVelocity(5000f)
                setStartValue(0f)
            }.start()

            // API levels below 26 only have the duration overload. Newer ones use a 100 ms
            // one-shot at amplitude 255, the maximum.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
            } else {
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createOneShot(100, 255))
            }
        }
    }

    /**
     * For example, fills = 2 selects indices 0 and 1 and clears 2 and 3, and fills = 0 clears all
     * four.
     */
    private fun updateIndicators(fills: Int) {
        listOf(
            requireView().findViewById<ImageView>(R.id.indicator1),
            requireView().findViewById(R.id.indicator2),
            requireView().findViewById(R.id.indicator3),
            requireView().findViewById(R.id.indicator4)
        ).forEachIndexed { index, imageView ->
            imageView.isSelected = index < fills
        }
    }

    private fun onPinPadClick(view: View) {
        // Each registered pad is a Button, and its label is the digit that gets appended.
        val btn = view as Button
        val currentText = btn.text

        // Digits are appended only while the length is 0 to 3, so the PIN never exceeds four
        // characters; a further tap is ignored.
        when (pin.length) {
            in 0..3 -> pin += currentText
            else -> return
        }

        // Fires once, when the fourth digit is appended.
        if (pin.length == 4) {
            // Taps after completion are ignored until backspace shortens the PIN. Re-entering the
            // fourth digit then reports again.
            callback.onPinComplete(email, pin, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
