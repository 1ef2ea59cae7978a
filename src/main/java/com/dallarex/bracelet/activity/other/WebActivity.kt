/*
 * Displays a web page whose url and title arrive as intent extras set by `start`. `onCreate` calls
 * `loadPage` only when both extras are present. `loadPage` sets the toolbar, builds a `WebView` in
 * code, adds it to the layout, configures it, loads the url and drives the progress bar.
 * `onDestroy` removes and destroys that view only if it was created.
 */
package com.dallarex.bracelet.activity.other

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.dallarex.bracelet.R
import com.dallarex.bracelet.activity.base.BaseActivity
import com.dallarex.bracelet.view.ToolbarTitleView
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {


    lateinit var webView: WebView

    companion object {
        fun start(context: Context, url: String, title: String) {
            val starter = Intent(context, WebActivity::class.java)
            starter.putExtra("url", url)
            starter.putExtra("title", title)
            context.startActivity(starter)
        }
    }

    // Sets the toolbar title and makes its left button close the activity before building the page
    // view.
    @SuppressLint("SetJavaScriptEnabled")
    fun loadPage(url: String, title: String) {
        val webSettings: WebSettings
        mToolbarTitleView.setTitle(title)
        mToolbarTitleView.setOnLeftClickListener(object : ToolbarTitleView.OnLeftClickListener {
            override fun onLeftClick() {
                this@WebActivity.finish()
            }

        })
        webView = WebView(applicationContext)
        mLinearLayout.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        // A plain `WebViewClient` keeps link navigation inside this view instead of handing it to
        // an external browser.
        webView.webViewClient = WebViewClient()
        webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        // Together with overview mode, the wide viewport zooms the page out to fit the screen
        // width.
        webSettings.useWideViewPort = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.loadWithOverviewMode = true
        webView.loadUrl(url)
        // The bar is hidden at 100 and otherwise shown with the current value; for example, 40
        // shows it at 40.
        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    mProgressBar.visibility = View.GONE
                } else {
                    mProgressBar.visibility = View.VISIBLE
                    mProgressBar.progress = newProgress
                }
            }

        }
        // consume long clicks so no context menu appears
        webView.setOnLongClickListener { true }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val url = intent.getStringExtra("url")
        // If either extra is missing, no page is loaded and `webView` stays uninitialized, which
        // is why `onDestroy` checks `isInitialized`.
        if (null != url) {
            val title = intent.getStringExtra("title")
            if (null != title) {
                loadPage(url, title)
            }
        }
    }

    override fun onDestroy() {
        // The WebView is built from applicationContext, so it is released here, not with the activity.
        if (::webView.isInitialized) {
            mLinearLayout.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }
}
