/*
 * Shows a reward's items in a horizontal pager with a points message, fed by the retained
 * fragment's reward results. onCreate finds that retained fragment by tag and reads the colors.
 * onViewCreated sets the status bar, toolbar and subscriptions, and onDestroyView disposes
 * everything subscribed there. The retained fragment must already be added under its canonical
 * class name before onCreate runs, or the cast fails.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.view.applyStatusBarColor
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.withAlpha
import com.evrovia.doublekwik.R
import io.reactivex.disposables.CompositeDisposable

/**
 * This fragment is a pager of the reward's items.
 */
class CatalogRewardFragment : Fragment() {

    // Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        return inflater.inflate(R.layout.fragment_catalog, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If context is null, primaryColor stays 0 and the overlay color is derived from that.
        context?.let { primaryColor = ContextCompat.getColor(it, R.color.primaryDark) }
        overlayColor = primaryColor.withAlpha()

        catalogRewardRetainedFragment = (requireActivity() as AppCompatActivity).supportFragmentManager
            .findFragmentByTag(CatalogRewardRetainedFragment::class.java.canonicalName)
        as CatalogRewardRetainedFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().applyStatusBarColor(primaryColor, overlayColor)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!

        toolbar.setNavigationIcon(
            ApiClient.tintedDrawable(R.drawable.ic_close_circle, R.color.white))

        toolbar.setNavigationOnClickListener {
            fragmentManager?.popBackStack()
        }

        val pointsAccruedMessage = view.findViewById<TextView>(R.id.points_accrued_message)!!

        // A fresh container is made for each view because a disposed CompositeDisposable disposes
        // anything added later, so reusing the old one would kill the new subscriptions at once.
        onViewCreatedCompositeDisposable = CompositeDisposable()

        onViewCreatedCompositeDisposable.add(
            catalogRewardRetainedFragment.rewardResults.subscribe { either ->
                either.fold({
                    // A failed request closes the whole activity rather than showing an error
                    // here.
                    requireActivity().finish()
                }, { (_, rewardsResponse) ->
                    pointsAccruedMessage.text = rewardsResponse.pointsAccruedMessage
                })
            }
        )

        val pager = view.findViewById<ViewPager>(R.id.catalog_pager)!!
        // A negative margin pulls neighbouring pages 36 dp closer, so they overlap.
        val pageMargin = TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, -36f, pager.resources.displayMetrics)
            .toInt()

        pager.pageMargin = pageMargin
        pager.offscreenPageLimit = 2
        val adapter = CatalogRewardPagerAdapter(
            childFragmentManager, catalogRewardRetainedFragment.rewardResults)
        // The adapter's subscription is disposed with this view, so it stops calling
        // notifyDataSetChanged on a pager that no longer exists.
        onViewCreatedCompositeDisposable.add(adapter.subscription)
        pager.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Passes the two colors in the opposite order to the call in onViewCreated.
        requireActivity().applyStatusBarColor(overlayColor, primaryColor)
        onViewCreatedCompositeDisposable.dispose()
    }

    private lateinit var catalogRewardRetainedFragment: CatalogRewardRetainedFragment

    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable

    private var primaryColor: Int = 0
    private var overlayColor: Int = 0

    companion object
}
