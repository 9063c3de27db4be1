package com.torterel.pci.Activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.torterel.pci.R

import kotlinx.android.synthetic.main.activity_support.*

/**
 * Tells the user where to get help with the portal.
 */
class SupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        support_back.setOnClickListener { finish() }
    }
}
