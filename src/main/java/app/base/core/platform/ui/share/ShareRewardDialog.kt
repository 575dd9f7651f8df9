package app.base.core.platform.ui.share

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.evrovia.doublekwik.R
import com.facebook.CallbackManager

/**
 * Asks whether to share a reward, showing [quote] (its title) over [description] cut to
 * [descriptionLines] lines; Share hands the text and [shareUrl] to the apps that share text.
 * [callbackManager] is the screen's Facebook callback manager, for the results of a Facebook share.
 */
class ShareRewardDialog(
    private val activity: Activity,
    private val shareUrl: String?,
    private val description: String?,
    private val quote: String?,
    private val descriptionLines: Int,
    val callbackManager: CallbackManager
) {
    /** The text that is shared: the title, the description and the link, those there are. */
    val shareText: String
        get() = listOfNotNull(quote, description, shareUrl).filter { it.isNotBlank() }.joinToString("\n")

    fun show(): AlertDialog {
        val preview = listOfNotNull(
            quote,
            description?.lines()?.take(descriptionLines)?.joinToString("\n")
        ).filter { it.isNotBlank() }.joinToString("\n\n")
        return AlertDialog.Builder(activity)
            .setTitle(R.string.share_reward_title)
            .setMessage(preview)
            .setPositiveButton(R.string.share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_reward_title)))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
