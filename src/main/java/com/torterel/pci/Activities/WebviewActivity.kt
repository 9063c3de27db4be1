package com.torterel.pci.Activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.torterel.pci.R

import kotlinx.android.synthetic.main.activity_webview.*

/**
 * Shows the page of a security alert or news item, given as URL_FOR_WEBVIEW.
 */
class WebviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        webview_back.setOnClickListener { finish() }
        webview_view.loadUrl(intent.getStringExtra("URL_FOR_WEBVIEW"))
    }
}
