// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of
// layout fragment_replace_reward_card that the code uses, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_replace_reward_card

import android.view.View
import androidx.fragment.app.Fragment
import com.evrovia.doublekwik.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

val Fragment.input_new_card: TextInputEditText get() = requireView().findViewById(R.id.input_new_card)
val Fragment.input_layout_new_card: TextInputLayout get() = requireView().findViewById(R.id.input_layout_new_card)
val Fragment.submit_button: View get() = requireView().findViewById(R.id.submit_button)
