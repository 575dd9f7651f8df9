// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of
// layout activity_check_in that the code uses, looked up in the activity.
package kotlinx.android.synthetic.main.activity_check_in

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.doublekwik.R

val Activity.loadingPlaces: View get() = findViewById(R.id.loadingPlaces)
val Activity.places: RecyclerView get() = findViewById(R.id.places)
val Activity.noPlacesMessage: TextView get() = findViewById(R.id.noPlacesMessage)
