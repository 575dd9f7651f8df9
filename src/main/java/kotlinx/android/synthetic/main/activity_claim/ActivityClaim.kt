// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of
// layout activity_claim that the code uses, looked up in the activity.
package kotlinx.android.synthetic.main.activity_claim

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.evrovia.doublekwik.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
