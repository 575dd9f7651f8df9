/*
 * Shows a TokenCard passed in through arguments: its title and message as text, and its token as a
 * row of separate boxed character views. The card is read from arguments in onCreate and the views
 * are filled in onViewCreated, so newInstance is the way to supply it.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import lib.common.core.ui.text.font.FontHelper
import lib.common.core.ui.text.font.FontStyle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R
import kotlinx.android.synthetic.main.fragment_mobile_pay_pager_token.*

class TokenCardFragment : Fragment() {

    // Null when no card was passed; onViewCreated then leaves the layout unfilled.
    private var tokenCard: TokenCard? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_mobile_pay_pager_token, container, false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenCard = arguments?.getParcelable(TOKEN_CARD)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tokenCard = tokenCard ?: return
        val context = context ?: return

        title.text = tokenCard.title
        message.text = tokenCard.message
        // One view is added per character, so a six-character token gives six boxes; each
        // character is shown as given, whether or not it is a digit. The container is inflated
        // fresh with each view, so boxes are not added twice.
        for (c in tokenCard.token) {
            token.run {
                addView(createDigitView(context, c))
            }
        }
    }

    // Builds one fixed-width box 32 dp wide with 2 dp margins on each side, so each character
    // takes 36 dp of the row and eight characters need 288 dp. Text is 24 dp, white and centred
    // horizontally over the token_number_container drawable.
    private fun createDigitView(context: Context, c: Char): AppCompatTextView {

        return AppCompatTextView(context).apply {
            text = c.toString()
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
            gravity = Gravity.CENTER_HORIZONTAL
            FontHelper.applyFont(this, FontStyle.MONTSERRAT_BOLD)
            background =
                ContextCompat.getDrawable(context, R.drawable.token_number_container)
            layoutParams = LinearLayout.LayoutParams(
                ApiClient.dpToPx(32),
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    ApiClient.dpToPx(2),
                    ApiClient.dpToPx(2),
                    ApiClient.dpToPx(2),
                    ApiClient.dpToPx(2)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TOKEN_CARD = "tokenCard"

        /**
         * Putting the card in arguments lets it be restored with the fragment after recreation.
         */
        fun newInstance(token: TokenCard): TokenCardFragment {
            return TokenCardFragment()
                .apply {
                    arguments = Bundle().apply { putParcelable(TOKEN_CARD, token) }
                }
        }
    }
}
