package com.evrovia.allpointsrewards.view.catalogRewardDetail.pager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The pager of a reward's pictures at the top of its detail screen. */
class RewardViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
