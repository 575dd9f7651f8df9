/*
 * Welcome screen fragment that forwards every event to its host activity, which must implement
 * WelcomeListener. onAttach stores the activity in callback, onViewCreated wires the three buttons
 * to it, and onStart reports that the screen is showing. Both later steps depend on onAttach
 * having set callback first, which the fragment lifecycle order guarantees.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.evrovia.doublekwik.R

import com.evrovia.doublekwik.R.id as ViewIds

/**
 * Shows a welcome screen with buttons for "Pay", "View Receipts", and "Learn More".
 * Use newInstance to get an instance of the Fragment.
 */
class MobilePayWelcomeFragment : Fragment() {
    /**
     * Reading this before onAttach throws UninitializedPropertyAccessException.
     */
    lateinit var callback: WelcomeListener

    companion object {
        fun newInstance() = MobilePayWelcomeFragment()
    }

    /**
     * Runs on every start, so onWelcomeShown fires again each time the fragment comes back to the
     * foreground, not just once.
     */
    override fun onStart() {
        super.onStart()
        // Notify the listener that the Welcome screen was shown.
        callback.onWelcomeShown()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A null activity or a host that does not implement WelcomeListener both land in the
            // catch. Either is rethrown as ClassCastException naming the activity.
            callback = activity as WelcomeListener
        } catch (e: Exception) {
            throw ClassCastException("$activity must implement WelcomeListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_mobile_pay_welcome, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(ViewIds.pay).setOnClickListener {
            callback.onPayClicked()
        }
        requireView().findViewById<Button>(ViewIds.viewReceipts).setOnClickListener {
            callback.onViewReceiptsClicked()
        }
        requireView().findViewById<Button>(ViewIds.learnMore).setOnClickListener {
            callback.onLearnMoreClicked()
        }
    }
}
