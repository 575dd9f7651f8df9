/*
 * Shows a feedback form for the feedback type passed in the intent, falling back to
 * FeedbackType.App when none is given. onCreate fills the subject spinner and turns rating-bar
 * stars into answer values. On submit it checks the subject and the comment, builds a post body
 * from the question answers and FeedbackRequestProvider fields, and posts it. A success dialog
 * closes the screen when dismissed and may send a Mixpanel event, while failures go to the shared
 * error dialog handler. Back presses and the toolbar's navigation icon ask before discarding a
 * non-blank comment, and the pending request is disposed in onDestroy.
 */
package com.evrovia.allpointsrewards.view.feedback

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.shared.core.data.remote.FeedbackRequestProvider
import shared.common.core.data.errors.UnknownError
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.orNull
import shared.mobile.core.ui.errorDialogHandler
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelTracker
import com.evrovia.allpointsrewards.model.ConsumerFeedbackData
import com.evrovia.allpointsrewards.model.ConsumerFeedbackPostBody
import com.evrovia.allpointsrewards.model.FeedbackQuestionAnswer
import com.evrovia.allpointsrewards.model.PostConsumerFeedbackService
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.doublekwik.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppCompatActivity(),
    ToolbarHost, ConnectivityHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState

    /** The feedback being sent, disposed when the screen is destroyed so it shows nothing after. */
    private var submitRequest: Disposable? = null

    companion object {

        /**
         * The intent has no extras, so without added keys onCreate uses FeedbackType.App and
         * onSubmitClicked posts an id of "0".
         */
        fun createIntent(): Intent {
            return Intent(AllPointRewardsApplication.instance, FeedbackActivity::class.java)
        }
    }

    // Only a non-blank comment triggers the confirmation; a chosen subject or rating alone is
    // dropped without asking.
    override fun onBackPressed() {
        if (commentsEditText.text.isNullOrBlank()) {
            finish()
        } else {
            AlertDialog.Builder(this@FeedbackActivity)
                .setMessage(getString(R.string.discard_feedback))
                .setPositiveButton(getString(R.string.discard)) { _, _ -> finish() }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        // Both mixins must be assigned before setupToolbar, which reads toolbarMixin.toolbar.
        connectivityMixin = ConnectivityState(this)
        toolbarMixin =
            ToolbarMixin(this)
        setupToolbar()

        setSupportActionBar(toolbar)

        val feedbackType = intent.getParcelableExtra<FeedbackType>("FeedbackKey") ?: FeedbackType.App
        ratingBarTitle.text = feedbackType.question

        AllPointRewardsApplication.instance.firebaseAnalytics
            .logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "FeedbackType")

            })

        // Reason SpinnerField
        subjectSpinner.adapter = ArrayAdapter<String>(this, R.layout.spinner_item).apply {
            // The placeholder takes position 0, so subject i of subjectQuestion.second sits at
            // spinner position i + 1; onSubmitClicked relies on this offset.
            add(getString(R.string.choose_a_subject))
            with(feedbackType.subjectQuestion) {
                // map is used only for its side effect, adding each subject's display text, the
                // second element of its pair.
                second.map {
                    add(it.second)
                }
            }
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // The lambdas capture the variable itself, so the submit listener passes the rating
        // current at click time; it stays null until the bar is touched.
        var selectedRating: Int? = null

        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            selectedRating = updateSelectedRating(feedbackType, rating)
        }

        val postFeedbackClaimService = AllPointRewardsApplication.instance
            .retrofit
            .create(PostConsumerFeedbackService::class.java)

        val feedbackValidator =
            FeedbackValidator()
        submitButton.setOnClickListener {
            onSubmitClicked(feedbackValidator, feedbackType, selectedRating, postFeedbackClaimService, it)
        }

    }

    private fun updateSelectedRating(
        feedbackType: FeedbackType,
        rating: Float
    ): Int? {
        with(feedbackType) {
            val feedbackTypeRating = ratingQuestion
            // Stars are one-based: 3.0 reads index 2, and 2.5 truncates to 2 and reads index 1.
            // Zero stars gives index -1, and any index out of range yields null, so no rating is
            // sent.
            return feedbackTypeRating.second.getOrNull(rating.toInt() - 1)
        }
    }

    private fun postFeedback(
        postConsumerFeedbackService: PostConsumerFeedbackService,
        post: ConsumerFeedbackPostBody
    ): Single<ConsumerFeedbackData> {
        return postConsumerFeedbackService
            .postFeedbackClaim(post)
            .compose(connectivityTransformer())
    }

    private fun onSubmitClicked(
        feedbackValidator: FeedbackValidator,
        feedbackType: FeedbackType,
        selectedRating: Int?,
        postFeedbackClaimService: PostConsumerFeedbackService,
        submitButton: View?
    ) {
        val spinnerPosition = subjectSpinner.selectedItemPosition

        // Position 0 is the "choose a subject" placeholder, so no subject has been picked yet.
        if (spinnerPosition == 0) {
            AlertDialog.Builder(this@FeedbackActivity)
                .setMessage(getString(R.string.feedback_validation_message))
                .setPositiveButton(getString(R.string.ok), null)
                .setCancelable(false)
                .show()
        } else {
            val commentsText = commentsEditText?.text?.toString()
            // The validator sees only the comment text; the subject was checked above and the
            // rating is optional.
            if (feedbackValidator.isValid(commentsText)) {
                with(FeedbackRequestProvider.create()) {
                    // A missing id extra gives "0" here, while showSubmitResult reads the same key
                    // with a default of -1.
                    val feedbackId = intent.getIntExtra(
                        "FeedbackActivityEntityIdKey",
                        0
                    ).toString()
                    val feedbackSubject = with(feedbackType) {
                        // Subtracting one skips the placeholder: spinner position 2 reads subject
                        // index 1 and sends its first element, the subject value, not the text
                        // shown in the spinner.
                        subjectQuestion.second.getOrNull(subjectSpinner.selectedItemPosition - 1)?.first?.toString()
                    }

                    val feedbackSubjectQuestionId = with(feedbackType) {
                        subjectQuestion.first.toString()
                    }
                    val feedbackSubjectQuestionAnswer = listOf(
                        FeedbackQuestionAnswer(
                            text = commentsEditText?.text?.toString(),
                            value = feedbackSubject,
                            questionNum = feedbackSubjectQuestionId
                        )
                    )

                    val feedbackRatingQuestionId = with(feedbackType) {
                        ratingQuestion.first.toString()
                    }

                    // Wrapping the nullable rating in a list and dropping nulls gives zero or one
                    // answer, so an untouched bar adds no rating entry.
                    val feedbackRatingQuestionAnswer = listOf(selectedRating).asSequence().filterNotNull().map {
                        FeedbackQuestionAnswer(
                            text = "",
                            value = it.toString(),
                            questionNum = feedbackRatingQuestionId
                        )
                    }.toList()

                    val questionAndAnswer = listOf(
                        feedbackSubjectQuestionAnswer,
                        feedbackRatingQuestionAnswer
                    )

                    // The subject answer always comes first, followed by the rating answer when
                    // there is one, giving one or two entries.
                    val questionAndAnswerArray = questionAndAnswer.flatten().toTypedArray()


                    // The trailing getters are called on the FeedbackRequestProvider.create()
                    // receiver opened by the surrounding with block.
                    val postBody =
                        ConsumerFeedbackPostBody(
                            feedbackId,
                            questionAndAnswerArray,
                            feedbackType.toString(),
                            getAppRetailerId(),
                            getAppVersion(),
                            getDeviceId(),
                            getLatitude(),
                            getLoginId(),
                            getLongitude(),
                            getMiles(),
                            getModelNumber(),
                            getOSVersion(),
                            getOsType()
                        )
                    // The subscription is kept so onDestroy can dispose it.
                    submitRequest = postFeedback(postConsumerFeedbackService = postFeedbackClaimService, post = postBody)
                        .flatMap { feedbackData ->
                            if (feedbackData.success != true) {
                                Single.error<String>(Exception(getString(R.string.something_went_wrong_message)))
                            } else {
                                // A success without a message shows the default confirmation.
                                Single.just(feedbackData.message.orEmpty())
                            }
                        }
                        .observeOn(
                            AndroidSchedulers.mainThread()
                        )
                        .subscribe(
                            /* onSuccess = */ { showSubmitResult(feedbackType, it) },
                            /* onError = */ ::showError
                        )
                }

            } else {
                AlertDialog.Builder(this@FeedbackActivity)
                    .setMessage(getString(R.string.invalid_feedback_message))
                    .setPositiveButton(getString(R.string.ok), null)
                    .setCancelable(false)
                    .show()
            }
        }
    }

    private fun showSubmitResult(feedbackType: FeedbackType, message: String?) {
        AlertDialog.Builder(this@FeedbackActivity).apply {
            // An empty server message is passed through nullIfBlank, with feedback_submitted as
            // the fallback text.
            setMessage(nullIfBlank(message) ?: getString(R.string.feedback_submitted))
            setPositiveButton(getString(R.string.ok), null)
            setCancelable(false)
            // Every way of closing this dialog finishes the activity.
            setOnDismissListener {
                finish()
            }
            show()
        }
        // The event is tracked only when the server returned a non-blank message; a success with
        // an empty message shows the default text and sends nothing.
        if (message.isNullOrBlank().not()) {

            val eventProperties = mutableMapOf<String, Any?>(
                "Question" to feedbackType.question,
                "Rating" to ratingBar.rating.toInt(),
                "Subject" to subjectSpinner.selectedItem.toString(),
                "Message" to commentsEditText?.text?.toString()
            )

            val rewardId = intent.getIntExtra("FeedbackActivityEntityIdKey", -1)

            // Detail properties are added only when an entity id extra was passed.
            if (rewardId != -1) {
                eventProperties["Detail ID"] = rewardId
                eventProperties["Detail Name"] =
                    intent.getStringExtra("FeedbackActivityEntityNameKey")
                eventProperties["Detail Type"] = feedbackType.name
            }

            MixpanelTracker.Feedback.track(eventProperties)
        }
    }

    private fun showError(failure: Throwable?) {
        val showErrorDialog = errorDialogHandler(this)
        // A null failure is replaced by UnknownError, so the dialog handler always receives a
        // throwable.
        Option.of(failure ?: UnknownError()).orNull()?.let(showErrorDialog) ?: Option.empty()
    }

    override fun onDestroy() {
        // Disposing before super stops a late result from showing a dialog over a destroyed
        // activity.
        submitRequest?.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Home goes through onBackPressed so that the discard prompt still applies.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun handleNavigationClick(view: View) {
        onBackPressed()
    }

    private fun setupToolbar() {
        onCreateToolbarMixin()
        // The navigation icon also leads to onBackPressed and the same discard check.
        toolbarMixin.toolbar.setNavigationOnClickListener { view ->
            handleNavigationClick(
                view
            )
        }
    }
}
