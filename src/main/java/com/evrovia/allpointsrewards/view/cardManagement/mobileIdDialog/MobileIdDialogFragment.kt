/*
 * Hosts the mobile ID screen: it clears the toolbar title, sets a white close icon that pops the
 * mobile ID fragment through the activity, and moves the status bar from the primary colour to a
 * darker shade while the view exists. onDestroyView reverses that change. Both colours are
 * computed in onCreate, before the view is built.
 */
package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.view.darken
import com.evrovia.allpointsrewards.view.applyStatusBarColor
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R
import kotlinx.android.synthetic.main.fragment_mobile_id_screen.toolbar

/**
 * use the factory method {@link #newInstance}
 */
class MobileIdDialogFragment : Fragment() {

    /**
     * Holds darken(primaryColor). Both colours stay 0 if the context was null in onCreate.
     */
    private var statusBarColor = 0
    private var primaryColor = 0

    companion object {
        fun newInstance(): MobileIdDialogFragment = MobileIdDialogFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mobile_id_screen, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            primaryColor = ContextCompat.getColor(it, R.color.primaryDark)
            statusBarColor = darken(primaryColor)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.title = ""
        if (context != null) {
            // The tinted icon is set only while a context is attached; the click listener below is
            // set either way.
            toolbar.navigationIcon = ApiClient.tintedDrawable(R.drawable.ic_close_circle, R.color.white)
        }
        toolbar.setNavigationOnClickListener {
            (activity as? AppCompatActivity)?.popMobileIdFragment()
        }
        // Moves from primaryColor to statusBarColor; onDestroyView passes the same pair in
        // reverse.
        activity?.applyStatusBarColor(
            primaryColor,
            statusBarColor,
            100
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.applyStatusBarColor(
            statusBarColor,
            primaryColor,
            100
        )
    }
}
