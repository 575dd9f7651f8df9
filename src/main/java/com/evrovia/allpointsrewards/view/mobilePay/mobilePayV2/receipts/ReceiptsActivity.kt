/*
 * Shows a list of receipts full screen over the mobile-pay background. It is opened for a result
 * with no enter animation and closed with a fade. The receipts travel as a parcelable list in the
 * launching intent, and onCreate binds them to a ReceiptAdapter, fades out the logo, fades in the
 * title and raises the app bar while the list is scrolled. The result code is the ordinal of a
 * ReceiptNavEvent, set to OnBackPressed up front. handleResult maps that ordinal back for the
 * caller when the request code matches.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.doublekwik.R.id as ViewIds
import com.google.android.material.appbar.AppBarLayout
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.logoUrl
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.mobilePay.Receipt
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyBackground
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.setTextWithFade
import com.evrovia.doublekwik.R
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class ReceiptsActivity : BaseActivity(), ToolbarHost {
    companion object {
        /**
         * Starts through the caller's startActivityForResult, so the result returns to that
         * activity's onActivityResult, where handleResult can decode it. The two zero animation
         * ids suppress the transition.
         */
        fun startReceipts(
            activity: Activity,
            receipts: List<Receipt>,
        ) {
            activity.startActivityForResult(
                buildIntent(receipts),
                requestCode(),
                ActivityOptionsCompat.makeCustomAnimation(
                    activity,
                    0,
                    0,
                ).toBundle(),
            )
        }

        /**
         * Returns null for another request code, or for a result code outside ReceiptNavEvent's
         * ordinals. For example, a result code of -1 gives getOrNull(-1) = null and the handler is
         * never called, while 0 maps to the first ReceiptNavEvent value.
         */
        fun <A> handleResult(
            incomingRequest: Int,
            resultCode: Int,
            intent: Intent?,
            resultHandler: (receiptNavEvent: ReceiptNavEvent) -> A,
        ): A? {
            return if (incomingRequest == requestCode()) {
                ReceiptNavEvent.values().getOrNull(resultCode)?.let {
                    resultHandler(it)
                }
            } else {
                null
            }
        }

        // Request code derived from the class name, kept within 16 bits.
        private fun requestCode() = ReceiptsActivity::class.java.name.hashCode() and 0x0000ffff

        /**
         * The list is copied into an ArrayList because the extra requires one. The application
         * instance serves as the context, so no activity is needed to build the intent.
         */
        fun buildIntent(receipts: List<Receipt>): Intent =
            Intent(
                AllPointRewardsApplication.instance,
                ReceiptsActivity::class.java,
            ).putParcelableArrayListExtra(
                "receipts",
                ArrayList(receipts),
            )
    }

    /**
     * Runs no enter animation for the screen underneath and fades this one out instead of the
     * default exit.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(
            0,
            R.anim.pay_receipts_fade_out,
        )
    }

    /**
     * This is set before onCreateToolbarMixin() runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarMixin: ToolbarMixin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_receipts_v2)

        toolbarMixin = ToolbarMixin(this)

        onCreateToolbarMixin()

        GlideApp.with(this)
            .load(ApiClient.imageUrl(AppConfig.logoUrl))
            .into(findViewById<ImageView>(ViewIds.logo))

        applyBackground(findViewById(ViewIds.root_layout))

        findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(
            ApiClient.tintedDrawable(
                R.drawable.ic_arrow_back,
                R.color.white,
            ),
        )

        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }

        // Pads only the coordinator's top by the status bar inset, leaving the root layout itself
        // unpadded. The insets are returned unchanged, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(ViewIds.root_layout),
        ) { _, insets: WindowInsetsCompat ->
            findViewById<CoordinatorLayout>(ViewIds.coordinator_layout).run {
                setPadding(0, insets.systemWindowInsetTop, 0, 0)
            }

            insets
        }

        findViewById<AppBarLayout>(ViewIds.appbar).run {
            outlineProvider =
                object : ViewOutlineProvider() {
                    // Extends the outline past both sides of the view.
                    @SuppressLint("NewApi")
                    override fun getOutline(
                        view: View?,
                        outline: Outline?,
                    ) {
                        if (view != null && outline != null) {
                            // The outline is widened by 16 px on each side. For example, a 360 px
                            // wide bar gets the rectangle from -16 to 376 px, so its elevation
                            // shadow reaches past both edges.
                            outline.setRect(-16, 0, view.width + 16, view.height)
                        }
                    }
                }
        }

        val toolbarTitle = findViewById<TextView>(ViewIds.toolbar_title)
        toolbarTitle.setTextWithFade(R.string.receipts_title, R.integer.mobile_pay_short_animation)

        fadeOutView(findViewById(ViewIds.logo))

        findViewById<RecyclerView>(ViewIds.receipts).setHasFixedSize(true)

        // buildIntent always sets the "receipts" extra; an intent without it ends in a
        // NullPointerException at the !! here.
        findViewById<RecyclerView>(ViewIds.receipts).setAdapter(
            ReceiptAdapter(
                this,
                findViewById(ViewIds.receipts),
                intent.getParcelableArrayListExtra<Receipt>("receipts")!!,
            ),
        )

        // These flags record the state last animated to, so a long scroll starts one animation per
        // change rather than one per scroll event. After any change they are each other's
        // opposite.
        var flat = true
        var elevated = false

        // Raises the app bar while the list is scrolled away from the top.
        findViewById<RecyclerView>(ViewIds.receipts).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(
                    recyclerView: RecyclerView,
                    dx: Int,
                    dy: Int,
                ) {
                    // canScrollVertically(-1) is true once the list is scrolled down by any
                    // amount. Scrolling back to the top animates from 4 dp back to 0.
                    if (recyclerView.canScrollVertically(-1)) {
                        if (!elevated) {
                            elevated = true
                            flat = false

                            animateAppBarElevation(
                                this@ReceiptsActivity,
                                0f,
                                4f,
                                findViewById(ViewIds.appbar),
                            )
                        }
                    } else {
                        if (!flat) {
                            elevated = false
                            flat = true

                            animateAppBarElevation(
                                this@ReceiptsActivity,
                                4f,
                                0f,
                                findViewById(ViewIds.appbar),
                            )
                        }
                    }
                }
            },
        )

        // Set at creation, so leaving by the back button or the toolbar arrow returns
        // OnBackPressed's ordinal as the result code.
        setResult(ReceiptNavEvent.OnBackPressed.ordinal)
    }

    /**
     * Values are in dp and converted to pixels on each frame. For example, from 0f to 4f raises
     * the bar to 4 dp over the short mobile-pay duration.
     */
    private fun animateAppBarElevation(
        context: Context,
        from: Float,
        to: Float,
        layout: AppBarLayout,
    ) {
        val anim = ValueAnimator.ofFloat(from, to)

        anim.setDuration(context.resources.getInteger(R.integer.mobile_pay_short_animation).toLong())

        anim.addUpdateListener {
            (it.animatedValue as? Float)?.let {
                ViewCompat.setElevation(
                    layout,
                    ApiClient.dpToPx(
                        it,
                    ),
                )
            }
        }

        anim.start()
    }

    /**
     * An accelerating fade from full to zero opacity. Setting GONE at the end matters because the
     * animation does not keep its final alpha, so without it the logo would reappear.
     */
    private fun fadeOutView(view: ImageView) {
        val fadeOut =
            AlphaAnimation(
                1f,
                0f,
            )
        fadeOut.interpolator = AccelerateInterpolator()

        fadeOut.duration =
            view.context.resources.getInteger(R.integer.mobile_pay_short_animation).toLong()

        fadeOut.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    view.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            },
        )

        view.startAnimation(fadeOut)
    }
}
