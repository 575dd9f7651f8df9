/*
 * Robolectric tests of the feedback screen, which posts to the ServerRule server's feedback route.
 * The shared submit step selects the third subject, sets a rating of four, types a comment and
 * presses submit. Tests then read the showing AlertDialog's message and the feedback the server
 * recorded. Other tests leave out the subject to reach validation, replace the route's answer, or
 * hold that answer back and close the screen before it arrives.
 */
package com.evrovia.allpointsrewards.view.feedback

import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.closeBeforeTheAnswer
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    @get:Rule
    val serverRule = ServerRule()

    /**
     * Lazy, so the activity is built inside the test method on first use rather than when the test
     * class is constructed; every later access returns the same controller.
     */
    private val controller by lazy { Robolectric.buildActivity(FeedbackActivity::class.java, FeedbackActivity.createIntent()).setup() }
    private val activity get() = controller.get()

    /**
     * Returns the message of the latest AlertDialog only while it is showing, otherwise null, so a
     * dismissed dialog or no dialog at all never matches an expected text.
     */
    private fun dialogText(): String? = ShadowAlertDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun submit() {
        // Index 2 is the third subject entry; the test expects it to be recorded as the value "2".
        activity.findViewById<Spinner>(R.id.subjectSpinner).setSelection(2)
        activity.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        activity.findViewById<EditText>(R.id.commentsEditText).setText("Paying at the pump is quick.")
        activity.findViewById<TextView>(R.id.submitButton).performClick()
    }

    @Test
    fun feedbackIsRecordedWithItsSubjectAndRating() {
        submit()
        waitUntil { dialogText() == "Thank you for your feedback. We read every message." }
        // single() fails if the screen sent no feedback or sent it more than once.
        val recorded = serverRule.server.list("feedback").single().asJsonObject
        val answers = recorded.getAsJsonArray("questionAnswers").map { it.asJsonObject }
        // The first answer holds the subject index as its value with the comment as its text; the
        // second holds the rating, so a rating of 4f is recorded as "4".
        assertEquals("2", answers[0]["value"].asString)
        assertEquals("Paying at the pump is quick.", answers[0]["text"].asString)
        assertEquals("4", answers[1]["value"].asString)
        assertEquals("App", recorded["feedbackType"].asString)
    }

    @Test
    fun feedbackWithoutASubjectIsNotSent() {
        // Only the comment is filled in and no subject is selected, so submit must stop at
        // validation.
        activity.findViewById<EditText>(R.id.commentsEditText).setText("No subject chosen")
        activity.findViewById<TextView>(R.id.submitButton).performClick()
        assertEquals(AllPointRewardsApplication.instance.getString(R.string.feedback_validation_message), dialogText())
        // An empty feedback list shows that validation blocked the request.
        assertEquals(0, serverRule.server.list("feedback").size())
    }

    @Test
    fun aSuccessWithoutAMessageShowsTheDefaultConfirmation() {
        // The route's reply carries success but no message, so the screen must fall back to its
        // feedback_submitted string.
        serverRule.server.route("POST", "FeedbackService.svc/ConsumerFeedback") { serverRule.server.ok(JsonObject().apply { addProperty("success", true) }) }
        submit()
        waitUntil { dialogText() == activity.getString(R.string.feedback_submitted) }
    }

    @Test
    fun closingTheScreenWhileFeedbackIsSentShowsNothingAfter() {
        // answerLater holds the route's 500 reply, tied to release; closeBeforeTheAnswer receives
        // release together with the controller of the screen that sent the feedback.
        val release = serverRule.answerLater("POST", "FeedbackService.svc/ConsumerFeedback") { error(500, "Server unavailable") }
        submit()
        closeBeforeTheAnswer(controller, release)
    }
}
