/*
 * Shows a bundled terms-of-use HTML asset, named by the Intent's "filePath" extra, in a WebView
 * with no acceptance date. The toolbar's up item goes back, and its share item hands the same path
 * to ShareHelper. The WebView is detached from its parent and destroyed in onDestroy before the
 * activity's own teardown.
 */
package com.se.module.setermsofuse.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.se.module.setermsofuse.R
import com.se.module.setermsofuse.databinding.SetermsofuseActivityTermsRawConsultationBinding
import com.se.module.setermsofuse.helpers.ShareHelper
import com.se.module.setermsofuse.helpers.TranslationsHelper

class SETermsOfUseRawConsultationActivity : AppCompatActivity() {

    private lateinit var binding: SetermsofuseActivityTermsRawConsultationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SetermsofuseActivityTermsRawConsultationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The path is relative to the app's assets folder and is read again when sharing.
        val url = intent.getStringExtra("filePath")

        binding.termsWebView.loadUrl("file:///android_asset/$url")

        title = TranslationsHelper.getTranslation(this, R.string.setermsofuse_title_tou)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            R.id.shareButton -> {
                val url = intent.getStringExtra("filePath")
                // Nothing is shared when the extra is missing, and the call still falls through to
                // super.
                url?.let { ShareHelper.shareTermsOfUseAsset(it, Intent.ACTION_SEND, this) }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.setermsofuse_main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {

        // Detach the WebView from its parent before destroying it
        val viewGroup = binding.termsWebView.parent as ViewGroup
        // Removing the parent's children detaches the WebView before it is destroyed.
        viewGroup.removeAllViews()
        binding.termsWebView.removeAllViews()
        binding.termsWebView.destroy()

        super.onDestroy()
    }
}
