/*
 * Sets a ViewPager up to show cards that overlap slightly, attaches a CardPagerAdapter to it, and
 * slides the pager in from the right.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.animation.ObjectAnimator
import android.content.res.Resources
import android.util.TypedValue
import android.view.animation.DecelerateInterpolator
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

fun setUpCardPager(
    pager: ViewPager,
    fm: FragmentManager,
    cards: List<Card>,
    key: String
): CardPagerAdapter {
    // The margin is -36 dp, so it is negative and adjacent pages overlap instead of being spaced
    // apart.
    val pageMargin: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, -36f, Resources.getSystem().displayMetrics)
    pager.setPageMargin(pageMargin.toInt())
    // Keeps two pages on each side of the current one alive.
    pager.offscreenPageLimit = 2
    val cardPagerAdapter = CardPagerAdapter(fm, cards, key)
    pager.adapter = cardPagerAdapter

    val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
    // The pager starts one screen width to the right and slides to 0 over 300 ms, slowing as it
    // arrives.
    val animator = ObjectAnimator.ofFloat(pager, "translationX", screenWidth, 0f)
    animator.duration = 300L
    animator.interpolator = DecelerateInterpolator()
    animator.start()

    return cardPagerAdapter
}
