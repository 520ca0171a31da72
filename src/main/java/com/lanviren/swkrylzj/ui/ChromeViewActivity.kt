/*
 * Opens the intent's URL in a WebView with JavaScript and DOM storage on, and hands downloads to
 * ChromeViewDownloadListener. A missing extra_url loads an empty string.
 */
package com.lanviren.swkrylzj.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import com.lanviren.swkrylzj.databinding.ActivityChromeViewBinding
import unnamed.ChromeViewDownloadListener
import unnamed.ClickActionHandler

/** Shows extra_url in a WebView titled extra_title; back steps through the page history first. */
class ChromeViewActivity : BaseActivity() {
    lateinit var chromeview: WebView
    val permissionRequestCode = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityChromeViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        chromeview = binding.chromeview
        binding.titleText.text = intent.getStringExtra("extra_title")
        val back = ClickActionHandler(this, 0)
        binding.backButton.setOnClickListener(back)
        // The system back key reuses the toolbar button's handler, so both behave the same.
        onBackPressedDispatcher.addCallback(this) { back.onClick(null) }
        chromeview.settings.javaScriptEnabled = true
        chromeview.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link clicks inside this WebView rather than handing them to
        // an outside browser.
        chromeview.webViewClient = WebViewClient()
        chromeview.setDownloadListener(ChromeViewDownloadListener(this))
        chromeview.loadUrl(intent.getStringExtra("extra_url") ?: "")
    }
}
