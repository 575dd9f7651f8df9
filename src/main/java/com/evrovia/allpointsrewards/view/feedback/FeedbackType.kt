package com.evrovia.allpointsrewards.view.feedback

import android.os.Parcel
import android.os.Parcelable

/**
 * What feedback is about. [subjectQuestion]: the subject question's id and its choices (value,
 * text); [ratingQuestion]: the rating question's id and the value sent for 1 to 5 stars.
 */
enum class FeedbackType(
    val question: String,
    val subjectQuestion: Pair<Int, List<Pair<Int, String>>>,
    val ratingQuestion: Pair<Int, List<Int>>
) : Parcelable {
    App(
        "How would you rate the app?",
        1 to listOf(1 to "Compliment", 2 to "Suggestion", 3 to "Problem"),
        2 to listOf(1, 2, 3, 4, 5)
    );

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FeedbackType> {
            override fun createFromParcel(source: Parcel): FeedbackType = valueOf(source.readString()!!)
            override fun newArray(size: Int): Array<FeedbackType?> = arrayOfNulls(size)
        }
    }
}
