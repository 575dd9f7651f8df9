/*
 * Shows one page in a WebView, set up entirely from the intent extras that the companion's
 * newIntent and newHtmlIntent write. onCreate first sets the toolbar's title and an optional close
 * icon. It then either loads the HTML extra with the URL as its base, or loads the URL itself. Up
 * navigation closes the activity.
 */
package com.evrovia.allpointsrewards.view.webViewActivity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.DrawableRes
import com.evrovia.allpointsrewards.core.mixpanel.BaseActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.ToolbarHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.onCreateToolbarMixin
import com.evrovia.doublekwik.R

/** A web page in the app: a URL, or a page of HTML given with the URL it came from. */
class WebViewActivity : BaseActivity(), ToolbarHost {

    override lateinit var toolbarMixin: ToolbarMixin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        toolbarMixin = ToolbarMixin(this)
        // 0 means "no icon": newIntent stores 0 for a null closeIcon, and the default up arrow
        // then stays.
        val closeIcon = intent.getIntExtra(EXTRA_CLOSE_ICON, 0)
        onCreateToolbarMixin {
            setDisplayHomeAsUpEnabled(true)
            // A missing or null title extra becomes an empty title.
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            if (closeIcon != 0) setHomeAsUpIndicator(closeIcon)
        }
        val webView = findViewById<WebView>(R.id.web_view)
        // With a plain WebViewClient, links that are followed load inside this WebView instead of
        // being handed to another app.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // With HTML present, this URL only sets the base that relative links and resources resolve
        // against.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val html = intent.getStringExtra(EXTRA_HTML)
        // The HTML extra picks the mode: newHtmlIntent sets it, so the page comes from the string,
        // while newIntent leaves it null, so the URL is fetched.
        if (html != null) webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null) else webView.loadUrl(url)
    }

    /**
     * Up just finishes, which returns to whatever screen started this one.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_HTML = "html"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CLOSE_ICON = "closeIcon"

        /**
         * The intent is built from the application instance rather than the caller, so callers
         * need no Context.
         */
        fun newIntent(url: String, title: String? = null, @DrawableRes closeIcon: Int? = null): Intent =
            Intent(AllPointRewardsApplication.instance, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CLOSE_ICON, closeIcon ?: 0)

        /** [html] shown as the page at [url]. */
        fun newHtmlIntent(url: String, html: String, title: String, @DrawableRes closeIcon: Int): Intent =
            newIntent(url, title, closeIcon).putExtra(EXTRA_HTML, html)
    }
}
