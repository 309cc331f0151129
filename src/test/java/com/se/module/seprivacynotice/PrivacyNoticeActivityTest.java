/*
 * Opens SEPrivacyNoticeActivity with title and path extras, then checks that the title becomes the
 * screen's title and that the web view loads the path as an app asset.
 */
package com.se.module.seprivacynotice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.se.module.seprivacynotice.activities.SEPrivacyNoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyNoticeActivityTest {

    @Test
    public void theNoticeOpensWithItsTitleAndLoadsItsAsset() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SEPrivacyNoticeActivity.class)
                .putExtra("title", "Our notice")
                .putExtra("path", "www/privacy_notice.html");

        SEPrivacyNoticeActivity activity =
                Robolectric.buildActivity(SEPrivacyNoticeActivity.class, intent).setup().get();

        assertEquals("Our notice", activity.getTitle().toString());
        WebView webView = activity.findViewById(R.id.seprivacynotice_webview);
        assertEquals("file:///android_asset/www/privacy_notice.html", shadowOf(webView).getLastLoadedUrl());
    }
}
