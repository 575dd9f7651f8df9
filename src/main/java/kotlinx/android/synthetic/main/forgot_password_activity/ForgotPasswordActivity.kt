// Stands in for the Kotlin Android Extensions plugin (no longer in Kotlin): the views of
// R.layout.forgot_password_activity that the code uses, looked up by id.
package kotlinx.android.synthetic.main.forgot_password_activity

import android.app.Activity
import android.widget.Button
import com.evrovia.doublekwik.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

val Activity.input_email: TextInputEditText get() = findViewById(R.id.input_email)
val Activity.input_layout_email: TextInputLayout get() = findViewById(R.id.input_layout_email)
val Activity.forgotPasswordButton: Button get() = findViewById(R.id.forgotPasswordButton)
