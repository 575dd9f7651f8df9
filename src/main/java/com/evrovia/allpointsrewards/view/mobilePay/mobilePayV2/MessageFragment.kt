/*
 * Shows a message with an optional action button. onCreate reads "message" and "buttonText" from
 * the arguments. onViewCreated fills the message, and only when buttonText exists does it reveal
 * btn_action. Clicking that button asks the host's MessageListener for its callback and runs it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evrovia.doublekwik.R

class MessageFragment : Fragment() {
    lateinit var message: String
    private var buttonText: String? = null
    private lateinit var messageCallback: MessageListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement MessageListener, otherwise attaching fails with a
            // ClassCastException.
            messageCallback = activity as MessageListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement MessageListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty string, so the text view is always set, possibly blank.
        message = arguments?.getString("message") ?: ""
        buttonText = arguments?.getString("buttonText")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mobile_pay_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_message).text = message

        // Without buttonText the button keeps the visibility it has in the layout and gets no
        // click handler.
        buttonText?.let { text ->
            requireView().findViewById<Button>(R.id.btn_action).let {
                it.visibility = View.VISIBLE
                it.text = text
                it.setOnClickListener {
                    // The callback is fetched at click time, so the host can change the action
                    // between taps.
                    messageCallback.getCallback().invoke()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(bundle: Bundle?): MessageFragment = MessageFragment().apply {
            arguments = bundle
        }
    }
}
