/* Stands in for the Kotlin Android Extensions plugin: the views of fragment_mobile_pay_pager_store that the code uses. */
package kotlinx.android.synthetic.main.fragment_mobile_pay_pager_store

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.doublekwik.R

/**
 * Every getter calls requireView(), which throws IllegalStateException if the fragment has no view
 * yet or its view is gone.
 */
val Fragment.title: TextView get() = requireView().findViewById(R.id.title)
val Fragment.header: TextView get() = requireView().findViewById(R.id.header)
val Fragment.mapHolder: View get() = requireView().findViewById(R.id.mapHolder)
/**
 * The name is used as it stands, and it must match the id in the layout.
 */
val Fragment.schim: View get() = requireView().findViewById(R.id.schim)
/**
 * Nothing is cached, so each read runs findViewById again on the fragment's view.
 */
val Fragment.transactionTypes: RecyclerView get() = requireView().findViewById(R.id.transactionTypes)
val Fragment.pumpSelection: Button get() = requireView().findViewById(R.id.pumpSelection)
val Fragment.selected: Button get() = requireView().findViewById(R.id.selected)
