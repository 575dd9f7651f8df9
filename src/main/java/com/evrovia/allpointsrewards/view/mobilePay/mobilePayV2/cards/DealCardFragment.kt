/*
 * Shows one deal in the card pager: its title, its first image and a heart that reflects and
 * changes the deal's favorite state. The DealCard arrives as a parcelable argument, is read in
 * onCreate and is bound in onViewCreated. There, a single tap on the image and a click on the
 * heart both update the favorite flag, start PostFavoriteForOfferIntentService and animate the
 * heart. Both paths store a fresh copy in dealCard, so a rebuilt view starts from the latest
 * state.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.evrovia.doublekwik.R.id as ViewIds
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.AspectRatioImageView
import com.evrovia.allpointsrewards.view.mobilePay.PostFavoriteForOfferIntentService
import com.evrovia.doublekwik.R
import androidx.core.view.GestureDetectorCompat

class DealCardFragment : Fragment() {
    companion object {
        /**
         * The card travels in the arguments bundle under the "dealCard" key, the same key onCreate
         * reads. This lets the framework recreate the fragment from its arguments alone.
         */
        fun newInstance(deal: DealCard): DealCardFragment {
            val fragment = DealCardFragment()
            val bundle = Bundle()
            bundle.putParcelable("dealCard", deal)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Stays null if the arguments carry no card, and onViewCreated then binds nothing.
     */
    private var dealCard: DealCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dealCard = arguments?.getParcelable("dealCard")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(
            R.layout.fragment_deal_card_mobile_pay,
            container,
            false,
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // This is a local copy that both listeners read and replace, so each sees the other's
        // latest favorite state. Each change is written back to dealCard, so a view rebuilt by the
        // pager shows it. If there is no deal, the title and image are left unbound.
        var deal = dealCard?.deal ?: return
        val activity = activity ?: return

        requireView().findViewById<TextView>(ViewIds.title).text = dealCard?.title

        // Only the deal's first image is shown. A missing or empty image list passes null to
        // ApiClient.imageUrl.
        GlideApp.with(this)
            .load(ApiClient.imageUrl(deal.images?.firstOrNull()))
            .into(
                requireView().findViewById<AspectRatioImageView>(ViewIds.cardImage),
            )

        val heart = requireView().findViewById<ImageView>(ViewIds.heart)
        // A null isFavorite is drawn as not a favorite.
        heart.setImageDrawable(favoriteIcon(activity, deal.isFavorite ?: false))

        // A tap on the card image only ever marks the deal as a favorite.
        val gestureDetector =
            GestureDetectorCompat(
                activity,
                object : GestureDetector.SimpleOnGestureListener() {
                    // Tapping a deal that is already a favorite posts nothing and leaves the icon
                    // alone, but still plays the big heart animation.
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        if (deal.isFavorite != true) {
                            deal = deal.copy(isFavorite = true)
                            // The !! holds because the early return above only lets a non-null
                            // dealCard through, and it is only ever replaced with non-null values.
                            // The title is kept and only the deal changes.
                            dealCard = DealCard(dealCard!!.title, deal)
                            // A deal without an id changes on screen but is never posted.
                            deal.id?.let { postFavorite(activity, it, true) }
                            requireView().findViewById<ImageView>(ViewIds.heart).setImageDrawable(
                                favoriteIcon(activity, true),
                            )
                        }

                        animateHeart(true)

                        return true
                    }

                    // Returning true on the down event lets the detector see the rest of the
                    // gesture. Without it, onSingleTapUp would not be reached.
                    override fun onDown(e: MotionEvent): Boolean {
                        return true
                    }
                },
            )

        // The listener returns the detector's result, so the image consumes the touches the
        // detector handles.
        requireView().findViewById<AspectRatioImageView>(ViewIds.cardImage).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }

        // Flips the current state, so a null isFavorite becomes true. Unlike a tap on the image,
        // this can also remove the favorite, and it plays only the small animation.
        heart.setOnClickListener {
            val isFavorite = !(deal.isFavorite ?: false)

            deal = deal.copy(isFavorite = isFavorite)
            dealCard = DealCard(dealCard!!.title, deal)
            deal.id?.let { postFavorite(activity, it, isFavorite) }
            heart.setImageDrawable(
                favoriteIcon(activity, isFavorite),
            )

            animateHeart(big = false)
        }
    }

    private fun postFavorite(
        context: Context,
        id: String,
        isFavorite: Boolean,
    ) {
        PostFavoriteForOfferIntentService.start(context, id, isFavorite)
    }

    /**
     * Picks a red filled heart or a gray outlined heart. The drawable is wrapped and mutated
     * before tinting so the tint does not leak into other uses of the same resource. Returns null
     * if the resource cannot be loaded.
     */
    private fun favoriteIcon(
        activity: Activity,
        isFavorite: Boolean,
    ): Drawable? {
        val icon = ContextCompat.getDrawable(activity, if (isFavorite) R.drawable.ic_favorite else R.drawable.ic_favorite_outline)
        return icon?.let {
            val drawable = DrawableCompat.wrap(it)
            drawable?.let {
                DrawableCompat.setTint(
                    drawable.mutate(),
                    ContextCompat.getColor(
                        activity,
                        if (isFavorite) R.color.red_500 else R.color.gray_500,
                    ),
                )
                drawable
            }
        }
    }

    /**
     * When big is true, the large overlay heart is made visible and hidden again when its
     * animation ends. The small heart animation plays in both cases.
     */
    private fun animateHeart(big: Boolean) {
        if (big) {
            val bigAnim = AnimationUtils.loadAnimation(activity, R.anim.big_heart_tap)
            bigAnim.setAnimationListener(
                object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        requireView().findViewById<ImageView>(ViewIds.bigHeart).run {
                            visibility = View.INVISIBLE
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                },
            )

            requireView().findViewById<ImageView>(ViewIds.bigHeart).run {
                visibility = View.VISIBLE
                startAnimation(bigAnim)
            }
        }

        val smallAnim = AnimationUtils.loadAnimation(activity, R.anim.heart_tap)
        requireView().findViewById<ImageView>(ViewIds.heart).run {
            startAnimation(smallAnim)
        }
    }
}
