/*
 * Shows a bundled terms-of-use HTML asset in a WebView together with the date it was accepted.
 * Both values come from the launching Intent's "filePath" and "acceptanceDate" extras. onCreate
 * builds the view, loads the asset and formats the date. The toolbar's up item goes back, and its
 * share item passes the same asset path to ShareHelper. onDestroy detaches and destroys the
 * WebView.
 */
package com.se.module.setermsofuse.activities

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.se.module.setermsofuse.R
import com.se.module.setermsofuse.databinding.SetermsofuseActivityTermsConsultationBinding
import com.se.module.setermsofuse.helpers.ShareHelper
import com.se.module.setermsofuse.helpers.TranslationsHelper
import java.util.Date

class SETermsOfUseConsultationActivity: AppCompatActivity() {

    private lateinit var binding: SetermsofuseActivityTermsConsultationBinding

    private var url: String? = null
    /**
     * Set in onCreate before displayAcceptedDate reads it, so that call must stay after the
     * assignment.
     */
    private lateinit var date: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SetermsofuseActivityTermsConsultationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        url = intent.getStringExtra("filePath")
        // A missing extra defaults to 0, which Date reads as epoch milliseconds, so the screen
        // then shows the epoch date.
        val acceptanceDateLong = intent.getLongExtra("acceptanceDate", 0)
        date = Date(acceptanceDateLong)

        title = TranslationsHelper.getTranslation (this, R.string.setermsofuse_title_tou)

        // The path is resolved inside the app's assets folder.
        binding.termsWebView.loadUrl("file:///android_asset/$url")

        displayAcceptedDate()
    }

    private fun displayAcceptedDate () {
        // Uses the device locale's long date style rather than a fixed pattern.
        val format = DateFormat.getLongDateFormat(applicationContext)
        val formattedDate = format.format(date)

        binding.setermsofuseAcceptedDateText.text = String.format("%s", formattedDate)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            R.id.shareButton -> {
                // Reads the extra again instead of the url field; if the extra is absent nothing
                // is shared. This branch does not return true, so control falls through to super.
                val url = intent.getStringExtra("filePath")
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
        // Clearing every child of the parent detaches the WebView, along with any siblings, before
        // destroy() runs.
        viewGroup.removeAllViews()
        binding.termsWebView.removeAllViews()
        binding.termsWebView.destroy()

        super.onDestroy()
    }
}
