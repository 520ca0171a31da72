/*
 * Loads the intent's URL in a WebView with JavaScript and DOM storage on. An empty string is used
 * when extra_url is missing.
 */
package com.lanviren.swkrylzj.ui

import android.os.Bundle
import android.webkit.WebViewClient
import androidx.activity.addCallback
import com.lanviren.swkrylzj.databinding.ActivityWebViewBinding
import unnamed.ClickActionHandler

/** Shows extra_url (the pay page) titled extra_title; back (button or key) closes it with RESULT_OK. */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.titleText.text = intent.getStringExtra("extra_title")
        val back = ClickActionHandler(this, 6)
        binding.backButton.setOnClickListener(back)
        // The back key goes through the same ClickActionHandler as the button, so both leave the
        // page the same way.
        onBackPressedDispatcher.addCallback(this) { back.onClick(null) }
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps navigation inside this WebView.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.loadUrl(intent.getStringExtra("extra_url") ?: "")
    }
}
