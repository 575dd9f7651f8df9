/*
 * Robolectric tests for the connectivity gate that requests pass through before reaching the
 * ServerRule server. Each test uses a host activity that owns a ConnectivityState and a shadowed
 * ConnectivityManager whose active network the test switches on or off. The first test starts a
 * consumer fetch while offline and checks that the "No internet connection" dialog shows and that
 * no request reaches the route. It then brings the network up and presses the dialog's positive
 * button, so the same fetch runs once. The second test posts a places request while online and
 * checks that the server's error payload becomes the error dialog's message.
 */
package com.evrovia.allpointsrewards.view.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.model.ServerResponse
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import shared.common.core.data.config.ServiceConfig
import shared.mobile.core.ui.errorDialogHandler

@RunWith(RobolectricTestRunner::class)
class ConnectivityGateTest {

    /**
     * Minimal activity implementing ConnectivityHost, so that fetchConsumer and
     * connectivityTransformer can be called on it; it creates its ConnectivityState in onCreate.
     */
    class HostActivity : AppCompatActivity(), ConnectivityHost {
        /**
         * Lateinit: reading it before onCreate has run throws, which is why the activity is built
         * with setup() before any test touches it.
         */
        override lateinit var connectivityMixin: ConnectivityState
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            connectivityMixin = ConnectivityState(this)
        }
    }

    @get:Rule
    val serverRule = ServerRule()

    /**
     * Built and moved through create, start and resume when the test instance is constructed, so
     * each test gets a fresh activity whose connectivityMixin is already set.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * Replaces the shadowed active network with a Wi-Fi NetworkInfo that is CONNECTED or
     * DISCONNECTED in both its detailed and coarse state; subtype 0 and available true stay fixed
     * either way.
     */
    private fun setNetwork(connected: Boolean) {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
            )
        )
    }

    /**
     * The cast fails if no dialog has been shown yet or if the latest one is not an appcompat
     * AlertDialog, so call it only after waiting for a showing dialog.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog

    @Test
    fun offlineRequestWaitsForTryAgainThenRunsAgainstTheServer() {
        // Stores credentials so that the consumer fetch has an account to send with its request.
        LoginCredentials.save(
            LoginCredentials(LoginIdHolder("1001"), GuidHolder("g"), EmailHolder("ada@example.com"), PasswordHolder("Secret123!"))
        )
        // Counts hits on the consumer route, so the test can prove that nothing reached the server
        // while offline and that exactly one request did after the retry.
        var requests = 0
        serverRule.server.route("GET", "ConsumerService.svc/Consumer") { request ->
            requests++
            serverRule.server.withAccount(request) { serverRule.server.ok(it) }
        }
        setNetwork(false)
        var consumer: ConsumerResponse? = null
        // Any error from the fetch is rethrown in onError instead of being dropped, so a failing
        // fetch cannot pass unnoticed.
        activity.fetchConsumer().subscribe({ consumer = it }, { throw it })
        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }

        val dialog = latestDialog()
        assertEquals("No internet connection", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The pause gives a request time to arrive if one were wrongly sent while the dialog is
        // up; waitUntil cannot wait for something that must not happen.
        Thread.sleep(200)
        assertEquals(0, requests)
        assertNull(consumer)

        // The network must be up before the positive button is pressed, because the retry is
        // expected to reach the route this time.
        setNetwork(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { consumer != null }
        assertEquals(1, requests)
        // firstName comes from the account data the route answers with, so this shows that the
        // retried response reached the original subscriber.
        assertEquals("Ada", consumer!!.firstName)
    }

    @Test
    fun serverErrorPayloadShowsItsMessageInTheErrorDialog() {
        setNetwork(true)
        // Coordinates and accuracy are sent as strings; the test only cares about the error the
        // server returns for this request.
        val body = """{"latitude":"0","longitude":"0","accuracy":"10"}""".toRequestBody("application/json".toMediaType())
        // The chain parses the raw response with the shared Gson into ServerResponse, flatMaps it
        // through orErrorSingle, wraps it in the activity's connectivity transformer and hands any
        // failure to errorDialogHandler; the assertion below checks that the payload's message
        // ends up in the dialog.
        ApiClient.httpPostUriSingle(Uri.parse(ServiceConfig.baseUrl() + "PlacesService.svc/GetPlacesNearBy"), body)
            .map { ApiClient.gsonInstance.fromJson(it, ServerResponse::class.java) }
            .flatMap { it.orErrorSingle }
            .compose(activity.connectivityTransformer())
            .subscribe({ }, { errorDialogHandler(activity)(it) })
        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }

        // android.R.id.message is the TextView in which an AlertDialog shows its message.
        val message = latestDialog().findViewById<TextView>(android.R.id.message)!!.text
        assertEquals("There are no places near you.", message.toString())
    }
}
