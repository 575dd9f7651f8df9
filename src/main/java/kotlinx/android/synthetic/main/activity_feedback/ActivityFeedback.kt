// Stands in for the Kotlin Android Extensions plugin (no longer in Kotlin): the views of
// R.layout.activity_feedback that the code uses, looked up by id.
package kotlinx.android.synthetic.main.activity_feedback

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evrovia.doublekwik.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.ratingBarTitle: TextView get() = findViewById(R.id.ratingBarTitle)
val Activity.subjectSpinner: Spinner get() = findViewById(R.id.subjectSpinner)
val Activity.ratingBar: RatingBar get() = findViewById(R.id.ratingBar)
val Activity.commentsEditText: EditText get() = findViewById(R.id.commentsEditText)
val Activity.submitButton: Button get() = findViewById(R.id.submitButton)
