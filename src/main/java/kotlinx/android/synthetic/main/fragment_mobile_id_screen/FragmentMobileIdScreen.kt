// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of
// layout fragment_mobile_id_screen that the code uses, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_mobile_id_screen

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.evrovia.doublekwik.R

val Fragment.toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
