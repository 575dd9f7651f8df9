/*
 * Shows one reward card's details from a CardData passed in the fragment arguments, and lets the
 * user act on it. onViewCreated reads the card, fills the image, number, link, phone and status
 * rows, and picks which rows are visible and clickable from the card type and the status that
 * CardStatus.from derives. Click handlers then start other screens: a back-stacked fragment
 * transaction in the activity's container, a WebViewActivity, or the dialer. The options menu's
 * unlink item asks for confirmation, calls CardsService.deleteCard behind a progress dialog, and
 * finishes the activity on success. cardsService and cardData are both set in onViewCreated, so
 * the handlers rely on it having run first.
 */
package com.evrovia.allpointsrewards.view.cardManagement

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.doublekwik.R
import com.evrovia.allpointsrewards.view.cardManagement.RewardCardStatus as CardStatus
import com.evrovia.doublekwik.R.id as ViewIds
import shared.common.core.data.errors.UnknownError
import shared.mobile.core.ui.errorDialogHandler
import shared.lib.core.util.result.Result
import shared.lib.core.util.result.onFailure
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale

class CardDetailFragment : Fragment() {
    /**
     * Built from the application's Retrofit instance in onViewCreated and null until then; the
     * unlink request falls back to an error Single while it is null.
     */
    private var cardsService: CardsService? = null
    /**
     * Assigned only when the CARD_DATA argument is present; read by the click handlers and the
     * unlink request.
     */
    private lateinit var cardData: CardData

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_modify_reward_card, container, false)

        // Needed so that the host calls onCreateOptionsMenu and the unlink item appears.
        setHasOptionsMenu(true)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The Registered code's ordinal is set as the activity result before any action, so it is
        // still the result when the activity finishes after an unlink.
        requireActivity().setResult(ActivityResultCode.Registered.ordinal)
        cardsService = (requireActivity().application as AllPointRewardsApplication).retrofit.create(CardsService::class.java)

        // Without a CARD_DATA argument the rest of the setup is skipped, so the view stays
        // unpopulated and the cardData property is never assigned.
        val cardData = arguments?.getParcelable<CardData>("CARD_DATA") ?: return

        this.cardData = cardData

        view.findViewById<TextView>(ViewIds.description).text = this.cardData.description

        val mediaUrl   =   this.cardData.mediaUrl

        // Glide loads an image only when the media path is non-blank, passing it through
        // ApiClient.imageUrl; otherwise the image view keeps its layout default.
        if   (!   mediaUrl.isNullOrBlank()) {
            GlideApp.with(this)
                    .load(ApiClient.imageUrl(mediaUrl))
                    .into(view.findViewById<ImageView>(ViewIds.rewardCardImage))
        }

        view.findViewById<TextView>(ViewIds.barcodeNumber).text = this.cardData.number

        // Long press copies the card number to the clipboard
        view.findViewById<TextView>(ViewIds.barcodeNumber).setOnLongClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(getString(R.string.card), this.cardData.number)
            clipboard.primaryClip = clip

            Toast.makeText(requireContext(), getString(R.string.card_number_copied), Toast.LENGTH_SHORT).show()

            // Returning true consumes the long press, so no click fires after it.
            true
        }

        // Only this card type gets the replace and add-physical rows. The comparison is lowercase
        // with Locale.ROOT, so "ZIPLINE_PAYMENT_CARD" also matches regardless of the device
        // locale; other types, or a null type, hide both rows.
        if   (this.cardData.cardType?.lowercase(Locale.ROOT) == "zipline_payment_card") {
            // A fully active card offers replacement, and a digital-only active card offers
            // linking a physical card. Any other status, including null, hides both rows.
            when   (CardStatus.from(cardData)) {
                CardStatus.ACTIVE_CARD -> {
                    view.findViewById<LinearLayout>(ViewIds.replace).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(ViewIds.addPhysical).visibility = View.GONE

                    view.findViewById<LinearLayout>(ViewIds.replace).setOnClickListener {
                        openReplaceCard(it)
                    }
                }

                CardStatus.ACTIVE_DIGITAL -> {
                    view.findViewById<LinearLayout>(ViewIds.addPhysical).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(ViewIds.replace).visibility = View.GONE

                    view.findViewById<Button>(ViewIds.linkPhysicalCardButton).setOnClickListener {
                        openLinkPhysicalCard(it)
                    }
                }

                else -> {
                    view.findViewById<LinearLayout>(ViewIds.replace).visibility = View.GONE
                    view.findViewById<LinearLayout>(ViewIds.addPhysical).visibility = View.GONE
                }
            }
        } else {
            view.findViewById<LinearLayout>(ViewIds.replace).visibility = View.GONE
            view.findViewById<LinearLayout>(ViewIds.addPhysical).visibility = View.GONE
        }

        // takeIf turns a blank URL into null, so a URL of "  " hides the link row just as a
        // missing link does.
        val cardLinkUrl = this.cardData.link?.url?.takeIf { cardLink ->
            cardLink?.isNotBlank() == true
        }

        if   (cardLinkUrl == null) {
            view.findViewById<LinearLayout>(ViewIds.link).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(ViewIds.link).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.linkLabel).text = this.cardData.link?.label

            view.findViewById<LinearLayout>(ViewIds.link).setOnClickListener {
                openCardLink(it)
            }
        }

        val internationalPhoneNumber = this.cardData.internationalPhoneNumber

        // The phone row appears only when the card has a non-blank number; its label is always the
        // customer service string rather than the number.
        if   (internationalPhoneNumber.isNullOrBlank()) {
            view.findViewById<LinearLayout>(ViewIds.phone).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(ViewIds.phone).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.phoneLabel).text = getString(R.string.customer_service)


            view.findViewById<LinearLayout>(ViewIds.phone).setOnClickListener {
                dialCustomerService(it)
            }
        }

        // Styling runs only when CardStatus.from yields a status. The status supplies the color,
        // label and icon resources, and the same color tints the label, the icon and the info
        // text.
        CardStatus.from(this.cardData)?.let { status ->
            val iconColor = ContextCompat.getColor(requireActivity(), status.colorRes)

            view.findViewById<TextView>(ViewIds.linkStatus)?.setTextColor(iconColor)

            view.findViewById<TextView>(ViewIds.linkStatus)?.let {
                it.text = getString(status.labelRes)
            }

            ContextCompat.getDrawable(requireActivity(), status.iconRes)?.let {
                val wrappedDrawable = DrawableCompat.wrap(it)

                // mutate() gives the wrapped drawable its own state, so the tint does not carry
                // over to other uses of the same icon resource.
                DrawableCompat.setTint(wrappedDrawable.mutate(), iconColor)

                view.findViewById<ImageView>(ViewIds.statusIcon).setImageDrawable(wrappedDrawable)
            }

            // The info line shows only when the status has text. It becomes a link to the status
            // URL only when a URL is also present.
            cardData.status?.text?.let { text ->
                view.findViewById<TextView>(ViewIds.info).setTextColor(iconColor)
                view.findViewById<TextView>(ViewIds.info).text = text

                cardData.status?.url?.let { url ->
                    view.findViewById<TextView>(ViewIds.info)?.let {
                        it.isClickable = true
                    }

                    view.findViewById<TextView>(ViewIds.info).setOnClickListener {
                        openStatusUrl(url, view)
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.unlink_card -> {
                // Unlink card
                AlertDialog.Builder(requireActivity()).apply {
                    setTitle(getString(R.string.unlink_card_title))
                    setMessage(R.string.unlink_card_message)
                    setPositiveButton(getString(R.string.unlink)) { dialog, _ ->
                        var progressDialog: ProgressDialog? = null

                        // When cardsService is null the chain starts from an error Single, so the
                        // failure callback below shows an error dialog; the progress transformer
                        // wraps both cases.
                        val request = (cardsService
                                ?.deleteCard(cardData.guid) ?.compose(fragmentConnectivityTransformer())
                                ?: Single.error<String>(Exception("cardsService is null")))
                                        .compose(DialogHelper.progressTransformer(onStart = {
                                            progressDialog = ProgressDialog.show(
                                                    requireActivity(), "", getString(R.string.unlinking_with_ellipsis),
                                                    true
                                            )
                                        }, onEnd = {
                                            if (!requireActivity().isFinishing) {
                                                // The progress dialog is dismissed only while the
                                                // activity is not already finishing.
                                                progressDialog?.dismiss()
                                            }
                                        }))

                        // Results arrive on the main thread because both callbacks touch the UI.
                        // Success shows a toast and finishes the activity; failure shows an error
                        // dialog through errorDialogHandler.
                        request.observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    Toast.makeText(requireActivity(), getString(R.string.removed), Toast.LENGTH_LONG).show()
                                    requireActivity().finish()
                                }, { error ->
                            // Handle error
                            Result.failure(error ?: UnknownError()).onFailure(errorDialogHandler(requireActivity()))
                        })
                    }
                    // A null listener means Cancel just closes the dialog.
                    setNegativeButton(getString(R.string.cancel), null)

                    // Create and show the dialog
                    create().show()
                }
            }
        }
        // Defers to the superclass for every item, including the unlink item handled above.
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.modify_reward_menu, menu)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Pushes a fragment for this card into the activity's fragment_container via
     * addReplaceCardFragment. Adding it to the back stack means Back returns to this screen.
     */
    private fun openReplaceCard(view: View) {
        requireActivity().supportFragmentManager.beginTransaction().apply {
            addReplaceCardFragment(R.id.fragment_container, cardData)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Performs the same transaction as openReplaceCard.
     */
    private fun openLinkPhysicalCard(view : View) {
        requireActivity().supportFragmentManager.beginTransaction().apply {
            addReplaceCardFragment(R.id.fragment_container, cardData)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Opens the card link's URL in WebViewActivity, and does nothing if the link or its URL is
     * null.
     */
    private fun openCardLink(view: View) {
        cardData.link?.url?.let {
            startActivity(WebViewActivity.newIntent(it))
        }
    }

    /**
     * ACTION_DIAL fills the dialer with tel: and the card's number without placing the call.
     */
    private fun dialCustomerService(view: View) {
        val dialIntent = Intent(Intent.ACTION_DIAL)
        startActivity(dialIntent.setData(Uri.parse("tel:${cardData.internationalPhoneNumber}")))
    }

    /**
     * Starts the web view through the clicked view's context, passing a close icon resource to the
     * screen.
     */
    private fun openStatusUrl(url: String,view: View) {
        view.context.startActivity(
            WebViewActivity.newIntent(url, null, R.drawable.ic_close)
        )
    }

    companion object {
        // Fragment tag used when adding this fragment to a transaction
        val tag = "modify_reward_card"
        /**
         * Stores the card under the same CARD_DATA key that onViewCreated reads.
         */
        fun newInstance(cardData: CardData): CardDetailFragment = CardDetailFragment().apply {
            arguments = Bundle().apply {
                putParcelable("CARD_DATA", cardData)
            }
        }
    }
}
