/*
 * Binds a list of receipts into expandable cards, each showing the place, a formatted date, a
 * money total, the receipt text and an optional nested list of line items drawn by
 * ReceiptLineItemAdapter. The expanded state lives in each Receipt, not in the holders. A tap
 * flips that flag, starts a delayed transition on the card and rebinds the row, so the new
 * visibility and caret come from onBindViewHolder. Cards slide up from below the screen until any
 * slide-up animation ends; after that, animationEnabled stays false and later binds show cards in
 * place.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

import android.animation.Animator
import android.app.Activity
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.evrovia.allpointsrewards.model.formatMoney
import com.evrovia.allpointsrewards.model.parseZiplineDateTimeFormat
import com.evrovia.allpointsrewards.view.mobilePay.Receipt
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R

/**
 * The activity supplies the context for the interpolator and for date formatting.
 */
class ReceiptAdapter(
    val activity: Activity,
    recyclerView: RecyclerView,
    private val receipts: List<Receipt>,
) : RecyclerView.Adapter<ReceiptAdapter.ViewHolder>() {

    /**
     * Looks up every child view once per inflated row, so binding only assigns values.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val card: CardView
        val placeName: TextView
        val placeAddress: TextView
        val dateTime: TextView
        val total: TextView
        val expansionToggle: ImageView
        val details: View
        val receiptText: TextView
        val bar: View
        val lineItems: RecyclerView

        init {
            card = v.findViewById(R.id.receiptCard)
            placeName = v.findViewById(R.id.placeName)
            placeAddress = v.findViewById(R.id.placeAddress)
            dateTime = v.findViewById(R.id.receiptDateTime)
            total = v.findViewById(R.id.receiptTotal)
            expansionToggle = v.findViewById(R.id.expansionToggle)
            details = v.findViewById(R.id.details)
            receiptText = v.findViewById(R.id.receiptText)
            bar = v.findViewById(R.id.bar)
            lineItems = v.findViewById(R.id.receiptLineItems)
        }
    }

    /**
     * Shared by all binds; onAnimationEnd sets it to false and nothing here sets it back to true.
     */
    private var animationEnabled = true

    /**
     * Screen height in pixels, used as the base offset so a card starts fully below the visible
     * area.
     */
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toFloat()
    private val interpolator: Interpolator = AnimationUtils.loadInterpolator(
        activity, android.R.interpolator.linear_out_slow_in)
    /**
     * Becomes 750 milliseconds after toLong in animateItemIn.
     */
    private val animationDuration = 750.0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.receipt_list_item_v2, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userTransaction = receipts[position]

        holder.placeName.text = userTransaction.placeName
        holder.placeAddress.text = userTransaction.placeAddress

        // If the stored date fails to parse, the let is skipped and the text is set to null,
        // clearing any date left from a recycled row.
        holder.dateTime.text =
            parseZiplineDateTimeFormat(userTransaction.dateTime)
                ?.let { ApiClient.formatDate(activity, "MMM d, yyyy h:mm a", it) }

        // If total is null, the total text is cleared, so a reused holder never shows another
        // receipt's total.
        holder.total.text = userTransaction.total
            ?.toDouble()
            ?.formatMoney(userTransaction.currency)

        userTransaction.receiptText
            .let { holder.receiptText.text = it }

        // With line items, the bar and nested list are shown with a fresh adapter. With null, both
        // are hidden and the adapter is detached, so a reused holder shows no items from an
        // earlier receipt.
        userTransaction.lineItems
            ?.let {
                holder.bar.visibility = View.VISIBLE
                holder.lineItems.visibility = View.VISIBLE
                holder.lineItems.adapter = ReceiptLineItemAdapter(it)
            } ?: run {
            holder.bar.visibility = View.GONE
            holder.lineItems.visibility = View.GONE
            holder.lineItems.adapter = null
        }


        // Reading the flag from the receipt keeps the expanded state across recycling and
        // scrolling.
        val visibility = if (userTransaction.expanded) View.VISIBLE else View.GONE
        holder.details.visibility = visibility

        val src = if (userTransaction.expanded) R.drawable.ic_caret_up
        else R.drawable.ic_caret_down
        holder.expansionToggle.setImageResource(src)

        // The activated state mirrors expansion so that state-based drawables on the row can
        // follow it.
        holder.itemView.isActivated = userTransaction.expanded
        // The click changes only the model flag. notifyItemChanged rebinds the row, which applies
        // the new visibility and caret, and beginDelayedTransition animates that layout change.
        holder.itemView.setOnClickListener {
            userTransaction.expanded = !userTransaction.expanded
            TransitionManager.beginDelayedTransition(holder.itemView as ViewGroup)
            notifyItemChanged(position)
        }

        // Once animation is off, binding ends here and the card is not moved.
        if (!animationEnabled) return

        animateItemIn(holder.card, position)
    }

    override fun getItemCount(): Int = receipts.size

    // Starts the card below the screen, further down for later positions, and slides it up
    private fun animateItemIn(itemView: ViewGroup, position: Int) {
        // With screen height H, position 0 starts at H, position 1 at 1.45H and position 2 at
        // 2.8H. Because all cards share one duration, lower cards enter the screen later, which
        // staggers them.
        itemView.translationY = (screenHeight + screenHeight * 0.45 * position * position).toFloat()
        // Only translation is animated; the card stays fully opaque the whole time.
        itemView.alpha = 1f
        itemView
            .animate()
            ?.translationY(0f)
            ?.alpha(1f)
            ?.setInterpolator(interpolator)
            ?.setDuration(animationDuration.toLong())
            ?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    // The first card to finish turns off the slide-in for every later bind.
                    animationEnabled = false
                }

                override fun onAnimationStart(animator: Animator) = Unit
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
            })
            ?.start()
    }
}
