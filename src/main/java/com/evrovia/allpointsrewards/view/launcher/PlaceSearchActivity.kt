/*
 * Runs the places search: each edit of the search field calls search with the trimmed text, which
 * cancels any request still running and then either clears the list (under two characters) or asks
 * the server for matches. The shared searchDisposable holds only the latest request, so only the
 * newest answer can fill the adapter. The adapter shows each match's description, and a tap calls
 * pick, which hands the match back to the calling screen and closes this one.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.PlacePrediction
import com.evrovia.allpointsrewards.model.PlaceSearchBody
import com.evrovia.allpointsrewards.model.PlacesService
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.doublekwik.R
import io.reactivex.disposables.Disposable

/**
 * The places search: what the user types is matched by the server; picking a match returns its
 * description and reference. Back (even with the keyboard up) leaves without a result.
 */
class PlaceSearchActivity : AppCompatActivity(), ToolbarHost, ConnectivityHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState
    private lateinit var service: PlacesService
    private var searchDisposable: Disposable? = null
    private val adapter = PredictionAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.place_search_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin { setTitle(getString(R.string.search)) }
        connectivityMixin = ConnectivityState(this)
        // The service is created before the text watcher is attached below, so it is ready for the
        // first keystroke.
        service = AllPointRewardsApplication.instance.retrofit.create(PlacesService::class.java)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<PlaceSearchEditText>(R.id.search_text).apply {
            // Finishing without setResult leaves the default canceled result, which the caller
            // ignores.
            onKeyPreIme = { finish() }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // A null Editable becomes an empty query, and surrounding spaces are dropped, so "
                // a " is searched as "a" and counts as too short.
                override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty().trim())
            })
        }
    }

    private fun search(query: String) {
        // Disposing first means a slower answer to an older query can never overwrite the list for
        // a newer one; this also holds when the new query is too short.
        searchDisposable?.dispose()
        val emptyText = findViewById<TextView>(R.id.empty_text)
        // With "a" the list and the empty message are cleared and no request is made; "ab" goes to
        // the server.
        if (query.length < 2) {
            adapter.predictions = emptyList()
            emptyText.visibility = View.GONE
            return
        }
        // The reply passes through orErrorSingle before use, so whatever it turns into an error
        // ends in the second callback. Matches without a reference are dropped because the caller
        // ignores results that lack one.
        searchDisposable = service.autocompletePlaces(PlaceSearchBody(query))
            .compose(connectivityTransformer())
            .flatMap { it.orErrorSingle }
            .subscribe({ response ->
                adapter.predictions = response.predictions.orEmpty().filter { it.reference != null }
                // The empty message appears only after a successful search that left no usable
                // match.
                emptyText.visibility = if (adapter.predictions.isEmpty()) View.VISIBLE else View.GONE
            }, { error ->
                adapter.predictions = emptyList()
                // A failure with no message shows an empty text, but the text view is still made
                // visible.
                emptyText.text = error.message
                emptyText.visibility = View.VISIBLE
            })
    }

    private fun pick(prediction: PlacePrediction) {
        setResult(RESULT_OK, Intent()
            .putExtra(EXTRA_DESCRIPTION, prediction.description)
            .putExtra(EXTRA_REFERENCE, prediction.reference))
        finish()
    }

    /**
     * Disposing here keeps a late reply from touching this screen's views after it is gone.
     */
    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }

    private inner class PredictionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each assignment replaces the whole list and redraws every row.
         */
        var predictions: List<PlacePrediction> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = predictions.size

        /**
         * The platform layout's root is a single TextView, which onBindViewHolder relies on when
         * it casts itemView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val prediction = predictions[position]
            (holder.itemView as TextView).text = prediction.description
            // The listener is set on every bind so that a recycled row always picks the prediction
            // it currently shows.
            holder.itemView.setOnClickListener { pick(prediction) }
        }
    }

    companion object {
        /**
         * These keys are read back by handleSearchActivityResult.
         */
        const val EXTRA_DESCRIPTION = "description"
        const val EXTRA_REFERENCE = "reference"
    }
}
