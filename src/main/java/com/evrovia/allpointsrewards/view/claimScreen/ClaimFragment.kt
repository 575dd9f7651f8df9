/*
 * Shows one claimed reward: it reads a ClaimData from the fragment arguments, fills the deal
 * image, text, barcode list and HTML sections, and logs a view_item analytics event. A countdown
 * sized from the claim's minutes ticks into the timer label. When the countdown ends, barcode
 * display is disabled and the expired dialog is shown. If the activity is not resumed at that
 * moment, the dialog waits until the next onStart. ExpiredCouponAction swaps itself for a no-op
 * after it runs, so the dialog appears at most once.
 */
package com.evrovia.allpointsrewards.view.claimScreen

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.asDate
import com.evrovia.allpointsrewards.view.disableBarcodeDisplay
import com.evrovia.allpointsrewards.view.enableBarcodeDisplay
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R
import java.util.concurrent.TimeUnit

class ClaimFragment : Fragment() {

    /**
     * Stays null if the arguments carry no "claimData"; every later read therefore goes through
     * safe calls.
     */
    private var claimData: ClaimData? = null
    private lateinit var dealImage: ImageView
    private lateinit var dealTitle: TextView
    private lateinit var dealDescription: TextView
    private lateinit var timer: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var cashierInstructions: TextView
    private lateinit var moreInfoHeader: TextView
    private lateinit var moreInfo: TextView
    private lateinit var finePrintHeader: TextView
    private lateinit var finePrint:TextView
    private lateinit var serverTime: TextView
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set only by ClaimCountdownTimer.onFinish. ExpiredCouponAction checks it, so calls from
     * onStart before expiry do nothing.
     */
    private var timerExpired = false
    /**
     * Called from both onFinish and onStart, and replaced by NoOpAction once the dialog has been
     * handled.
     */
    var expiredAction: () -> Unit = ExpiredCouponAction(this)

    companion object {
        // The keys written here must match the strings read back in onCreate and onViewCreated.
        fun newInstance(
            claimData: ClaimData,
            claimType: String?,
            claimId: String?,
            catalogId: String?
        ): ClaimFragment {
            return ClaimFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("claimData", claimData)
                    putString("claimType", claimType)
                    putString("claimId", claimId)
                    putString("catalogId", catalogId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        claimData = arguments?.getParcelable("claimData")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_claim, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dealImage = view.findViewById(R.id.dealImage)
        dealTitle = view.findViewById(R.id.dealTitle)
        dealDescription = view.findViewById(R.id.dealDescription)
        recyclerView = view.findViewById(R.id.recyclerView)
        timer = view.findViewById(R.id.timer)
        cashierInstructions = view.findViewById(R.id.cashierInstructions)
        moreInfo = view.findViewById(R.id.moreInfo)
        moreInfoHeader = view.findViewById(R.id.moreInfoHeader)
        finePrint = view.findViewById(R.id.finePrint)
        finePrintHeader = view.findViewById(R.id.finePrintHeader)
        serverTime = view.findViewById(R.id.serverTime)

        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("view_item", Bundle().apply {
            putString("item_id", arguments?.getString("claimId"))
            putString("item_name", claimData?.title)
            putString("item_description", claimData?.description)
            putString("claim_type", "instore_barcode")
            arguments?.getString("catalogId")?.let {
                putString("catalog_id", it)
            }
            // Maps the claim type label to an analytics category. Any unlisted or missing type is
            // sent as an empty string.
            putString("item_category", when (arguments?.getString("claimType")) {
                "Deal" -> "deal"
                "Game Deal" -> "game_deal"
                "Reward" -> "reward"
                "Catalog Reward" -> "catalog_reward"
                "Sweepstakes Deal" -> "sweepstakes_deal"
                else -> ""
            })
            putString("content_type", "claim")
        })

        GlideApp.with(this)
            .load(ApiClient.imageUrl(claimData?.image?.url))
            .into(dealImage)
        dealTitle.text = claimData?.title
        dealDescription.text = claimData?.description
        with(recyclerView) {
            stopScroll()
            // Only barcode items whose type BarcodeType.fromString recognises (returns non-null
            // for) reach the adapter. A null barcodeItems list passes null through.
            adapter = BarcodeItemAdapter(
                requireContext(),
                claimData?.barcodeItems?.filter { barcodeItem ->
                    BarcodeType.fromString(barcodeItem?.type) != null
                }?.toTypedArray()
            )
        }
        // One extra second so the countdown starts on the full claim time
        val autoDismissMs: Long =
            TimeUnit.MINUTES.toMillis(claimData?.claimTimeMinutes?.toLong() ?: 5L) + TimeUnit.SECONDS.toMillis(1)
        // Barcode display is enabled before the timer starts, and onFinish undoes it with
        // disableBarcodeDisplay.
        with(requireActivity().window) {
            enableBarcodeDisplay()
        }
        // For example, claimTimeMinutes 5, or a missing value, gives 300000 + 1000 = 301000 ms.
        countDownTimer = ClaimCountdownTimer(autoDismissMs)
        countDownTimer?.start()
        setHtmlWithHeader(cashierInstructions, null, claimData?.cashierInstructions)
        setHtmlWithHeader(moreInfo, moreInfoHeader, claimData?.details?.moreInfo)
        setHtmlWithHeader(finePrint, finePrintHeader, claimData?.details?.finePrint)
        // Becomes null, leaving the label empty, when serverTime is missing or asDate yields null.
        serverTime.text =
            claimData?.serverTime?.asDate()
                ?.let {
                    ApiClient.formatDate(
                        requireContext(),
                        "EEEE, MMM d h:mm a", it
                    )
                }
                ?.let { getString(R.string.claimed_on, it) }

    }

    /**
     * A null or blank html hides both the body and its header; a null header skips the header
     * part. Non-blank content is shown as HTML with clickable links.
     */
    private fun setHtmlWithHeader(textView: TextView, header: TextView?, html: String?) {
        if (html.isNullOrBlank()) {
            header?.visibility = View.GONE
            textView.visibility = View.GONE
        } else {
            textView.movementMethod = LinkMovementMethod.getInstance()
            when {
                // API 24 and later needs the flags overload; older versions fall back to the
                // single-argument fromHtml.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> textView.text =
                    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                else -> textView.text = Html.fromHtml(html)
            }
        }
    }

    /**
     * Truncates to whole seconds, then formats as MM:SS, or H:MM:SS at an hour or more. For
     * example, 301000 ms becomes 301 s, shown as "05:01".
     */
    fun formatMilliSeconds(timerInMs: Long): String =
        DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(timerInMs))


    /**
     * Fires onTick about once per second (1000 ms period) until totalTime runs out, then calls
     * onFinish once.
     */
    inner class ClaimCountdownTimer(totalTime: Long) : CountDownTimer(totalTime, 1000) {
        override fun onFinish() {
            timerExpired = true
            timer.text = formatMilliSeconds(0L)
            // Safe cast: when the host is not a ClaimActivity, the dialog dismissal and the
            // expired action are both skipped.
            val claimActivity = activity as? ClaimActivity
            requireActivity().window.disableBarcodeDisplay()
            claimActivity?.alertDialog?.dismiss()
            // When the activity is not resumed, the action is deferred; onStart runs it once the
            // screen returns.
            if (claimActivity != null && claimActivity.isResumed) {
                expiredAction()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            timer.text = formatMilliSeconds(millisUntilFinished)
        }
    }

    // Shows the expired dialog once the timer has run out, then replaces itself with a no-op
    private class ExpiredCouponAction(private val fragment: ClaimFragment) : () -> Unit {

        override fun invoke() {
            if (fragment.timerExpired) {
                val activity = fragment.activity
                // With no attached activity, no dialog is shown, but the action is still replaced
                // by the no-op below.
                if (activity != null) {
                    AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.coupon_expired))
                        .setMessage(activity.getString(R.string.expired_dialog_message))
                        .setPositiveButton(activity.getString(R.string.ok)) { _, _ -> activity.finish() }.setCancelable(false)
                        .create()
                        .show()
                }
                fragment.expiredAction = NoOpAction
            }
        }

        object NoOpAction : () -> Unit {
            override fun invoke() {}
        }
    }

    /**
     * Runs the pending expired action when the timer ran out while the screen was not in front.
     * Before expiry this is a no-op.
     */
    override fun onStart() {
        super.onStart()
        expiredAction()
    }

    override fun onDestroyView() {
        // Cancelled before the view is torn down, because onTick and onFinish write to the timer
        // view and the activity window.
        countDownTimer?.cancel()
        super.onDestroyView()
    }
}
