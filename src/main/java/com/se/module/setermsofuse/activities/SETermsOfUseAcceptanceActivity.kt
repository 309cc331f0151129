/*
 * Shows a full-screen terms-of-use acceptance screen, built from intent extras and the
 * configuration of the running terms-of-use module, and records the user's acceptance. onCreate
 * inflates the layout and reads the module configuration. It then builds the acceptance record
 * from the file path, key and version extras before wiring the label and the button, because the
 * clickable spans and the accept handler both read that record. The label carries a clickable span
 * that opens the raw consultation activity with the same extras. When the configuration enables a
 * privacy notice, it also carries a span that publishes a bus message asking for that notice.
 * Pressing accept saves the record, invokes the service's acceptance callback with success and
 * closes the screen, while back presses are ignored.
 */
package com.se.module.setermsofuse.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.bus.message.SEBusMessage
import com.se.module.semodulemanager.bus.message.log.SEBusLog
import com.se.module.setermsofuse.R
import com.se.module.setermsofuse.SETermsOfUseAcceptance
import com.se.module.setermsofuse.SETermsOfUseModule
import com.se.module.setermsofuse.configuration.SETermsOfUseKeys
import com.se.module.setermsofuse.databinding.SetermsofuseActivityTermsAcceptationBinding
import com.se.module.setermsofuse.exceptions.NoSETermsOfUseAvailableException
import com.se.module.setermsofuse.helpers.ShareHelper
import com.se.module.setermsofuse.helpers.TranslationsHelper
import com.se.module.setermsofuse.services.data.DataStorage

import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Terms and conditions acceptation activity. Displays the terms of use
 * to the user, and lets him accept them
 *
 * Acceptance callback is called when the user accepts.
 *
 * @constructor Create empty Terms of use activity
 */
class SETermsOfUseAcceptanceActivity : AppCompatActivity() {

    companion object {
        /**
         * Log tag passed to each SEBusLog call made from this activity.
         */
        private const val TAG = "SETOUAcceptanceActivity"
    }

    /**
     * Binding for [R.layout.setermsofuse_activity_terms_acceptation]
     */
    private lateinit var binding: SetermsofuseActivityTermsAcceptationBinding

    /**
     * Acceptance record built by prepareTerms from the intent extras; being lateinit, it must be
     * set before setupLegalClickableText or the accept click reads it, or those reads throw.
     */
    private lateinit var termsData: SETermsOfUseAcceptance

    /**
     * On activity creation
     *
     * @param savedInstanceState saved instance as [Bundle]
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SetermsofuseActivityTermsAcceptationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without a module, onCreate logs and closes the screen, which could neither be accepted
        // nor left.
        val config =
            SETermsOfUseModule.getInstance()?.config ?: run {
                SEBusLog.logError(TAG, "Module config is null", SETermsOfUseModule.getInstance())
                finish()
                return
            }

        // Set view
        binding.acceptationBackground.setBackgroundResource(config.backgroundImage)
        binding.appName.text = config.applicationName

        // EcoStruxure logo
        if (!config.isEcoStruxure) {
            binding.ecostruxureLogo.visibility = View.GONE
        }

        // Up navigation is turned off, which matches the empty onBackPressed below: the screen
        // offers accepting as its way out.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // Prepare terms data
        prepareTerms()
        // Must run after prepareTerms, because the spans created here capture termsData.
        setupLegalClickableText()
        setOnClickListenerOnAcceptBtn()
        setTextValues(config.termsOfUseKeys)
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen decorations, so the
        // background image can extend under the status and navigation bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        )
    }

    /**
     * On options item selected
     *
     * @param item the item
     * @return whether the item selection was handled
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Sharing only happens when the FILE_PATH extra is present; the item still goes to super,
        // so the return value is whatever the base class reports.
        if (item.itemId == R.id.shareButton) {
            val filePath = intent.getStringExtra(IntentExtraKeys.FILE_PATH)
            if (filePath != null) {
                ShareHelper.shareTermsOfUseAsset(
                    filePath,
                    Intent.ACTION_SEND,
                    this,
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the menu holding shareButton, which onOptionsItemSelected handles.
        this.menuInflater.inflate(R.menu.setermsofuse_main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun setupLegalClickableText() {
        // Links reuse the label's current text colour, so linked words keep the label colour and
        // differ only by the underline ClickableSpan draws by default.
        val linkColor = binding.termsofuseLabel.currentTextColor

        val clickedString = SpannableStringBuilder()

        // IS_DEFAULT_FILE picks the English label variants; it defaults to false when the extra is
        // absent.
        val isDefaultFile = intent.getBooleanExtra(IntentExtraKeys.IS_DEFAULT_FILE, false)
        val termsLabel: String

        val seModule = SETermsOfUseModule.getInstance()
        val config = seModule?.config

        // The privacy-notice branch needs both a live module and a config that enables it; with no
        // module, the plain label is used.
        if (config != null && config.hasPrivacyNotice) {
            termsLabel =
                if (isDefaultFile) {
                    TranslationsHelper.getTranslation(this, R.string.setermsofuse_label_tou_english_pn)
                } else {
                    TranslationsHelper.getTranslation(this, R.string.setermsofuse_label_tou_pn)
                }
            val privacyNoticeContent =
                TranslationsHelper.getTranslation(this, R.string.setermsofuse_link_pn)
            val privacyNoticeStart = termsLabel.indexOf(privacyNoticeContent, 0, true)
            clickedString.append(termsLabel)

            if (privacyNoticeStart > -1) {
                // Offsets found in termsLabel are valid in clickedString, because clickedString
                // holds exactly termsLabel at this point.
                clickedString.setSpan(
                    PrivacyNoticeClickableString(linkColor, termsData.key, privacyNoticeContent),
                    privacyNoticeStart,
                    privacyNoticeStart + privacyNoticeContent.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            } else {
                SEBusLog.logWarn(
                    TAG,
                    "Privacy Notice label not found. Please verify setermsofuse_link_pn key label." +
                        " It must be contained into setermsofuse_label_tou_pn label",
                    SETermsOfUseModule.getInstance(),
                )
            }
        } else {
            termsLabel =
                if (isDefaultFile) {
                    TranslationsHelper.getTranslation(this, R.string.setermsofuse_label_tou_english)
                } else {
                    TranslationsHelper.getTranslation(this, R.string.setermsofuse_label_tou)
                }
            clickedString.append(termsLabel)
        }

        val termsPart =
            TranslationsHelper.getTranslation(this, R.string.setermsofuse_link_tou)
        // Looks up the terms link in whichever label was chosen above, again ignoring case, so the
        // offsets line up with clickedString.
        val termsStart = termsLabel.indexOf(termsPart, 0, true)
        if (termsStart > -1) {
            clickedString.setSpan(
                TermsOfUseClickableString(linkColor, this, termsData),
                termsStart,
                termsStart + termsPart.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        } else {
            SEBusLog.logWarn(
                TAG,
                "Terms of use label not found. Please verify setermsofuse_link_tou key label" +
                    " It must be contained into setermsofuse_label_tou_pn label",
                SETermsOfUseModule.getInstance(),
            )
        }

        binding.termsofuseLabel.text = clickedString
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it they would only
        // change how the text is drawn.
        binding.termsofuseLabel.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Building a terms data from intent extras
     */
    private fun prepareTerms() {
        val filePath = intent.getStringExtra(IntentExtraKeys.FILE_PATH)
        val key = intent.getStringExtra(IntentExtraKeys.KEY)
        // Only FILE_PATH and KEY are required; a missing VERSION is kept as null in the record.
        val version = intent.getStringExtra(IntentExtraKeys.VERSION)

        if (filePath != null && key != null) {
            val file = File(filePath)

            // The acceptance time is taken when the screen is created, and the file name is the
            // last segment of filePath.
            termsData =
                SETermsOfUseAcceptance(
                    Date().time,
                    file.name,
                    filePath,
                    key,
                    version,
                )
        } else {
            // Thrown from onCreate, so the activity cannot start without FILE_PATH and KEY.
            throw NoSETermsOfUseAvailableException("No terms of use file found")
        }
    }

    private fun setOnClickListenerOnAcceptBtn() {
        binding.acceptBtn.setOnClickListener {
            // The record is saved first, then the service's callback is notified, then the screen
            // closes; if the module or callback is null, the ?. chain skips only the notification.
            DataStorage.saveTerms(termsData)
            SETermsOfUseModule.getInstance()?.seTermsService?.acceptanceCallback?.invoke(
                Result.success(Unit),
            )
            finish()
        }
    }

    private fun setTextValues(termsOfUseKeys: SETermsOfUseKeys?) {
        // Configured accept text replaces the layout's text only when it is non-null and
        // non-empty; otherwise the button keeps its default label.
        val acceptButtonText = termsOfUseKeys?.setermsofuseButtonAccept

        acceptButtonText?.let {
            if (acceptButtonText.isNotEmpty()) {
                binding.acceptBtn.text = acceptButtonText
            }
        }
    }

    // Prevent user action on pressing back button
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    /**
     * Base span that sets the captured colour as the paint's link colour before the default
     * drawing, which then paints the text in that colour.
     */
    private abstract class ClickableString(private val linkColor: Int) : ClickableSpan() {
        override fun updateDrawState(textPaint: TextPaint) {
            textPaint.linkColor = linkColor
            super.updateDrawState(textPaint)
        }
    }

    private class PrivacyNoticeClickableString(
        linkColor: Int,
        private val key: String,
        private val title: String,
    ) : ClickableString(linkColor) {
        override fun onClick(widget: View) {
            // Only the first character is changed, using titlecase in Locale.ROOT: "privacy
            // notice" becomes "Privacy notice", and an empty title is sent as is.
            var formattedTitle = title
            if (formattedTitle.isNotEmpty()) {
                val firstChar = formattedTitle[0]
                val capitalizedFirstChar =
                    if (firstChar.isLowerCase()) firstChar.titlecase(Locale.ROOT) else firstChar.toString()
                formattedTitle = capitalizedFirstChar + formattedTitle.substring(1)
            }

            // The terms key travels as countryCode together with the title; this click only
            // publishes the message and waits for no reply.
            val message =
                SEBusMessage(
                    messageTopic = "seprivacynotice.showprivacynotice",
                    from = SETermsOfUseModule.getInstance(),
                    data =
                        mutableMapOf(
                            "countryCode" to key,
                            "title" to formattedTitle,
                        ),
                )
            SEBus.publish(message)
        }
    }

    /**
     * Terms of use clickable string
     *
     * @param linkColor link color
     * @property context context used to launch the viewer activity
     */
    private class TermsOfUseClickableString(
        linkColor: Int,
        private val context: Context,
        private val termsData: SETermsOfUseAcceptance,
    ) : ClickableString(linkColor) {
        /**
         * On clicking on terms and conditions string,
         * launch the Terms Of Use viewer activity
         */
        override fun onClick(widget: View) {
            // Forwards the file path, key and version from the acceptance record, so the
            // consultation screen opens the same file.
            val showPdf = Intent(context, SETermsOfUseRawConsultationActivity::class.java)

            showPdf.putExtra(IntentExtraKeys.FILE_PATH, termsData.filePath)
            showPdf.putExtra(IntentExtraKeys.KEY, termsData.key)
            showPdf.putExtra(IntentExtraKeys.VERSION, termsData.version)

            // Starts the viewer from the context captured when the span was built, with no launch
            // options.
            ContextCompat.startActivity(context, showPdf, null)
        }
    }
}
