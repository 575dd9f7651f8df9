package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.core.glide.GlideHelper
import com.evrovia.allpointsrewards.model.DealDetailsResponse
import com.evrovia.allpointsrewards.model.DealsService
import com.evrovia.allpointsrewards.model.FavoriteDealBody
import com.evrovia.allpointsrewards.model.GetDealDetailsBody
import com.evrovia.allpointsrewards.model.getOniErrorSingle
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.doublekwik.R
import io.reactivex.disposables.Disposable
import shared.mobile.core.ui.ErrorDialogs

/**
 * One deal (opened from a deal row or a message): its image and text, the favourite item, and
 * where it can be used.
 */
class DealDetailScreen : AppCompatActivity(), ToolbarHost, ConnectivityHost, FavoriteMenuHost {

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityState
    override lateinit var favoriteMenuController: FavoriteMenuController
    private lateinit var dealsService: DealsService
    private var loadDisposable: Disposable? = null

    private val dealId: String get() = intent.getStringExtra(KEY_DEAL_ID).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.deal_detail_activity)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            setTitle(getString(R.string.deal_details))
            setDisplayHomeAsUpEnabled(true)
        }
        connectivityMixin = ConnectivityState(this)
        favoriteMenuController = FavoriteMenuController(RegistrationObservableMixin(this))
        dealsService = AllPointRewardsApplication.instance.retrofit.create(DealsService::class.java)
        loadDeal()
    }

    private fun loadDeal() {
        val progressBar = findViewById<View>(R.id.progress_bar)
        loadDisposable = dealsService.getDealDetails(GetDealDetailsBody(dealId))
            .compose(connectivityTransformer())
            .flatMap { it.getOniErrorSingle() }
            .compose(DialogHelper.progressTransformer<DealDetailsResponse>(
                { progressBar.visibility = View.VISIBLE }, { progressBar.visibility = View.GONE }))
            .subscribe(::showDeal) { ErrorDialogs.errorHandler(this, onSubmit = ::finish)(it) }
    }

    private fun showDeal(deal: DealDetailsResponse) {
        findViewById<View>(R.id.content_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title).text = deal.title
        ApiClient.bindText(findViewById(R.id.description), deal.description)
        ApiClient.bindText(findViewById(R.id.expiration), deal.expirationDate?.let { getString(R.string.expires_on, it) })
        ApiClient.bindText(findViewById(R.id.fine_print), deal.finePrint)
        ApiClient.imageUrl(deal.imageName)?.let { GlideHelper.with(this).load(it).into(findViewById<ImageView>(R.id.image)) }
        findViewById<Button>(R.id.locations_button).setOnClickListener {
            startActivity(PlacesListScreen.createIntent(dealId, headerText = deal.title, partnerRetailerName = deal.partnerRetailerName))
        }
        findViewById<Button>(R.id.claim_button).setOnClickListener { startActivity(ClaimActivity.newDealIntent(deal, deal.dealType ?: "Deal")) }
        updateConfig(favoriteConfig(deal.isFavorite == true,
            { login -> dealsService.addFavoriteDeal(FavoriteDealBody(dealId, login.getLoginId())).errorMessages() },
            { login -> dealsService.removeFavoriteDeal(FavoriteDealBody(dealId, login.getLoginId())).errorMessages() }))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        (this as FavoriteMenuHost).onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
        (this as FavoriteMenuHost).onOptionsItemSelected(item) -> true
        item.itemId == android.R.id.home -> true.also { finish() }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        loadDisposable?.dispose()
        favoriteMenuController.getDisposables().dispose()
        super.onDestroy()
    }

    companion object {
        private const val KEY_DEAL_ID = "dealId"

        fun createIntent(dealId: String): Intent =
            Intent(AllPointRewardsApplication.instance, DealDetailScreen::class.java).putExtra(KEY_DEAL_ID, dealId)
    }
}
