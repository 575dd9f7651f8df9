// Stands in for the Kotlin Android Extensions plugin (no longer in Kotlin): the views of
// R.layout.activity_notification that the code uses, looked up by id.
package kotlinx.android.synthetic.main.activity_notification

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrovia.doublekwik.R

val Activity.notifications: RecyclerView get() = findViewById(R.id.notifications)
val Activity.refresh: SwipeRefreshLayout get() = findViewById(R.id.refresh)
val Activity.empty: View get() = findViewById(R.id.empty)
