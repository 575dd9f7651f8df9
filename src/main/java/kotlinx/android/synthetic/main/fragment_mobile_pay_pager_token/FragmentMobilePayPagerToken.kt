/* Stands in for the Kotlin Android Extensions plugin: the views of fragment_mobile_pay_pager_token that the code uses. */
package kotlinx.android.synthetic.main.fragment_mobile_pay_pager_token

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evrovia.doublekwik.R

val Fragment.title: TextView get() = requireView().findViewById(R.id.title)
val Fragment.message: TextView get() = requireView().findViewById(R.id.message)
val Fragment.token: LinearLayout get() = requireView().findViewById(R.id.token)
