/*
 * Shows a fixed list of settings rows in a RecyclerView, with one layout and view holder per row
 * class. getItemViewType maps each row's class to a view-type id, onCreateViewHolder inflates the
 * layout for that id, and onBindViewHolder casts the holder and row back and hands them to the
 * bind method for that kind. Toggle and select rows write the user's change back into the row
 * object and call the row's callback, so a later rebind shows the new state.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.doublekwik.R
import java.util.Locale

class SettingsAdapter(private val context: Context, private val rows: List<Row>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids shared by getItemViewType, onCreateViewHolder and onBindViewHolder, so a new
     * row kind needs a branch in all three.
     */
    companion object {
        private const val HEADER_VIEW_TYPE = 0
        private const val ACTION_VIEW_TYPE = 1
        private const val TWO_LINE_VIEW_TYPE = 2
        private const val TOGGLE_VIEW_TYPE = 3
        private const val SELECT_VIEW_TYPE = 4
        private const val DIVIDER_VIEW_TYPE = 5
        private const val ANNOTATED_TEXT_VIEW_TYPE = 6
    }

    /**
     * Each holder looks up its child views once when created, so binding a recycled holder only
     * sets text and listeners.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView = view.findViewById(R.id.header)
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById(R.id.container)
        val text: TextView = view.findViewById(R.id.text)
    }

    class TwoLineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById(R.id.container)
        val title: TextView = view.findViewById(R.id.title)
        val text: TextView = view.findViewById(R.id.text)
    }

    class ToggleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById(R.id.container)
        val title: TextView = view.findViewById(R.id.title)
        val text: TextView = view.findViewById(R.id.text)
        val toggle: SwitchCompat = view.findViewById(R.id.toggle)
    }

    class SelectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById(R.id.container)
        val title: TextView = view.findViewById(R.id.title)
        val text: TextView = view.findViewById(R.id.text)
    }

    /**
     * Dividers have nothing to bind, so onBindViewHolder leaves the inflated layout as it is.
     */
    class DividerViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class AnnotatedTextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val annotatedText: TextView = view.findViewById(R.id.annotated_text)
    }

    /**
     * Inflates the layout for the id chosen by getItemViewType; attachToRoot is false because
     * RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_VIEW_TYPE ->
                    HeaderViewHolder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.settings_header, parent, false)
                    )
            ACTION_VIEW_TYPE ->
                    ItemViewHolder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.settings_item, parent, false)
                    )
            TWO_LINE_VIEW_TYPE ->
                    TwoLineViewHolder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.settings_two_line_item, parent, false)
                    )
            TOGGLE_VIEW_TYPE ->
                    ToggleViewHolder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.settings_two_line_item_with_toggle, parent, false)
                    )
            SELECT_VIEW_TYPE ->
                    SelectViewHolder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.settings_dialog_select_item, parent, false)
                    )
            DIVIDER_VIEW_TYPE ->
                    DividerViewHolder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.divider_item, parent, false)
                    )
            ANNOTATED_TEXT_VIEW_TYPE ->
                    AnnotatedTextViewHolder(
                            LayoutInflater.from(parent.context)
                                    .inflate(R.layout.settings_annotated_text_item, parent, false)
                    )
            else -> null!!
        }
    }

    /**
     * Upper-cases with the device's default locale, so a header text "Account" shows as "ACCOUNT".
     */
    private fun bindHeader(holder: HeaderViewHolder, item: HeaderItem) {
        holder.header.text = item.text.uppercase(Locale.getDefault())
    }

    /**
     * The listener is replaced on every bind, so a recycled holder runs this row's callback; a
     * null onClick makes taps do nothing.
     */
    private fun bindItem(holder: ItemViewHolder, item: ActionItem) {
        holder.text.text = item.title
        holder.container.setOnClickListener { item.onClick?.invoke(it) }
    }

    private fun bindTwoLine(holder: TwoLineViewHolder, item: TwoLineItem) {
        holder.title.text = item.title
        holder.text.text = item.text
        holder.container.setOnClickListener { item.onClick?.invoke(it) }
    }

    private fun bindToggle(holder: ToggleViewHolder, item: ToggleItem) {
        holder.title.text = item.title
        holder.text.text = item.text
        // A recycled holder still has the row it showed before as its listener; setting this
        // row's state must not report a change to that row.
        holder.toggle.setOnCheckedChangeListener(null)
        holder.toggle.isChecked = item.checked

        // A tap anywhere on the row flips the switch, which fires the listener below, so row taps
        // and switch taps take the same path.
        holder.container.setOnClickListener { holder.toggle.isChecked = !holder.toggle.isChecked }

        holder.toggle.setOnCheckedChangeListener { _, isChecked ->
            item.checked = isChecked
            item.onCheckedChange?.invoke(holder.itemView, item.checked)
        }
    }

    /**
     * Shows the label of the entry whose value equals selectedValue, and binding throws if no
     * entry matches. A tap opens a single-choice dialog, and the choice takes effect only on OK.
     */
    private fun bindSelect(holder: SelectViewHolder, item: SelectItem, position: Int) {
        holder.title.text = item.title

        val selected = item.entries.find { it.value == item.selectedValue }!!
        holder.text.text = selected.label

        holder.container.setOnClickListener {
            // Starts at the current value, so pressing OK without picking anything keeps the
            // selection.
            var newSelection = selected.value

            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.select_distance_unit))
            // The dialog checks and reports list indexes, and these are used directly as option
            // values. This relies on each entry's value equalling its position in entries: with
            // values 0 and 1, picking the second entry sets newSelection to 1.
            builder.setSingleChoiceItems(
                    item.entries.map { it.label }.toTypedArray(),
                    selected.value
            ) { _, which -> newSelection = which }
            // On OK the callback gets the chosen option, then the row stores its value and
            // notifyItemChanged rebinds this position, so the text shows the new label.
            builder.setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                item.onSelect?.invoke(holder.itemView, item.entries.find { it.value == newSelection }!!)
                item.selectedValue = newSelection
                notifyItemChanged(position)
            }
            // Cancel only closes the dialog and leaves the row unchanged.
            builder.setNegativeButton(context.getString(R.string.cancel), null)
            builder.show()
        }
    }

    /**
     * The casts hold because the holder's view type came from this same row's class in
     * getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (holder.itemViewType) {
            HEADER_VIEW_TYPE -> bindHeader(holder as HeaderViewHolder, row as HeaderItem)
            ACTION_VIEW_TYPE -> bindItem(holder as ItemViewHolder, row as ActionItem)
            TWO_LINE_VIEW_TYPE -> bindTwoLine(holder as TwoLineViewHolder, row as TwoLineItem)
            TOGGLE_VIEW_TYPE -> bindToggle(holder as ToggleViewHolder, row as ToggleItem)
            SELECT_VIEW_TYPE -> bindSelect(holder as SelectViewHolder, row as SelectItem, position)
            ANNOTATED_TEXT_VIEW_TYPE -> bindAnnotatedText(holder as AnnotatedTextViewHolder, row as AnnotatedTextItem)
            else -> {}
        }
    }

    /**
     * LinkMovementMethod lets clickable spans in the text react to taps; without it, links would
     * show but do nothing.
     */
    private fun bindAnnotatedText(holder: AnnotatedTextViewHolder, item: AnnotatedTextItem) {
        holder.annotatedText.text = item.text
        holder.annotatedText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Picks the view-type id from the row's class. RecyclerView reuses a holder only for positions
     * with the same id, which keeps the casts in onBindViewHolder valid.
     */
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is HeaderItem -> HEADER_VIEW_TYPE
            is ActionItem -> ACTION_VIEW_TYPE
            is TwoLineItem -> TWO_LINE_VIEW_TYPE
            is ToggleItem -> TOGGLE_VIEW_TYPE
            is SelectItem -> SELECT_VIEW_TYPE
            is DividerItem -> DIVIDER_VIEW_TYPE
            is AnnotatedTextItem -> ANNOTATED_TEXT_VIEW_TYPE
            else -> -1
        }
    }

    override fun getItemCount(): Int = rows.size
}
