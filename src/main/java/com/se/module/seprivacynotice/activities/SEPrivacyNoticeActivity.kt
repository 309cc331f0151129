/*
 * Shows a privacy notice page from the app's assets in a WebView, with a toolbar, an up arrow and
 * a share action. Two intent extras drive it: "title" sets the screen title and "path" names the
 * asset file. The path is kept in url so the share menu item can reuse it after onCreate. On
 * destroy the WebView is detached, cleared and destroyed.
 */
package com.se.module.seprivacynotice.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.ViewParent
import androidx.appcompat.app.AppCompatActivity
import com.se.module.seprivacynotice.R
import com.se.module.seprivacynotice.databinding.SeprivacynoticeActivityBinding
import com.se.module.seprivacynotice.helpers.ShareHelper

/**
 * PrivacyNoticeActivity activity
 */
class SEPrivacyNoticeActivity : AppCompatActivity() {
    /**
     * @property  binding
     */
    private lateinit var binding: SeprivacynoticeActivityBinding

    /**
     * @property  url
     */
    private var url: String? = null

    /**
     * onCreate
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SeprivacynoticeActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        val supportActionBar = supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        var title = intent.getStringExtra("title")
        // An empty title extra counts as missing, so the default string resource is used.
        if (title.isNullOrEmpty()) {
            title = resources.getString(R.string.seprivacynotice_title)
        }

        url = intent.getStringExtra("path")

        this.setTitle(title)
        if (!url.isNullOrEmpty()) {
            val webview = binding.seprivacynoticeWebview
            webview.loadUrl("file:///android_asset/${url}")

        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts like the back button.
                onBackPressed()
                return true
            }
            R.id.shareButton -> {
                // This branch does not return, so the superclass call below decides the result.
                if (!url.isNullOrEmpty()) {
                    ShareHelper.shareTermsOfUseAsset(url!!, Intent.ACTION_SEND, this)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * onCreateOptionsMenu
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.seprivacynotice_main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }



    /**
     * onDestroy
     */
    override fun onDestroy() {

        // Remove web view
        val parent: ViewParent = binding.seprivacynoticeWebview.parent
        (parent as ViewGroup).removeAllViews()
        // The WebView was taken out of its parent above; its own children are cleared and it is
        // destroyed before super.onDestroy runs.
        binding.seprivacynoticeWebview.removeAllViews()
        binding.seprivacynoticeWebview.destroy()

        // Super
        super.onDestroy()
    }
}
