/*
 * Lets the user link a loyalty card of the type passed in its arguments, then acts on the server's
 * answer. onViewCreated reads the CardData and picks the input hint, keyboard and digital-card
 * option by card type; the menu's link action validates the number and calls linkCard. A posted
 * card comes back either with a status, which opens the detail screen or shows a toast, or with a
 * signup URL, which starts enrollCard: the consumer profile and an optional address lookup fill a
 * form that is posted to that URL, and the returned HTML opens in a web view. pendingCardNumber
 * carries the card across that web view so onResume posts it again, and all Rx chains share
 * compositeDisposable.
 */
package com.evrovia.allpointsrewards.view.cardManagement

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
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

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.evrovia.allpointsrewards.core.config.AppConfig
import com.evrovia.allpointsrewards.core.config.isDigitalCardEnabled
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.AddressComponent
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsPostBody
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.fragmentConnectivityTransformer
import com.evrovia.allpointsrewards.view.connectivity.fetchConsumer
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.registrationScreen.util.CardInputValidator
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.doublekwik.R

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import shared.common.core.data.errors.UnknownError as UnknownException
import shared.mobile.core.ui.errorDialogHandler
import lib.common.kit.functional.booleans.takeIfTrue
import shared.mobile.core.util.optional.Option
import shared.mobile.core.util.optional.toOption
import shared.mobile.core.util.optional.valueOrNull

import okhttp3.FormBody
import okhttp3.Request

import retrofit2.HttpException

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

class AddRewardCardFragment : Fragment() {

    private lateinit var cardData: CardData
    /**
     * Null until onViewCreated creates it from the application's Retrofit instance; postCardNumber
     * turns a null service into an error Single instead of throwing.
     */
    private var cardsService: CardsService? = null
    /**
     * Same lifecycle as cardsService; fetchAddress maps a null service to an error Single.
     */
    private var addressService: AddressService? = null
    /**
     * Created in onCreate so it exists before any chain starts; linkCard and enrollCard clear it,
     * which disposes every running request, not only their own.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    private lateinit var addDigital: LinearLayout
    private lateinit var linkDigitalCardButton: Button

    private lateinit var inputLayoutCardNumber: TextInputLayout
    private lateinit var inputCardNumber: TextInputEditText

    // Card number of a signup opened in the web view; it is posted again on resume.
    private var pendingCardNumber: String? = null

    override fun onDestroy() {
        // Disposing here also cancels an in-flight signup form post, because postFormRequest
        // registers call.cancel() as the emitter's cancellable.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_reward_card, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.link_card -> {
                // The validator checks the field and shows its own error; in fold, the first
                // branch returns its value unchanged, so only the second branch starts linking,
                // with the field text as typed.
                CardInputValidator.validateCardNumber(requireContext(), inputCardNumber, inputLayoutCardNumber)
                    .fold({ it }, { linkCard(inputCardNumber.text.toString()) })
                // The item is reported as handled whether or not validation passed.
                true
            }

            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu is not called, and the link_card action
        // that drives linkCard never appears.
        setHasOptionsMenu(true)
        compositeDisposable = CompositeDisposable()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, but retryPendingLink returns at once unless openSignup stored a
        // card number before leaving for the web view.
        retryPendingLink()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = requireActivity().application as AllPointRewardsApplication
        // The host activity's result becomes the ordinal of Unregistered; no code in this fragment
        // sets it to anything else afterwards.
        requireActivity().setResult(ActivityResultCode.Unregistered.ordinal)
        cardsService = app.retrofit.create(CardsService::class.java)
        addressService = app.retrofit.create(AddressService::class.java)
        // Without arguments or a parcelled card, setup stops here and none of the views below are
        // bound.
        val bundle = arguments ?: return
        val data: CardData = bundle.getParcelable(CARD_DATA) ?: return
        cardData = data
        val description = view.findViewById<TextView>(R.id.description)
        description.text = cardData.description
        // The card image is loaded only when mediaUrl has non-blank content; the resolved URL
        // passes through nullIfBlank before Glide gets it.
        if (!cardData.mediaUrl.isNullOrEmpty() && !cardData.mediaUrl.isNullOrBlank()) {
            val cardImage = view.findViewById<ImageView>(R.id.rewardCardImage)
            GlideApp.with(this).load(nullIfBlank(ApiClient.imageUrl(cardData.mediaUrl))).into(cardImage)
        }
        inputLayoutCardNumber = view.findViewById(R.id.inputLayoutCardNumber)
        inputCardNumber = view.findViewById(R.id.inputCardNumber)
        addDigital = view.findViewById(R.id.addDigital)
        linkDigitalCardButton = view.findViewById(R.id.linkDigitalCardButton)
        CardInputValidator.setupCardNumberInput(requireContext(), inputCardNumber, inputLayoutCardNumber)
        val descriptionText = view.findViewById<TextView>(R.id.description_text)
        // The type is compared in lower case, so "REWARDS_TAG" and "rewards_tag" take the same
        // branch; a null type falls to else.
        when (cardData.cardType?.lowercase()) {
            "rewards_tag" -> {
                inputLayoutCardNumber.hint = getString(R.string.consumer_id)
                // Tag ids are typed as text with capital letters, unlike the numeric keyboard used
                // by the other branches.
                inputCardNumber.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                descriptionText.text = getString(R.string.tag_screen_message)
                descriptionText.visibility = View.VISIBLE
                addDigital.visibility = View.GONE
                // Clearing the listener keeps a hidden button from starting a digital-card link.
                linkDigitalCardButton.setOnClickListener(null)
            }

            "zipline_payment_card" -> {
                inputLayoutCardNumber.hint = getString(R.string.enter_your_card_number)
                inputCardNumber.inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
                descriptionText.text = null
                descriptionText.visibility = View.GONE
                if (AppConfig.isDigitalCardEnabled() && cardData.canBeAutogenerated == true) {
                    addDigital.visibility = View.VISIBLE
                    // The listener looks this fragment up again through the view's activity by
                    // container id, then calls linkDigitalCard on it; the cast assumes that slot
                    // still holds an AddRewardCardFragment.
                    linkDigitalCardButton.setOnClickListener { v ->
                        val fragment = ApiClient.activityOf(v.context).supportFragmentManager.findFragmentById(id)
                        (fragment as AddRewardCardFragment).linkDigitalCard()
                    }
                } else {
                    addDigital.visibility = View.GONE
                    linkDigitalCardButton.setOnClickListener(null)
                }
            }

            else -> {
                inputLayoutCardNumber.hint = getString(R.string.enter_your_card_number)
                inputCardNumber.inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED
                descriptionText.visibility = View.GONE
                addDigital.visibility = View.GONE
                linkDigitalCardButton.setOnClickListener(null)
            }
        }
        val linkLayout = view.findViewById<LinearLayout>(R.id.link)
        val linkLabel = view.findViewById<TextView>(R.id.linkLabel)
        // The link row hides when the URL is null, empty or only whitespace; otherwise its label
        // is shown and a tap opens the URL in WebViewActivity.
        if (cardData.link?.url.isNullOrEmpty() || cardData.link?.url.isNullOrBlank()) {
            linkLayout.visibility = View.GONE
        } else {
            linkLayout.visibility = View.VISIBLE
            linkLabel.text = cardData.link?.label
            linkLayout.setOnClickListener {
                cardData.link?.url?.let { url ->
                    val intent = WebViewActivity.newIntent(url)
                    requireActivity().startActivity(intent)
                }
            }
        }
        val phoneLayout = view.findViewById<LinearLayout>(R.id.phone)
        val phoneLabel = view.findViewById<TextView>(R.id.phoneLabel)
        // The phone row shows only for a non-blank number, and a tap opens the dialer prefilled
        // with "tel:" plus that number, without placing the call.
        if (cardData.internationalPhoneNumber.isNullOrBlank()) {
            phoneLayout.visibility = View.GONE
        } else {
            phoneLayout.visibility = View.VISIBLE
            phoneLabel.text = getString(R.string.customer_service)
            phoneLayout.setOnClickListener {
                val dialIntent = Intent(Intent.ACTION_DIAL)
                val uri = "tel:${cardData.internationalPhoneNumber}"
                dialIntent.data = Uri.parse(uri)
                startActivity(dialIntent)
            }
        }
    }

    /**
     * Posts an empty card number with this card's type; the answer goes through the same
     * onCardLinked handling as a typed number.
     */
    private fun linkDigitalCard() {
        linkCard("")
    }

    private fun retryPendingLink() {
        val pending = pendingCardNumber ?: return
        // Cleared before posting, so a later resume does not post the same card a second time even
        // if this request fails.
        pendingCardNumber = null
        // A one-slot array lets the second lambda dismiss the dialog that the first lambda creates
        // and stores.
        val dialogRef = arrayOfNulls<ProgressDialog>(1)
        // Unlike linkCard, this does not clear compositeDisposable first, so it runs alongside
        // anything already in it.
        val disposable = postCardNumber(pending, cardData.cardType)
            .compose(
                DialogHelper.progressTransformer(
                    {
                        dialogRef[0] = ProgressDialog.show(
                            requireActivity(),
                            null,
                            getString(R.string.your_request_is_being_processed),
                            true
                        )
                    },
                    {
                        // The dismiss is skipped once the activity is finishing, for example after
                        // onPendingCardLinked has finished it.
                        if (!requireActivity().isFinishing) {
                            dialogRef[0]?.dismiss()
                        }
                    }
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onPendingCardLinked(it) },
                ::showCardDetailError
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Handles the repeated post after the signup web view; unlike onCardLinked it ignores any
     * signupUrl and shows no "linked" toast.
     */
    private fun onPendingCardLinked(data: CardData?) {
        when (RewardCardStatus.from(data)) {
            RewardCardStatus.ACTIVE_CARD,
            RewardCardStatus.ACTIVE_DIGITAL,
            RewardCardStatus.PENDING_CARD,
            RewardCardStatus.PENDING_DIGITAL,
            RewardCardStatus.FAILED_CARD,
            RewardCardStatus.FAILED_DIGITAL,
            RewardCardStatus.TRANSFERRING_CARD,
            RewardCardStatus.TRANSFERRING_DIGITAL -> {
                // Each of the eight listed statuses opens the card detail screen and then finishes
                // this activity.
                data?.let { RewardCardDetailActivity.newIntent(it) }?.let { startActivity(it) }
                activity?.finish()
            }

            // A card that is still not linked stays on this screen with a toast; any other status
            // does nothing.
            RewardCardStatus.NONE_CARD,
            RewardCardStatus.NONE_DIGITAL ->
                Toast.makeText(requireActivity(), getString(R.string.not_linked), Toast.LENGTH_LONG).show()

            else -> {}
        }
    }

    private fun linkCard(cardNumber: String) {
        val dialogRef = arrayOfNulls<ProgressDialog>(1)
        // Disposes any earlier link, retry or enrollment chain so only this request reports back
        // to the screen.
        compositeDisposable.clear()
        val disposable = postCardNumber(cardNumber, cardData.cardType)
            .compose(
                DialogHelper.progressTransformer(
                    {
                        dialogRef[0] = ProgressDialog.show(
                            requireActivity(),
                            null,
                            getString(R.string.linking),
                            true
                        )
                    },
                    {
                        if (!requireActivity().isFinishing) {
                            dialogRef[0]?.dismiss()
                        }
                    }
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onCardLinked(cardNumber, it) },
                ::showLinkError
            )
        compositeDisposable.add(disposable)
    }

    // A card with a signup URL still needs enrollment; otherwise its status decides what to show.
    private fun onCardLinked(cardNumber: String, data: CardData?) {
        // A non-null signupUrl sends the card to enrollment even when a status is also present.
        val signupUrl = data?.signupUrl
        val emc = data?.emc
        if (signupUrl != null) {
            // The server's number wins unless it is blank; for a digital link posted with "" and
            // answered with number "123", enrollment uses "123".
            enrollCard(nullIfBlank(data.number) ?: cardNumber, signupUrl, emc)
        } else {
            val status = RewardCardStatus.from(data)
            when (status) {
                RewardCardStatus.ACTIVE_CARD,
                RewardCardStatus.ACTIVE_DIGITAL,
                RewardCardStatus.PENDING_CARD,
                RewardCardStatus.PENDING_DIGITAL,
                RewardCardStatus.FAILED_CARD,
                RewardCardStatus.FAILED_DIGITAL,
                RewardCardStatus.TRANSFERRING_CARD,
                RewardCardStatus.TRANSFERRING_DIGITAL -> {
                    // Only active cards get the "linked" toast; pending, failed and transferring
                    // cards go to the detail screen silently.
                    if (status == RewardCardStatus.ACTIVE_CARD || status == RewardCardStatus.ACTIVE_DIGITAL) {
                        Toast.makeText(
                            requireActivity(),
                            getString(R.string.linked_with_exclamation),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // When data is null no detail screen opens and the activity stays open.
                    if (data != null) {
                        requireActivity().startActivity(RewardCardDetailActivity.newIntent(data))
                        activity?.finish()
                    }
                }

                RewardCardStatus.NONE_CARD,
                RewardCardStatus.NONE_DIGITAL ->
                    Toast.makeText(requireActivity(), getString(R.string.not_linked), Toast.LENGTH_LONG).show()

                else -> {}
            }
        }
    }

    /**
     * Posts the number and type through the connectivity transformer; before onViewCreated has
     * created the service this is an error Single that reaches the caller's error handler.
     */
    private fun postCardNumber(cardNumber: String, cardType: String?): Single<CardData> =
        cardsService?.postCards(CardsPostBody(cardNumber, cardType))
            ?.compose(fragmentConnectivityTransformer()) ?: Single.error(
            Exception("cardsService is null")
        )

    /**
     * Runs synchronously inside Single.create, so the blocking execute happens on whatever thread
     * subscribes to that Single.
     */
    private fun postFormRequest(url: String, requestBody: FormBody, singleEmitter: SingleEmitter<String>) {
        try {
            val request = Request.Builder().apply {
                url(url)
                post(requestBody)
            }.build()
            val client = AllPointRewardsApplication.instance.okHttpClient
            val call = client.newCall(request)
            // Disposing the Rx chain cancels the HTTP call, which makes execute throw an
            // IOException handled below.
            singleEmitter.setCancellable { call.cancel() }
            val response = FirebasePerfOkHttpClient.execute(call)
            if (response.isSuccessful) {
                // A successful response with no body still succeeds, with an empty string as the
                // page content.
                singleEmitter.onSuccess(response.body?.string() ?: "")
            } else {
                // The error keeps a copy of the body, so the response itself is closed.
                singleEmitter.onError(response.use { HttpException(retrofit2.Response.error<Any>(it.peekBody(Long.MAX_VALUE), it)) })
            }
        } catch (e: IOException) {
            // Only IOException is caught here; Single.create passes other throwables from this
            // block to the emitter's error path.
            singleEmitter.onError(e)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_reward_menu, menu)

        // The link action's title changes only for payment cards, compared without regard to case;
        // this reads cardData, which onViewCreated sets.
        if (cardData.cardType?.equals("zipline_payment_card", ignoreCase = true) == true) {
            val menuItem = menu.findItem(R.id.link_card)
            menuItem?.title = getString(R.string.submit_with_padding)
        }
    }

    private fun enrollCard(cardNumber: String, signupUrl: String, emc: String?) {
        val dialogRef = arrayOfNulls<ProgressDialog>(1)
        // Clearing disposes the finished link chain and anything else running, so only the
        // enrollment result reaches openSignup.
        compositeDisposable.clear()
        // The host activity has to implement ConnectivityHost; the consumer profile it returns
        // feeds the form fields and the address lookup.
        val disposable = (requireActivity() as ConnectivityHost).fetchConsumer()
            .toObservable()
            .flatMap { response -> enrollWithProfile(signupUrl, emc, cardNumber, response) }
            .compose(
                DialogHelper.progressTransformer(
                    {
                        // The same dialog-slot pattern as linkCard, with a processing message that
                        // stays up through profile fetch, address lookup and form post.
                        dialogRef[0] = ProgressDialog.show(
                            requireActivity(),
                            null,
                            getString(R.string.your_request_is_being_processed),
                            true
                        )
                    },
                    {
                        if (!requireActivity().isFinishing) {
                            dialogRef[0]?.dismiss()
                        }
                    }
                )
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { openSignup(cardNumber, signupUrl, it) },
                ::showSignupError
            )
        compositeDisposable.add(disposable)
    }

    // The address is looked up only when both postal code and country code are known.
    private fun enrollWithProfile(
        signupUrl: String,
        emc: String?,
        cardNumber: String,
        profileData: ConsumerResponse
    ): Observable<String> {
        // The profile's postal code is used for the lookup; the Zip form field is filled from the
        // profile again, not from the lookup result.
        val postalCode = profileData.postalCode
        // The profile country goes through countryOf to get a code. An unknown country gives
        // null and skips the lookup.
        val countryCode = profileData.country?.let { CardInputValidator.countryOf(it) }?.code
        val address = if (!postalCode.isNullOrBlank() && !countryCode.isNullOrBlank()) {
            // A failed lookup turns into an empty Option, so address errors never fail enrollment;
            // the form is then posted without City and State.
            fetchAddress(postalCode, countryCode)
                .map { it.toOption() }
                .onErrorReturn { Option.empty() }
        } else {
            Single.just(Option.empty())
        }
        return address
            .flatMap { addressData ->
                buildEnrollmentRequest(signupUrl, emc, cardNumber, profileData, addressData.valueOrNull())
            }
            .toObservable()
    }

    // Remembers the card so it is posted again when the user returns from the signup page.
    private fun openSignup(cardNumber: String, signupUrl: String, data: String) {
        // Set before the web view opens so the onResume that follows its closing can post this
        // card again through retryPendingLink.
        pendingCardNumber = cardNumber
        startActivity(
            WebViewActivity.newHtmlIntent(
                signupUrl,
                data,
                title = "",
                closeIcon = R.drawable.ic_close
            )
        )
    }

    /**
     * Looks up an address for the postal code and country code, through the same connectivity
     * transformer as the card post.
     */
    private fun fetchAddress(postalCode: String, country: String): Single<AddressData> =
        addressService
            ?.getAddress(postalCode = postalCode, country = country)
            ?.compose(fragmentConnectivityTransformer())
            ?: Single.error(Exception("addressService is null"))

    /**
     * Only the first result is searched; the first component whose types list contains the type
     * wins, and a null at any level gives null.
     */
    private fun findAddressComponent(data: AddressData?, type: String): AddressComponent? =
        data?.results?.firstOrNull()
            ?.address_components
            ?.find { comp -> comp?.types?.any { it == type } == true }

    private fun buildEnrollmentRequest(
        signupUrl: String,
        emc: String?,
        cardNumber: String,
        response: ConsumerResponse?,
        data: AddressData?
    ): Single<String> {
        // City and State are filled only when the lookup reports status "OK"; a null lookup result
        // counts as not found.
        val addressFound = data?.status == "OK"
        // Only numbers with country code 1 are sent, without the country code.
        val phone = response?.internationalCellNumber?.let {
            // A number that fails to parse is treated as absent rather than failing enrollment.
            val phoneNumber = try {
                CardInputValidator.parsePhone(AllPointRewardsApplication.instance.phoneNumberUtil, it)
            } catch (e: Throwable) {
                null
            }
            // A number such as +1 212 555 0100 is sent as "2125550100"; numbers with any other
            // country code leave both phone fields out.
            if (phoneNumber != null && phoneNumber.countryCode == 1) phoneNumber.nationalNumber.toString() else null
        }

        val formBuilder = FormBody.Builder()
        formBuilder.add("iframe", "enroll")
        formBuilder.add("EST", "1")

        // addField skips null values, so absent profile fields are left out of the form;
        // CardNumber uses add and is always sent, even when empty.
        formBuilder.addField("EMC", emc)
        formBuilder.add("CardNumber", cardNumber)
        formBuilder.addField("FirstName", response?.firstName)
        formBuilder.addField("LastName", response?.lastName)
        formBuilder.addField("Email", response?.email)
        formBuilder.addField("Street", response?.addressLine1)

        formBuilder.addField(
            "City",
            addressFound.takeIfTrue()?.let { findAddressComponent(data, "locality") }?.long_name
        )
        formBuilder.addField(
            "State",
            addressFound.takeIfTrue()?.let { findAddressComponent(data, "administrative_area_level_1") }?.short_name
        )

        formBuilder.addField("Zip", response?.postalCode)
        formBuilder.addField("Phone", phone)
        formBuilder.addField("MobilePhone", phone)
        val formattedDate = response?.birthDate?.let { nullIfBlank(it) }?.let {
            val date = try {
                // The 'Z' is a literal, so the text is parsed in the device's default time zone;
                // "1990-04-05 00:00:00Z" parses to 5 April 1990, which the MM/dd/yyyy pattern
                // writes as "04/05/1990".
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US).parse(it)
            } catch (e: Throwable) {
                // A blank or unparseable birth date leaves the Birthdate field out instead of
                // failing.
                null
            }
            date?.let { d -> ApiClient.formatDate("MM/dd/yyyy", d) }
        }
        formBuilder.addField("Birthdate", formattedDate)

        val formBody = formBuilder.build()
        // The post starts only on subscription, after profile and address are in; disposing the
        // chain cancels the call through the emitter's cancellable.
        return Single.create<String> { singleEmitter -> postFormRequest(signupUrl, formBody, singleEmitter) }
            .compose(fragmentConnectivityTransformer())
    }

    // Shows the error in the activity's error dialog.
    private fun showLinkError(e: Throwable?) {
        val showError = errorDialogHandler(requireActivity())
        Option.of(e ?: UnknownException()).valueOrNull()?.let { error ->
            showError(error)
        }
            ?: Option.empty()
    }

    /**
     * Same as showLinkError, used for errors of the repeated post in retryPendingLink.
     */
    private fun showCardDetailError(e: Throwable?) {
        val showError = errorDialogHandler(requireActivity())
        // A null throwable is replaced with UnknownException before the activity's error dialog
        // shows it.
        Option.of(e ?: UnknownException()).valueOrNull()?.let { error ->
            showError(error)
        }
            ?: Option.empty()
    }

    /**
     * Same handling for errors from the profile fetch, address step or form post in enrollCard.
     */
    private fun showSignupError(e: Throwable?) {
        val showError = errorDialogHandler(requireActivity())
        Option.of(e ?: UnknownException()).valueOrNull()?.let { error ->
            showError(error)
        }
            ?: Option.empty()
    }

    companion object {
        private const val CARD_DATA = "CARD_DATA"

        /**
         * Parcels the card under CARD_DATA, the key onViewCreated reads back; without it
         * onViewCreated stops early.
         */
        fun newInstance(cardData: CardData): AddRewardCardFragment {
            val fragment = AddRewardCardFragment()
            val bundle = Bundle()
            bundle.putParcelable(CARD_DATA, cardData)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Adds the pair only for a non-null value and returns the builder; an empty string is
         * still sent as an empty field.
         */
        private fun FormBody.Builder.addField(key: String, value: String?) =
            this.apply {
                value?.let {
                    add(key, value)
                }
            }
    }
}
